package com.ellevio.lib.system.device.type;

/**
 * The barcode engine fitted to the device.
 */
public enum BarcodeModuleType {

    /**
     * With None as the only constant, valueOf returns None for every code.
     */
    None(0, "None");

    private final int mCode;
    private final String mName;

    BarcodeModuleType(int code, String name) {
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
    public static BarcodeModuleType valueOf(int code) {
        for (BarcodeModuleType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return None;
    }
}
