package com.ibm.csm.server.hw.ess.ccw;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.HWCmdResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ess.QueryFeatureCodeResult;
import com.ibm.csm.common.hw.results.ess.ReadFeatureCodesQueryResultImpl;
import com.ibm.csm.common.iface.hw.ess.IAsyncPPRC;
import com.ibm.csm.common.iface.hw.ess.IFlashCopy;
import com.ibm.csm.common.iface.hw.ess.IPPRC;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.util.CCWUtils;
import com.ibm.ess.api.client.CCWReturn;
import com.ibm.ess.api.client.ESSAPIClient;
import com.ibm.ess.api.client.essni.ESSNIClient;
import com.ibm.ess.api.client.essni.NIResultWrapper;
import com.ibm.ess.api.client.essni.NIUnauthorizedServerExceptionWrapper;
import com.ibm.ess.api.client.essni.NIUnsupportedExceptionWrapper;
import com.ibm.ess.api.command.ResetSoftFenceCCW;
import com.ibm.ess.api.command.ResetWriteMonitorCCW;
import com.ibm.ess.api.command.SetSoftFenceCCW;
import com.ibm.ess.api.command.StartWriteMonitorCCW;
import com.ibm.ess.api.command.StopWriteMonitorCCW;
import com.ibm.ess.api.command.result.PerformStorageControllerCommandCCWResult;
import com.ibm.ess.api.config.ConfigQueryResult;
import com.ibm.ess.api.config.ESSConfig;
import com.ibm.ess.api.config.LSSConfig;
import com.ibm.ess.api.config.VolumeConfig;
import com.ibm.ess.api.query.ReadFeatureCodesCCW;
import com.ibm.ess.api.query.result.ReadFeatureCodesQueryResult;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ESSHardwareClient extends HardwareClient implements IAsyncPPRC, IFlashCopy, IPPRC {

	private ESSAPIClient apiClient;
	
	private ESSPairStateProcessor pairStateProcessor;
	
	private String hmcLocationName; //The location that we connected to this HMC as
	
	//These are extracted from the feature codes query
	private boolean haveFeaturesBeenQueried = false;
	/**
	 * The -1 values stand until a feature code query succeeds.
	 */
	private int microcodeVersionNumber = -1;
	private int microcodeReleaseNumber = -1;
	private int microcodeMaintenanceReleaseNumber = -1;
	private int microcodeFixNumber = -1;
	
	private boolean isMultipleGMPhaseOneSupportedCKD = false;
	private boolean isMultipleGMPhaseOneSupportedFC = false;
	private boolean isGMPauseWithConsistencySupported = false;
	private boolean isMultiTargetSupported = false;
			
	@Override
	public QueryFeatureCodeResult queryFeatureCodes(String essName) {
		String METHOD_NAME = "queryFeatureCodes";
		HWLog.log.entry(this, METHOD_NAME, "essName=" + essName);

		//Cannot query if the client is disconnected
		if (!isAnyClusterConnectedOrConnecting()) {
			HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + 100);
			return new QueryFeatureCodeResult("IWNH1002E", new String[] {Integer.toString(100), METHOD_NAME});
		}

		//Query the config to make sure we are issuing it to a volume that exists, any one will do
		int lss = -1; int cca = -1;
		ESSConfig essBitmap = getESSConfig();
		
		// With no configuration available, the element catalog is searched first for any volume
		// under this ESS, and the configuration query is only a fallback.
		if (essBitmap == null) {

			//Query ELEMENT_CATALOG for a volume, if that fails do bitmap query
			Hashtable<String, String> params = new Hashtable<String, String>();
			params.put("SUPER_PARENTID", ESSElementCreator.getEssElementID(essName));
			params.put("baseType", ESSECConstants.volumeConstant());
			
			ElementCatalogResult ecr = ECMgr.getInstance().getElement(params);
			
			boolean dbQueryFailed = false;
			// Only the first catalog entity is used; an unsuccessful lookup, a null array or an
			// empty array all fall back to the bitmap query below.
			if (ecr.isSuccessful() && ecr.getEntities() != null && ecr.getEntities().length > 0) {
				//Success, get an element ID and parse it into a volume identification
				Element e = (Element) (Object) ecr.getEntities()[0];
				
				try {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(e.getElementID());
					lss = volId.getLss(); cca = volId.getVolumeID();
				} catch (VolumeBuildException e1) {
					Log.exception(this, "queryFeatureCodes", e1);
					// A catalog element ID that cannot be parsed into a volume identification is
					// treated like an empty catalog, so the bitmap query still runs.
					dbQueryFailed = true;
				}
				
			} else {
				dbQueryFailed = true;
			}

			//If we can't find a single volume in the element catalog, do the bitmap query
			if (dbQueryFailed) {
				ConfigQueryResult res = getEssConfiguration();
				essBitmap = res.getEssConfig();
				// Inserts are the ESS name, the location alias and the decimal return code of the
				// configuration query.
				if (essBitmap == null) {
					HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + res.getReturnCode());
					return new QueryFeatureCodeResult("IWNH1551E", new String[] {essName, getHardwareLocationAlias(), Integer.toString(res.getReturnCode())});
				}
			}
		}

		//If we don't have a volume, that means we need to scan through the bitmap, finding any valid volume
		if (lss == -1 || cca == -1) {
			for (LSSConfig lssConfig : essBitmap.getAllLssConfigs()) {
				if (!lssConfig.getAllVolumeConfigs().isEmpty()) {
					lss = lssConfig.getLssNumber();
					cca = lssConfig.getFirstVolumeNumber();
					break;
				}
			}
		}
		
		//If we can't find a volume, then we can't send data to it
		if (lss == -1 || cca == -1) {
			HWLog.log.exit(this, METHOD_NAME, "Query failed -- no valid volume was found to issue the command to");
			return new QueryFeatureCodeResult("IWNH1552E", new String[] {essName, getHardwareLocationAlias()});
		}

		//After finding a volume, query its device type
		int deviceType = ESSStateMonitor.getDeviceType(essBitmap, essName, lss);

		//Convert the device type into what the CCW wants
		int ccwDeviceType = 0;
		// The CCW takes 1 for fixed-block volumes and 0 for every other device type.
		if (VolumeConfig.isDeviceTypeFixedBlock(deviceType))
			ccwDeviceType = 1;

		//Issue the query and wait for a response
		ReadFeatureCodesCCW readFeatureCodesCCW = new ReadFeatureCodesCCW(new int[0], ccwDeviceType, lss, cca);
		ReadFeatureCodesQueryResult featureCodeResult = (ReadFeatureCodesQueryResult) (Object) apiClient.invokeCommand(readFeatureCodesCCW);
		
		if (featureCodeResult.getReturnCode() != 0){
			HWLog.log.exit(this, METHOD_NAME, "Query failed with rc = " + featureCodeResult.getReturnCode() + " and sense:" + featureCodeResult.getSenseDataString(cca));
			String identifier = ESSElementCreator.getLssElementID(essName, lss);
			// The return code is reported in hex here, while the disconnected case above reports
			// 100 in decimal.
			return new QueryFeatureCodeResult("IWNH1002E", new String[] {Integer.toHexString(featureCodeResult.getReturnCode()), identifier});
		}

		HWLog.log.exit(this, METHOD_NAME);
		
		//Save information locally
		setClientFeatureCodeInformation(featureCodeResult);
		
		//Copy the values out of the API's result object
		return new QueryFeatureCodeResult(new ReadFeatureCodesQueryResultImpl(
				featureCodeResult.getReturnCode(), featureCodeResult.getResponseData(),
				featureCodeResult.getMicrocodeVersionNumber(), featureCodeResult.getMicrocodeReleaseNumber(), featureCodeResult.getMicrocodeMaintenanceReleaseNumber(), featureCodeResult.getMicrocodeFixNumber(), 
				featureCodeResult.isMultipleGMPhaseOneSupportedCKD(), featureCodeResult.isMultipleGMPhaseOneSupportedFB(), featureCodeResult.isGMPauseWithConsistencySupported(),
				featureCodeResult.isMultiTargetSupported()));
	}
	
	/**
	 * Overwrites every cached feature field at once; the FB flag from the result is stored in the
	 * field named FC.
	 */
	private void setClientFeatureCodeInformation(ReadFeatureCodesQueryResult featureCodeResult) {
		haveFeaturesBeenQueried = true;
		microcodeVersionNumber = featureCodeResult.getMicrocodeVersionNumber();
		microcodeReleaseNumber = featureCodeResult.getMicrocodeReleaseNumber();
		microcodeMaintenanceReleaseNumber = featureCodeResult.getMicrocodeMaintenanceReleaseNumber();
		microcodeFixNumber = featureCodeResult.getMicrocodeFixNumber();
		isMultipleGMPhaseOneSupportedCKD = featureCodeResult.isMultipleGMPhaseOneSupportedCKD();
		isMultipleGMPhaseOneSupportedFC = featureCodeResult.isMultipleGMPhaseOneSupportedFB();
		isGMPauseWithConsistencySupported = featureCodeResult.isGMPauseWithConsistencySupported();
		isMultiTargetSupported = featureCodeResult.isMultiTargetSupported();
	}
	
	public void runClusterLSSConfig() {
		final String METHOD_NAME = "runClusterLSSConfig";
		HWLog.log.entry(this, METHOD_NAME);
		apiClient.runClusterLSSConfig();
		HWLog.log.exit(this, METHOD_NAME);
	}
	
	public CmdResult createStateSave(String essName, boolean disruptive) {
		final String METHOD = "createStateSave";
		HWLog.log.entry(this, METHOD, "essName = " + essName);
		// The ESS name is split into type and sequence, and both are needed for the state save
		// request.
		String type = CCWUtils.parseTypeFromEssName(essName);
		String sequence = CCWUtils.parseEssName(essName);
		String msgKey = "IWNH1000I";
		String[] inserts = new String[]{};
		try {
			// The default key with no inserts is kept only when a non-null, successful result
			// comes back.
			final NIResultWrapper r = ESSNIClient.getStateSave(hmcLocationName, type, sequence, disruptive);
			if (r == null) {
				msgKey = "IWNH1005E";
				inserts = new String[]{essName};
			} else if (!r.isSuccessful()) {
				msgKey = "IWNH1002E";
				int code = r.getCode();
				// A negative code switches to a different message key but keeps the same inserts:
				// the code, then the ESS name.
				if (code < 0) {
					msgKey = "IWNH9998E";
				}
				inserts = new String[]{Integer.toString(code), essName};
			}
		} catch (NIUnsupportedExceptionWrapper e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1501E";
			inserts = new String[]{essName};
		} catch (NIUnauthorizedServerExceptionWrapper e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1045E";
			inserts = new String[]{essName};
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			msgKey = "IWNH1005E";
			inserts = new String[]{essName};
		}
		
		HWLog.log.exit(this, METHOD);
		
		CmdResult result = new CmdResult(msgKey, inserts);
		return result;
	}
			
	/**
	 * Thrown if the ESS configuration is null and a new query returns a bad rc
	 */
	private class NoConfigException extends Exception {
		private static final long serialVersionUID = 1L;

		private NoConfigException(String message) {
			super(message);
		}
	}
	
	/**
	 * Find one volume owned by cluster 0 and one volume owned by cluster 1
	 * @param essName the ESS serial number
	 * @return a list of (up to) two volume identifiers that point to each respective cluster on the ESS
	 */
	private Collection<ESSVolumeIdentification> findVolumesToIssueStateSaveCCWTo(String essName) throws NoConfigException {
		// At most two entries, one per cluster flag; fewer, or none, when no LSS with a volume is
		// owned by a given cluster. An LSS for which both ownership checks are true contributes
		// the same volume twice.
		Collection<ESSVolumeIdentification> volumes = new ArrayList<ESSVolumeIdentification>(2);
		ESSConfig config = getOrQueryESSConfig();
		boolean filledInC0 = false;
		boolean filledInC1 = false;
		for (LSSConfig lssConfig : config.getAllLssConfigs()) {
			int volumeNumber = lssConfig.getFirstVolumeNumber();
			// LSSs whose first volume number is negative are skipped and can never supply a volume
			// for either cluster.
			if (volumeNumber >= 0) {
				if (!filledInC0 && apiClient.isOwnedByCluster0(lssConfig)) {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(essName, lssConfig.getSSID(), lssConfig.getLssNumber(), volumeNumber);
					volumes.add(volId);
					filledInC0 = true;
				}
				
				if (!filledInC1 && apiClient.isOwnedByCluster1(lssConfig)) {
					ESSVolumeIdentification volId = new ESSVolumeIdentification(essName, lssConfig.getSSID(), lssConfig.getLssNumber(), volumeNumber);
					volumes.add(volId);
					filledInC1 = true;
				}
			}
		}

		return volumes;
	}
	
	/**
	 * Gets the cached ESS configuration from the memory map, or as a last resort, queries the configuration
	 * @return an ESS config, not null
	 * @throws NoConfigException if the ESS config is still null after querying
	 */
	private ESSConfig getOrQueryESSConfig() throws NoConfigException {
		// The in-memory bitmap is preferred; the memory map itself may be null, and so may its
		// bitmap.
		ESSConfig config = null;

		//Check to see if we have one in memory first
		ESSMemoryMap memoryMap = (ESSMemoryMap)getESSStateMonitor().getMemoryMap(this);
		if (null != memoryMap) config = memoryMap.getEssBitmap();
		
		//None in memory, query a new one
		if (null == config) {
			// The freshly queried configuration is returned to the caller but is not stored in the
			// memory map.
			ConfigQueryResult res = apiClient.getEssConfiguration();
			config = res.getEssConfig();
			if (null == config)
				throw new NoConfigException("Failed with return code" + res.getReturnCode());
		}
		
		return config;
	}
	
	/**
	 * Gets the name of the HMC connection used to access this ESS
	 */
	public String getHMCConnectionName(){
		return this.hmcLocationName;
	}
	
	@Override
	public String getServerLocation() {
		    String serverLocation = this.getHardwareLocation();
		    
			//If serverLocation starts with ESSNI, report the location of the HMC connection instead
		    if (serverLocation.startsWith("ESSNI:")){ 
		    			    	
		    	StringBuilder strbldr = new StringBuilder("HMC:");
		    	strbldr.append(getHMCConnectionName());
		    	serverLocation = strbldr.toString();
		    	
		    	if (serverLocation.endsWith(":")){
		    		serverLocation = serverLocation.substring(0,serverLocation.length()-1);
		    	}
		    }

		return serverLocation;
	}
	
	@Override
	public RelationshipResult queryFCRelationshipsESSNI(String connectionLocation, String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes, boolean isSGC) {
		return pairStateProcessor.queryFCRelationshipsESSNI(connectionLocation, sourceBoxName, sourceVolumes, targetVolumes, isSGC);
	}

	@Override
	public RelationshipResult queryPPRCRelationshipsESSNI(boolean issueToSource, String connectionLocation, String issueToBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes, boolean doRetry) {
		return pairStateProcessor.queryPPRCRelationshipsESSNI(issueToSource,connectionLocation,issueToBoxName,sourceVolumes,targetVolumes,doRetry);
	}

	/**
	 * Marks the upcoming disconnect from the box as planned.
	 */
	public void setPlannedDisconnect(){
		apiClient.setPlannedDisconnect();
		return;
	}

	protected ESSAPIClient getESSAPIClient() {
		return apiClient;
	}
	
	@Override
	public CommandResult startWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "startWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", cca=" + volume);
		
		StartWriteMonitorCCW ccw = new StartWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult stopWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "stopWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", cca=" + volume);
		
		StopWriteMonitorCCW ccw = new StopWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult resetWriteMonitor(String essName, int lss, int volume){
		final String METHOD = "resetWriteMonitor";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccs=" + volume);
		
		ResetWriteMonitorCCW ccw = new ResetWriteMonitorCCW(lss, volume);
		CCWReturn result = apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		// Sized for the single volume this command addresses; the tracer and the list are not read
		// after analysis.
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volume}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}

	@Override
	public CommandResult setSoftFence(String essName, int lss, int[] volumes) {
		final String METHOD = "setSoftFence";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccas=" + Arrays.toString(volumes));
		
		// An empty volume array is rejected before any configuration lookup, which also keeps
		// volumes[0] below in range.
		if (volumes.length < 1) {
			CommandResult res = new CommandResult("IWNH1212E", new String[] {"volumes"});
			Log.exit(this, METHOD, "" + res);
			return res;
		}
		
		// Get the lss device type
		ESSConfig essBitmap = getESSConfig();		
		int volDeviceType = getVolumeDeviceType(essBitmap, essName, lss);
		// A negative device type means the LSS type is unknown, and no CCW is sent.
		if(volDeviceType < 0){ //Unknown device type
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lss), getHardwareLocationAlias()});			
            Log.exit(this, METHOD, ", Result=" + theResult);
            return theResult;
		}
		// The volume device type is converted to the LSS device type code that the soft fence CCW
		// expects.
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
		
		SetSoftFenceCCW ccw = new SetSoftFenceCCW(lss, volumes, ccwLssDeviceType);
		PerformStorageControllerCommandCCWResult result = (PerformStorageControllerCommandCCWResult) apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		// Only the first volume is handed to result analysis, although the CCW itself carries
		// every requested volume.
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volumes[0]}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	@Override
	public CommandResult resetSoftFence(String essName, int lss, int[] volumes) {
		final String METHOD = "resetSoftFence";
		Log.entry(this, METHOD, essName + ":" + lss + ", ccas=" + Arrays.toString(volumes));
		
		// An empty volume array is rejected before any configuration lookup, which also keeps
		// volumes[0] below in range.
		if (volumes.length < 1) {
			CommandResult res = new CommandResult("IWNH1212E", new String[] {"volumes"});
			Log.exit(this, METHOD, "" + res);
			return res;
		}
		
		// Get the lss device type
		ESSConfig essBitmap = getESSConfig();		
		int volDeviceType = getVolumeDeviceType(essBitmap, essName, lss);
		// A negative device type means the LSS type is unknown, and no CCW is sent.
		if(volDeviceType < 0){ //Unknown device type
			CommandResult theResult = new CommandResult("IWNH1039E", new String[] {ESSElementCreator.getLssElementID(essName, lss), getHardwareLocationAlias()});			
            Log.exit(this, METHOD, ", Result=" + theResult);
            return theResult;
		}
		// The volume device type is converted to the LSS device type code that the reset CCW
		// expects.
		int ccwLssDeviceType = LSSConfig.getCcwLssDeviceType(volDeviceType);
		
		ResetSoftFenceCCW ccw = new ResetSoftFenceCCW(lss, volumes, ccwLssDeviceType);
		PerformStorageControllerCommandCCWResult result = (PerformStorageControllerCommandCCWResult) apiClient.invokeCommand(ccw);
		StringBuffer returnCodeTracer = new StringBuffer();
		List<HWCmdResult> volumeResultList = new ArrayList<HWCmdResult>(1);
		// Only the first volume is handed to result analysis, although the CCW itself carries
		// every requested volume.
		CommandResult theResult = analyzeCCWResults(result, essName, lss, new int[]{volumes[0]}, null, returnCodeTracer, volumeResultList);			
        HWLog.log.exit(this, METHOD, ", Result=" + theResult);
		return theResult;
	}
	
	/**
	 * Gets the last failover/failback time reported by the API client
	 */
	public long getLastFailoverFailbackTime() {
		return apiClient.getLastFailoverFailbackTime();
	}
	
	private int getMicrocodeVersionNumber() {
		return microcodeVersionNumber;
	}
	
	private int getMicrocodeReleaseNumber() {
		return microcodeReleaseNumber;
	}
	
	private int getMicrocodeMaintenanceReleaseNumber() {
		return microcodeMaintenanceReleaseNumber;
	}
	
	private int getMicrocodeFixNumber() {
		return microcodeFixNumber;
	}
	
	private boolean isMultipleGMPhaseOneSupportedCKD() {
		return isMultipleGMPhaseOneSupportedCKD;
	}

	private boolean isMultipleGMPhaseOneSupportedFC() {
		return isMultipleGMPhaseOneSupportedFC;
	}
	
	private boolean isGMPauseWithConsistencySupported() {
		return isGMPauseWithConsistencySupported;
	}

	private boolean isMultiTargetSupported() {
		return isMultiTargetSupported;
	}
}
