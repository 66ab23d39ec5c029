package com.ellevio.lib.dev.rfid.type;

/**
 * <code>GlobalBandType</code>
 * <p>
 * This enumeration class is provided to define all regional band types.
 */
public enum GlobalBandType {

	/**
	 * The unknown band.
	 */
	Unknown(-1, "Unknown"),

	/**
	 * The Korea band.
	 */
	Korea(0x00, "Korea"),

	/**
	 * The Europe band.
	 */
	Europe(0x01, "Europe"),

	/**
	 * The North America band.
	 */
	NorthAmerica(0x02, "North America"),

	/**
	 * The China band.
	 */
	China(0x03, "China"),

	/**
	 * The Taiwan band.
	 */
	Taiwan(0x04, "Taiwan"),

	/**
	 * The Brazil band.
	 */
	Brazil(0x05, "Brazil"),
	
	/**
	 * The Malaysia band.
	 */
	Malaysia(0x06, "Malaysia"),

	/**
	 * The Hongkong band.
	 */
	Hongkong(0x07, "Hongkong"),

	/**
	 * The Japan 1W band.
	 */
	Japan1W(0x08, "Japan (1W)"),

	/**
	 * The Japan 250mW band.
	 */
	Japan250mW(0x09, "Japan (250mW)"),

	/**
	 * The India band.
	 */
	India(0x0A, "India"),

	/**
	 * The Indonesia band.
	 */
	Indonesia(0x0B, "Indonesia"),

	/**
	 * The Japan 125mW band.
	 */
	Japan125mW(0x0C, "Japan (125mW)"),

	/**
	 * The Israel band.
	 */
	Israel(0x0D, "Israel"),

	/**
	 * The Australia band.
	 */
	Australia(0x0E, "Australia"),

	/**
	 * The Newzealand band.
	 */
	Newzealand(0x0F, "Newzealand"),

	/**
	 * The Philippines band.
	 */
	Philippines(0x10, "Philippines"),

	/**
	 * The Singapore band.
	 */
	Singapore(0x11, "Singapore"),

	/**
	 * The Thailand band.
	 */
	Thailand(0x12, "Thailand"),

	/**
	 * The Uruguay band.
	 */
	Uruguay(0x13, "Uruguay"),

	/**
	 * The Vietnam band.
	 */
	Vietnam(0x14, "Vietnam"),

	/**
	 * The South Africa band.
	 */
	SouthAfrica(0x15, "South Africa"),

	/**
	 * The Morocco band.
	 */
	Morocco(0x16, "Morocco"),

	/**
	 * The Europe B1 band.
	 */
	Europe_B1(0x17, "Europe B1"),

	/**
	 * The Europe B2 band.
	 */
	Europe_B2(0x18, "Europe B2"),

	/**
	 * The Europe B3 band.
	 */
	Europe_B3(0x19, "Europe B3"),

	/**
	 * The Peru band.
	 */
	Peru(0x1A, "Peru"),

	/**
	 * The Peru Test band.
	 */
	Peru_Test(0x1B, "Peru Test"),
	
	/**
	 * The Chile 0.5W band.
	 */
	Chile_0_5W(0x1C, "Chile_0.5W"),
	
	/**
	 * The Chile 1W band.
	 */
	Chile_1W(0x1D, "Chile_1W"),
	
	/**
	 * The Colombia band.
	 */
	Colombia(0x1E, "Colombia");

	private final int mValue;
	private final String mName;

	/**
	 * The second argument is kept as the display text returned by toString, not as a lookup key.
	 */
	private GlobalBandType(int value, String code) {
		mValue = value;
		mName = code;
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
	 * This returns the display text rather than the constant name. For example, Japan1W prints
	 * "Japan (1W)", so text meant for Enum.valueOf(String) must come from name().
	 */
	@Override
	public String toString() {
		return mName;
	}

	/**
	 * Converts <code>int</code> type value to {@link GlobalBandType} enumeration item.
	 * 
	 * @param value The <code>int</code> type value
	 * @return If the value is defined in {@link GlobalBandType} value, then an {@link GlobalBandType} instance, or otherwise Unknown
	 */
	public static GlobalBandType valueOf(int value) {
		// Both -1 and any unlisted value map to Unknown, so a caller cannot tell an explicit
		// unknown band from an unrecognised code.
		for (GlobalBandType item : values()) {
			if (item.getValue() == value) {
				return item;
			}
		}
		return Unknown;
	}
}
