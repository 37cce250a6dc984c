package com.ibm.storage.ess.ni.application;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIGuiProtocols;
import com.ibm.storage.ess.ni.client.extensions.services.NI1750ServicesHolder;
import com.ibm.storage.ess.ni.client.extensions.services.NI2105ServicesHolder;
import com.ibm.storage.ess.ni.client.extensions.services.NI2107ServicesHolder;
import com.ibm.storage.ess.ni.client.extensions.services.NIServicesHolder;
import com.ibm.storage.ess.ni.client.services.NIEventExecutor;
import com.ibm.storage.ess.ni.client.services.NIEventServiceImpl;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.communication.connection.NIConnectionFactory;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClient;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClientImpl;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.services.NIAsyncPPRCService;
import com.ibm.storage.ess.ni.services.NIBeaconService;
import com.ibm.storage.ess.ni.services.NICLService;
import com.ibm.storage.ess.ni.services.NICloudProviderService;
import com.ibm.storage.ess.ni.services.NICodeLoadService;
import com.ibm.storage.ess.ni.services.NIConfigHMCFirewallService;
import com.ibm.storage.ess.ni.services.NIConfigurationRecoveryService;
import com.ibm.storage.ess.ni.services.NICopyCommonService;
import com.ibm.storage.ess.ni.services.NIDeadlockRecoveryKeyService;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.services.NIEnterpriseService;
import com.ibm.storage.ess.ni.services.NIEventService;
import com.ibm.storage.ess.ni.services.NIFRURepairService;
import com.ibm.storage.ess.ni.services.NIFastCCWService;
import com.ibm.storage.ess.ni.services.NIFileManagementService;
import com.ibm.storage.ess.ni.services.NIFlashCopyService;
import com.ibm.storage.ess.ni.services.NIHostConfigurationService;
import com.ibm.storage.ess.ni.services.NIInitialConfigurationService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIMArrayConfigService;
import com.ibm.storage.ess.ni.services.NIOfflineDomainService;
import com.ibm.storage.ess.ni.services.NIPPRCService;
import com.ibm.storage.ess.ni.services.NIPerformanceService;
import com.ibm.storage.ess.ni.services.NIPersistentDataService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIProblemLogService;
import com.ibm.storage.ess.ni.services.NISafeguardedCopyService;
import com.ibm.storage.ess.ni.services.NISecurityService;
import com.ibm.storage.ess.ni.services.NISessionService;
import com.ibm.storage.ess.ni.services.NISyslogConfigurationService;
import com.ibm.storage.ess.ni.services.NISystemEventService;
import com.ibm.storage.ess.ni.services.NITraceService;

import java.net.InetAddress;
import java.security.Security;

/**
 * This class provides interface to access the ds8000 servers.
 * 
 */
public class NIServices
{
    // The following are all available return/connection status values.
    public static final int CONNECTION_SUCCESSFUL = 0;
    public static final int CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY = 1;
    public static final int CONNECTION_FAILED = 3;
    
    public static final int PORT_1750 = 1750;
    public static final int PORT_1751 = 1751;
    public static final int PORT_1752 = 1752;
    public static final int PORT_DEFAULT = -1;

    /**
     * Connection failed because one or both of the server's peers did not match the peers specified.
     */
    public static final int CONNECTION_FAILED_INVALID_PEERS = 4;

    /**
     * Connected to server1 only, can't validate server2.
     */
    public static final int CONNECTED_TO_SERVER_ONE_ONLY_UNABLE_TO_VALIDATE_SERVER_TWO = 6;

    /**
     * Connected but key exch failed - low level JRE was used
     */
    public static final int CONNECTED_FAILD_LOW_LEVEL_JRE = 7;
    
    /**
     * Connection failed cause invalid port was used on connect
     */
    public static final int CONNECTION_FAILED_INVALID_PORT = 8;

    public static final int CONNECTION_TYPE_NOT_CONNECTED = 0;
    public static final int CONNECTION_TYPE_2105 = 5;  
    public static final int CONNECTION_TYPE_2107 = 3;
    public static final int CONNECTION_TYPE_1750 = 1;
    public static final int CONNECTION_TYPE_OFFLINE = 10;
    public static final int CONNECTION_TYPE_SIMULATION = 11;
    
  
    private NIServicesInfo serverInfo;

    private static final Logger logger = NILoggerFactory.getLogger(NIServices.class);

    private NIAuthenticationInfo securityInfo; 

    //Communications to be used with 2107+ protocol.
    protected NIReliableCommunicationsClient commClient2107;

    //Communications to be used with 2105 (aka XCIM) protocol.
    protected NICommunicationClient commClient2105;

    //Holds the connection status
    protected int connected = CONNECTION_FAILED;
    //Holds the connection type (e.g. 2105 or 2107)
    protected int connectionType = CONNECTION_TYPE_NOT_CONNECTED;
    
