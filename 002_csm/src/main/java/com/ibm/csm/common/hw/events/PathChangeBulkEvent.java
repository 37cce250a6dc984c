/*
 * Bundles path change events into one bulk event for posting. The array is held as given, not
 * copied.
 */
package com.ibm.csm.common.hw.events;

/**
 * Path changes posted together.
 */
public class PathChangeBulkEvent extends BaseBulkEvent {

    private static final long serialVersionUID = 1L;

    private final PathChangeEvent[] pathChangeEvents;

    public PathChangeBulkEvent(PathChangeEvent[] pathChangeEvents) {
        this.pathChangeEvents = pathChangeEvents;
    }

    public PathChangeEvent[] getPathChangeEvents() {
        return pathChangeEvents;
    }
}
