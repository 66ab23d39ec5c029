/*
 * Packs and unpacks a register int holding four fields: StartQ, MaxQ and MinQ at four bits each,
 * and TMult at eight bits. setValue splits the int into the fields, and getValue masks and shifts
 * them back together. Because the setters store raw ints without checks, out-of-range values are
 * only truncated when encoded. At log level 2 each conversion is logged in hex.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.diagnostics.ATLog;

import java.util.Locale;

public class HstInvAlg0Param {
	
	//region Predefined Variables
	// ========================================================================
	private static final String TAG = HstInvAlg0Param.class.getSimpleName(); 
	private static final int LEVEL = 2;
	// ========================================================================
	//endregion
	
	//region Private Variables
	// ========================================================================	
	private int mStartQ = 0;
	private int mMaxQ = 0;
	private int mMinQ = 0;
	private int mTMult = 0;
	// ========================================================================
	//endregion
	
	//region Constructor
	// ========================================================================
	public HstInvAlg0Param() {
		// The default 0x000040F4 decodes to StartQ 4, MaxQ 15, MinQ 0 and TMult 4: 0xF4 supplies 4
		// and 15 in its low and high nibbles, the next nibble is 0, and bits 12–19 hold 0x04.
		setValue(0x000040F4);
	}
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public int getStartQ() {
		return mStartQ;
	}
	
	public void setStartQ(int startq) {
		mStartQ = startq;
	}
	
	public int getMaxQ() {
		return mMaxQ;
	}
	
	public void setMaxQ(int maxq) {
		mMaxQ = maxq;
	}
	
	public int getMinQ() {
		return mMinQ;
	}
	
	public void setMinQ(int minq) {
		mMinQ = minq;
	}
	
	public int getTMult() {
		return mTMult;
	}
	
	public void setTMult(int tmult) {
		mTMult = tmult;
	}
	// ========================================================================
	//endregion
	
	//region Property Methods 
	// ========================================================================
	@Override
	public String toString() {
		return String.format(Locale.US, "%d, %d, %d, %d", mStartQ, mMaxQ, mMinQ, mTMult);
	}
	
	public int getValue() {
		int ret = 0;
		
		try {
			// Layout is StartQ in bits 0–3, MaxQ in 4–7, MinQ in 8–11 and TMult in 12–19; for
			// example, StartQ 20 encodes as 20 & 0x0F = 4, losing its high bit.
			ret |= ((mStartQ & 0x0F) << 0);
			ret |= ((mMaxQ & 0x0F) << 4);
			ret |= ((mMinQ & 0x0F) << 8);
			ret |= ((mTMult & 0xFF) << 12);			
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert value [%s]",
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
			// Bits 20 and above in param are ignored, so a round trip through setValue and
			// getValue keeps only the low 20 bits.
			mStartQ = ((param >> 0) & 0x0F);
			mMaxQ = ((param >> 4) & 0x0F);
			mMinQ = ((param >> 8) & 0x0F);
			mTMult = ((param >> 12) & 0xFF);
		} catch (Exception e) {
			ATLog.e(TAG, e, "ERROR. %s(0x%08X) - Failed to convert value [%s]",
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
