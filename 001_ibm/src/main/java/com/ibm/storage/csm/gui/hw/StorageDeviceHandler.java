package com.ibm.storage.csm.gui.hw;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.Entity;
import com.ibm.csm.common.results.query.CopysetInfo;
import com.ibm.csm.common.results.query.DeviceInfo;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.common.results.query.GetHeartbeatResult;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.common.results.query.SystemRoleInfo;
import com.ibm.storage.csm.gui.comm.ConnectionFactory;
import com.ibm.storage.csm.gui.hw.results.HWQueryResult;
import com.ibm.storage.csm.gui.hw.results.HWRawQueryResult;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.results.GUIXMLResult;
import com.ibm.storage.csm.gui.util.ElementIdUtils;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The hardware queries of the GUI: the storage systems, subsystems, volumes and copy sets the
 * server's element catalog and session manager know, asked through the GUI's own connection.
 */
public final class StorageDeviceHandler {
	private static final Logger log = LoggerFactory.getLogger("ServletLogger", StorageDeviceHandler.class);
	/** no connection to the server */
	private static final String NOT_CONNECTED = "IWNG2005E";
	private static final String ERROR = "IWNG9998E";
	private static final StorageDeviceHandler instance = new StorageDeviceHandler();

	private StorageDeviceHandler() {
	}

	public static StorageDeviceHandler getInstance() {
		return instance;
	}

	private static InternalClient client() throws CSMException {
		InternalClient client = ConnectionFactory.getClient(null);
		if (client == null) {
			throw new CSMException(NOT_CONNECTED);
		}
		return client;
	}

	/**
	 * @return whether the heartbeat to the ESS/DS storage systems is on, as a heartbeat element
	 */
	public static GUIXMLResult getHeartbeat() {
		try {
			GetHeartbeatResult heartbeat = client().getSessionMgr().getHeartbeat();
			GUIXMLResult result = new GUIXMLResult(heartbeat);
			result.setXMLData(XMLUtils.createOpenTag("heartbeat", new String[] { "enabled",
					String.valueOf(heartbeat.buildJSONMap().get("heartbeat")) }) + XMLUtils.createCloseTag("heartbeat"));
			return result;
		} catch (CSMException e) {
			log.error("getHeartbeat", e.getMessage(), e);
			return new GUIXMLResult(ERROR, new String[0]);
		}
	}

	/**
	 * @return the element ids of the storage systems of the session
	 */
	public static HWQueryResult getSystems(String sessionName) {
		try {
			DeviceInfo info = client().getSessionMgr().getSessionSystems(sessionName);
			return new HWQueryResult(info.getMsgKey(), info.getInserts(), info.getDeviceNames());
		} catch (CSMException e) {
			log.error("getSystems", e.getMessage(), e);
			return new HWQueryResult(ERROR, new String[0], null);
		}
	}

	/**
	 * @return the element ids of the storage systems the session uses in the role
	 */
	public static HWQueryResult getSystemsByRole(String sessionName, String roleName) {
		try {
			SystemRoleInfo info = client().getSessionMgr().getSessionSystemsAndRoles(sessionName);
			List<String> systems = new ArrayList<String>();
			for (SystemRole system : info.getDevices()) {
				if (roleName.equalsIgnoreCase(system.getRole()) && !systems.contains(system.getSystemName())) {
					systems.add(system.getSystemName());
				}
			}
			return new HWQueryResult(info.getMsgKey(), info.getInserts(), systems.toArray(new String[systems.size()]));
		} catch (CSMException e) {
			log.error("getSystemsByRole", e.getMessage(), e);
			return new HWQueryResult(ERROR, new String[0], null);
		}
	}

	/**
	 * @return the element ids of the subsystems (LSSs, I/O groups, pools) of the storage system
	 */
	public static HWQueryResult getSubsystems(StorageSystem storageSystem) {
		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("parentID", storageSystem.getName());
		HWRawQueryResult raw = rawQueryElementCatalog(constraints);
		List<String> ids = new ArrayList<String>();
		for (Element element : raw.getElements()) {
			ids.add(element.getElementID());
		}
		return new HWQueryResult(raw.getMsgKey(), raw.getInserts(), ids.toArray(new String[ids.size()]));
	}

	/**
	 * @return the element ids of the subsystems of the storage system that the session uses
	 */
	public static HWQueryResult getSubsystems(String deviceName, String sessionName) {
		try {
			DeviceInfo info = client().getSessionMgr().getSessionSubSystems(sessionName, deviceName);
			return new HWQueryResult(info.getMsgKey(), info.getInserts(), info.getDeviceNames());
		} catch (CSMException e) {
			log.error("getSubsystems", e.getMessage(), e);
			return new HWQueryResult(ERROR, new String[0], null);
		}
	}

