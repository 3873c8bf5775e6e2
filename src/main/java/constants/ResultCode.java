package constants;

/**
 * Codes that the bridge answers to the page in place of a payload.
 */
public enum ResultCode {
    /**
     * These codes start at 2001 and SdkErrorCode's end at 1005, so the two sets never overlap.
     */
    PERMISSION_ALLOWED(2001),
    PERMISSION_TEMPORARY_DENIED(2002),
    PERMISSION_PERMANENTLY_DENIED(2003),
    CONTACT_EMPTY(2004),
    CONTACT_EXCEPTION(2005),
    PROCESSED_CONTACT_SUCCESS(2006),
    PROCESSED_CONTACT_EXCEPTION(2007),
    CONTACT_PHONE_EMAIL_HASH_EXCEPTION(2008);

    private final int code;

    ResultCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
