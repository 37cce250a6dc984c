package com.ibm.svc.cli.api.util;

import com.ibm.net.ssh.SimpleFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;

/**
 * Logging settings use in creating Logger/Handlers 
 * This only applies to the java.util.logging logger.
 *
 */
public class LogSettings {
    private static final long serialVersionUID = 1L;

    // constants
    private static final Level DEFAULT_LEVEL = Level.ALL;
    /**
     * Value is in kilobytes; getMaxFileSize multiplies by 1024, so the default of 10240 KB becomes
     * 10485760 bytes.
     */
    private static final int DEFAULT_FILE_SIZE_IN_KB = 10 * 1024; // 10 MBytes
    private static final int DEFAULT_NUMBER_FILES = 10;
    private static final boolean DEFAULT_APPENDING = true;
    private static final String DIRECTORY_SUFFIX = "dir";
    private static final String FILE_NAME_SUFFIX = "fileName";
    private static final String MAX_FILE_SIZE_SUFFIX = "maxFileSize";
    private static final String MAX_FILE_COUNT_SUFFIX = "maxFiles";
    private static final String APPENDING_SUFFIX = "appending";
    private static final String LEVEL_SUFFIX = "level";
    private static final int BYTES_PER_KB = 1024;

    private Settings settings = new Settings(); // list of logging parameters
    private String prefix; // prefix for all logging settings

    private LogSettings(String name, Settings settings) {
        // Every setting is looked up as this prefix plus a suffix. For a logger named "a.b" the
        // level key is "a.b.level".
        this.prefix = name + ".";
        setSettings(settings);
    }

    /**
     * Set the logging parameters
     */
    protected void setSettings(Settings settings) {
        // A null argument keeps the empty Settings from the field initializer, so every lookup
        // falls back to its default.
        if (settings != null)
            this.settings = settings;
    }

    /**
     * Initializes logging for a specified package or class
     * @param settings - logging configuration parameters
     * @param logger    - logger to set up handlers for 
     */
    public static void initializeLogging(Settings settings, java.util.logging.Logger logger) {

        LogSettings logSettings = new LogSettings(logger.getName(), settings);
        // The logger itself passes every level. Filtering happens only at each handler, which gets
        // its level from getLevel. Parent handlers are turned off so records are not also written
        // by ancestor loggers.
        logger.setLevel(Level.ALL);
        logger.setUseParentHandlers(false);

        // Remove logger's handlers
        removeHandlersFromLogger(logger);

        // Add logger's handlers
        for (Iterator it = logSettings.getHandlers().iterator(); it.hasNext();) {
            logger.addHandler((Handler) it.next());
        }
    }

    /**
     * Old handlers are removed before new ones are added, so initializing the same logger again
     * replaces its handlers instead of doubling them. A null logger is ignored here.
     */
    protected static void removeHandlersFromLogger(java.util.logging.Logger logger) {

        if (logger == null)
            return;

        Handler[] handlers = logger.getHandlers();

        // getHandlers returns an array, so removing entries inside the loop does not skip any.
        for (int i = 0, m = handlers.length; i < m; i++) {
            logger.removeHandler(handlers[i]);
            handlers[i].close();
        }
    }

    /**
     * The file handler is added before the console handler. Either one may be absent, so the
     * result can be empty.
     */
    public Collection<Handler> getHandlers() {

        ArrayList<Handler> handlers = new ArrayList<Handler>();

        // create file handler
        Handler fHandler = createFileHandler();

        if (fHandler != null) {
            setHandlerDefaults(fHandler);
            handlers.add(fHandler);
        }

        // create console handler
        Handler cHandler = createConsoleHandler();

        if (cHandler != null) {
            setHandlerDefaults(cHandler);
            handlers.add(cHandler);
        }
        return handlers;
    }

    /**
     * Check to see if the handler class is listed in the configured handlers
     */
    private boolean useHandler(Class<?> handler) {
        // This is a substring test on the "handlers" value. The default lists only FileHandler, so
        // console output must be listed explicitly.
        return (settings.getProperty(prefix + "handlers", "java.util.logging.FileHandler")
                .contains(handler.getCanonicalName()));
    }

