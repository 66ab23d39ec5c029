/*
 * Pairs each access operation with an integer code, some wider than a byte, such as 0xE200, and
 * maps a received code back to its constant through valueOf.
 */
package com.ellevio.lib.dev.rfid.protocol.type;

public enum AccessCommand {

    Unknown(0),

    Read(0xC2),
    Write(0xC3),
    Kill(0xC4),
    Lock(0xC5),
    Access(0xC6),
    BlockWrite(0xC7),
    BlockErase(0xC8),
    QT(0xE0),
    ReadBuffer(0xD2),
    FileOpen(0xD3),
    CHALLENGE(0xD4),
    Authenticate(0xD5),
    SecureComm(0xD6),
    AuthComm(0xD7),
    Untraceable(0xE200),
    FileList(0xE201),
    KeyUpdate(0xE202),
    TagPrivilege(0xE203),
    FilePrivilege(0xE204),
    FileSetup(0xE205),;

    private final int mCode;

    private AccessCommand(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * A linear scan over values(): for example, 0xC3 yields Write, while 0x99 matches no constant
     * and yields Unknown, as does 0.
     */
    public static AccessCommand valueOf(int code) {

        for (AccessCommand value : AccessCommand.values()) {

            if (value.getCode() == code) {
                return value;
            }
        }

        return Unknown;
    }
}
