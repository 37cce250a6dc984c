/*
 * Removes copysets from a session in two phases. deletePairsOnDrivers groups the pairs of the
 * given copysets by sequence and driver, then walks the sequences in their configured delete
 * order. For each driver it issues one hardware delete through a DeletePairs instance, which is
 * queued on a thread pool and may also be run inline by the caller. removeCopyset then drops a
 * copyset's pairs, any drivers left with no pairs, its points and the copyset row, all inside one
 * database and repository transaction. Each DeletePairs is shared between the calling thread and a
 * pool worker, and an AtomicBoolean decides which of them runs the delete, so it runs once;
 * results go into caller-supplied CmdResult lists and failures come back as booleans or the
 * REMOVE_PAIRS codes rather than as exceptions.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.cache.RepositoryTransaction;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.CopysetLocal;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import com.ibm.csm.util.thread.WorkerThread;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Copyset deletion helpers.<br>
 * Pairs are deleted from the hardware sequence by sequence, one worker per driver, and afterwards
 * the pairs, points and copysets are removed from the database.
 **/

public class CopysetCleanup
{
    /**
     * Status codes for removePairs; the removePairs shown here returns only REMOVE_PAIRS_NO_ERROR
     * or REMOVE_PAIRS_DB_ERROR.
     */
    public static final int REMOVE_PAIRS_NO_ERROR = 0;
    public static final int REMOVE_PAIRS_HW_ERROR = 1;
    public static final int REMOVE_PAIRS_DB_ERROR = 2;

