/*
 * Declares the operations a client uses to read and change the logical configuration of a storage
 * image. It covers volumes and LSSs, extent pools, aux volumes, virtual ranks, encryption groups,
 * resource groups and performance groups. Queries return NIConfigQueryResult or a dedicated result
 * type. Every change that takes an array of targets returns an array of NIConfigResult,
 * NIConfigCreatedResult or NISefcStorageConfigResult. Overloads differ mainly in how targets are
 * picked: a whole storage image (NIESSID), one LSS, an array of IDs, or two volume IDs bounding a
 * range. Most methods declare four checked exceptions, but ten declare only NIServerException, and
 * the interface itself holds no state or call order.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.application.resource.NIEncyptionGroupCertType;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIPerformanceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIRankID;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;
import com.ibm.storage.ess.ni.identifiers.NIVirtualRankID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.option.NIEncryptionGroupOption;
import com.ibm.storage.ess.ni.option.NIVolReleaseSpaceOption;
import com.ibm.storage.ess.ni.option.config.NIAuxVolumeType;
import com.ibm.storage.ess.ni.option.config.NIDeviceType;
import com.ibm.storage.ess.ni.option.config.NIVolumeDelete;
import com.ibm.storage.ess.ni.option.config.NIVolumeGroupOption;
import com.ibm.storage.ess.ni.application.resource.NIAuxVolume;
import com.ibm.storage.ess.ni.application.resource.NIEncryptionGroup;
import com.ibm.storage.ess.ni.application.resource.NIResourceGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeGroup;
import com.ibm.storage.ess.ni.application.resource.NIVolumeHARDData;
import com.ibm.storage.ess.ni.application.results.NIAuxVolumeCapacityResult;
import com.ibm.storage.ess.ni.application.results.NIDeviceCertificateResult;
import com.ibm.storage.ess.ni.application.results.NIExtentSummaryAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIExtentUsageVRResult;
import com.ibm.storage.ess.ni.application.results.NIFilter;
import com.ibm.storage.ess.ni.application.results.NIFilteredQueryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryEncryptionGroupsResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryResult;
import com.ibm.storage.ess.ni.application.results.NIQueryLICFeatureKeysResult;
import com.ibm.storage.ess.ni.application.results.NIQueryRankExtentsAuxVolResult;
import com.ibm.storage.ess.ni.application.results.NIQuerySpaceEfficientVolumeResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolInitStatus;
import com.ibm.storage.ess.ni.application.results.NIQueryVolSfStatusResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHARDResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeHostAccessResult;
import com.ibm.storage.ess.ni.application.results.NIQueryVolumeSerialResult;
import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.application.results.NIQueryExtentPoolRepositoryAllocResult;
import com.ibm.storage.ess.ni.ca.sestg.NISefcStorage;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;

/**
 * The logical configuration of a storage image: LSSs, volumes, pools, ranks.
 */
