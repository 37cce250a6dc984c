package com.ibm.storage.ess.ni.services;

/**
 * The domain of a storage system that is not reachable.
 */
public interface NIOfflineDomainService {
}
