package com.ibm.storage.ess.ni.application.results;

/**
 * The serial numbers of volumes.
 */
public interface NIQueryVolumeSerialResult extends NIResult {
}
