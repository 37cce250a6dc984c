package com.ibm.storage.ess.ni.agent.sfiserver.fb;

import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Puts together the answer to the HARD query of a range of volumes from the answers of the storage facility, which
 * come back under the request's ID.
 */
public class NIQueryVolumeHARDResultRangeBuilder {
    private final NIVolumeID beginRange;
    private final NIVolumeID endRange;
    private final int count;

    public NIQueryVolumeHARDResultRangeBuilder(NIVolumeID beginRange, NIVolumeID endRange, int count) {
        this.beginRange = beginRange;
        this.endRange = endRange;
        this.count = count;
    }
}
