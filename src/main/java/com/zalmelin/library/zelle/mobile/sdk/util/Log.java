package com.zalmelin.library.zelle.mobile.sdk.util;

/**
 * The SDK's logging under one tag. A null message is logged as "null".
 */
public final class Log {
    /**
     * Filtering logcat on this one tag shows all of the SDK's output.
     */
    private static final String TAG = "ZelleMobileSDK";

    private Log() {
    }

    public static void d(String message) {
        android.util.Log.d(TAG, String.valueOf(message));
    }

    public static void e(String message) {
        android.util.Log.e(TAG, String.valueOf(message));
    }
}
