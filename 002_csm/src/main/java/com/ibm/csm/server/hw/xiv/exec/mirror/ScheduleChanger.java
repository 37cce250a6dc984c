/*
 * Changes the schedule of a mirror scope through the remote mirroring service. A schedule name and
 * a target name are both fixed when the instance is built.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class ScheduleChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final String scheduleName;

    private final String targetName;

    public ScheduleChanger(XIVHardwareClient hardwareClient, RemoteMirroringService service, String scheduleName, String targetName) {
        super(hardwareClient, "IWNH1683E");

        this.service = service;
        this.scheduleName = scheduleName;
        this.targetName = targetName;
    }

    /**
     * changeSchedule receives the scope, the schedule name and the target name in that order, and
     * its string result is returned; an XIVException from the service is not caught here.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.changeSchedule(mirror, scheduleName, targetName);
    }

}
