package com.ellevio.lib.system.device.type;

/**
 * How the device sleeps.
 */
public enum SleepType {

    /**
     * None is the only constant and the fallback of valueOf, so any saved code loads as None.
     */
    None(0, "None");

    private final int mCode;
    private final String mName;

    SleepType(int code, String name) {
        mCode = code;
        mName = name;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Unrecognised codes map to None instead of throwing, so callers never get null.
     */
    public static SleepType valueOf(int code) {
        for (SleepType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return None;
    }
}
