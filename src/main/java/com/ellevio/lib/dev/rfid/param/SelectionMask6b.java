package com.ellevio.lib.dev.rfid.param;

/**
 * The hex mask that picks the ISO 18000-6B tag a memory access goes to.
 */
public class SelectionMask6b {

	private String mMask;

	public SelectionMask6b(String mask) {
		mMask = mask;
	}

	public String getMask() { return mMask; }

	@Override
	public String toString() {
		// Returns the mask itself, null included.
		return mMask;
	}
}
