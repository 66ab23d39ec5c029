package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

/**
 * Limits a tag access to the tags whose EPC holds the hex pattern at the given bit offset from
 * the start of the EPC. getValue packs it as HST_INV_EPC_MATCH_CFG: bit 0 enables the match,
 * bit 1 would invert it, bits 2-10 are the length in bits and bits 11-19 the offset in bits.
 */
public class EpcMatchParam {

	private int mOffset;
	private String mData;

	public EpcMatchParam(int offset, String data) {
		mOffset = offset;
		mData = data;
	}

	public int getOffset() { return mOffset; }

	public String getData() { return mData; }

	/**
	 * Example: offset 32 with data "3000" (16 bits) gives 0x01 | 0x40 | 0x10000 = 0x10041.
	 */
	public int getValue() {
		// Null data gives length 0. Length and offset keep only their low 9 bits, so values of 512
		// or more wrap.
		int length = mData == null ? 0 : mData.length() * 4;
		return 0x01 | ((length & 0x1FF) << 2) | ((mOffset & 0x1FF) << 11);
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "[%d, %s]", mOffset, mData);
	}
}
