/*
 * Covers the launch path from ZellePaymentLauncher through ZelleMobileLiteSDKActivity. It checks
 * how launch arguments become the saved post URL and form body, and how orientation, environment
 * and app type are handled. It also covers the consent dialog, lifecycle reports to the host, back
 * handling, and which WebView navigations and errors the activity acts on. Launch values are read
 * back from the activity's saved instance state. WebView behaviour is driven by calling the
 * registered WebViewClient directly with hand-built requests.
 */
package com.zalmelin.library.zelle.mobile.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.zenum.ScreenType;

import errors.SdkErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ZellePaymentLauncherTest {
    private final HostApp host = new HostApp();
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Tests read the launch values from what the activity writes into its saved state bundle.
     */
    private static Bundle savedState(ActivityController<ZelleMobileLiteSDKActivity> controller) {
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        return state;
    }

    /**
     * A main-frame GET with no redirect, gesture or headers, so only the URL varies between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void jweLaunchPostsTheFormToTheEnvironmentWithTheActionBarHiddenInPortrait() {
        ActivityController<ZelleMobileLiteSDKActivity> controller = host.launch();
        ZelleMobileLiteSDKActivity activity = controller.get();

        assertFalse(activity.getSupportActionBar().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        Bundle state = savedState(controller);
        // QA with the JWE launcher posts to the QA host's jwe endpoint. The body holds fiId, pid,
        // activity and token in that order, with SEND_MONEY becoming activity=send.
        assertEquals("https://sso-qa.example/sso/jwe", state.getString("APP_ENVIRONMENT_URL"));
        assertEquals("fiId=123&pid=p1&activity=send&token=tok", state.getString("POST_FORM_DATA"));
    }

    @Test
    public void jwtLaunchPostsToTheJwtEndpointInLandscape() {
        // The JWT launcher with PROD and SETTINGS gives the PROD host's jwt endpoint and
        // activity=settings. LANDSCAPE maps to the sensor-landscape orientation.
        ZellePaymentLauncher.initZelleSDKJWT(app, "9", "t", ScreenType.SETTINGS.getValue(), host, "p", "LANDSCAPE", "PROD");
        ActivityController<ZelleMobileLiteSDKActivity> controller = host.start(shadowOf(app).getNextStartedActivity());

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, controller.get().getRequestedOrientation());
        Bundle state = savedState(controller);
        assertEquals("https://sso-prod.example/sso/jwt", state.getString("APP_ENVIRONMENT_URL"));
        assertEquals("fiId=9&pid=p&activity=settings&token=t", state.getString("POST_FORM_DATA"));
    }

    @Test
    public void unknownEnvironmentShowsTheSetupErrorWhoseOkFailsAndCloses() {
        // With STAGE as the environment, the activity shows the setup error dialog.
        ZelleMobileLiteSDKActivity activity = host.start(host.launchIntent("STAGE")).get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(com.zalmelin.library.sdk.R.string.environment_setup_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK reports SDK_ENVIRONMENT_ERROR and closes the activity. The idle runs what
        // the click posts.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(host.events.contains("failure " + SdkErrorCode.SDK_ENVIRONMENT_ERROR.getCode()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void otherAppTypeIsDeniedAndMissingExtrasAreAnError() {
        // An APP_TYPE extra of OTHER added to the launcher's intent is refused, with
        // SDK_ACCESS_DENIED as the first reported event.
        Intent intent = host.launchIntent("QA").putExtra("APP_TYPE", "OTHER");
        assertTrue(host.start(intent).get().isFinishing());
        assertEquals("failure " + SdkErrorCode.SDK_ACCESS_DENIED.getCode(), host.events.get(0));

        // This intent is built without the launcher, so the host is registered through
        // setCallBackInterface first. With no extras, the activity reports SDK_ERROR and finishes.
        ZellePaymentLauncher.setCallBackInterface(host);
        ZelleMobileLiteSDKActivity bare = host.start(new Intent(app, ZelleMobileLiteSDKActivity.class)).get();
        assertTrue(bare.isFinishing());
        assertTrue(host.events.contains("failure " + SdkErrorCode.SDK_ERROR.getCode()));
    }

    @Test
    public void consentIsAskedUntilAcceptedAndBackClosesTheActivity() {
        ZelleMobileLiteSDKActivity first = host.launch().get();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = consent.findViewById(android.R.id.message);
        // The consent text carries exactly one link, made tappable by LinkMovementMethod.
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);

        // Back on the consent dialog, before accepting, closes the activity.
        consent.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(first.isFinishing());

        host.launch();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting stores consent version 1 in GENERIC_PREFERENCES. The 0 is the default read
        // when nothing was stored.
        assertEquals(1, app.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE).getInt("USER_CONSENT_VERSION", 0));

        // Reset so a dialog from earlier launches cannot be mistaken for a new one. With consent
        // stored, the next launch shows none.
        ShadowDialog.reset();
        host.launch();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hostIsToldOfResumePauseAndStop() {
        // Resume, pause and stop map to visible, lostFocus and invisible, one event each in that
        // order.
        host.launch().pause().stop();
        assertEquals(Arrays.asList("visible", "lostFocus", "invisible"), host.events);
    }

    @Test
    public void backIsHandedToThePageAndTheActivityStays() {
        ZelleMobileLiteSDKActivity activity = host.launch().get();

        // Back on the activity itself is forwarded to the page as onDeviceBackPress, and the
        // activity does not finish.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("javascript:onDeviceBackPress();", shadowOf(HostApp.webView(activity)).getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void onlyTheEnvironmentsHostStaysInTheWebViewAndOnlyItsErrorsEndTheFlow() {
        ZelleMobileLiteSDKActivity activity = host.launch().get();
        WebView webView = HostApp.webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "host lookup"; }
        };

        // Host matching ignores case: the environment host in capitals still loads inside the
        // WebView and starts no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://SSO-QA.example/sso/next")));
        assertNull(shadowOf(app).getNextStartedActivity());
        // Any other host returns true and is handed to the system as an ACTION_VIEW intent for the
        // same URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://bank.example/help")));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://bank.example/help", view.getDataString());
        // Below API 24 only the string form is called, with the same rule.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://sso-qa.example/sso/next"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://bank.example/old"));
        assertEquals("https://bank.example/old", shadowOf(app).getNextStartedActivity().getDataString());

        // Errors for other hosts, such as a font from another domain, leave the activity open. An
        // error on the environment URL reports ON_RECEIVED_ERROR and finishes it.
        client.onReceivedError(webView, request("https://cdn.example/font.woff"), error);
        assertFalse(activity.isFinishing());
        client.onReceivedError(webView, request("https://sso-qa.example/sso/jwe"), error);
        assertTrue(host.events.contains("failure " + SdkErrorCode.ON_RECEIVED_ERROR.getCode()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotationKeepsTheLaunchValues() {
        ActivityController<ZelleMobileLiteSDKActivity> controller = host.launch();
        Bundle before = savedState(controller);

        // recreate saves state, destroys the activity and builds a new one from that bundle, as a
        // rotation does.
        controller.recreate();
        Bundle after = savedState(controller);

        // Each key is compared as it stands, with the key as the failure message. A key never
        // written compares null with null and still passes.
        for (String key : new String[]{"token=", "fiId=", "pid=", "APP_ENVIRONMENT_URL", "POST_FORM_DATA"}) {
            assertEquals(key, before.getString(key), after.getString(key));
        }
        // The screen type is kept as its int value, here 1 for SEND_MONEY.
        assertEquals(ScreenType.SEND_MONEY.getValue(), after.getInt("SCREEN_TYPE_VALUE"));
    }
}
