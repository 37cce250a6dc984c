/*
 * Changes the RPO of a mirror scope through the remote mirroring service. An integer RPO and a
 * target name are both fixed at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class RPOChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final int rpo;

    private final String target;

    public RPOChanger(XIVHardwareClient hardwareClient, RemoteMirroringService service, int rpo, String target) {
        super(hardwareClient, "IWNH1684E");

        this.service = service;
        this.rpo = rpo;
        this.target = target;
    }

    /**
     * The stored rpo fills both RPO arguments of changeRpo, so an rpo of 30 is sent as 30 and 30,
     * followed by the target; the service's string is returned.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.changeRpo(mirror, rpo, rpo, target);
    }

}
