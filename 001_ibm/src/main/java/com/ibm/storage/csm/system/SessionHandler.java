/*
 * Keeps the shared CSMSystem session registry and the CacheManager entries in step with session
 * events from the CSM client, and wraps session-manager queries for the GUI layer. Construction
 * takes a client, discovers the existing sessions, subscribes to overview events and loads the
 * copy rules. getClient repeats discovery and subscription whenever the client has been dropped.
 * The three listener callbacks all feed enqueueEvent. It removes deleted sessions, stores changed
 * ones, drops stale copy-set and pair cache entries and may start a delayed path-refresh thread.
 * Detail queries are serialized per session name through detailQueries. A CSMClientException
 * passed to handleCSMException drops the client and restarts the system.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionInfoEvent;
import com.ibm.csm.common.communication.SessionInfoListener;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionOverviewListener;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.communication.SessionRPOAlertListener;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSSysplex;
import com.ibm.csm.common.connections.ZOSSystem;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.xiv.XIVDeletionPriority;
import com.ibm.csm.common.options.ChangePriorityOptions;
import com.ibm.csm.common.options.CommandSnapGroupOptions;
import com.ibm.csm.common.options.DeleteOptions;
import com.ibm.csm.common.options.DisbandOptions;
import com.ibm.csm.common.options.DuplicateOptions;
import com.ibm.csm.common.options.LockOptions;
import com.ibm.csm.common.options.OverwriteOptions;
import com.ibm.csm.common.options.RenameOptions;
import com.ibm.csm.common.options.RestoreOptions;
import com.ibm.csm.common.options.UnlockOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.AvailableCmds;
import com.ibm.csm.common.results.query.CopyRulesResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecificsResult;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.results.query.SnapshotInfo;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.CacheEntryListener;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

/** SessionHandler is the entry point into the system for session messages from CSM.
 */
public class SessionHandler implements SessionOverviewListener, SessionInfoListener, SessionRPOAlertListener, CacheEntryListener {

	/** logger for this class */
	private Logger logger = LoggerFactory.getLogger("ServletLogger", SessionHandler.class);
	
	/** The CSM system */
	private CSMSystem system = CSMSystem.getInstance();
	
	/** The client used for connectivity to CSM */
	private InternalClient client = null;
	
	/** Keeps track of which sessions we are already subscribed to */
	private Hashtable<String, Boolean> registered = new Hashtable<String, Boolean>();

	/** Tracks if a refresh is already running */
	private boolean isRefreshPathsRunning = false;
	/** Used as a lock to ensure that only one refresh is running */
	private static final Object PATH_RUNNING_LOCK = "PATH_RUNNING_LOCK";
	
	/** Synchronizes checking for and setting the refresh running lock */
	private boolean checkAndSetRefreshPathsRunning() {
		// Returns the flag's previous value. A false result means the caller has just claimed the
		// flag and must reset it when done, as RefreshPathsOnSessionThread does in its finally
		// block. A true result means a refresh is already running and nothing should be started.
		boolean result = false;
		synchronized (PATH_RUNNING_LOCK) {
			result = this.isRefreshPathsRunning;
			if(!this.isRefreshPathsRunning) this.isRefreshPathsRunning = true;
		}
		return result;
	}
	
	/** Tracks the ids of the sessions which are being queried for 
	 *  details to keep from cascading into many requests.
	 */
	private Hashtable<String, Object> detailQueries = new Hashtable<String, Object>();
	
	/**
	 * When true, the three listener callbacks log and discard incoming events before they reach
	 * enqueueEvent.
	 */
	private boolean shuttingDown = false;
	
	/** The copy rules, which define the actual session (MM/GM/etc) */
	private CopyRules[] availableSessionTypes = null;
	

	/** Creates a SessionHandler using the connection factory's default connection. */
	public SessionHandler() {
		// The default connection is cast to CSMConnectionAgent. A null agent passes a null client,
		// which initialize treats as having no connection yet.
		CSMConnectionAgent csmagent = (CSMConnectionAgent)ConnectionFactory.getDefaultConnection();
		initialize(csmagent!=null?csmagent.getCSMClient():null);
	}
	
	/** Creates a SessionHandler using the supplied client.
	 * @param client that this handler should use.
	 */
	public SessionHandler(CSMClient client) {
		initialize(client);
	}
	
	/** Initializes this SessionHandler.
	 * If the client passed in is null, waiters on the default connection are notified
	 * and initialization stops.
	 * <br><br>
	 * Initialization will discover the existing Sessions, register for notifications from CSM
	 * and query the available session types.
	 * @param icmclient that this SessionHandler will use to discover Sessions
	 */
	private void initialize(InternalClient icmclient) {
		// With no client, threads waiting on the default connection's monitor are woken and the
		// client field stays null, so a later getClient call can attach to the connection once it
		// is connected.
		if(icmclient == null) {
			ConnectionAgent agent = ConnectionFactory.getDefaultConnection();
			if(agent != null ) {
				// notifyAll may only be called while holding that object's monitor; without this
				// block it would throw IllegalMonitorStateException.
				synchronized(ConnectionFactory.getDefaultConnection()) {
					ConnectionFactory.getDefaultConnection().notifyAll();
				}
			}
			logger.warn("init", "Client specified is null... not continuing with initialization");
			return;
		}
		// The field must be set before the next steps: discoverSessions reads it directly, and
		// registerListeners goes through getClient, which only redoes discovery when the field is
		// null.
		client = icmclient;
		
		discoverSessions();
		
		registerListeners();
		
		queryAvailableSessionTypes();
	}

	
	/**
	 * Lazily attaches to the default connection when the client is null and the connection reports
	 * it is connected, then reruns discovery and overview registration; copy rules are not
	 * reloaded here. Returns null while still unconnected.
	 */
	private InternalClient getClient() {
		// We create this here if the client is null from the connection factory. (lazy
		// instantiation if you will)
		if(client == null) {
			CSMConnectionAgent csmagent = (CSMConnectionAgent)ConnectionFactory.getDefaultConnection();
			if(csmagent.isConnected()) {
				client = csmagent.getCSMClient();
				discoverSessions();
				registerListeners();
			}
		}
		return client;
	}
	
