/*
 * Builds one shared LevelLogger in a static initializer, loading settings from the first
 * properties source in a fixed fallback order and then attaching level-filtered console, trace
 * file, error file and socket outputs according to boolean flags. The public level methods format
 * a line from thread name, level tag, class name, method name and message, then send it either
 * straight to the logger or, when the memory-logger flag is set, to a shared MemoryHandler. Debug
 * output is gated by a flag derived from the trace settings. Socket handlers can be added and
 * removed at runtime, with a counter kept under the class lock.
 */
package com.ibm.ess.api.tools;

import com.ibm.log.ConsoleHandler;
import com.ibm.log.FileHandler;
import com.ibm.log.Formatter;
import com.ibm.log.Handler;
import com.ibm.log.Level;
import com.ibm.log.LevelFilter;
import com.ibm.log.LevelLogger;
import com.ibm.log.LogEvent;
import com.ibm.log.LogEventListener;
import com.ibm.log.MemoryHandler;
import com.ibm.log.SocketHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class sits on top of the CCW logging code and provides entry()/exit() logging as well
 * as normal institution of logging based on whether or not the debug flag is enabled.
 *
 */
public final class Logger {
  /**
   * Set to 1 when trace.socket is configured at startup, raised by addSocketHandler and lowered by
   * each matching removal; isSocketLoggingEnabled only checks that it is above zero.
   */
  private static int socketLoggerCount = 0;
  /**
   * When true, logMessage hands events to memoryHandler instead of calling logger.text; it comes
   * only from the useMemoryLogger property.
   */
  private static boolean useMemoryLogger = false;
  /**
   * Overwritten in the static block from the MemLogLimit property (default "500") and used both as
   * the memory queue capacity and as the count that triggers dumping.
   */
  private static int essApiMemLoggerThreshold = 499;
  /**
   * Unique identifier to include in every log message saved to a text log file.
   */
  public static final String LOG_ID             = "<FCCW>";


  /**
   * Resolves to the server.root system property, else user.dir, else the current directory.
   */
  private static final String      WAS_HOME              = System.getProperty( "server.root", System.getProperty( "user.dir", "." ) );
  private static final String      DIRECTORY_SEPARATOR   = System.getProperty( "file.separator", "/" );
  private static final String      PROPERTY_FILE_DIRECTORY = "properties";
  /**
   * For example, server.root "/srv" with separator "/" gives "/srv/properties".
   */
  private static final String      PROPERTY_FILE_LOCATION  = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;
  private static final String      PROPERTY_FILE_NAME    = "essclientlogging.properties";

  /**
   * Its level is set to ALL below, so all level decisions are made by the LevelFilter attached to
   * each output.
   */
  private static final LevelLogger logger                = new LevelLogger();
  /**
   * Final and assigned once in the static block, after the properties are known.
   */
  private static final MemoryHandler memoryHandler;

  /**
   * Becomes true only when trace.log is true and trace.level is ALL or contains DEBUG.
   */
  private static boolean           isDebugEnabled        = false;

