/*
 * Rebuilds the GUI's view of attached storage hardware from the server. After a delay it reads the
 * PST copier status, then runs ESS, SVC and XIV discovery. Each step fills this instance's
 * storageSystems and connections tables, and both tables are finally handed to the hardware
 * manager. A static flag lets only one run proceed at a time: calls that arrive meanwhile only
 * mark work as outstanding, and the running instance queues one fresh discovery when it finishes.
 * The order matters: PST status must be loaded before ESS discovery reads it, and path refreshes
 * compare against the manager's tables before they are replaced.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.hw.base.svc.SVCServerConfig;
import com.ibm.csm.common.hw.base.xiv.XIVServerConfig;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.ess.ESSDetailsResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.svc.SVCServerConfigResults;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.iface.XIVMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.replication.hw.XIV;
import com.ibm.storage.csm.gui.comm.CSMConnectionAgent;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.ESSDirectConnection;
import com.ibm.storage.csm.gui.hw.ESSStorageSystem;
import com.ibm.storage.csm.gui.hw.HMCConnection;
import com.ibm.storage.csm.gui.hw.HWConnection;
import com.ibm.storage.csm.gui.hw.PSTCopierSourceData;
import com.ibm.storage.csm.gui.hw.SVCDirectConnection;
import com.ibm.storage.csm.gui.hw.StorageSystem;
import com.ibm.storage.csm.gui.hw.XIVDirectConnection;
import com.ibm.storage.csm.gui.hw.XIVStorageSystem;
import com.ibm.storage.csm.gui.hw.ZOSConnection;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.system.CSMSystem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class HardwareDiscoveryCommand extends Query
{
    
    
    protected static final long DEFAULT_REQUERY_DELAY = 180000L;
    
    /**
     * Milliseconds to wait before querying. It is 15 seconds unless the second constructor sets
     * another value.
     */
    private long mDelayTime = 15000;
    /**
     * Taken from the default connection when the object is built. doWork records an exception and
     * stops if it is null.
     */
    private InternalClient client = null;
    /**
     * Shared by every instance. It is true while some doWork is between its successful
     * compareAndSet and its finally block.
     */
    protected static AtomicBoolean alreadyRunning = new AtomicBoolean(false);
    /**
     * Set by a call that found a run in progress, and read and cleared by the running call in
     * finally. Several such calls therefore collapse into a single rerun.
     */
    protected static volatile boolean outstandingRequests = false;

    /**
     * Stored under the storage system name. Discovery looks entries up by element ID, and an entry
     * found there is reused and gains another connection instead of being rebuilt.
     */
    Hashtable<String,StorageSystem> storageSystems;
    /**
     * Stored under the connection name. A later connection with the same name overwrites the
     * earlier one.
     */
    Hashtable<String,HWConnection> connections;
    /**
     * Null until getPSTCopierData succeeds. A null value shows the copier as disabled and skips
     * PST data for HMC devices.
     */
    PSTCopierStatusResult pstStatus;
    
    
    public HardwareDiscoveryCommand ()
    {
        // The default connection is cast to CSMConnectionAgent; the client it gives is used for
        // every server query in this run.
        CSMConnectionAgent mAgent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
        client = mAgent.getCSMClient();
        storageSystems = new Hashtable<String,StorageSystem>();
        connections = new Hashtable<String,HWConnection>();
    }
    
    public HardwareDiscoveryCommand ( long delayTime )
    {
        CSMConnectionAgent mAgent = (CSMConnectionAgent) ConnectionFactory.getDefaultConnection();
        client = mAgent.getCSMClient();
        storageSystems = new Hashtable<String,StorageSystem>();
        connections = new Hashtable<String,HWConnection>();
        mDelayTime = delayTime;
        // A delay of 0 is raised to 1 ms because Object.wait(0) waits until notified rather than
        // not at all. The rerun queued from doWork passes 1.
        if (mDelayTime == 0)
        {
        	mDelayTime = 1; 
        }
    }
    
    @Override
    public void doWork ()
    {
        logger.entry ("doWork");
        // compareAndSet lets exactly one caller turn the flag from false to true. Any other caller
        // at that moment records an outstanding request and returns without discovering anything.
        if (! alreadyRunning.compareAndSet(false, true)) {
            outstandingRequests = true;
            logger.exit("doWork - HW Discovery query already running.");
            return;
        }
        try {
            //add delay
            synchronized (this)
            {
            	try {
            		// A timed wait on this instance's own monitor, used as a sleep. An interrupt
            		// or other exception only ends the delay early.
            		wait (mDelayTime);
            	} catch (Exception e) {
            		//ignore
            	}
            }
            

            //double check to make sure client is not null
            if (client == null) {
                // Recorded as the command's exception so the caller sees why nothing was
                // discovered.
                addException (new IllegalArgumentException ("client is null"));
                //when we exit reset that this is not running
                alreadyRunning.set (false);
                logger.error ("doWork", "Client is null, exiting");
                logger.exit ("doWork");
                return;
            }
            
            // PST data must be loaded first, because setPSTCopierState and the HMC branch of
            // discoverESSHardware both read pstStatus.
            getPSTCopierData();
            setPSTCopierState();
            
            // ESS discovery runs before SVC and XIV. When its path-refresh loop casts every table
            // entry to ESSStorageSystem, the fresh table therefore holds only ESS systems.
            discoverESSHardware();
            
            discoverSVCHardware();
            discoverXIVHardware();

            CSMSystem.getInstance().sessHandler.queryAvailableSessionTypes();
    
            // Each discovery method catches its own errors, so these replacements still happen
            // after a failed step, carrying whatever this run collected.
            CSMSystem.getHWManager().replaceStorageSystems(storageSystems);
            CSMSystem.getHWManager().replaceHWConnections(connections);

        } finally {
            // Runs on every exit path, including the early null-client return, so the flag cannot
            // stay set after an error.
            alreadyRunning.set(false);
            if (outstandingRequests) {
                logger.debug("doWork()", "Reissuing query for outstanding requests.");
                // A rerun with a 1 ms delay covers requests that arrived during this run. It is
                // queued after the flag is cleared, so its own compareAndSet can succeed.
                CSMSystem.getTaskManager().addThreadToPool(new HardwareDiscoveryCommand(1));
            }
            outstandingRequests = false;
        }
        logger.exit("doWork");
    }
    
    private void setPSTCopierState()
    {
    	final String METHOD = "setPSTCopierState()";

    	logger.entry(METHOD);
    	// A missing status, for example after a failed query, is shown as a disabled copier in
    	// manual mode.
    	if(pstStatus == null)
    	{
    		logger.debug(METHOD, "pstStatus is null");
			CSMSystem.getHWManager().setPSTCopierState(false);
			CSMSystem.getHWManager().setPSTCopierMode("manual");
    	}
    	else
    	{
    		logger.debug(METHOD, "pstStatus set to "+pstStatus.isPSTCopierEnabled());
    		CSMSystem.getHWManager().setPSTCopierState(pstStatus.isPSTCopierEnabled());
    		CSMSystem.getHWManager().setPSTCopierMode(pstStatus.getPstCopierMode());
    	}
    	logger.exit(METHOD);
    }

    private void getPSTCopierData()
    {
    	final String METHOD = "getPSTCopierData()";
    	logger.entry(METHOD);
    	try {
    		// On CSMException the error is only logged and pstStatus keeps its value, which is
    		// null for a fresh instance.
    		pstStatus = client.getPSTCopierMgr().getPSTCopierStatus();
		} catch (CSMException e) {
			logger.error(METHOD, "Exception when querying PST copier status", e);
		}
    	logger.exit(METHOD);
    }

    
    /**
     * Queries the ESS mapping and handles three config kinds. A direct ESS config gives one system
     * with its own connection; HMC and zOS configs each list several devices that all share one
     * new connection. Each device gets an ESS details query, and a failure there is logged and
     * recorded without stopping the loop. Any other exception skips the rest of the method,
     * including the path refreshes, and is recorded.
     */
    protected void discoverESSHardware()
    {
        logger.entry ("discoverESSHardware()");

        try {
            ESSMgrInterface essMgr = client.getESSMgr();
            ESSServerConfigResults results = essMgr.queryHardwareMapping (true);
            ServerConfig[] configs = results.getServerConfig();
            
            logger.debug ("discoverESSHardware()", "Found " + (configs == null ? 0 : configs.length)+ " ESS devices...");

            for (int i = 0; i < configs.length; i++)
            {
            	// The instanceof checks run in this order and the first match wins. A config
            	// matching none of them is logged and skipped at the end.
            	if(configs[i] instanceof ESSServerConfig)
            	{
            		SiteLocation siteLocation = configs[i].getSiteLocation();
            		String siteLocationName = null;
            		if (siteLocation != null)
            		{
            			siteLocationName = siteLocation.getSiteLocationName();
            		}
            		String elementID = ((ESSServerConfig)configs[i]).getDeviceElementID();
            		String type = ESSStorageSystem.getStorageSystemType(elementID);
            		ESSStorageSystem storageSystem = (ESSStorageSystem) storageSystems.get(elementID);

            		// A new system gets its features and a queued QueryFeatureCodes task. An
            		// existing one is left as is and only gains the connection built below.
            		if (storageSystem ==  null)
            		{
            			storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, configs[i].getManufacturer());
            			storageSystem.addFeatures(configs[i].getFeatures());
            			CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
            			storageSystems.put(storageSystem.getName(), storageSystem);
            		}

            		//now add the connection
            		ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
            		storageSystemList.add(storageSystem);
            		HWConnection connection = new ESSDirectConnection((ESSServerConfig)configs[i],storageSystemList);
            		
            		//now add connection to storage system
            		storageSystem.addConnection((connection));
            		
            		//make the connection in the connection map
            		connections.put(connection.getName(), connection);
            		
            		try 
            		{
            			// A result other than INFO is only logged and leaves the ESS information
            			// unset. An exception is logged and recorded, and the loop moves on to the
            			// next config.
            			ESSDetailsResult edr = client.getESSMgr().queryEssDetails(storageSystem.getDeviceName());
            			if(edr.getResultType() != CmdResult.INFO)
            			{
            				logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for "+storageSystem.getDeviceName());
            			}
            			else
            			{
            				storageSystem.setESSInformation(edr.getEssDetails());
            			}
            		} 
            		catch(Exception e)
            		{
            			logger.error("discoverESSHardware()", e.getMessage(), e);
            			addException(e);
            		}

            	}
            	else if (configs[i] instanceof HmcServerConfig)
            	{
            		logger.info ("discoverESSHardware()", "Found a new HMC" + configs[i].toString());
            		//depending on the version of the server could have gotten additional data about devices
            		HmcEssServerConfig[] deviceList = ((HmcServerConfig) configs[i]).getHmcEssServerConfigs();
            		//this will be modified and copied into the new connection
            		ArrayList<StorageSystem> hmcStorageSystems = new ArrayList<StorageSystem>();
            		// The count covers every device the HMC reports. Each one is added to this
            		// HMC's list whether or not it is new to the table.
            		logger.info ("discoverESSHardware()", "Found " + deviceList.length + " devices behind HMC " + configs[i].getDeviceName());
            		for (int j = 0; j < deviceList.length; j++)
            		{
            			HmcEssServerConfig config = deviceList[j];
        				SiteLocation siteLocation = deviceList[j].getSiteLocation();
        				String siteLocationName = null;
        				if (siteLocation != null)
        				{
        					siteLocationName = siteLocation.getSiteLocationName();
        				}
        				String elementID = deviceList[j].getDeviceElementID();
        				
        				// Three states: UNKNOWN unless the config says the value is known, then
        				// SUPPORTED or UNSUPPORTED by the supported flag.
        				ESSStorageSystem.ExportableConfiguration exportable = ESSStorageSystem.ExportableConfiguration.UNKNOWN;
        				if (config.isExportableConfigKnown())
        				{
        					if (config.isExportableConfigSupported())
        					{
        						exportable = ESSStorageSystem.ExportableConfiguration.SUPPORTED;
        					}
        					else
        					{
        						exportable = ESSStorageSystem.ExportableConfiguration.UNSUPPORTED;
        					}
        				}
        						

                		String type = ESSStorageSystem.getStorageSystemType(elementID);
                		ESSStorageSystem storageSystem = (ESSStorageSystem) storageSystems.get(elementID);
                		
                		//special stuff to handle PST
                		PSTCopierSourceData pstCopierSrcData = null;
                		// PST data is built only when copier status was read and the element ID
                		// splits on colons into exactly three fields. The third field is the key
                		// into the PST source map, so an ID of the form a:b:c looks up c.
                		if(pstStatus != null)
                		{
                			//see if we can match the element ID to a PST source
                			//if so, get the connection data
                			//the system name is the third field of the element ID
                			String[] systemName = elementID.split(":");

                			if(systemName.length == 3)
                			{
                				Map<String, PSTCopierSource> pstSrcMap = pstStatus.getPSTSources();
                				PSTCopierSource tmpPstSrc = pstSrcMap.get(systemName[2]);
                				if(tmpPstSrc != null)
                				{
                     				// A matched source supplies the status, target systems and
                     				// transfer results, plus the message key and inserts of its
                     				// command result.
                     				pstCopierSrcData = new PSTCopierSourceData(elementID, deviceList[j].getPstCapable(), deviceList[j].getPstEnabled(), tmpPstSrc.getStatus(), tmpPstSrc.getTargetSystems(), tmpPstSrc.getXferResults(), 
                         					tmpPstSrc.getCmdResult().getMsgKey(), tmpPstSrc.getCmdResult().getInserts());
                				}
                				else
                				{
                         			// With no matching source, the device still gets PST data,
                         			// marked Inactive with a 0, no transfer results, no key and
                         			// empty inserts, so PST-capable devices always show a state.
                         			pstCopierSrcData = new PSTCopierSourceData(elementID, deviceList[j].getPstCapable(), deviceList[j].getPstEnabled(), "Inactive", 0, null,
                                                				new String[0]);
                				}

                				logger.info("discoverESSHardware()", "PST Device data: "+ elementID+" Enabled: "+deviceList[j].getPstEnabled()+"  Capable: "+deviceList[j].getPstCapable());
                			}
                		}
                		
                		//process new element into storage systems Hashtable
                		if(storageSystem == null) //it's not in storageSystems Hashtable yet.
                		{
                			// Only new systems get PST data through the constructor. An existing
                			// system keeps its earlier PST data unless new data was built for it
                			// below.
                			storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, deviceList[j].getManufacturer(), pstCopierSrcData);
                			storageSystem.addFeatures(deviceList[j].getFeatures());
                			CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
                			storageSystems.put(storageSystem.getName(), storageSystem);
                		}
                		else
                		{
                			logger.info("discoverESSHardware()", "Storage device "+elementID+" is not new, updating PST data");
                			//check if there was PST copier data. If so, override it
                			if(pstCopierSrcData != null)
                			{
                				storageSystem.setPSTConnectionData(pstCopierSrcData);
                			}
                		}
                		
                		// Exportable state is set for new and existing systems alike, so the last
                		// HMC in this pass that lists a device decides its value.
                		storageSystem.setExportable(exportable);
                		//collect the storage systems behind this hmc
                		hmcStorageSystems.add(storageSystem);

                		logger.info ("discoverESSHardware()", "Found device " + deviceList[j].getDeviceName() + " behind HMC " + configs[i].getDeviceName());

                		
                		try 
                		{
                			// Same handling as the direct branch: a non-INFO result is logged
                			// only, and an exception is logged and recorded without stopping the
                			// device loop.
                			ESSDetailsResult edr = client.getESSMgr().queryEssDetails(storageSystem.getDeviceName());
                			if(edr.getResultType() != CmdResult.INFO)
                			{
                				logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for "+storageSystem.getDeviceName());
                			}
                			else
                			{
                				storageSystem.setESSInformation(edr.getEssDetails());
                			}
                		} 
                		catch(Exception e)
                		{
                			logger.error("discoverESSHardware()", e.getMessage(), e);
                			addException(e);
                		}
                	}

                	//create the hmc connection
                	HWConnection connection = new HMCConnection((HmcServerConfig)configs[i],hmcStorageSystems);

                	//add the hmc connection to the storage systems
                	for (StorageSystem storageSystem : hmcStorageSystems)
                	{
                		// The single HMC connection, built from the full device list, is attached
                		// to every system behind it.
                		storageSystem.addConnection(connection);
                	}

                	// Added once per HMC config, after all its devices, so the connection lists
                	// every system collected above.
                	connections.put(connection.getName(), connection);

            	}
            	else if (configs[i] instanceof ZOSServerConfig)
            	{
            		ZOSServerConfig zosServerConfig = (ZOSServerConfig)configs[i];
            		//depending on the version of the server could have gotten additional data about devices
            		ZOSEssServerConfig[] deviceList = zosServerConfig.getEssConfigs();
            		//this will be modified and copied into the new connection
            		ArrayList<StorageSystem> zosStorageSystems = new ArrayList<StorageSystem>();
            		logger.info ("discoverESSHardware()", "Found " + deviceList.length + " devices behind zOS " + configs[i].getDeviceName());
            		for (int j = 0; j < deviceList.length; j++)
            		{
            			SiteLocation siteLocation = deviceList[j].getSiteLocation();
            			String siteLocationName = null;
            			if (siteLocation != null)
            			{
            				siteLocationName = siteLocation.getSiteLocationName();
            			}
            			String elementID = deviceList[j].getDeviceElementID();

            			String type = ESSStorageSystem.getStorageSystemType(elementID);
            			ESSStorageSystem storageSystem = (ESSStorageSystem) storageSystems.get(elementID);

            			//process new element into storage systems Hashtable
            			if(storageSystem == null) //it's not in storageSystems Hashtable yet.
            			{
            				// zOS devices get no PST data or exportable state, unlike HMC devices,
            				// but new ones still queue a feature-code query.
            				storageSystem = new ESSStorageSystem(elementID, siteLocationName, type, deviceList[j].getManufacturer());
            				storageSystem.addFeatures(deviceList[j].getFeatures());
            				CSMSystem.getTaskManager().addTask(new QueryFeatureCodes(storageSystem));
            				storageSystems.put(storageSystem.getName(), storageSystem);
            			}
            			//collect the storage systems behind this zOS connection
            			zosStorageSystems.add(storageSystem);

            			logger.info ("discoverESSHardware()", "Found device " + deviceList[j].getDeviceName() + " behind zOS " + configs[i].getDeviceName());

            			try 
            			{
            				// A details failure is handled per device, so one bad device does not
            				// stop the rest behind this zOS connection.
            				ESSDetailsResult edr = client.getESSMgr().queryEssDetails(storageSystem.getDeviceName());
            				if(edr.getResultType() != CmdResult.INFO)
            				{
            					logger.error("discoverESSHardware", "Unable to get ESSDetailsResult for "+storageSystem.getDeviceName());
            				}
            				else
            				{
            					storageSystem.setESSInformation(edr.getEssDetails());
            				}
            			} 
            			catch(Exception e)
            			{
            				logger.error("discoverESSHardware()", e.getMessage(), e);
            				addException(e);
            			}
            		}

            		//create the zOS connection
            		HWConnection connection = new ZOSConnection((ZOSServerConfig)configs[i],zosStorageSystems, zosServerConfig.getConnectionID());

            		//add the ZOS connection to the storage systems
            		for (StorageSystem storageSystem : zosStorageSystems)
            		{
            			// The one zOS connection, built with the config's connection ID, is shared
            			// by every system collected for it.
            			storageSystem.addConnection(connection);
            		}

            		connections.put(connection.getName(), connection);

            	}
            	else
            	{
            		// An unknown config kind is only logged, and discovery continues with the next
            		// config.
            		logger.error("discoverESSHardware()", "Found unexpected device type for ESS Server Query: "+configs[i]);
            	}
            }

            // Reached only when the whole mapping loop finished without an uncaught exception.
            addResult(new GUIXMLResult("IWNG4000I",new String[]{}));

            //loop through all new discoveries and find ones that changed/didnt exist before and make
            //path state queries for them
            Collection<StorageSystem> allStorageSystems = storageSystems.values();
            for(StorageSystem storSys : allStorageSystems)
            {
            	// Looks the system up in the manager's current tables. doWork replaces them only
            	// after this method returns, so this is the previous run's view.
            	StorageSystem oldStorSys = CSMSystem.getHWManager().getStorageSystem(storSys.getName());
            	// A system the manager has not seen, or one whose state string changed since then,
            	// gets its path info refreshed. Unchanged systems are not queried again.
            	if(oldStorSys == null)
            	{
            		logger.info("discoverESSHardware", "Found a new storage system, querying paths: "+storSys.getName());
                        	((ESSStorageSystem)storSys).refreshPathInfo();
            	}
            	else
                {
            		if(!oldStorSys.getStateString().equals(storSys.getStateString()))
            		{
            			logger.info("discoverESSHardware", "Storage system changed state, requerying paths: "+storSys.getName());
            			((ESSStorageSystem)storSys).refreshPathInfo();
            		}
            	}
            }

        } catch (CSMException csme) {
            //error has occured
            logger.error("discoverESSHardware()", "CSM Client error occurred.", csme);
            // A CSMException outside the per-device queries ends ESS discovery here and is
            // recorded for the command result.
            addException(csme);

        }
        catch (Exception e)
        {
            logger.error ("discoverESSHardware()", "An error occurred while discovering ESS devices", e);
            addException(e);
        }
        logger.exit ("discoverESSHardware()");

    }
    
    /**
     * Unlike ESS discovery, failures here are only logged, not added to the command's exceptions.
     * SVC systems are plain StorageSystem objects with no feature-code query queued.
     */
    protected void discoverSVCHardware()
    {
        logger.entry ("discoverSVCHardware()");

        try
        {
            SVCMgrInterface svcMgr = client.getSVCMgr();
            SVCServerConfigResults results = svcMgr.queryHardwareMapping(true);
            logger.debug ("discoverSVCHardware()", "Querying server for SVC hardware info");
            SVCServerConfig[] configs = results.getSpecificServerConfig();
            // -1 in the log marks a null array, so it can be told apart from an empty one.
            logger.debug ("discoverSVCHardware()", "Found " + (configs == null ? -1 : configs.length)+ " SVC storage systems");
            for (int i = 0; i < configs.length; i++)
            {
                logger.debug ("discoverSVCHardware()", configs[i].toString());
                SiteLocation siteLocation = configs[i].getSiteLocation();
                String siteLocationName = null;
                if (siteLocation != null)
                {
                    siteLocationName = siteLocation.getSiteLocationName();
                }
                String elementID = configs[i].getClusterElementID();
                // An entry already present under this element ID, for example from an earlier
                // config in this loop, is reused rather than rebuilt.
                StorageSystem storageSystem = storageSystems.get(elementID);
                if (storageSystem == null)
                {
                    //storageSystem does not currently exist.  create it
                    storageSystem = new StorageSystem(elementID, siteLocationName, configs[i].getSvcType(), configs[i].getManufacturer(), configs[i].getDeviceName());
                    storageSystem.addFeatures(configs[i].getFeatures());
                    storageSystems.put(storageSystem.getName(), storageSystem);
                }
                //now add the connection
                ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem>(1);
                storageSystemList.add(storageSystem);
                // Each config gets its own one-system direct connection, which is also recorded in
                // the connection table.
                HWConnection connection = new SVCDirectConnection(configs[i],storageSystemList);
                //now add connection to storage system
                storageSystem.addConnection(connection);
                //make the connection in the connection map
                connections.put(connection.getName(), connection);
                //updates existing storage system in hardware tree
                storageSystems.put(storageSystem.getName(), storageSystem);
                logger.debug ("discoverSVCHardware()", "Found "+configs[i].getClusterElementID());
            }
        } catch (CSMException csme) {
            //error has occured
            logger.error("discoverSVCHardware()", "CSM Client error occurred", csme);
        }
        catch (Exception e)
        {
            logger.error ("discoverSVCHardware()", "Exception occurred while discovering hardware",e);
        }
        logger.exit ("discoverSVCHardware()");

    }

    /**
     * Each system from the XIV manager is cast to XIV to read its product ID and server config. As
     * with SVC, failures are only logged, and a failure ends the loop for the remaining systems.
     */
    protected void discoverXIVHardware()
    {
        final String METHOD = "discoverXIVHardware";
        logger.entry (METHOD);

        try {
            XIVMgrInterface xivMgr = client.getXIVMgr();
            logger.debug (METHOD, "Querying server for XIV hardware info");
            Collection<com.ibm.replication.hw.StorageSystem> systems = xivMgr.getStorageSystemsWithRemoteInfo();
            // Uses the manager's remote-info query, so each system returned already carries the
            // data needed for its connection.
            logger.debug (METHOD, "Found " + systems.size()+ " XIV storage systems");
            for (com.ibm.replication.hw.StorageSystem s : systems)
            {
                String elementID = s.getUniqueIdentifier();

                logger.debug (METHOD, "ElementID = "+elementID+"  Name = "+s.getName());

                StorageSystem storageSystem =  storageSystems.get(elementID);

                XIV xiv = (XIV)s;

                if (storageSystem == null)
                {
                    //storageSystem does not currently exist.  create it
                    String type = XIVElementHelper.getXIVType(xiv.getProductID());
                    // The type comes from the product ID and is only computed for systems not yet
                    // in the table.
                    storageSystem = new XIVStorageSystem (s, type);
                    storageSystems.put (storageSystem.getName(), storageSystem);
                }

                //now add the connection
                ArrayList<StorageSystem> storageSystemList = new ArrayList<StorageSystem> (1);
                storageSystemList.add(storageSystem);

                XIVServerConfig xivConfig = xiv.getXIVServerConfig();
                // The connection is built from the XIV's own server config and lists just this one
                // system.
                HWConnection connection = new XIVDirectConnection (xivConfig,storageSystemList);

                //now add connection to storage system
                storageSystem.addConnection (connection);

                //make the connection in the connection map
                connections.put (connection.getName(), connection);

                //updates existing storage system in hardware tree
                storageSystems.put(storageSystem.getName(), storageSystem);

                logger.debug (METHOD, "Found " + s.getName());
            }
        } catch (CSMException csme) {
            //error has occured
            logger.error(METHOD, "CSM Client error occurred", csme);
        }
        catch (Exception e)
        {
            logger.error (METHOD, "Exception occurred while discovering hardware", e);
        }

        logger.exit (METHOD);
    }
    

}
