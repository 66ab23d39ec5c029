package com.ellevio.stubs;

import com.ellevio.lib.system.ModuleControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the ATX00S1 UHF module, which is a device on the handheld's serial line and is not
 * rebuilt here. It serves the module's end of a pseudo-terminal pair: 8-byte register reads and
 * writes against a register file and an OEM memory, the control frames, and the packets of each
 * command written to HST_CMD, run against the tags its caller puts in the field. Its versions,
 * strings, power and tags are all set by its caller.
 */
public class Atx00s1StandIn {

    private static final int MAC_STATE = 0x0007, HST_CMD = 0xF000;
    private static final int INV_CFG = 0x0901, EPC_MATCH_CFG = 0x0911, EPC_MATCH_DATA = 0x0912;
    private static final int TAGACC_BANK = 0x0A02, TAGACC_PTR = 0x0A03, TAGACC_CNT = 0x0A04,
            TAGACC_LOCKCFG = 0x0A05, TAGACC_ACCPWD = 0x0A06, TAGACC_KILLPWD = 0x0A07,
            TAGWRDAT_SEL = 0x0A08, TAGWRDAT_0 = 0x0A09;

    private final PtyPair mPty;
    private final Map<Integer, Integer> mRegisters = new HashMap<>();
    private final Map<Integer, Integer> mOem = new HashMap<>();
    private final Map<Integer, String> mOemStrings = new HashMap<>();
    private final Map<Integer, Integer> mMasks = new HashMap<>();
    private final Map<Integer, Integer> mChannels = new HashMap<>();
    private final Map<Integer, Integer> mWriteData = new HashMap<>();
    private final List<Tag> mTags = new ArrayList<>();
    private final List<byte[]> mControlFrames = new ArrayList<>();
    private final StringBuilder mOemStringWrite = new StringBuilder();
    private String mSerialNo = "";
    private volatile boolean mCanceled;

    public Atx00s1StandIn(String port) throws IOException {
        mPty = new PtyPair(port);
        mRegisters.put(MAC_STATE, 1);
        Thread server = new Thread(this::serve, "Atx00s1StandIn");
        server.setDaemon(true);
        server.start();
    }

    public synchronized void setRegister(int register, int value) {
        mRegisters.put(register, value);
    }

    public synchronized int getRegister(int register) {
        return mRegisters.getOrDefault(register, 0);
    }

    public synchronized void setOem(int address, int value) {
        mOem.put(address, value);
    }

    /** OEM string 1 is the manufacturer, 2 the product. */
    public synchronized void setOemString(int type, String value) {
        mOemStrings.put(type, value);
    }

    public synchronized void setSerialNo(String serialNo) {
        mSerialNo = serialNo;
    }

    /** Sets a frequency channel: its slot, and its PLL divider and multiplier. */
    public synchronized void setChannel(int slot, int divider, int multiplier) {
        mChannels.put(slot << 2 | 1, 1);
        mChannels.put(slot << 2 | 2, divider << 16 | multiplier);
    }

    public synchronized void addTag(Tag tag) {
        mTags.add(tag);
    }

    public synchronized List<Tag> getTags() {
        return new ArrayList<>(mTags);
    }

    /** The control frames (cancel, pause, abort …) received so far. */
    public synchronized List<byte[]> getControlFrames() {
        return new ArrayList<>(mControlFrames);
    }

    public void close() {
        mPty.close();
    }

    private void serve() {
        InputStream in = mPty.getInputStream();
        byte[] frame = new byte[8];
        int count = 0;
        try {
            while (true) {
                int read = in.read(frame, count, 8 - count);
                if (read < 0) {
                    return;
                }
                count += read;
                // Bytes that start no frame (another module's protocol) are dropped.
                while (count > 0 && !(frame[0] == 0 || frame[0] == 1 || frame[0] == 0x40 || frame[0] == (byte) 0xC0)) {
                    System.arraycopy(frame, 1, frame, 0, --count);
                }
                if (count == 8) {
                    count = 0;
                    // a module without power answers nothing
                    if (ModuleControl.isRfidPowered()) {
                        handle(frame.clone());
                    }
                }
            }
        } catch (IOException e) {
            // the line is closed
        }
    }

