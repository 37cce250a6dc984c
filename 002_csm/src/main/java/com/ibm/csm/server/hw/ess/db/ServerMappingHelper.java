package com.ibm.csm.server.hw.ess.db;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.DBUtility;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The helper class for various database operations required to support the Server Mapping table for CSM/HW
 */
public final class ServerMappingHelper extends SiteLocationHelper implements DBConstants
{
	/*
	 * Internal identifier
	 */
	private static final String CLASS = "ServerMappingHelper";
	
	@Override
	protected final String getHardwareMappingTableName()
	{
		// This matches the table name built inline by the methods below. They do not call this
		// method, so changing it alone leaves them on the same table.
		return new StringBuffer( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" ).toString();
	}
	
	/**
	 * Creates a server location with pre-configured cluster information in the <code>SERVERLOCATIONMAPPING</code> table.
	 * 
	 * @param db			The {@link DBCmdHandler}
	 * @param serverLoc		The {@link ServerLocationMapping} to create
	 * 
	 * @return	Whether the mapping was created successfully or not
	 */
	public static boolean createServerLocation( DBCmdHandler db, ServerLocationMapping serverLoc )
	{
		return createServerLocation( db, serverLoc, true );
	}
	
	/**
	 * Creates a server location with pre-configured cluster information in the <code>SERVERLOCATIONMAPPING</code> table.
	 * 
	 * @param db			The {@link DBCmdHandler}
	 * @param serverLoc		The {@link ServerLocationMapping} to create
	 * @param printExceptions	Whether exceptions should be printed
	 * 
	 * @return	Whether the mapping was created successfully or not
	 */
	public static boolean createServerLocation( DBCmdHandler db, ServerLocationMapping serverLoc, boolean printExceptions )
	{
		// The handler belongs to the caller, and these location-table writers never close it.
		try
		{
			StringBuffer insertSQL = new StringBuffer( "INSERT INTO " ).append( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" );
			insertSQL.append( " (" ).append( "SERVERLOCATION" ).append( ", " ).append( "USERNAME" ).append( ", " ).append( "PASSWORD" ).append( ", " ).append( "UNIQUENAME" )
			.append( ", " ).append( "NOTIFICATIONPORT" ).append( ", " ).append( "SERVERTYPE" ).append( "," );
			insertSQL.append( "  " ).append( "HOSTNAMECLUSTER0" ).append( ", " ).append( "PORTNUMBERCLUSTER0" ).append( ", " ).append( "USERNAMECLUSTER0" ).append( ", " ).append( "PASSWORDCLUSTER0" ).append( ", " );
			insertSQL.append( "  " ).append( "HOSTNAMECLUSTER1" ).append( ", " ).append( "PORTNUMBERCLUSTER1" ).append( ", " ).append( "USERNAMECLUSTER1" ).append( ", " ).append( "PASSWORDCLUSTER1" ).append( ", " ).append( "SITELOCATIONID" ).append( ") " );
			insertSQL.append( " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)" );// 15 inserts
	
			// The int array holds zero-based positions in this parameter array: 2, 9 and 13 are
			// PASSWORD, PASSWORDCLUSTER0 and PASSWORDCLUSTER1. Adding or reordering a column
			// shifts them, so keep the array in step with the parameter list. A null username,
			// password, unique name or cluster 1 host name is stored as the text "null", not as
			// SQL NULL.
			db.update( insertSQL.toString(), new Object[] { serverLoc.getServerLocation(), serverLoc.getUsername( ) != null ? serverLoc.getUsername( ) : "null", serverLoc.getPassword( ) != null ? serverLoc.getPassword( ) : "null", serverLoc.getUniqueName( ) != null ? serverLoc.getUniqueName( ) : "null",
					serverLoc.getNotificationPort( ), Integer.valueOf( serverLoc.getServerType( ) ), serverLoc.getHostnameCluster0( ), serverLoc.getPortNumberCluster0( ), serverLoc.getUsernameCluster0( ), serverLoc.getPasswordCluster0( ), serverLoc.getHostnameCluster1( ) != null ? serverLoc.getHostnameCluster1( ) : "null",
					serverLoc.getPortNumberCluster1( ), serverLoc.getUsernameCluster1( ), serverLoc.getPasswordCluster1( ), serverLoc.getSiteLocationID() }, new int[] { 2, 9, 13 } );
		}
		catch ( CSMDBException ex )
		{
			// With printExceptions false, the failure is logged only as a trace message. The
			// result is false either way.
			if ( printExceptions )
			{
				HWLog.log.exception( CLASS, "createServerLocation(ServerLocationMapping)", ex );
			}
			else
			{
				HWLog.log.trace( CLASS, "createServerLocation(ServerLocationMapping)", new StringBuffer( "Error creating server location: " ).append( ex.getMessage() ).toString() );
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Updates the information within the <code>SERVERLOCATIONMAPPING</code> table, with location specific information.
	 * 
	 * @param db			The {@link DBCmdHandler}
	 * @param serverLoc		The {@link ServerLocationMapping} to update
	 * 
	 * @return	Whether the mapping was updated successfully or not
	 */
	public static boolean updateServerLocation( DBCmdHandler db, ServerLocationMapping serverLoc )
	{
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" );
			updateSQL.append( " SET " ).append( "USERNAME" ).append( " = ?, " ).append( "PASSWORD" ).append( " = ?, " ).append( "UNIQUENAME" ).append( " = ?, " ).append( "NOTIFICATIONPORT" ).append( " = ?, " ).append( "SERVERTYPE" ).append( " = ?," );
			updateSQL.append( "  " ).append( "HOSTNAMECLUSTER0" ).append( " = ?, " ).append( "PORTNUMBERCLUSTER0" ).append( " = ?, " ).append( "USERNAMECLUSTER0" ).append( " = ?, " ).append( "PASSWORDCLUSTER0" ).append( " = ?, " );
			updateSQL.append( "  " ).append( "HOSTNAMECLUSTER1" ).append( " = ?, " ).append( "PORTNUMBERCLUSTER1" ).append( " = ?, " ).append( "USERNAMECLUSTER1" ).append( " = ?, " ).append( "PASSWORDCLUSTER1" ).append( " = ?, " ).append( "SITELOCATIONID" ).append( " = ? " );
			updateSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLoc.getServerLocation() ) ).append( "')" );
	
			// These are the same password columns as in the insert, each one lower (1, 8, 12),
			// because SERVERLOCATION is not a bound parameter here. It serves only as the row key
			// in the WHERE clause, so this method cannot change it.
			db.update( updateSQL.toString(), new Object[] { serverLoc.getUsername( ) != null ? serverLoc.getUsername( ) : "null", serverLoc.getPassword( ) != null ? serverLoc.getPassword( ) : "null", serverLoc.getUniqueName( ) != null ? serverLoc.getUniqueName( ) : "null", serverLoc.getNotificationPort( ), Integer.valueOf( serverLoc.getServerType( ) ), serverLoc.getHostnameCluster0( )
					, serverLoc.getPortNumberCluster0( ), serverLoc.getUsernameCluster0( ), serverLoc.getPasswordCluster0( ), serverLoc.getHostnameCluster1( ) != null ? serverLoc.getHostnameCluster1( ) : "null", serverLoc.getPortNumberCluster1( ), serverLoc.getUsernameCluster1( ), serverLoc.getPasswordCluster1( ), serverLoc.getSiteLocationID() }, new int[] { 1, 8, 12 } );
	
		}
		catch ( CSMDBException ex )
		{
			HWLog.log.exception( CLASS, "updateServerLocation(ServerLocationMapping)", ex );
			return false;
		}
		
		return true;
	}
	
	/**
	 * Updates the password information within the <code>SERVERLOCATIONMAPPING</code> table, with location specific information.
	 * 
	 * @param db			The {@link DBCmdHandler}
	 * @param serverLoc		The {@link ServerLocationMapping} to update
	 * 
	 * @return	Whether the mapping was updated successfully or not
	 */
	public static boolean updateServerLocationPassword( DBCmdHandler db, ServerLocationMapping serverLoc )
	{
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" );
			updateSQL.append( " SET " ).append( "PASSWORD" ).append( " = ? " );
			updateSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLoc.getServerLocation() ) ).append( "')" );
			
			// The only bound value is the password, so its position is 0.
			db.update( updateSQL.toString(), new Object[] { serverLoc.getPassword( ) != null ? serverLoc.getPassword( ) : "null" }, new int[] { 0 } );
		}
		catch ( CSMDBException ex )
		{
			HWLog.log.exception( CLASS, "updateServerLocationPassword(ServerLocationMapping)", ex );
			return false;
		}
		
