/*
 * Decodes an inventory payload: a 12-byte fixed prefix (time, two compressed RSSI bytes, antenna
 * control, RSSI, phase, channel/antenna byte) followed by tag data returned as a hex string. How
 * many trailing bytes are left out of the data depends on the shared flag
 * ProtocolATX00S1.isTagType6B at parse time and on the pad count in the flags.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.ProtocolATX00S1;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;
import com.ellevio.lib.util.HexUtil;

import java.util.Locale;

public class RfidPacketInventory {
	
	private static final String TAG = RfidPacketInventory.class.getSimpleName();
	
	private final static boolean DISPLAY_CHECKSUM = false;
	private final static int CHECKSUM_LEN = 2;
	private final static int DATA_LENGTH = 12;

	private int mTime;
	private double mNBRssi;
	private double mWBRssiOther;
	private short mAntennaControl;
	private short mRssi;
	private byte mPhase;
	private byte mChannelIndexAntenna;
	private int mDataLength;
	private byte mFlagFastId;
	private byte mFlagAna;
	private byte mFlagPhase;
	@SuppressWarnings("unused")
	private byte mFlagCrc;
	@SuppressWarnings("unused")
	private byte mFlagReserved;
	@SuppressWarnings("unused")
	private byte mFlagPad;
	private String mData;
	
	/**
	 * Buffers shorter than 12 bytes throw. Conversion failures after that are logged but not
	 * rethrown, so fields decoded before the failure keep their values and the rest keep their
	 * defaults.
	 */
	public RfidPacketInventory(byte nFlags, byte[] buffer) throws Exception {

		if( buffer.length < DATA_LENGTH ) {
			ATLog.e(TAG, "ERROR. %s() - Failed to invalid length [%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw new IndexOutOfBoundsException();
		}
		
		mFlagPad = (byte)((nFlags >> 6) & 0x03);
		
		try {
			
			mTime = BitConvert.toInteger(buffer, 0);
			mNBRssi = getMantissa3(buffer[4]);
			mWBRssiOther = getMantissa4(buffer[5]);
			mAntennaControl = BitConvert.toShort(buffer, 6);
			mRssi = BitConvert.toShort(buffer, 8);
			mPhase = buffer[10];
			mChannelIndexAntenna = buffer[11];
			
			// Counts the trailing bytes left out of the data: 2 checksum bytes unless in 6B mode,
			// plus 0-3 pad bytes. Example: a 30-byte buffer, not 6B, with pad 2 gives mDataLength
			// 16, so the data is 14 bytes starting at offset 12.
			mDataLength = DATA_LENGTH;
			if( !ProtocolATX00S1.isTagType6B )
				mDataLength += CHECKSUM_LEN;
			
			mDataLength += mFlagPad;
			
			mData = HexUtil.toHexString( buffer, DATA_LENGTH, buffer.length - mDataLength );
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data[%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
		}
	}
	
	public int getTime() {
		return mTime;
	}
	
	public double getNBRssi() {
		return mNBRssi;
	}
	
	public double getWBRssiOther() {
		return mWBRssiOther;
	}
	
	public short getAntennaControl() {
		return mAntennaControl;
	}
	
	public short getRssi() {
		return mRssi;
	}
	
	public byte getPhase() {
		return mPhase;
	}
	
	public byte getChannelIndexAntenna() {
		return mChannelIndexAntenna;
	}
	
	public String getData() {
		return mData;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.US, "%d, %.2f, %.2f, %d, %d, %d, %d, [%s]", 
				mTime, mNBRssi, mWBRssiOther, mAntennaControl, mRssi, mPhase, mChannelIndexAntenna, mData);
	}
	
	/**
	 * Bits 0-2 give a mantissa (m+1)/8 and bits 3-7 an exponent e, and the result is
	 * 20*log10(mantissa*2^e). Masking with 0x1F strips the sign-extension bits of negative bytes.
	 * Example: 0x52 gives 3/8 * 2^10 = 384, about 51.69.
	 */
	private double getMantissa3(byte nValue) 
	{
		double nMantissa3 = ((nValue & 0x07) + 1)/Math.pow(2, 3);
		int nExponent = ((byte)(nValue >> 3) & 0x1F);
		
		return (20*Math.log10(nMantissa3*Math.pow(2, nExponent)));
	}
	
	/**
	 * Uses the same scheme with a 4-bit mantissa (m+1)/16 and a 4-bit exponent. For example, 0x3F
	 * gives 1.0 * 2^3 = 8, about 18.06.
	 */
	private double getMantissa4(byte nValue)
	{
		double nMantissa4 = ((nValue & 0x0F) + 1)/Math.pow(2, 4);
		int nExponent = ((byte)(nValue >> 4) & 0x0F);
		
		return (20*Math.log10(nMantissa4*Math.pow(2, nExponent)));
	}
}
