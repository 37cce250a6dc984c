package com.ibm.storage.ess.ni.services;

/**
 * Traces of the storage system.
 */
public interface NITraceService {
}
