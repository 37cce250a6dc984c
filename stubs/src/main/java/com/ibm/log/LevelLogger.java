// Stand-in for the LevelLogger class of the outside logging toolkit com.ibm.log: a named logger
// with a level that turns each call into a LogEvent and hands it to its listeners.
package com.ibm.log;

import java.util.Arrays;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each text, entry, exit and exception call builds a LogEvent only when isLoggable passes and
 * hands it at once to every listener. isLoggable needs logging on, a level other than OFF
 * (Integer.MAX_VALUE) and an event level at least the logger's. Entry and exit calls fold their
 * arguments into the text, not into parameters. message marks the event as a catalog message and
 * attaches the named ResourceBundle when it loads; when it is missing, the key stays as the text.
 * The source class is the String passed, or else the object's class name.
 */
public class LevelLogger implements LogComponent {

    private String name;

    private String component;

    private Level level = Level.ALL;

    private boolean logging = true;

    private Properties config = new Properties();

    private final List<LogEventListener> listeners = new CopyOnWriteArrayList<LogEventListener>();

    public LevelLogger() {
    }

    public LevelLogger(String name) {
        this.name = name;
    }

    // ---- settings

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public boolean isLogging() {
        return logging;
    }

    public void setLogging(boolean logging) {
        this.logging = logging;
    }

    public Properties getConfig() {
        return config;
    }

    public void setConfig(Properties config) {
        this.config = config;
    }

    /** True when an event of this level would be passed to the listeners. */
    public boolean isLoggable(Level l) {
        return logging && level.intValue() != Integer.MAX_VALUE && l.intValue() >= level.intValue();
    }

    public void addLogEventListener(LogEventListener listener) {
        listeners.add(listener);
    }

    public void removeLogEventListener(LogEventListener listener) {
        listeners.remove(listener);
    }

    public LogEventListener[] getLogEventListeners() {
        return listeners.toArray(new LogEventListener[0]);
    }

    // ---- text

    public void text(Level l, String text) {
        fire(l, null, null, text, null, null);
    }

    public void text(Level l, Object obj, String method, String text) {
        fire(l, obj, method, text, null, null);
    }

    /** The parameters fill the {0}, {1}... of the text. */
    public void text(Level l, Object obj, String method, String text, Object[] params) {
        fire(l, obj, method, text, params, null);
    }

    public void text(Level l, Object obj, String method, String text, Object param) {
        fire(l, obj, method, text, new Object[] { param }, null);
    }

    public void text(Level l, Object obj, String method, String text, Object param1, Object param2) {
        fire(l, obj, method, text, new Object[] { param1, param2 }, null);
    }

    // ---- entry and exit

    public void entry(Level l, Object obj, String method) {
        fire(l, obj, method, "Entry", null, null);
    }

    public void entry(Level l, Object obj, String method, Object param) {
        fire(l, obj, method, "Entry " + param, null, null);
    }

    public void entry(Level l, Object obj, String method, Object[] params) {
        fire(l, obj, method, "Entry " + Arrays.deepToString(params), null, null);
    }

    public void entry(Level l, Object obj, String method, Object param1, Object param2) {
        fire(l, obj, method, "Entry [" + param1 + ", " + param2 + "]", null, null);
    }

    public void exit(Level l, Object obj, String method) {
        fire(l, obj, method, "Exit", null, null);
    }

    public void exit(Level l, Object obj, String method, Object returnValue) {
        fire(l, obj, method, "Exit " + returnValue, null, null);
    }

    // ---- exceptions

    public void exception(Level l, Throwable t) {
        fire(l, null, null, String.valueOf(t), null, t);
    }

    public void exception(Level l, Throwable t, String text) {
        fire(l, null, null, text, null, t);
    }

    public void exception(Level l, Object obj, String method, Throwable t) {
        fire(l, obj, method, String.valueOf(t), null, t);
    }

    public void exception(Level l, Object obj, String method, Throwable t, String text) {
        fire(l, obj, method, text, null, t);
    }

    // ---- catalog messages

    /**
     * A message given by its key in a resource bundle (catalog), with its inserts; without the
     * bundle the key is written with the inserts.
     */
    protected void message(Level l, Object obj, String method, String key, String catalog, Object[] inserts) {
        if (!isLoggable(l)) {
            return;
        }
        LogEvent e = event(l, obj, method, key, inserts, null);
        e.setMessage(true);
        if (catalog != null) {
            e.setResourceBundleName(catalog);
            try {
                e.setResourceBundle(ResourceBundle.getBundle(catalog));
            } catch (MissingResourceException ex) {
                // the key is written as it is
            }
        }
        send(e);
    }

    protected void fire(Level l, Object obj, String method, String text, Object[] params, Throwable t) {
        if (isLoggable(l)) {
            send(event(l, obj, method, text, params, t));
        }
    }

    private LogEvent event(Level l, Object obj, String method, String text, Object[] params, Throwable t) {
        LogEvent e = new LogEvent(l, text, params);
        e.setThrown(t);
        e.setSourceClassName(obj == null ? null : obj instanceof String ? (String) obj : obj.getClass().getName());
        e.setSourceMethodName(method);
        e.setLoggerName(name);
        e.setComponent(component);
        return e;
    }

    private void send(LogEvent e) {
        for (LogEventListener listener : listeners) {
            listener.handleEvent(e);
        }
    }
}
