/*
 * Serves the /storagedevices REST resource: it adds, lists, removes, relocates and refreshes
 * storage systems, and reports their replication paths as JSON strings. Each request goes to one
 * of three hardware managers: ESS/DS, SVC, or XIV/A9000. The manager is chosen either from a
 * "type" parameter or from the prefix of a device id. Managers come from CSM through getters that
 * poll up to ten times, 3000 ms apart, and then throw NullPointerException, so a request made
 * while a manager is absent can block for about 30 seconds per missing manager. Command results
 * are localized through ServiceHelper.buildResultJSON using the caller's accepted languages.
 * Listing endpoints flatten objects into maps with lowercase keys and serialize them with
 * Obj2Json.
 */
package com.ibm.csm.server.api;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.GenericPathIdentification;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSPathIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;
import com.ibm.csm.common.hw.results.GenericPathStateResult;
import com.ibm.csm.common.hw.results.ServerConfigResults;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSPathStateResult;
import com.ibm.csm.common.iface.hw.IHwMgr;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.replication.csm.StorageSystemFactory;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.util.json.Obj2Json;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

/**
 * This is the root resource for querying the hardware within the storage network
 */
@Path("/storagedevices")
public class HardwareService {
	
	/**
	 * Read once when the class is initialised and shared by every request; only the session
	 * endpoints use it.
	 */
	private static final SessionMgr sessionMgr = CSM.getSessionMgr();
	/**
	 * Values for the "type" parameter, compared ignoring case; XIV and A9000 are also compared
	 * against upper-cased id prefixes in isXIVType.
	 */
	private static final String TYPE_ESS_DS	= "ESS-DS";
	private static final String TYPE_SVC	= "SVC";
	private static final String TYPE_XIV	= "XIV";
	private static final String TYPE_A9000	= "A9000";
	/**
	 * Prefixes that isEssType accepts once the text before the first colon has been upper-cased.
	 */
	private static final String DS_TYPE = "DS";
	private static final String DS6K_TYPE = "DS6000";
	private static final String DS8K_TYPE = "DS8000";
	private static final String ESS_TYPE = "ESS";
	/**
	 * Used only by isHMCType, which compares ignoring case.
	 */
	private static final String HMC_TYPE = "HMC";
	private static final String COLON = ":";
	/**
	 * Port filled in for either DS8000 connection when the form leaves it out, and only in the
	 * two-connection layout.
	 */
	private static final String DEFAULT_PORT = "2433";
	
