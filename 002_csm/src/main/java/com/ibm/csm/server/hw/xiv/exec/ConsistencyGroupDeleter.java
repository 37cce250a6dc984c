/*
 * Deletes a consistency group on the box, found by the name of the XIVConsistencyGroup passed to
 * execute. Failures are reported under IWNH1654E, and the collection form marks the overall result
 * IWNH1001E if any deletion fails.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class ConsistencyGroupDeleter extends CommandExecutor<XIVConsistencyGroup> {

    private final ConsistencyGroupService service;

    public ConsistencyGroupDeleter(XIVHardwareClient hardwareClient, ConsistencyGroupService service) {
        super(hardwareClient, "IWNH1654E");
        this.service = service;
    }

    @Override
    protected String executeCommand(XIVConsistencyGroup group) throws XIVException {
        return service.deleteConsistencyGroup(group.getCGroupName());
    }
}
