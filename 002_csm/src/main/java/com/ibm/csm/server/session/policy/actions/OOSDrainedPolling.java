package com.ibm.csm.server.session.policy.actions;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.status.WaitingForCopyThresholdMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.thread.SchedulerService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is for polling for when the Out Of Synch tracks have been fully applied to the Target
 * from the journal. The OOS are drained when the relationships queried for every driver report
 * no out of sync tracks and all the pairs are Synchronizing or Duplex.
 * 
 */
public class OOSDrainedPolling extends ThreadAction {

	private static final String ACTION_NAME = "OosDrainedPolling"; //$NON-NLS-1$

	private static final long DEFAULT_WAIT_TIME = 15000; // time in milliseconds

	/**
	 * Number of requery rounds for pairs whose OOS tracks are reported invalid before the driver
	 * is left to the next poll.
	 */
	private static final int MAX_REQUERY_OOS = 5;

	public enum ExitReason {
		NO_STATE_MGR, INVALID_SEQUENCE, ALL_DRAINED
	};

	/**
	 * Set only on the stop paths for a missing StateMgr, a missing sequence, or full drain. It
	 * stays null when polling stops because every pair and the session are Defined.
	 */
	public ExitReason exitReason = null;

	private WaitingForCopyThresholdMessage thresholdMessage = null;

	private int attempt = 0;

	final boolean KEEP_POLLING = true;
	final boolean STOP_POLLING = false;

	/**
	 * worker thread pool and control
	 */
	// ... executor service must be marked as "transient" since it is not serializable
	private transient ThreadPoolExecutor queryDriverExecutorService = null;

