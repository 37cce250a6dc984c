package com.ibm.svc.util.log;

import com.ibm.svc.util.log.jlog.JLOGProblemDeterminationLoggerImpl;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates LogWriter instances on demand and caches one per logger type and name.
 */
public class LogWriterFactory 
{
	public enum LoggerType 
	{
		LOGGER_TYPE_JLOG				
	}

	private static LogWriterFactory m_instance = null;

	private Map<String, LogWriter> m_loggerMap = new HashMap<String, LogWriter>();

	private Map<LoggerType, Class<? extends LogWriter>> m_loggerTypeToClassMap = 
			new HashMap<LoggerType, Class<? extends LogWriter>>();

	private LogWriterFactory() 
	{
		// JLOG is the only registered type, so every logger comes from
		// JLOGProblemDeterminationLoggerImpl.
		m_loggerTypeToClassMap.put(LoggerType.LOGGER_TYPE_JLOG, JLOGProblemDeterminationLoggerImpl.class);	}

	/**
	 * The factory is created on first use.
	 */
	private static synchronized LogWriterFactory instance(){
		if (m_instance == null) {
			m_instance = new LogWriterFactory();
		}
		return m_instance;
	}

	/**
	 * Preferred method for getting the default logger instance.
	 * @return LogWriter default logger instance for this application.
	 */
	public static LogWriter getDefaultLogger() 
	{
		// Every caller of the default logger shares one cached instance.
		return LogWriterFactory.getLogger( LogWriterFactory.LoggerType.LOGGER_TYPE_JLOG, "aspengui.logger.message" ); //$NON-NLS-1$
	}

	/**
	 * Preferred method for getting the DMP logger instance.
	 * @return LogWriter DMP logger instance.
	 */
	public static LogWriter getDMPLogger()
	{
		return LogWriterFactory.getLogger( LogWriterFactory.LoggerType.LOGGER_TYPE_JLOG, "dmp.logger.message" ); //$NON-NLS-1$
	}

	public static LogWriter getLogger(LogWriterFactory.LoggerType ltype,
			String loggerName) {
		return LogWriterFactory.instance().loadLogger(ltype, loggerName);
	}

	/**
	 * Returns the cached logger for the type and name, creating it through the
	 * type's String constructor if needed.
	 */
	private synchronized LogWriter loadLogger(LogWriterFactory.LoggerType ltype, String loggerName) {

		LogWriter rVal = null;
		try {
			// The key joins type and name. For example, LOGGER_TYPE_JLOG and "dmp.logger.message"
			// give "LOGGER_TYPE_JLOG::dmp.logger.message".
			String key = getLoggerKey(ltype, loggerName);
			rVal = m_loggerMap.get(key);
			if (rVal == null) {
				// A type with no registered class leaves rVal null.
				Class<? extends LogWriter> loggerClass = m_loggerTypeToClassMap.get(ltype);
				if (loggerClass != null) {
					Class<?>[] argTypes = { String.class };
					// The implementation must declare a constructor taking only the logger name.
					// If it doesn't, the lookup throws and the catch below handles it.
					Constructor<? extends LogWriter> constr = loggerClass.getDeclaredConstructor(argTypes);
					if (constr != null) {
						Object[] args = { loggerName };
						rVal = (LogWriter) constr.newInstance(args);
						if (rVal != null) {
							// Only successful creations are cached, so a failed creation is tried
							// again on the next request.
							m_loggerMap.put(key, rVal);
						}
					}
				}

			}
		} 
		catch (Throwable t) 
		{
			// For debug purposes, just print the stack trace, don't use the
			// logger itself.
			t.printStackTrace();
		}

		// Null when the type is unregistered or creation threw. Failures go to stderr, because the
		// logger being created may be the thing that broke.
		return rVal;
	}

	private String getLoggerKey(LogWriterFactory.LoggerType loggerType, String loggerName) {
		return loggerType.name() + "::" + loggerName; //$NON-NLS-1$
	}
}
