/*
 * Reads replication pair rows from the REPMGR.PAIR table, either counting the pairs for a session,
 * driver and sequence or loading them as PairLocal objects. Every method follows the same pattern:
 * it opens its own DBCmdHandler, runs one parameterized query, turns the result set into a number
 * or PairLocal objects, and closes the result set and then the handler in a finally block. No
 * connection or state is shared between calls, so the methods can be called in any order. SQL and
 * database errors are logged and swallowed, so callers get 0, an empty collection or null rather
 * than an exception.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * All members are static and each builds its own DBCmdHandler, so the inherited instance state is
 * never used through this class.
 */
public class SessionDBCmdHandler extends DBCmdHandler {
    /**
     * Returns how many pairs of the given session, driver and sequence are flagged as being in a
     * hardware consistency group. It returns 0 both when none match and when the query fails.
     */
    public static int findNumPairsInDriverInCG(String sessionName, String driverID, String sequenceName) {
        int count = 0;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {

            StringBuffer sb = new StringBuffer();
            // COUNT on SOURCEID counts only rows whose SOURCEID is not null, and the alias is the
            // name read back below.
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME").append(" = ? ");
            sb.append(" AND ").append("DRIVERID").append(" = ? ");
            sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
            // The flag value is fixed in the SQL text rather than bound, so the three bound values
            // line up with the three placeholders in order.
            sb.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 1");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverInCG", new StringBuffer(query).append("; parms=").append(sessionName).append(", ").append(driverID).toString());

            // The array order must match the placeholder order: session name, driver ID, then
            // sequence name.
            rs = db.query(query, new Object[] {
                sessionName, driverID, sequenceName
            });
            // An aggregate COUNT yields one row even when nothing matches, so this branch normally
            // runs and sets 0 or more.
            if (rs.next()) {
                count = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", rmdbe);
        } finally {
            // The result set is closed before the handler. rs stays null if the query threw, so
            // nothing is closed in that case.
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG:rs.close", e);
                }
            }

