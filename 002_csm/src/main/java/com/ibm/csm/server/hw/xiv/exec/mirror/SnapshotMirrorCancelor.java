/*
 * Cancels a snapshot mirror for one mirror scope by passing the scope to the remote mirroring
 * service. The service's string result goes back to the CommandExecutor base class, which runs the
 * command.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class SnapshotMirrorCancelor extends CommandExecutor<MirrorScope> {
    
    private final RemoteMirroringService service;
    
    public SnapshotMirrorCancelor(XIVHardwareClient hardwareClient, 
                                        RemoteMirroringService service) {
        // Passes the base class the same message ID as the snapshot mirror creator.
        super(hardwareClient, "IWNH1676E");
        this.service = service;
    }
    
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.cancelSnapshotMirror(mirrorScope);
    }

}
