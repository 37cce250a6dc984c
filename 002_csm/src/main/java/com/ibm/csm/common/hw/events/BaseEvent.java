package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.communication.CSMEvent;

/**
 * An event of the hardware layer: a box, path, pair or session changed. The event type says what
 * happened; the time stamp is when the hardware layer learned of it.
 */
public abstract class BaseEvent extends CSMEvent {

    private static final long serialVersionUID = 1L;

    private final int eventType;

    private final long timestamp = System.currentTimeMillis();

    protected BaseEvent(int eventType) {
        this.eventType = eventType;
    }

    public int getEventType() {
        return eventType;
    }

    public boolean isEventType(int type) {
        return eventType == type;
    }

    /** When the event was created, in milliseconds since the epoch. */
    public long getTimestamp() {
        return timestamp;
    }
}
