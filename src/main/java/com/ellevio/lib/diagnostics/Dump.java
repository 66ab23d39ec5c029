/*
 * Formats bytes as two-digit uppercase hex separated by single spaces, e.g. {0x0A, 0xFF} gives "0A
 * FF".
 */
package com.ellevio.lib.diagnostics;

public class Dump {

    public static String toString(byte[] buffer) {
        return toString(buffer, 0, buffer.length);
    }

    public static String toString(byte[] buffer, int length) {
        return toString(buffer, 0, length);
    }

    public static String toString(byte[] buffer, int offset, int length) {

        StringBuilder sb = new StringBuilder();

        // An offset outside the buffer yields an empty string, and a length running past the end
        // is clamped, so only bytes inside the buffer are printed.
        if (offset < 0 || offset >= buffer.length) {
            return sb.toString();
        }

        if (offset + length > buffer.length) {
            length = buffer.length - offset;
        }

        for (int index = offset; index < offset + length; index++) {

            if (sb.length() > 0) {
                sb.append(" ");
            }
            sb.append(String.format("%02X", buffer[index]));
        }

        return sb.toString();
    }
}
