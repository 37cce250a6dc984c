package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.option.config.NIFabricTopology;

/**
 * The IO port as the NI services hand it out; NIIOPortImpl implements it.
 */
public interface NIIOPort extends NIHardwareResource {
    int getTopology();

    NIFabricTopology getTopologyOption();

    long getWWPN();

    int getInterfaceID();

    int getPortType();
}
