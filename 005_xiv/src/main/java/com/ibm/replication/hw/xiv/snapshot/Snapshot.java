package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.volume.Volume;

import org.w3c.dom.Node;

/**
 * A snapshot of a volume; the device lists it as a volume whose snapshot_of names its master.
 */
public class Snapshot {

    private final Volume volume;

    public Snapshot(Volume volume) {
        this.volume = volume;
    }

    public static Snapshot fromNode(Node node) {
        return new Snapshot(Volume.fromNode(node));
    }

    public Volume getVolume() {
        return volume;
    }

    public String getName() {
        return volume.getName();
    }

    public String getSnapshotOf() {
        return volume.getSnapshotOf();
    }

    @Override
    public String toString() {
        return getName() + " of " + getSnapshotOf();
    }
}
