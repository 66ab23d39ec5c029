/*
 * Keeps one process-wide RFID reader, shared by reference counting, and picks its concrete class
 * from the module type held in the device configuration. getInstance builds the reader on the
 * first call. If the stored type has no case of its own, it probes each known type through
 * checkAutoModule and checkModule and saves the type that answers. Later getInstance calls only
 * raise smRefCount, and each onDestroy lowers it, tearing the reader down at zero. wakeUp and
 * sleep keep a separate count, so the module is woken on the first wakeUp and put to sleep only
 * when matching sleep calls bring that count back to zero.
 */
package com.ellevio.lib.dev;

import com.ellevio.lib.dev.rfid.ATRfid900MAReader;
import com.ellevio.lib.dev.rfid.ATRfidATX00S1Reader;
import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;

public class ATRfidManager {
    private static final String TAG = ATRfidManager.class.getSimpleName();

    private static final String VERSION = "2.30.2021070700";

    private static final boolean DEBUG = true;

    // For Logging
    private static final int LEVEL = 1;

    // RFID Reader
    private static ATRfidReader smReader = null;
    /**
     * Number of holders of the shared reader, raised by each successful getInstance and by
     * checkAutoModule, and lowered by onDestroy.
     */
    private static int smRefCount = 0;
    /**
     * Outstanding wakeUp calls, not holders; it is reset to zero only when the reader itself is
     * torn down.
     */
    private static int smWakeUpCount = 0;

