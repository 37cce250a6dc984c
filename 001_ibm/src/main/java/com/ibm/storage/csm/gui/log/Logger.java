package com.ibm.storage.csm.gui.log;

import com.ibm.log.Level;
import com.ibm.log.LevelLogger;

import java.util.Arrays;

/**
 * A GUI logger: writes the messages of one class to a named logger of the logging toolkit, each
 * with the method that logs it.
 */
public class Logger {
	private final LevelLogger logger;
	private final String className;

	Logger(LevelLogger logger, Class<?> clazz) {
		this.logger = logger;
		this.className = clazz == null ? null : clazz.getName();
	}

	public void entry(String method) {
		logger.entry(Level.DEBUG_MIN, className, method);
	}

	/**
	 * @param param
	 *            a message, or the parameters of the call (one object or an array)
	 */
	public void entry(String method, Object param) {
		logger.entry(Level.DEBUG_MIN, className, method, param instanceof Object[] ? Arrays.deepToString((Object[]) param) : param);
	}

	public void entry(String method, String msg, Object param) {
		logger.entry(Level.DEBUG_MIN, className, method, msg, param);
	}

	public void exit(String method) {
		logger.exit(Level.DEBUG_MIN, className, method);
	}

	public void exit(String method, String msg) {
		logger.exit(Level.DEBUG_MIN, className, method, msg);
	}

	/**
	 * @param result
	 *            what the call returns (one object or an array), or null
	 */
	public void exit(String method, String msg, Object result) {
		logger.exit(Level.DEBUG_MIN, className, method, result instanceof Object[] ? msg + " " + Arrays.deepToString((Object[]) result)
				: result == null ? msg : msg + " " + result);
	}

	public void debug(String method, String msg) {
		logger.text(Level.DEBUG_MIN, className, method, msg);
	}

	public void info(String method, String msg) {
		logger.text(Level.INFO, className, method, msg);
	}

	public void warn(String method, String msg) {
		logger.text(Level.WARN, className, method, msg);
	}

	public void error(String method, String msg) {
		logger.text(Level.ERROR, className, method, msg);
	}

	public void error(String method, String msg, Throwable t) {
		logger.exception(Level.ERROR, className, method, t, msg);
	}
}
