package com.ellevio.lib.dev;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ellevio.lib.dev.event.RfidReaderEventListener;
import com.ellevio.lib.dev.rfid.type.ActionState;
import com.ellevio.lib.dev.rfid.type.ConnectionState;
import com.ellevio.lib.dev.rfid.type.ResultCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Collects what a reader reports, after idling the main looper. */
public class ReaderEvents implements RfidReaderEventListener {

    /**
     * Reader callbacks add here while the test reads and clears. Copy-on-write lists allow that
     * without locking.
     */
    public final List<ConnectionState> states = new CopyOnWriteArrayList<>();
    public final List<ActionState> actions = new CopyOnWriteArrayList<>();
    public final List<String> tags = new CopyOnWriteArrayList<>();
    public final List<String> results = new CopyOnWriteArrayList<>();

    @Override
    public void onReaderStateChanged(ATRfidReader reader, ConnectionState state) {
        states.add(state);
    }

    @Override
    public void onReaderActionChanged(ATRfidReader reader, ActionState action) {
        actions.add(action);
    }

    @Override
    public void onReaderReadTag(ATRfidReader reader, String tag, float rssi, float phase) {
        tags.add(tag);
    }

    @Override
    public void onReaderResult(ATRfidReader reader, ResultCode code, ActionState action, String epc, String data,
            float rssi, float phase) {
        // A null epc or data prints as "null", as the asserts expect. A null action would throw
        // here.
        results.add(code + " " + action.name() + " " + epc + " " + data);
    }

    /**
     * Releases the shared reader and its counts, as the end of the process would: holders that
     * never release it (the settings screen) would otherwise hand it to the next test.
     */
    public static void resetManager() throws Exception {
        // These private field names must match ATRfidManager; after a rename this fails at run
        // time with NoSuchFieldException.
        java.lang.reflect.Field reader = ATRfidManager.class.getDeclaredField("smReader");
        reader.setAccessible(true);
        if (reader.get(null) != null) {
            ((ATRfidReader) reader.get(null)).destroy();
            reader.set(null, null);
        }
        for (String count : new String[] {"smRefCount", "smWakeUpCount"}) {
            java.lang.reflect.Field field = ATRfidManager.class.getDeclaredField(count);
            field.setAccessible(true);
            // Zeroed so that the next test's counts start from nothing.
            field.setInt(null, 0);
        }
    }

    /** Idles the main looper until the condition holds, for 20 s at most. */
    public static boolean await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Idled on every pass so that callbacks posted to the main looper run before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Interruption ends the wait as a failure. The interrupt flag is left cleared.
                return false;
            }
        }
        return false;
    }
}
