package com.ibm.csm.server.diagnostics;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.db.BackupManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.NetworkHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

public class DiagnosticsPackager implements DiagnosticsProvider
{
  protected static DiagnosticsPackager instance = new DiagnosticsPackager();

	public final static String DIAGNOSTICS_PROPERTIES_FILENAME = "Diagnostics";
	public final static String DIAGNOSTICS_PROPERTIES_EXTENSION = ".properties";
	public final static String PROPERTIES_DIRECTORY = "properties";

	public final static String PROPERTY_NAME_SOURCEDIR = "sourcedir";
	public final static String PROPERTY_NAME_TARGETDIR = "targetdir";
	public final static String PROPERTY_NAME_CSMAUTH_SOURCEDIR = "csmauth_sourcedir";
	public final static String PROPERTY_NAME_CSMPROPERTIES_DIR = "csmpropertiesdir";
	public final static String PROPERTY_NAME_CSMAUTH_REGISTRYDIR = "csmauth_registrydir";

	public final static String PROPERTY_NAME_INSTALL_SOURCEDIR = "install.dir";
	public final static String INSTALL_LOGSDIR = "/Logs";

	public final static String BASE_FILE_NAME = "CSM";

	public final static String SRC = "logs";
	public final static String PROPS = "properties";
	public final static String TGT = "diagnostics";
	public final static String CSMAUTH_SRC = "../csmAuth/logs";
	public final static String CSMAUTH_REGISTRY = "../csmAuth/registries";

	public final static String JAR_EXTENSION = ".jar";
	public final static String MANIFEST_VERSION = "Manifest-Version: 1.0";
	public final static String CREATED_BY = "Created-By: ";
	public final static String IBM_CORPORATION = "(IBM Corporation)";
	public final static String JAR_PREFIX = "temp";
  /**
   * This is read once when the class loads. It is a comma-separated list, and its entries are not
   * trimmed.
   */
  private final static String EXCLUDED_EXTENSIONS = CSMConfiguration.get("com.ibm.csm.server.diagnostics.EXCLUDED_EXTS", ".heap,.snap");

	private final static int DEFAULT_MAX_NUM_PACKAGES = 20;

	protected File sourceDirectory;
	protected File propertiesDirectory;
	protected File targetDirectory;
	protected File csmAuth_sourceDirectory;
  protected File csmAuth_registryDirectory;
	protected File csmInstall_sourceDirectory;

  protected HashSet<DiagnosticsProvider> diagnosticsProviders;

	private DiagnosticsPackager()
	{
		this(null, null);
	}

	protected DiagnosticsPackager(File sourceDirectory, File targetDirectory)
	{
		this.sourceDirectory = sourceDirectory;
		this.targetDirectory = targetDirectory;

    diagnosticsProviders = new HashSet<DiagnosticsProvider>();
    // The packager registers itself as a provider, so every package contains
    // diagnostics_timestamp.txt. HashSet gives no fixed order among providers.
    diagnosticsProviders.add(this);
	}

	public static DiagnosticsPackager getInstance()
	{
		return instance;
	}

  public RMCmdResult formDiagnosticsPackage()
	{
		// Load properties
		RMCmdResult result = loadDiagnosticsProperties();
		if (!result.isSuccessful())
		{
			// couldn't load properties
			// result already formed by loadDiagnosticsProperties()
			return result;
		}

		if ((sourceDirectory == null) || (targetDirectory == null))
		{
			RMLog.log.trace(this, "formDiagnosticsPackage()", "The specified source or target directories do not exist.");
			return new RMCmdResult("IWNR1249E", new String[]{}, new Date());
		}

    // Write the diagnostic files.  This may create empty files if there is no data.
    // Do not fail if unable to write diagnostics
		result = writeDiagnosticsFiles();

		// Jar the files
    String jarPath = createJar();     
    // A jar failure replaces any earlier write errors with the single IWNR1202E result for the
    // target directory.
    if (jarPath == null) {
      RMLog.log.trace(this, "formDiagnosticsPackage()", "couldn't create jar path");
      result.setMsgKey("IWNR1201E");
      result.setInserts(new String[] {});
      result.setResults(new CmdResult[] { new CmdResult("IWNR1202E", new String[] { targetDirectory.getPath() }) });
      return result;
    }

		// Success
		if(result.isSuccessful())
		{
			try{
			  File targetFile = new File(jarPath);
				result.setInserts(new String[]{targetFile.getCanonicalPath()});
        // trim the number of diags packages to not take up too much disk space
        trimDiagPackageFiles();
			}catch (Throwable t){
				RMLog.log.exception(this, "writeDiagnosticsFiles() Unable to qualify target directory name completely.  Will use supplied value of "+targetDirectory,t);
			}
		}
		return result;
	}

