package com.ellevio.lib.dev.rfid.type;

/**
 * The Gen2 Select action codes 000 to 111: what matching and non-matching tags do.
 */
public enum MaskActionType {

    /**
     * Each name reads "matching / non-matching", and "-" means no change. For example, Action4
     * deasserts matching tags and asserts the others.
     */
    Action0(0, "Assert / Deassert"),
    Action1(1, "Assert / -"),
    Action2(2, "- / Deassert"),
    Action3(3, "Negate / -"),
    Action4(4, "Deassert / Assert"),
    Action5(5, "Deassert / -"),
    Action6(6, "- / Assert"),
    Action7(7, "- / Negate");

    private final int mCode;
    private final String mName;

    MaskActionType(int code, String name) {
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
     * Unrecognised codes map to Action0 instead of throwing, so callers never get null.
     */
    public static MaskActionType valueOf(int code) {
        for (MaskActionType item : values()) {
            if (item.getValue() == code) {
                return item;
            }
        }
        return Action0;
    }
}
