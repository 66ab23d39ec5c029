package com.ellevio.stubs;

import com.ellevio.lib.system.ModuleControl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the 900MA UHF module, which is a device on the handheld's serial line and is not
 * rebuilt here. It serves the module's end of a pseudo-terminal pair in the module's ASCII
 * protocol: ">start" at power-on, property gets and sets, tag and RSSI lines for inventories
 * until the stop byte '3', read data and result lines for memory access, and the action lines
 * of each job. Its properties (version, power …) and tags are set by its caller.
 */
public class M900StandIn {

    private final PtyPair mPty;
    private final Map<Character, String> mProperties = new HashMap<>();
    private final List<Tag> mTags = new ArrayList<>();
    private final List<String> mCommands = new ArrayList<>();
    private volatile boolean mStopped = true;
    private volatile boolean mHeard;

    public M900StandIn(String port) throws IOException {
        mPty = new PtyPair(port);
        Thread server = new Thread(this::serve, "M900StandIn");
        server.setDaemon(true);
        server.start();
        Thread boot = new Thread(this::boot, "M900StandIn-boot");
        boot.setDaemon(true);
        boot.start();
    }

    /** A property by its code: 'v' version, 'p' power gain (30 - dBm), 'f' region … */
    public synchronized void setProperty(char code, String value) {
        mProperties.put(code, value);
    }

    public synchronized String getProperty(char code) {
        return mProperties.get(code);
    }

    public synchronized void addTag(Tag tag) {
        mTags.add(tag);
    }

    public synchronized List<Tag> getTags() {
        return new ArrayList<>(mTags);
    }

    /** The command lines received so far, without '>' and CR LF. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(mCommands);
    }

    public void close() {
        mPty.close();
    }

    /** At each power-on, ">start" until the host says something. */
    private void boot() {
        boolean powered = false;
        while (true) {
            boolean now = ModuleControl.isRfidPowered();
            if (now && !powered) {
                mHeard = false;
            }
            powered = now;
            try {
                if (powered && !mHeard) {
                    send(">start");
                }
            } catch (IOException e) {
                return;
            }
            PtyPair.sleep(200);
        }
    }

    private void serve() {
        InputStream in = mPty.getInputStream();
        StringBuilder line = null;
        try {
            for (int c = in.read(); c >= 0; c = in.read()) {
                mHeard = true;
                if (line == null) {
                    if (c == '>') {
                        line = new StringBuilder();
                    } else if (c == '3') {
                        mStopped = true;
                    }
                } else if (c == '\n') {
                    handle(line.toString().trim());
                    line = null;
                } else {
                    line.append((char) c);
                }
            }
        } catch (IOException e) {
            // the line is closed
        }
    }

    private synchronized void handle(String line) throws IOException {
        mCommands.add(line);
        String[] args = line.split(" ");
        char command = line.isEmpty() ? ' ' : line.charAt(0);
        switch (command) {
            case 'y':
                PtyPair.sleep(50);
                char code = args[1].charAt(0);
                send(">" + code + mProperties.getOrDefault(code, ""));
                return;
            case 'x':
                mProperties.put(args[1].charAt(0), args.length > 2 ? args[2] : "");
                return;
            case 'f': case 'e': case 'b': case 'a': case 'R': case 'k':
                String mask = args.length > 1 ? args[1] : null;
                boolean single = command == 'e' || command == 'a';
                mStopped = false;
                new Thread(() -> inventory(command, mask, single), "M900StandIn-inventory").start();
                return;
            case 'r': case 'w': case 'l': case 'c': case 'C':
                access(command, args);
                return;
            default:
                break;
        }
    }

    private void inventory(char command, String mask, boolean single) {
        try {
            send(">A" + command);
            do {
                for (Tag tag : getTags()) {
                    if (mStopped || mask != null && !matches(tag, mask)) {
                        continue;
                    }
                    send(">T" + tag.getPcEpc());
                    send(">R00" + Integer.toHexString(60 + getTags().indexOf(tag)));
                    PtyPair.sleep(20);
                    if (single) {
                        mStopped = true;
                    }
                }
                PtyPair.sleep(30);
            } while (!mStopped);
            send(">A3");
        } catch (IOException e) {
            // the line is closed
        }
    }

    private boolean matches(Tag tag, String mask) {
        String offset = mProperties.getOrDefault(';', "32");
        return tag.matches(Integer.parseInt(offset), mask);
    }

    /** Read ('r', 'c' for 6B), write ('w', 'C' for 6B) and lock ('l'), on the first tag that matches. */
    private void access(char command, String[] args) throws IOException {
        boolean is6b = command == 'c' || command == 'C';
        int maskAt = command == 'r' ? 4 : command == 'w' ? 4 : 3;
        String mask = args.length > maskAt ? args[maskAt] : null;
        Tag tag = null;
        for (Tag candidate : mTags) {
            if (tag == null && (mask == null || matches(candidate, mask))) {
                tag = candidate;
            }
        }
        send(">A" + command);
        if (tag == null) {
            send(">C05"); // no tag: timeout
            return;
        }
        int bank = is6b ? 3 : command == 'l' ? 0 : Integer.parseInt(args[1]);
        int at = is6b || command == 'l' ? 1 : 2;
        long password = Long.parseLong(mProperties.getOrDefault('w', "0"), 16);
        boolean locked = tag.isLocked(bank);
        // A read of a locked bank with a wrong password gets C00 here as well, whereas a Gen2 tag
        // lets EPC, TID and User be read whatever their lock and needs the access password only to
        // read its password words.
        if (tag.password(false) != 0 && (command == 'l' || locked) && password != (tag.password(false) & 0xFFFFFFFFL)) {
            send(">C00"); // a wrong password: the tag does not answer the access
        } else if (command == 'l') {
            int action = Integer.parseInt(args[1]), lockMask = Integer.parseInt(args[2]);
            // Any lock bits can be changed again here, whereas a Gen2 tag refuses to change a pair
            // whose permalock bit is set.
            tag.mLocked = tag.mLocked & ~lockMask | action & lockMask;
            send(">C01");
        } else if (command == 'r' || command == 'c') {
            int offset = Integer.parseInt(args[at]), count = Integer.parseInt(args[at + 1]);
            if (offset + count > tag.banks[bank].length) {
                send(">C03");
            } else {
                send(">T" + tag.read(bank, offset, count));
            }
        } else {
            int offset = Integer.parseInt(args[at]);
            int[] words = Tag.words(args[at + 1]);
            if (offset + words.length > tag.banks[bank].length) {
                send(">C03");
            } else {
                System.arraycopy(words, 0, tag.banks[bank], offset, words.length);
                send(">C01");
            }
        }
    }

    private void send(String line) throws IOException {
        OutputStream out = mPty.getOutputStream();
        synchronized (out) {
            out.write((line + "\r\n").getBytes());
            out.flush();
        }
    }
}