  static {
    // Filled by the first source that loads; if none loads, every getProperty below falls back to
    // its default and all output flags stay false.
    Properties props = new Properties();
    // Try getting the resource directly. If that can't be found print out unable to find it
    // If we find the resource, then load it into the properties
    System.out.println(LOG_ID + " STARTING THE CCW LOGGER!!!!!!!!!!!!!!!!!!!!");
    String propDir = PROPERTY_FILE_LOCATION;
    InputStream in1 = null;
    try {
      // try loading based on the CSM_HOME environment variable
      String tpcrHome = null;
      // A failure of getenv is swallowed, leaving tpcrHome null so the default directory is kept.
      try {
        tpcrHome = System.getenv("CSM_HOME");
      }
      catch(Throwable t) {
    	// System.getenv is not available; continue without it.
      }
      // This reassignment also feeds the system property set at the end, even if no file is then
      // found in that directory.
      if (tpcrHome != null) {
    	  propDir = tpcrHome+File.separator+"config";
      }
      in1 = new FileInputStream(propDir+"/"+
          PROPERTY_FILE_NAME);
      props.load(in1);
      System.out.println(LOG_ID + " Found client logging properties from " + PROPERTY_FILE_DIRECTORY+"/");

    } catch (Exception e) {
      // Each fallback level closes its own stream in its own finally block, so a stream opened at
      // any level is released.
      System.err.println(LOG_ID + " Can't find any properties files using FileInputStream on client");
      InputStream in2 = null;
      try {
        // try loading required properties as a resource
        in2 = Logger.class.getResourceAsStream("/" + PROPERTY_FILE_NAME);
        props.load(in2);
        System.out.println(LOG_ID + " Found client logging properties from /" + PROPERTY_FILE_NAME
                           + " using getResourceStream");
      } catch (Exception e1) {
        System.err.println(LOG_ID + " Can't find " + PROPERTY_FILE_NAME + ", attempting 800 server values.");
        InputStream in3 = null;
        try {
          in3 = Logger.class.getResourceAsStream("/essserverlogging.properties");
          props.load(in3);
          System.out.println(LOG_ID + " Found ESS800 logging properties from essserverlogging.properties");
        } catch (Exception e2) {
          System.err.println(LOG_ID + " Can't find essserverlogging.properties, attempting DS6000 server values.");
          InputStream in4 = null;
          try {
            in4 = new FileInputStream("/lic/essni/etc/fccwlogging.properties");
            props.load(in4);
            System.out.println(LOG_ID + " Found DS6000 logging properties from fccwlogging.properties");
          } catch (Exception e3) {
            System.err.println(LOG_ID
                               + " Can't find fccwlogging.properties, attempting DS8000 server values");
            InputStream in5 = null;
            try {
              in5 = new FileInputStream("/essni/etc/fccwloggingMM.properties");
              props.load(in5);
              System.out.println(LOG_ID + " Found DS8000 logging properties from fccwloggingMM.properties");
            } catch (Exception e4) {
              System.err.println(LOG_ID
                                 + " Can't find fccwlogging.properties, tracing will be disabled");
            }
            finally {
              if( in5 != null ) {
                try { in5.close(); } catch( IOException closeEx ) { }
              }
            }
          } finally {
            if( in4 != null ) {
              try { in4.close(); } catch( IOException closeEx ) { }
            }
          }

        } finally {
          if( in3 != null ) {
            try { in3.close(); } catch( IOException closeEx ) { }
          }
        }

      } finally {
        if( in2 != null ) {
          try { in2.close(); } catch( IOException closeEx ) { }
        }
      }
    } finally {
      if( in1 != null ) {
        try { in1.close(); } catch( IOException closeEx ) { }
      }
    }
    // Boolean.valueOf yields true only for "true", ignoring case; any other text means false.
    useMemoryLogger = Boolean.valueOf(props.getProperty("com.ibm.ess.api.tools.useMemoryLogger", "false")).booleanValue();
    // Unlike getIntPropertyValue, a non-numeric value here throws NumberFormatException out of the
    // static initializer.
    essApiMemLoggerThreshold = Integer.valueOf(props.getProperty("com.ibm.ess.api.tools.MemLogLimit", "500")).intValue();
    logger.setLevel(Level.ALL);
    // The queue capacity matches the dump threshold used in callMemoryHandler.
    memoryHandler = new MemoryHandler(logger.getName());
    memoryHandler.setQueueCapacity(essApiMemLoggerThreshold);
    boolean consoleLog = Boolean.valueOf(props.getProperty("console.log", "false")).booleanValue();
    // Each enabled output gets its own filter registered with both logger and memoryHandler, so it
    // receives events whichever path logMessage takes.
    if (consoleLog) {
      ConsoleHandler h = new ConsoleHandler();
      // Level.getLevel may return null for an unknown name, in which case ALL is used.
      Level level = Level.getLevel(props.getProperty("console.level", "ALL"));
      level = (level != null) ? level : Level.ALL;
      h.setFormatter( new APIFormatter() );
      LevelFilter filter =  new LevelFilter("LevelFilter", level);
      filter.addLogEventListener(h);
      logger.addLogEventListener(filter);
      memoryHandler.addLogEventListener(filter);
    }

    boolean traceLog = Boolean.valueOf(props.getProperty("trace.log", "false")).booleanValue();
    if(traceLog){
      Handler h = setupFileHandler(props, "trace");
      String traceLevel = props.getProperty("trace.level", "ALL");
      // For example, "debug_max" uppercases to contain DEBUG and enables debug, while "INFO"
      // disables it.
      if( traceLevel != null && (traceLevel.toUpperCase().equals("ALL") || traceLevel.toUpperCase().indexOf("DEBUG") > -1) ) {
        isDebugEnabled = true;
      } else {
        isDebugEnabled = false;
      }
      Level level = Level.getLevel(traceLevel);
      level = (level != null) ? level : Level.ALL;
      h.setFormatter( new APIFormatter() );
      LevelFilter filter =  new LevelFilter("LevelFilter", level);
      filter.addLogEventListener(h);
      logger.addLogEventListener(filter);
      memoryHandler.addLogEventListener(filter);
    }else{
      isDebugEnabled = false;
    }


    boolean errorLog = Boolean.valueOf(props.getProperty("error.log", "false")).booleanValue();
    if(errorLog){
      Handler h = setupFileHandler(props, "error");
      // The error file always filters at ERROR, independent of trace.level.
      LevelFilter filter =  new LevelFilter("LevelFilter", Level.ERROR);
      h.setFormatter( new APIFormatter() );
      filter.addLogEventListener(h);
      logger.addLogEventListener(filter);
      memoryHandler.addLogEventListener(filter);
    }

    boolean socketTrace = Boolean.valueOf(props.getProperty("trace.socket", "false")).booleanValue();
    if(socketTrace){
      SocketHandler handler = setupSocketHandler(props);
      // Assigned rather than incremented; during class initialization the count can only be zero
      // here.
      socketLoggerCount= 1;
      Level level = Level.getLevel(props.getProperty("trace.level", "ALL"));
      level = (level != null) ? level : Level.ALL;
      handler.setFormatter( new APIFormatter() );
      LevelFilter filter =  new LevelFilter("LevelFilter", level);
      filter.addLogEventListener(handler);
      logger.addLogEventListener(filter);
      memoryHandler.addLogEventListener(filter);
    }
    if( isDebugEnabled ) {
      System.out.println( LOG_ID + " Trace debugging IS enabled" );
    } else {
      System.out.println( LOG_ID + " Trace debugging is NOT enabled" );
    }
    // Points another logging configuration at niClientLogging.properties in propDir, which
    // reflects CSM_HOME when it is set.
    System.setProperty("com.ibm.storage.ess.ni.logging", propDir + DIRECTORY_SEPARATOR + "niClientLogging.properties");
  }

