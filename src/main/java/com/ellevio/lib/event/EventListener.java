/*
 * Keeps listeners in a copy-on-write list, so a pass over the list sees a snapshot while other
 * threads add or remove.
 */
package com.ellevio.lib.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The registered listeners of an event source, the most recent last.
 */
public class EventListener<T> {

    /**
     * Duplicates are kept: a listener added twice is held twice.
     */
    protected List<T> listenerList = new CopyOnWriteArrayList<>();

    public void addEventListener(T listener) {
        listenerList.add(listener);
    }

    public void removeEventListener(T listener) {
        // Removes only the first equal entry.
        listenerList.remove(listener);
    }

    public void removeLastEventListener() {
        // The guard makes this a no-op on an empty list.
        if (!listenerList.isEmpty()) {
            listenerList.remove(listenerList.size() - 1);
        }
    }

    public void removeAll() {
        listenerList.clear();
    }

    public int getCount() {
        return listenerList.size();
    }
}
