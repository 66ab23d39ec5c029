package com.ellevio.lib.dev.rfid.type.v2;

/**
 * <code>UntraceableTID</code>
 * <p>
 * This enumeration class is provided to define Untraceable TID.
 */
public enum UntraceableTID {

	/**
	 * The No Data Shall be included in the TID memory bank reply.
	 */
	HideNone(0x00, "Hide None"),
	
	/**
	 * The Untraceable Allocation Class, Tag Mask Designer Identifier,
	 * and Model Number Mask data shall not be included in the TID memory bank reply.
	 */
	HideSome(0x01, "Hide Some"),
	
	/**
	 * All TID Data shall not be included in the TID memory bank reply.
	 */
	HideAll(0x02, "Hide All");

	private final int mValue;
	private final String mName;

	private UntraceableTID(int value, String name) {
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
	 * Converts <code>int</code> type value to {@link UntraceableTID} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link UntraceableTID} value, then an {@link UntraceableTID} instance, or otherwise HideNone
	 */
	public static UntraceableTID valueOf(int value) {
		for (UntraceableTID item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		// Unlisted values fall back to HideNone, the item for 0x00, so a caller cannot tell an
		// explicit HideNone from an unrecognised value.
		return HideNone;
	}
}
