/*
 * Keeps contact and data rows in an in-memory SQLite database and answers queries on them through
 * the contacts authority.
 */
package contactsprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * lacks. Not the real provider: an in-memory SQLite database with a contacts table (_id,
 * has_phone_number) and a data table (contact_id, mimetype, data1..data3, is_super_primary),
 * filled only by what a test inserts. It answers contacts, contacts/<id>, data, data/phones and
 * data/emails, with the caller's selection, arguments and sort order applied as given.
 * Tests register it with Robolectric.setupContentProvider(ContactsProviderStandIn.class,
 * ContactsContract.AUTHORITY).
 */
public class ContactsProviderStandIn extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int CONTACT = 2;
    private static final int DATA = 3;
    private static final int PHONES = 4;
    private static final int EMAILS = 5;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts", CONTACTS);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails", EMAILS);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase database) {
                database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " has_phone_number INTEGER NOT NULL DEFAULT 0)");
                database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL, data1 TEXT,"
                        + " data2 TEXT, data3 TEXT, is_super_primary INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case CONTACT:
                return queryWith("contacts", "_id = ?", uri.getLastPathSegment(), projection, selection, selectionArgs, sortOrder);
            case DATA:
                return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
            case PHONES:
                // Unlike the real provider, which joins phone rows with contact columns such as
                // the display name, this stub returns only the data table's own columns, so a
                // projection naming any other column fails.
                return queryWith("data", "mimetype = ?", Phone.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            case EMAILS:
                return queryWith("data", "mimetype = ?", Email.CONTENT_ITEM_TYPE, projection, selection, selectionArgs, sortOrder);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** Queries the table with its own condition and the caller's selection both applied. */
    private Cursor queryWith(String table, String condition, String value, String[] projection,
                             String selection, String[] selectionArgs, String sortOrder) {
        int callerArgs = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[callerArgs + 1];
        args[0] = value;
        if (callerArgs > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, callerArgs);
        }
        String where = selection == null ? condition : condition + " AND (" + selection + ")";
        return db.query(table, projection, where, args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                return ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, db.insertOrThrow("contacts", null, values));
            case DATA:
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, db.insertOrThrow("data", null, values));
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The real provider accepts updates to contact data, but this stub always throws.
        throw new UnsupportedOperationException("The bridge only reads contacts");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("The bridge only reads contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, whereas the real provider returns a MIME type for each URI it
        // recognises.
        return null;
    }
}
