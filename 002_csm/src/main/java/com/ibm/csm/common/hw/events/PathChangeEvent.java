/*
 * Records which path between two storage systems changed, how it changed and how many paths there
 * are. The kind of change is kept as the BaseEvent type.
 */
package com.ibm.csm.common.hw.events;

import com.ibm.csm.common.hw.base.PathIdentification;

/**
 * The paths between two storage systems changed (1 established, 2 removed or failed).
 */
public class PathChangeEvent extends BaseEvent {

    private static final long serialVersionUID = 1L;

    private final PathIdentification thePath;

    /**
     * Read only by toString.
     */
    private final int numberOfPaths;

    public PathChangeEvent(int eventType, PathIdentification thePath, int numberOfPaths) {
        super(eventType);
        this.thePath = thePath;
        this.numberOfPaths = numberOfPaths;
    }

    public PathIdentification getThePath() {
        return thePath;
    }

    @Override
    public String toString() {
        // Prints the type as its number, for example 1 for established.
        return "PathChangeEvent[type " + getEventType() + ", " + thePath + ", " + numberOfPaths + " paths]";
    }
}
