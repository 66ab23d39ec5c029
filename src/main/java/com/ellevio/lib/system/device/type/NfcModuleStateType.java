package com.ellevio.lib.system.device.type;

/**
 * Whether the device has an NFC module.
 */
public enum NfcModuleStateType {

    /**
     * None is the only constant and also the fallback of valueOf, so every int code, known or not,
     * maps to None.
     */
    None(0, "None");

    private final int mCode;
    private final String mName;

    NfcModuleStateType(int code, String name) {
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
    public static NfcModuleStateType valueOf(int code) {
        for (NfcModuleStateType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return None;
    }
}
