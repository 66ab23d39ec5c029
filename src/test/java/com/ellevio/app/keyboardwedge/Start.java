/*
 * Runs the wedge end to end without asserting anything. The module object is seeded as in the
 * keyboard tests, but the saved RFID type is None, so ATRfidManager has to find the module by
 * probing. SoftKeyboardTest.start creates the keyboard and binds a text field, and one F4 key-down
 * is sent once the reader is Connected with a positive power. The settings activity is then built
 * and printed as an indented tree.
 */
package com.ellevio.app.keyboardwedge;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start: runs the keyboard wedge in its host, Robolectric, on a handheld (AT907) whose ATX00S1
 * module is the stand-in, with the tags named by -Dtags (EPCs in hex, comma-separated) in its
 * field. It presses the trigger key, prints what was typed, and prints the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        ShadowBuild.setModel("X6");
        Atx00s1StandIn module = new Atx00s1StandIn("/dev/ttyMT1");
        module.setRegister(0x0001, 0x02);
        module.setRegister(0x0706, 300);
        // Without -Dtags, one default EPC is used; each comma-separated entry is trimmed, and
        // every tag gets the same other fields.
        for (String epc : System.getProperty("tags", "E2003412B802011526604A1B").split(",")) {
            module.addTag(new Tag(epc.trim(), "00000000", "00000000", "E2801105", "0000"));
        }
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.None);
        DeviceConfigManager.getInstance().save();

        ServiceController<SoftKeyboard> keyboard = Robolectric.buildService(SoftKeyboard.class);
        EditText field = SoftKeyboardTest.start(keyboard);
        ATRfidReader reader = ATRfidManager.getInstance();
        // Unlike the tests, this ignores the boolean that each await returns.
        ReaderEvents.await(() -> reader.getState() == ConnectionState.Connected && SoftKeyboard.g_nPowerValue > 0);
        keyboard.get().onKeyDown(KeyEvent.KEYCODE_F4, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F4));
        ReaderEvents.await(() -> field.getText().length() > 0);
        // Escaping line breaks and tabs keeps the terminator visible on one output line, for
        // example a trailing \n with the default terminator.
        System.out.println("Typed: " + field.getText().toString().replace("\n", "\\n").replace("\t", "\\t"));

        ImePreferences screen = Robolectric.buildActivity(ImePreferences.class).setup().get();
        System.out.println(screen.getTitle());
        print(screen.getPreferenceScreen(), "  ");
        // The keyboard is destroyed before the module is closed, the same order that the tests'
        // tearDown uses.
        keyboard.destroy();
        module.close();
    }

    /**
     * Walks the group depth first, adding two spaces of indent per level; a checkbox shows its
     * checked state instead of its summary, and a list shows its value only when it has no
     * summary.
     */
    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            Object value = preference.getSummary();
            if (preference instanceof CheckBoxPreference) {
                value = ((CheckBoxPreference) preference).isChecked();
            } else if (value == null && preference instanceof ListPreference) {
                value = ((ListPreference) preference).getValue();
            }
            System.out.println(indent + preference.getTitle() + (value == null ? "" : ": " + value));
            if (preference instanceof PreferenceGroup) {
                print((PreferenceGroup) preference, indent + "  ");
            }
        }
    }
}
