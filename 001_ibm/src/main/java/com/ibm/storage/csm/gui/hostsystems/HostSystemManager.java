package com.ibm.storage.csm.gui.hostsystems;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.connections.ConnectionStatusListener;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.ZOSIdentifier;
import com.ibm.csm.common.connections.ZOSSysplex;
import com.ibm.csm.common.connections.ZOSSystem;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.messages.MessageProvider;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.tasks.AddHostSystemCommand;
import com.ibm.storage.csm.gui.tasks.RemoveHostSystemCommand;
import com.ibm.storage.csm.gui.tasks.RemoveSessionAssociationCommand;
import com.ibm.storage.csm.gui.tasks.SetHostSystemActivationCommand;
import com.ibm.storage.csm.gui.tasks.UpdateHostSystemCommand;
import com.ibm.storage.csm.gui.util.XMLUtils;
import com.ibm.storage.csm.system.CSMSystem;
import com.ibm.storage.csm.system.HAStatusHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 *  HostSystemManager contains host system connections and deals with connections events.
 *
 */
public class HostSystemManager implements ConnectionStatusListener{

    /** String specifying that there are no host systems associated with a particular replicator. **/
    public static final String hostSystemsStatusNone = "None";
    /* The client required for CSMService interaction */
    private InternalClient client = null;

    //Logging
    private Logger logger = LoggerFactory.getLogger("ServletLogger", HostSystemManager.class);

    /** Host System Connections. */
    private Hashtable<String, HostSystemConnection> hostSystemConnections =
        new Hashtable<String, HostSystemConnection>();

    /** Most recent connection events that the HostSystemManager has updated its connections for **/
    private long lastConnectionEventUpdate = 0;

    /** ZOS identifiers (sysplex or systems) **/
    private HashMap<ZOSIdentifier, HashSet<ZOSSystem>> zosIdentifiers;

    private static final Object ZOSIndentifierLock = new Object();

    /** Constants **/
    public static final int LOCAL_HOST_STATUS_INDEX = 0;
    /**
     * These are the positions of the local and remote status in the array returned by
     * getHostSystemStatus.
     */
    public static final int REMOTE_HOST_STATUS_INDEX = 1;

    /**
     * Constructor
     */
    public HostSystemManager(){
        zosIdentifiers = new HashMap<ZOSIdentifier, HashSet<ZOSSystem>>();
    }

    /**
     * Constructor specified with a client
     * @param client for interacting with CSMService and getting updates
     */
    public HostSystemManager(CSMClient client){
        this.client = client;
        zosIdentifiers = new HashMap<ZOSIdentifier, HashSet<ZOSSystem>>();
    }

    /**
     * Initializes and prepares the HostSystemManager for use
     */
    public void initialize() {
        registerListeners();
        discoverHostSystems();
    }