    private synchronized void handle(byte[] frame) throws IOException {
        int access = frame[0] & 0xFF;
        if (access == 0x40 || access == 0xC0) {
            control(frame);
            return;
        }
        int register = le(frame, 2, 2);
        if (access == 0x01) {
            write(register, le(frame, 4, 4));
        } else if (access == 0x00) {
            byte[] reply = new byte[8];
            put(reply, 2, register, 2);
            put(reply, 4, read(register), 4);
            send(reply);
        }
    }

    private void control(byte[] frame) throws IOException {
        mControlFrames.add(frame);
        switch (frame[1]) {
            case 0x01: // cancel
                mCanceled = true;
                break;
            case 0x03: // abort
                mCanceled = true;
                send(new byte[] {0x40, 0x03, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC, (byte) 0xBF, (byte) 0xFC});
                break;
            case 0x06: { // serial number, as a string descriptor
                byte[] text = mSerialNo.getBytes(StandardCharsets.UTF_16LE);
                byte[] reply = new byte[Math.max(8, text.length + 2)];
                reply[0] = (byte) (text.length + 2);
                reply[1] = 0x03;
                System.arraycopy(text, 0, reply, 2, text.length);
                send(reply);
                break;
            }
            default: // pause and resume: the packets are paced anyway
                break;
        }
    }

    private int read(int register) {
        switch (register) {
            case 0x0505: { // OEM string character
                String text = mOemStrings.getOrDefault(mRegisters.getOrDefault(0x0502, 0), "");
                int index = mRegisters.getOrDefault(0x0504, 0);
                return index < text.length() ? text.charAt(index) : 0;
            }
            case 0x0C02:
            case 0x0C03:
                return mChannels.getOrDefault(mRegisters.getOrDefault(0x0C01, 0) << 2 | (register - 0x0C01), 0);
            default:
                if (register > 0x0800 && register <= 0x080C) {
                    return mMasks.getOrDefault(mRegisters.getOrDefault(0x0800, 0) << 4 | (register - 0x0800), 0);
                }
                return mRegisters.getOrDefault(register, 0);
        }
    }

    private void write(int register, int value) {
        if (register > 0x0800 && register <= 0x080C) {
            mMasks.put(mRegisters.getOrDefault(0x0800, 0) << 4 | (register - 0x0800), value);
        } else if (register == 0x0C02) {
            mChannels.put(mRegisters.getOrDefault(0x0C01, 0) << 2 | 1, value);
        } else if (register >= TAGWRDAT_0 && register < TAGWRDAT_0 + 16) {
            mWriteData.put(mRegisters.getOrDefault(TAGWRDAT_SEL, 0) * 16 + register - TAGWRDAT_0, value);
        } else if (register == 0x0505) {
            mOemStringWrite.setLength(Math.max(mOemStringWrite.length(), mRegisters.getOrDefault(0x0504, 0) + 1));
            mOemStringWrite.setCharAt(mRegisters.getOrDefault(0x0504, 0), (char) value);
        } else if (register == HST_CMD) {
            command(value & 0xFF);
            return;
        } else if (register == 0x0503) {
            mOemStringWrite.setLength(0);
        }
        mRegisters.put(register, value);
    }

    private void command(int command) {
        switch (command) {
            case 0x15: // clear error: no reply
                mRegisters.put(0x0005, 0);
                return;
            case 0x02: // write OEM
                mOem.put(mRegisters.getOrDefault(0x0500, 0), mRegisters.getOrDefault(0x0501, 0));
                break;
            case 0x25: // read OEM string: its length first
                mRegisters.put(0x0503, mOemStrings.getOrDefault(mRegisters.getOrDefault(0x0502, 0), "").length());
                break;
            case 0x26: // write OEM string
                mOemStrings.put(mRegisters.getOrDefault(0x0502, 0),
                        mOemStringWrite.substring(0, Math.min(mOemStringWrite.length(), mRegisters.getOrDefault(0x0503, 0))));
                break;
            case 0x19: // update link profile
                mRegisters.put(0x0B5F, mRegisters.getOrDefault(0x0B60, 0));
                break;
            default:
                break;
        }
        final List<byte[]> packets = new ArrayList<>();
        packets.add(packet(0x0000, 0, join(le(command), le(0))));
        if (command == 0x03) {
            int address = mRegisters.getOrDefault(0x0500, 0);
            packets.add(packet(0x3007, 0, join(le(address), le(mOem.getOrDefault(address, 0)))));
        }
        mCanceled = false;
        Runnable run;
        if (command == 0x0F || command == 0x2E || command == 0x38) {
            run = () -> inventory(packets, command == 0x0F ? 0x0005 : command == 0x2E ? 0x000F : 0x0014);
        } else if (command >= 0x10 && command <= 0x13 || command == 0x3B || command == 0x41) {
            run = () -> access(packets, command);
        } else {
            run = () -> finish(packets, 0);
        }
        new Thread(run, "Atx00s1StandIn-command").start();
    }

