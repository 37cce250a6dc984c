/*
 * Two parameterless calls create and delete a cloud service provider, each answering with an
 * NIResult.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * Cloud service providers for transparent cloud tiering.
 */
public interface NICloudProviderService {
    /**
     * Its empty parameter list matches CREATE_CLOUD_SERVER_PARAM in NISecurityUtil, and the two
     * must change together.
     */
    NIResult createCloudServiceProvider() throws NIServerException;

    NIResult deleteCloudServiceProvider() throws NIServerException;
}
