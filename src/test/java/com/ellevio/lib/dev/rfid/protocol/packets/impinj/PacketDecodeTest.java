/*
 * Feeds hand-built byte arrays to the Impinj packet classes. PacketChecker must accept an 8-byte
 * header only for a known version, class, type, length range and a zero last byte, and it returns
 * either the length in words or an error code. The inventory and tag access packets must split
 * their body into fixed header fields, data and trailing bytes. Pad bytes are counted by flag bits
 * 6 to 7, and the inventory data also leaves out its last two bytes.
 */
package com.ellevio.lib.dev.rfid.protocol.packets.impinj;

import static org.junit.Assert.assertEquals;

import com.ellevio.lib.dev.rfid.protocol.type.AccessCommand;
import com.ellevio.lib.dev.rfid.protocol.type.MacError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PacketDecodeTest {

    /**
     * Narrows each int to a byte so the tests can write values such as 0xFF without casts.
     */
    private static byte[] bytes(int... values) {
        byte[] data = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            data[i] = (byte) values[i];
        }
        return data;
    }

    @Test
    public void checkHeaderValidatesVersionClassTypeAndLength() {
        PacketChecker checker = new PacketChecker();
        // command end: class 0x00, type 0x01, length 2 words
        assertEquals(2, checker.checkHeader(bytes(1, 0, 0x01, 0x00, 2, 0, 0, 0)));
        // inventory: class 0x00, type 0x05, length 3..67, read little-endian
        assertEquals(7, checker.checkHeader(bytes(1, 0, 0x05, 0x00, 7, 0, 0, 0)));
        // Length bytes 0 and 1 read little-endian as 256, outside the 3 to 67 range for inventory.
        assertEquals(PacketChecker.INVALID_PACKET_LENGTH, checker.checkHeader(bytes(1, 0, 0x05, 0x00, 0, 1, 0, 0)));
        // The first byte is the version, and 2 is unknown.
        assertEquals(PacketChecker.UNKNOWN_PACKET, checker.checkHeader(bytes(2, 0, 0x01, 0x00, 2, 0, 0, 0)));
        // A nonzero last header byte also makes the packet unknown.
        assertEquals(PacketChecker.UNKNOWN_PACKET, checker.checkHeader(bytes(1, 0, 0x01, 0x00, 2, 0, 0, 1)));
        assertEquals(PacketChecker.INVALID_PACKET_CLASS, checker.checkHeader(bytes(1, 0, 0x01, 0x50, 2, 0, 0, 0)));
        // Type 0x0D is rejected even with a valid class.
        assertEquals(PacketChecker.INVALID_PACKET_TYPE, checker.checkHeader(bytes(1, 0, 0x0D, 0x00, 1, 0, 0, 0)));
        // Three bytes cannot hold the 8-byte header.
        assertEquals(PacketChecker.NOT_ENOUGH_SIZE, checker.checkHeader(bytes(1, 0, 0x01)));
    }

    @Test
    public void inventoryPacketGivesPcEpcRssiAndPhase() throws Exception {
        // Bytes 0 to 3 are the time 0x2710 = 10000, bytes 8 to 9 the RSSI and byte 10 the phase.
        // The PC and EPC start at byte 12.
        byte[] body = bytes(0x10, 0x27, 0, 0, 0x1B, 0x2F, 0, 0, 0x75, 0xFD, 0x20, 0,
                0x30, 0x00, 0xE2, 0x00, 0x12, 0x34, 0xAB, 0xCD);
        // no pad bytes: only the checksum (ABCD) is left out
        RfidPacketInventory inv = new RfidPacketInventory((byte) 0x00, body);
        assertEquals("3000E2001234", inv.getData());
        // 0xFD75 read little-endian as a signed 16-bit value is 0xFD75 - 0x10000 = -651.
        assertEquals(-651, inv.getRssi());
        assertEquals(0x20, inv.getPhase());
        assertEquals(10000, inv.getTime());
        assertEquals(12.04, inv.getNBRssi(), 0.01);

        // one pad byte (flags bits 6-7) is left out too
        byte[] padded = bytes(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x30, 0x00, 0xE2, 0x00, 0xAB, 0xCD, 0x00);
        // Flags 0x40 mean one pad byte, so the trailing 00 and the checksum ABCD leave 3000E200.
        assertEquals("3000E200", new RfidPacketInventory((byte) 0x40, padded).getData());
    }

    @Test
    public void tagAccessPacketGivesCommandErrorsAndData() throws Exception {
        // two pad bytes (flags bits 6-7) end the data
        RfidPacketTagAccess access = new RfidPacketTagAccess((byte) 0x83,
                bytes(1, 0, 0, 0, 0xC2, 0x04, 0xFF, 0xFF, 2, 0, 0, 0, 0x12, 0x34, 0x56, 0x78, 0x9A, 0xBC, 0, 0));
        // Byte 4 is the access command, and bit 0 of flags 0x83 sets the MAC access flag.
        assertEquals(AccessCommand.valueOf(0xC2), access.getAccessCommand());
        assertEquals(1, access.getFlagMacAccess());
        assertEquals(4, access.getBackscatterErrorCode());
        assertEquals(0xFFFF, access.getMacAccessErrorCode());
        // Bytes 8 to 9 are the write word count. The 6 data bytes follow the 12-byte header, and
        // flags 0x83 mark the last two bytes as pad.
        assertEquals(2, access.getWriteWordCount());
        assertEquals("123456789ABC", access.getData());
        assertEquals("RFTC_ERR_TARGETPWRTOOHIGH", MacError.toString(0x0319));
        // A code without a name falls back to RESERVED_ and its hex value.
        assertEquals("RESERVED_0x0318", MacError.toString(0x0318));
    }
}