	/** Discovers the existing sessions in CSM.
	 * <br><br>
	 * This method is invoked during initialization.
	 */
	private void discoverSessions() {
		logger.entry("discoverSessions");
		if (client == null) {
			logger.error("discoverSessions", "Unable to discover sessions available due to null client.");
			logger.exit("discoverSessions");
			return;
		}
		int count = 0; 
		Session session = null;
		try {
			// Each returned overview becomes a new Session that is added to the system registry;
			// count is only used for the exit log.
			SessionList sessions = client.getSessionMgr().getSessionOverviews();
			// A result type other than INFO is logged as a failed discovery and adds no sessions.
			if(sessions.getResultType() == CmdResult.INFO) {
				SessionOverview[] overviews = sessions.getOverviews();
				if(overviews != null) { 
					count = overviews.length;
					for (int i=0; i<overviews.length; i++) {
						session = new Session(overviews[i], this);
						logger.debug("discoverSessions", "Found session " + session + ", adding to registry.");
						system.addSession(session);
					}
				} else {
					logger.debug("discoverSessions", "No SessionOverviews found");
				}
			} else {
				logger.error("discoverSessions", "discovery failed with " + sessions.toString());
			}
		} catch (CSMException csme) {
			logger.error("discoverSessions", "error while attemting to get the session overviews.", csme);
		}
		logger.exit("discoverSessions", "Found " + count + " sessions.", null);
	}
	
	private void registerListeners() {
		logger.entry("registerListeners");
		if(getClient() != null) {
			try {
				getClient().getSessionMgr().addSessionOverviewListener(this);
			} catch (CSMException csme) {
				logger.error("registerListeners", "Unable to register for SessionOverview events", csme);
				client = null; // we failed to register - loose the client so we retry later.
			}
		} else {
			logger.error("registerListeners", "Unable to register for SessionOverview events due to null client"); 
		}
		logger.exit("registerListeners");
	}
	
	/** Registers for details for this Session 
	 * @param sessionName of the session to enable details for
	 * @return did we successfully register for details on this session?
	 */
	public boolean enableDetails(String sessionName) {
		logger.entry("enableDetails", "Session " + sessionName);
		boolean results = false;
		try {
			// The registered map stops duplicate addSessionInfoListener calls for one name; an
			// already registered session still returns true without contacting the server.
			Boolean isRegistered = registered.get(sessionName);
			if (isRegistered == null || isRegistered.booleanValue() == false) {
				client.getSessionMgr().addSessionInfoListener(sessionName, this);
				registered.put(sessionName, Boolean.TRUE);
			}
			results = true;
		} catch (CSMException csme) {
			logger.error("enableDetails", "Unable to register for SessionInfo on " + sessionName, csme);
			handleCSMException(csme);
			results = false;
		}
		logger.exit("enableDetails", "Session " + sessionName, null);
		return results;
	}
	
	/** Removes the SessionInfo listener from CSM.
	 */
	private boolean removeSessionInfoListener(String sessionName) {
		logger.entry("removeSessionInfoListener", sessionName);
		boolean results = false;
		try {
			// Called from the helper thread after a session is deleted and from cacheEntryRemoved;
			// on failure the exception goes through handleCSMException and false is returned.
			getClient().getSessionMgr().removeSessionInfoListener(sessionName, this);
			results = true;
		} catch (CSMException csme) {
			logger.error("removeSessionInfoListener","Unable to unregister for SessionInfo on " + sessionName, csme);
			handleCSMException(csme);
			results = false;
		}
		logger.exit("removeSessionInfoListener");
		return results;
	}

	/** Extracts the SessionOverview information from the CSM Event.
	 * @param event that was received from CSM
	 * @return session overview that was extracted or null if we failed to obtain one.
	 */
	private SessionOverview extractSessionOverview(CSMEvent event) {
		logger.entry("extractSessionOverview", "extracting overview from " + event);
		SessionOverview overview = null;
		// SessionInfoEvent yields its SessionInfo as the overview, so info and overview events
		// update the session the same way; any other event type, such as an RPO alert, yields
		// null.
		if(event == null) {
			logger.warn("extractSessionOverview", "Event is null - cannot extract SessionOverview");
		} else if(event instanceof SessionOverviewEvent) {
			overview = ((SessionOverviewEvent)event).getSessionOverview();
		} else if(event instanceof SessionInfoEvent) {
			overview = ((SessionInfoEvent)event).getSessionInfo();
		} else {
			logger.warn("extraceSessionOverview", "Unable to determine event type - cannot extract SessionOverview");
		}
		logger.exit("extractSessionOverview", "extracted overview ", new Object[]{overview});
		return overview;
	}
	
	
	
