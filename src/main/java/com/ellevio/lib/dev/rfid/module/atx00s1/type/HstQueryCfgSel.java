package com.ellevio.lib.dev.rfid.module.atx00s1.type;

/**
 * HST_QUERY_CFG bits 7-8: the Gen2 Query Sel field.
 */
public enum HstQueryCfgSel {

    /**
     * Read from the register as (cfg >> 7) & 3. For example, 0x180 gives 3, which is SL.
     */
    All(0, "All"),
    All1(1, "All1"),
    NotSL(2, "Not SL"),
    SL(3, "SL");

    private final int mCode;
    private final String mName;

    HstQueryCfgSel(int code, String name) {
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
     * Unrecognised codes map to All instead of throwing, so callers never get null.
     */
    public static HstQueryCfgSel valueOf(int code) {
        for (HstQueryCfgSel item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return All;
    }
}
