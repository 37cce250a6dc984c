/*
 * Reads and deletes session-related rows in the REPMGR tables. The instance methods delete
 * copysets, pairs, points, drivers and site locations for a session by handing parameterized SQL
 * to the inherited update. The static finders each create and own a DBCmdHandler to read property
 * values and session rows. Every finder builds its SELECT, logs it at trace level, queries, reads
 * at most the first row, and then closes the ResultSet before the handler in finally. Finders
 * never throw checked database errors: they log them and return null, or whatever sessions were
 * read before the failure.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.util.EncodingUtils;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

public class SessionDBCmdHandler extends DBCmdHandler
{
	/**
	 * Bind values are listed in the same order as the ? placeholders; every delete below relies on
	 * that positional match.
	 */
	public void deleteAllCopysets(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.COPYSET WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteCopyset(String sessionName, String copysetID) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.COPYSET WHERE ").append("COPYSETID").append("= ? ");
		remove.append(" AND ").append("SESSIONNAME").append("= ? ");
		
		// copysetID comes first because its placeholder precedes SESSIONNAME in the statement;
		// swapping the two would bind each value to the wrong column.
		update(remove.toString(), new Object[]{copysetID, sessionName});
	}

	public void deleteAllPairs(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.PAIR WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});

	}

	public void deletePair(
			String sessionName, String sourceID, String targetID) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.PAIR WHERE ").append("SOURCEID").append("= ? ");
		remove.append(" AND ").append("TARGETID").append("= ? ");
		remove.append(" AND ").append("SESSIONNAME").append("= ? ");
		
		// A pair is matched on source, target and session together, so the same source and target
		// pair in another session is left alone.
		update(remove.toString(), new Object[]{sourceID, targetID, sessionName});
	}

	public void deleteAllPoints(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		// The POINT table's session column is SESSIONID, but it is matched against the session
		// name, the same value the other tables keep in SESSIONNAME.
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteAllPointsForCopset(
			String copysetID, String sessionName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		// LIKE rather than = lets copysetID carry SQL wildcards such as % so one call can clear
		// the points of several copysets; a value without wildcards acts as an exact match.
		remove.append(" AND ").append("COPYSETID").append(" LIKE ? ");
		
		update(remove.toString(), new Object[]{sessionName, copysetID});
	}

	public void deleteAllTargetPointsForCopyset(
			String copysetID, String sessionName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.POINT WHERE ").append("SESSIONID").append("= ? ");
		remove.append(" AND ").append("COPYSETID").append(" LIKE ? ");
		// Rows with POINTNUMBER 0 are kept, so for a copyset with points 0, 1 and 2 only point 0
		// remains.
		remove.append(" AND ").append("POINTNUMBER").append(" <> 0");
		
		update(remove.toString(), new Object[]{sessionName, copysetID});
	}

	public void deleteAllDrivers(String sessionName) throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.DRIVER WHERE ").append("SESSIONNAME").append("= ? ");
		
		update(remove.toString(), new Object[]{sessionName});
	}

	public void deleteDriver(String driverName, String sessionName, String sequenceName) 
	throws CSMDBException {
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.DRIVER WHERE ").append("SESSIONNAME").append("= ? ");
		remove.append(" AND ").append("DRIVERID").append("= ? ");
		remove.append(" AND ").append("SEQUENCENAME").append("= ? ");
		
		// The array order (session, driver, sequence) follows the placeholders, not the order of
		// the method's parameters.
		update(remove.toString(), new Object[]{sessionName,driverName,sequenceName});
		
	}

	
	// Delete all site location rows for a specific siteName in a specific sessionName
	public void deleteAllLocationsForSite(String sessionName, String siteName) throws CSMDBException
	{
		RMLog.log.entry("SessionDbCmdHandler","deleteAllLocationsForSite", sessionName+"|"+siteName );
		
		StringBuffer remove = new StringBuffer();
		remove.append("DELETE FROM REPMGR.SITELOCATIONS WHERE ").append("SESSIONNAME").append(" = ? ");
		remove.append(" AND ").append("SITENAME").append(" = ?");
		
		update(remove.toString(), new Object[]{sessionName, siteName});

		// The exit log records the SQL text, not how many rows were removed.
		RMLog.log.exit("SessionDbCmdHandler","deleteAllLocationsForSite", remove.toString() );
	}
	public void deleteLocationIDs(int locationID) throws CSMDBException
	{
		RMLog.log.entry("SessionDbCmdHandler","deleteLocationIDs", ""+locationID );
		
		StringBuffer remove = new StringBuffer();
		// locationID is an int, so its digits are appended directly into the SQL and the update
		// overload without bind values is used.
		remove.append("DELETE FROM REPMGR.SITELOCATIONS WHERE ").append("SITELOCATIONID").append(" = ").append(locationID);
		
		update(remove.toString());

		RMLog.log.exit("SessionDbCmdHandler","deleteLocationIDs", remove.toString() );
	}
	
	/**
	 * Returns PROP_VALUE of the CSM_SERVER_VERSION property, or null when no row matches or when a
	 * database error was logged and swallowed.
	 */
	public static String findCSMServerVersion()
	{
		String csm_server_version = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			// The property name is a fixed literal, so it is quoted into the SQL text rather than
			// bound.
			sb.append("PROP_NAME").append(" = '").append("CSM_SERVER_VERSION").append("'");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findCSMServerVersion", str);
			rs = db.query(str);
			// The break means only the first matching row is read; further rows with the same
			// property name are ignored.
			while(rs.next()) 
			{
				csm_server_version = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion:rs.close", e);
				}
			}
			try 
			{
				// The handler is closed even when the query failed, because this call created it
				// and nothing else holds it.
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findCSMServerVersion", e);
			}
		}
		
		return csm_server_version;
	}
	/**
	 * Same pattern as findCSMServerVersion, for the lowercase property name heartbeat; returns
	 * null when the row is absent or a read fails.
	 */
	public static String findHeartbeatSetting()
	{
		String value = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			sb.append("PROP_NAME").append(" = '").append("heartbeat").append("'");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findHeartbeatSetting", str);
			rs = db.query(str);
			while(rs.next()) 
			{
				value = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findHeartbeatSetting", e);
			}
		}
		
		return value;
	}
	public static String findPropertySetting(String propertyName)
	{
		// A null name returns before any handler is created, so that path has nothing to close.
		if (propertyName == null)
		{
			RMLog.log.error("SessionDBCmdHandler", "findPropertySetting", "Property name was null");
			return null;
		}
		String value = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.CSMPROPERTIES WHERE ");
			sb.append("PROP_NAME").append(" = ? ");
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findPropertySetting", new StringBuffer(str).append("; parms=").append(propertyName).toString());
			// Unlike the two fixed lookups above, the caller-supplied name is passed as a bind
			// value, not spliced into the SQL.
			rs = db.query(str, new Object[]{propertyName});
			while(rs.next()) 
			{
				value = rs.getString("PROP_VALUE");	
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findPropertySetting", e);
			}
		}
		
		return value;
	}

	/**
	 * Returns the first SESSION1 row with this name as a SessionLocal, or null when none matches
	 * or a database error is logged.
	 */
	public static SessionLocal findSession(String sessionName) {
		SessionLocal s = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.SESSION1 WHERE ");
			sb.append("SESSIONNAME").append("= ? ");
			
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findSession", new StringBuffer(str).append("; parms=").append(sessionName).toString());
			// s is assigned only after every column of the row has been read, so a failure partway
			// through the row still leaves null as the result.
			rs = db.query(str, new Object[]{sessionName});

			while(rs.next()) 
			{
				String sName = rs.getString("SESSIONNAME");
				String desc = rs.getString("DESCRIPTION");
				// DESCRIPTION is passed through EncodingUtils.asciiToUnicode before it reaches
				// SessionLocal.
				desc = EncodingUtils.asciiToUnicode(desc);
				String prodSeq = rs.getString("PRODUCTIONROLE");
				
				Blob crBlob = rs.getBlob("COPYRULES");
				// The COPYRULES blob is turned into an object and cast to CopyRules; a cast
				// failure is neither SQLException nor CSMDBException, so it propagates, though
				// finally still closes the ResultSet and handler.
				CopyRules cr = (CopyRules)DBUtility.blobToObject(crBlob); 
				
				String state = rs.getString("STATE");
				int numActiveDrivers = rs.getInt("NUMACTIVEDRIVERS");
				boolean inuse = rs.getBoolean("INUSE");
				boolean ingenerate = rs.getBoolean("INGENERATE");				
				String cbp = rs.getString("CMDBEINGPROCESSED");
				String group = rs.getString("GROUPNAME");
				// wasNull reports on the most recent getString, so this check must stay directly
				// after reading GROUPNAME; a SQL NULL group becomes an empty string.
				if (rs.wasNull()){
					group = "";
				}
				s = new SessionLocal
				(sName, desc, cr, state, numActiveDrivers, inuse, ingenerate, cbp, prodSeq,group);
				
				break;
			}
			
		}
		catch (SQLException sqle)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findSession", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findSession", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findSession:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findSession", e);
			}
		}
		
		return s;
	}

	/**
	 * Returns every SESSION1 row as a SessionLocal; the list is empty, never null, when the table
	 * is empty or the query fails.
	 */
	public static Collection<SessionLocal> findAllSessions() {
		
		ArrayList<SessionLocal> sessions = new ArrayList<SessionLocal>();
		SessionLocal s = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try 
		{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR.SESSION1");
			
			String str = sb.toString();
			
			RMLog.log.trace("SessionDBCmdHandler", "findAllSessions", str);
			rs = db.query(str);

			while(rs.next()) 
			{
				try
				{
					// Rows are converted by buildSessionLocal, and a null result is skipped rather
					// than added.
					s = buildSessionLocal(rs);
					if (s != null)
					{
						sessions.add(s);
					}
				} 
				catch (Exception e)
				{
					// A failure on one row is logged and the loop moves to the next row, so a
					// single unreadable row does not hide the others.
					RMLog.log.exception("SessionDbCmdHandler", "exception", e);
				}
			}
		}
		catch (SQLException sqle)
		{
			// An SQLException from rs.next ends the scan early, and the sessions already collected
			// are still returned.
			RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", sqle);
		}
		catch (CSMDBException e) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", e);
		} 
		finally
		{
			//close the resultset
			if(rs!=null)
			{
				try 
				{
					rs.close();
				} 
				catch (Exception e) 
				{
					RMLog.log.exception("SessionDBCmdHandler", "findAllSessions:rs.close", e);
				}
			}
			try 
			{
				db.close();
			} 
			catch (CSMDBException e) 
			{
				RMLog.log.exception("SessionDBCmdHandler", "findAllSessions", e);
			}
		}
		
		return sessions;
	}

	
}
