/*
 * Drives an RFID reader module through ProtocolATX00S1 by reading and writing MAC registers and
 * OEM data words. Public calls become register setup followed by one MAC command: inventory, tag
 * memory read and write, lock, kill, V2 crypto, selection masks, frequency channels and region
 * setup. Command methods check the MAC state, write their parameters, then call requestCommand,
 * which records the command in mLastCommand. The protocol callbacks onCommandBegin, onInventory,
 * onTagAccess and onCommandEnd update that same state and notify the IModuleEventListener. Access
 * commands that end without a tag packet are restarted on a helper thread until mOperationTime has
 * passed, and a watchdog thread can cancel long operations. Inventory settings live in shadow
 * parameter objects and reach the module only when a command starts.
 */
package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.Device;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cItem;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.param.v2.UntraceableParam;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandBegin;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketCommandEnd;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketTagAccess;
import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.protocol.type.v2.CryptoConfig;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.dev.rfid.type.SingulationAlgorithm;
import com.ellevio.lib.dev.rfid.type.v2.AuthenticateCSI;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;


/**
 * Public command methods lock this instance, while the protocol callbacks below take no lock, so
 * the state they share is kept in volatile fields.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    /**
     * Packed version codes with one byte per part, most significant first. getModuleInfo formats
     * 0x05090402 as v5.9.4.2.
     */
    public static final int ATM2K_V_3_9_4_1 = 0x03090401;
    public static final int ATM2K_V_5_9_4_2 = 0x05090402;

    /**
     * These equal the HST_EXT_INV_CFG values that inventory6b and inventoryRail write as literals.
     * The 6B values are 0 and 0x0100 (256), and the rail values are 0x01 and 0x0101 (257). The
     * single-mode values both have bit 0x100 set.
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

    /**
     * Eight characters, the same "00000000" literal that the command methods use for a null or
     * empty password and the length PadRight fills to.
     */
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

    /**
     * 32 bytes is the size of the buffer that setSelectionMask packs, which fills eight 32-bit
     * mask data registers. The mask code loops over 8 selection slots, selected through
     * HST_TAGMSK_DESC_SEL.
     */
    private static final int MAX_MASK_BYTE_LEN = 32;
    private static final int MAX_SELECTION_MASK_COUNT = 8;

    /**
     * writeMemory and blockWrite accept 1 to 256 hex characters.
     */
    private static final int MIN_WRITE_DATA_LEN = 4;
    private static final int MAX_WRITE_DATA_LEN = 256;
    /**
     * The write loops use the literals 16 and 8 for these limits: 16 data registers under each of
     * 8 HST_TAGWRDAT_SEL values.
     */
    private static final int MAX_WRITE_INDEX = 16;
    private static final int MAX_WRITE_SEL = 8;

    /**
     * Carries all register, OEM-data and command traffic. requestCommand also locks on this object
     * around beginCommand.
     */
    private ProtocolATX00S1 mProtocol;
    /**
     * Set by start. Each callback and the stop path check it for null before notifying.
     */
    private IModuleEventListener mListener;

    private String mSerialNo;
    private String mBLVersion;
    private String mMacVersion;
    private String mOemVersion;
    private String mManufacturerName;
    private String mProductName;

    /**
     * getModuleInfo sets this to 4 or 1. If neither module branch matches, it stays 0, and every
     * link-profile index is then rejected.
     */
    private int mMaxLinkProfile;

    /**
     * Used to clamp levels in setPowerLevel and getAntennaInfo. getModuleInfo replaces the
     * constructor's range of 0 to 300 with 0 to getMaxRfPower(300).
     */
    private RangeValue mPowerRange;

    /**
     * Host-side copies of antenna and timing settings. Cycles, dwell and inventory count are
     * written to the module only when a command starts. The TX on and off times are written
     * immediately by their setters.
     */
    private int mAntCycles;
    private int mInvCount;
    private int mDWellTime;
    private int mPowerLevel;
    private int mOperationTime;
    private int mTxOnTime;
    private int mTxOffTime;

    /**
     * Shadow copies of the query, inventory and algorithm registers. getInventoryInfo loads them
     * from the module. The setters change only these objects, and setInventoryParam or
     * setTagAccessParam write them out when the next command starts.
     */
    private HstQueryCfgParam mQueryCfg;
    private HstInvCfgParam mInvCfg;
    private HstInvAlg0Param mInvAlg0;
    private HstInvAlg2Param mInvAlg2;

    /**
     * mLastCommand is the command in flight and CMD_NONE means idle. mPrevCommand is the one
     * before it. Both are written by command methods, callbacks, retry threads and
     * ReadMemory6cExThread.
     */
    private volatile MacCommand mPrevCommand;
    private volatile MacCommand mLastCommand;
    /**
     * While it reports waiting, onCommandBegin does not notify the listener.
     */
    private SyncMacCommand mSyncMacCmd;

    /**
     * Selects between Inventory6cMulti and Inventory6cSingle in getAction and getPrevAction.
     */
    private volatile boolean mIsContinuousMode;
    /**
     * The last inventory packet received for the current command, and null until one arrives.
     * onTagAccess needs it to report a result. onCommandEnd keeps retrying an access command while
     * it is null.
     */
    private volatile RfidPacketInventory mTagAccess;

    /**
     * Set by stopOperation and by the watchdog. When set, onCommandEnd no longer retries and
     * retryCommand does not restart the command.
     */
    private volatile boolean mIsCanceled;
    /**
     * True while a retry thread restarts a command, which keeps onCommandBegin and the retried
     * begin silent.
     */
    private volatile boolean mIsRetry;

    /**
     * The watchdog thread running procOperation, its run flag, and its start time. Access methods
     * and ReadMemory6cExThread also set mOperationTick, which marks the start of the retry window
     * that onCommandEnd measures.
     */
    private Thread mOperationThread;
    private volatile boolean mIsOperationAlive;
    private long mOperationTick;

    /**
     * Set once by getModuleInfo: true with four link profiles, false with one.
     */
    private volatile boolean mIsUseLinkProfile;
    /**
     * Built lazily by getFreqChannel from the enabled hardware slots, sorted by ascending
     * frequency. The public channel index is a position in this array, not a hardware slot number.
     */
    private FreqChanItem[] mFreqChannels;

    /**
     * The low nibble of MAC_INFO. The values 2 and 3 pick the module branch in getModuleInfo, and
     * 3 makes setCarrierWaveDelay skip its write.
     */
    private int mTargetBuild;

    /**
     * mIsReadSensor marks a repeated or synchronous read in progress and keeps
     * ReadMemory6cExThread looping. mIsStopSensor asks that loop to finish.
     */
    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStopSensor;

    /**
     * Remembers the last values given to the setters, plus a one-time snapshot of the module's
     * settings taken at init.
     */
    private OptionValues mOptionValues;
    /**
     * Gate for untraceable and authenticate, which return NotSupported while it is false. Only
     * getModuleInfo sets it.
     */
    private volatile boolean mIs6CGen2V2;

    /**
     * The raw MAC_VER value, kept for the version string and the V2 version check in
     * getModuleInfo.
     */
    private int mMacVersionCode;


    // Watchdog: cancels the running command once the operation time has elapsed
    private Runnable procOperation = new Runnable() {

        @Override
        public void run() {
            // The time is taken when the thread starts, so each beginOperation opens a fresh
            // window of mOperationTime milliseconds.
            mOperationTick = SystemClock.elapsedRealtime();
            mIsOperationAlive = true;

            // Polls every 100 ms, so the cancel comes up to about one poll after the limit. With
            // mOperationTime 3000, it fires between 3000 and roughly 3100 ms after start.
            while (mIsOperationAlive) {
                int time = (int) (SystemClock.elapsedRealtime() - mOperationTick);
                if (mOperationTime < time) {

                    if (GlobalData.isLog(LEVEL)) {
                        ATLog.d(TAG, "DEBUG. procOperation() - Timeout [%d, %d]", mOperationTime, time);
                    }

                    // The cancel flag is raised first, so onCommandEnd does not restart the
                    // command the cancel ends. The cancel packet is sent only when a command is
                    // recorded as in flight.
                    mIsCanceled = true;
                    if (mLastCommand != MacCommand.CMD_NONE) {
                        mProtocol.sendCancel();
                    }

                    mIsOperationAlive = false;
                    // Drops its own handle, so a later endOperation finds no thread to join.
                    mOperationThread = null;
                    break;
                }

                SysUtil.sleep(100);
            }
        }
    };


    /**
     * The caps that getMaxRfPower picks through the literals 200, 210, 240, 270 and 300.
     * MIN_RF_POWER is the floor of every power range set here.
     */
    private static final int MIN_RF_POWER = 0;
    private static final int MAX_RF_POWER_20dBm = 200;
    private static final int MAX_RF_POWER_21dBm = 210;
    private static final int MAX_RF_POWER_24dBm = 240;
    private static final int MAX_RF_POWER_27dBm = 270;
    private static final int MAX_RF_POWER_30dBm = 300;
    private static final int MAX_XC1003_RF_POWER_26dBm = 260;

    /**
     * One enabled hardware frequency slot. mSlot is the HST_RFTC_FRQCH_SEL index (0 to 49), mFreq
     * is the value getFreqChannel derives, and mIsUse is the cached enable bit.
     */
    private class FreqChanItem {

        private int mSlot;
        private int mFreq;
        private boolean mIsUse;

        public FreqChanItem(int slot, int freq) {
            mSlot = slot;
            mFreq = freq;
            // Starts as true because getFreqChannel creates items only for slots whose enable bit
            // is set. setUseFreqChannel updates it after a verified write.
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
     * 0xFFFF, the same 16-bit limit that setAntennaCycleCount masks to and getAntennaInfo assigns.
     */
    private static final int MAX_ANT_CYCLES = 65535;

    private static final int RETRY_TIME = 500;
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * getModuleInfo assigns mMaxLinkProfile the literals 1 and 4 that these constants hold. 50 is
     * the slot count scanned by getFreqChannel and rewritten by setGlobalBand.
     */
    private static final int MAX_LINK_PROFILE_1 = 1;
    private static final int MAX_LINK_PROFILE_4 = 4;
    private static final int MAX_FREQ_CHANNEL_COUNT = 50;

    /**
     * 8 × 4 × 256 = 8192. This is the inventory count until getAntennaInfo reads the module's own
     * value.
     */
    private static final int DEFAULT_INVENTORY_COUNT = 8 * MAX_LINK_PROFILE_4 * 256;

    /**
     * The mTargetBuild values. getModuleInfo and setCarrierWaveDelay compare against the literals
     * 2 and 3.
     */
    private static final int TARGET_R1000 = 1;
    private static final int TARGET_R2000 = 2;
    private static final int TARGET_R500 = 3;

    /**
     * The level passed to GlobalData.isLog for info and debug messages. Many methods pass the
     * literal 2 instead.
     */
    private static final int LEVEL = 2;

    /**
     * Creates the protocol object and sets host-side defaults. No device traffic happens until
     * start and init.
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

        // The assumed target until getModuleInfo reads MAC_INFO.
        mTargetBuild = TARGET_R2000;

        mIsReadSensor = false;
        // The idle state for the repeated-read flags: no read running, and a stop already counts
        // as requested.
        mIsStopSensor = true;

        mOptionValues = new OptionValues();

        mIs6CGen2V2 = false;

        mMacVersionCode = 0;
    }

    /**
     * Resets command, cancel and watchdog state, then registers this object as the protocol's
     * event listener. mOperationThread is dropped without a join, so a watchdog still running
     * keeps polling until its own timeout.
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
     * Stops the protocol. Clearing mIsReadSensor ends the ReadMemory6cExThread loop after its
     * current read returns.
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
     * Order matters here. getModuleInfo sets mPowerRange before getAntennaInfo clamps the power
     * level with it. getInventoryInfo fills the shadow registers that the OptionValues snapshot
     * reads.
     */
    public void init() throws ATRfidReaderException {
        mProtocol.init();

        getModuleInfo();
        getAntennaInfo();
        getInventoryInfo();

        // Takes the snapshot of the module's settings only on the first init. It then writes the
        // current option values back through the setters, which also puts them into the module
        // registers where those setters write directly.
        mOptionValues.initDefaultValues();
        mOptionValues.loadCurrentValues();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. init()");
        }
    }

    /**
     * All three inventory commands report as 6C inventory, multi or single per mIsContinuousMode.
     * Any command not listed, including CMD_NONE and CMD_V2_READBUFFER, maps to Stop.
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

    /**
     * Same mapping for mPrevCommand. The inventory case uses the current mIsContinuousMode, not
     * the value in force when that earlier command ran.
     */
    public ActionState getPrevAction() {
        switch (mPrevCommand) {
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
     * Queries the protocol on every call and keeps the answer in mSerialNo. inventory6b and
     * inventoryRail rely on this fresh read.
     */
    public String getSerialNo() {
        mSerialNo = mProtocol.getSerialNo();

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", mSerialNo);
        }

        return mSerialNo;
    }

    public boolean setSerialNo(String serialNo) {
        return mProtocol.setOemStringSerial(serialNo);
    }

    /**
     * mBLVersion, mMacVersion and mOemVersion are empty strings until init runs getModuleInfo.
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

    /**
     * Reflects getModuleInfo's band-dependent cap once init has run. Before that it is the
     * constructor's range of 0 to 300.
     */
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
     * Takes effect at the next beginOperation and in the retry check of onCommandEnd. A value of 0
     * disables the watchdog and lets access commands retry with no time limit. A negative value
     * disables both the watchdog and the retries.
     */
    public void setOperationTime(int operationTime) {
        mOperationTime = operationTime;

        mOptionValues.setCurrentOperationTime(operationTime);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setOperationTime(%d)", operationTime);
        }
    }

    /**
     * Reads MAC_STATE up to three times, clearing the protocol after each negative read. Only
     * state 1 passes. State 3 also sends CMD_CLRERR and clears the protocol before failing. A read
     * that is still negative after three tries fails without clearing the error.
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
     * If enabled is false, CMD_CWOFF is requested. requestCommand accepts a new command while
     * CMD_CWON is current, so CMD_CWOFF can follow it. The watchdog starts only after the command
     * was accepted.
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
     * mIsContinuousMode is set before setInventoryParam, so MatchRep becomes 0 for continuous and
     * 1 for single. getAction later reports the matching inventory state. The shadow settings are
     * written before CMD_18K6CINV starts.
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

    public synchronized ResultCode inventory6b(boolean continuous) {

        // The serial number is read from the protocol here. A module whose serial starts with the
        // checked prefix returns NotSupported before any register is touched.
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

            // 0 selects continuous and 0x0100 selects single. These are the values of
            // ATM2K_6B_CONTINUOUS and ATM2K_6B_SINGLE. They are written after the shared inventory
            // settings and before the command.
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


    //endregion

    //region Public Method

    public synchronized ResultCode inventoryRail(boolean continuous) {
        // Same prefix test as inventory6b, with the prefix written as a literal.
        if (getSerialNo().startsWith("IDRO900MI")) {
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

            // 0x01 and 0x0101 equal ATM2K_RAIL_CONTINUOUS (1) and ATM2K_RAIL_SINGLE (257). They
            // differ from the 6B values only in bit 0.
            if (mIsContinuousMode) {
                mProtocol.writeMacRegister(MacRegister.HST_EXT_INV_CFG, 0x01);
            } else {
                mProtocol.writeMacRegister(MacRegister.HST_EXT_INV_CFG, 0x0101);
            }
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to set param", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        try {
            if (!requestCommand(MacCommand.CMD_RAILINV)) {
                return ResultCode.OperationFailed;
            }
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to execute", ATLog.getMethodName(), continuous);
            return e.getCode();
        }

        beginOperation();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. inventory(%s)", continuous);
        }
        return ResultCode.NoError;
    }

    /**
     * Starts repeated reads of one bank region on a background thread until stopOperation or stop
     * ends them. mIsReadSensor rejects a second start with InOperation and is cleared again on
     * each early failure. The command does not pass through requestCommand, because
     * ReadMemory6cExThread sets mLastCommand itself.
     */
    public synchronized ResultCode readMemory6cEx(boolean continueNextSession, BankType type, int pointer, int wordCount, String accessPassword, EpcMatchParam epcMatchParam, int tagDelay) {
        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        if (mIsReadSensor) {
            return ResultCode.InOperation;
        }

        mIsReadSensor = true;
        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;

        // A null or empty password becomes eight zeros, and exactly eight characters pass
        // unchanged. Anything else goes through PadRight: "1234" becomes "12340000", and a longer
        // value is kept as it is.
        String password = StringUtil.isNullOrEmpty(accessPassword)
                ? "00000000"
                : ((accessPassword.length() == 8)
                ? accessPassword
                : PadRight(accessPassword));

        // A failed delay setting is only logged, and the read still goes ahead.
        if (!setCarrierWaveDelay(tagDelay)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to set cw(%d)", ATLog.getMethodName(), tagDelay);
        }

        try {
            // continueNextSession is passed as isInventory. true clears MatchRep and skips
            // setAccessMode. false lets epcMatchParam decide both.
            setTagAccessParam(continueNextSession, epcMatchParam);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            mIsReadSensor = false;
            return ResultCode.InvalidParameter;
        }

        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, type.getValue());
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, pointer);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

        try {
            // A password that fails hex conversion is rejected, as readMemory, writeMemory and lock
            // do.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
        } catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set pw", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
            mIsReadSensor = false;
            return ResultCode.InvalidParameter;
        }

        // The thread is started before the protocol's repeated read is started, and this method
        // returns at once. Results are not returned here.
        new Thread(new ReadMemory6cExThread(continueNextSession, type, pointer, wordCount, password, epcMatchParam, tagDelay)).start();
        mProtocol.startReadMemory6cEx();

        return ResultCode.NoError;
    }

    /**
     * Returns the read data as text, or "" on any failure. Each of up to three tries reprograms
     * the access registers and calls the protocol's synchronous read. The loop stops early on a
     * non-empty result or when mIsStopSensor is set.
     */
    public synchronized String readMemory6cSync(boolean continueNextSession, BankType type, int pointer, int wordCount, SelectionMask6cList selList, String accessPassword, EpcMatchParam epcMatchParam, int tagDelay) {
        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return "";
        }

        if (mIsReadSensor) {
            ATLog.e(TAG, "ERROR. %s() - In Operation", ATLog.getMethodName());
            return "";
        }

        mIsReadSensor = true;
        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;

        String result = "";
        String password = StringUtil.isNullOrEmpty(accessPassword)
                ? "00000000"
                : ((accessPassword.length() == 8)
                ? accessPassword
                : PadRight(accessPassword));

        if (!setCarrierWaveDelay(tagDelay)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to set cw(%d)", ATLog.getMethodName(), tagDelay);
        }

        // A null list leaves the module's masks as they are. A failure to write the list is
        // logged, and the read goes ahead with whatever masks are in place.
        if (selList != null) {
            try {
                setSelectionMaskList(selList);
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s()- Failed to set param([%s])", ATLog.getMethodName(), selList);
            }
        }

        int tryCount = 0;

        for (; tryCount < 3; tryCount++) {

            if (mIsStopSensor) {
                break;
            }

            try {
                setTagAccessParam(continueNextSession, epcMatchParam);
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
                mIsReadSensor = false;
                return "";
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. readMemory6cSync() - TAG Access Config : [0x%08X]", 0x07);
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, type.getValue());

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. readMemory6cSync() - TAG Access Bank : [0x%08X]", type.getValue());
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, pointer);

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. readMemory6cSync() - TAG Access Pointer : [0x%08X]", pointer);
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. readMemory6cSync() - TAG Access Length : [0x%08X]", wordCount);
            }

            try {
                mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));

                if (GlobalData.isLog(2)) {
                    ATLog.i(TAG, "INFO. readMemory6cSync() - TAG Access Passwd : [0x%08X]", HexUtil.toInteger(password));
                }
            } catch (Exception ex) {
                ATLog.e(TAG, ex, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set pw", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
                mIsReadSensor = false;
                return "";
            }

            // Both null and "" count as a failed try. After the third, the method returns the last
            // value.
            result = mProtocol.readMemory6cSync(MacCommand.CMD_18K6CREAD);

            if ((result != null) && (!result.isEmpty())) {
                break;
            }

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. readMemory6cSync()- Count[%d]", tryCount);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. readMemory6cSync(%s, %d, %d, [%s], [%s])", type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
        }

        // Both flags go back to idle, so another synchronous or repeated read can start.
        mIsReadSensor = false;
        mIsStopSensor = true;

        return result;
    }

    /**
     * Programs bank, pointer, word count and password, then starts CMD_18K6CREAD. The data arrives
     * later through onTagAccess. No watchdog starts. mOperationTick marks the start of the window
     * that onCommandEnd compares with mOperationTime to decide on retries.
     */
    public synchronized ResultCode readMemory(BankType type, int pointer, int wordCount, String accessPassword, EpcMatchParam epcMatchParam) {
        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        mTagAccess = null;
        mIsCanceled = false;

        String password = StringUtil.isNullOrEmpty(accessPassword)
                ? "00000000"
                : ((accessPassword.length() == 8)
                ? accessPassword
                : PadRight(accessPassword));

        try {
            setTagAccessParam(false, epcMatchParam);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            return ResultCode.InvalidParameter;
        }

        // Every access method except authenticate writes this same 0x07 to HST_TAGACC_DESC_CFG.
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, type.getValue());
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, pointer);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

        try {
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
        } catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. readMemory(%s, %d, %d, [%s], [%s]) - Invalid password Fomat", type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
            return ResultCode.InvalidParameter;
        }

        try {
            if (!requestCommand(MacCommand.CMD_18K6CREAD)) {
                return ResultCode.OperationFailed;
            }
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            return e.getCode();
        }

        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. readMemory(%s, %d, %d, [%s], [%s])", type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
        }
        return ResultCode.NoError;
    }

    /**
     * data is hex text of 1 to 256 characters. It is padded with '0' to whole 4-character words
     * and loaded one word per data register. Each register carries the word's index in its upper
     * half.
     */
    public ResultCode writeMemory(BankType type, int pointer, String data, String accessPassword, EpcMatchParam epcMatchParam) {
        synchronized (this) {
            if (!checkMacState()) {
                ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
                return ResultCode.OperationFailed;
            }

            String password = StringUtil.isNullOrEmpty(accessPassword)
                    ? "00000000"
                    : ((accessPassword.length() == 8)
                    ? accessPassword
                    : PadRight(accessPassword));


            if (data == null) {
                ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - invalid parameter", ATLog.getMethodName(), type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
                return ResultCode.InvalidParameter;
            }

            if ((data.length() <= 0) || (data.length() > 256)) {
                ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - invalid data length", ATLog.getMethodName(), type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
                return ResultCode.InvalidParameter;
            }

            mTagAccess = null;
            mIsCanceled = false;

            try {
                setTagAccessParam(false, epcMatchParam);
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
                return ResultCode.InvalidParameter;
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, type.getValue());
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, pointer);

            // For "ABCDE": wordCount = ceil(5 / 4.0) = 2, and writeData becomes "ABCDE000".
            int wordCount = (int) Math.ceil(data.length() / 4.0d);
            String writeData = StringUtil.padRight(data, 4 * wordCount, '0');

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "@@@@ DEBUG. writeMemory [%d] [%s]", wordCount, writeData);
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

            int dataIndex = 0;
            boolean loop = true;

            // 8 selects × 16 registers give room for 128 words. 256 characters are only 64 words,
            // so at most the first four selects are used.
            for (int regToUse = 0; (regToUse < 8) && loop; regToUse++) {

                mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, regToUse);

                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "@@@@ DEBUG. HST_TAGWRDAT_SEL : %d", regToUse);
                }

                for (int wordToUse = 0; (wordToUse < 16) && loop; wordToUse++) {

                    int value = 0;

                    if (dataIndex < wordCount) {
                        try {
                            // Upper 16 bits: word index, lower 16 bits: word data
                            value = (dataIndex << 16) + (0xFFFF & HexUtil.toShort(writeData, dataIndex * 2));
                        } catch (Exception e) {
                            ATLog.e(TAG, e, "ERROR. %s() - Invalid Data Fomat ([%s])", ATLog.getMethodName(), StringUtil.toString(writeData, "NULL"));
                            return ResultCode.InvalidParameter;
                        }
                    } else {
                        loop = false;
                    }

                    if (GlobalData.isLog(2)) {
                        ATLog.d(TAG, "@@@@ DEBUG. Make Value : [%08X] {%d, %d, %d/%d, %s}", value, regToUse, wordToUse, dataIndex, wordCount, loop);
                    }

                    // Trace for two words. Word 0 writes 0x0000xxxx to HST_TAGWRDAT_0, and
                    // dataIndex becomes 1. Word 1 writes 0x0001xxxx to HST_TAGWRDAT_1, then
                    // dataIndex reaches 2 and loop turns false, which ends both loops.
                    dataIndex++;
                    if (dataIndex >= wordCount) {
                        loop = false;
                    }

                    // The address is HST_TAGWRDAT_0 plus wordToUse. The same 16 addresses are
                    // reused under each HST_TAGWRDAT_SEL value.
                    MacRegister Reg = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + wordToUse);
                    mProtocol.writeMacRegister(Reg, value);

                    if (GlobalData.isLog(2)) {
                        ATLog.d(TAG, "@@@@ DEBUG. %s : %08X", Reg, value);
                    }
                }
            }

            try {
                // The password is written after the data registers and just before the command.
                mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
            } catch (Exception ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set pw([%s])", ATLog.getMethodName(), StringUtil.toString(password, "NULL"));
                return ResultCode.InvalidParameter;
            }

            try {
                if (!requestCommand(MacCommand.CMD_18K6CWRITE)) {
                    return ResultCode.OperationFailed;
                }
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
                return e.getCode();
            }

            mOperationTick = SystemClock.elapsedRealtime();

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. writeMemory(%s, %d, [%s], [%s], [%s])", type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
            }
            return ResultCode.NoError;
        }
    }

    /**
     * lockParam.getValue() goes to HST_TAGACC_LOCKCFG. Unlike read and write, no bank, pointer or
     * count is written. The usual password padding applies.
     */
    public synchronized ResultCode lock(LockParam lockParam, String accessPassword, EpcMatchParam epcMatchParam) {
        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        mTagAccess = null;
        mIsCanceled = false;

        String password = StringUtil.isNullOrEmpty(accessPassword)
                ? "00000000"
                : ((accessPassword.length() == 8)
                ? accessPassword
                : PadRight(accessPassword));

        try {
            setTagAccessParam(false, epcMatchParam);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), lockParam == null ? "NULL" : lockParam, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            return ResultCode.InvalidParameter;
        }

        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_LOCKCFG, lockParam.getValue());
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);

        try {
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
        } catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. %s() - Failed to set pw ([%s])", ATLog.getMethodName(), StringUtil.toString(password, "NULL"));
            return ResultCode.InvalidParameter;
        }

        try {
            if (!requestCommand(MacCommand.CMD_18K6CLOCK)) {
                return ResultCode.OperationFailed;
            }
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to execute[%s]", ATLog.getMethodName(), lockParam == null ? "NULL" : lockParam, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            return e.getCode();
        }

        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. lock([%s], [%s], [%s])", lockParam == null ? "NULL" : lockParam, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
        }
        return ResultCode.NoError;
    }

    //endregion


    //endregion

    public synchronized ResultCode kill(String password, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        // A fresh command starts with no inventory packet, so onCommandEnd retries kill until a
        // packet arrives or the window ends.
        mTagAccess = null;
        mIsCanceled = false;

        // Same padding rule as the other access methods.
        if (StringUtil.isNullOrEmpty(password)) password = "00000000";
        else if ((password.length() != 8)) password = PadRight(password);

        try
        {
            setTagAccessParam(false, param);
        }
        catch (ATRfidReaderException e)
        {
            // Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), StringUtil.toString(password, "NULL"), param == null ? "NULL" : param, e.getCode());

            return ResultCode.InvalidParameter;
        }

        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);

        try
        {
            // The padded password goes to HST_TAGACC_KILLPWD. No access password is written for
            // kill.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_KILLPWD, HexUtil.toInteger(password));
        }
        catch (Exception e)
        {
            // Log
            ATLog.e(TAG, e, "ERROR. %s() - Failed to set pw ([%s])", ATLog.getMethodName(), StringUtil.toString(password, "NULL"));

            return ResultCode.InvalidParameter;
        }

        // Kill the Tag.
        try {
            if (requestCommand(MacCommand.CMD_18K6CKILL) == false)
                return ResultCode.OperationFailed;
        }
        catch (ATRfidReaderException e) {
            // Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), StringUtil.toString(password, "NULL"), param == null ? "NULL" : param, e.getCode());

            return e.getCode();
        }

        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. kill([%s], [%s])", StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

        return ResultCode.NoError;
    }
    /**
     * Same checks and padding as writeMemory, but two words go into each data register and no word
     * index is stored. The 64-word maximum therefore fills 32 registers, the first two selects.
     */
    public synchronized ResultCode blockWrite(BankType bank, int address, String data, String password, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        if (StringUtil.isNullOrEmpty(password)) password = "00000000";
        else if( (password.length() != 8)) password = PadRight(password);

        if (data == null)
        {
            // Log
            ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to invalid parameter", ATLog.getMethodName(), bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param));

            return ResultCode.InvalidParameter;
        }

        // A length outside 1 to 256 skips this block and reaches the InvalidParameter return at
        // the end.
        if ((data.length() > 0) && (data.length() <= 256))
        {
            mTagAccess = null;
            mIsCanceled = false;

            try
            {
                setTagAccessParam(false, param);
            }
            catch (ATRfidReaderException e)
            {
                // Log
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param), e.getCode());

                return ResultCode.InvalidParameter;
            }

            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);

            // Write access bank and offset.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, bank.getValue());
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, address);

            // Pad data right to whole words.
            double temp = (double)data.length() / 4;
            // For 5 characters: temp = 1.25, size = ceil(1.25) × 4 = 8, the padded text is 8
            // characters, and size then becomes 2 words.
            int size = (int)Math.ceil(temp) * 4;

            String pad = StringUtil.padRight(data, size, '0');

            size = size / 4;

            // Set Word Count.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, size);
            boolean isValid = true;

            // Each write-data register holds two words: low word first, then high word.
            for (int i = 0, index = 0; (i < 8) && (isValid); i++)
            {
                mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, i);

                for (int j = 0; (j < 16) && (isValid); j++)
                {
                    int value = 0;

                    if (index < size)
                    {
                        try
                        {
                            value += HexUtil.toShort(pad, index * 2);
                        }
                        catch (Exception e)
                        {
                            // Log
                            ATLog.e(TAG, e, "ERROR. %s() - Invalid Data Fomat ([%s])", ATLog.getMethodName(), StringUtil.toString(pad, "NULL"));

                            return ResultCode.InvalidParameter;
                        }
                    }
                    else
                    {
                        isValid = false;
                    }

                    // Trace for 3 words. At j = 0, word 0 goes into the low half and word 1 into
                    // the high half, and index ends at 2. At j = 1, word 2 goes into the low half,
                    // no fourth word exists, the high half stays 0, and the loops stop.
                    if (++index < size)
                    {
                        try
                        {
                            value += HexUtil.toShort(pad, index * 2) * 0x10000;
                        }
                        catch (Exception e)
                        {
                            // Log
                            ATLog.e(TAG, e, "ERROR. %s() - Invalid Data Fomat ([%s])", ATLog.getMethodName(), StringUtil.toString(pad, "NULL"));

                            return ResultCode.InvalidParameter;
                        }
                    }
                    else
                    {
                        isValid = false;
                    }

                    // The second increment moves past the high word. Reaching size here ends the
                    // loops after this register is written.
                    if (++index >= size)
                    {
                        isValid = false;
                    }

                    MacRegister macRegister = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + j);

                    mProtocol.writeMacRegister(macRegister, value);
                }
            }

            try
            {
                mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
            }
            catch (Exception e)
            {
                // Log
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Invalid pw", ATLog.getMethodName(), bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param));

                return ResultCode.InvalidParameter;
            }

            try
            {
                if (requestCommand(MacCommand.CMD_18K6CBLOCKWRITE) == false)
                    return ResultCode.OperationFailed;
            }
            catch (ATRfidReaderException e)
            {
                // Log
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param), e.getCode());

                return e.getCode();
            }

            mOperationTick = SystemClock.elapsedRealtime();

            if (GlobalData.isLog(2))
                ATLog.i(TAG, "INFO. blockWrite(%s, %d, [%s], [%s], [%s])", bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param));

            return ResultCode.NoError;
        }

        // Log
        ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to invalid data length", ATLog.getMethodName(), bank, address, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), (param == null ? "NULL" : param));

        return ResultCode.InvalidParameter;
    }
    /**
     * Requires V2 support, which getModuleInfo detects. The crypto configuration is cleared before
     * the untraceable settings are written, and then CMD_V2_UNTRACEABLE starts.
     */
    public synchronized ResultCode untraceable(UntraceableParam untraceableParam, String password, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        // Checked after the MAC state test, so an unsupported module still has its state read
        // first.
        if (mIs6CGen2V2 == false) return ResultCode.NotSupported;

        mTagAccess = null;
        mIsCanceled = false;

        if (StringUtil.isNullOrEmpty(password)) password = "00000000";
        else if ((password.length() != 8)) password = PadRight(password);

        try
        {
            setTagAccessParam(false, param);
        }
        catch (ATRfidReaderException e)
        {
            // Set Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param, e.getCode());

            return ResultCode.InvalidParameter;
        }

        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Invalid pw", ATLog.getMethodName(), untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_V2_CRYPTO_CFG, CryptoConfig.Clear.getValue());
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to clear", ATLog.getMethodName(), untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_V2_UNTRACEABLE_CFG, untraceableParam.getValue());
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to config", ATLog.getMethodName(), untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        try
        {
            if (requestCommand(MacCommand.CMD_V2_UNTRACEABLE) == false)
                return ResultCode.OperationFailed;
        }
        catch (ATRfidReaderException e)
        {
            // Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param, e.getCode());

            return e.getCode();
        }

        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. untraceable([%s], [%s], [%s])", untraceableParam, StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

        return ResultCode.NoError;
    }
    /**
     * message is hex text. The method builds the crypto configuration, clears the auth
     * configuration, and writes the message length in bits. It then writes the message into
     * consecutive registers from HST_V2_CRYPTO_AUTH_MSG_1, big-endian within each register, before
     * starting CMD_V2_AUTHENTICATE.
     */
    public synchronized ResultCode authenticate(AuthenticateCSI messageType, String message, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        if (mIs6CGen2V2 == false) return ResultCode.NotSupported;
        if (message == null) return ResultCode.InvalidParameter;

        mTagAccess = null;
        mIsCanceled = false;

        try
        {
            setTagAccessParam(false, param);
        }
        catch (ATRfidReaderException e)
        {
            // Set Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param, e.getCode());

            return ResultCode.InvalidParameter;
        }

        int value = 0;

        // messageType occupies bits 8 and up, and CryptoConfig.AutoAuthenticate is ORed into the
        // low bits.
        value = messageType.getValue() << 8;
        value |= CryptoConfig.AutoAuthenticate.getValue();

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_V2_CRYPTO_CFG, value);
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to set config ", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_V2_CRYPTO_AUTH_CFG, 0);
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to clear config ", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        // Message length in bits.
        value = message.length() * 4;

        try
        {
            // Each hex character is 4 bits, so 10 characters give 40.
            mProtocol.writeMacRegister(MacRegister.HST_V2_CRYPTO_AUTH_MSG_LEN, value);
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to set length ", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        try
        {
            mProtocol.writeMacRegister(MacRegister.HST_V2_CRYPTO_AUTH_MSG_SEL, 0);
        }
        catch (Exception ex)
        {
            // Set Log
            ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to set sel ", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param);

            return ResultCode.InvalidParameter;
        }

        // Number of 32-bit message registers.
        value = (value + 31) / 32;

        // By now value holds the register count. 40 bits give (40 + 31) / 32 = 2 registers.
        MacRegister reg = MacRegister.HST_V2_CRYPTO_AUTH_MSG_1;
        short addr = reg.getValue();

        byte[] buffer = new byte[0];

        try {
            // Pad the hex text on the right with '0' to a multiple of 8 digits, one register each,
            // before converting it to bytes. Nothing is added when it is already aligned.
            int space = 8 - (message.length() % 8);
            buffer = HexUtil.toBytes((space != 8) ? StringUtil.padRight(message, message.length() + space, '0') : message);
        } catch(Exception e) {
            e.printStackTrace();
            return ResultCode.InvalidParameter;
        }

        for (int i = 0; i < value; i++) {
            // Bytes are packed most significant first, so 01 02 03 04 becomes 0x01020304. The mask
            // and EPC-match paths use the opposite order. After padding, the buffer always has 4 ×
            // value bytes: 10 characters become 16, which is 8 bytes for 2 registers.
            int data = (buffer[4 * i + 0] & 0xff) * 0x1000000 +
                (buffer[4 * i + 1] & 0xff) * 0x10000 +
                (buffer[4 * i + 2] & 0xff) * 0x100 +
                (buffer[4 * i + 3] & 0xff);

            try
            {
                // Register addresses are consecutive from HST_V2_CRYPTO_AUTH_MSG_1, so the message
                // cannot skip a register.
                reg = MacRegister.valueOf(addr + i);

                mProtocol.writeMacRegister(reg, data);
            }
            catch (Exception ex)
            {
                // Set Log
                ATLog.e(TAG, ex, "ERROR. %s([%s], [%s], [%s]) - Failed to set data [x%04X] ", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param, reg.getValue());

                return ResultCode.InvalidParameter;
            }
        }

        try
        {
            if (requestCommand(MacCommand.CMD_V2_AUTHENTICATE) == false)
                return ResultCode.OperationFailed;
        }
        catch (ATRfidReaderException e)
        {
            // Set Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), messageType, message == null ? "NULL" : message, param == null ? "NULL" : param, e.getCode());

            return e.getCode();
        }

        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. authenticate([%s], [%s], [%s])", messageType, message == null ? "NULL" : message, param == null ? "NULL" : param);

        return ResultCode.NoError;
    }

    /**
     * Locks this instance, so it waits until any running synchronized command method, such as
     * readMemory6cSync, returns.
     */
    public synchronized ResultCode stopOperation()
    {
        // Raised before anything else, so onCommandEnd and retry threads stop restarting the
        // command.
        mIsCanceled = true;

        endOperation();

        // Asks the protocol to stop the repeated read. The read thread leaves its loop once a read
        // fails or the protocol reports the stop as done.
        if (mIsReadSensor) {
            mProtocol.stopReadMemory6cEx();

            mIsStopSensor = true;
        }

        // When isExecuteModule is true, a command in flight is ended through endCommand(false).
        // Otherwise only access commands that have no inventory packet yet are reset here, with a
        // Stop notice. Inventory and carrier-wave state is left unchanged on this branch.
        if (mProtocol.isExecuteModule())
        {
            if (mLastCommand != MacCommand.CMD_NONE)
            {
                mProtocol.endCommand(false);
            }
        }
        else
        {
            if (mLastCommand != MacCommand.CMD_NONE)
            {
                if (mTagAccess == null)
                {
                    if ((mLastCommand == MacCommand.CMD_18K6CREAD) ||
                            (mLastCommand == MacCommand.CMD_18K6CWRITE) ||
                            (mLastCommand == MacCommand.CMD_18K6CLOCK) ||
                            (mLastCommand == MacCommand.CMD_18K6CKILL) ||
                            (mLastCommand == MacCommand.CMD_18K6CBLOCKERASE) ||
                            (mLastCommand == MacCommand.CMD_18K6CBLOCKWRITE) ||
                            (mLastCommand == MacCommand.CMD_V2_READ_BLOCKPERMALOCK) ||
                            (mLastCommand == MacCommand.CMD_V2_WRITE_BLOCKPERMALOCK) ||
                            (mLastCommand == MacCommand.CMD_V2_AUTHENTICATE) ||
                            (mLastCommand == MacCommand.CMD_V2_AUTHCOMM) ||
                            (mLastCommand == MacCommand.CMD_V2_SECURECOMM) ||
                            (mLastCommand == MacCommand.CMD_V2_KEYUPDATE) ||
                            (mLastCommand == MacCommand.CMD_V2_READ_TAGPRIVILEGE) ||
                            (mLastCommand == MacCommand.CMD_V2_WRITE_TAGPRIVILEGE) ||
                            (mLastCommand == MacCommand.CMD_V2_UNTRACEABLE) ||
                            (mLastCommand == MacCommand.CMD_V2_FILEOPEN) ||
                            (mLastCommand == MacCommand.CMD_V2_FILELIST) ||
                            (mLastCommand == MacCommand.CMD_V2_READ_FILEPRIVILEGE) ||
                            (mLastCommand == MacCommand.CMD_V2_WRITE_FILEPRIVILEGE) ||
                            (mLastCommand == MacCommand.CMD_V2_FILESETUP) ||
                            (mLastCommand == MacCommand.CMD_V2_READBUFFER)) {

                        mIsRetry = false;

                        mPrevCommand = mLastCommand;
                        mLastCommand = MacCommand.CMD_NONE;

                        if (mListener != null) {
                            mListener.onActionChanged(ActionState.Stop);
                        }
                    }
                }
            }
        }

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. stopOperation()");

        return ResultCode.NoError;
    }
    /**
     * Writes back the snapshot OptionValues took at init, with inventory and idle times reset to
     * 200. If init never took the snapshot, it only logs.
     */
    public ResultCode defaultProperties()
    {
        mOptionValues.loadDefaultValues();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. defaultProperties()");

        return ResultCode.NoError;
    }

    /**
     * Reads the register of antenna descriptor 0 directly rather than mPowerLevel, so it shows
     * what the module holds.
     */
    public int getPowerLevel() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        // Select antenna #0 then read its RF power register.
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, 0);
        int level = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getPowerLevel() - [%d]", level);
        }

        return level;
    }

    /**
     * OptionValues records the requested level before clamping. With a range of 0 to 270, a
     * request of 300 writes 270 but stores 300, and loadCurrentValues clamps it again.
     */
    public void setPowerLevel(int level) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mPowerLevel = level;
        mOptionValues.setCurrentPowerLevel(level);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setPowerLevel(%d)", level);
        }

        // Clamp to the module's power range.
        if (mPowerLevel > mPowerRange.getMax()) {
            mPowerLevel = mPowerRange.getMax();
            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. setPowerLevel(%d) - changed Max Power [%d]", level, mPowerLevel);
            }
        }
        if (mPowerLevel < mPowerRange.getMin()) {
            mPowerLevel = mPowerRange.getMin();
            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "INFO. setPowerLevel(%d) - changed Min Power [%d]", level, mPowerLevel);
            }
        }

        // Write the resolved level to antenna #0, then verify with MAC_ERROR.
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL,    0);
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_RFPOWER, mPowerLevel);

        // A nonzero MAC_ERROR is logged, cleared and thrown as OperationFailed.
        int macError = mProtocol.readMacRegister(MacRegister.MAC_ERROR);
        if (macError != 0) {
            ATLog.e(TAG, "ERROR. %s() -Failed to set data - [0x%08X]", ATLog.getMethodName(), macError);
            // Clear the error flag.
            mProtocol.sendCommand(MacCommand.CMD_CLRERR);
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }
    }

    public int getAntennaCycleCount() {

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaCycleCount() - [%d]", mAntCycles);
        }

        return mAntCycles;
    }

    /**
     * 70000 becomes 70000 & 0xFFFF = 4464. Only mAntCycles changes. It reaches HST_ANT_CYCLES when
     * the next inventory or access command starts.
     */
    public void setAntennaCycleCount(int count) {
        mAntCycles = (count & 0xFFFF);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setAntennaCycleCount(%d)", mAntCycles);
        }
    }

    public int getDWellTime() {

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getDWellTime() - [%d]", mDWellTime);
        }

        return mDWellTime;
    }

    /**
     * Stored only, and not recorded in OptionValues. setInventoryParam writes it to
     * HST_ANT_DESC_DWELL. Access commands load that register from mTxOnTime instead.
     */
    public void setDWellTime(int time) {
        mDWellTime =  time;

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setDWellTime(%d)", mDWellTime);
        }
    }

    public int getInventoryRoundCount() {

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryRoundCount() - [%d]", mInvCount);
        }

        return mInvCount;
    }

    /**
     * Stored only. The next inventory or access command writes it to HST_ANT_DESC_INV_CNT.
     */
    public void setInventoryRoundCount(int count) {
        mInvCount = count;

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryRoundCount(%d)", mInvCount);
        }
    }

    /**
     * Reads HST_PROTSCH_TXTIME_ON from the module and refreshes mTxOnTime with it.
     */
    public int getInventoryTime() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mTxOnTime = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", mTxOnTime);
        }

        return mTxOnTime;
    }

    /**
     * Written to the module at once and remembered in OptionValues. setTagAccessParam also reuses
     * mTxOnTime as the dwell value for access commands.
     */
    public void setInventoryTime(int time) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mTxOnTime = time;
        mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON, mTxOnTime);
        mOptionValues.setCurrentInventoryTime(mTxOnTime);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryTime(%d)", mTxOnTime);
        }
    }

    public int getIdleTime() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mTxOffTime = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getIdleTime() - [%d]", mTxOffTime);
        }

        return mTxOffTime;
    }

    /**
     * Written to the module at once and remembered in OptionValues.
     */
    public void setIdleTime(int time) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mTxOffTime = time;
        mProtocol.writeMacRegister(MacRegister.HST_PROTSCH_TXTIME_OFF, mTxOffTime);
        mOptionValues.setCurrentIdleTime(mTxOffTime);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setIdleTime(%d)", mTxOffTime);
        }
    }

    /**
     * Reads the shadow query configuration, not the module. All and All1 both read back as All,
     * and so does any selector not listed. setSelectFlag(All) stores All1.
     */
    public SelectFlagType getSelectFlag() throws ATRfidReaderException {

        SelectFlagType type = SelectFlagType.All;

        HstQueryCfgSel hstSel = mQueryCfg.getSel();
        switch (hstSel) {

            case All:
            case All1:
                type = SelectFlagType.All;
                break;

            case NotSL:
                type = SelectFlagType.Deassert;
                break;

            case SL:
                type = SelectFlagType.Assert;
                break;

            default:
                // Ignored
                break;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getSelectFlag() - [%s]", type);
        }

        return type;
    }

    /**
     * Changes only mQueryCfg. The value reaches HST_QUERY_CFG when the next command writes the
     * shadow registers.
     */
    public void setSelectFlag(SelectFlagType type) throws ATRfidReaderException {

        switch (type) {
            // All Tags (No mask)
            case All:
                mQueryCfg.setSel(HstQueryCfgSel.All1);
                break;

            case Deassert:
                mQueryCfg.setSel(HstQueryCfgSel.NotSL);
                break;

            case Assert:
                mQueryCfg.setSel(HstQueryCfgSel.SL);
                break;

            default:
                // Ignored
                break;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setSelectFlag(%s)", type);
        }
    }

    /**
     * Reads the algorithm code from the shadow inventory configuration, not from the module.
     */
    public SingulationAlgorithm getCurrentSingulationAlgorithm() throws ATRfidReaderException {

        SingulationAlgorithm algorithm = SingulationAlgorithm.DYNAMICQ;

        algorithm = SingulationAlgorithm.valueOf(mInvCfg.getAlgorithm());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getCurrentSingulationAlgorithm() - [%s]", algorithm);
        }

        return algorithm;
    }

    /**
     * Changes only the shadow configuration. setInventoryParam and setTagAccessParam write the
     * code to HST_INV_SEL at the next command.
     */
    public void setCurrentSingulationAlgorithm(SingulationAlgorithm algorithm) throws ATRfidReaderException {

        mInvCfg.setAlgorithm(algorithm.getValue());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setCurrentSingulationAlgorithm(%s)", algorithm);
        }
    }

    /**
     * Built from the shadow algorithm-0 parameters, not from the module.
     */
    public QValue getQValue() throws ATRfidReaderException {

        QValue value = new QValue(mInvAlg0.getStartQ(), mInvAlg0.getMinQ(), mInvAlg0.getMaxQ());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getQValue() - [%s]", value);
        }

        return value;
    }

    /**
     * Only mInvAlg0 changes. The Q values reach HST_INV_ALG_PARM_0 at the next command start.
     */
    public void setQValue(QValue value) throws ATRfidReaderException {

        mInvAlg0.setStartQ(value.getStartQ());
        mInvAlg0.setMinQ(value.getMinQ());
        mInvAlg0.setMaxQ(value.getMaxQ());
        mOptionValues.setCurrentQValue(value);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setQValue(%s)", value);
        }
    }

    /**
     * Reads the shadow query configuration. A session value not listed reads back as S0.
     */
    public InventorySession getInventorySession() throws ATRfidReaderException {

        InventorySession session = InventorySession.S0;

        HstQueryCfgSession hstSession = mQueryCfg.getSession();
        switch (hstSession) {

            case S0:
                session = InventorySession.S0;
                break;
            case S1:
                session = InventorySession.S1;
                break;

            case S2:
                session = InventorySession.S2;
                break;

            case S3:
                session = InventorySession.S3;
                break;

            default:
                // Ignored
                break;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventorySession() - [%s]", session);
        }

        return session;
    }

    /**
     * Changes only mQueryCfg and the stored option value. A value not listed leaves mQueryCfg as
     * it was but is still stored.
     */
    public void setInventorySession(InventorySession session) throws ATRfidReaderException {

        switch (session) {
            case S0:
                mQueryCfg.setSession(HstQueryCfgSession.S0);
                break;

            case S1:
                mQueryCfg.setSession(HstQueryCfgSession.S1);
                break;

            case S2:
                mQueryCfg.setSession(HstQueryCfgSession.S2);
                break;

            case S3:
                mQueryCfg.setSession(HstQueryCfgSession.S3);
                break;

            default:
                // Ignored
                break;
        }
        mOptionValues.setCurrentInventorySession(session);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventorySession(%s)", session);
        }
    }

    public InventoryTarget getInventoryTarget() throws ATRfidReaderException {

        InventoryTarget target = InventoryTarget.A;

        // A FlipAB value above 0 means the target alternates between A and B (AB mode);
        // otherwise the query configuration's target applies.
        target = mInvAlg2.getFlipAB() > 0
                                ? InventoryTarget.AB
                                : (mQueryCfg.getTarget() == HstQueryCfgTarget.A
                                        ? InventoryTarget.A : InventoryTarget.B);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryTarget() - [%s]", target);
        }

        return target;
    }

    /**
     * Writes only the shadow objects. The target reaches the module with HST_QUERY_CFG and
     * HST_INV_ALG_PARM_2 at the next command.
     */
    public void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException {

        switch (target) {
            case A:
                mQueryCfg.setTarget(HstQueryCfgTarget.A);
                // A and B clear FlipAB, so getInventoryTarget reports a fixed target.
                mInvAlg2.setFlipAb(0);
                break;
            case B:
                mQueryCfg.setTarget(HstQueryCfgTarget.B);
                mInvAlg2.setFlipAb(0);
                break;
            case AB:
                // Start from A and alternate to cycle through both.
                mQueryCfg.setTarget(HstQueryCfgTarget.A);
                mInvAlg2.setFlipAb(1);
                break;
            default:
                // Ignored
                break;
        }
        mOptionValues.setCurrentInventoryTarget(target);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryTarget(%s)", target);
        }
    }

    public boolean getUseSelectionMask() throws ATRfidReaderException {

        boolean isUse = mInvCfg.isAutoSel();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", isUse);
        }

        return isUse;
    }

    /**
     * Disabling also clears the configuration of all 8 mask slots at once. Enabling only sets
     * AutoSel in the shadow inventory configuration and leaves the slot contents alone.
     */
    public void setUseSelectionMask(boolean enable) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        mInvCfg.setAutoSel(enable);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", enable);
        }

        if(enable == false){
            // Disable all 8 mask slots.
            for(int i=0; i<8; i++) {
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, i);
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
            }
        }
    }

    /**
     * The bit layout of HST_TAGMSK_DESC_CFG is bit 0 enable, bits 1–3 target, bits 4–6 action, bit
     * 7 truncate. Bank, pointer, length and mask data are read only for an enabled slot. A
     * disabled one returns with only those four fields set.
     */
    public SelectionMask6c getSelectionMask(int index) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        SelectionMask6c mask6c = new SelectionMask6c();

        // Select the internal mask slot, then read its configuration register.
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);
        int tmp = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

        mask6c.setUsed((tmp & 0x01) > 0);

        mask6c.setTarget(MaskTargetType.valueOf((tmp>>1) & 0x07));
        mask6c.setAction(MaskActionType.valueOf((tmp>>4) & 0x07));
        mask6c.setTruncate(((tmp>>7) & 0x01) > 0);

        if(mask6c.isUsed()) {
            mask6c.setBank(BankType.valueOf(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_BANK) & 0x03));
            mask6c.setPointer(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_PTR));

            int maskBytes = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_LEN);
            mask6c.setLength(maskBytes & 0xFF);

            // The length is in bits. 20 bits give ceil(20 / 8.0) = 3 bytes, all taken from
            // HST_TAGMSK_0_3.
            maskBytes = (int) Math.ceil(mask6c.getLength() / 8.0);

            short regNum = MacRegister.HST_TAGMSK_0_3.getValue();

            byte[] data = new byte[maskBytes];

            // The mask is stored as 32-bit words; unpack 4 bytes per register read.
            for (int i = 0; i < maskBytes; ++i) {
                if ((i % 4) == 0) {
                    MacRegister reg = MacRegister.valueOf(regNum + (i / 4));
                    tmp = mProtocol.readMacRegister(reg);
                }
                // Lowest byte first: a register value of 0x00030201 yields the bytes 01 02 03.
                data[i] = (byte) (tmp & 0xFF);
                tmp = tmp >> 8;
            }
            mask6c.setMask(HexUtil.toHexString(data, maskBytes));
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getSelectionMask(%d) - [%s]", index, mask6c);
        }

        return mask6c;
    }

    /**
     * Selects the slot, then writes configuration, bank, pointer, length and mask data in that
     * order. A disabled mask clears only the configuration register and leaves bank, pointer and
     * data as they were.
     */
    public void setSelectionMask(int index, SelectionMask6c mask) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        // Select the internal mask slot before writing any of its parameters.
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);

        // When the mask is disabled, clear the descriptor and return immediately.
        if (!mask.isUsed()) {
            mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
            return;
        }

        // Build the descriptor register by packing enable, target, action, and truncate into bits.
        int tmp = (1 & 0x01)
                | ((mask.getTarget().getValue() & 0x07) << 1)
                | ((mask.getAction().getValue() & 0x07) << 4)
                | (((mask.getTruncate() ? 1 : 0) & 0x01) << 7);
        // For example, target 2, action 1 and truncate false give 1 | 2 << 1 | 1 << 4 = 0x15.
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, tmp);

        // Write the memory bank
        tmp = mask.getBank().getValue() & 0x03;
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, tmp);

        // Write the mask start pointer.
        tmp = mask.getPointer();
        // The pointer is written unmasked. Bank and length are masked to 2 and 8 bits.
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, tmp);

        // Write the mask length in bits.
        tmp = mask.getLength() & 0xFF;
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, tmp);

        // Convert the hex-string mask to raw bytes; throw if the string is invalid.
        byte[] data = null;

        try {
            data = HexUtil.toBytes(mask.getMask());
        }
        catch(Exception e){
            ATLog.e(TAG, e, "INFO. %s(%d, [%s]) - Invalid parameter", ATLog.getMethodName(), index, mask);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        int maskBytes = data.length;
        // The buffer holds at most 32 bytes, eight registers. A mask string longer than that makes
        // System.arraycopy throw. Bytes past the string stay 0.
        byte[] temp = new byte[32];
        System.arraycopy(data, 0, temp, 0, data.length);

        // Write the mask
        maskBytes = (int) Math.ceil(tmp / 32.0) * 4;

        // The number of bytes written follows the bit length, not the string. 20 bits give ceil(20
        // / 32.0) × 4 = 4 bytes, one register, and a length of 0 writes no data register. The
        // &0xFF on the length caps this at 32 bytes.
        int ptr = 0;
        short regNum = MacRegister.HST_TAGMSK_0_3.getValue();

        // Pack 4 bytes into each 32-bit register before writing, mirroring the read path.
        for (int i = 0; i < maskBytes; ++i) {

            if ((i % 4) == 0) {
                ptr = 0;
            }

            // Little-endian within each register, matching getSelectionMask. A register is written
            // once its fourth byte is packed. The byte count is a multiple of 4, so no partial
            // register is left out.
            ptr |= ((temp[i] & 0xFF) << (8 * (i % 4)));

            if ((i % 4) == 3) {
                MacRegister reg = MacRegister.valueOf(regNum + (i / 4));
                mProtocol.writeMacRegister(reg, ptr);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setSelectionMask(%d, [%s])", index, mask);
        }
    }

    /**
     * Only enabled slots are added, so list positions need not match slot numbers. If slots 0 and
     * 3 are enabled, the list has two items, and setSelectionMaskList would write them to slots 0
     * and 1.
     */
    public SelectionMask6cList getSelectionMaskList() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        SelectionMask6cList result = new SelectionMask6cList();

        for (int nKey = 0; nKey < 8; ++nKey) {
            mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, nKey);
            int nCfg = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);
            if ((nCfg & 0x01) > 0) {
                SelectionMask6cItem item = new SelectionMask6cItem();
                item.setTarget(MaskTargetType.valueOf((nCfg >> 1) & 0x07));
                item.setAction(MaskActionType.valueOf((nCfg >> 4) & 0x07));
                item.setTruncate(((nCfg >> 7) & 0x01) > 0);
                item.setBank(BankType.valueOf((mProtocol.readMacRegister(MacRegister.HST_TAGMSK_BANK)) & 0x03));
                item.setPointer(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_PTR));
                item.setLength(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_LEN) & 0xFF);

                //  Mask
                int nValue = 0;
                int nLength = (int)Math.ceil(item.getLength() / 8.0d);
                short nBase = MacRegister.HST_TAGMSK_0_3.getValue();
                byte[] arrLocal = new byte[nLength];

                // nValue shifts right by 8 after each byte, so every register yields its bytes
                // lowest first. A fresh register is read every fourth byte.
                for (int nIndex = 0; nIndex < nLength; ++nIndex, nValue >>= 8) {
                    if (nIndex % 4 == 0) {
                        MacRegister nAddr = MacRegister.valueOf(nBase + (nIndex/4));
                        nValue = mProtocol.readMacRegister(nAddr);
                    }
                    arrLocal[nIndex] = (byte)(nValue & 0xFF);
                }
                item.setMask(HexUtil.toHexString(arrLocal, nLength));
                result.add(item);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getSelectionMaskList() - [%s]", result);
        }

        return result;
    }

    /**
     * Item k goes to slot k, and slots from value.size() to 7 are disabled. Items past the eighth
     * are ignored. A null list is only logged, after the MAC state check.
     */
    public void setSelectionMaskList(SelectionMask6cList value) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        if (value == null) {
            ATLog.e(TAG, "ERROR. %s() - parameter is null !!!!", ATLog.getMethodName());
            return;
        }

        for (int nKey = 0; nKey < 8; ++nKey) {

            mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, nKey);

            if (nKey < value.size()) {

                SelectionMask6cItem item = value.get(nKey);

                //  Register (Config)
                int nData = ((item.getTarget().getValue() & 0x07) << 1) |
                            0b01 |
                            ((item.getAction().getValue() & 0x07) << 4) |
                            ((item.getTruncate() ? 1 : 0) << 7);
                // Same bit layout as in setSelectionMask: enable bit 0, target bits 1–3, action
                // bits 4–6, truncate bit 7.
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, nData);

                //  Register (Bank)
                nData = item.getBank().getValue() & 0x03;
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, nData);

                //  Register (Mask Pointer)
                nData = item.getPointer();
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_PTR, nData);

                //  Register (Mask Length)
                nData = (item.getLength() & 0xFF);
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_LEN, nData);

                byte[] arrLocal;
                int nValue = 0;

                try {
                    arrLocal = HexUtil.toBytes(item.getMask());
                }
                catch (Exception e) {

                    ATLog.e(TAG, e, "INFO. %s([%s]) - Failed to convert parameter", ATLog.getMethodName(), value);
                    throw new ATRfidReaderException(ResultCode.InvalidParameter);
                }

                // Unlike setSelectionMask, the register count follows the mask string and not the
                // configured length. 3 bytes give ceil(24 / 32.0) × 4 = 4 bytes, one register. An
                // empty mask writes none.
                int nLength = (int)Math.ceil((arrLocal.length * 8.0d) / 32.0d) * 4;
                byte[] arrTarget = new byte[nLength];

                System.arraycopy(arrLocal, 0, arrTarget, 0, arrLocal.length);

                short nBase = MacRegister.HST_TAGMSK_0_3.getValue();

                for (int nIndex = 0; nIndex < arrTarget.length; ++nIndex) {

                    int nMod = nIndex % 4;
                    if (nMod == 0) {
                        nValue = 0;
                    }
                    nValue |= (arrTarget[nIndex] & 0xFF) << (nMod * 8);
                    if (nMod == 3) {
                        MacRegister nAddr = MacRegister.valueOf(nBase + (nIndex/4));
                        mProtocol.writeMacRegister(nAddr, nValue);
                    }
                }
            } else {

                //  CFG
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setSelectionMaskList([%s])", value);
        }

    }

    /**
     * Reads the band code from OEM address 172 (0xAC), where setGlobalBand stores it. Any
     * exception in the read or the conversion returns Vietnam instead of throwing. Only a failed
     * MAC state check throws.
     */
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        GlobalBandType result;

        try {
            result = GlobalBandType.valueOf(mProtocol.readOemData(172));
        }
        catch (Exception e) {

            ATLog.e(TAG, e, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

            //  fallback when the stored band can't be read
            return GlobalBandType.Vietnam;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getGlobalBand() - [%s]", result);
        }

        return result;
    }

    /**
     * Stores the band code at OEM 0xAC and rewrites the 50 channel slots from OEM 0xBC, three
     * words each: a flag at 0xBC + 3i, a frequency word at +1 and the fixed 0x14070100 at +2. Each
     * write is read back. A mismatch is logged and makes the result false, but the remaining
     * writes still happen. An unknown band throws InvalidParameter before any OEM write.
     */
    public boolean setGlobalBand(GlobalBandType value) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        boolean OEM = true;

        //  OEM 값 적용
        int[] value_cnt = new int[50];

        int i = 0;
        int k = 0;
        Random rnd = new Random();
        int R_num = 0;
        int Is_duplicate = 0;

        int OEM_Region_Freq_SWHS = 0; // OEM 영역 저장내용
        int OEM_Region_Freq_Channel = 0; // OEM 영역 저장내용

        // Per-band inputs for each frequency word: the first channel value, the step per channel,
        // the number of channels, and a value shifted into bits 16 and up. The initial values are
        // overwritten by every switch case that does not throw.
        int Freq_Start_F =3611;// 시작주파수
        int Freq_ChannS  = 2;
        int Freq_MaxC = 50;  // 채널수
        int Freq_SW_HS = 60;
        int Freq_Shom = 0; // OEM 영역 저장내용

        int AA;
        int recv;

        int islbt;

        int Set_Freq;

        switch(value) {
            case NorthAmerica:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Chile_0_5W:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Chile_1W:
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case China:
                Freq_Start_F = 7365;
                Freq_ChannS = 2;
                Freq_MaxC = 16;
                Freq_SW_HS = 48;
                break;

            case Taiwan:
                Freq_Start_F = 3689;
                Freq_ChannS = 2;
                Freq_MaxC = 12;
                Freq_SW_HS = 24;
                break;

            case Malaysia:
                Freq_Start_F = 3677;
                Freq_ChannS = 2;
                Freq_MaxC = 8;
                Freq_SW_HS = 24;
                break;

            case Hongkong:
                Freq_Start_F = 3680;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 24;
                break;

            case Brazil: // 브라질
                Freq_Start_F = 3611;
                Freq_ChannS = 2;
                Freq_MaxC = 50;
                Freq_SW_HS = 24;
                break;

            case Europe: // 유럽 베이직
                Freq_Start_F = 8657;
                Freq_ChannS = 6;
                Freq_MaxC = 4;
                Freq_SW_HS = 60;
                break;

            case Europe_B1: // 유럽 베이직1
                Freq_Start_F = 8651;
                Freq_ChannS = 2;
                Freq_MaxC = 3;
                Freq_SW_HS = 60;
                break;

            case Europe_B2: // 유럽 베이직2
                Freq_Start_F = 8657;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 60;
                break;

            case Europe_B3: // 유럽 베이직3
                Freq_Start_F = 8677;
                Freq_ChannS = 2;
                Freq_MaxC = 2;
                Freq_SW_HS = 60;
                break;

            case India: // 인도
                Freq_Start_F = 8651;
                Freq_ChannS = 6;
                Freq_MaxC = 4;
                Freq_SW_HS = 60;
                break;

            // The Japan bands also write OEM 0xAB inside the switch: 0x3F for Japan1W and 0x00 for
            // the two low-power bands. These writes are not read back.
            case Japan1W: // 고출력  (1W)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 21;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x3F;
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Japan250mW: // 저출력 (250mW)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 34;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x00;
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Japan125mW: // 저출력  (125mW)
                Freq_Start_F = 9168;
                Freq_ChannS = 2;
                Freq_MaxC = 34;
                Freq_SW_HS = 60;

                OEM_Region_Freq_SWHS  = 0x00;
                mProtocol.writeOemData(0xAB, OEM_Region_Freq_SWHS);

                break;

            case Newzealand: // 뉴질랜드
                Freq_Start_F = 3689;
                Freq_ChannS = 2;
                Freq_MaxC = 11;
                Freq_SW_HS = 24;
                break;

            case Australia: // 호주
                Freq_Start_F = 3681;
                Freq_ChannS = 2;
                Freq_MaxC = 12;
                Freq_SW_HS = 24;
                break;

            case Philippines:	// 필리핀
                Freq_Start_F = 3673;
                Freq_ChannS = 2;
                Freq_MaxC = 4;
                Freq_SW_HS = 24;
                break;

            case Singapore:	// 싱가포르
            case Thailand:    // 태국
            case Vietnam:    // 베트남
                Freq_Start_F = 3681;
                Freq_ChannS = 2;
                Freq_MaxC = 10;
                Freq_SW_HS = 24;
                break;

            case Indonesia:	// 인도네시아
                Freq_Start_F = 3693;
                Freq_ChannS = 2;
                Freq_MaxC = 4;
                Freq_SW_HS = 24;
                break;

            case Israel: // 이스라엘
                Freq_Start_F = 3665;
                Freq_ChannS = 2;
                Freq_MaxC = 1;
                Freq_SW_HS = 24;
                break;

            case Morocco: // 모로코
                Freq_Start_F = 8677;
                Freq_ChannS = 2;
                Freq_MaxC = 2;
                Freq_SW_HS = 60;
                break;

            case Uruguay: // 우루과이
                Freq_Start_F = 3665;
                Freq_ChannS = 2;
                Freq_MaxC = 23;
                Freq_SW_HS = 24;
                break;

            case Peru: // 페루
            case Colombia: // 콜롬비아
                Freq_Start_F = 3661;
                Freq_ChannS = 2;
                Freq_MaxC = 25;
                Freq_SW_HS = 24;
                break;

            case Peru_Test: // 페루 시험용
                Freq_Start_F = 3649;
                Freq_ChannS = 2;
                Freq_MaxC = 28;
                Freq_SW_HS = 24;
                break;

            case SouthAfrica: // 남아프리카공화국
                Freq_Start_F = 9156;
                Freq_ChannS = 2;
                Freq_MaxC = 17;
                Freq_SW_HS = 60;
                break;

            case Korea:	// 한국
                Freq_Start_F = 9173;
                Freq_ChannS = 6;
                Freq_MaxC = 6;
                Freq_SW_HS = 60;
                break;

            default:

                ATLog.e(TAG, String.format("ERROR. %s(%s) - invalid parameter", ATLog.getMethodName(), value));
                throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Written before any channel slot, so the band code changes even if later read-backs fail.
        mProtocol.writeOemData(0xAC, value.getValue());

        // Non-Japan bands get a random channel order. The Japan bands use the fixed layout in the
        // final else.
        if (value != GlobalBandType.Japan125mW && value != GlobalBandType.Japan1W && value != GlobalBandType.Japan250mW) {

            // 사용하지 않는 칸은 255
            for (i = 0; i < 50; i++) {
                value_cnt[i] = 255;
            }

            // 0 ~ Freq_MaxC-1 채널을 중복 없이 무작위 순서로 배치
            for (i = 0; i < Freq_MaxC; i++) {

                Is_duplicate = 0;

                // Builds a random permutation of 0 to Freq_MaxC − 1 in value_cnt. A repeated pick
                // redoes the same position through i--, and unused slots keep 255. With Freq_MaxC
                // 4, the result could be 2, 0, 3, 1, followed by 255 in every other slot.
                R_num = rnd.nextInt(50) % Freq_MaxC;

                for (k = 0; k < i; k++) {
                    if ( value_cnt[k] == R_num ) {
                        Is_duplicate = 1;
                        break;
                    }
                }

                if (Is_duplicate == 1) {
                    i--;
                } else {
                    value_cnt[i] = R_num;
                }
            }

            // Brazil uses all 50 slots, so there are no 255 entries. Entries 10 to 24 get flag 1
            // and no frequency words. All other entries get flag 3 plus both words. 0xBD + 3i is
            // the same address as 0xBC + 3i + 1 in the other branches.
            if ( value == GlobalBandType.Brazil ) {

                // 브라질: 10 ~ 24 채널은 주파수를 설정하지 않는다
                for ( int ii = 0 ; ii < 50 ; ii++) {

                    islbt = 3;

                    if ( value_cnt[ii] > 9 && value_cnt[ii] < 25 ) {
                        islbt = 1;
                    }

                    mProtocol.writeOemData(0xBC + (ii*3), islbt);

                    recv = mProtocol.readOemData(0xBC + (ii*3));

                    if (recv != islbt ) {
                        ATLog.e(TAG, String.format("ERROR. %s() -Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (ii*3), islbt, recv));
                        OEM = false;
                    }

                    if ( value_cnt[ii] <= 9 || value_cnt[ii] >= 25 ) {

                        // The frequency word is Freq_Start_F + Freq_ChannS × channel, with
                        // Freq_SW_HS ORed in at bit 16.
                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[ii]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBD + (ii*3), Set_Freq);

                        recv = mProtocol.readOemData(0xBD + (ii*3));

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBD + (ii*3), Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBD + (ii*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBD + (ii*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBD + (ii*3)+1, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }

            } else if (value != GlobalBandType.Chile_1W && value != GlobalBandType.Chile_0_5W) {

                // For the remaining bands, unused slots (255) get flag 1 only. Used slots get flag
                // 3, the frequency word and the fixed word.
                for (i = 0; i < 50; i++) {

                    if (value_cnt[i] == 255 ) {
                        AA = 1;
                    } else {
                        AA = 3;
                    }

                    mProtocol.writeOemData(0xBC + (i*3), AA);

                    recv = mProtocol.readOemData(0xBC + (i*3));

                    if (recv != AA ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3), AA, recv));
                        OEM = false;
                    }

                    if (value_cnt[i] != 255 ) {

                        // For Korea and channel 2: 9173 + 6 × 2 = 9185 (0x23E1). ORed with 60 <<
                        // 16 (0x3C0000), this gives 0x003C23E1.
                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC + (i*3) + 1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC + (i*3) + 1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, Set_Freq, recv));
                            OEM = false;
                        }

                        // 0xBE is slot 0's fixed word. At i = 0 it gets 0x14070300 and the write
                        // just below replaces it with 0x14070100. Each later used slot sets
                        // 0x14070300 again, so for Europe and India that value remains after the
                        // loop.
                        if ( value == GlobalBandType.Europe || value == GlobalBandType.India ) {
                            mProtocol.writeOemData(0xBE, 0x14070300);
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC + (i*3) + 2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC + (i*3) + 2);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }

            } else { //칠레 채널 설정

                // Chile uses all 50 slots. For Chile_1W, channels 0–20 and 33–44 get flag 1, while
                // 21–32 and 45–49 get flag 3 with both frequency words. For Chile_0_5W, 0–24 get
                // flag 1 and 25–49 get flag 3 with both words.
                for( i= 0 ; i < 50 ; i++) {

                    AA = 0;

                    if (value == GlobalBandType.Chile_1W) {

                        if ((value_cnt[i] >= 0 && value_cnt[i] < 21) || (value_cnt[i] > 32 && value_cnt[i] < 45)) {
                            AA = 0x01;
                        } else {
                            AA = 0x03;
                        }

                    } else if ( value == GlobalBandType.Chile_0_5W ) {
                        if (value_cnt[i] >= 0 && value_cnt[i] < 25 ) {
                            AA = 0x01;
                        } else {
                            AA = 0x03;
                        }
                    }

                    mProtocol.writeOemData(0xBC+(i*3), AA);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != AA ) {
                        ATLog.e(TAG, String.format("ERROR. %s() -Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i * 3), AA, recv));
                        OEM = false;
                    }

                    if (( (value_cnt[i] >= 21 && value_cnt[i] <= 32) || (value_cnt[i] >= 45 && value_cnt[i] <= 49) )
                            && (value == GlobalBandType.Chile_1W)) {
                        // OEM 영역 저장내용
                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);
                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC+(i*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC+(i*3)+1, Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC+(i*3)+2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+2);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC+(i*3)+2, Set_Freq, recv));
                            OEM = false;
                        }

                    } else if ( ((value_cnt[i] >= 25 && value_cnt[i] <= 49) || (value_cnt[i] >= 45 && value_cnt[i] <= 49) )
                            && (value == GlobalBandType.Chile_0_5W) ) {

                        Set_Freq = Freq_Start_F + (Freq_ChannS * value_cnt[i]);

                        Set_Freq = Set_Freq | (Freq_SW_HS<<16);

                        mProtocol.writeOemData(0xBC+(i*3)+1, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+1);

                        if (recv != Set_Freq ) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, Set_Freq, recv));
                            OEM = false;
                        }

                        Set_Freq = 0x14070100;

                        mProtocol.writeOemData(0xBC+(i*3)+2, Set_Freq);

                        recv = mProtocol.readOemData(0xBC+(i*3)+2);

                        if (recv != Set_Freq) {
                            ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, Set_Freq, recv));
                            OEM = false;
                        }
                    }
                }
            }

        } else {

            // 일본: 고정된 채널 배치
            for (i= 0 ; i < 50 ; i++) {
                // Slot i is enabled only when i < Freq_MaxC and i is 0, 6, 12 or 18–33, and its
                // frequency uses i itself. Japan1W (21 channels) enables 0, 6, 12, 18, 19 and 20.
                // The two low-power bands (34 channels) enable 19 slots. Every other slot gets
                // flag 1.
                if ( i < Freq_MaxC
                && ( i == 0
                || i == 6
                || i == 12
                || i == 18
                || i == 19
                || i == 20
                || i == 21
                || i == 22
                || i == 23
                || i == 24
                || i == 25
                || i == 26
                || i == 27
                || i == 28
                || i == 29
                || i == 30
                || i == 31
                || i == 32
                || i == 33 ) ) {
                    mProtocol.writeOemData(0xBC+(i*3), 3);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != 3 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}",ATLog.getMethodName(), 0xBC + (i*3), 3, recv));
                        OEM = false;
                    }

                    // OEM 영역 저장내용
                    Freq_Shom = Freq_Start_F + (Freq_ChannS * i);
                    OEM_Region_Freq_Channel = Freq_Shom | (Freq_SW_HS << 16);

                    mProtocol.writeOemData(0xBC+(i*3) + 1, OEM_Region_Freq_Channel);

                    recv = mProtocol.readOemData(0xBC+(i*3) +1);

                    if (recv != OEM_Region_Freq_Channel ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 1, OEM_Region_Freq_Channel, recv));
                        OEM = false;
                    }

                    mProtocol.writeOemData(0xBC+(i*3) + 2, 0x14070100);

                    recv = mProtocol.readOemData(0xBC+(i*3) + 2);

                    if (recv != 0x14070100 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}", ATLog.getMethodName(), 0xBC + (i*3) + 2, 0x14070100, recv));
                        OEM = false;
                    }

                } else {
                    mProtocol.writeOemData(0xBC+(i*3), 1);

                    recv = mProtocol.readOemData(0xBC+(i*3));

                    if (recv != 1 ) {
                        ATLog.e(TAG, String.format("ERROR. %s() - Invalid Value : [x%X] {x%X ,x%X}",ATLog.getMethodName(), 0xBC + (i*3), 1, recv));
                        OEM = false;
                    }
                }
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, String.format("INFO. setGlobalBand(%s)", value));
        }

        // true only if every read-back matched what was written.
        return OEM;
    }

	// Pads the string on the right with '0' up to 8 characters
	private String PadRight(String str) {
		int iOriLen = str.length();
		// A string of 8 or more characters comes back unchanged, because the loop count 8 − length
		// is then zero or negative.
		for (int i = 0; i < 8 - iOriLen; i++) {
			str = str + "0";
		}
		return str;
	}

	/**
	 * Throws Busy while any command other than CMD_CWON is in flight, and returns false if the MAC
	 * state check fails. Both command fields are updated before beginCommand, so getAction reports
	 * the new command even before onCommandBegin runs.
	 */
	private synchronized boolean requestCommand(MacCommand command)
			throws ATRfidReaderException {

		if (mLastCommand != MacCommand.CMD_NONE && mLastCommand != MacCommand.CMD_CWON) {
			ATLog.e(TAG, "ERROR. %s(%s) - busy [%s]", ATLog.getMethodName(),
					command, mLastCommand);
			throw new ATRfidReaderException(ResultCode.Busy);
		}

		if (!checkMacState()) {
			ATLog.e(TAG, "ERROR. %s()- Fail state !!", ATLog.getMethodName());
			return false;
		}
		mPrevCommand = mLastCommand;
		mLastCommand = command;
		synchronized (mProtocol) {
			mProtocol.beginCommand(command);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. requestCommand(%s)", command);
		}

		return true;
	}

	/**
	 * Called only from onCommandEnd's retry thread. It throws Busy if no command is recorded. A
	 * failed state check is only logged and the restart still goes ahead. After a cancel, the
	 * command is not sent again.
	 */
	private synchronized void retryCommand() throws ATRfidReaderException {

		if (mLastCommand == MacCommand.CMD_NONE) {
			ATLog.e(TAG, "ERROR. %s() - busy [%s]", ATLog.getMethodName(),
					mLastCommand);
			throw new ATRfidReaderException(ResultCode.Busy);
		}

		if (!checkMacState()) {
			ATLog.e(TAG, "ERROR. %s()- Fail state !!", ATLog.getMethodName());
		}

		if (!mIsCanceled) {
			mProtocol.beginCommand(mLastCommand);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. retryCommand() - [%s]", mLastCommand);
		}
	}

	/**
	 * The channel table is built on first use and reused afterwards. A failed build is reported as
	 * InvalidInstance.
	 */
	public int getFreqChannelCount() throws ATRfidReaderException {
		if (mFreqChannels == null) {
			try {
				getFreqChannel();
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, e, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
				throw new ATRfidReaderException(ResultCode.InvalidInstance);
			}
		}
		int ret = mFreqChannels.length;

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getFreqChannelCount() - [%d]", ret);
		}

		return ret;
	}

	/**
	 * ch is a position in the frequency-sorted table, not a hardware slot. An index outside the
	 * table throws InvalidParameter.
	 */
	public boolean isUseFreqChannel(int ch) throws ATRfidReaderException {
		if (mFreqChannels == null) {
			try {
				getFreqChannel();
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. %s(%d) - Failed to execute",
						ATLog.getMethodName(), ch);
				throw new ATRfidReaderException(ResultCode.InvalidInstance);
			}
		}

		if (ch >= mFreqChannels.length || ch < 0) {
			ATLog.e(TAG, "ERROR. %s(%d) - Failed to invalid parameter",
					ATLog.getMethodName(), ch);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		boolean ret = mFreqChannels[ch].isUse();

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. isUseFreqChannel(%d) - [%s]", ch, ret);
		}
		return ret;
	}

	/**
	 * Maps ch to its hardware slot, writes the enable bit and reads it back. The cached flag
	 * changes only if the read-back matches. A mismatch is only logged and no error is thrown.
	 */
	public void setUseFreqChannel(int ch, boolean use)
			throws ATRfidReaderException {
		if (mFreqChannels == null) {
			try {
				getFreqChannel();
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, "ERROR. %s(%d, %s) - Invalid Instance",
						ATLog.getMethodName(), ch, use);
				throw new ATRfidReaderException(ResultCode.InvalidInstance);
			}
		}

		if (ch >= mFreqChannels.length || ch < 0) {
			ATLog.e(TAG, "ERROR. %s(%d, %s) - Failed to invalid parameter",
					ATLog.getMethodName(), ch, use);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		int slot = mFreqChannels[ch].getSlot();

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setUseFreqChannel - Index[%d], Ch[%d]", ch, slot);
		}

		mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, slot);
		mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_CFG,
				((use == true) ? 1 : 0));
		int nUse = ((use == true) ? 1 : 0);

		if (mProtocol.readMacRegister(MacRegister.HST_RFTC_FRQCH_CFG) == nUse) {
			mFreqChannels[ch].setUse(use);
		} else {
			ATLog.e(TAG, "ERROR. %s() - Failed to execute(%d, %s)",
					ATLog.getMethodName(), ch, use);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setUseFreqChannel(%d, %s)", ch, use);
		}
	}

	/**
	 * Returns the cached value from the first table build. It is not read again from the module.
	 */
	public int getChannelFreq(int ch) throws ATRfidReaderException {
		if (mFreqChannels == null) {
			try {
				getFreqChannel();
			} catch (ATRfidReaderException e) {
				ATLog.e(TAG, e, "ERROR. %s(%d) - Invalid Instance",
						ATLog.getMethodName(), ch);
				throw new ATRfidReaderException(ResultCode.InvalidInstance);
			}
		}

		if (ch >= mFreqChannels.length || ch < 0) {
			ATLog.e(TAG, "ERROR. %s(%d) - Failed to invalid parameter",
					ATLog.getMethodName(), ch);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		int ret = mFreqChannels[ch].getFrequency();

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getChannelFreq(%d) - [%d]", ch, ret);
		}
		return ret;
	}

	/**
	 * Returns false and logs when the protocol write fails. The value is not read back.
	 */
	public boolean writeOemData(int nAddress, int nValue) {

		if (!mProtocol.writeOemData(nAddress, nValue)) {
			ATLog.e(TAG, "ERROR. %s(0x%08X, %d) - Failed to execute",
					ATLog.getMethodName(), nAddress, nValue);
			return false;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. writeOemData(0x%08X, %d)", nAddress, nValue);
		}
		return true;
	}

	public boolean writeOemData(int nAddress, int[] nValue) {

		if (!mProtocol.writeOemData(nAddress, nValue)) {
			ATLog.e(TAG, "ERROR. %s(0x%08X, [%s]) - Failed to execute",
					ATLog.getMethodName(), nAddress,
					StringUtil.getIntArray(nValue));
			return false;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. writeOemData(0x%08X, [%s])", nAddress,
					StringUtil.getIntArray(nValue));
		}
		return true;
	}

	/**
	 * A negative value from the protocol means failure and is returned as it is.
	 */
	public int readOemData(int nAddress) {

		int nRet = -1;

		nRet = mProtocol.readOemData(nAddress);

		if (nRet < 0) {
			ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to execute",
					ATLog.getMethodName(), nAddress);
			return nRet;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", nAddress, nRet);
		}

		return nRet;
	}

	/**
	 * Returns the protocol's array unchanged. The log formats it with StringUtil.getIntArray.
	 */
	public int[] readOemData(int nAddress, int nLength) {
		int[] nRet = mProtocol.readOemData(nAddress, nLength);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. readOemData(0x%08X, %d) - [%s]", nAddress,
					nLength, StringUtil.getIntArray(nRet));
		}
		return nRet;
	}

	/**
	 * Logs the selected profile's registers and returns nothing. Masked fields are logged without
	 * shifting: a set TRext bit logs as 2, and the RSSI fields keep their bit positions. The
	 * profile selection stays in HST_RFTC_PROF_SEL afterwards.
	 */
	public void dumpLinkProfileInfo(int nLinkProfile)
			throws ATRfidReaderException {
		int nValue = 0;

		// Valid profiles run from 0 to mMaxLinkProfile - 1. If the count is 0, every index is
		// rejected.
		if (nLinkProfile < 0 || nLinkProfile >= mMaxLinkProfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), nLinkProfile, mMaxLinkProfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}
		// Select the link profile to read
		mProtocol.writeMacRegister(MacRegister.HST_RFTC_PROF_SEL, nLinkProfile);

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_ID_HIGH);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - ID High [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_ID_LOW);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - ID Low [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_PROTOCOL);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - PROTOCOL [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_R2TMODTYPE);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - R2TMODTYPE [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_TARI);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TARI [%d]",
					nLinkProfile, nValue);
		}
		nValue = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_X);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - X [%d]",
					nLinkProfile, nValue);
		}
		nValue = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_PW);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - PW [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_RTCAL);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RTCAL [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_TRCAL);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TRCAL [%d]",
					nLinkProfile, nValue);
		}
		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_DIVIDERATIO);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - DR [%d]",
					nLinkProfile, (nValue & 0x0001));
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TRext [%d]",
					nLinkProfile, (nValue & 0x0002));
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_MILLERNUM);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - MILLER NUM [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_T2RLINKFREQ);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - T2RLINKFREQ [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol.readMacRegister(MacRegister.MAC_RFTC_PROF_RXDELAY);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - RXDELAY [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_MINTOTT2DELAY);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - MINTOTT2DELAY [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_TXPROPDELAY);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. dumpLinkProfileInfo(%d) - TXPROPDELAY [%d]",
					nLinkProfile, nValue);
		}

		nValue = mProtocol
				.readMacRegister(MacRegister.MAC_RFTC_PROF_RSSIAVECFG);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Normal Wide Band [%d]",
					nLinkProfile, nValue & 0x0007);
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Normal Narrow Band [%d]",
					nLinkProfile, nValue & 0x0038);
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime RSSI [%d]",
					nLinkProfile, nValue & 0x0040);
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime WB [%d]",
					nLinkProfile, nValue & 0x0380);
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - Realtime NB [%d]",
					nLinkProfile, nValue & 0x1C00);
			ATLog.i(TAG,
					"INFO. dumpLinkProfileInfo(%d) - RSSIAVECFG - AVG SHIFT ON TIMEOUT [%d]",
					nLinkProfile, nValue & 0xE000);
		}
	}

	/**
	 * Both values are set once by getModuleInfo and never read from the module here.
	 */
	public boolean isUseLinkProfile() throws ATRfidReaderException {
		return mIsUseLinkProfile;
	}

	public int getLinkProfileCount() throws ATRfidReaderException {
		return mMaxLinkProfile;
	}

	/**
	 * Read from the module on each call, with no range check.
	 */
	public int getActiveLinkProfile() throws ATRfidReaderException {
		int nValue = 0;
		nValue = mProtocol
				.readMacRegister(MacRegister.HST_RFTC_ACTIVE_PROFILE);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getActiveLinkProfile() - [%d]", nValue);
		}

		return nValue;
	}

	/**
	 * Writes the profile, sends CMD_UPDATELINKPROFILE, and reads the active profile back to
	 * compare. The first failing step sets false and skips the rest.
	 */
	public boolean setActiveLinkProfile(int linkprofile)
			throws ATRfidReaderException {
		boolean bRet = true;

		if (linkprofile < 0 || linkprofile >= mMaxLinkProfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, mMaxLinkProfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		if (!mProtocol.writeMacRegister(
				MacRegister.HST_RFTC_CURRENT_PROFILE, linkprofile)) {
			ATLog.e(TAG, "ERROR. %s(%d) - Failed to execute",
					ATLog.getMethodName(), linkprofile);
			bRet = false;
		} else if (!mProtocol
				.writeCommand(MacCommand.CMD_UPDATELINKPROFILE)) {
			ATLog.e(TAG, "ERROR. %s(%d) - Failed to update !!!",
					ATLog.getMethodName(), linkprofile);
			bRet = false;
		} else {
			int nCurrentLinkProfile = getActiveLinkProfile();

			if (nCurrentLinkProfile != linkprofile) {
				ATLog.e(TAG, "ERROR. %s(%d) - Miss-matching [%d]",
						ATLog.getMethodName(), linkprofile,
						nCurrentLinkProfile);

				bRet = false;
			}
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setActiveLinkProfile(%d) - [%s]",
					linkprofile, bRet);
		}

		return bRet;
	}

	/**
	 * linkprofile is only range-checked. The result is bit 0 of OEM 0x8C, whatever index is
	 * passed.
	 */
	public int getUseDefaultLinkProfile(int linkprofile)
			throws ATRfidReaderException {
		int nValue = 0;
		if (linkprofile < 0 || linkprofile >= mMaxLinkProfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, mMaxLinkProfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		nValue = (mProtocol.readOemData(0x8C) & 0x01);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG,
					"INFO. getIsUseDefaultLinkProfile(%d) - [%d]",
					linkprofile, nValue);
		}

		return nValue;
	}

	/**
	 * Packs the profile above bit 8 and adds enabled in the low bits, so profile 2 with enabled 1
	 * gives 0x201 (513). The word is read back and must match exactly. getUseDefaultLinkProfile
	 * returns bit 0 of this same word.
	 */
	public boolean setDefaultLinkProfile(int linkprofile, int enabled)
			throws ATRfidReaderException {
		boolean bResult = true;
		int nValue = (linkprofile << 8) + (enabled);

		if (linkprofile < 0 || linkprofile >= mMaxLinkProfile) {
			ATLog.e(TAG, "ERROR. %s(%d, %d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, enabled,
					mMaxLinkProfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		if (mProtocol.writeOemData(0x8c, nValue)) {
			int nCurrentValue = mProtocol.readOemData(0x8c);

			if (nValue != nCurrentValue) {
				ATLog.e(TAG,
						"ERROR. %s(%d, %d) - Failed to update [%d, %d]",
						ATLog.getMethodName(), linkprofile, enabled, nValue,
						nCurrentValue);
				bResult = false;
			}
		} else {
			ATLog.e(TAG,
					"ERROR. %s(%d , %d) - Failed to execute [%d, %d]",
					ATLog.getMethodName(), linkprofile, enabled, nValue, 0);
			bResult = false;
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d) - [%s]",
					linkprofile, bResult);
		}
		return bResult;
	}

	public boolean isSupport6cV2() {
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. isSupport6cV2() - [%s]", mIs6CGen2V2);
		}
		return mIs6CGen2V2;
	}

    /**
     * Lowers the cap for some bands and never raises it above defaultMaxTXPower. A Japan125mW
     * module with a default of 300 gets 210. If getGlobalBand throws, the default stays. A band it
     * cannot read comes back as Vietnam, which also keeps the default.
     */
    private int getMaxRfPower(int defaultMaxTXPower) {

        int maxTXPower = defaultMaxTXPower;

        try {

            GlobalBandType globalBand = getGlobalBand();
            switch (globalBand) {
                case Chile_0_5W:
                case Japan250mW:
                    maxTXPower = 240;
                    break;

                case Chile_1W:
                case Philippines:
                case Morocco:
                case Europe_B3:
                    maxTXPower = 270;
                    break;

                case Japan125mW:
                    maxTXPower = 210;
                    break;

                case Europe_B1:
                    maxTXPower = 200;
                    break;

                default:
                    maxTXPower = defaultMaxTXPower;
                    break;
            }

        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s() - Failed to get data", ATLog.getMethodName());
            maxTXPower = defaultMaxTXPower;
        }

        if (maxTXPower > defaultMaxTXPower) {
            maxTXPower = defaultMaxTXPower;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getMaxRfPower() - Max Power : [%d]", maxTXPower);
        }

        return maxTXPower;
    }

    /**
     * Fills the name strings, version strings, power range, link-profile count and V2 support.
     * Target build 2 gives four link profiles and may enable V2. Target build 3 gives one profile
     * and a name that depends on the device type. Otherwise the power range, profile count and V2
     * flag keep their earlier values and the module name stays empty.
     */
    private void getModuleInfo() throws ATRfidReaderException {
        // Waits 500 ms before the first read.
        SysUtil.sleep(500L);

        String moduleName = "";

        mSerialNo = "";
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Serial No : [%s]", mSerialNo);
        }

        mManufacturerName = mProtocol.getOemStringMFG();
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Manufacturer [%s]", mManufacturerName);
        }

        mProductName = mProtocol.getOemStringProduct();
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Product [%s]", mProductName);
        }

        mMacVersionCode = mProtocol.readMacRegister(MacRegister.MAC_VER);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Mac Ver : [x%08X]", mMacVersionCode);
        }

        mTargetBuild = mProtocol.readMacRegister(MacRegister.MAC_INFO) & 0x0F;
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Target Info : [%d]", mTargetBuild);
        }

        if (mSerialNo.startsWith("IDRO900MI") || (2 == mTargetBuild)) {
            int maxTXPower = getMaxRfPower(300);

            mPowerRange = new RangeValue(0, maxTXPower);
            mMaxLinkProfile = 4;
            mIsUseLinkProfile = true;

            if (mManufacturerName.startsWith("ATID")) {
                // Versions compare as packed integers because the first part sits in the top byte,
                // so 0x05090402 is greater than 0x03090401. V2 support is enabled only under the
                // manufacturer prefix check around it.
                if (mMacVersionCode >= 0x05090402 || mMacVersionCode >= 0x03090401) {
                    mIs6CGen2V2 = true;
                }

                if (GlobalData.isLog(2)) {
                    ATLog.i(TAG, "INFO. getModuleInfo() - mIs6CGen2V2 : [%s]", mIs6CGen2V2);
                }
            }

            moduleName = "AT900MI";

        } else if (mSerialNo.startsWith("ImpinjSerialNum01") || mSerialNo.startsWith("ATM500S-1") || (3 == mTargetBuild)) {
            if (ATDeviceManager.getDeviceType() == ATDeviceType.XCRF1003) {
                moduleName = "XC1003-1";
            } else {
                moduleName = "AT500S-1";
            }

            int maxTXPower = getMaxRfPower(300);

            mPowerRange = new RangeValue(0, maxTXPower);
            mMaxLinkProfile = 1;
            mIsUseLinkProfile = false;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Module Name : [%s]", moduleName);
        }

        mMacVersion = String.format(Locale.US, "%s v%d.%d.%d.%d", moduleName,
                (mMacVersionCode >> 24) & 0xFF,
                (mMacVersionCode >> 16) & 0xFF,
                (mMacVersionCode >> 8) & 0xFF,
                (mMacVersionCode >> 0) & 0xFF);

        // OEM word 11 is formatted the same way, one byte per part, most significant first.
        int oemVersion = mProtocol.readOemData(11);
        mOemVersion = String.format(Locale.US, "%d.%d.%d.%d",
                (oemVersion >> 24) & 0xFF,
                (oemVersion >> 16) & 0xFF,
                (oemVersion >> 8) & 0xFF,
                (oemVersion) & 0xFF);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - OEM Version : [%s]", mOemVersion);
        }

        int blVersion = mProtocol.readMacRegister(MacRegister.MAC_BL_VER);
        mBLVersion = String.format(Locale.US, "%d.%d.%d.%d",
                (blVersion >> 24) & 0xFF,
                (blVersion >> 16) & 0xFF,
                (blVersion >> 8) & 0xFF,
                (blVersion) & 0xFF);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Bootloader Version : [%s]", mBLVersion);
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Version : [%s]", mMacVersion);
        }
    }

    /**
     * Loads dwell time, inventory count and power level from the antenna descriptor registers. The
     * power level is clamped into mPowerRange, which getModuleInfo must already have set. Antenna
     * cycles are fixed to 0xFFFF, not read.
     */
    private void getAntennaInfo() throws ATRfidReaderException {
        mAntCycles = 0xFFFF;
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaInfo() - Antenna Cycles : [0x%08X]", mAntCycles);
        }

        mDWellTime = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_DWELL);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaInfo() - DWell Time : [%d]", mDWellTime);
        }

        mInvCount = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_INV_CNT);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaInfo() - Inventory Count : [0x%08X]", mInvCount);
        }

        mPowerLevel = mProtocol.readMacRegister(MacRegister.HST_ANT_DESC_RFPOWER);
        if (mPowerLevel > mPowerRange.getMax()) {
            mPowerLevel = mPowerRange.getMax();
        }

        if (mPowerLevel < mPowerRange.getMin()) {
            mPowerLevel = mPowerRange.getMin();
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaInfo() - Power Level : [%d]", mPowerLevel);
        }
    }

    /**
     * Copies the module's query, inventory and algorithm registers into the shadow objects, then
     * forces the selector to All in the shadow only. HST_INV_SEL is read but only logged.
     */
    private void getInventoryInfo() throws ATRfidReaderException {
        // Query Configuration
        int queryCfgValue = mProtocol.readMacRegister(MacRegister.HST_QUERY_CFG);
        mQueryCfg.setValue(queryCfgValue);
        mQueryCfg.setSel(HstQueryCfgSel.All);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - Query Config : [%s] [0x%08X]", mQueryCfg, mQueryCfg.getValue());
        }

        // Inventory Configuration
        int invCfgValue = mProtocol.readMacRegister(MacRegister.HST_INV_CFG);
        mInvCfg.setValue(invCfgValue);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Config : [%s] [0x%08X]", mInvCfg, mInvCfg.getValue());
        }

        // Inventory Select
        int invAlgSel = mProtocol.readMacRegister(MacRegister.HST_INV_SEL);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Sel : [%s] [0x%08X]", invAlgSel, invAlgSel);
        }

        // Inventory Algorithm 0
        int invAlg0Value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_0);
        mInvAlg0.setValue(invAlg0Value);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
        }

        // Inventory Algorithm 2
        int invAlg2Value = mProtocol.readMacRegister(MacRegister.HST_INV_ALG_PARM_2);
        mInvAlg2.setValue(invAlg2Value);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
        }

        // Common Diagnostics
        int cmnDiagsValue = mProtocol.readMacRegister(MacRegister.HST_CMNDIAGS);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryInfo() - common diagnostic : [%s] [0x%08X]", cmnDiagsValue, cmnDiagsValue);
        }

        // Sets bit 0x02 of HST_CMNDIAGS and keeps every other bit as it was read.
        cmnDiagsValue = cmnDiagsValue | 0x02;
        mProtocol.writeMacRegister(MacRegister.HST_CMNDIAGS, cmnDiagsValue);
    }

    /**
     * Writes the shadow settings to the module with HST_INV_CFG last. true clears MatchRep and
     * false sets it to 1 before writing. Descriptor 0 is selected before dwell and count, so both
     * go to antenna 0. EPC matching is turned off with 0.
     */
    private void setInventoryParam(boolean isTagFocus) throws ATRfidReaderException {
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam(%s) ", isTagFocus);
        }

        if (isTagFocus) {
            mInvCfg.setMatchRep(0);
        } else {
            mInvCfg.setMatchRep(1);
        }

        // Antenna Cycles Register
        int antCycles = mAntCycles;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antCycles);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", antCycles);
        }

        // Antenna 0 Description Register
        int antDesSel = 0;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, antDesSel);

        // Antenna 0 Dwell Time Register
        int antDwell = mDWellTime;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, antDwell);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - DWell Time : [%d]", antDwell);
        }

        // Antenna 0 Inventory Count Register
        int antInvCount = mInvCount;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, antInvCount);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", antInvCount);
        }

        // Query Configuration
        int queryCfg = mQueryCfg.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, queryCfg);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, queryCfg);
        }

        // Inventory Algorithm Select
        int invSel = mInvCfg.getAlgorithm();
        mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, invSel);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm());
        }

        // Inventory Algorithm 0
        int alg0Param = mInvAlg0.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, alg0Param);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
        }

        // Inventory Algorithm 2
        int alg2Param = mInvAlg2.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, alg2Param);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
        }

        mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00);
        mProtocol.writeMacRegister(MacRegister.HST_INV_EPC_MATCH_CFG, 0x00);

        // Inventory Configuration
        int invCfg = mInvCfg.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, invCfg);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, invCfg);
        }
    }

    /**
     * Same writes, except that descriptor 0 is selected before the cycle count and EPC matching is
     * programmed from param through setTagAccessEpcParam.
     */
    private void setInventoryParam(boolean isTagFocus, EpcMatchParam param) throws ATRfidReaderException {
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam(%s) ", isTagFocus);
        }

        if (isTagFocus) {
            mInvCfg.setMatchRep(0);
        } else {
            mInvCfg.setMatchRep(1);
        }

        // Antenna 0 Description Register
        int antDesSel = 0;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_SEL, antDesSel);

        // Antenna Cycles Register
        int antCycles = mAntCycles;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_CYCLES, antCycles);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", antCycles);
        }

        // Antenna 0 Dwell Time Register
        int antDwell = mDWellTime;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_DWELL, antDwell);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - DWell Time : [%d]", antDwell);
        }

        // Antenna 0 Inventory Count Register
        int antInvCount = mInvCount;
        mProtocol.writeMacRegister(MacRegister.HST_ANT_DESC_INV_CNT, antInvCount);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", antInvCount);
        }

        // Query Configuration
        int queryCfg = mQueryCfg.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_QUERY_CFG, queryCfg);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, queryCfg);
        }

        // Inventory Algorithm Select
        int invSel = mInvCfg.getAlgorithm();
        mProtocol.writeMacRegister(MacRegister.HST_INV_SEL, invSel);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm());
        }

        // Inventory Algorithm 0
        int alg0Param = mInvAlg0.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_0, alg0Param);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue());
        }

        // Inventory Algorithm 2
        int alg2Param = mInvAlg2.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_ALG_PARM_2, alg2Param);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
        }

        // Tag Access Epc Param Configuration
        setTagAccessEpcParam(param);
        // Inventory Configuration
        int invCfg = mInvCfg.getValue();
        mProtocol.writeMacRegister(MacRegister.HST_INV_CFG, invCfg);
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, invCfg);
        }
    }

	/**
	 * Called by every access method. If isInventory is true, MatchRep is cleared and the access
	 * mode is left alone. Otherwise a null match sets MatchRep to 1 and a non-null one clears it,
	 * and setAccessMode is told whether matching is on. HST_INV_CFG is written last, after the EPC
	 * match data.
	 */
	private void setTagAccessParam( boolean isInventory, EpcMatchParam match ) throws ATRfidReaderException {

		int nValue = 0;

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam(%s) ", isInventory );
		}

		if ( isInventory ) {
			mInvCfg.setMatchRep( 0 );
		} else {
			if ( match == null ) {
				mInvCfg.setMatchRep( 1 );
				mProtocol.setAccessMode( isInventory, false );
			} else {
				mInvCfg.setMatchRep( 0 );
				mProtocol.setAccessMode( isInventory, true );
			}
		}

		nValue = mAntCycles;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_CYCLES, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Antenna Cycles : [0x%08X]", mAntCycles );
		}

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_SEL, 0 );

		// The dwell register gets mTxOnTime, the inventory time, not mDWellTime as on the
		// inventory path.
		nValue = mTxOnTime;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_DWELL, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - DWell Time : [%d]", nValue );
		}

		nValue = mInvCount;

		mProtocol.writeMacRegister( MacRegister.HST_ANT_DESC_INV_CNT, mInvCount );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Count : [%d]", nValue );
		}

		nValue = mQueryCfg.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_QUERY_CFG, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Query Config : [%s] [0x%08X]", mQueryCfg, nValue );
		}

		nValue = mInvCfg.getAlgorithm();

		mProtocol.writeMacRegister( MacRegister.HST_INV_SEL, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Sel : [0x%08X]", mInvCfg.getAlgorithm() );
		}

		nValue = mInvAlg0.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_INV_ALG_PARM_0, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Algorithm 0 : [%s] [0x%08X]", mInvAlg0, mInvAlg0.getValue() );
		}

		mProtocol.writeMacRegister( MacRegister.HST_INV_ALG_PARM_2, mInvAlg2.getValue() );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Algorithm 2 : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue() );
		}

		// OEM word 169 is set to 0 on every access setup, without a read-back.
		mProtocol.writeOemData( 169, 0 );

		setTagAccessEpcParam( match );

		nValue = mInvCfg.getValue();

		mProtocol.writeMacRegister( MacRegister.HST_INV_CFG, nValue );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. setInventoryParam() - Inventory Config : [%s] [0x%08X]", mInvCfg, nValue );
		}
	}

	/**
	 * A null match writes 0 to HST_INV_EPC_MATCH_CFG and no data. Otherwise the configuration word
	 * from match is written, followed by its data packed into the EPC data registers. Text that is
	 * not valid hex throws InvalidParameter after the configuration was already written.
	 */
	private void setTagAccessEpcParam( EpcMatchParam match ) throws ATRfidReaderException {

		int nValue = 0;

		if ( match == null ) {

			nValue = 0;

			mProtocol.writeMacRegister( MacRegister.HST_INV_EPC_MATCH_CFG, nValue );

			if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
				ATLog.i( TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [0x%08X]", nValue );
			}

		} else {

			nValue = match.getValue();

			mProtocol.writeMacRegister( MacRegister.HST_INV_EPC_MATCH_CFG, nValue );

			if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
				ATLog.i( TAG, "INFO. setTagAccessEpcParam() - EPC Matching Configuration : [%s] [0x%08X]", match, match.getValue() );
			}

			byte[] data = null;

			try {

				data = HexUtil.toBytes( match.getData() );

			} catch ( Exception ex ) {

				ATLog.e( TAG, ex, "ERROR. setTagAccessEpcParam() - Failed to convert data" );

				throw new ATRfidReaderException( ResultCode.InvalidParameter );
			}

			int nByteCount = data.length;
			int nBitCount = nByteCount * 8;
			// For data "0102030405": 5 bytes, 40 bits, 2 registers and an 8-byte buffer padded
			// with zeros. HST_INV_EPCDAT_0_3 gets 0x04030201 and the next register gets
			// 0x00000005.
			int nNumRegisterWrite = (int) Math.ceil( ( nBitCount / 32.0 ) );
			int nNumByteWrite = nNumRegisterWrite * 4;

			byte[] buffer = new byte[nNumByteWrite];

			System.arraycopy( data, 0, buffer, 0, data.length );

			short sRegBase = MacRegister.HST_INV_EPCDAT_0_3.getValue();
			short sRegOffset = 0;

			MacRegister reg = null;

			// Pack the match data little-endian into consecutive 32-bit EPC data registers
			for ( int i = 0; i < nNumByteWrite; i++ ) {

				sRegOffset = (short) ( i / 4 );

				if ( i % 4 == 0 ) {
					nValue = 0;
				}

				nValue |= ( buffer[i] & 0x000000FF ) << ( ( i % 4 ) * 8 );

				if ( i % 4 == 3 ) {

					reg = MacRegister.valueOf( sRegBase + sRegOffset );

					mProtocol.writeMacRegister( reg, nValue );

					if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
						ATLog.i( TAG, "INFO. setTagAccessEpcParam() - %s : [0x%08X]", reg, nValue );
					}
				}
			}
		}
	}

	/**
	 * An offset of 0 to 255 goes into bits 8–15, so 10 becomes 0x0A00. Target build 3 skips the
	 * write and reports success. An out-of-range offset returns false without writing. A nonzero
	 * MAC_ERROR after the write is cleared and gives false.
	 */
	public boolean setCarrierWaveDelay( int offset ) {

		if ( mTargetBuild == 3 ) {

			ATLog.e( TAG, "ERROR. %s(%d) - Ignore : [%d]", ATLog.getMethodName(), offset, mTargetBuild );

			return true;
		}

		boolean bResult = false;
		int nError = 0xFF;

		int nDelay = ( offset << 8 );

		if ( offset >= 0 && offset <= 255 ) {

			mProtocol.writeMacRegister( MacRegister.HST_TAGCWDELAY, nDelay );

			nError = mProtocol.readMacRegister( MacRegister.MAC_ERROR );

			if ( nError == 0x00 ) {

				bResult = true;

			} else {

				ATLog.e( TAG, "ERROR. %s(%d) - Failed to execute - [0x%08X]", ATLog.getMethodName(), offset, nError );

				mProtocol.sendCommand( MacCommand.CMD_CLRERR );
			}

		} else {

			ATLog.e( TAG, "ERROR. %s(%d) - Invalid parameter !!", ATLog.getMethodName(), offset );
		}

		return bResult;
	}

	/**
	 * Scans all 50 slots. For each enabled slot, the frequency is (24,000,000 / (div × 4)) × mult,
	 * with the integer division done first. div 24 and mult 3600 give 250,000 × 3600 =
	 * 900,000,000. A div field of 0 would throw ArithmeticException. With no enabled slot, the
	 * cached table is left unchanged.
	 */
	private void getFreqChannel() throws ATRfidReaderException {

		int nCfg = 0;

		int nMult = 0;
		int nDiv = 0;
		int nFreq = 0;

		int nCenterFreq = 24 * 1000 * 1000;

		List<FreqChanItem> list = new ArrayList<FreqChanItem>();

		for ( int i = 0; i < 50; i++ ) {

			mProtocol.writeMacRegister( MacRegister.HST_RFTC_FRQCH_SEL, i );

			nCfg = mProtocol.readMacRegister( MacRegister.HST_RFTC_FRQCH_CFG );

			nCfg &= 0x01;

			if ( nCfg > 0 ) {

				nCfg = mProtocol.readMacRegister( MacRegister.HST_RFTC_FRQCH_DESC_PLLDIVMULT );

				nMult = ( nCfg & 0x0000FFFF );
				nDiv = ( nCfg >>> 16 ) & 0x0000FFFF;

				// Channel frequency derived from the PLL divider and multiplier
				nFreq = ( nCenterFreq / ( nDiv * 4 ) ) * nMult;

				if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
					ATLog.d( TAG, "@@@@ DEBUG. MULT_RAT : %d, DIV_RAT : %d, FREQ : %d",
					         nMult, nDiv, nFreq );
				}

				list.add( new FreqChanItem( i, nFreq ) );
			}
		}

		if ( list.size() > 0 ) {

			// Comparing equal-length, zero-padded 9-digit strings orders them as ascending numbers
			// for values below 1,000,000,000. Channels with equal frequencies keep no defined
			// order.
			Collections.sort( list, new Comparator<FreqChanItem>() {

				@Override
				public int compare( FreqChanItem lhs, FreqChanItem rhs ) {

					return Collator.getInstance().compare(
					                                      String.format( Locale.US, "%09d", lhs.getFrequency() ),
					                                      String.format( Locale.US, "%09d", rhs.getFrequency() ) );
				}
			} );

			mFreqChannels = new FreqChanItem[list.size()];

			list.toArray( mFreqChannels );
		}
	}

	/**
	 * Resets configuration, bank, pointer and length of all 8 slots. The mask data registers are
	 * not touched.
	 */
	private void clearSelectionMasks() throws ATRfidReaderException {

		for ( int i = 0; i < 8; i++ ) {

			clearSelectionMask( i );
		}

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. clearSelectionMasks()" );
		}
	}

	/**
	 * Selects the slot first, so the four writes that follow land in it.
	 */
	private void clearSelectionMask( int index ) throws ATRfidReaderException {

		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_DESC_SEL, index );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_DESC_CFG, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_BANK, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_PTR, 0 );
		mProtocol.writeMacRegister( MacRegister.HST_TAGMSK_LEN, 0 );

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "INFO. clearSelectionMask(%d)", index );
		}
	}

	/**
	 * Maps a tag-access packet's command to the action onTagAccess compares against. Anything not
	 * listed gives Stop, which does not match an access action that is in flight.
	 */
	private ActionState getAction( AccessCommand cmd ) {

		switch ( cmd ) {
		case Read:
			return ActionState.ReadMemory6c;

		case Write:
			return ActionState.WriteMemory6c;

		case Kill:
			return ActionState.Kill;

		case Lock:
			return ActionState.Lock;

		case BlockWrite:
			return ActionState.BlockWrite;

		case BlockErase:
			return ActionState.BlockErase;

		case Untraceable:
			return ActionState.Untraceable;

		case Authenticate:
			return ActionState.Authenticate;

		default:
			return ActionState.Stop;
		}
	}

	// #region - IProtocolEventListener implementation

	@Override
	public void onCommandBegin( RfidPacketCommandBegin begin ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onCommandBegin([%s])", begin );
		}

		// A new command starts without an inventory packet. Until onInventory supplies one,
		// onTagAccess rejects access packets and onCommandEnd counts the command as unanswered.
		mTagAccess = null;

		mPrevCommand = mLastCommand;

		mLastCommand = begin.getCommand();

		// Stays silent during a synchronous MAC command wait and during retries, so a restarted
		// command does not announce itself again.
		if ( !mSyncMacCmd.isWaiting() && mListener != null && !mIsRetry ) {

			mListener.onActionChanged( getAction() );
		}
	}

	/**
	 * A nonzero end status clears the error and ends the command. A clean end of an access command
	 * or CMD_CWON that was not cancelled is restarted on a new thread if no inventory packet came
	 * or isSuccess is false. This holds while mOperationTime is 0 or not yet used up since
	 * mOperationTick. Otherwise the state resets and the listener hears the end.
	 */
	@Override
	public void onCommandEnd( RfidPacketCommandEnd end, boolean isSuccess ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onCommandEnd([%s])", end );
		}

		end.getTime();

		if ( end.getStatus() != 0 ) {

			mProtocol.sendCommand( MacCommand.CMD_CLRERR );

		} else {

			if ( ( mLastCommand == MacCommand.CMD_18K6CREAD
			        || mLastCommand == MacCommand.CMD_18K6CWRITE
			        || mLastCommand == MacCommand.CMD_18K6CLOCK
			        || mLastCommand == MacCommand.CMD_18K6CKILL
			        || mLastCommand == MacCommand.CMD_18K6CBLOCKERASE
			        || mLastCommand == MacCommand.CMD_18K6CBLOCKWRITE
			        || mLastCommand == MacCommand.CMD_V2_READ_BLOCKPERMALOCK
			        || mLastCommand == MacCommand.CMD_V2_WRITE_BLOCKPERMALOCK
			        || mLastCommand == MacCommand.CMD_V2_AUTHENTICATE
			        || mLastCommand == MacCommand.CMD_V2_AUTHCOMM
			        || mLastCommand == MacCommand.CMD_V2_SECURECOMM
			        || mLastCommand == MacCommand.CMD_V2_KEYUPDATE
			        || mLastCommand == MacCommand.CMD_V2_READ_TAGPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_WRITE_TAGPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_UNTRACEABLE
			        || mLastCommand == MacCommand.CMD_V2_FILEOPEN
			        || mLastCommand == MacCommand.CMD_V2_FILELIST
			        || mLastCommand == MacCommand.CMD_V2_READ_FILEPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_WRITE_FILEPRIVILEGE
			        || mLastCommand == MacCommand.CMD_V2_FILESETUP
			        || mLastCommand == MacCommand.CMD_V2_READBUFFER
			|| mLastCommand == MacCommand.CMD_CWON )

			        && !mIsCanceled ) {

				if ( mTagAccess == null || ( !isSuccess ) ) {

					// With mOperationTime 2000, an end 1500 ms after mOperationTick is retried. An
					// end at 2100 ms falls through and reports the end. CMD_CWON is in the list,
					// so a carrier wave is restarted the same way.
					int nPassTime = (int) ( SystemClock.elapsedRealtime() - mOperationTick );

					// Retry the access command until the operation time has elapsed
					if ( mOperationTime == 0 || mOperationTime > nPassTime ) {

						new Thread( new Runnable() {

							@Override
							public void run() {

								try {

									// Set before retryCommand, so the begin callback of the
									// restarted command stays silent.
									mIsRetry = true;

									retryCommand();

								} catch ( ATRfidReaderException ex ) {

									ATLog.e( TAG, ex, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(),
									         mLastCommand );

									mIsRetry = false;

									// A failed restart resets the command. getAction() then gives
									// Stop because mLastCommand has just become CMD_NONE.
									if ( mLastCommand != MacCommand.CMD_NONE ) {

										mPrevCommand = mLastCommand;
										mLastCommand = MacCommand.CMD_NONE;

										if ( mListener == null ) {
											return;
										}

										mListener.onActionChanged( getAction() );
									}
								}
							}
						} ).start();

						// Returns without clearing mLastCommand, so the command stays current
						// while it restarts and requestCommand still reports Busy.
						return;
					}
				}
			}
		}

		mIsRetry = false;

		mPrevCommand = mLastCommand;
		mLastCommand = MacCommand.CMD_NONE;

		if ( mListener == null ) {
			return;
		}

		// getAction() now returns Stop because mLastCommand is CMD_NONE, so the end of CMD_CWOFF
		// is reported by name. Every other command ends with Stop.
		if ( mPrevCommand == MacCommand.CMD_CWOFF ) {

			mListener.onActionChanged( ActionState.CarrierWaveOff );

		} else {

			mListener.onActionChanged( getAction() );
		}
	}

	/**
	 * With no listener, the packet is dropped and mTagAccess stays null. During an inventory the
	 * tag goes to onReadTag. During any other command the packet only becomes mTagAccess, which
	 * onTagAccess reports against and which stops onCommandEnd from retrying.
	 */
	@Override
	public void onInventory( RfidPacketInventory inv ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onInventory([%s])", inv );
		}

		if ( mListener == null ) {
			return;
		}

		// mPrevCommand is set equal to mLastCommand here, so getPrevAction reports the running
		// command while tags arrive.
		mPrevCommand = mLastCommand;

		if ( ( mLastCommand == MacCommand.CMD_18K6CINV )
		        || ( mLastCommand == MacCommand.CMD_18K6BINV )
		|| ( mLastCommand == MacCommand.CMD_RAILINV ) ) {

			mListener.onReadTag( inv.getData(), inv.getRssi(), inv.getPhase() );

			mTagAccess = inv;
		}

		else {

			mTagAccess = inv;
		}
	}

	/**
	 * Returns false when there is no listener, no inventory packet yet, or the packet's command
	 * does not match the current action. For the listed V2 commands, the access command comes from
	 * the packet's reserved field instead.
	 */
	@Override
	public boolean onTagAccess( RfidPacketTagAccess access ) {

		if ( GlobalData.isLog( android.util.Log.VERBOSE ) ) {
			ATLog.i( TAG, "EVENT. onTagAccess([%s])", access );
		}

		if ( mListener == null ) {
			return false;
		}

		if ( mTagAccess == null ) {

			ATLog.e( TAG, "ERROR. %s([%s]) - Invalid data", ATLog.getMethodName(), access );

			return false;
		}

		ActionState action = getAction();
		ActionState result = action;

		ResultCode code = ResultCode.NoError;

		AccessCommand cmd;

		if ( mLastCommand == MacCommand.CMD_V2_UNTRACEABLE ||
		        mLastCommand == MacCommand.CMD_V2_FILELIST ||
		        mLastCommand == MacCommand.CMD_V2_KEYUPDATE ||
		        mLastCommand == MacCommand.CMD_V2_READ_TAGPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_WRITE_TAGPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_READ_FILEPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_WRITE_FILEPRIVILEGE ||
		        mLastCommand == MacCommand.CMD_V2_FILESETUP ) {

			cmd = AccessCommand.valueOf( access.getReserved() );

			result = getAction( cmd );

		} else {

			cmd = access.getAccessCommand();

			result = getAction( cmd );
		}

		if ( result != action ) {

			ATLog.e( TAG, "ERROR. %s([%s]) - Invalid Action[%s]", ATLog.getMethodName(), access, result.toString() );

			return false;
		}

		// Error codes are decoded only when no words were written. Backscatter errors take
		// priority over MAC access errors, and if neither flag is set the result is NoError.
		// Backscatter flag 1 with code 0x04 gives MemoryLocked, and a code not listed gives
		// Undefined.
		if ( access.getWriteWordCount() <= 0 ) {

			if ( access.getFlagTagBackscatter() == 1 ) {

				switch ( access.getBackscatterErrorCode() ) {
				case 0x00:
					code = ResultCode.GeneralError;
					break;
				case 0x01:
					code = ResultCode.NotSupportedError;
					break;
				case 0x02:
					code = ResultCode.InsufficientPrivileges;
					break;
				case 0x03:
					code = ResultCode.MemoryOverrun;
					break;
				case 0x04:
					code = ResultCode.MemoryLocked;
					break;
				case 0x0B:
					code = ResultCode.InsufficientPower;
					break;
				case 0x0F:
					code = ResultCode.NonSpecificError;
					break;
				case 0x05:
					code = ResultCode.CryptoSuiteError;
					break;
				case 0x06:
					code = ResultCode.CommandNotEncapsulated;
					break;
				case 0x07:
					code = ResultCode.ResponseBufferOverflow;
					break;
				case 0x08:
					code = ResultCode.SecurityTimeout;
					break;
				default:
					code = ResultCode.Undefined;
					break;
				}

			} else if ( access.getFlagMacAccess() == 1 ) {

				switch ( access.getMacAccessErrorCode() ) {
				case 0x0001:
					code = ResultCode.HandleMismatch;
					break;
				case 0x0002:
					code = ResultCode.CRCError;
					break;
				case 0x0003:
					code = ResultCode.NoTagReply;
					break;
				case 0x0004:
					code = ResultCode.InvalidPassword;
					break;
				case 0x0005:
					code = ResultCode.ZeroKillPassword;
					break;
				case 0x0006:
					code = ResultCode.TagLost;
					break;
				case 0x000B:
					code = ResultCode.AuthenticateError;
					break;
				case 0x0007:
					code = ResultCode.CommandFormatError;
					break;
				case 0x0008:
					code = ResultCode.ReadCountInvalid;
					break;
				case 0x0009:
					code = ResultCode.OutOfRetries;
					break;
				case 0x000A:
					code = ResultCode.WriteVerificationError;
					break;
				case 0x000C:
					code = ResultCode.HostResponseError;
					break;
				case 0x000D:
					code = ResultCode.HostCanceled;
					break;
				case 0xFFFF:
					code = ResultCode.OperationFailed;
					break;
				default:
					code = ResultCode.Undefined;
					break;
				}
			}
		}

		// EPC, RSSI and phase come from the inventory packet. The access data comes from this
		// packet.
		mListener.onAccessResult( code, action, mTagAccess.getData(), access.getData(), mTagAccess.getRssi(),
		                          mTagAccess.getPhase() );

		return true;
	}

	// #endregion



    // Starts the operation time watchdog thread when an operation time is set
    private void beginOperation() {
        if (0 >= mOperationTime) {
            return;
        }
        // Stops and joins any running watchdog first, so only one runs and its start time is
        // fresh.
        endOperation();

        mOperationThread = new Thread(procOperation);
        mOperationThread.start();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. beginOperation()");
        }
    }

    /**
     * Clears the run flag and joins the thread, which can block for up to one 100 ms poll. An
     * interrupt is logged and the handle is dropped anyway.
     */
    private void endOperation() {
        if (null == mOperationThread) {
            return;
        }

        mIsOperationAlive = false;

        try {
            mOperationThread.join();
        } catch (InterruptedException e) {
            ATLog.e(TAG, "ERROR. %s() - Interrupted Exception", ATLog.getMethodName());
        }
        mOperationThread = null;

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. endOperation()");
        }
    }

    /**
     * Holds the last values set through the module setters, plus Default, a one-time snapshot of
     * the module's settings. init uses the two to take the snapshot and then write the settings
     * back.
     */
    private class OptionValues {

        private Default mDefault;

        private int mOperationTime;
        private int mDwellTime;

        private int mInventoryTime;
        private int mIdleTime;
        private InventorySession mInventorySession;
        private InventoryTarget mInventoryTarget;
        private QValue mQValue;

        private int mPowerLevel;

        /**
         * Host-side starting values. For every field that Default.init reads, these are replaced
         * by the module's values at the first init.
         */
        public OptionValues() {
            mDefault = new Default();

            mOperationTime = 0;
            mDwellTime = 0;

            mInventoryTime = 200;
            mIdleTime = 200;
            mInventorySession = InventorySession.S2;
            mInventoryTarget = InventoryTarget.AB;
            mQValue = new QValue();

            mPowerLevel = 0;
        }

        /**
         * Takes the snapshot only on the first call and copies it into the current values. Later
         * calls keep the current values as they are.
         */
        public void initDefaultValues() {
            if (!mDefault.isInitialized()) {
                mDefault.init();

                setCurrentOperationTime(mDefault.mOperationTime);
                setDwellTime(mDefault.mDwellTime);

                setCurrentInventoryTime(mDefault.mInventoryTime);
                setCurrentIdleTime(mDefault.mIdleTime);
                setCurrentInventorySession(mDefault.mInventorySession);
                setCurrentInventoryTarget(mDefault.mInventoryTarget);
                setCurrentQValue(mDefault.mQValue);

                setCurrentPowerLevel(mDefault.mPowerLevel);
            }
        }

        public void loadDefaultValues() {
            mDefault.load();
        }

        /**
         * Pushes the current values through the module setters, and each setter records its value
         * here again. A failure is logged and the remaining values are still applied. The power
         * level is set last, after the time and inventory settings.
         */
        public void loadCurrentValues() {

            setOperationTime(mOperationTime);
            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mOperationTime:%d", mOperationTime);
            }
            setDWellTime(mDwellTime);

            try {
                setInventoryTime(mInventoryTime);
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 1 (%d)", ATLog.getMethodName(), mInventoryTime);
            }

            try {
                setIdleTime(mIdleTime);
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 2 (%d)", ATLog.getMethodName(), mIdleTime);
            }

            try {
                setInventorySession(mInventorySession);
                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventorySession:%s", mInventorySession);
                }
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 3 (%s)", ATLog.getMethodName(), mInventorySession);
            }

            try {
                setInventoryTarget(mInventoryTarget);
                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTarget:%s", mInventoryTarget);
                }
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 4 (%s)", ATLog.getMethodName(), mInventoryTarget);
            }

            try {
                setQValue(mQValue);
                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mQValue:%s", mQValue);
                }
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 5 (%s)", ATLog.getMethodName(), mQValue);
            }

            try {
                setPowerLevel(mPowerLevel);
            } catch (ATRfidReaderException ex) {
                ex.printStackTrace();
            }
            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setPowerLevel mPowerLevel:%d", mPowerLevel);
            }
        }

        public void setCurrentOperationTime(int operationTime) {
            mOperationTime = operationTime;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentOperationTime mOperationTime:%d", mOperationTime);
            }
        }

        public void setDwellTime(int dwellTime) {
            mDwellTime = dwellTime;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setDwellTime mDwellTime:%d", mDwellTime);
            }
        }

        public void setCurrentInventoryTime(int inventoryTime) {
            mInventoryTime = inventoryTime;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTime mInventoryTime:%d", mInventoryTime);
            }
        }

        public void setCurrentIdleTime(int idleTime) {
            mIdleTime = idleTime;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentIdleTime mIdleTime:%d", mIdleTime);
            }
        }

        public void setCurrentInventorySession(InventorySession inventorySession) {
            mInventorySession = inventorySession;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventorySession mInventorySession:%s", mInventorySession);
            }
        }

        public void setCurrentInventoryTarget(InventoryTarget inventoryTarget) {
            mInventoryTarget = inventoryTarget;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentInventoryTarget mInventoryTarget:%s", mInventoryTarget);
            }
        }

        public void setCurrentQValue(QValue qValue) {
            mQValue = qValue;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentQValue mQValue:%s", mQValue);
            }
        }

        public void setCurrentPowerLevel(int powerLevel) {
            mPowerLevel = powerLevel;

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. OptionValues.setCurrentPowerLevel mPowerLevel:%d", mPowerLevel);
            }
        }

        /**
         * A snapshot of the module's settings taken by init and written back by load. The
         * constructor values stay for any field whose read fails.
         */
        private class Default {

            private int mOperationTime;
            private int mDwellTime;

            private int mInventoryTime;
            private int mIdleTime;
            private InventorySession mInventorySession;
            private InventoryTarget mInventoryTarget;
            private QValue mQValue;

            private int mPowerLevel;

            private boolean mInitialized;

            public Default() {
                mOperationTime = 0;
                mDwellTime = 0;

                mInventoryTime = 200;
                mIdleTime = 200;
                mInventorySession = InventorySession.S2;
                mInventoryTarget = InventoryTarget.AB;
                mQValue = new QValue();

                mPowerLevel = 0;

                mInitialized = false;
            }

            public boolean isInitialized() {
                return mInitialized;
            }

            /**
             * Reads each setting through the module getters. Each failed read is logged, and the
             * constructor default stays for that field. The dwell time is not read here, so it
             * stays 0.
             */
            public void init() {
                if (mInitialized) {
                    ATLog.i(TAG, "Already initialized.");
                    return;
                }
                mInitialized = true;

                // Read the module's current values
                mOperationTime = getOperationTime();

                try {
                    mInventoryTime = getInventoryTime();
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, ex, "ERROR. %s() - Failed to get param 1", ATLog.getMethodName());
                }
                try {
                    mIdleTime = getIdleTime();
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, ex, "ERROR. %s() - Failed to get param 2", ATLog.getMethodName());
                }
                try {
                    mInventorySession = getInventorySession();
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, ex, "ERROR. %s() - Failed to get param 3", ATLog.getMethodName());
                }
                try {
                    mInventoryTarget = getInventoryTarget();
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, ex, "ERROR. %s() - Failed to get param 4", ATLog.getMethodName());
                }

                try {
                    mQValue = getQValue();
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, ex, "ERROR. %s() - Failed to get param 5", ATLog.getMethodName());
                }

                try {
                    mPowerLevel = getPowerLevel();
                } catch (ATRfidReaderException ex) {
                    ex.printStackTrace();
                }
            }

            /**
             * Writes the snapshot back, but first resets the inventory and idle times to 200, so
             * those two snapshot values are replaced.
             */
            public void load() {
                if (!mInitialized) {
                    ATLog.e(TAG, "Not initialized.");
                    return;
                }

                setOperationTime(mOperationTime);

                try {
                    mInventoryTime = 200;
                    setInventoryTime(mInventoryTime);
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to set param 1", ATLog.getMethodName(), mInventoryTime);
                }

                try {
                    mIdleTime = 200;
                    setIdleTime(mIdleTime);
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to set param 2", ATLog.getMethodName(), mIdleTime);
                }

                try {
                    setInventorySession(mInventorySession);
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to set param 3", ATLog.getMethodName(), mInventorySession);
                }

                try {
                    setInventoryTarget(mInventoryTarget);
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to set param 4", ATLog.getMethodName(), mInventoryTarget);
                }

                try {
                    setQValue(mQValue);
                } catch (ATRfidReaderException ex) {
                    ATLog.e(TAG, "ERROR. %s() - Failed to set param 5", ATLog.getMethodName(), mQValue);
                }

                try {
                    setPowerLevel(mPowerLevel);
                } catch (ATRfidReaderException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Handshake between a thread that sends a MAC command and the callback that delivers its
     * reply. setCommand() must be called before the command is sent, so a reply that arrives early
     * is not dropped by setResponse().
     */
    private class SyncMacCommand {

        private MacCommand mCmd;
        private MacError mRes;
        private int mAddr;
        private int mValue;
        private boolean mIsWait;

        public SyncMacCommand() {
            mCmd = MacCommand.CMD_NONE;
            mAddr = 0;
            mValue = 0;
            mIsWait = false;
        }

        /**
         * Also makes isWaiting true, which keeps onCommandBegin from notifying the listener until
         * a response arrives or the wait ends.
         */
        public void setCommand(MacCommand cmd) {
            mCmd = cmd;
            mIsWait = true;
        }

        /**
         * timeout is in milliseconds for Object.wait, and 0 waits until notified. Returns the
         * response, or the last stored one when no wait was pending. A missing reply or an
         * interrupt throws Timeout and clears the waiting flag.
         */
        public MacError waitResponse(int timeout) throws ATRfidReaderException {
            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. waitResponse([%s], %d)", mCmd, timeout);
            }

            if (mIsWait) {
                try {
                    synchronized (this) {
                        // setResponse clears mIsWait under this lock, so a reply that came first
                        // is not waited for.
                        if (mIsWait) {
                            wait(timeout);
                        }
                    }
                } catch (InterruptedException ex) {
                    mIsWait = false;
                    throw new ATRfidReaderException(ResultCode.Timeout);
                }

                // No reply within the timeout is reported as a Timeout too.
                if (mIsWait) {
                    mIsWait = false;
                    throw new ATRfidReaderException(ResultCode.Timeout);
                }
            }

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. waitResponse([%s], %d) - [%s]", mCmd, timeout, mRes);
            }
            return mRes;
        }

        /**
         * Ignored unless setCommand raised the waiting flag. The response is stored before the
         * flag is cleared under the lock, so a woken waiter reads it.
         */
        public void setResponse(MacError response) {
            if (!mIsWait) {
                return;
            }
            mRes = response;

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "DEBUG. setResponse([%s], [%s])", mCmd, mRes);
            }

            synchronized (this) {
                mIsWait = false;
                notifyAll();
            }
        }

        public MacError getResult() {
            return mRes;
        }

        public MacCommand getCommand() {
            return mCmd;
        }

        public int getAddress() {
            return mAddr;
        }

        public void setAddress(int address) {
            mAddr = address;
        }

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

        public boolean isWaiting() {
            return mIsWait;
        }
    }

    /**
     * Repeats the 18K6C read command while mIsReadSensor is set. The loop ends when a stop was
     * requested and the last read failed or the protocol reports the stop as done.
     */
    private class ReadMemory6cExThread implements Runnable {
        private BankType mBank;
        private int mOffset;
        private int mLength;
        private String mPassword;
        private EpcMatchParam mEpc;
        private int mDelay;
        private boolean isResult;


        /**
         * The first argument goes into the outer class's mIsContinuousMode, not into a field of
         * this class.
         */
        public ReadMemory6cExThread(boolean isContinuousMode, BankType bank, int offset, int length, String password, EpcMatchParam epc, int delay) {
            mIsContinuousMode = isContinuousMode;
            mBank = bank;
            mOffset = offset;
            mLength = length;
            mPassword = password;
            mEpc = epc;
            mDelay = delay;
            isResult = true;
        }

        @Override
        public void run() {
            // Marks the read as the current command, so getAction reports ReadMemory6c and
            // stopOperation sees a command in flight. It is reset to CMD_NONE when the loop ends.
            mLastCommand = MacCommand.CMD_18K6CREAD;
            while(mIsReadSensor) {
                isResult = mProtocol.readMemory6cEx(MacCommand.CMD_18K6CREAD);
                // Each read refreshes mOperationTick, the start of the window that onCommandEnd
                // measures.
                mOperationTick = SystemClock.elapsedRealtime();

                if (GlobalData.isLog(2)) {
                    ATLog.i(TAG, "INFO. ReadMemory6cExThread(%s, %d, %d, [%s], [%s])", mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), (null != mEpc) ? mEpc : "NULL");
                }

                // After a stop request, a failed read ends the loop, and a successful one ends it
                // once the protocol confirms the stop.
                if (mIsStopSensor) {
                    if (!isResult || mProtocol.isStopReadMemory6cExDone()) {
                        mIsReadSensor = false;
                    }
                }
            }
            mLastCommand = MacCommand.CMD_NONE;
        }
    }
}
