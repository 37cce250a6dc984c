package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The PC ie PCN card as the NI services hand it out; NIPCIePCNCardImpl implements it.
 */
public interface NIPCIePCNCard extends NIHardwareResource {
    int getCardType();

    String getMicrobay1Port();

    String getMicrobay2Port();
}
