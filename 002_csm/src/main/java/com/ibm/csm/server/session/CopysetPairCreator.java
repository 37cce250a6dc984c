/*
 * Sends the pairs gathered for each sequence to each driver's control object so that the storage
 * side creates them. Each pair's command results are then merged into that copyset's AddResults in
 * the shared CreateCopysetContext, and the driver's updated control object is saved. The instance
 * is passed into every driver call as the CommandStatusListener, so driver progress events feed
 * the shared StepProgress while createPairs runs. A failure in one driver call is caught and
 * turned into error results for that driver's pairs, and the remaining drivers and sequences still
 * run.
 */
package com.ibm.csm.server.session;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.internal.PairExtended;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/** Responsible for invoking storage subsystem to create pair(s)
 * 
 */
public class CopysetPairCreator implements CommandStatusListener {

    /**
     * Supplies the ordered sequences, the command date, the database handle and the per-copyset
     * AddResults that results are written into.
     */
    private final CreateCopysetContext context;
    private final CopysetCreation.StepProgress progress;

    public CopysetPairCreator(CreateCopysetContext context, CopysetCreation.StepProgress progress) {
        this.context = context;
        this.progress = progress;
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.common.communication.CommandStatusListener#commandStatusEvent(com.ibm.csm.common.communication.CommandStatusEvent)
     */
    @Override
    public void commandStatusEvent(CommandStatusEvent event) {
        // only update percentage if command is still in progress
        if (event != null) {
            // Events at 100 percent or more add nothing; the step is closed by completeWork at the
            // end of createPairs instead.
            if (event.getPercentComplete() < 100) {
                this.progress.incrementCompletionBy(event.getCompletedWorkUnits());
            }
        }
    }

    /**
     * The map is keyed by sequence name. For each sequence, in the context's order, every driver
     * in its DriverPairMap gets one createPairs call with that driver's pairs and the flags shared
     * by the whole map.
     */
    public void createPairs(Map<String,DriverPairMap> driverAndPairs) {
        String METHOD_NAME = "createPairs";
        Log.entry(this, METHOD_NAME);
        for (Sequence currSeq : context.getOrderedSequences()) {
            // skip if this hidden sequence isn't backupsupported
            if (currSeq.getVisibility() != 0 && !currSeq.isBackupSupported()) {
                continue;
            }
            Log.trace(this, METHOD_NAME, "creating pairs on drivers");
            DriverPairMap driverpairmap = driverAndPairs.get(currSeq.getName());
            // Any other sequence must have a map; a missing one aborts the whole call, and
            // completeWork is then never reached.
            if (null == driverpairmap) {
                throw new IllegalArgumentException("A DriverPairMap does not exist for sequence " + currSeq.getName());
            }
            Collection<DriverLocal> drivers = driverpairmap.getDrivers();
            for (DriverLocal driver : drivers) {
                List<PairExtended> pairs = driverpairmap.getPairsForDriver(driver); 
                CmdFlags flags = driverpairmap.getFlags();
                try {
                    DriverControl dc = driver.getCgInfo();
                    // provide this class to callback function when progress is reported
                    Map<PairExtended,CmdResult[]> callResults =
                        dc.createPairs(pairs, flags, RMUtil.getFormattedDate(context.getCmdDate()), this);
                    // Results come back per pair, and each pair's copyset ID selects the
                    // AddResults that receives them.
                    for (Map.Entry<PairExtended, CmdResult[]> resultEntry : callResults.entrySet()) {
                        PairExtended pEx = resultEntry.getKey();
                        CmdResult[] results = resultEntry.getValue();
                        AddResults addResults = context.getResultsByCopySetID(pEx.getCopysetID());
                        // A true return marks the copyset as failed. A false return leaves any
                        // earlier error flag as it was.
                        boolean isError = ProcessorHelper.mergeResults(results, addResults.getAllResults());
                        if (isError) {
                            addResults.setError(true);
                        }
                    }
                    try {
                        // Saves the driver's control object after its call. A database failure
                        // here is only logged and marks no copyset as failed.
                        Repository.driver
                            .updateDriverControl(dc, context.getDB());
                    } catch (CSMDBException e1) {
                        Log.exception(this, METHOD_NAME + ": exception modifying pair info", e1);
                    }
                } catch (Exception e) {
                    Log.exception(
                        this,
                        METHOD_NAME
                            + ": failed in call "
                            + "tupdateDriverCGInfo(driver.getDriverName(), driver.getSessionName(), dc, driver.getSequenceName());"
                            + "o Driver", e);
                    // Reached for any exception from the driver call or the result merging. Every
                    // pair given to this driver is marked failed, including pairs whose results
                    // were already merged.
                    handleExceptionOnCreatePairs(e, pairs);
                }
            }
        }
        progress.completeWork();
        Log.exit(this, METHOD_NAME);
    }

    private void handleExceptionOnCreatePairs(Exception e, List<PairExtended> pairsInDriver) {
        CmdResult result = null;
        if (e instanceof ControlException) {
            ControlException ce = (ControlException) e;
            // A ControlException carries its own message ID and inserts, so one CmdResult built
            // from them is shared by every pair in the list.
            result = new CmdResult(ce.getMessageID(), ce.getInserts(), context.getCmdDate());

        }
        for (PairExtended pEx : pairsInDriver) {
            AddResults addResults = context.getResultsByCopySetID(pEx.getCopysetID());
            CmdResult myResult = result;
            if (myResult == null) {
                // Any other exception gets a separate result for each pair. Its inserts are the
                // copyset ID, session name, source ID and target ID.
                myResult = createDriverFailureResult(pEx);
            }
            addResults.getAllResults().add(myResult);
            addResults.setError(true);
        }
    }

    private CmdResult createDriverFailureResult(PairExtended pEx) {
        return new CmdResult("IWNR1016E", new String[] {
                                                        pEx.getCopysetID(),
                                                        context.getSessionName(),
                                                        pEx.getSourceID(),
                                                        pEx.getTargetID() }, context.getCmdDate());
    }

}
