package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.LockParam;
import com.ellevio.lib.dev.rfid.param.SelectionMask6cList;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;

/**
 * Each public operation follows the same order: check the MAC state, reset the per-operation
 * flags, write the tag-access registers, then issue the command. If registers are written after
 * the command is requested, the reader runs with whatever values were left from the previous call.
 */
public class ModuleATX00S1
    implements ProtocolATX00S1.IProtocolEventListener {

    //region Variable

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    private ProtocolATX00S1 mProtocol;

    private long mOperationTick;

    /**
     * These flags are volatile because the worker thread started by readMemory6cEx reads and
     * writes them outside the object lock.
     */
    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStopSensor;
    private volatile boolean mIsCanceled;

    private volatile boolean mIsContinuousMode;
    private volatile RfidPacketInventory mTagAccess;

    //endregion

    //region Public Method

    public synchronized ResultCode inventoryRail(boolean continuous) {
        // Readers whose serial number starts with this prefix do not support rail inventory, so
        // the call returns before any register is touched.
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
            // The inventory parameters and the HST_EXT_INV_CFG value must both be written before
            // CMD_RAILINV is requested. The two register values differ only by the continuous
            // flag.
            setInventoryParam(mIsContinuousMode);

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

        // beginOperation runs only after the command has been accepted. Every failure path above
        // returns without starting an operation.
        beginOperation();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. inventory(%s)", continuous);
        }
        return ResultCode.NoError;
    }

    public synchronized ResultCode readMemory6cEx(boolean continueNextSession, BankType type, int pointer, int wordCount, String accessPassword, EpcMatchParam epcMatchParam, int tagDelay) {
        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            return ResultCode.OperationFailed;
        }

        // Only one sensor read may run at a time. A second call returns InOperation until the flag
        // is cleared.
        if (mIsReadSensor) {
            return ResultCode.InOperation;
        }

        // The flags are reset before the worker thread starts, so the thread never sees values
        // left over from an earlier run.
        mIsReadSensor = true;
        mIsStopSensor = false;
        mTagAccess = null;
        mIsCanceled = false;

        // A null or empty password becomes "00000000". An 8-character password is used as given,
        // and any other length goes through PadRight before hex conversion.
        String password = StringUtil.isNullOrEmpty(accessPassword)
                ? "00000000"
                : ((accessPassword.length() == 8)
                ? accessPassword
                : PadRight(accessPassword));

        // A failure to set the carrier-wave delay is only logged. The read still goes ahead.
        if (!setCarrierWaveDelay(tagDelay)) {
            ATLog.e(TAG, "ERROR. %s() - Failed to set cw(%d)", ATLog.getMethodName(), tagDelay);
        }

        try {
            setTagAccessParam(continueNextSession, epcMatchParam);
        } catch (ATRfidReaderException e) {
            ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
            return ResultCode.InvalidParameter;
        }

        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_DESC_CFG, 0x07);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_BANK, type.getValue());
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_PTR, pointer);
        mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

        try {
            // A password that fails hex conversion is only logged here, and the read continues.
            // readMemory, writeMemory and lock reject it with InvalidParameter instead.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_ACCPWD, HexUtil.toInteger(password));
        } catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set pw", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
        }

        // The worker thread is started before startReadMemory6cEx, so it is already running when
        // the protocol begins producing results.
        new Thread(new ReadMemory6cExThread(continueNextSession, type, pointer, wordCount, password, epcMatchParam, tagDelay)).start();
        mProtocol.startReadMemory6cEx();

        return ResultCode.NoError;
    }

    /**
     * Failures are reported as an empty string rather than a ResultCode. The caller cannot tell a
     * failed call from a read that returned no data.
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

        // A selection mask that cannot be set is only logged. The reads below run without it.
        if (selList != null) {
            try {
                setSelectionMaskList(selList);
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s()- Failed to set param([%s])", ATLog.getMethodName(), selList);
            }
        }

        int tryCount = 0;

        // The read is tried up to three times, and a non-empty result ends the loop early. All
        // registers are written again on every attempt.
        for (; tryCount < 3; tryCount++) {

            // Another thread can set mIsStopSensor to end the retries between attempts.
            if (mIsStopSensor) {
                break;
            }

            try {
                setTagAccessParam(continueNextSession, epcMatchParam);
            } catch (ATRfidReaderException e) {
                ATLog.e(TAG, e, "ERROR. %s(%s, %d, %d, [%s], [%s]) - Failed to set parameter [%s]", ATLog.getMethodName(), type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam, e.getCode());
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
                return "";
            }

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

        // Clearing mIsReadSensor lets the next sensor read start. mIsStopSensor is left true when
        // this call finishes.
        mIsReadSensor = false;
        mIsStopSensor = true;

        return result;
    }

    /**
     * readMemory does not check or set mIsReadSensor, so it is not blocked by a sensor read that
     * is in progress.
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

        // The tick is recorded only after the command has been accepted, marking the start of the
        // pending tag access.
        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. readMemory(%s, %d, %d, [%s], [%s])", type, pointer, wordCount, StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
        }
        return ResultCode.NoError;
    }

    /**
     * The synchronized block covers the whole body, so this method holds the same lock as the
     * synchronized methods.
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


            // Data is validated before mTagAccess is cleared. An invalid call therefore leaves the
            // previous access state as it was.
            if (data == null) {
                ATLog.e(TAG, "ERROR. %s(%s, %d, [%s], [%s], [%s]) - invalid parameter", ATLog.getMethodName(), type, pointer, StringUtil.toString(data, "NULL"), StringUtil.toString(password, "NULL"), epcMatchParam == null ? "NULL" : epcMatchParam);
                return ResultCode.InvalidParameter;
            }

            // The upper limit of 256 characters means at most 64 words. The register loop below
            // has 8 × 16 = 128 slots, so any accepted length fits.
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

            // One word is four hex characters, rounded up. For example, "ABCDE" has 5 characters,
            // so it takes 2 words and is padded with '0' to "ABCDE000".
            int wordCount = (int) Math.ceil(data.length() / 4.0d);
            String writeData = StringUtil.padRight(data, 4 * wordCount, '0');

            if (GlobalData.isLog(2)) {
                ATLog.d(TAG, "@@@@ DEBUG. writeMemory [%d] [%s]", wordCount, writeData);
            }

            // The word count must match the number of data registers filled below, because both
            // come from the same wordCount.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, wordCount);

            int dataIndex = 0;
            boolean loop = true;

            // HST_TAGWRDAT_SEL picks a group of 16 data registers. Words are laid out across
            // groups in order: word 17 goes to group 1, register 1.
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

                    // Once the last word has been written, the loop flag is cleared, so both loops
                    // stop and no register past the data is touched. The else branch above is not
                    // reached for any accepted length, because the length is never zero.
                    dataIndex++;
                    if (dataIndex >= wordCount) {
                        loop = false;
                    }

                    // Data registers are addressed by adding an offset to HST_TAGWRDAT_0, so they
                    // must stay consecutive in MacRegister.
                    MacRegister Reg = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + wordToUse);
                    mProtocol.writeMacRegister(Reg, value);

                    if (GlobalData.isLog(2)) {
                        ATLog.d(TAG, "@@@@ DEBUG. %s : %08X", Reg, value);
                    }
                }
            }

            try {
                // The password is written after the data registers. A password that fails
                // conversion returns InvalidParameter, and at that point the data registers have
                // already been written.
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

        // The lock configuration is written before the access descriptor and password, and all of
        // them before CMD_18K6CLOCK is requested.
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

}
