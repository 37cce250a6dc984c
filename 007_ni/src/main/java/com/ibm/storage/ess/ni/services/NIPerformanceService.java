package com.ibm.storage.ess.ni.services;

/**
 * Performance samples of the storage system.
 */
public interface NIPerformanceService {
}
