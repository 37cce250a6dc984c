package com.ibm.storage.csm.gui.servlet;

import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;

/** 
 * This class is a utility class that provides methods to retrieve
 * the file location of certain localized JavaScript files.
 */
public final class JSFileLocator {

	/**
	 * Assigns the logger
	 */
	private static Logger logger = LoggerFactory.getLogger("ServletLogger", JSFileLocator.class );
	
	/**
	 * Specify the separator used within a locale.
	 */
	private static final String SEPARATOR = "_";
	
	private static String BASE_DIR = "theme/js/";	
	/**
	 * Public and mutable. doesFolderExist reads it at call time, so a change affects only later
	 * initializeAvailableLocales runs.
	 */
	public static String BASE_REAL_DIR = "theme/js/";	
	private static String CSS_DIR = "/theme/css/";
	private final static String FILE_SEPARATOR = "/";
	/**
	 * Maps each Locale.toString() key to the installed folder chosen for it. Locales without a
	 * folder have no entry, so lookups return null and unprefixed paths are used.
	 */
	private static Properties localePrefixes = new Properties();
	
	/** The servlet context in which the resources are located */
	private static ServletContext context = null;
	
	/**
	 * A cached set of pages that have CSS files, so that it is known immediately if there is a corresponding
	 * CSS file for a page without locating the resource. The set is populated in the
	 * initializeAvailableLocales() method.
	 */
	private static final Set<String> cssPages = new HashSet<String>();

	/**
	 * Setter for the ServletContext field.
	 */
	public static void setServletContext(ServletContext servletContext) {
		context = servletContext;
	}
	
	/**
	 * Builds a list of known locales in order to properly detect which localized JS files are available.
	 * This method should be run upon first initializing the servlet to minimize the time required during
	 * each page access. However, it can be run at different times if certain locales are known to have
	 * become available.
	 */
	public static final void initializeAvailableLocales() {
		final String METHOD = "initializeAvailableLocales";
		
		// Each JVM locale is tried against the folders in order: full locale, then
		// language_country, then language alone. For example, zh_TW with only a "zh" folder maps
		// to "zh". For a locale without a country, the middle probe is "en_" style, with a
		// trailing separator.
		Locale[] locales = Locale.getAvailableLocales();
		for (int i = 0; i < locales.length; i++) {
			// Access the full locale, i.e. en_US
			String localeKey = locales[i].toString();
			
			if (doesFolderExist(locales[i].toString()))
			{
				//Add the full local to the map of available locales
				localePrefixes.setProperty(localeKey, locales[i].toString());
			}
			else
			{
				//Then the language and country, i.e. en_US
				String languageAndCountry = locales[i].getLanguage() + SEPARATOR + locales[i].getCountry();			
				if (doesFolderExist(languageAndCountry))
				{
					//Add the language and country to the map of available locales
					localePrefixes.setProperty(localeKey, languageAndCountry);
				}
				else if (doesFolderExist(locales[i].getLanguage()))
				{
					//Add the language to the map of available locales
					localePrefixes.setProperty(localeKey, locales[i].getLanguage());
				}
				else
				{
					logger.debug(METHOD, "locale " + locales[i] + " is not installed.");
				}
			}
		}

		logger.debug(METHOD,  localePrefixes.toString() );
		
		// cssPages is a set, so repeated initialization adds no duplicates.
		discoverCSSFiles();
	}
	
	/**
	 * Builds a fixed list of the pages that have corresponding CSS files.
	 */
	private static final void discoverCSSFiles() {			
		cssPages.add("SessionDetails");
		cssPages.add("AddSubsystemWizard");
		cssPages.add("VolumeProtectionWizard");
		cssPages.add("SessionOverview");
		cssPages.add("MainPage");
		cssPages.add("ExportRPODataWizard");	
		cssPages.add("RemoveCopySetWizard");
		cssPages.add("ModifySiteLocationWizard");
		cssPages.add("StorageConnectivity");
		cssPages.add("PortletMainPage");
		cssPages.add("FontSettings");
		cssPages.add("ViewModifyAccess");
		cssPages.add("ExtraDojo");
		cssPages.add("PathManagementWizard");
		cssPages.add("AddAccessWizard");
		cssPages.add("ExportCopySetsWizard");
		cssPages.add("HighAvailability");
		cssPages.add("AdvancedTools");
		cssPages.add("WelcomePage");
		cssPages.add("Table");
		cssPages.add("wizardLayout");
		cssPages.add("Console");
		cssPages.add("HealthOverview");
		cssPages.add("AddCopySetsWizard");
		cssPages.add("IE");
		cssPages.add("CreateSessionWizard");
		cssPages.add("HostSystems");
		cssPages.add("Pairs");
		cssPages.add("AlertNotifications");
		cssPages.add("ScheduledTasks");
		cssPages.add("PortPairingCsv");
		cssPages.add("ServerProperties");
		cssPages.add("DualControl");
		cssPages.add("TopologyDetails");
		cssPages.add("Topology");
		cssPages.add("Volumes");
		cssPages.add("RPOChartWizard");
	}
	
