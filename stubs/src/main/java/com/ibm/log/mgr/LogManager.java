// Stand-in for the LogManager class of the outside logging toolkit com.ibm.log.mgr: makes the named
// loggers, filters and handlers from the settings of its DataStore and wires them together.
// Settings of an object "x": x.className (default com.ibm.log.PDLogger), x.listenerNames (names of
// the objects that get its events, space separated), and x.<property> for each setter setProperty
// taking a String, int, long, boolean or Level (e.g. x.level, x.fileDir, x.maxFiles).
package com.ibm.log.mgr;

import com.ibm.log.Level;
import com.ibm.log.LevelLogger;
import com.ibm.log.LogComponent;
import com.ibm.log.LogEventListener;
import com.ibm.log.PDLogger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class LogManager {

    private static LogManager manager;

    private final DataStore dataStore = new ReloadableFileDataStore(null);

    private final Map<String, LogComponent> objects = new HashMap<String, LogComponent>();

    private final Map<String, Set<String>> wired = new HashMap<String, Set<String>>();

    public static synchronized LogManager getManager() {
        if (manager == null) {
            manager = new LogManager();
        }
        return manager;
    }

    /**
     * The manager, with the given settings added to its own; with replace, they take the place
     * of all its settings. Objects already made take the new settings.
     */
    public static LogManager getManagerWithMergedDataStore(DataStore store, boolean replace) {
        LogManager m = getManager();
        synchronized (m.dataStore) {
            if (replace) {
                m.dataStore.configs.clear();
            }
            m.dataStore.merge(store);
        }
        m.configureAll(m.dataStore);
        return m;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public LevelLogger getLogger(String name) {
        return (LevelLogger) getObject(name);
    }

    /** The object of this name, made and configured from the settings on first use. */
    public synchronized LogComponent getObject(String name) {
        LogComponent c = objects.get(name);
        if (c == null) {
            DataStoreConfig config = dataStore.getConfig(name);
            String className = config.getProperty("className", PDLogger.class.getName());
            try {
                c = (LogComponent) Class.forName(className).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                throw new IllegalArgumentException("Cannot make logging object " + name + " of class " + className, e);
            }
            c.setName(name);
            objects.put(name, c);
            configure(dataStore, name);
        }
        return c;
    }

    synchronized void configureAll(DataStore store) {
        for (String name : objects.keySet().toArray(new String[0])) {
            configure(store, name);
        }
    }

    /** Applies the settings of this name to the object, if it has been made. */
    synchronized void configure(DataStore store, String name) {
        LogComponent c = objects.get(name);
        if (c == null || store != dataStore) {
            return;
        }
        DataStoreConfig config = store.getConfig(name);
        c.setConfig(config);
        for (String key : config.stringPropertyNames()) {
            String value = config.getProperty(key).trim();
            if (key.equals("listenerNames")) {
                Set<String> done = wired.computeIfAbsent(name, k -> new HashSet<String>());
                for (StringTokenizer st = new StringTokenizer(value, " "); st.hasMoreTokens();) {
                    String listener = st.nextToken();
                    if (done.add(listener)) {
                        call(c, "addLogEventListener", (LogEventListener) getObject(listener));
                    }
                }
            } else if (!key.equals("name") && !key.equals("className")) {
                set(c, key, value);
            }
        }
    }

    private static void call(Object target, String method, LogEventListener arg) {
        try {
            target.getClass().getMethod(method, LogEventListener.class).invoke(target, arg);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(target.getClass().getName() + " takes no listeners", e);
        }
    }

    /** Calls the setter of the property with the value converted to its type; others are left. */
    private static void set(Object target, String property, String value) {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                Class<?> type = m.getParameterTypes()[0];
                try {
                    if (type == String.class) {
                        m.invoke(target, value);
                    } else if (type == int.class) {
                        m.invoke(target, Integer.parseInt(value));
                    } else if (type == long.class) {
                        m.invoke(target, Long.parseLong(value));
                    } else if (type == boolean.class) {
                        m.invoke(target, Boolean.parseBoolean(value));
                    } else if (type == Level.class && Level.getLevel(value) != null) {
                        m.invoke(target, Level.getLevel(value));
                    } else {
                        continue;
                    }
                    return;
                } catch (ReflectiveOperationException | NumberFormatException e) {
                    System.err.println("Logging setting " + property + "=" + value + " not applied: " + e);
                    return;
                }
            }
        }
    }
}
