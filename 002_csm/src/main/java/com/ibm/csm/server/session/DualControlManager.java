package com.ibm.csm.server.session;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.events.CopysetActionDCEvent.CopysetActionType;
import com.ibm.csm.common.events.DualControlEvent;
import com.ibm.csm.common.events.DualControlEvent.DualControlEventType;
import com.ibm.csm.common.events.HADCEvent;
import com.ibm.csm.common.events.ModifyTaskDCEvent;
import com.ibm.csm.common.events.RunCmdDCEvent;
import com.ibm.csm.common.events.SetCGNameDCEvent;
import com.ibm.csm.common.events.SetDCEvent;
import com.ibm.csm.common.events.SetOptionsDCEvent;
import com.ibm.csm.common.events.SnapGroupCmdDCEvent;
import com.ibm.csm.common.events.TaskActionDCEvent;
import com.ibm.csm.common.events.TaskActionDCEvent.TaskActionType;
import com.ibm.csm.common.events.UserActionDCEvent;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ScheduledTaskInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.db.HaDCUpdated;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.schedule.ScheduleManager;
import com.ibm.csm.server.session.schedule.ScheduledActionFactory;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.util.NetworkHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The DualControlManager object is responsible for Dual Control requests;
 * enabling/disabling Dual Control, adding requests, and approving/deleting
 * requests.
 */
public class DualControlManager implements CSMComponent {
	/** singleton instance of DualControlManager */
	private static DualControlManager dualControlManager = new DualControlManager();
	
	/** used as a locking object */
	private Object LOCK;
			
	/** indicates if Dual Control is enabled */
	private boolean dualControlEnabled = false;
	
	/**
	 * When set, isDualControlEnabled re-reads the setting from the database.
	 */
	private AtomicBoolean updateDualControlFromDB = new AtomicBoolean(false);
	
	/** the set of Dual Control notifications */
	private Map <Integer, DualControlEvent> eventMap;
	
	/**
	 * Also used as a marker: rejectRequestInternal compares the comment against this text, so this
	 * wording decides which rejections skip the map check.
	 */
	private static String REJECTED_DUE_TO_SERVER_RESTART = "Automatically rejected because server was restarted or a takeover at the standby server.";
	
	/**
	 * Protected constructor, singleton
	 */
	protected DualControlManager() {
		LOCK = new Object();
		
		eventMap = new HashMap<Integer, DualControlEvent> ();
	}

	/**
	 * Method called at CSM startup. Builds the event notifications and by
	 * default rejects all pending DC requests.
	 */
	@Override
	public void startup() {
		// A plain startup rejects every stored pending request.
		startup(false);
	}
	
	
	/**
	 * Method called at CSM startup. Builds the event notifications and by
	 * default rejects all pending DC requests.
	 * 
	 * @param haSyncComplete	If server is being started during an initial
	 * 							HA DB sync.
	 */
	public void startup(boolean haSyncComplete) {
		final String METHOD = "startup";
		Log.entry(this, METHOD);
		
		// The cached setting is taken from the database before the event map is rebuilt.
		if (isDualControlEnabledInDB()) {
			/* enable Dual Control */
			setDualControlEnabled(true);
		} else {
			setDualControlEnabled(false);
		}
		
		/* build the event list - requests are automatically rejected */
		synchronized (LOCK) {
			buildEventMap(true, haSyncComplete);
			
			// Counts what remains in eventMap after buildEventMap.
			int count = eventMap.values().size();
			Log.debug(this, METHOD, "Starting with " + count + " notifications.");
		}
		
		Log.exit(this, METHOD);
	}

	/**
	 * Called by Server Shutdown. No action required.
	 */
	@Override
	public void shutdown() {
		/* no action required */
	}
	
	/**
	 * @return the singleton DualControlManager instance
	 */
	public static DualControlManager getDualControlManager() {
		return dualControlManager;
	}
	
	/**
	 * Checks if dual control is enabled.
	 * 
	 * @return true if Dual Control is enabled, false otherwise
	 */
	public boolean isDualControlEnabled () {
		final String METHOD = "isDualControlEnabled";
		// Check if the Dual Control setting from the database needs to be updated
		if(isUpdateDualControlFromDB()) {
			Log.trace(this, "isDualControlEnabled", "Updating Dual Control setting from db");
			boolean currDBSetting = isDualControlEnabledInDB();
			// The flag is cleared only when the stored value differs from the cached one. While
			// they match, the flag stays set and every call re-reads the database.
			if(currDBSetting != dualControlEnabled) {
				setDualControlEnabledViaHA(currDBSetting);
				setUpdateDualControlFromDB(false);
			}
		}	
		
		Log.exit(this, METHOD, Boolean.valueOf(dualControlEnabled));
		return dualControlEnabled;
	}
	
