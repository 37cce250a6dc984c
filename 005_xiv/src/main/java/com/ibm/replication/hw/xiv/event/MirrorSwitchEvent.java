package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;

/**
 * The roles of a mirror were switched.
 */
public class MirrorSwitchEvent extends MirrorEvent {

    public MirrorSwitchEvent(EventMetaData metaData, ChangeType changeType, MirrorStatus mirror) {
        super(metaData, changeType, mirror);
    }
}
