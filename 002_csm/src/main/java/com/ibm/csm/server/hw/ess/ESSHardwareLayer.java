/*
 * Starts a hardware client for each stored ESS server location and sends every copy-services
 * command and query for a box to the client that currently reaches it. startHardwareLayerImpl
 * reads the stored locations under the LOCK_ESS_LOCATION reader lock, turns each into a 17-slot
 * parameter array and adds it as a hardware mapping, then starts the Global Mirror master query
 * monitor once. Most command methods go through invoke, which looks up the ESS client for the
 * server mapping and turns a missing client or a thrown exception into a result of the caller's
 * own type. Successful start, terminate and pause Global Mirror commands also tell the monitor
 * which masters to poll, and specificShutdown stops it. The deviceNames map, filled by
 * setDeviceNameForLocation, is the fallback that findEssDeviceType searches after the stored ESS
 * mappings.
 */
package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ess.AsyncPPRCControlPaths;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.base.ess.PathFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.PPRCQueryVolumeResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryCSBitmapsResult;
import com.ibm.csm.common.hw.results.ess.QueryCandidatePathsResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.QuerySGCVolumesResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCIncrementStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCOutOfSyncStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.RBPK;
import com.ibm.csm.server.hw.BoxManager;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareLayer;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCatalogPopulator;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.ccw.ESSHardwareClient;
import com.ibm.csm.server.hw.ess.ccw.ESSStateMonitor;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.ess.api.client.CCWBuffer;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.ReadCSBitmapQueryOptions;
import com.ibm.schryption.Schryption;
import com.ibm.schryption.SchryptionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;

/**
 * The hardware layer of the ESS/DS boxes: it starts a hardware client for each stored server
 * location (direct cluster connection, HMC or z/OS) and hands every command and query for a box to
 * the client that currently reaches it.
 */
public class ESSHardwareLayer extends HardwareLayer implements IESSHardwareLayer {

	/** The server types of the stored server locations. */
	private static final short SERVER_TYPE_ZOS = 4;

	private static final short SERVER_TYPE_ESSNI = 5;

	/**
	 * buildDeviceParms switches on these three values of getServerType; a location of any other
	 * type gets no parameters and is skipped at start.
	 */
	private static final short SERVER_TYPE_API = 8;

	/** The device parameters that the client manager expects. */
	private static final int DEVICE_PARMS_LENGTH = 17;

	/** The device (ESS) name last reported for each hardware location. */
	private final Map<String, String> deviceNames = new ConcurrentHashMap<String, String>();

	/** The commands of manageAsyncPPRC that start, terminate and pause a Global Mirror session. */
	private static final int GM_START = 1;

	/**
	 * Compared with flags.getCommand() in manageAsyncPPRC only after the command succeeded; any
	 * other command value leaves the monitor as it is.
	 */
	private static final int GM_TERMINATE = 22;

	private static final int GM_PAUSE = 23;

	/**
	 * Handled the same way as GM_PAUSE: both pause the polling of the master.
	 */
	private static final int GM_PAUSE_WITH_CONSISTENCY = 24;

	/** Polls the status of the Global Mirror masters that this layer started. */
	private final ESSAsyncMasterQueryMonitor masterQueryMonitor = new ESSAsyncMasterQueryMonitor(this);

	/** A command run on the client that reaches the box. */
	private interface ClientCommand<T> {
		/**
		 * Any exception thrown here is caught by invoke, logged, and turned into a failure result
		 * rather than passed to the caller.
		 */
		T run(ESSHardwareClient client) throws Exception;
	}

	public ESSHardwareLayer() {
		// The client manager handed to the superclass holds the client list that
		// getHardwareClient, getHardwareClients and isHardwareClientListEmpty read.
		super(new ESSHardwareClientManager());
	}

	/**
	 * The device type that a standby server reads off a hardware mapping command to hand it to the
	 * ESS hardware layer.
	 */
	@Override
	public String getHardwareLayerDeviceType() {
		return ESSECConstants.deviceTypeConstant();
	}

	/**
	 * Converts a connection code of the ESS client API into the connection state that the server
	 * reports (see ServerConfig).
	 */
	public static int convertAPIConnectionCode(int apiConnectionCode) {
		// Unknown maps to -1 and any code not listed maps to 1; for example
		// CONNECTION_CODE_AUTHENTICATION_FAILURE_ gives 3, the same as
		// CONNECTION_CODE_AUTHENTICATION_FAILURE.
		switch (apiConnectionCode) {
			case ESSAPIClient.CONNECTION_CODE_UNKNOWN:
				return -1;
			case ESSAPIClient.CONNECTION_CODE_ESTABLISHED:
				return 0;
			case ESSAPIClient.CONNECTION_CODE_ESTABLISHING:
				return 2;
			case ESSAPIClient.CONNECTION_CODE_CONNECTION_FAILURE:
				return 4;
			case ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE:
			case ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_:
				return 3;
			case ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_WRONG_PW:
			case ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_DOES_NOT_EXIST:
			case ESSAPIClient.CONNECTION_CODE_AUTHENTICATION_FAILURE_ACCOUNT_LOCKED:
				// These three authentication codes are passed through unchanged, so the caller
				// sees the API's own value rather than the shared 3.
				return apiConnectionCode;
			case ESSAPIClient.CONNECTION_CODE_COMMUNICATION_FAILURE:
				return 5;
			case ESSAPIClient.CONNECTION_CODE_SSL_SETUP_FAILURE:
				return 6;
			case ESSAPIClient.CONNECTION_CODE_LSS_CONFIG_FAILURE:
			case ESSAPIClient.CONNECTION_CODE_ESS_CONFIG_FAILURE:
				// Both configuration failures, of the LSS and of the ESS, share the state 7.
				return 7;
			case ESSAPIClient.CONNECTION_CODE_COMMUNICATION_TIMEOUT:
				return 9;
			case ESSAPIClient.CONNECTION_CODE_MAX_SERVER_CONNECTIONS:
				return 11;
			case ESSAPIClient.CONNECTION_CODE_UNSUPPORTED_SERVER_VERSION:
				return 12;
			case ESSAPIClient.CONNECTION_CODE_CONNECTION_NOT_USED:
				return 13;
			case ESSAPIClient.CONNECTION_CODE_NOT_ZOS:
			case ESSAPIClient.CONNECTION_CODE_ZOS_NATIVE_LIBRARY:
				// These two codes are also returned as the API gives them, not remapped.
				return apiConnectionCode;
			default:
				return 1;
		}
	}