	/**
	 * Checks if the base folder that stores files for the specific locale exists.
	 * If it does not exist or an error occurs, false is returned.
	 *
	 * @param folder The name of the folder to locate.
	 * @return true if the folder is successfully located, false otherwise.
	 */
	private static final boolean doesFolderExist(String folder)
	{
		final String METHOD = "doesFolderExist";
		try {
			// The result is, for example, "theme/js/en_US". ServletContext.getResource requires a
			// leading "/" and throws MalformedURLException otherwise, hence the prefix on the next
			// line.
			final String location = BASE_REAL_DIR + folder;
			// Append the beginning forward slash character if missing so we can
			// accept locations that begin with or without the slash (improper locations will return null)
	        final String path = location.startsWith(FILE_SEPARATOR) ? location : FILE_SEPARATOR+location;
	        final URL resource = context.getResource(path);
			if (resource != null)
			{
				logger.debug(METHOD, folder + " located at " + resource);
				return true;
			}
		} catch (MalformedURLException e) {
			logger.error(METHOD, "Problem checking directory: " + folder, e);
		}		
		return false;
	}

	
	/** 
	 * This method will return the file location for a file name and locale passed in,
	 * relative to the JavaScript base directory.
	 * 
	 * @param originalFileName the original file name
	 * @param locale the locale
	 * @return the file location
	 */
	public static final String getFileLocation(String originalFileName, Locale locale)
	{
		return getFileLocation(BASE_DIR, originalFileName, locale);
	}


	/**
	 * Read the resource from the servlet context.
	 * @param relativeDir The sub directory to the base where the localized file is located within.
	 * 					Examples: themes/images/, theme/js/, etc
	 * @param originalFileName The file name to retrieve.
	 * @param locale The desired locale in which the localized resource is located
	 * @return the resource as an InputStream
	 */
	public static final InputStream getResourceStream(String relativeDir, String originalFileName, Locale locale) {
		final String server = relativeDir;
		StringBuffer fileName = new StringBuffer(server);	
		String languagePrefix;
		// This lookup uses locale.toString() as the key unchanged, unlike getFileLocation, which
		// goes through getLocalePrefixFormat.
		languagePrefix = localePrefixes.getProperty(locale.toString());
		if (languagePrefix != null)
			fileName.append(languagePrefix).append(FILE_SEPARATOR);

		fileName.append(originalFileName);
		
		// getResourceAsStream also needs a leading "/". It returns null when the resource does not
		// exist.
		if(!fileName.toString().startsWith(FILE_SEPARATOR)) {
			fileName.insert(0, FILE_SEPARATOR);
		}
		
		return context.getResourceAsStream(fileName.toString());
	
	}	
	/**
	 * Read a non-localized resource from the servlet context.
	 * @param relativeDir The sub directory to the base where the file is located within.
	 * 					Examples: themes/images/, theme/js/, etc
	 * @param originalFileName The file name to retrieve.
	 * @param locale unused
	 * @return the resource as an InputStream
	 */
	public static final InputStream getNonLocalizedResourceStream(String relativeDir, String originalFileName, Locale locale) {
		final String server = relativeDir;
		StringBuffer fileName = new StringBuffer(server);	
		fileName.append(originalFileName);
		
		if(!fileName.toString().startsWith(FILE_SEPARATOR)) {
			fileName.insert(0, FILE_SEPARATOR);
		}
		
		return context.getResourceAsStream(fileName.toString());
	
	}
	/**
	 * Gets the file location: the base directory, followed by the locale prefix directory
	 * if one is available for the locale, followed by the file name.
	 * 
	 * @param baseDir the base directory where the localized files are stored. This can include any sub-directories, such as 'resources/'.
	 * @param originalFileName the original file name
	 * @param locale the locale
	 * @return the file location
	 */
	public static final String getFileLocation(String baseDir, String originalFileName, Locale locale){
		final String server = baseDir;
		StringBuffer fileName = new StringBuffer(server);
		
		String languagePrefix;
		languagePrefix = localePrefixes.getProperty(getLocalePrefixFormat(locale));

		if (languagePrefix != null)
			fileName.append(languagePrefix).append(FILE_SEPARATOR);

		fileName.append(originalFileName);
		
		return fileName.toString();
	}
	
	/**
	 * Returns the format in which locale codes are utilized. Examples:<br><Br>
	 * en_US -> en_US<br>
	 * zh-TW -> zh_TW
	 * @param locale The locale to evaluate
	 * @return the locale code in proper format
	 */
	public static final String getLocalePrefixFormat(Locale locale)
	{
		String prefixFormat = locale.toString();
		// Everything from the first hyphen on is upper-cased, then the hyphen becomes "_". For
		// example, "zh-tw" becomes "zh-TW" and then "zh_TW".
		if (prefixFormat.contains("-")) {
			prefixFormat = prefixFormat.substring(0, prefixFormat
					.indexOf("-"))
					+ prefixFormat.substring(prefixFormat.indexOf("-"))
							.toUpperCase();
			return prefixFormat.replace("-", SEPARATOR);
		} else {
			return prefixFormat;
		}
	}
	
	/**
	 * Retrieve the directory where the help root directory for the given locale is located
	 * @param locale The locale to find the help directory for
	 * @return the corresponding help root directory path for the locale
	 */
	public static final String getHelpDirectoryForLocale(Locale locale) {
		// An empty file name yields just the directory, for example "help/de/", or "help/" when no
		// folder is installed for the locale.
		return getFileLocation("help/", "", locale);
	}
	
	public static final boolean doesPageHaveCSSFile(String pageName)
	{
		// This is false for every page until initializeAvailableLocales has filled the set.
		return cssPages.contains(pageName);
	}
}
