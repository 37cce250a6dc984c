package com.ibm.storage.ess.ni.client.extensions.services;

import com.ibm.storage.ess.ni.client.extensions.services.event.NIEventServiceImpl;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIReliableCommunicationsClient;
import com.ibm.storage.ess.ni.services.NIESSNIService;
import com.ibm.storage.ess.ni.services.NIEventService;
import com.ibm.storage.ess.ni.services.NIFastCCWService;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The services of a connection to a 2107 (or later) storage system. Each service is a stub whose
 * methods are carried out on the NI server; the event service, the status of the connections to
 * the HMCs and the opening of CCW channels are handled by the client itself.
 */
public class NI2107ServicesHolder extends NIServicesHolder {
    public NI2107ServicesHolder(NIReliableCommunicationsClient client) {
        for (Class service : SERVICE_INTERFACES) {
            put(service, stub(service, client));
        }
        NIEventServiceImpl eventService = new NIEventServiceImpl();
        client.setEventListener(eventService);
        put(NIEventService.class, eventService);
    }

    /** A service whose calls go to the server over the client. */
    static Object stub(final Class service, final NIReliableCommunicationsClient client) {
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) {
                        return Boolean.valueOf(proxy == args[0]);
                    }
                    if (method.getName().equals("hashCode")) {
                        return Integer.valueOf(System.identityHashCode(proxy));
                    }
                    return service.getSimpleName() + " of " + client;
                }
                if (service == NIESSNIService.class && method.getName().equals("getStatusOfConnectionToHMC")) {
                    return Integer.valueOf(client.getStatusOfConnectionToHMC(((Integer) args[0]).intValue()));
                }
                if (service == NIFastCCWService.class && method.getName().equals("connect")) {
                    return client.openFastCCWStream(method, args);
                }
                return client.send(method, args);
            }
        };
        return Proxy.newProxyInstance(service.getClassLoader(), new Class[] { service }, handler);
    }
}
