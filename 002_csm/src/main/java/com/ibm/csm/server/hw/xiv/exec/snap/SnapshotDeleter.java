/*
 * Deletes a single snapshot by name: executeCommand passes the string it is given to
 * SnapshotService.deleteSnapshot and returns the service's result. Unlike the snap group
 * executors, its input is a plain name, not a model object.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapshot.SnapshotService;

public class SnapshotDeleter extends CommandExecutor<String> {

    private final SnapshotService service;

    public SnapshotDeleter(XIVHardwareClient hardwareClient, SnapshotService service) {
        super(hardwareClient, "IWNH1659E");
        this.service = service;
    }

    @Override
    protected String executeCommand(String name) throws XIVException {
        return service.deleteSnapshot(name);
    }
}
