/*
 * Counts and loads replication records from the REPMGR schema, turning each lookup into one SQL
 * statement run through a fresh DBCmdHandler. Every method follows the same sequence: build the
 * SQL, bind the caller's strings as positional parameters, read the ResultSet, then close the
 * ResultSet and the handler in a finally block. Nothing is shared between calls; each call opens
 * and closes its own handler. SQL and database errors are logged and swallowed, so callers get a
 * zero count or an empty or partial list rather than an exception.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.common.Element;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SessionDBCmdHandler extends DBCmdHandler {

	/**
	 * Find the number of pairs in a sequence of a session for a specific driver that match the
	 * provided shadowing state.
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param driverID Driver ID to use for filtering when performing the search
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isShadowing Shadowing state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInDriverByShadowing(String sessionName, String driverID, String sequenceName, boolean isShadowing) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInDriverByState", sessionName+" "+driverID+" "+isShadowing);
		ResultSet rs = null;
		int numPairs = 0;
		// The boolean becomes 1 or 0 to match the numeric ISSHADOWING column. It is the only value
		// appended straight into the SQL text, and it can only be 0 or 1; the three strings are
		// bound as parameters instead.
		int isShadowingINT = (isShadowing) ? 1 : 0;
		// Each call creates its own handler, and the finally block closes it whether the query
		// succeeded or not.
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("DRIVERID").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISSHADOWING").append(" = ").append(isShadowingINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverByState", sql);
			// Parameters bind to the '?' placeholders in order, so this array must stay as
			// session, driver, sequence to match the WHERE clause built above.
			rs = db.query(sql, new Object[] { sessionName, driverID, sequenceName });
			// COUNT yields a single row even when nothing matches; for example, with no matching
			// pairs NUM_PAIR_COUNT is 0. If no row comes back, numPairs keeps its initial 0.
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			// Failures are only logged, so a zero result cannot be told apart from a failed
			// lookup.
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", rmdbe);
		}
		finally {
			// The ResultSet is closed before the handler that produced it. Any close failure is
			// logged and swallowed so the count is still returned.
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverByState", e); }
		}
		return numPairs;
	}
	
	/**
	 * Find the number of pairs in a sequence of a session that match the provided consistency state
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isRecoverable Consistency state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInSequenceByConsistency(String sessionName, String sequenceName, boolean isRecoverable) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", sessionName+" "+sequenceName+" "+isRecoverable);
		ResultSet rs = null;
		int numPairs = 0;
		// isRecoverable is compared against the ISCONSISTENT column as 1 or 0, in the same way the
		// shadowing methods use ISSHADOWING.
		int isRecoverableINT = (isRecoverable) ? 1 : 0;
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISCONSISTENT").append(" = ").append(isRecoverableINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverByState", sql);
			// Only two placeholders exist here, session then sequence, because this count is not
			// filtered by driver.
			rs = db.query(sql, new Object[] { sessionName, sequenceName });
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByConsistency", e); }
		}
		return numPairs;
	}

	/**
	 * Find the number of pairs in a sequence of a session that match the provided shadowing state
	 * @param sessionName Name of the session containing the sequence being checked
	 * @param sequenceName Name of the sequence containing the pairs
	 * @param isShadowing Shadowing state of the pairs to count
	 * @return Returns the number of pairs found matching the specified state, <code>0</code> is 
	 * returned if there are no pairs meeting the requirements or the lookup fails
	 */
	public static int findNumPairsInSequenceByShadowing(String sessionName, String sequenceName, boolean isShadowing) {
		RMLog.log.entry("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", sessionName+" "+sequenceName+" "+isShadowing);
		ResultSet rs = null;
		int numPairs = 0;
		// Same 1/0 mapping as the driver variant, but the count spans every driver in the
		// sequence.
		int isShadowingINT = (isShadowing) ? 1 : 0;
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
			sb.append("FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("ISSHADOWING").append(" = ").append(isShadowingINT);
			String sql = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", sql);
			// Binds session then sequence, matching the two placeholders in the WHERE clause.
			rs = db.query(sql, new Object[] { sessionName, sequenceName });
			if (rs.next()) {
				numPairs = rs.getInt("NUM_PAIR_COUNT");
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (Exception e) {RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing:rs.close", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInSequenceByShadowing", e); }
		}
		return numPairs;
	}
	
	/**
	 * Passes true, so a pointID containing '%' such as "A%" is matched with LIKE and can return
	 * many points.
	 */
	public static Collection<PointLocal> findPointsUsingWildcard(String pointID) {
		return findPoint(pointID, true);
	}
	
	/**
	 * Passes false, so even a pointID containing '%' is compared with '=' and matched literally.
	 */
	public static Collection<PointLocal> findPoint(String pointID) {
		return findPoint(pointID, false);
	}
	
	/**
	 * Shared worker for both public lookups. It always returns a non-null list, which is empty
	 * when nothing matches or the query fails.
	 */
	private static Collection<PointLocal> findPoint(String pointID, boolean allowWildcards) {
		ResultSet rs = null;
		List<PointLocal> points = new ArrayList<PointLocal>();
		// A null ID returns the empty list at once, before any handler is created, so nothing
		// needs closing.
		if(pointID == null) {
			RMLog.log.error("SessionDBCmdHandler", "findPoint(String, boolean)", 
					"PointID specified is null!!");
			return points;
		}
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ").
					append("POINTID");
			// '%' is only treated as a wildcard when wildcards are allowed
			if(pointID.contains("%") && allowWildcards) {
				// Under SQL LIKE, '_' in the ID also matches any single character, but only IDs
				// that contain '%' reach this branch.
				query.append(" LIKE ?");
			}
			else {
				// Used for every ID without '%', even when wildcards are allowed, so "ABC" always
				// means an exact match.
				query.append(" = ?");
			}
			RMLog.log.trace("SessionDBCmdHandler", "findPoint(String, boolean)", query.toString());
			rs = db.query(query.toString(), new Object[] { pointID });
			while (rs.next()) {
				// Rows for which buildPointLocal returns null are skipped, so the list can be
				// shorter than the row count.
				PointLocal point = buildPointLocal(rs);
				if (point != null) {
					points.add(point);
				}
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean)", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPoint - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean) - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPoint(String, boolean) - DBCmdHandler.close()", e); }
		}
		// If an exception interrupts the loop, the points built before the failure are still
		// returned.
		return points;
	}
	
	/**
	 * Neither argument is checked for null before binding. sessionName is compared against the
	 * SESSIONID column, and results are sorted by POINTNUMBER in ascending order.
	 */
	public static Collection<PointLocal> findPointsByCopyset(String copysetID, String sessionName) {
		ResultSet rs = null;
		List<PointLocal> points = new ArrayList<PointLocal>();
		DBCmdHandler db = new DBCmdHandler();
		try {
			StringBuffer query = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ").
					append("COPYSETID").
					append(" = ?").
					append(" AND ").
					append("SESSIONID").
					append(" = ? ").
					append(" ORDER BY POINTNUMBER ASC");
			// Binds copysetID then sessionName, in the order of the two placeholders.
			rs = db.query(query.toString(), new Object[] { copysetID, sessionName });
			while (rs.next()) {
				PointLocal point = buildPointLocal(rs);
				// As in findPoint, rows that do not build into a PointLocal are dropped.
				if (point != null) {
					points.add(point);
				}
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - DBCmdHandler.close()", e); }
		}
		return points;
	}
	
	/**
	 * Joins REPMGR.POINT to EC.ELEMENTS on POINTID = ELEMENTID and returns the matching element
	 * rows instead of points. The order comes from POINTNUMBER, just as in findPointsByCopyset.
	 */
	public static List<Element> findPointsByCopysetAsElement(String copysetID, String sessionName) {
		ResultSet rs = null;
		List<Element> points = new ArrayList<Element>();
		DBCmdHandler db = new DBCmdHandler();
		try {
			// QUERY_ELEMENT_SITE_NAME is appended as an extra select-list expression after all
			// ELEMENTS columns, so the row that buildElementObj reads includes it.
			StringBuffer query = new StringBuffer("SELECT EC.ELEMENTS.*, ").
					append(ECDBCmdHandler.QUERY_ELEMENT_SITE_NAME).
					append(" FROM REPMGR.POINT,EC.ELEMENTS WHERE REPMGR.POINT.").
					append("POINTID").
					append(" = EC.ELEMENTS.ELEMENTID and REPMGR.POINT.").
					append("COPYSETID").
					append(" = ?").
					append(" AND REPMGR.POINT.").
					append("SESSIONID").
					append(" = ? ").
					append(" ORDER BY POINTNUMBER ASC");
			// The binding order is the same as findPointsByCopyset: copy set first, then session.
			rs = db.query(query.toString(), new Object[] { copysetID, sessionName });
			while (rs.next()) {
				Element element = ECDBCmdHandler.buildElementObj(rs);
				// Each element is added without a null check, unlike the PointLocal loops above.
				points.add(element);
	       	}			
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset", e);
		}
		catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - CSMDBException", rmdbe);
		}
		finally {
			if (rs != null) { try { rs.close(); } catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSessionSubSystems - ResultSet.close()", e); } }
			try { db.close(); } catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findPointsByCopyset - DBCmdHandler.close()", e); }
		}
		// On failure this holds whatever elements were added before the exception, possibly none.
		return points;
	}
		
}
