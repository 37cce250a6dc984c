package com.ibm.csm.server.hw.svc.db;

import com.ibm.csm.server.db.DBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.DuplicateKeyException;
import com.ibm.csm.server.hw.db.SiteLocationHelper;
import com.ibm.svc.cli.api.AuthType;
import com.ibm.csm.server.log.HWLog;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The class is used to connect to the database to place/update/remove
 * {@code ServerLocationMapping}s
 */
public final class ServerMappingHelper extends SiteLocationHelper implements DBConstants
{	
	/**
	 * Every other method here writes the same schema and table names as literals. Changing this
	 * override does not redirect them.
	 */
	@Override
	protected final String getHardwareMappingTableName() 
	{
		StringBuffer tableName = new StringBuffer("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
		return tableName.toString();
	}

	/**
	 * Escapes single quotes in a value placed inside a quoted SQL literal
	 * @param value the value to escape, may be null
	 * @return the escaped value, or null if the value was null
	 */
	private static String escapeQuotes(String value)
	{
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Creates a {@code ServerLocationMapping} object in the database
	 * @param db the db connector
	 * @param serverLoc the ServerLocationMapping to create
	 * @return true if the object was created, false otherwise
	 */
	public synchronized static boolean createServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc) 
	{
		boolean flag = false;
		
		try 
		{
			StringBuffer inserBuff = new StringBuffer("INSERT INTO ");
			
			inserBuff.append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
			inserBuff.append(" (SERVERLOCATION, USERNAME, CLIUSERNAME, PASSWORD, AUTHTYPE, UNIQUENAME, NOTIFICATIONPORT, SITELOCATIONID, SVCTYPE) ");
			inserBuff.append(" VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)");

			String serverLocationCreateQuery = inserBuff.toString();

			// Index 3 is PASSWORD in this parameter order, counting from zero. Move it along with
			// the column list.
			db.update(serverLocationCreateQuery, new Object[] {
				serverLoc.getServerLocation(),
				serverLoc.getUsername(),
				serverLoc.getCLIUsername(),
				serverLoc.getPassword(),
				(serverLoc.getAuthType() != null ? serverLoc.getAuthType().toString() : AuthType.UNKNOWN.toString()),
				serverLoc.getUniqueName(),
				new Integer(serverLoc.getNotificationPort()),
				new Integer(serverLoc.getSiteLocationID()),
				serverLoc.getSVCType()
			}, new int[] {3});

			flag = true;
		} 
		catch(CSMDBException e) 
		{
			HWLog.log.exception("ServerMappingHelper", "createServerLocation(ServerLocationMapping)", e);
		}
		return flag;
	}

	/**
	 * Updates an existing ServerLocationMapping
	 * @param db the db connector
	 * @param serverLoc the object to update
	 * @return true if the object was updated, false otherwise
	 */
	public synchronized static boolean updateServerLocation(DBCmdHandler db, ServerLocationMapping serverLoc) 
	{
		boolean flag = false;
		
		try 
		{
			StringBuffer updateSQL = new StringBuffer("UPDATE ");
			updateSQL.append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
			updateSQL.append(" SET ");
			updateSQL.append("USERNAME = ?, " + "CLIUSERNAME = ?, " + "PASSWORD = ?," + " AUTHTYPE = ?," + " UNIQUENAME = ?,"
			        + " NOTIFICATIONPORT = ?," + " SITELOCATIONID = ?," + " SVCTYPE = ? ");

			StringBuffer whereBuff = new StringBuffer(" WHERE lower(");
			whereBuff.append("SERVERLOCATION").append(")");
			// The location is matched case-insensitively and quotes are doubled, so O'Brien
			// becomes O''Brien inside the literal. A null location becomes the text "null" through
			// StringBuffer.append.
			whereBuff.append(" = lower('").append(escapeQuotes(serverLoc.getServerLocation())).append("')");
			updateSQL.append(whereBuff);

			String serverLocationUpdateQuery = updateSQL.toString();

            // Null text fields are stored as the four-letter string "null", not SQL NULL, and a
            // null auth type is stored as UNKNOWN. Readers get these strings back unchanged.
            Object[] objArray = {(serverLoc.getUsername() != null ? serverLoc.getUsername() : "null"),
                    (serverLoc.getCLIUsername() != null ? serverLoc.getCLIUsername() : "null"),
                    (serverLoc.getPassword() != null ? serverLoc.getPassword() : "null"),
                    (serverLoc.getAuthType() != null ? serverLoc.getAuthType().toString() : AuthType.UNKNOWN.toString()),
                    (serverLoc.getUniqueName() != null? serverLoc.getUniqueName() : "null"),
                    new Integer(serverLoc.getNotificationPort()),
                    new Integer(serverLoc.getSiteLocationID()),
                    (serverLoc.getSVCType() != null? serverLoc.getSVCType() : "null" )};

            // Index 2 is PASSWORD in this parameter order, counting from zero, the same column
            // that index 3 names in createServerLocation. Keep the index in step if the SET list
            // is reordered. The row count is not checked, so true is returned even when no row
            // matched.
            db.update(serverLocationUpdateQuery, objArray, new int[] {2});

			flag = true;
		} 
		catch(CSMDBException e) 
		{
			HWLog.log.exception("ServerMappingHelper", "updateServerLocation(ServerLocationMapping)", e);
		}
		return flag;
	}

	/**
	 * Gets the server locations in the database
	 * @param where the where clause to filter the locations with
	 * @return a list of {@code ServerLocationMapping}s
	 */
	private synchronized static List<ServerLocationMapping> getServerLocations(String where) 
	{
		List<ServerLocationMapping> serverLocations = new ArrayList<ServerLocationMapping>();

		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try 
		{
			StringBuffer query = new StringBuffer("SELECT * FROM ");
			query.append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
			query.append(" ").append(where);
			// Rows are sorted by SVCTYPE descending, so getServerLocation picks the match with the
			// highest SVCTYPE when several rows differ only in case.
			query.append(" ORDER BY SVCTYPE DESC");

			String serverLocationQuery = query.toString();

			rs = db.query(serverLocationQuery);
			while (rs.next()) 
			{
				String serverAddress = rs.getString("SERVERLOCATION");
				String userName = rs.getString("USERNAME");
				String cliUserName = rs.getString("CLIUSERNAME");
				String password = rs.getString("PASSWORD");
				AuthType at = AuthType.UNKNOWN;
				try 
				{
					String str = rs.getString("AUTHTYPE");
					HWLog.log.debug(ServerMappingHelper.class.getName(), "getServerLocations(String)", "AuthType from db = " + str);
					// A null or unrecognised AUTHTYPE throws here and leaves the mapping as
					// UNKNOWN, so one bad value does not drop the row.
					at = AuthType.valueOf(str);
				}
				catch (Exception ex) 
				{
					HWLog.log.exception(ServerMappingHelper.class.getName(), "getServerLocations", ex);
				}

				String uniqueName = rs.getString("UNIQUENAME");
				// getInt returns 0 for SQL NULL, so a missing port or site ID reads as 0.
				int notificationPort = rs.getInt("NOTIFICATIONPORT");
				int siteLocationID = rs.getInt("SITELOCATIONID");
				String svcType = rs.getString("SVCTYPE");
				ServerLocationMapping slm = new ServerLocationMapping(serverAddress, userName, cliUserName, password, at, uniqueName,
				        notificationPort, siteLocationID, svcType);
				serverLocations.add(slm);
			}
		}
		catch (Exception e) 
		{
			HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", e);
		}
		finally 
		{
			try 
			{
				if (rs != null)
					rs.close();
			} 
			catch (SQLException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", ex);
			}

			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "getServerLocations(String)", ex);
			}
		}

