package com.ellevio.lib.dev.rfid.type.v2;

/**
 * <code>AuthenticateCSI</code>
 * <p>
 * This enumeration class is provided to define Authenticate Cryptography Suite Indentifier.
 */
public enum AuthenticateCSI {

	/**
	 * The AES 128 CSI.
	 */
	AES128(0x00, "AES-128");
	
	private final int mValue;
	private final String mName;

	private AuthenticateCSI(int value, String name) {
		mValue = value;
		mName = name;
	}

	/**
	 * Gets the value assigned to each enumeration item.
	 * 
	 * @return value
	 */
	public int getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		return mName;
	}
	
	/**
	 * Converts <code>int</code> type value to {@link AuthenticateCSI} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link AuthenticateCSI} value, then an {@link AuthenticateCSI} instance, or otherwise AES128
	 */
	public static AuthenticateCSI valueOf(int value) {
		// There is only one item, so every input, listed or not, returns AES128.
		for (AuthenticateCSI item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return AES128;
	}
}
