package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to the host access query of volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIQueryVolumeHostAccessResultBuilder {
    private final NIVolumeID[] volumes;

    public NIQueryVolumeHostAccessResultBuilder(NIVolumeID[] volumes) {
        this.volumes = volumes;
    }
}
