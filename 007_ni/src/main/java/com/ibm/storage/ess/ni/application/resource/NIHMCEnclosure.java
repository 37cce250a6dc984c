package com.ibm.storage.ess.ni.application.resource;

/**
 * The enclosure of a management console (HMC).
 */
public interface NIHMCEnclosure extends NIResource {
    String getLICLEVEL();
}
