/*
 * Holds untraceable settings and packs them into one integer bit field through getValue(); the
 * default constructor sets EPC length 6, nothing hidden, TID mode HideNone and range Normal.
 */
package com.ellevio.lib.dev.rfid.param.v2;

import com.ellevio.lib.dev.rfid.type.v2.UntraceableRange;
import com.ellevio.lib.dev.rfid.type.v2.UntraceableTID;

import java.util.Locale;

/**
	Untraceable 설정 파라미터
 */
public class UntraceableParam {
	
	boolean mU;
	int mEpcLength;
	boolean mEpcHide;
	UntraceableTID mTidMode;
	boolean mUserHide;
	UntraceableRange mRange;
	
	public UntraceableParam() {
		mU = false;
		mEpcLength = 6;
		mEpcHide = false;
		mTidMode = UntraceableTID.HideNone;
		mUserHide = false;
		mRange = UntraceableRange.Normal;
	}
	
	public UntraceableParam(boolean u, int epcLength, boolean epcHide, UntraceableTID tid, boolean userHide, UntraceableRange range) {
		mU = u;
		mEpcLength = epcLength;
		mEpcHide = epcHide;
		mTidMode = tid;
		mUserHide = userHide;
		mRange = range;
	}
	
	public boolean getU() { return mU; }
	public void setU(boolean value) { mU = value; }
	
	public int getEpcLength() { return mEpcLength; }
	public void setEpcLength(int value) { mEpcLength = value; }
	
	public boolean getEpcHide() { return mEpcHide; }
	public void setEpcHide(boolean value) { mEpcHide = value; }
	
	public UntraceableTID getTid() { return mTidMode; }
	public void setTid(UntraceableTID value) { mTidMode = value; }
	
	public boolean getUserHide() { return mUserHide; }
	public void setUserHide(boolean value) { mUserHide = value; }
	
	public UntraceableRange getRange() { return mRange; }
	public void setRange(UntraceableRange value) { mRange = value; }
	
	public int getValue() {
		
		int value = 0;
		
		value |= (mU ? 1 : 0);
		// Only the low five bits of the EPC length are kept, in bits 1 to 5; with u true and
		// length 6 the value becomes 0x01 | 0x0C = 0x0D.
		value |= (mEpcLength  & 0x1F) << 1;
		// When EPC hide is false, value is ORed with itself and stays unchanged, so bit 6 stays
		// clear.
		value |= (mEpcHide ? 0x40 : value);
		// The TID mode keeps two bits at bits 8 and 9, and the user-hide flag sets bit 10.
		value |= (mTidMode.getValue() & 0x03) << 8;
		value |= (mUserHide ? 0x400 : value);
		// The range keeps two bits at bits 11 and 12.
		value |= (mRange.getValue() & 0x03) << 11;
		
		return value;
	}
	
	public String toString() {
		return String.format(Locale.US, "%s, %s, %d, %s, %s, %s", mU, mEpcHide, mEpcLength, mTidMode, mUserHide, mRange);
	}
}