    //Events
    private NIEventServiceImpl eventService2105;
    
    private com.ibm.storage.ess.ni.client.extensions.services.event.NIEventServiceImpl eventService2107;
    private InetAddress revertToAddress = null;
    public static final String CLIENT_UNKNOWN = "Unknown";
    public static final String CLIENT_DSCIM = "DSCIM";
    public static final String CLIENT_DSCLI = "DSCLI";
    public static final String CLIENT_DSGUI = "DSGUI";
    public static final String CLIENT_TPC = "SC";
    public static final String CLIENT_TPCR = "CSM";
    public static final String CLIENT_AEM = "AEM";
    public static final String CLIENT_BEACON = "BEACON";
    public static final String CLIENT_SLDT = "HMTU";
    public static final String CLIENT_PAU = "PAU";
    public static final String CLIENT_API = "API";
    private int port = PORT_DEFAULT;
    private NIGuiProtocols guiProtocol = NIGuiProtocols.DEFAULT_CONNECTION_INFO;
    
    /**
     * A dummy holder stands in before connecting and after disconnect, so the service getters
     * always have a holder to delegate to.
     */
    protected  NIServicesHolder servicesHolder = NIServicesHolder.getDummyServicesHolder();
    /**
     * Chosen in the constructor. It decides whether connect2107 obtains its client from
     * getDistinctInstance or from getInstance.
     */
    private boolean distinctConnection = false;
    
    /**
     * Constructor to initialize the NIServices.  
     * 
     * @param serverInfo is the serverInfo encapsulating the interface of the server.
     * @param securityInfo is the security information to be used while authenticating.
     */
    public NIServices(NIServicesInfo serverInfo, NIAuthenticationInfo securityInfo)
    {
        this.serverInfo = serverInfo;
        this.securityInfo = securityInfo;
 
    }
    
    public NIServices(NIServicesInfo serverInfo, NIAuthenticationInfo securityInfo, boolean distinctConnection)
    {
    	this(serverInfo, securityInfo);
    	this.distinctConnection = distinctConnection;
    }
    
    /**
     * Initiates a connection.  If there is a failure in the connection, an exception is thrown.
     * 
     * @throws NIUnavailableServerException
     * @throws NIAuthenticationFailureException
     * 
     *@return returns any of the following values to indicate the connection success/failure status:
     *<blockquote>
     *CONNECTION_SUCCESSFUL  <BR>
     *CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY <BR>
     *CONNECTION_FAILED <br>
     *</blockquote>
     */
    public synchronized int connect() throws NIUnavailableServerException, NIAuthenticationFailureException
    {
        // The port field is used unchanged here. It is PORT_DEFAULT unless an earlier port-taking
        // connect call stored another value.
        return connect("Unknown", "Unknown");
    }

    
    /**
     * Passes no revert-to address, so the overload below applies its port checks and then
     * connects.
     */
    public synchronized int connect(String clientName, String clientID, int port) throws NIUnavailableServerException, NIAuthenticationFailureException
    {
    	return connect(clientName, clientID, port, null);
    }
    
    /**
     * Initiates a connection.  If there is a failure in the connection, an exception is thrown.
     * 
     * @throws NIUnavailableServerException
     * @throws NIAuthenticationFailureException
     * 
     *@return returns any of the following values to indicate the connection success/failure status:
     *<blockquote>
     *CONNECTION_SUCCESSFUL  <BR>
     *CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY <BR>
     *CONNECTION_FAILED <br>
     *</blockquote>
     */
    public synchronized int connect(String clientName, String clientID, int port, InetAddress revertToAddress) throws NIUnavailableServerException, NIAuthenticationFailureException {
        // The port checks below need to know whether any configured server address is this host or
        // a loopback address.
        boolean localServer = false;
        InetAddress[] addresses = serverInfo.toArray();
        InetAddress local = null;

        try {
            local = InetAddress.getLocalHost();
        } catch (Exception e) {
            // A failure to resolve the local host only means no server is treated as local.
            logger.error("An error occurred when getting local address. Will skip local socket connection");
            logger.throwable(e);
        }

        for(InetAddress address : addresses) {
            if (local != null && (local.equals(address) || address.isLoopbackAddress())) {
                localServer = true;
                break;
            }
        }
        
        // Only 1750, 1751, 1752, 1718 and PORT_DEFAULT are accepted. Any other value returns
        // CONNECTION_FAILED_INVALID_PORT without touching connection state.
        if (port == PORT_1750 || port == PORT_1751 || port == PORT_DEFAULT || port == 1718 || port == PORT_1752) {
            // port 1752 is only accepted for a local server
            if(port == PORT_1752 && !localServer) {
                return CONNECTION_FAILED_INVALID_PORT;
            }
        } else {
            return CONNECTION_FAILED_INVALID_PORT;
        }
        
        // Strict security mode rejects the legacy port 1750 outright.
        if (NISecurityUtil.isStrictSecurityMode() && port == PORT_1750) {
        	logger.error("You cannot set JVM with strict while setting the legacy port to connect");
        	return CONNECTION_FAILED;
        }
        
        // The port is stored only after it passes validation. It stays in effect for later connect
        // calls that take no port.
        this.port = port;
        return connect(clientName, clientID, revertToAddress);
    }

