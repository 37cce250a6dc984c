package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The z hyper link port as the NI services hand it out; NIZHyperLinkPortImpl implements it.
 */
public interface NIZHyperLinkPort extends NIHardwareResource {
    String getLogicalName();

    String getPortSpeed();

    int getLinkStatus();
}
