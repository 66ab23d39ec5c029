package com.ellevio.lib.dev.rfid.type.v2;

/**
 * <code>UntraceableRange</code>
 * <p>
 * This enumeration class is provided to define Untraceable Range.
 */
public enum UntraceableRange {

	/**
	 * The Normal State.
	 */
	Normal(0x00, "Normal"),
	
	/**
	 * The Toggle Temporarily State.
	 */
	ToggleTemporarily(0x01, "Toggle Temporarily"),
	
	/**
	 * The Reduced State.
	 */
	Reduced(0x02, "Reduced");

	private final int mValue;
	private final String mName;

	private UntraceableRange(int value, String name) {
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
	 * Converts <code>int</code> type value to {@link UntraceableRange} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link UntraceableRange} value, then an {@link UntraceableRange} instance, or otherwise Normal
	 */
	public static UntraceableRange valueOf(int value) {
		for (UntraceableRange item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		// Unlisted values fall back to Normal, the same item as 0x00, so a bad reply reads as the
		// normal range.
		return Normal;
	}
}
