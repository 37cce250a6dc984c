/*
 * Carries a change type and the MirrorStatus of a mirror or HA relation on top of the event
 * metadata; MirrorSwitchEvent extends it without adding fields.
 */
package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

/**
 * A change of a mirror or HA relation.
 */
public class MirrorEvent extends Event {

    private final ChangeType changeType;

    private final MirrorStatus mirror;

    public MirrorEvent(EventMetaData metaData, ChangeType changeType, MirrorStatus mirror) {
        super(metaData);
        this.changeType = changeType;
        this.mirror = mirror;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public MirrorStatus getMirror() {
        return mirror;
    }

    @Override
    public String toString() {
        // The mirror is shown through its own toString, and a null mirror prints as "null".
        return "Mirror Event: " + changeType + " for mirror " + mirror;
    }
}
