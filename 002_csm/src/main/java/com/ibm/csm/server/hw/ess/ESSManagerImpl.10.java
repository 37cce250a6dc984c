package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Manages the hardware mappings for ESS storage servers. Mapping updates reach both the mapping
 * database and the ESSNI client configuration.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {
	
	private ESSHardwareLayer essHwLayer;
	
    /**
     * This is used during HW mapping updates if an exception is thrown.
     */
    static class UpdateHWMappingException extends Exception {
        /**
         * Carries the ServerMappingResult to return when an update is aborted. The optional cause
         * is logged by the catch block in updateHardwareMapping.
         */
        private static final long serialVersionUID = 941105867238269497L;
        
        final ServerMappingResult result;
        /**
         * Constructor
         * @param result the server mapping result
         */
        public UpdateHWMappingException(ServerMappingResult result) {
            this(result, null);
        }
        /**
         * Constructor
         * @param result the server mapping result
         * @param t the root cause
         */
        public UpdateHWMappingException(ServerMappingResult result, Throwable t) {
            super(t);
            this.result = result;
        }

        /**
         * @return the server mapping result with the error message
         */
        public ServerMappingResult getServerMappingResult() {
            return result;
        }
    }

	@Override
	public ServerMappingResult updateHardwareMapping(String[] deviceParms) {
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        // The ESSNI rollbacks recorded below are replayed only by the two catch blocks near the
        // end, and only for an ESSNI connection.
        List<ESSNIClientRollback> rollbacks = new ArrayList<ESSNIClientRollback>(1);
        if (deviceParms == null) {
            return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms" } );
        }
        // Only the lengths 3, 6, 8, 9 and 10 get past this check. Length 3 is rejected just below
        // with IWNH1217E.
        if (deviceParms.length != 3 && deviceParms.length != 8 && deviceParms.length != 9 && 
        		deviceParms.length != 10 && deviceParms.length != 6) {
        	return new ServerMappingResult("IWNH1213E",
        			new String[] { Integer.toString(deviceParms.length), "deviceParms",
        			Integer.toString(3) + "," + Integer.toString(8)+ "," + Integer.toString(9) +
        			"," +Integer.toString(10) + "," + Integer.toString(6)});
        }
        if (deviceParms[0] == null) {
            return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
        }
        // This writes the trimmed host back into the caller's array.
        deviceParms[0] = deviceParms[0].trim();
        // This is the working parameter array passed on to the hardware layer. [0] holds the
        // server location and [1] the connection kind ("ESSNI" or "API"). [6] to [13] hold the
        // per-cluster settings. [2], [11] and [12] also mark a relocation, and [14] holds the site
        // location id.
        String[] clientDeviceParms = new String[17];
        // -1 means no port was passed in. The not-connected API path fills any negative port from
        // the stored mapping.
        int cluster0_port = -1;
        int cluster1_port = -1;
        if (deviceParms.length == 3)
        {
        	return new ServerMappingResult("IWNH1217E", new String[] {"CIMOM"});
        }
        String defaultDeviceName;
        // Six parameters describe an HMC (ESSNI) connection; the other lengths a direct API connection.
        if (deviceParms.length == 6)
        {
        	// Both ports get this fixed value for an HMC connection. It is what gets stored as the
        	// port numbers when the HMC settings are saved.
        	cluster0_port = 0xDEADBEEF;
        	cluster1_port = 0xDEADBEEF;
			if (deviceParms[0] == null) {
				return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
			}
            if (deviceParms[5] == null) {
                return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[5]" } );
            }
            // The primary and secondary HMC must not resolve to the same host. If they do, the
            // request fails with IWNH1602E.
            if (getSecondaryHMC(deviceParms) != null && doHostNamesResolveAsSame(getPrimaryHMC(deviceParms), getSecondaryHMC(deviceParms))) {
            	return new ServerMappingResult("IWNH1602E",    new String[] { getPrimaryHMC(deviceParms), getSecondaryHMC(deviceParms) } );
			}
        	// For an HMC, the lookup location and device name are built from the primary ([0]) and
        	// secondary ([3]) host names.
        	defaultDeviceName = buildHmcServerLocationString(deviceParms[0], deviceParms[3]);
        	clientDeviceParms[1] = "ESSNI";
        	clientDeviceParms[0] = defaultDeviceName;
        	clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
        }
        else {
        	if (deviceParms[0] == null) {
        		return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[0]" } );
        	}
            if (deviceParms[4] == null) {
                return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[4]" } );
            }

            if (deviceParms.length == 9) {
                // Only a nine-element request names a device. That name is used below to search
                // for the mapping when the location is not found.
                defaultDeviceName = deviceParms[8];
                if (defaultDeviceName == null) {
                    return new ServerMappingResult("IWNH1210E",    new String[] { "deviceParms[8]" } );
                }
            }
            else {
                defaultDeviceName = "UNKNOWN";
            }
            clientDeviceParms[1] = "API";
            // The API location key joins both cluster hosts, e.g. "hostA" and "hostB" give
            // "hostA:hostB".
            clientDeviceParms[0] = deviceParms[0] + ":" + deviceParms[4];
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
            clientDeviceParms[10] = deviceParms[4];
            clientDeviceParms[11] = deviceParms[5];
            clientDeviceParms[12] = deviceParms[6];
            clientDeviceParms[13] = deviceParms[7];
            // A null port stays at -1 and is filled from the stored mapping later. A non-numeric
            // port is rejected with IWNH1214E.
            if (clientDeviceParms[7] != null) {
            	try { 
            		cluster0_port = Integer.parseInt(clientDeviceParms[7]);
            	}
            	catch (NumberFormatException ex) { 
            		return new ServerMappingResult("IWNH1214E", new String[] {"deviceParms[1]"} );
            	}
            }
            if (clientDeviceParms[11] != null) {
            	try { 
            		cluster1_port = Integer.parseInt(clientDeviceParms[11]);
            	}
            	catch (NumberFormatException ex) { 
            		return new ServerMappingResult("IWNH1214E", new String[] {"deviceParms[5]"} );
            	}
            }
        }

        HWLog.log.entry(this, "updateHardwareMapping(String[])", "Entering for HW mapping: serverLoc=" +
                clientDeviceParms[0]);
        
        // All mapping changes are serialized under this writer lock. The finally block at the end
        // releases it on every return path below, including the early returns inside the try.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();
        try {
            ServerMappingResult result = null;
            ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
            // This is kept apart from serverLoc, which is edited below. oldServerLoc supplies the
            // pre-update location, hosts, username and password for relocation and for the ESSNI
            // rollbacks.
            ServerLocationMapping oldServerLoc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
            if (serverLoc == null) {
                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location was not found; " +
                        "will look for device name: serverLoc=" + clientDeviceParms[0] + ", deviceName=" +
                        defaultDeviceName);
                /*
                 * Didn't find the server with the given location; try to find it another way.
                 */
                boolean searchByName;
                // HMC requests and API requests without a device name are never searched by user
                // name.
                if (defaultDeviceName.equals("UNKNOWN") || deviceParms.length == 6) {
                    searchByName = false;
                    if (deviceParms.length == 6) {
                    	// For an HMC, first try the location passed in [5]. Then try a type 5
                    	// mapping whose cluster 0 host is the primary HMC; type 5 is the type
                    	// handled by the ESSNI branch further down.
                    	serverLoc = ServerMappingHelper.getServerLocation(deviceParms[5]);
                    	if (serverLoc == null) {
                    		serverLoc = ServerMappingHelper.getServerLocationHostName0(clientDeviceParms[6], (short) 5);
                    	}
                    	if (serverLoc != null) {
                    		oldServerLoc = serverLoc.clone();
                        	// A match here means the HMC mapping is being moved. [12] holds the
                        	// new location that was built from the hosts, and [12] being non-null
                        	// triggers the relocation steps below.
                        	clientDeviceParms[11] = serverLoc.getServerLocation();
                        	clientDeviceParms[12] = clientDeviceParms[0];
                        	
                    	}
                    }
                }
                else {
                    searchByName = true;
                }
                if (searchByName) {
                    // More than one mapping with this device name is ambiguous (IWNH1209E). With
                    // exactly one match, the request becomes a relocation: [2] keeps the requested
                    // location and [0] switches to the stored one.
                    Collection<ServerLocationMapping> serverLocs = ServerMappingHelper.getServerLocWithUsername(defaultDeviceName,
                            (short) 8);
                    if (serverLocs != null) {
                        int serverLocsSize = serverLocs.size();
                        if (serverLocsSize > 1) {
                            return new ServerMappingResult("IWNH1209E",    new String[] { defaultDeviceName } );
                        }
                        else if (serverLocsSize == 1) {
                            serverLoc = serverLocs.toArray(new ServerLocationMapping[1])[0];
                            oldServerLoc = serverLoc.clone();
                            clientDeviceParms[2] = clientDeviceParms[0];
                            clientDeviceParms[0] = serverLoc.getServerLocation();
                        }
                    }
                }
                // No mapping was found by location, HMC host or device name, so the request fails
                // with IWNH1204E.
                if (serverLoc == null) {
                    return new ServerMappingResult("IWNH1204E",    new String[] { clientDeviceParms[0] } );
                }
            }
            else {
                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location was found: serverLoc=" +
                        clientDeviceParms[0]);
            }
            
            ECDBCmdHandler db = new ECDBCmdHandler();
            try {
                try {
                    // With auto-commit off, the create, remove and update steps below are
                    // committed together or rolled back together. If either setting fails, it is
                    // only logged and the update continues.
                    db.setAutoCommit(false);
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):setAutoCommit", ex);
                }
                try {
                    db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):setTransactionIsolation", ex);
                }
                
                Schryption sch;
                try {
                    // This single instance decrypts the stored passwords and encrypts the new
                    // ones. If it cannot be created, the request fails with IWNH1301E.
                    sch = new Schryption(RBPK.rbpkStr);
                }
                catch (SchryptionException ex) {
                    throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",    new String[0] ), ex);
                }
                
                if (deviceParms.length == 6)
                {
                	// The mapping counts as connected only when the main HMC state is 0 and the
                	// secondary state is 0 or 13.
                	int[] hmcStates = ESSNIClient.queryConnectionStates(
                			ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()));
                    int hmcMainState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[0]);
                    int hmcSecondaryState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[1]);
                    boolean isConnected = false;
                    if (hmcMainState == 0 && (hmcSecondaryState == 0 || 
                    		hmcSecondaryState == 13 )) {
                        isConnected = true;
                        // A connected HMC with no new username, password or location has nothing
                        // to update, so the request fails with IWNH1207E.
                        if (clientDeviceParms[7] == null && clientDeviceParms[8] == null && clientDeviceParms[12] == null) {
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1207E",
                                    new String[] { clientDeviceParms[0] } );
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    if (!isConnected)
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is NOT " +
                                "currently connected: serverLoc=" + clientDeviceParms[0]);
                        // Not connected; test the passed in (or current, if undefined) username and password.
                        if (clientDeviceParms[7] == null) {
                            // Missing credentials come from the stored mapping, so the connection
                            // test always has a full set. If the stored password cannot be
                            // decrypted, the request fails with IWNH1302E.
                            clientDeviceParms[7] = serverLoc.getUsernameCluster0();
                        }
                        if (clientDeviceParms[8] == null) {
                            try {
                                clientDeviceParms[8] = sch.decrypt(serverLoc.getPasswordCluster0());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",    new String[0] ),
                                        ex);
                            }
                        }
                    	ServerMappingResult result2 = testHmcConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                    
                                clientDeviceParms[7], clientDeviceParms[8],                    
                                clientDeviceParms[9]);
                        // IWNH1000I is the only result from the connection test that lets the
                        // update go on. Any other result aborts with that result.
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        if (clientDeviceParms[12] != null) {
                            /*
                             * We're updating the server mapping entry.
                             */
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                    " for server: oldServerLoc=" + oldServerLoc.getServerLocation() + ", newLocation=" +
                                    clientDeviceParms[12]);
                            // For a relocation, the new row is created before the old one is
                            // removed. If the create fails, the old row is left in place and the
                            // request fails with IWNH1202E.
                            serverLoc = oldServerLoc.clone();
                            serverLoc.setServerLocation(clientDeviceParms[12]);
                            serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                            serverLoc.setHostnameCluster1(        clientDeviceParms[9]);
                            if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM",
                                            ex);
                                }
                                ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                        new String[] { clientDeviceParms[12] } );
                                throw new UpdateHWMappingException(theResult);
                            }
                            else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM",
                                            ex);
                                }
                                HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                        "server mapping for the location " + oldServerLoc.getServerLocation());
                            }
                        }
                        String encPassword_0;
                        String encPassword_1;
                        try {
                            // encrypt new password
                            encPassword_0 = sch.encrypt(clientDeviceParms[8]);
                            encPassword_1 = sch.encrypt(clientDeviceParms[8]);
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                    new String[0] ), ex);
                        }
                        serverLoc.setPortNumberCluster0(cluster0_port);
                        serverLoc.setPortNumberCluster1(cluster1_port);
                        serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                        serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                        serverLoc.setPasswordCluster0(encPassword_0);
                        serverLoc.setPasswordCluster1(encPassword_1);
                    }
                    else
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is currently " +
                                "connected: serverLoc=" + clientDeviceParms[0]);
                        // Already connected
                        try {
                        	clientDeviceParms[1] = "ESSNI";
                            clientDeviceParms[7] = serverLoc.getUsernameCluster0();
                            clientDeviceParms[8] = sch.decrypt(serverLoc.getPasswordCluster0());
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E", new String[0] ),
                                    ex);
                        }
                        serverLoc.setHostnameCluster0(clientDeviceParms[6]);
                        serverLoc.setHostnameCluster1(clientDeviceParms[9]);
                        // Usernames are compared without regard to case, passwords exactly. New
                        // credentials are saved only when one of them differs from the stored
                        // value.
                        if ((deviceParms[1] != null && !deviceParms[1].equalsIgnoreCase(clientDeviceParms[7])) ||
                                (deviceParms[2] != null && !deviceParms[2].equals(clientDeviceParms[8])))
                        {
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updated passwords are " +
                                    "different; will test new passwords: serverLoc=" + clientDeviceParms[0]);
                            // Username or password has been changed; update serverLoc info
                            // with the passed-in values where given.
                            if (deviceParms[1] != null) {
                                clientDeviceParms[7] = deviceParms[1];
                            }
                            if (deviceParms[2] != null) {
                                clientDeviceParms[8] = deviceParms[2];
                            }
                            serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                            try {
                                serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[8]));
                                serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[8]));
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                        }
                        if (clientDeviceParms[12] != null) {
                            /*
                             * We're updating the server mapping entry.
                             */
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                    " for server: oldServerLoc=" + oldServerLoc.getServerLocation() + ", newLocation=" +
                                    clientDeviceParms[12]);
                            serverLoc = oldServerLoc.clone();
                            serverLoc.setServerLocation(clientDeviceParms[12]);
                            serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                            serverLoc.setHostnameCluster1(        clientDeviceParms[9]);
                            if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM", ex);
                                }
                                ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                        new String[] { clientDeviceParms[12] } );
                                throw new UpdateHWMappingException(theResult);
                            }
                            else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM", ex);
                                }
                                HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                        "server mapping for the location " + oldServerLoc.getServerLocation());
                            }
                            String encPassword;
                            try {
                                // encrypt new password
                                encPassword = sch.encrypt(clientDeviceParms[8]);
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                            serverLoc.setPortNumberCluster0(cluster0_port);
                            serverLoc.setPortNumberCluster1(cluster1_port);
                            serverLoc.setUsernameCluster0(clientDeviceParms[7]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[7]);
                            serverLoc.setPasswordCluster0(encPassword);
                            serverLoc.setPasswordCluster1(encPassword);
                        }
                        // The connection is retested with the final credentials even when it was
                        // already connected.
                        ServerMappingResult result2 = testHmcConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                    
                                clientDeviceParms[7], clientDeviceParms[8],                    
                                clientDeviceParms[9]);
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        // After a successful test, the device is taken off the PST copier's
                        // authentication failure list.
                        CSM.getPSTCopierManager().removeFromAuthFailureList(defaultDeviceName);                    
                   }
                }
                else {
                    // Next, we're going to check if the storage image is connected...
                	int[] serverStates;
                	try {
                        // If the state query throws anything, the request fails with IWNH1215E. A
                        // null result is treated as not connected.
                        serverStates = essHwLayer.queryHardwareMappingStates(clientDeviceParms[0]);
                    }
                    catch (Throwable ex) {
                        throw new UpdateHWMappingException(new ServerMappingResult("IWNH1215E",    new String[] {} ),
                                                           ex);
                    }
                    boolean isConnected = false;
                    if (serverStates != null && serverStates[0] == 0 &&
                            serverStates[1] == 0) {
                        isConnected = true;
                        // A connected API server with neither password supplied has nothing to
                        // update, so the request fails with IWNH1207E.
                        if (clientDeviceParms[9] == null && clientDeviceParms[13] == null) {
                            ServerMappingResult theResult = new ServerMappingResult("IWNH1207E",
                                                                            new String[] { clientDeviceParms[0] } );
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    if (!isConnected)
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is NOT " +
                                "currently connected: serverLoc=" + clientDeviceParms[0]);
                        /*
                         *  Not connected; test the passed in (or current, if undefined) 
                         *  ports, usernames and passwords.
                         */
                        if (cluster0_port < 0) {
                            // The port string slots are also refreshed from the stored mapping, so
                            // the parameters passed on later match the ports that were tested.
                            cluster0_port = serverLoc.getPortNumberCluster0();
                            clientDeviceParms[7] = Integer.toString(serverLoc.getPortNumberCluster0());
                        }
                        if (cluster1_port < 0) {
                            cluster1_port = serverLoc.getPortNumberCluster1();
                            clientDeviceParms[11] = Integer.toString(serverLoc.getPortNumberCluster1());
                        }
                        if (clientDeviceParms[8] == null) {
                            clientDeviceParms[8] = serverLoc.getUsernameCluster0();
                        }
                        if (clientDeviceParms[12] == null) {
                            clientDeviceParms[12] = serverLoc.getUsernameCluster1();
                        }
                        if (clientDeviceParms[9] == null) {
                            try {
                                clientDeviceParms[9] = sch.decrypt(serverLoc.getPasswordCluster0());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",
                                        new String[0] ), ex);
                            }
                        }
                        if (clientDeviceParms[13] == null) {
                            try {
                                clientDeviceParms[13] = sch.decrypt(serverLoc.getPasswordCluster1());
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1302E",
                                        new String[0] ), ex);
                            }
                        }
                        HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                                clientDeviceParms[0], clientDeviceParms[6],                       
                                cluster0_port,        clientDeviceParms[8],                       
                                clientDeviceParms[9], clientDeviceParms[10],                      
                                cluster1_port,        clientDeviceParms[12],                      
                                clientDeviceParms[13]);
                        ServerMappingResult result2 = wrapper.getServerMappingResult();
                        if (!result2.getMsgKey().equals("IWNH1000I")) {
                            throw new UpdateHWMappingException(result2);
                        }
                        else {
                            // [2] is set only by the device-name search above. In that case the
                            // mapping row is moved to the requested location before the new
                            // settings are stored.
                            if (clientDeviceParms[2] != null) {
                                /*
                                 * We're updating the server mapping entry.
                                 */
                                HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updating server location" +
                                        " for server: oldServerLoc=" + oldServerLoc.getServerLocation() +
                                        ", newLocation=" + clientDeviceParms[2]);
                                serverLoc = oldServerLoc.clone();
                                serverLoc.setServerLocation(clientDeviceParms[2]);
                                serverLoc.setHostnameCluster0(        clientDeviceParms[6]);
                                serverLoc.setHostnameCluster1(        clientDeviceParms[10]);
                                if (!ServerMappingHelper.createServerLocation(db, serverLoc)) {
                                    try {
                                        db.rollback();
                                    }
                                    catch (Exception ex) {
                                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_createHWM",
                                                ex);
                                    }
                                    ServerMappingResult theResult = new ServerMappingResult("IWNH1202E",
                                            new String[] { clientDeviceParms[2] } );
                                    throw new UpdateHWMappingException(theResult);
                                }
                                else if (!ServerMappingHelper.removeServerLocation(db, oldServerLoc.getServerLocation())) {
                                    try {
                                        db.rollback();
                                    }
                                    catch (Exception ex) {
                                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_removeHWM",
                                                ex);
                                    }
                                    HWLog.log.trace(this, "updateHardwareMapping(String[])", "Failed to remove the " +
                                            "server mapping for the location " + oldServerLoc.getServerLocation());
                                }
                            }
                            String encPassword_0;
                            String encPassword_1;
                            try {
                                // encrypt new password
                                encPassword_0 = sch.encrypt(clientDeviceParms[9]);
                                // Each cluster keeps its own password in the API case, unlike the
                                // HMC case.
                                encPassword_1 = sch.encrypt(clientDeviceParms[13]);
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                            serverLoc.setPortNumberCluster0(cluster0_port);
                            serverLoc.setPortNumberCluster1(cluster1_port);
                            serverLoc.setUsernameCluster0(clientDeviceParms[8]);
                            serverLoc.setUsernameCluster1(clientDeviceParms[12]);
                            serverLoc.setPasswordCluster0(encPassword_0);
                            serverLoc.setPasswordCluster1(encPassword_1);
                        }
                    }
                    else
                    {
                        HWLog.log.debug(this, "updateHardwareMapping(String[])", "Server location is currently " +
                                "connected: serverLoc=" + clientDeviceParms[0]);
                        try {
                        	// All slots are reloaded from the stored mapping first. Passed-in
                        	// values replace them only where they are non-null, and the connection
                        	// is tested only when something differs.
                        	clientDeviceParms[1] = "API";
                        	clientDeviceParms[0] = serverLoc.getServerLocation();
                            clientDeviceParms[6] = serverLoc.getHostnameCluster0();
                            clientDeviceParms[7] = Integer.toString(serverLoc.getPortNumberCluster0());
                            clientDeviceParms[8] = serverLoc.getUsernameCluster0();
                            clientDeviceParms[9] = sch.decrypt(serverLoc.getPasswordCluster0());
                            clientDeviceParms[10] = serverLoc.getHostnameCluster1();
                            clientDeviceParms[11] = Integer.toString(serverLoc.getPortNumberCluster1());
                            clientDeviceParms[12] = serverLoc.getUsernameCluster1();
                            clientDeviceParms[13] = sch.decrypt(serverLoc.getPasswordCluster1());
                        }
                        catch (SchryptionException ex) {
                            throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",    new String[0] ),
                                    ex);
                        }
                        String password0 = deviceParms[3];
                        String clientPassword0 = clientDeviceParms[9];
                        String password1 = deviceParms[7];
                        String clientPassword1 = clientDeviceParms[13];
                        String username0 = deviceParms[2];
                        String clientUsername0 = clientDeviceParms[8];
                        String username1 = deviceParms[6];
                        String clientUsername1 = clientDeviceParms[12];                    
                        if (areStringsDifferent(password0, clientPassword0)                    
                            || areStringsDifferent(password1, clientPassword1)                 
                            || areStringsDifferent(username0, clientUsername0)                 
                            || areStringsDifferent(username1, clientUsername1))                 
                        {
                            HWLog.log.debug(this, "updateHardwareMapping(String[])", "Updated usernames or " +
                                    "passwords are different; will test new passwords: serverLoc=" + clientDeviceParms[0]);
                            // Username or password has been changed; test connection and update serverLoc info
                            // with the passed-in values where given.
                            if (password0 != null) {
                                clientDeviceParms[9] = password0;    // This is the decrypted password
                            }                                   
                            if (password1 != null) {                
                                clientDeviceParms[13] = password1;   // This is the decrypted password
                            }                                   
                            if (username0 != null) {                
                                clientDeviceParms[8] = username0;
                            }                                   
                            if (username1 != null) {                
                                clientDeviceParms[12] = username1;
                            }
                            HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                                    clientDeviceParms[0], clientDeviceParms[6],                       
                                    cluster0_port,        clientDeviceParms[8],                       
                                    clientDeviceParms[9], clientDeviceParms[10],                      
                                    cluster1_port,        clientDeviceParms[12],                      
                                    clientDeviceParms[13]);
                            ServerMappingResult result2 = wrapper.getServerMappingResult();
                            if (!result2.getMsgKey().equals("IWNH1000I")) {
                                throw new UpdateHWMappingException(result2);
                            }
                            try {
                                // In this connected path, only the two passwords are written back
                                // to serverLoc.
                                serverLoc.setPasswordCluster0(sch.encrypt(clientDeviceParms[9]));
                                serverLoc.setPasswordCluster1(sch.encrypt(clientDeviceParms[13]));
                            }
                            catch (SchryptionException ex) {
                                throw new UpdateHWMappingException(new ServerMappingResult("IWNH1301E",
                                        new String[0] ), ex);
                            }
                        }
                    }
                }
                
                // The site location id is passed on to the hardware layer in slot [14].
                clientDeviceParms[14] = Integer.toString(serverLoc.getSiteLocationID());
                // The mapping row is saved before the hardware layer is updated. If the save
                // fails, the transaction is rolled back and the request fails with IWNH1205E.
                if (!ServerMappingHelper.updateServerLocation(db, serverLoc)) {
                    try {
                        db.rollback();
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update", ex);
                    }
                    ServerMappingResult theResult = new ServerMappingResult("IWNH1205E",
                                                                    new String[] { clientDeviceParms[0] } );
                    throw new UpdateHWMappingException(theResult);
                }
  
                ServerMappingResult theResult = null;
                // Type 8 mappings are updated with a single hardware-layer call. Type 5 mappings
                // go through the ESSNI configuration and every ESS found under the old HMC
                // connection.
                if (serverLoc.getServerType() == 8) {
                    try {
                        theResult = essHwLayer.updateHardwareMapping(clientDeviceParms[0], clientDeviceParms);
                    }
                    catch (Throwable ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[])", ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0] );
                    }
                }
                else if (serverLoc.getServerType() == 5){
                    // This collects every ESS mapping whose location starts with the old HMC
                    // connection location; the ESS name is left empty so that all of them match.
                    List<ESSServerMapping> essMappings = ServerMappingHelper
                            .getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(
                                    ESSNIClient.buildConnectionLocation(
                                            oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1()), "")
                    );
                    // A non-null [12] means the HMC connection is moving. A new ESSNI config is
                    // registered, dual when a secondary host [9] is given. Before that, a rollback
                    // is recorded that restores the old config: single when the old mapping had no
                    // cluster 1 host, dual otherwise.
                    if (clientDeviceParms[12] != null) {
                        if (clientDeviceParms[9] != null) {
                            try {
                                if (oldServerLoc.getHostnameCluster1() == null) {
                                    rollbacks.add(new ESSNIClientSingleHMCRollback(oldServerLoc.getHostnameCluster0(),
                                                                                   oldServerLoc.getHostnameCluster1(),
                                                                                   oldServerLoc.getUsernameCluster0(),
                                                                                   sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                else {
                                    rollbacks.add(new ESSNIClientDualHMCRollback(oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1(),
                                            oldServerLoc.getUsernameCluster0(),
                                            sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                clientDeviceParms[12] = ESSNIClient.addEssniDualConfig(clientDeviceParms[6], 
                                                                                       clientDeviceParms[9],
                                                                                       clientDeviceParms[7],
                                                                                       clientDeviceParms[8],
                                                                                       1);
                            }
                            catch (IllegalArgumentException ex) {
                                // An invalid argument rolls back the database and ends the request
                                // with IWNH1210E, carrying the exception message. The recorded
                                // ESSNI rollback then runs in the catch block.
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex2) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update:addEssniDualConfig",
                                                        ex2);
                                }
                                theResult = new ServerMappingResult("IWNH1210E", new String[] { ex.getMessage() });
                                throw new UpdateHWMappingException(theResult);
                            }
                            catch (UnknownHostException ex) {
                                String hosts = ESSNIClient.buildConnectionLocation(
                                        clientDeviceParms[6], clientDeviceParms[9]);
                                theResult = new ServerMappingResult("IWNH1650E", new String[] { hosts, "4" });
                            }
                        }
                        else {
                            try {
                                if (oldServerLoc.getHostnameCluster1() == null) {
                                    rollbacks.add(new ESSNIClientSingleHMCRollback(oldServerLoc.getHostnameCluster0(),
                                                                                   oldServerLoc.getHostnameCluster1(),
                                                                                   oldServerLoc.getUsernameCluster0(),
                                                                                   sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                else {
                                    rollbacks.add(new ESSNIClientDualHMCRollback(oldServerLoc.getHostnameCluster0(),
                                            oldServerLoc.getHostnameCluster1(),
                                            oldServerLoc.getUsernameCluster0(),
                                            sch.decrypt(oldServerLoc.getPasswordCluster0())));
                                }
                                clientDeviceParms[12] = ESSNIClient.addEssniSingleConfig(clientDeviceParms[6], 
                                                                                         clientDeviceParms[7],
                                                                                         clientDeviceParms[8],
                                                                                         1);
                            }
                            catch (IllegalArgumentException ex) {
                                try {
                                    db.rollback();
                                }
                                catch (Exception ex2) {
                                    HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_update:addEssniSingleConfig",
                                                        ex2);
                                }
                                theResult = new ServerMappingResult("IWNH1210E", new String[] { ex.getMessage() });
                                throw new UpdateHWMappingException(theResult);
                            }
                            catch (UnknownHostException ex) {
                                String hosts = ESSNIClient.buildConnectionLocation(
                                        clientDeviceParms[6], null);
                                theResult = new ServerMappingResult("IWNH1650E", new String[] { hosts, "4" });
                            }
                        }
                    }
                    else {
                        // When the HMC location is not moving, only the credentials of the
                        // existing ESSNI config are updated. If that fails, the request fails with
                        // IWNH1651E.
                        String connectionLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(),
                                                                                        serverLoc.getHostnameCluster1());
                        if (!ESSNIClient.updateEssniConfig(connectionLocation,
                                                    clientDeviceParms[7],
                                                    clientDeviceParms[8])) {
                            HWLog.log.warning(this, "updateHardwareMapping(String[])",
                                              "Unable to update the ESSNI config authentication for " + connectionLocation +
                                              "; loc=" + clientDeviceParms[0]);
                            theResult = new ServerMappingResult("IWNH1651E", new String[] { clientDeviceParms[0] });
                            throw new UpdateHWMappingException(theResult);
                        }
                    }
                    // The new connection location is saved here because [12] is rewritten per ESS
                    // inside the loop and restored afterwards.
                    String newHWLocEssniConnLoc = clientDeviceParms[12];
                    int arrLen = essMappings.size();
                    ServerMappingResult[] essResults = new ServerMappingResult[arrLen];
                    boolean wasSuccessful = true;
                    for (int i=0; i<arrLen; ++i) {
                        ESSServerMapping ess = essMappings.get(i);
                        if (clientDeviceParms[12] != null) {
                            // Each ESS gets its own location under the new connection, built from
                            // the connection location and the ESS name.
                            clientDeviceParms[12] = ESSNIClient.buildServerLocation(newHWLocEssniConnLoc, ess.getEssName());
                        }
                        try {
                            essResults[i] = essHwLayer.updateHardwareMapping(ess.getServerLocation(), clientDeviceParms);
                        }
                        catch (Throwable ex) {
                            HWLog.log.exception(this, "updateHardwareMapping(String[]):ESSNI", ex);
                            essResults[i] = new ServerMappingResult("IWNH1215E", new String[0] );
                        }
                        // Every ESS must return IWNH1613I for the update to count as fully
                        // successful. Otherwise the result is IWNH1617W with the per-ESS results
                        // attached.
                        if (!essResults[i].getMsgKey().equals("IWNH1613I")) { 
                            wasSuccessful = false;
                        }
                        HWLog.log.info(this, "updateHardwareMapping(String[])", "Server location " +
                                ess.getServerLocation() + " device " + ess.getEssName() + " result: " + essResults[i].toString());
                    }
                    if (wasSuccessful) {
                        theResult = new ServerMappingResult("IWNH1613I", new String[] { clientDeviceParms[0] });
    
                        // If the ESSNI is using PST, update the PST List, too.
                        ArrayList<String> pstEnabledEss = new ArrayList<String>();
                        String currServerLoc = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(),
                                                                                   serverLoc.getHostnameCluster1());
                        ESSConfig[] essList = ESSNIClient.queryEssList(currServerLoc);
                        for (ESSConfig ess : essList)
                        {
                            if (PSTCopierMgr.isEssPSTEnabled(ess.getEssName()))
                            {
                                pstEnabledEss.add(ESSElementCreator.getEssElementID(ess.getEssName()));
                            }
                        }
    
                        if (pstEnabledEss.size() > 0) 
                        {
                            PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                            // The PST-enabled storage systems are removed and then added again, so
                            // that the PST copier uses the updated connection for them.
                            pstCopierMgr.removeStorageSystems((Collection) pstEnabledEss);
                            pstCopierMgr.addStorageSystems(pstEnabledEss);
                        }
                    }
                    else {
                        theResult = new ServerMappingResult("IWNH1617W", new String[] { clientDeviceParms[0] },
                                                      essResults);
                    }
                    clientDeviceParms[12] = newHWLocEssniConnLoc;
                    // After a relocation, the old ESSNI config is removed. A failed removal is
                    // only logged. A successful one marks serverLoc for a planned disconnect.
                    if (clientDeviceParms[12] != null) {
                        String connectionLocation = ESSNIClient.buildConnectionLocation(oldServerLoc.getHostnameCluster0(),
                                                                                        oldServerLoc.getHostnameCluster1());
                        if (!ESSNIClient.removeEssniConfig(connectionLocation)) {
                            HWLog
                                    .log
                                    .error(
                                           this,
                                           "updateHardwareMapping(String[])",
                                           "Unable to remove the ESSNI config for "
                                                    + connectionLocation
                                                    + " with the new server location of "
                                                    + clientDeviceParms[12] + "; loc=" + clientDeviceParms[0]);
                        }
                        else {
                            setPlannedDisconnect(serverLoc);
                        }
                    }
                }
                else {
                    HWLog.log.error(this, "updateHardwareMapping(String[])", "Server location is not a valid supported type: loc=" +
                            clientDeviceParms[0] + ", type=" + serverLoc.getServerType());
                    theResult = new ServerMappingResult("IWNH1215E", new String[] { } );
                }
                
                // Both full success (IWNH1613I) and partial success (IWNH1617W) commit the mapping
                // changes. Every other result rolls them back.
                if (theResult.getMsgKey().equals("IWNH1613I") || theResult.getMsgKey().equals("IWNH1617W")) {
                    boolean wasSuccessful = false;
                    try {
                        db.commit();
                        wasSuccessful = true;
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):commit", ex);
                        // If the commit fails, the result is replaced with IWNH1007E and the
                        // transaction is rolled back.
                        theResult = new ServerMappingResult("IWNH1007E",
                                new String[] { ex.getMessage() } );
                        try {
                            db.rollback();
                        }
                        catch (Exception ex2) {
                            HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_after_commit", ex2);
                        }
                    }
                    if (wasSuccessful) {
                        // Only a committed update returns the refreshed server configuration.
                        theResult.setServerConfig(buildEssServerConfig(serverLoc, false, new ArrayList<>(),
                                null, false));
                        if(serverLoc.getServerType()==5)
                        {
                            HmcServerConfig hmcServerConfig=(HmcServerConfig)theResult.getServerConfig();
                            int deviceEvent=0;
                            // For an HMC, the device event code follows the two states. Secondary
                            // 13 gives 10 when main is 0, otherwise 9. Both 0 give 11, both
                            // non-zero give 12, and any other mix gives 13.
                            if(hmcServerConfig.getHmcSecondaryState()==13)
                            {
                                if(hmcServerConfig.getHmcMainState()==0)
                                {
                                    deviceEvent=10;
                                }
                                else
                                {
                                    deviceEvent=9;
                                }
                            }
                            else if(hmcServerConfig.getHmcMainState()==0 && hmcServerConfig.getHmcSecondaryState()==0)
                            {
                                deviceEvent=11;
                            }
                            else if(hmcServerConfig.getHmcMainState()!=0 && hmcServerConfig.getHmcSecondaryState()!=0)
                            {
                                deviceEvent=12;
                            }
                            else 
                            {
                                deviceEvent=13;
                            }
                            EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[]{new DeviceBoxEvent(deviceEvent, "HMC", hmcServerConfig.getDeviceName(), hmcServerConfig.getDeviceName(), clientDeviceParms[0])}));
                        }
                    }
                }
                else {
                    try {
                        db.rollback();
                    }
                    catch (Exception ex) {
                        HWLog.log.exception(this, "updateHardwareMapping(String[]):rollback_error", ex);
                    }
                }
                HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
                result = theResult;
            }
            catch (UpdateHWMappingException ume) {
                try {
                    // An aborted update rolls back the database and undoes any ESSNI config
                    // changes recorded so far. The result carried by the exception is then
                    // returned.
                    db.rollback();
                }
                catch (CSMDBException ex) {
                    HWLog.log.exception(this, "updateHardwareMapping", ex);
                }
                ServerMappingResult smr = ume.getServerMappingResult();
                if (ume.getCause() != null) {
                    HWLog.log.exception(this, "updateHardwareMapping", ume.getCause());
                }
                if (isEssniConnnection(serverLoc))
                {
                    if (!rollbacks.isEmpty()) {
                        for (ESSNIClientRollback rollback : rollbacks) {
                            if (!rollback.rollback()) {
                                HWLog.log.error(this, "updateHardwareMapping(String[])",
                                                "Rollback failed:" + rollback.getClass().getName());
                            }
                        }
                    }
                }
                HWLog.log.exit(this, "updateHardwareMapping", smr.toString());
                result = smr;
            }
            catch (Throwable ex) {
                // Any other failure is handled the same way as an aborted update, but the result
                // returned is IWNH1215E.
                try {
                    db.rollback();
                }
                catch (Exception ex2) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):internal_err", ex2);
                }
                HWLog.log.exception(this, "updateHardwareMapping(String[]):Throwable", ex);
                if (isEssniConnnection(serverLoc))
                {
                    if (!rollbacks.isEmpty()) {
                        for (ESSNIClientRollback rollback : rollbacks) {
                            if (!rollback.rollback()) {
                                HWLog.log.error(this, "updateHardwareMapping(String[])",
                                                "Rollback failed:" + rollback.getClass().getName());
                            }
                        }
                    }
                }
                ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0] );
                HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
                result = theResult;
            }
            finally {
                try {
                    // The database handler is closed on every path through the update. A failed
                    // close is only logged.
                    db.close();
                }
                catch (Exception ex) {
                    HWLog.log.exception(this, "updateHardwareMapping(String[]):db.close", ex);
                }
            }
            
            return result;
        }
        catch (Throwable t) {
            // This catches failures during the lookups before the database work, such as a failed
            // clone. They are reported as IWNH1215E.
            HWLog.log.exception(this, "updateHardwareMapping(String[]):Throwable", t);
            ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0] );
            HWLog.log.exit(this, "updateHardwareMapping(String[])", theResult.toString());
            return theResult;
        }
        finally {
            IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock();
        }
    }
}