	/**
	 * Decrypts a password stored with the server location.
	 */
	public static String decryptPassword(Schryption sch, String encryptedPassword) throws SchryptionException {
		// The key is checked before the password, so a missing key fails even for a location that
		// stores no password for that cluster.
		if (sch == null) {
			throw new SchryptionException("No key to decrypt the password with", null);
		}
		// A null stored password stays null instead of being handed to decrypt.
		return encryptedPassword == null ? null : sch.decrypt(encryptedPassword);
	}

	/*************************** Start, stop and the stored boxes ***************************/

	/**
	 * The boxes and their server locations are kept in the database between starts; there is
	 * nothing to reset.
	 */
	@Override
	protected void resetDeviceBoxMappingDB() {
	}

	/**
	 * Starts a hardware client for each stored server location.
	 */
	@Override
	protected void startHardwareLayerImpl() {
		// sch stays null when the key cannot be built; the loop still runs, and each location that
		// needs a password then throws from decryptPassword and is logged and skipped by the catch
		// below, while ZOS locations, which decrypt nothing, still start.
		Schryption sch = null;
		try {
			sch = new Schryption(RBPK.rbpkStr);
		} catch (SchryptionException ex) {
			HWLog.log.exception(this, "startHardwareLayerImpl", ex);
		}
		// The reader lock is held over the whole loop and released in the finally, also when
		// reading the stored locations itself throws.
		LOCK_ESS_LOCATION.obtainReaderLock();
		try {
			for (ServerLocationMapping serverLoc : ServerMappingHelper.getAllServerLocations()) {
				try {
					String[] deviceParms = buildDeviceParms(serverLoc, sch);
					// Null means a server type this layer does not start, or a ZOS location with
					// no stored boxes.
					if (deviceParms == null) {
						continue;
					}
					// initialAdd is false and the two-argument constructor leaves the box
					// configuration null, so the client manager gets no configuration read in
					// advance.
					ServerMappingResult result = addHardwareMapping(new ESSDeviceParameters(deviceParms, false));
					HWLog.log.info(this, "startHardwareLayerImpl", serverLoc.getServerLocation() + ": " + result);
				} catch (Throwable ex) {
					// Throwable is caught per location so that one bad location does not stop the
					// clients of the rest from starting.
					HWLog.log.exception(this, "startHardwareLayerImpl", ex);
				}
			}
		} finally {
			LOCK_ESS_LOCATION.releaseReaderLock();
		}
		// A thread can be started only once, so the monitor is started only while its state is
		// still NEW; any later call of this method leaves it as it is.
		if (masterQueryMonitor.getState() == Thread.State.NEW) {
			masterQueryMonitor.start();
		}
	}

	/**
	 * Builds the device parameters of the client manager from a stored server location; null when
	 * the location is of a type that this layer does not start.
	 */
	private String[] buildDeviceParms(ServerLocationMapping serverLoc, Schryption sch) throws SchryptionException {
		// Slots not set below stay null. Slots 0 (location), 1 (type tag), 4 (unique name) and 14
		// (site location ID as a decimal string) are filled for every type; the rest depend on the
		// type.
		String[] parms = new String[DEVICE_PARMS_LENGTH];
		String location = serverLoc.getServerLocation();
		parms[0] = location;
		parms[4] = serverLoc.getUniqueName();
		parms[14] = Integer.toString(serverLoc.getSiteLocationID());
		// Read for every type, but only the API case uses it.
		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappings(location);
		switch (serverLoc.getServerType()) {
			case SERVER_TYPE_API:
				// API layout: slots 6 to 9 hold host, port, user and password of cluster 0, slots
				// 10 to 13 the same for cluster 1.
				parms[1] = "API";
				parms[6] = serverLoc.getHostnameCluster0();
				parms[7] = Integer.toString(serverLoc.getPortNumberCluster0());
				parms[8] = serverLoc.getUsernameCluster0();
				parms[9] = decryptPassword(sch, serverLoc.getPasswordCluster0());
				parms[10] = serverLoc.getHostnameCluster1();
				parms[11] = Integer.toString(serverLoc.getPortNumberCluster1());
				parms[12] = serverLoc.getUsernameCluster1();
				parms[13] = decryptPassword(sch, serverLoc.getPasswordCluster1());
				// Only the first stored ESS name of the location goes into slot 16; none stored
				// leaves it null.
				parms[16] = essMappings.isEmpty() ? null : essMappings.get(0).getEssName();
				return parms;
			case SERVER_TYPE_ESSNI:
				// ESSNI uses the slots differently from API: no port, so slot 7 is the user, 8 the
				// password and 9 the cluster 1 host.
				parms[1] = "ESSNI";
				parms[6] = serverLoc.getHostnameCluster0();
				parms[7] = serverLoc.getUsernameCluster0();
				parms[8] = decryptPassword(sch, serverLoc.getPasswordCluster0());
				parms[9] = serverLoc.getHostnameCluster1();
				return parms;
			case SERVER_TYPE_ZOS:
				// the clients of a z/OS connection come from its stored boxes
				if (ServerMappingHelper.getAllESSServerMappingsLike(location + ":").isEmpty()) {
					// The prefix is the location followed by a colon, the same form slot 2 is
					// built in below.
					return null;
				}
				parms[1] = "ZOS";
				// Slot 2 joins location and host with a colon: a location "LOC" with host "host1"
				// gives "LOC:host1".
				parms[2] = location + ":" + serverLoc.getHostnameCluster0();
				parms[6] = serverLoc.getHostnameCluster0();
				// Unlike API and ESSNI, no password is decrypted for this type and slot 8 carries
				// the user.
				parms[8] = serverLoc.getUsernameCluster0();
				return parms;
			default:
				return null;
		}
	}

	/**
	 * Starts the clients again when none is running, as after a standby server took over.
	 */
	@Override
	public void startHwServices() {
		// The layer is started again only when the client list is empty, so clients that are
		// already running are not added twice.
		if (getHardwareClientManager().isHardwareClientListEmpty()) {
			startHardwareLayer();
		}
	}

