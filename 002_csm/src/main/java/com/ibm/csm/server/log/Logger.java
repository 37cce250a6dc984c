package com.ibm.csm.server.log;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.util.PropertyReader;
import com.ibm.log.CorporateLevelLogger;
import com.ibm.log.Level;
import com.ibm.log.LogEvent;
import com.ibm.log.LogEventListener;
import com.ibm.log.MemoryHandler;

import java.sql.SQLException;

/**
 * This class encapsulates the use of a CorporateLevelLogger. Each specialized logger
 * has its own instance.
 */
public abstract class Logger {
    protected CorporateLevelLogger logger;

    protected MemoryHandler memLogger;

    /**
     * When true, every logging method skips the JLog logger and its listeners and queues into
     * LoggingService.handler instead.
     */
    private boolean useMemoryLogger = false;

    /**
     * @param name
     *          Name of the new Logger
     */
    public Logger(String name) {
        // A new logger starts at Level.ALL, so everything passes until resetLevel applies a
        // configured level.
        logger = new CorporateLevelLogger();
        logger.setLevel(Level.ALL);
        logger.setComponent(name);
        logger.setName(name);
    }

    /**
     * Add a listener to the JLOG logger
     * 
     * @param listener
     *          registered listener
     */
    public void addListener(LogEventListener listener) {
        logger.addLogEventListener(listener);
    }

    /**
     * @return list of registered listeners for this logger
     */
    public LogEventListener[] getListener() {
        return logger.getLogEventListeners();
    }

    /**
     * Property Qualifier is needed to support console log trace disabling and dynamic trace level change
     * 
     * @return Property Qualifier
     */
    public abstract String getPropertyQualifier();

    /**
     * Reset the logging level
     */
    public void resetLevel() {
        // The property is "<qualifier>.level"; getLoggingLevel always returns a non-null level,
        // falling back to ALL.
        Level newLevel = getLoggingLevel(getPropertyQualifier() + ".level");
        Level currentLevel = logger.getLevel();
        // Levels are compared by name so that an unchanged setting neither logs nor calls setLevel
        // again.
        if (!currentLevel.getName().equals(newLevel.getName())) {
            // report the change through the TraceLogger
            String result = "Trace level changed from " + currentLevel.getName() + " to " + newLevel.getName();
            // This is written before setLevel, so it is filtered by the old level, not the new
            // one.
            TraceLogger.log.info(this, "resetLevel", result);
            logger.setLevel(newLevel);
        }
    }

    /**
     * Any Throwable while reading the properties, Errors included, is traced and the level stays
     * ALL.
     */
    private Level getLoggingLevel(String propertyKey) {
        Level level = Level.ALL;
        try {
            PropertyReader props = CSMConfiguration.getUpdatedCSMProperties();
            // A missing key yields "ALL".
            String value = props.getPropertyValue(propertyKey, "ALL");
            level = convertLevelFromString(value);
        } catch (Throwable t) {
            TraceLogger.log.exception(this, "getLoggingLevel", t);
        }
        return level;
    }

    /**
     * The value must not be null, because trim is called on it. Surrounding whitespace is removed
     * before the lookup, so " WARN " is looked up as "WARN". A name that Level.getLevel does not
     * recognise falls back to ALL.
     */
    private Level convertLevelFromString(String value) {

        // trim surrounding whitespace
        value = value.trim();

        Level level = Level.getLevel(value);

        if (level == null) {
            // This is reported under the component string "LogBackend" rather than under this
            // logger.
            TraceLogger.log.error("LogBackend", "convertLevelFromString",
                    "Invalid log level setting (" + value + "), staying at level ALL.");
            level = Level.ALL;
        }
        return level;
    }

    /**
     * Returns to the caller whether or not logging is enabled for the current logger.
     */
    public boolean isLogging() {
        return logger.isLogging();
    }

    /**
     * Returns whether or not this logger will log debug trace statements. This is an internally defined level within
     * the JLog framework, recognizable to the governing log service.
     * 
     * @return boolean <code>true</code> if this logger will log debug trace statements.
     */
    public boolean isDebug() {
        // The numeric thresholds are compared by isLevel; isTrace and isEntryExit share 2000.
        return isLevel(1000);
    }

    /**
     * Returns whether or not this logger will log entry/exit trace statements.
     * <p>
     * The JLog API does not have a distinct level defined for tracing method entry and exit calls. In order for the
     * caller to reduce the rendering of trace parameters (a potentially costly operation), we allow the caller to check
     * what level of trace logging has been configured.
     * 
     * @return boolean <code>true</code> if this logger will log trace statements.
     */
    public boolean isTrace() {
        return isLevel(2000);
    }

    /**
     * Returns whether or not this logger will log warning statements. This is an internally defined level within the
     * JLog framework, recognizable to the governing log service.
     * 
     * @return boolean <code>true</code> if this logger will log warning statements.
     */
    public boolean isWarning() {
        return isLevel(5000);
    }

