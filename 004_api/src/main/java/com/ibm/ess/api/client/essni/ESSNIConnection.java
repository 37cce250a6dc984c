package com.ibm.ess.api.client.essni;

import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.ServerAuthenticationException;
import com.ibm.ess.api.client.ServerUnsupportedException;
import com.ibm.ess.api.client.util.VersionHolder;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.events.EventConnection;
import com.ibm.ess.api.tools.Logger;
import com.ibm.storage.ess.ni.application.NIServices;
import com.ibm.storage.ess.ni.application.NIServicesInfo;
import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEvent;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEventListener;
import com.ibm.storage.ess.ni.application.fastccw.NIFastCCWIOStream;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIStorageServer;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NICopyServicesQueryResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.NILogicalPathQueryResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataType;
import com.ibm.storage.ess.ni.option.config.NIDataType3380;
import com.ibm.storage.ess.ni.option.config.NIDataType3390;
import com.ibm.storage.ess.ni.option.config.NIDataType3390Extended;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock512T10DIF;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;
import com.ibm.storage.ess.ni.services.NIDiagnosticControlService;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.services.NIEventService;
import com.ibm.storage.ess.ni.services.NIFastCCWService;
import com.ibm.storage.ess.ni.services.NIFileManagementService;
import com.ibm.storage.ess.ni.services.NIFlashCopyService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.services.NIPPRCService;
import com.ibm.storage.ess.ni.services.NIPhysicalConfigurationService;
import com.ibm.storage.ess.ni.services.NISafeguardedCopyService;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Contains all the information about an ESSNI connection to an HMC.
 */
public final class ESSNIConnection implements NIHMCConnectionStatusChangedEventListener {

    //The main address is defined at instance creation and cannot be changed;
    //the secondary address may be replaced by addPeer
    private final String hmcAddressMain;
    /**
     * Also the monitor for the secondary state codes. Null means a single HMC; addPeer replaces
     * it, and the lock object changes with it.
     */
    private String hmcAddressSecondary;

    /**
     * Replaced by updateAuthentication; both credentials are part of equals and hashCode.
     */
    private String username = null;
    private String password = null;

    //Serves as a trace prefix for all trace statements
    private final String traceStr;

    //These are initialized in createESSNIServices
    private NIServicesInfo essniServicesInfo = null;

    /**
     * Cached from essniServices: null until first needed, and reset whenever the services object
     * is replaced.
     */
    private NIESSNIService hmcService = null;
    private NIAuthenticationInfo essniAuthenticationInfo = null;
    private NIServices essniServices = null;
    /**
     * Guards only the essniServices and hmcService references; remote calls are made on local
     * copies outside it.
     */
    private final Object niServicesLock = new Object();

    //Cache for keeping NIESSID entries
    private final Map<String, NIESSID>essniEssIdMap;

    // NOTE: Upon creating an ESSNIConnection object, we assume disconnected
    // state - of course, we might get lucky and already be connected to one
    // of the HMCs and not realize it now.

    private int connectionCodeMain = ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED;
    private int connectionCodeSecondary = ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED;
    /**
     * Authentication detail codes: 30 until a connect fails authentication, then the NI failure
     * code.
     */
    private int authConnCodeMain = 30;
    private int authConnCodeSecondary = 30;

    /**
     * Both flags are loaded from the properties file in connect() and read by queryFlashCopy.
     */
    private boolean debug = false;
    private boolean disableFCDSLevelQuery = false;


