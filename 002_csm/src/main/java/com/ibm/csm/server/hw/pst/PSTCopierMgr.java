package com.ibm.csm.server.hw.pst;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.pst.PSTCopierSource;
import com.ibm.csm.common.hw.base.pst.PSTCopierXferResult;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSHardwareLayer;
import com.ibm.csm.server.hw.ess.ESSManagerImpl;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionCreateException;
import com.ibm.schryption.SchryptionException;
import com.ibm.storage.ess.et.sldt.DS8KDataXferException;
import com.ibm.storage.ess.et.sldt.SLDTDaemonDeviceManager;
import com.ibm.storage.ess.et.sldt.SLDTDaemonManagerFactory;
import com.ibm.storage.ess.et.sldt.SLDTDaemonService;
import com.ibm.storage.ess.et.sldt.SLDTDaemonXferResultManager;
import com.ibm.storage.ess.et.sldt.entity.DS8KDevice;
import com.ibm.storage.ess.et.sldt.entity.DS8KRelationship;
import com.ibm.storage.ess.et.sldt.entity.DS8KVolumeMapping;
import com.ibm.storage.ess.et.sldt.entity.DS8KXferResult;
import com.ibm.storage.ess.et.sldt.entity.SLDTDaemonXferResult;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <code>PSTCopierMgr</code> attaches the Easy Tier Heat Map Transfer (ETHMT) 
 * API to the CSM server. This class is responsible for translating 
 * the DS8000 configurations stored in the CSM database 
 * into the API format, and, in turn, handling work required 
 * to update the ETHMT package. This will include: adding 
 * devices to ETHMT, adding pairs to ETHMT, starting and 
 * stopping ETHMT data transfer service, and updating ETHMT 
 * data transfer service.
 */
public class PSTCopierMgr implements PSTCopierMgrInterface, Work, CSMComponent {

	private SLDTDaemonService service = null;
	private boolean serviceStarted = false;
	
	
	private static final String PST_SERVICE_ENABLED_SUCCESSFUL = "Easy Tier Heat Map Transfer service was enabled successfully for all sessions.";
	private static final String PST_SERVICE_ENABLED_SUCCESSFUL_AUTOMODE = "Easy Tier Heat Map Transfer service was enabled successfully for all storage systems.";
	private static final String PST_SERVICE_DISABLED_SUCCESSFUL = "Easy Tier Heat Map Transfer service was disabled successfully.";
	private static final String PST_SERVICE_STARTED_SUCCESSFUL = "Easy Tier Heat Map Transfer service was started successfully.";
	private static final String PST_SERVICE_STOPPED_SUCCESSFUL = "Easy Tier Heat Map Transfer service was stopped successfully.";
	private static final String CONNECTED = "Connected";
	private static final String CONNECTING = "Connecting";
	private static final String DISCONNECTED = "Disconnected";
	private static final String INACTIVE = "Inactive";
	private static final String SESSIONS = "sessions";
	private static final String STORAGE_SYSTEMS = "storage systems";
	private static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
			
	//additional service constants
	private static final String SLDT_MAX_STORAGE = "com.ibm.csm.server.hw.pst.PSTCopierMgr.maxStorageNumuber";
	private static final String SLDT_XFER_WINDOW = "com.ibm.csm.server.hw.pst.PSTCopierMgr.xferWin";
	private static final String SLDT_SUPPORT_CHECK = "com.ibm.csm.server.hw.pst.PSTCopierMgr.bypassSupportCheck";
	private static final String ETHMT_CONNECTION_CHECK = "com.ibm.csm.server.hw.pst.PSTCopierMgr.connectionCheck";
	
	private static final String TPCR_DS8K_HEADER = "DS8000:BOX:2107.";
	/**
	 * This is the length of a DSCLI id such as "XYZ.2107-7512345"; only ids of exactly this length
	 * are rewritten to TPCR form.
	 */
	private static final int DSCLI_ID_LENGTH = 16;
	
	private static final int TRANSFER_SUCCESS = 0;
	/**
	 * A last-result code equal to this is reported as IWNH1778E, a time out.
	 */
	private static final int DATA_TRANSFER_TIME_OUT = 300;
	
	private static final int DEFAULT_DELAY_TIME = 0;	
	private static final int DEFAULT_CONNECTION_INTERVAL = 60;//1 hour default
	private static final String RM_SERVER_PROPERTY = "checkPSTCopierStatus";
	/**
	 * In minutes, read through RM_SERVER_PROPERTY by setupPSTCopierStatusCheck.
	 */
	private int DEFAULT_CHECKSTATUS = 1;
	private static final String SEPARATOR = ":";
	
	private long lastConnectionCheckTime = 0;
	
	private static final String ETHMT_FILE_LOC = "/../ethmt/";
	
	/**
	 * Keyed by primary HMC address, piece 1 of the server location; the values are empty strings
	 * and are never read.
	 */
	private Map<String, String> authFailureConnections = new HashMap<String, String>();
	private PSTCopierStatusResult lastStatusResult = null;
	
	/**
	 * Lets only one thread walk the storage systems per update; other threads return the last
	 * status instead.
	 */
	private AtomicBoolean isConnectionCheckInProgress = new AtomicBoolean(false);
	
	private PSTCopierAPI pstAPI = new PSTCopierAPI();

	/**
	 * The lock is static, so it is shared by every instance of this class.
	 */
	private static Object updateLock = new Object();	
	
	private static String PST_DEBUG = "debug.pstcopier";
	private boolean debug =  CSMConfiguration.get(PST_DEBUG, false);
	
	/**
	 * Initialize <code>PSTCopierMgr</code> with the ETHMT data location 
	 * and an initial inactive status for all PST enabled storage systems.
	 * 
	 * @throws CSMException 
	 * @throws ThreadServiceNotFoundException 
	 * 
	 */
	public PSTCopierMgr() throws CSMException, ThreadServiceNotFoundException {

		Log.entry(this, "init");
		
		//set the directory for the ETHMT datafiles
		setupETHMTCopierDataLocation();
		
		//initial status is inactive until status change event is posted
		lastStatusResult = createLastResult(INACTIVE);
		
		Log.exit(this, "init", lastStatusResult);
		
	}

	@Override
	public void startup() {
		
		final String METHOD = "startup";
		
		waitBeforeStartup();
		
		if (isPSTCopierEnabled()) {
			//Enable(start) the Easy Tier service using the saved mode
			try {
				// This goes through the public entry point, so the HardwareMappingPermission check
				// applies at startup too.
				enablePSTCopier(DEFAULT_DELAY_TIME, getMode());
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				
				Log.trace(this, METHOD, "Error starting");
			}
		}
		else {
			
			//add all storage systems even though the service is not enabled
			try {
				migrateAllStorageSystemsToPST();
				
				
				//Set the last status so that we know that PST is shutdown
				lastStatusResult = createLastResult(INACTIVE);
				
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				
				Log.trace(this, METHOD, "Error starting when PST copier not enabled");
			}
			
		}
		
		
		
		
	}
	
	/**
	 * Wait for a configured number of seconds before continuing server startup.
	 */
	private void waitBeforeStartup() {
		
		int waitTimeSeconds = CSMConfiguration.get("csm.server.ehmt.wait.before.startup", 0);
		
		if(waitTimeSeconds > 0) {
			try {
				Log.trace(this, "waitBeforeStartup", "waiting " + waitTimeSeconds + " before starting Easy Tier Heat Map Transfer");
				// The product is computed in int, so settings above 2,147,483 seconds overflow.
				Thread.sleep(waitTimeSeconds * 1000);
			} catch (InterruptedException e) {
				Log.exception(this, "waitBeforeStartup", e);
			}
		}
	}
	

	private void setupPSTCopierStatusCheck() throws ThreadServiceNotFoundException {
		//retrieve the current PST Status check time from CSM config
		int checkPSTCopierStatus = CSMConfiguration.get(RM_SERVER_PROPERTY, DEFAULT_CHECKSTATUS);
		// The property is in minutes; the default 1 gives 60,000 ms. The first run is one period
		// from now, then every period. The long literal keeps large minute counts from overflowing
		// int.
		long checkTimeInMillis = checkPSTCopierStatus * 60000L;
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		schedulerService.schedule(this, System.currentTimeMillis() + checkTimeInMillis, checkTimeInMillis);

		
	}

	
	private void disablePSTCopierStatusCheck() throws ThreadServiceNotFoundException {
		SchedulerService schedulerService = SchedulerService.getScheduler("CSMSEC");
		schedulerService.cancel(this);
	}
	
	
	private void setupETHMTCopierDataLocation() {
		
		final String METHOD = "setupETHMTCopierDataLocation";

		String fileDir = CSMConfiguration.get("log.fileDir", "logs/CSM");
		
		//the ETHMT directory is placed relative to the CSM logging location
		String fileDirForETHMT = fileDir + ETHMT_FILE_LOC;
		
		// The directory sits beside the log directory, e.g. "logs/CSM" gives "logs/CSM/../ethmt/".
		// mkdir creates one level only, so a missing parent falls back to the log directory.
		File file = new File(fileDirForETHMT);

		//If the file could not be made then fall back to logging data in the CSM log directory
		if(!file.exists() && !file.mkdir()) {

			Log.error(this, METHOD, "Couldn't create ETHMT directory - setting ETHMT working dir to: " + fileDir);

			// The NI logging property is left in place on this path.
			SLDTDaemonManagerFactory.setWorkDir(fileDir);
			
		}
		else {
			
			SLDTDaemonManagerFactory.setWorkDir(file.getAbsolutePath());
			
			//clear the NI logging directory property, the work dir set above is used instead
			System.clearProperty("com.ibm.storage.ess.ni.logging.LogDir");
		}
		
	}
	

