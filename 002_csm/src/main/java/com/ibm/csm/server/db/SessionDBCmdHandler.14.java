/*
 * Static lookups that read replication-session data from the repmgr and ec database schemas,
 * mostly by joining repmgr tables to ec.elements on an element ID. Every method opens its own
 * DBCmdHandler, runs one parameterized query and closes that handler in a finally block, so no
 * connection or result state outlives a call. Rows are read in one of two ways: by walking a
 * ResultSet directly, or by passing a local QueryHelper to massiveQuery, which builds one object
 * per row. Most lookups wrap a SQLException in a CSMDBException and throw it. findSourceVolumes
 * and findSnmpManagers instead log the failure and return whatever they have collected.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.net.HostPort;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SystemRole;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.AsyncSourceInfo;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Holds only static methods; it inherits helpers such as _findSequenceField and buildCopysetLocal,
 * and creates a separate DBCmdHandler instance for each query.
 */
public class SessionDBCmdHandler extends DBCmdHandler {
	
	/**
	 * Used as the class tag in trace and exception log calls by the newer methods; the older
	 * methods pass the literal class name instead.
	 */
	public static final String CLASSNAME = SessionDBCmdHandler.class.getName();
	
	public static String findCopyType(String sessionName, String sequenceName) 
			throws CSMDBException {
		
		// Delegates to the inherited sequence-field lookup with the COPYTYPE column; the cast
		// throws ClassCastException if that lookup returns anything other than a String or null.
		Object value = _findSequenceField(sessionName, sequenceName, "COPYTYPE");
		return (String) value;
		
	}
	
