/*
 * Stands in for an XIV hardware client when no XIV client is available, so every storage operation
 * answers with an error instead of reaching hardware. Each command method calls the private fail
 * helper. That helper builds a new CommandResult from a fixed message key, with the stored name as
 * its one insert. Query methods copy that key and those inserts into their own result type, so
 * callers still receive the type the interface declares. No method reads its arguments, so the
 * outcome is the same for any input, including null or empty collections; the only state is the
 * name set once in the constructor.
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
 * No method here throws on its own, so a caller learns that the client is missing only by checking
 * the message key of the returned result; getXivClient and resetBoxIDandName are the only members
 * that do not hand back that error.
 */
public class XIVHardwareClientNoClient
  implements IXIVHardwareClient
{
  /**
   * Used only as the single message insert; being final, it gives every result from one instance
   * the same insert.
   */
  private final String name;

  /**
   * The name is stored without any check, so a null name becomes a null insert in every error
   * result.
   */
  public XIVHardwareClientNoClient(String name)
  {
    this.name = name;
  }

  /**
   * Returns null instead of a client, so code that calls methods on the returned value gets a
   * NullPointerException unless it checks for null first.
   */
  public XIVClient getXivClient() {
    return null;
  }

  // Without a client every operation ends in the same error result naming this box.
  private CommandResult fail() {
    // A new result is built on each call, so two callers never share one result object; with name
    // "boxA" the result has key IWNH1630E and inserts ["boxA"].
    return new CommandResult("IWNH1630E", new String[] { this.name });
  }

  public XIVQueryTimeResult queryTimeForXIV()
  {
    CommandResult result = fail();
    // The time result is built from the key and inserts of the generic failure, the same pattern
    // that each typed query below follows so the error reaches callers that only read the specific
    // result type.
    return new XIVQueryTimeResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult addVolumes(XIVConsistencyGroup group, Collection<String> volumes)
  {
    // Neither the group nor the volume names are read, so nothing is added even when the
    // collection is empty or null.
    return fail();
  }

  public CommandResult createConsistencyGroup(XIVConsistencyGroup group, String poolName)
  {
    return fail();
  }

  public CommandResult deleteConsistencyGroup(XIVConsistencyGroup group)
  {
    return fail();
  }

  public CommandResult deleteSnapshot(Collection<String> volumes)
  {
    // The failure comes back whatever the volume list holds; no snapshot is touched.
    return fail();
  }

  public QueryConsistencyGroupResult queryConsistencyGroup(XIVConsistencyGroup group)
  {
    CommandResult result = fail();
    // Wraps the failure in the plain consistency group result type, so callers reading its message
    // key see IWNH1630E rather than group data.
    return new QueryConsistencyGroupResult(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryConsistencyGroupsResults queryConsistencyGroups(String serial)
  {
    CommandResult result = fail();
    // The serial is ignored, so each serial, valid or not, yields the same error naming this box.
    return new XIVQueryConsistencyGroupsResults(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryVolumeResult queryVolumes(XIVConsistencyGroup group)
  {
    CommandResult result = fail();
    return new XIVQueryVolumeResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult removeVolumes(XIVConsistencyGroup group, Collection<String> volumes)
  {
    return fail();
  }

  public CommandResult changeSnapGroupDeletionPriority(XIVSnapGroup snapGroup, XIVDeletionPriority priority)
  {
    // The priority argument has no effect; any value gives the same error result.
    return fail();
  }

  public CommandResult createSnapGroup(XIVConsistencyGroup group)
  {
    return fail();
  }

  public CommandResult createSnapGroup(XIVConsistencyGroup group, XIVSnapGroup snapGroup)
  {
    // This overload behaves exactly like the single-argument createSnapGroup, since the extra snap
    // group argument is not read either.
    return fail();
  }

  public CommandResult deleteSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult disbandSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult duplicateSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult lockSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult overwriteSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public XIVQuerySnapGroupResult querySnapGroups(XIVConsistencyGroup group)
  {
    CommandResult result = fail();
    return new XIVQuerySnapGroupResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult renameSnapGroup(XIVSnapGroup snapGroup, String newName)
  {
    return fail();
  }

  public CommandResult restoreSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult restoreSnapGroup(XIVSnapGroup source, XIVSnapGroup target)
  {
    // Source and target are not compared or checked; even the same snap group passed twice gives
    // the error.
    return fail();
  }

  public CommandResult unlockSnapGroup(XIVSnapGroup snapGroup)
  {
    return fail();
  }

  public CommandResult activateConsistencyGroupMirror(String group, String target)
  {
    // Mirror commands from here on take the target box as a string but never use it, so no remote
    // system is contacted.
    return fail();
  }

  public CommandResult activateVolumeMirror(String volName, String target)
  {
    return fail();
  }

  public CommandResult activateVolumeMirrors(Collection<String> volumeNames, String target)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupMirrorDesignation(String group, String target)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupMirrorRole(String group, XIVMirrorRole role, String target)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupRPO(String cgName, int rpo)
  {
    // The rpo value is ignored, so zero, negative or very large values all produce the same
    // failure instead of a range error.
    return fail();
  }

  public CommandResult changeScheduleInterval(String scheduleName, int intervalTime)
  {
    return fail();
  }

  public CommandResult changeVolumeDesignations(Collection<String> volNames, String target)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorRPO(String volName, int rpo)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorRole(String volName, XIVMirrorRole role)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorRoles(Collection<String> volumeNames, XIVMirrorRole role, String target)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorSchedule(String volName, String schedule)
  {
    return fail();
  }

  public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo, String primaryScheduleName, String secondaryScheduleName)
  {
    // None of the six arguments are checked, including the two schedule names, so a missing
    // schedule is never reported; only the no-client error is.
    return fail();
  }

  public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo, String sourceScheduleName, String targetScheduleName)
  {
    return fail();
  }

  public CommandResult createConsistencyGroupMirror(String source, String target, String targetBox)
  {
    return fail();
  }

  public CommandResult createSchedule(String scheduleName, int intervalTime)
  {
    return fail();
  }

  public CommandResult createVolumeMirror(String source, String target, String targetBox)
  {
    return fail();
  }

  public CommandResult createVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox)
  {
    return fail();
  }

  public CommandResult deactivateConsistencyGroupMirror(String group, String target)
  {
    return fail();
  }

  public CommandResult deactivateVolumeMirror(String volName, String target)
  {
    return fail();
  }

  public CommandResult deactivateVolumeMirrors(Collection<String> volumeNames, String target)
  {
    return fail();
  }

  public CommandResult deleteCGMirror(String group, String target)
  {
    return fail();
  }

  public CommandResult deleteCGMirror(String group, boolean forceOnSlave, String target)
  {
    // The forceOnSlave flag does not change the result; true and false both return the error
    // naming this box.
    return fail();
  }

  public CommandResult deleteSchedule(String scheduleName)
  {
    return fail();
  }

  public CommandResult deleteVolumeMirror(String volName, String target)
  {
    return fail();
  }

  public CommandResult deleteVolumeMirror(String volName, boolean forceOnSlave, String target)
  {
    return fail();
  }

  public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, String target)
  {
    return fail();
  }

  public CommandResult deleteVolumeMirrors(Collection<String> volumeNames, boolean forceOnSlave, String target)
  {
    return fail();
  }

  public XIVQueryMirrorResult queryConsistencyGroupMirror(String group)
  {
    CommandResult result = fail();
    return new XIVQueryMirrorResult(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryMirrorResult queryVolumeMirror(String mirror)
  {
    CommandResult result = fail();
    return new XIVQueryMirrorResult(result.getMsgKey(), result.getInserts());
  }

  public RelationshipResult queryRemoteCopyRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets)
  {
    CommandResult result = fail();
    // The source and target arrays are never read, so null arrays or arrays of unequal length
    // return the same error rather than throwing.
    return new RelationshipResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult formatVolume(String volumeName)
  {
    return fail();
  }

  public CommandResult formatVolumes(Collection<String> volumeNames)
  {
    return fail();
  }

  public XIVQuerySnapshotResult querySnapshots(String volumeName)
  {
    CommandResult result = fail();
    // Wrapping the failure in the snapshot result type gives callers an error in place of a
    // snapshot list for any volume name.
    return new XIVQuerySnapshotResult(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryVolumeResult queryVolumes()
  {
    CommandResult result = fail();
    return new XIVQueryVolumeResult(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryVolumeResult queryVolumesByPool(String poolName)
  {
    CommandResult result = fail();
    // The pool name is not used, so every pool gives the same result as the unfiltered
    // queryVolumes above.
    return new XIVQueryVolumeResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult unlockVolumes(Collection<String> volumeNames)
  {
    return fail();
  }

  /**
   * Left empty because this class keeps no box ID or name other than the final name field, which
   * cannot be reset.
   */
  public void resetBoxIDandName()
  {
  }

  public CommandResult createConsistencyGroupHyperswap(String sourceCG, String targetCG, String targetBox)
  {
    // HyperSwap methods follow the same rule as the mirror methods: every argument is ignored and
    // the generic failure is returned.
    return fail();
  }

  public CommandResult activateConsistencyGroupHyperswap(String group)
  {
    return fail();
  }

  public CommandResult deactivateConsistencyGroupHyperswap(String group)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupHyperswapRole(String group, XIVMirrorRole role, String target)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupHyperswapDesignation(String group)
  {
    return fail();
  }

  public CommandResult switchConsistencyGroupHyperswapRole(String group)
  {
    return fail();
  }

  public CommandResult convertConsistencyGroupHyperswapToMirror(String group)
  {
    return fail();
  }

  public CommandResult convertConsistencyGroupMirrorToHyperswap(String group)
  {
    return fail();
  }

  public CommandResult deleteCGHyperswap(String group)
  {
    return fail();
  }

  public CommandResult deleteCGHyperswap(String group, boolean forceOnSlave)
  {
    // As with the mirror deletes, the force flag makes no difference to the result.
    return fail();
  }

  public CommandResult createVolumeHyperswap(Collection<String> volumeNames, Collection<String> targetVolumeNames, String targetBox)
  {
    return fail();
  }

  public CommandResult activateVolumeHyperswap(String volName)
  {
    return fail();
  }

  public CommandResult activateVolumeHyperswap(Collection<String> volumeNames)
  {
    // The collection overload behaves the same as the single-volume overload above it.
    return fail();
  }

  public CommandResult deactivateVolumeHyperswap(String volName)
  {
    return fail();
  }

  public CommandResult deactivateVolumeHyperswap(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult changeVolumeHyperswapRole(String volName, XIVMirrorRole role)
  {
    return fail();
  }

  public CommandResult changeVolumeHyperswapDesignation(Collection<String> volNames)
  {
    return fail();
  }

  public CommandResult changeVolumeHyperswapRole(Collection<String> volumeNames, XIVMirrorRole role, String target)
  {
    return fail();
  }

  public CommandResult switchVolumeHyperswapRole(Collection<String> volumesNames)
  {
    return fail();
  }

  public CommandResult convertVolumeHyperswapToMirror(Collection<String> volName)
  {
    return fail();
  }

  public CommandResult convertVolumeMirrorToHyperswap(Collection<String> volName)
  {
    return fail();
  }

  public CommandResult deleteVolumeHyperswap(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult deleteVolumeHyperswap(Collection<String> volumeNames, boolean forceOnSlave)
  {
    return fail();
  }

  public XIVQueryMirrorResult queryConsistencyGroupHyperswap(String group)
  {
    CommandResult result = fail();
    // A HyperSwap query returns the mirror result type, filled only with the failure key and
    // inserts.
    return new XIVQueryMirrorResult(result.getMsgKey(), result.getInserts());
  }

  public XIVQueryMirrorResult queryVolumeHyperswap(String volumeName)
  {
    CommandResult result = fail();
    return new XIVQueryMirrorResult(result.getMsgKey(), result.getInserts());
  }

  public RelationshipResult queryHyperswapRelationships(XIVVolumeIdentification[] sources, XIVVolumeIdentification[] targets)
  {
    CommandResult result = fail();
    // Like queryRemoteCopyRelationships, the arrays are not read and the typed result carries only
    // the error.
    return new RelationshipResult(result.getMsgKey(), result.getInserts());
  }

  public CommandResult defineConsistencyGroupMultisite(String group)
  {
    // Multisite define, activate and register methods return the same failure for any group or
    // volume name.
    return fail();
  }

  public CommandResult defineVolumeMultisite(String volName)
  {
    return fail();
  }

  public CommandResult activateConsistencyGroupMultisite(String group)
  {
    return fail();
  }

  public CommandResult activateVolumeMultisite(String volName)
  {
    return fail();
  }

  public CommandResult registerStandbyConsistencyGroupMultisite(String group)
  {
    return fail();
  }

  public CommandResult registerStandbyVolumeMultisite(String volName)
  {
    return fail();
  }

  public CommandResult defineVolumesMultisite(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult activateVolumesMultisite(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult registerStandyVolumesMultisite(Collection<String> volumeNames)
  {
    // The volume names are ignored, so an empty collection still produces the error rather than a
    // no-op success.
    return fail();
  }

  public CommandResult deleteCGMultisite(String group)
  {
    return fail();
  }

  public CommandResult deleteCGMultisite(String group, boolean force)
  {
    return fail();
  }

  public CommandResult deleteVolumesMultisite(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult deleteVolumesMultisite(Collection<String> volumeNames, boolean force)
  {
    // The force flag is ignored here as well.
    return fail();
  }

  public CommandResult changeConsistencyGroupMultisiteRole(String group, XIVMirrorRole role)
  {
    return fail();
  }

  public CommandResult changeVolumeMultisiteRoles(String volName, XIVMirrorRole role)
  {
    return fail();
  }

  public CommandResult changeVolumeMultisiteRoles(Collection<String> volumeNames, XIVMirrorRole role)
  {
    return fail();
  }

  public CommandResult switchConsistencyGroupMultisiteRoles(String group)
  {
    return fail();
  }

  public CommandResult switchVolumeMultisiteRoles(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult createConsistencyGroupSnapshotMirror(String group, String snapshotName, String slaveSnapshotName)
  {
    // Neither snapshot name is read, so duplicate or empty names produce no separate error.
    return fail();
  }

  public CommandResult createVolumeSnapshotMirror(Collection<String> volumesNames, String snapshotName, String slaveSnapshotName)
  {
    return fail();
  }

  public CommandResult cancelConsistencyGroupSnapshotMirror(String group)
  {
    return fail();
  }

  public CommandResult cancelVolumeSnapshotMirror(Collection<String> volumeNames)
  {
    return fail();
  }

  public CommandResult createAsyncConsistencyGroupMirror(String source, String target, String targetBox, int rpo, String primaryScheduleName, String secondaryScheduleName, boolean multisite)
  {
    // This overload differs from the earlier createAsyncConsistencyGroupMirror only by the
    // multisite flag, which is ignored, so both overloads return the same failure.
    return fail();
  }

  public CommandResult createAsyncVolumeMirrors(Collection<String> source, Collection<String> target, String targetBox, int rpo, String sourceScheduleName, String targetScheduleName, boolean multisite)
  {
    return fail();
  }

  public CommandResult createConsistencyGroupHyperswap(String sourceCG, String targetCG, String targetBox, boolean multisite)
  {
    // The multisite flag has no effect; the result matches the three-argument
    // createConsistencyGroupHyperswap.
    return fail();
  }

  public CommandResult createVolumeHyperswap(Collection<String> volumeNames, Collection<String> targetNames, String targetBox, boolean multisite)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorSchedule(String volName, String schedule, String targetBox)
  {
    return fail();
  }

  public CommandResult changeVolumeMirrorRPO(String volName, int rpo, String target)
  {
    // The extra target argument changes nothing, so this overload returns what the two-argument
    // changeVolumeMirrorRPO returns.
    return fail();
  }

  public CommandResult changeConsistencyGroupMirrorSchedule(String cgName, String schedule, String target)
  {
    return fail();
  }

  public CommandResult changeConsistencyGroupRPO(String cgName, int rpo, String target)
  {
    // Like the two-argument changeConsistencyGroupRPO, the rpo and target values are ignored and
    // only the no-client error comes back.
    return fail();
  }
}
