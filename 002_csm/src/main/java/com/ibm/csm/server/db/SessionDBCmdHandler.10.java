/*
 * Looks up replication pair rows for a session by combinations of driver, sequence, state, pending
 * state and consistency-group membership, and returns them as PairLocal objects. Every finder
 * builds a parameterized SELECT over REPMGR.PAIR that also fetches the source and target nicknames
 * from EC.ELEMENTS. It runs the SELECT on its own DBCmdHandler and turns each row into a PairLocal
 * through buildPairLocalWithNickname. It then closes the handler in a finally block. Database
 * errors are logged rather than thrown, so callers always get a list back, possibly empty or
 * partial.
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

/**
 * Extending DBCmdHandler lets these static methods call buildPairLocalWithNickname without
 * qualification, because it is not declared here. Each call still creates a separate DBCmdHandler
 * instance that lives for one query and is closed before returning, so no state is shared between
 * calls.
 */
public class SessionDBCmdHandler extends DBCmdHandler
{
	
	/**
	 * Locates pairs not in a specific state for a specified driver, session and sequence
	 * 
	 * @param sessionID
	 * @param driverID
	 * @param pairState
	 * @param sequenceName
	 * @return Collection<PairLocal>
	 */	

	public static Collection<PairLocal> findPairsByDriverAndNotInState (String sessionID,
			                                                            String driverID,
			                                                            String pairState, 
			                                                            String sequenceName)
	{
		// The entry trace records session, driver and state but not sequenceName.
		RMLog.log.entry("SessionDBCmdHandler", "findPairsByDriverAndNotInState", 
				sessionID + " " + driverID + " " + pairState  );	
		// This list is returned on every path, so a query failure yields an empty list or the rows
		// read before the failure.
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			// The two scalar subqueries add SOURCENICKNAME and TARGETNICKNAME beside all PAIR
			// columns, matching element rows by SOURCEID and TARGETID. When no element row
			// matches, the nickname column is NULL rather than the pair being dropped.
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("DRIVERID").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			// Under SQL comparison rules a row whose STATE1 is NULL fails the <> test, so it is
			// excluded as well as rows equal to pairState.
			sb.append(" AND ").append("STATE1").append(" <> ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsByDriverAndNotInState", str);

			// Bind values must follow placeholder order, not parameter order. SESSIONNAME,
			// DRIVERID, SEQUENCENAME, STATE1 take sessionID, driverID, sequenceName, pairState, so
			// the last parameter, sequenceName, goes third here.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, driverID, sequenceName, pairState }
					);				