	@Override
	protected void specificShutdown() {
		// Stops the master polling thread; since startHardwareLayerImpl starts it only in state
		// NEW, a later start of the layer does not run it again.
		masterQueryMonitor.stopThread();
		// After this, findEssDeviceType finds only stored ESS mappings until locations report
		// their device names again.
		deviceNames.clear();
	}

	/**
	 * Whether no client other than the one at the location manages the box.
	 */
	@Override
	public boolean isSoleBoxOwner(String hwLocation, String deviceName) {
		// With no clients at all the loop never runs and the result is true.
		Iterator<?> clients = getHardwareClientIterator();
		while (clients.hasNext()) {
			HardwareClient client = (HardwareClient) clients.next();
			// The location is compared without regard to case, and the client at that location is
			// skipped whatever it manages; any other client managing the device makes the result
			// false.
			if (!client.getHardwareLocation().equalsIgnoreCase(hwLocation) && client.isManagingDevice(deviceName)) {
				return false;
			}
		}
		return true;
	}

	public void addESSSystemToDB(String hardwareLocation, String essName, String[] essInformation, String manufacturePlant, String manufacturer) {
		// A failed store is only logged; the caller gets no sign of it.
		if (!ServerMappingHelper.addESSToLocation(essName, hardwareLocation, essInformation, manufacturePlant, manufacturer)) {
			HWLog.log.error(this, "addESSSystemToDB", "Unable to store " + essName + " for " + hardwareLocation);
		}
	}

	public void removeESSSystemFromDB(String hardwareLocation, String essName) {
		// The result of the removal is not checked.
		ServerMappingHelper.removeESSFromLocation(essName, hardwareLocation);
	}

	/**
	 * Records the device that a hardware location reported.
	 */
	public void setDeviceNameForLocation(String hardwareLocation, String deviceName) {
		// A null location or name is ignored. The key is lower-cased, so the same location given
		// in another case overwrites one entry instead of adding a second.
		if (hardwareLocation != null && deviceName != null) {
			deviceNames.put(hardwareLocation.toLowerCase(), deviceName);
		}
	}

	/**
	 * @return the WWNN stored for the ESS, -1 when it is not known
	 */
	public long findEssWwnn(String essName) {
		// Every stored mapping of the ESS is tried in turn; the first whose slot 4 parses wins.
		for (ESSServerMapping ess : ServerMappingHelper.getLocationFromESSName(essName)) {
			String[] info = ess.getEssInformation();
			if (info != null && info.length > 4 && info[4] != null) {
				try {
					// Parsed as a decimal long after trimming, so " 123 " gives 123; a value with
					// letters or out of long range throws and is logged, and the next mapping is
					// tried.
					return Long.parseLong(info[4].trim());
				} catch (NumberFormatException ex) {
					HWLog.log.warning(this, "findEssWwnn", "Invalid WWNN stored for " + essName + ": " + info[4]);
				}
			}
		}
		return -1L;
	}

	/**
	 * @return the device type of the stored ESS with the given sequence number, UNKNOWN when none
	 */
	public String findEssDeviceType(String sequenceNumber) {
		// The device type is the ESS name before "." plus the sequence number: for sequence number
		// "ABC12" the name "TYPE.ABC12" gives "TYPE".
		String suffix = "." + sequenceNumber;
		// The stored ESS mappings are searched first, and the first name with the suffix wins.
		for (ESSServerMapping ess : ServerMappingHelper.getAllESSServerMappingsLike("")) {
			String essName = ess.getEssName();
			if (essName != null && essName.endsWith(suffix)) {
				return essName.substring(0, essName.length() - suffix.length());
			}
		}
		// Falls back to the names that hardware locations reported through
		// setDeviceNameForLocation.
		for (String essName : deviceNames.values()) {
			if (essName.endsWith(suffix)) {
				return essName.substring(0, essName.length() - suffix.length());
			}
		}
		return "UNKNOWN";
	}

	public BoxManager getBoxManager(String boxName) {
		return getHardwareClientManager().getBoxManager(boxName);
	}

