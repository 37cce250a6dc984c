package com.ibm.csm.server;

import com.ibm.csm.server.log.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * This class provides for external management of JVM options.  Useful for configuring memory settings, jit settings, gc policy and jsse2 security policy when jvm 
 * is started programmatically.  The options are kept in a file called 'jvm.options', located in the current working directory.
 * 
 * 1. This class provides static methods to change/set specific JVM options and to remove previously set options.
 * 2. Each changed options file is tested by starting a separate JVM with those options before it is installed.
 */
public final class VMOptionConfiguration {

	/**
	 * Resolved once at class load, so later working directory changes are ignored.
	 */
	private static final String  DEFAULT_JVM_OPTIONS_LOCATION =  System.getProperty( "user.dir" ) + File.separator + "jvm.options";
	private static File javaOptionsFile = new File ( DEFAULT_JVM_OPTIONS_LOCATION );
	
	private static Object CLAZZ = VMOptionConfiguration.class;
	private static String OS = System.getProperty( "os.name" ).toLowerCase();
	
	/**
	 * Method used to set the value of a known option.
	 * @param designator - the type of option being changed- '-', '-X' or '-XX', use the ValidDesignators helper enumeration for selection
	 * @param property - specific property with that designator that is being changed- use ValidProperties helper enum
	 * @param newValue - value that property is being set to
	 */
	public static void setValue( String designator, String property, String newValue ) {
		final String		METHOD = "setValue()";
		
		//guarding for an invalid designator that isnt in list (or is null)
		if ( ( null != designator && designator.startsWith( "-" )) && ValidDesignators.findByValue( designator ) != null ) {
			if ( ( null != property && ValidProperties.findByValue( property ) != null ) && ( null == newValue || !containsWhitespace( newValue ) ) ){
				// Example: "-X" + "mx" gives "-Xmx"; with newValue "2g" the line becomes "-Xmx2g".
				String desAndProp = designator + property;
				try {
					// IO failures are logged and not rethrown, but the IllegalArgumentException
					// for a rejected option reaches the caller.
					updateAndWriteOptionToFile( javaOptionsFile, desAndProp, null == newValue ? "" : newValue );
				} catch ( IOException e ) {
					Log.exception( CLAZZ, METHOD, e );
					e.printStackTrace();
				}
			} else {
				throw new InvalidParameterException( "Invalid value specified: " +  designator + property + newValue  );
			}
		} else {
			throw new InvalidParameterException( "Invalid value specified: " +  designator + property + newValue  );
		}
	}
	
	// An option value is a single token on its own line of the options file
	private static boolean containsWhitespace( String value ) {
		for ( int i = 0; i < value.length(); i++ ) {
			if ( Character.isWhitespace( value.charAt( i ) ) ) {
				return true;
			}
		}
		return false;
	}

	// Helper method to write config option to file with backup and restoration on failure
	private static void updateAndWriteOptionToFile ( File fileName, String property, String value  ) throws IOException {

		final String		METHOD = "writeOptionsToFile()";

		String oldContent = "";
		BufferedReader reader = null;
		FileWriter writer = null;
		
		Path source = Paths.get( fileName.getAbsolutePath() );
		Path target = Paths.get( fileName.getAbsolutePath() + ".bak" );
		// Edits go to the .bak copy, and the live file is replaced only after a test JVM accepts
		// them. A missing jvm.options makes this copy throw.
		Files.copy( source, target, StandardCopyOption.REPLACE_EXISTING );	
		
		try {
			reader = new BufferedReader( new FileReader( target.toFile() ) );
			String line = reader.readLine();

			while ( line != null ){
				oldContent = oldContent + line + System.lineSeparator();
				line = reader.readLine();
			}

			// property is a regex and ".*" stops at the line end, so each matching line is
			// rewritten from the option onward. Example: "-Xmx1g" becomes "-Xmx2g".
			// quoteReplacement keeps "$" and "\" in the value literal.
			String newContent = oldContent.replaceAll( property + ".*", Matcher.quoteReplacement( property + value ) );
			if ( ! newContent.contains( property ) ) {
				// A new option is appended with no trailing line separator.
				newContent = newContent + property + value;
			}

			writer = new FileWriter( target.toFile() );
			writer.write( newContent );

		}
		catch ( IOException ioe ) {
			 assert ( false );
			 Log.exception( CLAZZ, METHOD, ioe );
		}
		finally {
			try {
				reader.close();
				writer.close();
			}
			catch ( IOException ioe ) {
				Log.exception( CLAZZ, METHOD, ioe );
			}
		}
		
		boolean success = testRuntime( target.toFile() );

		if ( success ) {
			try {
				// The current file is saved as .orig before the tested copy is moved into place.
				Files.move( source, Paths.get( fileName.getAbsolutePath() + ".orig" ), StandardCopyOption.REPLACE_EXISTING );
				Files.move( target, source, StandardCopyOption.REPLACE_EXISTING );
				Log.info( CLAZZ, METHOD, "backup " + source + " to " + fileName.getAbsolutePath() + ".orig" );
			}
			catch ( IOException ioe ) {
				 assert ( false );
				 Log.exception( CLAZZ, METHOD, ioe );
			}
		}
		else {
			try {
				// keep the original options file and discard the rejected copy
				Files.deleteIfExists( target );
			}
			catch ( IOException ioe ) {
				 Log.exception( CLAZZ, METHOD, ioe );
			}
			// The live options file is left untouched when the test JVM rejects the change.
			throw new IllegalArgumentException( "The JVM option specified " + property + value + " could not be loaded." );  
		}

	}
	
