/*
 * Removes a volume, named by the argument to execute, from its consistency group on the box; the
 * box command is given only the volume's name. CommandExecutor turns the answer or an XIVException
 * into a CommandResult, using IWNH1656E on failure.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class RemoveVolumeMemberExecutor extends CommandExecutor<String> {

    private final ConsistencyGroupService service;
    private final XIVConsistencyGroup group;

    public RemoveVolumeMemberExecutor(XIVHardwareClient hardwareClient, ConsistencyGroupService service, XIVConsistencyGroup group) {
        super(hardwareClient, "IWNH1656E");
        this.service = service;
        this.group = group;
    }

    @Override
    protected String executeCommand(String name) throws XIVException {
        return service.removeVolume(name);
    }
}
