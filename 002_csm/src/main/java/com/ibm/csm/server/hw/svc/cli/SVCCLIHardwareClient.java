package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.PathFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.base.svc.SVCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCEventLogEntry;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCGenericRelationship;
import com.ibm.csm.common.hw.base.svc.SVCIOGroup;
import com.ibm.csm.common.hw.base.svc.SVCInformation;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCSyncConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVDisk;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SyncCGFlags;
import com.ibm.csm.common.hw.base.svc.SyncFlags;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.ec.svc.SVCElementHelper;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCFlashCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCRemoteCopyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.hw.results.svc.SVCVolumeQueryResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.ClientStartupException;
import com.ibm.csm.server.hw.DeviceMemoryMap;
import com.ibm.csm.server.hw.DeviceNotFoundException;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareClientManager;
import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.PopulationException;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.svc.cli.api.AuthType;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.ISVCHardwareClient;
import com.ibm.csm.server.hw.svc.ISVCHttpKeyManager;
import com.ibm.csm.server.hw.svc.SVCConfiguration;
import com.ibm.csm.server.hw.svc.SVCDeviceParameters;
import com.ibm.csm.server.hw.svc.SVCElementCreator;
import com.ibm.csm.server.hw.svc.SVCHardwareLayer;
import com.ibm.csm.server.hw.svc.SVCHttpKeyManagerFactory;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.hw.svc.db.ServerLocationMapping;
import com.ibm.csm.server.hw.svc.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.svc.cli.api.Authentication;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliCommand;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.CliStatusListener;
import com.ibm.svc.cli.api.ConnectionException;
import com.ibm.svc.cli.api.ConnectionStatus;
import com.ibm.svc.cli.api.command.CreateFlashCopyCGCommand;
import com.ibm.svc.cli.api.command.CreateFlashCopyCommand;
import com.ibm.svc.cli.api.command.CreateRemoteCopyCGCommand;
import com.ibm.svc.cli.api.command.CreateRemoteCopyCommand;
import com.ibm.svc.cli.api.command.DeleteFlashCopyCGCommand;
import com.ibm.svc.cli.api.command.DeleteFlashCopyCommand;
import com.ibm.svc.cli.api.command.DeleteRemoteCopyCGCommand;
import com.ibm.svc.cli.api.command.DeleteRemoteCopyCommand;
import com.ibm.svc.cli.api.command.ModifyFlashCopyCommand;
import com.ibm.svc.cli.api.command.ModifyRemoteCopyCommand;
import com.ibm.svc.cli.api.command.ModifyRemoteCopyGroupCommand;
import com.ibm.svc.cli.api.command.PrepareFlashCopyCommand;
import com.ibm.svc.cli.api.command.StartFlashCopyCommand;
import com.ibm.svc.cli.api.command.StartRemoteCopyCommand;
import com.ibm.svc.cli.api.command.StopFlashCopyCommand;
import com.ibm.svc.cli.api.command.StopRemoteCopyCommand;
import com.ibm.svc.cli.api.command.SwitchRemoteCopyCommand;
import com.ibm.svc.cli.api.command.result.BatchCommandResult;
import com.ibm.svc.cli.api.command.result.ConsistencyGroupResult;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.config.EventLogEntry;
import com.ibm.svc.cli.api.config.FlashCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.FlashCopyRelationship;
import com.ibm.svc.cli.api.config.RemoteCopyConsistencyGroup;
import com.ibm.svc.cli.api.config.RemoteCopyRelationship;
import com.ibm.svc.cli.api.config.SystemDetails;
import com.ibm.svc.cli.api.config.VDisk;
import com.ibm.svc.cli.api.query.ClockQuery;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.EventLogQuery;
import com.ibm.svc.cli.api.query.FCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.FCMapQuery;
import com.ibm.svc.cli.api.query.ProductIDQuery;
import com.ibm.svc.cli.api.query.ProductNameQuery;
import com.ibm.svc.cli.api.query.RCConsistencyGroupQuery;
import com.ibm.svc.cli.api.query.RemoteCopyQuery;
import com.ibm.svc.cli.api.query.SystemDetailsQuery;
import com.ibm.svc.cli.api.query.VDiskQuery;
import com.ibm.svc.cli.api.query.result.ClockQueryResult;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.EventLogQueryResult;
import com.ibm.svc.cli.api.query.result.FCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.FCMapQueryResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;
import com.ibm.svc.cli.api.query.result.RCConsistencyGroupQueryResult;
import com.ibm.svc.cli.api.query.result.RemoteCopyQueryResult;
import com.ibm.svc.cli.api.query.result.SystemQueryResult;
import com.ibm.svc.cli.api.query.result.VDiskQueryResult;

import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.concurrent.CountDownLatch;

import javax.naming.AuthenticationException;

/**
 * This class implements SVC specific functionality for the hardware layer.
 * The SVC hardware client extends the HardwareClient class to provide SVC 
 * specific functionality. The hardware client uses the SVC CLI jar to
 * communicate and send commands to the SVC hardware using the command line
 * interface. This interface makes a connection using SSH, the secure shell.
 *
 */
public class SVCCLIHardwareClient extends HardwareClient implements ISVCHardwareClient, CliStatusListener{
	
	//This is a hardcoded username string that represents the admin user of the SVC
	//ssh keys. 
	static final String CLI_USERNAME = "admin";

	public static final String SERVER_TIME_PATTERN = "EEE MMM d HH:mm:ss z yyyy";
	/**
	 * Used to parse the server time after its zone token is removed. The zone is applied to the
	 * formatter separately.
	 */
	public static final String SERVER_TIME_PATTERN_NO_TIMEZONE = "EEE MMM d HH:mm:ss yyyy";
	
	/**
	 * The freeze time carries no zone field: slash-separated fields from year down to seconds.
	 */
	private static final String FREEZE_TIME_PATTERN = "yyyy/MM/dd/HH/mm/ss";

	private static final int THREAD_COUNT = 1;

	//SVC error codes returned when a consistency group name is already in use
	private static final String RC_CGNAME_ALREADY_EXISTS = "CMMVC5961E";
	private static final String FC_CGNAME_ALREADY_EXISTS = "CMMVC5892E";

	public static final int NTP_SET = 1;
	public static final int NTP_NOTSET = 0;
	public static final int NTP_UNKNOWN = -1;

	/**
	 * The default constructor takes the information to create a connection
	 * to the SVC device and finally constructs a new SVC CLI hardware client. 
	 * This object interacts with the CLI jar that is mentioned above and 
	 * throws ClientStartupException if some error is encountered. 
	 * @param hardwareLayer HardwareLayer associated with the new hardware client
	 * @param hwClientManager The client manager for this hardware Client
	 * @param info the connection parameters of the device
	 * @throws ClientStartupException
	 */
	public SVCCLIHardwareClient(HardwareLayer hardwareLayer, HardwareClientManager hwClientManager, SVCDeviceParameters info)
			throws ClientStartupException {
		super(hardwareLayer, hwClientManager, info.getServerAddress(),
				info.getUniqueName(), info.getSiteLocationID(), info.getClusterElementID());

		// connectionInfo is assigned before getCLI runs. getCLI registers this client as a status
		// listener before connecting, and connectionStatusChanged reads connectionInfo when key
		// authentication fails. cli must be set before updateSVCTypeIfNotSet, which reads the
		// platform from it.
		this.connectionInfo = info;
		this.cli = getCLI(info);
		this.consistencyGroupPoller = setupConsistencyGroupPoller();
		
		//Update the svcType if it was not already set...
		updateSVCTypeIfNotSet();
	}
	
	/**
	 * This default constructor is to test a connection to the SVC cluster via the CLI
	 * @throws ClientStartupException
	 */
	protected SVCCLIHardwareClient() throws ClientStartupException {
		this.cli = getCLI(null);
	}

	/**
	 * Helper method that takes the connection parameters and
	 * returns a CLI object to communicate to the actual SVC through.
	 */
	protected CLI getCLI(SVCDeviceParameters info) throws ClientStartupException {
		final String METHOD = "getCLI";
		Log.entry(this, METHOD, info);

		// The authentication type comes from the connection parameters through the helper.
		Authentication auth = SVCCLIConnectionHelper.getAuthenticationType(info);

		CLI cli = SVCCLIConnectionHelper.createCLI(info.getServerAddress(), auth);
        // The listener is added before connect so that status changes during the first connection
        // attempt already reach this client.
        cli.addStatusListener(this);
        try{
        	cli.connect();
        } catch(ConnectionException connex){
        	Log.exception(this, METHOD + " - " + getHardwareLocation(), connex);
        	
        	// A failed first connect does not fail construction. The status is set to 4, the same
        	// value connectionStatusChanged uses for reason code 4. The CLI's connection monitor
        	// is started, and the unconnected CLI is still returned.
        	connectionStatus = 4;
        	cli.startConnectionMonitor();
        }

        Log.exit(this, METHOD);
        return cli;
	}
	
	/**
	 * If there was not a record in the db, it is going to be added when the tables initially were set up.  
	 * When the tables already exist, the svcType has to be added on start up.
	 */
	private void updateSVCTypeIfNotSet() {
		final String METHOD = "updateSVCTypeIfNotSet";
		
		//Go grab the server location object from the database.
		ServerLocationMapping serverLoc = ServerMappingHelper.getServerLocation(getHardwareLocation());
		
		//If there is no server location object, there is nothing to update.
		if(serverLoc == null){
			Log.trace(this, METHOD, "No Server Location returned.");
			return;
		}
		
		//If there is one, but the svcType is set then it doesn't need to be updated.
		if(serverLoc.getSVCType() != null){
			Log.trace(this, METHOD, "The server location is already set.");
			return;
		}
		
		//Go get the type of SVC it is.
		final String newSVCType = getSVCType();
		
		//Set that type on the server location object before saving it to the database. 
		serverLoc.setSVCType(newSVCType);
		
		Log.trace(this, METHOD, "Going to update " + getHardwareLocation() + " to svcType = " + newSVCType);
		
		boolean isSuccess = false;
		
		// Per the trace, taking the writer lock again on a thread that already holds it would
		// hang, so the update is skipped. serverLoc already carries the new type in memory, but
		// the database keeps none. The next construction of a client for this location tries
		// again.
		if(SVCHardwareLayer.LOCK_SVC_LOCATION.isWriteLockedByCurrentThread()){
			Log.trace(this, METHOD, "Hey this update is going to hang because this thread already has the lock. Not going to update.");
			return;
		}
		
		ECDBCmdHandler db = new ECDBCmdHandler();
		SVCHardwareLayer.LOCK_SVC_LOCATION.obtainWriterLock();
		
		// The finally block closes the handler and releases the lock even when the update throws.
		// A failing close is only logged, so the lock is still released.
		try{
			isSuccess = ServerMappingHelper.updateServerLocation(db, serverLoc);
		}finally{
			try{
				db.close();
			}catch(CSMDBException e){
				Log.exception(this, METHOD, e);
			}
			
			SVCHardwareLayer.LOCK_SVC_LOCATION.releaseWriterLock();
		}
			
		Log.trace(this, METHOD, "Was svcType updated to " + newSVCType + "? " + isSuccess);
	}
	
	/**
	 * Based on the SVC CLI4j connection obtained, obtain the type of value this server is.
	 * @return
	 */
	private String getSVCType(){
		//Get the platform of the connected system.
		String platform = cli.getEnv().getPlatform().name();

		//Is it a V5000? 
		if(platform.contains(SVCECConstants.v5000Constant())){
			//If it is a V5000, then it has the Gen1 or Gen2 next to it. Need to strip the old V5000 and just pick up the Gen1 or Gen2 from that string.
			platform = platform.substring(0, SVCECConstants.deviceTypeConstantStorwizeV5000().length());
		}

		//Now replace all the "_" with a hyphen "-" for outward facing consistency.  Platform examples include  Storwize_V3500, SVC_V6.2.0-CF4
		return platform.replaceAll("_", "-");
	}
	
	/**
	 * Returns a new thread to poll, or operate on all of the consistency groups
	 * that are associated with this hardware client. 
	 * @return
	 */
	protected SVCCLIConsistencyGroupPoller setupConsistencyGroupPoller() {
		SVCCLIConsistencyGroupPoller consistencyGroupPoller = new SVCCLIConsistencyGroupPoller(this);
       
		final SchedulerService scheduler = SchedulerService.getScheduler("SVCTHR");
		// The first run is given as an absolute time, now plus 30 000 ms. The repeat is 15 * 1000
		// = 15 000 ms.
		long firstTimeToRun = System.currentTimeMillis() + 30 * 1000;
		scheduler.schedule(consistencyGroupPoller, firstTimeToRun, 15 * 1000);
       
		return consistencyGroupPoller;
	}

	/**
	 * These initializers are declared below the constructors, but they run right after the
	 * superclass constructor and before the constructor body. The values assigned in the
	 * constructor body are therefore kept.
	 */
	private CLI cli = null;
	private SVCCLIConsistencyGroupPoller consistencyGroupPoller = null;

	/**
	 * Build the cluster Element for the given device from the element catalog.
	 */
	@Override
	protected Element createElement(String deviceName) {
		final String METHOD = "createElement";
		Log.entry(this, METHOD, deviceName);

		// Returns null when the catalog lookup throws, so callers must handle a null element.
		SVCElementHelper helper = new SVCElementHelper(ECMgr.getInstance(), deviceName);
		Element element = null;
		try {
			element = helper.getClusterElement();
		} catch (CSMException ex) {
			Log.exception(this, METHOD, ex);
		}

		Log.exit(this, METHOD, (element != null));
		return element;
	}

	/**
	 * State  "host indicators"
	 */
	private Object connectionStatusLock = new Object();
	/**
	 * Holds 2 until the first status notification or a failed first connect. 0 means connected, as
	 * isRunning and queryAllGenericPaths check.
	 */
	private int connectionStatus = 2;
	private SVCDeviceParameters connectionInfo = null;
	private String ntpIP = null;
	
	/**
	 * Get the most recent cached connection state of this client. The state is
	 * updated from the connection status notifications of the CLI.
	 * @return int an array of the various connection states
	 */
	@Override
	public int[] getConnectionStates() {
		synchronized (connectionStatusLock) {
			// A new array on every call, so callers get a snapshot and cannot change the cached
			// state.
			return new int[] { connectionStatus };
		}
	}

	/**
	 * Analog for the basic monitor class, but in a specific hardware sense
	 * @return StateMonitor instance for this specific box
	 */
	@Override
	public StateMonitor getStateMonitor() {
		BoxManager boxManager = this.getBoxManager();
		if (null != boxManager) {
			// Null when no box manager is set. getMemoryMap dereferences this value without a
			// check.
			return boxManager.getStateMonitor();
		}

		return null;
	}

	/**
	 * Hardware specific running method
	 */
	@Override
	public boolean isRunning() {
		// Reads only the cached state and does not contact the device.
		if ((cli != null) && (getConnectionStates()[0] == 0)) {
			return true;
		}

		return false;
	}
	
	@Override
	protected void specificStopClient(boolean destroyClientInformation, CountDownLatch doneSignal) {
		final String METHOD = "specificStopClient";
		Log.entry(this, METHOD, destroyClientInformation);

		synchronized(connectionStatusLock){
			// With a CLI, the latch is handed to disconnect. Without one, it is counted down here
			// so that waiting threads are released.
			if(cli != null)
				cli.disconnect(doneSignal);
			else {
				// The <= makes the loop run THREAD_COUNT + 1 = 2 times.
				for(int numThreads = 0; numThreads <= THREAD_COUNT; numThreads++){
					doneSignal.countDown();
				}
			}
		}

		// Only a deletion, not a plain shutdown, sends disconnect events with destroy set. That
		// removes the catalog elements of boxes this client owns alone. All server mappings for
		// this location are then dropped.
		if(destroyClientInformation)
		{
			//send disconnect events so that clean up of previously registered boxes can be done.
			_sendDeviceEvents(false, destroyClientInformation);

			//if the device is actually being deleted from the server (not just shutting down), kill the mapping for the device
			ServerMappingHelper.removeAllClusterServerMappings(getHardwareLocation());
		}

		SchedulerService scheduler = SchedulerService.getScheduler("SVCTHR");
		scheduler.cancel(consistencyGroupPoller);

		Log.exit(this, METHOD);
	}

