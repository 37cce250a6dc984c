package com.ibm.storage.ess.ni.application.results;

/**
 * The value of a storage image control.
 */
public interface NIQueryRsControlsResult extends NIResult {
    int getRsControlValue();
}
