/*
 * Identifies which handheld model the code runs on by matching android.os.Build.MODEL against
 * known model strings, and derives module types from that result. getDeviceType keeps a recognised
 * type in a static field, so later calls skip the matching and the logging. getRfidType and
 * getBarcodeType both call it, so whichever of them runs first also does the detection. An
 * unrecognised model is not kept and is matched again on each call.
 */
package com.ellevio.lib.system.device;

import android.os.Build;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.system.device.type.BarcodeModuleType;
import com.ellevio.lib.system.device.type.RfidModuleType;

import java.util.Locale;

public class ATDeviceManager
{
    private static final String VERSION = "1.17.2021070700";

    // ----------------------------------------------------------------------
    //region Fields
    // ----------------------------------------------------------------------

    // Logger
    private static final String TAG = ATDeviceManager.class.getSimpleName();

    // Model Name
    private static final String MODEL_AT870A = "AT870A";
    private static final String MODEL_AT911 = "AT911";
    private static final String MODEL_AT911_SPACE = "AT 911";
    private static final String MODEL_AT911_PLUS = "AT911.Plus";
    private static final String MODEL_AT911N = "AT911N";
    private static final String MODEL_AT311 = "AT311";
    private static final String MODEL_AT312 = "AT312";
    private static final String MODEL_AT511 = "AT511";
    private static final String MODEL_XCRF1003 = "XCRF1003";
    private static final String MODEL_XC1003 = "XC1003";
    private static final String MODEL_XC2910A = "XC2910";

    private static final String MODEL_XC911_PLUS = "AT911 Plus"; // 08

    private static final String MODEL_AT911N_HILTI_US = "2085958.02";
    private static final String MODEL_AT911N_HILTI_EU = "2088529.02";
    private static final String MODEL_AT911_HILTI_US  = "2085958.01";
    private static final String MODEL_AT911_HILTI_EU  = "2088529.01";
    private static final String MODEL_AT907       = "X6";

    // Device Type
    private static ATDeviceType smDevType = ATDeviceType.Unknown;

    //endregion

    // ----------------------------------------------------------------------
    //region Public Methods
    // ----------------------------------------------------------------------

    public static ATDeviceType getDeviceType()
    {
        // Only a recognised type returns early; for an unrecognised model every call repeats the
        // matching and the log lines below.
        if (smDevType != ATDeviceType.Unknown) {
            return smDevType;
        }

        final String model = android.os.Build.MODEL;
        final String display = Build.DISPLAY;

        // Model and display are logged on every pass through the matching, once at info level and
        // once at error level.
        ATLog.i(TAG, "INFO. Model [%s] , Dispaly [%s]", model, display);
        ATLog.e(TAG, String.format(Locale.US, "Model:%s, Display:%s", model, display));
        // Exact matches are tried before prefix matches, and the order matters: "AT911N" is caught
        // by its own equals test, while a model such as "AT911 Plus-2" fails every equals and is
        // then caught by the startsWith test for "AT911 Plus", giving AT911_Plus.
        if (model.equals(MODEL_AT911) || model.equals(MODEL_AT911_SPACE)) {
            smDevType = ATDeviceType.AT911;
        } else if (model.equals(MODEL_AT870A)) {
            smDevType = ATDeviceType.AT870A;
        } else if (model.equals(MODEL_AT911N)) {
            smDevType = ATDeviceType.AT911N;
        } else if (model.equals(MODEL_AT511)) {
            smDevType = ATDeviceType.AT511;
        } else if (model.equals(MODEL_XCRF1003) || model.equals(MODEL_XC1003)) {
            smDevType = ATDeviceType.XCRF1003;
        } else if (model.equals(MODEL_AT311)) {
            smDevType = ATDeviceType.AT311;
        } else if (model.equals(MODEL_AT312)) {
            smDevType = ATDeviceType.AT312;
        } else if (model.startsWith(MODEL_AT911_HILTI_US)) {
            smDevType = ATDeviceType.AT911_HILTI_US;
        } else if (model.startsWith(MODEL_AT911_HILTI_EU)) {
            smDevType = ATDeviceType.AT911_HILTI_EU;
        } else if (model.startsWith(MODEL_AT911N_HILTI_US)) {
            smDevType = ATDeviceType.AT911N_HILTI_US;
        } else if (model.startsWith(MODEL_AT911N_HILTI_EU)) {
            smDevType = ATDeviceType.AT911N_HILTI_EU;
        } else if (model.startsWith(MODEL_XC2910A) ||
                   model.startsWith(MODEL_AT911_PLUS) ||
                   model.startsWith(MODEL_XC911_PLUS)) {
            smDevType = ATDeviceType.AT911_Plus;
            ATLog.e(TAG, "!!!!!!!!!!! AT911 Plus !!!!!!!!");
        } else if (model.startsWith(MODEL_AT907)) {
            smDevType = ATDeviceType.AT907;
            ATLog.e(TAG, "!!!!!!!!!!! AT907 !!!!!!!!");
        }  else {
            smDevType = ATDeviceType.Unknown;
        }

        ATLog.i(TAG, "INFO. Device Type is [%s]", smDevType.toString());

        return smDevType;
    }

    /**
     * Maps the detected device type to its RFID module: five types report ATX00S_1, and every
     * other type, Unknown included, reports None.
     */
    public static RfidModuleType getRfidType()
    {
        switch (getDeviceType())
        {
            case AT311:
            case AT312:
            case XCRF1003:
            case AT911_Plus:
            case AT907:
                return RfidModuleType.ATX00S_1;
            default:
                return RfidModuleType.None;
        }
    }

    public static BarcodeModuleType getBarcodeType()
    {
        // Resolves the device type, but no device reports a barcode module
        getDeviceType();
        return BarcodeModuleType.None;
    }

    public static String getVersion()
    {
        return VERSION;
    }

    //endregion

}
