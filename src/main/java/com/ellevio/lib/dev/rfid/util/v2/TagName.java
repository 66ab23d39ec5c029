/*
 * Names tag models by a 32-bit code. valueOf falls back to UNKNOWN for any code that does not
 * match.
 */
package com.ellevio.lib.dev.rfid.util.v2;

public enum TagName {

	UNKNOWN(0x00000000, "Unknown"),
	/**
	 * 0xE2C06C92 is above Integer.MAX_VALUE, so the int holds a negative number; match it through
	 * getCode.
	 */
	UcodeAES(0xE2C06C92, "UcodeAES");

	private final int mCode;
	private final String mName;

	private TagName(int code, String name) {
		mCode = code;
		mName = name;
	}

	public int getCode() {
		return mCode;
	}

	@Override
	public String toString() {
		return mName;
	}

	public static TagName valueOf(int value) {
		for (TagName item : values()) {
			if (item.getCode() == value) {
				return item;
			}
		}
		return UNKNOWN;
	}
}
