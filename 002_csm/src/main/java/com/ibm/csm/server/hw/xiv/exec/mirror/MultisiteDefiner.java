/*
 * Defines a multisite configuration for a mirror scope by delegating to the remote mirroring
 * service. The constructor hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MultisiteDefiner extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public MultisiteDefiner(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1697E");

        this.service = service;
    }

    /**
     * The string from defineMultisite is returned unchanged, and an XIVException propagates.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.defineMultisite(mirror);
    }

}
