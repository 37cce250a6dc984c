package com.ibm.storage.ess.ni.application.results;

/**
 * The HARD extents of volumes.
 */
public interface NIQueryVolumeHARDResult extends NIResult {
}
