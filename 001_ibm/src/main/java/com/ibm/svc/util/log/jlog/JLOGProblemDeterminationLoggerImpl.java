package com.ibm.svc.util.log.jlog;

import com.ibm.log.Level;
import com.ibm.log.PDLogger;
import com.ibm.svc.util.log.LogLevel;
import com.ibm.svc.util.log.LogWriter;

import java.util.HashMap;

/**
 * LogWriter adapter onto a PDLogger. Every call tags the record with the caller's class and
 * method, which are found from the stack rather than passed in.
 */
public class JLOGProblemDeterminationLoggerImpl implements LogWriter {
	private PDLogger pdLogger;
	/**
	 * Shared by all instances. Each constructor re-puts the same entries, so building many writers
	 * leaves the map unchanged.
	 */
	protected static HashMap<String, String> substitutions = new HashMap<String, String>();
	
	/**
	 * This constructor retrieves the default logger (the aspengui logger).
	 */
	public JLOGProblemDeterminationLoggerImpl() {
		populatePackageNameSubstitutions();
		pdLogger = JLOGLoggerManager.getDefaultLogger();
	}
	
	/**
	 * This constructor takes a String argument that can identify the logger by name.
	 */
	public JLOGProblemDeterminationLoggerImpl(String loggerName) {
		populatePackageNameSubstitutions();
		// A null or empty name selects the default logger.
		if (loggerName == null || loggerName.length() == 0) {
			pdLogger = JLOGLoggerManager.getDefaultLogger();
		} else {
			pdLogger = JLOGLoggerManager.getLoggerByName(loggerName);
		}		
	}
	
	/**
	 * This method populates a map that can be used for substituting custom names
	 * for some package + class combinations.
	 */
	protected void populatePackageNameSubstitutions() {
		substitutions.put("com.ibm.svc.devicelayer.api.events.EventManager", "EventManager");
		substitutions.put("com.ibm.svc.devicelayer.api.events.messages.BaseEvent", "BaseEvent");
		substitutions.put("com.ibm.svc.devicelayer.api.events.messages.NotificationEvent", "NotificationEvent");
		substitutions.put("com.ibm.svc.cache.command.manager.ProcessRunner", "ProcessRunner");
		substitutions.put("com.ibm.svc.gui.rpc.RPCRequest", "RPCRequest");
	}
	

