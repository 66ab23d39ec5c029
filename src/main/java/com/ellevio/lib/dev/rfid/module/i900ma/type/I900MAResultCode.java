/*
 * Turns numeric module result codes into named constants with readable labels; valueOf(int) scans
 * every constant and falls back to OtherError when none matches, so an unknown code and a real
 * 0x00 give the same constant.
 */
package com.ellevio.lib.dev.rfid.module.i900ma.type;

public enum I900MAResultCode {
	
	OtherError(0x00,	"Other Error"),
	Success(0x01,		"Success"),
	Undefined(0x02,		"Undefined"),
	MemoryOverrun(0x03,	"Memory Overrun"),
	MemoryLocked(0x04,	"Memory Locked"),
	Timeout(0x05,		"Timeout"),
	InsufficientPower(0x0b,	"Insufficient Power"),
	NonSpecificError(0x0f,	"None Specific Error"),
	AckHearteat(0xFF,	"Ack Hearteat");

	private int code;
	private String name;

	private I900MAResultCode ( int code, String name ) {
		this.code = code;
		this.name = name;
	}

	public int getCode() {
		return this.code;
	}

	public String toString() {
		return this.name;
	}

	public static I900MAResultCode valueOf ( int code ) {
		for ( I900MAResultCode value : I900MAResultCode.values() ) {
			if ( value.getCode() == code ) {
				return value;
			}
		}
		return OtherError;
	}
}