    /**
     * Retrieves a client required for CSMService interaction.
     * @return a CSMClient
     */
    private InternalClient getClient() {
        String METHOD = "getClient";

        // A manager built without a client gets one lazily from the default connection. Once
        // assigned, initialize registers this listener and runs a discovery. The nested getClient
        // calls then see a non-null client, so this block does not run again.
        if(client == null){
            //Attempt to re-aquire a client
            CSMConnectionAgent csmagent =
                (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();

            if (csmagent.isConnected()) {
                client = csmagent.getCSMClient();
                initialize();
            }
        }
        // When the default connection is not connected, the client stays null and null is
        // returned.
        if(client == null)
            logger.debug(METHOD, "client is still null");
        return client;
    }

    /**
     * Registers event listeners for incoming events.
     */
    private void registerListeners() {
        try {
            // Any failure, including a null client, is logged and swallowed, so initialize goes on
            // to discovery.
            getClient().getConnectionService().addConnectionStatusListener(this);
        } catch(Exception e) {
            logger.error("registerListeners", "Registration failed", e);
        }
    }

    /**
     * Queries for host system connections and populates the hostSystemConnections Hashtable.
     */
    public void discoverHostSystems(){

        String METHOD = "discoverHostSystems";

        ConnectionService connService = getClient().getConnectionService();
        Collection<ConnectionResult> connectionResults = null;

        // Discovery holds the table lock for the whole query, so events that arrive meanwhile wait
        // and are then judged against the new lastConnectionEventUpdate.
        synchronized (hostSystemConnections) {

            //Query CSM for host system connections
            try{
                connectionResults = connService.getAll();
            }catch(CSMException e){
                logger.error("discoverHostSystems", "Discovery failed", e);
                // On failure the existing table, lastConnectionEventUpdate and zOS identifiers are
                // all left as they were.
                return;
            }

            // Create a new hash table in case we get an exception between clearing the original
            // hash table and populating it again
            Hashtable<String, HostSystemConnection> tempConnections =
                new Hashtable<String, HostSystemConnection>();

            // With no connections this stays 0, so any positive event number is then applied
            // incrementally.
            long tempLastUpdate = 0;

            for(ConnectionResult connectionResult : connectionResults) {
                long updateTime = connectionResult.getBaseDate().getTime();

                if (updateTime > tempLastUpdate) {
                    tempLastUpdate = updateTime;
                }

                HostSystemConnection hostConnection =
                    new HostSystemConnection(
                            connectionResult.getConnection(),
                            connectionResult.getAssociatedSessions());

                // Results with a duplicate ID overwrite earlier ones, so the last result wins.
                tempConnections.put(hostConnection.getID(), hostConnection);

                logger.info(METHOD,
                        "\t" + hostConnection.getHostName()
                        + "-> " + hostConnection.getStatusAsString());
            }

            // Handle events that have come in after this event.
            lastConnectionEventUpdate = tempLastUpdate;

            // Remove the old list and re-populate
            hostSystemConnections.clear();
            // An empty result set leaves the table empty rather than unchanged.
            hostSystemConnections.putAll(tempConnections);
        }

        //update sysplex and system mapping
        updateZOSIdentifiers();


        logger.info(METHOD, "Found " + connectionResults.size() + " host systems connections");

    }

    /**
     * Retrieves the HostSystemConnection with the specified ID.
     * @param id of the host system connection to retrieve
     * @return the HostSystemConnection with the specified ID
     */
    public HostSystemConnection getHostSystem(String id){
        return hostSystemConnections.get(id);
    }

    /**
     * Retrieves an XML formatted String containing all the host system connections in
     * hostSystemConnections.
     * @param locale The locale of the requester/user
     * @return an XML formatted String containing all the host system connections in
     *      hostSystemConnections
     */
    public String getHostSystemConnectionsAsXML(Locale locale) {
        StringBuilder xml = new StringBuilder();

        String localServerName = CSMSystem.getInstance().getCachedLocalCSMServerHostname();

        // Server and RemoteServer are written as empty elements that carry only a name attribute,
        // ahead of the HostSystems list.
        xml.append(XMLUtils.createOpenTag("Server", new String[]{"name", localServerName}));
        xml.append(XMLUtils.createCloseTag("Server"));

        String remoteServerName = HAStatusHandler.getRemoteServerName();

        xml.append(XMLUtils.createOpenTag("RemoteServer", new String[]{"name", remoteServerName}));
        xml.append(XMLUtils.createCloseTag("RemoteServer"));

        xml.append(XMLUtils.createOpenTag("HostSystems"));

        // Iterating a Hashtable view is not covered by the table's own per-call locking, so the
        // table is locked for the whole loop.
        synchronized (hostSystemConnections) {
            //Retrieving values from local hashtable so that they dont need to be re-discoverd
            Collection<HostSystemConnection> connections = hostSystemConnections.values();
            for (HostSystemConnection connection : connections) {
                xml.append(connection.toXML(locale));
            }
        }

        xml.append(XMLUtils.createCloseTag("HostSystems"));

        return xml.toString();
    }

    /**
     *@return String array containing the status of the local and remote server connections                                           .
     *      The String array is structly as follows:
     *          index 0: local host system connections status
     *          index 1: remote host system connections status
     */
    public String[] getHostSystemStatus() {
        // Start with the optimistic values and knock them down. If it is disconnected
        // we report disconnected.
        String localHostStatus = ConnectionStatus.Connected.toString();
        boolean localHasConnecting = false;
        boolean localHasUnknown = false;
        boolean localHasDegraded = false;

        String remoteHostStatus = ConnectionStatus.Connected.toString();
        boolean remoteHasConnecting = false;
        boolean remoteHasUnknown = false;
        boolean remoteHasDegraded = false;

        int localSize;
        int remoteSize;

        synchronized (hostSystemConnections) {
            Collection<HostSystemConnection> connections = hostSystemConnections.values();

            localSize = connections.size();
            remoteSize = localSize;

            for (HostSystemConnection connection : connections) {
                String status = connection.getStatusAsString();
                String remoteStatus = connection.getRemoteStatus();
                // equals is called on both status strings, so each connection must report non-null
                // local and remote status. A Disconnected entry settles the overall status and can
                // never be overridden below.
                if (status.equals(ConnectionStatus.Disconnected.toString())) {
                    localHostStatus = ConnectionStatus.Disconnected.toString();
                } else if (status.equals(ConnectionStatus.Connecting.toString())) {
                    localHasConnecting = true;
                } else if (status.equals(ConnectionStatus.Unknown.toString())) {
                    localHasUnknown = true;
                } else if (status.equals(ConnectionStatus.Degraded.toString())) {
                    localHasDegraded = true;
                } else if (status.equals(ConnectionStatus.Inactive.toString())) {
                    // Inactive connections are excluded from the count. If every connection is
                    // Inactive, or there are none, the status becomes "None".
                    localSize--;
                }

                if (remoteStatus.equals(ConnectionStatus.Disconnected.toString())) {
                    remoteHostStatus = ConnectionStatus.Disconnected.toString();
                } else if (remoteStatus.equals(ConnectionStatus.Connecting.toString())) {
                    remoteHasConnecting = true;
                } else if (remoteStatus.equals(ConnectionStatus.Unknown.toString())) {
                    remoteHasUnknown = true;
                } else if (remoteStatus.equals(ConnectionStatus.Degraded.toString())) {
                    remoteHasDegraded = true;
                } else if (remoteStatus.equals(ConnectionStatus.Inactive.toString())) {
                    remoteSize--;
                }

            }

            if (localSize == 0) {
                localHostStatus = hostSystemsStatusNone;
            }
            if (remoteSize == 0) {
                remoteHostStatus = hostSystemsStatusNone;
            }

        }

        // Precedence when nothing is Disconnected is Unknown, then Connecting, then Degraded, then
        // Connected. For example, three connections that are Inactive, Degraded and Connected give
        // a size of 2 and the status Degraded. Adding one Unknown entry would make the result
        // Unknown.
        if (localSize > 0) {
            if (localHasUnknown && !localHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                localHostStatus = ConnectionStatus.Unknown.toString();
            } else if (localHasConnecting && !localHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                localHostStatus = ConnectionStatus.Connecting.toString();
            } else if (localHasDegraded && !localHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                localHostStatus = ConnectionStatus.Degraded.toString();
            }
        }

        if (remoteSize > 0) {
            if (remoteHasUnknown && !remoteHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                remoteHostStatus = ConnectionStatus.Unknown.toString();
            } else if (remoteHasConnecting && !remoteHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                remoteHostStatus = ConnectionStatus.Connecting.toString();
            } else if (remoteHasDegraded && !remoteHostStatus.equals(ConnectionStatus.Disconnected.toString())) {
                remoteHostStatus = ConnectionStatus.Degraded.toString();
            }
        }

        return new String[]{localHostStatus, remoteHostStatus};
    }


    public String addHostSystem(ClientProcessor client, String type, String ip, String port, String username,
            String password, String certFile) {
        AddHostSystemCommand command = new AddHostSystemCommand(type, ip, port, username, password, certFile);
        command.setUser(client);
        // The change is queued as a task on the task manager and not performed here. The returned
        // string is what addTask returns. The other host system actions below follow the same
        // pattern.
        return CSMSystem.getTaskManager().addTask(command);
    }

    public String removeHostSystem(ClientProcessor client, String id, String ip, String port) {
        RemoveHostSystemCommand command = new RemoveHostSystemCommand(id, ip, port);
        command.setUser(client);
        return CSMSystem.getTaskManager().addTask(command);
    }

    public String setHostSystemActivation(ClientProcessor client, String id, String ip, String port, String isEnabled) {
        SetHostSystemActivationCommand command = new SetHostSystemActivationCommand(id, ip, port, isEnabled);
        command.setUser(client);
        return CSMSystem.getTaskManager().addTask(command);
    }

    public GUIXMLResult checkRemoveSessionAssociationCommand(ClientProcessor cp, String idString, String ip, String portString, String sessionName){
        // new Integer(String) throws NumberFormatException for non-numeric input.
        int id = new Integer(idString);
        int port = new Integer(portString);
        CheckCmdResult result = null;
        // createUnresolved does no name lookup. The port must lie in 0 to 65535, otherwise
        // IllegalArgumentException is thrown.
        OpenSwapConnection openSwapConn = new OpenSwapConnection(InetSocketAddress.createUnresolved(ip, port));
        openSwapConn.setID(id);
        try{
            result = getClient().getConnectionService().checkRemoveSession(openSwapConn, sessionName);
        }catch(CSMException e){
            logger.error("checkRemoveSessionAssociationCommand", e.getMessage(), e);
            result = new CheckCmdResult("IWNG9998E", new String[0]);
        }

        GUIXMLResult xmlResult = new GUIXMLResult(result);

        String commandResultMessage = "";

        CmdPrompt[] commandPrompts = result.getCmdPrompts();

        // With no prompts, the XML data is an empty string.
        if (commandPrompts != null && commandPrompts.length != 0) {
            for (int i = 0; i < commandPrompts.length; i++) {
                commandResultMessage += "<commandResultMessage ";
                commandResultMessage += "helpurl=\""+MessageProvider.getHelpURL(commandPrompts[i].getMsgKey())+"\" ";
                commandResultMessage += "id=\""+commandPrompts[i].getMsgKey()+"\" ";
                // Prompt types 0 to 3 map to the attribute values below. Any other value is only
                // logged, and its element is written without a prompttype attribute.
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
                // The prompt text is localized with the requesting client's locale, using the
                // message key and its inserts.
                String message = MessageProvider.getMessage(commandPrompts[i].getMsgKey(),commandPrompts[i].getInserts(), cp.getLocale());
                commandResultMessage += message;
                commandResultMessage += "</commandResultMessage>";
            }
        }
        xmlResult.setXMLData(commandResultMessage);

        return xmlResult;
    }

    public GUIXMLResult checkRemoveHostSystemCommand(ClientProcessor cp, String idString) {
        StringBuilder xml = new StringBuilder();
        HostSystemConnection connection = getHostSystem(idString);
        GUIXMLResult result = new GUIXMLResult( new CmdResult("IWNR7019I", new String[]{idString}) );
        xml.append(XMLUtils.createOpenTag("hostSystem", new String[] { "id", idString }));

        // An unknown ID still returns the IWNR7019I result, with an empty hostSystem element.
        if( connection != null ) {
            // Get a Collection of HS sessions whose zOS association is not redundant.
            Collection<String> sessions = CSMSystem.getInstance().getSessionHandler().
                         getHSSessionsWithNonRedundantZOSAssociation(connection.getSystemName(),connection.getSysplexName());

            // Each session is written as an empty session element that carries only its name.
            for (String session : sessions) {
                xml.append(XMLUtils.createOpenTag("session", new String[] { "name", session }));
                xml.append(XMLUtils.createCloseTag("session"));
            }
       }
       xml.append(XMLUtils.createCloseTag("hostSystem"));
       result.setXMLData(xml.toString());

       return result;
    }

    public String removeSessionAssociation(ClientProcessor client, String id, String ip, String port, String session) {
        RemoveSessionAssociationCommand command = new RemoveSessionAssociationCommand(id, ip, port, session);
        command.setUser(client);
        return CSMSystem.getTaskManager().addTask(command);
    }

    public String updateHostSystem(ClientProcessor client, String type, String id, String ip, String port,
            String username, String password, String certFile, boolean onlyCertChange) {
        UpdateHostSystemCommand command = new UpdateHostSystemCommand(type, id, ip, port, username, password, certFile, onlyCertChange);
        command.setUser(client);
        return CSMSystem.getTaskManager().addTask(command);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void statusEvent(ConnectionStatusEvent event) {
        // Status and removal events share one handler. The event's remove flag decides whether
        // entries are replaced or dropped.
        handleEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void connectionRemoved(ConnectionStatusEvent event) {
        handleEvent(event);
    }

    /**
     * Handle the event. Checks the eventNumber versus the last and acts appropriately. If the
     * event is not newer than the last one then we do a new query for host systems. If the
     * event is newer then we update the local connections.
     *
     * @param event the event to handle
     */
    private void handleEvent(ConnectionStatusEvent event) {
        String METHOD = "handleEvent";

        Collection<ConnectionResult> connectionResults =  event.getChangedConnectionInformation();
        long eventTime = event.getEventNumber();
        boolean isRemove = event.getIsConnectionRemoveEvent();

        List<String> traceLines = new ArrayList<String>();

        synchronized (hostSystemConnections) {
            // Only an event numbered strictly above the last applied update is merged into the
            // table. An equal or older number is treated as stale and triggers a full rediscovery.
            // The same field also holds the largest base date, in milliseconds, taken from the
            // last discovery.
            if (eventTime > lastConnectionEventUpdate) {
                lastConnectionEventUpdate = eventTime;
                boolean forceDiscover = false;
                for(ConnectionResult connectionResult : connectionResults){

                    HostSystemConnection hostSystemConnection =
                        new HostSystemConnection(
                                connectionResult.getConnection(),
                                connectionResult.getAssociatedSessions());

                    // If it is remove then we need to remove the connection. We got
                    // here if it is the next event.
                    if (isRemove) {
                        // A remove event drops the ID whether or not it is present.
                        // Hashtable.remove on a missing key leaves the table unchanged.
                        hostSystemConnections.remove(hostSystemConnection.getID());
                    } else if (hostSystemConnections.containsKey(hostSystemConnection.getID())) {
                        hostSystemConnections.put(hostSystemConnection.getID(), hostSystemConnection);
                    } else {
                        traceLines.add("Got an event for a host system the GUI doesn't know about"
                                + " lastConnectionEventUpdate: " + lastConnectionEventUpdate
                                + " eventTime: " + eventTime
                                + " isRemove: " + isRemove);

                        forceDiscover = true;
                    }

                    traceLines.add("\t ID: " + hostSystemConnection.getID()
                            + " host: " + hostSystemConnection.getHostName()
                            + " Status->local: " + hostSystemConnection.getStatusAsString()
                            + " remote: " + hostSystemConnection.getRemoteStatus()
                            + " eventTime: " + eventTime
                            + " isRemove: " + isRemove);
                }

                // An update for an ID not yet in the table is not added directly. The whole table
                // is reloaded once, after the loop, which also resets lastConnectionEventUpdate to
                // the newest base date and replaces the value set above.
                if (forceDiscover) {
                    // discoverHostSystems synchronizes on hostSystemConnections again. Java
                    // monitors are reentrant, so calling it while this thread holds the lock does
                    // not block.
                    discoverHostSystems();
                }

                //updates to zos identifiers
                updateZOSIdentifiers();

            } else {
                // The event is not newer than the last update.
                // Do a whole new query to get the most up to date info.
                traceLines.add("Got an event older or equal to the lastConnectionEventUpdate time."
                        + " Doing new query."
                        + " lastConnectionEventUpdate: " + lastConnectionEventUpdate
                        + " eventTime: " + eventTime
                        + " isRemove: " + isRemove);
                discoverHostSystems();
            }
        }

        // Trace lines are gathered inside the lock and written only after it is released, so
        // logging never holds up other readers of the table.
        for(String line : traceLines) {
            logger.info(METHOD, line);

        }
    }

    /**
     * Performs required cleanup by removing the connection status listener.
     */
    public void shutdown() {
        String METHOD = "shutdown";
        // If no client was held, getClient may acquire one and run initialize, which registers
        // this listener, just before it is removed here.
        InternalClient client = getClient();
        if (client != null) {
            try {
                client.getConnectionService().removeConnectionStatusListener(this);
            } catch (CSMException e) {
                logger.error(METHOD, "Remove Connection Status Listener failed",e);
            } catch (Exception e) {
                logger.error(METHOD,
                        "Attempted to remove ConnectionStatusListener but got an exception.",e);
            }
        } else {
            logger.debug(METHOD, "Cannot continue because client is null.");
        }

    }

    /**
     * Retrieves an XML formatted String containing the connected host systems types.
     * @return an XML formatted String containing the following information:
     *      -<b>aixConnected</b>: true if an AIX host system is target of a connection that is
     *                   currently connected or degraded.
     *      -<b>zosIPConnected</b>: true if an zOS over IP host system is target of a connection that is
     *                      currently connected or degraded.
     *      -<b>zosNativeConnected</b>: true if an zOS native host system is target of a connection that
     *                          is currently connected or degraded.
     */
    public GUIXMLResult getConnectedHostSystemTypes() {

        StringBuilder xml = new StringBuilder();

        boolean aixConnected = false;
        boolean zosIPConnected = false;
        boolean zosNativeConnected = false;

        synchronized (hostSystemConnections) {
        for (String key : hostSystemConnections.keySet()) {
            HostSystemConnection hc = hostSystemConnections.get(key);
            // Only Connected or Degraded connections count toward a type.
            if( ConnectionStatus.Connected.toString().equals(hc.getStatusAsString())
                 || ConnectionStatus.Degraded.toString().equals(hc.getStatusAsString())){
                String type = hc.getType();

                // Type strings must match exactly. Any other type sets none of the three flags.
                if( "AIX".equals(type))
                    aixConnected = true;
                else if ("ZOS_IP".equals(type))
                    zosIPConnected = true;
                else if ("ZOS_NATIVE".equals(type))
                    zosNativeConnected = true;
            }
        }
        }

        xml.append(XMLUtils.createOpenTag("connectedHostSystemTypes",new String[]{
                    "aixConnected", String.valueOf(aixConnected),
                    "zosIPConnected", String.valueOf(zosIPConnected),
                    "zosNativeConnected", String.valueOf(zosNativeConnected)}));

        xml.append(XMLUtils.createCloseTag("connectedHostSystemTypes"));

        GUIXMLResult result = new GUIXMLResult("IWNG6024I",new String[]{});
        result.setXMLData(xml.toString());
        return result;
    }

    /**
     * Queries CSMService for the current system and system/sysplex mapping and updates the
     * zosIdentifiers HashMap.
     */
    private void updateZOSIdentifiers(){
        // This is called both with and without the hostSystemConnections lock held, and it takes
        // only ZOSIndentifierLock itself.
        String METHOD = "updateZOSIdentifiers";

        ConnectionService connService = getClient().getConnectionService();

        try{
            ConnectionResult res = connService.getAllZosIdentifiers();
                // The lock is static, so it is shared by every HostSystemManager instance.
                synchronized(ZOSIndentifierLock){
                    // A null map keeps the previous identifiers. The map reference is replaced,
                    // never changed in place, so copies handed out earlier keep the old contents.
                    HashMap<ZOSIdentifier, HashSet<ZOSSystem>> tmp = res.getZosIdentifierMap();
                    if(tmp != null)
                        zosIdentifiers = tmp;
                }
        }catch(CSMException csme){
            logger.error(METHOD, "Unable to update ZOS Identifiers", csme);
        }
    }

    /**
     * Retrieves the zosIdentifiers HashMap.
     * @return a HashMap of sysplexes and systems
     */
    public HashMap<ZOSIdentifier, HashSet<ZOSSystem>> getZosIdentifers(){
        synchronized(ZOSIndentifierLock){
            // This is a shallow copy: callers get their own map, but the HashSet values are the
            // same instances held here.
            return new HashMap<ZOSIdentifier, HashSet<ZOSSystem>>(zosIdentifiers);
        }
    }

    /**
     * Determines if there are multiple host system entries for given zos identifier.
     * @param identifier of a sysplex or system
     * @return true if two or more host entries refer to the zos identifier, false,
     *              otherwise.
     */
    public boolean isZOSIdentifierRedundant(ZOSIdentifier identifier){
        int count = 0;

        synchronized (hostSystemConnections) {
            Collection<HostSystemConnection> hostConnections = hostSystemConnections.values();

            for(HostSystemConnection connection : hostConnections){
                // Connections are matched by system name for a ZOSSystem and by sysplex name for a
                // ZOSSysplex. Any other identifier, or null, counts nothing and yields false.
                if(identifier instanceof ZOSSystem){
                    String systemName = connection.getSystemName();
                    if(systemName!=null){
                        if((systemName).equals(identifier.getName()))
                            count++;
                    }
                }
                else if (identifier instanceof ZOSSysplex){
                    String sysplexName = connection.getSysplexName();
                    if(sysplexName != null){
                        if((sysplexName).equals(identifier.getName()))
                            count++;
                    }
                }
            }
            // Redundant means at least two entries. A single matching host gives false.
            return (count>1);
        }
    }
}
