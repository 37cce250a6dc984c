package com.ibm.storage.csm.gui.log;

import com.ibm.log.mgr.LogManager;

/**
 * Hands out the GUI loggers. Loggers of the same name ("ServletLogger", "GUILog",
 * "XMLOutputLogger", ...) share one logger of the log manager, configured by its data store.
 */
public final class LoggerFactory {

	private LoggerFactory() {
	}

	/**
	 * @param name
	 *            the logger's name
	 * @param clazz
	 *            the class whose messages it writes
	 */
	public static Logger getLogger(String name, Class<?> clazz) {
		return new Logger(LogManager.getManager().getLogger(name), clazz);
	}
}
