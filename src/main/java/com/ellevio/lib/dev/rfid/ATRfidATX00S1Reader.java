/*
 * Wraps one serial-attached RFID module behind the ATRfidReader base API. The constructor opens
 * nothing yet: it builds a DevSerialPort at 115200 baud and a ModuleATX00S1 that talks through
 * that port. Most public methods first check that both objects still exist, then forward to the
 * module, log, and hand back the module's result. connect() powers the hardware, opens the port
 * and starts the module with this reader as its event sink; disconnect() undoes those steps in
 * reverse, and destroy() clears both references. The port reports connection changes to
 * onStateChanged, which initializes the module on a worker thread before passing Connected upward.
 */
package com.ellevio.lib.dev.rfid;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.ModuleATX00S1;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6b;
import com.ellevio.lib.dev.rfid.param.SelectionMask6bList;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.param.v2.UntraceableParam;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.FreqRegionType;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.dev.rfid.type.SingulationAlgorithm;
import com.ellevio.lib.dev.rfid.type.v2.AuthenticateCSI;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.ModuleControl;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.RfidModuleType;
import com.ellevio.lib.util.StringUtil;
import com.ellevio.lib.util.SysUtil;

/**
 * One instance serves as the listener for both the serial port's connection events and the
 * module's operation events. That makes it the single bridge between hardware callbacks and the
 * base class's send methods, so the event methods at the end of the class run on whatever threads
 * the port and module call them from.
 */
