/*
 * Checks that waitForComplete blocks until performWork has run on another thread. It also checks
 * that a gate created closed holds a thread in await until open is called.
 */
package com.ibm.csm.util.thread;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class WorkerThreadTest {

    @Test
    void waitForCompleteReturnsOnlyAfterTheWorkRan() throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        WorkerThread w = new WorkerThread() {
            @Override
            protected void performWork() {
                try {
                    // The 50 ms sleep makes the work end well after waitForComplete is likely
                    // reached, so a call that returned early would find done still false.
                    Thread.sleep(50);
                }
                catch (InterruptedException e) {
                    // Restores the interrupt flag instead of dropping it.
                    Thread.currentThread().interrupt();
                }
                done.set(true);
            }
        };
        // The thread runs work, which is expected to call performWork, while the test thread waits
        // for completion.
        Thread t = new Thread(w::work);
        t.start();
        w.waitForComplete();
        assertTrue(done.get());
        t.join();
    }

    @Test
    void aClosedGateHoldsThreadsUntilOpened() throws Exception {
        ThreadGate gate = new ThreadGate(false);
        AtomicBoolean passed = new AtomicBoolean();
        Thread t = new Thread(() -> {
            try {
                gate.await();
                passed.set(true);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        t.start();
        // The pause gives the thread time to reach await before the check that it has not passed.
        Thread.sleep(50);
        assertTrue(!passed.get());
        gate.open();
        // The bounded join makes a gate that stays closed fail the check instead of hanging the
        // test.
        t.join(2000);
        assertTrue(passed.get());
    }
}
