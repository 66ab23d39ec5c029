/*
 * Abstract base for an RFID reader. It declares the tag operations, module settings and sleep
 * hooks that each module class implements, and supplies the parts they share. Subclasses report
 * progress through the send methods, which post a Message to a Handler. handleMessage then runs on
 * that Handler's thread, scales raw RSSI and phase values, and forwards each event to the
 * registered listeners. The convenience overloads of the 6C read, write and lock calls fill unused
 * arguments with null and hand off to the full abstract forms. getPortName maps the device model
 * to its serial device path.
 */
package com.ellevio.lib.dev;

import android.os.Handler;
import android.os.Message;

import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.event.RfidReaderEventManager;
import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.arguments.AccessResultEventArgs;
import com.ellevio.lib.dev.rfid.arguments.ReadTagEventArgs;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6b;
import com.ellevio.lib.dev.rfid.param.SelectionMask6bList;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.SysUtil;

import java.io.Serializable;

/**
 * Implements Handler.Callback so that the Handler created below delivers its messages back into
 * handleMessage on this object.
 */
public abstract class ATRfidReader implements Handler.Callback, Serializable {
    private static final String TAG = ATRfidReader.class.getSimpleName();

    /**
     * Message codes written by the send methods and matched in handleMessage; they only need to
     * differ from each other within this Handler.
     */
    private static final int EVENT_STATE_CHANGED = 1000;
    private static final int EVENT_ACTION_CHANGED = 1001;
    private static final int EVENT_READ_TAG = 1002;
    private static final int EVENT_ACCESS_RESULT = 1003;

    // For Logging
    private static final int LEVEL = 1;

    //====================================================================================
    // Variables
    //====================================================================================

    private RfidReaderEventManager mListeners = new RfidReaderEventManager();
    /**
     * Created without an explicit Looper, so it binds to the Looper of the thread that constructs
     * the reader. Listener callbacks run on that thread, and constructing a reader on a thread
     * with no Looper throws.
     */
    private Handler mHandler = new Handler(this);
    /**
     * Starts as Disconnected; only sendStateChanged changes it, and getState returns it.
     */
    private ConnectionState mState = ConnectionState.Disconnected;

    //====================================================================================
    // Methods - Public
    //====================================================================================

    /**
     * Reset
     */
    public void Reset() {
        // Calls the module's own sleep and wakeUp with a 500 ms pause in between, bypassing the
        // manager, so ATRfidManager's wake-up count is left as it was.
        sleep();
        SysUtil.sleep(500);
        wakeUp();
    }

    /**
     * Set Log Level
     */
    public void setLogLevel(int level) {
        // Stored through GlobalData rather than on this object, so the same level governs the
        // isLog checks here and in ATRfidManager.
        GlobalData.setLogLevel(level);
    }

    /**
     * Connect
     */
    public abstract boolean connect();

    /**
     * Disconnect
     */
    public abstract void disconnect();

