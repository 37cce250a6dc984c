/*
 * Declares the consistency group operations of a device: create and delete a group, add or remove
 * a volume, and list all groups or those for one name.
 */
package com.ibm.replication.hw.xiv.cg;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Consistency groups of a device and their volumes.
 */
public interface ConsistencyGroupService {

    String createConsistencyGroup(String cgName, String poolName) throws XIVException;

    String deleteConsistencyGroup(String cgName) throws XIVException;

    String addVolume(String cgName, String volumeName) throws XIVException;

    /**
     * Only the volume is named, not the group it leaves.
     */
    String removeVolume(String volumeName) throws XIVException;

    Collection<ConsistencyGroup> getConsistencyGroups() throws XIVException;

    Collection<ConsistencyGroup> getConsistencyGroups(String cgName) throws XIVException;
}