  /**
   * Used to log normal entry to a method or function.
   */
  public static void entry(Object obj, String methodName, String message) {
    // Not gated by isDebugEnabled, unlike debug(), so entry and exit events always reach the
    // filters, which decide by DEBUG_MIN.
    logMessage("ENTRY", obj, methodName, message, Level.DEBUG_MIN);
  }

  /**
   * Used to log normal completion from a method or function.
   */
  public static void exit(Object obj, String methodName, String message) {
    logMessage("EXIT", obj, methodName, message, Level.DEBUG_MIN);
  }

  /**
   * Indicates that a fatal condition has occured.
   */
  public static void fatal(Object obj, String methodName, String message) {
    logMessage("FATAL", obj, methodName, message, Level.FATAL);
  }

  /**
   * Indicates that an error has occured.
   */
  public static void error(Object obj, String methodName, String message) {
    logMessage("ERROR", obj, methodName, message, Level.ERROR);
  }

  /**
   * Indicates that something unusual has occured.
   */
  public static void warn(Object obj, String methodName, String message) {
    logMessage("WARN", obj, methodName, message, Level.WARN);
  }

  /**
   * Log a normal informational message
   */
  public static void info(Object obj, String methodName, String message) {
    logMessage("INFO", obj, methodName, message, Level.INFO);
  }

