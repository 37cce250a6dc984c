package com.ibm.storage.ess.ni.application.results;

/**
 * The volumes of a volume group with their Triton state.
 */
public interface NIQueryVolumeTritonStatusResult extends NIResult {
}
