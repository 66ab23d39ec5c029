/*
 * Base for connectable devices. It keeps the connection state, the input and output streams, an
 * optional JSerialPort for subclasses to fill in, and one listener for state changes. Subclasses
 * implement connect and disconnect and report progress through setState. setState ignores a state
 * equal to the current one. Otherwise it stores the new state and notifies the listener on a newly
 * started thread, so the caller is not blocked and listener code runs concurrently with it.
 */
package com.ellevio.lib.dev.rfid.device;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.device.event.IConnectionStateListener;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.InputStream;
import java.io.OutputStream;

public abstract class Device {
	
	//region Predefined Variables
	// ========================================================================
	private static final String TAG = Device.class.getSimpleName();
	private static final int LEVEL = 4;
	// ========================================================================
	//endregion
	
	//region Protected Variables
	// ========================================================================
	protected InputStream mReader = null;
	protected OutputStream mWriter = null;
	protected IConnectionStateListener mListener = null;
	protected JSerialPort m_JSerialPort = null;
	protected ConnectionState mState = ConnectionState.Disconnected;
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public InputStream getReader() {
		return mReader;
	}
	
	public OutputStream getWriter() {
		return mWriter;
	}

	public JSerialPort getSerialPort() {
		return m_JSerialPort;
	}

	public ConnectionState getState() {
		return mState;
	}

	protected void setState(final ConnectionState state) {
		// Repeats are filtered, so setting Disconnected twice notifies once.
		if (mState == state) {
			return;
		}
		
		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. setState(%s)", state);
		}
		
		mState = state;
		
		// The listener of the moment of the change is the one told, whatever is set after it.
		final IConnectionStateListener listener = mListener;
		if (listener == null) {
			return;
		}
		
		// Notify the listener on a separate thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				listener.onStateChanged(state);
			}			
		});
		
		thread.start();
	}
	
	/**
	 * Replaces any previous listener; passing null stops further notifications.
	 */
	public void setListener(IConnectionStateListener listener) {
		mListener = listener;
	}
	
	public abstract boolean connect();
	public abstract void disconnect();
	// ========================================================================
	//endregion
}
