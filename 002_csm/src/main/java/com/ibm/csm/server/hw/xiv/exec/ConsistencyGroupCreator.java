/*
 * Creates a consistency group, named by the argument to execute, in the storage pool fixed at
 * construction. CommandExecutor turns the answer or an XIVException into a CommandResult with
 * IWNH1653E on failure. Several names create several groups in the same pool.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.cg.ConsistencyGroupService;

public class ConsistencyGroupCreator extends CommandExecutor<String> {

    private final ConsistencyGroupService service;
    private final String poolName;

    public ConsistencyGroupCreator(XIVHardwareClient hardwareClient, ConsistencyGroupService service, String poolName) {
        super(hardwareClient, "IWNH1653E");
        this.service = service;
        this.poolName = poolName;
    }

    @Override
    protected String executeCommand(String cgName) throws XIVException {
        return service.createConsistencyGroup(cgName, poolName);
    }
}
