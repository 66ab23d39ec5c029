/*
 * Converts inventory configuration between a register int and four fields. The algorithm number is
 * six bits in positions 0–5, and the match repeat count is eight bits in positions 6–13. Bit 14 is
 * the auto select flag and bit 15 is the disable flag. getValue masks and shifts each field into
 * place, and setValue extracts them back while ignoring bits 16 and up. The setters store values
 * unchecked, so out-of-range numbers are only truncated when encoded.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.diagnostics.ATLog;

import java.util.Locale;

public class HstInvCfgParam {

	//region Predefined Variables
	// ========================================================================
	private static final String TAG = HstInvCfgParam.class.getSimpleName();
	private static final int LEVEL = 2;
	// ========================================================================
	//endregion
	
	//region Private Variables
	// ========================================================================
	private int mAlgorithm = 0;
	private int mMatchRep = 0;
	private boolean mIsAutoSel = false;
	private boolean mIsDisable = false;  
	// ========================================================================
	//endregion
	
	//region Constructor
	// ========================================================================
	public HstInvCfgParam() {
		// setValue(1) already yields algorithm 1, match repeat 0 and both flags false, and the
		// assignments below store the same values again, so a new object encodes to 0x00000001.
		setValue(0x00000001);
		
		mAlgorithm = 1;
		mMatchRep = 0;
		mIsAutoSel = false;
		mIsDisable = false;
	}
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public int getAlgorithm() {
		return mAlgorithm;
	}
	
	public void setAlgorithm(int algo) {
		mAlgorithm = algo;
	}

	public int getMatchRep() {
		return mMatchRep;
	}
	
	public void setMatchRep(int matchrep) {
		mMatchRep = matchrep;
	}
	
	public boolean isAutoSel() {
		return mIsAutoSel;
	}
	
	public void setAutoSel(boolean autosel) {
		mIsAutoSel = autosel;
	}
	
	public boolean isDisable() {
		return mIsDisable;
	}
	
	public void setDisable(boolean disable) {
		mIsDisable = disable;
	}
	// ========================================================================
	//endregion
	
	//region Property Methods
	// ========================================================================
	@Override
	public String toString() {
		return String.format(Locale.US, "%d, %d, %s, %s", 
				mAlgorithm, 
				mMatchRep,
				mIsAutoSel,
				mIsDisable);
	}
	
	public int getValue() {
		int ret = 0;
		
		try {
			ret |= ((mAlgorithm & 0x3F) << 0);
			// Match repeat takes bits 6–13; for example, algorithm 1 with match repeat 3 gives 1 |
			// (3 << 6) = 0xC1.
			ret |= ((mMatchRep & 0xFF) << 6);
			// Each flag sets a single bit: auto select adds 0x4000 and disable adds 0x8000.
			ret |= (mIsAutoSel ? 1 << 14 : 0 << 14);
			ret |= (mIsDisable ? 1 << 15 : 0 << 15);
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. %s() - Failed to convert value [%s]", 
					ATLog.getMethodName(),
					toString());
			return 0;			
		}
		
		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. getValue() - [0x%08X]", ret);
		}
		
		return ret;
	}
	
	public void setValue(int param) {
		try {
			mAlgorithm = ((param >> 0) & 0x3F);
			mMatchRep = ((param >> 6) & 0xFF);
			mIsAutoSel = ((param >> 14) & 0x01) > 0 ? true : false;
			// Shifting by 14 and then by 1 reads bit 15, the disable flag.
			mIsDisable = (((param >> 14) >> 1) & 0x01) > 0 ? true : false;
		} catch (Exception e) {
			ATLog.e(TAG, "ERROR. %s(0x%08X) - Failed to convert value [%s]", 
					ATLog.getMethodName(),
					param,
					toString());
			return;
		}

		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. setValue(0x%08X) - [%s]", param, toString());
		}
	}
	// ========================================================================
	//endregion
}
