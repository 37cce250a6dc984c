/*
 * Represents a storage box reached over a z/OS connection identified by a ZOSID, starting a thread
 * for its event helper as soon as it is built. Configuration requests look up the connection's
 * discovery helper, run discovery, and scan every header's storage system elements for one whose
 * ESS name equals essname. Each outcome is written to both cluster connection monitors through
 * setConnection, which sends a connection event only for a cluster whose code changed. Synchronous
 * CCW commands go to an available cluster chosen by the first group's LSS number.
 */
package com.ibm.ess.api.client;

import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.events.IZOSEventHelper;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.tools.Logger;

import java.io.UnsupportedEncodingException;

/**
 * The ZOSAPIClient is used to create a connection to an "ESS" on z/OS.  It
 * also allows us to get information about the box.  It will utilize the
 * ZOSConnectionManager for this purpose.
 */
public class ZOSAPIClient extends ESSAPIClient {
    /**
     * Passed for both port arguments of the superclass constructor instead of a real host port.
     */
    public final static int ZOS_CLIENT_SERVER_PORT_IDENTIFIER = 0xc0edbabe;
    public final static String zosGUID = "ZOS";

    /**
     * Used for the server location, the trace string, toString and matching discovered storage
     * elements; the constructor sets it only after the superclass call returns.
     */
    private String essname = null;

    // Helper that tracks and generates ESSConfig events for this client.
    private final IZOSEventHelper eventHelper;
    
    // Identifies the z/OS connection this client uses.
    private final ZOSID id;
    

    /**
     * While the superclass constructor runs, essname is still null, so any overridden build method
     * it calls takes the host0 branch; host0 is essname here, so the text comes out the same.
     */
    public ZOSAPIClient(String essname, String uniqueName, IZOSEventHelper eventHelper, ZOSID id) throws ClientCreationException {
        super(essname, ZOS_CLIENT_SERVER_PORT_IDENTIFIER, null, null, essname, ZOS_CLIENT_SERVER_PORT_IDENTIFIER, 
              null, null, zosGUID, uniqueName, id);
        this.essname = essname;
        this.eventHelper = eventHelper;
        this.id = id;
        // Runs last so the event helper field is already assigned when the thread starts; each
        // call starts another thread on the same helper.
        startEventHelper();
    }
    
    public void startEventHelper() {
       Thread eventThread = new Thread(getEventHelper());
       eventThread.start();
    }

    protected void finalize() throws java.lang.Throwable {
         // Stops the helper thread that the constructor started.
         eventHelper.stopThread();
         super.finalize();
    }
    
    protected String buildServerLocation(String host0, String host1) {
        // With essname "BOX1" the result is "ZOS:BOX1"; host1 is never used.
        if (essname == null)
            return new StringBuffer(zosGUID).append(":").append(host0).toString();
        else
            return new StringBuffer(zosGUID).append(":").append(essname).toString();
    }

    protected String buildSpecificTraceString(String host0, int port0, String part0, String part1) {
        // Port and part arguments are ignored; the text matches buildServerLocation.
        if (essname == null)
            return new StringBuffer(zosGUID).append(":").append(host0).toString();
        else
            return new StringBuffer(zosGUID).append(":").append(essname).toString();
    }

    protected SocketCommunicationHandler createSocketCommunicationHandler(String essName, int portCluster, String usernameCluster, String passwordCluster,
                                                                          boolean testConnectionMode, String uniqueName, ZOSID zosid) throws ClientCreationException {
        // Passes this client as owner and the class timeout constants; the zosid picks the z/OS
        // connection the handler uses.
        return new ZOSSocketCommunicationHandler(essName, portCluster, usernameCluster, passwordCluster, getEncryption(), getUseAuthentication(), getEventHandler(), this,
                                                 COMMAND_TIMEOUT_SECS, COMMAND_CONNECTION_TIMEOUT_SECS, testConnectionMode, true, uniqueName,getEssniQueueSize(), zosid);
    }

    /**
     * This gives access to the tracking and generation of ESSConfig events
     * and listeners.
     */
    public IZOSEventHelper getEventHelper() {
        return eventHelper;
    }

    /**
     * Returns the configuration without using the cache and without pinging.
     */
    public ConfigQueryResult getEssConfigurationNoPing() {
        return getEssConfiguration(false, true);
    }

    public ConfigQueryResult getEssConfiguration() {
        // Allows the cache and does not avoid pinging; in the shown code avoidPing is only logged.
        return getEssConfiguration(true, false);
    }
    
