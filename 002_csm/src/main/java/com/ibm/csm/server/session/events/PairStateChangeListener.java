package com.ibm.csm.server.session.events;

import com.ibm.csm.common.communication.CSMEvent;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.events.PairStateChangeBulkEvent;
import com.ibm.csm.common.hw.events.PairStateChangeEvent;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.ThreadServiceNotFoundException;
import com.ibm.csm.util.thread.Work;

import java.util.Collection;
import java.util.Hashtable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 *
 * Listens for PPRC events and sends appropriate action
 * to session state manager(s).
 *
 */
public class PairStateChangeListener implements InternalEventListener
{
    /**
     * Maps "session:driver" to the worker that serializes events for that key. A lookup followed
     * by an insert must hold the table's lock, because Hashtable only makes single calls atomic.
     */
    protected Hashtable<String, QueueWorker> eventQueues = new Hashtable<String, QueueWorker>();

    public PairStateChangeListener()
    {
        Log.trace(this, "PairStateChangeListener", "registering for pair state change events");
        // Registers for bulk events only; single PairStateChangeEvents arrive inside them.
        EventService.register(PairStateChangeBulkEvent.class, null, this);
    }

    /**
     * Called when a PairStateChangeBulkEvent is received.
     */
    @Override
    public void event(CSMEvent event)
    {
        // Only a server the HA manager lets process updates acts. On a standby the whole bulk
        // event is dropped and no process count is set.
        if (!isProcessingUpdates())
        {
            Log.trace(this, "event", "server is a standby...drop the event");
            return;
        }

        PairStateChangeBulkEvent bulkEvent = (PairStateChangeBulkEvent)event;
        PairStateChangeEvent[] stateChanges = bulkEvent.getPairEvents();
        processBulkEvents(stateChanges);
    }

    /**
     * Each event is handled on its own, so a failure on one does not stop the rest. A failed
     * event's process count is forced to 0, so nothing waits for pairs that were never queued.
     */
    private void processBulkEvents(PairStateChangeEvent[] stateChanges)
    {
        for (PairStateChangeEvent pscEvent : stateChanges)
        {
            try
            {
               processEvent(pscEvent);
            }
            catch (Exception e)
            {
               Log.exception(this, "Error processing bulk event", e);
               if (pscEvent != null) //ensure that we don't block forever.
               {
            	   pscEvent.setProcessCount(0);
               }
            }
        }

    }

    /**
     * Fans one event out to every repository pair with the same source and target. The process
     * count starts at the number of pairs and drops as each pair event is skipped, deduplicated or
     * drained. Example: 3 matching pairs and a target SYNCHRONIZING event where one pair is not
     * Prepared gives a count of 3, dropped to 2 at once.
     */
    private void processEvent(PairStateChangeEvent pscEvent)
    {
        final String METHOD = "processEvent";
        Log.trace(this, METHOD, "%%%%%%%%%%% Processing event " + pscEvent.toString() + " %%%%%%%%%%%%%%%%%%" );

        Relationship<?, ?> rel = pscEvent.getCurrentRelationship();
        String source = rel.getSource().toString();
        String target = rel.getTarget().toString();
        boolean targetMMSyncEvent = false;

        if(pscEvent.isEventType(2))
        {
            //Events from the target of a Metro Mirror are ignored unless they are SYNCHRONIZING
            //or an event from the target should be used.
            if((rel instanceof ESSContinuousRelationship))
            {
                if(rel.isPairState("SYNCHRONIZING"))
                {
                    Log.trace(this, METHOD, "Event came from target for MM but is SYNCHRONIZING so we need to send on and see if we need to process");
                    targetMMSyncEvent = true;
                }
                else
                {
                    boolean useTargetEvent = shouldEventFromTargetBeUsed();

                    if(!useTargetEvent)
                    {
                        Log.trace(this, METHOD, "Event came from target volume and is a PPRC rel, going to ignore.");
                        // An ignored event queues nothing, so its count is zeroed here.
                        pscEvent.setProcessCount(0);
                        return;
                    }
                    else
                    {
                        targetMMSyncEvent = false;  //target event has been selected as the primary
                    }
                }
            }
        }

        //At this point we know we have a source event or one we want to process.
        Collection<PairLocal> pairCollection = findPairs(source, target);
        // The count is set before any pair event is queued, because a worker may drain and
        // decrement as soon as putOnQueue returns. With no matching pair the count is 0.
        pscEvent.setProcessCount(pairCollection.size());
        Log.trace(this, METHOD, "Pair collection size = " + pairCollection.size() );

        for (PairLocal pairLocal : pairCollection)
        {
        	// a synchronizing event from the target is only used for pairs in the Prepared state
        	if(!targetMMSyncEvent || (targetMMSyncEvent && pairLocal.getState().equals("Prepared")))
        	{
	            PairEvent pe = new PairEvent(pairLocal, rel, pscEvent);
	            putOnQueue(pe);
	        }
	        else
            {
        		// A skipped pair is never queued, so its share of the count is given back here.
        		Log.trace(this, METHOD,"Decrementing " + pscEvent.decrementProcessCount());
            }
        }

        //when we get to this point, pairEvents should be put on queues for processing
    }

