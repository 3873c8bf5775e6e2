/*
 * Shows the SDK's web flow in a WebView. onCreate takes its parameters from the saved state or
 * else from the launch extras, picks a base URL by environment type, appends /jwt or /jwe, and
 * POSTs a form with fiId, pid, activity and token to it. A JavaScript bridge named Android is
 * built with this activity, the WebView and the host callback; contact-permission and activity
 * results are passed on to it. A host-checking WebViewClient keeps navigation on the environment's
 * host and hands other links to outside apps. Lifecycle events go to the host callback, and the
 * Back key goes to the page instead of closing the activity.
 */
package com.zalmelin.library.zelle.mobile.sdk.activity;

import errors.SdkErrorCode;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zalmelin.library.sdk.R;
import com.zalmelin.library.zelle.mobile.sdk.ZellePaymentLauncher;
import com.zalmelin.library.zelle.mobile.sdk.bridge.WebAppInterface;
import com.zalmelin.library.zelle.mobile.sdk.callback.CallBackInterface;
import com.zalmelin.library.zelle.mobile.sdk.util.Log;
import com.zalmelin.library.zelle.mobile.sdk.zenum.ScreenType;

import java.util.HashMap;
import java.util.Map;

/**
 * ZelleMobileLiteSDKActivity class is used to start the SDK 
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class ZelleMobileLiteSDKActivity extends AppCompatActivity {

    private WebView webView;
    private WebAppInterface bridge;
    private CallBackInterface callBack;
    /**
     * Set true in onCreate and false in onDestroy.
     */
    public boolean active;
    private String token = null;
    private String institutionId = null;
    private String pid = null;
    /**
     * Kept only for a fresh launch; the saved-state path never sets it.
     */
    private Bundle launchExtras;
    /**
     * The exact body posted to environmentUrl, kept so onSaveInstanceState can save it.
     */
    private StringBuilder postFormData;
    private HostCheckingWebViewClient webClient;
    private int screenType;
    /**
     * Base URL plus /jwt or /jwe once setup succeeds. While it is null, the web client has no host
     * to check, and a restored state treats it as a failed setup.
     */
    private String environmentUrl = null;
    private ProgressBar progressBar;
    /**
     * Filled by loadEnvironmentUrls with the four keys DEV, QA, PI and PROD.
     */
    private Map<String, String> environmentUrls = null;

    /**
     * Returns an empty string when no hash has been stored.
     */
    public String getContactListHash() {
        return getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)
                .getString("DEVICE_CONTACT_LIST_HASH", "");
    }

    /**
     * Defaults to false, so crypto counts as enabled until setDeviceCryptoDisabled(true) is
     * stored.
     */
    public boolean isDeviceCryptoDisabled() {
        return getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("DEVICE_CRYPTO_STATUS", false);
    }

    public String getLastUpdatedDate() {
        return getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)
                .getString("LAST_UPDATED_DATE", "");
    }

    /**
     * Only checks the current READ_CONTACTS grant; it never asks for it.
     */
    public boolean hasContactPermission() {
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * commit writes synchronously, so the value is stored by the time this returns; the other
     * setters here work the same way.
     */
    public void setLastUpdatedDate(String timeString) {
        SharedPreferences.Editor editor = getSharedPreferences("GENERIC_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putString("LAST_UPDATED_DATE", timeString);
        editor.commit();
    }

    /**
     * Turns a ScreenType value into the path sent as the activity form field. Landing,
     * manage-recipient and any unknown value all give an empty string. For example, SEND_MONEY
     * gives send, so the form contains activity=send&.
     */
    private String getScreenPath(int zelleScreenType) {
        if (ScreenType.LANDING_SCREEN.getValue() == zelleScreenType) {
            return "";
        } else if (ScreenType.SEND_MONEY.getValue() == zelleScreenType) {
            return "send";
        } else if (ScreenType.REQUEST_MONEY.getValue() == zelleScreenType) {
            return "request";
        } else if (ScreenType.VIEW_ACTIVITY.getValue() == zelleScreenType) {
            return "activity";
        } else if (ScreenType.MANAGE_RECIPIENT.getValue() == zelleScreenType) {
            return "";
        } else if (ScreenType.SETTINGS.getValue() == zelleScreenType) {
            return "settings";
        } else {
            return "";
        }
    }

    /**
     * Set from onRequestPermissionsResult after the user denies contact access.
     */
    public void setNeverAskAgain(boolean status) {
        SharedPreferences.Editor editor = getSharedPreferences("GENERIC_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("NEVER_ASK_AGAIN", status);
        editor.commit();
    }

    /**
     * A stored 1 means consent was accepted; showConsentDialog shows the dialog only while the
     * stored value is below 1.
     */
    private void setUserConsentVersion(int status) {
        SharedPreferences.Editor editor = getSharedPreferences("GENERIC_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putInt("USER_CONSENT_VERSION", status);
        editor.commit();
    }

    public void setContactListHash(String hash) {
        SharedPreferences.Editor editor = getSharedPreferences("GENERIC_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putString("DEVICE_CONTACT_LIST_HASH", hash);
        editor.commit();
    }

    public void setDeviceCryptoDisabled(boolean disabled) {
        SharedPreferences.Editor editor = getSharedPreferences("GENERIC_PREFERENCES",
                Context.MODE_PRIVATE).edit();
        editor.putBoolean("DEVICE_CRYPTO_STATUS", disabled);
        editor.commit();
    }

    /**
     * Returns 0 when nothing is stored, and then the consent dialog is shown.
     */
    private int getUserConsentVersion() {
        return getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)
                .getInt("USER_CONSENT_VERSION", 0);
    }

    /**
     * Shows the HTML consent text on each launch until it is accepted. Touching outside the dialog
     * does not dismiss it, and Back closes the whole activity, so consent cannot be skipped.
     */
    private void showConsentDialog() {
        if (getUserConsentVersion() < 1) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(ZelleMobileLiteSDKActivity.this);
            SpannableString spannableMessage = null;

            // The two-argument form exists only from API 24; older devices use the one-argument
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spannableMessage = new SpannableString(Html.fromHtml(getString(R.string.user_consent_text), Html.FROM_HTML_MODE_LEGACY));
            } else {
                spannableMessage = new SpannableString(Html.fromHtml(getString(R.string.user_consent_text)));
            }

            builder.setMessage(spannableMessage);
            builder.setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    // Storing 1 keeps the dialog from showing on later launches.
                    setUserConsentVersion(1);
                }
            });
            final AlertDialog alert = builder.create();
            alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Leaving the dialog ends the SDK screen; no failure is reported to the
                        // callback on this path.
                        finish();
                        alert.dismiss();
                        return true;
                    }
                    return false;
                }
            });

            alert.show();

            // The message view is looked up after show(), once the dialog's views exist. The
            // movement method makes links in the HTML consent text clickable.
            TextView textView = alert.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * One fixed base URL per environment key; onCreate chooses one from the APP_ENVIRONMENT_TYPE
     * extra.
     */
    private void loadEnvironmentUrls() {
        environmentUrls = new HashMap<>();
        environmentUrls.put("DEV", "https://sso-dev.example/sso");
        environmentUrls.put("QA", "https://sso-qa.example/sso");
        environmentUrls.put("PI", "https://sso-pi.example/sso");
        environmentUrls.put("PROD", "https://sso-prod.example/sso");
    }

    /**
     * Keeps the WebView on the environment's host: navigation to any other host is blocked in the
     * view and opened with ACTION_VIEW. It reads the outer activity's environmentUrl and
     * progressBar.
     */
    public class HostCheckingWebViewClient extends WebViewClient {
        private String allowedHost;

        private boolean isNonEmptyString(String s) {
            return s != null && s.length() > 0;
        }

        private boolean isNonEmptyUri(Uri uri) {
            return ((uri != null) && (String.valueOf(uri).length() > 0));
        }

        /**
         * Works out the host from environmentUrl the first time it is needed and caches it. While
         * environmentUrl is null it returns null, which turns the check off.
         */
        private String getAllowedHost() {
            if (!isNonEmptyString(allowedHost) && environmentUrl != null) {
                allowedHost = Uri.parse(environmentUrl).getHost();
            }
            return allowedHost;
        }

        /**
         * Compares hosts without regard to case. It is false for a null URI, for no known allowed
         * host, and for a URI without a host part.
         */
        private boolean isAllowedHost(Uri uri) {
            String host = getAllowedHost();
            return uri != null && host != null && host.equalsIgnoreCase(uri.getHost());
        }

        public HostCheckingWebViewClient() {
            if(environmentUrl != null) {
                allowedHost = environmentUrl.substring(environmentUrl.lastIndexOf("//") + 2);
                allowedHost = allowedHost.substring(0, allowedHost.indexOf("/"));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // With no known host there is no restriction, and every navigation stays in the view.
            if (isNonEmptyString(getAllowedHost())) { // there's a host to check
                final Uri url = request.getUrl();
                // A null URL, or one on the allowed host, falls through to false and loads in the
                // WebView.
                if ((url != null) && !isAllowedHost(url)) { // navigate to the requested URL -- in the browser
                    final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                    try {
                        view.getContext().startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e(e.getMessage()); // no app opens it, so the link does nothing
                    }
                    // Returned even when no app could open the link, so the WebView never loads
                    // another host itself.
                    return true; // we handle this
                }
            }
            return false; // let the view do its normal thing
        }

        // Below API 24 only this form is called, so it applies the same host check.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A string that parses without a host is treated like a link to another host.
            final Uri uri = Uri.parse(url);
            if (isNonEmptyString(getAllowedHost()) && !isAllowedHost(uri)) {
                try {
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Log.e(e.getMessage());
                }
                return true;
            }
            return false;
        }

        //Hide loader once the page has loaded
        @Override
        public void onPageFinished(WebView view, String url) {
            // Checked because onDestroy sets progressBar to null.
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        }

        /**
         * Reports ON_RECEIVED_ERROR and closes only when the failed request is on the allowed
         * host; errors on other hosts are only logged.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Log.e(error.getDescription().toString());
                Log.e(String.valueOf(error.getErrorCode()));
            }
            final Uri url = request.getUrl();
            if (isNonEmptyUri(url) && isNonEmptyString(getAllowedHost()) && isAllowedHost(url)) {
                callBack.onFailure(SdkErrorCode.ON_RECEIVED_ERROR.getCode());
                finish();
            }
        }
    }

    /**
     * Posted to the WebView's queue so evaluateJavascript runs on the UI thread. The null callback
     * throws away the script's result.
     */
    private void notifyBackPressed() {
        // Execute JavaScript in the context of the WebView.
        webView.post(new Runnable() {
            @Override
            public void run() {
                Log.d("onDeviceBackPress();");
                webView.evaluateJavascript("javascript:onDeviceBackPress();", null);
            }
        });
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out; it reports SDK_ENVIRONMENT_ERROR
     * and closes the activity.
     */
    private void showSetupError() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ZelleMobileLiteSDKActivity.this);
        builder.setCancelable(false);
        builder.setMessage(R.string.environment_setup_error)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        callBack.onFailure(SdkErrorCode.SDK_ENVIRONMENT_ERROR.getCode());
                        finish();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Defaults to false when nothing is stored.
     */
    public boolean isNeverAskAgain() {
        return getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE)
                .getBoolean("NEVER_ASK_AGAIN", false);
    }

    /**
     * Request code 200 must match the check in onRequestPermissionsResult.
     */
    public void requestContactPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_CONTACTS},
                200);
    }

    /**
     * Every result, whatever its request code, goes to the bridge.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        bridge.onDeviceContactFetchActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zelle_mobile_lite_layout);
        try {

            // Hides the action bar so the page fills the screen.
            if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
                getSupportActionBar().hide();
            }

            // Reads the callback the launcher stored. The launcher must set it before this
            // activity starts, because every failure path below calls it.
            callBack = ZellePaymentLauncher.getCallBackInterface();
            active = true;
            // show() does not block, so loading goes on behind the consent dialog.
            showConsentDialog();

            webView = findViewById(R.id.webview);
            progressBar = findViewById(R.id.progress_bar);

            // Built before environmentUrl is set below, so the host is worked out on the first
            // navigation check.
            webClient = new HostCheckingWebViewClient();

            webView.setWebViewClient(webClient);
            WebSettings webSettings = webView.getSettings();
            // The page and the bridge need JavaScript; DOM storage lets the page use localStorage.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            bridge = new WebAppInterface(this, webView, callBack);
            // Page scripts reach the bridge under the name Android.
            webView.addJavascriptInterface(bridge, "Android");

            // true also clears disk-cached files, so each launch fetches the page again.
            webView.clearCache(true);
            // resumeTimers applies to every WebView in the process, not only this one.
            webView.resumeTimers();
            // Stays true unless the environment type is unknown, and it gates the POST.
            boolean isSDKSetupDone = true;

            // Must run before the environment switch below reads the map.
            loadEnvironmentUrls();

            // A saved state takes priority over the launch extras. Only the fields are restored
            // here, and the page itself comes back through webView.restoreState in
            // onRestoreInstanceState rather than being posted again. A saved state without an
            // environment URL comes from a failed setup, so its error dialog is shown again.
            if (savedInstanceState != null) {
                token = savedInstanceState.getString("token=");
                institutionId = savedInstanceState.getString("fiId=");
                pid = savedInstanceState.getString("pid=");
                screenType = savedInstanceState.getInt("SCREEN_TYPE_VALUE");
                environmentUrl = savedInstanceState.getString("APP_ENVIRONMENT_URL");

                postFormData = new StringBuilder();
                postFormData.append(savedInstanceState.getString("POST_FORM_DATA"));
                if (environmentUrl == null) {
                    showSetupError();
                }
            } else if (getIntent() != null) {
                if (getIntent().getExtras() != null) {
                    launchExtras = getIntent().getExtras();
                    // Both launcher methods set SSO_FLOW; any other value is reported as
                    // SDK_ACCESS_DENIED.
                    String appType = launchExtras.getString("APP_TYPE", "");
                    boolean startSSOFlow = appType.equals("SSO_FLOW");

                    if (startSSOFlow) {
                        // Missing extras become empty strings, so the form still has every key,
                        // e.g. pid=&.
                        token = launchExtras.getString("token=", "");
                        institutionId = launchExtras.getString("fiId=", "");
                        pid = launchExtras.getString("pid=", "");
                        // Defaults to 0 when the extra is absent.
                        screenType = launchExtras.getInt("SCREEN_TYPE_VALUE");

                        // Any value other than PORTRAIT or LANDSCAPE leaves the orientation as it
                        // is.
                        String screenOrientation = launchExtras.getString("SCREEN_ORIENTATION", "");
                        if (screenOrientation.equals("PORTRAIT")) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            } else {
                                // The sensor forms allow both directions of the chosen
                                // orientation.
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                            }

                        } else if (screenOrientation.equals("LANDSCAPE")) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                            }
                        }

                        // Exact, case-sensitive match. An unknown or missing type shows the setup
                        // error, skips the POST and leaves environmentUrl null.
                        String environmentTypeExtra = launchExtras.getString("APP_ENVIRONMENT_TYPE", "");
                        switch (environmentTypeExtra) {
                            case "DEV":
                                environmentUrl = environmentUrls.get("DEV");
                                break;
                            case "QA":
                                environmentUrl = environmentUrls.get("QA");
                                break;
                            case "PI":
                                environmentUrl = environmentUrls.get("PI");
                                break;
                            case "PROD":
                                environmentUrl = environmentUrls.get("PROD");
                                break;
                            default:
                                showSetupError();
                                isSDKSetupDone = false;
                                break;
                        }

                        if (isSDKSetupDone) {
                            boolean jwtScheme = launchExtras.getBoolean("IS_JWT_TOKEN", false);
                            // For example, PROD with IS_JWT_TOKEN true becomes the PROD base URL
                            // plus /jwt.
                            environmentUrl = (jwtScheme) ? environmentUrl + "/jwt" : environmentUrl + "/jwe";
                            // Values are appended as given, without encoding. For example, fiId
                            // A1, pid P, SEND_MONEY and token T give
                            // fiId=A1&pid=P&activity=send&token=T.
                            postFormData = new StringBuilder();
                            postFormData.append("fiId=").append(institutionId).append("&");
                            postFormData.append("pid=").append(pid).append("&");
                            postFormData.append("activity=").append(getScreenPath(screenType)).append("&");
                            postFormData.append("token=").append(token);
                            // postUrl sends the bytes, in the platform default charset, as a
                            // form-encoded POST body.
                            webView.postUrl(environmentUrl, postFormData.toString().getBytes());
                        }

                    } else {
                        // Reached when APP_TYPE is not SSO_FLOW.
                        callBack.onFailure(SdkErrorCode.SDK_ACCESS_DENIED.getCode());
                        finish();
                    }
                } else {
                    // Started with no extras at all.
                    callBack.onFailure(SdkErrorCode.SDK_ERROR.getCode());
                    finish();
                }
            } else {
                callBack.onFailure(SdkErrorCode.SDK_ERROR.getCode());
                finish();
            }
        }
        catch (Exception e){
            // Any exception during setup is logged and reported as SDK_EXCEPTION, and the activity
            // closes.
            e.printStackTrace();
            Log.e(e.getMessage());
            callBack.onFailure(SdkErrorCode.SDK_EXCEPTION.getCode());
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // The WebView is destroyed, so a page still loading calls back no more, and the fields
            // are cleared so the destroyed activity keeps no token or view references.
            bridge = null;
            if (webView != null) {
                webView.destroy();
            }
            webView = null;
            callBack = null;
            token = null;
            institutionId = null;
            pid = null;
            postFormData = null;
            launchExtras = null;
            webClient = null;
            active = false;
            environmentUrl = null;
            environmentUrls = null;
            progressBar = null;
        }
        catch (Exception e){
            e.printStackTrace();
            Log.e(e.getMessage());
        }
        // Only a hint to the runtime.
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is consumed and passed to the page; the activity never closes itself here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            notifyBackPressed();
            return true; // consume this event
        } else {
            return super.onKeyDown(keyCode, event); // pass it along to the parent key-event handler
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The host is told that the SDK has lost focus.
        callBack.onSDKLostFocus();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Handles only request code 200, from requestContactPermission. An empty grantResults
        // array, as when the request is interrupted, does nothing.
        if (requestCode == 200) {
            try {
                if (grantResults.length > 0) {
                    boolean permission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    if (permission) {
                        // On grant, the bridge fetches the contacts.
                        bridge.getContactList();
                    } else {
                        // After a denial, no rationale to show means the system will not ask
                        // again, so true is stored; otherwise false.
                        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                            setNeverAskAgain(true);
                        } else {
                            setNeverAskAgain(false);
                        }
                        bridge.returnPermissionDeniedException();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(e.getMessage());
                // Any exception while handling the result is passed to the bridge as a contact
                // exception.
                bridge.returnContactException();
            }
        }
    }

    @Override
    public void onRestoreInstanceState(final Bundle inState) {
        super.onRestoreInstanceState(inState);
        // Runs after onCreate, so webView already exists; this brings back the page state saved by
        // saveState.
        webView.restoreState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The host is told that the SDK is visible again.
        callBack.onSDKVisible();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same keys that onCreate's saved-state branch reads back.
        outState.putString("token=", token);
        outState.putString("fiId=", institutionId);
        outState.putString("pid=", pid);
        outState.putInt("SCREEN_TYPE_VALUE", screenType);
        // The full URL, /jwt or /jwe included, is saved, so restoring needs no extras; it is null
        // after a failed setup.
        outState.putString("APP_ENVIRONMENT_URL", environmentUrl);
        // No form data exists when the environment setup failed
        outState.putString("POST_FORM_DATA", postFormData != null ? postFormData.toString() : null);
        // Saves the WebView's history and page state for onRestoreInstanceState.
        webView.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The host is told that the SDK is no longer visible.
        callBack.onSDKInvisible();
    }
}
