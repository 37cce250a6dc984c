package com.ibm.storage.ess.ni.agent.sfiserver;
import com.ibm.rsct.util.CtStructuredData;
import com.ibm.storage.ess.logging.SmartLogger;
import com.ibm.storage.ess.ni.agent.cache.NIAgentCache;
import com.ibm.storage.ess.ni.agent.common.NIConfigServiceAgent;
import com.ibm.storage.ess.ni.agent.common.convert.domain.NIESSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NILSSConverter;
import com.ibm.storage.ess.ni.agent.common.convert.logical.NIVolumeConverter;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckResult;
import com.ibm.storage.ess.ni.agent.sfiserver.utility.NIOverProvisioningRatioPrecheckService;
import com.ibm.storage.ess.ni.application.resource.NICustomRolesPermissions;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.results.NIConfigCreatedResult;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NILSSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Protected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520ProtectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520Unprotected;
import com.ibm.storage.ess.ni.option.config.NIDataTypeBlock520UnprotectedVarSize;
import com.ibm.storage.ess.ni.option.config.NIVolumeDelete;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteCKDOnly;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteFBOnly;
import com.ibm.storage.ess.ni.option.config.NIVolumeDeleteForced;
import com.ibm.storage.ess.ni.resource.NILSSImpl;
import com.ibm.storage.ess.ni.resource.NIVolumeImpl;
import com.ibm.storage.ess.ni.results.NIConfigBatchResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigCreatedResultImpl;
import com.ibm.storage.ess.ni.results.NIConfigResultImpl;
import com.ibm.storage.ess.ni.services.NILogicalConfigurationService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Agent for logical configuration. It creates, modifies and deletes logical volumes and queries
 * logical subsystems. Every call reports one result per volume it handled rather than failing the
 * whole set.
 */
