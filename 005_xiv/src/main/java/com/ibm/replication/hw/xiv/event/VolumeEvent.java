/*
 * Pairs a ChangeType with the affected volume name on top of the metadata held by Event; all
 * fields are set once, in the constructor.
 */
package com.ibm.replication.hw.xiv.event;

/**
 * A volume was created or deleted.
 */
public class VolumeEvent extends Event {

    private final ChangeType changeType;

    private final String volumeName;

    public VolumeEvent(EventMetaData metaData, ChangeType changeType, String volumeName) {
        super(metaData);
        this.changeType = changeType;
        this.volumeName = volumeName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getVolumeName() {
        return volumeName;
    }

    @Override
    public String toString() {
        // A null change type or volume name prints as "null" through string concatenation.
        return "Volume Event: " + changeType + " for " + volumeName;
    }
}
