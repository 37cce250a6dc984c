package com.ibm.storage.ess.ni.services;

/**
 * Configuration of managed arrays.
 */
public interface NIMArrayConfigService {
}
