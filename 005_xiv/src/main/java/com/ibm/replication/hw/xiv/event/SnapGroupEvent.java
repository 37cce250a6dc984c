/*
 * Records a change to a snap group, with its change type, the snap group name and a consistency
 * group name, on top of the event metadata.
 */
package com.ibm.replication.hw.xiv.event;

/**
 * A snap group was created, overwritten, restored, renamed, deleted, locked...
 */
public class SnapGroupEvent extends Event {

    private final ChangeType changeType;

    private final String snapGroupName;

    private final String cgName;

    public SnapGroupEvent(EventMetaData metaData, ChangeType changeType, String snapGroupName,
            String cgName) {
        super(metaData);
        this.changeType = changeType;
        this.snapGroupName = snapGroupName;
        this.cgName = cgName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getSnapGroupName() {
        return snapGroupName;
    }

    public String getCgName() {
        return cgName;
    }

    @Override
    public String toString() {
        // Prints the snap group name, then the consistency group name after " of "; a null name
        // shows as "null".
        return "Snap Group Event: " + changeType + " for " + snapGroupName + " of " + cgName;
    }
}