	/**
	 * Enables or disables Dual Control.
	 * @param dualControlEnabled boolean indicating whether Dual Control
	 * should be enabled.
	 */
	private void setDualControlEnabled (boolean dualControlEnabled) {
		final String METHOD = "setDualControlEnabled";
		
		this.dualControlEnabled = dualControlEnabled;
	}
	
	/**
	 * Logs the enable or disable message for a setting read back from the database, then updates
	 * the cached flag.
	 */
	private void setDualControlEnabledViaHA(boolean dualControlEnabled) {
		final String METHOD = "setDualControlEnabledViaHA";
		if(dualControlEnabled) {
			RMCmdResult result = new RMCmdResult("IWNR2631I"); 
			Log.message(this, "setDualControlEnabledViaHA", result);
		} else {
			RMCmdResult result = new RMCmdResult("IWNR2632I"); 
			Log.message(this, "setDualControlEnabledViaHA", result);
		}
		
		setDualControlEnabled(dualControlEnabled);
	}
	
	/**
	 * Only raises the flag; the database is read on the next isDualControlEnabled call.
	 */
	public void updateDualControlFromDB() {
		setUpdateDualControlFromDB(true);
	}
	
	private boolean isDualControlEnabledInDB () {
		final String METHOD = "isDualControlEnabledInDB";
		
		String dcEnabled = SessionDBCmdHandler.findPropertySetting("dual_control");
		// Only the exact value "enabled" counts; any other stored value means disabled.
		if (dcEnabled.equals("enabled")) {
			Log.exit(this, "isDualControlEnabledInDB", Boolean.valueOf(true));
			return true;
		}
		
		Log.exit(this, "isDualControlEnabledInDB", Boolean.valueOf(false));
		return false;
	}
	
	/**
	 * Performs approval operations to enable Dual Control.
	 * @throws CSMException 
	 */
	private RMCmdResult enableDualControl () throws CSMException {
		final String METHOD = "enableDualControl";
		Log.entry(this, "enableDualControl");
		
		synchronized (LOCK) {
			SessionDBCmdHandler dbCmdHandler = new SessionDBCmdHandler();
			try {
				// The database is written before the in-memory flag. A failed update therefore
				// leaves the flag unchanged and surfaces as a CSMException.
				dbCmdHandler.updatePropertySetting("dual_control", "enabled", true);
				setDualControlEnabled(true);
			} catch (CSMDBException e) {
				throw new CSMException(e);
			} finally {
				try {
					dbCmdHandler.close();
				} catch (CSMDBException e) {
					Log.exception(this, "enableDualControl", e);
				}
			}
		}
		
		// If HA is active, send a DC setting type HACommand to standby.
		HaManager ha = CSM.getHaManager();
        // The standby is told only after the change is stored and LOCK has been released.
        if (ha.isActive()) {
        	ha.sendDCSettingCmd(new HaDCUpdated());
        }
		
		RMCmdResult result = new RMCmdResult("IWNR2600I");
		Log.message(this, "enableDualControl", result);
		Log.exit(this, "enableDualControl");
		
		return result;
	}
	
	/**
	 * Performs approval operations to disable Dual Control.
	 * @throws CSMException 
	 */
	private RMCmdResult disableDualControl () throws CSMException {
		final String METHOD = "disableDualControl";
		Log.entry(this, "disableDualControl");

		synchronized (LOCK) {
			SessionDBCmdHandler dbCmdHandler = new SessionDBCmdHandler();
			try {
				dbCmdHandler.updatePropertySetting("dual_control", 
						"disabled", true);
				setDualControlEnabled(false);
			} catch (CSMDBException e) {
				throw new CSMException(e);
			} finally {
				try {
					dbCmdHandler.close();
				} catch (CSMDBException e) {
					Log.exception(this, "enableDualControl", e);
				}
			}
			
			// reject all pending DualControlEvents
			List<DualControlEvent> events = new ArrayList<DualControlEvent>(eventMap.values().size());
			events.addAll(eventMap.values());
			
			for (DualControlEvent event : events) {
				RMCmdResult result = rejectRequestInternal(event, "Dual Control has been disabled");
				Log.message(this, "disableDualControl", result);
			}
		}
		
		// If HA is active, send a DC setting type HACommand to standby.
		HaManager ha = CSM.getHaManager();
        if (ha.isActive()) {
        	ha.sendDCSettingCmd(new HaDCUpdated());
        }
		
		RMCmdResult result = new RMCmdResult("IWNR2601I");
		Log.message(this, "disableDualControl", result);
		Log.exit(this, "disableDualControl");
		
		return result;
	}
	
