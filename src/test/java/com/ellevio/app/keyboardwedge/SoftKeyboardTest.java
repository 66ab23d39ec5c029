package com.ellevio.app.keyboardwedge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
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
public class SoftKeyboardTest {

    static final String EPC = "414243444546474849505152";

    private Atx00s1StandIn mModule;
    private ServiceController<SoftKeyboard> mService;
    private EditText mField;

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("X6");
        mModule = new Atx00s1StandIn("/dev/ttyMT1");
        mModule.setRegister(0x0000, 0x03090401);
        mModule.setRegister(0x0001, 0x02);
        mModule.setRegister(0x0706, 300);
        mModule.setOemString(1, "ATID");
        mModule.addTag(new Tag(EPC, "00000000", "00000000", "E2801105", "0000"));
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.ATX00S_1);
        DeviceConfigManager.getInstance().save();
    }

    @After
    public void tearDown() throws Exception {
        mService.destroy();
        mModule.close();
        ReaderEvents.resetManager();
    }

    /** Creates the keyboard, and binds a text field's input connection to it, as the system does. */
    static EditText start(ServiceController<SoftKeyboard> service) {
        service.create();
        Context context = RuntimeEnvironment.getApplication();
        EditText field = new EditText(context);
        InputMethodService.InputMethodImpl ime = (InputMethodService.InputMethodImpl) service.get().onCreateInputMethodInterface();
        ime.bindInput(new InputBinding(field.onCreateInputConnection(new EditorInfo()), null, 0, 0));
        return field;
    }

    private void startKeyboard() {
        mService = Robolectric.buildService(SoftKeyboard.class);
        mField = start(mService);
        assertTrue(SoftKeyboard.isAvailableRFID);
        ATRfidReader reader = ATRfidManager.getInstance();
        assertTrue(ReaderEvents.await(() -> reader.getState() == ConnectionState.Connected
                && SoftKeyboard.g_nPowerValue == 300));
    }

    private boolean press(int keyCode) {
        return mService.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void triggerKeyTypesTheTagWithPatternCharsetAndTerminator() {
        RuntimeEnvironment.getApplication().getSharedPreferences("_KeyboardWedge_Setting_", Context.MODE_PRIVATE).edit()
                .putString("opt_start_pattern", "#").putString("CharsetName", "ASCII").putInt("Terminator", 2).commit();
        startKeyboard();
        assertTrue(press(KeyEvent.KEYCODE_F4));
        assertTrue(ReaderEvents.await(() -> mField.getText().length() > 0));
        assertEquals("#0\u0000ABCDEFGHIPQR\t", mField.getText().toString());
    }

    @Test
    public void withNoSavedModuleThePowerWaitsForTheReadersOwnConnection() throws Exception {
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.None);
        DeviceConfigManager.getInstance().save();
        mService = Robolectric.buildService(SoftKeyboard.class);
        mField = start(mService);
        // the probe's Connected, handled as the keyboard starts, finds the reader still connecting
        ATRfidReader reader = ATRfidManager.getInstance();
        assertEquals(-1, SoftKeyboard.g_nPowerValue);
        assertTrue(ReaderEvents.await(() -> reader.getState() == ConnectionState.Connected
                && SoftKeyboard.g_nPowerValue == 300));
        assertTrue(press(KeyEvent.KEYCODE_F4));
        assertTrue(ReaderEvents.await(() -> mField.getText().length() > 0));
        assertEquals("3000" + EPC + "\n", mField.getText().toString());
    }

    @Test
    public void keysFollowTheirDeviceAndHexIsTypedAsDelivered() {
        RuntimeEnvironment.getApplication().getSharedPreferences("_KeyboardWedge_Setting_", Context.MODE_PRIVATE).edit()
                .putInt("DeviceType1", 0).commit();
        startKeyboard();
        assertFalse(press(KeyEvent.KEYCODE_F2));
        assertTrue(press(KeyEvent.KEYCODE_F3));
        assertTrue(ReaderEvents.await(() -> mField.getText().length() > 0));
        assertEquals("3000" + EPC + "\n", mField.getText().toString());
    }
}
