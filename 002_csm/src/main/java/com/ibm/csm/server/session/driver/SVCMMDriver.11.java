package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.SVCAddChangeVolumePoller;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.util.thread.ThreadService;
import com.ibm.csm.util.thread.Work;
import java.util.ArrayList;
import java.util.Collection;

public class SVCMMDriver extends SVCBaseDriver implements MMInterface {

	private static class CGEventThrower implements Work {

		final String METHOD = "CGEventThrower";

		ConsistencyGroup cg;

		CGEventThrower(ConsistencyGroup cg) {
			Log.entry(METHOD, "CGEventThrower(contructor");
			this.cg = cg;
			// Creating the object is what schedules it: the constructor queues itself on the
			// shared pool, so work() runs later on a pool thread.
			eventThreadPool.addWork(this);
			Log.exit(METHOD, "CGEventThrower(contructor)");
		}

		@Override
		public void work() {
			Log.entry(METHOD, "run");
			ConsistencyGroupEvent cge = new ConsistencyGroupEvent(cg);
			// A single group event is still posted as a bulk event, wrapped in a one-element
			// array.
			ConsistencyGroupBulkEvent cgbe = new ConsistencyGroupBulkEvent(new ConsistencyGroupEvent[] { cge });
			EventService.postEvent(cgbe);
			Log.exit(METHOD, "run");
		}

	}

	private static class NewPairInfo {

		String newState = null;

		boolean newIsConsistent;

		boolean newIsShadowing;

		boolean newIsError;

		String newTimestamp;

		/**
		 * Stays empty when the five-argument constructor is used.
		 */
		String msgKey = "";

		NewPairInfo(String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp) {
			this.newState = newState;
			this.newIsConsistent = newIsConsistent;
			this.newIsShadowing = newIsShadowing;
			this.newIsError = newIsError;
			this.newTimestamp = newTimestamp;
		}

		NewPairInfo(String newState, boolean newIsConsistent, boolean newIsShadowing, boolean newIsError, String newTimestamp, String msgKey) {
			this.newState = newState;
			this.newIsConsistent = newIsConsistent;
			this.newIsShadowing = newIsShadowing;
			this.newIsError = newIsError;
			this.newTimestamp = newTimestamp;
			this.msgKey = msgKey;
		}
	}

	/**
	 * Static, so every driver instance queues its group events on this one pool.
	 */
	private static final ThreadService eventThreadPool = ThreadService.getThreadService("CSMSRV", RMLog.log);

	public String masterchangeSeq = null;

	public String auxchangeSeq = null;

	/*
	 * 
	 * Data members Not Persisted
	 */
	private transient SVCAddChangeVolumePoller svcAddChangeVolumePoller = null;

	private transient volatile Object svcAddChangeVolumePollerLock = null;

