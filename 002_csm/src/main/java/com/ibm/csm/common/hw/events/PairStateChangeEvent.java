package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.Relationship;

/**
 * The hardware state of a pair changed. The process count is the number of sessions that still
 * have to process the event.
 */
public class PairStateChangeEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final Relationship<?, ?> currentRelationship;

    private final int reason;

    private final int priority;

    private int processCount;

    public PairStateChangeEvent(int eventType, Relationship<?, ?> currentRelationship) {
        this(eventType, currentRelationship, 0);
    }

    public PairStateChangeEvent(int eventType, Relationship<?, ?> currentRelationship, int reason) {
        this(eventType, currentRelationship, reason, 2);
    }

    public PairStateChangeEvent(int eventType, Relationship<?, ?> currentRelationship, int reason, int priority) {
        super(eventType);
        this.currentRelationship = currentRelationship;
        this.reason = reason;
        this.priority = priority;
    }

    public Relationship<?, ?> getCurrentRelationship() {
        return currentRelationship;
    }

    public synchronized void setProcessCount(int processCount) {
        this.processCount = processCount;
    }

    /** Counts one session done; returns the sessions still to process the event. */
    public synchronized int decrementProcessCount() {
        return --processCount;
    }

    @Override
    public String toString() {
        return "PairStateChangeEvent[type " + getEventType() + ", reason " + reason + ", priority " + priority + ", "
                + currentRelationship + "]";
    }
}