    public ConfigQueryResult getEssConfiguration(boolean allowCacheUse, boolean avoidPing) {
        return getEssConfiguration(allowCacheUse, avoidPing, false);
    }
    
    /**
     * This returns an EssConfig instance for the connection.
     */
    public ConfigQueryResult getEssConfiguration(boolean allowCacheUse, boolean avoidPing, 
                                                 boolean revalidate) {
        final String METHOD_NAME = "getEssConfiguration";
        // Are we on z/OS?  If not, exit.
        if (!ZOSUtility.isConnectedTozOS(id)) {
            // Code 16 marks both clusters not connected; the result carries return code 1 and no
            // config.
            setConnection(16);
            Logger.exit(this, METHOD_NAME, "Not Running on z/OS.  Unable to obtain ESSConfig.");
            return new ConfigQueryResult(null, 1, getClientCluster0().checkConnectionCode(),
                                         getClientCluster1().checkConnectionCode());
        }
        // The helper is looked up again through the connection id on every call, so it follows the
        // connection's current state.
        ZOSDiscoveryHelper helper = createZOSDiscoveryHelper();
        // Setting an indicator whether to revalidate cache or not.
        ZOSDiscoveryResult res = null;
        // Only a true revalidate selects the two-argument discover overload; otherwise the
        // one-argument form is used.
        if (revalidate == true) 
            res = helper.discover(allowCacheUse,revalidate);
        else
            res = helper.discover(allowCacheUse);
        
        if (res.isSuccessful() == false) {
            setConnection(7);
            Logger.exit(this, METHOD_NAME, "Discovery not successful.  Unable to obtain ESSConfig.");
            return new ConfigQueryResult(null, 1, getClientCluster0().checkConnectionCode(),
                                         getClientCluster1().checkConnectionCode());
        }
        ZOSFDSDHeader[] headers = res.getHeaders();
        // An empty header list is handled like failed discovery: code 7 and return code 1.
        if (headers.length == 0) {
            setConnection(7);
            Logger.exit(this, METHOD_NAME, "Discovery returned no headers.  Unable to obtain ESSConfig.");
            return new ConfigQueryResult(null, 1, getClientCluster0().checkConnectionCode(),
                                         getClientCluster1().checkConnectionCode());
        }
        
        // The first matching element ends the search; null elements are skipped. An
        // UnsupportedEncodingException is logged and the scan moves on to the next element, while
        // a ConfigBuildException ends it with return code 91.
        for (int i=0; i<headers.length; i++) {
            ZOSStorageSystemElement[] elements = headers[i].getStorageSystemElements();
            for (int j=0; j<elements.length; j++) {
                try {
                    ZOSStorageSystemElement element = elements[j];
                    // skip the element if it is null
                    if (element == null)
                    	continue;
                    // qualify as equals by essname
                    if (essname.equals(element.getESSName())) {
                        ESSConfig config = headers[i].getESSConfig(elements[j]);
                        Logger.debug(this, METHOD_NAME, "avoidPing = " + avoidPing);
                        // Set before the result is built so the codes it reads back are already 0.
                        setConnection(0);
                        Logger.debug(this, METHOD_NAME, "Connection Codes for box " + essname + " updated to: " +
                                     getClientCluster0().getSocketConnectionMonitor().checkConnectionCode() +
                                     "|" + getClientCluster1().getSocketConnectionMonitor().checkConnectionCode());
                        return new ConfigQueryResult(config, 0,
                                                     getClientCluster0().checkConnectionCode(), 
                                                     getClientCluster1().checkConnectionCode());
                    }
                } catch (UnsupportedEncodingException e) {
                    Logger.exception(this, METHOD_NAME, e);
                } catch (ConfigBuildException e) {
                    Logger.exception(this, METHOD_NAME, e);
                    setConnection(7);
                    return new ConfigQueryResult(null, 91,
                                                 getClientCluster0().checkConnectionCode(), 
                                                 getClientCluster1().checkConnectionCode());
                }
            }
        }
        // Reached only when discovery succeeded but no element matched essname, giving code 2 and
        // return code 1.
        setConnection(2);
        Logger.exit(this, METHOD_NAME, "Box " + essname + " was not found during discovery");
        return new ConfigQueryResult(null, 1, getClientCluster0().checkConnectionCode(), 
                                     getClientCluster1().checkConnectionCode());
    }
    
