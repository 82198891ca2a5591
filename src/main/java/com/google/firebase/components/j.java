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
        Map.Entry handlerEntryStub = b;
        Event eventStub = c;
        ((EventHandler)handlerEntryStub.getKey()).handle(eventStub);
    }

    public j(Map.Entry entry2, Event event2) {
        b = entry2;
        c = event2;
    }
}
