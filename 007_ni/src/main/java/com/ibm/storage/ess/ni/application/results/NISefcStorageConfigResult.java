package com.ibm.storage.ess.ni.application.results;

/**
 * Outcome of a configuration request on space-efficient FlashCopy storage.
 */
public interface NISefcStorageConfigResult extends NIResult {
}
