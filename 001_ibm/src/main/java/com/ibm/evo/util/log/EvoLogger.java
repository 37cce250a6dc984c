/*
 * Each method reads the volatile logger field once and forwards the call to it, or to the
 * java.util.logging logger named com.ibm.evo while it is null. The usage logger is only stored and
 * returned here, and null means none is installed.
 */
package com.ibm.evo.util.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's logger. getLogger returns one object that hands each call to the logger installed
 * with setLogger, or to java.util.logging until one is, so references kept in static fields follow
 * a later setLogger.
 */
public final class EvoLogger implements IEvoLogger {

  private static final EvoLogger THE_LOGGER = new EvoLogger();
  private static final Logger JUL = Logger.getLogger("com.ibm.evo");

  /**
   * Volatile, so a setLogger on one thread is seen by calls on other threads; null selects the
   * java.util.logging fallback.
   */
  private static volatile IEvoLogger logger = null;
  private static volatile IUsageLogger usageLogger = null;

  private EvoLogger() {
  }

  public static IEvoLogger getLogger() {
    return THE_LOGGER;
  }

  public static void setLogger(IEvoLogger inLogger) {
    logger = inLogger;
  }

  public static IUsageLogger getUsageLogger() {
    return usageLogger;
  }

  public static void setUsageLogger(IUsageLogger inUsageLogger) {
    usageLogger = inUsageLogger;
  }

  @Override
  public void logDebug(String string) {
    // Copied to a local once, so a concurrent setLogger(null) between the check and the call
    // cannot cause a NullPointerException.
    IEvoLogger l = logger;
    if (l != null) {
      l.logDebug(string);
    } else {
      JUL.fine(string);
    }
  }

  @Override
  public void logDebug(String string, Object... logArgs) {
    IEvoLogger l = logger;
    if (l != null) {
      l.logDebug(string, logArgs);
    } else {
      // logArgs become the record's parameters, which java.util.logging formatters substitute into
      // {0}-style placeholders.
      JUL.log(Level.FINE, string, logArgs);
    }
  }

  @Override
  public void logException(Exception t) {
    IEvoLogger l = logger;
    if (l != null) {
      l.logException(t);
    } else {
      // With no message given, the exception's toString serves as the record text; String.valueOf
      // also gives "null" for a null exception.
      JUL.log(Level.WARNING, String.valueOf(t), t);
    }
  }

  @Override
  public void logException(Exception t, String message) {
    IEvoLogger l = logger;
    if (l != null) {
      l.logException(t, message);
    } else {
      JUL.log(Level.WARNING, message, t);
    }
  }

  @Override
  public void logError(String messageKey, String catalog, Object[] args) {
    IEvoLogger l = logger;
    if (l != null) {
      l.logError(messageKey, catalog, args);
    } else {
      // MessageCatalog returns the key with its arguments when the bundle or key is missing, so
      // the fallback path does not throw.
      JUL.severe(MessageCatalog.getInstanceForBundle(catalog).getMessage(messageKey, args));
    }
  }
}
