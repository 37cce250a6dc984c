package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to the initialization status query of volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIVolInitStatusBuilder {
    private final NIVolumeID[] volumes;

    public NIVolInitStatusBuilder(NIVolumeID[] volumes) {
        this.volumes = volumes;
    }
}
