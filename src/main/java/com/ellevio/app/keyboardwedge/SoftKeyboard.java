/*
 * Input method that turns hardware function keys into RFID reads and types each tag it reads into
 * the focused field. onCreate copies the stored settings into the static g_ fields, takes the
 * reader from ATRfidManager.getInstance and registers itself as that reader's listener. onKeyDown
 * sends F1 to F4 to a device slot and, for the RFID slot, starts a Gen2 EPC read. The reader's
 * callbacks then either apply the RF power on connection or format and commit a read tag. The
 * static fields are shared state that other code can change between calls.
 */
package com.ellevio.app.keyboardwedge;

import android.content.SharedPreferences;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.BarcodeModuleType;
import com.ellevio.lib.util.HexUtil;

import java.nio.charset.StandardCharsets;

/**
 * The keyboard wedge: a key press reads a tag, and the tag is typed into the focused field. F1
 * (scan) and F4 (trigger) use the device of g_nDeviceType1, F2 (left) g_nDeviceType2 and F3
 * (right) g_nDeviceType3; device 2 is the RFID reader. The settings are shared with
 * ImePreferences through the g_ fields and the "_KeyboardWedge_Setting_" file.
 */
public class SoftKeyboard extends InputMethodService implements RfidReaderEventListener {

    private static final String TAG = SoftKeyboard.class.getSimpleName();

    /**
     * The slot value that routes a key to the RFID reader; any other value in a g_nDeviceType
     * field lets the key through to default handling.
     */
    private static final int DEVICE_RFID = 2;

    public static boolean g_bSound = true;
    public static boolean g_bVibrate = false;
    public static int g_nTerminator = 1;
    public static String g_strStartPattern = "None";
    public static String g_strCharsetName = "HEX";
    public static int g_nDeviceType1 = DEVICE_RFID;
    public static int g_nDeviceType2 = DEVICE_RFID;
    public static int g_nDeviceType3 = DEVICE_RFID;
    public static boolean g_bDeviceType = true;
    /** RF power in tenths of a dBm; negative until one is loaded. */
    public static int g_nPowerValue = -1;
    public static boolean g_bIsSettingPref = false;
    public static boolean isAvailableBarcode = false;
    public static boolean isAvailableRFID = false;

    /**
     * Static and null until onCreate runs; onKeyDown relies on isAvailableRFID rather than
     * checking this for null.
     */
    private static ATRfidReader mReader;

