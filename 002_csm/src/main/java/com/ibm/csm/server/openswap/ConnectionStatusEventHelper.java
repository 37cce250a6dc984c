package com.ibm.csm.server.openswap;

import java.util.ArrayList;
import java.util.Collection;

import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.ConnectionStatusEvent;
import com.ibm.csm.common.results.ConnectionResult;
import com.ibm.csm.server.connections.Connections;

/**
 * Finds, in a connection status event, the AIX host connections of a session that it uses and
 * that are no longer connected.
 */
public class ConnectionStatusEventHelper {

    private final OngoingConfiguration<HSConfigPair> configuration;
    private final Collection<ConnectionDescriptor> lost = new ArrayList<ConnectionDescriptor>();

    /**
     * @param configuration the configuration on the hosts, null if none was loaded
     */
    public ConnectionStatusEventHelper(OngoingConfiguration<HSConfigPair> configuration) {
        this.configuration = configuration;
    }

    public void processEvent(ConnectionStatusEvent event, ConnectionSet usedConnections) {
        for (ConnectionResult result : event.getChangedConnectionInformation()) {
            ConnectionDescriptor descriptor = result.getConnection();
            if (usedConnections.contains(descriptor) && descriptor.getConnectionStatus() != ConnectionStatus.Connected) {
                lost.add(descriptor);
            }
        }
    }

    /** @return true if no connection in use was lost */
    public boolean hasNoConnectionsInUseAndNowDisconnected() {
        return lost.isEmpty();
    }

    /** Tells the console which connections of the session were lost */
    public void recordMessages(ConfigurationHandler<HSConfigPair> handler) {
        if (!lost.isEmpty() && configuration != null) {
            handler.consoleMessage("IWNR5545E", configuration.getServerSession().getName(), Connections.toString(lost));
        }
    }
}
