package com.ibm.csm.server.connections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.aixhost.AIXHostStandIn;
import com.ibm.csm.client.CSMClient;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.ConnectionService;
import com.ibm.csm.common.connections.ConnectionStatus;
import com.ibm.csm.common.connections.OpenSwapConnection;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.TestServer;
import com.ibm.csm.zoshost.ZOSHostStandIn;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Host connections through the Java client against the host stand-ins on 127.0.0.1: added, they
 * become Connected and are listed; removed, they are gone. (The tests' zosclient.properties turns
 * the z/OS connection's TLS off.)
 */
class HostConnectionsTest {

    /**
     * Shared by every test; created in start and shut down in stop.
     */
    private static CSMClient client;

    private static ConnectionService connections;

    @BeforeAll
    static void start() throws Exception {
        int port = TestServer.start();
        // Set before the client is constructed so that the trust store can be found when the
        // client connects.
        System.setProperty("csmclient.trustStore", "etc/csmTrust.jks");
        client = new CSMClient("127.0.0.1", port, "csmadmin", "passw0rd");
        connections = client.getConnectionService();
    }

    @AfterAll
    static void stop() {
        client.shutdown();
        // Cleared so the property does not carry over to later test classes in the same JVM.
        System.clearProperty("csmclient.trustStore");
    }

    /** Waits for the connection to leave the statuses of a connect in progress. */
    private static ConnectionDescriptor settled(ConnectionDescriptor added) throws Exception {
        // Deadline of 30 seconds; after it the last status read is returned as it stands, so a
        // stuck connect fails the caller's assertion instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        ConnectionDescriptor now;
        // Disconnected with no reason key counts as a connect not yet begun, and Connecting counts
        // as still in progress; Disconnected with a reason key such as IWNR7043E ends the loop at
        // once.
        do {
            // Sleeping before the first read gives the server time to begin the connect.
            Thread.sleep(100);
            now = connections.get(added).getConnection();
        } while ((now.getConnectionStatus() == ConnectionStatus.Disconnected && now.getReasonKey() == null
            || now.getConnectionStatus() == ConnectionStatus.Connecting) && System.currentTimeMillis() < end);
        return now;
    }

    private static boolean listed(ConnectionDescriptor added) throws Exception {
        // Looks the connection up by its ID among every connection the service returns.
        return connections.getAll().stream().anyMatch(r -> r.getConnection().getID() == added.getID());
    }

    private static void addConnectListRemove(ConnectionDescriptor descriptor) throws Exception {
        // The descriptor returned by add carries the ID the service assigned, which settled,
        // listed and remove all use.
        ConnectionDescriptor added = connections.add(descriptor).getConnection();
        try {
            assertEquals(ConnectionStatus.Connected, settled(added).getConnectionStatus());
            assertTrue(listed(added));
        } finally {
            // Removal runs even when the connect checks fail, so no connection is left behind on
            // the shared server; IWNR7002I is the key each removal is expected to return.
            assertEquals("IWNR7002I", connections.remove(added).getMsgKey());
        }
        // Outside the finally, so it is checked only when the connect checks passed.
        assertFalse(listed(added));
    }

    @Test
    void aixHostIsAddedConnectsAndIsRemoved() throws Exception {
        AIXHostStandIn host = new AIXHostStandIn(InetAddress.getLoopbackAddress(), 0);
        try {
            addConnectListRemove(new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getPort())));
        } finally {
            host.close();
        }
    }

    @Test
    void zosHostIsAddedConnectsAndIsRemoved() throws Exception {
        ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "ZOSUSER", "ZOSPASS",
            "SYS1", "");
        try {
            ZOSIPConnectionDescriptor zos = new ZOSIPConnectionDescriptor(new InetSocketAddress("127.0.0.1", host.getPort()));
            zos.setAuthentication(new PasswordAuthentication("ZOSUSER", "ZOSPASS".toCharArray()));
            addConnectListRemove(zos);
        } finally {
            host.close();
        }
    }

    @Test
    void aixHostOnAWrongPortStaysDisconnectedAndIsRemoved() throws Exception {
        AIXHostStandIn host = new AIXHostStandIn(InetAddress.getLoopbackAddress(), 0);
        host.close();
        ConnectionDescriptor added = connections
            .add(new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getPort()))).getConnection();
        ConnectionDescriptor now = settled(added);
        assertEquals(ConnectionStatus.Disconnected, now.getConnectionStatus());
        // The reason key expected for a host that cannot be reached.
        assertEquals("IWNR7043E", now.getReasonKey());
        assertEquals("IWNR7002I", connections.remove(added).getMsgKey());
    }

    @Test
    void zosHostRefusesAWrongPassword() throws Exception {
        ZOSHostStandIn host = new ZOSHostStandIn(InetAddress.getLoopbackAddress(), 0, null, null, "ZOSUSER", "ZOSPASS",
            "SYS1", "");
        try {
            ZOSIPConnectionDescriptor zos = new ZOSIPConnectionDescriptor(new InetSocketAddress("127.0.0.1", host.getPort()));
            zos.setAuthentication(new PasswordAuthentication("ZOSUSER", "WRONG".toCharArray()));
            ConnectionDescriptor added = connections.add(zos).getConnection();
            ConnectionDescriptor now = settled(added);
            assertEquals(ConnectionStatus.Disconnected, now.getConnectionStatus());
            // Same kind of host but a wrong password, which leaves a different reason key than the
            // unreachable case.
            assertEquals("IWNR7038E", now.getReasonKey());
            assertEquals("IWNR7002I", connections.remove(added).getMsgKey());
        } finally {
            host.close();
        }
    }

    @Test
    void aDisabledConnectionFoundInTheDatabaseByRefreshIsNotConnected() throws Exception {
        // A bare socket stands in for the host: with a 3 second accept timeout, any dial from the
        // server would make accept return and fail the assertion below.
        try (ServerSocket host = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            host.setSoTimeout(3000);
            OpenSwapConnection disabled = new OpenSwapConnection(new InetSocketAddress("127.0.0.1", host.getLocalPort()));
            disabled.setEnabled(false);
            // stored as the active server's database copy brings it to a standby, then refreshed
            ConnectionPersistentStore.build(disabled);
            try {
                // Refresh brings the stored connection into the service; because it is disabled,
                // nothing should dial the socket, so accept times out.
                CSM.getConnectionService().refresh();
                assertThrows(SocketTimeoutException.class, host::accept);
            } finally {
                // In finally, so the stored connection does not stay behind for the other tests
                // sharing the server.
                assertEquals("IWNR7002I", connections.remove(disabled).getMsgKey());
            }
        }
    }
}