    @Override
    public void onCreate() {
        super.onCreate();

        // Each default here equals the field's initializer, so a missing file gives the same
        // settings. The keys are offset from the field numbers: DeviceType fills g_nDeviceType1,
        // DeviceType1 fills g_nDeviceType2 and DeviceType2 fills g_nDeviceType3.
        SharedPreferences pref = getSharedPreferences("_KeyboardWedge_Setting_", MODE_PRIVATE);
        g_bSound = pref.getBoolean("Sound", true);
        g_bVibrate = pref.getBoolean("Vibrate", false);
        g_nTerminator = pref.getInt("Terminator", 1);
        g_strStartPattern = pref.getString("opt_start_pattern", "None");
        g_strCharsetName = pref.getString("CharsetName", "HEX");
        g_nDeviceType1 = pref.getInt("DeviceType", DEVICE_RFID);
        g_nDeviceType2 = pref.getInt("DeviceType1", DEVICE_RFID);
        g_nDeviceType3 = pref.getInt("DeviceType2", DEVICE_RFID);
        g_bDeviceType = pref.getBoolean("DeviceTypeOn", true);
        // -1 means no stored power, so onReaderStateChanged reads the module's power instead of
        // setting it.
        g_nPowerValue = pref.getInt("PowerGain", -1);

        isAvailableBarcode = ATDeviceManager.getBarcodeType() != BarcodeModuleType.None;
        mReader = ATRfidManager.getInstance();
        // With no reader, isAvailableRFID stays false and every function key falls through to
        // super.onKeyDown.
        isAvailableRFID = mReader != null;
        if (isAvailableRFID) {
            mReader.setEventListener(this);
            // The reader is woken only while the device switch is on; changeDevice applies later
            // changes to the switch.
            if (g_bDeviceType) {
                ATRfidManager.wakeUp();
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mReader != null) {
            mReader.removeEventListener(this);
        }
        // Sleep and teardown of the manager run even when no reader was found in onCreate.
        ATRfidManager.sleep();
        ATRfidManager.onDestroy();
        mReader = null;
        super.onDestroy();
    }

    /**
     * Wakes the reader when the device is switched on, and puts it to sleep when it is off.
     */
    public static void changeDevice() {
        // Reads the flag at call time, so callers set g_bDeviceType before calling; being static,
        // it needs no service instance.
        if (g_bDeviceType) {
            ATRfidManager.wakeUp();
        } else {
            ATRfidManager.sleep();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int device;
        switch (keyCode) {
            case KeyEvent.KEYCODE_F1: // scan
            case KeyEvent.KEYCODE_F4: // trigger
                device = g_nDeviceType1;
                break;
            case KeyEvent.KEYCODE_F2: // left
                device = g_nDeviceType2;
                break;
            case KeyEvent.KEYCODE_F3: // right
                device = g_nDeviceType3;
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Example: F2 with g_nDeviceType2 at 2 and a reader present starts readEpc6cTag and
        // returns true, which consumes the key. Any other slot value goes to super.
        if (device == DEVICE_RFID && isAvailableRFID) {
            mReader.readEpc6cTag();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onReaderStateChanged(ATRfidReader reader, ConnectionState state) {
        // A queued event may be an older connection's (the probe's): the reader's own state tells.
        if (state != ConnectionState.Connected || reader.getState() != ConnectionState.Connected) {
            return;
        }
        try {
            // A stored value such as 270 is pushed as 27.0 dBm. A negative one is replaced by the
            // module's current power, cached only in this static field, and that value is pushed
            // on later connections.
            if (g_nPowerValue >= 0) {
                reader.setPower(g_nPowerValue);
            } else {
                g_nPowerValue = reader.getPower();
            }
        } catch (ATRfidReaderException e) {
            // A failure is only logged, and the module keeps whatever power it had.
            ATLog.e(TAG, e, "ERROR. %s() - Failed to apply the power [%d]", ATLog.getMethodName(), g_nPowerValue);
        }
    }

    @Override
    public void onReaderActionChanged(ATRfidReader reader, ActionState action) {
    }

    @Override
    public void onReaderReadTag(ATRfidReader reader, String tag, float rssi, float phase) {
        // With no focused input the tag is dropped, and no beep or vibration follows.
        InputConnection ic = getCurrentInputConnection();
        if (ic == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        // "None" is the marker for no prefix; any other pattern is typed before the tag.
        if (!g_strStartPattern.equals("None")) {
            text.append(g_strStartPattern);
        }
        // For "ASCII" the hex tag is decoded to bytes and read as US-ASCII, so "4142" types "AB".
        // Any other charset name types the hex string unchanged.
        text.append(g_strCharsetName.equals("ASCII") ? new String(HexUtil.toBytes(tag), StandardCharsets.US_ASCII) : tag);
        // g_nTerminator indexes the preference array. An entry of "Enter" appends a newline, "Tab"
        // appends a tab, and any other entry appends nothing.
        String terminator = getResources().getStringArray(R.array.tempinator_list_preference)[g_nTerminator];
        text.append(terminator.equals("Enter") ? "\n" : terminator.equals("Tab") ? "\t" : "");
        // A cursor position of 1 leaves the cursor after the committed text.
        ic.commitText(text, 1);

        // Feedback follows the commit, so it sounds only when text was actually sent.
        if (g_bSound) {
            new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME)
                    .startTone(ToneGenerator.TONE_PROP_BEEP, 100);
        }
        if (g_bVibrate) {
            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
        }
    }

    @Override
    public void onReaderResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data,
            float rssi, float phase) {
    }
}