    private void inventory(List<byte[]> packets, int type) {
        int repeat = (mRegisters.getOrDefault(INV_CFG, 0) >> 6) & 0xFF;
        boolean crc = type == 0x0005;
        sendAll(packets);
        int sent = 0;
        do {
            for (Tag tag : getTags()) {
                if (mCanceled || (repeat > 0 && sent >= repeat)) {
                    break;
                }
                sendAll(List.of(inventoryPacket(type, tag, crc)));
                sent++;
                PtyPair.sleep(20);
            }
            PtyPair.sleep(30);
        } while (repeat == 0 && !mCanceled);
        finish(new ArrayList<>(), 0);
    }

    private byte[] inventoryPacket(int type, Tag tag, boolean crc) {
        int[] pcEpc = Tag.words(tag.getPcEpc());
        byte[] data = Tag.bytes(pcEpc, 0, pcEpc.length);
        byte[] head = new byte[12];
        put(head, 0, (int) System.currentTimeMillis(), 4);
        put(head, 8, -600 - mTags.indexOf(tag), 2);
        head[10] = (byte) (mTags.indexOf(tag) + 1);
        byte[] body = join(head, data, crc ? le16(tag.banks[1][0]) : new byte[0]);
        int pad = (4 - body.length % 4) % 4;
        return packet(type, pad << 6, join(body, new byte[pad]));
    }

    private synchronized void access(List<byte[]> packets, int command) {
        Tag tag = selectTag();
        if (tag == null) { // no tag: the host tries again until stopped
            finish(packets, 0);
            return;
        }
        packets.add(inventoryPacket(0x0005, tag, true));
        if (command == 0x3B || command == 0x41) {
            packets.add(v2(tag, command));
            finish(packets, 0);
            return;
        }
        int bank = mRegisters.getOrDefault(TAGACC_BANK, 0) & 0x03;
        int pointer = mRegisters.getOrDefault(TAGACC_PTR, 0);
        int count = mRegisters.getOrDefault(TAGACC_CNT, 0);
        int password = mRegisters.getOrDefault(command == 0x13 ? TAGACC_KILLPWD : TAGACC_ACCPWD, 0);
        int tagPassword = tag.password(command == 0x13);
        int macError = 0, backscatter = -1, written = 0;
        byte[] data = new byte[0];
        boolean locked = tag.isLocked(bank) && (command == 0x11 || bank == 0);
        if (command == 0x13 && tagPassword == 0) {
            macError = 0x0005;
        } else if ((command == 0x13 || tagPassword != 0 && password != 0 || locked || command == 0x12)
                && password != tagPassword) {
            macError = 0x0004;
        } else if (command == 0x10) {
            if (pointer + count > tag.banks[bank].length) {
                backscatter = 0x03;
            } else {
                data = Tag.bytes(tag.banks[bank], pointer, count);
            }
        } else if (command == 0x11) {
            if (pointer + count > tag.banks[bank].length) {
                backscatter = 0x03;
            } else {
                for (int i = 0; i < count; i++) {
                    int word = mWriteData.getOrDefault(i, 0);
                    tag.banks[bank][pointer + (word >>> 16)] = word & 0xFFFF;
                }
                written = count;
            }
        } else if (command == 0x12) {
            int value = mRegisters.getOrDefault(TAGACC_LOCKCFG, 0);
            int mask = value >> 10 & 0x3FF, action = value & 0x3FF;
            tag.mLocked = tag.mLocked & ~mask | action & mask;
        } else {
            mTags.remove(tag);
        }
        byte[] head = new byte[12];
        head[4] = (byte) new int[] {0xC2, 0xC3, 0xC5, 0xC4}[command - 0x10]; // read, write, lock, kill
        head[5] = (byte) Math.max(backscatter, 0);
        put(head, 6, macError, 2);
        put(head, 8, written, 2);
        int pad = (4 - data.length % 4) % 4;
        byte[] body = join(head, data, new byte[pad]);
        int flags = (macError != 0 ? 1 : 0) | (backscatter >= 0 ? 2 : 0) | pad << 6;
        packets.add(packet(0x0006, flags, body));
        finish(packets, 0);
    }

