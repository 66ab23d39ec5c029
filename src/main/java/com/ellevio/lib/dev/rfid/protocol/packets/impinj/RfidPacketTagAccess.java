/*
 * Decodes a tag access payload into error flags from the packet flag byte, the fixed 12-byte field
 * prefix and the tag data as a hex string, and exposes each through getters. Unlike the inventory
 * parser, this one logs and rethrows conversion errors, so the constructor either fully succeeds
 * or throws.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;
import com.ellevio.lib.util.HexUtil;

import java.util.Locale;

public class RfidPacketTagAccess {
	
	private static final String TAG = RfidPacketTagAccess.class.getSimpleName();

	private byte mFlagMacAccessError;
	private byte mFlagTagBackscatterError;
	@SuppressWarnings("unused")
	private byte mFlagReserved;
	private byte mFlagPad;
	private int mTime;
	private AccessCommand mAccessCommand;
	private int mBackscatterErrorCode;
	private int mMacAccessErrorCode;
	private int mWriteWordCount;
	private int mReserved;
	private String mData;
	
	/**
	 * Needs at least 12 bytes: time (0-3), access command (4), backscatter error (5), MAC access
	 * error (6-7), write word count (8-9) and reserved (10-11). Any remainder, less the pad bytes
	 * that flag bits 6-7 count, is tag data, which may be empty.
	 */
	public RfidPacketTagAccess(byte nFlags, byte[] buffer) throws Exception {
		
		if( buffer.length < 12 ) {
			ATLog.e(TAG, "ERROR. %s() - Failed to invalid length [%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw new IndexOutOfBoundsException();
		}
		
		try {
			
			// Flag bit 0 is the MAC access error flag, bit 1 is the tag backscatter error flag,
			// and bits 6-7 are the count of pad bytes at the end of the buffer.
			mFlagMacAccessError = (byte)(nFlags & 0x01);
			mFlagTagBackscatterError = (byte)((nFlags >> 1) & 0x01);
			mFlagPad = (byte)((nFlags >> 6) & 0x03);
			mTime = BitConvert.toInteger(buffer, 0);

			mAccessCommand = AccessCommand.valueOf(buffer[4] & 0xFF);
			mBackscatterErrorCode = buffer[5] & 0xFF;
			// Masking with 0xffff reads the 16-bit fields as unsigned, so a raw short of -1
			// becomes 65535 instead of staying negative.
			mMacAccessErrorCode = BitConvert.toShort(buffer, 6) & 0xffff;
			mWriteWordCount = BitConvert.toShort(buffer, 8) & 0xffff;
			mReserved = BitConvert.toShort(buffer, 10) & 0xffff;
			// Example: a 20-byte buffer with pad count 2 yields 6 data bytes starting at offset
			// 12.
			mData = HexUtil.toHexString(buffer, 12, buffer.length -12 - mFlagPad);

		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data[%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw e;
		}
	}
	
	public byte getFlagMacAccess() {
		return mFlagMacAccessError;
	}
	
	public byte getFlagTagBackscatter() {
		return mFlagTagBackscatterError;
	}
	
	public int getTime() {
		return mTime;
	}
	
	public AccessCommand getAccessCommand() {
		return mAccessCommand;
	}
	
	public int getBackscatterErrorCode() {
		return mBackscatterErrorCode;
	}
	
	public int getMacAccessErrorCode() {
		return mMacAccessErrorCode;
	}
	
	public int getWriteWordCount() {
		return mWriteWordCount;
	}
	
	public int getReserved() {
		return mReserved;
	}
	
	public String getData() {
		return mData;
	}
	
	@Override
	public String toString() {
		// Prints the error codes and the reserved word in hex and the write word count in decimal.
		return String.format(Locale.US, "%s, %s, %02X, %04X, %d, %02X [%s]", 
				mTime, mAccessCommand, 
				mBackscatterErrorCode, 
				mMacAccessErrorCode, 
				mWriteWordCount, 
				mReserved, 
				mData);
	}

}