	public static boolean isEssPSTEnabled(String essName) {
		
		List<ESSServerMapping> essMappingList = ServerMappingHelper.getLocationFromESSName(essName);
		// Only the first mapping for the name is consulted.
		if ( essMappingList.size() > 0 ) {
			return essMappingList.get(0).isAddedToPST();
		}

		return false;
	}
	
	private PSTCopierStatusResult updatePSTCopierStatus() throws CSMException {
		
		String METHOD = "updatePSTCopierStatus";
		
		boolean pstCopierEnabled = isPSTCopierEnabled();
		
		//build the object with the latest state of the copier
		PSTCopierStatusResult cmdResult = new PSTCopierStatusResult();
		cmdResult.setPSTCopierEnabled(pstCopierEnabled);
		cmdResult.setPstCopierMode(getMode());
		
		
    	//Build the PSTCopier MGR and update the status accordingly
		SLDTDaemonXferResultManager xferResultMgr;
		SLDTDaemonManagerFactory factory;
		try {
			factory = pstAPI.getFactory();
			xferResultMgr = pstAPI.getXferResultMgr(factory);
			
		} catch (PSTCopierAPIException e) {
	    	// No sources are added. When work() posts this result, it replaces the stored status.
	    	cmdResult.setMsgKey("IWNH1782E");
	    	return cmdResult;
		}
		
		
        //determine if we are at an interval that will attempt to establish a fresh connection.
		//if this is false then the previous PSTCopier state result is added to the current configuration
		boolean updateConnectionStatus = false;
		if (isPSTCopierEnabled()){
			//only check the connectivity interval if ETHMT is running, we don't want to update connectivity when it's off
			updateConnectionStatus = checkConnectionInterval();
		}
		
		Map<String, PSTCopierSource> currentSources = null;
		
		// lastStatusResult is read under updateLock because postEvent and getPSTCopierStatus
		// replace it under the same lock.
		synchronized(updateLock) {
		
			//if this is our first time through here we need to update no matter what
			if(lastStatusResult == null && isPSTCopierEnabled()) {
				updateConnectionStatus = true;
			}
			//if the copier is disabled no connection update is done
			else if(!isPSTCopierEnabled()) {
				updateConnectionStatus = false;
			}
			
			//if EHMT is running, get the current source info
			else {
				currentSources = lastStatusResult.getPSTSources();
			}
			
		}
		
		Log.trace(this, "updatePSTCopierStatus", "Connection interval check: " + updateConnectionStatus);
		
		// This is re-read on every update so newly added systems appear. A system without a
		// previous source entry is contacted at once, whatever the interval says.
		List<ESSServerMapping> essServers = ServerMappingHelper.getPSTEnabledLocations();
		

		//Set the flag to only allow one thread to perform the update at a time, let all others use the last state result
		if(isConnectionCheckInProgress.compareAndSet(false, true)) {
		  try {
		    
	        // When the copier is disabled, currentSources stays null, but no connection is made:
	        // buildPSTCopierSourceObject reports Inactive for a disabled copier.
	        for (ESSServerMapping essServer:essServers) {
	        	
	        	//If ETHMT is running we might want to use the last state, find it. If it's null and ETHMT is running then we
	        	//still need to build the initial transfer information on startup
	        	PSTCopierSource currentSource = null;
	        	if(currentSources != null) {
	        		currentSource = currentSources.get(essServer.getEssName());
	        	}
	        	
	        	//no previous state for this source, need to reach out to the DS8k
	        	if(currentSource == null) {
	        		cmdResult.addPSTSource(essServer.getEssName(), buildPSTCopierSourceObject(xferResultMgr, essServer, true, null));
	        	}
	        	//check the connection only at its interval, otherwise use the previous state and only update data transfer info
	        	else {
	                cmdResult.addPSTSource(essServer.getEssName(), buildPSTCopierSourceObject(xferResultMgr, essServer, updateConnectionStatus, currentSource));
	        	}

	        }
	        
	        return cmdResult;
		  } finally {
	        
	        isConnectionCheckInProgress.set(false);
		  }

		}
		else { 
		
			//Connection is already being checked, therefore skip making a connection and return the last status
			synchronized(updateLock) {
				return lastStatusResult;
			}
		}
		
	}
	

	/**
	 * Create a status result with all available sources in a single given connection status
	 * @param connectionStatus
	 * @return PSTCopierStatusResult 
	 */
	private PSTCopierStatusResult createLastResult(String connectionStatus) {
		
		//build the object with the state of the copier including all pst enabled sources
		PSTCopierStatusResult result = new PSTCopierStatusResult(); 
		result.setPSTCopierEnabled(isPSTCopierEnabled());
		result.setPstCopierMode(getMode());
		// Every PST-enabled system gets the same status and an empty CmdResult, and no connection
		// is attempted.
		List<ESSServerMapping> essServers = ServerMappingHelper.getPSTEnabledLocations();
		for (ESSServerMapping server : essServers) {
			result.addPSTSource(server.getEssName(), buildCopierSource(server, connectionStatus));
		}

		
		return result;
	}

	
	/**
	 * Method which allows us to observe how often to perform the status update, by a default of 60 minutes.
	 * 
	 */
	private boolean checkConnectionInterval() {

	 
		int connectionInterval = CSMConfiguration.forceGet(ETHMT_CONNECTION_CHECK, DEFAULT_CONNECTION_INTERVAL);
	
		long currentSysTime = System.currentTimeMillis();
		
		// The interval is in minutes; the default 60 gives 60 * 60000 = 3,600,000 ms, so
		// connections are retried at most once per hour.
		long connectionIntervalLong = connectionInterval * 60000L;
	
		//if lastConnectionCheckTime == 0 then this is our first call so update it
		if (lastConnectionCheckTime == 0 || (currentSysTime - connectionIntervalLong >= lastConnectionCheckTime)) {
		
			// Recording the time here means only the call that reaches the boundary gets true.
			// Every call within the next interval gets false.
			lastConnectionCheckTime = currentSysTime;
			return true;
		}
		else {
			return false;
		}
			
	}
	
		
	/**
	 * Post a <code>PSTCopierStatusChangeEvent</code> 
	 * with a result describing any relevant information about the state of 
	 * the <code>PSTCopier</code>.
	 * 
	 * @param cmdResult - result object describing relevant information regarding 
	 * state of <code>PSTCopier</code>
	 */
	private void postEvent(PSTCopierStatusResult cmdResult) {
		
		String METHOD = "postEvent";
		
		synchronized(updateLock) {
		
			//if we have not posted an event yet, or the status has changed we post 
			if(lastStatusResult == null || !lastStatusResult.equals(cmdResult)) {
				
				// The result is stored before posting, so an equal result on the next call is not
				// posted again.
				lastStatusResult = cmdResult;
				
				Log.debug(this, METHOD, "Posting new ETHMT event: " + cmdResult);
		
				EventService.postEvent(new PSTCopierStatusChangeEvent(cmdResult));
				
			}
		}
		
	}
	
	/**
	 * 
	 * @see com.ibm.csm.common.iface.PSTCopierMgrInterface#disablePSTCopier()
	 * 
	 * 
	 */
	public PSTCopierCmdResult disablePSTCopier() throws CSMException {
		
		final String METHOD = "disablePSTCopier";
		Log.entry(this, METHOD);
		
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		
		//Check permissions
		CSMAccessController.checkPermission(new HardwareMappingPermission());;
		
		
		//If not enabled, do nothing and return
		if (!isPSTCopierEnabled()) {
			
			cmdResult.setMsgKey("IWNH1761I");
			
			return cmdResult;
		}
		
		// disableService posts a status while the database flag still reads enabled, and the flag
		// is cleared only after that at setPSTCopierDisabled. If stopping fails, the flag stays
		// enabled.
		if (!disableService(cmdResult)) return cmdResult;
		// Resetting to 0 makes the first status update after the next enable check connections at
		// once.
		lastConnectionCheckTime = 0;
		
		setPSTCopierDisabled();
		
		cmdResult.setMsgKey("IWNH1764I");
		
		Log.exit(this, METHOD);
		
		return cmdResult;
		
	}
	
	@Override
	public void shutdown() {
		
		final String METHOD = "shutdown";

    	PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

		try {
			// This stops the daemon but leaves the database flag untouched, so the next startup
			// enables the copier again with the saved mode.
			disableService(cmdResult);
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
			
			Log.trace(this, METHOD, "Error shutting down service");
		}
		
	}

