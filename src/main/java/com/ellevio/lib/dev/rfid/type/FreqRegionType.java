package com.ellevio.lib.dev.rfid.type;

/**
 * The frequency region of a module: Japan has its own channel plan.
 */
public enum FreqRegionType {
    /**
     * No codes. The constant itself is the value.
     */
    Normal, Japan
}
