package com.ibm.storage.ess.ni.services;

/**
 * System events of the storage system.
 */
public interface NISystemEventService {
}
