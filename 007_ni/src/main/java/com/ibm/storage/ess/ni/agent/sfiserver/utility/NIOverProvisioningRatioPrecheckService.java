/*
 * Estimates, before a configuration change is applied, whether an extent pool's overprovisioning
 * ratio would go above the pool's threshold, and reports a status for each volume, rank or pool
 * involved. Each public precheck collects the current state through the shared logicConfAgent:
 * extent pools, ranks, arrays, the volumes on every LSS, and extent descriptors. It then adds or
 * removes the capacity the change would bring and passes the totals to one of the checkRatio
 * overloads. Those overloads compute ceil(volumeCap * 100 / freeCap) and compare the result with
 * the threshold. Statuses start at 0 and become -1099688094 when the ratio would be exceeded, or
 * -1099688095 when a query fails. A single instance, which holds only the agent, is handed out by
 * the static accessor.
 */
package com.ibm.storage.ess.ni.agent.sfiserver.utility;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.sfiserver.NILogicalConfigurationServiceAgent;
import com.ibm.storage.ess.ni.agent.sfiserver.NILparPeerCommandHandler;
import com.ibm.storage.ess.ni.application.resource.NIArray;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.resource.NILSS;
import com.ibm.storage.ess.ni.application.resource.NIRank;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIExtentDescriptorsResult;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRsControlsResult;
import com.ibm.storage.ess.ni.application.results.NIRealExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.ca.NIConfigurationAdvisor;
import com.ibm.storage.ess.ni.constants.NIConfigurationConstants;
import com.ibm.storage.ess.ni.converters.NIMiscConverter;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIArrayID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.option.config.NIExtentTypeFB;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockBase;
import com.ibm.storage.ess.ni.option.config.NIVolumeTypeFixedBlockMap;
import com.ibm.storage.ess.ni.resource.NIExtentPoolImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NIOverProvisioningRatioPrecheckService {

	private static final Logger logger = NILoggerFactory.getLogger(NIOverProvisioningRatioPrecheckService.class);
	/**
	 * Holds the single instance created by getOverProvisioningRatioPrecheckService; it is null
	 * until the first call.
	 */
	private static NIOverProvisioningRatioPrecheckService precheckService = null;
	/**
	 * Sentinel that the capacity helpers return when a rank, array or usage query fails; callers
	 * test for it before using a sum, because a plain -1 would otherwise be added into the
	 * capacity totals.
	 */
	private static final long INVALID_CAP = -1;
	/**
	 * Every query in this class goes through this agent; it is set once by the constructor and
	 * never replaced.
	 */
	private NILogicalConfigurationServiceAgent logicConfAgent;

	/**
	 * Creates the instance lazily; synchronized so that concurrent first calls create only one
	 * instance. On any later call the agent argument is not used and the existing instance is
	 * returned.
	 */
	public synchronized static NIOverProvisioningRatioPrecheckService getOverProvisioningRatioPrecheckService(NILogicalConfigurationServiceAgent logicConfAgent) {
		if (precheckService == null) {
			precheckService = new NIOverProvisioningRatioPrecheckService(logicConfAgent);
		}
		return precheckService;
	}

	private NIOverProvisioningRatioPrecheckService(NILogicalConfigurationServiceAgent logicConfAgent) {
		this.logicConfAgent = logicConfAgent;
	}

	/**
	 * Groups the requested volumes by extent pool and, for each pool with a positive threshold,
	 * adds their capacity and metadata extents to the pool's existing totals before checking the
	 * ratio. Volumes with no pool, aliases, and volumes in pools without a threshold keep the 0
	 * status that queryExtentDescrToCheck prefills.
	 */
	public NIOverProvisioningRatioPrecheckResult<NIVolume> precheckForCreateVolume(NIVolume[] requestedVolumes) {
		NIOverProvisioningRatioPrecheckResult<NIVolume> result = new NIOverProvisioningRatioPrecheckResult<NIVolume>();

		Map<NIExtentPoolID, NIExtentPool> poolsById = new HashMap<NIExtentPoolID, NIExtentPool>();
		Map<NIExtentPoolID, List<NIVolume>> volumesByPool = new HashMap<NIExtentPoolID, List<NIVolume>>();
		Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();
		Map<NIExtentPoolID, Long> metaExtsByPool = new HashMap<NIExtentPoolID, Long>();

		// Fills the four maps and prefills the result. An empty array means either nothing needs
		// checking or a query failed; in both cases the statuses are already set and the loop
		// below does nothing.
		NIExtentDescriptorsResult[] descrsToCheck = queryExtentDescrToCheck(requestedVolumes, volumesByPool, poolsById, volumeCapByPool, metaExtsByPool, result);

		for (NIExtentDescriptorsResult descrs : descrsToCheck) {
			NIExtentPoolID poolId = descrs.getExtentPoolID();
			List<NIVolume> volumes = volumesByPool.get(poolId);
			try {
				// A descriptor that reports failure is turned into the exception, so that every
				// volume of that pool ends in the shared failure branch.
				if (!descrs.isSuccessful()) {
					throw new NIServerException(2);
				}
				// The lookup cannot miss, because descriptors are only queried for pools that
				// getOpRatioEnabledExtentPools put into poolsById.
				NIExtentPool pool = poolsById.get(poolId);

				int ratio = pool.getPoolOpRatioThreshold();
				boolean isFB = pool.getExtentType() instanceof NIExtentTypeFB;
				int segmentSizeFlags = pool.getSegmentSizeFlags();
				long totalVolCap = 0;
				long newMetaExts = 0;
				// Unboxing is safe here: getTotalVolumeCapByPool seeded both maps with 0L for
				// every checked pool before adding existing volumes.
				long metaExts = metaExtsByPool.get(poolId);
				long volCap = volumeCapByPool.get(poolId);
				// FB capacities are in blocks and are converted to MiB; other volumes are added as
				// they are. Example for a non-FB volume of capacity 22260: ceil(22260 / 11130) + 1
				// = 3 new metadata extents.
				for (NIVolume v : volumes) {
					totalVolCap += convertVolumeCap(v.getCapacity(), isFB);
					newMetaExts += getNumOfMetadataExtsByVolumeCap(v.getCapacity(), isFB);
				}
				metaExts += newMetaExts;
				// Example: an FB pool with segment flags 64 and 130 metadata extents gives
				// ceil(130 / 64) * 1024 = 3072; with any other flags it gives 130 * 16 = 2080.
				long metaCap = convertToMetaCap(metaExts, segmentSizeFlags, isFB);
				// The checked volume capacity is the existing capacity of the pool plus the new
				// volumes; checkRatio keeps the larger of this metadata estimate and the capacity
				// already allocated on the pool.
				int precheckStatus = checkRatio(descrs, volCap + totalVolCap, metaCap, ratio);
				result.fillResult(volumes, precheckStatus);
			} catch (NIServerException e) {
				// One failed descriptor or exception marks every requested volume of that pool
				// with the failure status.
				result.fillResult(volumes, -1099688095);
			}
		}

		return result;
	}

	/**
	 * Compares each requested volume with its current state. A volume whose requested pool differs
	 * from its current pool is handled as a migration, and one whose requested capacity is larger
	 * than its capacity is handled as an expansion. When any migration is present, only the
	 * migrations are checked; expansions are checked only when there are no migrations.
	 */
	public NIOverProvisioningRatioPrecheckResult<NIVolume> precheckForModifyVolume(NIVolume[] requestedVolumes) {
		NIOverProvisioningRatioPrecheckResult<NIVolume> result = new NIOverProvisioningRatioPrecheckResult<NIVolume>();
		// Prefilled so that volumes that are neither migrated nor expanded report 0.
		result.fillResult(requestedVolumes, 0);

		List existingList = getCurrentVolumeList(requestedVolumes);
		// null from getCurrentVolumeList means the volume query failed, so every requested volume
		// gets the failure status.
		if (existingList == null) {
			result.fillResult(requestedVolumes, -1099688095);
			return result;
		} else if (existingList.size() == 0) {
			return result;
		}

		List migrateVolumes = new ArrayList();
		List expandVolumes = new ArrayList();
		for (int i = 0; i < existingList.size(); i++) {
			NIVolumeImpl existing = (NIVolumeImpl) existingList.get(i);
			// Aliases are skipped, consistent with the capacity totals, which also ignore aliases.
			if (!existing.isAlias()) {
				for (NIVolume requested : requestedVolumes) {
					// Each existing volume is matched against every request by compareTo, so a
					// request is found whatever order the query returns the volumes in.
					if (existing.compareTo(requested) == 0) {
						// A request with no extent pool means the volume stays where it is; it can
						// then only qualify as an expansion.
						if (requested.getExtentPool() != null && existing.getExtentPool().compareTo(requested.getExtentPool()) != 0) {
							migrateVolumes.add(requested);
						} else {
							// Both capacities are read from the requested object, not from the
							// queried volume.
							if (requested.getRequestedCapacity() > requested.getCapacity()) {
								expandVolumes.add(requested);
							}
						}
					}
				}
			}
		}

		if (migrateVolumes.size() > 0) {
			result.add(precheckForMigrateVolumes(migrateVolumes));
		} else if (expandVolumes.size() > 0) {
			result.add(precheckForExpandVolumes(expandVolumes));
		}

		return result;
	}

	/**
	 * The full capacity of each migrating volume is added to the target pool as if the volume were
	 * new; nothing is subtracted from the source pool.
	 */
	private NIOverProvisioningRatioPrecheckResult<NIVolume> precheckForMigrateVolumes(List migrateVolumes) {
		return precheckForCreateVolume((NIVolume[]) migrateVolumes.toArray(new NIVolume[migrateVolumes.size()]));
	}

	/**
	 * Like precheckForCreateVolume, but only the growth is added as volume capacity, and the
	 * metadata extents for the old capacity are replaced by those for the new one. Non-FB example,
	 * 11130 grown to 33390: growth is 22260; metadata extents go from ceil(1) + 1 = 2 to ceil(3) +
	 * 1 = 4, a net gain of 2.
	 */
	private NIOverProvisioningRatioPrecheckResult<NIVolume> precheckForExpandVolumes(List expandVolumes) {
		NIOverProvisioningRatioPrecheckResult<NIVolume> result = new NIOverProvisioningRatioPrecheckResult<NIVolume>();

		Map<NIExtentPoolID, NIExtentPool> poolsById = new HashMap<NIExtentPoolID, NIExtentPool>();
		Map<NIExtentPoolID, List<NIVolume>> volumesByPool = new HashMap<NIExtentPoolID, List<NIVolume>>();
		Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();
		Map<NIExtentPoolID, Long> metaExtsByPool = new HashMap<NIExtentPoolID, Long>();

		// Expansion volumes already exist, so their current capacity and metadata extents are part
		// of volumeCapByPool and metaExtsByPool; the loop below adjusts only the difference.
		NIExtentDescriptorsResult[] descrsToCheck = queryExtentDescrToCheck((NIVolume[]) expandVolumes.toArray(new NIVolume[expandVolumes.size()]), volumesByPool, poolsById,
				volumeCapByPool, metaExtsByPool, result);

		for (NIExtentDescriptorsResult descrs : descrsToCheck) {
			NIExtentPoolID poolId = descrs.getExtentPoolID();
			List<NIVolume> volumes = volumesByPool.get(poolId);
			try {
				if (!descrs.isSuccessful()) {
					throw new NIServerException(2);
				}
				NIExtentPool pool = poolsById.get(poolId);

				int ratio = pool.getPoolOpRatioThreshold();
				boolean isFB = pool.getExtentType() instanceof NIExtentTypeFB;
				int segmentSizeFlags = pool.getSegmentSizeFlags();

				long totalVolCap = 0;
				long metaExts = metaExtsByPool.get(poolId);
				long volCap = volumeCapByPool.get(poolId);
				for (NIVolume v : volumes) {
					totalVolCap += convertVolumeCap(v.getRequestedCapacity() - v.getCapacity(), isFB);
					metaExts -= getNumOfMetadataExtsByVolumeCap(v.getCapacity(), isFB);
					metaExts += getNumOfMetadataExtsByVolumeCap(v.getRequestedCapacity(), isFB);
				}
				long metaCap = convertToMetaCap(metaExts, segmentSizeFlags, isFB);
				int precheckStatus = checkRatio(descrs, volCap + totalVolCap, metaCap, ratio);
				result.fillResult(volumes, precheckStatus);
			} catch (NIServerException e) {
				result.fillResult(volumes, -1099688095);
			}
		}
		return result;
	}

	/**
	 * Checks ranks in configuration state 0. For each pool with a threshold, the unused capacity
	 * on those ranks is added to the pool's reserved capacity and the ratio is recomputed; every
	 * rank in that pool gets the pool's status.
	 */
	public NIOverProvisioningRatioPrecheckResult<NIRankID> precheckForReserveRank(NIRankID[] rankIds) {
		NIOverProvisioningRatioPrecheckResult<NIRankID> result = new NIOverProvisioningRatioPrecheckResult<NIRankID>();

		Map<NIExtentPoolID, NIExtentPool> poolsById = new HashMap<NIExtentPoolID, NIExtentPool>();
		Map<NIRankID, NIArrayID[]> arrayIdsByRank = new HashMap<NIRankID, NIArrayID[]>();
		Map<NIExtentPoolID, List<NIRank>> unassignedRanks = new HashMap<NIExtentPoolID, List<NIRank>>();
		Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();

		// Only ranks whose configuration state is 0 are grouped; other requested ranks keep the
		// prefilled 0.
		NIExtentDescriptorsResult[] descrsToCheck = queryExtentDescrToCheck(rankIds, new int[] { 0 }, unassignedRanks, arrayIdsByRank, poolsById,
				volumeCapByPool, result);
		if (descrsToCheck.length == 0) {
			return result;
		}

		for (NIExtentDescriptorsResult descrs : descrsToCheck) {
			NIExtentPoolID poolId = descrs.getExtentPoolID();
			List<NIRank> ranks = unassignedRanks.get(poolId);
			try {
				if (!descrs.isSuccessful()) {
					throw new NIServerException(2);
				}
				NIExtentPool pool = poolsById.get(poolId);

				int ratio = pool.getPoolOpRatioThreshold();
				long volCap = 0L;
				// Sums the unused extent capacity of each grouped rank; one failed usage query
				// makes the whole sum INVALID_CAP.
				long releaseCap = getReservedCapOnRanks(unassignedRanks.get(descrs.getExtentPoolID()));
				if (releaseCap == INVALID_CAP) {
					throw new NIServerException(2);
				}
				// releaseCap goes into the additionalReservedCap parameter, while the release and
				// restricted parameters are 0, so the real capacity is unchanged and only the
				// reserved figure grows.
				int precheckStatus = checkRatio(descrs, volumeCapByPool.get(poolId), 0L, 0L, releaseCap, ratio);
				for (NIRank r : unassignedRanks.get(poolId)) {
					result.putResult((NIRankID) r.getID(), precheckStatus);
				}
			} catch (NIServerException e) {
				// ranks is never null here, because a descriptor is only returned for pools that
				// have grouped ranks.
				for (NIRank r : ranks) {
					result.putResult((NIRankID) r.getID(), -1099688095);
				}
			}
		}

		return result;
	}

	/**
	 * Estimates the ratio of the pool that results from merging the source into the target, using
	 * the target's threshold and segment settings. Real, restricted, metadata and volume
	 * capacities of both pools are summed. Unused capacity on state-3 ranks of either pool, plus
	 * ET reserved space when the reservation mode is 2, is counted as reserved.
	 */
	public int precheckForMergeExtentPool(NIExtentPoolID poolSrcId, NIExtentPoolID poolTagId) {
		int ratio = 0;
		int precheckStatus = 0;
		long totalRealCap = 0;
		long volCap = 0;
		long metaCap = 0;
		long releaseCap = 0;
		long restrictedCap = 0;
		long metaExts = 0;

		try {
			NIExtentPoolID[] poolIds = new NIExtentPoolID[] { poolSrcId, poolTagId };

			NIConfigQueryResult rsQryRes = logicConfAgent.getExtentPools(poolIds);
			NIConfigQueryResult queryRes = logicConfAgent.getRanks(poolTagId.getESS());
			NIConfigQueryResult queryResArr = logicConfAgent.getArrays(poolTagId.getESS());

			// Any null, failed or empty query is treated as a failure of the whole precheck
			// through the catch block below.
			if (rsQryRes == null || !rsQryRes.isSuccessful() || rsQryRes.getResourceList() == null || queryRes == null || !queryRes.isSuccessful() || queryRes.getResourceList() == null
					|| queryResArr == null || !queryResArr.isSuccessful() || queryResArr.getResourceList() == null) {
				throw new NIServerException(2);
			} else if (rsQryRes.getResourceList().size() != 2) {
				return -1099688093;
			}

			Map<NIExtentPoolID, NIExtentPool> poolsById = new HashMap<NIExtentPoolID, NIExtentPool>();
			List<NIRank> ranksOnPoolTag = new ArrayList<NIRank>();
			List<NIRank> unassignedRanks = new ArrayList<NIRank>();
			List<NIArray> arraysOnPoolTag = new ArrayList<NIArray>();

			for (int i = 0; i < rsQryRes.getResourceList().size(); i++) {
				NIExtentPool ep = (NIExtentPool) rsQryRes.getResourceList().get(i);
				NIExtentPoolID tempID = (NIExtentPoolID) ep.getID();
				if (tempID.compareTo(poolTagId) == 0) {
					ratio = ep.getPoolOpRatioThreshold();
					// A target with no positive threshold needs no check, so the merge passes at
					// once.
					if (ratio <= 0) {
						return 0;
					}
					logger.debug_general("Overprovisioning ratio of the target extent pool: " + ratio);
				}
				poolsById.put(tempID, ep);

				// The rank and array scans run for each of the two pools, so the lists named for
				// the target also collect the ranks and arrays of the source pool.
				for (int j = 0; j < queryRes.getResourceList().size(); j++) {
					NIRank r = (NIRank) queryRes.getResourceList().get(j);
					if (ep.getID().compareTo(r.getExtentPoolID()) == 0) {
						ranksOnPoolTag.add(r);

						// Only state-3 ranks contribute their unused capacity to the reserved
						// figure.
						if (r.getConfigurationState() == 3) {
							unassignedRanks.add(r);
						}

						for (int k = 0; k < queryResArr.getResourceList().size(); k++) {
							NIArray arr = (NIArray) queryResArr.getResourceList().get(k);
							if (r.getID().compareTo(arr.getRankID()) == 0) {
								arraysOnPoolTag.add(arr);
							}
						}
					}
				}
			}

			NIExtentPool epTag = poolsById.get(poolTagId);
			boolean isFB = epTag.getExtentType() instanceof NIExtentTypeFB;
			int segmentSizeFlags = epTag.getSegmentSizeFlags();

			// An empty unassignedRanks list gives 0; INVALID_CAP means a usage query failed.
			long reservedCapOnRanks = getReservedCapOnRanks(unassignedRanks);
			if (reservedCapOnRanks == INVALID_CAP) {
				throw new NIServerException(2);
			}
			releaseCap += reservedCapOnRanks;
			logger.debug_general("Space on reserved ranks = " + releaseCap);

			long cfmcap = 0;
			// The ET reserved space of all arrays on both pools is counted only when the
			// reservation mode read from the ESS equals 2.
			if (getSpaceReservationMode(poolTagId.getESS()) == 2) {
				cfmcap = calETReservedSpace(arraysOnPoolTag, isFB);
			}
			logger.debug_general("Space reserved by ET = " + cfmcap);
			releaseCap += cfmcap;

			// The restricted total is rescaled below unless the source pool has no restricted
			// capacity, in which case the plain sum of both pools is kept.
			boolean isTotalRestrictedCapLessThanTotalRealCap = true;
			for (NIExtentPoolID poolId : poolIds) {
				NIExtentDescriptorsResult descrs = queryExtentDescriptors(poolId, false);

				if (descrs == null || !descrs.isSuccessful()) {
					throw new NIServerException(2);
				}

				NIRealExtentDescriptor red = descrs.getRealExtentDescriptor();
				// Descriptors are queried without the cache, one pool at a time, and their real,
				// restricted and metadata capacities are summed.
				totalRealCap += red.getTotalRealCapOfExtentPool();
				long poolReservedRestrictedCap = red.getRestrictedRealCapacity();
				if (poolReservedRestrictedCap == 0 && poolId.equals(poolSrcId)) {
					isTotalRestrictedCapLessThanTotalRealCap = false;
					logger.debug_general("Src does not have restricted cap.");
				}
				restrictedCap += poolReservedRestrictedCap;
				logger.debug_general("Restricted cap of a pool = " + poolReservedRestrictedCap);
				metaCap += red.getCapAllocatedRealExtsOnVRs();
			}
			logger.debug_general("Current meta data cap = " + metaCap);

			if (isTotalRestrictedCapLessThanTotalRealCap) {
				// Rounds the restricted share to a whole percent of the merged real capacity.
				// Example: total 1000 and restricted 255 give 100 - ceil(74.5) = 25, so
				// restrictedCap becomes 25 * 1000 / 100 = 250.
				int unrestrictedpct = 100 - (int) Math.ceil(100 * (totalRealCap - restrictedCap) / (double) totalRealCap);
				restrictedCap = unrestrictedpct * totalRealCap / 100;
			}

			Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();
			Map<NIExtentPoolID, Long> metaExtsByPool = new HashMap<NIExtentPoolID, Long>();
			// Fills both maps for the two pools; it returns the volumeCapByPool map itself, or
			// null when an LSS or volume query fails.
			Map<NIExtentPoolID, Long> volumeCapByPoolAfterMerging = getTotalVolumeCapByPool(poolIds, volumeCapByPool, metaExtsByPool);
			if (volumeCapByPoolAfterMerging == null) {
				throw new NIServerException(2);
			}
			for (NIExtentPoolID poolId : poolIds) {
				volCap += volumeCapByPoolAfterMerging.get(poolId);
				metaExts += metaExtsByPool.get(poolId);
			}
			logger.debug_general("Total meta data exts = " + metaExts);
			long estimatedMetaCap = convertToMetaCap(metaExts, segmentSizeFlags, isFB);
			// For FB pools the metadata capacity already allocated is kept when it is larger than
			// the estimate; for other pools the estimate is always used.
			if (metaCap > estimatedMetaCap && isFB) {
				estimatedMetaCap = metaCap;
			}
			metaCap = estimatedMetaCap;

		} catch (NIServerException e) {
			// Every failure inside the try block ends here with the single failure status.
			logger.throwable(e);
			return -1099688095;
		}

		// releaseCap is passed as the reserved capacity. Example: volumes 3000, real 2000,
		// restricted 200, reserved 300, metadata 100 give free 1600 and a ratio of ceil(187.5) =
		// 188, which fails a threshold of 150.
		precheckStatus = checkRatio(volCap, totalRealCap, restrictedCap, releaseCap, metaCap, ratio);

		return precheckStatus;
	}

	/**
	 * For every pool with a positive threshold, adds the ET reserved space of the pool's arrays to
	 * its reserved capacity and checks the ratio. Returns the first non-zero status, or 0.
	 * Exceptions from the three initial queries propagate to the caller.
	 */
	public int precheckForEnableETReservedSpace(NIESSID essId) throws NIServerException {
		NIConfigQueryResult essRes = logicConfAgent.getExtentPools(essId);
		NIConfigQueryResult rankQueryRes = logicConfAgent.getRanks(essId);
		NIConfigQueryResult arrayQueryRes = logicConfAgent.getArrays(essId);
		if (essRes == null || !essRes.isSuccessful() || essRes.getResourceList() == null || rankQueryRes == null || !rankQueryRes.isSuccessful() || rankQueryRes.getResourceList() == null
				|| arrayQueryRes == null || !arrayQueryRes.isSuccessful() || arrayQueryRes.getResourceList() == null) {
			return -1099688095;
		}

		Map<NIExtentPoolID, NIExtentPool> extentPoolMap = new HashMap<NIExtentPoolID, NIExtentPool>();
		Map<NIExtentPoolID, List<NIArray>> arrayMap = new HashMap<NIExtentPoolID, List<NIArray>>();
		for (int i = 0; i < essRes.getResourceList().size(); i++) {
			NIExtentPool extentPool = (NIExtentPool) essRes.getResourceList().get(i);
			NIExtentPoolID poolID = (NIExtentPoolID) extentPool.getID();
			// Pools without a threshold are left out of both maps and are never checked.
			if (extentPool.getPoolOpRatioThreshold() > 0) {
				extentPoolMap.put(poolID, extentPool);
				// Arrays are attached to a pool through their rank: a rank matching the pool, then
				// arrays whose rank ID matches that rank.
				for (int j = 0; j < rankQueryRes.getResourceList().size(); j++) {
					NIRank rank = (NIRank) rankQueryRes.getResourceList().get(j);
					if (extentPool.getID().compareTo(rank.getExtentPoolID()) == 0) {
						for (int k = 0; k < arrayQueryRes.getResourceList().size(); k++) {
							NIArray array = (NIArray) arrayQueryRes.getResourceList().get(k);
							if (rank.getID().compareTo(array.getRankID()) == 0) {
								List<NIArray> arrays = arrayMap.get(poolID);
								if (arrays == null) {
									arrays = new ArrayList<NIArray>();
									arrayMap.put(poolID, arrays);
								}
								arrays.add(array);
							}
						}
					}
				}
			}
		}
		// With no threshold-enabled pool there is nothing that could exceed its ratio.
		if (extentPoolMap.keySet().size() == 0) {
			return 0;
		}

		NIExtentPoolID[] extentPoolIDs = extentPoolMap.keySet().toArray(new NIExtentPoolID[extentPoolMap.keySet().size()]);
		// The metadata map is null, so only the volume capacity is totalled.
		Map<NIExtentPoolID, Long> totalVolumeCapByPool = getTotalVolumeCapByPool(extentPoolIDs, new HashMap<NIExtentPoolID, Long>(), null);
		if (totalVolumeCapByPool == null) {
			return -1099688095;
		}

		for (NIExtentPoolID poolId : extentPoolIDs) {
			try {
				NIExtentDescriptorsResult descriptorResult = queryExtentDescriptors(poolId, false);
				if (descriptorResult == null || !descriptorResult.isSuccessful()) {
					throw new NIServerException(2);
				}
				NIExtentPool extentPool = extentPoolMap.get(poolId);
				// A pool without ranks has no entry and gets null; calETReservedExtents treats
				// null as 0 extents.
				List<NIArray> arrays = arrayMap.get(poolId);
				int ratio = extentPool.getPoolOpRatioThreshold();
				boolean isFB = extentPool.getExtentType() instanceof NIExtentTypeFB;
				// Converts the estimated reserved extents with flags 64, which takes the 1024 or
				// 1113 MiB-per-extent branch of extentsToCap.
				long reservedCapAfterReserveRank = calETReservedSpace(arrays, isFB);
				logger.debug_general("Estimated ET Reserved Cap of " + poolId + " = " + reservedCapAfterReserveRank);
				int precheckStatus = checkRatio(descriptorResult, totalVolumeCapByPool.get(poolId), 0, 0, reservedCapAfterReserveRank, ratio);
				// Stops at the first pool that fails; pools later in the HashMap's iteration order
				// are not checked.
				if (precheckStatus != 0) {
					return precheckStatus;
				}
			} catch (NIServerException e) {
				return -1099688095;
			}
		}

		return 0;
	}

	/**
	 * Checks ranks in state 0 or 3. Their extents leave the pool, so they are passed as
	 * releaseCap, which lowers the real capacity and scales the restricted capacity down in
	 * proportion. The reserved estimate from getEstimateDecreasedReservedCapacity is also taken
	 * off the pool's reserved capacity.
	 */
	public NIOverProvisioningRatioPrecheckResult<NIRankID> precheckForUnassignRank(NIRankID[] rankIds) {
		NIOverProvisioningRatioPrecheckResult<NIRankID> result = new NIOverProvisioningRatioPrecheckResult<NIRankID>();

		Map<NIExtentPoolID, NIExtentPool> poolsById = new HashMap<NIExtentPoolID, NIExtentPool>();
		Map<NIRankID, NIArrayID[]> arrayIdsByRank = new HashMap<NIRankID, NIArrayID[]>();
		Map<NIExtentPoolID, List<NIRank>> assignedRanks = new HashMap<NIExtentPoolID, List<NIRank>>();
		Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();

		NIExtentDescriptorsResult[] descrsToCheck = queryExtentDescrToCheck(rankIds, new int[] { 0, 3 }, assignedRanks, arrayIdsByRank, poolsById, volumeCapByPool, result);

		if (descrsToCheck.length == 0) {
			return result;
		}

		for (NIExtentDescriptorsResult descrs : descrsToCheck) {
			NIExtentPoolID poolId = descrs.getExtentPoolID();
			List<NIRank> ranks = assignedRanks.get(poolId);
			try {
				if (!descrs.isSuccessful()) {
					throw new NIServerException(2);
				}
				NIExtentPool pool = poolsById.get(poolId);

				int ratio = pool.getPoolOpRatioThreshold();
				int ss = pool.getSegmentSizeFlags();
				boolean isFB = pool.getExtentType() instanceof NIExtentTypeFB;

				// calculate the capacity of the extents on the ranks
				long releaseCap = 0;
				long originalReservedCap = 0;
				List<NIRank> ranksInPool = assignedRanks.get(poolId);
				for (NIRank rank : ranksInPool) {
					// Example: a FB rank with 100 extents and segment flags 1 releases 100 * 16 =
					// 1600; with other flags it releases 102400.
					releaseCap += extentsToCap(rank.getNumExtents(), ss, isFB);
				}

				// Combines the unused capacity of state-3 ranks with, in reservation mode 2, the
				// drop in ET reserved space; any failed query or mode -1 yields INVALID_CAP.
				long newReservedCap = getEstimateDecreasedReservedCapacity(poolId, assignedRanks.get(poolId), getSpaceReservationMode(poolId.getESS()), ss, isFB);
				if (newReservedCap == INVALID_CAP) {
					throw new NIServerException(2);
				}
				// originalReservedCap starts at 0, so this passes the negated estimate, and
				// checkRatio lowers the reserved figure by that amount.
				originalReservedCap -= newReservedCap;
				int precheckStatus = checkRatio(descrs, volumeCapByPool.get(poolId), releaseCap, 0, originalReservedCap, ratio);
				for (NIRank r : assignedRanks.get(poolId)) {
					result.putResult((NIRankID) r.getID(), precheckStatus);
				}
			} catch (NIServerException e) {
				// Every rank of the pool gets the failure status, including when
				// getSpaceReservationMode throws.
				logger.throwable(e);
				for (NIRank r : ranks) {
					result.putResult((NIRankID) r.getID(), -1099688095);
				}
			}
		}

		return result;
	}

	/**
	 * Checks pools where the request sets the extent limit, enables it, or sets a positive
	 * threshold. The current pool is queried, the requested values are overlaid on the queried
	 * object, and the ratio is then evaluated either with the new restricted capacity or by
	 * comparing the new threshold with the current ratio.
	 */
	public NIOverProvisioningRatioPrecheckResult<NIExtentPoolID> precheckForModifyExtentPool(NIExtentPool[] requestedPools) {
		NIOverProvisioningRatioPrecheckResult<NIExtentPoolID> result = new NIOverProvisioningRatioPrecheckResult<NIExtentPoolID>();

		Set<NIExtentPoolID> unrestrictedOrAlwaysEnabledExtentPools = new HashSet<NIExtentPoolID>();
		Map<NIExtentPoolID, NIExtentPool> poolsReferenced = new HashMap<NIExtentPoolID, NIExtentPool>();

		for (int i = 0; i < requestedPools.length; i++) {
			NIExtentPoolID poolId = (NIExtentPoolID) requestedPools[i].getID();
			// Every requested pool starts at 0, so pools that are never checked report success.
			result.putResult(poolId, 0);
			NIExtentPoolImpl pool = (NIExtentPoolImpl) requestedPools[i];
			// && binds tighter than ||, so setting the extent limit alone is enough, while the
			// enable flag and the threshold count only with their values true or positive.
			if (pool.getSetMethods().contains("setExtentLimit")
					|| pool.getSetMethods().contains("setExtentLimitEnabled") && pool.isExtentLimitEnabled()
					|| pool.getSetMethods().contains("setPoolOpRatioThreshold") && pool.getPoolOpRatioThreshold() > 0) {
				unrestrictedOrAlwaysEnabledExtentPools.add(poolId);
			}
		}
		if (unrestrictedOrAlwaysEnabledExtentPools.size() == 0) {
			return result;
		}

		NIExtentPoolID[] poolToCheckIds = unrestrictedOrAlwaysEnabledExtentPools.toArray(new NIExtentPoolID[unrestrictedOrAlwaysEnabledExtentPools.size()]);

		try {
			NIConfigQueryResult poolQueryResult = logicConfAgent.getExtentPools(poolToCheckIds);
			if (poolQueryResult == null || !poolQueryResult.isSuccessful() || poolQueryResult.getResourceList() == null) {
				throw new NIServerException(2);
			}

			for (int i = 0; i < poolQueryResult.getResourceList().size(); i++) {
				NIExtentPoolImpl tempPool = (NIExtentPoolImpl) poolQueryResult.getResourceList().get(i);
				for (int j = 0; j < requestedPools.length; j++) {
					NIExtentPoolImpl inputPool = (NIExtentPoolImpl) requestedPools[j];
					if (tempPool.getID().compareTo(inputPool.getID()) == 0) {
						// A pool that has no threshold now and is not given one by this request
						// drops out of the check.
						if (tempPool.getPoolOpRatioThreshold() == 0 && !inputPool.getSetMethods().contains("setPoolOpRatioThreshold")) {
							unrestrictedOrAlwaysEnabledExtentPools.remove(tempPool.getID());
							continue;
						}

						// Only fields the request actually set, according to getSetMethods, are
						// copied onto the queried pool, so the other values stay as they are
						// currently configured.
						if (inputPool.isExtentLimitEnabled() && inputPool.getSetMethods().contains("setExtentLimitEnabled")) {
							tempPool.setExtentLimitEnabled(true);
						}

						if (inputPool.getSetMethods().contains("setExtentLimit")) {
							tempPool.setExtentLimit(inputPool.getExtentLimit());
						}

						if (inputPool.getSetMethods().contains("setPoolOpRatioThreshold")) {
							tempPool.setPoolOpRatioThreshold(inputPool.getPoolOpRatioThreshold());
						}
						poolsReferenced.put(tempPool.getID(), tempPool);
					}
				}
			}
		} catch (Exception e) {
			logger.throwable(e);
			result.fillResult(poolToCheckIds, -1099688095);
			return result;
		}

		// Rebuilt because pools may have been removed from the set in the loop above.
		poolToCheckIds = unrestrictedOrAlwaysEnabledExtentPools.toArray(new NIExtentPoolID[unrestrictedOrAlwaysEnabledExtentPools.size()]);
		for (NIExtentPoolID poolId : poolToCheckIds) {
			try {
				// Unlike the other prechecks, this query allows cached descriptors.
				NIExtentDescriptorsResult descrs = queryExtentDescriptors(poolId, true);
				NIExtentPoolImpl ep = (NIExtentPoolImpl) poolsReferenced.get(poolId);
				// A failed descriptor query is tolerated only when the system has no ranks at all;
				// a null descriptor or rank list ends in the catch below.
				if (!descrs.isSuccessful()) {
					NIConfigQueryResult rqRes = logicConfAgent.getRanks(ep.getID().getESS());
					if (rqRes.getResourceList().size() != 0) {
						logger.debug_general("Query to DA failed and we have ranks, fail the operation");
						throw new NIServerException(2);
					} else {
						logger.debug_general("No Ranks on the system, return success");
						result.putResult(poolId, 0);
						continue;
					}
				}
				NIRealExtentDescriptor rd = descrs.getRealExtentDescriptor();

				int ratio = ep.getPoolOpRatioThreshold();
				// A change to the extent limit or its enable flag alters restricted capacity, so
				// the full ratio is recomputed; a threshold-only change compares against the ratio
				// the pool already has.
				if (ep.getSetMethods().contains("setExtentLimit")
						|| ep.getSetMethods().contains("setExtentLimitEnabled")) {
					long totalRealCap = rd.getTotalRealCapOfExtentPool();
					long restrictedCap = rd.getRestrictedRealCapacity();
					if (ep.isExtentLimitEnabled()) {
						// When the limit is enabled, the part of real capacity above the extent
						// limit is treated as restricted; otherwise the descriptor's current
						// restricted capacity is used.
						restrictedCap = Math.round((1 - ep.getExtentLimit()) * totalRealCap);
					}
					int precheckStatus = checkRatio(descrs.getVolumeCap(), totalRealCap, restrictedCap, rd.getReservedRealCapacity(), rd.getCapAllocatedRealExtsOnVRs(), ratio);
					result.putResult(poolId, precheckStatus);
				} else {
					// The current ratio times 100 is compared with the threshold, so a current
					// ratio of 2 fails a new threshold of 150.
					if (ratio < descrs.getPoolOpRatio() * 100) {
						result.putResult(poolId, -1099688094);
					} else {
						result.putResult(poolId, 0);
					}
				}
			} catch (Exception e) {
				logger.throwable(e);
				result.putResult(poolId, -1099688095);
			}
		}

		return result;
	}

	/**
	 * Sums the unused capacity of each rank; an empty list gives 0, and the first failed rank
	 * returns INVALID_CAP without adding the rest.
	 */
	private long getReservedCapOnRanks(List<NIRank> rank) {
		long cap = 0;
		for (NIRank r : rank) {
			long c = getUnusedCapacityOnRank(r);
			if (c == INVALID_CAP) {
				return INVALID_CAP;
			} else {
				cap += c;
			}
		}
		return cap;
	}

	/**
	 * Shared setup for the volume prechecks. It fills volumesByPool, poolsById, volumeCapByPool
	 * and metaExtsByPool, sets statuses on failure, and returns the descriptors of the pools that
	 * have a threshold.
	 */
	private NIExtentDescriptorsResult[] queryExtentDescrToCheck(NIVolume[] requestedVolumes, Map<NIExtentPoolID, List<NIVolume>> volumesByPool, Map<NIExtentPoolID, NIExtentPool> poolsById,
			Map<NIExtentPoolID, Long> volumeCapByPool, Map<NIExtentPoolID, Long> metaExtsByPool, NIOverProvisioningRatioPrecheckResult<NIVolume> result) {

		// Prefills with 0 so that every volume outside a checked pool reports success.
		result.fillResult(requestedVolumes, 0);
		// group the volumes by extent pool id
		for (NIVolume vol : requestedVolumes) {
			NIExtentPoolID epId = vol.getExtentPool();
			// Volumes with no pool and aliases are not grouped, so they are never checked.
			if (epId != null && !vol.isAlias()) {
				List<NIVolume> l = volumesByPool.get(epId);
				if (l == null) {
					l = new ArrayList<NIVolume>();
					volumesByPool.put(epId, l);
				}
				l.add(vol);
			}
		}
		if (volumesByPool.size() == 0) {
			return new NIExtentDescriptorsResult[0];
		}

		// get the extent pools that have an overprovisioning ratio threshold
		NIExtentPoolID[] extentPoolIds = volumesByPool.keySet().toArray(new NIExtentPoolID[volumesByPool.keySet().size()]);

		// Returns poolsById itself after adding only the pools with a positive threshold, so
		// poolsToBeChecked and poolsById are the same map.
		Map<NIExtentPoolID, NIExtentPool> poolsToBeChecked = getOpRatioEnabledExtentPools(extentPoolIds, poolsById);
		if (poolsToBeChecked == null) {
			result.fillResult(requestedVolumes, -1099688095);
			return new NIExtentDescriptorsResult[0];
		} else if (poolsToBeChecked.size() == 0) {
			return new NIExtentDescriptorsResult[0];
		}

		NIExtentDescriptorsResult[] descrs = new NIExtentDescriptorsResult[0];

		extentPoolIds = poolsToBeChecked.keySet().toArray(new NIExtentPoolID[poolsToBeChecked.keySet().size()]);

		// Seeds both totals with 0 for each checked pool and then adds the existing volumes; null
		// means an LSS or volume query failed.
		if (getTotalVolumeCapByPool(extentPoolIds, volumeCapByPool, metaExtsByPool) == null) {
			result.fillResult(requestedVolumes, -1099688095);
			return new NIExtentDescriptorsResult[0];
		}

		try {
			// One batched uncached query for all checked pools; if it throws, only the volumes of
			// those pools are marked as failed.
			descrs = logicConfAgent.queryExtentDescriptors(extentPoolIds, NICapacityUnitMBOption.OPTION, false);
		} catch (NIServerException e) {
			for (NIExtentPoolID epId : extentPoolIds) {
				result.fillResult(volumesByPool.get(epId), -1099688095);
			}
			return new NIExtentDescriptorsResult[0];
		}
		return descrs;
	}

	/**
	 * Shared setup for the rank prechecks. It keeps ranks whose configuration state is in
	 * matchedRankStates, groups them by pool, totals volume capacity for pools with a threshold,
	 * and returns one descriptor per such pool.
	 */
	private NIExtentDescriptorsResult[] queryExtentDescrToCheck(NIRankID[] rankIds, int[] matchedRankStates, Map<NIExtentPoolID, List<NIRank>> rankByPool, Map<NIRankID, NIArrayID[]> arrayIdsByRank,
			Map<NIExtentPoolID, NIExtentPool> poolsById, Map<NIExtentPoolID, Long> volumeCapByPool, NIOverProvisioningRatioPrecheckResult<NIRankID> result) {

		result.fillResult(rankIds, 0);
		int status = 0;
		NIConfigQueryResult rankQueryRes = null;
		try {
			rankQueryRes = logicConfAgent.getRanks(rankIds);
		} catch (NIServerException e) {
			status = -1099688095;
		}
		if (status != 0 || rankQueryRes == null || !rankQueryRes.isSuccessful() || rankQueryRes.getResourceList() == null) {
			result.fillResult(rankIds, -1099688095);
			return new NIExtentDescriptorsResult[0];
		}

		for (int i = 0; i < rankQueryRes.getResourceList().size(); i++) {
			NIRank r = (NIRank) rankQueryRes.getResourceList().get(i);
			int rankConfigState = r.getConfigurationState();
			int j = 0;
			// When no state matches, the loop runs to the end and j equals the array length, which
			// the next test uses to skip the rank.
			for (j = 0; j < matchedRankStates.length; j++) {
				if (rankConfigState == matchedRankStates[j]) {
					break;
				}
			}
			if (j >= matchedRankStates.length) {
				continue;
			}
			NIRankID rankId = (NIRankID) r.getID();
			NIArrayID[] arrayIds = r.getArrayIDs();
			NIExtentPoolID epId = r.getExtentPoolID();
			List<NIRank> ranks = rankByPool.get(epId);
			if (ranks == null) {
				ranks = new ArrayList<NIRank>();
				rankByPool.put(epId, ranks);
			}
			ranks.add(r);
			arrayIdsByRank.put(rankId, arrayIds);
		}
		if (rankByPool.keySet().size() == 0) {
			return new NIExtentDescriptorsResult[0];
		}

		// get the extent pools that have an overprovisioning ratio threshold
		NIExtentPoolID[] extentPoolIds = rankByPool.keySet().toArray(new NIExtentPoolID[rankByPool.keySet().size()]);
		// Failures in this block mark the ranks of every pool in extentPoolIds, which is the
		// narrowed list once it has been reassigned below.
		try {
			Map<NIExtentPoolID, NIExtentPool> poolsToBeChecked = getOpRatioEnabledExtentPools(extentPoolIds, poolsById);
			if (poolsToBeChecked == null) {
				throw new NIServerException(2);
			} else if (poolsToBeChecked.size() == 0) {
				return new NIExtentDescriptorsResult[0];
			}
			extentPoolIds = poolsToBeChecked.keySet().toArray(new NIExtentPoolID[poolsToBeChecked.keySet().size()]);

			if (getTotalVolumeCapByPool(extentPoolIds, volumeCapByPool, null) == null) {
				throw new NIServerException(2);
			}

			NIExtentDescriptorsResult tmpDescr = null;
			List descrsToCheckList = new ArrayList();
			// Each pool is queried separately so that it can fall back to the peer LPAR; a pool
			// with no descriptor has its ranks marked as failed and is left out of the returned
			// array.
			for (NIExtentPoolID epId : poolsToBeChecked.keySet()) {
				tmpDescr = queryExtentDescriptors(epId, false);
				if (tmpDescr != null) {
					descrsToCheckList.add(tmpDescr);
				} else {
					List<NIRank> ranks = rankByPool.get(epId);
					for (NIRank r : ranks) {
						result.putResult((NIRankID) r.getID(), -1099688095);
					}
				}
			}

			return (NIExtentDescriptorsResult[]) descrsToCheckList.toArray(new NIExtentDescriptorsResult[descrsToCheckList.size()]);
		} catch (NIServerException e) {
			for (NIExtentPoolID epId : extentPoolIds) {
				List<NIRank> ranks = rankByPool.get(epId);
				for (NIRank r : ranks) {
					result.putResult((NIRankID) r.getID(), -1099688095);
				}
			}
			return new NIExtentDescriptorsResult[0];
		}
	}

	/**
	 * Queries one pool's descriptors from the local agent and, when that returns null or nothing,
	 * runs the same service method in the peer LPAR. Any exception is logged and null is returned;
	 * otherwise the first descriptor is returned.
	 */
	private NIExtentDescriptorsResult queryExtentDescriptors(NIExtentPoolID epId, boolean useCache) {
		NIExtentDescriptorsResult descr = null;
		try {
			NIExtentDescriptorsResult[] descrs = logicConfAgent.queryExtentDescriptors(new NIExtentPoolID[] { epId }, NICapacityUnitMBOption.OPTION, useCache);
			if (descrs == null || descrs.length == 0) {
				descrs = (NIExtentDescriptorsResult[]) NILparPeerCommandHandler.getInstanceOf().execCommandInPeerLpar(NILogicalConfigurationService.class, "queryExtentDescriptors",
						new Class[] { NIExtentPoolID[].class, NICapacityUnitOption.class, boolean.class }, new Object[] { new NIExtentPoolID[] { epId }, NICapacityUnitMBOption.OPTION, useCache });
			}
			if (descrs != null && descrs.length > 0) {
				descr = descrs[0];
			}
		} catch (Exception e) {
			logger.throwable(e);
		}
		return descr;
	}

	/**
	 * Converts a metadata extent count to capacity. With flags 64, extents are grouped in 64s (FB)
	 * or 53s (non-FB), rounded up, and multiplied by 1024 or 1113; otherwise each extent counts 16
	 * or 21. Non-FB example with flags 64: 100 extents give ceil(100 / 53) * 1113 = 2226.
	 */
	private long convertToMetaCap(long metaexts, int ss, boolean isFB) {
		long metaCap = 0;
		if (isFB) {
			if (ss == 64) {
				metaCap = (long) (Math.ceil(metaexts / 64.0) * 1024);
			} else {
				metaCap = metaexts * 16;
			}
		} else {
			if (ss == 64) {
				metaCap = (long) (Math.ceil(metaexts / 53.0) * 1113);
			} else {
				metaCap = metaexts * 21;
			}
		}
		return metaCap;
	}

	private long getNumOfMetadataExtsByVolumeCap(long cap, boolean isFB) {
		long metaExts = 0;
		if (isFB) {
			// one meta data extent per 10 GiB of volume capacity (in 512-byte blocks), plus one
			metaExts = (long) (Math.ceil(cap * 512L / (10D * NIConfigurationConstants.BYTES_IN_ONE_GB_BIN)) + 1);
		} else {
			// Non-FB example: 11131 gives ceil(1.0001) + 1 = 3 extents, while 11130 gives 2.
			metaExts = (long) (Math.ceil(cap / 11130D) + 1);
		}
		return metaExts;
	}

	/**
	 * Single-pool form for outside callers; it returns -1 when a query fails instead of null.
	 */
	public long getTotalVolumeCapByPool(NIExtentPoolID poolId) {
		NIExtentPoolID[] poolIds = new NIExtentPoolID[] { poolId };
		Map<NIExtentPoolID, Long> volumeCapByPool = new HashMap<NIExtentPoolID, Long>();
		volumeCapByPool = getTotalVolumeCapByPool(poolIds, volumeCapByPool, null);
		if (volumeCapByPool == null) {
			return -1;
		}
		return volumeCapByPool.get(poolId);
	}

	/**
	 * Totals the volume capacity, and optionally the metadata extents, of the given pools by
	 * scanning every volume on every LSS of the first ID's ESS. It expects at least one ID and
	 * returns the map it was given, or null on failure. Both maps are first reset to 0 for each
	 * ID.
	 */
	private Map<NIExtentPoolID, Long> getTotalVolumeCapByPool(NIExtentPoolID[] extentPoolIDs, Map<NIExtentPoolID, Long> volumeCapByExtentPoolId, Map<NIExtentPoolID, Long> metaExtsByPool) {
		try {
			for (NIExtentPoolID id : extentPoolIDs) {
				volumeCapByExtentPoolId.put(id, 0L);
				if (metaExtsByPool != null) {
					metaExtsByPool.put(id, 0L);
				}
			}

			NIConfigQueryResult lssCfgRes = logicConfAgent.getLogicalSubsystems(extentPoolIDs[0].getESS());
			if (lssCfgRes == null || !lssCfgRes.isSuccessful() || lssCfgRes.getResourceList() == null) {
				return null;
			}
			Iterator lss_iter = lssCfgRes.getResourceList().iterator();
			while (lss_iter.hasNext()) {
				NILSS lss = (NILSS) lss_iter.next();
				NIConfigQueryResult rsQry = logicConfAgent.getVolumes((NILSSID) lss.getID());
				if (rsQry == null || !rsQry.isSuccessful() || rsQry.getResourceList() == null) {
					return null;
				}
				Iterator volumeIter = rsQry.getResourceList().iterator();
				while (volumeIter.hasNext()) {
					NIVolume vol = (NIVolume) volumeIter.next();
					for (NIExtentPoolID extentPoolID : extentPoolIDs) {
						if (!vol.isAlias() && extentPoolID.compareTo(vol.getExtentPool()) == 0) {
							// FB is decided from the volume type here, not from the pool's extent
							// type, so the capacity is converted from blocks for FB volumes.
							boolean isFB = vol.getVolumeType() instanceof NIVolumeTypeFixedBlockBase || vol.getVolumeType() instanceof NIVolumeTypeFixedBlockMap;
							long volCap = vol.getCapacity();
							long totalCap = volumeCapByExtentPoolId.get(extentPoolID) + convertVolumeCap(volCap, isFB);
							volumeCapByExtentPoolId.put(extentPoolID, totalCap);
							if (metaExtsByPool != null) {
								totalCap = metaExtsByPool.get(extentPoolID) + getNumOfMetadataExtsByVolumeCap(volCap, isFB);
								metaExtsByPool.put(extentPoolID, totalCap);
							}
							// A volume belongs to one pool, so once it is counted the remaining
							// IDs are not checked.
							break;
						}
					}
				}
			}
			return volumeCapByExtentPoolId;
		} catch (NIServerException e) {
			logger.throwable(e);
			return null;
		}
	}

	/**
	 * Returns the queried volumes for the requested IDs, or null when the query throws or fails;
	 * the list may hold fewer volumes than were requested.
	 */
	private List getCurrentVolumeList(NIVolume[] requestedVolumes) {
		NIVolumeID[] volIds = new NIVolumeID[requestedVolumes.length];
		for (int i = 0; i < requestedVolumes.length; i++) {
			volIds[i] = (NIVolumeID) requestedVolumes[i].getID();
		}
		NIConfigQueryResult rsQryRes = null;
		try {
			rsQryRes = logicConfAgent.getVolumes(volIds);
		} catch (NIServerException e) {
			return null;
		}
		if (rsQryRes == null || !rsQryRes.isSuccessful() || rsQryRes.getResourceList() == null) {
			return null;
		}

		return rsQryRes.getResourceList();
	}

	/**
	 * FB capacities are given in blocks and converted to MiB through NIConfigurationAdvisor; other
	 * capacities are already in the unit used here.
	 */
	private long convertVolumeCap(long cap, boolean isFB) {
		if (!isFB) {
			return cap;
		} else {
			return NIConfigurationAdvisor.convertBlocksToMiB(cap);
		}
	}

	/**
	 * Turns an extent count into capacity: flags 1 give 16 (FB) or 21 (non-FB) per extent, and any
	 * other flags give 1024 or 1113. Example: 10 FB extents with flags 1 give 160.
	 */
	private long extentsToCap(long numExts, int segmentSizeFlags, boolean isFixedBlock) {
		long cap = 0L;
		if (isFixedBlock) {
			if (segmentSizeFlags == 1) {
				cap = numExts * 16L;
			} else {
				cap = numExts * 1024L;
			}
		} else {
			if (segmentSizeFlags == 1) {
				cap = numExts * 21L;
			} else {
				cap = numExts * 1113L;
			}
		}
		return cap;
	}

	/**
	 * Queries the given pools and adds those with a positive threshold to poolsById, returning
	 * that same map; null means the query threw or failed.
	 */
	private Map<NIExtentPoolID, NIExtentPool> getOpRatioEnabledExtentPools(NIExtentPoolID[] ids, Map<NIExtentPoolID, NIExtentPool> poolsById) {
		NIConfigQueryResult queryResult = null;
		try {
			queryResult = logicConfAgent.getExtentPools(ids);
		} catch (NIServerException e) {
			return null;
		}
		if (queryResult == null || !queryResult.isSuccessful() || queryResult.getResourceList() == null) {
			return null;
		}

		for (int i = 0; i < queryResult.getResourceList().size(); i++) {
			NIExtentPool ep = (NIExtentPool) queryResult.getResourceList().get(i);
			if (ep.getPoolOpRatioThreshold() > 0) {
				poolsById.put((NIExtentPoolID) ep.getID(), ep);
			}
		}

		return poolsById;
	}

	/**
	 * Reads the rsETSpaceReservation control for the ESS and converts it; a result that is
	 * unsuccessful or of another type throws, and callers compare the mode with 2 or -1.
	 */
	private int getSpaceReservationMode(NIESSID essId) throws NIServerException {
		NIResult ret = logicConfAgent.getRsControlsByName(essId, "getRsControls", "rsETSpaceReservation");
		int et_mode;
		if (ret instanceof NIQueryRsControlsResult && ret.isSuccessful()) {
			NIQueryRsControlsResult rsResult = (NIQueryRsControlsResult) ret;
			et_mode = NIMiscConverter.toNiSpaceReservation(rsResult.getRsControlValue());
		} else {
			throw new NIServerException(2);
		}
		return et_mode;
	}

	/**
	 * Adds the unused capacity of state-3 ranks (state-0 ranks add nothing) to, in mode 2, the
	 * drop in ET reserved space once these ranks' arrays are left out. In mode -1 the whole
	 * estimate becomes INVALID_CAP.
	 */
	private long getEstimateDecreasedReservedCapacity(NIExtentPoolID epId, List ranks, int et_mode, int segmentSizeFlags, boolean isFB) throws NIServerException {
		long reservedCap = 0;
		long tempReservedCap = 0;
		Set rankIdSet = new HashSet();
		Iterator iter = ranks.iterator();
		while (iter.hasNext()) {
			NIRank rank = (NIRank) iter.next();
			if (rank.getConfigurationState() == 0) {
				tempReservedCap = 0;
				reservedCap += tempReservedCap;
			} else if (rank.getConfigurationState() == 3) {
				tempReservedCap = getUnusedCapacityOnRank(rank);
				logger.debug_general("Unused cap on Rank " + rank.getID() + ": " + tempReservedCap);
				if (tempReservedCap == INVALID_CAP) {
					return INVALID_CAP;
				}
				reservedCap += tempReservedCap;
			}
			rankIdSet.add((NIRankID) rank.getID());
		}
		if (et_mode == 2) {
			tempReservedCap = getDecreasedETReservedCap(epId, rankIdSet, segmentSizeFlags, isFB);
			if (tempReservedCap == INVALID_CAP) {
				return INVALID_CAP;
			}
			logger.debug_general("Decreased cap reserved by ET:" + tempReservedCap);
			reservedCap += tempReservedCap;
		} else if (et_mode == -1) {
			reservedCap = INVALID_CAP;
		}
		return reservedCap;

	}

	/**
	 * Collects the array IDs of every rank in the pool and marks those on the given ranks. The ET
	 * reserved extents are computed with all arrays and again without the marked ones, and the
	 * difference is converted with flags 64.
	 */
	private long getDecreasedETReservedCap(NIExtentPoolID epId, Set rankIdSet, int segmentSizeFlags, boolean isFB) throws NIServerException {
		NIConfigQueryResult queryResult = logicConfAgent.getRanks(epId);
		if (queryResult == null || !queryResult.isSuccessful() || queryResult.getResourceList() == null) {
			return INVALID_CAP;
		}

		Set arrayIdsOnReservedRank = new HashSet();
		List arrayIdList = new ArrayList();
		for (NIRank rank : (List<NIRank>) queryResult.getResourceList()) {
			boolean isRankInterested = false;
			if (rankIdSet != null && rankIdSet.contains((NIRankID) rank.getID())) {
				isRankInterested = true;
			}
			for (NIArrayID arrayID : rank.getArrayIDs()) {
				arrayIdList.add(arrayID);
				if (isRankInterested) {
					arrayIdsOnReservedRank.add(arrayID);
				}
			}
		}
		NIArrayID[] arrayIds = (NIArrayID[]) arrayIdList.toArray(new NIArrayID[arrayIdList.size()]);
		NIConfigQueryResult arrayQueryRes = logicConfAgent.getArrays(arrayIds);
		if (arrayQueryRes == null || !arrayQueryRes.isSuccessful() || arrayQueryRes.getResourceList() == null) {
			return INVALID_CAP;
		}

		List arrayList = arrayQueryRes.getResourceList();
		long curReservedExtentCount = calETReservedExtents(arrayList, null);
		long newReservedExtentCount = calETReservedExtents(arrayList, arrayIdsOnReservedRank);
		logger.debug_general("Current Reserved Extents(by ET): " + curReservedExtentCount);
		logger.debug_general("Estimated Reserved Extents(by ET): " + newReservedExtentCount);
		// Example: 23 reserved extents now and 21 after leaving out the ranks give 2 extents,
		// which is 2048 for FB.
		return extentsToCap(curReservedExtentCount - newReservedExtentCount, 64, isFB);
	}

	private long calETReservedSpace(List<NIArray> arrays, boolean isFB) {
		return extentsToCap(calETReservedExtents(arrays, null), 64, isFB);
	}

	/**
	 * Counts the arrays not in the exclusion set in four groups by disk class. Groups B and C each
	 * add 2 per array plus 16 once when non-empty, and groups A and D add 1 per array. Example:
	 * three class-1 arrays and one class-8 array give 3 * 2 + 16 + 1 = 23.
	 */
	private long calETReservedExtents(List<NIArray> arrays, Set arrayIdsOnReservedRank) {
		int reservedExtentCount = 0;
		if (arrays == null || arrays.size() == 0) {
			return reservedExtentCount;
		}
		int arrayCountC = 0;
		int arrayCountB = 0;
		int arrayCountA = 0;
		int arrayCountD = 0;
		int reservedExtentCountB = 16;
		int reservedExtentCountC = 16;
		for (NIArray array : arrays) {
			if (arrayIdsOnReservedRank != null && arrayIdsOnReservedRank.contains((NIArrayID) array.getID())) {
				continue;
			}
			switch (array.getDiskClass()) {
			case 1:
			case 6:
				arrayCountB++;
				break;
			case 4:
			case 10:
			case 11:
				arrayCountA++;
				break;
			case 8:
				arrayCountD++;
				break;
			default:
				arrayCountC++;
				break;
			}
		}
		if (arrayCountB > 0) {
			reservedExtentCount += arrayCountB * 2 + reservedExtentCountB;
		}
		if (arrayCountC > 0) {
			reservedExtentCount += arrayCountC * 2 + reservedExtentCountC;
		}
		if (arrayCountA > 0) {
			reservedExtentCount += arrayCountA * 1;
		}
		if (arrayCountD > 0) {
			reservedExtentCount += arrayCountD * 1;
		}
		return reservedExtentCount;
	}

	/**
	 * Unused capacity is the rank's total minus used extents, converted with the rank's own
	 * segment flags and extent type; a failed query or any exception gives INVALID_CAP.
	 */
	private long getUnusedCapacityOnRank(NIRank rank) {
		try {
			NIExtentUsageResult eur = logicConfAgent.queryExtentUsage((NIRankID) rank.getID());
			if (eur == null || !eur.isSuccessful()) {
				return INVALID_CAP;
			}
			return extentsToCap(eur.getNumExtents() - eur.getNumExtentsUsed(), rank.getSegmentSizeFlags(), rank.getExtentType() instanceof NIExtentTypeFB);
		} catch (Exception e) {
			logger.throwable(e);
			return INVALID_CAP;
		}
	}

	/**
	 * Used by the volume prechecks. A zero volume capacity passes at once. Otherwise free capacity
	 * is real capacity minus the larger of reserved and restricted, minus the larger of the
	 * estimated and the allocated metadata capacity. Example: volumes 2400, real 2000, reserved
	 * 300, metadata 100 give free 1600 and a ratio of 150, which passes a threshold of 150.
	 */
	private int checkRatio(NIExtentDescriptorsResult descrs, long averageVolumeCap, long metaDataCap, int desiredRatio) {
		logger.debug_general("Estimated volume cap = " + averageVolumeCap);
		if (averageVolumeCap == 0) {
			return 0;
		}

		NIRealExtentDescriptor rd = descrs.getRealExtentDescriptor();
		long actualMetaDataCap = rd.getCapAllocatedRealExtsOnVRs();
		long estimatedMetaDataCap = metaDataCap;
		if (actualMetaDataCap > metaDataCap) {
			logger.debug_general("Current meta data capacity " + actualMetaDataCap + " is greater. ");
			estimatedMetaDataCap = actualMetaDataCap;
		}
		logger.debug_general("Estimated meta data cap = " + estimatedMetaDataCap);
		logger.debug_general("Estimated total real cap = " + rd.getTotalRealCapOfExtentPool());
		logger.debug_general("Estimated restricted cap = " + rd.getRestrictedRealCapacity());
		logger.debug_general("Estimated reserved cap = " + rd.getReservedRealCapacity());
		long freeCap = rd.getTotalRealCapOfExtentPool() - (rd.getReservedRealCapacity() > rd.getRestrictedRealCapacity() ? rd.getReservedRealCapacity() : rd.getRestrictedRealCapacity())
				- estimatedMetaDataCap;
		if (freeCap > 0) {
			int ratio = (int) Math.ceil(averageVolumeCap * 100 / (double) freeCap);
			logger.debug_general("Estimated provisioning ratio = " + ratio);
			if (desiredRatio < ratio) {
				return -1099688094;
			}
			return 0;
		}

		// Free capacity of zero or less always fails, whatever the threshold is.
		return -1099688094;
	}

	/**
	 * Used by the rank prechecks. releaseCap shrinks the real capacity and rescales restricted
	 * capacity to its current percentage of the smaller total; otherwise additionalRestrictedCap
	 * is added. Example: real 10000, restricted 2000 (20 percent), release 3000 give restricted
	 * 7000 * 20 / 100 = 1400.
	 */
	private int checkRatio(NIExtentDescriptorsResult descrs, long totalCap, long releaseCap, long additionalRestrictedCap, long additionalReservedCap, int desiredRatio) {
		logger.debug_general("Estimated volume cap = " + totalCap);
		if (totalCap == 0) {
			return 0;
		}

		NIRealExtentDescriptor rd = descrs.getRealExtentDescriptor();
		long actualTotalCap = rd.getTotalRealCapOfExtentPool();
		long actualRestrictedCap = rd.getRestrictedRealCapacity();
		long actualReservedCap = rd.getReservedRealCapacity();
		long actualMetaDataCap = rd.getCapAllocatedRealExtsOnVRs();

		long estimatedRestrictedCap = actualRestrictedCap;
		long estimatedReservedCap = actualReservedCap;

		logger.debug_general("Estimated volume cap = " + totalCap);
		logger.debug_general("Estimated meta data cap = " + actualMetaDataCap);

		if (releaseCap > 0) {
			estimatedRestrictedCap = Math.round((actualTotalCap - releaseCap) * Math.round(100 * actualRestrictedCap / (double) actualTotalCap) / 100);
		} else if (additionalRestrictedCap > 0) {
			estimatedRestrictedCap = actualRestrictedCap + additionalRestrictedCap;
		}
		// additionalReservedCap can be negative, as the unassign precheck passes it, which lowers
		// the reserved figure.
		estimatedReservedCap = actualReservedCap + additionalReservedCap;
		logger.debug_general("Estimated restricted cap = " + estimatedRestrictedCap);
		logger.debug_general("Estimated reserved cap = " + estimatedReservedCap);

		long estimatedRestrictedReservedCap = estimatedRestrictedCap > estimatedReservedCap ? estimatedRestrictedCap : estimatedReservedCap;
		long estimatedTotalCap = actualTotalCap - releaseCap;
		logger.debug_general("Estimated total real cap = " + estimatedTotalCap);
		// Free capacity subtracts the release amount from real capacity, then the larger of
		// restricted and reserved, then the metadata capacity currently allocated.
		long freeCap = estimatedTotalCap - estimatedRestrictedReservedCap - actualMetaDataCap;
		if (freeCap > 0) {
			int ratio = (int) Math.ceil(totalCap * 100 / (double) freeCap);
			logger.debug_general("Estimated overprovisioning ratio = " + ratio);
			if (desiredRatio < ratio) {
				return -1099688094;
			}
			return 0;
		}

		return -1099688094;
	}

	/**
	 * Returns the plain ratio rather than a percentage: volume capacity 3000 over free capacity
	 * 2000 gives 1.5. It returns 0 when either value is not positive.
	 */
	public double getRatio(long totalCap, long actualTotalCap, long actualRestrictedCap, long actualReservedCap, long actualMetaDataCap) {
		logger.debug_general("Volume cap = " + totalCap);
		logger.debug_general("Meta data cap = " + actualMetaDataCap);
		logger.debug_general("Total real cap = " + actualTotalCap);
		logger.debug_general("Restricted cap = " + actualRestrictedCap);
		logger.debug_general("Reserved cap = " + actualReservedCap);

		long freeCap = actualTotalCap - (actualRestrictedCap > actualReservedCap ? actualRestrictedCap : actualReservedCap) - actualMetaDataCap;
		if (totalCap > 0 && freeCap > 0) {
			return (double) (totalCap) / freeCap;
		}

		return 0;
	}

	/**
	 * Used by the merge precheck, with all capacities already estimated by the caller: free
	 * capacity is real capacity minus the larger of restricted and reserved, minus metadata. The
	 * ratio is rounded up to a whole percent before the comparison.
	 */
	private int checkRatio(long totalCap, long actualTotalCap, long actualRestrictedCap, long actualReservedCap, long actualMetaDataCap, int desiredRatio) {
		logger.debug_general("Estimated volume cap = " + totalCap);
		if (totalCap == 0) {
			return 0;
		}

		logger.debug_general("Estimated meta data cap = " + actualMetaDataCap);
		logger.debug_general("Estimated total real cap = " + actualTotalCap);
		logger.debug_general("Estimated restricted cap = " + actualRestrictedCap);
		logger.debug_general("Estimated reserved cap = " + actualReservedCap);

		long freeCap = actualTotalCap - (actualRestrictedCap > actualReservedCap ? actualRestrictedCap : actualReservedCap) - actualMetaDataCap;
		if (freeCap > 0) {
			int ratio = (int) Math.ceil(totalCap * 100 / (double) freeCap);
			logger.debug_general("Estimated overprovisioning ratio = " + ratio);
			if (desiredRatio < ratio) {
				return -1099688094;
			}
			return 0;
		}

		return -1099688094;
	}
}
