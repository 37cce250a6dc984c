package com.ibm.storage.ess.ni.application.results;

/**
 * The hosts that access volumes.
 */
public interface NIQueryVolumeHostAccessResult extends NIResult {
}
