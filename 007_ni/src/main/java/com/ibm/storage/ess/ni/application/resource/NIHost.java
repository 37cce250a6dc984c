package com.ibm.storage.ess.ni.application.resource;

/**
 * An open systems host as the NI services hand it out; its ID is an NIHostID.
 */
public interface NIHost extends NIResource {
}