    /**
     * Both monitors get the same code, and connectedToServer is true only for 0. Events are
     * compared per cluster: with earlier codes {7, 0}, setConnection(0) sends a true event only
     * for cluster 0.
     */
    private void setConnection(int connection) {
    	// make a copy of current connection codes for comparison
    	int[] codes = super.checkConnection();
    	// reset the connection code
        getClientCluster0().getSocketConnectionMonitor().setConnectionCode(connection);
        if (connection == 0)
            getClientCluster0().getSocketConnectionMonitor().setConnectedToServer(true);
        else
            getClientCluster0().getSocketConnectionMonitor().setConnectedToServer(false);

        getClientCluster1().getSocketConnectionMonitor().setConnectionCode(connection);
        if (connection == 0)
            getClientCluster1().getSocketConnectionMonitor().setConnectedToServer(true);
        else
            getClientCluster1().getSocketConnectionMonitor().setConnectedToServer(false);
        
        if (codes[0] != connection)
        	getClientCluster0().sendConnectionEvent((connection == 0));
        if (codes[1] != connection)
        	getClientCluster1().sendConnectionEvent((connection == 0));
    }
    
    /**
     * This gives access to the appropriate ZOSDiscoveryHelper.
     * @return the appropriate ZOSDiscoveryHelper
     */
    public ZOSDiscoveryHelper createZOSDiscoveryHelper() {
    	
        // Returns null after logging when no connection is registered for this id.
        IZOSConnectionMonitor conn = ZOSConnectionManager.findConnectionByID(id);
        if (conn == null){
        	Logger.error(this, "createZOSDiscoveryHelper", "conn is null: " + id);

            return null;
        }
        return conn.getZOSDiscoveryHelper();

    }
    
    public String toString(){
        return essname;
    	
    }
    
    public boolean equals(Object obj)
    {
    	// Equality and hashing both defer to the superclass, so they stay consistent with each
    	// other.
    	return super.equals(obj);
    }
    
    public int hashCode()
    {
    	return super.hashCode();
    }
    
    /**
     * Left empty, so a heartbeat reconnect does nothing extra for this client.
     */
    protected void heartbeatReconnectEvent()
    {

    }
    
    public boolean isDeviceLssConnected(int lssNumber){
    	// Allows the cache and avoids pinging; it answers false whenever the query fails or
    	// returns no config.
    	ConfigQueryResult res = getEssConfiguration(true,true);
    	if (res.getReturnCode() != 0)return false;
    	ESSConfig essConfig = res.getEssConfig();
    	if(essConfig == null)return false;
    	
    	return essConfig.containsLss(lssNumber);
    }
    
    /**
     * Always true for this client type.
     */
    protected boolean isZOS() {
        //Yes we are on z/OS
        return true;
    }

    @Override
    public CCWReturn[] invokeSyncCommand(int function, CCWBuffer[] ccwCmdGroups, String[] deviceNames, int timeout)
    {
    	return invokeSyncCommandInternal(function,ccwCmdGroups, deviceNames, timeout);
    }
    
	private CCWReturn[] invokeSyncCommandInternal(int function, CCWBuffer[] ccwCmdGroups, String[] boxNames, int timeout)
	{
		final String METHOD = "invokeSyncCommandInternal";
		// The array must hold at least one group, because element 0 picks the cluster below.
		int numGroups = ccwCmdGroups.length; 
		// A timeout of 0 means the client's default timeout.
		if (timeout == 0) timeout = getTimeout();
		Logger.entry(this, METHOD, "["+traceString+"] Command starting for "+numGroups+" CCW groups");
        CCWReturn[] theResults = new CCWReturn[numGroups];
		
            // The cluster is chosen by the first group's LSS number alone; the cast assumes this
            // client's handlers are z/OS handlers.
            ZOSSocketCommunicationHandler cluster = (ZOSSocketCommunicationHandler)getAvailableCluster(ccwCmdGroups[0].getLSSNumber());
            if (cluster == null)
    		{
            	// With no cluster, each non-null group gets buildResultData(150) and null groups
            	// stay null, so groups [g0, null, g2] give [r0, null, r2].
            	for (int i=0; i<numGroups; i++)
    			        if (ccwCmdGroups[i] != null) //skip missing buffers
    			        {
    		              theResults[i] = ccwCmdGroups[i].buildResultData(150);		    			       
    			        }
    			return theResults;
    		}
            // Replaces the array allocated above with the handler's own results.
            theResults = cluster.invokeSyncCommand(function, ccwCmdGroups, boxNames, timeout);
            return theResults;
	}
}
