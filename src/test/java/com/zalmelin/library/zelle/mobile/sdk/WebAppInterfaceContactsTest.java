/*
 * Drives the bridge's contact calls the way the page does and checks the JavaScript answers it
 * evaluates in the WebView. Before each launch, a cursor-keeping subclass of the test contacts
 * provider is registered under the contacts authority. Contacts and their data rows are then
 * written through the content resolver. Permission outcomes are staged with Robolectric grants,
 * denials and results fed to onRequestPermissionsResult, and picker outcomes with results fed back
 * to the activity. Answers are read by waiting for a JavaScript prefix and cutting out the
 * single-quoted payload.
 */
package com.zalmelin.library.zelle.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.webkit.WebView;

import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.bridge.WebAppInterface;

import constants.ResultCode;
import contactsprovider.ContactsProviderStandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** The bridge's contacts calls, made as the page makes them, on the stand-in contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceContactsTest {
    /**
     * Every all-contacts answer starts with this prefix, followed by the request id and then
     * either a result code or null.
     */
    private static final String ALL = "javascript:onDeviceAllContactMessageResponse(";
    private static final String[] READ_CONTACTS = {Manifest.permission.READ_CONTACTS};

    /** The stand-in, keeping each cursor it hands out so a test can see that all were closed. */
    public static class CursorKeepingProvider extends ContactsProviderStandIn {
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            cursors.add(cursor);
            return cursor;
        }
    }

    private final HostApp host = new HostApp();
    private final Application app = RuntimeEnvironment.getApplication();
    private ZelleMobileLiteSDKActivity activity;
    private WebAppInterface bridge;
    private WebView webView;
    private CursorKeepingProvider provider;

    @Before
    public void launch() {
        // Registered before the launch, so every contacts query the bridge makes through the
        // resolver reaches this provider.
        provider = Robolectric.setupContentProvider(CursorKeepingProvider.class, ContactsContract.AUTHORITY);
        activity = host.launch().get();
        bridge = HostApp.bridge(activity);
        webView = HostApp.webView(activity);
    }

    /**
     * Inserts a contact row with the given has-phone flag and returns its id, after adding a name
     * data row. A null name is stored as null, and the tests expect it to come back as an empty
     * string.
     */
    private long contact(int hasPhoneNumber, String given, String family) {
        ContentResolver resolver = app.getContentResolver();
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Contacts.HAS_PHONE_NUMBER, hasPhoneNumber);
        long id = ContentUris.parseId(resolver.insert(ContactsContract.Contacts.CONTENT_URI, row));
        data(id, StructuredName.CONTENT_ITEM_TYPE, StructuredName.GIVEN_NAME, given, StructuredName.FAMILY_NAME, family);
        return id;
    }

    /**
     * Arguments come in column, value pairs, so the count must be even.
     */
    private void data(long contactId, String mimeType, String... columnsAndValues) {
        ContentValues row = new ContentValues();
        row.put(ContactsContract.Data.CONTACT_ID, contactId);
        row.put(ContactsContract.Data.MIMETYPE, mimeType);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            row.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
    }

    private void phone(long contactId, int type, String number, String superPrimary) {
        data(contactId, Phone.CONTENT_ITEM_TYPE, Phone.TYPE, String.valueOf(type), Phone.NUMBER, number, Phone.IS_SUPER_PRIMARY, superPrimary);
    }

    /** Ann: a home number and two mobile numbers, the second one super-primary. */
    private long ann() {
        // The has-phone flag is 1 here. The tests expect only the two mobile numbers back,
        // super-primary 222 first, with the home number 999 left out.
        long id = contact(1, "Ann", "Lee");
        phone(id, Phone.TYPE_HOME, "999", "0");
        phone(id, Phone.TYPE_MOBILE, "111", "0");
        phone(id, Phone.TYPE_MOBILE, "222", "1");
        return id;
    }

    private void deliverPermission(int result) {
        // Request code 200 is the one the bridge uses for its contacts permission request, as the
        // all-contacts test asserts.
        activity.onRequestPermissionsResult(200, READ_CONTACTS, new int[]{result});
    }

    private static String payload(String js) {
        // Cuts from just after ",null,'" (7 characters) to the last "');", then undoes the
        // bridge's escaping, escaped quotes first and doubled backslashes second. For example,
        // ('a',null,'{"n":"O\'Neil"}'); yields {"n":"O'Neil"}.
        return js.substring(js.indexOf(",null,'") + 7, js.lastIndexOf("');")).replace("\\'", "'").replace("\\\\", "\\");
    }

    @Test
    public void permissionCodeFollowsGrantAndNeverAskAgain() throws Exception {
        shadowOf(app).grantPermissions(READ_CONTACTS);
        bridge.getContactPermissionCode("p");
        HostApp.awaitJs(webView, "javascript:onContactPermissionCodeResponse('p'," + ResultCode.PERMISSION_ALLOWED.getCode() + ");");

        // A denial with no denial result delivered yet answers as temporary.
        shadowOf(app).denyPermissions(READ_CONTACTS);
        bridge.getContactPermissionCode("p");
        HostApp.awaitJs(webView, "javascript:onContactPermissionCodeResponse('p'," + ResultCode.PERMISSION_TEMPORARY_DENIED.getCode() + ");");

        // Once a denial result has been delivered, the same denied state answers as permanent
        // instead.
        deliverPermission(PackageManager.PERMISSION_DENIED);
        bridge.getContactPermissionCode("p");
        HostApp.awaitJs(webView, "javascript:onContactPermissionCodeResponse('p'," + ResultCode.PERMISSION_PERMANENTLY_DENIED.getCode() + ");");
    }

    @Test
    public void allContactsAskForThePermissionAndAnswerEachOutcome() throws Exception {
        // Without the permission, the call asks for READ_CONTACTS with request code 200.
        bridge.getAllContactList("a");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        // With the rationale flag true, a denial result is answered as temporary. With the flag
        // false, the same result reads as permanent.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        deliverPermission(PackageManager.PERMISSION_DENIED);
        HostApp.awaitJs(webView, ALL + "'a'," + ResultCode.PERMISSION_TEMPORARY_DENIED.getCode() + ",null);");

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, false);
        deliverPermission(PackageManager.PERMISSION_DENIED);
        HostApp.awaitJs(webView, ALL + "'a'," + ResultCode.PERMISSION_PERMANENTLY_DENIED.getCode() + ",null);");

        // With the permission granted the contacts are read, and since the provider holds none the
        // answer is CONTACT_EMPTY.
        shadowOf(app).grantPermissions(READ_CONTACTS);
        deliverPermission(PackageManager.PERMISSION_GRANTED);
        HostApp.awaitJs(webView, ALL + "'a'," + ResultCode.CONTACT_EMPTY.getCode() + ",null);");
    }

    @Test
    public void allContactsAreAnsweredIndexedStoredAndAnsweredAgain() throws Exception {
        ann();
        // Bob has no phone flag, an email and no family name. Nobody has neither numbers nor
        // emails and is expected to be left out of the answer.
        data(contact(0, "Bob", null), Email.CONTENT_ITEM_TYPE, Email.ADDRESS, "bob@example.com");
        contact(0, "Nobody", "Here");
        shadowOf(app).grantPermissions(READ_CONTACTS);

        bridge.getAllContactList("a");
        String answer = payload(HostApp.awaitJs(webView, ALL + "'a',null,"));

        JSONObject json = new JSONObject(answer);
        // Contacts keep insertion order, Ann at position 0 and Bob at 1. A missing family name
        // comes back as an empty string and a missing list as an empty array.
        assertEquals("[{\"f\":\"Ann\",\"l\":\"Lee\",\"p\":[\"222\",\"111\"],\"e\":[]},"
                        + "{\"f\":\"Bob\",\"e\":[\"bob@example.com\"],\"l\":\"\",\"p\":[]}]",
                json.getJSONArray("contacts").toString());
        // Maps each returned mobile number and email to its contact's position in the contacts
        // array: 111 and 222 to 0, the email to 1, and nothing else, so 999 is absent.
        JSONObject index = json.getJSONObject("contactIndexMapping");
        assertEquals(3, index.length());
        assertEquals(0, index.getInt("111"));
        assertEquals(0, index.getInt("222"));
        assertEquals(1, index.getInt("bob@example.com"));

        // The same answer is stored in encoded form in GENERIC_PREFERENCES under
        // PHONE_EMAIL_HASH_INDEX, and decodeAndDecompress turns it back into the exact payload.
        String stored = app.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE).getString("PHONE_EMAIL_HASH_INDEX", null);
        assertEquals(answer, bridge.decodeAndDecompress(stored));

        bridge.getAllDeviceContactsAndPhoneEmailHashIndex("i");
        String again = HostApp.awaitJs(webView, "javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse(");
        assertEquals(answer, payload(again));
        // Every cursor the queries handed out during the test must be closed by the time the
        // answers are out.
        for (Cursor cursor : provider.cursors) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void pickedContactIsAnsweredAndACancelledPickerAnswersNothing() throws Exception {
        long id = ann();
        shadowOf(app).grantPermissions(READ_CONTACTS);

        // With the permission granted, the call opens the system contacts picker for a result with
        // request code 201.
        bridge.getDeviceContacts("c");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(201, picker.requestCode);
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, picker.intent.getData());

        // A cancelled picker evaluates no JavaScript at all, so the last evaluated script is still
        // null.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());

        Uri picked = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
        // Picking Ann answers the Contact JSON, with her numbers in the same order as in the
        // all-contacts answer.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("javascript:onDeviceContactMessageResponse('c',null,"
                        + "'{\"firstName\":\"Ann\",\"lastName\":\"Lee\",\"phoneNumbers\":[\"222\",\"111\"],\"emailAddresses\":[]}');",
                HostApp.awaitJs(webView, "javascript:onDeviceContactMessageResponse("));

        // An id that no contact has answers CONTACT_EMPTY. The sleep and idle then check that no
        // later answer replaces it.
        Uri gone = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id + 100);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(gone));
        String empty = "javascript:onDeviceContactMessageResponse('c'," + ResultCode.CONTACT_EMPTY.getCode() + ",null);";
        assertEquals(empty, HostApp.awaitJs(webView, empty));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(empty, shadowOf(webView).getLastEvaluatedJavascript());

        // A contact with no names and no data rows answers empty strings and empty lists, not
        // nulls.
        Uri bare = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact(0, null, null));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(bare));
        assertEquals("javascript:onDeviceContactMessageResponse('c',null,"
                        + "'{\"firstName\":\"\",\"lastName\":\"\",\"phoneNumbers\":[],\"emailAddresses\":[]}');",
                HostApp.awaitJs(webView, "javascript:onDeviceContactMessageResponse('c',null,"));
    }
}
