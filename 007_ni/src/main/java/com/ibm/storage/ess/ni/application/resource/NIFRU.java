package com.ibm.storage.ess.ni.application.resource;

/**
 * A field replaceable unit as the NI services hand it out; its ID is an NIFRUID.
 */
public interface NIFRU extends NIResource {
}
