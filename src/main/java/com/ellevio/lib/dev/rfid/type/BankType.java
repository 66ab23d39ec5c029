package com.ellevio.lib.dev.rfid.type;

/**
 * The Gen2 memory banks, coded as the 2-bit MemBank field.
 */
public enum BankType {

    /**
     * All four 2-bit values are present, so the EPC fallback only catches codes above 3. TID is
     * sent as 2 (binary 10).
     */
    Reserved(0, "Reserved"),
    EPC(1, "EPC"),
    TID(2, "TID"),
    User(3, "User");

    private final int mCode;
    private final String mName;

    BankType(int code, String name) {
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
     * Unrecognised codes map to EPC instead of throwing, so callers never get null.
     */
    public static BankType valueOf(int code) {
        for (BankType item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return EPC;
    }
}
