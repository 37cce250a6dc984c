/*
 * Deletes HA on a mirror scope through the remote mirroring service. It passes a force-on-slave
 * flag that is fixed when the instance is built.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class HaDeleter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final boolean forceOnSlave;

    /**
     * The two-argument form delegates with forceOnSlave set to false.
     */
    public HaDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        this(hardwareClient, service, false);
    }

    public HaDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service, boolean forceOnSlave) {
        super(hardwareClient, "IWNH1690E");

        this.service = service;
        this.forceOnSlave = forceOnSlave;
    }

    /**
     * Every call on this instance sends the same stored flag to deleteHa along with the scope, and
     * returns its string result.
     */
    @Override
    protected String executeCommand(MirrorScope mirrorScope) throws XIVException {
        return service.deleteHa(mirrorScope, forceOnSlave);
    }

}
