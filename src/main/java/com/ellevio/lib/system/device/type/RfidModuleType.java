package com.ellevio.lib.system.device.type;

/**
 * The RFID module fitted to the device. ATRfidManager probes the modules in this order.
 */
public enum RfidModuleType {

    /**
     * None is code 0 and also the fallback of valueOf, so a saved 0 and an unknown code read back
     * alike.
     */
    None(0, "None"),
    I900MA(1, "900MA"),
    AT6EM_1(2, "AT6EM-1"),
    AT9200P_1(3, "AT9200P-1"),
    /**
     * Codes must stay unique, because valueOf returns the first match in declaration order.
     */
    ATX00S_1(4, "ATX00S-1");

    private final int mCode;
    private final String mName;

    RfidModuleType(int code, String name) {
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
    public static RfidModuleType valueOf(int code) {
        for (RfidModuleType item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return None;
    }
}
