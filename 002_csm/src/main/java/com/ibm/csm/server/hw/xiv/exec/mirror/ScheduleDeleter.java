/*
 * Deletes a mirroring schedule by name: executeCommand passes the name it is given to
 * RemoteMirroringService.deleteSchedule and returns the service's string result unchanged. The
 * constructor hands the base class the service-independent message id.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class ScheduleDeleter extends CommandExecutor<String> {

    private final RemoteMirroringService service;

    public ScheduleDeleter(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1682E");
        this.service = service;
    }

    @Override
    protected String executeCommand(String scheduleName) throws XIVException {
        return service.deleteSchedule(scheduleName);
    }
}
