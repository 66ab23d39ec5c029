package com.ellevio.lib.dev.rfid.param;

/**
 * A selection mask slot of the module: a Gen2 Select, and whether the slot is used.
 */
public class SelectionMask6c extends SelectionMask6cItem {

	private boolean mUsed;

	public boolean isUsed() { return mUsed; }
	public void setUsed(boolean used) { mUsed = used; }

	@Override
	public String toString() {
		// For example: "true [S0, Assert / Deassert, false, EPC, 32, 16, 3000]".
		return mUsed + " " + super.toString();
	}
}
