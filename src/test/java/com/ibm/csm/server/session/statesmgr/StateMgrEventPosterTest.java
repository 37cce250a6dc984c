/*
 * Checks a poster subclass that posts the overview it is handed. throwEvent posts only when the
 * overview differs from the last one posted, or when forced. With a delay set, changes that fall
 * within it are joined into one post of the latest overview. A listener on the event service
 * records each posted state in a queue that the test polls.
 */
package com.ibm.csm.server.session.statesmgr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.communication.SessionOverviewEvent;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.util.thread.ThreadService;

class StateMgrEventPosterTest {

    /**
     * Builds an overview of session s1 in which only the state varies; the state is passed in both
     * places the constructor takes it. Two overviews therefore differ by state alone.
     */
    private static SessionOverview overview(String state) {
        return new SessionOverview("s1", null, state, 0, "", false, false, false, 1, new String[0], "H1", -1, null,
                state, 0, "", false, false, false, 1, new String[0], -1, null, new String[0], null, "H1", false, null,
                null, null, null);
    }

    /** A poster of overviews that it is handed rather than read from a state manager. */
    private static class Poster extends StateMgrEventPoster<SessionOverview> {
        SessionOverview current;

        Poster() {
            super(null);
        }

        /**
         * Returns whatever the test last stored in current, so the test decides what the poster
         * sees on each throwEvent.
         */
        protected SessionOverview getObjectFromStateMgr() {
            return current;
        }

        protected CSMEvent buildEvent(SessionOverview so) {
            return new SessionOverviewEvent(so);
        }

        protected SessionOverview mergeWithLastSpecific(SessionOverview newSO) {
            return newSO;
        }
    }

    @Test
    void onlyChangesOrForcedEventsArePostedAndADelayJoinsThem() throws Exception {
        ThreadService.createThreadService("CSMEVT", null);
        EventService.startup();
        final BlockingQueue<String> posted = new LinkedBlockingQueue<String>();
        EventService.register(SessionOverviewEvent.class, null, new InternalEventListener() {
            public void event(CSMEvent event) {
                posted.add(((SessionOverviewEvent) event).getSessionOverview().getState());
            }
        });
        Poster poster = new Poster();
        poster.current = overview("Defined");
        poster.throwEvent(false);
        // The state is unchanged from the last post, so this call posts nothing.
        poster.throwEvent(false);
        poster.current = overview("Preparing");
        poster.throwEvent(false);
        // Forced, so "Preparing" is posted a second time even though it did not change.
        poster.throwEvent(true);
        assertEquals("Defined", posted.poll(5, TimeUnit.SECONDS));
        assertEquals("Preparing", posted.poll(5, TimeUnit.SECONDS));
        assertEquals("Preparing", posted.poll(5, TimeUnit.SECONDS));
        // The short poll finds no fourth event. The calls gave Defined, nothing, Preparing and a
        // forced Preparing.
        assertNull(posted.poll(200, TimeUnit.MILLISECONDS));

        // within the delay, changes wait and only the last state is posted
        poster.setEventDelay(500);
        poster.current = overview("Prepared");
        // With a 500 ms delay, "Prepared" is not posted at once and is overtaken by "Suspended"
        // before the delay ends.
        poster.throwEvent(false);
        poster.current = overview("Suspended");
        poster.throwEvent(false);
        assertEquals("Suspended", posted.poll(5, TimeUnit.SECONDS));
        // Waiting 700 ms, longer than the delay, shows that no post of "Prepared" follows.
        assertNull(posted.poll(700, TimeUnit.MILLISECONDS));
    }
}
