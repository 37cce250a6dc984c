package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIExtentPoolConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeGroupConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcLogicalConfigQuery53Result;
import com.ibm.storage.ess.ni.agent.sfiserver.config.NIMcQuery53ResponseDetailedInfoVer3;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckResult;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckService;
import com.ibm.storage.ess.ni.application.resource.NIExtentPool;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExtentAvailabilityResult;
import com.ibm.storage.ess.ni.application.results.NIExtentDescriptorsResult;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryResult;
import com.ibm.storage.ess.ni.application.results.NILICFeatureKeyDescriptor;
import com.ibm.storage.ess.ni.application.results.NIQueryLICFeatureKeysResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsResult;
import com.ibm.storage.ess.ni.application.results.NIRealExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NISoftwareInstallResult;
import com.ibm.storage.ess.ni.application.results.NIVirtualExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NIVolumeMapQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.iou.NIIou;
import com.ibm.storage.ess.ni.option.NICapacityUnitGBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitMBOption;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.resource.NIExtentPoolImpl;
import com.ibm.storage.ess.ni.resource.NISystemEventImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentAvailabilityResultImpl;
import com.ibm.storage.ess.ni.results.NIExtentDescriptorsResultImpl;
import com.ibm.storage.ess.ni.results.NIQueryRankExtentsResultImpl;
import com.ibm.storage.ess.ni.results.NIVolumeMapQueryResultImpl;
import com.ibm.storage.ess.ni.services.NIDomainService;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventConverter;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventUtil;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Configuration agent implementation of the NILogicalConfigurationService.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent implements
		NILogicalConfigurationService {

	private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);

	private static int id=0;

	private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getExtentPools(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	public NIConfigQueryResult getExtentPools(NIESSID essID)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		return this.executeQuery(associator, null , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getExtentPools(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIConfigQueryResult getExtentPools(NIExtentPoolID[] id)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		return this.executeQuery(associator, createIdQueryString(id,  new NIExtentPoolConverter() ) , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#createExtentPool(com.ibm.storage.ess.ni.application.resource.NIExtentPool)
	 */
	public NIConfigCreatedResult createExtentPool(NIExtentPool pool)
			throws NIServerException {
		String associator = "IBM.EssSegmentPool";
		return this.executeCreate(associator, pool , new NIExtentPoolConverter() );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#deleteExtentPool(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIConfigResult[] deleteExtentPool(NIExtentPoolID[] ids)
			throws NIServerException {
		// A null ids array throws NullPointerException, and an empty one yields an empty array.
		// Each pool is deleted in its own request, and a failed result for one ID does not stop
		// the rest.
		NIConfigResult[] results = new NIConfigResult[ids.length];
		for (int i=0; i<ids.length; i++) {
			String associator = "IBM.EssSegmentPool";
			results[i] = this.executeDelete(associator, ids[i], new NIExtentPoolConverter() );
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#modifyExtentPool(com.ibm.storage.ess.ni.application.resource.NIExtentPool[])
	 */
	public NIConfigResult[] modifyExtentPool(NIExtentPool[] pools)
			throws NIServerException {
		NIConfigResult[] results = new NIConfigResult[pools.length];
		Object objToModify = null;
		// The precheck runs once for the whole array before any pool is modified. A pool whose ID
		// gets a non-zero code is not sent and reports that code as its failure.
		NIOverProvisioningRatioPrecheckResult prcResult = overprovisioningPrecheckService.precheckForModifyExtentPool(pools);

		for (int i=0; i<pools.length; i++) {
			// Every element must be an NIExtentPoolImpl, or the cast throws ClassCastException
			// while pools earlier in the array stay modified.
			NIExtentPoolImpl pool = (NIExtentPoolImpl) pools[i];
			// A non-zero precheck result fails the modification of this pool
			NIExtentPoolID id = (NIExtentPoolID) pool.getID();
			int retCode = prcResult.getResult(id);
			if ( retCode != 0 ) {
				results[i] = new NIConfigResultImpl(id, false, retCode);
			}
			else if (pool.getSetMethods().contains("setExtentLimit")
							  && (pool.getEseMaxLimit() != pool.getEseMinLimit() 
							  		|| (pool.getEseMaxLimit() == 0 && pool.getEseMinLimit() == 0)) ) {
				// The extent limit is modified and the maximum and minimum limits differ
				// (or both are 0); the limits are then modified in two steps.
				if ( pool.getExtentLimit() < pool.getEseMaxLimit() ) {
					// First step: lower the maximum limit to the requested extent limit
					pool.setEseMaxLimit(pool.getExtentLimit());
					// Removing setExtentLimit makes the first request carry only the lowered
					// maximum limit. The caller's pool object is changed in place, here and in the
					// line above. Example: a requested extent limit of 50 with a maximum limit of
					// 80 gives a first request with maximum 50. The second request then sets the
					// extent limit to the stored maximum, 50.
					pool.getSetMethods().remove("setExtentLimit");
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter());
					if ( results[i].isSuccessful() ) {
						// Second step: re-read the pool and set its extent limit to the stored maximum limit
						NIExtentPoolID[] idlist = new NIExtentPoolID[1];
						idlist[0] = (NIExtentPoolID) pools[i].getID();
						NIConfigQueryResult currentPools = getExtentPools(idlist);
						// If the re-read fails or returns no pool, the first step's successful
						// result is returned and the second step is never sent. A failure from the
						// second step is returned without any code conversion.
						if ( currentPools.isSuccessful() && currentPools.getResourceList().size() != 0) {
							// The result of the second step is returned as the request result
							NIExtentPoolImpl secondRequest = (NIExtentPoolImpl) currentPools.getResourceList().get(0);
							secondRequest.setExtentLimit(secondRequest.getEseMaxLimit());
							results[i] = this.executeModify("IBM.EssSegmentPool", secondRequest, new NIExtentPoolConverter());
						}
					}
					else {
						logger.debug_general("modify extent pool failed, due to error code: " +
								Integer.toHexString((int) results[i].getCode()));
						// Fix the error return code of the first step
						if ( results[i].getCode() == -1101901001) {
							// Integer.toHexString prints a negative code in its 32-bit
							// two's-complement form.
							logger.debug_general("Convert error code: " + Integer.toHexString((int) results[i].getCode()) + " to " + Integer.toHexString(-1099688123));
							results[i] = new NIConfigResultImpl(results[i].getResourceID(),
									false, -1099688123L);
						}
					}
				}
				else if (pool.getExtentLimit() > pool.getEseMaxLimit() ) {
					// First step: raise the extent limit
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter());
					// The first request kept setExtentLimit, so it stored the higher extent limit
					// before the maximum is raised to match. Example: a requested extent limit of
					// 120 with a maximum of 80 first stores 120 as the extent limit, then raises
					// the maximum to 120.
					if ( results[i].isSuccessful() ) {
						// Second step: re-read the pool and set its maximum limit to the stored extent limit
						NIExtentPoolID[] idlist = new NIExtentPoolID[1];
						idlist[0] = (NIExtentPoolID)pools[i].getID();
						NIConfigQueryResult currentPools = getExtentPools(idlist);
						if ( currentPools.isSuccessful() && currentPools.getResourceList().size() != 0) {
							NIExtentPoolImpl secondRequest = (NIExtentPoolImpl) currentPools.getResourceList().get(0);
							secondRequest.setEseMaxLimit(secondRequest.getExtentLimit());
							results[i] = this.executeModify("IBM.EssSegmentPool", secondRequest,
									new NIExtentPoolConverter());
						}
					}
				}
				else { // Extent limit is equal to the maximum limit
					results[i] = this.executeModify("IBM.EssSegmentPool", pool, new NIExtentPoolConverter() );
				}
			}
			else {
				// The extent limit is not modified, or the maximum and minimum limits are equal and non-zero
				results[i] = this.executeModify("IBM.EssSegmentPool", pools[i], new NIExtentPoolConverter() );
				if ( !results[i].isSuccessful() ) {
					// Fix the error return code
					logger.debug_general("modify extent pool failed, due to error code: " +
							Integer.toHexString((int)results[i].getCode()));
					// Only this one code is mapped; other failure codes pass through unchanged.
					if ( results[i].getCode() == -1101901003) {
						logger.debug_general("Convert error code: " + Integer.toHexString((int)results[i].getCode()) + " to "+Integer.toHexString(-1101901017));
						results[i] = new NIConfigResultImpl(results[i].getResourceID(),
								false, -1101901017L);
					}
				}
			}
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID)
	 */
	public NIExtentAvailabilityResult queryExtentAvailability(
			NIExtentPoolID extentPool) throws NIServerException {
		return queryExtentAvailability(extentPool, NICapacityUnitMBOption.OPTION);
	}

	/**
	 * @throws NIServerException
	 * @throws NIUnavailableServerException
	 * @throws NIUnsupportedException
	 * @throws NIUnauthorizedServerException
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(NIExtentPoolID extentPoolID, NICapacityUnitOption unitOption)
	 */
	public NIExtentAvailabilityResult queryExtentAvailability(NIExtentPoolID extentPoolID,
			NICapacityUnitOption unitOption)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

		// Only the MB option is accepted; any other unit throws before a request reaches the
		// server.
		if ( !NILogicalConfigurationServiceAgent.isMBOption( unitOption ) ) {
			String msg = "The prarameter unitOption passed is not invalid!";
			throw new NIUnsupportedException( msg );
		}

		NIExtentPoolConverter converter =
			new NIExtentPoolConverter();
		String associator = "IBM.EssSegmentPool";
		return (NIExtentAvailabilityResult)this.executeQueryAction( associator, extentPoolID,
				converter,
				"queryExtentAvailability",
				converter.toQueryExtentAvailabilityAction(),
				NIExtentAvailabilityResultImpl.class );

	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentAvailability(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 */
	public NIExtentAvailabilityResult[] queryExtentAvailability(
			NIExtentPoolID[] list) throws NIServerException {
		// One request per pool, always in MB, with results in input order.
		NIExtentAvailabilityResult[] results = new NIExtentAvailabilityResult[list.length];
		for (int i=0; i<list.length; i++) {
		 results [i] = queryExtentAvailability(list[i], NICapacityUnitMBOption.OPTION);
		}
		return results;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentDescriptors(com.ibm.storage.ess.ni.identifiers.NIExtentPoolID[])
	 *  This method is deprecated
	 */
	@Deprecated
	public NIExtentDescriptorsResult[] queryExtentDescriptors(
			NIExtentPoolID[] ids) throws NIServerException {

		// This path answers in GB. When checkSmallExtent returns null, every ID fails with code 1.
		// When the check fails, every ID fails with the check's code. In both cases no descriptors
		// are queried.
		NIConfigQueryResult result = checkSmallExtent( ids );
		if ( result == null || !result.isSuccessful() ) {
			List listResult = new ArrayList();
			for ( int i = 0; i < ids.length; i++ ) {
				int returnCode = 1;
				if ( result != null ) {
					returnCode = (int)result.getCode();
				}
				listResult.add( new NIExtentDescriptorsResultImpl( false,
						returnCode,
						ids[i],
						null,
						null
						)
						);
			}
			NIExtentDescriptorsResult[] resultArray = (NIExtentDescriptorsResult[])listResult.toArray(new
					NIExtentDescriptorsResult[0]);
			return resultArray;
		}
		return queryExtentDescriptors( ids, NICapacityUnitGBOption.OPTION );
	}


    /**
     * Queries the detail information of the extent pools.
     * 
     * @param ids  A non-null, non-empty array of extent
     *        pools for which to obtain information.
     * @param unitOption The capacity unit option.
     * @param supportOverProvisioningRatio Indicates whether the over-provisioning
     *                        ratio and the total volume capacity are included.
     *
     * @return an array of NIExtentDescriptorResult indicating success or failure and
     *         the corresponding extent descriptor information for the requested IBM.EssExtentPool identifiers.
     * 
     * @throws NIUnavailableServerException if the underlying server could
     *          not complete the request.
     * @throws NIServerException if the server failed to complete the
     *         request for some reason.
     */
	public NIExtentDescriptorsResult[] queryExtentDescriptors( NIExtentPoolID[] ids,
			NICapacityUnitOption unitOption,
			boolean supportOverProvisioningRatio
			) throws NIServerException {

		NIMcLogicalConfigQuery53Result[] query53Result;
		try {
			query53Result = mcQuery53DetailedInfo( ids, 3, unitOption );
			// A deferred answer arrives as an NIIou in the first slot. Redeeming it replaces the
			// whole array, so the loop below sees the final results.
			if ( query53Result.length > 0 && query53Result[0] instanceof NIIou )
			{
				query53Result = (NIMcLogicalConfigQuery53Result[])((NIIou)query53Result[0]).redeem();
			}
		}
		catch (InterruptedException e) {
			// Interruption while waiting for the deferred answer is reported as an unavailable
			// server.
			throw new NIUnavailableServerException(6);
		}
		// The length and order of the results follow the query response, not ids. Failed entries
		// carry no pool ID.
		NIExtentDescriptorsResultImpl[] result = new NIExtentDescriptorsResultImpl[query53Result.length];
		for ( int i = 0; i < query53Result.length; i++ ) {
			if ( query53Result[i].isSuccessful() ) {
				logger.debug_detailed( "query53Result[" + i + "] == {" +
				query53Result[i] + "}." );
				NIRealExtentDescriptor realExtent = null;
				NIVirtualExtentDescriptor virtualExtent = null;
				NIMcQuery53ResponseDetailedInfoVer3 mcDetailedResult =
					(NIMcQuery53ResponseDetailedInfoVer3)query53Result[i].
									   getDetailedInfo();
				NIExtentPoolID eppID = new NIExtentPoolID(
						(NIESSID)query53Result[i].getResourceID(),
						mcDetailedResult.getExtentPoolID());
				realExtent = new NIRealExtentDescriptor(
					eppID,
					mcDetailedResult.getSizeOfExtentPool(),
					mcDetailedResult.getAvailableRealCapacity(),
					mcDetailedResult.getAllocatedRealCap(),
					mcDetailedResult.getStdVolsCapConfigured(),
					mcDetailedResult.getRealCapConsumedForESE(),
					mcDetailedResult.getSGCBackupVolumeAllocatedRealCapacity(),
					mcDetailedResult.getAllocatedRealCapacityForRepostory(),
					mcDetailedResult.getRealCapConsumedForVR(),
					mcDetailedResult.getSizeOfRepository(),
					mcDetailedResult.getRealCapInPreparationPhase(),
					mcDetailedResult.getAllocatedRealCapForSrcDer(),
					mcDetailedResult.getAllocatedRealCapForTgtDer(),
					mcDetailedResult.getSpaceAllocatedInRepository(),
					mcDetailedResult.getRestrictedRealCapacity(),
					mcDetailedResult.getReservedRealCapacity()
					);
				// 0: extent size unknown, 1: 1GB extents, 2: 16MB extents
				int extentSize = 0;
				// When both flags are set, 16MB wins. When the validity flag is clear, the extent
				// size stays 0 whatever the flags say.
				if ( mcDetailedResult.isExtentSizesValid() ) {
					if ( mcDetailedResult.isFlag16MBExtents() ) {
						extentSize = 2;
					} else if ( mcDetailedResult.isFlag1GBExtents() ) {
						extentSize = 1;
					}
				}
				virtualExtent = new NIVirtualExtentDescriptor(
					eppID,
					mcDetailedResult.getSizeOfVirCap(),
					mcDetailedResult.getEseVolsVirCapConfigured(),
					mcDetailedResult.getTseVolsVirCapConfigured(),
					mcDetailedResult.getVirCapInPreparationPhase(),
					mcDetailedResult.getAllocatedVirtualCapacity(),
					mcDetailedResult.getReservedVirtualCapacity(),
					mcDetailedResult.getAvailableVirtualCapacity(),
					extentSize
					);
				
				if ( supportOverProvisioningRatio ) {
					long totalVolumeCapByPool =
						overprovisioningPrecheckService.getTotalVolumeCapByPool(eppID);
					double overProvisioningRatio = overprovisioningPrecheckService.getRatio(
						totalVolumeCapByPool,
						mcDetailedResult.getSizeOfExtentPool(),
						mcDetailedResult.getRestrictedRealCapacity(),
						mcDetailedResult.getReservedRealCapacity(),
						mcDetailedResult.getRealCapConsumedForVR()
						);
					// new BigDecimal(double) keeps the exact binary value of the ratio, so
					// rounding ties are judged on that value. The ratio is rounded half-up to two
					// places, then narrowed to float; for example, 2.456 becomes 2.46.
					BigDecimal bigDecimal = new BigDecimal( overProvisioningRatio );
					result[i] =
						new NIExtentDescriptorsResultImpl(
							true, 0L, eppID, realExtent, virtualExtent,
							bigDecimal.setScale( 2, 
								BigDecimal.ROUND_HALF_UP).floatValue(),
							totalVolumeCapByPool
							);
				}
				else {
					result[i] =
						new NIExtentDescriptorsResultImpl(
							true, 0L, eppID, realExtent, virtualExtent
							);
				}
			} else {
				result[i] =
					new NIExtentDescriptorsResultImpl( false, (int)query53Result[i].getCode(), null, null, null );
			}
		}
		return result;
	}

    /**
     * Queries the detail information of the extent pools.
     * 
     * @param ids  A non-null, non-empty array of extent
     *        pools for which to obtain information.
     * @param unitOption The capacity unit option.
     *
     * @return an array of NIExtentDescriptorResult indicating success or failure and
     *         the corresponding extent descriptor information for the requested IBM.EssExtentPool identifiers.
     * 
     * @throws NIUnavailableServerException if the underlying server could
     *          not complete the request.
     * @throws NIServerException if the server failed to complete the
     *         request for some reason.
     */
	public NIExtentDescriptorsResult[] queryExtentDescriptors( NIExtentPoolID[] ids,
		NICapacityUnitOption unitOption ) throws NIServerException {
		// The over-provisioning ratio and total volume capacity are left out of these results.
		return queryExtentDescriptors( ids, unitOption, false );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryRankExtents(com.ibm.storage.ess.ni.identifiers.NIVolumeID)
	 */
	public NIQueryRankExtentsResult queryRankExtents( NIVolumeID id )
			throws NIServerException {
		NIVolumeConverter converter = new NIVolumeConverter();
		String associatorName = "IBM.EssLogicalVolume";

		return (NIQueryRankExtentsResult)this.executeQueryAction( associatorName,
				id ,
				converter,
				"queryRankExtents",
				converter.toQueryRankExtentsAction(),
				NIQueryRankExtentsResultImpl.class );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryRankExtents(com.ibm.storage.ess.ni.identifiers.NIVolumeID[])
	 */
	public NIQueryRankExtentsResult[] queryRankExtents(NIVolumeID[] ids)
			throws NIServerException {
		// One request per volume, with results in input order.
		NIQueryRankExtentsResult[] result = new NIQueryRankExtentsResult[ids.length];
		for (int i=0; i<ids.length; ++i) {
		 result[i] = this.queryRankExtents(ids[i]);
		}
		return result;
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#queryExtentSummary(com.ibm.storage.ess.ni.identifiers.NIVolumeID[])
	 */
	public NIExtentSummaryResult[] queryExtentSummary(NIVolumeID[] ids)
			throws NIServerException {
		return queryExtentSummary(ids, NICapacityUnitMBOption.OPTION);
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getFBVolumeFormatStatus(com.ibm.storage.ess.ni.identifiers.NIESSID)
	 */
	public NIConfigResult getFBVolumeFormatStatus(NIESSID id)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		// This always throws; no request reaches the server.
		throw new NIUnsupportedException( "Method not supported in 2105." );
	}


	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#getVolumeMap(com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID)
	 */
	public NIVolumeMapQueryResult getVolumeMap(NIVolumeGroupID volumeGroupID)
			throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
		NIVolumeGroupConverter converter =
			new NIVolumeGroupConverter();
		String associator = "IBM.EssVolumeGroup";
		return (NIVolumeMapQueryResult)this.executeQueryAction( associator, volumeGroupID,
				converter,"getVolumeMap",
				converter.toQueryVolumeMapAction(),
				NIVolumeMapQueryResultImpl.class );
	}

	/**
	 * @see com.ibm.storage.ess.ni.services.NILogicalConfigurationService#installFeatureKey(NIESSID, java.lang.String)
	 */
	public NIConfigResult installFeatureKey(NIESSID essID, String fileContent) throws NIServerException {
		// query the feature keys installed before the installation
		NIQueryLICFeatureKeysResult result = queryFeatureKeys(essID);
		// If the pre-installation query fails, the key is not installed. The result then carries
		// that query's code, or 1 when the query returned null.
		if (result != null && result.isSuccessful()) {
			NIESSConverter converter = new NIESSConverter();
			String associator = "IBM.EssStorageFacilityImage";
			NIConfigResult configResult = this.executeAction(associator, essID,
					converter, "installLICFeatureKey",
					converter.toInstallLICFeatureKeyAction(fileContent));
			if (configResult != null && configResult.isSuccessful()) {
				NIQueryLICFeatureKeysResult newResult = queryFeatureKeys(essID);
				// When the follow-up query fails, no events are raised and the CSM step is
				// skipped. The install result is still returned after a warning.
				if (newResult != null && newResult.isSuccessful() && newResult.getLICFeatureKeyDescriptors() != null) {
					// feature keys installed before the installation
					NILICFeatureKeyDescriptor[] oldLICFeatureKeyDescriptor = result.getLICFeatureKeyDescriptors();
					Set keyTypeSet = new HashSet();
					Set keyMaterialSet = new HashSet();
					for (NILICFeatureKeyDescriptor key: oldLICFeatureKeyDescriptor) {
						keyTypeSet.add(key.getFeatureType());
						keyMaterialSet.add(key.getEncryptedFeatureKey());
					}
						
					// just send a notification for every new key that was installed
					NILICFeatureKeyDescriptor[] licFeatureKeyDescriptors = newResult.getLICFeatureKeyDescriptors();
					Set newKeyTypeSet = new HashSet();
					Set newKeyMaterialSet = new HashSet();
					for (int i = 0; i < licFeatureKeyDescriptors.length; i++) {
						NILICFeatureKeyDescriptor licKey = licFeatureKeyDescriptors[i];
						newKeyTypeSet.add(licKey.getFeatureType());
						newKeyMaterialSet.add(licKey.getEncryptedFeatureKey());
						// A key counts as new when its type or its encrypted key material is
						// missing from the old sets. The two checks are independent, so a key
						// whose type and material both occurred before, even in different old
						// keys, raises no event.
						if (!keyTypeSet.contains(licKey.getFeatureType()) || !keyMaterialSet.contains(licKey.getEncryptedFeatureKey())) {
							// Events are queued only when system events are enabled. The new key
							// sets are filled regardless, because the CSM decision below reads
							// them.
							if (NISystemEventAgent.isSystemEventEnabled()) {
								NISystemEventImpl event =
									new NISystemEventImpl(63, 1, new Object[]{
									essID, 
									new Integer(licKey.getFeatureType()),
									new Integer(licKey.getLICFeatureStatus()),
									new Integer(licKey.getFeatureStorageType()), 
									new Double(licKey.getFeatureCapacityTBasDouble()),
									licKey.getEncryptedFeatureKey()},
									new String[]{
										NISystemEventUtil.getEssName(NISystemEventAgent.getSystemEventAgent()),
										NISystemEventConverter.fromNILICFeatureKeyType(licKey.getFeatureType()),
										NISystemEventConverter.fromNILICFeatureKeyAuthLevel(licKey.getLICFeatureStatus()),
										NISystemEventConverter.fromNILICFeatureKeyScope(licKey.getFeatureStorageType()),
										Double.toString(licKey.getFeatureCapacityTBasDouble()),
										licKey.getEncryptedFeatureKey()});
								NISystemEventAgent.getSystemEventAgent().enqueueSystemEvent(event);
							}
						}
					}						
					
					// Decide whether the CSM key (feature type 99) must be activated or deactivated on the HMC
					boolean disabledCsmKey = false;
					String actionName = "";

					// The flag is true whenever feature type 99 is present before or after the
					// installation. Only when it is absent both times is no command sent to the
					// HMC. The sets hold boxed feature types and the literal 99 boxes to Integer,
					// so a match needs the stored types to be Integers too.
					if ( keyTypeSet.contains( 99 ) && !newKeyTypeSet.contains( 99 ) ) {
						// CSM key was removed
						disabledCsmKey = true;
						actionName = "deactive";
					} else if ( !keyTypeSet.contains( 99 ) && newKeyTypeSet.contains( 99 ) ) {
						// CSM key was added
						disabledCsmKey = true;
						actionName = "active";
					} else if ( keyTypeSet.contains( 99 ) && newKeyTypeSet.contains( 99 ) ) {
						// CSM key was present before and after the installation
						disabledCsmKey = true;
						// A CSM key that is kept is still sent as "active", so every installation
						// that keeps the key repeats the activation.
						actionName = "active";
					}
					logger.debug_general( "send modify csm key command to hmc: " + disabledCsmKey +
						( disabledCsmKey? ", actionType: " + actionName : "" ) );
					// The method lookup runs before the disabledCsmKey check. So when
					// NIDomainService has no public method named modifyCSMLICKey, the call returns
					// a failure even though the feature key is already installed, and even when no
					// CSM change is needed.
					Method method = null;
					// Look up the modifyCSMLICKey method of NIDomainService by reflection
					try {
						Method[] methodArray = NIDomainService.class.getMethods();
						if ( methodArray != null ) {
							for ( int j = 0; j < methodArray.length; j++ ) {
								if ( methodArray[j].getName().equals("modifyCSMLICKey") ) {
									method = methodArray[j];
									break;
								}
							}
						}
					} catch ( Exception e ) {
						logger.throwable( e );
						logger.error( "Service method unavailable for enable CSM LIC key" );
						return new NIConfigResultImpl( essID, false,
								-1099632587L );
					}
					if ( method == null ) {
						logger.error( "Service method unavailable for enable CSM LIC key" );
						return new NIConfigResultImpl( essID, false, 
								-1099632587L );
					}

					if ( disabledCsmKey ) {
						NISoftwareInstallResult[] hmcResults = sendModifyCSMKeyCommandToHMC( method, new Object[]{ essID, actionName, Boolean.TRUE } );
						// A null HMC answer counts as success. The first failing HMC ends the call
						// with a failure result, and later HMCs are not examined.
						if ( hmcResults != null ) {
							for ( int j = 0; j < hmcResults.length; j++ ) {
								if ( !hmcResults[j].isSuccessful() ) {
									logger.error( "Failed to active/deactive CSM LIC key on hmc " +
										hmcResults[j].getHMC() );
									return new NIConfigResultImpl( essID, false,
										-1099632586L );
								}
							}
						}
					}

					// On this path the install result is returned unchanged once every HMC has
					// succeeded.
					return configResult;
				}
				else {
					logger.warning("Feature keys installation completed, no events were generated.");
				}
			}
			return configResult;
		}
		int extendedCode = 1;
		if (result != null) {
			extendedCode = (int)result.getCode();
		}
		return new NIConfigResultImpl(essID, false, extendedCode);
	}

}
