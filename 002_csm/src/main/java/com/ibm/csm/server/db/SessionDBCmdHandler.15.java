/*
 * Runs static SQL reads and writes over replication-manager tables: session site locations, pairs,
 * points, copysets and drivers. Each finder opens its own DBCmdHandler, queries it, turns rows
 * into objects with row builders such as buildLocation, and closes the result set and then the
 * handler in a finally block. Query failures are logged and never thrown, so a finder returns
 * whatever rows it gathered before the failure, or an empty result. The batched finders split an
 * ID array into IN lists of at most 100 placeholders and reuse one handler for every batch. The
 * two change methods instead run on a handler the caller supplies and let CSMDBException
 * propagate.
 */
package com.ibm.csm.server.db;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.db.objects.SessionSiteLocation;
import com.ibm.csm.server.db.objects.SiteLocation;
import com.ibm.csm.server.log.ECLog;
import com.ibm.csm.server.log.RMLog;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds no state of its own: every method is static, and each finder's handler lives only for one
 * call.
 */
public class SessionDBCmdHandler extends DBCmdHandler
{
    public static Collection<SiteLocation> findLocationsForSessionSite(String sessionName, String siteName)
    {
        // Both names are joined into one string for the entry trace only; the query binds them
        // separately as parameters.
        RMLog.log.entry("SessionDBCmdHandler", "findLocationsForSessionSite", sessionName + " " + siteName);
        // Starts empty and is always returned, so a failed query gives an empty or partial list,
        // never null.
        List<SiteLocation> locations = new ArrayList<SiteLocation>();
        // A private handler for this call only; the finally block below closes it whatever
        // happens.
        DBCmdHandler db = new DBCmdHandler();

        ResultSet rs = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT ").append("REPMGR.SITELOCATIONS.*, ").append(
                            "(select EC.SITELOCATION.SITENAME " + 
                            "from EC.SITELOCATION where EC.SITELOCATION.SITELOCATIONID = REPMGR.SITELOCATIONS.SITELOCATIONID) as ").append("LOCATIONNAME ").append(
                                    " FROM REPMGR.SITELOCATIONS ").append(
                                            "WHERE ").append("SESSIONNAME = ? ").append(
                                                    " AND ").append("SITENAME = ?");
            // @formatter:on
            String str = sb.toString();
            // The traced SQL still holds the ? placeholders, not the bound session and site names.
            RMLog.log.trace("SessionDBCmdHandler", "findLocationsForSessionSite", str);