  /**
   * This method will delete diags packages if the number of files in the 
   * packages directory exceeds the max number of diag packages 
   */
  public void trimDiagPackageFiles() {
    final String METHOD = "trimDiagPackageFiles";
    Log.entry(this, METHOD);

    // get the max number of diag packages to save
    int maxFiles = CSMConfiguration.get("server.logpackages.maxpackages", DEFAULT_MAX_NUM_PACKAGES);
    try {
      // get the list of files in the packages directory
      File dir = new File(getJarFilePath());
      File[] files = dir.listFiles();
      
      if (files != null) {
        // is the number of packages greater than what is allowed?
        if (files.length > maxFiles) {

          // sort them by original modified date
          Arrays.sort(files, new BackupManager.FileModifiedComparator());
          Log.trace(this, METHOD, "over the max number of files...deleting extra backup files");
          // delete the oldest files
          int i = 0;
          // All entries in the directory are counted, not only jars. For example, 23 entries with
          // a maximum of 20 gives deleteUpTo = 3, so the first three entries after sorting are
          // removed.
          int deleteUpTo = files.length - maxFiles;
          for (File file : files) {
            
            if (i < deleteUpTo) {
              Log.trace(this, METHOD, "deleting file " + file.getName());
              
              try {
                // A failed delete still counts toward deleteUpTo, so fewer files than that may
                // actually be removed.
                if (!file.delete()) {
                  Log.trace(this, METHOD, "could not detele file " + file.getName());
                }
              } catch (Exception e) {
                Log.exception(this, METHOD, "could not delete file " + file.getName(), e);
              }
            } else {
              break;
            }
            i++;
          }
        } else {
          Log.trace(this, METHOD, "only " + files.length + " packages exist...no need to delete any");
        }
      }
    } catch (Exception e) {
      Log.exception(this, METHOD, e);
    }
    Log.exit(this, METHOD);
  }

  public List<String> getJarFiles(String fileName) {
    final String METHOD = "getJarFiles";
    Log.entry(this, METHOD);
    
    // A null argument matches any .jar file. Matching ignores case, and directories are skipped.
    String endsWith = fileName;
    if (endsWith == null) {
      endsWith = JAR_EXTENSION;
    }
    
    List<String> jarFiles = new ArrayList<String>();
    String jarFilePath = getJarFilePath();
    File folder = new File(jarFilePath);
    File[] listOfFiles = folder.listFiles();
    if (listOfFiles != null) {
      for (int i = 0; i < listOfFiles.length; i++) {

        if (listOfFiles[i].isFile()) {
          String file = listOfFiles[i].getName();
          if (file.toLowerCase().endsWith(endsWith.toLowerCase())) {
            jarFiles.add(jarFilePath + file);
          }
        }
      }
    }
    
    Log.exit(this, METHOD);
    return jarFiles;
  }

	protected Properties getPropsFromFile() {

		// load properties file
		Properties diagProps = new Properties();
		FileInputStream fis = null;
		try
		{
			String diagPropertiesPath = constructPropertiesPath();
			// Load the properties file
			fis = new FileInputStream(diagPropertiesPath);
			diagProps.load(fis);
		}catch(Exception e){
			// If loading fails, diagProps stays empty and every directory falls back to its
			// default.
			RMLog.log.exception(this, "loadDiagnosticsProperties() Error reading properties file.",e);
			// Error loading properties file
			// We will use the default values for directory locations and log the error.
		}finally{
      if(fis != null)
      {
        try
        {
          fis.close();
        }
        catch(IOException ioe)
        {
          Log.exception(this, "getPropsFromFile", ioe);
        }
      }
		}

		return diagProps;
	}

