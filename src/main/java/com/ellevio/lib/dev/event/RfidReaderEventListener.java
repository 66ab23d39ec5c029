package com.ellevio.lib.dev.event;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

/**
 * What a reader reports to the application, on the thread that created the reader. RSSI is in
 * dBm and phase in degrees.
 */
public interface RfidReaderEventListener {

	/**
	 * state is the state when the event was raised. It can differ from reader.getState() by the
	 * time it is delivered.
	 */
	void onReaderStateChanged(ATRfidReader reader, ConnectionState state);

	void onReaderActionChanged(ATRfidReader reader, ActionState action);

	/**
	 * SoftKeyboard decodes tag as hex.
	 */
	void onReaderReadTag(ATRfidReader reader, String tag, float rssi, float phase);

	void onReaderResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data,
			float rssi, float phase);
}