	/**
	 * @throws CSMException 
	 * @see com.ibm.csm.common.iface.PSTCopierMgrInterface#enablePSTCopier(long, String)
	 * 
	 * 
	 */
	public PSTCopierCmdResult enablePSTCopier(long delayTime, String mode) throws CSMException {
		
		final String METHOD = "enablePSTCopier";
		
		Log.entry(this, METHOD);		

		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

		CSMAccessController.checkPermission(new HardwareMappingPermission());

		//If the service is enabled, we want to return 1760I to alert the user that the service 
		//is already enabled
		if (service != null) {
			// With a service already present, the daemon input is rebuilt but enableService is not
			// called. A different mode passed here is neither configured on the service nor
			// stored.
			updatePSTCopierInput(cmdResult, mode);
			cmdResult.setMsgKey("IWNH1760I");
			return cmdResult;
		}
		
		boolean noSS = false;
		
		updatePSTCopierInput(cmdResult, mode);

		//If there are no storage systems, update the message key to reflect this.  It will be returned along with IWNH1763I
		if (cmdResult.getMsgKey().equals("IWNH1762I")) {
			noSS = true;
		}
		
		// This runs even when no storage system exists, so the enabled flag and mode are stored in
		// the database while the service is left unstarted.
		if (!enableService(cmdResult, mode)) return cmdResult;
		
		//If no Storage Systems exist, give proper warning message
		if (noSS) {
			cmdResult.appendMsg("IWNH1762I", null);
			
			//Post an inactive status since the service is not started
			postEvent(createLastResult("Inactive"));
		}
		//Else we begin running PST service
		else {
			// enableService has already stored the enabled flag, so a start failure leaves the
			// copier recorded as enabled.
			if (!startService(cmdResult)) return cmdResult;
		}
		
		Log.exit(this, METHOD);
		
		return cmdResult;
	}
	
	/**
	 * Prepare the input for all storage systems received from the CSM database.  
	 * If no storage systems are found in the database the result is set to IWNH1762I.
	 * 
	 * @param cmdResult the current command result, at this point blank
	 * @param mode the PST mode
	 * @return <code>true</code> if the input was updated, <code>false</code> otherwise
	 */
	private boolean updatePSTCopierInput(PSTCopierCmdResult cmdResult, String mode) {
		
		String METHOD = "updatePSTCopierInput";
		
		Log.entry(this, METHOD, "mode: " + mode);
		
		// This is re-read on every call so a change to the debug property takes effect without a
		// restart.
		debug = CSMConfiguration.get(PST_DEBUG, false);
		
		
		Map<String, List<DS8KVolumeMapping>> relationshipMap = new HashMap<String, List<DS8KVolumeMapping>>();
		
		List<DS8KRelationship> ds8kRelationships = new ArrayList<DS8KRelationship>();
		
		// addAllDevices sets IWNH1762I only when the database has no mappings at all. An empty
		// list with IWNH1770I means every mapping was non-HMC or failed to build.
		List<DS8KDevice> ds8kDevices = addAllDevices(cmdResult);
		
		//No sense in building relationships/pairs if there are no devices
		
		if (cmdResult.getMsgKey().equals("IWNH1762I") || ds8kDevices.isEmpty()) {
			Log.exit(this, METHOD, cmdResult);
			return false;
		}
		
		
		//Only add pairs/relationships if in manual mode
		if (mode.equals("manual")) {
		
			// In any mode other than "manual", no relationships are built; setConfigParameters
			// turns on auto detect instead.
			if (addPairs(cmdResult, relationshipMap)) {
				
				cmdResult.appendMsg("IWNH1785I", new String[]{});
			
				
			}
			else {
				
				//If not all pairs were successfully added, set to partial success
				cmdResult.appendMsg("IWNH1786W", new String[]{});
				
			}
			
			
			for (Map.Entry<String, List<DS8KVolumeMapping>> entry:relationshipMap.entrySet()) {
				String relKey = entry.getKey();
				
				// Each key was made by buildKey, so it splits back into the source and target
				// device ids.
				addRelationship(cmdResult, ds8kRelationships, parseKeyForSourceID(relKey), parseKeyForTargetID(relKey), entry.getValue());
				
			}
			
			
			
			
		}
		
		try {
			
			// The existing daemon configuration is removed before the devices and relationships
			// are added, so the daemon ends up with what was built from the database on this call.
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
			//Scrub the current configuration
			pstAPI.removeCurrentConfig(devmgr, SLDTDaemonManagerFactory.getWorkDir().toString());
			
			//Add the new devices
			pstAPI.addDevices(devmgr, ds8kDevices);
			
			// Relationships are written through the work directory, not through the device
			// manager.
			if ( ds8kRelationships.size() != 0 ) {
				pstAPI.addRelationships(SLDTDaemonManagerFactory.getWorkDir().toString(), ds8kRelationships);
			}
			
			
		} catch (PSTCopierAPIException e) {
			Log.exception(this, METHOD, e);
			
			cmdResult.setMsgKey("IWNH1782E");
			Log.exit(this, METHOD, cmdResult);
			return false;
		}

		
		Log.exit(this, METHOD, cmdResult);
		
		return true;
		
	}
	
	
	/**
	 * Add all storage systems to PST even though the service is disabled.
	 * 
	 * The service is not started, but only the initial package is created.
	 * 
	 */
    private void migrateAllStorageSystemsToPST() {
    	
    	
    	final String METHOD = "migrateAllStorageSystemsToPST";
    	
    	PSTCopierCmdResult result = new PSTCopierCmdResult();
    	
    	Log.entry(this, METHOD);
    	
		List<DS8KDevice> ds8kDevices = addAllDevices(result);
		
		//Nothing to migrate if there are no devices
		if (result.getMsgKey().equals("IWNH1762I") || ds8kDevices.isEmpty()) {
			Log.exit(this, METHOD, result);
			return; 
		}
	
    	//try to migrate all the devices
		try {
			
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
			// This only pushes devices to the daemon. It creates no relationships or service
			// object and does not touch the enabled flag.
			pstAPI.addDevices(devmgr, ds8kDevices);
						
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			
			result.setMsgKey("IWNH1782E");
		}
    	
    	Log.exit(this, METHOD, result);
		
    }
    
    
	private List<DS8KDevice> addAllDevices(PSTCopierCmdResult cmdResult) {
		
		
		String METHOD = "addAllStorageSystems";
		
		Log.entry(this, "addAllStorageSystems");
		
		debug = CSMConfiguration.get(PST_DEBUG, false);
		
		//Obtain device list from database
		List<ESSServerMapping> essServers = ServerMappingHelper.getAllESSServerMappings(null);

		List<DS8KDevice> ds8kDevices = new ArrayList<DS8KDevice>();

		//If we have no storage systems, return with IWNH1762I
		if (essServers.isEmpty()) {
			cmdResult.setMsgKey("IWNH1762I");
			Log.exit(this, "addAllStorageSystems");
			return ds8kDevices;
		}
		
		for (ESSServerMapping essServerMapping:essServers) {
			
			//Add all devices using an HMC connection to pst
			if (essServerMapping != null) {
				
				//Ignore devices not using HMC connection
				if (!essServerMapping.isESSNIlocation()) {
					if (debug) Log.debug(this, "addAllStorageSystems", "device " + essServerMapping.getEssName() + " was not added as it was not an HMC connection");
					continue;
				}
				
				// Each success also sets the mapping's PST flag in the database.
				if (addDevice(cmdResult, ds8kDevices, essServerMapping)) {
					cmdResult.appendMsg("IWNH1765I", new String[]{essServerMapping.getEssName()});
				}
				else {
					//There was a problem adding the device
					cmdResult.appendMsg("IWNH1784E", new String[]{essServerMapping.getEssName()});
				}
			
			
			}
			
			
		}
		
		// This is set even when every device failed; the failures are carried in the appended
		// IWNH1784E messages.
		cmdResult.setMsgKey("IWNH1770I");
		
		return ds8kDevices;
		
	}

	
	/**
	 * Refresh the PST input for all storage systems received from the CSM database
	 * if PST is enabled.
	 * 
	 * @return the <code>PSTCopierCmdResult</code> with updated message
	 */
	public PSTCopierCmdResult refreshPSTCopier() {
		
		String METHOD = "refreshPSTCopier";
		
		Log.entry(this, "refreshPSTCopier");
		
		//only refresh when PST is enabled
		
		PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();
		
		// When the copier is disabled, updatePSTCopierInput is not called, and nothing is
		// refreshed.
		if(isPSTCopierEnabled() && updatePSTCopierInput(cmdResult, getMode())) {
			
			cmdResult.setMsgKey("IWNH1787I");
			
		}
		
		Log.exit(this, "refreshPSTCopier");
		
		return cmdResult;
		
	}
	

	
	/**
	 * @param elementIDs
	 * @see com.ibm.csm.common.iface.PSTCopierMgrInterface#addStorageSystems(Collection)
	 * 
	 * 
	 */
	public PSTCopierCmdResult addStorageSystems(Collection<String> elementIDs) throws CSMException {
		
		String METHOD = "addStorageSystems";
		
		Log.entry(this, "addStorageSystems");		

        PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

        List<DS8KDevice> ds8kDevices = new ArrayList<DS8KDevice>();
        
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        
		//Add each storage system from the collection of element IDs
		for (String elementID:elementIDs) {
	
			Log.debug(this, "addStorageSystems", "ESS from element id: " + elementID);
			
			String essName = ESSElementHelper.getESSName(elementID);
            List<ESSServerMapping> essServerMapping = ServerMappingHelper.getLocationFromESSName(essName);
			
			if (essServerMapping.isEmpty()) {
				cmdResult.appendMsg("IWNH1630E", new String[]{elementID});
				continue;
			}
			//Ignore devices not using HMC connection
			if (!essServerMapping.get(0).isESSNIlocation()) {
				if (debug) Log.debug(this, "addStorageSystems", "device " + essServerMapping.get(0).getEssName() + " was not added as it was not an HMC connection");
				continue;
			}		
			
			if (essServerMapping.get(0).isAddedToPST()) {
				
				cmdResult.appendMsg("IWNH1783W", new String[]{elementID});

				continue;
			}
			
			// addDevice also marks the mapping as added, so a second call for the same element
			// hits the IWNH1783W branch above.
			if (addDevice(cmdResult, ds8kDevices, essServerMapping.get(0))) {
				cmdResult.appendMsg("IWNH1765I", new String[]{elementID});
			}
		
			
		}

	    try {
	    	
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
			// Devices reach the daemon even when the copier is disabled; only the enable and start
			// below depend on the database flag.
			pstAPI.addDevices(devmgr, ds8kDevices);
		
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}
	    
	    cmdResult.setMsgKey("IWNH1770I");
		
	    String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");
		//If the PST copier service is enabled
		//Start the service
	    if (PSTEnabled.equals("enabled")) {
	    	// enableService does nothing when a service already exists, and startService skips
	    	// when the service is already started.
	    	if (!enableService(cmdResult, getMode())) return cmdResult;
	    	if (!startService(cmdResult)) return cmdResult;
	    }
	    
        Log.message(this, "addStorageSystems", cmdResult);

		Log.exit(this, "addStorageSystems");

        return cmdResult;
	}
	
