/*
 * Wraps a named serial port at a given baud rate as a Device, backed by either a JSerialPort or a
 * SerialPort, chosen by GlobalData's flag at construction. connect reports Connecting, opens the
 * port and then reports Connected or Disconnected through setState. On the SerialPort path it also
 * takes the port's streams into the inherited mReader and mWriter. disconnect closes those streams
 * and the port, then reports Disconnected. isAvailable checks the underlying port and marks the
 * device Disconnected when the port is missing. On the JSerialPort path the inherited streams stay
 * null and the port object is exposed by getSerialPort instead.
 */
package com.ellevio.lib.dev.rfid.device;

import com.ellevio.lib.dev.rfid.GlobalData;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.comm.SerialPort;
import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.IOException;

public class DevSerialPort extends Device {

	//region Predefined Variables
	// ========================================================================
	private static final String TAG = DevSerialPort.class.getSimpleName();
	/**
	 * INFO lines in this class appear only when GlobalData's log level is 4 or more.
	 */
	private static final int LEVEL = 4;
	// ========================================================================
	//endregion
	
	//region Private Variables
	// ========================================================================
	private String mPortName = "";
	private int mBaudrate = 0;	
	private SerialPort mPort = null;
	// ========================================================================
	//endregion
	
	//region Constructor
	// ========================================================================
	public DevSerialPort() {
		super();
		
		mPortName = "";
		mBaudrate = 0;
		mPort = null;
		mReader = null;
		mWriter = null;
	}
	
	/**
	 * Only one of m_JSerialPort or mPort is created, according to the flag at this moment; the
	 * methods below use the one that was created. The no-argument constructor creates neither,
	 * and such a device is never available and does not connect.
	 */
	public DevSerialPort(String port, int baudrate) {
		super();
		
		mPort = null;
		mReader = null;
		mWriter = null;
		mPortName = port;
		mBaudrate = baudrate;
		
		if(GlobalData.getUseJSerial() == true) {
			m_JSerialPort = new JSerialPort(mPortName, mBaudrate);
		}
		else {
			mPort = new SerialPort(mPortName, mBaudrate);
		}
	}
	// ========================================================================
	//endregion
	
	//region Public Methods
	// ========================================================================
	public String getPortName() {
		return mPortName;
	}
	
	/**
	 * Changing the name or baud rate after construction does not rebuild the port object already
	 * created; the new values only appear in connect's error log.
	 */
	public void setPortName(String port) {
		mPortName = port;
	}
	
	public int getBaudrate() {
		return mBaudrate;
	}
	
	public void setBaudrate(int baudrate) {
		mBaudrate = baudrate;
	}

	public boolean isAvailable() {
		boolean isExists = false;

		if(m_JSerialPort == null) {
			if (mPort != null && mPort.isAvailable() == true) {
				isExists = true;
			}
		}
		else {
			if (m_JSerialPort.isAvailable() == true) {
				isExists = true;
			}
		}

		// A missing port moves the state to Disconnected; setState ignores an unchanged state, so
		// repeated checks raise no duplicate notifications.
		if (isExists == false) {
			setState(ConnectionState.Disconnected);
		}
		
		return isExists;
	}

	@Override
	public boolean connect() {
		// Connecting is reported first, so a listener sees Connecting followed by either Connected
		// or Disconnected.
		setState(ConnectionState.Connecting);

		if(m_JSerialPort == null) {
			// A device from the no-argument constructor has neither port, so it fails here and is
			// reported Disconnected.
			if (mPort == null || mPort.connect() == false) {
				ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s, %d]",
						ATLog.getMethodName(),
						mPortName,
						mBaudrate);

				setState(ConnectionState.Disconnected);
				return false;
			}

			// Streams are taken only after a successful connect; on the JSerialPort path they are
			// never assigned and remain null.
			mReader = mPort.getInputStream();
			mWriter = mPort.getOutputStream();
		}
		else
		{
			if (m_JSerialPort.connect() == false) {
				ATLog.e(TAG, "ERROR. %s() - Failed to execute [%s, %d]",
						ATLog.getMethodName(),
						mPortName,
						mBaudrate);

				setState(ConnectionState.Disconnected);
				return false;
			}
		}

		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. connect()");
		}

		setState(ConnectionState.Connected);
		return true;
	}

	@Override
	public void disconnect() {

		if(m_JSerialPort == null) {
			// Nothing was opened, so the method returns without touching the state.
			if (mPort == null) {
				return;
			}

			// Streams are closed before the port, and each is set to null even when close throws,
			// so a second disconnect does not try to close them again.
			if (mReader != null) {
				try {
					mReader.close();
				} catch (IOException e) {
					ATLog.e(TAG, e, "ERROR. %s() - Failed to close read stream",
							ATLog.getMethodName());
				}

				mReader = null;
			}

			if (mWriter != null) {
				try {
					mWriter.close();
				} catch (IOException e) {
					ATLog.e(TAG, e, "ERROR. %s() - Failed to close write stream",
							ATLog.getMethodName());
				}

				mWriter = null;
			}

			mPort.disconnect();
		}
		else
		{
			if (m_JSerialPort == null) {
				return;
			}

			m_JSerialPort.disconnect();
		}

		if (GlobalData.isLog(LEVEL) == true) {
			ATLog.i(TAG, "INFO. disconnect()");
		}
		
		// Reported after the port is closed; if the state is already Disconnected, no listener is
		// notified.
		setState(ConnectionState.Disconnected);
	}
	// ========================================================================
	//endregion
}
