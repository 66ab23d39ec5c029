/*
 * Drives a serial-attached RFID module for the reader API, turning each API call into guarded
 * calls on the module and turning module events back into reader events. A call first checks that
 * the reader still holds its port and module, then that no operation is running, then sets the
 * continuous flag and access password on the module before it starts the operation. Tag reads and
 * access results arrive through the listener methods, which forward them and, for one-shot work,
 * stop the module and report Stop after short sleeps. Connecting is asynchronous: the serial port
 * reports Connected, a worker thread initialises the module and reads its firmware version, and
 * only then is Connected passed on to listeners.
 */
package com.ellevio.lib.dev.rfid;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.Module900MA;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.module.i900ma.type.I900MARegionType;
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
import com.ellevio.lib.dev.rfid.type.MaskMatchingType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.ModuleControl;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.SysUtil;

import java.util.Locale;

/**
 * Implements the reader API for one module type. It also listens to its own serial port for
 * connection changes and to its own module for tag and action events, so it sits in both
 * directions between the hardware and the API's listeners.
 */
public class ATRfid900MAReader extends ATRfidReader
        implements IConnectionStateListener, IModuleEventListener {

    //////////////////////////////////////////////////////////////////////////
    // Constant Member Variable

    private static final String TAG = ATRfid900MAReader.class.getSimpleName();

    /**
     * Serial speed given to the port in the constructor.
     */
    private static final int BAUDRATE = 115200;

    /**
     * Added to the caller's EPC match offset before it is set as the module's mask offset, so a
     * caller offset of 0 becomes a mask offset of 32 and a caller offset of 16 becomes 48.
     */
    private static final int START_OF_EPC = 32;

    /**
     * Level passed to GlobalData.isLog, which decides whether each informational log line of this
     * class is written.
     */
    private static final int LEVEL = 1;


    //////////////////////////////////////////////////////////////////////////
    // Member Variable

    private DevSerialPort mDevice;

    /**
     * Built on top of mDevice in the constructor. Both fields are set to null by destroy, and most
     * methods check both before touching either.
     */
    private Module900MA mModule;

    /**
     * The last action the module reported through onActionChanged. onReadTag reads it to decide
     * whether a tag ends the current operation.
     */
    private ActionState mLastActionState;

    /**
     * Cached copy of the continuous flag last sent to the module. setContinuousMode compares
     * against it to skip redundant module calls, so it must match the module's own setting.
     */
    private boolean continuousMode;

    /**
     * Password sent to the module by the overloads that take no password and when a null password
     * is given.
     */
    private final String DEFAULT_ACCESS_PASSWORD = "0";

    /**
     * Cached copy of the access password last sent to the module. It starts as an empty string,
     * which differs from the default, so the first password setter call always reaches the module.
     */
    private String password;

    /**
     * Chosen on the connection worker thread from the firmware version string. lock6c works only
     * with the standard type, and the two rail inventory methods work only with the rail type.
     */
    private int mFirmwareType;

    private static final int FIRMWARE_TYPE_STANDARD = 0;

    private static final int FIRMWARE_TYPE_RAIL = 1;



    //////////////////////////////////////////////////////////////////////////
    // Constructor / Destructor

    public ATRfid900MAReader() throws ATRfidReaderException {

        // Set before the serial port object is created, which keeps this setting in place during
        // construction of the port.
        GlobalData.setUseJSerial(false);

        // The port name comes from the base class. This reader is registered as the port's
        // connection listener, so port state changes reach onStateChanged.
        mDevice = new DevSerialPort(getPortName(), BAUDRATE);
        mDevice.setListener(this);

        // The module talks over the port created just above, so the port has to exist first.
        mModule = new Module900MA(mDevice);

        mLastActionState = ActionState.Stop;

        continuousMode = false;

        // Set to an empty string rather than the default so that the first password set always
        // differs and is sent to the module.
        password = "";

        mFirmwareType = FIRMWARE_TYPE_STANDARD;

        // Every field has been assigned before this check. When the port is not available, the
        // constructor fails with InvalidInstance, and the caller never receives a reader.
        if (!mDevice.isAvailable()) {

            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }
    }

    /**
     * Probes for the module. It connects, waits until the state leaves Connecting, reads the
     * firmware version, then disconnects whatever the outcome. It returns true only when the
     * version is a non-empty string.
     */
    @Override
    protected boolean check() {

        // On a failed connect, connect has already powered down and closed the port.
        if (!connect()) {

            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

            return false;
        }


        //@formatter:off
        while (getState() == ConnectionState.Connecting) { SysUtil.sleep(10); };
        //@formatter:on


        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. check() - [%s]", getState());

        // The version is read after the wait, so the module has had its chance to finish
        // connecting. Any state other than Connecting, including Disconnected, ends the wait.
        String ver = mModule.getFirmwareVersion();

        // The reader is always left disconnected and powered off after a probe, so check does not
        // change the connection state a caller sees.
        disconnect();

        return !(ver == null || ver.isEmpty());
    }

    /**
     * Powers up and connects the module. A failure is only logged, because the method returns
     * nothing.
     */
    @Override
    protected void wakeUp() {

        if (!connect()) {

            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. wakeUp()");
    }

    /**
     * Disconnecting also removes module power, so sleep leaves the hardware unpowered.
     */
    @Override
    protected void sleep() {

        disconnect();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. sleep()");
    }

    /**
     * Disconnects first while the port and module still exist. After the fields are cleared, every
     * guarded method takes its invalid-instance branch.
     */
    @Override
    public void destroy() {

        disconnect();

        mDevice = null;

        mModule = null;

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. destroy()");

        super.destroy();
    }

    /**
     * Switches power by device type, because different handsets expose different power controls.
     * Device types that are not listed log an error and return before the info log, so nothing is
     * switched for them.
     */
    @Override
    public void powerControl(boolean state) {

        ATDeviceType type = ATDeviceManager.getDeviceType();

        switch (type) {
            case AT911:
            case AT911N:
            case AT911_HILTI_US:
            case AT911_HILTI_EU:
            case AT511:
            case AT911N_HILTI_US:
            case AT911N_HILTI_EU:
            case AT870A:
            case AT911_Plus:
                ModuleControl.powerRfidDevice(state);
                break;
            // For these types the module is always powered off first. When state is true it is
            // turned back on after 10 ms, so powering on always makes a fresh power cycle.
            case XCRF1003:
            case AT311:
            case AT312:
                // 전원 끄고 다시 켠다.
                ModuleControl.powerRfidModule(false);
                if (state) {
                    SysUtil.sleep(10);
                    ModuleControl.powerRfidModule(true);
                }
                break;
            case AT907:
                ModuleControl.powerRfidModule(state);
                break;
            default:
                //@formatter:off
                ATLog.e(TAG, "ERROR. %s(%s) - Not supported", ATLog.getMethodName(), state);
                //@formatter:on
                return;
        }

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. powerControl(%s)", state);
    }

    /**
     * Returns true when the port opened or was already connected. When already connected, it skips
     * both power control and module start. Otherwise it powers on, opens the port and starts the
     * module. The Connected state itself arrives later through onStateChanged.
     */
    @Override
    public boolean connect() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return false;
        }

        if (getState() == ConnectionState.Connected) {

            if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. connect() - Already connected");

            return true;
        }

        // Power has to be applied before the port is opened, so the module can answer.
        powerControl(true);

        if (!mDevice.connect()) {

            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());

            // Undoes the power-on by stopping the module, closing the port and cutting power.
            disconnect();

            return false;
        }

        // Registers this reader as the module's event listener, which routes tag reads, access
        // results and action changes into the on-methods below.
        mModule.start(this);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. connect().");

        return true;
    }

    /**
     * Tears down in the reverse order of connect: it stops the module, closes the port, then cuts
     * power. It returns quietly after destroy.
     */
    @Override
    public void disconnect() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return;
        }

        mModule.stop();

        mDevice.disconnect();

        powerControl(false);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. disconnect()");
    }

    /**
     * Reports the module's live action state rather than mLastActionState. After destroy it
     * reports Stop.
     */
    @Override
    public ActionState getAction() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ActionState.Stop;
        }

        ActionState state = mModule.getAction();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getAction() - [%s]", state);

        return state;
    }

    @Override
    public RfidModuleType getModuleType() {

        return RfidModuleType.I900MA;
    }

    /**
     * Starts a one-shot EPC Gen2 inventory. Like the other operation starters, it returns
     * InvalidInstance after destroy and Busy when the module is not idle, and otherwise returns
     * the module call's boolean mapped to NoError or OperationFailed.
     */
    @Override
    public ResultCode readEpc6cTag() {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // The busy check reads the module's live state, so a second call made while an operation
        // runs is rejected without touching module settings.
        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        // With continuous mode off, onReadTag stops the module after the first tag of a single
        // inventory.
        setContinuousMode(false);

        return (mModule.inventory6cSingle()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Same flow as readEpc6cTag but for ISO 18000-6B tags. onReadTag stops the module after a tag
     * arrives in the Inventory6bSingle state.
     */
    @Override
    public ResultCode readEpc6bTag() {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        return (mModule.inventory6bSingle()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Starts a multi-tag Gen2 inventory with continuous mode on. It runs until stop is called or
     * the module stops itself.
     */
    @Override
    public ResultCode inventory6cTag() {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() -  Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(true);

        return (mModule.inventory6cMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Continuous ISO 18000-6B inventory. The error log here is a fixed string rather than the
     * method-name form.
     */
    @Override
    public ResultCode inventory6bTag() {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. inventory6bTag() - Invalid reader instance");
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(true);

        return (mModule.inventory6bMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Reads count units from bank at offset on a Gen2 tag. When epcMatch is given, only a tag
     * whose EPC matches the given data is addressed. The password is applied before the read, and
     * a null password falls back to the default.
     */
    @Override
    public ResultCode readMemory6c(BankType bank, int offset, int count, String password, EpcMatchParam epcMatch) {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        // Must run before the module read so the read uses this password. When the password equals
        // the cached one, no module call is made.
        setAccessPassword(password);

        boolean success = false;

        // The mask bank, offset and action are set on the module first, and the read call then
        // supplies the match data, so these three setters must come before readMemory6c.
        if(epcMatch != null){

            mModule.setMaskBank(BankType.EPC);
            mModule.setMaskOffset(START_OF_EPC + epcMatch.getOffset());
            mModule.setMaskAction(MaskMatchingType.Match);

            success = mModule.readMemory6c(bank, offset, count, epcMatch.getData());

        }else {

            // Without a match, the module's own overload is used, so no mask settings are changed
            // here.
            success = mModule.readMemory6c(bank, offset, count);
        }

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Reads ISO 18000-6B memory without a filter. The password is first reset to the default.
     */
    @Override
    public ResultCode readMemory6b(int offset, int count) {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid reader instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        setAccessPassword();

        boolean success = mModule.readMemory6b(offset, count);

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Writes data to bank at offset on a Gen2 tag, with an optional EPC filter set up the same way
     * as in readMemory6c. It returns only whether the module accepted the write.
     */
    @Override
    public ResultCode writeMemory6c(BankType bank, int offset, String data, String password, EpcMatchParam epcMatch) {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        setAccessPassword(password);

        boolean success = false;

        if(epcMatch != null) {

            mModule.setMaskBank(BankType.EPC);
            // Same mask offset rule as elsewhere: a caller offset of 8 becomes a mask offset of
            // 40.
            mModule.setMaskOffset(epcMatch.getOffset() + START_OF_EPC);
            mModule.setMaskAction(MaskMatchingType.Match);

            success = mModule.writeMemory(bank, offset, data, epcMatch.getData());

        }else{

            success = mModule.writeMemory(bank, offset, data);
        }

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Writes ISO 18000-6B memory. Unlike readMemory6b, this turns continuous mode on before the
     * write, so onReadTag will not stop a later multi inventory after one tag unless another call
     * changes the flag.
     */
    @Override
    public ResultCode writeMemory6b(int offset, String data) {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(true);

        setAccessPassword();

        boolean success = mModule.writeMemory6b(offset, data);

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Locks Gen2 tag memory according to param. The firmware check comes before the busy check, so
     * rail firmware gets NotSupported even when the module is busy.
     */
    @Override
    public ResultCode lock6c(LockParam param, String password, EpcMatchParam epcMatch) {

        if (mModule == null || mDevice == null) {

            ATLog.e(TAG, "ERROR. %s() - Invalid reader instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // mFirmwareType is set only on the connect worker thread. Before the first successful
        // connect it holds its constructor value of standard.
        if (mFirmwareType != FIRMWARE_TYPE_STANDARD) {

            //@formatter:off
            ATLog.e(TAG, String.format(Locale.US, "ERROR. %s() - not supported. f/w:%s", ATLog.getMethodName(), mModule.getFirmwareVersion()));
            //@formatter:on
            return ResultCode.NotSupported;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        setAccessPassword(password);

        boolean success = false;

        // The EPC filter uses the same three mask setters as the read and write paths before the
        // lock call.
        if(epcMatch != null){

            mModule.setMaskBank(BankType.EPC);
            mModule.setMaskOffset(START_OF_EPC + epcMatch.getOffset());
            mModule.setMaskAction(MaskMatchingType.Match);

            success = mModule.lock(param, epcMatch.getData());

        }else {

            success = mModule.lock(param);
        }

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Always reports NotSupported, whatever the arguments are.
     */
    @Override
    public ResultCode kill6c(String password, EpcMatchParam epcMatch) {

        return ResultCode.NotSupported;
    }

    /**
     * Stops a running operation. When the module is already idle it returns Busy, so callers
     * cannot use stop as a no-op.
     */
    @Override
    public ResultCode stop() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        // Busy here means there was nothing to stop.
        if (mModule.getAction() == ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        mModule.stopOperation();

        return ResultCode.NoError;
    }

    /**
     * Asks the module to save its settings. It returns NoError whatever the module does, because
     * the module call gives back no result.
     */
    @Override
    public ResultCode saveProperties() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        mModule.saveProperties();

        return ResultCode.NoError;
    }

    @Override
    public ResultCode defaultProperties() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        mModule.defaultProperties();

        return ResultCode.NoError;
    }

    /**
     * Returns null after destroy. Otherwise it always throws NotSupported.
     */
    @Override
    public String getBLVersion() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Delegates to the module. Unlike check, it does not connect first.
     */
    @Override
    public String getFirmwareVersion() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        //@formatter:off
        return mModule.getFirmwareVersion();
        //@formatter:on
    }

    /**
     * Same pattern as getBLVersion: null after destroy, NotSupported otherwise.
     */
    @Override
    public String getOemVersion() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Collapses the module region to two values: Japan maps to Japan, and every other region,
     * including null, maps to Normal. It returns null after destroy.
     */
    @Override
    public FreqRegionType getFreqRegionType() {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        I900MARegionType region = mModule.getRegion();
        if (region == I900MARegionType.Japan) {

            return FreqRegionType.Japan;

        } else {

            return FreqRegionType.Normal;
        }
    }

    /**
     * Returns 0 after destroy, and otherwise the module timeout.
     */
    @Override
    public int getOperationTime() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return 0;
        }

        //@formatter:off
        return mModule.getTimeout();
        //@formatter:on
    }

    /**
     * Silently ignores the call after destroy.
     */
    @Override
    public void setOperationTime(int timeout) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return;
        }

        //@formatter:off
        mModule.setTimeout(timeout);
        //@formatter:on
    }

    /**
     * Returns the module's power range as is, with no conversion. getPower and setPower do convert
     * their values.
     */
    @Override
    public RangeValue getPowerRange() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        //@formatter:off
        return mModule.getPowerRange();
        //@formatter:on
    }

    /**
     * Converts the module's power value, which counts down from the maximum, into an API level
     * that counts up in steps of ten. For example, with a max power of 300 and a module value of
     * 5: 300 / 10 = 30, 30 - 5 = 25, and 25 * 10 = 250.
     */
    @Override
    public int getPower() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        int power = mModule.getPower();

        //@formatter:off
        power = (mModule.getMaxPower() / 10) - power;
        power *= 10;
        //@formatter:on

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getPower() - [%d]", power);

        //@formatter:off
        return power;
        //@formatter:on
    }

    /**
     * Inverse of getPower. For example, with a max power of 300, a level of 250 becomes 25, then
     * 30 - 25 = 5. Integer division drops the last digit, so 255 also sends 5 and getPower then
     * reports 250.
     */
    @Override
    public void setPower(int level) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), level);
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        //@formatter:off
        level = (level / 10);
        // The info log below prints the converted module value, not the level the caller passed.
        level = (mModule.getMaxPower() / 10) - level;
        //@formatter:on

        mModule.setPower(level);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setPower(%d)", level);
    }

    /**
     * Antenna cycle count, inventory round count, target, select flag, selection masks and
     * frequency channels all throw NotSupported unconditionally.
     */
    @Override
    public int getAntennaCycleCount() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setAntennaCycleCount(int cycle) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Reads the same module inventory time as getInventoryTime, so dwell time and inventory time
     * are one shared setting.
     */
    @Override
    public int getDWellTime() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        int time = mModule.getInventoryTime();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getDWellTime() - [%d]", time);

        //@formatter:off
        return time;
        //@formatter:on
    }

    /**
     * Writes the module inventory time, which also changes what getInventoryTime returns.
     */
    @Override
    public void setDWellTime(int time) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        mModule.setInventoryTime(time);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setDWellTime() - [%d]", time);
    }

    @Override
    public int getInventoryRoundCount() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setInventoryRoundCount(int round) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public boolean[] getLbtChannel(int maxChannel) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return null;
        }

        //@formatter:off
        return mModule.getLbtChannel(maxChannel);
        //@formatter:on
    }

    @Override
    public void setLbtChannel(boolean[] channels) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return;
        }

        //@formatter:off
        mModule.setLbtChannel(channels);
        //@formatter:on
    }

    /**
     * Same module value as getDWellTime. It throws InvalidInstance after destroy instead of
     * returning a default.
     */
    @Override
    public int getInventoryTime() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        int time = mModule.getInventoryTime();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", time);

        //@formatter:off
        return time;
        //@formatter:on
    }

    @Override
    public void setInventoryTime(int timeout) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        mModule.setInventoryTime(timeout);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setInventoryTime() - [%d]", timeout);
    }

    /**
     * Reads the module idle time. The log line reuses the getInventoryTime text.
     */
    @Override
    public int getIdleTime() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        int time = mModule.getIdleTime();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", time);

        //@formatter:off
        return time;
        //@formatter:on
    }

    @Override
    public void setIdleTime(int timeout) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        mModule.setIdleTime(timeout);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setIdleTime(%d)", timeout);
    }

    /**
     * Always returns false without asking the module. In onStateChanged the module's RSSI
     * reporting is switched on directly after each successful firmware read.
     */
    @Override
    public boolean getReportRssi() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        //@formatter:off
        boolean report = false;
        //@formatter:on

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getReportRssi() - [%s]", report);

        //@formatter:off
        return false;
        //@formatter:on
    }

    /**
     * Only logs the requested value. The module is not called.
     */
    @Override
    public void setReportRssi(boolean report) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setReportRssi(%s)", report);
    }

    /**
     * Passes the session straight through from the module.
     */
    @Override
    public InventorySession getInventorySession() throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        //@formatter:off
        return mModule.getSession();
        //@formatter:on
    }

    @Override
    public void setInventorySession(InventorySession session) throws ATRfidReaderException {

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        mModule.setSession(session);
    }

    @Override
    public InventoryTarget getInventoryTarget() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectFlagType getSelectFlag() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectFlag(SelectFlagType select) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public boolean getUseSelectionMask() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setUseSelectionMask(boolean use) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6c(int index, SelectionMask6c mask) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6cList(SelectionMask6cList masks) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6b getSelectionMask6b(int address) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMask6b(int address, SelectionMask6b mask) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public SelectionMask6bList getSelectionMaskList6b() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setSelectionMaskList6b(SelectionMask6b mask) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Receives port state changes. Connected is held back until the module is initialised on a
     * worker thread, and every other state is forwarded to listeners at once.
     */
    @Override
    public void onStateChanged(ConnectionState state) {

        // The worker thread either ends by sending Connected after init, or sends Disconnected
        // when init or the version read throws. Listeners therefore never see Connected for a
        // module that failed to initialise.
        if (state == ConnectionState.Connected) {

            //@formatter:off
            new Thread(new Runnable() {



                @Override
                public void run() {

                    try {

                        // This runs on its own thread so the connection callback is not blocked
                        // while the module is initialised and its version is read. Listeners only
                        // see Connected after this work finishes.
                        // A reader destroyed before this runs has no module left to initialize.
                        if (mModule == null) return;
                        mModule.init();

                        // The firmware type has to be decided here, before Connected is sent,
                        // because lock6c and the rail inventories check it.
                        String ver = mModule.getFirmwareVersion();

                        // A null or empty version is logged and treated as standard firmware, and
                        // Connected is still sent, so a reader with an unreadable version stays
                        // usable for standard operations.
                        if(ver != null && !ver.isEmpty()) {

                            // Firmware versions starting with "R" are rail firmware
                            if (ver.startsWith("R")) {

                                mFirmwareType = FIRMWARE_TYPE_RAIL;

                            } else {

                                mFirmwareType = FIRMWARE_TYPE_STANDARD;
                            }

                            // RSSI reporting is switched on only when a version was read.
                            mModule.setReportRssi(true);

                        }else {

                            ATLog.e(TAG, "ERROR. %s() -  failed. ver is null or empty.", ATLog.getMethodName());

                            mFirmwareType = FIRMWARE_TYPE_STANDARD;
                        }

                    } catch (ATRfidReaderException e) {

                        // On failure the state is reported as Disconnected, but the port and
                        // module power are left as they are. Callers decide whether to call
                        // disconnect.
                        ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to initialize module", ATLog.getMethodName(), ConnectionState.Connected);

                        sendStateChanged(ConnectionState.Disconnected);
                        return;
                    }
                    sendStateChanged(ConnectionState.Connected);
                }
            }).start();

            //@formatter:on

        } else {

            //@formatter:off
            sendStateChanged(state);
            //@formatter:on
        }

        // This log runs at once on the callback thread, usually before the worker thread has sent
        // Connected.
        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "EVENT. onStateChanged(%s)", state);
    }


    /**
     * Maps the module region to a band. It is not lossless: Asia is reported as Singapore, and
     * India and Indonesia have no matching band and come back as Unknown.
     */
    @Override
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {

        I900MARegionType region = mModule.getRegion();

        GlobalBandType type = GlobalBandType.Unknown;

        // For example, setGlobalBand(Thailand) stores Asia, and a later getGlobalBand returns
        // Singapore.
        switch (region) {
            case Asia:
                type = GlobalBandType.Singapore;
                break;
            case Brazil:
                type = GlobalBandType.Brazil;
                break;
            case China:
                type = GlobalBandType.China;
                break;
            case Euro:
                type = GlobalBandType.Europe;
                break;
            case Indonesia:
                type = GlobalBandType.Unknown;
                break;
            case India:
                type = GlobalBandType.Unknown;
                break;
            case Japan:
                type = GlobalBandType.Japan1W;
                break;
            case Korea:
                type = GlobalBandType.Korea;
                break;
            case Malaysiz:
                type = GlobalBandType.Malaysia;
                break;
            case Tiwan:
                type = GlobalBandType.Taiwan;
                break;
            case USA:
                type = GlobalBandType.NorthAmerica;
                break;
            default:
                break;
        }

        //@formatter:off
        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "EVENT. getGlobalBand(%s)", type);
        //@formatter:on

        return type;
    }

    /**
     * Maps a band to a module region and stores it. Singapore, Thailand, Vietnam, Hongkong,
     * Philippines and Australia all share the Asia region. It returns true after the call, and
     * throws NotSupported for any band not listed.
     */
    @Override
    public boolean setGlobalBand(GlobalBandType type) throws ATRfidReaderException {

        // Every listed case assigns region and the default case throws, so this starting value
        // never reaches setRegion.
        I900MARegionType region = I900MARegionType.Korea;

        switch (type) {
            case Brazil:
                region = I900MARegionType.Brazil;
                break;
            case China:
                region = I900MARegionType.China;
                break;
            case Europe:
                region = I900MARegionType.Euro;
                break;
            case India:
                region = I900MARegionType.India;
                break;
            case Indonesia:
                region = I900MARegionType.Indonesia;
                break;
            case Japan1W:
                region = I900MARegionType.Japan;
                break;
            case Korea:
                region = I900MARegionType.Korea;
                break;
            case Malaysia:
                region = I900MARegionType.Malaysiz;
                break;
            case NorthAmerica:
                region = I900MARegionType.USA;
                break;
            case Singapore:
                region = I900MARegionType.Asia;
                break;
            case Taiwan:
                region = I900MARegionType.Tiwan;
                break;
            case Thailand:
                region = I900MARegionType.Asia;
                break;
            case Vietnam:
                region = I900MARegionType.Asia;
                break;
            case Hongkong:
                region = I900MARegionType.Asia;
                break;
            case Philippines:
                region = I900MARegionType.Asia;
                break;
            case Australia:
                region = I900MARegionType.Asia;
                break;
            default:
                throw new ATRfidReaderException(ResultCode.NotSupported);

        }

        // Sent only after the mapping succeeded, so an unsupported band leaves the module region
        // unchanged.
        mModule.setRegion(region);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "EVENT. setGlobalBand(%s)", region);

        return true;
    }

    @Override
    public int getFreqChannelCount() throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public void setUseFreqChannel(int index, boolean use) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    @Override
    public int getChannelFreq(int index) throws ATRfidReaderException {

        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /**
     * Records the action before forwarding it, so onReadTag can branch on the latest state.
     * raiseOnReaderStateChanged also calls this method with Stop to report a stop it triggered.
     */
    @Override
    public void onActionChanged(ActionState state) {

        mLastActionState = state;
        sendActionChanged(state);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "EVENT. onActionChanged(%s)", state);
    }

    /**
     * Forwards each tag to listeners first. It then ends the operation when the last action was
     * single-shot, or was a multi inventory started in non-continuous mode. Ending takes about 300
     * ms of sleeping on the callback thread: 100 ms before stopOperation and 200 ms in
     * raiseOnReaderStateChanged.
     */
    @Override
    public void onReadTag(String epc, int pc, int rssi) {

        sendReadTag(epc, pc, rssi);

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "EVENT. onReadTag(%s, %d, %d) - Last Action[%s]", epc, pc, rssi, mLastActionState);

        switch (mLastActionState) {

            case InventoryAnyMulti:
            case InventoryRailMulti:

                // readEpcAnyTag and readEpcRailTag start a multi inventory with continuous mode
                // off. This branch turns that into a one-shot read by stopping after the first
                // tag.
                if (!getContinuousMode()) {

                    SysUtil.sleep(100);

                    mModule.stopOperation();

                    raiseOnReaderStateChanged();
                }

                break;

            // These actions always stop after a tag, whatever the continuous flag says. Any action
            // not listed, for example the 6b and 6c multi inventories, leaves the module running.
            case Inventory6bSingle:
            case Inventory6cSingle:
            case ReadMemory6b:
            case ReadMemory6c:

                SysUtil.sleep(100);

                mModule.stopOperation();

                raiseOnReaderStateChanged();

                break;
        }
    }

    /**
     * Forwards the access result, then always stops the module and reports Stop. Each access call
     * is therefore one-shot, and listeners see the result before the Stop action.
     */
    @Override
    public void onAccessResult(ResultCode result, ActionState state, String epc, String data, int offset, int count) {

        sendAccessResult(result, state, epc, data, offset, count);

        SysUtil.sleep(100);

        mModule.stopOperation();

        raiseOnReaderStateChanged();
    }

    /**
     * Reads the cached flag only, never the module.
     */
    private boolean getContinuousMode() {

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getContinuousMode() - [" + continuousMode + "]");

        return continuousMode;
    }

    /**
     * Sends the flag to the module only when it differs from the cache. The cache starts false, so
     * the module is assumed to start with continuous mode off.
     */
    private void setContinuousMode(boolean continuous) {

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setContinuousMode(" + continuous + ")");

        if (continuousMode == continuous) return;

        continuousMode = continuous;

        mModule.setContinuousMode(continuous);
    }

    /**
     * Refreshes the cached password from the module and returns it. The cache then matches
     * whatever the module reports.
     */
    private String getAccessPassword() {

        password = mModule.getPassword();

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. getAccessPassword() - [" + password + "]");

        return password;
    }

    /**
     * Resets the module password to the default, using the cache to skip the call when the default
     * is already set.
     */
    private void setAccessPassword() {

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setAccessPassword()");

        if(password.equals(DEFAULT_ACCESS_PASSWORD)) return;

        String value = DEFAULT_ACCESS_PASSWORD;

        password = value;

        mModule.setPassword(value);
    }

    private void setAccessPassword(String password) {

        if(GlobalData.isLog(LEVEL)) ATLog.i(TAG, "INFO. setAccessPassword(" + password + ")");

        // Skips the module call when the password is unchanged. A null argument, from the
        // overloads without a password, stands for the default password.
        if(this.password.equals(password)) return;

        // A null argument never matches the non-null cache, so it always reaches this line and
        // becomes the default. When the cache already holds the default, that module call is
        // repeated.
        String value = password == null ? DEFAULT_ACCESS_PASSWORD : password;

        this.password = value;

        mModule.setPassword(value);

    }

    //////////////////////////////////////////////////////////////////////////
    // Private Method

    private void raiseOnReaderStateChanged() {

        // Waits after stopOperation before reporting Stop to listeners. The busy checks read the
        // module's live state, not this event.
        SysUtil.sleep(200);

        onActionChanged(ActionState.Stop);
    }

    /**
     * Inventory rail tags once
     *
     * @return ResultCode
     */
    @Override
    public ResultCode readEpcRailTag() {

        // One-shot rail tag inventory. It uses the module's multi rail inventory with continuous
        // mode off, and onReadTag stops it after the first tag in the InventoryRailMulti state. It
        // needs rail firmware detected at connect.
        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        // The instance check comes first, so after destroy this returns InvalidInstance even on
        // standard firmware.
        if (mFirmwareType != FIRMWARE_TYPE_RAIL) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - not supported.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.NotSupported;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        return (mModule.inventoryRailMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Inventory rail tags continuously
     *
     * @return ResultCode
     */
    @Override
    public ResultCode inventoryRailTag() {

        // Continuous rail inventory. The firmware check runs before the instance check, so after
        // destroy it can return NotSupported rather than InvalidInstance.
        if (mFirmwareType != FIRMWARE_TYPE_RAIL) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - not supported.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.NotSupported;
        }

        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        // With continuous mode on, onReadTag lets the rail inventory run until stop is called.
        setContinuousMode(true);

        return (mModule.inventoryRailMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Inventory any tags once
     *
     * @return ResultCode
     */
    public ResultCode readEpcAnyTag() {

        // One-shot inventory of any tag type. It works like readEpcRailTag but needs no firmware
        // check, and stops after the first tag read in the InventoryAnyMulti state.
        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        return (mModule.inventoryAnyMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Inventory any tags continuously
     * @return ResultCode
     */
    public ResultCode inventoryAnyTag() {


        // Continuous any-tag inventory that runs until stop is called.
        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(true);

        return (mModule.inventoryAnyMulti()
                ? ResultCode.NoError
                : ResultCode.OperationFailed);
    }

    /**
     * Read tag memory by filtering
     *
     * @param offset offset of memory
     * @param count  Length of Memory
     * @param mask   SelectionMask6b Object
     * @return ResultCode
     */
    public ResultCode readMemory6b(int offset, int count, SelectionMask6b mask) {

        // Filtered ISO 18000-6B read. It resets the password to the default and passes the mask's
        // raw value to the module.
        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(false);

        setAccessPassword();

        // mask.getMask() is evaluated here, after the continuous flag and password have already
        // been sent to the module.
        boolean success = mModule.readMemory6b(offset, count, mask.getMask());

        return success ? ResultCode.NoError : ResultCode.OperationFailed;
    }

    /**
     * Write Tag Memory by filtering
     *
     * @param offset Offset of Memory
     * @param data   data to write
     * @param mask   SelectionMask6b Object
     * @return Result Code
     */
    public ResultCode writeMemory6b(int offset, String data, SelectionMask6b mask) {


        // Filtered ISO 18000-6B write. It follows writeMemory6b, including turning continuous mode
        // on, and adds the mask's raw value to the module call.
        if (mModule == null || mDevice == null) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.InvalidInstance;
        }

        if (mModule.getAction() != ActionState.Stop) {

            //@formatter:off
            ATLog.e(TAG, "ERROR. %s() - Failed to execute , because status is not idle.", ATLog.getMethodName());
            //@formatter:on
            return ResultCode.Busy;
        }

        setContinuousMode(true);

        setAccessPassword();

        boolean success = mModule.writeMemory6b(offset, data, mask.getMask());

        return success ? ResultCode.NoError : ResultCode.OperationFailed;

    }

    /**
     * Always reports false, whatever the connected module or firmware is.
     */
    @Override
    public boolean isSupport6cV2() {
        return false;
    }


}