	/** Processes the event that was received from CSM.
	 * <br><br>
	 * Deleted sessions are removed from the system; otherwise the session is updated
	 * from the event's overview, stale cache entries are cleared and a path refresh
	 * may be started.
	 * @param sessionName which this event belongs to
	 * @param event received from CSM
	 */
	private void enqueueEvent(String sessionName, CSMEvent event) {
		logger.entry("enqueueEvent", "adding event for " + sessionName + " to the queue: ", event);
		
		logger.debug("enqueueEvent", "Extracting session overview");
		// For overview events this is the same overview the deleted branch reads through
		// sessEvent.
		SessionOverview overview = extractSessionOverview(event);
		
		if(event instanceof SessionOverviewEvent) {
			SessionOverviewEvent sessEvent = (SessionOverviewEvent)event;
			
			// A deleted session is removed from the registry, its cached copy sets matching
			// "COPYSET:<name>:.*" are dropped, and its info listener is removed on a separate
			// thread; the method returns before any update logic runs.
			if(sessEvent.isDeleted()) {
				logger.debug("enqueueEvent", "Removing session " + sessEvent.getSessionOverview().getSessionName());
				system.removeSession_Internal(sessEvent.getSessionOverview().getSessionName());
				CacheManager.removeAll("COPYSET:"+sessEvent.getSessionOverview().getSessionName()+":.*", CopySet.class);

				// Unregistering calls the server, so it runs off the event-delivery thread; the
				// helper also marks the name unregistered so enableDetails subscribes again if a
				// session with that name reappears.
				RemoveSessionInfoListenerHelper helper = new RemoveSessionInfoListenerHelper(sessEvent.getSessionOverview().getSessionName());
				helper.start();
				logger.debug("enqueueEvent", "Removed session " + sessEvent.getSessionOverview().getSessionName());
				return;
			}
		}
		
		logger.debug("enqueueEvent", "Creating new session from overview");
		
		Session session = null;
		
		session = new Session(overview, this);
		
		// When addSession reports a change, every cached PairInfo for this session is dropped so
		// getPairInfo fetches fresh pair data.
		if(system.addSession(session)){ // did we modify the master session storage? (new or changed from last iteration)
			cleanPairCache(sessionName);
		}
		
		// Update the session's copy set information 
		logger.debug("enqueueEvent", "Checking to see if " + session.getSessionName() + " is in the detailsCache...");
		
		// Check for MODIFYCS first
		boolean modifyingCopySets = CacheManager.queryForAll("MODIFYCS:ADD:"+session.getSessionName(), Boolean.class).size() > 0 ||
				CacheManager.queryForAll("MODIFYCS:REMOVE:"+session.getSessionName(), Boolean.class).size() > 0;
		logger.debug("enqueueEvent", "Is another task modifying the copysets for this session: " + modifyingCopySets);
		
		// Cached copy sets are only checked when no MODIFYCS:ADD or MODIFYCS:REMOVE marker for the
		// session is cached. They are all dropped when the cached count is nonzero and differs
		// from the session's count: 5 cached against 6 reported clears all 5, 6 against 6 keeps
		// them, and 0 cached does nothing.
		if (!modifyingCopySets) {
			String copySetQueryKey = "COPYSET:"+session.getSessionName()+":.*";
			int copySetCountInCache = CacheManager.queryForAll(copySetQueryKey, CopySet.class).size();
			if (copySetCountInCache > 0 && copySetCountInCache != session.getNumCopySets()) {
				logger.debug("enqueueEvent", "CopySetCountInCache = " + copySetCountInCache + ", session.getNumCopySets() = " + session.getNumCopySets() + ", Removing all copy sets in the session.");
				int removedCount = CacheManager.removeAll(copySetQueryKey, CopySet.class).size();
				logger.debug("enqueueEvent", "Removed " + removedCount + " copy sets from the cache for session " + session.getSessionName());
			}
		}

		// Should we trigger the path refresh
		if (!overview.getCopyRules().getType().equalsIgnoreCase("FC") && overview.getStatus() == 2 && overview.didStateChange()) {
			// Reached only for copy rules whose type is not "FC", whose status is 2 and whose
			// state changed. The thread starts only when checkAndSetRefreshPathsRunning returns
			// false, so an event arriving while a refresh runs is skipped, not queued.
			logger.debug("enqueueEvent", "Refreshing the path status for the session...");
			// Determine if a refresh is running
			if (!checkAndSetRefreshPathsRunning()) {
				(new RefreshPathsOnSessionThread(overview.getSessionName())).start();
			}
		}
		
		logger.exit("enqueueEvent");
	}
	

	/**
	 * Unregisters one session's info listener on its own thread and then clears its entry in the
	 * registered map.
	 */
	private class RemoveSessionInfoListenerHelper extends Thread {
		
		String sessName;
		
		RemoveSessionInfoListenerHelper(String sessionName) {
			this.sessName = sessionName;
		}
		
		public void run() {
			SessionHandler.this.logger.debug("enqueueEvent", "Removing session info listener: " + this.sessName);
			SessionHandler.this.removeSessionInfoListener(this.sessName);
			// The entry is set to FALSE even when the removal failed, so a later enableDetails
			// call will try to register again.
			SessionHandler.this.registered.put(sessName, Boolean.FALSE);
			SessionHandler.this.logger.debug("enqueueEvent", "Removed session info listener: " + this.sessName);
		}
	}
	

	/** Queries CSM for the sessions details or waits for another thread to update */
	public SessionInfo queryForSessionDetails(Session session) {
		logger.entry("queryForSessionDetails", session);
		
		// Not forced: cached details from the registry are returned when present, and the server
		// is only asked when they are missing.
		SessionInfo newSession = queryForSessionDetails(session.getSessionName(), false);
		
		logger.exit("queryForSessionDetails");
		
		return newSession;
	}
	
