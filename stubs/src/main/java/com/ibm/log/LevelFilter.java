// Stand-in for the LevelFilter class of the outside logging toolkit com.ibm.log: passes on to its
// listeners the events at or above its level.
package com.ibm.log;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes an event to each listener, in the order they were added, when the event's level is at
 * least the filter's; the default Level.ALL, at Integer.MIN_VALUE, passes every event.
 */
public class LevelFilter implements LogEventListener, LogComponent {

    private String name;

    private Level level;

    private Properties config = new Properties();

    private final List<LogEventListener> listeners = new CopyOnWriteArrayList<LogEventListener>();

    public LevelFilter() {
        this(null, Level.ALL);
    }

    public LevelFilter(String name, Level level) {
        this.name = name;
        this.level = level;
    }

    public void handleEvent(LogEvent event) {
        if (event.getLevel().intValue() >= level.intValue()) {
            for (LogEventListener l : listeners) {
                l.handleEvent(event);
            }
        }
    }

    public void addLogEventListener(LogEventListener listener) {
        listeners.add(listener);
    }

    public void setLevel(Level level) {
        this.level = level;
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

    public void close() {
        for (LogEventListener l : listeners) {
            l.close();
        }
    }
}
