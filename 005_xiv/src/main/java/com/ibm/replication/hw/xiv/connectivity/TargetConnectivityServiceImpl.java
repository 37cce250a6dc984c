/*
 * Runs target_connectivity_list through the pool-backed executeCommand, either with no target
 * argument or for one named target, and returns the parsed links.
 */
package com.ibm.replication.hw.xiv.connectivity;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class TargetConnectivityServiceImpl extends BaseServicesImpl implements TargetConnectivityService {

    public TargetConnectivityServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public Collection<ConnectivityTarget> getConnectivityTargets() throws XIVException {
        // A null target name means no target argument, so the links of all targets are listed.
        return executeCommand(new ConnectivityTargetListCommand(null));
    }

    @Override
    public Collection<ConnectivityTarget> getConnectivityTargets(String targetName) throws XIVException {
        return executeCommand(new ConnectivityTargetListCommand(targetName));
    }
}
