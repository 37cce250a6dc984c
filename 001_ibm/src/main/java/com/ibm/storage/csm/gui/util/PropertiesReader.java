package com.ibm.storage.csm.gui.util;

import com.ibm.storage.csm.gui.exception.PropertyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the property files of the GUI: NAME.properties from a directory, else from the class path
 * under "properties/".
 */
public final class PropertiesReader {

	private PropertiesReader() {
	}

	/**
	 * @param name
	 *            the file name without ".properties"
	 * @param dir
	 *            the directory looked in first
	 * @throws PropertyException
	 *             when the file is neither there nor on the class path, or cannot be read
	 */
	public static Properties load(String name, String dir) throws PropertyException {
		String fileName = name + ".properties";
		File file = new File(dir, fileName);
		Properties properties = new Properties();
		try (InputStream in = file.isFile() ? new FileInputStream(file)
				: PropertiesReader.class.getClassLoader().getResourceAsStream("properties/" + fileName)) {
			if (in == null) {
				throw new PropertyException("Property file " + file + " not found");
			}
			properties.load(in);
		}
		catch (IOException e) {
			throw new PropertyException("Cannot read property file " + file, e);
		}
		return properties;
	}

	/**
	 * @return the properties directory of the installation: CSM_HOME/properties, or ./properties
	 *         when CSM_HOME is not set
	 */
	public static String getPropertiesDir() {
		String home = System.getenv("CSM_HOME");
		if (home == null || home.equals("")) {
			home = ".";
		}
		return home + File.separator + "properties";
	}
}
