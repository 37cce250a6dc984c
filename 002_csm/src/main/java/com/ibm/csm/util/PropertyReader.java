package com.ibm.csm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads a property file NAME.properties: either from the properties directory of the server
 * (determinePropertiesLocation), or from the class path under a given folder.
 */
public class PropertyReader {

    private final Properties properties = new Properties();

    /** the file read, or null when read from the class path */
    private final File propertyFile;

    /**
     * Reads NAME.properties from the properties directory.
     *
     * @throws PropertyException
     *           when the file is missing or cannot be read
     */
    public PropertyReader(String name) throws PropertyException {
        propertyFile = new File(determinePropertiesLocation(), name + ".properties");
        try (InputStream in = new FileInputStream(propertyFile)) {
            properties.load(in);
        }
        catch (IOException e) {
            throw new PropertyException("Cannot read " + propertyFile, e);
        }
    }

    /**
     * Reads NAME.properties from the class path, in the given folder.
     *
     * @throws PropertyException
     *           when there is no such resource or it cannot be read
     */
    public PropertyReader(String name, String folder) throws PropertyException {
        propertyFile = null;
        String resource = folder + "/" + name + ".properties";
        try (InputStream in = PropertyReader.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new PropertyException("No resource " + resource);
            }
            properties.load(in);
        }
        catch (IOException e) {
            throw new PropertyException("Cannot read " + resource, e);
        }
    }

    /**
     * @return the properties directory: "properties" under the server root (system property
     *         server.root, else the working directory)
     */
    public static String determinePropertiesLocation() {
        String root = System.getProperty("server.root", System.getProperty("user.dir", "."));
        return root + File.separator + "properties";
    }

    /**
     * @return the value of the property, or null
     */
    public String getPropertyValue(String key) {
        return properties.getProperty(key);
    }

    /**
     * @return the value of the property, or the default when it is not set
     */
    public String getPropertyValue(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Sets the value in memory; the file is not written.
     */
    public void setPropertyValue(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * @return the file read, or null when the properties came from the class path
     */
    public File getPropertyFile() {
        return propertyFile;
    }
}
