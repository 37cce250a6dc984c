package com.ibm.replication.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.replication.hw.xiv.event.ConsistencyGroupEvent;
import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventListener;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.mirroring.InitType;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.mirroring.Role;
import com.ibm.replication.hw.xiv.mirroring.SyncState;
import com.ibm.replication.hw.xiv.mirroring.VolumeMirror;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;
import com.ibm.xiv.standin.TestBoxes;
import com.ibm.xiv.standin.XIVStandIn;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The xiv client against two stand-in boxes that are each other's mirroring target. */
class XIVClientTest {

    private static XIVStandIn a;

    private static XIVStandIn b;

    private final List<XIVClient> clients = new ArrayList<XIVClient>();

    @BeforeAll
    static void start() throws Exception {
        String addressA = TestBoxes.address(1);
        String addressB = TestBoxes.address(2);
        a = TestBoxes.start("xiv_a", "1300001", addressA, "v1:17:p1,v2:17:p1", "xiv_b@" + addressB);
        b = TestBoxes.start("xiv_b", "1300002", addressB, "v1r:17:p2,v2r:17:p2", "xiv_a@" + addressA);
    }

    @AfterAll
    static void stop() throws Exception {
        a.close();
        b.close();
    }

    @AfterEach
    void disconnect() {
        for (XIVClient client : clients) {
            client.disconnect();
        }
    }

    private XIVClient client(XIVStandIn box, String password) throws Exception {
        XIVClient client = new XIVClient(new PasswordCredentials(TestBoxes.USER, password), box.getAddress());
        clients.add(client);
        return client;
    }

    @Test
    void mirrorCreatedAndActivatedOnOneBoxIsActiveOnBoth() throws Exception {
        XIVClient master = client(a, TestBoxes.PASSWORD);
        master.connect();
        assertEquals("XIV", master.getProductID());
        assertEquals("SUCCESS", master.getRemoteMirroringService().createMirror(new VolumeMirror("xiv_b", "v1", "v1r", InitType.online)));
        assertEquals("SUCCESS", master.getRemoteMirroringService().activateMirror(new VolumeScope("v1"), null));

        MirrorStatus m = master.getRemoteMirroringService().getMirror(new VolumeScope("v1")).iterator().next();
        assertEquals(Role.Master, m.getCurrentRole());
        assertEquals(SyncState.Synchronized, m.getSyncState());
        assertTrue(m.isActive());
        XIVClient slave = client(b, TestBoxes.PASSWORD);
        slave.connect();
        Collection<MirrorStatus> mirrors = slave.getRemoteMirroringService().getMirror(new VolumeScope("v1r"));
        assertEquals(1, mirrors.size());
        MirrorStatus s = mirrors.iterator().next();
        assertEquals("v1r", s.getLocalPeerName());
        assertEquals("xiv_a", s.getTargetName());
        assertEquals(Role.Slave, s.getCurrentRole());
        assertEquals(SyncState.Consistent, s.getSyncState());
        assertTrue(s.isActive());
    }

    @Test
    void commandFailureKeepsConnection() throws Exception {
        XIVClient client = client(a, TestBoxes.PASSWORD);
        client.connect();
        client.getRemoteMirroringService().createMirror(new VolumeMirror("xiv_b", "v2", "v2r", InitType.online));
        XIVCommandException e = assertThrows(XIVCommandException.class,
            () -> client.getRemoteMirroringService().switchRoles(new VolumeScope("v2")));
        assertEquals("MIRROR_IS_NOT_SYNCHRONIZED", e.getCommandResult());
        assertTrue(client.isConnected());
        e = assertThrows(XIVCommandException.class, () -> client.getVolumeService().formatVolume("nosuchvolume"));
        assertEquals("VOLUME_BAD_NAME", e.getCommandResult());
        assertTrue(client.isConnected());
    }

    @Test
    void refusedCredentialsLeaveClientDisconnected() throws Exception {
        XIVClient client = client(a, "wrong");
        assertThrows(XIVAuthenticationFailedException.class, client::connect);
        assertFalse(client.isConnected());
        assertThrows(XIVIOException.class, () -> client.getVolumeService().getVolumes());
    }

    @Test
    void unansweredCommandTimesOutAndDisconnects() throws Exception {
        // a box that takes the connection and never answers
        KeyStore ks = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream("etc/xivStandIn.jks")) {
            ks.load(in, "xivstandin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "xivstandin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        try (ServerSocket silent = ssl.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            XIVClient client = new XIVClient(new PasswordCredentials(TestBoxes.USER, TestBoxes.PASSWORD),
                new InetSocketAddress(InetAddress.getLoopbackAddress(), silent.getLocalPort()));
            clients.add(client);
            new Thread(() -> {
                try (SSLSocket s = (SSLSocket) silent.accept()) {
                    s.startHandshake();
                    Thread.sleep(60000);
                } catch (Exception e) {
                    // closed
                }
            }).start();
            XIVTimeoutException e = assertThrows(XIVTimeoutException.class, client::connect);
            assertEquals(5000, e.getTimeoutInMillis());
            assertFalse(client.isConnected());
        }
    }

    @Test
    void pollerDeliversTheBoxEventsAndTheLostConnection() throws Exception {
        XIVClient client = client(a, TestBoxes.PASSWORD);
        client.connect();
        BlockingQueue<List<Event>> received = new LinkedBlockingQueue<List<Event>>();
        EventListener listener = received::add;
        client.getEventService().addEventListener(listener);
        try {
            Thread.sleep(500);
            client.getConsistencyGroupService().createConsistencyGroup("cg1", "p1");
            List<Event> events = received.poll(5, TimeUnit.SECONDS);
            ConsistencyGroupEvent cgEvent = (ConsistencyGroupEvent) events.get(0);
            assertEquals("1300001", cgEvent.getEventMetaData().getBoxSerialNumber());

            a.dropConnections();
            List<Event> lost = received.poll(5, TimeUnit.SECONDS);
            assertEquals(ConnectionState.Disconnected, ((NodeConnectionEvent) lost.get(0)).getConnectionState());
        } finally {
            client.getEventService().removeEventListener(listener);
        }
    }
}
