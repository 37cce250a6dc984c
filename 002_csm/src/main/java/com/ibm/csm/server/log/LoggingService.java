package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.log.LogEventListener;

import java.util.logging.Level;

/**
 * Logging service implementation.
 */
public class LoggingService {

    /**
     * Instance of the LoggingService
     */
    private static LoggingService loggingService = null;

    /**
     * global lock
     */
    private final static Object LOCK = new Object();

    /**
     * Get instance of Logger service
     * 
     * @return LoggingService
     */
    public static LoggingService getLoggingService() {
        // Creation happens under LOCK, so at most one instance exists and start() registers the
        // listeners exactly once. Later calls return the same instance without registering
        // anything again.
        synchronized (LOCK) {
            if (loggingService == null) {
                loggingService = new LoggingService();
            }
        }
        return loggingService;
    }

    /**
     * Hidden Constructor
     */
    private LoggingService() {
        // start() runs inside the constructor, and so still under LOCK.
        start();
    }

    // Shared handler used by the loggers' memory logging
    public static RMLogHandler handler = new RMLogHandler();

    // the logging handlers for each of the specific loggers
    private BaseFileHandler traceHandler;
    private BaseFileHandler msgHandler;
    private BaseFileHandler keyEventHandler;
    private BaseFileHandler sesChangeHandler;
    private BaseFileHandler gmQueryHandler;
    private BaseFileHandler svcgmwcvQueryHandler;
    private BaseFileHandler dbLogHandler;
    private BaseFileHandler zOSDetailLogHandler;

    /**
     * Starts the Logger service
     */
    private void start() {
        // Create each of the logging handlers and register it as a listener
        // of its specific logger.

        traceHandler = new TraceHandler();
        // Each handler listens only to its own logger, so events from one logger never reach
        // another logger's file.
        TraceLogger.log.addListener(traceHandler.getJLogEventListener());

        msgHandler = new MessageHandler();
        MessageLogger.log.addListener(msgHandler.getJLogEventListener());

        keyEventHandler = new KeyEventHandler();
        KeyEventLogger.log.addListener(keyEventHandler.getJLogEventListener());

        sesChangeHandler = new SessionChangeHandler();
        SessionChangeLogger.log.addListener(sesChangeHandler.getJLogEventListener());

        gmQueryHandler = new GMQueryHandler();
        GMQueryLogger.log.addListener(gmQueryHandler.getJLogEventListener());

        svcgmwcvQueryHandler = new SVCGMwCVQueryHandler();
        SVCGMwCVQueryLogger.log.addListener(svcgmwcvQueryHandler.getJLogEventListener());

        dbLogHandler = new DBCfgHandler();
        DBCfgLog.log.addListener(dbLogHandler.getJLogEventListener());

        zOSDetailLogHandler = new ZOSDetailLogHandler();
        ZOSDetailLogger.log.addListener(zOSDetailLogHandler.getJLogEventListener());

        // This must stay after ZOSDetailLogger's listener is added above, because setupLogHandler
        // copies that logger's current listeners into the shared handler.
        setupLogHandler();
    }

    /**
     * Re-sets the logging levels to those set in the configuration properties.
     */
    public void resetLevels() {
        // Only these two loggers re-read their level; the others keep whatever level they have.
        TraceLogger.log.resetLevel();
        DBCfgLog.log.resetLevel();
    }

    /**
     * Stops the Logger service
     */
    public void stop() {
        // nothing to do here
    }

    /**
     * Setup the log handler according to the configuration.
     * 
     * @return The configured handler.
     */
    private static RMLogHandler setupLogHandler() {

        // Each default applies when its property is absent.
        String logName = CSMConfiguration.get("loghandler.name", "com.ibm.replication.logger");
        Level level = Level.ALL;
        try {
            // This is java.util.logging.Level, not com.ibm.log.Level. The value is upper-cased
            // before parsing, and an unparsable value leaves ALL in place.
            level = Level.parse(CSMConfiguration.get("loghandler.file.level", "ALL").toUpperCase());
        } catch (IllegalArgumentException e) {
            // invalid level setting is ignored
        }

        handler.setName(logName);
        handler.setLevel(level);
        // Register the z/OS detail logger's listeners with the handler.
        LogEventListener[] listeners = ZOSDetailLogger.log.getListener();
        // The listeners are copied once, as they are at this moment; listeners added to
        // ZOSDetailLogger later do not reach the shared handler.
        for (int i = 0; i < listeners.length; i++) {
            handler.addLogEventListener(listeners[i]);
        }
        return handler;
    }

}
