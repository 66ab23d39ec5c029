package com.ellevio.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.stubs.Atx00s1StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class Atx00s1ReaderTest {

    private static final String EPC1 = "E2003412B802011526604A1B";
    private static final String EPC2 = "300833B2DDD9014000000000";

    private Atx00s1StandIn mModule;
    private ATRfidReader mReader;
    private final ReaderEvents mEvents = new ReaderEvents();

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("X6"); // AT907: the module on /dev/ttyMT1
        mModule = new Atx00s1StandIn("/dev/ttyMT1");
        mModule.setRegister(0x0000, 0x03090401); // MAC version
        mModule.setRegister(0x0001, 0x02);       // MAC info: target build
        mModule.setRegister(0x000F, 0x01020304); // bootloader version
        mModule.setRegister(0x0706, 270);        // power
        mModule.setOem(0x0B, 0x0205);            // OEM version
        mModule.setOemString(1, "ATID");
        mModule.setOemString(2, "AT907");
        mModule.setSerialNo("ATM2K-00123");
        mModule.addTag(new Atx00s1StandIn.Tag(EPC1, "00000000", "00000000", "E2801105", "00000000"));
        mModule.addTag(new Atx00s1StandIn.Tag(EPC2, "12345678", "87654321", "E2801106", "11112222"));
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.ATX00S_1);
        DeviceConfigManager.getInstance().save();
    }

    @After
    public void tearDown() {
        if (mReader != null) {
            ATRfidManager.sleep();
            ATRfidManager.onDestroy();
        }
        mModule.close();
    }

    private void connect() {
        mReader = ATRfidManager.getInstance();
        assertNotNull(mReader);
        mReader.setEventListener(mEvents);
        ATRfidManager.wakeUp();
        assertTrue(ReaderEvents.await(() -> mEvents.states.contains(ConnectionState.Connected)));
    }

    @Test
    public void connectReadsVersionsFromTheModule() throws Exception {
        connect();
        assertEquals(ConnectionState.Connected, mReader.getState());
        assertEquals("v3.9.4.1", mReader.getFirmwareVersion().substring(mReader.getFirmwareVersion().indexOf('v')));
        assertEquals(270, mReader.getPower());
    }

    @Test
    public void readEpcReportsOneTagAndStops() {
        connect();
        mReader.readEpc6cTag();
        assertTrue(ReaderEvents.await(() -> mEvents.actions.contains(ActionState.Stop)));
        assertEquals(1, mEvents.tags.size());
        assertEquals("3000" + EPC1, mEvents.tags.get(0));
    }
}
