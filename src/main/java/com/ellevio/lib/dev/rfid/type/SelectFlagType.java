package com.ellevio.lib.dev.rfid.type;

/**
 * Which tags an inventory takes by their SL flag: all, those without it, or those with it.
 */
public enum SelectFlagType {
    /**
     * All ignores SL altogether.
     */
    All, Deassert, Assert
}