	/**
	 * Under the detailQueries monitor, this waits while another thread holds a marker for the same
	 * name, then returns registry details unless forceRefresh is set. Otherwise it places its own
	 * marker and queries the server outside the lock, so other sessions are not blocked. Finally
	 * it clears the marker, wakes waiters and subscribes to info events on success. Returns null
	 * when the query fails.
	 */
	private SessionInfo queryForSessionDetails(String sessionName, boolean forceRefresh) {
		boolean hasDetails = false;
		SessionInfo info = null;
		logger.entry("queryForSessionDetails(Session,boolean)", sessionName);
		logger.debug("queryForSessionDetails(Session,boolean)", "Force Refresh of cache = " + forceRefresh);
		
		synchronized(detailQueries) {
		while(detailQueries.get(sessionName) != null) {
			try {
				logger.debug("queryForSessionDetails(Session,boolean)", "waiting for another thread to update the session details.");
				// wait releases the monitor; the loop re-checks the marker because notifyAll wakes
				// waiters for every session name, not just this one.
				detailQueries.wait();
			} catch (Exception e) {
				logger.error("queryForSessionDetails(Session,boolean)", "Error occurred while waiting to be notified on detailQueries", e);
			}
		}

		// We should have the data at this point...
		Session detailedSession = system.getSession(sessionName);
		// A forced refresh skips this shortcut and always queries the server, even when details
		// are already held.
		if (detailedSession != null && detailedSession.hasDetails() && forceRefresh == false) {
			logger.exit("queryForSessionDetails(Session,boolean)", "details were updated by another query", null);
			return detailedSession.getDetails();
		}

		// Only the presence of the key matters; the stored Object is never read.
		detailQueries.put(sessionName, new Object());
		}

		// No details for this session - query for them
		try {
			info = getClient().getSessionMgr().getSessionInfo(sessionName);
			hasDetails = true;
		} catch (CSMException e) {
			logger.error("queryForSessionDetails(Session,boolean)", "Error occurred while querying for Session details", e);
			hasDetails = false;
			handleCSMException(e);
		} finally {
			// The marker is removed before notifyAll so woken waiters find it gone and can return
			// the fresh details or query themselves.
			detailQueries.remove(sessionName);
			synchronized(detailQueries) {
				detailQueries.notifyAll();
			}
			
			if (hasDetails) {
				// Subscribing after a successful query lets later info events keep the details
				// current through enqueueEvent.
				enableDetails(sessionName);
			}
		}
		
		logger.exit("queryForSessionDetails(Session,boolean)", "Session w/ details = " + sessionName, null);
		return info;
	}
	
	public SessionInfo updateSessionDetails(String sessionName) {
		logger.entry("updateSessionDetails", sessionName);
		
		// Forced, so the server is always queried even if details are already held in the
		// registry.
		SessionInfo updatedSession = queryForSessionDetails(sessionName, true);
		
		logger.exit("updateSessionDetails");
		
		return updatedSession;
	}

	/** Gets the sequence information for the specified sequence of this session.
	 * 
	 * @param session the sequence belongs to
	 * @param sequenceName of the sequence to query
	 * @return the sequence information, or null if the query failed
	 */
	public SequenceInfo getSequenceInfo(Session session, String sequenceName) {
		logger.entry("getSequenceInfo", new Object[]{session, sequenceName});
		SequenceInfo sequence = null;
		try {
			// On failure this returns null and only logs; handleCSMException is not called, so the
			// connection is not reset.
			sequence = getClient().getSessionMgr().getSequenceInfo(session.getSessionName(), sequenceName);
		} catch (CSMException csme) {
			logger.error("getSequenceInfo", "Error occurred while retrieving sequence information on " + session.getSessionName() + ":" + sequenceName, csme);
		}
		logger.exit("getSequenceInfo", "sequence = " + (sequence==null ? null : sequence.getSequenceName()), null);
		return sequence;
	}
	
	/**
	 * Wrapper for getClient().getSessionMgr().getSequenceSpecifics(session.getSessionName(), sequenceName)
	 * Returns the sequence specifics result
	 * @param session the sequence belongs to
	 * @param sequenceName of the sequence to query
	 * @return the sequence specifics, or an error result if the query failed
	 */
	public SequenceSpecificsResult getSequenceSpecifics(Session session, String sequenceName) {
		logger.entry("getSequenceSpecifics<"+session.getSessionName()+"> - " + sequenceName);
		
		SequenceSpecificsResult result = null;
		
		try{
			result = getClient().getSessionMgr().getSequenceSpecifics(session.getSessionName(), sequenceName);
		} catch (CSMException csme) {
			logger.error("getSequenceSpecifics", "Error occurred while retrieving sequence specifics on " + session.getSessionName() + ":" + sequenceName, csme);
			// On failure an error result with a fixed message key and no inserts is returned
			// instead of null, so callers always receive a result object.
			result = new SequenceSpecificsResult("IWNG9998E", new String[0]);
		}
		
		logger.exit("getSequenceSpecifics<"+session.getSessionName()+"> - " + sequenceName);
		return result;
	}
	
	public AvailableCmds getAvailableCommands(Session session) {
		logger.entry("getAvailableCommands");
		AvailableCmds availcmds = null;
		
		try {
			// Returns null when the query throws; the exception still goes through
			// handleCSMException.
			availcmds = getClient().getSessionMgr().getAvailableCommands(session.getSessionName());
		} catch (CSMException csme) {
			logger.error("getAvailableCommands", "Error occurred while retrieving available commands " , csme);
			handleCSMException(csme);
		}
		
		logger.exit("getAvailableCommands");
		
		return availcmds;
	}
	