    /**
     * This constructor is only visible to the ESSNIClient class - it shold not
     * be called anywhere else - hence the package private scope.
     */
    ESSNIConnection(String hmcAddressMain, String hmcAddressSecondary, String username, String password) {
        // Only the main address and the credentials are checked; a null secondary address means a
        // single HMC.
        if (hmcAddressMain == null || hmcAddressMain.length() == 0) {
            throw new IllegalArgumentException("EssniConfig(): hmcAddressMain parameter is null or zero length");
        }

        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("EssniConfig(): username parameter is null or zero length");
        }

        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("EssniConfig(): password parameter is null or zero length");
        }

        this.hmcAddressMain = hmcAddressMain;
        this.hmcAddressSecondary = hmcAddressSecondary;
        this.username = username;
        this.password = password;
        // A Hashtable, so getEssList and the lookup methods share the cache from several threads
        // without extra locking.
        this.essniEssIdMap = new Hashtable<String, NIESSID>();
        // Built once from the addresses at construction, so a secondary added later by addPeer
        // does not appear in the trace prefix.
        this.traceStr = new StringBuffer("(ESSNI:").append(getConnectionLocation()).append(") ").toString();
    }


    /**
     * Returns a string representation of the connection location, built
     * from the main and the secondary HMC address.
     * 
     * @return String The connection location
     */
    public final String getConnectionLocation() {
        return ESSNIClient.buildConnectionLocation(this.hmcAddressMain, this.hmcAddressSecondary);
    }


    /**
     * Sets the username and password to use when connecting to the HMC and
     * performs a reconnect.
     * 
     * @param username The new username to use when making ESSNI connections
     * @param password The new password to use when making ESSNI connections
     * @return boolean Always true once the credentials have been stored
     */
    public final synchronized boolean updateAuthentication(String username, String password) {
        final String METHOD = "updateAuthentication()";
        if (username == null || username.length() == 0) {
            throw new IllegalArgumentException("EssniConfig(): username parameter is null or zero length");
        }
        if (password == null || password.length() == 0) {
            throw new IllegalArgumentException("EssniConfig(): password parameter is null or zero length");
        }

        this.username = username;
        this.password = password;

        // Disconnect the old connection object if necessary before we create the new connection object.
        Logger.info(this, METHOD, "Disconnecting the old connection before we modify the existing connection.");
        // The state is forced to -1 and then to 1 so that any authentication-refused state (3, 31,
        // 32 or 33) left by an earlier attempt is cleared. connect() refuses to try again while
        // either HMC holds one of those states, so without this reset the new credentials would
        // never be used.
        setConnectionState(ESSAPIClient.CONNECTION_CODE_UNKNOWN);
        this.disconnect();
        setConnectionState(ESSAPIClient.CONNECTION_CODE_ESTABLISHING);

        // New services are built from the stored credentials before connecting. If the fresh
        // object reports no connection, connect() disconnects it and builds another, so services
        // may be created twice here.
        createESSNIServices();

        if (this.connect() == false) {
            Logger.warn(this, METHOD, new StringBuffer(this.traceStr)
                    .append("Unable to reconnect to the ESSNI server").toString());
        }
        // The result only says the credentials were stored. A failed reconnect is logged but not
        // reported, so callers must check isConnected() or queryConnectionStates().
        return true;
    }


    /**
     * Set the connection state for just the CSM-managed-ESS connection
     * (Primary)
     * 
     * @param connectionState The new connection state
     */
    private final void setConnectionStateMain(int connectionState) {
        // State codes are guarded by the monitor of the address string, not by niServicesLock or
        // this. Readers and writers of one HMC's codes therefore only contend with each other.
        synchronized (this.hmcAddressMain) {
            this.connectionCodeMain = connectionState;
        }
    }


    /**
     * Set the connection state for the GM-managed-ESS connection (Secondary)
     * 
     * @param connectionState The new connection state
     */
    private final void setConnectionStateSecondary(int connectionState) {
        // addPeer may replace the secondary address, so this monitor is whichever string is
        // current at call time. With no secondary address the write is skipped and the field keeps
        // its value.
        if (this.hmcAddressSecondary != null) {
            synchronized (this.hmcAddressSecondary) {
                this.connectionCodeSecondary = connectionState;
            }
        }
    }


    /**
     * Set the connection authentication failed value for just the CSM-managed-ESS connection
     * (Primary)
     * 
     * @param connectionState The new connection state
     */
    private final void setConnectionAuthFailedMain(int connectionState) {
        synchronized (this.hmcAddressMain) {
            this.authConnCodeMain = connectionState;
        }
    }


    /**
     * Set the connection authentication failed value for the GM-managed-ESS connection 
     * (Secondary)
     * 
     * @param connectionState The new connection state
     */
    private final void setConnectionAuthFailedSecondary(int connectionState) {
        if (this.hmcAddressSecondary != null) {
            synchronized (this.hmcAddressSecondary) {
                this.authConnCodeSecondary = connectionState;
            }
        }
    }


    /**
     * Sets the same value on both the Primary connection and Secondary
     * connection variables.
     * 
     * @param connectionState The new connection state
     */
    private final void setConnectionState(int connectionState) {
        Logger.debug(this, "setConnectionState()", "connection state set to: " + connectionState);
        setConnectionStateMain(connectionState);
        setConnectionStateSecondary(connectionState);
    }


    /**
     * Sets the same value on both the Primary connection and Secondary
     * connection authentication variables.
     * 
     * @param authFailedState The new authentication failure state
     */
    private final void setConnectionAuthenticaitonFailedDetail(int authFailedState) {
        setConnectionAuthFailedMain(authFailedState);
        setConnectionAuthFailedSecondary(authFailedState);
    }


    /**
     * Gets the connection state for CSM-managed-ESS connection.
     * 
     * @return int The connection state
     */
    private final int getConnectionStateMain() {
        synchronized (this.hmcAddressMain) {
            return this.connectionCodeMain;
        }
    }


    /**
     * Gets the connection state for GM-managed-ESS connection.
     * 
     * @return int The connection state
     */
    private final int getConnectionStateSecondary() {
        if (this.hmcAddressSecondary != null) {
            synchronized (this.hmcAddressSecondary) {
                return this.connectionCodeSecondary;
            }
        }

        // There's no secondary connection - report the default state.
        return ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED;
    }


    /**
     * Gets the authentication status for CSM-managed-ESS connection.
     * 
     * @return int The connection state
     */
    private final int getFailedAuthCodeMain() {
        synchronized (this.hmcAddressMain) {
            return this.authConnCodeMain;
        }
    }


    /**
     * Gets the authentication status for GM-managed-ESS connection.
     * 
     * @return int The connection state
     */
    private final int getFailedAuthCodeSecondary() {
        if (this.hmcAddressSecondary != null) {
            synchronized (this.hmcAddressSecondary) {
                return this.authConnCodeSecondary;
            }
        }

        // There's no secondary connection - report the default state.
        return 11;
    }


    /**
     * Returns the connection states.
     * 
     * @return int[] Array containing the connection state of the main HMC
     * connection and of the secondary HMC connection.
     */
    public final int[] queryConnectionStates() {
        final String METHOD_NAME = "queryConnectionStates())";

        boolean mainConnected = true;
        boolean secondaryConnected = true;

        int connectionStateForMain = ESSAPIClient.CONNECTION_CODE_ESTABLISHED;
        int connectionStateForSecondary = ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED;

        //to combat the possibility of reversed HMC ip addresses
        NIDomainService domainService = null;

        NIESSNIService myHmcService = null;
        boolean calledByESSNI = true;

        synchronized (this.niServicesLock) {

            // Only references are taken under the lock. The remote status calls below run outside
            // it, so a slow HMC does not block threads that swap the services object.
            NIServices niServices = this.essniServices;

            // The status service is fetched lazily and cached in hmcService. createESSNIServices
            // and connect() reset it to null whenever the services object is replaced, so it is
            // never taken from a replaced object.
            if (this.hmcService == null) {
                if (niServices != null) {
                    this.hmcService = this.essniServices.getEssniService();
                }
                else {
                    calledByESSNI = false;
                }
            }

            // this check is done to see if the addresses of the two HMCs are reversed
            if (niServices != null) {
                domainService = this.essniServices.getDomainService();
                myHmcService = this.hmcService;
            }
        }

        // Now we'll see if the ESSNI connection is up by asking the NITA util method
        if (myHmcService != null) {
            try {
                // A status of 0 means the link to that HMC is up. Index 0 is the first address
                // given to NIServicesInfo and index 1 the second.
                mainConnected = myHmcService.getStatusOfConnectionToHMC(0) == 0;
                if (this.hmcAddressSecondary != null) {
                    secondaryConnected = myHmcService.getStatusOfConnectionToHMC(1) == 0;
                }

                // The NI layer numbers the HMCs in its own order. The flags are swapped when that
                // order is the reverse of the configured one; otherwise the main state would
                // describe the secondary HMC.
                if (areAddressesReversed(domainService)) {
                    boolean temp = mainConnected;
                    mainConnected = secondaryConnected;
                    secondaryConnected = temp;
                    Logger.info(this, METHOD_NAME, "Primary and Secondary are reversed: "
                            + this.hmcAddressMain + ":" + this.hmcAddressSecondary);
                }
            } catch (Throwable e) {
                Logger.info(this, METHOD_NAME, "getStatusofConnectionToHMC() called on 2105, using default method");
                // Any failure of the per-HMC query falls back to the overall check below, which
                // gives both HMCs the same value.
                calledByESSNI = false;
            }
        }

        // Without per-HMC status, both sides report the single result of isConnected(). For
        // example, one live HMC out of two marks both as connected.
        if (myHmcService == null || calledByESSNI == false) {
            // Either the the niServices or hmcService is null.
            if (isConnected()) {
                mainConnected = true;
                secondaryConnected = true;
            }
            else {
                mainConnected = false;
                secondaryConnected = false;
            }
        }

        //  We will respond with the connection state. If the connection is down and the
        //  local state is connected or disconnected, it is reset to a communication
        //  failure; other states are left unchanged until the reconnect is actually done.

        if (mainConnected) {
            connectionStateForMain = ESSAPIClient.CONNECTION_CODE_ESTABLISHED;
        }
        else {
            connectionStateForMain = getConnectionStateMain();
            // Only 0 (connected) and 11 (disconnected) become 2 when the link is down. Any other
            // stored state, such as an authentication refusal 3, 31, 32 or 33, is kept, so
            // connect() still declines to retry.
            if ((connectionStateForMain == ESSAPIClient.CONNECTION_CODE_ESTABLISHED) || (connectionStateForMain == ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED)) {
                connectionStateForMain = 2;
                setConnectionStateMain(connectionStateForMain);
            }
        }

        // With no secondary address the second element stays 11, the same default
        // getConnectionStateSecondary() reports.
        if (this.hmcAddressSecondary != null) {
            if (secondaryConnected) {
                connectionStateForSecondary = ESSAPIClient.CONNECTION_CODE_ESTABLISHED;
            }
            else {
                connectionStateForSecondary = getConnectionStateSecondary();
                if ((connectionStateForSecondary == ESSAPIClient.CONNECTION_CODE_ESTABLISHED) || (connectionStateForSecondary == ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED)) {
                    connectionStateForSecondary = 2;
                    setConnectionStateSecondary(connectionStateForSecondary);
                }
            }
        }

        // Element 0 is always the main HMC and element 1 the secondary, after any reversal has
        // been undone.
        return new int[] { connectionStateForMain, connectionStateForSecondary };
    }


    /**
     * Since the HMCs' IPs can be reversed, this determines whether the IP's are
     * indeed reversed or not.
     * 
     * @param domainService The NI domain service
     * @return boolean True if and only if the user entered IP addresses are
     * in different order than they are in in ESSNI.
     */
    private boolean areAddressesReversed(NIDomainService domainService) {
        final String METHOD = "areAddressesReversed";

        InetAddress hmcAddresses[] = null;
        try {
            // Indexes 0 and 1 of this array are read below, so the domain service is expected to
            // report both HMCs.
            hmcAddresses = domainService.getHMCsAddress();
        } catch (NIUnsupportedException niuse) {
            // If we can't find out, then we assume they're not reversed
            Logger.exception(this, METHOD, niuse);
            return false;
        }
        InetAddress mainAddr = null;
        InetAddress secondaryAddr = null;
        try {
            // Both names are resolved on every call, so a host lookup runs each time connection
            // states are queried or an event arrives.
            mainAddr = InetAddress.getByName(this.hmcAddressMain);
            secondaryAddr = InetAddress.getByName(this.hmcAddressSecondary);
        } catch (UnknownHostException e) {
            Logger.exception(this, METHOD, e);
            // An unresolvable name is also treated as not reversed.
            return false;
        }
        // Either mismatch is enough to count as reversed: the main address at the NI secondary
        // position, or the secondary address at the NI main position.
        return (mainAddr.equals(hmcAddresses[1]) || secondaryAddr.equals(hmcAddresses[0]));
    }


    /**
     * Determines whether there is an active ESSNI connection.
     * 
     * @return boolean True is and only if the ESSNI client is connected to an
     * HMC
     */
    public final boolean isConnected() {
        NIServices niservices = null;
        boolean isConn = false;

        // Only the reference is read under the lock; checkConnection() talks to the HMC and runs
        // outside it.
        synchronized (this.niServicesLock) {
            niservices = this.essniServices;
        }

        if (niservices != null) {
            try {
                isConn = niservices.checkConnection();
            } catch (Throwable ex) {
                Logger.exception(this, "isConnected():Throwable:" + getConnectionLocation(), ex);
                // Any failure of the check, errors included, counts as not connected and does not
                // reach the caller.
                isConn = false;
            }
        }

        return isConn;
    }


    /**
     * Creates the ESSNI services objects for the configured HMC address(es)
     * and credentials. No connection is made here.
     * 
     * @return boolean True if and only if the services objects have been
     * created.
     */
    private boolean createESSNIServices() {

        InetAddress hmcAddr = null;
        InetAddress hmcSecondaryAddr = null;

        try {
            // A failed lookup of the main HMC marks only its state as 2. The secondary lookup
            // still runs, so both states are updated before the method gives up.
            hmcAddr = InetAddress.getByName(this.hmcAddressMain);
        } catch (UnknownHostException ex) {
            Logger.exception(this, "createESSNIServices():UnknownHostException:Main:" + getConnectionLocation(), ex);
            setConnectionStateMain(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);
        }

        if (hmcAddressSecondary != null) {
            try {
                hmcSecondaryAddr = InetAddress.getByName(this.hmcAddressSecondary);
            } catch (UnknownHostException ex) {
                Logger.exception(this, "createESSNIServices():UnknownHostException:Secondary:"
                        + getConnectionLocation(), ex);
                setConnectionStateSecondary(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);
            }

            // A secondary address that cannot be resolved fails the whole creation. The services
            // object is never built with only the main HMC while a secondary is configured.
            if (hmcSecondaryAddr == null) {
                return false;
            }
        }

        // On every false return the previous essniServices object is left in place.
        if (hmcAddr == null) {
            return false;
        }

        try {
            if (hmcAddressSecondary == null) {
                this.essniServicesInfo = new NIServicesInfo(hmcAddr);
            }
            else {
                this.essniServicesInfo = new NIServicesInfo(hmcAddr, hmcSecondaryAddr);
            }
        } catch (Throwable ex) {
            Logger.exception(this, "createESSNIServices():Throwable:" + getConnectionLocation(), ex);
            // Failure to build the address info sets both states to -1, so a later connect() tries
            // again.
            setConnectionState(ESSAPIClient.CONNECTION_CODE_UNKNOWN);
            return false;
        }

        this.essniAuthenticationInfo = new NIAuthenticationInfo(this.username, this.password);

        synchronized (this.niServicesLock) {
            // Initialize the ESSNIServices object
            this.essniServices = new NIServices(this.essniServicesInfo, this.essniAuthenticationInfo, true);

            // Cleared so the next user fetches the status service from the new services object,
            // not the replaced one.
            this.hmcService = null;
        }
        return true;
    }


    /**
     * Connects my sending the IP address(es), username and password down to the HMC.
     * 
     * @return boolean True if and only if the ESSNI client successfully
     * connects.
     */
    public final synchronized boolean connect() {
        final String METHOD = "connect():";

        Logger.info(this, "connect()", new StringBuffer(this.traceStr).append("Starting connection").toString());

        Properties props = ESSAPIClient.getPropertiesFile();
        try {
            if (props != null) {
                // Both query flags are re-read from the properties file on every connect. Any
                // value other than "true" (in any case) reads as false, and an error while reading
                // leaves the previous values in place. queryFlashCopy only sees a change after a
                // connect() has run.
                this.disableFCDSLevelQuery = Boolean.valueOf(
                        props.getProperty("disableFCqueryDataSetRelationship", "false").trim()).booleanValue();
                this.debug = Boolean.valueOf(props.getProperty("debugFCquery", "false").trim()).booleanValue();
            }
        } catch (Exception x) {
        }

        // Don't try to connect again if we were already refused by the authentication
        if ((getConnectionStateMain() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE)
                && (getConnectionStateSecondary() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE)
                && (getConnectionStateMain() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW)
                && (getConnectionStateSecondary() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW)
                && (getConnectionStateMain() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST)
                && (getConnectionStateSecondary() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST)
                && (getConnectionStateMain() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED)
                && (getConnectionStateSecondary() != ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED)) {
            NIServices niServices = null;

            synchronized (this.niServicesLock) {
                niServices = this.essniServices;
            }

            if (niServices != null) {
                // An object that still reports a live connection is reused as is, and true is
                // returned without registering the listener again.
                if (niServices.checkConnection()) {
                    // Already connected - nothing to do.
                    return true;
                }
                else {
                    //the connection is no longer vaild, calling disconnect first to clean up/reset the NI connection
                    //to allow the reconnect
                    Logger.info(this, "connect()", "Connection is not valid, calling disconnect to reset NI connection!");
                    this.disconnect();

                    synchronized (this.niServicesLock) {
                        // The reference is dropped before rebuilding. If createESSNIServices then
                        // fails, essniServices stays null and the next call builds it from
                        // scratch.
                        niServices = null;
                        this.essniServices = niServices;
                        this.hmcService = null;
                    }

                    // We need to create the NiServices instance now (since it was lost previously).
                    if (!createESSNIServices()) {
                        return false;
                    }

                    synchronized (this.niServicesLock) {
                        niServices = this.essniServices;
                    }
                }
            }
            else {
                // We need to create the NiServices instance now.
                if (!createESSNIServices()) {
                    return false;
                }

                synchronized (this.niServicesLock) {
                    niServices = this.essniServices;
                }
            }

            // Starts at 3 so a connect that never assigns it counts as failed.
            int essniRc = 3;

            try {
                // The client identifies itself as "CSM", with the version from VersionHolder, when
                // negotiating.
                String revision = VersionHolder.getVersion();
                // Negotiate the connection with the HMC.
                essniRc = niServices.connect("CSM", revision);
            } catch (NIUnavailableServerException niuse) {
                Logger.exception(this, "connect():NIUnavailableServerException:" + getConnectionLocation(), niuse);
                // An unreachable HMC is recorded as 2 on both sides; connect() retries from that
                // state.
                setConnectionState(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);
                return false;
            } catch (NIAuthenticationFailureException niafe) {
                Logger.exception(this, "connect():NIAuthenticationFailureException:" + getConnectionLocation(), niafe);
              
                String aditionalInfo = niafe.getAdditionalInfo();
                String completionStatus = niafe.getCompletionStatus();
                Logger.debug(this, METHOD, "Additional status: " + aditionalInfo + " Completion status: "
                        + completionStatus + " Completion code:" + niafe.getCode());

                // The failure code decides which refusal state is stored (see
                // handleExceptionCode). connect() will not retry from any of them until the state
                // is replaced, for example by updateAuthentication or by a status event in
                // process(). The raw code is also kept as the authentication detail.
                handleExceptionCode(niafe.getCode());
                setConnectionAuthenticaitonFailedDetail(niafe.getCode());
                return false;
            } catch (Throwable ex) {
                // Something else terrible happened
                Logger.exception(this, "connect():Throwable:" + getConnectionLocation(), ex);
                // Any other failure sets -1 on both sides. connect() does not treat -1 as a
                // refusal, so later attempts still run.
                setConnectionState(ESSAPIClient.CONNECTION_CODE_UNKNOWN);
                return false;
            }

            /**
             * anything else is a GOOD sign.
             */
            if (essniRc == 3 || essniRc == 4) {

                // Return codes 3 and 4 are the only ones treated as a refused connection; every
                // other code goes on to listener registration.
                Logger.warn(this, "connect()", new StringBuffer(this.traceStr)
                        .append("Client has failed to connect").toString());
                setConnectionState(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);
                return false;
            }

            boolean niRegisterListener = true;
            // HMC link change events arrive through this listener (see process()). The connection
            // is not reported as started without it.
            NIEventService eventService = niServices.getEventService();
            try {
                if (eventService != null) {
                    // Register this object as an interested listener of ESSNI events
                    eventService.addListener(this);
                }
                else {
                    niRegisterListener = false;
                }
            } catch (NIUnsupportedException niuse) {
                Logger.exception(this, "connect():addListener:NIUnsupportedException:" + getConnectionLocation(),
                        niuse);
                niRegisterListener = false;
            } catch (NIUnauthorizedServerException niuse) {
                Logger.exception(this, "connect():addListener:NIUnauthorizedServerException:"
                        + getConnectionLocation(), niuse);
                niRegisterListener = false;
                // An unauthorized server also stores an authentication-refused state, which stops
                // later automatic retries. The other registration failures leave the state
                // unchanged.
                handleExceptionCode(niuse.getCode());

            } catch (NIUnavailableServerException niuse) {
                Logger.exception(this, "connect():addListener:NIUnavailableServerException:"
                        + getConnectionLocation(), niuse);
                niRegisterListener = false;

            } catch (NIServerException niuse) {
                Logger.exception(this, "connect():addListener:NIServerException:" + getConnectionLocation(), niuse);
                niRegisterListener = false;
            }

            if (niRegisterListener != true) {
                Logger.info(this, "connect()", new StringBuffer(this.traceStr)
                        .append("Connection not started - failed to register listener").toString());
                // The state is left as it was, so a connection is only marked 0 once the listener
                // is registered.
                return false;
            }

            // Make sure the caller knows that we've successfully connected
            setConnectionState(ESSAPIClient.CONNECTION_CODE_ESTABLISHED);
            Logger.info(this, "connect()", new StringBuffer(this.traceStr)
                    .append("Connection has been successfully started").toString());
        } // end if check for authentication failure or not already
        else {
            // Reached while either HMC holds 3, 31, 32 or 33. Those states are replaced by
            // updateAuthentication, by status events in process(), and for the secondary by a
            // failed addPeer.
            Logger.exit(this, "connect()", "Attempted a reconnect while state was connection failure; aborting connect."
                    + "  Main=" + getConnectionStateMain() + " Secondary="
                    + getConnectionStateSecondary());
            // Nothing was done, therefore, nothing to return.
            return false;
        }

        return true;
    }


    /**
     * Maps an ESSNI failure code to the connection state.
     * 
     * @param code The code of the ESSNI failure
     */
    private void handleExceptionCode(int code) {
        final String METHOD = "handleExceptionCode()";

        // Codes 1, 2 and 3 map to the distinct states 31, 32 and 33; -1, 0 and any unknown code
        // map to 3. All four are states connect() refuses to retry from, so every authentication
        // failure stops automatic reconnects.
        switch (code) {
        case -1: {
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE);
            break;
        }
        case 0: {
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE);
            break;
        }
        case 1: {
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW);
            break;
        }
        case 2: {
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST);
            break;
        }
        case 3: {
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED);
            break;
        }

        default:
            setConnectionState(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE);
            break;

        }
    }


    /**
     * Disconnects the ESSNI client from the HMC.
     */
    public final synchronized void disconnect() {

        Logger.entry(this, "disconnect()", new StringBuffer(this.traceStr).append("Disconnecting from server")
                .toString());

        NIServices niServices = null;

        synchronized (this.niServicesLock) {
            niServices = this.essniServices;
        }

        // The services reference is kept after disconnecting, and the state codes are not changed
        // here; callers set them.
        if (niServices != null) {
            // Each step has its own try, so a failure removing the listener still lets the session
            // be closed. No failure reaches the caller.
            try {
                NIEventService eventService = niServices.getEventService();
                if (eventService != null) {
                    eventService.removeListener(this);
                }
            } catch (Throwable ex) {
                Logger.exception(this, "disconnect():Throwable:" + getConnectionLocation(), ex);
            }

            try {
                niServices.disconnect();
            } catch (Throwable ex) {
                Logger.exception(this, "disconnect():Throwable:" + getConnectionLocation(), ex);
            }
        }

        Logger.exit(this, "disconnect()", new StringBuffer(this.traceStr).append("Connection has been disconnected")
                .toString());

    }


    /**
     * This method drives the ESSNI query for all available ESSs visible to
     * the HMC(s).
     * 
     * @return ESSConfig[] 0 or more ESS configuration data
     * @throws ConfigBuildException if the query of the HMC failed
     */
    public final ESSConfig[] getEssList() throws ConfigBuildException {
        // Now we start the request to query all available ESSs
        if ((this.isConnected() != true) && (this.connect() != true)) {
            // A failed connect gives an empty array, not an exception, so an empty result may mean
            // either no ESS or no connection.
            Logger.warn(this, "getEssList()", new StringBuffer(this.traceStr).append("Unable to connect").toString());

            // Nothing found; bail
            return new ESSConfig[0];
        }

        Logger.info(this, "getEssList()", new StringBuffer(this.traceStr).append("Querying for the ESS list")
                .toString());

        NIConfigQueryResult essList = null;
        int essCount = 0;

        // Do the actual ESS query here
        try {
            NIServices niServices = null;

            synchronized (this.niServicesLock) {
                niServices = this.essniServices;
            }

            NIDomainService domainService = niServices.getDomainService();

            essList = domainService.getESSs();
            // A null result or a null list counts as zero ESSs.
            if ((null != essList) && (null != essList.getResourceList())) {
                // This is the number of ESSs we found
                essCount = essList.getResourceList().size();
            }
        } catch (NIAuthenticationFailureException niafe) {
            // Authentication and authorization failures are flagged so getEssniFccwIOStream can
            // turn them into ServerAuthenticationException. Other NI failures carry the NI insert
            // text, and anything else gives a bare ConfigBuildException.
            Logger.exception(this, "getEssList():NIAuthenticationFailureException:" + getConnectionLocation(), niafe);

            //flag the exception as an authentication error
            throw new ConfigBuildException(ESSNIErrorCodes.getESSNIInsertForException(niafe))
                    .setAuthenticationError(true);

        } catch (NIUnauthorizedServerException niuse) {
            Logger
                    .exception(this, "getEssList():NIUnauthorizedServerException:" + getConnectionLocation(), niuse);

            //flag the exception as an authentication error
            throw new ConfigBuildException(ESSNIErrorCodes.getESSNIInsertForException(niuse))
                    .setAuthenticationError(true);
        } catch (NIServerException ex) {
            Logger.exception(this, "getEssList():NIServerException:" + getConnectionLocation(), ex);

            throw new ConfigBuildException(ESSNIErrorCodes.getESSNIInsertForException(ex));
        } catch (Throwable ex) {
            Logger.exception(this, "getEssList():Throwable:" + getConnectionLocation(), ex);
            throw new ConfigBuildException();
        }

        // Setup the buffer for traces
        StringBuffer essTrace = new StringBuffer("ESS List[").append(essCount).append("] ");

        // Populate configuration data from each of the ESSs that were found
        ESSConfig[] ess = new ESSConfig[essCount];

        for (int i = 0; i < essCount; i++) {
            NIESS curNIESS = (NIESS) essList.getResourceList().get(i);

            NIESSID essId = (NIESSID) curNIESS.getID();
            ess[i] = new ESSConfig(essId.getSequence(), essId.getWWNN(), essId.getType(), curNIESS.getModel(), 3,
                    essId.getManufacturePlant());

            // Entries are added under the ESS name and never removed, so an ESS that disappears
            // stays in the cache. Hashtable rejects a null name or ID with NullPointerException.
            essTrace.append(ess[i].toString()).append(", ");

            // Add an Entry for this ESS
            essniEssIdMap.put(ess[i].getEssName(), essId);
        }

        Logger.exit(this, "getEssList()", new StringBuffer(this.traceStr).append("ESS Query Completed: ").append(
                essTrace.toString()).toString());

        // Completed the request for all ESSs - return them all to the caller
        return ess;
    }


    /**
     * This method supports the addition of a new second HMC that was
     * previously unknown. Or redefining an existing one with 1 already.
     * 
     * @param newHmcAddressSecondary The new HMC address to add to the current connection
     * @param policy 1 if an unknown host must be passed on to the caller
     * @return boolean 'true' if the second connection was added correctly.
     * 'false' if it failed
     */
    public final boolean addPeer(String newHmcAddressSecondary, int policy) throws UnknownHostException {
        Logger.entry(this, "addPeer", "Adding new peer: " + newHmcAddressSecondary);

        InetAddress hmcSecondaryAddr = null;

        // A null address returns false and changes nothing.
        if (newHmcAddressSecondary != null) {
            try {
                Logger.info(this, "addPeer", "calling InetAddress.getByName");

                hmcSecondaryAddr = InetAddress.getByName(newHmcAddressSecondary);
            } catch (UnknownHostException ex) {
                Logger.exception(this, "connect():UnknownHostException:Secondary:" + getConnectionLocation(), ex);
                // Policy 1 passes the lookup failure to the caller. Any other policy marks the
                // current secondary, if there is one, as 2 and returns false.
                if (policy == 1) {
                    throw ex;
                }
                else {
                    setConnectionStateSecondary(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);
                }
            }

            if (hmcSecondaryAddr == null) {
                return false;
            }

            // The address is replaced as soon as it resolves, before the HMC accepts it. A failed
            // add below therefore still leaves the new secondary address in place and changes
            // getConnectionLocation(), equals, hashCode and the monitor used for the secondary
            // state codes.
            this.hmcAddressSecondary = newHmcAddressSecondary;

            int addHmcReturnCode = -1;
            try {
                Logger.info(this, "addPeer", "calling NIServices.addPeerHMCConnection");
                NIServices niServices = null;

                synchronized (this.niServicesLock) {
                    niServices = this.essniServices;
                }

                if (niServices != null) {
                    addHmcReturnCode = niServices.addPeerHMCConnection(hmcSecondaryAddr);
                }

                Logger.info(this, "addPeer", "called NIServices.addPeerHMCConnection and returned with: "
                        + addHmcReturnCode);
            } catch (NIUnavailableServerException niause) {
                Logger.exception(this, "addPeer:NIUnavailableServerException:Secondary:" + getConnectionLocation(),
                        niause);
                // A failed add only updates the secondary state; the return code stays -1, so
                // false is returned.
                setConnectionStateSecondary(ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE);

            } catch (NIAuthenticationFailureException niafe) {
                Logger.exception(this, "addPeer:NIAuthenticationFailureException:Secondary:"
                        + getConnectionLocation(), niafe);
                setConnectionStateSecondary(ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE);
            }

            Logger.exit(this, "addPeer", "Connection added with rc: " + addHmcReturnCode);

            // Only return code 0 counts as success.
            return addHmcReturnCode == 0;
        } // end if the secondary HMC2 != null
        return false;
    }


    /**
     * Returns an NIFastCCWIOStream that represents a connection to an ESS over
     * an ESSNI connection, the caller will use the stream to send and receive
     * all FICON protocol information.
     * 
     * @param essName The name of the ESS that the connection will go to
     * @param clusterNumber The cluster of the ESS that the connection will come from
     * @param essniQueueSize The size of the queue for the stream
     * @return NIFastCCWIOStream the stream used to communicate over ESSNI with
     * the ESS
     * @throws ServerUnsupportedException If the server does not support
     * connections through ESSNI for the requested ESS
     */
    public final NIFastCCWIOStream getEssniFccwIOStream(String essName, int clusterNumber, int essniQueueSize)
            throws ServerUnsupportedException, ServerAuthenticationException {
        Logger.entry(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr).append(
                "Connecting to the FCCW server: essName=").append(essName).append(", cluster=").append(clusterNumber)
                .toString());

        // Ensure that we are connected
        if (this.isConnected() != true) {
            Logger.warn(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr)
                    .append("ESSNI is not connected to the server: essName=").append(essName).append(", cluster=")
                    .append(clusterNumber).toString());

            if (this.connect() != true) {
                // Couldn't connect - bail and return null to the caller
                Logger.warn(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr)
                        .append("Unable to connect").toString());

                // Read directly, without the address monitor. Only the main HMC's state decides
                // whether an authentication exception is thrown.
                int conCodeMain = this.connectionCodeMain;
                if ((conCodeMain == ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE)
                        || (conCodeMain == ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW)
                        || (conCodeMain == ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST)
                        || (conCodeMain == ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED)) {
                    // We've got a failed authentication for some reason - bail
                    throw new ServerAuthenticationException(new StringBuffer("(").append(this.getConnectionLocation())
                            .append(") HMC authentication failed").toString(), conCodeMain);
                }

                // Any other connect failure gives null, not an exception.
                return null;
            }
        }

        // We're connected - can't issue FCCW to anything if the essList cache
        // doesn't contain this ESS
        if (essniEssIdMap.containsKey(essName) != true) {
            Logger.error(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr)
                    .append("ESS cache does not contain ESS name: essName=").append(essName).append(", cluster=")
                    .append(clusterNumber).toString());
            // A cache miss triggers a full ESS list refresh. A non-authentication failure of that
            // refresh is swallowed, and the second check then returns null.
            try {
                // Try to do a refresh ESS list of the ESs
                this.getEssList();
            } catch (ConfigBuildException cbe) {
                Logger.exception(this, "getEssniFccwIOStream()", cbe);

                if (cbe.isAuthError()) {
                    //throw an authentication exception to the caller
                    throw new ServerAuthenticationException(cbe);
                }
            }

            if (essniEssIdMap.containsKey(essName) != true) {
                Logger.error(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr)
                        .append("ESS cache does not contain ESS name after requery: essName=").append(essName).append(
                                ", cluster=").append(clusterNumber).toString());
                return null;
            }
        }

        // We pull out the ESSID from the ESS cache using the ESS name
        NIESSID essId = essniEssIdMap.get(essName);
        if (essId == null) {
            Logger.error(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr).append(
                    "NIESSID was null in the cache: essName=").append(essName).append(", cluster=")
                    .append(clusterNumber).toString());
            return null;
        }

        // We have an NIESSID for the ESS that we want to connect to,
        // so get the FCCWService object and connect through ESSNI.
        NIFastCCWIOStream fccwStream = null;
        NIFastCCWService fccwService = null;
        NIServices niServices = null;

        synchronized (this.niServicesLock) {
            niServices = this.essniServices;
        }

        fccwService = niServices.getFastCCWService();
        if (fccwService == null) {
            Logger.warn(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr).append(
                    "NIFastCCWService reference was null; ESSNI client is no longer connected: essName=")
                    .append(essName).append(", cluster=").append(clusterNumber).toString());

            // A reconnect is attempted, but null is still returned, so the caller must ask for a
            // stream again.
            if (this.connect() != true) {
                Logger.warn(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr).append(
                        "Unable to connect").toString());
            }
            return null;
        }
        // Unsupported, authentication and authorization failures become exceptions, the last two
        // keeping the NI code. An unavailable server and any other failure give null.
        try {
            // Finally there is an actual connect to ESSNI; cluster 0 maps to 0, any other cluster to 1
            fccwStream = fccwService.connect(essId,
                    ((clusterNumber == 0) ? 0 : 1),
                    essniQueueSize);

        } catch (NIUnavailableServerException niause) {
            // server not available?
            Logger.exception(this, "getEssniFccwIOStream():NIUnavailableServerException:" + getConnectionLocation(),
                    niause);
            return null;
        } catch (NIUnsupportedException niuse) {
            // Unsupported by the backend
            Logger.exception(this, "getEssniFccwIOStream():NIUnsupportedException:" + getConnectionLocation(), niuse);
            throw new ServerUnsupportedException(
                    new StringBuffer("(").append(this.getConnectionLocation()).append(
                            ") HMC or FCCW server does not support connections through ESSNI for the ESS ")
                            .append(essName).append(" on cluster ").append(clusterNumber).append(": ")
                            .append(niuse.getMessage()).toString(), niuse);

        } catch (NIAuthenticationFailureException niafe) {
            Logger.exception(this, "getEssniFccwIOStream():NIAuthenticationFailureException:"
                    + getConnectionLocation(), niafe);
            throw new ServerAuthenticationException(new StringBuffer("(").append(this.getConnectionLocation()).append(
                    ") HMC authentication failed for the ESS ").append(essName).append(" on cluster ").append(
                    clusterNumber).append(": ").append(niafe.getMessage()).toString(), niafe, niafe.getCode());

        } catch (NIUnauthorizedServerException niuse) {
            Logger.exception(this, "getEssniFccwIOStream():NIUnauthorizedServerException:"
                    + getConnectionLocation(), niuse);
            throw new ServerAuthenticationException(new StringBuffer("(").append(this.getConnectionLocation()).append(
                    ") HMC authorization failed for the ESS ").append(essName).append(" on cluster ").append(
                    clusterNumber).append(": ").append(niuse.getMessage()).toString(), niuse, niuse.getCode());

        } catch (NIServerException nise) {
            Logger.exception(this, "getEssniFccwIOStream():NIServerException:" + getConnectionLocation(), nise);
            return null;
        } catch (Throwable ex) {
            Logger.exception(this, "getEssniFccwIOStream():Throwable:" + getConnectionLocation(), ex);
            return null;
        }

        Logger.exit(this, "getEssniFccwIOStream()", new StringBuffer(this.traceStr).append(
                "Successfully connected to the FCCW server: essName=").append(essName).append(", cluster=").append(
                clusterNumber).toString());
        return fccwStream;
    }


    /**
     * Compares two strings
     */
    private final boolean compareStrings(String s1, String s2) {
        // Two nulls are equal; a null and a non-null string are not.
        return ((s1 == null) && (s2 == null)) || ((s1 != null) && (s1).equals(s2));
    }


    /**
     * Compares this ESSNIConnection to another ESSNIConnection.
     * 
     * @param obj the obj
     * @return true, if successful
     */
    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ESSNIConnection)) {
            return false;
        }

        ESSNIConnection essConf = (ESSNIConnection) obj;
        // Credentials are part of identity: two connections to the same HMCs with a different user
        // or password are not equal.
        return ((this.hmcAddressMain.equals(essConf.hmcAddressMain))
                && compareStrings(this.hmcAddressSecondary, essConf.hmcAddressSecondary)
                && (this.username.equals(essConf.username)) && (this.password.equals(essConf.password)));
    }


    /**
     * Determines the hash code of this ESSNIConnection object.
     * 
     * @return int the hashCode
     */
    @Override
    public final int hashCode() {
        // Sums the same fields equals compares, so equal objects hash alike. addPeer and
        // updateAuthentication change the result, so an instance must not be changed while it is a
        // key in a hash collection.
        return this.hmcAddressMain.hashCode() + ((this.hmcAddressSecondary == null) ? 0 : this.hmcAddressSecondary
                .hashCode()) + this.username.hashCode() + this.password.hashCode();
    }


    /**
     * Processes ESSNI events asynchronously received from the HMC over the
     * ESSNI connection.
     * 
     * @param configEvent The event that was sent
     */
    public void process(NIEvent configEvent) {
        final String METHOD = "process";
        Logger.entry(this, "process()", "ESSNI event received: " + configEvent.toString());

        String hmc = null;

        if (configEvent instanceof NIHMCConnectionStatusChangedEvent) {
            Logger.info(this, "process()", "NIHMCConnectionStatusChangedEvent");
            NIHMCConnectionStatusChangedEvent event = (NIHMCConnectionStatusChangedEvent) configEvent;
            // HMC number 1 names the secondary address and any other number the main one, before
            // reversal is considered.
            hmc = this.hmcAddressMain;

            if (event.getHMCNumber() == 1) {
                hmc = this.hmcAddressSecondary;
            }

            NIDomainService domainService = null;
            //See if the addresses have been reversed
            synchronized (this) {
                domainService = this.essniServices.getDomainService();
            }

            // Swapped the same way as in queryConnectionStates, so the event is attributed to the
            // configured HMC.
            if (areAddressesReversed(domainService)) {
                //if the addresses are reversed, get the correct one and put it in variable hmc
                Logger.info(this, METHOD, "Primary and Secondary are reversed: " + this.hmcAddressMain + ":"
                        + this.hmcAddressSecondary);
                if (event.getHMCNumber() == 1) {
                    hmc = this.hmcAddressMain;
                }
                else {
                    hmc = this.hmcAddressSecondary;
                }
            }

            Logger.info(this, "process()", "hmc = " + hmc);

            NIESSNIService myHmcService = null;

            synchronized (this.niServicesLock) {
                NIServices niServices = this.essniServices;
                if ((this.hmcService == null) && (niServices != null)){
                    this.hmcService = niServices.getEssniService();
                }
                myHmcService = this.hmcService;
            }

            if (myHmcService == null) {
                Logger.warn(this, "process()", "NIESSNIService is null - can not continue processing event");
                return;
            }

            if (this.hmcAddressSecondary == null) {
                //there is only one HMC connection
                try {
                    int conStat = myHmcService.getStatusOfConnectionToHMC(0);
                    Logger.info(this, "process()", "hmc status: " + conStat);

                    // The event status sets the state directly to 0 or 2. This replaces any
                    // authentication-refused state, so a later connect() may try again.
                    setConnectionStateMain(((conStat == 0) ? ESSAPIClient.CONNECTION_CODE_ESTABLISHED : ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE));

                    // Status 0 sends event type 120 and any other status 121. The payload is the
                    // HMC address as bytes in the platform default charset.
                    int eType = (conStat == 0) ? 120 : 121;
                    ESSNIClient.processEvent(new EventConnection(eType, hmc.getBytes()));
                } catch (Throwable e) {
                    Logger
                            .info(this, "process()", "getStatusofConnectionToHMC() called on 2105, ignoring exception");
                }
            }
            else {
                //this occurs when there are two HMC connections: get the individual status of both
                //connections since one event can hide information about the other

                try {
                    // Both links are queried instead of trusting the event, since one event
                    // reports on only one HMC.
                    int conStatMain = myHmcService.getStatusOfConnectionToHMC(0);
                    int conStatSec = myHmcService.getStatusOfConnectionToHMC(1);
                    setConnectionStateMain(((conStatMain == 0) ? ESSAPIClient.CONNECTION_CODE_ESTABLISHED : ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE));
                    setConnectionStateSecondary(((conStatSec == 0) ? ESSAPIClient.CONNECTION_CODE_ESTABLISHED : ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE));

                    // Both up sends 122 and both down 123. When they differ, the event's own
                    // status picks 125 for status 0 and 124 otherwise.
                    if (conStatMain == conStatSec) {
                        //both connections exist or both do not exist
                        int eType = -1;
                        if (conStatMain == 0) {
                            Logger.info(this, "process()", "Dual ESSNI connection - A/A");
                            eType = 122;
                            ESSNIClient.processEvent(new EventConnection(eType, hmc.getBytes()));
                        }
                        else {
                            Logger.info(this, "process()", "No ESSNI connection - M/M");
                            eType = 123;
                            ESSNIClient.processEvent(new EventConnection(eType, hmc.getBytes()));
                        }
                    }
                    else {
                        //only one connection exists, the event tells whether it was just regained or lost
                        if (event.getConnectionStatus() == 0) {
                            Logger.info(this, "process()", "One ESSNI connection just came back - M/A");
                            ESSNIClient.processEvent(new EventConnection(125, hmc.getBytes()));
                        }
                        else {
                            Logger.info(this, "process()", "One ESSNI connection was just lost - M/A");
                            ESSNIClient.processEvent(new EventConnection(124, hmc.getBytes()));
                        }
                    }
                } catch (Throwable e) {
                    // A failed status query leaves the stored states unchanged and sends no event.
                    Logger
                            .info(this, "process()", "getStatusofConnectionToHMC() called on 2105, ignoring exception");
                }
            }
        }
    }


    /**
     * Returns null on any failure: a missing ESS, absent services, a failed query, or a null
     * volume entry. Only "2107" boxes are looked up, and a sequence that is not five characters
     * long throws IllegalArgumentException.
     */
    public VolumeConfig[] queryForSingleLSS(String sequence, LSSConfig lss, int[] volumes) {
        final String METHOD = "queryForSingleLSS";
        NIESSID id = getNIESSIDFromTypeAndSequence("2107", sequence);
        if (id == null) {
            Logger.error(this, METHOD, "ID not found");
            return null;
        }

        if (essniServices == null) {
            Logger.error(this, METHOD, "ESSNI Services is null");
            return null;
        }

        try {
            NILogicalConfigurationService configService = essniServices.getLogicalConfigurationService();
            if (configService == null) {
                Logger.error(this, METHOD, "Config Service is null");
                return null;
            }

            // Look up the SSID of the requested LSS
            NIConfigQueryResult lssRes = configService.getLogicalSubsystems(id);
            List lsses = lssRes.getResourceList();
            // The SSID of the matching LSS is written into the caller's LSSConfig; if no LSS
            // matches, it keeps its previous value. Entries that are not NILSS are skipped.
            if (!lsses.isEmpty()) {
                Iterator i = lsses.iterator();
                while(i.hasNext()) {
                    Object o = i.next();
                    if (!(o instanceof NILSS)) {
                        continue;
                    }
                    NILSS nilss = (NILSS) o;
                    NILSSID lssId = (NILSSID)nilss.getID();
                    if (lssId.getLSSNumber() == lss.getLssNumber()) {
                        lss.setSSID(lssId.getSSID());
                        break;
                    }
                }
            }

            // One volume ID per requested number. For example, LSS 0x1A with volume 5 gives
            // "1a05".
            NIVolumeID[] niVolumeIDs = new NIVolumeID[volumes.length];
            
            for (int i = 0; i < volumes.length; i++) {
                int volume = volumes[i];
                String lssVolume = buildLSSVolumeID(lss.getLssNumber(), volume);
                NIVolumeID volumeID = new NIVolumeID(id, lssVolume);
                niVolumeIDs[i] = volumeID;
            }
            
            NIConfigQueryResult res = configService.getVolumes(niVolumeIDs);

            if (!res.isSuccessful()) {
                Logger.error(this, METHOD, "getVolumes Failed" + res.toString());
                return null;
            }

            List niVolumes = res.getResourceList();
            if (niVolumes == null || niVolumes.isEmpty()) {
                Logger.error(this, METHOD, "niVolumes null or empty" + niVolumes);
                return null;
            }
            
            // One entry per returned volume, in service order; its length may differ from the
            // requested array.
            VolumeConfig[] volConfigs = new VolumeConfig[niVolumes.size()];
            
            for (int i = 0; i < (niVolumes.size()); i++) {
                NIVolume niVolume = (NIVolume) niVolumes.get(i);
                // A single null entry discards the whole result rather than returning a partial
                // array.
                if (niVolume == null) {
                    Logger.error(this, METHOD, "niVolume null");
                    return null;
                }
    
                volConfigs[i] = buildVolumeConfig(lss, niVolume);
            }
            return volConfigs;
        } catch (NIUnavailableServerException e) {
            Logger.exception(this, METHOD, e);
        } catch (NIUnsupportedException e) {
            Logger.exception(this, METHOD, e);
        } catch (NIUnauthorizedServerException e) {
            Logger.exception(this, METHOD, e);
        } catch (NIServerException e) {
            Logger.exception(this, METHOD, e);
        }
        Logger.error(this, METHOD, "Exit");
        return null;
    }
    

    private int getVolumeType(NIVolume niVolume) {
        // 3380 maps to 30, 3390 and 3390 extended to 31, the 512-byte block types to 32 and the
        // 520-byte block types to 33. Anything else, including a null data type, gives 25 after a
        // warning.
        NIDataType dataType = niVolume.getDataType();
        if (dataType instanceof NIDataType3380) {
            return VolumeConfig.TYPE_3380;
        }
        else if (dataType instanceof NIDataType3390 || isDataTypeInstanceOf3390Extended(dataType)) {
            return VolumeConfig.TYPE_3390;
        }
        else if (dataType instanceof NIDataTypeBlock512 ||
                dataType instanceof NIDataTypeBlock512T10DIF) {
            return VolumeConfig.TYPE_FB_512;
        }
        else if (dataType instanceof NIDataTypeBlock520Protected ||
                dataType instanceof NIDataTypeBlock520Unprotected ||
                dataType instanceof NIDataTypeBlock520ProtectedVarSize ||
                dataType instanceof NIDataTypeBlock520UnprotectedVarSize) {
            return VolumeConfig.TYPE_FB_520;
        }
        
        else {
            // shouldn't happen
            NIVolumeID id = (NIVolumeID) niVolume.getID();

            // Logs the volume identity (sequence, LSS and SSID in hex, volume number, serial, data
            // type class) so the unmatched type can be traced.
            Logger.warn(this, "getConfigurationData()", new StringBuffer(
                    "Unknown volume type for the volume: ESSName=").append(id.getESS().getSequence()).append(
                    ", lssNumber=0x").append(Integer.toHexString(id.getLSS().getLSSNumber())).append(", ssid=0x")
                    .append(Integer.toHexString(id.getLSS().getSSID())).append(", volumeNumber=").append(
                            id.getVolNumber()).append(", volumeSerialNumber=").append(niVolume.getSerialNumber())
                    .append(", dataTypeClass=").append(
                            dataType == null ? "null" : dataType.getClass().getName()).toString());
            return LSSConfig.DEVICE_TYPE_UNKNOWN;
        }
    }

    /**
     * The NIDataType3390Extended class may not be available in older
     * versions of the NI library, so a missing class is tolerated here.
     */
    private static boolean isDataTypeInstanceOf3390Extended(NIDataType dataType) {
        boolean result = false;

        try {
            // Evaluating instanceof links the class, so a missing class raises
            // NoClassDefFoundError here rather than in getVolumeType. The result is then false and
            // the volume falls through to the remaining checks.
            result = dataType instanceof NIDataType3390Extended;
        } catch (NoClassDefFoundError ncdfe) {
            // Ignore.. the class is not available
        } catch (Throwable ex) {
            Logger.exception("EventManager", "isDataTypeInstanceOf3390Extended(NIDataType):Throwable", ex);
        }

        // Return the result.
        return result;
    }

    private VolumeConfig buildVolumeConfig(LSSConfig lss, NIVolume niVolume) {
        NIVolumeID volumeId = (NIVolumeID) niVolume.getID();
        int type = getVolumeType(niVolume);
        int seType = getSeType(niVolume);
        boolean isTSE = seType == 1;
        boolean isESE = seType == 2;

        VolumeConfig volumeConfig = new VolumeConfig(lss, volumeId.getVolNumber(), niVolume.getSerialNumber(), niVolume
                .getUserName(), type, niVolume.getCapacity(), niVolume.isAlias(), true, isTSE, isESE, false, "IBM");

        // Each call overwrites the LSS device type, so it ends up as the type of the last volume
        // built.
        lss.setDeviceType(type);
        return volumeConfig;
    }

    private int getSeType(NIVolume niVolume) {
        // Allocation method 1 gives 1 and 2 gives 2; every other value gives 0. buildVolumeConfig
        // reads 1 as isTSE and 2 as isESE.
        if (niVolume.getStorageAllocationMethod() == 1) {
            return 1;
        }
        
        if (niVolume.getStorageAllocationMethod() == 2) {
            return 2;
        }
        
        return 0;
    }


    /**
     * Each part becomes lowercase hex, padded to two digits when below 16, with the LSS first. For
     * example, lss 3 and volume 47 give "03" + "2f" = "032f". The result is four characters only
     * when both values are in 0..255.
     */
    public static String buildLSSVolumeID(int lss, int volume) {
        StringBuilder sb = new StringBuilder();
        sb.append(Integer.toHexString(volume));
        if (volume < 16) sb = new StringBuilder("0").append(sb);
        sb = new StringBuilder(Integer.toHexString(lss)).append(sb);
        if (lss < 16) sb = new StringBuilder("0").append(sb);
        return sb.toString();
    }
    

    public NIResult getOnDemandDump(String type, String sequence)
    throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        final String METHOD = "getOnDemandDump";
        
        // A type other than "2107", or a sequence not five characters long, throws
        // IllegalArgumentException before the services check. An ESS that is not found yields a
        // null ID that is still passed on.
        NIESSID essid = getNIESSIDFromTypeAndSequence(type, sequence);
        if (essniServices == null) {
            Logger.error(this, METHOD, "NIServices is null");
            return null;
        }
        
        NIResult result = null;

        NIDiagnosticControlService dcs = essniServices.getDiagnosticControlService();
        result = dcs.onDemandDump(essid);
        
        return result;
    }
    
    

    public NIResult getWarmstart(String type, String sequence)
    throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        final String METHOD = "getWarmstart";
        
        // Same preconditions as getOnDemandDump; NI exceptions from the warmstart reach the
        // caller.
        NIESSID essid = getNIESSIDFromTypeAndSequence(type, sequence);
        if (essniServices == null) {
            Logger.error(this, METHOD, "NIServices is null");
            return null;
        }

        NIDiagnosticControlService dcs = essniServices.getDiagnosticControlService();
        NIResult result = dcs.warmstart(essid);
        return result;
    }


    
    public NIExportFileResult[] exportConfigurationDataFiles(String type, String sequence, File targetDirectory, boolean forceOverwrite)
    throws NIUnsupportedException {
        final String METHOD = "exportConfigurationDataFiles";
        
        NIESSID essid = getNIESSIDFromTypeAndSequence(type, sequence);
        
        NIExportFileResult[] result = null;
        if (essniServices == null) {
            Logger.error(this, METHOD, "NIServices is null");
            return null;
        }
        
        NIFileManagementService fms = essniServices.getFileManagementService();
        if (fms == null) {
            Logger.error(this, METHOD, "NIFileManagementService is null");
            return null;
        }
        // Only NIUnsupportedException reaches the caller. Other NI failures are logged and give
        // null, the same as absent services.
        try {
            result = fms.exportConfigurationData(essid, targetDirectory, forceOverwrite);
        } catch (NIUnavailableServerException e) {
            Logger.exception(this, METHOD, e);
        } catch (NIUnsupportedException e) {
            Logger.exception(this, METHOD, e);
            throw e;
        } catch (NIUnauthorizedServerException e) {
            Logger.exception(this, METHOD, e);
        } catch (NIServerException e) {
            Logger.exception(this, METHOD, e);
        }
        return result;
    }
    
    
    
    private NIESSID getNIESSIDFromTypeAndSequence(String type, String sequence) {
        final String METHOD = "getNIESSIDFromTypeAndSequence";
        
        if (!"2107".equals(type)) {
            throw new IllegalArgumentException("Currently Only Supports DS8000 (2107)");
        }
        
        if (sequence == null || sequence.length() != 5) {
            throw new IllegalArgumentException("Invalid Sequence: " + sequence);
        }
        
        //Try to get it from the cache
        String key = type + "." + sequence;
        // The key is "2107." plus the sequence, for example "2107.ABCDE"; the map is shared with
        // getEssList. On a miss, all storage servers are queried and the first matching sequence
        // is cached.
        NIESSID niessid = essniEssIdMap.get(key);
        if (null != niessid) {
            return niessid;
        }
        
        if (essniServices == null) {
            Logger.error(this, "getNIESSIDFromTypeAndSequence", "NIServices is null");
            return null;
        }

        NIPhysicalConfigurationService service = essniServices.getPhysicalConfigurationService();
        if (service == null) {
            Logger.error(this, "getNIESSIDFromTypeAndSequence", "NIPhysicalConfigurationService is null");
            return null;
        }

        try {
            NIConfigQueryResult res = service.getStorageServers();
            List<?> storageServers = res.getResourceList();
            
            Iterator<?> iter = storageServers.iterator();
            while (iter.hasNext()) {
                Object o = iter.next();
                if (!(o instanceof NIStorageServer)) {
                    continue;
                }
                NIStorageServer storageServer = (NIStorageServer) o;
                NIStorageServerID id = (NIStorageServerID) storageServer.getID();
                NIESSID essId = id.getESSID();
                Logger.debug(this, "getNIESSIDFromTypeAndSequence", essId.getSequence());
                if (essId.getSequence().equals(sequence)) {
                     essniEssIdMap.put(key, essId);
                     return essId;
                }
            }
        } catch (NIUnavailableServerException e) {
            Logger.exception(this, "getNIESSIDFromTypeAndSequence", e);
        } catch (NIUnsupportedException e) {
            Logger.exception(this, "getNIESSIDFromTypeAndSequence", e);
        } catch (NIUnauthorizedServerException e) {
            Logger.exception(this, "getNIESSIDFromTypeAndSequence", e);
        } catch (NIServerException e) {
            Logger.exception(this, "getNIESSIDFromTypeAndSequence", e);
        }
        // Not found and NI failures both give null. Failed lookups are not cached, so each one
        // repeats the query.
        return null;
    }
    

    
    /**
     * Queries the FlashCopy (or Safeguarded Copy) relationships of a volume range.
     */
    public NICopyServicesQueryResult queryFlashCopy(String sourceBoxName,
            int lss,
            int startVolume,
            int endVolume,
            boolean isSGC)
        throws NIUnavailableServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException,
            NIServerException
    {
        final String METHOD = "queryFlashCopy";
        NIServices niServices = null;
        
        synchronized (this.niServicesLock) {
            niServices = this.essniServices;
        }
        
        // Only the part after the first dot is used as the sequence, and the type is always taken
        // as "2107". For example, "2107.ABCDE" gives "ABCDE". A name without a dot throws
        // IllegalArgumentException.
        String[] parts = sourceBoxName.split("[.]");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid box name format.  Expected format of 2107.ABCDE: " + sourceBoxName);
        }
        String sequence = parts[1];
        
        // The IDs are built before the services check, so a bad sequence throws even with no
        // connection. An unknown sequence leaves a null ESS ID inside the volume IDs.
        NIESSID id = getNIESSIDFromTypeAndSequence("2107", sequence);
        String lssVolumeStart = buildLSSVolumeID(lss, startVolume);
        String lssVolumeEnd = buildLSSVolumeID(lss, endVolume);
        NIVolumeID startVolumeID = new NIVolumeID(id, lssVolumeStart);
        NIVolumeID endVolumeID = new NIVolumeID(id, lssVolumeEnd);
        
        
        if (null == niServices) {
            Logger.warn(this, METHOD, "The niService was null. Sending out failed result");
            // A missing service gives a result with code 100 and an empty relationship list
            // instead of an exception. NI exceptions from the query itself reach the caller.
            return new FailedNICopyServicesQueryResult();
        }
        
        if (!isSGC){
        	NIFlashCopyService service = niServices.getFlashCopyService();
        	
	        if (null == service) {
	            Logger.warn(this, METHOD, "The getFlashCopyService() was null. Sending out failed result");
	            return new FailedNICopyServicesQueryResult();
	        }
	        
	        //use queryDataSetRelationship() unless the data set level query is disabled
	        if (disableFCDSLevelQuery) {
	            // disableFCqueryDataSetRelationship=true selects the volume-level query.
	            return service.queryRelationship(startVolumeID, endVolumeID);
	        } else {
	        	if (debug){
					Logger.info(this, "queryFlashCopy", 
							"Issue queryDataSetRelationship to essni from "+startVolumeID.toString()+ " to "+ endVolumeID.toString());
	            }
	        	return service.queryDataSetRelationship(startVolumeID, endVolumeID);
	        }
        	
        } else {
        	// The Safeguarded Copy query ignores both query flags.
        	NISafeguardedCopyService service = niServices.getSafeguardedCopyService();
        	if (null == service) {
        		Logger.warn(this, METHOD, "The getFlashCopyService() was null. Sending out failed result");
        		return new FailedNICopyServicesQueryResult();
        	}
        	return service.queryRelationship(startVolumeID,endVolumeID);
        }
    }
    
    
    /**
     * Returned when no copy service is available: never successful, code 100, and an empty list,
     * so callers that iterate without checking isSuccessful() see no relationships.
     */
    private static class FailedNICopyServicesQueryResult implements NICopyServicesQueryResult {

        @Override
        public Vector<?> getRelationshipList() {
            return new Vector();
        }


        @Override
        public int getCode() {
            return 100;
        }


        @Override
        public boolean isSuccessful() {
            return false;
        }
    }
    
    
    /**
     * Queries the PPRC relationships of a volume range.
     */
    public NICopyServicesQueryResult queryPPRC(boolean issueToSource,
            String issueToBoxName,
            int lss,
            int startVolume,
            int endVolume)
        throws NIUnavailableServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException,
            NIServerException
    {
        final String METHOD = "queryPPRC";
        NIServices niServices = null;
        
        synchronized (this.niServicesLock) {
            niServices = this.essniServices;
        }
        
        // Same box-name rule as queryFlashCopy: the part after the first dot is the sequence.
        String[] parts = issueToBoxName.split("[.]");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid box name format.  Expected format of 2107.ABCDE: " + issueToBoxName);
        }
        String sequence = parts[1];
        
        NIESSID id = getNIESSIDFromTypeAndSequence("2107", sequence);
        String lssVolumeStart = buildLSSVolumeID(lss, startVolume);
        String lssVolumeEnd = buildLSSVolumeID(lss, endVolume);
        NIVolumeID startVolumeID = new NIVolumeID(id, lssVolumeStart);
        NIVolumeID endVolumeID = new NIVolumeID(id, lssVolumeEnd);
        
        
        if (null == niServices) {
            Logger.warn(this, METHOD, "The niService was null. Sending out failed result");
            return new FailedNICopyServicesQueryResult();
        }
        
        NIPPRCService service = niServices.getPPRCService();
        if (null == service) {
            Logger.warn(this, METHOD, "The getPPRCService() was null. Sending out failed result");
            return new FailedNICopyServicesQueryResult();
        }
        
        return service.queryRelationship(startVolumeID, endVolumeID);
    }
    
    

    /**
     * Queries the PPRC paths of an LSS.
     */
    public NILogicalPathQueryResult queryPaths(String issueToBoxName,
            int lss, int ssid)
        throws NIUnavailableServerException,
            NIUnsupportedException,
            NIUnauthorizedServerException,
            NIServerException
    {
        final String METHOD = "queryPaths";
        NIServices niServices = null;
        
        synchronized (this.niServicesLock) {
            niServices = this.essniServices;
        }
        
        String[] parts = issueToBoxName.split("[.]");
        if (parts.length < 2) {
            throw new IllegalArgumentException("Invalid box name format.  Expected format of 2107.ABCDE: " + issueToBoxName);
        }
        String sequence = parts[1];
        
        NIESSID id = getNIESSIDFromTypeAndSequence("2107", sequence);
        // The SSID is passed through as given, together with the LSS number.
        NILSSID lssID = new NILSSID(id, lss, ssid);
        
        
        if (null == niServices) {
            Logger.warn(this, METHOD, "The niService was null. Sending out failed result");
            return new FailedNILogicalPathQueryResult();
        }
        
        NIPPRCService service = niServices.getPPRCService();
        if (null == service) {
            Logger.warn(this, METHOD, "The getPPRCService() was null. Sending out failed result");
            return new FailedNILogicalPathQueryResult();
        }
        
        return service.queryPPRCPath(new NILSSID[]{lssID});
    }
    
    
    /**
     * Unlike the copy services result, the path list here is null, so callers must check
     * isSuccessful() before reading it.
     */
    private static class FailedNILogicalPathQueryResult implements NILogicalPathQueryResult {

        @Override
        public Vector<?> getLogicalPPRCPaths() {
            return null;
        }


        @Override
        public int getCode() {
            return 100;
        }


        @Override
        public boolean isSuccessful() {
            return false;
        }
    }
}