    /**
     * Set defaults that are common to both FileHandler and ConsoleHandler
     */
    private void setHandlerDefaults(Handler handler) {
        handler.setFilter(null);
        handler.setFormatter(new SimpleFormatter());
        handler.setLevel(getLevel());
    }

    /** Create a file handler for the logger **/
    private FileHandler createFileHandler() {

        if (!useHandler(FileHandler.class)) {
            return null;
        }

        // Retrieve parameters for FileHandler
        String fileName = getFileName();
        String logDirectory = getLogDirectory();
        // The directory always ends in "/". The default name "<prefix>%g.log" has %g replaced by
        // FileHandler with the generation number, e.g. "logs/svcApiTrace/a.b.0.log".
        String pattern = logDirectory + fileName;

        int limit = getMaxFileSize();
        int count = getMaxFileCount();
        boolean append = getAppending();

        // Ensure the logging directory exists
        createLogDirectory(logDirectory);

        // Create file handler
        try {
            // Any construction failure is only reported and null is returned, so getHandlers
            // simply leaves out the file handler.
            return new FileHandler(pattern, limit, count, append);

        }
        catch (Throwable t) {
            reportException(t);

        }
        return null;
    }

    /**
     * Retrieve the directory in which the log files are typically stored
     * Default logpath=logs/svcApiTrace/ 
     */  
    private String getLogDirectory() {
        String logDirectory = settings.getProperty(prefix + DIRECTORY_SUFFIX, "logs/svcApiTrace/");
        if (!logDirectory.endsWith("/"))
            logDirectory += "/";
        return logDirectory;
    }

    /**
     * Retrieve the name of the log file 
     * If filename not specified, use the prefix
     */
    private String getFileName() {
        String fileName = settings.getProperty(prefix + FILE_NAME_SUFFIX);

        if (fileName == null)
            fileName = prefix + "%g.log";

        return fileName;
    }

    /**
     * Retrieve the maximum file size 
     */
    private int getMaxFileSize() {
        return settings.getInt(prefix + MAX_FILE_SIZE_SUFFIX, DEFAULT_FILE_SIZE_IN_KB) * BYTES_PER_KB;
    }

    /**
     * Retrieve the maximum number of files 
     */
    private int getMaxFileCount() {
        return settings.getInt(prefix + MAX_FILE_COUNT_SUFFIX, DEFAULT_NUMBER_FILES);
    }

    /**
     * Get parameter indicating whether an exisiting log should be appended to
     */
    private boolean getAppending() {
        return settings.getBoolean(prefix + APPENDING_SUFFIX, DEFAULT_APPENDING);
    }

    /** 
     * Create the directory where log files will be stored.
     * Will not throw an exception if directory can't be locate.
     */
    private void createLogDirectory(String location) {
        try {
            File logDir = new File(location);

            // If mkdirs fails, the error shows up later when the FileHandler constructor cannot
            // open the file.
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
        }
        catch (SecurityException se) {
            // Will not store log file if unable to access logging space
            reportException(se);
        }
    }

    /** 
     * Create a ConsoleHandler
     */
    private ConsoleHandler createConsoleHandler() {

        // Do not create ConsoleHandler if not part of the handlers listed in file
        if (!useHandler(ConsoleHandler.class)) {
            return null;
        }

        return new ConsoleHandler();
    }

    /**
     * Retrieve level for the specified logger
     * @return Level is the level of the logger
     */  
    private Level getLevel() {
        try {
            String level = settings.getProperty(prefix + LEVEL_SUFFIX);

            if (level == null)
                return DEFAULT_LEVEL;
            else {
                // Level.parse accepts names such as "FINE" or numeric strings. An unknown value
                // throws, and the catch below turns that into DEFAULT_LEVEL.
                return Level.parse(level);
            }
        }
        catch (Throwable t) {
            return DEFAULT_LEVEL;
        }
    }

    /** 
     * Print the exception's stack trace if the debug switch is turned on
     */     
    private void reportException(Throwable t) {
        // Stack traces are printed only when "<prefix>debug" is "true"; otherwise failures pass
        // silently.
        if (settings.getBoolean(prefix + "debug", false)) {
            t.printStackTrace(System.err);
        }
    }

}