	/**
	 * Adds a storage system from form fields, and the type value picks the manager. An
	 * unrecognised type yields message IWNH1633E with the type as its insert. The branches that
	 * find a null manager reference yield IWNH1563E with the device IP as insert. Each manager
	 * expects a different argument layout, so the array is built per branch.
	 */
	@PUT
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Produces(MediaType.APPLICATION_JSON)
	public String addHardwareMapping(@Context HttpHeaders headers,
			@FormParam("type") String type,
			@FormParam("deviceip") String deviceip,
			@FormParam("deviceport") String deviceport,
			@FormParam("deviceusername") String deviceusername,
			@FormParam("devicepassword") String devicepassword,
			@FormParam("seconddeviceip") String seconddeviceip,
			@FormParam("seconddeviceport") String seconddeviceport,
			@FormParam("seconddeviceusername") String seconddeviceusername,
			@FormParam("seconddevicepassword") String seconddevicepassword) throws Exception {

		final String METHOD = "addHardwareMapping";

		String [] deviceParms = null;
		ServerMappingResult result = new ServerMappingResult();

		// ESS-DS and DS8000 are synonyms here and both go to the ESS manager.
		if (type.equalsIgnoreCase(TYPE_ESS_DS) || type.equalsIgnoreCase(DS8K_TYPE)) {
			// A second user name selects the eight-slot layout: IP, port, user and password for
			// the first connection, then the same four for the second.
			if (seconddeviceusername!=null) {
				if (deviceport == null) deviceport = DEFAULT_PORT;
				if (seconddeviceport == null) seconddeviceport = DEFAULT_PORT;
				deviceParms = new String[8];
				deviceParms[0] = deviceip;
				deviceParms[1] = deviceport;
				deviceParms[2] = deviceusername;
				deviceParms[3] = devicepassword;
				deviceParms[4] = seconddeviceip;
				deviceParms[5] = seconddeviceport;
				deviceParms[6] = seconddeviceusername;
				deviceParms[7] = seconddevicepassword;
			} else {
				// The five-slot layout carries no ports: slots 0 to 2 are the first IP, user and
				// password, slot 3 is the second IP, and slot 4 stays null.
				deviceParms = new String[5];
				deviceParms[0] = deviceip;
				deviceParms[1] = deviceusername;
				deviceParms[2] = devicepassword;
				deviceParms[3] = seconddeviceip;
			}
			ESSManager essMgr = getEssMgr();
			if (essMgr != null) result = getEssMgr().addHardwareMapping(deviceParms);
			else {
				result.setInserts(new String[] {deviceip});
				result.setMsgKey("IWNH1563E");
			}
		} else if (type.equalsIgnoreCase(TYPE_XIV) || type.equalsIgnoreCase(TYPE_A9000)) {
			XIVManager xivMgr = getXivMgr();
			// Takes user, password and IP as separate arguments in that order; port and
			// second-device fields are not passed.
			if (xivMgr != null) result = getXivMgr().addHardwareMapping(deviceusername, devicepassword, deviceip);
			else {
				result.setInserts(new String[] {deviceip});
				result.setMsgKey("IWNH1563E");
			}
		} else if (type.equalsIgnoreCase(TYPE_SVC)) {
			// SVC receives only IP, user and password; all port and second-device fields are
			// dropped.
			deviceParms = new String[3];
			deviceParms[0] = deviceip;
			deviceParms[1] = deviceusername;
			deviceParms[2] = devicepassword;
			SvcManager svcMgr = getSvcMgr();
			if (svcMgr != null) result = getSvcMgr().addHardwareMapping(deviceParms);
			else {
				result.setInserts(new String[] {deviceip});
				result.setMsgKey("IWNH1563E");
			}
		} else {
			// The raw type string becomes the insert so the message can show what was rejected.
			result.setInserts(new String[] {type});
			result.setMsgKey("IWNH1633E");
		}

		// When headers is null, null is passed in place of the language list.
		String jsonResult = ServiceHelper.buildResultJSON(result, 
				(headers!=null ? headers.getAcceptableLanguages() : null));
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}

