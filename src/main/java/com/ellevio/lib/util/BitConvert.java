/*
 * Converts 16- and 32-bit integers to and from two or four bytes at an offset in the caller's
 * array; an offset too near the end throws ArrayIndexOutOfBoundsException.
 */
package com.ellevio.lib.util;

/**
 * Little-endian values in byte arrays, as the module's packets carry them: the least significant
 * byte at the offset.
 */
public class BitConvert {

    public static short toShort(byte[] buffer, int offset) {
        // Masking with 0xFF stops a negative byte from sign-extending, so bytes 0x34, 0x12 give
        // 0x1234, and 0xFF, 0xFF give -1 after the cast.
        return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8);
    }

    public static int toInteger(byte[] buffer, int offset) {
        return (buffer[offset] & 0xFF) | (buffer[offset + 1] & 0xFF) << 8
                | (buffer[offset + 2] & 0xFF) << 16 | (buffer[offset + 3] & 0xFF) << 24;
    }

    public static void fromShort(short value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
    }

    public static void fromInteger(int value, byte[] buffer, int offset) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        buffer[offset + 2] = (byte) (value >> 16);
        buffer[offset + 3] = (byte) (value >> 24);
    }
}
