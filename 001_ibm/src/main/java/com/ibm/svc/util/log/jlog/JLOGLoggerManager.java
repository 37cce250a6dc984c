/*
 * Loads the logging configuration once, in a static initializer, and offers static helpers for
 * fetching loggers and reading or changing their settings. The configuration comes from the file
 * named by the AspenLogProperties system property. If that property is unset or unreadable, or the
 * file cannot be opened, the jlog.properties resource next to this class is used instead. The
 * loaded data store is merged into a LogManager kept in logMgr. Logger lookup, property writes and
 * log-directory lookup go through logMgr, while getLoggerProperty reads the data store loaded at
 * startup. Every method dereferences these static fields, so each one relies on the initializer
 * having set them.
 */
package com.ibm.svc.util.log.jlog;

import com.ibm.evo.util.log.MessageCatalog;
import com.ibm.log.LogComponent;
import com.ibm.log.PDLogger;
import com.ibm.log.mgr.DataStore;
import com.ibm.log.mgr.DataStoreConfig;
import com.ibm.log.mgr.LogManager;
import com.ibm.log.mgr.PropertyDataStore;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class JLOGLoggerManager {
	static final String sccsId =    "%Z%%M%       %I%  %W% %G% %U%";
	// The resource bundle used by catalog.
	private final static String bundleName = "com.ibm.svc.gui.msg.CommonMessages";
	/**
	 * Used only for the console messages printed while the static initializer loads the
	 * configuration.
	 */
	private static final MessageCatalog catalog = MessageCatalog.getInstanceForBundle(bundleName);
	public static final String ASPENGUI_LOGGER = "aspengui.logger.message";
	public static final String DMP_LOGGER = "dmp.logger.message";
	private static LogManager logMgr;
	private static PropertyDataStore jlogPropertyDataStore;
	private static String logPropertiesFileLocationProperty = "AspenLogProperties";
	private static String logPropertiesFileName = "jlog.properties";
	static {
		try {
			String logPropertiesLocation = null;
			jlogPropertyDataStore = null;
			try {
				// System.getProperty can throw SecurityException; that case is reported and
				// handled the same as an unset property.
				logPropertiesLocation = System.getProperty(logPropertiesFileLocationProperty);
			} catch (Exception e) {
				String[] msgParams = {logPropertiesFileLocationProperty};
				System.out.println(catalog.getMessage("e_Unable2ReadLogSystemProperty", msgParams));
				logPropertiesLocation = null;
			}
			
			if (logPropertiesLocation == null) {
				// load default property file
				System.out.println(catalog.getMessage("i_LoadingDefaultLogProperties"));
				// Class.getResourceAsStream resolves the relative name against this class's
				// package, so the file is looked up in the same package directory on the
				// classpath.
				jlogPropertyDataStore = new PropertyDataStore(JLOGLoggerManager.class.getResourceAsStream(logPropertiesFileName));
				
			} else {
				// load external property file
				try {
					jlogPropertyDataStore = new PropertyDataStore(new FileInputStream(logPropertiesLocation));
				} catch (Exception e) {
					String[] msgParams = {logPropertiesLocation};
					System.out.println(catalog.getMessage("e_Unable2LoadExternalLogPropertyFile", msgParams));
					
					System.out.println(catalog.getMessage("i_LoadingDefaultLogProperties"));
					jlogPropertyDataStore = new PropertyDataStore(JLOGLoggerManager.class.getResourceAsStream(logPropertiesFileName));
				}
			}
			logMgr = LogManager.getManagerWithMergedDataStore(jlogPropertyDataStore, false);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}
	
	public static PDLogger getLoggerByName(String loggerName) {
		return (PDLogger)logMgr.getLogger(loggerName);
	}
	
	/**
	 * Reads from jlogPropertyDataStore, not from logMgr.getDataStore() as setLoggerProperty does.
	 */
	public static String getLoggerProperty(String loggerName, String key) {
		DataStoreConfig dsc = jlogPropertyDataStore.getConfig(loggerName);
		return dsc.getProperty(key);
	}
	
	/**
	 * Changes the logger's config in the manager's data store. When persistent is true, it also
	 * calls saveConfig(true), and any exception from that save is ignored.
	 */
	public static void setLoggerProperty(String loggerName, String propName, String propValue, boolean persistent) {
		DataStore ds = logMgr.getDataStore();
		DataStoreConfig loggerCfg = ds.getConfig(loggerName);
		loggerCfg.setProperty(propName, propValue);
		ds.updateConfig(loggerCfg);
		if (persistent) {
			try {
				ds.saveConfig(true);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * For example, listenerNames "console file.trace" is split on spaces, and "file.trace" is
	 * chosen because it ends with "trace". The fileDir of the config whose name is "file.trace" is
	 * then returned. If no token ends with "trace", the whole listenerNames string is used as the
	 * name to match.
	 */
	public static String getLogFileDirectory(String logger) {
		String value = null;
		LogComponent lc = logMgr.getObject(logger);
		Properties props = lc.getConfig();
		if (props.containsKey("listenerNames")) {
			value = props.getProperty("listenerNames");
			StringTokenizer st = new StringTokenizer(value, " ");
			while (st.hasMoreTokens()) {
				String temp = st.nextToken();
				if (temp.endsWith("trace")) {
					value = temp;
					break; 
				}
			}
			
			DataStore ds = logMgr.getDataStore();
			String logDir = null;
			Enumeration<DataStoreConfig> e = ds.getConfig();
			while (e.hasMoreElements()) {
				DataStoreConfig dsc = e.nextElement();
				// There is no break, so the last matching config wins. If none matches, null is
				// returned.
				if (dsc.getProperty("name").equals(value)) {
					logDir = (String)dsc.getProperty("fileDir");
				}
			}
			return logDir;
		}
		
		// Reached only when the logger's config has no listenerNames entry.
		return null;
	}
	
	public static PDLogger getDefaultLogger() {
		return getLoggerByName(ASPENGUI_LOGGER);
	} 
	

}
