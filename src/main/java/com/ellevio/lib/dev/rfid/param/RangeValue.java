package com.ellevio.lib.dev.rfid.param;

import java.util.Locale;

/**
 * An inclusive range of values, such as the power range of a module in tenths of a dBm.
 */
public class RangeValue {

	private int mMin;
	private int mMax;

	/**
	 * min <= max is not checked. Example: [0, 300] is 0 to 30.0 dBm.
	 */
	public RangeValue(int min, int max) {
		mMin = min;
		mMax = max;
	}

	public int getMin() { return mMin; }

	public int getMax() { return mMax; }

	@Override
	public String toString() {
		return String.format(Locale.US, "[%d, %d]", mMin, mMax);
	}
}
