/*
 * Implements the snapshot operations over the shared connection pool: the listing runs a
 * SnapshotListCommand and returns parsed Snapshot objects, and deletion sends snapshot_delete with
 * the snapshot argument through XIVCommand.withArguments with its flag set to true.
 */
package com.ibm.replication.hw.xiv.snapshot;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class SnapshotServiceImpl extends BaseServicesImpl implements SnapshotService {

    public SnapshotServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public Collection<Snapshot> getSnapshots(String volumeName) throws XIVException {
        return executeCommand(new SnapshotListCommand(volumeName));
    }

    @Override
    public String deleteSnapshot(String snapshotName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("snapshot_delete", true, "snapshot", snapshotName));
    }
}
