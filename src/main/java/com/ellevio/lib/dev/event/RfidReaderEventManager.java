/*
 * Forwards RFID reader events (connection state, action state, each tag read, and command results)
 * to the last listener in the inherited listenerList, so earlier entries in that list are never
 * called. Every method follows the same pattern. An empty list drops the event without logging. A
 * null entry at the end is logged as not registered. An exception thrown by the listener is caught
 * and logged with the event's arguments.
 */
package com.ellevio.lib.dev.event;

import com.ellevio.lib.dev.ATRfidReader;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.event.EventListener;

public class RfidReaderEventManager extends EventListener<RfidReaderEventListener> {

	//region Predefined Variables
	// ========================================================================
	private static final String TAG = RfidReaderEventManager.class.getSimpleName();
	// ========================================================================
	//endregion
	
	//region Event Methods (raised to the most recently registered listener)
	// ========================================================================
	public void onReaderStateChanged(ATRfidReader reader, ConnectionState state) {
		// size() - 1 >= 0 is simply a non-empty check, so with no listeners the event is lost
		// without any log line.
		if (listenerList.size() - 1 >= 0) {
			// Only the final entry is told; with three listeners, index 2 gets the call and
			// indexes 0 and 1 get nothing.
			RfidReaderEventListener listener = listenerList.get(listenerList.size() - 1);
			
			if (listener != null) { 
				// Catching here keeps a failing listener from throwing back into the code that
				// raised the event; the failure appears only in the log.
				try {
					listener.onReaderStateChanged(reader, state);
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. Failed to raise RFID Reader state changed (%s, %s)", reader, state);
				}
				
			} else {
				ATLog.e(TAG, "ERROR. %s() Not registered listener", ATLog.getMethodName());
			}
		}
	}
	
	public void onReaderActionChanged(ATRfidReader reader, ActionState state) {
		if (listenerList.size() - 1 >= 0) {
			RfidReaderEventListener listener = listenerList.get(listenerList.size() - 1);
			
			if (listener != null) { 
				try {
					listener.onReaderActionChanged(reader, state);
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. Failed to raise RFID Reader action changed (%s, %s)", reader, state);
				}
				
			} else {
				ATLog.e(TAG, "ERROR. %s() Not registered listener", ATLog.getMethodName());
			}
		}
	}

	public void onReaderReadTag(ATRfidReader reader, String tagId, float rssi, float progress) {
		if (listenerList.size() - 1 >= 0) {
			RfidReaderEventListener listener = listenerList.get(listenerList.size() - 1);
			
			if (listener != null) { 
				try {
					listener.onReaderReadTag(reader, tagId, rssi, progress);
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. Failed to raise RFID Reader read tag (%s, %s, %.2f, %.2f)", reader, tagId, rssi, progress);
				}
				
			} else {
				ATLog.e(TAG, "ERROR. %s() Not registered listener", ATLog.getMethodName());
			}
		}
    }

	/**
	 * Carries the outcome of a reader command with its code, action, tag, value, rssi and
	 * progress, and follows the same dispatch and failure rules as the methods above.
	 */
	public void onReaderResult(ATRfidReader reader, ResultCode code, ActionState state, String tagId, String value, float rssi, float progress) {
		if (listenerList.size() - 1 >= 0) {
			RfidReaderEventListener listener = listenerList.get(listenerList.size() - 1);
			
			if (listener != null) { 
				try {
					listener.onReaderResult(reader, code, state, tagId, value, rssi, progress);
				} catch (Exception e) {
					ATLog.e(TAG, e, "ERROR. Failed to raise RFID Reader result (%s, %s, %s, %s, %s, %.2f, %.2f)", 
							reader, 
							code, 
							state, 
							tagId, 
							value, 
							rssi, 
							progress);
				}
				
			} else {
				ATLog.e(TAG, "ERROR. %s() Not registered listener", ATLog.getMethodName());
			}
		}
	}
	// ========================================================================
	//endregion
}