	/**
	 * Adds the DualControlEvent request to a DualControlEventInfo container to
	 * be returned. The request is also logged into the database.
	 * @param event DualControlEvent to be added
	 * @return DualControlEventInfo container with the state of the method and 
	 * requested event, if there were no problems. 
	 */
	public DualControlEventInfo addRequest (DualControlEvent event) {
		final String METHOD = "addRequest";
		DualControlEventType type = event.getType();
		Log.entry(this, METHOD, type.toString());
		
		DualControlEventInfo result = null;
		
		String sessionName = event.getSession();
		
		synchronized (LOCK) {
		
		switch (type) {
		
		case SET_DUALCONTROL:
			// At most one request may be pending per target: one SET_DUALCONTROL overall, one per
			// task id, one per user name and one HA command overall.
			if (requestsExistForSetDC()) {
				result = new DualControlEventInfo("IWNR2620E");
			}
			break;
		case TASK_ACTION:
			TaskActionDCEvent taskevent = (TaskActionDCEvent) event;
			if (requestsExistForTask(taskevent.getTaskID())) {
				result = new DualControlEventInfo("IWNR2621E", taskevent.getTaskName());
			}
			break;

		case COPYSET_ACTION:
		case RUN_CMD:	
		case SET_OPTIONS:
		case SNAPGROUP_CMD:
			// A null session skips the duplicate check. Otherwise any pending session-scoped
			// request blocks the new one.
			if (sessionName != null && requestsExistForSession(sessionName)) {
				result = new DualControlEventInfo("IWNR2606E", sessionName);
				result.setSession(sessionName);
			}
			break;
		case SET_CGNAME:
			// A SET_CGNAME request may join other pending SET_CGNAME requests for the session, but
			// not other session request types.
			if ((sessionName != null) && (requestsExistForSessionOtherThanSetCG(sessionName))) {
				result = new DualControlEventInfo("IWNR2606E", sessionName);
				result.setSession(sessionName);
			}
			break;
		case USER_ACTION:
			UserActionDCEvent userevent = (UserActionDCEvent) event;
			if (requestsExistForUserPrincipal(userevent.getUsername())) {
				result = new DualControlEventInfo("IWNR2622E", userevent.getUsername());
			}
			break;
		case HA_CMD:
			HADCEvent haevent = (HADCEvent) event;
			if (requestsExistForHAAction()) {
				result = new DualControlEventInfo("IWNR2630E");
			}
			break;
		}
		
		// The duplicate checks above run while LOCK is held.
		if (result != null) {
			/* a MessageContainer already exists (due to a failed check above) */
			Log.exit(this, METHOD, result);
			return result;
		}
		
		synchronized (LOCK) {
			event.setTimeRequested(new Date());
			
			// Add the event to the database and use the event object returned
			try {
				// Keep the object the database returns; its id is the key in eventMap. If the call
				// throws, the event is not added and IWNR2699E is returned.
				event = SessionDBCmdHandler.addDualControlEvent(event);
				
				// Add the event in the proper maps
				eventMap.put(event.getId(), event);
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				return new DualControlEventInfo("IWNR2699E");
			}
		}
		}
		
		Log.message(this, METHOD, event.getSummary());
		
		// Fallback used when the canonical host name lookup throws UnknownHostException.
		String hostname = "localhost";
		
		try {
			hostname = NetworkHelper.getLocalHost().getCanonicalHostName();
		} catch (UnknownHostException e) {}
		
		Log.info(this, METHOD, "Dual Control notification event has been added: " + event.toString());
		DualControlEventInfo info = new DualControlEventInfo(
				"IWNR2602W", new String[] {String.valueOf(event.getId()), 
				event.getRequestingUser(), hostname},
				new DualControlEvent [] {event});
		
		Log.exit(this, METHOD);
		return info;
	}
	
	/**
	 * Deletes the DualControlEvent specified by id from the map of
	 * pending requests and from the database.
	 * @param id ID of the DualControlEvent to remove
	 * @return RMCmdResult indicating the state of the method
	 */
	private RMCmdResult deleteEvent (int id) {
		return deleteEvent(id, true);
	}
	
	private RMCmdResult deleteEvent(int id, boolean eventOnMap) {
		final String METHOD = "deleteEvent";
		Log.entry(this, METHOD, "delete event ID: " + id);
		
		synchronized (LOCK) {
			if (eventOnMap) {
				// only perform this check if the event is in the map
				DualControlEvent event = eventMap.get(id);
				// An unknown id returns IWNR2698E without touching the database.
				if (event == null) {
					// we have a problem!
					RMCmdResult result = new RMCmdResult(
							"IWNR2698E", String.valueOf(id));
					Log.exit(this, METHOD, result);
					return result;
				}
			}
			
			// remove the event from the database.
			try {
				// The database is updated before the map. If removal throws, the map still holds
				// the event and IWNR2699E is returned.
				SessionDBCmdHandler.removeDualControlEvent(id);
				eventMap.remove(Integer.valueOf(id));
				
			} catch (Exception e) {
				Log.trace(this, METHOD, "Problem removing event from the database!");
				Log.exception(this, METHOD, e);
				return new RMCmdResult("IWNR2699E");
			}
			
			RMCmdResult result = new RMCmdResult("IWNR2603I", String.valueOf(id));
			
			Log.exit(this, METHOD, result);
			return result;
		}//synchronized(LOCK)
	}
	