    /**
     * Returns whether or not this logger will log error statements. This is an internally defined level within the JLog
     * framework, recognizable to the governing log service.
     * 
     * @return boolean <code>true</code> if this logger will log error statements.
     */
    public boolean isError() {
        return isLevel(6000);
    }

    /**
     * Returns whether or not this logger will log info statements. This is an internally defined level within the JLog
     * framework, recognizable to the governing log service.
     * 
     * @return boolean <code>true</code> if this logger will log info statements.
     */
    public boolean isInfo() {
        return isLevel(4000);
    }

    /**
     * Returns whether or not this logger will log entry/exit trace statements.
     * <p>
     * The JLog API does not have a distinct level defined for tracing method entry and exit calls.
     * 
     * @return boolean <code>true</code> if this logger will log entry/exit trace statements.
     */
    public boolean isEntryExit() {
        return isLevel(2000);
    }

    /**
     * Returns whether or not this logger will log fatal statements. This is an internally defined level within the JLog
     * framework, recognizable to the governing log service.
     * 
     * @return boolean <code>true</code> if this logger will log fatal statements.
     */
    public boolean isFatal() {
        return isLevel(7000);
    }

    /**
     * This is true when the configured level's value is at or below the threshold, so a lower
     * configured value enables more. With a configured value of 4000, isInfo, isWarning, isError
     * and isFatal are true, and isDebug (1000) and isTrace (2000) are false.
     */
    private boolean isLevel(int level) {
        return logger.getLevel().getValue() <= level;
    }

    /**
     * The replacement is used as it is: the Level.ALL, component and name set in the constructor
     * are not applied to it, and listeners added earlier stay on the previous instance.
     */
    public void overrideJLogLogger(CorporateLevelLogger jLogLogger) {
        this.logger = jLogLogger;
    }

    /**
     * Logs entry trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     */
    public void entry(Object obj, String method) {
        // On the memory path this logger's own level and listeners play no part; the event goes
        // straight to the shared handler.
        if (!useMemoryLogger) {
            logger.entry(Level.DEBUG_MID, obj, method);
        } else {
            callMemoryHandler("ENTRY", obj, method, "", Level.DEBUG_MID);
        }
    }

    /**
     * Logs entry trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param parm
     *          additional information to be logged
     */
    public void entry(Object obj, String method, String parm) {
        if (!useMemoryLogger) {
            logger.entry(Level.DEBUG_MID, obj, method, parm);
        } else {
            callMemoryHandler("ENTRY", obj, method, parm, Level.DEBUG_MID);
        }
    }

    /**
     * Logs entry trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param params
     *          additional information to be logged
     */
    public void entry(Object obj, String method, Object[] params) {

        if (!useMemoryLogger) {
            logger.entry(Level.DEBUG_MID, obj, method, params);
        } else {
            callMemoryHandler("ENTRY", obj, method, "", Level.DEBUG_MID);
        }
    }

    /**
     * Logs exit trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     */
    public void exit(Object obj, String method) {
        if (!useMemoryLogger) {
            logger.exit(Level.DEBUG_MID, obj, method);
        } else {
            callMemoryHandler("EXIT", obj, method, "", Level.DEBUG_MID);
        }
    }

    /**
     * Logs exit trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param returnValue
     *          the return value from the traced method
     */
    public void exit(Object obj, String method, Object returnValue) {
        if (!useMemoryLogger) {
            logger.exit(Level.DEBUG_MID, obj, method, returnValue);
        } else {
            callMemoryHandler("EXIT", obj, method, returnValue.toString(), Level.DEBUG_MID);
        }
    }

    /**
     * Writes a formatted exception trace entry.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param throwable
     *          Associated exception for this log statement.
     */
    public void exception(Object obj, String method, Throwable throwable) {
        if (!useMemoryLogger) {
            logger.exception(Level.ERROR, obj, method, throwable);
        } else {
            callMemoryHandler("ERROR", obj, method, throwable.getMessage(), Level.ERROR);
        }

        // If the Throwable is the kind which has another Throwable chained to it (i.e. SQLException)
        // be sure to log the chained Throwable as well.
        Throwable next = null;
        // Only SQLException chains are followed, through getNextException. The recursive call
        // walks the whole chain, so each linked exception is logged after the one before it.
        if (throwable instanceof SQLException) {
            SQLException sqle = (SQLException) throwable;
            next = sqle.getNextException();
        }
        // Chained exceptions are written only on the JLog path.
        if (next != null && !useMemoryLogger) {
            // This marker is written at ERROR just before the chained exception, so the two
            // entries read as cause and effect.
            logger.text(Level.ERROR, obj, method, "Above Throwable caused by: ");
            exception(obj, method, next);
        }
    }

