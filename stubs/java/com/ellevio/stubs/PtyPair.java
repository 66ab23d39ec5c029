package com.ellevio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Stand-in wiring for the handheld's serial line: a pseudo-terminal pair made by Debian's socat.
 * The app's end is linked at the given path (a port name such as /dev/ttyMT1); this side holds
 * the other end as a pair of streams.
 */
public class PtyPair {

    private final Process mSocat;
    private final File mOwnLink;
    private final InputStream mInput;
    private final OutputStream mOutput;

    public PtyPair(String appLink) throws IOException {
        File appFile = new File(appLink);
        appFile.getParentFile().mkdirs();
        appFile.delete();
        mOwnLink = new File(Files.createTempDirectory("pty").toFile(), "module");
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + appLink,
                "pty,raw,echo=0,link=" + mOwnLink).redirectErrorStream(true).start();
        for (int i = 0; i < 500 && !(appFile.exists() && mOwnLink.exists()); i++) {
            sleep(10);
        }
        if (!appFile.exists() || !mOwnLink.exists()) {
            mSocat.destroy();
            throw new IOException("socat made no pseudo-terminal pair at " + appLink);
        }
        mInput = new FileInputStream(mOwnLink);
        mOutput = new FileOutputStream(mOwnLink);
    }

    public InputStream getInputStream() {
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mOutput;
    }

    public void close() {
        mSocat.destroy();
        try {
            mSocat.waitFor();
            mInput.close();
            mOutput.close();
        } catch (Exception e) {
            // already gone
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