	/**
	 * @param elementIDs
	 * @see com.ibm.csm.common.iface.PSTCopierMgrInterface#removeStorageSystems(Collection)
	 * 
	 * 
	 */
	public PSTCopierCmdResult removeStorageSystems(Collection<String> elementIDs) throws CSMException {

		String METHOD = "removeStorageSystems";

		Log.entry(this, "removeStorageSystems");		

        PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

        CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		//Build the PST MGR and remove devices
		try {
			
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
	        //Remove each storage system from the collection of element IDs
			for (String elementID:elementIDs) {
	
				Log.trace(this, "removeStorageSystems", "handle: " + elementID);
				
				String essName = ESSElementHelper.getESSName(elementID);
	            List<ESSServerMapping> essServerMapping = ServerMappingHelper.getLocationFromESSName(essName);
				if (essServerMapping.isEmpty()) {
					cmdResult.appendMsg("IWNH1630E", new String[]{elementID});
					continue;
				}
				
				//Checking if the device is already added
				if (!essServerMapping.get(0).isAddedToPST()) {
					
					cmdResult.appendMsg("IWNH1766I", new String[]{elementID});
					
				}
				//Else remove it from the device list
				else {
					// A failure here leaves the loop. Earlier elements are already removed and
					// flagged in the database; later ones are untouched.
					pstAPI.removeDevice(devmgr, buildDSCLIDeviceId(essServerMapping.get(0)));
				}
				
			    // This also runs for elements that were not added, so both IWNH1766I and IWNH1767I
			    // are appended for them.
			    ServerMappingHelper.disablePSTCopier(essServerMapping.get(0).getServerLocation());
				
				cmdResult.appendMsg("IWNH1767I", new String[]{elementID});
			}
		
			
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}
	
		
		cmdResult.setMsgKey("IWNH1771I");
		
	    Log.message(this, "removeStorageSystems", cmdResult);

		Log.exit(this, "removeStorageSystems");
	
	    return cmdResult;
	}
	
	
	/**
	 * Remove the given storage system mappings from PST.
	 * 
	 * @param essServerMappings
	 */
	public PSTCopierCmdResult removeStorageSystems(List<ESSServerMapping> essServerMappings) throws CSMException {

		String METHOD = "removeStorageSystems";

		Log.entry(this, "removeStorageSystems");		

        PSTCopierCmdResult cmdResult = new PSTCopierCmdResult();

        CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		//Build the PST MGR and remove devices
		try {
			
			SLDTDaemonManagerFactory factory = pstAPI.getFactory();
			SLDTDaemonDeviceManager devmgr = pstAPI.getDeviceMgr(factory);
			
	        //Remove each storage system from the list of mappings
			for (ESSServerMapping essServerMapping:essServerMappings) {
	
				Log.trace(this, "removeStorageSystems", "handle: " + essServerMapping.getEssName());
				
				
				//Checking if the device is already added
				if (!essServerMapping.isAddedToPST()) {
					
					cmdResult.appendMsg("IWNH1766I", new String[]{essServerMapping.getEssName()});
					continue;
					
				}
				
				// Unlike the collection overload, mappings not yet added are skipped without
				// touching their database flag.
				pstAPI.removeDevice(devmgr, buildDSCLIDeviceId(essServerMapping));
				
			    ServerMappingHelper.disablePSTCopier(essServerMapping.getServerLocation());
				
				cmdResult.appendMsg("IWNH1767I", new String[]{essServerMapping.getEssName()});
			}
		
			
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return cmdResult;
		}
	
		
		cmdResult.setMsgKey("IWNH1771I");
		
	    Log.message(this, "removeStorageSystems", cmdResult);

		Log.exit(this, "removeStorageSystems");
	
	    return cmdResult;
	}

	
	/**
	 * Check whether or not the session has DS8000 device hardware
	 * 
	 * @param sessName
	 * @return <code>true</code> if the given hardware types contain
	 * DS8000 or ESS, <code>false</code> otherwise
	 */
	private boolean containsDS8000HW(String sessName, String[] hwTypes) {

		// Null entries are ignored, and the match is case-insensitive.
		for (String hwType:hwTypes) {
			if (hwType != null && (hwType.equalsIgnoreCase("DS8000") || hwType.equalsIgnoreCase("ESS"))) return true;
		}
		
		return false;
	
	}
	
    /**
    * Use the role pairs between the active host and the other hosts to find the DS8K device relationships.
    * 
    * Hosts that are not part of a role pair with the active host get a relationship built from the
    * pairs of the sequences each host is part of.
    */
	private ArrayList<HostRelationship> buildHostRelationships(StateMgr sm){
		
		String METHOD = "buildHostRelationships";
		
		ArrayList<HostRelationship> hostRelationships = new ArrayList<HostRelationship>();
		
		String prodRole = sm.getActiveHostLocation();
		// Roles are "H" followed by a site number, e.g. "H1" parses to 1. A non-numeric suffix
		// throws NumberFormatException.
		int prodSite = Integer.valueOf(prodRole.substring(1));
		
		CopyRules rules = sm.getCopyRules();

		//direction would determine which pair mapping is used (A-B, C-A or B-A, A-C)
		ArrayList<String> nonProdHostRoles = new ArrayList<String>();
		ArrayList<String> nonProdHostNotInRolePair = new ArrayList<String>();

		
		for(String role: sm.getCopyRules().getRoles()){
			
			if(role.startsWith("H") && !role.equals(prodRole)){
				nonProdHostRoles.add(role);
			}
			
		}
		
		for(String nonProdHostRole: nonProdHostRoles){
			
			boolean dir = true;
			
			int nonProdSite = Integer.valueOf(nonProdHostRole.substring(1));
			
			// dir is false when the active host has the higher site number, e.g. active H2 with
			// H1. addPairs then swaps source and target.
			if(prodSite > nonProdSite){
				dir = false;
			}
			
			String source = prodRole;
			String target = nonProdHostRole;
			
			// This tries "H1-H2" first, then "H2-H1". dir comes from the site numbers, not from
			// which name matched.
			String seqName = source +"-"+target;
			
			Sequence seq = rules.getSequence(seqName);
			
			if(seq == null){
				
				//flip direction in case the source/target config is different
				source = nonProdHostRole;
				target = prodRole;
			
				seqName = source +"-"+target;
				
				seq = rules.getSequence(seqName);
				
				if(seq == null){		
					//host is not included in a role pair yet.. will need to manufacture one
					
					nonProdHostNotInRolePair.add(nonProdHostRole);
					
					continue;
				}
			}
			
			hostRelationships.add(new HostRelationship(source, target, Repository.pair.findPairsBySequence(seqName, sm.getSessionName()), dir));
			
		}
		
		if(!nonProdHostNotInRolePair.isEmpty()){
			
			// Hosts with no direct sequence to the active host are linked through copysets. A pair
			// from a sequence holding the active host is matched with the pair of the same copyset
			// ID from a sequence holding the other host.
			boolean prodInSourceOfSeq = true;
			
			// Source roles are searched first; the first match in the map's iteration order wins.
			String findProdSeq = findSeqNameWithHostInSource(rules, prodRole);
			
			if(findProdSeq == null){
				findProdSeq = findSeqNameWithHostInTarget(rules, prodRole);
				prodInSourceOfSeq = false;
			}
			
			Log.trace(this, METHOD, "findProdSeq: " +findProdSeq + " prodInSourceOfSeq: " + prodInSourceOfSeq);
			
			for(String nonProdHost: nonProdHostNotInRolePair){
				
				ArrayList<PairLocal> prodAndNonProdPairs = new ArrayList<PairLocal>();
				
				boolean nonProdInSourceOfSeq = true;
				
				String findNonProdSeq = findSeqNameWithHostInSource(rules, nonProdHost);
				
				if(findNonProdSeq == null){
					findNonProdSeq = findSeqNameWithHostInTarget(rules, nonProdHost);
					nonProdInSourceOfSeq = false;
				}
				
				Log.trace(this, METHOD, "findNonProdSeq: " +findNonProdSeq + " nonProdInSourceOfSeq: " + nonProdInSourceOfSeq);
				
				Collection<PairLocal> prodPairs = Repository.pair.findPairsBySequence(findProdSeq, sm.getSessionName());
				
				for(PairLocal prodPair: prodPairs){
					
					prodPair.getCopysetID();
					
					PairLocal nonProdPair = Repository.pair.findPairByCopsetIDAndSequence(sm.getSessionName(), prodPair.getCopysetID(), findNonProdSeq);
					
					if(nonProdPair != null){
						
						String sourceID = null;
						String targetID = null;
						
						// The source volume comes from the active host's side of its pair, and the
						// target from the other host's side of its pair.
						if(prodInSourceOfSeq){
							sourceID = prodPair.getSourceID();
						}else{
							sourceID = prodPair.getTargetID();
						}
						
						if(nonProdInSourceOfSeq){
							targetID = nonProdPair.getSourceID();
						}else{
							targetID = nonProdPair.getTargetID();
						}
						
						if(sourceID != null && targetID != null){
							
							Log.trace(this, METHOD, "building pair with source " + sourceID + " and target "+targetID + " for rolePair "+ prodRole + "-"+nonProdHost);
							
							// The pair ID is sourceID+targetID and the sequence name is the role
							// pair, e.g. "H1-H3". The state is "Defined" so addPairs does not skip
							// it as Target Available.
							PairLocal p = new PairLocal(sourceID, targetID, sourceID+targetID, sm.getSessionName(), prodRole + "-"+nonProdHost);
							p.setState("Defined");
							prodAndNonProdPairs.add(p);
							
						}
						
					}
					
				}
				
				if(!prodAndNonProdPairs.isEmpty()){
					// direction is true because these pairs were built from the active host to the
					// other host.
					hostRelationships.add(new HostRelationship(prodRole, nonProdHost, prodAndNonProdPairs, true));
				}
				
			}
			
		}
		
		return hostRelationships;
	}

