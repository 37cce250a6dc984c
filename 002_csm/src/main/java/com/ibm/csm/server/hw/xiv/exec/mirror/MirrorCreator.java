/*
 * Creates a remote mirror on the storage system: the executeCommand hook of CommandExecutor passes
 * the given Mirror straight to RemoteMirroringService.createMirror and returns the service's
 * string result.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.Mirror;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MirrorCreator extends CommandExecutor<Mirror> {

    private final RemoteMirroringService service;

    public MirrorCreator(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1675E");
        this.service = service;
    }

    @Override
    protected String executeCommand(Mirror mirror) throws XIVException {
        // The Mirror argument carries every creation setting; nothing is added or checked here.
        return service.createMirror(mirror);
    }
}
