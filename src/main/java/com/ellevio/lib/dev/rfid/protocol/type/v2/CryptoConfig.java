package com.ellevio.lib.dev.rfid.protocol.type.v2;

/**
 * <code>CryptoConfig</code>
 * <p>
 * This enumeration class is provided to define crypto type of a tag.
 */
public enum CryptoConfig {

	/**
	 * The clear config.
	 */
	Clear(0x00),

	/**
	 * The auto authenticate config.
	 */
	AutoAuthenticate(0x01),
	
	/**
	 * The auto challenge config.
	 */
	AutoChallenge(0x10);

	private final int mValue;

	private CryptoConfig(int value) {
		mValue = value;
	}

	/**
	 * Gets the value assigned to each enumeration item.
	 * 
	 * @return value
	 */
	public int getValue() {
		return mValue;
	}

	/**
	 * Converts <code>int</code> type value to {@link CryptoConfig} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link CryptoConfig} value, then an {@link CryptoConfig} instance, or otherwise Clear
	 */
	public static CryptoConfig valueOf(int value) {
		// Lookup scans the items in order. Any value not listed, such as 0x11, returns Clear
		// rather than throwing, so an unexpected reply reads the same as a cleared config.
		for (CryptoConfig item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return Clear;
	}
}
