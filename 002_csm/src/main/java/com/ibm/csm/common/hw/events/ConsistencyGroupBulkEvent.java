/*
 * Bundles consistency group events into one bulk event, so the hardware layer can post them to the
 * event service together.
 */
package com.ibm.csm.common.hw.events;

/**
 * Consistency group changes posted together.
 */
public class ConsistencyGroupBulkEvent extends BaseBulkEvent {

    private static final long serialVersionUID = 1L;

    private final ConsistencyGroupEvent[] groupEvents;

    /**
     * The array is held as given, not copied.
     */
    public ConsistencyGroupBulkEvent(ConsistencyGroupEvent[] groupEvents) {
        this.groupEvents = groupEvents;
    }

    public ConsistencyGroupEvent[] getGroupEvents() {
        return groupEvents;
    }
}