    /**
     * This returns the first sequence, in map iteration order, whose source role matches, or null
     * if none does.
     */
    private String findSeqNameWithHostInSource(CopyRules rules, String hostName){
		for(Sequence seq: rules.getSequences().values()){

			if(seq.getSourceRole().equals(hostName)){
				return seq.getName();
			}
		}

		return null;
    }

    
    private String findSeqNameWithHostInTarget(CopyRules rules, String hostName){
    	
		for(Sequence seq: rules.getSequences().values()){

			if(seq.getTargetRole().equals(hostName)){
				return seq.getName();
			}
		}
    	
		return null;
    }
    
    /**
     * This holds one role pair's volume pairs; a false direction tells addPairs to swap source and
     * target.
     */
    private class HostRelationship{
    	
    	String sourceRole = null;
    	String targetRole = null;
    	Collection<PairLocal> pairList = null;
    	boolean direction = true;
    	
    	
    	HostRelationship(String sourceRole, String targetRole, Collection<PairLocal> pairList, boolean direction){
    		this.sourceRole = sourceRole;
    		this.targetRole = targetRole;
    		this.pairList = pairList;
    		this.direction = direction;
    	}

    }

	/**
	 * Build the volume mappings of the pairs of all DS8000 sessions, keyed by source and target device. 
	 * 
	 * @param cmdResult - result object describing relevant information regarding
	 * @param relMap - map of relationship key to volume mappings to fill
	 * @return <code>Boolean</code> value telling whether or not all preexisting pairs were added to PSTCopierService.
	 */	
	private boolean addPairs(PSTCopierCmdResult cmdResult, Map<String, List<DS8KVolumeMapping>> relMap) {

		String METHOD = "addPairs";
		
		Log.entry(this, "addPairs", "Manual mode enabled");
		
		boolean allPairsAdded = true;
		
		CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		try {
			SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
		
			//Add each pair for each DS8000 session
			for (StateMgr sm:sessionMgr.getSessionStateMgrs()) {

				//Checking for whether or not the session is DS8000 and 
				//whether it is worth attempting to create pairs for this session.  If not, continue.
				if (sm.getState().equals("Defined") ||
					sm.getState().equals("Target Available") ||
					!containsDS8000HW(sm.getSessionName(), sm.getHwTypes())) {
					if (debug) Log.debug(this, "addPairs", "skipping pair configuration for session " + sm.getSessionName());
					continue;
				}

				// There is one relationship for each non-active host that has pairs.
				for(HostRelationship hostRelationship : buildHostRelationships(sm)){
				
					for (PairLocal pair:hostRelationship.pairList) {
					
						//Check whether or not the pair is in the 
						//'Target Available' state.  If yes, skip it
						if (! pair.getState().equals("Target Available")) {
						
							try {
								if(debug) Log.debug(this, "addPairs", "adding pairs " + pair.getSourceID() +"-" + pair.getTargetID()  +" for session "+ sm.getSessionName() +", sequence " + pair.getSequenceName()+ " in direction "+ hostRelationship.direction);


								ESSVolumeIdentification sID = new ESSVolumeIdentification(pair.getSourceID());
								ESSVolumeIdentification tID = new ESSVolumeIdentification( pair.getTargetID());

								List<ESSServerMapping> sourceServerMapping = ServerMappingHelper.getLocationFromESSName(sID.getBoxName());
								List<ESSServerMapping> targetServerMapping = ServerMappingHelper.getLocationFromESSName(tID.getBoxName());
							
								if (!sourceServerMapping.isEmpty() && !targetServerMapping.isEmpty()) {
									String sourceBoxID = null;
									String targetBoxID = null;
									String sourceVolID = null;
									String targetVolID = null;

									// Boxes and volumes are swapped together so each mapping stays
									// consistent.
									if(hostRelationship.direction){
										
										sourceBoxID = buildDSCLIDeviceId(sourceServerMapping.get(0));
										targetBoxID = buildDSCLIDeviceId(targetServerMapping.get(0));
										
										sourceVolID = getVolumeId(pair.getSourceID());
										targetVolID = getVolumeId(pair.getTargetID());
										
									}else{
										
										sourceBoxID = buildDSCLIDeviceId(targetServerMapping.get(0));
										targetBoxID = buildDSCLIDeviceId(sourceServerMapping.get(0));
										
										sourceVolID = getVolumeId(pair.getTargetID());
										targetVolID = getVolumeId(pair.getSourceID());
										
									}

									// Mappings are grouped per box pair, e.g.
									// "XYZ.2107-7512345:XYZ.2107-7567890", so each box pair
									// becomes one DS8KRelationship.
									String relationshipKey = buildKey(sourceBoxID, targetBoxID);
									
									List<DS8KVolumeMapping> volumeMappings = relMap.get(relationshipKey);
									if(volumeMappings == null){
										volumeMappings = new ArrayList<DS8KVolumeMapping>();
									}
									
									volumeMappings.add(pstAPI.buildDS8KVolumeMapping(sourceVolID,targetVolID));
						
									relMap.put(relationshipKey, volumeMappings);
									

								} else {

									if (sourceServerMapping.isEmpty()) {
										cmdResult.appendMsg("IWNH1630E", new String[]{sID.getBoxName()});
										allPairsAdded = false;
									}
									if (targetServerMapping.isEmpty()) {
										cmdResult.appendMsg("IWNH1630E", new String[]{tID.getBoxName()});
										allPairsAdded = false;
									}
								}
							} catch (PSTCopierAPIException | VolumeBuildException e) {
								Log.trace(this, METHOD, "Exception encountered adding pair. Moving on to next pair.");
								Log.exception(this, METHOD, e);
								allPairsAdded = false;
							}//catch
						}//if Target Available
					}
				}
			}
		} catch (Exception e) {
			// An unexpected exception here ends processing of every remaining session, not only
			// the current pair.
			Log.exception(this, METHOD, e);
			allPairsAdded = false;
		}
		
		return allPairsAdded;
		
	}
	
	/**
	 * Store the PST copier as enabled with the given mode in the database.
	 */
	private void setPSTCopierEnabled(String mode) throws CSMException { 
		SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
		try {
			sessionDBCmdHandler.enablePSTCopier(mode);
		} catch (CSMDBException e) {
			throw new CSMException(e);
		}
		finally {
			try {
				sessionDBCmdHandler.close();
			} catch (CSMDBException e){
				Log.exception(this, "setPSTCopierEnabled", e);
			}
		}
	}

	/**
	 * Store the PST copier as disabled in the database.
	 */
	private void setPSTCopierDisabled() throws CSMException { 
		SessionDBCmdHandler sessionDBCmdHandler = new SessionDBCmdHandler();
		try {
			sessionDBCmdHandler.disablePSTCopier();
		} catch (CSMDBException e) {
			throw new CSMException(e);
		}
		finally {
			try {
				sessionDBCmdHandler.close();
			} catch (CSMDBException e){
				Log.exception(this, "setPSTCopierDisabled", e);
			}
		}
	}
	
