package com.ibm.storage.ess.ni.services;

/**
 * Settings common to all copy services.
 */
public interface NICopyCommonService {
}
