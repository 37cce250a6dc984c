package com.ibm.csm.server.diagnostics;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.log.Log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Obtain Volume Relationship information for all known volumes for easier data mining and diagnostics.
 */
public class VolumeRelationshipDiagnostics extends ConfigurationDiagnostics
{
	/**
	 * Uses the server.root system property, falling back to user.dir and then to the current
	 * directory, so the base path always has a value.
	 */
	private static final String WAS_HOME = System.getProperty("server.root",System.getProperty("user.dir","."));
	/**
	 * Resolved once at class load, so later changes to server.root or user.dir do not move the
	 * file.
	 */
	public static final String VOLUME_REL_CONFIG_FILE  = WAS_HOME + "/logs/CSM/volume-relationship-summary.log";
	public static final char DIR_CHAR = '/' ;
	public static final char EXT_CHAR = '.' ;
	public static final String SPACES = "\\s";
	public static final String FILLER = "_";

	/**
	 * Constructor to use the volume relationship summary file as default
	 */
	public VolumeRelationshipDiagnostics() throws ConfigurationDiagnosticsException
	{
		super(VOLUME_REL_CONFIG_FILE,false);
	}

	/**
	 * Constructor defining the file name we write the information to.
	 * @param fileName
	 * @throws ConfigurationDiagnosticsException
	 */
	public VolumeRelationshipDiagnostics(String fileName) throws ConfigurationDiagnosticsException
	{
		super(fileName);
	}

	/**
	 * Obtain the collected information about volume relationships for this server.
	 */
    public StringBuilder getVolumeRelationshipSummaryString()
	{
    	final String METHOD = "getVolumeRelationshipSummaryString";
    	Log.entry(this,METHOD);
		StringBuilder oneStr = new StringBuilder();
    	// The details flag is read from the configuration on every call and defaults to false.
    	oneStr.append(Repository.pair.getVolumeRelationshipSummaryForAllKnownVolumes().toString(CSMConfiguration.get("diagnostics.volrel.details", false)));
    	Log.exit(this,METHOD);
    	return oneStr;
	}

    /**
     * Delete the existing files in the log directory whose names start with the summary file name.
     */
    private void cleanupVolRelLogFile()
	{
    	final String METHOD = "cleanupVolRelLogFile";
    	Log.entry(this,METHOD);
    	try
		{
    		// Everything before the last '/' is the directory. For
    		// ".../logs/CSM/volume-relationship-summary.log" this gives ".../logs/CSM". A name
    		// without '/' throws here, and the catch below only logs it.
    		String dirName = fileName.substring( 0, fileName.lastIndexOf( DIR_CHAR ) );

			File dir = new File( dirName );

			FilenameFilter filter = new FilenameFilter()
			{
				public boolean accept(File dir, String name)
				{
					// The prefix lies between the last '/' and the last '.', e.g.
					// "volume-relationship-summary". It also matches the target file itself.
					String fileNameHeader = fileName.substring( fileName.lastIndexOf( DIR_CHAR ) + 1,
							fileName.lastIndexOf( EXT_CHAR ) );
			        return name.startsWith( fileNameHeader );
				}
			};

			// listFiles returns null when the directory is missing or cannot be read. In that case
			// nothing is deleted.
			File[] files = dir.listFiles( filter );
			if ( null != files )
			{
				for (File file : files)
				{
					Log.trace(this, METHOD, "deleting file " + file.getName() );
					file.delete() ;
				}
			}
		}
    	catch (Exception e)
		{
    		Log.exception(this, METHOD, e );
		}
    	Log.exit(this,METHOD);
	}
	/**
	 * Use the super class mechanism to write the information.
	 */
	public void writeToOneFile() throws ConfigurationDiagnosticsException
	{
		final String METHOD = "writeToOneFile";
		Log.entry(this,METHOD);
		// Cleanup runs before the write so the summary starts from an empty directory slot.
		// Cleanup errors are only logged, so the write still happens.
		this.cleanupVolRelLogFile();
		this.writeToFile(getVolumeRelationshipSummaryString());
		Log.exit(this,METHOD);
	}
}
