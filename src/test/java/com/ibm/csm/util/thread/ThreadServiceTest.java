/*
 * Checks the registries of named thread services and schedulers. A service created under a name is
 * returned for that name, and unknown names throw ThreadServiceNotFoundException for both kinds. A
 * pool runs added work, and a scheduler runs work once at a date or repeatedly until cancelled.
 */
package com.ibm.csm.util.thread;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadServiceTest {

    @Test
    void namedPoolsRunWorkAndUnknownNamesFail() throws Exception {
        ThreadService ts = ThreadService.createThreadService("TESTPOOL", 0, 2, 1000L, null);
        // The lookup returns the very instance created, not a new one.
        assertSame(ts, ThreadService.getThreadService("TESTPOOL"));
        assertThrows(ThreadServiceNotFoundException.class, () -> ThreadService.getThreadService("NOPOOL"));
        assertThrows(ThreadServiceNotFoundException.class, () -> SchedulerService.getScheduler("NOPOOL"));

        // Each of three work items counts down once, so await returns true only if all three ran
        // within five seconds.
        CountDownLatch ran = new CountDownLatch(3);
        for (int i = 0; i < 3; i++) {
            ts.addWork(ran::countDown);
        }
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    @Test
    void schedulerRunsOnceAtATimeOrRepeatsUntilCancelled() throws Exception {
        ThreadService ts = ThreadService.createThreadService("TESTSCHED", null);
        SchedulerService ss = SchedulerService.createScheduler("TESTSCHED", ts, null);
        // The scheduler is started before anything is scheduled on it.
        ss.startScheduler();

        CountDownLatch once = new CountDownLatch(1);
        // A single run is due about 50 ms from now.
        ss.schedule(once::countDown, new Date(System.currentTimeMillis() + 50));
        assertTrue(once.await(5, TimeUnit.SECONDS));

        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        Work repeat = () -> {
            runs.incrementAndGet();
            three.countDown();
        };
        // the first time is absolute; one in the past runs at once
        ss.schedule(repeat, 0L, 20L);
        assertTrue(three.await(5, TimeUnit.SECONDS));
        ss.cancel(repeat);
        // The 100 ms pause lets a run already under way finish before the count is taken.
        Thread.sleep(100);
        int after = runs.get();
        Thread.sleep(150);
        // At the 20 ms period, 150 ms would allow about seven more runs if the work kept
        // repeating. At most one more is tolerated.
        assertTrue(runs.get() <= after + 1);
    }
}
