package com.ibm.ess.api.server;

import com.ibm.ess.api.tools.ILogger;

import java.sql.Timestamp;
import java.util.Date;

/**
 * This is the class used to encapsulate our logging methods. Delegates to an
 * 'ILogger' implementation if one is set, otherwise to the logging in the API
 * tools package.
 */
public final class Logger {

	/**
	 * Contains an 'ILogger' instance if and when needed
	 */
	private static ILogger theLogger = null;
	
	/**
	 * Setup an alternate 'ILogger' implementation to be used by the API. If not used the API
	 * will fall back to 'com.ibm.ess.api.tools.Logger'.
	 * 
	 * @param logger The 'ILogger' implementation to be used.
	 */
	public static final void setLogger(ILogger logger) {
		theLogger = logger;
	}

	/**
	 * Enters a logging entry message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void entry(Object obj, String method, String message) {

		// Each logging method catches every Throwable and only prints its stack trace. A failing
		// logger therefore never throws into the code that is logging.
		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.entry(obj, method, message);
			else
				theLogger.entry(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // entry

	/**
	 * Enters a logging exit message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void exit(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.exit(obj, method, message);
			else
				theLogger.exit(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // exit

	/**
	 * Enters a logging fatal message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void fatal(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.fatal(obj, method, message);
			else
				theLogger.fatal(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // fatal

	/**
	 * Logs error message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void error(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.error(obj, method, message);
			else
				theLogger.error(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // error

	/**
	 * Logs warn message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void warn(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.warn(obj, method, message);
			else
				theLogger.warn(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // warn

	/**
	 * Logs an info message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void info(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.info(obj, method, message);
			else
				theLogger.info(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // info

	/**
	 * Logs a debug message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param message
	 *            a String.
	 */
	public static void debug(Object obj, String method, String message) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.debug(obj, method, message);
			else
				theLogger.debug(obj, method, message);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try
	} // debug

	/**
	 * Is debugging enabled?
	 * 
	 * @return a boolean
	 */
	public static final boolean debugEnabled() {
		// With no 'ILogger' set, this always reports true, so debug output is not suppressed by
		// default.
		if (theLogger != null)
			return theLogger.debugEnabled();
		else
			return true;
	} // debugEnabled

	/**
	 * Enters a log exception (error) message.
	 * 
	 * @param obj
	 *            An object.
	 * @param method
	 *            The method name.
	 * @param throwable
	 *            a Throwable exception.
	 */
	public static void exception(Object obj, String method, Throwable throwable) {

		try {
			if (theLogger == null)
				com.ibm.ess.api.tools.Logger.exception(obj, method, throwable);
			else
				theLogger.exception(obj, method, throwable);
		} catch (Throwable ex) {
			ex.printStackTrace();
		} // try

	} // exception

	/**
	 * Logs in a certain format.
	 * 
	 * @param message
	 *            Message to be logged.
	 */
	private static final void logStdoutMessage(String logType, String message) {

		final int MAX_DATETIME_CHARS = 24;

		// Timestamp.toString drops trailing zeros from the fraction but keeps at least one digit.
		// "[" plus a time with the fraction ".5" is 22 characters. Two zeros are appended to reach
		// 24, so the message columns stay aligned.
		StringBuffer sb = new StringBuffer("[").append(new Timestamp(new Date().getTime()).toString());

		// Text that is already 24 characters or longer is left unchanged.
		if (sb.length() < MAX_DATETIME_CHARS) {
			int moreZeros = MAX_DATETIME_CHARS - sb.length();
			for (int i = 0; i < moreZeros; i++)
				sb.append("0");
		} // if

		System.out.println(sb.append("]   ").append(logType).append(" - ").append(message).toString());

	} // logStdoutMessage

}