			// No ORDER BY is used, so pairs come back in whatever order the database returns the
			// rows.
			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				// A row that the builder turns into null is skipped rather than stored.
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			// Failures are only logged, so a caller cannot tell a failed query from one that
			// matched nothing.
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", rmdbe);
		}
		finally
		{
			// rs is still null when query threw, which is why it is checked before closing. The
			// result set is closed before the handler that produced it.
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState:rs.close", e);
				}
			}		
			// The handler close sits in its own try, so it runs even when closing the result set
			// failed.
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsByDriverAndNotInState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverAndNotInState","num pairs found = " + pairs.size() );
		return pairs;		

	}


	/**
	 * Locates pairs in a specific state for a sequence within a session
	 * 
	 * @param sessionID
	 * @param sequencename
	 * @param pairState
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsBySequenceAndState (String sessionID,
                                                                 String sequencename, 
                                                                 String pairState)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceAndState", 
				sessionID + " " + sequencename + " " + pairState  );	
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			// Unlike findPairsByDriverAndNotInState, this matches STATE1 exactly, and no driver
			// filter is applied.
			sb.append(" AND ").append("STATE1").append(" = ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsBySequenceAndState", str);

			// Three values fill the placeholders for SESSIONNAME, SEQUENCENAME and STATE1, in that
			// order.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, sequencename, pairState }
					);				

			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", rmdbe);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState:rs.close", e);
				}
			}		
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceAndState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceAndState", "num pairs found = " + pairs.size() );
		return pairs;		
	}		

	/**
	 * Locates pairs for a session and sequence in a specific state and pending state
	 * 
	 * @param sessionID
	 * @param sequencename
	 * @param pairState
	 * @param pendingState
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsBySequenceStateAndPendingState (String sessionID, 
                                                                               String sequencename, 
                                                                               String pairState,
			                                                                   String pendingState)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", 
				sessionID + " " + sequencename + " " + pairState + " " + pendingState  );	
		ArrayList <PairLocal> pairs = new ArrayList <PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer();
			sb.append("SELECT REPMGR.PAIR.*,")
			.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append(" FROM REPMGR.PAIR WHERE ");
			sb.append("SESSIONNAME").append(" = ? ");
			sb.append(" AND ").append("SEQUENCENAME").append(" = ? ");
			sb.append(" AND ").append("STATE1").append(" = ? ");
			// Both state columns must equal their arguments. For example, pairState "A" with
			// pendingState "B" returns only rows where STATE1 is "A" and PENDINGSTATE is "B".
			sb.append(" AND ").append("PENDINGSTATE").append(" = ? ");

			String str = sb.toString();
			RMLog.log.trace("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", str);

			// The order is session, sequence, state, then pending state, matching the four
			// placeholders above.
			rs = 
					db.query(
							str,
							new Object[] { sessionID, sequencename, pairState, pendingState }
					);				

			while(rs.next())
			{
				PairLocal pair = 
						buildPairLocalWithNickname(rs);
				if (pair != null)
					pairs.add(pair);
			}
		}
		catch(SQLException e)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", e);
		}
		catch (CSMDBException rmdbe)
		{
			RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", rmdbe);
		}
		finally
		{
			if(rs != null)
			{
				try
				{
					rs.close();
				}
				catch(Exception e)
				{
					RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState:rs.close", e);
				}
			}		
			try
			{
				db.close();
			}
			catch(CSMDBException e){
				RMLog.log.exception("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState", e);
			}
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceStateAndPendingState","exiting with " + pairs.size() + " pairs" );
		return pairs;	
	}

	
	/**
	 * Locates pairs for a specified driver, session and sequence
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 * @return Collection<PairLocal>
	 */	
	public static Collection<PairLocal> findPairsByDriver(
			String driverID,
			String sessionName,
			String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriver",
				driverID + " " + sessionName);		

		// Only driverID and sessionName are checked, and the exception is thrown before any
		// handler is created, so nothing needs closing. sequenceName is passed to the query
		// unchecked.
		if(driverID == null)
			throw new IllegalArgumentException (
			"driverID cannot be null."
			);
		else if(sessionName == null)
			throw new IllegalArgumentException (
			"sessionName cannot be null."
			);	

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		ResultSet rs = null;

		try{
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append("FROM REPMGR.PAIR WHERE ")
			.append("DRIVERID")
			.append(" = ? ")
			.append(" AND ")	
			.append("SESSIONNAME")
			.append(" = ? ")
			.append(" AND ")
			.append("SEQUENCENAME")
			.append(" = ? ");
			// Placeholders here run DRIVERID, SESSIONNAME, SEQUENCENAME, which is the same order
			// as the method's parameters.
			rs =
				db.query(sb.toString(),
						 new Object[] {
							driverID,
							sessionName,
							sequenceName
				}
			);

			while(rs.next())
			{
				PairLocal pair = 
					buildPairLocalWithNickname(rs);
				pairs.add(pair);
			}
		}
		catch(Exception dbe)
		{
			// Catching Exception covers SQLException, CSMDBException and any runtime exception
			// raised while building pairs. All of them are logged, and the pairs collected so far
			// are returned.
			RMLog.log.exception ("SessionDBCmdHandler",
							 "findPairsByDriver - CSMDBException", dbe);
		}		
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				RMLog.log.exception("SessionDBCmdHandler","findPairsByDriver - DBCmdHandler.close()", csmdbe);
			}			
		}

		// driverID is known to be non-null here because of the checks above. A driver "D1" with
		// three matches logs "D1 with 3 pairs".
		RMLog.log.exit("SessionDBCmdHandler","findPairsByDriver",
				new StringBuffer(driverID)
		.append( " " )
		.append("with " )
		.append(pairs.size())
		.append( " pairs")
		.toString());

		return pairs;		
	}

	
	/*
	 * Helper function that will find all driver Pairs that are NOT currently in a CG.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 */
	public static Collection<PairLocal> findPairsByDriverNotInCG(
			String driverID,
			String sessionName,
			String sequenceName)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriverNotInCG",
				driverID + " " + sessionName);
		
		// Delegates with isInCG false, so two entry traces appear for one call.
		return findPairsByDriverByInCG(driverID, sessionName, sequenceName, false);
	}	

	/*
	 * Helper function that will find all driver Pairs that are (not) in a CG.
	 * 
	 * @param driverID
	 * @param sessionName
	 * @param sequenceName
	 * @param isInCG - true show pairs IN a CG. false show pairs NOT in a CG
	 */
	public static Collection<PairLocal> findPairsByDriverByInCG(
			String driverID,
			String sessionName,
			String sequenceName,
			boolean isInCG)
	{
		RMLog.log.entry("SessionDBCmdHandler","findPairsByDriverByInCG",
				driverID + " " + sessionName + " " + isInCG);

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		// The flag becomes a number compared against ISINHWCONSISTENCYGROUP. True gives "= 1"
		// (pairs in a group) and false gives "= 0".
		int isInCgInt = ( isInCG ? 1 : 0);
		try
		{
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			// The consistency-group number is appended to the SQL text rather than bound, so only
			// three placeholders remain and the bind array holds three values. Because isInCgInt
			// can only be 0 or 1, the text varies in just two ways.
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as " ).append("SOURCENICKNAME").append(", ")
			.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as " ).append("TARGETNICKNAME").append(" ")
			.append("FROM REPMGR.PAIR WHERE ")
			.append("DRIVERID").append(" = ? ")
			.append(" AND ").append("SESSIONNAME").append(" = ? ")
			.append(" AND ").append("SEQUENCENAME").append(" = ? ")
			.append(" AND ").append("ISINHWCONSISTENCYGROUP")
			.append(" = ").append(isInCgInt);
			
			// The local class adapts buildPairLocalWithNickname to the IMassiveQueryHelper
			// callback that massiveQuery uses to build each row, so the same row mapping as the
			// other finders applies.
			class QueryHelper implements IMassiveQueryHelper<PairLocal>
			{			
				@Override
				public PairLocal buildObject(ResultSet rs) throws SQLException
				{
					return buildPairLocalWithNickname(rs);
				}
			}
			// The list from massiveQuery replaces the initial empty list. If massiveQuery throws,
			// the empty list stays and is returned.
			pairs = db.massiveQuery(sb.toString(), new QueryHelper(),
						new Object[] {
							driverID,
							sessionName,
							sequenceName
					}
				);
		}
		catch(CSMDBException dbe)
		{
			// Errors in the consistency-group finders go to ECLog, while their entry and exit
			// traces still go to RMLog.
			ECLog.log.exception
			(
					"SessionDBCmdHandler", "findPairsByDriverByInCG - CSMDBException",
					dbe
			);
		}		
		finally
		{
			try
			{
				db.close();
			}
			catch(CSMDBException csmdbe)
			{
				ECLog.log.exception
				(
						"SessionDBCmdHandler", "findPairsByDriverByInCG - DBCmdHandler.close()",
						csmdbe
				);
			}			
		}

		RMLog.log.exit("SessionDBCmdHandler", "findPairsByDriverByInCG",
				new StringBuffer(driverID)
		.append( " " )
		.append("with " )
		.append(pairs.size())
		.append( " pairs")
		.toString());

		return pairs;		
	}		
	
	/*
	 * Helper function that will find all Pairs of a sequence that are (not) in a CG.
	 * 
	 * @param sessionName
	 * @param sequenceName
	 * @param isInCG - true show pairs IN a CG. false show pairs NOT in a CG
	 */
	public static Collection<PairLocal> findPairsBySequenceByInCG(
			String sessionName,
			String sequenceName,
			boolean isInCG)
	{
		RMLog.log.entry("SessionDBCmdHandler", "findPairsBySequenceByInCG",
				sequenceName + " " + sessionName + " " + isInCG);

		List<PairLocal> pairs = new ArrayList<PairLocal>();
		DBCmdHandler db = new DBCmdHandler();
		// Same mapping as findPairsByDriverByInCG: true becomes 1 and false becomes 0, inlined
		// into the WHERE clause.
		int isInCgInt = (isInCG ? 1 : 0);
		try
		{
			// The query has no driver condition, so it returns pairs from every driver in the
			// session and sequence that share the given group membership.
			StringBuffer sb = new StringBuffer("SELECT REPMGR.PAIR.*,");
			sb.append(" (select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.SOURCEID) as ").append("SOURCENICKNAME").append(", ")
					.append("(select EC.ELEMENTS.NICKNAME from EC.ELEMENTS where EC.ELEMENTS.elementID = REPMGR.PAIR.TARGETID) as ").append("TARGETNICKNAME").append(" ")
					.append("FROM REPMGR.PAIR WHERE ")
					.append("SESSIONNAME").append(" = ? ")
					.append(" AND ").append("SEQUENCENAME").append(" = ? ")
					.append(" AND ").append("ISINHWCONSISTENCYGROUP")
					.append(" = ").append(isInCgInt);

			class QueryHelper implements IMassiveQueryHelper<PairLocal>
			{
				@Override
				public PairLocal buildObject(ResultSet rs) throws SQLException
				{
					return buildPairLocalWithNickname(rs);
				}
			}
			// Only session and sequence are bound, in that order, because the group flag is
			// already part of the SQL text.
			pairs = db.massiveQuery(sb.toString(), new QueryHelper(),
					new Object[]{
							sessionName,
							sequenceName
					}
			);
		} catch (CSMDBException dbe)
		{
			ECLog.log.exception
					(
							"SessionDBCmdHandler", "findPairsBySequenceByInCG - CSMDBException",
							dbe
					);
		} finally
		{
			try
			{
				db.close();
			} catch (CSMDBException csmdbe)
			{
				ECLog.log.exception
						(
								"SessionDBCmdHandler", "findPairsBySequenceByInCG - DBCmdHandler.close()",
								csmdbe
						);
			}
		}

		// The exit trace starts with the sequence name, so sequence "S1" with two matches logs "S1
		// with 2 pairs".
		RMLog.log.exit("SessionDBCmdHandler", "findPairsBySequenceByInCG",
				new StringBuffer(sequenceName)
						.append(" ")
						.append("with ")
						.append(pairs.size())
						.append(" pairs")
						.toString());

		return pairs;
	}

}