public class NILogicalConfigurationServiceAgent extends NIConfigServiceAgent
        implements NILogicalConfigurationService {

    private static final SmartLogger logger = new SmartLogger(NILogicalConfigurationServiceAgent.class, false);

    /**
     * Must be assigned before createVolumes or modifyVolumes runs. Both dereference it without a
     * null check.
     */
    private static NIOverProvisioningRatioPrecheckService overprovisioningPrecheckService = null;

    @Override
    public NIConfigCreatedResult[] createVolumes(NIVolume[] createVolumeSet) throws NIServerException {

        checkVolumeTypeIsAllowed(createVolumeSet, "createVolumes",
                NICustomRolesPermissions.CREATE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.CONFIGURE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_CONFIGURE_OPEN_SYSTEMS_CONFIGURATION);
        ArrayList<NIConfigCreatedResult> creationResultList = new ArrayList<>();

        NIVolumeConverter volumeConverter = new NIVolumeConverter();

        // Pre-check.
        NIOverProvisioningRatioPrecheckResult precheckResult =
                overprovisioningPrecheckService.precheckForCreateVolume(createVolumeSet);

        // Filter the failed precheck, add it into the create result.
        List<NIVolume> validVolumes = new ArrayList<>();
        for (NIVolume volume : createVolumeSet) {
            int precheckResultForVolume = precheckResult.getResult(volume);

            if (precheckResultForVolume == 0) {
                validVolumes.add(volume);
            } else {
                creationResultList.add(new NIConfigCreatedResultImpl(volume.getID(), false, precheckResultForVolume));
            }
        }
        // When every volume fails the precheck, the method returns before taking the lock or
        // configuring VRA/VRAV. An empty input set returns an empty array, not null.
        if (validVolumes.size() == 0) {
            return creationResultList.toArray(new NIConfigCreatedResult[creationResultList.size()]);
        }

        // Temporarily convert the list to array.
        NIVolume[] volumes = validVolumes.toArray(new NIVolume[validVolumes.size()]);
        // Serializes VRA/VRAV configuration and volume creation across concurrent calls on this
        // agent. The returned map is only meaningful for this call's volumes.
        synchronized (this) {
            // The map is keyed by extent pool and holds Integer return values. Those values are
            // later used to replace certain failure codes.
            Map vraVraRet = NISefcStorageAgent.configureVRAV(this, volumes, false);
            if (volumes.length == 1) {
                logger.debug_general("Only one volume is specified. Create volume serially");
                creationResultList = createVolumesSerially(volumes, vraVraRet);
            } else if (!isBatchSupported()) {
                // Create the volumes individually.
                logger.debug_general("File /essni/etc/noBatchVolumeConfig exists. Create volumes "
                        + "serially.");
                creationResultList = createVolumesSerially(volumes, vraVraRet);
            } else {
                /**
                 *  Sort the locally owned volumes based on LSS and call SEFC multiClassAction.
                 */
                HashMap<NILSSID, ArrayList<NIVolume>> volumeMap = new HashMap<>();
                // Only volumes whose LSS is locally owned are grouped. Volumes in other LSSs get
                // no result on this batch path.
                for (int i = 0; i < volumes.length; i++) {
                    NILSSID lssID = ((NIVolumeID) (volumes[i].getID())).getLSS();

                    int lssNumber = lssID.getLSSNumber();
                    if (NIAgentCache.CACHE.isLocallyOwned(lssNumber)) {
                        if (volumeMap.get(lssID) == null) {
                            volumeMap.put(lssID, new ArrayList<>());
                        }
                        volumeMap.get(lssID).add(volumes[i]);
                    }
                }

                // Create the volumes in each LSS.
                for (Object lsskey : volumeMap.keySet()) {

                    ArrayList<NIVolume> volumesPerLSS = volumeMap.get(lsskey);
                    ArrayList<NIConfigCreatedResult> creationResultPerLSSList = new ArrayList<>();
                    /**
                     * if there is only one volume in the lss,
                     * create it serially
                     */
                    if (volumesPerLSS.size() == 1) {
                        logger.debug_general(
                                "Only one volume in LSS " + ((NIVolumeID) ((volumesPerLSS.get(0).getID())))
                                        .getLSS() + ". Create volume serially");
                        creationResultPerLSSList =
                                createVolumesSerially(volumesPerLSS.toArray(new NIVolume[volumesPerLSS.size()]),
                                        vraVraRet);
                    } else {
                        // If there are more than one volume in the lss, check if all the volumes in the lss
                        // are the same.
                        boolean isDifferent = true;
                        // Despite its name, isDifferent stays true only while every volume matches
                        // the first one. A false value means at least one volume differs.
                        for (int i = 0; i < volumesPerLSS.size(); i++) {
                            isDifferent = ((NIVolumeImpl) volumesPerLSS.get(0)).isAttriEquals(
                                    (NIVolumeImpl) volumesPerLSS.get(i));
                            if (isDifferent == false) {
                                break;
                            }
                        }
                        // If the attributes are different, create the volumes individually.
                        if (isDifferent == false) {
                            logger.debug_general("The attributes of volumes in same LSS are different. Create volumes "
                                    + "serially");
                            creationResultPerLSSList =
                                    createVolumesSerially(volumesPerLSS.toArray(new NIVolume[volumesPerLSS.size()]),
                                            vraVraRet);
                        } else {
                            // The attributes are the same, call multiClassAction. The maximum number of resources
                            // that can be created in one batch is 64.
                            for (int m = 0; m < volumesPerLSS.size(); ) {
                                NIConfigBatchResultImpl[] batchResults;
                                // Temporary variables for each batch.
                                List<NIVolume> volumesPerBatch = new ArrayList<>();

                                if ((volumesPerLSS.size() - m) < 64) {
                                    volumesPerBatch = volumesPerLSS.subList(m, volumesPerLSS.size());
                                    m = volumesPerLSS.size();
                                } else {
                                    volumesPerBatch = volumesPerLSS.subList(m, m + 64);
                                    m += 64;
                                }
                                batchResults =
                                        (NIConfigBatchResultImpl[]) executeBatchClassAction(
                                                "IBM.EssLogicalVolume",
                                                (volumesPerBatch.get(0)).getID(),
                                                volumeConverter, "createVolumes",
                                                volumeConverter.toMutipleVolumesCreateAction(
                                                        volumesPerBatch.toArray(new NIVolume[volumesPerBatch.size()])));

                                // If the batch asks for a retry, create the volumes of this batch separately.
                                if (batchResults[0].needsReTry() == true) {
                                    logger.warning("Batch creation failed. Retry the operation serially.");
                                    creationResultPerLSSList.addAll(
                                            createVolumesSerially(volumesPerBatch.toArray(new
                                                    NIVolume[volumesPerBatch.size()]), vraVraRet));
                                } else if (batchResults.length == 1) {
                                    // Only one result is returned: it applies to all the volumes of the batch.
                                    for (int i = 0; i < volumesPerBatch.size(); i++) {
                                        // Set the correct error code for all the resources only if VRA/VRAV reported
                                        // an error.
                                        NIConfigCreatedResultImpl resultInfo = new NIConfigCreatedResultImpl(
                                                (volumesPerBatch.get(i)).getID(), batchResults[0].isSuccessful(),
                                                batchResults[0].getCode());
                                        NIConfigCreatedResult vraVravRetResult =
                                                (NIConfigCreatedResult) updateVolumeResultWithVRAVRet
                                                        (volumesPerBatch.get(i), vraVraRet, resultInfo);
                                        creationResultPerLSSList.add(vraVravRetResult);
                                    }
                                } else {
                                    // One result per volume, add the result to the result list.
                                    for (int p = 0; p < batchResults.length; p++) {
                                        NIConfigCreatedResultImpl resultInfo = new NIConfigCreatedResultImpl(
                                                batchResults[p].getResourceID(), batchResults[p].isSuccessful(),
                                                batchResults[p].getCode());
                                        // Set the correct error code for all the resources only if VRA/VRAV reported
                                        // an error.
                                        NIConfigCreatedResult vraVravRetResult =
                                                (NIConfigCreatedResult) updateVolumeResultWithVRAVRet
                                                        (volumesPerBatch.get(p), vraVraRet, resultInfo);
                                        creationResultPerLSSList.add(vraVravRetResult);
                                    }
                                }
                            }
                        }
                    }
                    creationResultList.addAll(creationResultPerLSSList);
                }
            }
        }

        // Null rather than an empty array when no volume produced a result. This happens, for
        // example, when none of the volumes are locally owned on the batch path.
        NIConfigCreatedResult[] outCreationResult = null;
        if (!creationResultList.isEmpty()) {
            outCreationResult = creationResultList.toArray(new NIConfigCreatedResult[creationResultList.size()]);
        }

        return outCreationResult;
    }

    /**
     * Rewrites a failed result with the VRA/VRAV return value recorded for the volume's extent
     * pool. This happens only when four things hold: the volume is not an alias, its storage
     * allocation method is 0, 1 or 2, the failure code is one of the four listed, and the pool's
     * value is neither 0 nor 1. In every other case the result is returned unchanged. Callers must
     * pass a non-null volume.
     */
    private NIConfigResult
    updateVolumeResultWithVRAVRet(NIVolume volume, Map vraVraRet,
                                  NIConfigResult result) {

        if (volume != null && volume.isAlias()) {
            return result;
        }

        boolean setVraVravRet = false;
        // Defaults to 1, which is never used as a replacement. A pool missing from the map, or a
        // null map, therefore leaves the result as it was.
        int vraVravRetValue = 1;

        if (volume.getStorageAllocationMethod() == 1
                || volume.getStorageAllocationMethod() == 2
                || volume.getStorageAllocationMethod() == 0) {
            setVraVravRet = true;

            if ((vraVraRet != null) && (volume.getExtentPool() != null)
                    && (vraVraRet.get(volume.getExtentPool()) != null)) {
                vraVravRetValue = (Integer) vraVraRet.get(volume.getExtentPool());
            }
        }

        // If it is not success and there is the error caused by VRA/VRAV, overwrite the code with the
        // VRA/VRAV return value.
        if (setVraVravRet == true && result.isSuccessful() == false
                && (result.getCode() == -1101839271
                || result.getCode() == -1101851547
                || result.getCode() == -1101839270
                || result.getCode() == -1101835195)
                && (vraVravRetValue != 0 && vraVravRetValue != 1)) {
            // Keeps the result's subtype, because createVolumes casts the returned value back to
            // NIConfigCreatedResult.
            if (result instanceof NIConfigCreatedResult) {
                result = new NIConfigCreatedResultImpl(volume.getID(), false, vraVravRetValue);
            } else {
                result = new NIConfigResultImpl(volume.getID(), false, vraVravRetValue);
            }
        }
        return result;
    }

    /**
     * Batch operation is disabled when file "/essni/etc/noBatchVolumeConfig" exists.
     *
     * @return whether batch operation is enabled
     */
    private boolean isBatchSupported() {

        boolean batchSupported = true;

        File noBatchVolumeConfig = new File("/essni/etc/noBatchVolumeConfig");
        if (noBatchVolumeConfig.exists()) {
            batchSupported = false;
        }

        return batchSupported;
    }

    /**
     * Takes no permission check or lock. Each alias is created with its own call, and results keep
     * input order. An empty input returns an empty array.
     */
    @Override
    public NIConfigCreatedResult[] createAliasVolumes(NIVolume[] volumes) throws NIServerException {

        NIConfigCreatedResult[] result = new NIConfigCreatedResult[volumes.length];
        NIVolumeConverter converter = new NIVolumeConverter();
        /*
         * alias volumes are created one at a time
         */
        for (int i = 0; i < volumes.length; i++) {
            result[i] = executeCreate("IBM.EssLogicalVolume", volumes[i], converter);
        }

        return result;
    }

    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids) throws NIServerException {
        // With no options there is no CKD/FB restriction and the delete is not forced.
        return deleteVolumes(ids, new NIVolumeDelete[]{});
    }

    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete option)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        // A null option is stored as is. Since instanceof is false for null, it acts as no option.
        NIVolumeDelete[] options = new NIVolumeDelete[1];
        options[0] = option;
        return this.deleteVolumes(ids, options);
    }

    /**
     * Deletes one volume at a time, keeping input order. Type -1 means no CKD/FB restriction, 0
     * means CKD only and 1 means FB only. If several type options are given, the last one wins,
     * and the same applies to the forced option.
     */
    private ArrayList deleteVolumesSerially(NIVolumeID[] ids, NIVolumeDelete[] options)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        int type = -1;
        NIVolumeDelete forced_opt = null;

        for (int j = 0; j < options.length; j++) {
            if (options[j] instanceof NIVolumeDeleteCKDOnly) {
                type = 0;
            } else if (options[j] instanceof NIVolumeDeleteFBOnly) {
                type = 1;
            } else if (options[j] instanceof NIVolumeDeleteForced) {
                forced_opt = options[j];
            }
        }

        ArrayList deletionResultList = new ArrayList();
        for (int i = 0; i < ids.length; i++) {
            /*
             * Check LSS type:
             * If the LSS is known and its type does not match the requested volume type,
             * return the mismatch code
             */
            int lssID = ids[i].getLSS().getLSSNumber();
            // An LSS that is absent from the cache is not checked, and the delete is attempted
            // anyway.
            if (type != -1 && NIAgentCache.CACHE.exists(lssID) && (
                    !NIAgentCache.CACHE.isType(type, lssID))) {
                deletionResultList.add(
                        new NIConfigResultImpl(ids[i], false, -1099694066L));
                continue;
            }

            NIVolumeConverter converter = new NIVolumeConverter();
            CtStructuredData data = converter.toDeleteOption(forced_opt);
            NIConfigResult result =
                    executeDelete("IBM.EssLogicalVolume", ids[i], data, converter);
            deletionResultList.add(result);
        }

        return deletionResultList;
    }

    /**
     * Unlike createVolumes, this takes no lock and does not filter by local ownership. It always
     * returns an array, empty when ids is empty.
     */
    @Override
    public NIConfigResult[] deleteVolumes(NIVolumeID[] ids, NIVolumeDelete[] options)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {

        checkVolumeTypeIsAllowed(ids, "deleteVolumes", NICustomRolesPermissions.DELETE_REINITIALIZE_IBM_Z_VOLUMES,
                NICustomRolesPermissions.DELETE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_DELETE_OPEN_SYSTEMS_CONFIGURATION);
        ArrayList deletionResultList = new ArrayList();
        NIVolumeConverter converter = new NIVolumeConverter();
        NIVolumeDelete forced_opt = null;

        if (ids.length == 1) {
            logger.debug_general("Only one volume is specified. Delete volume serially");
            deletionResultList.addAll(deleteVolumesSerially(ids, options));
        } else if (!isBatchSupported()) {
            // Delete the volumes individually.
            logger.debug_general(
                    "File /essni/etc/noBatchVolumeConfig exists. Delete volumes " +
                            "serially.");
            deletionResultList.addAll(deleteVolumesSerially(ids, options));
        } else {
            /*
             * sort the volume according to LSS
             */
            HashMap volumeMap = new HashMap();
            for (int i = 0; i < ids.length; i++) {
                if (volumeMap.get(ids[i].getLSS()) == null) {
                    volumeMap.put(ids[i].getLSS(), new ArrayList());
                }
                ((ArrayList) volumeMap.get(ids[i].getLSS())).add(ids[i]);
            }

            // The same option parsing as deleteVolumesSerially. That method is also given the raw
            // options and parses them again.
            int type = -1;
            /*
             * check if it is to delete CKD or FB volumes
             */
            for (int j = 0; j < options.length; j++) {
                if (options[j] instanceof NIVolumeDeleteCKDOnly) {
                    type = 0;
                } else if (options[j] instanceof NIVolumeDeleteFBOnly) {
                    type = 1;
                } else if (options[j] instanceof NIVolumeDeleteForced) {
                    forced_opt = options[j];
                }
            }

            for (Object volIDs : volumeMap.keySet()) {
                ArrayList l = (ArrayList) volumeMap.get(volIDs);
                /*
                 * Check LSS type:
                 * If the LSS is known and its type does not match the requested volume type,
                 * return the mismatch code
                 */
                int lssID = ((NIVolumeID) (l.get(0))).getLSS().getLSSNumber();
                if (type != -1 && NIAgentCache.CACHE.exists(lssID) && (
                        !NIAgentCache.CACHE.isType(type, lssID))) {
                    for (int m = 0; m < l.size(); m++) {
                        deletionResultList.add(
                                new NIConfigResultImpl((NIResourceID) l.get(m), false, -1099694066L));
                    }
                    continue;
                }

                if (l.size() == 1) {
                    /*
                     * if it is only one volume in the lss,
                     * delete it serially
                     */
                    logger.debug_general("Only one volume in LSS" + ((NIVolumeID) (l.get(0))).getLSS() +
                            ". Delete volume serially.");
                    deletionResultList.addAll(deleteVolumesSerially((NIVolumeID[]) l.toArray(new NIVolumeID[1]),
                            options));
                } else {
                    /*
                     * if there are more than one volume in the lss, call multiClassAction
                     */
                    NIConfigBatchResultImpl[] result;
                    // The maximum number of resources that can be deleted in one batch is 32.
                    for (int m = 0; m < l.size(); ) {

                        List<NIResourceID> volumesPerBatch = new ArrayList<>();

                        if ((l.size() - m) < 32) {
                            volumesPerBatch = l.subList(m, l.size());
                            m = l.size();
                        } else {
                            volumesPerBatch = l.subList(m, m + 32);
                            m += 32;
                        }

                        result =
                                (NIConfigBatchResultImpl[]) executeBatchClassAction(
                                        "IBM.EssLogicalVolume",
                                        volumesPerBatch.get(0),
                                        converter, "deleteVolumes",
                                        converter.toMutipleVolumesDeleteAction(volumesPerBatch.toArray
                                                        (new NIVolumeID[volumesPerBatch.size()]),
                                                forced_opt));

                        // If the batch asks for a retry, delete the volumes of this batch separately.
                        if (result[0].needsReTry() == true) {
                            logger.warning("Deletion failed. Retry the operation serially.");
                            deletionResultList.addAll(
                                    deleteVolumesSerially(volumesPerBatch.toArray(new
                                            NIVolumeID[volumesPerBatch.size()]), options));
                        } else if (result.length == 1) {
                            /*
                             * Only one result is returned: it applies to all the volumes of the batch.
                             */
                            for (int n = 0; n < volumesPerBatch.size(); n++) {
                                deletionResultList.add(
                                        new NIConfigResultImpl((NIResourceID) volumesPerBatch.get(n),
                                                result[0].isSuccessful(), result[0].getCode()));
                            }
                        } else {
                            // One result per volume, add the result to the result list.
                            for (int p = 0; p < result.length; p++) {
                                NIConfigResultImpl resultInfo = new NIConfigResultImpl(result[p].getResourceID(),
                                        result[p].isSuccessful(), result[p].getCode());
                                deletionResultList.add(resultInfo);
                            }
                        }
                    }
                }
            }
        }

        return (NIConfigResult[]) deletionResultList.toArray(
                new NIConfigResult[deletionResultList.size()]);

    }

    @Override
    public NIConfigResult[] modifyVolumes(NIVolume[] modVolumeSet) throws NIServerException {

        checkVolumeTypeIsAllowed(modVolumeSet, "modifyVolumes",
                NICustomRolesPermissions.MANAGE_IBM_Z_VOLUMES_AND_LSSs,
                NICustomRolesPermissions.MANAGE_OPEN_SYSTEMS_CONFIGURATION,
                NICustomRolesPermissions.IBM_I_MANAGE_OPEN_SYSTEMS_CONFIGURATION);
        List<NIConfigResult> modifyResultList = new ArrayList<>();

        // When the whole set is a TSE migration, each locally owned volume is refused with a fixed
        // code, and volumes owned elsewhere get no result. No precheck or modify call runs in this
        // case.
        if (NISefcStorageAgent.isAllTSEMigration(this, modVolumeSet)) {
            // The migration is refused for every locally owned volume.
            for (int i = 0; i < modVolumeSet.length; i++) {
                int lssID = ((NIVolumeID) modVolumeSet[i].getID()).getLSS().getLSSNumber();
                if (NIAgentCache.CACHE.isLocallyOwned(lssID)) {
                    modifyResultList.add(new NIConfigResultImpl(modVolumeSet[i].getID(),
                            false, -1101835166L));
                }
            }
        } else {
            NIOverProvisioningRatioPrecheckResult precheckResult =
                    overprovisioningPrecheckService.precheckForModifyVolume(modVolumeSet);

            // Filter the failed precheck volume and add it into the modification result.
            List<NIVolume> validVolumes = new ArrayList<>();
            for (NIVolume volume : modVolumeSet) {
                int precheckResultForVolume = precheckResult.getResult(volume);

                if (precheckResultForVolume == 0) {
                    validVolumes.add(volume);
                } else {
                    modifyResultList.add(new NIConfigResultImpl(volume.getID(), false, precheckResultForVolume));
                }
            }
            if (validVolumes.size() == 0) {
                // The early return's array has runtime type NIConfigResultImpl[], unlike the
                // NIConfigResult[] returned at the end.
                return modifyResultList.toArray(new NIConfigResultImpl[modifyResultList.size()]);
            }

            // Temporarily convert the list to array.
            NIVolume[] volumes = validVolumes.toArray(new NIVolume[validVolumes.size()]);

            synchronized (this) {
                // The second argument is true here and false in createVolumes.
                Map vraVraRet = NISefcStorageAgent.configureVRAV(this, volumes, true);

                for (int i = 0; i < volumes.length; i++) {
                    int lssID = ((NIVolumeID) volumes[i].getID()).getLSS().getLSSNumber();

                    // Volumes in LSSs that are not locally owned are skipped and get no result.
                    if (NIAgentCache.CACHE.isLocallyOwned(lssID)) {
                        // Check if the volume is iSystem Volumes.
                        int precheckResultForVolume = precheckForISystemVolume(volumes[i]);

                        NIConfigResult modResult = null;

                        if (precheckResultForVolume == 0) {
                            if (((NIVolumeImpl) volumes[i]).isCapacityValid()) {
                                modResult = executeModify("IBM.EssLogicalVolume", volumes[i],
                                        new NIVolumeConverter());
                            } else {
                                modResult = new
                                        NIConfigResultImpl(volumes[i].getID(), false, -1101829735L);
                            }

                            // Also applied to the capacity-invalid result. Codes outside the
                            // listed four pass through unchanged. Failures from the iSystem
                            // precheck are never remapped.
                            modResult = updateVolumeResultWithVRAVRet(volumes[i], vraVraRet, modResult);
                        } else {
                            modResult = new NIConfigResultImpl(volumes[i].getID(), false, precheckResultForVolume);
                        }

                        modifyResultList.add(modResult);
                    }
                }
            }
        }

        NIConfigResult[] outModifyResult = null;
        if (!modifyResultList.isEmpty()) {
            outModifyResult = modifyResultList.toArray(new NIConfigResult[modifyResultList.size()]);
        }

        return outModifyResult;
    }

    /**
     * For the four 520-byte block data types, refuses a request that sets the data type or the
     * requested capacity. If both are set, the data type code wins. Returns 0 when the
     * modification may proceed. The volume's data type must be non-null.
     */
    private int precheckForISystemVolume(NIVolume volume) {
        NIVolumeImpl volumeImpl = (NIVolumeImpl) volume;

        if (volumeImpl.getDataType().equals(NIDataTypeBlock520Protected.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520ProtectedVarSize.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520Unprotected.Option)
                || volumeImpl.getDataType().equals(NIDataTypeBlock520UnprotectedVarSize.Option)) {
            if (volumeImpl.getSetMethods().contains("setDataType")) {
                return -1101831097;
            } else if (volumeImpl.getSetMethods().contains("setRequestedCapacity")) {
                return -1101831056;
            }
        }

        return 0;
    }

    @Override
    public NIConfigQueryResult getLogicalSubsystems(NIESSID id) throws NIServerException {

        // The storage facility image is queried first. A non-zero code is returned as is, and LSSs
        // are not queried.
        NIConfigQueryResult essQueryResult =
                executeQuery("IBM.EssStorageFacilityImage", null, new NIESSConverter());
        if (essQueryResult.getCode() != 0) {
            return essQueryResult;
        }
        NIConfigQueryResult queryResult =
                executeQuery("IBM.EssLogicalSubsystem", null, new NILSSConverter());
        if (queryResult.getCode() == 0
                && queryResult.getResourceList().size() > 0) {
            // fill in the correct LSS ID returned from SEFC
            List<?> lss = queryResult.getResourceList();
            // Takes the facility ID from the first image, so a zero code is assumed to come with
            // at least one resource.
            NIESSID sfiID = (NIESSID) ((NIESS) essQueryResult.getResourceList().get(0)).getID();

            // Rebuilds each LSS ID under the facility ID while keeping its LSS number and SSID.
            for (NILSSImpl i : (List<NILSSImpl>) lss) {
                i.setID(new NILSSID(sfiID, ((NILSSID) i.getID()).getLSSNumber(),
                        ((NILSSID) i.getID()).getSSID()));
            }
        }
        return queryResult;
    }

}
