package com.zalmelin.library.zelle.mobile.sdk.callback;

/**
 * Implemented by the host app and handed to ZellePaymentLauncher; the SDK reports the flow's end
 * and the activity's visibility through it.
 */
public interface CallBackInterface {
    /**
     * The flow's outcome and the activity's lifecycle both come through these calls.
     */
    void onSuccess();

    void onCancel();

    /**
     * Gets an SdkErrorCode code, or whatever number the page passes to failureCallback.
     */
    void onFailure(int errorCode);

    void onSDKVisible();

    void onSDKLostFocus();

    void onSDKInvisible();
}
