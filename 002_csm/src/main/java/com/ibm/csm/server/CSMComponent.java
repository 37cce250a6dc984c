package com.ibm.csm.server;

/**
 * A service of the server that CSM starts and stops with the server.
 */
public interface CSMComponent {

    void startup();

    void shutdown();
}
