/*
 * Drives an RFID reader module through Protocol900MA by sending short text commands: a command
 * code character, then space-separated arguments and, for masked variants, a tag mask cut to 28
 * characters. Each outgoing command first passes through setLastCommand, which records it for
 * getAction and the callbacks and, for tag operations, starts a watchdog thread when a timeout is
 * set. The class is also the protocol's event listener, so incoming reader states, tag data, RSSI
 * values and result codes are translated to library types and forwarded to the
 * IModuleEventListener given to start. One-shot operations stop the watchdog when their reply
 * arrives; otherwise the watchdog posts a stop command once mOperationTime milliseconds have
 * passed. Property getters and setters share one pair of helpers that exchange a property code and
 * a decimal or single-character value with the module.
 */
package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MACommand;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MAPacketType;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MAPropertyCode;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MARegionType;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MAResultCode;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.Protocol900MA;
import com.ellevio.lib.dev.rfid.protocol.packets.ams.AT900MACommand;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.MaskMatchingType;
import com.ellevio.lib.dev.rfid.type.ReaderState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

/**
 * Implements the protocol listener interface so the protocol can deliver its decoded events
 * straight to this object, which start passes in as the listener.
 */
public class Module900MA implements Protocol900MA.IProtocolEventListener {

    //#region Private Members

    private static final String TAG = Module900MA.class.getSimpleName();

    /**
     * Log level checked through GlobalData.isLog; the info and debug messages below are written
     * only when that check passes, while error messages are written unconditionally.
     */
    private static final int LEVEL = 2;

    /**
     * Together with MAX_RF_POWER_30dBm this bounds mPowerRange in the constructor, so
     * getPowerRange reports 100 to 300.
     */
    private static final int MIN_RF_POWER = 100;
    private static final int MAX_RF_POWER_30dBm = 300;
    private static final int MAX_RF_POWER_27dBm = 270;
    private static final int MAX_RF_POWER_24dBm = 240;
    private static final int MAX_RF_POWER_21dBm = 210;
    private static final int MAX_RF_POWER_20dBm = 200;
    private static final int MAX_XC1003_RF_POWER = 260;
    /**
     * getMask keeps only this many leading characters of any mask before it is appended to a
     * command.
     */
    private static final int MAX_MASK_LENGTH = 28;
    /**
     * Caps the LBT channel flags converted by getLbtChannel and setLbtChannel to the 16 low bits
     * of the channel mask.
     */
    private static final int MAX_WORD_BITS = 16;

    /**
     * Empty until init reads it, and still empty if both reads in init fail, because getProperty
     * turns a failed read into an empty string.
     */
    private String firmwareVersion;
    /**
     * Owns the link to the device; every command and property exchange in this class goes through
     * it.
     */
    private Protocol900MA mProtocol;
    /**
     * Receives every translated event; the callbacks below call it without a null check, so start
     * must have run first.
     */
    private IModuleEventListener mListener;

    /**
     * Shared instance returned by getPowerRange; setPower does not consult it.
     */
    private RangeValue mPowerRange;

    /**
     * Most recent command sent, including property reads and writes; drives getAction,
     * isSingleOperation and whether the watchdog posts Stop on timeout.
     */
    private AT900MACommand mLastCommand;

    /**
     * Watchdog thread started by beginOperation, or null when none is running; the watchdog also
     * sets it to null itself when it times out.
     */
    private Thread mOperationThread;
    /**
     * Loop flag of the watchdog; endOperation clears it to make the loop exit after its current
     * 100 ms sleep.
     */
    private boolean mIsOperationAlive;
    /**
     * elapsedRealtime value in milliseconds taken when the watchdog thread starts running.
     */
    private long mOperationTick;
    /**
     * Timeout in milliseconds for a tag operation; zero or less disables the watchdog, and it
     * starts at 0 because the constructor does not set it.
     */
    private int mOperationTime;
    /**
     * Set to true by the watchdog when an operation times out.
     */
    private boolean mIsCanceled;

    /**
     * Last tag data received while RSSI reporting is on; onReaderRssiChanged pairs it with the
     * RSSI value that arrives afterwards.
     */
    private String mTagDataForRssi;
    /**
     * Local copy of the RSSI option, changed only by setReportRssi; it decides which branch onRead
     * and onReaderRssiChanged take.
     */
    private boolean mIsRssiEnabled;

    private FreqRegionType modelType;


    //#endregion

    //#region Constructor

    public Module900MA(Device device) {
        // Created here, while start later hands it this object as its event listener.
        mProtocol = new Protocol900MA(device);

        mPowerRange = new RangeValue(MIN_RF_POWER, MAX_RF_POWER_30dBm);

        firmwareVersion = "";

        // Assigned directly rather than through setLastCommand, so construction starts no
        // watchdog; getAction maps None to Stop.
        mLastCommand = AT900MACommand.None;

        mOperationThread = null;
        mIsOperationAlive = false;
        mOperationTick = 0;
        mIsCanceled = false;

        // Starts empty so an RSSI packet arriving before any tag data reports an empty tag string.
        mTagDataForRssi = "";
        mIsRssiEnabled = false;
    }

