package com.ibm.storage.ess.ni.application.resource;

/**
 * A storage plex (the storage facilities an HMC pair manages) as the NI services hand it out.
 */
public interface NIStoragePlex extends NIResource {
}
