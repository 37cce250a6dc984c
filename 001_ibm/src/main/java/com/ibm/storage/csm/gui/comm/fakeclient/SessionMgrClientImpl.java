/*
 * Gives a client that runs in the same JVM as the server the full session manager interface. Most
 * queries and commands build an anonymous SMAction whose call() fetches the live session manager
 * from the CSM singleton and forwards the arguments unchanged, then pass that action to cmd(),
 * which hands it to the FakeClient connection and returns its typed result. Listener registration
 * does not use the action path; it goes straight to the connection, keyed by event class and, for
 * session info, by session name. A few convenience overloads fill in a default value or ignore a
 * parameter, then delegate to the full overload, so they share the same route to the server. The
 * connection passed to the constructor is the only state, and every method depends on it.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.communication.LogEventListener;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.communication.SessionRPOAlertListener;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.events.SetCGNameDCEvent;
import com.ibm.csm.common.events.SetOptionsDCEvent;
import com.ibm.csm.common.events.LogEvent;
import com.ibm.csm.common.events.LogEventBundle;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.CSVExportCmdResult;
import com.ibm.csm.common.results.CSVExportConstraints;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CheckCompatibilityResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ExportHistoryCmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.BackupDetails;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionVolumeMapResult;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.csm.common.results.query.VolumeRelationshipSummary;
import com.ibm.csm.common.results.query.VolumeSessionMapping;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.schedule.TaskSchedule;
import com.ibm.csm.server.CSM;
import com.ibm.replication.ResourceNotFoundException;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.Volume;

import java.io.OutputStream;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Client implementation for Session Manager. It is based on the direct calls to SessionManager. There is no networking involved and all
 * data is transferred on the same VM.
 */
final class SessionMgrClientImpl implements SessionMgrInterface {

	/**
	 * Connection that runs every wrapped action and holds every listener registration. It is
	 * assigned only in the constructor, so constructing with null makes each later call throw a
	 * NullPointerException when the field is dereferenced.
	 */
	FakeClient rmconn;

	/**
	 * Protected, and the class is final, so no subclass can call it; only code in this package can
	 * create an instance.
	 */
	protected SessionMgrClientImpl(FakeClient conn) {
		rmconn = conn;
	}

	/**
	 * Looks the manager up through the CSM singleton each time instead of caching it, so an action
	 * always reaches whatever manager the server holds at the moment call() runs. Being protected
	 * changes nothing here, because the final class cannot be subclassed to override it.
	 */
	protected SessionMgrInterface getSessionMgr() {
		return CSM.getCSM().getSessionManager();
	}

	/**
	 * Single funnel for every server call in this class. The action goes to the connection's cmd,
	 * which runs it and returns its result. The type parameter carries the result type from the
	 * SMAction through to the caller, so no method needs a cast.
	 */
	private <T> T cmd(final PrivilegedAction<T> action) {
		return rmconn.cmd(action);
	}