	/**
	 * Rejects the request specified by id by removing the request from
	 * the pending requests.
	 * @param id ID of the DualControlEvent to reject
	 * @param comment String comment on the rejection
	 * @return RMCmdResult indicating the state of the method
	 */
	public RMCmdResult rejectRequest (int id, String comment) {
		final String METHOD = "rejectRequest";
		Log.entry(this, METHOD, Integer.valueOf(id));
		
		RMCmdResult cmdResult = null;
		
		// check if the permission to reject this request exists
		// we need to perform this check as soon as possible to avoid race
		// conditions when reporting the event information
		synchronized (LOCK) {
			DualControlEvent event = eventMap.get(id);
			if (event == null) {
				cmdResult = new RMCmdResult("IWNR2698E", String.valueOf(id));
			} else {
				boolean allowed = verifyPermissionForCurrentUser(event);
				if (!allowed) {
					cmdResult = new RMCmdResult("IWNR4000E");
				}
			}
			
			if (cmdResult != null) {
				/* verification failed */
				Log.exit(this, METHOD, cmdResult);
				return cmdResult;
			}
			
			// Rejecting inside the same lock keeps the event from being approved between the
			// permission check and its removal.
			cmdResult = rejectRequestInternal(event, comment);
			Log.message(this, METHOD, cmdResult);
			Log.exit(this, METHOD);
		
			return cmdResult;
		}
	}
	
	private RMCmdResult rejectRequestInternal (DualControlEvent event, String comment) {
		final String METHOD = "rejectEventInternal";
		Log.entry(this, "rejectEventInternal");
		
		int id = event.getId();
		boolean eventOnMap = true;
		
		// This exact comment text marks a request being rejected at startup. Such events come
		// straight from the database list, so the map-existence check in deleteEvent and the task
		// pending-approval reset are both skipped. Any caller passing the same text gets the same
		// treatment.
		if (REJECTED_DUE_TO_SERVER_RESTART.equals(comment)) {
			eventOnMap = false;
		}
		
		if ((DualControlEventType.TASK_ACTION.equals(event.getType())) 
				&& (eventOnMap == true)) {
			// After this event is removed, reset the pending approval
			// flag on the task.
			
			TaskActionDCEvent taskevent = (TaskActionDCEvent) event;
			ScheduledTaskInfo infoResult = ScheduleManager.getScheduleManager().setTaskPendingApproval(
					taskevent.getTaskID(), TaskActionType.NONE);
			
			// A failed reset is only traced; the rejection still goes ahead.
			if ( !infoResult.isSuccessful()) {
				Log.trace(this, "rejectEventInternal", "clear pending approval failed for task id " + 
						taskevent.getTaskName());
			}
		}
		
		RMCmdResult deleteResult = deleteEvent(id, eventOnMap);
		RMCmdResult cmdResult;
		
		if (deleteResult.isSuccessful()) {
			// build the success message
			cmdResult = new RMCmdResult("IWNR2605I", String.valueOf(id), 
					getCurrentUser(), comment);
			
			// Only these session-scoped types have a DualControlEventMessage on the session. It is
			// removed only after the delete succeeded.
			if(event instanceof RunCmdDCEvent ||
					event instanceof SetOptionsDCEvent ||
					event instanceof CopysetActionDCEvent ||
					event instanceof SnapGroupCmdDCEvent ||
					event instanceof SetCGNameDCEvent    ){
				// remove the session message
				StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(event.getSession());
				sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
			}
		} else {
			cmdResult = deleteResult;
		}
		
		// Set on failure results too, so the session is reported either way.
		cmdResult.setSession(event.getSession());
	
		Log.exit(this, "rejectEventInternal", cmdResult);
		return cmdResult;
		
	}
	
