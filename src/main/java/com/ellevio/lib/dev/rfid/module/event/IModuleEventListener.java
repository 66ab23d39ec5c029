package com.ellevio.lib.dev.rfid.module.event;

import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

/**
 * What a module reports to its reader. RSSI is in tenths of a dBm, phase in steps of 2.8125
 * degrees.
 */
public interface IModuleEventListener {

	void onActionChanged(ActionState action);

	/**
	 * To get listener units, divide rssi by 10 and multiply phase by 2.8125. For example, -655 and
	 * 16 give -65.5 dBm and 45 degrees.
	 */
	void onReadTag(String epc, int rssi, int phase);

	void onAccessResult(ResultCode code, ActionState action, String epc, String data, int rssi, int phase);
}
