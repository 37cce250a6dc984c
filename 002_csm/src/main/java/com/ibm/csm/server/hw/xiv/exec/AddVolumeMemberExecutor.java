/*
 * Adds a volume, by the name passed to execute, to the consistency group fixed at construction.
 * CommandExecutor turns the box's answer, or an XIVException, into a CommandResult, using
 * IWNH1655E on failure. The collection form of execute adds several volumes in order.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class AddVolumeMemberExecutor extends CommandExecutor<String> {

    private final ConsistencyGroupService service;
    private final XIVConsistencyGroup group;

    public AddVolumeMemberExecutor(XIVHardwareClient hardwareClient, ConsistencyGroupService service, XIVConsistencyGroup group) {
        super(hardwareClient, "IWNH1655E");
        this.service = service;
        this.group = group;
    }

    @Override
    protected String executeCommand(String name) throws XIVException {
        // The group's name is read at each call, not when the executor is built.
        return service.addVolume(group.getCGroupName(), name);
    }
}
