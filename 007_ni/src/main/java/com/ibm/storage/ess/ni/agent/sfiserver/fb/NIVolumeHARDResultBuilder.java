package com.ibm.storage.ess.ni.agent.sfiserver.fb;

import com.ibm.storage.ess.ni.application.resource.NIVolumeHARDData;

/**
 * Puts together the answer to the application of HARD extents to volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIVolumeHARDResultBuilder {
    private final NIVolumeHARDData[] hardData;

    public NIVolumeHARDResultBuilder(NIVolumeHARDData[] hardData) {
        this.hardData = hardData;
    }
}
