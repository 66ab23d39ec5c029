package com.ellevio.lib.dev.rfid.type;

/**
 * <code>TagType</code>
 * <p>
 * This enumeration class is provided to define a multiprotocol tag type.
 */
public enum TagType {

	/**
	 * The 6C tag type.
	 */
	Tag6C('0', "ISO18000 6C"),

	/**
	 * The 6B tag type.
	 */
	Tag6B('1', "ISO18000 6B"),

	/**
	 * The Rail tag type.
	 */
	TagRail('2', "Rail Tag"),
	
	/**
	 * The Any tag type.
	 */
	TagAny('3', "Any Tag");

	/**
	 * These codes are the characters '0' to '3', not the numbers 0 to 3.
	 */
	private char code;
	private String name;

	private TagType(char code, String name) {
		this.code = code;
		this.name = name;
	}

	/**
	 * Gets the code assigned to each enumeration item.
	 * 
	 * @return code
	 */
	public char getCode() {
		return code;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Converts <code>char</code> type value to {@link TagType} enumeration item.
	 * 
	 * @param value The <code>char</code> type value
	 * @return If the value is defined in {@link TagType} value, then an {@link TagType} instance, or otherwise Tag6C
	 */
	public static TagType valueOf(char value) {
		// The char '0' matches Tag6C, but the char with numeric value 0 matches nothing and also
		// returns Tag6C.
		for (TagType item : values()) {
			if (item.getCode() == value) {
				return item;
			}
		}
		return Tag6C;
	}
}
