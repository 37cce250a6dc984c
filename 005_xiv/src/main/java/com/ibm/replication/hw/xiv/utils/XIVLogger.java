package com.ibm.replication.hw.xiv.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace of the xiv client library, on the java.util.logging logger "com.ibm.replication.hw.xiv":
 * warnings and exceptions at WARNING; info (every command sent) at FINE, entry and exit at FINER,
 * debug at FINEST, so that a running server's console does not get a line per command.
 */
public final class XIVLogger {

    private static final Logger LOG = Logger.getLogger("com.ibm.replication.hw.xiv");

    private XIVLogger() {
    }

    private static String name(Object source) {
        return source instanceof Class ? ((Class<?>) source).getName() : source.getClass().getName();
    }

    public static boolean isDebugEnabled() {
        return LOG.isLoggable(Level.FINEST);
    }

    public static void entry(Object source, String method, String message) {
        LOG.logp(Level.FINER, name(source), method, "ENTRY " + message);
    }

    public static void exit(Object source, String method) {
        LOG.logp(Level.FINER, name(source), method, "RETURN");
    }

    public static void debug(Object source, String method, String message) {
        LOG.logp(Level.FINEST, name(source), method, message);
    }

    public static void info(Object source, String method, String message) {
        LOG.logp(Level.FINE, name(source), method, message);
    }

    public static void warning(Object source, String method, String message) {
        LOG.logp(Level.WARNING, name(source), method, message);
    }

    public static void exception(Object source, String method, Throwable t) {
        LOG.logp(Level.WARNING, name(source), method, String.valueOf(t.getMessage()), t);
    }
}
