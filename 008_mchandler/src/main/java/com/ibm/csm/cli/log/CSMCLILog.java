/*
 * Implements ILog for the command line by sending every call through one private helper to the
 * java.util.logging logger "com.ibm.csm.cli". Each public method only picks a level and builds the
 * text. debug goes to FINEST, entry and exit to FINER, and trace to FINE. info, keyEvent and the
 * message variants go to INFO, warning and exception to WARNING, and error and fatal to SEVERE.
 * Callers share the single instance held in the static field.
 */
package com.ibm.csm.cli.log;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.log.ILog;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The log of the command line handlers. The CLI runs in a process of its own, apart from the
 * server and its log files, so it logs over java.util.logging (logger "com.ibm.csm.cli"), as the
 * server's client does.
 */
public class CSMCLILog implements ILog {

    /**
     * The constructor is private, so this is the only instance this class creates.
     */
    public static ILog log = new CSMCLILog();

    private static final Logger LOG = Logger.getLogger("com.ibm.csm.cli");

    private CSMCLILog() {
    }

    /**
     * Checks the level first, so skipped records cost neither the class-name lookup nor the logp
     * call. A String obj is used as the source class name as it is, null gives "", and any other
     * object gives its class name.
     */
    private static void log(Level level, Object obj, String method, String text, Throwable t) {
        if (LOG.isLoggable(level)) {
            String name = obj == null ? "" : obj instanceof String ? (String) obj : obj.getClass().getName();
            LOG.logp(level, name, method, text, t);
        }
    }

    @Override
    public void debug(Object obj, String method, String text) {
        log(Level.FINEST, obj, method, text, null);
    }

    @Override
    public void entry(Object obj, String method) {
        log(Level.FINER, obj, method, "ENTRY", null);
    }

    @Override
    public void entry(Object obj, String method, String parm) {
        log(Level.FINER, obj, method, "ENTRY " + parm, null);
    }

    @Override
    public void entry(Object obj, String method, Object[] parms) {
        log(Level.FINER, obj, method, "ENTRY " + Arrays.toString(parms), null);
    }

    @Override
    public void error(Object obj, String method, String text) {
        log(Level.SEVERE, obj, method, text, null);
    }

    @Override
    public void exception(Object obj, String method, Throwable throwable) {
        // The text is String.valueOf(throwable), which is "null" for a null throwable. The
        // throwable itself goes along so that handlers can print its stack trace.
        log(Level.WARNING, obj, method, String.valueOf(throwable), throwable);
    }

    @Override
    public void exit(Object obj, String method) {
        log(Level.FINER, obj, method, "RETURN", null);
    }

    @Override
    public void exit(Object obj, String method, Object returnValue) {
        log(Level.FINER, obj, method, "RETURN " + returnValue, null);
    }

    @Override
    public void fatal(Object obj, String method, String text) {
        log(Level.SEVERE, obj, method, text, null);
    }

    @Override
    public void info(Object obj, String method, String text) {
        log(Level.INFO, obj, method, text, null);
    }

    @Override
    public void keyEvent(Object obj, String method, String text, String sessionName) {
        log(Level.INFO, obj, method, sessionName + ": " + text, null);
    }

    @Override
    public void message(Object obj, String method, String msgKey) {
        log(Level.INFO, obj, method, msgKey, null);
    }

    @Override
    public void message(Object obj, String method, String msgKey, String[] inserts) {
        log(Level.INFO, obj, method, msgKey + " " + Arrays.toString(inserts), null);
    }

    @Override
    public void message(Object obj, String method, CmdResult cmdResult) {
        log(Level.INFO, obj, method, String.valueOf(cmdResult), null);
    }

    @Override
    public void trace(Object obj, String method, String text) {
        log(Level.FINE, obj, method, text, null);
    }

    @Override
    public void trace(Object obj, String method, String text, String[] infoLines) {
        log(Level.FINE, obj, method, text + " " + Arrays.toString(infoLines), null);
    }

    @Override
    public void warning(Object obj, String method, String text) {
        log(Level.WARNING, obj, method, text, null);
    }

    /**
     * True only when FINEST records pass, the level debug writes at, so callers can skip building
     * debug text that would be dropped.
     */
    @Override
    public boolean isDebug() {
        return LOG.isLoggable(Level.FINEST);
    }
}