    /**
     * Checks the HyperSwap sequences of all sessions. An event from the target is used
     * if a sequence of a session with a loaded HyperSwap configuration is not IOS connected
     * and has a configuration loaded.
     *
     * @return true if the event from the target should be used
     */
    private boolean shouldEventFromTargetBeUsed()
    {
        final String METHOD = "shouldEventFromTargetBeUsed";
        Log.entry(this, METHOD);
        SessionMgr sessMgr = CSM.getCSM().getSessionManager();
        SessionList sessionList = sessMgr.getSessionOverviews();
        SessionOverview[] overviews = sessionList.getOverviews();
        ZOSHyperswapManager zosHSM = CSM.getZoshm();

        //Return true as soon as one sequence is found without IOS connected.
        for(int i = 0; i < overviews.length; i++)
        {
            String sessionName = overviews[i].getSessionName();
            StateMgr stateManager = sessMgr.getSessionStateMgr(sessionName);

            for(String hsSequence : ZOSHyperswapManager.findHSSequences(stateManager))
            {
                if(stateManager.hasHyperswapConfigBeenLoaded(hsSequence))
                {
                    // The IOS check below covers every sequence of the session, not only
                    // hsSequence. hasAnyConfigBeenLoaded is still asked about hsSequence.
                    SequenceInfo[] sequenceInfos = stateManager.getSequences();

                    for (int j = 0; j < sequenceInfos.length; j++)
                    {
                        Log.debug(this, METHOD, "Testing session " + sessionName + " ZOSID "+  zosHSM.getZOSHSContext(sessionName, hsSequence) + " for sequence " + hsSequence + " wrapper IOS connected " + sequenceInfos[j].isIOSConnected() + " HS enabled " + zosHSM.isHsibEnabled(sessionName, hsSequence) + " test "+stateManager.hasAnyConfigBeenLoaded(hsSequence));
                        if((!sequenceInfos[j].isIOSConnected()) && stateManager.hasAnyConfigBeenLoaded(hsSequence))  //at least one sequence does not have IOS connected
                        {
                            Log.exit(this, METHOD, "return true");
                           return true;
                        }
                    }
                }
            }
        }

        Log.exit(this, METHOD, "return false");
        return false;
    }

