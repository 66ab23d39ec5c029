/*
 * Holds only a log tag and a log level of 2 for this module, with no methods or state.
 */
package com.ellevio.lib.dev.rfid.module;

public class ModuleAT9200P1 {
	
	//region Predefined Variables
	// ========================================================================
	private static final String TAG = ModuleAT9200P1.class.getSimpleName();
	private static final int LEVEL = 2;
	// ========================================================================
	//endregion
}