	@Override
	public RMCmdResult createSession(final String sessionName, final String copyType, final String description) throws CSMClientException {
		// Parameters are declared final because the anonymous SMAction reads them later, when the
		// connection runs call(). Anonymous classes may capture only final (or effectively final)
		// locals, and every wrapped method below uses the same pattern for that reason.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The manager is resolved inside call() rather than before cmd() is invoked, so
				// the lookup happens within whatever context the connection sets up while running
				// the action.
				return getSessionMgr().createSession(sessionName, copyType, description);
			}
		});
	}

	@Override
	public RMCmdResult destroySession(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().destroySession(sessionName);
			}
		});
	}

	@Override
	public RMCmdResult createCopyset(final String sessionName, final CopySet[] copysets) throws CSMClientException {
		// Overload without a status listener; it maps to the session manager's two-argument
		// createCopyset, so no listener is attached for this request.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().createCopyset(sessionName, copysets);
			}
		});
	}

	@Override
	public RMCmdResult createCopyset(final String sessionName, final CopySet[] copysets, final CommandStatusListener cmdStatusListener)
			throws CSMClientException {
		// Same request as above, but the caller's CommandStatusListener is passed through to the
		// manager unchanged. No listener is created or registered by this class.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().createCopyset(sessionName, copysets, cmdStatusListener);
			}
		});
	}

	@Override
	public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force) throws CSMClientException {
		// Each destroyCopyset overload maps one-to-one to the manager overload with the same
		// parameters. No default for force or softDelete is filled in here, so they reach the
		// server exactly as given.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().destroyCopyset(sessionName, copysets, force);
			}
		});
	}

	@Override
	public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force,
			final CommandStatusListener cmdStatusListener) throws CSMClientException {
		// Adds a status listener to the forced or unforced delete. The listener object goes to the
		// manager as is, not through the connection's listener table.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().destroyCopyset(sessionName, copysets, force, cmdStatusListener);
			}
		});
	}

	@Override
	public RMCmdResult destroyCopyset(final String sessionName, final String[] copysets, final boolean force, final boolean softDelete,
			final  CommandStatusListener cmdStatusListener)
			throws CSMClientException {
		// The only overload that carries softDelete. Callers of the shorter overloads get whatever
		// the manager's own shorter overloads do for that choice.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().destroyCopyset(sessionName, copysets, force, softDelete, cmdStatusListener);
			}
		});
	}

	@Override
	public CheckCompatibilityResult checkCompatibility(final int api_client_version) throws CSMClientException {
		// The client version number is forwarded as a plain int. The compatibility decision is
		// made entirely by the session manager's checkCompatibility.
		return cmd(new SMAction<CheckCompatibilityResult>() {
			@Override
			public CheckCompatibilityResult call() throws CSMException {
				return getSessionMgr().checkCompatibility(api_client_version);
			}
		});
	}

	@Override
	public CheckCmdResult checkCommand(final String sessionName, final String cmd) throws CSMClientException {
		// The String parameter named cmd does not hide the private cmd() method. Java keeps method
		// and variable names apart, so the call here still reaches the wrapper while the inner
		// call() passes the string along.
		return cmd(new SMAction<CheckCmdResult>() {
			@Override
			public CheckCmdResult call() throws CSMException {
				return getSessionMgr().checkCommand(sessionName, cmd);
			}
		});
	}

	@Override
	public CheckCmdResult checkSnapGroupCommand(final SnapGroupCommandContext context) throws CSMClientException {
		// The snap group context is handed over whole. Both this check and runSnapGroupCommand
		// below take the same context type, so a context that was checked can be passed unchanged
		// to run it.
		return cmd(new SMAction<CheckCmdResult>() {
			@Override
			public CheckCmdResult call() throws CSMException {
				return getSessionMgr().checkSnapGroupCommand(context);
			}
		});
	}

	@Override
	public RMCmdResult runCommand(final String sessionName, final String cmd) throws CSMClientException {
		// Plain overload with just the session and command name. The overloads below add a logging
		// flag or Options, and each reaches the matching manager overload directly rather than
		// through this one.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().runCommand(sessionName, cmd);
			}
		});
	}

	@Override
	public RMCmdResult runCommand(final String sessionName, final String cmd, final boolean logMessage) throws CSMException {
		// This overload declares CSMException, where the other runCommand overloads declare
		// CSMClientException, so callers must catch the type declared here.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().runCommand(sessionName, cmd, logMessage);
			}
		});
	}

	@Override
	public RMCmdResult runCommand(final String sessionName, final String cmd, final Options options) throws CSMClientException {
		// Options are forwarded as a single object, unlike setOptionsAndDescription, which takes
		// an array.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().runCommand(sessionName, cmd, options);
			}
		});
	}

	@Override
	public RMCmdResult runSnapGroupCommand(final SnapGroupCommandContext context) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().runSnapGroupCommand(context);
			}
		});
	}

	@Deprecated
	public RMCmdResult modifyDescription(final String sessionName, final String description) throws CSMClientException {
		// Uses the three-argument setOptionsAndDescription with null options, so only the
		// description argument carries a value. Example: modifyDescription("S1", "text") becomes
		// setOptionsAndDescription("S1", "text", null).
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().setOptionsAndDescription(sessionName, description, null);
			}
		});
	}

	@Override
	public RMCmdResult setSessionGroup(final java.util.List<String> sessionNames, final String groupName) throws CSMException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The session name list is passed as the same List reference. The group name
				// applies to every name in it in a single manager call.
				return getSessionMgr().setSessionGroup(sessionNames, groupName);
			}
		});
	}

	@Override
	public RMCmdResult setLocationsForSite(final String sessionName, final String siteName, final String[] locationNames)
			throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Site and location names go through as given; this class does no validation or
				// lookup on them.
				return getSessionMgr().setLocationsForSite(sessionName, siteName, locationNames);
			}
		});
	}

	/**
	 * The three calls below run what an approved dual control request asked.
	 */
	@Override
	public RMCmdResult setOptionsAndDescription(final SetOptionsDCEvent event) throws CSMException {
		// The SetOptionsDCEvent is forwarded intact. It reaches the same manager method name as
		// the three-argument overload further down, but through the event-typed overload.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().setOptionsAndDescription(event);
			}
		});
	}

	@Override
	public RMCmdResult setSessionRolePairCGName(final SetCGNameDCEvent event) throws CSMException {
		// Forwards the SetCGNameDCEvent object. A caller holding plain strings uses the
		// three-string setSessionRolePairCGName below instead.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().setSessionRolePairCGName(event);
			}
		});
	}

	@Override
	public RMCmdResult destroyCopyset(final CopysetActionDCEvent event) throws CSMException {
		// Event-based destroyCopyset. It declares CSMException, unlike the string-array overloads
		// above, which declare CSMClientException.
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				return getSessionMgr().destroyCopyset(event);
			}
		});
	}

	@Override
	public RMCmdResult setSessionRolePairCGName(final String sessionName, final String sequenceName, final String cgName)
			throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Session, sequence and consistency group name strings are passed unchanged to the
				// manager.
				return getSessionMgr().setSessionRolePairCGName(sessionName, sequenceName, cgName);
			}
		});
	}

	@Override
	public RMCmdResult setSessionExternalHyperSwapManagedState(final String sessionName, final String sequenceName, final String hs_state)
			throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The state string is forwarded as is, so any accepted values are defined by the
				// session manager, not checked here.
				return getSessionMgr().setSessionExternalHyperSwapManagedState(sessionName, sequenceName, hs_state);
			}
		});
	}

	@Override
	public RMCmdResult externalHyperSwapEventNotification(final String sessionName, final String sequenceName, final String event_name)
			throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Like the call above, this only forwards the event name string for the given
				// session and sequence.
				return getSessionMgr().externalHyperSwapEventNotification(sessionName, sequenceName, event_name);
			}
		});
	}

	@Deprecated
	public RMCmdResult setOptions(final String sessionName, final Options[] options) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Mirror of modifyDescription: null description with the given options array.
				// Example: setOptions("S1", opts) becomes setOptionsAndDescription("S1", null,
				// opts).
				return getSessionMgr().setOptionsAndDescription(sessionName, null, options);
			}
		});
	}

	@Override
	public RMCmdResult setOptionsAndDescription(final String sessionName, final String description, final Options[] options)
			throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Full form used by both deprecated helpers above. Whatever it does with a null
				// description or null options therefore applies to them as well.
				return getSessionMgr().setOptionsAndDescription(sessionName, description, options);
			}
		});
	}

	@Override
	public SessionList getSessionOverviews() throws CSMException {
		return cmd(new SMAction<SessionList>() {
			@Override
			public SessionList call() throws CSMException {
				// Returns a SessionList without any session filter. The next method narrows the
				// list by storage system name.
				return getSessionMgr().getSessionOverviews();
			}
		});
	}

	@Override
	public SessionList getSessionsByStorageSystem(final String systemName, final boolean activeSessionsOnly) throws CSMException {
		return cmd(new SMAction<SessionList>() {
			@Override
			public SessionList call() throws CSMException {
				// The activeSessionsOnly flag is forwarded untouched; the filtering itself is done
				// by the manager.
				return getSessionMgr().getSessionsByStorageSystem(systemName, activeSessionsOnly);
			}
		});
	}

	@Override
	public boolean isVolumeInUse(final Volume volume) throws CSMException, ResourceNotFoundException {
		// The generic action needs a reference type, so the result travels as Boolean and is
		// unboxed to the primitive boolean on return.
		return cmd(new SMAction<Boolean>() {
			@Override
			public Boolean call() throws CSMException {
				try {
					// A volume that the manager reports as not found counts as not in use. The
					// ResourceNotFoundException is caught inside call(), so on this path it never
					// reaches cmd() or the caller, even though the method still declares it.
					return getSessionMgr().isVolumeInUse(volume);
				} catch (ResourceNotFoundException e) {
					// Example: asking about a volume the manager does not know returns false
					// instead of throwing.
					return false;
				}
			}
		});
	}

	@Override
	public boolean isStorageSystemInUse(final StorageSystem theSystem) throws CSMException {
		return cmd(new SMAction<Boolean>() {
			@Override
			public Boolean call() throws CSMException {
				// No catch here, unlike isVolumeInUse: any exception the manager raises for the
				// storage system follows cmd()'s normal handling.
				return getSessionMgr().isStorageSystemInUse(theSystem);
			}
		});
	}

	@Override
	public SessionInfo getSessionInfo(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<SessionInfo>() {
			@Override
			public SessionInfo call() throws CSMException {
				return getSessionMgr().getSessionInfo(sessionName);
			}
		});
	}

	@Override
	public VolumeSessionMapping getSessionsByVolume(final String[] volumeIDs) throws CSMClientException {
		return cmd(new SMAction<VolumeSessionMapping>() {
			@Override
			public VolumeSessionMapping call() throws CSMException {
				// Takes an array of volume IDs and returns one mapping result for all of them, not
				// one call per volume.
				return getSessionMgr().getSessionsByVolume(volumeIDs);
			}
		});
	}

	@Override
	public PairInfo getPairInfo(final String sessionName, final String sequenceName) throws CSMClientException {
		return cmd(new SMAction<PairInfo>() {
			@Override
			public PairInfo call() throws CSMException {
				// Looks up pairs by session and sequence name; getPairInfoByCopyset below looks
				// them up by copyset ID instead.
				return getSessionMgr().getPairInfo(sessionName, sequenceName);
			}
		});
	}

	@Override
	public CopyRulesResult getAvailableCopyRules() throws CSMClientException {
		return cmd(new SMAction<CopyRulesResult>() {
			@Override
			public CopyRulesResult call() throws CSMException {
				// Takes no arguments; the rules returned depend only on the manager's state.
				return getSessionMgr().getAvailableCopyRules();
			}
		});
	}

	@Override
	public BackupDetails getBackupDetails(final String sessionName, final String sequenceName, final int backupid) throws CSMClientException {
		return cmd(new SMAction<BackupDetails>() {
			@Override
			public BackupDetails call() throws CSMException {
				// The backup is named by session, sequence and an int ID, all forwarded unchanged.
				return getSessionMgr().getBackupDetails(sessionName, sequenceName, backupid);
			}
		});
	}

	@Override
	public CopysetInfo getAllCopysets(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Full copyset listing for one session. The minimal variant below takes the same
				// argument but calls the manager's separate getAllCopysetsMinimal.
				return getSessionMgr().getAllCopysets(sessionName);
			}
		});
	}

	@Override
	public CopysetInfo getAllCopysetsMinimal(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				return getSessionMgr().getAllCopysetsMinimal(sessionName);
			}
		});
	}
	
	@Override
	public CopysetInfo getCopyset(final String sessionName, final String copysetID) throws CSMClientException {
		return cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Single-copyset form: the copyset ID narrows the result to one copyset within the
				// named session.
				return getSessionMgr().getCopyset(sessionName, copysetID);
			}
		});
	}
	
	@Override
	public AvailableCmds getAvailableCommands(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<AvailableCmds>() {
			@Override
			public AvailableCmds call() throws CSMException {
				// The answer is based on the session's current state in the manager at the moment
				// the action runs.
				return getSessionMgr().getAvailableCommands(sessionName);
			}
		});
	}

	@Override
	public SequenceInfo getSequenceInfo(final String sessionName, final String sequenceName) throws CSMClientException {
		return cmd(new SMAction<SequenceInfo>() {
			@Override
			public SequenceInfo call() throws CSMException {
				// getSequenceInfo and getSequenceSpecifics below take the same two names but
				// return different result types from separate manager methods.
				return getSessionMgr().getSequenceInfo(sessionName, sequenceName);
			}
		});
	}

	@Override
	public SequenceSpecificsResult getSequenceSpecifics(final String sessionName, final String sequenceName)
			throws CSMClientException {
		return cmd(new SMAction<SequenceSpecificsResult>() {
			@Override
			public SequenceSpecificsResult call() throws CSMException {
				return getSessionMgr().getSequenceSpecifics(sessionName, sequenceName);
			}
		});
	}
	
	@Override
	public PairInfo getPairInfoByCopyset(final String sessionName, final String copysetID) throws CSMClientException {
		return cmd(new SMAction<PairInfo>() {
			@Override
			public PairInfo call() throws CSMException {
				return getSessionMgr().getPairInfoByCopyset(sessionName, copysetID);
			}
		});
	}
	
	@Override
	public SnapshotInfo getSnapshotInfo(final String sessionName, final String groupName) throws CSMException {
		return cmd(new SMAction<SnapshotInfo>() {
			@Override
			public SnapshotInfo call() throws CSMException {
				// The groupName parameter selects the snapshot group inside the session. This
				// method declares CSMException rather than CSMClientException.
				return getSessionMgr().getSnapshotInfo(sessionName, groupName);
			}
		});
	}

	@Override
	public OptionsInfo getOptions(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<OptionsInfo>() {
			@Override
			public OptionsInfo call() throws CSMException {
				// Reads the session's current options. Writing them back goes through
				// setOptionsAndDescription.
				return getSessionMgr().getOptions(sessionName);
			}
		});
	}

	@Override
	public final DeviceInfo getSessionSystems(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws CSMException {
				return getSessionMgr().getSessionSystems(sessionName);
			}
		});
	}
	
	@Override
	public final SystemRoleInfo getSessionSystemsAndRoles(final String sessionName) throws CSMClientException {
  	// Returns systems together with their roles for the session, while getSessionSystems above
  	// returns a DeviceInfo without role data.
  	return cmd(new SMAction<SystemRoleInfo>() {
			@Override
			public SystemRoleInfo call() throws CSMException {
				return getSessionMgr().getSessionSystemsAndRoles(sessionName);
			}
		});
  }

	@Override
	public final DeviceInfo getSystemSessions(final String systemName) throws CSMClientException {
		return cmd(new SMAction<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws CSMException {
				// Reverse lookup: starts from a system name and asks which sessions use it.
				return getSessionMgr().getSystemSessions(systemName);
			}
		});
	}

	@Override
	public final DeviceInfo getSessionSubSystems(final String sessionName, final String deviceName) throws CSMClientException {
		return cmd(new SMAction<DeviceInfo>() {
			@Override
			public DeviceInfo call() throws CSMException {
				// The device name narrows the query to the subsystems of one device within the
				// session.
				return getSessionMgr().getSessionSubSystems(sessionName, deviceName);
			}
		});
	}

	@Override
	public final CopysetInfo getSessionCopysetsByDevice(final String sessionName, final String deviceName, final String subSystemName)
			throws CSMClientException {
		return cmd(new SMAction<CopysetInfo>() {
			@Override
			public CopysetInfo call() throws CSMException {
				// Three-level filter (session, device, subsystem) that yields copysets rather than
				// device info.
				return getSessionMgr().getSessionCopysetsByDevice(sessionName, deviceName, subSystemName);
			}
		});
	}

	@Override
	public final RMCmdResult getLastCommandResults(final String sessionName, final int[] resultTypes) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// The int array lists which kinds of result to return. It is passed through
				// without any range check here.
				return getSessionMgr().getLastCommandResults(sessionName, resultTypes);
			}
		});
	}

	@Override
	public RMCmdResult recordLogMessage(final CmdResult cmdResult) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// A client-side CmdResult is sent to the manager so that it is recorded in the log
				// there.
				return getSessionMgr().recordLogMessage(cmdResult);
			}
		});
	}

	@Override
	public RMCmdResult makeLogPackage() throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Takes no arguments and returns an RMCmdResult.
				return getSessionMgr().makeLogPackage();
			}
		});
	}

	@Override
	public RMCmdResult setHeartbeat(final boolean value) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// setHeartbeat and getHeartbeat form a pair: the boolean set here is forwarded
				// unchanged, and getHeartbeat below reads the setting back through a separate
				// call.
				return getSessionMgr().setHeartbeat(value);
			}
		});
	}

	@Override
	public GetHeartbeatResult getHeartbeat() throws CSMClientException {
		return cmd(new SMAction<GetHeartbeatResult>() {
			@Override
			public GetHeartbeatResult call() throws CSMException {
				return getSessionMgr().getHeartbeat();
			}
		});
	}

	@Override
	public RMCmdResult requeryStates(final String sessionName) throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Asks the manager to query the named session's states again; the outcome comes
				// back as an RMCmdResult.
				return getSessionMgr().requeryStates(sessionName);
			}
		});
	}

	public ElementCatalogResult getCandidateSessionElements(String parentID, String sessionName, String role) throws CSMClientException {
		return null;
	}

	@Override
	public void addSessionOverviewListener(SessionOverviewListener listener) throws CSMClientException {
		// Registration skips cmd() and the session manager entirely. The connection records the
		// listener under SessionOverviewEvent with a null key, whereas session info listeners are
		// keyed by session name.
		rmconn.addListener(SessionOverviewEvent.class, null, listener);
	}

	public void removeSessionOverviewListener(SessionOverviewListener listener) throws CSMClientException {
		// Uses the same event class and null key as the add call, so removal targets the same
		// registration slot.
		rmconn.removeListener(SessionOverviewEvent.class, null, listener);
	}

	@Override
	public void addSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
		// The session name is the key, so a listener hears about one session only. Removing it
		// requires the same name.
		rmconn.addListener(SessionInfoEvent.class, sessionName, listener);
	}

	@Override
	public void removeSessionInfoListener(String sessionName, SessionInfoListener listener) throws CSMException {
		// Must pass the same session name used when the listener was added, because the name is
		// part of the registration key.
		rmconn.removeListener(SessionInfoEvent.class, sessionName, listener);
	}

	@Override
	public void addLogEventListener(LogEventListener listener) throws CSMException {
		// Log event listeners are registered under LogEvent with no session key, the same shape as
		// overview listeners.
		rmconn.addListener(LogEvent.class, null, listener);
	}

	@Override
	public void removeLogEventListener(LogEventListener listener) throws CSMException {
		rmconn.removeListener(LogEvent.class, null, listener);
	}
	
  public void addSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    // RPO alert listeners use SessionRPOAlertEvent with a null key, like overview and log event
    // listeners.
    rmconn.addListener(SessionRPOAlertEvent.class, null, listener);
  }

  public void removeSessionRPOAlertListener(SessionRPOAlertListener listener) throws CSMClientException {
    // Mirrors the add call's event class and key.
    rmconn.removeListener(SessionRPOAlertEvent.class, null, listener);	  
  }
  
	@Override
	public LogEventBundle getLogEventBundle(final long eventNumber) throws CSMClientException {
		return cmd(new SMAction<LogEventBundle>() {
			@Override
			public LogEventBundle call() throws CSMException {
				// The long event number names the bundle to fetch and is forwarded unchanged.
				return getSessionMgr().getLogEventBundle(eventNumber);
			}
		});
	}

	@Override
	public LogEventBundle getRecentTopLevelLogEvents(final int count) throws CSMClientException {
		return cmd(new SMAction<LogEventBundle>() {
			@Override
			public LogEventBundle call() throws CSMException {
				// The count is forwarded as given, with no bound check here. How zero or negative
				// values are treated is up to the manager.
				return getSessionMgr().getRecentTopLevelLogEvents(count);
			}
		});
	}

	@Override
	public LogEventBundle getRecentSessionLogEvents(final String sessionName, final int count) throws CSMClientException {
		return cmd(new SMAction<LogEventBundle>() {
			@Override
			public LogEventBundle call() throws CSMException {
				// Session-scoped version of the call above: same count parameter, limited to one
				// session's events.
				return getSessionMgr().getRecentSessionLogEvents(sessionName, count);
			}
		});
	}

	@Override
	public LicenseResult queryLicense() throws CSMClientException {
		return cmd(new SMAction<LicenseResult>() {
			@Override
			public LicenseResult call() throws CSMException {
				// Read-only license query. The update methods below change the license through
				// either a key string or raw file bytes.
				return getSessionMgr().queryLicense();
			}
		});
	}

	@Override
	public LicenseResult updateLicense(final String newLicKey) throws CSMClientException {
		return cmd(new SMAction<LicenseResult>() {
			@Override
			public LicenseResult call() throws CSMException {
				// Sends the new key as a string; updateLicenseFile below sends file contents as a
				// byte array instead.
				return getSessionMgr().updateLicense(newLicKey);
			}
		});
	}

	@Override
	public LicenseResult updateLicenseFile(final byte[] licenseData) throws CSMClientException {
		return cmd(new SMAction<LicenseResult>() {
			@Override
			public LicenseResult call() throws CSMException {
				// The byte array reference is given to the manager as it is, and this class does
				// not copy it.
				return getSessionMgr().updateLicenseFile(licenseData);
			}
		});
	}

	@Override
	public RMCmdResult exportLicenseFiles() throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Takes no arguments and returns an RMCmdResult.
				return getSessionMgr().exportLicenseFiles();
			}
		});
	}

    @Override
    public LicenseCheckResult checkLicenseKey(final String licenseKey) throws CSMException {
        return cmd(new SMAction<LicenseCheckResult>() {
            @Override
            public LicenseCheckResult call() throws CSMException {
                // Checks a key string and returns a LicenseCheckResult. This method declares
                // CSMException, unlike updateLicense.
                return getSessionMgr().checkLicenseKey(licenseKey);
            }
        });
    }

    @Override
    public CmdResult exportLicenseKey() throws CSMException {
        return cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                // Returns a plain CmdResult, not an RMCmdResult as exportLicenseFiles does.
                return getSessionMgr().exportLicenseKey();
            }
        });
    }

    @Override
	public RMCmdResult backupDatabase() throws CSMClientException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Starts a database backup; getDatabaseBackups below lists the backup files.
				return getSessionMgr().backupDatabase();
			}
		});
	}

	@Override
	public FileListResult getDatabaseBackups() throws CSMException {
		return cmd(new SMAction<FileListResult>() {
			@Override
			public FileListResult call() throws CSMException {
				return getSessionMgr().getDatabaseBackups();
			}
		});
	}

	// Does not use the stream parameter.
	public CSVExportCmdResult exportRPOHistory(String sessionName, String sequenceName, String startTime, String endTime,
			OutputStream rpoOutput) throws CSMClientException {
		// Delegates to the four-argument exportRPOHistory below, so this overload returns that
		// method's CSVExportCmdResult unchanged.
		return exportRPOHistory(sessionName, sequenceName, startTime, endTime);
	}

	@Override
	public ExportHistoryCmdResult getRPOHistory(final String sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMException {
		return cmd(new SMAction<ExportHistoryCmdResult>() {
			@Override
			public ExportHistoryCmdResult call() throws CSMException {
				// The start and end times are strings passed without parsing or format checks.
				// getRPOHistory returns an ExportHistoryCmdResult, while the CSV data variant
				// below returns a FileDataCmdResult for the same range.
				return getSessionMgr().getRPOHistory(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	@Override
	public FileDataCmdResult getRPOHistoryCSVData(final String sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMException {
		return cmd(new SMAction<FileDataCmdResult>() {
			@Override
			public FileDataCmdResult call() throws CSMException {
				// Same four arguments as getRPOHistory, routed to the manager's CSV data method.
				return getSessionMgr().getRPOHistoryCSVData(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	@Override
	public ExportHistoryCmdResult getLSSOOSHistory(final String  sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMException {
		return cmd(new SMAction<ExportHistoryCmdResult>() {
			@Override
			public ExportHistoryCmdResult call() throws CSMException {
				// Same arguments and result type as getRPOHistory, but for the LSSOOS history.
				return getSessionMgr().getLSSOOSHistory(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	@Override
	public FileDataCmdResult getLSSOOSHistoryCSVData(final String sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMException {
		return cmd(new SMAction<FileDataCmdResult>() {
			@Override
			public FileDataCmdResult call() throws CSMException {
				// CSV data counterpart of getLSSOOSHistory, with the time strings forwarded
				// unchanged.
				return getSessionMgr().getLSSOOSHistoryCSVData(sessionName, sequenceName, startTime, endTime);
			}
		});
	}
	
	@Override
	public CSVExportCmdResult exportRPOHistory(final String sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMClientException {
		return cmd(new SMAction<CSVExportCmdResult>() {
			@Override
			public CSVExportCmdResult call() throws CSMException {
				// Full form reached by the stream-taking overload above. It declares
				// CSMClientException, unlike getRPOHistory.
				return getSessionMgr().exportRPOHistory(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	// Does not use the stream parameter.
	public CSVExportCmdResult exportLSSOOSHistory(String sessionName, String sequenceName, String startTime, String endTime,
			OutputStream lssOOSOutput) throws CSMClientException {
		// Delegates to the four-argument exportLSSOOSHistory below, in the same way as the RPO
		// stream overload.
		return exportLSSOOSHistory(sessionName, sequenceName, startTime, endTime);
	}

	@Override
	public CSVExportCmdResult exportLSSOOSHistory(final String sessionName, final String sequenceName, final String startTime,
			final String endTime) throws CSMClientException {
		return cmd(new SMAction<CSVExportCmdResult>() {
			@Override
			public CSVExportCmdResult call() throws CSMException {
				return getSessionMgr().exportLSSOOSHistory(sessionName, sequenceName, startTime, endTime);
			}
		});
	}

	@Override
	public SessionVolumeMapResult getSessionInfoByVolume(final String volumeName) throws CSMException {
		return cmd(new SMAction<SessionVolumeMapResult>() {
			@Override
			public SessionVolumeMapResult call() throws CSMException {
				// The overload below adds a list of copy types that narrows the lookup. This one
				// passes only the volume name.
				return getSessionMgr().getSessionInfoByVolume(volumeName);
			}
		});
	}

	@Override
	public SessionVolumeMapResult getSessionInfoByVolume(final String volumeName, final ArrayList<String> copyTypes) throws CSMException {
		return cmd(new SMAction<SessionVolumeMapResult>() {
			@Override
			public SessionVolumeMapResult call() throws CSMException {
				// The copy type list is declared as ArrayList rather than List, so callers must
				// supply that concrete type.
				return getSessionMgr().getSessionInfoByVolume(volumeName, copyTypes);
			}
		});
	}

	@Override
	public CSVExportConstraints exportRPOConstraints(final String sessionName) throws CSMException
	{
		return cmd(new SMAction<CSVExportConstraints>() {
			@Override
			public CSVExportConstraints call() throws CSMException {
				// Takes only the session name and returns a CSVExportConstraints result.
				return getSessionMgr().exportRPOConstraints(sessionName);
			}
		});
	}

	@Override
	public ScheduledTaskInfo createTask(final String name, final String description, final TaskSchedule schedule, final boolean logOnFailure,
			final int offset, final int runTaskOnSuccess, final int runTaskOnFailure, final ScheduledActionOption... actions)
			throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// The variadic actions reach the manager as one array. The offset is given only at
				// creation, because modifyTask below has no offset parameter, so it cannot be
				// changed through this class.
				return getSessionMgr().createTask(name, description, schedule, logOnFailure, offset, runTaskOnSuccess, runTaskOnFailure,
						actions);
			}
		});
	}

	@Override
	public ScheduledTaskInfo modifyTask(final int taskid, final String name, final String description, final TaskSchedule schedule,
			final boolean logOnFailure, final int runTaskOnSuccess, final int runTaskOnFailure, final ScheduledActionOption... actions)
			throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// Takes the task ID plus the same fields as createTask except offset, all
				// forwarded unchanged.
				return getSessionMgr().modifyTask(taskid, name, description, schedule, logOnFailure, runTaskOnSuccess, runTaskOnFailure,
						actions);
			}
		});
	}

	@Override
	public List<ScheduledTaskInfo> getTasks() throws CSMException {
		return cmd(new SMAction<List<ScheduledTaskInfo>>() {
			@Override
			public List<ScheduledTaskInfo> call() throws CSMException {
				// Returns every task. The getTask overloads below filter by session name, which
				// returns a list, or by ID, which returns one task.
				return getSessionMgr().getTasks();
			}
		});
	}

	@Override
	public List<ScheduledTaskInfo> getTask(final String sessionName) throws CSMException {
		return cmd(new SMAction<List<ScheduledTaskInfo>>() {
			@Override
			public List<ScheduledTaskInfo> call() throws CSMException {
				// Returns a list because one session name can match several tasks.
				return getSessionMgr().getTask(sessionName);
			}
		});
	}

	@Override
	public ScheduledTaskInfo getTask(final int id) throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// Looks up one task by its int ID and returns a ScheduledTaskInfo.
				return getSessionMgr().getTask(id);
			}
		});
	}

	@Override
	public CmdResult removeTask(final int id) throws CSMException {
		return cmd(new SMAction<CmdResult>() {
			@Override
			public CmdResult call() throws CSMException {
				// Returns a plain CmdResult, unlike pauseAllTasks, which returns an RMCmdResult.
				return getSessionMgr().removeTask(id);
			}
		});
	}

	@Override
	public ScheduledTaskInfo runTaskNow(final int id) throws CSMException {
		// Defaults to the non-synchronous form. Example: runTaskNow(7) is the same call as
		// runTaskNow(7, false).
		return runTaskNow(id, false);
	}

	@Override
	public ScheduledTaskInfo runTaskNow(final int id, final boolean synchronous) throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// The synchronous flag goes to the manager's runTaskNow unchanged.
				return getSessionMgr().runTaskNow(id, synchronous);
			}
		});
	}

	public ScheduledTaskInfo startTask(final int id) throws CSMException {
		// Passes null as the start time. Example: startTask(3) is the same call as startTask(3,
		// null).
		return startTask(id, null);
	}

	@Override
	public ScheduledTaskInfo startTask(final int id, final Date startAt) throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// The Date reference, which may be null, is forwarded unchanged.
				return getSessionMgr().startTask(id, startAt);
			}
		});
	}

	@Override
	public ScheduledTaskInfo pauseTask(final int id) throws CSMException {
		return cmd(new SMAction<ScheduledTaskInfo>() {
			@Override
			public ScheduledTaskInfo call() throws CSMException {
				// Pauses one task by ID; pauseAllTasks below takes no ID and applies to all of
				// them.
				return getSessionMgr().pauseTask(id);
			}
		});
	}

	@Override
	public RMCmdResult pauseAllTasks() throws CSMException {
		return cmd(new SMAction<RMCmdResult>() {
			@Override
			public RMCmdResult call() throws CSMException {
				// Takes no arguments and returns an RMCmdResult.
				return getSessionMgr().pauseAllTasks();
			}
		});
	}
	
	@Override
	public VolumeRelationshipSummary getVolumeRelationshipSummary() throws CSMException {
		return cmd(new SMAction<VolumeRelationshipSummary>() {
			@Override
			public VolumeRelationshipSummary call() throws CSMException {
				// Returns a summary without any filter. The variants below narrow it to all known
				// volumes, a given box, a sub-box or a box type.
				return getSessionMgr().getVolumeRelationshipSummary();
			}
		});
	}

	@Override
	public VolumeRelationshipSummary getVolumeRelationshipSummaryForAllKnownVolumes() throws CSMException {
		return cmd(new SMAction<VolumeRelationshipSummary>() {
			@Override
			public VolumeRelationshipSummary call() throws CSMException {
				// Separate manager call from getVolumeRelationshipSummary, with no arguments.
				return getSessionMgr().getVolumeRelationshipSummaryForAllKnownVolumes();
			}
		});
	}
	
	@Override
	public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBox(final String boxID) throws CSMException {
		return cmd(new SMAction<VolumeRelationshipSummary>() {
			@Override
			public VolumeRelationshipSummary call() throws CSMException {
				// Box ID string forwarded as is.
				return getSessionMgr().getVolumeRelationshipSummaryForVolumesWithGivenBox(boxID);
			}
		});
	}

	@Override
	public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenSubBox(final String lssOrIOgroup) throws CSMException {
		return cmd(new SMAction<VolumeRelationshipSummary>() {
			@Override
			public VolumeRelationshipSummary call() throws CSMException {
				// The single string parameter lssOrIOgroup is forwarded as is, with no check here.
				return getSessionMgr().getVolumeRelationshipSummaryForVolumesWithGivenSubBox(lssOrIOgroup);
			}
		});
	}

	@Override
	public VolumeRelationshipSummary getVolumeRelationshipSummaryForVolumesWithGivenBoxType(final String boxType) throws CSMException {
		return cmd(new SMAction<VolumeRelationshipSummary>() {
			@Override
			public VolumeRelationshipSummary call() throws CSMException {
				// Box type string forwarded unchanged. Like the other summary variants, it returns
				// a VolumeRelationshipSummary.
				return getSessionMgr().getVolumeRelationshipSummaryForVolumesWithGivenBoxType(boxType);
			}
		});
	}
}
