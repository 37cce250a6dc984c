package com.ibm.evo.util.log;

/**
 * Log output of the evo framework; the application installs its own through EvoLogger.setLogger.
 */
public interface IEvoLogger {

  void logDebug(String string);

  void logDebug(String string, Object... logArgs);

  void logException(Exception t);

  void logException(Exception t, String message);

  void logError(String messageKey, String catalog, Object[] args);
}
