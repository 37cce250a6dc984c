/*
 * Reads copyset and pair rows from the REPMGR tables and turns them into CopysetLocal objects, a
 * count or a yes/no answer for a session. Every public method is static and follows one pattern:
 * build a parameterized SQL string, create a fresh DBCmdHandler, run the query with an Object
 * array whose order matches the ? placeholders, map rows through buildCopysetLocal, and close the
 * result set and handler in finally. Database errors are logged and swallowed, so callers get an
 * empty collection, null or zero rather than an exception. No state is kept between calls.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Extends DBCmdHandler, but each method creates and closes its own DBCmdHandler instance, so no
 * handler is held across calls.
 */
public class SessionDBCmdHandler extends DBCmdHandler
{
    
    /**
     * Finds a list of all copysets that were added to a session.
     * 
     * @param sessionName the name of the session.
     * @return a collection of copyset objects.
     */
    public static Collection<CopysetLocal> findAllCopysets(String sessionName) 
    {
        RMLog.log.entry("SessionDBCmdHandler", "findAllCopysets", sessionName);
                        
        // Starts as an empty list so that a failed query returns an empty collection instead of
        // null.
        List<CopysetLocal> copysets = new ArrayList<CopysetLocal> ();
        // Created before the try so the finally block can always close it, whether the query
        // succeeded or threw.
        DBCmdHandler db = new DBCmdHandler(); 
        
        try
        {            
            // Selects every COPYSET column because the whole row is handed to buildCopysetLocal.
            StringBuffer sb = new StringBuffer("SELECT REPMGR.COPYSET.* ");
            sb.append("FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");

            // Local adapter that lets massiveQuery turn each ResultSet row into a CopysetLocal by
            // delegating to buildCopysetLocal.
            class QueryHelper implements IMassiveQueryHelper<CopysetLocal> 
            {
                @Override
                public CopysetLocal buildObject(ResultSet rs) throws SQLException  
                {
                    return SessionDBCmdHandler.buildCopysetLocal(rs);
                }
            }
            
            Object[] parms = new Object[] { sessionName };
            
            // Replaces the empty list; if massiveQuery throws, the assignment never happens and
            // the empty list from above is returned.
            copysets = db.massiveQuery(sb.toString(), new QueryHelper(), parms);
        }
        catch(CSMDBException dbe)
        {
            ECLog.log.exception("SessionDBCmdHandler", "findAllCopysets - CSMDBException", dbe);
        }
        finally
        {
            try
            {
                // A failure while closing is only logged, so it never replaces the list already
                // obtained.
                db.close();
            }
            catch(CSMDBException csmdbe)
            {
                ECLog.log.exception("SessionDBCmdHandler", "findAllCopysets - DBCmdHandler.close()", csmdbe);
            }
        }                       
        
        RMLog.log.exit("SessionDBCmdHandler", "findAllCopysets", sessionName);
        return copysets;
    }
    /**
     * Finds a copyset in a session based on the copyset ID.
     * 
     * @param copysetID the ID of the copyset.
     * @param sessionName the name of the session that the copyset was used for.
     * @return the copyset found, or null.
     */
    public static CopysetLocal findCopyset(String copysetID, String sessionName) 
    {
        // Stays null when no row matches or the query fails, which is what callers receive in
        // those cases.
        CopysetLocal cs = null;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            // Both columns are exact matches, session name first and copyset ID second, the same
            // order as the parms array below.
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");
            sb.append(" AND ");
            sb.append("COPYSETID");
            sb.append(" = ? ");

            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetUsingWildcard", str + "; parms=" + sessionName  + " " + copysetID);
            Object[] parms = new Object[] { sessionName, copysetID };
            rs = db.query(str, parms);
                       
            // The loop returns on its first pass, so it acts as an if: only the first matching row
            // is used and any others are ignored. The finally block still closes the result set
            // and handler before the value reaches the caller.
            while (rs.next())
            {
                cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                return cs;                
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
        }
        finally
        {
            // rs is still null when db.query threw before returning, so only an opened result set
            // is closed.
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
            }
        }
            
