/*
 * Holds one two-bit field, FlipAB, and converts it to and from the low bits of a register int.
 * With no constructor, a new object keeps FlipAB at 1, so getValue returns 1 until a setter is
 * called.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.diagnostics.ATLog;

import java.util.Locale;

public class HstInvAlg2Param {
	
	//region Predefined Variables
	// ========================================================================
	private static final int LEVEL = 2;
	private static String TAG = HstInvAlg2Param.class.getSimpleName();
	// ========================================================================
	//endregion
	
	//region Private Variables
	// ========================================================================
	private int mFlipAB = 1;
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public int getFlipAB() {
		return mFlipAB;
	}
	
	public void setFlipAb(int flipab) {
		mFlipAB = flipab;
	}	
	// ========================================================================
	//endregion
	
	//region Property Methods
	// ========================================================================
	@Override
	public String toString() {
		return String.format(Locale.US, "%d", mFlipAB);
	}
	
	public int getValue() {
		int ret = 0;
		// Only bits 0–1 survive, and setFlipAb stores values unmasked, so FlipAB 5 encodes as 5 &
		// 0x03 = 1.
		ret |= ((mFlipAB & 0x03) << 0);
		
		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. getValue() - [0x%08X]", ret);
		}
		
		return ret;
	}
	
	public void setValue(int param) {
		// Higher bits are discarded, so setValue(0x06) gives FlipAB 2.
		mFlipAB = ((param >> 0) & 0x03);
		
		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. setValue(0x%08X) - [%s]", param, toString());
		}		
	}	
	// ========================================================================
	//endregion
}