    // True when only the 2105 (port 1718) connection should be attempted.
    private boolean shouldConnectPort1718Only()
    {
        boolean ret = false;
        if (this.port == 1718)
        {
            ret = true;
        }
        return ret;
    }

    
    /**
     * Initiates a connection.  If there is a failure in the connection, an exception is thrown.
     * 
     * @throws NIUnavailableServerException
     * @throws NIAuthenticationFailureException
     * 
     *@return returns any of the following values to indicate the connection success/failure status:
     *<blockquote>
     *CONNECTION_SUCCESSFUL  <BR>
     *CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY <BR>
     *CONNECTION_FAILED <br>
     *</blockquote>
     */
    public synchronized int connect(String clientName, String clientID) throws NIUnavailableServerException, NIAuthenticationFailureException
    {
    	// Keeps the port stored by an earlier call and passes no revert-to address.
    	return connect(clientName, clientID, null);
    }

    /**
     * Initiates a connection.  If there is a failure in the connection, an exception is thrown.
     * 
     * @throws NIUnavailableServerException
     * @throws NIAuthenticationFailureException
     * 
     *@return returns any of the following values to indicate the connection success/failure status:
     *<blockquote>
     *CONNECTION_SUCCESSFUL  <BR>
     *CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY <BR>
     *CONNECTION_FAILED <br>
     *</blockquote>
     */
    public synchronized int connect(String clientName, String clientID, InetAddress revertToAddress) throws NIUnavailableServerException, NIAuthenticationFailureException
    {
        // A new connection is attempted only from the not-connected state. Otherwise the existing
        // connection is only checked and its status returned.
        if (connectionType == CONNECTION_TYPE_NOT_CONNECTED)
        {
            //Set the system property to support SSL.
        	setSSLv3();

            logger.debug_general("Attempting to connect to a 2107+ server.");
            String cutID = clientID;
            // Client IDs longer than 15 characters are cut. For example, a 20-character ID is sent
            // as its first 15 characters.
            int MAX_LENGTH = 15;
            if(clientID.length() > MAX_LENGTH){
            	cutID = clientID.substring(0, MAX_LENGTH);
            }
            // Port 1718 skips the 2107+ attempt entirely and goes straight to the 2105 connection.
            if(!shouldConnectPort1718Only()) {
                connect2107(clientName, cutID, revertToAddress);
            }
            // connect2107 returns quietly when the server is unavailable, leaving
            // CONNECTION_FAILED, and that triggers this fallback. An authentication failure is
            // thrown instead and skips the fallback. If connect2105 throws, eventService2105 is
            // left unassigned.
            if (connected == CONNECTION_FAILED || shouldConnectPort1718Only()){
            	NIEventServiceImpl nies = new NIEventServiceImpl();
            	NIEventExecutor executor = new NIEventExecutor(nies);
                logger.debug_general("Connection to the 2107+ server failed, now attempting to connect to a 2105 server.");
                connect2105(nies, executor);
               
                this.eventService2105 = nies;
            }

            // The event service gets its transporter before it is started, and only once the 2105
            // connection has succeeded.
            if (connected == CONNECTION_SUCCESSFUL && connectionType == CONNECTION_TYPE_2105)
            {
                 logger.debug_general("Successfuly connected to a 2105 server.");
                
                //To start this as a listening service, we need to set the client we are listening on.
                eventService2105.setCommunicationTransporter(commClient2105);
                //Now we have to start this service.
                eventService2105.start();
                
                servicesHolder = new NI2105ServicesHolder(commClient2105 ,eventService2105); 
            }

            // One-server-only still counts as usable. Simulation uses the 2107 holder, while 1750
            // and offline types use the 1750 holder. Both holders wrap the same 2107+ client.
            if (((connected == CONNECTION_SUCCESSFUL) ||
                    (connected == CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY))
                    && (connectionType == CONNECTION_TYPE_2107 || connectionType == CONNECTION_TYPE_SIMULATION))
            {
                //Create the service implementations to attach to the callback handlers for each server.
                servicesHolder = new NI2107ServicesHolder(commClient2107);
            }
            else if (((connected == CONNECTION_SUCCESSFUL) ||
                    (connected == CONNECTION_ESTABLISHED_WITH_ONE_SERVER_ONLY))
                    && (connectionType == CONNECTION_TYPE_1750 || connectionType == CONNECTION_TYPE_OFFLINE)) {
                servicesHolder = new NI1750ServicesHolder(commClient2107);
            }

            // The status is saved first because disconnect resets connected to CONNECTION_FAILED
            // unless it was CONNECTION_FAILED_INVALID_PEERS. Only the low-JRE code is handed back
            // directly. Other failures return the value disconnect leaves.
            if (connected == CONNECTION_FAILED || connected == CONNECTION_FAILED_INVALID_PEERS || connectionType == CONNECTION_TYPE_NOT_CONNECTED)
            {
            	logger.error("connection failed, calling disconnect... connected="+connected+", connectionType="+connectionType);
                int connectStatus = connected;
                disconnect();
                if (connectStatus == CONNECTED_FAILD_LOW_LEVEL_JRE) {
                	return connectStatus;
                }
            }
        }
        else
        {
            //A connection is already established, so only check it.
            if (checkConnection() == false)
            {
                // A failed check returns CONNECTION_FAILED but leaves the stored status, type and
                // clients as they are.
                return CONNECTION_FAILED;
            }
        }

        // May still be CONNECTION_FAILED_INVALID_PEERS after cleanup, because disconnect keeps
        // that value.
        return connected;
    }

