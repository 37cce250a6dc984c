package com.ibm.csm.server.session.polling;

/**
 * The polling of the session manager: from its startup to its shutdown; the shutdown ends the
 * pool the pollers query their drivers on.
 */
public class PollingManager {

    public void shutdown() {
        PollerPool.shutdown();
    }
}
