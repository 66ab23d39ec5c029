/*
 * Converts query configuration between a register int and three enum fields: target in bit 4,
 * session in bits 5–6 and select in bits 7–8. Each enum is turned into or built from a small
 * number through its getValue and valueOf. getValue never writes bits 0–3 or bits 9 and up, and
 * setValue never reads them. A null field makes getValue throw inside its try; the exception is
 * caught and logged, and 0 is returned. If valueOf throws in setValue, fields assigned before it
 * keep their new values.
 */
package com.ellevio.lib.dev.rfid.module.atx00s1.param;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSel;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgSession;
import com.ellevio.lib.dev.rfid.module.atx00s1.type.HstQueryCfgTarget;
import com.ellevio.lib.diagnostics.ATLog;

import java.util.Locale;

public class HstQueryCfgParam {

	//region Predefined Variables
	// ========================================================================
	private static final String TAG = HstQueryCfgParam.class.getSimpleName();
	private static final int LEVEL = 2;
	// ========================================================================
	//endregion
	
	//region Private Variables
	// ========================================================================
	private HstQueryCfgTarget mTarget;
	private HstQueryCfgSession mSession;
	private HstQueryCfgSel mSel;
	// ========================================================================
	//endregion
	
	//region Constructor
	// ========================================================================
	public HstQueryCfgParam() {
		// 0xC0 shifted right by 4 is 0xC, giving raw target 0, session 2 and select 1. The lines
		// below then assign A, S2 and All directly, so these three are the defaults whatever
		// valueOf returned.
		setValue(0x000000C0);
		
		mTarget = HstQueryCfgTarget.A;
		mSession = HstQueryCfgSession.S2;
		mSel = HstQueryCfgSel.All;
	}
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public HstQueryCfgTarget getTarget() {
		return mTarget;
	}
	
	public void setTarget(HstQueryCfgTarget target) {
		mTarget = target;
	}

	public HstQueryCfgSession getSession() {
		return mSession;
	}
	
	public void setSession(HstQueryCfgSession session) {
		mSession = session;
	}
	
	public HstQueryCfgSel getSel() {
		return mSel;
	}
	
	public void setSel(HstQueryCfgSel sel) {
		mSel = sel;
	}
	// ========================================================================
	//endregion
	
	//region Property Methods
	// ========================================================================
	@Override
	public String toString() {
		return String.format(Locale.US, "%s, %s, %s", 
				mTarget,
				mSession,
				mSel);
	}
	
	public int getValue() {
		int ret = 0;
		
		try {
			// For example, raw target 1, session 2 and select 1 give 0x10 | 0x40 | 0x80 = 0xD0.
			ret |= ((mTarget.getValue() & 0x01) << 4);
			ret |= ((mSession.getValue() & 0x03) << 5);
			ret |= ((mSel.getValue() & 0x03) << 7);					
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
			// Shifting by 4 first moves register bit 4 to bit 0, so each offset below is the
			// register bit position minus 4.
			int v = (param >> 4);
			mTarget = HstQueryCfgTarget.valueOf((v >> 0) & 0x01);
			mSession = HstQueryCfgSession.valueOf((v >> 1) & 0x03);
			mSel = HstQueryCfgSel.valueOf((v >> 3) & 0x03);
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
