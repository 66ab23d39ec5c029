/*
 * Holds one tag-access result: the constructor stores the code, action, EPC, data, RSSI and phase,
 * and the getters return them as given.
 */
package com.ellevio.lib.dev.rfid.arguments;

import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

/**
 * The result of a tag access, as the module reports it.
 */
public class AccessResultEventArgs {

	private final ResultCode mResultCode;
	private final ActionState mAction;
	private final String mEpc;
	private final String mData;
	/**
	 * RSSI and phase stay the raw ints the constructor got; no unit conversion happens in this
	 * class.
	 */
	private final int mRssi;
	private final int mPhase;

	public AccessResultEventArgs(ResultCode code, ActionState action, String epc, String data, int rssi, int phase) {
		mResultCode = code;
		mAction = action;
		mEpc = epc;
		mData = data;
		mRssi = rssi;
		mPhase = phase;
	}

	public ResultCode getResultCode() { return mResultCode; }

	public ActionState getAction() { return mAction; }

	public String getEpc() { return mEpc; }

	public String getData() { return mData; }

	public int getRssi() { return mRssi; }

	public int getPhase() { return mPhase; }
}
