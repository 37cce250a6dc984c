package com.ibm.storage.ess.ni.agent.sfiserver.config;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to a configuration request on volumes, with the number of answers each gives from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIConfigResultsBuilder {
    private final NIVolumeID[] volumes;
    private final int answersPerVolume;

    public NIConfigResultsBuilder(NIVolumeID[] volumes, int answersPerVolume) {
        this.volumes = volumes;
        this.answersPerVolume = answersPerVolume;
    }
}
