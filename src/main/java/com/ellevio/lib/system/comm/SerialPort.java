/*
 * Presents a JSerialPort as an InputStream and an OutputStream, both built once per instance.
 * connect, disconnect and isAvailable pass straight through to the port.
 */
package com.ellevio.lib.system.comm;

import com.ellevio.lib.system.jcomm.JSerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/**
 * A serial port as a pair of streams, over the same native port as JSerialPort. A read returns
 * what has arrived, 0 bytes when nothing has.
 */
public class SerialPort {

	private final JSerialPort mPort;

	private final InputStream mInputStream = new InputStream() {

		@Override
		public int available() {
			// Clamped because InputStream.available must not be negative.
			return Math.max(mPort.available(), 0);
		}

		@Override
		public int read(byte[] buffer, int offset, int length) throws IOException {
			// Wraps the whole array, and the port gets offset and length itself; a result of 0
			// means nothing has arrived.
			return mPort.read(ByteBuffer.wrap(buffer), offset, length);
		}

		@Override
		public int read() throws IOException {
			byte[] buffer = new byte[1];
			// Yields in a loop until a byte arrives, because a read of 0 means none has; it never
			// returns -1.
			while (read(buffer, 0, 1) == 0) {
				Thread.yield();
			}
			// Masked so byte values map to 0 to 255 as InputStream requires.
			return buffer[0] & 0xFF;
		}
	};

	private final OutputStream mOutputStream = new OutputStream() {

		@Override
		public void write(byte[] buffer, int offset, int length) throws IOException {
			mPort.write(ByteBuffer.wrap(buffer), offset, length);
		}

		@Override
		public void write(int value) throws IOException {
			// The cast keeps the low 8 bits, as OutputStream requires.
			write(new byte[] { (byte) value }, 0, 1);
		}
	};

	public SerialPort(String name, int baudrate) {
		mPort = new JSerialPort(name, baudrate);
	}

	public boolean isAvailable() {
		return mPort.isAvailable();
	}

	public boolean connect() {
		return mPort.connect();
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public OutputStream getOutputStream() {
		return mOutputStream;
	}

	public void disconnect() {
		mPort.disconnect();
	}
}
