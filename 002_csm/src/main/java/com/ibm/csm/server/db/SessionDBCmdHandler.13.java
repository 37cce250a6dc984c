/*
 * Runs read-only lookups against the REPMGR and EC tables for one session. Each public method
 * opens its own DBCmdHandler, runs one parameterised query, reads the ResultSet, and closes both
 * the ResultSet and the handler in a finally block, so they are released on every path. The
 * collection and scalar lookups log SQL and database errors and return a fallback: a partial or
 * empty collection, zeros, or "n/a". The sequence-flag lookups instead pass CSMDBException on
 * through the shared _findSequenceField helper, which reads one column of the matching
 * repmgr.sequence row. No state is kept between calls.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.exception.UnsupportedDatabaseException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// Runs session-related database lookups: points, drivers, specific types, sequence pair counts,
// consistency timestamps and sequence flags.
public class SessionDBCmdHandler extends DBCmdHandler {

	/**
	 * Returns the session's points whose POINTID appears as an ELEMENTID under parentID in
	 * EC.ELEMENTS, in ascending POINTID order. On an error the list holds only the rows read
	 * before the failure, so a caller cannot tell a failed query from an empty result.
	 */
	public static Collection<PointLocal> findPointsByParentID(String parentID, String sessionName) {
		List<PointLocal> points = new ArrayList<PointLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try {
			String str = new StringBuffer("SELECT * FROM REPMGR.POINT WHERE ")
					.append("SESSIONID").append(" = ? AND ")
					.append("POINTID")
					.append(" IN (SELECT ").append("ELEMENTID").append(" FROM EC.ELEMENTS WHERE PARENTID = ?")
					.append(")")
					.append(" ORDER BY ").append("POINTID").append(" ASC").toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPointsByParentID", str);
			// The bind order must follow the placeholders: sessionName fills SESSIONID first, then
			// parentID fills PARENTID inside the subquery.
			rs = db.query(str, new Object[] { sessionName, parentID });
			while (rs.next()) {
				PointLocal point = buildPointLocal(rs);
				// Rows that buildPointLocal turns into null are skipped rather than added.
				if (point != null) {
					points.add(point);
				}
			}
		}
		catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID", e);
		} catch (CSMDBException rmdbe) {
			RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - CSMDBException", rmdbe);
		} finally {
			if (rs != null)
				try {
					rs.close();
				} catch (SQLException e) {
					RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - ResultSet.close()", e);
				}
			// The handler is closed in its own try block, so it still closes even when closing the
			// ResultSet failed.
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findPointsByParentID - DBCmdHandler.close()", e);
			}
		}
		return points;
	}

	/**
	 * Reads every REPMGR.DRIVER row without a filter. The LinkedHashSet keeps the order in which
	 * rows were read and drops any DriverLocal equal to one already added. On an error the set
	 * holds only the rows read so far.
	 */
	public static Set<DriverLocal> findEveryDriverOnServer() {
		Set<DriverLocal> drivers = new LinkedHashSet<DriverLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		try {
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT * FROM REPMGR").append(".").append("DRIVER").append(" ");
			String str =  sb.toString();
			rs = db.query(str);
			while (rs.next()) {
				DriverLocal dl = buildDriverLocal(rs);
				if (dl != null) {
					drivers.add(dl);
				}
			}
		} catch (SQLException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
		} catch (CSMDBException e) {
			RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer:rs.close", e);
				}
			}
			try {
				db.close();
			} catch (CSMDBException e) {
				RMLog.log.exception("SessionDBCmdHandler", "findEveryDriverOnServer", e);
			}
		}
		return drivers;
	}

    /**
     * Lists the distinct SPECIFICTYPE1 values of the elements that are points of the session,
     * found by joining POINTID to ELEMENTID. The array is empty when the session has no points or
     * the query fails. A SQL NULL type becomes one null entry, because getString returns null for
     * it.
     */
    public static String[] findUniqueSpecificTypes(String sessionName) {
        DBCmdHandler db = new DBCmdHandler();
        List<String> specificTypes = new ArrayList<String>(8);
        ResultSet rs = null;
        try {
            String str = new StringBuffer("select DISTINCT EC.ELEMENTS.SPECIFICTYPE1 from REPMGR.POINT, EC.ELEMENTS ")
                .append("where REPMGR.POINT.POINTID = EC.ELEMENTS.ELEMENTID and REPMGR.POINT.SESSIONID = ?")
                .toString();
            RMLog.log.trace("SessionDBCmdHandler", "findUniqueSpecificTypes - query", str);
            rs = db.query(str, new Object[] { sessionName });
            while (rs.next()) {
                specificTypes.add(rs.getString("SPECIFICTYPE1"));
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findUniqueSpecificTypes - closing connection", e); }
        }
        // Passing an array of exactly the list's size lets toArray fill and return that array
        // directly.
        return (String[])specificTypes.toArray(new String[specificTypes.size()]);
    }

    /**
     * Counts the pairs of one session and sequence with five scalar count subqueries, cross-joined
     * into a single row. The results come in this order: total, isShadowing = 1, isConsistent = 1,
     * lastResultType = 2, lastResultType = 1. For example, 10 pairs with 7 shadowing, 6
     * consistent, 1 with type 2 and 2 with type 1 give {10, 7, 6, 1, 2}.
     */
    public static int[] findSequencePairCounts(String sessionName, String sequenceName) {
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            String str = new StringBuffer(
                "select totalPairs.totalPairCount, numShadowing.numShadowingCount, " +
                "numConsistent.numConsistentCount, numException.numExceptionCount, numWarning.numWarningCount from " +
                "(select count(repmgr.pair.sourceid) as totalPairCount from repmgr.pair " +
                "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                .append(") as totalPairs, ").append(
                "(select count(repmgr.pair.sourceid) as numShadowingCount from repmgr.pair ").append(
                "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                .append(" and repmgr.pair.isShadowing = 1) as numShadowing, ").append(
                    "(select count(repmgr.pair.sourceid) as numConsistentCount from repmgr.pair ").append(
                    "where repmgr.pair.sessionName = ?").append(" and repmgr.pair.sequenceName = ?")
                    .append(" and repmgr.pair.isConsistent = 1) as numConsistent, ")
                .append("(select count(repmgr.pair.sourceid) as numExceptionCount from repmgr.pair ").append(
                        "where repmgr.pair.sessionName = ?")
                        .append(" and repmgr.pair.sequenceName = ?")
                        .append(" and repmgr.pair.lastResultType = 2) as numException, ")
                .append("(select count(repmgr.pair.sourceid) as numWarningCount from repmgr.pair ").append(
                        "where repmgr.pair.sessionName = ?")
                        .append(" and repmgr.pair.sequenceName = ?")
                        .append(" and repmgr.pair.lastResultType = 1) as numWarning").toString();

            RMLog.log.trace("SessionDBCmdHandler", "findSequencePairCounts - query", str);
            // Each subquery has two placeholders, so the pair (sessionName, sequenceName) repeats
            // five times in the same order. Dropping or reordering one pair shifts every binding
            // after it.
            rs = db.query(str, new String[] { sessionName, sequenceName, sessionName, sequenceName,
                    sessionName, sequenceName, sessionName, sequenceName, sessionName, sequenceName });
            // A count subquery always yields exactly one row, so the cross join normally yields
            // one row, and only that row is read.
            if (rs.next()) {
                int[] result = new int[] {
                        rs.getInt("totalPairCount"),
                        rs.getInt("numShadowingCount"),
                        rs.getInt("numConsistentCount"),
						rs.getInt("numExceptionCount"),
						rs.getInt("numWarningCount")
                    };
                return result;
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequencePairCounts - closing connection", e); }
        }

        // Reached only when the query failed or returned no row; the caller then gets the fallback
        // array of zeros below.
        RMLog.log.error("SessionDBCmdHandler", "findSequencePairCounts - failure",
            new StringBuffer("Unable to return valid session sequence counts for the query made for the session ")
            .append(sessionName).append(" and the sequence ").append(sequenceName)
            .toString());
        return new int[] { 0, 0, 0, 0 };
    }

    /**
     * Returns the greatest non-blank timeStamp1 among the consistent pairs of the sequence. When
     * isShadowingCheck is true, pairs that are shadowing are left out. The result is "n/a", with a
     * warning logged, when no row matches or the query fails.
     */
    public static String findSequenceConsistencyTimestamp(String sessionName, String sequenceName, boolean isShadowingCheck) {
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {

            // The length(rtrim(...)) > 0 test drops empty and all-blank timestamps, so they can
            // never be the value returned.
            StringBuffer strBuf = new StringBuffer("select repmgr.pair.timeStamp1 from repmgr.pair ")
                .append("where repmgr.pair.sessionName = ?")
                .append(" and repmgr.pair.sequenceName = ?")
                .append(" and repmgr.pair.isConsistent = 1 ")
                .append("and length(rtrim(repmgr.pair.timeStamp1)) > 0 ");

            // Restrict the lookup to pairs that are not shadowing.
            if (isShadowingCheck)
                strBuf.append("and repmgr.pair.isShadowing = 0 ");

            // If only the top result will be pulled from the ResultSet, order by
            // timestamp in descending fashion so that the value is guaranteed to
            // be the latest timestamp in the [valid] ResultSet.
            strBuf.append("order by repmgr.pair.timeStamp1 desc");
            String str = strBuf.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - query", str);
            rs = db.query(str, new Object[] { sessionName, sequenceName });
            if (rs.next()) {
                // Only the first row is read; because of the descending order, it holds the
                // highest timeStamp1 in the column's own ordering.
                return rs.getString("TIMESTAMP1");
            }
        } catch (SQLException sqle) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - SQLException", sqle);
        } catch (CSMDBException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - csmdbexception", e);
        } finally {
            if (rs != null) try { rs.close(); }
                catch (SQLException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - closing ResultSet", e); }
            try { db.close(); }
            catch (CSMDBException e) { RMLog.log.exception("SessionDBCmdHandler", "findSequenceConsistencyTimestamp - closing connection", e); }
        }

        String strSession1 = "n/a";
        RMLog.log.warning("SessionDBCmdHandler", "findSequenceConsistencyTimestamp",
            new StringBuffer("Unable to return a valid session sequence timestamp for the query made for the session ")
            .append(sessionName).append(" and the sequence ").append(sequenceName)
            .toString());
        return strSession1;
    }

    public static boolean findSequenceDirection(String sessionName,	String sequenceName) throws CSMDBException {
        // Any nonzero DIRECTION gives true and 0 gives false. A null column value makes intValue
        // throw NullPointerException, not CSMDBException.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "DIRECTION");
        int direction = num.intValue();
        if (direction == 0)
            return false;
        return true;
    }

    public static boolean findSequenceCGOnlyMode(String sessionName, String sequenceName) throws CSMDBException {
        // Same nonzero-means-true rule as the direction lookup, applied to the GCMODEONLY column.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "GCMODEONLY");
        int mode = num.intValue();
        if (mode == 0)
            return false;
        return true;
    }

    public static boolean findSequencePreventFlash(String sessionName, String sequenceName) throws CSMDBException {
        // The PREVENTFLASH column follows the same rule: 0 is false and any other integer is true.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "PREVENTFLASH");
        int value = num.intValue();
        if (value == 0)
            return false;
        return true;
    }

    public static boolean findSequenceGMLegSuspendedState(String sessionName, String sequenceName) throws CSMDBException {
        // The GMLEGSUSPENDED column is read as an Integer; 0 maps to false.
        Integer num = (Integer)_findSequenceField(sessionName, sequenceName, "GMLEGSUSPENDED");
        int mode = num.intValue();
        if (mode == 0)
            return false;
        return true;
    }

    public static String findIOSLoadState(String sessionName, String sequenceName) throws CSMDBException {
        // The column value is cast to String, so a SQL NULL comes back as null.
        return (String)_findSequenceField(sessionName, sequenceName, "IOSSTATE");
    }

    public static String findUserDefinedCGName(String sessionName, String sequenceName) throws CSMDBException {
        // The USERDEFINEDCGNAME column is returned as a String, or as null when the column is
        // NULL.
        return (String)_findSequenceField(sessionName, sequenceName, "USERDEFINEDCGNAME");
    }

    /**
     * Selects the whole repmgr.sequence row for the session and sequence names and returns the
     * named column through getObject. The Java type of the result therefore depends on how the
     * driver maps that column, and callers cast it. Only the first matching row is used. When no
     * row matches, an UnsupportedDatabaseException naming the field is thrown.
     */
    private static Object _findSequenceField(String sessionName, String sequenceName, String fieldName) throws CSMDBException {
        String METHOD = "_findSequenceField";
        String sql = new StringBuilder("select * from ")
            .append("repmgr.sequence")
            .append(" where ")
            .append("SESSIONNAME")
            .append(" = ? ")
            .append(" AND ")
            .append("SEQUENCENAME")
            .append(" = ? ")
            .toString();

        Log.trace("SessionDBCmdHandler", "_findSequenceField", sql);

        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            rs = db.query(sql, new Object[] {sessionName, sequenceName});
            if (rs.next()) {
                // The finally block runs after this return, so the value is read before the
                // ResultSet is closed. An unknown column name makes getObject throw SQLException,
                // which is then converted below.
                return rs.getObject(fieldName);
            }
            throw new UnsupportedDatabaseException("sequence " + fieldName + " was not found");
        } catch (SQLException sqle) {
            Log.exception("SessionDBCmdHandler", METHOD, sqle);
            // Logs the SQLException, then converts it through handleSQLException before throwing.
            throw DBCmdHandler.handleSQLException(sqle);
        } catch (CSMDBException csmdbe) {
            Log.exception("SessionDBCmdHandler", METHOD, csmdbe);
            // A CSMDBException is logged and rethrown unchanged, keeping its original type for the
            // caller.
            throw csmdbe;
        } catch (Exception e) {
            Log.exception("SessionDBCmdHandler", METHOD, e);
            // Any other exception, runtime ones included, is logged and wrapped in a new
            // UnsupportedDatabaseException.
            throw new UnsupportedDatabaseException(e);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException e) {
                    Log.exception("SessionDBCmdHandler", METHOD, e);
                }
            try {
                // Closing failures are only logged, so they never hide the value or exception
                // already in flight.
                db.close();
            } catch (CSMDBException e) {
                Log.exception("SessionDBCmdHandler", METHOD, e);
            }
        }
    }
}
