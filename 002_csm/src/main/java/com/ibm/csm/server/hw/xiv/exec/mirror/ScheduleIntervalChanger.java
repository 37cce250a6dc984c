/*
 * Changes the interval of an existing mirroring schedule. The new interval is fixed when the
 * executor is built, and each executeCommand call applies it, through
 * RemoteMirroringService.changeScheduleInterval, to the schedule named by its argument.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.Interval;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;

public class ScheduleIntervalChanger extends CommandExecutor<String> {

    private final RemoteMirroringService service;
    /**
     * The interval applied to every schedule name this instance is given.
     */
    private final Interval interval;

    public ScheduleIntervalChanger(XIVHardwareClient hardwareClient, RemoteMirroringService service, Interval interval) {
        super(hardwareClient, "IWNH1685E");
        this.service = service;
        this.interval = interval;
    }

    @Override
    protected String executeCommand(String scheduleName) throws XIVException {
        return service.changeScheduleInterval(scheduleName, interval);
    }
}
