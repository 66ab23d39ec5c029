/*
 * Drives the ATX00S1 reader through ATRfidManager against Atx00s1StandIn, whose registers, OEM
 * values and tags are seeded in setUp. Most tests call connect to get the shared reader, attach
 * the ReaderEvents listener and wake the reader. Results arrive asynchronously, so the tests wait
 * on the states, actions, tags and results that the listener records. tearDown sleeps and destroys
 * any reader, then closes the module and resets the manager.
 */
package com.ellevio.lib.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ellevio.lib.dev.rfid.ATRfidATX00S1Reader;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.v2.UntraceableParam;
import com.ellevio.lib.dev.rfid.type.v2.AuthenticateCSI;
import com.ellevio.lib.dev.rfid.type.v2.UntraceableRange;
import com.ellevio.lib.dev.rfid.type.v2.UntraceableTID;
import com.ellevio.lib.dev.rfid.util.v2.AuthenticateTag;
import com.ellevio.lib.dev.rfid.util.v2.TagName;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.LockType;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.dev.rfid.type.SingulationAlgorithm;
import com.ellevio.lib.system.device.lock.DeviceLock;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.device.DeviceConfigManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.stubs.Atx00s1StandIn;
import com.ellevio.stubs.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class Atx00s1ReaderTest {

    /**
     * EPC1 is the first tag added, so commands with no match parameter act on it; the first eight
     * hex digits of EPC2, 300833B2, are what the EpcMatchParam uses to pick the second tag.
     */
    private static final String EPC1 = "E2003412B802011526604A1B";
    private static final String EPC2 = "300833B2DDD9014000000000";

    private Atx00s1StandIn mModule;
    private ATRfidReader mReader;
    /**
     * JUnit builds a new test object for each test method, so every test starts with fresh
     * recorded events.
     */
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
        mModule.addTag(new Tag(EPC1, "00000000", "00000000", "E2801105", "00000000"));
        // Later steps use 12345678 as this tag's access password and 87654321 to kill it; its User
        // memory is three words, 1111 2222 3333.
        mModule.addTag(new Tag(EPC2, "12345678", "87654321", "E2801106", "111122223333"));
        // The probe test overwrites this with None, so every other test begins with ATX00S_1
        // already saved.
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.ATX00S_1);
        DeviceConfigManager.getInstance().save();
    }

    @After
    public void tearDown() throws Exception {
        // mReader stays null in tests that never call getInstance, such as the device-lock test;
        // the sleep balances the wakeUp that connect made.
        if (mReader != null) {
            ATRfidManager.sleep();
            ATRfidManager.onDestroy();
        }
        mModule.close();
        ReaderEvents.resetManager();
    }

    private void connect() {
        mReader = ATRfidManager.getInstance();
        assertNotNull(mReader);
        // The listener is set before wakeUp so that the Connected state lands in mEvents.states,
        // which the wait checks instead of getState.
        mReader.setEventListener(mEvents);
        ATRfidManager.wakeUp();
        assertTrue(ReaderEvents.await(() -> mEvents.states.contains(ConnectionState.Connected)));
    }

    private String awaitResult() {
        // The second wait, whose outcome is not asserted, lets the action return to Stop before
        // the next command, and removing index 0 returns results oldest first. A result reads as
        // code, action, tag and data, for example "NoError ReadMemory6c 3000E200... E2801105".
        assertTrue(ReaderEvents.await(() -> !mEvents.results.isEmpty()));
        ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop);
        return mEvents.results.remove(0);
    }

    @Test
    public void getInstanceProbesTheModuleAndSavesItsType() {
        // Saving None makes getInstance probe the module, and load re-reads the saved
        // configuration to show that the type found was persisted.
        DeviceConfigManager.getInstance().setRfidType(RfidModuleType.None);
        DeviceConfigManager.getInstance().save();
        mReader = ATRfidManager.getInstance();
        assertTrue(mReader instanceof ATRfidATX00S1Reader);
        DeviceConfigManager.getInstance().load();
        assertEquals(RfidModuleType.ATX00S_1, DeviceConfigManager.getInstance().getRfidType());

        // a second holder gets the same reader; wake-ups are counted
        assertEquals(mReader, ATRfidManager.getInstance());
        mReader.setEventListener(mEvents);
        // Two wake-ups need two sleeps: after the first sleep the reader stays Connected, and
        // after the second it disconnects.
        ATRfidManager.wakeUp();
        ATRfidManager.wakeUp();
        assertTrue(ReaderEvents.await(() -> mReader.getState() == ConnectionState.Connected));
        ATRfidManager.sleep();
        assertEquals(ConnectionState.Connected, mReader.getState());
        ATRfidManager.sleep();
        assertTrue(ReaderEvents.await(() -> mReader.getState() == ConnectionState.Disconnected));
        ATRfidManager.wakeUp();
        ATRfidManager.onDestroy();
        assertEquals(mReader, ATRfidManager.getInstance());
        // If each getInstance counts as a holder, three calls so far against this second onDestroy
        // leave one holder, so the reader survives until the next onDestroy.
        ATRfidManager.onDestroy();

        // the last holder destroys it while awake; an onDestroy without a reader counts nothing,
        // and the next reader wakes up
        ATRfidManager.onDestroy();
        ATRfidManager.onDestroy();
        // A fresh getInstance builds a new reader; two getInstance calls and one onDestroy leave
        // the single holder that tearDown releases.
        mReader = ATRfidManager.getInstance();
        assertEquals(mReader, ATRfidManager.getInstance());
        ATRfidManager.onDestroy();
        mReader.setEventListener(mEvents);
        ATRfidManager.wakeUp();
        assertTrue(ReaderEvents.await(() -> mReader.getState() == ConnectionState.Connected));
    }

    @Test
    public void connectReadsVersionsFromTheModule() throws Exception {
        connect();
        assertEquals(ConnectionState.Connected, mReader.getState());
        assertEquals("AT900MI v3.9.4.1", mReader.getFirmwareVersion());
        assertEquals("1.2.3.4", mReader.getBLVersion());
        assertEquals("0.0.2.5", mReader.getOemVersion());
        assertEquals("ATM2K-00123", ((ATRfidATX00S1Reader) mReader).getSerialNo());
    }

    @Test
    public void readEpcReportsOneTagAndStops() {
        connect();
        mReader.readEpc6cTag();
        assertTrue(ReaderEvents.await(() -> mEvents.actions.contains(ActionState.Stop)));
        // A single read reports once even with two tags present, and the text is the first tag's
        // EPC after a 3000 prefix.
        assertEquals(1, mEvents.tags.size());
        assertEquals("3000" + EPC1, mEvents.tags.get(0));
    }

    @Test
    public void inventoryReportsTagsUntilStopSendsTheCancelFrame() {
        connect();
        assertEquals(ResultCode.NoError, mReader.inventory6cTag());
        // Four reports from two tags show that the inventory keeps repeating until it is stopped.
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 4));
        assertTrue(mEvents.tags.contains("3000" + EPC2));
        mReader.stop();
        assertTrue(ReaderEvents.await(() -> mEvents.actions.contains(ActionState.Stop)));
        // The stop must reach the module as a control frame whose first two bytes are 0x40 0x01.
        assertTrue(mModule.getControlFrames().stream().anyMatch(f -> f[0] == 0x40 && f[1] == 0x01));
        assertTrue(mEvents.actions.contains(ActionState.Inventory6cMulti));
    }

    @Test
    public void inventory6bAndRailReportTags() {
        connect();
        assertEquals(ResultCode.NoError, mReader.inventory6bTag());
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 2));
        mReader.stop();
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop));
        // startsWith allows more text after the EPC in these reports; the list is cleared first so
        // that the rail read's own first report is checked.
        assertTrue(mEvents.tags.get(0).startsWith("3000" + EPC1));

        mEvents.tags.clear();
        assertEquals(ResultCode.NoError, mReader.readEpcRailTag());
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 1));
        assertTrue(mEvents.tags.get(0).startsWith("3000" + EPC1));
    }

    @Test
    public void readWriteLockAndKillWorkOnTagMemory() {
        connect();
        // the first tag in the field, no password
        mReader.readMemory6c(BankType.TID, 0, 2);
        assertEquals("NoError ReadMemory6c 3000" + EPC1 + " E2801105", awaitResult());

        // the second tag by its EPC, with its access password
        EpcMatchParam second = new EpcMatchParam(0, EPC2.substring(0, 8));
        // ABCD goes into word 1 of User memory, so the three-word read that follows returns 1111
        // ABCD 3333.
        mReader.writeMemory6c(BankType.User, 1, "ABCD", "12345678", second);
        assertEquals("NoError WriteMemory6c 3000" + EPC2 + " ", awaitResult());
        mReader.readMemory6c(BankType.User, 0, 3, "12345678", second);
        assertEquals("NoError ReadMemory6c 3000" + EPC2 + " 1111ABCD3333", awaitResult());
        // A wrong password fails with empty data, but the result still names the matched tag.
        mReader.readMemory6c(BankType.User, 0, 2, "11111111", second);
        assertEquals("InvalidPassword ReadMemory6c 3000" + EPC2 + " ", awaitResult());
        // Words 1 through 4 run past the end of the three-word User bank, which gives
        // MemoryOverrun.
        mReader.readMemory6c(BankType.User, 1, 4, "12345678", second);
        assertEquals("MemoryOverrun ReadMemory6c 3000" + EPC2 + " ", awaitResult());

        // lock its User bank: a write then needs the password
        mReader.lock6c(new LockParam(LockType.NoChange, LockType.NoChange, LockType.NoChange, LockType.NoChange,
                LockType.Lock), "12345678", second);
        assertEquals("NoError Lock 3000" + EPC2 + " ", awaitResult());
        // With the bank locked, a write with no password is refused as InvalidPassword.
        mReader.writeMemory6c(BankType.User, 0, "0000", null, second);
        assertEquals("InvalidPassword WriteMemory6c 3000" + EPC2 + " ", awaitResult());

        // The kill password is checked as well; once 87654321 kills the tag, the module holds only
        // the first tag.
        mReader.kill6c("00000000", second);
        assertEquals("InvalidPassword Kill 3000" + EPC2 + " ", awaitResult());
        mReader.kill6c("87654321", second);
        assertEquals("NoError Kill 3000" + EPC2 + " ", awaitResult());
        assertEquals(1, mModule.getTags().size());
    }

    @Test
    public void sensorReadsGiveTheDataAndABadMatchLeavesTheReaderFree() {
        connect();
        ATRfidATX00S1Reader reader = (ATRfidATX00S1Reader) mReader;
        EpcMatchParam bad = new EpcMatchParam(0, "ZZZZ");
        // ZZZZ is not hex, so the asynchronous call returns InvalidParameter at once and the
        // synchronous one returns an empty string; the read after it still succeeds, so the reader
        // was not left busy.
        assertEquals(ResultCode.InvalidParameter, reader.readMemory6cEx(true, BankType.TID, 0, 2, null, bad, 0));
        assertEquals("", reader.readMemory6cSync(false, BankType.TID, 0, 2, null, null, bad, 0));
        EpcMatchParam second = new EpcMatchParam(0, EPC2.substring(0, 8));
        // readMemory6cSync returns the bank data itself, here all three User words.
        assertEquals("111122223333", reader.readMemory6cSync(false, BankType.User, 0, 3, null, "12345678", second, 0));

        // the repeated read ends when it is stopped and the module is gone
        assertEquals(ResultCode.NoError, reader.readMemory6cEx(false, BankType.TID, 0, 2, null, null, 0));
        mModule.close();
        mReader.stop();
        assertTrue(ReaderEvents.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> Arrays.toString(t.getStackTrace()).contains("ReadMemory6cExThread"))));
    }

    @Test
    public void settingsTravelToTheModule() throws Exception {
        connect();
        mReader.setPower(200);
        // setPower lands in register 0x0706 without any inventory run, and the power range starts
        // at 0.
        assertEquals(200, mModule.getRegister(0x0706));
        assertEquals(200, mReader.getPower());
        assertEquals(0, mReader.getPowerRange().getMin());

        mReader.setInventoryTime(300);
        mReader.setIdleTime(50);
        mReader.setDWellTime(150);
        // Inventory time and idle time go to registers 0x0306 and 0x0307; dwell time and operation
        // time are only read back through the reader.
        assertEquals(300, mModule.getRegister(0x0306));
        assertEquals(50, mModule.getRegister(0x0307));
        assertEquals(300, mReader.getInventoryTime());
        assertEquals(150, mReader.getDWellTime());
        mReader.setOperationTime(2000);
        assertEquals(2000, mReader.getOperationTime());

        mReader.setInventorySession(InventorySession.S1);
        mReader.setInventoryTarget(InventoryTarget.B);
        mReader.setSelectFlag(SelectFlagType.Assert);
        ((ATRfidATX00S1Reader) mReader).setQValue(new QValue(5, 2, 9));
        ((ATRfidATX00S1Reader) mReader).setCurrentSingulationAlgorithm(SingulationAlgorithm.FIXEDQ);
        // The session, target, flag, Q value and algorithm are checked in the module's registers
        // only after a read has run.
        mReader.readEpc6cTag();
        assertTrue(ReaderEvents.await(() -> mEvents.actions.contains(ActionState.Stop)));
        // The expected register word is 16 + 32 + 384 = 432.
        assertEquals(1 << 4 | 1 << 5 | 3 << 7, mModule.getRegister(0x0900));
        // QValue(5, 2, 9) is expected with 5 in bits 0-3, 9 in bits 4-7 and 2 in bits 8-11, which
        // is 661 in all; the mask drops the bits above 11.
        assertEquals(5 | 9 << 4 | 2 << 8, mModule.getRegister(0x0903) & 0xFFF);
        assertEquals(SingulationAlgorithm.FIXEDQ.getValue(), mModule.getRegister(0x0902));
        assertEquals(InventorySession.S1, mReader.getInventorySession());
        assertEquals(InventoryTarget.B, mReader.getInventoryTarget());
        assertEquals(SelectFlagType.Assert, mReader.getSelectFlag());

        SelectionMask6c mask = new SelectionMask6c();
        mask.setUsed(true);
        mask.setTarget(MaskTargetType.SL);
        mask.setAction(MaskActionType.Action1);
        mask.setBank(BankType.EPC);
        mask.setPointer(32);
        mask.setLength(16);
        mask.setMask("3000");
        mReader.setSelectionMask6c(2, mask);
        // The mask stored in slot 2 reads back with the same target, action, pointer and mask
        // text, while slot 3 stays unused.
        SelectionMask6c back = mReader.getSelectionMask6c(2);
        assertTrue(back.isUsed());
        assertEquals(MaskTargetType.SL, back.getTarget());
        assertEquals(MaskActionType.Action1, back.getAction());
        assertEquals(32, back.getPointer());
        assertEquals("3000", back.getMask());
        assertFalse(mReader.getSelectionMask6c(3).isUsed());

        mModule.setChannel(0, 24, 3611);
        assertEquals(902750000, mReader.getChannelFreq(0));
        mReader.setUseFreqChannel(0, false);
        assertFalse(mReader.isUseFreqChannel(0));

        assertTrue(mReader.setGlobalBand(GlobalBandType.Korea));
        assertEquals(GlobalBandType.Korea, mReader.getGlobalBand());

        assertEquals(ResultCode.NoError, mReader.defaultProperties());
        assertEquals(ResultCode.NoError, mReader.saveProperties());
    }

    @Test
    public void gen2V2UntraceableAndAuthenticate() throws Exception {
        // Only the first tag gets an AES key, and authenticate with no match parameter reaches
        // that first tag.
        mModule.getTags().get(0).setKey("000102030405060708090A0B0C0D0E0F");
        connect();
        ATRfidATX00S1Reader reader = (ATRfidATX00S1Reader) mReader;
        // V2 support follows OEM string 1: it is true with ATID, and once the string is OTHER the
        // reconnected reader reports false.
        assertTrue(reader.isSupport6cV2());

        AuthenticateTag aes = AuthenticateTag.getInstance(TagName.UcodeAES);
        aes.setKey("000102030405060708090A0B0C0D0E0F");
        reader.authenticate(AuthenticateCSI.valueOf(0), aes.generateMessage(), null);
        String result = awaitResult();
        assertTrue(result, result.startsWith("NoError Authenticate 3000" + EPC1));
        // The crypto data is the last space-separated field of the result, and verify checks it
        // against the key; changing the key's first byte makes the check fail.
        aes.setCryptoData(result.substring(result.lastIndexOf(' ') + 1));
        assertEquals(ResultCode.NoError, aes.verify());
        aes.setKey("FF0102030405060708090A0B0C0D0E0F");
        assertEquals(ResultCode.InvalidCryptoParameterResponse, aes.verify());
        // a message of any hex length is packed into whole registers; one that is not hex is refused
        reader.authenticate(AuthenticateCSI.valueOf(0), "ABCD", null);
        assertTrue(awaitResult().startsWith("NoError Authenticate"));
        // A message that is not hex is refused through the return value at once.
        assertEquals(ResultCode.InvalidParameter, reader.authenticate(AuthenticateCSI.valueOf(0), "XYZ1", null));
        // a TAM2 offset takes 12 bits: word 300 is 0x12C
        assertTrue(aes.generateMessage(0, 300, 1).endsWith("012C01"));

        EpcMatchParam second = new EpcMatchParam(0, EPC2.substring(0, 8));
        UntraceableParam hide = new UntraceableParam(false, 2, false, UntraceableTID.HideNone, false,
                UntraceableRange.Normal);
        // Untraceable needs the tag's access password, 12345678, and 00000000 is refused.
        reader.untraceable(hide, "00000000", second);
        assertTrue(awaitResult().startsWith("InvalidPassword Untraceable"));
        reader.untraceable(hide, "12345678", second);
        assertTrue(awaitResult().startsWith("NoError Untraceable"));
        mEvents.tags.clear();
        mReader.inventory6cTag();
        assertTrue(ReaderEvents.await(() -> mEvents.tags.size() >= 4));
        mReader.stop();
        // After the command, the second tag is reported as 1000 followed by only the first eight
        // hex digits of its EPC.
        assertTrue(mEvents.tags.toString(), mEvents.tags.contains("1000" + EPC2.substring(0, 8)));

        // a module that is not V2 refuses both
        assertTrue(ReaderEvents.await(() -> mReader.getAction() == ActionState.Stop));
        // With the inventory ended, sleep and onDestroy release the reader; clearing states makes
        // connect wait for a new Connected rather than the one already recorded.
        ATRfidManager.sleep();
        ATRfidManager.onDestroy();
        mModule.setOemString(1, "OTHER");
        mEvents.states.clear();
        connect();
        // The reader that connect gets here reads the changed OEM string, and both V2 calls then
        // return NotSupported directly.
        reader = (ATRfidATX00S1Reader) mReader;
        assertFalse(reader.isSupport6cV2());
        assertEquals(ResultCode.NotSupported, reader.untraceable(hide, "12345678", second));
        assertEquals(ResultCode.NotSupported, reader.authenticate(AuthenticateCSI.valueOf(0), aes.generateMessage(), null));
    }

    @Test
    public void deviceLockIsExclusive() {
        DeviceConfigManager.getInstance().save(); // makes the device folder
        // A second lock while the first is held returns false, and unlock returns true.
        assertTrue(DeviceLock.lock());
        assertFalse(DeviceLock.lock());
        assertTrue(DeviceLock.unlock());
    }
}
