package com.ibm.storage.ess.ni.commandagent;

/**
 * The service objects a command agent runs commands on: a command goes to the first service that
 * implements the command's interface.
 */
public class NICommandAgent {
    private Object[] services = new Object[0];

    public synchronized void setServiceClasses(Object[] services) {
        this.services = services.clone();
    }

    public synchronized Object getService(Class<?> serviceInterface) {
        for (Object service : services) {
            if (serviceInterface.isInstance(service)) {
                return service;
            }
        }
        return null;
    }
}
