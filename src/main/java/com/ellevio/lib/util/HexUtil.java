package com.ellevio.lib.util;

/**
 * Hex strings, most significant byte first: "300833B2" is the bytes 30 08 33 B2.
 */
public class HexUtil {

    public static String toHexString(byte[] data, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = offset; i < offset + length; i++) {
            sb.append(String.format("%02X", data[i]));
        }
        return sb.toString();
    }

    public static String toHexString(byte[] data, int length) {
        return toHexString(data, 0, length);
    }

    public static String dump(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    /**
     * Throws on null, an odd length or a character that is not a hex digit.
     */
    public static byte[] toBytes(String hex) {
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd length hex string: " + hex);
        }
        // An empty string passes the length check and gives an empty array.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return data;
    }

    /**
     * Up to 8 hex digits as a 32-bit value, so "FFFFFFFF" is -1.
     */
    public static int toInteger(String hex) {
        if (hex.length() > 8) {
            throw new NumberFormatException("More than 8 hex digits: " + hex);
        }
        // Long.parseLong accepts 80000000 to FFFFFFFF, which Integer.parseInt would reject; the
        // int cast then keeps the low 32 bits.
        return (int) Long.parseLong(hex, 16);
    }

    /**
     * The 16-bit word at the given byte offset of a hex string, 0 to 0xFFFF.
     */
    public static int toShort(String hex, int offset) {
        // The offset counts bytes, so it is doubled into characters: "12AB34" at offset 1 gives
        // 0xAB34.
        return Integer.parseInt(hex.substring(offset * 2, offset * 2 + 4), 16);
    }
}
