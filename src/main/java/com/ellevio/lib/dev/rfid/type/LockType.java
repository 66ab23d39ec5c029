package com.ellevio.lib.dev.rfid.type;

/**
 * <code>LockType</code>
 * <p>
 * This enumeration class is provided to define lock action types to lock the tag memory.
 */
public enum LockType {

	/**
	 * The no change type.
	 */
	NoChange(0x00, 0x00, 0x00, "No Change"),

	/**
	 * The unlock type.
	 */
	Unlock(0x01, 0x00, 0x02, "Unlock"),

	/**
	 * The lock type.
	 */
	Lock(0x02, 0x02, 0x02, "Lock"),

	/**
	 * The perma lock type.
	 */
	PermaLock(0x03, 0x03, 0x03, "Perma Lock");

	/**
	 * The code is the only field valueOf matches. The action and mask are separate bit values,
	 * e.g. Unlock has action 0x00 and mask 0x02, while Lock has 0x02 and 0x02.
	 */
	private final int code;
	private final int action;
	private final int mask;
	private final String name;

	private LockType(int code, int action, int mask, String name) {
		this.code = code;
		this.action = action;
		this.mask = mask;
		this.name = name;
	}

	/**
	 * Gets the code assigned to each enumeration item.
	 * 
	 * @return code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Gets the action value assigned to each enumeration item.
	 * 
	 * @return action
	 */
	public int getAction() {
		return action;
	}

	/**
	 * Gets the mask value assigned to each enumeration item.
	 * 
	 * @return mask
	 */
	public int getMask() {
		return mask;
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * Converts <code>int</code> type value to {@link LockType} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link LockType} value, then an {@link LockType} instance, or otherwise NoChange
	 */
	public static LockType valueOf(int value) {
		// Only the code is compared. A value equal to some item's action or mask but not its code
		// still falls back to NoChange.
		for (LockType item : values()) {
			if (item.getCode() == value) {
				return item;
			}
		}
		return NoChange;
	}
}
