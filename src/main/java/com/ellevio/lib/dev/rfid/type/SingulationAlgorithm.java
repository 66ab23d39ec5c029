package com.ellevio.lib.dev.rfid.type;

/**
 * <code>SingulationAlgorithm</code>
 * <p>
 * This enumeration class is provided to define singulation algorithm.
 */
public enum SingulationAlgorithm {

	/**
	 * The fixed q algorithm.
	 */
	FIXEDQ(0, "Fixed Q"),

	/**
	 * The dynamic q algorithm.
	 */
	DYNAMICQ(1, "Dynamic Q");

	private final int mValue;
	private final String mName;

	private SingulationAlgorithm(int value, String name) {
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
	
	/**
	 * Converts <code>int</code> type value to {@link SingulationAlgorithm} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link SingulationAlgorithm} value, then an {@link SingulationAlgorithm} instance, or otherwise DYNAMICQ
	 */
	public static SingulationAlgorithm valueOf(int value) {
		for (SingulationAlgorithm item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		// The fallback is DYNAMICQ, not the first item, so an unlisted value such as 5 yields
		// Dynamic Q.
		return DYNAMICQ;
	}

	@Override
	public String toString() {
		return mName;
	}
}
