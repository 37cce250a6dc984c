// Stand-in for the DataStore class of the outside logging toolkit com.ibm.log.mgr: the settings of
// all named logging objects, one DataStoreConfig per name.
package com.ibm.log.mgr;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DataStore {

    protected final Map<String, DataStoreConfig> configs = new LinkedHashMap<String, DataStoreConfig>();

    /** A copy of the settings of this name (empty when there are none). */
    public synchronized DataStoreConfig getConfig(String name) {
        DataStoreConfig c = new DataStoreConfig(name);
        DataStoreConfig found = configs.get(name);
        if (found != null) {
            c.putAll(found);
        }
        return c;
    }

    public synchronized Enumeration<DataStoreConfig> getConfig() {
        return Collections.enumeration(configs.values().stream().map(c -> getConfig(c.getName())).toList());
    }

    /** Stores the settings and applies them to the object of that name, if the manager made it. */
    public void updateConfig(DataStoreConfig config) {
        synchronized (this) {
            configs.put(config.getName(), config);
        }
        LogManager.getManager().configure(this, config.getName());
    }

    /** Writes the settings where they came from; a store that came from no file cannot. */
    public abstract void saveConfig(boolean overwrite) throws IOException;

    /**
     * Reads settings written one a line as "objectName.property=value", the property being the part
     * after the last dot.
     */
    protected synchronized void load(java.util.Properties props) {
        configs.clear();
        for (String key : props.stringPropertyNames()) {
            int dot = key.lastIndexOf('.');
            if (dot > 0) {
                String name = key.substring(0, dot);
                configs.computeIfAbsent(name, DataStoreConfig::new).setProperty(key.substring(dot + 1), props.getProperty(key));
            }
        }
    }

    protected synchronized java.util.Properties toProperties() {
        java.util.Properties props = new java.util.Properties();
        for (DataStoreConfig c : configs.values()) {
            for (String key : c.stringPropertyNames()) {
                if (!key.equals("name")) {
                    props.setProperty(c.getName() + "." + key, c.getProperty(key));
                }
            }
        }
        return props;
    }

    synchronized void merge(DataStore other) {
        synchronized (other) {
            configs.putAll(other.configs);
        }
    }
}