	/** Returns the SnapGroupCommandContext object for the gui command.
	 * 
	 * @return snapgroup command context
	 * @param sessionName the session id for the command
	 * @param commandName the command that the snapgroup is going to execute
	 * @param snapGroupNames the snapgroups to act on
	 */
	public static SnapGroupCommandContext getSnapGroupOptions(String sessionName, String commandName, String[] snapGroupNames, String options) throws IllegalArgumentException {
		// Maps the command name to its options by exact, case-sensitive match; unmatched names get
		// null options. Only Rename, Restore and Set Priority read the options string. For Set
		// Priority it must parse as an integer, or NumberFormatException, a subclass of the
		// declared IllegalArgumentException, is thrown.
		CommandSnapGroupOptions o;
		if (commandName.equals("Delete")) {
			o = new DeleteOptions();
		} else if (commandName.equals("Disband")) {
			o = new DisbandOptions();
		} else if (commandName.equals("Duplicate")) {
			o = new DuplicateOptions();
		} else if (commandName.equals("Lock")) {
			o = new LockOptions();
		} else if (commandName.equals("Unlock")) {
			o = new UnlockOptions();
		} else if (commandName.equals("Overwrite")) {
			o = new OverwriteOptions();
		} else if (commandName.equals("Rename")) {
			o = new RenameOptions(options);
		} else if (commandName.equals("Restore")) {
			o = new RestoreOptions(options);
		} else if (commandName.equals("Set Priority")) {
			o = new ChangePriorityOptions(XIVDeletionPriority.fromInt(Integer.parseInt(options)));
		} else { // assume no options
			o = null;
		}
		return new SnapGroupCommandContext(sessionName, commandName, snapGroupNames, o);
	}
	
	public GUIXMLResult checkSessionCommand(ClientProcessor cp, String sessionName, String commandName) {
		CheckCmdResult result = null;
		try {
			// Uses the client field directly, not getClient.
			result = client.getSessionMgr().checkCommand(sessionName, commandName);
		} catch (CSMException e) {
			handleCSMException(e);
			// A failed check is replaced by an error result with a fixed message key, and the XML
			// is built from that instead.
			result = new CheckCmdResult("IWNG9998E", new String[0]);
		}
		
		GUIXMLResult xmlResult = new GUIXMLResult(result);
		
		String commandResultMessage = "";
		
		// Each prompt becomes a commandResultMessage element with help URL and id attributes taken
		// from its message key, a prompttype attribute and the localized message as text. Types 0
		// to 3 map to YES_NO, OK, CANCEL and YES_NO_ALERT; any other value omits the attribute and
		// is logged.
		CmdPrompt[] commandPrompts = result.getCmdPrompts();
		if (commandPrompts !=null && commandPrompts.length != 0) {
				
				for (int i = 0; i<commandPrompts.length; i++) {
					
					commandResultMessage += "<commandResultMessage ";
					commandResultMessage += "helpurl=\"" + MessageProvider.getHelpURL(commandPrompts[i].getMsgKey()) + "\" ";
					commandResultMessage += "id=\"" + commandPrompts[i].getMsgKey() + "\" ";
					
					switch (commandPrompts[i].getPromptType()) {
					case 0:
						commandResultMessage += "prompttype='YES_NO'";
						break;
					case 1:
						commandResultMessage += "prompttype='OK'";
						break;
					case 2:
						commandResultMessage += "prompttype='CANCEL'";
						break;
					case 3:
						commandResultMessage += "prompttype='YES_NO_ALERT'";
						break;
					default:
						logger.debug("checkSessionCommand", "invalid CmdPrompt.resultType: + " + commandPrompts[i].getPromptType());
					}
					
					commandResultMessage += " >";
					
					String message = MessageProvider.getMessage(commandPrompts[i].getMsgKey(), commandPrompts[i].getInserts(), cp.getLocale());
					commandResultMessage += message;
					
					commandResultMessage += "</commandResultMessage>";
				}
				
				//if we need to replace the state of the session in the javascript, then attach
				//the sessioninfo for the session in the JSON format.
				SessionInfo sessInfo = result.getSessionInfo();
				// The session's JSON description is only attached when prompts exist and the
				// result carries a SessionInfo.
				if (sessInfo != null) {
					commandResultMessage += sessInfo.getJSONDescription(true);
				}
		}
		
		//always return the sessionName so that we can apply the style of the session.
		commandResultMessage += "<session>"+escapeXmlText(sessionName)+"</session>";
		// The session element is appended even when there are no prompts, so the XML data always
		// names the session.
		xmlResult.setXMLData(commandResultMessage);
		
		return xmlResult;
	}
	
	/** Fetches details about the snapshot specified, or null 
	 * @param session to get the snapshot for 
	 * @param snapGroup  to lookup details for
	 * @return details, or null if something errors
	 */
	public SnapshotInfo getSnapshotSpecifics(String session, String snapGroup) {
		try{
			// Returns null when the query throws, after handleCSMException has run.
			return getClient().getSessionMgr().getSnapshotInfo(session, snapGroup);
		} catch (CSMException csme) {
			logger.error("getSnapShotSpecifics", "Error occurred while retrieving snapshot information on " + session + " for " + snapGroup, csme);
			handleCSMException(csme);
			return null;
		}
	}
	
	
	public PairQuery getPairInfo(Session session, String sequenceName) {
		logger.entry("getPairInfo", new Object[]{session, sequenceName});
		PairInfo pairinfo = null;
		
		// Keys have the form "<session>'<sequence>", e.g. "S1'H1-H2", the same shape that
		// cleanPairCache's pattern "(S1)'.*" removes for every sequence of S1.
		String cacheKey = session.getSessionName() + "'" + sequenceName;
		List<PairInfo> pairinfos = CacheManager.queryForAll("("+cacheKey+")", PairInfo.class);
		
		if (pairinfos.size() > 0) pairinfo = pairinfos.get(0);
		
		if(pairinfo != null) {
			logger.exit("getPairInfo- pairInfo found in cache", "", null);
			// The second PairQuery argument is true for a cache hit and false for data fetched
			// from the server.
			return new PairQuery(pairinfo, true);
		}
		
		try {
			pairinfo = getClient().getSessionMgr().getPairInfo(session.getSessionName(), sequenceName);
			// Only INFO results with at least one pair are cached, so empty or error results are
			// fetched again on every call. If the query throws, a PairQuery holding null is
			// returned.
			if(pairinfo.getResultType() == CmdResult.INFO && pairinfo.getPairs().length > 0 ) {
				CacheManager.store(cacheKey, pairinfo);
			}
		} catch (CSMException csme) {
			logger.error("getPairInfo", "Error occurred while retrieving pair information on " + session.getSessionName() + ":" + sequenceName, csme);
			handleCSMException(csme);
		}
		logger.exit("getPairInfo", "pairInfo = " + (pairinfo == null ? null : pairinfo.getMsgKey()), null);
		return new PairQuery(pairinfo, false);
	}
	
	
	
