/*
 * Base type for tag authentication helpers. The static factory picks an implementation from a
 * TagName. Each instance method here throws NotSupported, so a subclass supplies only the steps it
 * handles. Callers get an instance through getInstance and then call the operations; any operation
 * a subclass leaves alone fails with an ATRfidReaderException.
 */
package com.ellevio.lib.dev.rfid.util.v2;

import com.ellevio.lib.dev.rfid.exception.ATRfidReaderException;
import com.ellevio.lib.dev.rfid.type.ResultCode;

public abstract class AuthenticateTag {

	private static final String TAG = AuthenticateTag.class.getSimpleName();

	/**
	 * Authentication method numbers, equal to the AuthMethod enum values 0, 1 and 2.
	 */
	protected static final int AUTHMETHOD_TAM = 0;
	protected static final int AUTHMETHOD_IAM = 1;
	protected static final int AUTHMETHOD_MAM = 2;

	protected static final int BLOCK_COUNT = 0;
	protected static final int BLOCK_SIZE_BIT = 64;

	public static final int PROFILE_EPC = 0;
	public static final int PROFILE_TID = 1;
	public static final int PROFILE_USER = 2;

	/**
	 * Only UcodeAES yields an instance; UNKNOWN or any other name throws NotSupported. Each call
	 * builds a new object, so callers never share one instance through this method.
	 */
	public static synchronized AuthenticateTag getInstance(TagName name) throws ATRfidReaderException {
		
		switch (name) {
		case UcodeAES:
			return new UcodeAES();
		default:
			throw new ATRfidReaderException(ResultCode.NotSupported);
		}
	}

	/**
	 * This is the default for every operation below: throwing NotSupported marks it as unavailable
	 * unless a subclass overrides it.
	 */
	public synchronized int getBlockSize() throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized void setKey(String key) throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized String generateMessage() throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized String generateMessage(String challenge) throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized String generateMessage(int authmethod, int cryptoSuite, int epcLength) throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized String generateMessage(int authmethod, int cryptoSuite, int epcLength, String update) throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized void setCryptoData(String data) throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized ResultCode verify() throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}

	public synchronized String getData() throws ATRfidReaderException {
		throw new ATRfidReaderException(ResultCode.NotSupported);
	}
}
