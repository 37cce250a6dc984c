package com.ibm.storage.ess.ni.client.extensions.services;

import com.ibm.storage.ess.ni.client.services.NIEventServiceImpl;
import com.ibm.storage.ess.ni.client.services.NIPerformanceServiceImpl;
import com.ibm.storage.ess.ni.communication.client.NICommunicationClient;
import com.ibm.storage.ess.ni.services.NIEventService;
import com.ibm.storage.ess.ni.services.NIPerformanceService;

/**
 * The services of a connection to a 2105 storage system: stubs over the 2105 connection, with the
 * connection's own event service and a performance service that the 2105 does not support.
 */
public class NI2105ServicesHolder extends NIServicesHolder {
    public NI2105ServicesHolder(NICommunicationClient client, NIEventServiceImpl eventService) {
        for (Class service : SERVICE_INTERFACES) {
            put(service, NI2107ServicesHolder.stub(service, client.getTransport()));
        }
        put(NIEventService.class, eventService);
        put(NIPerformanceService.class, new NIPerformanceServiceImpl(client));
    }
}
