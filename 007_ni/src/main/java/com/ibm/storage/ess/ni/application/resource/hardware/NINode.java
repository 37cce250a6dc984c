package com.ibm.storage.ess.ni.application.resource.hardware;

/**
 * The node as the NI services hand it out; NINodeImpl implements it.
 */
public interface NINode extends NIHardwareResource {
    int getProcessorConfig();

    int getProcessorType();

    String getLICBundle();

    String getLICRelease();

    int getTotalMemory();

    String getCECRefCode();

    int getCECState();

    String getServerState();

    String getPartitionRefCode();

    int getPartitionState();

    int getLPARState();

    int getNodeNum();

    int getProcessorCoreCount();

    String getNodeName();
}