	/**
	 * Find all systems members of a session 
	 * @param sessionName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionSystems(String sessionName) 
		throws CSMDBException {
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<String> systems = new ArrayList<String>();
		
		try {
			
			// Maps a session to the top-level system of each of its points: point IDs are element
			// IDs, and superParentID is the owning system. DISTINCT keeps each system to one row
			// even when it holds many points.
			String str = new StringBuffer() 
				.append("select distinct elem.superParentID")
				.append(" from repmgr.point as pt, ec.elements as elem")
				.append(" where elem.elementID = pt.pointid and pt.sessionId = ?")
				.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findSessionSystems", 
							new StringBuffer(str) 
				.append(": parms=").append(sessionName)
				.toString());
			rs = db.query(str, new Object[]{ sessionName });
			
			while(rs.next()) {
				String systemName = rs.getString("superParentID");
				// NULL superParentID rows are dropped here in Java, so the array holds only real
				// system names.
				if (systemName != null) {
					systems.add(systemName);
				}
			}
			
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			// The ResultSet is closed before the handler; a close failure is logged and not
			// thrown, so it can neither hide the original exception nor discard a result already
			// built.
			if (rs != null) {
				try { 
					rs.close();
				} catch (SQLException e2) {
					RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - ResultSet.close()", e2);
				}
			}
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSessionSystems - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = systems.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		// Sizing the array to the list length lets toArray fill it in place, so an empty session
		// gives a zero-length array, not null.
		return (String[]) systems.toArray(new String[arrLen]);
		
	}
	
	/**
	 * Find all systems members of a session and there role
	 * @param sessionName name of the session to search
	 * @return an ArrayList of {@link SystemRole} with system name and role found
	 * @throws CSMDBException
	 */
	public static final ArrayList<SystemRole> findSessionSystemsAndRoles(String sessionName) 
		throws CSMDBException {
		
		String methodName = "findSessionSystemsAndRoles";
		
		RMLog.log.entry(CLASSNAME, methodName, sessionName);
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		ArrayList<SystemRole> systemRoles = new ArrayList<SystemRole>();
		
		// DISTINCT applies to the pair (system, point number), so a system whose points carry two
		// point numbers appears twice, once per role. NULL systems are filtered in SQL, unlike
		// findSessionSystems.
		String query = "SELECT DISTINCT E.SUPERPARENTID, P.POINTNUMBER " 
			+ "FROM REPMGR.POINT P, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = P.POINTID AND P.SESSIONID = ? "
			+ "AND E.SUPERPARENTID IS NOT NULL";
		// Log query
		try {
						
			RMLog.log.trace(CLASSNAME, methodName, 
					new StringBuffer(query).
					append(": params=").append(sessionName).toString());
			rs = db.query(query, new Object[]{ sessionName });
			
			while(rs.next()) {
				
				String systemName = rs.getString("SUPERPARENTID");
				// getInt gives 0 for an SQL NULL point number, so such a row becomes a role of 0
				// and is not skipped.
				Integer pointNumber = rs.getInt("POINTNUMBER");
				SystemRole systemRole = new SystemRole(systemName, pointNumber);
				
				systemRoles.add(systemRole);
				
			}
			
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, 
					"findSessionSystemsAndRoles - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			// Shared helper that closes the ResultSet and logs under this method name; it replaces
			// the inline close block used by the older methods.
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, 
						"findSessionSystemsAndRoles - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = systemRoles.size();
		RMLog.log.exit(CLASSNAME, "findSessionSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());

		return systemRoles;
		
	}
	
	/**
	 * Find all sessions that a given system is member of.
	 * @param systemName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSystemSessions(String systemName)
		throws CSMDBException {
		
		String methodName = "findSystemSessions";
		
		RMLog.log.entry(CLASSNAME, methodName, systemName);
		
		List<String> sessions = new ArrayList<String>();
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		// Finds membership through REPMGR.COPYSET, where copyset IDs are element IDs.
		// findSessionsForStorageSystem answers a similar question through REPMGR.POINT, so the two
		// can disagree if the tables are not in step.
		String query = "SELECT DISTINCT C.SESSIONNAME "
			+ "FROM REPMGR.COPYSET C, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = C.COPYSETID AND E.SUPERPARENTID = ?";
		try {
			
			RMLog.log.trace(CLASSNAME, methodName,
				new StringBuffer(query)
				.append(": params=").append(systemName).toString());						
			rs = db.query(query, new Object[]{systemName});
			
			while(rs.next()) {
				String session = rs.getString("SESSIONNAME");
				// A NULL session name is skipped, so the returned array holds only real names.
				if (session != null) {
					sessions.add(session);
				}
			}
								
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, methodName + " - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
		} finally {
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, methodName + 
						" - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = sessions.size();
		RMLog.log.exit(CLASSNAME, "findSessionSystems", new StringBuffer(systemName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		return (String[]) sessions.toArray(new String[arrLen]);
	}
	
	/**
	 * Find all sessions that storage system is a member of
	 * @param systemName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionsForStorageSystem(String systemName) 
		throws CSMDBException {

		String methodName = "findSessionsForStorageSystem";
		
		RMLog.log.entry(CLASSNAME, methodName, systemName);
		
		List<String> sessions = new ArrayList<String>();
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		// Goes through REPMGR.POINT and returns its SESSIONID column, so the values come from
		// point rows rather than from copysets.
		String query = "SELECT DISTINCT P.SESSIONID "
			+ "FROM REPMGR.POINT P, EC.ELEMENTS E "
			+ "WHERE E.ELEMENTID = P.POINTID AND E.SUPERPARENTID = ?";
		try {
			
			RMLog.log.trace(CLASSNAME, methodName,
				new StringBuffer(query)
				.append(": params=").append(systemName).toString());						
			rs = db.query(query, new Object[]{systemName});
			
			while(rs.next()) {
				String session = rs.getString("SESSIONID");
				if (session != null) {
					sessions.add(session);
				}
			}
								
		} catch (SQLException e) {
			RMLog.log.exception(CLASSNAME, methodName + " - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
		} finally {
			DBUtility.closeResultSet(rs, methodName);
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception(CLASSNAME, methodName + 
						" - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = sessions.size();
		RMLog.log.exit(CLASSNAME, "findSessionsForStorageSystem", new StringBuffer(systemName) 
				.append(" with ").append(arrLen).append(" systems")
				.toString());
		
		return (String[]) sessions.toArray(new String[arrLen]);
	}
	
	/**
	 * Find sub system names used in a session
	 * @param sessionName
	 * @param deviceName
	 * @return
	 * @throws CSMDBException
	 */
	public static final String[] findSessionSubSystems(String sessionName, 
			String deviceName)
		throws CSMDBException {
		
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		List<String> subSystems = new ArrayList<String>();
		
		try {
			// Lists the sub-systems (parentID of the copyset element) that belong to one device
			// (superParentID) within one session.
			String str = new StringBuffer() 
				.append("select distinct elem.parentID")
				.append(" from repmgr.copyset as cs, ec.elements as elem")
				.append(" where elem.elementID = cs.copysetID and elem.superParentID = ?")
				.append(" and cs.sessionName = ?")
				.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findSessionSubSystems", 
							new StringBuffer(str) 
				.append(": parms=").append(deviceName).append(",").append(sessionName)
				.toString());
			// The order of the bind values must match the markers: device first, then session.
			// String.valueOf binds a null deviceName as the text "null", not as SQL NULL.
			rs = db.query(str, new Object[]{ String.valueOf(deviceName), sessionName });
			
			while(rs.next()) {
				String subSystemName = rs.getString("parentID");
				if (subSystemName != null) {
					subSystems.add(subSystemName);
				}
			}
			
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - SQLException", e);
			throw new CSMDBException("sqlexception: " + e.getMessage(), e);
			
		} finally {
			
			if (rs != null) {
				try { 
					rs.close();
				} catch (SQLException e2) {
					RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e2);
				}
			}
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - DBCmdHandler.close()", e);
			}			
		}
		
