package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * The initial configuration of a new storage system.
 */
public interface NIInitialConfigurationService {
    NIResult testConnection() throws NIServerException;
}
