package com.ibm.ess.api.tools;

/**
 * A logger that can be handed to com.ibm.ess.api.server.Logger.setLogger to take over the
 * logging of the API.
 */
public interface ILogger {

  void entry(Object obj, String methodName, String message);

  void exit(Object obj, String methodName, String message);

  void fatal(Object obj, String methodName, String message);

  void error(Object obj, String methodName, String message);

  void warn(Object obj, String methodName, String message);

  void info(Object obj, String methodName, String message);

  void debug(Object obj, String methodName, String message);

  boolean debugEnabled();

  void exception(Object obj, String methodName, Throwable throwable);
}
