/*
 * Callback that takes each connection state it is given.
 */
package com.ellevio.lib.dev.rfid.device.event;

import com.ellevio.lib.dev.rfid.type.ConnectionState;

public interface IConnectionStateListener {

	void onStateChanged(ConnectionState state);
}
