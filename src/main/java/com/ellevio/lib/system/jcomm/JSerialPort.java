package com.ellevio.lib.system.jcomm;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.util.SysUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

@SuppressWarnings("all")
public class JSerialPort {

	private static final String TAG = JSerialPort.class.getSimpleName();
	
	private static final boolean DEBUG = false;
	
	private static final String VERSION = "1.22.2020042100";
	
	private final String mPortName;
	private final int mBaudrate;
	private boolean mIsConnected;
	
	private FileDescriptor mFileDescriptor;
	
	private int mNativeContext;
	
	static {
		try {
			System.loadLibrary("jserialport");
		} 
		catch( UnsatisfiedLinkError ex ) {
			ATLog.e(TAG, "ERROR. Could not load library : %s", ex.getMessage());
		}
	}

	public JSerialPort(String name, int baudrate) {
		
		mPortName = name;
		mBaudrate = baudrate;
		mIsConnected = false;
	}
	
	public boolean connect() 
	{
		String cmd = "";
		
		File serial = new File( mPortName );
		// Root is asked for only when the current process cannot already read and write the device
		// node.
		if( !serial.canRead() || !serial.canWrite() ) {
			
			try {
				Process process = Runtime.getRuntime().exec("su");
				// Quote the path so the shell treats it as a single argument
				cmd += "chmod 666 '" + serial.getAbsolutePath().replace("'", "'\\''") + "'\n" + "exit\n";
				process.getOutputStream().write(cmd.getBytes());
				process.getOutputStream().flush();
				// Permission counts as granted only when su exits with 0 and the file is now both
				// readable and writable.
				if (process.waitFor() != 0 || !serial.canRead() || !serial.canWrite()) {
					ATLog.e(TAG, "ERROR. connect() - Failed to obtain permission for serial port [[%s], %d]", mPortName, mBaudrate);
					return false;
				}
			}
			catch( Exception ex ) {
				ATLog.e(TAG, ex, "ERROR. connect() - Failed to obtain permission for serial port [[%s], %d]", mPortName, mBaudrate);
				return false;
			}
		}
		
		try {
			mFileDescriptor = nativeOpen(serial.getAbsolutePath(), mBaudrate);
		}
		catch( Exception ex ) {
			ATLog.e(TAG, ex, "ERROR. connect() - Failed to open serial port [[%s], %d]", mPortName, mBaudrate);
			return false;
		}
		// The flag is only set after nativeOpen returns a descriptor, as isAvailable requires.
		if( mFileDescriptor == null ) {
			return false;
		}
		mIsConnected = true;
		
		return true;
	}
	
	public void flush() {
		if( mFileDescriptor != null ) {
			nativeFlush( mFileDescriptor );
		}
	}
	
	/**
	 * Flushes before closing so pending output is handled; safe to call repeatedly since the
	 * descriptor is cleared.
	 */
	public void disconnect() {
		if( mFileDescriptor != null ) {
			nativeFlush( mFileDescriptor );
			nativeClose( mFileDescriptor );
			mFileDescriptor = null;
			mIsConnected = false;
		}
	}
	
	public boolean isConnected() {
		return mIsConnected;
	}
	
