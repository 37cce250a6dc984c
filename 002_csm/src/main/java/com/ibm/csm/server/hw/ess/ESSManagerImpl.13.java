package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.ec.ess.ESSElementHelper;
import com.ibm.csm.common.hw.events.DeviceBoxBulkEvent;
import com.ibm.csm.common.hw.events.DeviceBoxEvent;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.ECDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ZOSDiscoveryHelper;
import com.ibm.ess.api.client.zos.ZOSDiscoveryResult;
import com.ibm.ess.api.client.zos.ZOSFDSDHeader;
import com.ibm.ess.api.client.zos.ZOSLSSElement;
import com.ibm.ess.api.client.zos.ZOSStorageSystemElement;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps ESS storage systems onto z/OS proxy connections: finds candidates by discovery, adds and
 * removes mappings, removes whole connections and refreshes box configuration. Public entry points
 * check HardwareMappingPermission before reading any state.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {

	private ESSHardwareLayer essHwLayer;

	//Find ESS boxes visible to the given z/OS proxy and add them to the candidate list, if valid
	private ServerMappingResult getCandidatesForZOSID(boolean includeAlreadyPresent, IZOSConnectionMonitor monitor,
			List<ServerMappingResult> resultList, Set<String> uniqueBoxes) {

		final String METHOD_NAME = "getCandidatesForZOSID";

		//now, do the discovery and parse the results
		if (!monitor.isConnected()) {
			Log.debug(this, METHOD_NAME, "monitor" + monitor.getID() + "is not connected");
			// Returns before touching resultList or uniqueBoxes, so the caller's collections stay
			// unchanged.
			return new ServerMappingResult("IWNH1031E", new String[] { monitor.getID().toString() });
		}
		ZOSDiscoveryHelper helper = monitor.getZOSDiscoveryHelper();
		ZOSDiscoveryResult discoveryResult = helper.discover(true);
		List<ServerMappingResult> localResultList = new ArrayList<>();
		if(!discoveryResult.isSuccessful()) {
			HWLog.log.error(this, METHOD_NAME, "Discovery Failed: " + discoveryResult.toString());
			// A discovery that failed with an exception reports IWNH1703E with no inserts.
			// Otherwise IWNH1702E carries the return and reason codes.
			if(discoveryResult.getException() != null) {
				return new ServerMappingResult("IWNH1703E", new String[]{  });
			}
			return new ServerMappingResult("IWNH1702E", new String[]{Integer.toString(discoveryResult.getReturnCode()), Integer.toString(discoveryResult.getReasonCode())});
		} else if(discoveryResult.getHeaders().length == 0) {
			// A successful discovery with no headers is treated as an error, not as an empty
			// candidate list.
			HWLog.log.error(this, METHOD_NAME, "Discovery Returned No Results: " + discoveryResult.toString());
			return new ServerMappingResult("IWNH1704E", new String[]{  });
		}
		// Fetched once, before the loops, for every z/OS location. Each element is matched against
		// the per-connection location built further down.
		List<ESSServerMapping> existingMappings = ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName());
		for(ZOSFDSDHeader header : discoveryResult.getHeaders()) {
			ZOSStorageSystemElement[] elements = header.getStorageSystemElements();
			for(ZOSStorageSystemElement element : elements) {
				try {
					String essName = element.getESSName();
					// Only boxes with a real sequence number are added; an empty one is recorded as a warning
					if(element.getFiveDigitSequenceNumber().equals("\0\0\0\0\0")) {
						// The LSS sequence number is used only in the warning text.
						ZOSLSSElement[] lssElement = header.getLSSElementsForStorageSystem(element);
						String lssSequence = "";
						if(lssElement.length > 0) {
							lssSequence = lssElement[0].getSequenceNumber();
						}
						HWLog.log.warning(this, METHOD_NAME, "Element with empty sequence.  Sequence number from lss = " + lssSequence);
					} else {
						String boxId = ESSElementCreator.getEssElementID(essName);
						String manufacturer = element.getManufacturer();
						SiteLocation siteLocation = findSiteLocationByBoxId(boxId);

						HWLog.log.debug(this, METHOD_NAME, "ID:" + monitor.getID() +"essName:" + essName + ", manufacturer: " + manufacturer);

						// isValidZOSCandidate passes true, so an already mapped box still counts
						// as a candidate there. addStorageSystemToZOS does its own already-mapped
						// check per connection.
						if(!includeAlreadyPresent) {
							String currentServerLoc = "ZOS" + ":" + monitor.getID().getRepresentation();
							boolean alreadyExists = zosStorageSystemAlreadyExists(existingMappings, essName, currentServerLoc);
							if(alreadyExists) {
								continue;
							}
							
						}
						ZOSEssServerConfig config = new ZOSEssServerConfig(buildZOSServerLocation(boxId), boxId, essName, manufacturer, -1, siteLocation, null);
						// uniqueBoxes may be shared across calls, so a box reported by several
						// headers or proxies is added to resultList once. localResultList holds
						// only boxes new to this call, so a box first seen by an earlier proxy is
						// missing from this call's result.
						if(!uniqueBoxes.contains(config.getDeviceElementID())) {
							uniqueBoxes.add(config.getDeviceElementID());
							ServerMappingResult res = new ServerMappingResult();
							res.setServerConfig(config);
							resultList.add(res);
							localResultList.add(res);
						}
					}
				} catch(UnsupportedEncodingException uee) {
					// A failure on one element is logged and the loop goes on with the next
					// element.
					HWLog.log.exception(this, METHOD_NAME, uee);
				}
			}
		}
		// IWNH1700I can carry an empty array when every element was skipped, duplicated or had an
		// empty sequence number.
		ServerMappingResult result = new ServerMappingResult("IWNH1700I", new String[]{  }, localResultList.toArray(new ServerMappingResult[localResultList.size()]));
		return result;  //everything looks good
	}

    // ZOS ESS hardware mapping related operations

    protected boolean zosStorageSystemAlreadyExists(List<ESSServerMapping> existingMappings,
											String essName, String serverLoc) {
    	final String METHOD = "zosStorageSystemAlreadyExists";
    	// A null name never matches an existing mapping.
    	if(essName == null) {
    		return false;
    	}
    	boolean alreadyExists = false;
		for(ESSServerMapping mapping : existingMappings) {
			Log.debug(this, METHOD, "Current server loc: " + serverLoc +
					"    Discovered box server loc: " + (mapping == null ? null : mapping.getServerLocation()));
			// A match needs an equal ESS name and a server location beginning with serverLoc. Null
			// mappings and null fields are passed over.
			if(mapping != null && mapping.getEssName() != null && mapping.getEssName().equals(essName) && mapping.getServerLocation() != null && mapping.getServerLocation().startsWith(serverLoc)) {
				alreadyExists = true;
				break;
			}
		}
		return alreadyExists;
    }
    /**
     * Builds a Z/OS server location string based on the given box name.
     * For example: ZOS:000000060069
     *
     */
    public static String buildZOSServerLocation(final String boxName) {
        // With c as the device box constant, "M:c:000000060069" gives "ZOS:000000060069". A name
        // without the separator is used whole.
        String essName = boxName;
        // WWID input is in the format Manufacturer:BOX:ID, but we want to parse and retrieve just
        // the ID piece
        String boxString = ":" + ECConstants.deviceBoxConstant() + ":";
        if (essName.contains(boxString)) {
            // String.split treats boxString as a regular expression. Only parts[1] is kept, so
            // text after a second separator is dropped.
            String[] parts = essName.split(boxString);
            if (parts.length > 1) {
                essName = parts[1];
            }
        }
        return "ZOS" + ":" + essName;
    }

    /**
     * Builds a Z/OS proxy name.
     *
     */
    public static String buildZOSProxyName() {
        // Also used as the prefix of the location patterns passed to ServerMappingHelper.
        return "ZOS";
    }

    /**
     * Adds an ESS storage system to every connected z/OS proxy that reports it
     * as a candidate and does not map it yet.
     *
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult addStorageSystemToZOS(String boxName) {
        final String METHOD_NAME = "addStorageSystemToZOS";
        HWLog.log.entry(this, METHOD_NAME, "boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());

        // avoid this request if there are no valid z/OS connections
        if (!ZOSUtility.isAnyConnectedTozOS()) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1705E");
            return new ServerMappingResult("IWNH1705E", new String[] {});
        }

        if(boxName == null) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }

        String essName = null;
        try {
        	essName = HWLayerUtils.boxNameToESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	HWLog.log.exception(this, METHOD_NAME, iae);
        	return new ServerMappingResult("IWNH1039E", new String[] { boxName, buildZOSProxyName() });
        }
        boolean atLeastOneAdded = false;
    	List<ServerMappingResult> subResults = new ArrayList<>();
    	for(IZOSConnectionMonitor conn : ZOSConnectionManager.getAll()) {
    		// isValidZOSCandidate runs a full discovery per connected proxy, so the cost grows
    		// with the number of connections.
    		if(!conn.isConnected() || !isValidZOSCandidate(conn, boxName)) {
    			continue;
    		}
			// Narrowed to this connection's location, "ZOS:<connection id>".
			List<ESSServerMapping> existingMappings = ServerMappingHelper.getAllESSServerMappingsLike(buildZOSProxyName() + ":" + conn.getID().getRepresentation());
			String currServerLoc = "ZOS" + ":" + conn.getID().getRepresentation();
			if(zosStorageSystemAlreadyExists(existingMappings, essName, currServerLoc)) {
				continue;
			}
	        String siteLocation = null;
	        // Positional parameters: proxy name, ESS name, site location (always null here),
	        // connection id.
	        String[] deviceParms = new String[] { buildZOSProxyName(), essName, siteLocation, conn.getID().getRepresentation() };
	        ServerMappingResult result = addHardwareMapping(deviceParms);
	        subResults.add(result);
			if(result.isSuccessful()) {
				atLeastOneAdded = true;
			}
    	}
    	ServerMappingResult[] arr = new ServerMappingResult[subResults.size()];
    	boolean anyError = false;
    	for(int i = 0; i < arr.length; i++) {
    		arr[i] = subResults.get(i);
    		if(arr[i].isError()) {
    			anyError = true;
    		}
    	}
    	ServerMappingResult res;
    	// An error wins over success. With no error and nothing added (no candidate connection, or
    	// every one already maps the box), IWNH1707E is returned without sub-results.
    	if(anyError) {
    		res = new ServerMappingResult("IWNH1710E", new String[]{boxName, buildZOSProxyName()}, arr);
    	} else if(!atLeastOneAdded) {
    		res = new ServerMappingResult("IWNH1707E", new String[]{boxName});
    	} else {
    		res = new ServerMappingResult("IWNH1619I", new String[]{boxName, buildZOSProxyName()}, arr);
    	}
    	HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
    	return res;
    }

    protected boolean isValidZOSCandidate(IZOSConnectionMonitor conn, String boxName) {
    	final String METHOD_NAME = "isValidCandidate";
        if (boxName == null) {
            HWLog.log.error(this,METHOD_NAME, "boxName is null");
       		return false;
        }
		List<ServerMappingResult> resultList = new ArrayList<ServerMappingResult>();
		Set<String> uniqueBoxes = new HashSet<String>();
		ServerMappingResult res = getCandidatesForZOSID(true, conn, resultList,uniqueBoxes);
		if(res.getResultType() != 0) {
			HWLog.log.error(this,METHOD_NAME, "Get candidates command failed with message key: " + res.getMsgKey());
       		return false;
   		}
		ServerMappingResult[] results = res.getTheResults();
		if(results == null || results.length == 0) {
			HWLog.log.error(this,METHOD_NAME, "No Candidates available");
      		return false;
  		}
		for(ServerMappingResult result : results) {
			// The cast holds because getCandidatesForZOSID only builds ZOSEssServerConfig results.
			// boxName is compared with the device element ID, not the ESS name.
			if(boxName.equals(((ZOSEssServerConfig)result.getServerConfig()).getDeviceElementID())) {
				return true;
			}
		}
		return false;
    }
    /**
     * Removes an ESS storage system from all z/OS systems if it exists in any
     *
     *
     * <p>
     *
     * Note: PostEvents will occur.
     *
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeStorageSystemFromZOS(String boxName) {
    	final String METHOD = "removeStorageSystemFromZOS";
    	Log.entry(this, METHOD, "boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(boxName == null) {
        	Log.exit(this, METHOD, "IWNH1210E");
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }
        String essName;
        try {
        	essName = ESSElementHelper.getESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	Log.exception(this, METHOD, iae);
        	Log.exit(this, METHOD, "IWNH1631E");
            return new ServerMappingResult("IWNH1631E", new String[] { "boxName" });
        }
        List<ServerMappingResult> results = new ArrayList<>();
        List<ServerLocationMapping> serverMappings = ServerMappingHelper.getAllServerLocations();
        boolean anyError = false;
        for(ServerLocationMapping mapping : serverMappings) {
        	ServerMappingResult res = null;
        	String proxyName = mapping.getServerLocation();
        	if(proxyName.startsWith("ZOS")) {
        		// ESS mappings are stored under "<proxy location>:<ESS name>".
        		String essServerMappingServerLocation = proxyName + ":" + essName;
        		Log.debug(this, METHOD, "Looking up ESS server mappings with server location " + essServerMappingServerLocation);
   				// Only proxies that hold the box are called, so an unmapped proxy adds no
   				// IWNH1039E to the results.
   				if(ServerMappingHelper.getAllESSServerMappings(essServerMappingServerLocation).size() > 0) {
   					res = removeStorageSystemFromProxy(proxyName, boxName);
	        		results.add(res);
	        		if(res.isError()) {
	        			anyError = true;
	        		}
        		}
        	}
        }
        ServerMappingResult serverMappingResult;
        // No z/OS proxy held the box.
        if(results.isEmpty()) {
        	serverMappingResult = new ServerMappingResult("IWNH1200E", new String[] { boxName });
        } else if(anyError) {
        	serverMappingResult = new ServerMappingResult( "IWNH1616E", new String[] { boxName }, results.toArray(new ServerMappingResult[results.size()]));
        } else {
        	serverMappingResult = new ServerMappingResult("IWNH1614I", new String[] { boxName }, results.toArray(new ServerMappingResult[results.size()]) );
        }
    	Log.exit(this, METHOD, serverMappingResult.getMsgKey());
        return serverMappingResult;
    }


    /**
     * Adding an ESS storage system to a given proxy is not supported here; after the
     * argument checks an error result is always returned.
     *
     * @param proxyName
     * @param boxName
     * @param siteLocation
     * @return ServerMappingResult
     */
    public ServerMappingResult addStorageSystemToProxy(String proxyName, String boxName, String siteLocation) {
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(proxyName == null) {
            return new ServerMappingResult("IWNH1210E", new String[] { "proxyName" });
        }
        if(boxName == null) {
            return new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        }
        return new ServerMappingResult("IWNH1006E", new String[] { boxName, proxyName });
    }

    /**
     * Removes an ESS storage system from a z/OS system proxy
     *
     *
     *
     * @param proxyName
     * @param boxName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeStorageSystemFromProxy(String proxyName, String boxName) {
    	final String METHOD = "removeStorageSystemFromProxy";
    	Log.entry(this, METHOD, "proxyName = " + proxyName + ", boxName = " + boxName);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(proxyName == null) {
        	ServerMappingResult res = new ServerMappingResult("IWNH1210E", new String[] { "proxyName" });
        	Log.exit(this, METHOD, res);
            return res;
        }
        if(boxName == null) {
        	ServerMappingResult res = new ServerMappingResult("IWNH1210E", new String[] { "boxName" });
        	Log.exit(this, METHOD, res);
            return res;
        }
        String essName = null;
        try {
        	essName = HWLayerUtils.boxNameToESSName(boxName);
        } catch(IllegalArgumentException iae) {
        	Log.exception(this, METHOD, iae);
        	return new ServerMappingResult("IWNH1039E", new String[] { boxName, proxyName });
        }
		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(proxyName);
		ServerMappingResult res = null;
		// Only the first mapping with a matching ESS name is removed. The hardware mapping goes
		// before the database entry, and any Throwable from either becomes IWNH1215E.
		for(ESSServerMapping mapping : essMappings) {
			if(essName.equals(mapping.getEssName())) {
				try {
					res = essHwLayer.removeHardwareMapping(mapping.getServerLocation());
					essHwLayer.removeESSSystemFromDB(mapping.getServerLocation(), mapping.getEssName());
				}catch(Throwable ex) {
					Log.exception(this, METHOD, ex);
					res = new ServerMappingResult("IWNH1215E", new String[] { });
				}
				break;
			}
		}

        // Queried again after the removal. The proxy's location mapping is deleted once no ESS
        // mapping remains under it, even when nothing was removed.
        essMappings = ServerMappingHelper.getAllESSServerMappingsLike(proxyName);
        if(essMappings.size() == 0) {
        	removeZOSServerLocationMapping(proxyName);
        }

        // A null res means no mapping had this ESS name, and no event is posted. An IWNH1215E
        // result still posts the event.
        if(res == null) {
        	res = new ServerMappingResult("IWNH1039E",new String[] { boxName, proxyName });
        } else {
        	// event 1 by default, event 7 when the device is still available
        	int event = 1;
        	if(essHwLayer.isDeviceAvailable(essName)) {
        		event = 7;
        	}
        	EventService.postEvent(new DeviceBoxBulkEvent(new DeviceBoxEvent[] {
                    new DeviceBoxEvent(event, "ZOS", boxName, boxName, proxyName) }));
        }
        if(res.isError()) {
        	Log.message(this, METHOD, res);
        }
        Log.exit(this, METHOD, res);
        return res;
    }

    /**
     * Removes a z/OS connection from a CSM server
     *
     *
     *
     * @param connectionName
     * @return ServerMappingResult
     */
    public ServerMappingResult removeZOSConnection(String connectionName) {
        final String METHOD_NAME = "removeZOSConnection";
        Log.entry(this, METHOD_NAME);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(connectionName == null) {
	    	HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
	        return new ServerMappingResult("IWNH1210E", new String[] { "connectionName" });
        }
		ServerLocationMapping parentMapping = ServerMappingHelper.getServerLocation(connectionName, (short) 4);
        if(parentMapping == null) {
        	HWLog.log.exit(this, METHOD_NAME, "IWNH1204E");
	        return new ServerMappingResult("IWNH1204E", new String[] { connectionName });
        }
        ServerMappingResult res = new ServerMappingResult("IWNH1614I", new String[] { connectionName });
		List<ESSServerMapping> mappings = ServerMappingHelper.getAllESSServerMappingsLike(connectionName);
		for(ESSServerMapping mapping : mappings) {
			// removeStorageSystemFromProxy deletes the location mapping itself after the last ESS
			// mapping goes, so the explicit removal below is needed only when the connection had
			// none.
			ServerMappingResult childResult = removeStorageSystemFromProxy(connectionName, ESSElementCreator.getEssElementID(mapping.getEssName()));
			// A failing child sets IWNH1616E, but the loop still tries the remaining mappings.
			if(childResult.getResultType() != 0) {
				HWLog.log.info(this, METHOD_NAME, childResult.toString());
				res = new ServerMappingResult("IWNH1616E", new String[] { connectionName });
			}
		}
        if(mappings.size() == 0) {
	        boolean successful = removeZOSServerLocationMapping(connectionName);
	        if(!successful) {
	        	res = new ServerMappingResult("IWNH1616E", new String[] { connectionName });
	        }
        }
    	HWLog.log.exit(this, METHOD_NAME, res);
        return res;
    }

	/**
	 * Remove the server location mapping entry from the database
	 * @param serverLocationName
	 * @return true if the entry was removed, false otherwise
	 */
	protected boolean removeZOSServerLocationMapping(String serverLocationName) {
		final String METHOD_NAME = "removeZOSServerLocationMapping";
		ECDBCmdHandler ecdb = null;
		try {
			// A handler is opened per call and closed in finally. Any exception, including one
			// from opening, yields false.
			ecdb = new ECDBCmdHandler();
			return ServerMappingHelper.removeServerLocation(ecdb, serverLocationName);
		} catch (Exception e) {
			HWLog.log.exception(this, METHOD_NAME, e);
			return false;
		} finally {
			if(ecdb != null) {
				try {
					ecdb.close();
				} catch(CSMDBException ce) {
					// A close failure is only logged and does not change the returned value.
					HWLog.log.exception(this, METHOD_NAME, ce);
				}
			}
		}
	}

    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     * This command will be sent and processed synchronously
     *
     */
    @Override
    public ServerMappingResult refreshStorageSystemConfigSynchronous(String boxName) {
    	// The one-argument public refreshStorageSystemConfig passes false instead.
    	return refreshStorageSystemConfig(boxName, true);
    }
    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     *
     */
    private ServerMappingResult refreshStorageSystemConfig(String boxName, boolean isSynchronous) {
        final String METHOD_NAME = "refreshStorageSystemConfig(String, boolean)";
    	Log.entry(this, METHOD_NAME, "boxName: " + boxName + "  isSynchronous: " + isSynchronous);
        CSMAccessController.checkPermission(new HardwareMappingPermission());
        if(boxName == null) {
            HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
        	return new ServerMappingResult("IWNH1210E", new String[] {"boxName"});
        }
        ServerMappingResult res = essHwLayer.refreshHardwareConfig(boxName, isSynchronous);
        HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
        return res;
    }
    /**
     * Refresh the internal hardware configuration kept for zStorage system.
     *
     */
    public ServerMappingResult refreshStorageSystemConfig(String boxName) {
        final String METHOD_NAME = "refreshStorageSystemConfig";
        HWLog.log.entry(this, METHOD_NAME, boxName);

        return refreshStorageSystemConfig(boxName, false);
    }

}