            // The parameter order must match the placeholders: session name for SESSIONNAME first,
            // then site name for SITENAME.
            rs = db.query(str, new Object[] { sessionName, siteName });
            while (rs.next())
            {
                // The row carries every REPMGR.SITELOCATIONS column plus LOCATIONNAME, which the
                // correlated subquery reads from EC.SITELOCATION by SITELOCATIONID and which is
                // NULL when no such row exists.
                SiteLocation location = buildLocation(rs);
                // A row that buildLocation rejects with null is skipped rather than ending the
                // loop.
                if (location != null)
                {
                    locations.add(location);
                }
            }
        }
        catch (SQLException e)
        {
            // Logged and not rethrown; rows added before the failure stay in the returned list.
            RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite", e);
        }
        catch (CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - CSMDBException", rmdbe);
        }
        finally
        {
            // rs is still null if db.query threw, so only a result set that was really opened gets
            // closed.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - ResultSet.close()", e);
                }
            }
            // Runs in its own try so that a failure closing the result set cannot stop the handler
            // from being closed.
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - DBCmdHandler.close()", e);
            }
        }
        RMLog.log.exit("SessionDBCmdHandler", "findLocationsForSessionSite");
        return locations;
    }


    public static Collection<SessionSiteLocation> findSessionsUsingLocationID(int locationID)
    {
        // The leading space makes the int a string so the logger receives text.
        RMLog.log.entry("SessionDBCmdHandler", "findSessionsUsingLocationID", " " + locationID);
        // Starts empty and is always returned, even when the query fails.
        List<SessionSiteLocation> sessions = new ArrayList<SessionSiteLocation>();
        DBCmdHandler db = new DBCmdHandler();

        ResultSet rs = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT ").append("REPMGR.SITELOCATIONS.* ").append(
                            " FROM REPMGR.SITELOCATIONS ").append(
                                    "WHERE ").append("SITELOCATIONID = ").append(locationID);
            // @formatter:on
            String str = sb.toString();
            // Because the ID is written straight into the SQL text, this trace shows the full
            // statement that is run.
            RMLog.log.trace("SessionDBCmdHandler", "findSessionsUsingLocationID", str);

            // Runs without bind parameters, since the int ID was appended as a literal when the
            // SQL was built.
            rs = db.query(str);
            while (rs.next())
            {
                // Each REPMGR.SITELOCATIONS row that uses the location becomes one
                // SessionSiteLocation; a null from the builder is skipped.
                SessionSiteLocation ssl = buildSessionSiteLocation(rs);
                if (ssl != null)
                {
                    sessions.add(ssl);
                }
            }
        }
        catch (SQLException e)
        {
            // Logged and swallowed; callers cannot tell a failed lookup from a location that no
            // session uses.
            RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID", e);
        }
        catch (CSMDBException rmdbe)
        {
            RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID - CSMDBException", rmdbe);
        }
        finally
        {
            // Closes the result set before the handler, mirroring findLocationsForSessionSite.
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                    RMLog.log.exception("SessionDBCmdHandler", "findLocationsForSessionSite - ResultSet.close()", e);
                }
            }
            try
            {
                // Always attempted, even when the query or the result-set close failed.
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findSessionsUsingLocationID - DBCmdHandler.close()", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findSessionsUsingLocationID");
        return sessions;
    }


    /**
     * Returns a map from each non-null point ID to the session IDs found for it in REPMGR.POINT;
     * an ID with no matching rows maps to an empty list.
     */
    public static Map<String, ArrayList<String>> findSessionsForPointIDs(String[] pointIDs)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findSessionsForPointIDs");

        // A null array gives an empty map; no handler is opened and the exit trace is not logged.
        if (pointIDs == null)
        {
            return new HashMap<String, ArrayList<String>>(0);
        }

        DBCmdHandler db = new DBCmdHandler();
        // Sized to the array length with load factor 1.0, so the map holds one entry per ID
        // without resizing.
        Map<String, ArrayList<String>> table = new HashMap<String, ArrayList<String>>(pointIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // This prefix is copied again into a fresh buffer after every batch, so each batch
            // starts from "where pointid in (".
            String baseQuery =
                    "select distinct pointid, sessionid " + "from repmgr.point " + "where pointid in (";
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            // Holds only the point IDs of the current batch and is cleared after each query runs.
            List<Object> params = new ArrayList<Object>();

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < pointIDs.length; i++)
            {
                // Null IDs add no placeholder and no map entry.
                if (pointIDs[i] != null)
                {
                    q.append("?");
                    params.add(pointIDs[i]);
                    // Seeding an empty list here is what gives IDs without matching rows an empty
                    // list instead of no entry.
                    table.put(pointIDs[i], new ArrayList<String>(1));
                    querySize++;
                }

                // Adds a separator only while the batch stays under 100 IDs, another element
                // follows, and this element was non-null; any other case closes and runs the
                // batch.
                if (querySize < 100 && i < pointIDs.length - 1 && pointIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    // A null element also ends the current batch early. For ["a", null, "b"], i=0
                    // leaves "in (?, ", and at i=1 the trailing comma is removed, giving "in (? )"
                    // run with [a]. Then "b" runs alone at i=2 as "in (?)".
                    if (pointIDs[i] == null)
                    {
                        // After ", " the comma sits two characters from the end, so only that
                        // position is checked before it is deleted.
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findSessionsForPointIDs", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // params holds exactly one value per ? in this batch's IN list, in the
                        // same order.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String pointid = rs.getString(1);
                            String sessionid = rs.getString(2);

                            // Rows whose point ID was never seeded into the table are ignored.
                            ArrayList<String> ar = table.get(pointid);
                            if (ar != null)
                            {
                                ar.add(sessionid);
                            }
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // A failed batch is logged and the loop moves on to later batches, so
                        // results can be partial.
                        RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        // Resetting in finally starts the next batch clean even when this batch's
                        // query failed.
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        params.clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findSessionsForPointIDs", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findSessionsForPointIDs");
        // Keys are all the non-null IDs given; each list holds the distinct session IDs the
        // queries returned for it.
        return table;
    }


    /**
     * Returns the copyset IDs from the given array that have a pair in this session and sequence
     * whose state1 equals the given state and which has no pending state.
     */
    public static Set<String> findCopysetIDsForPairsBySequenceAndState(String session, String sequence, String[] copysetIDs, String state)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined");

        // A null array gives an empty set without opening a handler.
        if (copysetIDs == null)
        {
            return new HashSet<String>(0);
        }

        DBCmdHandler db = new DBCmdHandler();
        // Duplicate IDs or rows collapse in the set; it is sized to the array length with load
        // factor 1.0.
        Set<String> set = new HashSet<String>(copysetIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // Only the trailing IN list changes between batches; session, sequence and state are
            // fixed placeholders ahead of it.
            String baseQuery =
                    new StringBuffer("select copysetid ").append(
                            "from repmgr.pair ").append(
                                    "where sessionname = ? ").append(
                                            "and sequencename = ? ").append(
                                                    "and state1 = ? and (pendingstate = '' or pendingstate is null) ").append(
                                                            "and copysetid in (").toString();
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            List<Object> params = new ArrayList<Object>();
            params.add(session);
            params.add(sequence);
            // String.valueOf turns a null state into the text "null", so a null state is bound as
            // that string rather than as SQL NULL.
            params.add(String.valueOf(state));

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < copysetIDs.length; i++)
            {
                // Nulls are skipped and, as in findSessionsForPointIDs, a null element closes and
                // runs the current batch early.
                if (copysetIDs[i] != null)
                {
                    q.append("?");
                    params.add(copysetIDs[i]);
                    querySize++;
                }

                // Stops adding separators once 100 IDs are in the batch; the 100th ID then runs
                // the batch without a trailing comma.
                if (querySize < 100 && i < copysetIDs.length - 1 && copysetIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    if (copysetIDs[i] == null)
                    {
                        // Deletes the comma left by the previous non-null element so the IN list
                        // does not end in ", )".
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // The bound values are session, sequence, state, then this batch's copyset
                        // IDs, matching the order of the placeholders.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String cpID = rs.getString(1);
                            set.add(cpID);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // Logged only; copyset IDs from other batches are still gathered into the
                        // set.
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        // Clears only the batch IDs and keeps the first three fixed parameters, so
                        // the next batch binds session, sequence and state again in the same
                        // slots.
                        params.subList(3, params.size()).clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceWhereDefined");
        return set;
    }


    /**
     * Returns the copyset IDs from the given array that have a pair in this session and sequence
     * with the given consistency flag and no pending state.
     */
    public static Set<String> findCopysetIDsForPairsBySequenceAndConsistency(String session, String sequence, String[] copysetIDs,
            boolean consistency)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency");

        // A null array gives an empty set and no handler is opened.
        if (copysetIDs == null)
        {
            return new HashSet<String>(0);
        }

        // The boolean maps to 1 for true and 0 for false, matching the integer isconsistent column
        // it is compared with.
        int consistencyINT = 0;
        if (consistency)
        {
            consistencyINT = 1;
        }

        DBCmdHandler db = new DBCmdHandler();
        Set<String> set = new HashSet<String>(copysetIDs.length, 1.0f);

        try
        {
            // @formatter:off
            int querySize = 0;
            // The consistency value is written into the SQL text, so only session and sequence are
            // bound ahead of the IN list.
            String baseQuery = new StringBuffer(
                    "select copysetid "
            ).append(
                    "from repmgr.pair "
            ).append(
                    "where sessionname = ? "
            ).append(
                    "and sequencename = ? "
            ).append(
                    "and isconsistent = " + consistencyINT + " and (pendingstate = '' or pendingstate is null) "
            ).append(
                    "and copysetid in ("
            ).toString();
            // @formatter:on

            StringBuffer q = new StringBuffer(baseQuery);
            // The first two entries stay fixed for every batch; the copyset IDs of each batch
            // follow them.
            List<Object> params = new ArrayList<Object>();
            params.add(session);
            params.add(sequence);

            // The IDs are queried in batches of at most 100.
            for (int i = 0; i < copysetIDs.length; i++)
            {
                // As in the other batched finders, nulls add no placeholder and a null closes the
                // current batch early.
                if (copysetIDs[i] != null)
                {
                    q.append("?");
                    params.add(copysetIDs[i]);
                    querySize++;
                }

                // A full batch of 100 IDs, the last element, or a null element all fall through to
                // closing and running the batch.
                if (querySize < 100 && i < copysetIDs.length - 1 && copysetIDs[i] != null)
                {
                    q.append(", ");
                }
                else if (querySize > 0)
                {
                    if (copysetIDs[i] == null)
                    {
                        // The character two positions from the end is a comma only when the
                        // previous element left a ", " separator.
                        int possibleComma = q.length() - 2;
                        char ch = q.charAt(possibleComma);
                        if (ch == ',')
                        {
                            q.deleteCharAt(possibleComma);
                        }
                    }
                    q.append(")");
                    String completeQuery = q.toString();
                    RMLog.log.trace("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", completeQuery);

                    ResultSet rs = null;
                    try
                    {
                        // A failure here is caught below, so one bad batch does not end the loop.
                        rs = db.query(completeQuery, params.toArray());

                        while (rs.next())
                        {
                            String cpID = rs.getString(1);
                            set.add(cpID);
                        }
                    }
                    catch (SQLException sqle)
                    {
                        // Logged and swallowed; the returned set may be missing the IDs of failed
                        // batches.
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", sqle);
                    }
                    catch (CSMDBException dbe)
                    {
                        RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", dbe);
                    }
                    finally
                    {
                        if (rs != null)
                        {
                            try
                            {
                                rs.close();
                            }
                            catch (SQLException e)
                            {
                            }
                        }
                        querySize = 0;
                        q = new StringBuffer(baseQuery);
                        // Trims the list back to its two fixed entries, session and sequence,
                        // before the next batch.
                        params.subList(2, params.size()).clear();
                    }
                }
            }
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
                RMLog.log.exception("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency", e);
            }
        }

        RMLog.log.exit("SessionDBCmdHandler", "findCopysetIDsForPairsBySequenceAndConsistency");
        return set;
    }


    /**
     * Gathers every pair across all sessions by walking each session's copy rules and collecting
     * the pairs of each sequence in turn.
     */
    public static Collection<PairLocal> findAllPairs() throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "findAllPairs()");

        // Any CSMDBException from the lookups propagates, so callers get either every pair or an
        // exception.
        Collection<SessionLocal> sessions = findAllSessions();
        Collection<PairLocal> allPairs = new ArrayList<PairLocal>();

        for (SessionLocal session : sessions)
        {
            CopyRules rules = session.getCopyRules();
            // Each sequence defined in the session's copy rules is queried separately, so the
            // number of queries grows with the total number of sequences.
            Collection<Sequence> sequences = rules.getSequences().values();

            for (Sequence sequence : sequences)
            {
                // The arguments are sequence name first, then session name.
                Collection<PairLocal> pairs = findPairsBySequence(sequence.getName(), session.getSessionName());
                allPairs.addAll(pairs);
            }
        }

        // The count in the exit trace is the total across every session.
        RMLog.log.exit("SessionDBCmdHandler", "findAllPairs", "found " + allPairs.size() + " pairs");
        return allPairs;
    }


    /**
     * Looks up the stored pair that matches the given pair's source ID, target ID and session
     * name, and returns it with source and target nicknames attached, or null when no row matches
     * or any error occurs.
     */
    public static PairLocal findPairCapacityAndNickname(PairLocal pair)
    {
        RMLog.log.entry("SessionDBCmdHandler", "findPairCapacityAndNickname(PairLocal)");
        // Opened just for this lookup and closed in the finally block.
        DBCmdHandler db = new DBCmdHandler();
        // Stays null unless a matching row is found and built, and that null is what the caller
        // receives.
        PairLocal detailedPairInfo = null;
        try
        {
            // @formatter:off
            StringBuffer sb = new StringBuffer(
                    "SELECT PAIR.*, ").append(
                            "(select EC.ELEMENTS.NICKNAME " + 
                            "from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.SOURCEID) as ").append("SOURCENICKNAME, ").append(
                                    "(select EC.ELEMENTS.NICKNAME " + 
                                    "from EC.ELEMENTS where EC.ELEMENTS.elementID = PAIR.TARGETID) as ").append("TARGETNICKNAME ").append(
                                            "FROM REPMGR.PAIR AS PAIR ").append(
                                                    "WHERE PAIR.SOURCEID = ? AND PAIR.TARGETID = ? AND PAIR.SESSIONNAME = ?"
            );
            // @formatter:on

            ResultSet rs = db.query(sb.toString(), new Object[] { pair.getSourceID(), pair.getTargetID(), pair.getSessionName() });
            // Only the first matching row is used; any further rows are ignored.
            if (rs.next())
            {
                // The row holds every PAIR column plus SOURCENICKNAME and TARGETNICKNAME, read
                // from EC.ELEMENTS by source and target element ID.
                detailedPairInfo = buildPairLocalWithNickname(rs);
            }
        }
        catch (Throwable dbe)
        {
            // Catches every Throwable, not only database errors, so this method never throws and
            // signals failure by returning null.
            RMLog.log.exception("SessionDBCmdHandler", "findPairCapacityAndNickname - CSMDBException", dbe);
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException csmdbe)
            {
                // Close failures are logged through ECLog, unlike the other logging in this
                // method.
                ECLog.log.exception("SessionDBCmdHandler", "findPairCapacityAndNickname - DBCmdHandler.close()", csmdbe);
            }
        }

        // The exit trace records only whether a pair was found.
        RMLog.log.exit("SessionDBCmdHandler", "findPairCapacityAndNickname", "found pair ? " + (detailedPairInfo != null));
        return detailedPairInfo;
    }


    /**
     * Replaces one volume ID with another everywhere REPMGR stores it: as pair source, pair
     * target, copyset ID in PAIR, COPYSET and POINT, and point ID.
     */
    public static void changeVolumes(DBCmdHandler db, String oldVolumeID, String newVolumeID) throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "changeVolumes(DBCmdHandler,String,String)",
                new String[] { oldVolumeID, newVolumeID });

        // One array serves all six statements because each has the form SET x = ? WHERE x = ?, so
        // the new ID must come first and the old ID second.
        Object[] stmtInserts = { newVolumeID, oldVolumeID };
        String srcsql = "UPDATE REPMGR.PAIR SET SOURCEID = ? WHERE SOURCEID = ?";
        // Runs on the caller's handler and does not close it, so connection handling belongs to
        // the caller.
        db.update(srcsql, stmtInserts);

        String tgtsql = "UPDATE REPMGR.PAIR SET TARGETID = ? WHERE TARGETID = ?";
        db.update(tgtsql, stmtInserts);

        String pairCopySetID = "UPDATE REPMGR.PAIR SET COPYSETID = ? WHERE COPYSETID = ?";
        db.update(pairCopySetID, stmtInserts);

        String copySetIdSQL = "UPDATE REPMGR.COPYSET SET COPYSETID = ? WHERE COPYSETID = ?";
        // A failure in any statement throws CSMDBException at once and skips the ones after it;
        // this method does no rollback of its own.
        db.update(copySetIdSQL, stmtInserts);

        String copySetIdInPointTableSQL = "UPDATE REPMGR.POINT SET COPYSETID = ? WHERE COPYSETID = ?";
        db.update(copySetIdInPointTableSQL, stmtInserts);

        String pointIdSql = "UPDATE REPMGR.POINT SET POINTID = ? WHERE POINTID = ?";
        // Point IDs are rewritten last, after the copyset ID column in POINT.
        db.update(pointIdSql, stmtInserts);

        RMLog.log.exit("SessionDBCmdHandler", "changeVolumes(DBCmdHandler,String,String)");
    }


    /**
     * Renames a driver ID within one session and sequence, in REPMGR.DRIVER first and then in the
     * pair cache.
     */
    public static void changeDriverName(DBCmdHandler db, String oldDriverID, String newDriverID, String sessionName,
            String sequenceName) throws CSMDBException
    {
        RMLog.log.entry("SessionDBCmdHandler", "changeDriverName(DBCmdHandler,String,String,String)",
                new String[] { oldDriverID, newDriverID, sessionName, sequenceName });

        // The order matches the placeholders: new ID for SET, then old ID, session name and
        // sequence name for the WHERE clause.
        Object[] stmtInserts = { newDriverID, oldDriverID, sessionName, sequenceName };

        // @formatter:off
        String driversql = 
                new StringBuffer("UPDATE ")
        .append("REPMGR.DRIVER SET ")
        .append("DRIVERID = ? ")
        .append("WHERE ")
        .append("DRIVERID = ?")
        .append(" AND ")
        .append("SESSIONNAME = ?")
        .append(" AND ")
        .append("SEQUENCENAME = ?")
        .toString();
        // @formatter:on

        db.update(driversql, stmtInserts);
        // Reached only when the database update did not throw, so the cache is never renamed for a
        // failed update; it runs with the same session, sequence, old and new IDs.
        Repository.pair.changeDriverName(sessionName, sequenceName, oldDriverID, newDriverID);

        // The handler is left open for the caller, as in changeVolumes.
        RMLog.log.exit("SessionDBCmdHandler", "changeDriverName(DBCmdHandler,String,String,String)");
    }
}
