/*
 * Checks that work added under one name runs in the order it was added. Twenty bundles each record
 * their index, and the test waits for all of them before it compares positions.
 */
package com.ibm.csm.server.session.events;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NamedWorkQueuesTest {

    @Test
    void theWorkOfOneNameRunsInTheOrderAdded() throws Exception {
        NamedWorkQueues queues = new NamedWorkQueues();
        // A copy-on-write list lets bundles append from worker threads while the test thread reads
        // it afterwards.
        final List<Integer> done = new CopyOnWriteArrayList<Integer>();
        // The latch counts down once per bundle, so await returns true only after all twenty ran.
        // The ten-second bound stops a stuck queue from hanging the test.
        final CountDownLatch all = new CountDownLatch(20);
        for (int i = 0; i < 20; i++) {
            final int n = i;
            queues.add("session1", new NamedWorkQueues.WorkBundle() {
                public void doWork() {
                    done.add(n);
                    all.countDown();
                }
            });
        }
        assertTrue(all.await(10, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            // Position i must hold index i, so any reordering of bundles under one name fails
            // here.
            assertEquals(Integer.valueOf(i), done.get(i));
        }
    }
}