	/**
	 * Create and configure the service if it does not exist yet.
	 * 
	 * @return <code>false</code> if the service could not be created
	 * @throws CSMException 
	 */
	private boolean enableService(PSTCopierCmdResult cmdResult, String mode) throws CSMException {
		
		String METHOD = "enableService";
		Log.entry(this, "enableService", "mode: " + mode);
		
		if (service == null) {
			
			try {
				// The database flag, mode and service parameters are written only when the service
				// object is first created; the call does nothing once a service exists.
				service = pstAPI.getService();
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[]{"new SLDTDaemonService()"});
				Log.message(this, "enableService", cmdResult);
				Log.exit(this, "enableService", false);
				return false;
			}			
			
			//set the additional service parameters based on CSM configuration
			setConfigParameters(service, mode);
			
			//Update PSTCopierService enabled in database
			setPSTCopierEnabled(mode);
			
			cmdResult.setMsgKey("IWNH1763I");
			if(mode.equals("manual")){
				cmdResult.setInserts(new String[]{SESSIONS});
				Log.trace(PSTCopierMgr.class, "enableService", PST_SERVICE_ENABLED_SUCCESSFUL);
			}
			else{
				cmdResult.setInserts(new String[]{STORAGE_SYSTEMS});
				Log.trace(PSTCopierMgr.class, "enableService", PST_SERVICE_ENABLED_SUCCESSFUL_AUTOMODE);
			}
			Log.message(this, "enableService", cmdResult);
			
		}
		
		Log.exit(this, "enableService", true);
		
