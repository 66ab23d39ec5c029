/*
 * Tests three serial port classes against a pseudo-terminal pair that PtyPair creates at a path
 * under /tmp. The test holds one end through the pair's streams, while the port under test opens
 * the path as its device. readOwnEnd collects what the port wrote. Each connected port is
 * disconnected in a finally block, and tearDown closes the pair.
 */
package com.ellevio.lib.system.jcomm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ellevio.lib.dev.rfid.device.DevSerialPort;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.system.comm.SerialPort;
import com.ellevio.stubs.PtyPair;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class SerialPortTest {

    private static final String PORT = "/tmp/keyboardwedge-test/ttyS9";
    private PtyPair mPty;

    @Before
    public void setUp() throws Exception {
        mPty = new PtyPair(PORT);
    }

    @After
    public void tearDown() {
        mPty.close();
    }

    /**
     * A single read may return fewer bytes than asked, so it loops and blocks until count bytes
     * have arrived.
     */
    private byte[] readOwnEnd(int count) throws Exception {
        byte[] data = new byte[count];
        int read = 0;
        while (read < count) {
            read += mPty.getInputStream().read(data, read, count - read);
        }
        return data;
    }

    @Test
    public void jSerialPortSendsAndReceivesRawBytes() throws Exception {
        JSerialPort port = new JSerialPort(PORT, 115200);
        assertTrue(port.connect());
        try {
            // CR, LF, XON, XOFF, zero and 0xFF must all pass through unchanged in both directions.
            byte[] frame = {0x40, 0x01, 0x0D, 0x0A, 0x11, 0x13, 0, (byte) 0xFF};
            port.write(ByteBuffer.wrap(frame), 0, frame.length);
            assertArrayEquals(frame, readOwnEnd(frame.length));

            byte[] nothing = new byte[8];
            // With nothing pending, the read returns 0 instead of blocking.
            assertEquals(0, port.read(ByteBuffer.wrap(nothing), 0, 8));

            mPty.getOutputStream().write(frame);
            long end = System.currentTimeMillis() + 2000;
            // Waits up to 2 s for all 8 bytes, so the single read below gets them at once.
            while (port.available() < frame.length && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            byte[] received = new byte[10];
            // Offset 2 places the bytes at received[2] through received[9], which the next two
            // assertions check at both ends.
            assertEquals(frame.length, port.read(ByteBuffer.wrap(received), 2, frame.length));
            assertEquals(0x40, received[2]);
            assertEquals((byte) 0xFF, received[9]);
        } finally {
            port.disconnect();
        }
    }

    @Test
    public void serialPortStreamsCarryTextLines() throws Exception {
        SerialPort port = new SerialPort(PORT, 115200);
        assertTrue(port.connect());
        try {
            OutputStream out = port.getOutputStream();
            out.write(">y 0\r\n".getBytes());
            out.flush();
            // The text line goes out byte for byte, CR LF included.
            assertEquals(">y 0\r\n", new String(readOwnEnd(6)));

            mPty.getOutputStream().write(">0123\r\n".getBytes());
            InputStream in = port.getInputStream();
            long end = System.currentTimeMillis() + 2000;
            while (in.available() < 7 && System.currentTimeMillis() < end) {
                Thread.sleep(5);
            }
            byte[] buffer = new byte[4096];
            // After waiting for all 7 bytes, one read returns the whole line.
            assertEquals(">0123\r\n", new String(buffer, 0, in.read(buffer)));
        } finally {
            port.disconnect();
        }
    }

    @Test
    public void devicePortBuiltWithoutAPortDoesNotConnect() {
        // naming it later creates no port
        DevSerialPort unnamed = new DevSerialPort();
        unnamed.setPortName(PORT);
        unnamed.setBaudrate(115200);
        // connect fails and the state remains Disconnected.
        assertFalse(unnamed.connect());
        assertEquals(ConnectionState.Disconnected, unnamed.getState());
    }
}