public interface NILogicalConfigurationService {
    /** The LSSs (NILSS) of a storage image. */
    NIConfigQueryResult getLogicalSubsystems(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /** The volumes (NIVolume) with the given IDs. */
    NIConfigQueryResult getVolumes(NIVolumeID[] volumeIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Selects by whole storage image. Like the other getVolumes overloads in this group, it
     * declares only NIServerException, so an implementation may throw no other checked exception
     * unless that exception is a subclass of NIServerException. A bare null argument to getVolumes
     * does not compile, because the NIVolumeID[], NIESSID and NILSSID overloads all accept it;
     * cast null to the intended type.
     */
    NIConfigQueryResult getVolumes(NIESSID essImage) throws NIServerException;

    /**
     * Narrows the image-wide query by an NIDeviceType. The same filter type is also offered per
     * LSS in the NILSSID overload further down.
     */
    NIConfigQueryResult getVolumes(NIESSID essImage, NIDeviceType capabilityClass) throws NIServerException;

    /**
     * LSS-scoped form with no filter. The two overloads that follow keep the same LSS scope and
     * add either a backup type or a device type.
     */
    NIConfigQueryResult getVolumes(NILSSID lss) throws NIServerException;

    /**
     * The second parameter is NIVolumeBackupType, not NIDeviceType. A call whose second argument
     * is an uncast null matches both this overload and the next, so it will not compile.
     */
    NIConfigQueryResult getVolumes(NILSSID lss, NIVolumeBackupType deviceSpec) throws NIServerException;

    NIConfigQueryResult getVolumes(NILSSID lss, NIDeviceType capabilityClass) throws NIServerException;

    /**
     * Returns an NIConfigCreatedResult array rather than the plain NIConfigResult array that the
     * modify and delete calls return. It declares only NIServerException.
     */
    NIConfigCreatedResult[] createVolumes(NIVolume[] createVolumeSet) throws NIServerException;

    /**
     * Takes and returns the same types as createVolumes, so the compiler cannot catch a call to
     * the wrong one of the two.
     */
    NIConfigCreatedResult[] createAliasVolumes(NIVolume[] volumes) throws NIServerException;

    /**
     * This one-argument deleteVolumes declares only NIServerException. The overloads that add a
     * single NIVolumeDelete or an array of them declare all four exception types, so switching
     * overloads changes what callers must catch.
     */
    NIConfigResult[] deleteVolumes(NIVolumeID[] ids) throws NIServerException;

    NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete option) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes an array of NIVolumeDelete values where the previous overload takes exactly one.
     * Nothing in the signature ties the length of options to the length of ids.
     */
    NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Works from full NIVolume objects, unlike deleteVolumes, which takes only IDs.
     */
    NIConfigResult[] modifyVolumes(NIVolume[] modVolumeSet) throws NIServerException;

    /**
     * The final modifier on this and other interface parameters is not part of the method
     * signature. Implementations need not repeat it, and callers are not affected by it.
     */
    NIConfigQueryResult getVolumeGroups(final NIVolumeID volumeID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The three getAuxVolumes overloads take an NIESSID, an NIExtentPoolID array or an
     * NIAuxVolumeID array. An uncast null argument matches all three and does not compile.
     */
    NIConfigQueryResult getAuxVolumes(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getAuxVolumes(final NIExtentPoolID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * getVirtualRanks follows the same pattern as getAuxVolumes: either the whole image or an
     * explicit array of IDs, and both forms return NIConfigQueryResult.
     */
    NIConfigQueryResult getVirtualRanks(final NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getVirtualRanks(final NIVirtualRankID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Keys the lookup on a single NIRankID. This differs from the getAuxVolumes overloads, which
     * take an image, pool IDs or aux volume IDs.
     */
    NIConfigQueryResult queryAuxVolumes(final NIRankID id) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * queryVolumes has a single-ID form and an array form for NIVirtualRankID. Both return one
     * NIConfigQueryResult rather than an array.
     */
    NIConfigQueryResult queryVolumes(final NIVirtualRankID id) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult queryVolumes(final NIVirtualRankID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes volume IDs plus an array of NIVolReleaseSpaceOption values, and nothing in the
     * signature ties the two lengths together. The next overload omits the options.
     */
    NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] iVolumeID, NIVolReleaseSpaceOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] releaseAllocatedSpace(NIVolumeID[] volID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * resetVolSoftFenceStatus and resetVolSPIDFenceStatus have identical parameter and result
     * types and are told apart only by name.
     */
    NIConfigResult[] resetVolSoftFenceStatus(NIVolumeID[] volIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] resetVolSPIDFenceStatus(NIVolumeID[] volIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Returns a single NIResult from one pool ID and two long capacities. Both capacities are
     * plain longs with no unit type, so a call with the two swapped still compiles.
     */
    NIResult validateAuxVolumeCapacities(NIExtentPoolID essExtentPoolID, long usableCapacity, long standardVolumeCapacity) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * deleteEncryptionGroup is offered with and without an NIEncryptionGroupOption array, and both
     * forms return one NIConfigResult.
     */
    NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID, NIEncryptionGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult deleteEncryptionGroup(NIEncryptionGroupID egID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The three relabelEncryptionGroup overloads add one parameter at a time: labels only, then
     * options, then an NIEncyptionGroupCertType. The two labels are adjacent Strings, so the
     * compiler does not check their order.
     */
    NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel, String secondaryLabel) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel, String secondaryLabel, NIEncryptionGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult relabelEncryptionGroup(NIEncryptionGroupID egID, String primaryLabel, String secondaryLabel, NIEncryptionGroupOption[] options, NIEncyptionGroupCertType type) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes a single String, whereas relabelEncryptionGroup takes two label Strings.
     */
    NIConfigResult modifyEncryptionGroupName(NIEncryptionGroupID egID, String encryptionName) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The four non-deprecated getSefcStorage overloads combine two selectors (an NIESSID or an
     * NIExtentPoolID array), each with or without the int returnAllocatedVolumes, and all take an
     * NICapacityUnitOption last. The deprecated overloads at the end of the interface have the
     * same shapes without that option. returnAllocatedVolumes is an int, not a boolean like
     * returnFullDetails beside it.
     */
    NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes, NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails, NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails, int returnAllocatedVolumes, NICapacityUnitOption capUnit) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Source and target are the same type, so passing them in the wrong order still compiles.
     */
    NIConfigResult mergeExtentPool(NIExtentPoolID sourceID, NIExtentPoolID targetID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * getPerformanceGroups offers an image-wide form and an explicit-ID form, and both return
     * NIConfigQueryResult.
     */
    NIConfigQueryResult getPerformanceGroups(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getPerformanceGroups(NIPerformanceGroupID[] perfGrps) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * cancelMigration, pauseMigration and resumeMigration share one shape: an array of volume IDs
     * goes in and an NIConfigResult array comes out.
     */
    NIConfigResult[] cancelMigration(NIVolumeID[] vid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] pauseMigration(NIVolumeID[] vid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] resumeMigration(NIVolumeID[] vid) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deletes by an ID array, while createResourceGroup and modifyResourceGroup further down work
     * on one NIResourceGroup object at a time.
     */
    NIConfigResult[] deleteResourceGroups(NIResourceGroupID[] resourceGroups) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getResourceGroups(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getResourceGroups(NIResourceGroupID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * testKeyRetrieval and supportTSE return a bare NIResult rather than a config result, as
     * validateAuxVolumeCapacities also does.
     */
    NIResult testKeyRetrieval(NIEncryptionGroupID egID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIResult supportTSE(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Like the getVolumes overloads, this method declares only NIServerException. It returns a
     * single NIQueryLICFeatureKeysResult for one storage image.
     */
    NIQueryLICFeatureKeysResult queryFeatureKeys(final NIESSID essID) throws NIServerException;

    NIQueryVolumeHostAccessResult[] queryVolumeHostAccessInfo( final NIVolumeID[] volumeIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Scoped by one LSS, and returns a single result rather than an array.
     */
    NIQueryVolumeSerialResult queryVolumeSerial( final NILSSID lssID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * queryVolumeHARD accepts either an explicit array or, in the next overload, a begin and an
     * end volume ID; both return an NIQueryVolumeHARDResult array. applyVolumeHARD does not take
     * these results back; it takes NIVolumeHARDData instead.
     */
    NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID[] volumeIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQueryVolumeHARDResult[] queryVolumeHARD(final NIVolumeID beginRange, final NIVolumeID endRange) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] applyVolumeHARD(final NIVolumeHARDData[] hardToApplyData) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The aux volume methods mirror the volume ones: create returns NIConfigCreatedResult[],
     * delete takes NIAuxVolumeID[], and modify takes full NIAuxVolume objects. All of them declare
     * the four exceptions.
     */
    NIConfigCreatedResult[] createAuxVolumes(final NIAuxVolume[] aVols) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] deleteAuxVolumes(final NIAuxVolumeID[] aVolIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult getAuxVolumes(final NIAuxVolumeID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult[] modifyAuxVolumes(final NIAuxVolume[] aVols) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes one aux volume ID and returns one result, unlike queryExtentSummaryAuxVol, which takes
     * and returns arrays.
     */
    NIQueryRankExtentsAuxVolResult queryRankExtentsAuxVol(final NIAuxVolumeID id) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIExtentSummaryAuxVolResult[] queryExtentSummaryAuxVol( final NIAuxVolumeID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIExtentUsageVRResult[] queryExtentUsageVR(final NIVirtualRankID[] ids) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * This method and syncQuerySpaceEfficientVolume take the same volume ID array and
     * NICapacityUnitOption and return the same result type. Their one-argument forms, without the
     * unit option, are deprecated.
     */
    NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume( NIVolumeID[] volID, NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQuerySpaceEfficientVolumeResult[] syncQuerySpaceEfficientVolume(NIVolumeID[] volID, NICapacityUnitOption unitOption) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Scoped by a whole storage image. The deprecated queryExtentPoolRepositoryAlloc instead takes
     * an NIExtentPoolID array and returns a different result type.
     */
    NIQueryExtentPoolRepositoryResult[] queryExtentPoolRepository(NIESSID ess) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The range form takes the first and the last volume ID, in that order; the next overload
     * takes an explicit array instead.
     */
    NIQueryVolInitStatus[] queryVolInitStatus(NIVolumeID firstNIVolId, NIVolumeID lastNIVolId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQueryVolInitStatus[] queryVolInitStatus(NIVolumeID[] volumeArray) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * queryVolSoftFenceStatus and queryStorageControllerStatus have identical parameter and result
     * types and differ only by name.
     */
    NIQueryVolSfStatusResult[] queryVolSoftFenceStatus(NILSSID lssID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQueryVolSfStatusResult[] queryStorageControllerStatus(NILSSID lssID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes an NIAuxVolumeType, a pool ID and a long capacity, and returns a single
     * NIAuxVolumeCapacityResult rather than an array.
     */
    NIAuxVolumeCapacityResult queryAuxVolumeCapacity(NIAuxVolumeType auxVolumeType, NIExtentPoolID extentPoolId, long capacity) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Both filterQueryVolumes overloads take an LSS ID array and an NIFilter and return
     * NIFilteredQueryResult. The second overload adds an NIVolumeGroupID.
     */
    NIFilteredQueryResult filterQueryVolumes(NILSSID[] lssIds, NIFilter filter) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIFilteredQueryResult filterQueryVolumes(NILSSID[] lssIds, NIFilter filter, NIVolumeGroupID volumeGroupId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Returns NIConfigResult, not the NIConfigCreatedResult that createResourceGroup returns. An
     * overload that adds an NIEncryptionGroupOption array is declared further down.
     */
    NIConfigResult createEncryptionGroup(NIEncryptionGroup encryptionGroup) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * getEncryptionGroupsAll and the NIESSID form of getEncryptionGroups have identical parameter
     * and result types and differ only by name.
     */
    NIQueryEncryptionGroupsResult getEncryptionGroupsAll(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQueryEncryptionGroupsResult getEncryptionGroups(NIESSID essID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Adds a boolean getCertificateDetails to the ID-array form; the image-wide overloads take no
     * such flag.
     */
    NIQueryEncryptionGroupsResult getEncryptionGroups(NIEncryptionGroupID[] egIDs, boolean getCertificateDetails) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * deleteSefcStorage is overloaded on NIExtentPoolID[] here and on NISefcStorage[] further
     * down, and both return an NISefcStorageConfigResult array.
     */
    NISefcStorageConfigResult[] deleteSefcStorage(NIExtentPoolID[] extentPoolIds) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigCreatedResult createResourceGroup(NIResourceGroup resourceGroup) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult modifyResourceGroup(NIResourceGroup iresourceGroup) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes one volume group and an option array, and returns one NIConfigResult.
     */
    NIConfigResult modifyVolumeGroup(NIVolumeGroup group, NIVolumeGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The second exportCertificate overload inserts certificateFormat before destination, which
     * gives it two adjacent String parameters; a call with them swapped compiles without warning.
     */
    NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String destination, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIDeviceCertificateResult exportCertificate(NIEncryptionGroupID egID, String certificateFormat,String destination, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigResult createEncryptionGroup(NIEncryptionGroup group, NIEncryptionGroupOption[] options) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated. The overload that also takes an NICapacityUnitOption returns the same result
     * type.
     */
    @Deprecated
    NIQuerySpaceEfficientVolumeResult[] querySpaceEfficientVolume(NIVolumeID[] volID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated in the same way as the overload above: the non-deprecated form adds an
     * NICapacityUnitOption.
     */
    @Deprecated
    NIQuerySpaceEfficientVolumeResult[] syncQuerySpaceEfficientVolume(NIVolumeID[] volID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated, and no same-named replacement is declared in this interface.
     */
    @Deprecated
    NIQueryExtentPoolRepositoryAllocResult[] queryExtentPoolRepositoryAlloc(NIExtentPoolID[] extentPoolID) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * createSefcStorageWithReptype and createSefcStorage take and return the same types and differ
     * only by name.
     */
    NISefcStorageConfigResult[] createSefcStorageWithReptype(NISefcStorage[] sefcStorages) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISefcStorageConfigResult[] createSefcStorage(NISefcStorage[] sefcStorages) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Uses the same NISefcStorage array input as the create methods and returns the same result
     * array type.
     */
    NISefcStorageConfigResult[] modifySefcStorage(NISefcStorage[] sefcStorages) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NISefcStorageConfigResult[] deleteSefcStorage(NISefcStorage[] sefcStorages) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated. It matches getSefcStorage(NIESSID, boolean, int, NICapacityUnitOption) without
     * the unit option.
     */
    @Deprecated
    NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails, int returnAllocatedVolumes) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated. It matches getSefcStorage(NIESSID, boolean, NICapacityUnitOption) without the
     * unit option.
     */
    @Deprecated
    NIConfigQueryResult getSefcStorage(NIESSID essID, boolean returnFullDetails) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated. It matches getSefcStorage(NIExtentPoolID[], boolean, NICapacityUnitOption)
     * without the unit option.
     */
    @Deprecated
    NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Deprecated. It matches getSefcStorage(NIExtentPoolID[], boolean, int, NICapacityUnitOption)
     * without the unit option.
     */
    @Deprecated
    NIConfigQueryResult getSefcStorage(NIExtentPoolID[] selectedIDs, boolean returnFullDetails, int returnAllocatedVolumes) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
