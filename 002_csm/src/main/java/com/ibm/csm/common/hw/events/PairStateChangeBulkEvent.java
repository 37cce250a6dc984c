/*
 * Bundles pair state change events into one bulk event for posting. The array is held as given,
 * not copied.
 */
package com.ibm.csm.common.hw.events;

/**
 * Pair state changes posted together.
 */
public class PairStateChangeBulkEvent extends BaseBulkEvent {

    private static final long serialVersionUID = 1L;

    private final PairStateChangeEvent[] pairEvents;

    public PairStateChangeBulkEvent(PairStateChangeEvent[] pairEvents) {
        this.pairEvents = pairEvents;
    }

    public PairStateChangeEvent[] getPairEvents() {
        return pairEvents;
    }
}
