package com.ibm.storage.ess.ni.services;

/**
 * Loading of code levels onto the storage system.
 */
public interface NICodeLoadService {
}
