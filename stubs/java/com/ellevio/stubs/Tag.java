package com.ellevio.stubs;

/**
 * Part of the RFID module stand-ins: a tag in the field, its four memory banks (Reserved, EPC,
 * TID, User) as 16-bit words, and its lock bits (the Gen2 lock payload's action bits).
 */
public class Tag {

    public final int[][] banks = new int[4][];
    int mLocked;
    /** EPC words an inventory shows after an untraceable; -1 shows them all. */
    int mEpcShown = -1;
    /** The Gen2 V2 AES-128 key of the tag, if it has one. */
    byte[] mKey;

    /**
     * @param epc the EPC in hex, whole words; the PC word and CRC are made from it
     * @param accessPassword the access password, 8 hex digits
     * @param killPassword the kill password, 8 hex digits
     */
    public Tag(String epc, String accessPassword, String killPassword, String tid, String user) {
        banks[0] = words(killPassword + accessPassword);
        int[] epcWords = words(epc);
        banks[1] = new int[epcWords.length + 2];
        banks[1][1] = epcWords.length << 11;
        System.arraycopy(epcWords, 0, banks[1], 2, epcWords.length);
        banks[1][0] = crc16(bytes(banks[1], 1, banks[1].length - 1));
        banks[2] = words(tid);
        banks[3] = words(user);
    }

    public void setKey(String key) {
        mKey = bytes(words(key), 0, 8);
    }

    /** PC and EPC in hex, as an inventory reports them. */
    public String getPcEpc() {
        int shown = mEpcShown < 0 ? banks[1].length - 2 : Math.min(mEpcShown, banks[1].length - 2);
        return String.format("%04X", banks[1][1] & 0x07FF | shown << 11) + hex(banks[1], 2, shown);
    }

    /** Encrypts the tag's answer to a TAM1 challenge of 10 bytes with its key. */
    byte[] authenticate(byte[] challenge) throws Exception {
        byte[] block = new byte[16];
        block[0] = (byte) 0x96;
        block[1] = (byte) 0xC5;
        System.arraycopy(challenge, 0, block, 6, 10);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(mKey, "AES"));
        return cipher.doFinal(block);
    }

    public String read(int bank, int pointer, int count) {
        return hex(banks[bank], pointer, count);
    }

    /** The access password (bank 0 words 2-3), or with kill, the kill password (words 0-1). */
    int password(boolean kill) {
        return banks[0][kill ? 0 : 2] << 16 | banks[0][kill ? 1 : 3];
    }

    /**
     * Whether the bank is locked: its pwd-write bit, the higher of its two in the lock payload
     * (kill password, access password, EPC, TID, User at bits 8, 6, 4, 2, 0).
     */
    boolean isLocked(int bank) {
        // Only the pwd-write bit counts, so a permalocked bank still takes writes with the
        // password here, which a Gen2 tag refuses, and bank 0 ignores the kill password's own bits
        // 9-8.
        return (mLocked >> (bank == 0 ? 6 : 6 - 2 * bank) & 0x02) != 0;
    }

    /** Whether the EPC bank holds the hex pattern at the given bit offset. */
    boolean matches(int bitOffset, String pattern) {
        String epcBank = hex(banks[1], 0, banks[1].length);
        int from = bitOffset / 4;
        return from + pattern.length() <= epcBank.length()
                && epcBank.substring(from, from + pattern.length()).equalsIgnoreCase(pattern);
    }

    static int[] words(String hex) {
        int[] words = new int[hex.length() / 4];
        for (int i = 0; i < words.length; i++) {
            words[i] = Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
        }
        return words;
    }

    /** Words as bytes, most significant byte first, as a tag backscatters them. */
    static byte[] bytes(int[] words, int offset, int count) {
        byte[] data = new byte[count * 2];
        for (int i = 0; i < count; i++) {
            data[i * 2] = (byte) (words[offset + i] >> 8);
            data[i * 2 + 1] = (byte) words[offset + i];
        }
        return data;
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static String hex(int[] words, int offset, int count) {
        return hex(bytes(words, offset, count));
    }

    /** The Gen2 CRC-16 (CCITT, preset 0xFFFF, inverted). */
    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return ~crc & 0xFFFF;
    }
}
