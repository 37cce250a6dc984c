/*
 * Serves as the single entry point through which client requests reach sessions, hardware, users,
 * mail, SNMP, LDAP, licensing and HA, keeping known sessions in a table keyed by session name. One
 * instance is built when the class loads. Its run method waits for the server connection, then
 * initializes the task, hardware, host-system and message managers; restart rebuilds them under
 * the same lock. Many methods wrap a command, attach the calling client and queue it on the
 * TaskManager, returning the task ID. Others query a client at once and render the answer as XML,
 * and wizard tables are cached under generated keys for later calls to read.
 */
package com.ibm.storage.csm.system;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.csv.CSVConstants;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.EmailManagerInterface;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.iface.SnmpAgentMgrInterface;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.query.EmailRecipientResult;
import com.ibm.csm.common.results.query.SMTPConfigResult;
import com.ibm.csm.common.results.query.SNMPManagersResult;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.Monitor;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.common.security.roles.UserAdministrator;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.csm.util.StringUtil;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.comm.fakeclient.FakeClient;
import com.ibm.storage.csm.gui.hostsystems.HostSystemManager;
import com.ibm.storage.csm.gui.hw.HWManager;
import com.ibm.storage.csm.gui.hw.PathCommand;
import com.ibm.storage.csm.gui.hw.PathQueryManager;
import com.ibm.storage.csm.gui.hw.StorageDeviceHandler;
import com.ibm.storage.csm.gui.hw.Volume;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageHandler;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLHAResult;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.servlet.table.AdministrationTable;
import com.ibm.storage.csm.gui.servlet.table.AllSessionsTable;
import com.ibm.storage.csm.gui.servlet.table.CachedTableManager;
import com.ibm.storage.csm.gui.servlet.table.Row;
import com.ibm.storage.csm.gui.servlet.table.UsersAndGroupsTable;
import com.ibm.storage.csm.gui.servlet.table.VolumeProtectionTable;
import com.ibm.storage.csm.gui.tasks.AddCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.AddSnmpCommand;
import com.ibm.storage.csm.gui.tasks.ApproveDualControlCommand;
import com.ibm.storage.csm.gui.tasks.ChangePasswordCommand;
import com.ibm.storage.csm.gui.tasks.CreateSessionCommand;
import com.ibm.storage.csm.gui.tasks.CreateUserCommand;
import com.ibm.storage.csm.gui.tasks.DeleteSMTPServerCommand;
import com.ibm.storage.csm.gui.tasks.DeleteSnmpCommand;
import com.ibm.storage.csm.gui.tasks.DeleteUserCommand;
import com.ibm.storage.csm.gui.tasks.ExportCSVDataCommand;
import com.ibm.storage.csm.gui.tasks.ExportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ExportLicenseCommand;
import com.ibm.storage.csm.gui.tasks.HADefineStandbyServerCommand;
import com.ibm.storage.csm.gui.tasks.HAReconnectCommand;
import com.ibm.storage.csm.gui.tasks.HARemoveActiveServerCommand;
import com.ibm.storage.csm.gui.tasks.HARemoveServerCommand;
import com.ibm.storage.csm.gui.tasks.HASetServerAsStandbyCommand;
import com.ibm.storage.csm.gui.tasks.HATakeoverCommand;
import com.ibm.storage.csm.gui.tasks.HardwareDiscoveryCommand;
import com.ibm.storage.csm.gui.tasks.ImportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.MakeBackupPackageCommand;
import com.ibm.storage.csm.gui.tasks.MakeLogPackageCommand;
import com.ibm.storage.csm.gui.tasks.ManagePathsCommand;
import com.ibm.storage.csm.gui.tasks.MatchCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.MatchVolumesCommand;
import com.ibm.storage.csm.gui.tasks.ModifySessionLocationTask;
import com.ibm.storage.csm.gui.tasks.ModifySessionPropertiesCommand;
import com.ibm.storage.csm.gui.tasks.MultiMatchCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.ProtectVolumesCommand;
import com.ibm.storage.csm.gui.tasks.QueryCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.QueryCopySetsTableCommand;
import com.ibm.storage.csm.gui.tasks.QuerySessionCopySetsTableCommand;
import com.ibm.storage.csm.gui.tasks.QueryVolumeCommand;
import com.ibm.storage.csm.gui.tasks.RemoveCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.RemoveEmailRecipientCommand;
import com.ibm.storage.csm.gui.tasks.RemoveImportCopySetsCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSessionCommand;
import com.ibm.storage.csm.gui.tasks.RemoveUserAccessCommand;
import com.ibm.storage.csm.gui.tasks.RequeryPairStatesCommand;
import com.ibm.storage.csm.gui.tasks.RunSessionCmdCommand;
import com.ibm.storage.csm.gui.tasks.RunSnapGroupCommand;
import com.ibm.storage.csm.gui.tasks.SaveLDAPCommand;
import com.ibm.storage.csm.gui.tasks.SetAccessRightsCommand;
import com.ibm.storage.csm.gui.tasks.SetESSHeartbeatCommand;
import com.ibm.storage.csm.gui.tasks.SetEmailRecipientCommand;
import com.ibm.storage.csm.gui.tasks.SetGroupNameCommand;
import com.ibm.storage.csm.gui.tasks.SetHardwareCGNamesCommand;
import com.ibm.storage.csm.gui.tasks.SetPortPairingCSVCommand;
import com.ibm.storage.csm.gui.tasks.SetSMTPServerCommand;
import com.ibm.storage.csm.gui.tasks.SetServerPropertiesCommand;
import com.ibm.storage.csm.gui.tasks.SyncServerCommand;
import com.ibm.storage.csm.gui.tasks.TaskManager;
import com.ibm.storage.csm.gui.tasks.UpdateLicenseKeyCommand;
import com.ibm.storage.csm.gui.util.EncodingUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.security.auth.Subject;

/**
 * Extends Thread so that run can carry out the delayed startup on a thread of its own. The other
 * methods are called on the singleton returned by getInstance.
 */
public class CSMSystem extends Thread {

    /**
     * Created eagerly during class initialization, before the static fields declared after it are
     * assigned, so the constructor must not read them. run and the static getters synchronize on
     * this object or on its inInitialization field.
     */
    private static CSMSystem                 instance                   = new CSMSystem();
    /**
     * NORMAL, WARNING and ERROR are indexes into the array getSessionCounts returns: 0, 1 and 2.
     */
    private static int                       NORMAL                     = 0;
    private static int                       WARNING                    = 1;
    private static int                       ERROR                      = 2;

    /**
     * Known sessions keyed by session name. addSession replaces entries, removeSession_Internal
     * deletes them and restart swaps in an empty table. Readers that need a consistent snapshot
     * lock the table itself.
     */
    private Hashtable<String, Session>       sessions;
    /**
     * Holds the last resolved canonical name of this host. It starts as "localhost" and keeps its
     * previous value whenever a lookup fails.
     */
    private String                           hostName;

    // Objects used by the system
    private TaskManager                      taskManager;
    /**
     * Assigned in run and replaced in restart, so it is null until run has created it.
     */
    public SessionHandler                    sessHandler;
    /**
     * Set in run. restart only restarts the handler when it is already set.
     */
    private MessageHandler                   messageHandler;
    /**
     * Created and started in run with whatever baseDir held at that moment.
     */
    private ExportDeleter                    exportDeleter;

