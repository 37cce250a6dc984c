/*
 * Activates a mirror scope through the remote mirroring service. The target name is fixed at
 * construction, and executeCommand is the hook overridden from CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MirrorActivator extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final String target;

    public MirrorActivator(XIVHardwareClient hardwareClient, RemoteMirroringService service, String target) {
        super(hardwareClient, "IWNH1674E");

        this.service = service;
        this.target = target;
    }

    /**
     * Passes the scope and the stored target to activateMirror and returns its string; an
     * XIVException is not caught here.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.activateMirror(mirror, target);
    }

}
