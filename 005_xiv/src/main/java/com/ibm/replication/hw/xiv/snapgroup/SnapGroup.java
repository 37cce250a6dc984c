/*
 * Holds one snap group and reads it from a snap_group XML node. fromNode checks the node name,
 * then reads the value of the name, cg, snapshot_time, locked, modified and delete_priority
 * children; the two flags are true only when the text is yes in any letter case, and every other
 * field is kept as the device's text.
 */
package com.ibm.replication.hw.xiv.snapgroup;

import com.ibm.replication.hw.xiv.utils.ParseUtils;

import org.w3c.dom.Node;

/**
 * A group of snapshots taken of a consistency group at one point, as listed by snap_group_list.
 */
public class SnapGroup {

    public static final String TAG_SNAP_GROUP = "snap_group";

    private final String name;
    /**
     * Name of the consistency group the snap group was taken of, read from the cg child.
     */
    private final String cgName;
    private final String snapshotTime;
    private final boolean locked;
    private final boolean modified;
    /**
     * Kept as text, although SnapGroupServiceImpl.changeDeletePriority sends the priority as an
     * int.
     */
    private final String deletePriority;

    public SnapGroup(String name, String cgName, String snapshotTime, boolean locked,
            boolean modified, String deletePriority) {
        this.name = name;
        this.cgName = cgName;
        this.snapshotTime = snapshotTime;
        this.locked = locked;
        this.modified = modified;
        this.deletePriority = deletePriority;
    }

    public String getName() {
        return name;
    }

    public String getCgName() {
        return cgName;
    }

    public String getSnapshotTime() {
        return snapshotTime;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isModified() {
        return modified;
    }

    public String getDeletePriority() {
        return deletePriority;
    }

    public static SnapGroup fromNode(Node node) {
        // A node with any other name is refused with IllegalArgumentException, which
        // SnapGroupListCommand wraps in XIVBaseListNodeIgnoredException.
        if (!TAG_SNAP_GROUP.equals(node.getNodeName())) {
            throw new IllegalArgumentException("Unexpected node type: " + node.getNodeName()
                + ", expected: " + TAG_SNAP_GROUP);
        }
        ParseUtils pu = new ParseUtils();
        return new SnapGroup(pu.getElementTagValue(node, "name", "value"),
            pu.getElementTagValue(node, "cg", "value"),
            pu.getElementTagValue(node, "snapshot_time", "value"),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "locked", "value")),
            "yes".equalsIgnoreCase(pu.getElementTagValue(node, "modified", "value")),
            pu.getElementTagValue(node, "delete_priority", "value"));
    }

    @Override
    public String toString() {
        // Prints, for example, "sg1 of cg1".
        return name + " of " + cgName;
    }
}
