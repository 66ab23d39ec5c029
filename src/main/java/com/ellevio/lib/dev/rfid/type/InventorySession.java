package com.ellevio.lib.dev.rfid.type;

/**
 * The Gen2 inventory sessions S0 to S3.
 */
public enum InventorySession {

    /**
     * Same codes as HstQueryCfgSession, but the fallback here is S1 rather than S2.
     */
    S0(0, "S0"),
    S1(1, "S1"),
    S2(2, "S2"),
    S3(3, "S3");

    private final int mCode;
    private final String mName;

    InventorySession(int code, String name) {
        mCode = code;
        mName = name;
    }

    public int getValue() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Unrecognised codes map to S1 instead of throwing, so callers never get null.
     */
    public static InventorySession valueOf(int code) {
        for (InventorySession item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return S1;
    }
}
