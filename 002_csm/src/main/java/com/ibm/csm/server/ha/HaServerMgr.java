package com.ibm.csm.server.ha;

import com.ibm.csm.common.HAConstants;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.events.HaOverviewEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.HAStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.HaDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ha.db.DbSyncMsg;
import com.ibm.csm.server.ha.msg.HaMessage;
import com.ibm.csm.server.ha.msg.HaSyncFailureMsg;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.SystemConstants;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class manages the connection information for the HA server to the
 * alternate servers in the setup.  It is a wrapper on top of the Connection
 * Manager class that deals with the information regarding the alternate
 * servers and not just the connections themselves.<br>
 * <p>
 * This class is also responsible for the synchronization needed when
 * performing an operation on the connections (i.e. not just updating the
 * database); only one HA action can run at a time.
 */
final public class HaServerMgr implements HAConstants {

    // **********************************************************************
    //                       C L A S S   C O N S T A N T S
    // **********************************************************************
    public static final String DEFAULT_LOCALHOST_HOST_NAME = "localhost";
    public static final String DEFAULT_LOCALHOST_IP_ADDRESS = "127.0.0.1";

    final public static int MAX_NUM_STANDBY_CONNECTIONS = 1;
    final public static int MAX_NUM_ACTIVE_CONNECTIONS = 1;



    // **********************************************************************
    //                        C L A S S   V A R I A B L E S
    // **********************************************************************

    /** Ref to the main HA Manager class */
    final private HaManager haMgr;

    /** The local server's host name. */
    final private String localHostName;

    /** The local server's IP address. */
    final private String localIpAddress;

    /** List of connection managers currently running on this CSM instance to facilitate HA */
    final private ConcurrentLinkedQueue<HaConnectionMgr> haConnectionList;

    /** The alternate HA server information for the HA configuration */
    final private Map<HAServerInfo, HAServerInfo> alternateHAServers;

    /**
     * State of this server; either active or standby.  Defaults to active
     * until the configuration or an alternate active server requires that we
     * be a standby.
     */
    private AtomicBoolean isActive = new AtomicBoolean(true);

    /**
     * Used to synchronize the actions that can be performed on connections.
     * We cannot have multiple actions occurring at the same time.
     */
    private Lock haActionLock = new ReentrantLock();

    /** Used to allow processing and updating of the database entries */
    final private ProcessUpdatesWaiter processUpdater;

    // **********************************************************************
    //                   C O N S T R U C T O R S   &   M E T H O D S
    // **********************************************************************

    /**
     * Constructs the HA server manager and loads the HA configuration from
     * the database.  If no configuration exists, the local server is stored
     * as the active.
     */
    public HaServerMgr(HaManager haMgr, String localHostName, String localIpAddress) {
        this.haMgr = haMgr;
        this.localHostName = localHostName;
        this.localIpAddress = localIpAddress;
        this.haConnectionList = new ConcurrentLinkedQueue<HaConnectionMgr>();
        // Each server is stored under itself, so get() with an equal key returns the stored
        // instance, which holds the database ID needed for updates. The capacity of 1 only sizes
        // the map and does not limit it.
        this.alternateHAServers = new ConcurrentHashMap<HAServerInfo, HAServerInfo>(MAX_NUM_STANDBY_CONNECTIONS);

        this.processUpdater = new ProcessUpdatesWaiter();
        List<HAServerInfo> serverConfig;
        try {
            serverConfig = HaDBCmdHandler.queryAllHaConfig();
        } catch (CSMDBException ex) {
            // Unable to start the HA Manager
            RMLog.log.exception(this, "HaServerMgr():queryAllHaConfig()", ex);
            // A database failure aborts construction, so no manager exists without a loaded
            // configuration.
            throw new RuntimeException("Unable to startup the HA Manager: " + ex.getMessage(), ex);
        }

        isActive.set(true);
        if (!serverConfig.isEmpty()) {
            // Iterate through all of the servers and put them into the local
            // "alternateServers" variable.
            Iterator<HAServerInfo> configIter = serverConfig.iterator();
            HAServerInfo server;
            while (configIter.hasNext()) {
                server = configIter.next();
                // The local entry is recognised only when both the host name and the IP match the
                // localhost defaults. An entry matching just one of them is treated as an
                // alternate.
                if (!(DEFAULT_LOCALHOST_HOST_NAME.equals(server.getServerHostName())
                            && DEFAULT_LOCALHOST_IP_ADDRESS.equals(server.getServerIpAddress()))) {
                    // Found an alternate server
                    RMLog.log.info(this, "HaServerMgr()", new StringBuffer("Found a HA server in the database: ").append(server.toString()).toString());
                    // The entry must be in the map before setServerState runs, because
                    // setServerState looks the server up there and returns false when it is
                    // missing.
                    alternateHAServers.put(server, server);
                    int haState = server.getHaState();
                    // Startup state rules: a server in state 1 becomes 2, a server in state 2 is
                    // kept, and any other state becomes 0.
                    if (haState == 1) {
                        // A server left in state 1 is moved to state 2
                        setServerState(server, 2);
                    } else if (haState != 2) {
                        // Servers already in state 2 are left as they are
                        if (!isActive.get() && haState != 0) {
                            // The local server is a standby whose partner was
                            // not disconnected; fail the synchronization.
                            HaStandbySyncManager syncMgr = new HaStandbySyncManager(haMgr);
                            // isActive starts true and turns false only when the local STANDBY
                            // entry is read, so this check sees the standby role only if that
                            // entry came earlier in the list. A fresh standby sync manager is
                            // built here just to report failure 22.
                            syncMgr.failSynchronization(new HaSyncFailureMsg(22));
                        }
                        setServerState(server, 0);
                    }
                } else if ("STANDBY".equals(server.getServerRole())) {
                    // The local server entry is recorded as a standby
                    isActive.set(false);
                }
            }
        } else {
            // No servers listed in the database, so the local machine should
            // be selected as the primary active.
            try {
                // Only the local entry is created, and isActive stays true.
                HaDBCmdHandler.createHaConfig(buildLocalServerInfo("ACTIVE"));
            } catch (CSMDBException ex) {
                // Unable to start the HA Manager
                RMLog.log.exception(this, "HaServerMgr():createHaConfig():local", ex);
                throw new RuntimeException("Unable to create local as Active in the database: " + ex.getMessage(), ex);
            }
        }

        // The waiter starts out enabled, so disabling it here is a true-to-false change and does
        // not trigger CSM's takeover initialization.
        if (!isActive.get()) {
            // A standby may not process updates until it is allowed to
            processUpdater.setCanProcessUpdates(false);
        }
    }

