package com.ellevio.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevio.lib.dev.rfid.ATRfid900MAReader;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.LockType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.stubs.M900StandIn;
import com.ellevio.stubs.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class M900ReaderTest {

    /**
     * The tests expect both EPCs reported behind the PC word 3000.
     */
    private static final String EPC1 = "E2003412B802011526604A1B";
    private static final String EPC2 = "300833B2DDD9014000000000";

    private M900StandIn mModule;
    private ATRfid900MAReader mReader;
    private final ReaderEvents mEvents = new ReaderEvents();

    @Before
    public void setUp() throws Exception {
        ShadowBuild.setModel("X6");
        mModule = new M900StandIn("/dev/ttyMT1");
        // Going by the assertions below, property v is the firmware version and p 3 reads back as
        // power 270, while power 200 is stored as 10, which fits 300 minus ten times p.
        mModule.setProperty('v', "2.1.0");
        mModule.setProperty('p', "3");
        mModule.setProperty('f', "0");
        mModule.addTag(new Tag(EPC1, "00000000", "00000000", "E2801105", "00000000"));
        mModule.addTag(new Tag(EPC2, "12345678", "87654321", "E2801106", "11112222"));
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.None);
        DeviceConfigManager.getInstance().save();
        // no saved module type: the probe finds the 900MA first
        mReader = (ATRfid900MAReader) ATRfidManager.getInstance();
        mReader.setEventListener(mEvents);
        ATRfidManager.wakeUp();
        // If Connected never arrives within await's 20 s, setup fails and no test body runs.
        assertTrue(ReaderEvents.await(() -> mEvents.states.contains(ConnectionState.Connected)));
    }

    @After
    public void tearDown() throws Exception {
        ATRfidManager.sleep();
        ATRfidManager.onDestroy();
        mModule.close();
        ReaderEvents.resetManager();
    }

    /**
     * Pops the oldest result ("code action epc data", as ReaderEvents formats it) only once the
     * reader is back at Stop, so each step consumes its own result and the next command starts on
     * an idle reader.
     */
    private String awaitResult() {
        assertTrue(ReaderEvents.await(() -> !mEvents.results.isEmpty()));
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop));
        return mEvents.results.remove(0);
    }

    @Test
    public void inventoriesReportTags() throws Exception {
        assertEquals("2.1.0", mReader.getFirmwareVersion());
        assertEquals(ResultCode.NoError, mReader.readEpc6cTag());
        // A single read ends on its own, so the test waits for Stop and for at least one tag,
        // which is the first tag.
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop && !mEvents.tags.isEmpty()));
        assertEquals("3000" + EPC1, mEvents.tags.get(0));

        mEvents.tags.clear();
        assertEquals(ResultCode.NoError, mReader.inventory6cTag());
        // Inventory runs until stopped. Four reports are awaited before checking that the second
        // tag is among them.
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 4));
        assertTrue(mEvents.tags.contains("3000" + EPC2));
        // Each run is stopped and awaited at Stop before the next one, because a new command on a
        // busy reader would not start cleanly.
        mReader.stop();
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop));

        mEvents.tags.clear();
        assertEquals(ResultCode.NoError, mReader.inventoryAnyTag());
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 2));
        mReader.stop();
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop));
        assertTrue(mModule.getCommands().contains("k"));
    }

    @Test
    public void memoryAccessPowerAndBand() throws Exception {
        // Without a match parameter the first tag answers: TID words 0 to 1 give E2801105, and the
        // result carries no EPC.
        mReader.readMemory6c(BankType.TID, 0, 2);
        assertEquals("NoError ReadMemory6c null E2801105", awaitResult());

        // Selects the second tag by its first 8 EPC hex digits (300833B2) from offset 0.
        EpcMatchParam second = new EpcMatchParam(0, EPC2.substring(0, 8));
        mReader.writeMemory6c(BankType.User, 1, "ABCD", "12345678", second);
        assertEquals("NoError WriteMemory6c null null", awaitResult());
        // Word 0 keeps 1111 from the tag's user bank 11112222, and word 1 now holds the ABCD
        // written just before, giving 1111ABCD.
        mReader.readMemory6c(BankType.User, 0, 2, second);
        assertEquals("NoError ReadMemory6c null 1111ABCD", awaitResult());

        mReader.lock6c(new LockParam(LockType.NoChange, LockType.NoChange, LockType.NoChange, LockType.NoChange,
                LockType.Lock), "00000000", second);
        // The lock is sent with password 00000000, and the expected outcome is OtherError.
        assertEquals("OtherError Lock null null", awaitResult());

        mReader.writeMemory6b(0, "1234");
        assertEquals("NoError WriteMemory6b null null", awaitResult());
        mReader.readMemory6b(0, 1);
        assertEquals("NoError ReadMemory6b null 1234", awaitResult());

        assertEquals(270, mReader.getPower());
        mReader.setPower(200);
        assertEquals("10", mModule.getProperty('p'));
        // 200 written as p 10 reads back as 200 through the same mapping as 270 from p 3.
        assertEquals(200, mReader.getPower());

        assertTrue(mReader.setGlobalBand(GlobalBandType.Europe));
        assertEquals(GlobalBandType.Europe, mReader.getGlobalBand());
    }

    @Test
    public void sleepEndsARequestThatGetsNoAnswer() throws Exception {
        Thread request = new Thread(() -> {
            try {
                mReader.getPower();
            } catch (Exception e) {
                // the answer is not what is tested
            }
        });
        // The lock is held through the join, so no answer can reach the request before sleep.
        synchronized (mModule) { // the module answers nothing meanwhile
            request.start();
            // 300 ms lets the request reach its wait for a reply before sleep is called.
            Thread.sleep(300);
            ATRfidManager.sleep();
            request.join(5000);
        }
        // The request thread has ended within 5 s although no reply came, so sleep ended the wait.
        assertFalse(request.isAlive());
    }
}
