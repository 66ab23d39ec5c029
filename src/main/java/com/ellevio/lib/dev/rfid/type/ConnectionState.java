package com.ellevio.lib.dev.rfid.type;

/**
 * The state of the serial connection to the RFID module.
 */
public enum ConnectionState {
    /**
     * SoftKeyboard acts only on Connected.
     */
    Disconnected, Connecting, Connected
}
