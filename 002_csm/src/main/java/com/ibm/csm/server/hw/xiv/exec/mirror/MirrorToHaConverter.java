/*
 * Converts a mirror on a scope into an HA relationship by delegating to the remote mirroring
 * service. The constructor hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MirrorToHaConverter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public MirrorToHaConverter(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1694E");

        this.service = service;
    }

    /**
     * The string from mirrorConvertToHa is returned as is, and an XIVException propagates to the
     * caller.
     */
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.mirrorConvertToHa(mirrorScope);
    }

}
