package com.ibm.storage.csm.gui.log;

import com.ibm.log.mgr.LogManager;
import com.ibm.log.mgr.PropertyDataStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Hands out the GUI loggers. Loggers of the same name ("ServletLogger", "GUILog",
 * "XMLOutputLogger", ...) share one logger of the log manager, configured by its data store, into
 * which the GUI's logging settings (csmGuiLogging.properties) are read first.
 */
public final class LoggerFactory {

	private static final String CONFIGURATION = "/csmGuiLogging.properties";

	static {
		try (InputStream in = LoggerFactory.class.getResourceAsStream(CONFIGURATION)) {
			LogManager.getManagerWithMergedDataStore(new PropertyDataStore(in), false);
		}
		catch (IOException | RuntimeException e) {
			System.err.println("The GUI logging settings " + CONFIGURATION + " could not be read: " + e);
		}
	}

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
