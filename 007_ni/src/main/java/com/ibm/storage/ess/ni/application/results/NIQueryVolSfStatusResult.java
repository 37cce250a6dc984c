package com.ibm.storage.ess.ni.application.results;

/**
 * The soft fence status of the volumes of an LSS.
 */
public interface NIQueryVolSfStatusResult extends NIResult {
}
