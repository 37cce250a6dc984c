package com.ibm.replication.hw.xiv.event;

import com.ibm.replication.hw.xiv.connectivity.Target;

/**
 * The link to a remote mirroring target came up or went down.
 */
public class TargetConnectivityEvent extends Event {

    private final Target target;

    public TargetConnectivityEvent(EventMetaData metaData, Target target) {
        super(metaData);
        this.target = target;
    }

    public Target getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return "Target Connectivity Event: " + getEventMetaData().getEventType() + " for " + target;
    }
}
