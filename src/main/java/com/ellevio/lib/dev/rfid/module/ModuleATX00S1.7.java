package com.ellevio.lib.dev.rfid.module;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg0Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvAlg2Param;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstInvCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.param.HstQueryCfgParam;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.param.EpcMatchParam;
import com.ellevio.lib.dev.rfid.param.RangeValue;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.GlobalBandType;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;
import com.ellevio.lib.util.SysUtil;
import java.util.Locale;

/**
 * Driver for one reader module model, reached through ProtocolATX00S1; fields are filled from MAC
 * and OEM registers and written back when an inventory is set up.
 */
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

    private static final String TAG = ModuleATX00S1.class.getSimpleName();

    private ProtocolATX00S1 mProtocol;

    private String mSerialNo;
    private String mBLVersion;
    private String mMacVersion;
    private String mOemVersion;
    private String mManufacturerName;
    private String mProductName;

    private volatile boolean mIsUseLinkPrfile;
    private int mMaxLinkPrfile;

    private RangeValue mPowerRange;

    private int mAntCycles;
    private int mDWellTime;
    private int mInvCount;
    private int mPowerLevel;

    private HstQueryCfgParam mQueryCfg;
    private HstInvCfgParam mInvCfg;
    private HstInvAlg0Param mInvAlg0;
    private HstInvAlg2Param mInvAlg2;

    private int mTargetBuild;
    private volatile boolean mIs6CGen2V2;
    private int mMacVersionCode;

    /**
     * Returns the band-specific power cap, never above defaultMaxTXPower. For example, Europe_B3
     * gives 270 and a default of 300 yields 270, while a default of 250 yields 250.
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

        // The band table may name a value higher than the module allows, so the lower of the two
        // always wins.
        if (maxTXPower > defaultMaxTXPower) {
            maxTXPower = defaultMaxTXPower;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getMaxRfPower() - Max Power : [%d]", maxTXPower);
        }

        return maxTXPower;
    }

    /**
     * Reads identity and version registers and sets mPowerRange, the link profile fields and
     * mIs6CGen2V2; getAntennaInfo() needs mPowerRange, so this must run first.
     */
    private void getModuleInfo() throws ATRfidReaderException {
        SysUtil.sleep(500L);

        String moduleName = "";

        // mSerialNo is always empty here, so the startsWith tests below never match and only
        // mTargetBuild picks the branch.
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

        // Only the low four bits of MAC_INFO are kept; 2 and 3 pick the branches below.
        mTargetBuild = mProtocol.readMacRegister(MacRegister.MAC_INFO) & 0x0F;
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Target Info : [%d]", mTargetBuild);
        }

        if (mSerialNo.startsWith("IDRO900MI") || (2 == mTargetBuild)) {
            int maxTXPower = getMaxRfPower(300);

            mPowerRange = new RangeValue(0, maxTXPower);
            mMaxLinkPrfile = 4;
            mIsUseLinkPrfile = true;

            if (mManufacturerName.startsWith("ATID")) {
                // The whole condition holds whenever the code is at least 0x03090401.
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
            mMaxLinkPrfile = 1;
            mIsUseLinkPrfile = false;
        }

        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. getModuleInfo() - Module Name : [%s]", moduleName);
        }

        mMacVersion = String.format(Locale.US, "%s v%d.%d.%d.%d", moduleName,
                (mMacVersionCode >> 24) & 0xFF,
                (mMacVersionCode >> 16) & 0xFF,
                (mMacVersionCode >> 8) & 0xFF,
                (mMacVersionCode >> 0) & 0xFF);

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
     * Must run after getModuleInfo(), since the power clamp reads mPowerRange.
     */
    private void getAntennaInfo() throws ATRfidReaderException {
        // The cycles count is fixed here, not read from the module, and setInventoryParam writes
        // it back to HST_ANT_CYCLES.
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
        // Clamps the stored power to mPowerRange; for example, a register value of 330 with a max
        // of 270 is kept as 270.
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
     * Copies query, inventory and algorithm registers into the param objects so later
     * setInventoryParam calls write back what the module held, with small changes.
     */
    private void getInventoryInfo() throws ATRfidReaderException {
        // Query Configuration
        int queryCfgValue = mProtocol.readMacRegister(MacRegister.HST_QUERY_CFG);
        mQueryCfg.setValue(queryCfgValue);
        // The selection field is set to All whatever the module held, and this is what the next
        // setInventoryParam writes.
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
            // This log prints mInvAlg2, not cmnDiagsValue.
            ATLog.i(TAG, "INFO. getInventoryInfo() - common diagnostic : [%s] [0x%08X]", mInvAlg2, mInvAlg2.getValue());
        }

        // Sets bit 0x02 and keeps the other bits, writing the result back to HST_CMNDIAGS.
        cmnDiagsValue = cmnDiagsValue | 0x02;
        mProtocol.writeMacRegister(MacRegister.HST_CMNDIAGS, cmnDiagsValue);
    }

    /**
     * Writes the cached antenna and inventory settings to the module, clearing the EPC match
     * config. HST_INV_CFG is written last, after the algorithm and match registers.
     */
    private void setInventoryParam(boolean isTagFocus) throws ATRfidReaderException {
        if (GlobalData.isLog(2)) {
            ATLog.i(TAG, "INFO. setInventoryParam(%s) ", isTagFocus);
        }

        // isTagFocus picks match-repeat 0; otherwise it is 1. The value only reaches the module
        // with the HST_INV_CFG write at the end.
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

        // Writes 0 to the EPC match config register twice in a row.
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
     * Same sequence as the method without a match param, but the EPC match registers are set from
     * param instead of cleared. Here the descriptor select comes before the cycles write.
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
}