	// starts a separate JVM with the options from the given file to check that they are accepted
	private static boolean testRuntime( File jvmOptionsFile ) {
		final String		METHOD = "testRuntime(File)";

		String envProps = "";
		long freeMemory = Runtime.getRuntime().freeMemory();
		Log.trace( CLAZZ, METHOD, "Free mem " + freeMemory );
		long totalMemory = Runtime.getRuntime().totalMemory();
		Log.trace( CLAZZ, METHOD, "totalmem " + totalMemory );

		BufferedReader reader = null;

		try { 
			reader = new BufferedReader( new FileReader( jvmOptionsFile ) );
			String line = reader.readLine();
			while ( line != null){
				// All lines are joined with spaces into one command line, which is why a value may
				// not contain whitespace.
				envProps = envProps + " " + line;
				line = reader.readLine();
			}

		} 
		catch ( IOException ioe ) {
			assert ( false );
			Log.exception( CLAZZ, METHOD, ioe );
		}
		finally {
			try {
				reader.close();
			}
			catch ( IOException ioe ) {
				Log.exception( CLAZZ, METHOD, ioe );
			}
		}

		if ( null != envProps && envProps != "" ) {		

			try { 
				// With "-version" the test JVM starts and exits at once; a rejected option gives a
				// non-zero exit code.
				String command = "java" + " " + envProps + " -version";

				Log.debug( CLAZZ, METHOD, "attempting command: " + command );

				// gc policy options are not tested on Mac
				if ( command.contains( "Xgcpolicy" ) && isMac() ) {

					return true;

				} else {

					Process p = Runtime.getRuntime().exec( command );
					try ( BufferedReader in = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
					BufferedReader err = new BufferedReader( new InputStreamReader( p.getErrorStream() ) ) ) {

					String line = "";
					String output = "";
					while ( ( line = in.readLine() ) != null )
					{
						output = output + System.lineSeparator() + line;
					}

					while ( ( line = err.readLine() ) != null ){
						output = output + System.lineSeparator() + line;
					}

					Log.debug( CLAZZ, METHOD, "out: " + output );

					int exitVal = p.waitFor();
					if ( exitVal != 0 ) {
						Log.error( CLAZZ, METHOD, "Command executed with return code " + exitVal + " and error: " + output );
						return false;
					}
					return true;
					} finally {
						p.destroy();
					}
				}    
			}
			catch ( IOException | InterruptedException e ) {
				assert ( false );
				Log.exception( CLAZZ, METHOD, e );
			} 
		}
		// A read or launch failure counts as rejection.
		return false;
	}

	/**
	 * This method removes a previously set option completely from the jvm.options file.  By implication, it also resets the JVM to the default value for that
	 * property as well.
	 * @param propToRemove - the String representation of the property to remove, including any designators.
	 */
	public static void removeOption( String propToRemove ) {
		final String		METHOD = "removeOption()";

		//guarding for an empty or null option
		if ( null != propToRemove && propToRemove != "" ) {

			try {
	
				String newContent = "";
				ArrayList<String> jvmPropArr = (ArrayList<String>) Files.readAllLines( Paths.get( javaOptionsFile.getAbsolutePath() ) );
				for ( String line: jvmPropArr ) {
					// Only lines equal to the whole string are dropped, so "-Xmx" does not remove
					// "-Xmx2g".
					if ( !line.equals( propToRemove ) ) {
						newContent = newContent + System.lineSeparator() + line;
					}
				}

				Path source = Paths.get( javaOptionsFile.getAbsolutePath() );
				Path target = Paths.get( javaOptionsFile.getAbsolutePath() + ".bak" );
				try {
					Files.copy( source, target, StandardCopyOption.REPLACE_EXISTING );
				}
				catch ( IOException ioe ) {
					 assert ( false );
					 Log.exception( CLAZZ, METHOD, ioe );
				}

				FileWriter writer = null;
				writer = new FileWriter( target.toFile() );
				writer.write( newContent );
				writer.flush();
				writer.close();

				boolean success = testRuntime( target.toFile() );
				if ( success ) {

					//backup orig file
					Files.move( source, Paths.get( javaOptionsFile.getAbsolutePath() + ".orig" ), StandardCopyOption.REPLACE_EXISTING );
					//install the new file
					Files.move( target, source );
				}
			}
			catch ( IOException ioe ) {
				Log.exception( CLAZZ, METHOD, ioe );
			}
		}
	}


	public static boolean isWindows() {
		return (OS.indexOf("win") >= 0);
	}

	public static boolean isMac() {
		return (OS.indexOf("mac") >= 0);
	}
	
	public static boolean isUnix() {
		return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0 );
	}




}
