package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

/** Dispatches an event to the handler held as the entry's key. */
public final class j implements Runnable {
    public final Map.Entry b;
    public final Event c;

    /**
     * The entry's key must be an EventHandler or the cast throws ClassCastException. The entry's
     * value is not used.
     */
    @Override
    public final void run() {
        ((EventHandler) b.getKey()).handle(c);
    }

    public j(Map.Entry entry, Event event) {
        b = entry;
        c = event;
    }
}
