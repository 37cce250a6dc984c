package com.ibm.csm.server.session.notification;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionAutoRestartFailedEvent;
import com.ibm.csm.common.communication.SessionAutoRestartProcessedEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.communication.SessionRPOAlertEvent;
import com.ibm.csm.common.events.AuthenticationChangeEvent;
import com.ibm.csm.common.events.BackupAutoRollEvent;
import com.ibm.csm.common.events.BackupRetentionExpireFailureEvent;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.events.ScheduledTaskEvent;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.events.PathChangeBulkEvent;
import com.ibm.csm.common.hw.events.PathChangeEvent;
import com.ibm.csm.common.hw.events.PathUpdateEvent;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.notification.smtp.MailNotification;
import com.ibm.csm.server.session.notification.snmp.SnmpNotificationInfo;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.replication.tpc.proxy.TPCAlertApi;
import com.tivoli.snmp.SnmpTrap;
import com.tivoli.snmp.SnmpTrapSession;
import com.tivoli.snmp.SnmpV1API;
import com.tivoli.snmp.SnmpV2Trap;
import com.tivoli.snmp.data.IPAddress;
import com.tivoli.snmp.data.OctetString;
import com.tivoli.snmp.data.TimeTicks;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Sends alerts as SNMP traps to the configured managers, as email to the configured recipients,
 * and through TPCAlertApi to the configured data server. The server also manages these settings,
 * keeping them in the database and cached here.
 */