    /**
     * Routes the event to the worker for its session and driver, creating the worker if needed. If
     * getDriverID throws, driverName stays null and the key ends in ":null". That is the same key
     * used when async processing is disabled, so all such events of a session share one worker.
     */
    private void putOnQueue(PairEvent pairEvent)
    {
        final String METHOD = "putOnQueue";
        boolean debug = CSMConfiguration.get("com.ibm.csm.debug.event.processing", false);
        String sesName = pairEvent.getSessionName();
        String driverName = null;
        try
        {
            driverName = pairEvent.getPair().getDriverID();
        }
        catch (Exception e)
        {
            if (debug) Log.exception(this, METHOD, e);
        }

        // if there is a QueueWorker for that session and driver,
        // get it and insert the new incoming event, else create one.
        QueueWorker queue = null;
        String queueName ;
        // Lookup and insert happen under one lock, so two threads cannot create two workers for
        // the same key.
        synchronized (eventQueues)
        {
        	boolean disableAsyncProcessing = CSMConfiguration.get("com.ibm.csm.disable.async.event.processing", false);
        	if(disableAsyncProcessing)
        	{
        		queueName =  sesName + ":" + null;
        	}
        	else
        	{
        		queueName =  sesName + ":" + driverName;
        	}
			queue = eventQueues.get(queueName);
            if (queue == null)
            {
                Log.debug(this, METHOD, "There is no QueueWorker for " + queueName + ". Creating a new one." );
                queue = new QueueWorker(sesName,driverName);
                eventQueues.put(queueName,queue);
            }
        }

        // Called outside the table lock. QueueWorker.add takes the queue's own lock and schedules
        // the worker if needed.
        queue.add(pairEvent);
    }


    /**
     * The QueueWorker is responsible for processing a queue of {@link PairEvent}
     * for one session and driver.
     * When run by the thread pool it drains the queue and hands the events to
     * the session's StateMgr. If the session lock is not open, the events stay
     * on the queue and the worker is put back in the thread pool.
     */
    protected class QueueWorker implements Work
    {
        private PriorityEventQueue queue;
        private final String sessionName;
        private final String driverName;
        /**
         * True from the moment the worker is submitted until work() finds the queue empty. The
         * compareAndSet in add() keeps it in the pool at most once.
         */
        private AtomicBoolean isInPool;

        // wait a bit only if the session lock wasn't open at previous check
        // and if previous check wasn't too long ago.
        private long lastLockCheck;
        private boolean wasLockOpenLastTime;

        public QueueWorker(String sessionName, String driverName)
        {
            queue = new PriorityEventQueue();
            this.sessionName = sessionName;
            this.driverName = driverName;
            isInPool = new AtomicBoolean(false);
            lastLockCheck = 0L;
            // Starting as true means the first lock check never sleeps.
            wasLockOpenLastTime = true;
        }

        /**
         * Add a new event
         * @param pairEvent
         * @return always true
         */
        public boolean add(PairEvent pairEvent)
        {
            // add() and the empty check in work() share this lock, so every added event is either
            // drained or causes the worker to be resubmitted.
            synchronized (queue)
            {
                queue.add(pairEvent);
                // put the QueueWorker in the thread pool if it not already is there.
                if (isInPool.compareAndSet(false, true))
                {
                    putInThreadPool();
                }
            }
            Log.exit(this, "add", "Session: " + sessionName + ", Events on Queue: total =  " + queue.size() + " suspend = " + queue.suspendSize());
            return true;
        }

        /**
         * work()
         * 
         * This is what the worker do once allocated by the thread pool
         */
        @Override
        public void work()
        {
            // process all the work in the queue
            processWork();

            // remove the QueueWorker from the HashTable if queue is empty
            // else put back the QueueWorker in the thread service.
            synchronized (queue)
            {
                // The empty check and the reset of isInPool happen under the queue lock, so an
                // add() cannot land between them unscheduled.
                if (queue.isEmpty())
                {
                    synchronized (eventQueues)
                    {
                        Log.debug(this, "work", "No more events for " + sessionName + " on queue. Removing queue.");
                        eventQueues.values().remove(this);
                    }
                    // we now can work again on this one...
                    isInPool.set(false);
                }
                else
                {
                    // A non-empty queue means new events arrived or the session lock was held. The
                    // worker is resubmitted rather than looping on this thread.
                    putInThreadPool();
                }
            }
        }