    /**
     * Deletes one copyset's database records and returns true on error, and also whenever redefine
     * is set. With redefine, it removes the pairs and only the target points, and keeps the
     * copyset row and source points. Otherwise it removes the pairs, all points and the copyset
     * row. All steps share one handler with auto-commit off plus a RepositoryTransaction over the
     * pair and driver caches. Both are committed only when every step succeeds.
     */
    public static boolean removeCopyset(String sessionName, CopysetLocal copyset, ArrayList<CmdResult> allResults, boolean redefine, boolean force, boolean softDelete, String timestamp)
    {
        String METHOD = "removeCopyset";
        Log.entry("CopysetCleanup", METHOD, "Copyset name = " + copyset.getCopysetID());// Do not remove!

        // The parsed date is stamped on every CmdResult this method adds.
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        boolean isError = false;
        String copysetID = copyset.getCopysetID();

        // remove the pairs for the copysets
        int pairError = REMOVE_PAIRS_NO_ERROR;
        boolean pointError = false;

        // local handler and transaction
        SessionDBCmdHandler cmdHandler = new SessionDBCmdHandler();
        // Auto-commit is turned off so the pair, point and copyset deletes commit or roll back as
        // one unit; if that call fails it is only logged and the work still goes ahead.
        try
        {
            cmdHandler.setAutoCommit(false);
        }
        catch (CSMDBException csmdbe)
        {
            Log.exception("CopysetCleanup", METHOD + " - Unable to set autocommit to false", csmdbe);// Do not remove!
        }

        // The repository transaction stages pair and driver removals against the Repository.pair
        // and Repository.driver caches using the same handler, so the commit and rollback calls
        // below act on cache and database together.
        RepositoryTransaction transaction = new RepositoryTransaction(cmdHandler, Repository.pair, Repository.driver);

        // retrieve all of the pairs in the copyset
        Collection<PairLocal> pairsInCopyset = Repository.pair.findPairsByCopyset(copyset.getCopysetID(), sessionName);

        // With a pair error and no force, nothing is removed: the handler and repository
        // transaction both roll back and the handler is closed.
        if ((pairError != REMOVE_PAIRS_NO_ERROR) && (!force))
        {
            Log.trace("CopysetCleanup", METHOD, "Pair is in error and force is not specified. Closing db conneciton");
            try
            {
                cmdHandler.rollback();
                transaction.rollback();
            }
            catch (CSMDBException e)
            {
                Log.exception("CopysetCleanup", METHOD + ": unexpected csmdb exception", e);// Do not remove!
            }
            try
            {
                cmdHandler.close();
            }
            catch (CSMDBException e)
            {
                Log.exception("CopysetCleanup", METHOD + ": csmdb exception trying to close handler", e);// Do not remove!
            }
        }
        else
        {
            try
            {
                try
                {

                    // call removePair to remove the pairs
                    int pairRemoveError = removePairs(transaction, sessionName, copyset, pairsInCopyset, allResults, force, cmdDate);

                    // if no error, call remove points to remove points
                    if (pairRemoveError == REMOVE_PAIRS_DB_ERROR)
                    {
                        // Only a DB error from removePairs stops the later steps; in that case the
                        // point and copyset deletes are skipped and everything rolls back below.
                        isError = true;
                    }
                    if (!isError)
                    {
                        // For a redefine, removeSource is false, so only target points are
                        // deleted, and the copyset row is not deleted further down.
                        if (redefine)
                        {
                            isError = removePoints(cmdHandler, sessionName, copyset, allResults, false, true, cmdDate);
                        }
                        else
                        {
                            // For a full delete, removeSource is true, so source and target points
                            // are deleted.
                            pointError = removePoints(cmdHandler, sessionName, copyset, allResults, true, false, cmdDate);
                            if (pointError)
                            {
                                isError = true;
                            }
                        }
                    }
                    // delete copyset
                    if (!isError && !redefine)
                    {
                        // The copyset row is deleted only after its pairs and points were removed
                        // without error.
                        try
                        {
                            cmdHandler.deleteCopyset(sessionName, copysetID);
                        }
                        catch (CSMDBException re)
                        {
                            Log.exception("CopysetCleanup", METHOD + ": copyset failed removal", re);// Do not remove!
                            // The message inserts are the copyset ID, the session name and the
                            // exception text.
                            allResults.add(new CmdResult("IWNR1150E", new String[]
                            {
                                    copysetID, sessionName, re.getMessage()
                            }, cmdDate));
                            isError = true;
                        }
                        catch (Exception e)
                        {
                            Log.trace("CopysetCleanup", METHOD, "exception message:" + e.getMessage());// Do not remove!
                            Log.exception("CopysetCleanup", METHOD + ": catchall", e);// Do not remove!
                            allResults.add(new CmdResult("IWNR1150E", new String[]
                            {
                                    copysetID, sessionName, e.getMessage()
                            }, cmdDate));
                            isError = true;
                        }
                    }

                    // The handler is committed before the repository transaction; on any error
                    // both roll back, undoing the staged pair, driver and point deletes.
                    if (isError)
                    {
                        cmdHandler.rollback();
                        transaction.rollback();
                    }
                    else
                    {
                        cmdHandler.commit();
                        transaction.commit();
                    }
                }
                catch (CSMDBException e)
                {
                    // Reached when commit, rollback or a handler call throws; the inner finally
                    // still rolls back the repository transaction when the handler rollback itself
                    // throws.
                    Log.exception("CopysetCleanup", METHOD + ": csmdb exception removing copyset", e);// Do not remove!
                    try
                    {
                        try
                        {
                            cmdHandler.rollback();
                        }
                        finally
                        {
                            transaction.rollback();
                        }
                    }
                    catch (Exception e2)
                    {
                        Log.exception("CopysetCreation", METHOD + ": unexpected csmdb exception", e2);// Do not remove!
                    }
                }
            }
            finally
            {
                try
                {
                    // The handler is closed on every path through the else branch; exceptions here
                    // are only logged.
                    cmdHandler.close();
                    transaction.commit();
                }
                catch (Exception e)
                {
                    Log.exception("CopysetCleanup", METHOD + ": csmdb exception trying to close handler", e);// Do not remove!
                }
            }
        }

        // A hardware error code for the pairs also counts as failure.
        if (pairError == REMOVE_PAIRS_HW_ERROR)
        {
            isError = true;
        }

        Log.exit("CopysetCleanup", METHOD);// Do not remove!
        // redefine copyset always has an error
        return isError || redefine;
    }

