package com.ellevio.lib.dev.rfid.module;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacRegister;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.StringUtil;

@SuppressWarnings("unused")
public class ModuleATX00S1 implements ProtocolATX00S1.IProtocolEventListener {

	private static final String TAG = ModuleATX00S1.class.getSimpleName();

	/*****************************************************************
	 * INTERNAL CLASS
	 *****************************************************************/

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

	private ProtocolATX00S1 mProtocol;

	private volatile MacCommand mPrevCommand;
	private volatile MacCommand mLastCommand;
	private volatile boolean mIsCanceled;

	private FreqChanItem[] mFreqChannels;

	private int mMaxLinkPrfile;
	private volatile boolean mIsUseLinkPrfile;
	private volatile boolean mIs6CGen2V2;

	// Pads the string on the right with '0' up to 8 characters
	private String PadRight(String str) {
		// The length is captured first because str grows inside the loop. A string of 8 or more
		// characters comes back unchanged, and a null string throws.
		int iOriLen = str.length();
		for (int i = 0; i < 8 - iOriLen; i++) {
			str = str + "0";
		}
		return str;
	}

	private synchronized boolean requestCommand(MacCommand command)
			throws ATRfidReaderException {

		// Only one command may be outstanding. CMD_CWON counts as idle, so a new command may start
		// while the carrier is on; anything else throws Busy, not a false return.
		if (mLastCommand != MacCommand.CMD_NONE && mLastCommand != MacCommand.CMD_CWON) {
			ATLog.e(TAG, "ERROR. %s(%s) - busy [%s]", ATLog.getMethodName(),
					command, mLastCommand);
			throw new ATRfidReaderException(ResultCode.Busy);
		}

		if (!checkMacState()) {
			ATLog.e(TAG, "ERROR. %s()- Fail state !!", ATLog.getMethodName());
			return false;
		}
		// The previous command is remembered before the new one is recorded. mLastCommand is set
		// before beginCommand so that protocol events arriving at once see the new command.
		mPrevCommand = mLastCommand;
		mLastCommand = command;
		// Calls into the protocol are serialized on the protocol object, as well as on this
		// instance by the synchronized method.
		synchronized (mProtocol) {
			mProtocol.beginCommand(command);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. requestCommand(%s)", command);
		}

		return true;
	}

	private synchronized void retryCommand() throws ATRfidReaderException {

		// A retry needs a command that is still recorded as running; with CMD_NONE there is
		// nothing to resend.
		if (mLastCommand == MacCommand.CMD_NONE) {
			ATLog.e(TAG, "ERROR. %s() - busy [%s]", ATLog.getMethodName(),
					mLastCommand);
			throw new ATRfidReaderException(ResultCode.Busy);
		}

		// Unlike requestCommand, a failed MAC state check here is only logged and the retry goes
		// ahead.
		if (!checkMacState()) {
			ATLog.e(TAG, "ERROR. %s()- Fail state !!", ATLog.getMethodName());
		}

		// A command flagged as canceled is not sent again, but mLastCommand stays as it is.
		if (!mIsCanceled) {
			mProtocol.beginCommand(mLastCommand);
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. retryCommand() - [%s]", mLastCommand);
		}
	}

	public int getFreqChannelCount() throws ATRfidReaderException {
		// The channel table is loaded lazily on first use. If the load fails, the cause is
		// replaced by InvalidInstance.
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

		// ch is an index into the local table, valid from 0 to length - 1. It is not the device's
		// slot number.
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

		// The device addresses channels by slot, so the index is translated before the registers
		// are written.
		int slot = mFreqChannels[ch].getSlot();

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setUseFreqChannel - Index[%d], Ch[%d]", ch, slot);
		}

