/*
 * Deletes a multisite configuration on a mirror scope through the remote mirroring service. It
 * passes a force flag that is fixed when the instance is built.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class MultisiteDeleter extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final boolean force;

    /**
     * The two-argument form delegates with force set to false.
     */
    public MultisiteDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        this(hardwareClient, service, false);
    }

    public MultisiteDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service, boolean force) {
        super(hardwareClient, "IWNH1649E");

        this.service = service;
        this.force = force;
    }

    /**
     * Each call on this instance sends the same stored force flag to deleteMultisite along with
     * the scope, and returns its string.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.deleteMultisite(mirror, force);
    }

}
