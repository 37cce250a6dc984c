package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * XIV Remote Mirroring Functional Services.
 */
public interface RemoteMirroringService {
	
	/**
	 * Constant for a successful command response, shared by every implementation and caller of
	 * this interface.
	 */
	public static final String CMD_SUCCESS = "SUCCESS";
	
	/**
	 * Activate a mirror relationship
	 * 
	 * @param mirrorScope
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String activateMirror(MirrorScope mirrorScope, String target) throws XIVException;
	
	/**
	 * Change the designation of a mirror relationship
	 * 
	 * @param mirrorScope
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */	
	public String changeDesignation(MirrorScope mirrorScope, String target) throws XIVException;
	
	/**
	 * Change the designation of a mirror relationship
	 * 
	 * @param mirrorScope
	 * @param designation
	 * @param target
	 * @see Designation
	 * @return command response
	 * @throws XIVException
	 */	
	public String changeDesignation(MirrorScope mirrorScope, Designation designation, String target) throws XIVException;

	/**
	 * Change roles of a mirror relationship
	 * 
	 * @param mirrorScope
	 * @return command response
	 * @throws XIVException
	 */
	public String changeRoles(MirrorScope mirrorScope) throws XIVException;

	/**
	 * Change roles of a mirror relationship
	 * 
	 * @param mirrorScope
	 * @param role
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String changeRoles(MirrorScope mirrorScope, Role role, String target) throws XIVException;
	
	/**
	 * Creates a mirror relationship using the provided mirror object.
	 * @param mirror
	 * @return command response
	 * @throws XIVException
	 */
	public String createMirror(Mirror mirror) throws XIVException;
	
	/**
	 * Deactivate a mirror relationship
	 * 
	 * @param volumes
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String deactivateMirror(Collection<VolumeScope> volumes, String target) throws XIVException;
	
	/**
	 * Deactivate a mirror relationship
	 * 
	 * @param mirror
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String deactivateMirror(MirrorScope mirror, String target) throws XIVException;
	
	/**
	 * Deletes the mirror of the specified type
	 * @param mirrorScope
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String deleteMirror(MirrorScope mirrorScope, String target) throws XIVException;
	
	
	/**
	 * Deletes the mirror of the specified type
	 * @param mirrorScope
	 * @param forceOnSlave
	 * @param target
	 * @return command response
	 * @throws XIVException 
	 */
	public String deleteMirror(MirrorScope mirrorScope, boolean forceOnSlave, String target) throws XIVException;
	