    /**
     * @throws NIAuthenticationFailureException
     * @throws NIUnavailableServerException
     */
    private void connect2105(NIEventServiceImpl nies, NIEventExecutor executor) 
        throws NIAuthenticationFailureException, NIUnavailableServerException {
    	InetAddress serverAddress = serverInfo.getAddress(0);
        
    	this.commClient2105 =  new NICommunicationClient(serverAddress, executor, securityInfo);

        connected = CONNECTION_FAILED;
        connectionType = CONNECTION_TYPE_NOT_CONNECTED;
        try
        {
        	this.commClient2105.connect();
        }
        catch (NIUnavailableServerException e)
        {
            connected = CONNECTION_FAILED;
            connectionType = CONNECTION_TYPE_NOT_CONNECTED;
            throw e;
        }
        catch (NIAuthenticationFailureException e)
        {
            connected = CONNECTION_FAILED;
            connectionType = CONNECTION_TYPE_NOT_CONNECTED;
            throw e;
        }

        connected = CONNECTION_SUCCESSFUL;
        connectionType = CONNECTION_TYPE_2105;
    }
    
    /**
     * Connects to a 2107+ server. An unavailable server leaves the state as not connected.
     * 
     * @throws NIAuthenticationFailureException
     * @throws NIUnavailableServerException
     */
    private void connect2107(String clientName, String clientID, InetAddress revertToAddress) 
        throws NIAuthenticationFailureException, NIUnavailableServerException {
    	// All configured addresses go to the 2107+ client. The revert-to address passed to the
    	// factory is the parameter, and the one set afterwards falls back to the field.
    	InetAddress[] addresses = serverInfo.toArray();
    	
    	if(!this.distinctConnection) {
    	 //connect to a2107 server.
        this.commClient2107 = NIReliableCommunicationsClientImpl.getInstance(addresses,
                securityInfo, clientName, clientID, this.port, revertToAddress, guiProtocol);
    	} else {
    		 this.commClient2107 = NIReliableCommunicationsClientImpl.getDistinctInstance(addresses,
    	                securityInfo, clientName, clientID, this.port, revertToAddress, guiProtocol);
    	}
       
        // This applies the revertToAddress argument, or, when it is null, the stored field, which
        // setRevertToAddress may have set.
        this.commClient2107.setRevertToAddress(revertToAddress != null ? revertToAddress : this.revertToAddress);

        // The state is cleared first, so every exit path below leaves it consistent even if
        // connect throws.
        connected = CONNECTION_FAILED;
        connectionType = CONNECTION_TYPE_NOT_CONNECTED;
        try
        {
            // The client's connect returns a status code, and that code is adopted as the
            // connection status.
            connected = this.commClient2107.connect();
        }
        catch (NIUnavailableServerException e)
        {
            connected = CONNECTION_FAILED;
            connectionType = CONNECTION_TYPE_NOT_CONNECTED;

            // On an unavailable server, the client is disconnected and dropped, then this method
            // returns without throwing so connect can fall back to 2105.
            this.commClient2107.disconnect();
            this.commClient2107 = null;
            
            return;
        }
        catch (NIAuthenticationFailureException e)
        {
            connected = CONNECTION_FAILED;
            connectionType = CONNECTION_TYPE_NOT_CONNECTED;

            // On an authentication failure, the client is disconnected and dropped, and the
            // exception is rethrown, so no 2105 fallback is tried.
            this.commClient2107.disconnect();
            this.commClient2107 = null;
            
            throw e;
        }
        
        // These statuses leave no usable 2107+ session. Clearing the type makes connect run its
        // cleanup path.
        if (connected == CONNECTION_FAILED_INVALID_PEERS || 
                connected == CONNECTION_FAILED || connected == CONNECTED_TO_SERVER_ONE_ONLY_UNABLE_TO_VALIDATE_SERVER_TWO
                || connected == CONNECTED_FAILD_LOW_LEVEL_JRE)
        {
            connectionType = CONNECTION_TYPE_NOT_CONNECTED;
        }
        else
        {
            // Every other status, including one-server-only, is reported as CONNECTION_SUCCESSFUL.
            // The type is then taken from the client.
            connected = CONNECTION_SUCCESSFUL;
            //if this connection succeeded...what is the connection type?
            this.connectionType = this.commClient2107.getConnectionType(); 
        }
    }

