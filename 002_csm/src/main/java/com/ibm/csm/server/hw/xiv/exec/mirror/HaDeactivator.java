/*
 * Deactivates HA on a mirror scope by delegating to the remote mirroring service. The constructor
 * hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class HaDeactivator extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public HaDeactivator(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1688E");

        this.service = service;
    }

    /**
     * The string from deactivateHa is returned unchanged, and an XIVException propagates to the
     * caller.
     */
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.deactivateHa(mirrorScope);
    }

}
