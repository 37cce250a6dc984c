package com.ibm.storage.ess.ni.services;

/**
 * The initial configuration of a new storage system.
 */
public interface NIInitialConfigurationService {
}
