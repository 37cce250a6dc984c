package com.ibm.storage.ess.ni.services;

/**
 * The storage systems of the enterprise.
 */
public interface NIEnterpriseService {
}
