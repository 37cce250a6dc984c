package com.ibm.replication.hw.xiv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.replication.hw.xiv.event.Event;
import com.ibm.replication.hw.xiv.event.EventListener;
import com.ibm.replication.hw.xiv.event.EventLostEvent;
import com.ibm.replication.hw.xiv.event.MirrorEvent;
import com.ibm.replication.hw.xiv.event.NodeConnectionEvent;
import com.ibm.replication.hw.xiv.mirroring.MirrorStatus;
import com.ibm.replication.hw.xiv.mirroring.Role;
import com.ibm.replication.hw.xiv.mirroring.SyncState;
import com.ibm.replication.hw.xiv.mirroring.VolumeScope;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class XIVClientTest {

    private static FakeXIV xiv;

    private final List<XIVClient> clients = new ArrayList<XIVClient>();

    @BeforeAll
    static void start() throws Exception {
        xiv = new FakeXIV();
    }

    @AfterAll
    static void stop() throws Exception {
        xiv.close();
    }

    @AfterEach
    void disconnect() {
        for (XIVClient client : clients) {
            client.disconnect();
        }
    }

    private XIVClient client(String password) {
        XIVClient client = new XIVClient(new PasswordCredentials(FakeXIV.USER, password), xiv.address());
        clients.add(client);
        return client;
    }

    private Element lastCommand() {
        return xiv.commands.get(xiv.commands.size() - 1);
    }

    @Test
    void connectsAndSendsMirrorCommand() throws Exception {
        XIVClient client = client(FakeXIV.PASSWORD);
        client.connect();
        assertTrue(client.isConnected());
        assertEquals("XIV", client.getProductID());

        xiv.replies.put("mirror_activate", c -> FakeXIV.ok(""));
        assertEquals("SUCCESS", client.getRemoteMirroringService().activateMirror(new VolumeScope("v1"), "tgt"));
        Element command = lastCommand();
        assertEquals("mirror_activate", command.getAttribute("type"));
        assertEquals("v1", FakeXIV.argument(command, "vol"));
        assertEquals("tgt", FakeXIV.argument(command, "target"));
        assertEquals(FakeXIV.PASSWORD, FakeXIV.option(command, "password"));
    }

    @Test
    void listSkipsRowsOfOtherTypes() throws Exception {
        XIVClient client = client(FakeXIV.PASSWORD);
        client.connect();
        xiv.replies.put("mirror_list", c -> FakeXIV.ok("<return><mirror><id value=\"m1\"/>"
            + "<local_peer_name value=\"v1\"/><remote_peer_name value=\"v2\"/><target_name value=\"tgt\"/>"
            + "<designation value=\"Primary\"/><current_role value=\"Master\"/><sync_type value=\"sync_best_effort\"/>"
            + "<sync_state value=\"Synchronized\"/><active value=\"yes\"/><connected value=\"yes\"/>"
            + "<mirror_error value=\"No_Error\"/><mirror_object value=\"Volume\"/></mirror><summary/></return>"));
        Collection<MirrorStatus> mirrors = client.getRemoteMirroringService().getMirrors();
        assertEquals(1, mirrors.size());
        MirrorStatus m = mirrors.iterator().next();
        assertEquals("tgt", m.getTargetName());
        assertEquals(Role.Master, m.getCurrentRole());
        assertEquals(SyncState.Synchronized, m.getSyncState());
        assertTrue(m.isActive());
    }

    @Test
    void commandFailureKeepsConnection() throws Exception {
        XIVClient client = client(FakeXIV.PASSWORD);
        client.connect();
        xiv.replies.put("mirror_switch_roles", c -> FakeXIV.failed("MIRROR_IS_NOT_SYNCHRONIZED", "not synchronized"));
        XIVCommandException e = assertThrows(XIVCommandException.class,
            () -> client.getRemoteMirroringService().switchRoles(new VolumeScope("v1")));
        assertEquals("MIRROR_IS_NOT_SYNCHRONIZED", e.getCommandResult());
        assertTrue(client.isConnected());
    }

    @Test
    void refusedCredentialsLeaveClientDisconnected() throws Exception {
        XIVClient client = client("wrong");
        assertThrows(XIVAuthenticationFailedException.class, client::connect);
        assertFalse(client.isConnected());
        assertThrows(XIVIOException.class, () -> client.getVolumeService().getVolumes());
    }

    @Test
    void unansweredCommandTimesOutAndDisconnects() throws Exception {
        XIVClient client = client(FakeXIV.PASSWORD);
        client.connect();
        XIVTimeoutException e = assertThrows(XIVTimeoutException.class,
            () -> client.getVolumeService().formatVolume("v1"));
        assertEquals(2000, e.getTimeoutInMillis());
        assertFalse(client.isConnected());
        client.connect();
        assertTrue(client.isConnected());
    }

    @Test
    void pollerDeliversNewEventsAndReportsGaps() throws Exception {
        xiv.replies.put("event_list", c -> {
            String after = FakeXIV.argument(c, "after_index");
            if (after == null) {
                return FakeXIV.ok("<return><event><index value=\"5\"/><code value=\"VOLUME_CREATE\"/></event></return>");
            }
            if (after.equals("5")) {
                return FakeXIV.ok("<return><event><index value=\"7\"/><code value=\"MIRROR_CREATE\"/>"
                    + "<mirror><id value=\"m1\"/><designation value=\"Primary\"/><current_role value=\"Master\"/>"
                    + "<sync_state value=\"Initializing\"/><active value=\"no\"/><mirror_error value=\"No_Error\"/>"
                    + "<mirror_object value=\"Volume\"/></mirror></event></return>");
            }
            return FakeXIV.ok("<return/>");
        });
        XIVClient client = client(FakeXIV.PASSWORD);
        client.connect();
        BlockingQueue<List<Event>> received = new LinkedBlockingQueue<List<Event>>();
        EventListener listener = received::add;
        client.getEventService().addEventListener(listener);
        try {
            List<Event> events = received.poll(5, TimeUnit.SECONDS);
            assertEquals(2, events.size());
            assertTrue(events.get(0) instanceof EventLostEvent);
            MirrorEvent mirrorEvent = (MirrorEvent) events.get(1);
            assertEquals("m1", mirrorEvent.getMirror().getId());
            assertEquals("1300001", mirrorEvent.getEventMetaData().getBoxSerialNumber());

            xiv.dropConnections();
            List<Event> lost = received.poll(5, TimeUnit.SECONDS);
            assertEquals(ConnectionState.Disconnected, ((NodeConnectionEvent) lost.get(0)).getConnectionState());
        } finally {
            client.getEventService().removeEventListener(listener);
        }
    }
}
