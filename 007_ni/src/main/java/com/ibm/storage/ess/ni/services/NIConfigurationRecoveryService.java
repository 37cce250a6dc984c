package com.ibm.storage.ess.ni.services;

/**
 * Recovery of the configuration of a storage image.
 */
public interface NIConfigurationRecoveryService {
}
