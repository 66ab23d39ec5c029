package com.ellevio.lib.dev.rfid.type;

/**
 * The inventoried flag that an inventory looks for: A, B, or A then B.
 */
public enum InventoryTarget {
    /**
     * AB is a sequence of two passes. A Gen2 target flag is only ever A or B.
     */
    A, B, AB
}
