/*
 * Runs a settings screen that loads R.xml.ime_preferences and fills its entries from the static
 * g_* globals imported from SoftKeyboard. It writes each user change back to those globals and to
 * the private "_KeyboardWedge_Setting_" preferences file. onCreate registers this activity as the
 * only click and change listener and seeds the RFID power value, so it must run before either
 * callback. List and text entries go through onPreferenceChange, which receives the new value
 * before it is stored. Checkboxes go through onPreferenceClick, which reads their already-stored
 * state. The scan-button and trigger-button lists (OPT1 and OPT4) mirror each other and both feed
 * g_nDeviceType1.
 */
package com.ellevio.app.keyboardwedge;

import static com.ellevio.app.keyboardwedge.SoftKeyboard.*;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.core.app.ActivityCompat;

import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.diagnostics.ATLog;

public class ImePreferences extends PreferenceActivity implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    private static final boolean DEBUG = true;

    private static final String TAG = ImePreferences.class.getSimpleName();

    /**
     * Keys passed to findPreference must match the keys in R.xml.ime_preferences; an unmatched key
     * returns null, and onCreate then throws when it sets a listener on it.
     */
    private String PREF_APP_VERSION = "setting_activity_app_version";
    private String PREF_REVISION = "setting_activity_app_revision";
    private String PREF_VIBRATE = "opt_chk_vibrate";
    private String PREF_SOUND = "opt_chk_sound";
    private String PREF_KEY_SETUP_OPT1 = "sub_chk_button_scan1";
    private String PREF_KEY_SETUP_OPT2 = "sub_chk_button_left1";
    private String PREF_KEY_SETUP_OPT3 = "sub_chk_button_right1";
    private String PREF_KEY_SETUP_OPT4 = "sub_chk_button_trigger1";
    private String PREF_TERMINATOR = "opt_lst_tempinator";
    private String PREF_START_PATTERN = "opt_start_pattern";
    private String PREF_CHAR_SET = "opt_charset";
    private String PREF_DEVICE_TYPE = "opt_device_type1";
    private String PREF_POWER_GAIN = "opt_rfid_power_gain";
    private ATRfidReader mRfid = null;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private ListPreference chkeySetup_opt4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG)ATLog.i(TAG, "+++ Create");
        // The permission request is asynchronous, so onCreate goes on building the screen without
        // waiting for the user's answer.
        verifyStoragePermissions(this);

        setTitle(R.string.settings_name);
        addPreferencesFromResource(R.xml.ime_preferences);

        CheckBoxPreference chkSound = (CheckBoxPreference) findPreference(PREF_SOUND);

        ListPreference lstTerminator = (ListPreference) findPreference(PREF_TERMINATOR);

        EditTextPreference edtStartPattern = (EditTextPreference) findPreference(PREF_START_PATTERN);

        ListPreference lstCharSet = (ListPreference) findPreference(PREF_CHAR_SET);
        ListPreference lstPower = (ListPreference) findPreference(PREF_POWER_GAIN);


        // The version row is read-only and shows the package versionName; if the package lookup
        // fails, the stack trace is printed and the summary stays unset.
        EditTextPreference edtAppVer = (EditTextPreference) findPreference("opt_app_version");
        edtAppVer.setSelectable(false);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            edtAppVer.setSummary(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Checkboxes get click listeners because their new state is read back from storage after
        // the toggle; the list and text entries get change listeners, which are handed the new
        // value directly.
        chkSound.setOnPreferenceClickListener(this);
        lstTerminator.setOnPreferenceChangeListener(this);
        edtStartPattern.setOnPreferenceChangeListener(this);
        lstCharSet.setOnPreferenceChangeListener(this);
        lstPower.setOnPreferenceChangeListener(this);
        findPreference(PREF_VIBRATE).setOnPreferenceClickListener(this);
        findPreference(PREF_DEVICE_TYPE).setOnPreferenceClickListener(this);
        findPreference(PREF_KEY_SETUP_OPT1).setOnPreferenceChangeListener(this);
        findPreference(PREF_KEY_SETUP_OPT2).setOnPreferenceChangeListener(this);
        findPreference(PREF_KEY_SETUP_OPT3).setOnPreferenceChangeListener(this);
        findPreference(PREF_KEY_SETUP_OPT4).setOnPreferenceChangeListener(this);


        chkSound.setChecked(g_bSound);

        // g_nTerminator is used directly as an array index here and in getTerminator, so it must
        // lie within the terminator list or these calls throw.
        lstTerminator.setValueIndex(g_nTerminator);
        lstTerminator.setSummary(getTerminator(g_nTerminator));

        if (!isAvailableBarcode) {
            lstCharSet.setEnabled(false);
        }

        if (isAvailableRFID) {
            mRfid = ATRfidManager.getInstance();

            // A negative g_nPowerValue means no power is cached; the reader is queried only in
            // that case and only while connected, and a failed query is logged and falls through
            // to the 300 default below.
            if ((g_nPowerValue < 0) && (mRfid.getState() == ConnectionState.Connected)) {
                try {
                    g_nPowerValue = mRfid.getPower();
                } catch (ATRfidReaderException e) {
                    ATLog.e(TAG, e, "ERROR. onCreate(%s) - Failed to get RFID power");
                }
            }

            if (g_nPowerValue < 0) {
                g_nPowerValue = 300;
            }
        }

        if (isAvailableRFID) {
            // Power maps to a list index as power / 10 - 10, so 300 selects index 20 and 100
            // selects index 0; this matches the inverse mapping in onPreferenceChange, and a power
            // below 100 would give a negative index.
            lstPower.setValueIndex((g_nPowerValue / 10) - 10);
            lstPower.setSummary(getPowerValue(g_nPowerValue));
            // The charset entry values are replaced with two fixed strings and the first ("HEX")
            // is selected, while the summary shows the stored g_strCharsetName.
            lstCharSet.setEntryValues(new String[]{"HEX", "ASCII"});
            lstCharSet.setSummary(g_strCharsetName);
            lstCharSet.setValueIndex(0);
            edtStartPattern.setSummary(g_strStartPattern);
        } else {
            lstPower.setEnabled(false);
        }

        // Set only after every entry has been initialised, at the end of onCreate.
        g_bIsSettingPref = true;

        if (DEBUG)ATLog.i(TAG, "--- Create");
    }

    /**
     * Checks if the app has permission to write to device storage
     * If the app does not has permission then the user will be prompted to grant permissions
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Logs the raw check result, which is 0 when granted and -1 when denied.
        ATLog.i(TAG, "Permission value", permission+" ");
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ATLog.i(TAG, "Permission ask", "Asking, permission not granted");
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        if (DEBUG)ATLog.i(TAG, "+++ onPreferenceChange");

        // Each change opens a fresh editor on the private file, and the editor is committed
        // synchronously once the matching branch has run.
        SharedPreferences.Editor editor = getSharedPreferences("_KeyboardWedge_Setting_", MODE_PRIVATE).edit();

        if (preference.getKey().equals(PREF_TERMINATOR)) {
            ListPreference lst = (ListPreference) preference;

            // The global keeps the index of the chosen value rather than the string, while the
            // summary shows the raw entry value instead of its display label.
            g_nTerminator = lst.findIndexOfValue((String) value);
            preference.setSummary((String) value);

            editor.putInt("Terminator", g_nTerminator);
        } else if (preference.getKey().equals(PREF_START_PATTERN)) {
            String strValue;

            strValue = (String) value;
            // An empty pattern is stored and shown as the literal "None", not as an empty string.
            if (strValue.length() == 0) {
                g_strStartPattern = "None";
            } else {
                g_strStartPattern = strValue;
            }
            EditTextPreference edtStartPat = (EditTextPreference) preference;
            edtStartPat.setSummary(g_strStartPattern);
            editor.putString(PREF_START_PATTERN, g_strStartPattern);

        } else if (preference.getKey().equals(PREF_CHAR_SET)) {
            g_strCharsetName = (String) value;
            ListPreference lst = (ListPreference) preference;
            lst.setSummary((String) value);

            editor.putString("CharsetName", g_strCharsetName);
        } else if (preference.getKey().equals(PREF_KEY_SETUP_OPT1)) {
            String strValue = (String) value;

            // Device types are mapped as "Barcode" to 1 and "RFID(UHF)" to 2; any other string,
            // including a label not in the list, gives 0.
            if (strValue.equals("Barcode")) {
                g_nDeviceType1 = 1;
                ATLog.d(TAG, "Barcode Setting scan DeviceType1  "+ g_nDeviceType1);

            }else if (strValue.equals("RFID(UHF)")) {
                g_nDeviceType1 = 2;
                ATLog.d(TAG, "Barcode Setting scan DeviceType1  "+ g_nDeviceType1);
            }
            else {
                g_nDeviceType1 = 0;
                ATLog.d(TAG, "Barcode Setting scan DeviceType1  "+ g_nDeviceType1);
            }


            preference.setSummary((String) value);

            // Copies the choice onto the OPT4 list; a programmatic setValueIndex does not pass
            // through the change listener, so this does not re-enter the OPT4 branch.
            ListPreference pref4 = (ListPreference) getPreferenceManager().findPreference(PREF_KEY_SETUP_OPT4);
            pref4.setSummary(strValue);
            pref4.setValueIndex(pref4.findIndexOfValue(strValue));
            // The same value is written under two keys, DeviceType and DeviceType3, exactly as the
            // OPT4 branch does.
            editor.putInt("DeviceType", g_nDeviceType1);
            editor.putInt("DeviceType3", g_nDeviceType1);
        } else if (preference.getKey().equals(PREF_KEY_SETUP_OPT2)) {
            String strValue = (String) value;

            if (strValue.equals("Barcode")) {
                g_nDeviceType2 = 1;
                ATLog.d(TAG, "Barcode Setting scan DeviceType2  "+ g_nDeviceType2);

            }else if (strValue.equals("RFID(UHF)")) {
                g_nDeviceType2 = 2;
                ATLog.d(TAG, "Barcode Setting scan DeviceType2  "+ g_nDeviceType2);
            }
            else {
                g_nDeviceType2 = 0;
                ATLog.d(TAG, "Barcode Setting scan DeviceType2  "+ g_nDeviceType2);
            }

            preference.setSummary((String) value);

            // The saved key is one number lower than the field: g_nDeviceType2 is stored as
            // "DeviceType1".
            editor.putInt("DeviceType1", g_nDeviceType2);
        } else if (preference.getKey().equals(PREF_KEY_SETUP_OPT3)) {
            String strValue = (String) value;

            if (strValue.equals("Barcode")) {
                g_nDeviceType3 = 1;
                ATLog.d(TAG, "Barcode Setting scan DeviceType3  "+ g_nDeviceType3);

            }else if (strValue.equals("RFID(UHF)")) {
                g_nDeviceType3 = 2;
                ATLog.d(TAG, "Barcode Setting scan DeviceType3  "+ g_nDeviceType3);
            }
            else {
                g_nDeviceType3 = 0;
                ATLog.d(TAG, "Barcode Setting scan DeviceType3  "+ g_nDeviceType3);
            }


            preference.setSummary((String) value);

            // Likewise, g_nDeviceType3 is stored as "DeviceType2".
            editor.putInt("DeviceType2", g_nDeviceType3);
        } else if (preference.getKey().equals(PREF_KEY_SETUP_OPT4)) {
            String strValue = (String) value;

            // OPT4 updates g_nDeviceType1, the same global as OPT1, and then mirrors its choice
            // back onto the OPT1 list.
            if (strValue.equals("Barcode")) {
                g_nDeviceType1 = 1;
                ATLog.d(TAG, "Barcode Setting scan DeviceType4  "+ g_nDeviceType1);

            }else if (strValue.equals("RFID(UHF)")) {
                g_nDeviceType1 = 2;
                ATLog.d(TAG, "Barcode Setting scan DeviceType4  "+ g_nDeviceType1);
            }
            else {
                g_nDeviceType1 = 0;
                ATLog.d(TAG, "Barcode Setting scan DeviceType4  "+ g_nDeviceType1);
            }


            preference.setSummary((String) value);

            ListPreference pref1 = (ListPreference) getPreferenceManager().findPreference(PREF_KEY_SETUP_OPT1);
            pref1.setSummary(strValue);
            pref1.setValueIndex(pref1.findIndexOfValue(strValue));
            editor.putInt("DeviceType", g_nDeviceType1);
            editor.putInt("DeviceType3", g_nDeviceType1);
        } else if (preference.getKey().equals(PREF_POWER_GAIN)) {
            ListPreference lst = (ListPreference) preference;
            String strValue = (String) value;
            // This inverts the onCreate mapping: index 20 gives (20 + 10) * 10 = 300. A value not
            // found in the list gives index -1, which yields 90.
            int nValue = (lst.findIndexOfValue(strValue) + 10) * 10;

            if (DEBUG)ATLog.d(TAG, "Index of Value : " + nValue);

            try {
                // mRfid is set only when RFID is available; otherwise only the global and the file
                // change. If setPower fails, the stack trace is printed but the global and the
                // file still take the new value.
                if (mRfid != null) {
                    mRfid.setPower(nValue);
                }
            } catch (ATRfidReaderException e) {
                e.printStackTrace();
            }

            g_nPowerValue = nValue;
            preference.setSummary((String) value);

            editor.putInt("PowerGain", g_nPowerValue);
        }

        editor.commit();

        if (DEBUG)ATLog.i(TAG, "--- onPreferenceChange");

        // Returning true lets the preference store and show the new value as well.
        return true;
    }


    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (DEBUG)ATLog.i(TAG, "+++ onPreferenceClick");

        SharedPreferences.Editor editor = getSharedPreferences("_KeyboardWedge_Setting_", MODE_PRIVATE).edit();

        // By the time of the click the checkbox has already saved its new state under its own key;
        // that state is copied into the global and into the private file under a different key.
        if (preference.getKey().equals(PREF_VIBRATE)) {
            g_bVibrate = preference.getSharedPreferences().getBoolean(PREF_VIBRATE, false);
            editor.putBoolean("Vibrate", g_bVibrate);
        } else if (preference.getKey().equals(PREF_SOUND)) {
            g_bSound = preference.getSharedPreferences().getBoolean(PREF_SOUND, false);
            editor.putBoolean("Sound", g_bSound);
        } else if (preference.getKey().equals(PREF_DEVICE_TYPE)) {
            g_bDeviceType = preference.getSharedPreferences().getBoolean(PREF_DEVICE_TYPE, false);
            editor.putBoolean("DeviceTypeOn", g_bDeviceType);

            // changeDevice runs after g_bDeviceType is updated but before the editor is committed.
            changeDevice();
            ATLog.d(TAG, "g_bDeviceType onClick!!!" + g_bDeviceType);

        }

        editor.commit();

        if (DEBUG)ATLog.i(TAG, "--- onPreferenceClick");

        return true;
    }

    /**
     * Maps a terminator index to its label in the tempinator_list_preference array; an index
     * outside the array throws.
     */
    private String getTerminator(int index) {
        if (DEBUG)ATLog.i(TAG, "+++ getTerminator");

        String[] list = getResources().getStringArray(R.array.tempinator_list_preference);
        String result = list[index];

        if (DEBUG)ATLog.i(TAG, "--- getTerminator");

        return result;

    }

    /**
     * Returns the device_type_list entry at index, with no range check.
     */
    private String getDeviceType(int index) {
        String[] list = getResources().getStringArray(R.array.device_type_list);

        return list[index];
    }

    /**
     * Passes the index through only when both barcode and RFID are available; with exactly one
     * available it returns 1, and with neither it returns 0.
     */
    private int getDeviceIndex(int index) {

        if (isAvailableBarcode && isAvailableRFID) {
            return index;
        }
        if (isAvailableBarcode || isAvailableRFID) {
            return 1;
        }
        return 0;
    }

    /**
     * Uses the same power / 10 - 10 mapping as onCreate, so a power of 300 returns entry 20 of
     * power_gain_value.
     */
    private String getPowerValue(int power) {
        String[] list = getResources().getStringArray(R.array.power_gain_value);

        return list[(power / 10) - 10];
    }

    /**
     * Returns the result_list_preference entry at index, with no range check.
     */
    private String getResult(int index) {
        if (DEBUG)ATLog.i(TAG, "+++ getResult");

        String[] list = getResources().getStringArray(R.array.result_list_preference);
        String result = list[index];

        if (DEBUG)ATLog.i(TAG, "--- getResult");

        return result;
    }
}
