package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * HST_QUERY_CFG bits 5-6: the Gen2 Query session.
 */
public enum HstQueryCfgSession {

    /**
     * Placed into the register as value << 5. For example, S2 gives 0x40.
     */
    S0(0, "S0"),
    S1(1, "S1"),
    S2(2, "S2"),
    S3(3, "S3");

    private final int mCode;
    private final String mName;

    HstQueryCfgSession(int code, String name) {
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
     * Unrecognised codes map to S2 instead of throwing, so callers never get null.
     */
    public static HstQueryCfgSession valueOf(int code) {
        for (HstQueryCfgSession item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return S2;
    }
}
