package com.ellevio.lib.dev.rfid.arguments;

/**
 * A tag read, as the module reports it: RSSI in tenths of a dBm, phase in steps of 2.8125 degrees.
 */
public class ReadTagEventArgs {

	private final String mTag;
	/**
	 * For example, -523 is -52.3 dBm.
	 */
	private final int mRssi;
	/**
	 * For example, 64 is 180 degrees.
	 */
	private final int mPhase;

	public ReadTagEventArgs(String tag, int rssi, int phase) {
		mTag = tag;
		mRssi = rssi;
		mPhase = phase;
	}

	public String getTag() { return mTag; }

	public int getRssi() { return mRssi; }

	public int getPhase() { return mPhase; }
}
