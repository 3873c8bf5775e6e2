/*
 * Checks the bridge's end-of-flow callbacks, its stored values and its version answer by calling
 * it as the page would on a freshly launched activity. Stored values are read straight from the
 * GENERIC_PREFERENCES file, and answers are matched against the JavaScript the WebView last
 * evaluated.
 */
package com.zalmelin.library.zelle.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.bridge.WebAppInterface;

import constants.ResultCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.zip.GZIPInputStream;

/** The bridge's end-of-flow, storage and version calls, made as the page makes them. */
@RunWith(RobolectricTestRunner.class)
public class WebAppInterfaceTest {
    /**
     * Holds a single quote and a JSON-escaped backslash, so it exercises the escaping the bridge
     * applies when it puts a stored value inside a single-quoted JavaScript argument.
     */
    private static final String TEXT = "{\"n\":\"O'Neil \\\\ Ann\"}";
    /**
     * TEXT as the page receives it: the quote gains a backslash and each backslash is doubled, so
     * O'Neil becomes O\'Neil and two backslashes become four.
     */
    private static final String ANSWERED = "{\"n\":\"O\\'Neil \\\\\\\\ Ann\"}";

    private final HostApp host = new HostApp();
    private ZelleMobileLiteSDKActivity activity;
    private WebAppInterface bridge;
    private WebView webView;

    @Before
    public void launch() {
        activity = host.launch().get();
        bridge = HostApp.bridge(activity);
        webView = HostApp.webView(activity);
        // Drops the visible event from the launch so each test sees only the events it causes.
        host.events.clear();
    }

    private SharedPreferences preferences() {
        return activity.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
    }

    @Test
    public void successKeepsTheActivityOpen() {
        bridge.successCallback();
        assertEquals(Collections.singletonList("success"), host.events);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAndFailureCloseTheActivity() {
        bridge.cancelCallback();
        assertTrue(activity.isFinishing());

        ZelleMobileLiteSDKActivity second = host.launch().get();
        HostApp.bridge(second).failureCallback(42);
        assertTrue(second.isFinishing());
        // The second launch's resume adds visible between the two events. The finishing first
        // activity reports no pause or stop, because its lifecycle is not driven any further.
        assertEquals(Arrays.asList("cancel", "visible", "failure 42"), host.events);
    }

    @Test
    public void processedContactsAreStoredCompressedAndAnsweredBack() throws Exception {
        bridge.setProcessedContacts("e1", TEXT);
        assertEquals("javascript:setProcessedContactsResponse('e1'," + ResultCode.PROCESSED_CONTACT_SUCCESS.getCode() + ");",
                HostApp.awaitJs(webView, "javascript:setProcessedContactsResponse("));

        String stored = preferences().getString("PROCESSED_CONTACTS", null);
        // The stored form is Base64 of gzip over UTF-8 text. The MIME decoder also accepts line
        // breaks inside the Base64.
        byte[] gzip = Base64.getMimeDecoder().decode(stored);
        assertEquals(TEXT, new String(new GZIPInputStream(new ByteArrayInputStream(gzip)).readAllBytes(), StandardCharsets.UTF_8));

        bridge.getProcessedContacts("e2");
        assertEquals("javascript:getProcessedContactsResponse('e2',null,'" + ANSWERED + "');",
                HostApp.awaitJs(webView, "javascript:getProcessedContactsResponse("));
    }

    @Test
    public void disabledStorageModeKeepsPlainTextForBothStoredValues() throws Exception {
        // With encoding switched off, both PROCESSED_CONTACTS and PHONE_EMAIL_HASH_INDEX are
        // written and read as plain text, as the next checks show.
        bridge.setCrypticToDisable(true);
        bridge.setProcessedContacts("e1", TEXT);
        HostApp.awaitJs(webView, "javascript:setProcessedContactsResponse(");
        assertEquals(TEXT, preferences().getString("PROCESSED_CONTACTS", null));

        preferences().edit().putString("PHONE_EMAIL_HASH_INDEX", TEXT).commit();
        bridge.getAllDeviceContactsAndPhoneEmailHashIndex("e3");
        assertEquals("javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse('e3',null,'" + ANSWERED + "');",
                HostApp.awaitJs(webView, "javascript:getAllDeviceContactsAndPhoneEmailHashIndexResponse("));
    }

    @Test
    public void undecodableStoredValueAnswersEmpty() throws Exception {
        // A stored value that does not decode answers an empty string, not an error code.
        preferences().edit().putString("PROCESSED_CONTACTS", "not gzip").commit();
        bridge.getProcessedContacts("e4");
        assertEquals("javascript:getProcessedContactsResponse('e4',null,'');",
                HostApp.awaitJs(webView, "javascript:getProcessedContactsResponse("));
    }

    @Test
    public void contactListHashIsAnsweredBack() throws Exception {
        bridge.setDeviceContactListHash("h'1");
        bridge.getDeviceContactListHash("e5");
        // The hash's quote is escaped the same way, so h'1 is answered as h\'1.
        assertEquals("javascript:getDeviceContactListHashResponse('e5',null,'h\\'1');",
                HostApp.awaitJs(webView, "javascript:getDeviceContactListHashResponse("));
    }

    @Test
    public void syncDateIsAnsweredBack() throws Exception {
        bridge.setSyncLastUpdatedDate("2026-12-12T09:00:00Z");
        bridge.getSyncLastUpdatedDate("e6");
        assertEquals("javascript:getSyncLastUpdatedDateResponse('e6',null,'2026-12-12T09:00:00Z');",
                HostApp.awaitJs(webView, "javascript:getSyncLastUpdatedDateResponse("));
    }

    @Test
    public void toolkitVersionIsAnswered() throws Exception {
        // The version is answered as a quoted string, with null in the code slot.
        bridge.getPaymentToolkitVersionCode("e7");
        assertEquals("javascript:getPaymentToolkitVersionCodeResponse('e7',null,'3.4.4');",
                HostApp.awaitJs(webView, "javascript:getPaymentToolkitVersionCodeResponse("));
    }
}
