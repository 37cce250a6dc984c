package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The HA card as the NI services hand it out; NIHACardImpl implements it.
 */
public interface NIHACard extends NIHardwareResource {
    int getType();

    int getNumPorts();

    int getPortSpeed();
}