    //#endregion

    //#region Public Methods

    public void start(IModuleEventListener eventListener) {

        // Assigned before the protocol is started because every protocol callback forwards to
        // mListener without checking it for null.
        mListener = eventListener;

        // Start Channel Protocol

        mProtocol.start(this);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. start()");
        }
    }

    /**
     * Stops the protocol only; a running watchdog thread is not ended here.
     */
    public void stop() {

        // Stop Channel Protocol

        mProtocol.stop();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. stop()");
        }
    }

    /**
     * Polls the protocol every 100 ms, at most 30 times, then reads the Version property, retrying
     * once after a 1 s pause when the first read comes back empty. If the protocol never reports
     * ready it logs an error and returns with firmwareVersion left empty.
     */
    public void init() throws ATRfidReaderException {

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. init()");
        }

        // 30 retries of 100 ms bound the wait to about 3 seconds plus the time spent in
        // isReadyToUse.
        int nRetry = 30;

        while (!mProtocol.isReadyToUse()) {

            if (nRetry <= 0) {
                break;
            }

            else {

                if (GlobalData.isLog(LEVEL)) {
                    ATLog.i(TAG, "INFO. Wait for initializing...");
                }

                nRetry--;
                SysUtil.sleep(100);
            }
        }

        if (nRetry > 0) {

            // Get Version

            firmwareVersion = getProperty(AT900MAPropertyCode.Version);

            // An empty version means the read failed or the module answered with nothing; one more
            // read follows after 1 s.
            if (firmwareVersion.isEmpty()) {

                // Delay and Retry

                SysUtil.sleep(1000);

                firmwareVersion = getProperty(AT900MAPropertyCode.Version);
            }
        } else {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute ", ATLog.getMethodName());
        }
    }

    /**
     * Derives the current action from mLastCommand alone, not from reader feedback. Commands
     * without a case here, such as None, Stop, GetProperty and SetProperty, fall through to Stop,
     * so a property read or write made after a tag command also changes what this returns.
     */
    public ActionState getAction() {

        switch (mLastCommand) {

            // NA - None Command

            case Inventory6cMulti:
                return ActionState.Inventory6cMulti;
            case Inventory6cSingle:
                return ActionState.Inventory6cSingle;

            // N/A - Inventory Select

            case ReadMemory6c:
                return ActionState.ReadMemory6c;

            case WriteMemory:
                return ActionState.WriteMemory6c;

            case Lock:
                return ActionState.Lock;

            // N/A - Kill


            case Inventory6bMulti:
                return ActionState.Inventory6bMulti;
            case Inventory6bSingle:
                return ActionState.Inventory6bSingle;

            case ReadMemory6b:
                return ActionState.ReadMemory6b;

            case WriteMemory6b:
                return ActionState.WriteMemory6b;

            case InventoryRailMulti:
                return ActionState.InventoryRailMulti;

            // N/A - Read Mem Rail

            case InventoryAnyMulti:
                return ActionState.InventoryAnyMulti;

            case InventoryAnyExSingle:
                return ActionState.InventoryAnyExSingle;

            // N/A - Stop
        }

        return ActionState.Stop;
    }

    /**
     * Every command method follows this pattern: record the command, which may start the timeout
     * watchdog, format the code character plus arguments, and post it without waiting for a reply.
     * The boolean tells only whether posting succeeded; tag data and results arrive later through
     * onRead, onReaderRssiChanged and onReaderResult.
     */
    public boolean inventory6cMulti() {

        setLastCommand(AT900MACommand.Inventory6cMulti);

        // %c renders the command code as one character, so with no arguments the packet text is
        // just that character.
        String cmd = String.format("%c", AT900MACommand.Inventory6cMulti.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6C Type Multi");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    /**
     * The mask follows one space after the code and is cut to 28 characters by getMask; a null
     * mask throws a NullPointerException there.
     */
    public boolean inventory6cMulti(String mask) {

        setLastCommand(AT900MACommand.Inventory6cMulti);

        // For example a 40-character mask yields the code character, a space and the mask's first
        // 28 characters.
        String cmd = String.format("%c %s", AT900MACommand.Inventory6cMulti.getCode(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6C Type Multi (" + mask + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), mask);

        return false;
    }

    /**
     * isSingleOperation treats Inventory6cSingle as one-shot, so the first reply for it ends the
     * watchdog.
     */
    public boolean inventory6cSingle() {

        setLastCommand(AT900MACommand.Inventory6cSingle);

        String cmd = String.format("%c", AT900MACommand.Inventory6cSingle.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6C Type Single");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    public boolean inventory6cSingle(String mask) {

        setLastCommand(AT900MACommand.Inventory6cSingle);

        String cmd = String.format("%c %s", AT900MACommand.Inventory6cSingle.getCode(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6C Type Single (" + mask + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), mask);

        return false;
    }

    /**
     * 6B variants mirror the 6C ones with their own command codes; the multi form keeps the
     * watchdog until it times out or a new tag command replaces it.
     */
    public boolean inventory6bMulti() {

        setLastCommand(AT900MACommand.Inventory6bMulti);

        String cmd = String.format("%c", AT900MACommand.Inventory6bMulti.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6B Type Multi");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    public boolean inventory6bMulti(String mask) {

        setLastCommand(AT900MACommand.Inventory6bMulti);

        String cmd = String.format("%c %s", AT900MACommand.Inventory6bMulti.getCode(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6B Type Multi (" + mask + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), mask);

        return false;
    }

    public boolean inventory6bSingle() {

        setLastCommand(AT900MACommand.Inventory6bSingle);

        String cmd = String.format("%c", AT900MACommand.Inventory6bSingle.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6B Type Single");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    public boolean inventory6bSingle(String mask) {

        setLastCommand(AT900MACommand.Inventory6bSingle);

        String cmd = String.format("%c %s", AT900MACommand.Inventory6bSingle.getCode(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory 6B Type Single (" + mask + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), mask);

        return false;
    }

    /**
     * Has no mask variant; onRead reports its tags through onReadTag like the other inventories.
     */
    public boolean inventoryRailMulti() {

        setLastCommand(AT900MACommand.InventoryRailMulti);

        String cmd = String.format("%c", AT900MACommand.InventoryRailMulti.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory Rail Type Multi");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    /**
     * InventoryAnyMulti is a multi operation, so the watchdog is not ended by its tag reads.
     */
    public boolean inventoryAnyMulti() {

        setLastCommand(AT900MACommand.InventoryAnyMulti);

        String cmd = String.format("%c", AT900MACommand.InventoryAnyMulti.getCode());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory Any Type Multi");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

        return false;
    }

    public boolean inventoryAnyMulti(String mask) {

        setLastCommand(AT900MACommand.InventoryAnyMulti);

        String cmd = String.format("%c %s", AT900MACommand.InventoryAnyMulti.getCode(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Inventory Any Type Multi (" + mask + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), mask);

        return false;
    }

    /**
     * Arguments are the bank's numeric value, then offset and count, all as decimal text; a bank
     * whose value is 1 with offset 2 and count 6 gives the code character followed by " 1 2 6".
     */
    public boolean readMemory6c(BankType bank, int offset, int count) {

        setLastCommand(AT900MACommand.ReadMemory6c);

        String cmd = String.format("%c %d %d %d", AT900MACommand.ReadMemory6c.getCode(), bank.getValue(), offset, count);

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Read Memory 6C (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * Field order is bank, offset, count, then the truncated mask.
     */
    public boolean readMemory6c(BankType bank, int offset, int count, String mask) {

        setLastCommand(AT900MACommand.ReadMemory6c);

        String cmd = String.format("%c %d %d %d %s", AT900MACommand.ReadMemory6c.getCode(), bank.getValue(), offset, count, getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Read Memory 6C (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * 6B reads take no bank argument, only offset and count.
     */
    public boolean readMemory6b(int offset, int count) {

        setLastCommand(AT900MACommand.ReadMemory6b);

        String cmd = String.format("%c %d %d", AT900MACommand.ReadMemory6b.getCode(), offset, count);

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Read Memory 6B (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    public boolean readMemory6b(int offset, int count, String mask) {

        setLastCommand(AT900MACommand.ReadMemory6b);

        String cmd = String.format("%c %d %d %s", AT900MACommand.ReadMemory6b.getCode(), offset, count, getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Read Memory 6B (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * data is inserted as given between offset and the optional mask; its content is not examined
     * here.
     */
    public boolean writeMemory(BankType bank, int offset, String data) {

        setLastCommand(AT900MACommand.WriteMemory);

        String cmd = String.format("%c %d %d %s", AT900MACommand.WriteMemory.getCode(), bank.getValue(), offset, data);

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Write Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * Field order is bank, offset, data, then the truncated mask.
     */
    public boolean writeMemory(BankType bank, int offset, String data, String mask) {

        setLastCommand(AT900MACommand.WriteMemory);

        String cmd = String.format("%c %d %d %s %s", AT900MACommand.WriteMemory.getCode(), bank.getValue(), offset, data, getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Write Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * The 6B write takes offset and data only, with no bank value.
     */
    public boolean writeMemory6b(int offset, String data) {

        setLastCommand(AT900MACommand.WriteMemory6b);

        String cmd = String.format("%c %d %s", AT900MACommand.WriteMemory6b.getCode(), offset, data);

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Write Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    public boolean writeMemory6b(int offset, String data, String mask) {

        setLastCommand(AT900MACommand.WriteMemory6b);

        String cmd = String.format("%c %d %s %s", AT900MACommand.WriteMemory6b.getCode(), offset, data, getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Write Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * Action and mask text from LockParam follow the command code in that order; Lock is one-shot,
     * so its result ends the watchdog in onReaderResult.
     */
    public boolean lock(LockParam param) {

        setLastCommand(AT900MACommand.Lock);

        String cmd = String.format("%c %s %s", AT900MACommand.Lock.getCode(), param.getAction(), param.getMask());

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Lock Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * The tag mask, truncated by getMask, is appended after the lock mask.
     */
    public boolean lock(LockParam param, String mask) {

        setLastCommand(AT900MACommand.Lock);

        String cmd = String.format("%c %s %s %s", AT900MACommand.Lock.getCode(), param.getAction(), param.getMask(), getMask(mask));

        if (mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {

            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. Lock Memory (" + cmd + ")");
            }

            return true;
        }

        ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);

        return false;
    }

    /**
     * Records Stop, which setLastCommand exempts from the watchdog, then posts through the
     * postPacket overload that takes no packet type. Because Stop is exempt, this never reaches
     * beginOperation or endOperation, which lets the watchdog thread call it on timeout without
     * joining itself.
     */
    public void stopOperation() {

        setLastCommand(AT900MACommand.Stop);

        String cmd = String.format("%c", AT900MACommand.Stop.getCode());

        if (!mProtocol.postPacket(cmd)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute (%s)", ATLog.getMethodName(), cmd);
        }
    }

    //#endregion

    //#region - Property Methods

    public void saveProperties() {
        // Sends the Save property code with no value.
        setProperty(AT900MAPropertyCode.Save);
    }

    /**
     * After the 100 ms pause inside setProperty it waits another 400 ms, so the call takes about
     * 500 ms when posting succeeds.
     */
    public void defaultProperties() {
        setProperty(AT900MAPropertyCode.Default);
        SysUtil.sleep(400);
    }

    public FreqRegionType getModelType() {
        return modelType;
    }

    /**
     * Returns the shared RangeValue instance, fixed at 100 to 300 by the constructor.
     */
    public RangeValue getPowerRange() {
        return mPowerRange;
    }

    /**
     * The running watchdog rereads this field on each 100 ms pass, so a change takes effect
     * mid-operation; a value of zero or less only prevents new watchdogs from starting.
     */
    public int getTimeout() {
        return mOperationTime;
    }

    public void setTimeout(int timeout) {
        mOperationTime = timeout;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * Parses the PowerGain reply as a decimal integer; a failed read or non-numeric text gives 0
     * after logging.
     */
    public int getPower() {

        String value = getProperty(AT900MAPropertyCode.PowerGain);

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return 0;
    }

    /**
     * Returns the 300 upper bound constant rather than anything read from the module.
     */
    public int getMaxPower() {
        return MAX_RF_POWER_30dBm;
    }

    /**
     * Sends the value as decimal text without comparing it with mPowerRange.
     */
    public void setPower(int value) {
        String param = "" + value;
        setProperty(AT900MAPropertyCode.PowerGain, param);
    }

    /**
     * Returns the access password text as the module reports it, or an empty string when the read
     * fails.
     */
    public String getPassword() {

        String value = getProperty(AT900MAPropertyCode.AccessPassword);

        if (value == null) {
            return "";
        }

        return value;
    }

    public void setPassword(String password) {
        setProperty(AT900MAPropertyCode.AccessPassword, password);
    }

    /**
     * Falls back to Korea when the reply is not a number or I900MARegionType.valueOf throws for
     * it.
     */
    public I900MARegionType getRegion() {

        String value = getProperty(AT900MAPropertyCode.GlobalBand);

        try {
            return I900MARegionType.valueOf(Integer.parseInt(value));
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return I900MARegionType.Korea;
    }

    /**
     * Writes the region's numeric value in decimal, the form getRegion parses back.
     */
    public void setRegion(I900MARegionType region) {
        String data = String.format("%d", region.getValue());
        setProperty(AT900MAPropertyCode.GlobalBand, data);
    }

    /**
     * Reads the LBT channel property as a decimal bit mask and expands its low bits into flags,
     * bit i becoming channel[i], with count capped at 16. A reply of 5 with count 4 gives {true,
     * false, true, false}; a negative count makes the array allocation throw.
     */
    public boolean[] getLbtChannel(int count) {

        String value = getProperty(AT900MAPropertyCode.LbtChannel);

        // Convert Value to Array

        int nMask = 0;

        try {
            nMask = Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
            // null, not an empty array, signals an unreadable reply, so callers must check before
            // indexing.
            return null;
        }

        if (count > MAX_WORD_BITS) {
            count = MAX_WORD_BITS;
        }

        boolean[] channel = new boolean[count];

        for (int i = 0; i < count; i++) {
            channel[i] = ((nMask >> i) & 0x01) > 0;
        }

        return channel;
    }

    /**
     * Packs up to 16 flags into a decimal mask, the inverse of getLbtChannel; {true, true, false,
     * true} gives 1 + 2 + 8 = 11, and a null array throws.
     */
    public void setLbtChannel(boolean[] channel) {

        int nMask = 0;

        int count = channel.length > MAX_WORD_BITS ? MAX_WORD_BITS : channel.length;

        for (int i = 0; i < count; i++) {
            // Adding works like a bitwise OR here because each flag contributes a different bit.
            nMask += (channel[i] ? 1 : 0) << i;
        }

        String data = "" + nMask;

        setProperty(AT900MAPropertyCode.LbtChannel, data);
    }

    /**
     * Only an exact reply of "1" counts as enabled; any other reply, including a failed read,
     * gives false.
     */
    public boolean getContinuousMode() {

        if (getProperty(AT900MAPropertyCode.ContinuousMode).equals("1")) {
            return true;
        }

        return false;
    }

    public void setContinuousMode(boolean isEnabled) {

        String data = isEnabled ? "1" : "0";

        setProperty(AT900MAPropertyCode.ContinuousMode, data);
    }

    /**
     * Same parse-or-zero handling as getPower, applied to the antenna switching count property.
     */
    public int getInventoryCount() {

        String value = getProperty(AT900MAPropertyCode.AntennaSwitchingCount);

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return 0;
    }

    public void setInventoryCount(int count) {
        String data = "" + count;
        setProperty(AT900MAPropertyCode.AntennaSwitchingCount, data);
    }

    /**
     * Parse-or-zero read of the antenna switching time property.
     */
    public int getInventoryTime() {

        String value = getProperty(AT900MAPropertyCode.AntennaSwitchingTime);

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return 0;
    }

    public void setInventoryTime(int time) {
        String data = "" + time;
        setProperty(AT900MAPropertyCode.AntennaSwitchingTime, data);
    }

    /**
     * Parse-or-zero read of the power idle time property.
     */
    public int getIdleTime() {

        String value = getProperty(AT900MAPropertyCode.PowerIdleTime);

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return 0;
    }

    public void setIdleTime(int time) {
        String data = "" + time;
        setProperty(AT900MAPropertyCode.PowerIdleTime, data);
    }

    /**
     * Tests bit 0x02 of the packet option value; 3 gives true and 1 gives false, matching what
     * setReportRssi writes.
     */
    public boolean getReportRssi() {

        String value = getProperty(AT900MAPropertyCode.PacketOption);

        try {
            return (Integer.parseInt(value) & 0x02) > 0;
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return false;
    }

    /**
     * Writes 3 or 1, so bit 0x01 is set either way and only bit 0x02 changes.
     */
    public void setReportRssi(boolean isEnabled) {

        String data;

        if (isEnabled) {
            data = "3";
        } else {
            data = "1";
        }

        // Updated before the property is posted and regardless of whether posting succeeds, since
        // setProperty reports no failure to its caller.
        mIsRssiEnabled = isEnabled;

        setProperty(AT900MAPropertyCode.PacketOption, data);
    }

    /**
     * Falls back to EPC when the reply cannot be parsed or mapped to a bank.
     */
    public BankType getMaskBank() {

        String value = getProperty(AT900MAPropertyCode.MaskBank);

        try {
            return BankType.valueOf(Integer.parseInt(value));
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return BankType.EPC;
    }

    public void setMaskBank(BankType bank) {
        String data = String.format("%d", bank.getValue());
        setProperty(AT900MAPropertyCode.MaskBank, data);
    }

    public int getMaskOffset() {

        String value = getProperty(AT900MAPropertyCode.MaskOffset);

        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return 0;
    }

    public void setMaskOffset(int offset) {
        String data = "" + offset;
        setProperty(AT900MAPropertyCode.MaskOffset, data);
    }

    /**
     * The reply's first character is the matching code; an empty reply makes charAt throw, and the
     * catch turns that into the Match default.
     */
    public MaskMatchingType getMaskAction() {

        String value = getProperty(AT900MAPropertyCode.MaskAction);

        try {
            return MaskMatchingType.valueOf(value.charAt(0));
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return MaskMatchingType.Match;
    }

    /**
     * Writes the matching type's single-character code, the form getMaskAction reads back.
     */
    public void setMaskAction(MaskMatchingType matchingType) {
        String data = "" + matchingType.getCode();
        setProperty(AT900MAPropertyCode.MaskAction, data);
    }

    /**
     * The session is kept under the MaskTarget property code; an unreadable reply gives S1.
     */
    public InventorySession getSession() {

        String value = getProperty(AT900MAPropertyCode.MaskTarget);

        try {
            return InventorySession.valueOf(Integer.parseInt(value));
        } catch (Exception e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data", ATLog.getMethodName());
        }

        return InventorySession.S1;
    }

    public void setSession(InventorySession session) {
        String data = String.format("%d", session.getValue());
        setProperty(AT900MAPropertyCode.MaskTarget, data);
    }

    //#endregion

    //#region Private Property Methods

    private String getProperty(AT900MAPropertyCode code) {

        // Records GetProperty, which starts no watchdog but replaces mLastCommand, so getAction
        // reports Stop afterwards.
        setLastCommand(AT900MACommand.GetProperty);

        // The only exchange in this class that waits for a reply; the response text comes back
        // directly instead of through a callback.
        String value = mProtocol.sendPacket(AT900MAPacketType.Normal, AT900MACommand.GetProperty, code);

        if (value == null) {

            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

            // A null reply becomes an empty string, so the getters can parse without a null check
            // and fall to their defaults.
            return "";
        }

        // A successful read is followed by a 100 ms sleep, so each getter takes at least that
        // long.
        SysUtil.sleep(100);

        return value;
    }

    /**
     * Posts the property code with no value and does not wait for a reply; a failed post logs and
     * returns at once, skipping the 100 ms pause.
     */
    private void setProperty(AT900MAPropertyCode code) {

        setLastCommand(AT900MACommand.SetProperty);

        String cmd = String.format("%c %c", AT900MACommand.SetProperty.getCode(), code.getCode());

        if (!mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {
            ATLog.e(TAG, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), code.toString());
            return;
        }

        SysUtil.sleep(100);
    }

    private void setProperty(AT900MAPropertyCode code, String data) {

        setLastCommand(AT900MACommand.SetProperty);

        // Fields are separated by single spaces; setPower(250) sends the SetProperty character, a
        // space, the PowerGain character, a space and 250.
        String cmd = String.format("%c %c %s", AT900MACommand.SetProperty.getCode(), code.getCode(), data);

        if (!mProtocol.postPacket(AT900MAPacketType.Normal, cmd)) {
            ATLog.e(TAG, "ERROR. %s(%s, %s) - Failed to execute", ATLog.getMethodName(), code.toString(), data);
            return;
        }

        SysUtil.sleep(100);
    }

    //#endregion

    //#region Private Methods

    private String getMask(String mask) {

        // Masks longer than 28 characters keep their first 28; shorter ones, including empty ones,
        // pass unchanged.
        if (mask.length() > MAX_MASK_LENGTH) {
            mask = mask.substring(0, MAX_MASK_LENGTH);
        }

        return mask;
    }

    /**
     * Every command and property exchange passes through here. Any command other than SetProperty,
     * GetProperty, None and Stop calls beginOperation, and because that ends a running watchdog
     * first, a new tag command replaces the previous watchdog rather than adding another.
     */
    private void setLastCommand(AT900MACommand command) {

        mLastCommand = command;

        if (mLastCommand != AT900MACommand.SetProperty &&
                mLastCommand != AT900MACommand.GetProperty &&
                mLastCommand != AT900MACommand.None &&
                mLastCommand != AT900MACommand.Stop) {

            beginOperation();
        }
    }

    /**
     * Maps each listed reader state to the action of the same meaning, with WriteMemory becoming
     * WriteMemory6c; states without a case are logged as errors.
     */
    private ActionState ReaderStateToActionState(ReaderState state) {

        ActionState action = ActionState.Stop;

        switch (state) {

            case Unknown:

                action = ActionState.Unknown;
                break;

            case Inventory6bMulti:

                action = ActionState.Inventory6bMulti;
                break;

            case Inventory6bSingle:

                action = ActionState.Inventory6bSingle;
                break;

            case Inventory6cMulti:

                action = ActionState.Inventory6cMulti;
                break;

            case Inventory6cSingle:

                action = ActionState.Inventory6cSingle;
                break;

            case Inventory6cSelect:

                action = ActionState.Inventory6cSelect;
                break;

            case InventoryAnyMulti:

                action = ActionState.InventoryAnyMulti;
                break;

            case InventoryRailMulti:

                action = ActionState.InventoryRailMulti;
                break;

            case ReadMemory6c:

                action = ActionState.ReadMemory6c;
                break;

            case ReadMemory6b:

                action = ActionState.ReadMemory6b;
                break;

            case WriteMemory:

                action = ActionState.WriteMemory6c;
                break;

            case Lock:

                action = ActionState.Lock;
                break;

            case Kill:

                action = ActionState.Kill;
                break;

            case BlockErase:

                action = ActionState.BlockErase;
                break;

            case BlockWrite:

                action = ActionState.BlockWrite;
                break;

            case Stop:

                action = ActionState.Stop;
                break;

            default: {

                ATLog.e(TAG, "ERROR. %s() - Not Found Action Command [%s] ", ATLog.getMethodName(), state);

                // Unlisted states become Stop, except Unknown_sharp, which is converted through
                // ActionState.valueOf with its code.
                action = state != ReaderState.Unknown_sharp ? ActionState.Stop : ActionState.valueOf(state.getCode());
            }
        }

        return action;
    }

    /**
     * Success maps to NoError, while AckHearteat and any unlisted code map to Undefined, so
     * listeners receive those as Undefined results.
     */
    private ResultCode I900MAResultCodeToResultCode(I900MAResultCode code) {

        ResultCode result = ResultCode.NoError;

        switch (code) {

            case Undefined:

                result = ResultCode.Undefined;
                break;

            case OtherError:

                result = ResultCode.OtherError;
                break;

            case MemoryOverrun:

                result = ResultCode.MemoryOverrun;
                break;

            case MemoryLocked:

                result = ResultCode.MemoryLocked;
                break;

            case Timeout:

                result = ResultCode.Timeout;
                break;

            case InsufficientPower:

                result = ResultCode.InsufficientPower;
                break;

            case NonSpecificError:

                result = ResultCode.NonSpecificError;
                break;

            case Success:

                result = ResultCode.NoError;
                break;

            case AckHearteat:
                result = ResultCode.Undefined;
                break;

            default:
                result = ResultCode.Undefined;
                break;
        }

        return result;
    }

    //#endregion

    //#region IProtocolEventListener

    @Override
    public void onReaderStateChanged(ReaderState state) {
        // Translated from the reader's own state report, independent of mLastCommand, so it can
        // differ from getAction.
        mListener.onActionChanged(ReaderStateToActionState(state));
    }

    /**
     * Handles RSSI packets, which follow the tag data that onRead stored in mTagDataForRssi. Only
     * the 6C and Any inventory actions report here; 6B and Rail inventories were already reported
     * by onRead with RSSI 0.
     */
    @Override
    public void onReaderRssiChanged(int rssi) {

        // Packet Option이 2일때 호출됨.

        // RSSI만 설정된 경우 호출됨.
        if (!mIsRssiEnabled) {
            // With the local RSSI flag off the packet is ignored and no operation is ended.
            return;
        }

        ActionState action = getAction();

        switch (action) {

            case Inventory6cMulti:
            case Inventory6cSingle:
            case Inventory6cSelect:
            case InventoryAnyMulti:
            case InventoryAnyExSingle:

                // 인벤토리 인 경우만 처리한다.

                int nRssi = rssi * -10;

                // The raw value is multiplied by -10 before reporting, so 65 becomes -650, and it
                // is paired with the tag stored by the preceding onRead.
                mListener.onReadTag(mTagDataForRssi, nRssi, 0);

                break;
        }

        // End Operation

        if (isSingleOperation()) {
            // Runs for every RSSI packet, so a one-shot memory read also ends its watchdog here
            // when RSSI reporting is on.
            endOperation();
        }
    }

    /**
     * Routes tag data by the current action: inventory actions raise onReadTag and memory reads
     * raise onAccessResult with the data as its text. With RSSI reporting on, the 6C multi and
     * single inventories report nothing here and are reported when their RSSI arrives.
     */
    @Override
    public void onRead(String epc) {

        // 단일 작업
        //  - ReadMem 6C
        //  - ReadMem 6B
        //  - WriteMem 6C
        //  - Inventory Single 6C
        //  - Inventory Single 6B
        //  - Lock Mem 6C
        //  - Kill Tag

        ActionState action = getAction();

        if (mIsRssiEnabled) {
            // Stored before the switch so the following RSSI packet can report this tag.
            mTagDataForRssi = epc;

            switch (action) {

                // Inventory 태그 정보만 Tag Event를 전달한다.

                case Inventory6cSelect:
                case InventoryAnyMulti:
                case InventoryAnyExSingle:

                case Inventory6bMulti:
                case Inventory6bSingle:

                case InventoryRailMulti:

                    // Reported at once with RSSI 0 because onReaderRssiChanged does not report
                    // these actions; the return skips the end-of-operation check, which the RSSI
                    // packet performs instead.
                    mListener.onReadTag(mTagDataForRssi, 0, 0);
                    return;

                // ReadMem 태그 정보만 Access Result Event를 전달한다.

                case ReadMemory6c:
                case ReadMemory6b:
                case ReadMemoryRail:

                    // Memory reads go out as access results carrying the data, not as tag events.
                    mListener.onAccessResult(ResultCode.NoError, action, null, mTagDataForRssi, 0, 0);
                    return;
            }
        } else {
            // Without RSSI every inventory action, including the 6C multi and single ones, is
            // reported at once with RSSI 0.
            switch (action) {

                // Inventory 태그 정보만 Tag Event를 전달한다.

                case Inventory6cMulti:
                case Inventory6cSingle:
                case Inventory6cSelect:
                case InventoryAnyMulti:
                case InventoryAnyExSingle:

                case Inventory6bMulti:
                case Inventory6bSingle:

                case InventoryRailMulti:

                    mListener.onReadTag(epc, 0, 0);
                    break;

                // ReadMem 태그 정보만 Access Result Event를 전달한다.

                case ReadMemory6c:
                case ReadMemory6b:
                case ReadMemoryRail:

                    mListener.onAccessResult(ResultCode.NoError, action, null, epc, 0, 0);
                    break;
            }

            // End Operation

            if (isSingleOperation()) {
                // One-shot commands stop their watchdog when their first data packet arrives.
                endOperation();
            }
        }
    }

    /**
     * The translated code is sent with getAction's current value and null data, since a bare
     * result packet carries nothing else.
     */
    @Override
    public void onReaderResult(I900MAResultCode result) {

        // 아래 명령은 전용 명령이 없기 때문에 ResultCode 수신과 함께 Result 이벤트가 발생한다.

        // Lock, Kill, Write Mem 6C, Write Mem 6b, Stop

        ResultCode resultCode = I900MAResultCodeToResultCode(result);

        mListener.onAccessResult(resultCode, getAction(), null, null, 0, 0);

        // End Operation

        if (isSingleOperation()) {
            endOperation();
        }
    }

    /**
     * Same as the single-argument form but passes the accompanying data as the access result's
     * text.
     */
    @Override
    public void onReaderResult(I900MAResultCode code, String data) {

        // 아래 명령은 전용 명령이 없기 때문에 ResultCode 수신과 함께 Result 이벤트가 발생한다.

        // Inventory Select

        ResultCode result = I900MAResultCodeToResultCode(code);

        mListener.onAccessResult(result, getAction(), null, data, 0, 0);

        // End Operation

        if (isSingleOperation()) {
            endOperation();
        }
    }

    //#endregion

    //#region Operation

    private boolean isSingleOperation() {

        // Lists the commands whose first reply ends the operation; multi inventories are absent,
        // so their watchdog runs until timeout or replacement. Stop is included even though it
        // never starts a watchdog, so a reply to Stop ends one left running by an earlier multi
        // command.
        switch (mLastCommand) {

            case Inventory6cSingle:

            case ReadMemory6c:
            case WriteMemory:
            case Lock:

            case Inventory6bSingle:

            case ReadMemory6b:
            case WriteMemory6b:

            case InventoryAnyExSingle:

            case Stop:

                return true;
        }

        return false;
    }

    /**
     * Does nothing when mOperationTime is zero or negative, so with no timeout set no thread is
     * ever created.
     */
    private void beginOperation() {

        if (mOperationTime <= 0) {
            return;
        }

        // Stops and joins the previous watchdog before mOperationThread is replaced.
        endOperation();

        // Raised before the thread starts, so an endOperation that comes first still stops it.
        mIsOperationAlive = true;
        mOperationThread = new Thread(procOperation);
        mOperationThread.start();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. beginOperation()");
        }
    }

    /**
     * Clears the loop flag and waits for the watchdog to exit, which takes up to one 100 ms sleep,
     * so protocol callbacks that call this block for that long. It must not run on the watchdog
     * thread itself, which would then join itself.
     */
    private void endOperation() {

        // Copied to a local because the watchdog sets mOperationThread to null on its own timeout
        // path.
        Thread operationThread = mOperationThread;

        // No watchdog is running, or it already cleared itself after a timeout.
        if (operationThread == null) {
            return;
        }

        mIsOperationAlive = false;

        try {
            operationThread.join();
        } catch (InterruptedException e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to join", ATLog.getMethodName());
        }

        mOperationThread = null;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. endOperation()");
        }
    }

    /**
     * Watchdog loop that checks elapsed time every 100 ms; with a timeout of 3000 the first check
     * past 3000 ms, about 3000 to 3100 ms after start, posts Stop, then clears its flag and field
     * and exits.
     */
    private Runnable procOperation = new Runnable() {

        @Override
        public void run() {

            // Taken inside the thread, so the timeout counts from when the thread starts running,
            // not from when the command was posted.
            mOperationTick = SystemClock.elapsedRealtime();

            while (mIsOperationAlive) {

                // The int cast stays exact for elapsed times below about 24 days.
                int elapsedTime = (int) (SystemClock.elapsedRealtime() - mOperationTick);

                if (mOperationTime < elapsedTime) {

                    // The Stop post and state reset run while holding mProtocol's monitor,
                    // serializing them with any code that synchronizes on that object.
                    synchronized (mProtocol) {

                        if (GlobalData.isLog(LEVEL)) {
                            ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]", mOperationTime, elapsedTime);
                        }

                        mIsCanceled = true;

                        // Skips the post when no command was sent or Stop is already last;
                        // stopOperation itself sets mLastCommand to Stop.
                        if (mLastCommand != AT900MACommand.None && mLastCommand != AT900MACommand.Stop) {

                            stopOperation();
                        }

                        mIsOperationAlive = false;
                        // Clearing the field lets later endOperation calls return at once instead
                        // of joining this finished thread.
                        mOperationThread = null;
                    }

                    return;
                }

                SysUtil.sleep(100);
            }
        }
    };

    //#endregion
}
