package com.ibm.storage.ess.ni.application.resource;

/**
 * An IPSec connection of an HMC as the NI services hand it out.
 */
public interface NIIPSecConnection extends NIResource {
}
