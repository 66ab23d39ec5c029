package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.StringUtil;

/**
 * Drives an RFID module through ProtocolATX00S1 and receives its events; holds the operation
 * watchdog state and the sensor read loop flags shared across threads.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private final static String TAG = ModuleATX00S1.class.getSimpleName();

    private ProtocolATX00S1 mProtocol;

    private int mPowerLevel;
    private int mOperationTime;

    /**
     * Volatile because the read thread and the protocol callbacks write and read these without
     * locking.
     */
    private volatile MacCommand mLastCommand;
    private volatile boolean mIsContinuousMode;

    private Thread mOperationThread;
    private volatile boolean mIsOperationAlive;
    private long mOperationTick;

    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStopSensor;


    // Starts the operation time watchdog thread when an operation time is set
    private void beginOperation() {
        // Zero or a negative operation time means no watchdog thread is started at all.
        if (0 >= mOperationTime) {
            return;
        }
        // Any earlier watchdog is stopped and joined first, so at most one operation thread runs
        // at a time.
        endOperation();

        mOperationThread = new Thread(procOperation);
        mOperationThread.start();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. beginOperation()");
        }
    }

    private void endOperation() {
        if (null == mOperationThread) {
            return;
        }

        // Clearing the flag before join() lets the watchdog loop leave; join() blocks the caller
        // until it does.
        mIsOperationAlive = false;

        try {
            // If the wait is interrupted the reference is still dropped below, so the old thread
            // may keep running unjoined.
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
     * One frequency channel entry: its slot, its frequency and whether it is in use; a new entry
     * starts as in use.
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

        public void setUse(boolean use) {
            mIsUse = use;
        }
    }

    /**
     * Cached copy of the module's option values, kept so they can be written back to the module
     * later; the constructor values hold only until initDefaultValues() reads the module.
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
         * Runs only once: the first call reads the module through Default.init() and copies those
         * readings into the current values; later calls do nothing.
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
         * Writes every cached value to the module in a fixed order. Each setting has its own try
         * block, so one failed setting is logged and the rest are still written.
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
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 3 (%d)", ATLog.getMethodName(), mInventorySession);
            }

            try {
                setInventoryTarget(mInventoryTarget);
                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mInventoryTarget:%s", mInventoryTarget);
                }
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 4 (%d)", ATLog.getMethodName(), mInventoryTarget);
            }

            try {
                setQValue(mQValue);
                if (GlobalData.isLog(2)) {
                    ATLog.d(TAG, "DEBUG. OptionValues.loadCurrentValues mQValue:%s", mQValue);
                }
            } catch (ATRfidReaderException ex) {
                ATLog.e(TAG, ex, "ERROR. %s() - Failed to set param 5 (%d)", ATLog.getMethodName(), mQValue);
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
         * Snapshot of the values read from the module at first initialisation, used by load() to
         * restore them.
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
             * The flag is set before any reads, so a read that fails is never retried; that field
             * keeps its constructor value.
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
             * Does nothing until init() has run, so it never writes values that were not read from
             * the module.
             */
            public void load() {
                if (!mInitialized) {
                    ATLog.e(TAG, "Not initialized.");
                    return;
                }

                setOperationTime(mOperationTime);

                try {
                    // Inventory and idle times are reset to 200 here instead of the values read in
                    // init(), and the stored fields are overwritten too.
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
     * reply. setCommnad() must be called before the command is sent, so a reply that arrives early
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

        public void setCommnad(MacCommand cmd) {
            mCmd = cmd;
            mIsWait = true;
        }

        public MacError waitResponse(int timeout) throws ATRfidReaderException {
            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. waitResponse([%s], %d)", mCmd, timeout);
            }

            // With no pending command the last stored result is returned at once, without waiting.
            if (mIsWait) {
                try {
                    synchronized (this) {
                        // wait(timeout) can also end on timeout or a spurious wakeup. Then mRes is
                        // not updated and may still hold an earlier reply or null, so callers
                        // cannot tell a timeout from a real reply by the return value.
                        wait(timeout);
                    }
                } catch (InterruptedException ex) {
                    // An interrupt is reported to the caller as a Timeout result code.
                    mIsWait = false;
                    throw new ATRfidReaderException(ResultCode.Timeout);
                }

                mIsWait = false;
            }

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "DEBUG. waitResponse([%s], %d) - [%s]", mCmd, timeout, mRes);
            }
            return mRes;
        }

        public void setResponse(MacError response) {
            // A reply that arrives when no command is waiting is ignored, so a late reply after a
            // timeout does not change mRes.
            if (!mIsWait) {
                return;
            }
            mRes = response;

            if (GlobalData.isLog(2)) {
                ATLog.i(TAG, "DEBUG. setResponse([%s], [%s])", mCmd, mRes);
            }

            synchronized (this) {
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
     * Repeats the 18K6C read command while mIsReadSensor is set. The loop ends only when a stop
     * was requested, the last read succeeded and the protocol reports the stop as done.
     */
    private class ReadMemory6cExThread implements Runnable {
        private BankType mBank;
        private int mOffset;
        private int mLength;
        private String mPassword;
        private EpcMatchParam mEpc;
        private int mDelay;
        private boolean isResult;


        public ReadMemory6cExThread(boolean isContinuousMode, BankType bank, int offset, int length, String password, EpcMatchParam epc, int delay) {
            // This writes the outer class's continuous mode flag, not a field of this runnable, so
            // building one changes the module state even if run() is never called.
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
            // mLastCommand stays set for the whole loop so other code can see that a read is in
            // progress; it is cleared only when the loop exits.
            mLastCommand = MacCommand.CMD_18K6CREAD;
            while(mIsReadSensor) {
                isResult = mProtocol.readMemory6cEx(MacCommand.CMD_18K6CREAD);
                // The time is recorded after each read so the operation watchdog can measure time
                // since the last activity.
                mOperationTick = SystemClock.elapsedRealtime();

                if (GlobalData.isLog(2)) {
                    ATLog.i(TAG, "INFO. ReadMemory6cExThread(%s, %d, %d, [%s], [%s])", mBank, mOffset, mLength, StringUtil.toString(mPassword, "NULL"), (null != mEpc) ? mEpc : "NULL");
                }

                // A stop request alone does not end the loop; it also needs a successful read and
                // the protocol's stop confirmation.
                if (mIsStopSensor) {
                    if (isResult) {
                        if(mProtocol.isStopReadMemory6cExDone()) {
                            mIsReadSensor = false;
                        }
                    }
                }
            }
            mLastCommand = MacCommand.CMD_NONE;
        }
    }
}
