package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.ElementCatalogPopulator;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.ESSFeatureCodeService;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Implements {@link com.ibm.csm.server.hw.ElementCatalogPopulator} for the DS8k version of the scheduled element catalog
 * population
 *
 */
public class ESSElementCatalogPopulator extends ElementCatalogPopulator {
	/**
	 * Bytes per fixed-block sector; 520-byte blocks are computed as this plus 2*4.
	 */
	private static final long CAPACITY_MULTIPLIER_FB   = 512;
	/**
	 * Divisor that turns the reported capacity of ESS800 types 0, 1 and 4 into cylinders.
	 */
	private static final long CAPACITY_MULTIPLIER_3390 = 1680;
	/**
	 * Divisor that turns the reported capacity of ESS800 types 2, 3 and 5 into cylinders; the
	 * result is truncated.
	 */
	private static final double CAPACITY_MULTIPLIER_3380 = 1559.748427672956;
	
	/** 
	 * Initial capacity of the LSS element map.
	 */
	protected static final int INITIAL_LSS_CONTAINER  = 0x10;
	
	/**
	 * For storage of the state of the paths
	 */
	private ESSPathElementCatalogPopulator pathECPopulator = null;
	
	/** 
	 * Set containing the LSSs with an invalid SSID. We will keep track of the ones that have triggered the
	 * log message.
	 */
	private Set<Integer> unconfiguredLsses = Collections.synchronizedSet(new HashSet<Integer>());
	
    /** Maximum number of milliseconds to keep retrying a config return code 92 before it is logged as a warning
     * (default 30 seconds).
     */
    private static final long MAX_RETRY_CONFIG_ERROR = Math.max(0L, CSMConfiguration.get(ESSElementCatalogPopulator.class.getName()+".MAX_RETRY_CONFIG_ERROR", 30000L));   // 30 seconds

    /*
     * The IWNH1037E message is sent at most once for a client that is found
     * disconnected on start-up without a known alive device.
     */
    private boolean sendDeviceDisconnectedMessageOnStartUp = true;

    /** Default constructor */
	public ESSElementCatalogPopulator(BoxManager boxManager)  {
		super(boxManager);
	}
	
	/**
	 * Returns the ESS configuration scheduling interval in seconds.
	 * 
	 * @return Returns 1 hour default refresh interval
	 */
	@Override
	protected final int getSchedulingIntervalSecs() {
		// The default is 60*60 = 3600 seconds; the config.ess.refresh setting overrides it.
		return CSMConfiguration.get("config.ess.refresh", 60*60);
	}
	
	/**
	 * Forces the path populator to refresh, if it has been started.
	 */
	synchronized protected void pathRefresh() {
		if (this.pathECPopulator != null) {
			this.pathECPopulator.refresh();
		}
	}
	
	/**
	 * Stops this thread from running. It can be restarted later.
	 */
	@Override
	synchronized public void stopThread() {
		super.stopThread();
		// The path populator is stopped and the reference is dropped, so
		// startPathElementCatalogPopulator creates a new one after a restart.
		if (this.pathECPopulator != null) {
			this.pathECPopulator.stopThread();
			this.pathECPopulator = null;
		}
	}
	
	/** 
	 * Returns the memory map from the {@link StateMonitor}
	 */
	protected ESSMemoryMap getMemoryMap(HardwareClient client) {
		StateMonitor stateMon = getBoxManager().getStateMonitor();
		// Returns null when the box has no state monitor; retrieveElements treats that as a
		// missing memory map.
		if (stateMon == null) return null;
		
		return (ESSMemoryMap) stateMon.getMemoryMap(client);
	}

	/**
	 * Marks the ESS as dead in the memory map and sends the disconnected event and message.
	 */
	private final void killDevices(ESSMemoryMap memMap, HardwareClient hwClient) {
		boolean hasBitmapAndAlive = false;
		// This name derived from the box name is used only when the map holds no bitmap yet;
		// otherwise the bitmap's ESS name replaces it.
		String boxName = getBoxName();
		String essName = HWLayerUtils.boxNameToESSName(boxName);
		
		int[] connectionCodes = hwClient.getConnectionStates();
		
		// The alive check and the kill happen under the map's lock, so they cannot interleave with
		// updateMemMap, which revives under the same lock. Events and messages are sent after the
		// lock is released.
		synchronized(memMap) {
			ESSConfig essConfig = memMap.getEssBitmap();
			if (essConfig != null) {
				try {
					essName = essConfig.getEssName();
					if (memMap.isDeviceAlive(essName)) {
						memMap.killDevice(essName);
						hasBitmapAndAlive = true;
					}
				} catch (DeviceNotFoundException ex) {
					Log.exception(this, "killDevices()", ex);
				}
			}
		}
		
		if (hasBitmapAndAlive) {
			Element essElem= ESSElementCreator.createEssElement(hwClient, essName);
			// Event 7 replaces 1 when the hardware layer still reports the device as available.
			int event = 1;
            if(hwClient.getHardwareLayer().isDeviceAvailable(essName)) {
                event = 7;
            }
            
			sendDeviceBoxEvent(event, essName, hwClient.getHardwareLocation());
            
			
			Log.message( 
					this, 
					"killDevices()", 
					"IWNH1037E", 
					new String[] {essElem.getElementID(), hwClient.getHardwareLocationAlias() } );
		} else if (this.sendDeviceDisconnectedMessageOnStartUp && 
					connectionCodes[0] != 2 &&
					connectionCodes[1] != 2 )  {  
			// Cleared before sending, so this branch runs at most once per populator instance. It
			// is reached only when no alive device was known and neither connection state is 2.
			this.sendDeviceDisconnectedMessageOnStartUp = false;
			Element essElem = ESSElementCreator.createEssElement(hwClient, essName);
		    int event = 1;
		    if(hwClient.getHardwareLayer().isDeviceAvailable(essName)) {
		        event = 7;
		    }
		    
		    sendDeviceBoxEvent(event, essName, hwClient.getHardwareLocation());
		    
		   
		    Log.message( 
		            this, 
                    "killDevices()", 
                    "IWNH1037E", 
                    new String[] {essElem.getElementID(), hwClient.getHardwareLocationAlias() } );
		}
	}
	
	/**
	 * Returns true if the hardware client is zOS, false otherwise
	 * @param hwClient the hardware client
	 */
	private boolean discoverIfZOS(HardwareClient hwClient) {
		if (hwClient instanceof ZOSHardwareClient) {
			return true;
		} 
		return false;
	}
	
