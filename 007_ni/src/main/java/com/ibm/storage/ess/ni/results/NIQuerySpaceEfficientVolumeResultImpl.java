/*
 * Carries only the queried volume's ID, success flag and code up to NIConfigResultImpl. It adds no
 * fields or methods of its own, so its content is whatever that superclass keeps from those three
 * values.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQuerySpaceEfficientVolumeResult;
import com.ibm.storage.ess.ni.identifiers.NIVolumeID;

/**
 * Outcome of a space-efficient volume query for one volume.
 */
public class NIQuerySpaceEfficientVolumeResultImpl extends NIConfigResultImpl implements NIQuerySpaceEfficientVolumeResult {
    private static final long serialVersionUID = 1L;

    public NIQuerySpaceEfficientVolumeResultImpl(NIVolumeID volumeID, boolean successful, long code) {
        super(volumeID, successful, code);
    }
}