        // Blocking method.
        private void processWork()
        {
            // A held session lock leaves the events in place. A missing StateMgr or status -1
            // clears the queue, which zeroes the process counts of the discarded events.
            // isLockOpen may wait 2 seconds on the queue, which releases the queue lock meanwhile,
            // so add() on other threads can proceed.
            final String METHOD = "processWork";

            StateMgr statemgr;
            Collection<PairEvent> eventsToProcess;
            synchronized (queue)
            {
                // check if queue is empty
                if (queue.isEmpty())
                {
                    Log.trace(this, METHOD, "No PairEvent was found on the queue.");
                    return;
                }

                // get the statemgr for that session
                statemgr = getSessionStateMgr(sessionName);
                if (statemgr == null)
                {
                    Log.trace(this, METHOD, "No StateMgr for " + sessionName);
                    queue.clear();
                    return;
                }

                // OK the queue isn't empty, wait for the lock to open
                if (!isLockOpen(statemgr))
                {
                    // The events are untouched, so work() sees a non-empty queue and resubmits
                    // this worker.
                    Log.trace(this, METHOD, "Could not get the lock yet. Putting the PairEvent back at the front of the queue.");
                    return;  // make the event quit.  The thread pool will pick it up.
                }

                // check State Manager status
                if (statemgr.getStatus() == -1)
                {
                    Log.trace(this, METHOD, "status = NO_STATUS for " + sessionName);
                    queue.clear();
                    return;
                }

                // get the PairEvents
                eventsToProcess = queue.drain();
            }

            // The StateMgr runs outside the queue lock, so new events can be queued while this
            // batch is processed.
            Log.trace(this, METHOD, "Dispatching " + eventsToProcess.size() + " events to session " + statemgr.getSessionName() + " and driver " + driverName);
            // process the events
            statemgr.changePairStates(eventsToProcess);
        }

        // Insert the thread in the Thread Pool
        private void putInThreadPool()
        {
            try
            {
                // put the thread in the thread service.
                ThreadService ts = ThreadService.getThreadService("CSMSEC");
                // ThreadServiceNotFoundException is rethrown without a throws clause, so it is
                // unchecked and propagates out of add() or work().
                ts.addWork(this);
            }
            catch (ThreadServiceNotFoundException e)
            {
                Log.exception(this, "putInThreadPool", e);
                throw e;
            }
        }

        /**
         * Throttles polling of the session lock. If the lock was found closed less than 2000 ms
         * ago, the call sleeps 2000 ms before checking again. Example: closed at t=0 and
         * resubmitted at t=300 means the check happens near t=2300. After an open result, the next
         * check is immediate.
         */
        private boolean isLockOpen(StateMgr sm)
        {
            long currentTime = System.currentTimeMillis();

            if (!wasLockOpenLastTime && currentTime - lastLockCheck < 2000)
            {
                Log.trace(this, "isLockOpen", "The lock for " + sessionName + " was less than 2 seconds ago. Going to wait a bit.");
                try
                {
                    queue.wait(2000);
                }
                catch (InterruptedException e2)
                {
                    Thread.currentThread().interrupt();
                }
            }

            lastLockCheck = System.currentTimeMillis();
            // Stores the result so the next call knows whether to throttle.
            return wasLockOpenLastTime = !sm.getSessionLock().isLocked();
        }
    }
    
   
    public boolean isProcessingUpdates()
    {
    	return CSM.getHaManager().canLocalProcessUpdates();
    }
    
   public StateMgr getSessionStateMgr(String session)
    {
    	return StateMgr.getStateMgr(session);
    }

   /**
    * The size of the returned collection becomes the event's process count.
    */
   protected Collection<PairLocal> findPairs(String source, String target)
   {
	   return Repository.pair.findPairs(source,target);
   }
}