    /**
     * Deletes the pairs of the given copysets from the hardware, one sequence at a time in delete
     * order and one batch per driver. It returns the copysets the caller may go on to remove from
     * the database, plus the progress units counted. unitWorth is the progress credited per pair:
     * a driver batch of 4 pairs with unitWorth 0.5 adds 2.0 units, and the listener receives the
     * integer part of the running total. Without force, an error in one sequence stops the later
     * sequences and narrows the returned copyset list.
     */
    public static ResultForDeletePairsOnDriver deletePairsOnDrivers(String sessionName, ArrayList<CopysetLocal> copysets, ArrayList<CmdResult> resultsVector, boolean force,
            boolean softDelete, Date cmdDate, float unitWorth, CommandStatusListener commandStatusListener)
    {
        String METHOD = "deletePairsOnDrivers";
        Log.entry("CopysetCleanup", METHOD, copysets.size());// Do not remove!

        // The caller's list is returned as is unless an error occurs without force.
        ArrayList<CopysetLocal> copysetsToDelete = copysets; // this could get reset if there was an error..

        // An enclosing instance is needed because DeletePairs is an inner, non-static class.
        CopysetCleanup cc = new CopysetCleanup();

        float unitsRemoved = 0;
        RMUtil.getFormattedDate();

        boolean deleteError = false;

        // Sequences come from the session's copy rules and are put in a Vector indexed by delete
        // order.
        CopyRules rules = (StateMgr.getStateMgr(sessionName)).getCopyRules();
        Vector<Sequence> seqVector = orderSequencesForDeletion(rules.getSequences());

        // create a hashmap of pairs for each sequence
        HashMap<String, HashMap<String, ArrayList<PairLocal>>> pairHash = new HashMap<String, HashMap<String, ArrayList<PairLocal>>>();

        // walk the copysets and create the hashmap of all pairs by driver and sequence
        for (CopysetLocal copyset : copysets)
        {
            // Pairs are grouped as sequence name, then driver ID, then a pair list, so that one
            // delete is issued per driver per sequence.
            Collection<PairLocal> pairsInCopyset = Repository.pair.findPairsByCopyset(copyset.getCopysetID(), sessionName);
            for (PairLocal pair : pairsInCopyset)
            {
                Log.trace("CopysetCleanup", METHOD, "add pair with source " + pair.getSourceID() + " and target " + pair.getTargetID() + " to driver " + pair.getDriverID()); // Do not remove!

                String seq = pair.getSequenceName();
                String driver = pair.getDriverID();

                // The nested map and list are created the first time a pair for that sequence or
                // driver is seen.
                if (pairHash.get(seq) == null)
                {
                    Log.trace("CopysetCleanup", METHOD, "creating new hashmap for seq " + seq);
                    pairHash.put(seq, new HashMap<String, ArrayList<PairLocal>>());
                }
                if (pairHash.get(seq).get(driver) == null)
                {
                    Log.trace("CopysetCleanup", METHOD, "creating new hashmap for driver " + driver);
                    pairHash.get(seq).put(driver, new ArrayList<PairLocal>());
                }
                pairHash.get(seq).get(driver).add(pair);
            }
        }

        // now walk the sequence table and process the sequences one by one in their deletion order.
        for (Sequence seq : seqVector)
        {
            // Only sequences with visibility 0 or with backup support are processed; pairs in
            // other sequences are not deleted by this method.
            if (seq.getVisibility() == 0 || seq.isBackupSupported())
            {
                Log.trace("CopysetCleanup", METHOD, "process the delete for pairs in sequence " + seq.getName()); // Do not remove!

                // drivers to process
                HashMap<String, ArrayList<PairLocal>> driverHashBySeq = pairHash.get(seq.getName());
                // A sequence with no pairs among these copysets is skipped.
                if (driverHashBySeq == null)
                {
                    continue;
                }
                Set<String> driversForSeq = driverHashBySeq.keySet();
                Log.trace("CopysetCleanup", METHOD, "there are " + driversForSeq.size() + " drivers for this sequence"); // Do not remove!

                ArrayList<DeletePairs> delPairs = new ArrayList<DeletePairs>(driversForSeq.size());
                for (String driverID : driversForSeq)
                {
                    // get all the pairs for the driver

                    // go to the hardware
                    Log.trace("CopysetCleanup", METHOD, "Looking up driver with driver id: " + driverID);// Do not remove!
                    // The driver record is looked up by session, sequence and driver ID.
                    DriverLocal driver = Repository.driver.findDriver(new DriverIdentifier(sessionName, seq.getName(), driverID));
                    ArrayList<PairLocal> pairsByDriver = driverHashBySeq.get(driverID);
                    if (pairsByDriver.size() > 0)
                    {
                        Log.trace("CopysetCleanup", METHOD, "Going to terminate " + pairsByDriver.size() + " pairs from the hw"); // Do not remove!

                        // The DeletePairs constructor queues the work on the thread pool right
                        // away. Every driver of this sequence is therefore queued before any runs
                        // inline, so pool workers can delete on several drivers in parallel while
                        // this thread works through the list.
                        delPairs.add(cc.new DeletePairs(driver, pairsByDriver, cmdDate, force, softDelete));
                    }
                } // end for drivers

                ArrayList<DeletePairs> deletePairsThreads = new ArrayList<DeletePairs>();
                for (DeletePairs delPair : delPairs)
                {
                    try
                    {
                        // run the delete here unless a worker thread already picked it up
                        if (delPair.started.compareAndSet(false, true))
                        {
                            delPair.deletePairsOnSingleDriver();
                            delPair.workComplete();

                            // update the number of copysets and sent taht along
                            unitsRemoved += delPair.getNumPairsToDelete() * unitWorth;

                            Log.trace(CopysetCleanup.class, METHOD, "numberCopyset units Removed " + unitsRemoved); // Do not remove!
                            // The listener receives the copyset count and the truncated unit
                            // total; its exceptions are logged so that a failing listener does not
                            // stop the deletion.
                            if (commandStatusListener != null)
                            {
                                try
                                {
                                    commandStatusListener.commandStatusEvent(new CommandStatusEvent(copysets.size(), (int) unitsRemoved));
                                }
                                catch (Exception e)
                                { // make sure the caller is robust
                                    Log.exception(CopysetCleanup.class, METHOD + " - exception throwing status of copysets processed", e); // Do not remove!
                                }
                            }

                            ArrayList<CmdResult> delResults = delPair.deletePairResults;

                            CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                            // The merged results go into resultsVector, and a true return marks
                            // this call as having had a delete error.
                            boolean anyDeleteErrors = ProcessorHelper.mergeResults(resultArray, resultsVector);
                            if (anyDeleteErrors)
                            {
                                deleteError = true;
                            }
                        }
                        else
                        {
                            deletePairsThreads.add(delPair);
                        }

                    }
                    catch (Exception ie)
                    {
                        Log.exception("CopysetCleanup", "deletePairsOnDrivers", ie);// Do not remove!
                    }
                }
                // For batches a worker claimed, this thread calls waitForComplete before reading
                // deletePairResults and crediting progress.
                for (DeletePairs deletePairThread : deletePairsThreads)
                {
                    try
                    {
                        // wait
                        Log.trace("CopysetCleanup", "deletePairsOnDrivers", "waiting for thread driver " + deletePairThread.driver.getDriverName() + " to complete"); // Do not remove!
                        deletePairThread.waitForComplete();

                        unitsRemoved += deletePairThread.getNumPairsToDelete() * unitWorth;
                        Log.trace(CopysetCleanup.class, METHOD, "numberCopyset units Removed " + unitsRemoved); // Do not remove!
                        if (commandStatusListener != null)
                        {
                            try
                            {
                                commandStatusListener.commandStatusEvent(new CommandStatusEvent(copysets.size(), (int) unitsRemoved));
                            }
                            catch (Exception e)
                            { // make sure the caller is robust
                                Log.exception(CopysetCleanup.class, METHOD + " - exception throwing status of copysets processed", e); // Do not remove!
                            }
                        }

                        ArrayList<CmdResult> delResults = deletePairThread.deletePairResults;

                        CmdResult[] resultArray = delResults.toArray(new CmdResult[delResults.size()]);
                        boolean anyDeleteErrors = ProcessorHelper.mergeResults(resultArray, resultsVector);
                        if (anyDeleteErrors)
                        {
                            deleteError = true;
                        }
                    }
                    catch (Exception ie)
                    {
                        Log.exception("deletePairsOnDrivers", "deletePairsOnDriver", ie);// Do not remove!
                    }
                }
                // All drivers of the current sequence are finished first; then, without force,
                // later sequences are not attempted.
                if (deleteError && !force)
                {
                    break;
                }
            }
        }

        // A copyset stays in the returned list only if every pair has distinct source and target
        // IDs and is in state "Defined"; a copyset with no pairs qualifies. For example, a copyset
        // with one pair left in another state after a failed delete is dropped from the list and
        // logged.
        if (deleteError && !force)
        {
            // reset the list back to only those copysets that can are now untied to any pairs (cause they got pulled
            // from the HW)

            copysetsToDelete = new ArrayList<CopysetLocal>();
            for (CopysetLocal copyset : copysets)
            {
                boolean deleteCopyset = true;
                Collection<PairLocal> pairsInCopyset = Repository.pair.findPairsByCopyset(copyset.getCopysetID(), sessionName);
                for (PairLocal pair : pairsInCopyset)
                {
                    if (pair.getSourceID().equals(pair.getTargetID()))
                    {
                        deleteCopyset = false;
                        break;
                    }
                    if (!("Defined".equals(pair.getState())))
                    {
                        deleteCopyset = false;
                        break;
                    }
                }
                if (deleteCopyset)
                {
                    copysetsToDelete.add(copyset);
                }
                else
                {
                    Log.warning("CopysetCleanup", "deletePairsOnDrivers", "copyset " + copyset.getCopysetID() + " had errors during cleanup and force was not specified...will not remvoe the copyset from the db"); // Do not remove!
                }
            }
        }
        Log.exit("CopysetCleanup", "deletePairsOnDriver", "unitsRemoved: " + unitsRemoved); // Do not remove!

        return new ResultForDeletePairsOnDriver(copysetsToDelete, unitsRemoved);
    }

