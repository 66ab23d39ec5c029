package com.ellevio.lib.system;

/**
 * Stand-in for the handheld platform's RFID power control, which this project can't have: the
 * real one switches the power of the RFID device and of its module. This one only keeps the
 * state it is given, so that the module stand-in can read it.
 */
public class ModuleControl {

    private static volatile boolean sDevicePower;
    private static volatile boolean sModulePower;

    public static void powerRfidDevice(boolean on) {
        sDevicePower = on;
    }

    public static void powerRfidModule(boolean on) {
        sModulePower = on;
    }

    public static boolean isRfidPowered() {
        return sDevicePower || sModulePower;
    }
}