    /**
     * Logs trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void trace(Object obj, String method, String text) {
        // The prefix goes into the text itself; JLog receives the level separately.
        StringBuffer sb = new StringBuffer("TRACE: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.DEBUG_MID, obj, method, sb.toString());
        } else {
            callMemoryHandler("TRACE", obj, method, sb.toString(), Level.DEBUG_MID);
        }
    }

    /**
     * Logs trace statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void trace(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("TRACE: ").append(text);
        // Each info line goes on its own line, indented by four tabs. For text "a" and infoLines
        // {"b","c"} the result is "TRACE: a\n\t\t\t\tb\n\t\t\t\tc". An empty array gives only the
        // prefixed text, and a null array throws NullPointerException.
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }

        if (!useMemoryLogger) {
            logger.text(Level.DEBUG_MID, obj, method, sb.toString());
        } else {
            callMemoryHandler("TRACE", obj, method, sb.toString(), Level.DEBUG_MID);
        }
    }

    /**
     * Writes a formatted debug message
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void debug(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("DEBUG: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.DEBUG_MAX, obj, method, sb.toString());
        } else {
            callMemoryHandler("DEBUG", obj, method, sb.toString(), Level.DEBUG_MAX);
        }
    }

    /**
     * Writes a formatted debug message: multiple entries
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void debug(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("DEBUG: ").append(text);
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }

        if (!useMemoryLogger) {
            logger.text(Level.DEBUG_MAX, obj, method, sb.toString());
        } else {
            callMemoryHandler("trace", obj, method, sb.toString(), Level.DEBUG_MID);
        }
    }

    /**
     * Writes a formatted text message
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void text(Object obj, String method, String text) {
        if (!useMemoryLogger) {
            logger.text(Level.INFO, obj, method, text);
        } else {
            callMemoryHandler("text", obj, method, text, Level.INFO);
        }
    }

    /**
     * Logs fatal statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void fatal(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("FATAL: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.FATAL, obj, method, sb.toString());
        } else {
            callMemoryHandler("fatal", obj, method, sb.toString(), Level.FATAL);
        }
    }

    /**
     * Logs error statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void error(Object obj, String method, String text) {
        StringBuffer sb = new StringBuffer("ERROR: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.ERROR, obj, method, sb.toString());
        } else {
            callMemoryHandler("error", obj, method, sb.toString(), Level.ERROR);
        }
    }

    /**
     * Logs error statements for the specified object and method.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void error(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer("ERROR: ").append(text);
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }

        if (!useMemoryLogger) {
            logger.text(Level.ERROR, obj, method, sb.toString());
        } else {
            callMemoryHandler("error", obj, method, sb.toString(), Level.ERROR);
        }
    }

    /**
     * Writes a formatted warning message.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void warning(Object obj, String method, String text) {
        // The leading space keeps " WARN:" the same six-character width as "ERROR:", "FATAL:",
        // "TRACE:" and "DEBUG:".
        StringBuffer sb = new StringBuffer(" WARN: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.WARN, obj, method, sb.toString());
        } else {
            callMemoryHandler("warning", obj, method, sb.toString(), Level.WARN);
        }
    }

    /**
     * Writes a formatted informational message.
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void info(Object obj, String method, String text) {
        // " INFO:" is padded to the same width as the other prefixes.
        StringBuffer sb = new StringBuffer(" INFO: ").append(text);

        if (!useMemoryLogger) {
            logger.text(Level.INFO, obj, method, sb.toString());
        } else {
            callMemoryHandler("INFO", obj, method, text, Level.INFO);
        }
    }

    /**
     * Writes a formatted info message: multiple lines
     * 
     * @param obj
     *          The object of interest.
     * @param method
     *          The method from which the logging is performed (<code>obj</code>).
     * @param text
     *          Explanatory text.
     */
    public void info(Object obj, String method, String text, String[] infoLines) {
        StringBuffer sb = new StringBuffer(" INFO: ").append(text);
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }

        if (!useMemoryLogger) {
            logger.text(Level.INFO, obj, method, sb.toString());
        } else {
            callMemoryHandler("info", obj, method, sb.toString(), Level.INFO);
        }
    }

    /**
     * All loggers feed this one static handler, so their events share a single queue and a single
     * size limit. Exceptions from process are swallowed, so a logging call never throws to its
     * caller.
     */
    public void callMemoryHandler(String type, Object obj, String method, String message, Level level) {
        try {
            LoggingService.handler.process(new LogEvent(message, new Object[] { obj }));
        } catch (Exception e) {
        }

        // dump the queued events once the memory buffer is full
        if (LoggingService.handler.isLogging()) {
            // The queue is dumped once its count reaches memorySize, because count > memorySize -
            // 1 is the same as count >= memorySize. With memorySize 100, the 100th queued event
            // sets the dump flag. The check runs only while the handler is logging.
            if (LoggingService.handler.getQueueCount() > (LoggingService.handler.memorySize - 1)) {
                LoggingService.handler.setDumpEvents(true);
            }
        }
    }

}
