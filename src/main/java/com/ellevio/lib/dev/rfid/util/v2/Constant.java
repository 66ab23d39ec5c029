/*
 * Maps 16-bit codes to named constants. valueOf scans the values in turn and returns Unknown
 * (0x0000) for any code that is not listed.
 */
package com.ellevio.lib.dev.rfid.util.v2;

public enum Constant {

	Unknown(0x0000), 
	
	MAM1(0xDA83), 
	MAM2_IAM2_IAM_3_0(0x0DA8),
	
	TAM1_TAM2(0x96C5),
	TAM2_0(0x96C0),
	TAM2_1(0x96C1),
	TAM2_2(0x96C2),
	TAM2_3(0x96C3),
	
	IAM3_1(0x0DA9),
	IAM3_2(0x0DAA),
	IAM3_3(0x0DAB);

	private int mCode;

	private Constant(int code) {
		this.mCode = code;
	}

	public int getCode() {
		return mCode;
	}

	/**
	 * Codes are distinct, so the scan order does not change the result.
	 */
	public static Constant valueOf(int value) {

		for (Constant var : values()) {
			if (var.getCode() == value) {
				return var;
			}
		}

		return Unknown;
	}
}