public class ATRfidATX00S1Reader extends ATRfidReader
        implements IConnectionStateListener, IModuleEventListener {


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Private) Constants

    private final static String TAG = ATRfidATX00S1Reader.class.getSimpleName();
    /**
     * Serial line speed in bits per second, given to DevSerialPort in the constructor; the module
     * end of the link has to use the same rate for frames to be read correctly.
     */
    private final static int BAUDRATE = 115200;
    /**
     * Number of 6c selection-mask slots accepted by getSelectionMask6c and setSelectionMask6c.
     * Valid indices run from 0 to 7, so an index of 8 or -1 is rejected with InvalidParameter
     * before the module is asked.
     */
    private final static int MAX_MASK_COUNT = 8;
    /**
     * Verbosity level passed to GlobalData.isLog. Every informational log line in this class is
     * written only when that check passes, while error logs through ATLog.e are written regardless
     * of level.
     */
    private final static int LEVEL = 1;


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Private) Declare & Initialize

    private DevSerialPort mDevice;
    /**
     * Both references are set once in the constructor and cleared together in destroy(). The
     * guarded methods test both, so a null in either one means the reader can no longer reach the
     * hardware.
     */
    private ModuleATX00S1 mModule;


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Public) Constructors & Destructors

    /**
     * Create the instance
     *
     * @throws ATRfidReaderException The exception error
     */
    public ATRfidATX00S1Reader() throws ATRfidReaderException {

        // Enable JSerial Library
        GlobalData.setUseJSerial(true);

        // Create serial device
        mDevice = new DevSerialPort(getPortName(), BAUDRATE);
        // Registering this reader here is what routes the port's connection-state changes into
        // onStateChanged, which in turn drives module initialization and the Connected event seen
        // by callers.
        mDevice.setListener(ATRfidATX00S1Reader.this);
        // The module is built over the same port object, so it communicates through the very port
        // that connect() opens and disconnect() closes.
        mModule = new ModuleATX00S1(mDevice);

        // Check I/O device
        if (!mDevice.isAvailable()) {
            // If the port reports it cannot be used, construction fails with InvalidInstance and
            // the caller never receives an instance; the checks later in the class therefore only
            // become relevant after destroy().
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Protected) Override functions of ATRfidReader (#)

    /*
     * (Override) Checks the connection state.
     */
    @Override
    protected boolean check() {

        // Connect the device for checking the connection state
        boolean bResult = connect();
        // connect() returns false either when a reference is missing or when the port fails to
        // open; in the second case connect() has already called disconnect(), so check() has
        // nothing more to undo here.
        if (!bResult) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return false;
        }

        // Wait for the completion of connecting
        while (getState() == ConnectionState.Connecting) {
            // Polls every 10 ms and ends only when getState() reports something other than
            // Connecting; the loop has no time limit. In this class the Connected notification is
            // sent only after the module's init() finishes on the worker thread started in
            // onStateChanged, and a failing init() sends Disconnected instead.
            SysUtil.sleep(10);
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. check() - [%s]", getState());
        }

        // Return current state
        bResult = getState() == ConnectionState.Connected;

        // Disconnect the device for checking the connection state
        disconnect();
        // The state was sampled before disconnect(), so the probe's own teardown (stop the module,
        // close the port, cut power) does not change the answer. Even when the reader was already
        // connected, check() ends by disconnecting it.
        return bResult;
    }

    /*
     * (Override) Wakes up the driver.
     */
    @Override
    protected void wakeUp() {

        // Connect the device
        boolean bResult = connect();
        // A failed connect is only logged; wakeUp() returns void, so callers learn the outcome
        // from later connection-state events rather than from this call.
        if (!bResult) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            return;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. wakeUp()");
        }
    }

    /*
     * (Override) Sleeps the driver.
     */
    @Override
    protected void sleep() {

        // Disconnect
        disconnect();
        // sleep() is a full disconnect, including powerControl(false), so the next wakeUp() has to
        // go through the whole connect path again: power on, open the port, start the module.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. sleep()");
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Public) Override functions of ATRfidReader (#)

    /*
     * (Override) Destroys the driver.
     */
    @Override
    public void destroy() {

        // Disconnect
        disconnect();

        // Release the instance
        mDevice = null;
        // disconnect() runs first because it returns early once either reference is null. Clearing
        // the references afterwards makes every guarded method report InvalidInstance, either as a
        // returned code or as a thrown ATRfidReaderException.
        mModule = null;

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. destroy()");
        }

        // Inherits
        super.destroy();
    }

    /*
     * (Override) Controls the specified power state.
     */
    @Override
    public void powerControl(boolean bOn) {
        // The power scheme is chosen by the device type that ATDeviceManager reports. An unlisted
        // type logs Not supported and returns before the info log, so power is left untouched and
        // callers such as connect() carry on regardless.
        switch (ATDeviceManager.getDeviceType()) {
            case AT911:
            case AT911N:
            case AT911_HILTI_US:
            case AT911_HILTI_EU:
            case AT511:
            case AT911N_HILTI_US:
            case AT911N_HILTI_EU:
            case AT870A:
            case AT911_Plus:

                // Power device
                ModuleControl.powerRfidDevice(bOn);
                // For this first group, a single call switches power to the whole RFID device,
                // using bOn directly for both on and off.
                break;

            // This group always cuts module power first. Turning on therefore becomes off, a 10 ms
            // pause, then on, so each power-on starts the module from a fresh reset; turning off
            // is just the single off call.
            case XCRF1003:
            case AT311:
            case AT312:

                // Power cycle the module when turning on
                ModuleControl.powerRfidModule(false);
                if (bOn) {
                    SysUtil.sleep(10);
                    ModuleControl.powerRfidModule(true);
                }
                break;

            // This type switches only the module power and follows bOn directly, with no reset
            // cycle.
            case AT907:

                // Power device
                ModuleControl.powerRfidModule(bOn);
                break;

            default:
                ATLog.e(TAG, "ERROR. %s(%s) - Not supported ", ATLog.getMethodName(), bOn);
                return;
        }
        // Reached only when one of the cases matched; the default branch returned early.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. powerControl(%s)", bOn);
        }
    }

    /*
     * (Override) Starts the connection or the communication.
     */
    @Override
    public boolean connect() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            // This guard opens most methods. Methods that return a ResultCode report
            // InvalidInstance, while getters and setters throw ATRfidReaderException carrying the
            // same code.
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return false;
        }

        // Check the current connection state
        if (getState() == ConnectionState.Connected) {

            // A second connect() while already connected returns true at once, without powering
            // the hardware again or reopening the port.
            if (GlobalData.isLog(LEVEL)) {
                ATLog.i(TAG, "INFO. connect() - Already connected");
            }
            return true;
        }

        // Power device
        powerControl(true);

        // Connect device
        boolean bResult = mDevice.connect();
        // Power is applied before the port is opened. On an open failure, disconnect() reverses
        // the partial work: it stops the module, closes the port and powers off.
        if (!bResult) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute", ATLog.getMethodName());
            disconnect();
            return false;
        }

        // Start module
        mModule.start(ATRfidATX00S1Reader.this);

        // mModule.start receives this reader as its IModuleEventListener. Returning true only
        // means the port opened; readiness comes later, when onStateChanged sends Connected after
        // the module's init() has run.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. connect()");
        }
        return true;
    }

    /*
     * (Override) Stops the connection or the communication.
     */
    @Override
    public void disconnect() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            // With either reference null, nothing is stopped or powered off. This early return is
            // why destroy() must call disconnect() before it clears the fields.
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return;
        }

        // Stop module
        mModule.stop();
        // Disconnect device
        mDevice.disconnect();
        // Power device
        powerControl(false);

        // Reaching this point means teardown ran in the reverse order of connect(): the module
        // stopped first, then the port closed, then power was cut.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. disconnect()");
        }
    }

    /*
     * (Override) Reads ISO 18000-6c(Gen-2) tags.
     */
    @Override
    public ResultCode readEpc6cTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            // No command is sent when the reader has been destroyed; callers receive
            // InvalidInstance as a value, not an exception.
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventory(false);
        // Reading and inventory both call the module's inventory(). This path passes false and
        // inventory6cTag passes true, and that flag is the only difference between the two public
        // calls. Any code other than NoError is logged and returned unchanged.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readEpc6cTag()");
        }
        // No tag data comes back from this call; tags reported by the module reach callers through
        // onReadTag, which forwards to sendReadTag.
        return ResultCode.NoError;
    }

    /*
     * (Override) Reads ISO 18000-6b tags.
     */
    @Override
    public ResultCode readEpc6bTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventory6b(false);
        // Same shape as readEpc6cTag but through the module's inventory6b with false. Memory
        // access on 6b tags is refused elsewhere in this class: readMemory6b, writeMemory6b and
        // the 6b mask methods all report NotSupported.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readEpc6cTag()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Reads ISO 18000-63(Rail) tags.
     */
    @Override
    public ResultCode readEpcRailTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventoryRail(false);
        // Rail tags use inventoryRail(false), the counterpart of inventoryRail(true) in
        // inventoryRailTag.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readEpc6cTag()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Inventorys ISO 18000-6c(Gen-2) tags.
     */
    @Override
    public ResultCode inventory6cTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventory(true);
        // Passes true to the same inventory() call that readEpc6cTag makes with false; the
        // module's code is returned as is.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. inventory6cTag()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Inventorys ISO 18000-6b tags.
     */
    @Override
    public ResultCode inventory6bTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventory6b(true);
        // Counterpart of readEpc6bTag, with true passed to inventory6b.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. inventory6bTag()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Inventorys ISO 18000-63(Rail) tags.
     */
    @Override
    public ResultCode inventoryRailTag() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Start inventory
        rCode = mModule.inventoryRail(true);
        // Counterpart of readEpcRailTag, with true passed to inventoryRail.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. inventoryRailTag()");
        }
        return ResultCode.NoError;
    }

    /*
     * Turns the carrier wave on or off.
     */
    public ResultCode carrierWaveOn(boolean isOn) {

        // Returns the module's code unchanged; no logging happens on this path.
        return mModule.carrierWaveOn(isOn);
    }

    /*
     * Reads tag data(ISO 18000-6c (Gen-2)) with the extended options.
     */
    public ResultCode readMemory6cEx(boolean autoStop, BankType bank, int wordAddress, int wordCount, String password, EpcMatchParam epcMatchParam, int loop) {


        // Validate resources
        if (mModule == null || mDevice == null) {
            // Both log lines print the password only as "****" or "NULL", never its characters;
            // the EPC match parameter is printed through its own text form.
            ATLog.e(TAG, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Invalid instance", ATLog.getMethodName(), bank, wordAddress, wordCount, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam : "NULL");
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.readMemory6cEx(autoStop, bank, wordAddress, wordCount, password, epcMatchParam, loop);
        // All arguments, including autoStop and loop, reach the module unchanged. This class adds
        // no range checks on bank, word address or word count, so out-of-range values are judged
        // only by the module's result code.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), bank, wordAddress, wordCount, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam : "NULL", rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readMemory6cEx(%s, %d, %d, [%s], [%s])", bank, wordAddress, wordCount, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam.toString() : "NULL");
        }
        return ResultCode.NoError;
    }

    /*
     * Reads tag data(ISO 18000-6c (Gen-2)) synchronously and returns it.
     */
    public String readMemory6cSync(boolean rfOff, BankType bank, int wordAddress, int wordCount, SelectionMask6cList selectionMask, String password, EpcMatchParam epcMatchParam, int loop) {


        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Invalid instance", ATLog.getMethodName(), bank, wordAddress, wordCount, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam : "NULL");
            // When a reference is missing, the return value is the text of
            // ResultCode.InvalidInstance rather than tag data, so the caller receives a String in
            // both cases.
            return ResultCode.InvalidInstance.toString();
        }

        // Define value(s)
        String sValue = mModule.readMemory6cSync(rfOff, bank, wordAddress, wordCount, selectionMask, password, epcMatchParam, loop);
        // There is no error branch here: whatever String the module returns is passed back without
        // inspection, and the info log does not include it.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readMemory6cSync(%s, %d, %d, [%s], [%s])", bank, wordAddress, wordCount, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam.toString() : "NULL");
        }

        return sValue;
    }

    /*
     * (Override) Reads tag data(ISO 18000-6c (Gen-2)).
     */
    @Override
    public ResultCode readMemory6c(BankType bank, int wordAddress, int wordCount, String password, EpcMatchParam param) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Invalid instance", ATLog.getMethodName(), bank, wordAddress, wordCount, password == null ? "NULL" : "****", param != null ? param : "NULL");
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.readMemory(bank, wordAddress, wordCount, password, param);
        // Delegates to the module's readMemory with the same bank, word address, word count,
        // password and match parameter. Unlike readMemory6cEx, there is no autoStop or loop
        // argument on this path.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), bank, wordAddress, wordCount, password == null ? "NULL" : "****", param != null ? param : "NULL", rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readMemory6c(%s, %d, %d, [%s], [%s])", bank, wordAddress, wordCount, password == null ? "NULL" : "****", param != null ? param.toString() : "NULL");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Reads the specified tag data.
     */
    @Override
    public ResultCode readMemory6b(int startAddress, int count) {

        // Refuses with NotSupported even before any guard, so the answer is the same whether or
        // not the reader has been destroyed, and no module call is made.
        ATLog.e(TAG, "ERROR. %s(%d, %d) - Not supported ", ATLog.getMethodName(), startAddress, count);
        return ResultCode.NotSupported;
    }

    /*
     * (Override) Writes the specified word data into ISO 18000-6c(Gen-2) tags.
     */
    @Override
    public ResultCode writeMemory6c(BankType bank, int wordAddress, String password, String data, EpcMatchParam param) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Invalid instance", ATLog.getMethodName(), bank, wordAddress, password == null ? "NULL" : "****", data == null ? "NULL" : data, param != null ? param : "NULL");
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.writeMemory(bank, wordAddress, password, data, param);
        // The data string goes to the module's writeMemory unchanged, starting at wordAddress in
        // the chosen bank; any failure code is logged and returned.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), bank, wordAddress, password == null ? "NULL" : "****", data == null ? "NULL" : data, param != null ? param : "NULL", rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeMemory6c(%s, %d, [%s], [%s], [%s])", bank, wordAddress, password == null ? "NULL" : "****", data == null ? "NULL" : data, param != null ? param : "NULL");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Writes the specified word data into ISO 18000-6b tags.
     */
    @Override
    public ResultCode writeMemory6b(int startAddress, String data) {

        // Always NotSupported, logged together with the address and data; nothing is sent to the
        // module.
        ATLog.e(TAG, "ERROR. %s(%d, [%s]) - Not supported functions", ATLog.getMethodName(), startAddress, data == null ? "NULL" : data);
        return ResultCode.NotSupported;
    }

    /*
     * (Override) Locks the tag memory.
     */
    @Override
    public ResultCode lock6c(LockParam lockParam, String password, EpcMatchParam epcMatchParam) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Invalid instance", ATLog.getMethodName(), lockParam == null ? "NULL" : lockParam, password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.lock(lockParam, password, epcMatchParam);
        // All lock settings come from LockParam. This method only forwards it together with the
        // access password and match parameter, then reports the module's code.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), lockParam == null ? "NULL" : lockParam, password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam, rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. lock6c([%s], [%s], [%s])", lockParam == null ? "NULL" : lockParam, password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Kill the tag memory.
     */
    @Override
    public ResultCode kill6c(String password, EpcMatchParam epcMatchParam) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s]) - Invalid instance", ATLog.getMethodName(), password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.kill(password, epcMatchParam);
        // Needs only an access password and a match parameter; as with the other access commands,
        // the module's code is the return value.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam, rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. kill6c([%s], [%s])", password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Stops the current operation if working any operation.
     */
    @Override
    public ResultCode stop() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Stop inventory
        rCode = mModule.stopOperation();
        // This is the one cancel call this class exposes for operations started through it;
        // whatever the module reports is passed up unchanged.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. stop()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Saves the properties of the current module.
     */
    @Override
    public ResultCode saveProperties() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Only the guard and the log run here, with no module call, so NoError is returned
        // whenever both references exist.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. saveProperties()");
        }
        return ResultCode.NoError;
    }

    /*
     * (Override) Changes the properties of the current module to default
     */
    @Override
    public ResultCode defaultProperties() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode;


        // Set the default properties
        rCode = mModule.defaultProperties();
        // The reset is delegated entirely to the module's defaultProperties; failure codes are
        // returned as is.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s]", ATLog.getMethodName(), rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. defaultProperties()");
        }
        return ResultCode.NoError;
    }

    /*
     * Returns the serial number.
     */
    public String getSerialNo() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        String sValue = mModule.getSerialNo();
        // The module's string is logged in full and returned unchanged.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSerialNo() - [%s]", sValue);
        }
        return sValue;
    }

    /*
     * Settings the serial number.
     */
    public boolean setSerialNo(String password, String serial) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Validate parameter
        if (StringUtil.isNullOrEmpty(password) || StringUtil.isNullOrEmpty(serial)) {
            // A null or empty password or serial throws InvalidParameter, while a password that
            // does not match only returns false. Callers therefore need to handle both outcomes.
            ATLog.e(TAG, "ERROR. %s() - Invalid parameter", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        // The password must equal a fixed literal exactly, case included; the module is contacted
        // only when it does.
        if (!password.equals("atid1436")) {
            ATLog.e(TAG, "ERROR. %s() - Invalid password", ATLog.getMethodName());
            return false;
        }

        // Define value(s)
        boolean bResult = mModule.setSerialNo(serial);
        // The result is the module's boolean. The log masks the password and shows the new serial.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setSerialNo(%s, %s) - [%s]", "****", serial, bResult);
        }
        return bResult;
    }

    /*
     * (Override) Returns the bootloader version.
     */
    @Override
    public String getBLVersion() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        String sValue = mModule.getBLVersion();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getBLVersion() - [%s]", sValue);
        }
        return sValue;
    }

    /*
     * (Override) Returns the firmware version.
     */
    @Override
    public String getFirmwareVersion() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        String sValue = mModule.getMacVersion();
        // The firmware version reported here is the module's MAC version string from
        // getMacVersion, not a separate query.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getFirmwareVersion() - [%s]", sValue);
        }
        return sValue;
    }

    /*
     * (Override) Returns the OEM version.
     */
    @Override
    public String getOemVersion() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        String sValue = mModule.getOemVersion();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getOemVersion() - [%s]", sValue);
        }
        return sValue;
    }

    /*
     * (Override) Returns the RF frequency type.
     */
    @Override
    public FreqRegionType getFreqRegionType() {

        // A constant with no guard or module call, so it answers even after destroy().
        return FreqRegionType.Normal;
    }

    /*
     * (Override) Returns the operation in progress.
     */
    @Override
    public ActionState getAction() {

        // Validate resources
        if (mModule == null || mDevice == null) {
            // Unlike most getters here, a missing reference does not throw: the method reports
            // ActionState.Stop, so a destroyed reader looks idle.
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            return ActionState.Stop;
        }

        // Define value(s)
        ActionState action = mModule.getAction();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getAction() - [%s]", action);
        }
        return action;
    }

    /*
     * (Override) Returns the RFID module.
     */
    @Override
    public RfidModuleType getModuleType() {

        // A fixed module type, answered without touching the module or checking the references.
        return RfidModuleType.ATX00S_1;
    }

    /*
     * (Override) Returns the operating time in milliseconds.
     */
    @Override
    public int getOperationTime() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getOperationTime();
        // Read back from the module on every call; this class keeps no cached copy of any setting.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getOperationTime() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the operating time in milliseconds.
     */
    @Override
    public void setOperationTime(int milliseconds) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), milliseconds);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The value reaches the module as given, with no range check here. The method returns
        // nothing, so apart from the InvalidInstance exception callers get no outcome from it.
        mModule.setOperationTime(milliseconds);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setOperationTime(%d)", milliseconds);
        }
    }

    /*
     * (Override) Returns the RF power range.
     */
    @Override
    public RangeValue getPowerRange() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        RangeValue value = mModule.getPowerRange();
        if (GlobalData.isLog(LEVEL)) {
            // When the module returns no range, the log prints "NULL" and that null is returned to
            // the caller.
            ATLog.i(TAG, "INFO. getPowerRange() - [%s]", value != null ? value : "NULL");
        }
        return value;
    }

    /*
     * (Override) Returns the RF power in dBm.
     */
    @Override
    public int getPower() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getPowerLevel();
        // Maps to the module's power-level getter; setPower writes through the matching
        // setPowerLevel.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getPower() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the RF power in dBm.
     */
    @Override
    public void setPower(int power) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), power);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The value is not checked against getPowerRange() here; the module receives the raw
        // number.
        mModule.setPowerLevel(power);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setPower(%d)", power);
        }
    }

    /*
     * (Override) Returns the antenna circulation times for inventory operation.
     */
    @Override
    public int getAntennaCycleCount() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getAntennaCycleCount();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getAntennaCycleCount() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the antenna circulation times for inventory operation.
     */
    @Override
    public void setAntennaCycleCount(int times) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Forwarded unchanged; the guard is the only check this class makes.
        mModule.setAntennaCycleCount(times);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setAntennaCycleCount(%d)", times);
        }
    }

    /*
     * (Override) Returns the dwell time in milliseconds.
     */
    @Override
    public int getDWellTime() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getDWellTime();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getDWellTime() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the dwell time in milliseconds.
     */
    @Override
    public void setDWellTime(int milliseconds) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Forwarded unchanged to the module's dwell-time setter.
        mModule.setDWellTime(milliseconds);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setDWellTime(%d)", milliseconds);
        }
    }

    /*
     * (Override) Returns the inventory round count.
     */
    @Override
    public int getInventoryRoundCount() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getInventoryRoundCount();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getInventoryRoundCount() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the inventory round count.
     */
    @Override
    public void setInventoryRoundCount(int count) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Forwarded unchanged; no lower or upper bound is applied here.
        mModule.setInventoryRoundCount(count);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setInventoryRoundCount(%d)", count);
        }
    }

    /*
     * (Override) Returns the LBT channel by huge. Not available on this module.
     */
    @Override
    public boolean[] getLbtChannel(int huge) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        boolean[] values = null;
        // The huge argument is not used, and the result is null whenever the guard passes, so
        // callers must handle a null array.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getLbtChannel(%d) - [%s]", huge, StringUtil.getBoolArray(values));
        }
        return values;
    }

    /*
     * (Override) Settings the LBT channel by huge. Ignored on this module.
     */
    @Override
    public void setLbtChannel(boolean[] values) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s([%s]) - Invalid instance", ATLog.getMethodName(), StringUtil.getBoolArray(values));
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The array is only logged; nothing reaches the module, so getLbtChannel still returns
        // null afterwards.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setLbtChannel([%s])", StringUtil.getBoolArray(values));
        }
    }

    /*
     * (Override) Returns the inventory time in milliseconds.
     */
    @Override
    public int getInventoryTime() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getInventoryTime();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the inventory time in milliseconds.
     */
    @Override
    public void setInventoryTime(int milliseconds) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), milliseconds);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Forwarded unchanged to the module's inventory-time setter.
        mModule.setInventoryTime(milliseconds);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setInventoryTime(%d)", milliseconds);
        }
    }

    /*
     * (Override) Returns the idle time in milliseconds for inventory operation.
     */
    @Override
    public int getIdleTime() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getIdleTime();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getIdleTime() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Settings the idle time in milliseconds for inventory operation.
     */
    @Override
    public void setIdleTime(int milliseconds) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), milliseconds);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Forwarded unchanged to the module's idle-time setter.
        mModule.setIdleTime(milliseconds);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setIdleTime(%d)", milliseconds);
        }
    }

    /*
     * (Override) Returns a value indicating whether to report the RSSI information.
     */
    @Override
    public boolean getReportRssi() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        boolean bValue = false;
        // Always false once the guard passes; the module is not queried.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getReportRssi() - [%s]", bValue);
        }
        return bValue;
    }

    /*
     * (Override) Enables or disables to report the RSSI information.
     */
    @Override
    public void setReportRssi(boolean value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s) - Invalid instance", ATLog.getMethodName(), value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The requested value is only logged; getReportRssi keeps answering false.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setReportRssi(%s)", value);
        }
    }

    /*
     * (Override) Returns the inventory session (required in ISO 18000-6c)
     */
    @Override
    public InventorySession getInventorySession() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        InventorySession value = mModule.getInventorySession();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getInventorySession() - [%s]", value);
        }
        return value;
    }

    /*
     * (Override) Settings the inventory session (required in ISO 18000-6c)
     */
    @Override
    public void setInventorySession(InventorySession value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s) - Invalid instance", ATLog.getMethodName(), value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The session is forwarded as given to the module.
        mModule.setInventorySession(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setInventorySession(%s)", value);
        }
    }

    /*
     * (Override) Returns the inventory flag target (required in ISO 18000-6c)
     */
    @Override
    public InventoryTarget getInventoryTarget() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        InventoryTarget value = mModule.getInventoryTarget();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getInventoryTarget() - [%s]", value);
        }
        return value;
    }

    /*
     * (Override) Settings the inventory flag target (required in ISO 18000-6c)
     */
    @Override
    public void setInventoryTarget(InventoryTarget value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s) - Invalid instance", ATLog.getMethodName(), value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The target is forwarded as given to the module.
        mModule.setInventoryTarget(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setInventoryTarget(%s)", value);
        }
    }

    /*
     * (Override) Returns the selection flag on when starting the inventory operations involves the ISO 18000-6c.
     */
    @Override
    public SelectFlagType getSelectFlag() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        SelectFlagType value = mModule.getSelectFlag();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSelectFlag() - [%s]", value);
        }
        return value;
    }

    /*
     * (Override) Settings the selection flag on when starting the inventory operations involves the ISO 18000-6c.
     */
    @Override
    public void setSelectFlag(SelectFlagType value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The flag is forwarded as given; this class keeps no copy.
        mModule.setSelectFlag(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setSelectFlag(%s)", value);
        }
    }

    /*
     * (Override) Returns a value indicating whether to use the selection masks.
     */
    @Override
    public boolean getUseSelectionMask() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        boolean bValue = mModule.getUseSelectionMask();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", bValue);
        }
        return bValue;
    }

    /*
     * (Override) Settings a value indicating whether to use the selection masks.
     */
    @Override
    public void setUseSelectionMask(boolean value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s) - Invalid instance", ATLog.getMethodName(), value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // This flag is separate from the mask contents, which are set through setSelectionMask6c
        // or setSelectionMask6cList.
        mModule.setUseSelectionMask(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", value);
        }
    }

    /*
     * (Override) Returns the selection mask object specified by the index involves the ISO 18000-6c.
     */
    @Override
    public SelectionMask6c getSelectionMask6c(int index) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), index);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Validate parameter
        if (index < 0 || index >= MAX_MASK_COUNT) {
            // The valid range comes from MAX_MASK_COUNT: index 7 passes, while 8 fails here with
            // InvalidParameter before the module is asked.
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid range", ATLog.getMethodName(), index);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        // Define value(s)
        SelectionMask6c value = mModule.getSelectionMask(index);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSelectionMask6c(%d) - [%s]", index, value);
        }
        return value;
    }

    /*
     * (Override) Settings the selection mask object specified by the index involves the ISO 18000-6c.
     */
    @Override
    public void setSelectionMask6c(int index, SelectionMask6c value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d, [%s]) - Invalid instance", ATLog.getMethodName(), index, value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Validate parameter
        if (index < 0 || index >= MAX_MASK_COUNT) {
            // Same range test as the getter: indices 0 to 7 only.
            ATLog.e(TAG, "ERROR. %s(%d, [%s]) - Invalid range", ATLog.getMethodName(), index, value);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }
        if (value == null) {
            // A null mask is also rejected, so a slot cannot be cleared by passing null. Because
            // this test comes after the range test, a bad index combined with null logs the range
            // error.
            ATLog.e(TAG, "ERROR. %s(%d, [%s]) - Invalid parameter", ATLog.getMethodName(), index, value);
            throw new ATRfidReaderException(ResultCode.InvalidParameter);
        }

        mModule.setSelectionMask(index, value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setSelectionMask6c(%d, [%s])", index, value);
        }
    }

    /*
     * (Override) Returns the selection mask list involves the ISO 18000-6c.
     */
    @Override
    public SelectionMask6cList getSelectionMask6cList() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        SelectionMask6cList value = mModule.getSelectionMaskList();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getSelectionMask6cList() - [%s]", value);
        }
        return value;
    }

    /*
     * (Override) Settings the selection mask list involves the ISO 18000-6c.
     */
    @Override
    public void setSelectionMask6cList(SelectionMask6cList value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // No null or size check is made here; the module receives the list as given.
        mModule.setSelectionMaskList(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setSelectionMask6cList(%s)", value);
        }
    }

    /*
     * (Override) Returns the selection mask object specified by the index involves the ISO 18000-6b.
     * Not supported by this module.
     */
    @Override
    public SelectionMask6b getSelectionMask6b(int index) throws ATRfidReaderException {

        ATLog.e(TAG, "ERROR. %s(%d) - Not supported ", ATLog.getMethodName(), index);
        // All four 6b selection-mask methods throw NotSupported before any guard, so they fail the
        // same way whether or not the reader still exists.
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /*
     * (Override) Settings the selection mask object specified by the index involves the ISO 18000-6b.
     * Not supported by this module.
     */
    @Override
    public void setSelectionMask6b(int index, SelectionMask6b value) throws ATRfidReaderException {

        ATLog.e(TAG, "ERROR. %s(%d, [%s]) - Not supported ", ATLog.getMethodName(), index, value);
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /*
     * (Override) Returns the selection mask list involves the ISO 18000-6b.
     * Not supported by this module.
     */
    @Override
    public SelectionMask6bList getSelectionMaskList6b() throws ATRfidReaderException {

        ATLog.e(TAG, "ERROR. %s() - Not supported ", ATLog.getMethodName());
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /*
     * (Override) Settings the selection mask list involves the ISO 18000-6b.
     * Not supported by this module.
     */
    @Override
    public void setSelectionMaskList6b(SelectionMask6b value) throws ATRfidReaderException {

        ATLog.e(TAG, "ERROR. %s() - Not supported ", ATLog.getMethodName());
        throw new ATRfidReaderException(ResultCode.NotSupported);
    }

    /*
     * (Override) Returns the frequency type for the region.
     */
    @Override
    public GlobalBandType getGlobalBand() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        GlobalBandType value = mModule.getGlobalBand();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getGlobalBand() - [%s]", value);
        }
        return value;
    }

    /*
     * (Override) Settings the frequency type for the region.
     */
    @Override
    public boolean setGlobalBand(GlobalBandType value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%s) - Invalid instance", ATLog.getMethodName(), value);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        boolean bResult = mModule.setGlobalBand(value);
        // The module's boolean is returned. The info log records the requested band but not
        // whether it was accepted.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setGlobalBand(%s)", value);
        }
        return bResult;
    }

    /*
     * (Override) Returns the RF channel count.
     */
    @Override
    public int getFreqChannelCount() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getFreqChannelCount();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getFreqChannelCount() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * (Override) Returns a boolean value indicating whether the specified channel is used.
     */
    @Override
    public boolean isUseFreqChannel(int index) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), index);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        boolean bValue = mModule.isUseFreqChannel(index);
        // The channel index goes to the module unchecked; getFreqChannelCount gives the count the
        // module reports.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. isUseFreqChannel(%d) - [%s]", index, bValue);
        }
        return bValue;
    }

    /*
     * (Override) Settings a boolean value indicating whether the specified channel is used.
     */
    @Override
    public void setUseFreqChannel(int index, boolean bUse) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d, %s) - Invalid instance", ATLog.getMethodName(), index, bUse);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Index and flag are forwarded unchecked; the outcome is not reported back.
        mModule.setUseFreqChannel(index, bUse);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setUseFreqChannel(%d, %s)", index, bUse);
        }
    }

    /*
     * (Override) Returns the frequency of the specified channel.
     */
    @Override
    public int getChannelFreq(int index) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(%d) - Invalid instance", ATLog.getMethodName(), index);
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Define value(s)
        int nValue = mModule.getChannelFreq(index);
        // Returns the module's integer for the channel unchanged.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getChannelFreq(%d) - [%d]", index, nValue);
        }
        return nValue;
    }

    /*
     * Returns the OEM data at the specified address, or a negative value on failure.
     */
    public int readOemData(int address) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(0x%08X) - Invalid instance", ATLog.getMethodName(), address);
            // Failure is signalled by value, not by exception: -1 when a reference is missing, or
            // whatever negative number the module returns. The address is logged as eight hex
            // digits, so address 16 shows as 0x00000010.
            return -1;
        }

        // Read the data
        int nValue = mModule.readOemData(address);
        // Any negative result counts as failure; zero and positive values are returned as data.
        if (nValue < 0) {
            ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to execute", ATLog.getMethodName(), address);
            return nValue;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. readOemData(0x%08X) - [%d]", address, nValue);
        }
        return nValue;
    }
    /*
     * Writes the OEM data at the specified address.
     */
    public boolean writeOemData(int address, int value) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s(0x%08X, %d) - Invalid instance", ATLog.getMethodName(), address, value);
            // Returns false both when a reference is missing and when the module reports failure;
            // only the logged message tells the two cases apart.
            return false;
        }

        // Write the data
        boolean bResult = mModule.writeOemData(address, value);
        if (!bResult) {
            ATLog.e(TAG, "ERROR. %s(0x%08X, %d) - Failed to execute", ATLog.getMethodName(), address, value);
            return false;
        }
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. writeOemData(0x%08X, %d)", address, value);
        }
        return true;
    }

    /*
     * Returns whether the module uses link profiles.
     */
    public boolean isUseLinkProfile() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The module's answer is returned as is; the other link-profile calls below use the same
        // guard-forward-log pattern.
        boolean value = mModule.isUseLinkProfile();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. isUseLinkProfile() - [%s]", value);
        }
        return value;
    }

    /*
     * Returns the link profile count.
     */
    public int getLinkProfileCount() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The count comes straight from the module.
        int nValue = mModule.getLinkProfileCount();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getMaxLinkProfile() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * Returns the active link profile.
     */
    public int getActiveLinkProfile() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        int nValue = mModule.getActiveLinkProfile();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getActiveLinkProfile() - [%d]", nValue);
        }
        return nValue;
    }

    /*
     * Settings the active link profile.
     */
    public boolean setActiveLinkProfile(int profile) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The profile number is not checked against getLinkProfileCount() here; the module's
        // boolean is returned.
        boolean value = mModule.setActiveLinkProfile(profile);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setActiveLinkProfile(%d) - [%s]", profile, value);
        }
        return value;
    }

    /*
     * Returns the default link profile for the specified action.
     */
    public int getUseDefaultLinkProfile(int action) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The action argument selects which default is read; the action codes themselves are
        // interpreted by the module.
        int nValue = mModule.getUseDefaultLinkProfile(action);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d) - [%d]", action, nValue);
        }
        return nValue;
    }

    /*
     * Settings the default link profile for the specified action.
     */
    public boolean setDefaultLinkProfile(int action, int profile) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // Both integers reach the module unchanged, and its boolean result is returned.
        boolean value = mModule.setDefaultLinkProfile(action, profile);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setDefaultLinkProfile(%d,%d) - [%s]", action, profile, value);
        }
        return value;
    }

    /*
     * Settings the carrier wave delay.
     */
    public boolean setCarrierWaveDelay(int delay) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The delay is forwarded unchanged, and the module's boolean tells whether it was applied.
        boolean value = mModule.setCarrierWaveDelay(delay);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setCarrierWaveDelay(%d) - [%s]", delay, value);
        }
        return value;
    }

    /*
     * Returns the current singulation algorithm.
     */
    public SingulationAlgorithm getCurrentSingulationAlgorithm() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        SingulationAlgorithm value = mModule.getCurrentSingulationAlgorithm();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getCurrentSingulationAlgorithm() - [%s]", value);
        }
        return value;
    }

    /*
     * Settings the current singulation algorithm.
     */
    public void setCurrentSingulationAlgorithm(SingulationAlgorithm value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The algorithm is forwarded as given; this class keeps no copy.
        mModule.setCurrentSingulationAlgorithm(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setCurrentSingulationAlgorithm(%s)", value);
        }
    }

    /*
     * Returns the Q value.
     */
    public QValue getQValue() throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        QValue value = mModule.getQValue();
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. getQValue() - [%s]", value);
        }
        return value;
    }

    /*
     * Settings the Q value.
     */
    public void setQValue(QValue value) throws ATRfidReaderException {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s() - Invalid instance", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.InvalidInstance);
        }

        // The Q value object is forwarded as given to the module.
        mModule.setQValue(value);
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. setQValue(%s)", value);
        }
    }

    /*
     * (Override) Check 6C V2
     */
    @Override
    public boolean isSupport6cV2() {

        // Answers directly from the module, with no logging.
        return mModule.isSupport6cV2();
    }

    /*
     * Untraceable
     */
    public ResultCode untraceable(UntraceableParam param, String password, EpcMatchParam epcMatchParam) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Invalid instance", ATLog.getMethodName(), param, password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.untraceable(param, password, epcMatchParam);
        // Sends the v2 Untraceable command built from UntraceableParam, with the access password
        // and match parameter; the module's code is logged on failure and returned.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), param, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam : "NULL", rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. untraceable([%s], [%s], [%s])", param, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam.toString() : "NULL");
        }
        return ResultCode.NoError;
    }

    /*
     * Authenticate
     */
    public ResultCode authenticate(AuthenticateCSI param, String password, EpcMatchParam epcMatchParam) {

        // Validate resources
        if (mModule == null || mDevice == null) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Invalid instance", ATLog.getMethodName(), param, password == null ? "NULL" : "****", epcMatchParam == null ? "NULL" : epcMatchParam);
            return ResultCode.InvalidInstance;
        }

        // Define value(s)
        ResultCode rCode = ResultCode.NoError;

        // Execute access command
        rCode = mModule.authenticate(param, password, epcMatchParam);
        // Sends the Authenticate command with the given AuthenticateCSI; failure codes are logged
        // and returned unchanged.
        if (rCode != ResultCode.NoError) {
            ATLog.e(TAG, "ERROR. %s([%s], [%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), param, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam : "NULL", rCode);
            return rCode;
        }

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "INFO. authenticate([%s], [%s], [%s])", param, password == null ? "NULL" : "****", epcMatchParam != null ? epcMatchParam.toString() : "NULL");
        }
        return ResultCode.NoError;
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Public) Override functions of IConnectionStateListener (#)

    /*
     * (Override) Occurred when the state of connection is changed.
     */
    @Override
    public void onStateChanged(ConnectionState state) {

        // Check the connection state
        if (state == ConnectionState.Connected) {

            // Starts the background operation
            new Thread(new Runnable() {

                // Initialization runs on a fresh thread, so this callback returns at once; the
                // upward Connected is sent only after init() has finished.
                @Override
                public void run() {

                    try {
                        // Initialize
                        // A reader destroyed before this runs has no module left to initialize.
                        if (mModule == null) return;
                        mModule.init();

                    } catch (ATRfidReaderException e) {
                        // If init() throws, listeners receive Disconnected instead of Connected;
                        // the port itself is not closed here.
                        ATLog.e(TAG, e, "ERROR. %s(%s) - Failed to initialize module", ATLog.getMethodName(), ConnectionState.Connected);
                        sendStateChanged(ConnectionState.Disconnected);
                        return;
                    }
                    // On the success path Connected is forwarded only now, so a listener that sees
                    // Connected is dealing with a module whose init() returned without error.
                    sendStateChanged(ConnectionState.Connected);
                }
            }).start();

        } else {

            // Every state other than Connected, such as Connecting or Disconnected, is forwarded
            // at once on the caller's thread.
            sendStateChanged(state);
        }

        // This log does not wait for the worker thread, so for Connected it can appear before
        // init() finishes and before the upward Connected is sent.
        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. onStateChanged(%s)", state);
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////// (Public) Override functions of IModuleEventListener (#)

    /*
     * (Override) Occurred when the operation in progress is changed.
     */
    @Override
    public void onActionChanged(ActionState action) {

        // Forwarded unchanged to the base class's listeners before the log line is written.
        sendActionChanged(action);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. onActionChanged(%s)", action);
        }
    }

    /*
     * (Override) Occurred when a tag is scanned.
     */
    @Override
    public void onReadTag(String data, int pc, int rssi) {

        // Tag events are forwarded without any logging, unlike the other callbacks; data, pc and
        // rssi pass through unmodified.
        sendReadTag(data, pc, rssi);
    }

    /*
     * (Override) Occurred when the specified access command is completed.
     */
    @Override
    public void onAccessResult(ResultCode rCode, ActionState action, String epc, String data, int antenna, int count) {

        // All six values are forwarded unchanged; the log then substitutes NULL for a missing epc
        // or data.
        sendAccessResult(rCode, action, epc, data, antenna, count);

        if (GlobalData.isLog(LEVEL)) {
            ATLog.i(TAG, "EVENT. onAccessResult(%s, %s, [%s], [%s], %d, %d)", rCode, action, epc == null ? "NULL" : epc, data == null ? "NULL" : data, antenna, count);
        }
    }
}
