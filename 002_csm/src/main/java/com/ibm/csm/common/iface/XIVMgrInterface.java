package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.replication.hw.StorageSystem;

import java.util.Collection;

/**
 * Queries XIV storage systems.
 */
public interface XIVMgrInterface {

    Collection <StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMException;
}
