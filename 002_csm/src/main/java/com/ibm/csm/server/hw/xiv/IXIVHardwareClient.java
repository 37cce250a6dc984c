/*
 * Lists the operations a client for one XIV box must provide: consistency group membership, snap
 * groups, mirrors, hyperswap pairs, multisite setups, snapshot mirrors, volume formatting and
 * volume queries. Commands return a CommandResult, and queries return a result type specific to
 * what they ask. Many operations come in both a single-name form and a collection form. Several
 * have overloads that add a target, a force-on-slave flag or a multisite flag.
 */
package com.ibm.csm.server.hw.xiv;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryTimeResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import com.ibm.replication.hw.xiv.XIVClient;
import java.util.Collection;

/**
 * The commands and queries that the XIV drivers and the XIV manager send to one XIV box.
 */
public interface IXIVHardwareClient
{
  /**
   * Exposes the replication-library client behind this box client; ConnectionEventUtils reads the
   * product id through it.
   */
  public XIVClient getXivClient();

  public XIVQueryTimeResult queryTimeForXIV();

  /**
   * Membership changes take the group object plus the volume names as strings; removeVolumes at
   * 478 has the same shape.
   */
  public CommandResult addVolumes(XIVConsistencyGroup group, Collection<String> volumes);

  /**
   * Creation needs a pool name alongside the group.
   */
  public CommandResult createConsistencyGroup(XIVConsistencyGroup group, String poolName);

  public CommandResult deleteConsistencyGroup(XIVConsistencyGroup group);

  public CommandResult deleteSnapshot(Collection<String> volumes);

