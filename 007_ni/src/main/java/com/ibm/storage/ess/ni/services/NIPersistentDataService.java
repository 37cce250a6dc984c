package com.ibm.storage.ess.ni.services;

/**
 * Data clients keep on the HMC.
 */
public interface NIPersistentDataService {
}
