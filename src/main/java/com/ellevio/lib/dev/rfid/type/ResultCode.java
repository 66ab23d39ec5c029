package com.ellevio.lib.dev.rfid.type;

/**
 * The result of a reader operation: its own errors, the tag's backscatter errors, the module's
 * access errors and the Gen2 V2 crypto checks.
 */
public enum ResultCode {
    /**
     * No codes. Each constant is known by its name, which is also the exception message, so
     * renaming a constant changes the logs.
     */
    NoError, InvalidInstance, InvalidParameter, OperationFailed, NotSupported, Busy, Timeout, InOperation, Undefined, OtherError,
    /**
     * Ordinals shift if constants are inserted, so don't store or send them.
     */
    GeneralError, NotSupportedError, InsufficientPrivileges, MemoryOverrun, MemoryLocked, CryptoSuiteError, CommandNotEncapsulated, ResponseBufferOverflow, SecurityTimeout, InsufficientPower, NonSpecificError,
    HandleMismatch, CRCError, NoTagReply, InvalidPassword, ZeroKillPassword, TagLost, CommandFormatError, ReadCountInvalid, OutOfRetries, WriteVerificationError, AuthenticateError, HostResponseError, HostCanceled,
    InvalidCryptoMessageResponse, InvalidCryptoParameterResponse, InvalidResponse
}
