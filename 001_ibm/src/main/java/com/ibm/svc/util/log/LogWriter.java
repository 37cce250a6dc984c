package com.ibm.svc.util.log;

/**
 * Every call names the level it is written at. The one-argument, two-argument and array overloads
 * supply the values for placeholders such as {0}.
 */
public interface LogWriter 
{
	void logEntry(LogLevel logLevel);
	void logEntry(LogLevel logLevel, Object arg);
	void logEntry(LogLevel logLevel, Object[] args);
	void logEntry(LogLevel logLevel, Object arg1, Object arg2);

	void logExit(LogLevel logLevel);
	void logExit(LogLevel logLevel, Object result);

	void logException(LogLevel logLevel, Throwable t);
	void logException(LogLevel logLevel, Throwable t, String message);

	/**
	 * Takes a message key and the bundle holding it instead of literal text.
	 */
	void logMessage(LogLevel logLevel, String messagekey, String bundleName, Object[] arguments);
	void logMessage(LogLevel logLevel, String messagekey, String bundleName, Object arg);
	void logMessage(LogLevel logLevel, String messagekey, String bundleName, Object arg1, Object arg2);

	void logText(LogLevel logLevel, String msgText);
	void logText(LogLevel logLevel, String msgFormat, Object[] args);
	void logText(LogLevel logLevel, String msgFormat, Object arg);
	void logText(LogLevel logLevel, String msgFormat, Object arg1, Object arg2);

	/**
	 * Return true if logging enabled for current logger and for input level.
	 * @param logLevel
	 * @return T or F
	 */
	boolean isEnabledForLevel(LogLevel logLevel);
	
	/**
	 * Returns log file directory.
	 * @return path to log files
	 */
	String getLogDir();

	/**
	 * Returns the name of this logger.
	 * @return logger name
	 */
	String getName();

}
