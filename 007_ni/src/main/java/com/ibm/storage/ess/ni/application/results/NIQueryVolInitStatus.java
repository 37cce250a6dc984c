package com.ibm.storage.ess.ni.application.results;

/**
 * The initialization status of volumes.
 */
public interface NIQueryVolInitStatus extends NIResult {
}