		return serverLocations;
	}

	/**
	 * Provides all ServerLocationMappings
	 * @return a collection of ServerLocationMappings
	 */
	public synchronized static Collection<ServerLocationMapping> getAllServerLocations() 
	{
		return getServerLocations("");
	}

	/**
	 * Returns a list of server locations with the given notification port
	 * @param np the notification port to use
	 * @return a list of ServerLocationMappings
	 */
	public synchronized static List getServerLocWithNotificationPort(int np) 
	{
		// Query the DB and return a list of servers with the same notification port
		StringBuffer whereSQL = new StringBuffer("WHERE ");

		// The port is an int, so it is appended without quotes.
		whereSQL.append("NOTIFICATIONPORT").append(" = ").append(np);
		return getServerLocations(whereSQL.toString());
	}

	/**
	 * Returns the server locations with the given name
	 * @param name the name of the server
	 * @return a ServerLocationMapping
	 */
	public synchronized static ServerLocationMapping getServerLocation(String name) 
	{
		StringBuffer whereSQL = new StringBuffer("WHERE lower(");
		whereSQL.append("SERVERLOCATION").append(")").append(" = lower('").append(escapeQuotes(name)).append("')");

		List serverLocations = getServerLocations(whereSQL.toString());

		// null means no match or a failed query, since getServerLocations returns an empty list in
		// both cases.
		if (serverLocations.size() == 0) 
		{
			return null;
		}
		return (ServerLocationMapping) serverLocations.get(0);
	}

	/**
	 * Removes the server location mapping from the db
	 * @param serverLocation the name to use to remove the mapping
	 * @return true if the mapping was removed, false otherwise
	 */
	public synchronized static boolean removeServerLocation(String serverLocation) 
	{
		DBCmdHandler db = new DBCmdHandler();

		try 
		{
			StringBuffer deleteSQL = new StringBuffer("DELETE FROM ");
			deleteSQL.append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
			deleteSQL.append(" WHERE lower(").append("SERVERLOCATION").append(") = lower('").append(escapeQuotes(serverLocation)).
					append("')");

			String serverLocationDeleteQuery = deleteSQL.toString();

			db.update(serverLocationDeleteQuery);
			return true;
		}
		catch (Exception e) 
		{
			HWLog.log.exception("ServerMappingHelper", "removeServerLocation(String)", e);
		}
		finally 
		{
			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "removeServerLocation(String)", ex);
			}
		}
		return false;
	}

	/**
	 * Updates the unique name for a location
	 * @param location the server location to use
	 * @param uniqueName the new unique name
	 * @return true if the unique name was updated, false otherwise
	 */
	public synchronized static boolean updateUniqueNameForLocation(String location, String uniqueName) 
	{
		DBCmdHandler db = new DBCmdHandler();

		try 
		{
			StringBuffer updateSQL = new StringBuffer("UPDATE ");
			updateSQL.append("SVCHWL").append(".").append("LSSERVERLOCATIONMAPPING");
			updateSQL.append(" SET ").append("UNIQUENAME").append(" = ");
			updateSQL.append("'").append(escapeQuotes(uniqueName)).append("'");
			updateSQL.append(" WHERE lower(").append("SERVERLOCATION").append(") = lower('").append(escapeQuotes(location)).append("')");

			String serverLocationUpdateQuery = updateSQL.toString();

			db.update(serverLocationUpdateQuery);

			return true;
		} 
		catch (Exception e) 
		{
			HWLog.log.exception("ServerMappingHelper", "updateUniqueNameForLocation(String,String)", e);
		}
		finally 
		{
			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "updateUniqueNameForLocation(String,String)", ex);
			}
		}
		return false;
	}

	/**
	 * Gets the server locations associated with a given cluster name
	 * @param cn the cluster name to use for search
	 * @return a List of {@code ClusterServerMapping}s
	 */
	public synchronized static List<ClusterServerMapping> getLocationFromClusterName(String cn) 
	{
		StringBuffer whereSQL = new StringBuffer("WHERE lower(");
		whereSQL.append("CLUSTERNAME").append(")").append(" = lower('").append(escapeQuotes(cn)).append("')");

		return getClusterServerMappings(whereSQL.toString());
	}

	/**
	 * Gets the cluster names associated with a given location
	 * @param location the location to use for search
	 * @return a List of {@code ClusterServerMapping}s
	 */
	public synchronized static List<ClusterServerMapping> getClustersFromServerLocation(String location) 
	{
		StringBuffer whereSQL = new StringBuffer("WHERE lower(");
		whereSQL.append("SERVERLOCATION").append(")").append(" = lower('").append(escapeQuotes(location)).append("')");

		return getClusterServerMappings(whereSQL.toString());
	}

	private synchronized static List<ClusterServerMapping> getClusterServerMappings(String where) 
	{
		List<ClusterServerMapping> serverMappings = new ArrayList<ClusterServerMapping>();

		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try 
		{
			StringBuffer query = new StringBuffer("SELECT * FROM ");
			query.append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING");
			query.append(" ").append(where);

			String query1 = query.toString();

			rs = db.query(query1);
			while (rs.next()) 
			{
				ClusterServerMapping slm = new ClusterServerMapping(rs.getString("CLUSTERNAME"), rs.getString("SERVERLOCATION"));
				serverMappings.add(slm);
			}
		}
		catch (Exception e) 
		{
			HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", e);
		}
		finally 
		{
			try 
			{
				if (rs != null)
					rs.close();
			} 
			catch (SQLException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", ex);
			}

			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "getClusterServerMappings(String)", ex);
			}
		}

		return serverMappings;
	}

	/**
	 * Removes all the cluster server mappings for a given server location
	 * @param sl the server location to use for removal
	 * @return true if the removal was successful, false otherwise
	 */
	public synchronized static boolean removeAllClusterServerMappings(String sl) 
	{
		// The null check keeps the text "null" out of the match, which would otherwise compare
		// against a location named "null".
		if (sl == null) 
		{
			return false;
		}
		
		StringBuffer whereSQL = new StringBuffer(" WHERE lower(");
		whereSQL.append("SERVERLOCATION").append(")").append(" = lower('").append(escapeQuotes(sl)).append("')");
		return _removeAllClusterServerMappings(whereSQL.toString());
	}

	/**
	 * Deletes the cluster server mappings matching the given where clause
	 * @param where the where clause selecting the mappings to delete
	 * @return true if the removal was successful, false otherwise
	 */
	private synchronized static boolean _removeAllClusterServerMappings(String where) 
	{
		DBCmdHandler db = new DBCmdHandler();
		try 
		{
			StringBuffer removeSQL = new StringBuffer("DELETE FROM ");
			removeSQL.append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING");
			removeSQL.append(" ").append(where);
			
			db.update(removeSQL.toString());
		}
		catch (CSMDBException e) 
		{
			HWLog.log.exception("ServerMappingHelper", "_removeAllClusterServerMappings(String)", e);
			return false;
		}
		finally 
		{
			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "_removeAllClusterServerMappings(String)", ex);
			}
		}

		return true;
	}

	/**
	 * Adds a cluster association to the given server location
	 * @param cn the cluster name to add
	 * @param sl the server location to add the cluster to
	 * @return true if the cluster was added or already present, false otherwise
	 */
	public synchronized static boolean addClusterToLocation(String cn, String sl) 
	{
		DBCmdHandler db = new DBCmdHandler();
		
		try 
		{
			StringBuffer insertSQL = new StringBuffer("INSERT INTO ");
			insertSQL.append("SVCHWL").append(".").append("CLUSTERSERVERMAPPING");
			insertSQL.append(" (CLUSTERNAME, SERVERLOCATION) VALUES (?, ?)");

			String insertQuery = insertSQL.toString();

			db.update(insertQuery, new Object[] {cn, sl});

			return true;
		}
		catch(CSMDBException e) 
		{
			// an already existing mapping counts as success
			if (!(e instanceof DuplicateKeyException)) 
			{
				HWLog.log.exception("ServerMappingHelper", "addClusterToLocation(String,String)", e);
				return false;
			}
		}
		finally 
		{
			try 
			{
				db.close();
			} 
			catch (CSMDBException ex) 
			{
				HWLog.log.exception("ServerMappingHelper", "addClusterToLocation(String,String)", ex);
			}
		}
		return true;
	}

	/**
	 * Removes a given cluster from the list of clusters associated with a location
	 * @param cn the cluster name to remove
	 * @param sl the server location to remove the cluster from
	 * @return true if the cluster was removed, false otherwise
	 */
	public synchronized static boolean removeClusterFromLocation(String cn, String sl) 
	{
		if (sl == null || cn == null)
			return false;

		// SERVERLOCATION is matched case-insensitively, but CLUSTERNAME is compared exactly as
		// stored.
		StringBuffer whereSQL = new StringBuffer(" WHERE lower(");
		whereSQL.append("SERVERLOCATION").append(")").append(" = lower('").append(escapeQuotes(sl)).append("')");
		whereSQL.append(" AND ").append("CLUSTERNAME").append(" = ").append("'").append(escapeQuotes(cn)).append("'");

		return _removeAllClusterServerMappings(whereSQL.toString());
	}

}
