/*
 * Loads a properties file and reads typed values from it, falling back to a caller's default when
 * a value is missing or unusable. getProperty looks first in a config directory under the CSM_HOME
 * environment variable, otherwise in a "properties" directory under server.root (or user.dir, or
 * "."), and finally on the classpath. It returns null if no stream could be opened. Each getProp
 * overload accepts that null, so callers can pass its result straight in.
 */
package com.ibm.ess.api.client.util;

import com.ibm.ess.api.tools.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Properties;

public class PropertyReaderUtils {
    //--------------------------------------------------------------------------
    // Static variables section
    //--------------------------------------------------------------------------
    private static final String CLASS = PropertyReaderUtils.class.getSimpleName();

    private static final String WAS_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
    private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
    private static final String PROPERTY_FILE_DIRECTORY = "properties";

    /**
     * Used only when CSM_HOME is unset; for example, server.root "/srv" with separator "/" gives
     * "/srv/properties".
     */
    private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR
        + PROPERTY_FILE_DIRECTORY;

    public static final String EBCDIC_ENCODING                = "Cp1047";
    /**
     * Resolved at class load; if the JVM lacks Cp1047, Charset.forName throws and the class fails
     * to initialize.
     */
    public static final Charset ZOS_CHARSET                   = Charset.forName(EBCDIC_ENCODING);

    public static final String ZOSCLIENT_PROPERTIES_FILE = "zosclient.properties";

    //--------------------------------------------------------------------------
    // Public static methods section
    //--------------------------------------------------------------------------
    public static Properties getProperty(String propertyFileName) {
        final String METHOD = "getProperty";

        if (propertyFileName == null) {
            throw new IllegalArgumentException("Property file name cannot be null");
        }

        Properties props = null;

        InputStream in = null;

        try {
            // Any failure opening the file, such as a missing file or denied access, drops into
            // the classpath lookup below instead of failing.
            try {
                Logger.debug(CLASS, METHOD, "looking up prop file");

                String tpcrHome = null;
                // System.getenv can throw a SecurityException; swallowing it keeps the default
                // directory.
                try {
                    tpcrHome = System.getenv("CSM_HOME");
                } catch (Throwable e) {
                    // environment not accessible, fall back to the default location
                }

                String propDir = PROPERTY_FILE_LOCATION;
                // CSM_HOME wins when set: CSM_HOME=/opt/csm and zosclient.properties give
                // /opt/csm/config/zosclient.properties.
                if( tpcrHome != null )
                    propDir = tpcrHome + File.separator + "config";

                String filename = propDir + File.separator
                                            + propertyFileName;

                in = new FileInputStream(filename);
                Logger.debug(CLASS, METHOD, "found prop file through FileInputStream, using: " + filename);
            } catch (Exception e) {
                // The leading "/" resolves the name from the classpath root rather than Logger's
                // package; the lookup yields null when absent.
                Logger.debug(CLASS, METHOD, "attempting to find prop file through getResourceAsStream");
                in = Logger.class.getResourceAsStream("/" + propertyFileName);
            }

            // With no stream from either source, props stays null and null is returned.
            if (in != null) {
                props = new Properties();

                props.load(in);
            }
        } catch (FileNotFoundException e) {
            // ignored, whatever was loaded so far is returned
        } catch (IOException ioe) {
            // A load failure is only logged; props, possibly partly filled, is still returned.
            Logger.exception(CLASS, METHOD, ioe);
        } finally {
            // Closes whichever stream was opened, file or resource, on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Logger.exception(CLASS, METHOD, e);
                }
            }
        }

        return props;
    } // method getProperty

    /**
     * Returns the parsed value only when it is strictly positive. A null props, a missing key,
     * zero, a negative number or unparseable text all give defaultValue. For example "30" gives
     * 30, while "0" and "abc" give the default, and the second case is also logged.
     */
    public static long getProp(Properties props, String id, long defaultValue) {
        final String METHOD = "getProp";

        if (props == null) {
            return defaultValue;
        }

        String value = props.getProperty(id);

        if (value == null) {
            return defaultValue;
        }

        try {
            long prop = Long.parseLong(value);

            // Non-positive values count as unset, so a configured 0 cannot override the default.
            if (prop <= 0) {
                return defaultValue;
            } else {
                Logger.exit(CLASS, METHOD, "Found value: " + prop);

                return prop;
            }
        } catch (NumberFormatException nfe) {
            Logger.exception(CLASS, METHOD, nfe);

            return defaultValue;
        }
    }

    /**
     * Same rules as the long overload; text beyond int range, such as "3000000000", fails parsing
     * and gives defaultValue.
     */
    public static int getProp(Properties props, String id, int defaultValue) {
        final String METHOD = "getProp";

        if (props == null) {
            return defaultValue;
        }

        String value = props.getProperty(id);

        if (value == null) {
            return defaultValue;
        }

        try {
            int prop = Integer.parseInt(value);

            if (prop <= 0) {
                return defaultValue;
            } else {
                Logger.exit(CLASS, METHOD, "Found value: " + prop);

                return prop;
            }
        } catch (NumberFormatException nfe) {
            Logger.exception(CLASS, METHOD, nfe);

            return defaultValue;
        }
    } // method getProp

    /**
     * Only a null props or a missing key yields defaultValue; any present text other than
     * case-insensitive "true", such as "yes", returns false.
     */
    public static boolean getProp(Properties props, String id, boolean defaultValue) {
        final String METHOD = "getProp";

        if (props == null) {
            return defaultValue;
        }

        String value = props.getProperty(id);

        if (value == null) {
            return defaultValue;
        }

        boolean prop = Boolean.parseBoolean(value);

        Logger.exit(CLASS, METHOD, "Found value: " + prop);

        return prop;
    } // method getProp
}
