package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * HST_QUERY_CFG bit 4: the Gen2 Query target.
 */
public enum HstQueryCfgTarget {

    /**
     * B sets 0x10 in the register, and A leaves bit 4 clear.
     */
    A(0, "A"),
    B(1, "B");

    private final int mCode;
    private final String mName;

    HstQueryCfgTarget(int code, String name) {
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
     * Unrecognised codes map to A instead of throwing, so callers never get null.
     */
    public static HstQueryCfgTarget valueOf(int code) {
        for (HstQueryCfgTarget item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return A;
    }
}