    /** Untraceable (0x41) or a TAM1 authenticate (0x3B), as a Gen2 V2 tag answers them. */
    private byte[] v2(Tag tag, int command) {
        byte[] head = new byte[12];
        byte[] data = new byte[0];
        int macError = 0;
        if (command == 0x41) {
            head[4] = (byte) 0xC6;
            put(head, 10, 0xE200, 2);
            int password = mRegisters.getOrDefault(TAGACC_ACCPWD, 0);
            if (tag.password(false) != 0 && password != tag.password(false)) {
                macError = 0x0004;
            } else {
                int config = mRegisters.getOrDefault(0x0E51, 0);
                tag.mEpcShown = (config & 0x40) != 0 ? 0 : config >> 1 & 0x1F;
            }
        } else {
            head[4] = (byte) 0xD5;
            byte[] message = new byte[12];
            for (int i = 0; i < 3; i++) {
                byte[] word = le(Integer.reverseBytes(mRegisters.getOrDefault(0x0E0F + i, 0)));
                System.arraycopy(word, 0, message, i * 4, 4);
            }
            try {
                data = tag.authenticate(java.util.Arrays.copyOfRange(message, 2, 12));
            } catch (Exception e) { // a tag without a key does not answer
                macError = 0x000B;
            }
        }
        put(head, 6, macError, 2);
        return packet(0x0006, macError != 0 ? 1 : 0, join(head, data));
    }

    private Tag selectTag() {
        int match = mRegisters.getOrDefault(EPC_MATCH_CFG, 0);
        for (Tag tag : mTags) {
            if ((match & 1) == 0) {
                return tag;
            }
            int length = match >> 2 & 0x1FF, offset = match >> 11 & 0x1FF;
            StringBuilder pattern = new StringBuilder();
            for (int i = 0; i < (length + 31) / 32; i++) {
                pattern.append(Tag.hex(le(mRegisters.getOrDefault(EPC_MATCH_DATA + i, 0))));
            }
            // the offset counts from the start of the EPC, after the CRC and PC words
            if (tag.matches(32 + offset, pattern.substring(0, length / 4))) {
                return tag;
            }
        }
        return null;
    }

    private void finish(List<byte[]> packets, int status) {
        packets.add(packet(0x0001, 0, join(le((int) System.currentTimeMillis()), le(status))));
        sendAll(packets);
    }

    private void sendAll(List<byte[]> packets) {
        for (byte[] packet : packets) {
            try {
                send(packet);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void send(byte[] data) throws IOException {
        OutputStream out = mPty.getOutputStream();
        synchronized (out) {
            out.write(data);
            out.flush();
        }
    }

    private static byte[] packet(int type, int flags, byte[] payload) {
        byte[] header = {1, (byte) flags, (byte) type, (byte) (type >> 8), (byte) (payload.length / 4),
                (byte) (payload.length / 4 >> 8), 0, 0};
        return join(header, payload);
    }

    static int le(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = value << 8 | (data[offset + i] & 0xFF);
        }
        return value;
    }

    static void put(byte[] data, int offset, int value, int length) {
        for (int i = 0; i < length; i++) {
            data[offset + i] = (byte) (value >> 8 * i);
        }
    }

    static byte[] le(int value) {
        byte[] data = new byte[4];
        put(data, 0, value, 4);
        return data;
    }

    static byte[] le16(int value) {
        return new byte[] {(byte) (value >> 8), (byte) value};
    }

    static byte[] join(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] data = new byte[length];
        int offset = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, data, offset, part.length);
            offset += part.length;
        }
        return data;
    }
}
