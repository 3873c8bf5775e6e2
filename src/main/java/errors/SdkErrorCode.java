package errors;

/**
 * Codes that the activity hands to the host's CallBackInterface.onFailure when the SDK cannot run.
 */
public enum SdkErrorCode {
    SDK_ERROR(1001),
    SDK_EXCEPTION(1002),
    SDK_ACCESS_DENIED(1003),
    SDK_ENVIRONMENT_ERROR(1004),
    /**
     * Raised only for load errors on the environment's own host; errors from other hosts are
     * ignored.
     */
    ON_RECEIVED_ERROR(1005);

    private final int code;

    SdkErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
