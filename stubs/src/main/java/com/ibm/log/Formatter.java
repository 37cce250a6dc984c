// Stand-in for the Formatter class of the outside logging toolkit com.ibm.log: turns an event into
// one line of text. It is a java.util.logging.Formatter, so java.util.logging handlers use it.
package com.ibm.log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Formatter extends java.util.logging.Formatter {

    protected String lineSep = System.lineSeparator();

    /** Date and time, then the event's text, then a line separator. */
    public String format(java.util.logging.LogRecord record) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(record.getMillis()));
        return time + " " + getText(LogEvent.of(record)) + lineSep;
    }

    /** The level, source and message of the event, and its stack trace if it has one. */
    protected String getText(LogEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append(event.getLevel().getName());
        if (event.getComponent() != null) {
            sb.append(' ').append(event.getComponent());
        }
        if (event.getSourceClassName() != null) {
            sb.append(' ').append(event.getSourceClassName());
        }
        if (event.getSourceMethodName() != null) {
            sb.append(' ').append(event.getSourceMethodName());
        }
        sb.append(' ').append(getMessage(event));
        String stackTrace = event.getStackTrace();
        if (stackTrace != null) {
            sb.append(lineSep).append("  ").append(stackTrace);
        }
        return sb.toString();
    }

    /**
     * The event's text with its parameters put in. A catalog message is looked up by its key in
     * the event's resource bundle; a key that is not found there is shown with its inserts.
     */
    protected String getMessage(LogEvent event) {
        String text = event.getText();
        if (text == null) {
            return "";
        }
        String found = formatMessage(event);
        Object[] params = event.getParameters();
        if (event.isMessage() && found.equals(text) && params != null && params.length > 0) {
            return text + " " + java.util.Arrays.toString(params);
        }
        return found;
    }
}
