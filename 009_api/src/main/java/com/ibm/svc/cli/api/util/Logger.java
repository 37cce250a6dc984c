/*
 * Sets up one shared logger when the class loads and sends every message from this API through it.
 * The static block reads the logging settings once, sets the logger to pass all levels, and
 * attaches destinations that each sit behind their own level filter: console, trace file, error
 * file and socket, each switched on by a boolean key. The public static methods build a line
 * holding the thread, message type, class and method, then log it at a fixed level. Socket
 * handlers can also be added and removed by host name at run time, under the class lock.
 */
package com.ibm.svc.cli.api.util;

import com.ibm.log.ConsoleHandler;
import com.ibm.log.FileHandler;
import com.ibm.log.Formatter;
import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;
import com.ibm.log.LevelLogger;
import com.ibm.log.LogEvent;
import com.ibm.log.LogEventListener;
import com.ibm.log.SocketHandler;

import java.util.Properties;

public final class Logger {
    /**
     * Number of socket listeners. The static block sets it to 1 when socket tracing is on,
     * add/remove socket handler moves it up or down, and isSocketLoggingEnabled reads it.
     */
    private static int socketLoggerCount = 0;
    public static final String LOG_ID = "<SVCCLI>";
    private static final LevelLogger logger;
    /**
     * True only when trace.log is on and trace.level is "ALL" or contains "DEBUG". The console
     * level has no effect on it, so debug() output is dropped everywhere when only console logging
     * is on.
     */
    private static boolean isDebugEnabled;
    
    static {
        // Read from the logging properties file, first in the properties directory and then on the
        // classpath.
        Settings settings = Settings.loadLogSettings();        
        logger = new LevelLogger();
        logger.setLevel(Level.ALL);//set to lowest log level, levelfilter will handle the rest.
        
        // getBoolean with no default gives false for a missing key, so each destination stays off
        // unless its key is "true" in any case.
        boolean consoleLog = settings.getBoolean("console.log");
        if(consoleLog){
            ConsoleHandler h = new ConsoleHandler();
            // If getLevel returns null, the next line falls back to ALL.
            Level level = Level.getLevel(settings.getProperty("console.level", "ALL"));
            level = level == null ? Level.ALL : level;
            h.setFormatter(new APIFormatter());
            
            // Each destination gets its own filter, so the logger passes everything and each
            // filter picks the levels its handler sees.
            LevelFilter filter = new LevelFilter("LevelFilter", level);
            filter.addLogEventListener(h);
            logger.addLogEventListener(filter);
        }
        
        boolean traceLog = settings.getBoolean("trace.log");
        if(traceLog){
            Handler h = setupFileHandler(settings, "trace");
            String traceLevel = settings.getProperty("trace.level", "ALL");
            // Example: "debug_min" upper-cases to contain DEBUG, so debug is enabled; "INFO"
            // leaves it disabled.
            if(traceLevel != null && (traceLevel.toUpperCase().equals("ALL") || traceLevel.toUpperCase().indexOf("DEBUG") > -1))
                isDebugEnabled = true;
            
            else isDebugEnabled = false;
            Level level = Level.getLevel(traceLevel);
            level = level == null ? Level.ALL : level;
            h.setFormatter(new APIFormatter());
            LevelFilter filter = new LevelFilter("LevelFilter", level);
            filter.addLogEventListener(h);
            logger.addLogEventListener(filter);
        }
        else isDebugEnabled = false;
        
        boolean errorLog = settings.getBoolean("error.log");
        if(errorLog){
            Handler h = setupFileHandler(settings, "error");
            // The error file's threshold is fixed at ERROR and is not read from the settings.
            LevelFilter filter = new LevelFilter("LevelFilter", Level.ERROR);
            h.setFormatter(new APIFormatter());
            filter.addLogEventListener(h);
            logger.addLogEventListener(filter);
        }
        boolean socketTrace = settings.getBoolean("trace.socket");
        if(socketTrace){
            SocketHandler handler = setupSocketHandler(settings);
            socketLoggerCount = 1;
            // The socket destination reuses trace.level as its threshold, the same one the trace
            // file uses.
            Level level = Level.getLevel(settings.getProperty("trace.level", "ALL"));
            level = level == null ? Level.ALL : level;
            handler.setFormatter(new APIFormatter());
            LevelFilter filter = new LevelFilter("LevelFilter", level);
            filter.addLogEventListener(handler);
            logger.addLogEventListener(filter);
        }
        
    }
    
    public static void entry(Object obj, String method, String message) {
        // entry and exit log at DEBUG_MIN but, unlike debug(), are not gated by isDebugEnabled.
        // They still reach only the destinations whose filter lets DEBUG_MIN through.
        logMessage("ENTRY", obj, method, message, Level.DEBUG_MIN);
    }
    
    public static void exit(Object obj, String method, String message) {
        logMessage("EXIT", obj, method, message, Level.DEBUG_MIN);
    }
    
    public static void fatal(Object obj, String method, String message) {
        logMessage("FATAL", obj, method, message, Level.FATAL);
    }
    
    public static void error(Object obj, String method, String message) {
        logMessage("ERROR", obj, method, message, Level.ERROR);
    }
    
    public static void warn(Object obj, String method, String message) {
        logMessage("WARN", obj, method, message, Level.WARN);
    }
    
