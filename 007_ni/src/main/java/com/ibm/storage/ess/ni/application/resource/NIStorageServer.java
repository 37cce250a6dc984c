package com.ibm.storage.ess.ni.application.resource;

/**
 * A storage server (the LPAR of a storage image on one processor complex) as the NI services hand
 * it out; its ID is an NIStorageServerID.
 */
public interface NIStorageServer extends NIResource {
    String getLocationCode();

    String getLparName();
}
