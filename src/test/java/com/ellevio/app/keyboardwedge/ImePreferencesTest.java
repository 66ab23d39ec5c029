package com.ellevio.app.keyboardwedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.widget.EditText;

import com.ellevio.lib.dev.ATRfidManager;
import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.ReaderEvents;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.stubs.Atx00s1StandIn;
import com.ellevio.stubs.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ImePreferencesTest {

    private Atx00s1StandIn mModule;
    private ServiceController<SoftKeyboard> mService;
    private EditText mField;
    private ATRfidReader mReader;
    private final SharedPreferences mSettings = RuntimeEnvironment.getApplication()
            .getSharedPreferences("_KeyboardWedge_Setting_", Context.MODE_PRIVATE);

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("X6");
        mModule = new Atx00s1StandIn("/dev/ttyMT1");
        mModule.setRegister(0x0001, 0x02);
        mModule.setRegister(0x0706, 300);
        mModule.addTag(new Tag(SoftKeyboardTest.EPC, "00000000", "00000000", "E2801105", "0000"));
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.ATX00S_1);
        DeviceConfigManager.getInstance().save();
    }

    @After
    public void tearDown() throws Exception {
        mService.destroy();
        mModule.close();
        ReaderEvents.resetManager();
    }

    private ImePreferences open() {
        mService = Robolectric.buildService(SoftKeyboard.class);
        mField = SoftKeyboardTest.start(mService);
        mReader = ATRfidManager.getInstance();
        assertTrue(ReaderEvents.await(() -> mReader.getState() == ConnectionState.Connected
                && SoftKeyboard.g_nPowerValue > 0));
        return Robolectric.buildActivity(ImePreferences.class).setup().get();
    }

    private static void choose(ListPreference list, String value) {
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    private static void toggle(CheckBoxPreference box) {
        box.setChecked(!box.isChecked());
        box.getOnPreferenceClickListener().onPreferenceClick(box);
    }

    @Test
    public void changedSettingsAreSavedAndApplied() {
        ImePreferences screen = open();

        choose((ListPreference) screen.findPreference("opt_rfid_power_gain"), "200");
        assertEquals(200, mModule.getRegister(0x0706));
        assertEquals(200, mSettings.getInt("PowerGain", -1));

        toggle((CheckBoxPreference) screen.findPreference("opt_chk_vibrate"));
        assertTrue(SoftKeyboard.g_bVibrate);
        assertTrue(mSettings.getBoolean("Vibrate", false));

        ListPreference trigger = (ListPreference) screen.findPreference("sub_chk_button_trigger1");
        choose(trigger, "None");
        assertEquals(0, mSettings.getInt("DeviceType", -1));
        assertEquals("None", ((ListPreference) screen.findPreference("sub_chk_button_scan1")).getValue());
        assertFalse(mService.get().onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4)));
        choose((ListPreference) screen.findPreference("sub_chk_button_left1"), "RFID(UHF)");
        assertEquals(2, mSettings.getInt("DeviceType1", -1));

        choose((ListPreference) screen.findPreference("opt_lst_tempinator"), "Tab");
        screen.findPreference("opt_start_pattern").getOnPreferenceChangeListener()
                .onPreferenceChange(screen.findPreference("opt_start_pattern"), "#");
        choose((ListPreference) screen.findPreference("opt_charset"), "ASCII");
        assertEquals("ASCII", mSettings.getString("CharsetName", null));
        assertTrue(mService.get().onKeyDown(KeyEvent.KEYCODE_F2, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F2)));
        assertTrue(ReaderEvents.await(() -> mField.getText().length() > 0));
        assertEquals("#0\u0000ABCDEFGHIPQR\t", mField.getText().toString());

        toggle((CheckBoxPreference) screen.findPreference("opt_device_type1"));
        assertFalse(mSettings.getBoolean("DeviceTypeOn", true));
        assertTrue(ReaderEvents.await(() -> mReader.getState() == ConnectionState.Disconnected));
    }

    @Test
    public void screenOpensWithTheSavedValues() {
        mSettings.edit().putBoolean("Sound", false).putInt("Terminator", 2).putString("opt_start_pattern", "#")
                .putString("CharsetName", "ASCII").putInt("PowerGain", 250).commit();
        ImePreferences screen = open();

        assertEquals(250, mModule.getRegister(0x0706));
        assertFalse(((CheckBoxPreference) screen.findPreference("opt_chk_sound")).isChecked());
        assertEquals("Tab", ((ListPreference) screen.findPreference("opt_lst_tempinator")).getValue());
        assertEquals("250", ((ListPreference) screen.findPreference("opt_rfid_power_gain")).getValue());
        assertEquals("#", screen.findPreference("opt_start_pattern").getSummary());
        assertEquals("ASCII", screen.findPreference("opt_charset").getSummary());
        assertEquals("1.0", screen.findPreference("opt_app_version").getSummary());
        // storage is not granted: the screen asks for it
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[1]);
    }
}
