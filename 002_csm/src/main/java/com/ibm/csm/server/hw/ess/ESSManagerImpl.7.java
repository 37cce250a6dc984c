package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.config.ConfigBuildException;
import com.ibm.ess.api.config.ESSConfig;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ESSManagerImpl extends HardwareManager implements
        ESSMgrInterface, CSMComponent, IHardwareManager 
{

	/**
	 * Adds the specified storage system server to the database.
	 * 
	 * @param deviceParms
	 *            The parameters for the storage server. The elements in the array
	 *            have the following meaning:
	 * 
	 *            <pre>
	 *                          
	 *   deviceParms[0] = The IP or network identifier of the server.
	 *   deviceParms[1] = The User name used to access the server.
	 *   deviceParms[2] = The Password for the User name used to access the server.
	 *   (this form is not supported and is rejected)
	 *   
	 * or
	 * 
	 *   deviceParms[0] = The Service Console IP or network identifier of the HMC.
	 *   deviceParms[1] = The User name used to access the server.
	 *   deviceParms[2] = The Password for the User name used to access the server.
	 *   deviceParms[3] = The Service Console IP or network identifier of the secondary HMC.
	 *   deviceParms[4] = The site location name (may be null).
	 * 
	 * or
	 * 
	 *   deviceParms[0] = The Service Console IP or network identifier of the server controller 0.
	 *   deviceParms[1] = The Port for the controller 0.
	 *   deviceParms[2] = The User name to access the server.
	 *   deviceParms[3] = The Password to access the server.
	 *   deviceParms[4] = The Service Console IP or network identifier of the server controller 1.
	 *   deviceParms[5] = The Port for the controller 1.
	 *   deviceParms[6] = The User name to access the server.
	 *   deviceParms[7] = The Password to access the server.
	 * 
	 * OPTIONAL parameter(s)
	 * 
	 *   deviceParms[8] = The user provided device name for the server (9 parameters)
	 *   deviceParms[9] = The site location name (10 parameters)
	 * 
	 * For s390:
	 * 
	 *   deviceParms[0] = IP hostname of zOS WLM server
	 *   deviceParms[1] = User name used to access the server.
	 *   deviceParms[2] = Password for the user to access the server.
	 *   deviceParms[3] = Server Type
	 * 
	 *            </pre>
	 * 
	 * @return The results of the operation as a ServerMappingResult.
	 */
	public ServerMappingResult  addHardwareMapping(String[] deviceParms) 
	{
	    
	    // Check permission
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        
		// The permission check runs first, so an unauthorized caller fails before any input is
		// validated.
		if (deviceParms == null)
			return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms"});
		
		// Only filled in by the connection test of the ESS form
		ESSConfig essConfig = null;
	
		// Accepted lengths are 3, 4, 5, 8, 9 and 10. Every other length is rejected before any
		// element is read.
		if (deviceParms.length != 3 && deviceParms.length != 8 
				&& deviceParms.length != 9 && deviceParms.length != 10 
				&& deviceParms.length != 5 && deviceParms.length != 4) 
		{
			return new ServerMappingResult("IWNH1213E", new String[] {
					Integer.toString(deviceParms.length), "deviceParms",
					Integer.toString(3) + "," + Integer.toString(4) + ","
					+ Integer.toString(8) + "," + Integer.toString(10) + "," 
                    + Integer.toString(5) });
		}

		// Index 0 is checked before the trim because trim() on null would throw.
		if (deviceParms[0] == null)
			return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[0]"});
		// Trimming writes back into the caller's array, so the caller sees the trimmed host name
		// afterwards.
		deviceParms[0] = deviceParms[0].trim();
		
		// define parms for client call
		String[] clientDeviceParms = new String[17];

		// four parameters: z/OS WLM mapping
		if (deviceParms.length == 4) {
			// The 4-parameter z/OS form returns here and skips all ESS and HMC checks.
			return addZOSMapping(deviceParms, clientDeviceParms);
		}

		// three parameters: ICAT/CIMOM, which is not supported
		if (deviceParms.length == 3) {
			short serverType = 3;
			clientDeviceParms[1] = "ICAT";
			// Null user or password is reported before the form itself is rejected, so a complete
			// 3-parameter call always ends in IWNH1217E.
			if (deviceParms[1] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[1]"});
			if (deviceParms[2] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[2]"});
			clientDeviceParms[0] = deviceParms[0];
			clientDeviceParms[2] = deviceParms[1];
			clientDeviceParms[3] = deviceParms[2];
			return new ServerMappingResult("IWNH1217E", new String[] {"CIMOM"});
		}

		short serverType = 0;
		int cluster0_port;
		int cluster1_port;
		String siteLocationName;
		String defaultDeviceName;
        
        // HMC Connectivity
        if (deviceParms.length == 5)
        {
            serverType = 5;
            // Both ports get a value here so they are definitely assigned before the shared
            // updateServerLocationMapping call. The HMC form carries no port parameters.
            cluster0_port = 0xdeadbeef;
            cluster1_port = 0xdeadbeef;
            
            if (deviceParms[0] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[0]"});
            if (deviceParms[1] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[1]"});
            if (deviceParms[2] == null)
                return new ServerMappingResult("IWNH1210E", 
                        new String[] {"deviceParms[2]"});
            
            /*
             * Test the host names to insure that if there is a primary and
             * a secondary HMC defined they resolve as different host names/ip
             * addresses.
             */
            if (getSecondaryHMC(deviceParms) != null && 
                    doHostNamesResolveAsSame(
                            getPrimaryHMC(deviceParms),
                            getSecondaryHMC(deviceParms))) {
                // doHostNamesResolveAsSame rejects the pair when any address of the primary
                // matches any address of the secondary. A name that does not resolve counts as
                // different here and is reported by the single lookups below.
                return new ServerMappingResult("IWNH1602E", 
                        new String[] {
                            getPrimaryHMC(deviceParms),
                            getSecondaryHMC(deviceParms)});
            }
            
            if (deviceParms[4] != null)
                siteLocationName = deviceParms[4];
            else 
                siteLocationName = null;
            
            // server location string of the HMC pair
            defaultDeviceName = 
                buildHmcServerLocationString(
                        deviceParms[0],
                        deviceParms[3]);
            
            // The HMC form keys the mapping by the HMC pair string and stores primary host, user,
            // password and secondary host in slots 6 to 9.
            clientDeviceParms[1] = "ESSNI";
            clientDeviceParms[0] = defaultDeviceName;
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];

            // Verify that hosts don't resolve to the same IP
            InetAddress hmcMainAddr = null;
            InetAddress hmcSecondaryAddr = null;
            
            try {
                hmcMainAddr = InetAddress.getByName(
                        clientDeviceParms[6]);
            } catch (UnknownHostException ex) {
                HWLog.log.trace(this, 
                        "addHardwareMapping(String[])", 
                        "UnknownHostException occured for the HMC main host of " +
                        clientDeviceParms[6]);
                return new ServerMappingResult("IWNH1005E", 
                        new String[] {clientDeviceParms[6]});
            }
            
            // The secondary HMC is resolved only when it is present and non-empty. Otherwise
            // hmcSecondaryAddr stays null.
            if (deviceParms[3] != null && deviceParms[3].length() > 0) {
                try {
                    hmcSecondaryAddr = InetAddress.getByName(
                            clientDeviceParms[9]);
                } catch (UnknownHostException ex) {
        
                    HWLog.log.trace(this, 
                            "addHardwareMapping(String[])", 
                            "UnknownHostException occured for the " +
                            "HMC secondary host of " +
                            clientDeviceParms[9]);
                    return new ServerMappingResult("IWNH1005E", 
                            new String[] {clientDeviceParms[9]});
                }
            }
            
            String hmcMainHostAddr = hmcMainAddr.getHostAddress();
            // When no secondary HMC was given, hmcSecondaryAddr stays null and the same-address
            // check is skipped. The error path is taken only when a secondary exists but the main
            // host has no address text.
            if (hmcMainHostAddr == null || hmcSecondaryAddr == null) {
                if (hmcSecondaryAddr != null) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "There was a null result returned for the " +
                            "hmcMainAddr.getHostAddress() for " + 
                            clientDeviceParms[0]);
                    return new ServerMappingResult("IWNH1005E", 
                            new String[] {clientDeviceParms[6]}); 
                }
            } else if (hmcMainHostAddr.equalsIgnoreCase(
                    hmcSecondaryAddr.getHostAddress())) {
                ServerMappingResult theResult = new ServerMappingResult("IWNH1602E", 
                        new String[] {
                        clientDeviceParms[6],
                        clientDeviceParms[9]});
                HWLog.log.exit(this, "addHardwareMapping(String[])", 
                        theResult.toString());
                return theResult;
            } else {
                HWLog.log.info(this, 
                    "addHardwareMapping(String[])",
                    new StringBuffer("hmcMainHostAddr=")
                            .append(hmcMainHostAddr)
                            .append(", hmcSecondaryAddr=")
                            .append(hmcSecondaryAddr.getHostAddress())
                            .toString());
            }
            
            // The reader lock covers only the duplicate lookup. It is released in the finally
            // block before the network connection test runs, so the test never runs while the lock
            // is held.
            IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();
            try {
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Checking mappings in database for ")
                                .append(clientDeviceParms[0]).toString());
                
                try {
                    if (doesHmcHwMappingExist(clientDeviceParms[6], 
                            clientDeviceParms[9])) {
                        ServerMappingResult result = new ServerMappingResult("IWNH1201E",
                                new String[] { clientDeviceParms[0] });
                        HWLog.log.exit(this, "addHardwareMapping(String[])",
                                result.toString());
                        return result;
                    }
                } catch (UnknownHostException ex) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "UnknownHostException occured for the hardware mapping host of " +
                            clientDeviceParms[0]);
                    HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
                    return new ServerMappingResult("IWNH1005E", new String[] {clientDeviceParms[0]});
                }
                
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Mappings did not exist in database for ")
                                .append(clientDeviceParms[0]).toString());
            } catch (Throwable t) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):Throwable", t);
            } finally {
                IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
            }
            
            // test connection settings
            ServerMappingResult result = testHmcConnectionSettings(
                    clientDeviceParms[0],
                    clientDeviceParms[6],
                    clientDeviceParms[7],
                    clientDeviceParms[8],
                    clientDeviceParms[9]);
            // Any result other than IWNH1000I from the connection test is returned unchanged, and
            // nothing is written.
            if (!result.getMsgKey().equals("IWNH1000I")) {
                HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
                return result;
            }
        }
        else
        {
    		// definitely an ESS.
            serverType = 8;
            
			if (deviceParms[0] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[0]"});
			if (deviceParms[1] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[1]"});
			if (deviceParms[2] == null)
				return new ServerMappingResult("IWNH1210E", 
				        new String[] {"deviceParms[2]"});
			if (deviceParms[3] == null)
			    return new ServerMappingResult("IWNH1210E", 
			            new String[] {"deviceParms[3]"});
			if (deviceParms[4] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[4]"});
			if (deviceParms[5] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[5]"});
			if (deviceParms[6] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[6]"});
			if (deviceParms[7] == null)
				return new ServerMappingResult("IWNH1210E", new String[] {"deviceParms[7]"});

			// The site name comes only from the 10-parameter form. The 8- and 9-parameter forms
			// store none.
			if (deviceParms.length == 10 && deviceParms[9] != null)
				siteLocationName = deviceParms[9];
			else 
				siteLocationName = null;
			
			// Builds the controller pair key, e.g. "host0" and "host1" give "host0:host1". It goes
			// into clientDeviceParms[0] right away, so that slot keeps the pair key even after
			// defaultDeviceName is replaced by the display name below. The PST lookup after the
			// update depends on that key.
			defaultDeviceName = new StringBuffer(deviceParms[0]).append(":").append(deviceParms[4]).toString();
			
			// The controller form stores controller 0 in slots 6 to 9 and controller 1 in slots 10
			// to 13, as host, port, user, password.
			clientDeviceParms[1] = "API";
			clientDeviceParms[0] = defaultDeviceName;
            clientDeviceParms[6] = deviceParms[0];
            clientDeviceParms[7] = deviceParms[1];
            clientDeviceParms[8] = deviceParms[2];
            clientDeviceParms[9] = deviceParms[3];
			clientDeviceParms[10] = deviceParms[4];
            clientDeviceParms[11] = deviceParms[5];
            clientDeviceParms[12] = deviceParms[6];
            clientDeviceParms[13] = deviceParms[7];

			InetAddress cluster0Addr = null;
			InetAddress cluster1Addr = null;
	
			try 
			{
				cluster0Addr = InetAddress.getByName(clientDeviceParms[6]);
			} 
			catch (UnknownHostException ex) 
			{
				HWLog.log.trace(this, "addHardwareMapping(String[])", "UnknownHostException occured for the cluster 0 host of " + clientDeviceParms[6]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[6] });
			}
		
			try 
			{
				cluster1Addr = InetAddress.getByName(clientDeviceParms[10]);
			} 
			catch (UnknownHostException ex) 
			{
				HWLog.log.trace(this, "addHardwareMapping(String[])", "UnknownHostException occured for the cluster 1 host of " + clientDeviceParms[10]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[10] });
			}
		
			String c0HostAddr = cluster0Addr.getHostAddress();
			if (c0HostAddr == null) 
			{
				HWLog.log.error(this, "addHardwareMapping(String[])", "There was a null result returned for the cluster0Addr.getHostAddress() for " + clientDeviceParms[0]);
				return new ServerMappingResult("IWNH1005E", new String[] { clientDeviceParms[6] } );
			}
			// Two controller names that resolve to the same address are rejected, because they
			// would be one endpoint.
			if (c0HostAddr.equals(cluster1Addr.getHostAddress())) 
			{
				ServerMappingResult theResult = new ServerMappingResult("IWNH1602E", new String[] { clientDeviceParms[6], clientDeviceParms[10]});
				HWLog.log.exit(this, "addHardwareMapping(String[])", theResult.toString());
				return theResult;
			}
		
			try 
			{
				cluster0_port = Integer.parseInt(clientDeviceParms[7]);
			} 
			catch (NumberFormatException ex) 
			{
				HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
				// clientDeviceParms[7] holds deviceParms[1], so the error names the caller's
				// index, not the internal slot.
				return new ServerMappingResult("IWNH1214E", new String[] { "deviceParms[1]" });
			}
			
			try 
			{
				cluster1_port = Integer.parseInt(clientDeviceParms[11]);
			} 
			catch (NumberFormatException ex) 
			{
				HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
				// clientDeviceParms[11] holds deviceParms[5], hence the reported index.
				return new ServerMappingResult("IWNH1214E", new String[] { "deviceParms[5]" });
			}

            IESSHardwareLayer.LOCK_ESS_LOCATION.obtainReaderLock();
            try {
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Checking mappings in database for ")
                                .append(clientDeviceParms[0]).toString());
                
                try {
                    if (doesHwMappingExist(clientDeviceParms[6],
                            clientDeviceParms[10])) {
                        ServerMappingResult result = new ServerMappingResult("IWNH1201E",
                                new String[] { clientDeviceParms[0] });
                        HWLog.log.exit(this, "addHardwareMapping(String[])",
                                result.toString());
                        return result;
                    }
                } catch (UnknownHostException ex) {
                    HWLog.log.error(this, "addHardwareMapping(String[])",
                            "UnknownHostException occured for the hardware mapping host of " +
                            clientDeviceParms[0]);
                    HWLog.log.exception(this, "addHardwareMapping(String[])", ex);
                    return new ServerMappingResult("IWNH1005E", new String[] {clientDeviceParms[0]});
                }
                
                HWLog.log.debug(this, "addHardwareMapping(String[])", 
                        new StringBuffer("Mappings did not exist in database for ")
                                .append(clientDeviceParms[0]).toString());
            } catch (Throwable t) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):Throwable", t);
            } finally {
                IESSHardwareLayer.LOCK_ESS_LOCATION.releaseReaderLock();
            }
            
            // The ports are passed as the parsed ints and the other values come straight from
            // deviceParms. Besides the result, the wrapper supplies the box name and ESSConfig
            // used below.
            HardwareManager.ConnectionTestWrapper wrapper = testConnectionSettings(
                    clientDeviceParms[0],
                    deviceParms[0],
                    cluster0_port,
                    deviceParms[2],
                    deviceParms[3],
                    deviceParms[4],
                    cluster1_port,
                    deviceParms[6],
                    deviceParms[7]);
            ServerMappingResult result = wrapper.getServerMappingResult();
            if (!result.getMsgKey().equals("IWNH1000I")) {
                HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
                return result;
            }
            
            // storage system name reported by the connection test
            String essName = null;
            
            essName = wrapper.getName();
            // essConfig is set only in this branch. The HMC form passes null to
            // updateServerLocationMapping.
            essConfig = wrapper.getESSConfig();
            
            // A null box name is logged but not rejected. The fallback chain below then decides
            // the display name.
            if (essName == null) 
            {
                Log.error(this, "addHardwareMapping(String[])", "getBoxName was null");
            }
            
            // essName may be null here
            clientDeviceParms[16] = essName;
                
    		// The user-supplied name in deviceParms[8] is used only in the 9-parameter form. The
    		// 10-parameter form ignores index 8. Otherwise the name reported by the connection
    		// test is used, and "UNKNOWN" is the last fallback.
    		if (deviceParms.length == 9 && deviceParms[8] != null)
    			defaultDeviceName = deviceParms[8];
    		else if (null != essName)
    			defaultDeviceName = essName;
    		else
    			defaultDeviceName = "UNKNOWN";
    			
            // "UNKNOWN" skips the uniqueness check, so several mappings can share that name.
            if (!defaultDeviceName.equals("UNKNOWN") && doesDeviceNameExist(defaultDeviceName)) 
            {
				ServerMappingResult inUseResult = new ServerMappingResult("IWNH1209E", new String[] { defaultDeviceName });
				HWLog.log.exit(this, "addHardwareMapping(String[])", result.toString());
				return inUseResult;
            }
		}
		   
		ServerMappingResult result = updateServerLocationMapping(
		        clientDeviceParms, 
		        serverType, 
		        deviceParms,
		        cluster0_port,
		        cluster1_port,
		        defaultDeviceName,
		        siteLocationName,
		        essConfig);
		
		
		// PST enabling runs only after a successful update (IWNH1612I). It uses the stored cluster
		// host names to query every storage system behind that connection. Errors are only logged
		// and never change the returned result.
		if (result.getMsgKey().equals("IWNH1612I")) {
            // enable the PST copier for storage systems not yet enabled
            try {
                ServerLocationMapping loc = ServerMappingHelper.getServerLocation(clientDeviceParms[0]);
                ArrayList<String> enableEss = new ArrayList<String>();
                if (loc != null) {
                    String currServerLoc = ESSNIClient.buildConnectionLocation(loc.getHostnameCluster0(), 
                            loc.getHostnameCluster1());
                    ESSConfig[] essList = ESSNIClient.queryEssList(currServerLoc);
                    for (ESSConfig ess : essList) {
                        // Only systems not already PST-enabled are collected, and
                        // addStorageSystems is called only when at least one was found.
                        if (!PSTCopierMgr.isEssPSTEnabled(ess.getEssName())) {
                            enableEss.add(ESSElementCreator.getEssElementID(ess.getEssName()));
                        }
                    }
                    if (enableEss.size() > 0) {
                        PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                        pstCopierMgr.addStorageSystems(enableEss);
                    }
                }
            } catch (CSMException | ConfigBuildException e) {
                HWLog.log.exception(this, "addHardwareMapping(String[]):pstCopierMgr.addStorageSystem error", e);
            }
		}
		
		return result;
	}
    
   /**
    * Compares every resolved address of both names pairwise and returns true on the first match.
    * An UnknownHostException is logged and yields false, so this check never rejects names that do
    * not resolve.
    */
   private boolean doHostNamesResolveAsSame(
           final String primaryHMC,
           final String secondaryHMC) {
       final String METHOD = "doHostNamesResolveAsSame";
       
       try {
           InetAddress primaries[] = InetAddress.getAllByName(primaryHMC);
           InetAddress secondaries[] = InetAddress.getAllByName(secondaryHMC);
           
           for (InetAddress addr : primaries) {
               for (InetAddress secondaryAddr : secondaries) {
                   if (addr.equals(secondaryAddr)) {
                       return true;
                   }
               }
           }
           
           return false;
       } catch (UnknownHostException uhe) {
           Log.exception(this, METHOD, uhe);
           return false;
       }
   }

    /**
     * Gets the primary HMC string from the specified device parameters.
     *
     * @param deviceParms The device parameters.
     * @return The primary HMC string.
     */
    private String getPrimaryHMC(String[] deviceParms) {
        // Primary HMC is always index 0 of the 5-parameter form.
        return deviceParms[0];
    }
    
    /**
     * Gets the secondary HMC string from the specified device parameters.
     *
     * @param deviceParms The device parameters.
     * @return The secondary HMC string.
     */
    private String getSecondaryHMC(String[] deviceParms) {
        // Secondary HMC is index 3 and may be null.
        return deviceParms[3];
    }
}
