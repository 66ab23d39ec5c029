/*
 * Lists reader operations, each with a numeric code and a display name. The codes run from 0 to 36
 * in declaration order, so each currently matches the constant's ordinal; getCode is the value to
 * rely on. valueOf(int) scans every constant and returns Unknown for an unmatched code, so it
 * never returns null.
 */
package com.ellevio.lib.dev.rfid.type;

/**
 * The operation a reader or its module is running; Stop when idle.
 */
public enum ActionState {

    /**
     * Unknown doubles as the fallback that valueOf returns for unmatched codes.
     */
    Unknown(0, "Unknown"),
    /**
     * Stop is the idle state.
     */
    Stop(1, "Stop"),
    Inventory6cMulti(2, "Inventory6c Multi"),
    Inventory6cSingle(3, "Inventory6c Single"),
    Inventory6cSelect(4, "Inventory6c Select"),
    Inventory6bMulti(5, "Inventory6b Multi"),
    Inventory6bSingle(6, "Inventory6b Single"),
    InventoryRailMulti(7, "Inventory Rail Multi"),
    InventoryAnyMulti(8, "Inventory Any Multi"),
    InventoryAnyExSingle(9, "Inventory Any Ex Single"),
    ReadMemory6c(10, "Read Memory6c"),
    ReadMemory6b(11, "Read Memory6b"),
    ReadMemoryRail(12, "Read Memory Rail"),
    WriteMemory6c(13, "Write Memory6c"),
    WriteMemory6b(14, "Write Memory6b"),
    Lock(15, "Lock"),
    Kill(16, "Kill"),
    BlockErase(17, "Block Erase"),
    BlockWrite(18, "Block Write"),
    ReadBlockPermaLock(19, "Read Block Perma Lock"),
    WriteBlockPermaLock(20, "Write Block Perma Lock"),
    Authenticate(21, "Authenticate"),
    AuthComm(22, "Auth Comm"),
    SecureComm(23, "Secure Comm"),
    KeyUpdate(24, "Key Update"),
    ReadTagPrivilege(25, "Read Tag Privilege"),
    WriteTagPrivilege(26, "Write Tag Privilege"),
    Untraceable(27, "Untraceable"),
    FileOpen(28, "File Open"),
    FileList(29, "File List"),
    ReadFilePrivilege(30, "Read File Privilege"),
    WriteFilePrivilege(31, "Write File Privilege"),
    FileSetup(32, "File Setup"),
    ReadFile(33, "Read File"),
    WriteFile(34, "Write File"),
    CarrierWaveOn(35, "Carrier Wave On"),
    CarrierWaveOff(36, "Carrier Wave Off");

    private final int mCode;
    private final String mName;

    ActionState(int code, String name) {
        mCode = code;
        mName = name;
    }

    public int getCode() {
        return mCode;
    }

    @Override
    public String toString() {
        // Returns the display name, so "Inventory6c Multi" prints where name() gives
        // Inventory6cMulti.
        return mName;
    }

    /**
     * This overloads the valueOf(String) that the enum already has. valueOf(13) returns
     * WriteMemory6c and valueOf(99) returns Unknown.
     */
    public static ActionState valueOf(int code) {
        for (ActionState item : values()) {
            if (item.getCode() == code) {
                return item;
            }
        }
        return Unknown;
    }
}
