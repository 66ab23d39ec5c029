/*
 * Lists the supported device models, each with an integer code and a display label that toString
 * returns. valueOf(int) maps a stored code back to its constant.
 */
package com.ellevio.lib.system.device.type;

public enum ATDeviceType {

    Unknown(0, "UNKNOWN"),
    AT911(1, "AT911"),
    AT911N(2, "AT911N"),
    AT511(3, "AT511"),
    AT311(4, "AT311"),
    AT312(5, "AT312"),
    AT911_HILTI_US(6, "AT911(HILTI[US])"),
    AT911_HILTI_EU(7, "AT911(HILTI[EU])"),
    XCRF1003(8, "XCRF1003 (INVENGO)"),
    AT911N_HILTI_US(9, "AT911N(HILTI[US])"),
    AT911N_HILTI_EU(10, "AT911N(HILTI[EU])"),
    AT870A(11, "AT870A"),
    AT911_Plus(12, "AT911 Plus"),
    AT907(13, "AT907");

    private final int mCode;
    private final String mName;

    ATDeviceType( int code, String desc ) {
        mCode = code;
        mName = desc;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }

    /**
     * Scans values() in order. Any code with no match, such as 14 or -1, maps to Unknown rather
     * than null or an exception.
     */
    public static ATDeviceType valueOf(int code) {
        for( ATDeviceType type : values() ) {
            if( type.getCode() == code ) {
                return type;
            }
        }
        return Unknown;
    }
}
