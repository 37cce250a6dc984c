/*
 * Adapts the static Log facade to the ILog interface. Each logging method forwards its arguments
 * unchanged to the Log method with the same name. Log sends trace, error and debug calls to
 * TraceLogger, key-event calls to KeyEventLogger and message calls to MessageLogger. The level
 * queries skip Log and read TraceLogger's log directly. BaseLog has no instance fields, so the
 * shared logMapping instance and any new one behave the same.
 */
package com.ibm.csm.server.log;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.log.ILog;

public class BaseLog implements ILog {
	
	/**
	 * This is a shared instance handed out where an ILog is needed. Because it is not final,
	 * assigning another ILog here changes what every later reader of this field gets.
	 */
	public static ILog logMapping = new BaseLog();

	/**
	 * @see com.ibm.csm.log.ILog#debug(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void debug(Object obj, String method, String text) {
		// This forwards to the three-argument Log.debug, and this class has no overload that
		// reaches Log's debug with infoLines.
		Log.debug(obj, method, text);
	}

	/**
	 * @see com.ibm.csm.log.ILog#entry(java.lang.Object, java.lang.String)
	 */
	@Override
	public void entry(Object obj, String method) {
		Log.entry(obj, method);
	}

	/**
	 * @see com.ibm.csm.log.ILog#entry(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void entry(Object obj, String method, String parm) {
		Log.entry(obj, method, parm);
	}
	
	/**
	 * @see com.ibm.csm.log.ILog#entry(java.lang.Object, java.lang.String, java.lang.Object[])
	 */
	@Override
	public void entry(Object obj, String method, Object[] parms) {
		// An Object[] argument selects Log's varargs entry rather than the single-Object overload,
		// so the array is passed through as the parameter list instead of being wrapped as one
		// element.
		Log.entry(obj, method, parms);
	}

	/**
	 * @see com.ibm.csm.log.ILog#error(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void error(Object obj, String method, String text) {
		Log.error(obj, method, text);
	}
	
	public void error(Object obj, String method, String text, String[] infoLines) {
		Log.error(obj, method, text, infoLines);
	}

	/**
	 * @see com.ibm.csm.log.ILog#exception(java.lang.Object, java.lang.String, java.lang.Throwable)
	 */
	@Override
	public void exception(Object obj, String method, Throwable throwable) {
		// Only the exception record is written, whereas Log's four-argument exception writes an
		// error line before it.
		Log.exception(obj, method, throwable);
	}

	/**
	 * @see com.ibm.csm.log.ILog#exit(java.lang.Object, java.lang.String)
	 */
	@Override
	public void exit(Object obj, String method) {
		Log.exit(obj, method);
	}

	/**
	 * @see com.ibm.csm.log.ILog#exit(java.lang.Object, java.lang.String, java.lang.Object)
	 */
	@Override
	public void exit(Object obj, String method, Object returnValue) {
		Log.exit(obj, method, returnValue);
	}

	/**
	 * @see com.ibm.csm.log.ILog#fatal(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void fatal(Object obj, String method, String text) {
		Log.fatal(obj, method, text);
	}

	/**
	 * @see com.ibm.csm.log.ILog#info(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void info(Object obj, String method, String text) {
		Log.info(obj, method, text);
	}

	public void info(Object obj, String method, String text, String[] infoLines) {
		Log.info(obj, method, text, infoLines);
	}

	public void keyEntry(Object obj, String method, String parm,String sessionName) {
		// Log prefixes the method name with the session name when sessionName is non-null, so
		// session S1 and method run are logged as === S1 === run. With null, the method name is
		// logged as given, and the other key methods here follow the same rule.
		Log.keyEntry(obj, method, parm,sessionName);
	}

	/**
	 * @see com.ibm.csm.log.ILog#keyEvent(java.lang.Object, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void keyEvent(Object obj, String method, String text,String sessionName) {
		Log.keyEvent(obj, method, text,sessionName);
	}

	public void keyEvent(Object obj, String method, String text, String[] infoLines,String sessionName) {
		Log.keyEvent(obj, method, text, infoLines,sessionName);
	}

	public void keyExit(Object obj, String method,String sessionName) {
		Log.keyExit(obj, method,sessionName);
	}

	public void keyExit(Object obj, String method, Object returnValue,String sessionName) {
		Log.keyExit(obj, method, returnValue,sessionName);
	}

	/**
	 * @see com.ibm.csm.log.ILog#message(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void message(Object obj, String method, String msgKey) {
		Log.message(obj, method, msgKey);
	}

	/**
	 * @see com.ibm.csm.log.ILog#message(java.lang.Object, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public void message(Object obj, String method, String msgKey, String[] inserts) {
		Log.message(obj, method, msgKey, inserts);
	}

	/**
	 * @see com.ibm.csm.log.ILog#message(java.lang.Object, java.lang.String, com.ibm.csm.common.results.CmdResult)
	 */
	@Override
	public void message(Object obj, String method, CmdResult cmdResult) {
		// Like the other message overloads, this goes to MessageLogger's log rather than the trace
		// log.
		Log.message(obj, method, cmdResult);
	}

	/**
	 * @see com.ibm.csm.log.ILog#trace(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void trace(Object obj, String method, String text) {
		Log.trace(obj, method, text);
	}

	/**
	 * @see com.ibm.csm.log.ILog#trace(java.lang.Object, java.lang.String, java.lang.String, java.lang.String[])
	 */
	@Override
	public void trace(Object obj, String method, String text, String[] infoLines) {
		Log.trace(obj, method, text, infoLines);
	}

	/**
	 * @see com.ibm.csm.log.ILog#warning(java.lang.Object, java.lang.String, java.lang.String)
	 */
	@Override
	public void warning(Object obj, String method, String text) {
		Log.warning(obj, method, text);
	}

	/**
	 * @see com.ibm.csm.log.ILog#isDebug()
	 */
	@Override
	public boolean isDebug() {
		// Every level query reads TraceLogger's state, so none of them consults the key event or
		// message loggers.
		return TraceLogger.log.isDebug();
	}

	public boolean isEntryExit() {
		return TraceLogger.log.isEntryExit();
	}

	public boolean isError() {
		return TraceLogger.log.isError();
	}

	public boolean isFatal() {
		return TraceLogger.log.isFatal();
	}

	public boolean isInfo() {
		return TraceLogger.log.isInfo();
	}

	public boolean isLogging() {
		return TraceLogger.log.isLogging();
	}

	public boolean isTrace() {
		return TraceLogger.log.isTrace();
	}

	public boolean isWarning() {
		return TraceLogger.log.isWarning();
	}

}