    /**
     * This method is used to disconnect the 2 servers (if connected, of course).
     */
    public synchronized void disconnect()
    {
           // The 2105 client is disconnected only when the type says 2105. The 2107+ client is
           // disconnected whenever it exists, whatever the type.
           if(connectionType == CONNECTION_TYPE_2105){
               logger.debug_general("Disconnecting from the 2105 server.");
               this.commClient2105.disconnect();
            
               if (this.eventService2105 != null){
                   this.eventService2105.stopDequeuing();
               }
        }
           if(this.commClient2107 != null){
                logger.debug_general("Disconnecting from the 2107+ server.");
               this.commClient2107.disconnect();
       }

           this.commClient2105 = null;
           this.eventService2105 = null;
           this.commClient2107 = null;
           this.eventService2107 = null;

           // All clients and event services are dropped, and the dummy holder returns, so service
           // getters stop reaching closed clients.
           servicesHolder = NIServicesHolder.getDummyServicesHolder();

        // CONNECTION_FAILED_INVALID_PEERS is kept so callers can still see why the connection
        // failed.
        if(this.connected != CONNECTION_FAILED_INVALID_PEERS)
        {
            this.connected = CONNECTION_FAILED;
        }

        this.connectionType = CONNECTION_TYPE_NOT_CONNECTED;
    }
    
    /**
     * This method is used to check the connection to the server(s).
     * 
     * @return returns true on success, false on failure.
     */
    public synchronized boolean checkConnection()
    {
    	// Returns false when neither client exists. A type whose client is missing is reset to not
    	// connected.
    	if (commClient2105 == null && commClient2107 == null)
    		return false;
    	
    	if (connectionType == NIServices.CONNECTION_TYPE_2105) {
    		if (commClient2105 == null) {
    			connectionType = NIServices.CONNECTION_TYPE_NOT_CONNECTED;
    			return false;
    		}
			// A 2105 client with a failed status is disconnected before its own check, so the
			// check then reports on the closed connection.
			if (connected == CONNECTION_FAILED) {
    			commClient2105.disconnect();
    		}
    		return commClient2105.checkConnection();
    	} else if (connectionType == NIServices.CONNECTION_TYPE_2107 || connectionType == NIServices.CONNECTION_TYPE_1750 ||
    		connectionType == NIServices.CONNECTION_TYPE_OFFLINE || connectionType == NIServices.CONNECTION_TYPE_SIMULATION) {
    		if (commClient2107 == null) {
    			connectionType = NIServices.CONNECTION_TYPE_NOT_CONNECTED;
    			return false;
    		}
    		return commClient2107.checkConnection();
    	} else
    		return false;
    }
    
    /**
     * This method is used to control various settings for the diagnostics on the device.
     * Using the NIDiagnosticControlService interface, the client may enable/disable
     * services on the device, as well as query for which services are enabled.
     * 
     * @return returns an interface to the Diagnostic Control Service to access the methods in that service.
     */
    public synchronized NIDiagnosticControlService getDiagnosticControlService()
    {
        return servicesHolder.getDiagnosticControlService();
    }
    


    /**
     * This method is used to set the interface for creating and retrieving async pprc information for the device.
     * The interface can then be used to retrieve the interface on opened async pprc relationships along with
     * their properties.
     * 
     * 
     * @return returns an interface to the async pprc service to access the methods in that service.
     */
    public synchronized NIAsyncPPRCService getAsyncPPRCService()
    {
        return servicesHolder.getAsyncPPRCService();
    }

    /**
     * This method is used to set the interface for creating and retrieving configuration recovery information for the device.
     * The interface can then be used to retrieve the interface on opened configuration recovery relationships along with
     * their properties.
     * 
     * 
     * @return returns an interface to the configuration recovery service to access the methods in that service.
     */
    public synchronized NIConfigurationRecoveryService getConfigurationRecoveryService()
    {
        return servicesHolder.getConfigurationRecoveryService();
    }

