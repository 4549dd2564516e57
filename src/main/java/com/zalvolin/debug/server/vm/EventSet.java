package com.zalvolin.debug.server.vm;

/**
 * The JDWP-style events that one event from the app became; an app event that has no JDWP
 * counterpart, such as a class load, gives a set with no events.
 */
public final class EventSet {
    public static final byte THREAD_START = 6;
    public static final byte THREAD_DEATH = 7;
    /**
     * JDWP event kind values, written to the debugger as they are.
     */
    public static final byte VM_DEATH = 99;

    private final Event[] events;

    EventSet(Event... events) {
        // The array is kept as passed, and getEvents() returns that same array.
        this.events = events;
    }

    public Event[] getEvents() {
        return events;
    }

    public static final class Event {
        /**
         * The JDWP event kind.
         */
        public final byte kind;
        /**
         * The thread object's address, 0 for VM_DEATH.
         */
        public final long thread;

        Event(byte kind, long thread) {
            this.kind = kind;
            this.thread = thread;
        }
    }
}
