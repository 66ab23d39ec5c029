/*
 * Validates the 8-byte header at the front of a received packet against a fixed table of allowed
 * packet classes, types and length-field ranges. The constructor builds that table once.
 * checkHeader checks the version and reserved bytes, looks up the class (byte 3) and then the type
 * (byte 2), reads the length field from bytes 4-5, and returns it if it lies within the table's
 * inclusive range; otherwise it returns a negative error code. checkFirstHeader returns the offset
 * of the first version byte, so bytes that come before a header can be located.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import android.util.SparseArray;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;

public class PacketChecker {
	
	private static final String TAG = PacketChecker.class.getSimpleName();
	
	/**
	 * Byte offsets within the header. Offsets 4-5 hold the length field and are read directly in
	 * checkHeader.
	 */
	private final static int PKT_VERSION = 0;
	private final static int PKT_TYPE = 2;
	private final static int PKT_CLASS = 3;
	private final static int PKT_RESERVE_1 = 6;
	private final static int PKT_RESERVE_2 = 7;
	private final static int IMPINJ_PACKET_VERSION = 1;
	private final static int IMPINJ_PACKET_RESERVE = 0;
	private static final int MAX_HEADER_SIZE = 8;
	
	/**
	 * Error results of the check methods. All are negative, while a length accepted by checkHeader
	 * lies between 0 and 67, so the sign alone separates failure from success.
	 */
	public final static short NOT_ENOUGH_SIZE = -1;
	public final static short INVALID_PACKET_CLASS = -2;
	public final static short INVALID_PACKET_TYPE = -3;
	public final static short UNKNOWN_PACKET_LENGTH = -4;
	public final static short INVALID_PACKET_LENGTH = -5;
	public final static short UNKNOWN_PACKET = -6;
	
	/**
	 * Inclusive range of length values accepted for one class/type pair; when min equals max, only
	 * that exact length is accepted.
	 */
	private class PackLength {
		public final short min;
		public final short max;
		public PackLength(int min, int max) {
			this.min = (short)min;
			this.max = (short)max;
		}
	}
	
	/**
	 * Keyed first by the packet class byte, then by the packet type byte. A pair absent at either
	 * level is rejected by checkHeader.
	 */
	private SparseArray<SparseArray<PackLength>> mComp;
	
	public PacketChecker() {
		
		mComp = new SparseArray<SparseArray<PackLength>>();
		SparseArray<PackLength> mSubMessage;

		// Class 0x00 entries. Several types admit a range (for example 3 to 67); the rest admit
		// one exact length.
		mSubMessage = new SparseArray<PackLength>();
		mSubMessage.put(0x00, new PackLength(2, 2));
		mSubMessage.put(0x01, new PackLength(2, 2));
		mSubMessage.put(0x02, new PackLength(0, 0));
		mSubMessage.put(0x03, new PackLength(1, 1));
		mSubMessage.put(0x04, new PackLength(0, 1));
		mSubMessage.put(0x05, new PackLength(3, 67));
		mSubMessage.put(0x06, new PackLength(3, 67));
		mSubMessage.put(0x07, new PackLength(0, 0));
		mSubMessage.put(0x08, new PackLength(0, 0));
		mSubMessage.put(0x09, new PackLength(0, 0));
		mSubMessage.put(0x0A, new PackLength(1, 1));
		mSubMessage.put(0x0B, new PackLength(1, 1));
		mSubMessage.put(0x0C, new PackLength(3, 3));
		mSubMessage.put(0x0E, new PackLength(1, 1));
		mSubMessage.put(0x0F, new PackLength(3, 67));
		mSubMessage.put(0x14, new PackLength(3, 67));
		mComp.put(0x00, mSubMessage);

		mSubMessage = new SparseArray<PackLength>();
		mSubMessage.put(0x04, new PackLength(2, 2));
		mSubMessage.put(0x05, new PackLength(7, 7));
		mSubMessage.put(0x06, new PackLength(1, 1));
		mSubMessage.put(0x08, new PackLength(6, 6));
		mSubMessage.put(0x09, new PackLength(5, 5));
		mSubMessage.put(0x0A, new PackLength(2, 2));
		mSubMessage.put(0x0B, new PackLength(3, 3));
		mSubMessage.put(0x0C, new PackLength(4, 4));
		mSubMessage.put(0x0F, new PackLength(7, 7));
		mSubMessage.put(0x14, new PackLength(7, 7));
		mComp.put(0x10, mSubMessage);

		mSubMessage = new SparseArray<PackLength>();
		mSubMessage.put(0x00, new PackLength(0, 64));
		mComp.put(0x20, mSubMessage);

		mSubMessage = new SparseArray<PackLength>();
		mSubMessage.put(0x00, new PackLength(0, 64));
		mSubMessage.put(0x01, new PackLength(0, 64));
		mSubMessage.put(0x02, new PackLength(0, 64));
		mSubMessage.put(0x03, new PackLength(0, 64));
		mSubMessage.put(0x04, new PackLength(0, 64));
		mSubMessage.put(0x05, new PackLength(1, 1));
		mSubMessage.put(0x06, new PackLength(1, 1));
		mSubMessage.put(0x07, new PackLength(2, 2));
		mSubMessage.put(0x08, new PackLength(6, 6));
		mSubMessage.put(0x09, new PackLength(5, 5));
		mSubMessage.put(0x0A, new PackLength(19, 19));
		mSubMessage.put(0x0B, new PackLength(2, 2));
		mSubMessage.put(0x0C, new PackLength(2, 2));
		mSubMessage.put(0x0E, new PackLength(8, 8));
		mSubMessage.put(0x0F, new PackLength(1, 1));
		mSubMessage.put(0x14, new PackLength(1, 1));
		mComp.put(0x30, mSubMessage);

		mSubMessage = new SparseArray<PackLength>();
		mSubMessage.put(0x00, new PackLength(3, 67));
		mComp.put(0x40, mSubMessage);
	}
	
	/**
	 * Runs the checks in the order size, version/reserved bytes, class, type, length, and stops at
	 * the first failure after logging it. Example: a header with class 0x10, type 0x05 and length
	 * field 7 returns 7; the same header with length 8 returns INVALID_PACKET_LENGTH.
	 */
	public short checkHeader(byte[] buffer) {
		
		// check heder size
		if(buffer.length < MAX_HEADER_SIZE) {
			ATLog.e(TAG, "ERROR. %s([%s]) - Failed to not enough length", 
					ATLog.getMethodName(), Dump.toString(buffer));
			return NOT_ENOUGH_SIZE;
		}
		
		// check version and reserved values
		if( !(buffer[PKT_VERSION] == IMPINJ_PACKET_VERSION && buffer[PKT_RESERVE_1] == IMPINJ_PACKET_RESERVE && buffer[PKT_RESERVE_2] == IMPINJ_PACKET_RESERVE)) {
			ATLog.e(TAG, "ERROR. %s([%s]) - unknown ", 
					ATLog.getMethodName(), Dump.toString(buffer));
			return UNKNOWN_PACKET;
		}
		
		// check packet class & type
		SparseArray<PackLength> mTypeContainer = mComp.get(buffer[PKT_CLASS]);
		if( mTypeContainer == null ) {
			ATLog.e(TAG, "ERROR. %s([%s]); - Failed to invalid packet class", 
					ATLog.getMethodName(), Dump.toString(buffer));
			return INVALID_PACKET_CLASS;
		}
		else {
			PackLength mPackLength = mTypeContainer.get(buffer[PKT_TYPE]);
			if( mPackLength == null ) {
				ATLog.e(TAG, "ERROR. %s([%s]) - invalid  type", 
						ATLog.getMethodName(), Dump.toString(buffer));
				return INVALID_PACKET_TYPE;
			}
			
			// check packet size 
			short mLength = 0;
			try {
				mLength = BitConvert.toShort(buffer, 4);
			} catch (Exception e) {
				ATLog.e(TAG, e, "ERROR. %s([%s]) - Failed to convert data"
						, ATLog.getMethodName(), Dump.toString(buffer));
				return UNKNOWN_PACKET_LENGTH;
			}
			
			// Both bounds are inclusive, so a type with range 0 to 0 accepts only a zero length
			// field.
			if( mPackLength.min <= mLength && mPackLength.max >= mLength ) {
				return mLength;
			}
			else {
				ATLog.e(TAG, "ERROR. %s([%s]) - invalid size", 
						ATLog.getMethodName(), Dump.toString(buffer));
				return INVALID_PACKET_LENGTH;
			}
		}

	}
	
	/**
	 * Returns the index of the first byte equal to IMPINJ_PACKET_VERSION: 0 when the buffer
	 * already starts with it, or buffer.length when no such byte exists. Example: bytes 00 00 01
	 * ... give 2. Buffers shorter than 8 bytes return NOT_ENOUGH_SIZE without scanning.
	 */
	public short checkFirstHeader(byte[] buffer) {
		
		if(buffer.length < MAX_HEADER_SIZE) {
			ATLog.e(TAG, "ERROR. %s([%s]) - Failed to not enough length", 
					ATLog.getMethodName(), Dump.toString(buffer));
			return NOT_ENOUGH_SIZE;
		}
		
		short nPosition = 0;
		for(int i= 0; i< buffer.length; i++) {
			
			if( buffer[i] == IMPINJ_PACKET_VERSION )
				break;
			nPosition++;
		}
		
		// A non-zero offset is only logged; it is still returned for the caller to act on.
		if( nPosition != 0 )
			ATLog.e(TAG, "ERROR. %s() - not found[%d]", ATLog.getMethodName(), nPosition);
		return nPosition;
		
	}
		
}
