package com.ibm.csm.server.session.events;

/**
 * Reported when a FlashCopy pair finished its fast reverse restore: the change of that pair,
 * named by its source and target volume.
 */
public class FRRCompleteEvent extends StateChangeEvent {

    private final String sourceID;

    private final String targetID;

    public FRRCompleteEvent(String sourceID, String targetID, String eventName, String oldState,
            boolean oldIsConsistent, boolean oldIsShadowing, boolean oldIsError, String oldTimestamp,
            String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError,
            String newTimestamp) {
        super(eventName, oldState, oldIsConsistent, oldIsShadowing, oldIsError, oldTimestamp, newState,
                newIsConsistent, newIsShadowing, newIsError, newTimestamp);
        this.sourceID = sourceID;
        this.targetID = targetID;
    }

    public String getSourceID() {
        return sourceID;
    }

    public String getTargetID() {
        return targetID;
    }
}
