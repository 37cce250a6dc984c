package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIZHyperLinkPortID;

/**
 * The z hyper link port link statistic result as the NI services hand it out; NIZHyperLinkPortLinkStatisticResultImpl implements it.
 */
public interface NIZHyperLinkPortLinkStatisticResult extends NIResult {
    NIZHyperLinkPortID getID();

    void setID(NIZHyperLinkPortID id);

    String getZHyperLinkSpeed();

    int getZHyperLinkWidth();

    int getZHyperLinkStatus();

    int getZHyperLinkBadTLPCount();

    int getZHyperLinkBadDLPCount();

    int getZHyperLinkPortReceiveErrorCount();

    String[] getZHyperLinkTransmitterOpticalPower();

    String[] getZHyperLinkReceiverOpticalPower();

    String getZHyperLinkStatisticsTimestamp();

    int[] getZHyperLinkLaneId();

    int getZHyperLinkPortOverSubscriptionStatus();

    String getLocalLinkID();

    String getRemoteLinkID();

    String getLocalLinkWwnn();

    String getRemoteLinkWwnn();
}