	/**
	 * Approves the DualControlEvent specified by id and calls the appropriate
	 * internal method based on the event type to perform the requested action.
	 * @param id ID of the DualControlEvent to approve
	 * @return CmdResult indicating the state of the method
	 */
	public CmdResult approveRequest (int id) {
		final String METHOD = "approveRequest";
		Log.entry(this, METHOD, Integer.valueOf(id));
		
		// Returned when an inner switch matches none of its action values.
		CmdResult cmdResult = new CmdResult("IWNR2699E");
		DualControlEvent event;
		
		synchronized (LOCK) {
			event = eventMap.get(id);
			if (event == null) {
				Log.exit(this, METHOD, "Dual control id not found");
				return new CmdResult("IWNR2698E", String.valueOf(id));
			}
			
			// check permissions for this event
			boolean allowed = verifyPermissionForCurrentUser(event);
			if (!allowed) {
				cmdResult = new CmdResult("IWNR4000E");
				Log.exit(this, METHOD, cmdResult);
				return cmdResult;
			}
			
			// if the approving user is the requesting user, we also return
			// an error message
			if (getCurrentUser().equals(event.getRequestingUser())) {
				Log.error(this, METHOD, "approving user is requesting user - this " +
						"is not allowed!");
				cmdResult = new CmdResult("IWNR4000E");
				Log.exit(this, METHOD, cmdResult);
				return cmdResult;
				
			}
			
			// first remove the event from the database.
			RMCmdResult deleteResult = deleteEvent(id);
			if (!deleteResult.isSuccessful()) {
				Log.exit(this, METHOD, deleteResult);
				return deleteResult;
			}
		}
		
		// Logged only. The caller receives the result of the approved action.
		CmdResult approveResult = new CmdResult("IWNR2604I", String.valueOf(id), getCurrentUser());
		Log.message(this, METHOD, approveResult);
		
		SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		HaManager haMgr = CSM.getHaManager();
		DualControlEventType type = event.getType();
		
		Log.trace(this, METHOD, "Event type = " + type.toString());
		
		try {
		
			switch (type) {
			
			case SET_DUALCONTROL:
				SetDCEvent dcEvent = (SetDCEvent) event;
				try {
					if (dcEvent.isEnable()) {
						Log.info(this, METHOD, "enabling Dual Control");
						cmdResult = enableDualControl();
					} else {
						Log.info(this, METHOD, "disabling Dual Control");
						cmdResult = disableDualControl();
					}
					break;
				} catch (CSMException e) {
					Log.exception(this, METHOD, e);
					cmdResult = new RMCmdResult("IWNR2699E");
					break;
				}
				
			case TASK_ACTION:
				TaskActionDCEvent taskEvent = (TaskActionDCEvent) event;	

				Log.trace(this, METHOD, "Task Action Type = " + taskEvent.toString());
				
				switch (taskEvent.getTaskAction()) {
				case REMOVE:
					cmdResult = sessionMgr.removeTask(taskEvent);
					break;
				case DISABLE:
					cmdResult = sessionMgr.pauseTask(taskEvent);
					break;
				case ENABLE:
					cmdResult = sessionMgr.startTask(taskEvent);
					break;
				case MODIFY:
					cmdResult = sessionMgr.modifyTask((ModifyTaskDCEvent) taskEvent);
					break;
				case RUN:
					cmdResult = sessionMgr.runTaskNow(taskEvent);
					break;
				}
				break;
				
			case COPYSET_ACTION:
				CopysetActionDCEvent csEvent = (CopysetActionDCEvent) event;
				
				Log.trace(this, METHOD, "Copyset Action Type = " + csEvent.toString());
				
				switch (csEvent.getAction()) {
				case ADD:
					cmdResult = sessionMgr.createCopyset(csEvent);
					break;
				case REMOVE:
					cmdResult = sessionMgr.destroyCopyset(csEvent);
					break;
				}
				break;
				
			case RUN_CMD:
				cmdResult = sessionMgr.runCommand((RunCmdDCEvent) event);
				break;
				
			case SET_OPTIONS:
				cmdResult = sessionMgr.setOptionsAndDescription((SetOptionsDCEvent) event);
				break;
				
			case SNAPGROUP_CMD:
				cmdResult = sessionMgr.runSnapGroupCommand((SnapGroupCmdDCEvent)event);
				break;
				
			case SET_CGNAME:
				cmdResult = sessionMgr.setSessionRolePairCGName((SetCGNameDCEvent)event);
				break;
				
			case USER_ACTION:
				UserActionDCEvent userEvent = (UserActionDCEvent) event;
				
				UserMgr userMgr = CSM.getUserManager();
				
				switch (userEvent.getUserActionType()) {
				case ADD_USER:
					try {
						cmdResult = userMgr.addUser(userEvent);
					} catch (CSMException e) { 
						Log.exception(this, METHOD, e);
						cmdResult = new RMCmdResult("IWNR2699E");
					}
					break;
				case DELETE_USER:
					try {
						cmdResult = userMgr.deleteUser(userEvent);
					} catch (CSMException e) { 
						Log.exception(this, METHOD, e);
						cmdResult = new RMCmdResult("IWNR2699E");
					}
					break;
				case GRANT_ROLE:
					try {
						cmdResult = userMgr.grantRole(userEvent);
					} catch (CSMException e) { 
						Log.exception(this, METHOD, e);
						cmdResult = new RMCmdResult("IWNR2699E");
					}
					break;
				case SET_ROLE:
					try {
						cmdResult = userMgr.setRole(userEvent);
					} catch (CSMException e) { 
						Log.exception(this, METHOD, e);
						cmdResult = new RMCmdResult("IWNR2699E");
					}
					break;
				case REVOKE_ACCESS:
					try {
						cmdResult = userMgr.revokeAccess(userEvent);
					} catch (CSMException e) { 
						Log.exception(this, METHOD, e);
						cmdResult = new RMCmdResult("IWNR2699E");
					}
					break;
				}
				break;
				
			case HA_CMD:
				HADCEvent haEvent = (HADCEvent) event;
				
				Log.trace(this, METHOD, "HACmd Type = " + haEvent.getHAType().toString());
				
				switch (haEvent.getHAType()) {
				case SET_STANDBY:
					cmdResult = haMgr.setStandbyServer(haEvent);
					break;
				case SET_AS_STANDBY:
					cmdResult = haMgr.setServerAsStandby(haEvent);
					break;
				}
				break;
			}
			
		} catch (CSMSecurityException e) {
			Log.exception(this, METHOD, e);
			cmdResult = new CmdResult("IWNR4000E");
		}
		
		Log.exit(this, METHOD);
		return cmdResult;
	}
	
