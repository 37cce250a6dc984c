package com.ibm.storage.ess.ni.application.results;

/**
 * The state of a space-efficient volume.
 */
public interface NIQuerySpaceEfficientVolumeResult extends NIResult {
}
