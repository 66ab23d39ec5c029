/*
 * Decodes the 8-byte payload of an OEM configuration read packet into an address read as an int at
 * offset 0 and a value at offset 4. Other lengths throw IndexOutOfBoundsException, and conversion
 * errors are logged and rethrown.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;

import java.util.Locale;

public class RfidPacketOemCfgRead {
	
	private static final String TAG = RfidPacketOemCfgRead.class.getSimpleName();
	
	private int mAddr;
	private int mValue;
	
	public RfidPacketOemCfgRead(byte buffer[]) throws Exception {
		
		if( buffer.length != 8 ) {
			ATLog.e(TAG, "ERROR. %s() - Failed to invalid length [%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw new IndexOutOfBoundsException();
		}
		
		try {
			mAddr = BitConvert.toInteger(buffer, 0);
			mValue = BitConvert.toInteger(buffer, 4);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data[%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw e;
		}
	}
	
	public int getAddress() {
		return mAddr;
	}
	
	public int getValue() {
		return mValue;
	}

	@Override
	public String toString() {
		// The address is formatted with %s, which prints an int in decimal just as %d does.
		return String.format(Locale.US, "%s, %d"
				, mAddr, mValue);
	}
}
