package com.ellevio.lib.dev.rfid.module;

import android.os.SystemClock;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.event.IModuleEventListener;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.v2.UntraceableParam;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.packets.impinj.RfidPacketInventory;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.protocol.type.v2.CryptoConfig;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.v2.AuthenticateCSI;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;
import com.ellevio.lib.util.StringUtil;

/**
 * This class drives tag-access commands. Each public command checks the MAC state, writes the
 * access registers in order, and then requests the MAC command.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    //region Variables

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    private long mOperationTick;

    private ProtocolATX00S1 mProtocol;

    private volatile boolean mIsRetry;
    private volatile boolean mIsCanceled;
    private volatile boolean mIs6CGen2V2;

    private volatile boolean mIsReadSensor;
    private volatile boolean mIsStopSensor;

    private volatile MacCommand mPrevCommand;
    private volatile MacCommand mLastCommand;
    private volatile RfidPacketInventory mTagAccess;

    private OptionValues mOptionValues;

    private IModuleEventListener mListener;

    //endregion

    public synchronized ResultCode kill(String password, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        // Drop the result of any earlier access and the cancel flag, so that old state does not
        // affect this command.
        mTagAccess = null;
        mIsCanceled = false;

        // An empty or null password becomes eight zero hex digits. Any other length that is not 8
        // is passed to PadRight.
        if (StringUtil.isNullOrEmpty(password)) password = "00000000";
        else if ((password.length() != 8)) password = PadRight(password);

        try
        {
            // The tag-match parameters are set before the access registers. A failure here returns
            // before any register is written.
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
            // The password must parse as hex into a 32-bit value; otherwise InvalidParameter is
            // returned before the command is sent.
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
            // A false return means the command was not started, so the operation tick is not
            // updated.
            if (requestCommand(MacCommand.CMD_18K6CKILL) == false)
                return ResultCode.OperationFailed;
        }
        catch (ATRfidReaderException e) {
            // Log
            ATLog.e(TAG, e, "ERROR. %s([%s], [%s]) - Failed to execute [%s]", ATLog.getMethodName(), StringUtil.toString(password, "NULL"), param == null ? "NULL" : param, e.getCode());

            return e.getCode();
        }

        // The start time is recorded only after the command has been accepted.
        mOperationTick = SystemClock.elapsedRealtime();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. kill([%s], [%s])", StringUtil.toString(password, "NULL"), param == null ? "NULL" : param);

        return ResultCode.NoError;
    }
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

        // Only 1 to 256 hex digits are accepted, which is at most 64 words. Empty data falls
        // through to the invalid-length error below.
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
            // Round the hex length up to whole 16-bit words of four hex digits each; for example,
            // 5 digits become 8, padded with '0' on the right, which gives 2 words.
            int size = (int)Math.ceil(temp) * 4;

            String pad = StringUtil.padRight(data, size, '0');

            size = size / 4;

            // Set Word Count.
            mProtocol.writeMacRegister(MacRegister.HST_TAGACC_CNT, size);
            boolean isValid = true;

            // Each write-data register holds two words: low word first, then high word.
            for (int i = 0, index = 0; (i < 8) && (isValid); i++)
            {
                // Select the bank before writing its 16 data registers. Every write in the inner
                // loop goes to the bank chosen here.
                mProtocol.writeMacRegister(MacRegister.HST_TAGWRDAT_SEL, i);

                for (int j = 0; (j < 16) && (isValid); j++)
                {
                    int value = 0;

                    if (index < size)
                    {
                        try
                        {
                            // The low word goes in bits 0 to 15. index counts words, and index * 2
                            // is the offset handed to HexUtil.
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

                    if (++index < size)
                    {
                        try
                        {
                            // The high word goes in bits 16 to 31. When the word count is odd, the
                            // last register keeps 0 here; for example, 3 words give register 0
                            // words 0 and 1, and register 1 word 2 plus a zero high word.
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

                    // Reaching the end of the data on this step ends both loops, but the current
                    // register is still written below.
                    if (++index >= size)
                    {
                        isValid = false;
                    }

                    // The write-data registers are consecutive, so register j is found by
                    // offsetting from HST_TAGWRDAT_0.
                    MacRegister macRegister = MacRegister.valueOf(MacRegister.HST_TAGWRDAT_0.getValue() + j);

                    mProtocol.writeMacRegister(macRegister, value);
                }
            }

            try
            {
                // The access password is written last, right before the command is requested.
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
    public ResultCode untraceable(UntraceableParam untraceableParam, String password, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        // Untraceable needs a Gen2 V2 tag-access mode and returns NotSupported otherwise. It is
        // checked only after the MAC state check.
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
            // Clear the crypto config so that settings from an earlier V2 command do not carry
            // into the untraceable command.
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
    public ResultCode authenticate(AuthenticateCSI messageType, String message, EpcMatchParam param)
    {
        if (!checkMacState())
        {
            // Log
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());

            return ResultCode.OperationFailed;
        }

        // Authenticate needs Gen2 V2 as well, and the check runs before any register is written.
        if (mIs6CGen2V2 == false) return ResultCode.NotSupported;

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

        // The message type sits in bits 8 and up, and the auto-authenticate flag is ORed into the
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
            // Clear the auth config before the length and message are loaded.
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
            // Select the first message register set before the message words are written.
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

        MacRegister reg = MacRegister.HST_V2_CRYPTO_AUTH_MSG_1;
        short addr = reg.getValue();

        byte[] buffer = new byte[0];

        try {
            // Pad the hex text on the right with '0' to a multiple of 4 digits before converting
            // it to bytes. Nothing is added when it is already aligned.
            int space = 4 - (message.length() % 4);
            buffer = HexUtil.toBytes((space != 4) ? StringUtil.padRight(message, message.length() + space, '0') : message);
        } catch(Exception e) {
            // A conversion failure is only printed, and the empty buffer is kept.
            e.printStackTrace();
        }

        for (int i = 0; i < value; i++) {
            // Pack four bytes big-endian, so the first byte becomes the most significant one.
            int data = (buffer[4 * i + 0] & 0xff) * 0x1000000 +
                (buffer[4 * i + 1] & 0xff) * 0x10000 +
                (buffer[4 * i + 2] & 0xff) * 0x100 +
                (buffer[4 * i + 3] & 0xff);

            try
            {
                // Message registers are consecutive from HST_V2_CRYPTO_AUTH_MSG_1.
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

    public synchronized ResultCode stopOperation()
    {
        // Set cancel first, so that event handlers running during the stop see the operation as
        // canceled.
        mIsCanceled = true;

        endOperation();

        // A sensor read has its own stop path, and mIsStopSensor records that it was stopped.
        if (mIsReadSensor) {
            mProtocol.stopReadMemory6cEx();

            mIsStopSensor = true;
        }

        // While the module is still executing, ending the command is left to the protocol.
        if (mProtocol.isExcuteModule())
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
                // When the module is idle and no tag-access result has arrived, the state is reset
                // here, because no completion event will do it.
                if (mTagAccess == null)
                {
                    // Only single tag-access commands are listed here. Any other command keeps
                    // mLastCommand unchanged.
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

                        // Keep the stopped command in mPrevCommand before marking that no command
                        // is active.
                        mPrevCommand = mLastCommand;
                        mLastCommand = MacCommand.CMD_NONE;

                        if (mListener != null) {
                            // Tell the listener of the stop only after the command state has been
                            // reset.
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
    public ResultCode defaultProperties()
    {
        // This resets only the stored option values. Nothing is sent to the module here.
        mOptionValues.loadDefaultValues();

        if (GlobalData.isLog(2))
            ATLog.i(TAG, "INFO. defaultProperties()");

        return ResultCode.NoError;
    }
}