    /**
     * Carries the copysets the caller may remove from the database and the accumulated progress
     * units; the fields are package-private.
     */
    static public class ResultForDeletePairsOnDriver
    {
        ArrayList<CopysetLocal> copysets = null;
        float unitsRemoved;

        ResultForDeletePairsOnDriver(ArrayList<CopysetLocal> copysets, float unitsRemoved)
        {
            this.copysets = copysets;
            this.unitsRemoved = unitsRemoved;
        }
    }

    /**
     * Stages removal of each pair in the repository transaction. When a pair's driver is found to
     * have no pairs left, it destroys the driver control and stages removal of the driver. At the
     * first failure it adds IWNR1146E with source, target, copyset and session and returns the DB
     * error code. Pairs staged before that stay staged for the caller to roll back. An empty
     * collection returns no error.
     */
    public static int removePairs(RepositoryTransaction transaction, String sessionName, CopysetLocal copyset, Collection<PairLocal> pairCollection, ArrayList<CmdResult> resultsVector,
            boolean force, Date cmdDate)
    {
        String METHOD_NAME = "removePairs";
        Log.entry("CopysetCleanup", METHOD_NAME, copyset.getCopysetID());// Do not remove!

        int errorStatus = REMOVE_PAIRS_NO_ERROR;

        // removes the pairs from the copyset from the DB

        for (PairLocal pair : pairCollection)
        {
            String srcID = pair.getSourceID();
            String tgtID = pair.getTargetID();

            try
            {
                transaction.removePair(pair);

                // Pairs with a null or empty driver ID have no driver to clean up.
                if (pair.getDriverID() != null && !pair.getDriverID().equals(""))
                {
                    int numPairs = Repository.pair.findNumPairsInDriver(pair.getSessionName(), pair.getDriverID(), pair.getSequenceName());
                    Log.trace("CopysetCleanup", METHOD_NAME, "number of pairs on the driver = " + numPairs);

                    // A count of 0 is taken to mean the driver has no pairs left, so the driver
                    // record and its control are removed.
                    if (numPairs == 0)
                    {
                        // Both the CG (DriverLocal) and the corresponding DriverControl should be
                        // deleted at this point.

                        DriverLocal driver = Repository.driver.findDriver(pair.getDriverIdentifier());
                        DriverControl drvControl = driver.getCgInfo();

                        // Call the destroy method to allow for any driver
                        // cleanup prior to removal.
                        drvControl.destroy();

                        transaction.removeDriver(driver);

                        Log.trace("CopysetCleanup", METHOD_NAME, "deleted driver = " + pair.getDriverID());// Do not remove!
                    }
                }
            }

            catch (CSMDBException re)
            {
                Log.exception("CopysetCleanup", METHOD_NAME + ": remove error", re);// Do not remove!
                resultsVector.add(new CmdResult("IWNR1146E", new String[]
                {
                        srcID, tgtID, copyset.getCopysetID(), sessionName, re.getMessage()
                }, cmdDate));
                // Returning here leaves later pairs in the collection untouched.
                return REMOVE_PAIRS_DB_ERROR; // do not continue at this point
            }
            catch (Exception e)
            {
                Log.exception("CopysetCleanup", METHOD_NAME + ": unknown remove exception", e);// Do not remove!
                resultsVector.add(new CmdResult("IWNR1146E", new String[]
                {
                        srcID, tgtID, copyset.getCopysetID(), sessionName, e.getMessage()
                }, cmdDate));
                return REMOVE_PAIRS_DB_ERROR; // do not continue at this point
            }

        }

        Log.exit("CopysetCleanup", METHOD_NAME);// Do not remove!

        return errorStatus;
    }

