package com.ibm.csm.server.log;

import com.ibm.log.Level;

/**
 * This class contains the logging method for the Detailed zOS log
 * 
 * 
 * 
 */
public class ZOSDetailLogger extends Logger {

    /**
     * static object for this logger
     */
    public static ZOSDetailLogger log = new ZOSDetailLogger("ZOSDetailLog");

    /**
     * private constructor for singleton pattern
     * 
     * @param name
     *            the name of the logger object
     */
    private ZOSDetailLogger(String name) {
        super(name);
    }
    
    /**
     * Returns the property qualifer for file logging factories.
     * 
     * @return String
     */
    public String getPropertyQualifier() {
       // This is the same key the handler reads for its file name.
       return"zOSDetaillog.file";
    }

    /**
     * Writes the string to the log file at the debug level. The string will
     * only be written if the Log Writting is enabled.
     * 
     * @param obj
     *            the object invoking trace
     * @param method
     *            the method invoking trace
     * @param text
     *            the text to log
     */
    public void zOSDetailTrace(Object obj, String method, String text) {
        // Lines are written at DEBUG_MIN and prefixed with "ZOS DETAIL: " so they can be picked
        // out in the log.
        final StringBuffer sb = new StringBuffer("ZOS DETAIL: ").append(text);
        logger.text(Level.DEBUG_MIN, obj, method, sb.toString());
    }

    /**
     * Writes the string to the log file at the debug level. The string will
     * only be written if the Log Writting is enabled.
     * 
     * @param obj
     *            the object invoking trace
     * @param method
     *            the method invoking trace
     * @param text
     *            the text to log
     * @param infoLines
     *            the information to add to the formatted line.
     */
    public void zOSDetailTrace(Object obj, String method, String text, String[] infoLines) {
        final StringBuffer sb = new StringBuffer("ZOS DETAIL: ").append(text);
        // infoLines must be non-null. Each entry goes on its own line, indented by four tabs. For
        // example, text "X" with lines "a" and "b" gives "ZOS DETAIL: X\n\t\t\t\ta\n\t\t\t\tb".
        for (int i = 0; i < infoLines.length; i++) {
            sb.append("\n");
            sb.append("\t\t\t\t").append(infoLines[i]);
        }
        logger.text(Level.DEBUG_MIN, obj, method, sb.toString());
    }
}
