package com.ellevio.lib.dev.rfid.exception;

import com.ellevio.lib.dev.rfid.type.ResultCode;

/**
 * A reader operation that failed, with its result code.
 */
public class ATRfidReaderException extends Exception {

	private final ResultCode mCode;

	public ATRfidReaderException(ResultCode code) {
		// The message is the code's name. A null code throws NullPointerException here.
		super(code.toString());
		mCode = code;
	}

	public ResultCode getCode() {
		return mCode;
	}
}