    /**
     * 
     * @param cmdHandler - the SessionDBCmdHandler used to remove the points
     * @param sessionName
     * @param copyset
     * @param resultsVector
     * @param removeSource - if true, then the entire copyset is being removed
     * @param isRedefine - true when called for a copyset redefinition
     * @param cmdDate
     * @return true if an error occurred
     */
    public static boolean removePoints(SessionDBCmdHandler cmdHandler, String sessionName, CopysetLocal copyset, ArrayList<CmdResult> resultsVector, boolean removeSource, boolean isRedefine,
            Date cmdDate)
    {
        // Deletes a copyset's points through the caller's handler, so the deletes commit or roll
        // back with the caller's transaction. Any exception adds IWNR1147E and makes the method
        // return true. Otherwise it returns false.
        Log.entry("CopysetCleanup", "removePoints", copyset.getCopysetID());// Do not remove!

        boolean isError = false;

        // The translated ID is used only in the error message inserts.
        String copysetID = ProcessorHelper.translateVolID(copyset.getCopysetID());

        // read all of the points for the copyset
        Collection<PointLocal> pointCollection = SessionDBCmdHandler.findPointsByCopyset(copyset.getCopysetID(), sessionName);
        PointLocal[] points = new PointLocal[pointCollection.size()];
        points = pointCollection.toArray(points);

        Log.trace("CopysetCleanup", "removePoints", "number of points to remove = " + points.length + " for copyset " + copyset.getCopysetID());// Do not remove!
        try
        {
            // removeSource chooses between deleting all points and deleting only the target
            // points.
            if (removeSource)
            {
                Log.trace("CopysetCleanup", "removePoints", "remove all points for the copyset ");

                // if remove source==true, then remove the source and target points
                cmdHandler.deleteAllPointsForCopset(copyset.getCopysetID(), sessionName);
            }
            else
            {
                Log.trace("CopysetCleanup", "removePoints", "remove only target points for the copyset ");

                // if removeSource == false, then only remove target points
                cmdHandler.deleteAllTargetPointsForCopyset(copyset.getCopysetID(), sessionName);
            }
        }
        catch (CSMDBException re)
        {
            Log.exception("CopysetCleanup", "removePoints: error during remove", re);// Do not remove!
            resultsVector.add(new CmdResult("IWNR1147E", new String[]
            {
                    "allVolumes",
                    copysetID, sessionName, re.getMessage()
            }, cmdDate));
            isError = true;
        }
        catch (Exception e)
        {
            Log.exception("CopysetCleanup", "removePoints: unknown error during remove", e);// Do not remove!
            resultsVector.add(new CmdResult("IWNR1147E", new String[]
            {
                    "allVolumes",
                    copysetID, sessionName, e.getMessage()
            }, cmdDate));
            isError = true;
        }

        Log.exit("CopysetCleanup", "removePoints");// Do not remove!
        return isError;

    }

