package com.ellevio.lib.dev.rfid.module;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;
import com.ellevio.lib.dev.rfid.param.QValue;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.param.SelectionMask6c;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.InventorySession;
import com.ellevio.lib.dev.rfid.type.InventoryTarget;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.dev.rfid.type.SelectFlagType;
import com.ellevio.lib.dev.rfid.type.SingulationAlgorithm;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.HexUtil;

/**
 * This class keeps a host-side copy of reader settings. Some settings go directly to MAC registers
 * through mProtocol. Others only change the cached parameter objects and option values.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    private ProtocolATX00S1 mProtocol;

    private RangeValue mPowerRange;
    private int        mAntCycles;
    private int        mInvCount;
    private int        mDWellTime;
    private int        mPowerLevel;
    private int        mTxOnTime;
    private int        mTxOffTime;
    private HstQueryCfgParam mQueryCfg;
    private HstInvCfgParam   mInvCfg;
    private HstInvAlg0Param  mInvAlg0;
    private HstInvAlg2Param  mInvAlg2;
    private OptionValues     mOptionValues;

    /**
     * The MAC must be in a usable state before any register access. Otherwise this throws
     * OperationFailed.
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

        // A nonzero MAC_ERROR is logged and cleared but not thrown, so the caller cannot tell that
        // the write failed.
        int macError = mProtocol.readMacRegister(MacRegister.MAC_ERROR);
        if (macError != 0) {
            ATLog.e(TAG, "ERROR. %s() -Failed to set data - [0x%08X]", ATLog.getMethodName(), macError);
            // Clear the error flag.
            mProtocol.sendCommand(MacCommand.CMD_CLRERR);
        }
    }

    public int getAntennaCycleCount() {

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getAntennaCycleCount() - [%d]", mAntCycles);
        }

        return mAntCycles;
    }

    public void setAntennaCycleCount(int count) {
        // Only the low 16 bits are kept. For example, 70000 becomes 4464.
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

    public void setDWellTime(int time) {
        // This stores the value locally only; nothing is written to the module here. The same
        // applies to the round count, antenna cycles, select flag, algorithm and Q values, which
        // only update cached fields or parameter objects.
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

    public void setInventoryRoundCount(int count) {
        mInvCount = count;

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryRoundCount(%d)", mInvCount);
        }
    }

    public int getInventoryTime() throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        // This reads the live register and refreshes the cached on-time, instead of returning the
        // last value set.
        mTxOnTime = mProtocol.readMacRegister(MacRegister.HST_PROTSCH_TXTIME_ON);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventoryTime() - [%d]", mTxOnTime);
        }

        return mTxOnTime;
    }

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

    public SelectFlagType getSelectFlag() throws ATRfidReaderException {

        SelectFlagType type = SelectFlagType.All;

        HstQueryCfgSel hstSel = mQueryCfg.getSel();
        switch (hstSel) {

            // Both All and All1 read back as All. Setting All always stores All1, so a round trip
            // does not preserve All.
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

            // An unmapped selector leaves the result at its All default.
            default:
                // Ignored
                break;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getSelectFlag() - [%s]", type);
        }

        return type;
    }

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

    public SingulationAlgorithm getCurrentSingulationAlgorithm() throws ATRfidReaderException {

        SingulationAlgorithm algorithm = SingulationAlgorithm.DYNAMICQ;

        // The stored algorithm number is converted straight to the enum. The DYNAMICQ initial
        // value is always overwritten.
        algorithm = SingulationAlgorithm.valueOf(mInvCfg.getAlgorithm());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getCurrentSingulationAlgorithm() - [%s]", algorithm);
        }

        return algorithm;
    }

    public void setCurrentSingulationAlgorithm(SingulationAlgorithm algorithm) throws ATRfidReaderException {

        mInvCfg.setAlgorithm(algorithm.getValue());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setCurrentSingulationAlgorithm(%s)", algorithm);
        }
    }

    public QValue getQValue() throws ATRfidReaderException {

        // This is built from the cached algorithm-0 parameters, not from a register read.
        QValue value = new QValue(mInvAlg0.getStartQ(), mInvAlg0.getMinQ(), mInvAlg0.getMaxQ());

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getQValue() - [%s]", value);
        }

        return value;
    }

    public void setQValue(QValue value) throws ATRfidReaderException {

        mInvAlg0.setStartQ(value.getStartQ());
        mInvAlg0.setMinQ(value.getMinQ());
        mInvAlg0.setMaxQ(value.getMaxQ());
        mOptionValues.setCurrentQValue(value);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setQValue(%s)", value);
        }
    }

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

            // An unmapped session leaves the result at S0.
            default:
                // Ignored
                break;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getInventorySession() - [%s]", session);
        }

        return session;
    }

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
        // The option value is recorded even when the switch ignored the session.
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

    public void setInventoryTarget(InventoryTarget target) throws ATRfidReaderException {

        switch (target) {
            case A:
                mQueryCfg.setTarget(HstQueryCfgTarget.A);
                // FlipAB must be cleared for single-target modes. Otherwise getInventoryTarget
                // would still report AB.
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
        // The option value is recorded even when the switch ignored the target.
        mOptionValues.setCurrentInventoryTarget(target);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryTarget(%s)", target);
        }
    }

    public boolean getUseSelectionMask() throws ATRfidReaderException {

        // Selection-mask use is taken from the cached inventory configuration, with no module
        // access and no state check.
        boolean isUse = mInvCfg.isAutoSel();

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getUseSelectionMask() - [%s]", isUse);
        }

        return isUse;
    }

    public void setUseSelectionMask(boolean enable) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        // Only the cached flag is changed here. When enabling, the existing mask slots are left as
        // they are.
        mInvCfg.setAutoSel(enable);

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setUseSelectionMask(%s)", enable);
        }

        if(enable == false){
            // Disable all 8 mask slots.
            for(int i=0; i<8; i++) {
                // Each slot has to be selected before its descriptor is cleared. Writing 0 to the
                // descriptor clears the enable bit.
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, i);
                mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, 0);
            }
        }
    }

    public SelectionMask6c getSelectionMask(int index) throws ATRfidReaderException {

        if (!checkMacState()) {
            ATLog.e(TAG, "ERROR. %s()- Fail to check state !!", ATLog.getMethodName());
            throw new ATRfidReaderException(ResultCode.OperationFailed);
        }

        SelectionMask6c mask6c = new SelectionMask6c();

        // Select the internal mask slot, then read its configuration register.
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_SEL, index);
        int tmp = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_DESC_CFG);

        // Descriptor layout: bit 0 is enabled, bits 1-3 are target, bits 4-6 are action and bit 7
        // is truncate. setSelectionMask packs the same bits.
        mask6c.setUsed((tmp & 0x01) > 0);

        mask6c.setTarget(MaskTargetType.valueOf((tmp>>1) & 0x07));
        mask6c.setAction(MaskActionType.valueOf((tmp>>4) & 0x07));
        mask6c.setTruncate(((tmp>>7) & 0x01) > 0);

        // Bank, pointer, length and mask data are read only for an enabled slot. A disabled slot
        // is returned with only the descriptor fields set.
        if(mask6c.isUsed()) {
            // Only the low 2 bits select the memory bank, so higher register bits are ignored.
            mask6c.setBank(BankType.valueOf(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_BANK) & 0x03));
            mask6c.setPointer(mProtocol.readMacRegister(MacRegister.HST_TAGMSK_PTR));

            int maskBytes = mProtocol.readMacRegister(MacRegister.HST_TAGMSK_LEN);
            mask6c.setLength(maskBytes & 0xFF);

            // The length register holds bits, but the loop needs bytes, so it rounds up. For
            // example, 12 bits gives ceil(12 / 8.0) = 2 bytes.
            maskBytes = (int) Math.ceil(mask6c.getLength() / 8.0);

            short regNum = MacRegister.HST_TAGMSK_0_3.getValue();

            byte[] data = new byte[maskBytes];

            // The mask is stored as 32-bit words; unpack 4 bytes per register read.
            for (int i = 0; i < maskBytes; ++i) {
                // A new 32-bit word is read every fourth byte. Between reads, tmp is shifted right
                // by 8 so its low byte is always the next mask byte.
                if ((i % 4) == 0) {
                    MacRegister reg = MacRegister.valueOf(regNum + (i / 4));
                    tmp = mProtocol.readMacRegister(reg);
                }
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
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_DESC_CFG, tmp);

        // Write the memory bank
        tmp = mask.getBank().getValue() & 0x03;
        mProtocol.writeMacRegister(MacRegister.HST_TAGMSK_BANK, tmp);

        // Write the mask start pointer.
        tmp = mask.getPointer();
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
        // This is a fixed 32-byte buffer, enough for the largest 8-bit length of 255 bits
        // (ceil(255 / 8) = 32 bytes). It zero-pads the last register when the hex string is
        // shorter than the registers written.
        byte[] temp = new byte[32];
        System.arraycopy(data, 0, temp, 0, data.length);

        // Write the mask
        maskBytes = (int) Math.ceil(tmp / 32.0) * 4;

        // The byte count comes from the bit length in tmp, rounded up to whole 32-bit registers.
        // For example, a length of 40 bits gives ceil(40 / 32.0) = 2 registers, so 8 bytes are
        // written. Any bytes beyond the supplied mask are zero from temp.
        int ptr = 0;
        short regNum = MacRegister.HST_TAGMSK_0_3.getValue();

        // Pack 4 bytes into each 32-bit register before writing, mirroring the read path.
        for (int i = 0; i < maskBytes; ++i) {

            if ((i % 4) == 0) {
                ptr = 0;
            }

            // The bytes are packed little-endian: byte 0 goes to bits 0-7 and byte 3 to bits
            // 24-31. This matches the unpacking in getSelectionMask.
            ptr |= ((temp[i] & 0xFF) << (8 * (i % 4)));

            // A register is written only after its fourth byte is packed. maskBytes is always a
            // multiple of 4, so no partial word is left unwritten.
            if ((i % 4) == 3) {
                // Mask registers are consecutive from HST_TAGMSK_0_3. Byte i belongs to register
                // regNum + i / 4, so bytes 4-7 go to the second one.
                MacRegister reg = MacRegister.valueOf(regNum + (i / 4));
                mProtocol.writeMacRegister(reg, ptr);
            }
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setSelectionMask(%d, [%s])", index, mask);
        }
    }

}
