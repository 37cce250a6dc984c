/*
 * Static read-only queries over REPMGR.PAIR rows, filtered by session, sequence, driver, state or
 * copy type. Each method builds its own SQL, runs it on a fresh DBCmdHandler and closes that
 * handler in a finally block, so no connection state is shared between calls. The list queries
 * pass a local QueryHelper to massiveQuery, which maps each row to a PairLocal. The count queries
 * read a single COUNT column and return it as an int or boolean. Except for findNumPairsInDriver,
 * every method logs database failures and returns an empty list, zero or false instead of
 * throwing.
 */
package com.ibm.csm.server.db;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SessionDBCmdHandler extends DBCmdHandler {

    /**
     * Find all pairs of a driver in a session and sequence with the given "new" flag
     * @param driverID the driver to search for
     * @param sessionName Session name to search for
     * @param sequenceName the sequence name to search for
     * @param isNew whether to search for new or existing pairs
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsByDriverByIsNew(String driverID, String sessionName, String sequenceName, boolean isNew) {
        // The entry trace records the driver, session and flag; the sequence name is not part of
        // it.
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew", driverID+" "+sessionName+" "+isNew);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        // Each call gets its own handler, and the finally block closes it whether or not the query
        // succeeds.
        DBCmdHandler db = new DBCmdHandler();
        // The flag can only be 0 or 1, so it is put straight into the SQL text; the free-text
        // values are passed as bind parameters.
        int isNewInt = isNew ? 1 : 0;
        try {
            StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*, ");
            // Scalar subqueries look up the ELEMENTS nickname for the source and target IDs; when
            // no ELEMENTS row matches, the column is NULL and the pair row is still returned.
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME").append(" ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("ISNEW = " + isNewInt);
            // A local class supplies the row-to-PairLocal mapping that massiveQuery is given; this
            // query selects nicknames but no keys, so it uses the nickname-only builder.
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNickname(rs);
                }
            }
            // The bind values must follow the order of the ? placeholders: driverID, then
            // sessionName, then sequenceName.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{driverID, sessionName, sequenceName});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew - CSMDBException", dbe);
        } finally {
            // A failure to close is only logged, so the result already collected is still
            // returned.
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew - DBCmdHandler.close()", csmdbe);
            }
        }
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsByDriverByIsNew", new StringBuffer(driverID).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }

    /**
     * Find all pairs that belong to the sequence
     * @param sequenceName the sequence name to search for
     * @param sessionName Session name to search for
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsBySequence(String sequenceName, String sessionName) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence", sequenceName+" "+sessionName);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        DBCmdHandler db = new DBCmdHandler();
        try {
            // Unlike the other list queries, this one also selects each element's INTERNALNAME as
            // SOURCEKEY and TARGETKEY, which is why it uses the builder that takes both nickname
            // and key.
            StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*, ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCEKEY").append(", ");
            sb.append("(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETKEY").append(" ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("SESSIONNAME = ? ");
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNicknameAndKey(rs);
                }
            }
            // The argument order, sequenceName then sessionName, matches the placeholder order in
            // the WHERE clause.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{sequenceName, sessionName});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence - CSMDBException", dbe);
        } finally {
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence - DBCmdHandler.close()", csmdbe);
            }
        }
        // The exit trace reports the match count, for example "SEQ1 with 4 pairs".
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsBySequence", new StringBuffer(sequenceName).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }

    /**
     * Find all pairs that still are shadowing for the sequence
     * @param sequenceName the sequence name to search for
     * @param sessionName Session name to search for
     * @return
     * true: if any pair still is shadowing
     * false: all pair are not in shadowing state
     */
    public static boolean findPairsAreAnyInSequenceShadowing(String sequenceName, String sessionName){
    	RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", sequenceName+" "+sessionName);
    	// Stays 0 if the query or row read fails, so any error makes the method return false.
    	int numShadowing = 0;
    	DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        StringBuffer sb = new StringBuffer();
    	// Counts the rows in the sequence and session whose ISSHADOWING column is 1; the pair data
    	// itself is never loaded.
    	sb.append("SELECT count (REPMGR.PAIR.SOURCEID) ");
    	sb.append("FROM REPMGR.PAIR WHERE ");
    	sb.append("SEQUENCENAME = ? ");
    	sb.append(" AND ");
    	sb.append("SESSIONNAME = ? ");
    	sb.append(" AND ");
    	sb.append("ISSHADOWING = 1");
    	String str = sb.toString();
    	RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", str);
        try {
            rs = db.query(str, new Object[]{sequenceName, sessionName});
            // An aggregate COUNT with no GROUP BY always yields exactly one row, so the result of
            // next() is not checked.
            rs.next();
            numShadowing = rs.getInt(1);
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", rmdbe);
        } finally {
            // The result set is closed before the handler that produced it, and its close errors
            // are logged so the handler is still closed.
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", e);
            }
        }
        
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsAreAnyInSequenceShadowing", "Pairs shadowing in sequence: "+numShadowing);
    	// Any positive count means at least one pair is shadowing: 3 gives true, while 0 or a
    	// failed query gives false.
    	return numShadowing > 0 ? true:false;
    }

    /**
     * Find all pairs with a specific copy type
     *
     * @param copytype the copy type to search for
     *
     * @return Collection<Pairs>
     */
    public static Collection<PairLocal> findPairsByCopyType(String copytype) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType", copytype);
        List<PairLocal> pairs = new ArrayList<PairLocal>();
        DBCmdHandler db = new DBCmdHandler();
        try {
            // PAIR is used as an alias here because the query joins two tables and both have a
            // DRIVERID column.
            StringBuffer sb = new StringBuffer("SELECT PAIR.*, ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.SOURCEID) as SOURCENICKNAME").append(", ");
            sb.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.TARGETID) as TARGETNICKNAME").append(" ");
            // This implicit inner join keeps only pairs whose DRIVERID has a DRIVER row, and then
            // filters those drivers by TYPE1.
            sb.append("FROM REPMGR.PAIR AS PAIR, REPMGR.DRIVER AS DRIVER WHERE ");
            sb.append(" DRIVER.TYPE1 = ? ");
            sb.append(" AND PAIR.DRIVERID = DRIVER.DRIVERID");
            class QueryHelper implements IMassiveQueryHelper<PairLocal> {

                public PairLocal buildObject(ResultSet rs) throws SQLException {
                    return buildPairLocalWithNickname(rs);
                }
            }
            // The single bind value fills the DRIVER.TYPE1 placeholder.
            pairs = db.massiveQuery(sb.toString(), new QueryHelper(), new Object[]{copytype});
        } catch (CSMDBException dbe) {
            ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType - CSMDBException", dbe);
        } finally {
            try {
                db.close();
            } catch (CSMDBException csmdbe) {
                ECLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType - DBCmdHandler.close()", csmdbe);
            }
        }
        RMLog.log.exit(SessionDBCmdHandler.class.getSimpleName(), "findPairsByCopyType", new StringBuffer(copytype).append(" with ").append(pairs.size()).append(" pairs").toString());
        return pairs;
    }
    
    /**
     * Unlike the other count methods, this one reports failures by throwing CSMDBException, and it
     * compares driverName against the DRIVERID column.
     */
    public static int findNumPairsInDriver(String sessionName, String driverName, String sequenceName) throws CSMDBException{
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", sessionName+ " "+driverName);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName});
            // The else branch is reached only if the COUNT query returns no row at all; the
            // exception it throws is caught by the CSMDBException handler below, logged and
            // rethrown.
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            } else {
                throw new CSMDBException("Invalid ResultSet", new Exception("Invalid ResultSet"));
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", e);
            // A SQLException is wrapped in a CSMDBException that carries its message and cause, so
            // callers only need to handle one exception type.
            throw new CSMDBException("sqlexception: " + e.getMessage(), e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", rmdbe);
            // The same exception is rethrown after logging; the finally block still closes the
            // result set and handler first.
            throw rmdbe;
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver:rs.close", e); }
            }
            try {
            	// A close failure is logged and not thrown, so it never replaces an exception
            	// already on its way to the caller.
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriver", e);
            }
        }
        return numPairs;
    }
    
    /**
     * Same count as findNumPairsInDriver, further limited by STATE1. Errors are logged rather than
     * thrown, so callers see 0 both for a failed query and for no matching pairs.
     */
    public static int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", sessionName+ " "+driverName+" "+state);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            sb.append("STATE1 = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName, state});
            // If no row comes back, numPairs keeps its initial 0.
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", rmdbe);
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
            }
        }
        return numPairs;
    }
    
    /**
     * This overload also filters on ISINHWCONSISTENCYGROUP: true matches rows stored as 1 and
     * false matches rows stored as 0.
     */
    public static int findNumPairsInDriverByState(String sessionName, String driverName, String sequenceName, String state, boolean isInCG) {
        RMLog.log.entry(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", sessionName+ " "+driverName+" "+state+" " +isInCG);
        int numPairs = 0;
        DBCmdHandler db = new DBCmdHandler();
        int isInCGINT = (isInCG == true)?1:0;
        ResultSet rs = null;
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT COUNT(").append("SOURCEID").append(") as NUM_PAIR_COUNT ");
            sb.append("FROM REPMGR.PAIR WHERE ");
            sb.append("SESSIONNAME = ? ");
            sb.append(" AND ");
            sb.append("DRIVERID = ? ");
            sb.append(" AND ");
            sb.append("SEQUENCENAME = ? ");
            sb.append(" AND ");
            // The 0/1 literal goes inline between the placeholders, so the bind array still has
            // exactly four values, filling session, driver, sequence and state in that order.
            sb.append("ISINHWCONSISTENCYGROUP = " + isInCGINT);
            sb.append(" AND ");
            sb.append("STATE1 = ? ");
            String str = sb.toString();
            RMLog.log.trace(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", str);
            rs = db.query(str, new Object[]{sessionName, driverName, sequenceName, state});
            if(rs.next()) {
                numPairs = rs.getInt("NUM_PAIR_COUNT");
            }
        } catch (SQLException e) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
        } catch (CSMDBException rmdbe) {
        	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", rmdbe);
        } finally {
            if (rs != null) { try { rs.close(); } catch (Exception e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState:rs.close", e); }
            }
            try {
            	db.close();
            } catch (CSMDBException e) {
            	RMLog.log.exception(SessionDBCmdHandler.class.getSimpleName(), "findNumPairsInDriverByState", e);
            }
        }
        // Returns 0 after any logged failure, the same as when no pair matches.
        return numPairs;
    }

}
