/*
 * Declares the XIV storage system calls on top of the shared hardware manager calls of IHwMgr:
 * listing systems, with or without remote information, and adding, updating or removing a hardware
 * mapping.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;

import java.util.Collection;

/**
 * Queries XIV storage systems.
 */
public interface XIVMgrInterface extends IHwMgr {

    Collection <StorageSystem> getStorageSystems() throws CSMException;

    ServerMappingResult addHardwareMapping(Connection conn) throws CSMException;

    ServerMappingResult updateHardwareMapping(Connection deviceConnection) throws CSMException;

    /**
     * The storage system is identified by its box element id, not by a connection.
     */
    ServerMappingResult removeStorageSystem(String boxElementID) throws CSMException;

    Collection <StorageSystem> getStorageSystemsWithRemoteInfo() throws CSMException;
}
