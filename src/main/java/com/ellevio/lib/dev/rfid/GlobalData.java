/*
 * Holds process-wide static settings read by the RFID classes: a numeric log threshold that gates
 * INFO lines, and a flag that chooses which serial port class DevSerialPort creates. They are
 * plain statics with no synchronization, so a change is seen by every later caller.
 */
package com.ellevio.lib.dev.rfid;

public class GlobalData {

	//region Predefined Variables
	// ========================================================================
	private static int mLevel = 0;
	/**
	 * DevSerialPort reads this in its two-argument constructor, so changing it afterwards does not
	 * switch an already built device.
	 */
	private static boolean mUseJSerial = true;
	// ========================================================================
	//endregion
	
	//region Public Methods for Log
	// ========================================================================
	public static int getLogLevel() {
		return mLevel;
	}
	
	public static void setLogLevel(int level) {
		mLevel = level;
	}
	
	/**
	 * A message is shown when its level is at or below the threshold; with the default 0, isLog(2)
	 * and isLog(4) are false until setLogLevel(4) or higher is called.
	 */
	public static boolean isLog(int level) {
		if (level <= mLevel) {
			return true;
		}
		
		return false;
	}
	// ========================================================================
	//endregion
	
	//region Public Methods for Interface
	// ========================================================================
	public static boolean getUseJSerial() {
		return mUseJSerial;
	}
	
	public static void setUseJSerial(boolean value) {
		mUseJSerial = value;
	}
	// ========================================================================
	//endregion
}