    /**
     * Places each sequence at the index given by its delete order in a Vector sized to the number
     * of sequences. The orders must therefore be distinct and in 0 to n-1: orders 1 and 0 for
     * sequences A and B give [B, A]. An order of n or more makes Vector.set throw
     * ArrayIndexOutOfBoundsException, and duplicate orders overwrite each other and leave a null
     * slot.
     */
    private static Vector<Sequence> orderSequencesForDeletion(Hashtable<String, Sequence> sequences)
    {
        Vector<Sequence> orderedSequences = new Vector<Sequence>();
        orderedSequences.setSize(sequences.size());

        Enumeration<Sequence> seqEnum = sequences.elements();
        while (seqEnum.hasMoreElements())
        {
            Sequence sequence = seqEnum.nextElement();
            Log.trace("CopysetCleanup", "orderSequencesForDeletion", "sequence has deletion order: " + sequence.getDeleteSequenceOrder()); // Do not remove!
            orderedSequences.set(sequence.getDeleteSequenceOrder(), sequence);
        }

        return orderedSequences;
    }

    /**
     * One driver's delete batch. The constructor queues it on the thread pool, and it then runs
     * either through performWork on a worker or through the caller's direct call to
     * deletePairsOnSingleDriver, whichever first flips started. Failures are recorded in
     * deletePairResults rather than thrown.
     */
    private class DeletePairs extends WorkerThread implements Work
    {
        DriverLocal driver = null;
        ArrayList<PairLocal> pairs = null;
        Date date = null;
        boolean force = false;
        boolean softDelete = false;

