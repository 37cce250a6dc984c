package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIExtentPoolConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIResourceGroupConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.ci.NICpssddInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIOutstandingRequestTable;
import com.ibm.storage.ess.ni.agent.sfiserver.common.NIPabsByteOS;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53Result;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53ResultBuilder;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common.NISledRunnerInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.common.NISledRunnerKpipeInterface;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group.NISledRunnerQueryPerfGroupRequest;
import com.ibm.storage.ess.ni.agent.sfiserver.sledrunner.group.NISledRunnerQueryPerfGroupResponse;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIByteArrayServices;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckService;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NIPerformanceGroup;
import com.ibm.storage.ess.ni.application.resource.NIResourceGroup;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.ca.sestg.NISefcStorage;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NITimeoutServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIEscrow;
import com.ibm.storage.ess.ni.iou.NIEscrowFactory;
import com.ibm.storage.ess.ni.option.NICapacityUnitGBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryConfigActionsResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent
		implements NILogicalConfigurationService {

	private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);

	private NICpssddInterface ci;

	private NIOutstandingRequestTable ort;
	private NISystemEventAgent systemEventAgent;
	private static int id = 0;

	private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

	/**
	 * Asks the extent pool for its configuration actions between the two change times given.
	 */
	protected NIQueryConfigActionsResultImpl queryConfigActions(final NIExtentPoolID id, long lowestChangeTime,
			long largestChangeTime) throws NIServerException {

		NIExtentPoolConverter converter = new NIExtentPoolConverter();
		NIQueryConfigActionsResultImpl result = (NIQueryConfigActionsResultImpl) executeQueryAction(
				"IBM.EssSegmentPool", id, converter, "queryConfigurationActions",
				converter.toQueryConfigActionsAction(lowestChangeTime, largestChangeTime),
				NIQueryConfigActionsResultImpl.class);
		logger.debug_general("Retrieved config actions for extent pool (" + id + "): " + result.toString());

		return result;

	}

	@Override
	public NISefcStorageConfigResult[] deleteSefcStorage(NISefcStorage[] sefcStorages)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// One result per input, in input order. An empty input gives an empty array. A failed
		// delete does not stop the later ones.
		NISefcStorageConfigResult[] results = new NISefcStorageConfigResult[sefcStorages.length];
		for (int i = 0; i < sefcStorages.length; i++) {
			results[i] = NISefcStorageAgent.deleteSefcStorage(this, sefcStorages[i]);
		}

		return results;
	}

	@Override
	public NISefcStorageConfigResult[] deleteSefcStorage(NIExtentPoolID[] extentPoolIds)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// One result per extent pool, in input order. An empty input gives an empty array.
		NISefcStorageConfigResult[] results = new NISefcStorageConfigResult[extentPoolIds.length];
		for (int i = 0; i < extentPoolIds.length; i++) {
			results[i] = NISefcStorageAgent.deleteSefcStorage(this, extentPoolIds[i]);
		}

		return results;
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIESSID, boolean, int, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// The delegate runs only when the small extent check returns a non-null successful result.
		// Otherwise the check's own result is returned as is. The delegate then asks for GB.
		NIConfigQueryResult result = checkSmallExtent(essID);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(essID, returnFullDetails, returnAllocatedVolumes, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes,
			NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException,
			NIUnsupportedException, NIUnauthorizedServerException {
		return NISefcStorageAgent.getSefcStorage(this, essID, returnFullDetails, returnAllocatedVolumes, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIESSID, boolean, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIConfigQueryResult result = checkSmallExtent(essID);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(essID, returnFullDetails, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Defaults returnAllocatedVolumes to 1.
		return this.getSefcStorage(essID, returnFullDetails, 1, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIExtentPoolID[], boolean, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIConfigQueryResult result = checkSmallExtent(selectedIDs);
		if (result != null && result.isSuccessful()) {
			return this.getSefcStorage(selectedIDs, returnFullDetails, NICapacityUnitGBOption.OPTION);
		}
		return result;
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Defaults returnAllocatedVolumes to 1.
		return this.getSefcStorage(selectedIDs, returnFullDetails, 1, capUnit);
	}

	/**
	 * @deprecated Use {@link #getSefcStorage(NIExtentPoolID[], boolean, int, NICapacityUnitOption)} instead
	 */
	@Override
	@Deprecated
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			int returnAllocatedVolumes) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Deprecated form for clients without small extent support. It reads the pools first and
		// fails the whole query if any of them is a small extent pool.
		NIConfigQueryResult resultFromGetExtentPools = getExtentPools(selectedIDs);
		if (resultFromGetExtentPools.isSuccessful()) {
			List<NIExtentPool> temp = resultFromGetExtentPools.getResourceList();
			ArrayList<NIExtentPoolID> supportExtentPoolList = new ArrayList<>();

			for (NIExtentPool ep : temp) {
				// segment size flag 1 marks a small extent pool
				if (ep.getSegmentSizeFlags() == 1) {
					logger.warning("Small extent pool exist on the server, but the client does not"
							+ " support small extent functions.");
					return new NIConfigQueryResultImpl(new ArrayList<>(), false, -1099689428L);
				}
				supportExtentPoolList.add((NIExtentPoolID) ep.getID());
			}
			// On success, the caller's IDs are replaced by the IDs of the pools actually returned.
			selectedIDs = supportExtentPoolList.toArray(new NIExtentPoolID[supportExtentPoolList.size()]);
		} else {// get ext pool failed
			logger.warning("Extent pool query failed with result: " + resultFromGetExtentPools);
			logger.warning("Though extent pool filter failed, but still allow SEFC query" + " to proceed.");
		}
		return this.getSefcStorage(selectedIDs, returnFullDetails, returnAllocatedVolumes, NICapacityUnitGBOption.OPTION);
	}

	@Override
	public NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails,
			int returnAllocatedVolumes, NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		// Same filtering as the deprecated form, but small extent pools are kept.
		NIConfigQueryResult resultFromGetExtentPools = getExtentPools(selectedIDs);
		if (resultFromGetExtentPools.isSuccessful()) {
			List<NIExtentPool> temp = resultFromGetExtentPools.getResourceList();
			ArrayList<NIExtentPoolID> supportExtentPoolList = new ArrayList<>();

			for (NIExtentPool ep : temp) {
				supportExtentPoolList.add((NIExtentPoolID) ep.getID());
			}
			selectedIDs = supportExtentPoolList.toArray(new NIExtentPoolID[supportExtentPoolList.size()]);
		} else {// get ext pool failed
			logger.warning("Extent pool query failed with result: " + resultFromGetExtentPools);
			logger.warning("Though extent pool filter failed, but still allow SEFC query" + " to proceed.");
		}
		return NISefcStorageAgent.getSefcStorage(this, selectedIDs, returnFullDetails, returnAllocatedVolumes, capUnit);
	}

	/**
	 * Single summary request. The outstanding entry is stored before the request is sent, for the
	 * same reason as in the detailed query.
	 */
	private NIMcLogicalConfigQuery53Result mcQuery53SummaryInfo(NIESSID ussID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIEscrow ce = NIEscrowFactory.getRealIouEscrow(NIMcLogicalConfigQuery53Result.class);
		Integer ri = this.ort.getNIRequestID().generateRequestID();
		NIMcLogicalConfigQuery53ResultBuilder nibp = new NIMcLogicalConfigQuery53ResultBuilder(ussID);
		this.ort.storeOutstandingRequest(ri, ce, nibp, 120000L);
		byte[] ccw = createCCWforMicrocode53QuerySummaryInfo();
		NIPabsByteOS nps = new NIPabsByteOS(0xf7, ri);// Query Info
		// The mask turns a signed byte into 0..255, so a byte of -16 (0xF0) is passed as 240, not
		// -16.
		nps.addPabiArray(ccw, 1, ccw.length, (0xFF & (int) ccw[4]), (0xFF & (int) ccw[5]));
		this.ci.sendRequest(nps.toByteArray());
		nps.closeOS();
		return (NIMcLogicalConfigQuery53Result) ce.issueIou();
	}

	/**
	 * Returns an empty array without sending anything when no pools are left to query. Otherwise
	 * every pool's request goes out under one request ID and one escrow, so the caller gets a
	 * single result holding all pools, not one per pool.
	 */
	private NIMcLogicalConfigQuery53Result[] mcQuery53DetailedInfo(NIExtentPoolID[] epIDs, int detailLevel,
			NICapacityUnitOption capUnit)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIMcLogicalConfigQuery53Result[] result = new NIMcLogicalConfigQuery53Result[0];

		NIExtentPoolID[] extentPools = getExtentPoolsToQuery(epIDs);
		if (extentPools.length > 0) {
			NIEscrow ce = NIEscrowFactory.getRealIouEscrow(NIMcLogicalConfigQuery53Result.class);
			Integer ri = this.ort.getNIRequestID().generateRequestID();
			NIMcLogicalConfigQuery53ResultBuilder nibp = new NIMcLogicalConfigQuery53ResultBuilder(extentPools,
					detailLevel);

			// The builder is registered under the request ID before the first packet is sent, so a
			// reply that arrives at once still finds its entry in the outstanding request table.
			this.ort.storeOutstandingRequest(ri, ce, nibp, 120000L);
			byte[] ccw = null;
			int i = 0;
			byte uniqueId[] = new byte[16];
			while (i < extentPools.length) {
				NIPabsByteOS nps = new NIPabsByteOS(0xf7, ri, true);// Query Info
				ccw = createCCWforMicrocode53QueryDetailedInfo(extentPools[i], detailLevel);
				// The first 4 bytes of uniqueId carry the loop index. For example, the third pool
				// is tagged 2, which lets each reply be matched to the pool it answers. The array
				// is reused, so it must be written again on every pass.
				NIByteArrayServices.storeNumberIntoCCW(uniqueId, 0, 4, i);

				// Setting the low bit of ccw byte 9 asks for MB units. Any other capacity option
				// leaves the byte as built, which gives the default unit.
				if (capUnit.equals(NICapacityUnitMBOption.OPTION)) {
					ccw[9] |= 1;
				}

				nps.addPabiArray(ccw, 1, ccw.length, (0xFF & (int) ccw[4]), (0xFF & (int) ccw[5]), uniqueId);
				// i is advanced before the send, so the index stored in uniqueId above is still
				// the one for this packet.
				i++;
				this.ci.sendRequest(nps.toByteArray());
				nps.closeOS();
			}
			// Blocks until the builder has assembled every pool's reply or the 120000 timeout
			// given to the table runs out.
			NIMcLogicalConfigQuery53Result cr = (NIMcLogicalConfigQuery53Result) ce.issueIou();
			result = new NIMcLogicalConfigQuery53Result[] { cr };
		} else {
			logger.debug_general("Config >>> No Extent Pools owned by this lpar, returning 0 length array.");
		}
		return result;
	}

	@Override
	public NIConfigResult mergeExtentPool(NIExtentPoolID sourceID, NIExtentPoolID targetID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// The over-provisioning precheck runs before anything is sent. Any nonzero code is
		// returned as the failed result against the target pool.
		int rc = overprovisioningPrecheckService.precheckForMergeExtentPool(sourceID, targetID);
		if ( rc != 0 ) {
			return new NIConfigResultImpl(targetID, false, rc);
		}

		// failure codes after which the merge system event is still posted
		int[] systemEventList = { -1101917322, -1101917321, -1101917320, -1101909127, -1101905024, -1101905023,
				-1101905022, -1101905021, -1101905020, -1101905019, -1101905018, -1101905017, -1101896824,
				-1101896823, -1101896822, -1101896821, -1101896820 };
		String strPoolID = null;
		boolean postOperationSuccessMessageFlag = false;

		// The source pool's name is looked up before the merge action is sent. The target's name
		// is looked up only when the event is built.
		strPoolID = NISystemEventUtil.getPoolNameFromID(systemEventAgent, sourceID);
		NIExtentPoolConverter converter = new NIExtentPoolConverter();
		NIConfigResult result = executeAction("IBM.EssSegmentPool", targetID, converter, "reconfigurePools",
				converter.toMergeExtentPoolAction(sourceID, targetID));

		// The event is posted only when an event agent exists and events are enabled. It is posted
		// on success or on one of the listed failure codes.
		if (systemEventAgent != null) {
			if (!result.isSuccessful()) {
				for (int i = 0; i < systemEventList.length; i++) {
					if (systemEventList[i] == result.getCode()) {
						postOperationSuccessMessageFlag = true;
						break;
					}

				}
			}
			if (result.isSuccessful() || postOperationSuccessMessageFlag) {
				if (NISystemEventAgent.isSystemEventEnabled()) {
					NISystemEventImpl event = new NISystemEventImpl(229, 1,
							new Object[] { sourceID, targetID },
							new String[] { strPoolID,
									NISystemEventUtil.getPoolNameFromID(systemEventAgent, targetID) });
					systemEventAgent.enqueueSystemEvent(event);
				}
			}
		}

		return result;
	}

	@Override
	public NIConfigQueryResult getPerformanceGroups(NIESSID essID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NISledRunnerInterface sledRunnerInterface = NISledRunnerInterface
				.getSledRunnerInterface(NISledRunnerKpipeInterface.class);

		// Holding the lock on the shared interface keeps each request paired with its own response
		// when callers run concurrently.
		synchronized (sledRunnerInterface) {
			if (sledRunnerInterface.connect(true)) {
				try {
					NISledRunnerQueryPerfGroupRequest request = new NISledRunnerQueryPerfGroupRequest(essID);
					byte[] requestData = request.getRequestData();
					byte[] responseData = sledRunnerInterface.sendRequest(requestData);
					NISledRunnerQueryPerfGroupResponse response = new NISledRunnerQueryPerfGroupResponse(essID);

					response.resolve(responseData);
					// A response code of 0 means success. Any other code is returned with a null
					// resource list.
					if ( response.getCode() == 0 ) {
						ArrayList<NIPerformanceGroup> list = new ArrayList<NIPerformanceGroup>();
						list.addAll(Arrays.asList(response.getPerformanceGroups()));

						return new NIConfigQueryResultImpl(list, true, response.getCode());
					} else {
						return new NIConfigQueryResultImpl(null, false, response.getCode());
					}
				} catch (NITimeoutServerException e) {
					// The timeout code depends on whether this is server 0 or another server. The
					// connect failure below follows the same pattern.
					int error = NIAgentCache.CACHE.getServerNum() == 0 ? -1099497728 : -1099497727;
					return new NIConfigQueryResultImpl(null, false, error);
				}
			} else {
				int errorTarget = NIAgentCache.CACHE.getServerNum() == 0 ? -1099497726 : -1099497725;
				return new NIConfigQueryResultImpl(null, false, errorTarget);
			}
		}
	}

	@Override
	public NIConfigQueryResult getPerformanceGroups(NIPerformanceGroupID[] perfGrps)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {

		// A null or empty ID array fails at once with no query.
		if (perfGrps == null || perfGrps.length == 0) {
			return new NIConfigQueryResultImpl(null, false, -1099694077L);
		}

		// Only the first ID's ESS is queried, so all IDs are taken to belong to that ESS.
		NIConfigQueryResult ret = getPerformanceGroups(perfGrps[0].getESS());
		if (ret.isSuccessful()) {
			// Group numbers are compared as decimal strings, and duplicate IDs collapse into one
			// entry.
			HashSet<String> wantedPerfGrpIDs = new HashSet<String>();
			for (int i = 0; i < perfGrps.length; i++) {
				int id = perfGrps[i].getPerformanceGroupNumber();
				wantedPerfGrpIDs.add((id + ""));
			}
			// Unwanted groups are removed in place from the returned list. Groups that were asked
			// for but not found are simply absent.
			for (Iterator<NIPerformanceGroup> iter = ret.getResourceList().iterator(); iter.hasNext();) {
				NIPerformanceGroup perfGrp = iter.next();
				NIPerformanceGroupID perfGrpID = (NIPerformanceGroupID) perfGrp.getID();
				if (!wantedPerfGrpIDs.contains(perfGrpID.getPerformanceGroupNumber() + ""))
					iter.remove();
			}
		}
		return ret;
	}

	@Override
	public NIConfigResult[] cancelMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// The permission check covers every volume before any migration action is sent.
		checkVolumeTypeIsAllowed(vid, "cancelMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		// One action per volume, in input order. A failed result does not stop the remaining
		// volumes.
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "cancelVolumeMigration",
					converter.toCancelVolumeMigrationAction());
		}
		return results;
	}

	@Override
	public NIConfigResult[] pauseMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		checkVolumeTypeIsAllowed(vid, "pauseMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "pauseVolumeMigration",
					converter.toPauseVolumeMigrationAction());
		}
		return results;
	}
	
	@Override
	public NIConfigResult[] resumeMigration(NIVolumeID[] vid) throws NIUnavailableServerException,
			NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		checkVolumeTypeIsAllowed(vid, "resumeMigration", NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
				NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
				NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
		NIVolumeConverter converter = new NIVolumeConverter();
		NIConfigResult[] results = new NIConfigResult[vid.length];
		for (int i = 0; i < vid.length; i++) {
			results[i] = executeAction("IBM.EssLogicalVolume", vid[i], converter, "resumeVolumeMigration",
					converter.toResumeVolumeMigrationAction());
		}
		return results;
	}

	@Override
	public NIConfigCreatedResult createResourceGroup(NIResourceGroup resourceGroup)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		NIConfigCreatedResult result = executeCreate("IBM.EssResourceGroup", resourceGroup, converter);
		return result;
	}

	@Override
	public NIConfigResult[] deleteResourceGroups(NIResourceGroupID[] resourceGroups)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		NIConfigResult[] results = new NIConfigResult[resourceGroups.length];
		for (int i = 0; i < resourceGroups.length; i++) {
			results[i] = executeDelete("IBM.EssResourceGroup", resourceGroups[i], converter);
		}
		return results;
	}

	@Override
	public NIConfigQueryResult getResourceGroups(NIESSID ess)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
			NIUnauthorizedServerException {
		NIResourceGroupConverter converter = new NIResourceGroupConverter();
		NIConfigQueryResult result = executeQuery("IBM.EssResourceGroup", null, converter);
		return result;
	}
}
