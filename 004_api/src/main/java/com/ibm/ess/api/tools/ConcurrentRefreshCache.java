package com.ibm.ess.api.tools;

/**
 * A wait/notify point between threads. A waiter returns true when it was notified and false when
 * its wait timed out. Once turnCacheNotifyOn has been called, a notify that finds no thread
 * waiting is kept, so the next callWait returns at once; clearCache drops such a kept notify.
 */
public class ConcurrentRefreshCache {

  private boolean cacheNotify = false;
  private boolean cachedNotify = false;
  private long generation = 0;
  private int waiters = 0;

  public synchronized void turnCacheNotifyOn() {
    cacheNotify = true;
  }

  public synchronized void clearCache() {
    cachedNotify = false;
  }

  /**
   * Waits until notified.
   * 
   * @return true
   */
  public boolean callWait() {
    return callWait(0);
  }

  /**
   * Waits until notified or until the time has passed; 0 or less waits without a limit.
   * 
   * @return true if notified, false if the time ran out
   */
  public synchronized boolean callWait(long timeoutMs) {
    if (cachedNotify) {
      cachedNotify = false;
      return true;
    }
    final long start = generation;
    final long end = System.currentTimeMillis() + timeoutMs;
    waiters++;
    try {
      while (generation == start) {
        long left = end - System.currentTimeMillis();
        if (timeoutMs > 0 && left <= 0) {
          return false;
        }
        wait(timeoutMs > 0 ? left : 0);
      }
      return true;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return generation != start;
    } finally {
      waiters--;
    }
  }

  public synchronized void callNotify() {
    signal();
    notify();
  }

  public synchronized void callNotifyAll() {
    signal();
    notifyAll();
  }

  private void signal() {
    generation++;
    if (cacheNotify && waiters == 0) {
      cachedNotify = true;
    }
  }
}