	/**
	 * Lists mapped systems as a JSON array of maps, one per system. If any manager is still absent
	 * after its wait, the reply is a single IWNH1563E message object instead of an array, so
	 * callers must handle both shapes. With no type, ESS, SVC and XIV entries are appended in that
	 * order. A type of SVC, XIV or A9000 narrows the list. Any other value, including ESS-DS or an
	 * unknown word, falls through to ESS only.
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	public String queryHardwareMappings(@Context HttpHeaders headers,
			@QueryParam("type") String type) throws Exception {

		final String METHOD = "queryHardwareMapping";
		Log.entry(this, METHOD, type);

		String jsonResult = null;
		// Make sure Hardware Manager are ready for us
		if (!isHardwareMgrRunning()) {
			CmdResult result = new CmdResult();
			result.setMsgKey("IWNH1563E");
			jsonResult = ServiceHelper.buildResultJSON(result, 
					(headers!=null ? headers.getAcceptableLanguages() : null));
			Log.exit(this, METHOD, jsonResult);
			return jsonResult;
		}		

		List<Map<String, Object>> hardwareMappings = new ArrayList<Map<String, Object>>();

		// querying all storage systems?
		if (type == null) {
			// ESS and SVC return ServerConfigResults that must be converted first, while XIV
			// already yields StorageSystem objects, so different overloads are used.
			queryHardwareMapping(hardwareMappings, getEssMgr().queryHardwareMapping());
			queryHardwareMapping(hardwareMappings, getSvcMgr().queryHardwareMapping());
			queryHardwareMapping(hardwareMappings, getXivMgr().getStorageSystemsWithRemoteInfo());
		}
		// querying SVC systems only
		else if (type.equalsIgnoreCase(TYPE_SVC)) {
			queryHardwareMapping(hardwareMappings, getSvcMgr().queryHardwareMapping());
		}
		// querying XIV systems only
		else if (type.equalsIgnoreCase(TYPE_XIV) || type.equalsIgnoreCase(TYPE_A9000)) {
			queryHardwareMapping(hardwareMappings, getXivMgr().getStorageSystemsWithRemoteInfo());
		}
		// defaulting to querying DS8000 systems only
		else {
			queryHardwareMapping(hardwareMappings, getEssMgr().queryHardwareMapping());
		}
		jsonResult = Obj2Json.toJson(hardwareMappings).serialize();
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}

	/**
	 * Routes on the id prefix: XIV or A9000 first, then SVC, and every other prefix, or an id with
	 * no prefix, goes to the ESS manager. For example "xiv:box1" upper-cases to XIV and reaches
	 * the XIV manager. If the managers are not ready, IWNH1563E is returned with the id as insert.
	 */
	@DELETE
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public String removeHardwareMapping(@Context HttpHeaders headers, @PathParam("id") String id) throws Exception {
		final String METHOD = "removeHardwareMapping";
		String jsonResult = null;
		CmdResult result = null;

		// Make sure Hardware Manager are ready for us
		if (!isHardwareMgrRunning()) {
			result = new CmdResult();
			result.setMsgKey("IWNH1563E");
			result.setInserts(new String[] { id });
			jsonResult = ServiceHelper.buildResultJSON(result,
					(headers != null ? headers.getAcceptableLanguages() : null));
			Log.exit(this, METHOD, jsonResult);
			return jsonResult;
		}

		// Is this a XIV system?
		if (isXIVType(id)) result = getXivMgr().removeStorageSystem(id);

		// Is this an SVC system?
		else if (isSVCType(id)) result = getSvcMgr().removeStorageSystem(id);

		else result = getEssMgr().removeStorageSystem(id);
		jsonResult = ServiceHelper.buildResultJSON(result, (headers != null ? headers.getAcceptableLanguages() : null));
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;

	}

