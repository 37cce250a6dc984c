/*
 * Drives an XIV snapshot sequence through one hardware consistency group whose name is kept in the
 * driver's database row. flash gathers the source volume nicknames, creates and stores the group
 * when needed, adds the volumes and takes a snapshot group. deletePairs removes volumes from the
 * group, and destroy removes all of them, then deletes the snapshot groups and the group. The
 * state callbacks do nothing.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.internal.XIVConsistencyGroupCreator;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.common.results.query.SequenceSpecifics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The driver of the sequence of an XIV snapshot session: the H1 volumes of the session are kept
 * in one consistency group of their system, and Create Snapshot takes a snapshot group of it. The
 * snapshot groups are then worked on through the session's snapshot group commands.
 */
public class XIVSnapDriver extends XIVBaseDriver {

	private static final long serialVersionUID = 1L;

	public XIVSnapDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	/**
	 * Create Snapshot: the session's group is made (in the pool of its first volume) or completed
	 * with the volumes it lacks, then a snapshot group of it is taken.
	 */
	public CmdResult[] flash(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "flash";
		Log.entry(this, METHOD, timestamp);
		List<String> volumes = new ArrayList<String>();
		String serial = null;
		Element pool = null;
		// The nickname is the name the hardware commands take; the serial and pool come from the
		// first pair only and are used for the whole group.
		for (PairLocal pair : Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName())) {
			Element volume = (Element) ECMgr.getInstance().getElement(pair.getSourceID()).getEntities()[0];
			volumes.add(volume.getNickname());
			if (serial == null) {
				serial = XIVElementHelper.getSerialNumberFromID(pair.getSourceID());
				pool = (Element) ECMgr.getInstance().getElement(volume.getParentID()).getEntities()[0];
			}
		}
		// A sequence with no pairs returns an empty result without touching the hardware.
		if (serial == null) {
			return new CmdResult[0];
		}
		IXIVHardwareClient hw = getHwProxy().findXIVHardwareClient(serial);
		if (hw == null) {
			throw new ControlException("IWNR2999E", new String[] {getSessionName()});
		}
		XIVConsistencyGroup group = getGroup();
		// A new group is made when none is stored or when the query of the stored one is
		// unsuccessful.
		if (group == null || !hw.queryConsistencyGroup(group).isSuccessful()) {
			XIVConsistencyGroupResult created = new XIVConsistencyGroupCreator(this, hw, pool, getRole1()).createConsistencyGroup();
			if (!created.isSuccessful()) {
				return new CmdResult[] {created};
			}
			group = created.getConsistencyGroup();
			try {
				// If the name cannot be stored, the new group is deleted again, so the hardware
				// keeps no group that getGroup would not find.
				saveGroup(group);
			} catch (IllegalStateException e) {
				hw.deleteConsistencyGroup(group);
				throw new ControlException("IWNR2999E", new String[] {getSessionName()});
			}
		}
		// All volumes are added on every call. A volume already in the group reports
		// VOLUME_BELONGS_TO_CG and counts as no failure; the first other failing sub-result ends
		// the command before any snapshot is taken.
		CommandResult added = hw.addVolumes(group, volumes);
		for (CommandResult r : added.getTheResults() == null ? new CommandResult[0] : added.getTheResults()) {
			if (!r.isSuccessful() && !"VOLUME_BELONGS_TO_CG".equals(r.getStringReturnCode())) {
				return new CmdResult[] {r};
			}
		}
		// A null list of sub-results counts as no failure, so the snapshot is still taken.
		CommandResult snapshot = hw.createSnapGroup(group);
		Log.exit(this, METHOD, snapshot);
		return new CmdResult[] {snapshot};
	}

	/** @return the session's group as this driver stored it, or null while it has none */
	private XIVConsistencyGroup getGroup() {
		String stored = null;
		// Every driver row of the session is scanned; if several carry this driver's name, the
		// last one wins.
		for (DriverLocal driver : Repository.driver.findDriverLocalsBySession(getSessionName())) {
			if (driver.getDriverName().equals(getDriverName())) {
				stored = driver.getHwConsistencyGroupName();
			}
		}
		// A blank name counts as no group; otherwise the string written by saveGroup through
		// toString is parsed back.
		return stored == null || stored.trim().isEmpty() ? null : XIVConsistencyGroup.parse(stored);
	}

	private void saveGroup(XIVConsistencyGroup group) {
		SessionDBCmdHandler dbh = null;
		// A database failure is logged and rethrown unchecked, which flash catches to undo the
		// creation; the handler is closed in every case, and a failure to close is only logged.
		try {
			dbh = new SessionDBCmdHandler();
			Repository.driver.updateDriverHWCGName(driverName, sessionName, group.toString(), sequenceName, dbh);
		} catch (CSMDBException e) {
			Log.exception(this, "saveGroup", e);
			throw new IllegalStateException(e);
		} finally {
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e) {
					Log.exception(this, "saveGroup", e);
				}
			}
		}
	}

	/**
	 * The state check and the pair and consistency group callbacks do nothing or return null, so
	 * this driver raises no state change events.
	 */
	@Override
	public void stateCheck() {
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener) {
	}

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState) {
		return null;
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		return null;
	}

	/**
	 * createPair and deletePair have no hardware effect; flash adds the volumes to the group and
	 * deletePairs removes them.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) {
		return new CmdResult[0];
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) {
		return new CmdResult[0];
	}

	/**
	 * The H1 volumes of the pairs leave the session's group, so that the next snapshot no longer
	 * holds them; a volume that never joined it is no failure.
	 * @return the failures
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		XIVConsistencyGroup group = getGroup();
		// With no stored group there is nothing to remove from, and an empty list skips the
		// hardware.
		if (group == null || pairs.isEmpty()) {
			return new CmdResult[0];
		}
		// The client is found by the system name of the stored group, not by a pair's serial as in
		// flash.
		IXIVHardwareClient hw = getHwProxy().findXIVHardwareClient(group.getSystemName());
		if (hw == null) {
			throw new ControlException("IWNR2999E", new String[] {getSessionName()});
		}
		List<String> volumes = new ArrayList<String>();
		for (PairLocal pair : pairs) {
			volumes.add(((Element) ECMgr.getInstance().getElement(pair.getSourceID()).getEntities()[0]).getNickname());
		}
		List<CmdResult> failures = new ArrayList<CmdResult>();
		// One call removes all the volumes. Any sub-result other than success or
		// VOLUME_NOT_IN_CONS_GROUP is collected, and a null sub-result list gives no failures.
		CommandResult removed = hw.removeVolumes(group, volumes);
		for (CommandResult r : removed.getTheResults() == null ? new CommandResult[0] : removed.getTheResults()) {
			if (!r.isSuccessful() && !"VOLUME_NOT_IN_CONS_GROUP".equals(r.getStringReturnCode())) {
				failures.add(r);
			}
		}
		return failures.toArray(new CmdResult[failures.size()]);
	}

	/** The session goes: its volumes leave its group, and the group goes from the system with its snapshot groups. */
	@Override
	public Collection<CmdResult> destroy() {
		try {
			// The flags and timestamp are passed as null, and deletePairs reads neither. Any
			// failure here leaves the snapshot groups and the group in place.
			List<CmdResult> failures = new ArrayList<CmdResult>(Arrays.asList(deletePairs(new ArrayList<PairLocal>(
				Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName())), null, null)));
			XIVConsistencyGroup group = getGroup();
			IXIVHardwareClient hw = group == null ? null : getHwProxy().findXIVHardwareClient(group.getSystemName());
			if (failures.isEmpty() && hw != null) {
				// Snapshot groups go before the group itself, and every delete is tried; removeIf
				// then keeps only the unsuccessful results.
				for (XIVSnapGroup snapGroup : hw.querySnapGroups(group).getSnapGroups()) {
					failures.add(hw.deleteSnapGroup(snapGroup));
				}
				failures.add(hw.deleteConsistencyGroup(group));
				failures.removeIf(CmdResult::isSuccessful);
			}
			return failures;
		} catch (ControlException e) {
			Log.exception(this, "destroy", e);
			// A ControlException, such as an unknown client in deletePairs, becomes a single
			// result that carries its message ID and inserts.
			return Arrays.<CmdResult>asList(new CmdResult(e.getMessageID(), e.getInserts()));
		}
	}

	/**
	 * setOptions and getSequenceSpecifics return null rather than an empty result, and
	 * setUserDefinedCGName ignores the name.
	 */
	@Override
	public CmdResult[] setOptions() {
		return null;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) {
		return new ArrayList<CmdResult>();
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() {
		return null;
	}
}