		// Selecting the slot must come before writing CFG, because the CFG register applies to
		// whichever slot is selected.
		mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_SEL, slot);
		mProtocol.writeMacRegister(MacRegister.HST_RFTC_FRQCH_CFG,
				((use == true) ? 1 : 0));
		int nUse = ((use == true) ? 1 : 0);

		// The cached flag changes only if the read-back matches what was written. On a mismatch
		// the error is only logged, and the caller gets no exception and no return value.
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

	public int readOemData(int nAddress) {

		// A negative result from the protocol is treated as a failed read and passed back to the
		// caller unchanged.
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

	public int[] readOemData(int nAddress, int nLength) {
		int[] nRet = mProtocol.readOemData(nAddress, nLength);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. readOemData(0x%08X, %d) - [%s]", nAddress,
					nLength, StringUtil.getIntArray(nRet));
		}
		return nRet;
	}

	public void dumpLinkProfileInfo(int nLinkProfile)
			throws ATRfidReaderException {
		int nValue = 0;

		// Valid profiles run from 0 to mMaxLinkPrfile - 1. If the count is 0, every index is
		// rejected.
		if (nLinkProfile < 0 || nLinkProfile >= mMaxLinkPrfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), nLinkProfile, mMaxLinkPrfile);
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
			// DR and TRext share one register. They are logged as masked bits without shifting, so
			// TRext shows as 0 or 2.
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
			// The masks are applied without shifting, so the upper fields are logged at their bit
			// position. For example, a narrow-band value of 1 shows as 8.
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

	public boolean isUseLinkProfile() throws ATRfidReaderException {
		return mIsUseLinkPrfile;
	}

	public int getLinkProfileCount() throws ATRfidReaderException {
		return mMaxLinkPrfile;
	}

	public int getActiveLinkProfile() throws ATRfidReaderException {
		int nValue = 0;
		nValue = mProtocol
				.readMacRegister(MacRegister.HST_RFTC_ACTIVE_PROFILE);
		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. getActiveLinkProfile() - [%d]", nValue);
		}

		return nValue;
	}

	public boolean setActiveLinkProfile(int linkprofile)
			throws ATRfidReaderException {
		boolean bRet = true;

		if (linkprofile < 0 || linkprofile >= mMaxLinkPrfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, mMaxLinkPrfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		// Setting the profile takes three steps: write the current-profile register, run
		// CMD_UPDATELINKPROFILE, then read back the active profile. Any failed step makes the
		// result false without throwing.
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
			// Success is confirmed against the register the device reports as active, not against
			// what was written.
			int nCurruntLinkProfile = getActiveLinkProfile();

			if (nCurruntLinkProfile != linkprofile) {
				ATLog.e(TAG, "ERROR. %s(%d) - Miss-matching [%d]",
						ATLog.getMethodName(), linkprofile,
						nCurruntLinkProfile);

				bRet = false;
			}
		}

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG, "INFO. setActiveLinkProfile(%d) - [%s]",
					linkprofile, bRet);
		}

		return bRet;
	}

	public int getUseDefaultLinkProfile(int linkprofile)
			throws ATRfidReaderException {
		int nValue = 0;
		if (linkprofile < 0 || linkprofile >= mMaxLinkPrfile) {
			ATLog.e(TAG, "ERROR. %s(%d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, mMaxLinkPrfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		// Only bit 0 of OEM word 0x8C is returned, the enabled flag written by
		// setDefaultLinkProfile. The profile in the upper byte is not returned, and the
		// linkprofile argument is only range-checked.
		nValue = (mProtocol.readOemData(0x8C) & 0x01);

		if (GlobalData.isLog(2)) {
			ATLog.i(TAG,
					"INFO. getIsUseDefaultLinkProfile(%d) - [%d]",
					linkprofile, nValue);
		}

		return nValue;
	}

	public boolean setDefaultLinkProfile(int linkprofile, int enabled)
			throws ATRfidReaderException {
		boolean bResult = true;
		// Packs the profile into the high byte and the flag into the low byte, e.g. profile 2 with
		// enabled 1 gives 0x0201. This runs before the range check, but nothing is written until
		// that check passes.
		int nValue = (linkprofile << 8) + (enabled);

		if (linkprofile < 0 || linkprofile >= mMaxLinkPrfile) {
			ATLog.e(TAG, "ERROR. %s(%d, %d) - Invalid Parameter(%d)",
					ATLog.getMethodName(), linkprofile, enabled,
					mMaxLinkPrfile);
			throw new ATRfidReaderException(ResultCode.InvalidParameter);
		}

		if (mProtocol.writeOemData(0x8c, nValue)) {
			int nCurrentValue = mProtocol.readOemData(0x8c);

			// Reads the value back and compares it with what was written, so a write the device
			// accepted but did not store still returns false.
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

}
