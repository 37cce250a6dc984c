package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.hw.base.ess.ESSInformation;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.ess.api.client.ClientCreationException;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Public entry points check their arguments and turn any Throwable from the hardware layer into a
 * result with a message key instead of throwing.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager
{
    private ESSHardwareLayer essHwLayer;
    
    /**
     * Type 5 is the same ESSNI type that removeHardwareMapping checks.
     */
    private boolean isEssniConnnection(ServerLocationMapping serverLoc) {
    	return (serverLoc.getServerType() == 5); // 5 = ESSNI connection
    }
    
    /**
     * Marks a planned disconnect on every ESSNI-type ESS client behind each storage system whose
     * mapping matches this connection location. Clients of other types are left alone.
     */
    private void setPlannedDisconnect(ServerLocationMapping serverLoc) {
      	String newLocation = ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1());
    	List<ESSServerMapping> l = ServerMappingHelper.getAllESSServerMappingsLike("ESSNI:" + newLocation);
    	for (ESSServerMapping esm:l) {
    		String name = esm.getEssName();
    		List<HardwareClient> hwClients = essHwLayer.getHardwareClients(new DeviceServerMapping(new String[] {esm.getServerLocation()},name));
    		for(HardwareClient hwc:hwClients) {
    			if(hwc instanceof ESSHardwareClient) {
    				ESSHardwareClient ehc = (ESSHardwareClient)hwc;
    					if (ehc.isESSNIType()) {
    						ehc.setPlannedDisconnect();
    					}
    			}
    		}
    	}
    }
    /**
     * A null first string always counts as not different, even when the second string is not null.
     */
    private boolean areStringsDifferent(String string1, String string2)
	{
		if(string1 == null) return false;
		else return !string1.equals(string2);
	}

    public ServerMappingResult removeHardwareMapping(String serverLocation) { 
    	HWLog.log.entry(this, "removeHardwareMapping(String)", "Entering with serverLocation=" + serverLocation);
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        if(serverLocation == null) return new ServerMappingResult("IWNH1210E", new String[]{"serverLocation"}); //parameter was not supplied
        
        // The lookup uses the trimmed value, so surrounding whitespace does not matter; null is
        // rejected first because trim would throw.
        serverLocation = serverLocation.trim();
        
        // The lock is taken before the try so the finally below releases it only once it is held.
        // Every return path after this point passes through that finally.
        IESSHardwareLayer.LOCK_ESS_LOCATION.obtainWriterLock();    //lock the server location globally for this operation
        try
        {
            ECDBCmdHandler db = new ECDBCmdHandler();
            try
            {
                // Failures to set up the transaction are only logged; the removal goes on either
                // way.
                try { db.setAutoCommit(false); } 
                catch(Exception ex) 
                {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setAutoCommit", ex);
                }
                try { db.setTransactionIsolation(1); } 
                catch(Exception ex) 
                {
                    HWLog.log.exception(this, "removeHardwareMapping(String):setTransactionIsolation", ex);
                }

				ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(serverLocation);
                // A missing location is a warning and not an error, since nothing has changed. The
                // db is still closed and the lock released on the way out.
                if(serverLoc == null)  //nothing to remove, the search argument does not exist
                {
                	ServerMappingResult theResult = new ServerMappingResult("IWNH1199W", new String[]{serverLocation});
                	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                    return theResult;
                }
                
                ServerMappingResult theResult = null;
                if (serverLoc.getServerType() == 8) { // 8 = FCCW connection
                    try { theResult = essHwLayer.removeHardwareMapping(serverLocation); } 
                    catch (Throwable ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):FCCW", ex);
                        theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                    }                
                } else if (serverLoc.getServerType() == 5) { // 5 = ESSNI connection
                    // need to remove multiple ESS storage systems and then delete location                
                    List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(ESSNIClient.buildServerLocation(
                    		ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()), ""));
                    PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
                    // This runs before the per-device removals, and the rollbacks below act only
                    // on db, not on this step.
                    pstCopierMgr.removeStorageSystems(essMappings);  // First remove from PST
                    
                    int arrLen = essMappings.size();
                    ServerMappingResult[] essResults = new ServerMappingResult[arrLen];
                    boolean wasSuccessful = true;
                    for (int i=0; i < arrLen; i++) {
                    	ESSServerMapping ess = essMappings.get(i);
                        try { essResults[i] = essHwLayer.removeHardwareMapping(ess.getServerLocation()); } 
                        catch (Throwable ex) 
                        {
                        	HWLog.log.exception(this, "removeHardwareMapping(String):ESSNI", ex);
                        	essResults[i] = new ServerMappingResult("IWNH1215E", new String[0]);
                        }
                        // Only IWNH1614I counts as success; any other key fails the whole
                        // location, and the per-device results are returned with IWNH1616E so each
                        // failure can be seen.
                        if (!essResults[i].getMsgKey().equals("IWNH1614I")) wasSuccessful = false;
                        HWLog.log.info(this, "removeHardwareMapping(String)", "Server location " + serverLocation + 
    	    					" device " + ess.getEssName() + " result: " + essResults[i].toString());                        
				    }                    
                    if (wasSuccessful) theResult = new ServerMappingResult("IWNH1614I", new String[]{serverLocation});
                    else theResult = new ServerMappingResult("IWNH1616E", new String[]{serverLocation}, essResults);           
                } else {
                	HWLog.log.error(this, "removeHardwareMapping(String)", "Server location is not a valid supported type: loc=" + serverLocation + ", type=" + serverLoc.getServerType());
                    theResult = new ServerMappingResult("IWNH1215E", new String[0]);
                }
                
                // Any result other than IWNH1614I rolls back whatever was written through db
                // during this call.
                if(!theResult.getMsgKey().equals("IWNH1614I"))
                {
                    //something went wrong removing the map, so undo the changes
                    try { db.rollback(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_error", ex);
                    }  
                }
                else if(ServerMappingHelper.removeServerLocation(db, serverLoc.getServerLocation()))
                {
                    try { db.commit(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):commit", ex);
                        // A failed commit replaces the success result, so the ESSNI cleanup below
                        // is skipped.
                        theResult = new ServerMappingResult("IWNH1007E", new String[]{ex.getMessage()});
                        try { db.rollback(); } 
                        catch (Exception ex2) 
                        {
                        	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_after_commit", ex2);
                        }  
                    }
                }
                else 
                {
                    try { db.rollback(); } 
                    catch (Exception ex) 
                    {
                    	HWLog.log.exception(this, "removeHardwareMapping(String):rollback_update", ex);
                    }  
                    theResult = new ServerMappingResult("IWNH1203E", new String[]{serverLocation}); //server location does not exist
                }
                // The ESSNI connection configuration is removed only after the commit succeeded,
                // since a failed commit has already changed the result key; a failure here is only
                // logged and the result stays a success.
                if ((serverLoc.getServerType() == 5) && theResult.getMsgKey().equals("IWNH1614I")) {
                	if (!ESSNIClient.removeEssniConfig(
                			ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1())))
                		HWLog.log.warning(this, "removeHardwareMapping(String):commit", "Failed to stop the HMC ESSNI connection for " +
                				ESSNIClient.buildConnectionLocation(serverLoc.getHostnameCluster0(), serverLoc.getHostnameCluster1()));
                }
            	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                return theResult;
            }
            catch(Throwable ex)
            {
                try { db.rollback(); } 
                catch (Exception ex2) 
                {
                	HWLog.log.exception(this, "removeHardwareMapping(String):internal_err", ex2);
                }  
                HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", ex);
                ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
            	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
                return theResult;
            }
            finally
            {
                try { db.close(); } 
                catch (Exception ex) 
                {
                	HWLog.log.exception(this, "removeHardwareMapping(String):db.close", ex);
                }  
            }
        }
        catch(Throwable t)
        {
        	HWLog.log.exception(this, "removeHardwareMapping(String):Throwable", t);
        	ServerMappingResult theResult = new ServerMappingResult("IWNH1215E", new String[0]);
        	HWLog.log.exit(this,"removeHardwareMapping(String)",theResult.toString());
        	return theResult;
        }
        finally
        {
        	IESSHardwareLayer.LOCK_ESS_LOCATION.releaseWriterLock(); 
        }
    }
    
    @Override
    protected final SiteLocationHelper getSiteLocationHelper()
    {
        return new ServerMappingHelper();
    }

    /**
     * Test an ESS with integer port numbers
     * @return a result holding one connection code per ESS cluster
     */
    public final ServerMappingResult testHardwareMapping(String[] deviceParms)
    {
        if(deviceParms == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms"}); //parameter was not supplied
        // Exactly eight entries, none of them null. Entries 1 and 5 must parse as ints and are
        // passed on as the cluster 0 and cluster 1 ports; the others are passed on as strings.
        if(deviceParms.length != 8) return new ServerMappingResult("IWNH1213E", new String[]{Integer.toString(deviceParms.length), "deviceParms", Integer.toString(8)}); //invalid number of array elements
        if(deviceParms[0] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[0]"}); //parameter was not supplied
        if(deviceParms[1] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[1]"}); //parameter was not supplied
        if(deviceParms[2] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[2]"}); //parameter was not supplied
        if(deviceParms[3] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[3]"}); //parameter was not supplied
        if(deviceParms[4] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[4]"}); //parameter was not supplied
        if(deviceParms[5] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[5]"}); //parameter was not supplied
        if(deviceParms[6] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[6]"}); //parameter was not supplied
        if(deviceParms[7] == null) return new ServerMappingResult("IWNH1210E", new String[]{"deviceParms[7]"}); //parameter was not supplied
        
        int portCluster0;
        try
        {
            // Only the format is checked here; the value is passed on as parsed.
            portCluster0 = Integer.parseInt(deviceParms[1]);
        }
        catch(NumberFormatException ex)
        {
            return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[1]"});
        }
        
        int portCluster1;
        try
        {
            portCluster1 = Integer.parseInt(deviceParms[5]);
        }
        catch(NumberFormatException ex)
        {
            return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[5]"});
        }
        
        ESSAPIClient.TestConnectionResult testResult;
        try
        {
            testResult = ESSAPIClient.testConnectionSettings(deviceParms[0], portCluster0, deviceParms[2], deviceParms[3], deviceParms[4], portCluster1, deviceParms[6], deviceParms[7]);
        }
        catch(ClientCreationException ex)
        {
            // Only this exact message gives IWNH1221E, so a change to its wording turns it into
            // the generic IWNH1214E below.
            if("ZOS CCW Pipe is disabled due to an unsatisfied link error.  The path to libANTKCCWP.so is incorrect.".equals(ex.getMessage()))
            {
                return new ServerMappingResult("IWNH1221E", new String[]{deviceParms[0]+":"+deviceParms[4]});
            }
            else
            {
                return new ServerMappingResult("IWNH1214E", new String[]{"deviceParms[]"});
            }
        }
        
        // Entry 0 holds the converted state of cluster 0 and entry 1 that of cluster 1.
        int[] connectionCodes = new int[2];
        connectionCodes[0] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(0));
        connectionCodes[1] = ESSHardwareLayer.convertAPIConnectionCode(testResult.getConnectionState(1));
        
        return new ServerMappingResult(connectionCodes);
    }
    
    public ESSDetailsResult queryEssDetails(String essName) 
    {
        // A name made only of spaces counts as missing.
        if( (essName == null) || (essName.trim().length() == 0)) return new ESSDetailsResult("IWNH1210E", new String[]{"essName"}); //parameter was not supplied
        
        Collection<ESSServerMapping> serverLocations = getLocationFromESSName(essName); 
        
        ESSInformation essInfo = new ESSInformation(essName);
        ESSDetailsResult theResult = new ESSDetailsResult(essInfo);
        theResult.setMsgKey("IWNH1615I");
        theResult.setInserts(new String[]{essName});
        
        boolean containedEss = false;
        // The first location with a usable five-element detail array wins. Null entries and arrays
        // of the wrong size are skipped, so IWNH1204E is returned when no location has usable
        // details, even if locations exist.
        Iterator<ESSServerMapping> iterator = serverLocations.iterator();
		while (iterator.hasNext())
		{
			ESSServerMapping loc = iterator.next(); 
			if(loc == null) continue; //ignore 
			
			String[] essDetails = loc.getEssInformation();
			if(essDetails == null) continue; //ignore
			if(essDetails.length != 5) // ensure our code is up to date
			{
			    HWLog.log.trace(this, "queryEssDetails(String)", 
			            "ESS " + essName + " contained an incorrect array format in the DB; size was " + essDetails.length + ", expected size is " + 5);
			    continue;
			}
			
			containedEss = true;          
			//order: MODEL, CODE, IP_ADDR, DNS_ENTRY, ESS_WWN
			essInfo.setEssModel(essDetails[0]);
			essInfo.setCodeLevel(essDetails[1]);
			essInfo.setIpAddress(essDetails[2]);
			essInfo.setDnsName(essDetails[3]);
			essInfo.setEssWWN(essDetails[4]);
			
			break; 
		}
        
        if(!containedEss)
        {
            HWLog.log.trace(this, "queryEssDetails(String)", "ESS " + essName + " was not found in the ESS hardware layer DB");
            return new ESSDetailsResult("IWNH1204E", new String[]{essName});  //ESS is not found
        }

        return theResult;
    }

    
    /**
     * Compares two dot separated code levels component by component.
     * @return +1 if firstCodeLevel > secondCodeLevel, 0 if they are equal, -1 if firstCodeLevel < secondCodeLevel
     */
    public int codeLevelCompare(String firstCodeLevel, String secondCodeLevel)
    {
    	HWLog.log.entry(this, "codeLevelCompare", "Compare " + firstCodeLevel + " to " + secondCodeLevel);
    	// Neither argument may be null: a null first level throws here, and a null second level
    	// throws at its split.
    	if(firstCodeLevel.equals(secondCodeLevel)) return 0;

    	//They are not the same, check greater/lesser
    	String[] firstCodeLevelComponents = firstCodeLevel.split("[.]");
    	String[] secondCodeLevelComponents = secondCodeLevel.split("[.]");
    	
    	int length = firstCodeLevelComponents.length;
    	if(firstCodeLevelComponents.length < secondCodeLevelComponents.length) length = secondCodeLevelComponents.length;
    	
    	// The shorter level is padded with zeros, and a part that is not a number or overflows an
    	// int counts as 0. For example "5.1" vs "5.1.0" gives 0, "5.10" vs "5.9" gives 1 because
    	// parts compare as numbers, and "5.99999999999" vs "5.0" gives 0.
    	for(int i=0; i<length; i++)
    	{
    		int first = 0;
    		try { first = Integer.valueOf(firstCodeLevelComponents[i]); } 
    		catch(Exception ex) { first = 0; } //invalid or missing number
    		
    		int second = 0;
    		try { second = Integer.valueOf(secondCodeLevelComponents[i]); } 
    		catch(Exception ex) { second = 0; } //invalid or missing number
    		
    		if(first > second) return 1;
    		if(first < second) return -1;
    	}
    	return 0;
    }

	@Override
	public GenericPathStateResult queryAllGenericPaths()
	{
    	// Any failure is logged and reported as IWNH1215E.
    	try { return essHwLayer.queryAllGenericPaths(); } 
    	catch (Throwable ex) { HWLog.log.exception(this, "queryAllGenericPaths()", ex); }
    	return new GenericPathStateResult("IWNH1215E", new String[0]);
	}
	
	@Override
    public final CommandResult manageSession(ManageSessionFlags flags, int sessionNumber, String essName, int lssNumber, int ssid)
    {
        if(flags == null) return new CommandResult("IWNH1210E", new String[]{"flags"}); 
        if(essName == null) return new CommandResult("IWNH1210E", new String[]{"essName"}); //essName was not specified in the arguments

        // A name with no known location is reported as IWNH1200E before any hardware call is made.
        String[] serverLocation = findESSLocation(essName);
        if(serverLocation == null) return new CommandResult("IWNH1200E", new String[]{essName}); //essName does not exists
        
        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName); 
        
        CommandResult result = null;
        
        // The session, LSS and SSID numbers are not checked here and are passed on as given.
        try { result = essHwLayer.manageSession(serverMapping, flags, sessionNumber, essName, lssNumber, ssid); } 
        catch (Throwable ex) 
        {
            HWLog.log.exception(this, "manageSession()", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }
    
    @Override
    public final CommandResult manageSessionMember(ManageSessionMemberFlags flags, int sessionNumber, String essName, int lssNumber, int ssid, int[] volumeNumbers, String tgtESSName, int tgtLSSNumber, int[] tgtVolumeNumbers)
    {
        if(flags == null) return new CommandResult("IWNH1210E", new String[]{"flags"});
        if(essName == null) return new CommandResult("IWNH1210E", new String[]{"essName"}); //essName was not specified in the arguments
        if(volumeNumbers == null) return new CommandResult("IWNH1210E", new String[]{"volumeNumbers"});
        // An empty array gets its own key, IWNH1212E, distinct from the null case.
        if(volumeNumbers.length == 0) return new CommandResult("IWNH1212E", new String[]{"volumeNumbers"});

        String[] serverLocation = findESSLocation(essName);
        if(serverLocation == null) return new CommandResult("IWNH1200E", new String[]{essName}); //essName does not exists

        DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName); 
        
        CommandResult result = null;
        try
        {
            // The target name and arrays are not checked here and are passed on as given, null
            // included.
            result = essHwLayer.manageSessionMember(serverMapping, flags, sessionNumber, essName, lssNumber, ssid, volumeNumbers, tgtESSName, tgtLSSNumber, tgtVolumeNumbers);
        }
        catch(Throwable ex)
        {
            HWLog.log.exception(this, "manageSessionMember()", ex);
            return new CommandResult("IWNH1215E", new String[0]);
        }

        return result;
    }
}