            // The handler is closed on every path, including after a failed query, and a failure
            // to close it is only logged.
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverInCG", e);
            }
        }

        return count;
    }

    /**
     * Same query and handling as the in-group count, except that it counts pairs whose
     * consistency-group flag is 0. Rows with any other flag value are counted by neither method.
     */
    public static int findNumPairsInDriverNotInCG(String sessionName, String driverID, String sequenceName) {
        int count = 0;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {

            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME").append(" = ? ");
            sb.append(" AND ").append("DRIVERID").append(" = ? ");
            sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
            sb.append(" AND ").append("ISINHWCONSISTENCYGROUP").append(" = 0");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", new StringBuffer(query).append("; parms=").append(sessionName).append(", ").append(driverID).toString());

            rs = db.query(query, new Object[] {
                sessionName, driverID, sequenceName
            });
            if (rs.next()) {
                count = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG:rs.close", e);
                }
            }

            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findNumPairsInDriverNotInCG", e);
            }
        }

        return count;
    }

    /**
     * Finds every pair linking the two volumes in either orientation, with DIRECTION 0 or 1, and
     * adds each element's nickname as an extra column. Errors leave the collection empty or partly
     * filled.
     */
    public static Collection<PairLocal> findPairs(String sourceID, String targetID) {
        RMLog.log.entry("SessionDBCmdHandler", "findPairs", sourceID + " " + targetID);
        Collection<PairLocal> pairs = new ArrayList<PairLocal>();

        StringBuffer sb = new StringBuffer();
        sb.append("SELECT REPMGR.PAIR.*, ")
            .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ")
            .append("SOURCENICKNAME").append(", ")
            .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ")
            .append("TARGETNICKNAME").append(" ").append(" FROM REPMGR.PAIR WHERE ");
        // The four OR groups combine with the bound array: (source, target, 1), (source, target,
        // 0), (target, source, 1), (target, source, 0). For example, with "A" and "B" this matches
        // rows A to B and B to A whose direction is 1 or 0.
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 1) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 0) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 1) ");
        sb.append(" OR ");
        sb.append("(").append("SOURCEID").append(" = ?");
        sb.append(" AND ").append("TARGETID").append(" = ?");
        sb.append(" AND ").append("DIRECTION").append(" = 0) ");
        String query = sb.toString();

        RMLog.log.trace("SessionDBCmdHandler", "findPairs", query);

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            // The handler is asked for read-committed isolation before querying. If that fails,
            // the failure is logged and the query still runs at whatever level the handler already
            // had.
            db.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        } catch (CSMDBException e1) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs - error changing isolation level", e1);
        }
        try {
            // The eight values must stay in this order; the last four swap source and target to
            // match the reversed groups.
            rs = db.query(query, new Object[] {
                sourceID, targetID, sourceID, targetID, targetID, sourceID, targetID, sourceID
            });
            // The WithNickname builder goes with queries that select the SOURCENICKNAME and
            // TARGETNICKNAME columns, as this one does.
            while (rs.next()) {
                PairLocal pair = buildPairLocalWithNickname(rs);

                // Rows the builder cannot turn into a pair come back as null and are skipped
                // instead of being added.
                if (pair != null) {
                    pairs.add(pair);
                }
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairs", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPairs:rs.close", e);
                }
            }
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPairs", e);
            }
        }

        return pairs;
    }

    /**
     * Matches the one pattern against the source, target and copy set IDs with LIKE. Wildcards
     * such as % must already be in searchString; a string without them needs an exact match in one
     * of the columns.
     */
    public static Collection<PairLocal> findPairsUsingWildcard(String searchString) {
        RMLog.log.entry("SessionDBCmdHandler", "findPairsUsingWildcard(String)", searchString);

        List<PairLocal> pairs = new ArrayList<PairLocal>();

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Only PAIR columns are selected here, with no nickname subqueries.
            StringBuffer query =
                new StringBuffer("SELECT * FROM REPMGR.PAIR WHERE ").append("SOURCEID").append(" LIKE ?").append(" OR ").append("TARGETID").append(" LIKE ?").append(" OR ").append("COPYSETID").append(
                        " LIKE ?");

            RMLog.log.trace("SessionDBCmdHandler", "findPairsUsingWildcard(String)", query.toString());

            // The same pattern is bound three times, once for each LIKE.
            rs = db.query(query.toString(), new Object[] {
                searchString, searchString, searchString
            });
            while (rs.next()) {
                // Because the query has no nickname columns, the builder without nicknames is
                // used.
                PairLocal pair = buildPairLocalWithoutNickname(rs);

                if (pair != null) {
                    pairs.add(pair);
                }
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String):rs.close", e);
                }
            }
            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPairsUsingWildcard(String)", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findPairsUsingWildcard(String)");
        return pairs;
    }

    /**
     * Looks up the single pair for a source, a target and a session, including the nicknames of
     * both elements. The result is null when nothing matches or the query fails.
     */
    public static PairLocal findPair(String sourceID, String targetID, String sessionName) {
        RMLog.log.entry("SessionDBCmdHandler", "findPair", sourceID + " " + targetID + " " + sessionName);

        PairLocal pair = null;

        ResultSet rs = null;
        DBCmdHandler db = new DBCmdHandler();
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT REPMGR.PAIR.*, ")
                .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ")
                .append("SOURCENICKNAME").append(", ")
                .append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ")
                .append("TARGETNICKNAME").append(" ").append(" FROM REPMGR.PAIR WHERE ");
            sb.append("SOURCEID").append(" = ?");
            sb.append(" AND ").append("TARGETID").append(" = ?");
            // Unlike findPairs, this lookup is one-way: the source and target are not tried in
            // reverse, and DIRECTION is not filtered.
            sb.append(" AND ").append("SESSIONNAME").append(" = ? ");
            String query = sb.toString();

            RMLog.log.trace("SessionDBCmdHandler", "findPair", query);

            rs = db.query(query, new Object[] {
                sourceID, targetID, sessionName
            });
            // Only the first row is read; any further matching rows are ignored.
            if (rs.next()) {
                pair = buildPairLocalWithNickname(rs);
            }
        } catch (SQLException e) {
            RMLog.log.exception("SessionDBCmdHandler", "findPair", e);
        } catch (CSMDBException rmdbe) {
            RMLog.log.exception("SessionDBCmdHandler", "findPair", rmdbe);
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (Exception e) {
                    RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e);
                }
            }

            try {
                db.close();
            } catch (CSMDBException e) {
                RMLog.log.exception("SessionDBCmdHandler", "findPair", e);
            }
        }

        // May be null, either because no row matched or because the builder returned null for it.
        return pair;
    }
}
