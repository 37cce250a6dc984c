/*
 * Checks that the event service hands each processed event to every registered listener whose
 * interface matches the event's kind, including the broader kinds that event belongs to. Five
 * listeners share one recording process method from Listener and are all registered on one
 * NIEventServiceImpl. Three events of different kinds are then processed, and the number each
 * listener received is compared. The expected counts show that member and state events also reach
 * session listeners, and that all three events reach the copy services listener.
 */
package com.ibm.storage.ess.ni.event.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.storage.ess.ni.application.event.NIEvent;
import com.ibm.storage.ess.ni.application.event.NIEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NICopyServicesEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NIPPRCPairEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionMemberEventListener;
import com.ibm.storage.ess.ni.application.event.extensions.NISessionStateEventListener;
import com.ibm.storage.ess.ni.client.extensions.services.event.NIEventServiceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class NICopyServicesEventDeliveryTest {

    /** Declares no listener interface itself, so only those of its subclasses count. */
    static class Listener {
        /**
         * Events in arrival order; the test reads only the count.
         */
        final List<NIEvent> received = new ArrayList<>();

        public void process(NIEvent event) {
            received.add(event);
        }
    }

    static class SessionListener extends Listener implements NISessionEventListener {
    }

    static class MemberListener extends Listener implements NISessionMemberEventListener {
    }

    static class StateListener extends Listener implements NISessionStateEventListener {
    }

    static class CopyServicesListener extends Listener implements NICopyServicesEventListener {
    }

    static class PairListener extends Listener implements NIPPRCPairEventListener {
    }

    @Test
    void aSessionEventReachesTheListenersOfItsKindAndOfTheKindsItBelongsTo() {
        NIEventServiceImpl service = new NIEventServiceImpl();
        SessionListener session = new SessionListener();
        MemberListener member = new MemberListener();
        StateListener state = new StateListener();
        CopyServicesListener copyServices = new CopyServicesListener();
        PairListener pair = new PairListener();
        // The cast is needed because Listener implements no listener interface itself; each
        // element's runtime class does, so the cast succeeds for all five.
        for (Listener l : new Listener[] { session, member, state, copyServices, pair }) {
            service.addListener((NIEventListener) l);
        }

        // One event of each of three kinds; the order does not affect the counts checked below.
        service.process(new NISessionMemberEventImpl(new Date(), null, null, 3, new byte[] { 3 }));
        service.process(new NISessionStateEventImpl());
        service.process(new NIPPRCPairCreatedEventImpl(new ArrayList<>()));

        // Two: the member event and the state event, but not the PPRC pair event.
        assertEquals(2, session.received.size());
        assertEquals(1, member.received.size());
        assertEquals(1, state.received.size());
        // Three: every processed event is also a copy services event.
        assertEquals(3, copyServices.received.size());
        assertEquals(1, pair.received.size());
    }
}