    /**
     * Get Instance
     */
    public static ATRfidReader getInstance() {
        // A failed construction or an unsupported type leaves smReader null and the count
        // unchanged, so the next call tries again from scratch.
        if (smReader == null) {
            RfidModuleType type = DeviceConfigManager.getInstance().getRfidType();
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getInstance() - {%s}", type);
            }

            // The explicit cases build the reader without calling check on it; only the default
            // path probes modules before using them.
            switch (type) {

                case I900MA: {
                    try {
                        smReader = new ATRfid900MAReader();
                        smRefCount++;
                        return smReader;
                    } catch (ATRfidReaderException e) {
                        ATLog.e(TAG, e, "ERROR. %s() - Exception", ATLog.getMethodName());
                    }
                }
                break;

                case AT6EM_1: {
                    ATLog.e(TAG, "ERROR. %s() - Not supported [%s]", ATLog.getMethodName(), type.toString());
                }
                break;

                case AT9200P_1: {
                    ATLog.e(TAG, "ERROR. %s() - Not supported [%s] ", ATLog.getMethodName(), type.toString());
                }
                break;

                case ATX00S_1: {
                    try {
                        smReader = new ATRfidATX00S1Reader();
                        smRefCount++;
                        return smReader;
                    } catch (ATRfidReaderException e) {
                        ATLog.e(TAG, e, "ERROR. getInstance() - Exception", ATLog.getMethodName());
                    }
                }
                break;

                default: {
                    // Auto-detection sets smReader and the count itself, and returns null if no
                    // module passes its check.
                    return checkAutoModule();
                }
            }

            return null;
        } else {
            // Every later caller gets the same object, so each getInstance must be paired with one
            // onDestroy or the reader is never destroyed.
            smRefCount++;
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. getInstance() - {%d}", smRefCount);
            }
            return smReader;
        }
    }

    /**
     * Destroy
     */
    public static void onDestroy() {
        if (smReader != null) {
            if (GlobalData.isLog(LEVEL)) {
                ATLog.d(TAG, "INFO. onDestroy() - {%s}", smReader.getAction());
            }

            if (smReader.getAction() != ActionState.Stop) {
                smReader.stop();
            }
        }

        // The count drops only while a reader exists. The reader is stopped on every call, even if
        // other holders still reference it. It is destroyed and cleared, with its wake-ups, only
        // when the count reaches zero.
        if (smReader != null) {
            smRefCount--;
        }
        if (smRefCount <= 0) {
            if (smReader != null) {
                smReader.destroy();
                smReader = null;
                smWakeUpCount = 0;
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. onDestroy(%s)", smRefCount);
        }
    }

    /**
     * WakeUp
     */
    public static void wakeUp() {
        if (smReader == null) {
            ATLog.e(TAG, "ERROR. %s() - invalid instance", ATLog.getMethodName());
            return;
        }

        // Example: two callers wake the module; the first call powers it and moves the count from
        // 0 to 1, and the second only raises it to 2.
        if (smWakeUpCount <= 0) {
            smReader.wakeUp();
        }
        smWakeUpCount++;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. wakeUp()");
        }
    }

    /**
     * Sleep
     */
    public static void sleep() {
        if (smReader == null) {
            ATLog.e(TAG, "ERROR. %s() - invalid instance", ATLog.getMethodName());
            return;
        }

        // Stop runs on every sleep call, even when other wake-ups remain and the module stays
        // awake.
        if (smReader.getAction() != ActionState.Stop) {
            smReader.stop();
        }

        // With a count of 2, the first sleep leaves 1 and nothing more happens; the second reaches
        // 0 and sleeps the module. A sleep with no earlier wakeUp also sleeps it and leaves the
        // count below zero.
        smWakeUpCount--;
        if (smWakeUpCount <= 0) {
            smReader.sleep();
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sleep()");
        }
    }

    /**
     * Check Auto Module
     */
    public static ATRfidReader checkAutoModule() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "+++INFO. checkAutoModule()");
        }

        DeviceConfigManager configManager = DeviceConfigManager.getInstance();
        ATRfidReader reader = null;

        // Types are tried in enum declaration order, and the first whose reader passes check wins;
        // its type is stored in the device configuration and saved.
        for (RfidModuleType type : RfidModuleType.values()) {
            reader = checkModule(type);
            if (reader != null) {
                configManager.setRfidType(type);
                configManager.save();

                // Unlike checkModule, this step installs the reader as the shared instance and
                // counts the caller as its first holder.
                smReader = reader;
                smRefCount += 1;

                if (GlobalData.isLog(LEVEL)) {
                    ATLog.i(TAG, "---INFO. checkAutoModule() - {%s}", type);
                }
                return smReader;
            }
        }

        ATLog.e(TAG, "ERROR. %s() - Not found", ATLog.getMethodName());
        return null;
    }

    /**
     * Check Module
     */
    public static ATRfidReader checkModule(RfidModuleType type) {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "+++INFO. checkModule(%s)", type);
        }

        ATRfidReader reader = null;
        // Only I900MA and ATX00S_1 produce a reader; every other branch returns null, so reader is
        // never null after the switch.
        switch (type) {
            case I900MA: {
                try {
                    reader = new ATRfid900MAReader();
                } catch (ATRfidReaderException e) {
                    ATLog.e(TAG, "ERROR. %s(%s) - %s", ATLog.getMethodName(), type, e.toString());
                    return null;
                }
            }
            break;

            case AT6EM_1: {
                ATLog.e(TAG, "ERROR. %s(%s) - Not supported ", ATLog.getMethodName(), type);
                return null;
            }

            case AT9200P_1: {
                ATLog.e(TAG, "ERROR. %s(%s) - Not supported ", ATLog.getMethodName(), type);
                return null;
            }

            case ATX00S_1: {
                try {
                    reader = new ATRfidATX00S1Reader();
                } catch (ATRfidReaderException e) {
                    ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to create instance", ATLog.getMethodName(), type);
                    return null;
                }
            }
            break;

            default: {
                ATLog.e(TAG, "ERROR. %s(%s) - Unknown ", ATLog.getMethodName(), type);
                return null;
            }
        }

        // A reader that fails check is destroyed and returned as null.
        if (!reader.check()) {
            ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), type);
            reader.destroy();
            return null;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "---INFO. checkModule(%s)", type);
        }
        return reader;
    }

    /**
     * Get Version
     */
    public static String getVersion() {
        return VERSION;
    }
}