	/**
	 * Creates a String[] containing this ESS's information
	 * @param hwClient : the hardware client that is gathering the ESS information
	 * @param essConfig : the Config object for this ESS
	 * @return a String[] where:
	 * <ul>
	 * <li>String[0] = ESS MachineModel</li>
	 * <li>String[1] = ESS CodeLevel</li>
	 * <li>String[2] = ESS HardwareLocation</li>
	 * <li>String[3] = ESS SequenceNumber</li>
	 * <li>String[4] = ESS HardwareWorldWideNodeName</li>
	 * </ul>
	 */
	private String[] createEssInformation(ESSHardwareClient hwClient, ESSConfig essConfig) {
		String[] essInformation = new String[5];
		essInformation[0] = essConfig.getMachineModel();
		essInformation[1] = hwClient.getEssCodeLevel(essConfig);
        essInformation[2] = hwClient.getHardwareLocation();
		essInformation[3] = essConfig.getSequenceNumber();
		// Long.toString gives a signed decimal, so a WWNN with the top bit set prints as a
		// negative number. This string becomes the ESS nickname.
		essInformation[4] = Long.toString(essConfig.getMachineWWNN());
		return essInformation;
	}
	
	/**
	 * Implements retrieveElements from the abstract base class {@link com.ibm.csm.server.hw.ElementCatalogPopulator}.
	 * For each hardware client of the box the configuration is queried and the elements are created
	 * via the following steps:
	 * <br><br>
	 * <ol>
	 *   <li>1. Check that the memory map is not null and that the client is connected.</li>
	 *   <li>2. Put the ESS element into a HashMap keyed by its element ID. Also add the connected ESS to the ESSMemoryMap.</li>
	 *   <li>3. Create the LSS elements and the volume elements and put them into the HashMap.</li>
	 *   <li>4. Run the volser queries, see {@link VolserManager#performVolserQuery()}.</li>
	 *   <li>5. Update the cached feature codes of the storage system.</li>
	 * </ol>
	 * 
	 * @return a {@link java.util.List} of {@link com.ibm.csm.common.Element}s that were found upon
	 *         discovery of the ESS device.
	 * @throws PopulationException upon detection of an exception that disrupts the flow of any of the 'check' actions, or
	 * 		   when all clients are disconnected.
	 * 
	 */
	@Override
	protected List<Element> retrieveElements() throws PopulationException {
		final String METHOD = "retrieveElements";
		
		// creating a hashMap to make element population easier and returning.
		LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();
		ArrayList<Element> returnedElements = new ArrayList<Element>();
		boolean allDead = true;
		
		// can be stopped in several places
		verifyRunning();
		
		verifyAtLeastOneHardwareClient();
		
		boolean hasZOSConnection = hasZOSConnection();
		boolean hasNonZOSConnection = hasNonZOSConnection();

		//Start overall timer
		long timestamp1_overall = System.currentTimeMillis();
		
		// there can be more than one hardwareClient per box so we need to for each over them
		for (HardwareClient client : getBoxManager().getHardwareClients()) {
			ESSHardwareClient hwClient = (ESSHardwareClient)client;
			boolean isHardwareClientZOS = discoverIfZOS(hwClient);
			
			ESSMemoryMap memMap = getMemoryMap(hwClient);
			// This throws, so a missing memory map for any client aborts the whole population
			// instead of skipping that client.
			verifyMemMapIsNonNull(memMap);
		
			ConfigQueryResult configResult = null; 
			
			// if this verifier fails, we continue to next hwClient
			try {
				verifyConnected(memMap, hwClient);
			} catch(Exception e1) {
				Log.exception(this, METHOD, e1); 
				continue;
			}
			
			
			if (isHardwareClientZOS) {
				// for a zOS hwClient the config is fetched before the path populator is started
				configResult = getConfig(hwClient, this.getRevalidateOption());
			}
			
			
			
			startPathElementCatalogPopulator();
			
			Log.trace(this, METHOD, "(" + hwClient.getHardwareLocation() + ") Querying all elements from the ESS... revalidate: " + this.getRevalidateOption());

			if (!isHardwareClientZOS) {
			    // if it is zOS then we have already gotten config above
				// if it is NOT zOS then we have to get it here
				configResult = getConfig(hwClient, this.getRevalidateOption());
			}
			
			verifyRunning();
			
			checkConfigError(configResult, memMap, hwClient);
			
			// The connection is checked again after the config query. Only both states 0
			// (connected) or both 2 (establishing) keep the client. A mixed pair such as 0 and 2
			// is neither, so the client is skipped. isConnected also logs an error each time it
			// returns false.
			if (isConnected(hwClient) || isEstablishing(hwClient)) {
				allDead = false;
			} else {
				continue;
			}
			
			ESSConfig essConfig = configResult.getEssConfig();
			// isNew must be read before updateMemMap, which adds the device to the map. After that
			// call the ESS is always in the map, so it would never count as new.
			boolean isNew = !memMap.containsDevice(essConfig.getEssName());
			memMap.setEssBitmap(essConfig);
			
			if (isNew) {
                StateMonitor sm = getBoxManager().getStateMonitor();
                if (sm instanceof ESSStateMonitor) {
                    String essName = essConfig.getEssName();
                    // For a newly found ESS, one device event 4 is sent per LSS, and only when the
                    // state monitor is an ESSStateMonitor.
                    for (LSSConfig lssConfig : essConfig.getAllLssConfigs()) {
                        ((ESSStateMonitor)sm).sendDeviceEvent( 4, ESSElementCreator.getLssElementID(essName, lssConfig.getLssNumber()), hwClient.getHardwareLocation());
                    }
                }
			}

			// add the ESS system to the HashMap
			Element essElement = ESSElementCreator.createEssElement(hwClient, essConfig.getEssName());
			setManufacturer(essElement, essConfig);
			boolean deviceAdded = false;
			boolean revived = false;
			
			try {
				// Returns true for both a new and a revived device. checkDeviceAdded looks at
				// isNew first, so the revived flag only matters for an ESS already in the map. If
				// the call throws, revived stays false.
				revived = updateMemMap(memMap, essConfig.getEssName());
			} catch (DeviceNotFoundException ignore) {}
			
			deviceAdded = checkDeviceAdded(
						essElement, hwClient, revived, isNew);	
			
			// The map is keyed by element ID and shared by all clients of the box. A later client
			// that reports the same ESS, LSS or volume replaces the earlier entry. LinkedHashMap
			// keeps the position of the first insertion, so the returned order follows first
			// discovery.
			elements.put(essElement.getElementID(), essElement);
			messageIfDeviceAdded(deviceAdded, essElement, hwClient);

			VolumeRemover aliasRemover = new VolumeRemover(elements);
			
			VolserManager volserMgr = new VolserManager(hwClient, essConfig.getEssName(), aliasRemover);
			
			handleLSSConfig(hwClient, essConfig, elements, deviceAdded, volserMgr);
			
			verifyRunning();
			
			
			// only make an attempt to gather volsers IF we do not have ONLY zOS connections
			boolean onlyZOSConnection = hasZOSConnection && !hasNonZOSConnection;
			// hasZOSConnection and hasNonZOSConnection look at every client of the box, so the
			// volser query is skipped only when all clients are zOS. A failed query throws and
			// discards the elements gathered from all clients so far.
			if (onlyZOSConnection || volserMgr.performVolserQuery()) {
				// nothing more to do when the volser query succeeded or was not needed
			} else {
				Log.warning(this, METHOD, "(" + this.getBoxName() + ") Volser query has failed to successfully run");
				throw new PopulationException("Volser Query Failed");
			}
		
			// update the system feature codes; exceptions are only logged
			try {
				Log.trace(this, METHOD, "update the cached feature codes for storage system " + essConfig.getEssName());
				ESSFeatureCodeService service = 
					(ESSFeatureCodeService)FeatureCodeServiceLocator.getInstance().getFeatureCodeService( essConfig.getEssName() );
				service.updateCachedFeatureCodes();
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
			
			Log.info(this, METHOD, "(" + hwClient.getHardwareLocation() + ") Hardware client has " +
				"completed the gathering of elements for population of the EC: " + ""
				+ ", found=" + elements.size());
		}
			
		if (allDead) {
			// Reached when no client was connected or establishing after its config query,
			// including when every client failed the connection check.
			markAllDead(getBoxName());
			throw new PopulationException("All Clients Disconnected");
		} 

		long timestamp2_overall = System.currentTimeMillis();
		returnedElements.addAll(elements.values());
		
		Log.info(
				this, 
				METHOD, 
				"(" + getBoxName() + ") Box has completed the " +
				"gathering of elements for population of the EC: " + ""
				+ ", Found " + returnedElements.size() + " Elements. " + "runtime=" + (timestamp2_overall - timestamp1_overall));
				
				
		
		return returnedElements;
	}

    private void messageIfDeviceAdded(boolean deviceAdded, Element essElement, ESSHardwareClient hwClient) {
        final String METHOD = "messageIfDeviceAddedAndAccessible";
        if (deviceAdded) {
			Log.message(
					this,
					METHOD, 
					new CmdResult("IWNH1038I", new String[]{essElement.getElementID(), hwClient.getHardwareLocationAlias()}));
		}
    }

    private void verifyMemMapIsNonNull(ESSMemoryMap memMap) throws PopulationException {
        final String METHOD = "verifyMemMapIsNonNull";
		if (memMap == null) {
			Log.error(this, METHOD, "(" + this.getBoxName() + ") Memory Map is null; will try again...");
			throw new PopulationException("Memory Map is null");
		}
    }

    private void verifyAtLeastOneHardwareClient() throws PopulationException {
        if (getBoxManager().getHardwareClients().isEmpty()) {
			throw new PopulationException("No Hardware Clients for this box");
		}
    }

    private boolean hasZOSConnection() {
        for (HardwareClient client : getBoxManager().getHardwareClients()) {
			if ( client instanceof ZOSHardwareClient ){
				return true;
			} 
		}
		return false;
    }
    
    private boolean hasNonZOSConnection() {
        for (HardwareClient client : getBoxManager().getHardwareClients()) {
			if ( ! (client instanceof ZOSHardwareClient) ){
				return true;
			} 
		}
		return false;
    }

    private void verifyRunning() throws PopulationException {
        if (!isRunning()) {
			throw new PopulationException("Not running");
		}
    }

    private void setManufacturer(Element essElement, ESSConfig essConfig) {
        //set the element manufacturer 
		String manufacturer = essConfig.getManufacturer();
		// The comparison is case sensitive; any other value, including "ibm", is stored as "UNK".
		if (!manufacturer.equals("IBM")
				&& !manufacturer.equals("HTC")
				&& !manufacturer.equals("EMC")) {
			manufacturer = "UNK";
		}
		essElement.setManufacturer(manufacturer);
    }

    private void checkConfigError(ConfigQueryResult configResult, ESSMemoryMap memMap, ESSHardwareClient hwClient) throws PopulationException {
        final String METHOD = "checkConfigError";
        if (configResult == null){
			throw new PopulationException("Config is null"); 
		}
		
		// Any nonzero overall return code aborts the whole population, including the clients not
		// yet handled. A failure on one cluster is only logged as a warning before the same throw,
		// and the devices are killed only when both clusters fail. A nonzero overall code with
		// both cluster codes zero throws without any log.
		if (configResult.getReturnCode() != 0) {
			if ( configResult.getReturnCodeCluster0() != 0 
					&& configResult.getReturnCodeCluster1() != 0 ) {
				Log.error(this, METHOD, "(" + this.getBoxName() + ") Error querying for the configuration code");
				killDevices(memMap, hwClient);
				
				throw new PopulationException("Config Query Failed on both clusters");
			} else if ( configResult.getReturnCodeCluster0() != 0 ) {
				Log.warning(this, METHOD, "(" + this.getBoxName() + ") Error querying for the configuration code on Cluster 0");	
			} else if ( configResult.getReturnCodeCluster1() != 0 ) {
				Log.warning(this, METHOD, "(" + this.getBoxName() + ") Error querying for the configuration code on Cluster 1");
			}
			throw new PopulationException("Config Query Failed on one cluster.");
		}
    }

    private void verifyConnected(ESSMemoryMap memMap, ESSHardwareClient hwClient) throws PopulationException {
        if (!isConnected(hwClient)) {
			// kill the devices unless the connection is still being established
			if (!isEstablishing(hwClient)) {
				killDevices(memMap, hwClient);
			}
			throw new PopulationException("Hardware Client + " + hwClient + " is disconnected");
		}
    }

    synchronized private void startPathElementCatalogPopulator() {
        // Created and refreshed only once while running; later runs find it non-null and leave it alone.
        if (this.pathECPopulator == null && isRunning()) {
			this.pathECPopulator = new ESSPathElementCatalogPopulator(getBoxManager());
			this.pathECPopulator.refresh();
		}
    }

    private void handleLSSConfig(ESSHardwareClient hwClient, ESSConfig essConfig, LinkedHashMap<String, Element> returnedElements, boolean deviceAdded, VolserManager volserMgr) {
        final String METHOD = "handleLSSConfig";
            
        Log.debug(this, METHOD, "Checkpoint: Handling LSSs");
        
        Collection<LSSConfig> lssContainer = essConfig.getAllLssConfigs();
        
        for (Iterator<LSSConfig> lssIterator = lssContainer.iterator(); lssIterator.hasNext();) {
            LSSConfig lssConfig = lssIterator.next();
            Element lssElement = ESSElementCreator.createLssElement(hwClient, essConfig.getEssName(), lssConfig.getLssNumber(), lssConfig.getSSID());
            setManufacturer(lssConfig, lssElement);
            
            // unconfiguredLsses is keyed by LSS number only. The invalid SSID error and message
            // are issued once per LSS number until a valid SSID clears the entry again. Only SSIDs
            // above zero are stored in the repository.
            if (lssConfig.getSSID() <= 0) {
            	if (!unconfiguredLsses.contains(lssConfig.getLssNumber())) {
            		Log.error(this, METHOD, 
                            new StringBuffer("(").append(this.getBoxName()).append(") Invalid SSID value of ").append(lssConfig.getSSID()).append(" was returned for the LSS ").append(lssElement.getElementID()).toString());
            		Log.message(this, METHOD, new CmdResult("IWNH1561E", new String[] { lssElement.getElementID() + " (INVALID SSID)", getBoxName() }));
            		unconfiguredLsses.add(lssConfig.getLssNumber());
            	}
            } else {
            	unconfiguredLsses.remove(lssConfig.getLssNumber());
                Repository.element.addOrUpdateSSID(essConfig.getEssName(), lssConfig.getLssNumber(), lssConfig.getSSID());
            }
            
            // The type is derived from the first volume only when createLssElement left it null.
            // An LSS without volumes keeps a null type.
            if (lssElement.getElementType()== null) {
            	lssElement.setElementType(getElementTypeOfLSS(lssConfig));
            }
            
            returnedElements.put(lssElement.getElementID(), lssElement);
            
            // handle the volume config of this LSS
            handleVolumeConfig(essConfig, lssConfig, hwClient, returnedElements, volserMgr.getAliasRemover(), deviceAdded, volserMgr);
            
        }
    }

    private void setManufacturer(LSSConfig lssConfig, Element lssElement) {
        String manufacturer = lssConfig.getManufacturer();
        if(!manufacturer.equals("IBM") && !manufacturer.equals("HTC") && !manufacturer.equals("EMC")) manufacturer = "UNK";
        lssElement.setManufacturer(manufacturer);
    }

    /**
     * @return the element type derived from the first volume of the LSS, or null if the LSS has no volumes
     */
    private String getElementTypeOfLSS(LSSConfig lssConfig) {
        Collection<VolumeConfig> volumeConfigs = lssConfig.getAllVolumeConfigs();
        Iterator<VolumeConfig> volumeConfigsIterator = volumeConfigs.iterator();
        
        if (!volumeConfigsIterator.hasNext()) {
            return null;
        } 
        
        VolumeConfig volConfig = volumeConfigsIterator.next();
        int volType = volConfig.getType();
        int convertedVolType = ESSElementCreator.convertVolumeType(volType);
        return ESSElementCreator.getVolumeTypeString(convertedVolType);
    }

    private void handleVolumeConfig(ESSConfig essConfig, LSSConfig lssConfig, ESSHardwareClient hwClient, LinkedHashMap<String, Element> returnedElements, VolserManager.VolumeAliasNotifier aliasRemover, boolean deviceAdded, VolserManager volserMgr) {
        String METHOD = "handleVolumeConfig";

        Collection<VolumeConfig> volContainer = lssConfig.getAllVolumeConfigs();
        for (VolumeConfig volConfig : volContainer) {
        	//Create an ESS Volume Identification given the information gathered from the hardware client
            ESSVolumeIdentification essVol = createESSVolumeIdentification(essConfig, lssConfig, volConfig);
            
            //Set the volume capacity and capacity unit information and determine if we want to do a Volser query on this volume
            boolean performVolserQuery;
            int volType = volConfig.getType();
            long volCapacity = volConfig.getCapacity();
            String volSer;
            long dataSize;

            // Configuration version 2 and above uses type codes 30 to 33. Anything older is read
            // with the ESS800 codes below, so the same number can mean different things in the two
            // branches.
            if (essConfig.getConfigurationVersion() >= 2)
            {
                volSer = volConfig.getLabel();

            	switch (volType)
            	{
                case 30: //Capacity is already in cylinders
                    performVolserQuery = true;
                    if (!volConfig.isZAttached())
                    {
                        volSer = "undefined";
                    }
                    essVol.setCapacity(volCapacity);
                    essVol.setCapacityUnit("Cyls");
                    break;
                case 31: //Capacity is already in cylinders
                	performVolserQuery = true;
                	if (!volConfig.isZAttached())
                    {
                        volSer = "undefined";
                    }
                    essVol.setCapacity(volCapacity);
                    essVol.setCapacityUnit("Cyls");
                    break;
                case 32: //Set the capacity of the element to bytes from 512 byte blocks
                	// Capacity arrives in 512-byte blocks. For example, 2,097,152 blocks × 512 =
                	// 1,073,741,824 bytes.
                	dataSize = CAPACITY_MULTIPLIER_FB;
                    dataSize *= volCapacity;
                    performVolserQuery = false;
                    essVol.setCapacity(dataSize);
                    essVol.setCapacityUnit("Bytes");
                    break;
                case 33: //Set the capacity of the element to bytes from 520 byte blocks
                	// 520-byte blocks are 512 + 2*4. For example, 1,000 blocks give 520,000 bytes.
                	dataSize = CAPACITY_MULTIPLIER_FB + 2*4;
                	dataSize *= volCapacity;
                    performVolserQuery = false;
                    essVol.setCapacity(dataSize);
                    essVol.setCapacityUnit("Bytes");
                    break;
                default: performVolserQuery = false;
                	essVol.setCapacity(volCapacity);
                    essVol.setCapacityUnit("Unknown");
                    
                    // For this layout the unknown type warning is logged only when the WarnAlias
                    // setting is true; the ESS800 branch below always logs it.
                    if (CSMConfiguration.get(ESSElementCatalogPopulator.class.getName()+".WarnAlias", false)) {
    					Log.warning(
    							this, 
    							METHOD, 
    							"("+ this.getBoxName() + ") Unknown DS data type from storage for volume " + essVol.toString() +  ", dataType=" + volType);
    				}
                	break;
            	}
            }
            else
            {//this is an ess800
                volSer = volConfig.getLabel();
            	switch (volType)
            	{
                case 0: case 1: case 4: //Set the capacity to the element to cylinders
                	performVolserQuery = true;
                	// Long division truncates. A capacity of 5,610,000 gives 3339 cylinders, since
                	// 1680 × 3339 = 5,609,520 and the remainder of 480 is dropped.
                	essVol.setCapacity(volCapacity/CAPACITY_MULTIPLIER_3390);
                    essVol.setCapacityUnit("Cyls");
                    break;
                case 2: case 3: case 5: //Set the element capacity to cylinders
                	performVolserQuery = true;
                	// The double quotient is cast to long, which truncates toward zero.
                	essVol.setCapacity((long)(volCapacity/CAPACITY_MULTIPLIER_3380));
                    essVol.setCapacityUnit("Cyls");
                    break;
                case 6: case 7: case 8:
                case 10: case 11: case 12: case 13: case 14: case 15:
                case 16: case 17: case 18: case 19:
                case 21: case 22: case 23: case 24: //Set the capacity of the element to bytes from 520 byte blocks
                	// Same 520-byte conversion as type 33 of the newer layout.
                	dataSize = CAPACITY_MULTIPLIER_FB + 2*4;
                	dataSize *= volCapacity;
                    performVolserQuery = false;
                    essVol.setCapacity(dataSize);
                    essVol.setCapacityUnit("Bytes");
                    break;
                case 9: //Set the capacity of the element to bytes from 512 byte blocks
                	dataSize = CAPACITY_MULTIPLIER_FB;
                    dataSize *= volCapacity;
                    performVolserQuery = false;
                    essVol.setCapacity(dataSize);
                    essVol.setCapacityUnit("Bytes");
                    break;
                default: performVolserQuery = false;
                	essVol.setCapacity(volCapacity);
                    essVol.setCapacityUnit("Unknown");
                    Log.warning(
							this, 
							METHOD, 
							"("+ this.getBoxName() + ") Unknown ESS800 data type from storage for volume " + essVol.toString() +  ", dataType=" + volType);
                	break;
            	}
            }
            
            // skip volumes of type 25 that report no capacity
            if (volType == 25 && volCapacity <= 0)
            {
                Log.warning(
                        this, 
                        METHOD, 
                        "("+ this.getBoxName() + ") Unknown data type from storage for volume " + essVol.toString() +  " with a zero capacity");
                continue;
            }
            
            // build the element with the volume identification
            Element volumeElement = createVolumeElement(hwClient, essVol, volConfig);
            
            // The two addVolume calls are exclusive on isAliasSetFromStorage, so a volume is
            // queued at most once. Without an alias flag from storage it is always queued; with
            // one, it is queued only when it has no usable label.
            if (performVolserQuery && !volConfig.isAliasSetFromStorage())
            {
            	volserMgr.addVolume(essVol.getLss(), essVol.getVolumeID(), volumeElement);
            }
            // A blank label, or "undefined" in any letter case, is never used as the nickname. For
            // types 30 and 31 the label is forced to "undefined" when the volume is not z
            // attached, so those volumes never take their nickname from the label.
            if (volSer != null && volSer.trim().length()>0 && !volSer.trim().equalsIgnoreCase("undefined")) {
                volumeElement.setNickname(volSer.trim());
			} else if (performVolserQuery && volConfig.isAliasSetFromStorage()) {
                volserMgr.addVolume(essVol.getLss(), essVol.getVolumeID(), volumeElement);
            }
            
            setSpaceEfficient(volumeElement, volConfig);
            
            //The volume may already be in the map; merge the z attached property in that case
            Element oldVolumeElement = returnedElements.get(volumeElement.getElementID());
            // The same volume can arrive more than once, for example from a second client. If
            // either copy is z attached, both end up z attached. The new element then replaces the
            // old one in the map, so its capacity and type are the ones kept.
            if (null != oldVolumeElement) {
            	mergeZAttachedProperty(oldVolumeElement, volumeElement);
            	
            	//The volumeElement values are the ones that are kept
            	if (oldVolumeElement.getCapacity() != volumeElement.getCapacity() || 
            	        oldVolumeElement.getElementType() != volumeElement.getElementType()) {
            	    Log.debug(this, METHOD, "Old capacity " + oldVolumeElement.getCapacity() + " does not " +
            	    		"match new capacity " + volumeElement.getCapacity() + " OR old elementType " + 
            	    		oldVolumeElement.getElementType() + " does not " + "match new elementType " + 
            	    		volumeElement.getElementType() + ". Did config change offline?");
            	}
            }
            
            //Put the element into the elements list, replacing any earlier element for the same volume
            returnedElements.put(volumeElement.getElementID(), volumeElement);
            
            //Volumes marked as alias by the storage are handed to the alias remover
            if (volConfig.isAliasSetFromStorage() && volConfig.isAlias())
            {
                aliasRemover.setVolumeAsAlias(essVol);
                Log.debug(
                        this, 
                        METHOD, "(" + this.getBoxName() + ") Volume is an alias set from storage: " + essVol.toString());
            }
        }
    }

    private ESSVolumeIdentification createESSVolumeIdentification(ESSConfig essConfig, LSSConfig lssConfig, VolumeConfig volConfig) {
        ESSVolumeIdentification essVol = new ESSVolumeIdentification(essConfig.getEssName(),lssConfig.getSSID(),
                                                         lssConfig.getLssNumber(),volConfig.getVolumeNumber());
        int volType = volConfig.getType();
        essVol.setVolumeType(ESSElementCreator.convertVolumeType(volType));
        return essVol;
    }

    private Element createVolumeElement(ESSHardwareClient hwClient, ESSVolumeIdentification essVol, VolumeConfig volConfig) {
        Element volumeElement = ESSElementCreator.createVolumeElement(hwClient, essVol);
        volumeElement.setZAttached(volConfig.isZAttached());
        String manufacturer = volConfig.getManufacturer();
        if(!manufacturer.equals("IBM") && !manufacturer.equals("HTC") && !manufacturer.equals("EMC")) manufacturer = "UNK";
        volumeElement.setManufacturer(manufacturer);
        return volumeElement;
    }

    private void setSpaceEfficient(Element volumeElement, VolumeConfig volConfig) {
        Element.SpaceEfficientType seType = Element.SpaceEfficientType.NO;
        if (volConfig.isTrackSpaceEfficient()) {
            seType = Element.SpaceEfficientType.TSE;
        } else if (volConfig.isExtentSpaceEfficient()) {
            seType = Element.SpaceEfficientType.ESE;
        }
        volumeElement.setSpaceEfficient(seType);
    }

	/**
	 * Update the firstVolumeElement zAttached property by looking for the secondVolumeElement having 
	 * zAttached true. Do the same for the secondVolumeElement so the two elements will be merged.
	 * @param firstVolumeElement
	 * @param secondVolumeElement
	 */
	private void mergeZAttachedProperty(Element firstVolumeElement, Element secondVolumeElement) {
		updateZAttachedProperty(firstVolumeElement, secondVolumeElement);
		updateZAttachedProperty(secondVolumeElement, firstVolumeElement);
	}

	/**
	 * Sets the zAttached property of the old volume to true if the new volume 
	 * is z attached.
	 * Otherwise we leave it alone.
	 * @param oldVolumeElement
	 * @param newVolumeElement
	 */
	private void updateZAttachedProperty(Element oldVolumeElement, Element newVolumeElement) {
		if (newVolumeElement.isZAttached()) {
			oldVolumeElement.setZAttached(true);
		}
	}
	
	/**
	 * Updates the database for the ESS and, for a revived ESS, issues the device added message.
	 * 
	 * @return true if the ESS is new and the device added message needs to be issued
	 */
	private boolean checkDeviceAdded(
							Element essElement, 
							ESSHardwareClient hwClient, 
							boolean isDeviceDeadAndAccessible, 
							boolean isNew) {
		
		final String METHOD = "checkDeviceAdded";
		boolean deviceAdded = false;
		
		// The config comes from the bitmap of the client's memory map, not from the caller, so
		// that bitmap must be set before this is called.
		ESSMemoryMap memMap = (ESSMemoryMap) hwClient.getMemoryMap();
		
		ESSConfig essConfig = memMap.getEssBitmap();
		if (isNew) {
			//If it is a new Element, update the database
			Log.debug(this,  METHOD, "essElementMap does not contain this element. isNew = " + isNew);
			deviceAdded = true;
			addESSInformationToDB(hwClient, essConfig, essElement);
		} else {
			Log.debug(this,  METHOD, "essElementMap contains this element.");
			if (isDeviceDeadAndAccessible) {
				sendDeviceBoxEvent(2, essConfig.getEssName(), hwClient.getHardwareLocation());
				Log.message(
						this,
						METHOD, 
						new CmdResult("IWNH1038I", new String[]{essElement.getElementID(), hwClient.getHardwareLocationAlias()}));
			}
			// update info in the database
			updateDBWithESSInformation(hwClient, essConfig, essElement);
		}
		
		return deviceAdded;
	}

	/**
	 * Check to see if this client is connected to the ESS.
	 * 
	 * @return true if connected and false otherwise.
	 */
	private boolean isConnected(ESSHardwareClient hwClient) {
		// check state to determine if we should proceed
		int[] connectionCodes = hwClient.getConnectionStates();
		if (connectionCodes[0] == 0
				&& connectionCodes[1] == 0) {
			return true;
		} 
			
		Log.error(
				this, 
				"isConnected()", 
				"(" + hwClient.getHardwareLocation() + ") Not connected to the server; unable to populate the EC: " 
				+ "cc[0]=" + connectionCodes[0] + ", cc[1]=" + connectionCodes[1]);

		return false;
	}
	
	/**
	 * Check to see if this client has just started to be established on the ESS.
	 * 
	 * @return true if still establishing and false otherwise.
	 */
	private boolean isEstablishing(ESSHardwareClient hwClient) {
		// check state to determine if we should proceed
		int[] connectionCodes = hwClient.getConnectionStates();
		if (connectionCodes[0] == 2
				&& connectionCodes[1] == 2) {
			return true;
		} 
		
		return false;
	}
        	
	/**
	 * Determines if the ConfigQueryResult reports return code 92 on both clusters.
	 * 
	 * @return true if we could not retrieve the ConfigQueryResult from the hardware client
	 */
	private boolean isConfigurationCallError(ConfigQueryResult configResult) {
		if (configResult == null) {
			return false;
		}

		// Both clusters must report 92. If only one cluster reports 92, the retry loop ends and
		// checkConfigError handles the result as a failed query.
		return configResult.getReturnCodeCluster0() == 92
				&& configResult.getReturnCodeCluster1() == 92;
		
	}
	
	/**
	 * Checks to see if the period of retrying initial config gathering upon a configuration query call error
	 * has expired.
	 * 
	 * @param startTime the time to base the timer off of
	 * @return true if the maximum time period for retrying is up.
	 */
	private boolean hasRetryTimePassed(long startTime) {
		// The check is strict. With the default 30000 and a start of 1,000,000 ms, the time has
		// passed only once the clock exceeds 1,030,000. MAX_RETRY_CONFIG_ERROR is clamped to at
		// least 0, so a negative setting means no grace period.
		return (startTime + MAX_RETRY_CONFIG_ERROR < System.currentTimeMillis());
	}
	
	/**
	 * Call get configuration on the ess.
	 * 
	 * @param hwClient
	 * @return the result of the configuration query
	 */
	private ConfigQueryResult getConfig(ESSHardwareClient hwClient, boolean revalidate) {
		final String METHOD = "getConfig";
		
		//Start config population timer
		long timestamp1 = System.currentTimeMillis();
		long timestamp2 = timestamp1;

		// could get and return null if you fail to get response
		ConfigQueryResult configResult = null; 

		timestamp1 = System.currentTimeMillis();
		
		boolean hasRetriedFinalTime = false;

		// The loop repeats while both clusters return 92. Once MAX_RETRY_CONFIG_ERROR has passed,
		// a warning is logged and one final retry is made before the loop ends.
		// A null result also ends the loop, because isConfigurationCallError treats null as no
		// error.
		do {
			if ( hwClient instanceof ZOSHardwareClient) {
				 configResult = ((ZOSHardwareClient) hwClient).getESSConfigurationNoCache(revalidate);
			} else {
				configResult = hwClient.getEssConfiguration();
			}
			
			timestamp2 = System.currentTimeMillis();

			if (isConfigurationCallError(configResult)) {
				if (!hasRetryTimePassed(timestamp1)) {
					Log.trace(this, METHOD, "Retrying on RC 92");
				} else {
					if (!hasRetriedFinalTime) {
						Log.warning(this, METHOD, "Final retry on RC 92");
						hasRetriedFinalTime = true;
		            } else {
						break;
					}
				}
			} else {
				try{
		           // Data files are collected only for a result that is not a both-cluster 92. Any
		           // failure here is logged and does not change the returned result.
		           hwClient.collectConfigurationDataFiles(configResult.getEssConfig().getMachineType(), configResult.getEssConfig().getSequenceNumber());
				} catch (Exception e) {
					Log.exception(this, METHOD, e);
				}
			}
		} while (isConfigurationCallError(configResult));
		
		if (null != configResult) {
			Log.trace( 
				this, 
				METHOD, 
				"(" + this.getBoxName() + ") Completed Configuration Query with return code: " +
				"returnCode=" + configResult.getReturnCode() +
				", returnCode_0=" + configResult.getReturnCodeCluster0() + 
				", returnCode_1=" + configResult.getReturnCodeCluster1() + ", runtime=" + (timestamp2 - timestamp1));
		} else {
			Log.warning(this, METHOD, "configResult is null");
		}
		
		return configResult;
	}
	
	/**
	 * Calls ESSElementCatalogPopulator#createEssInformation to return an
	 * information string[], and then calls other methods to update ESS information in the database
	 * @param hwClient
	 * @param essConfig
	 * @param essElement
	 */
	private void updateDBWithESSInformation(ESSHardwareClient hwClient, ESSConfig essConfig, Element essElement) {
		String[] essInformation = createEssInformation(hwClient, essConfig);
		essElement.setNickname(essInformation[4]);
		//If the function detects that that code level attribute is an error message, then do not update the DB
		if (essInformation[1].startsWith("Error")) {
			return;
		} else {
			essElement.setElementType(essInformation[1]);
		}
		
		String essName = essConfig.getEssName();
		// The database is written only when the sequence number is not blank.
		if(essConfig.getSequenceNumber() != null && essConfig.getSequenceNumber().trim().length() > 0)
			updateESSSystemInDB(essName, essInformation, hwClient.getHardwareLocation(), essConfig.getManufacturePlant(), essConfig.getManufacturer());
	}
	
	/**
	 * Calls {@link #createEssInformation(ESSHardwareClient, ESSConfig)} to create the ESS information string, adds the information to
	 * the database and sends the box event.
	 * @param hwClient
	 * @param essConfig
	 * @param essElement
	 */
	private void addESSInformationToDB(ESSHardwareClient hwClient, ESSConfig essConfig, Element essElement) {
		
		String[] essInformation = createEssInformation(hwClient, essConfig);
		String essName = essConfig.getEssName();

		// Unlike updateDBWithESSInformation, the code level is used as the type even when it
		// begins with "Error".
		essElement.setElementType(essInformation[1]);
		essElement.setNickname(essInformation[4]);
		// add/update the ESS in the database
		if(essConfig.getSequenceNumber() != null && essConfig.getSequenceNumber().trim().length() > 0)
			addESSSystemToDB(essName, essInformation, hwClient.getHardwareLocation(), essConfig.getManufacturePlant(), essConfig.getManufacturer());
		
		// The box event is sent even when the sequence number was blank and nothing was written to
		// the database.
		sendDeviceBoxEvent(2, essName, hwClient.getHardwareLocation());
	}	

	/**
	 * Update memory map for the ESS: if the ESS was not found then this is a new ESS System, otherwise
	 * this could have been an existing ESS system that needs to be 'shown as alive'  
	 * @param memMap : the ESSMemoryMap currently being updated
	 * @param essName : the name of the ESS System
	 * @throws DeviceNotFoundException
	 * @return the boolean value of isDeviceDeadAndAccessible
	 */
	private boolean updateMemMap(ESSMemoryMap memMap, String essName) throws DeviceNotFoundException {
		
		final String METHOD = "updateMemMap";
		
		Log.debug(this, METHOD, "Going to synchronize on ESSMemoryMap : " + memMap.toString());
		
		//Synchronize on the memory map so that we update it with the accurate information
		synchronized(memMap) {
			if (!memMap.containsDevice(essName)) {
				Log.debug(this, METHOD, "Synchronized on ESSMemoryMap : " + memMap.toString());
				memMap.addDevice(essName);
				memMap.reviveDevice(essName);
				return true;
			} else if (!memMap.isDeviceAlive(essName)) {
				memMap.reviveDevice(essName);
				return true;
			}
		}
		
		Log.debug(this, METHOD, "Out of synchronized block on ESSMemoryMap : " + memMap.toString());
		
		return false;
	}
	
	/**
	 * Sends a box event for the device and records the device name for the hardware location
	 */
	private void sendDeviceBoxEvent(int deviceBoxStatus, String deviceBoxName, String hardwareLocation) {
		((ESSStateMonitor) getBoxManager().getStateMonitor()).sendDeviceEvent( deviceBoxStatus, ESSElementCreator.getEssElementID(deviceBoxName), hardwareLocation);
		((ESSHardwareLayer) getBoxManager().getHardwareLayer()).setDeviceNameForLocation(hardwareLocation, deviceBoxName);		
	}

	/**
	 * Add ESS system to database
	 * @param essSystem system name
	 * @param essInformation String array of information
	 * @param hardwareLocation
	 * @param manufacturePlant
	 */
	private void addESSSystemToDB(String essSystem, String[] essInformation, String hardwareLocation, String manufacturePlant, String manufacturer) {
		// adds essSystem info into db
		((ESSHardwareLayer) getBoxManager().getHardwareLayer()).addESSSystemToDB(hardwareLocation, essSystem, essInformation, manufacturePlant, manufacturer);
	}

	/**
	 * Update ESS system to database
	 * @param essSystem
	 * @param essInformation String array of information
	 * @param hardwareLocation
	 * @param manufacturePlant
	 */
	private void updateESSSystemInDB(String essSystem, String[] essInformation, String hardwareLocation, String manufacturePlant, String manufacturer) {
		ServerMappingHelper.updateESSLocation(essSystem, hardwareLocation, essInformation, manufacturePlant, manufacturer);
	}

	/**
	 * Marks the ESS with the given ID and all its children as not alive in the element catalog.
	 */
	protected void markAllDead(String essElementID) {
		// Does nothing while the element catalog manager is null; errors from the update are only
		// logged.
		if (CSM.getECMgr() != null) {
			// this method sets the life of the super parent and its children to 0
			ElementCatalogResult result = CSM.getECMgr().updateLifeofSuperParentAndChildren(false, essElementID);
			if (result.anyErrorMsgs()) {
				Log.error(this, "killDevices()", "Failed updating life of elements for the ESS " + essElementID + ": " + result);
			}
		}	
    }
	
	protected static class ElementCheckTracker {
		
		/** The list of ESS system elements that were previously configured */
		private Map<String,Element> essElementCheck;
		/** The list of LSS elements that were previously configured */
		private Map<String,Element> lssElementCheck;
		/** The list of Volume elements that were previously configured */
		private Map<String,Element> volumeElementCheck;
		
		public ElementCheckTracker(Map<String,Element> essElementCheck, Map<String,Element> lssElementCheck, Map<String,Element> volumeElementCheck) {
			this.essElementCheck = essElementCheck;
			this.lssElementCheck = lssElementCheck;
			this.volumeElementCheck = volumeElementCheck;
		}
		
		public ElementCheckTracker() {
			// initialize the sizes
			essElementCheck = new HashMap<String, Element>(1);
			lssElementCheck = new HashMap<String, Element>(INITIAL_LSS_CONTAINER);
			// Sized for one ESS, 16 LSSs and 128 × 16 = 2048 volumes.
			volumeElementCheck = new HashMap<String, Element>(128 * INITIAL_LSS_CONTAINER);
		}

		public Map<String, Element> getEssElementCheck() {
			return this.essElementCheck;
		}

		public Map<String, Element> getLssElementCheck() {
			return this.lssElementCheck;
		}

		public Map<String, Element> getVolumeElementCheck() {
			return this.volumeElementCheck;
		}
	}

    /**
	 * Removes alias volumes from the elements and updates the bitmap of the state monitor.
	 */
	class VolumeRemover implements VolserManager.VolumeAliasNotifier {
		LinkedHashMap<String, Element> elements = new LinkedHashMap<String, Element>();
		
		public VolumeRemover(LinkedHashMap<String, Element> elements) {
			// The map is shared with the caller, so removals here change the elements the caller
			// returns.
			this.elements = elements;
		}
		
		/**
		 * Set the volume as an alias, which then sends a message to remove that from the bitmap
		 * 
		 * @param volume
		 */
		@Override
		public void setVolumeAsAlias(ESSVolumeIdentification volume)  {
			final String METHOD = "setVolumeAsAlias";
            
			if (volume == null) {
				Log.error(this, METHOD, "The volume was null when passed into the method");
				return;
			}
			
			String elementID = volume.toString();
			
			// remove the volume from the container of elements
			Element element = elements.remove(elementID);
			if (null == element && CSMConfiguration.get(ESSElementCatalogPopulator.class.getName()+".WarnAlias", false)) {
				Log.warning(this, METHOD, "Element was not removed from the list for volume " + elementID);
			}
			
			// update the bitmap for the alias volume
            
			try {
			    // Throwable is caught, so a failed bitmap update, including a state monitor of
			    // another type, is only logged and never stops population.
			    ESSStateMonitor stateMonitor = (ESSStateMonitor) ESSElementCatalogPopulator.this.getBoxManager().getStateMonitor();
	            if (!stateMonitor.setVolumeAsAlias(volume)) {
	                Log.warning(this, METHOD, "Unable to update the bitmap for the alias volume " + elementID);
	            }
			} catch (Throwable ex) {
                Log.exception(this, METHOD, ex);
            }
		}
	};
	
	/**
	 * Adds or updates the given VolumeConfigs into the element catalog and storage server.
	 * 
	 * @param hwClient the hardware client to use
	 * @param essConfig the config to use
	 * @param lss the lss configuration to use. Note: the lss's volume array will not be used for adding the volumes
	 * @param volumes the volumes to update the element catalog with
	 */
    public void addOrUpdateVolumes(ESSHardwareClient hwClient, ESSConfig essConfig, LSSConfig lss, VolumeConfig[] volumes) {
        final String METHOD = "addOrUpdateVolumes";
        //Create the LSS Element
        Element lssElement = ESSElementCreator.createLssElement(hwClient, essConfig.getEssName(), lss.getLssNumber(), lss.getSSID());
        setManufacturer(lss, lssElement);
        //Check SSID
        if (lss.getSSID() <= 0) {
            if (!unconfiguredLsses.contains(lss.getLssNumber())) {
                Log.error(this, METHOD, 
                        new StringBuffer("(").append(this.getBoxName()).append(") Invalid SSID value of ").append(lss.getSSID()).append(" was returned for the LSS ").append(lssElement.getElementID()).toString());
                Log.message(this, METHOD, new CmdResult("IWNH1561E", new String[] { lssElement.getElementID() + " (INVALID SSID)", getBoxName() }));
                unconfiguredLsses.add(lss.getLssNumber());
            }
        } else {
            unconfiguredLsses.remove(lss.getLssNumber());
        }
        //Set Element Type
        if (lssElement.getElementType()== null) {
            lssElement.setElementType(getElementTypeOfLSS(lss));
        }
        //Create ECUpdate
        List<Element> addedElements = new ArrayList<Element>();
        List<Element> changedElements = new ArrayList<Element>();
        {
            ElementCatalogResult lssRes = CSM.getECMgr().getElement(lssElement.getElementID());
            // An element counts as changed only when the catalog returns an Element for its ID. A
            // failed lookup, no entities or another entity type all make it an addition.
            if (!lssRes.isSuccessful()) {
                addedElements.add(lssElement);
            } else {
                Entity[] lssEntities = lssRes.getEntities();
                if (lssEntities == null || lssEntities.length == 0) {
                    addedElements.add(lssElement);
                } else if (!(lssEntities[0] instanceof Element)) {
                    addedElements.add(lssElement);
                } else {
                    changedElements.add(lssElement);
                }
            }
        }        
        //Update Volumes
        LinkedHashMap<String, Element> returnedElements = new LinkedHashMap<String, Element>();
        VolumeRemover volumeRemover = new VolumeRemover(returnedElements);
        VolserManager volserMgr = new VolserManager(hwClient, essConfig.getEssName(), volumeRemover);
        LSSConfig tempLSSConfig = new LSSConfig(lss.getEssConfig(), lss.getLssNumber(), lss.getSSID(), lss.getLssRank());
        // Only the passed volumes go into the temporary LSS, so lss's own volume list is not
        // added. The LSS type above, however, comes from the first volume of lss.
        for (VolumeConfig volumeConfig : volumes) {
            tempLSSConfig.setVolume(volumeConfig);
        }
        handleVolumeConfig(essConfig, tempLSSConfig, hwClient, returnedElements, volumeRemover, false, volserMgr);
        //ECUpdate for Volumes
        for (Map.Entry<String, Element> entry : returnedElements.entrySet()) {
            String elementID = entry.getKey();
            Element newElement = entry.getValue();
            ElementCatalogResult res = CSM.getECMgr().getElement(elementID);
            if (!res.isSuccessful()) {
                addedElements.add(newElement);
            } else {
                Entity[] entities = res.getEntities();
                if (entities == null || entities.length == 0) {
                    addedElements.add(newElement);
                } else if (!(entities[0] instanceof Element)) {
                    addedElements.add(newElement);
                } else {
                    Element oldElement = (Element) entities[0];
                    //Transfer properties that are not in ESS config
                    newElement.setZAttached(oldElement.isZAttached());
                    changedElements.add(newElement);
                }
            }
        }
        //Volser Query
        volserMgr.performVolserQuery();
        //Final EC update
        updateElementCatalogCommunicator(addedElements, changedElements);
    }

	public void checkForSinglePathCondition() {
		// Does nothing until the first population has created the path populator.
		// Read once: a stop sets the field to null.
		ESSPathElementCatalogPopulator populator = this.pathECPopulator;
		if (populator != null) {
			populator.checkForSinglePathCondition();
		}
	}

	public void refreshPathConfiguration() {
		this.pathECPopulator.refresh();
	}
}
