/*
 * Maps each consistency group operation to one device command run through executeCommand of
 * BaseServicesImpl over the given pool. The four changes build XIVCommand instances from a name
 * followed by argument name and value pairs, and the two lists use ConsistencyGroupListCommand.
 */
package com.ibm.replication.hw.xiv.cg;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class ConsistencyGroupServiceImpl extends BaseServicesImpl implements ConsistencyGroupService {

    public ConsistencyGroupServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public String createConsistencyGroup(String cgName, String poolName) throws XIVException {
        // After the command name and the flag, the arguments come as name, value pairs: here cg
        // and then pool.
        return executeCommand(XIVCommand.withArguments("cg_create", false, "cg", cgName, "pool", poolName));
    }

    @Override
    public String deleteConsistencyGroup(String cgName) throws XIVException {
        // The flag is true for cg_delete and cg_remove_vol and false for cg_create and cg_add_vol.
        return executeCommand(XIVCommand.withArguments("cg_delete", true, "cg", cgName));
    }

    @Override
    public String addVolume(String cgName, String volumeName) throws XIVException {
        return executeCommand(XIVCommand.withArguments("cg_add_vol", false, "cg", cgName, "vol", volumeName));
    }

    @Override
    public String removeVolume(String volumeName) throws XIVException {
        // cg_remove_vol carries only the vol argument.
        return executeCommand(XIVCommand.withArguments("cg_remove_vol", true, "vol", volumeName));
    }

    @Override
    public Collection<ConsistencyGroup> getConsistencyGroups() throws XIVException {
        // A null name makes the list command send no cg argument, so all groups come back.
        return executeCommand(new ConsistencyGroupListCommand(null));
    }

    @Override
    public Collection<ConsistencyGroup> getConsistencyGroups(String cgName) throws XIVException {
        return executeCommand(new ConsistencyGroupListCommand(cgName));
    }
}
