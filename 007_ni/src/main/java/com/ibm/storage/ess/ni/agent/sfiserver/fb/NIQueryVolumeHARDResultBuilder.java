package com.ibm.storage.ess.ni.agent.sfiserver.fb;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to the HARD query of volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIQueryVolumeHARDResultBuilder {
    private final NIVolumeID[] volumes;

    public NIQueryVolumeHARDResultBuilder(NIVolumeID[] volumes) {
        this.volumes = volumes;
    }
}