    /**
     * This method is used to set the interface for creating and retrieving copy common information for the device.
     * The interface can then be used to retrieve the interface on opened copy common relationships along with
     * their properties.
     * 
     * 
     * @return returns an interface to the copy common service to access the methods in that service.
     */
    public synchronized NICopyCommonService getCopyCommonService()
    {
        return  servicesHolder.getCopyCommonService();
    }

    /**
     * This method is used to set the interface for creating and retrieving domain information for the device.
     * The interface can then be used to retrieve the interface on opened domains along with
     * their properties.
     * 
     * 
     * @return returns an interface to the domain service to access the methods in that service.
     */
    public synchronized NIDomainService getDomainService()
    {
        return servicesHolder.getDomainService();
    }



    /**
     * The offline domain service is not provided; this method always returns null.
     * 
     * @return null
     */
    public synchronized NIOfflineDomainService getOfflineDomainService()
    {
        return null;
    }


    /**
     * The enterprise service is not provided; this method always returns null.
     * 
     * @return null
     */
    public synchronized NIEnterpriseService getEnterpriseService()
    {
        return null;
    }

    /**
     * This method is used to set the interface for creating and retrieving essni information for the device.
     * The interface can then be used to retrieve the interface on opened essni's along with
     * their properties.
     * 
     * 
     * @return returns an interface to the essni service to access the methods in that service.
     */
    public synchronized NIESSNIService getEssniService()
    {
        return servicesHolder.getEssniService();
    }

    /**
     * This method is used to set the interface for retrieving event information for the device.
     * The interface can then be used to add, remove and retrieve existing
     * listeners.  There is one class available to use as listeners: NIEventListener.
     * 
     * 
     * @return returns an interface to the event service to access the methods in that service.
     */
    public synchronized NIEventService getEventService()
    {
    	return servicesHolder.getEventService();
    }

    /**
     * This method is used to access the flashcopy information for a device, such as what does
     * and what doesn't have flashcopy relationships.
     * 
     * 
     * @return returns an interface to the flash copy service to access the methods in that service.
     */
    public synchronized NIFlashCopyService getFlashCopyService()
    {
        return servicesHolder.getFlashCopyService();
    }

    /**
     * This method is used to access the safeguarded copy information for a device.
     * 
     * 
     * @return returns an interface to the safeguarded copy service to access the methods in that service.
     */
    public synchronized NISafeguardedCopyService getSafeguardedCopyService()
    {
        return servicesHolder.getSafeguardedCopyService();
    }

    /**
     * This method is used to set the interface for creating and retrieving host configuration information for the device.
     * The interface can then be used to retrieve the interface on opened host configurations along with
     * their properties.
     * 
     * 
     * @return returns an interface to the host configuration service to access the methods in that service.
     */
    public synchronized NIHostConfigurationService getHostConfigurationService()
    {
        return servicesHolder.getHostConfigurationService();
    }

    /**
     * This method is used to set the interface for creating and retrieving logical configuration information for the device.
     * The interface can then be used to retrieve the interface on opened logical configurations along with
     * their properties.
     * 
     * 
     * @return returns an interface to the logical configuration service to access the methods in that service.
     */
    public synchronized NILogicalConfigurationService getLogicalConfigurationService()
    {
       return servicesHolder.getLogicalConfigurationService();
    }

    /**
     * This method is used to set the interface for creating and retrieving performance information for the device.
     * The interface can then be used to retrieve the interface on opened performanceS along with
     * their properties.
     * 
     * 
     * @return returns an interface to the performance service to access the methods in that service.
     */
    public synchronized NIPerformanceService getPerformanceService()
    {
        return servicesHolder.getPerformanceService();
    }

    /**
     * This method is used to set the interface for creating and retrieving physical configuration information for the device.
     * The physical configuration can provide specific details about what is installed on the system.  The interface 
     * can then be used to retrieve the interface on opened physical configurations along with
     * their properties.
     * 
     * 
     * @return returns an interface to the physical configuration service to access the methods in that service.
     */
    public synchronized NIPhysicalConfigurationService getPhysicalConfigurationService()
    {
        return servicesHolder.getPhysicalConfigurationService();
    }

    /**
     * This method is used to set the interface for creating and retrieving ppprc information for the device.
     * The interface can then be used to retrieve the interface on opened ppprc relationships along with 
     * their properties.
     * 
     * 
     * @return returns an interface to the ppprc service to access the methods in that service.
     */
    public synchronized NIPPRCService getPPRCService()
    {
        return servicesHolder.getPPRCService();
    }


