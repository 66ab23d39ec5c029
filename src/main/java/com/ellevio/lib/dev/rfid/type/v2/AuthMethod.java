package com.ellevio.lib.dev.rfid.type.v2;

/**
 * <code>AuthMethod</code>
 * <p>
 * This enumeration class is provided to define Authentication Method.
 */
public enum AuthMethod {

	/**
	 * The Trusted Authentication Mode.
	 */
	TAM(0x00, "TAM"),
	
	/**
	 * The Issuer Authentication Mode.
	 */
	IAM(0x01, "IAM"),
	
	/**
	 * The Manager Authentication Mode.
	 */
	MAM(0x02, "MAM");

	private final int mValue;
	private final String mName;

	private AuthMethod(int value, String name) {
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
	 * Converts <code>int</code> type value to {@link AuthMethod} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link AuthMethod} value, then an {@link AuthMethod} instance, or otherwise TAM
	 */
	public static AuthMethod valueOf(int value) {
		for (AuthMethod item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		// The fallback TAM is also the item for 0x00, so an unlisted value is indistinguishable
		// from an explicit TAM.
		return TAM;
	}
}
