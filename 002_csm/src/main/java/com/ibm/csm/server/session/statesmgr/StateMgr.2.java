package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * StateMgr is an implementation of the SessionStateManager interface as well as the StateChangeEventListener 
 * interface.
 */
public class StateMgr implements SessionStateManager, StateChangeEventListener {

    /** thread pool used for sending events to the driver */
    private final ExecutorService changePairStatesExec = Executors.newCachedThreadPool();


    /**
     * This is the implementation of the SessionStateManager interface and is used to change the
     * state of a pair via some other component such as session manager.  The pairevents are
     * broken into separate objects based on driver, and each driver's events are handled on a
     * pooled thread.  But if there is only 1 driver to send the events to, just do it on this thread.
     * 
     * @param pairEvents is a list of pair events 
     */
    @Override
    public void changePairStates(Collection<PairEvent> pairEvents) {
        final String METHOD = "changePairStates";
        entry(this, METHOD);
        // A null collection is traced as -1 events.
        trace(this, METHOD, "Processing " + (pairEvents != null ? pairEvents.size() : -1) + " events...");

        try {
            // GROUP - Group all the events by driver
            EventByDriverMap driverToPairMap = new EventByDriverMap(pairEvents);
            // Nothing to dispatch, for example when no events were given.
            if (driverToPairMap.isEmpty()) {
                exit(this, METHOD, "driverToPairMap is empty.");
                return;
            }

            // Several drivers are handled in parallel, one pooled task each, and this thread
            // blocks until all have finished. With a single driver the call runs on this thread,
            // so both paths return only after the drivers are done.
            if (driverToPairMap.size()>1) {
                // DISPATCH - dispatch each collection of events for processing (one call for each driver).
                Collection<RunChangePairStates> runChangePairStates = new ArrayList<RunChangePairStates>(driverToPairMap.size());
                // One lock object shared by all runnables of this batch, used only to wake the
                // waiting thread.
                Object notifier = new Object();
                for (Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap) {
                    DriverLocal driver = entry.getKey();
                    Collection<PairEvent> events = entry.getValue();
                    trace(this, METHOD, "dispatching " + events.size() +
                                        " events to driver " + driver.getSessionName() + "." +
                                        driver.getSequenceName() + "(" + driver.getDriverName() + ")");

                    RunChangePairStates rcps = new RunChangePairStates(events, StateMgr.this, driver, notifier);
                    runChangePairStates.add(rcps);
                    changePairStatesExec.execute(rcps);
                }

                // WAIT - wait for threads to complete
                waitForAllRunChangePairStatesToFinish(runChangePairStates, notifier);
            } else {
                for (Map.Entry<DriverLocal, Collection<PairEvent>> entry : driverToPairMap) {
                    DriverLocal driver = entry.getKey();
                    Collection<PairEvent> events = entry.getValue();
                    DriverControl control = driver.getCgInfo();
                    trace(this, METHOD, "dispatching " + events.size() +
                                        " events to driver - non threaded " + driver.getSessionName() + "." +
                                        driver.getSequenceName() + "(" + driver.getDriverName() + ")");

                    control.changePairStates(events, StateMgr.this);

                }
            }
        }
        catch (Exception e) {
            // Exceptions from grouping or dispatch are logged, not passed to the caller.
            Log.exception(this, METHOD, e);
        }

        exit(this, METHOD);
    }


    /**
     * Helper to wait for all the driver threads to complete.  The completion of all threads is
     * checked again each time this thread is notified.
     * 
     * @param runChangePairStates - the runnables creating change pair states.
     * @param notifier - the notify lock used to notify that a thread is complete.
     */
    private void waitForAllRunChangePairStatesToFinish(Collection<RunChangePairStates> runChangePairStates, Object notifier) {
        final String METHOD_NAME = "waitForAllRunChangePairStatesToFinish";

        boolean allFinished = false;
        while (!allFinished) {
            // The finished flags are read under the notifier lock, and each worker sets its flag
            // before taking that lock to notify. A completion between the check and wait()
            // therefore cannot be lost.
            synchronized (notifier) {
                // the finished flags are checked while holding the notifier lock, so a notification
                // sent after this check is not missed by the wait below
                allFinished = true;
                for (RunChangePairStates rcps : runChangePairStates) {
                    if (!rcps.isFinished()) {
                        allFinished = false;
                        break;
                    }
                }
                //all done, no need to wait
                if (allFinished)
                    break;

                try {
                    //expect to be awakened when a thread completes and do the above evaluation again
                    notifier.wait();
                } catch (InterruptedException ie) {
                    Log.exception(this, METHOD_NAME, ie);
                    // On interrupt this returns without waiting, so driver threads may still be
                    // running when changePairStates returns.
                    break;
                }
            }
        }
    }

    /**
     * RunChangePairStates submits the pair events of one driver to that driver on its own thread.
     */
    private static class RunChangePairStates implements Runnable {

        //used to determine if this thread is complete
        private volatile boolean finished = false;

        private final Collection<PairEvent> events;
        private final StateMgr stateMgr;
        private final DriverLocal driver;
        private final Object notifier;

