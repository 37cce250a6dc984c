/*
 * Pairs a volume group's volume IDs with an int array of Triton states. The group ID, success flag
 * and code are passed to NIConfigResultImpl. The constructor stores the list and the array by
 * reference and does not compare their lengths.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryVolumeTritonStatusResult;
import com.ibm.storage.ess.ni.identifiers.NIVolumeGroupID;
import java.util.List;

/**
 * The volumes of a volume group, each with its Triton state.
 */
public class NIQueryVolumeTritonStatusResultImpl extends NIConfigResultImpl implements NIQueryVolumeTritonStatusResult {
    private static final long serialVersionUID = 1L;

    private final List volumeIDs;
    private final int[] tritonStates;

    public NIQueryVolumeTritonStatusResultImpl(NIVolumeGroupID volumeGroupID, List volumeIDs, int[] tritonStates, boolean successful, long code) {
        super(volumeGroupID, successful, code);
        this.volumeIDs = volumeIDs;
        this.tritonStates = tritonStates;
    }
}