  /**
   * Will log a message of a debug-level nature.
   */
  public static void debug(Object obj, String methodName, String message) {

    // Skips building the message entirely when debug is off.
    if( isDebugEnabled )
      logMessage("DEBUG", obj, methodName, message, Level.DEBUG_MIN);
  }

  /**
   * A faster mechanism to determine if debug is enabled for the logging output.
   */
  public static boolean debugEnabled() {
    return isDebugEnabled;
  }

  /**
   * Used for writing out exceptions
   */
  public static void exception(Object obj, String methodName, Throwable throwable) {
    logException("ERROR", obj, methodName, throwable);
  }

  /**
   * Requires non-null obj, methodName and message. For thread "main", tag "INFO", class "a.Foo",
   * method "run" and message "ok" it produces "  main   INFO: a.Foo.run: ok".
   */
  private static void logMessage(String level, Object obj, String methodName, String message, Level err) {
    String threadName = Thread.currentThread().getName();
    String objName = getClassName(obj);
    // pre-size the buffer to exactly what it needs to be
    int padding = 10;
    // The padding of 10 equals the literal characters appended: 2 + 3 + 2 + 1 + 2.
    int optimalSize =
      threadName.length() + level.length() + objName.length()
        + methodName.length() + message.length()
        + padding;

    StringBuffer bfr = new StringBuffer(optimalSize);
    bfr.append("  ");
    bfr.append(threadName);
    bfr.append("   ");
    bfr.append(level);
    bfr.append(": ");
    bfr.append(objName);
    bfr.append(".");
    bfr.append(methodName);
    bfr.append(": ");
    bfr.append(message);
    if (! useMemoryLogger) {
      logger.text(err, bfr.toString());
    }
    else { 
      callMemoryHandler(level, obj, methodName, bfr.toString(), err);
    }
    
  }
  
  /**
   * Any exception from process is swallowed. Once the handler is logging and its queue count
   * exceeds the threshold (for example a 501st event with threshold 500), dumping is switched on.
   */
  private static void callMemoryHandler(String level, Object obj, String methodName, String coreBuffer, Level err) {
    try {
      LogEvent event = new LogEvent(coreBuffer, new Object[] {obj});
      event.setLevel(err);
      memoryHandler.process(event);
    }
    catch (Exception e) { }
    if (memoryHandler.isLogging()) { 
      if (memoryHandler.getQueueCount() > essApiMemLoggerThreshold) {
        memoryHandler.setDumpEvents(true);
      }
    }

  }

  /**
   * Always goes through logger.exception, even when the memory logger is selected, and the line
   * carries no message text, only the prefix with the throwable.
   */
  private static void logException(String level, Object obj, String methodName, Throwable throwable) {
    String threadName = Thread.currentThread().getName();
    String objName = getClassName(obj);
    // pre-size the buffer to exactly what it needs to be
    int padding = 10;
    int optimalSize =
      threadName.length() + level.length() + objName.length()
      + methodName.length()
      + padding;

    StringBuffer bfr = new StringBuffer(optimalSize);
    bfr.append("  ");
    bfr.append(threadName);
    bfr.append("   ");
    bfr.append(level);
    bfr.append(": ");
    bfr.append(objName);
    bfr.append(".");
    bfr.append(methodName);

    logger.exception(Level.ERROR, throwable, bfr.toString());
  }

  /*
   * This method returns a valid string version of the Object's class name.
   */
  protected static String getClassName( Object obj ) {
    // A null obj throws NullPointerException here.
    return obj.getClass().getName();
  }

  /*
   * This helper method is used to allow the logger to support System.out/err.print statements
   */
  protected static String getClassName( String obj ) {
    // Chosen only when the argument's static type is String; logMessage and logException pass an
    // Object, so they resolve to the other overload.
    return obj;
  }

  /*
   * Parses an int property, returning the default when it is missing or not a number.
   */
  private static int getIntPropertyValue(Properties props, String key, int defaultInt) {
    // A missing key gives parseInt(null), which also throws NumberFormatException and so returns
    // the default.
    try {
      int i = Integer.parseInt(props.getProperty(key));
      return i;
    } catch (NumberFormatException nfe) {
      return defaultInt;
    }
  }

