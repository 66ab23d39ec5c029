/*
 * Guards against concurrent use by holding an exclusive lock on device.lock, kept in static state
 * shared by lock, unlock and a shutdown hook. lock picks the directory from the device type, opens
 * the file read-write and tries the lock without blocking. unlock releases the lock and closes the
 * channel.
 */
package com.ellevio.lib.system.device.lock;

import android.os.Environment;

import com.ellevio.lib.diagnostics.ATLog;
import com.ellevio.lib.system.device.ATDeviceManager;
import com.ellevio.lib.system.device.type.ATDeviceType;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.Locale;

public class DeviceLock {

    private static final String TAG = DeviceLock.class.getSimpleName();

    private static final String FILE_NAME = "device.lock";
    private static final String PATH_NAME = "device";

    /**
     * lock sets these and unlock reads them; unlock treats a null lock as nothing to release.
     */
    private static FileChannel channel = null;

    private static FileLock lock = null;

    private static File lockFile = null;

    public static boolean lock() {

        String filename = String.format(Locale.US, "%s/%s",
                getUserDataPath(),
                FILE_NAME);

        // Set file handle
        lockFile = new File(filename);
        try {
            // Mode rw creates the file if it is absent, but the device directory must already
            // exist, or opening throws and lock returns false.
            channel = new RandomAccessFile(lockFile, "rw").getChannel();
            // tryLock does not wait. It returns null when another process holds the file, and
            // throws if this VM already holds an overlapping lock, which the catch turns into
            // false.
            lock = channel.tryLock();
            if (lock == null) {
                channel.close();
                ATLog.e(TAG, "ERROR. lock() - Failed to acquire an exclusive lock");
                return false;
            }
        }
        catch (Exception ex ) {
            ATLog.e(TAG, ex, "ERROR. lock() - Failed to lock");
            return false;
        }

        // Release the lock when the VM shuts down
        HookShutdown hook = new HookShutdown();
        java.lang.Runtime.getRuntime().addShutdownHook( hook );
        return true;
    }

    public static boolean unlock() {
        boolean result = false;
        try {
            // Returns false without an error when no lock was acquired.
            if (lock != null) {
                lock.release();
                channel.close();
                result = true;
            }
        }
        catch (Exception ex) {
            ATLog.e(TAG, ex, "ERROR. unlock() - Failed to unlock");
        }
        return result;
    }

    private static String getUserDataPath() {

        String path = null;
        ATDeviceType type = ATDeviceManager.getDeviceType();

        // For example, AT911_HILTI_EU gives the data directory plus /device, while AT907 falls to
        // default and gives external storage plus /device.
        switch( type ) {

            case AT911:
            case AT911_HILTI_US:
            case AT911_HILTI_EU:
                path = String.format(Locale.US, "%s/%s",
                        Environment.getDataDirectory(),
                        PATH_NAME);
                break;

            case AT911N:
            case AT911N_HILTI_US:
            case AT911N_HILTI_EU:
            case AT511:
            case AT311:
            case AT312:
            case XCRF1003:
            case AT870A:
                path = String.format(Locale.US, "%s/%s",
                        Environment.getExternalStorageDirectory(),
                        PATH_NAME);
                break;

            default:
                path = String.format(Locale.US, "%s/%s",
                        Environment.getExternalStorageDirectory(),
                        PATH_NAME);
                break;
        }

        return path;
    }

    /**
     * Each successful lock call registers one of these, so the lock is released when the VM exits.
     */
    public static class HookShutdown extends Thread {
        @Override
        public void run() {
            DeviceLock.unlock();
        }
    }
}
