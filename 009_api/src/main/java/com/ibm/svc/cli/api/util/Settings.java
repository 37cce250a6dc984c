package com.ibm.svc.cli.api.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings is a wrapper of the Java util Properties class
 * 
 * The purpose of the class is to provide property files a standard
 * access method to properties file. In addition, it allows
 * the property file to be retrieved based on the current environment
 * and the relative location to the class.
 */
public class Settings extends Properties { 
    private static final String LOGGING_SETTINGS_FILE = "svcclientlogging.properties";
    private static final long serialVersionUID = 1L;
    
    /**
     * The base directory comes from "server.root", or the current directory if unset. Files are
     * read from "<base>/properties/<fileName>".
     */
    private static final String WAS_HOME = System.getProperty("server.root", ".");
    // System file separator
    private static final String DIRECTORY_SEPARATOR = System.getProperty( "file.separator", "/" );
    private static final String PROPERTY_FILE_DIRECTORY = "properties";
    private static final String PROPERTY_FILE_LOCATION = WAS_HOME + DIRECTORY_SEPARATOR + PROPERTY_FILE_DIRECTORY;

    /**
     * Retrieve a boolean property for a specified key.
     * @param key   property key
     * @return      boolean value of key
     */
    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Retrieve a boolean property for a specified key using a default value
     * @param key       property key
     * @param def       default boolean value
     * @return          boolean value of the key
     */
    public boolean getBoolean(String key, boolean def) {
        String value = getProperty(key);
        if (value == null)
            return def;
        // Only "true", ignoring case, counts as true. Any other present value, such as "yes",
        // gives false, not def.
        return "true".equalsIgnoreCase( value );
    }

    /**
     * Retrieve an integer property for a specified key.
     * @param key   property key
     * @return      integer value of the key
     */
    public int getInt(String key) {
        return getInt(key, -1);
    }

    /** 
     * Retrieve an integer property for a specified key.
     * @param key       property key
     * @param def       default integer value
     * @return          integer value of the key
     */
    public int getInt(String key, int def) {
        try {
            // A missing key parses def's own text. An unparsable value returns def.
            return Integer.parseInt( getProperty( key, Integer.toString(def)));
        }
        catch( Throwable t ) {
            return def;
        }
    }
    
	/**
	 * Retrieve a string value of a specified key with leading and trailing blanks removed
	 * If the key does not exist, return null
	 * @param property 	key 
     * @return          value corresponding to the key
	 */
    public String getProperty(String property) {
      return getProperty(property, null);
    }
	
	/**
	 * Retrieve a string value of a specified key with leading and trailing blanks removed
	 * If the key does not exist, return a specified default
     * @param property      key 
     * @param defaultValue  default value if key does not exist
     * @return              value corresponding to the key
	 */
    public String getProperty(String property, String defaultValue) {
        String value = super.getProperty(property);

        // Values are trimmed, so " true " reads as "true".
        if( value != null )
            return value.trim();
        else 
            return defaultValue;
    }
    
	/**
	 * Determine if the application is started in a WAS environment
     * @return  boolean to determine whether running in WAS
	 */
    public static boolean isRunningInWebSphere() {
      return System.getProperty("was.install.root") != null;
    }
    

	/**
	 * Instantiates a new settings object and loads a property file.
     * If the file is not found in the properties directory, it is
     * loaded from the classpath.
     * 
	 * @param fileName
	 * @return Settings 
	 */
    public static Settings loadSettings( String fileName ) {
        Settings settings = new Settings();
        settings.loadFromFile( fileName );
        return settings;
    }

    /**
     * Instantiates a new settings object and loads the logging property file.
     * @return Settings object for logging.
     */

    public static Settings loadLogSettings() {
        return loadSettings( LOGGING_SETTINGS_FILE );
    }

    /**
     * Retrieve an inputstream and load the input stream settings
     * @param fileName
     */
    public void loadFromFile( String fileName ) {

        InputStream in = getInputStream( fileName );

        // When the file is found in neither place, nothing is loaded and every lookup returns its
        // default. Read errors are printed, not thrown.
        if (in != null) {
            try {
                load(in);
            }
            catch (IOException ioe) {
                ioe.printStackTrace(System.err);
            }
            finally {
                try {
                    in.close();
                }
                catch (IOException ioe) {
                    ioe.printStackTrace(System.err);
                }
            }
        }
    }

    /**
     * Retrieve the stream for the default logging settings file
     * @return  the file input stream for logging
     */

    public static InputStream getLogSettingsInputStream() {
        return getInputStream( LOGGING_SETTINGS_FILE );
    }

    /**
     * Retrieve the stream for the specified file
     * @param fileName  name of the property file
     * @return  an inputstream
     */

    public static InputStream getInputStream( String fileName ) {

        InputStream in = null;
        // The properties directory takes precedence. The classpath root is tried only when opening
        // that file fails; if neither exists, null is returned.
        try {
            in = new FileInputStream ( PROPERTY_FILE_LOCATION + DIRECTORY_SEPARATOR + fileName );
        }
        catch( FileNotFoundException fnfe ) {
            in = Settings.class.getResourceAsStream( "/" + fileName ); 
        }
        
        return in;
    }
    
}