	/**
	 * @see com.ibm.svc.util.log.LogWriter#isEnabledForLevel(com.ibm.svc.util.log.LogLevel)
	 */
	public boolean isEnabledForLevel(LogLevel level) {
		return pdLogger.isLoggable(getLogLevel(level));
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logEntry(com.ibm.svc.util.log.LogLevel)
	 */
	public void logEntry(LogLevel level) {
		// Every public logging method must call getCallingClassAndMethodName directly, with no
		// helper in between, or the stack depth used there is off by one.
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.entry(getLogLevel(level), e.getClassName(), e.getMethodName());
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logEntry(com.ibm.svc.util.log.LogLevel, java.lang.Object)
	 */
	public void logEntry(LogLevel level, Object arg) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.entry(getLogLevel(level), e.getClassName(), e.getMethodName(), arg);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logEntry(com.ibm.svc.util.log.LogLevel, java.lang.Object[])
	 */
	public void logEntry(LogLevel level, Object[] args) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.entry(getLogLevel(level), e.getClassName(), e.getMethodName(), args);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logEntry(com.ibm.svc.util.log.LogLevel, java.lang.Object, java.lang.Object)
	 */
	public void logEntry(LogLevel level, Object arg1, Object arg2) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.entry(getLogLevel(level), e.getClassName(), e.getMethodName(), arg1, arg2);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logException(com.ibm.svc.util.log.LogLevel, java.lang.Throwable)
	 */
	public void logException(LogLevel level, Throwable t) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.exception(getLogLevel(level), e.getClassName(), e.getMethodName(), t);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logException(com.ibm.svc.util.log.LogLevel, java.lang.Throwable, java.lang.String)
	 */
	public void logException(LogLevel level, Throwable t, String text) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.exception(getLogLevel(level), e.getClassName(), e.getMethodName(), t, text);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logExit(com.ibm.svc.util.log.LogLevel)
	 */
	public void logExit(LogLevel level) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.exit(getLogLevel(level), e.getClassName(), e.getMethodName());
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logExit(com.ibm.svc.util.log.LogLevel, java.lang.Object)
	 */
	public void logExit(LogLevel level, Object arg) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.exit(getLogLevel(level), e.getClassName(), e.getMethodName(), arg);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logMessage(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.String, java.lang.Object[])
	 */
	public void logMessage(LogLevel level, String messageKey, String catalogFile, Object[] args) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.msg(getLogLevel(level), e.getClassName(), e.getMethodName(), messageKey, catalogFile, args);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logMessage(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.String, java.lang.Object)
	 */
	public void logMessage(LogLevel level, String messageKey, String catalogFile, Object arg) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.msg(getLogLevel(level), e.getClassName(), e.getMethodName(), messageKey, catalogFile, arg);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logMessage(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	public void logMessage(LogLevel level, String messageKey, String catalogFile, Object arg1, Object arg2) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.msg(getLogLevel(level), e.getClassName(), e.getMethodName(), messageKey, catalogFile, arg1, arg2);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logText(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.Object[])
	 */
	public void logText(LogLevel level, String message, Object[] args) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.text(getLogLevel(level), e.getClassName(), e.getMethodName(), message, args);
		
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logText(com.ibm.svc.util.log.LogLevel, java.lang.String)
	 */
	public void logText(LogLevel level, String message) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.text(getLogLevel(level), e.getClassName(), e.getMethodName(), message);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logText(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.Object)
	 */
	public void logText(LogLevel level, String message, Object arg) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.text(getLogLevel(level), e.getClassName(), e.getMethodName(), message, arg);
	}

	/**
	 * @see com.ibm.svc.util.log.LogWriter#logText(com.ibm.svc.util.log.LogLevel, java.lang.String, java.lang.Object, java.lang.Object)
	 */
	public void logText(LogLevel level, String message, Object arg1, Object arg2) {
		ExecutionMetaData e = getCallingClassAndMethodName();
		pdLogger.text(getLogLevel(level), e.getClassName(), e.getMethodName(), message, arg1, arg2);
	}
	
	public String getLogDir() {
		return JLOGLoggerManager.getLogFileDirectory(pdLogger.getName());
	}

	public String getName() {
		return pdLogger.getName();
	}

	/**
	 * Helper method used to convert from an SVC Toolkit Level object to a JLOG Level object.
	 * @param lvl The SVC Toolkit Level object to convert.
	 * @return The converted JLOG Level object.
	 */
	private Level getLogLevel(LogLevel lvl) {
		Level rVal = null;
		
		// A null level throws NullPointerException here. Any LogLevel not listed maps to OFF.
		switch(lvl) {
		case FATAL :
			rVal = Level.FATAL;
			break;
		case ERROR :
			rVal = Level.ERROR;
			break;
		case WARNING :
			rVal = Level.WARN;
			break;
		case INFO :
			rVal = Level.INFO;
			break;
		case DEBUG_MIN :
			rVal = Level.DEBUG_MIN;
			break;
		case DEBUG_MID :
			rVal = Level.DEBUG_MID;
			break;
		case DEBUG_MAX :
			rVal = Level.DEBUG_MAX;
			break;
		case ALL :
			rVal = Level.ALL;
			break;
		default :
			rVal = Level.OFF;
			break;
		}
		
		return rVal;
	}
	
	/**
	 * Method that can programmatically determine the class name and method name from the stack trace.
	 * @return The class name and method name that made the current log call.
	 */
	private ExecutionMetaData getCallingClassAndMethodName() {
		String methodName = "getCallingClassAndMethodNames";
		ExecutionMetaData rVal = null;
		try {
			// On a typical JVM the frames are [0] getStackTrace, [1] this method, [2] the public
			// logging method, [3] its caller and [4] the frame above that. Adding or removing a
			// wrapper layer shifts which class and method get reported.
			StackTraceElement[] arr = Thread.currentThread().getStackTrace();
			if (arr.length >= 4) {
				StackTraceElement ste = arr[3];
				rVal = new ExecutionMetaData(ste.getClassName(), ste.getMethodName());
			}
		} catch (Throwable t) {
			// Errors from stack inspection are logged and swallowed, so logging never throws from
			// here.
			pdLogger.exception(Level.DEBUG_MID, getClass().getName(), methodName, t, "Unable to determine class and method name from stack trace.");
		} finally {
			// Guarantees a non-null result, including when the stack has fewer than four frames.
			if (rVal == null) {
				rVal = new ExecutionMetaData("unknown", "unknown");
			}
		}
		
		return rVal;
	}
	
	/**
	 * Private class used for storing the execution details of the caller.
	 *
	 */
	private class ExecutionMetaData {
		private String className;
		private String methodName;
		
		public ExecutionMetaData(String className, String methodName) {
			// check for className substitution
			if (substitutions.containsKey(className)) {
				className = substitutions.get(className);
			} else {
				// replace removes every occurrence, not only a leading one. For example
				// "com.ibm.svc.gui.Foo" becomes "gui.Foo".
				className = className.replace("com.ibm.svc.", "");
			}
			
			this.className = className;
			// postpend the method name with the thread id
			this.methodName = methodName + " [tid="+Thread.currentThread().getId()+"]";
		}
		
		public String getClassName() {
			return className;
		}
		
		public String getMethodName() {
			return methodName;
		}
	}
	
}