    /**
     * Destroy
     */
    public void destroy() {
        // Only the listeners are dropped here; ATRfidManager stops a running action before it
        // calls destroy.
        mListeners.removeAll();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. destroy()");
        }
    }

    /**
     * Get State
     */
    public ConnectionState getState() { return mState; }

    /**
     * Get Action
     */
    public abstract ActionState getAction();

    /**
     * Start Inventory EPC Of 6B Tag
     */
    public abstract ResultCode inventory6bTag();

    /**
     * Start Read EPC Of 6B Tag
     */
    public abstract ResultCode readEpc6bTag();

    /**
     * Read Data Of 6B Tag
     */
    public abstract ResultCode readMemory6b(int address, int length);

    /**
     * Write Data Of 6B Tag
     */
    public abstract ResultCode writeMemory6b(int address, String data);

    /**
     * Start Inventory EPC Of 6C Tag
     */
    public abstract ResultCode inventory6cTag();

    /**
     * Start Inventory EPC Of Rail Tag
     */
    public abstract ResultCode inventoryRailTag();

    /**
     * Start Read EPC Of 6C Tag
     */
    public abstract ResultCode readEpc6cTag();

    /**
     * Start Read EPC of Rail Tag
     */
    public abstract ResultCode readEpcRailTag();

    /**
     * Stop Read
     */
    public abstract ResultCode stop();

    /**
     * Read Data Of 6C Tag
     */
    public ResultCode readMemory6c(BankType bank, int address, int length) {
        // The three-argument form targets no particular tag. The other two overloads pass either
        // an EPC string or a match parameter, never both, and all three reach the five-argument
        // abstract method.
        return readMemory6c(bank, address, length, null, null);
    }

    /**
     * Read Data Of 6C Tag
     */
    public ResultCode readMemory6c(BankType bank, int address, int length, String epc) {
        return readMemory6c(bank, address, length, epc, null);
    }

    /**
     * Read Data Of 6C Tag
     */
    public ResultCode readMemory6c(BankType bank, int address, int length, EpcMatchParam param) {
        return readMemory6c(bank, address, length, null, param);
    }

    /**
     * Write Data Of 6C Tag
     */
    public ResultCode writeMemory6c(BankType bank, int address, String data) {
        // Same null-filling pattern as the read overloads: data is always passed, and at most one
        // of epc or param is non-null.
        return writeMemory6c(bank, address, data, null, null);
    }

    /**
     * Write Data Of 6C Tag
     */
    public ResultCode writeMemory6c(BankType bank, int address, String data, String epc) {
        return writeMemory6c(bank, address, data, epc, null);
    }

    /**
     * Write Data Of 6C Tag
     */
    public ResultCode writeMemory6c(BankType bank, int address, String data, EpcMatchParam param) {
        return writeMemory6c(bank, address, data, null, param);
    }

    /**
     * Lock Tag
     */
    public ResultCode lock6c(LockParam param) {
        // Lock and kill follow the same pattern; kill6c with only the kill string passes a null
        // match parameter.
        return lock6c(param, null, null);
    }

    /**
     * Lock Tag
     */
    public ResultCode lock6c(LockParam param, String epc) {
        return lock6c(param, epc, null);
    }

    /**
     * Lock Tag
     */
    public ResultCode lock6c(LockParam param, EpcMatchParam matchParam) {
        return lock6c(param, null, matchParam);
    }

    /**
     * Kill Tag
     */
    public ResultCode kill6c(String kill) {
        return kill6c(kill, null);
    }

    //------------------------------------------------------------------------------------
    // Reader Methods...
    //------------------------------------------------------------------------------------

    /**
     * Save Properties Of Module
     */
    public abstract ResultCode saveProperties();

    /**
     * Set Properties As Default Value
     */
    public abstract ResultCode defaultProperties();

    /**
     * Power Control of Module
     */
    public abstract void powerControl(boolean onOff);

    //------------------------------------------------------------------------------------
    // Setter & Getter of Properties...
    //------------------------------------------------------------------------------------

    /**
     * Support 6C V2
     */
    public abstract boolean isSupport6cV2();

    /**
     * Set Inventory Round Count
     */
    public abstract void setInventoryRoundCount(int count) throws ATRfidReaderException;

    /**
     * Get Inventory Round Count
     */
    public abstract int getInventoryRoundCount() throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract void setInventoryTime(int time) throws ATRfidReaderException;

    public abstract int getInventoryTime() throws ATRfidReaderException;

    /**
     * Set Inventory Target
     */
    public abstract void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException;

    /**
     * Get Inventory Target
     */
    public abstract InventoryTarget getInventoryTarget() throws ATRfidReaderException;

    /**
     * Set Inventory Session
     */
    public abstract void setInventorySession(InventorySession session) throws ATRfidReaderException;

    /**
     * Get Inventory Session
     */
    public abstract InventorySession getInventorySession() throws ATRfidReaderException;

    /**
     * Set Select Flag
     */
    public abstract void setSelectFlag(SelectFlagType flag) throws ATRfidReaderException;

    /**
     * Get Select Flag
     */
    public abstract SelectFlagType getSelectFlag() throws ATRfidReaderException;

    /**
     * Idle and operation times are plain ints; the unit and the accepted range are left to each
     * module class.
     */
    public abstract void setIdleTime(int time) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract int getIdleTime() throws ATRfidReaderException;

    public abstract void setOperationTime(int time) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract int getOperationTime() throws ATRfidReaderException;

    public abstract void setReportRssi(boolean reportRssi) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract boolean getReportRssi() throws ATRfidReaderException;

    /**
     * Set Power
     */
    public abstract void setPower(int power) throws ATRfidReaderException;

    /**
     * Get Power
     */
    public abstract int getPower() throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract RangeValue getPowerRange() throws ATRfidReaderException;

    /**
     * The 6B list setter takes a single SelectionMask6b despite its name, while the 6C list setter
     * takes a whole SelectionMask6cList; both kinds also have indexed set and get forms.
     */
    public abstract void setSelectionMaskList6b(SelectionMask6b mask) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract SelectionMask6bList getSelectionMaskList6b() throws ATRfidReaderException;

    public abstract void setSelectionMask6b(int index, SelectionMask6b mask) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract SelectionMask6b getSelectionMask6b(int index) throws ATRfidReaderException;

    public abstract void setSelectionMask6cList(SelectionMask6cList list) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException;

    public abstract void setSelectionMask6c(int index, SelectionMask6c mask) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException;

    public abstract boolean getUseSelectionMask() throws ATRfidReaderException;

    public abstract void setUseSelectionMask(boolean use) throws ATRfidReaderException;

    /**
     * Unlike the neighbouring getters, this one declares no ATRfidReaderException.
     */
    @SuppressWarnings("unused")
    public abstract FreqRegionType getFreqRegionType();

    /**
     * Set Global Band
     */
    public abstract boolean setGlobalBand(GlobalBandType type) throws ATRfidReaderException;

    /**
     * Get Global Band
     */
    public abstract GlobalBandType getGlobalBand() throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract int getFreqChannelCount() throws ATRfidReaderException;

    /**
     * Channels are addressed by index; getFreqChannelCount gives how many there are, and
     * getChannelFreq returns the frequency for an index.
     */
    public abstract void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract boolean isUseFreqChannel(int index) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract int getDWellTime() throws ATRfidReaderException;

    public abstract void setDWellTime(int time) throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract int getAntennaCycleCount() throws ATRfidReaderException;

    @SuppressWarnings("unused")
    public abstract void setAntennaCycleCount(int count) throws ATRfidReaderException;

    /**
     * Get LBT Channel
     */
    public abstract boolean[] getLbtChannel(int index) throws ATRfidReaderException;

    /**
     * Set LBT Channel
     */
    @SuppressWarnings("unused")
    public abstract void setLbtChannel(boolean[] channel) throws ATRfidReaderException;

    /**
     * Get Frequency Of Channel Index
     */
    public abstract int getChannelFreq(int index) throws ATRfidReaderException;

    /**
     * Get Firmware Version
     */
    @SuppressWarnings("unused")
    public abstract String getFirmwareVersion() throws ATRfidReaderException;

    /**
     * Get OEM Version
     */
    @SuppressWarnings("unused")
    public abstract String getOemVersion() throws ATRfidReaderException;

    /**
     * Get BL Version
     */
    @SuppressWarnings("unused")
    public abstract String getBLVersion() throws ATRfidReaderException;

    //------------------------------------------------------------------------------------
    // Abstract Methods of Reader...
    //------------------------------------------------------------------------------------

    /**
     * Get Module Type
     */
    public abstract RfidModuleType getModuleType();

    /**
     * Check
     */
    protected abstract boolean check();

    /**
     * Wake Up
     */
    protected abstract void wakeUp();

    /**
     * Sleep
     */
    protected abstract void sleep();

    /**
     * Read Data Of 6C Tag
     */
    public abstract ResultCode readMemory6c(BankType bank, int address, int length, String epc, EpcMatchParam matchParam);

    /**
     * Write Data Of 6C Tag
     */
    public abstract ResultCode writeMemory6c(BankType bank, int address, String data, String epc, EpcMatchParam matchParam);

    /**
     * Lock Tag
     */
    public abstract ResultCode lock6c(LockParam param, String epc, EpcMatchParam matchParam);

    /**
     * Kill Tag
     */
    public abstract ResultCode kill6c(String kill, EpcMatchParam matchParam);

    //------------------------------------------------------------------------------------
    // Set event listener methods
    //------------------------------------------------------------------------------------

    /**
     * Set Event Listener
     */
    public void setEventListener(RfidReaderEventListener listener) {
        // Adds to the listener manager instead of replacing a listener registered earlier.
        mListeners.addEventListener(listener);
    }

    /**
     * Remove Event Listener
     */
    public void removeEventListener(RfidReaderEventListener listener) {
        // A running action is stopped first, so removing any one listener, even one of several,
        // halts an inventory in progress.
        if (getAction() != ActionState.Stop) {
            stop();
        }
        mListeners.removeEventListener(listener);
    }

    /**
     * Remove Last Event Listener
     */
    public void removeEventListener() {
        if (getAction() != ActionState.Stop) {
            stop();
        }
        // Removes the most recently added listener, after the same stop.
        mListeners.removeLastEventListener();
    }

    /**
     * Get Listener Count
     */
    protected int getListenerCount() {
        // Lets subclasses see how many listeners are registered.
        return mListeners.getCount();
    }

    //------------------------------------------------------------------------------------
    // Callback method
    //------------------------------------------------------------------------------------

    @Override
    public boolean handleMessage(Message message) {
        // Runs on the Handler's thread. Returning false for an unknown code leaves the message to
        // the Handler's own handleMessage.
        switch (message.what) {
            case EVENT_STATE_CHANGED: {
                onEventStateChanged((ConnectionState) message.obj);
                return true;
            }

            case EVENT_ACTION_CHANGED: {
                onEventActionChanged((ActionState) message.obj);
                return true;
            }

            case EVENT_READ_TAG: {
                ReadTagEventArgs args = (ReadTagEventArgs) message.obj;
                // Raw integers are scaled here: an RSSI of -652 becomes -65.2, and a phase of 32
                // becomes 32 × 2.8125 = 90.0.
                onEventReadTag(args.getTag(), args.getRssi() / 10.0f, args.getPhase() * 2.8125f);
                return true;
            }

            case EVENT_ACCESS_RESULT: {
                AccessResultEventArgs args = (AccessResultEventArgs) message.obj;
                // Access results use the same RSSI and phase scaling as read-tag events.
                onEventAccessResult(args.getResultCode(), args.getAction(), args.getEpc(), args.getData(), args.getRssi() / 10.0f, args.getPhase() * 2.8125f);
                return true;
            }

            default: {
                return false;
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Event handler for Listener
    //------------------------------------------------------------------------------------

    /**
     * Event of State Changed
     */
    protected void onEventStateChanged(ConnectionState state) {
        // The onEvent methods are protected, so a subclass can override one to act on an event
        // before, or instead of, passing it to listeners.
        mListeners.onReaderStateChanged(this, state);
    }

    /**
     * Event of Action Changed
     */
    protected void onEventActionChanged(ActionState action) {
        mListeners.onReaderActionChanged(this, action);
    }

    /**
     * Event of read Tag
     */
    protected void onEventReadTag(String epc, float rssi, float phase) {
        mListeners.onReaderReadTag(this, epc, rssi, phase);
    }

    /**
     * Event of Access Result
     */
    protected void onEventAccessResult(ResultCode resultCode, ActionState action, String epc, String data, float rssi, float phase) {
        mListeners.onReaderResult(this, resultCode, action, epc, data, rssi, phase);
    }

    //------------------------------------------------------------------------------------
    // Event sender for listener
    //------------------------------------------------------------------------------------

    /**
     * Send event of State Changed
     */
    protected void sendStateChanged(ConnectionState state) {
        // Repeated reports of the same state are dropped. mState changes at once on the calling
        // thread while listeners hear of it later through the Handler, so getState can return the
        // new state before that callback runs.
        if (mState != state) {
            mState = state;
            mHandler.sendMessage(mHandler.obtainMessage(EVENT_STATE_CHANGED, state));
        }
    }

    /**
     * Send event of Action Changed
     */
    protected void sendActionChanged(ActionState action) {
        // Action changes are posted every time, with no check for a repeated value.
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACTION_CHANGED, action));
    }

    /**
     * Send event of Read Tag
     */
    protected void sendReadTag(String epc, int rssi, int phase) {
        // The argument object carries the raw integer values; scaling happens only when the
        // message is handled.
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_READ_TAG, new ReadTagEventArgs(epc, rssi, phase)));
    }

    /**
     * Send event of Access Result
     */
    protected void sendAccessResult(ResultCode resultCode, ActionState action, String epc, String data, int rssi, int phase) {
        // Every result is posted in its own argument object, with no duplicate check as there is
        // for state changes.
        mHandler.sendMessage(mHandler.obtainMessage(EVENT_ACCESS_RESULT, new AccessResultEventArgs(resultCode, action, epc, data, rssi, phase)));
    }

    //====================================================================================
    // Methods - Private of Devices
    //====================================================================================

    /**
     * Get Port Name Of RFID
     */
    protected String getPortName() {
        // Chooses the serial device from the device model; several models share the same path.
        String portName;
        ATDeviceType type = ATDeviceManager.getDeviceType();

        switch (type) {
            case AT911: {
                portName = "/dev/ttyS3";
            }
            break;

            case AT870A:
            case AT911N: {
                portName = "/dev/ttyS4";
            }
            break;

            case AT907:
            case AT911_Plus:
            case XCRF1003:
            case AT312: {
                portName = "/dev/ttyMT1";
            }
            break;

            // Unlisted models log an error and return an empty string instead of a path, skipping
            // the info log below.
            default: {
                ATLog.e(TAG, "ERROR. %s() - Not supported [%s]", ATLog.getMethodName(), type);
                return "";
            }
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getPortName() - [%s]", portName);
        }

        return portName;
    }
}