    public static void info(Object obj, String method, String message) {
        logMessage("INFO", obj, method, message, Level.INFO);
    }
    
    public static void debug(Object obj, String method, String message) {
        if(isDebugEnabled)
            logMessage("DEBUG", obj, method, message, Level.DEBUG_MIN);
    }
    
    public static boolean debugEnabled(){
        return isDebugEnabled;
    }
    
    public static void exception(Object obj, String method, Throwable throwable){
        // Only the throwable is passed on, at ERROR. obj and method do not appear in the output.
        logger.exception(Level.ERROR, throwable);
    }
    
    private static void logMessage(String type, Object obj, String method, String message, Level level) {
        // obj must be non-null because getClass is called on it. Example: thread "main", type
        // INFO, an instance of a.Foo, method "run" and message "hi" give "  main   INFO:
        // a.Foo.run: hi".
        StringBuffer msg = new StringBuffer("  ")
                    .append(Thread.currentThread().getName())
                    .append("   ")
                    .append(type)
                    .append(": ")
                    .append(obj.getClass().getName())
                    .append(".")
                    .append(method)
                    .append(": ")
                    .append(message);
        logger.text(level, msg.toString());
    }
    
    
    
    private static int getIntPropertyValue(Properties props, String key, int defaultInt){
        try
        {
          // parseInt throws NumberFormatException on null too, so a missing key also yields the
          // default.
          int i = Integer.parseInt(props.getProperty(key));
          return i;
        }
        catch (NumberFormatException nfe) {
          return defaultInt;
        }
    }
    
    /**
     * Determine whether socket logging is enabled
     * @return boolean true or false
     */
    public synchronized static boolean isSocketLoggingEnabled() {
        // return true if we have at least one new socket logger
        return (socketLoggerCount > 0);
    }

    /**
     * Add a new log listener with the associated host name and port number
     * @param hostname
     * @param port
     */
    public synchronized static void addSocketHandler(String hostname, int port) {
        // Handlers added here go on the logger directly, with no level filter, so they receive
        // events at every level. Their name is the host name that removeSocketHandler matches on.
        SocketHandler handler = new SocketHandler();
        handler.setServer(hostname);
        handler.setPort(port);
        handler.setFormatter(new APIFormatter());
        handler.setName(hostname);
        logger.addLogEventListener(handler);
        socketLoggerCount++;
    }
    
    /**
     * Remove a log listener with the associated host name
     * @param hostname
     */
    
    public synchronized static void removeSocketHandler(String hostname) {
        // Removes and closes only the first listener whose name equals hostname, and lowers the
        // count. If nothing matches, nothing changes.
        LogEventListener[] l = logger.getLogEventListeners();
        for (int i = 0; i < l.length; i++) {
            // if the listener name matches, remove it
            if (l[i].getName().equals(hostname)) {
                socketLoggerCount--;
                logger.removeLogEventListener(l[i]);
                l[i].close();
                break;
            }
        }
    }

    private static SocketHandler setupSocketHandler(Properties props) {
        SocketHandler handler = new SocketHandler();
        // If the server is missing or the port is not positive, the handler's own defaults stay in
        // place.
        String serverName = props.getProperty("trace.socket.server");

        if (serverName != null) {
          handler.setServer(serverName);
        }

        int port = getIntPropertyValue(props, "trace.socket.port", 0);
        if (port > 0) {
          handler.setPort(port);
        }

        return handler;
    }
    
    /**
     * Set up the trace file handler
     * @param props settings
     * @param keyPrefix the prefix for this handler's settings (trace or error)
     * @return a FileHandler obj
     */
    private static FileHandler setupFileHandler(Properties props, String keyPrefix)
    {
          // Example: for prefix "trace" with no keys set, this gives directory "logs/trace", file
          // "trace.log", 5 files and size 1024.
          String fileDir = props.getProperty(keyPrefix + ".file.fileDir", "logs/" + keyPrefix);
          String fileName = props.getProperty(keyPrefix + ".file.fileName", keyPrefix + ".log");
          int maxFiles = getIntPropertyValue(props, keyPrefix + ".file.maxFiles", 5);
          int maxFileSize = getIntPropertyValue(props, keyPrefix + ".file.maxFileSize", 1024);
          FileHandler handler = new FileHandler();
          handler.setFileName(fileName);
          handler.setFileDir(fileDir);
          handler.setMaxFiles(maxFiles);
          handler.setMaxFileSize(maxFileSize);
          return handler;
    }
    
    /**
     * Used by every handler in this class. It writes the message, then any stack trace. When the
     * event has text or a key, the trace goes on a new line indented by two spaces; otherwise it
     * follows the message directly.
     */
    private static class APIFormatter extends Formatter{
        private static final long serialVersionUID = -8526713314252705968L;
        protected String getText(LogEvent event) {
            StringBuffer bfr = new StringBuffer(256);
            bfr.append(getMessage(event));
            
            String stackTrace = event.getStackTrace();
            if (stackTrace != null) {
                String textOrKey = event.getText();
                
                // If neither a textual message or a key exists
                // for this event, do not apply indent to 
                // stack trace text.
                if (textOrKey != null) {
                    bfr.append(lineSep);
                    // Indent stack trace.
                    bfr.append("  ");
                }
                bfr.append(stackTrace);
            }
           return bfr.toString(); 
        }
    }
}