        /**
         * Member constructor
         * 
         * @param events Collection<PairEvent>
         * @param stateMgr StateMgr
         * @param driver DriverLocal
         * @param notifier Object
         */
        private RunChangePairStates(Collection<PairEvent> events, StateMgr stateMgr, DriverLocal driver, Object notifier) {
            this.events = events;
            this.stateMgr = stateMgr;
            this.driver = driver;
            this.notifier = notifier;
        }

        /** perform the call to change the pair state on the driver. */
        @Override
        public void run() {
            final String METHOD = "run";
            try {
                    DriverControl control = driver.getCgInfo();
                    control.changePairStates(events, stateMgr);
            }
            catch (Exception e) {
                Log.exception(this, METHOD, e);

            }
            finally {
                finished = true;
                // notifyAll rather than notify, since only one thread waits but the lock object is
                // shared by every runnable of the batch.
                synchronized (notifier) {
                    notifier.notifyAll();
                }
            }
        }

        /** thread is finished */
        private boolean isFinished() {
            return finished;
        }
    }


    /**
     * Implementation of the StateChangeEventListener interface.  Called when a change in the
     * consistency group state has occurred.  The implementation takes the session lock,
     * lets the driver process the event from the hardware, handles any event returned by
     * the driver and then updates the state manager information.
     * @param driverID identifier of the driver
     * @param cg an instance of the ConsistencyGroupEvent
     */
    public void changeConsistencyGroupState(DriverIdentifier driverID, ConsistencyGroupEvent cg) {
        RMLog.log.entry(StateMgr.this, "changeConsistencyGroupState");
        boolean lockheld = false;
        boolean updateNeeded = true;
        try {
            try {
                // lockheld is set only after lockSession returns, so the finally block never
                // unlocks a lock that was not acquired.
                getSessionLock().lockSession();
                lockheld = true;
                DriverLocal driver = Repository.driver.findDriver(driverID);
                if (driver == null) {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "driver was null, must have been deleted.");
                    // Returning here still releases the lock in finally, but it also skips the
                    // state manager update below.
                    return;
                }

                DriverControl control = driver.getCgInfo();
                RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "invoke changeConsistencyGroupState on driver");
                StateChangeEvent driverEvent = control.changeConsistencyGroupState(cg);
                //note no reply indicates nothing to process, as opposed to no update needed.
                if (driverEvent instanceof NoUpdateNeededEvent) {
                    //the driver reported no change, so updateStateMgrInformation is not run
                    updateNeeded = false;
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "driver indicated no changes were made so updatestatemgr call not needed");
                }
                else if ( (driverEvent == null) || (driverEvent.getEventName() == null)) {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "No event to process from driver");
                    // nothing to do after CG event
                }
                else {
                    RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "handle event from driver");

                    // A process-now event is handled on this thread while the session lock is
                    // held. Otherwise an EventHandler is started and this method does not wait for
                    // it.
                    if (driverEvent.isProcessNow()) {
                        processEvent(null, driver, driverEvent, true);
                    } else {
                        EventHandler eh = new EventHandler(null, driver, driverEvent, true);
                        eh.start();
                    }
                }
            }

            finally {
                if (lockheld)
                    getSessionLock().unlockSession();
            }

            //update the state manager information after the CG change
            if (updateNeeded) {
                RMLog.log.trace(StateMgr.this, "changeConsistencyGroupState", "update state mgr info due to cg change");
                updateStateMgrInformation(false, false);
            }
        }

        catch (Exception e) {
            // Exceptions are logged, not rethrown, so the caller cannot tell whether the update
            // happened.
            RMLog.log.exception(StateMgr.this, "exception updating pair state", e);
        }
        RMLog.log.exit(StateMgr.this, "changeConsistencyGroupState");
    }


    /**
     * Updates the state manager information without a specific pair.
     *    
     * @param checkCSCount - indicates whether to check if copyset counts are different before doing
     *   an update of state manager.
     * @param forceEvents - passed on to the update.
     * @return true if update performed, false otherwise.
     */
    public boolean updateStateMgrInformation(boolean checkCSCount, boolean forceEvents) {
        // Same update with no specific pair, passed as null.
        return updateStateMgrInformation(checkCSCount, null, forceEvents);
    }


    public Object sessionUpdateStateMgrLockList = new Object();

    /** retrieves the number of copysets in the session from the database */
    protected int findNumCopysetsInSession(String sessionName) {
        return SessionDBCmdHandler.findNumCopysetsInSession(sessionName);
    }


    /** 
     * Check if there is a difference in the number of copysets compared with the previous session data.
     * Returns 0 if unchanged, 1 if copysets were added and 2 if copysets were removed.
     */
    protected int reasonForChangeInCopysets() {

        ChangeRecordingSessionData sessionData = getSessionData();

        // Requires a previous session data object. For example 5 copysets now and 3 before gives a
        // difference of 2 and reason 1, while 3 now and 5 before gives -2 and reason 2.
        int difference = sessionData.getCopySetCount() - sessionData.getPrevious().getCopySetCount();

        //determine what happened to the copysets
        int numChangedReason = 0;
        if (difference > 0)
            numChangedReason = 1;
        else if (difference < 0)
            numChangedReason = 2;

        return numChangedReason;
    }
}
