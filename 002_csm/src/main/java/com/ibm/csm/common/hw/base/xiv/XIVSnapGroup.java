/*
 * Holds one snapshot group's description together with a replaceable list of commands. The
 * descriptive fields are final and have no setters. Only the command list changes:
 * setAvailableCommands swaps in a new list built from its argument rather than keeping the
 * argument itself.
 */
package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import com.ibm.csm.common.command.SnapGroupCommand;

/**
 * A snapshot group of an XIV consistency group: its name, when it was taken, its deletion
 * priority, how many volumes it holds, whether it is locked or was modified, and the commands the
 * session offers for it.
 */
public class XIVSnapGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final XIVConsistencyGroup consistencyGroup;

    private final XIVDeletionPriority deletionPriority;

    /**
     * The Date is stored and handed out as the same object, not a copy.
     */
    private final Date timestamp;

    private final int volumeCount;

    private final boolean locked;

    private final boolean modified;

    /**
     * Starts empty, so getAvailableCommands returns an empty view before any set.
     */
    private Collection<SnapGroupCommand> availableCommands = new ArrayList<SnapGroupCommand>();

    public XIVSnapGroup(String name, XIVConsistencyGroup consistencyGroup, XIVDeletionPriority deletionPriority,
            Date timestamp, int volumeCount, boolean locked, boolean modified) {
        this.name = name;
        this.consistencyGroup = consistencyGroup;
        this.deletionPriority = deletionPriority;
        this.timestamp = timestamp;
        this.volumeCount = volumeCount;
        this.locked = locked;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public XIVConsistencyGroup getConsistencyGroup() {
        return consistencyGroup;
    }

    public XIVDeletionPriority getDeletionPriority() {
        return deletionPriority;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public int getVolumeCount() {
        return volumeCount;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isModified() {
        return modified;
    }

    public Collection<SnapGroupCommand> getAvailableCommands() {
        // Returns a read-only view of the current list, so callers can't add or remove through it.
        // A later setAvailableCommands replaces the field, and a view returned earlier keeps
        // showing the old list.
        return Collections.unmodifiableCollection(availableCommands);
    }

    public void setAvailableCommands(Collection<SnapGroupCommand> availableCommands) {
        // Copying the argument means later changes to the caller's collection don't reach this
        // group; a null argument throws NullPointerException from the ArrayList constructor.
        this.availableCommands = new ArrayList<SnapGroupCommand>(availableCommands);
    }

    @Override
    public String toString() {
        return "XIVSnapGroup[" + name + ", " + consistencyGroup + ", " + timestamp + ", " + deletionPriority + ", "
                + volumeCount + " volumes" + (locked ? ", locked" : "") + (modified ? ", modified" : "") + "]";
    }
}