	/**
	 * Switch roles of this mirror relationship.
	 * 
	 * @param mirrorScope
	 * @return command response
	 * @throws XIVException
	 */
	public String switchRoles(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * List Current Mirrors
	 * 
	 * @return A collection of all mirror relationships.
	 * @see Mirror
	 * @throws XIVException
	 */
	public Collection<MirrorStatus> getMirrors() throws XIVException;
	
	/**
	 * List Mirror for the given mirror scope
	 * 
	 * @param mirrorScope
	 * @return A collection of all mirror relationships for the given mirror scope, or null if there are none
	 * @throws XIVException
	 */
	public Collection<MirrorStatus> getMirror(MirrorScope mirrorScope) throws XIVException;
	
	
	/**
	 * List mirrors of the given type
	 * @param type mirror type to list
	 * @return A collection of all mirror relationships of this type.
	 * @see Mirror
	 * @see MirrorObject
	 * @throws XIVException
	 */
	public Collection<MirrorStatus> getMirrorsByType(MirrorObject type) throws XIVException;
	
	
	/**
	 * Cancel the snapshot mirror associated with the specified mirror scope.
	 * @param mirrorScope
	 * @return command response
	 * @throws XIVException
	 */
	public String cancelSnapshotMirror(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Create a mirror for a specific snapshot
	 * @param mirrorScope
	 * @param snapshotName
	 * @param slaveSnapshotName
	 * @return command response
	 * @throws XIVException
	 */
	public String createSnapshotMirror(MirrorScope mirrorScope, String snapshotName, String slaveSnapshotName) throws XIVException;
	
	/**
	 * Create a mirror for a specific snapshot with deletion priorities
	 * @param mirrorScope
	 * @param snapshotName
	 * @param slaveSnapshotName
	 * @return command response
	 * @throws XIVException
	 * @param deletePriority
	 * @param slaveDeletePriority*/
	public String createSnapshotMirror(MirrorScope mirrorScope, String snapshotName, String slaveSnapshotName, int deletePriority, int slaveDeletePriority) throws XIVException;
	
	/**
	 * Change the current RPO for the specified mirror using the current configuration.
	 * @param mirrorScope
	 * @return command response
	 * @throws XIVException
	 */
	public String changeRpo(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Change the local and remote RPO for the specified mirror relationship.
	 * 
	 * @param mirrorScope
	 * @param localRpo
	 * @param remoteRpo
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String changeRpo(MirrorScope mirrorScope, int localRpo, int remoteRpo, String target) throws XIVException;	
	
	/**
	 * Change the remote RPO schedule for the specified mirror scope.
	 * 
	 * @param mirrorScope
	 * @param remoteScheduleName
	 * @return command response
	 * @throws XIVException
	 */
	public String changeRemoteSchedule(MirrorScope mirrorScope, String remoteScheduleName) throws XIVException;	
	
	/**
	 * Change the RPO schedule for the specified mirror scope.
	 * 
	 * @param mirrorScope
	 * @param scheduleName
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String changeSchedule(MirrorScope mirrorScope, String scheduleName, String target) throws XIVException;
	
	/**
	 * Get past sync jobs for a given mirror
	 * 
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public Collection<PastSyncJob> getPastSyncJobs(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Set threshold for replication lag
	 * 
	 * @param rpoThreshold
	 * @return command response
	 * @throws XIVException
	 */	
	public String setRpoThreshold(RpoThreshold rpoThreshold) throws XIVException;
	
	/**
	 * Get replication lag critical and warning threshold
	 * 
	 * @return
	 * @throws XIVException
	 */
	public Collection<RpoThreshold> getRpoThreshold() throws XIVException;
	
	/**
	 * Deletes a schedule from the schedule list
	 * @param scheduleName
	 * @return command response
	 * @throws XIVException
	 */
	public String deleteSchedule(String scheduleName) throws XIVException;

	/**
	 * Renames a schedule in the schedule list
	 * @param currentScheduleName
	 * @param newScheduleName
	 * @return
	 * @throws XIVException
	 */
	public String renameSchedule(String currentScheduleName, String newScheduleName) throws XIVException;
	
	/**
	 * Changes the interval of a schedule
	 * @param scheduleName
	 * @param interval
	 * @return
	 * @throws XIVException
	 */
	public String changeScheduleInterval(String scheduleName, Interval interval) throws XIVException;
	
	/**
	 * Creates a new schedule
	 * @param scheduleName
	 * @return
	 * @throws XIVException
	 */
	public String createSchedule(String scheduleName) throws XIVException;
	
	/**
	 * Creates a new schedule with an interval
	 * @param scheduleName
	 * @param interval
	 * @return
	 * @throws XIVException
	 */
	public String createSchedule(String scheduleName, Interval interval) throws XIVException;
	
	/**
	 * Get all of the schedules
	 * @return
	 * @throws XIVException
	 */
	public Collection<Schedule> getSchedules() throws XIVException;
	
	/**
	 * Gets a particular schedule
	 * @param scheduleName
	 * @return
	 * @throws XIVException
	 */
	public Collection<Schedule> getSchedule(String scheduleName) throws XIVException;
	
	/**
	 * Get all sync jobs
	 * @return
	 * @throws XIVException
	 */
	public Collection<SyncJob> getSyncJobs() throws XIVException;
	
	/**
	 * Get the sync jobs for the given mirror scope
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public Collection<SyncJob> getSyncJob(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Creates a Ha Configuration between the source and target peers.
	 * @param ha
	 * @return command response
	 * @throws XIVException
	 */
	public String createHa(Mirror ha) throws XIVException;
	
	/**
	 * Remove the ha relationship of the given mirror scope.
	 * @param mirrorScope
	 * @return command response
	 * @throws XIVException
	 */
	public String deleteHa(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Remove the ha relationship of the given mirror scope.
	 * 
	 * @param mirrorScope
	 * @param forceOnSlave
	 * @return command response
	 * @throws XIVException
	 */
	public String deleteHa(MirrorScope mirrorScope, boolean forceOnSlave) throws XIVException;
	
	/**
	 * Change the roles of a volume Ha mirror without naming a role or target; the implementation
	 * forwards null for both to the three-argument form.
	 */
	public String haChangeRoles(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Change the roles of a volume Ha mirror.
	 * 
	 * @param mirrorScope
	 * @param role
	 * @param target
	 * @return command response
	 * @throws XIVException
	 */
	public String haChangeRoles(MirrorScope mirrorScope, Role role, String target) throws XIVException;
	
	/**
	 * Switch the roles of the ha relationship
	 * 
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String haSwitchRoles(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Activate the ha relationship
	 * 
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String activateHa(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Deactivate the ha relationship
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String deactivateHa(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Deactivate the ha relationship
	 * @param volumeNames
	 * @return
	 * @throws XIVException
	 */
	public String deactivateHa(Collection<VolumeScope> volumeNames) throws XIVException;
	
	/**
	 * Changes the designation of the mirror
	 * 
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String haChangeDesignation(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Changes the designation of the mirror
	 * 
	 * @param mirrorScope
	 * @param designation
	 * @return
	 * @throws XIVException
	 */
	public String haChangeDesignation(MirrorScope mirrorScope, Designation designation) throws XIVException;
	
	/**
	 * Restore availability
	 * 
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String haRestoreAvailability(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Convert volume ha to mirror
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String haConvertToMirror(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Convert mirror to volume ha
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String mirrorConvertToHa(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Return the current ha configuration
	 * @return
	 * @throws XIVException
	 */
	public Collection<HaStatus> getHaStatus() throws XIVException;
	
	/**
	 * Return the ha configurations of the given type
	 * @param type
	 * @return
	 */
	public Collection<HaStatus> getHaStatusByType(MirrorObject type) throws XIVException;
	
	/**
	 * Return the ha status for the given mirror scope: the first entry when several are listed, or
	 * null when there are none. Unlike getMirror, this returns a single status rather than a
	 * collection.
	 */
	public HaStatus getHaStatus(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Define a multisite configuration.
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String defineMultisite(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Activate a multisite configuration.
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String activateMultisite(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Register standby array for multisite configuration.
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String registerStandbyForMultisite(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Delete multisite configuration.
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String deleteMultisite(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Delete multisite configuration.
	 * @param mirrorScope
	 * @param force
	 * @return
	 * @throws XIVException
	 */
	public String deleteMultisite(MirrorScope mirrorScope, boolean force) throws XIVException;
	
	/**
	 * Change Multisite roles
	 * @param mirrorScope
	 * @param role
	 * @return
	 * @throws XIVException
	 */
	public String multisiteChangeRoles(MirrorScope mirrorScope, Role role) throws XIVException;
	
	/**
	 * Switch multisite roles
	 * @param mirrorScope
	 * @return
	 * @throws XIVException
	 */
	public String multisiteSwitchRoles(MirrorScope mirrorScope) throws XIVException;
	
	/**
	 * Switch multisite roles with optional verify standby
	 * @param mirrorScope
	 * @param verifyStandby
	 * @return
	 * @throws XIVException
	 */
	public String multisiteSwitchRoles(MirrorScope mirrorScope, boolean verifyStandby) throws XIVException;
	
}
