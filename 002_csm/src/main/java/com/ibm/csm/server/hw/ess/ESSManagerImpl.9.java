package com.ibm.csm.server.hw.ess;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.HAServerInfo;
import com.ibm.csm.common.SiteLocation;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.hw.base.ServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcEssServerConfig;
import com.ibm.csm.common.hw.base.ess.HmcServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSEssServerConfig;
import com.ibm.csm.common.hw.base.ess.ZOSServerConfig;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.ccw.ESSElementCreator;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.hw.ess.db.ServerLocationMapping;
import com.ibm.csm.server.hw.ess.db.ServerMappingHelper;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;
import com.ibm.csm.server.hw.lic.ess.PSTCopierFeatureCode;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.Arrays;
import java.util.List;

/**
 * ESSManagerImpl is an implementation of the ess manager interface, responsible for
 * management of ESS resources within CSM.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager {
	
	/** hardware layer interface */
	private ESSHardwareLayer essHwLayer;
	
	/**
	 * checks the capabilities of a server and adds the appropriate feature
	 * information.
	 * 
	 * @param cfg server configuration
	 * @param noHWCheck currently not evaluated
	 */
	private void addFeatures(ServerConfig cfg, boolean noHWCheck) {
		// The noHWCheck flag does not affect this check. The "MultiTarget" feature is added only
		// when the feature code reports it as installed.
		final String METHOD = "addFeatures";
		String deviceName = cfg.getDeviceName();
		boolean isMultiTarget = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(deviceName).isFeatureCodeInstalled(new MultiTargetFeatureCode(), true);
		if (isMultiTarget) {
			HWLog.log.trace(this, METHOD, "isMultiTarget " + deviceName);
			cfg.addFeature("MultiTarget");
		}
	}
	
	/**
	 * builds a server configuration for the hmc server.
	 * 
	 * @param serverLoc server location
	 * @param includeHAStatus if true, status information will be given
	 * @param remoteServerConfigs all remote servers
	 * @param haServerInfo information about the ha server
	 * @param noHWCheck passed on to the feature checks
	 * @return a server config
	 */
	private final HmcServerConfig buildHmcServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus,
			List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
		
		String serverConfigName = serverLoc.getServerLocation();
		String hmcMainAddress = serverLoc.getHostnameCluster0();
		String hmcSecondaryAddress = serverLoc.getHostnameCluster1();
		// Only the cluster 0 username is taken; the cluster 1 username is not read.
		String username = serverLoc.getUsernameCluster0();
		
		// The returned array is read by position: index 0 is the main address and index 1 the
		// secondary address, in the order they were passed to buildConnectionLocation.
		int[] hmcStates = ESSNIClient.queryConnectionStates(ESSNIClient.buildConnectionLocation(hmcMainAddress, hmcSecondaryAddress));
		int hmcMainState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[0]);
		int hmcSecondaryState = ESSHardwareLayer.convertAPIConnectionCode(hmcStates[1]);
		
		HWLog.log.trace(this, "buildHmcServerConfig()", "hmc " + hmcMainAddress + " states - main:" + hmcMainState + " sec: " + hmcSecondaryState);
		
		// The lookup key is built from the same main/secondary address pair, so only boxes mapped
		// under this HMC pair are returned.
		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(
				ESSNIClient.buildServerLocation(ESSNIClient.buildConnectionLocation(hmcMainAddress, hmcSecondaryAddress), ""));
		
		int arrLen = essMappings.size();
		HmcEssServerConfig[] hmcEssServers = new HmcEssServerConfig[arrLen];
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping ess = essMappings.get(i);
			
			// 15 is the state kept for both clusters when neither HMC state is 0, when the query
			// throws, or when it does not return exactly two values.
			int cluster0_state = 15;
			int cluster1_state = 15;
			// Each box's mapping states are only queried if at least one of the two converted HMC
			// states is 0. Otherwise every box keeps the default states.
			if (hmcMainState == 0 || hmcSecondaryState == 0) {
				try {
					int[] serverStates = essHwLayer.queryHardwareMappingStates(ess.getServerLocation());
					if (serverStates != null && serverStates.length == 2) {
						cluster0_state = serverStates[0];
						cluster1_state = serverStates[1];
					}
				} catch (Exception ex) {
					HWLog.log.exception(this, "buildHmcServerConfig()", ex);
				}
			}
			
			String essElementID = ESSElementCreator.getEssElementID(ess.getEssName());
			
			SiteLocation essSiteLocation = findSiteLocationByBoxId(essElementID);
			
			boolean pstIsSupported = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(ess.getEssName())
					.isFeatureCodeInstalled(new PSTCopierFeatureCode());
			
			hmcEssServers[i] = new HmcEssServerConfig(
					serverConfigName, ess.getEssName(), essElementID, cluster0_state, cluster1_state, essSiteLocation, 
					pstIsSupported, ess.isAddedToPST(), ess.isExportableConfigKnown(), ess.isExportableConfigSupported());
			
			addFeatures(hmcEssServers[i], noHWCheck);
			
			if (includeHAStatus)
				addHaInformationForServer(hmcEssServers[i], remoteServerConfigs, haServerInfo);
		}
		
		SiteLocation siteLocation = getSiteLocationName(serverLoc.getSiteLocationID());
		HmcServerConfig server = new HmcServerConfig(serverConfigName, hmcMainAddress, hmcSecondaryAddress, username,
				hmcMainState, hmcSecondaryState, siteLocation, hmcEssServers);
		
		// HA information is attached to each box inside the loop and again to the HMC config
		// itself.
		if (includeHAStatus)
			addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
		
		return server;
	}

	/**
	 * builds the server configuration for a zos server.
	 * 
	 * @param serverLoc server location
	 * @param includeHAStatus true, if ha information should be included
	 * @param remoteServerConfigs the remote server configurations
	 * @param haServerInfo information about the ha server
	 * @param noHWCheck passed on to the feature checks
	 */
	private ZOSServerConfig buildZOSServerConfig(ServerLocationMapping serverLoc, boolean includeHAStatus,
			List<ServerConfig> remoteServerConfigs, HAServerInfo haServerInfo, boolean noHWCheck) {
		
		final String METHOD_NAME = "buildZOSServerConfig";
		
		String serverConfigName = serverLoc.getServerLocation();
		ZOSID id = ZOSID.getZOSIDFromString(serverLoc.getUsernameCluster0());

		String lookupName = serverConfigName;
		// Native IDs share one fixed lookup name. Other IDs use the config name plus ':', so
		// mappings of SYS10 do not share the prefix SYS1:.
		if (id.isNative()) {
			// native connections are stored under a fixed lookup name
			lookupName = "ZOS:native";
		} else {
			lookupName += ":";
		}

		List<ESSServerMapping> essMappings = ServerMappingHelper.getAllESSServerMappingsLike(lookupName);

		// we need to know the connectivity state of this zos instance
		ConnectionDescriptor descriptor = findConnectionDescriptor(id);
		// The overall state stays -1 when no connection descriptor is found or the lookup fails.
		int overallState = -1;
		if (descriptor != null) {
			overallState = ZOSConnection.translateServerConnectionStatus(descriptor.getConnectionStatus());
		}
		
		int arrLen = essMappings.size();
		ZOSEssServerConfig[] zosEssServers = new ZOSEssServerConfig[arrLen];
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping ess = essMappings.get(i);

			int state = 0;
			// Unlike the HMC path, this query is not wrapped in a try block, so an exception here
			// aborts the whole z/OS config.
			int[] states = essHwLayer.queryHardwareMappingStates(ess.getServerLocation());
			
			HWLog.log.info(this, METHOD_NAME, "location = " + ess.getServerLocation() + ", ess name = " + ess.getEssName() + ", states = " + Arrays.toString(states) + ", overall state =" + overallState);
			
			// A null or empty result gives state 1. Otherwise only the first entry is used,
			// because a z/OS box carries a single state.
			if (states == null || states.length == 0) {
				state = 1;
			} else {
				state = states[0];
			}

			String essElementID = ESSElementCreator.getEssElementID(ess.getEssName());
			
			SiteLocation essSiteLocation = findSiteLocationByBoxId(essElementID);

			String manufacturer = queryForManufacturer(essElementID);
			
			// This is null when no descriptor was found, matching the -1 overall state.
			String connectionName = descriptor != null ? descriptor.getNameAsStorageConnection() : null;

			zosEssServers[i] = new ZOSEssServerConfig(
					buildZOSProxyName() + ":" + id.getRepresentation(), 
					essElementID, ess.getEssName(), manufacturer, state, essSiteLocation, connectionName);

			
			if (includeHAStatus) {
				addHaInformationForServer(zosEssServers[i], remoteServerConfigs, haServerInfo);
			}

			addFeatures(zosEssServers[i], noHWCheck);
		}

		SiteLocation siteLocation = getSiteLocationName(serverLoc.getSiteLocationID());
		ZOSServerConfig server = new ZOSServerConfig(
				serverConfigName, 
				serverConfigName, overallState, siteLocation, zosEssServers, descriptor);
		
		if (includeHAStatus) {
			addHaInformationForServer(server, remoteServerConfigs, haServerInfo);
		}

		return server;
	}

	
	/**
	 * Builds a native descriptor or a generic one keyed by numeric ID, then asks the connection
	 * service for the stored connection. Returns null if the service throws a CSMException.
	 */
	private ConnectionDescriptor findConnectionDescriptor(ZOSID id) {
		final String METHOD = "findConnectionDescriptor";
		int connectionID = -1;
		ConnectionDescriptor cd = null;
		if (id.isNative()) {
			cd = new ZOSNativeConnectionDescriptor();
		} else {
			try {
				// A non-numeric unique name leaves the ID at -1, and the lookup still runs with
				// that ID.
				connectionID = Integer.parseInt(id.getUniqueName());
			} catch (NumberFormatException e) {
			};
			cd = new GenericConnectionDescriptor();
			cd.setID(connectionID);
		}
		ConnectionResult connRes = null;
		try {
			connRes = CSM.getConnectionService().get(cd);
		} catch (CSMException e) {
			Log.exception(this, METHOD, e);
			return null;
		}
		return connRes.getConnection();
	}

	/**
	 * queries for the manufacturer of a device
	 * 
	 * @param essElementID element id
	 * @return manufactures name
	 */
	private String queryForManufacturer(String essElementID) {
		String METHOD_NAME = "queryForManufacturer";

		// Falls back to "IBM" when no box element matches the element ID.
		Element element = findBoxElementByBoxId(essElementID);
		
		if (element != null) {
			return element.getManufacturer();
		}

		HWLog.log.warning(this, METHOD_NAME, "no elements found");
		return "IBM";
	}

	/**
	 * Exception raised if failed to updates hardware mappings
	 */
	static class UpdateHWMappingException extends Exception {
		private static final long serialVersionUID = 941105867238269497L;
		final ServerMappingResult result;
		
		/**
		 * Creates the exception without a cause; the mapping result is still kept.
		 */
		public UpdateHWMappingException(ServerMappingResult result) {
			this(result, null);
		}
		public UpdateHWMappingException(ServerMappingResult result, Throwable t) {
			super(t);
			this.result = result;
		}
		/**
		 * @return the server mapping result
		 */
		public ServerMappingResult getServerMappingResult() {
			return result;
		}
	}
}
