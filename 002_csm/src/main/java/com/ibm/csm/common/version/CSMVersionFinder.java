package com.ibm.csm.common.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Finds the version of a component from the class path resource version/COMPONENT.properties (keys
 * version and buildLevel). A component without that resource is at version 1.0, build level "".
 */
public class CSMVersionFinder {

    public static final String DEFAULT_VERSION = "1.0";

    public static ComponentVersion getComponentVersion(String component) {
        Properties p = new Properties();
        try (InputStream in = CSMVersionFinder.class.getClassLoader()
                .getResourceAsStream("version/" + component + ".properties")) {
            if (in != null) {
                p.load(in);
            }
        }
        catch (IOException e) {
            // keep the defaults
        }
        return new ComponentVersion(component, p.getProperty("version", DEFAULT_VERSION).trim(),
                p.getProperty("buildLevel", "").trim());
    }
}
