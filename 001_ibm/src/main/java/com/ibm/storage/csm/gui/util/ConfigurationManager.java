package com.ibm.storage.csm.gui.util;

import com.ibm.storage.csm.gui.exception.PropertyException;

import java.util.Enumeration;
import java.util.Properties;

/**
 * The settings of one property file of the installation (see PropertiesReader), with the values
 * set in code on top.
 */
public class ConfigurationManager {
	private final Properties properties = new Properties();

	/**
	 * Starts empty; load reads a file into it.
	 */
	public ConfigurationManager() {
	}

	/**
	 * Reads NAME.properties.
	 * 
	 * @throws PropertyException
	 *             when it cannot be read
	 */
	public ConfigurationManager(String name) throws PropertyException {
		load(name);
	}

	/**
	 * Reads NAME.properties; its values replace those of the same keys.
	 * 
	 * @throws PropertyException
	 *             when it cannot be read
	 */
	public void load(String name) throws PropertyException {
		properties.putAll(PropertiesReader.load(name, PropertiesReader.getPropertiesDir()));
	}

	public Enumeration<?> getPropertyKeys() {
		return properties.propertyNames();
	}

	/**
	 * @return the value, or null when not set
	 */
	public String getPropertyValue(String key) {
		return properties.getProperty(key);
	}

	public String getPropertyValue(String key, String defaultValue) {
		return properties.getProperty(key, defaultValue);
	}

	public void setPropertyValue(String key, String value) {
		properties.setProperty(key, value);
	}

	/**
	 * @return the value as a port number, or the default when it is not set or not a number
	 */
	public int getPortValue(String key, int defaultValue) {
		try {
			return Integer.parseInt(properties.getProperty(key).trim());
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
