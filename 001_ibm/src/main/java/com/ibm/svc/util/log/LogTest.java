/*
 * Exercises the default logger from a main method. Three nested methods each log entry and exit at
 * DEBUG_MAX and text at DEBUG_MID, so the output shows the nesting. The innermost method also logs
 * a formatted message, a catalog message and a caught exception.
 */
package com.ibm.svc.util.log;

public class LogTest 
{
	private static LogWriter logwriter = LogWriterFactory.getDefaultLogger();
	public static void main(String[] args) 
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		logwriter.logText(LogLevel.DEBUG_MID, "Testing logMethodA()");
		logMethodA();
		logwriter.logExit(LogLevel.DEBUG_MAX);
	}
	
	private static void logMethodA()
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		logwriter.logText(LogLevel.DEBUG_MID, "Testing logMethodB()");
		logMethodB();
		logwriter.logExit(LogLevel.DEBUG_MAX, "Success");
	}
	
	private static void logMethodB()
	{
		logwriter.logEntry(LogLevel.DEBUG_MAX);
		String[] args = {"bogus argument"};
		logwriter.logText(LogLevel.DEBUG_MID, "Testing logMethodB() with arg {0} ", args);
		logwriter.logMessage(LogLevel.INFO, "e_Unable2ReadLogSystemProperty", "com.ibm.svc.gui.msg.CommonMessages", "BOGUSPROPERTY");
		try
		{
			throw new RuntimeException("Test RuntimeException");
		}
		catch(Throwable t)
		{
			logwriter.logException(LogLevel.ERROR, t);
		}
		// The Integer argument selects the logExit overload that takes a result object.
		logwriter.logExit(LogLevel.DEBUG_MAX, new Integer(0));		
	}

}
