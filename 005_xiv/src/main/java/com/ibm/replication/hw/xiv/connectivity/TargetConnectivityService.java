package com.ibm.replication.hw.xiv.connectivity;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Links between a device and its remote mirroring targets.
 */
public interface TargetConnectivityService {

    Collection<ConnectivityTarget> getConnectivityTargets() throws XIVException;

    Collection<ConnectivityTarget> getConnectivityTargets(String targetName) throws XIVException;
}