public class AlertNotification implements SnmpAgentMgrInterface, EmailManagerInterface, 
                                          CSMComponent, InternalEventListener {

	private final static String HOSTNAME_REGEX = "[^%<>'\\s]{1,}";
	private final static int MAX_HOST_LENGTH = 255;
	private final static String DEFAULT_SENDER_ADDRESS = "csmServer@localhost.com";
	private final static String DEFAULT_SENDER_DOMAIN = "localhost.com";
	private final static int DEFAULT_SMTP_PORT = 25;
	private final static String DEFAULT_EMAIL_PREFIX = "csmServer";
	private final static String DEFAULT_SENDER_NAME = DEFAULT_EMAIL_PREFIX;
	private final static String COMPONENT_SNMP = "ALERTNOTIFICATIONSNMP";
	private final static String COMPONENT_SMTP = "ALERTNOTIFICATIONSMTP";

	private boolean initialized = false;					// SNMP agent API
	/**
	 * Values can be null for managers whose session could not be opened. Changes to the map are
	 * made while holding the map as the lock.
	 */
	private HashMap<HostPort, SnmpTrapSession> managers = new HashMap<>();
	private long starttime = 0;								// used to calculate the timestamp for a trap
	private String serverName = "";

	private InetAddress serverInetAddress = null;
	private String serverIPAddress = null;
	private IPAddress localIPAddress = null;

	private String tpcDataServer = null;						// TPC data server host name
	private int tpcDataServerPort = 0;

	/**
	 * This is the default. startup() replaces it with csm.server.snmp_community_string when that
	 * key is set.
	 */
	private OctetString SnmpCommunityString = AlertNotificationMsgRepository.comString;

	// SMTP server (the server and the port as defined in the DB, could be changed by a
	//              setup/update call by the user
	private HostPort smtpServer = null;
	
	// replytoAddress (which could be null)
	private String replytoAddress = null;
	
	// email addresses per alert category
	private Collection<String> alertAddresses = new HashSet<>(); // ones without categories will go here
	private Collection<String> sess_state_change_alertAddresses = new HashSet<>();
	private Collection<String> sess_rpo_trigger_alertAddresses = new HashSet<>();
	private Collection<String> config_change_alertAddresses = new HashSet<>();
	private Collection<String> severe_status_alertAddresses = new HashSet<>();
	private Collection<String> comm_failure_alertAddresses = new HashSet<>();
	private Collection<String> active_standby_connected_alertAddresses = new HashSet<>();
	private Collection<String> active_standby_disconnected_alertAddresses = new HashSet<>();
	private Collection<String> scheduled_task_completed_alertAddresses = new HashSet<>();
	private Collection<String> scheduled_task_failed_alertAddresses = new HashSet<>();
	private Collection<String> pathing_alertAddresses = new HashSet<>();



	/**
	 * Listeners are registered here, before startup(). Events that arrive early produce no trap,
	 * because initialized is still false, and no mail, because smtpServer is still null.
	 */
	public AlertNotification(String tpcDS, int tpcPort) {

		tpcDataServer = tpcDS;
		tpcDataServerPort = tpcPort;

		Log.trace(this, "AlertNotification", 
				  "Using TPC Data server: " + tpcDataServer + ":" + tpcDataServerPort);

		// register for any event that we are interested in
		Log.trace(this, "AlertNotification", "registering for events");

		EventService.register(DeviceBoxBulkEvent.class, null, this);
		EventService.register(SessionOverviewEvent.class, null, this);
		EventService.register(PathChangeBulkEvent.class, null, this);
		EventService.register(HaOverviewEvent.class, null, this);
		EventService.register(AuthenticationChangeEvent.class, null, this);
		EventService.register(SessionRPOAlertEvent.class, null, this);
		EventService.register(SessionAutoRestartProcessedEvent.class, null, this);
		EventService.register(SessionAutoRestartFailedEvent.class, null, this);
		EventService.register(PathUpdateEvent.class, null, this);

		EventService.register(ScheduledTaskEvent.class, null, this);
		EventService.register(BackupAutoRollEvent.class, null, this);
		EventService.register(BackupRetentionExpireFailureEvent.class, null, this);
	}

	/**
	 * Return whether the SNMP agent is initialized or not.
	 * 
	 * @return boolean
	 */
	public boolean isInitialized() {
		return initialized;
	}

	// --------------------------------------------------------------------
	// put the alert together and send to TPC
	//   returns - nothing - if there is a problem
	// --------------------------------------------------------------------
	protected void sendAlert(String msg, String resource, short resourceType,
			HashMap<String, Object> vars, Date timestamp, 
			EmailManagerInterface.ALERT_CATEGORY category) {
		// eventually to send the alert using the TPC API
		final String METHOD = "sendAlert";

		Log.entry(this, METHOD, msg);

		// get and set up what needs to be done for the event
		AlertNotificationInfo alertInfo = AlertNotificationMsgRepository.alertNotificationMap.get(msg);
		// msg is a lookup key, not display text. Session state names and HA status strings are
		// passed in directly as keys, so a state with no entry in alertNotificationMap is dropped
		// here without an alert, mail or trap.
		if (alertInfo == null) {
			Log.exit(this, METHOD, "Msg " + msg + 
					" was not found. can't send alert.  Exiting.");
			return;
		}

		// throttle check based on passed in key and get information all at once
		long currTime = System.currentTimeMillis();
		// The throttle key is taken from the caller's variables. Only the copyset alert sets
		// "elapsedTimeKey", using the session name. Every other alert passes whatever
		// notEnoughTimeElapsed() does with a missing key.
		String key = (String) vars.get("elapsedTimeKey");
		if (alertInfo.notEnoughTimeElapsed(key, currTime)) {
			Log.exit(this, METHOD, "Trap not sent-not enough time elapsed since last time sent for " + key);
			return;
		}

		// format an SNMP trap in V1 format to be used by TPC
		SnmpTrap snmpTrap = sendSnmpMsgAndReturnV1Trap(alertInfo.getSnmpInfo(), vars, currTime);

		// this is where we will handle send issues
		if (snmpTrap == null) {
			// The last-sent time is only recorded when a trap was built. While SNMP is not
			// initialized the throttle never advances, but the email and the TPCAlertApi call
			// below still go out.
			Log.trace(this, METHOD, "sendMsg returned null SNMP Trap - can't continue with alert");
		}
		else
			alertInfo.updateLastSentMillis(key, currTime);

		// build the msg and send to the TEC - moved after SNMP in case we do email Warnings which
		// require same msg string construction that SNMP does
		//	Get the Message info and convert to a String.
		MsgNotificationInfo msgInfo = alertInfo.getMsgInfo();
		// Each message insert is cast to String. Any value the message template refers to must
		// therefore be put into vars as a String; that is why numbers such as delaytime, threshold
		// and backupID are converted before sendAlert is called.
		String[] msgInserts = new String[msgInfo.getNumVars()];
		String[] msgHashNames = msgInfo.getHashNames();

		for (int i = 0; i < msgInfo.getNumVars(); i++)
			msgInserts[i] = (String) vars.get(msgHashNames[i]);

		// could be multi-lines, separated by "\n"
		String msgText = msgInfo.getMessageString(msgInserts); 

		// can not be null when used by mailNotification
		String msgID = msgInfo.getMsgID();

		// Email does not depend on SNMP or on the data server. It goes out whenever an SMTP server
		// is configured, even if the trap could not be built.
		if (smtpServer != null) {
			mailNotification(msgText, msgID, category);
		}

		// normally the user of this class would test this first so unneeded unless there is a
		// failure / config change, this will prevent this.
		if (tpcDataServer == null) {
			Log.exit(this, METHOD, "TPC Data server not defined - not sending alert");
			return;
		}

		// create a Hashtable of objects that can set properly for the Tivoli API call
		Hashtable<String, Object> tecAtts = new Hashtable<>();

		// Get the TEC info and add the appropriate values to a hashtable that the TPC API wants
		// for the sendTPCAlert API
		TECEventInfo tecInfo = alertInfo.getTECEventInfo();
		String[] tecArgNames = tecInfo.getArgNames();
		String[] tecHashNames = tecInfo.getHashNames();

		for (int i = 0; i < tecInfo.getNumVars(); i++) {
			Object obj = vars.get(tecHashNames[i]);
			// A missing variable is sent as an empty string rather than left out, so the attribute
			// table always holds every name in getArgNames().
			tecAtts.put(tecArgNames[i], (obj == null ? "" : obj));
		}

		// send this event to TPC for it to relay to the TEC server
		StringBuilder sb = new StringBuilder();
		sb.append("TPC Alert to ").append(tpcDataServer).append(":").append(tpcDataServerPort).append("\n");
		sb.append("server: ").append(serverName).append(" (but send null)  cond: ");
		sb.append(alertInfo.getAlertCondition()).append("\n");
		sb.append("resource: ").append(resource).append(" (").append(resourceType).append(")\n");
		Log.debug(this, METHOD, sb.toString());

		// The first argument is passed as null on purpose, as the debug text above notes. snmpTrap
		// may also be null here when the SNMP agent is not initialized.
		if (TPCAlertApi.publishTPCAlert(
						null, resource, resourceType, alertInfo.getAlertCondition(), snmpTrap, 
						tecInfo.getTecClass(), tecAtts, msgText, tpcDataServer, tpcDataServerPort))

			Log.trace(this, METHOD, "Alert sent to TPC successfully");
		else
			Log.trace(this, METHOD, "Attempt to send alert to TPC failed");
	}


	// ----------------------------------------------------------------------------------------
	// format up an SNMP Trap as a Version 2 Trap, but instead of sending that to the SNMP
	// Agents, send back as a V1 Trap since TPC needs a V1 Trap reference
	// ----------------------------------------------------------------------------------------
	private SnmpTrap sendSnmpMsgAndReturnV1Trap(SnmpNotificationInfo trapmsg,
			HashMap<String, Object> vars,
			long currTime) {
		// Builds the trap twice from the same variables. The V2 trap is what goes to every
		// configured SNMP manager. The V1 trap is never sent here; it is only returned for the
		// TPCAlertApi call. Returns null only when the agent was never initialized, so callers
		// treat null as "SNMP is not running".
		Log.entry(this, "sendSnmpMsg", "msg = " + trapmsg.toString());

		if (!initialized) {
			Log.exit(this, "sendSnmpMsg", "SNMP Agent not initialized");
			return null;
		}

		// generate a timestamp from the starttime of the program to current time
		// this is to turn the current time into 100th of a second for V2 traps
		long uptime = (currTime-starttime)/10;
		// Trap timestamps count hundredths of a second since startup(), not wall-clock time. For
		// example, 12,345 ms after startup gives (12345 / 10) = 1234 ticks.
		TimeTicks tt = new TimeTicks(uptime);

		// Create Two simple traps in V1 and V2 format respectively
		SnmpV2Trap sendV2Trap = new SnmpV2Trap();
		sendV2Trap.communityString = SnmpCommunityString;
		sendV2Trap.operation = 6;

		SnmpTrap sendV1Trap = new SnmpTrap();
		sendV1Trap.communityString = SnmpCommunityString;
		// Generic trap 6 is the SNMPv1 enterprise-specific trap. That is why enterprise and
		// specificTrap must also be set for the V1 form.
		sendV1Trap.genericTrap = 6;
		sendV1Trap.enterprise = AlertNotificationMsgRepository.trapoid;
		sendV1Trap.specificTrap = trapmsg.getSpecificTrap();
		sendV1Trap.timeStamp = tt;
		// Stays null until startup() has run. startup() also sets initialized, so a null agent
		// address never reaches a trap that gets returned.
		sendV1Trap.agentAddr = localIPAddress;

		// create a VarBind here to take in the proper objects for the OIDS
		// need to set up the timer
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.timer, tt);
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.SNMPtrap, trapmsg.getOid());
		sendV2Trap.addVarBind(AlertNotificationMsgRepository.SNMPtrapEnterprise, AlertNotificationMsgRepository.IBMoid);

		// if Integer or String, VarBind the parms
		if (trapmsg.getArgTypes() != null) {

			String[] hashNames = trapmsg.getHashNames();

			// getArgTypes(), getArgOIDs() and getHashNames() are parallel arrays indexed by i. All
			// three must have the same length and order.
			for (int i = 0; i < trapmsg.getArgTypes().length; i++) {
				try {
					switch (trapmsg.getArgTypes()[i]) {

					// string argument
					case 1:
						sendV2Trap.addVarBind(trapmsg.getArgOIDs()[i], new OctetString(
								(String)vars.get(hashNames[i]), true));
						sendV1Trap.addVarBind(trapmsg.getArgOIDs()[i], new OctetString(
								(String)vars.get(hashNames[i]), true));
						break;

					// integer argument
					case 2:
						sendV2Trap.addVarBind(trapmsg.getArgOIDs()[i], (Integer) vars.get(hashNames[i]));
						sendV1Trap.addVarBind(trapmsg.getArgOIDs()[i], (Integer) vars.get(hashNames[i]));
						break;

					default:
						break;
					}
				}
				catch (Throwable t) {
					// A bad variable, such as a wrong type or a missing value, only drops that one
					// binding and the trap is still sent. If the failure comes after the V2
					// binding was added, the V2 and V1 traps can end up with different bindings.
					Log.exception(this, "sendSnmpMsg", t);
				}
			}
		}

		// if these are not managed by the database, need to do this procedure call here
		if (CSM.getHaManager() != null && CSM.getHaManager().isActive() == false)
			refreshAlertConfigurationFromDB();

		// send to all managers
		Log.trace(this, "sendSnmpMsg", sendV2Trap.toString());

		// A manager whose session could not be opened is still kept in the map with a null value.
		// The null check below skips it, so one unreachable host does not block the others.
		Collection<SnmpTrapSession> lt;
		synchronized (managers) {
			lt = new ArrayList<>(managers.values());
		}
		
		for (SnmpTrapSession session : lt) {
			try {
				if (session != null) {
					session.sendTrapOrInform(sendV2Trap);
				}
			}
			catch (IOException ioe)
			{
				Log.exception(this, "sendSnmpMsg", ioe);
			}
			catch (Throwable e)
			{
				Log.exception(this, "sendSnmpMsg", e);
				// An IOException only skips the one manager. Any other Throwable stops delivery to
				// all managers that come after it in the map.
				break;          
			}
		}

		Log.exit(this, "sendSnmpMsg");

		// made the conversion
		return sendV1Trap;
	}


	/**
	 * Get the configured managers
	 * @throws CSMException 
	 */
	public SNMPManagersResult getSNMPManagers() throws CSMException {

		Log.entry(this, "getSNMPManagers()");

		// if these are not managed by the database, need to do this otherwise the cached managers
		// may be wrong
		if (CSM.getHaManager().isActive() == false)
			refreshSNMPManagersFromDB();

		// get the managers for each of these objects
		int i = 0;
		// Both arrays are filled by the same key iteration, so retstr[i] and ports[i] describe the
		// same manager.
		String[] retstr = new String[managers.size()];
		int[] ports = new int[managers.size()];

		Collection<HostPort> keys = managers.keySet();

		for (HostPort addr : keys) {

			String hostname = addr.getHostname();
			ports[i] = addr.getPort();
			retstr[i++] = hostname;
		}

		// set the key for the format method
		SNMPManagersResult result = new SNMPManagersResult(retstr, ports);
		result.setMsgKey("IWNR1704I");

		return result;
	}


	/**
	 * Adds an SNMP manager at the given hostname and port and returns the
	 * result of the operation.
	 * 
	 * @param hostname the SNMP manager to add
	 * @param port the port for the manager, -1 for the default trap port
	 * @return RMCmdResult
	 * @throws CSMException 
	 */
	public RMCmdResult addSNMPManager(String hostname, int port) throws CSMException {

		final String METHOD = "addSNMPManager";

		// make sure it is only an Administrator that can add an SNMP Manager
		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can add an SNMP manager.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[0]);
		}

		// if we could not initialize ourselves, we do not do anything
		if (isInitialized() == false)
			return new RMCmdResult("IWNR1705E", new String[0]);

		// -1 selects 162, the standard SNMP trap port. The chosen port is also what gets stored in
		// the database and used for the firewall entry.
		int p = port == -1 ? 162 : port;

		// the result of the operation
		RMCmdResult res = new RMCmdResult("IWNR1701I", new String[] {hostname, Integer.toString(p)});

		// Holding the managers lock covers the firewall, session, database and map steps as one
		// unit with respect to the delete and refresh methods that lock the same map.
		synchronized (managers) {

			SessionDBCmdHandler db = null;

			// the host port pair for the manager in question
			HostPort hp = new HostPort(hostname, p);

			SnmpTrapSession session = null;

			try {

				FirewallEntry fe = new FirewallEntry(p, FirewallDirection.OUTPUT);

				CmdResult result = FirewallMgr.getFirewallMgr().addEntry(fe, COMPONENT_SNMP);

				// A firewall failure is only a warning. The manager is still added and the result
				// carries the firewall detail.
				if (result.isSuccessful() == false) {
					res.appendMsg(new CmdResult[] {result});
					res.setMsgKey("IWNR1706W");
				}

				// attempt to open a trap connection to that host
				session = SnmpTrapSession.open(hp.getHostname(), hp.getPort());

				// The manager goes into the map only after the session is open and the database
				// insert has succeeded. On any failure before that, the map is left unchanged.
				db = new SessionDBCmdHandler();

				// add to the DB also needs the port
				db.insertSnmpManager(hostname, p);

				// the session will be kept around so no need to close it
				managers.put(hp, session);

			} catch (Exception x) {

				Log.exception(this, "addSNMPManager db error", x);
				res.setMsgKey("IWNR1700E");

				// hp is not in the map at this point, so the firewall port is removed only when no
				// other existing manager uses it.
				checkAndRemoveSNMPFirewall(hp.getPort());
				if (session != null) {
					try {
						session.close();
					}
					catch (Exception e) {
						Log.exception(this, METHOD, e);
					}
				}
			} finally {
				if (db != null)
					try {
						db.close();
					} catch (Exception e) {
						Log.exception(this, "addSNMPManager: error closing connection", e);
					}
			}

			Log.message(this, "addSNMPManager()", res);
		}

		return res;
	}


	/**
	 * Remove an SNMP manager with the given hostname and returns if the operation was
	 * successful.
	 * 
	 * @param hostname the SNMP manager to remove
	 * @return RMCmdResult
	 * @throws CSMException 
	 */
	public RMCmdResult deleteSNMPManager(String hostname) throws CSMException {

		final String METHOD = "deleteSNMPManager";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, "deleteSNMPManager", "Only an Administrator can remove an SNMP manager.");
			Log.exit(this, "deleteSNMPManager");
			return new RMCmdResult("IWNR4000E", new String[0]);
		}

		RMCmdResult res = new RMCmdResult("IWNR1702I", new String[] {hostname});

		synchronized (managers) {

			try {

				HostPort key = null;

				// determine if it is in the list exactly once, and if so, remove it
				for (HostPort addr : managers.keySet() ) {
					// Hostnames are compared ignoring case. If more than one manager has that host
					// on different ports, the call is refused, because removing by name alone
					// would be ambiguous; the port overload has to be used instead.
					if (addr.getHostname().equalsIgnoreCase(hostname)) {
						if (key != null) {
							res.setMsgKey("IWNR1703E");
							return res;
						}
						key = addr;
					}
				}

				if (key != null)
					res = deleteSNMPManagerCommon(hostname, key.getPort());
				else {
					res.setMsgKey("IWNR1703E");
					return res;
				}

			} catch (Exception e) {
				Log.exception(this, "deleteSNMPManager", e);
				res.setMsgKey("IWNR1703E");
			}
		}

		Log.message(this, "deleteSNMPManager", res);
		return res;
	}

	/**
	 * Remove an SNMP manager with the given hostname and returns if the operation was
	 * successful.
	 * 
	 * @param hostname the SNMP manager to remove
	 * @param port the port to remove
	 * @return RMCmdResult
	 * @throws CSMException 
	 */
	public RMCmdResult deleteSNMPManager(String hostname, int port) throws CSMException {

		final String METHOD = "deleteSNMPManager";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, "deleteSNMPManager", "Only an Administrator can remove an SNMP manager.");
			Log.exit(this, "deleteSNMPManager");
			return new RMCmdResult("IWNR4000E", new String[0]);
		}


		RMCmdResult res = deleteSNMPManagerCommon(hostname, port);

		Log.message(this, "deleteSNMPManager", res);
		return res;
	}
	
	/**
	 * Shared by both delete overloads. The nested synchronized on managers re-enters the lock
	 * already held by deleteSNMPManager(String), since Java monitors are reentrant.
	 */
	private RMCmdResult deleteSNMPManagerCommon(String hostname, int port) {
		
		final String METHOD = "deleteSNMPManagerCommon";
		
		RMCmdResult res = new RMCmdResult("IWNR1702I", new String[] {hostname});
		
		synchronized (managers) {

			SessionDBCmdHandler db = null;
			
			try {
				// the host port pair for the manager in question
				HostPort hp = new HostPort(hostname, port);

				db = new SessionDBCmdHandler();

				// remove from the DB
				db.deleteSnmpManager(hostname, port);

				// The database row is deleted even when the manager is not cached. A manager
				// present only in the database is still removed, but the call reports IWNR1703E.
				if (managers.containsKey(hp) == false) {
					res.setMsgKey("IWNR1703E");
				} else {					
					SnmpTrapSession session = managers.remove(hp);
					if (session != null)
						session.close();					

					// This must run after the map removal, otherwise the manager being deleted
					// would still count as a user of the port and the firewall entry would never
					// be removed.
					CmdResult result = checkAndRemoveSNMPFirewall(hp.getPort());
					if (result != null && result.isSuccessful() == false) {
						res.appendMsg(new CmdResult[] {result});
						res.setMsgKey("IWNR1707W");
					}
				}
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				res.setMsgKey("IWNR1703E");
			} finally {
				if (db != null) {
					try {
						db.close();
					} catch (Exception e) {
						Log.exception(this, METHOD, e);
					}
				}
			}
		}
		
		return res;
	}


	/**
	 * Init the SNMP Agent.
	 *
	 */
	@Override
	public void startup() {

		Log.entry(this, "startup");

		// This must be set before any trap is built, because every trap timestamp is measured from
		// it.
		starttime = System.currentTimeMillis();

		try {
			// Everything in this block is all-or-nothing for the initialized flag. Any exception
			// leaves initialized false, which makes addSNMPManager refuse and stops all traps from
			// being sent.
			SnmpV1API.initialize(-1);

			// now get the local server name and address
			try {
				serverInetAddress = NetworkHelper.getLocalHost();
				serverName = serverInetAddress.getHostName();
				serverIPAddress = serverInetAddress.getHostAddress();
			} 
			catch (UnknownHostException e1) {
				Log.exception(this, "startup", e1);
			}

			// fall back to the loopback address if there is no usable IPv4 address
			if ((serverIPAddress == null) || (UtilFunctions.isIPv4Address(serverIPAddress) == false))
				localIPAddress = new IPAddress("127.0.0.1");
			else {
				try {
					localIPAddress =  new IPAddress(serverIPAddress);
				}
				catch (NumberFormatException nfe) {
					// try this
					localIPAddress = new IPAddress("127.0.0.1");
				}
			}

			// check if there is a SNMP community string configured
			try {
				String commString = CSMConfiguration.get("csm.server.snmp_community_string");

				if (commString != null) {
					SnmpCommunityString = new OctetString(commString, true);
					Log.trace(this, "startup", "Using SNMP community string specified by the user");
				}

			}
			catch (Exception e) {
				Log.exception(this, "startup", e);
			}

			// load the alert configuration from the database
			refreshAlertConfigurationFromDB();

			setupNotificationFirewall();

			// Set last, after the configuration and firewall setup have succeeded.
			initialized = true;

		} catch (Exception e) {
			Log.exception(this, "startup", e);
		}
	}


	/**
	 * Used by startup, by HA disconnect, and before each trap on a non-active HA server, so that
	 * one of those servers does not send with a stale cached configuration.
	 */
	private void refreshAlertConfigurationFromDB() {
		refreshSNMPManagersFromDB();
		refreshSMTPConfiguration();
		refreshAlertAddressesList();
	}

	/**
	 * Perform any termination of resources held by the class.
	 *
	 */
	@Override
	public void shutdown() {
		Log.entry(this, "shutdown");

		// nothing that should really matter, but just to be consistent, lets clean up
		managers.clear();

		// The cleared map means the next refresh has nothing to reuse and opens every session
		// again.
		SnmpV1API.terminate();

		initialized = false;
	}


	/**
	 * Callback from the EventService when event in which we have asked to be notified.
	 *
	 * @param event CSMEvent
	 */
	@Override
	public void event(CSMEvent event) {

		Log.entry(this, "event", "event received");

		try {

			if (event != null) {
				Log.entry(this,"event", event.toString()); 

				// mainly interested in the unavailable events
				if (event instanceof DeviceBoxBulkEvent) {
					DeviceBoxBulkEvent dbbe = (DeviceBoxBulkEvent)event;
					
					// Remote events are ignored so that the same device problem is not alerted by
					// both HA servers.
					if (dbbe.isRemoteEvent()) {
						Log.trace(this, "event", "Ignoring Remote Event");
						return;
					}

					DeviceBoxEvent[] deviceEventArray = dbbe.getDeviceEvents();
					Hashtable<String, DeviceBoxEvent> boxEventHash = null;
					Vector<DeviceBoxEvent> ssEventVector = null;

					for (int i = 0; i < deviceEventArray.length; i++) { 
						DeviceBoxEvent deviceEvent = deviceEventArray[i];

						if (deviceEvent == null) {
							Log.trace(this, "event", "DeviceBoxEvent [" + i + "]is null");
							continue;
						} 

						// These should be box entities
						if ((deviceEvent.getDeviceStatus() == 1) ||
								(deviceEvent.getDeviceStatus() == 9) ||
								(deviceEvent.getDeviceStatus() == 12) ||
								(deviceEvent.getDeviceStatus() == 13)) {

							// Box events are keyed by device name. A later event for the same box
							// in one bulk event replaces an earlier one, so each box gets at most
							// one alert per batch.
							if (boxEventHash == null)
								boxEventHash = new Hashtable<>();

							boxEventHash.put(deviceEvent.getDeviceName(), deviceEvent);
						}
						else if (deviceEvent.getDeviceStatus() == 3) {
							// should be Subsystem id's
							if (ssEventVector == null)
								ssEventVector = new Vector<>();

							ssEventVector.add(deviceEvent);
						}
					} 

					// get rid of any subsystem events that are accompanied by a box being in error state
					if (ssEventVector != null) {

						Iterator<DeviceBoxEvent> it = ssEventVector.iterator();

						while (it.hasNext()) {
							DeviceBoxEvent deviceEvent = it.next();

							// A subsystem event is dropped when its box already has an event in
							// this batch. getBoxName() reduces the subsystem name to the box name
							// used as the key, so the box-level alert covers it.
							if ((boxEventHash != null) && boxEventHash.containsKey(getBoxName(deviceEvent.getDeviceName())))
								it.remove();
						}

						// now send the rest
						it = ssEventVector.iterator();

						while (it.hasNext()) {
							DeviceBoxEvent deviceEvent = it.next();

							Date eventDate = new Date(deviceEvent.getTimestamp());
							HashMap<String, Object> vars = new HashMap<>();

							vars.put("serverName", serverName);

							// use the subsystem name as a specified var
							vars.put("subsystemName", deviceEvent.getDeviceName());

							if (deviceEvent.getReasonCode() == 1) {
								sendAlert("ibmTPCRMcfTOSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate, ALERT_CATEGORY.COMMUNICATION_FAILURES);
							} else {
								sendAlert("ibmTPCRMcfErrorSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate, ALERT_CATEGORY.COMMUNICATION_FAILURES);
							}
						}
					}

					// finally, now we can deal with the boxes
					if (boxEventHash != null) {

						Enumeration<DeviceBoxEvent> elems = boxEventHash.elements();

						while (elems.hasMoreElements()) {
							DeviceBoxEvent deviceEvent = elems.nextElement();

							HashMap<String, Object> vars = new HashMap<>();

							vars.put("serverName", serverName);
							vars.put("subsystemName", deviceEvent.getDeviceName());

							Date eventDate = new Date(deviceEvent.getTimestamp());

							if (deviceEvent.getReasonCode() == 1) {
								Log.message(this, "event()", new CmdResult("IWNR1954E", 
										new String[] {serverName, deviceEvent.getDeviceName()}, 
										eventDate));
								sendAlert("ibmTPCRMcfTOSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate, ALERT_CATEGORY.COMMUNICATION_FAILURES);
							} else {
								Log.message(this, "event()", new CmdResult("IWNR1955E", 
										new String[] {serverName, deviceEvent.getDeviceName()}, 
										eventDate));
								sendAlert("ibmTPCRMcfErrorSS", serverName, TPCAlertApi.getResRmSubsystem(), vars, eventDate, ALERT_CATEGORY.COMMUNICATION_FAILURES);
							}
						}
					}
				}
				else if (event instanceof SessionOverviewEvent) {
					SessionOverviewEvent soe = (SessionOverviewEvent)event;
					SessionOverview so = soe.getSessionOverview();

					if (so == null) {
						Log.trace(this, "event", "SessionOverview is null");
					}
					else {

						Date eventDate = so.getBaseDate();

						// These checks must stay ahead of the generic state and status handling
						// below. Both auto-restart events reach this branch through the
						// SessionOverviewEvent test, and without them first they would be reported
						// as ordinary state changes.
						if (event instanceof SessionAutoRestartProcessedEvent) { 
							SessionAutoRestartProcessedEvent sarp = (SessionAutoRestartProcessedEvent)event;
							
							HashMap<String, Object> vars = new HashMap<>();
							vars.put("sessionName", so.getSessionName());
							vars.put("delaytime", String.valueOf(sarp.getDelaytime()));
							sendAlert("ibmTPCRsscAutoRestartProcessed", so.getSessionName(), 
									  TPCAlertApi.getResRmSession(), vars, eventDate, ALERT_CATEGORY.SESSION_STATE_CHANGE);
						}
						else if (event instanceof SessionAutoRestartFailedEvent) {
							HashMap<String, Object> vars = new HashMap<>();
							vars.put("sessionName", so.getSessionName());
							sendAlert("ibmTPCRsscAutoRestartFailed", so.getSessionName(),
									  TPCAlertApi.getResRmSession(), vars, eventDate, ALERT_CATEGORY.SESSION_STATE_CHANGE);
						}
						else {
							// state changed
							if (so.didStateChange()) {
								RMCmdResult stateChangeResult = new RMCmdResult("IWNR1950I", 
										                                        new String[] {so.getSessionName(), 
										        	                                      so.get_prev_state(),
										        	                                      so.getState()}, 
										        	                            eventDate);
								stateChangeResult.setSession(so.getSessionName());

								Log.message(this, "event()", stateChangeResult);

								HashMap<String, Object> vars = new HashMap<>();

								vars.put("sessionName", so.getSessionName());
								vars.put("previousState", so.get_prev_state());
								vars.put("currentState", so.getState());
								vars.put("productionSite", so.getProductionRole());

								sendAlert(so.getState(), so.getSessionName(), 
										  TPCAlertApi.getResRmSession(), vars, eventDate, ALERT_CATEGORY.SESSION_STATE_CHANGE);
							}

							if (so.didStatusChange()) {

								boolean didSessionSuspend = false;
								if (so.didStateChange() && "Suspended".equals(so.getState()))
									didSessionSuspend = true;

								// A status of -1 on either side means there is nothing to compare,
								// so no status message is logged. The ibmTPCRMseEnd alert below is
								// still evaluated.
								if ((so.get_prev_status() != -1) && (so.getStatus() != -1))
									// return to Normal
									if ((so.getStatus() == 0) || ((so.get_prev_status() == 2) && (so.getStatus() == 1))) {
										RMCmdResult statusChangeResult = new RMCmdResult("IWNR1960I", 
												                                         new String[] {so.getSessionName(), 
												        		                                       so.getStatusStr(so.get_prev_status()),
												        		                                       so.getStatusStr(so.getStatus())},
												                                         eventDate);
										statusChangeResult.setSession(so.getSessionName());

										Log.message(this, "event()", statusChangeResult);
									}
									// account for suspend only having a status change
									else if ((so.getStatus() != 2) ||
											 ((so.getStatus() == 2) && !didSessionSuspend) ||
											 ((so.getStatus() == 2) && didSessionSuspend && so.isExceptionFound())) {

										{
											RMCmdResult statusChangeResult = new RMCmdResult("IWNR1959W", 
	                                                                                         new String[] {
	                                                                                             so.getSessionName(), 
	                                                                                             so.getStatusStr(so.get_prev_status()),
	                                                								             	     so.getStatusStr(so.getStatus())}, 
	                                                                                         eventDate);
											statusChangeResult.setSession(so.getSessionName());

											Log.message(this, "event()", statusChangeResult);
										}
									}
								// Status 2 raises an alert unless the session is in a
								// "Suspended..." state with no exception found. That case is an
								// expected consequence of the suspend and is not treated as a
								// severe status.
								if ((so.getStatus() == 2) && (so.isExceptionFound() || (!so.getState().startsWith("Suspended")))) {	
									HashMap<String, Object> vars = new HashMap<>();							

									vars.put("sessionName", so.getSessionName());

									sendAlert("ibmTPCRMseEnd", so.getSessionName(), 
											  TPCAlertApi.getResRmSession(), vars, eventDate, ALERT_CATEGORY.UNEXPECTED_SEVERE_STATUS);
								}
							}

							if (so.didNumCopysetsChange()) {

								// currently do not know how to determine if a session was rebuilt, so we need to put this out 
								// whenever a session is updated in the DB and the # of copysets changes and is not the first time

								if (CSM.getHaManager().isActive() == true) {
									// Only the active HA server sends this alert, and not the
									// first time a session is seen (a previous count of -1). This
									// keeps a standby or a fresh load from reporting every
									// existing session.
									if (so.get_prev_numCopysets() != -1) {

										HashMap<String, Object> vars = new HashMap<>();
										
										vars.put("sessionName", so.getSessionName());

										// allow ability to throttle alert for just this condition
										vars.put("elapsedTimeKey", so.getSessionName());

										// The key "elapsedTimeKey" is the session name. That makes
										// copyset alerts throttled separately for each session
										// instead of globally.
										sendAlert("ibmTPCRMccCopySet", so.getSessionName(), 
												  TPCAlertApi.getResRmSession(), vars, eventDate, ALERT_CATEGORY.CONFIGURATION_CHANGES);
									}
								}
							}
							
							// if the session is deleted, clear the last sent time
							if (soe.isDeleted()) {
								// Resetting the last-sent time to 0 means a new session later
								// created with the same name is not held back by the old session's
								// throttle.
								AlertNotificationInfo alertInfo = AlertNotificationMsgRepository.alertNotificationMap.get(
										"ibmTPCRMccCopySet");
								alertInfo.updateLastSentMillis(so.getSessionName(), 0);
							}						
						}
					}
				}
				else if (event instanceof PathChangeBulkEvent) {
					// Path alerts are raised only on the active HA server.
					if (CSM.getHaManager().isActive() == true) {
						
						PathChangeBulkEvent pcbe = (PathChangeBulkEvent)event;
						PathChangeEvent[] pathChangeEventArray = pcbe.getPathChangeEvents();

						if (pathChangeEventArray == null)
							Log.trace(this, "event", "PathChangeEvent[] array is null");
						else {
							for (int i =0; i < pathChangeEventArray.length; i++) { 

								PathChangeEvent pathEvent = pathChangeEventArray[i];

								if (pathEvent == null)
									Log.trace(this, "event", "PathChangeEvent is null");
								else if (pathEvent.getThePath() == null)
									Log.trace(this, "event", "The path is null");
								else if (pathEvent.getThePath() instanceof ESSPathIdentification) {
									// must be an ESS path
									ESSPathIdentification essPathId = (ESSPathIdentification) pathEvent.getThePath();

									String srcBoxId = ESSElementCreator.getEssElementID(essPathId.getSourceBoxName());

									HashMap<String, Object> vars = new HashMap<>();

									vars.put("subsystemName", srcBoxId);

									Log.trace(this, "event", "Sending path event for source box: " + srcBoxId);

									sendAlert("ibmTPCRMccPaths", 
											  srcBoxId, 
											  TPCAlertApi.getResPath(), 
											  vars,
											  new Date(pathEvent.getTimestamp()), 
											  ALERT_CATEGORY.PATHING_ALERTS);
								}
								else
									Log.trace(this, "event", "Unknown path type: " + pathEvent.getThePath().getClass().getName());
							}
						}
					}
				}
				else if (event instanceof PathUpdateEvent) {
					if (CSM.getHaManager().isActive() == true) {
						PathUpdateEvent pathEvent = (PathUpdateEvent)event;

						String srcBoxId = pathEvent.getBoxName();

						HashMap<String, Object> vars = new HashMap<>();

						vars.put("subsystemName", srcBoxId);

						Log.trace(this, "event", "Sending path event for source box: " + srcBoxId);

						sendAlert("ibmTPCRMcfPathStateError", 
								  srcBoxId, 
								  TPCAlertApi.getResPath(), 
								  vars,
								  pathEvent.getCreatedDate(), 
								  ALERT_CATEGORY.PATHING_ALERTS);
					}
				}
				else if (event instanceof HaOverviewEvent) {
					HaOverviewEvent haEvent = (HaOverviewEvent) event;

					// need to send a registry based alert
					if (haEvent.didStatusChange()) {
						// The message and the variables always name the active server first.
						// isActive() decides whether the local or the remote host fills that role.
						Log.message(this, "event()", new CmdResult("IWNR1951I",
								                                   new String[] {haEvent.isActive() ? haEvent.getLocalServerHostName() : haEvent.getRemoteServerHostName(),
                                                                                 haEvent.isActive() ? haEvent.getRemoteServerHostName() : haEvent.getLocalServerHostName(),
                                                                                 haEvent.getHaStatus()},
                                                                   haEvent.getCreatedDate()));

						HashMap<String, Object> vars = new HashMap<>();

						// set up both standby and active for completeness sake
						vars.put("standbyServerName", haEvent.isActive() ? haEvent.getRemoteServerHostName() : haEvent.getLocalServerHostName());
						vars.put("activeServerName", haEvent.isActive() ? haEvent.getLocalServerHostName() : haEvent.getRemoteServerHostName());

						// set up the current and remote as well since it is simple to do so
						vars.put("serverName", haEvent.getLocalServerHostName());
						vars.put("remoteServerName", haEvent.getRemoteServerHostName());

						// the current HA status as a string
						vars.put("currentHAStatus", haEvent.getHaStatus());

						String currHAStatus = haEvent.getHaStatus();
						ALERT_CATEGORY alertCat = ALERT_CATEGORY.ACTIVE_STANDBY_CONNECTED;
						
						// Unknown, Disconnected and Disconnected Consistent are routed to the
						// disconnected mail list. Every other HA status counts as connected.
						if ("Unknown".equalsIgnoreCase(currHAStatus)
								|| "Disconnected Consistent".equalsIgnoreCase(currHAStatus)
								|| "Disconnected".equalsIgnoreCase(currHAStatus)) {
							alertCat = ALERT_CATEGORY.ACTIVE_STANDBY_DISCONNECTED;
						}

						// make the call
						sendAlert(haEvent.getHaStatus(), serverName, 
								  TPCAlertApi.getResRmServer(), vars, haEvent.getCreatedDate(), alertCat);

						// Once disconnected, this server can no longer rely on the peer keeping
						// its cached configuration current, so it reloads managers, SMTP and
						// addresses from its own database.
						if (haEvent.getHaStatus().equals("Disconnected") ||
								haEvent.getHaStatus().equals("Disconnected Consistent")) {
							Log.trace(this, "event", "HA is now Disconnected - refresh SNMP Managers from DB.  isActive? " + 
									  CSM.getHaManager().isActive());
							refreshAlertConfigurationFromDB();
						}
					}
					if (haEvent.didConnError()) {
						String msg = null;
						String cpMsg = "IWNR1952E";
						String active = null;
						String standby = null;

						// The alert key and the logged message depend on which side this server
						// is. The log inserts are always local then remote, but the alert
						// variables are active then standby.
						if (haEvent.isActive()) {
							msg = "ibmTPCRMcfActiveError";
							cpMsg = "IWNR1952E";
							active = haEvent.getLocalServerHostName();
							standby = haEvent.getRemoteServerHostName();
						} else {
							msg = "ibmTPCRMcfStandbyError";
							cpMsg = "IWNR1953E";
							active = haEvent.getRemoteServerHostName();
							standby = haEvent.getLocalServerHostName();
						}
						Log.message(this, "event()", new CmdResult(cpMsg, 
								                                   new String[] {haEvent.getLocalServerHostName(), haEvent.getRemoteServerHostName()},
                                                                   haEvent.getCreatedDate()));
						HashMap<String, Object> vars = new HashMap<>();

						vars.put("activeServerName", active);
						vars.put("standbyServerName", standby);

						// The time used is the current time, not the event's created date as in
						// the other HA branch.
						sendAlert(msg, serverName, TPCAlertApi.getResRmServer(), vars, new Date(), 
								  ALERT_CATEGORY.ACTIVE_STANDBY_DISCONNECTED);
					}
				}
				else if (event instanceof AuthenticationChangeEvent) {
					AuthenticationChangeEvent acEvent = (AuthenticationChangeEvent)event;

					Log.message(this, "event()", acEvent.getCmdResult());

					HashMap<String, Object> vars = new HashMap<>();

					vars.put("serverName", serverName);
					vars.put("authMechanism", acEvent.getAuthenticationType());
					vars.put("authMechanismChangeString", acEvent.getCmdResult().toString());

					sendAlert("ibmTPCRauthChanged", serverName, TPCAlertApi.getResRmServer(), vars, 
							  acEvent.getCmdResult().getBaseDate(), ALERT_CATEGORY.CONFIGURATION_CHANGES);
				}
				else if (event instanceof SessionRPOAlertEvent) {
					SessionRPOAlertEvent rae = (SessionRPOAlertEvent) event;
					HashMap<String, Object> vars = new HashMap<>();

					vars.put("rolepair", rae.getRolePairName());
					vars.put("sessionName", rae.getSessionName());
					vars.put("threshold", Integer.toString(rae.getThresholdLevel()));

					String trapType = "ibmRPOWarningAlert";

					// Event type 1 selects the severe RPO alert; any other type sends the warning
					// alert.
					if (rae.getEventType() == 1)
						trapType = "ibmRPOSevereAlert";

					sendAlert(trapType, rae.getSessionName(), TPCAlertApi.getResRmSession(), vars, 
							  rae.getCreatedDate(), ALERT_CATEGORY.SESSION_RPO_THRESHOLD_ALERTS);
				}
				else if (event instanceof ScheduledTaskEvent) {
					ScheduledTaskEvent ste = (ScheduledTaskEvent) event;

					HashMap<String, Object> vars = new HashMap<>();

					// this is what TPC wants
					vars.put("taskName", ste.getTaskname());

					// by default this is listed as a SUCCESS as far as TPC is concerned
					String type = "ibmTPCRtaskFinished";
					ALERT_CATEGORY alertCat = ALERT_CATEGORY.SCHEDULED_TASK_COMPLETED;

					// need to handle any errors as well
					if (ste.isSuccess() == false) {
						type = "ibmTPCRtaskError";
						alertCat = ALERT_CATEGORY.SCHEDULED_TASK_FAILED;
					}

					sendAlert(type, ste.getTaskname(), TPCAlertApi.getResRmServer(), 
							  vars, ste.getCreatedDate(), alertCat);
				}
				else if (event instanceof BackupAutoRollEvent) {
					BackupAutoRollEvent bae = (BackupAutoRollEvent) event;

					HashMap<String, Object> vars = new HashMap<>();

					vars.put("backupID", Integer.toString(bae.getBackupID()));
					vars.put("backupTime", bae.getBackupTime());
					vars.put("sessionName", bae.getSessionName());

					sendAlert("ibmTPCRbackupAutoRoll", bae.getSessionName(), 
							  TPCAlertApi.getResRmSession(), vars, bae.getCreatedDate(), 
							  ALERT_CATEGORY.UNEXPECTED_SEVERE_STATUS);
				}
				else if (event instanceof BackupRetentionExpireFailureEvent) {
					BackupRetentionExpireFailureEvent breve = (BackupRetentionExpireFailureEvent) event;

					HashMap<String, Object> vars = new HashMap<>();

					vars.put("backupID", Integer.toString(breve.getBackupID()));
					vars.put("backupTime", breve.getBackupTime());
					vars.put("sessionName", breve.getSessionName());

					sendAlert("ibmTPCRMbackupRetentionExpFail", breve.getSessionName(), 
							  TPCAlertApi.getResRmSession(), vars, breve.getCreatedDate(), 
							  ALERT_CATEGORY.UNEXPECTED_SEVERE_STATUS);
				}
			}
			else {
				Log.trace(this, "event", "msg was null");
			}
		} catch (Throwable e) {
			Log.exception(this, "UNKNOWN error occured processing message", e);
		}

		Log.exit(this, "event");
	}

	/**
	 * Used to set up the SMTP server to use for email alerts and also to set the
	 * 'reply to' email address that can be used to as part of the email as the reply-to
	 * value for users to reply back to.  The replytoAddress, if not null, is how to set
	 * it across the call.  If the specialized empty string is used, it will null it in
	 * the DB otherwise, it will be set.
	 * @param server
	 * @param portStr
	 * @param replyto - if null, ignored.  If empty, set it to null internally
	 * @return SMTPConfigResult
	 */
	public SMTPConfigResult setSMTPServer(String server, String portStr, String replyto) {

		final String METHOD = "setSMTPServer(portStr)";

		Log.entry(this, METHOD);

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can change the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		// Only the active HA server may change the SMTP settings.
		if (!CSM.getHaManager().isActive()) {
			return new SMTPConfigResult("IWNR1902E", new String[] {METHOD});
		}

		SMTPConfigResult result = new SMTPConfigResult();

		// A null portStr keeps the current port, or 25 when no server is configured. A null server
		// likewise keeps the current hostname.
		int port = DEFAULT_SMTP_PORT;
		
		if (smtpServer != null)
			port = smtpServer.getPort();

		if (portStr != null) {
			try {
				if (smtpServer != null) {
					if (server == null)
						server = smtpServer.getHostname();
				}
				// For example, "abc" fails here. The stored configuration is left untouched and
				// the result is filled in from a fresh read of the database.
				port = Integer.parseInt(portStr);
				return setSMTPServer(server, port, replyto);
			}
			catch (NumberFormatException nfe) {
				Log.exception(this, METHOD, nfe);
				result.appendMsg("IWNR1731E", new String[] {portStr});
				result.setMsgKey("IWNR1711E");
				result.setInserts(new String[] {server, portStr});
				refreshSMTPConfiguration();
				result.setSMTPServer(smtpServer);
				Log.message(this, METHOD, result);
				return result;
			}
		}
		else {
			if (smtpServer != null) {
				if (server == null)
					server = smtpServer.getHostname();
			}
			return setSMTPServer(server, port, replyto);
		}
	}
	
	/**
	 * Used to set up the SMTP server to use for email alerts. 
	 * @param server
	 * @param port
	 * @param replyto - if null, ignored.  If empty, set it to null internally
	 * @return SMTPConfigResult
	 */
	public SMTPConfigResult setSMTPServer(String server, int port, String replyto) {
		
		final String METHOD = "setSMTPServer(int)";
		
		Log.entry(this, METHOD);

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can change the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			return new SMTPConfigResult("IWNR1902E", new String[] {METHOD});
		}

		SMTPConfigResult result = new SMTPConfigResult();

		boolean success = true;
		boolean warning = false;
		try {
			// A null server skips the SMTP server update entirely, so a call can change only the
			// reply-to address.
			if (server != null) {
				// The port must be within the TCP range: 0 and 70000 are both rejected, while 1
				// and 65535 are accepted.
				if ((port < 1) || (port > 65535)) {
					result.appendMsg("IWNR1731E", new String[] {Integer.toString(port)});
					success = false;
				}

				// The host must be 1 to 255 characters and must contain none of %, <, >, ' or
				// whitespace.
				if ((server == null) || server.isEmpty() ||
						(server.length() > MAX_HOST_LENGTH) || (!server.matches(HOSTNAME_REGEX))) {
					success = false;
					result.appendMsg("IWNR7042E", new String[] {Integer.toString(MAX_HOST_LENGTH)});
				}
				if (success) {
					Log.trace(this, METHOD, "Updating SMTP server");
					// The old port is captured before the database changes. It is needed to drop
					// the previous firewall entry once the new one is in place.
					int oldport = port;
					if (smtpServer != null)
						oldport = smtpServer.getPort();
					// The existing row is removed before the insert, so only one SMTP server is
					// ever stored.
					SessionDBCmdHandler.removeSmtpServer();
					SessionDBCmdHandler.insertSmtpServer(server, port);
					result.appendMsg("IWNR1710I", new String[] {server, Integer.toString(port)});

					// update the firewall entry for the new port
					Log.trace(this, METHOD, "Updating firewall entry.");
					FirewallEntry fe = new FirewallEntry(port, FirewallDirection.OUTPUT);
					CmdResult fer = FirewallMgr.getFirewallMgr().addEntry(fe, COMPONENT_SMTP);
					if (fer.isSuccessful() == false) {
						result.appendMsg(new CmdResult[] {fer});
						warning = true;
					}

					// remove the firewall entry for the old port
					if (oldport != port) {
						// The new port's entry was added first, so there is no moment where
						// neither port is open. The old entry is removed only when the port
						// actually changed.
						Log.trace(this, METHOD, "Removing old firewall entry for old port " + oldport);
						fe = new FirewallEntry(oldport, FirewallDirection.OUTPUT);
						fer = FirewallMgr.getFirewallMgr().removeEntry(fe, COMPONENT_SMTP);
						if (fer.isSuccessful() == false) {
							result.appendMsg(new CmdResult[] {fer});
							warning = true;
						}
					}
				}
			}

			if (replyto != null) {
				// An empty string clears the stored reply-to. A null value, checked above, leaves
				// it untouched.
				if (replyto.isEmpty()) {					
					SessionDBCmdHandler.removeReplytoAddress();
				}
				else if (validateEmailAddress(replyto)) {
					// The old address is removed before the new one is set, so only one reply-to
					// is ever stored.
					SessionDBCmdHandler.removeReplytoAddress();
					SessionDBCmdHandler.setReplytoAddress(replyto);
					result.appendMsg("IWNR1714I", new String[] {replyto});
				}
				else {
					result.appendMsg("IWNR1716E", new String[] {replyto});
					warning = true;
				}
			}
			
			if (warning)
				result.setMsgKey("IWNR1735W");
			else
				result.setMsgKey("IWNR1728I");
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			success = false;
		}

		if (success == false) {
			result.setMsgKey("IWNR1711E"); 
			result.setInserts(new String[] {server, Integer.toString(port)});
		}

		// The result always reports what the database now holds, even after a failure, rather than
		// what was requested.
		refreshSMTPConfiguration();

		result.setSMTPServer(smtpServer);
		result.setReplyto(replytoAddress);

		Log.message(this, METHOD, result);

		return result;
	}


	/**
	 * Get the currently configured SMTP Server
	 * @return SMTPConfigResult
	 */
	public SMTPConfigResult getSMTPServer() {

		if (!CSM.getHaManager().isActive()) {
			// refetch the config, don't get it from the cache
			refreshSMTPConfiguration();
		}

		SMTPConfigResult result = new SMTPConfigResult(smtpServer, replytoAddress);

		if (smtpServer == null)
			result.setMsgKey("IWNR1736W");
		else
			result.setMsgKey("IWNR1715I");

		return result;
	}


	/**
	 * removeSMTPServer
	 * @return RMCmdResult
	 */
	public RMCmdResult removeSMTPServer() {

		final String METHOD = "removeSMTPServer";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can remove the SMTP Configuration.");
			Log.exit(this, METHOD);
			return new SMTPConfigResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			return new SMTPConfigResult("IWNR1902E", new String[] {METHOD});
		}

		RMCmdResult result = new RMCmdResult();

		if (smtpServer == null) {
			result.setMsgKey("IWNR1736W");
			return result;
		}

		try {
			// The port is needed after the refresh below, because that refresh sets smtpServer to
			// null.
			int port = smtpServer.getPort();   // cache for removing firewall settings later
			SessionDBCmdHandler.removeSmtpServer();
			SessionDBCmdHandler.removeReplytoAddress();
			result.setMsgKey("IWNR1712I");

			// now remove the firewall entry for the port
			FirewallEntry fe = new FirewallEntry(port, FirewallDirection.OUTPUT);
			CmdResult fer = FirewallMgr.getFirewallMgr().removeEntry(fe, COMPONENT_SMTP);
			if (fer.isSuccessful() == false) {
				result.appendMsg(new CmdResult[] {fer});
				result.setMsgKey("IWNR1738W");
			}
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNR1713E");
		}

		refreshSMTPConfiguration();

		Log.message(this, METHOD, result);

		return result;
	}


	/**
	 * Add the email recipient to the list of recipients you want to receive 
     * email alerts.
     * @param address
	 * @return EmailRecipientResult
	 */
	public EmailRecipientResult addEmailRecipient(String address) {

		final String METHOD = "addEmailRecipient";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can add e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			return new EmailRecipientResult("IWNR1902E", new String[] {METHOD});
		}

		ArrayList<String> list = new ArrayList<>();
		list.add(address);
		return addEmailRecipients(list);
	}


	/*
	 *  add the recipients to the 'all events' list
	 */
    public EmailRecipientResult addEmailRecipients(Collection<String> addresses) {
    	
    	return addEmailRecipients(addresses, EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS);
    }


	/**
	 * Add the email recipient to the list of recipients you want to receive 
	 * email alerts.
	 * @param addresses Collection of strings
	 * @return EmailRecipientResult
	 */
	public EmailRecipientResult addEmailRecipients(Collection<String> addresses,
			EmailManagerInterface.ALERT_CATEGORY category) {

		final String METHOD = "addEmailRecipients";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can add e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			return new EmailRecipientResult("IWNR1902E", new String[] {METHOD});
		}

		EmailRecipientResult result = new EmailRecipientResult();

		// keep track of any problems
		boolean invalid = false;	
		ArrayList<String> valids = new ArrayList<>();

		for (String address : addresses) {

			// Null entries are skipped silently. Invalid addresses are reported but do not stop
			// the others from being added.
			if (address == null)
				continue;

			// validate each address, if invalid, add it to the result object
			// if it is valid add it to the collection
			if (validateEmailAddress(address) == false) {
				invalid = true;
				result.appendMsg("IWNR1716E", new String[] {address});
				continue;
			}

			if (address != null) {
				if (isAddressInList(address, category) == true)
					result.appendMsg("IWNR1730W", new String[] {address, category.toString()});
				else {
					// Duplicates within the same request are collapsed. Addresses already stored
					// for the category produce a warning and are not inserted again.
					if (valids.contains(address) == false)
						valids.add(address);
				}
			}
		}

		try {
			SessionDBCmdHandler.addEmailAlertAddresses(valids, category);
			for (String address : valids) {	        		
				result.appendMsg("IWNR1724I", new String[] {address, category.toString()});
			}
			if (invalid)
				result.setMsgKey("IWNR1721W");
			else
				result.setMsgKey("IWNR1720I");
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			result.setMsgKey("IWNR1722E");
		}

		// The cached lists are reloaded from the database rather than updated in place, so the
		// result matches what was actually stored.
		refreshAlertAddressesList();

		// add all the addresses in the new form
		result = setAllAddressLists(result);

		Log.message(this, METHOD, result);

		return result;
	}

	private EmailRecipientResult setAllAddressLists(EmailRecipientResult result) {
		result.setAddresses(alertAddresses, EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS);
		result.setAddresses(sess_state_change_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.SESSION_STATE_CHANGE);
		result.setAddresses(sess_rpo_trigger_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.SESSION_RPO_THRESHOLD_ALERTS);
		result.setAddresses(config_change_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.CONFIGURATION_CHANGES);
		result.setAddresses(severe_status_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.UNEXPECTED_SEVERE_STATUS);
		result.setAddresses(comm_failure_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.COMMUNICATION_FAILURES);
		result.setAddresses(active_standby_connected_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.ACTIVE_STANDBY_CONNECTED);
		result.setAddresses(active_standby_disconnected_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.ACTIVE_STANDBY_DISCONNECTED);
		result.setAddresses(scheduled_task_completed_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.SCHEDULED_TASK_COMPLETED);
		result.setAddresses(scheduled_task_failed_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.SCHEDULED_TASK_FAILED);
		result.setAddresses(pathing_alertAddresses, EmailManagerInterface.ALERT_CATEGORY.PATHING_ALERTS);
		
		return result;
	}
	
	/**
	 * Recipients for one mail are the ALL_EVENTS list plus the list for the given category. A null
	 * category or ALL_EVENTS gives just the ALL_EVENTS list.
	 */
	private Collection<String> getAddressListForAllAndCategory(EmailManagerInterface.ALERT_CATEGORY category) {
		
		// clone the 'all' list for this category
		Collection<String> listOfAddresses = getClonedListOfAddresses(EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS);
		
		// do not bother if - all was requested or the category is null, just return the cloned list
		if ((category == null) || (category == EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS))
			return listOfAddresses;
		
		// add a clone of the category, if it is not empty to the 'all' clone
		Collection<String> categoryList = getClonedListOfAddresses(category);
		
		// The cloned ALL_EVENTS list is extended here, so the cached set itself is never changed.
		if ((categoryList != null) && (categoryList.isEmpty() == false)) {
			listOfAddresses.addAll(categoryList);
		}
		
		return listOfAddresses;
	}
	
	/*
	 * Cloning the list so that this list can be used as an additional list to
	 * send emails to other than the 'all' list 
	 */
	Collection<String> getClonedListOfAddresses(EmailManagerInterface.ALERT_CATEGORY category) {
		// The category must not be null here, because a switch on a null enum throws. ALL_EVENTS
		// and any category without its own case fall to the default list.
		switch (category) {
			case SESSION_STATE_CHANGE:
				return sess_state_change_alertAddresses.stream()
						                               .map(String::new)
						                               .collect(Collectors.toList());

			case SESSION_RPO_THRESHOLD_ALERTS:
				return sess_rpo_trigger_alertAddresses.stream()
						                              .map(String::new)
						                              .collect(Collectors.toList());

			case CONFIGURATION_CHANGES:
				return config_change_alertAddresses.stream()
						                           .map(String::new)
						                           .collect(Collectors.toList());

			case UNEXPECTED_SEVERE_STATUS:
				return severe_status_alertAddresses.stream()
						                           .map(String::new)
						                           .collect(Collectors.toList());

			case COMMUNICATION_FAILURES:
				return comm_failure_alertAddresses.stream()
						                          .map(String::new)
						                          .collect(Collectors.toList());

			case ACTIVE_STANDBY_CONNECTED:
				return active_standby_connected_alertAddresses.stream()
						                                      .map(String::new)
						                                      .collect(Collectors.toList());

			case ACTIVE_STANDBY_DISCONNECTED:
				return active_standby_disconnected_alertAddresses.stream()
						                                         .map(String::new)
						                                         .collect(Collectors.toList());

			case SCHEDULED_TASK_COMPLETED:
				return scheduled_task_completed_alertAddresses.stream()
						                                      .map(String::new)
						                                      .collect(Collectors.toList());

			case SCHEDULED_TASK_FAILED:
				return scheduled_task_failed_alertAddresses.stream()
						                                   .map(String::new)
						                                   .collect(Collectors.toList());

			case PATHING_ALERTS:
				return pathing_alertAddresses.stream()
						                     .map(String::new)
						                     .collect(Collectors.toList());

			default:
				return alertAddresses.stream()
						             .map(String::new)
				                     .collect(Collectors.toList());
		}
	}

	/**
	 * Get a current list of all configured email recipients
	 * @return EmailRecipientResult
	 */
	public EmailRecipientResult getEmailRecipients() {

		final String METHOD = "getEmailRecipients";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can get e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			// refetch the config, don't get them from the cache
			refreshAlertAddressesList();
		}

		EmailRecipientResult result  = new EmailRecipientResult();
		result.setAddresses(alertAddresses);
		result.setSess_state_change_addresses(sess_state_change_alertAddresses);
		result.setSess_rpo_trigger_addresses(sess_rpo_trigger_alertAddresses);
		result.setConfig_change_addresses(config_change_alertAddresses);
		result.setSevere_status_addresses(severe_status_alertAddresses);
		result.setComm_failure_addresses(comm_failure_alertAddresses);
		result.setActive_standby_connected_addresses(active_standby_connected_alertAddresses);
		result.setActive_standby_disconnected_addresses(active_standby_disconnected_alertAddresses);
		result.setScheduled_task_completed_addresses(scheduled_task_completed_alertAddresses);
		result.setScheduled_task_failed_addresses(scheduled_task_failed_alertAddresses);
		result.setPathing_addresses(pathing_alertAddresses);
		
		if (alertAddresses.isEmpty() &&
			sess_state_change_alertAddresses.isEmpty() &&
			sess_rpo_trigger_alertAddresses.isEmpty() &&
			config_change_alertAddresses.isEmpty() &&
			severe_status_alertAddresses.isEmpty() &&
			comm_failure_alertAddresses.isEmpty() &&
			active_standby_connected_alertAddresses.isEmpty() &&
			active_standby_disconnected_alertAddresses.isEmpty() &&
			scheduled_task_completed_alertAddresses.isEmpty() &&
			scheduled_task_failed_alertAddresses.isEmpty() &&
			pathing_alertAddresses.isEmpty()) {
			result.setMsgKey("IWNR1739W");
		}
		else {
			result.setMsgKey("IWNR1717I");
		}

		return result;
	}


	/**
	 * Remove the email recipient from the list of recipients you want to receive 
	 * email alerts.
	 * @param address
	 * @return EmailRecipientResult
	 * @throws CSMException 
	 */
	public EmailRecipientResult removeEmailRecipient(String address) throws CSMException {

		final String METHOD = "removeEmailRecipient";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can remove e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

		if (!CSM.getHaManager().isActive()) {
			return new EmailRecipientResult("IWNR1902E", new String[] {METHOD});
		}

		ArrayList<String> list = new ArrayList<>();
		list.add(address);
		return removeEmailRecipients(list);
	}


    public EmailRecipientResult removeEmailRecipients(Collection<String> addresses) throws CSMException {

    	return removeEmailRecipients(addresses, EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS);
    }

    
    /**
     * Remove the email recipient from the list of recipients you want to receive 
     * email alerts.
     * @param addresses Collection of strings
     * @return EmailRecipientResult
     * @throws CSMException 
     */
    public EmailRecipientResult removeEmailRecipients(Collection<String> addresses,
    		EmailManagerInterface.ALERT_CATEGORY category) throws CSMException {

    	final String METHOD = "removeEmailRecipients";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can remove e-mail recipients.");
			Log.exit(this, METHOD);
			return new EmailRecipientResult("IWNR4000E", new String[0]);
		}

    	if (!CSM.getHaManager().isActive()) {
    		return new EmailRecipientResult("IWNR1902E", new String[] {METHOD});
    	}

    	EmailRecipientResult result = new EmailRecipientResult();

    	boolean success = true;

    	for (String address : addresses) {

    		// A null category removes the address from every category that holds it. An address
    		// that is not present is reported as a warning and skipped.
    		if (category != null) {
    			if (isAddressInList(address, category) == false) {
    				result.appendMsg("IWNR1729W", new String[] {address});
    				continue;
    			}
    			
    			try {
    				SessionDBCmdHandler.removeEmailAlertAddress(address, category);
    				result.appendMsg("IWNR1723I", new String[] {address, category.toString()});
    			} catch (CSMDBException e) {
    				Log.exception(this, METHOD, e);
    				result.appendMsg("IWNR1725E", new String[] {address});
    				success = false;
    			}
    		}
    		else {
    			// delete only from those lists that have it in it - cheap insurance 
    			// to remove it from all their lists if the category was not given
    			for (ALERT_CATEGORY cat : ALERT_CATEGORY.values()) {
    				if (isAddressInList(address, cat) == false)
    					continue;
    				try {
    					SessionDBCmdHandler.removeEmailAlertAddress(address, cat);
    					result.appendMsg("IWNR1723I", new String[] {address, cat.toString()});
    				} catch (CSMDBException e) {
    					Log.exception(this, METHOD, e);
    					result.appendMsg("IWNR1725E", new String[] {address});
    					success = false;
    				}
				}
    		}
    	}

    	if (success)
    		result.setMsgKey("IWNR1720I");
    	else
    		result.setMsgKey("IWNR1722E");

    	refreshAlertAddressesList();

    	// add all the addresses in the new form
    	result = setAllAddressLists(result);

    	Log.message(this, METHOD, result);

    	return result;
    }


    /**
     * Send a test email alert to email accounts already configured to receive 
     * alert email notifications.
	 * @return RMCmdResult
     */
    public RMCmdResult testEmailAlert() {
    	final String METHOD = "testEmailAlert";

		try {
			CSMAccessController.checkPermission(AdministratorPermission.permission);
		}
		catch (CSMSecurityException cse) {
			Log.error(this, METHOD, "Only an Administrator can test e-mail alerts.");
			Log.exit(this, METHOD);
			return new RMCmdResult("IWNR4000E", new String[0]);
		}

		RMCmdResult result = new RMCmdResult("IWNR1726I", new String[0]);

		// could happen if this method is called with no SMTP server defined
		if (smtpServer == null) {
			result.setMsgKey("IWNR1736W");
			return result;
		} 	
		
		try {
			
			ArrayList<CmdResult> allResults = new ArrayList<>();
			
			for (ALERT_CATEGORY category : ALERT_CATEGORY.values()) {
				
				// One mail is sent per ALERT_CATEGORY value. Each goes to ALL_EVENTS plus that
				// category's list, so an ALL_EVENTS recipient gets one test mail per category.
				allResults.add(mailNotification(result.toString(), result.getMsgKey(), category));
			}

			result.setResults(allResults.toArray(new CmdResult[allResults.size()]));
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			result = new RMCmdResult("IWNR1727E", new String[] {e.getLocalizedMessage()});
		}

		return result;
    }


    // --------------------------------------------------------------------------------------------
    // get the box Name part of the string passed in possibly as a ESS subsystem name string
    // --------------------------------------------------------------------------------------------
    private String getBoxName(String elementid) {
        return UtilFunctions.getBoxName(elementid);
    }


    // --------------------------------------------------------
    // refresh the internal managers from DB. Keep the managers
    // we may already have for efficiency reasons
    // --------------------------------------------------------
    private void refreshSNMPManagersFromDB() {
    	final String METHOD = "refreshSNMPManagersFromDB";

    	Log.entry(this, METHOD);

    	synchronized (managers) {

    		// Sessions are reused for managers that are still in the database, so a refresh does
    		// not reopen every connection. A failed open stores a null session, which the send
    		// loop skips but getSNMPManagers() still lists.
    		@SuppressWarnings("unchecked")
    		HashMap<HostPort, SnmpTrapSession> clone
    		= (HashMap<HostPort, SnmpTrapSession>) managers.clone();

    		// Clearing before reading means the map ends up holding exactly the managers found in
    		// the database, in whatever order findSnmpManagers() returns them.
    		managers.clear();

    		Collection<HostPort> mgrs = SessionDBCmdHandler.findSnmpManagers();

    		// add the new managers to the list
    		for (HostPort m : mgrs) {

    			SnmpTrapSession session = clone.remove(m);

    			if (session == null) {
    				try	{
    					session = SnmpTrapSession.open(m.getHostname(), m.getPort());
    				} catch (Throwable e) {
    					Log.exception(this, METHOD, e);
    				}
    			}

    			// safe to replace
    			managers.put(m, session);
    		}

    		// close the sessions of managers that are no longer in the database
    		for (SnmpTrapSession old : clone.values()) {
    			if (old != null) {
    				try {
    					old.close();
    				} catch (Throwable e) {
    					Log.exception(this, METHOD, e);
    				}
    			}
    		}
    	}

    	Log.exit(this, METHOD, managers.size() + " managers found in DB");
    }


    // ----------------------------------------------
    // update the SMTP Configuration from the Database
    // ----------------------------------------------
    private void refreshSMTPConfiguration() {

    	final String METHOD = "refreshSMTPConfiguration";

    	try {
    		HostPort server = SessionDBCmdHandler.getSmtpServer();
    		String address = SessionDBCmdHandler.getReplytoAddress();
    		
    		// Both values are assigned only after both reads succeed, so a database error keeps
    		// the previous server and reply-to together.
    		smtpServer = server;
    		replytoAddress = address;
    	} catch (CSMDBException e) {
    		Log.exception(this, METHOD, e);
    	}
    }
    

    private void clearAddressLists() {
    	alertAddresses = new HashSet<>();
    	sess_state_change_alertAddresses = new HashSet<>();
    	sess_rpo_trigger_alertAddresses = new HashSet<>();
    	config_change_alertAddresses = new HashSet<>();
    	severe_status_alertAddresses = new HashSet<>();
    	comm_failure_alertAddresses = new HashSet<>();
    	active_standby_connected_alertAddresses = new HashSet<>();
    	active_standby_disconnected_alertAddresses = new HashSet<>();
    	
    	scheduled_task_completed_alertAddresses = new HashSet<>();
    	scheduled_task_failed_alertAddresses = new HashSet<>();
    	pathing_alertAddresses = new HashSet<>();
    }
    

    // ----------------------------------------------------------------------
    // update the set of alert addresses from the Database configuration
    // ----------------------------------------------------------------------
    private void refreshAlertAddressesList() {

    	final String METHOD = "refreshAlertAddressesList";

    	// The lists are emptied before reading. If the database read fails, all lists stay empty
    	// until the next successful refresh.
    	clearAddressLists();

    	try {
    		Collection<AlertAddressAndCategory> addresses = SessionDBCmdHandler.getEmailAlertAddresses();
    		
    		for (AlertAddressAndCategory address : addresses) {
    			
    			ALERT_CATEGORY cat = ALERT_CATEGORY.getAlertCategory(address.getCategory());
    			
    			switch (cat) {
    				case SESSION_STATE_CHANGE:
    					sess_state_change_alertAddresses.add(address.getAddress());
    					break;
    					
    				case SESSION_RPO_THRESHOLD_ALERTS:
    					sess_rpo_trigger_alertAddresses.add(address.getAddress());
    					break;
    					
    				case CONFIGURATION_CHANGES:
    					config_change_alertAddresses.add(address.getAddress());
    					break;
    					
    				case UNEXPECTED_SEVERE_STATUS:
    					severe_status_alertAddresses.add(address.getAddress());
    					break;
    					
    				case COMMUNICATION_FAILURES:
    					comm_failure_alertAddresses.add(address.getAddress());
    					break;
    					
    				case ACTIVE_STANDBY_CONNECTED:
    					active_standby_connected_alertAddresses.add(address.getAddress());
    					break;
    					
    				case ACTIVE_STANDBY_DISCONNECTED:
    					active_standby_disconnected_alertAddresses.add(address.getAddress());
    					break;
    				
    				case SCHEDULED_TASK_COMPLETED:
    					scheduled_task_completed_alertAddresses.add(address.getAddress());
    					break;
    					
    				case SCHEDULED_TASK_FAILED:
    					scheduled_task_failed_alertAddresses.add(address.getAddress());
    					break;
    				
    				case PATHING_ALERTS:
    					pathing_alertAddresses.add(address.getAddress());
    					break;
    				    					
    				// Any category with no list of its own, including ALL_EVENTS, is stored in the
    				// general list.
    				default:
    					alertAddresses.add(address.getAddress());
    					break;
    			}
    		}
    		
    	} catch (CSMDBException e) {
    		Log.exception(this, METHOD, e);
    	}
    }

    
	public boolean isAddressInList(String address, 
			                       EmailManagerInterface.ALERT_CATEGORY category) {
		
		// A null category is treated as ALL_EVENTS. The lookup is an exact, case-sensitive match.
		if (category == null)
			category = EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS;

		switch (category) {
			case SESSION_STATE_CHANGE:
				return sess_state_change_alertAddresses.contains(address);
				
			case SESSION_RPO_THRESHOLD_ALERTS:
				return sess_rpo_trigger_alertAddresses.contains(address);
				
			case CONFIGURATION_CHANGES:
				return config_change_alertAddresses.contains(address);
				
			case UNEXPECTED_SEVERE_STATUS:
				return severe_status_alertAddresses.contains(address);
				
			case COMMUNICATION_FAILURES:
				return comm_failure_alertAddresses.contains(address);
				
			case ACTIVE_STANDBY_CONNECTED:
				return active_standby_connected_alertAddresses.contains(address);
				
			case ACTIVE_STANDBY_DISCONNECTED:
				return active_standby_disconnected_alertAddresses.contains(address);
	
			case SCHEDULED_TASK_COMPLETED:
				return scheduled_task_completed_alertAddresses.contains(address);
				
			case SCHEDULED_TASK_FAILED:
				return scheduled_task_failed_alertAddresses.contains(address);
				
			case PATHING_ALERTS:
				return pathing_alertAddresses.contains(address);
					
			default:
				return alertAddresses.contains(address);
		}
	}
    
    
    // -------------------------------------------------------------------------------------------------
    // validate the passed in address
    //   returns true if the email address, in parameter 'address', is a valid format otherwise false
    // -------------------------------------------------------------------------------------------------
    private boolean validateEmailAddress(String address) {

    	try {
    		// validation is invoked and if a problem - exception is created and this method
    		// would return false to signal an invalid email address in this case
    		InternetAddress ia = new InternetAddress(address);
    		// This checks address syntax only, as InternetAddress.validate does. It does not check
    		// whether the address exists or can receive mail.
    		ia.validate();
    	} catch (AddressException e) {
    		return false;
    	}

    	return true;
    }

    
    private RMCmdResult mailNotification(String msgText, String msgID) {
    	
    	return mailNotification(msgText, msgID, EmailManagerInterface.ALERT_CATEGORY.ALL_EVENTS);
    }
    
    // --------------------------------------------------------------------------------------------
    // Send a mail notification
    // @msgText - TEXT to put into the body of the email
    // @msgID - message to put as the subject of the email
    //  category - of type ALERT_CATEGORY
    //   returns RMCmdResult describing results and placing the SMTP server and alert info
    // --------------------------------------------------------------------------------------------
    private RMCmdResult mailNotification(String msgText, String msgID,
    		                             EmailManagerInterface.ALERT_CATEGORY category) {
    	
    	// check config for possible alternatives
    	String senderAddress = CSMConfiguration.get("csm.server.notification.sender.address");
    	if (senderAddress == null)
    		senderAddress = buildSenderAddress();
    	// The default sender address, with its canonical host name lookup, is built only when the
    	// configuration key is not set.
    	String senderName = CSMConfiguration.get("csm.server.notification.sender.name", DEFAULT_SENDER_NAME);
    	
    	Collection<String> alertAddresses = getAddressListForAllAndCategory(category);

    	MailNotification mail = new MailNotification(smtpServer,
    			                                     senderName,
    			                                     senderAddress,
    			                                     replytoAddress,
    												 alertAddresses);   // list to send to

    	mail.setMessage(msgID, msgText, "text/html");
    	return mail.send(category);
    }

    
    private String buildSenderAddress() {
    	
    	// For example, with serverName "host1" and no server-name property, the first candidate
    	// tried is csmServer@host1.
    	String prefixAddress = System.getProperty("wlp.server.name", DEFAULT_EMAIL_PREFIX);
    	
    	// candidate domains, first valid address wins
    	ArrayList<String> domains = new ArrayList<>();
    	domains.add(serverName);
    	domains.add(serverName + ".com");
    	if (serverInetAddress != null) {
    		String canonicalName = serverInetAddress.getCanonicalHostName();
    		domains.add(canonicalName);
    		domains.add(canonicalName + ".com");
    	}
    	domains.add(DEFAULT_SENDER_DOMAIN);
    	    	
    	// Candidates are tried in the listed order and the first one that validates wins.
    	// DEFAULT_SENDER_ADDRESS is used only if none of them validate.
    	for (String domain : domains) {
    		String address = prefixAddress + "@" + domain;
    		if (validateEmailAddress(address))
    			return address;
    	}
    	
        return DEFAULT_SENDER_ADDRESS;
    }
    
    
    // ------------------------------------------
    // check the managers and if no manager uses the port being removed, remove
    // the setup of the firewall for that given port.
    // ------------------------------------------
    private CmdResult checkAndRemoveSNMPFirewall(final int port) {

    	final String METHOD = "checkAndRemoveSNMPFirewall";

    	// The caller must already have taken the manager out of the map. Returns null when another
    	// manager still uses the port and nothing was removed.
    	boolean found = false;

    	for (HostPort hp : managers.keySet()) {
    		if (hp.getPort() == port) {
    			found = true;
    			break;
    		}
    	}

    	if (found == false) {
    		Log.trace(this, METHOD, "Port not found in managers list, removing firewall entry.");
    		CmdResult result = FirewallMgr.getFirewallMgr().removeEntry(
    				new FirewallEntry(port, FirewallDirection.OUTPUT), COMPONENT_SNMP);
    		return result;
    	}

    	return null;
    }


    // --------------------------------------------
    // upon startup, open the firewall for the
    // ports of the SNMP managers and the SMTP server
    // --------------------------------------------
    private void setupNotificationFirewall() {
    	
    	List<Integer>ports = new ArrayList<>();
    	
		// allow ports for SNMP managers
		if (managers != null) {
			// Ports are de-duplicated, so two managers on 162 produce a single firewall entry.
			// Results from FirewallMgr are not checked during startup.
			for (HostPort hp : managers.keySet()) {
				if (ports.contains(hp.getPort()) == false)
					ports.add(hp.getPort());
			}
		}
		
    	for (int p: ports) {
			FirewallEntry fe = new FirewallEntry(p, FirewallDirection.OUTPUT);
			FirewallMgr.getFirewallMgr().addEntry(fe, COMPONENT_SNMP);
    	}
    	
		// allow SMTP server port
		if (smtpServer != null) {
			FirewallEntry fe = new FirewallEntry(smtpServer.getPort(), FirewallDirection.OUTPUT);
			FirewallMgr.getFirewallMgr().addEntry(fe, COMPONENT_SMTP);
		}
    }
}
