/*
 * Converts an HA relationship on a mirror scope into a mirror through the remote mirroring
 * service. The constructor hands the hardware client and a fixed code to CommandExecutor.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class HaToMirrorConverter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    public HaToMirrorConverter(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1693E");

        this.service = service;
    }

    /**
     * The string from haConvertToMirror is returned unchanged, and an XIVException propagates to
     * the caller.
     */
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.haConvertToMirror(mirrorScope);
    }

}
