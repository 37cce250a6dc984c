package com.ibm.storage.ess.ni.application.results;

/**
 * The capacity an auxiliary volume of a type and size takes.
 */
public interface NIAuxVolumeCapacityResult extends NIResult {
    long getCapacity();
}