    private Logger                           logger                     = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);

    private HWManager                        hwManager;
    private HostSystemManager                hostSystemManager;
    private DiagnosticsManager               diagnosticsManager;
    /**
     * Read from ConnectionFactory once, during class initialization.
     */
    private static final int                 gui_cli_port               = ConnectionFactory.getPort();
    /**
     * Shut down in finalize.
     */
    private final PathQueryManager           pathQueryManager           = new PathQueryManager();
    /**
     * Directory path given by setBaseDir. It is passed to ExportDeleter and to each CSV export
     * command.
     */
    private String                           baseDir;

    /**
     * True while run or restart is rebuilding the managers. It is also the monitor that those two
     * methods and the static manager getters share, so a getter waits until a rebuild has
     * finished.
     */
    private AtomicBoolean                    inInitialization           = new AtomicBoolean(false);

    /**
     * Builds only the managers that exist from the start. Session handling, messages and export
     * cleanup are created later in run. The host name is resolved last, so the field holds the
     * canonical name when the lookup succeeds.
     */
    private CSMSystem() {
        sessions = new Hashtable<String, Session>();
        this.taskManager = new TaskManager();
        this.hostSystemManager = new HostSystemManager();
        this.hwManager = HWManager.getInstance();
        this.diagnosticsManager = new DiagnosticsManager();
        hostName = "localhost";
        getLocalCSMServerHostname();
    }

    /**
     * Performs the delayed startup. It waits, polls until the client is connected, then
     * initializes the managers in a fixed order while holding inInitialization.
     */
    @Override
    public void run() {

        String METHOD = "run";
        logger.entry(METHOD, "Waiting 15 seconds to ensure the server is connected...");

        // Waits up to 15 seconds on the singleton's monitor. A notify on the singleton ends the
        // wait early, and any exception from the wait is swallowed so startup continues.
        synchronized (instance) {
            try {
                instance.wait(15000);
            } catch (Exception e) {
            }
        }
        // Wait until the client has connected with the server
        try {
            // Polls every 15 seconds until the default connection has a CSM client; the cast
            // assumes that connection is a CSMConnectionAgent. If fetching the connection throws
            // ConfigurationError, the polling stops, the error is logged and setup proceeds.
            while (((CSMConnectionAgent) ConnectionFactory.getDefaultConnection()).getCSMClient() == null) {
                logger.debug("start()", "Client is not yet connected...");
                synchronized (instance) {
                    try {
                        instance.wait(15000);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (ConfigurationError confe) {
            logger.error(METHOD, "", confe);
        }
        // Holding this monitor blocks the static getters and restart for the whole setup. Setting
        // the flag makes a nested restart on this same thread return at once.
        synchronized (this.inInitialization) {
            this.inInitialization.set(true);
            try {
                // Each manager is set up in turn. An exception from any step skips the remaining
                // steps, but the finally still clears the flag. Fields set by the skipped steps,
                // such as messageHandler, then stay null.
                this.taskManager.initialize();

                // Initialize the hardware manager
                hwManager.initialize();

                this.sessHandler = new SessionHandler();

                this.hostSystemManager.initialize();

                // The returned instance is discarded; the call is made so that the device handler
                // singleton exists.
                StorageDeviceHandler.getInstance();

                messageHandler = MessageHandler.getInstance();

                // Uses baseDir as set by setBaseDir before this point.
                exportDeleter = new ExportDeleter(baseDir);
                exportDeleter.start();

                // the hardware manager's storage systems and connections come from the discovery, as after a restart
                CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
            } finally {
                // Cleared in finally so that restart can still run even if a step threw.
                this.inInitialization.set(false);
            }
        }
        logger.exit(METHOD);
    }

    /**
     * Rebuilds runtime state on the same instance. It clears the hardware manager, drops all
     * sessions, replaces the SessionHandler and the host-system manager, queues hardware
     * rediscovery and restarts the message handler. It runs under the same lock as run, so
     * concurrent callers and the static getters wait until it ends.
     */
    public void restart() {
        String METHOD = "restart";
        logger.entry(METHOD, "***********************************");

        synchronized (inInitialization) {
            // Java monitors are reentrant, so the flag can be seen as set here only by a thread
            // already inside run or restart. Returning avoids a nested rebuild.
            if (this.inInitialization.get()) {
                logger.info(METHOD, "Already running the restart (must be by this same thread)");
                return;
            }

            this.inInitialization.set(true);
            try {
                logger.info(METHOD, "****************   Clearing out the Hardware Manager...");
                // Hardware state is cleared first, before sessions are dropped and discovery is
                // queued again.
                hwManager.reset();

                logger.info(METHOD, "****************   Clearing out the Sessions...");
                // Replaces the table instead of clearing it. Arrays already returned by
                // getAllSessions keep their Session objects, but the system knows no session until
                // addSession is called again.
                sessions = new Hashtable<String, Session>();

                logger.info(METHOD, "****************   Creating a new SessionHandler ...");
                sessHandler = new SessionHandler();
                // Shut down the openswap host connections before replacing the Host System Manager.

                hostSystemManager.shutdown();
                logger.info(METHOD, "****************   Creating a new Openswap Manager ...");
                hostSystemManager = new HostSystemManager();
                logger.info(METHOD, "****************   Starting rediscovery of hardware...");
                // Discovery is queued before the new host-system manager is initialized.
                CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
                hostSystemManager.initialize();

                // messageHandler is null if run never reached the step that creates it.
                if (messageHandler != null) messageHandler.restart();
            } catch (RuntimeException e) {
                logger.error(METHOD, "Exception in restart block", e);
                throw e;
            } finally {
                inInitialization.set(false);
            }
        }
        logger.exit(METHOD, "************************************");

    }

    /**
     * Get the singleton instance.
     *
     * @return The singleton instance of CSMSystem
     */
    public static CSMSystem getInstance() {
        return instance;
    }

    /**
     * Gets the TaskManager.
     *
     * @return The TaskManager
     */
    public static TaskManager getTaskManager() {
        // Blocks while run or restart holds the monitor. run calls this method while already
        // holding it, which works because the monitor is reentrant.
        synchronized (instance.inInitialization) {
            return instance.taskManager;
        }
    }

    /**
     * Get the hardware manager.
     *
     * @return The HWManager
     */
    public static HWManager getHWManager() {
        // Uses the same locking as getTaskManager. restart resets this manager but keeps the same
        // object.
        synchronized (instance.inInitialization) {
            return instance.hwManager;
        }
    }

    /**
     * Get the diagnostics manager.
     *
     * @return The DiagnosticsManager
     */
    public static DiagnosticsManager getDiagnosticsManager() {
        synchronized (instance.inInitialization) {
            return instance.diagnosticsManager;
        }
    }

    /**
     * restart shuts this manager down and replaces it, so a reference kept from before a restart
     * points at the shut-down manager.
     */
    public static HostSystemManager getHostSystemManager() {
        synchronized (instance.inInitialization) {
            return instance.hostSystemManager;
        }
    }

    /**
     * Counts the sessions of the system by status.
     *
     * @return The counts indexed by NORMAL, WARNING and ERROR
     */
    public int[] getSessionCounts() {
        // Statuses other than the three matched strings are not counted. Example: the statuses
        // Normal, Severe, Warning, Normal and Inactive give {2, 1, 1}.
        int counts[] = { 0, 0, 0 };
        Session[] sessions = getAllSessions();
        for (int i = 0; i < sessions.length; i++) {
            String status = sessions[i].getSessionStatus();
            if (status.equals("Severe"))
                counts[ERROR]++;
            else if (status.equals("Normal"))
                counts[NORMAL]++;
            else if (status.equals("Warning")) counts[WARNING]++;
        }
        return counts;
    }

    public Set<String> getSessionNames() {
        // Built from a snapshot taken by getAllSessions. The returned set cannot be modified and
        // does not change when sessions are added or removed later.
        Set<String> sessionNames = new HashSet<String>();
        for (Session s : getAllSessions()) {
            String name = s.getSessionName();
            sessionNames.add(name);
        }
        return Collections.unmodifiableSet(sessionNames);
    }

    public GUIXMLHAResult getHAStatus() {
        return HAStatusHandler.getHAStatus();
    }

    /**
     * Looks the name up again on every call and stores it in hostName. On any exception the stack
     * trace is printed and the previous value, initially "localhost", is returned.
     */
    public String getLocalCSMServerHostname() {
        try {
            InetAddress localhost = NetworkHelper.getLocalHost();
            hostName = localhost.getCanonicalHostName();
            logger.debug("init()", "local server name is: " + hostName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hostName;
    }

    /**
     * Returns the last stored name without doing a lookup.
     */
    public String getCachedLocalCSMServerHostname() {
        return hostName;
    }

    /**
     * Adds a Session to the system.
     *
     * @param newSession
     *            the new session to add to the sys.
     * @return true if new session is added.
     */
    public boolean addSession(Session newSession) {
        // Keep the cached session if it is newer, unless the clock has been set back.
        Session cachedSession = sessions.get(newSession.getSessionName());
        // Before is strict, so equal timestamps replace the cached session. Example: with a cached
        // stamp of 10:05, a new stamp of 10:00 and the clock at 10:10, the new session is
        // rejected. If the clock reads 10:02 instead, the cached stamp lies in the future,
        // timeHasChanged returns true and the new session replaces it.
        if (cachedSession != null) {
            if (newSession.getTimeStamp().before(cachedSession.getTimeStamp())
                    && !timeHasChanged(cachedSession.getTimeStamp())) {
                logger.info("addSession()", "Attempted to update session, but found newer version already updated.");
                return false;
            } else
                sessions.put(newSession.getSessionName(), newSession);

        } else {
            sessions.put(newSession.getSessionName(), newSession);
        }

        return true;
    }

    /**
     * Removes the entry under the table's lock, the same lock getAllSessions takes for its
     * snapshot. An unknown name changes nothing.
     */
    boolean removeSession_Internal(String sessionName) {

        synchronized (sessions) {
            sessions.remove(sessionName);
        }
        return false;
    }

    /**
     * Get the sessions currently in use.
     *
     * @return An array of sessions
     */
    public Session[] getAllSessions() {

        // Copies the values while holding the table's lock, so the array size matches its
        // contents. Callers can iterate the array without any further locking.
        synchronized (sessions) {
            return sessions.values().toArray(new Session[sessions.size()]);
        }
    }

    /**
     * Gets the session in question
     *
     * @param _name
     *            The name of the session.
     * @return The Session with the given name, or null if unfound.
     */
    public Session getSession(String _name) {
        // Returns null for an unknown name. Hashtable throws NullPointerException for a null name.
        return sessions.get(_name);
    }

    public boolean isSessionKnown(String name) {
        return sessions.containsKey(name);
    }

    /**
     * Gets the details of a session as XML.
     *
     * @param _name
     *            The name of the session.
     * @return The session details, or an error result if the session is unknown or its details could not be read.
     */
    public GUIXMLResult getSessionXML(ClientProcessor user, String _name) {

        GUIXMLResult result = null;

        Session tempSession = getSession(_name);

        // There are three outcomes, and each carries the session name as its insert. A known
        // session with details gives IWNG3000I with the XML. A known session whose getDetailsAsXML
        // returned null gives IWNR1503E. An unknown name gives IWNG3001E.
        if (tempSession != null) {
            result = new GUIXMLResult("IWNG3000I", new String[] { _name });
            result.setXMLData(tempSession.getDetailsAsXML(user));
            if (result.getXMLData() == null) {
                result = new GUIXMLResult("IWNR1503E", new String[] { _name });
            }
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { _name });
        }
        return result;
    }

    /**
     * Returns the overview XML of the sessions the user may operate, or of all
     * sessions if the user is not limited to some sessions.
     *
     * @return The result containing the session overviews
     */
    public GUIXMLResult getSessionsByUserRoleXML(String userId, ClientProcessor client) {

        GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {});

        String response = "";
        // Takes the role from the access control list that UserHandler.getLastACL returns for this
        // user id.
        AccessControlListResult acl = UserHandler.getInstance(userId).getLastACL();
        CSMUserRole role = acl.getRole(new CSMPrincipal(userId));
        // Only a SessionOperator limited to particular sessions gets the filtered list. Every
        // other role, including an operator who manages all sessions, falls through to
        // getAllSessionsXML.
        if (role instanceof SessionOperator && !((SessionOperator) role).isAllSessionsManaged()) {
            String[] sessions = new String[] {};
            sessions = ((SessionOperator) role).getSessionsManaged();
            // Managed names with no matching session are skipped. Each session that is found
            // contributes its overview followed by an empty operableSession element carrying its
            // name.
            for (int i = 0; i < sessions.length; i++) {
                Session tempSession = getSession(sessions[i]);
                if (tempSession != null) {
                    response = response + tempSession.getOverviewAsXML(client);
                    response = response + XMLUtils.createOpenTag("operableSession", new String[] { "name", sessions[i] })
                            + XMLUtils.createCloseTag("operableSession");
                }

            }

            result.setXMLData(response);
        } else {
            return getAllSessionsXML(userId, client);
        }
        return result;
    }

    /**
     * Returns a combination of all sessions in a xml String
     *
     * @return The String containing the combinations of all sessions in a xml
     */
    public GUIXMLResult getAllSessionsXML(String userId, ClientProcessor client) {
        GUIXMLResult result = null;
        result = new GUIXMLResult("IWNG3000I", new String[] {});

        // Concatenates the overviews in the table's iteration order, which Hashtable does not
        // define. With no sessions the result still carries IWNG3000I and empty XML.
        Session[] sessionArray = getAllSessions();
        String response = "";
        for (int i = 0; i < sessionArray.length; i++) {
            response = response + sessionArray[i].getOverviewAsXML(client);
        }

        result.setXMLData(response);
        return result;
    }

    public GUIXMLResult getSessionOptionsXML(String _name, ClientProcessor client) {
        GUIXMLResult result = null;

        Session tempSession = getSession(_name);

        // Returns the session's own result object unchanged. Only an unknown name produces a
        // result built here.
        if (tempSession != null)
            result = tempSession.getSessionOptionsAsXML(client);
        else
            return new GUIXMLResult("IWNG3001E", new String[] { _name });

        return result;
    }

    /**
     * Gets the XML string of errors for a session.
     *
     * @param _name
     *            The name of the session.
     * @return The XML String of session error details.
     */
    public GUIXMLResult getSessionErrorsXML(String _name) {
        GUIXMLResult result = null;

        Session tempSession = getSession(_name);

        // The error XML comes straight from the session; an unknown name gives IWNG3001E.
        if (tempSession != null) {
            result = new GUIXMLResult("IWNG3000I", new String[] { _name });
            result.setXMLData(tempSession.getXMLErrors());
        } else
            return new GUIXMLResult("IWNG3001E", new String[] { _name });

        return result;
    }

    /**
     * Create a string of XML containing compatible storage.
     *
     * @param params
     *            Session, device, and/or location filtering parameters.
     * @return The XML string of compatible storage.
     */
    public GUIXMLResult getStorageSubsystems(Hashtable<String, Object> params) {
        // Casts the "session" entry to String, so params must carry a String under that key. For a
        // known session the caller's own table is changed: "location" is set to TRUE before the
        // table is passed on.
        String sessionName = (String) params.get("session");
        Session session = getSession(sessionName);
        GUIXMLResult result;
        if (session == null) {
            result = new GUIXMLResult(new CmdResult("IWNG3001E", new String[] { sessionName }));
        } else {
            params.put("location", Boolean.TRUE);
            result = session.getCompatibleStorageDevices(params);
        }
        return result;
    }

    /**
     * Create a string of XML containing compatible volumes.
     *
     * @param params
     *            Session, device, and/or location filtering parameters.
     * @return The XML string of compatible volumes.
     */
    public GUIXMLResult getVolumesForSubsystem(Hashtable<String, Object> params, String key, ClientProcessor client) {
        // Looks up the session by its "session" entry. The session then builds the volume result
        // from the remaining parameters, the table key and the client.
        String sessionName = (String) params.get("session");
        Session session = getSession(sessionName);
        GUIXMLResult result;
        if (session == null) {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
        } else
            result = session.getCompatibleVolumes(params, key, client);
        return result;
    }

    /**
     * Create a string of XML containing the volumes in a given subsystem.
     *
     * @param device
     *            Device name.
     * @param subsystemID
     *            Device id.
     * @param session
     *            The session that the results will be sent to.
     * @param locale
     *            The locale of the XML.
     * @return The XML string of the volumes.
     */
    public String getVolumesForSubsystem(String device, String subsystemID, String session, Locale locale) {
        // Returns an empty string when the query result is null or not of type INFO. Otherwise
        // each volume's XML is appended in element order.
        StringBuffer xml = new StringBuffer();
        HWRawQueryResult result = StorageDeviceHandler.getVolumes(device, subsystemID, session);
        if (result != null && result.getResultType() == CmdResult.INFO) {
            Volume[] volumes = Volume.getVolumesFromElements(result.getElements());
            for (int i = 0; i < volumes.length; i++) {
                xml.append(volumes[i].getAsXML(locale));
            }
        }
        return xml.toString();
    }

    /**
     * Create a string of XML containing the volumes in a given LSS.
     *
     * @param lssID
     *            LSS ID.
     * @param locale
     *            The locale of the XML.
     * @return A String containing the volumes in a given LSS.
     */
    public String getVolumesInLSS(String lssID, Locale locale) {
        // Queries the element catalog for children of the given LSS through a single parentID
        // constraint. Each volume is written on its own line, using the server's line separator.
        StringBuffer xmlString = new StringBuffer();
        String newLine = System.getProperty("line.separator");
        Hashtable<String, String> constraints = new Hashtable<String, String>();
        constraints.put("parentID", lssID);
        HWRawQueryResult queryResult = StorageDeviceHandler.rawQueryElementCatalog(constraints);
        Volume[] volumeList = Volume.getVolumesFromElements(queryResult.getElements());
        for (int i = 0; i < volumeList.length; i++) {
            xmlString.append(volumeList[i].getAsXML(locale)).append(newLine);
        }
        return xmlString.toString();
    }

    /**
     * Returns if the task as described by this id has completed.
     *
     */
    public boolean taskCompleted(String commandID) {
        // Forwards to the TaskManager. The ID is one that addTask returned through the queueing
        // methods of this class.
        return taskManager.taskCompleted(commandID);
    }

    /**
     * Returns the result string of a task.
     *
     */
    public String getTaskResult(ClientProcessor client, String commandID) {
        return taskManager.getTaskResult(client, commandID);
    }

    /**
     * Returns the output of a task.
     *
     */
    public String getTaskOutput(String commandID) {
        return taskManager.getTaskOutput(commandID);
    }

    /**
     * Returns the task text.
     *
     */
    public String getTaskText(String commandID) {
        return taskManager.getTaskText(commandID);
    }

    /**
     * Sets the task text.
     *
     */
    public void setTaskText(String commandID, String commandText) {
        taskManager.setTaskText(commandID, commandText);
    }

    /**
     * Returns a String representation of the possible roles for
     * the copy sets in the session.
     *
     * @param sessionName
     *            The session to query.
     * @param client
     *            The requesting client.
     * @return The possible roles.
     */
    public GUIXMLResult getRolesForSession(String sessionName, ClientProcessor client) {
        GUIXMLResult result = null;
        Session session = getSession(sessionName);
        if (session != null) {
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            // Appends the default session image JSON right after the role XML, so the XML data
            // holds both in one string.
            StringBuilder roleXML = new StringBuilder(session.getRolesAsXML(client));
            roleXML.append(session.getDefaultJSONSessionImageWithSiteLocations());
            result.setXMLData(roleXML.toString());
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
        }
        return result;
    }

    /**
     * Returns a String representation of the possible session types.
     *
     * @param client
     *            The requesting client.
     * @param deviceType
     *            The type of hardware.
     * @return The possible session types.
     */
    public GUIXMLResult getAvailableSessionTypes(ClientProcessor client, String deviceType) {
        // A standby server refuses before SessionHandler is consulted. An empty list of types
        // becomes IWNG3005E rather than an empty success.
        if (HAStatusHandler.isLocalServerStandby()) {
            return new GUIXMLResult("IWNR1902E", new String[] { "getAvailableSessionTypes" });
        }

        String xml = sessHandler.getAvailableSessionTypesAsXML(client, deviceType);

        if (!"".equals(xml)) {
            GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(xml);
            return result;
        } else {
            return new GUIXMLResult("IWNG3005E", new String[] {});
        }
    }

    /**
     * Create a new session.
     *
     * @param client
     *            The requesting client.
     * @param name
     *            The name to give the new session.
     * @param type
     *            The type to give the new session.
     * @param sites
     *            The sites to give the new session.
     * @return The task ID.
     */
    public String createSession(ClientProcessor client, String name, String type, String[] sites) {
        // Queues the creation and returns its task ID at once, without checking the name, the type
        // or the sites here.
        CreateSessionCommand cmd = new CreateSessionCommand(name, type, sites);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    /**
     * Remove the specified session.
     *
     * @param client
     *            The requesting client.
     * @param name
     *            The name of the session to remove.
     * @return The result holding the task ID, or "-1" if the session is unknown.
     */
    public GUIXMLResult destroySession(ClientProcessor client, String name) {
        // Resolves the session before queueing so the command holds the Session object itself. An
        // unknown name returns IWNG3001E with "-1" in place of a task ID.
        Session session = getSession(name);
        GUIXMLResult result = null;
        if (session != null) {
            RemoveSessionCommand cmd = new RemoveSessionCommand(session);
            cmd.setUser(client);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { name });
            result.setXMLData("-1");
        }
        return result;
    }

    public GUIXMLResult matchCopySets(ClientProcessor user, String sessionName, String[] roles, String key) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            // Follows the destroySession pattern. The user goes to the command both as a
            // constructor argument and through setUser, and an unknown session yields "-1".
            MatchCopySetsCommand matchCsCmd = new MatchCopySetsCommand(session, roles, user, key);
            matchCsCmd.setUser(user);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(matchCsCmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    /**
     * @param user
     *            ClientProcessor of the user
     * @param sessionName
     *            session name
     * @param ids
     *            copyset id
     * @param key
     *            table key
     */
    public GUIXMLResult multiMatchCopySets(ClientProcessor user, String sessionName, String ids, String key) {
        logger.entry("multiMatchCopySets");
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            // ids is handed to the command unchanged, as one string.
            MultiMatchCopySetsCommand matchCsCmd = new MultiMatchCopySetsCommand(session, ids, user, key);
            matchCsCmd.setUser(user);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(matchCsCmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public GUIXMLResult matchVolumesWithFilter(ClientProcessor user, String[] elementIDs, String filter, String key) {
        // Needs no session, so it always queues and always returns IWNG3000I carrying the task ID.
        MatchVolumesCommand cmd = new MatchVolumesCommand(elementIDs, filter, key);
        cmd.setUser(user);
        GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        return result;
    }

    public GUIXMLResult protectVolumes(ClientProcessor user, String tableKey) {
        // Reads the VolumeProtectionTable cached under tableKey; the cast assumes that type.
        // updateAllVolumeStrings is called before the volume strings and selection flags are read
        // and handed to the command as two arrays.
        VolumeProtectionTable vpt = (VolumeProtectionTable) CachedTableManager.getInstance().getCachedTable(tableKey);
        vpt.updateAllVolumeStrings();

        String[] volumeList = vpt.getAllVolumeStrings();
        boolean[] protectList = vpt.getAllVolumeSelectionArray();
        ProtectVolumesCommand cmd = new ProtectVolumesCommand(volumeList, protectList);
        cmd.setUser(user);
        GUIXMLResult result = new GUIXMLResult("IWNG3000I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        return result;
    }

    public GUIXMLResult getCopySets(String sessionName, String filter) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            // No setUser call is made here. The table variants below pass the client through their
            // constructors instead.
            QueryCopySetsCommand cmd = new QueryCopySetsCommand(session, filter);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public GUIXMLResult getCopySetsTable(String sessionName, String filter, ClientProcessor client, String key) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            QueryCopySetsTableCommand cmd = new QueryCopySetsTableCommand(session, filter, client, key);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public GUIXMLResult getSessionCopySetsTable(ClientProcessor client, String sessionName, String key) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            QuerySessionCopySetsTableCommand cmd = new QuerySessionCopySetsTableCommand(client, session, key);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public GUIXMLResult getSessionCopySetsTableFilteredByName(ClientProcessor client, String sessionName, String key, String filterName) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            // Same as getSessionCopySetsTable, except the command also receives filterName.
            QuerySessionCopySetsTableCommand cmd = new QuerySessionCopySetsTableCommand(client, session, key, filterName);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(cmd));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public String addCopySets(ClientProcessor client, String sessionName, CopySet[] copysets) {
        // Takes the session name rather than a Session. An unknown session is therefore not
        // detected here, and no "-1" is returned.
        AddCopySetsCommand cmd = new AddCopySetsCommand(sessionName, copysets);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    public String approveDualControl(ClientProcessor client, Integer requestId) {
        ApproveDualControlCommand cmd = new ApproveDualControlCommand(requestId);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    public String removeCopySets(ClientProcessor client, String sessionName, String copysets[], boolean force, boolean soft) {
        // force and soft are passed to the command unchanged.
        RemoveCopySetsCommand cmd = new RemoveCopySetsCommand(sessionName, copysets, force, soft);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    public String runSessionCommand(ClientProcessor client, String sessionName, String cmdName, Map<String, String[]> parms) {
        // Logs through a fresh logger lookup rather than the logger field. parms is passed to the
        // command as given.
        LoggerFactory.getLogger("ServletLogger", this.getClass()).entry("runSessionCommand", "session = " + sessionName + ", cmd = " + cmdName);
        RunSessionCmdCommand command = new RunSessionCmdCommand(sessionName, cmdName, parms);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult getSnapshotSpecifics(ClientProcessor client, String sessionName, String snapGroup) {
        Session requestedSession;
        requestedSession = getSession(sessionName);
        if (requestedSession == null) {
            return new GUIXMLResult("IWNG3001E", new String[] { sessionName });
        } else {
            return requestedSession.getSnapshotSpecifics(client, snapGroup);
        }
    }

    public String runSnapGroupCommand(ClientProcessor client, String sessionName, String cmdName, String snapGroupNames[], String options) {
        // The names string exists only for the debug line: groups a and b give "**a**b".
        String names = "";
        for (int i = 0; i < snapGroupNames.length; i++)
            names += "**" + snapGroupNames[i];
        logger.debug("runSnapGroupCommand", "session = " + sessionName + ", cmd = " + cmdName + "groups=" + names + "options=" + options);
        SnapGroupCommandContext context;
        // SessionHandler builds the command context in this call, before the task is queued.
        context = SessionHandler.getSnapGroupOptions(sessionName, cmdName, snapGroupNames, options);
        RunSnapGroupCommand command = new RunSnapGroupCommand(context);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String getVolumeInfo(String volid, boolean isSingle, ClientProcessor client) {
        // isSingle is passed to the query command unchanged. The answer comes back through the
        // task, not from this call.
        QueryVolumeCommand command = new QueryVolumeCommand(volid, isSingle);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult modifySessionProperties(ClientProcessor client, String sessionName, Hashtable<String, String> props) {
        Session session = getSession(sessionName);
        GUIXMLResult result = null;
        if (session != null) {
            // Follows the destroySession pattern: the command holds the resolved Session, and an
            // unknown name yields "-1".
            ModifySessionPropertiesCommand command = new ModifySessionPropertiesCommand(session, props);
            command.setUser(client);
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            result.setXMLData(taskManager.addTask(command));
        } else {
            result = new GUIXMLResult("IWNG3001E", new String[] { sessionName });
            result.setXMLData("-1");
        }
        return result;
    }

    public String runPathsCommand(ClientProcessor client, String srcLss, int srcPorts[], String tgtLss, int tgtPorts[]) {
        PathCommand pc = null;
        // The operation is chosen by srcPorts alone. Ports {1, 2} establish paths, an empty array
        // removes them, and tgtPorts never affects the choice.
        if (srcPorts.length > 0)
            pc = PathCommand.ESTABLISH_PATH;
        else
            pc = PathCommand.REMOVE_PATH;
        ManagePathsCommand command = new ManagePathsCommand(pc, srcLss, srcPorts, tgtLss, tgtPorts);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String removePath(ClientProcessor client, String srcLss, int srcPorts[], String tgtLss, int tgtPorts[]) {
        // Always uses FORCE_REMOVE_PATH, whatever ports are given.
        ManagePathsCommand command = new ManagePathsCommand(PathCommand.FORCE_REMOVE_PATH, srcLss, srcPorts, tgtLss, tgtPorts);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String ha_SetServerAsStandby(ClientProcessor client, String activeServerAddress) {
        // None of the HA methods that follow checks the HA state here. Each one only queues its
        // command with the caller attached.
        HASetServerAsStandbyCommand command = new HASetServerAsStandbyCommand(activeServerAddress);
        command.setUser(client);
        return taskManager.addTask(command);

    }

    public String ha_ReconnectServers(ClientProcessor client) {
        HAReconnectCommand command = new HAReconnectCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String ha_Takeover(ClientProcessor client) {
        HATakeoverCommand command = new HATakeoverCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String ha_DefineStandbyServer(ClientProcessor client, String serverAddr, String userName, String passwd, String port) {
        // The address, credentials and port are all passed to the command as strings.
        HADefineStandbyServerCommand command = new HADefineStandbyServerCommand(serverAddr, userName, passwd, port);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String ha_RemoveServer(ClientProcessor client) {
        HARemoveServerCommand command = new HARemoveServerCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String ha_RemoveActiveServer(ClientProcessor client) {
        HARemoveActiveServerCommand command = new HARemoveActiveServerCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String makeLogPackage(ClientProcessor client) {
        // Package creation runs as a task, and its progress is read through the returned ID.
        MakeLogPackageCommand command = new MakeLogPackageCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String makeBackupPackage(ClientProcessor client) {
        // Queued the same way as makeLogPackage.
        MakeBackupPackageCommand command = new MakeBackupPackageCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult getPairInfo(ClientProcessor client, String sessionName, String sequence, String tableKey, String strStart, String strStop, String strPrimSortCol, String strSecSortCol, String strSortDir) {
        Session requestedSession;
        requestedSession = getSession(sessionName);
        if (requestedSession == null) {
            return new GUIXMLResult("IWNG3001E", new String[] { sessionName });
        } else {
            // The paging and sort arguments stay strings here and are handed to the session for
            // interpretation.
            return requestedSession.getPairInformation(client, sequence, tableKey, strStart, strStop, strPrimSortCol, strSecSortCol, strSortDir);
        }
    }

    public GUIXMLResult getHeartbeat() {
        // Answered at once from StorageDeviceHandler. Changing the heartbeat through setHeartbeat
        // is queued as a task instead.
        return StorageDeviceHandler.getHeartbeat();
    }

    public String setHeartbeat(ClientProcessor client, boolean heartbeat) {
        SetESSHeartbeatCommand command = new SetESSHeartbeatCommand(heartbeat);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult checkSessionCommand(ClientProcessor cp, String sessionName, String commandName) {
        // Relies on sessHandler, which is null until run has created it.
        return sessHandler.checkSessionCommand(cp, sessionName, commandName);
    }

    public String changeSessionLocation(ClientProcessor client, String sessionName, String[] sites) {
        // The only command in this class constructed with the CSMSystem itself.
        ModifySessionLocationTask command = new ModifySessionLocationTask(this, sessionName, sites);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult getDynamicSessionImage(String sessionName) {
        GUIXMLResult result = null;
        Session session = this.getSession(sessionName);
        if (session != null) {
            result = new GUIXMLResult("IWNG3000I", new String[] {});
            // Only the default session image JSON is returned, without the role XML that
            // getRolesForSession adds.
            result.setXMLData(session.getDefaultJSONSessionImageWithSiteLocations());
        } else
            return new GUIXMLResult("IWNG3001E", new String[] { sessionName });

        return result;
    }

    /**
     * Collects basic and LDAP users and groups for the access wizard and caches them as a table of
     * at most max entries. Every lookup goes through the default connection's client rather than a
     * per-user client.
     */
    public GUIXMLResult getUsersAndGroups(ClientProcessor clientProc, String user, int max) {
        GUIXMLResult result = null;
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getUsersAndGroups");
        StringBuffer buf = new StringBuffer();

        InternalClient client = ((CSMConnectionAgent) ConnectionFactory.getDefaultConnection()).getCSMClient();

        UserMgrInterface userMgr = client.getUserMgr();
        UserListResult basicusers = null;
        UserListResult ldapusers = null;
        UserListResult basicgroups = null;
        UserListResult ldapgroups = null;
        boolean ldapFailure = false;
        // A CSMException from any of the four calls aborts with IWNG6000E, and the lists already
        // fetched are discarded.
        try {
            basicusers = userMgr.getBasicUserNames(user, max);
            logs.debug("getUsersAndGroups --> CSMSystem", basicusers.getMsgKey());
            ldapusers = userMgr.getLDAPUserNames(user, max);
            logs.debug("getUsersAndGroups --> CSMSystem", ldapusers.getMsgKey());
            basicgroups = userMgr.getBasicGroupNames(user, max);
            logs.debug("getUsersAndGroups --> CSMSystem", basicgroups.getMsgKey());
            ldapgroups = userMgr.getLDAPGroupNames(user, max);
            logs.debug("getUsersAndGroups --> CSMSystem", ldapgroups.getMsgKey());
        } catch (CSMException e) {
            logs.error("getUsersAndGroups", e.getMessage(), e);
            return new GUIXMLResult("IWNG6000E", new String[] {});
        }

        // Check each return User list to determine what return message to send
        if (basicusers.isError()) result = new GUIXMLResult(basicusers.getMsgKey(), basicusers.getInserts());
        else if (ldapusers.isError()) result = new GUIXMLResult(ldapusers.getMsgKey(), ldapusers.getInserts());
        else if (basicgroups.isError()) result = new GUIXMLResult(basicgroups.getMsgKey(), basicgroups.getInserts());
        else if (ldapgroups.isError()) result = new GUIXMLResult(ldapgroups.getMsgKey(), ldapgroups.getInserts());

        // Check to see if any of the LDAP backed requests failed
        if (ldapusers.isLdapQueryFailure() || ldapgroups.isLdapQueryFailure()) {
            // Before this check, the first list found in error, in the order basic users, LDAP
            // users, basic groups, LDAP groups, set the result. An LDAP query failure on either
            // LDAP list overrides that with IWNR4035W. Example: basic groups in error plus an LDAP
            // user failure ends as IWNR4035W.
            ldapFailure = true;
            result = new GUIXMLResult("IWNR4035W", new String[] {});
        } else if (result == null) {
            result = new GUIXMLResult("IWNG6001I", new String[] {});
        }

        // The classification codes are: basic users 0, basic groups 1, LDAP users 2 and LDAP
        // groups 3. getDefinedUsers follows the same scheme of even codes for users and odd codes
        // for groups.
        ArrayList<User> allUsers = new ArrayList<User>();
        appendUsersAndGroups(allUsers, basicusers, 0);
        appendUsersAndGroups(allUsers, ldapusers, 2);
        appendUsersAndGroups(allUsers, basicgroups, 1);
        appendUsersAndGroups(allUsers, ldapgroups, 3);

        // Sort the found users and groups and keep at most max of them
        if (allUsers.size() > 0) {
            // Sorted in User's natural order, then cut to max. With 7 names and max 5, the first 5
            // after sorting are kept. A result carrying an error message still gets the table when
            // names were found.
            Collections.sort(allUsers);
            int size = allUsers.size();
            if (size > max) size = max;
            User[] maxUsers = new User[size];
            for (int i = 0; i < maxUsers.length; i++) {
                maxUsers[i] = allUsers.get(i);
            }
            buf.append(createUserTable(clientProc, maxUsers));
            result.setXMLData(buf.toString());
            logs.exit("getUsersAndGroups");
            return result;
        } else if (ldapFailure) {
            logs.exit("getUsersAndGroups");
            return new GUIXMLResult("IWNR4046W", new String[] {});
        } else {
            if (result.getResultType() != CmdResult.INFO) {
                logs.exit("getUsersAndGroups");
                return result;
            }
            logs.exit("getUsersAndGroups");
            return new GUIXMLResult("IWNG6002E", new String[] {});
        }
    }

    private void appendUsersAndGroups(List<User> allUsers, UserListResult users, int type) {
        // A null name list adds nothing. Each name becomes a User with the given classification
        // code.
        List<String> names = users.getNames();
        if (names != null) {
            for (int i = 0; i < names.size(); i++) {
                allUsers.add(new User(names.get(i), type));
            }
        }
    }

    /**
     * The key joins a prefix, the requesting user and the current millisecond, then converts the
     * result to ASCII. The table is cached before its rows are filled, and the rows are set on the
     * same object afterwards. Only a result element carrying the key is returned; setAccessRights
     * later reads the table through that key.
     */
    public String createUserTable(ClientProcessor clientProc, User[] allUsers) {
        UsersAndGroupsTable userTable = new UsersAndGroupsTable(allUsers.length, 2);
        CachedTableManager ctm = CachedTableManager.getInstance();
        String key = "usersTable" + clientProc.getUsername() + String.valueOf(new Date().getTime());
        key = EncodingUtils.unicodeToAscii(key);
        ctm.insertCachedTable(key, userTable);

        Row row;
        for (int i = 0; i < allUsers.length; i++) {
            // There are two columns: the ASCII name and the classification as text. The User
            // itself is linked to the row, so a selected row can be turned back into a User
            // object.
            row = new Row(new String[] { EncodingUtils.unicodeToAscii(allUsers[i].getName()), allUsers[i].getClassification() + "" });
            row.setLinkedObject(allUsers[i]);
            userTable.setRow(row, i);
        }
        userTable.sort(0, 1, 1);
        return "<result id=\"AddAccessWizard\" key=\"" + key + "\" ></result>";
    }

    /**
     * Builds a one-column table of every session and caches it under a fresh key. It returns all
     * session overviews followed by the result element carrying that key, with no rows
     * preselected.
     */
    public GUIXMLResult getSessionsUserAccess(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getSessionsUserAccess");
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        Session[] sessionArray = getAllSessions();
        AllSessionsTable sessTable = new AllSessionsTable(sessionArray.length, 1);
        CachedTableManager ctm = CachedTableManager.getInstance();
        String key = "sessionUserTable" + clientProc.getUsername() + String.valueOf(new Date().getTime());
        key = EncodingUtils.unicodeToAscii(key);
        ctm.insertCachedTable(key, sessTable);

        String response = "";

        for (int i = 0; i < sessionArray.length; i++) {
            response = response + sessionArray[i].getOverviewAsXML(clientProc);
            Row row = new Row(new String[] { sessionArray[i].getSessionName() });
            row.setLinkedObject(sessionArray[i]);
            sessTable.setRow(row, i);
        }

        response = response + "<result id=\"AddAccessWizard\" key=\"" + key + "\" ></result>";

        result.setXMLData(response);
        logs.exit("getSessionsUserAccess");
        return result;
    }

    /**
     * Works like the one-argument form but preselects the rows of the sessions this principal
     * manages. A type of 1 treats the name as a group; any other value treats it as a user.
     */
    public GUIXMLResult getSessionsUserAccess(ClientProcessor clientProc, String userName, int type) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getSessionsUserAccess(userName)");
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        Session[] sessionArray = getAllSessions();
        AllSessionsTable sessTable = new AllSessionsTable(sessionArray.length, 1);
        CachedTableManager ctm = CachedTableManager.getInstance();

        InternalClient client = ((CSMConnectionAgent) ConnectionFactory.getDefaultConnection()).getCSMClient();
        // This block only logs whether the FakeClient carries a Subject and leaves the request
        // unchanged. The same logging appears in the methods that follow.
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getSessionsUserAccess", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getSessionsUserAccess", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        AccessControlListResult acl;
        try {
            // A failure here returns IWNG6003E before any table is built or cached.
            acl = userMgr.getAccessControlList();
            logs.debug("getSessionsUserAccess", acl.toString());
        } catch (CSMException e) {
            e.printStackTrace();
            logs.error("getSessionsUserAccess", "Thrown Exception on get Control List", e);
            return new GUIXMLResult("IWNG6003E", new String[] {});
        }

        CSMPrincipal principal;
        if (type == 1)
            principal = new CSMGroupPrincipal(userName);
        else
            principal = new CSMPrincipal(userName);

        CSMUserRole role = acl.getRole(principal);
        // Stays empty for any role other than a SessionOperator limited to some sessions, so no
        // row is preselected for such a role.
        String[] sessions = new String[] {};
        if (role instanceof SessionOperator)
            if (!((SessionOperator) role).isAllSessionsManaged()) {
                sessions = ((SessionOperator) role).getSessionsManaged();
                logs.debug("getSessionsUserAccess", userName + " is a session operator and number of sessions = " + sessions.length);
            }

        String key = "sessionUserTable" + clientProc.getUsername() + String.valueOf(new Date().getTime());
        key = EncodingUtils.unicodeToAscii(key);
        ctm.insertCachedTable(key, sessTable);

        String response = "";
        Row row;
        for (int i = 0; i < sessionArray.length; i++) {
            response = response + sessionArray[i].getOverviewAsXML(clientProc);
            row = new Row(new String[] { sessionArray[i].getSessionName() });
            // Each session name is compared against every managed name. A managed name with no
            // matching session marks nothing.
            for (int j = 0; j < sessions.length; j++) {
                if (sessions[j].equals(sessionArray[i].getSessionName())) {
                    logs.debug("getSessionsUserAccess", "row selected for session " + sessions[j]);
                    row.setSelected(true);
                }
            }
            row.setLinkedObject(sessionArray[i]);
            sessTable.setRow(row, i);
        }
        response = response + "<result id=\"AddAccessWizard\" key=\"" + key + "\" ></result>";

        result.setXMLData(response);
        logs.exit("getSessionsUserAccess(userName)");
        return result;
    }

    /**
     * Turns the rows selected in two cached tables back into User and Session objects, then queues
     * one command for all of them. userTable and sessionTable must be keys issued by
     * createUserTable and getSessionsUserAccess, because the casts assume those table types.
     */
    public GUIXMLResult setAccessRights(ClientProcessor user, String accessLevel, String userTable, String sessionTable, String sessionsSelected) {

        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("setAccessRights");

        UsersAndGroupsTable uTable = (UsersAndGroupsTable) CachedTableManager.getInstance().getCachedTable(userTable);
        AllSessionsTable sTable = (AllSessionsTable) CachedTableManager.getInstance().getCachedTable(sessionTable);
        Row[] rows = uTable.getSelectedRows();
        User[] userArray = new User[rows.length];
        for (int i = 0; i < rows.length; i++) {
            userArray[i] = (User) rows[i].getLinkedObject();
        }
        rows = sTable.getSelectedRows();
        logs.debug("setAccessRights --> CSMSystem", "number of selected session rows " + rows.length);
        Session[] sessions = new Session[rows.length];
        for (int i = 0; i < rows.length; i++) {
            sessions[i] = (Session) rows[i].getLinkedObject();
        }

        SetAccessRightsCommand cmd = new SetAccessRightsCommand(userArray, sessions, accessLevel, sessionsSelected);
        cmd.setUser(user);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));

        logs.exit("setAccessRights");
        return result;
    }

    /**
     * Same as setAccessRights for a single User the caller already holds, so only the session
     * table is read.
     */
    public GUIXMLResult setUserAccessRights(ClientProcessor client, String accessLevel, User user, String sessionTable, String sessionsSelected) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("setUserAccessRights");

        AllSessionsTable sTable = (AllSessionsTable) CachedTableManager.getInstance().getCachedTable(sessionTable);

        Row[] rows = sTable.getSelectedRows();
        logs.debug("setUserAccessRights --> CSMSystem", "number of selected session rows " + rows.length);
        Session[] sessions = new Session[rows.length];
        for (int i = 0; i < rows.length; i++) {
            sessions[i] = (Session) rows[i].getLinkedObject();
        }

        SetAccessRightsCommand cmd = new SetAccessRightsCommand(user, sessions, accessLevel, sessionsSelected);
        cmd.setUser(client);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));

        logs.exit("setUserAccessRights");
        return result;
    }

    public GUIXMLResult createUser(ClientProcessor client, String username, String password, CSMUserRole role) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("createUser");
        // Queues the creation with the chosen role. The result carries the task ID under
        // IWNG6001I.
        CreateUserCommand cmd = new CreateUserCommand(username, password, role);
        cmd.setUser(client);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        logs.exit("createUser");
        return result;
    }

    public GUIXMLResult changePassword(ClientProcessor client, String username, String currPassword, String newPassword) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("changePassword");
        // Both passwords go to the command as given. The result carries only the task ID.
        ChangePasswordCommand cmd = new ChangePasswordCommand(username, currPassword, newPassword);
        cmd.setUser(client);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        logs.exit("changePassword");
        return result;
    }

    /**
     * Describes one principal's role as a user element, followed by a platform element telling
     * whether the server treats names as case sensitive. The ACL is read through the default
     * connection's client, and a type of 1 looks the name up as a group.
     */
    public GUIXMLResult getUserAccess(String userName, int type) {
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getUserAccess");
        StringBuffer buf = new StringBuffer();

        InternalClient client = ((CSMConnectionAgent) ConnectionFactory.getDefaultConnection()).getCSMClient();
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getUserAccess", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getUserAccess", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        AccessControlListResult acl;
        try {
            acl = userMgr.getAccessControlList();
            logs.debug("getUserAccess", "ACL = " + acl);
        } catch (CSMException e) {
            e.printStackTrace();
            logs.error("getUserAccess", "Thrown Exception on get Control List", e);
            return new GUIXMLResult("IWNG6003E", new String[] {});
        }
        CSMPrincipal principal;
        if (type == 1)
            principal = new CSMGroupPrincipal(userName);
        else
            principal = new CSMPrincipal(userName);

        CSMUserRole role = acl.getRole(principal);

        // The instanceof checks run in this order and the first match wins. A principal with no
        // role, or with a role not listed here, gets an empty role attribute. Only operators also
        // get isAllSessionsManaged.
        if (role instanceof Administrator) {
            buf.append(XMLUtils.createOpenTag("user", new String[] { "name", EncodingUtils.unicodeToAscii(userName), "role", "Administrator" }));
            buf.append(XMLUtils.createCloseTag("user"));
        } else if (role instanceof SessionOperator) {

            String[] attributes = { "name", EncodingUtils.unicodeToAscii(userName), "role", "Operator", "isAllSessionsManaged", String.valueOf(((SessionOperator) role).isAllSessionsManaged()) };
            buf.append(XMLUtils.createOpenTag("user", attributes));
            buf.append(XMLUtils.createCloseTag("user"));
        } else if (role instanceof Monitor) {
            buf.append(XMLUtils.createOpenTag("user", new String[] { "name", EncodingUtils.unicodeToAscii(userName), "role", "Monitor" }));
            buf.append(XMLUtils.createCloseTag("user"));
        } else if (role instanceof UserAdministrator) {
            buf.append(XMLUtils.createOpenTag("user", new String[] { "name", EncodingUtils.unicodeToAscii(userName), "role", "UserAdministrator" }));
            buf.append(XMLUtils.createCloseTag("user"));
        } else {
            buf.append(XMLUtils.createOpenTag("user", new String[] { "name", EncodingUtils.unicodeToAscii(userName), "role", "" }));
            buf.append(XMLUtils.createCloseTag("user"));
        }
        buf.append(XMLUtils.createOpenTag("platform", new String[] { "isCaseSensitive", Boolean.toString(acl.isServerCaseSensitive()) }));
        buf.append(XMLUtils.createCloseTag("platform"));

        result.setXMLData(buf.toString());
        logs.exit("getUserAccess");
        return result;
    }

    /**
     * Lists every ACL principal that holds one of the four handled roles. It returns an empty
     * users element followed by the key of a cached administration table.
     */
    public GUIXMLResult getDefinedUsers(ClientProcessor clientProc) {
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getDefinedUsers");
        StringBuffer buf = new StringBuffer();

        logs.debug("getDefinedUsers", "getting the client for " + clientProc.getUsername());
        // Uses the requesting user's own client from ConnectionFactory, whereas getUserAccess uses
        // the default connection.
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getDefinedUsers", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getDefinedUsers", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        AccessControlListResult aclResult;

        try {
            aclResult = userMgr.getAccessControlList();
            logs.debug("getDefinedUsers", "ACL = " + aclResult);
        } catch (CSMException e) {
            logs.error("getDefinedUsers", "Thrown Exception on get Control List", e);
            return new GUIXMLResult("IWNG6003E", new String[] {});
        }

        // The users element is closed with nothing inside it; the entries go into the table
        // instead.
        buf.append(XMLUtils.createOpenTag("users"));

        List<AccessControlListEntry> acl = aclResult.getAccessControlList();
        // A null entry list returns IWNG6012E, and whatever was already written to buf is
        // discarded.
        if (acl == null) {
            return new GUIXMLResult("IWNG6012E", new String[] {});
        }
        Iterator<AccessControlListEntry> it = acl.iterator();
        AccessControlListEntry entry;

        ArrayList<User> users = new ArrayList<User>();
        while (it.hasNext()) {
            entry = it.next();
            CSMPrincipal prin = entry.getPrincipal();
            String userName = prin.getName();
            // Groups get code 1, 3 or 5 and users get 0, 2 or 4, for non-LDAP, LDAP and
            // LDAP_UNKNOWN respectively. Example: an LDAP group with the Monitor role becomes
            // User(name, 3, "Monitor").
            int isLDAP = prin.isLDAP();

            if (prin instanceof CSMGroupPrincipal) {
                CSMUserRole role = aclResult.getRole(prin);

                if (role instanceof Administrator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 3, "Administrator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 5, "Administrator"));
                    else users.add(new User(userName, 1, "Administrator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a Group");
                } else if (role instanceof SessionOperator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 3, "Operator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 5, "Operator"));
                    else users.add(new User(userName, 1, "Operator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a Group");
                } else if (role instanceof Monitor) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 3, "Monitor"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 5, "Monitor"));
                    else users.add(new User(userName, 1, "Monitor"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a Group");
                } else if (role instanceof UserAdministrator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 3, "UserAdministrator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 5, "UserAdministrator"));
                    else users.add(new User(userName, 1, "UserAdministrator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a Group");
                }
            } else if (prin.getType() == CSMPrincipal.USER) {
                CSMUserRole role = aclResult.getRole(prin);

                if (role instanceof Administrator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 2, "Administrator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 4, "Administrator"));
                    else users.add(new User(userName, 0, "Administrator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a User");
                } else if (role instanceof SessionOperator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 2, "Operator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 4, "Operator"));
                    else users.add(new User(userName, 0, "Operator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a User");
                } else if (role instanceof Monitor) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 2, "Monitor"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 4, "Monitor"));
                    else users.add(new User(userName, 0, "Monitor"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a User");
                } else if (role instanceof UserAdministrator) {
                    if (isLDAP == CSMPrincipal.LDAP) users.add(new User(userName, 2, "UserAdministrator"));
                    else if (isLDAP == CSMPrincipal.LDAP_UNKNOWN) users.add(new User(userName, 4, "UserAdministrator"));
                    else users.add(new User(userName, 0, "UserAdministrator"));
                    logs.debug("getDefinedUsers", "User = " + userName + " is a User");
                }
            }
        }
        buf.append(XMLUtils.createCloseTag("users"));

        // Copied into an array in ACL order. createAdministrationTable then sorts the table.
        User[] u = new User[users.size()];
        for (int i = 0; i < u.length; i++) {
            u[i] = users.get(i);
        }
        buf.append(createAdministrationTable(clientProc, u));

        result.setXMLData(buf.toString());
        logs.exit("getDefinedUsers");
        return result;
    }

    /**
     * Builds a table with three columns: the ASCII name, the role name and the classification
     * code. The key is built the same way as the users table key, with the prefix adminTable.
     */
    public String createAdministrationTable(ClientProcessor client, User[] users) {
        AdministrationTable adminTable = new AdministrationTable(users.length, 3);
        CachedTableManager ctm = CachedTableManager.getInstance();
        String key = "adminTable" + client.getUsername() + String.valueOf(new Date().getTime());
        key = EncodingUtils.unicodeToAscii(key);
        ctm.insertCachedTable(key, adminTable);

        Row row;
        for (int i = 0; i < users.length; i++) {
            row = new Row(new String[] { EncodingUtils.unicodeToAscii(users[i].getName()), users[i].getRole(), users[i].getClassification() + "" });
            row.setLinkedObject(users[i]);
            adminTable.setRow(row, i);
        }
        adminTable.sort(0, 1, 1);
        return "<result id=\"AdminTable\" key=\"" + key + "\" ></result>";
    }

    public GUIXMLResult removeUserAccess(ClientProcessor client, String userName, String group) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("removeUserAccess");

        User user;
        // Only the text "yes", in any letter case, marks a group with code 1. Anything else,
        // including "true", is taken as a basic user with code 0. A null group throws
        // NullPointerException.
        if (group.equalsIgnoreCase("yes"))
            user = new User(userName, 1);
        else
            user = new User(userName, 0);
        RemoveUserAccessCommand cmd = new RemoveUserAccessCommand(user);
        cmd.setUser(client);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        logs.exit("removeUserAccess");
        return result;
    }

    public GUIXMLResult deleteUser(ClientProcessor client, String userName, String isGroup) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("deleteUser", userName + " " + isGroup);

        // Unlike removeUserAccess, the classification comes as a number string through
        // determineUserType. So "3" builds a User with code 3.
        User user = new User(userName, determineUserType(isGroup));
        DeleteUserCommand cmd = new DeleteUserCommand(user);
        cmd.setUser(client);
        GUIXMLResult result = new GUIXMLResult("IWNG6001I", new String[] {});
        result.setXMLData(taskManager.addTask(cmd));
        logs.exit("deleteUser");
        return result;
    }

    /**
     * A numeric string returns its value, so "2" gives 2. Text that does not parse, such as "yes",
     * reaches the fallback comparison and gives 0.
     */
    private int determineUserType(String type) {
        try {
            return Integer.valueOf(type);
        } catch (NumberFormatException e) {
            return (type.equals(Integer.toString(1)) ? 1 : 0);
        }
    }

    public GUIXMLResult haCheckCommand(ClientProcessor client, String commandName) {
        return HAStatusHandler.haCheckCommand(commandName, client);
    }

    /**
     * Returns null until run has created the handler.
     */
    public MessageHandler getMessageHandler() {
        return messageHandler;
    }

    public String exportCSV(ClientProcessor client, String sessionName) {
        String newlineChars = CSVConstants.NEWLINE;
        // Chooses line endings from the user agent. An agent containing "Windows" gets CRLF.
        // Otherwise, an agent containing "ix" gets LF. A missing or any other agent keeps
        // CSVConstants.NEWLINE. String.matches must cover the whole string, hence the leading and
        // trailing ".*".
        if (client.getUserAgent() != null && client.getUserAgent().matches(".*Windows.*")) {
            logger.info("exportCSV", "User agent determined to be Windows -- using windows new line characters (crlf)");
            newlineChars = "\r\n";
        } else if (client.getUserAgent() != null && client.getUserAgent().matches(".*ix.*")) {
            logger.info("exportCSV", "User agent determined to be Unix -- using unix new line character (lf)");
            newlineChars = "\n";
        } else {
            logger.info("exportCSV", "User agent indeterminate  -- using server new line character(s)");
        }
        ExportCopySetsCommand cmd = new ExportCopySetsCommand(sessionName, baseDir, newlineChars);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    public String exportRPOData(ClientProcessor client, Map<String, String[]> parms) {

        // parms goes to the export command unchanged, and the data is produced when the task runs.
        ExportCSVDataCommand command = new ExportCSVDataCommand(parms);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String requeryPairStates(ClientProcessor client, String sessionName) {
        RequeryPairStatesCommand cmd = new RequeryPairStatesCommand(sessionName);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    /**
     * run hands the current value to ExportDeleter when it starts. A later change therefore
     * reaches only the CSV export commands created afterwards.
     */
    public void setBaseDir(String realPath) {
        baseDir = realPath;
    }

    public String importCsv(String postData, String tableKey, ClientProcessor client, String sessionName) {
        // Turns the posted text into a stream using the platform default charset. The session is
        // looked up by name and passed on as found, which is null for an unknown name.
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(postData.getBytes()));
        Session session = this.getSession(sessionName);
        ImportCopySetsCommand command = new ImportCopySetsCommand(input, tableKey, session, client);
        command.setUser(client);
        String taskId = taskManager.addTask(command);
        // Returns an HTML page whose onload handler calls parent.window.childFileUploadStarted
        // with the task ID. The ID is placed inside a quoted JavaScript string.
        StringBuffer html = new StringBuffer();
        html.append("<html><head>");
        html.append("<script type=\"text/javascript\" >");
        html.append("var taskId=\"").append(taskId).append("\";");
        html.append("function init(){");
        html.append("parent.window.childFileUploadStarted(taskId)");
        html.append("}");
        html.append("</script>");
        html.append("</head>");
        html.append("<body onload=\"init()\" >");
        html.append("temp text here");
        html.append("</body>");
        html.append("</html>");
        return html.toString();
    }

    /**
     * Builds the same page as importCsv, but queues a RemoveImportCopySetsCommand.
     */
    public String csvRemoveImport(String postData, String tableKey, ClientProcessor client, String sessionName) {
        BufferedInputStream input = new BufferedInputStream(new ByteArrayInputStream(postData.getBytes()));
        Session session = this.getSession(sessionName);
        RemoveImportCopySetsCommand command = new RemoveImportCopySetsCommand(input, tableKey, session, client);
        command.setUser(client);
        String taskId = taskManager.addTask(command);
        StringBuffer html = new StringBuffer();
        html.append("<html><head>");
        html.append("<script type=\"text/javascript\" >");
        html.append("var taskId=\"").append(taskId).append("\";");
        html.append("function init(){");
        html.append("parent.window.childFileUploadStarted(taskId)");
        html.append("}");
        html.append("</script>");
        html.append("</head>");
        html.append("<body onload=\"init()\" >");
        html.append("temp text here");
        html.append("</body>");
        html.append("</html>");
        return html.toString();
    }

    /**
     * Returns a tryAndBuy element followed by a dualControl element. If queryLicense throws, the
     * dual-control query after it is skipped and enabled stays false.
     */
    public String getAdministrationInfo(ClientProcessor clientProc) {
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        SessionMgrInterface sessMgr = client.getSessionMgr();
        boolean isDualControlEnabled = false;
        LicenseResult result = null;
        try {
            result = sessMgr.queryLicense();
            isDualControlEnabled = client.getUserMgr().isDualControlEnabled();
        } catch (CSMException e) {
            logger.error("getAdministrationInfo", "Thrown Exception on query License", e);
        }

        StringBuffer xml = new StringBuffer();
        // For an INFO license result, tryAndBuy is active only in try-and-buy mode, with the
        // expiry date or NA. Otherwise the key, date and daysLeft are NA, and no expired attribute
        // is written.
        if (result != null && result.getResultType() == CmdResult.INFO) {
            String active = "no";
            String dateString = "NA";
            if (result.isTryAndBuyMode()) {
                active = "yes";
                Date date = result.getExpDate();
                if (date != null) dateString = date.toString();
            }
            xml.append(XMLUtils.createOpenTag("tryAndBuy", new String[] { "active", active }));
            xml.append(XMLUtils.createOpenTag("currentKey", new String[] { "key", result.getTryAndBuyKey(), "expDate", dateString, "daysLeft", String.valueOf(result.getDaysLeft()), "expired", Boolean.toString(result.isExpired()) }));
            xml.append(XMLUtils.createCloseTag("currentKey"));
            xml.append(XMLUtils.createCloseTag("tryAndBuy"));
        } else {
            xml.append(XMLUtils.createOpenTag("tryAndBuy", new String[] { "active", "no" }));
            xml.append(XMLUtils.createOpenTag("currentKey", new String[] { "key", "NA", "expDate", "NA", "daysLeft", "NA" }));
            xml.append(XMLUtils.createCloseTag("currentKey"));
            xml.append(XMLUtils.createCloseTag("tryAndBuy"));
        }
        xml.append(XMLUtils.createOpenTag("dualControl", new String[] { "enabled", Boolean.toString(isDualControlEnabled) }));
        xml.append(XMLUtils.createCloseTag("dualControl"));
        return xml.toString();
    }

    public String updateLicenseKey(ClientProcessor client, String tryBuyKey, String keyFile) {
        // The key text and the key file are passed to the command as given; the update happens
        // when the task runs.
        UpdateLicenseKeyCommand command = new UpdateLicenseKeyCommand(tryBuyKey, keyFile);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public String exportLicense(ClientProcessor client) {
        ExportLicenseCommand command = new ExportLicenseCommand();
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public static int getGUI_CLI_Port() {
        return gui_cli_port;
    }

    /**
     * Returns true only when the stamp lies after the current time. That lets addSession accept an
     * older session when the cached stamp is in the future. Example: a stamp of 12:00 with the
     * clock at 11:30 gives true.
     */
    public boolean timeHasChanged(Date timeStamp) {
        if (timeStamp.getTime() > System.currentTimeMillis()) {
            logger.info("timeHasChanged()", "Detected time change");
            return true;
        }
        return false;
    }

    public ExportDeleter getExportDeleter() {
        // Returns null until run has started the deleter.
        return exportDeleter;
    }

    public SessionHandler getSessionHandler() {
        // Returns the current handler, which restart replaces with a new one.
        return sessHandler;
    }

    public PathQueryManager getPathQueryManager() {
        return pathQueryManager;
    }

    /**
     * Stops the path query manager before Object's finalizer runs. The finally makes
     * super.finalize run even if shutdown throws.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            pathQueryManager.shutdown();
        } finally {
            super.finalize();
        }
    }

    public String setHardwareCGNames(ClientProcessor client, String[] sessionNames, HashMap<String, String> fields) {
        // The session names and the field map go to the command unchanged.
        SetHardwareCGNamesCommand cmd = new SetHardwareCGNamesCommand(sessionNames, fields);
        cmd.setUser(client);
        return taskManager.addTask(cmd);
    }

    /**
     * Describes the stored LDAP configuration as XML. An ldap element says whether a configuration
     * exists; if one does, its flags and DNs follow, then the hosts, then the raw XML when that is
     * not blank. The result carries the server's own message key.
     */
    public GUIXMLResult getLdapConfig(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getLdapConfigInfo");
        StringBuffer buf = new StringBuffer();

        logs.debug("getLdapConfigInfo", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getLdapConfigInfo", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getLdapConfigInfo", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        LDAPConfigurationResult ldapConfigResult;

        try {
            ldapConfigResult = userMgr.getLDAPConfiguration();
            logs.debug("getLdapConfigInfo", "Current existing LDAP Configuration =  = " + ldapConfigResult);
        } catch (CSMException e) {
            logs.error("getLdapConfigInfo", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6026E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(ldapConfigResult.getMsgKey(), new String[] {});
        RawLDAPConfiguration ldapConfig = ldapConfigResult.getConfiguration();
        buf.append(XMLUtils.createOpenTag("ldap", new String[] { "configured", (ldapConfig != null ? "yes" : "no") }));
        buf.append(XMLUtils.createCloseTag("ldap"));
        if (ldapConfig == null) {
            result.setXMLData(buf.toString());
            return result;
        }

        String activeDirectory = ldapConfig.isActiveDirectory() ? "yes" : "no";
        String ssl = ldapConfig.isSsl() ? "yes" : "no";
        String custom = ldapConfig.isCustom() ? "yes" : "no";
        String bindDN = ldapConfig.getBindDN();
        String bindDNForRegistry = ldapConfig.getBindDNForRegistry();
        String baseDN = ldapConfig.getBaseDN();
        String baseDNForRegistry = ldapConfig.getBaseDNForRegistry();
        // Missing DNs are written as NA, and the password attribute is always written empty.
        String password = "";
        ArrayList<InetSocketAddress> hosts = ldapConfig.getHosts();
        String server = "";
        // serverName is the first host's name, or empty when the host list is empty.
        if (!hosts.isEmpty()) server = hosts.get(0).getHostName();

        buf.append(XMLUtils.createOpenTag("ldapConfig", new String[] { "activeDirectory", activeDirectory, "ssl", ssl, "custom", custom, "bindDN", bindDN == null ? "NA" : bindDN, "bindDNForRegistry", bindDNForRegistry == null ? "NA" : bindDNForRegistry, "baseDN", baseDN == null ? "NA" : baseDN, "baseDNForRegistry",
                baseDNForRegistry == null ? "NA" : baseDNForRegistry, "password", password == null ? "NA" : password, "serverName", server }));
        buf.append(XMLUtils.createCloseTag("ldapConfig"));

        if (hosts != null) {
            Iterator<InetSocketAddress> hostIt = hosts.iterator();
            buf.append(XMLUtils.createOpenTag("hosts"));
            while (hostIt.hasNext()) {
                InetSocketAddress isa = hostIt.next();
                String hostName = isa.getHostName();
                // Both forms are written. getHostName may do a reverse lookup, while getHostString
                // returns the literal host without a lookup.
                String hostString = isa.getHostString();
                int port = isa.getPort();
                buf.append(XMLUtils.createOpenTag("host", new String[] { "hostName", hostName, "hostString", hostString, "port", Integer.toString(port) }));
                buf.append(XMLUtils.createCloseTag("host"));
            }
            buf.append(XMLUtils.createCloseTag("hosts"));
        }

        String rawXml = ldapConfig.getXml();
        // Raw XML that is only whitespace is left out.
        if (null != rawXml && !"".equals(rawXml.trim())) {
            buf.append(XMLUtils.createOpenTag("rawXml", new String[] { "value", rawXml }));
            buf.append(XMLUtils.createCloseTag("rawXml"));
        }
        result.setXMLData(buf.toString());
        return result;
    }

    /**
     * Tests a configuration without saving it. A RawLDAPConfiguration is tested through its XML
     * text plus its SSL flag; any other kind is passed whole.
     */
    public GUIXMLResult testLDAPConfig(ClientProcessor clientProc, LDAPConfiguration ldapConfig, byte[] cert) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("setLdapConfig");

        logs.debug("setLdapConfig", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("testLdapConfig", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("testLdapConfig", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        CmdResult testResult = null;
        try {
            if (ldapConfig instanceof RawLDAPConfiguration) {
                testResult = userMgr.testLDAPConfiguration(((RawLDAPConfiguration) ldapConfig).getXml(), cert, ldapConfig.isSsl());
            } else {
                testResult = userMgr.testLDAPConfiguration(ldapConfig, cert);
            }
            logs.debug("testLdapConfig", "Testing new LDAP Configuration");
        } catch (CSMException e) {
            logs.error("testLdapConfigInfo", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6026E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(testResult.getMsgKey(), new String[] {});
        StringBuffer xml = new StringBuffer();
        String resultMgsKey = testResult.getMsgKey();
        String resultStr = "";
        // Maps the server's message key to success, warning, error or restoreError. Any other key
        // gives an empty value.
        if ("IWNR4951I".equals(resultMgsKey)) {
            resultStr = "success";
        } else if ("IWNR4952W".equals(resultMgsKey)) {
            resultStr = "warning";
        } else if ("IWNR4953E".equals(resultMgsKey)) {
            resultStr = "error";
        } else if ("IWNR4955E".equals(resultMgsKey)) {
            resultStr = "restoreError";
        }
        xml.append(XMLUtils.createOpenTag("result", new String[] { "value", resultStr }));
        xml.append(XMLUtils.createCloseTag("result"));
        result.setXMLData(xml.toString());
        return result;
    }

    /**
     * Queued as a task, whereas setLDAPConfig applies the configuration during the call.
     */
    public String saveLDAPConfig(ClientProcessor client, LDAPConfiguration ldapConfig, byte[] cert) {
        SaveLDAPCommand command = new SaveLDAPCommand(ldapConfig, cert);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    /**
     * Applies the configuration directly through the user's client. IWNR4950I maps to success,
     * IWNR4956E to error and any other key to "unknown error".
     */
    public GUIXMLResult setLDAPConfig(ClientProcessor clientProc, LDAPConfiguration ldapConfig, byte[] cert) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("testLdapConfig");

        logs.debug("testLdapConfig", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("testLdapConfig", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("testLdapConfig", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        CmdResult setResult = null;
        try {
            setResult = userMgr.setLDAPConfiguration(ldapConfig, cert, true);
            logs.debug("testLdapConfig", "Testing new LDAP Configuration");
        } catch (CSMException e) {
            logs.error("testLdapConfigInfo", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6026E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(setResult.getMsgKey(), new String[] {});
        StringBuffer xml = new StringBuffer();
        String resultMgsKey = setResult.getMsgKey();
        String resultStr = "";
        if ("IWNR4950I".equals(resultMgsKey)) {
            resultStr = "success";
        } else if ("IWNR4956E".equals(resultMgsKey)) {
            resultStr = "error";
        } else {
            resultStr = "unknown error";
        }
        xml.append(XMLUtils.createOpenTag("result", new String[] { "value", resultStr }));
        xml.append(XMLUtils.createCloseTag("result"));
        result.setXMLData(xml.toString());
        return result;
    }

    public GUIXMLResult removeLDAPConfig(ClientProcessor clientProc) {

        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getLdapConfigInfo");
        logs.debug("getLdapConfigInfo", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getLdapConfigInfo", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getLdapConfigInfo", "client is a fake client but the subject is null");
            }
        }

        UserMgrInterface userMgr = client.getUserMgr();
        CmdResult removeLdapResult;
        try {
            removeLdapResult = userMgr.removeLDAPConfiguration();
            logs.debug("getLdapConfigInfo", "Current existing LDAP Configuration =  = " + removeLdapResult);
        } catch (CSMException e) {
            logs.error("getLdapConfigInfo", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6026E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(removeLdapResult.getMsgKey(), new String[] {});
        StringBuffer xml = new StringBuffer();
        String resultMgsKey = removeLdapResult.getMsgKey();
        String resultStr = "";
        // IWNR4963I is the only key reported as success; every other key reads as error.
        if ("IWNR4963I".equals(resultMgsKey)) {
            resultStr = "success";
        } else {
            resultStr = "error";
        }
        xml.append(XMLUtils.createOpenTag("result", new String[] { "value", resultStr }));
        xml.append(XMLUtils.createCloseTag("result"));
        result.setXMLData(xml.toString());
        return result;
    }

    /**
     * Writes one address element per address, tagged with its category. A null map or a null
     * address collection adds nothing, which can leave an empty emails element. Element order
     * follows the map's iteration order.
     */
    public GUIXMLResult getEmailRecipient(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getEmailAlert");
        StringBuffer buf = new StringBuffer();

        logs.debug("getEmailRecipient", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getEmailRecipient", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getEmailRecipient", "client is a fake client but the subject is null");
            }
        }

        EmailManagerInterface emailMgr = client.getEmailMgr();
        EmailRecipientResult emailRecipientResult;

        try {
            emailRecipientResult = emailMgr.getEmailRecipients();
            logs.debug("getEmailRecipient", "Current existing email == " + emailRecipientResult);
        } catch (CSMException e) {
            logs.error("getEmailRecipient", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6028E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(emailRecipientResult.getMsgKey(), new String[] {});
        buf.append(XMLUtils.createOpenTag("emails"));
        Map<String, Collection<String>> addressesCategory = emailRecipientResult.getAddressesCategoryMap();
        if (null != addressesCategory) {
            for (Map.Entry<String, Collection<String>> entry : addressesCategory.entrySet()) {
                String category = entry.getKey();
                Collection<String> addresses = entry.getValue();

                if (null != addresses) {
                    for (String addr : addresses) {
                        buf.append(XMLUtils.createOpenTag("address", new String[] { "value", addr, "category", category }));
                        buf.append(XMLUtils.createCloseTag("address"));
                    }
                }
            }

        }
        buf.append(XMLUtils.createCloseTag("emails"));
        result.setXMLData(buf.toString());
        return result;
    }

    public GUIXMLResult getSmtpServer(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getSmtpServer");
        StringBuffer buf = new StringBuffer();

        logs.debug("getSmtpServer", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getSmtpServer", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getSmtpServer", "client is a fake client but the subject is null");
            }
        }

        EmailManagerInterface emailMgr = client.getEmailMgr();
        SMTPConfigResult smtpConfigResult;

        try {
            smtpConfigResult = emailMgr.getSMTPServer();
            logs.debug("getSmtpServer", "Current existing smtp server == " + smtpConfigResult);
        } catch (CSMException e) {
            logs.error("getSmtpServer", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6028E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(smtpConfigResult.getMsgKey(), new String[] {});
        HostPort server = smtpConfigResult.getSMTPServer();
        String mailServer = "";
        String port = "";
        // Missing values become empty strings. No server gives an empty host and port, port 0
        // gives an empty port, and a null reply-to gives an empty reply address.
        String replyToAddress = smtpConfigResult.getReplyto() != null ? smtpConfigResult.getReplyto() : "";
        if (null != server) {
            mailServer = (server.getHostname() != null) ? server.getHostname() : "";
            port = (server.getPort() != 0) ? String.valueOf(server.getPort()) : "";
        }

        buf.append(XMLUtils.createOpenTag("smtpServer", new String[] { "mailServer", mailServer, "port", port, "replyToAddress", replyToAddress }));
        buf.append(XMLUtils.createCloseTag("smtpServer"));

        result.setXMLData(buf.toString());

        return result;
    }

    public GUIXMLResult getSnmpManager(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getSnmpManager");
        StringBuffer buf = new StringBuffer();

        logs.debug("getSnmpManager", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getSnmpManager", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getSnmpManager", "client is a fake client but the subject is null");
            }
        }

        SnmpAgentMgrInterface snmpMgr = client.getSnmpMgr();
        SNMPManagersResult snmpManagersResult;

        try {
            snmpManagersResult = snmpMgr.getSNMPManagers();
            logs.debug("getSnmpManager", "Current existing snmp manager ==" + snmpManagersResult.getManagers());
            logs.debug("getSnmpManager", "Current existing snmp manager ports== " + snmpManagersResult.getManagerPorts());
        } catch (CSMException e) {
            logs.error("getSnmpManager", "Thrown Exception on getting  SNMP manager", e);
            return new GUIXMLResult("IWNG6028E", new String[] {});
        }
        // A null or empty message key is treated as failure and returns IWNG6028E.
        if (StringUtil.isEmptyOrNull(snmpManagersResult.getMsgKey())) {
            logs.error("getSnmpManager", "Cannot get message key from ");
            return new GUIXMLResult("IWNG6028E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(snmpManagersResult.getMsgKey(), new String[] {});
        String[] managers = snmpManagersResult.getManagers();
        int[] ports = snmpManagersResult.getManagerPorts();
        if (managers.length != 0) {
        }

        buf.append(XMLUtils.createOpenTag("snmpManagers"));
        // managers and ports are read as parallel arrays: the host at index i is paired with
        // ports[i].
        for (int i = 0; i < managers.length; i++) {
            buf.append(XMLUtils.createOpenTag("snmp", new String[] { "host", managers[i], "port", String.valueOf(ports[i]) }));
            buf.append(XMLUtils.createCloseTag("snmp"));
        }
        buf.append(XMLUtils.createCloseTag("snmpManagers"));

        result.setXMLData(buf.toString());

        return result;
    }

    public String setSmtpServer(ClientProcessor clientProc, String replyToAddress, String mailServer, String port) {
        // The argument order differs between this method and the command: the command takes mail
        // server, port, then reply-to.
        SetSMTPServerCommand command = new SetSMTPServerCommand(mailServer, port, replyToAddress);
        command.setUser(clientProc);
        return taskManager.addTask(command);

    }

    /**
     * Sends a test alert during the call. One element reports the message key, an HTML description
     * from MessageHandler and the message type name.
     */
    public GUIXMLResult testSmtpServer(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("testSmtpServer");
        StringBuffer buf = new StringBuffer();

        logs.debug("testSmtpServer", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("testSmtpServer", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("testSmtpServer", "client is a fake client but the subject is null");
            }
        }

        EmailManagerInterface emailMgr = client.getEmailMgr();
        CmdResult smtpConfigResult;

        try {
            smtpConfigResult = emailMgr.testEmailAlert();
            logs.debug("testSmtpServer", "Current existing smtp server == " + smtpConfigResult);
        } catch (CSMException e) {
            logs.error("testSmtpServer", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6028E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(smtpConfigResult.getMsgKey(), new String[] {});
        buf.append(XMLUtils.createOpenTag("testSmtpResult", new String[] { "testResult", smtpConfigResult.getMsgKey(), "testResultDescription", MessageHandler.getInstance().getTestCmdResultHTML(smtpConfigResult, clientProc), "type", MessageProvider.getMessageTypeName(result.getMsgKey()) }));
        buf.append(XMLUtils.createCloseTag("testSmtpResult"));
        result.setXMLData(buf.toString());
        return result;
    }

    public String setEmailRecipient(ClientProcessor clientProc, Collection<String> emails) {
        // Without a category, the command is built from the addresses alone.
        SetEmailRecipientCommand command = new SetEmailRecipientCommand(emails);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String setEmailRecipient(ClientProcessor clientProc, Collection<String> emails, String category) {
        // valueOf requires the exact constant name. Any other text throws IllegalArgumentException
        // before a task is queued.
        EmailManagerInterface.ALERT_CATEGORY alertCategory = EmailManagerInterface.ALERT_CATEGORY.valueOf(category);
        SetEmailRecipientCommand command = new SetEmailRecipientCommand(emails, alertCategory);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String removeEmailRecipient(ClientProcessor clientProc, Collection<String> emails) {
        RemoveEmailRecipientCommand command = new RemoveEmailRecipientCommand(emails);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String removeEmailRecipient(ClientProcessor clientProc, Collection<String> emails, String category) {
        // Applies the same category rule as the categorized setEmailRecipient.
        EmailManagerInterface.ALERT_CATEGORY alertCategory = EmailManagerInterface.ALERT_CATEGORY.valueOf(category);
        RemoveEmailRecipientCommand command = new RemoveEmailRecipientCommand(emails, alertCategory);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String setSnmpManager(ClientProcessor clientProc, String hostname, String port) {
        // Host and port are passed to the command as strings.
        AddSnmpCommand command = new AddSnmpCommand(hostname, port);
        command.setUser(clientProc);
        String str = taskManager.addTask(command);
        return str;
    }

    public String removeSnmpManager(ClientProcessor clientProc, String[] hosts) {
        // All the listed hosts go into one delete command.
        DeleteSnmpCommand command = new DeleteSnmpCommand(hosts);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String removeSmtpServer(ClientProcessor clientProc) {
        DeleteSMTPServerCommand command = new DeleteSMTPServerCommand();
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    /**
     * Checks a key during the call and names its type full, invalid, none or tryAndBuy. A type
     * outside these four gives an empty value.
     */
    public GUIXMLResult checkLicenseKey(ClientProcessor clientProc, String licenseKeyString) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("checkLicenseKey");

        logs.debug("checkLicenseKey", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("checkLicenseKey", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("checkLicenseKey", "client is a fake client but the subject is null");
            }
        }

        SessionMgrInterface sessionMgr = client.getSessionMgr();
        LicenseCheckResult checkLicenseKeyResult = null;
        try {
            checkLicenseKeyResult = sessionMgr.checkLicenseKey(licenseKeyString);
            logs.debug("checkLicenseKey", "Testing new LDAP Configuration");
        } catch (CSMException e) {
            logs.error("checkLicenseKey", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6026E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(checkLicenseKeyResult.getMsgKey(), new String[] {});
        StringBuffer xml = new StringBuffer();
        String checkLicenseKeyResultStr = "";
        if (LicenseCheckResult.LicenseType.FULL.equals(checkLicenseKeyResult.getType())) {
            checkLicenseKeyResultStr = "full";
        } else if (LicenseCheckResult.LicenseType.INVALID.equals(checkLicenseKeyResult.getType())) {
            checkLicenseKeyResultStr = "invalid";
        } else if (LicenseCheckResult.LicenseType.NONE.equals(checkLicenseKeyResult.getType())) {
            checkLicenseKeyResultStr = "none";
        } else if (LicenseCheckResult.LicenseType.TRYANDBUY.equals(checkLicenseKeyResult.getType())) {
            checkLicenseKeyResultStr = "tryAndBuy";
        }
        xml.append(XMLUtils.createOpenTag("checkLicenseKeyResult", new String[] { "value", checkLicenseKeyResultStr }));
        xml.append(XMLUtils.createCloseTag("checkLicenseKeyResult"));
        result.setXMLData(xml.toString());
        return result;
    }

    public GUIXMLResult copyLicense(ClientProcessor clientProc) {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("copyLicense");

        logs.debug("copyLicense", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("copyLicense", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("copyLicense", "client is a fake client but the subject is null");
            }
        }

        SessionMgrInterface sessionMgr = client.getSessionMgr();
        CmdResult copyLicenseResult = null;
        String copyLicenseResultStr = "";
        try {
            logs.debug("copyLicense", "Retrieving export license string");
            copyLicenseResult = sessionMgr.exportLicenseKey();
            logs.debug("copyLicense", copyLicenseResult.toString());
        } catch (CSMException e) {
            logs.error("copyLicense", "Thrown Exception retrieving export license string", e);
            // On failure, returns IWNG9999E whose inserts are the literal "value" and an empty
            // string.
            return new GUIXMLResult("IWNG9999E", new String[] { "value", copyLicenseResultStr });
        }
        GUIXMLResult result = new GUIXMLResult(copyLicenseResult.getMsgKey(), copyLicenseResult.getInserts());
        StringBuffer xml = new StringBuffer();
        // The exported key is the first message insert. With no inserts, the value stays empty.
        if (copyLicenseResult.getInserts() != null && copyLicenseResult.getInserts().length != 0) {
            copyLicenseResultStr = copyLicenseResult.getInserts()[0];
        }
        xml.append(XMLUtils.createOpenTag("copyLicenseResult", new String[] { "value", copyLicenseResultStr }));
        xml.append(XMLUtils.createCloseTag("copyLicenseResult"));
        result.setXMLData(xml.toString());

        return result;
    }

    public String setGroupName(ClientProcessor clientProc, String groupName, String[] sessionNames) {
        // The group name and session names go to the command unchanged.
        SetGroupNameCommand command = new SetGroupNameCommand(groupName, sessionNames);
        command.setUser(clientProc);
        return taskManager.addTask(command);
    }

    public String syncServer(ClientProcessor client, String ip, String port, String username, String password) {
        // Address, port and credentials are handed to the command as strings.
        SyncServerCommand command = new SyncServerCommand(ip, port, username, password);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    public GUIXMLResult getPortPairingCSV(ClientProcessor clientProc) throws CSMException {
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getPortPairingCSV");

        logs.debug("getPortPairingCSV", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getPortPairingCSV", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getPortPairingCSV", "client is a fake client but the subject is null");
            }
        }
        ESSMgrInterface essMgr = client.getESSMgr();
        FileDataCmdResult fileDataResult;

        try {
            fileDataResult = essMgr.getPortPairingCSV();
            logs.debug("getPortPairingCSV", "Current existing LDAP Configuration =  = " + fileDataResult);
        } catch (CSMException e) {
            logs.error("getLdapConfigInfo", "Thrown Exception on getting LDAP Configuration", e);
            return new GUIXMLResult("IWNG6029E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(fileDataResult.getMsgKey(), new String[] {});

        String content = fileDataResult.getDataAsString();
        StringBuffer buf = new StringBuffer();
        String originalContent = content;
        String linedContent = (content == null) ? "" : content.replaceAll("\r|\n", "@_@");
        buf.append(XMLUtils.createOpenTag("portPairing", new String[] { "content", (originalContent != null) ? originalContent : "" }));
        buf.append(XMLUtils.createCloseTag("portPairing"));
        buf.append(XMLUtils.createOpenTag("portPairingReplace", new String[] { "content", linedContent }));
        buf.append(XMLUtils.createCloseTag("portPairingReplace"));
        result.setXMLData(buf.toString());
        return result;
    }

    public String setPortPairingCSV(ClientProcessor client, String content) {
        // Queues the edited text as a whole; nothing is written during this call.
        SetPortPairingCSVCommand command = new SetPortPairingCSVCommand(content);
        command.setUser(client);
        return taskManager.addTask(command);
    }

    /**
     * Gives the same two-form output as getPortPairingCSV, for the property file data read through
     * the system manager.
     */
    public GUIXMLResult getServerProperties(ClientProcessor clientProc) throws CSMException {
        final String METHOD = "getServerProperties";
        Logger logs = LoggerFactory.getLogger("ServletLogger", CSMSystem.class);
        logs.entry("getServerProperties");

        logs.debug("getServerProperties", "getting the client for " + clientProc.getUsername());
        InternalClient client = ConnectionFactory.getClient(clientProc.getUsername());
        if (client instanceof FakeClient) {
            FakeClient fc = (FakeClient) client;
            Subject sub = fc.getSubject();
            if (sub != null) {
                logs.debug("getServerProperties", "client is a fakeclient and subject is not null: " + sub.toString());
            } else {
                logs.debug("getServerProperties", "client is a fake client but the subject is null");
            }
        }
        SystemMgrInterface sysMgr = client.getSystemMgr();
        FileDataCmdResult fileDataResult;

        try {
            fileDataResult = sysMgr.getRMPropertyFileData();
            logs.debug("getServerProperties", "Current existing server properties =  = " + fileDataResult);
        } catch (CSMException e) {
            logs.error("getServerProperties", "Thrown Exception on getting Server properties", e);
            return new GUIXMLResult("IWNG6029E", new String[] {});
        }
        GUIXMLResult result = new GUIXMLResult(fileDataResult.getMsgKey(), new String[] {});

        String content = fileDataResult.getDataAsString();
        StringBuffer buf = new StringBuffer();
        String originalContent = content;
        String linedContent = (content == null) ? "" : content.replaceAll("\r|\n", "@_@");
        buf.append(XMLUtils.createOpenTag("serverProperties", new String[] { "content", (originalContent != null) ? originalContent : "" }));
        buf.append(XMLUtils.createCloseTag("serverProperties"));
        buf.append(XMLUtils.createOpenTag("serverPropertiesReplace", new String[] { "content", linedContent }));
        buf.append(XMLUtils.createCloseTag("serverPropertiesReplace"));
        result.setXMLData(buf.toString());
        return result;
    }

    public String setServerProperties(ClientProcessor client, String content) {
        // Queues the edited property text as a whole, as setPortPairingCSV does.
        SetServerPropertiesCommand command = new SetServerPropertiesCommand(content);
        command.setUser(client);
        return taskManager.addTask(command);
    }

}
