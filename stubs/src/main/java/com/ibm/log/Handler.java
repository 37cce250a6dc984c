// Stand-in for the Handler class of the outside logging toolkit com.ibm.log: a listener that writes
// the events it gets. It is a java.util.logging.Handler, whose subclasses do the writing.
package com.ibm.log;

import java.util.Properties;

public abstract class Handler extends java.util.logging.Handler implements LogEventListener, LogComponent {

    private String name;

    private Properties config = new Properties();

    private boolean logging = true;

    protected Handler() {
        setFormatter(new Formatter());
    }

    public void handleEvent(LogEvent event) {
        if (logging) {
            publish(event);
        }
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Properties getConfig() {
        return config;
    }

    public void setConfig(Properties config) {
        this.config = config;
    }

    /** Writes the event through the given java.util.logging handler with this handler's settings. */
    protected void publishTo(java.util.logging.Handler out, java.util.logging.LogRecord record) {
        out.setFormatter(getFormatter());
        out.publish(record);
        out.flush();
    }
}