		return true;
	}
	
	private void setConfigParameters(SLDTDaemonService service, String mode) {
		
		String METHOD = "setConfigParameters";
		
		if(service == null) {
		 return;
		}
		
		//only pass the max storage number to the service when it is configured
		boolean isMaxSet = CSMConfiguration.isSet(SLDT_MAX_STORAGE);
		// The service keeps its own values unless the property is set; the defaults apply only
		// when the set value cannot be read.
		if(isMaxSet) {
			
			int maxNumber = CSMConfiguration.get(SLDT_MAX_STORAGE, 30);
			service.setMaxNumber(maxNumber);
		}
		
		boolean isXferWinSet = CSMConfiguration.isSet(SLDT_XFER_WINDOW);
		if(isXferWinSet) {
			
			int xferWin = CSMConfiguration.get(SLDT_XFER_WINDOW, 720);
			service.setDataXferWin(xferWin);
			
		}
		
		

		boolean ignoreSupportLevel = CSMConfiguration.get(SLDT_SUPPORT_CHECK, false);
		
		service.setIgnorePstSupport(ignoreSupportLevel);
		
		// Any mode other than exactly "manual" turns on auto detect.
		if(mode.equals("manual")) {
			Log.trace(this, METHOD, "setting service to manual mode");
			
			service.setAutoDetect(false);
		}
		else {
			Log.trace(this, METHOD, "setting service to auto detect mode");
			service.setAutoDetect(true);
			
		}
		
	}
	
	/**
	 * Stop the service, cancel the status check and post the latest status.
	 * 
	 * @return <code>false</code> if the service could not be stopped
	 * @throws CSMException 
	 */
	private boolean disableService(PSTCopierCmdResult cmdResult) throws CSMException {

		String METHOD = "disableService";
		
		//If the service has been started, stop it
		if (!stopService(cmdResult)) return false;

		//Destroy the SLDTDaemonService object
		service = null;
		
		//We must explicitly disable this otherwise this status check will still be running
		try {
			disablePSTCopierStatusCheck();
			
			Log.trace(this, "disableService", PST_SERVICE_DISABLED_SUCCESSFUL);
			
			cmdResult.setMsgKey("IWNH1764I");
			
		} catch (ThreadServiceNotFoundException e) {
			Log.exception(this, "disableService", e);
			cmdResult.setMsgKey("IWNH1782E");
		}
		
		//post the updated info
		postEvent(updatePSTCopierStatus());
		//lastConnectionCheckTime is reset so the next enable checks the connection right away
		lastConnectionCheckTime = 0;
		
		Log.message(this, "disableService", cmdResult);

		return true;
	}

	
	/**
	 * Start the service if it has not been started yet and schedule the status check.
	 * 
	 * @throws CSMException 
	 */
	private boolean startService(PSTCopierCmdResult cmdResult) throws CSMException {
		//If the service has not been started, then start it
		String METHOD = "startService";

		if (!serviceStarted) {						

			try {
				pstAPI.startService(service);
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[]{"SLDTDaemon.run(service)"});
				Log.message(this, "startService", new PSTCopierCmdResult("IWNH1782E", new String[]{"SLDTDaemon.run(service)"}));
				return false;
			}
			
			//Showing that the PSTCopier service is now connecting
			postEvent(createLastResult(CONNECTING));
			
			serviceStarted = true;

			//post event with latest PST state with target counts, last transfer data
			postEvent(updatePSTCopierStatus());
			
			try {
				// The check is scheduled only after a successful start. A scheduler failure leaves
				// the daemon running with no periodic status check.
				setupPSTCopierStatusCheck();
				
				cmdResult.setMsgKey("IWNH1768I");
				
				Log.trace(this, "startService", PST_SERVICE_STARTED_SUCCESSFUL);

				Log.message(this, "startService", new PSTCopierCmdResult("IWNH1768I", new String[0]));
				return true;
			} catch (ThreadServiceNotFoundException tsnf) {
				Log.exception(this, "startService", tsnf);
				cmdResult.setMsgKey("IWNH1782E");
				Log.message(this, "startService", new PSTCopierCmdResult("IWNH1782E", new String[0]));
				return false;
			}
			
			
		}
		
		return true;
	}

	
	
	/**
	 * Stop the service if it has been started.
	 * 
	 * @return <code>false</code> if the service could not be stopped
	 * @throws CSMException 
	 */
	private boolean stopService(PSTCopierCmdResult cmdResult) throws CSMException {
		
		//If the service has been started, then stop it
		String METHOD = "stopService";

		if (serviceStarted) {

			try {
				pstAPI.stopService(service);
			} catch (PSTCopierAPIException e) {
				cmdResult.setMsgKey("IWNH1782E");
				cmdResult.setInserts(new String[]{"SLDTDaemon.stop(service)"});
				Log.message(this, "stopService", cmdResult);
				return false;
			}
			
			// The flag stays true when stopping fails, so a later disable or shutdown tries the
			// stop again.
			serviceStarted = false;
		
			Log.trace(this, "stopService", PST_SERVICE_STOPPED_SUCCESSFUL);

			cmdResult.setMsgKey("IWNH1769I");

			Log.message(this, "stopService", cmdResult);
			
		}
			
		return true;
	}
	
	private ServerLocationMapping getServerLocation(ESSServerMapping essServerMapping) {
		String[] serverLocationParts = essServerMapping.getServerLocation().split(SEPARATOR);
		String mainHMC = serverLocationParts[1];
		String secondaryHMC = serverLocationParts[2];
		
		return ServerMappingHelper.getServerLocation(
				ESSManagerImpl.buildHmcServerLocationString(mainHMC,
						                                       secondaryHMC));
		
	}
	
	/*
	 * takes the input and makes it match tpcr format
	 * if the input is not tpcr format we will hit default
	 */
	private String dscliFormatToTpcrFormat(String systemName) {
		
		if(systemName.length() == DSCLI_ID_LENGTH) {
		    
			// Example: "XYZ.2107-7512345" has 16 characters, and index 11 skips "XYZ.2107-75",
			// giving "DS8000:BOX:2107.12345". Ids of any other length pass through unchanged.
			return TPCR_DS8K_HEADER + systemName.substring(11);
		}
		else {
			return systemName;
		}
	}

	/**
	 * Return the serial number part of the given full ess ID string name
	 * @param essName the full ess ID <code>String</code> name to be portioned
	 * @return the serial number part of essName for the storage device
	 */
	private String getSerialNumber(String essName) {
		// essName must contain a dot, otherwise index 1 throws ArrayIndexOutOfBoundsException.
		// Example: "2107.12345" gives "12345".
		return essName.split("\\.")[1];
	}

	/**
	 * Return the device-type part of the given full ess ID string name
	 * @param essName the full ess ID <code>String</code> name to be portioned
	 * @return the device type part of essName for the storage device
	 */
	private String getDeviceType(String essName) {
		// For "2107.12345" this gives "2107"; a name without a dot is returned whole.
		return essName.split("\\.")[0];
	}
	
	/**
     * Adds the the configured device for PST copier replication of Easy Tier telemetry.
     * 
	 * @param cmdResult - result object describing relevant information regarding 
	 * the validated <code>DS8KDevice</code> representation of the original
	 * <code>ESSServerMapping</code>.
     * 
	 * @param ds8kDevices - list of validated devices
     * 
	 * @param essServerMapping - mapping of device type for device
     * 
     * @return true if the device was successfully added.
	 */
	private boolean addDevice(PSTCopierCmdResult cmdResult, List<DS8KDevice> ds8kDevices, ESSServerMapping essServerMapping) {
		
    	String METHOD = "addDevice";
		
		ServerLocationMapping serverLocationMapping = getServerLocation(essServerMapping);

		String serverLocation =  essServerMapping.getServerLocation();
		//Invalid parsing where one part isn't available
		String[] serverLocationPieces = serverLocation.split(":");
		// Piece 0 is empty because the location starts with ':'. String.split drops trailing empty
		// strings, so a length of 4 also needs a non-empty fourth piece.
		if(serverLocationPieces.length != 4) {
			cmdResult.appendMsg("IWNH1782E", new String[]{});
			return false;
		}
		
		//Index 0 is blank from beginning of string from split method
		String primaryHmcIP = serverLocationPieces[1];
		String secondaryHmcIP = serverLocationPieces[2];
		
		DS8KDevice ds8kDevice = null;
		try {
			// decryptPassword returns null when it cannot decrypt, and the device is then built
			// with that value.
			ds8kDevice = pstAPI.buildDS8KDevice(
					serverLocationMapping.getUsernameCluster0(), decryptPassword(serverLocationMapping.getPasswordCluster0()),
					primaryHmcIP, secondaryHmcIP, buildDSCLIDeviceId(essServerMapping));
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			cmdResult.setMsgKey("IWNH1782E");
			Log.message(this, "addDevice", cmdResult);
			return false;
		}
		
		Log.debug(this, "addDevice", "Device added: " + ds8kDevice.getDeviceId());

		ds8kDevices.add(ds8kDevice);
		
        // This sets the database flag read by isAddedToPST, and only after the device was built.
        // addStorageSystems then treats the system as already added.
        ServerMappingHelper.enablePSTCopier(essServerMapping.getServerLocation());
		
		return true;
		
	}
	
    /**
     * Adds a relationship between the source and target device with the given volume mappings.
     * 
	 * @param cmdResult - result object describing relevant information regarding 
	 * the relationship.
     * 
	 * @param relationships - list of built relationships
     * 
	 * @param sourceID - source device id
     * 
	 * @param targetID - target device id
     * 
	 * @param volumes - volume mappings of the relationship
     * 
     * @return true if the relationship was successfully added.
	 */
	private boolean addRelationship(PSTCopierCmdResult cmdResult, List<DS8KRelationship> relationships, String sourceID, String targetID, List<DS8KVolumeMapping> volumes) {
		
		
		String METHOD = "addRelationship";
		
		DS8KRelationship ds8kRelationship = null;
		try {
			ds8kRelationship = pstAPI.buildDS8KRelationship(sourceID, targetID, volumes);
		} catch (PSTCopierAPIException e) {
			cmdResult.appendMsg("IWNH1782E", new String[]{});
			Log.message(this, "addRelationship", cmdResult);
			return false;
		}

		Log.debug(this, "addRelationship", "Relationship added for source: " + sourceID + " and target: " + targetID);

		relationships.add(ds8kRelationship);
		
		return true;
		
	}

	/**
	 * CSM keeps the manufactory name and device type separately in
	 * the database.  This function builds an id useable by the DSCLI.
	 * 
	 * @param essServerMapping key information regarding the location of a
	 *                         storage device and machine-type/serial number
	 *                         
	 * @return DS8K specific device id in the form of MANUFACTURER.TYPE-PLANTSERIAL
	 */
	private String buildDSCLIDeviceId(ESSServerMapping essServerMapping) {
		
		// Example: manufacturer "XYZ ", essName "2107.12345" and plant "75" give
		// "XYZ.2107-7512345". Only manufacturer and plant are trimmed.
		String devId = essServerMapping.getManufacturer().trim() +
				"." + getDeviceType(essServerMapping.getEssName()) + "-" + 
				essServerMapping.getManufacturePlant().trim() +
				getSerialNumber(essServerMapping.getEssName());
		
		if (debug) Log.debug(this, "buildDSCLIDeviceId()", "Dev id: " + devId);
		
		return devId;
	}
	
	/**
	 * Return the part of the volume id after "VOL:".
	 * 
	 * @param id the volume id <code>String</code>
	 * @return only the value part of the id
	 */
	private String getVolumeId(String id) {
		
		// The id must contain "VOL:", or tokens[1] throws. Only the text between the first and any
		// second "VOL:" is returned, e.g. "X:VOL:0100" gives "0100".
		String[] tokens = id.split("VOL:");
		
		if (debug) Log.debug(this, "buildVolumeId()", "Vol id: " + tokens[1]);
		
		return tokens[1];
		
	}
	
	/*
	 * Manufacture a relationship key
	 */
	private String buildKey(String sourceID, String targetID){
		
		// Device ids must not contain ':', since parseKeyForSourceID and parseKeyForTargetID split
		// on it and take tokens 0 and 1.
		return sourceID+":"+targetID;
	
	}
	
	/*
	 * parse a built relationship key
	 */
	private String parseKeyForSourceID(String key){
		
		String[] tokens = key.split(":");
		
		return tokens[0];
	
	}
	
	/*
	 * parse a built relationship key
	 */
	private String parseKeyForTargetID(String key){
		
		String[] tokens = key.split(":");
		
		return tokens[1];
		
	}
	
	/**
	 * @return <code>true</code> if the PST copier is enabled in the database
	 */
	private boolean isPSTCopierEnabled() {
		//Check the database if pst_copier enabled is true
    	String PSTEnabled = SessionDBCmdHandler.findPropertySetting("pst_copier");
		// Any stored value other than exactly "enabled" counts as disabled.
		if (PSTEnabled.equals("enabled")) return true;
		return false;
	}

	/**
	 * Get the PST mode stored in the database.
	 * 
	 * @return the stored PST mode
	 */
	private String getMode() {
		// Callers compare this against "manual"; any other value is handled as auto mode.
		return SessionDBCmdHandler.findPropertySetting("pst_mode");
	}
	
	
	/**
	 * Update the provided <code>PSTCopierSource</code> with an 
	 * appropriate <code>CmdResult</code> describing the latest state for the 
	 * connection status.
	 * 
	 * @param essServerMapping - location information of the storage device
	 * @param pstCopierSource - source object to update
	 * 
	 * @return <code>true</code> if successfully connected, <code>false</code>
	 * otherwise.
	 * 
	 */
	private boolean getConnectionInfo(ESSServerMapping essServerMapping, PSTCopierSource pstCopierSource) {
		
    	String METHOD = "getConnectionInfo";
		
		boolean connected = false;
		
		CmdResult cmdResult = new CmdResult();
		
		ServerLocationMapping serverLocationMapping = getServerLocation(essServerMapping);
		
		String serverLocation =  essServerMapping.getServerLocation();
		//Invalid parsing where one part isn't available
		String[] serverLocationPieces = serverLocation.split(":");
		if(serverLocationPieces.length != 4) {
			cmdResult.setMsgKey("IWNH1782E");
			return false;
		}
		
		//Index 0 is blank from beginning of string from split method
		String primaryHmcIP = serverLocationPieces[1];
		String secondaryHmcIP = serverLocationPieces[2];
		
		DS8KDevice ds8kDevice = null;
		
		try {
			ds8kDevice = pstAPI.buildDS8KDevice(
					serverLocationMapping.getUsernameCluster0(), decryptPassword(serverLocationMapping.getPasswordCluster0()),
					primaryHmcIP, secondaryHmcIP, buildDSCLIDeviceId(essServerMapping));
		} catch (PSTCopierAPIException e) {
			cmdResult.setMsgKey("IWNH1782E");
			return false;

		}
		
		
		//skip the connection if the location is in the authentication failure list
		if(!authFailureConnections.containsKey(essServerMapping.getServerLocation().split(SEPARATOR)[1])) {
		
			// The key is piece 1 of the server location, the primary HMC address. The same key is
			// added below and removed by removeFromAuthFailureList.
			connected = pstAPI.connect(ds8kDevice, cmdResult, essServerMapping.getEssName());
			
			// After one authentication failure the location is not contacted again until
			// removeFromAuthFailureList clears it. Every later check then reports IWNH1772E
			// without connecting.
			if("IWNH1772E".equals(cmdResult.getMsgKey())) {
			
			    authFailureConnections.put(essServerMapping.getServerLocation().split(SEPARATOR)[1], "");
			    
			    Log.error(this, METHOD, "Location " + essServerMapping.getServerLocation().split(SEPARATOR)[1] + " was added to the PST Authentication Failure list");

			}
		
		}
		else {
			
			cmdResult.setMsgKey("IWNH1772E");	
			cmdResult.setInserts(new String[]{ESSElementCreator.getEssElementID(essServerMapping.getEssName())});
			
			Log.trace(this, METHOD, "Authentication step skipped for location " + essServerMapping.getServerLocation().split(SEPARATOR)[1] + 
					", waiting on password reset in TPCR");
			
		}

		pstCopierSource.setCmdResult(cmdResult);
		
		//Return if connected or not
		return connected;
		
	}
	

	/**
	 * @return the decrypted password, or <code>null</code> if it could not be decrypted
	 */
	private String decryptPassword(String encyptedPassword){
		
		String METHOD = "decryptPassword";
		
		String password = null;
		Schryption sch = null;
		try {
			sch = new Schryption(RBPK.rbpkStr);
		} catch (SchryptionCreateException e) {
			Log.exception(this, METHOD, e);
		}
		try{
			password = ESSHardwareLayer.decryptPassword(sch, encyptedPassword);
		}catch (SchryptionException se){
			Log.exception(this, METHOD, se);
		}
		
		// This is null if either creating the Schryption object or decrypting failed; both
		// failures are only logged.
		return password;
		
	}
	
	/**
	 * @return a source object for the storage system in the given state
	 */
	private PSTCopierSource buildCopierSource(ESSServerMapping essServer, String state) {
		
		PSTCopierSource pstCopierSource = new PSTCopierSource();
		
		pstCopierSource.setBoxName(essServer.getEssName());

		pstCopierSource.setStatus(state);
		
		pstCopierSource.setCmdResult(new CmdResult());	
		
		return pstCopierSource;
	}

	/**
	 * Build the source object with connection status and transfer data for the storage system.
	 */
	private PSTCopierSource buildPSTCopierSourceObject(SLDTDaemonXferResultManager xferResultMgr, ESSServerMapping essServer, boolean checkConnection, PSTCopierSource existingStatus) {
		
		PSTCopierSource pstCopierSource = new PSTCopierSource();
		
		pstCopierSource.setBoxName(essServer.getEssName());
		
		
		if(isPSTCopierEnabled()) {
			
			if(checkConnection) {
				if (getConnectionInfo(essServer, pstCopierSource))
					pstCopierSource.setStatus(CONNECTED);
				else
					pstCopierSource.setStatus(DISCONNECTED);
			}
			else {
				// Callers pass false here only with a non-null previous source, because a system
				// with no previous state is always built with checkConnection true.
				pstCopierSource.setStatus(existingStatus.getStatus());
				pstCopierSource.setCmdResult(existingStatus.getCmdResult());
			}

			
			
			//get target systems affiliated to this location
			String deviceID = buildDSCLIDeviceId(essServer);

			// Counts are keyed by the DSCLI device id, which is the same id given to the daemon in
			// addDevice.
			pstCopierSource.setTargetSystems(xferResultMgr.getTargetCount(deviceID));			
			pstCopierSource.setSystemsLastFailed(xferResultMgr.getFailureCountBySrc(deviceID));			
			
			//get all transfer data affiliated to this location
			try {
				// If the lookup fails, the source keeps an empty result list and no message is
				// set.
				List<SLDTDaemonXferResult> xferResults = pstAPI.getResultBySrc(xferResultMgr, deviceID);

				for (SLDTDaemonXferResult result : xferResults) {

					pstCopierSource.addResult(buildPSTCopierXferResultObject((DS8KXferResult) result));

				}
			} catch (PSTCopierAPIException e) {
				
			}
			
		}
		else {

			pstCopierSource.setStatus(INACTIVE);
			pstCopierSource.setCmdResult(new CmdResult());
		}
		
		return pstCopierSource;
	}

	/**
	 * @param dsk8result
	 * @return the transfer result object built from the DS8K transfer result
	 */
	private PSTCopierXferResult buildPSTCopierXferResultObject(DS8KXferResult dsk8result) {
		
		PSTCopierXferResult pstCopierXferResult = new PSTCopierXferResult();
		
		//Make the ID match TPCR format if possible
		pstCopierXferResult.setTgtBoxName(dscliFormatToTpcrFormat(dsk8result.getTarId())); 
		
		pstCopierXferResult.setAttempts(dsk8result.getXferCount());
		
		pstCopierXferResult.setSuccessfulXfers(dsk8result.getXferSucCont());
		
		pstCopierXferResult.setFailedXfers(dsk8result.getXferFailCont());
		
		pstCopierXferResult.setLastXferStartTime(dsk8result.getLastStartTime());
		
		pstCopierXferResult.setLastXferStopTime(dsk8result.getLastEndTime());
		
		pstCopierXferResult.setNextXferTime(dsk8result.getNextStartTime());
		
		// The message depends on the times already set above, so this must come after them.
		pstCopierXferResult.setCmdResult(buildLastXferMessageResult(pstCopierXferResult, dsk8result.getLastResult()));
			
		return pstCopierXferResult;
		
	}
	
	/**
	 * Return the string version of an error code for DS8K transfer connection.
	 * 
	 * If the mapping is not found return <code> UNKNOWN_ERROR </code>.
	 * 
	 * @param code
	 * @return <code> String </code> transfer result in human-readable form or <code> UNKNOWN_ERROR </code> is not found
	 */
	private String getErrorStringFromCode(int code) {

		// getDeclaredFields returns fields in no particular order, so if two constants share a
		// value, either name may come back.
		Field[] fields = DS8KDataXferException.class.getDeclaredFields();

		String errorString = UNKNOWN_ERROR;
		
		for (Field field : fields) {
			try {

					// Non-int fields throw IllegalArgumentException and inaccessible ones
					// IllegalAccessException; both are skipped.
					if (field.getInt(null) == code) {

						errorString = field.getName();
						//only return the first code name found that's an int
						break;
					}

			} catch (IllegalArgumentException | IllegalAccessException e) {
				
			}
		}

		return errorString;

	}
	

	/**
	 * Create a result object for the DS8000 object track information.
	 * 
	 * @param pstCopierXferResult
	 * @param lastResult the <code>int</code> code representation of the 
	 * last data transfer. 
	 * 
	 * @return result object whose content is built based on the <code>PSTCopierXferResult</code>
	 * and <code>lastResult</code>.
	 */
	private CmdResult buildLastXferMessageResult(PSTCopierXferResult pstCopierXferResult, final int lastResult) {
		
		// IWNH1781I is used when any of the three times is missing. The base date is set only for
		// attempted transfers.
		CmdResult cmdResult = new CmdResult();
		
		//There has been an attempt to transfer data if all times are present
		if ((pstCopierXferResult.getLastXferStartTime() != null) && 
			(pstCopierXferResult.getLastXferStopTime() != null) && 
			(pstCopierXferResult.getNextXferTime() != null)) {
			
			//Transfer succeeded
			if (lastResult == TRANSFER_SUCCESS) {
				
				cmdResult.setMsgKey("IWNH1779I");
			}
			
			//If the transfer timed out
			else if (lastResult == DATA_TRANSFER_TIME_OUT) {
				
				cmdResult.setMsgKey("IWNH1778E");
			}
			
			//Else there was some error in the transfer process
			else {
				String insert = getErrorStringFromCode(lastResult);
				
				if(insert.equals(UNKNOWN_ERROR)) {
					
					cmdResult.setMsgKey("IWNH1780E");

				}
				else {

					cmdResult.setMsgKey("IWNH1776E");
					cmdResult.setInserts(new String[]{insert});
					
				}
			}
		}
		
		//Transfer has not occurred yet
		else {
		
			cmdResult.setMsgKey("IWNH1781I");
		}
		
		
		//set the base date to be the last stop time
		if(!"IWNH1781I".equals(cmdResult.getMsgKey())) {
			
			Date lastXferStopDate = pstCopierXferResult.getLastXferStopTime();
			
			if(lastXferStopDate != null) {
			    cmdResult.setBaseDate(lastXferStopDate);
			}
		}
		
		
		return cmdResult;
	}
	

    public void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {
    }

    public void removePSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {
    }

	
	/**
	 * Update the PST copier status and post it.
	 */
	@Override
	public void work() {
		
		String METHOD = "work";
		
		Log.entry(this, METHOD);
		
		PSTCopierStatusResult cmdResult;
		try {
			cmdResult = updatePSTCopierStatus();
		} catch (CSMException e) {
			
			Log.exception(this, METHOD, e);
			
			return;
		}
		
		// An unchanged status is not posted again; see postEvent.
		postEvent(cmdResult);

		Log.exit(this, METHOD);		
	}
	
	/**
	 * Method that removes a location from the authFailureConnections list.
	 * For the status check, PST skips the location when getConnectionInfo() is called.
	 * This method allows removing a location as a way to clear out the previously added locations
	 * manually.
	 * 
	 * @param serverLocation
	 */
	public void removeFromAuthFailureList(String serverLocation) {
		final String METHOD = "removeFromAuthFailureList";
		
		
		try {
		//retrieve just the IP from the server location
		//index 1 is the first IP in the string
		String[] locationSplit = serverLocation.split(":");
		
		// This expects the whole server location string, not just the address, because piece 1 is
		// the key. Input without ':' throws, and that is logged below.
		authFailureConnections.remove(locationSplit[1]);
		
		Log.trace(this, METHOD, "Location " + locationSplit[1] + " was removed from the PST Authentication Failure list");
		
		}
		catch(Exception e) {
			
			Log.error(this, METHOD, "An invalid input was given for serverLocation. " + serverLocation + " " + e.getMessage());
			
		}
		
		
	}
	
	
	public PSTCopierStatusResult getPSTCopierStatus() throws CSMException {
		
		final String METHOD = "getPSTCopierStatus";

		Log.entry(this, "getPSTCopierStatus");
		
		// Java monitors are reentrant, so the nested updatePSTCopierStatus call can take
		// updateLock again on this thread. The rebuild happens once, when the stored result
		// disagrees with the database flag, for example just after a disable.
		synchronized(updateLock) {

			//if our copier enabled setting has changed from what the last state was then 
			//update the status prior to returning it once
			if(lastStatusResult.isPSTCopierEnabled() != isPSTCopierEnabled()) {
	
				lastStatusResult = updatePSTCopierStatus();
				
			}
	
			Log.exit(this, "getPSTCopierStatus");
			
			return lastStatusResult;
		}
		
	}

}
