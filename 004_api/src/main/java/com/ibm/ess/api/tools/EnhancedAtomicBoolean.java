package com.ibm.ess.api.tools;

/**
 * A boolean that threads set atomically and that other threads can wait on until it takes a
 * value.
 */
public class EnhancedAtomicBoolean {

  /** How long one waitFor call waits at most. */
  private static final long WAIT_MS = 1000;

  private boolean value;

  public EnhancedAtomicBoolean() {
    this(false);
  }

  public EnhancedAtomicBoolean(boolean initialValue) {
    this.value = initialValue;
  }

  public synchronized boolean get() {
    return value;
  }

  public synchronized void set(boolean newValue) {
    value = newValue;
    notifyAll();
  }

  /**
   * Sets the value to update if it is expect.
   * 
   * @return true if the value was changed
   */
  public synchronized boolean compareAndSet(boolean expect, boolean update) {
    if (value != expect) {
      return false;
    }
    value = update;
    notifyAll();
    return true;
  }

  /**
   * Waits up to a second for the value.
   * 
   * @return true if the value is the given one
   */
  public synchronized boolean waitFor(boolean expected) {
    if (value != expected) {
      try {
        wait(WAIT_MS);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    return value == expected;
  }
}