	/**
	 * Probes the port by opening and closing it without touching mFileDescriptor or the connected
	 * flag. A null name or a zero baud rate fails at once.
	 */
	public boolean isAvailable() 
	{
		if (mPortName == null || mBaudrate == 0) {
			ATLog.e(TAG, "ERROR. isAvailable() - Failed to invalid arguments [[%s], %d]", mPortName == null ? "null" : mPortName, mBaudrate);
			return false;
		}

		FileDescriptor mFd;

		String cmd = "";

		File serial = new File( mPortName );
		if( !serial.canRead() || !serial.canWrite() ) {

			try {
				Process process = Runtime.getRuntime().exec("su");
				// Quote the path so the shell treats it as a single argument
				cmd += "chmod 666 '" + serial.getAbsolutePath().replace("'", "'\\''") + "'\n" + "exit\n";
				process.getOutputStream().write(cmd.getBytes());
				process.getOutputStream().flush();
				if (process.waitFor() != 0 || !serial.canRead() || !serial.canWrite()) {
					ATLog.e(TAG, "ERROR. isAvailable() - Failed to obtain permission for serial port [[%s], %d]", mPortName, mBaudrate);
					return false;
				}
			}
			catch( Exception ex ) {
				ATLog.e(TAG, ex, "ERROR. isAvailable() - Failed to obtain permission for serial port [[%s], %d]", mPortName, mBaudrate);
				return false;
			}
		}

		try {
			mFd = nativeOpen(serial.getAbsolutePath(), mBaudrate);
		}
		catch( Exception ex ) {
			ATLog.e(TAG, ex, "ERROR. connect() - Failed to open for serial port [[%s], %d]", serial.getAbsolutePath(), mBaudrate);
			return false;
		}

		boolean result = false;
		if (mFd != null) {
			// A short pause before closing gives the native open time to settle; the 50 ms figure
			// is fixed.
			SysUtil.sleep( 50L );
			nativeClose( mFd );
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the internal port name.
	 * @return
	 * 		the internal port name
	 */
	public String getName() {
		return mPortName;
	}
	
	/**
	 * Reads data from the port into the given buffer.
	 * 
	 * @return
	 *      the number of bytes read.
	 */
	public int read(ByteBuffer data) throws IOException {
		int result = 0;
		if( data.isDirect() ) {
			// Reads up to data.remaining() bytes; the buffer position is not advanced here, so
			// callers handle positioning.
			result = nativeReadDirect( mFileDescriptor, data, data.remaining() );
		}
		else if( data.hasArray() ) {
			// The backing array is passed as is, so arrayOffset and position are ignored for
			// array-backed buffers.
			result = nativeReadArray( mFileDescriptor, data.array(), data.remaining() );
		} 
		else {
			throw new IllegalArgumentException("buffer is not direct and has no array"); 
		}
		return result;
	}

	/**
	 * Same as read(ByteBuffer) but the caller chooses the byte count instead of remaining().
	 */
	public int read(ByteBuffer data, int length) throws IOException {
		int result = 0;
		if( data.isDirect() ) {
			result = nativeReadDirect( mFileDescriptor, data, length );
		}
		else if( data.hasArray() ) {
			result = nativeReadArray( mFileDescriptor, data.array(), length );
		}
		else {
			throw new IllegalArgumentException("buffer is not direct and has no array");
		}
		return result;
	}

	/**
	 * Offset is applied by native code, so offset plus length must fit within the buffer.
	 */
	public int read(ByteBuffer data, int offset, int length) throws IOException {
		int result = 0;
		if( data.isDirect() ) {
			result = nativeReadDirectOffset( mFileDescriptor, data, offset, length );
		}
		else if( data.hasArray() ) {
			result = nativeReadArrayOffset( mFileDescriptor, data.array(), offset, length );
		}
		else {
			throw new IllegalArgumentException("buffer is not direct and has no array");
		}
		return result;
	}
	
	/**
	 * Writes data from the given buffer to the port.
	 * @param data
	 * 		the given data buffer.
	 * @param offset
	 * 		the start offset of the buffer
	 * @param length
	 * 		the length of the buffer to write
	 * @exception IOException
	 */
	public void write(ByteBuffer data, int offset, int length) throws IOException {
		// Direct buffers go to native code without copying; heap buffers pass their backing array;
		// anything else is rejected.
		if( data.isDirect() ) {
			nativeWriteDirect( mFileDescriptor, data, offset, length );
		}
		else if( data.hasArray() ) {
			nativeWriteArray( mFileDescriptor, data.array(), offset, length );
		}
		else {
			throw new IllegalArgumentException("buffer is not direct and has no array");
		}
	}
	
	/**
	 * Sends a break on the port.
	 */
	public void sendBreak() {
		nativeSendBreak( mFileDescriptor );
	}
	
	/**
	 * Returns the number of bytes available for read, not blocking.
	 * 
	 * @return
	 * 		the number of bytes available for read.
	 */
	public int available() {
		// Takes no descriptor, so the count is not tied to this instance's open port.
		return nativeAvailableData();
	}

	/**
	 * Returns the version of library.
	 * @return
	 * 		the version of library.
	 */
	public static String getVersion() {
		return VERSION;
	}

    /**
     * Opens a serial port connection
     *
     * @param filename the device to open. "/dev/ttyS0" for example.
     * @param baudrate the baudrate to open it at
     * @return the FileDescriptor object
     */
    private static native FileDescriptor nativeOpen(String filename, int baudrate);
	
	private static native int nativeAvailableData();

	private static native int nativeReadDirect(FileDescriptor descriptor, ByteBuffer data, int size) throws IOException;
	private static native int nativeReadArray(FileDescriptor descriptor, byte data[], int size) throws IOException;
	
	private static native int nativeReadDirectOffset(FileDescriptor descriptor, ByteBuffer data, int offset, int size) throws IOException;
	private static native int nativeReadArrayOffset(FileDescriptor descriptor, byte data[], int offset, int size) throws IOException;
	
	private static native void nativeWriteDirect(FileDescriptor descriptor, ByteBuffer data, int offset, int size) throws IOException;
	private static native void nativeWriteArray(FileDescriptor descriptor, byte data[], int offset, int size) throws IOException;
	
	private static native void nativeSendBreak(FileDescriptor descriptor);
	
	private static native void nativeFlush(FileDescriptor descriptor);
	
	private static native void nativeClose(FileDescriptor descriptor);
}
