/*
 * Disbands a snap group: executeCommand takes the name from the XIVSnapGroup it is given and
 * passes it to SnapGroupService.disbandSnapGroup, returning the service's string result. Only the
 * name leaves this class; no other part of the object is read.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

public class SnapGroupDisbander extends CommandExecutor<XIVSnapGroup> {

    private final SnapGroupService service;

    public SnapGroupDisbander(XIVHardwareClient hardwareClient, SnapGroupService service) {
        super(hardwareClient, "IWNH1663E");
        this.service = service;
    }

    @Override
    protected String executeCommand(XIVSnapGroup snapGroup) throws XIVException {
        return service.disbandSnapGroup(snapGroup.getName());
    }
}
