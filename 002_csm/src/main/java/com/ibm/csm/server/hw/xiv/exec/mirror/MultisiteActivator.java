/*
 * Activates a multisite configuration on a mirror scope by delegating to the remote mirroring
 * service. The constructor hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MultisiteActivator extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public MultisiteActivator(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1698E");

        this.service = service;
    }

    /**
     * The string from activateMultisite is returned unchanged, and an XIVException propagates.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.activateMultisite(mirror);
    }

}
