/*
 * Decodes the 8-byte payload of a command-end packet into a time value at offset 0 and a status
 * code at offset 4. Other lengths throw IndexOutOfBoundsException, and conversion errors are
 * logged and rethrown.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.MacError;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;

import java.util.Locale;

public class RfidPacketCommandEnd {
	
	private static final String TAG = RfidPacketCommandEnd.class.getSimpleName();
	
	private int mTime;
	private int mStatus;
	
	public RfidPacketCommandEnd(byte buffer[]) throws Exception {
		
		if( buffer.length != 8 ) {
			ATLog.e(TAG, "ERROR. %s() - Failed to invalid length [%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw new IndexOutOfBoundsException();
		}
		
		try {
			mTime = BitConvert.toInteger(buffer, 0);
			mStatus = BitConvert.toInteger(buffer, 4);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data[%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw e;
		}
	}
	
	public int getTime() {
		return mTime;
	}
	
	public int getStatus() {
		return mStatus;
	}
	
	@Override
	public String toString() {
		// The raw status is kept as an int and is turned into readable text only here, through
		// MacError.toString.
		return String.format(Locale.US, "%d, %s"
				, mTime, MacError.toString(mStatus));
	}
}
