package com.ibm.csm.server.hw.ess;

import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.DeviceServerMapping;
import com.ibm.csm.server.hw.HardwareClient;
import com.ibm.csm.server.hw.HardwareManager;
import com.ibm.csm.server.hw.IHardwareManager;
import com.ibm.csm.server.hw.ess.db.ESSServerMapping;
import com.ibm.csm.server.log.HWLog;
import com.ibm.csm.server.log.Log;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Front end for ESS hardware commands. Each call resolves a box name to its server location, hands
 * the work to essHwLayer, and turns any Throwable from that layer into an IWNH1215E result instead
 * of letting it propagate.
 */
public class ESSManagerImpl extends HardwareManager implements ESSMgrInterface, CSMComponent, IHardwareManager
{

	private ESSHardwareLayer essHwLayer;

	/**
	 * These switches are static final, so they are read once when the class loads. A configuration
	 * change takes effect only after a restart. Path queries default to off; the others default to
	 * on.
	 */
	private static final boolean enableESSNIQuery = CSMConfiguration.get("EnableESSNIQuery", true);
	
	private static final boolean enableESSNIFCQuery = CSMConfiguration.get("EnableESSNIQueryFC", true);
	
	private static final boolean enableESSNIPPRCQuery = CSMConfiguration.get("EnableESSNIQueryPPRC", true);
	
	private static final boolean enableESSNIPathQuery = CSMConfiguration.get("EnableESSNIQueryPaths", false);
	
	public ServerMappingResult updateVolumes(String boxName, List<ESSVolumeIdentification> volumes)
	{
		final String METHOD = "updateVolumes";
		Log.entry(this, METHOD, volumes.toString());
		
		String[] serverLocation = findESSLocation(boxName);

		if (serverLocation == null)
		{
			HWLog.log.error(this, METHOD, "No Server Location Found");
			return new ServerMappingResult("IWNH1200E", new String[] {boxName});
		}
		DeviceServerMapping mapping = new DeviceServerMapping(serverLocation, boxName);
		
		ServerMappingResult res = essHwLayer.updateVolumes(mapping, volumes);
		
		HWLog.log.exit(this, METHOD, res);
		
		return res;
	}