	/**
	 * Checks the provided event and compares it to the DualControlEvent with
	 * the same id. The event is valid if they are equivalent. This is done
	 * when an approve or reject request is entered, as a security check.
	 * @param event DualControlEvent to validate
	 * @return boolean indicating if the provided event is valid
	 */
	public boolean validateDCEvent (DualControlEvent event) {
		final String METHOD = "validateDCEvent";
		
		boolean valid = false;
		
		// Reads the map without LOCK. The event is valid only if the id exists and the stored
		// event equals the argument under DualControlEvent.equals.
		DualControlEvent e = eventMap.get(event.getId());
		if ((e != null) && e.equals(event)) {
			
			Log.trace(this, METHOD, "Request " + event.getId() + "is VALID");
			valid = true;
		}
		
		Log.exit(this, "validateDCEvent", Boolean.valueOf(valid));
		
		return valid;
	}
	
	/**
	 * Collects the pending requests the current user has permission for.
	 * @return DualControlEventInfo object with all of the DualControlEvents
	 * the current user has permission for
	 */
	public DualControlEventInfo getAllRequestsForUser () {
		ArrayList<DualControlEvent> eventsForUser = new ArrayList<DualControlEvent>();
		// Iterates without LOCK; getLock lets callers hold it for a consistent view.
		for (DualControlEvent event : eventMap.values()) {
			boolean allowed = verifyPermissionForCurrentUser(event);
			if (allowed) {
				eventsForUser.add(event);
			}
		}
		
		DualControlEventInfo info = new DualControlEventInfo();
		info.setEvents(eventsForUser.toArray(new DualControlEvent[eventsForUser.size()]));
		
		return info;
	}
	
	/**
	 * Retrieves the pending request with the matching id.
	 * @param id ID of the request to retrieve
	 * @return DualControlEventInfo object with the DualControlEvent of the
	 * matching id, if it was found in the hashMap
	 */
	public DualControlEventInfo getRequest (int id) {
		DualControlEvent event = eventMap.get(id);
		if (event == null) {
			return new DualControlEventInfo("IWNR2698E", String.valueOf(id));
		}
		
		return new DualControlEventInfo(new DualControlEvent [] {event});
	}
	
	/**
	 * The synchronizing object for notifications
	 * @return Object with which to synchronize notifications
	 */
	public Object getLock () {
		return LOCK;
	}
	
	public DualControlEventInfo getAllRequestssOfACertainType(DualControlEventType type) {
		final String METHOD = "getAllEventsOfACertainType";
		Log.entry(this, METHOD);
		
		ArrayList <DualControlEvent> events = new ArrayList<DualControlEvent> ();
		
		for (DualControlEvent event : eventMap.values()) {
			if (event.getType().equals(type)) {
				events.add(event);
			}
		}
		
		return new DualControlEventInfo(events.toArray(new DualControlEvent [events.size()]));
	}
	
	private DualControlEventInfo getSingleSessionEvents (String session) {
		// A null session yields an empty result, so callers see no pending requests.
		if (session == null) {
			return new DualControlEventInfo();
		}
		
		ArrayList <DualControlEvent> eventsForSession = new ArrayList<DualControlEvent> ();
		
		for (DualControlEvent event : eventMap.values()) {
			// don't add TaskActionDCEvents, UserActionDCEvents, or SetDCEvents to this list
			if (!event.getType().equals(DualControlEventType.TASK_ACTION) && 
				!event.getType().equals(DualControlEventType.USER_ACTION) && 
				!event.getType().equals(DualControlEventType.SET_DUALCONTROL) &&
				session.equals(event.getSession())) {
				
				eventsForSession.add(event);
			}
		}
		
		DualControlEventInfo info = new DualControlEventInfo();
		info.setEvents(eventsForSession.toArray(new DualControlEvent[eventsForSession.size()]));
		
		return info;
	}
	