    /**
     * This method is used to set the interface for retrieving security information for the device.
     * The interface can then be used to retrieve the interface on opened securitys along with
     * their properties.
     * 
     * 
     * @return returns an interface to the security service to access the methods in that service.
     */
    public synchronized NISecurityService getSecurityService()
    {
        return servicesHolder.getSecurityService();
    }
    
    
    /**
     * 
     * This method is used to set the interface for creating and retrieving session information for the device.
     * The interface can then be used to retrieve the interface on opened sessions along with
     * their properties.
     * 
     * 
     * @return returns an interface to the session service to access the methods in that service.
     */
    public synchronized NISessionService getSessionService()
    {
        return servicesHolder.getSessionService();
    }


    /**
     * The CL log service is not provided; this method always returns null.
     * 
     * @return null
     */
    public synchronized NICLService getCLService() {
        return null;
    }

    /**
     * This method is used to set the interface for repairing on a shot FRU
     * The interface can then be used to find FRU. 
     * 
     * 
     * @return returns an interface to the FRU Repair service to access the methods in that service.
     */
    public synchronized NIFRURepairService getFRURepairService() {
        return servicesHolder.getFRURepairService();
    }

    /**
     * This method is used to set the interface for creating and retrieving problem log information from an ESSNI
     * The interface can then be used to retrieve the interface on logs
     * 
     * 
     * @return returns an interface to the problem log service to access the methods in that service.
     */
    public synchronized NIProblemLogService getProblemLogService()
    {
        return servicesHolder.getProblemLogService();
    }

    /**
     * This method is used to set the interface for creating and retrieving diagnostic information from an ESSNI
     * The interface can then be used to retrieve the interface on dump files
     * 
     * 
     * @return returns an interface to the service to access the methods in that service.
     */
    public synchronized NICodeLoadService getCodeLoadService()
    {
        return servicesHolder.getCodeLoadService();
    }


    /**
     * This method is used to set the interface for creating and retrieving trace information from an ESSNI
     * The interface can then be used to retrieve the interface on trace component
     * 
     * 
     * @return returns an interface to the service to access the methods in that service.
     */
    public synchronized NITraceService getTraceService()
    {
        return servicesHolder.getTraceService();
    }

    /**
     * This method is used to set the interface for initial configuration information 
     * to the cardtool
     * 
     * 
     * @return returns an interface to the service to access the methods in that service.
     */
    public synchronized NIInitialConfigurationService getInitialConfigurationService()
    {
        return servicesHolder.getInitialConfigurationService();
    }
    
    /**
     *  This method is used to set the interface for the persistent data service
     */
    public synchronized NIPersistentDataService getPersistentDataService()
    {
        return servicesHolder.getPersistentDataService();
    }
    
    public synchronized NIFastCCWService getFastCCWService() {
    	return servicesHolder.getFastCCWService();
    }
    
    /**
     * This method is used to set the interface for retrieving deadlock recovery key information for the device to manage multiple HMC.
     * @return
     */
    public synchronized NIDeadlockRecoveryKeyService getDeadlockRecoveryKeyService()
    {
        return servicesHolder.getDeadlockRecoveryKeyService();
    }
    
    /**
     * This method is used to set the interface for retrieving MArray information for the device.
     * @return
     */
    public synchronized NIMArrayConfigService getMArrayConfigService()
    {
        return servicesHolder.getMArrayConfigService();
    }
    /**
     * This method is used to set the interface for setting system event handling services.
     * @return
     */
    public synchronized NISystemEventService getSystemEventService()
    {
        return servicesHolder.getSystemEventService();
    }
    
    /**
     * This method is used to set the interface for retrieving file information for the device.
     * @return
     */
    public synchronized NIFileManagementService getFileManagementService()
    {
        return servicesHolder.getFileManagementService();
    }

    /**
     * This method is used to set the interface for retrieving syslog configuration information for the device.
     * @return
     */
    public synchronized NISyslogConfigurationService getSyslogConfigurationService()
    {
        return servicesHolder.getSyslogConfigurationService();
    }
    
    /**
     * This method retrieves the interface to the beacon service
     * @return
     */
    public synchronized NIBeaconService getBeaconService()
    {
        return servicesHolder.getBeaconService();
    }
    
    /**
     * This method retrieves the interface for managing the firewall settings on
     * the HMCs
     * @return
     */
    public synchronized NIConfigHMCFirewallService getConfigHMCFirewallService()
    {
        return servicesHolder.getConfigHMCFirewallService();
    }
    
    /**
     * This method retrieves an interface to CloudProvider Service
     * @return
     */
    public synchronized NICloudProviderService getCloudProviderService()
    {
        return servicesHolder.getCloudProviderService();
    }
    
    
    /**
     * This method is used to retrieve which connection type was established (2105, 2107, etc.)
     * @return Returns the type (NIServices.CONNECTION_TYPE_<xxxx>) that was retrieved.
     */
    public int getConnectionType() {
        return connectionType;
    }


    public NIServicesInfo getServerInfo()
    {
        return serverInfo;
    }

