package com.ibm.replication.hw.xiv.event;

/**
 * A consistency group was created, deleted or renamed, or a volume was added to or removed from it.
 */
public class ConsistencyGroupEvent extends Event {

    private final ChangeType changeType;

    private final String cgName;

    private final String oldCgName;

    private final String volumeName;

    public ConsistencyGroupEvent(EventMetaData metaData, ChangeType changeType, String cgName,
            String oldCgName, String volumeName) {
        super(metaData);
        this.changeType = changeType;
        this.cgName = cgName;
        this.oldCgName = oldCgName;
        this.volumeName = volumeName;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public String getCgName() {
        return cgName;
    }

    /**
     * @return the former name after a rename, else null
     */
    public String getOldCgName() {
        return oldCgName;
    }

    /**
     * @return the volume added or removed, else null
     */
    public String getVolumeName() {
        return volumeName;
    }

    @Override
    public String toString() {
        return "Consistency Group Event: " + changeType + " for " + cgName
            + (volumeName != null ? " volume " + volumeName : "");
    }
}
