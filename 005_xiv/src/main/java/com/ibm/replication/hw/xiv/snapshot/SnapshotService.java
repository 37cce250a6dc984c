/*
 * Declares the two snapshot operations: listing the snapshots of a volume by name and deleting one
 * snapshot by name.
 */
package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Snapshots of single volumes.
 */
public interface SnapshotService {

    Collection<Snapshot> getSnapshots(String volumeName) throws XIVException;

    String deleteSnapshot(String snapshotName) throws XIVException;
}
