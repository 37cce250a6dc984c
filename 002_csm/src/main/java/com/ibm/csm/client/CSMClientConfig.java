package com.ibm.csm.client;

import com.ibm.csm.util.PropertyReader;

/**
 * The client's settings, from properties/csmclient.properties in the server root (else from the
 * class path). A Java system property of the same name takes precedence.
 */
public final class CSMClientConfig {
	private static final String PROPERTY_FILE_NAME = "csmclient";

	private static PropertyReader reader;
	private static boolean read;

	private CSMClientConfig() {
	}

	/**
	 * @return the value of the setting, or the default when it is not set
	 */
	public static String get(String name, String defaultValue) {
		String value = System.getProperty(name);
		if (value != null) {
			return value;
		}
		PropertyReader r = getReader();
		return r == null ? defaultValue : r.getPropertyValue(name, defaultValue);
	}

	public static int get(String name, int defaultValue) {
		try {
			return Integer.parseInt(get(name, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static boolean get(String name, boolean defaultValue) {
		return Boolean.parseBoolean(get(name, Boolean.toString(defaultValue)).trim());
	}

	/** Reads the file once; without one, every setting has its default. */
	private static synchronized PropertyReader getReader() {
		if (!read) {
			read = true;
			try {
				reader = new PropertyReader(PROPERTY_FILE_NAME);
			} catch (Exception e) {
				try {
					// the packaged version
					reader = new PropertyReader(PROPERTY_FILE_NAME, "properties");
				} catch (Exception e2) {
					CLog.trace(CSMClientConfig.class.getName(), "getReader", "No " + PROPERTY_FILE_NAME + " properties: " + e);
				}
			}
		}
		return reader;
	}
}