	private boolean requestsExistForSession (String session) {
		final String METHOD = "requestsExistForSession";
		Log.entry(this, METHOD, session);
		
		DualControlEventInfo info = getSingleSessionEvents(session);
		
		boolean exists;
		
		if (info.getEvents().length == 0) {
			// we just want to know if ANY events exist
			exists = false;
		} else {
			exists = true;
		}
		
		Log.exit(this, METHOD, Boolean.valueOf(exists));
		return exists;
	}
	
	private boolean requestsExistForSessionOtherThanSetCG (String session) {
		final String METHOD = "requestsExistForSetCG";
		Log.entry(this, METHOD, session);
		
		boolean exists = false;
		DualControlEventInfo info = getSingleSessionEvents(session);
		
		for (DualControlEvent e: info.getEvents()) {
			// Any event for the session that is not SET_CGNAME sets exists.
			if (!DualControlEventType.SET_CGNAME.equals(e.getType())) {
				exists = true;
			}
		}
		Log.exit(this, METHOD, Boolean.valueOf(exists));
		return exists;
		 
	}
	
	private boolean requestsExistForSetDC () {
		
		boolean exists = false;
		
		for (DualControlEvent e : eventMap.values()) {
			if (DualControlEventType.SET_DUALCONTROL.equals(e.getType())) {
				exists = true;
				break;
			}
			
		}
		
		Log.exit(this, "requestsExistForSetDC", Boolean.valueOf(exists));
		return exists;
		
	}
	
	private boolean requestsExistForTask (int taskId) {
		final String METHOD = "requestsExistForTask";
		Log.entry(this, METHOD, Integer.valueOf(taskId));
		
		boolean exists = false;
		
		for (DualControlEvent e : eventMap.values()) {
			// Non-task events are skipped; the taskId match is done on the cast below.
			if ( !(e instanceof TaskActionDCEvent) && !(e instanceof ModifyTaskDCEvent)) {
				continue;
			}
			
			TaskActionDCEvent te = (TaskActionDCEvent) e;
			if (taskId == te.getTaskID()) {
				exists = true;
				break;
			}
		}

		Log.exit(this, "requestsExistForTask", Boolean.valueOf(exists));
		return exists;
	}
	
	private boolean requestsExistForUserPrincipal (String userName) {
		final String METHOD = "requestsExistForUserPrincipal";
		Log.entry(this, METHOD, userName);
		
		boolean exists = false;
		
		for (DualControlEvent e : eventMap.values()) {
			if ( !(e instanceof UserActionDCEvent)) {
				continue;
			}
			
			UserActionDCEvent userevent = (UserActionDCEvent) e;
			if (userName.equals(userevent.getUsername())) {
				exists = true;
				break;
			}
			
		}
		
		Log.exit(this, "requestsExistForUserPrincipal", Boolean.valueOf(exists));
		return exists;
	}
	
	private boolean requestsExistForHAAction() {
		final String METHOD = "requestsExistForHAAction";
		
		boolean exists = false;
		
		for (DualControlEvent e : eventMap.values()) {
			if ( DualControlEventType.HA_CMD.equals(e.getType())) {
				exists = true;
				break;
			}
		}
		
		Log.exit(this, "requestsExistForHAAction", Boolean.valueOf(exists));
		return exists;
		
	}
	
	private void buildEventMap (boolean onStartup, boolean onHASyncComplete) {
		final String METHOD = "buildEventMap";
		Log.entry(this, METHOD, "onStartup:" + onStartup + " onHASyncComplete:" + onHASyncComplete);
		
		List<DualControlEvent> events = null;
		
		try {
			events = SessionDBCmdHandler.getAllDualControlEvents();
		} catch (Exception e) {
			Log.trace(this, METHOD, "Error retrieving notification objects from database during startup!");
			Log.exception(this, METHOD, e);
		}
		
		if (events != null) {
			// The map is cleared only when the database read succeeded; a failed read leaves it as
			// it was. The stored events are then put back into the map.
			eventMap.clear();
			for (DualControlEvent e : events) {
				eventMap.put(e.getId(), e);
			}
			
			// On a plain startup every stored request is rejected and removed from the database.
			// After an HA sync they are left in the database.
			if (onStartup && !onHASyncComplete) {
				for (DualControlEvent e : events) {
					RMCmdResult result = rejectRequestInternal(e, REJECTED_DUE_TO_SERVER_RESTART);
					Log.message(this, METHOD, result);
				}
			}
		}
	}
	
	/**
	 * Gets the name of the current user. If there is an error retriving the user name, the user
	 * is set to 'unknown'.
	 * 
	 * @return The name of the current user
	 */
	public String getCurrentUser() {
		// Null when there is no current principal; "unknown" if the lookup throws anything.
		String user = null;
		CSMPrincipal currentUser = null;
		
		try {
			currentUser = CSMAccessController.getCurrentUser();
			
			if (currentUser != null) {
				user = currentUser.getName();
			}
		} catch (Throwable csmse) {
			user = "unknown";
		}
		
		return user;
	}
	
