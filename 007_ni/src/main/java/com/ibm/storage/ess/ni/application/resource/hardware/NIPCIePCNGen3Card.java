package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The PC ie PCN gen3card as the NI services hand it out; NIPCIePCNGen3CardImpl implements it.
 */
public interface NIPCIePCNGen3Card extends NIHardwareResource {
    int getCardType();

    String getCec0PCIePort();

    String getCec1PCIePort();

    String getModulePosition();

    String getOwningEnclosureMTMS();

    String getOwningLogicalBayNumber();
}
