package com.ellevio.lib.dev.rfid.type;

/**
 * The Gen2 Select target: the session flags S0 to S3, or SL. Codes 5 to 7 are reserved.
 */
public enum MaskTargetType {

    S0(0, "S0"),
    S1(1, "S1"),
    S2(2, "S2"),
    S3(3, "S3"),
    /**
     * SL is binary 100. The reserved entries let every 3-bit value decode.
     */
    SL(4, "SL"),
    Reserved5(5, "RFU 5"),
    Reserved6(6, "RFU 6"),
    Reserved7(7, "RFU 7");

    private final int mCode;
    private final String mName;

    MaskTargetType(int code, String name) {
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
     * Unrecognised codes map to S0 instead of throwing, so callers never get null.
     */
    public static MaskTargetType valueOf(int code) {
        for (MaskTargetType item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return S0;
    }
}