	/**
	 * No readiness check is made here, so getHwMgr may block while polling, and its
	 * NullPointerException propagates out of this method.
	 */
	@POST
	@Path("/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)	
	public String updateSiteLocationForStorageSystem(@Context HttpHeaders headers,
			@PathParam("id") String id, @FormParam("location") String location) throws Exception {

		final String METHOD = "updateSiteLocationForStorageSystem";
		Log.entry(this, METHOD, id, location);
		// The manager is picked from the id prefix.
		IHwMgr hwMgr = getHwMgr(id);
		CmdResult result = hwMgr.updateSiteLocationForStorageSystem(id, location);
		String jsonResult = ServiceHelper.buildResultJSON( result, 
				(headers!=null ? headers.getAcceptableLanguages() : null));
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}
	
	/**
	 * Returns the names held by the DeviceInfo that the session manager builds for this id, as a
	 * JSON array.
	 */
	@GET
	@Path("/{id}/sessions")
	@Produces(MediaType.APPLICATION_JSON)
	public String getSystemSessions(@PathParam("id") String id) throws Exception {
		final String METHOD = "getSystemSessions";
		Log.entry(this, METHOD, id);
		DeviceInfo devicInfo = sessionMgr.getSystemSessions(id);
		String[] sessionNames = devicInfo.getDeviceNames();
		Log.exit(this, METHOD);
		return Obj2Json.toJson(sessionNames).serialize();
	}
	
	/**
	 * The session manager's answer is serialized as a bare JSON boolean.
	 */
	@GET
	@Path("/{id}/isinuse")
	@Produces(MediaType.APPLICATION_JSON)
	public String isStorageSystemInUse(@PathParam("id") String id) throws Exception {
		final String METHOD = "isStorageSystemInUse";
		Log.entry(this, METHOD, id);
		boolean inUse = sessionMgr.isStorageSystemInUse(id);
		Log.exit(this, METHOD, inUse);
		return Obj2Json.serializeBoolean(inUse);
	}
	
	/**
	 * Uses the synchronous refresh, so the HTTP reply is sent only once the chosen manager returns
	 * its result.
	 */
	@PUT
	@Path("/{id}/refreshconfig")
	@Produces(MediaType.APPLICATION_JSON)
	public String refreshStorageSystemConfig(@Context HttpHeaders headers,
			@PathParam("id") String id) throws Exception {

		final String METHOD = "refreshStorageSystemConfig";
		Log.entry(this, METHOD, id);
		CmdResult result = null;
		IHwMgr hwMgr = getHwMgr(id);
		result = hwMgr.refreshStorageSystemConfigSynchronous(id);
		String jsonResult = ServiceHelper.buildResultJSON( result, 
				(headers!=null ? headers.getAcceptableLanguages() : null));
		Log.exit(this, METHOD, jsonResult);
		return jsonResult;
	}

	/**
	 * Gathers paths from ESS, SVC and XIV in that order into one flat list. There is no readiness
	 * check, so each getter may wait in turn.
	 */
	@GET
	@Path("/paths")
	@Produces(MediaType.APPLICATION_JSON)
	public String queryAllGenericPaths() throws Exception {
		final String METHOD = "queryAllGenericPaths";
		Log.entry(this, METHOD);
		List<Map<String, Object>> genericPathIdList = new ArrayList<Map<String, Object>>();

		buildGenericPaths(getEssMgr(), genericPathIdList);
		buildGenericPaths(getSvcMgr(), genericPathIdList);
		buildGenericPaths(getXivMgr(), genericPathIdList);
		Log.exit(this, METHOD);
		return Obj2Json.toJson(genericPathIdList).serialize();
	}
	
	/**
	 * A null result or a null path array adds nothing. Each path otherwise becomes a map of eleven
	 * keys with its int fields boxed, and the map is appended to the caller's list.
	 */
	private void buildGenericPaths(IHwMgr hwMgr, List<Map<String, Object>> genericPathIdList) throws CSMException {
		final String METHOD = "buildGenericPaths";
		Log.entry(this, METHOD);
		GenericPathStateResult result = hwMgr.queryAllGenericPaths();
		if (result != null) {
			GenericPathIdentification[] genericPathIds = result.getThePaths();
			if (genericPathIds != null) {
				for (GenericPathIdentification genericPathIdentification : genericPathIds) {
					Map<String, Object> map = new HashMap<String, Object>();
					int detailedState = genericPathIdentification.getDetailedState();
					String elementID = genericPathIdentification.getElementID();
					String elementKey = genericPathIdentification.getElementKey();
					int numberofErrorPaths = genericPathIdentification.getNumberOfErrorPaths();
					int numberofGoodPaths = genericPathIdentification.getNumberOfGoodPaths();
					int numberofPaths = genericPathIdentification.getNumberOfPaths();
					String pathSourceID = genericPathIdentification.getPathSourceID();
					String pathTargetID = genericPathIdentification.getPathTargetID();
					int pathType = genericPathIdentification.getPathType();
					int state = genericPathIdentification.getState();
					String storageType = genericPathIdentification.getStorageType();
					
					map.put("detailedstate", detailedState);
					map.put("elementid", elementID);
					map.put("elementkey", elementKey);
					map.put("numberoferrorpaths", numberofErrorPaths);
					map.put("numberofgoodpaths", numberofGoodPaths);
					map.put("numberofpaths", numberofPaths);
					map.put("pathsourceid", pathSourceID);
					map.put("pathtargetid", pathTargetID);
					map.put("pathtype", pathType);
					map.put("state", state);
					map.put("storagetype", storageType);
					genericPathIdList.add(map);
				}
			}
		}
	}
	
	//----------------------------------------------------------------------------
	//	Private (helper) methods
	//----------------------------------------------------------------------------
	
	private IHwMgr getHwMgr(String deviceId) throws NullPointerException {
		// Uses the same precedence as removeHardwareMapping, with ESS as the fallback for any
		// prefix that is neither XIV/A9000 nor an SVC type, such as HMC.
		if (isXIVType(deviceId)) return getXivMgr();
		else if (isSVCType(deviceId)) return getSvcMgr();
		else return getEssMgr();
	}
	
	/**
	 * Polls until CSM supplies the manager. For example, if it appears on the third read, two
	 * sleeps pass, about 6 s. After ten retries, about 30 s, it throws instead of returning null.
	 * An interrupt during a sleep is logged and the loop moves on to the next attempt.
	 */
	private static ESSManager getEssMgr() throws NullPointerException {
		final String METHOD = "getEssMgr";
		ESSManager essMgr = CSM.getEssHwMgr();
		int attempts = 0;
		while (essMgr == null && attempts < 10) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.exception(HardwareService.class, METHOD, e);
			}
			essMgr = CSM.getEssHwMgr();
			attempts++;
		}
		if (essMgr == null) throw new NullPointerException ("ESS manager is null.");
		return essMgr;
	}
	
	/**
	 * Same polling pattern as getEssMgr, at most ten retries 3000 ms apart, but for the XIV
	 * manager.
	 */
	private static XIVManager getXivMgr() throws NullPointerException {
		final String METHOD = "getXivMgr";
		XIVManager xivMgr = CSM.getXivHwMgr();
		int attempts = 0;
		while (xivMgr == null && attempts < 10) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.exception(HardwareService.class, METHOD, e);
			}
			xivMgr = CSM.getXivHwMgr();
			attempts++;
		}
		if (xivMgr == null) throw new NullPointerException ("XIV manager is null.");
		return xivMgr;
	}

	/**
	 * Same polling pattern as getEssMgr, at most ten retries 3000 ms apart, but for the SVC
	 * manager.
	 */
	private static SvcManager getSvcMgr() throws NullPointerException {
		final String METHOD = "getSvcMgr";
		SvcManager svcMgr = CSM.getSvcHwMgr();
		int attempts = 0;
		while (svcMgr == null && attempts < 10) {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				Log.exception(HardwareService.class, METHOD, e);
			}
			svcMgr = CSM.getSvcHwMgr();
			attempts++;
		}
		if (svcMgr == null) throw new NullPointerException ("SVC manager is null.");
		return svcMgr;
	}
	
	/**
	 * Converts the ServerConfig array into StorageSystem objects so ESS and SVC entries produce
	 * the same map shape as XIV; results must be non-null.
	 */
	private void queryHardwareMapping(List<Map<String, Object>> hardwareMappings, ServerConfigResults results) throws IOException {
		ServerConfig[] serverConfigs = results.getServerConfig();
		Collection<StorageSystem> systems = 
				StorageSystemFactory.convertStorageSystems(serverConfigs);
		queryHardwareMapping(hardwareMappings, systems);
	}

	/**
	 * Each system contributes one map from buildJSONMap, appended in the collection's iteration
	 * order.
	 */
	private void queryHardwareMapping(List<Map<String, Object>> hardwareMappings, Collection<StorageSystem> systems) {
		for (StorageSystem s : systems) hardwareMappings.add(s.buildJSONMap());		
	}

	/**
	 * Each getter runs its own wait in turn; the first manager still missing after its wait of
	 * about 30 s ends the check with false.
	 */
	private boolean isHardwareMgrRunning() {
		// The getters throw rather than return null, so a missing manager reaches false through
		// the catch below.
		try {
			if (getEssMgr() == null) return false;
			if (getSvcMgr() == null) return false;
			if (getXivMgr() == null) return false;
		} catch (NullPointerException e) {
			return false;
		}
		return true;
	}

	/**
	 * Compares only the text before the first colon, upper-cased; for example "ds8000:abc" gives
	 * "DS8000" and returns true, while "DS8000-x" with no colon fails.
	 */
	private boolean isEssType(String device) {
		String compareString = device;
		String[] splitResult;
		if (hasColon(device)) {
			splitResult = device.split(COLON);
			compareString = splitResult[0];
		}
		compareString = compareString.toUpperCase();
		boolean isEss = (compareString.equals(ESS_TYPE) || 
				compareString.equals(DS6K_TYPE) ||
				compareString.equals(DS8K_TYPE) ||
				compareString.equals(DS_TYPE));
		return isEss;
	}
	
	/**
	 * Unlike isEssType, this compares ignoring case without upper-casing first; an id without a
	 * colon is compared whole.
	 */
	protected boolean isHMCType(String device) {
		String compareString = device;
		String[] splitResult;
		if (hasColon(device)) {
			splitResult = device.split(COLON);
			compareString = splitResult[0];
		}
		boolean isHMC = (compareString.equalsIgnoreCase(HMC_TYPE));
		return isHMC;
		
	}
	
	/**
	 * String.split treats the separator as a regular expression. The first piece is matched
	 * case-sensitively against SVC's device-type constants, and an id without the separator is
	 * matched whole.
	 */
	private boolean isSVCType(String device) {
		String [] prefix = device.split(SVCECConstants.stringSeparator());
		Collection<String> deviceTypeConstants = SVCECConstants.deviceTypeConstants();
		return deviceTypeConstants.contains(prefix[0]);
	}
	
	/**
	 * An id without a colon is compared whole; for example "a9000:x" gives prefix "A9000" and
	 * returns true.
	 */
	private boolean isXIVType(String device) {
		String compareString = device;
		String[] splitResult;
		boolean isXIV = false;
		if (hasColon(device)) {
			splitResult = device.split(COLON);
			compareString = splitResult[0];
		}
		if (compareString.toUpperCase().equals(TYPE_XIV) || compareString.toUpperCase().equals(TYPE_A9000))
			isXIV = true;
		return isXIV;
	}
	
	/**
	 * A null input throws NullPointerException from contains, so every type check above requires a
	 * non-null id.
	 */
	private boolean hasColon(String input) {
		return (input.contains(COLON)) ? true : false;
	}	
	
	//----------------------------------------------------------------------------
	
	@GET
	@Path("/paths/{id}")
	@Produces(MediaType.APPLICATION_JSON)
	public String queryAllPaths(@PathParam("id") String deviceId) throws Exception {

		// Lists paths through the ESS manager only, whatever the id's prefix. If the id as given
		// yields an empty array, the query is retried with the name ESSElementHelper derives from
		// the id. Each path becomes a map of 24 keys. The keys "sourcewwwn" and "targetwwwn" are
		// spelled with three w's, and consumers must use those spellings.
		final String METHOD = "queryAllPaths";
		Log.entry(this, METHOD);
		
		ESSPathIdentification[] ESSPathIds = getPaths(deviceId);
		
		if(ESSPathIds.length == 0)
			ESSPathIds = getPaths(ESSElementHelper.getESSName(deviceId));
		
		List<Map<String, Object>> genericPathIdList = new ArrayList<Map<String, Object>>();

		for (ESSPathIdentification essPathIdentification : ESSPathIds) {

			// Each default is overwritten by the getter calls below before the map is filled.
			String elementID = "";
			String elementKey = "";
			int numberofErrorPaths = 0;
			int numberofGoodPaths = 0;
			int numberofPaths = 0;
			String pathString = "";
			int pathType = 0;
			String sourceBoxName = "";
			int sourceLSS = 0;
			int sourceMachineType = 0;
			String sourcePlantofManufacturer = "";
			int sourceSSID = 0;
			String sourceWWWN = "";
			int state = 0;
			String storageType = "";
			String targetBoxName = "";
			String pathPortStates = "";
			String pathSourcePorts = "";
			String pathTargetPorts = "";
			int targetLSS = 0;
			int targetMachineType = 0;
			String targetPlantofManufacturer = "";
			int targetSSID = 0;
			String targetWWNN = "";

			Map<String, Object> map = new HashMap<String, Object>();
			elementID = essPathIdentification.getElementID();
			elementKey = essPathIdentification.getElementKey();
			numberofErrorPaths = essPathIdentification.getNumberOfErrorPaths();
			numberofGoodPaths = essPathIdentification.getNumberOfGoodPaths();
			numberofPaths = essPathIdentification.getNumberOfPaths();
			pathString = essPathIdentification.getPathString();
			pathType = essPathIdentification.getPathType();
			sourceBoxName = essPathIdentification.getSourceBoxName();
			sourceLSS = essPathIdentification.getSourceLSS();
			sourceMachineType = essPathIdentification.getSourceMachineType();
			sourcePlantofManufacturer = essPathIdentification.getSourcePlantOfManufacture();
			sourceSSID = essPathIdentification.getSourceSSID();
			sourceWWWN = essPathIdentification.getSourceWWNN();
			state = essPathIdentification.getState();
			storageType = essPathIdentification.getStorageType();
			targetBoxName = essPathIdentification.getTargetBoxName();
			// Port arrays are turned into comma-joined text; for example states {1,0,1} become
			// "1,0,1", and a null array becomes "".
			pathPortStates = parseInts(essPathIdentification.getPathPortStates());
			pathSourcePorts = parseStrings(essPathIdentification.getPathSourcePortsAsStrings());
			pathTargetPorts = parseStrings(essPathIdentification.getPathTargetPortsAsStrings());
			targetLSS = essPathIdentification.getTargetLSS();
			targetMachineType = essPathIdentification.getTargetMachineType();
			targetPlantofManufacturer = essPathIdentification.getTargetPlantOfManufacture();
			targetSSID = essPathIdentification.getTargetSSID();
			targetWWNN = essPathIdentification.getTargetWWNN();

			map.put("elementid", elementID);
			map.put("elementkey", elementKey);
			map.put("numberoferrorpaths", numberofErrorPaths);
			map.put("numberofgoodpaths", numberofGoodPaths);
			map.put("numberofpaths", numberofPaths);
			map.put("pathstring", pathString);
			map.put("pathtype", pathType);
			map.put("sourceboxname", sourceBoxName);
			map.put("sourcelss", sourceLSS);
			map.put("sourcemachinetype", sourceMachineType);
			map.put("sourceplantofmanufacturer", sourcePlantofManufacturer);
			map.put("sourcessid", sourceSSID);
			map.put("sourcewwwn", sourceWWWN);
			map.put("state", state);
			map.put("storagetype", storageType);
			map.put("targetboxname", targetBoxName);
			map.put("pathportstates", pathPortStates);
			map.put("pathsourceports", pathSourcePorts);			
			map.put("pathtargetports", pathTargetPorts);
			map.put("targetlss", targetLSS);
			map.put("targetmachinetype", targetMachineType);
			map.put("targetplantofmanufacturer", targetPlantofManufacturer);
			map.put("targetssid", targetSSID);
			map.put("targetwwwn", targetWWNN);
			genericPathIdList.add(map);
		}
		Log.exit(this, METHOD);
		return Obj2Json.toJson(genericPathIdList).serialize();
	}
	
	/**
	 * This methods reads int[] and returns and parses it to single comma seperated string
	 */

	private String parseInts(int[] ints) {
		// Appends every value followed by a comma, then trims the final comma; for example {3,7}
		// builds "3,7," and returns "3,7". When the array is empty, i stays 0, so the trim is
		// skipped and "" is returned, which avoids substring(0, -1).
		String retVal = "";
		if(ints!=null)
		{
			int i=0;
			for (i = 0; i < ints.length; i++) {
				retVal += ints[i]+",";
			}
			if(i>0){
				retVal = retVal.substring(0, retVal.length()-1);
			}
		}			
		return retVal;
	}
	
	/**
	 * This methods reads String[] and returns and parses it to single comma seperated string
	 */

	private String parseStrings(String[] strings) {
		// Works like parseInts, but a null element is written as the text "null" by string
		// concatenation; for example {"a", null} returns "a,null".
		String retVal = "";
		if(strings!=null)
		{
			int i=0;
			for (i = 0; i < strings.length; i++) {
				retVal += strings[i]+",";
			}
			if(i>0){
				retVal = retVal.substring(0, retVal.length()-1);
			}
		}			
		return retVal;
	}
	
	/**
	 * This method gets paths of the specified ESS system
	 */
	private ESSPathIdentification[] getPaths(String deviceId) {
		// Always uses the ESS manager, which may wait up to about 30 s, and hands back the
		// result's path array as is.
		ESSPathStateResult r = getEssMgr().queryAllPaths(deviceId);
		return r.getThePaths();
	}

}
