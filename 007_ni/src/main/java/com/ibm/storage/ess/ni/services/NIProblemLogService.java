package com.ibm.storage.ess.ni.services;

/**
 * The problem log of the storage system.
 */
public interface NIProblemLogService {
}
