/*
 * Maps space efficient FlashCopy storage onto the logical configuration agent's auxiliary volume
 * calls. Each NISefcStorage becomes an NIAuxVolumeImpl whose ID number is its extent pool's
 * number, and the agent creates, modifies, deletes or reads these volumes in one batch. Each
 * result is matched back to its pool by its index in the batch, and queries turn each auxiliary
 * volume back into an NISefcStorage of its pool and capacity.
 */
package com.ibm.storage.ess.ni.agent.sfiserver;

import com.ibm.storage.ess.ni.application.resource.NIAuxVolume;
import com.ibm.storage.ess.ni.application.resource.NIVolume;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NISefcStorageConfigResult;
import com.ibm.storage.ess.ni.ca.sestg.NISefcStorage;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIAuxVolumeID;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.option.NICapacityUnitOption;
import com.ibm.storage.ess.ni.resource.NIAuxVolumeImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NISefcStorageConfigResultImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The space efficient FlashCopy storage of the extent pools, for the logical configuration agent:
 * the storage of a pool is its repository, the auxiliary volume of the pool that has the pool's
 * number, created, resized, deleted and read through the agent's auxiliary volume methods.
 */
public class NISefcStorageAgent {
    /** The storage allocation method of a track space efficient volume. */
    static final int TSE = 1;

    /**
     * All members are static, so the class is never instantiated.
     */
    private NISefcStorageAgent() {
    }

    /**
     * The return codes of configuring the virtual rank auxiliary volumes of the volumes' pools,
     * by pool. This agent configures none (the repository of a pool is made by createSefcStorage),
     * so the map is empty and no volume result is replaced.
     */
    static Map configureVRAV(NILogicalConfigurationServiceAgent agent, NIVolume[] volumes, boolean modify) {
        return new HashMap();
    }

    /** Whether each volume is changed to track space efficient storage. */
    static boolean isAllTSEMigration(NILogicalConfigurationServiceAgent agent, NIVolume[] volumes) {
        // An empty array gives false, so a request with no volumes is not a TSE migration.
        if (volumes.length == 0) {
            return false;
        }
        for (int i = 0; i < volumes.length; i++) {
            // A volume qualifies only if setStorageAllocationMethod was called on it with TSE (1).
            // For example, if one of three volumes never had the method set, the result is false.
            if (!volumes[i].getSetMethods().contains("setStorageAllocationMethod")
                    || volumes[i].getStorageAllocationMethod() != TSE) {
                return false;
            }
        }
        return true;
    }

    private static NIAuxVolumeImpl repository(NISefcStorage storage) {
        NIExtentPoolID pool = storage.getExtentPool();
        // The repository's ID reuses the pool's image and number, so pool 3's repository is
        // auxiliary volume 3 of the same image.
        return new NIAuxVolumeImpl(new NIAuxVolumeID(pool.getESS(), pool.getExtentPoolNumber()), pool,
                storage.getRepositoryCapacity());
    }

    private static NISefcStorageConfigResult[] results(NISefcStorage[] storages, NIConfigResult[] results) {
        // Relies on results[i] being the agent's answer for storages[i], one result per storage in
        // the same order.
        NISefcStorageConfigResult[] r = new NISefcStorageConfigResult[storages.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = new NISefcStorageConfigResultImpl(storages[i].getExtentPool(), results[i].isSuccessful(),
                    results[i].getCode());
        }
        return r;
    }

    static NISefcStorageConfigResult[] createSefcStorage(NILogicalConfigurationServiceAgent agent,
            NISefcStorage[] storages) throws NIServerException {
        NIAuxVolume[] volumes = new NIAuxVolume[storages.length];
        for (int i = 0; i < volumes.length; i++) {
            volumes[i] = repository(storages[i]);
        }
        return results(storages, agent.createAuxVolumes(volumes));
    }

    static NISefcStorageConfigResult[] modifySefcStorage(NILogicalConfigurationServiceAgent agent,
            NISefcStorage[] storages) throws NIServerException {
        NIAuxVolume[] volumes = new NIAuxVolume[storages.length];
        for (int i = 0; i < volumes.length; i++) {
            NIAuxVolumeImpl volume = repository(storages[i]);
            // The auxiliary volume is given the requested repository capacity, which is the size
            // the agent's modify call resizes it to.
            volume.setCapacity(storages[i].getRepositoryCapacity());
            volumes[i] = volume;
        }
        return results(storages, agent.modifyAuxVolumes(volumes));
    }

    static NISefcStorageConfigResult deleteSefcStorage(NILogicalConfigurationServiceAgent agent, NISefcStorage storage)
            throws NIServerException {
        return deleteSefcStorage(agent, storage.getExtentPool());
    }

    static NISefcStorageConfigResult deleteSefcStorage(NILogicalConfigurationServiceAgent agent, NIExtentPoolID pool)
            throws NIServerException {
        // Only one ID is sent, so the single result is at index 0.
        NIConfigResult result = agent.deleteAuxVolumes(
                new NIAuxVolumeID[] { new NIAuxVolumeID(pool.getESS(), pool.getExtentPoolNumber()) })[0];
        return new NISefcStorageConfigResultImpl(pool, result.isSuccessful(), result.getCode());
    }

    static NIConfigQueryResult getSefcStorage(NILogicalConfigurationServiceAgent agent, NIESSID ess,
            boolean returnFullDetails, int returnAllocatedVolumes, NICapacityUnitOption capUnit) throws NIServerException {
        // Reads every auxiliary volume of the image, and each one is reported as the storage of
        // its pool.
        return storages(agent.getAuxVolumes(ess));
    }

    static NIConfigQueryResult getSefcStorage(NILogicalConfigurationServiceAgent agent, NIExtentPoolID[] pools,
            boolean returnFullDetails, int returnAllocatedVolumes, NICapacityUnitOption capUnit) throws NIServerException {
        return storages(agent.getAuxVolumes(pools));
    }

    private static NIConfigQueryResult storages(NIConfigQueryResult volumes) {
        // A failed query is handed back as it stands, with its own code.
        if (!volumes.isSuccessful()) {
            return volumes;
        }
        List list = new ArrayList();
        for (Object o : volumes.getResourceList()) {
            // The cast holds for the NIAuxVolumeImpl resources that the agent's auxiliary volume
            // queries return.
            NIAuxVolumeImpl volume = (NIAuxVolumeImpl) o;
            list.add(new NISefcStorage(volume.getExtentPool(), volume.getCapacity()));
        }
        // The query's code is kept in the converted result.
        return new NIConfigQueryResultImpl(list, true, volumes.getCode());
    }
}