  /**
   * Load the diagnostic directory properties and use the defaults if they dont exist
   * 
   * @return the results of the loading
   */
	public RMCmdResult loadDiagnosticsProperties()
	{
    Properties diagProps = getPropsFromFile();

		// The defaults are relative paths, so they resolve against the process working directory.
		sourceDirectory = new File(diagProps.getProperty(PROPERTY_NAME_SOURCEDIR, SRC));
		targetDirectory = new File(diagProps.getProperty(PROPERTY_NAME_TARGETDIR, TGT));
		csmAuth_sourceDirectory = new File(diagProps.getProperty(PROPERTY_NAME_CSMAUTH_SOURCEDIR, CSMAUTH_SRC));

		csmAuth_registryDirectory = new File(diagProps.getProperty(PROPERTY_NAME_CSMAUTH_REGISTRYDIR, CSMAUTH_REGISTRY));
		propertiesDirectory   = new File(diagProps.getProperty(PROPERTY_NAME_CSMPROPERTIES_DIR, PROPS));

		// The csm install log directory is the Logs directory under the configured install directory
		String install_dirname = CSMConfiguration.get(PROPERTY_NAME_INSTALL_SOURCEDIR);
		if (null!=install_dirname){

			csmInstall_sourceDirectory = new File(install_dirname+INSTALL_LOGSDIR);
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSM Install Source dir is."+csmInstall_sourceDirectory);
		}

		RMLog.log.trace(this, "loadDiagnosticsProperties()", "Source dir is."+sourceDirectory);
		RMLog.log.trace(this, "loadDiagnosticsProperties()", "Target dir is."+targetDirectory);
		RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSMAuth Source dir is."+csmAuth_sourceDirectory);

		// If the source directory is undefined in the properties file use the default value
		if (sourceDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "Source directory undefined in properties file...using default");
			sourceDirectory = new File(SRC);
		}

