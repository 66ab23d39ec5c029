package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    /**
     * Packed MAC version codes use one byte per version part. For example, 0x03090401 is 3.9.4.1.
     */
    public static final int ATM2K_V_3_9_4_1 = 0x03090401;
    public static final int ATM2K_V_5_9_4_2 = 0x05090402;

    /**
     * Values written to HST_EXT_INV_CFG. Bit 8 (256) marks single mode, and the low bit marks the
     * rail variant.
     */
    private static final int ATM2K_6B_CONTINUOUS = 0;
    private static final int ATM2K_6B_SINGLE = 256;
    private static final int ATM2K_RAIL_CONTINUOUS = 1;
    private static final int ATM2K_RAIL_SINGLE = 257;

    private static final String SERIAL_NO_ATM2K_1 = "ATM2K";
    private static final String SERIAL_NO_ATM500S_1 = "ATM500S-1";
    private static final String SERIAL_NO_AT500S_1 = "ImpinjSerialNum01";
    private static final String SERIAL_NO_AT900MI = "IDRO900MI";

    private static final String MANUFACTURER_ATID = "ATID";
    private static final String VERSION_NAME_AT500S_1 = "AT500S-1";
    private static final String VERSION_NAME_XC1003_1 = "XC1003-1";
    private static final String VERSION_NAME_I2000 = "AT900MI";

    private static final String DEFAULT_PASSWORD = "00000000";
    private static final int DEFAULT_PASSWORD_LENGTH = 8;
    private static final int DEFAULT_RETRY_COUNT = 7;

    private static final int NIBBLE_BIT = 4;
    private static final int BYTE_BIT = 8;
    private static final int WORD_BIT = 16;
    private static final int WORD_LEN = 2;
    private static final int DWORD_BIT = 32;
    private static final int DWORD_BIT_LEN = 8;
    private static final int DWORD_LEN = 4;
    private static final int HIGH_WORD_POS = 3;

    private static final long HST_OEM_ADDR_OEMADDR_SHIFT = 0L;
    private static final long HST_OEM_ADDR_OEMADDR_SIZE = 16L;
    private static final long HST_OEM_ADDR_RFU1_SIZE = 16L;

    private static final int MAX_MASK_BYTE_LEN = 32;
    private static final int MAX_SELECTION_MASK_COUNT = 8;

    private static final int MIN_WRITE_DATA_LEN = 4;
    private static final int MAX_WRITE_DATA_LEN = 256;
    private static final int MAX_WRITE_INDEX = 16;
    private static final int MAX_WRITE_SEL = 8;

    private ProtocolATX00S1 mProtocol;
    private IModuleEventListener mListener;

    private String mSerialNo;
    private String mBLVersion;
    private String mMacVersion;
    private String mOemVersion;
    private String mManufacturerName;
    private String mProductName;

    private int mMaxLinkPrfile;

    private RangeValue mPowerRange;

    private int mAntCycles;
    private int mInvCount;
    private int mDWellTime;
    private int mPowerLevel;
    private int mOperationTime;
    private int mTxOnTime;
    private int mTxOffTime;

    private HstQueryCfgParam mQueryCfg;
    private HstInvCfgParam mInvCfg;
    private HstInvAlg0Param mInvAlg0;
    private HstInvAlg2Param mInvAlg2;

    /**
     * These command fields are volatile because the watchdog thread and protocol callbacks read
     * them outside the synchronized command methods.
     */
    private volatile MacCommand mPrevCommand;
    private volatile MacCommand mLastCommand;
    private SyncMacCommand mSyncMacCmd;

    private volatile boolean mIsContinuousMode;
    private volatile RfidPacketInventory mTagAccess;

    /**
     * This flag is set by the watchdog thread and cleared at the start of each command, before the
     * request is sent.
     */
    private volatile boolean mIsCanceled;
    private volatile boolean mIsRetry;

    private Thread mOperationThread;
    /**
     * The watchdog loop runs while this flag is true. Setting it to false from another thread ends
     * the loop within about 100 ms.
     */
    private volatile boolean mIsOperationAlive;
    private long mOperationTick;

    private volatile boolean mIsUseLinkPrfile;
    private FreqChanItem[] mFreqChannels;

    private int mTargetBuild;

    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStopSensor;

    private OptionValues mOptionValues;
    private volatile boolean mIs6CGen2V2;

    private int mMacVersionCode;


    // Watchdog: cancels the running command once the operation time has elapsed
    private Runnable procOperation = new Runnable() {

        @Override
        public void run() {
            // The start tick is taken inside the thread, so the timeout counts from when the
            // thread runs, not from when it was created.
            mOperationTick = SystemClock.elapsedRealtime();
            mIsOperationAlive = true;

            while (mIsOperationAlive) {
                // The cast to int is safe for spans up to about 24 days of milliseconds.
                int time = (int) (SystemClock.elapsedRealtime() - mOperationTick);
                if (mOperationTime < time) {

                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]", mOperationTime, time);
                    }

                    mIsCanceled = true;
                    if (mLastCommand != MacCommand.CMD_NONE) {
                        mProtocol.sendCancel();
                    }

                    // The thread clears its own reference so a later operation can create a new
                    // watchdog.
                    mIsOperationAlive = false;
                    mOperationThread = null;
                    break;
                }

                SysUtil.sleep(100);
            }
        }
    };


    /**
     * Power values are in tenths of a dBm. For example, 300 means 30.0 dBm, and the default range
     * is 0 to 300.
     */
    private static final int MIN_RF_POWER = 0;
    private static final int MAX_RF_POWER_20dBm = 200;
    private static final int MAX_RF_POWER_21dBm = 210;
    private static final int MAX_RF_POWER_24dBm = 240;
    private static final int MAX_RF_POWER_27dBm = 270;
    private static final int MAX_RF_POWER_30dBm = 300;
    private static final int MAX_XC1003_RF_POWER_26dBm = 260;

    /**
     * A frequency channel slot and its frequency. Channels are enabled when created.
     */
    private class FreqChanItem {

        private int mSlot;
        private int mFreq;
        private boolean mIsUse;

        public FreqChanItem(int slot, int freq) {
            mSlot = slot;
            mFreq = freq;
            mIsUse = true;
        }

        public int getSlot() {
            return mSlot;
        }

        public int getFrequency() {
            return mFreq;
        }

        public boolean isUse() {
            return mIsUse;
        }

        public void setUse(boolean enabled) {
            mIsUse = enabled;
        }
    }


    /**
     * 65535 is the largest value that fits in an unsigned 16-bit antenna-cycle field.
     */
    private static final int MAX_ANT_CYCLES = 65535;

    private static final int RETRY_TIME = 500;
    private static final int MAX_RETRY_COUNT = 5;

    private static final int MAX_LINK_PROFILE_1 = 1;
    private static final int MAX_LINK_PROFILE_4 = 4;
    private static final int MAX_FREQ_CHANNEL_COUNT = 50;

    /**
     * 8 * 4 * 256 = 8192 inventory rounds by default.
     */
    private static final int DEFAULT_INVENTORY_COUNT = 8 * MAX_LINK_PROFILE_4 * 256;

    private static final int TARGET_R1000 = 1;
    private static final int TARGET_R2000 = 2;
    private static final int TARGET_R500 = 3;

    private static final int LEVEL = 2;

    /**
     * All version strings start empty rather than null, so the getters never return null before
     * init(). R2000 is the assumed target build until it is changed.
     */
    public ModuleATX00S1(Device device) {
        mProtocol = new ProtocolATX00S1(device);

        mSerialNo = "";
        mBLVersion = "";
        mMacVersion = "";
        mOemVersion = "";

        mPowerRange = new RangeValue(MIN_RF_POWER, MAX_RF_POWER_30dBm);

        mAntCycles = MAX_ANT_CYCLES;
        mInvCount = DEFAULT_INVENTORY_COUNT;
        mDWellTime = 0;
        mPowerLevel = MIN_RF_POWER;
        mOperationTime = 0;
        mTxOnTime = 0;
        mTxOffTime = 0;

        mQueryCfg = new HstQueryCfgParam();
        mInvCfg = new HstInvCfgParam();
        mInvAlg0 = new HstInvAlg0Param();
        mInvAlg2 = new HstInvAlg2Param();

        mPrevCommand = MacCommand.CMD_NONE;
        mLastCommand = MacCommand.CMD_NONE;
        mSyncMacCmd = new SyncMacCommand();

        mIsContinuousMode = false;
        mTagAccess = null;

        mIsCanceled = false;
        mIsRetry = false;

        mOperationThread = null;
        mIsOperationAlive = false;
        mOperationTick = 0;

        mFreqChannels = null;

        mTargetBuild = TARGET_R2000;

        mIsReadSensor = false;
        mIsStopSensor = true;

        mOptionValues = new OptionValues();

        mIs6CGen2V2 = false;

        mMacVersionCode = 0;
    }

    /**
     * Clears per-operation state before the protocol is started, so that events arriving from a
     * new session are never matched against an earlier command. The listener must be set before
     * mProtocol.start(), because events can arrive as soon as it starts.
     */
    public void start(IModuleEventListener listener) {
        mPrevCommand = MacCommand.CMD_NONE;
        mLastCommand = MacCommand.CMD_NONE;

        mIsContinuousMode = false;
        mTagAccess = null;

        mIsCanceled = false;

        mOperationThread = null;
        mIsOperationAlive = false;
        mOperationTick = 0;

        mListener = listener;

        mProtocol.start(this);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. start()");
        }
    }

    /**
     * Stopping the protocol also ends any sensor read. Configuration and version fields are kept,
     * so start() can be called again without init().
     */
    public void stop() {

        mProtocol.stop();

        if (mIsReadSensor) {
            mIsReadSensor = false;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. stop()");
        }
    }

    /**
     * Requires start() to have been called first. Module, antenna and inventory information are
     * read in that order. Option values are first reset to their defaults and then overlaid with
     * the current ones. Any read failure propagates as ATRfidReaderException and leaves init()
     * incomplete.
     */
    public void init() throws ATRfidReaderException {
        mProtocol.init();

        getModuleInfo();
        getAntennaInfo();
        getInventoryInfo();

        mOptionValues.initDefaultValues();
        mOptionValues.loadCurrentValues();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. init()");
        }
    }

    /**
     * Maps the active command to an action. All three inventory commands report as the 6C Single
     * or Multi state, depending on mIsContinuousMode. Any command not listed, including CMD_NONE,
     * reports Stop.
     */
    public ActionState getAction() {
        switch (mLastCommand) {
            case CMD_18K6CINV:
            case CMD_18K6BINV:
            case CMD_RAILINV:
                if (mIsContinuousMode) {
                    return ActionState.Inventory6cMulti;
                } else {
                    return ActionState.Inventory6cSingle;
                }
            case CMD_18K6CREAD:
                return ActionState.ReadMemory6c;
            case CMD_18K6CWRITE:
                return ActionState.WriteMemory6c;
            case CMD_18K6CLOCK:
                return ActionState.Lock;
            case CMD_18K6CKILL:
                return ActionState.Kill;
            case CMD_18K6CBLOCKERASE:
                return ActionState.BlockErase;
            case CMD_18K6CBLOCKWRITE:
                return ActionState.BlockWrite;
            case CMD_V2_READ_BLOCKPERMALOCK:
                return ActionState.ReadBlockPermaLock;
            case CMD_V2_WRITE_BLOCKPERMALOCK:
                return ActionState.WriteBlockPermaLock;
            case CMD_V2_AUTHENTICATE:
                return ActionState.Authenticate;
            case CMD_V2_AUTHCOMM:
                return ActionState.AuthComm;
            case CMD_V2_SECURECOMM:
                return ActionState.SecureComm;
            case CMD_V2_KEYUPDATE:
                return ActionState.KeyUpdate;
            case CMD_V2_READ_TAGPRIVILEGE:
                return ActionState.ReadTagPrivilege;
            case CMD_V2_WRITE_TAGPRIVILEGE:
                return ActionState.WriteTagPrivilege;
            case CMD_V2_UNTRACEABLE:
                return ActionState.Untraceable;
            case CMD_V2_FILEOPEN:
                return ActionState.FileOpen;
            case CMD_V2_FILELIST:
                return ActionState.FileList;
            case CMD_V2_READ_FILEPRIVILEGE:
                return ActionState.ReadFilePrivilege;
            case CMD_V2_WRITE_FILEPRIVILEGE:
                return ActionState.WriteFilePrivilege;
            case CMD_V2_FILESETUP:
                return ActionState.FileSetup;
            case CMD_V2_READ_FILE:
                return ActionState.ReadFile;
            case CMD_V2_WRITE_FILE:
                return ActionState.WriteFile;

            case CMD_CWON:
                return ActionState.CarrierWaveOn;
            case CMD_CWOFF:
                return ActionState.CarrierWaveOff;
        }

        return ActionState.Stop;
    }

    public ActionState getPrevAction() {
        switch (mLastCommand) {
            case CMD_18K6CINV:
            case CMD_18K6BINV:
            case CMD_RAILINV:
                if (mIsContinuousMode) {
                    return ActionState.Inventory6cMulti;
                } else {
                    return ActionState.Inventory6cSingle;
                }
            case CMD_18K6CREAD:
                return ActionState.ReadMemory6c;
            case CMD_18K6CWRITE:
                return ActionState.WriteMemory6c;
            case CMD_18K6CLOCK:
                return ActionState.Lock;
            case CMD_18K6CKILL:
                return ActionState.Kill;
            case CMD_18K6CBLOCKERASE:
                return ActionState.BlockErase;
            case CMD_18K6CBLOCKWRITE:
                return ActionState.BlockWrite;
            case CMD_V2_READ_BLOCKPERMALOCK:
                return ActionState.ReadBlockPermaLock;
            case CMD_V2_WRITE_BLOCKPERMALOCK:
                return ActionState.WriteBlockPermaLock;
            case CMD_V2_AUTHENTICATE:
                return ActionState.Authenticate;
            case CMD_V2_AUTHCOMM:
                return ActionState.AuthComm;
            case CMD_V2_SECURECOMM:
                return ActionState.SecureComm;
            case CMD_V2_KEYUPDATE:
                return ActionState.KeyUpdate;
            case CMD_V2_READ_TAGPRIVILEGE:
                return ActionState.ReadTagPrivilege;
            case CMD_V2_WRITE_TAGPRIVILEGE:
                return ActionState.WriteTagPrivilege;
            case CMD_V2_UNTRACEABLE:
                return ActionState.Untraceable;
            case CMD_V2_FILEOPEN:
                return ActionState.FileOpen;
            case CMD_V2_FILELIST:
                return ActionState.FileList;
            case CMD_V2_READ_FILEPRIVILEGE:
                return ActionState.ReadFilePrivilege;
            case CMD_V2_WRITE_FILEPRIVILEGE:
                return ActionState.WriteFilePrivilege;
            case CMD_V2_FILESETUP:
                return ActionState.FileSetup;
            case CMD_V2_READ_FILE:
                return ActionState.ReadFile;
            case CMD_V2_WRITE_FILE:
                return ActionState.WriteFile;

            case CMD_CWON:
                return ActionState.CarrierWaveOn;
            case CMD_CWOFF:
                return ActionState.CarrierWaveOff;
        }

        return ActionState.Stop;
    }

    /**
     * Queries the reader on every call and caches the result in mSerialNo.
     */
    public String getSerialNo() {
        mSerialNo = mProtocol.getSerialNo();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", mSerialNo);
        }

        return mSerialNo;
    }

    /**
     * Writes the serial number into the OEM string area and returns whether the protocol accepted
     * it.
     */
    public boolean setSerialNo(String serialNo) {
        return mProtocol.setOemStringSerial(serialNo);
    }

    /**
     * Returns the cached value filled during init(). It is an empty string before init().
     */
    public String getBLVersion() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getBLVersion() - [%s]", mBLVersion);
        }

        return mBLVersion;
    }

    public String getMacVersion() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getVersion() - [%s]", mMacVersion);
        }

        return mMacVersion;
    }

    public String getOemVersion() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getOemVersion() - [%s]", mOemVersion);
        }

        return mOemVersion;
    }

    public RangeValue getPowerRange() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getPowerRange() - [%s]", mPowerRange);
        }

        return mPowerRange;
    }

    public int getOperationTime() {
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getOperationTime() - [%d]", mOperationTime);
        }

        return mOperationTime;
    }

    /**
     * Also records the value in mOptionValues so it is kept as the current option. The new time
     * only applies to watchdogs started after this call.
     */
    public void setOperationTime(int operationTime) {
        mOperationTime = operationTime;

        mOptionValues.setCurrentOperationTime(operationTime);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setOperationTime(%d)", operationTime);
        }
    }

    /**
     * Reads MAC_STATE up to 3 times. A negative value means a bad packet, so the protocol buffer
     * is cleared before the next try. The method returns true only when the state is 1. If all
     * reads fail, the last negative value falls through and the result is false.
     */
    private boolean checkMacState() {

        int retryCount = 0;
        int state;

        do {
            state = mProtocol.readMacRegister(MacRegister.MAC_STATE);
            if (state >= 0) {
                break;
            }

            ATLog.e(TAG, "ERROR. %s() - packet error!!", ATLog.getMethodName());
            mProtocol.clear();
        } while (++retryCount < 3);

        // State 3 is handled as an error. CMD_CLRERR is sent and the buffer cleared so the next
        // call can start from a clean state, but this call still fails.
        if (state == 3) {

            ATLog.e(TAG, "ERROR. %s() - Failed state !!", ATLog.getMethodName());

            mProtocol.sendCommand(MacCommand.CMD_CLRERR);
            mProtocol.clear();
            return false;
        }

        if (state == 1)
            return true;
        else
            return false;
    }

    /**
     * Runs only when the MAC is idle. A rejected request returns OperationFailed, and a reader
     * exception returns its own code. The operation watchdog starts only after the command has
     * been accepted.
     */
    public synchronized ResultCode carrierWaveOn(boolean enabled) {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        mIsCanceled = false;

        try {
            if (!requestCommand((enabled) ? MacCommand.CMD_CWON : MacCommand.CMD_CWOFF)) {
                return ResultCode.OperationFailed;
            }

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s - Failed to execute", ATLog.getMethodName());
            return e.getCode();
        }

        beginOperation();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. carrierWaveOn(%s)", enabled);
        }

        return ResultCode.NoError;
    }

    /**
     * Runs a Gen2 (6C) inventory. The continuous flag is stored before the parameters are written
     * because getAction() reads it to report Multi or Single. Each failing step returns early, so
     * beginOperation() runs only after the command has been accepted.
     */
    public synchronized ResultCode inventory(boolean continuous) {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        mIsContinuousMode = continuous;
        mIsCanceled = false;

        try {
            setInventoryParam(mIsContinuousMode);

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to set param", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        try {
            if (!requestCommand(MacCommand.CMD_18K6CINV)) {
                return ResultCode.OperationFailed;
            }

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        beginOperation();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. inventory(%s)", continuous);
        }

        return ResultCode.NoError;
    }

    /**
     * Runs an 18000-6B inventory. Readers whose serial number starts with the AT900MI prefix get
     * NotSupported before the MAC is checked. Reading the serial number here also refreshes
     * mSerialNo.
     */
    public synchronized ResultCode inventory6b(boolean continuous) {

        String serialNo = getSerialNo();

        if (serialNo.startsWith(SERIAL_NO_AT900MI)) {
            ATLog.e(TAG, "ERROR. %s() - Not supported", ATLog.getMethodName());
            return ResultCode.NotSupported;
        }

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        mIsContinuousMode = continuous;
        mIsCanceled = false;

        try {
            setInventoryParam(mIsContinuousMode);

            // In HST_EXT_INV_CFG, bit 8 (0x100, the same value as ATM2K_6B_SINGLE) selects a
            // single pass. Clearing the register (0, ATM2K_6B_CONTINUOUS) keeps the inventory
            // running. This write must come after setInventoryParam() so its value is not
            // overwritten by the generic inventory setup.
            if (mIsContinuousMode) {
                mProtocol.writeMacRegister(MacRegister.HST_EXT_INV_CFG, 0b0000000000000000);
            } else {
                mProtocol.writeMacRegister(MacRegister.HST_EXT_INV_CFG, 0b0000000100000000);
            }

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to set param", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        try {
            if (!requestCommand(MacCommand.CMD_18K6BINV)) {
                return ResultCode.OperationFailed;
            }

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        beginOperation();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. inventory(%s)", continuous);
        }

        return ResultCode.NoError;
    }


}
