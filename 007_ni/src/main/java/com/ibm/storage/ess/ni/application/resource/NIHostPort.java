package com.ibm.storage.ess.ni.application.resource;

/**
 * A port of an open systems host as the NI services hand it out; its ID is an NIHostPortID.
 */
public interface NIHostPort extends NIResource {
}