        /**
         * Filled by whichever thread ran the delete and read by the caller afterwards.
         */
        ArrayList<CmdResult> deletePairResults = new ArrayList<CmdResult>();

        AtomicBoolean started = new AtomicBoolean(false);
        /**
         * Fixed at construction, so it stays 0 when the pair list is null.
         */
        int numPairsToDelete = 0; // set this just to be safe

        DeletePairs(DriverLocal driver, ArrayList<PairLocal> pairs, Date date, boolean force, boolean softDelete)
        {
            String METHOD = "<init>";
            Log.entry(this, METHOD, driver.getSessionName() + ":" + driver.getDriverName());// Do not remove!
            this.driver = driver;
            this.pairs = pairs;
            if (pairs != null)
            {
                numPairsToDelete = pairs.size();
            }
            this.date = date;
            this.force = force;
            this.softDelete = softDelete;

            // schedule immediately
            ThreadService.getThreadService("CSMSEC", RMLog.log).addWork(this);

            Log.exit(this, METHOD, driver.getSessionName() + ":" + driver.getDriverName());// Do not remove!
        }

        /**
         * Worker entry point; it does nothing if the caller already claimed this batch.
         */
        public void performWork()
        {
            if (started.compareAndSet(false, true))
            {
                deletePairsOnSingleDriver();
            }
        }