	/**
	 * The number of threads this client notifies on shutdown.
	 */
	@Override
	protected int getShutdownNotifyCount() {
		return 1;
	}

	/**
	 * Helper method used for several operations. This method sends device events
	 * for all devices in the current memory associated with this object. The
	 * behavior of this method can be modified by the two boolean parameters.
	 * 
	 * @param connected boolean specifying whether the box is connected or not.
	 * @param destroyClientInformation boolean specifying whether the hardware client is stopping
	 * @return int the number of events that were sent
	 */
	int _sendDeviceEvents(boolean connected, boolean destroyClientInformation) {
		final String METHOD = "_sendDeviceEvents";
		Log.entry(this, METHOD, connected, destroyClientInformation);

		int eventType;
		SVCMemoryMap memMap = getMemoryMap();
		
		if(connected){
			// 2 is sent for connected and 1 for disconnected. It becomes 7 when a deletion leaves
			// the elements in place because other clients still manage the box.
			eventType = 2;
		}
		else{
			eventType = 1;
		}

		//send an event for each device
		String[] devices = memMap.getAllDevices();
        
		Log.trace(this, METHOD, "All devices in the memory map: " + Arrays.toString(devices));

		ArrayList<DeviceBoxEvent> deviceEvents = new ArrayList<DeviceBoxEvent>(devices.length);

		for (String device : devices) {
			String deviceID = SVCElementCreator.createDeviceElementID(device);
			Element deviceElement = SVCElementCreator.getClusterElement(deviceID);
			
			// Elements are deleted only when the client is being destroyed and the event is a
			// disconnect.
			if (destroyClientInformation && !connected) {
				//This is the case where the box is being deleted and this is the last manager/client for this box
				boolean elementsDeleted = deleteAllElementsForBox(device);
				if (!elementsDeleted) {
					eventType = 7;
				} else {
					eventType = 1;
				}
			}
			Log.trace(this, METHOD, "deviceID: " + deviceID + ", internalName: " + deviceElement.getInternalName() 
					+ ", eventType: "+eventType );
			deviceEvents.add(new DeviceBoxEvent(eventType, SVCECConstants.deviceTypeConstantDefault(), 
					deviceID, deviceElement.getInternalName(), getHardwareLocation()));
		}

		int eventsSent = deviceEvents.size();
		// With no devices, no bulk event is posted and 0 is returned.
		if (eventsSent > 0)
			EventService.postEvent(new DeviceBoxBulkEvent(deviceEvents.toArray(new DeviceBoxEvent[0])));
        
		Log.exit(this, METHOD, eventsSent);
		return eventsSent;
	}

	/**
	 * Deletes all elements associated with the specified box from the element catalog.
	 * This will only happen if this is the only hardware client associated with the box.
	 * 
	 * @param deviceName String the name of the device whose elements should be removed from the catalog
	 * @return boolean true if the elements were deleted; false if nothing was done due to the presence of additional clients
	 */
	protected boolean deleteAllElementsForBox(String deviceName) {
		// Returns false without touching the catalog when another hardware client also manages the
		// box.
		final String METHOD = "deleteAllElementsForBox [" + getHardwareLocation() + "]";
		Log.entry(this, METHOD, deviceName);

		// only delete the elements for the box if this client is the only client for this box
		if (!getHardwareLayer().isSoleBoxOwner(this.getHardwareLocation(), deviceName)) {
			Log.exit(this, METHOD, "Additional hardware clients exist for "+ deviceName);
			return false;
		}

		String clusterElementID = SVCElementCreator.createDeviceElementID(deviceName);

		ElementCatalogResult result = CSM.getECMgr().destroySuperParentAndChildren(clusterElementID);

		// Destroy errors are only logged. true means the destroy was attempted, not that every
		// element was removed.
		if (result.anyErrorMsgs())
			Log.error(this, METHOD, "Failed destroying elements for "+ clusterElementID +": "+ result);

		Log.exit(this, METHOD);
		return true;
	}

	/**
	 * Update the current hardware client settings with the ones provided.
	 * If the user name or password changed, the key is installed or the
	 * connection is re-established. The parameters passed to this method are:
	 * String serverLocation = deviceParms[0];
	 * String username = deviceParms[1];
	 * String password = deviceParms[2];
	 */
	@Override
	public ServerMappingResult updateHardwareClientSettings(String[] deviceParms) {
		boolean updateClient = false;
		HWLog.log.warning(this, "updateHardwareClientSettings(String[]) [" + getHardwareLocation() + "]", "Update Hardware Client Settings has not yet been written.");
		
		// deviceParms[1] is the user name and [2] the password; [0] is not read. New values are
		// stored in connectionInfo before the key is installed or the connection is remade, so
		// both steps use them.
		if(!this.connectionInfo.getUserName().equals(deviceParms[1])){
			updateClient = true;
			this.connectionInfo.setUserName(deviceParms[1]);
		}
		
		String passwordStr = new String(this.connectionInfo.getPassword());
		if (!passwordStr.equals(deviceParms[2])) {
			updateClient = true;
			connectionInfo.setPassword(deviceParms[2]);
		}

		if(updateClient){
			// With key authentication, the key is installed if missing and no reconnect happens.
			// Other auth types reconnect the existing CLI with the new settings.
			if( this.connectionInfo.getAuthType() == AuthType.KEY ){
				try{
				ISVCHttpKeyManager keyManager = SVCHttpKeyManagerFactory.createKeyManager(this.getHardwareLocation(), this.connectionInfo.getUserName(), this.connectionInfo.getPassword());

				if(!keyManager.isKeyInstalled()){
					HWLog.log.trace(this, "updateHardwareClientSettings() [" + getHardwareLocation() + "]", "Key is not currently installed. Attempting to install key now.");
					keyManager.installKey();
				}
				} catch (UnknownHostException uhe){
					HWLog.log.error(this, "updateHardwareClientSettings() [" + getHardwareLocation() + "]", "Host could not be found");
				} catch (AuthenticationException ae){
					HWLog.log.error(this, "updateHardwareClientSettings() [" + getHardwareLocation() + "]", "The userid/password specified was not correct");
					// Only wrong credentials return an error. An unknown host and other key
					// failures are logged and fall through to IWNH1613I.
					return new ServerMappingResult("IWNH1355E", new String[]{this.getHardwareLocation()});
				} catch (HardwareException hwe) {
					HWLog.log.error(this, "updateHardwareClientSettings() [" + getHardwareLocation() + "]", "Failed key testing/installation with error: " + hwe.hwMessage());
				}
			} else{
				SVCCLIConnectionHelper.reconnect(cli, connectionInfo);
			}

		} else {
			HWLog.log.trace(this, "updateHardwareClientSettings(String[])", "(" + getHardwareLocation() + ")  There was no need to update the client connection settings as it was already using the specified settings.");
		}
		
		return new ServerMappingResult("IWNH1613I", new String[]{this.getHardwareLocation()});
	}
	
	/**
	 * This method will update all the devices in the memory map with the new site location ID.
	 * Upon a failure to update the devices, it will continue to the rest of the devices in the 
	 * list and finally return false, if there were any failures. 
	 * @param newSiteLocationID int new site location id to move all the elements to. 
	 * @return boolean true if successful, false if not.
	 */
	@Override
	protected boolean updateSiteLocationElements(int newSiteLocationID) {
		// If there is no memory map or device list, a warning is logged and true is returned. One
		// failing device does not stop the others, but the result is false if any failed. An empty
		// device list is logged and returns true.
		boolean wasSuccessful = true;
		DeviceMemoryMap memMap = getMemoryMap();
		
		//Null check to make sure there are values to iterate through to change the site location ID on. 
		if(memMap != null && memMap.getAllDevices() != null) {
			String[] devices = memMap.getAllDevices();
			int arrLen = devices.length;
			for(int i=0;  i<arrLen; i++) {
				
				if(!ECDBCmdHandler.updateSiteLocationForSuperElement(SVCElementCreator.createDeviceElementID(devices[i]), newSiteLocationID)){
					HWLog.log.warning(this, "updateSiteLocationElements()", "(" + getHardwareLocation() + ") The device element " + SVCElementCreator.createDeviceElementID(devices[i]) + " failed to update the site location ID to " + newSiteLocationID);
					wasSuccessful=false;
				}
			}
			
			//If no devices were found in this memory map, a warning should be displayed.
			if(arrLen == 0) {
				HWLog.log.warning(this, "updateSiteLocationElements()", "(" + getHardwareLocation() + ") There was no devices in this memeory map to set the site location ID " + newSiteLocationID);
			}
			
		} else {
			HWLog.log.warning(this, "updateSiteLocationElements()", "(" + getHardwareLocation() + ") There was no memory map currently set for this update to the site location ID " + newSiteLocationID);
			return true;
		}
		
		return wasSuccessful;
	}

	/**
	 * Get the local cluster information and the product type using the SVC CLI4j interface.
	 * 
	 * @return SVCCluster from the SVC CLI4j API
	 * @throws CLICommandFailedException if the cluster query fails
	 */
	public SVCCluster getLocalCluster() throws CLICommandFailedException {
		final String METHOD = "getLocalCluster() [" + getHardwareLocation() + "]";
		Log.entry(this, METHOD);

		// Names, ids, aliases.
		ClusterQueryResult clusterQueryResult = (ClusterQueryResult) executeCommand(new ClusterQuery(), ClusterQueryResult.class);
		// A failed cluster query aborts with CLICommandFailedException. Failures of the product
		// type queries below do not.
		if (!clusterQueryResult.isSuccess()) {
			Log.error(this, METHOD, "Failed query for cluster information: " + clusterQueryResult.getMessage());

			throw new CLICommandFailedException(clusterQueryResult);
		}
		
		Cluster localCluster = clusterQueryResult.getLocalCluster();
        
		// That does not give us if it is SVC or Storwize, which folk are more familiar with
		// so we issue another query for the product name.
		Log.trace(this, METHOD, "Querying cluster type from the SVC...");
		
		ProductIDQueryResult productIDResult = (ProductIDQueryResult) executeCommand(new ProductNameQuery(), ProductIDQueryResult.class);
		// The product name query is tried first. The older ProductIDQuery is used when it fails or
		// reports an Unknown platform, and its result is used even if it fails too.
		if((productIDResult.isSuccess() && productIDResult.getPlatform() == CLIEnvironment.Platform.Unknown) || !productIDResult.isSuccess()) { // in case ProductNameQuery is unsupported, use the older and less descriptive ProductIDQuery
			productIDResult = (ProductIDQueryResult) executeCommand(new ProductIDQuery(), ProductIDQueryResult.class);
		}
		
		// This failure is only logged. The cluster is built with whatever product ID the failed
		// result carries.
		if (!productIDResult.isSuccess()) {
			Log.error(this, METHOD, "Failed query for cluster type - using SVC as default: " + clusterQueryResult.getMessage());
		}
		
		Log.trace(this, METHOD, "SVC Cluster type: "+productIDResult.getProductID());
		SVCCluster svcCluster = new SVCCluster(productIDResult.getProductID(), localCluster.getName(), localCluster.getId(), localCluster.getAlias());
		
		return svcCluster;
	}