	/**
	 * Checks if the current user has permission for this DualControlEvent.
	 * @param event DualControlEvent to verify for permissions.
	 * @return boolean indicating permission status.
	 */
	protected boolean verifyPermissionForCurrentUser(DualControlEvent event) {
		try {
			switch (event.getType()) {
			case SET_DUALCONTROL:
				CSMAccessController.checkPermission(new UserAdministratorPermission());
				break;
			case TASK_ACTION:
				return verifyPermissionForTask((TaskActionDCEvent) event, false);
			case COPYSET_ACTION:
				// If the event is not a CopysetActionDCEvent, REMOVE is assumed and removeCopySet
				// is required.
				CopysetActionDCEvent.CopysetActionType actionType = CopysetActionType.REMOVE;
				try {
					CopysetActionDCEvent copysetEvent = (CopysetActionDCEvent)event;
					actionType = copysetEvent.getAction();					
				}catch (Exception e){
					Log.exception(this, "verifyPermissionForCurrentUser", e);				
				}
				if (actionType == CopysetActionType.ADD){
					CSMAccessController.checkPermission(new SessionPermission(event.getSession(), "addCopySet"));
				} else {
					CSMAccessController.checkPermission(new SessionPermission(event.getSession(), "removeCopySet"));
				}
				break;
			case RUN_CMD:
				// The permission name is the command string itself.
				CSMAccessController.checkPermission(new SessionPermission(event.getSession(), 
						((RunCmdDCEvent)event).getCommand()));
				break;
			case SET_OPTIONS:
			// Setting a CG name requires the same setOptions permission as setting options.
			case SET_CGNAME:
				CSMAccessController.checkPermission(new SessionPermission(event.getSession(), 
						"setOptions"));
				break;
			case SNAPGROUP_CMD:
				CSMAccessController.checkPermission(new SessionPermission(event.getSession(),
						((SnapGroupCmdDCEvent)event).getContext().getCommand()));
				break;
			case USER_ACTION:
				CSMAccessController.checkPermission(new UserAdministratorPermission());
				break;
			case HA_CMD:
				CSMAccessController.checkPermission(new AdministratorPermission());
				break;
			default:
				CSMAccessController.checkPermission(new AdministratorPermission());
			}
		} catch (CSMSecurityException e) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if the current user (or the requesting user) has permission for the task object in this event
	 * 
	 * @param event The TaskActionDCEvent to verify for permission
	 * @param requestingUser true to check the requesting user instead of the current user
	 * @return The permission status of the TaskActionDCEvent. true if permission is granted
	 */
	public boolean verifyPermissionForTask(TaskActionDCEvent event, boolean requestingUser) {
		try {
			// Administrators pass at once. Other users must pass the check for every scheduled
			// action.
			if(requestingUser) {
				CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()), AdministratorPermission.permission);
			} else {
				CSMAccessController.checkPermission(AdministratorPermission.permission);
			}
			//User is admin, let it pass
			return true;
		} catch (CSMSecurityException e) {
			//User is not admin, continue to other checks
		}		
		
		List<ScheduledActionOption> actionList;
		// For a modify request the proposed actions are checked, as copies, rather than the task's
		// stored ones.
		if(event instanceof ModifyTaskDCEvent) {
			ModifyTaskDCEvent modifiedTask = (ModifyTaskDCEvent)event;
			ScheduledActionOption[] actions = modifiedTask.getScheduledActions();
			actionList = new ArrayList<ScheduledActionOption>();
			for(int i=0; i<modifiedTask.getScheduledActions().length; i++) {
				actionList.add(actions[i].copy());
			}
		} else {
			ScheduledTaskInfo task = ScheduleManager.getScheduleManager().getTask(event.getTaskID());
			actionList = task.getActions();
		}
		
		// A task with no actions is denied.
		if(actionList.size() == 0) {
			return false;
		}
		
		for(ScheduledActionOption action : actionList) {
			boolean result;
			// With requestingUser true, each action is checked against the requester's name
			// instead of the current user.
			if(requestingUser) {
				result = ScheduledActionFactory.verifyActionOption(action, event.getRequestingUser());
			} else {
				result = ScheduledActionFactory.verifyActionOption(action);
			}
			if(result) {
				continue;
			} else {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reads the flag without LOCK; AtomicBoolean keeps the value visible across threads.
	 */
	public boolean isUpdateDualControlFromDB() {
		return updateDualControlFromDB.get();
	}

	public void setUpdateDualControlFromDB(boolean updateDualControlFromDB) {
		this.updateDualControlFromDB.set(updateDualControlFromDB);
	}
}