		// If the target directory is undefined in the properties file use the default value
		if (targetDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "Target directory undefined in properties file...using default");
			targetDirectory = new File(TGT);
		}

		// If the CSMAuth source directory is undefined in the properties file use the default value
		if (csmAuth_sourceDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSMAuth Source directory undefined in properties file...using default");
			csmAuth_sourceDirectory = new File(CSMAUTH_SRC);
		}

		// If the CSMAuth registry directory is undefined in the properties file use the default value
		if (csmAuth_registryDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSMAuth Source registry undefined in properties file...using default");
			csmAuth_registryDirectory = new File(CSMAUTH_REGISTRY);
		}

		// If the CSM Install Log source directory is undefined the install logs are not packaged
		if (csmInstall_sourceDirectory == null || csmInstall_sourceDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSM Install Source directory undefined in properties file...install logs will not be packaged.");
			csmInstall_sourceDirectory = null;
		}

		// If the properties directory is undefined in the properties file use the default value
		if (propertiesDirectory.getName().equals("")){
			RMLog.log.trace(this, "loadDiagnosticsProperties()", "CSM properties directory undefined in properties file...using default");
			propertiesDirectory = new File(PROPS);
		}

		// File.equals compares abstract paths without resolving them, so logs and ./logs count as
		// different. Equal paths are refused because the temporary jar in the target directory
		// would otherwise be listed and read while it is being written.
		if (sourceDirectory.equals(targetDirectory))
			return new RMCmdResult("IWNR1200E", new String[]{});
		else
			return new RMCmdResult("IWNR1198I", new String[]{getTargetDirectoryPath()});
	}

	// Returns the path to the target directory.  If canonicalization of the path fails
	// (e.g. illegal character) then return the path specified in properties.
	protected String getTargetDirectoryPath(){
		// A null target directory is set to the default here, which also fixes the field for later
		// calls.
		if (targetDirectory == null)
			targetDirectory = new File(TGT);

		String path = targetDirectory.getPath();

		try{
			// If canonicalization fails, the path as configured is returned instead.
			path = targetDirectory.getCanonicalPath();
		}catch (Throwable t){
			RMLog.log.exception(this, "getTargetDirectoryPath()", t);
		}

		return path;
	}

	// construct the properties path
	protected String constructPropertiesPath(){
		String diagPropertiesPath;
		String tpcrHome = System.getenv("CSM_HOME");
		// With CSM_HOME=/opt/csm this gives /opt/csm/config/Diagnostics.properties. Without it the
		// base is server.root, then user.dir, then ".", followed by
		// properties/Diagnostics.properties.
		if (tpcrHome != null) {
			// Offerings
			diagPropertiesPath = tpcrHome + File.separator + "config";
		} else {
			// EAR / server
			diagPropertiesPath = System.getProperty("server.root", System.getProperty("user.dir", "."));
			diagPropertiesPath += System.getProperty("file.separator", "/");
			diagPropertiesPath += PROPERTIES_DIRECTORY;
		}
		diagPropertiesPath += System.getProperty("file.separator", "/");
		diagPropertiesPath += DIAGNOSTICS_PROPERTIES_FILENAME;
		diagPropertiesPath += DIAGNOSTICS_PROPERTIES_EXTENSION;

		RMLog.log.trace(this, "constructPropertiesPath()", "properties file path is "+diagPropertiesPath);
		return diagPropertiesPath;
	}

  /**
   * Generate the diagnostic entries and write them to a file to be placed in the package
   * 
   * @return the result of writing the diagnostic entries to the file
   */
	protected RMCmdResult writeDiagnosticsFiles()
	{
		RMCmdResult result = new RMCmdResult("IWNR1198I", new String[]{getTargetDirectoryPath()});
		ArrayList<CmdResult> errors = new ArrayList<CmdResult>();
		// Iterate thru diagnostic providers
		for (DiagnosticsProvider provider : diagnosticsProviders)
		{
			DiagnosticEntry entry = provider.getDiagnosticEntry();
			if (entry == null)
				continue;

			FileWriter writer = null;
			try
			{
				// Entry files are written into sourceDirectory so that jarDir picks them up with
				// the logs. An existing file with the same name is overwritten.
				writer = new FileWriter(sourceDirectory+File.separator+entry.getFileName());
				RMLog.log.trace(this, "writeDiagnosticsFiles()", "Writing diagnostic entry to " + sourceDirectory + File.separator + entry.getFileName());

				String diagText = entry.getDiagnosticText();
				// A null diagnostic text throws here. That is caught by the general handler and
				// reported as IWNR1203E.
				writer.write(diagText, 0, diagText.length());

			}catch (FileNotFoundException fnfe){
				RMLog.log.exception(this, "writeDiagnosticsFiles() Error writing diagnostics file for "+entry.getFileName(), fnfe);
				errors.add(new CmdResult("IWNR1202E", new String[]{entry.getFileName()}));
			}catch (IOException io){
				RMLog.log.exception(this, "writeDiagnosticsFiles() Error writing diagnostics file for "+entry.getFileName(), io);
				errors.add(new CmdResult("IWNR1250E", new String[]{entry.getFileName()}));
			}catch (SecurityException se){
				RMLog.log.exception(this, "writeDiagnosticsFiles() Error writing diagnostics file for "+entry.getFileName(), se);
				errors.add(new CmdResult("IWNR1251E", new String[]{entry.getFileName()}));
			}catch (Exception e){
				RMLog.log.exception(this, "writeDiagnosticsFiles() Error writing diagnostics file for "+entry.getFileName(), e);
				errors.add(new CmdResult("IWNR1203E", new String[]{entry.getFileName()}));
			}finally{
				try
				{
					if (writer != null)
						writer.close();
				}catch (IOException e){
					RMLog.log.exception(this, "writeDiagnosticsFiles() Error writing diagnostics file for "+entry.getFileName(), e);
				}
			}
		}

		if (!errors.isEmpty())
		{
			result.setMsgKey("IWNR1201E");
			result.setInserts(new String[]{});
			result.setResults(errors.toArray(new CmdResult[errors.size()]));
		}

		return result;
	}

  /**
   * Creates a jar file which contains all of the logs for the server.
   * The logs from the server, csmauth, install are contained within its
   * own sub directory within the jar.
   * 
   * @return the path for the jar file, or null if it could not be created
   */
  protected String createJar() {
    // Check to see if a jar can be created.
    if(!sourceDirectory.exists())
    {
      RMLog.log.trace(this, "createJar()", "Source directory does not exist."+sourceDirectory.getAbsolutePath());
      return null;
    }
    // mkdirs also creates any missing parent directories. If creation fails, no jar is attempted.
    if (!(targetDirectory.exists()) && !targetDirectory.mkdirs())
    {
      RMLog.log.trace(this, "createJar()", "Error creating target directory.");
      return null;
    }

    // Create manifest, which provides information about files in the jar.
    Manifest man = createManifest();
    if (man == null) {
      RMLog.log.trace(this, "createJar()", "Error creating manifest.");
      return null;
    }

    // Name the jar file with a timestamp and hostname.
    String jarFilePath = getJarFilePath();
    String jarFileName = "";
    try {
      jarFileName = getJarFileName();
      jar(jarFileName, jarFilePath, man);
    } catch (IOException ioe) {
      // Something went wrong when calling jar().  Try using the default naming convention.
      RMLog.log.exception(this, "createJar() Error creating jar file.", ioe);
      // CSM_timestamp.jar
      try {
        // The fallback name leaves out the host name entirely, for example CSM_<timestamp>.jar.
        jarFileName = getBasicJarFileName();
        jar(jarFileName, jarFilePath, man);
      } catch (IOException ioe2) {
        // Could not create a jar, log an error and return null.
        RMLog.log.exception(this, "createJar() Failed to create jar again.", ioe2);
        return null;
      } catch (SecurityException se) {
        // Could not create a jar, log an error and return null.
        RMLog.log.exception(this, "createJar() Failed to create jar again.", se);
        return null;
      }

    } catch (SecurityException se) {
      // Could not create a jar, log an error and return null.
      RMLog.log.exception(this, "createJar() Failed to create jar again.", se);
      return null;
    }
    return jarFilePath + jarFileName;
  }

  protected String getJarFilePath() {
     // The path always ends with a separator, so callers append file names directly.
     String jarFilePath = getTargetDirectoryPath() + System.getProperty("file.separator", "/");
     return jarFilePath;
  }

  /*
   * The jar file name has this format: CSM-${hostname}_${timestamp}.jar
   */
  protected String getJarFileName()
  {
    String timeStamp = getTimestamp();
    String hostName = getHostname();
    return BASE_FILE_NAME + "-" + hostName + "_" + timeStamp + JAR_EXTENSION;
  }

  protected String getBasicJarFileName()
  {
    return BASE_FILE_NAME + "_" + getTimestamp() + JAR_EXTENSION;
  }

  /**
   * Creates a timestamp with seconds
   * @return in the following format: yyyy-MM-dd_HH-mm-ss
   */
  public static String getTimestamp()
  {
    // A new formatter is made on each call because SimpleDateFormat is not thread-safe. With
    // one-second resolution, two packages made in the same second get the same name.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
    return sdf.format(new Date());
  }

  /**
   * Determines the hostname or IP address to use in the CSM package name
   * @return the hostname or IP
   */
  public static String getHostname()
  {
    String hostname = null;
    InetAddress netAddr = null;
    try {
      netAddr = NetworkHelper.getLocalHost();
    } catch (UnknownHostException e) {
      netAddr = null;
    }

    if (netAddr != null) {
      // get the hostname
      hostname = netAddr.getHostName();

      // the hostname is an IPV6 address: limit it to 14 characters and
      // replace the colons with periods
      if (hostname.indexOf(":") != -1) {

        // IPv6 names are cut to 14 characters, and colons become periods because the name is part
        // of the jar file name. fe80:0:0:0:a00:27ff:... becomes fe80.0.0.0.a00.
        hostname = hostname.substring(0, hostname.length() < 14 ? hostname.length() : 14);
        hostname = hostname.replaceAll(":", ".");

        // a "." but no colon: either a qualified host name or an IPv4 address
      } else if (hostname.indexOf('.') != -1) {

        // only get the portion of the name up to the first ".".
        String tmp = hostname.substring(0, hostname.indexOf("."));

        try {
          // is this an ip address?
          Integer.parseInt(tmp);
          // this is an ip address, limit the size to 14 characters
          hostname = hostname.substring(0, hostname.length() < 14 ? hostname.length()
              : 14);
        } catch (NumberFormatException e) {
          // this is a host name, use the name up to the '.'
          hostname = tmp;
        }
      }

      // it is possible to get an hostname with a '.' in the end
      if (hostname.endsWith(".")) {
        // A 14-character cut can end on a separator. fe80:0:0:0:20:1 is cut to fe80:0:0:0:20:,
        // which becomes fe80.0.0.0.20. and then fe80.0.0.0.20.
        hostname = hostname.substring(0, hostname.length() - 1);
      }
    } else {
      // When the local host cannot be resolved, the jar name becomes CSM-_<timestamp>.jar.
      hostname = "";
    }
    return hostname;
  }

	/*
	 * Creates a jar file:
	 * 1.  Spin through files in the source, csmAuth, properties and install directories and write them
	 *     to a temporary archive through the JarOutputStream
	 * 2.  Close the output stream and rename the temporary archive to the final destination
	 */
	protected void jar(String jarFile, String jarPath, Manifest manifest) throws IOException, SecurityException
	{
		RMLog.log.trace(this, "jar", "Creating jar file "+jarPath + jarFile);

		JarOutputStream jos = null;
		File file = null;
		boolean complete = false;
		try
		{
			// jar source dir first to get all the diag process files
			file = new File(jarPath + JAR_PREFIX + jarFile);
			jos = new JarOutputStream(new FileOutputStream(file), manifest);
			jarDir(sourceDirectory, jos);
			jarDir(csmAuth_sourceDirectory, jos);
			jarDir(csmAuth_registryDirectory, jos);
			// Only the properties directory has its failures caught here. A runtime exception from
			// the other directories leaves jar() and reaches the caller.
			try{
				jarDir(propertiesDirectory, jos); // Add CSM properties
			}catch (Exception e){
				RMLog.log.exception(this, "jar", e);
			}
			if (csmInstall_sourceDirectory != null){
				// If the install directory was retrieved, add the install log files as well
				jarDir(csmInstall_sourceDirectory, jos);
			}
			// Closing the stream writes the jar's central directory. It must come before the
			// rename.
			jos.close();

			// rename the temp file to it's final destination
			if (!file.renameTo(new File(jarPath + jarFile)))
				throw new IOException("Unable to rename " + file.getPath() + " to " + jarPath + jarFile);
			complete = true;
		}finally
		{
			try
			{
				if (jos != null)
					jos.close();
			}finally
			{
				// remove the temp file if the jar was not published
				if (file != null && !complete)
					file.delete();
			}
		}
	}

	/**
	 * Places any files in the source directory into the jar file, recursing into
	 * sub directories and skipping excluded files.
	 *
	 * The files are sorted with the AscendingLogFileComparator before they are added.
	 */
	protected void jarDir(File srcDirFile, JarOutputStream jos)
	{
	  ArrayList<File> files = new ArrayList<File>(0);

	  File[] srcDirFiles = srcDirFile.listFiles();
	  // listFiles returns null for a missing or non-directory path, so such a directory
	  // contributes nothing.
	  if(srcDirFiles != null)
	  {
	    Collections.addAll(files, srcDirFile.listFiles());
	  }
	  Collections.sort(files, new AscendingLogFileComparator());
	  
    for (File logFile: files)
    {
      File currFile = new File(srcDirFile, logFile.getName());

      // The check also applies to directories, so a directory whose name matches is skipped with
      // everything under it.
      if(shouldBeExcluded(currFile))
      {
        continue;
      }

      if(currFile.isDirectory())
			{
				// recurse
				jarDir(currFile, jos);
			}else {
				jarFile(currFile, srcDirFile, jos);
			}
		}
	}
	
  /**
   * Determine if a given file should be excluded from being added into the jar.
   * Excluded files may be heap files or WAS snap files.
   * 
   * @param file the file to check
   * 
   * @return true if the file should be excluded from the jar package.
   */
  public boolean shouldBeExcluded(File file) {
    String METHOD = "shouldBeExcluded";
    boolean rVal = false;
    
    try {
      String[] excludes = getExclusions();
      //Loop through and exclude files from the jar
      for (int i = 0; i < excludes.length; i++) {
        String extension = excludes[i];
        // Empty entries are skipped because contains("") is true for every name and would exclude
        // all files. An empty entry comes from input such as ".heap,,.snap".
        if (!extension.equals("")) {
          //Exclude files with the extension
          if (file.getName().contains(extension) || file.getName().matches("(.*)" + extension)) {
            rVal = true;
            break;
          }
        }
      }
    } catch (Exception e) {
      Log.error(this, METHOD, "Exception " + e.getMessage());
    }
    return rVal;
  }
  
  /**
   * Get the array of extensions that should be excluded
   * 
   * @return the array of strings
   */
  protected String[] getExclusions() {
    return EXCLUDED_EXTENSIONS.split(",");
  }

	/**
	 * Writes the input stream of a file to an entry on the jar.
	 */
	protected void jarFile(File file, File srcDir, JarOutputStream joos)
	{
		FileInputStream fis = null;
		byte[] buffer = new byte[1024];
		int bytesRead = 0;

		try
		{
			// Relative path from the directory specified in properties
			String relativePath = getJarPathForFile(file, srcDir);

			RMLog.log.trace(this, "jarFile ", "writing " + file.getAbsolutePath() + " to " + relativePath + " in jar.");

			fis = new FileInputStream(file);

			JarEntry entry = new JarEntry(relativePath);
			// The entry keeps the file's own modification time rather than the time of packaging.
			entry.setTime(file.lastModified());
			// Place the next file in the jar
			joos.putNextEntry(entry);
			// Write the file input stream to the jar output stream
			while ((bytesRead = fis.read(buffer)) != -1)
				joos.write(buffer, 0, bytesRead);

		}catch (IOException ioe){
			// A read failure is only logged, and jarring goes on with the next file. The entry may
			// already be open and partly written.
			RMLog.log.exception(this, "jarFile() Error jarring file", ioe);
		}finally{
			if (fis!=null)
				try{
					fis.close();
				}catch (IOException e) {}
		}
	}

	protected Manifest createManifest()
	{
		Manifest man = null;
		try{

			// Each manifest header ends with a newline, which the manifest parser expects as the
			// line end.
			String manifestString = MANIFEST_VERSION + "\n";
			manifestString += CREATED_BY;
			// If java.vm.version is unset, the literal text null is written here.
			manifestString += System.getProperty("java.vm.version");
			manifestString += IBM_CORPORATION;
			manifestString += "\n";

			ByteArrayInputStream bis = new ByteArrayInputStream(manifestString.getBytes("UTF-8"));
			man = new Manifest(bis);

		}catch (Exception e){
			RMLog.log.exception(this, "createManifest() Error creating Manifest.",e);
		}
		return man;
	}

	// Returns the location of the file for placement in the jar's tree
	protected String getJarPathForFile(File file, File srcDir){

		File parent = null;
    // The directory name is compared, so any jarred directory named like the install log
    // directory is placed relative to its own parent; files below the install log directory are
    // placed relative to its parent. With install.dir /opt/csm,
    // /opt/csm/Logs/a.log becomes the entry Logs/a.log.
    if(csmInstall_sourceDirectory != null && csmInstall_sourceDirectory.getName().equals(srcDir.getName()))
		{
			// Return one directory before the CSM install directory, so we have <install dir>\Logs
			parent = new File(srcDir.getAbsolutePath()).getParentFile();
		}
		else if(csmInstall_sourceDirectory != null && isUnder(file, csmInstall_sourceDirectory))
		{
			// Sub directories of the CSM install directory also keep <install dir>\Logs
			parent = new File(csmInstall_sourceDirectory.getAbsolutePath()).getParentFile();
		}
		else
		{
			// Return one directory before the source directory
			parent = new File(sourceDirectory.getAbsolutePath()).getParentFile();
			// A jarred directory outside that directory is placed relative to its own parent
			if (!isUnder(file, parent))
			{
				parent = new File(srcDir.getAbsolutePath()).getParentFile();
				for (File dir : new File[]{csmAuth_sourceDirectory, csmAuth_registryDirectory, propertiesDirectory})
					if (dir != null && isUnder(file, dir))
						parent = new File(dir.getAbsolutePath()).getParentFile();
			}
		}

		// Omit the full path before the source directory from the jar entry.
		String relativePath = file.getAbsolutePath().substring(parent.getAbsolutePath().length() + 1);

		// flip slashes, for windows
		relativePath = relativePath.replaceAll("\\\\", "/"); // regular expression

		return relativePath;
	}

	// Returns true if the file lies below the given directory
	private static boolean isUnder(File file, File dir){
		String dirPath = dir.getAbsolutePath();
		if (!dirPath.endsWith(File.separator))
			dirPath += File.separator;
		return file.getAbsolutePath().startsWith(dirPath);
	}

	@Override
	public DiagnosticEntry getDiagnosticEntry() {
		// provide a timestamp file
		DiagnosticEntry de = new DiagnosticEntry("diagnostics_timestamp.txt");
		de.setDiagnosticText(getTimestamp());
		return de;
	}

}
