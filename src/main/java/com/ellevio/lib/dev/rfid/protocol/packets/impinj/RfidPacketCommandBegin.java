/*
 * Decodes the 8-byte payload of a command-begin packet: a MAC command code read as an int at
 * offset 0, a time value at offset 4, and the continuous-mode bit from the packet flags. Any other
 * length throws IndexOutOfBoundsException, and conversion errors are logged and rethrown, so no
 * partly built object is returned.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import com.ellevio.lib.dev.rfid.protocol.type.MacCommand;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.BitConvert;
import com.ellevio.lib.diagnostics.Dump;

import java.util.Locale;

public class RfidPacketCommandBegin {
	
	private static final String TAG = RfidPacketCommandBegin.class.getSimpleName();
	
	private boolean mIsContinuousMode;
	private MacCommand mCommand;
	private int mTime;
	
	public RfidPacketCommandBegin(byte nFlags, byte buffer[]) throws Exception {
		
		if( buffer.length != 8 ) {
			ATLog.e(TAG, "ERROR. %s() - Failed to invalid length [%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw new IndexOutOfBoundsException();
		}
		
		// Only bit 0 of the flags decides continuous mode; for example, flags 0x03 give true and
		// 0x02 give false.
		boolean mIsCon = (nFlags & 0x0001) == 1;
		try {
			mIsContinuousMode = mIsCon;
			mCommand = MacCommand.valueOf( BitConvert.toInteger(buffer, 0));
			mTime = BitConvert.toInteger(buffer, 4);
		}
		catch(Exception e) {
			ATLog.e(TAG, e, "ERROR. %s() - Failed to convert data[%s]", 
					ATLog.getMethodName(), Dump.toString(buffer));
			throw e;
		}
	}
	
	public boolean isContinuousMode() {
		return mIsContinuousMode;
	}
	
	public MacCommand getCommand() {
		return mCommand;
	}
	
	public int getTime() {
		return mTime;
	}
	
	@Override
	public String toString() {
		return String.format(Locale.US, "%s, %s, %d"
				, mIsContinuousMode, mCommand, mTime);
	}
}