	/**
	 * Builds the XML describing the available session types, grouped by category,
	 * followed by the names of the current sessions.
	 */
	public String getAvailableSessionTypesAsXML(ClientProcessor client, String deviceType) {
		// deviceType "All" keeps every rule; any other value is filtered through
		// isSessionSupported. The matching types are grouped by category, written in a fixed
		// category order, and followed by a currentsessions list of escaped session names.
		logger.entry("getAvailableSessionTypesAsXML");
		
		StringBuffer text = new StringBuffer();
		HashMap<String, ArrayList<String>> categories = new HashMap<String, ArrayList<String>>();
		
		// Loads the rules on demand; if loading fails and the array stays null, the loop is
		// skipped and only the current session names are written.
		if(availableSessionTypes == null) queryAvailableSessionTypes();
		for(int i=0; availableSessionTypes != null && i<availableSessionTypes.length; i++) {
			String ruleName = availableSessionTypes[i].getName();
			String typeName = availableSessionTypes[i].getType();
			String category = availableSessionTypes[i].getCategory();
			String[] supHWArray = availableSessionTypes[i].getSupportedHW();
			
			if (deviceType.equals("All") || isSessionSupported(supHWArray, deviceType)) {
				StringBuffer supHWStr = new StringBuffer();
				logger.debug("getAvailableSessionTypesAsXML", "sessionType" + ruleName);
				logger.debug("getAvailableSessionTypesAsXML", "supHWArray length" + supHWArray.length);
				// Hardware names are joined with "-", so {"A","B"} becomes "A-B".
				for (int j=0; j<supHWArray.length; j++) {
					if (j!=0) supHWStr.append("-");
					supHWStr.append(supHWArray[j]);
				}
				StringBuffer xml = new StringBuffer();
				xml.append( XMLUtils.createOpenTag("sessiontype", new String[]{
						"type", typeName,
						"shortName", availableSessionTypes[i].getShortName(),
						"specificType", ruleName,
						"supportedHW", supHWStr.toString(),
						"numSites", Integer.toString(availableSessionTypes[i].getSessionSites().length)
				}) );
				
				xml.append(SessionOptionsHandler.getOptionsAsXML(availableSessionTypes[i], client));
				xml.append( availableSessionTypes[i].getJSONDescription(new SessionSite[0]) );
				xml.append( XMLUtils.createCloseTag("sessiontype") ).append('\n');
				// Each category's list is created on first use; fragments keep the order in which
				// rules were returned.
				ArrayList<String> sessionsInCatagoryXML = categories.get(category);
				if (sessionsInCatagoryXML==null) {
					sessionsInCatagoryXML= new ArrayList<String>();
					categories.put(category, sessionsInCatagoryXML);
				}
				sessionsInCatagoryXML.add(xml.toString());
			}
		}

			
		// Write out Session types in order... Point in time, Synchronous, Asynchronous, Three Site, Four Site, Prototype

		String key = "Point in Time";
		// Categories outside the six named here are never written, and a named category with no
		// matching types writes nothing.
		text.append(getSessionCategoryXML(key, categories.get(key)));

		key = "Synchronous";
		text.append(getSessionCategoryXML(key, categories.get(key)));
		
		key = "Asynchronous";
		text.append(getSessionCategoryXML(key, categories.get(key)));
		
		key = "Three Site";
		text.append(getSessionCategoryXML(key, categories.get(key)));

		key = "Four Site";
		text.append(getSessionCategoryXML(key, categories.get(key)));

		key = "Prototype";
		text.append(getSessionCategoryXML(key, categories.get(key)));
		
		Set<String> sessionNames = system.getSessionNames();
		text.append( XMLUtils.createOpenTag("currentsessions") );
		for (String name: sessionNames ) {
			text.append(XMLUtils.createOpenTag("sessionname"));
			text.append(escapeXmlText(name));
			text.append(XMLUtils.createCloseTag("sessionname"));
		}
		text.append( XMLUtils.createCloseTag("currentsessions") );
		
		logger.exit("getAvailableSessionTypesAsXML");
		return text.toString();
	}
	
	
	/**
	 * Checks each hardware entry against the device type: "SVC" and "XIV" need their own name,
	 * while "ESS" also accepts "DS8000" and "DS6000". Any other device type, or an empty array,
	 * returns false.
	 */
	public boolean isSessionSupported(String[] supHWArray, String deviceType) {
		for (String hw : supHWArray){
			if (deviceType.equals("SVC")) {
				if(hw.equals("SVC")) return true;
			}
			else if (deviceType.equals("ESS")){
				if( hw.equals("ESS") || hw.equals("DS8000") || hw.equals("DS6000")) return true;
			}
			else if (deviceType.equals("XIV")){
				if(hw.equals("XIV")) return true;
			}
		}
		return false;
	}