        // Reached when no row matched or an exception was caught; cs is then still null.
        return cs;
    }

    /**
     * Finds a copyset whose session name and copyset ID match the given LIKE patterns.
     * 
     * @param copysetID the LIKE pattern for the copyset ID.
     * @param sessionName the LIKE pattern for the session name.
     * @return the first copyset found, or null.
     */
    public static CopysetLocal findCopysetUsingWildcard(String copysetID, String sessionName) 
    {
        CopysetLocal cs = null;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            // LIKE lets callers pass SQL patterns; for example a session pattern of "S%" with a
            // copyset pattern of "%" matches every copyset in every session whose name starts with
            // S. Both patterns are required, since each placeholder gets a value.
            sb.append(" LIKE ? ");
            sb.append(" AND ");
            sb.append("COPYSETID");
            sb.append(" LIKE ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetUsingWildcard", str + "; parms=" + copysetID  + " " + sessionName);
            // The array follows the placeholder order (session pattern, then copyset pattern),
            // which is the reverse of the method's argument order.
            Object[] parms = new Object[] { sessionName, copysetID };
            rs = db.query(str, parms);
                       
            // Only the first matching row is turned into a copyset; with no ORDER BY, which row
            // comes first when several match is up to the database.
            while (rs.next())
            {
                cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                return cs;                
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetUsingWildcard", rmdbe);
            }
        }
            
        return cs;
    }

    /**
     * Finds all copysets whose copyset ID matches the given LIKE pattern.
     * 
     * @param copysetID the LIKE pattern for the copyset ID.
     * @return a collection of the copysets found.
     */
    public static Collection<CopysetLocal> findCopysetsUsingWildcard(String copysetID) 
    {
        // Empty when nothing matches or the query fails; copysets already added before a failure
        // while reading rows stay in the list.
        ArrayList<CopysetLocal> copysets = new ArrayList<CopysetLocal>();
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            sb.append("SELECT * FROM REPMGR.COPYSET WHERE ");
            sb.append("COPYSETID");
            // No session filter, so matches may come from any session.
            sb.append(" LIKE ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findCopysetsUsingWildcard", str + "; parms=" + copysetID);
            Object[] parms = new Object[] { copysetID };
            rs = db.query(str, parms);
                       
            // Unlike the single-result finders, every matching row is collected.
            while (rs.next())
            {
                CopysetLocal cs = SessionDBCmdHandler.buildCopysetLocal(rs);
                copysets.add(cs); 
            }
            
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetsUsingWildcard", rmdbe);
            }
        }
            
        return copysets;
    }
    
    /**
     * Determines if the source and target pairs in the copy set exist in the session with
     * the supplied sequence names.
     * 
     * @param copyset the model object representing this copyset.
     * @param sessionName the name of the session.
     * @param sequences the sequence objects needed to get the copyset element IDs.
     * @return true if every pair exists and all pairs belong to the same copyset; otherwise false.
     */
    public static boolean doesCopysetByPairsExistInSession(CopySet copyset, String sessionName, Hashtable<String, Sequence> sequences)
    {
    	RMLog.log.entry("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", copyset.getCopysetInternalName() + " " + sessionName);
    	
        // Holds the COPYSETID of the first pair found; every later pair must report the same ID.
        String csID = null;    	
    	// Indexed by each sequence's source and target positions, so the list must be long enough
    	// for every index a sequence names.
    	List<Element> elements = copyset.getElements();
    	        
        // One query per sequence; an empty sequences table skips the loop entirely and the method
        // returns true.
        for (Enumeration<Sequence> seqEnum = sequences.elements(); seqEnum.hasMoreElements();) 
        {
        	// A new handler per sequence, closed in this iteration's finally block, which also
        	// runs when the loop exits early with return false.
        	DBCmdHandler db = new DBCmdHandler();
            Sequence seq = seqEnum.nextElement();
            // Positions in the copyset's element list, not element IDs; the IDs are read from the
            // elements below.
            int src = seq.getSource();
            int tgt = seq.getTarget();
            String seqName = seq.getName();
            ResultSet rs = null;
            
            try
            {
            	// Get the target and source elements
            	Element es = elements.get(src);
            	Element et = elements.get(tgt);
            	            	 
                StringBuffer sb = new StringBuffer();
                sb.append("SELECT ");
                sb.append("COPYSETID");
                sb.append(" FROM REPMGR.PAIR WHERE ");
                sb.append("SOURCEID");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("TARGETID");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("SEQUENCENAME");
                sb.append(" = ? ");
                sb.append(" AND ");
                sb.append("SESSIONNAME");
                sb.append(" = ? ");

                String str = sb.toString();
                RMLog.log.trace("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", str);                
                // Element IDs are bound as strings, in the same order as the four placeholders:
                // source, target, sequence name, session name.
                Object[] parms = new Object[] { String.valueOf(es.getElementID()), String.valueOf(et.getElementID()), seqName, sessionName };
                rs = db.query(str, parms);
                           
                // Only the first row of each query is examined.
                if (rs.next())
                {
                	// All pairs must belong to the same copyset; otherwise the copyset
                	// is not valid for this session.
                	if (csID == null)
                	{
                		csID = rs.getString("COPYSETID");
                	}
                	else if (csID.equals(rs.getString("COPYSETID")) == false)
                	{
                		// For example, if sequence H1-H2 finds copyset "A" and sequence H2-H3
                		// finds copyset "B", the pairs are split across copysets and the answer is
                		// false.
                		return false;
                	}
                }
                else
                {
                	// The row must exist for the copyset to exist as well
                	return false;
                }
            }
            catch(SQLException e) 
            {            
                RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", e);
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", rmdbe);
            }
            finally
            {
                if (rs != null)
                {
                    try  
                    { 
                        rs.close();
                    } 
                    catch (Exception e) 
                    { 
                    	RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession:rs.close", e);
                    }
                }
                
                try
                {
                    db.close();
                }
                catch(CSMDBException rmdbe)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "doesCopysetByPairsExistInSession", rmdbe);
                }        	
            }
        }
        
        // Reached when no sequence rejected the copyset, including right away when there are no
        // sequences.
        return true;    
    }    
    /**
     * Finds and returns the number of copysets that are in a session.
     * 
     * @param sessionName the session to count the number of copysets.
     * @return the number of copysets in this session.
     */
    public static int findNumCopysetsInSession(String sessionName) 
    {
        // Returned unchanged when the query fails.
        int numCopysets = 0;
        DBCmdHandler db = new DBCmdHandler();        
        ResultSet rs = null;
        
        try
        {
            StringBuffer sb = new StringBuffer();
            // The count is aliased so the value can be read by name below.
            sb.append("SELECT COUNT(");
            sb.append("COPYSETID");
            sb.append(") as NUM_COPYSET_COUNT ");
            sb.append("FROM REPMGR.COPYSET WHERE ");
            sb.append("SESSIONNAME");
            sb.append(" = ? ");
            
            String str = sb.toString();
            RMLog.log.trace("SessionDBCmdHandler", "findNumCopysetsInSession", str + "; parms=" + sessionName);
            Object[] parms = new Object[] { sessionName };
            rs = db.query(str, parms);
                       
            // COUNT always yields exactly one row, so the first pass returns it; a session with
            // three copyset rows returns 3, and an unknown session returns 0.
            while (rs.next())
            {
                numCopysets = rs.getInt("NUM_COPYSET_COUNT");
                return numCopysets;
            }
        }
        catch(SQLException e) 
        {            
            RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", e);
        }
        catch(CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", rmdbe);
        }
        finally
        {
            if (rs != null)
            {
                try  
                { 
                    rs.close();
                } 
                catch (Exception e) 
                { 
                	RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession:rs.close", e);
                }
            }
            
            try
            {
                db.close();
            }
            catch(CSMDBException rmdbe)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findNumCopysetsInSession", rmdbe);
            }
        }
            
        // Reached after a caught exception, giving 0.
        return numCopysets;
    }    

}
