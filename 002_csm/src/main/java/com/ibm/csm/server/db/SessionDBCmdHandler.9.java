/*
 * Looks up replication pair rows in REPMGR.PAIR and turns each into a PairLocal through the
 * inherited buildPairLocalWithNickname. Pairs are selected by session plus source, target,
 * copyset, or driver and state. Each static method opens its own DBCmdHandler and builds a
 * parameterized SELECT whose two correlated subqueries pull element names from EC.ELEMENTS. It
 * runs the query through that handler, then closes the result set and then the handler in a
 * finally block, so no state is shared between calls. Database failures are logged and swallowed,
 * so callers get null or an empty or partly filled collection rather than an exception.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Extends DBCmdHandler so the static finders can call buildPairLocalWithNickname directly; each
 * finder still creates a plain DBCmdHandler for its own query.
 */
public class SessionDBCmdHandler extends DBCmdHandler {

	/**
	 * Find a Pair by its sourceID and sequence within a session.
	 * Only the first matching row is used.
	 * @param sourceID The sourceID of the pair to find
	 * @param sessionName The name of the session
	 * @param sequenceName The name of the sequence
	 * @return the Pair if found or null if not
	 */
	public static PairLocal findPairBySourceAndSequence(String sourceID, String sessionName, String sequenceName) {
		RMLog.log.entry("SessionDBCmdHandler", "findPairBySourceAndSequence", sourceID + " " + sessionName );
		PairLocal ret = null;
		// Created before the try so the finally block can always reach db.close(), even when
		// building or running the query fails.
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		PairLocal pair = null;
		try {	
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			// Scalar correlated subquery: for each pair row it returns the NICKNAME of the element
			// whose elementID equals SOURCEID; if no element matches, the column is NULL and the
			// pair row is still returned.
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			// Every finder in this class uses these same two aliases, so the one row builder
			// serves all of them.
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// Values are bound to the ? placeholders in the order they appear in the text, so the
			// Object array passed to db.query must list them in this same order.
			sql.append( "SOURCEID" ).append( " = ? " );
			sql.append( " AND " ).append( "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append( "SEQUENCENAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairBySourceAndSequence", query);
			rs = db.query(query, new Object[]{sourceID, sessionName, sequenceName});
			// Only the first row is read; the query has no ORDER BY, so if several rows match,
			// which one is returned depends on the database.
			if ( rs.next() ) {
				pair = buildPairLocalWithNickname(rs);
				ret = pair;
			}
		}
		catch( SQLException e)
		{
			// Any failure, from the query or from building the pair, yields null, the same value
			// as no match, so callers cannot tell the two apart.
			RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", e);
			ret = null;
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", rmdbe );
			ret = null;
		}
		finally
		{
			// rs remains null when db.query throws, hence the guard; the result set is closed
			// before the handler that produced it.
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e); }
			}
			// Close errors are only logged, so they never replace the value the method returns.
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairBySourceAndSequence", rmdbe); }
		}
		
		return ret;
	}
	
	/**
	 * Find a Pair by its targetID and sequence within a session.
	 * Only the first matching row is used.
	 * @param targetID The targetID of the pair to find
	 * @param sessionName The name of the session
	 * @param sequenceName The name of the sequence
	 * @return the Pair if found or null if not
	 */
	public static PairLocal findPairByTargetAndSequence(String targetID, String sessionName, String sequenceName) {
		RMLog.log.entry("SessionDBCmdHandler", "findPairByTargetAndSequence", targetID + " " + sessionName);
		PairLocal ret = null;
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		PairLocal pair = null;
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// Identical to the source finder except that the filter is on TARGETID instead of
			// SOURCEID.
			sql.append( "TARGETID" ).append( " = ? " );
			sql.append( " AND " ).append( "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append( "SEQUENCENAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairByTargetAndSequence", query);
			rs = db.query(query, new Object[]{targetID, sessionName, sequenceName});
			// As above, only the first matching row is turned into a pair.
			if ( rs.next() ) {
				pair = buildPairLocalWithNickname(rs);
				ret = pair;
			}
		}
		catch( SQLException e)
		{
			// A failure again collapses to null, indistinguishable from no matching pair.
			RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", e);
			ret = null;
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", rmdbe );
			ret = null;
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPair:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairByTargetAndSequence", rmdbe); }
		}
		
		return ret;
	}
	
	/**
	 * Find a collection of pairs associated with the copyset specified.
	 * @param copysetID
	 * @param sessionName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByCopyset(String copysetID, String sessionName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByCopyset", copysetID + " " + sessionName);
		// Created up front so the method returns an empty list, never null, when nothing matches
		// or the query fails.
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			sql.append(  "COPYSETID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SESSIONNAME" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByCopyset", query);
			rs = db.query(query, new Object[]{copysetID, sessionName});
			
			// Rows for which the builder returns null are skipped, so the list can hold fewer
			// pairs than rows read. If an exception is thrown mid-loop, the pairs already added
			// are still returned.
			while (rs.next()) {
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", rmdbe );
		}
		finally
		{
			// Same cleanup order as the single-pair finders: result set first, then the handler.
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByCopyset", rmdbe); }
		}
		
		return ret;
	}
	
	
	/**
	 * Find a collection of pairs in a session associated with the driver and in the state specified.
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByDriverAndState(String sessionID, String driverID, String pairState, String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndState", sessionID + " " + driverID + " " + pairState);
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			sql.append( "(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			// The sessionID argument is compared against the SESSIONNAME column.
			sql.append(  "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "DRIVERID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SEQUENCENAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "STATE1" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndState", query);
			// The array lists sequenceName before pairState to match the placeholder order
			// SESSIONNAME, DRIVERID, SEQUENCENAME, STATE1, which differs from the method's
			// parameter order; swapping them would filter SEQUENCENAME by the state and STATE1 by
			// the sequence.
			rs = db.query(query, new Object[]{sessionID, driverID, sequenceName, pairState});
			
			while (rs.next()) {
				// Each row becomes one pair; a null result from the builder is dropped rather than
				// added.
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", rmdbe );
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndState", rmdbe); }
		}
		// The logged count reflects only what was collected, so after a swallowed failure it can
		// be zero or partial.
		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndState", "num pairs found = " + ret.size());
		return ret;
	}
	
	/**
	 * Find a collection of pairs in a session associated with the driver and in the state specified,
	 * using the elements' internal names in place of their nicknames.
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return collection of pairs (empty if none found)
	 */
	public static Collection<PairLocal> findPairsByDriverAndStateNicknameAsKey(String sessionID, String driverID, String pairState, String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", sessionID + " " + driverID + " " + pairState);
		ArrayList<PairLocal> ret = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;
		
		try {
			StringBuffer sql = new StringBuffer();
			sql.append( "SELECT REPMGR.PAIR.*, " );
			// INTERNALNAME is selected under the SOURCENICKNAME alias, so the shared row builder
			// receives internal names in the columns it reads as nicknames, with no separate
			// builder needed.
			sql.append( "(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as SOURCENICKNAME, ");
			// The target side likewise carries INTERNALNAME under the TARGETNICKNAME alias.
			sql.append( "(select EC.ELEMENTS.INTERNALNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as TARGETNICKNAME " +  " FROM REPMGR.PAIR WHERE ");
			sql.append(  "SESSIONNAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "DRIVERID" ).append( " = ? " );
			sql.append( " AND " ).append(  "SEQUENCENAME" ).append( " = ? " );
			sql.append( " AND " ).append(  "STATE1" ).append( " = ? " );
			String query = sql.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", query);
			// Same binding order as findPairsByDriverAndState: sequenceName must precede pairState
			// to match the SEQUENCENAME and STATE1 placeholders.
			rs = db.query(query, new Object[]{sessionID, driverID, sequenceName, pairState});
			
			while (rs.next()) {
				// The builder is the same one used by the nickname finders; only the subquery
				// column differs.
				PairLocal pair = buildPairLocalWithNickname(rs);
				if( pair != null )
				{
					ret.add(pair);
				}
			}
		}
		catch( SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", e);
		}
		catch ( CSMDBException rmdbe ) 
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", rmdbe );
		}
		finally
		{
			if ( rs != null )
			{
				try { rs.close(); } catch (Exception e) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey:rs.close", e); }
			}
			try { db.close(); } 
			catch (CSMDBException rmdbe) { RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", rmdbe); }
		}
		// As with the nickname version, a zero count may mean either no rows or a logged failure.
		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndStateNicknameAsKey", "num pairs found = " + ret.size());
		return ret;
	}
	
	
}