	public void queryAvailableSessionTypes() {
		logger.entry("queryAvailableSessionTypes");
		
		try {
			CopyRulesResult rulesResult = getClient().getSessionMgr().getAvailableCopyRules();
			// On success the array is replaced; on any exception it keeps its previous value,
			// which may still be null. Only CSMException reaches handleCSMException.
			availableSessionTypes = rulesResult.getRules();
			logger.debug("queryAvailableSessionTypes", "found " + (availableSessionTypes==null?-1:availableSessionTypes.length) + " rules");
		} catch (CSMException csme) {
			logger.error("queryAvailableSessionTypes", "unable to get available copy rules", csme);
			handleCSMException(csme);
		} catch (Exception e) {
			logger.error("queryAvailableSessionTypes", "unable to get available copy rules", e);
		}
		
		logger.exit("queryAvailableSessionTypes");
	}	
	
	/** Encodes plain text for inclusion as XML character data. */
	private static String escapeXmlText(String value) {
		// String.valueOf turns null into the text "null". The five markup characters are replaced,
		// e.g. a<b&c becomes a&lt;b&amp;c.
		String s = String.valueOf(value);
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&apos;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private String getSessionCategoryXML(String category, ArrayList<String> list) {
		// A null list means no type matched that category, so an empty string is returned and the
		// caller writes no element.
		if (list == null) return "";
		StringBuilder text = new StringBuilder();
		
		text.append(XMLUtils.createOpenTag("category", new String[]{"name", category}));
		text.append('\n');
		for(String sessionXML : list) {
			text.append(sessionXML);
		}
		text.append(XMLUtils.createCloseTag("category"));
		text.append('\n');
		
		return (text.toString());
		
	}
	
	
	/**
	 * Null events and events arriving during shutdown are dropped; the others are keyed by the
	 * overview's session name.
	 */
	public void sessionOverviewChange(SessionOverviewEvent e) {
		if(e == null) {
			logger.error("sessionOverviewChange", "Event received is null.");
			return;
		}
		logger.debug("sessionOverviewChange", "Received event " + e.toString());
		if(shuttingDown) {
			logger.info("sessionOverviewChange", "Not processing event due to shutdown.");
			return;
		}
		enqueueEvent(e.getSessionOverview().getSessionName(), e);
	}

	
	/**
	 * Same gating as sessionOverviewChange, keyed by the SessionInfo's session name.
	 */
	public void sessionInfoChange(SessionInfoEvent e) {
		if(e == null) {
			logger.error("sessionInfoChange", "Event received is null.");
			return;
		}
		logger.debug("sessionInfoChange", "Received event " + e.toString());
		if(shuttingDown) {
			logger.info("sessionInfoChange", "Not processing event due to shutdown.");
			return;
		}
		enqueueEvent(e.getSessionInfo().getSessionName(), e);
	}

	/**
	 * Same gating; the session name comes straight from the event, and extractSessionOverview
	 * returns null for this event type.
	 */
	public void sessionRPOAlertChange(SessionRPOAlertEvent e) {
		if(e == null) {
			logger.error("sessionRPOAlertChange", "Event received is null.");
			return;
		}
		logger.debug("sessionRPOAlertChange", "Received event " + ((Object) e).toString());
		if(shuttingDown) {
			logger.info("sessionRPOAlertChange", "Not processing event due to shutdown.");
			return;
		}
		enqueueEvent(e.getSessionName(), e);
		
	}

	/**
	 * The key is cast to String and used as a session name: its info listener is removed and its
	 * cached pairs are dropped. A non-String key throws ClassCastException.
	 */
	public void cacheEntryRemoved(Object key) {
		logger.entry("cacheEntryRemoved - " + key);
		
		removeSessionInfoListener((String)key);
		cleanPairCache((String)key);
		
		logger.exit("cacheEntryRemoved - " + key);
	}
	
	private void cleanPairCache(String session) {
		logger.entry("cleanPairCache - " + session);
		// For session "S1" the pattern is "(S1)'.*", matching every key that getPairInfo stores
		// for S1.
		String pairRegExForSession = "("+session+")'.*"; 
		
		CacheManager.removeAll(pairRegExForSession, PairInfo.class);
		
		logger.exit("cleanPairCache - " + session);
	}
	
	/**
	 * Every exception is logged; only a CSMClientException also clears the client, disconnects the
	 * default connection and restarts the system, so getClient reconnects later.
	 */
	private void handleCSMException(CSMException csme) {
		logger.entry("handleCSMException");
		
		logger.error("handleCSMException", csme.getMessage(), csme);
		
		if ((Object) csme instanceof CSMClientException) {
			// Destroy connection and reconnect...
			client = null;
			ConnectionFactory.getDefaultConnection().disconnect();
			system.restart();
		}
		logger.exit("handleCSMException");
	}
	
	/* ****** INNER CLASSES ****** */
	/** Used to refresh the paths on the non-SVC devices of a session after it changes to status 2 */
	private class RefreshPathsOnSessionThread extends Thread {

		/**
		 * Waits three seconds, then asks each storage system in the session, other than SVC types,
		 * to refresh its path information, and always clears the shared running flag at the end.
		 */
		private String sessionName = "";
		
		public RefreshPathsOnSessionThread(String sessionName) {
			this.sessionName = sessionName;
		}
		
		@Override
		public void run() {
			try {
				// Wait 3 seconds then refresh the paths
				synchronized(this) {
					try {
						// No code shown notifies this monitor, so the wait acts as a three-second
						// delay; an interrupt returns early, and the outer finally still resets
						// the flag.
						this.wait(3000);
					} catch (InterruptedException e) {
						logger.error("RefreshPathsOnSessionThread.run()", "Somebody interrupted me - who's that?", e);
						return;
					}
				}
				
				// Get the devices for the session
				HWQueryResult result = StorageDeviceHandler.getSystems(this.sessionName);
				// A result type other than INFO is logged and no device is refreshed.
				if (result.getResultType() != CmdResult.INFO) {
					logger.error("RefreshPathsOnSessionThread.run()", "Attempting to refresh the path information failed with result = " + result);
				} else {
					String[] sessionDevices = result.getElementIDs();
					for(int i=0; sessionDevices!=null && i<sessionDevices.length; i++) {
						// Each element ID is looked up in the hardware manager; IDs with no
						// matching storage system are logged and skipped.
						StorageSystem device = CSMSystem.getHWManager().getStorageSystem(sessionDevices[i]);
						if (device == null){
							logger.warn("RefreshPathsOnSessionThread.run()", "Could not find the storage device for " + sessionDevices[i]);
						} else {
							// Devices that are not SVC types are cast to ESSStorageSystem and
							// refreshed; any Throwable, from the cast or the refresh, ends the
							// loop and is caught below.
							if (!SVCUtils.isSVCDeviceType(device.getType())) {
								logger.debug("RefreshPathsOnSessionThread.run()", "Refreshng path information for " + sessionDevices[i]);
								((ESSStorageSystem)device).refreshPathInfo();
							} else {
								logger.debug("RefreshPathsOnSessionThread.run()", "Device specified " + sessionDevices[i] + " is not an ESS device.");
							}
						}
					}					
				}
			} catch (Throwable t) {
				// Do nothing - Attempting to refresh the device paths failed!!
				logger.error("RefreshPathsOnSessionThread.run()", "Attempting to refresh the path information failed with throwable = " + t);
			} finally {
   				// Reset the lock
   				synchronized (PATH_RUNNING_LOCK) {
   					// Cleared under the same lock that checkAndSetRefreshPathsRunning uses, so the
   					// next qualifying event can start a new refresh.
   					isRefreshPathsRunning = false;
				}
			}
		}
	}

	/**
	 * Returns an unmodifiable collection of the available copy rules,
	 * querying for them first if they have not been retrieved yet.
	 */
	public Collection<CopyRules> getAvailableCopyRules() {
		// The returned view is backed by the array held at call time; a later reload assigns a new
		// array and is not reflected in it.
		if(availableSessionTypes == null) queryAvailableSessionTypes();
		return Collections.unmodifiableCollection(Arrays.asList(availableSessionTypes));
	}
	
	/**
	 * For sessions with short name "MT_MM_GM_4Site", both the H1-H2 and H3-H4 associations are
	 * checked; other sessions use the association for a null sequence. The else-if chain adds each
	 * session name at most once.
	 */
	public Collection<String> getHSSessionsWithNonRedundantZOSAssociation(String systemName, String sysplexName) {
		Session[] sessions = system.getAllSessions();
		HashMap<ZOSIdentifier, HashSet<ZOSSystem>> identifiers = CSMSystem.getHostSystemManager().getZosIdentifers();
		ArrayList<String> associatedSessions = new ArrayList<String>();
		for (Session session : sessions) {
			if ("MT_MM_GM_4Site".equals(session.getCopyRules().getShortName()))	{				
				if (shouldAddSysplexToList(session, "H1-H2", identifiers, sysplexName))
					associatedSessions.add(session.getSessionName());
				else if (shouldAddSystemToList(session, "H1-H2", identifiers, systemName))
					associatedSessions.add(session.getSessionName());
				else if (shouldAddSysplexToList(session, "H3-H4", identifiers, sysplexName))
					associatedSessions.add(session.getSessionName());
				else if (shouldAddSystemToList(session, "H3-H4", identifiers, systemName))
					associatedSessions.add(session.getSessionName());
			}
			else {
				if (shouldAddSysplexToList(session, null, identifiers, sysplexName))
					associatedSessions.add(session.getSessionName());
				else if (shouldAddSystemToList(session, null, identifiers, systemName))
					associatedSessions.add(session.getSessionName());
			}
		}
		return associatedSessions;
	}
	
	/**
	 * True only when the association is a sysplex named sysplexName, the identifiers map holds
	 * exactly one system for it, and the host manager does not report it as redundant. A null
	 * sysplexName always gives false.
	 */
	public boolean shouldAddSysplexToList(Session session, String sequenceName, HashMap<ZOSIdentifier,HashSet<ZOSSystem>> identifiers,
			String sysplexName) {
		if (	session.getZosAssociation(sequenceName) instanceof ZOSSysplex &&
				sysplexName != null) {
			ZOSSysplex sysplex = (ZOSSysplex)session.getZosAssociation(sequenceName);
			HashSet<ZOSSystem> systemList = identifiers.get(sysplex);
			if (	sysplex.getName().equals(sysplexName) &&
					systemList != null &&
					systemList.size() == 1 &&
					!CSMSystem.getHostSystemManager().isZOSIdentifierRedundant((sysplex))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True when the association is a system named systemName that the host manager does not report
	 * as redundant; unlike the sysplex check, the identifiers map is not consulted.
	 */
	public boolean shouldAddSystemToList(Session session, String sequenceName, HashMap<ZOSIdentifier,HashSet<ZOSSystem>> identifiers,
			String systemName) {
		if (	session.getZosAssociation(sequenceName) instanceof ZOSSystem &&
				systemName != null) {
			ZOSSystem system = (ZOSSystem)session.getZosAssociation(sequenceName);
			if (	system.getName().equals(systemName) &&
					!CSMSystem.getHostSystemManager().isZOSIdentifierRedundant(system)) {
				return true;
			}
		}
		return false;
	}
}
