package com.ibm.csm.server;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts the replication manager server when the web application starts, and shuts it down
 * when the application stops.
 */
public class CSMListener implements ServletContextListener {

    @Override
    public void contextInitialized(final ServletContextEvent event) {
        CSM.getCSM().startup();
    }

    @Override
    public void contextDestroyed(final ServletContextEvent event) {
        CSM.getCSM().shutdown();
    }
}
