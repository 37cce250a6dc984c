/*
 * Finds the diagnostics folder from a properties file, then lists the readable CSM-*.jar packages
 * in it, either as sorted objects or as XML. The constructor gets the properties path from
 * constructPropertiesPath and reads targetdir, keeping "diagnostics" when the file is missing or
 * unreadable. The folder scan and the XML rendering both read the baseDir that the constructor
 * sets once.
 */
package com.ibm.storage.csm.system;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.servlet.ClientProcessor;
import com.ibm.storage.csm.gui.util.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

public class DiagnosticsManager {

	public static final String DIAGNOSTICS_PROPERTIES_FILENAME = "Diagnostics";	
	public static final String DIAGNOSTICS_PROPERTIES_EXTENSION = ".properties";
	public static final String PROPERTIES_DIRECTORY = "properties";
	public static final String PROPERTY_NAME_TARGETDIR = "targetdir";
	private String baseDir;
	public String getDiagnosticsPath() {
		return baseDir;
	}
	
	public static final String DIAGNOSTICS_DIRECTORY = "diagnostics";	
	
	Logger logger = LoggerFactory.getLogger("ServletLogger", DiagnosticsManager.class);

	public DiagnosticsManager(){
		String diagPropertiesPath = constructPropertiesPath();
		
		FileInputStream fis = null;
		// Set before the load so that any exception in the try still leaves a usable folder name.
		baseDir = DIAGNOSTICS_DIRECTORY;
		
		try {				
			fis = new FileInputStream(diagPropertiesPath);
			Properties diagProps = new Properties();
			diagProps.load(fis);
			// A properties file that loads but has no targetdir key also falls back to
			// "diagnostics".
			baseDir = diagProps.getProperty(PROPERTY_NAME_TARGETDIR, DIAGNOSTICS_DIRECTORY);
		} catch (FileNotFoundException e1) {
			logger.error("DiagnosticsManager", "FileNotFoundException occurred", e1);
		} catch (IOException e1) {
			logger.error("DiagnosticsManager", "IOException occurred", e1);
		} finally {
			if (null != fis) {
				try {
					fis.close();
				}
				catch (IOException e2) {
					logger.error("DiagnosticsManager", "IOException occurred", e2);
				}
			}
		}
				
	}

	/**
	 * This is called from the constructor, so an override runs before any subclass fields are
	 * initialised.
	 */
	protected String constructPropertiesPath(){
		String tpcrHome = System.getenv("CSM_HOME");
		String diagPropertiesPath = null;
		// With CSM_HOME set to /opt/csm on a Unix system, the result is
		// /opt/csm/config/Diagnostics.properties. Without it, the base is server.root, then
		// user.dir, then ".", followed by /properties/Diagnostics.properties.
		if (tpcrHome != null) {
			diagPropertiesPath = tpcrHome + File.separator + "config";
		} else {
			diagPropertiesPath = System.getProperty("server.root",System.getProperty("user.dir", "."));
			diagPropertiesPath += System.getProperty("file.separator", "/");
			diagPropertiesPath += PROPERTIES_DIRECTORY;
		}		
		diagPropertiesPath += System.getProperty("file.separator", "/");
		diagPropertiesPath += DIAGNOSTICS_PROPERTIES_FILENAME;
		diagPropertiesPath += DIAGNOSTICS_PROPERTIES_EXTENSION;
		logger.info("constructPropertiesPath" , "path is = " + diagPropertiesPath );
		return diagPropertiesPath;
	}


	/**
	 * Checks that the diagnostics folder exists and lists the readable CSM-*.jar files
	 * in it, sorted by name.
	 * @return the diagnostics packages found in the folder
	 */
	public List<LogPackage> getListOfDiagnosticsFiles(){
		
		// The TreeSet orders packages by name through LogComp, and it drops any package whose name
		// compares equal to one already added.
		TreeSet<LogPackage> logPackages = new TreeSet<LogPackage>(new LogComp());
		
		try {
	
	        File filePath = new File(getDiagnosticsPath());
	        if (filePath.exists() && filePath.isDirectory()) {
	            File[] files = filePath.listFiles();
	            // listFiles returns null on an I/O error, so that case is treated as an empty
	            // folder.
	            if (files == null) {
	                files = new File[0];
	            }
	                for (File file : files) {
	                    if (file.isFile() && file.canRead() && file.getName().startsWith("CSM-") && file.getName().endsWith(".jar")) {
	                    	logger.info("run()","Found file with name: "+file.getName());				                    
		                    logPackages.add(new LogPackage(file.getName(), file.length()));
		                }
		            }
		        } else {
		            logger.info("run()","Folder doesn't exist");
		        }
		    } catch (SecurityException e1) {				    
		    	logger.error("DiagnosticsManager", "getListOfDiagnosticsFiles()", e1);
		    }
	
			// Copying keeps the name order. The list is empty when the folder is absent, is not a
			// directory, or has no matching jars.
			return new ArrayList<LogPackage>(logPackages);
	}

	class LogComp implements Comparator<LogPackage>
	{
		public int compare(LogPackage log1, LogPackage log2)
		{
			return log1.getName().compareTo(log2.getName());
		}
	}
	
	public String getDiagnosticsFilesAsXML(ClientProcessor client){
		
		List<LogPackage> logPackages = getListOfDiagnosticsFiles();		
		StringBuffer xml = new StringBuffer("");
		for (Iterator<LogPackage> itr = logPackages.iterator(); itr.hasNext(); ) {
			LogPackage file = itr.next();
			// Each package becomes an empty log element. Its path attribute is always the literal
			// "diagnostics", and its capacity is formatted for the client's locale.
			xml.append(XMLUtils.createOpenTag("log", new String[] {
					"name", file.getName(),
					"path", "diagnostics",
					"capacity", file.getCapacity(client.getLocale())}));
			xml.append(XMLUtils.createCloseTag("log"));
	    }

		// The elements are joined with no root element, so the result is an empty string when no
		// packages are found.
		return xml.toString();
		
	}
	
}
