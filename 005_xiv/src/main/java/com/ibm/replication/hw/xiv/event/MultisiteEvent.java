package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

/**
 * Represents a change applied to a mirror in a
 * multisite environment.
 */
public class MultisiteEvent extends Event {

    private final MirrorStatus mirror;

    private final ChangeType changeType;

    /**
     * Constructor
     * 
     * @param metaData {@link EventMetaData} object containing information
     *  about this event
     * @param changeType {@link ChangeType} object. Changes like 
     *  ACTIVATED, DEACTIVATED, SYNC_STARTED, RPO_OK etc.
     * @param mirror {@link MirrorStatus} representing the object this event applies to.
     */
    public MultisiteEvent(EventMetaData metaData, 
    			 ChangeType changeType, MirrorStatus mirror) {
        // Neither argument is checked; a null prints as "null" in toString.
        super(metaData);
        // Stored as given; the constructor does not check whether the ChangeType is one of the
        // multisite values.
        this.changeType = changeType;
        this.mirror = mirror;
    }

    /**
     * Get type of change made to the xiv to have generated this object
     * @return {@link ChangeType} change type
     */
    public ChangeType getChangeType() {
        return changeType;
    }

    /**
     * Gets the {@link MirrorStatus} object associated with this event.
     * @return {@link MirrorStatus} object for which this event applies
     */
    public MirrorStatus getMirror() {
        return mirror;
    }

    /**
     * Gets information about this event in a human-readable manner.
     */
    @Override
    public String toString() {
        // The prefix reads "Mirror Event", so this text alone does not mark the event as
        // multisite.
        return "Mirror Event: " + changeType + " for mirror " + mirror;
    }
}
