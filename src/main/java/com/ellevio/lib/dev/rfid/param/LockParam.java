package com.ellevio.lib.dev.rfid.param;

import com.ellevio.lib.dev.rfid.type.LockType;

import java.util.Locale;

/**
 * The Gen2 lock payload: a LockType for each of the kill password, the access password, and the
 * EPC, TID and User banks. Each area takes two bits, the kill password the highest. getValue
 * packs it as HST_TAGACC_LOCKCFG: the action in bits 0-9 and the mask in bits 10-19.
 */
public class LockParam {

	private LockType mKillPassword;
	private LockType mAccessPassword;
	private LockType mEpc;
	private LockType mTid;
	private LockType mUser;

	public LockParam(LockType killPassword, LockType accessPassword, LockType epc, LockType tid, LockType user) {
		mKillPassword = killPassword;
		mAccessPassword = accessPassword;
		mEpc = epc;
		mTid = tid;
		mUser = user;
	}

	/**
	 * Kill takes bits 8-9, access 6-7, EPC 4-5, TID 2-3 and User 0-1. Each LockType must give 0-3,
	 * or it spills into the next area.
	 */
	public int getAction() {
		return (mKillPassword.getAction() << 8) | (mAccessPassword.getAction() << 6) | (mEpc.getAction() << 4)
				| (mTid.getAction() << 2) | mUser.getAction();
	}

	/**
	 * A null LockType in any area throws NullPointerException here and in getAction.
	 */
	public int getMask() {
		return (mKillPassword.getMask() << 8) | (mAccessPassword.getMask() << 6) | (mEpc.getMask() << 4)
				| (mTid.getMask() << 2) | mUser.getMask();
	}

	/**
	 * Example: mask 0x300 (kill only) and action 0x100 give 0xC0000 | 0x100 = 0xC0100.
	 */
	public int getValue() {
		return (getMask() << 10) | getAction();
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "[%s, %s, %s, %s, %s]", mKillPassword, mAccessPassword, mEpc, mTid, mUser);
	}
}