  /*
   * Returns true if socket logging is enabled (i.e. if one or more socket loggers
   * have been enabled.
   */
  public static synchronized boolean isSocketLoggingEnabled() {
    // Synchronized with add and remove so the count is read consistently.
    return socketLoggerCount > 0;
  }

  /*
   * Adds a SocketHandler for the given hostname and port, named after the hostname.
   */
  public static synchronized void addSocketHandler( String hostname, int tcpPort ) {
    // Added without a LevelFilter, so this handler receives every event the logger emits; naming
    // it after the hostname lets removeSocketHandler find it.
    SocketHandler handler = new SocketHandler();
    handler.setServer(hostname);
    handler.setPort(tcpPort);
    handler.setFormatter( new APIFormatter() );
    handler.setName(hostname);
    logger.addLogEventListener(handler);
    memoryHandler.addLogEventListener(handler);
    socketLoggerCount++;
  }
  
  /*
   * Removes and closes the first LogEventListener whose name matches the hostname.
   */
  public static synchronized void removeSocketHandler( String hostname) {
    // Only listeners attached directly to logger are scanned; outputs set up at startup are
    // reached through filters whose listener name is "LevelFilter".
    LogEventListener[] l = logger.getLogEventListeners();
    for (int i=0; i<l.length; i++) {
      if (l[i].getName().equals(hostname)) {
        socketLoggerCount--;
        logger.removeLogEventListener(l[i]);
        memoryHandler.removeLogEventListener(l[i]);
        l[i].close();
        // Stops at the first match, so handlers added twice for one hostname need one removal call
        // each.
        break;
      }
    }
  }
  
  private static SocketHandler setupSocketHandler(Properties props){
    SocketHandler handler = new SocketHandler();

    // With no server property, the SocketHandler keeps its own defaults.
    String serverName = props.getProperty("trace.socket.server");
    if(serverName != null) {
      handler.setServer(serverName);
    }
    // A missing, non-numeric or non-positive port leaves the handler's own port unchanged.
    int port = getIntPropertyValue(props, "trace.socket.port", 0);
    if(port > 0) {
      handler.setPort(port);
    }
    return handler;
  }

  /*
   * Creates and configures a File handler for processing the file specific logs.
   */
  private static FileHandler setupFileHandler(Properties props, String type){
    // For type "trace" the defaults give directory logs/trace, file trace.log, 5 files and a
    // maximum size of 1024.
    String fileDir = props.getProperty(type+".file.fileDir", "logs/"+type);
    String fileName = props.getProperty(type+".file.fileName", type+".log");
    int maxFiles = getIntPropertyValue(props, type+".file.maxFiles", 5);
    int maxFileSize = getIntPropertyValue(props, type+".file.maxFileSize", 1024);
    boolean appending = Boolean.valueOf(props.getProperty(type+".file.appending", "true")).booleanValue();

    FileHandler handler = new FileHandler();
    MemoryHandler memHandler = new MemoryHandler();
    
    handler.setFileName(fileName);
    handler.setFileDir(fileDir);
    handler.setMaxFiles(maxFiles);
    handler.setAppending(appending);

    handler.setMaxFileSize(maxFileSize);

    memHandler.setQueueCapacity(essApiMemLoggerThreshold);

    return handler;
  }


  /**
   * private inner class APIFormatter sufficiently converts the supplied LogEvent to a readable string.
   */
  private static class APIFormatter extends Formatter {

    private static final long serialVersionUID = -8526713314252705968L;

    /**
     * Starts with the event's message; when a stack trace exists, a line separator and two-space
     * indent are inserted before it only if the event also has text.
     */
    protected String getText(LogEvent event) {
      StringBuffer bfr = new StringBuffer(256);
      bfr.append(getMessage(event));
      String stackTrace = event.getStackTrace();
      if (stackTrace != null) {
        String textOrKey = event.getText();
        if (textOrKey != null) {
          bfr.append(lineSep);
          bfr.append("  ");
        }
        bfr.append(stackTrace);
      }
      return bfr.toString();
    }
  }
}