		return true;
	}

	/**
	 * Removes the server location information from the table.
	 * 
	 * @param db				The {@link DBCmdHandler}
	 * @param serverLocation	The server location to remove
	 * 
	 * @return	Whether the mapping was removed successfully or not
	 */
	public static boolean removeServerLocation( DBCmdHandler db, String serverLocation )
	{
		try
		{
			StringBuffer deleteSQL = new StringBuffer( "DELETE FROM " ).append( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" );
			deleteSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" );

			db.update( deleteSQL.toString() );
		}
		catch ( Exception ex )
		{
			// This catches any Exception, so unchecked errors also turn into false here. The other
			// writers let them through.
			HWLog.log.exception( CLASS, "removeServerLocation(String)", ex );
			return false;
		}
		
		return true;
	}
	
	/**
	 * Obtains the server location based upon the server location name.
	 * 
	 * @param serverLocation	The server location name
	 * 
	 * @return		The {@link ServerLocationMapping} matching the name
	 */
	public static ServerLocationMapping getServerLocation( String serverLocation )
	{
		// The match ignores case, so several rows can qualify. The first row returned is used, and
		// no ORDER BY fixes which row that is. Returns null when nothing matches or when the query
		// failed.
		List<ServerLocationMapping> serverLocations = ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" ).toString() );
		
		if ( serverLocations.isEmpty() )
		{
			return null;
		}
		else
		{
			return  serverLocations.get( 0 );
		}
	}
	
	/**
	 * Obtains the specified server location based upon the server location name and server type.
	 * 
	 * @param serverLocation	The server location name
	 * @param serverType		The server type
	 * 
	 * @return		The specified {@link ServerLocationMapping}
	 */
	public static ServerLocationMapping getServerLocation( String serverLocation, short serverType )
	{
		List<ServerLocationMapping> serverLocations = ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "') AND " ).append( "SERVERTYPE" ).append( " = " ).append( serverType ).toString() );
		
		if ( serverLocations.isEmpty() )
		{
			return null;
		}
		else
		{
			return  serverLocations.get( 0 );
		}
	}
	
	/**
	 * Obtains the specified server location based upon the host name on cluster 0 and server type.
	 * 
	 * @param hostNameCluster0		The host name on cluster 0
	 * @param serverType			The server type
	 * 
	 * @return	The specified {@link ServerLocationMapping}
	 */
	public static ServerLocationMapping getServerLocationHostName0( String hostNameCluster0, short serverType )
	{
		// The same first-row rule applies. serverType is appended as an unquoted number.
		List<ServerLocationMapping> serverLocations = ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE lower(" ).append( "HOSTNAMECLUSTER0" ).append( ") = lower('" ).append( escapeSQL( hostNameCluster0 ) ).append( "') AND " ).append( "SERVERTYPE" ).append( " = " ).append( serverType ).toString() );
		
		if ( serverLocations.isEmpty() )
		{
			return null;
		}
		else
		{
			return  serverLocations.get( 0 );
		}
	}
	
	/**
	 * Obtains the specified server location based upon the host name on cluster 1 and server type.
	 * 
	 * @param hostNameCluster1		The host name on cluster 1
	 * @param serverType			The server type
	 * 
	 * @return	The specified {@link ServerLocationMapping}
	 */
	public static ServerLocationMapping getServerLocationHostName1( String hostNameCluster1, short serverType )
	{
		List<ServerLocationMapping> serverLocations = ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE lower(" ).append( "HOSTNAMECLUSTER1" ).append( ") = lower('" ).append( escapeSQL( hostNameCluster1 ) ).append( "') AND " ).append( "SERVERTYPE" ).append( " = " ).append( serverType ).toString() );
		
		if ( serverLocations.isEmpty() )
		{
			return null;
		}
		else
		{
			return  serverLocations.get( 0 );
		}
	}
	
	/**
	 * Obtains the defined server locations based upon the username and server type.
	 * 
	 * @param username			The username
	 * @param serverType		The server type
	 * 
	 * @return	The defined {@link List} of {@link ServerLocationMapping}s
	 */
	public static List<ServerLocationMapping> getServerLocWithUsername( String username, short serverType )
	{
		// Unlike the location and host name lookups, USERNAME is compared exactly, case included.
		return ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE " ).append( "USERNAME" ).append( " = '" ).append( escapeSQL( username ) ).append( "' AND " ).append( "SERVERTYPE" ).append( " = " ).append( serverType ).toString() );
	}
	
	/**
	 * Obtains the defined server locations based upon the notification port.
	 * 
	 * @param notificationPort	The notification port
	 * 
	 * @return	The defined {@link List} of {@link ServerLocationMapping}s
	 */
	public static List<ServerLocationMapping> getServerLocWithNotificationPort( int notificationPort )
	{
		return ServerMappingHelper.getServerLocations( new StringBuffer( "WHERE " ).append( "NOTIFICATIONPORT" ).append( " = " ).append( notificationPort ).toString() );
	}
	
	/**
	 * Obtains all the server locations within the database.
	 * 
	 * @return	The defined {@link List} of {@link ServerLocationMapping}s
	 */
	public static List<ServerLocationMapping> getAllServerLocations()
	{
		return ServerMappingHelper.getServerLocations( "" );
	}
	
	/**
	 * Obtains a list of server locations based upon the provided WHERE clause.
	 * @param whereClause	The WHERE clause to append to the SQL
	 * @return	The defined {@link List} of {@link ServerLocationMapping}s
	 */
	private static List<ServerLocationMapping> getServerLocations( String whereClause )
	{
		// Failures are logged and swallowed. The caller gets whatever rows were read before the
		// error, possibly none, and cannot tell that apart from no matches. An empty whereClause
		// returns every row.
		List<ServerLocationMapping> serverLocations = new ArrayList<ServerLocationMapping>();
		
		// Each call opens its own handler. The finally block closes the result set before the
		// handler.
		DBCmdHandler db = new DBCmdHandler();
		
		ResultSet rs = null;
		
		try
		{
			StringBuffer query = new StringBuffer( "SELECT * FROM " ).append( "ESSHWL" ).append( "." ).append( "SERVERLOCATIONMAPPING" );
			query.append( " " ).append( whereClause );
			
			rs = db.query( query.toString() );
			
			while ( rs.next() )
			{
				String hostnameCluster1 = rs.getString( "HOSTNAMECLUSTER1" );
				// This reverses the "null" text written by the insert and update, for this column
				// only. USERNAME, PASSWORD and UNIQUENAME stored that way come back as the
				// four-letter string, not as null. The test ignores case, so "NULL" also becomes
				// null.
				if( "null".equalsIgnoreCase( hostnameCluster1 ) )
				{
					HWLog.log.trace( CLASS, "getServerLocations()", "Single HMC - setting hostnameCluster1 to null" );
					hostnameCluster1 = null;
				}
				
				ServerLocationMapping slm = new ServerLocationMapping( 
						rs.getString( "SERVERLOCATION" ),
						rs.getString( "USERNAME" ),
						rs.getString( "PASSWORD" ),
						rs.getString( "UNIQUENAME" ),
						rs.getInt( "NOTIFICATIONPORT" ),
						rs.getShort( "SERVERTYPE" ),
						rs.getString( "HOSTNAMECLUSTER0" ),
						rs.getInt( "PORTNUMBERCLUSTER0" ),
						rs.getString( "USERNAMECLUSTER0" ),
						rs.getString( "PASSWORDCLUSTER0" ),
						hostnameCluster1,
						rs.getInt( "PORTNUMBERCLUSTER1" ),
						rs.getString( "USERNAMECLUSTER1" ),
						rs.getString( "PASSWORDCLUSTER1" ),
						rs.getInt( "SITELOCATIONID" ) );
						
				serverLocations.add( slm );
			}
		}
		catch ( Exception ex )
		{
			HWLog.log.exception( CLASS, "getServerLocations(String)", ex );
		}
		finally
		{
			try
			{
				if ( rs != null )
				{
					rs.close();
				}
			}
			catch ( SQLException ex )
			{
				HWLog.log.exception( CLASS, "getServerLocations(String)", ex );
			}
			
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "getServerLocations(String)", ex );
			}
		}
		
		return serverLocations;
	}
	
	/**
	 * Obtains the defined server location based upon the ESS name.
	 * 
	 * @param essName	The ESS name
	 * 
	 * @return	The defined {@link List} of {@link ESSServerMapping}s
	 */
	public static List<ESSServerMapping> getLocationFromESSName( String essName )
	{
		// ESSNAME is compared with case, while the server location lookups ignore case.
		return ServerMappingHelper.getESSServerMappings( new StringBuffer( "WHERE " ).append( "ESSNAME" ).append( " = '" ).append( escapeSQL( essName ) ).append( "'" ).toString() );
	}
	
	/**
	 * Obtains all the locations with PST enabled on them
	 * 
	 * @return	The defined {@link List} of {@link ESSServerMapping}s
	 */
	public static List<ESSServerMapping> getPSTEnabledLocations()
	{
		return ServerMappingHelper.getESSServerMappings( new StringBuffer( "WHERE " ).append( "PST" ).append( " = 1" ).toString() );
	}
	
	/**
	 * Obtains all of the {@link ESSServerMapping}s for the provided server location.
	 * 
	 * @param serverLocation	The server location name or <code>null</code> to obtain all
	 * 
	 * @return	The defined {@link List} of {@link ESSServerMapping}s
	 */
	public static List<ESSServerMapping> getAllESSServerMappings( String  serverLocation )
	{
		// A null location selects every mapping.
		if ( serverLocation == null )
		{
			return ServerMappingHelper.getESSServerMappings( "" );
		}
		else
		{
			return ServerMappingHelper.getESSServerMappings( new StringBuffer( "WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" ).toString() );
		}
	}
	
	/**
	 * Obtains all of the {@link ESSServerMapping}s for the provided server location.
	 * 
	 * @param serverLocation	The partial server location name to search on
	 * 
	 * @return	The defined {@link List} of {@link ESSServerMapping}s
	 */
	public static List<ESSServerMapping> getAllESSServerMappingsLike( String  serverLocation )
	{
		// This is a case-insensitive prefix match: "ab" matches "ABC" and "abd". Only quotes are
		// doubled, so % and _ in the value still act as LIKE wildcards.
		return ServerMappingHelper.getESSServerMappings( new StringBuffer( "WHERE lower(" ).append( "SERVERLOCATION" ).append( ") like lower('" ).append( escapeSQL( serverLocation ) ).append( "%')" ).toString() );
	}
	
	/**
	 * Obtains a list of {@link ESSServerMapping}s based upon the provided WHERE clause.
	 * @param whereClause	The WHERE clause to append to the SQL
	 * @return	The defined {@link List} of {@link ESSServerMapping}s
	 */
	private static List<ESSServerMapping> getESSServerMappings( String whereClause )
	{
		// Same contract as getServerLocations: errors give a partial or empty list, and an empty
		// clause gives every row.
		List<ESSServerMapping> serverMappings = new ArrayList<ESSServerMapping>();

		DBCmdHandler db = new DBCmdHandler();
		
		ResultSet rs = null;
		
		try
		{
			StringBuffer query = new StringBuffer( "SELECT * FROM " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			query.append( " " ).append( whereClause );
			
			rs = db.query( query.toString() );
			
			while ( rs.next() )
			{
				// wasNull reports on the last column read, so this getBoolean must stay directly
				// before it. A SQL NULL reads as false and is told apart from a stored false only
				// by this flag.
				boolean isExportableConfigSupported = rs.getBoolean( "EXPORTABLECONFIG" );
				boolean isExportableConfigKnown = !( rs.wasNull() );
				
				// ESSINFORMATION is turned back into an object and cast to String[]. If a row
				// holds any other type, the cast throws and the loop ends in the catch below,
				// returning only the rows read so far.
				ESSServerMapping slm = new ESSServerMapping(
						rs.getString( "ESSNAME" ),
						rs.getString( "SERVERLOCATION" ),
						(String[])DBUtility.blobToObject( rs.getBlob( "ESSINFORMATION" ) ),
						rs.getString( "MANUFACTURER" ),
						rs.getString( "MANUFACTUREPLANT" ),
						isAddedToPST( rs.getInt( "PST" ) ),
						isExportableConfigKnown,
						isExportableConfigSupported );
						
				serverMappings.add( slm );
			}
		}
		catch ( Exception ex )
		{
			HWLog.log.exception( CLASS, "getESSServerMappings(String)", ex );
		}
		finally
		{
			try
			{
				if ( rs != null )
				{
					rs.close();
				}
			}
			catch ( SQLException ex )
			{
				HWLog.log.exception( CLASS, "getESSServerMappings(String)", ex );
			}
			
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "getESSServerMappings(String)", ex );
			}
		}
		
		return serverMappings;
	}
	
	/**
	 * Removes all of the {@link ESSServerMapping}s for the provided server location.
	 * @param serverLocation	The serverLocation name
	 * 
	 * @return	Whether the ESS server mappings were removed
	 */
	public static boolean removeAllESSServerMappings( String serverLocation )
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try
        {
			StringBuffer removeSQL = new StringBuffer( "DELETE FROM " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			removeSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" );

			db.update( removeSQL.toString() );
        }
        catch ( CSMDBException ex )
        {
        	HWLog.log.exception( CLASS, "removeAllESSServerMappings(String)", ex );
        	
        	return false;
        }
        finally
        {
        	try
			{
        		db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "removeAllESSServerMappings(String)", ex );
			}
		}
		
		return true;
	}
	
	/**
	 * Adds a connection for the specified ESS name and server location, with the ESS signature.
	 * 
	 * @param essName           The ESS Name
	 * @param serverLocation    The server location
	 * @param essInformation    The CSM/HW formatted ESS signature
	 * @param manufacturePlant  The manufacture plant, null if unknown
	 * @param manufacturer      The manufacturer, stored with a known manufacture plant
	 * 
	 * @return	Whether the connections were added
	 */
	public static boolean addESSToLocation( String essName, String serverLocation, String[] essInformation, String manufacturePlant, String manufacturer )
	{
		final String METHOD = "addESSToLocation";
		
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			// With autocommit off, the check and the insert end together in one commit or rollback
			// on this handler.
			db.setAutoCommit( false );

			// CHECK FOR DUPLICATE ENTRIES
			
			ResultSet res = db.query( "SELECT * FROM ESSHWL.ESSSERVERMAPPING WHERE ESSNAME = ? AND SERVERLOCATION = ?", new Object[] { essName, serverLocation } );

			// The row exists, so the update goes through updateESSLocation, which uses a separate
			// DBCmdHandler instance. The commit here applies only to this handler.
			if ( res.next() )
			{
				// ENTRY ALREADY EXISTS, UPDATE IT INSTEAD

				boolean outcome = updateESSLocation( essName, serverLocation, essInformation, manufacturePlant, manufacturer );
				
				db.commit();
				
				return outcome;

			}
			else
			{
				// Without a plant, the column is left out of the insert, so the table's default
				// applies.
				if ( manufacturePlant == null )
				{
					// NO KNOWN MANUFACTURE PLANT

					StringBuffer insertSQL = new StringBuffer( "INSERT INTO " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
					insertSQL.append( " (" ).append( "ESSNAME" ).append( ", " ).append( "SERVERLOCATION" ).append( ", " ).append( "ESSINFORMATION" ).append( ") VALUES (?, ?, ?)" );

					db.update( insertSQL.toString(), new Object[] { essName, serverLocation, essInformation } );

				}
				else
				{
					// SPECIFY THE KNOWN MANUFACTURE PLANT

					StringBuffer insertSQL = new StringBuffer( "INSERT INTO " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
					insertSQL.append( " (" ).append( "ESSNAME" ).append( ", " ).append( "SERVERLOCATION" ).append( ", " ).append( "ESSINFORMATION" ).append( ", " ).append( "MANUFACTUREPLANT" ).append( ", " ).append( "MANUFACTURER" ).append( ") VALUES (?, ?, ?, ?, ?)" );

					db.update( insertSQL.toString(), new Object[] { essName, serverLocation, essInformation, manufacturePlant, manufacturer } );
				}
			}
			
			db.commit();
		}
		catch ( CSMDBException ex )
		{
			// A key clash on insert, despite the check above, is treated as an existing row: the
			// insert is rolled back and the update's result is returned. DuplicateKeyException
			// must be tested here, before the general CSMDBException branch.
			if ( ex instanceof DuplicateKeyException )
			{
				try
				{
					db.rollback();
				}
				catch ( CSMDBException e )
				{
					HWLog.log.exception( CLASS, METHOD, e );
				}
				
				// ENTRY ALREADY EXISTS, UPDATE IT INSTEAD
				
				boolean res = updateESSLocation( essName, serverLocation, essInformation, manufacturePlant, manufacturer );
				try
				{
					db.commit();
				}
				catch ( CSMDBException e )
				{
					HWLog.log.exception( CLASS, METHOD, e );
				}
				
				return res;
			}
			else
			{
				try
				{
					db.rollback();
				}
				catch ( CSMDBException e )
				{
					HWLog.log.exception( CLASS, METHOD, e );
				}
				
				HWLog.log.exception( CLASS, "addESSToLocation(String,String,String[])", ex );
				
				return false;
			}
		}
		catch ( Throwable t )
		{
			// Anything that is not a CSMDBException, such as a SQLException from res.next(), is
			// rolled back and rethrown unchecked. Callers then see an exception rather than false.
			// The finally block still closes the handler.
			HWLog.log.exception( CLASS, METHOD, t );
			try
			{
				db.rollback();
			}
			catch ( CSMDBException e )
			{
				HWLog.log.exception( CLASS, METHOD, e );
			}
			throw new RuntimeException( t );
		}
		finally
		{
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "addESSToLocation(String,String,String[])", ex );
			}
		}
		
		// Reached only after the insert path commits.
		return true;
	}
	
	/**
	 * Updates the ESS location information.
	 * 
	 * @param essName           The ESS Name
	 * @param serverLocation    The server location
	 * @param essInformation    The CSM/HW formatted ESS signature
	 * @param manufacturePlant  The manufacture plant, null if unknown
	 * @param manufacturer      The manufacturer, stored with a known manufacture plant
	 * 
	 * @return	Whether the connections were updated
	 */
	public static boolean updateESSLocation( String essName, String serverLocation, String[] essInformation, String manufacturePlant, String manufacturer )
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			updateSQL.append( " SET " ).append( "ESSINFORMATION" ).append( " = ? " );

			if ( manufacturePlant != null )
			{
				updateSQL.append( " , " ).append( "MANUFACTUREPLANT" ).append( " = ? " ).append( " , " ).append( "MANUFACTURER" ).append( " = ? " );
			}

			updateSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" );
			updateSQL.append( " AND " ).append( "ESSNAME" ).append( " = ?" );

			// The bound values must match the placeholders in order. Without a plant, the
			// MANUFACTUREPLANT and MANUFACTURER placeholders are never appended, so both are dropped
			// from the array. The stored values are then left as they were rather than cleared.
			Object[] inserts = new Object[] { essInformation, manufacturePlant, manufacturer, essName };
			if ( manufacturePlant == null )
			{
				inserts = new Object[] { essInformation, essName };
			}
			
			db.update( updateSQL.toString(), inserts );
		}
		catch ( CSMDBException ex )
		{
			HWLog.log.exception( CLASS, "updateESSLocation(String,String,String[])", ex );
			
			return false;
		}
		finally
		{
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "updateESSLocation(String,String,String[])", ex );
			}
		}
		
		return true;
	}

	/**
	 * Enables the PST Copier for the specified server location
	 * 
	 * @param serverLocation	The name of the server location
	 * 
	 * @return	Whether the PSTCopier was enabled
	 */
	public static boolean enablePSTCopier( String serverLocation )
	{
		return updatePST( true, serverLocation );
	}
    
    /**
     * Disables the PST Copier for the specified server location
     * 
     * @param serverLocation	The name of the server location
     * 
     * @return	Whether the PSTCopier was disabled
     */
    public static boolean disablePSTCopier( String serverLocation )
    {
    	return updatePST( false, serverLocation );
    }

    /**
     * Sets that particular ESS as not being configured for exporting any ESS configuration information externally.
     * 
     * @param essName The ESS for which we're disabling external configuration exports for
     * 
     * @return {@code true} if the update was successful, {@code false} on any error.
     */
	public static boolean setUnsupportedExportConfiguration( String essName )
	{
		return updateSupportedExportConfiguration( essName, false );
	}

    /**
     * Restores the ability for external configuration to be used for the specified ESS.
     * 
     * @param essName The ESS for which we're adding external configuration exports for
     * 
     * @return {@code true} if the update was successful, {@code false} on any error.
     */
	public static boolean setSupportedExportConfiguration( String essName )
	{
		return updateSupportedExportConfiguration( essName, true );
	}

	/**
	 * Updates the <code>EXPORTABLECONFIG</code> column of the {@link ESSServerMapping},
	 * for the given <code>essName</code>
	 * 
	 * @param essName		The ESS name
	 * @param supported		Whether exporting the configuration is supported
	 * 
	 * @return {@code true} if the update was successful, {@code false} on any error.
	 */
	private static boolean updateSupportedExportConfiguration( String essName, boolean supported )
	{
		final String METHOD = "updateSupportedExportConfiguration";
		
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			updateSQL.append( " SET " ).append( "EXPORTABLECONFIG" );
			// The flag is written as a SQL boolean literal, while PST uses 1 and 0.
			updateSQL.append( " = " ).append( supported ? "TRUE" : "FALSE" );
			updateSQL.append( " WHERE " ).append( "ESSNAME" ).append( " = '" ).append( escapeSQL( essName ) ).append( "'" );
			
			db.update( updateSQL.toString() );
		}
		catch ( CSMDBException ex )
		{
			HWLog.log.exception( CLASS, METHOD, ex );
			return false;
		}
		finally
		{
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, METHOD, ex );
			}
		}
		
		return true;
	}

	private static boolean updatePST( boolean pstEnabled, String serverLocation )
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			// This sets the flag on every ESS row at the location, matched ignoring case.
			// isAddedToPST treats only 1 as enabled.
			updateSQL.append( " SET " ).append( "PST" ).append( " = " ).append( pstEnabled ? "1" : "0" );
			updateSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" );

			db.update( updateSQL.toString() );
		}
		catch ( CSMDBException ex )
		{
			HWLog.log.exception( CLASS, "updatePSTEnabled(String,String)", ex );
			
			return false;
		}
		finally
		{
			try
			{
				db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "updatePSTEnabled(String,String)", ex );
			}
		}
		
		return true;
	}
	
	/**
	 * Removes the connection for the specified ESS name.
	 * 
	 * @param essName			The ESS Name
	 * @param serverLocation	The server location
	 * 
	 * @return	Whether the connections were removed
	 */
	public static boolean removeESSFromLocation( String essName, String serverLocation )
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			StringBuffer removeSQL = new StringBuffer( "DELETE FROM " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			removeSQL.append( " WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( serverLocation ) ).append( "')" );
			removeSQL.append( " AND " ).append( "ESSNAME" ).append( " = '" ).append( escapeSQL( essName ) ).append( "'" );

			db.update( removeSQL.toString() );
        }
        catch ( CSMDBException ex )
        {
        	HWLog.log.exception( CLASS, "removeESSFromLocation(String,String)", ex );
        	
        	return false;
        }
        finally
        {
        	try
			{
        		db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "removeESSFromLocation(String,String)", ex );
			}
		}
		
		return true;
	}
	
	public static boolean updateEssMappingServerLocation( String oldServerLocation, String newServerLocation )
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try
		{
			StringBuffer updateSQL = new StringBuffer( "UPDATE " ).append( "ESSHWL" ).append( "." ).append( "ESSSERVERMAPPING" );
			// This renames only ESSSERVERMAPPING rows; SERVERLOCATIONMAPPING is untouched. The old
			// name is matched ignoring case, and the new name is bound exactly as given.
			updateSQL.append( " SET " ).append( "SERVERLOCATION" ).append( " = ? WHERE lower(" ).append( "SERVERLOCATION" ).append( ") = lower('" ).append( escapeSQL( oldServerLocation ) ).append( "')" );
			db.update( updateSQL.toString(), new Object[] { newServerLocation } );
        }
        catch ( CSMDBException ex )
        {
        	HWLog.log.exception( CLASS, "updateEssMappingServerLocation()", ex );
        	
        	return false;
        }
        finally
        {
        	try
			{
        		db.close();
			}
			catch ( CSMDBException ex )
			{
				HWLog.log.exception( CLASS, "updateEssMappingServerLocation()", ex );
			}
		}
		
		return true;
	}
	
	/**
	 * Converts database value provided to a boolean value
	 * 
	 * @return {@code true} if the int value provided was a {@code 1}, or {@code false} any other number
	 */
	private static boolean isAddedToPST( int PST )
	{
		// Any value except 1 means not added. That includes 0 and SQL NULL, which getInt reads as
		// 0.
		if ( PST == 1 )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Doubles single quotes so the value can be placed safely inside a quoted SQL literal.
	 * 
	 * @param value		The value to escape, may be <code>null</code>
	 * 
	 * @return	The escaped value, or <code>null</code> if the value was <code>null</code>
	 */
	private static String escapeSQL( String value )
	{
		// When a null result is appended to a StringBuffer it becomes the text "null". A null
		// argument therefore matches the literal "null" that the writers above store.
		return value == null ? null : value.replace( "'", "''" );
	}
}
