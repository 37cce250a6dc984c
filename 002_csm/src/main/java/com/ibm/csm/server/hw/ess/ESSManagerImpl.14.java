package com.ibm.csm.server.hw.ess;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSServerConfig;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.hw.results.ess.ESSServerConfigResults;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.util.HWLayerUtils;
import com.ibm.replication.hw.DS6000;
import com.ibm.replication.hw.DS8000;
import com.ibm.replication.hw.ESS800;
import com.ibm.replication.hw.StorageSystem;
import com.ibm.replication.hw.conn.Connection;
import com.ibm.replication.util.ElementIDUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The hardware manager implementation for ESS-family storage systems
 */
public class ESSManagerImpl extends HardwareManager
	implements ESSMgrInterface,CSMComponent,IHardwareManager {
  
	private ESSHardwareLayer essHwLayer;

	/**
	 * Combines all the mapping results into one message and one result
	 */
	private ServerMappingResult combineRemoveResults(List<ServerMappingResult> results, String boxName) {
		// An empty result list means no mapping held this box, which is a warning, not an error.
		if (null == results || 0 == results.size())
			return new ServerMappingResult("IWNH1199W", new String[] {boxName});
		
		boolean successful = true;
		// check each of the results.
		// if one is not successful, the entire request wasn't
		for (ServerMappingResult result : results)
			if (result.getResultType() != 0)
				successful = false;
		
		// One failed removal makes the whole request fail. Every individual result is attached
		// either way.
		if (successful)
			return new ServerMappingResult("IWNH1624I", new String[] {boxName}, results.toArray(new ServerMappingResult[0]));
		else
			return new ServerMappingResult("IWNH1616E", new String[] {boxName}, results.toArray(new ServerMappingResult[0]));
	}

	/**
	 * This method removes the storage system, and all connections to it, from CSM for monitoring.
	 * @param boxName - BoxName of the storage system to remove from CSM replication monitoring.
	 */
	// ESS configurations and HMC configurations holding the device are removed by their mapping;
	// z/OS configurations holding the device are handled once through removeStorageSystemFromZOS
	public ServerMappingResult removeStorageSystem(String boxName) {
		String METHOD_NAME = "removeStorageSystem";
		
		HWLog.log.entry(this, METHOD_NAME, boxName);
		
		// The permission check comes first, so a caller without it gets the access error even for
		// a null box name.
		CSMAccessController.checkPermission(new HardwareMappingPermission());
		
		if (null == boxName) {
			HWLog.log.exit(this, METHOD_NAME, "IWNH1210E");
			return new ServerMappingResult("IWNH1210E", new String[] {"boxName"});
		}
		
		ESSServerConfigResults queryRes = queryHardwareMapping();
		if (0 != queryRes.getResultType()) {
			HWLog.log.exit(this, METHOD_NAME, queryRes.getMsgKey());
			// A failed mapping query is passed back with its own message key and inserts.
			return new ServerMappingResult(queryRes.getMsgKey(), queryRes.getInserts());
		}
		
		ServerConfig[] configs = queryRes.getServerConfig();
		List<ServerMappingResult> results = new ArrayList<ServerMappingResult>();
		
		boolean systemHasBeenRemovedFromZOS = false;
		
		for (ServerConfig config : configs) {
		  
			// if the config is an ESSServerConfig and the serials match, remove it
			if (config instanceof ESSServerConfig) {
				ESSServerConfig essConfig = (ESSServerConfig) config;
				
				if (essConfig.getDeviceElementID().equals(boxName)) {
                                // The whole mapping named by this config is removed. The config is
                                // attached only on success, so callers can tell which mappings are
                                // gone.
                                ServerMappingResult removeRes = removeHardwareMapping(config.getServerConfigName());
                                // if successful, add the config on 
                                if (removeRes.getResultType() == 0)
                                    removeRes.setServerConfig(essConfig);
					results.add(removeRes);
				}
			}
			else if (config instanceof HmcServerConfig) {
				HmcServerConfig hmcConfig = (HmcServerConfig) config;

				HmcEssServerConfig[] essConfigs = hmcConfig.getHmcEssServerConfigs();
				for (HmcEssServerConfig essConfig : essConfigs) {
					if (essConfig.getDeviceElementID().equals(boxName)) {
                                            ServerMappingResult removeRes = removeHardwareMapping(config.getServerConfigName());
                                            // if successful, add the config on 
                                            if (removeRes.getResultType() == 0)
                                                removeRes.setServerConfig(hmcConfig);
						results.add(removeRes);
						// Removal goes by the HMC config name and takes the whole HMC mapping, so
						// one removal per HMC config is enough even if several of its ESS entries
						// match.
						break;
					}
				}

			}
			else if (config instanceof ZOSServerConfig) {
				// removeStorageSystemFromZOS takes no config, so calling it again for a later z/OS
				// config would repeat the same system-wide removal. Once the flag is set, every
				// remaining z/OS config is skipped.
				if (systemHasBeenRemovedFromZOS)
					continue;

				ZOSServerConfig zosConfig = (ZOSServerConfig) config;

				ZOSEssServerConfig[] essConfigs = zosConfig.getEssConfigs();
				boolean allSuccessful = true;
				int removeCount =0;
				ServerMappingResult removeRes = null;
				// Every matching entry calls removeStorageSystemFromZOS with the box name only,
				// not this config, so one call acts on the system as a whole. removeCount counts
				// successful calls. With 2 entries that both match and both succeed, removeCount
				// is 2 and equals the length, so the config is attached. If only 1 of 2 entries
				// matches, it stays 1 and nothing is attached.
				for (ZOSEssServerConfig essConfig : essConfigs) {
					if (essConfig.getDeviceElementID().equals(boxName)) {
						// at this point the entire system is going to be removed from ZOS, and we wont need to do this again
						systemHasBeenRemovedFromZOS = true;
						removeRes = removeStorageSystemFromZOS(boxName);
						if (removeRes.getResultType() != 0)
							allSuccessful = false;
                                                else
                                                    removeCount++;
                                                results.add(removeRes);
					}
				}
				// if all the devices were removed and it was successful, copy this value
				if (allSuccessful && removeRes != null && essConfigs.length == removeCount)
                                    removeRes.setServerConfig(zosConfig);
			}
		}
		
		ServerMappingResult res = combineRemoveResults(results, boxName);
		
		HWLog.log.message(this, METHOD_NAME, res);
		HWLog.log.exit(this, METHOD_NAME, res.getMsgKey());
		return res;
	}

	/**
	 * Query a specific ServerConfig from a remote server
	 * 
	 * @return The verified ServerConfig, or null if not successful
	 */
	@Override
	protected ServerConfig queryHardwareMappingSpecific(ServerConfig config, CSMClient remoteServer) {
		String METHOD_NAME = "queryHardwareMappingSpecific";
		
		// A null config returns before any remote call is made.
		if (null == config)
			return null;
		try {
			ESSServerConfigResults results = remoteServer.getESSMgr().queryHardwareMapping();
			if (!results.isSuccessful())
				return null;
			
			boolean isHmcServerConfig = config instanceof HmcServerConfig;
                        boolean isHmcEssServerConfig = config instanceof HmcEssServerConfig;
			boolean isEssServerConfig = config instanceof ESSServerConfig;
                        boolean isZOSServerConfig = config instanceof ZOSServerConfig;
                        boolean isZOSEssServerConfig = config instanceof ZOSEssServerConfig;
 
			// The first match wins. HMC ESS and z/OS ESS configs are searched inside each remote
			// HMC or z/OS config, and the matching child is returned, not its parent.
			for (ServerConfig serverConfig : results.getServerConfig()) {

                                // Check for HMC and HMC ESS
                                if ((isHmcServerConfig || isHmcEssServerConfig) && serverConfig instanceof HmcServerConfig) {
					HmcServerConfig hmcServerConfig = (HmcServerConfig) serverConfig;

					// Are we comparing 2 HMC's
					if (isHmcServerConfig) {
                                            if (config.getDeviceName().equals(hmcServerConfig.getDeviceName()))
                                                return hmcServerConfig;
                                        }
					// Or HMC to HMC ESS
					if (isHmcEssServerConfig) {
						HmcEssServerConfig essConfig = (HmcEssServerConfig) config;

						for (HmcEssServerConfig essServerConfig : hmcServerConfig.getHmcEssServerConfigs()) {
								if (essServerConfig.getDeviceElementID()
										.equals(essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
							}
						}
				}
				// Check ESS
				else if (isEssServerConfig && serverConfig instanceof ESSServerConfig) {
					ESSServerConfig essServerConfig = (ESSServerConfig) serverConfig;
					ESSServerConfig essConfig = (ESSServerConfig) config;

					if (essConfig.getDeviceElementID().equals(essServerConfig.getDeviceElementID())
							&& essConfig.getDeviceName().equals(essServerConfig.getDeviceName()))
						return essServerConfig;
				}
                                // Check zOS and zOS ESS
				else if (isZOSServerConfig || isZOSEssServerConfig) {
                                    if(serverConfig instanceof ZOSServerConfig ) {
					ZOSServerConfig zosServerConfig = (ZOSServerConfig) serverConfig;

					// Are we comparing 2 zos defs
					if (isZOSServerConfig) {
                                            if (config.getDeviceName().equals(zosServerConfig.getDeviceName()))
							return zosServerConfig;
					}
					// Or ZOS to ZOS ESS
					if (isZOSEssServerConfig) {
						ZOSEssServerConfig essConfig = (ZOSEssServerConfig) config;
                                                ZOSEssServerConfig[] ess = zosServerConfig.getEssConfigs();

						for (ZOSEssServerConfig essServerConfig : ess) {
								if (essServerConfig.getDeviceElementID()
										.equals(essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
							}
						}
                                        }
				}
			}
			
		} catch (CSMException e) {
			// A failed remote call is only logged, and the method then returns null like a miss.
			HWLog.log.exception(this, METHOD_NAME, e);
		}
		
		return null;
	}

	@Override
	public void registerForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
		client.getESSMgr().addDeviceStatusListener(manager);
	}


	@Override
	public void unregisterForServerEvents(HardwareManager manager, CSMClient client) throws CSMException {
		client.getESSMgr().removeDeviceStatusListener(manager);
	}

	/**
	 * Refresh the configuration of the given storage system synchronously
	 * @param storageSystem the storage system to refresh
	 */
	public ServerMappingResult refreshStorageSystemConfigSynchronous(StorageSystem storageSystem) throws CSMException {
		String METHOD_NAME = "refreshStorageSystemConfigSynchronous(StorageSystem)";

		if (null == storageSystem) {
			HWLog.log.error(this, METHOD_NAME, "null storageSystem");
			return new ServerMappingResult("IWNH1210E", new String[] {"storageSystem"});
		}

		String serial = storageSystem.getSerial();
		if (null == serial) {
			HWLog.log.error(this, METHOD_NAME, "null serialNumber");
			return new ServerMappingResult("IWNH1214E", new String[] {"serialNumber"});
		}

		String cuType = null;
		try {
			cuType = getCUType(storageSystem);
		} catch (IllegalArgumentException iae) {
			HWLog.log.error(this, METHOD_NAME, "invalid storageSystem");
			return new ServerMappingResult("IWNH1214E", new String[] {"storageSystem"});
		}

		// The CU type and serial form the ESS name, which is then converted to the box name used
		// by the mapping-based refresh.
		String essName = ElementIDUtils.buildESSName(cuType, serial);
		String boxName = HWLayerUtils.essNameToBoxName(essName);
		return refreshStorageSystemConfigSynchronous(boxName);
	}


	private String getCUType(StorageSystem storageSystem) {
	
	String cuType = null;
		  
	// Only these three types map to a CU type, and the first matching instanceof wins. Any other
	// StorageSystem throws IllegalArgumentException, which the caller turns into IWNH1214E.
	if ((Object) storageSystem instanceof DS8000) {
		cuType = "2107";
	} else if ((Object) storageSystem instanceof DS6000) {
		cuType = "1750";
	} else if ((Object) storageSystem instanceof ESS800) {
		cuType = "2105";
	} else {
	throw new IllegalArgumentException("Invalid Parameter");
	  }
	  return cuType;
	}

	
	
	/**
	 * Query the feature codes of the storage system
	 * @param essName of the storage system
	 */
	public QueryFeatureCodeResult queryFeatureCodes(String essName) throws CSMException {
	
	// A null name is rejected before the location lookup.
	if(essName == null) {
		return new QueryFeatureCodeResult("IWNH1210E",new String[]{"essName"});
	}
	String[] serverLocation = findESSLocation(essName);
	if (serverLocation == null) {
		HWLog.log.error(this, "queryFeatureCodes", "No Server location Found");
		return new QueryFeatureCodeResult("IWNH1200E", new String[] { essName });
	}
	
	// This ESS connection will be the same as the ServerConnection
	DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
	QueryFeatureCodeResult result = null;
	try {
		result = essHwLayer.queryFeatureCodes(serverMapping, essName);
	} catch (Throwable ex) {
		HWLog.log.exception(this, "queryFeatureCodes", ex);
		return new QueryFeatureCodeResult("IWNH1215E", new String[] {});
	}
	return result;
	}
	
	@Override
	protected void sleep(long msToSleep) throws InterruptedException {
		Thread.sleep(msToSleep);
	}
	
	@Override
	protected List<ServerConfig> queryHardwareMappingSpecific(CSMClient csm) {
		try {
			ESSServerConfigResults res = csm.getESSMgr().queryHardwareMapping(false);
			// A failed query and a null config array both yield an empty list, never null.
			if (!res.isSuccessful() || res.getServerConfig() == null)
				return new ArrayList<ServerConfig>();
			
			// Arrays.asList gives a fixed-size list backed by the array, so callers must not add
			// to or remove from it. The failure paths return an ArrayList instead.
			return Arrays.asList(res.getServerConfig());
		} catch (CSMException csme) {
			HWLog.log.exception(this, "queryHardwareMappingSpecific", csme);
			return new ArrayList<ServerConfig>();
		}
	}
	
	/**
	 * Returns the first remote config matching by kind. HMC and z/OS configs match by device name.
	 * ESS entries match by element ID and device name. Returns null when nothing matches.
	 */
	@Override
	protected ServerConfig findMatchingRemoteConfig(ServerConfig config, List<ServerConfig> remoteConfigs) {
		boolean isHmcServerConfig = config instanceof HmcServerConfig;
                boolean isHmcEssServerConfig = config instanceof HmcEssServerConfig;
		boolean isEssServerConfig = config instanceof ESSServerConfig;
                boolean isZOSServerConfig = config instanceof ZOSServerConfig;
                boolean isZOSEssServerConfig = config instanceof ZOSEssServerConfig;
		for (ServerConfig sc : remoteConfigs) {
			
			if ((isHmcServerConfig || isHmcEssServerConfig) && sc instanceof HmcServerConfig) {
				HmcServerConfig hmcServerConfig = (HmcServerConfig) sc;

				// Are we comparing 2 HMC's
				if (isHmcServerConfig) {
                                    if (config.getDeviceName().equals(hmcServerConfig.getDeviceName())) {
                                            return hmcServerConfig;
                                            }
                                        }
				// Or HMC to HMC ESS
				if (isHmcEssServerConfig) {
					HmcEssServerConfig essConfig = (HmcEssServerConfig) config;
					
					for (HmcEssServerConfig essServerConfig : hmcServerConfig.getHmcEssServerConfigs()) {
							if (essServerConfig.getDeviceElementID().equals(
											essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName())) {
									return essServerConfig;
								}
					}
				}
			}
			else if (isEssServerConfig && sc instanceof ESSServerConfig) {
				ESSServerConfig essServerConfig = (ESSServerConfig) sc;
				ESSServerConfig essConfig = (ESSServerConfig) config;

				if (essConfig.getDeviceElementID().equals(essServerConfig.getDeviceElementID())
							&& essConfig.getDeviceName().equals(essServerConfig.getDeviceName()))
						return essServerConfig;
			}
                        else if (isZOSServerConfig || isZOSEssServerConfig) {
				if (sc instanceof ZOSServerConfig) {
					ZOSServerConfig zosServerConfig = (ZOSServerConfig) sc;

					// Are we comparing 2 zos defs
					if (isZOSServerConfig) {
                                            if (config.getDeviceName().equals(zosServerConfig.getDeviceName()))
							return zosServerConfig;
					}
					// Or zos to zos ESS
					if (isZOSEssServerConfig) {
						// Unlike queryHardwareMappingSpecific, a z/OS ESS entry here must also
						// match the server config name, not just the element ID and device name.
						ZOSEssServerConfig essConfig = (ZOSEssServerConfig) config;

                                                for (ZOSEssServerConfig essServerConfig : zosServerConfig.getEssConfigs()) {
							if (essServerConfig.getDeviceElementID().equals(
											essConfig.getDeviceElementID())
										&& essServerConfig.getDeviceName().equals(
												essConfig.getDeviceName()) && essServerConfig.getServerConfigName().equals(
														    essConfig.getServerConfigName())) 
									return essServerConfig;
							}
						}
				}
			}
		}
		
		return null;
	}
	
	/**
	 * State save the logical configuration of the storage system
	 * @param essName of the storage system
	 * @param disruptive whether the state save is disruptive
	 */
	public CmdResult createStateSave(String essName, boolean disruptive) throws CSMException {
		String METHOD_NAME = "createStateSave";

		// The administrator check runs before the name format and location are checked.
		CSMAccessController.checkPermission(new AdministratorPermission());

		if (!isEssNameCorrectFormat(essName)) {
			HWLog.log
					.error(this, METHOD_NAME, "Invalid essName format:" + essName);
			CmdResult result = new CmdResult("IWNH1566E", new String[] { essName });
			HWLog.log.message(this, METHOD_NAME, result);
			return result;
		}
		String[] serverLocation = findESSLocation(essName);
		if (serverLocation == null) {
			HWLog.log.error(this, METHOD_NAME, "No Server location Found");
			CmdResult result = new CmdResult("IWNH1200E", new String[] { essName });
			HWLog.log.message(this, METHOD_NAME, result);
			return result;
		}

		// This ESS connection will be the same as the
		// ServerConnection
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);

		// On success the layer's result is replaced by a key that says whether the save was
		// disruptive. On failure it is kept as an appended message under IWNH2002E.
		CmdResult result = essHwLayer.createStateSave(serverMapping, essName, disruptive);
		if (result.isSuccessful()) {
			String key;
			if (disruptive)
				key = "IWNH2000I";
			else
				key = "IWNH2001I";
			result = new CmdResult(key, new String[] { essName });
		} else {
			RMCmdResult r = new RMCmdResult("IWNH2002E", new String[] { essName });
			r.appendMsg(new CmdResult[] { result });
			result = r;
		}

		HWLog.log.message(this, METHOD_NAME, result);
		return result;
	}
	
	/**
	 * Check if the essName is in the CUType.SerialNumber format
	 */
	private boolean isEssNameCorrectFormat(String essName) {
		// The character class splits on a literal dot rather than the regex any-character.
		// "2107.12345" gives ["2107", "12345"] and passes. "2107.1234" fails on serial length.
		// "2107.12345.1" fails on part count. "2107." splits to one part because split drops
		// trailing empty strings, so it fails too.
		String[] splitValues = essName.split("[.]");

		if (splitValues.length != 2) {
			return false;
		} else {
			String type = splitValues[0];
			String serial = splitValues[1];

			if (type.length() != 4)
				return false;

			// check that the CUType is in the list of valid values
			if (!type.equalsIgnoreCase("1750") &&
					!type.equalsIgnoreCase("2107") &&
					!type.equalsIgnoreCase("2105"))
				return false;

			// Only the serial's length is checked, not its characters.
			if (serial.length() != 5)
				return false;
		}
		return true;
	}
	
	public ServerMappingResult addHardwareMapping(Connection deviceConnection) throws CSMException {
		return addHardwareMapping(deviceConnection.getConnectionParameters());
	}

	public ServerMappingResult updateHardwareMapping(Connection connection) throws CSMException {
		return updateHardwareMapping(connection.getConnectionParameters());
	}
	
	/**
	 * Update Volume information cached in the server repository. 
	 * @param volumeIds list of volume IDs, grouped by their box name before updating
	 */

	public CmdResult updateVolumeInformation(List<String> volumeIds) throws CSMException {
		final String METHOD = "updateVolumeInformation";

		Log.entry(this, METHOD, volumeIds);

		// A null list and an empty list give different message keys.
		if (null == volumeIds) {
			return new CmdResult("IWNH1210E", new String[] { "volumeIds" });
		} else if( volumeIds.isEmpty()) {
			return new CmdResult("IWNH1212E", new String[] { "volumeIds" });
		} else {
			Map<String, List<ESSVolumeIdentification>> ids = null;
			try {
				ids = validateVolumeIds(volumeIds);
			} catch(VolumeBuildException vbe) {
				Log.exception(this, METHOD, vbe);
				return new CmdResult("IWNE9305E", new String[] { vbe.getVolumeId() });
			}

			// All IDs are validated before any update, so one bad ID updates nothing. Boxes are
			// updated in HashMap order, and the loop stops at the first failing box. Boxes updated
			// before it stay updated.
			for(Map.Entry<String, List<ESSVolumeIdentification>> entry : ids.entrySet()) {
				String boxName = entry.getKey();
				List<ESSVolumeIdentification> volumes = entry.getValue();

				ServerMappingResult res = updateVolumes(boxName, volumes);
				if(!res.isSuccessful()) {
					Log.exit(this, METHOD, res);
					return res;
				}
			}

			CmdResult res = new CmdResult("IWNH1000I", new String[] {});

			Log.exit(this, METHOD, res);

			return res;
		}
	}

	/**
	 * Groups volume IDs by box name. Each list keeps the input order, and an ID given twice is
	 * kept twice.
	 */
	private Map<String, List<ESSVolumeIdentification>> validateVolumeIds(List<String> volumeIds) throws VolumeBuildException {
		final String METHOD = "validateVolumeIds";

		Map<String, List<ESSVolumeIdentification>> ids = new HashMap<String, List<ESSVolumeIdentification>>();

		for(String volumeId : volumeIds) {
			try {
				ESSVolumeIdentification id = new ESSVolumeIdentification(volumeId);

				String boxName = id.getBoxName();
				if(!ids.containsKey(boxName)) {
					ids.put(boxName, new ArrayList<ESSVolumeIdentification>());
				}
				ids.get(boxName).add(id);
			} 
			// a null volume id ends up here
			catch (NullPointerException npe) {
				Log.exception(this, METHOD, npe);
				throw new VolumeBuildException("Null Volume Id", volumeId);
			}
		}

		return ids;
	}
}
