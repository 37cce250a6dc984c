package com.ibm.csm.server.log;

import com.ibm.csm.common.results.CmdResult;

import java.util.Arrays;

/**
 * This class is a central place for sending log entries to various loggers.
 * You can also log directly to any logger using <code>XXXLogger.log</code>.
  */
public class Log
  {
    
	/**
	 * Put an entry log record on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 */
	public static void entry(Object obj, String method)
	  {
	    // Every entry and exit overload writes to TraceLogger.log.
	    TraceLogger.log.entry(obj, method);
	  }



	/**
	 * Put an entry log record on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param parm    optional parameter for this method entry
	 */
	public static void entry(Object obj, String method, String parm)
	  {
	    // A bare null third argument matches this, the Object and the varargs overloads and does
	    // not compile; cast it to choose one.
	    TraceLogger.log.entry(obj, method, parm);
	  }



	/**
	 * Put an entry log record on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param parm    optional parameter for this method entry
	 */
	public static void entry(Object obj, String method, Object parm)
	  {
	    // A single argument is wrapped in a one-element array, so an Object[] passed as a plain
	    // Object becomes one nested element.
	    TraceLogger.log.entry(obj, method, new Object []{parm});
	  }



	/**
	 * Put an entry log record on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param parms   optional parameters for this method entry
	 */
	public static void entry(Object obj, String method, Object... parms)
	  {
	    // The parms array is forwarded as it is, including when it is empty.
	    TraceLogger.log.entry(obj, method, parms);
	  }



	/**
	 * Put an exit log record on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 */
	public static void exit(Object obj, String method)
	  {
	    TraceLogger.log.exit(obj, method);
	   }



	/**
	 * Put an exit log record on the trace log.
	 *
	 * @param obj         the object being logged
	 * @param method      the method being logged
	 * @param returnValue optional return value for this method exit
	 */
	public static void exit(Object obj, String method, Object returnValue)
	  {
	    TraceLogger.log.exit(obj, method, returnValue);
	  }



	/**
	 * Put an entry log record on the key event log.
	 *
	 * @param obj          the object being logged
	 * @param method       the method being logged
	 * @param parm         optional parameter for this method entry
	 * @param sessionName  the session name
	 */
	public static void keyEntry(Object obj, String method, String parm, String sessionName)
	  {
		if ( sessionName != null )
		  {
		    // With a session name, the method is logged as "=== name === method"; session "S1"
		    // with method "copy" gives "=== S1 === copy". A null session leaves the method name
		    // unchanged.
		    KeyEventLogger.log.keyEntry(obj, "=== " + sessionName + " === " + method, parm);
		  }
		else
		  {
		    KeyEventLogger.log.keyEntry(obj, method, parm);
		  }
	  }



	/**
	 * Put an exit log record on the key event log.
	 *
	 * @param obj          the object being logged
	 * @param method       the method being logged
	 * @param sessionName  the session name
	 */
	public static void keyExit(Object obj, String method,String sessionName)
	  {
		if ( sessionName != null)
		  {
		    // Uses the same session prefix as keyEntry.
		    KeyEventLogger.log.keyExit(obj, "=== " + sessionName + " === "+ method);
		  }
		else
		  {
	        KeyEventLogger.log.keyExit(obj, method);
		  }
	  }


	/**
	 * Put an exit log record on the key event log.
	 *
	 * @param obj          the object being logged
	 * @param method       the method being logged
	 * @param returnValue  optional return value for this method exit
	 * @param sessionName  the session name
	 */
	public static void keyExit(Object obj, String method, Object returnValue, String sessionName)
	  {
		if ( sessionName != null)
	      {
		    KeyEventLogger.log.keyExit(obj, "=== "+ sessionName + " === "+ method, returnValue);
	      }
		else
	      {
	        KeyEventLogger.log.keyExit(obj, method, returnValue);
	      }
	  }

	


	/**
	 * Put an error and an exception log record on the trace logger.
	 *
	 * @param obj        the object being logged
	 * @param method     the method being logged
	 * @param text       the text to log in the finding
	 * @param throwable  the exception to include in the finding
	 */
	public static void exception(Object obj, String method, String text, Throwable throwable)
	  {
	    // Two records are written to the trace log, the error text first and then the exception.
	    TraceLogger.log.error(obj, method, text);
	    TraceLogger.log.exception(obj, method, throwable);
	  }



	/**
	 * Put an exception log record on the trace log.
	 *
	 * @param obj        the object being logged
	 * @param throwable  the exception
	 * @param method     the method being logged
	 */
	public static void exception(Object obj, String method, Throwable throwable)
	  {
	    TraceLogger.log.exception(obj, method, throwable);
	  }



	/**
	 * Put a special afw trace message on the trace log.
	 *
	 * @param obj   the object being logged
	 * @param text  the text to log
	 */
	public static void trace(Object obj, String method, String text)
	  {
		// The method is logged as given, without any session prefix.
		TraceLogger.log.trace(obj, method, text);
	  }



	/**
	 * Put a special afw trace message on the trace log.
	 *
	 * @param obj       the object being logged
	 * @param text      the text to log
	 * @param infoLines additional information lines to log
	 */
	public static void trace(Object obj, String method, String text, String[] infoLines)
	  {
	    TraceLogger.log.trace(obj, method, text, infoLines);
	  }

	
	/**
	 * Put a debug message with additional information lines on the trace log.
	 *
	 * @param obj       the object being logged
	 * @param text      the text to log
	 * @param infoLines additional information lines to log
	 */
	public static void debug(Object obj, String method, String text, String[] infoLines)
	  {
		// Info lines are appended on a new line in Arrays.toString form: text "x" with {"a", "b"}
		// logs "x\n[a, b]". Null infoLines logs "x\nnull".
		TraceLogger.log.debug(obj, method, text + "\n" + Arrays.toString(infoLines));
	  }
    

	/**
	 * Put a debug message on the trace log.
	 *
	 * @param obj   the object being logged
	 * @param text  the text to log
	 */
	public static void debug(Object obj, String method, String text)
	  {
		TraceLogger.log.debug(obj, method, text);
	  }



	/**
	 * Put a key event on the key event log.
	 *
	 * @param obj          the object being logged
	 * @param text         the text to log
	 * @param sessionName  the session name
	 */
	public static void keyEvent(Object obj, String method, String text, String sessionName)
	  {
		if ( sessionName != null )
		  {
		    // Uses the same session prefix as keyEntry; the text itself is logged unchanged.
		    KeyEventLogger.log.keyEvent(obj,"=== " + sessionName + " === "+ method, text);
		  }
		else
		  {
		    KeyEventLogger.log.keyEvent(obj,method, text);
		  }
	  }



	/**
	 * Put a key event on the key event log.
	 *
	 * @param obj          the object being logged
	 * @param text         the text to log
	 * @param infoLines    additional information lines to log
	 * @param sessionName  the session name
	 */
	public static void keyEvent(Object obj, String method, String text, String[] infoLines, String sessionName)
	  {
		if ( sessionName != null )
		  {
		    KeyEventLogger.log.keyEvent(obj, "=== " + sessionName + " === " + method, text, infoLines);
		  }
		else
		  {
		    KeyEventLogger.log.keyEvent( obj, method, text, infoLines);
		  }
	  }

	/**
	 * Put a special z/OS trace log event on the z/OS trace log.
	 *
	 * @param obj          the object being logged
	 * @param text         the text to log
	 * @param sessionName  the session name
	 */
	public static void zOSDetailTrace(Object obj, String method, String text, String sessionName) {
		if ( sessionName != null ) {
			// z/OS detail entries go to ZOSDetailLogger.log, not the trace log, with the same
			// session prefix.
			ZOSDetailLogger.log.zOSDetailTrace(obj,"=== " + sessionName + " === "+ method, text);
		} else {
			ZOSDetailLogger.log.zOSDetailTrace(obj,method, text);
	  }
	}

	/**
	 * Put a special z/OS log event on the z/OS trace log.
	 *
	 * @param obj          the object being logged
	 * @param text         the text to log
	 * @param infoLines    additional information lines to log
	 * @param sessionName  the session name
	 */
	public static void zOSDetailTrace(Object obj, String method, String text, String[] infoLines, String sessionName)
	  {
		if ( sessionName != null )
		  {
			ZOSDetailLogger.log.zOSDetailTrace(obj, "=== " + sessionName + " === " + method, text, infoLines);
		  }
		else
		  {
			ZOSDetailLogger.log.zOSDetailTrace( obj, method, text, infoLines);
		  }
	  }

	/**
	 * Put a fatal trace log event on the trace log.
	 *
	 * @param obj        the object being logged
	 * @param text       the error text
	 * @param method     the method being logged
	 */
	public static void fatal(Object obj, String method, String text)
	  {
	    TraceLogger.log.fatal(obj, method, text);
	   }



	/**
	 * Put an error trace log event on the trace log.
	 *
	 * @param obj        the object being logged
	 * @param text       the error text
	 * @param method     the method being logged
	 */
	public static void error(Object obj, String method, String text)
	  {
		TraceLogger.log.error(obj, method, text);
	  }



	/**
	 * Put an error trace log event on the trace log.
	 *
	 * @param obj        the object being logged
	 * @param text       the error text
	 * @param method     the method being logged
	 * @param infoLines  additional information lines to log
	 */
	public static void error(Object obj, String method, String text, String[] infoLines)
	  {
	    TraceLogger.log.error(obj, method, text, infoLines);
	  }



	/**
	 * Put an warning trace log event on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param text    text of the warning
	 */
	public static void warning(Object obj, String method, String text)
	  {
		TraceLogger.log.warning(obj, method, text);
	  }



	/**
	 * Put an informational trace log event on the trace log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param text    the information text
	 */
	public static void info(Object obj, String method, String text)
	  {
		TraceLogger.log.info(obj, method, text);
	   }



	/**
	 *  Put an informational trace log event on the trace log.
	 *
	 * @param obj       the object being logged
	 * @param method    the method being logged
	 * @param text      the informational text
	 * @param infoLines additional information lines to log
	 */
	public static void info(Object obj, String method, String text, String[] infoLines)
	  {
	    TraceLogger.log.info(obj, method, text, infoLines);
	  }



	/**
	 * Put a message log event on the message log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param msgKey  the message key
	 */
	public static void message(Object obj, String method, String msgKey)
	  {
		// Message records go to MessageLogger.log. The msgKey is a message key, not message text.
		MessageLogger.log.message(obj, method, msgKey);
	  }



	/**
	 * Put a message log event on the message log.
	 *
	 * @param obj     the object being logged
	 * @param method  the method being logged
	 * @param msgKey  the message key
	 * @param inserts the inserts to substitute into the message
	 */
	public static void message(Object obj, String method, String msgKey, String[] inserts)
	  {
		MessageLogger.log.message(obj, method, msgKey, inserts);
	  }



	/**
	 * Put a message log event on the message log.
	 *
	 * @param obj      the object being logged
	 * @param method   the method being logged
	 * @param cmdResult  the CmdResult containing the message to log
	 */
	public static void message(Object obj, String method, CmdResult cmdResult)
	  {
	    MessageLogger.log.message(obj, method, cmdResult);
	  }



	/**
	 * Put a message logevent on the message log.
	 *
	 * @param obj      the object being logged
	 * @param method   the method being logged
	 * @param cmdResult   command result with the message id to log
	 * @param taskid   task id of the command
	 */
	public static void record(Object obj, String method, CmdResult cmdResult, int taskid)
	  {
	    // The task id is passed along with the result to MessageLogger.log.record.
	    MessageLogger.log.record(obj, method, cmdResult, taskid);
	  }

   }