  public QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group);

  /**
   * Unlike queryConsistencyGroup, which takes a group, this query takes a serial string and
   * returns the plural result type.
   */
  public XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial);

  public XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group);

  public CommandResult removeVolumes(XIVConsistencyGroup group, Collection<String> volumes);

  /**
   * Snap group operations from here to unlockSnapGroup each take an XIVSnapGroup; only creation
   * starts from a consistency group.
   */
  public CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup, XIVDeletionPriority priority);

  /**
   * There are two creation overloads: one takes only the consistency group, and one also passes
   * the snap group.
   */
  public CommandResult createSnapGroup(XIVConsistencyGroup group);

  public CommandResult createSnapGroup(XIVConsistencyGroup group, XIVSnapGroup snapGroup);

  public CommandResult deleteSnapGroup(XIVSnapGroup snapGroup);

  public CommandResult disbandSnapGroup(XIVSnapGroup snapGroup);

  public CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup);

  public CommandResult lockSnapGroup(XIVSnapGroup snapGroup);

  public CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup);

  public XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group);

  public CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName);

  public CommandResult restoreSnapGroup(XIVSnapGroup snapGroup);

  /**
   * This restore overload names both a source and a target snap group; the one-argument form names
   * only one.
   */
  public CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target);

  public CommandResult unlockSnapGroup(XIVSnapGroup snapGroup);

  /**
   * Mirror operations name groups and volumes by string rather than by XIVConsistencyGroup, and
   * most also take a target string.
   */
  public CommandResult activateConsistencyGroupMirror(String group, String target);

  public CommandResult activateVolumeMirror(String volName, String target);

  public CommandResult activateVolumeMirrors(Collection<String> volumeNames, String target);

  public CommandResult changeConsistencyGroupMirrorDesignation(String group, String target);

  public CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role, String target);

  /**
   * The schedule and RPO changes have overloads at 688 to 694 that add a target argument.
   */
  public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule);

  public CommandResult changeConsistencyGroupRPO(String cgName, int rpo);

  /**
   * Schedules are referred to by name, with an int interval; createSchedule at 538 takes the same
   * pair.
   */
  public CommandResult changeScheduleInterval(String scheduleName, int intervalTime);

  public CommandResult changeVolumeDesignations(Collection<String> volNames, String target);

  public CommandResult changeVolumeMirrorRPO(String volName, int rpo);

  public CommandResult changeVolumeMirrorRole(String volName, XIVMirrorRole role);

  public CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames, XIVMirrorRole role, String target);

  public CommandResult changeVolumeMirrorSchedule(String volName, String schedule);

  /**
   * Async creation takes an int RPO plus two schedule names, primary before secondary; the
   * overload at 680 adds a multisite flag.
   */
  public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo, String primaryScheduleName, String secondaryScheduleName);

  public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo, String sourceScheduleName, String targetScheduleName);

  /**
   * Sync mirror creation takes only the source, the target and the target box, with no RPO or
   * schedules.
   */
  public CommandResult createConsistencyGroupMirror(String source, String target, String targetBox);

  public CommandResult createSchedule(String scheduleName, int intervalTime);

  public CommandResult createVolumeMirror(String source, String target, String targetBox);

  public CommandResult createVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox);

  public CommandResult deactivateConsistencyGroupMirror(String group, String target);

  public CommandResult deactivateVolumeMirror(String volName, String target);

  public CommandResult deactivateVolumeMirrors(Collection<String> volumeNames, String target);

  /**
   * Each delete comes in a form without and a form with a forceOnSlave flag; the volume deletes at
   * 556 to 562 follow the same pattern.
   */
  public CommandResult deleteCGMirror(String group, String target);

  public CommandResult deleteCGMirror(String group, boolean forceOnSlave, String target);

  public CommandResult deleteSchedule(String scheduleName);

  public CommandResult deleteVolumeMirror(String volName, String target);

  public CommandResult deleteVolumeMirror(String volName, boolean forceOnSlave, String target);

  public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, String target);

  public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave, String target);

  /**
   * Mirror queries return XIVQueryMirrorResult, the same type the hyperswap queries at 630 and 632
   * return.
   */
  public XIVQueryMirrorResult queryConsistencyGroupMirror(String group);

  public XIVQueryMirrorResult queryVolumeMirror(String mirror);

  /**
   * Takes two arrays of volume identifications, sources and targets; queryHyperswapRelationships
   * at 634 has the same shape.
   */
  public RelationshipResult queryRemoteCopyRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets);

  public CommandResult formatVolume(String volumeName);

  public CommandResult formatVolumes(Collection<String> volumeNames);

  public XIVQuerySnapshotResult querySnapshots(String volumeName);

  /**
   * This query takes no arguments; other overloads narrow it by consistency group (476) or by pool
   * (578).
   */
  public XIVQueryVolumeResult queryVolumes();

  public XIVQueryVolumeResult queryVolumesByPool(String poolName);

  public CommandResult unlockVolumes(Collection<String> volumeNames);

  /**
   * Returns nothing, unlike the command methods around it.
   */
  public void resetBoxIDandName();

  /**
   * Hyperswap operations start here; the group operations take a name string, and most of the
   * volume operations take collections.
   */
  public CommandResult createConsistencyGroupHyperswap(String sourceCG, String targetCG, String targetBox);

  public CommandResult activateConsistencyGroupHyperswap(String group);

  public CommandResult deactivateConsistencyGroupHyperswap(String group);

  public CommandResult changeConsistencyGroupHyperswapRole(String group, XIVMirrorRole role, String target);

  public CommandResult changeConsistencyGroupHyperswapDesignation(String group);

  public CommandResult switchConsistencyGroupHyperswapRole(String group);

  public CommandResult convertConsistencyGroupHyperswapToMirror(String group);

  public CommandResult convertConsistencyGroupMirrorToHyperswap(String group);

  public CommandResult deleteCGHyperswap(String group);

  /**
   * As with mirrors, the hyperswap delete comes in forms without and with forceOnSlave; the volume
   * form is at 626 and 628.
   */
  public CommandResult deleteCGHyperswap(String group, boolean forceOnSlave);

  public CommandResult createVolumeHyperswap(Collection<String> volumeNames, Collection<String> targetVolumeNames, String targetBox);

  public CommandResult activateVolumeHyperswap(String volName);

  public CommandResult activateVolumeHyperswap(Collection<String> volumeNames);

  public CommandResult deactivateVolumeHyperswap(String volName);

  public CommandResult deactivateVolumeHyperswap(Collection<String> volumeNames);

  public CommandResult changeVolumeHyperswapRole(String volName, XIVMirrorRole role);

  public CommandResult changeVolumeHyperswapDesignation(Collection<String> volNames);

  public CommandResult changeVolumeHyperswapRole(Collection<String> volumeNames, XIVMirrorRole role, String target);

  public CommandResult switchVolumeHyperswapRole(Collection<String> volumesNames);

  public CommandResult convertVolumeHyperswapToMirror(Collection<String> volName);

  public CommandResult convertVolumeMirrorToHyperswap(Collection<String> volName);

  public CommandResult deleteVolumeHyperswap(Collection<String> volumeNames);

  public CommandResult deleteVolumeHyperswap(Collection<String> volumeNames, boolean forceOnSlave);

  public XIVQueryMirrorResult queryConsistencyGroupHyperswap(String group);

  public XIVQueryMirrorResult queryVolumeHyperswap(String volumeName);

  public RelationshipResult queryHyperswapRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets);

  /**
   * Multisite operations define, activate and register standby setups, for a group or for volumes,
   * singly or in bulk.
   */
  public CommandResult defineConsistencyGroupMultisite(String group);

  public CommandResult defineVolumeMultisite(String volName);

  public CommandResult activateConsistencyGroupMultisite(String group);

  public CommandResult activateVolumeMultisite(String volName);

  public CommandResult registerStandbyConsistencyGroupMultisite(String group);

  public CommandResult registerStandbyVolumeMultisite(String volName);

  public CommandResult defineVolumesMultisite(Collection<String> volumeNames);

  public CommandResult activateVolumesMultisite(Collection<String> volumeNames);

  public CommandResult registerStandyVolumesMultisite(Collection<String> volumeNames);

  public CommandResult deleteCGMultisite(String group);

  /**
   * The multisite deletes add a plain force flag rather than forceOnSlave.
   */
  public CommandResult deleteCGMultisite(String group, boolean force);

  public CommandResult deleteVolumesMultisite(Collection<String> volumeNames);

  public CommandResult deleteVolumesMultisite(Collection<String> volumeNames, boolean force);

  public CommandResult changeConsistencyGroupMultisiteRole(String group, XIVMirrorRole role);

  public CommandResult changeVolumeMultisiteRoles(String volName, XIVMirrorRole role);

  public CommandResult changeVolumeMultisiteRoles(Collection<String> volumeNames, XIVMirrorRole role);

  public CommandResult switchConsistencyGroupMultisiteRoles(String group);

  public CommandResult switchVolumeMultisiteRoles(Collection<String> volumeNames);

  /**
   * Snapshot mirror creation passes both the snapshot name and the slave snapshot name; the cancel
   * calls at 676 and 678 take only the group or the volumes.
   */
  public CommandResult createConsistencyGroupSnapshotMirror(String group, String snapshotName, String slaveSnapshotName);

  public CommandResult createVolumeSnapshotMirror(Collection<String> volumesNames, String snapshotName, String slaveSnapshotName);

  public CommandResult cancelConsistencyGroupSnapshotMirror(String group);

  public CommandResult cancelVolumeSnapshotMirror(Collection<String> volumeNames);

  /**
   * These overloads repeat the async mirror and hyperswap creation methods with an added multisite
   * flag.
   */
  public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo, String primaryScheduleName, String secondaryScheduleName, boolean multisite);

  public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo, String sourceScheduleName, String targetScheduleName, boolean multisite);

  public CommandResult createConsistencyGroupHyperswap(String sourceCG, String targetCG, String targetBox, boolean multisite);

  public CommandResult createVolumeHyperswap(Collection<String> volumeNames, Collection<String> targetNames, String targetBox, boolean multisite);

  /**
   * These overloads add a target box or target to the schedule and RPO changes declared earlier.
   */
  public CommandResult changeVolumeMirrorSchedule(String volName, String schedule, String targetBox);

  public CommandResult changeVolumeMirrorRPO(String volName, int rpo, String target);

  public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule, String target);

  public CommandResult changeConsistencyGroupRPO(String cgName, int rpo, String target);
}
