/*
 * Plays the host app in the tests. It implements the SDK callback by appending one string per
 * event to a list, starts the SDK through the launcher, and catches the intent the launcher
 * started. It then builds and fully sets up the activity from that intent. Static helpers reach
 * the activity's WebView and the bridge it registers there, and awaitJs polls for the JavaScript
 * the bridge evaluates in answer.
 */
package com.zalmelin.library.zelle.mobile.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.zalmelin.library.sdk.R;
import com.zalmelin.library.zelle.mobile.sdk.activity.ZelleMobileLiteSDKActivity;
import com.zalmelin.library.zelle.mobile.sdk.bridge.WebAppInterface;
import com.zalmelin.library.zelle.mobile.sdk.callback.CallBackInterface;
import com.zalmelin.library.zelle.mobile.sdk.zenum.ScreenType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/** What a host app does in the tests: calls the launcher and records what the SDK reports. */
final class HostApp implements CallBackInterface {
    /**
     * Tests compare this list with expected sequences such as visible, lostFocus, invisible. Each
     * callback adds exactly one entry, in call order.
     */
    final List<String> events = new ArrayList<>();

    public void onSuccess() { events.add("success"); }
    public void onCancel() { events.add("cancel"); }
    public void onFailure(int errorCode) { events.add("failure " + errorCode); }
    public void onSDKVisible() { events.add("visible"); }
    public void onSDKLostFocus() { events.add("lostFocus"); }
    public void onSDKInvisible() { events.add("invisible"); }

    /** Calls initZelleSDK for SEND_MONEY and returns the intent that the launcher started. */
    Intent launchIntent(String environment) {
        Application app = RuntimeEnvironment.getApplication();
        ZellePaymentLauncher.initZelleSDK(app, "123", "tok", ScreenType.SEND_MONEY.getValue(), this, "p1", "PORTRAIT", environment);
        // Robolectric records started activities instead of running them, so the intent is fetched
        // here and start builds the activity from it with the launcher's extras.
        return shadowOf(app).getNextStartedActivity();
    }

    ActivityController<ZelleMobileLiteSDKActivity> start(Intent intent) {
        ActivityController<ZelleMobileLiteSDKActivity> controller = Robolectric.buildActivity(ZelleMobileLiteSDKActivity.class, intent).setup();
        // Runs whatever the activity posted to the main looper during setup, so a test sees its
        // effects right away.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    ActivityController<ZelleMobileLiteSDKActivity> launch() {
        return start(launchIntent("QA"));
    }

    static WebView webView(ZelleMobileLiteSDKActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    static WebAppInterface bridge(ZelleMobileLiteSDKActivity activity) {
        // The bridge is looked up under the name the activity registers it with for the page.
        return (WebAppInterface) shadowOf(webView(activity)).getJavascriptInterface("Android");
    }

    /**
     * Waits a bounded time for the page to be handed JavaScript that starts with the prefix, and
     * fails when it is not.
     */
    static String awaitJs(WebView webView, String prefix) throws InterruptedException {
        // Polls at most 500 rounds of 10 ms, about five seconds. Each round idles the main looper
        // so that answers posted there get to run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix)) {
                return js;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + prefix + " but " + shadowOf(webView).getLastEvaluatedJavascript());
    }
}