	/**
	 * @return true when a client of the ESS reaches the LSS
	 */
	public boolean isDeviceLssConnected(String essName, int lssNumber) {
		// True as soon as any client of the ESS reaches the LSS; false also when the ESS has no
		// ESS client.
		for (ESSHardwareClient client : getESSClients(essName)) {
			if (client.isDeviceLssConnected(lssNumber)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks the SSID of the LSS up on each client of the box; the given SSID when none knows it.
	 */
	public int resolveSSID(String boxName, int lss, int originalSSID) {
		// Only clients whose state monitor is an ESSStateMonitor are asked, in the order of
		// getESSClients.
		for (ESSHardwareClient client : getESSClients(boxName)) {
			if (client.getStateMonitor() instanceof ESSStateMonitor) {
				int ssid = ((ESSStateMonitor) client.getStateMonitor()).findSSID(boxName, lss, client);
				// A negative SSID means this client does not know it, so the next client is asked.
				if (ssid >= 0) {
					return ssid;
				}
			}
		}
		return originalSSID;
	}

	private List<ESSHardwareClient> getESSClients(String essName) {
		List<ESSHardwareClient> clients = new ArrayList<ESSHardwareClient>();
		// Clients of the box that are not ESS clients are dropped; an unknown box gives an empty
		// list.
		for (HardwareClient client : getHardwareClients(getClientMapping(essName))) {
			if (client instanceof ESSHardwareClient) {
				clients.add((ESSHardwareClient) client);
			}
		}
		return clients;
	}

	/*************************** Running commands on a client ***************************/

	private ESSHardwareClient getESSClient(DeviceServerMapping serverMapping) {
		// A null mapping gives a null client without asking the client manager.
		HardwareClient client = serverMapping == null ? null : getHardwareClient(serverMapping);
		// instanceof is also false for null, so a missing client and a client of another kind both
		// give null.
		return client instanceof ESSHardwareClient ? (ESSHardwareClient) client : null;
	}

	/**
	 * Runs the command on the client that reaches the mapped box: IWNH1200E when there is none, an
	 * exception of the client becomes the result.
	 */
	private <T extends HWCmdResult> T invoke(String method, DeviceServerMapping serverMapping,
			BiFunction<String, String[], T> resultType, ClientCommand<T> command) {
		// resultType builds the caller's result from a message key and inserts, which lets one
		// method serve every result class below.
		ESSHardwareClient client = getESSClient(serverMapping);
		if (client == null) {
			HWLog.log.error(this, method, "No connected hardware client for " + serverMapping);
			// The only insert is the device name of the mapping, or null when there is no mapping.
			return resultType.apply("IWNH1200E", new String[] { serverMapping == null ? null : serverMapping.getDeviceName() });
		}
		try {
			return command.run(client);
		} catch (Exception ex) {
			HWLog.log.exception(this, method, ex);
			// handleCommandException maps the exception to a message key and inserts, which are
			// copied into the caller's result type.
			HWCmdResult failure = handleCommandException(ex, HWCmdResult.class);
			if (failure == null) {
				// When no mapping is found, the generic IWNH9998E with no inserts is returned.
				return resultType.apply("IWNH9998E", new String[0]);
			}
			return resultType.apply(failure.getMsgKey(), failure.getInserts());
		}
	}

	public CommandResult pprcCommand(DeviceServerMapping serverMapping, final PPRCFlags flags, final String sourceBoxName,
			final int sourceLSS, final int sourceSSID, final int[] sourceVolumeID, final String targetBoxName,
			final int targetLSS, final int targetSSID, final int[] targetVolumeID) {
		// A single-volume-set form; the overload below takes arrays of LSSs and SSIDs and one
		// volume list per LSS.
		return invoke("pprcCommand", serverMapping, CommandResult::new, c -> c.pprcCommand(flags, sourceBoxName,
				sourceLSS, sourceSSID, sourceVolumeID, targetBoxName, targetLSS, targetSSID, targetVolumeID));
	}

	public CommandResult pprcCommand(DeviceServerMapping serverMapping, final PPRCFlags flags, final String sourceBoxName,
			final int[] sourceLSS, final int[] sourceSSID, final int[][] sourceVolumeID, final String targetBoxName,
			final int[] targetLSS, final int[] targetSSID, final int[][] targetVolumeID) {
		// sourceLSS[i], sourceSSID[i] and sourceVolumeID[i] are handed on together as given; no
		// lengths are checked here.
		return invoke("pprcCommand", serverMapping, CommandResult::new, c -> c.pprcCommand(flags, sourceBoxName,
				sourceLSS, sourceSSID, sourceVolumeID, targetBoxName, targetLSS, targetSSID, targetVolumeID));
	}

	public CommandResult freezeThawCommand(DeviceServerMapping serverMapping, final FreezeThawFlags flags,
			final String sourceBoxName, final int sourceLSS, final int sourceSSID, final String targetBoxName,
			final int targetLSS, final int targetSSID) {
		return invoke("freezeThawCommand", serverMapping, CommandResult::new, c -> c.freezeThawCommand(flags,
				sourceBoxName, sourceLSS, sourceSSID, targetBoxName, targetLSS, targetSSID));
	}

	public CommandResult freezeThawCommand(DeviceServerMapping serverMapping, final FreezeThawFlags flags,
			final String sourceBoxName, final int[] sourceLSS, final int[] sourceSSID, final String[] targetBoxName,
			final int[] targetLSS, final int[] targetSSID) {
		// This overload takes one target box per entry, but a single source box.
		return invoke("freezeThawCommand", serverMapping, CommandResult::new, c -> c.freezeThawCommand(flags,
				sourceBoxName, sourceLSS, sourceSSID, targetBoxName, targetLSS, targetSSID));
	}

	public CommandResult startFreezeHeartbeat(DeviceServerMapping serverMapping, final FreezeThawFlags flags,
			final String heartbeatName, final String sourceBoxName, final int sourceLSS, final int sourceSSID,
			final String targetBoxName, final int targetLSS, final int targetSSID) {
		return invoke("startFreezeHeartbeat", serverMapping, CommandResult::new, c -> c.startFreezeHeartbeat(flags,
				heartbeatName, sourceBoxName, sourceLSS, sourceSSID, targetBoxName, targetLSS, targetSSID));
	}

	public CommandResult stopFreezeHeartbeat(DeviceServerMapping serverMapping, final String heartbeatName,
			final String sourceBoxName, final int sourceLSS, final String targetBoxName, final int targetLSS) {
		return invoke("stopFreezeHeartbeat", serverMapping, CommandResult::new, c -> c.stopFreezeHeartbeat(
				heartbeatName, sourceBoxName, sourceLSS, targetBoxName, targetLSS));
	}

	public CommandResult pathCommand(DeviceServerMapping serverMapping, final PathFlags flags,
			final ESSPathIdentification thePath) {
		return invoke("pathCommand", serverMapping, CommandResult::new, c -> c.pathCommand(flags, thePath));
	}

	public CommandResult pathCommand(DeviceServerMapping serverMapping, final PathFlags flags,
			final String sourceBoxName, final ESSPathIdentification[] thePaths) {
		return invoke("pathCommand", serverMapping, CommandResult::new, c -> c.pathCommand(flags, sourceBoxName, thePaths));
	}

	public CommandResult fcCommand(DeviceServerMapping serverMapping, final FCFlags flags, final String boxName,
			final int sourceLSS, final int[] sourceVolumeID, final int targetLSS, final int[] targetVolumeID) {
		return invoke("fcCommand", serverMapping, CommandResult::new, c -> c.fcCommand(flags, boxName, sourceLSS,
				sourceVolumeID, targetLSS, targetVolumeID));
	}

	public CommandResult fcCommand(DeviceServerMapping serverMapping, final FCFlags flags, final String boxName,
			final int[] sourceLSS, final int[][] sourceVolumeID, final int[] targetLSS, final int[][] targetVolumeID) {
		return invoke("fcCommand", serverMapping, CommandResult::new, c -> c.fcCommand(flags, boxName, sourceLSS,
				sourceVolumeID, targetLSS, targetVolumeID));
	}

	/** Builds the FlashCopy commands of a backup without running them. */
	public CommandResult prepFCCommand(DeviceServerMapping serverMapping, final FCFlags flags, final int backupID,
			final String boxName, final int sourceLSS, final int[] sourceVolumeIDs, final int targetLSS,
			final int[] targetVolumeIDs) {
		// A null CCW buffer with true as the last argument asks the client to build the commands
		// for the backup ID instead of running them.
		return invoke("prepFCCommand", serverMapping, CommandResult::new, c -> c.fcCommand(flags, boxName, sourceLSS,
				sourceVolumeIDs, targetLSS, targetVolumeIDs, null, backupID, true));
	}

	/** Runs the FlashCopy commands that prepFCCommand built. */
	public CommandResult invokeFCCommand(final DeviceServerMapping serverMapping, final CCWBuffer ccws,
			final FCFlags flags, final int backupID, final int sourceLSS, final int[] sourceVolumeIDs) {
		// The box name comes from the mapping; the mapping cannot be null here, because invoke
		// returns before running the command when there is no client. The built CCWs are passed
		// with false, so they are run.
		return invoke("invokeFCCommand", serverMapping, CommandResult::new, c -> c.fcCommand(flags,
				serverMapping.getDeviceName(), sourceLSS, sourceVolumeIDs, ccws, backupID, false));
	}

	/** Builds the check-in commands of a safeguarded backup without running them. */
	public CommandResult prepCheckinCommand(DeviceServerMapping serverMapping, final SGCFlags flags, final int backupID,
			final String boxName, final int sourceLSS, final int[] sourceVolumeIDs) {
		// Same build-only pattern as prepFCCommand: null CCWs and true.
		return invoke("prepCheckinCommand", serverMapping, CommandResult::new, c -> c.checkinCGCommand(flags, boxName,
				sourceLSS, sourceVolumeIDs, null, backupID, true));
	}

	/** Runs the check-in commands that prepCheckinCommand built. */
	public CommandResult invokeCheckinCommand(final DeviceServerMapping serverMapping, final CCWBuffer ccws,
			final SGCFlags flags, final int backupID, final int sourceLSS, final int[] sourceVolumeIDs) {
		// Runs the given CCWs on the box named by the mapping, with false as the build flag.
		return invoke("invokeCheckinCommand", serverMapping, CommandResult::new, c -> c.checkinCGCommand(flags,
				serverMapping.getDeviceName(), sourceLSS, sourceVolumeIDs, ccws, backupID, false));
	}

	/** Builds the freeze/thaw commands of a backup without running them. */
	public CommandResult prepFreezeThawCommand(final DeviceServerMapping serverMapping, final FreezeThawFlags flags,
			final int backupID, final int sourceLSS, final int sourceSSID) {
		// The argument order differs from the FlashCopy calls: the CCW buffer, then the build
		// flag, then the backup ID.
		return invoke("prepFreezeThawCommand", serverMapping, CommandResult::new, c -> c.freezeThawCommand(flags,
				serverMapping.getDeviceName(), sourceLSS, sourceSSID, null, true, backupID));
	}

	/** Runs the freeze/thaw commands that prepFreezeThawCommand built. */
	public CommandResult invokeFreezeThawCommand(final DeviceServerMapping serverMapping, final CCWBuffer ccws,
			final FreezeThawFlags flags, final int backupID, final int sourceLSS, final int sourceSSID) {
		// The CCWs are run with the build flag false, for the same backup ID.
		return invoke("invokeFreezeThawCommand", serverMapping, CommandResult::new, c -> c.freezeThawCommand(flags,
				serverMapping.getDeviceName(), sourceLSS, sourceSSID, ccws, false, backupID));
	}

	/** Runs the prepared FlashCopy, check-in and freeze/thaw commands of a backup together. */
	public CommandResult[] invokeSyncPITCopyFreezeThawCmd(DeviceServerMapping serverMapping, CCWBuffer[] ccwGroups,
			String[] boxNames, int[] logicalSubsystems, int[][] sourceVolumeIDs, int timeout) {
		// Follows the pattern of invoke but returns an array; every failure comes back as an array
		// of one result.
		ESSHardwareClient client = getESSClient(serverMapping);
		if (client == null) {
			return new CommandResult[] { new CommandResult("IWNH1200E", new String[] { serverMapping == null ? null : serverMapping.getDeviceName() }) };
		}
		try {
			return client.invokeSyncPITCopyFreezeThawCommand(ccwGroups, boxNames, logicalSubsystems, sourceVolumeIDs, timeout);
		} catch (Exception ex) {
			HWLog.log.exception(this, "invokeSyncPITCopyFreezeThawCmd", ex);
			// CommandResult.class is passed here where invoke passes HWCmdResult.class.
			HWCmdResult failure = handleCommandException(ex, CommandResult.class);
			if (failure == null) {
				return new CommandResult[] { new CommandResult("IWNH9998E", new String[0]) };
			}
			return new CommandResult[] { new CommandResult(failure.getMsgKey(), failure.getInserts()) };
		}
	}

	public void runClusterLSSConfig(DeviceServerMapping serverMapping) {
		// Without a client nothing happens and the caller is not told.
		ESSHardwareClient client = getESSClient(serverMapping);
		if (client != null) {
			client.runClusterLSSConfig();
		}
	}

	public RelationshipResult queryFCRelationships(DeviceServerMapping serverMapping, final String boxName,
			final int sourceLSS, final int[] sourceVolumeID, final int targetLSS, final int[] targetVolumeID) {
		return invoke("queryFCRelationships", serverMapping, RelationshipResult::new, c -> c.queryFCRelationships(
				boxName, sourceLSS, sourceVolumeID, targetLSS, targetVolumeID));
	}

	public RelationshipResult queryFCRelationships(DeviceServerMapping serverMapping, final String sourceBoxName,
			final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes) {
		return invoke("queryFCRelationships", serverMapping, RelationshipResult::new, c -> c.queryFCRelationships(
				sourceBoxName, sourceVolumes, targetVolumes));
	}

	/** Queries FlashCopy relationships through the HMC of the mapped location. */
	public RelationshipResult queryFCRelationshipsESSNI(DeviceServerMapping serverMapping, final String sourceBoxName,
			final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes,
			final boolean isSGC) {
		// The HMC connection name is taken from the client that reaches the box, not from the
		// caller.
		return invoke("queryFCRelationshipsESSNI", serverMapping, RelationshipResult::new, c -> c.queryFCRelationshipsESSNI(
				c.getHMCConnectionName(), sourceBoxName, sourceVolumes, targetVolumes, isSGC));
	}

	public RelationshipResult queryPPRCRelationships(DeviceServerMapping serverMapping, final boolean issueToSource,
			final String sourceBoxName, final int sourceLSS, final int sourceSSID, final int[] sourceVolumeID,
			final String targetBoxName, final int targetLSS, final int targetSSID, final int[] targetVolumeID) {
		// issueToSource is handed on unchanged to the client, which picks the box the query is
		// sent to.
		return invoke("queryPPRCRelationships", serverMapping, RelationshipResult::new, c -> c.queryPPRCRelationships(
				issueToSource, sourceBoxName, sourceLSS, sourceSSID, sourceVolumeID, targetBoxName, targetLSS, targetSSID,
				targetVolumeID));
	}

	public PPRCQueryVolumeResult queryPPRCRelationships(DeviceServerMapping serverMapping, final String sourceBoxName,
			final int sourceLSS, final int sourceSSID, final int[] sourceVolumeID) {
		// This overload returns a PPRCQueryVolumeResult, so a missing client or an exception also
		// comes back in that type.
		return invoke("queryPPRCRelationships", serverMapping, PPRCQueryVolumeResult::new, c -> c.queryPPRCRelationships(
				sourceBoxName, sourceLSS, sourceSSID, sourceVolumeID));
	}

	public RelationshipResult queryPPRCRelationships(DeviceServerMapping serverMapping, final String sourceBoxName,
			final ESSVolumeIdentification[] sourceVolumes, final ESSVolumeIdentification[] targetVolumes) {
		return invoke("queryPPRCRelationships", serverMapping, RelationshipResult::new, c -> c.queryPPRCRelationships(
				sourceBoxName, sourceVolumes, targetVolumes));
	}

	/** Queries PPRC relationships through the HMC of the mapped location. */
	public RelationshipResult queryPPRCRelationshipsESSNI(final boolean issueToSource, DeviceServerMapping serverMapping,
			final String issueToBoxName, final ESSVolumeIdentification[] sourceVolumes,
			final ESSVolumeIdentification[] targetVolumes, final boolean doRetry) {
		// The client's own HMC connection name is added; doRetry is handed on unchanged.
		return invoke("queryPPRCRelationshipsESSNI", serverMapping, RelationshipResult::new, c -> c.queryPPRCRelationshipsESSNI(
				issueToSource, c.getHMCConnectionName(), issueToBoxName, sourceVolumes, targetVolumes, doRetry));
	}

	public ESSPathStateResult queryPathState(DeviceServerMapping serverMapping, final ESSPathIdentification thePath) {
		return invoke("queryPathState", serverMapping, ESSPathStateResult::new, c -> c.queryPathState(thePath));
	}

	/** Queries the state of the path through the HMC of the mapped location. */
	public ESSPathStateResult queryPathStateESSNI(DeviceServerMapping serverMapping, final ESSPathIdentification thePath) {
		return invoke("queryPathStateESSNI", serverMapping, ESSPathStateResult::new, c -> c.queryPathStateESSNI(
				c.getHMCConnectionName(), thePath));
	}

	public ESSPathStateResult queryAllPaths(DeviceServerMapping serverMapping, String sourceBoxName) {
		return invoke("queryAllPaths", serverMapping, ESSPathStateResult::new, c -> c.queryAllPaths());
	}

	public ESSPathStateResult queryAllPaths(DeviceServerMapping serverMapping, String sourceBoxName, final int sourceLSS) {
		// The LSS form asks the client about the paths of that one LSS.
		return invoke("queryAllPaths", serverMapping, ESSPathStateResult::new, c -> c.queryAllPaths(sourceLSS));
	}

	/**
	 * Queries the candidate paths from the box to the box with the given WWNN, through the first
	 * LSS of the box that the client reaches.
	 */
	public QueryCandidatePathsResult queryCandidatePaths(DeviceServerMapping serverMapping, final int pathType,
			final String sourceBoxName, final String targetWWNN) {
		return invoke("queryCandidatePaths", serverMapping, QueryCandidatePathsResult::new, c -> {
			// LSS numbers 0 to 255 are tried in order, and the first one that both has a known
			// SSID and is reached by this client is used: with LSS 0 unknown, LSS 1 known but not
			// reached and LSS 2 both, LSS 2 is used.
			for (int lss = 0; lss < 256; lss++) {
				// resolveSSID asks every client of the box, not only c, and -1 as the default
				// marks an unknown SSID.
				int ssid = resolveSSID(sourceBoxName, lss, -1);
				if (ssid >= 0 && c.isDeviceLssConnected(lss)) {
					// The source WWNN is sent as a decimal string, which is "-1" when none is
					// stored; the target box is null with LSS and SSID 0, so only the target WWNN
					// names it.
					return c.queryCandidatePaths(pathType, sourceBoxName, lss, ssid,
							Long.toString(findEssWwnn(sourceBoxName)), null, 0, 0, targetWWNN);
				}
			}
			// Reached when no LSS qualifies; the inserts are the box and the hardware location of
			// the client.
			return new QueryCandidatePathsResult("IWNH1552E", new String[] { sourceBoxName, c.getHardwareLocation() });
		});
	}

	public QueryCandidatePathsResult queryCandidatePaths(DeviceServerMapping serverMapping, final int pathType,
			final String sourceBoxName, final int sourceLSS, final int sourceSSID, final String sourceWWNN,
			final String targetBoxName, final int targetLSS, final int targetSSID, final String targetWWNN) {
		return invoke("queryCandidatePaths", serverMapping, QueryCandidatePathsResult::new, c -> c.queryCandidatePaths(
				pathType, sourceBoxName, sourceLSS, sourceSSID, sourceWWNN, targetBoxName, targetLSS, targetSSID, targetWWNN));
	}

	public CommandResult manageSession(DeviceServerMapping serverMapping, final ManageSessionFlags flags,
			final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
		return invoke("manageSession", serverMapping, CommandResult::new, c -> c.manageSession(flags, sessionNumber,
				essName, lssNumber, ssid));
	}

	public CommandResult manageSessionMember(DeviceServerMapping serverMapping, final ManageSessionMemberFlags flags,
			final int sessionNumber, final String essName, final int lssNumber, final int ssid, final int[] volumeNumbers,
			final String tgtESSName, final int tgtLSSNumber, final int[] tgtVolumeNumbers) {
		return invoke("manageSessionMember", serverMapping, CommandResult::new, c -> c.manageSessionMember(flags,
				sessionNumber, essName, lssNumber, ssid, volumeNumbers, tgtESSName, tgtLSSNumber, tgtVolumeNumbers));
	}

	public CommandResult manageAsyncPPRC(DeviceServerMapping serverMapping, final ManageAsyncPPRCFlags flags,
			final int sessionNumber, final String masterESS, final int masterLSS, final int masterSSID,
			final AsyncPPRCControlPaths controlPath, final int consistencyGroupInterval, final int maxXDCCoordinationTime,
			final int maxConsistencyGroupDrain) {
		// The monitor is only told after the result is known, and only when it is successful.
		CommandResult result = invoke("manageAsyncPPRC", serverMapping, CommandResult::new, c -> c.manageAsyncPPRC(flags,
				sessionNumber, masterESS, masterLSS, masterSSID, controlPath, consistencyGroupInterval, maxXDCCoordinationTime,
				maxConsistencyGroupDrain));
		if (result.isSuccessful()) {
			// the status of a running master is polled until its session is terminated
			switch (flags.getCommand()) {
				// A started master is added to the monitor for polling with its session, box, LSS
				// and SSID.
				case GM_START:
					masterQueryMonitor.startAsyncMasterQuery(sessionNumber, masterESS, masterLSS, masterSSID);
					break;
				// Terminating stops the polling of that master.
				case GM_TERMINATE:
					masterQueryMonitor.terminateAsyncMasterQuery(sessionNumber, masterESS, masterLSS, masterSSID);
					break;
				case GM_PAUSE:
				case GM_PAUSE_WITH_CONSISTENCY:
					masterQueryMonitor.pauseAsyncMasterQuery(sessionNumber, masterESS, masterLSS, masterSSID);
					break;
				default:
					break;
			}
		}
		return result;
	}

	public QueryCSBitmapsResult queryCSBitmaps(DeviceServerMapping serverMapping, final int[] options,
			final String essName, final int lssNumber, final int ssid, final int[] volIDs,
			final ReadCSBitmapQueryOptions bitmapType) {
		return invoke("queryCSBitmaps", serverMapping, QueryCSBitmapsResult::new, c -> c.queryCSBitmaps(options, essName,
				lssNumber, ssid, volIDs, bitmapType));
	}

	public QueryCSBitmapsResult queryCSBitmaps(DeviceServerMapping serverMapping, final int[] options,
			final String essName, final int lssNumber, final int ssid, final int volID,
			final ReadCSBitmapQueryOptions bitmapType, final int companionVolID, final int companionLSS,
			final String companionESSName) {
		return invoke("queryCSBitmaps", serverMapping, QueryCSBitmapsResult::new, c -> c.queryCSBitmaps(options, essName,
				lssNumber, ssid, volID, bitmapType, companionVolID, companionLSS, companionESSName));
	}

	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(DeviceServerMapping serverMapping,
			final SessionFlags flags, final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
		return invoke("queryXDCSessionsAndDevices", serverMapping, QueryXDCSessionsAndDevicesResult::new,
				c -> c.queryXDCSessionsAndDevices(flags, sessionNumber, essName, lssNumber, ssid));
	}

	public QueryXDCSessionsAndDevicesResult queryXDCSessionsAndDevices(DeviceServerMapping serverMapping,
			final SessionFlags flags, final String essName, final int[] lssNumber, final int[] ssid) {
		return invoke("queryXDCSessionsAndDevices", serverMapping, QueryXDCSessionsAndDevicesResult::new,
				c -> c.queryXDCSessionsAndDevices(flags, essName, lssNumber, ssid));
	}

	public QueryXDCOutOfSyncStatusResult queryXDCOutOfSyncStatus(DeviceServerMapping serverMapping,
			final SessionFlags flags, final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
		return invoke("queryXDCOutOfSyncStatus", serverMapping, QueryXDCOutOfSyncStatusResult::new,
				c -> c.queryXDCOutOfSyncStatus(flags, sessionNumber, essName, lssNumber, ssid));
	}

	public QueryAsyncPPRCStatusResult queryAsyncPPRCStatus(DeviceServerMapping serverMapping, final SessionFlags flags,
			final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
		return invoke("queryAsyncPPRCStatus", serverMapping, QueryAsyncPPRCStatusResult::new,
				c -> c.queryAsyncPPRCStatus(flags, sessionNumber, essName, lssNumber, ssid));
	}

	public QueryXDCIncrementStatusResult queryXDCIncrementStatus(DeviceServerMapping serverMapping,
			final SessionFlags flags, final int sessionNumber, final String essName, final int lssNumber, final int ssid) {
		return invoke("queryXDCIncrementStatus", serverMapping, QueryXDCIncrementStatusResult::new,
				c -> c.queryXDCIncrementStatus(flags, sessionNumber, essName, lssNumber, ssid));
	}

	/**
	 * The status of the Global Mirror master: the last one polled while the master is polled, else
	 * queried on the client that reaches the master box.
	 */
	public QueryAsyncMasterStatusResultDetailed queryAsyncMasterStatus(SessionFlags flags, int sessionNumber,
			String masterESS, int masterLSS, int masterSSID) {
		// Does not use invoke: the monitor returns the last polled status of a polled master, or
		// queries the client that reaches the master box.
		return masterQueryMonitor.queryAsyncMaster(flags, sessionNumber, masterESS, masterLSS, masterSSID);
	}

	public QueryFeatureCodeResult queryFeatureCodes(DeviceServerMapping serverMapping, final String essName) {
		return invoke("queryFeatureCodes", serverMapping, QueryFeatureCodeResult::new, c -> c.queryFeatureCodes(essName));
	}

	public CmdResult createStateSave(DeviceServerMapping serverMapping, final String essName, final boolean disruptive) {
		// The client returns a CmdResult; one that is not already an HWCmdResult is rebuilt from
		// its message key and inserts so it fits the result type of invoke.
		return invoke("createStateSave", serverMapping, HWCmdResult::new, c -> {
			CmdResult result = c.createStateSave(essName, disruptive);
			return result instanceof HWCmdResult ? (HWCmdResult) result
					: new HWCmdResult(result.getMsgKey(), result.getInserts());
		});
	}

	public CommandResult startWriteMonitor(DeviceServerMapping serverMapping, final String essName, final int lss,
			final int volume) {
		return invoke("startWriteMonitor", serverMapping, CommandResult::new, c -> c.startWriteMonitor(essName, lss, volume));
	}

	public CommandResult stopWriteMonitor(DeviceServerMapping serverMapping, final String essName, final int lss,
			final int volume) {
		return invoke("stopWriteMonitor", serverMapping, CommandResult::new, c -> c.stopWriteMonitor(essName, lss, volume));
	}

	public CommandResult resetWriteMonitor(DeviceServerMapping serverMapping, final String essName, final int lss,
			final int volume) {
		return invoke("resetWriteMonitor", serverMapping, CommandResult::new, c -> c.resetWriteMonitor(essName, lss, volume));
	}

	public CommandResult setSoftFence(DeviceServerMapping serverMapping, final String essName, final int lss,
			final int[] volumes) {
		return invoke("setSoftFence", serverMapping, CommandResult::new, c -> c.setSoftFence(essName, lss, volumes));
	}

	public CommandResult resetSoftFence(DeviceServerMapping serverMapping, final String essName, final int lss,
			final int[] volumes) {
		return invoke("resetSoftFence", serverMapping, CommandResult::new, c -> c.resetSoftFence(essName, lss, volumes));
	}

	public CommandResult setCharacteristicCommand(DeviceServerMapping serverMapping,
			final PPRCSetCharacteristicsFlags flags, final String sourceBoxName, final int sourceLSS,
			final int[] sourceVolumeID, final String targetBoxName, final int targetLSS, final int[] targetVolumeID) {
		return invoke("setCharacteristicCommand", serverMapping, CommandResult::new, c -> c.setCharacteristicCommand(
				flags, sourceBoxName, sourceLSS, sourceVolumeID, targetBoxName, targetLSS, targetVolumeID));
	}

	public QuerySGCVolumesResult querySGCVolumes(DeviceServerMapping serverMapping, final String boxName,
			final int sourceLSS, final int[] sourceVolumeID) {
		return invoke("querySGCVolumes", serverMapping, QuerySGCVolumesResult::new, c -> c.querySGCVolumes(boxName,
				sourceLSS, sourceVolumeID));
	}

	public CommandResult prepQuerySGCVolumesCommand(DeviceServerMapping serverMapping, final String boxName,
			final int sourceLSS, final int[] sourceVolumeID) {
		return invoke("prepQuerySGCVolumesCommand", serverMapping, CommandResult::new, c -> c.prepQuerySGCVolumesCommand(
				boxName, sourceLSS, sourceVolumeID));
	}

	public CommandResult sgcRecoveryCommand(DeviceServerMapping serverMapping, final SGCFlags flags,
			final String boxName, final int sourceLSS, final int[] sourceVolumeIDs, final int targetLSS,
			final int[] targetVolumeIDs, final int backupID) {
		// The backup ID is passed last, after the target volumes.
		return invoke("sgcRecoveryCommand", serverMapping, CommandResult::new, c -> c.sgcRecoveryCommand(flags, boxName,
				sourceLSS, sourceVolumeIDs, targetLSS, targetVolumeIDs, backupID));
	}

	/**
	 * Reads the configuration of the given volumes again, through the HMC of the box, and puts the
	 * volumes into the element catalog; a box reached directly has its whole configuration read
	 * again.
	 */
	public ServerMappingResult updateVolumes(DeviceServerMapping serverMapping, final List<ESSVolumeIdentification> volumes) {
		return invoke("updateVolumes", serverMapping, ServerMappingResult::new, c -> {
			// The mapping is not null here, because invoke runs this only after finding a client
			// for it.
			String essName = serverMapping.getDeviceName();
			// A client that is not of the ESSNI type rereads the whole configuration of the box,
			// and the given volumes are not used.
			if (!c.isESSNIType()) {
				return refreshHardwareConfig(serverMapping, true);
			}
			// The box manager is looked up by the element ID made from the ESS name, not by the
			// ESS name itself.
			BoxManager boxManager = getBoxManager(ESSElementCreator.getEssElementID(essName));
			if (boxManager == null || !(boxManager.getElementCatalogPopulator() instanceof ESSElementCatalogPopulator)) {
				return new ServerMappingResult("IWNH1200E", new String[] { essName });
			}
			// The configuration that the client already holds is used; none held gives IWNH1618E
			// before any LSS is queried.
			ESSConfig essConfig = c.getEssConfiguration() == null ? null : c.getEssConfiguration().getEssConfig();
			if (essConfig == null) {
				return new ServerMappingResult("IWNH1618E", new String[] { essName });
			}
			// The LinkedHashMap keeps the order in which LSSs first appear: volumes (LSS 1, 3),
			// (LSS 2, 0), (LSS 1, 5) give {1: [3, 5], 2: [0]}, so each LSS is queried once.
			Map<Integer, List<Integer>> volumesByLss = new LinkedHashMap<Integer, List<Integer>>();
			for (ESSVolumeIdentification volume : volumes) {
				volumesByLss.computeIfAbsent(volume.getLss(), k -> new ArrayList<Integer>()).add(volume.getVolumeID());
			}
			ESSElementCatalogPopulator populator = (ESSElementCatalogPopulator) boxManager.getElementCatalogPopulator();
			boolean complete = true;
			for (Map.Entry<Integer, List<Integer>> entry : volumesByLss.entrySet()) {
				// An LSS missing from the held configuration is counted as a failure without a
				// query.
				LSSConfig lss = essConfig.getLss(entry.getKey());
				int[] volumeNumbers = entry.getValue().stream().mapToInt(Integer::intValue).toArray();
				VolumeConfig[] volumeConfigs = lss == null ? null
						: ESSNIClient.querySingleLSS(c.getHMCConnectionName(), essConfig.getSequenceNumber(), lss, volumeNumbers);
				// A failed LSS is logged and marks the result incomplete, but the other LSSs are
				// still queried and added.
				if (volumeConfigs == null) {
					HWLog.log.error(this, "updateVolumes", "No configuration for the volumes of LSS " + entry.getKey() + " of " + essName);
					complete = false;
					continue;
				}
				// Volumes are added to or updated in the element catalog per LSS as soon as they
				// are read, so a later failure does not undo them.
				populator.addOrUpdateVolumes(c, essConfig, lss, volumeConfigs);
			}
			// A single failed LSS makes the whole result IWNH1618E even though the volumes of the
			// other LSSs were updated.
			return complete ? new ServerMappingResult("IWNH1611I", new String[] { essName })
					: new ServerMappingResult("IWNH1618E", new String[] { essName });
		});
	}
}
