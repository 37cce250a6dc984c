/*
 * Implements RemoteMirroringService by building one command object per call and handing it to
 * executeCommand from BaseServicesImpl. The result comes back as is, or after a small check in two
 * places. Most shorter overloads fill in default values and delegate to the fuller overload. List
 * queries return the collection typed by their command; the two lookups by scope turn an empty
 * result into null. This class keeps no state beyond the connection pool passed to its base class.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

/**
 * Implementation class for the XIV Remote Mirroring Functional Services.
 * 
 * @see RemoteMirroringService
 *
 */
public class RemoteMirroringServiceImpl extends BaseServicesImpl implements RemoteMirroringService {

	/**
	 * The pool goes only to BaseServicesImpl; this class declares no fields of its own.
	 */
	public RemoteMirroringServiceImpl(ConnectionPool pool) {
		super(pool);
	}

	@Override
	public String activateMirror(MirrorScope mirrorScope, String target) throws XIVException {
		// Each method returns what executeCommand gives back for its command; command names and
		// arguments are built inside the command classes, not here.
		return executeCommand(new ActivateMirrorCommand(mirrorScope, target));
	}

	@Override
	public String changeDesignation(MirrorScope mirrorScope, String target) throws XIVException {
		// Passes a null designation through, leaving it to ChangeDesignationCommand how a missing
		// designation is handled.
		return changeDesignation(mirrorScope, null, target);
	}
	
	@Override
	public String changeDesignation(MirrorScope mirrorScope,  Designation designation,  String target) throws XIVException {
		return executeCommand(new ChangeDesignationCommand(mirrorScope, designation, target));
	}

	@Override
	public String changeRoles(MirrorScope mirrorScope) throws XIVException {
		// Role and target are both passed as null to the three-argument overload.
		return changeRoles(mirrorScope, null, null);
	}

	@Override
	public String changeRoles(MirrorScope mirrorScope, Role role, String target) throws XIVException {
		return executeCommand(new ChangeRolesCommand(mirrorScope, role, target));
	}

	@Override
	public String createMirror(Mirror mirror) throws XIVException {
		return executeCommand(new CreateMirrorCommand(mirror));
	}
	
	@Override
	public String deactivateMirror(Collection<VolumeScope> volumes, String target) throws XIVException {
		// The two deactivateMirror overloads build the same command type, from either a collection
		// of volume scopes or one mirror scope.
		return executeCommand(new DeactivateMirrorCommand(volumes, target));
	}
	
	@Override
	public String deactivateMirror(MirrorScope mirror, String target) throws XIVException {
		return executeCommand(new DeactivateMirrorCommand(mirror, target));
	}
	
	@Override
	public String deleteMirror(MirrorScope mirrorScope, String target) throws XIVException {
		// Defaults forceOnSlave to false.
		return deleteMirror(mirrorScope, false, target);
	}
	
	@Override
	public String deleteMirror(MirrorScope mirrorScope, boolean forceOnSlave, String target) throws XIVException {
		return executeCommand(new DeleteMirrorCommand(mirrorScope, forceOnSlave, target));
	}
	
