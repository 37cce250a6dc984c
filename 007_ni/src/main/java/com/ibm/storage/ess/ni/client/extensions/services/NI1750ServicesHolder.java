package com.ibm.storage.ess.ni.client.extensions.services;

import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClient;

/**
 * The services of a connection to a 1750 storage system, which speaks the protocol of the 2107.
 */
public class NI1750ServicesHolder extends NI2107ServicesHolder {
    public NI1750ServicesHolder(NIReliableCommunicationsClient client) {
        super(client);
    }
}