	/**
	 * @return the element of the id, or null when the catalog has none
	 */
	public static Element getSpecificElementFromEC(String elementID) {
		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("elementID", elementID);
		Element[] elements = rawQueryElementCatalog(constraints).getElements();
		return elements.length == 0 ? null : elements[0];
	}

	/**
	 * @return the elements of the catalog that have all the attributes
	 */
	public static HWRawQueryResult rawQueryElementCatalog(Hashtable<String, ?> constraints) {
		ElementCatalogResult result = queryElementCatalog(constraints);
		Entity[] entities = result.getEntities();
		return new HWRawQueryResult(result.getMsgKey(), result.getInserts(), (Element[]) entities);
	}

	/**
	 * The catalog's answer, its entities in an Element array.
	 */
	private static ElementCatalogResult queryElementCatalog(Hashtable<String, ?> constraints) {
		ElementCatalogResult result;
		try {
			result = client().getECMgr().getElement(constraints);
		} catch (CSMException e) {
			log.error("queryElementCatalog", e.getMessage(), e);
			return new ElementCatalogResult(ERROR, new String[0]);
		}
		List<Element> elements = new ArrayList<Element>();
		for (Entity entity : result.getEntities()) {
			if (entity instanceof Element) {
				elements.add((Element) entity);
			}
		}
		result.setEntities(elements.toArray(new Element[elements.size()]));
		return result;
	}

	public static HWRawQueryResult getVolumes(String subsystemID) {
		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("parentID", subsystemID);
		return rawQueryElementCatalog(constraints);
	}

	public static HWRawQueryResult getVolume(String volumeID) {
		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put("elementID", volumeID);
		return rawQueryElementCatalog(constraints);
	}

	/**
	 * @return the volumes of the subsystem that are in the session
	 */
	public static HWRawQueryResult getVolumes(String deviceName, String subsystemID, String sessionName) {
		HWRawQueryResult all = getVolumes(subsystemID);
		List<Element> inSession = new ArrayList<Element>();
		for (Element element : all.getElements()) {
			if (element.getIncludedSessions() != null && element.getIncludedSessions().contains(sessionName)) {
				inSession.add(element);
			}
		}
		return new HWRawQueryResult(all.getMsgKey(), all.getInserts(), inSession.toArray(new Element[inSession.size()]));
	}

	/**
	 * @return the volumes of a subsystem (isLSS) or of a whole storage system
	 */
	public static ElementCatalogResult getAllVolumes(String systemID, boolean isLSS) {
		Hashtable<String, String> constraints = new Hashtable<String, String>();
		constraints.put(isLSS ? "parentID" : "superParentID", systemID);
		ElementCatalogResult result = queryElementCatalog(constraints);
		List<Element> volumes = new ArrayList<Element>();
		for (Entity entity : result.getEntities()) {
			if (ElementIdUtils.isVolumeId(((Element) entity).getElementID())) {
				volumes.add((Element) entity);
			}
		}
		result.setEntities(volumes.toArray(new Element[volumes.size()]));
		return result;
	}

	public static CopysetInfo getCopySet(String sessionName, String copysetID) {
		try {
			return client().getSessionMgr().getCopyset(sessionName, copysetID);
		} catch (CSMException e) {
			log.error("getCopySet", e.getMessage(), e);
			return new CopysetInfo(ERROR, new String[0], null);
		}
	}

	/**
	 * @return the copy sets of the session in the subsystem of the device; with no device, all
	 *         copy sets of the session
	 */
	public static CopysetInfo getCopySets(String sessionName, String deviceName, String subsystemName) {
		return getCopySets(sessionName, deviceName, subsystemName, false);
	}

	/**
	 * @param minimal
	 *            for the whole session, whether the copy sets are read without their details
	 */
	public static CopysetInfo getCopySets(String sessionName, String deviceName, String subsystemName, boolean minimal) {
		try {
			if (deviceName == null) {
				return minimal ? client().getSessionMgr().getAllCopysetsMinimal(sessionName) : client().getSessionMgr().getAllCopysets(
						sessionName);
			}
			return client().getSessionMgr().getSessionCopysetsByDevice(sessionName, deviceName, subsystemName);
		} catch (CSMException e) {
			log.error("getCopySets", e.getMessage(), e);
			return new CopysetInfo(ERROR, new String[0], null);
		}
	}
}
