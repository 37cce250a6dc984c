/*
 * Creates a snapshot mirror for a mirror scope. The scope given at execution and the two snapshot
 * names fixed at construction go to the remote mirroring service, and its string result is
 * returned to the CommandExecutor base class.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class SnapshotMirrorCreator extends CommandExecutor<MirrorScope> {
    
    private final RemoteMirroringService service;
    /**
     * Both names are final, so every scope this instance runs against gets the same master and
     * slave snapshot names.
     */
    private final String snapshotName;
    private final String slaveSnapshotName;
    
    public SnapshotMirrorCreator(XIVHardwareClient hardwareClient, RemoteMirroringService service,
                                        String snapshotName, String slaveSnapshotName) {
        super(hardwareClient, "IWNH1676E");
        this.service = service;
        this.snapshotName = snapshotName;
        this.slaveSnapshotName = slaveSnapshotName;
    }
    
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.createSnapshotMirror(mirrorScope, snapshotName, slaveSnapshotName);
    }

}
