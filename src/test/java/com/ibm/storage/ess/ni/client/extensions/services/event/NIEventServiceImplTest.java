/*
 * Checks how listeners are dispatched in two event services. The extensions NIEventServiceImpl is
 * fed events directly through process. It must hand each event to the listeners of its kind and
 * every event to a general listener, and must stop calling a listener once it is removed. The
 * client services NIEventServiceImpl delivers queued events after start, and one failing listener
 * must not keep later events from another listener.
 */
package com.ibm.storage.ess.ni.client.extensions.services.event;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NIEasyTierDataUpdateEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NIHMCConnectionStatusChangedEventListener;
import com.ibm.storage.ess.ni.event.extensions.NIEasyTierDataUpdateEventImpl;
import com.ibm.storage.ess.ni.event.extensions.NIHMCConnectionStatusChangedEventImpl;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NIEventServiceImplTest {

    /**
     * The three listener classes differ only in the interface they implement, which is what the
     * test expects to decide which events reach each one. Each class records events in arrival
     * order.
     */
    static class EasyTierListener implements NIEasyTierDataUpdateEventListener {
        final List<NIEvent> received = new ArrayList<>();

        public void process(NIEvent event) {
            received.add(event);
        }
    }

    static class ConnectionListener implements NIHMCConnectionStatusChangedEventListener {
        final List<NIEvent> received = new ArrayList<>();

        public void process(NIEvent event) {
            received.add(event);
        }
    }

    static class AllEventsListener implements NIEventListener {
        final List<NIEvent> received = new ArrayList<>();

        public void process(NIEvent event) {
            received.add(event);
        }
    }

    @Test
    void eachListenerGetsTheKindsItListensToAndAGeneralListenerGetsAll() {
        NIEventServiceImpl service = new NIEventServiceImpl();
        EasyTierListener easyTier = new EasyTierListener();
        ConnectionListener connection = new ConnectionListener();
        AllEventsListener all = new AllEventsListener();
        service.addListener(easyTier);
        service.addListener(connection);
        service.addListener(all);

        // An Easy Tier update with no resource IDs, followed by an HMC connection status change.
        // Each specific listener must get one event and the general listener both.
        service.process(new NIEasyTierDataUpdateEventImpl(new NIResourceID[0], "heat"));
        service.process(new NIHMCConnectionStatusChangedEventImpl(1, 1));

        assertEquals(1, easyTier.received.size());
        assertEquals(1, connection.received.size());
        assertEquals(2, all.received.size());

        // After removal the general listener stays at 2, while the connection listener gets the
        // third event and reaches 2.
        service.removeListener(all);
        service.process(new NIHMCConnectionStatusChangedEventImpl(1, 0));
        assertEquals(2, all.received.size());
        assertEquals(2, connection.received.size());
    }

    @Test
    void a2105ListenerThatFailsKeepsNoLaterEventFromTheOthers() throws Exception {
        // A different class with the same simple name, from the client services package, so it is
        // fully qualified.
        com.ibm.storage.ess.ni.client.services.NIEventServiceImpl service =
                new com.ibm.storage.ess.ni.client.services.NIEventServiceImpl();
        // This listener throws on every event. The recording listener added after it must still
        // receive both events.
        service.addListener(new NIHMCConnectionStatusChangedEventListener() {
            public void process(NIEvent event) {
                throw new IllegalStateException("listener failed");
            }
        });
        ConnectionListener connection = new ConnectionListener();
        service.addListener(connection);
        // Events are enqueued after start and delivered off the test thread, so the loop below
        // checks up to 100 times, 50 ms apart, for both events to arrive.
        service.start();
        try {
            service.enqueue(new NIHMCConnectionStatusChangedEventImpl(1, 1));
            service.enqueue(new NIHMCConnectionStatusChangedEventImpl(1, 0));
            for (int i = 0; i < 100 && connection.received.size() < 2; i++) {
                Thread.sleep(50);
            }
            assertEquals(2, connection.received.size());
        } finally {
            // Stops dequeuing even when the assertion failed.
            service.stopDequeuing();
        }
    }
}
