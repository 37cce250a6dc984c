package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to the query of space efficient volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NISpaceEfficientVolumeQueryBuilder {
    private final NIVolumeID[] volumes;

    public NISpaceEfficientVolumeQueryBuilder(NIVolumeID[] volumes) {
        this.volumes = volumes;
    }
}
