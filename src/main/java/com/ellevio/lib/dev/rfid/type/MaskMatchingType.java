package com.ellevio.lib.dev.rfid.type;

/**
 * The 900MA mask action: whether tags that match the mask or those that do not are read.
 */
public enum MaskMatchingType {

    /**
     * The codes are the characters '0' and '1', not the ints 0 and 1.
     */
    Match('0', "Match"),
    Unmatch('1', "Unmatch");

    private final char mCode;
    private final String mName;

    MaskMatchingType(char code, String name) {
        mCode = code;
        mName = name;
    }

    public char getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Unrecognised codes map to Match instead of throwing, so callers never get null.
     */
    public static MaskMatchingType valueOf(char code) {
        for (MaskMatchingType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return Match;
    }
}
