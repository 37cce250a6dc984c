package com.ibm.storage.ess.ni.logging;

import com.ibm.storage.ess.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.logging.Level;

/**
 * Hands out the loggers of the NI classes. When the system property
 * "com.ibm.storage.ess.ni.logging" names a properties file, its "name.level" entries (as in a
 * java.util.logging configuration, e.g. "com.ibm.storage.ess.ni.level=FINE") set the level of the
 * loggers of the classes under that name.
 */
public final class NILoggerFactory {
    public static final String LOGGING_PROPERTY = "com.ibm.storage.ess.ni.logging";

    private static final String LEVEL_SUFFIX = ".level";

    private static Properties levels;

    private NILoggerFactory() {
    }

    public static Logger getLogger(Class c) {
        Level level = getConfiguredLevel(c.getName());
        if (level != null) {
            java.util.logging.Logger.getLogger(c.getName()).setLevel(level);
        }
        return new Logger(c);
    }

    /** The level of the longest configured name that the class name starts with, null for none. */
    private static synchronized Level getConfiguredLevel(String className) {
        if (levels == null) {
            levels = new Properties();
            String file = System.getProperty(LOGGING_PROPERTY);
            if (file != null) {
                try (InputStream in = new FileInputStream(file)) {
                    levels.load(in);
                } catch (IOException e) {
                    // no such file: every logger keeps the level of the logging set-up
                }
            }
        }
        for (String name = className; name.length() > 0; name = name.substring(0, Math.max(name.lastIndexOf('.'), 0))) {
            String value = levels.getProperty(name + LEVEL_SUFFIX);
            if (value != null) {
                try {
                    return Level.parse(value.trim());
                } catch (IllegalArgumentException e) {
                    return null;
                }
            }
        }
        return null;
    }
}