	/**
	 * Overlay command with the FCFlags object that will describe what to do
	 * to the SVC UID passed over.
	 */
	@Override
	public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume) {
		return fcCommand(flags, new SVCVolumeIdentification[] { sourceVolume }, new SVCVolumeIdentification[] { targetVolume });
	}

	/**
	 * @see com.ibm.csm.server.hw.svc.ISVCHardwareClient#fcCommand(com.ibm.csm.common.hw.base.svc.FCFlags, com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification[], com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification[])
	 */
	@Override
	public CommandResult fcCommand(FCFlags flags, SVCVolumeIdentification[] source, SVCVolumeIdentification[] target) {
		HWLog.log.entry(this, "fcCommand - " + getHardwareLocation(), "flags=" + flags
			+", source="+Arrays.toString(source)+", target="+Arrays.toString(target));

		// source and target are parallel arrays of pairs. Only sources.length entries are read, so
		// target needs at least as many entries.
		String[] sources = new String[source.length];
		String[] targets = new String[target.length];
        String[] mapNames = new String[sources.length];
		
		for (int i = 0; i < sources.length; i++) {
			sources[i] = Integer.toString(source[i].getDeviceID());
			targets[i] = Integer.toString(target[i].getDeviceID());
		}

		//Do a full query of flashcopy maps unless the command is CREATE
		if(flags.getCommand() != 101) {
			//The FlashCopyMap IDs and names
			FCMapQueryResult fcMaps = (FCMapQueryResult) executeCommand(new FCMapQuery(), FCMapQueryResult.class);
			if (!fcMaps.isSuccess()) {
				HWLog.log.error(this, "fcCommand - " + getHardwareLocation(), "Failed to query for the FC Maps: " + fcMaps.getMessage());
				return convertCliCommandResult(fcMaps);
			}
			//Create a map of source-target to fcmap object:
			FlashCopyRelationship[] fcRelationships = fcMaps.getFlashCopyRelationships();
			// Keys are "sourceVDiskId:targetVDiskId", for example "12:34". A later map for the
			// same pair replaces an earlier one. Only the source-to-target direction is stored.
			HashMap<String, FlashCopyRelationship> fcMapsMap = new HashMap<String, FlashCopyRelationship>();
			for (int i = 0; i < fcRelationships.length; i++) {
				fcMapsMap.put(fcRelationships[i].getSourceVDiskId() + ":" + fcRelationships[i].getTargetVDiskId(), fcRelationships[i]);
			}
			
			// Each pair gets its map name, or null, at the same index. mapNames therefore lines up
			// with source when executePairCommand attaches the results. For create this lookup is
			// skipped and mapNames stays all null.
			for (int i = 0; i < sources.length; i++) {
				//A pair without a map on the hardware gets a null map name.
				FlashCopyRelationship rel = fcMapsMap.get(source[i].getDeviceID() + ":" + target[i].getDeviceID());
				mapNames[i] = rel != null ? rel.getName() : null;
			}
		}

		CliCommand cmdToExecute = null;

		switch (flags.getCommand()) {
			case 101: { // create map
				// -1 is passed for the copy and clean rates when the flags report the value as not
				// valid.
				int copyRate = -1;
				int cleanRate = -1;
				
				if (FCFlags.isCopyRateValid(flags)) {
					copyRate = flags.getBackgroundCopyRate();
				}
				if (FCFlags.isCleanRateValid(flags)) {
					cleanRate = flags.getCleanRate();
				}
				
				String cgName = null;
                if (flags.getConsistencyGroup() != null) {
                    SVCFCConsistencyGroup group = SVCFCConsistencyGroup.parseConsistencyGroup(flags.getConsistencyGroup());
                    cgName = group.getConsistencyGroupName();
                }
				
				cmdToExecute = new CreateFlashCopyCommand(sources, targets, null, cgName, 
						copyRate, false, flags.isIncremental(), flags.getGrainSize(), cleanRate);
				break;
			}
			case 2: { // delete map
				// Option 503 sets force for both delete and stop.
				boolean force = flags.hasOption(503);

				//If no map name is set, the maps are not on the SVC anymore; don't try to remove them as it will cause an error.
				if(!hasOneValidName(mapNames)){
					// This shortcut applies only when no pair has a map. If at least one does, the
					// delete is sent with the whole array, null entries included.
					CommandResult overallResult = createGenericSuccessResult(source);
					HWLog.log.exit(this, "fcCommand - " + getHardwareLocation(), "result = " + overallResult);
					return overallResult;
				}

				cmdToExecute = new DeleteFlashCopyCommand(mapNames, force);
				break;
			}
			case 6: // prepare map
				cmdToExecute = new PrepareFlashCopyCommand(mapNames);
				break;
			case 4: // start map
				cmdToExecute = new StartFlashCopyCommand(mapNames);
				break;
			case 32769: { // stop map
				boolean force = flags.hasOption(503);
				
				cmdToExecute = new StopFlashCopyCommand(mapNames, force);
				break;
			}
			case -1: { // modify map
				int copyRate = flags.getBackgroundCopyRate();
				cmdToExecute = new ModifyFlashCopyCommand(mapNames, copyRate);
				break;
			}
			default:
				HWLog.log.error(this, "fcCommand - " + getHardwareLocation(), "Invalid command specified - " + flags.getCommand());
				return new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand())});
			}
		// One sub-result per source volume, in the same order.
		CommandResult result = executePairCommand(cmdToExecute, source);
		HWLog.log.exit(this, "fcCommand - " + getHardwareLocation(), "result = " + result);
		return result;
	}
	
	/**
	 * Creates a generic successful command result for each of the volumes passed into the method.
	 * 
	 * @param volumes The individual volume identifiers on which the method was operating.
	 * @return A command result with successful command results for each of the volume identifiers.
	 */
	private CommandResult createGenericSuccessResult(SVCVolumeIdentification[] volumes) {
		// An empty volume array gives an overall result with no sub-results.
		CommandResult[] successfulResults = new CommandResult[volumes.length];
		for(int i=0; i<volumes.length; i++){
			successfulResults[i] = new CommandResult();
			successfulResults[i].setStorageIdentifier(volumes[i]);
		}

		CommandResult overallResult = new CommandResult();
		overallResult.setTheResults(successfulResults);
		
		return overallResult;
	}
	
	private boolean hasOneValidName(String[] mapNames) {
		// Returns true if any entry is non-null. An empty array gives false.
		for(String name : mapNames) {
			if(name != null) 
				return true;
		}
		
		return false;
	}


	/**
	 * Send the flashcopy command to the connection after overlaying the
	 * FCCGFlags as in the non-CG command.
	 */
	@Override
	public SVCFlashCopyGroupResult fcCGroupCommand(FCCGFlags flags, SVCFCConsistencyGroup group, SVCPITRelationship relationship) {
		String methodInfo = "fcCGroupCommand(FCCGFlags,SVCFCConsistencyGroup,SVCPITRelationship) ["+getHardwareLocation()+"]";
		HWLog.log.entry(this, methodInfo, new Object[] {flags, group, relationship});
		
		int sourceId = -1;
		int targetId = -1;
		String[] mapIds = null;
                
                //Look up the flashcopy map id of the relationship so the map modification
		//is issued against the correct map.
		if(relationship != null) {
			// The relationship is optional. When given, its source and target must be
			// SVCVolumeIdentification, and the first FC map between them supplies the map id for
			// cases 0 and 1. Without a relationship, mapIds stays null.
			sourceId = relationship.getSource().getDeviceID();
			targetId = relationship.getTarget().getDeviceID();
			HWLog.log.trace(this, methodInfo, "Querying for fcmap "+sourceId+"->"+targetId);
			FCMapQueryResult queryResult = (FCMapQueryResult) executeCommand(new FCMapQuery(sourceId, targetId), FCMapQueryResult.class);
			HWLog.log.debug(this, methodInfo, "queryResult.isSuccess() = "+queryResult.isSuccess());
			// A failed query and an empty answer both end here. For an empty answer, the error
			// code is whatever the successful query result carries.
			if(!queryResult.isSuccess() || queryResult.getFlashCopyRelationships().length <= 0){
				HWLog.log.error(this, methodInfo, "Query failed to find relationship for " + sourceId + "->" + targetId);
				return new SVCFlashCopyGroupResult(queryResult.getErrorCode(), new String[] { getHardwareLocation()});
			}
			FlashCopyRelationship fcmap = queryResult.getFlashCopyRelationships()[0];
			mapIds = new String[] {Integer.toString(fcmap.getId())};
		}

		// Consistency group name, can be null when creating.
		String consistencyGroupName = group.getConsistencyGroupName();
		boolean cgIsName = true;
		// "UNKNOWN", in any case, means the name is not known yet. The system consistency group id
		// is used instead, and cgIsName switches the pair filter in case 2 to group_id. Text up to
		// the first ':' is dropped when the colon is not the first character, so "abc:7" becomes
		// "7".
		if ("UNKNOWN".equalsIgnoreCase(consistencyGroupName)) {
			consistencyGroupName = group.getSystemConsistencyGroupID();
			cgIsName = false;
			if (consistencyGroupName.indexOf(':') > 0) {
				consistencyGroupName = consistencyGroupName.substring(consistencyGroupName.indexOf(':') + 1);
			}
		}
		
		// The group is removed from the poller's map before any command runs, whatever the outcome
		// of that command.
		consistencyGroupPoller.removeConsistencyGroupFromMap(group);
		
		CliCommand cmdToExecute = null;
		
                //Once the map id and cg name are known, build the command to execute.
		switch (flags.getCommand()) {
			case 100: { // create cg
				//First create the consistency group on the hardware
				String newCGName = group.getCgNameForCreate() == null ? null : group.getCgNameForCreate().replace(" ", "_");
				// Spaces in the requested name become underscores, so "my cg" becomes "my_cg". A
				// null name stays null.
				CreateFlashCopyCGCommand createCommand = new CreateFlashCopyCGCommand(newCGName);
				CliResult result = executeCommand(createCommand, CliResult.class);

				// Any create error, not only the name-in-use code, causes one retry without a
				// name, and the hardware then chooses the name. The code check only changes the
				// log message.
				if(result.isError()) {
					if(result.getErrorCode().equals(FC_CGNAME_ALREADY_EXISTS)){
						HWLog.log.info(this, methodInfo, "Create command failed. Specified CG name already exists.");
					}					
					HWLog.log.info(this, methodInfo, "Create command is being retried without specifying a cg name. The SVC hardware will generate one. ");
					
					createCommand = new CreateFlashCopyCGCommand();
					result = executeCommand(createCommand, CliResult.class);
				}
				
				if(result.isSuccess()){
					// On success the result is a ConsistencyGroupResult. Its name, which may be
					// hardware-generated, is used to look up the group id.
					String cgName = ((ConsistencyGroupResult) result).getConsistencyGroupName();
					
					HWLog.log.debug(this, methodInfo, "Successfully created FlashCopy consistency group "+ cgName + ". Now querying for more information about the group.");
					FCConsistencyGroupQuery consistencyGroupQuery = new FCConsistencyGroupQuery(cgName);
					CliResult cgQueryResult = executeCommand(consistencyGroupQuery, FCConsistencyGroupQueryResult.class);
					FCConsistencyGroupQueryResult fccgQueryResult = (FCConsistencyGroupQueryResult) cgQueryResult;
					// The first group returned by the query is taken as the one just created.
					FlashCopyConsistencyGroup fcGroup = fccgQueryResult.getConsistencyGroups()[0];
					// The system name is the hardware location up to the first ':', or the whole
					// location if it has no colon.
					String systemName = this.getHardwareLocation().split(":")[0];
					String cgid = Integer.toString(fcGroup.getId());
					SVCFCConsistencyGroup flashCopyConsistencyGroup = new SVCFCConsistencyGroup(systemName, fcGroup.getName(), cgid);
			    
					SVCFlashCopyGroupResult createGroupResult = new SVCFlashCopyGroupResult(flashCopyConsistencyGroup);
					return createGroupResult;
					
				}
				//Something went wrong...
				SVCFlashCopyGroupResult failureResult= new SVCFlashCopyGroupResult(result.getErrorCode(), new String[]{result.getErrorCode()});
				HWLog.log.exit(this, methodInfo, "Command failed: " + failureResult);
				return failureResult;
			}

			case 101: { // delete cg
				boolean force = flags.hasOption(502);

				cmdToExecute = new DeleteFlashCopyCGCommand(consistencyGroupName, force);
				break;
			}
                    
			case 2: { // delete all pairs of the cg from the hardware
				HWLog.log.debug(this, methodInfo, "Querying for all relationships in group "+consistencyGroupName+" to detach");
				String filter = "group_name";
				if(!cgIsName){
					filter = "group_id";
				}

				// The pairs are selected by group name or by group id, depending on cgIsName.
				FCMapQuery pairQuery = new FCMapQuery(filter, consistencyGroupName);
				FCMapQueryResult queryResult = (FCMapQueryResult)executeCommand(pairQuery, FCMapQueryResult.class);
                if(!queryResult.isSuccess()){
                	HWLog.log.error(this, methodInfo, "Command Failed: " + queryResult);
                	return new SVCFlashCopyGroupResult(queryResult.getErrorCode(), new String[] { getHardwareLocation()});
                }
				FlashCopyRelationship[] fcmaps = queryResult.getFlashCopyRelationships();

				if(fcmaps.length > 0){
				String[] mapNames = new String[fcmaps.length];
					for(int i=0; i<fcmaps.length; i++){
						mapNames[i] = Integer.toString(fcmaps[i].getId());
					}
					boolean force = flags.hasOption(508);
					HWLog.log.trace(this, methodInfo, "Deleting pairs from the hardware");
					
					// The delete is always sent with force set to true, using the map ids as
					// names.
					DeleteFlashCopyCommand deletePairs = new DeleteFlashCopyCommand(mapNames, true);
					CliResult result = executeCommand(deletePairs, CliResult.class);
						
					if(result.isSuccess()){
						HWLog.log.exit(this, methodInfo, "Successfully deleted pairs from the hardware");
						return new SVCFlashCopyGroupResult(group);
					}else{
						HWLog.log.exit(this, methodInfo, "Failed to delete pairs: " + result.getErrorCode());
						return new SVCFlashCopyGroupResult(result.getErrorCode(), new String[] { deletePairs.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()});
					}
				}else{
					// A group without maps counts as success, with no CLI call.
					return new SVCFlashCopyGroupResult(group);
				}				
			}
                        
			case 4: { // start cg
				// Option 503 sets prestart and option 28 sets restore.
				boolean prestart = flags.hasOption(503);
				boolean restore = flags.hasOption(28);
				
				cmdToExecute = new StartFlashCopyCommand(consistencyGroupName, prestart, restore);
				break;
			} 
			case 6: { // prepare cg
				cmdToExecute = new PrepareFlashCopyCommand(consistencyGroupName, true);
				break;
			}

			case 32769: { // stop cg
				boolean force = flags.hasOption(503);

				cmdToExecute = new StopFlashCopyCommand(consistencyGroupName, force);
				break;
			}
                        
			// mapIds comes from the relationship lookup above. Case 0 moves that map into the
			// group, and case 1 passes a null group with force to take it out.
			case 0: {
				//Adds the map to the CG
				cmdToExecute = new ModifyFlashCopyCommand(mapIds, consistencyGroupName);
				break;
			}
                        
			case 1:{
				boolean force = true;
				//This can be used to remove a map from the CG
				cmdToExecute = new ModifyFlashCopyCommand(mapIds, null, force);
				break;
			}
			default:
				HWLog.log.error(this, "fcCGroupCommand - " + getHardwareLocation(), "Invalid command specified - " + flags.getCommand());
				return new SVCFlashCopyGroupResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand())});
			}

		SVCFlashCopyGroupResult theResult = null;
		CliResult result = executeCommand(cmdToExecute, CliResult.class);
		
		HWLog.log.debug(this, "fcCGroupCommand - " + getHardwareLocation(), "Result: " + result.getMessage());
		// A failure carries three inserts: the command name, the group name and the hardware error
		// code.
		if (result.isSuccess())
			theResult = new SVCFlashCopyGroupResult(group);
		else
			theResult = new SVCFlashCopyGroupResult(result.getErrorCode(), new String[] { cmdToExecute.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()});
			
		HWLog.log.exit(this, "fcCGroupCommand - " + getHardwareLocation(), "theResult = " + theResult);
		return theResult;
	}

	/**
	 * Send a command to the connection to synchronize the source and target
	 * volume in the configuration.
	 */
	@Override
	public CommandResult syncCopyCommand(SyncFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume) {
		return remoteCopyCommand(flags, sourceVolume, targetVolume);
	}

	/**
	 * Overlay this remote copy command with the corresponding set of unique
	 * SVC commands.
	 */
	@Override
	public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume) {
		return remoteCopyCommand(flags, new SVCVolumeIdentification[] {sourceVolume}, new SVCVolumeIdentification[] {targetVolume});
	}

	/**
	 * @see ISVCHardwareClient#remoteCopyCommand(RemoteCopyFlags, SVCVolumeIdentification[], SVCVolumeIdentification[])
	 */
	@Override
	public CommandResult remoteCopyCommand(RemoteCopyFlags flags, SVCVolumeIdentification[]  sourceVolume, SVCVolumeIdentification[] targetVolume) {
		// sourceVolume and targetVolume are parallel arrays. Index i in each forms one pair.
		String[] sources = new String[sourceVolume.length];
		String[] targets = new String[targetVolume.length];
		for (int i = 0; i < sourceVolume.length; i++) {
			sources[i] = Integer.toString(sourceVolume[i].getDeviceID());
			targets[i] = Integer.toString(targetVolume[i].getDeviceID());
		}

		try {
			CommandResult result;
			switch (flags.getCommand()) {
				case 101: { // create relationship
					// The auxiliary cluster is taken from the first target only, so all pairs in
					// one call are created toward that cluster.
					Element auxClusterElement = SVCMemoryMap.getClusterElementByNameOrID(targetVolume[0].getSystemName());
					String auxCluster = auxClusterElement.getNickname();
					SVCRemoteCopyConsistencyGroup rccgroup = null;
					String cgName = null;
					// A consistency group is parsed only for a non-null, non-empty string.
					// Otherwise the relationships are created outside any group.
					if ((flags.getConsistencyGroup() != null) && !flags.getConsistencyGroup().equals("")) {
						rccgroup = SVCRemoteCopyConsistencyGroup.parseConsistencyGroup(flags.getConsistencyGroup(),
							flags.getCopyType());
						cgName = rccgroup.getConsistencyGroupName();
					}

					boolean synced = isAlreadySynchronizedFlagEnabled(flags);
					
					// Copy type 2 creates a global relationship and any other type a non-global
					// one. This matches the query filter, where 2 selects "global".
					boolean global = flags.getCopyType() == 2;
					CreateRemoteCopyCommand createCommand = new CreateRemoteCopyCommand(sources, targets, 
							auxCluster, cgName, synced, global);
					return executePairCommand(createCommand, sourceVolume);
				}
				
				case 2: { // delete relationship
					boolean force = flags.hasOption(503);
					String[] pairs;
					
					// Option 507 addresses the relationships by target volume id instead of source
					// volume id. The stop, start, cycling, aux change volume and switch cases
					// follow the same rule. Case 7 always uses the sources.
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
						
					DeleteRemoteCopyCommand deleteCommand = new DeleteRemoteCopyCommand(pairs, force);
					return executePairCommand(deleteCommand, sourceVolume);
				}
                
				case 3: { // stop relationship
					boolean allowAccess = flags.hasOption(505);
					
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
					
					StopRemoteCopyCommand stopCommand = new StopRemoteCopyCommand(pairs, allowAccess);
					return executePairCommand(stopCommand, sourceVolume);
				}
                
				case 4: { // start relationship
					// direction is true unless option 502 is set.
					boolean direction = !flags.hasOption(502);
					// For a single relationship, force comes from option 503.
					boolean force = flags.hasOption(503);
					boolean clean = flags.hasOption(504);
					
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
					
					StartRemoteCopyCommand startCommand = new StartRemoteCopyCommand(pairs, direction, force, clean);
					return executePairCommand(startCommand, sourceVolume);
				}
				
				case 5: { // change cycling mode
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
						
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(pairs, flags.getCycle_mode());
					return executePairCommand(modifyCommand, sourceVolume);
				}
                
				case 6: { // change cycle period
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
					
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(pairs, flags.getCycle_period());
					return executePairCommand(modifyCommand, sourceVolume);
				}
                
				case 7: { // change master change volumes
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(sources, ModifyRemoteCopyCommand.CHANGE_MASTER_CHANGE_VOLS, flags.getChangeNames());
					return executePairCommand(modifyCommand, sourceVolume);
				}
				
				case 8: { // change aux change volumes
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
										
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(pairs, ModifyRemoteCopyCommand.CHANGE_AUX_CHANGE_VOLS, flags.getChangeNames());
					return executePairCommand(modifyCommand, sourceVolume);
				}
    
				case 32768: { // switch relationship
					boolean direction = !flags.hasOption(502);
					boolean isCG = false;
					
					String[] pairs;
					
					if(flags.hasOption(507))
						pairs = targets;
					else
						pairs = sources;
					
					// false marks a single relationship rather than a group.
					SwitchRemoteCopyCommand switchCommand = new SwitchRemoteCopyCommand(pairs, false, direction);
					return executePairCommand(switchCommand, sourceVolume);
				}
			
				default:
					// result is assigned only here. Every other case returns directly.
					result = new CommandResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand())});
			}
			
			return result;
		} catch (ClusterNotFoundException cnfe) {
			// ClusterNotFoundException gives IWNH1200E with the device name. Any other exception
			// gives IWNH1215E with the location, so this method never throws.
			Log.exception(this, "remoteCopyCommand", cnfe);
			return new CommandResult("IWNH1200E", new String[] { cnfe.getDeviceName()});
		} catch (Exception ioe) {
			HWLog.log.exception(this, "remoteCopyCommand", ioe);
			return new CommandResult("IWNH1215E", new String[] { getHardwareLocation() });
		}
	}

	/**
	 * Check the generic and SVC specific flags for the flag to see if we should attempt to
	 * create the relationship without synchronizing the source and target volumes. In addition
	 * check for the no-copy-touch file.
	 * @param flags {@link RemoteCopyFlags}
	 * @return boolean true is already synchronized flag enabled
	 */
	protected boolean isAlreadySynchronizedFlagEnabled(RemoteCopyFlags flags) {
		// flags may be null. Either option 506 or the no-copy touch file creates the relationship
		// as already synchronized.
		if(flags != null && flags.hasOption(506)){
			return true;
		} else if(SVCConfiguration.isNoCopyTouchFilePresent()){
			return true;
		}
		
		return false;
	}

	/**
	 * The command for SVC devices in the consistency group hierarchy is the remote copy command,
	 * so this delegates to the remote copy consistency group command.
	 */
	public CommandResult syncCopyCGroupCommand(SyncCGFlags flags, SVCSyncConsistencyGroup group, SVCContinuousRelationship relationship) throws CSMException {
		// These casts throw ClassCastException unless the flags are RemoteCopyCGFlags and the
		// group is an SVCRemoteCopyConsistencyGroup.
		RemoteCopyCGFlags rccgflags = (RemoteCopyCGFlags) flags;
		SVCRemoteCopyConsistencyGroup rcgroup = (SVCRemoteCopyConsistencyGroup) group;

		return remoteCopyConsistencyGroupCommand(rccgflags, rcgroup, relationship);
	}

	
	@Override
	public SVCRemoteCopyGroupResult remoteCopyConsistencyGroupCommand(RemoteCopyCGFlags flags, SVCRemoteCopyConsistencyGroup group, SVCContinuousRelationship relationship) throws CSMException {
		try{
			// Consistency group name, can be null when creating.
			boolean cgIsName = true;
			String consistencyGroupName = group.getConsistencyGroupName();

			// When the name is unknown, option 507 picks the remote group id, otherwise the system
			// id is used. The same colon rule as above strips a leading "abc:" prefix.
			if ("UNKNOWN".equalsIgnoreCase(consistencyGroupName)) {
				if (flags.hasOption(507)) {
					consistencyGroupName = group.getRemoteConsistencyGroupID();
				} else {
					consistencyGroupName = group.getSystemConsistencyGroupID();
				}

				cgIsName = false;
				if (consistencyGroupName.indexOf(':') > 0) {
					consistencyGroupName = consistencyGroupName.substring(consistencyGroupName.indexOf(':') + 1);
				}
			}

			consistencyGroupPoller.removeConsistencyGroupFromMap(group);

			switch (flags.getCommand()) {
				case 100: { // create cg
					String auxClusterID;
					
					// A remote cluster name of "UNKNOWN" is passed through unchanged. Any other
					// value is resolved through the memory map.
					if("UNKNOWN".equalsIgnoreCase(group.getRemoteClusterName()))
						auxClusterID = group.getRemoteClusterName();
					else 
						auxClusterID = SVCMemoryMap.getClusterNameByIDAlias(group.getRemoteClusterName());
					String newCGName = group.getCgNameForCreate() == null ? null : group.getCgNameForCreate().replace(" ", "_");
					
					CreateRemoteCopyCGCommand createCommand = new CreateRemoteCopyCGCommand(auxClusterID, newCGName);
					CliResult result = cli.execute(createCommand);
                    
					HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...) ["+getHardwareLocation()+"]", "CreateResult = " + result.getMessage() + ", errorCode = " + result.getErrorCode() + ", identifier = " + result.getObjectIdentifier());
					// As for FlashCopy, any create error leads to one retry without a name.
					if(result.isError()) {
						if(result.getErrorCode().equals(RC_CGNAME_ALREADY_EXISTS)){
							HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...)", "Create command failed. Specified CG name already exists.");
						}
						
						HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...) ["+getHardwareLocation()+"]", "Create command is being retried without specifying a cg name. The SVC hardware will generate one. ");
						createCommand = new CreateRemoteCopyCGCommand(auxClusterID);
						result = cli.execute(createCommand);
						HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...) ["+getHardwareLocation()+"]", "CreateResult = " + result.getMessage() + ", errorCode = " + result.getErrorCode() + ", identifier = " + result.getObjectIdentifier());
					}
					
					if(result.isSuccess()){
						String cgName = ((ConsistencyGroupResult) result).getConsistencyGroupName();
                    
						//Need to ask the hardware for more information about the cg that was just created and transform into the SVCRemoteCopyConsistencyGroup
                        RCConsistencyGroupQuery consistencyGroupQuery = new RCConsistencyGroupQuery(cgName);
                        CliResult cgQueryResult = cli.execute(consistencyGroupQuery);
                        if(!cgQueryResult.isSuccess()){
                        	HWLog.log.error(this, "remoteCopyConsistencyGroupCommand ["+getHardwareLocation()+"]", "Error querying for the cg info: " + cgQueryResult.getErrorCode());
                        	return new SVCRemoteCopyGroupResult(cgQueryResult.getErrorCode(), new String[] { cgQueryResult.getObjectIdentifier(), cgQueryResult.getMessage() });
                        }
                        
                        HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...) ["+getHardwareLocation()+"]", "QueryResult = " + result.getMessage());
                        RCConsistencyGroupQueryResult rccgQueryResult = (RCConsistencyGroupQueryResult) cgQueryResult;
                        RemoteCopyConsistencyGroup rcGroup = rccgQueryResult.getConsistencyGroups()[0];
                        HWLog.log.info(this, "remoteCopyConsistencyGroupCommand(...) ["+getHardwareLocation()+"]", "Consistency group found: " + rcGroup);
                        // The returned group is built from the hardware's answer: name and id from
                        // the query, system name copied from the request.
                        SVCRemoteCopyConsistencyGroup remoteCopyConsistencyGroup = new SVCRemoteCopyConsistencyGroup(null, null, null);
                        remoteCopyConsistencyGroup.setCGroupName(rcGroup.getName());
                        remoteCopyConsistencyGroup.setConsistencyGroupName(rcGroup.getName());
                        remoteCopyConsistencyGroup.setSystemConsistencyGroupID(Integer.toString(rcGroup.getId()));
                        
                        //The RC response doesn't have the remote consistency group ID, so it is set to UNKNOWN.
                        remoteCopyConsistencyGroup.setRemoteConsistencyGroupID("UNKNOWN");
                        remoteCopyConsistencyGroup.setSystemName(group.getSystemName());
                        SVCRemoteCopyGroupResult createRemoteCGResult = new SVCRemoteCopyGroupResult(remoteCopyConsistencyGroup);
                        HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully create consistency group: " + remoteCopyConsistencyGroup);
						return createRemoteCGResult;
                    }
					//Something went wrong...
					SVCRemoteCopyGroupResult failedCreateAttemptResult = new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[]{result.getErrorCode()});
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Failed to create cg: " + failedCreateAttemptResult);
					return failedCreateAttemptResult;
				}

				case 101: { // delete cg
					boolean force = flags.hasOption(502);
					
					DeleteRemoteCopyCGCommand deleteCommand = new DeleteRemoteCopyCGCommand(consistencyGroupName, force);
					CliResult result = cli.execute(deleteCommand);
					
					if(result.isSuccess())
					{
						HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully deleted remote copy consistency group " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}
					//Something went wrong...
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Failed to delete consistency group " + group.getConsistencyGroupName() + ". Received error "+result.getErrorCode());
					// A delete failure uses the fixed key IWNH1403E, with the group name and the
					// hardware code as inserts. The other cases use the hardware code itself as
					// the key.
					return new SVCRemoteCopyGroupResult("IWNH1403E", new String[]{ group.getConsistencyGroupName(), result.getErrorCode() });
				}
                
				case 0:{ // add relationship to cg
					String[] rcrels;
					// relationship must be non-null for cases 0 and 1. Option 507 picks its target
					// id instead of its source id.
					if(flags.hasOption(507)){
						SVCVolumeIdentification target = relationship.getTarget();
						rcrels = new String[] {Integer.toString(target.getDeviceID())};
					}else{
						SVCVolumeIdentification source = relationship.getSource();
						rcrels = new String[] {Integer.toString(source.getDeviceID())};
					}

					boolean force = flags.hasOption(508);
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(rcrels, consistencyGroupName, force);
					CliResult result = cli.execute(modifyCommand);
					
					if(result.isSuccess())
					{
						HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully added pair "+relationship+" to "+group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}
					//Something went wrong...
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Attempt to add pair "+relationship+" to "+group.getConsistencyGroupName()+" failed with error code "+result.getErrorCode());
					return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { modifyCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
				} 
				
				case 1: { // remove relationship from cg
					String[] rcrels;
					if(flags.hasOption(507)){
						SVCVolumeIdentification target = relationship.getTarget();
						rcrels = new String[] {Integer.toString(target.getDeviceID())};
					}else{
						SVCVolumeIdentification source = relationship.getSource();
						rcrels = new String[] {Integer.toString(source.getDeviceID())};
					}

					boolean force = true;

					// Removing a single pair from the group is always forced.
					ModifyRemoteCopyCommand modifyCommand = new ModifyRemoteCopyCommand(rcrels, null, true);
					CliResult result = cli.execute(modifyCommand);

					if(result.isSuccess()) {						
						HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully removed pair "+relationship+" from "+group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}
					
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Attempt to remove pair "+relationship+" from "+group.getConsistencyGroupName()+" failed with error code "+result.getErrorCode());
					return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[]{ modifyCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode() }, group);
				}

				case 2: { // remove all pairs from the cg and delete them from the hardware
					// The pairs are selected by group name or by group id, depending on cgIsName.
					String filter = "consistency_group_name";
					if(!cgIsName){
						filter = "consistency_group_id";
					}

					RemoteCopyQuery pairQuery = new RemoteCopyQuery(filter, consistencyGroupName);
					RemoteCopyQueryResult queryResult = (RemoteCopyQueryResult) cli.execute(pairQuery);
					if(!queryResult.isSuccess()){
						HWLog.log.error(this, "remoteCopyConsistencyGroupCommand - [" + getHardwareLocation() + "]", "Failed the query for the remote copy pairs in consistency group " + consistencyGroupName + ": " + queryResult.getErrorCode());
						return new SVCRemoteCopyGroupResult(queryResult.getErrorCode(), new String[] { queryResult.getObjectIdentifier(), queryResult.getMessage() });
					}

					RemoteCopyRelationship[] relationships = queryResult.getRemoteCopyRelationships();
					if(relationships.length > 0){
						String[] rcrels = new String[relationships.length];
						for(int i=0; i<relationships.length; i++){
							rcrels[i] = Integer.toString(relationships[i].getId());
						}

						boolean force = flags.hasOption(508);
						HWLog.log.trace(this, "remoteCopyConsistencyGroupCommand()", "Removing pairs from the consistency group");
						// This takes two steps: the pairs are first taken out of the group, then
						// deleted. If taking them out fails, nothing is deleted. If the delete
						// fails, the pairs are left outside the group. Option 508 sets force for
						// both steps.
						ModifyRemoteCopyCommand removePairs = new ModifyRemoteCopyCommand(rcrels, null, force);
						CliResult result = cli.execute(removePairs);
						if(!result.isSuccess()){
							HWLog.log.error(this, "remoteCopyConsistencyGroupCommand", "Error removing pairs from cg");
							return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { removePairs.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
						}

						HWLog.log.trace(this, "remoteCopyConsistencyGroupCommand()", "Deleting pairs from the hardware");
						DeleteRemoteCopyCommand deletePairs = new DeleteRemoteCopyCommand(rcrels, force);
						result = cli.execute(deletePairs);
						if(result.isSuccess()){
							HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully removed all relationships from consistency group " + group.getConsistencyGroupName());
							return new SVCRemoteCopyGroupResult(group);
						}

						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Attempt to remove all pairs from consistency group " + group.getConsistencyGroupName() + " failed with error code " + result.getErrorCode());
						return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { deletePairs.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
					}

					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "No pairs found in consistency group " + group.getConsistencyGroupName());
					return new SVCRemoteCopyGroupResult(group);
				}

				case 3: { // stop cg
					boolean allowAccess = flags.hasOption(505);
					
					StopRemoteCopyCommand stopCommand = new StopRemoteCopyCommand(consistencyGroupName, allowAccess);
					CliResult result = cli.execute(stopCommand);
					
					if(result.isSuccess())
					{
						HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully issued FRACTURE_ALL command to " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}
					//Something went wrong....
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Attempt to issue FRACTURE_ALL command to " + group.getConsistencyGroupName() + " failed with error code "+result.getErrorCode());
					return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { stopCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()});
				}

				case 4: { // start cg
					boolean direction = !flags.hasOption(502);
					// For a group start, force comes from option 508, while the
					// single-relationship start uses 503.
					boolean force = flags.hasOption(508);
					boolean clean = flags.hasOption(504);
					
					StartRemoteCopyCommand startCommand = new StartRemoteCopyCommand(consistencyGroupName, direction, force, clean);
					CliResult result = cli.execute(startCommand);
					if(result.isSuccess())
					{
						HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully issued RESYNC_ALL command to " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}
					//Something went wrong...
					HWLog.log.exit(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Attempt to issue RESYNC_ALL command to " + group.getConsistencyGroupName() + " failed with error code "+result.getErrorCode());
					return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { startCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()});
				}

				case 5: { // change cycling mode
					ModifyRemoteCopyGroupCommand modifyCGCommand = new ModifyRemoteCopyGroupCommand(consistencyGroupName, flags.getCycle_mode());
					CliResult result = cli.execute(modifyCGCommand);
					if(result.isSuccess())
					{
						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully issued COMMAND_CHANGE_CYCLING_MODE command to " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}else{
						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "The COMMAND_CHANGE_CYCLING_MODE command to " + group.getConsistencyGroupName() + " failed with error code "+result.getErrorCode());
						return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { modifyCGCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
					}
				}

				case 6: { // change cycle period
					ModifyRemoteCopyGroupCommand modifyCGCommand = new ModifyRemoteCopyGroupCommand(consistencyGroupName, flags.getCycle_period());
					CliResult result = cli.execute(modifyCGCommand);
					if(result.isSuccess())
					{
						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully issued COMMAND_CHANGE_CYCLING_PERIOD command to " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}else{
						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "The COMMAND_CHANGE_CYCLING_PERIOD command to " + group.getConsistencyGroupName() + " failed with error code "+result.getErrorCode());
						return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { modifyCGCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
					}
				}

				case 32768: { // switch cg
					boolean direction = !flags.hasOption(502);
					boolean isCG = true;
					
					SwitchRemoteCopyCommand switchCommand = new SwitchRemoteCopyCommand(consistencyGroupName, true, direction);
					CliResult result = cli.execute(switchCommand);
					if(result.isSuccess())
					{
						HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "Successfully issued SWITCH_ALL command to " + group.getConsistencyGroupName());
						return new SVCRemoteCopyGroupResult(group);
					}//Something went wrong...
					HWLog.log.debug(this, "remoteCopyConsistencyGroupCommand - " + getHardwareLocation(), "The SWITCH_ALL command to " + group.getConsistencyGroupName() + " failed with error code "+result.getErrorCode());
					return new SVCRemoteCopyGroupResult(result.getErrorCode(), new String[] { switchCommand.getCommandName(), group.getConsistencyGroupName(), result.getErrorCode()}, group);
				}

				default: {
					SVCRemoteCopyGroupResult errResult = new SVCRemoteCopyGroupResult("IWNH1217E", new String[] { Integer.toString(flags.getCommand())}, group);
					return errResult;
				}
			}
		} catch (ClusterNotFoundException cnfe) {
			Log.exception(this, "remoteCopyConsistencyGroupCommand", cnfe);
			return new SVCRemoteCopyGroupResult("IWNH1204E", new String[] { cnfe.getDeviceName()}, group);
		} catch (ConnectionException connex) {
			// ConnectionException gives IWNH1031E. Other runtime exceptions propagate to the
			// caller.
			HWLog.log.exception(this, "remoteCopyConsistencyGroupCommand", connex);
			return new SVCRemoteCopyGroupResult("IWNH1031E", new String[] { getHardwareLocation()}, group);
		}
	}
	

	/**
	 * Query the state of the given consistency group on the cluster.
	 */
	public QueryConsistencyGroupResult queryConsistencyGroup(ConsistencyGroup consistencyGroup) throws CSMException {
		// The query reads its flags only for option 507, which chooses the remote rather than the
		// system group id.
		CGFlags flags = new RemoteCopyCGFlags(-2);
		return queryConsistencyGroup(flags, consistencyGroup);
	}

	/**
	 * 
	 * @see com.ibm.csm.server.hw.svc.ISVCHardwareClient#queryConsistencyGroup(com.ibm.csm.common.hw.base.svc.CGFlags, com.ibm.csm.common.hw.base.ConsistencyGroup)
	 */
	@Override
	public QueryConsistencyGroupResult queryConsistencyGroup(CGFlags flags, ConsistencyGroup consistencyGroup) {
		HWLog.log.entry(this, "queryConsistencyGroup(ConsistencyGroup)", new StringBuffer("Entering parameters: ").append("cg=").append(consistencyGroup).append("|copyType=").append(consistencyGroup.getCopyType()).toString());
		QueryConsistencyGroupResult theResult = null;
		try {
			// Query by the group ID if we haven't yet learned the FC consistency group name
			if (consistencyGroup instanceof SVCFCConsistencyGroup) {
				SVCFCConsistencyGroup cGroup = ((SVCFCConsistencyGroup) consistencyGroup);
				String cgName = cGroup.getConsistencyGroupName();
				// When the name is unknown, the id after the first ':' is used. Here a colon at
				// index 0 is stripped as well.
				if (cGroup.isConsistencyGroupNameUnknown() || "UNKNOWN".equalsIgnoreCase(cgName)) {
					cgName = cGroup.getSystemConsistencyGroupID();
					if(cgName.indexOf(':') >= 0)
						cgName = cgName.substring(cgName.indexOf(':') + 1);
				}
				
				HWLog.log.debug(this, "queryConsistencyGroup(..) ["+getHardwareLocation()+"]", "querying for cgName of "+cgName);
                FCConsistencyGroupQuery queryCommand = new FCConsistencyGroupQuery(cgName);
                
                CliResult cliResult = cli.execute(queryCommand);
                // The instanceof check guards the cast. A successful result of another type is
                // handled as a failure.
                if(cliResult instanceof FCConsistencyGroupQueryResult && cliResult.isSuccess()) {
                	FCConsistencyGroupQueryResult queryResult = (FCConsistencyGroupQueryResult)cliResult;
                	FlashCopyConsistencyGroup[] consistencyGroupsFound = queryResult.getConsistencyGroups();
                	if (consistencyGroupsFound.length==0) {
                		// A group that is not found gets group state 0 and IWNH1400E. The remote
                		// copy branch uses native state -1 instead.
                		cGroup.setGroupState(0);
                		theResult = new QueryConsistencyGroupResult("IWNH1400E", new String[] {consistencyGroup.getCGroupName(), getHardwareLocation()});
                	}
					// Found a consistency group -- update the cGroup object to the state found on the SVC pair.
					else {
						FlashCopyConsistencyGroup group = consistencyGroupsFound[0];
						cGroup.setGroupState(group.getStatus());
						cGroup.setConsistencyGroupName(group.getName());
						theResult = new QueryConsistencyGroupResult(cGroup);
					}
                }
                else {
                	HWLog.log.exit(this, "queryConsistencyGroup - " + getHardwareLocation(), "Failed to query for cg: " + consistencyGroup);
                	// IWNH1031E gets the location as its insert. Any other code is repeated as its
                	// own insert.
                	if ("IWNH1031E".equals(cliResult.getErrorCode()))
        				theResult = new QueryConsistencyGroupResult("IWNH1031E", new String[] { getHardwareLocation()});
                	else
                		theResult = new QueryConsistencyGroupResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode()});
                }
			} else if (consistencyGroup instanceof SVCRemoteCopyConsistencyGroup) {
				// Query by the group ID if we haven't yet learned the RC
				// consistency group name
				SVCRemoteCopyConsistencyGroup cGroup = ((SVCRemoteCopyConsistencyGroup) consistencyGroup);
				String cgName = cGroup.getConsistencyGroupName();

				if (cGroup.isConsistencyGroupNameUnknown() || "UNKNOWN".equalsIgnoreCase(cgName)) {
					if (flags.hasOption(507)) {
						cgName = cGroup.getRemoteConsistencyGroupID();
					} else {
						cgName = cGroup.getSystemConsistencyGroupID();
					}
					if(cgName.indexOf(':') >= 0)
						cgName = cgName.substring(cgName.indexOf(':') + 1);
				}
				HWLog.log.debug(this, "queryConsistencyGroup(..) ["+getHardwareLocation()+"]", "querying for cgName of "+cgName);

			    RCConsistencyGroupQuery queryCommand = new RCConsistencyGroupQuery(cgName);
                CliResult cliResult = cli.execute(queryCommand);
                if(cliResult instanceof RCConsistencyGroupQueryResult && cliResult.isSuccess()) {
                	RCConsistencyGroupQueryResult queryResult = (RCConsistencyGroupQueryResult)cliResult;
                	RemoteCopyConsistencyGroup[] consistencyGroupsFound = queryResult.getConsistencyGroups();
                	if (consistencyGroupsFound.length==0) {
                		// -1 marks a remote copy group that is not found on the hardware.
                		cGroup.setNativeState(-1);
                		theResult = new QueryConsistencyGroupResult("IWNH1400E", new String[] {consistencyGroup.getCGroupName(), getHardwareLocation()});
                	}
					// Found a consistency group -- update the cGroup object to the state found on the SVC pair.
					else {
						RemoteCopyConsistencyGroup group = consistencyGroupsFound[0];
						// We found it!
						if (flags.hasOption(507)) {
							// The id is written back to the slot chosen by option 507, the same
							// one used for the lookup.
							cGroup.setRemoteConsistencyGroupID(Integer.toString(group.getId()));
						} else {
							cGroup.setSystemConsistencyGroupID(Integer.toString(group.getId()));
						}
						cGroup.setNativeState(group.getState());
						cGroup.setConsistencyGroupName(group.getName());

						HWLog.log.debug(this, "queryConsistencyGroup", "Primary is: " + group.getPrimary());
						// The primary mapping is the same as for single relationships: 0 and 3
						// give None, 1 gives Master, 2 gives Auxiliary, and anything else gives
						// Unknown.
						switch (group.getPrimary()) {
							case 0:
							case 3: {
								cGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.None);
								break;
							}

							case 1: {
								cGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Master);
								break;
							}
						
							case 2: {
								cGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Auxiliary);
								break;
							}
							
							default: {
								HWLog.log.warning(this, "queryConsistencyGroup", "Unknown primary state");
								cGroup.setPrimary(SVCConsistencyGroup.PrimaryCluster.Unknown);
								break;
							}
						}
						
						cGroup.setCyclingMode(group.getCyclingMode());
						cGroup.setCyclePeriod(group.getCyclePeriod());
						// The times must be set before the exposure time, which reads both of
						// them.
						setFreezeTimeAndServerTime(cGroup, group.getFreezeTime(), group.getServerDate());
						setDataExposureTime(cGroup);
						theResult = new QueryConsistencyGroupResult(cGroup);
						theResult.setQueriedCluster(connectionInfo.getClusterName());
					}
                }
                else {
                	HWLog.log.exit(this, "queryConsistencyGroup - " + getHardwareLocation(), "Failed to query for cg: " + consistencyGroup);
                	if ("IWNH1031E".equals(cliResult.getErrorCode()))
        				theResult = new QueryConsistencyGroupResult("IWNH1031E", new String[] { getHardwareLocation()});
                	else
                		theResult = new QueryConsistencyGroupResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode()});
                }
			} else {
				HWLog.log.error(this, "queryConsistencyGroup(Flags,ConsistencyGroup) - " + getHardwareLocation(), "Unknown consistency group type: "+consistencyGroup);
				// An unsupported group type still returns the group, with IWNH1215E and no
				// inserts.
				theResult = new QueryConsistencyGroupResult(consistencyGroup);
				theResult.setMsgKey("IWNH1215E");
				theResult.setInserts(new String[0]);
			} 
		} catch (ConnectionException connex) {
			HWLog.log.exception(this, "queryConsistencyGroup(Flags,ConsistencyGroup) - " + getHardwareLocation(), connex);
			theResult = new QueryConsistencyGroupResult(consistencyGroup);
			theResult.setMsgKey("IWNH1031E");
			theResult.setInserts(new String[] { getHardwareLocation() });
		}
		
		HWLog.log.exit(this, "queryConsistencyGroup(ConsistencyGroup)",
				new StringBuffer("Exiting parameters: ").append("cg=").append(consistencyGroup).append(": ").append(theResult.toString()).toString());
		return theResult;
	}

	/**
	 * For Global Mirror with Change Volumes, set the last creation time (freeze time) for the Remote Copy consistency group.
	 * @param cGroup - The Remote Copy Consistency Group whose last creation time is being set.
	 * @param freezeTime - A string representing the time at which the Remote Copy Consistency Group master change image was created.
	 * @param serverTime - A string representing the current time on the SVC Cluster.
	 */
	private void setFreezeTimeAndServerTime(SVCRemoteCopyConsistencyGroup cGroup, String freezeTime, String serverTime) {
		final String METHOD = "setFreezeTimeAndServerTime";
		
		// First set the server time, as this should have timezone info.
		// Its timezone is also used for the freeze time.
		String timezone = null;
		
		// A blank server time (null, empty or a single space) clears both the date and the string.
		if(serverTime == null || serverTime.length() == 0 || " ".equals(serverTime)) {
			cGroup.setServerDate(null);
			cGroup.setServerDateString(null);
		} else {
			// The raw string is kept even if parsing fails below.
			cGroup.setServerDateString(serverTime);
            try {
                // The zone token is found only when the string has exactly six tokens. Otherwise
                // timezone stays null and the JVM default zone is used.
                timezone = getTimeZoneFromString(serverTime);
            } catch(ParseException pe) {
                Log.exception(this, METHOD, pe);
            }
                
            SimpleDateFormat serverTimeFormatter = new SimpleDateFormat(SERVER_TIME_PATTERN_NO_TIMEZONE);
            // Lenient parsing rolls out-of-range fields over instead of failing, so 61 seconds
            // becomes the next minute plus one second.
            serverTimeFormatter.setLenient(true);
            if(timezone == null) {
                serverTimeFormatter.setTimeZone(SimpleTimeZone.getDefault());
            } else {
                // TimeZone.getTimeZone returns GMT for an id it does not recognize, so an unknown
                // zone abbreviation makes the time read as GMT.
                serverTimeFormatter.setTimeZone(SimpleTimeZone.getTimeZone(timezone));
            }
            try {
                // The zone token is stripped so the string fits the pattern without a zone. A
                // count other than six tokens throws here and leaves the date null.
                Date serverTimeDateObj = serverTimeFormatter.parse(removeTimeZoneFromString(serverTime));
                cGroup.setServerDate(serverTimeDateObj);
            } catch (ParseException pe) {
                Log.exception(this, METHOD, pe);
                cGroup.setServerDate(null);
            }
		}
		
		if(freezeTime == null || freezeTime.length() == 0 || " ".equals(freezeTime)) {
			cGroup.setFreezeTime(null);
		} else {
			// The freeze time has no zone of its own. It is read in the server's zone so that both
			// times are comparable in setDataExposureTime.
			SimpleDateFormat freezeTimeFormatter = new SimpleDateFormat(FREEZE_TIME_PATTERN);
			freezeTimeFormatter.setLenient(true);
			
			if(timezone == null) {
				freezeTimeFormatter.setTimeZone(SimpleTimeZone.getDefault());
			} else {
				freezeTimeFormatter.setTimeZone(SimpleTimeZone.getTimeZone(timezone));
			}
			
			try {
				Date freezeTimeDateObj = freezeTimeFormatter.parse(freezeTime);
				cGroup.setFreezeTime(freezeTimeDateObj);
			} catch (ParseException pe) {
				Log.exception(this, METHOD, pe);
				cGroup.setFreezeTime(null);
			}
			
		}
	}
	
	
	/**
	 * Sets the time difference between the SVC Cluster's current time and the Freeze Time of the SVC Remote Copy Consistency Group's Change Volumes.
	 * A.K.A. The "Data Exposure Time"
	 * @param cGroup - The consistency group whose change volume differential time is being set.
	 */
	private void setDataExposureTime(SVCRemoteCopyConsistencyGroup cGroup) {
		final String METHOD = "setDateExposureTime";
				
		Date freezeTime = cGroup.getFreezeTime();
		Date systemTime = cGroup.getServerDate();
		
		if(freezeTime != null && systemTime != null) {
			// The difference is in milliseconds: a server time of 10:00:30 and a freeze time of
			// 10:00:00 give 30 000. A negative value is kept and logged. If either time is
			// missing, the result is -1.
			long diff = systemTime.getTime() - freezeTime.getTime();
			if(diff < 0) {
				Log.warning(this, METHOD, "Negative SVC Date Exposure - Freeze Date: " + freezeTime + "  System Date: " + systemTime + "  Diff in milliseconds: " + diff);
			}
			cGroup.setDataExposureTime(diff);
		} else {
			cGroup.setDataExposureTime(-1L);
		}
	}
	

	/**
	 * Little helper method to get the SVC grabbed time zone string.
	 * @param date
	 * @return
	 * @throws ParseException
	 */
	private static String getTimeZoneFromString(String date) throws ParseException {
		// Splits on spaces only. "Day Mon d HH:mm:ss ZONE yyyy" gives six tokens with ZONE at
		// index 4. A leading space adds an empty first token, making seven, which throws
		// ParseException.
		String[] parts = date.split(" +"); // Split on one or more spaces
		if(parts.length != 6){
			throw new ParseException("Unexpected # of tokens for input"
					+ date, 0);
		}
		String timeZone = parts[4];
		return timeZone;
	}
    
	/**
	 * Helper method to remove the fifth token (the timezone) from a date string
	 * 
	 * @param date
	 *            a date string
	 * @return a transformed date string
	 * @throws ParseException
	 *             if date is not parseable
	 */
	private static String removeTimeZoneFromString(String date) throws ParseException {
		// Unlike the zone lookup, this splits on any whitespace, tabs included.
		String[] parts = date.split("\\s+");
		// Split on one or more whitespace characters
		if (parts.length != 6) {
			throw new ParseException(
					"Unexpected # of tokens for input" + date, 0);
		}

		StringBuilder updatedTime = new StringBuilder();
		// Keeps tokens 0 to 3 and 5 joined by single spaces, so "Day Mon d HH:mm:ss ZONE yyyy"
		// becomes "Day Mon d HH:mm:ss yyyy", matching SERVER_TIME_PATTERN_NO_TIMEZONE.
		for (int i = 0; i < 6; i++) {
			if (i != 4) {
				updatedTime.append(parts[i] + " ");
			}
		}
		return updatedTime.toString().trim();
	}
    
	@Override
	public CommandResult pathCommand(PathFlags flags, SVCPathIdentification thePath) {
		return null;
	}
	
	/**
	 * The path fields are reset to 0 first, so a failed query or no matching partner reports no
	 * path and no bandwidth.
	 */
	@Override
	public SVCPathQueryResult queryPath(SVCPathIdentification thePath) {
		HWLog.log.entry(this, "queryPath(SVCPathIdentification)", "Entering parameters: thePath="+thePath);
		thePath.setState(0);
		thePath.setNumberOfPaths(0);
		thePath.setBandwidth(0);

		ClusterQueryResult clusterQueryResult = (ClusterQueryResult) executeCommand(new ClusterQuery(), ClusterQueryResult.class);
		if (!clusterQueryResult.isSuccess())
		{
			HWLog.log.error(this, "queryPath(SVCPathIdentification) ["+getHardwareLocation()+"]", "Failed cluster query");
			return new SVCPathQueryResult(clusterQueryResult.getErrorCode(), new String[] { clusterQueryResult.getObjectIdentifier(), clusterQueryResult.getMessage() });
		}

		boolean isFullyConfigured = false;
		boolean isPartiallyConfigured = false;
		
		// A partner matches by name, alias or id. With several matches, a full configuration wins
		// over a partial one, and the bandwidth comes from the last match.
		for(Cluster partneredCluster : clusterQueryResult.getRemoteClusters()) {
			if (partneredCluster.getName().equals(thePath.getTargetRemoteCluster()) ||
				partneredCluster.getAlias().equals(thePath.getTargetRemoteCluster()) ||
				partneredCluster.getId().equals(thePath.getTargetRemoteCluster()) ) {
				thePath.setBandwidth(partneredCluster.getBandwidth());
				thePath.setNumberOfPaths(1);

				HWLog.log.debug(this, "queryPath(SVCPathIdentification)", "partnership = '"+partneredCluster.getPartnership()+"'");				
				if (partneredCluster.isFullyConfigured())
					isFullyConfigured = true;
				else if (partneredCluster.isPartiallyConfigured())
					isPartiallyConfigured = true;
			}
		}
		
		// 100 means fully configured, 101 partially configured, 0 neither.
		if (isFullyConfigured)
			thePath.setState(100);
		else if (isPartiallyConfigured)
			thePath.setState(101);
		else
			thePath.setState(0);
		
		// The top-level result and its single sub-result both carry IWNH1000I.
		SVCPathQueryResult result = new SVCPathQueryResult("IWNH1000I", new String[] {});
		result.setTheResults(new SVCPathQueryResult[] { new SVCPathQueryResult() });
		result.setThePaths(new SVCPathIdentification[] {thePath});

		result.getTheResults()[0].setMsgKey("IWNH1000I");
		result.getTheResults()[0].setInserts(new String[] { });
		
		HWLog.log.exit(this, "queryPath(SVCPathIdentification)", "Exiting parameters: thePath="+thePath);
		return result;
	}
	
	@Override
	public GenericPathStateResult queryAllGenericPaths() {
		HWLog.log.entry(this, "queryAllGenericPaths() [" + getHardwareLocation() + "]");
		
		// Uses the cached state. When it is not 0, no CLI call is made.
		int connectionStatus = this.getConnectionStates()[0];
		if(connectionStatus != 0) {
			HWLog.log.exit(this, "queryAllGenericPaths() [" + getHardwareLocation() + "]", "Not connected to server");
			return new GenericPathStateResult(new GenericPathIdentification[0], "IWNH1031E", new String[] {
				this.getHardwareLocation() });
		}

		ClusterQueryResult clusterQueryResult = (ClusterQueryResult)executeCommand(new ClusterQuery(), ClusterQueryResult.class);
		if (!clusterQueryResult.isSuccess()) {
			HWLog.log.warning(this, "queryAllGenericPaths() [" + this.getHardwareLocation() + "]", "Query Result: "+clusterQueryResult);
			HWLog.log.exit(this, "queryAllGenericPaths() [" + this.getHardwareLocation() + "]");
			return new GenericPathStateResult(new GenericPathIdentification[0], clusterQueryResult.getErrorCode(), new String[] {});
		}

		Cluster localCluster = clusterQueryResult.getLocalCluster();
		Collection<Cluster> remoteClusters = clusterQueryResult.getRemoteClusters();

		// No partnerships is a success with an empty path list.
		if(remoteClusters.isEmpty()) {
			HWLog.log.exit(this, "queryAllGenericPaths() [" + this.getHardwareLocation() + "]", "No paths found");
			return new GenericPathStateResult(new GenericPathIdentification[0], "IWNH1000I", new String[0]);
		}

		ArrayList<GenericPathIdentification> pathIDs = new ArrayList<GenericPathIdentification>();
		
		for (Cluster remoteCluster : remoteClusters) {
			// Each path runs from the local cluster alias to the remote cluster alias.
			GenericPathIdentification genericPathID = new GenericPathIdentification(SVCECConstants.deviceTypeConstantDefault(), localCluster.getAlias(), remoteCluster.getAlias());
			
			// An unconfigured partner is still listed, with 0 paths and state 0.
			if(!remoteCluster.isFullyConfigured() && !remoteCluster.isPartiallyConfigured()){
				genericPathID.setNumberOfPaths(0);
				genericPathID.setState(0);
			}
			else{
				genericPathID.setNumberOfPaths(1);
				genericPathID.setState(1);
	
				if (remoteCluster.isFullyConfigured())
					genericPathID.setDetailedState(100);
				else
					genericPathID.setDetailedState(101);
			}
			pathIDs.add(genericPathID);
		}
		
		GenericPathIdentification[] pathIDArray = pathIDs.toArray(new GenericPathIdentification[pathIDs.size()]);
		
		HWLog.log.exit(this, "queryAllGenericPaths() [" + getHardwareLocation() + "]", "Found " + pathIDs.size() + " paths: " + Arrays.toString(pathIDArray));
		return new GenericPathStateResult(pathIDArray, "IWNH1000I", new String[0]);
	}


	/**
	 * Query a relationship between source and target. The metro mirror, global mirror
	 * and FlashCopy relationships are tried in turn.
	 */
	@Override
	public RelationshipResult queryRelationship(SVCVolumeIdentification sourceVolume, SVCVolumeIdentification targetVolume) {
		SVCVolumeIdentification[] sourceVolumes = { sourceVolume };
		SVCVolumeIdentification[] targetVolumes = { targetVolume };
        
		// COW can be either FC or RC Async, so first try Sync.  
		RelationshipResult syncResult = queryRemoteCopyRelationships(sourceVolumes, targetVolumes, 3);
		// A remote copy result is used only if it succeeded (type 0), holds at least one
		// relationship, and its first entry is not an SVCGenericRelationship. Only the first entry
		// is checked.
		if (syncResult.getResultType() == CmdResult.INFO && syncResult.getTheRelationships() != null && syncResult.getTheRelationships().length > 0 && !(syncResult.getTheRelationships()[0] instanceof SVCGenericRelationship))
		{
			return syncResult;
		}
		
		// Next try Async:
		RelationshipResult asyncResult = queryRemoteCopyRelationships(sourceVolumes, targetVolumes, 2);
		if (asyncResult.getResultType() == CmdResult.INFO && asyncResult.getTheRelationships() != null && asyncResult.getTheRelationships().length > 0 && !(asyncResult.getTheRelationships()[0] instanceof SVCGenericRelationship))
		{
			return asyncResult;
		}
		
		// Finally try FC:
		RelationshipResult fcResult = queryFlashCopyRelationships(sourceVolumes, targetVolumes);
		// The FlashCopy result is returned as it is, even when it failed.
		return fcResult;
	}

	/**
	 * @see ISVCHardwareClient#queryRelationships(SVCVolumeIdentification[], SVCVolumeIdentification[])
	 */
	@Override
	public RelationshipResult queryRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes) {
		// -1 queries both global and metro mirror relationships
		RelationshipResult rcResult = queryRemoteCopyRelationships(sourceVolumes, targetVolumes, -1);
		if (rcResult.getResultType() == CmdResult.INFO && rcResult.getTheRelationships() != null && rcResult.getTheRelationships().length > 0 && !(rcResult.getTheRelationships()[0] instanceof SVCGenericRelationship)) {
			return rcResult;
		}
		
		RelationshipResult fcResult = queryFlashCopyRelationships(sourceVolumes, targetVolumes);
		
		return fcResult;
	}
	
	/**
	 * Determine the remote copy inquiry to perform based on the copy type parameter.
	 * @see ISVCHardwareClient#queryRemoteCopyRelationships(SVCVolumeIdentification[], SVCVolumeIdentification[], int)
	 */
	@Override
	public RelationshipResult queryRemoteCopyRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes, int copyType) {
		final String METHOD = "queryRemoteCopyRelationships() [" + getHardwareLocation() + "]";
		Log.entry(this, METHOD, copyType);
		
		String copyTypeFilterValue;
		
		// Copy type 3 maps to "metro", 2 to "global" and -1 to both. Any other value fails without
		// a query.
		if (copyType == 3) {
			copyTypeFilterValue = "metro";
		} else if (copyType == 2) {
			copyTypeFilterValue = "global";
		} else if (copyType == -1) {
			copyTypeFilterValue = null;
		} else {
			HWLog.log.error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation(), "Error - copyType " + copyType + " is not an understood copyType");
			HWLog.log.exit(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation());
			return new RelationshipResult("IWNH1215E", new String[0]);
		}
		
		RemoteCopyQuery remoteCopyMappingQuery;
		if (copyTypeFilterValue == null) {
			remoteCopyMappingQuery = new RemoteCopyQuery();
		} else {
			remoteCopyMappingQuery = new RemoteCopyQuery("copy_type", copyTypeFilterValue);
		}
		
		// Narrow the query to the relationship when a single pair is requested
		if(sourceVolumes.length == 1 && targetVolumes.length == 1) {
			// With exactly one pair, the query is narrowed to the relationship named by the source
			// device id as a string, for example "17". With several pairs, every relationship of
			// the copy type is fetched and matched here.
			remoteCopyMappingQuery.setRelationshipName(sourceVolumes[0].getDeviceID() + "");
		}
	
		// Issue query against the remoteCopyMappingQuery above.  Results are stored in rcMapQueryResult.
		RemoteCopyQueryResult rcMapQueryResult = (RemoteCopyQueryResult)executeCommand(remoteCopyMappingQuery, RemoteCopyQueryResult.class);
		//Construct a RelationshipResult, theResult, to return.  Set it to "SUCCESS" and "I".  This will change later if something goes wrong.
		RelationshipResult theResult = new RelationshipResult("IWNH1000I", new String[0]);
		// One slot per requested pair, in request order.
		theResult.setTheResults(new RelationshipResult[sourceVolumes.length]);
		theResult.setTheRelationships(new Relationship[sourceVolumes.length]);
		
		// A later relationship with the same key replaces an earlier one.
		Hashtable<String, RemoteCopyRelationship> remoteCopyMapping = new Hashtable<String, RemoteCopyRelationship>();
		
        if (rcMapQueryResult.getResultType() == CliResult.SUCCESS) {
			RemoteCopyRelationship[] rcrels = rcMapQueryResult.getRemoteCopyRelationships();
            
			for (int i = 0; i < rcrels.length; i++) {
				String key;
				// The key always lists the primary side first. When the auxiliary side is primary
				// (2), it is aux:master; otherwise master:aux. For master vdisk 5 and aux vdisk 9
				// with primary 2, the key is "9:5".
				if (rcrels[i].getPrimary() == 2) {
					key = rcrels[i].getAuxVDiskId() + ":" + rcrels[i].getMasterVDiskId();
				} else {
					key = rcrels[i].getMasterVDiskId() + ":" + rcrels[i].getAuxVDiskId();
				}
				
				remoteCopyMapping.put(key, rcrels[i]);
			}

			// Now loop through the requested pairs and look them up in the hash
			for (int i = 0; i < sourceVolumes.length; i++) {
				SVCContinuousRelationship theRelationship = new SVCContinuousRelationship(sourceVolumes[i], targetVolumes[i], copyType);
				String key = sourceVolumes[i].getDeviceID() + ":" + targetVolumes[i].getDeviceID();
				
				RemoteCopyRelationship rcrel = remoteCopyMapping.get(key);
				
				// The reversed lookup lets a requested pair match whichever side is primary.
				// Source 5 and target 9 miss "5:9" above but find "9:5" here.
				if(rcrel == null) {
					String newKey = targetVolumes[i].getDeviceID() + ":" + sourceVolumes[i].getDeviceID();
					rcrel = remoteCopyMapping.get(newKey);
				}
				//if rcrel was not null, this means that it was actually found/defined on the hardware.
				if(rcrel != null) {
					theRelationship.setNativeState(rcrel.getState());
					// "Defined" is set before the state switch below. A native state that the
					// switch does not map keeps this value, and updateOutOfSyncCounts then counts
					// the whole source as out of sync.
					theRelationship.setPairState("Defined");

					String consistencyGroupIdString = Integer.toString(rcrel.getCgId());
					//for non-consistencyGroup, it is set to -1
					if (rcrel.getCgId() < 0) {
						consistencyGroupIdString = null;
					}
                                        
					HWLog.log.trace(this, "queryRemoteCopyRelationships() - " + getHardwareLocation(), "Consistency Group ID for pair " + key + " is " + consistencyGroupIdString);
					theRelationship.setConsistencyGroup(consistencyGroupIdString);
                    
					int progress = rcrel.getProgress();
                    
					switch (rcrel.getPrimary()) {
						case 0:
						case 3: {
							theRelationship.setPrimaryCluster(SVCConsistencyGroup.PrimaryCluster.None);
							break;
						}
                        
						case 1: {
							theRelationship.setPrimaryCluster(SVCConsistencyGroup.PrimaryCluster.Master);
							break;

						}
                        
						case 2: {
							theRelationship.setPrimaryCluster(SVCConsistencyGroup.PrimaryCluster.Auxiliary);
							break;
						}
                        
						default: {
							HWLog.log.warning(this, "queryRemoteCopyRelationships", "Unknown primary state");
							theRelationship.setPrimaryCluster(SVCConsistencyGroup.PrimaryCluster.Unknown);
							break;
						}
					}

					// Map the native state of the relationship to a pair state.
					switch(rcrel.getState()){
						case -1:
							theRelationship.setPairState("Defined");
							// updateOutOfSyncCounts later sets this again to the full source size,
							// because the pair state is "Defined".
							theRelationship.setNumberOutOfSync(theRelationship.getTotalSyncCount());
							progress=0;
							break;
						case 0:
							theRelationship.setPairState("IDLE");
							break;
						case 1:
							theRelationship.setPairState("FRACTURED_IDLE");
							break;
						case 2:
							theRelationship.setPairState("DUPLEX");
							theRelationship.setNumberOutOfSync(0);
							// Progress 100 makes the out-of-sync count 0. State 9 is also DUPLEX
							// but keeps the progress reported by the hardware.
							progress = 100;
							break;
						case 3:
							theRelationship.setPairState("BROKEN");
							break;
						case 4:
							theRelationship.setPairState("SUSPENDED");
							break;
						case 5:
							theRelationship.setPairState("SYNCHRONIZING");
							break;
						case 6:
							theRelationship.setPairState("BROKEN");
							break;
						case 7:
							theRelationship.setPairState("SUSPENDED");
							break;
						case 9:
							theRelationship.setPairState("DUPLEX");
							break;
						default:
							HWLog.log.error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation(), "Native State not understood!! nativeState = "+rcrel.getState());
							break;
					}
                    
					updateOutOfSyncCounts(sourceVolumes[i], theRelationship, progress);
					theRelationship.setCopyType(rcrel.getCopyType());
					
					theRelationship.setSourceState(rcrel.getState());
					theRelationship.setTargetState(rcrel.getState());
					theRelationship.setStatus(rcrel.getStatus());
					theRelationship.setFreeze_time(rcrel.getFreezeTime());
					theRelationship.setCycling_mode(rcrel.getCyclingMode());
					theRelationship.setCycle_period(rcrel.getCyclePeriod());
					theRelationship.setMaster_change_vdisk_id(rcrel.getMasterChangeVdiskId());
					theRelationship.setMaster_change_vdisk_name(rcrel.getMasterChangeVdiskName());
					theRelationship.setAux_change_vdisk_id(rcrel.getAuxChangeVdiskId());
					theRelationship.setAux_change_vdisk_name(rcrel.getAuxChangeVdiskName());

					theResult.getTheRelationships()[i] = theRelationship;
				} else {
					//Unable to locate remote copy relationship defined on the hardware for this specific source-->target combination.
					HWLog.log.trace(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation(), "Unable to find remote copy mapping for " + sourceVolumes[i] + " -> " + targetVolumes[i]);

					// A pair that is not found gets a "Defined" placeholder counted as fully out
					// of sync. Its sub-result is still IWNH1000I.
					SVCContinuousRelationship genrel = new SVCContinuousRelationship(sourceVolumes[i], targetVolumes[i], "Defined");
					updateOutOfSyncCounts(sourceVolumes[i], genrel, 0);
					theResult.getTheRelationships()[i] = genrel;
				}
				
				theResult.getTheResults()[i] = new RelationshipResult("IWNH1000I", new String[0]);
			}
		} 
        
        else {
            HWLog.log.error(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation(), "The query for the remote copy mappings was not successful.");
            // A failed query replaces the whole result, so there are no per-pair entries.
            theResult = new RelationshipResult("IWNH1002E", new String[] { rcMapQueryResult.getErrorCode(), getHardwareLocation() });
        }
		HWLog.log.exit(this, "queryRemoteCopyRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[],int) - " + getHardwareLocation());
		return theResult;
	}
	
	/**
	 * @see ISVCHardwareClient#queryFlashCopyRelationships(SVCVolumeIdentification[], SVCVolumeIdentification[])
	 */
	@Override
	public RelationshipResult queryFlashCopyRelationships(SVCVolumeIdentification[] sourceVolumes, SVCVolumeIdentification[] targetVolumes) {
		HWLog.log.entry(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[]) - " + getHardwareLocation());
		
		FCMapQuery fcMapQuery = new FCMapQuery();
		FCMapQueryResult fcMapQueryResult = (FCMapQueryResult)executeCommand(fcMapQuery, FCMapQueryResult.class);

		RelationshipResult theResult = new RelationshipResult("IWNH1000I", new String[0]);
		theResult.setTheResults(new RelationshipResult[sourceVolumes.length]);
		theResult.setTheRelationships(new Relationship[sourceVolumes.length]);
		
		Hashtable<String, FlashCopyRelationship> flashCopyMapping = new Hashtable<String, FlashCopyRelationship>();

		if (fcMapQueryResult.getResultType() == CliResult.SUCCESS) {
			FlashCopyRelationship[] fcmaps = fcMapQueryResult.getFlashCopyRelationships();

			for (int i = 0; i < fcmaps.length; i++) {
				// Only source:target keys are stored. Unlike remote copy, a reversed pair is not
				// found.
				String key = fcmaps[i].getSourceVDiskId() + ":" + fcmaps[i].getTargetVDiskId();
				
				flashCopyMapping.put(key, fcmaps[i]);
			}

			for (int i = 0; i < sourceVolumes.length; i++) {
				SVCPITRelationship theRelationship = new SVCPITRelationship(sourceVolumes[i], targetVolumes[i]);
				String key = sourceVolumes[i].getDeviceID() + ":" + targetVolumes[i].getDeviceID();
				
				FlashCopyRelationship fcmap = flashCopyMapping.get(key);
				
				if (fcmap != null) {
					int progress = fcmap.getProgress();

					// A status not listed here leaves the pair state as the constructor set it,
					// with the progress reported by the hardware.
					switch(fcmap.getStatus()) {
						case 3: {
							theRelationship.setPairState("PIT_PREPARING");
							progress = 0;
							break;
						}
                        
						case 4: {
							theRelationship.setPairState("PIT_PREPARED");
							progress = 0;
							break;
						}
                        
						case 5: {
							theRelationship.setPairState("PIT_ESTABLISHED");
							
							// Copy mode 10 is added only when the background copy rate is above 0.
							if(fcmap.getCopyRate() > 0) {
								theRelationship.addCopyMode(10);
							}
							break;
						}
                        
						case 11: {
							theRelationship.setPairState("PIT_IDLE");
							theRelationship.setNumberOutOfSync(0);
							progress = 100;
							break;
						}
                        
						case 32769: {
							theRelationship.setPairState("PIT_STOPPED");
							break;
						}
                        
						default: {
							HWLog.log.trace(this, "queryFCRelationships()", "Unknown pair status of: "+fcmap.getStatus());
							break;
						}
					}
					
					updateOutOfSyncCounts(sourceVolumes[i], theRelationship, progress);
					
					// FlashCopy relationships always get copy type 4.
					theRelationship.setCopyType(4);
					theRelationship.setSourceState(fcmap.getStatus());
					theRelationship.setTargetState(fcmap.getStatus());                     
					
					theResult.getTheRelationships()[i] = theRelationship;
				} else {
					HWLog.log.trace(this, "queryFCRelationships()", "Unable to find flashCopy mapping for " + sourceVolumes[i] + " -> " + targetVolumes[i]);
					
					SVCPITRelationship genrel = new SVCPITRelationship(sourceVolumes[i], targetVolumes[i], "Defined");
					
					updateOutOfSyncCounts(sourceVolumes[i], genrel, 0);
					
					theResult.getTheRelationships()[i] = genrel;
				}

				theResult.getTheResults()[i] = new RelationshipResult("IWNH1000I", new String[0]);
			}
		} 
		else {
			HWLog.log.error(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[]) - " + getHardwareLocation(), "The query for the FlashCopy mappings was not successful.");
			theResult = new RelationshipResult("IWNH1002E", new String[] {fcMapQueryResult.getErrorCode(), getHardwareLocation()});
		}
		
		HWLog.log.exit(this, "queryFCRelationships(SVCVolumeIdentification[],SVCVolumeIdentification[]) - " + getHardwareLocation());
		return theResult;
	}
	
	/**
	 * Get the source size information from the memory map. This will not execute
	 * a function on the SVC
	 * to obtain this source volume.
	 */
	private void updateOutOfSyncCounts(SVCVolumeIdentification source, Relationship relationship, int progress) {
		HWLog.log.entry(this, "updateOutOfSyncCounts(SVCVolumeIdentification,Relationship,int)", new Object[] { source, relationship, progress });
		
		// The size comes from the memory map by element id, with no device call. If it is missing,
		// the total is left untouched and out of sync becomes -1. A negative progress also gives
		// -1, but with the total set.
		Long sourceSize = SVCMemoryMap.getVolumeSize(source.getElementID());
		HWLog.log.trace(this, "updateOutOfSyncCounts", "sourceSize = "+sourceSize);
		
		if (sourceSize != null) {
			relationship.setTotalSyncCount(sourceSize);

			// If progress wasn't set or was set to -1 , then set out of sync count to -1.
			if(progress >= 0) {
				// Defined mappings will always be totally out of sync. 
				if(relationship.getPairState() != null && relationship.getPairState().equals("Defined"))
				{
					// This string must match the "Defined" set by the query methods for pairs that
					// are not found or have an unmapped state, so those pairs always report the
					// full source size.
					relationship.setNumberOutOfSync(sourceSize.longValue());
				}
				else
				{
					// progress is a percentage from 0 to 100. With progress 40 and a source size
					// of 1000, 400 count as copied and 600 as out of sync.
					long numBytesCopied = (long)(((float)progress / 100) * sourceSize);
					long numBytesOOS = sourceSize.longValue() - numBytesCopied;
	
					HWLog.log.trace(this, "updateOutOfSyncCounts", "numBytesCopied = " + numBytesCopied + ", progress = " + progress + ", numBytesOOS = " + numBytesOOS);
					relationship.setNumberOutOfSync(numBytesOOS);
				}
			} else {
				relationship.setNumberOutOfSync((long)-1);
			}
		} else {
			relationship.setNumberOutOfSync(-1);
		}
		
		HWLog.log.exit(this, "updateOutOfSyncCounts(SVCVolumeIdentification,Relationship,int)", "numOutOfSync = "+relationship.getNumberOutOfSync()+", total = "+relationship.getTotalSyncCount());
	}
	
	/**
	 * Send the command to the SVC and parse the result
	 */
	protected CommandResult executePairCommand(CliCommand command, SVCVolumeIdentification[] storageIdentifiers) {
		HWLog.log.entry(this, "executePairCommand - " + getHardwareLocation(), "Command = " + command);
		
            CliResult result = executeCommand(command, CliResult.class);

		CommandResult returnMe = null;
		boolean success = true;
            
		//if the result object is a 'BatchResult' then multiple commands were executed.
		//if it wasn't a BatchResult, then only one command was executed. 
		if (result instanceof BatchCommandResult) {
                // For a batch, the i-th batch result belongs to the i-th storage identifier. The
                // identifiers must be at least as many as the batch results and in the same order
                // as the command's pairs. Overall success is the AND of all of them.
                com.ibm.svc.cli.api.command.result.CommandResult[] individualResults = ((BatchCommandResult) result).getCommandResults();
			CommandResult[] subResults = new CommandResult[individualResults.length];
			for (int i=0; i<subResults.length; i++) {
				subResults[i] = convertCliCommandResult(individualResults[i]);
				if (storageIdentifiers != null)
					subResults[i].setStorageIdentifier(storageIdentifiers[i]);
				success &= individualResults[i].isSuccess();
			}
			
			returnMe = new CommandResult(subResults);
		} else if (storageIdentifiers != null && storageIdentifiers.length > 0) {
			// A single non-batch result is copied to every identifier, so all pairs report the
			// same outcome.
			CommandResult[] subResults = new CommandResult[storageIdentifiers.length];
			for (int i=0; i<subResults.length; i++) {
				subResults[i] = convertCliCommandResult(result);
				subResults[i].setStorageIdentifier(storageIdentifiers[i]);
			}
			
			success = result.isSuccess();
			returnMe = new CommandResult(subResults);
		} else {
			CommandResult hwResult = convertCliCommandResult(result);
			if (storageIdentifiers != null && storageIdentifiers.length == 1)
				hwResult.setStorageIdentifier(storageIdentifiers[0]);
		
			returnMe = new CommandResult(new CommandResult[] {hwResult});
			success= result.isSuccess();
		}	

		// Any failure marks the whole result as type 2 with key IWNH1001E. The sub-results keep
		// their own hardware error codes.
		if (!success) {
			returnMe.setResultType(CmdResult.ERROR);
			returnMe.setMsgKey("IWNH1001E");
		}
		
		return returnMe;		
	}

	/**
	 * Basic conversion of a CLI job result to a local hardware command result
	 * in a safe manner.
	 */
	protected CommandResult convertCliCommandResult(CliResult result) {
            CommandResult cmdResult = new CommandResult("IWNH1000I", new String[0]);
		// On failure the hardware error code becomes the message key and is repeated as the first
		// insert, with the hardware location second. On success, IWNH1000I with no inserts is
		// kept.
		if (!result.isSuccess()) {
			cmdResult.setMsgKey(result.getErrorCode());
			cmdResult.setInserts(new String[] {
				result.getErrorCode(),
					getHardwareLocation()});
		}
		
		return cmdResult;
	}

	/**
	 * Used to execute a command, return the casted result
	 */
    public CliResult executeCommand(CliCommand command, Class<? extends CliResult> rcls) {
		CliResult result = null;
		
		try {
			// Connection failures never leave this method as exceptions. They become an error
			// result with code IWNH1031E, which callers handle like any other failed result.
			result = cli.execute(command);
		} catch (ConnectionException connex) {
			HWLog.log.exception(this, "executeCommand() - " + getHardwareLocation(), connex);
                result = new CliResult("IWNH1031E", null, null);
		}

		// A result that already has the requested class is returned unchanged. Otherwise, for
		// example a failure produced as a base CliResult, a new instance of rcls is made through
		// its no-argument constructor. It carries only the error code, message and object
		// identifier, so callers can cast it. If that instance can't be made, the original object
		// is returned, and it is not an rcls.
		if (rcls.isAssignableFrom(result.getClass()))
			return result;

		try {
			// The result is not of the requested type, so copy its error information into a new instance of that type.
			CliResult realResult = rcls.newInstance();
                realResult.setErrorCode(result.getErrorCode());
                realResult.setMessage(result.getMessage());
                realResult.setObjectIdentifier(result.getObjectIdentifier());
            
			return realResult;
		} catch (Throwable t) {
			HWLog.log.error(this, "executeCommand() [" + getHardwareLocation() + "]", "Problem converting the result into " + rcls+ ": " + t);
                // Still be able to make upward problem reports
                return result;
		}
    }

    /**
     * Perform a test of the connection settings via SSH.
	 * This returns a Hardware Manager Connection Test Wrapper with the result of the test,
	 * the box name, the cluster, the authentication type, the CLI user name and the environment
	 * obtained through the connection helper.
     * @param connectionInfo the connection parameters to be tested
     * @return ConnectionTestWrapper with all the information to form a connection and the status of the connection attempt
     */
	public static HardwareManager.ConnectionTestWrapper testConnectionSettings(SVCDeviceParameters connectionInfo) {
		// This is static and builds no client. It only runs a connection test through the helper.
		HWLog.log.trace("SVCCLIHardwareClient" , "testConnectionSettings(String,String,String)", "serverLocation = " + connectionInfo.getServerAddress() + ", username = " + connectionInfo.getUserName());

		SVCCLIConnectionHelper connectionHelper = new SVCCLIConnectionHelper(connectionInfo);
		
		ServerMappingResult theResult;
		try {
            theResult = connectionHelper.test();
		} catch (UnknownHostException uhe) {
			// An unknown host gives IWNH1406E. The wrapper is still filled from the helper's
			// getters.
			theResult = new ServerMappingResult("IWNH1406E", new String[] {connectionInfo.getServerAddress()});
		}
		
		HWLog.log.exit("SVCCLIHardareClient", "testConnectionSettings(String,String,String)", theResult + ", authType = " 
				+ connectionHelper.getAuthType() + ", cli username = " + connectionHelper.getCLIUserName());

		return new HardwareManager.ConnectionTestWrapper(theResult, connectionHelper.getBoxName(), 
					connectionHelper.getSVCCluster(), connectionHelper.getAuthType(), connectionHelper.getCLIUserName(),
					connectionHelper.getEnv());
	}
	
	/**
	 * @see CliStatusListener#connectionStatusChanged(ConnectionStatus)
	 */
	public void connectionStatusChanged(ConnectionStatus status) {
		HWLog.log.entry(this, "connectionStatusChanged() - " + getHardwareLocation(), "status = " + status.getStatus());
		
		int newConnectionStatus = -1;
		boolean isConnected = status.isConnected();
		
		// Mapping from the CLI status to the cached state: connected gives 0, reason 5 gives 3, 4
		// gives 4, -2147483647 gives 1, 3 gives 12, and 0, 2 and every other reason give 5.
		if (status.isConnected()) {
			newConnectionStatus = 0;
		} else if (status.getReasonCode() == 5) {
			// Key authentication failed: make sure the key is installed.
			newConnectionStatus = 3;
		    try{
				// The key check runs on every reason-5 notification, whatever the configured auth
				// type, on the thread that delivers the notification. Failures are only logged,
				// and the status stays 3.
				ISVCHttpKeyManager keyManager = SVCHttpKeyManagerFactory.createKeyManager(this.getHardwareLocation(), this.connectionInfo.getUserName(), this.connectionInfo.getPassword());

				if(!keyManager.isKeyInstalled()){
					HWLog.log.trace(this, "connectionStatusChanged() [" + getHardwareLocation() + "]", "Key is not currently installed. Attempting to install key now.");
					keyManager.installKey();
				}
			} catch (UnknownHostException uhe){
				HWLog.log.error(this, "connectionStatusChanged() [" + getHardwareLocation() + "]", "Host could not be found");
			} catch (AuthenticationException ae){
				HWLog.log.error(this, "connectionStatusChanged() [" + getHardwareLocation() + "]", "The userid/password specified was not correct");
			} catch (HardwareException hwe) {
				HWLog.log.error(this, "connectionStatusChanged() [" + getHardwareLocation() + "]", "Failed key testing/installation with error: " + hwe.hwMessage());
			}
		} 
		else if (status.getReasonCode() == 4) {
			newConnectionStatus = 4;
		} else if (status.getReasonCode() == -2147483647) { 
			newConnectionStatus = 1;
		}
		else if (status.getReasonCode() == 0) { 
			newConnectionStatus = 5;
		} else if (status.getReasonCode() == 2) { 
			newConnectionStatus = 5;
		} else if (status.getReasonCode() == 3) { 
			newConnectionStatus = 12;
		} else{
			newConnectionStatus = 5;
		}
		
		// The previous state is read before the new one is stored, so the comparison sees the old
		// value. Repeated notifications with the same outcome return early and send no events.
		int previousConnectionStatus = getConnectionStates()[0];
		synchronized (connectionStatusLock) {
			connectionStatus = newConnectionStatus;
		}
		
		if (previousConnectionStatus == newConnectionStatus) {
			HWLog.log.exit(this, "connectionStatusChanged() - " + getHardwareLocation(), "Connection status didn't change.");
			return;
		}
		
		// The new state is already stored at this point. Only the events and the revival of
		// devices are skipped.
		if(this.getStateMonitor() == null) {
			HWLog.log.warning(this, "connectionStatusChanged() - " + getHardwareLocation(), "StateMonitor reference is null. A connected state is sent after the first population.");
			return;
		}
		
		if (isConnected) {
			SVCMemoryMap memoryMap = getMemoryMap();
			//Get an array of all devices in the memory map
			String[] deviceNames = memoryMap.getAllDevices();
			//For each device in the memory map, check if they were alive before, and if they aren't, then "revive" them.
	        for(int i=0; i<deviceNames.length; i++) {
	        	try {
					  // Each device marked dead is revived, and IWNH1038I is logged once per
					  // revived device. A lookup failure for one device does not stop the others.
					  if(!memoryMap.isDeviceAlive(deviceNames[i])) {
						  memoryMap.reviveDevice(deviceNames[i]);
	
						  //send a message to indicate that the connection is re-established.
						  HWLog.log.message(this, "connectionStatusChanged()", new CmdResult("IWNH1038I", new String[] {getBoxName(), getHardwareLocation()}));
					  }
				  } catch (DeviceNotFoundException dnfe) {
					  HWLog.log.error(this, "connectionStatusChanged()", "Could not find device '" + deviceNames[i] + "' in the memory map.");
					  HWLog.log.exception(this, "connectionStatusChanged()", dnfe);
				  }
	        }
			
			// Connected events go out first, then the element catalog is refreshed.
			_sendDeviceEvents(true, false);

			getBoxManager().getElementCatalogPopulator().refresh();
		} else {
			// Any status other than connected sends disconnected events (type 1) without deleting
			// catalog elements.
			_sendDeviceEvents(false, false);
		}
		
		HWLog.log.exit(this, "connectionStatusChanged() - " + getHardwareLocation(), "connectionStates = " + getConnectionStates()[0]);
	}
	
	/**
	 * Creates a new State Monitor instance.
	 * @param manager The box manager to be associated with the device.
	 * @return The instance of a state monitor associated with the SVC.
	 */
	@Override
	protected StateMonitor createStateMonitor(BoxManager manager)
	{
		SVCCLIStateMonitor stateMonitor = new SVCCLIStateMonitor(manager);
		return stateMonitor;
	}
	
	/**
	 * Convenience method to return the memory map as a SVCMemoryMap
	 * instead of a generic map. 
	 * @return
	 */
	@Override
	public SVCMemoryMap getMemoryMap() {
		// Needs a non-null state monitor. With no box manager, getStateMonitor returns null and
		// this call throws NullPointerException.
		return (SVCMemoryMap)getStateMonitor().getMemoryMap(this);
	}
	

	/**
	 * Does nothing for this client.
	 */
	@Override
	protected void registerStateMonitor(StateMonitor stateMonitor) {
	}

	/**
	 * Query a list of volumes / vdisks. 
	 * Returns a result object which denotes the success or failure of the operation.
	 * @see ISVCHardwareClient#queryVolumes(List)
	 */
	@Override
	public SVCVolumeQueryResult queryVolumes(List<SVCVolumeIdentification> volumesToQuery) {
		final String METHOD = "queryVolumes";
		Log.entry(this, METHOD, volumesToQuery);
		
		try {
			SVCCluster cluster = getLocalCluster();
			// The IO groups are retrieved first because the volume retrieval uses the map they
			// fill.
			Map<String, SVCIOGroup> svcIOGroupMap = new HashMap<String, SVCIOGroup>(5);
			
			SVCCLIElementCatalogPopulator populator  = (SVCCLIElementCatalogPopulator)getBoxManager().getElementCatalogPopulator();
			populator.retrieveIOGroupElements(this, this.getMemoryMap(), cluster, svcIOGroupMap);

			List<Element> volumes = populator.retrieveVolumeElements(this, this.getMemoryMap(), cluster, svcIOGroupMap);

			//Populate a map of elements, so we can quickly check if any of the specified volumes were not found
			Map<String, Element> volumeElementMap = new HashMap<String, Element>(volumes.size(), 0.99f);
			for(Element volume : volumes) {
				volumeElementMap.put(volume.getElementID(), volume);
			}
			
			//Check if all volumes were found.  If not, fail.
			StringBuilder notFoundVolumes = new StringBuilder();
			for(SVCVolumeIdentification volumeId : volumesToQuery) {
				// Missing volumes are collected as element ids separated by ", ".
				if(!volumeElementMap.containsKey(volumeId.getElementID())) {
					if(notFoundVolumes.length() > 0)
						notFoundVolumes.append(", ");
					
					notFoundVolumes.append(volumeId.getElementID());
				}
			}
			
			// Any missing volume gives IWNH1035E and leaves the catalog untouched. Only when all
			// are found is the catalog updated, with every retrieved volume (not just the
			// requested ones) and nothing removed. An empty request list always leads to the
			// update.
			if(notFoundVolumes.length() > 0) {
				SVCVolumeQueryResult res = new SVCVolumeQueryResult("IWNH1035E", new String[] {notFoundVolumes.toString(), getHardwareLocation()});
				Log.exit(this, METHOD, res);
				return res;
			}
			
			//All volumes exist and are good.  Update Element Catalog:
			this.getBoxManager().getElementCatalogPopulator().updateElementCatalogCommunicator(volumes, new ArrayList<Element>());
			
			Log.exit(this, METHOD);
			return new SVCVolumeQueryResult("IWNH1000I");
		} catch(CLICommandFailedException ccfe) {
			// Both failure types give IWNH1002E with the exception message and the location.
			Log.exception(this, METHOD, ccfe);
			return new SVCVolumeQueryResult("IWNH1002E", new String[] {ccfe.getMessage(), getHardwareLocation()});
		} catch(PopulationException pe) {
			Log.exception(this, METHOD, pe);
			return new SVCVolumeQueryResult("IWNH1002E", new String[] {pe.getMessage(), getHardwareLocation()});
		}
	}
	
	/**
	 * Get the event log for the SVC device.  Optional filters can be
	 * specified.  Results will include
	 * the sequence number, timestamp, object type, object ID, object name,
	 * copy ID, status, fixed flag, event log entry ID, error code, and
	 * entry details.
	 * 
	 * @see ISVCHardwareClient#queryEventLog(HashMap)
	 */
	@Override
	public SVCEventLogResult queryEventLog(HashMap<String, String[]> filters) {
		final String METHOD = "queryEventLog";
		
		HWLog.log.entry(this, METHOD, "Entry");

		SVCEventLogResult theResult = null;
		
		EventLogQuery queryCommand = new EventLogQuery(filters);
		
		try {
			CliResult cliResult = cli.execute(queryCommand);
			if (cliResult.isSuccess()) {
				EventLogQueryResult queryResult = (EventLogQueryResult)cliResult;
				EventLogEntry[] eventsFound = queryResult.getEventLog();
				
				// An empty event log is the informational IWNH1453I, not a failure.
				if (eventsFound.length==0) {
					theResult = new SVCEventLogResult("IWNH1453I", new String[] { getHardwareLocation() });
				}
				else {
					List<SVCEventLogEntry> eventLogList = new ArrayList<SVCEventLogEntry>();
					
					for (EventLogEntry event : eventsFound) {
						eventLogList.add(new SVCEventLogEntry(
								event.getSequenceNum(),
								event.getLastTimestamp(),
								event.getObjectType(),
								event.getObjectId(),
								event.getObjectName(),
								event.getCopyId(),
								event.getStatus(),
								event.getFixed(),
								event.getEventId(),
								event.getErrorCode(),
								event.getDescription()));
					}
					
					SVCEventLogEntry[] eventLog = eventLogList.toArray(new SVCEventLogEntry[eventLogList.size()]);
					theResult = new SVCEventLogResult(eventLog);
				}
			}
			else {
				HWLog.log.exit(this, METHOD + ": " + getHardwareLocation(), "Failed to query for filters: " + filters.toString());
				
				if ("IWNH1031E".equals(cliResult.getErrorCode())) {
					theResult = new SVCEventLogResult("IWNH1031E", new String[] { getHardwareLocation() });
				} else {
					theResult = new SVCEventLogResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode() });
				}
			}
		} catch (ConnectionException connex) {
			HWLog.log.exception(this, METHOD + " - " + getHardwareLocation(), connex);
			theResult = new SVCEventLogResult("IWNH1031E", new String[] { getHardwareLocation() });
		}
		HWLog.log.exit(this, METHOD, "Exit");

		return(theResult);
	}

	/**
	 * Query vdisk / volume by name.
	 * Returns a result object which denotes the success or failure of the operation.
	 * 
	 * @param name The name of the volume.
	 */
	@Override
	public SVCSingleVolumeQueryResult queryVDisk(String name) {
			final String METHOD = "queryVDisk";
	
			HWLog.log.entry(this, METHOD, "Entry");
	
			SVCSingleVolumeQueryResult theResult = null;
			
			// The filter is "name=" followed by the name. If several vdisks match, the first is
			// used.
			VDiskQuery queryCommand = new VDiskQuery("name="+name);
			
			try {
				CliResult cliResult = cli.execute(queryCommand);
				if (cliResult.isSuccess()) {
					VDiskQueryResult queryResult = (VDiskQueryResult)cliResult;
					Collection<VDisk> volumesFound = queryResult.getVDisks();
					
					if (volumesFound.isEmpty()) {
						theResult = new SVCSingleVolumeQueryResult("IWNH1035E", new String[] { name });
					}
					else {
						VDisk[] vDisks = volumesFound.toArray(new VDisk[volumesFound.size()]);
						VDisk vd = vDisks[0];
						SVCVDisk vDisk = new SVCVDisk(vd.getId(), vd.getName(), vd.getStatus());
						theResult = new SVCSingleVolumeQueryResult(vDisk);
					}
				}
				else {
					HWLog.log.exit(this, METHOD + ": " + getHardwareLocation(), "Failed query");
					
					if ("IWNH1031E".equals(cliResult.getErrorCode())) {
						theResult = new SVCSingleVolumeQueryResult("IWNH1031E", new String[] { getHardwareLocation() });
					} else {
						theResult = new SVCSingleVolumeQueryResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode() });
					}
				}
			} catch (ConnectionException connex) {
				HWLog.log.exception(this, METHOD + " - " + getHardwareLocation(), connex);
				theResult = new SVCSingleVolumeQueryResult("IWNH1031E", new String[] { getHardwareLocation() });
			}
			HWLog.log.exit(this, METHOD, "Exit");
			return theResult;
		}

	/**
	 * Get system information for the SVC device.  Information
	 * returned includes the system name, gm_link_tolerance, 
	 * ntp_ip_address, and code level.
	 * 
	 * @see ISVCHardwareClient#querySystemDetails()
	 */
	@Override
	public SVCDetailsResult querySystemDetails() {
		final String METHOD = "querySystemDetails";
		
		HWLog.log.entry(this, METHOD, "Entry");

		SVCDetailsResult theResult = null;
		
		SystemDetailsQuery queryCommand = new SystemDetailsQuery();
		
		try {
			CliResult cliResult = cli.execute(queryCommand);
			if (cliResult.isSuccess()) {
				SystemQueryResult queryResult = (SystemQueryResult) cliResult;
				SystemDetails details = queryResult.getSystemDetails();
				
				if (details == null) {
					// Missing details give IWNH1002E with null inserts.
					theResult = new SVCDetailsResult("IWNH1002E", null);
				}	 
				else {
					SVCInformation svcInfo = new SVCInformation(details.getName(), details.getGmLinkTolerance(), details.getNTPIP(), details.getCodeLevel());	 
					theResult = new SVCDetailsResult(svcInfo);
				}
			}
			else {
				HWLog.log.exit(this, METHOD + ": " + getHardwareLocation(), "Failed query");

				if ("IWNH1031E".equals(cliResult.getErrorCode())) {
					theResult = new SVCDetailsResult("IWNH1031E", new String[] { getHardwareLocation() });
				} else {
					theResult = new SVCDetailsResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode() });
				}
			}
		} catch (ConnectionException connex) {
			HWLog.log.exception(this, METHOD + " - " + getHardwareLocation(), connex);
			theResult = new SVCDetailsResult("IWNH1031E", new String[] { getHardwareLocation() });
		}
		HWLog.log.exit(this, METHOD, "Exit");

		return(theResult);
	}
	
	/**
	 * Query the SVC device to set the NTP IP.
	 */
	public void refreshNtpIP() {
		SVCDetailsResult result = querySystemDetails();
		// A failed query keeps the previous NTP address.
		if(result.isSuccessful()){
			SVCInformation svc = result.getSvcDetails();
			setNtpIP(svc.getNtpIPAddress());
		}
	}
	
	/**
	 * Get the NTP IP Address last acquired from this SVC.
	 * 
	 * @return String return the NTP IP address of the SVC.
	 */
	public String getNtpIP(){
		return ntpIP;
	}
	
	/**
	 * set the NTP IP Address for this SVC.
	 */
	private void setNtpIP(String ntp){
		// An empty string becomes null. The length is checked before trimming, so a value of only
		// spaces is stored as an empty string.
		if(ntp.length() > 0){
			ntpIP = ntp.trim();
		}
		else{
			ntpIP = null;
		}
	}
	
	/**
	 * Get current system clock time for the SVC device.
	 * 
	 * @see ISVCHardwareClient#querySystemClock()
	 */
	@Override
	public SVCClockResult querySystemClock() {
		final String METHOD = "querySystemClock";
		
		HWLog.log.entry(this, METHOD, "Entry");

		SVCClockResult theResult = null;
		
		ClockQuery queryCommand = new ClockQuery();
		
		try {
			CliResult cliResult = cli.execute(queryCommand);
			if (cliResult.isSuccess()) {
				ClockQueryResult queryResult = (ClockQueryResult) cliResult;
				String systemClock = queryResult.getClockString();
				String timeZone = queryResult.getTimeZone();
				
				// This is an error only when both values are missing. If either is present, the
				// result is built with the other left null.
				if (systemClock == null && timeZone == null) {
					HWLog.log.trace(this, METHOD, "Error querying system clock for: " + getHardwareLocation());
					theResult = new SVCClockResult("IWNH1002E", null);
				}	 
				else {
					theResult = new SVCClockResult(systemClock, timeZone, queryResult.getTimeZoneID());
				}
			}
			else {
				if ("IWNH1031E".equals(cliResult.getErrorCode())) {
					theResult = new SVCClockResult("IWNH1031E", new String[] { getHardwareLocation() });
				} else {
					theResult = new SVCClockResult(cliResult.getErrorCode(), new String[] { cliResult.getErrorCode() });
				}
			}
		} catch (ConnectionException connex) {
			HWLog.log.exception(this, METHOD + " - " + getHardwareLocation(), connex);
			theResult = new SVCClockResult("IWNH1031E", new String[] { getHardwareLocation() });
		}
		HWLog.log.exit(this, METHOD, "Exit");

		return(theResult);	
	}

}