        /**
         * Builds the command flags: soft delete as given, FORCE_REMOVE_PAIR when force is set, and
         * EXTENDED_DISTANCE when the sequence's base copy type is "GC". It then runs the driver
         * control's deletePairs with the formatted command date, copies its results, and saves the
         * updated driver control through a separate handler that is closed in finally.
         */
        public void deletePairsOnSingleDriver()
        {
            String METHOD = "deletePairsOnSingleDriver";
            Log.entry(this, METHOD, "Issue delete for all pairs on driver " + driver.getDriverName());// Do not remove!

            try
            {
                DriverControl dc = driver.getCgInfo();

                // A fresh flag set is built for each call, so options do not carry over between
                // drivers.
                CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
                flags.setSoftDelete(softDelete);
                if (force)
                {
                    flags.addCmdOption(ContinuousCmdOption.FORCE_REMOVE_PAIR);
                }

                // need to set the flags based on the base copy type for that driver.
                StateMgr sm = CSM.getSessionMgr().getSessionStateMgr(driver.getSessionName());

                // The base copy type comes from the session state manager for the driver's
                // sequence.
                String baseCopyTypeOfDriver = sm.getSequenceInfo(driver.getSequenceName()).getBaseCopyType();
                Log.trace(this, METHOD, "base type of driver is currently: " + baseCopyTypeOfDriver); // Do not remove!

                if ("GC".equals(baseCopyTypeOfDriver))
                {
                    Log.trace(this, METHOD, "setting option for GC mode for pathing");
                    flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
                }

                CmdResult[] results = dc.deletePairs(pairs, flags, RMUtil.getFormattedDate(date));

                Log.trace("CopysetCleanup", "deletePairsOnDriver", "returned from deletePair in driver, softDelete=" + softDelete);// do not remove

                for (CmdResult result : results)
                {
                    deletePairResults.add(result);
                }

                // This handler is separate from removeCopyset's transaction; failures saving the
                // driver control are only logged, so the delete results already gathered still
                // stand.
                SessionDBCmdHandler dbh = new SessionDBCmdHandler();
                try
                {
                    try
                    {
                        Repository.driver.updateDriverControl(dc, dbh);
                    }
                    catch (CSMDBException e1)
                    {
                        Log.exception("CopysetCleanup", "deletePairsOnDriver: exception modifying pair info", e1);// Do not remove!
                    }
                }
                finally
                {
                    try
                    {
                        dbh.close();
                    }
                    catch (CSMDBException e)
                    {
                        Log.exception("CopysetCleanup", "deletePairsOnDriver: exception closing connection", e);// Do not remove!
                    }
                }
            }
            catch (RMException rme)
            {
                Log.exception("CopysetCleanup", "deletePairsOnDriver: delete pair error", rme);// Do not remove!
                // An RMException supplies its own message ID and inserts, stamped with the command
                // date; other exceptions become IWNR1094E with the session name and no date.
                deletePairResults.add(new CmdResult(rme.getMessageID(), rme.getInserts(), date));
            }
            catch (Exception e)
            {
                Log.exception("CopysetCleanup", "deletePairsOnDriver: delete pair error (Exception)", e);// Do not remove!
                deletePairResults.add(new CmdResult("IWNR1094E", new String[]
                {
                    driver.getSessionName()
                }));
            }

            Log.exit(this, METHOD, driver.getDriverName());// Do not remove!
        }

        /**
         * Counted at construction; the caller credits progress with it whether or not the delete
         * succeeded.
         */
        public int getNumPairsToDelete()
        {
            return numPairsToDelete;
        }
    } // end class DeletePairs

} // end Class CopysetCleanup