		int arrLen = subSystems.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionSubSystems", new StringBuffer(sessionName) 
				.append(" with ").append(arrLen).append(" sub-systems")
				.toString());
		
		return (String[]) subSystems.toArray(new String[arrLen]);	
		
	}
	
	/**
	 * Find the copysets of a session on a device, optionally limited to one sub-system.
	 * @param sessionName
	 * @param deviceName
	 * @param subSystemName
	 * @return
	 * @throws CSMDBException
	 */
	public static CopySet[] findSessionCopysetsByDevice(
			String sessionName, String deviceName, String subSystemName)		
		throws CSMDBException {
		
		String traceStr = new StringBuffer("session=").append(sessionName) 
			.append(",device=").append(deviceName) 
			.append(",subSystemName=").append(subSystemName)
			.toString();
		RMLog.log.entry("SessionDBCmdHandler", "findSessionCopysetsByDevice", traceStr);
		
		DBCmdHandler db = new DBCmdHandler();
						
		List<CopySet> copySetList = null;
		
		try {
			
			// Base query without a sub-system filter; it selects every copyset column so that
			// buildCopysetLocal can read the full row.
			StringBuffer sb = new StringBuffer()
				.append("select cs.* ")
				.append("from repmgr.copyset as cs, ec.elements as elem")  
				.append(" where elem.elementID = cs.copysetID and cs.sessionName = ?")
				.append(" and elem.superParentID = ?");
			Object[] params = new Object[] { sessionName, String.valueOf(deviceName) };

			// The sub-system filter is optional. When it is added, the parameter array is rebuilt
			// with a third value so the number of bind values still matches the number of markers.
			if (subSystemName != null) {
				sb.append(" and elem.parentID = ?");
				params = new Object[] { sessionName, String.valueOf(deviceName), subSystemName };
			}
			
			RMLog.log.entry("SessionDBCmdHandler", "findSessionCopysetsByDevice", 
					sb.toString());
						
			// massiveQuery calls buildObject once per row; the helper reads the row through
			// buildCopysetLocal and copies only the elements, validity and last result into the
			// CopySet that is returned.
			class QueryHelper implements IMassiveQueryHelper<CopySet> {

				public CopySet buildObject(ResultSet rs) throws SQLException {

					CopysetLocal csl = buildCopysetLocal(rs);
					CopySet cs = new CopySet();
					cs.setElements(csl.getElements());
					cs.setIsValid(csl.isValid());
					cs.setLastResult(csl.getLastResult());
					return cs;
				}				
			}
            copySetList = db.massiveQuery(sb.toString(),
                                          new QueryHelper(),
										  params);
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findSessionCopysetsByDevice - CSMDBException", dbe);
			// fillInStackTrace resets the stack trace of the same exception object to this point
			// before it is rethrown, so the logged trace above keeps the original origin.
			throw (CSMDBException) dbe.fillInStackTrace();
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findSessionCopysetsByDevice - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		// copySetList is only null here if massiveQuery itself returned null, because every
		// CSMDBException path rethrows before reaching this line.
		int arrLen = copySetList.size();
		RMLog.log.exit("SessionDBCmdHandler", "findSessionCopysetsByDevice", 
						new StringBuffer(traceStr).append(" with ").append(arrLen).append(" copysets").toString());
		
		return (CopySet[]) copySetList.toArray(new CopySet[arrLen]);

	}
	
	public static final CmdResult[] findLastCommandResults(
			String sessionName, int[] resultTypes)
		throws CSMDBException {
		
		String traceStr = new StringBuffer("session=").append(sessionName)
			.toString();
		RMLog.log.entry("SessionDBCmdHandler", "findLastCommandResults", traceStr);
		
		// An empty type list returns at once, before any handler is opened, because the loop below
		// would otherwise leave an empty "and ()" in the SQL. This path skips the exit trace.
		if (resultTypes.length == 0) {
			return new CmdResult[0];
		}				
		
		DBCmdHandler db = new DBCmdHandler();
							
		List<CmdResult> commandResults = null;
		
		try {
			StringBuffer sb = new StringBuffer(
				"select lastResultMsgKey, lastResultInserts, lastResultTime ")  
				.append("from repmgr.pair where sessionName = ? and (");			
			
			// The result types are written into the SQL as literal integers, not bound. For {2, 5}
			// the clause becomes "( lastResultType = 2 or  lastResultType = 5)", which is bound
			// only to sessionName.
			for (int i = 0; i < resultTypes.length; i++) {
				
				sb.append(" lastResultType = ").append(resultTypes[i]);	
				if (i+1 < resultTypes.length) {
					sb.append(" or ");
				}
			}

			sb.append(")");
						
			class QueryHelper implements IMassiveQueryHelper<CmdResult> {

				public CmdResult buildObject(ResultSet rs)
					throws SQLException {
					
					CmdResult result = new CmdResult();
					result.setMsgKey(rs.getString("LASTRESULTMSGKEY"));						
										
					// The inserts column holds a serialized String array; when it is empty or null
					// the result gets a zero-length array, so callers never see null inserts.
					Blob pblob = rs.getBlob("LASTRESULTINSERTS");			
					String[] inserts = (String[]) DBUtility.blobToObject(pblob);
					if (inserts == null) {
						inserts = new String[0];
					}			
					result.setInserts(inserts);
					
					Timestamp resultDate = rs.getTimestamp("LASTRESULTTIME");
                    // A NULL result time leaves the base date unset. A conversion failure is
                    // logged and the row is still returned without a date.
                    if (resultDate != null) {
                        try {
                            result.setBaseDate(new Date(resultDate.getTime()));
                        } catch (NumberFormatException ex) {
                        	RMLog.log.exception("SessionDBCmdHandler", "buildObject - error converting timestamp", ex);
                        }
                    }
					
					return result;
				}				
			}
            
            commandResults = db.massiveQuery(sb.toString(), 
					new QueryHelper(), new Object[] { sessionName });							
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findLastCommandResults - CSMDBException", dbe);
			throw (CSMDBException) dbe.fillInStackTrace();
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findLastCommandResults - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		int arrLen = commandResults.size();
		RMLog.log.exit("SessionDBCmdHandler", "findLastCommandResults", 
						new StringBuffer(traceStr).append(" with ").append(arrLen).append(" results").toString());
		
		return (CmdResult[]) commandResults.toArray(new CmdResult[arrLen]);		
	}

	public static List<AsyncSourceInfo> findSourceVolumes(
				String[] sessionNameArr, String[] sequenceNameArr) {
		StringBuffer sessions = new StringBuffer();
		StringBuffer sequences = new StringBuffer();
		StringBuffer sequenceMarkers = new StringBuffer();
		// Both arrays are read in parallel by index, so sequenceNameArr must be at least as long
		// as sessionNameArr. An empty session array gives "in ( )", which the database receives as
		// written.
		int arrLen = sessionNameArr.length;
		// session names first, then sequence names, matching the order of the markers in the query
		Object[] params = new Object[arrLen * 2];
		for (int i = 0; i < arrLen; i++) {
			sessions.append("?");
			// The quoted sequence list is used only in the trace text; the query itself binds the
			// sequence names through the "?" markers built alongside it.
			sequences.append("'").append(sequenceNameArr[i]).append("'");
			sequenceMarkers.append("?");
			params[i] = sessionNameArr[i];
			params[arrLen + i] = String.valueOf(sequenceNameArr[i]);
			if (i+1 < arrLen) {
				sessions.append(",");
				sequences.append(",");
				sequenceMarkers.append(",");
			}
		}
		String traceStr = new StringBuffer("sessions=(").append(sessions.toString()) 
										.append("), sequences=(") 
										.append(sequences.toString()).append(")").toString();
		RMLog.log.entry("SessionDBCmdHandler", "findSourceVolumes", traceStr);
		
		DBCmdHandler db = new DBCmdHandler();
		// The list starts empty, so on a CSMDBException, which is only logged, the caller gets an
		// empty list and no exception.
		List<AsyncSourceInfo> sourceVols = new ArrayList<AsyncSourceInfo>(1);
		try {
			
			// The LIKE on sourceID limits the pairs to sources whose element IDs start with the
			// fixed ESS prefix, the format that ESSVolumeIdentification below is built to parse.
			StringBuffer sb = new StringBuffer("select ec.elements.internalName,")
                .append("repmgr.pair.sessionName,repmgr.pair.sequenceName ")
                .append("from repmgr.pair, ec.elements ")
                .append("where repmgr.pair.sourceID = ec.elements.elementID ")
                .append("and repmgr.pair.sourceID like 'ESS:2105%' and ")
                .append("repmgr.pair.sessionName in ( ")
				.append(sessions.toString())
                .append(") and repmgr.pair.sequenceName in (")
				.append(sequenceMarkers.toString())
                .append(")");
            				
			class QueryHelper implements IMassiveQueryHelper<AsyncSourceInfo> {
                
				public AsyncSourceInfo buildObject(ResultSet rs)
					throws SQLException {
					
					String volStr = rs.getString("INTERNALNAME");
					ESSVolumeIdentification essVol;
                    try {
                        essVol = new ESSVolumeIdentification(volStr);
                    } catch (VolumeBuildException ex) {
                        RMLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - VolumeBuildException: " + 
                                volStr, ex);
                        // If a volume name cannot be parsed, the exception is logged and null is
                        // handed back to massiveQuery for that row, in place of an
                        // AsyncSourceInfo.
                        return null;
                    }
					AsyncSourceInfo sourceInfo = new AsyncSourceInfo(
							rs.getString("SESSIONNAME"), 
							rs.getString("SEQUENCENAME"),
							essVol);
					
					return sourceInfo;
				}				
			}
		
			// The params array holds the session names in its first half and the sequence names in
			// its second half, matching the two IN lists in the SQL.
			sourceVols = db.massiveQuery(sb.toString(), new QueryHelper(), params);							
							
		} catch (CSMDBException dbe) {
			ECLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - CSMDBException", dbe);
			
		} finally {		

			try {
				db.close();
			} catch (CSMDBException csmdbe) {
				ECLog.log.exception("SessionDBCmdHandler", "findSourceVolumes - DBCmdHandler.close()", csmdbe);			
			}
		}
		
		// sourceVols is the list massiveQuery returned, or the initial empty list if the query
		// failed.
		RMLog.log.exit("SessionDBCmdHandler", "findSourceVolumes", 
						new StringBuffer(traceStr).append(" with ")
						.append(sourceVols.size()).append(" volumes").toString());
		
		return sourceVols;
	
	}
	
	/**
	 * Find all registered SNMP managers
	 * @return an Collection of {@link HostPort} with hostname/port configuration for each SNMP manager
	 */
	public static Collection<HostPort> findSnmpManagers( ) {
		
		Collection<HostPort> managers = new ArrayList<HostPort>();
		DBCmdHandler db = new DBCmdHandler();
				
		ResultSet rs = null;
		try {
						
			StringBuffer sb = new StringBuffer();
            // Reads every row of the manager table with no filter; each row gives one host name
            // and port.
            sb.append("SELECT * FROM REPMGR.SNMP_MGRS");
			String str = sb.toString();
			rs = db.query(str);
			
            while (rs.next()) {
           
				String hostname = rs.getString("MGRNAME");
				// getInt gives 0 for a NULL port, so such a manager is still added, with port 0.
				int port = rs.getInt("PORT");
				HostPort dl = new HostPort(hostname, port);
				
				if(dl!=null){
					managers.add(dl);
				}	
										
			}
									
		} catch (SQLException e) {
			// Both database error types are logged and swallowed, so callers get the managers read
			// before the failure, possibly none, and never an exception.
			RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers SQLException", e);
		} catch(CSMDBException e){
			RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers csmdbexception", e);
		} finally {
			
			if(rs!=null){
				try{
					rs.close();
				}catch(Exception e){
					RMLog.log.exception("SessionDBCmdHandler","findSnmpManagers:rs.close",e);
				}
			}		
			
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findSnmpManagers" , e);
			}
		}
		
		return managers;
	}
	
}