	// enforce a minimum of 5 threads regardless of the settings in the property file
	private static final int MINIMUM_MAX_THREADPOOL_SIZE = 5;
	private static final int DEFAULT_MAX_THREADPOOL_SIZE = 25;
	/**
	 * Read once at class load. A property of 2 gives 5 threads, and 40 gives 40.
	 */
	private static final int MAX_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_THREADPOOL_SIZE, CSMConfiguration.get("csm.session.ossdrainedpoller.max_threadpool_size", DEFAULT_MAX_THREADPOOL_SIZE)); //$NON-NLS-1$
	private static final long DEFAULT_THREADPOOL_TIMEOUT = 5000L; // in milliseconds

	// enforce a minimum of 5 seconds for regardless of the settings in the property file
	private static final long MINIMUM_THREADPOOL_TIMEOUT = DEFAULT_THREADPOOL_TIMEOUT;
	/**
	 * Read once at class load. A property of 1000 gives 5000 ms, and 8000 gives 8000 ms.
	 */
	private static final long SPLITTER_THREADPOOL_TIMEOUT = Math.max(MINIMUM_THREADPOOL_TIMEOUT, CSMConfiguration.get(
			"csm.session.oosdrainedpoller.threadpool_timeout", DEFAULT_THREADPOOL_TIMEOUT));

	/**
	 * Keyed by driver name. A stored QueryDriver has pollingComplete set, so reusing it skips the
	 * hardware query and keeps the counts from the pass that finished it. Drivers still polling
	 * get a fresh QueryDriver each pass, so their counts start at zero.
	 */
	Hashtable<String, QueryDriver> driversCompletedPolling = new Hashtable<String, QueryDriver>();

	public OOSDrainedPolling(String sessionName, String sequenceName) {
		super(sessionName, sequenceName, ACTION_NAME + ":" + sessionName + ":" + sequenceName); //$NON-NLS-1$ //$NON-NLS-2$
		Log.trace(this, "OOSDrainedPolling", ACTION_NAME + ":" + sessionName + ":" + sequenceName); //$NON-NLS-1$ //$NON-NLS-2$
		initQueryDriverThreadPool();
	}

	/*
	 * (non-Javadoc) Poll the hardware to see is this sequence's OOS tracks have been drained from
	 * the journal otherwise keep polling
	 */
	@Override
	public void work() {
		final String METHOD = "work"; //$NON-NLS-1$
		// Incremented before polling, so the first pass logs attempt 1.
		attempt++;
		Log.entry(this, METHOD, "Polling for OOS drained complete on session " + getSessionName() + " and sequence " + getSequenceName() + " [attempt=" + attempt + "]"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		boolean continueToPoll = poll();
		if (continueToPoll) {
			SchedulerService ss = getSchedulerService();
			// The next pass is scheduled 15 seconds later only when poll asks to continue.
			ss.schedule(this, new Date(System.currentTimeMillis() + DEFAULT_WAIT_TIME));
			Log.exit(this, METHOD, "Still more OOS on session " + getSessionName() + " and sequence " + getSequenceName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} else {
			// On stop, the status message is removed before the pool is shut down. No further pass
			// is scheduled, so the pool is not used again.
			removeMessages();
			shutdownQueryDriverThreadPool();
			Log.exit(this, METHOD, "completed polling for oos drain complete on session " + getSessionName() + " and sequence " + getSequenceName()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}

	}

	/**
	 * Poll the hardware to determine if it is time to move to the next state.
	 * 
	 * @return true to keep polling, false to stop
	 */
	private boolean poll() {
		final String METHOD = "poll"; //$NON-NLS-1$
		StateMgr sm = getStateMgr();
		if (sm == null) {
			// can't happen unless the session has been removed
			Log.trace(this, METHOD, "SESSION HAD NO STATEMGR!!!!"); //$NON-NLS-1$
			// ... end polling
			exitReason = ExitReason.NO_STATE_MGR;
			return STOP_POLLING;
		}

		SequenceInfo seq = sm.getSequenceInfo(getSequenceName());
		if (seq == null) {
			// can't happen unless the session has been removed
			Log.trace(this, METHOD, "INVALID SEQUENCE"); //$NON-NLS-1$
			exitReason = ExitReason.INVALID_SEQUENCE;
			return STOP_POLLING;
		}

		// post the waiting for copy threshold message
		postMessages();

		boolean seqDir = seq.getSeqDirection();
		Collection<DriverLocal> driverCollection = findDrivers();

		try {
			ArrayList<QueryDriver> queryDriverThreads = new ArrayList<QueryDriver>();


			// run the query on the driver
			for (DriverLocal dl : driverCollection) {
				QueryDriver qd = driversCompletedPolling.get(dl.getDriverName());
				
				if (qd ==null) {
					queryDriverThreads.add(new QueryDriver(getSessionName(), dl, seqDir));
				} else {
					queryDriverThreads.add(qd);
				}
			}

			Log.trace(this, METHOD, "waiting for the queries to complete " + getSessionName());
			executeAllAndWait(queryDriverThreads);
			Log.trace(this, METHOD, "queries have completed " + getSessionName());
			
			int totalPairs = 0;
			int totalComplete = 0;
			int totalDefined = 0;
			boolean doAnyDriversNeedToKeepPolling = false;
			// Totals come only from drivers that finished. If any driver still needs polling, the
			// totals are not compared this pass.
			for (QueryDriver qd : queryDriverThreads) {
				if (qd.keepPolling()) {
					/*
					 * Not done yet - completed successfully but there is still stuff to drain
					 */
					doAnyDriversNeedToKeepPolling = true;
				} else {
					// since we are not keeping polling track the driver to avoid unnecessary queries 
					driversCompletedPolling.put(qd.driver.getDriverName(), qd);

					totalPairs += qd.getTotalPairs();
					totalDefined += qd.getTotalDefined();
					totalComplete += qd.getTotalComplete();
				}
			}
			
			if (doAnyDriversNeedToKeepPolling) {
				// need to keep polling
				return KEEP_POLLING;
			}

			// With no drivers, no pairs, or only non-ESSMM drivers, both totals are 0, so drain
			// complete is signalled. For example, 3 pairs all SYNCHRONIZING or DUPLEX give 3 == 3.
			if (totalPairs == totalComplete) {
				// we detected that the OOS are drained so signal the state manager
				sm.processEvent(new StateChangeEvent(getSequenceName() + "_OOS_DRAIN_COMPLETE"));
				// Don't want to go through the loop again
				exitReason = ExitReason.ALL_DRAINED;
				return STOP_POLLING;

			} else if (totalDefined == totalPairs) {
				// all the pairs being defined only stops the polling once the session is Defined too
				if (sm.getState().equals("Defined")) {
					Log.trace(this, METHOD, "Detected that the session is defined and all the pairs are defined, so stop polling.");
					return STOP_POLLING;
				}
			}

		} catch (Throwable e1) {
			// Any failure while querying or evaluating leads to another pass rather than ending
			// the poller.
			Log.exception(this, METHOD, e1);
		}

		return KEEP_POLLING;
	}

	/**
	 * Run each query driver through a thread pool and wait then for them to complete
	 * 
	 * @param qds
	 * @throws RMOperationFatalException
	 */
	private void executeAllAndWait(Collection<QueryDriver> qds) throws RMOperationFatalException {
		final String NAME = "executeAllAndWait"; //$NON-NLS-1$
		List<Future<Void>> splitterFutures = new ArrayList<Future<Void>>();
		try {
			// invokeAll returns only after every task has finished. If the pool cannot be created,
			// the IllegalStateException is turned into RMOperationFatalException.
			splitterFutures = getQueryDriverExecutorService().invokeAll(qds);
		} catch (InterruptedException ie) {
			Log.exception(this, "runOperation", ie); //$NON-NLS-1$
			// Restore the interrupted status
			Thread.currentThread().interrupt();
			throw new RMOperationFatalException();
		} catch (IllegalStateException ise) {
			Log.exception(this, NAME, ise);
			throw new RMOperationFatalException();
		}

		// Wait for all tasks to complete
		for (Future<Void> future : splitterFutures)
			try {
				// An exception thrown by call arrives here as an ExecutionException and is only
				// logged.
				future.get();
			} catch (InterruptedException ie) {
				Log.exception(this, "runOperation", ie); //$NON-NLS-1$
				// Restore the interrupted status
				Thread.currentThread().interrupt();
			} catch (ExecutionException e) {
				Log.exception(this, "runOperation", e); //$NON-NLS-1$
			}
	}

	/**
	 * Recreates the pool lazily after shutdownQueryDriverThreadPool has nulled it.
	 */
	private synchronized ExecutorService getQueryDriverExecutorService() {
		if (queryDriverExecutorService == null) {
			initQueryDriverThreadPool();
			if (queryDriverExecutorService == null) {
				throw new IllegalStateException("Executor Service is null");
			}
		}
		return queryDriverExecutorService;
	}

	public void shutdown() {
		shutdownQueryDriverThreadPool();
	}

	private synchronized void initQueryDriverThreadPool() {
		Log.trace(this, "initQueryDriverThreadPool", "thread pool is being initialized"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (queryDriverExecutorService == null) {
				// Core size equals max size and the queue is unbounded, so extra tasks wait in the
				// queue instead of being rejected. Core threads time out, so with the 5000 ms
				// default, idle threads exit before the next 15 second pass.
				queryDriverExecutorService = new ThreadPoolExecutor(MAX_THREADPOOL_SIZE, MAX_THREADPOOL_SIZE, SPLITTER_THREADPOOL_TIMEOUT, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
				queryDriverExecutorService.allowCoreThreadTimeOut(true);
			}
		} catch (Exception e) {
			Log.exception(this, "initQueryDriverThreadPool", e);
		}
	}

	private synchronized void shutdownQueryDriverThreadPool() {
		Log.trace(this, "shutdownQueryDriverThreadPool", "thread pool is being shutdown"); //$NON-NLS-1$ //$NON-NLS-2$
		try {
			if (queryDriverExecutorService != null) {
				queryDriverExecutorService.shutdown();
			}
		} catch (Exception e) {
			Log.exception(this, "shutdownQueryDriverThreadPool", e);
		}
		// Nulled even if shutdown threw, so the next use builds a new pool.
		queryDriverExecutorService = null;
	}

	/**
	 *  add the waiting for copy threshold message to the session
	 */
	protected void postMessages() {
		if (thresholdMessage == null) {
			// Posted once per poller. poll calls this only after confirming the StateMgr exists.
			thresholdMessage = new WaitingForCopyThresholdMessage(getSequenceName(), 100);
			StateMgr sm = getStateMgr();
			sm.addStatusMessage(thresholdMessage);
		}
	}

	/**
	 * remove the waiting for copy threshold message
	 */
	protected void removeMessages() {
		removeAsRunningAction();
		StateMgr sm = getStateMgr();

		// only remove the message if it is still the one this poller posted
		if ((thresholdMessage != null) && (sm != null) && (sm.getStatusMessage(getSequenceName()) == thresholdMessage)) {
			sm.removeStatusMessage(thresholdMessage);
		}
	}

	/**
	 * threadpool worker class used to request the work from the respective drivers
	 * 
	 */
	private class QueryDriver implements Callable<Void> {
		DriverLocal driver = null;
		String sessionName = null;
		boolean seqDir = true;
		AtomicBoolean started = new AtomicBoolean(false);
		private volatile boolean isFinished;

		int totalPairs = 0;
		int totalDefined = 0;
		int totalComplete = 0;
		boolean keepPolling = true;
		boolean pollingComplete = false;
		
		QueryDriver(String sessionName, DriverLocal driver, boolean seqDir) {
			final String METHOD = "<init>"; //$NON-NLS-1$
			Log.entry(this, METHOD, sessionName);
			this.driver = driver;
			this.sessionName = sessionName;
			this.seqDir = seqDir;
			this.isFinished = false;
			Log.exit(this, METHOD, sessionName);
		}

		@Override
		public Void call() throws Exception {

			issueQuery();

			finished();

			return null;
		}

		/**
		 * Issue a query to the driver for status on the pair If we fail at any point then keep
		 * polling so the query is issued again and log the attempt
		 */

		public void issueQuery() {
			final String METHOD = "issueQuery"; //$NON-NLS-1$
			Log.entry(this, METHOD, "Issue query to driver " + driver.getDriverName() + " in session " + sessionName);

			boolean OOSisValid = false;

			// a driver that already completed its polling is not queried again
			if (pollingComplete) {
				Log.trace(this, METHOD, "polling was already completed for this driver...no need to query again");
				setKeepPolling(STOP_POLLING);
				return;
			}

			// only ESSMM drivers are queried
			if (!driver.getControlClass().equals("ESSMM")) // $NON-NLS-1$
			{
				setKeepPolling(STOP_POLLING);
				return;
			}

			try {
				Relationship hwPair;
				Hashtable<PairExtended, Relationship> hwPairsHash = queryDriver(driver, seqDir);
				// The queryDriver check guarantees this equals the number of stored pairs for the
				// driver.
				totalPairs += hwPairsHash.size();
				
				/*
				 * After the initial device query the OOS tracks of the pairs may be invalid, so
				 * requery them up to MAX_REQUERY_OOS times; if they are still invalid, keep polling
				 */

				for (int i = 0; i < MAX_REQUERY_OOS; i++) {
					RelationshipResult relResult = requeryRelationships(hwPairsHash);
					if (relResult == null) {
						OOSisValid = true;
						break;
					} else {
						updateRelationships(relResult, hwPairsHash);
					}
				}

				if (!OOSisValid) {
					Log.trace(this, METHOD, "1 or more of the pair's OOS is invalid");
					setKeepPolling(KEEP_POLLING);
					return;
				}
				/*
				 * All the PIT relationships are valid
				 */

				for (Relationship hwpr : hwPairsHash.values()) {
					hwPair = hwpr;

					// The out-of-sync test runs first. A Defined pair with OOS above zero is not
					// treated as undrained. The first undrained pair ends the scan, leaving
					// partial counts that poll ignores.
					if (isPairStillOutOfSynch(hwPair)) {
						Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " has not drained its oos");
						setKeepPolling(KEEP_POLLING);
						return;
					} else if (isPairInSynch(hwPair)) {
						totalComplete++;
						Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " state is " + hwPair.getPairState());
					} else {
						if (hwPair.isPairState("Defined")) {
							totalDefined++;
						}
						Log.trace(this, METHOD, "pair with source " + hwPair.getSource().toString() + " and target " + hwPair.getTarget().toString() + " state is " + hwPair.getPairState());
					}

				}

			} catch (Retry e) {
				Log.exception(this, METHOD, e);
				setKeepPolling(KEEP_POLLING);
				return;
			}

			// Reached only after every pair was examined, which marks the driver complete.
			setKeepPolling(STOP_POLLING);
			Log.exit(this, METHOD, "query complete for driver " + driver.getDriverName());
		}

		/**
		 * Do query, check that the query returned a record for every pair and use the record
		 * queried on the target for the Defined pairs
		 * 
		 * @throws Retry
		 */
		private Hashtable<PairExtended, Relationship> queryDriver(DriverLocal dl, boolean seqDir) throws Retry {
			final String METHOD = "queryDriver"; //$NON-NLS-1$
			Log.trace(this, METHOD, dl.getDriverName());
			Hashtable<PairExtended, Relationship> hwPairsHash;
			Hashtable<PairExtended, Relationship> hwPairsHashIssuedToTarget = null;
			Relationship tgtHwPair = null;
			Relationship hwPair = null;

			Collection<PairLocal> pairLocalCollection = findPairs(dl);
			Collection<PairExtended> pairCollection = convertToPairExtended(pairLocalCollection);

			ESSMMDriver cc = (ESSMMDriver) dl.getCgInfo();

			try {
				// query source relationship
				hwPairsHash = cc.hwQueryPairs(true, seqDir, pairCollection);

			} catch (Exception e) {
				throw new Retry();
			}

			Set<PairExtended> hwPairsSet = hwPairsHash.keySet();

			// if we haven't got info on all the pairs
			if (pairCollection.size() != hwPairsSet.size()) {
				throw new Retry();
			}

			for (PairExtended pe : hwPairsSet) {
				hwPair = hwPairsHash.get(pe);
				// get and check all target records
				if (hwPair.getPairState().equals("Defined")) {
					if (hwPairsHashIssuedToTarget == null) {
						hwPairsHashIssuedToTarget = cc.hwQueryPairs(false, seqDir, pairCollection);
					}
					if (hwPairsHashIssuedToTarget != null) {
						tgtHwPair = hwPairsHashIssuedToTarget.get(pe);
						if (tgtHwPair != null) {
							// copy the target record to the pair because we want to see
							// the states of the target
							hwPairsHash.put(pe, tgtHwPair);
						}
					}
				}

			} // for each pair in the query

			return hwPairsHash;

		}

		/**
		 * Requery for any pair's OOS if it was invalid during query time.
		 * 
		 * @param hwPairsHash
		 * @return If there was an OOS, will return a relationship result with the original sources
		 *         paired with the new query results, returning NULL means all the OOS were valid at
		 *         first look
		 */
		private RelationshipResult requeryRelationships(Hashtable<PairExtended, Relationship> hwPairsHash) {

			final String METHOD = "requeryRelationships"; //$NON-NLS-1$

			Set<PairExtended> pairs = hwPairsHash.keySet();
			Relationship<?, ?> rel;
			ArrayList<ESSVolumeIdentification> essSourceVolumes = new ArrayList<ESSVolumeIdentification>();
			ArrayList<ESSVolumeIdentification> essTargetVolumes = new ArrayList<ESSVolumeIdentification>();

			for (PairExtended pair : pairs) {
				rel = hwPairsHash.get(pair);

				if (rel instanceof ESSPITRelationship) {
					ESSPITRelationship essPITRel = (ESSPITRelationship) rel;

					if (essPITRel.isOOSTracksInvalid()) {
						essSourceVolumes.add(essPITRel.getSource());
						essTargetVolumes.add(essPITRel.getTarget());
					}
				}
			}

			RelationshipResult relResult = null;

			if (!essSourceVolumes.isEmpty()) {
				ESSVolumeIdentification[] sourceVolumes = essSourceVolumes.toArray(new ESSVolumeIdentification[essSourceVolumes.size()]);
				ESSVolumeIdentification[] targetVolumes = essTargetVolumes.toArray(new ESSVolumeIdentification[essTargetVolumes.size()]);

				// All invalid volumes go in one query to the box of the first source volume.
				relResult = CSM.getEssHwMgr().queryFCRelationships(sourceVolumes[0].getBoxName(), sourceVolumes, targetVolumes);
				if (relResult == null) {
					Log.error(this, METHOD, "The query relationship result was null for the device " + sourceVolumes[0].getBoxName());
				}
			}

			return relResult;
		}

		private void updateRelationships(RelationshipResult requeryRelationshipResult, Hashtable<PairExtended, Relationship> hwPairsHash) {
			// Update all the OOS values
			Relationship<?, ?>[] requeryRel = requeryRelationshipResult.getTheRelationships();

			for (Relationship<?, ?> rel : requeryRel) {

				for (Map.Entry<PairExtended, Relationship> entry : hwPairsHash.entrySet()) {
					Relationship<?, ?> hwpr = entry.getValue();
					// Only the first entry matching both source and target is replaced. Requeried
					// relationships that match no entry are ignored.
					if (hwpr.getSource().equals(rel.getSource()) && hwpr.getTarget().equals(rel.getTarget())) {
						entry.setValue(rel);
						break;
					}
				}
			}
		}

		/**
		 * If the pair has at least one out of sync track AND it is not a pair state DEFINED, then
		 * the pair has NOT drained OOS tracks
		 */
		private boolean isPairStillOutOfSynch(Relationship hwPair) {
			return hwPair.getNumberOutOfSync() > 0 && !hwPair.isPairState("Defined");
		}

		private boolean isPairInSynch(Relationship hwPair) {
			// Complete means no out-of-sync tracks and a SYNCHRONIZING or DUPLEX state. A Defined
			// pair with tracks left is neither complete nor undrained.
			return hwPair.getNumberOutOfSync() <= 0 && (hwPair.isPairState("SYNCHRONIZING") || hwPair.isPairState("DUPLEX"));
		}

		protected Collection<PairLocal> findPairs(DriverLocal dl) {
			return Repository.pair.findPairsByDriver(dl.getDriverName(), getSessionName(), dl.getSequenceName());
		}

		private synchronized void finished() {
			isFinished = true;
		}

		public synchronized boolean isFinished() {
			return isFinished;
		}

		public int getTotalPairs() {
			return totalPairs;
		}

		public int getTotalDefined() {
			return totalDefined;
		}

		public int getTotalComplete() {
			return totalComplete;
		}

		public boolean keepPolling() {
			return keepPolling;
		}

		/**
		 * pollingComplete is never reset. Passing KEEP_POLLING leaves an earlier completion in
		 * place.
		 */
		private void setKeepPolling(boolean keepPolling) {
			if (!keepPolling) {
				// The polling is complete for the driver, so it is not queried again

				this.pollingComplete = true;
			}
			this.keepPolling = keepPolling;
		}

	}

	/**
	 * Signals that the driver should be queried again on the next pass.
	 */
	private static class Retry extends Exception {
		private static final long serialVersionUID = 1L;
	}

	protected Collection<DriverLocal> findDrivers() {
		return Repository.driver.findDriversBySequence(getSequenceName(), getSessionName());
	}

	protected SchedulerService getSchedulerService() {
		return SchedulerService.getScheduler("CSMSRV");
	}

	private Collection<PairExtended> convertToPairExtended(Collection<PairLocal> pairLocalCollection) {
		Collection<PairExtended> pairCollection = new ArrayList<PairExtended>();
		for (PairLocal p : pairLocalCollection) {
			pairCollection.add(new PairExtended(p));
		}
		return pairCollection;
	}

}
