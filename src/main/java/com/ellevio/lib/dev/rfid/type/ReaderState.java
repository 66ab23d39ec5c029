/*
 * Maps single command characters to operations, each with a display name. valueOf(char) scans
 * every constant and returns Unknown for any character not listed. Matching is case-sensitive: 'k'
 * is Inventory Any Multi but 'K' is Kill, 'r' Read Memory6c but 'R' Inventory Rail Multi.
 */
package com.ellevio.lib.dev.rfid.type;

/**
 * The action a 900MA module reports in its ">A" packet, by the letter of the command it runs.
 */
public enum ReaderState {

    Unknown('?', "Unknown"),
    /**
     * '#' has its own constant, separate from the '?' fallback.
     */
    Unknown_sharp('#', "Unknown sharp"),
    Inventory6bMulti('b', "Inventory6b Multi"),
    Inventory6bSingle('a', "Inventory6b Single"),
    Inventory6cMulti('f', "Inventory6c Multi"),
    Inventory6cSingle('e', "Inventory6c Single"),
    Inventory6cSelect('d', "Inventory6c Select"),
    InventoryAnyMulti('k', "Inventory Any Multi"),
    InventoryRailMulti('R', "Inventory Rail Multi"),
    ReadMemory6c('r', "Read Memory6c"),
    ReadMemory6b('c', "Read Memory6b"),
    WriteMemory('w', "Write Memory"),
    Lock('l', "Lock"),
    Kill('K', "Kill"),
    BlockErase('E', "Block Erase"),
    BlockWrite('W', "Block Write"),
    /**
     * Stop is coded by the digit '3', not a letter.
     */
    Stop('3', "Stop");

    private final char mCode;
    private final String mName;

    ReaderState(char code, String name) {
        mCode = code;
        mName = name;
    }

    public char getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        return mName;
    }

    public static ReaderState valueOf(char code) {
        for (ReaderState item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return Unknown;
    }
}
