/*
 * Routes the two Evo logging interfaces into the default LogWriter at fixed levels: debug text and
 * usage records at DEBUG_MAX, exceptions at WARNING, and catalog errors at ERROR.
 */
package com.ibm.svc.util.log;

import com.ibm.evo.util.log.IEvoLogger;
import com.ibm.evo.util.log.IUsageLogger;
import com.ibm.json.java.JSONArray;

public class EvoLoggerAdapter implements IEvoLogger, IUsageLogger
{
	private static LogWriter log = LogWriterFactory.getDefaultLogger();

	@Override
	public void logDebug(String string)
	{
		log.logText(LogLevel.DEBUG_MAX, string);
	}

	@Override
	public void logDebug(String string, Object... logArgs)
	{
		log.logText(LogLevel.DEBUG_MAX, string, logArgs);
	}

	@Override
	public void logException(Exception t)
	{
		log.logException(LogLevel.WARNING, t);
	}

	@Override
	public void logException(Exception t, String message)
	{
		log.logException(LogLevel.WARNING, t, message);
	}

	@Override
	public void logError(String messageKey, String catalog, Object[] args)
	{
		log.logMessage(LogLevel.ERROR, messageKey, catalog, args);
	}

	@Override
	public void logUsage(JSONArray usageLog)
	{
		// The usage array is logged as its JSON text.
		log.logText(LogLevel.DEBUG_MAX, usageLog.toString());
	}
}
