/*
 * Sets the deletion priority of snap groups. The priority chosen at construction is sent to
 * SnapGroupService.changeDeletePriority together with the name of each XIVSnapGroup that
 * executeCommand is given.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

public class SnapGroupDeletionPriorityChanger extends CommandExecutor<XIVSnapGroup> {

    private final SnapGroupService service;
    private final XIVDeletionPriority priority;

    public SnapGroupDeletionPriorityChanger(XIVHardwareClient hardwareClient, SnapGroupService service, XIVDeletionPriority priority) {
        super(hardwareClient, "IWNH1662E");
        this.service = service;
        this.priority = priority;
    }

    @Override
    protected String executeCommand(XIVSnapGroup snapGroup) throws XIVException {
        // The service takes the priority as an int, so the XIVDeletionPriority is converted with
        // toInt on each call.
        return service.changeDeletePriority(snapGroup.getName(), priority.toInt());
    }
}
