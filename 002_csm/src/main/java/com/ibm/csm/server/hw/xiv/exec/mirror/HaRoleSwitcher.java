/*
 * Switches HA roles on a mirror scope by delegating to the remote mirroring service. The
 * constructor hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class HaRoleSwitcher extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public HaRoleSwitcher(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1692E");

        this.service = service;
    }

    /**
     * The string from haSwitchRoles is returned as is, and an XIVException propagates to the
     * caller.
     */
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.haSwitchRoles(mirrorScope);
    }

}
