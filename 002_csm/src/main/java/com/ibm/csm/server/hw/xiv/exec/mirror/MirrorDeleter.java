/*
 * Deletes a mirror on a scope through the remote mirroring service. Both a force-on-slave flag and
 * a target name are fixed at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MirrorDeleter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final boolean forceOnSlave;

    private final String target;

    /**
     * The three-argument form delegates with forceOnSlave set to false and keeps the same target.
     */
    public MirrorDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service, String target) {
        this(hardwareClient, service, false, target);
    }

    public MirrorDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service, boolean forceOnSlave, String target) {
        super(hardwareClient, "IWNH1680E");

        this.service = service;
        this.forceOnSlave = forceOnSlave;
        this.target = target;
    }

    /**
     * deleteMirror receives the scope, the flag and the target in that order, and its string
     * result is returned.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.deleteMirror(mirror, forceOnSlave, target);
    }

}