    private final HaSyncManager buildHaSyncMgr(boolean isActive) {
        if (isActive) {
            RMLog.log.info(this, "buildHaSyncMgr()", "Local server in HA is an Active");
            return new HaActiveSyncManager(haMgr);
        } else {
            RMLog.log.info(this, "buildHaSyncMgr()", "Local server in HA is a Standby");
            return new HaStandbySyncManager(haMgr);
        }
    }

    private final HAServerInfo buildLocalServerInfo(String localServerRole) {
        // Get local HA port from the configuration file
        int haPort = CSMConfiguration.get("communications.haPort", 9561);
        RMLog.log.info(this, "buildLocalServerInfo()", "Using HA port: " + haPort);
        return new HAServerInfo(DEFAULT_LOCALHOST_HOST_NAME, DEFAULT_LOCALHOST_IP_ADDRESS, localServerRole, haPort, haMgr.getGUIHttpsPort());
    }

    /**
     * This is for shutting down the HA connection
     */
    public final void shutdown() {
        // The queue's iterator tolerates concurrent removal, such as through removeConnection
        // while a manager shuts down. The clear below drops anything still listed.
        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.shutdown();
        }
        haConnectionList.clear();
    }

    /**
     * Determine whether or not the local server is an active server.
     */
    public final boolean isActive() {
        return isActive.get();
    }

    /**
     * Remove a connection from the list of active connections.  This is called
     * when a connection goes down.
     */
    final protected boolean removeConnection(HaConnectionMgr connMgr) {
        return haConnectionList.remove(connMgr);
    }

    /**
     * Sets the state of a known alternate server, stores it in the database
     * and raises an event to the GUI if the state changed.
     *
     * @param serverInfo The information object regarding the server
     * @param newHaState The new HA state for the server; constants defined in
     * <code>HAConstants</code>.
     * @return <code>true</code> if the server was found and
     * <code>false</code> otherwise
     */
    final protected boolean setServerState(HAServerInfo serverInfo, final int newHaState) {
        // Do the whole method within a try-catch just in case something goes wrong
        boolean returnValue = false;
        // Every Throwable is caught, so callers never see an exception. If a failure happens after
        // the entry was found, the method still returns true.
        try {
            // Go ahead and update all of the local structures
            HAServerInfo haServer = alternateHAServers.get(serverInfo);
            if (null == haServer) {
                // This should never happen - the server should exist in the HA database
                returnValue = false;
                RMLog.log.error(this, "setServerState(HAServerInfo,int)", "Error finding the HA server information for " + serverInfo + "; unable to update state to " + newHaState);
            } else {
                returnValue = true;
                // Go ahead and update the state object
                HAServerInfo oldHaServer;
                // The copy must be taken before setHaState below changes haServer in place. A null
                // copy means the state did not change and no GUI event is raised.
                if (haServer.getHaState() != newHaState) {
                    // Copy the old one, but only if the old one isn't the same as the current one
                    oldHaServer = new HAServerInfo(haServer);
                } else {
                    oldHaServer = null;
                }
                // The map entry is changed in place, so the new state stays in memory even if the
                // database update below fails.
                haServer.setHaState(newHaState);

                // Update the DB - use the haServer so we have the ID
                try {
                    HaDBCmdHandler.updateHaConfig(haServer);
                } catch (CSMDBException ex) {
                    // An error occurred; no other action to take currently
                    // except to also log here for completeness.
                    RMLog.log.error(this, "setServerState():updateHaConfig()", new StringBuffer("Failure updating the state of the HA server config for ").append(haServer).toString());
                    RMLog.log.exception(this, "setServerState():updateHaConfig()", ex);

                    // Let the user know what is going on
                    RMLog.log.message(this, "setServerState()", "IWNR3083E", new String[] { haServer.toString() });
                }

                RMLog.log.info(this, "setServerState(HAServerInfo,int)", "HA state has been updated for " + haServer);
                // Now raise an event to the GUI
                if (oldHaServer != null) {
                    // The event gets its own copy, so later changes to the map entry do not alter
                    // what was posted.
                    HaOverviewEvent evt = new HaOverviewEvent(localHostName, localIpAddress, isActive(), false, new HAServerInfo(haServer), oldHaServer);
                    RMLog.log.info(this, "setServerState(HAServerInfo,int)", "Raising HA event for " + haServer + ": " + evt);
                    EventService.postEvent(evt);
                }
                RMLog.log.info(this, "setServerState(HAServerInfo,int)", "HA updating state processing has completed for " + haServer);
            }
        } catch (Throwable ex) {
            // Something happened that we weren't expecting; log it and continue on
            RMLog.log.exception(this, "setServerState():Throwable", ex);
        }
        return returnValue;
    }

    /**
     * Indicates whether or not this local machine can currently process
     * updates.
     */
    public final boolean canLocalProcessUpdates() {
        return processUpdater.canProcessUpdates(); 
    }

    /**
     * If the local server can't process updates, then this waits until it
     * can to continue.
     */
    public final void waitForCanLocalProcessUpdates() {
        processUpdater.waitForCanProcessUpdates();
    }

    /**
     * Enables the local server to process updates and wakes up any waiting
     * threads.
     */
    final protected void enableLocalProcessUpdates() {
        // CSM's takeover initialization runs only if updates were disabled before this call.
        processUpdater.setCanProcessUpdates(true);
    }

    /**
     * Puts every HA connection into the sync pending state.
     */
    public final void goSyncPending() {
        // Unlike the table sync and update senders, the sync state methods run on every listed
        // connection regardless of the local role.
        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.goSyncPending();
        }
    }

    /**
     * Puts every HA connection into the sync ready state.
     */
    public final void goSyncReady() {
        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.goSyncReady();
        }
    }

    /**
     * Puts every HA connection into the sync complete state.
     */
    public final void goSyncComplete() {
        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.goSyncComplete();
        }
    }

    /**
     * Passes a failure of the synchronization process to each HA connection.
     */
    public final void goSyncFailure(HaSyncFailureMsg failureMsg) {
        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.goSyncFailure(failureMsg);
        }
    }

    /**
     * This is used when a table in the database is going to be modified by
     * synchronization with the standby server(s).  This is called before the
     * table synchronization action occurs.
     *
     * @return <code>true</code> if the local server is the active and
     * <code>false</code> otherwise.
     */
    public final boolean haSyncTableStart(String tableName) {
        // On a standby nothing is sent, and false tells the caller the local server is not the
        // active.
        if (!isActive.get()) {
            return false;
        }

        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.haSyncTableStart(tableName);
        }
        return true;
    }

    /**
     * This is used when a table in the database is completed by
     * synchronization with the standby server(s).  This is called after the
     * table synchronization action occurs.
     *
     * @return <code>true</code> if the local server is the active and
     * <code>false</code> otherwise.
     */
    public final boolean haSyncTableComplete(String tableName) {
        if (!isActive.get()) {
            return false;
        }

        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.haSyncTableComplete(tableName);
        }
        return true;
    }

    /**
     * Sends an update message to all of the standby servers.  This is only
     * valid on the active server.
     *
     * @param updateCmd The message to be sent to the standby servers
     * @return <code>true</code> if the local server is the active and
     * <code>false</code> otherwise.
     */
    public final boolean sendUpdateCmd(HaObject updateCmd) {
        if (!isActive.get()) {
            return false;
        }

        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.sendUpdateCmd(updateCmd);
        }
        return true;
    }

    public final boolean sendConnectionStatus(HaObject status) {
        RMLog.log.entry(this, "sendConnectionStatus", status.toString());
        // The whole loop is inside the try, so one failing manager stops the message reaching the
        // managers after it. The method returns true regardless.
        try {
            for (HaConnectionMgr mgr : haConnectionList) {
                mgr.sendMessage(status);
            }
        } catch (Throwable t) {
            RMLog.log.exception(this, "sendConnectionStatus", t);
        }
        RMLog.log.exit(this, "sendConnectionStatus");
        return true;
    }

    /**
     * Sends a database sync message to all of the standby servers.  This is
     * only valid on the active server.
     *
     * @param syncDbCmd The message to sync the databases between the servers
     * @return <code>true</code> if the local server is the active and
     * <code>false</code> otherwise.
     */
    final protected boolean sendSyncDbCmd(DbSyncMsg syncDbCmd) {
        if (!isActive.get()) {
            return false;
        }

        for (HaConnectionMgr connMgr : haConnectionList) {
            connMgr.sendSyncDbCmd(syncDbCmd);
        }
        return true;
    }

    /**
     * Maximum number of HA connections for the local server's role
     */
    private final int getMaxNumberConnections() {
        // Both limits are 1, so the result is 1 for either role.
        if (isActive.get()) {
            return HaServerMgr.MAX_NUM_ACTIVE_CONNECTIONS;
        } else {
            return HaServerMgr.MAX_NUM_STANDBY_CONNECTIONS;
        }
    }

    // **********************************************************************
    //                   H A   C O M M U N I C A T I O N   M E T H O D S
    // **********************************************************************

    /**
     * Attempts to make the local server the standby of the supplied active
     * server.  If another HA action is already running, the call fails
     * immediately with IWNR3024E.
     *
     * @param activeServer The HA server to connect the local server to to make
     * it be the standby
     * @param calledFromActive Indicates whether or not this method was invoked
     * from the Active.
     * @return <code>CmdResult</code> indicating whether or not the operation
     * performed successfully.
     *
     * @see HaServerMgr#_makeLocalStandby(HAServerInfo activeServer, boolean calledFromActive)
     */
    public final CmdResult makeLocalStandby(HAServerInfo activeServer, boolean calledFromActive) {
        // tryLock does not wait. A second HA action started while one runs is refused with
        // IWNR3024E instead of queuing.
        if (haActionLock.tryLock()) {
            try {
                return _makeLocalStandby(activeServer, calledFromActive);
            } finally {
                haActionLock.unlock();
            }
        } else {
            return new CmdResult("IWNR3024E", new String[] {});
        }
    }

    /**
     * Set the local server to be a standby of the supplied active server.
     * Any previous HA configuration is removed, so the local server is only
     * connected to 1 server at a time.
     *
     * @param activeServer The HA server to connect the local server to to make
     * it be the standby
     * @param calledFromActive Indicates whether or not this method was invoked
     * from the Active.
     * @return <code>CmdResult</code> indicating whether or not the operation
     * performed successfully.  This will always be one of the following:<ul>
     *
     * <li><code>IWNR3015E:[Host Name]:[Host Name]</code> - Local server could
     *     not be a standby since there was a different active set up as a
     *     server previously.
     * <li><code>IWNR3016E:[Host Name]:[Host Name]:[HA Message Code]</code> -
     *     General error trying to connect to the active.
     * <li><code>IWNR3018E:[Host Name]</code> - Unable to create the HA Config
     *     in the database for the active.
     * <li><code>IWNR3021E:[Active Host Name]:[Local Server Host Name]</code> -
     *     Unable to connect to the active server.
     * <li><code>IWNR3023E:</code> - Unable to remove the config entries for
     *     the HA config in the database.
     * <li><code>IWNR3014I:[Host Name]:[Host Name]</code> - Local server is
     *     already a standby server; no action performed.
     * <li><code>IWNR3013E:[Active Host Name]:[Local Server Host Name]</code> -
     *     Local server is already an active server; can't become a standby.
     * <li><code>IWNR3019E:[Host Name]</code> - The local database entry could
     *     not be updated with the standby role.
     * <li><code>IWNR3020I:[Active Host Name][Local Server Host Name]</code> -
     *     The local host is now a standby server of the supplied active.</ul>
     */
    private final CmdResult _makeLocalStandby(HAServerInfo activeServer, boolean calledFromActive) {
        final String METHOD_NAME = "_makeLocalStandby";
        // It is a failure if there are any connections already; this has to
        // be handled explicitly by the user.
        if (!haConnectionList.isEmpty()) {
            // We have an active connection
            if (isActive.get()) {
                // We are already an active
                return new CmdResult("IWNR3013E", new String[] { activeServer.getServerHostName(), localHostName });
            } else if (alternateHAServers.containsKey(activeServer)){
                // We are already connected to the active server; no action required
                return new CmdResult("IWNR3014I", new String[] { localHostName, activeServer.getServerHostName() });
            } else {
                // We already have a different active server
                return new CmdResult("IWNR3015E", new String[] { activeServer.getServerHostName(), localHostName });
            }
        }
        // Else, no connections so go with it

        // Update local vars, keeping the old role to restore it on failure
        boolean isActiveHolder = isActive.get();
        // The role flags change before connecting, and each failure path below must restore
        // isActive, re-enable updates and raise a status event.
        isActive.set(false);
        processUpdater.setCanProcessUpdates(false); 

        // Try to connect as a standby to the "active"
        final HaConnectionMgr haConn;
        try {
            haConn = haMgr.createConnection(activeServer, false, new HaStandbySyncManager(haMgr), calledFromActive);
        } catch (HaConnectionException ex) {
            RMLog.log.exception(this, METHOD_NAME, ex);
            // Re-enabling after the disable above is a false-to-true change, so CSM's takeover
            // initialization runs on this path.
            isActive.set(isActiveHolder);
            processUpdater.setCanProcessUpdates(true);
            sendHaStatusEvent(activeServer);
            // Check the actual HA Message code to choose the result
            if (ex.getHaMsg().getMessage() == 700) {
                return new CmdResult("IWNR3021E", new String[] { activeServer.getServerHostName(), localHostName } );
            } else {
                return new CmdResult("IWNR3016E", new String[] { activeServer.getServerHostName(), localHostName, Integer.toString(ex.getHaMsg().getMessage()) } );
            }
        }
        // We successfully connected the server!

        // Clear out the previous HA config in the database
        if (!alternateHAServers.isEmpty()) {
            try {
                HaDBCmdHandler.deleteAllHaConfigEntriesExceptLocalServer();
            } catch (CSMDBException ex) {
                // Unable to do it; disconnect and fail.
                Log.exception(this, METHOD_NAME, ex);
                // haConn is not yet in haConnectionList, so closing it here leaves the list empty,
                // as it was on entry.
                haConn.closeConnection(new HaMessage(HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE));
                isActive.set(isActiveHolder);
                processUpdater.setCanProcessUpdates(true);
                sendHaStatusEvent(activeServer);
                return new CmdResult("IWNR3023E", new String[] { } );
            }
        }
        // The map is cleared even when it was already empty, so it holds only the new active
        // afterwards.
        alternateHAServers.clear();

        // Record the active server in the HA config
        try {
            HaDBCmdHandler.createHaConfig(activeServer);
            // The map is updated only after the database insert succeeds.
            alternateHAServers.put(activeServer, activeServer);
        } catch (CSMDBException ex) {
            Log.exception(this, METHOD_NAME, ex);
            haConn.closeConnection(new HaMessage(HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE));
            isActive.set(isActiveHolder);
            processUpdater.setCanProcessUpdates(true);
            sendHaStatusEvent(activeServer);
            return new CmdResult("IWNR3018E", new String[] { activeServer.getServerHostName() } );
        }

        // Record the local server as the standby
        try {
            // The local entry is overwritten with the standby role under the localhost defaults.
            HaDBCmdHandler.updateHaConfig(buildLocalServerInfo("STANDBY"));
        } catch (CSMDBException ex) {
            Log.exception(this, METHOD_NAME, ex);
            haConn.closeConnection(new HaMessage(HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE));
            isActive.set(isActiveHolder);
            processUpdater.setCanProcessUpdates(true);
            sendHaStatusEvent(activeServer);
            return new CmdResult("IWNR3019E", new String[] { localHostName } );
        }

        // The connection is listed only after all database steps succeed, so a failed attempt
        // never leaves a listed connection.
        addHaConnectionManagerToList(haConn);
        return new CmdResult("IWNR3020I", new String[] { activeServer.getServerHostName(), localHostName } );
    }

    /**
     * Adds the supplied connection manager to the list that we know about.
     * This will clear out any previous connections.
     *
     * @param haConn The connection manager to add to the list of servers
     */
    private void addHaConnectionManagerToList(HaConnectionMgr haConn) {
        // With both maximums at 1, the warning fires only when two or more managers are already
        // listed.
        if (haConnectionList.size() > getMaxNumberConnections()) {
            // This is bad....
            StringBuilder traceString = new StringBuilder("Multiple connection managers exist on the haConnectionList!!");
            /*
             * Create the trace logging information
             */
            boolean once = false;
            // The once flag puts a line separator before every entry except the first. Two
            // managers A and B give "\tA", a separator, then "\tB".
            for (final HaConnectionMgr mgr : haConnectionList) {
                if (once) {
                    traceString.append(SystemConstants.LINE_SEPARATOR);
                }
                traceString.append('\t').append(mgr.toString());
                once = true;
            }
            RMLog.log.warning(this, "addHaConnectionManagerToList", traceString.toString());
        }

        // Clear any previous connections; there should only be one
        haConnectionList.clear();
        // After the clear above, the list holds exactly this manager. Managers dropped by the
        // clear are not shut down by this method.
        haConnectionList.add(haConn);
        return;
    }

    /**
     * Returns the HA status of the local server together with copies of the
     * configured alternate servers and the local HA port.
     *
     * @return <code>HAStatusResult</code> containing all of the information for
     * the HA status at this point in time.
     *
     * @see com.ibm.csm.common.results.query.HAStatusResult#HAStatusResult(String msgKey, String[] inserts, boolean isLocalActive, HAServerInfo[] alternateServers, int condition)
     */
    public final HAStatusResult getHAStatus() {
        // Get an array of all of the servers
        HAServerInfo[] serverArr = getAlternateHAServersAsArray();

        // Go ahead and create the return value
        boolean isLocalActive = isActive();
        // The condition argument evaluates to 1 whichever role the local server has.
        HAStatusResult result = new HAStatusResult(
                "IWNR3048I",
                new String[] { localHostName },
                isLocalActive,
                serverArr,
                isLocalActive ? 1 : 1);

        // Get the local port
        int haPort = CSMConfiguration.get("communications.haPort", 9561);
        // The port comes from the configuration on every call, with 9561 when it is unset.
        result.setLocalHAPort(haPort);

        return result;
    }

    /**
     * This returns a copy of the list of the entries that we have in our
     * property.  It is important to note that this does not mean that we are
     * connected to them currently.
     *
     * @return An array (copy) of the entries currently in the HA server list
     * alternateHAServers
     */
    private HAServerInfo[] getAlternateHAServersAsArray() {
        // Then go ahead and create the return value
        final Set<HAServerInfo> keys = alternateHAServers.keySet();
        final ArrayList<HAServerInfo> copiedList = new ArrayList<HAServerInfo>(keys.size());
        for (HAServerInfo server : keys) {
            // Callers get copies, so changing a returned entry cannot change the stored
            // configuration.
            copiedList.add(new HAServerInfo(server));
        }

        // The map can change while keys are copied, so the array length follows what the iteration
        // actually returned.
        return copiedList.toArray(new HAServerInfo[copiedList.size()]);
    }

    /**
     * Determines whether or not the connection <code>connMgr</code> matches
     * the server we are looking for <code>serverInfo</code> and is running.
     * 
     * @param connMgr   Connection to compare
     * @param serverInfo    Server information to check the connection against
     *
     * @return <code>true</code> if the connection information matches and the
     * connection is running and <code>false</code> otherwise
     */
    private final boolean connectionCheck(HaConnectionMgr connMgr, HAServerInfo serverInfo) {
        // connMgr may be null, but serverInfo must not be; isConnectionRunning checks it first.
        return connMgr != null && serverInfo.equals(connMgr.getAltServerInfo()) && connMgr.isConnRunning();
    }

    /**
     * Determines whether or not we have a running connection open with the
     * HA server in question.
     * 
     * @param serverInfo    Server information being checked
     *
     * @return <code>true</code> if a running connection with this server
     *         exists and <code>false</code> otherwise (also for
     *         <code>null</code>)
     */
    private boolean isConnectionRunning(HAServerInfo serverInfo) {
        if (null == serverInfo) {
            return false;
        }
        for (final HaConnectionMgr connMgr : haConnectionList) {
            if (connectionCheck(connMgr, serverInfo)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Closes the connection with the supplied HA server.
     * 
     * @param serverInfo    Server info object to look for in the connection list
     * @param closeMsg      What to send to the alternate
     */
    private void shutdownConnection(HAServerInfo serverInfo, HaMessage closeMsg) {
        for (final HaConnectionMgr connMgr : haConnectionList) {
            if (connMgr.getAltServerInfo().equals(serverInfo)) {
                // Only the first matching connection is closed. With no match, nothing happens.
                connMgr.closeConnection(closeMsg);
                return;
            }
        }
    }

    /**
     * Reconnects to every configured alternate server that has no running
     * connection.  If another HA action is already running, the call fails
     * immediately with IWNR3024E.
     *
     * @return <code>RMCmdResult</code> containing information about what
     * occurred.
     *
     * @see com.ibm.csm.common.results.RMCmdResult#RMCmdResult(String msgKey, String[] inserts)
     * @see com.ibm.csm.common.results.RMCmdResult#RMCmdResult(String msgKey, String[] inserts, CmdResult[] results)
     */
    public final RMCmdResult reconnect() {
        if (haActionLock.tryLock()) {
            try {
                return _reconnect();
            } finally {
                haActionLock.unlock();
            }
        } else {
            return new RMCmdResult("IWNR3024E", new String[] {});
        }
    }

    /**
     * Reconnects to every configured alternate server that has no running
     * connection.
     *
     * @return <code>RMCmdResult</code> containing information about what
     * occurred: IWNR3050I if there are no servers, otherwise IWNR3054I or
     * IWNR3055E with a result per server.
     */
    private final RMCmdResult _reconnect() {
        // The copies make the loop run over a snapshot, so changes to the map during reconnect do
        // not affect it.
        final HAServerInfo[] servers = getAlternateHAServersAsArray();
        final int arrLen = servers.length;
        if (arrLen == 0) {
            // Nothing connected to reconnect to....
            return new RMCmdResult("IWNR3050I", new String[] { localHostName });
        }

        // A standby stops processing updates while it reconnects
        if (!isActive.get()) {
            // A standby stops processing updates for the reconnect. Any failed server re-enables
            // them below, regardless of later servers in the loop.
            processUpdater.setCanProcessUpdates(false);
        }

        final ArrayList<CmdResult> resultList = new ArrayList<CmdResult>(arrLen);
        boolean wasSuccessful = true;

        for (int i=0; i<arrLen; i++) {
            if (!isConnectionRunning(servers[i])) {
                final HaConnectionMgr haConn;
                try {
                    // The role and sync manager come from the current local role. Each success
                    // passes through addHaConnectionManagerToList, which replaces whatever
                    // connection was listed before.
                    haConn = haMgr.createConnection(servers[i], isActive.get(), buildHaSyncMgr(isActive.get()), true);
                } catch (HaConnectionException ex) {
                    wasSuccessful = false;
                    RMLog.log.exception(this, "_reconnect()", ex);
                    // Check the actual HA Message code to choose the result
                    if (ex.getHaMsg().getMessage() == 700) {
                        resultList.add(new CmdResult("IWNR3056E", new String[] { servers[i].getServerHostName(), localHostName } ));
                    } else {
                        resultList.add(new CmdResult("IWNR3051E", new String[] { servers[i].getServerHostName(), localHostName, Integer.toString(ex.getHaMsg().getMessage()) } ));
                    }

                    // We aren't connected; a standby may process updates again
                    if (!isActive.get()) {
                        processUpdater.setCanProcessUpdates(true);
                    }
                    continue;
                }

                // Successful!
                addHaConnectionManagerToList(haConn);
                resultList.add(new CmdResult("IWNR3052I", new String[] { servers[i].getServerHostName(), localHostName } ));
            } else {
                // Already running!
                resultList.add(new CmdResult("IWNR3053I", new String[] { servers[i].getServerHostName(), localHostName } ));
            }
        }

        final String msgKey;
        final String[] inserts;
        if (wasSuccessful) {
            msgKey = "IWNR3054I";
            inserts = new String[] { localHostName };
        } else {
            msgKey = "IWNR3055E";
            inserts = new String[] { localHostName };
        }
        // Every loop pass adds exactly one result, including the failure path before continue, so
        // resultList has arrLen entries and the array fills exactly.
        return new RMCmdResult(msgKey, inserts, resultList.toArray(new CmdResult[arrLen]));
    }

    /**
     * Makes the local standby server take over as the active.  If another HA
     * action is already running, the call fails immediately with IWNR3024E.
     */
    public final CmdResult haTakeover() {
        if (haActionLock.tryLock()) {
            try {
                return _haTakeover();
            } finally {
                haActionLock.unlock();
            }
        } else {
            return new CmdResult("IWNR3024E", new String[] {});
        }
    }

    /**
     * This is a simple takeover operation.  It will ensure that this is a
     * standby and then it does the following steps:<ul>
     * <li>Close the connection to the active
     * <li>Become an active
     * <li>Remove the old active from the configuration
     * <li>Store the local server as the active
     * <li>Notify the GUI and CSM</ul>
     */
    private CmdResult _haTakeover() {
        final String METHOD_NAME = "_haTakeover";
        if (isActive.get()) {
            // We are already an active server!
            Log.warning(this, METHOD_NAME, "Unable to perform a takeover operation on the local server since it is already an active");
            return new CmdResult("IWNR3060E", new String[] { localHostName });
        }

        // Grab information about the server that we are trying to replace.
        // First make sure that there is a server....
        final HAServerInfo[] haServers = getAlternateHAServersAsArray();
        if (0 == haServers.length) {
            return new CmdResult("IWNR3061E", new String[] { localHostName });
        }

        // Make sure it is an active
        final HAServerInfo activeInfo = haServers[0];
        // Only the first configured entry is examined. With at most one alternate this is the
        // active, if one exists.
        if (!activeInfo.getServerRole().equals("ACTIVE")) {
            return new CmdResult("IWNR3061E", new String[] { localHostName });
        }

        // Only an active in state 1 or 2 can be taken over. Any other state returns IWNR3062E
        // before anything is changed.
        if ((activeInfo.getHaState() != 1) && (activeInfo.getHaState() != 2)) {
            // The active has to be in state 1 or 2 to be taken over
            return new CmdResult("IWNR3062E", new String[] { localHostName });
        }

        // Now go ahead and stop the connection to the active
        shutdownConnection(activeInfo, new HaMessage(HaMessage.MESSAGE_CONNECTION_SHUTDOWN, HaMessage.REASON_CODE_HA_SERVER_TAKEOVER));

        // Update all of the flags for the local ones since we should be a
        // primary at this point in time
        isActive.set(true);
        // If updates were disabled, this change triggers CSM's takeover initialization, and
        // haStandbyTakeover follows later in the method.
        processUpdater.setCanProcessUpdates(true);

        // Remove the old active from the configuration
        try {
            HaDBCmdHandler.deleteHaConfig(activeInfo);
            // The entry leaves the map only if the database delete succeeds. On failure the
            // takeover continues with the old active still in the map.
            alternateHAServers.remove(activeInfo);
        } catch (CSMDBException ex) {
            Log.exception(this, METHOD_NAME + ": " + activeInfo, ex);
            Log.message(this, METHOD_NAME, "IWNR3084W", new String[] { activeInfo.toString() });

            // Go ahead and continue with the takeover
        }

        // Attempt to overwrite the local DB entry; there isn't much that we
        // can do if it fails...
        try {
            // A failure here is only logged; the local server stays active in memory.
            HaDBCmdHandler.updateHaConfig(buildLocalServerInfo("ACTIVE"));
        } catch (CSMDBException ex) {
            Log.exception(this, METHOD_NAME, ex);
            Log.message(this, METHOD_NAME, "IWNR3085E", new String[] { activeInfo.toString() });
        }

        // Raise an event so that the GUI shows the new changes
        try {
            HaOverviewEvent evt = new HaOverviewEvent(localHostName, localIpAddress, isActive(), false, new HAServerInfo(activeInfo), null);
            Log.info(this, METHOD_NAME, "Raising HA event for " + activeInfo + ": " + evt);
            EventService.postEvent(evt);
        } catch (Throwable ex) {
            // A failed event is only logged
            Log.exception(this, METHOD_NAME, ex);
        }

        // Since we were a Standby instead of an Active, we need to tell CSM
        // about the takeover.
        CSM.getCSM().haStandbyTakeover();

        // Write a message that the takeover has completed
        Log.message(this, METHOD_NAME, "IWNR3086I", new String[] { activeInfo.getServerHostName(), localHostName });

        // Return with success as the last step
        Log.info(this, METHOD_NAME, "Takeover with " + activeInfo + " was successful");
        return new CmdResult("IWNR3063I", new String[] { localHostName, activeInfo.getServerHostName() });
    }

    /**
     * Remove an HA Server from the setup.  If we are a standby and the active
     * is removed, the local server assumes control.
     * 
     * @param haServer      The HA Server to remove from the alternate servers and
     *                      connections
     *
     * @return Appropriate message code indicating success or failure of the call:<ul>
     * <li>IWNR3041W - A database error prevented the server from being removed
     * <li>IWNR3042W - The server to remove doesn't exist in the configuration
     * <li>IWNR3043I - The server was removed successfully
     * <li>IWNR3024E - Another HA action is in progress.</ul>
     */
    public final CmdResult removeHaServer(HAServerInfo haServer) {
        if (haActionLock.tryLock()) {
            try {
                return _removeHaServer(haServer);
            } finally {
                haActionLock.unlock();
            }
        } else {
            return new CmdResult("IWNR3024E", new String[] {});
        }
    }

    /**
     * Remove an HA Server from the setup.  If we are a standby and the active
     * is removed, the local server assumes control.
     * 
     * @param haServer      The HA Server to remove from the alternate servers and
     *                      connections
     *
     * @return Appropriate message code indicating success or failure of the call:<ul>
     * <li>IWNR3041W - A database error prevented the server from being removed
     * <li>IWNR3042W - The server to remove doesn't exist in the configuration
     * <li>IWNR3043I - The server was removed successfully.</ul>
     */
    private CmdResult _removeHaServer(HAServerInfo haServer) {
        // get returns the stored instance, which carries the database ID that deleteHaConfig below
        // needs.
        final HAServerInfo server = alternateHAServers.get(haServer);
        if (null == server) {
            // Doesn't exist
            return new CmdResult("IWNR3042W", new String[] { haServer.getServerHostName(), localHostName });
        }
        // else, go ahead and shutdown the connection
        final HAServerInfo oldServer = new HAServerInfo(server);
        // The role is captured before any change, so the takeover check below sees the role from
        // before the removal.
        final boolean wasActive = isActive.get();
        shutdownConnection(server, new HaMessage(HaMessage.MESSAGE_CONNECTION_SHUTDOWN, HaMessage.REASON_CODE_HA_SERVER_REMOVED));

        // No longer an alternate, delete from the database and list
        RMLog.log.info(this, "removeHaServer()", "The server " + server + " has been removed from the HA configuration");
        // The entry leaves the map and its connection is closed before the database delete. If the
        // delete fails, IWNR3041W is returned with the entry already gone from memory.
        alternateHAServers.remove(server);
        try {
            HaDBCmdHandler.deleteHaConfig(server);
        } catch (CSMDBException ex) {
            RMLog.log.exception(this, "connectServerAsActive():write resp", ex);
            return new CmdResult("IWNR3041W", new String[] { server.getServerHostName(), localHostName });
        }

        // Toggle this to an active if we just removed the current active
        if (!wasActive) {
            RMLog.log.info(this, "removeHaServer()", "The local server has been made the Active server since the current Active was removed");
            isActive.set(true);
            processUpdater.setCanProcessUpdates(true);
            try {
                HaDBCmdHandler.updateHaConfig(buildLocalServerInfo("ACTIVE"));
            } catch (CSMDBException ex) {
                RMLog.log.exception(this, "removeHaServer():updateHaConfig():local", ex);
                RMLog.log.message(this, "removeHaServer()", "IWNR3087E", new String[] { buildLocalServerInfo("ACTIVE").toString() });
            }

            // This indicates to CSM that HA has transitioned from its Standby
            // state to its Active state.
            CSM.getCSM().haStandbyTakeover();
        }

        // The port is read only for this log line.
        final int haPort = CSMConfiguration.get("communications.haPort", 9561);
        RMLog.log.info(this, "removeHaServer()", "Using HA port: " + haPort);

        // Now raise an event to the GUI
        try {
            HaOverviewEvent evt = new HaOverviewEvent(localHostName, localIpAddress, isActive(), false, oldServer, null);
            RMLog.log.info(this, "removeHaServer()", new StringBuffer("Raising HA event for ").append(haServer).append(": ").append(evt.toString()).toString());
            EventService.postEvent(evt);
        } catch (Throwable ex) {
            // Don't really care about a failure here
            RMLog.log.exception(this, "removeHaServer():postEvent()", ex);
        }

        // Everything completed successfully at this point; let the user know
        return new CmdResult("IWNR3043I", new String[] { server.getServerHostName(), localHostName });
    }

    /**
     * Registers a new connection from the supplied active server, making the
     * local server its standby.  Fails if another HA action is in progress.
     *
     * @param activeServer The active HA server that is connecting
     * @param conn The connection to the active server that has been
     * established
     * @param ois This is the Input Stream for the supplied socket connection
     * @param oos This is the Output Stream for the supplied socket connection
     */
    public final void connectServerAsActive(HAServerInfo activeServer, Socket conn, ObjectInputStream ois, ObjectOutputStream oos) throws HaConnectionException {
        // Make sure that this is the single thread running an HA action
        if (haActionLock.tryLock()) {
            try {
                _connectServerAsActive(activeServer, conn, ois, oos);
            } finally {
                haActionLock.unlock();
            }
        } else {
            // Unlike the other HA actions, a busy lock is reported as an exception carrying
            // message 123 rather than as a result.
            throw new HaConnectionException("Another action is in progress while trying to connect server " + activeServer, new HaMessage(HaMessage.MESSAGE_HA_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * Registers a new connection from the supplied active server, making the
     * local server its standby.
     *
     * @param activeServer The active HA server that is connecting
     * @param conn The connection to the active server that has been
     * established
     * @param ois This is the Input Stream for the supplied socket connection
     * @param oos This is the Output Stream for the supplied socket connection
     */
    final private void _connectServerAsActive(HAServerInfo activeServer, Socket conn, ObjectInputStream ois, ObjectOutputStream oos) throws HaConnectionException {
        // The checks run in order and stop at the first failure: already active (49), not the
        // configured active (48), already connected (50), too many connections (51).
        if (isActive.get()) {
            // The local server is already an active.
            throw new HaConnectionException("connectServerAsActive(): Local server is already an active HA server: " + activeServer, new HaMessage(HaMessage.MESSAGE_STANDBY_IS_ACTIVE_INSTEAD));
        }

        if (!alternateHAServers.containsKey(activeServer)) {
            // The local server has a different active configured.
            throw new HaConnectionException("connectServerAsActive(): Local server has a different active server than " + activeServer, new HaMessage(HaMessage.MESSAGE_STANDBY_NOT_CURRENT_ACTIVE));
        }

        if (isConnectionRunning(activeServer)) {
            // We are already connected.  This is a problem!
            throw new HaConnectionException("connectServerAsActive(): Local server already has an open connection with the active server " + activeServer, new HaMessage(HaMessage.MESSAGE_STANDBY_ALREADY_CONNECTED));
        }

        if (haConnectionList.size() >= getMaxNumberConnections()) {
            // Check how many connections we already have open.
            throw new HaConnectionException("connectServerAsActive(): Local server already has too many open server connections to add a new one to the config " + activeServer, new HaMessage(HaMessage.MESSAGE_STANDBY_TOO_MANY_ACTIVES));
        }

        // Block all incoming requests while we figure this out
        processUpdater.setCanProcessUpdates(false);

        // Send the response to the active
        try {
            // Updates were disabled just above. If this write fails they stay disabled and no
            // manager is added.
            oos.writeObject(new HaMessage(HaMessage.MESSAGE_STANDBY_ALLOW_ACTIVE));
            oos.flush();
            oos.reset();
        } catch (IOException ex) {
            RMLog.log.exception(this, "connectServerAsActive():write resp", ex);
            throw new HaConnectionException("connectServerAsActive(): Unable to send response message to " + activeServer + ": " + ex.getMessage(), new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE), ex);
        }

        // All of the stuff is clear for creating the new connection
        final HaConnectionMgr connMgr = haMgr.connMgrFactory(activeServer, false, conn, ois, oos, buildHaSyncMgr(isActive.get()));
        // isActive is false at this point, so buildHaSyncMgr above returned a standby sync
        // manager.
        addHaConnectionManagerToList(connMgr);
        return;
    }

    /**
     * Registers a new connection from the supplied standby server with the
     * local active server.  Fails if another HA action is in progress.
     *
     * @param standbyServer The standby HA server that is connecting
     * @param conn The connection to the standby server that has been
     * established
     * @param ois This is the Input Stream for the supplied socket connection
     * @param oos This is the Output Stream for the supplied socket connection
     */
    public final void connectServerAsStandby(HAServerInfo standbyServer, Socket conn, ObjectInputStream ois, ObjectOutputStream oos) throws HaConnectionException {
        // Make sure that this is the single thread running an HA action
        if (haActionLock.tryLock()) {
            try {
                _connectServerAsStandby(standbyServer, conn, ois, oos);
            } finally {
                haActionLock.unlock();
            }
        } else {
            throw new HaConnectionException("Another action is in progress while trying to connect server " + standbyServer, new HaMessage(HaMessage.MESSAGE_HA_COMMAND_IN_PROGRESS));
        }
    }

    /**
     * Registers a new connection from the supplied standby server with the
     * local active server.  If the configuration is full, an old entry may be
     * replaced by the new standby.
     *
     * @param standbyServer The standby HA server that is connecting
     * @param conn The connection to the standby server that has been
     * established
     * @param ois This is the Input Stream for the supplied socket connection
     * @param oos This is the Output Stream for the supplied socket connection
     */
    private void _connectServerAsStandby(HAServerInfo standbyServer, Socket conn, ObjectInputStream ois, ObjectOutputStream oos) throws HaConnectionException {
        if (!isActive.get()) {
            // The local server is a standby.
            throw new HaConnectionException("Local server is a standby instead of an active HA server: " + standbyServer, new HaMessage(HaMessage.MESSAGE_ACTIVE_IS_STANDBY_INSTEAD));
        }

        // Grab all of the standby servers and run some checks on what is going on
        final List<HAServerInfo> alternateServers = new ArrayList<HAServerInfo>(Arrays.asList(getAlternateHAServersAsArray()));
        final int maxConnections = getMaxNumberConnections();
        if (alternateServers.contains(standbyServer)) {
            // This config entry already exists; fail if it is still connected
            if (isConnectionRunning(standbyServer)) {
                throw new HaConnectionException("Local server already has an open connection with the standby server: " + standbyServer, new HaMessage(HaMessage.MESSAGE_ACTIVE_ALREADY_CONNECTED));
            }
        }

        // A server not yet configured is refused only while a connection is open. With the list
        // empty, a new standby is accepted and may replace a stored entry below.
        if ((!alternateServers.contains(standbyServer)) && haConnectionList.size() >= maxConnections) {
            // Check how many connections we already have open.
            throw new HaConnectionException("Local server already has too many open standby connections to create a new one with " + standbyServer, new HaMessage(HaMessage.MESSAGE_ACTIVE_TOO_MANY_STANDBYS));
        }
        // else, we are still under the max connections

        // Figure out if we need to replace an old entry; prefer one in state
        // 0, otherwise one in state 2
        if (alternateServers.size() >= maxConnections) {
            // If no entry qualifies for removal, nothing is deleted, and the configuration ends up
            // with more entries than maxConnections.
            HAServerInfo servInf;
            HAServerInfo removeConfig = null;
            Iterator<HAServerInfo> iter = alternateServers.iterator();
            while (iter.hasNext()) {
                servInf = iter.next();

                // Don't remove the current server!
                if (servInf.equals(standbyServer)) {
                    continue;
                }

                // An entry in state 0 is removed first. Otherwise the first entry in state 2 is
                // used, and entries in state 1 are never removed. With entries [A state 2, B state
                // 0], B is removed.
                if (servInf.getHaState() == 0) {
                    removeConfig = servInf;
                    break;
                }

                if ((null == removeConfig) && (servInf.getHaState() == 2)) {
                    removeConfig = servInf;
                }
            }

            // Now clear out this entry if we have one
            if (removeConfig != null) {
                try {
                    HaDBCmdHandler.deleteHaConfig(removeConfig);
                } catch (CSMDBException ex) {
                    // We were unable to remove the config from the database.
                    // We will send back a database connection error to the
                    // server.
                    RMLog.log.exception(this, "connectServerAsActive():deleteHaConfig():" + removeConfig, ex);
                    throw new HaConnectionException("connectServerAsActive(): Local server unable to remove connection with " + removeConfig + " in order to create a new HA config with the standby " + standbyServer, new HaMessage(HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE));
                }

                // Lastly, make sure that we remove the old entry from the lists
                alternateHAServers.remove(removeConfig);
                // The map entry is dropped only after the database delete succeeds. On failure
                // both the map and the database still hold the old entry.
                alternateServers.remove(removeConfig);

                // Let the user know that the old server was replaced
                RMLog.log.message(this, "connectServerAsActive()", "IWNR3088I", new String[] { localHostName, removeConfig.toString(), standbyServer.getServerHostName() });
            }
        }

        // Add the standby to both DB and our list if it is new
        if (!alternateServers.contains(standbyServer)) {
            try {
                HaDBCmdHandler.createHaConfig(standbyServer);
                alternateHAServers.put(standbyServer, standbyServer);
            } catch (CSMDBException ex) {
                // We were unable to add the config to the database.  We will
                // send back a database connection error to the server.
                RMLog.log.exception(this, "connectServerAsActive():createHaConfig()", ex);
                throw new HaConnectionException("Local server unable to insert active into database: " + standbyServer, new HaMessage(HaMessage.MESSAGE_HA_DATABASE_UPDATE_FAILURE), ex);
            }
        }

        // All of the stuff is clear; send back a message indicating that
        // everything was successful
        try {
            // The acknowledgement is sent only after the configuration is stored. If the write
            // fails, the new entry stays in the database and the map, but no connection manager is
            // added.
            oos.writeObject(new HaMessage(HaMessage.MESSAGE_ACTIVE_ALLOW_STANDBY));
            oos.flush();
            // reset() clears the stream's table of already-written objects, so later writes send
            // objects in full instead of back-references.
            oos.reset();
        } catch (IOException ex) {
            RMLog.log.exception(this, "connectServerAsActive():write resp", ex);
            throw new HaConnectionException("connectServerAsStandby(): Unable to send response message to " + standbyServer + ": " + ex.getMessage(), new HaMessage(HaMessage.MESSAGE_CONNECTION_WRITE_FAILURE), ex);
        }

        // Now create the connection on our end and add it.
        final HaConnectionMgr connMgr = haMgr.connMgrFactory(standbyServer, true, conn, ois, oos, buildHaSyncMgr(isActive.get()));
        // true creates this side of the connection as the active.
        addHaConnectionManagerToList(connMgr);
        return;
    }

    /**
     * The local server's host name.
     */
    final public String getLocalHostName() {
        return localHostName;
    }

    /**
     * The local server's IP address.
     */
    final public String getLocalIpAddress() {
        return localIpAddress;
    }

    /**
     * Sends an event to the GUI stating that we just updated the HA status
     *
     * @param activeInfo The Active server
     */
    public void sendHaStatusEvent(HAServerInfo activeInfo) {
        try {
            // true marks this event as a status update, unlike the state-change and takeover
            // events, which pass false.
            HaOverviewEvent evt = new HaOverviewEvent(localHostName, localIpAddress, isActive(), true, new HAServerInfo(activeInfo), null);
            RMLog.log.info(this, "haTakeover", new StringBuffer("Raising HA event for ").append(activeInfo).append(": ").append(evt.toString()).toString());
            EventService.postEvent(evt);
        } catch (Throwable ex) {
            // A failed event is only logged
            RMLog.log.exception(this, "sendHaStatusEvent()", ex);
        }
    }

    /**
     * Tracks whether the local server can process updates and lets threads
     * wait until it can.
     */
    private static final class ProcessUpdatesWaiter {
        /** Indicates whether or not we can process updates right now. */
        private AtomicBoolean canProcessUpdates;

        /** Used to wait until updates can be processed again */
        private final Object waitLock;

        /**
         * Instantiates an initially running process updater
         */
        ProcessUpdatesWaiter() {
            canProcessUpdates = new AtomicBoolean(true);
            waitLock = new Object();
        }


        /**
         * Returns <code>canProcessUpdates</code> indicating whether or not the
         * local server can process updates at this very moment in time.
         */
        public final boolean canProcessUpdates() {
            return canProcessUpdates.get();
        }

        /**
         * Enables or disables whether or not the local can process local
         * updates.
         */
        public final void setCanProcessUpdates(boolean canProcessUpdates) {
            // Grab the previous value and set the flag
            final boolean prevVal = this.canProcessUpdates.getAndSet(canProcessUpdates);

            // getAndSet reads and writes in one atomic step, so only one caller sees a given
            // false-to-true change. CSM's takeover initialization therefore runs once per
            // re-enable, never when the value is already true, and never when disabling.
            if (!prevVal && canProcessUpdates) {
                // We went from a state where we couldn't process updates to
                // being able to; let CSM initialize for the takeover.
                CSM.getCSM().haStandbyTakeoverInitialize();
            }

            if (canProcessUpdates) {
                // Wake up any threads waiting to process updates
                synchronized (waitLock) {
                    // notifyAll must run while holding waitLock's monitor, or the JVM throws
                    // IllegalMonitorStateException.
                    waitLock.notifyAll();
                }
            }
        }

        /**
         * If the local server can't process updates, then this waits until it
         * can to continue, checking again every second.
         */
        public final void waitForCanProcessUpdates() {
            while (!canProcessUpdates.get()) {
                try {
                    synchronized (waitLock) {
                        // The flag is changed outside waitLock, so a notifyAll can land between
                        // the check above and this wait. The one-second timeout limits such a
                        // missed wake-up to about a second before the flag is read again.
                        waitLock.wait(1000);
                    }
                } catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupt status and the loop
                    // goes on, so an interrupt never ends the wait; only the flag turning true
                    // does.
                    RMLog.log.exception(this, "waitForCanProcessUpdates()", e);
                }
            }
        }
    }
}