    /**
     * The live 2107+ client's address wins. The stored field is used when there is no client or
     * the client has none.
     */
    public InetAddress getRevertToAddress() {
    	InetAddress addr = revertToAddress;
    	
    	if (this.commClient2107 != null) {
    		addr = commClient2107.getRevertToAddress();
    		if (addr == null)
    			addr = revertToAddress;
    	}
    	return addr;
    }
    
    /**
     * Updates both the field and any live 2107+ client, so the current session and later connects
     * agree.
     */
    public void setRevertToAddress(InetAddress revertToAddress) {
    	this.revertToAddress = revertToAddress;
    	
    	if (this.commClient2107 != null)
    		this.commClient2107.setRevertToAddress(revertToAddress);
    }
    
    /**
     * Returns the current socket connection timeout value. 
     * 
     * @return Returns the current socket connection timeout
     */     
    public long getSocketConnectionTimeout() {
    	// The timeout belongs to a shared factory singleton, so it affects every connection that
    	// factory makes, not just this instance.
    	NIConnectionFactory tcf = NIConnectionFactory.getTimedConnectionFactory();
    	return tcf.getSocketConnectionTimeout();
    }
    
    /**
     * Sets the socket connection timeout value. Value is set to TimedConnectionFactory
     * singleton instance and is used in all subsequent socket connections until value
     * is set again.
     * 
     * @param timeout is in milliseconds
     */    
    public void setSocketConnectionTimeout(long timeout) {
    	NIConnectionFactory tcf = NIConnectionFactory.getTimedConnectionFactory();
    	tcf.setSocketConnectionTimeout(timeout);
    }

    /**
     * Returns the user name used in this session.
     * @return User name
     */
    public String getUserName() {
        return this.securityInfo.getUsername();
    }

    /**
     * Only a 2107+ client can add a peer, and without one the result is CONNECTION_FAILED. On
     * success, the peer is recorded in serverInfo and the status becomes CONNECTION_SUCCESSFUL.
     */
    public int addPeerHMCConnection(InetAddress serverAddress) throws NIUnavailableServerException, NIAuthenticationFailureException
    {
        int ret = CONNECTION_FAILED;

        if (this.commClient2107 != null)
        {
            ret = this.commClient2107.addPeerHMCConnection(serverAddress);

            if (ret == CONNECTION_SUCCESSFUL)
            {
                this.serverInfo.setPeerAddress(serverAddress);
                this.connected = ret;
            }
        }

        return ret;
    }

    /**
     * If the System Property com.ibm.jsse2.disableSSLv3 is "false" and the Security value
     * jdk.tls.disabledAlgorithms contains SSLv3, SSLv3 is removed from jdk.tls.disabledAlgorithms.
     * Otherwise nothing is changed.
     */
    private void setSSLv3() {
        // Nothing changes unless the property is exactly "false" after trimming and the security
        // list mentions SSLv3.
        String disableSSLv3 = System.getProperty("com.ibm.jsse2.disableSSLv3");
        logger.debug_general("System Property com.ibm.jsse2.disableSSLv3=" + disableSSLv3);
        if (disableSSLv3 != null && disableSSLv3.trim().equals("false")) {
			String disabledAlgorithms = Security.getProperty("jdk.tls.disabledAlgorithms");
	        logger.debug_general("Security Property jdk.tls.disabledAlgorithms=" + disabledAlgorithms);
        	if (disabledAlgorithms != null && disabledAlgorithms.indexOf("SSLv3") != -1) {
        		// Kept entries are appended untrimmed. For example, "SSLv3, RC4, DES" becomes "
        		// RC4, DES". An entry such as "SSLv3 keySize" is kept, because only exact matches
        		// after trimming are dropped.
        		String[] algos = disabledAlgorithms.split(",");
        		StringBuffer newDisabledAlgorithms = new StringBuffer();
        		boolean first = true;
        		for (String algo : algos) {
        			if (!("SSLv3".equals((algo.trim())))) { // skip SSLv3
        				if (!first) {
    						newDisabledAlgorithms.append(","); // no separator before the first kept algorithm
                		} else {
                			first = false;
                		}
        				newDisabledAlgorithms.append(algo);
        			}
        		}
        		// Security properties are JVM-wide, so this also affects other TLS connections in
        		// the process.
        		Security.setProperty("jdk.tls.disabledAlgorithms",newDisabledAlgorithms.toString()); // override disabling of SSLv3
        		logger.debug_general("Security Property jdk.tls.disabledAlgorithms=" + Security.getProperty("jdk.tls.disabledAlgorithms"));
        	}
		}
    }

	/**
	 * Takes effect at the next 2107+ connect, when it is handed to the communications client
	 * factory.
	 */
	public void setGuiProtocol(NIGuiProtocols guiProtocol) {
		this.guiProtocol = guiProtocol;
	}

	
}
