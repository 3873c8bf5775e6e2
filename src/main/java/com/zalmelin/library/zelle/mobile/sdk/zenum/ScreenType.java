package com.zalmelin.library.zelle.mobile.sdk.zenum;

/**
 * The screen that the payment page opens on; the host passes getValue() to the launcher.
 */
public enum ScreenType {
    /**
     * The ints cross to the launcher as plain numbers, so keep them fixed: 1 is sent as "send" and
     * 5 as "settings".
     */
    LANDING_SCREEN(0),
    SEND_MONEY(1),
    REQUEST_MONEY(2),
    VIEW_ACTIVITY(3),
    MANAGE_RECIPIENT(4),
    SETTINGS(5);

    private final int value;

    ScreenType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