	@Override
	public String switchRoles(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new SwitchRolesCommand(mirrorScope));
	}

	@Override
	public Collection<MirrorStatus> getMirrors() throws XIVException {
		// This method sets no scope or type on the command.
		return executeCommand(new MirrorListCommand());
	}

	@Override
	public Collection<MirrorStatus> getMirror(MirrorScope mirrorScope) throws XIVException {
		// An empty result becomes null, as the interface documents, so callers must check for null
		// rather than call isEmpty.
		Collection<MirrorStatus> mirrors =  executeCommand(new MirrorListCommand(mirrorScope));
		if (mirrors.isEmpty()) {
			return null;
		} else {
			return mirrors;
		}
	}
	
	@Override
	public Collection<MirrorStatus> getMirrorsByType(MirrorObject type) throws XIVException {
		// The type must be set on the command before executeCommand runs it, because the command
		// runs only once, with whatever filter it holds at that moment.
		MirrorListCommand command = new MirrorListCommand();
		command.setMirrorObject(type);
		return executeCommand(command);
	}
	
	@Override
	public String cancelSnapshotMirror(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new CancelSnapshotMirrorCommand(mirrorScope));
	}

	@Override
	public String createSnapshotMirror(MirrorScope mirrorScope, String snapshotName, String slaveSnapshotName) throws XIVException{
		// Both delete priorities default to 0.
		return createSnapshotMirror(mirrorScope, snapshotName, slaveSnapshotName, 0, 0);
	}
	
	@Override
	public String createSnapshotMirror(MirrorScope mirrorScope, String snapshotName, String slaveSnapshotName, int deletePriority, int slaveDeletePriority) throws XIVException{
		return executeCommand(new CreateSnapshotMirrorCommand(mirrorScope, snapshotName, slaveSnapshotName, deletePriority, slaveDeletePriority));
	}
	
	@Override
	public String changeRpo(MirrorScope mirrorScope) throws XIVException {
		// Passes zero for both RPO values and a null target to the four-argument overload.
		return changeRpo(mirrorScope, 0, 0, null);
	}
	
	@Override
	public String changeRpo(MirrorScope mirrorScope, int localRpo, int remoteRpo, String target) throws XIVException {
		return executeCommand(new ChangeRpoCommand(mirrorScope, localRpo, remoteRpo, target));
	}
	
	@Override
	public String changeRemoteSchedule(MirrorScope mirrorScope, String remoteScheduleName) throws XIVException {
		return executeCommand(new ChangeRemoteScheduleCommand(mirrorScope, remoteScheduleName));
	}
	
	@Override
	public String changeSchedule(MirrorScope mirrorScope, String scheduleName, String target) throws XIVException {
		return executeCommand(new ChangeScheduleCommand(mirrorScope, scheduleName, target));
	}
	
	@Override
	public Collection<PastSyncJob> getPastSyncJobs(MirrorScope mirrorScope) throws XIVException {
		// Unlike getMirror, an empty result is returned as is rather than turned into null.
		return executeCommand(new PastSyncJobListCommand(mirrorScope));
	}

	@Override
	public String setRpoThreshold(RpoThreshold rpoThreshold) throws XIVException {
		return executeCommand(new SetRpoThresholdCommand(rpoThreshold));
	}

	@Override
	public Collection<RpoThreshold> getRpoThreshold() throws XIVException {
		return executeCommand(new RpoThresholdListCommand());
	}

	@Override
	public String deleteSchedule(String scheduleName) throws XIVException {
		return executeCommand(new DeleteScheduleCommand(scheduleName));
	}
	
	@Override
	public String renameSchedule(String currentScheduleName, String newScheduleName) throws XIVException {
		return executeCommand(new RenameScheduleCommand(currentScheduleName, newScheduleName));
	}
	
	@Override
	public String changeScheduleInterval(String scheduleName, Interval interval) throws XIVException {
		return executeCommand(new ChangeScheduleIntervalCommand(scheduleName, interval));
	}
	
	@Override
	public String createSchedule(String scheduleName) throws XIVException {
		// A schedule created without an interval gets Interval.EMPTY rather than null.
		return createSchedule(scheduleName, Interval.EMPTY);
	}
	
	@Override
	public String createSchedule(String scheduleName, Interval interval) throws XIVException {
		return executeCommand(new CreateScheduleCommand(scheduleName, interval));
	}
	
	@Override
	public Collection<Schedule> getSchedules() throws XIVException {
		return executeCommand(new ScheduleListCommand());
	}
	
	@Override
	public Collection<Schedule> getSchedule(String scheduleName) throws XIVException {
		// The result stays a collection although one name is given; it is not reduced to a single
		// Schedule or to null as getHaStatus does.
		return executeCommand(new ScheduleListCommand(scheduleName));
	}

	@Override
	public Collection<SyncJob> getSyncJobs() throws XIVException {
		return executeCommand(new SyncJobListCommand());
	}

	@Override
	public Collection<SyncJob> getSyncJob(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new SyncJobListCommand(mirrorScope));
	}

	@Override
	public String createHa(Mirror mirror) throws XIVException {
		return executeCommand(new CreateHaCommand(mirror));
	}

	@Override
	public String deleteHa(MirrorScope mirrorScope) throws XIVException {
		// Defaults forceOnSlave to false, like deleteMirror.
		return deleteHa(mirrorScope, false);
	}
	
	@Override
	public String deleteHa(MirrorScope mirrorScope, boolean forceOnSlave) throws XIVException {
		return executeCommand(new DeleteHaCommand(mirrorScope, forceOnSlave));
	}
	
	@Override
	public String haChangeRoles(MirrorScope mirrorScope) throws XIVException {
		// Role and target are both null, the same defaults that changeRoles(MirrorScope) uses.
		return haChangeRoles(mirrorScope, null, null);
	}

	@Override
	public String haChangeRoles(MirrorScope mirrorScope, Role role, String target) throws XIVException {
		return executeCommand(new HaChangeRolesCommand(mirrorScope, role, target));
	}
	
	@Override
	public String haSwitchRoles(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new HaSwitchRolesCommand(mirrorScope));
	}	
	
	@Override
	public String activateHa(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new ActivateHaCommand(mirrorScope));
	}
	
	@Override
	public String deactivateHa(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new DeactivateHaCommand(mirrorScope));
	}
	
	@Override
	public String deactivateHa(Collection<VolumeScope> volumeNames) throws XIVException {
		// Like deactivateMirror, deactivateHa accepts either one scope or a collection of volume
		// scopes.
		return executeCommand(new DeactivateHaCommand(volumeNames));
	}
	
	@Override
	public String haChangeDesignation(MirrorScope mirrorScope) throws XIVException {
		// Passes a null designation to the two-argument overload.
		return haChangeDesignation(mirrorScope, null);
	}
	
	@Override
	public String haChangeDesignation(MirrorScope mirrorScope, Designation designation) throws XIVException {
		return executeCommand(new HaChangeDesignationCommand(mirrorScope, designation));
	}
	
	@Override
	public String haRestoreAvailability(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new HaRestoreAvailabilityCommand(mirrorScope));
	}
	
	@Override
	public String haConvertToMirror(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new HaConvertToMirrorCommand(mirrorScope));
	}
	
	@Override
	public String mirrorConvertToHa(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new MirrorConvertToHaCommand(mirrorScope));
	}
	
	@Override
	public Collection<HaStatus> getHaStatus() throws XIVException {
		return executeCommand(new HaListCommand());
	}
	
	@Override
	public Collection<HaStatus> getHaStatusByType(MirrorObject type) throws XIVException {
		// Same pattern as getMirrorsByType: the type filter is set on the HaListCommand before it
		// is executed.
		HaListCommand command = new HaListCommand();
		command.setMirrorObject(type);
		return executeCommand(command);
	}

	@Override
	public HaStatus getHaStatus(MirrorScope mirrorScope) throws XIVException {
		// Unlike getMirror, this returns a single status: the first element of the result, or null
		// when the result is empty. Example: a result of two entries yields only the first in the
		// collection's iteration order. A second iterator() call starts again at the head, so for
		// standard collections next() returns that first element.
		Collection<HaStatus> mirrors = executeCommand(new HaListCommand(mirrorScope));
		if (mirrors.iterator().hasNext()) {
			return mirrors.iterator().next();
		} else {
			return null;
		}
	}
	
	@Override
	public String defineMultisite(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new MultisiteDefineCommand(mirrorScope));
	}
	
	@Override
	public String activateMultisite(MirrorScope mirrorScope) throws XIVException {
		return executeCommand(new MultisiteActivateMirrorCommand(mirrorScope));
	}
	
	@Override
	public String registerStandbyForMultisite(MirrorScope mirrorScope) throws XIVException {
		// MultisiteRegisterStandbyCommand rejects a null scope in its constructor, before anything
		// is executed.
		return executeCommand(new MultisiteRegisterStandbyCommand(mirrorScope));
	}
	
	@Override
	public String deleteMultisite(MirrorScope mirrorScope) throws XIVException {
		// Builds DeleteMultisiteCommand with force false directly instead of calling the
		// two-argument overload, so both overloads must be changed together.
		return executeCommand(new DeleteMultisiteCommand(mirrorScope, false));
	}
	
	@Override
	public String deleteMultisite(MirrorScope mirrorScope, boolean force) throws XIVException {
		return executeCommand(new DeleteMultisiteCommand(mirrorScope, force));
	}
	
	@Override
	public String multisiteChangeRoles(MirrorScope mirrorScope, Role role) throws XIVException {
		// Unlike changeRoles, this takes no target argument and has no shorter overload.
		return executeCommand(new MultisiteChangeRolesCommand(mirrorScope, role));
	}
	
	@Override
	public String multisiteSwitchRoles(MirrorScope mirrorScope) throws XIVException {
		// Verification is off by default; the second overload lets the caller add the
		// verify_standby argument.
		return executeCommand(new MultisiteSwitchRolesCommand(mirrorScope, false));
	}
	
	@Override
	public String multisiteSwitchRoles(MirrorScope mirrorScope, boolean verifyStandby) throws XIVException {
		return executeCommand(new MultisiteSwitchRolesCommand(mirrorScope, verifyStandby));
	}
}
