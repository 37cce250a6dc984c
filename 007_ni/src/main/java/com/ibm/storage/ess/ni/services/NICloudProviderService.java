package com.ibm.storage.ess.ni.services;

/**
 * Cloud service providers for transparent cloud tiering.
 */
public interface NICloudProviderService {
}
