/*
 * Builds the mirror_create_snapshot command from a mirror scope, a snapshot name, an optional
 * slave name and two delete priorities. The scope and name are validated at construction and
 * always sent. getParameters adds slave_name only when it is non-null, and each delete priority
 * only when it is above zero.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * mirror_create_snapshot: takes a snapshot on the master and on the slave at the same point of an
 * asynchronous mirror. Delete priorities of 0 are not sent.
 */
public class CreateSnapshotMirrorCommand extends XIVCommand {

    private static final String NAME = "mirror_create_snapshot";

    private final MirrorScope mirrorScope;
    private final String snapshotName;
    private final String slaveSnapshotName;
    private final int deletePriority;
    private final int slaveDeletePriority;

    public CreateSnapshotMirrorCommand(MirrorScope mirrorScope, String snapshotName,
            String slaveSnapshotName, int deletePriority, int slaveDeletePriority) {
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        if (snapshotName == null || snapshotName.isEmpty()) {
            throw new IllegalArgumentException("snapshot name must not be null or empty");
        }
        this.mirrorScope = mirrorScope;
        this.snapshotName = snapshotName;
        // The slave name is not checked for emptiness, so an empty string would still be sent as
        // slave_name.
        this.slaveSnapshotName = slaveSnapshotName;
        this.deletePriority = deletePriority;
        this.slaveDeletePriority = slaveDeletePriority;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // Arguments go in a fixed order: scope, name, then the optional ones.
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        parameters.add(new NameValueArgument("name", snapshotName));
        if (slaveSnapshotName != null) {
            parameters.add(new NameValueArgument("slave_name", slaveSnapshotName));
        }
        // Zero and negative priorities both leave the argument out; for example, priorities 0 and
        // 3 send only slave_delete_priority with 3.
        if (deletePriority > 0) {
            parameters.add(new NameValueArgument("delete_priority", deletePriority));
        }
        if (slaveDeletePriority > 0) {
            parameters.add(new NameValueArgument("slave_delete_priority", slaveDeletePriority));
        }
        return parameters;
    }
}
