/*
 * Checks that a notify with no waiting thread is lost unless cache notify is turned on. While it
 * is on, the notify is held for exactly one later wait, and clearCache drops a held notify.
 * Separately, callNotify wakes a thread that is already waiting.
 */
package com.ibm.ess.api.tools;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ConcurrentRefreshCacheTest {

  @Test
  void keepsANotifyThatFindsNoWaiterUntilCleared() {
    ConcurrentRefreshCache cache = new ConcurrentRefreshCache();
    cache.callNotify();
    assertFalse(cache.callWait(10));

    cache.turnCacheNotifyOn();
    cache.callNotifyAll();
    assertTrue(cache.callWait(10));
    assertFalse(cache.callWait(10));

    cache.callNotify();
    cache.clearCache();
    assertFalse(cache.callWait(10));
  }

  @Test
  void wakesAWaitingThread() throws Exception {
    ConcurrentRefreshCache cache = new ConcurrentRefreshCache();
    boolean[] woken = new boolean[1];
    Thread waiter = new Thread(() -> woken[0] = cache.callWait(10000));
    waiter.start();
    // Spins until the waiter sits in its timed wait, since the first test shows a notify sent
    // before the wait is lost.
    while (waiter.getState() != Thread.State.TIMED_WAITING) {
      Thread.sleep(5);
    }
    cache.callNotify();
    waiter.join(5000);
    assertTrue(woken[0]);
  }
}
