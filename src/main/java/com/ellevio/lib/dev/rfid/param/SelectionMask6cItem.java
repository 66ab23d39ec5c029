/*
 * Mutable holder for one Gen2 Select. It starts as target S0, Action0, the EPC bank, pointer and
 * length zero, and an empty mask. Each setter writes its field without any check, and toString
 * prints the fields in declaration order.
 */
package com.ellevio.lib.dev.rfid.param;

import com.ellevio.lib.dev.rfid.type.BankType;
import com.ellevio.lib.dev.rfid.type.MaskActionType;
import com.ellevio.lib.dev.rfid.type.MaskTargetType;

import java.util.Locale;

/**
 * A Gen2 Select: the target flag and the action, and the mask of length bits (hex) at the bit
 * pointer of a memory bank.
 */
public class SelectionMask6cItem {

	private MaskTargetType mTarget = MaskTargetType.S0;
	private MaskActionType mAction = MaskActionType.Action0;
	private boolean mTruncate;
	private BankType mBank = BankType.EPC;
	/**
	 * Pointer and length count bits. Length is stored apart from the mask and is not derived from
	 * it, so callers keep the two in step: the mask "3000" is 16 bits long.
	 */
	private int mPointer;
	private int mLength;
	/**
	 * Starts empty rather than null, so toString prints nothing for an unset mask.
	 */
	private String mMask = "";

	public MaskTargetType getTarget() { return mTarget; }
	public void setTarget(MaskTargetType target) { mTarget = target; }

	public MaskActionType getAction() { return mAction; }
	public void setAction(MaskActionType action) { mAction = action; }

	public boolean getTruncate() { return mTruncate; }
	public void setTruncate(boolean truncate) { mTruncate = truncate; }

	public BankType getBank() { return mBank; }
	public void setBank(BankType bank) { mBank = bank; }

	public int getPointer() { return mPointer; }
	public void setPointer(int pointer) { mPointer = pointer; }

	public int getLength() { return mLength; }
	public void setLength(int length) { mLength = length; }

	public String getMask() { return mMask; }
	public void setMask(String mask) { mMask = mask; }

	@Override
	public String toString() {
		return String.format(Locale.US, "[%s, %s, %s, %s, %d, %d, %s]", mTarget, mAction, mTruncate, mBank,
				mPointer, mLength, mMask);
	}
}