	/**
	 * Checks run in a fixed order, and the first failure returns. A null box name wins over null
	 * arrays, and an empty source array is reported before a length mismatch. So empty source with
	 * non-empty target gives IWNH1212E, not IWNH1211E.
	 */
	public RelationshipResult queryFCRelationshipsESSNI(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes,
			ESSVolumeIdentification[] targetVolumes, boolean isSGC)
	{
		final String METHOD = "queryFCRelationshipsESSNI";
		
		if (sourceBoxName == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
		}
		if (sourceVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumes"});
		}
		if (targetVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"targetVolumes"});
		}
		
		if (sourceVolumes.length == 0)
		{
			return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumes"});
		}
		
		if (sourceVolumes.length != targetVolumes.length)
		{
			return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumes", "targetVolumes"});
		}
		
		ESSVolumeIdentification[] srcVolumes = sourceVolumes;
		ESSVolumeIdentification[] tgtVolumes = targetVolumes;
		
		RelationshipResult result = null;
		Collection<RelationshipEntry> allResults = new ArrayList<>();
		// Each pass queries only the pairs still outstanding. With 4 pairs where one fails, pass 1
		// keeps 3 entries and pass 2 sends the 1 failed pair. allResults ends with 4 entries,
		// however many passes it took.
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		
		while (retryManager.hasNextAttempt())
		{
			// The location is looked up again on every pass. A null on any pass ends the call with
			// IWNH1200E, and entries gathered so far are dropped.
			String serverLocation = findESSNILocation(sourceBoxName);
			if (serverLocation == null) {
				return new RelationshipResult("IWNH1200E", new String[]{sourceBoxName});
			}
			
			DeviceServerMapping serverMapping = new DeviceServerMapping(new String[]{serverLocation}, sourceBoxName);
			try
			{
				result = essHwLayer.queryFCRelationshipsESSNI(serverMapping, sourceBoxName, srcVolumes, tgtVolumes, isSGC);
				retryManager.processResult(result);
				
				if (retryManager.isRetryNeeded())
				{
					sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt())
					{
						// No more attempts: keep every entry, failed ones included
						allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
					}
					else
					{
						// Keep the successful entries and retry only the failed volumes
						Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						// From here on srcVolumes and tgtVolumes hold only the failed pairs, so
						// they shrink with each retry.
						srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
						tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
					}
					retryManager.nextAttempt();
					continue;
				}
				
				allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
				retryManager.finish();
			}
			catch (Throwable ex)
			{
				HWLog.log.exception(this, METHOD+"(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", ex);
				// Any Throwable, even on a later pass, discards every entry already collected and
				// returns only the error key.
				return new RelationshipResult("IWNH1215E", new String[0]);
			}
		}
		
		RelationshipResult res = new RelationshipResult();
		// These lists are built from the caller's original arrays, not the reduced retry arrays.
		// The combined entries are therefore mapped back onto every requested pair, in request
		// order.
		List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
		List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);
		res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
		res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));
		
		boolean allSuccessful = true;
		String msgKey = "IWNH1000I";
		// One failed pair is enough to mark the whole result IWNH1001E. The loop stops at the
		// first failure.
		for (RelationshipResult eachResult : res.getTheResults())
		{
			if (!eachResult.isSuccessful())
			{
				msgKey = "IWNH1001E";
				allSuccessful = false;
				break;
			}
		}
		
		// When every pair succeeded, the per-pair results are removed. Callers then get only the
		// relationships and IWNH1000I, and must not expect getTheResults to be filled.
		if (allSuccessful)
		{
			res.setTheResults(null);
		}
		res.setMsgKey(msgKey);
		
		return res;
	}
	
	/**
	 * Same validation, retry and merge rules as the FC query above. The one difference is the box
	 * the query is sent to.
	 */
	public RelationshipResult queryPPRCRelationshipsESSNI(boolean issueToSource, String sourceBoxName,
			String targetBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes,
			boolean doRetry)
	{
		final String METHOD = "queryPPRCRelationshipsESSNI";
		
		if (sourceBoxName == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"boxName"});
		}
		if (sourceVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"sourceVolumes"});
		}
		if (targetVolumes == null)
		{
			return new RelationshipResult("IWNH1210E", new String[]{"targetVolumes"});
		}
		
		if (sourceVolumes.length == 0)
		{
			return new RelationshipResult("IWNH1212E", new String[]{"sourceVolumes"});
		}
		
		if (sourceVolumes.length != targetVolumes.length)
		{
			return new RelationshipResult("IWNH1211E", new String[]{"sourceVolumes", "targetVolumes"});
		}
		
		ESSVolumeIdentification[] srcVolumes = sourceVolumes;
		ESSVolumeIdentification[] tgtVolumes = targetVolumes;
		
		// issueToSource picks which box receives the query and whose location is looked up.
		// targetBoxName is used only when it is false.
		String issueToBoxName;
		if (issueToSource)
		{
			issueToBoxName = sourceBoxName;
		}
		else
		{
			issueToBoxName = targetBoxName;
		}
		
		RelationshipResult result = null;
		Collection<RelationshipEntry> allResults = new ArrayList<>();
		ESSCommandRetryManager retryManager = new ESSCommandRetryManager(3);
		
		while (retryManager.hasNextAttempt())
		{
			String serverLocation = findESSNILocation(issueToBoxName);
			if (serverLocation == null) {
				return new RelationshipResult("IWNH1200E", new String[]{issueToBoxName});
			}
			
			DeviceServerMapping serverMapping = new DeviceServerMapping(new String[]{serverLocation}, issueToBoxName);
			try
			{
				result = essHwLayer.queryPPRCRelationshipsESSNI(issueToSource, serverMapping, issueToBoxName, srcVolumes, tgtVolumes, doRetry);
				retryManager.processResult(result);
				
				if (retryManager.isRetryNeeded())
				{
					sleepForCommandRetry(retryManager, serverMapping);
					if (retryManager.isLastAttempt())
					{
						// No more attempts: keep every entry, failed ones included
						allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
					}
					else
					{
						// Keep the successful entries and retry only the failed volumes
						Collection<RelationshipEntry> results = ESSCommandRetryManager.getResultsWhichSucceeded(result);
						allResults.addAll(results);
						srcVolumes = ESSCommandRetryManager.getSourceVolumeIdentificationsToRetry(result);
						tgtVolumes = ESSCommandRetryManager.getTargetVolumeIdentificationsToRetry(result);
					}
					retryManager.nextAttempt();
					continue;
				}
				
				allResults.addAll(RelationshipEntry.getAllEntries(result.getTheResults(), result.getTheRelationships()));
				retryManager.finish();
			}
			catch (Throwable ex)
			{
				HWLog.log.exception(this, METHOD+"(String,ESSVolumeIdentification[],ESSVolumeIdentification[])", ex);
				return new RelationshipResult("IWNH1215E", new String[0]);
			}
		}
		
		// Results are still mapped against the caller's full source and target arrays, whichever
		// box was queried.
		RelationshipResult res = new RelationshipResult();
		List<ESSVolumeIdentification> sourceList = Arrays.asList(sourceVolumes);
		List<ESSVolumeIdentification> targetList = Arrays.asList(targetVolumes);
		res.setTheRelationships(RelationshipEntry.getAllRelationshipsForEntries(allResults, sourceList, targetList));
		res.setTheResults(RelationshipEntry.getAllRelationshipResultsForEntries(allResults, sourceList, targetList));
		
		boolean allSuccessful = true;
		String msgKey = "IWNH1000I";
		for (RelationshipResult eachResult : res.getTheResults())
		{
			if (!eachResult.isSuccessful())
			{
				msgKey = "IWNH1001E";
				allSuccessful = false;
				break;
			}
		}
		
		if (allSuccessful)
		{
			res.setTheResults(null);
		}
		res.setMsgKey(msgKey);
		
		return res;
	}
	
	/**
	 * Returns the location of the first mapping flagged as ESSNI. Null entries are skipped. If no
	 * mapping is flagged, the result is null even when non-ESSNI locations exist. The exit trace
	 * is written only on that not-found path.
	 */
	private String findESSNILocation(String essName) {
		final String METHOD = "findESSNILocation";
		HWLog.log.entry(this, METHOD, essName);
		List<ESSServerMapping> essMappings = getLocationFromESSName(essName);
		String locationName = null;
		int arrLen = essMappings.size();
		
		for (int i = 0; i < arrLen; i++) {
			ESSServerMapping loc = essMappings.get(i);
			locationName = null;
			if (loc != null) {
				locationName = loc.getServerLocation();
				if (loc.isESSNIlocation())
					return locationName;
			}
		}
		
		HWLog.log.exit(this, METHOD);
		return null;
		
	}
	
	private boolean isFCESSNIQueryEnabled() {
		return enableESSNIFCQuery;		
	}
	
	private boolean isPPRCESSNIQueryEnabled() {
		return enableESSNIPPRCQuery;		
	}
		
	private boolean isPathESSNIQueryEnabled() {
		return enableESSNIPathQuery;		
	}
	
	/**
	 * The global switch is checked before anything else, so with it off no client lookup happens.
	 * Only the first server location decides whether this counts as an ESSNI connection.
	 */
	private boolean isRelationshipsESSNI(DeviceServerMapping deviceServerMapping) {
		final String METHOD = "isRelationshipsESSNI";
		
		if (!enableESSNIQuery) {
			Log.debug(this, METHOD, "Enable ESSNI Query property set to false.");
			return false;
		}
		
		if (deviceServerMapping.getServerLocation()[0] == null) {
			Log.debug(this, METHOD, "Not an ESSNI connection.");
			return false;
		}
		
		List<HardwareClient> hardwareClients = essHwLayer.getHardwareClients(deviceServerMapping);
		
		if (hardwareClients.isEmpty()) {
			Log.error(this, METHOD, "No hardware clients found.");
			return false;
		}
		
		return true;
	}

	/**
	 * One connected client is enough to choose ESSNI. Failing that, ESSNI is refused if any given
	 * location differs, ignoring case, from any non-null mapped location. Otherwise the answer is
	 * true, even with no connected client.
	 */
	private boolean shouldUseESSNIAPI(DeviceServerMapping essniServerMapping, String[] serverLocations) {

		if (!isRelationshipsESSNI(essniServerMapping)) {
			return false;
		}
		
		if (essniServerMapping != null) {
			List<HardwareClient> hardwareClients = essHwLayer.getHardwareClients(essniServerMapping);

			for (HardwareClient hardwareclient : hardwareClients) {
				if (hardwareclient.isConnected())
					return true;
			}
		}
		
		//Check for multiple ESS Servers
		if (serverLocations != null) {
			for (String serverLocation : serverLocations) {
				if (serverLocation != null && essniServerMapping != null)
					for (String mapping : essniServerMapping.getServerLocation()) {
						if (mapping != null && !serverLocation.equalsIgnoreCase(mapping))
							return false;
					}
			}
		}
		
		return true;
	}

	/**
	 * Builds one id per volume number, all sharing the same box and logical subsystem, in input
	 * order. An empty volume array gives an empty result.
	 */
	private ESSVolumeIdentification[] getESSVolumeIdentifications(String boxName, int logicalSubsystem,
			int[] volumeID) {
		ESSVolumeIdentification[] essVolumeIdentifications = new ESSVolumeIdentification[volumeID.length];
		for (int i = 0; i < volumeID.length; i++) {
			ESSVolumeIdentification essVolumeId = new ESSVolumeIdentification(boxName, logicalSubsystem, volumeID[i]);
			essVolumeIdentifications[i] = essVolumeId;
		}
		return essVolumeIdentifications;
	}
	
	/**
	 * Only the name and a negative lss are rejected here. The volume number goes to the hardware
	 * layer unchecked.
	 */
	@Override
	public final CommandResult startWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "startWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.startWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult stopWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "stopWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.stopWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult resetWriteMonitor(String essName, int lss, int volume)
	{
		final String METHOD = "resetWriteMonitor";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.resetWriteMonitor(serverMapping, essName, lss, volume);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	/**
	 * Checks run in order: null name, null volumes, empty volumes, then negative lss. Only the
	 * first problem found is reported.
	 */
	@Override
	public final CommandResult setSoftFence(String essName, int lss, int[] volumes)
	{
		final String METHOD = "setSoftFence";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (volumes == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"volumes"});
		}
		if (volumes.length == 0)
		{
			return new CommandResult("IWNH1212E", new String[]{"volumes"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.setSoftFence(serverMapping, essName, lss, volumes);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}
	
	@Override
	public final CommandResult resetSoftFence(String essName, int lss, int[] volumes)
	{
		final String METHOD = "resetSoftFence";
		
		if (essName == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"essName"});
		}
		if (volumes == null)
		{
			return new CommandResult("IWNH1210E", new String[]{"volumes"});
		}
		if (volumes.length == 0)
		{
			return new CommandResult("IWNH1212E", new String[]{"volumes"});
		}
		if (lss < 0)
		{
			return new CommandResult("IWNH1210E", new String[]{"lss"});
		}
		
		String[] serverLocation = findESSLocation(essName);

		if (serverLocation == null)
		{
			return new CommandResult("IWNH1200E", new String[]{essName});
		}
		
		DeviceServerMapping serverMapping = new DeviceServerMapping(serverLocation, essName);
		CommandResult result = null;
		
		try
		{
			result = essHwLayer.resetSoftFence(serverMapping, essName, lss, volumes);
		}
		catch (Throwable ex)
		{
			HWLog.log.exception(this, METHOD, ex);
			return new CommandResult("IWNH1215E", new String[0]);
		}
		
		return result;
	}

	/**
	 * Forwards to the full overload with true as the final argument.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		return queryPPRCRelationships(sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
									  targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID,
									  true);
	}
	
	public RelationshipResult queryPPRCRelationships(boolean issueToSource, String sourceBoxName, int sourceLogicalSubsystem, int sourceSSID, int[] sourceVolumeID,
			String targetBoxName, int targetLogicalSubsystem, int targetSSID, int[] targetVolumeID)
	{
		return queryPPRCRelationships(issueToSource, sourceBoxName, sourceLogicalSubsystem, sourceSSID, sourceVolumeID,
									  targetBoxName, targetLogicalSubsystem, targetSSID, targetVolumeID,
									  true);
	}

	/**
	 * Forwards to the four-argument overload with true as the final argument.
	 */
	public RelationshipResult queryPPRCRelationships(String sourceBoxName, ESSVolumeIdentification[] sourceVolumes, ESSVolumeIdentification[] targetVolumes)
	{
		return queryPPRCRelationships(sourceBoxName, sourceVolumes, targetVolumes, true);
	}


}