	/**
	 * Checks if the aux change volume pairs are stopped (or idle).
	 * For a consistency group only the first pair is checked.
	 * 
	 * @param isForPair true to check pairs not in the cg, false to check pairs in the cg
	 * @return true if every checked change volume relationship is stopped or idle
	 */
	public boolean isAuxCVStoppedState(boolean isForPair) {
		String METHOD = "isAuxCVStoppedState";
		Log.entry(this, METHOD, "Checking change volume stopped state for " + ((isForPair == true) ? "pair" : "cg"));

		Collection<PairLocal> pairList = null;
		Collection<PairLocal> changeVolList = new ArrayList<PairLocal>();
		RelationshipResult result = null;

		if (isForPair == true) {
			pairList = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName, this.sequenceName, false);
		}
		else {
			pairList = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName, this.sequenceName, true);
		}

		for (PairLocal pair : pairList) {
			PairLocal changeVolTarget = Repository.pair.findPairBySourceAndSequence(pair.getTargetID(), this.sessionName,
					this.auxchangeSeq);
			changeVolList.add(changeVolTarget);

			// For the group case only the first pair's change volume is looked up, and the loop
			// stops after it.
			if (!isForPair) {
				break;
			}
		}

		// With no pairs found, nothing is queried and the method reports stopped (true).
		if (!changeVolList.isEmpty()) {
			try {
				result = this.hwQueryFCPairs(changeVolList, false);
			}
			catch (HWException e) {
				Log.exception(this, METHOD, e);
			}

			for (Relationship<?, ?> rel : result.getTheRelationships()) {
				// The first relationship in any state other than PIT_STOPPED or PIT_IDLE makes the
				// whole check false.
				if (!("PIT_STOPPED".equals(rel.getPairState())))// Could also be PIT_IDLE
				{
					if (!("PIT_IDLE".equals(rel.getPairState()))) {
						Log.trace(this, METHOD, "Relationship State: " + rel.getPairState() + " for " + rel.toString());
						Log.exit(this, METHOD, "false");
						return false;
					}
				}
			}
		}
		Log.exit(this, METHOD, "true");
		return true;
	}

	/**
	 * local method to have a delay between change volume stopped state checks.
	 */
	protected void auxCVStoppedCheckRetryDelay() {
		String METHOD = "auxCVStoppedCheckRetryDelay";
		Log.entry(this, METHOD);

		try {
			long delayTime = CSMConfiguration.get("svc.add_to_cvcg.auxcv.check.delay_time", 5000);
			Log.trace(this, METHOD, "waiting " + delayTime + " milliseconds for aux cv pair to stop");
			Thread.sleep(delayTime);
		}
		catch (InterruptedException e) {
			// An interrupt only ends the delay early; the retry loop keeps going.
			Log.exception(e, METHOD, e);
		}
	}

	/**
	 * Checks if the aux change volume pair of the given pair is stopped (or idle),
	 * querying again after a delay until the configured number of retries is used up.
	 * 
	 * @param pair the pair whose aux change volume relationship is checked
	 * @return true if the change volume relationship is stopped or idle
	 */
	public boolean isAuxCVPairStoppedState(PairLocal pair) {
		String METHOD = "isAuxCVPairStoppedState";
		Log.entry(this, METHOD, "Checking change volume stopped state for pair: " + pair.toString());

		Collection<PairLocal> changeVolList = new ArrayList<PairLocal>();
		RelationshipResult result = null;

		PairLocal changeVolTarget = Repository.pair.findPairBySourceAndSequence(pair.getTargetID(), this.sessionName,
				this.auxchangeSeq);
		changeVolList.add(changeVolTarget);

		boolean auxcvStopped = true;
		// With the defaults of 10 retries and a 5000 ms delay, there are up to 10 queries and
		// 50,000 ms of sleeping when the relationship never stops. A retry count of 0 or less
		// skips the query and returns true.
		int retryCount = CSMConfiguration.get("svc.add_to_cvcg.auxcv.check.num.retries", 10);
		int queryAttempt = 1;

		while (retryCount > 0) {
			// check aux CVs state
			Log.trace(this, METHOD, "query attempt " + queryAttempt + " checking FC change volume relationship " + pair.toString());

			try {
				result = this.hwQueryFCPairs(changeVolList, false);
			}
			catch (HWException e) {
				Log.exception(this, METHOD, e);
			}

			for (Relationship<?, ?> rel : result.getTheRelationships()) {
				if (!("PIT_STOPPED".equals(rel.getPairState())))// Could also be PIT_IDLE
				{
					if (!("PIT_IDLE".equals(rel.getPairState()))) {
						Log.trace(this, METHOD, "Relationship State: " + rel.getPairState() + " for " + rel.toString());
						auxcvStopped = false;
						break;
					}
				}
				// The flag is reset for each relationship that passes. If an attempt returns no
				// relationships, the previous attempt's value is kept, which is true on the first
				// attempt.
				auxcvStopped = true;
			}

			// exit if pair already stopped.
			if (auxcvStopped == true) {
				Log.exit(this, METHOD, auxcvStopped);
				return auxcvStopped;
			}

			// The delay follows every failed attempt, including the last one.
			auxCVStoppedCheckRetryDelay();
			retryCount--;
			queryAttempt++;
		}

		Log.exit(this, METHOD, auxcvStopped);
		return auxcvStopped;
	}

	public Object getSVCAddChangeVolumePollerLock() {
		// The lock is created on first use because it is transient and not restored with the
		// persisted driver.
		if (this.svcAddChangeVolumePollerLock == null) {
			this.svcAddChangeVolumePollerLock = new Object();
		}
		return this.svcAddChangeVolumePollerLock;
	}

	public void clearSVCAddChangeVolumePoller() {
		// The poller reference is cleared under the same lock that guards it.
		synchronized (getSVCAddChangeVolumePollerLock()) {
			this.svcAddChangeVolumePoller = null;
		}
	}

	public boolean isChangeVolumeCapable() {
		// Capability depends only on the master change sequence; the aux sequence is not checked.
		return (this.masterchangeSeq) != null;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return null;
	}

	/**
	 * Adds the first pair not yet in the consistency group to it, using its current
	 * remote copy state, and then raises a state change.
	 */
	public void addChangeVolumePollerComplete() {
		String METHOD = "addChangeVolumePollerComplete";
		Log.entry(this, METHOD);

		Collection<PairLocal> pairsNotInCG = Repository.pair.findPairsByDriverByInCG(this.driverName, this.sessionName,
				this.sequenceName, false);
		Collection<PairExtended> pExList = new ArrayList<PairExtended>();

		// This needs at least one pair outside the group. Each call adds only the first pair in
		// the repository's collection order.
		PairLocal pair = (PairLocal) pairsNotInCG.toArray()[0];
		PairExtended pEx = new PairExtended(pair);
		pExList.add(pEx);

		RelationshipResult result = null;
		try {
			result = this.hwQueryRemoteCopyPairs(pExList, false, getCopyType());
		}
		catch (HWException e) {
			Log.exception(this, METHOD, e);
		}
		catch (VolumeBuildException e) {
			Log.exception(this, METHOD, e);
		}

		Relationship<?, ?> rel = result.getTheRelationships()[0];

		Log.trace(this, METHOD, "Relationship State: " + rel.getPairState());
		// The pair joins the group with the state just queried from the hardware for that one
		// relationship.
		addPairToCG(pair, rel.getPairState(), this.getConsistencyGroup());

		// It always reports a change, so the state manager reevaluates even though no source
		// object is given.
		StateChangeEvent sce = new StateChangeEvent(null) {

			@Override
			public boolean isAnyChange() {
				return true;
			}
		};

		this.getStateMgr().stateChangeEvent(this.getRefToDriverLocal(), sce);

		Log.exit(this, METHOD);
	}

	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0];
	}

}
