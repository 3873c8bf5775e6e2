/*
 * Connects a web page in a WebView to the device's contacts, to shared preferences and to a host
 * callback listener. The page calls the JavascriptInterface methods, and each reply is posted to
 * the UI thread as a javascript: call to a page function, passing the event string, then an error
 * code or null, then a payload. Contact reads run on new threads that query the contacts provider:
 * the all-contacts result is turned into JSON, stored and sent, while a single picked contact
 * comes back through the activity result. The static eventName and the activity's active flag tie
 * a permission request or a picker launch to the reply sent later.
 * getAllDeviceContactsAndPhoneEmailHashIndex and getProcessedContacts find data only after
 * getAllContactList and setProcessedContacts have stored it, and the stored form follows the
 * activity's crypto flag at both times.
 */
package com.zalmelin.library.zelle.mobile.sdk.bridge;

import constants.ResultCode;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.callback.CallBackInterface;
import com.zalmelin.library.zelle.mobile.sdk.model.Contact;
import com.zalmelin.library.zelle.mobile.sdk.model.ContactOptimized;
import com.zalmelin.library.zelle.mobile.sdk.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * One instance serves one activity and one WebView. Every reply goes through mWebView.post,
 * because WebView methods are called on the UI thread, while JavascriptInterface methods are
 * invoked on a separate thread owned by the WebView.
 */
public class WebAppInterface {
    /**
     * The activity supplies the content resolver and shared preferences. It also holds the
     * permission state, the active flag, the crypto flag, the contact-list hash and the last sync
     * date that this bridge reads and writes.
     */
    private final ZelleMobileLiteSDKActivity mContext;
    private final WebView mWebView;
    /**
     * Request code passed to startActivityForResult; onDeviceContactFetchActivityResult acts only
     * on results carrying this value.
     */
    private static final int PICK_CONTACT_REQUEST = 201;
    /**
     * Static, so every instance shares it: it holds the event of the most recent getAllContactList
     * or getDeviceContacts call. Replies sent after a permission prompt or after the picker
     * returns reuse it, and each new request replaces it.
     */
    private static String eventName;
    /**
     * Host listener that is told about success, cancellation and failure of the flow.
     */
    private final CallBackInterface callBackInterface;

    /**
     * Only stores the three references; no work happens until the page calls in.
     */
    public WebAppInterface(final ZelleMobileLiteSDKActivity activity, final WebView mWebView, CallBackInterface callBackInterface){
        this.mContext = activity;
        this.mWebView = mWebView;
        this.callBackInterface = callBackInterface;
    }

