package com.ibm.storage.ess.ni.application.resource;

/**
 * An I/O port of a storage image as the NI services hand it out; its ID is an NIIOPortID.
 */
public interface NIIOPort extends NIResource {
    /** The location code of the port. */
    String getLocation();

    /** The number of the port on its adapter. */
    int getInterfaceId();

    /** 1 while the port is online. */
    int getState();
}
