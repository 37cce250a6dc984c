package com.ibm.csm.common.hw.base.xiv;

import java.io.Serializable;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Capacity;

/**
 * A snapshot of a volume in an XIV snapshot group: the master volume element, the snapshot
 * volume, its group and its capacity.
 */
public class XIVSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Element masterVolume;

    private final XIVVolume snapshotVolume;

    private final XIVSnapGroup snapGroup;

    private final Capacity snapshotCapacity;

    public XIVSnapshot(Element masterVolume, XIVVolume snapshotVolume, XIVSnapGroup snapGroup,
            Capacity snapshotCapacity) {
        this.masterVolume = masterVolume;
        this.snapshotVolume = snapshotVolume;
        this.snapGroup = snapGroup;
        this.snapshotCapacity = snapshotCapacity;
    }

    public Element getMasterVolume() {
        return masterVolume;
    }

    public XIVVolume getSnapshotVolume() {
        return snapshotVolume;
    }

    public XIVSnapGroup getSnapGroup() {
        return snapGroup;
    }

    public Capacity getSnapshotCapacity() {
        return snapshotCapacity;
    }
}
