package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the copy-session drivers. One driver controls the pairs of one session sequence (role
 * pair) that share a driver name; it is created by reflection as
 * com.ibm.csm.server.session.driver.&lt;ControlClass&gt;Driver(driverName, sessionName,
 * sequenceName) (CopysetPersistence.createControlObject), kept serialized with its DriverLocal,
 * and driven by SessionMgr and StateMgr: the session commands (start, stop, terminate, flash ...)
 * are public methods (CmdFlags, String timestamp) returning CmdResult[] that SessionMgr.driverRun
 * calls by name; hardware events come in through changePairStates and
 * changeConsistencyGroupState.
 */
public abstract class DriverControl implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String driverName;

	protected String sessionName;

	protected String sequenceName;

	private transient DriverLocal refToDriverLocal;

	public DriverControl(String driverName, String sessionName, String sequenceName) {
		this.driverName = driverName;
		this.sessionName = sessionName;
		this.sequenceName = sequenceName;
	}

	public String getDriverName() {
		return driverName;
	}

	public String getSessionName() {
		return sessionName;
	}

	public String getSequenceName() {
		return sequenceName;
	}

	/** Renames the driver (DriverLocal.setDriverName keeps both names the same). */
	public void setDrivername(String driverName) {
		this.driverName = driverName;
	}

	public DriverLocal getRefToDriverLocal() {
		return refToDriverLocal;
	}

	public void setRefToDriverLocal(DriverLocal driverLocal) {
		this.refToDriverLocal = driverLocal;
	}

	public StateMgr getStateMgr() {
		return StateMgr.getStateMgr(sessionName);
	}

	public SessionMgr getSessionMgr() {
		return CSM.getSessionMgr();
	}

	/**
	 * @return true if the sequence copies from its first to its second role (the stored direction)
	 */
	public boolean getSequenceDirection() {
		try {
			return SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "getSequenceDirection", e);
			SequenceInfo info = getStateMgr().getSequenceInfo(sequenceName);
			return info == null || info.getSeqDirection();
		}
	}

	/**
	 * @return the base copy type of the sequence, or null if it is none of SequenceInfo.CopyType
	 */
	public SequenceInfo.CopyType getBaseCopyType() {
		StateMgr stateMgr = getStateMgr();
		String type = stateMgr == null ? null : stateMgr.getSequenceBaseCopyType(sequenceName);
		for (SequenceInfo.CopyType copyType : SequenceInfo.CopyType.values()) {
			if (copyType.name().equals(type)) {
				return copyType;
			}
		}
		return null;
	}

	/**
	 * Writes the staged changes of the pairs (PairExtended.setNew...) to the database and the pair
	 * cache. Pairs without changes are skipped.
	 *
	 * @return true if a changed pair was written, false if none changed or the database failed
	 */
	public boolean updatePairsInDB(Collection<PairExtended> pairs) {
		final String METHOD = "updatePairsInDB";
		if (pairs == null || pairs.isEmpty()) {
			return false;
		}
		boolean written = false;
		SessionDBCmdHandler db = null;
		try {
			db = new SessionDBCmdHandler();
			for (PairExtended pEx : pairs) {
				if (!pEx.hasPairChanged()) {
					continue;
				}
				boolean direction = pEx.getNewDirection();
				CmdResult lastResult = pEx.getLastResult();
				db.updatePairInformation(pEx, pEx.getNewState(), pEx.getNewPendingState(), pEx.getNewIsNew(),
						pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(), lastResult,
						pEx.getNewPendingReasonCode(), pEx.getNewIsInHWConsistencyGroup(), direction);
				com.ibm.csm.server.cache.Repository.pair.updatePairInformation(pEx, pEx.getNewState(),
						pEx.getNewPendingState(), pEx.getNewIsInHWConsistencyGroup(), null, pEx.getNewIsConsistent(),
						pEx.getNewIsShadowing(), lastResult);
				written = true;
			}
		} catch (CSMDBException e) {
			Log.exception(this, METHOD, e);
			written = false;
		} finally {
			if (db != null) {
				try {
					db.close();
				} catch (CSMDBException e) {
					Log.exception(this, METHOD, e);
				}
			}
		}
		return written;
	}

	// ---- lifecycle (SessionMgr, StateMgr, CopysetPairCreator, CopysetCleanup) ----

	/** Called once the driver is built or read back at server start. */
	public void startup() {
	}

	/** Called when the server stops. */
	public void shutdown() {
	}

	/** Called when the driver is removed from its session; frees what it holds on the hardware. */
	public Collection<CmdResult> destroy() {
		return new ArrayList<CmdResult>(0);
	}

	/** Brings the pair states in line with the hardware. */
	public abstract void stateCheck();

	/**
	 * The state check of pairs that z/OS HyperSwap manages (StateCheckRunner runs it for such
	 * drivers); a driver without HyperSwap does its normal state check.
	 */
	public void hyperswapStateCheck() {
		stateCheck();
	}

	/** @return true if the pairs of the driver already run on the hardware */
	public abstract boolean checkIfAlreadyStarted();

	public abstract void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener);

	public abstract StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState);

	public abstract StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event);

	public abstract CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException;

	/**
	 * Adds the pairs one by one (createPair); drivers that can add pairs in bulk override this.
	 */
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs, CmdFlags flags, String timestamp,
			CommandStatusListener statusListener) throws ControlException {
		Map<T, CmdResult[]> results = new LinkedHashMap<T, CmdResult[]>();
		for (T pair : pairs) {
			results.put(pair, createPair(pair, flags, timestamp));
		}
		return results;
	}

	public abstract CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException;

	public abstract CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp)
			throws ControlException;

	/** Applies the session options of the sequence to the driver and the hardware. */
	public abstract CmdResult[] setOptions() throws ControlException;

	public abstract Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException;

	public abstract SequenceSpecifics getSequenceSpecifics() throws ControlException;

	/**
	 * Turns the heartbeat on or off for the pairs of the driver.
	 * 
	 * @return null when the driver has no heartbeat
	 */
	public CmdResult setHeartbeat(boolean value) {
		return null;
	}
}
