package com.ibm.replication.hw.xiv.snapgroup;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Snap groups: snapshots of all volumes of a consistency group taken at one point.
 */
public interface SnapGroupService {

    /**
     * Snapshots the group; the device names the snap group.
     */
    String createSnapGroup(String cgName) throws XIVException;

    String createSnapGroup(String cgName, String snapGroupName) throws XIVException;

    String overwriteSnapGroup(String cgName, String snapGroupName) throws XIVException;

    String deleteSnapGroup(String snapGroupName) throws XIVException;

    String disbandSnapGroup(String snapGroupName) throws XIVException;

    String duplicateSnapGroup(String snapGroupName) throws XIVException;

    String duplicateSnapGroup(String snapGroupName, String newSnapGroupName) throws XIVException;

    String lockSnapGroup(String snapGroupName) throws XIVException;

    String unlockSnapGroup(String snapGroupName) throws XIVException;

    String renameSnapGroup(String snapGroupName, String newName) throws XIVException;

    /**
     * Restores the consistency group of the snap group from it.
     */
    String restoreSnapGroup(String snapGroupName) throws XIVException;

    /**
     * Restores another snap group from this one.
     */
    String restoreSnapGroup(String snapGroupName, String targetSnapGroupName) throws XIVException;

    String changeDeletePriority(String snapGroupName, int deletePriority) throws XIVException;

    Collection<SnapGroup> getSnapGroups() throws XIVException;

    Collection<SnapGroup> getSnapGroups(SnapGroupListSearchType type, String name) throws XIVException;
}
