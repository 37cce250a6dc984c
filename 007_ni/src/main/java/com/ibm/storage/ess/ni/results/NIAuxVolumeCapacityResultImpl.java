/*
 * Holds one capacity value next to the success flag and code handed to NIResultImpl. In the
 * constructor, capacity comes first, before successful and code.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIAuxVolumeCapacityResult;

/**
 * The capacity an auxiliary volume takes.
 */
public class NIAuxVolumeCapacityResultImpl extends NIResultImpl implements NIAuxVolumeCapacityResult {
    private static final long serialVersionUID = 1L;

    private final long capacity;

    public NIAuxVolumeCapacityResultImpl(long capacity, boolean successful, long code) {
        super(successful, code);
        this.capacity = capacity;
    }

    public long getCapacity() {
        return capacity;
    }
}
