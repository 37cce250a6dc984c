package com.ibm.csm.client;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the client classes, over java.util.logging (logger "com.ibm.csm.client").
 */
public final class CLog {
	private static final Logger LOG = Logger.getLogger("com.ibm.csm.client");

	private CLog() {
	}

	public static void entry(Object obj, String method, String text) {
		LOG.logp(Level.FINER, name(obj), method, "ENTRY " + text);
	}

	public static void trace(Object obj, String method, String text) {
		LOG.logp(Level.FINE, name(obj), method, text);
	}

	/** Logs the exception whatever the log level. */
	public static void forceException(Object obj, String method, Throwable t) {
		LOG.logp(Level.SEVERE, name(obj), method, t.toString(), t);
	}

	private static String name(Object obj) {
		return obj == null ? "" : obj instanceof String ? (String) obj : obj.getClass().getName();
	}
}