    /**
     * Opens the system contact picker over the contacts table; the chosen contact's URI comes back
     * in the activity result under PICK_CONTACT_REQUEST.
     */
    private void fetchContacts() {
        final Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        mContext.startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }
    /**
     * Logs the elapsed time as minutes and seconds of a Date built from the difference, read in
     * UTC so that no zone offset shifts it. For example, 75000 ms prints 01:15, and the value
     * wraps after an hour.
     */
    private void printTimeToComputeFromMillis(final String methodName, final long startTime, final long endTime) {

        SimpleDateFormat format = new SimpleDateFormat("mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String diffTime = format.format(new Date(endTime - startTime));
        Log.d(methodName + " : " + diffTime);
        Runtime.getRuntime().gc();
    }
    // Escapes a value so it can be embedded in a single-quoted JavaScript string literal.
    private static String escapeJsString(final String value) {
        // Null passes through, and string concatenation in the callers then writes the text null
        // between the quotes, so the page receives the string 'null' rather than a JavaScript
        // null.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added for quotes and line breaks are
        // not doubled again; for example it's becomes it\'s, and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
    /**
     * Tells the listener the user cancelled, then closes the activity that hosts the WebView.
     */
    @JavascriptInterface
    public void cancelCallback() {
        callBackInterface.onCancel();
        mContext.finish();
        Log.d("Cancel  Callback");
    }
    /**
     * Gzips the platform-default-charset bytes of input and returns them as Base64. Null or empty
     * input, or any exception, gives an empty string, so an empty result can mean either no data
     * or a failed encode. The DEFAULT flag wraps lines, and Base64.decode in decodeAndDecompress
     * accepts those line breaks.
     */
    public String compressAndEncode(final String input) {
        try {
            if (input == null || input.length() == 0) {
                Log.e("No cryptic computation for null or empty string");
            } else {
                // The input length is only an initial capacity; the buffer grows if the compressed
                // form is larger.
                ByteArrayOutputStream out = new ByteArrayOutputStream(input.length());
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                gzip.write(input.getBytes());
                // Closing the gzip stream writes its trailer, so the bytes must be read out only
                // after this call, or the stream would be truncated.
                gzip.close();
                byte[] output = out.toByteArray();
                out.close();
                return Base64.encodeToString(output, Base64.DEFAULT);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(e.getMessage());
        }
        return "";
    }
    /**
     * Inverse of compressAndEncode. Null, empty, invalid Base64 or a corrupt gzip stream returns
     * an empty string.
     */
    public String decodeAndDecompress(final String input) {
        try {
            if (input == null || input.length() == 0) {
                Log.e("No de-cryptic computation for null or empty string");

            } else {
                // Line breaks from the encoder are ignored here; a character outside the Base64
                // alphabet throws IllegalArgumentException, which the catch below turns into an
                // empty result.
                byte[] compressedBytes = Base64.decode(input, Base64.DEFAULT);
                ByteArrayInputStream in = new ByteArrayInputStream(compressedBytes);
                // 32 is the gzip stream's internal buffer size, and the read buffer below has the
                // same size, so data is copied 32 bytes at a time until read returns -1.
                GZIPInputStream gunzip = new GZIPInputStream(in, 32);
                int numBytesRead;
                byte[] buffer = new byte[32];
                ByteArrayOutputStream decompressBytes = new ByteArrayOutputStream();
                while ((numBytesRead = gunzip.read(buffer)) != -1) {
                    decompressBytes.write(buffer, 0, numBytesRead);
                }
                gunzip.close();
                in.close();
                // Bytes become text again with the platform default charset, which matches
                // getBytes in compressAndEncode on the same device.
                return new String(decompressBytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(e.getMessage());
        }
        return "";
    }
    /**
     * Passes the page's error code to the listener unchanged, then closes the activity.
     */
    @JavascriptInterface
    public void failureCallback(final int errorType) {
        callBackInterface.onFailure(errorType);
        mContext.finish();
        Log.d("Failure  Callback");
    }
    /**
     * Reads every contact that has a mobile number or an email and stores the result. It replies
     * with JSON of those contacts plus an index from each number and email to the contact's
     * position. Without permission it only asks for it and sends no reply from here.
     */
    @JavascriptInterface
    @SuppressLint("Range")
    public void getAllContactList(final String event) {

        try {
            // false marks the all-contacts flow, so getContactList, returnContactException and
            // returnPermissionDeniedException later choose onDeviceAllContactMessageResponse.
            mContext.active = false;
            eventName = event;
            if (!mContext.hasContactPermission()) {
                // No reply is posted on this branch; the page hears back only when getContactList
                // or returnPermissionDeniedException is later called with the saved eventName.
                mContext.requestContactPermission();
            } else {

                // The queries below cost up to three per contact, so they run on a new thread, and
                // every reply is posted back to the WebView.
                new Thread() {
                    @SuppressLint("Range")
                    public void run() {
                        // A one-element array, so the posted Runnable, which can capture only
                        // effectively final variables, can still read and clear the start time.
                        Long[] startTime = new Long[1];
                        startTime[0] = System.currentTimeMillis();
                        Cursor cur = null;
                        boolean isContactHasValue = false;
                        final List<ContactOptimized> contactList = new ArrayList<>();
                        final ContentResolver cr = mContext.getContentResolver();
                        cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                        // A null or empty cursor skips straight to the CONTACT_EMPTY reply below.
                        if (cur != null && cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                // Reset for each contact; it is set only when a mobile number or
                                // email is found, and only such contacts are kept.
                                isContactHasValue = false;
                                String id = cur.getString(
                                        cur.getColumnIndex(ContactsContract.Contacts._ID));
                                Cursor pCur;
                                final ContactOptimized mContact = new ContactOptimized();
                                // Fetches all phone rows of this contact, with its _ID bound as a
                                // query parameter.
                                pCur = cr.query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{id}, null);

                                if (pCur != null && pCur.getCount() > 0) {
                                    while (pCur.moveToNext()) {
                                        // Keeps only TYPE_MOBILE rows of a contact whose
                                        // HAS_PHONE_NUMBER is positive, so home or work numbers
                                        // are skipped.
                                        if (cur.getInt(cur.getColumnIndex(
                                                ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0 &&
                                                pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) ==
                                                        ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                        ) {
                                            String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));

                                            // A null number is skipped and does not mark the
                                            // contact as having a value.
                                            if (phoneNo != null) {
                                                List<String> phoneArray = mContact.getP();

                                                if (phoneArray == null) {
                                                    mContact.setP(new ArrayList<>());
                                                    phoneArray = mContact.getP();
                                                }
                                                // The super-primary number goes to the front, so
                                                // p[0] is the default number when one is set, and
                                                // the others keep query order; rows x (plain) then y
                                                // (super primary) give p = [y, x].
                                                if (pCur.getInt(pCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) > 0) {
                                                    phoneArray.add(0, phoneNo);
                                                } else {
                                                    phoneArray.add(phoneNo);
                                                }

                                                isContactHasValue = true;
                                            }
                                        }
                                    }
                                }
                                // Each per-contact cursor is closed before pCur is reused for the
                                // email query.
                                if (pCur != null) {
                                    pCur.close();
                                }


                                pCur = cr.query(
                                        ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                        new String[]{id}, null);

                                // Every non-null email is kept, with no type filter.
                                if (pCur != null && pCur.getCount() > 0) {
                                    while (pCur.moveToNext()) {
                                        String email = pCur.getString(
                                                pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                                        if (email != null) {
                                            List<String> emailArray = mContact.getE();

                                            if (emailArray == null) {
                                                mContact.setE(new ArrayList<String>());
                                                emailArray = mContact.getE();
                                            }
                                            emailArray.add(email);
                                            isContactHasValue = true;
                                        }
                                    }
                                }
                                if (pCur != null) {
                                    pCur.close();
                                }


                                // Contacts with neither a mobile number nor an email are dropped
                                // here, without a name lookup.
                                if (isContactHasValue) {
                                    String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
                                    String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                                    // Rows come in GIVEN_NAME order and each one overwrites f and
                                    // l, so the last row wins, and either field can become null if
                                    // that row lacks it.
                                    Cursor names = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                                    if (names != null && names.getCount() > 0) {
                                        while (names.moveToNext()) {
                                            mContact.setF(names.getString(names.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                                            mContact.setL(names.getString(names.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                                        }
                                    }
                                    if (names != null) {
                                        names.close();
                                    }

                                    contactList.add(mContact);
                                }
                            }
                        }
                        if (cur != null) {
                            cur.close();
                        }
                        // An empty list, from no contacts or none with a mobile number or email,
                        // gets CONTACT_EMPTY, and nothing is stored.
                        if (contactList.size() > 0) {
                            int contactSize = contactList.size();
                            // Maps each phone number and email to the index of its contact in the
                            // contacts array; a value shared by two contacts keeps the later
                            // index, because put overwrites.
                            Map<String, Integer> contactIndexMapping = new HashMap<>();
                            StringBuilder jsonCollection = new StringBuilder();
                            jsonCollection.append("[");
                            StringBuilder contact = new StringBuilder();
                            for (int i = 0; i < contactSize; i++) {
                                final ContactOptimized mContactOptimized = contactList.get(i);
                                // Gson leaves out null fields, so a null f, l, p or e is missing
                                // from this text and is added below. A kept contact always has p
                                // or e, so the object is never {} and the leading comma written by
                                // each addition is valid.
                                contact.append(new Gson().toJson(mContactOptimized));
                                if (contact.length() > 0) {
                                    if (mContactOptimized.getF() == null) {
                                        // Strips the closing brace and appends the missing key
                                        // with an empty value; for example {"p":["x"]} becomes
                                        // {"p":["x"],"f":""}.
                                        contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"f\":\"\"}");
                                    }
                                    if (mContactOptimized.getL() == null) {
                                        contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"l\":\"\"}");
                                    }
                                    // A non-empty list is already in Gson's output, so only its
                                    // entries are added to the index.
                                    if (mContactOptimized.getP() == null || mContactOptimized.getP().size() == 0) {
                                        contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"p\":[]}");
                                    } else {
                                        int phoneLength = mContactOptimized.getP().size();
                                        List<String> phoneArray = mContactOptimized.getP();
                                        for (int ph = 0; ph < phoneLength; ph++) {
                                            try {
                                                // i is also the position this contact takes in the
                                                // contacts array, since every contact in the loop is
                                                // appended.
                                                contactIndexMapping.put(phoneArray.get(ph), i);
                                            } catch (Exception e) {
                                                Log.e("Email Exception" + e.toString());
                                            }
                                        }

                                    }
                                    if (mContactOptimized.getE() == null || mContactOptimized.getE().size() == 0) {
                                        contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"e\":[]}");
                                    } else {
                                        int emailLength = mContactOptimized.getE().size();
                                        List<String> emailArray = mContactOptimized.getE();
                                        for (int em = 0; em < emailLength; em++) {
                                            try {
                                                contactIndexMapping.put(emailArray.get(em), i);
                                            } catch (Exception e) {
                                                Log.e("Email Exception :" + e.toString());
                                            }
                                        }
                                    }
                                    // Each contact is followed by a comma, and the builder is
                                    // cleared so it can be reused for the next contact.
                                    jsonCollection.append(contact);
                                    jsonCollection.append(",");
                                    contact.delete(0, contact.length());
                                }
                            }
                            // Drops the trailing comma; for two contacts, [{a},{b}, becomes
                            // [{a},{b}.
                            if (jsonCollection.substring(jsonCollection.length() - 1, jsonCollection.length()).equals(",")) {
                                jsonCollection.delete(jsonCollection.length() - 1, jsonCollection.length());
                            }
                            jsonCollection.append("]");
                            // With the prefix and the mapping added, the final text is
                            // {"contacts":[...], "contactIndexMapping":{"x":0,...}}; the outer
                            // closing brace is appended together with the mapping.
                            jsonCollection.insert(0, "{\"contacts\":");
                            if (!contactIndexMapping.isEmpty()) {
                                try {
                                    // JSONObject writes each index as a number, keyed by the phone
                                    // number or email string.
                                    JSONObject obj = new JSONObject(contactIndexMapping);
                                    jsonCollection.append(", \"contactIndexMapping\":");
                                    jsonCollection.append(obj.toString());
                                    jsonCollection.append("}");
                                } catch (Exception e) {
                                    Log.e("Email Exception" + e.toString());
                                }
                            } else {
                                // An empty mapping is written as an empty object, so the key is
                                // present in both branches.
                                jsonCollection.append(",\"contactIndexMapping\" : {}}");
                            }
                            // The file name and the key must match the reader in
                            // getAllDeviceContactsAndPhoneEmailHashIndex.
                            SharedPreferences sharedPreferences = mContext.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // The JSON is stored as is when isDeviceCryptoDisabled is true, and
                            // gzip-compressed and Base64-encoded otherwise. The readers check the
                            // same flag, so the flag must not change between writing and reading.
                            editor.putString("PHONE_EMAIL_HASH_INDEX", mContext.isDeviceCryptoDisabled() ? jsonCollection.toString() : compressAndEncode(jsonCollection.toString()));
                            // commit writes synchronously on this worker thread, so the value is
                            // stored before the page is told the result.
                            editor.commit();
                            mWebView.post(new Runnable() {
                                public void run() {

                                    // The page receives the plain JSON whatever form was stored,
                                    // with the event and the JSON escaped for the single-quoted
                                    // literals.
                                    final String callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(jsonCollection.toString()) + "');";
                                    mWebView.evaluateJavascript(callbackMethod, null);

                                    final Long endTime = System.currentTimeMillis();
                                    printTimeToComputeFromMillis("Time Taken for getAllContactList()", startTime[0], endTime);
                                    // Clearing the start time and the builder after sending drops
                                    // the references to the large JSON before the collection
                                    // request.
                                    startTime[0] = null;
                                    jsonCollection.delete(0, jsonCollection.length());
                                    Runtime.getRuntime().gc();
                                    Log.d("Contacts result pushed to React Web completed");
                                }
                            });
                        } else {
                            mWebView.post(new Runnable() {
                                public void run() {
                                    // The error slot carries CONTACT_EMPTY, and the payload is a
                                    // JavaScript null.
                                    final String callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(event) + "'," + ResultCode.CONTACT_EMPTY.getCode() + ",null);";
                                    mWebView.evaluateJavascript(callbackMethod, null);
                                    Runtime.getRuntime().gc();
                                }
                            });
                        }
                    }
                }.start();
            }
        } catch (Exception e) {
            // Catches failures on the calling thread, such as from the permission check, and
            // answers the page with CONTACT_EXCEPTION for the event.
            e.printStackTrace();
            Log.e("Contacts error:" + e.getMessage());
            mWebView.post(new Runnable() {
                public void run() {
                    final String callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(event) + "'," + ResultCode.CONTACT_EXCEPTION.getCode() + ",null);";
                    mWebView.evaluateJavascript(callbackMethod, null);
                }
            });
            Runtime.getRuntime().gc();
        }
    }
    /**
     * Sends the contacts JSON stored by getAllContactList back to the page, decoded unless
     * isDeviceCryptoDisabled is true.
     */
    @JavascriptInterface
    public void getAllDeviceContactsAndPhoneEmailHashIndex(final String event) {
        try {
            new Thread() {
                public void run() {
                    Long[] startTime = new Long[1];
                    startTime[0] = System.currentTimeMillis();
                    // The read happens on the new thread; null means nothing has been stored yet.
                    final String phoneEmailHashIndex = mContext.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE).getString("PHONE_EMAIL_HASH_INDEX", null);
                    mWebView.post(new Runnable() {
                        public void run() {
                            // The flag is read now, on the UI thread, not when the value was
                            // stored. With nothing stored, this branch sends '' because
                            // decodeAndDecompress turns null into an empty string, while the other
                            // branch sends 'null'.
                            if (!mContext.isDeviceCryptoDisabled()) {
                                String decodedIndex = decodeAndDecompress(phoneEmailHashIndex);

                                final String callbackMethod = "javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(decodedIndex) + "');";

                                mWebView.evaluateJavascript(callbackMethod, null);
                                final Long endTime = System.currentTimeMillis();
                                // The measured time covers the preference read, the wait for the
                                // UI thread and the decode.
                                printTimeToComputeFromMillis("Time Taken for getAllDeviceContactsAndPhoneEmailHashIndex()", startTime[0], endTime);
                                startTime[0] = null;
                            } else {
                                final String callbackMethod = "javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(phoneEmailHashIndex) + "');";
                                mWebView.evaluateJavascript(callbackMethod, null);
                                final Long endTime = System.currentTimeMillis();
                                printTimeToComputeFromMillis("Time Taken for getAllDeviceContactsAndPhoneEmailHashIndex()", startTime[0], endTime);
                                startTime[0] = null;
                            }
                            Runtime.getRuntime().gc();
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getAllDeviceContactsAndPhoneEmailHashIndex error:" + e.getMessage());

            final String callbackMethod = "javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse('" + escapeJsString(event) + "'," + ResultCode.CONTACT_PHONE_EMAIL_HASH_EXCEPTION.getCode() + ",null);";
            mWebView.evaluateJavascript(callbackMethod, null);
            Runtime.getRuntime().gc();
        }
    }
    /**
     * Resumes the flow chosen by the last request, using the saved eventName: false re-runs
     * getAllContactList and true re-runs getDeviceContacts, and each of them checks permission
     * again.
     */
    public void getContactList() {
        if (!mContext.active) {
            getAllContactList(eventName);
        } else {
            getDeviceContacts(eventName);
        }
    }
    /**
     * Replies PERMISSION_ALLOWED; PERMISSION_PERMANENTLY_DENIED when the activity reports
     * never-ask-again; or PERMISSION_TEMPORARY_DENIED otherwise. It never shows a prompt.
     */
    @JavascriptInterface
    public void getContactPermissionCode(final String event) {
        mWebView.post(new Runnable() {
            public void run() {
                String callbackMethod;
                // Checked inside the posted Runnable, so the answer reflects the state at the time
                // the UI thread runs it.
                if (!mContext.hasContactPermission()) {
                    if (mContext.isNeverAskAgain()) {
                        callbackMethod = "javascript:onContactPermissionCodeResponse('" + escapeJsString(event) + "'," + ResultCode.PERMISSION_PERMANENTLY_DENIED.getCode() + ");";
                    } else {
                        callbackMethod = "javascript:onContactPermissionCodeResponse('" + escapeJsString(event) + "'," + ResultCode.PERMISSION_TEMPORARY_DENIED.getCode() + ");";
                    }

                } else {
                    callbackMethod = "javascript:onContactPermissionCodeResponse('" + escapeJsString(event) + "'," + ResultCode.PERMISSION_ALLOWED.getCode() + ");";
                }

                mWebView.evaluateJavascript(callbackMethod, null);
            }
        });
    }
    /**
     * Echoes the hash last handed to the activity through setDeviceContactListHash; nothing is
     * computed here.
     */
    @JavascriptInterface
    public void getDeviceContactListHash(final String event) {
        mWebView.post(new Runnable() {
            public void run() {
                final String callbackMethod = "javascript:getDeviceContactListHashResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(mContext.getContactListHash()) + "');";
                mWebView.evaluateJavascript(callbackMethod, null);
                Runtime.getRuntime().gc();
            }
        });
    }
    /**
     * Starts the single-contact flow. Its reply is sent by onDeviceContactFetchActivityResult once
     * the picker returns or, without permission, after the prompt.
     */
    @JavascriptInterface
    public void getDeviceContacts(final String event) {
        try {
            eventName = event;
            // true selects onDeviceContactMessageResponse in the shared reply methods.
            mContext.active = true;
            if (!mContext.hasContactPermission()) {
                mContext.requestContactPermission();
            } else {
                fetchContacts();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Contacts error:" + e.getMessage());
            mWebView.post(new Runnable() {
                public void run() {
                    final String callbackMethod = "javascript:onDeviceContactMessageResponse('" + escapeJsString(event) + "'," + ResultCode.CONTACT_EXCEPTION.getCode() + ",null);";
                    mWebView.evaluateJavascript(callbackMethod, null);
                }
            });

        }
    }
    /**
     * Replies with a fixed string literal, whatever event is passed.
     */
    @JavascriptInterface
    public void getPaymentToolkitVersionCode(final String event) {
        mWebView.post(new Runnable() {
            public void run() {

                final String callbackMethod = "javascript:getPaymentToolkitVersionCodeResponse('" + escapeJsString(event) + "',null,'3.4.4');";
                mWebView.evaluateJavascript(callbackMethod, null);
            }
        });
    }
    /**
     * Works like getAllDeviceContactsAndPhoneEmailHashIndex, for the PROCESSED_CONTACTS value
     * saved by setProcessedContacts.
     */
    @JavascriptInterface
    public void getProcessedContacts(final String event) {
        try {
            new Thread() {
                public void run() {
                    Long[] startTime = new Long[1];
                    startTime[0] = System.currentTimeMillis();
                    // Same storage rule as PHONE_EMAIL_HASH_INDEX: the stored form depends on
                    // isDeviceCryptoDisabled when written and when read.
                    final String processedContacts = mContext.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE).getString("PROCESSED_CONTACTS", null);
                    mWebView.post(new Runnable() {
                        public void run() {
                            // As in the index reader, a missing value becomes '' in this branch
                            // and 'null' in the other.
                            if (!mContext.isDeviceCryptoDisabled()) {
                                String decodedContacts = decodeAndDecompress(processedContacts);

                                final String callbackMethod = "javascript:getProcessedContactsResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(decodedContacts) + "');";

                                mWebView.evaluateJavascript(callbackMethod, null);
                                final Long endTime = System.currentTimeMillis();
                                printTimeToComputeFromMillis("Time Taken for getProcessedContacts()", startTime[0], endTime);
                                startTime[0] = null;
                            } else {
                                final String callbackMethod = "javascript:getProcessedContactsResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(processedContacts) + "');";
                                mWebView.evaluateJavascript(callbackMethod, null);
                                final Long endTime = System.currentTimeMillis();
                                printTimeToComputeFromMillis("Time Taken for getProcessedContacts()", startTime[0], endTime);
                                startTime[0] = null;
                            }
                            Runtime.getRuntime().gc();
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("getProcessedContactsResponse error:" + e.getMessage());

            final String callbackMethod = "javascript:getProcessedContactsResponse('" + escapeJsString(event) + "'," + ResultCode.PROCESSED_CONTACT_EXCEPTION.getCode() + ",null);";
            mWebView.evaluateJavascript(callbackMethod, null);
            Runtime.getRuntime().gc();
        }
    }
    /**
     * Returns the date string the activity holds, which setSyncLastUpdatedDate sets.
     */
    @JavascriptInterface
    public void getSyncLastUpdatedDate(final String event) {
        mWebView.post(new Runnable() {
            public void run() {
                final String callbackMethod = "javascript:getSyncLastUpdatedDateResponse('" + escapeJsString(event) + "',null,'" + escapeJsString(mContext.getLastUpdatedDate()) + "');";
                mWebView.evaluateJavascript(callbackMethod, null);
            }
        });
    }
    /**
     * Must receive the activity's result for the picker; any other request code, or a result other
     * than RESULT_OK, is ignored with no reply to the page.
     */
    @SuppressLint("Range")
    public void onDeviceContactFetchActivityResult(int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == PICK_CONTACT_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    new Thread() {
                        public void run() {
                            Cursor cur = null;
                            final ContentResolver cr = mContext.getContentResolver();
                            // The picked contact's URI; the query below returns the rows for it.
                            final Uri contactUri = intent.getData();
                            assert contactUri != null;
                            cur = cr.query(contactUri, null, null, null, null);
                            // One Contact collects data from every row of the picked URI, so with
                            // more than one row the lists grow and the names are overwritten.
                            final Contact mContact = new Contact();
                            if (cur != null && cur.getCount() > 0) {
                                while (cur.moveToNext()) {
                                    String id = cur.getString(
                                            cur.getColumnIndex(ContactsContract.Contacts._ID));
                                    Cursor pCur;


                                    pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null);

                                    if (pCur != null && pCur.getCount() > 0) {
                                        // Read once per contact row, whereas the all-contacts path
                                        // reads it per phone row; mobile numbers are filtered the
                                        // same way.
                                        int hasNumber = cur.getInt(cur.getColumnIndex(
                                                ContactsContract.Contacts.HAS_PHONE_NUMBER));
                                        while (pCur.moveToNext()) {
                                            if (hasNumber > 0 &&
                                                    pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)) ==
                                                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE
                                            ) {
                                                String phoneNo = pCur.getString(pCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.NUMBER));

                                                if (phoneNo != null) {
                                                    List<String> phoneArray = mContact.getPhoneNumbers();

                                                    if (phoneArray == null) {
                                                        mContact.setPhoneNumbers(new ArrayList<>());
                                                        phoneArray = mContact.getPhoneNumbers();
                                                    }
                                                    if (pCur.getInt(pCur.getColumnIndex(
                                                            ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY)) > 0) {
                                                        phoneArray.add(0, phoneNo);
                                                    } else {
                                                        phoneArray.add(phoneNo);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (pCur != null) {
                                        pCur.close();
                                    }


                                    pCur = cr.query(
                                            ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                                            new String[]{id}, null);

                                    if (pCur != null && pCur.getCount() > 0) {
                                        while (pCur.moveToNext()) {
                                            String email = pCur.getString(
                                                    pCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS));
                                            if (email != null) {
                                                List<String> emailArray = mContact.getEmailAddresses();

                                                if (emailArray == null) {
                                                    mContact.setEmailAddresses(new ArrayList<>());
                                                    emailArray = mContact.getEmailAddresses();
                                                }
                                                emailArray.add(email);
                                            }
                                        }
                                    }
                                    if (pCur != null) {
                                        pCur.close();
                                    }

                                    // Unlike the all-contacts path, the name lookup runs whether
                                    // or not a number or email was found.
                                    String where = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = " + id;
                                    String[] params = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE};
                                    Cursor names = cr.query(ContactsContract.Data.CONTENT_URI, null, where, params, ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME);
                                    if (names != null && names.getCount() > 0) {
                                        while (names.moveToNext()) {
                                            mContact.setFirstName(names.getString(names.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                                            mContact.setLastName(names.getString(names.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                                        }
                                    }
                                    if (names != null) {
                                        names.close();
                                    }
                                }
                                // This branch closes the cursor here, and the empty branch closes
                                // it before returning.
                                cur.close();
                            } else {
                                // An empty cursor reports CONTACT_EMPTY to the page, and nothing else.
                                if (cur != null) {
                                    cur.close();
                                }
                                mWebView.post(new Runnable() {
                                    public void run() {
                                        // Uses the static eventName saved by getDeviceContacts,
                                        // since this method receives no event.
                                        final String callbackMethod = "javascript:onDeviceContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.CONTACT_EMPTY.getCode() + ",null);";
                                        mWebView.evaluateJavascript(callbackMethod, null);
                                    }
                                });
                                return;
                            }
                            Gson gson = new Gson();
                            // Gson omits null fields here too, so missing keys are added below,
                            // using this model's names firstName, lastName, phoneNumbers and
                            // emailAddresses.
                            StringBuilder contact = new StringBuilder(gson.toJson(mContact));
                            Log.d("Contacts :" + contact);
                            if (contact.length() > 0) {
                                // Same patching as in the all-contacts path, with this model's
                                // field names. Empty names are also treated as missing. A contact
                                // with no field gives {}, so its first field takes no comma.
                                if (mContact.getFirstName() == null || mContact.getFirstName().length() == 0) {
                                    contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(contact.length() > 1 ? "," : "").append("\"firstName\":\"\"}");
                                }
                                if (mContact.getLastName() == null || mContact.getLastName().length() == 0) {
                                    // Each addition works on the text left by the previous one;
                                    // for example {"phoneNumbers":["x"],"firstName":""} gains
                                    // ,"lastName":"" before its closing brace.
                                    contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"lastName\":\"\"}");
                                }
                                // An empty list counts as missing as well, as does an empty name
                                // above.
                                if (mContact.getPhoneNumbers() == null || mContact.getPhoneNumbers().size() == 0) {
                                    contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"phoneNumbers\":[]}");
                                }
                                if (mContact.getEmailAddresses() == null || mContact.getEmailAddresses().size() == 0) {
                                    contact.replace(0, contact.length(), contact.substring(0, contact.lastIndexOf("}"))).append(",\"emailAddresses\":[]}");
                                }
                                Log.d("Contacts Optimized:" + contact);
                                if (contact.length() > 0) {
                                    mWebView.post(new Runnable() {
                                        public void run() {

                                            // The payload is the single contact object, not
                                            // wrapped in an array.
                                            final String callbackMethod = "javascript:onDeviceContactMessageResponse('" + escapeJsString(eventName) + "',null,'" + escapeJsString(contact.toString()) + "');";
                                            mWebView.evaluateJavascript(callbackMethod, null);
                                            contact.delete(0, contact.length());
                                            Runtime.getRuntime().gc();
                                        }
                                    });
                                } else {
                                    mWebView.post(new Runnable() {
                                        public void run() {
                                            final String callbackMethod = "javascript:onDeviceContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.CONTACT_EMPTY.getCode() + ",null);";
                                            mWebView.evaluateJavascript(callbackMethod, null);
                                            Runtime.getRuntime().gc();
                                        }
                                    });
                                }
                            }
                        }
                    }.start(); // Start the thread
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("Contacts error:" + e.getMessage());
                    mWebView.post(new Runnable() {
                        public void run() {
                            final String callbackMethod = "javascript:onDeviceContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.CONTACT_EXCEPTION.getCode() + ",null);";
                            mWebView.evaluateJavascript(callbackMethod, null);
                        }
                    });
                    Runtime.getRuntime().gc();
                }
            }
        }
    }
    /**
     * Sends CONTACT_EXCEPTION for the saved eventName to the callback of whichever flow the active
     * flag marks.
     */
    public void returnContactException() {
        mWebView.post(new Runnable() {
            public void run() {
                String callbackMethod;
                if (!mContext.active) {
                    callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.CONTACT_EXCEPTION.getCode() + ",null);";
                } else {
                    callbackMethod = "javascript:onDeviceContactMessageResponse ('" + escapeJsString(eventName) + "'," + ResultCode.CONTACT_EXCEPTION.getCode() + ",null);";
                }

                mWebView.evaluateJavascript(callbackMethod, null);
            }
        });

    }
    /**
     * Picks the permanent or temporary denial code from isNeverAskAgain and the callback from the
     * active flag, which gives four possible replies.
     */
    public void returnPermissionDeniedException() {
        mWebView.post(new Runnable() {
            public void run() {
                String callbackMethod;
                if (mContext.isNeverAskAgain()) {
                    if (!mContext.active) {
                        callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.PERMISSION_PERMANENTLY_DENIED.getCode() + ",null);";
                    } else {
                        callbackMethod = "javascript:onDeviceContactMessageResponse ('" + escapeJsString(eventName) + "'," + ResultCode.PERMISSION_PERMANENTLY_DENIED.getCode() + ",null);";
                    }
                } else {
                    if (!mContext.active) {
                        callbackMethod = "javascript:onDeviceAllContactMessageResponse('" + escapeJsString(eventName) + "'," + ResultCode.PERMISSION_TEMPORARY_DENIED.getCode() + ",null);";
                    } else {
                        callbackMethod = "javascript:onDeviceContactMessageResponse ('" + escapeJsString(eventName) + "'," + ResultCode.PERMISSION_TEMPORARY_DENIED.getCode() + ",null);";
                    }
                }
                mWebView.evaluateJavascript(callbackMethod, null);
            }
        });

    }
    @JavascriptInterface
    public void setCrypticToDisable(final boolean deviceCryptoDisabled) {
        // The flag is passed unchanged to the activity, which the readers and writers consult
        // through isDeviceCryptoDisabled.
        mContext.setDeviceCryptoDisabled(deviceCryptoDisabled);
    }
    /**
     * Handed to the activity; getDeviceContactListHash reads it back from there.
     */
    @JavascriptInterface
    public void setDeviceContactListHash(final String hash) {
        mContext.setContactListHash(hash);
    }
    /**
     * Stores the page's processed-contacts text under PROCESSED_CONTACTS, gzip-compressed and
     * Base64-encoded unless the crypto flag is disabled, then replies PROCESSED_CONTACT_SUCCESS.
     */
    @JavascriptInterface
    public void setProcessedContacts(final String event, final String processedContacts) {
        try {
            new Thread() {
                public void run() {
                    Long startTime = System.currentTimeMillis();
                    SharedPreferences sharedPreferences = mContext.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // With crypto on, a null or empty value is stored as an empty string. With
                    // crypto off, a null reaches putString, which SharedPreferences treats as
                    // removing the key.
                    editor.putString("PROCESSED_CONTACTS", mContext.isDeviceCryptoDisabled() ? processedContacts : compressAndEncode(processedContacts));
                    Long endTime = System.currentTimeMillis();
                    // The logged time covers only building the stored value, since it is taken
                    // before commit.
                    printTimeToComputeFromMillis("Time Taken for setProcessedContacts()", startTime, endTime);
                    editor.commit();
                    mWebView.post(new Runnable() {
                        public void run() {
                            // Success is posted only after commit has run on this thread.
                            final String callbackMethod = "javascript:setProcessedContactsResponse('" + escapeJsString(event) + "'," + ResultCode.PROCESSED_CONTACT_SUCCESS.getCode() + ");";
                            mWebView.evaluateJavascript(callbackMethod, null);
                            Runtime.getRuntime().gc();
                        }
                    });
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("setProcessedContactsResponse error:" + e.getMessage());

            final String callbackMethod = "javascript:setProcessedContactsResponse('" + escapeJsString(event) + "'," + ResultCode.PROCESSED_CONTACT_EXCEPTION.getCode() + ");";
            mWebView.evaluateJavascript(callbackMethod, null);
            Runtime.getRuntime().gc();
        }
    }
    /**
     * Handed to the activity; getSyncLastUpdatedDate reads it back from there.
     */
    @JavascriptInterface
    public void setSyncLastUpdatedDate(final String lastUpdatedDate) {
        mContext.setLastUpdatedDate(lastUpdatedDate);
    }
    /**
     * Notifies the listener; unlike cancelCallback and failureCallback, it leaves the activity
     * open.
     */
    @JavascriptInterface
    public void successCallback() {
        callBackInterface.onSuccess();
        Log.d("Success  Callback");
    }
}
