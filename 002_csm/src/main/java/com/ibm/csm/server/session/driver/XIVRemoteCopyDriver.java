package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVConsistencyGroupResult;
import com.ibm.csm.common.hw.results.xiv.XIVQueryConsistencyGroupsResults;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.hw.xiv.XIVHardwareClientNoClient;
import com.ibm.csm.server.hw.xiv.XIVManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.XIVConsistencyGroupCreator;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import java.util.Date;
import com.ibm.csm.common.hw.base.xiv.XIVContinuousRelationship;
import com.ibm.csm.common.hw.results.xiv.XIVQueryVolumeResult;
import java.util.Map;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.xiv.XIVVolume;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.XIVSequenceSpecifics;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroupMemberChangedEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupEvent;
import com.ibm.csm.common.hw.events.xiv.XIVConsistencyGroupRenameEvent;
import com.ibm.csm.common.hw.results.xiv.XIVQueryMirrorResult;
import com.ibm.csm.server.hw.xiv.XIVElementCreator;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapshotResult;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.server.session.driver.internal.xiv.AbstractAssimilationLogic;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.results.xiv.XIVQuerySnapGroupResult;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.LinkedHashMap;
import com.ibm.csm.common.hw.base.xiv.XIVFailoverStatus;
import com.ibm.csm.common.hw.base.xiv.XIVSyncState;
import com.ibm.csm.common.options.XIVHyperSwapOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.session.driver.internal.CGMirrorStateCheck;
import com.ibm.csm.server.session.driver.internal.VolumeMirrorStateCheck;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.results.RMCmdResult;

/**
 * Remote-copy driver that keeps the primary and secondary consistency group names in the
 * repository. It maps them to role 1 and role 2 boxes and pools according to the sequence
 * direction.
 */
public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {
	private static final long serialVersionUID = 1L;
	public static final String FORMAT_TARGETS_POLICY = "xiv.remotecopy.formatTargetVolumes";
	/**
	 * Holds the string "-1" for when no suspend code can be reported.
	 */
	public static final String SUSPEND_CODE_NOT_AVAILABLE = Integer.toString(-1);
	protected static final String HW_MESSAGE_PREFIX = "IWNH"; //$NON-NLS-1$

	protected static final String LAST_REPLICATED_SNAPSHOT_PREFIX = "last-replicated"; //$NON-NLS-1$

	protected static final String MOST_RECENT_SNAPSHOT_PREFIX = "most-recent"; //$NON-NLS-1$

	protected static final String LAST_CONSISTENT_SNAPSHOT_PREFIX = "last-consistent"; //$NON-NLS-1$

	/**
	 * Read from configuration, defaulting to 10 when the property is not set.
	 */
	protected static final int HA_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.xiv.ha.retry.attempts", 10);

	private boolean partOfMultisite = false;

	private boolean isMirrorStandby = false;

	public XIVRemoteCopyDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}

	/**
	 * Always reports not started.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}

	/**
	 * Builds a new list with one PairExtended per stored pair; no pairs gives an empty list.
	 */
	public Collection<PairExtended> getPairsInDriver() {
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(getDriverName(), getSessionName(), getSequenceName());

		ArrayList<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		for (PairLocal p : pairs) {
			pExs.add(new PairExtended(p));
		}
		return pExs;
	}

	protected String getPrimaryScheduleName() {
		XIVConsistencyGroup cg = getPrimaryConsistencyGroup();
		return buildScheduleName(cg);
	}

	protected String getSecondaryScheduleName() {
		XIVConsistencyGroup cg = getSecondaryConsistencyGroup();
		return buildScheduleName(cg);
	}

	/**
	 * Schedule name is the group name with the sequence name appended, e.g. group "cg1" in
	 * sequence "H1" gives "cg1H1". Null when no group is stored.
	 */
	private String buildScheduleName(XIVConsistencyGroup cg) {
		if (cg != null) {
			return cg.getCGroupName() + sequenceName;
		}
		return null;
	}

	protected XIVConsistencyGroup getPrimaryConsistencyGroup() {
		return getConsistencyGroup(getSequenceDirection());
	}

	protected XIVConsistencyGroup getSecondaryConsistencyGroup() {
		return getConsistencyGroup(!getSequenceDirection());
	}

	/**
	 * The flag selects the stored column, not the role: true reads the HW CG name column and false
	 * the secondary column. Callers pass the direction, or its negation, so roles map the same way
	 * saveConsistencyGroup writes them.
	 */
	private XIVConsistencyGroup getConsistencyGroup(boolean primary) {
		String cgName;
		if (primary) {
			cgName = Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
		} else {
			cgName = Repository.driver.findDriverSecondaryCGName(driverName, sessionName, sequenceName);
		}
		Log.debug(this, "getConsistencyGroup", "cgName = " + cgName);
		// Null and empty stored names both mean no group is recorded.
		if (null != cgName && !"".equals(cgName)) {
			return XIVConsistencyGroup.parse(cgName);
		}
		return null;
	}

	protected void savePrimaryConsistencyGroup(XIVConsistencyGroup group) {
		saveConsistencyGroup(group, true);
	}

	protected void saveSecondaryConsistencyGroup(XIVConsistencyGroup group) {
		saveConsistencyGroup(group, false);
	}

	/**
	 * Role-to-column mapping depends on the sequence direction. With direction true the primary
	 * group lives in the HW CG name column; with direction false it lives in the secondary column.
	 * This must stay in step with getConsistencyGroup. A null group clears the stored name.
	 */
	private void saveConsistencyGroup(XIVConsistencyGroup group, boolean primary) {
		SessionDBCmdHandler dbh = null;
		try {
			dbh = new SessionDBCmdHandler();
			String groupName;
			if (group == null) {
				groupName = null;
			} else {
				groupName = group.toString();
			}
			Log.debug(this, "saveConsistencyGroup", "primary = " + primary + ", groupName = " + groupName + ", sessionName = " + sessionName);
			boolean seqDir = getSequenceDirection();
			if (primary) {
				if (seqDir) {
					Repository.driver.updateDriverHWCGName(driverName, sessionName, groupName, sequenceName, dbh);
				} else {
					Repository.driver.updateDriverSecondaryCGName(driverName, sessionName, groupName, sequenceName, dbh);
				}
			} else {
				if (seqDir) {
					Repository.driver.updateDriverSecondaryCGName(driverName, sessionName, groupName, sequenceName, dbh);
				} else {
					Repository.driver.updateDriverHWCGName(driverName, sessionName, groupName, sequenceName, dbh);
				}
			}

		} catch (CSMDBException e) {
			Log.exception(this, "exception updating cgName", e);
		} finally {
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e) {
					Log.exception(this, "exception closing connection", e);
				}
			}
		}
	}

	protected XIVConsistencyGroup saveOrUpdatePrimaryCG(ResultPackage resultPack, XIVConsistencyGroup consistencyGroup) throws ControlException {
		return saveOrUpdateCG(resultPack, consistencyGroup, true);
	}

	protected XIVConsistencyGroup saveOrUpdateSecondaryCG(ResultPackage resultPack, XIVConsistencyGroup consistencyGroup) throws ControlException {
		return saveOrUpdateCG(resultPack, consistencyGroup, false);
	}

	/**
	 * Resolves which consistency group this driver uses for one role. A passed-in group is checked
	 * against the hardware first. A group with the same name but a different cg id is dropped and
	 * its stored name cleared. A group not found by name is looked up by cg id. Anything still
	 * unresolved falls through to creating a new group.
	 */
	private XIVConsistencyGroup saveOrUpdateCG(ResultPackage resultPack, XIVConsistencyGroup consistencyGroup, boolean isPrimaryCG) throws ControlException {
		final String METHOD = "saveOrUpdateCG"; //$NON-NLS-1$
		Log.entry(this, "saveOrUpdateCG", isPrimaryCG);

		if (consistencyGroup == null) {
			Log.debug(this, "saveOrUpdateCG", "No consistency group passed in");
			return isPrimaryCG ? createOrUpdatePrimaryCG(resultPack) : createOrUpdateSecondaryCG(resultPack);
		}

		IXIVHardwareClient hw = isPrimaryCG ? getPrimaryHWClient() : getSecondaryHWClient();

		QueryConsistencyGroupResult queryResult = hw.queryConsistencyGroup(consistencyGroup);
		if (queryResult.isSuccessful()) {
			// cg was found on hw - make sure that the cg id matches
			XIVConsistencyGroup hwCG = (XIVConsistencyGroup) queryResult.getTheConsistencyGroup();
			if (!consistencyGroup.getCgID().equals(hwCG.getCgID())) {
				Log.warning(this, "saveOrUpdateCG", "Hardware consistency group has the same name, but different cg id. Create a new cg."); //$NON-NLS-1$ //$NON-NLS-2$
				consistencyGroup = null;
				saveConsistencyGroup(null, isPrimaryCG);
			}
		} else if ("IWNH1642E".equals(queryResult.getMsgKey())) {
			Log.debug(this, "saveOrUpdateCG", "Unable to find consistency group - checking to see if the name changed."); //$NON-NLS-1$ //$NON-NLS-2$
			consistencyGroup = updateConsistencyGroup(hw, consistencyGroup, isPrimaryCG);
		} else {
			Log.exit(this, "saveOrUpdateCG", "Unable to query the consistency group"); //$NON-NLS-1$
			throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
		}

		if (consistencyGroup != null) {
			Log.debug(this, "saveOrUpdateCG", "saving consistency group " + consistencyGroup.getCGroupName());
			saveConsistencyGroup(consistencyGroup, isPrimaryCG);
		} else {
			Log.debug(this, "saveOrUpdateCG", "Create a new consistency group");
			consistencyGroup = isPrimaryCG ? createOrUpdatePrimaryCG(resultPack) : createOrUpdateSecondaryCG(resultPack);
		}

		Log.exit(this, "saveOrUpdateCG");
		return consistencyGroup;
	}

	private XIVConsistencyGroup createOrUpdateConsistencyGroup(ResultPackage resultPack, IXIVHardwareClient hw,
			XIVConsistencyGroupCreator cgCreator, boolean isPrimaryCG) throws ControlException {
		final String METHOD = "createOrUpdateConsistencyGroup"; //$NON-NLS-1$
		Log.entry(this, "createOrUpdateConsistencyGroup"); //$NON-NLS-1$

		XIVConsistencyGroup driverGroup = isPrimaryCG ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();

		if (driverGroup == null) {
			Log.debug(this, "createOrUpdateConsistencyGroup", "No consistency group created"); //$NON-NLS-1$
		} else {

			QueryConsistencyGroupResult queryResult = hw.queryConsistencyGroup(driverGroup);
			if (queryResult.isSuccessful()) {
				// cg already exists
				// Make sure that the cg id matches

				XIVConsistencyGroup hwCG = (XIVConsistencyGroup) queryResult.getTheConsistencyGroup();
				if (!driverGroup.getCgID().equals(hwCG.getCgID())) {
					Log.warning(this, "createOrUpdateConsistencyGroup", "Hardware consistency group has the same name, but different cg id. Creating a new cg."); //$NON-NLS-1$ //$NON-NLS-2$
					driverGroup = null;
					saveConsistencyGroup(null, isPrimaryCG);
				}
			} else if ("IWNH1642E".equals(queryResult.getMsgKey())) {
				Log.debug(this, "createOrUpdateConsistencyGroup", "Unable to find consistency group - checking to see if the name changed."); //$NON-NLS-1$ //$NON-NLS-2$
				driverGroup = updateConsistencyGroup(hw, driverGroup, isPrimaryCG);
			} else {
				Log.exit(this, "createOrUpdateConsistencyGroup", "Unable to query the consistency group"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new ControlException(queryResult.getMsgKey(), queryResult.getInserts());
			}
		}

		if (driverGroup == null) {
			Log.debug(this, "createOrUpdateConsistencyGroup", "Creating a new consistency group"); //$NON-NLS-1$
			XIVConsistencyGroupResult cgCreateResult = cgCreator.createConsistencyGroup();
			// The create outcome is recorded in the result package before the success check, so
			// the caller sees the message on failure too.
			resultPack.setAdditionalMsg(cgCreateResult.getMsgKey(), cgCreateResult.getInserts());
			if (!cgCreateResult.isSuccessful()) {
				Log.exit(this, "createOrUpdateConsistencyGroup", "Unable to create consistency group"); //$NON-NLS-1$ //$NON-NLS-2$
				throw new ControlException(cgCreateResult.getMsgKey(), cgCreateResult.getInserts());
			}
			driverGroup = cgCreateResult.getConsistencyGroup();
			// Persisted right away so later lookups through getPrimaryConsistencyGroup or
			// getSecondaryConsistencyGroup find the new group.
			saveConsistencyGroup(driverGroup, isPrimaryCG);
		}

		Log.exit(this, "createOrUpdateConsistencyGroup"); //$NON-NLS-1$
		return driverGroup;
	}

	/**
	 * Returns the hardware group only when one with the same cg id exists under a different name,
	 * and stores that name. Otherwise it returns null. The stored name is cleared only when no
	 * group with that cg id exists. Query failures are thrown.
	 */
	private XIVConsistencyGroup updateConsistencyGroup(IXIVHardwareClient hw, XIVConsistencyGroup driverGroup, boolean isPrimaryCG) throws ControlException {
		final String METHOD = "updateConsistencyGroup"; //$NON-NLS-1$
		Log.entry(this, "updateConsistencyGroup"); //$NON-NLS-1$

		XIVConsistencyGroup updatedGroup = null;

		boolean startingSeqDir = getSequenceDirection();
		String serial = driverGroup.getSystemName();

		XIVQueryConsistencyGroupsResults queryAllResult = hw.queryConsistencyGroups(serial);
		// The query can take a while. If the sequence direction flips meanwhile, the
		// primary/secondary to column mapping read before the query no longer holds. Saving would
		// then write to the wrong column, so the call aborts instead.
		if (startingSeqDir != getSequenceDirection()) {
			Log.error(this, METHOD, "Sequence direction changed during query");
			throw new ControlException("IWNR2119E", new String[] {});
		}

		if (queryAllResult.isSuccessful()) {
			XIVConsistencyGroup hwCG = queryAllResult.getConsistencyGroupByHwCGID(driverGroup.getCgID());
			if (hwCG == null) {
				Log.debug(this, "updateConsistencyGroup", "Consistency group was not found on the hardware, updating in the database"); //$NON-NLS-1$ //$NON-NLS-2$
				saveConsistencyGroup(null, isPrimaryCG);
			} else if (!hwCG.equals(driverGroup)) {
				Log.debug(this, "updateConsistencyGroup", "Consistency group name changed on the hardware"); //$NON-NLS-1$ //$NON-NLS-2$
				saveConsistencyGroup(hwCG, isPrimaryCG);
				updatedGroup = hwCG;
			}
		} else {
			Log.exit(this, "updateConsistencyGroup", "Unable to query for all consistency groups"); //$NON-NLS-1$ //$NON-NLS-2$
			throw new ControlException(queryAllResult.getMsgKey(), queryAllResult.getInserts());

		}
		Log.exit(this, METHOD, updatedGroup);
		return updatedGroup;
	}

	protected XIVConsistencyGroup updatePrimaryConsistencyGroup() throws ControlException {
		return updateConsistencyGroup(getPrimaryHWClient(), getPrimaryConsistencyGroup(), true);
	}

	protected XIVConsistencyGroup updateSecondaryConsistencyGroup() throws ControlException {
		return updateConsistencyGroup(getSecondaryHWClient(), getSecondaryConsistencyGroup(), false);
	}

	/**
	 * Looks up the current hardware name of the group by its cg id. Returns null when the group is
	 * null, when no client can be found for its system, or when no group with that id exists.
	 * Throws when the query fails.
	 */
	protected String getConsistencyGroupNameByCGID(XIVConsistencyGroup xivConsistencyGroup) throws ControlException {
		final String METHOD = "getConsistencyGroupNameByCGID"; //$NON-NLS-1$
		Log.entry(this, "getConsistencyGroupNameByCGID"); //$NON-NLS-1$

		IXIVHardwareClient hw = getHWClient(xivConsistencyGroup);

		if (hw == null) {
			return null;
		}
		XIVQueryConsistencyGroupsResults queryAllResult = hw.queryConsistencyGroups(xivConsistencyGroup.getSystemName());

		if (queryAllResult.isSuccessful()) {
			XIVConsistencyGroup hwCG = queryAllResult.getConsistencyGroupByHwCGID(xivConsistencyGroup.getCgID());
			if (hwCG == null) {
				Log.exit(this, "getConsistencyGroupNameByCGID", "Consistency group was not found on the hardware"); //$NON-NLS-1$ //$NON-NLS-2$
				return null;
			}
			Log.exit(this, "getConsistencyGroupNameByCGID", "Consistency group name had changed"); //$NON-NLS-1$ //$NON-NLS-2$
			return hwCG.getCGroupName();
		} else {
			Log.exit(this, "getConsistencyGroupNameByCGID", "Unable to query for all consistency groups"); //$NON-NLS-1$ //$NON-NLS-2$
			throw new ControlException(queryAllResult.getMsgKey(), queryAllResult.getInserts());
		}

	}

	/**
	 * Gets the consistency group saves it to the repository
	 */
	protected XIVConsistencyGroup getAndSavePrimaryCGFromSeq(String seq) {
		final String METHOD = "getAndSavePrimaryCGFromSeq"; //$NON-NLS-1$
		Log.entry(this, "getAndSavePrimaryCGFromSeq", seq); //$NON-NLS-1$

		// Copies the related sequence's primary group onto this driver's primary slot. A null
		// result clears the stored name. The old group is read only to be traced.
		XIVConsistencyGroup newCG = getConsistencyGroupFromRelatedSeq(seq, true);
		XIVConsistencyGroup thisCG = getPrimaryConsistencyGroup();

		Log.trace(this, METHOD, "old consistency group for sequence " + sequenceName + " = " + thisCG);

		savePrimaryConsistencyGroup(newCG);

		Log.exit(this, "getAndSavePrimaryCGFromSeq"); //$NON-NLS-1$
		return newCG;
	}

	/**
	 * Returns a consistency group object created by the passed in sequence
	 * 
	 * @return consistency group or null if no cg was found
	 */
	protected XIVConsistencyGroup getConsistencyGroupFromRelatedSeq(String seq, boolean isPrimary) {
		final String METHOD = "getConsistencyGroupFromRelatedSeq"; //$NON-NLS-1$
		Log.entry(this, "getConsistencyGroupFromRelatedSeq", seq); //$NON-NLS-1$

		if (seq != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver.findDriversBySequence(seq, sessionName);

			// Only the first driver found for the sequence is consulted; the loop returns on its
			// first pass. A null sequence or a sequence with no drivers gives null.
			for (Iterator iterator = allDriversInSequence.iterator(); iterator.hasNext();) {
				DriverLocal dl = (DriverLocal) iterator.next();

				// Assumes the stored cg info of every driver in the related sequence is an
				// XIVRemoteCopyDriver; anything else throws ClassCastException.
				XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver) dl.getCgInfo();

				if (isPrimary) {
					return driver.getPrimaryConsistencyGroup();
				} else {
					return driver.getSecondaryConsistencyGroup();
				}
			}
		}

		return null;
	}

	public IXIVHardwareClient getPrimaryHWClient() {
		String serial;
		if (getSequenceDirection()) {
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		} else {
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}
		return getHWClientBySerial(serial);
	}

	public IXIVHardwareClient getSecondaryHWClient() {
		String serial;
		if (getSequenceDirection()) {
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		} else {
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}
		return getHWClientBySerial(serial);
	}

	protected IXIVHardwareClient getHWClient(XIVConsistencyGroup group) {
		if (group == null) {
			return null;
		}

		return getHWClientBySerial(group.getSystemName());
	}

	/**
	 * Returns null only for a null or empty serial. For any other serial a client is always
	 * returned. When the manager knows no client for the box, a XIVHardwareClientNoClient is used
	 * so callers can still issue queries.
	 */
	private IXIVHardwareClient getHWClientBySerial(String boxSerial) {
		if (boxSerial == null || "".equals(boxSerial)) {
			return null;
		}
		XIVManager mgr = getHwProxy();
		IXIVHardwareClient client = mgr.findXIVHardwareClient(boxSerial);

		if (client == null) {
			client = new XIVHardwareClientNoClient(boxSerial);
		}

		return client;
	}

	/**
	 * Gets the element representation of the primary data pool.
	 */
	protected Element getPrimaryPool() {
		if (getSequenceDirection()) {
			return getRole1Pool();
		} else {
			return getRole2Pool();
		}
	}

	/**
	 * Gets the element representation of the role 1 data pool.
	 */
	protected Element getRole1Pool() {
		// Returns the first matching element, or null if the lookup fails or finds nothing.
		ElementCatalogResult ecr = ECMgr.getInstance().getElement(XIVMMHelper.getRole1PoolElementID(getDriverName()));
		if (ecr.isSuccessful() && ecr.getEntities().length > 0) {
			return (Element) (Object) ecr.getEntities()[0];
		}

		return null;
	}

	/**
	 * Gets the element representation of the secondary data pool.
	 */
	protected Element getSecondaryPool() {
		if (getSequenceDirection()) {
			return getRole2Pool();
		} else {
			return getRole1Pool();
		}
	}

	/**
	 * Gets the element representation of the role 2 data pool.
	 */
	protected Element getRole2Pool() {
		ElementCatalogResult ecr = ECMgr.getInstance().getElement(XIVMMHelper.getRole2PoolElementID(getDriverName()));
		if (ecr.isSuccessful() && ecr.getEntities().length > 0) {
			return (Element) (Object) ecr.getEntities()[0];
		}

		return null;
	}

	protected XIVConsistencyGroup createOrUpdatePrimaryCG(ResultPackage resultPack) throws ControlException {
		IXIVHardwareClient hw = getPrimaryHWClient();

		Element primaryPool = getPrimaryPool();
		// The error names the pool element ID that the current sequence direction would have used.
		if (primaryPool == null) {
			String element;
			if (getSequenceDirection()) {
				element = XIVMMHelper.getRole1PoolElementID(getDriverName());
			} else {
				element = XIVMMHelper.getRole2PoolElementID(getDriverName());
			}
			throw new ControlException("IWNE9002E", new String[] { element });
		}

		XIVConsistencyGroupCreator cgCreator = new XIVConsistencyGroupCreator(this, hw, primaryPool, getRole1());
		return createOrUpdateConsistencyGroup(resultPack, hw, cgCreator, true);
	}

	protected XIVConsistencyGroup createOrUpdateSecondaryCG(ResultPackage resultPack) throws ControlException {
		IXIVHardwareClient hw = getSecondaryHWClient();

		Element secondaryPool = getSecondaryPool();
		if (secondaryPool == null) {
			String element;
			if (getSequenceDirection()) {
				element = XIVMMHelper.getRole2PoolElementID(getDriverName());
			} else {
				element = XIVMMHelper.getRole1PoolElementID(getDriverName());
			}
			throw new ControlException("IWNE9002E", new String[] { element });
		}

		XIVConsistencyGroupCreator cgCreator = new XIVConsistencyGroupCreator(this, hw, secondaryPool, getRole2());

		return createOrUpdateConsistencyGroup(resultPack, hw, cgCreator, false);
	}

	protected String getPrimaryBoxName() throws ControlException {
		String serial;
		if (getSequenceDirection()) {
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		} else {
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		}
		Element e = getBoxElement(serial);
		return e.getNickname();
	}

	protected String getSecondaryBoxName() throws ControlException {
		String serial;
		if (getSequenceDirection()) {
			serial = XIVMMHelper.getRole2Serial(getDriverName());
		} else {
			serial = XIVMMHelper.getRole1Serial(getDriverName());
		}
		Element e = getBoxElement(serial);
		return e.getNickname();
	}

	/**
	 * @return The element ID of the box
	 */
	protected String getRole1BoxID() {
		final String METHOD = "getRole1BoxID"; //$NON-NLS-1$		
		String serial = XIVMMHelper.getRole1Serial(getDriverName());
		String productID = null;

		// Exceptions here include a missing client for the serial, which is logged. The pool
		// element ID is then used as the fallback source of the product ID.
		try {
			IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
			XIVClient xivClient = xhwclient.getXivClient();
			productID = xivClient.getProductID();
		} catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}

		try {
			if (productID == null) {
				productID = XIVUtils.getProductIDFromElementID(XIVMMHelper.getRole1PoolElementID(getDriverName()));
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

		// productID can still be null here if both lookups failed.
		return XIVElementHelper.createBoxElementID(serial, productID);
	}

  
  
  /**
   * Determine the Box ID from the hardwareClient if possible, or from the
   * pool element ID otherwise.
   * 
   * @return The Box Element ID
   */
  protected String getRole2BoxID() {
    final String METHOD = "getRole2BoxID";
    // The serial always comes from the role 2 settings. Only the product ID needs a fallback.
    String serial = XIVMMHelper.getRole2Serial(getDriverName());
    String productID = null;
    try {

      IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
      XIVClient xivClient = xhwclient.getXivClient();
      productID = xivClient.getProductID();
    } catch (Exception e) {
      // Any failure here, including a missing hardware client, is only logged so that the pool
      // element ID can be tried.
      Log.exception(this, "XIVHardwareClient", e);
    }
    try {
      if (productID == null) {
        productID = XIVUtils.getProductIDFromElementID(XIVMMHelper.getRole2PoolElementID(getDriverName()));
      }
    } catch (Exception e) {
      Log.exception(this, METHOD, e);
    }

    // If both lookups fail, the product ID passed here is null.
    return XIVElementHelper.createBoxElementID(serial, productID);
  }

  /**
   * Gets the box element for the provided serial number. This will automatically provide the product ID if not cached.
   * 
   * @param serial - Serial number of the box
   * @return Element - The box element
   * @throws ControlException 
   */
  private Element getBoxElement(String serial) throws ControlException {
    final String METHOD = "getBoxElement";
    XIVElementHelper helper =
        new XIVElementHelper(ECMgr.getInstance(), serial);
    try {
      String productID = null;
      try {
        IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
        XIVClient xivClient = xhwclient.getXivClient();
        // A failed client lookup leaves the product ID null, and the helper is asked for the box
        // element with it.
        productID = xivClient.getProductID();
      } catch (Exception e) {
        Log.exception(this, "XIVHardwareClient", e);
      }
      return helper.getBoxElement(productID);
    } catch (CSMException csmex) {
      Log.exception(this, METHOD, csmex);
      // Only a CSMException from the helper is turned into IWNR2999E, carrying that exception's
      // message.
      throw new ControlException("IWNR2999E", new String[] {csmex.getMessage()});
    }
  }
  
  /**
   * Switches the target mirror role to slave. Main purpose is to set up for synchronize.
   * 
   * @param pairs    - Collection of pairs
   * @param cmdDate  - The date of the command
   * @return the last return code
   */
  protected CommandResult changeTargetCGRoleToSlave(Collection<PairExtended> pairs, Date cmdDate) {
    final String METHOD = "changeTargetCGRoleToSlave()";
    Log.entry(this, METHOD);
    IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
    String secondaryTarget = null;
    try {
      // If the box name cannot be read, the target stays null and the role change is sent without
      // one.
      secondaryTarget = getPrimaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult changeRoleResult = null;
    // In multisite hyperswap mode the target becomes sMaster rather than Slave. A group that is
    // not multisite falls back to the two-site hyperswap or mirror role change.
    if (isPartOfMultisite()) {
      if (isInHyperswapMode()) {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.sMaster);
      } else {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.Slave);
      }
      if (!changeRoleResult.isSuccessful() && 
        "CONS_GROUP_IS_NOT_MULTISITE".equals(changeRoleResult.getStringReturnCode())) {
        if (isInHyperswapMode()) {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.Slave, secondaryTarget);
        } else {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(), 
              XIVMirrorRole.Slave, secondaryTarget);
        }
      }
    } else {
      if (isInHyperswapMode()) {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
            XIVMirrorRole.Slave, secondaryTarget);
      } else {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.Slave, secondaryTarget);
      }
    }
    Log.debug(this, METHOD, "Result from changing role: " + changeRoleResult);
    if (!changeRoleResult.isSuccessful()) {
      // An active HA or mirror relation blocks the role change. It is deactivated and the same
      // role change is tried once more. If deactivation fails, its result becomes the method's
      // result.
      if ("HA_IS_ACTIVE".equals(changeRoleResult.getStringReturnCode()) ||
          "MIRROR_IS_ACTIVE".equals(changeRoleResult.getStringReturnCode())) {
        // Need to deactivate the active relation first
        CommandResult deactResult;
        if (isInHyperswapMode()) {
          deactResult = secondaryClient.deactivateConsistencyGroupHyperswap(secondaryGroup.getCGroupName());
        } else {
          deactResult = 
            secondaryClient.deactivateConsistencyGroupMirror(secondaryGroup.getCGroupName(), secondaryTarget);
        }
        if (isDeactivationResultSuccessful(deactResult)) {
          if (isPartOfMultisite()) {
            if (isInHyperswapMode()) {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.sMaster);
            } else {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave);
            }
          } else {
            if (isInHyperswapMode()) {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave, secondaryTarget);
            } else {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave, secondaryTarget);
            }
          }
        } else {
          changeRoleResult = deactResult;
        }
      }
      // A group with several relations is switched through the multisite call even when the
      // session is not marked multisite.
      if (!changeRoleResult.isSuccessful() && 
        "CONS_GROUP_HAS_MULTIPLE_RELATIONS".equals(changeRoleResult.getStringReturnCode())) {
        if (isInHyperswapMode()) {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.sMaster);
        } else {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.Slave);
        }
      }
      if (!changeRoleResult.isSuccessful()) {
        // In multisite, these codes mean the role is already where it needs to be. The result is
        // marked IWNH1000I and the pairs are left untouched.
        if (isPartOfMultisite() && 
          ("MULTISITE_SLAVE_CAN_ONLY_BE_CHANGED_TO_MASTER".equals(changeRoleResult.getStringReturnCode()) 
            || "MULTISITE_SMASTER_CAN_ONLY_BE_CHANGED_TO_MASTER".equals(changeRoleResult.getStringReturnCode())
            || "MIRROR_IS_STANDBY".equals(changeRoleResult.getStringReturnCode()))) {        
          changeRoleResult.setMsgKey("IWNH1000I");
          Log.debug(this, METHOD, "multisite role is already set correctly");

        } else {
          // Set the result
          for (PairExtended p : pairs) {
            p.setLastResult(changeRoleResult);
          }
          Log.exit(this, METHOD, "Failed to change role");
          return changeRoleResult;
        }
      }
    }
    Log.exit(this, METHOD, changeRoleResult);
    return changeRoleResult;
  }

  /**
   * Start the mirror for a Consistency Group. For each pair in the Consistency
   * Group, the new state is set to Preparing (unless already preparing or
   * prepared) and the new shadowing flag is set to true.
   * @param pairs    the pairs to start sync from
   * @param cmdDate  the date of the command
   * @return the result of starting the mirror operation
   */
  protected CommandResult startConsistencyGroupMirror(Collection<PairExtended> pairs, Date cmdDate) {
    final String METHOD = "startConsistencyGroupMirror()";
    Log.entry(this, METHOD);
    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
    String primaryTarget = null;
    try {
      primaryTarget = getSecondaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult result = null;
    for(int retryAttempt=0;retryAttempt<HA_RETRY_ATTEMPTS;retryAttempt++){
      if (isInHyperswapMode()) {
        result = primaryClient.activateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
      } else if (isPartOfMultisite()) {
        result = primaryClient.activateConsistencyGroupMultisite(primaryGroup.getCGroupName());
        // A group that is not multisite falls back to a two-site activation. If the named target
        // is rejected, it is retried with a null target.
        if ("CONS_GROUP_IS_NOT_MULTISITE".equals(result.getStringReturnCode())) {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
          if (!result.isSuccessful() && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
            result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), null);
          }
        }
      } else {
        result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        if (!result.isSuccessful() && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), null);
        }
      }
      Log.debug(this, METHOD, "Result from activating consistency group mirror: " + result);
      // Stops on any code other than HA_RETRY_OPERATION, or after the last attempt. The last
      // attempt skips the sleep, so the default of 10 attempts waits at most 9 × 2000 ms, about 18
      // seconds.
      if(!("HA_RETRY_OPERATION".equalsIgnoreCase(result.getStringReturnCode())) || retryAttempt>=(HA_RETRY_ATTEMPTS-1)){
        break;
      }
      Log.debug(this, METHOD, "Retrying activate consistency group");
      try {
        sleep(2000);
      } catch (InterruptedException e) {
        Log.exception(this, METHOD, e);
      }
    }
    // For SYNC_ALREADY_ACTIVE, the primary is deactivated and activated once more only if the
    // secondary mirror is inactive or its status cannot be read. Otherwise the code is accepted as
    // success through IWNH1000I.
    if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
      boolean deactivatePrimary = false;
      try {
        XIVMirror secondaryMirror = getSecondaryCGMirrorStatus();
        if (secondaryMirror.isActive()) {
          Log.debug(this, METHOD, "Secondary mirror is currently active, not going to deactivate");
        } else {
          Log.debug(this, METHOD, "Secondary mirror is inactive, deactivating the primary");
          deactivatePrimary = true;
        }
      } catch (ControlException controlEx) {
        Log.exception(this, METHOD, controlEx);
        deactivatePrimary = true;
      }
      if (deactivatePrimary) {
        CommandResult deactivatePrimaryResult;
        if (isInHyperswapMode()) {
          deactivatePrimaryResult = primaryClient.deactivateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
        } else {
          deactivatePrimaryResult =
              primaryClient.deactivateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        }
        // The deactivation result is only logged. Reactivation is attempted whatever it returned.
        Log.debug(this, METHOD, "Result from deactivating the primary: " + deactivatePrimaryResult);
        if (isInHyperswapMode()) {
          result = primaryClient.activateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
        } else if (isPartOfMultisite()) {
          result = primaryClient.activateConsistencyGroupMultisite(primaryGroup.getCGroupName());
        } else {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        }
        if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
          Log.debug(this, METHOD, "Still reporting already active, going to go ahead and treat it as success.");
          result.setMsgKey("IWNH1000I");
        }
      } else {
        result.setMsgKey("IWNH1000I");
      }
    }
    boolean direction = getSequenceDirection();
    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
    // SYNC_ALREADY_ACTIVE still counts as started here because setting the message key does not
    // change the return code. Only pairs that belong to the consistency group are updated.
    if (result.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
      for (PairExtended p : pairsInCG) {
        if (!"Preparing".equals(p.getState()) 
            && !"Prepared".equals(p.getState())) {
          p.setNewState("Preparing");
          p.setNewIsConsistent(false);
        }
        p.setNewMsgID("IWNR2011I", cmdDate);
        p.setNewIsShadowing(true);
        p.setNewDirection(direction);
        p.setNewTimestamp("");
      }
    } else {
      PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result.getStringReturnCode(), cmdDate);
    }
    Log.exit(this, METHOD, result);
    return result;
  }


  /**
   * This will activate a list of volume mirrors.
   * @return The result of the last activation, or an empty result if there are no pairs.
   */
  protected CmdResult activateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
    final String METHOD = "activateVolumeMirrors";
    Log.entry(this, METHOD, pairs.size());
    // An empty collection returns an empty result. No hardware call is made and nothing is written
    // to the database.
    if(pairs.isEmpty()){
      Log.exit(this, METHOD, "no pairs to activate");
      return new CommandResult();
    }
    // Get the target box name
    String primaryTarget = null;
    try {
      primaryTarget = getSecondaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    boolean direction = getSequenceDirection();
    CommandResult result = null;
    Collection<PairExtended> pairsToRetry = new ArrayList<>();
    Collection<PairExtended> pairsToActivate = new ArrayList<>();
    pairsToActivate.addAll(pairs);
    for(int retryAttempt=0;retryAttempt<HA_RETRY_ATTEMPTS;retryAttempt++){
      Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairsToActivate, direction);
      if (isInHyperswapMode()) {
        result = primaryClient.activateVolumeHyperswap(sourceVolumes);
      } else if (isPartOfMultisite()) {
        result = primaryClient.activateVolumesMultisite(sourceVolumes);
        // Only the first per-volume result decides whether the whole batch falls back to a plain
        // mirror activation.
        if (!result.isSuccessful() && "VOLUME_IS_NOT_MULTISITE"
            .equals(result.getTheResults()[0].getStringReturnCode())) {
          result = primaryClient.activateVolumeMirrors(sourceVolumes, primaryTarget);
          if (!result.isSuccessful() && "VOLUME_TARGET_MISMATCH"
              .equals(result.getTheResults()[0].getStringReturnCode())) {
            result = primaryClient.activateVolumeMirrors(sourceVolumes, null);
          }
        }
      } else {
        result = primaryClient.activateVolumeMirrors(sourceVolumes, primaryTarget);
        if (!result.isSuccessful() && "VOLUME_TARGET_MISMATCH"
            .equals(result.getTheResults()[0].getStringReturnCode())) {
          result = primaryClient.activateVolumeMirrors(sourceVolumes, null);
        }
      }
      int i=0;
      pairsToRetry.clear();
      for (PairExtended pEx : pairsToActivate) {
        // Per-volume results are read by position, so they must come back in the same order as
        // pairsToActivate. That list is an ArrayList, so its order is fixed.
        CommandResult pairResult = result.getTheResults()[i];
        if (pairResult.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(pairResult.getStringReturnCode())) {
          // This checks the new state, so a Preparing or Prepared state already set in this run is
          // kept. The message ID changes only when the state changes.
          if (!"Prepared".equals(pEx.getNewState()) && !"Preparing".equals(pEx.getNewState())) {
            pEx.setNewState("Preparing");
            pEx.setNewIsConsistent(false);
            pEx.setNewMsgID("IWNR2011I", timestamp);
          }
          pEx.setNewIsShadowing(true);
          pEx.setDirection(direction);
          pEx.setNewTimestamp("");
        } else if("HA_RETRY_OPERATION".equals(pairResult.getStringReturnCode()) && retryAttempt < HA_RETRY_ATTEMPTS-1){
          Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) +
              " failed to activate with: " + pairResult.getStringReturnCode() + ". Retrying the operation for this pair.");
          pairsToRetry.add(pEx);
        }else {
          Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) +
              " failed to activate with: " + pairResult.getStringReturnCode());
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        }
        ++i;
      }
      if(pairsToRetry.isEmpty()){
        // We've succeeded or run out of options
        break;
      }
      // Later attempts send only the pairs being retried. The returned result therefore covers
      // just the last batch, not every pair.
      pairsToActivate.clear();
      pairsToActivate.addAll(pairsToRetry);
      try {
        sleep(2000);
      } catch (InterruptedException e) {
        Log.exception(this, METHOD, e);
      }
    }
    // save pairs in Database
    updatePairsInDB(pairs);

    
    Log.exit(this, METHOD, result);
    return result;
  }


  /**
   * Stops mirroring on all volumes in a consistency group.
   * 
   * @param pairs the pairs involved
   * @param xivConsistencyGroup the XIV consistency group to deactivate
   * @param timestamp datestamp of the deactivation
   * @param isPrimary is primary active and secondary passive (distinct from source/target as it can be flipped)
   * @return the result of deactivation.
   */
  protected CommandResult deactivateConsistencyGroupMirror(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean isPrimary) {
    final String METHOD = "deactivateConsistencyGroupMirror";
    Log.entry(this, METHOD);
    // A missing group returns IWNR2112E without a hardware call, without touching the pairs and
    // without changing hyperswap mode.
    if (xivConsistencyGroup == null) {
      CommandResult result = new CommandResult("IWNR2112E", new String[] {});
      Log.exit(this, METHOD, result);
      return result;
    }  
    IXIVHardwareClient client = getHWClient(xivConsistencyGroup);
    String target = null;
    try {
      // The target is the box on the other side of the relation from the group being deactivated.
      target = isPrimary ? getSecondaryBoxName() : getPrimaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult result;
    if(isInHyperswapMode()) {
      result = client.deactivateConsistencyGroupHyperswap(xivConsistencyGroup.getCGroupName());
    } else {
      result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup.getCGroupName(), target);
    }
    Log.debug(this, METHOD, "deactivate Consistency Group returned with: " + result.getStringReturnCode());
    // A rejected target is retried with a null target. In hyperswap mode the retry repeats the
    // same call, since that call takes no target.
    if ("CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
      if(isInHyperswapMode()) {
        result = client.deactivateConsistencyGroupHyperswap(xivConsistencyGroup.getCGroupName());
      } else {
        result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup.getCGroupName(), null);
      }
    }
    if(isDeactivationResultSuccessful(result)) {
      result.setMsgKey("IWNH1000I");
    }
    // Pairs in Target Available or Defined keep their state. All others become Suspended and stop
    // shadowing.
    if(isDeactivationResultSuccessful(result)) {
      for (PairExtended pEx : pairs) {
        if(isPairTargetAvailableOrDefined(pEx)) {
          continue;
        }
        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2027I", timestamp);
      }
    } else {
      PairCollections.setHardwareErrorMessageOnPairs(pairs, result.getStringReturnCode(), timestamp);
    }
    // Hyperswap mode is turned off after any deactivation attempt, successful or not. It is left
    // alone only when the group is null.
    if(isHyperswapOptionEnabled(getSequenceName())) {
      disableHyperswapMode();
    }
    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * Pairs in these states are skipped when a deactivation marks pairs as suspended.
   */
  protected boolean isPairTargetAvailableOrDefined(PairExtended pEx) {
    return "Target Available".equals(pEx.getState()) || "Defined".equals(pEx.getState());
  }

  /**
   * These codes mean the relation is already inactive, absent or in standby. Callers treat them as
   * a completed deactivation. The comparison ignores case.
   */
  protected boolean isDeactivationResultSuccessful(CommandResult result) {
    return result.isSuccessful() || "SYNC_ALREADY_INACTIVE".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode()) 
        || "VOLUME_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_IS_NOT_HA".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_IS_NOT_HA".equalsIgnoreCase(result.getStringReturnCode())
        || "MIRROR_IS_STANDBY".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equalsIgnoreCase(result.getStringReturnCode());
  }



	/**
	 * Deactivate multiple mirrors, first from the primary XIV and, where needed, at the secondary XIV.
	 */
	protected CommandResult deactivateVolumeMirrors( Collection<PairExtended> pairs, Date timestamp ) {
		final String METHOD = "deactivateVolumeMirrors";
		Log.entry( this, METHOD );
		IXIVHardwareClient primaryXIV = getPrimaryHWClient( );
		boolean direction = getSequenceDirection( );
		Collection<String> sourceVolumes = PairCollections.getVolumeNames( pairs, direction );
		// pairs that need to be deactivated at the secondary XIV, and pairs to retry without a target
		ArrayList<PairExtended> deactivateAtSecondaryPairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> retryDeactivateNoTarget = new ArrayList<PairExtended>();
		String primaryTarget = null;
		String secondaryTarget = null;
		try {
			// this is switched b/c we are talking to primary hardware client
			primaryTarget = getSecondaryBoxName( );
			secondaryTarget = getPrimaryBoxName( );

		} catch ( ControlException e ) {
			Log.exception( this, METHOD, e );
		}
		CommandResult result;

		if ( isInHyperswapMode( ) ) {
			result = primaryXIV.deactivateVolumeHyperswap( sourceVolumes );
		} else {
			result = primaryXIV.deactivateVolumeMirrors( sourceVolumes, primaryTarget );
		}
		// put the results on the pair objects
		boolean allSuccessful = true;
		int i = 0;
		CommandResult pairResult;
		for( PairExtended pEx : pairs ) {
			// Result entries are matched to pairs by position, so the hardware client must return
			// one result per volume in the same order as the pairs collection was iterated to
			// build sourceVolumes.
			pairResult = result.getTheResults()[ i ];
			if ( isDeactivationResultSuccessful( pairResult ) ) {			
				// A pair is marked Suspended only when its target is neither available nor
				// defined. Otherwise its state is left for later steps.
				if ( !isPairTargetAvailableOrDefined(pEx) ) {
					// set the states
					pEx.setNewState( "Suspended" );
					pEx.setNewPendingState( "" );
					pEx.setNewIsShadowing( false );
					pEx.setNewMsgID( "IWNR2012I", timestamp );
				}
			} else if ( "LOCAL_PEER_IS_NOT_MASTER".equals( pairResult.getStringReturnCode() ) ) {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				// this list needs deactivated @ secondary XIV
				deactivateAtSecondaryPairs.add( pEx );
			} else if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode() ) ) {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				retryDeactivateNoTarget.add( pEx );
				
			} else {
				Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
						" failed to deactivate with: " + pairResult.getStringReturnCode() );
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				allSuccessful = false;
			}
			i++;
		}
		// retry any pairs w/o a target.
		if ( !retryDeactivateNoTarget.isEmpty() ) {
			Log.debug( this, METHOD, "Need to deactivate pairs without a target" );
			if ( isInHyperswapMode( ) ) {
				// The retry resends every source volume, not only the mismatched ones, so index i
				// still lines up with the full pairs collection. Pairs already handled in the
				// first pass are walked again.
				result = primaryXIV.deactivateVolumeHyperswap( sourceVolumes );
			} else {
				// A null target lets the hardware deactivate mirrors whose recorded target differs
				// from the primary's secondary box name.
				result = primaryXIV.deactivateVolumeMirrors( sourceVolumes, null );
			}
			// put the results on the pair objects
			i = 0;
			for( PairExtended pEx : pairs ) {
				pairResult = result.getTheResults()[ i ];
				if ( isDeactivationResultSuccessful( pairResult ) ) {			
					if ( !isPairTargetAvailableOrDefined(pEx) ) {
						// set the states
						pEx.setNewState( "Suspended" );
						pEx.setNewPendingState( "" );
						pEx.setNewIsShadowing( false );
						pEx.setNewMsgID( "IWNR2012I", timestamp );
					}
				} else if ( "LOCAL_PEER_IS_NOT_MASTER".equals( pairResult.getStringReturnCode() ) ) {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate with: " + pairResult.getStringReturnCode() );
					// this list needs deactivated @ secondary XIV
					if ( !deactivateAtSecondaryPairs.contains( pEx ) ) {
						deactivateAtSecondaryPairs.add( pEx );
					}
				} else {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate with: " + pairResult.getStringReturnCode() );
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccessful = false;
				}
				i++;
			}
		}
		
		// now deal with the target pairs that need deactivated at secondary XIV
		if ( !deactivateAtSecondaryPairs.isEmpty() ) {
			Log.debug( this, METHOD, "Need to deactivate pairs at secondary" );
			// Uses the opposite-side volume names, because the secondary client addresses the pair
			// by its own local volume.
			Collection<String> targetVolumes = PairCollections.getVolumeNames( deactivateAtSecondaryPairs, !direction );
			CommandResult deactivateAtSecondaryResult;
			if ( isInHyperswapMode( ) ) {
				deactivateAtSecondaryResult = getSecondaryHWClient( ).deactivateVolumeHyperswap( targetVolumes );
			} else {
				deactivateAtSecondaryResult = getSecondaryHWClient( ).deactivateVolumeMirrors( targetVolumes, secondaryTarget);
			}
			// put the results on the pair objects
			i = 0;
			for( PairExtended pEx : deactivateAtSecondaryPairs ) {
				pairResult = deactivateAtSecondaryResult.getTheResults()[ i ];
				if ( isDeactivationResultSuccessful( pairResult ) ) {			
					if ( !isPairTargetAvailableOrDefined(pEx) ) {
						// set the states
						pEx.setNewState( "Suspended" );
						pEx.setNewPendingState( "" );
						pEx.setNewIsShadowing( false );
						pEx.setNewMsgID( "IWNR2012I", timestamp );
					}
				} else {
					Log.debug( this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname() ) +
							" failed to deactivate @ secondary with: " + pairResult.getStringReturnCode() );
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccessful = false;
				}
				i++;
			}
		}

		// Only the last primary call's result is returned. Failures from the secondary pass show
		// up only on the pairs and by leaving the result type unchanged.
		if (allSuccessful) {
			// finally set the result
	        result.setResultType( CmdResult.INFO );
	        result.setMsgKey( "IWNR2012I" );
		}
		
		Log.exit( this, METHOD, result );
		return result;
	}

    /** 
     * Change role of target volumes that are not part of a consistency group to Slave.
     */
    protected void changeTargetVolumeRolesToSlave( Collection<PairExtended> pairs, Date timestamp ) throws ControlException {
        final String METHOD = "changeTargetRoleToSlave";
        Log.entry( this, METHOD, pairs );
        // if no pairs, everything's done
        if ( pairs == null || pairs.isEmpty() ) {
            Log.exit( this, METHOD, "no pairs in cg" );
            return;
        }
        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG( pairs );
        if( !pairsNotInCG.isEmpty() ) {

            // only need to deal with Non - CG pairs
            // multisite hyperswap pairs are first changed to sMaster
            if ( isPartOfMultisite( ) && isInHyperswapMode( ) ) {
                // For multisite hyperswap pairs, sMaster must be set before Slave.
                hwChangeRole( pairsNotInCG, false, XIVMirrorRole.sMaster, timestamp);
            }
            
            // make sure the secondary volume is slave
            hwChangeRole( pairsNotInCG, false, XIVMirrorRole.Slave, timestamp);

            Collection<PairExtended> pairsToTerminateAtTarget = new ArrayList<PairExtended>();
            Collection<PairExtended> pairsToTerminateAtSource = new ArrayList<PairExtended>();

            // pick the pairs to terminate based on the return code
            for( PairExtended pEx : pairsNotInCG ) {
                if ( "MIRROR_IS_INITIAL".equals( pEx.getHWReturnCode()) || "HA_IS_INITIAL".equals( pEx.getHWReturnCode() ) ) {
                    pairsToTerminateAtTarget.add( pEx );
                } else if ( "VOLUME_NO_MIRROR".equals( pEx.getHWReturnCode() ) || "VOLUME_IS_NOT_HA".equals( pEx.getHWReturnCode() ) ) {
                    pairsToTerminateAtSource.add( pEx );
                } 
            }
            Collection<PairExtended> pairsToCreateMirrors = new ArrayList<PairExtended>();

            // terminate pairs at target
            if ( !pairsToTerminateAtTarget.isEmpty() ) {
                Log.debug( this, METHOD, "Terminating " + pairsToTerminateAtTarget.size() + " pairs at the target..."  );
                // Initial-state mirrors are removed on the target side, and volumes with no mirror
                // are removed on the source side.
                hwTerminatePairs( pairsToTerminateAtTarget, false, timestamp);
                for( PairExtended pEx : pairsToTerminateAtTarget ) {
                    // Only pairs whose termination recorded a success message are recreated.
                    // Failed ones keep their error.
                    if ( pEx.isNewMsgIDSuccess() ) {
                        pairsToCreateMirrors.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() + 
                                (pEx.getDirection()? "-> " : "<- ") + pEx.getTargetNickname() + " due to error." );
                    }
                }
            }

            // terminate pairs at source.
            if ( !pairsToTerminateAtSource.isEmpty() ) {
                Log.debug( this, METHOD, "Terminating " + pairsToTerminateAtSource.size() +
                        " pairs at the source..." );
                hwTerminatePairs( pairsToTerminateAtSource, true, timestamp );
                for( PairExtended pEx : pairsToTerminateAtSource ) {
                    if ( pEx.isNewMsgIDSuccess() ) {
                        pairsToCreateMirrors.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Unable to recreate pair " + pEx.getSourceNickname() + 
                                (pEx.getDirection()? "-> " : "<- ") + pEx.getTargetNickname() + " due to error." );
                    }
                }
            }

            // recreate the terminated pairs
            if ( !pairsToCreateMirrors.isEmpty() ) {
                // Secondary volumes are unlocked before the mirrors are recreated on them.
                unlockSecondaryVolumes( pairsToCreateMirrors, timestamp );
                createDefinedPairs( pairsToCreateMirrors, timestamp );
            }
        } else {
            Log.trace( this, METHOD, "all TA pairs are in CG" ); 
        }
        
        Log.exit( this, METHOD );
    }
    
    /**
     * Change the role of the pairs' volumes on the source or target XIV, retrying without
     * multisite and without a target where the hardware asks for it.
     */
    protected CmdResult hwChangeRole( Collection<PairExtended> pairs, boolean atSource, XIVMirrorRole role, Date timestamp ) {
        final String METHOD = "changeRoleToSlave";
        Log.entry( this, METHOD, pairs, atSource, timestamp );
        IXIVHardwareClient client = atSource ? getPrimaryHWClient() :
        getSecondaryHWClient();
        boolean seqDir = getSequenceDirection( );
        // atSource && src->tgt OR !atSource && tgt->src
        boolean isSrcVol =  atSource && seqDir  || !atSource && !seqDir;
        Collection<String> volumeNames =  PairCollections.getVolumeNames( pairs, isSrcVol ); 
        String target = null;
        try {
            target = (atSource) ? getSecondaryBoxName( ) : getPrimaryBoxName( );
        } catch ( ControlException e) {
            Log.exception( this, METHOD, e );
        }
        CommandResult result;
        if ( isPartOfMultisite( ) ) {
            result = client.changeVolumeMultisiteRoles( volumeNames, role );
            // Only the first volume's return code is checked. If it is not multisite, the whole
            // batch is resent through the non-multisite call.
            if( !result.isSuccessful() && 
                "VOLUME_IS_NOT_MULTISITE".equals( result.getTheResults()[ 0 ].getStringReturnCode() ) ) {
                // fall back when the volume is not multisite
                if ( isInHyperswapMode( ) ) {
                    // The hyperswap call is given Slave instead of sMaster. The changed role is
                    // also used by the retries and role checks below.
                    if ( XIVMirrorRole.sMaster.equals( role ) ) {
                        role = XIVMirrorRole.Slave;
                    }
                    result = client.changeVolumeHyperswapRole( volumeNames, role, target );
                } else {
                    result = client.changeVolumeMirrorRoles( volumeNames, role, target );
                }
            }
        } else {
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, target );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, target );
            }
        }
        ArrayList<PairExtended> retryPairsNoTarget = new ArrayList<PairExtended>();
        ArrayList<PairExtended> retryPairsNoMultisite = new ArrayList<PairExtended>();
        int i = 0;
        CommandResult pairResult;
        for( PairExtended pEx : pairs ) {
            pairResult = result.getTheResults()[ i ];
            if ( !pairResult.isSuccessful() ) {
                Log.debug( this, METHOD, "Pair w/ source " 
                        + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                        + pairResult.getStringReturnCode() );
                if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode()) ) {
                    Log.debug( this, METHOD, "retrying pair with no target" );
                    retryPairsNoTarget.add( pEx );
                } else if ( "VOLUME_IS_NOT_MULTISITE".equals( pairResult.getStringReturnCode()) ) {
                    Log.debug( this, METHOD, "retrying pair without multisite" );
                    retryPairsNoMultisite.add( pEx );
                } else if ( isPartOfMultisite( ) && 
                        ( ( role.equals( XIVMirrorRole.Slave ) && 
                                "MULTISITE_SLAVE_CAN_ONLY_BE_CHANGED_TO_MASTER".equals( pairResult.getStringReturnCode() ) ) ||
                                ( role.equals( XIVMirrorRole.sMaster ) &&
                                        "MULTISITE_SMASTER_CAN_ONLY_BE_CHANGED_TO_MASTER".equals( pairResult.getStringReturnCode() ) ) ||
                                        "MIRROR_IS_STANDBY".equals( pairResult.getStringReturnCode() ) ) ) {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                    Log.debug( this, METHOD, "multisite role is already set correctly" );
                } else {
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            } else {
                pEx.setNewMsgID( "IWNR2011I", timestamp);
            }
            i++;
        }
        // retry pairs w/o multisite enabled
        if ( !retryPairsNoMultisite.isEmpty() ) {
            // Each retry sends only its own list of volumes, so index i follows that list rather
            // than pairs.
            volumeNames = PairCollections.getVolumeNames( retryPairsNoMultisite, isSrcVol ); 
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, target );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, target );
            }
            i = 0;
            for( PairExtended pEx : retryPairsNoMultisite ) {
                pairResult = result.getTheResults()[ i ];
                if ( !pairResult.isSuccessful() ) {
                    if ( "VOLUME_TARGET_MISMATCH".equals( pairResult.getStringReturnCode()) ) {
                        Log.debug( this, METHOD, "retrying pair with no target" );
                        // A pair retried without multisite can still hit a target mismatch, so the
                        // no-target pass has to run after this one.
                        retryPairsNoTarget.add( pEx );
                    } else {
                        Log.debug( this, METHOD, "Pair w/ source " 
                                + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                                + pairResult.getStringReturnCode() );
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
                } else {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                }
                i++;
            }
        }
        // retry and fail pairs w/o a target
        if ( !retryPairsNoTarget.isEmpty() ) {
            volumeNames = PairCollections.getVolumeNames( retryPairsNoTarget, isSrcVol ); 
            if ( isInHyperswapMode( ) ) {
                result = client.changeVolumeHyperswapRole( volumeNames, role, null );
            } else {
                result = client.changeVolumeMirrorRoles( volumeNames, role, null );
            }
            i = 0;
            for( PairExtended pEx : retryPairsNoTarget ) {
                pairResult = result.getTheResults()[ i ];
                if ( !pairResult.isSuccessful() ) {
                    Log.debug( this, METHOD, "Pair w/ source " 
                            + ( isSrcVol ? pEx.getSourceNickname() : pEx.getTargetNickname() ) + " failed to change role with: "
                            + pairResult.getStringReturnCode() );
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                } else {
                    pEx.setNewMsgID( "IWNR2011I", timestamp);
                }
                i++;
            }
        }
        // Returns only the last hardware call's result. Per-pair outcomes are on the pairs.
        Log.exit( this, METHOD, result );
        return result;
    }

	public CmdResult addVolumeMirrorsToCG( Collection<PairExtended> pairs, Date timestamp ) {
		// Uses the primary consistency group.
		return addVolumeMirrorsToCG( pairs, getPrimaryConsistencyGroup( ), timestamp, true );
	}


	/**
	 * Adds the volumes of the supplied pairs to the consistency group.
	 * 
	 * @param pairs
	 * @param xivConsistencyGroup 
	 * @param timestamp
	 * @param recurse Whether or not to recurse on failure; TRUE: allow it, FALSE: prevent it.
	 */
	protected CmdResult addVolumeMirrorsToCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean recurse)
	{
	    final String METHOD = "addVolumeMirrorsToCG";
	    Log.entry(this, METHOD, pairs.size());
	    IXIVHardwareClient primaryClient = getPrimaryHWClient();
	    boolean direction = getSequenceDirection();
		// direction selects whether the source or the target volume is the one at the primary.
		Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		CommandResult result = primaryClient.addVolumes(xivConsistencyGroup, sourceVolumes);
		
		// Set local lastResult on the pairs based on the return from the command execution at the primary.	
		ArrayList<PairExtended> pairsToChangeDesignation = new ArrayList<>();	
		ArrayList<PairExtended> pairsAlreadyInCG = new ArrayList<>();
		ArrayList<PairExtended> consGroupSlave = new ArrayList<>();
		int i=0;
		for(PairExtended pEx : pairs)
		{
			// Per-volume results are read by position, so the hardware must answer in the same
			// order as the names built from pairs. Each loop walks its collection in that same
			// iteration order.
			CommandResult pairResult = result.getTheResults()[i];
			if(!pairResult.isSuccessful())
			{
				if(ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
				{
					// ignore it
				}
				else if("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
				{
					// This is not a failure; the designation is changed and the pair added again.
					Log.debug(this, METHOD, "Going to attempt to change the designation on pair " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));
					pairsToChangeDesignation.add(pEx);
				}
				else if("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
				{
				    // save this off so we can verify at the end of processing
				    pairsAlreadyInCG.add(pEx);
				}
				else
				{
				    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
	                // The error is written first and kept only if the secondary attempt also
	                // fails. A success there overwrites lastResult with IWNR2075I.
	                if("CONS_GROUP_IS_SLAVE".equals(pairResult.getStringReturnCode()))
	                {
	                    consGroupSlave.add(pEx);
	                }
				}
			}
			else
			{		
				// Success marks the pair in the group, Prepared and consistent. The same marking
				// is used wherever a pair is confirmed in the group.
				pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp)); 	
				pEx.setNewIsInHWConsistencyGroup(true);
				pEx.setNewState("Prepared");
				pEx.setNewIsConsistent(true);
			}
			++i;
		}
		
		// Only CONS_GROUP_IS_SLAVE failures are retried at the secondary; every other error stays
		// as recorded.
		if(!consGroupSlave.isEmpty())
        {
		    Log.debug(this, METHOD, "CONS_GROUP_IS_SLAVE errors - trying @ secondary");
		    Collection<String> targetVolumes = PairCollections.getVolumeNames(consGroupSlave, !direction);
		    // The secondary add uses the secondary group and the target-side names (!direction),
		    // not the group passed in.
		    CommandResult secondaryResult = getSecondaryHWClient().addVolumes(getSecondaryConsistencyGroup(), targetVolumes);
		    
		    i=0;
	        for(PairExtended pEx : consGroupSlave)
	        {
	            CommandResult pairResult = secondaryResult.getTheResults()[i];
	            if(!pairResult.isSuccessful())
	            {
	                if(ignoreErrorOnAddToConsistencyGroup(pairResult, pEx))
                    {
                        // ignore it
                    }
	                else if("CONS_GROUP_MIRROR_DESIGNATION_MISMATCH".equals(pairResult.getStringReturnCode()))
	                {
	                    // This is not a failure; the designation is changed and the pair added again.
	                    Log.debug(this, METHOD, "Going to attempt to change the designation on pair " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()));
	                    pairsToChangeDesignation.add(pEx);
	                }
	                else if("VOLUME_BELONGS_TO_CG".equals(pairResult.getStringReturnCode()))
	                {
	                    // save this off so we can verify at the end of processing
	                    pairsAlreadyInCG.add(pEx);
	                }
	                else
	                {
	                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
	                }
	            }
	            else
	            {       
	                pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));  
	                pEx.setNewIsInHWConsistencyGroup(true);
	                pEx.setNewState("Prepared");
                    pEx.setNewIsConsistent(true);
	            }
	            ++i;
	        }
		}
		
		// If any pair needs to have its designation changed, supply the pairs to a recursive call.
		if(!pairsToChangeDesignation.isEmpty() && recurse)
		{
		    String target = null;
            try
            {
                // If the lookup fails, target stays null and the change is sent with no target,
                // the same as the retry below.
                target = getSecondaryBoxName();
            }
            catch (ControlException e)
            {
                Log.exception(this, METHOD, e);
            }
            Collection<String> volumes = PairCollections.getVolumeNames(pairsToChangeDesignation, direction); 	
            CommandResult changeResults;
            if(isInHyperswapMode())
            {
                changeResults = getPrimaryHWClient().changeVolumeHyperswapDesignation(volumes);
            }
            else
            {
                changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes, target);
                // Only the first per-volume code is checked. On VOLUME_TARGET_MISMATCH the whole
                // batch is sent again with no target.
                if(!changeResults.isSuccessful() && "VOLUME_TARGET_MISMATCH".equals(changeResults.getTheResults()[0].getStringReturnCode()))
                {
                    // retry without a target
                    changeResults = getPrimaryHWClient().changeVolumeDesignations(volumes, null);
                }
            }
		    Log.debug(this, METHOD, "Change designation results: " + changeResults);
		    
		    Collection<PairExtended> pairsToReadd = new ArrayList<>();
		    Collection<PairExtended> pairsToChangeAtSecondary = new ArrayList<>();
		    int k=0;
		    for(PairExtended pEx : pairsToChangeDesignation)
		    {
		        CommandResult pairResult = changeResults.getTheResults()[k];
		        if(pairResult.isSuccessful())
		        {
		            pairsToReadd.add(pEx);
		        }
		        else
		        {
		            // The error is recorded now and replaced only if the change at the secondary
		            // succeeds and the re-add then marks the pair.
		            if("LOCAL_PEER_IS_NOT_MASTER".equals(pairResult.getStringReturnCode()))
                    {
		                Log.debug(this, METHOD, "Local peer is not master for " + pEx.getSourceNickname() + ", trying secondary");
		                PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
		                pairsToChangeAtSecondary.add(pEx);
                    }
                    else
                    {
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
		        }
		        ++k;
		    }
		    if(!pairsToChangeAtSecondary.isEmpty())
		    {
		        target = null;
	            try
	            {
	                // From the secondary side, the primary box is the peer to name as target.
	                target = getPrimaryBoxName();
	            }
	            catch (ControlException e)
	            {
	                Log.exception(this, METHOD, e);
	            }
	            // The secondary side is addressed by the other volume of each pair (!direction).
	            Collection<String> secondaryVolumes = PairCollections.getVolumeNames(pairsToChangeAtSecondary, !direction); 	
	            CommandResult changeAtSecondaryResults;
	            if(isInHyperswapMode())
                {
	                changeAtSecondaryResults = getSecondaryHWClient().changeVolumeHyperswapDesignation(secondaryVolumes);
                }
                else
                {
                    changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(secondaryVolumes, target);
                    if(!changeAtSecondaryResults.isSuccessful() && "VOLUME_TARGET_MISMATCH".equals(changeAtSecondaryResults.getTheResults()[0].getStringReturnCode()))
                    {
                        // retry without a target
                        changeAtSecondaryResults = getSecondaryHWClient().changeVolumeDesignations(secondaryVolumes, null);
                    }
                }
	            k=0;
	            for(PairExtended pEx : pairsToChangeAtSecondary)
                {
                    CommandResult pairResult = changeAtSecondaryResults.getTheResults()[k];
                    if(pairResult.isSuccessful())
                    {
                        pairsToReadd.add(pEx);
                    }
                    else
                    {   
                        PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                    }
                    ++k;
                }
		    }
		    
		    // send in pairs that could be successful based on new designation
            CmdResult r = addVolumeMirrorsToCG(pairsToReadd, xivConsistencyGroup, timestamp, false);
            Log.debug(this, METHOD, String.valueOf(r));
            // Returning here means the already-in-group check and the other-driver check below run
            // only inside the re-add call, and only for the re-added pairs.
            return r;
		}
		
		if(!pairsAlreadyInCG.isEmpty())
		{
		    Log.debug(this, METHOD, "Pairs are already reporting as in the consistency group.");

		    // Check that the volumes are actually in the specified CG.
		    XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
		    if(volumeQuery.isSuccessful())
            {
		        for(PairExtended pEx : pairsAlreadyInCG)
	            {
	                String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
	                if(volumeQuery.getVolumeByElementID(primaryVolumeID) != null)
	                {
	                    pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));   
	                    pEx.setNewIsInHWConsistencyGroup(true);
	                    pEx.setNewState("Prepared");
	                    pEx.setNewIsConsistent(true);
	                }
	                else
	                {
	                    // mark the pairs as not in it
	                    PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
	                }
	            }
            }
		    else
		    {
		        // The message says "already in the cg", but each pair gets the
		        // VOLUME_BELONGS_TO_CG error, not the Prepared marking.
		        Log.warning(this, METHOD, "Volume query failed, going to mark all of the pairs as already in the cg.");
		        for(PairExtended pEx : pairsAlreadyInCG)
                {
                    PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_BELONGS_TO_CG", timestamp);
                }
		    }
		}
		
		if(isMTRules())
        {
		    // Need to check the other driver to set the isInHWCG on pairs that may have been added to it.
	        Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
	        for(DriverLocal dl : allDrivers)
	        {
	            // The cast assumes every driver of the session holds an XIVRemoteCopyDriver as its
	            // cg info. This driver is skipped by name, so its own pairs are not re-queried.
	            XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
	            if(!driverName.equals(driver.getDriverName()))
	            {
	                driver.checkIfPairsAreInCG(timestamp);
	            }
	        }
        }
		
		Log.exit(this, METHOD, result);
		// Returned is the primary add result only. The outcome for pairs retried at the secondary
		// is held on each pair's lastResult.
		return result;
	}
	
	/**
     * Checks the CG on the current driver w/ the current pair info. If an affected pair is in the CG, mark it in the CG.
     * 
     * @param timestamp The operation timestamp to place on results.
     */
	protected void checkIfPairsAreInCG(Date timestamp)
    {
	    Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(getPairsInDriver());
        checkIfPairsAreInCG(pairsNotInCG, timestamp);
    }
	
	/**
	 * Checks the CG on this driver for the supplied pairs. If they are in the CG, mark them as such. 
	 * 
	 * @param pairs The pairs to check against the CG. 
	 * @param timestamp The operation timestamp to place on results.
	 */
	protected void checkIfPairsAreInCG(Collection<PairExtended> pairs, Date timestamp)
    {
        // Logged under this name, not checkIfPairsAreInCG.
        final String METHOD = "verifyPairsAreInCG";
        Log.entry(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName);
        boolean direction = getSequenceDirection();

        XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
        // With no primary group nothing is checked and nothing is written to the database.
        if(xivConsistencyGroup != null)
        {
            XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
            // The relationship query runs even when the volume query fails. Its result only
            // decides whether a newly found pair may be promoted to Prepared.
            Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pairs, getSequenceDirection());
            if(volumeQuery.isSuccessful())
            {
                for(PairExtended pEx : pairs)
                {
                    String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
                    if(volumeQuery.getVolumeByElementID(primaryVolumeID) != null)  
                    {
                        if(!pEx.getIsInHWConsistencyGroup())
                        {
                            pEx.setLastResult(new CmdResult("IWNR2075I", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName}, timestamp));   
                            pEx.setNewIsInHWConsistencyGroup(true);
                            XIVContinuousRelationship r = hwQueryMap.get(pEx);
                            // A pair is promoted only when the hardware relationship itself
                            // reports Prepared. A pair with no relationship result just gets the
                            // in-group flag.
                            if(!"Prepared".equals(pEx.getState()) && r != null && "Prepared".equals(r.getPairState()))
                            {
                                Log.trace(this, METHOD, "pair " + pEx.getSourceNickname() + ":" + pEx.getTargetNickname() + " was not prepared yet but is now and has been added to the cg so mark it prepared");
                                pEx.setNewState("Prepared");
                                pEx.setNewIsConsistent(true); // assume isConsistent
                            }
                        }
                    }
                }
                // Pairs are saved only after a successful query. Pairs that were not found keep
                // their old flags.
                updatePairsInDB(pairs);
            }
        }
        Log.exit(this, METHOD);
    }
	
	/**
	 * Checks the CG on the current driver w/ the current pair info. If an affected pair is NOT in the CG, mark it as NOT in the CG.
	 * 
	 * @param timestamp The operation timestamp to place on results.
	 */
	protected void checkIfPairsAreNotInCG(Date timestamp)
	{
	    boolean direction = getSequenceDirection();
	    // Only pairs currently flagged as in the group are checked, so this can clear the flag but
	    // never set it.
	    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
	    
	    XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
	    if(xivConsistencyGroup != null)
	    {
	        XIVQueryVolumeResult volumeQuery = getPrimaryHWClient().queryVolumes(xivConsistencyGroup);
	        if(volumeQuery.isSuccessful())
	        {
	            for(PairExtended pEx : pairsInCG)
	            {
	                String primaryVolumeID = direction ? pEx.getSourceID() : pEx.getTargetID();
	                if(volumeQuery.getVolumeByElementID(primaryVolumeID) == null)  
	                {
	                    pEx.setNewIsInHWConsistencyGroup(false);
	                }
	                else
	                {
	                    // If state is defined, always mark as not in cg still
	                    if("Defined".equals(pEx.getState()))
	                    {
	                        pEx.setNewIsInHWConsistencyGroup(false);
	                    }
	                }
	            }
	        }
	    }
	    else
	    {
	        // With no primary group, every flagged pair is cleared without asking the hardware.
	        for(PairExtended pEx : pairsInCG)
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
	    }
	    
	    // Saved even when the volume query failed. The flags are then unchanged.
	    updatePairsInDB(pairsInCG);
	}
	
	/**
     * Whether to ignore the supplied error on addToCG; the subclass implementation decides.
     * 
     * @param pairResult The result of the operation.
     * @param pair The pair the operation was performed on.
     * @return TRUE: ignore the error, FALSE: do not ignore the error.
     */
    protected abstract boolean ignoreErrorOnAddToConsistencyGroup(CommandResult pairResult, PairExtended pair);
	
	/**
	 * Removes the supplied volumes from this driver's consistency group.
	 * Updates the isInHWCG and lastResult on the input pairs.
	 * 
	 * @param pairs The pairs to remove.
	 * @param xivConsistencyGroup The consistency group.
	 * @param timestamp The operation timestamp to apply to results.
	 * @return The result of the removal.
	 */
	protected CommandResult removeVolumesFromCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromCG";
        Log.entry(this, METHOD, pairs.size());
	    IXIVHardwareClient primaryClient = getPrimaryHWClient();
	    boolean direction = getSequenceDirection();
	    Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
	    CommandResult result = primaryClient.removeVolumes(xivConsistencyGroup, sourceVolumes);
	    // VOLUME_NOT_IN_CONS_GROUP counts as removed. Only other errors clear allSuccessful.
	    boolean allSuccessful = true;
	    int i=0;
        for(PairExtended pEx : pairs)
        {
            CommandResult pairResult = result.getTheResults()[i];
            if(!pairResult.isSuccessful())
            {
                if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode()))
                {
                    pEx.setNewIsInHWConsistencyGroup(false);
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
                }
                else
                {
                    allSuccessful = false;
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: " + pairResult.getStringReturnCode());
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            }
            else
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
            ++i;
        }
        if(allSuccessful)
        {
            // The message key is replaced only when every pair was removed or already absent.
            // Otherwise the hardware result keeps its own key.
            result.setMsgKey("IWNH1000I");
        }
        
        // need to check the other driver to set the isInHWCG on pairs that may have been removed from it
        if(isMTRules())
        {
            Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
            for(DriverLocal dl : allDrivers)
            {
                XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
                if(!driverName.equals(driver.getDriverName()))
                {
                    // Pairs may share volumes with other drivers' groups, so those drivers
                    // re-check which of their flagged pairs left.
                    driver.checkIfPairsAreNotInCG(timestamp);
                }
            }
        }
        
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
	 * Removes the supplied volumes from this driver's consistency group at the target.
	 * 
	 * @param pairs The pairs to remove.
	 * @param xivConsistencyGroup The consistency group.
	 * @param timestamp The operation timestamp to apply to results.
	 * @return The result of the removal.
	 */
	protected CommandResult removeVolumesFromSecondaryCG(Collection<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromSecondaryCG";
        Log.entry(this, METHOD, pairs.size());
        IXIVHardwareClient secondary = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs, !direction);
        CommandResult result = secondary.removeVolumes(xivConsistencyGroup, targetVolumes);
        // A failed command may carry no per-volume results. Return before indexing them.
        if(!result.isSuccessful() && result.getTheResults() == null)
        {
            Log.exit(this, METHOD, "no valid pair results: " + result);
            return result;
        }
        boolean allSuccessful = true;
        int i=0;
        for(PairExtended pEx : pairs)
        {
            CommandResult pairResult = result.getTheResults()[i];
            if(!pairResult.isSuccessful())
            {
                if("VOLUME_NOT_IN_CONS_GROUP".equals(pairResult.getStringReturnCode()))
                {
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove due to not being in CG, but ignoring");
                    pEx.setNewIsInHWConsistencyGroup(false);
                }
                else
                {
                    allSuccessful = false;
                    Log.debug(this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to remove from CG with: " + pairResult.getStringReturnCode());
                    PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
                }
            }
            else
            {
                pEx.setNewIsInHWConsistencyGroup(false);
            }
            ++i;
        }
        
        if(allSuccessful)
        {
            result.setMsgKey("IWNH1000I"); 
        }
        
        // need to check the other driver to set the isInHWCG on pairs that may have been removed from it
        if(isMTRules())
        {
            Collection<DriverLocal> allDrivers = Repository.driver.findDriverLocalsBySession(sessionName);
            for(DriverLocal dl : allDrivers)
            {
                XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver)dl.getCgInfo();
                if(!driverName.equals(driver.getDriverName()))
                {
                    driver.checkIfPairsAreNotInCG(timestamp);
                }
            }
        }
        
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
     * Removes the supplied volumes from the supplied consistency group on the supplied client.
     * 
     * @param client The hardware client to point to.
     * @param xivConsistencyGroup The consistency group.
     * @param volumes The volumes to remove.
     * @param timestamp The operation timestamp to apply to results.
     * @return The result of the removal.
     */
	protected CommandResult removeVolumesFromCG(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup, Collection<String> volumes, Date timestamp)
	{
	    final String METHOD = "removeVolumesFromCG";
        Log.entry(this, METHOD, volumes.size());
        // This variant changes no pair flags or results and does not touch other drivers.
        CommandResult result = client.removeVolumes(xivConsistencyGroup, volumes);
        Log.exit(this, METHOD, result);
        return result;
	}
	
	/**
     * Deletes the consistency group mirror at the primary and at the secondary for the supplied pairs.
     * 
     * @param pairs The pairs to attempt to delete for.
     * @param timestamp The timestamp of when the operation was called.
     * @return The result of the consistency group mirror deletion.
     */
    protected CmdResult deleteConsistencyGroupMirrors(Collection<PairExtended> pairs, Date timestamp)
    {
        final String METHOD = "deleteConsistencyGroupMirrors";
        Log.entry(this, METHOD);
        CommandResult result;
        CommandResult secondaryResult;

        Log.debug(this, METHOD, "Deleting the consistency group mirror at the primary.");
        // The primary is deleted first. The secondary is tried only if that succeeds.
        result = hwDeleteConsistencyGroupMirror(pairs, true, timestamp);
        if (!result.isSuccessful())
        {
            Log.exit(this, METHOD, "Warning, the deletion of the consistency group mirror failed with: "+result);
            return result;
        }

        Log.debug(this, METHOD, "Deleting the consistency group mirror at the secondary");
        secondaryResult = hwDeleteConsistencyGroupMirror(pairs, false, timestamp);
        if (!secondaryResult.isSuccessful())
        {
            Log.exit(this, METHOD, "Warning, the deletion of the secondary consistency group mirror failed with: "+secondaryResult);
            // The primary mirror is already deleted here, yet pair state is left unchanged.
            return secondaryResult;
        }

        // If consistency group mirror deletion was successful, update the state.
        for(PairExtended pEx : pairs)
        {
            // State is reset only after both sides succeed. The pending state becomes an empty
            // string, not null.
            pEx.setNewState("Defined");
            pEx.setNewPendingState("");
            pEx.setNewIsShadowing(false);
            pEx.setNewIsConsistent(false);
        }

        Log.exit(this, METHOD, result);
        // The primary result is returned even though the secondary deletion also ran.
        return result;
    }



	/**
	 * Deletes the consistency group mirror on one box. The deletion is redriven at most once,
	 * after a deactivation or a role change to master. On success every pair is set to
	 * Tgt_Defined. On failure every pair gets the last return code.
	 */
	private CommandResult hwDeleteConsistencyGroupMirror(Collection<PairExtended> pairs, boolean atPrimary, Date timestamp) {
		final String METHOD = "hwDeleteConsistencyGroupMirror";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Performing deletion of consistency group mirror (atPrimary = " + atPrimary + ")");
		
		IXIVHardwareClient client = (atPrimary) ? this.getPrimaryHWClient() : this.getSecondaryHWClient();
		XIVConsistencyGroup group = (atPrimary) ? this.getPrimaryConsistencyGroup() : this.getSecondaryConsistencyGroup();
		String target = null;
		try {
			// If the box name lookup throws, target stays null and the calls below run without a
			// target.
			target = (atPrimary) ? this.getSecondaryBoxName() : this.getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(XIVRemoteCopyDriver.this, METHOD, e);
		}
		
		// With no saved group there is nothing to delete, so no hardware call is made.
		if (group == null) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD, "No group to delete the cg mirror for, returning success.");
			return new CommandResult();
		}
		
		CommandResult result;
		
		if (this.isInHyperswapMode()) {
			result = client.deleteCGHyperswap(group.getCGroupName());
		} else {
			result = client.deleteCGMirror(group.getCGroupName(), target);
		}
		
		boolean retryDeletion = false;
		boolean forceOnSlave = false;
		boolean failure = false;
		
		// 1) If the first deletion failed with CONS_GROUP_BAD_TARGET, retry it without a target.
		if (!this.isMirrorDeletionResultSuccessful(result) && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Attempting to redrive the deletion of the mirror without a target (forceOnSlave = " + forceOnSlave + ")");
			if (this.isInHyperswapMode()) {
				result = client.deleteCGHyperswap(group.getCGroupName(), forceOnSlave);
			} else {
				result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave, null);
			}
		}
		
		// 2) The deletion succeeded; mark the pairs as target defined.
		if (this.isMirrorDeletionResultSuccessful(result)) {
			result.setMsgKey("IWNH1000I");
			for (PairExtended pEx : pairs) {
				pEx.setNewPendingState("Tgt_Defined");
				pEx.setNewMsgID("IWNR2013I", timestamp);
				pEx.setNewIsConsistent(false);
			}
		// 3) If the result returned says the cg mirror is still active, we need to do a deactivation.
		} else if ("MIRROR_IS_ACTIVE".equals(result.getStringReturnCode()) ||
				   "HA_IS_ACTIVE".equals(result.getStringReturnCode())) {
			
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Primary cg mirror is reporting active, deactivating now.");
			
			CommandResult deactResult;
			
			if (this.isInHyperswapMode()) {
				deactResult = client.deactivateConsistencyGroupHyperswap(group.getCGroupName());
			} else {
				deactResult = client.deactivateConsistencyGroupMirror(group.getCGroupName(), target);
			}
			
			if (this.isDeactivationResultSuccessful(deactResult)) {
				retryDeletion = true;
			} else {
				failure = true;
			}
		// 4) The local cg mirror is a slave; change its role to master before retrying.
		} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(result.getStringReturnCode())) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "cg mirror is not the master, changing role to be master");
			CommandResult changeRoleResult;
			if (this.isInHyperswapMode()) {
				changeRoleResult = client.changeConsistencyGroupHyperswapRole(group.getCGroupName(), XIVMirrorRole.Master, target);
			} else {
				changeRoleResult = client.changeConsistencyGroupMirrorRole(group.getCGroupName(), XIVMirrorRole.Master, target);
			}
			// 4a) A cg mirror still in the initial state is deleted with force on slave.
			if ("MIRROR_IS_INITIAL".equals(changeRoleResult.getStringReturnCode()) ||
				"HA_IS_INITIAL".equals(changeRoleResult.getStringReturnCode())) {
				
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "hardware reporting cg is initial, need to delete with force on slave.");
				retryDeletion = true;
				forceOnSlave = true;
			} else if (changeRoleResult.isSuccessful() || "MIRROR_IS_STANDBY".equals(changeRoleResult.getStringReturnCode())){
				retryDeletion = true;
			} else {
				failure = true;
			}
			
		} else {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Received another error message. Not sure how to handle.");
			failure = true;
		}
		
		// The deletion is retried at most a single time.
		if (retryDeletion) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Attempting to redrive the deletion of the mirror (forceOnSlave = " + forceOnSlave + ")");
			if (this.isInHyperswapMode()) {
				result = client.deleteCGHyperswap(group.getCGroupName(), forceOnSlave);
			} else {
				result = client.deleteCGMirror(group.getCGroupName(), forceOnSlave, target);
			}
			if (this.isMirrorDeletionResultSuccessful(result)) {
				// Clears the failure flag so that pairs are not marked with an error after a
				// successful redrive.
				failure = false;
				result.setMsgKey("IWNH1000I");
				for (PairExtended pEx : pairs) {
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
					pEx.setNewIsConsistent(false);
				}
			} else {
				failure = true;
			}
		}
		
		if (failure) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "There was a failure attempting to delete the primary cg mirror");
			for (PairExtended pEx : pairs) {
				// Every pair gets the same code: that of the last delete call, or of the first
				// delete when deactivation or the role change failed.
				PairCollections.setHardwareErrorMessageOnPair(pEx, result.getStringReturnCode(), timestamp);
			}
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	/**
	 * Codes meaning there is no mirror or HA relation left also count as success, so deleting an
	 * already deleted mirror does not fail.
	 */
	protected boolean isMirrorDeletionResultSuccessful(CommandResult result) {
		return result.isSuccessful() ||
				"VOLUME_NO_MIRROR".equals(result.getStringReturnCode()) ||
				"CONS_GROUP_NO_MIRROR".equals(result.getStringReturnCode()) ||
				"VOLUME_IS_NOT_HA".equals(result.getStringReturnCode()) ||
				"CONS_GROUP_IS_NOT_HA".equals(result.getStringReturnCode());
	}

	protected boolean deleteVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
		
		final String METHOD = "deleteVolumeMirrors";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		if (pairs == null || pairs.isEmpty()) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD);
			return true;
		}
		
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Deleting mirrors at the primary");
		
		Collection<PairExtended> successfulPairs = this.deleteVolumeMirrorsHelper(pairs, true, timestamp);
		
		Log.debug(XIVRemoteCopyDriver.this, METHOD, "Deleting mirrors at the secondary");
		// Only pairs that were deleted at the primary are tried at the secondary. A pair that
		// fails at the primary is never touched at the secondary.
		Collection<PairExtended> successfulSecondaryPairs = this.deleteVolumeMirrorsHelper(successfulPairs, false, timestamp);
		
		// Keeps only pairs that succeeded at both boxes.
		successfulPairs.retainAll(successfulSecondaryPairs);
		
		int fullyDeletedCount = 0;
		for (PairExtended pEx : successfulPairs) {
			if (pEx.isNewMsgIDSuccess()) {
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				fullyDeletedCount += 1;
			}
		}
		
		// Compared against the original pair count. For example, with 5 pairs of which 4 were
		// fully deleted, false is returned even though 4 pairs were moved to Defined.
		boolean allDeleted = (fullyDeletedCount == pairs.size());
		Log.exit(XIVRemoteCopyDriver.this, METHOD, allDeleted);
		return allDeleted;
		
	}
	
	// This will basically step through all of the pairs and attempt pair deletions. After each deletion
	// attempt, any failed pairs will be added to collections based on the return code.
	// 1. Volumes with specific return codes will be suspended. These are active and need to deactivate.
	// 2. Volumes with specific return codes will be have their role changed to Master. These are a slave
	//    which must be changed to a master role.
	// 3. After a successful deactivation and/or a successful change role, the volumes will be added to
	//    another collection to retry deletion.
	// 4. Where the change role fails because the volume is in the initial state, these volumes will be
	//    added to another list to be deleted with a force.
	// Returns a list of successful(for deletion) pairs to the caller. If this list is not the same as the
	// original, pairs will be left in a dirty state.
	private Collection<PairExtended> deleteVolumeMirrorsHelper(Collection<PairExtended> pairs, boolean atSource, Date timestamp) {
		
		final String METHOD = "deleteVolumeMirrorsHelper";
		Log.entry(XIVRemoteCopyDriver.this, METHOD, atSource);
		
		hwDeleteVolumeMirrors(pairs, atSource, timestamp, false);
		
		ArrayList<PairExtended> successfulPairs = new ArrayList<PairExtended>();
		
		ArrayList<PairExtended> pairsToSuspend = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToChangeRole = new ArrayList<PairExtended>();
		// Pairs failing with any other code go into no list. They keep the hardware error set by
		// hwDeleteVolumeMirrors and are not returned as successful.
		for (PairExtended pEx : pairs) {
			if (pEx.isNewMsgIDSuccess()) {
				successfulPairs.add(pEx);
				pEx.setNewPendingState("Tgt_Defined");
				continue;
			} else if ("MIRROR_IS_ACTIVE".equals(pEx.getHWReturnCode()) ||
				"HA_IS_ACTIVE".equals(pEx.getHWReturnCode())) {
				
				pairsToSuspend.add(pEx);
				continue;
			} else if ("LOCAL_PEER_IS_NOT_MASTER".equals(pEx.getHWReturnCode())) {
				pairsToChangeRole.add(pEx);
			}
		}
		
		ArrayList<PairExtended> reAttemptDeletePairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> forceDeleteOnSlavePairs = new ArrayList<PairExtended>();
		
		// Deactivate-retry pairs after deactivation
		if (!pairsToSuspend.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Suspending pairs that are currently active ...");
			
			deactivateVolumeMirrors(pairsToSuspend, timestamp);
			
			// Pairs whose deactivation failed are dropped here and are not retried.
			for (PairExtended pEx : pairsToSuspend) {
				if (pEx.isNewMsgIDSuccess()) {
					reAttemptDeletePairs.add(pEx);
				}
			}
		}
		
		// Retry pairs after change role
		if (!pairsToChangeRole.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Changing the role of pairs that are currently slaves ...");
			
			this.hwChangeRole(pairsToChangeRole, atSource, XIVMirrorRole.Master, timestamp);
			
			for (PairExtended pEx : pairsToChangeRole) {
				if (pEx.isNewMsgIDSuccess()) {
					reAttemptDeletePairs.add(pEx);
				} else if ("MIRROR_IS_INITIAL".equals(pEx.getHWReturnCode()) ||
						   "HA_IS_INITIAL".equals(pEx.getHWReturnCode())) {
					
					forceDeleteOnSlavePairs.add(pEx);
				} else if ("MIRROR_IS_STANDBY".equals(pEx.getHWReturnCode())) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
					pEx.setNewMsgID("IWNR2013I", timestamp);
				}
			}
		}
		
		// Retry deleting the pairs that succeeded after deactivation/or change role
		if (!reAttemptDeletePairs.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			this.hwDeleteVolumeMirrors(reAttemptDeletePairs, atSource, timestamp, false);
			
			for (PairExtended pEx : reAttemptDeletePairs) {
				if (pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		if (!forceDeleteOnSlavePairs.isEmpty()) {
			Log.debug(XIVRemoteCopyDriver.this, METHOD, "Re-attempting the deletion of pairs that initially failed.");
			this.hwDeleteVolumeMirrors(forceDeleteOnSlavePairs, false, timestamp, true);
			
			for (PairExtended pEx : forceDeleteOnSlavePairs) {
				if (pEx.isNewMsgIDSuccess()) {
					successfulPairs.add(pEx);
					pEx.setNewPendingState("Tgt_Defined");
				}
			}
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, "Returning " + successfulPairs.size() + " pairs");
		
		return successfulPairs;
	}

	/**
	 * Deletes the volume mirrors of the given pairs on one box and records the outcome on each
	 * pair as a message ID. Return codes are kept on the pairs so callers can sort failures into
	 * deactivate, change-role and force groups.
	 */
	private CommandResult hwDeleteVolumeMirrors(Collection<PairExtended> pairs, boolean atSource, Date timestamp, boolean forceOnSlave) {

		final String METHOD = "hwDeleteVolumeMirrors";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = (atSource) ? getPrimaryHWClient() : getSecondaryHWClient();
		boolean direction = getSequenceDirection();
		
		Collection<String> sourceVolumes;
		if (atSource) {
			// Volume names follow the sequence direction at the source box and its inverse at the
			// target box, so each box is given its own local volume names.
			sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
		} else {
			sourceVolumes = PairCollections.getVolumeNames(pairs, !direction);
		}
		
		String target = null;
		try {
			// If the box name lookup throws, target stays null and the deletion still goes ahead,
			// the same as the no-target deletion.
			target = (atSource) ? getSecondaryBoxName() : getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(XIVRemoteCopyDriver.this, METHOD, e);
		}
		
		CommandResult result;
		
		if (this.isInHyperswapMode()) {
			result = client.deleteVolumeHyperswap(sourceVolumes, forceOnSlave);
		} else {
			result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave, target);
		}

		boolean allSuccess = true;
		ArrayList<PairExtended> retryDeleteNoTarget = new ArrayList<PairExtended>();
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			// One result per pair is read by position. This relies on getVolumeNames and the
			// client keeping the iteration order of pairs, so that result i belongs to the i-th
			// pair.
			CommandResult pairResult = result.getTheResults()[i];
			if (this.isMirrorDeletionResultSuccessful(pairResult)) {
				pEx.setNewMsgID("IWNR2013I", timestamp);
			} else if ("VOLUME_TARGET_MISMATCH".equals(pairResult.getStringReturnCode())) {
				if (isMTRules()) {
					pEx.setNewMsgID("IWNR2013I", timestamp);
				} else {
					Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
					retryDeleteNoTarget.add(pEx);
				}
			} else {
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				allSuccess = false;
			}
			i++;
		}
		
		// Pairs whose target did not match are deleted again without a target
		if (!retryDeleteNoTarget.isEmpty()) {
			if (atSource) {
				sourceVolumes = PairCollections.getVolumeNames(retryDeleteNoTarget, direction);
			} else {
				sourceVolumes = PairCollections.getVolumeNames(retryDeleteNoTarget, !direction);
			}
			
			if (this.isInHyperswapMode()) {
				result = client.deleteVolumeHyperswap(sourceVolumes, forceOnSlave);
			} else {
				result = client.deleteVolumeMirrors(sourceVolumes, forceOnSlave, null);
			}
			
			i = 0;
			for (PairExtended pEx : retryDeleteNoTarget) {
				CommandResult pairResult = result.getTheResults()[i];
				if (this.isMirrorDeletionResultSuccessful(pairResult)) {
					pEx.setNewMsgID("IWNR2013I", timestamp);
				} else {
					Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) + " failed to delete volume mirrors with: " + pairResult.getStringReturnCode());
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
					allSuccess = false;
				}
				i++;
			}
			
		}
		
		// The success message key is set only when every pair, including the no-target retries,
		// ended successfully. The returned result is that of the last hardware call.
		if (allSuccess) {
			result.setMsgKey("IWNH1000I");
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	protected CmdResult unlockSecondaryVolumes(Collection<PairExtended> pairs, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumes";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();
		boolean sequenceDir = this.getSequenceDirection();
		
		// Secondary volumes are named by the inverse of the sequence direction.
		Collection<String> volumes = PairCollections.getVolumeNames(pairs, !sequenceDir);
		
		CommandResult result = secondaryClient.unlockVolumes(volumes);
		
		int i = 0;
		for (PairExtended pEx : pairs) {
			CommandResult pairResult = result.getTheResults()[i];
			if (!pairResult.isSuccessful()) {
				// The log names the source nickname regardless of the sequence direction.
				Log.debug(XIVRemoteCopyDriver.this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to unlock secondary volumes with: " + pairResult.getStringReturnCode());
				// VOLUME_IS_SLAVE is logged but not recorded on the pair as a hardware error.
				if (!"VOLUME_IS_SLAVE".equals(pairResult.getStringReturnCode())) {
					PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
				}
			}
			i++;
		}
		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}

	/**
	 * Per-volume results are not examined here. The caller in deleteConsistencyGroup also ignores
	 * the result.
	 */
	protected CmdResult unlockSecondaryVolumesByName(Collection<String> volumeNames, Date timestamp) {
		final String METHOD = "unlockSecondaryVolumesByName";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		
		IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();

		CommandResult result = secondaryClient.unlockVolumes(volumeNames);		
		Log.exit(XIVRemoteCopyDriver.this, METHOD, result);
		return result;
	}
	
	protected CommandResult deletePrimaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
			throws ControlException {
		final String METHOD = "deletePrimaryConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = this.getPrimaryHWClient();
		CommandResult cmdResult = this.deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		// The saved group is cleared only when the delete result is successful. On failure it
		// stays, so a later delete can find it again.
		if (cmdResult.isSuccessful()) {
			this.savePrimaryConsistencyGroup(null);
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}

	protected CommandResult deleteSecondaryConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup, Date cmdDate)
			throws ControlException {
		final String METHOD = "deleteSecondaryConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);

		IXIVHardwareClient client = this.getSecondaryHWClient();
		CommandResult cmdResult = this.deleteConsistencyGroup(client, xivConsistencyGroup, cmdDate);
		if (cmdResult.isSuccessful()) {
			this.saveSecondaryConsistencyGroup(null);
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}
	
	private CommandResult deleteConsistencyGroup(IXIVHardwareClient client, XIVConsistencyGroup xivConsistencyGroup,
			Date cmdDate) throws ControlException {
		final String METHOD = "deleteConsistencyGroup";
		Log.entry(XIVRemoteCopyDriver.this, METHOD);
		CommandResult cmdResult;

		// A null group causes no hardware call.
		if (xivConsistencyGroup == null) {
			Log.exit(XIVRemoteCopyDriver.this, METHOD, "null consistency group");
			return new CommandResult();
		}

		cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
		if (!cmdResult.isSuccessful()) {
			String returnCode = cmdResult.getStringReturnCode();
			// A non-empty group is emptied first: its volumes are queried, removed from the group,
			// unlocked on the secondary, and the delete is tried once more. Any failure in that
			// chain returns at once.
			if ("CONS_GROUP_NOT_EMPTY".equals(returnCode) || "REMOTE_CONS_GROUP_NOT_EMPTY".equals(returnCode)) {

				XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
				if (!xivQueryVolumeResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "querying for list of volumes in CG failed");
					return xivQueryVolumeResult;
				}
				Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);
				cmdResult = removeVolumesFromCG(client, xivConsistencyGroup, volumes, cmdDate);
				if (!cmdResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "Removing volumes from CG failed");
					return cmdResult;
				}
				// The unlock result is ignored, so an unlock failure does not stop the second
				// delete.
				unlockSecondaryVolumesByName(volumes, cmdDate);
				cmdResult = client.deleteConsistencyGroup(xivConsistencyGroup);
				if (!cmdResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "Deleting consistency group failed");
					return cmdResult;
				}

			} else if ("CONS_GROUP_BAD_NAME".equals(returnCode)) {
				// Assume the cgroup is gone and allow the delete to succeed.
				cmdResult.setMsgKey("IWNH1000I");
			} else if (isMTRules() && "CONS_GROUP_HAS_MIRROR".equals(returnCode)) {
				XIVQueryVolumeResult xivQueryVolumeResult = client.queryVolumes(xivConsistencyGroup);
				if (!xivQueryVolumeResult.isSuccessful()) {
					Log.exit(XIVRemoteCopyDriver.this, METHOD, "querying for list of volumes in CG failed");
					return xivQueryVolumeResult;
				}

				Collection<String> volumes = getVolumesInCG(xivQueryVolumeResult);
				if (volumes.isEmpty()) {
					cmdResult.setMsgKey("IWNH1000I");
				}
			} else {
				String msg = "Deleting consistency group failed";
				Log.exit(XIVRemoteCopyDriver.this, METHOD, msg);
				return cmdResult;
			}
		}

		Log.exit(XIVRemoteCopyDriver.this, METHOD, cmdResult);
		return cmdResult;
	}



	/**
	 * Given a Volume query result, returns a collection of Strings for the names
	 * of the non-snapshot volumes.
	 * 
	 * @param xivQueryVolumeResult - resulting volumes for the query
	 * 
	 * @return Collection<String> - a collection of all non-snapshot Strings of volume names 
	 */
	protected Collection<String> getVolumesInCG(XIVQueryVolumeResult xivQueryVolumeResult) {
		
		//Get A collection of all volumes of the consistency group
		Collection<XIVVolume> xivVolumes = ( xivQueryVolumeResult).getVolumes();
		//Create a collection of just the volume names
		Collection<String> volumes = new ArrayList<String>(xivVolumes.size());

		// The names keep the order of the query result. The list is empty if every volume is a
		// snapshot.
		Iterator<XIVVolume> it = xivVolumes.iterator();
		while(it.hasNext()){
			XIVVolume xivVolume = it.next();
			// Skip snapshot volumes
			if(xivVolume.isSnapshot()){
				continue;
			}			
			volumes.add(xivVolume.getName());
		}
		return volumes;
	}
	
	protected void startTargetAvailableOrSuspendedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException {
		final String METHOD = "startTargetAvailableOrSuspendedPairs";
		Log.entry(this, METHOD);
		// A null or empty collection only logs. Every pair outside the consistency group is
		// activated, with no state check here; pairs in the group are left untouched.
		if((pairs != null) && ! pairs.isEmpty()) {
			Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
			if(! pairsNotInCG.isEmpty()) {
				activateVolumeMirrors(pairsNotInCG, cmdDate);
			}
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			Log.exit(this, METHOD);		
			return;
		}
		
		Log.exit(this, METHOD, "No pairs");		
	}
	
	protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult) {
		
		// The pairs are persisted before the exit results are built. The failure is attached as an
		// additional message alongside the per-pair results.
		updatePairsInDB(pairs);
		resultPack.setAdditionalMsg(cmdResult);
		return localCmdExit(pairs, resultPack);	
	}
	
	protected CmdResult[] returnCmdFailed(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult[] cmdResults) {
		
		updatePairsInDB(pairs);
		// Each failure is added as its own additional message.
		for(CmdResult result : cmdResults) {
			resultPack.setAdditionalMsg(result);
		}
		return localCmdExit(pairs, resultPack);	
	}
	
	protected Collection<CmdResult> returnCmdFailedCol(Collection<PairExtended> pairs, ResultPackage resultPack, CmdResult cmdResult) {
		
		updatePairsInDB(pairs);
		resultPack.setAdditionalMsg(cmdResult);
		return localCmdExitCol(pairs, resultPack);
	}

	protected CmdResult[] localCmdExit(Collection<PairExtended> pairs, ResultPackage resultPack) {
		Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack); 
		return msgsToReturn.toArray(new CmdResult[msgsToReturn.size()]);

	}
	
	protected Collection<CmdResult> localCmdExitCol(Collection<PairExtended> pairs, ResultPackage resultPack) {
		Collection<CmdResult> msgsToReturn = cmdExit(pairs, resultPack); 
		return msgsToReturn;
	}

	protected Collection<CmdResult> cmdExit(Collection<PairExtended> pairs, ResultPackage resultPack) {
		ArrayList<CmdResult> msgsToReturn = new ArrayList<CmdResult>();
		// Package-level messages come first, followed by the per-pair results.
		Collections.addAll(msgsToReturn, resultPack.cmdExit());
		// add in the per-pair results
		Collections.addAll(msgsToReturn, ResultPackage.cmdExit(pairs, false, new ArrayList(), resultPack.getCmdDate()));
		return msgsToReturn;
	}

	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "terminate";
        Log.entry(this, METHOD);
		
		try {
			
	        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
	        Collection<PairExtended> pairs = getPairsInDriver();
	        
	        ResultPackage resultPack = new ResultPackage(cmdDate);
			
			// Target Available state is read before any command runs, so it reflects the pairs as
			// they were when terminate started.
			Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
	    	Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available",pairsInCG);

			XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
			XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
			
			//update (if necessary) the cg names
			checkCGNameChange(xivConsistencyGroup,xivSecondaryCG);
	        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pairs);
	        CommandResult deactivateCGMirrorResult; 

	        if(! pairsNotInCG.isEmpty()) {
	        	
	        	// Pairs still in Defined are not deactivated; only the others are.
	        	Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined",pairsNotInCG);
	        	if(! activePairs.isEmpty()) {
	            	CmdResult cmdResult = deactivateVolumeMirrors(activePairs, cmdDate);
	            	if(! cmdResult.isSuccessful()) {
	        			Log.exit(this, METHOD, "Deactivating pairs not in Consistency Group failed");
	            		return returnCmdFailed(pairs, resultPack, cmdResult);	        			
	            	}
	        	}        	
	        }
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			
			// The primary group mirror is deactivated even when no pair is in the consistency
			// group.
			deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate,true);
			if(! deactivateCGMirrorResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deactivating consistency group failed");
    			return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
        	}      
			
			// The secondary group is deactivated only when some pair in the group is Target
			// Available.
			if(!targetAvailablePairsInCG.isEmpty())
			{
				deactivateCGMirrorResult = deactivateConsistencyGroupMirror(pairsInCG, xivSecondaryCG, cmdDate,false);
				if(! deactivateCGMirrorResult.isSuccessful()) {
	    			Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
	    			return returnCmdFailed(pairs, resultPack, deactivateCGMirrorResult);
 	        	}
			}

			//Delete mirrors and CG that are multisite compatible
			if(! pairsNotInCG.isEmpty()) {
				deleteMultisiteVolumes(pairsNotInCG);	        	
			}
			else {
				Log.debug(this, METHOD, "All pairs are in the consistency group");
			}
			
		
			deleteMultisiteConsistencyGroups(xivConsistencyGroup,xivSecondaryCG);	
				
			CmdResult cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
        	if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deleting the consistency group mirror failed");
    			return returnCmdFailed(pairs, resultPack, cmdResult);
        	}      
        	
        	
        	// deleteVolumeMirrors reports only a boolean, so this path adds no extra message. The
        	// pairs are still persisted before the exit results are built.
        	if(! deleteVolumeMirrors(pairs,cmdDate)){
        		updatePairsInDB(pairs);
    			Log.exit(this, METHOD, "Attempt to delete the volume mirrors failed");
        		return cmdExit(pairs, resultPack).toArray(new CmdResult[0]);
        	}	
        	
        	//Unlock the target volumes of all pairs that are not in the Defined state
        	Collection<PairExtended> activePairs = PairCollections.getPairsNotInState("Defined",pairs);
        	unlockSecondaryVolumes(activePairs, cmdDate);
        	
        	updatePairsInDB(pairs);
        	
        	//Remove any MultiSite RM flags and DS flags        
			setPartOfMultisite(false);
			setIsMirrorStandby(false);
			Log.exit(this, METHOD);
			return resultPack.cmdExit();
		} 
		catch (ControlException ce) {
			Log.exception(this, METHOD, ce);
			CmdResult[] cmdResults = { new CmdResult(ce.getMessageID(), ce.getInserts())};
			return cmdResults;
		}
	}	
	
	/**
	 * The stored names are refreshed from the hardware by group ID. The secondary name is re-read
	 * only when the primary name differs. A null primary lookup leaves both names unchanged.
	 */
	protected void checkCGNameChange(XIVConsistencyGroup xivConsistencyGroup, XIVConsistencyGroup xivSecondaryCG) throws ControlException {
		
		String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
		if(primaryGroup != null)
		{
			if(!primaryGroup.equals(xivConsistencyGroup.getCGroupName())) {
				
				//Primary group name has changed.  Update the primary and secondary CGName in our local objects
				xivConsistencyGroup.setCGroupName(primaryGroup);
				String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
				xivSecondaryCG.setCGroupName(secondaryGroup);
			}
		}		
	}
	
	
	/**
	 * Return data that would be required by a partner StorageMgr to establish a remote pair
	 * relationship with this StorageMgr.
	 * 
	 * @return SequenceSpecifics
	 * @throws ControlException
	 */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException{
		final String METHOD = "getSequenceSpecifics";
        Log.entry(this, METHOD);
        try {
        	// Role 1 values precede role 2 values for both the box ID and the pool.
        	SequenceSpecifics specifics = new XIVSequenceSpecifics(getRole1BoxID(), getRole2BoxID(),getRole1Pool(), getRole2Pool());
        	return specifics;
        } finally {
            // Exit is logged even when building the specifics throws.
            Log.exit(this, METHOD);
        }		
	}
	/**
	 * This is the default behavior, and is dependent on the driver direction.  
	 * The pairs are queried in the direction returned by getSequenceDirection().
	 * @param pairs
	 * @return
	 */
	public <P extends PairLocal>Map<P, XIVContinuousRelationship> hwQueryPairs(Collection<P> pairs){
		// This uses the driver's own direction; call hwQueryPairsByDirection to force one.
		return hwQueryPairsByDirection(pairs, getSequenceDirection());
	}
	
	/**
	 * This method allows for queries to return relationships in the form source -> target 
	 * or target -> source.
	 *  
	 * @param pairs - all pairs to be queried
	 * @param direction - true if the query is for relationships source -> target
	 * 					  false if the query is for relationships target -> source
	 * @return
	 */
	public <P extends PairLocal>Map<P, XIVContinuousRelationship> hwQueryPairsByDirection(Collection<P> pairs, boolean direction){
		final String METHOD = "hwQueryPairsByDirection";
		Log.entry(this, METHOD, direction);
		
		List<XIVVolumeIdentification> sources = new ArrayList<XIVVolumeIdentification>();
		List<XIVVolumeIdentification> targets = new ArrayList<XIVVolumeIdentification>();
		Collection<P> pairsToQuery = new ArrayList<P>();
		Map<String, P> pairsByKey = new HashMap<String, P>();
		
		for(P p: pairs){
			
			XIVVolumeIdentification source = null;
			XIVVolumeIdentification target = null;
			
			try {
				source = new XIVVolumeIdentification(p.getSourceID(), p.getSourceNickname());
				target = new XIVVolumeIdentification(p.getTargetID(), p.getTargetNickname());
				
				// If we are querying the pair in its intrinsic direction, nothing is changed
				if(direction){
					sources.add(source);
					targets.add(target);
					// The key is the source ID followed by the target ID, in the order the
					// hardware will report them, so the lookup below matches. A pair whose
					// identification cannot be built is logged and left out of the query entirely.
					pairsByKey.put(p.getSourceID() + p.getTargetID(), p);
					Log.debug(this, METHOD, "Querying with source = " + source + " and target = " + target);
				} else {
					sources.add(target);
					targets.add(source);
					// In the reverse direction the target is queried as the source, so the key is
					// reversed too, to match the relationship's reported source and target.
					pairsByKey.put(p.getTargetID() + p.getSourceID(), p);
					Log.debug(this, METHOD, "Querying with source = " + target + " and target = " + source);					
				}

			} catch (VolumeBuildException e) {
				Log.exception(this, METHOD, e);
			} 
		}

		Map <P, XIVContinuousRelationship> relationshipMap = new HashMap<P, XIVContinuousRelationship>(pairs.size());

		boolean queryHyperswap = isInHyperswapMode();
		
		// At most two queries run. The first uses the relationship type of the current mode. The
		// second retries only the relationships that came back without a mirror, using the other
		// type.
		for(int i=0; i<2; i++) {
			// Get the serial number of the location we want to query
			String boxSerial = direction ? XIVMMHelper.getRole1Serial(getDriverName()) : XIVMMHelper.getRole2Serial(getDriverName());
			Log.debug(this, METHOD, "Box serial is: " + boxSerial);		
			
			// Get the hardware client for the given serial number
			IXIVHardwareClient client = getHWClientBySerial(boxSerial);
			
			RelationshipResult relationshipResult;
			
			if(queryHyperswap){
				relationshipResult = client.queryHyperswapRelationships(sources.toArray(new XIVVolumeIdentification[sources.size()]),
																targets.toArray(new XIVVolumeIdentification[targets.size()]));
			} else {
				relationshipResult = client.queryRemoteCopyRelationships(sources.toArray(new XIVVolumeIdentification[sources.size()]), 
																targets.toArray(new XIVVolumeIdentification[targets.size()]));		
			}
			Log.debug(this, METHOD, relationshipResult.getMsgKey());
			
			// The arrays for this query are already built, so the lists are reused to collect the
			// pairs to retry. A failed query leaves them empty and ends the loop.
			sources.clear();
			targets.clear();
			
			if(relationshipResult.isSuccessful()){
				Relationship[] relationships = relationshipResult.getTheRelationships();
				
				for(Relationship relationship: relationships){
										
					String source = relationship.getSource().getElementID().toString();
					String target = relationship.getTarget().getElementID().toString();
					
					P pEx = pairsByKey.get(source + target);
					if(pEx != null) {
						// A relationship with no mirror is still recorded below. A second-pass
						// result for the same pair replaces it in the map.
						if(((XIVContinuousRelationship)relationship).getMirror() == null) {
							try
							{
								XIVVolumeIdentification sourceIdentification = null;
								XIVVolumeIdentification targetIdentification = null;
								sourceIdentification = new XIVVolumeIdentification(pEx.getSourceID(), pEx.getSourceNickname());
								targetIdentification = new XIVVolumeIdentification(pEx.getTargetID(), pEx.getTargetNickname());
								
								// If we are querying the pair in its intrinsic direction, nothing is changed
								if(direction){
									sources.add(sourceIdentification);
									targets.add(targetIdentification);
									Log.debug(this, METHOD, "Querying with source = " + sourceIdentification + " and target = " + targetIdentification);
								} else {
									sources.add(targetIdentification);
									targets.add(sourceIdentification);
									Log.debug(this, METHOD, "Querying with source = " + targetIdentification + " and target = " + sourceIdentification);					
								}
									
							} catch (VolumeBuildException e) {
								Log.exception(this, METHOD, e);		
								// A pair that cannot be identified for the retry is also left out
								// of the map for this pass.
								continue;
							} 
						}
						relationshipMap.put(pEx, (XIVContinuousRelationship)relationship);
					}
				}
			}
			if(sources.isEmpty()){
				break;
			}
			// Query the relationships without a mirror again with the other relationship type
			queryHyperswap = !isInHyperswapMode();
		}
		Log.exit(this, METHOD);		
		return relationshipMap;
	}
	
	
	@Override
	public Collection<CmdResult> destroy() {
		final String METHOD = "destroy";
		Log.entry(this, METHOD);
		Date cmdDate = new Date();
		ResultPackage resultPack = new ResultPackage(cmdDate);
		Collection<PairExtended> pairs = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
    	Collection<PairExtended> targetAvailablePairsInCG = PairCollections.getPairsByState("Target Available",pairsInCG);

		XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
		// With no primary group there is nothing to tear down. An empty list is the success result
		// here, as at the end of the method.
		if(xivConsistencyGroup == null) {
			//Destroy successful
			Log.exit(this, METHOD, "CG does not exist.");
			return new ArrayList<CmdResult>();
		}
		try {

			String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
			if(primaryGroup != null)
			{
				if(!primaryGroup.equals(xivConsistencyGroup.getCGroupName())) {
					
					//Primary group name has changed.  Update the primary and secondary CGName in our local objects
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
			}
			
			// Teardown order is: empty both groups, deactivate their mirrors, delete the group
			// mirrors, then delete the primary and then the secondary group. The first failure
			// persists the pairs and stops.
			CmdResult cmdResult = removeVolumesFromCG(pairsInCG, xivConsistencyGroup,cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Removing volumes on primary storage system failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}      
			 
			cmdResult = removeVolumesFromSecondaryCG(pairsInCG, xivConsistencyGroup,cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Removing volumes on secondary storage system failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}   
			
			cmdResult = deactivateConsistencyGroupMirrors(pairsInCG, targetAvailablePairsInCG, xivConsistencyGroup,xivSecondaryCG, cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD);
    			return returnCmdFailedCol(pairs,  resultPack, cmdResult);
        	}      
				
			cmdResult = deleteConsistencyGroupMirrors(pairsInCG, cmdDate);
			if(! cmdResult.isSuccessful()) {
    			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
    			return returnCmdFailedCol(pairs, resultPack, cmdResult);
        	}      
			
			CommandResult commandResult;
			if(xivConsistencyGroup != null)
			{
				commandResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
				if(! commandResult.isSuccessful()) {
	    			Log.exit(this, METHOD, "Deleting Consistency Group on primary storage system failed");
	    			return returnCmdFailedCol(pairs, resultPack, commandResult);
	        	}
			}
			
			if(xivSecondaryCG != null)
			{
				commandResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
				if(! commandResult.isSuccessful()) {
    				Log.exit(this, METHOD, "Deleting Consistency Group on seconday storage system failed");
    				return returnCmdFailedCol(pairs, resultPack, commandResult);
    			}
			}			
		} catch (ControlException e) {
			// Any ControlException becomes a generic IWNH9999E result carrying the exception
			// message and the method name, and the pairs are persisted.
			Log.exception(this, METHOD, e);
			CmdResult cmdResult = new CmdResult();
			cmdResult.setMsgKey("IWNH9999E");
			cmdResult.setInserts(new String[] { e.getMessage(), METHOD });	
			return returnCmdFailedCol(pairs, resultPack, cmdResult);
		}
		
		// Hyperswap mode is switched off only after a complete teardown.
		if(isInHyperswapMode()) {
			turnOffHyperswapMode();
		}
		// Successful Destroy
		return new ArrayList<CmdResult>();
	}

	private CmdResult deactivateConsistencyGroupMirrors(
			Collection<PairExtended> pairsInCG,
			Collection<PairExtended> targetAvailablePairsInCG,
			XIVConsistencyGroup xivConsistencyGroup,
			XIVConsistencyGroup xivSecondaryCG, Date cmdDate) throws ControlException {
		final String METHOD = "deactivateConsistencyGroupMirrors";
		Log.entry(this, METHOD);
		// The primary mirror is always deactivated first. If no pair in the group is Target
		// Available, the primary result is returned.
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairsInCG, xivConsistencyGroup, cmdDate, true);
		if(! cmdResult.isSuccessful()) {
			Log.exit(this, METHOD, "Deactivating consistency group on primary storage system failed");
			return cmdResult;
    	}      
		
		if(!targetAvailablePairsInCG.isEmpty())
		{
			// Only Target Available pairs are passed for the secondary group.
			cmdResult = deactivateConsistencyGroupMirror(targetAvailablePairsInCG, xivSecondaryCG, cmdDate, false);
			if(! cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Deactivating consistency group on secondary storage system failed");
				return cmdResult;
	    	}  
		}
		return cmdResult;
	}

	/**
	 * Change pair states based on pair relationship details. This is
	 * intended to update the deployed pair status that was originally
	 * derived from the underlying pair relationship.
	 * 
	 * @param pairEvents
	 * @param listener - a callback to execute per-pair transitions as
	 * they are detected.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents,
			StateChangeEventListener listener) {
		final String METHOD = "changePairStates";
        Log.entry(this, METHOD);
		
        Collection<PairLocal> pairsToQuery = new ArrayList<PairLocal>();
        boolean checkAllPrepared = false;
        for(PairEvent evt : pairEvents) {
        	pairsToQuery.add(evt.getPair());
        }
        
        for(PairEvent evt: pairEvents){
        	PairLocal pair = evt.getPair();
        	XIVContinuousRelationship rel = (XIVContinuousRelationship)evt.getRelationship();
        			
        	StateChangeEvent sce =  changePairState(pair, rel);
        	// A null event means no transition for this pair, so no callback is made.
        	if(sce == null) {
        		continue;
        	}
   		     if("Prepared".equals(sce.get_new_state())) {
  		    	checkAllPrepared = true;
  		     }
  		     listener.stateChangeEvent(getRefToDriverLocal(), sce);
        }  
        
        // The all-prepared check runs only if at least one pair moved to Prepared in this call and
        // the driver is in hyperswap mode.
        if((checkAllPrepared) && isInHyperswapMode()) {
        	boolean allPrepared = true;
            Collection<PairExtended> pairsInDriver = getPairsInDriver();
            Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
        	// Equal sizes are taken to mean that every pair in the driver is in the consistency
        	// group. Otherwise hyperswap is not enabled.
        	if(pairsInCG.size() == pairsInDriver.size()) {
        		//All pairs are in CG 
        		for(PairExtended pair : pairsInDriver) {
        			if(! "Prepared".equals(pair.getState())) {
        				allPrepared = false;
        				break;
        			}
        		}
        		
        		if(allPrepared) {
        	        XIVMirror mirror = null;
        	        // A failed mirror query is logged and treated like a mirror that is not
        	        // failover capable, so hyperswap is not enabled.
        	        try {
						mirror = getSecondaryCGMirrorStatus();
					} catch (ControlException cex) {
						Log.exception(this, METHOD, cex);
					}
        	        if((mirror != null) &&  isHAFailoverCapable(mirror)) {
        	        	enableHyperswapCmd();
    	        		getStateMgr().updateStateMgrInformation(false, true);
        	        }
        		}

        	}
        }
        Log.exit(this, METHOD);
	}


	
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		
		String METHOD = "changeConsistencyGroupState";
		Log.entry(this, METHOD, event);
		
		if (!(event instanceof XIVConsistencyGroupEvent)) {
			Log.exit(this, METHOD, "Not an XIVConsistencyGroupEvent.");
			return null;
		}
		
		if (!(getStateMgr().isSequenceParticipating(getSequenceName()))){
			Log.exit(this, METHOD, "Sequence is not currently participating so ignore the cg event");
			return null;
		}
		
		StateChangeEvent sce = null;
		XIVConsistencyGroupEvent xivEvent = (XIVConsistencyGroupEvent) event;
		Log.debug(this, METHOD, "event type: " + xivEvent.getConsistencyGroupEventType());
		switch(xivEvent.getConsistencyGroupEventType()) {
			case ACTIVATED: sce = handleConsistencyGroupActivatedEvent(xivEvent);
							break;
			case DEACTIVATED: sce = handleConsistencyGroupDeactivatedEvent(xivEvent);
							  break;
			// falls through to the sync ended handling
			case RPO_OK: this.removeAnyRpoLaggingMessage();
			case SYNC_ENDED:
			case CONVERT_TO_HA_END: sce = handleConsistencyGroupSyncEndedEvent(xivEvent);
									break;
			case MEMBER_DELETED:
			// The cast through Object compiles whatever the type relation is, but it throws
			// ClassCastException at runtime if the event object is not a member changed event.
			case MEMBER_ADDED: sce = handleMemberChangedEvent((XIVConsistencyGroupMemberChangedEvent) (Object) xivEvent);
							   break;
			case RENAMED: this.handleCGRenamedEvent((XIVConsistencyGroupRenameEvent) (Object) xivEvent);
						  break;
			case MIRROR_DELETED: sce = this.handleCGMirrorDeletedEvent(xivEvent);
								 break;
			// The lagging hook runs first. Then the group is re-checked exactly as for sync ended,
			// so a lagging group can still be marked Prepared.
			case RPO_LAGGING: this.handleRpoLagging();
							  sce = this.handleConsistencyGroupSyncEndedEvent(xivEvent);
							  break;
							  
			case REVERSE_ROLES_TO_MASTER: sce = handleCGMirrorReverseRolesEvent(xivEvent);
										  break;
			case FAILOVER:
			case ROLES_TO_MASTER:
			case MULTISITE_SWITCH_ROLES_TO_MASTER: 
								 sce = handleConsistencyGroupSwapEvent(xivEvent);
								  break;
								  
			case CONVERT_TO_MIRROR: sce = this.handleConvertToMirrorEvent(xivEvent);
									break;
			case CONVERT_TO_HA_START: sce = this.handleConvertToHAStartEvent(xivEvent);
									  break;
			case HA_ENABLED: 
			case QW_COMM_UP: sce = this.handleHyperswapEnabledEvent(xivEvent);
							 break;
			case HA_DISABLED: 
			case QW_COMM_DOWN: sce = this.handleHyperswapDisabledEvent(xivEvent);
							   break;
			default: Log.debug(this, METHOD, "Not handling event type: " + xivEvent.getConsistencyGroupEventType());
				break;
		}
		
		return sce;
	}
	
	/**
	 * Empty hook. Subclasses override it to react to RPO lagging.
	 */
	protected void handleRpoLagging() {
		
	}
	
	/**
	 * Empty hook. It runs before sync ended handling when the RPO is back within limits.
	 */
	protected void removeAnyRpoLaggingMessage() {
		
	}
	
	
	
	/*================================================================================================================*
	 * This method is responsible for the following:                                                                  *
	 *       1) Getting both the primary and secondary mirrors to determine the status                                *
	 *       2) If the primary CG is prepared and the state field is not so, update the state                         *
	 *       3) If all pairs are in the CG and it is prepared and HA failover capable, enable hyperswap               *
	 *----------------------------------------------------------------------------------------------------------------*/
	protected StateChangeEvent handleConsistencyGroupActivatedEvent(XIVConsistencyGroupEvent xivEvent){
		
		String METHOD = "handleConsistencyGroupActivatedEvent";
		Log.entry(this, METHOD, xivEvent);
		StateChangeEvent sce = null;
		//This get the pairs defined in the pair table
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		//Get the pairs belonging to this CG
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		//Query CG to find out if current CG is prepared or not 
		XIVMirror primaryMirror, secondaryMirror;
		try {
			// If either query fails, the event is dropped and no pair is touched.
			primaryMirror = getPrimaryCGMirrorStatus(); secondaryMirror =getSecondaryCGMirrorStatus();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
			Log.exit(this, METHOD, "Unable to handle cg mirror status");
			return null;
		}
		
		// An inactive primary means a later deactivation has overtaken this event. Updating pairs
		// here would undo the suspension.
		if (!primaryMirror.isActive()) {
			Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
			return null;
		}
		
		Date timestamp = new Date();
		boolean isPrepared = isMirrorPrepared(primaryMirror);
		boolean isFailoverCapable = isHAFailoverCapable(secondaryMirror);
		
		// Pairs already Prepared are left alone in both branches, so this handler never demotes a
		// Prepared pair to Preparing.
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			
			//-----------------------------------------------\
			//If cg is not prepared, pairs in CG must be preparing
			//-----------------------------------------------/
			if (!isPrepared && !"Prepared".equals(pEx.getState())) {
				pEx.setNewState("Preparing");
				pEx.setNewPendingState("Prepared");
				pEx.setNewIsConsistent(false);
				pEx.setNewIsShadowing(true);
				pEx.setNewTimestamp("");
				pEx.setNewMsgID("IWNR2077I", timestamp);
			}
			//-------------------\
			//If prepared, pairs under this CG must be prepared
			//-------------------/
			else if (isPrepared && !"Prepared".equals(pEx.getState())) {
				pEx.setNewState("Prepared");
				pEx.setNewPendingState("");
				pEx.setNewIsConsistent(true);
				pEx.setNewIsShadowing(true);
				pEx.setNewTimestamp("");
				pEx.setNewMsgID("IWNR2076I", timestamp);
			}			
		}
		
		updatePairsInDB(pairsInCG);
		
		// The ALL event and hyperswap enabling happen only when every pair in the driver is in the
		// CG. For example, with 5 pairs in the driver and 4 in the CG, this returns null and
		// hyperswap stays off.
		if (pairsInDriver.size() == pairsInCG.size()) {
			String state = isPrepared ? "Prepared" : "Preparing";
			sce = new StateChangeEvent("ALL " + getSequenceName() + state);
			
			//the group is prepared and HA failover capable, enable hyperswap
			if (isPrepared && isFailoverCapable){
				enableHyperswapCmd();
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;

		
	}
	
	protected StateChangeEvent handleConsistencyGroupDeactivatedEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleConsistencyGroupDeactivatedEvent";
		Log.entry(this, METHOD, xivEvent);
		
		//if the event cg is the secondary, drop it
		if (xivEvent.getXIVConsistencyGroup().equals(getSecondaryConsistencyGroup())){
			Log.exit(this, METHOD, "Deactivation event is from the secondary, drop it.");
			return null;
		}
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		if (primaryGroup == null) {
			Log.exit(this, METHOD, "Deactivation event occurred but the primary group is null, terminate prior?");
			return null;
		}
		
		// The group's mirror to the secondary box (a group can mirror to more than one box)
		XIVMirror primaryMirror = null;
		try {
			primaryMirror = getPrimaryCGMirrorStatus();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
		}
		
		// The event is thrown out only when the query succeeds and shows an active mirror. A
		// failed query still goes on to suspend the pairs.
		if (primaryMirror != null && primaryMirror.isActive()) {
			Log.trace(this, METHOD, "Stale event, throwing out. " + xivEvent);
			return null;
		}
		
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		Date timestamp = new Date();
		String formattedTimestamp = RMUtil.getFormattedDate(timestamp);
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			// Defined, Suspended and Target Available pairs keep their state.
			if (!"Defined".equals(pEx.getState())) {
				if (!isPairSuspendedOrTargetAvailable(pEx)) {
					// The suspended message is set only on the first transition, so repeated
					// deactivations do not restamp it.
					if (!"Suspended".equals(pEx.getPendingState()) && !"Suspended".equals(pEx.getState())) {
						PairCollections.setSuspendedMessageOnPair(pEx, primaryMirror, timestamp);
					}
					pEx.setNewState("Suspended");
					pEx.setNewTimestamp(formattedTimestamp);
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
				}
			}
		}

		updatePairsInDB(pairsInCG);
		
		Collection<PairExtended> pairsShadowingNotInCG = PairCollections.getPairsShadowingAndNotInCG(pairsInDriver);
		StateChangeEvent event;
		// Unlike activation, the ALL event here needs no pair that is shadowing outside the CG,
		// not an exact size match.
		if (pairsShadowingNotInCG.isEmpty()) {
			event = new StateChangeEvent("ALL " + getSequenceName() + "Suspended");
		} else {
			event = null;
		}
		
		//on deactivation turn off hyperswap if the option is enabled
		if (isHyperswapOptionEnabled(getSequenceName())) {
			disableHyperswapMode();
		}
		
		Log.exit(this, METHOD, event);
		return event;
	}
	
	/**
	 * True only for the states Suspended or Target Available.
	 */
	protected <P extends PairLocal> boolean isPairSuspendedOrTargetAvailable(P pair) {
		return "Suspended".equals(pair.getState()) || "Target Available".equals(pair.getState());
	}
	
	
	
	protected StateChangeEvent handleConsistencyGroupSyncEndedEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleConsistencyGroupSyncEndedEvent";
		Log.entry(this, METHOD, xivEvent);
		
		StateChangeEvent sce = null;
		XIVMirror primaryCGMirror = null;
		XIVMirror secondaryCGMirror = null;
		
		try {
			primaryCGMirror = getPrimaryCGMirrorStatus();
			secondaryCGMirror = getSecondaryCGMirrorStatus();
		} catch (ControlException controlEx) {
			Log.exception(this, METHOD, controlEx);
			Log.exit(this, METHOD, "Error when querying, drop event");
			return sce;
		}
		
		Log.debug(this, METHOD, "Current sync state is: " + primaryCGMirror.getSyncState());
		if (isMirrorPrepared(primaryCGMirror)) {
			// This overwrites every pair in the CG, already Prepared ones included, with message
			// IWNR2076I. Hyperswap is enabled only when an ALL event came back, that is, when
			// every pair in the driver is in the CG.
			sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I", new String[0]), "", true, true);
			if (sce != null) {
				//the group is prepared, enable hyperswap if HA failover capable
				if (isHAFailoverCapable(secondaryCGMirror)){
					enableHyperswapCmd();
				}				
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
		
	}
	
	protected StateChangeEvent handleCGMirrorReverseRolesEvent(XIVConsistencyGroupEvent xivEvent) {
		
		String METHOD = "handleCGMirrorReverseRolesEvent";
		Log.entry(this, METHOD, xivEvent);
		
		StateChangeEvent sce = null;
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		Date timestamp = new Date();
		XIVMirror primaryMirror = null, secondaryMirror = null;
		
		try {
			primaryMirror = getPrimaryCGMirrorStatus();
			secondaryMirror = getSecondaryCGMirrorStatus();			
		} catch (ControlException cex) {
			Log.debug(this, METHOD, "Either the primary or secondary mirror does not exist.");
			Log.exception(this, METHOD, cex);
			return null;
		}
		
		// Both sides being Master means neither is copying, so every pair not already Target
		// Available or Defined becomes Target Available.
		if (XIVMirrorRole.Master == primaryMirror.getCurrentRole() && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {
			for (PairExtended pEx : pairsInCG) {
				if (pEx == null) continue;
				if (!isPairTargetAvailableOrDefined(pEx)) {
					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
					pEx.setNewIsShadowing(false);
					pEx.setNewMsgID("IWNR2746E", timestamp);	
				}
			}
			updatePairsInDB(pairsInCG);
			if (pairsInDriver.size() == pairsInCG.size()) {
				String state = "Target Available";
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Target Available");
				
			}
		}
		
		/*The secondary mirror is now master and the primary is slave: the roles have been reversed */
		if (XIVMirrorRole.Master == secondaryMirror.getCurrentRole() && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()) {
		    // Read before the pairs are flipped. The switch event below uses this old value, so
		    // true gives "Switch to H2H1".
		    boolean direction = getSequenceDirection();
			// Pairs are rewritten only while the reversed mirror is not yet prepared. A prepared
			// mirror just gets the switch event.
			if (!isMirrorPrepared(secondaryMirror)) {
				
				if (isInHyperswapMode()){
					disableHyperswapMode();
				}
							
				if (isMirrorInitializing(secondaryMirror)) {
					
					for (PairExtended pEx : pairsInCG) {
						pEx.setNewState("Preparing");
						pEx.setNewPendingState("");
						pEx.setNewIsShadowing(true);
						//the roles are reversed, so flip the direction
						pEx.setNewDirection(!direction);
					}
					
				} else {
					for (PairExtended pEx : pairsInCG) {
						pEx.setNewState("Suspended");
						pEx.setNewPendingState("");
						pEx.setNewIsShadowing(false);
						pEx.setNewDirection(!direction);
					}
				}
				
				updatePairsInDB(pairsInCG);
						
			}
			
			if (direction) {
				sce = new StateChangeEvent("Switch to H2H1", true);
			} else {
				sce = new StateChangeEvent("Switch to H1H2", true);
			}
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
		
	}
	
	
	/**
	 * Decides whether the given mirror counts as prepared. Every activation, sync ended and role
	 * reversal decision rests on it.
	 */
	protected abstract boolean isMirrorPrepared(XIVMirror primaryCGMirror);
	
	
	/**
	 * Sets the same values on every pair in the CG, taking the message key and date from
	 * lastResult. It returns an ALL event only when every pair in the driver is in the CG, and
	 * null otherwise.
	 */
	protected StateChangeEvent updateAllPairStatesInCG(String state, CmdResult lastResult, String pendingState, boolean isConsistent, boolean isShadowing) {
		StateChangeEvent event;
		Collection<PairExtended> pairsInDriver = getPairsInDriver();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairsInDriver);
		for (PairExtended pEx : pairsInCG) {
			if (pEx == null) continue;
			pEx.setNewState(state);
			pEx.setNewPendingState(pendingState);
			pEx.setNewIsConsistent(isConsistent);
			pEx.setNewIsShadowing(isShadowing);
			pEx.setNewMsgID(lastResult.getMsgKey(), lastResult.getBaseDate());
		}
		
		updatePairsInDB(pairsInCG);
		
		if (pairsInCG.size() == pairsInDriver.size()) {
			event = new StateChangeEvent("ALL " + getSequenceName() + state);
		} else {
			event = null;
		}
		return event;
	}
	
	/*================================================================================================================*
	 * Event handlers
	 *----------------------------------------------------------------------------------------------------------------*/
	
	protected StateChangeEvent handleMemberChangedEvent(XIVConsistencyGroupMemberChangedEvent xivEvent) {
		// Finds the local pair by source first and then by target. It returns null if neither
		// matches the volume.
		String METHOD = "handleMemberChangedEvent";
		Log.entry(this, METHOD, xivEvent);
		XIVVolume vol = xivEvent.getVolume();
		
		//-------------------------------------------------------------------------------------------------------------\
		//Need to build up Element ID for volume to find the pair locally
		//-------------------------------------------------------------------------------------------------------------/
		String systemName = xivEvent.getConsistencyGroup().getSystemName();
		String productID = null;
		try {
			XIVManager xmgr=CSM.getXivHwMgr();
			IXIVHardwareClient xhwclient  = xmgr.findXIVHardwareClient(systemName);
			XIVClient xivClient = xhwclient.getXivClient();
			// On any lookup failure productID stays null and the element ID is still built with
			// it.
			productID = xivClient.getProductID();
		}
		catch (Exception e) {
			Log.exception(this, "XIVHardwareClient", e);
		}
		
		String volElementID = XIVElementCreator.buildVolumeElementID(systemName, vol.getId(), productID);
		PairLocal pl = Repository.pair.findPairBySourceAndSequence(volElementID, getSessionName(), getSequenceName());
		if (pl == null){
			pl = Repository.pair.findPairByTargetAndSequence(volElementID, getSessionName(), getSequenceName());
		}
		if (pl == null) {
			Log.exit(this, METHOD, "Unable to find " + volElementID + " (" + vol.getName() + ") in the session." );
			return null;
		}
		
		PairExtended pEx = new PairExtended(pl);
		String pairTraceString = pEx.getSourceID() + " (" + pEx.getSourceNickname() + ") -> " +
								 pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";
		if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_DELETED) {
			if (pEx.getIsInHWConsistencyGroup()) {
				//--------------------------------------------------------------------------------------------------------------------------\       
				//query the hardware consistency group to confirm the pair was really removed from it
				//--------------------------------------------------------------------------------------------------------------------------/
				Log.debug(this, METHOD, "Pair " + pairTraceString + " may have been removed from cg...issuing query");
				
				// use the source volume ID if the sequence direction is set, otherwise the target volume ID
				String volumeID = getSequenceDirection() ? pEx.getSourceID() : pEx.getTargetID();
				// The hardware is checked because a delete event can be stale. If the volume is
				// still there, only the unchanged pair is saved.
				if (!this.isVolumeInCG(volumeID)) {
					Log.warning(this, METHOD, "Pair " + pairTraceString + " was removed from CG");
					pEx.setNewIsConsistent(false);
					pEx.setNewIsInHWConsistencyGroup(false);
					if (!"Defined".equals(pEx.getState())) {
						// Defined pairs get no error message.
						pEx.setNewMsgID("IWNR2514E", new Date());
					}
					// Only Prepared falls back to Preparing. Other states are kept.
					if ("Prepared".equals(pEx.getState())){
						pEx.setNewState("Preparing");
					}

				} else {
					Log.warning(this, METHOD, "Pair " + pairTraceString + " was NOT removed from CG.....possibly a stale event");
				}
			}else {
				Log.debug(this, METHOD, "Pair " + pairTraceString + " was already removed from the cg.");
			}
			
		} else if (xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.MEMBER_ADDED) {
			if (!pEx.getIsInHWConsistencyGroup()) {
				//--------------------------------------------------------------------------------------------\
				//If it was removed in the past and now added back, we should check to see if it is recoverable
				//--------------------------------------------------------------------------------------------/
				Log.debug(this, METHOD, "Pair " + pairTraceString + " was added to the cg");
				
				//---------------------------------------------------\
				//Query the pair on the hardware to verify its state
				//---------------------------------------------------/
				Map<PairExtended, XIVContinuousRelationship> pairMap = hwQueryPairs(Collections.singleton(pEx));
				XIVContinuousRelationship rel = pairMap.get(pEx);
				if (rel != null) {
					// A pair that is Defined on the hardware keeps its local values, including its
					// out-of-CG flag.
					if ("Defined".equals(rel.getPairState())) {
						//looks like we do not need to do anything here, the
						//defined pair state also means nothing happened
						Log.debug(this, METHOD, "Pair " + pairTraceString + " is defined on the hardware.");
					} else {
						pEx.setNewIsInHWConsistencyGroup(true);
						pEx.setLastResult(new CmdResult("IWNR2075I", 
														new String[] { sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), sequenceName },
														new Date()));
						if ("Prepared".equals(rel.getPairState())) {
							pEx.setNewIsConsistent(true);
						} else {
							pEx.setNewIsConsistent(false);
						}
						// The local state is copied straight from the hardware state. Only
						// Prepared counts as consistent.
						pEx.setNewState(rel.getPairState());
					}
				} else {
					Log.warning(this, METHOD, "Something must have gone wrong, query failed?");
				}
				
			} else {
				Log.debug(this, METHOD, "Pair is already in consistency group");
			}
		}else {
			Log.warning(this, METHOD, "Unknown member change event: " + xivEvent.getConsistencyGroupEventType());
		}
		
		StateChangeEvent sce = null;
		// The same event is returned for adds and deletes, stale ones included, whenever the save
		// reports true.
		if (updatePairsInDB(Collections.singleton(pEx))) {
			sce = new StateChangeEvent(" COPYING BUT NOT RECOVERABLE");
		}
		
		Log.exit(this, METHOD, sce);
		return sce;
	}
	
	
	/**
	 * Checks only the primary CG through the primary client. The argument is matched as an element
	 * ID.
	 */
	private boolean isVolumeInCG(String volumeElementID) {
		String METHOD = "isVolumeInCG";
		
		
		IXIVHardwareClient hwClient = getPrimaryHWClient();
		XIVQueryVolumeResult queryResult = hwClient.queryVolumes(getPrimaryConsistencyGroup());
		XIVVolume volume = queryResult.getVolumeByElementID(volumeElementID);
		
		Log.debug(this, METHOD, "Pair from CG query: " + volume);
		if (volume == null) {
			return false;
		} else {
			return true;
		}
		 
	}
	
	protected void handleCGRenamedEvent(XIVConsistencyGroupRenameEvent renameEvent) {
		final String METHOD = "handleCGRenamedEvent";
		Log.entry(this, METHOD, renameEvent);
		XIVConsistencyGroup oldCGinfo = renameEvent.getOldConsistencyGroupInfo();
		XIVConsistencyGroup newCGinfo = renameEvent.getNewConsistencyGroupInfo();
		XIVConsistencyGroup primaryConsistencyGroup = getPrimaryConsistencyGroup();
		XIVConsistencyGroup secondaryConsistencyGroup = getSecondaryConsistencyGroup();
		// The old info is matched against the primary first, then the secondary. If neither
		// matches, nothing is saved.
		if (oldCGinfo.equals(primaryConsistencyGroup)) {
			Log.debug(this, METHOD, "Updating the primary cg information");
			savePrimaryConsistencyGroup(newCGinfo);
		} else if (oldCGinfo.equals(secondaryConsistencyGroup)) {
			Log.debug(this, METHOD, "Updating the secondary cg information");
			saveSecondaryConsistencyGroup(newCGinfo);
		} else {
			Log.debug(this, METHOD, "No updates performed - the cg name may have been updated already.");
		}
		Log.exit(this, METHOD);
	}



	/*
	 * Consistency Group Mirror Deletion Methods
	 */

	/**
	 * The consistency group mirror was deleted.  We need to check if we finished deleting all the mirrors
	 */
	protected StateChangeEvent handleCGMirrorDeletedEvent(XIVConsistencyGroupEvent event) {
		String METHOD = "handleCGMirroDeletedEvent";
		Log.entry(this, METHOD, event);

		StateChangeEvent sce = null;

		//get the mirror status to see if it still exists.  If so, we won't be updating the pairs
		//in the driver.  If not, we will mark all the pairs in the driver as defined.
		XIVMirror primaryMirror = null;
		try{
			// If the mirror status cannot be read, no pair is changed and no event is raised.
			primaryMirror = getPrimaryCGMirrorStatus();
		}catch(ControlException controlEx){
			Log.exception(this, METHOD, controlEx);
			return null;
		}

		Date date = new Date();
		//if no cg mirror control exists, then mark all pairs as defined
		if(primaryMirror == null){
			Log.debug(this, METHOD, "Primary mirror is not found on the hardware.");
			Collection<PairExtended> allPairsInDriver = getPairsInDriver();
			Collection<PairExtended> pairsMarkedAsInCG = PairCollections.getPairsInCG(allPairsInDriver);


			for(PairExtended pEx : pairsMarkedAsInCG) {
				//set the state
				pEx.setNewState("Defined");
				pEx.setNewIsConsistent(false);
				pEx.setNewPendingState("");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsInHWConsistencyGroup(false);
				//if pair was already defined, reset most recent msg Id
				if("Defined".equals(pEx.getState()) ||
						"Defined".equals(pEx.getPendingState())){
					// A pair that was already Defined still gets its message ID refreshed.
					pEx.setNewMsgID("IWNR2072E", date);
				}
			}

			updatePairsInDB(pairsMarkedAsInCG);

			//if we marked all pairs in the driver as defined
			if(pairsMarkedAsInCG.size() == allPairsInDriver.size()){
				sce = new StateChangeEvent("ALL " + getSequenceName() + "Defined");
			}
		}else {
			Log.debug(this, METHOD, "Mirror Exists, not doing anything for the time being.");
		}


		Log.exit(this, METHOD, sce);
		return sce;
	}


	/**
	 * Decides whether the pair's relationship state allows it to join the consistency group now.
	 */
	protected abstract boolean isPairReadyToAddToCG(PairExtended pEx, XIVContinuousRelationship r);

	/**
	 * Get and update with the results of the event the relationship that corresponds to the provided pair.
	 *
	 * @param pair
	 *            - The pair to get and update.
	 * @return The most recent information about the specified pair from the storage systems under control by this
	 *         XIVBaseDriver and reflect the event condition.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState) {
		String METHOD = "changePairState";
		Log.entry(this,METHOD, getSequenceName());


		//check the relationship information
		XIVVolumeIdentification source = (XIVVolumeIdentification) newRelState.getSource();
		XIVVolumeIdentification target = (XIVVolumeIdentification) newRelState.getTarget();
		//just for tracing
		String[] relInfo = new String[]{
				"source: " + source + " ("+ source.getName() + ")",
				"target: " + target + " ("+ target.getName() + ")",
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"Sequence for pair: " + getSequenceName()
		};
		Log.trace(this, METHOD, "Relationship Information:", relInfo);

		//instantiate the state change event to return
		StateChangeEvent sce = null;

		//cast the relationship to a ContinuousRelationship
		XIVContinuousRelationship relationship = (XIVContinuousRelationship) newRelState;

		// Pairs already in the hardware consistency group follow the group, so their events are
		// ignored. The one exception is a multi-target pair still marked Preparing, which must be
		// processed so it can be added to the group.
		if(pair.getIsInHWConsistencyGroup()){
			//if this is in a multi-target scenario where the pair was already in a cg, but got
			//suspended because a cg wasn't ready for the pair to add.  When the data became in
			//sync again on the second hop, and we get a preparing event, we need to process 
			//the event so we can add the pair to the consistency group.
			if(isMTRules() && "Preparing".equals(pair.getState())){
				Log.trace(this, METHOD, "Pair was already in the hardware consistency group but the pair state was Preparing");
			}else{
				Log.exit(this, METHOD, "Pair is in the hardware consistency group. Not processing event.");
				return sce;
			}
		}
		
		PairExtended pEx = new PairExtended(pair);

		Collection<PairExtended> pExs = Collections.singleton(pEx);

		//the event does not match the expected state - confirm it on the hardware
		if(!pEx.getPendingState().equals(relationship.getPairState()) && !pEx.getState().equals(relationship.getPairState())){
			Log.trace(this, METHOD, "Event was not expected - requerying the hardware to confirm status.");
			//get the relationship state again
			Map<PairExtended, XIVContinuousRelationship> hwQueryMap = hwQueryPairsByDirection(pExs, pEx.getDirection());
			XIVContinuousRelationship r = hwQueryMap.get(pEx);
			// If the requery finds nothing, the state from the event is still used.
			if(r == null){
				Log.error(this, METHOD, "Unable to find relationship - an error occurred confirming event.");
			}else{
				Log.trace(this, METHOD, "Updated relationship info: HW event state: " + r.getPairState());
				relationship = r;
			}

			//before we do anything, get the state of the pair again.  If anything in the system has changed the pair status while
			//we were doing this, then we don't want to process the trap (the state may have changed to something
			//this trap doesn't care about - say, by disconnect pairs or resume pairs at target (suspended -> target available)).
			PairLocal updatedPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), getSessionName());
			// Compare against a fresh database read, because a command such as a resume at target
			// may have moved the pair while the hardware was being requeried.
			if(!pEx.getState().equals(updatedPair.getState())){
				Log.trace(this, METHOD, "Some other code changed the pair state - dropping event. " + pair.getSourceID());
				return sce;
			}

			//if not, set the pair with the fresh copy
			pEx = new PairExtended(updatedPair);
			pExs = Collections.singleton(pEx);
		}

		//retrieve current mirror role @secondary
		XIVMirror secMirror = null;
		try{
			secMirror = getSecondaryMirrorStatus(pEx);
		}catch(ControlException cex){
			Log.exception(this, METHOD, cex);
		}

		if("Preparing".equals(relationship.getPairState()) ||
		   "Prepared".equals(relationship.getPairState())){

			//Something happened that caused the storage system to suspend the pair.
			//Now that the data is in sync, we need to add it to the consistency group
			if("Suspended".equals(pEx.getState()) || "Target Available".equals(pEx.getState())){
				//it will set it to prepared if it was ready to be added to the cg, or it will stay in preparing
				pEx.setNewState("Preparing");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(true);
				pEx.setNewMsgID("IWNR2077I", new Date());
				pEx.setNewPendingState("Prepared");
			}

			//pair can now be added to the consistency group
			if(isPairReadyToAddToCG(pEx, relationship)){
				Log.debug(this, METHOD, "Adding pair to consistency group...");
				// A pair added to the group stays Preparing, with pending Prepared, until a
				// Prepared event arrives.
				if(addVolumeMirrorsToCG(pExs, new Date()).isSuccessful()){
					if("Prepared".equals(relationship.getPairState())){
						Log.debug(this, METHOD, "Already in the hw consistency group - marking pair as prepared ");
						pEx.setNewState("Prepared");
						pEx.setNewIsConsistent(true);
					}
				}
			}else if(isMTRules() && pEx.getIsInHWConsistencyGroup() && "Prepared".equals(relationship.getPairState())){
				Log.debug(this, METHOD, "Already in the hw consistency group - marking pair as prepared ");
				pEx.setNewState("Prepared");
				pEx.setNewIsConsistent(true);
			}

		}else if (isUnexpectedSuspend(pair, relationship)){
			Log.debug(this, METHOD, "Marking pair suspended");
			if("Target Available".equals(pEx.getState())){
				Log.debug(this, METHOD, "pair is target available, not changing to suspended.");
			}else if(secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole())){
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");

				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");	
			}else{
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				PairCollections.setSuspendedMessageOnPair(pEx, relationship.getMirror(), new Date());
			}
		}else if (isExpectedSuspend(pair, relationship)){
			Log.debug(this, METHOD, "Checking if pair is Target Available");
			if(secMirror != null && XIVMirrorRole.Master.equals(secMirror.getCurrentRole()) && !"Target Available".equals(pEx.getState())){
				Log.debug(this, METHOD, "looks like failover occurred, changing to target available");
				pEx.setNewState("Target Available");
				pEx.setNewTimestamp("");
				pEx.setNewIsShadowing(false);
				pEx.setNewMsgID("IWNR2746E", new Date());
				pEx.setNewPendingState("");	
			}
			//if the newStatus is defined - and we weren't expecting it
		}else if(isUnexpectedDefined(pair, relationship)){
			Log.debug(this, METHOD, "Marking pair defined");
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");	
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(false);
			pEx.setNewMsgID("IWNR2072E", new Date());
		}

		// The state change event is built only if the database update succeeded; otherwise null is
		// returned.
		if(updatePairsInDB(pExs)){
			sce = new StateChangeEvent(null, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(),
					!pEx.getLastResult().isSuccessful(), pEx.getTimestamp(), 
					pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), pEx.isNewMsgIDSuccess(), pEx.getNewTimestamp());
		}

		Log.exit(this, METHOD);
		return sce;
	}

	protected boolean isExpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState) {
		// Both the stored state and the hardware state must be Suspended. A disconnect alone does
		// not qualify here.
		if("Suspended".equals(pair.getState()) &&
				"Suspended".equals(newRelState.getPairState())){
			return true;
		}

		return false;

	}

	protected boolean isUnexpectedSuspend(PairLocal pair, XIVContinuousRelationship newRelState) {
		// A disconnected link counts as suspended even when the reported pair state is not
		// Suspended.
		boolean relationshipIsSuspended = "Suspended".equals(newRelState.getPairState()) ||
										  !newRelState.isConnected();
		if(!relationshipIsSuspended){
			return false;
		}

		// The suspend is expected when the pair is, or is heading to, Defined or Suspended.
		if(!"Defined".equals(pair.getState()) &&
				!"Suspended".equals(pair.getState()) && 
				!"Suspended".equals(pair.getPendingState()) &&
				!"Defined".equals(pair.getPendingState())){
			return true;
		}

		return false;
	}

	protected boolean isUnexpectedDefined(PairLocal pair, XIVContinuousRelationship relationship) {
		boolean relationshipIsDefined = "Defined".equals(relationship.getPairState());
		if(!relationshipIsDefined){
			return false;
		}
		
		// A Target Available pair with pending Tgt_Defined is expected to become Defined.
		if("Target Available".equals(pair.getState()) && "Tgt_Defined".equals(pair.getPendingState())){
			return false;
		}
		
		
		if(!"Defined".equals(pair.getState()) && !"Defined".equals(pair.getPendingState())){
			return true;
		}
		
		return false;
	}
	
	
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		String METHOD = "deletePair";
		Log.entry(this, METHOD, pair.getSourceID(), flags.toString());

		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);

		return deletePairs(pairs, flags, timestamp);
	}


	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		String METHOD = "deletePairs";
		Log.entry(this, METHOD, flags.toString());

		// One parsed date stamps every message and result of this delete.
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		XIVConsistencyGroup xivConsistencyGroup = null;
		XIVConsistencyGroup xivSecondaryCG = null;
		// Command Result objects
		ResultPackage resultPack=new ResultPackage(cmdDate);

		//reference pairs
		ArrayList<PairExtended> pairCollection = new ArrayList<PairExtended> (pairs.size());
		ArrayList<PairExtended> pairsToRemoveFromGroup = new ArrayList<PairExtended>( pairs.size() );


		//determine if there are any pairs that are active.  If so, then we will deactivate and delete.
		//otherwise, just delete
		boolean activePairs=false;

		//reference pairs
		for (PairLocal pair : pairs)
		{
			PairExtended pEx = new PairExtended(pair);

			//add to the pair collection for processing
			pairCollection.add(pEx);

			//if it is in a consistency group, add it for future processing
			if( pEx.getIsInHWConsistencyGroup() ){
				pairsToRemoveFromGroup.add(pEx);
			}

			// A pair that is Defined and not part of a multisite setup has nothing on the hardware
			// and only gets the delete message. Any other pair sends the whole batch through the
			// hardware steps.
			if( "Defined".equals(pair.getState()) &&
					!isPartOfMultisite()){
				//PairState in RM is defined and not part of multisite
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			}else {
				activePairs=true;
			}
		}

		//Step 1. remove pairs from consistency group
		//Step 2. deactivate volume mirrors in storage
		//Step 3. delete multi target volumes
		//Step 4. delete volume mirrors 
		//Step 5. delete snapshots associated with volume mirrors
		//Step 6. unlock secondary volumes
		//Steps 2 to 6 are skipped for a soft delete
		//Step 7. delete last pair
		if(activePairs){

			//STEP 1: REMOVE VOLUMES FROM CG ON PRIMARY AND SECONDARY STORAGE
			if(pairsToRemoveFromGroup.isEmpty() == false ){
				//get the consistency groups and resolve their names on the hardware
				xivConsistencyGroup = getPrimaryConsistencyGroup();
				xivSecondaryCG = getSecondaryConsistencyGroup();
				String primaryGroup = getConsistencyGroupNameByCGID(xivConsistencyGroup);
				// The secondary group is renamed only when the primary group's name on the
				// hardware differs from the stored one.
				if(primaryGroup != null && !primaryGroup.equals(xivConsistencyGroup.getCGroupName())){
					xivConsistencyGroup.setCGroupName(primaryGroup);
					String secondaryGroup = getConsistencyGroupNameByCGID(xivSecondaryCG);
					xivSecondaryCG.setCGroupName(secondaryGroup);
				}
				CmdResult cmdResult = removeVolumesFromCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Removing pair from consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
				
				cmdResult = removeVolumesFromSecondaryCG(pairsToRemoveFromGroup, xivConsistencyGroup, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Removing pair from secondary consistency group failed");
					return returnCmdFailed(pairsToRemoveFromGroup, resultPack, cmdResult);
				}
			}

			//if this is a soft delete, don't actually delete the mirrors
			if(!flags.getSoftDelete()){
				//STEP 2: DEACTIVATE VOLUME MIRRORS
				CmdResult cmdResult = deactivateVolumeMirrors(pairCollection, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD, "Deactivating volume mirror failed");
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}

				//STEP 3: DELETE MULTI TARGET VOLUMES
				if(isMTRules()){
					deleteMultisiteVolumes(pairCollection);
				}

				//STEP 4: DELETE VOLUME MIRRORS
				if(!deleteVolumeMirrors(pairCollection, cmdDate)){
					updatePairsInDB(pairCollection);
					Log.exit(this, METHOD, "Deleting volume mirror failed");
					return cmdExit(pairCollection, resultPack).toArray(new CmdResult[0]);
				}

				IXIVHardwareClient primaryClient = getPrimaryHWClient();
				IXIVHardwareClient secondaryClient = getSecondaryHWClient();
				//STEP 5: DELETE SNAPSHOTS
				for (PairExtended pair : pairCollection){
					//set source / target names according to the sequence direction.
					String sourceName = getSourceVolumeName(pair);
					String targetName = getTargetVolumeName(pair);

					//STEP 5.1 delete volume's mirror snapshots on primary storage system
					//get snapshots
					XIVQuerySnapshotResult xivQuerySnapshotResult = primaryClient.querySnapshots(sourceName);
					//get only mirror snapshots on source name
					Collection<String> volumes = new ArrayList<String>();
					Collection<XIVVolume> snapshots = xivQuerySnapshotResult.getSnapshots();
					// Only mirroring snapshots are removed. Other snapshots of the volume are left
					// alone.
					for(XIVVolume xivVolume: snapshots){
						if(isMirroringSnapshot(xivVolume) == true){
							volumes.add(xivVolume.getName());
						}
					}
					CommandResult commandResult = primaryClient.deleteSnapshot(volumes);
					if(!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on primary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, commandResult);
					}


					//STEP 5.2 delete volume's mirror snapshots on secondary storage system
					xivQuerySnapshotResult = secondaryClient.querySnapshots(targetName);
					//get only mirror snapshots on target name
					volumes = new ArrayList<String>();
					snapshots = xivQuerySnapshotResult.getSnapshots();
					for(XIVVolume xivVolume: snapshots){
						if(isMirroringSnapshot(xivVolume) == true){
							volumes.add(xivVolume.getName());
						}
					}

					commandResult = secondaryClient.deleteSnapshot(volumes);
					if(!isDeleteSnapshotResultSuccessful(commandResult))
					{
						Log.exit(this, METHOD, "Deleting volume's mirror snapshot on secondary storage system failed");
						return returnCmdFailed(pairCollection, resultPack, commandResult);
					}
				}

				//STEP 6: UNLOCK SECONDARY VOLUMES
				unlockSecondaryVolumes(pairCollection, cmdDate);
			}

			//STEP 7: DELETE LAST PAIR
			int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			Log.trace(this, METHOD, "NumpairsInDriver: " + numPairsInDriver + " pairs.size(): " + pairs.size() );
			// The count is read before the pairs are updated in the database, so the pairs being
			// deleted are still counted. For example, 3 pairs in the driver and 3 being deleted
			// means this is the last pair.
			boolean isLastPair = numPairsInDriver == pairs.size();
			// The consistency group objects are fetched only in step 1, so the group and its
			// mirror are torn down only when at least one deleted pair was in the hardware
			// consistency group.
			if(isLastPair && xivConsistencyGroup != null){
				CmdResult cmdResult = deleteLastPair(pairCollection, xivConsistencyGroup, xivSecondaryCG, cmdDate);
				if(!cmdResult.isSuccessful()){
					Log.exit(this, METHOD);
					return returnCmdFailed(pairCollection, resultPack, cmdResult);
				}
			}



		}

		updatePairsInDB(pairCollection);
		//set the delete message on all pairs
		for(PairExtended pEx: pairCollection ){
			pEx.setNewMsgID("IWNR2002I", cmdDate); 
		}
		

		//invert states if we need to
		boolean sequenceDirection = getSequenceDirection();
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairCollection, true, new ArrayList<>(), cmdDate, sequenceDirection);
	}

	protected String getSourceVolumeName(PairLocal pair) {
		// A true direction means the stored source is the primary volume. A false direction swaps
		// source and target.
		if(getSequenceDirection()){
			return pair.getSourceNickname();
		}else{
			return pair.getTargetNickname();
		}
	}

	protected String getTargetVolumeName(PairLocal pair) {
		if(getSequenceDirection()){
			return pair.getTargetNickname();
		}else{
			return pair.getSourceNickname();
		}
	}

	/**
	 * Zero copysets also counts as the last pair.
	 */
	protected boolean isLastPair() {
		int pairs = getStateMgr().getNumCopysets();
		return pairs <= 1;
	}




	private CmdResult deleteLastPair( ArrayList<PairExtended> pairs, XIVConsistencyGroup xivConsistencyGroup,  XIVConsistencyGroup xivSecondaryCG, Date cmdDate) throws ControlException {
		String METHOD = "deleteLastPair";

		//STEP 7.1: DEACTIVATE CG MIRROR
		CmdResult cmdResult = deactivateConsistencyGroupMirror(pairs, xivConsistencyGroup, cmdDate, true);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deactivating consistency group failed");

			return cmdResult;
		}

		//if the pair is failed over, deactivate the cg at the secondary storage system as well 
		boolean deactivateCGAtSecondary=false;
		for (PairExtended pEx : pairs){
			// A single failed-over pair is enough to require deactivating the group on the
			// secondary as well.
			if("Target Available".equals(pEx.getState())){
				deactivateCGAtSecondary=true;
			}
		}

		if(deactivateCGAtSecondary){
			//STEP 7.2 DEACTIVATE SECONDARY CG MIRROR
			cmdResult = deactivateConsistencyGroupMirror(pairs, xivSecondaryCG, cmdDate, false);
			if(!cmdResult.isSuccessful()){
				Log.exit(this, METHOD, "Deactivating secondary consistency group failed");
				return cmdResult;
			}
		}

		//clean up multisite consistency groups prior to attempting delete
		deleteMultisiteConsistencyGroups(xivConsistencyGroup, xivSecondaryCG);

		//STEP 7.3: DELETE CG MIRROR
		cmdResult = deleteConsistencyGroupMirrors(pairs, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group mirror failed");
			return cmdResult;
		}

		//STEP 7.4: DELETE PRIMARY CG
		cmdResult = deletePrimaryConsistencyGroup(xivConsistencyGroup, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group on primary storage system failed");
			return cmdResult;
		}

		//STEP 7.5: DELETE SECONDARY CG
		cmdResult = deleteSecondaryConsistencyGroup(xivSecondaryCG, cmdDate);
		if(!cmdResult.isSuccessful()){
			Log.exit(this, METHOD, "Deleting consistency group on secondary storage system failed");
			return cmdResult;
		}

		if( isInHyperswapMode() ){
			turnOffHyperswapMode();
		}
		// These flags are reset only after every teardown step has succeeded. Any earlier failure
		// returns with them unchanged.
		setPartOfMultisite(false);
		setIsMirrorStandby(false);

		return cmdResult;
	}

	protected void startDefinedPairs(Collection<PairExtended> pairs, Date cmdDate) throws ControlException {
		String METHOD = "startDefinedPairs";
		Log.entry(this, METHOD);

		//no pairs
		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs");
			return;
		}

		//create/format target volumes if we need to
		ArrayList<PairExtended> pairsToActivate = createDefinedPairs(pairs, cmdDate);

		//activate the pairs
		this.activateVolumeMirrors(pairsToActivate, cmdDate);

		Log.exit(this, METHOD);
	}

	protected ArrayList<PairExtended> createDefinedPairs(Collection<PairExtended> pairs, Date cmdDate)
			throws ControlException {
		String METHOD = "createDefinedPairs";
		Log.entry(this, METHOD);

		ArrayList<PairExtended> pairsToActivate = new ArrayList<PairExtended>();

		//no pairs
		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs");
			return pairsToActivate;
		}

		//create the volume mirrors
		createVolumeMirrors(pairs, cmdDate);

		//try again if any errors
		unlockTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);

		formatTargetVolumesAndRetryMirrorCreation(pairs, cmdDate);


		//activate the pairs whose mirror was created and that are neither defined nor target available now
		for (PairExtended pEX : pairs){
			// Only pairs whose latest message shows a created mirror are activated, and only if
			// creation did not leave them Defined or Target Available.
			if( (   "IWNR2511I".equals(pEX.getMostRecentMsgID()) ||
					"IWNR2510I".equals(pEX.getMostRecentMsgID())   )  && 
					!"Defined".equals(pEX.getNewState()) &&
					!"Target Available".equals(pEX.getNewState())) {
				pairsToActivate.add(pEX);
			}
		}


		Log.exit(this, METHOD);
		return pairsToActivate;
	}



    @Override
    public CmdResult[] createPair( PairLocal pair, CmdFlags flags, String timestamp ) throws ControlException
    {
        // A single pair is passed as a one-element set with no status listener, and only that
        // pair's results are returned.
        Map<PairLocal, CmdResult[]> pairResults = createPairs( Collections.singleton( pair ), flags, timestamp, null );
        return pairResults.get( pair );
    }

    @Override
    public <T extends PairLocal> Map<T, CmdResult[]> createPairs( Collection<T> pairs, CmdFlags flags, String timestamp, CommandStatusListener statusListener ) throws ControlException
    {
        final String METHOD = "createPairs";
        Log.entry( this, METHOD, pairs.size(), flags );

        Date date = RMUtil.parseFormattedDate( timestamp );
        ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();

        // We use this container of PairExtended for the purpose of setting
        // messages on the pairs as we process them in this method
        Collection<PairExtended> pExs = new ArrayList<PairExtended>( pairs.size() );

        // In order to be able to put the resulting CmdResult[] in the proper order, we will
        // map the PairExtended back to the corresponding Pair as created by the remote manager
        Map<PairExtended, T> pairMapping = new HashMap<PairExtended, T>( pairs.size() );
        for ( T pair : pairs )
        {
            PairExtended pEx = new PairExtended( pair );
            pExs.add( pEx );

            pairMapping.put( pEx, pair );
        }

        boolean sequenceDirection = getSequenceDirection();
        // Shadowing is checked once for the whole sequence, not once per pair.
        boolean arePairsShadowing = hasPairsShadowing();

        Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>( pExs.size() );

        for ( PairExtended pEx : pExs )
        {
            // A pair already past Defined is reported as IWNR2001I and not sent to the hardware.
            if ( !"Defined".equals( pEx.getState() ) )
            {
                // Let this work even if the pair is already assimilated.
                Log.trace( this, METHOD, "Pair is not defined...already assimilated" );
                pEx.setNewMsgID( "IWNR2001I", date );
                continue;
            }

            // While nothing in the sequence is shadowing, defined pairs are only given IWNR2001I
            // and stay Defined.
            if ( !arePairsShadowing )
            {
                Log.trace( this, METHOD, "No pairs shadowing in sequence." );
                pEx.setNewMsgID( "IWNR2001I", date );
                continue;
            }

            Log.trace( this, METHOD, "There are pairs shadowing." );
            pairsToEstablish.add( pEx );
        }

        if ( !pairsToEstablish.isEmpty() )
        {
            Log.trace( this, METHOD, "Establishing " + pairsToEstablish.size() + " pairs." );
            startDefinedPairs( pairsToEstablish, date );
        }
        else
        {
            Log.trace( this, METHOD, "No pairs to establish" );
        }

        // Update the pairs in the database
        updatePairsInDB( pExs );

        // We now need to map the results from the PairExtended back to the pairs created by the remote manager
        Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>( pairs.size() );
        for ( Map.Entry<PairExtended, T> entry : pairMapping.entrySet() )
        {
            PairExtended pEx = entry.getKey();
            T t = entry.getValue();

            // additionalMsgs is never filled in this method, so each pair's results come only from
            // its own messages.
            CmdResult[] pairResults = ResultPackage.cmdExit( pEx, true, additionalMsgs, date, sequenceDirection );
            results.put( t, pairResults );
        }

        // Notify the status listener that we have completed the pairs we started with
        if ( statusListener != null )
            statusListener.commandStatusEvent( new CommandStatusEvent( pairs.size(), pairs.size() ) );

        Log.exit( this, METHOD );

        return results;
    }

    /**
     * Checks for any pairs shadowing in the same session sequence. 
     * @return <code>True</code> if any of the pairs in the sequence are shadowing, 
     *         <code>False</code> otherwise.
     */
    protected boolean hasPairsShadowing()
    {
        if ( Repository.pair.findPairsAreAnyInSequenceShadowing( getSequenceName(), getSessionName() ) )
        {
            return true;
        }

        return false;
    }

    /**
     * Returns true when the repository counts any pair of this driver in Target Available. Zero is
     * the only count that gives false.
     */
    protected boolean hasPairsInTAState()
    {
        int count = Repository.pair.findNumPairsInDriverByState( sessionName, driverName, sequenceName, "Target Available" );
        return ( count == 0 ) ? false : true;
    }

    /**
     * Creates the hardware mirrors for the given pairs and records the outcome on each pair. On
     * success a pair becomes Suspended with IWNR2511I. Failures either get a snapshot cleanup and
     * one retry or are handed to assimilation.
     */
    protected void createVolumeMirrors( Collection<PairExtended> pairs, Date timestamp ) throws ControlException
    {
        final String METHOD = "createVolumeMirrors";
        Log.entry( this, METHOD, pairs.size() );

        String secondaryBoxName = getSecondaryBoxName();
        boolean direction = getSequenceDirection();

        // Call into the hardware
        ArrayList<String> sourceVolumes = new ArrayList<String>( pairs.size() );
        ArrayList<String> targetVolumes = new ArrayList<String>( pairs.size() );
        for ( PairExtended p : pairs )
        {
            // With the sequence direction false, the pair's target nickname becomes the mirror
            // source, so the mirror runs from the target side.
            if ( direction )
            {
                sourceVolumes.add( p.getSourceNickname() );
                targetVolumes.add( p.getTargetNickname() );
            }
            else
            {
                sourceVolumes.add( p.getTargetNickname() );
                targetVolumes.add( p.getSourceNickname() );
            }
        }

        CommandResult result = hwCreatePairs( sourceVolumes, targetVolumes, secondaryBoxName );

        List<PairExtended> alreadyExistingPairs = new ArrayList<PairExtended>();
        List<PairExtended> pairsWithMirroringSnapshots = new ArrayList<PairExtended>();

        // Results are returned in order...hopefully
        int i = 0;
        for ( PairExtended pEx : pairs )
        {

            // The i-th hardware result is taken to belong to the i-th pair. This holds only
            // because this loop walks the same collection, in the same order, as the loop that
            // built sourceVolumes and targetVolumes. A result array shorter than the pair count
            // throws ArrayIndexOutOfBoundsException.
            CommandResult pairResult = result.getTheResults()[i];
            if ( !pairResult.isSuccessful() )
            {
                Log.debug( this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to create mirror with: " + pairResult.getStringReturnCode() );
                PairCollections.setHardwareErrorMessageOnPair( pEx, pairResult.getStringReturnCode(), timestamp );

                // Both codes mean the local volume may already take part in a mirror. Such pairs
                // keep the hardware error message until assimilation sets a new one.
                if ( ( "VOLUME_IS_MASTER".equals( pairResult.getStringReturnCode() ) ) || "MULTISITE_MAX_NUM_OF_MIRRORS_REACHED".equals( pairResult.getStringReturnCode() ) )
                {
                    // The local volume may already be a part of a volume mirror, so hand it to the
                    // assimilation logic below
                    alreadyExistingPairs.add( pEx );
                }
                else if ( ( "VOLUME_HAS_MIRRORING_SNAPSHOTS".equals( pairResult.getStringReturnCode() ) ) || ( "REMOTE_VOLUME_HAS_MIRRORING_SNAPSHOTS".equals( pairResult.getStringReturnCode() ) ) )
                {
                    // We will need to attempt to delete any of the mirroring snapshots 
                    // detected on volumes, then attempt to re-add them
                    pairsWithMirroringSnapshots.add( pEx );
                }
            }
            else
            {
                // Set the default Suspended as the state on this pair
                pEx.setNewState( "Suspended" );

                pEx.setNewMsgID( "IWNR2511I", timestamp );
            }

            // Now lets' see what we got
            String id = pEx.getSourceID() + " -> " + pEx.getTargetID();
            Log.debug( this, METHOD, id + " new msg key = " + pEx.getMostRecentMsgID() );

            i++;
        }

        // Do we have any pairs we need to attempt to remove mirroring snapshots on them?
        if ( !pairsWithMirroringSnapshots.isEmpty() )
        {
            Log.debug( this, METHOD, "There are mirror snapshots - time to handle those" );

            // Any volume can have mirroring snapshots, either local or remote,
            // so lets do both ends to make sure we eliminate any of these
            boolean deletedSuccessfully = hwDeleteMirroringSnapshotsAtTarget( pairsWithMirroringSnapshots, timestamp );
            // The non-short-circuit |= makes both deletes always run. The re-add below is tried if
            // either end reported success.
            deletedSuccessfully |= hwDeleteMirroringSnapshotsAtSource( pairsWithMirroringSnapshots, timestamp );

            if ( deletedSuccessfully )
            {
                // Now we can try the re-add once more
                ArrayList<String> reattemptedSourceVolumes = new ArrayList<String>( pairsWithMirroringSnapshots.size() );
                ArrayList<String> reattemptedTargetVolumes = new ArrayList<String>( pairsWithMirroringSnapshots.size() );

                for ( PairExtended p : pairsWithMirroringSnapshots )
                {
                    // Ignore any pairs that we failed deleting snaps for
                    if ( !p.isNewMsgIDSuccess() )
                        continue;

                    if ( direction )
                    {
                        reattemptedSourceVolumes.add( p.getSourceNickname() );
                        reattemptedTargetVolumes.add( p.getTargetNickname() );
                    }
                    else
                    {
                        reattemptedSourceVolumes.add( p.getTargetNickname() );
                        reattemptedTargetVolumes.add( p.getSourceNickname() );
                    }

                }

                CommandResult reattemptResult = hwCreatePairs( reattemptedSourceVolumes, reattemptedTargetVolumes, secondaryBoxName );

                int k = 0;
                for ( PairExtended pEx : pairsWithMirroringSnapshots )
                {
                    // Ignore any pairs that we failed deleting snaps for
                    if ( !pEx.isNewMsgIDSuccess() )
                        continue;

                    CommandResult pairResult = reattemptResult.getTheResults()[k];
                    if ( pairResult.isSuccessful() )
                    {
                        pEx.setNewState( "Suspended" );
                        pEx.setNewMsgID( "IWNR2511I", timestamp );
                    }
                    else
                    {
                        Log.debug( this, METHOD, "Pair w/ source " + pEx.getSourceNickname() + " failed to create mirror with: " + pairResult.getStringReturnCode() );
                        pEx.setNewMsgIDWithHWReturnCode( "IWNR2108E", timestamp, pairResult.getStringReturnCode() );

                        // On the retry only VOLUME_IS_MASTER goes to assimilation.
                        // MULTISITE_MAX_NUM_OF_MIRRORS_REACHED does so only on the first attempt.
                        if ( "VOLUME_IS_MASTER".equals( pairResult.getStringReturnCode() ) )
                            alreadyExistingPairs.add( pEx );
                    }

                    // Now lets' see what we got
                    String id = pEx.getSourceID() + " -> " + pEx.getTargetID();
                    Log.debug( this, METHOD, id + " new msg key = " + pEx.getMostRecentMsgID() );

                    k++;
                }
            }
            else
            {
                Log.warning( this, METHOD, "Mirroring snapshots weren't deleted successfully" );
            }
        }

        // The pairs in alreadyExistingPairs already have the proper message IDs set,
        // so go through the assimilation process
        AbstractAssimilationLogic assimilationLogic = getAssimilationLogic();
        // This runs even when no pair needs assimilation, in which case the list is empty.
        assimilationLogic.assimilatePairs( alreadyExistingPairs, timestamp );

        Log.exit( this, METHOD );
    }

    /**
     * Returns the appropriate class for assimilating volume mirrors
     */
    protected abstract AbstractAssimilationLogic getAssimilationLogic();

    /**
     * Builds "s1->t1, s2->t2" from the two lists, pairing elements until the shorter list runs
     * out. Extra elements are only warned about and not added. For example ["a","b","c"] and
     * ["x","y"] give "a->x, b->y" plus a warning. Two empty lists give "".
     */
    protected String getPairTraceString( List<String> sources, List<String> targets )
    {
        final String METHOD = "getPairTraceString";

        StringBuilder text = new StringBuilder();
        Iterator<String> sourceIterator = sources.iterator();
        Iterator<String> targetIterator = targets.iterator();
        boolean first = true;

        while ( sourceIterator.hasNext() && targetIterator.hasNext() )
        {
            if ( !first )
            {
                text.append( ", " );
            }
            else
            {
                first = false;
            }

            text.append( sourceIterator.next() ).append( "->" ).append( targetIterator.next() );
        }

        if ( sourceIterator.hasNext() )
        {
            Log.warning( this, METHOD, "More source volumes than target volumes!" );
        }

        if ( targetIterator.hasNext() )
        {
            Log.warning( this, METHOD, "More target volumes than source volumes!" );
        }

        return text.toString();
    }

    /**
     * Implementations must return one result per index of the two lists, in list order, because
     * callers read getTheResults() by position.
     */
    public abstract CommandResult hwCreatePairs( List<String> sourceVolumes, List<String> targetVolumes, String secondaryBoxName ) throws ControlException;

    @Override
    public CmdResult[] freeze( CmdFlags flags, String timestamp )
    {
        final String METHOD = "freeze";
        Log.entry( this, METHOD, flags, timestamp );
        
        // The RPO lagging message is cleared before anything else so that it does not survive into
        // the frozen state.
        removeAnyRpoLaggingMessage();

        Date cmdDate = RMUtil.parseFormattedDate( timestamp );

        Collection<PairExtended> pairs = getPairsInDriver();

        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG( pairs );
        // On failure every pair in the group is reset below, because the group state on the
        // hardware is then unknown.
        CommandResult deactivateCGResult = deactivateConsistencyGroupMirror( pairsInCG, primaryGroup, cmdDate, true );

        Log.debug( this, METHOD, "Deactivate cg result: " + deactivateCGResult );

        String formattedDate = RMUtil.getFormattedDate( cmdDate );

        if ( !deactivateCGResult.isSuccessful() )
        {
            // We could potentially have no pairs to act on if we hit an 
            // error here, so we need to have this hardware error 
            // result applied to all of the pairs
            for ( PairExtended pEx : pairsInCG )
            {
                // The failure likely indicates that the consistency group state 
                // has changed, so reset the pairs timestamp
                pEx.setNewTimestamp( "" );
                pEx.setNewPendingState( "" );
                pEx.setNewState( "Unknown" );
                pEx.setNewIsShadowing( false );
                pEx.setNewMsgIDWithHWReturnCode( "IWNR2109E", cmdDate, deactivateCGResult.getMsgKey() );

                PairCollections.setHardwareErrorMessageOnPair( pEx, deactivateCGResult.getStringReturnCode(), cmdDate );
            }
        }
        else
        {
            for ( PairExtended pEx : pairsInCG )
            {
                // Update the TimeStamp if we were consistent and now suspended
                if ( pEx.getIsConsistent() )
                    pEx.setNewTimestamp( formattedDate );
            }
        }

        Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG( pairs );
        Collection<PairExtended> standalonePairs = new ArrayList<PairExtended>( pairsNotInCG.size() );

        // Only suspend the pairs that aren't already suspended, target available or defined
        for ( PairExtended pEx : pairsNotInCG )
        {
            // Already suspended, Target Available or Defined standalone pairs are not sent to the
            // hardware.
            if ( isPairSuspendedOrTargetAvailable( pEx ) || isPairTargetAvailableOrDefined( pEx ) )
                continue;

            standalonePairs.add( pEx );
        }
        if ( !standalonePairs.isEmpty() )
        {
            suspendPairs( standalonePairs, cmdDate );

            for ( PairExtended pEx : standalonePairs )
            {
                // Keep any messages that indicate error/warning with the pair
                if ( pEx.isNewMsgIDSuccess() )
                    continue;

                pEx.setNewTimestamp( "" );
                pEx.setNewPendingState( "" );
                pEx.setNewState( "Unknown" );
                pEx.setNewIsShadowing( false );
            }
        }
        else
        {
            Log.debug( this, METHOD, "All pairs are in the consistency group" );
        }

        // All pairs are written, including the skipped ones, before hyperswap mode is disabled.
        updatePairsInDB( pairs );

        if ( isHyperswapOptionEnabled( getSequenceName() ) )
        {
            disableHyperswapMode();
        }

        Log.exit( this, METHOD );
        // The returned results cover every pair in the driver, not only those acted on.
        return ResultPackage.cmdExit( pairs, false, new ArrayList<CmdResult>(), cmdDate );
    }

    @Override
    public CmdResult[] recover( CmdFlags flags, String timestamp )
    {
        final String METHOD = "recover";
        Log.entry( this, METHOD, flags, timestamp );

        Date cmdDate = RMUtil.parseFormattedDate( timestamp );

        Collection<PairExtended> pairsInDriver = getPairsInDriver();

        String currentCGState = PairCollections.getStateOfPairsInCG( pairsInDriver );
        IXIVHardwareClient secondaryClient = this.getSecondaryHWClient();

        XIVConsistencyGroup secondaryCG = getSecondaryConsistencyGroup();
        CommandResult result;
        String target = null;
        // If the primary box name cannot be read, the exception is only logged. The role change
        // below still runs with a null target.
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        // This branch is skipped both when there is no secondary group and when the group's pairs
        // are already Target Available.
        if ( ( secondaryCG != null ) && !"Target Available".equals( currentCGState ) )
        {
            if ( isPartOfMultisite() )
            {
                result = secondaryClient.changeConsistencyGroupMultisiteRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master );
                if ( !result.isSuccessful() )
                {
                    // Already being master is not treated as an error here, so the message key is
                    // replaced.
                    if ( "MULTISITE_MASTER_CAN_ONLY_BE_CHANGED_TO_SLAVE".equals( result.getStringReturnCode() ) )
                    {
                        // Disregard this error as it indicates that we are already the master of the consistency group
                        result.setMsgKey( "IWNH1000I" );
                    }
                    else if ( "CONS_GROUP_IS_NOT_MULTISITE".equals( result.getStringReturnCode() ) )
                    {
                        // This is not multisite, so go back through the normal path
                        if ( isInHyperswapMode() )
                        {
                            result = secondaryClient.changeConsistencyGroupHyperswapRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                        }
                        else
                        {
                            result = secondaryClient.changeConsistencyGroupMirrorRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                        }
                    }
                }
            }
            else
            {
                if ( isInHyperswapMode() )
                {
                    result = secondaryClient.changeConsistencyGroupHyperswapRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                }
                else
                {

                    result = secondaryClient.changeConsistencyGroupMirrorRole( secondaryCG.getCGroupName(), XIVMirrorRole.Master, target );
                }
            }

            // One group-level result decides the state of every pair in the consistency group.
            for ( PairExtended pEx : PairCollections.getPairsInCG( pairsInDriver ) )
            {
                if ( result.isSuccessful() )
                {
                    pEx.setNewState( "Target Available" );
                    pEx.setNewPendingState( "" );
                    pEx.setNewMsgID( "IWNR2026I", cmdDate );
                }
                else
                {
                    PairCollections.setHardwareErrorMessageOnPair( pEx, result.getStringReturnCode(), cmdDate );
                }
            }
        }
        else
        {
            Log.warning( this, METHOD, "Secondary Consistency Group is null!" );
        }

        Collection<PairExtended> pairsNotInCG = new ArrayList<PairExtended>();
        for ( PairExtended pEx : PairCollections.getPairsNotInCG( pairsInDriver ) )
        {
            // Skip pairs that are already Target Available or Defined
            if ( isPairTargetAvailableOrDefined( pEx ) )
                continue;

            pairsNotInCG.add( pEx );
        }

        // Pairs already Target Available or Defined were filtered out above and keep their current
        // state.
        hwFailoverPairs( pairsNotInCG, cmdDate );

        // After failing over the pairs, check the return codes and terminate
        // any that indicate that they are still initializing
        Collection<PairExtended> pairsStillInitializing = new ArrayList<PairExtended>();
        for ( PairExtended pEx : pairsNotInCG )
        {
            // Only the failover return code recorded on each pair is checked. Pairs still
            // initializing cannot be made master, so their mirror is deleted instead.
            if ( "MIRROR_IS_INITIAL".equals( pEx.getHWReturnCode() ) || "HA_IS_INITIAL".equals( pEx.getHWReturnCode() ) )
            {
                pairsStillInitializing.add( pEx );
            }
        }

        if ( !pairsStillInitializing.isEmpty() )
            hwTerminateInitializingPairsAtSecondary( pairsStillInitializing, cmdDate );

        // Update any pairs with any new messages
        updatePairsInDB( pairsInDriver );

        Log.exit( this, METHOD );
        return ResultPackage.cmdExit( pairsInDriver, false, new ArrayList<CmdResult>(), cmdDate );
    }

    protected void hwFailoverPairs( Collection<PairExtended> pairs, Date cmdDate )
    {
        final String METHOD = "hwFailoverPairs";
        Log.entry( this, METHOD, pairs );

        // A null or empty collection returns before any hardware call.
        if ( ( pairs == null ) || pairs.isEmpty() )
        {
            Log.exit( this, METHOD, "No pairs to failover" );
            return;
        }

        CommandResult result;
        boolean direction = getSequenceDirection();
        // The inverse of the sequence direction selects the names used on the secondary client.
        // hwTerminateInitializingPairsAtSecondary makes the same choice, so both address the same
        // volumes.
        Collection<String> volumeNames = PairCollections.getVolumeNames( pairs, !direction );
        
        String target = null;
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        if ( isPartOfMultisite() )
        {
            result = this.getSecondaryHWClient().changeVolumeMultisiteRoles( volumeNames, XIVMirrorRole.Master );
            // Only the first entry's return code is checked. If it is VOLUME_IS_NOT_MULTISITE, the
            // whole batch is sent again through the hyperswap or mirror role path, and those
            // results replace the multisite ones.
            if (!result.isSuccessful() && "VOLUME_IS_NOT_MULTISITE".equals( result.getTheResults()[0].getStringReturnCode()))
            {// This is not multisite, so go back through the normal path
                if ( isInHyperswapMode() ) {
                    result = this.getSecondaryHWClient().changeVolumeHyperswapRole( volumeNames, XIVMirrorRole.Master, target );
                }
                else
                {

                    result = this.getSecondaryHWClient().changeVolumeMirrorRoles( volumeNames, XIVMirrorRole.Master, target );
                }
                
            }
        }
        else
        {
            if ( isInHyperswapMode() ) {
                result = this.getSecondaryHWClient().changeVolumeHyperswapRole( volumeNames, XIVMirrorRole.Master, target );
            }
            else
            {
                
                result = this.getSecondaryHWClient().changeVolumeMirrorRoles( volumeNames, XIVMirrorRole.Master, target );
            }
        }


        int i = 0;

        for ( PairExtended pEx : pairs )
        {
            // Results are read by position, so they must come back in the order getVolumeNames
            // produced the names from this collection.
            CommandResult r = result.getTheResults()[i];
            if ( !r.isSuccessful() )
            {
                // This return code means the volume is already master, so the pair gets the same
                // Target Available state and IWNR2026I message as a success.
                if ( "MULTISITE_MASTER_CAN_ONLY_BE_CHANGED_TO_SLAVE".equals( r.getStringReturnCode() ) )
                {
                    // Disregard this error as it indicates that we are already the master
                    pEx.setNewState( "Target Available" );
                    pEx.setNewPendingState( "" );
                    pEx.setNewMsgID( "IWNR2026I", cmdDate );
                }
                else
                {
                    PairCollections.setHardwareErrorMessageOnPair( pEx, r.getStringReturnCode(), cmdDate );
                }
            }
            else
            {
                pEx.setNewState( "Target Available" );
                pEx.setNewPendingState( "" );
                pEx.setNewMsgID( "IWNR2026I", cmdDate );
            }
            i++;
        }

        Log.exit( this, METHOD );
    }

    protected void hwTerminateInitializingPairsAtSecondary( Collection<PairExtended> pairs, Date cmdDate )
    {
        final String METHOD = "hwTerminateInitializingPairsAtSecondary";
        Log.entry( this, METHOD, pairs );

        // A null or empty collection returns before any hardware call or unlock.
        if ( ( pairs == null ) || pairs.isEmpty() )
        {
            Log.exit( this, METHOD, "No pairs" );
            return;
        }

        boolean direction = getSequenceDirection();
        Collection<String> volumeNames = PairCollections.getVolumeNames( pairs, !direction );

        CommandResult result;
        
        String target = null;
        try
        {
            target = this.getPrimaryBoxName();
        }
        catch ( ControlException e )
        {
            Log.exception( this, METHOD, e );
        }
        
        if ( isInHyperswapMode() ) {
            result = this.getSecondaryHWClient().deleteVolumeHyperswap( volumeNames, true );
        }
        else
        {
            result = this.getSecondaryHWClient().deleteVolumeMirrors( volumeNames, true, target );
        }

        // These pairs have now been confirmed to have had the mirror removed,
        // so we'll need to unlock them
        Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
        int i = 0;
        for ( PairExtended pEx : pairs )
        {
            // Results are matched to pairs by position, as in hwFailoverPairs.
            CommandResult r = result.getTheResults()[i];
            if ( r.isSuccessful() )
            {
                // A deleted mirror leaves the pair Target Available with a pending Tgt_Defined
                // state and an IWNR2035E message. Only these pairs are unlocked.
                pEx.setNewState( "Target Available" );
                pEx.setNewPendingState( "Tgt_Defined" );
                pEx.setNewMsgID( "IWNR2035E", cmdDate );
                pairsToUnlock.add( pEx );
            }
            else
            {
                PairCollections.setHardwareErrorMessageOnPair( pEx, r.getStringReturnCode(), cmdDate );
            }
            i++;
        }

        // Now finally get the volumes back in some sort of functional state
        unlockSecondaryVolumes( pairsToUnlock, cmdDate );

        Log.exit( this, METHOD, pairs );
    }



	/**
	 * This method is responsible for handling xiv-specific tasks for all
	 * terminate commands.
	 * 
	 * For XIV, the implementation is to delete the volume mirrors (or the
	 * hyperswap relations) of the pairs.
	 */
	protected void hwTerminatePairs(Collection<PairExtended> pairs, boolean atSource, Date cmdDate){

		final String METHOD = "hwTerminatePairs";
		Log.entry(this, METHOD, pairs, atSource, cmdDate);

		if(pairs == null || pairs.isEmpty()){
			Log.exit(this, METHOD, "NO pairs");
			return;
		}

		// The sequence direction decides which side of a pair is on the primary box. At the source
		// the names come from that side, and otherwise from the opposite side.
		boolean direction_sequence = getSequenceDirection();

		// Volume names
		Collection<String> volume_names = null;
		IXIVHardwareClient hwClient = null;
		String destSystemName = null;

		if(atSource){
			volume_names = PairCollections.getVolumeNames(pairs, direction_sequence);
			hwClient = getPrimaryHWClient();
			// If the box name cannot be read, the failure is only logged and the delete still runs
			// with a null destination.
			try { destSystemName = getSecondaryBoxName(); } catch(ControlException cex){ Log.exception(this, METHOD, cex);}
		}else{
			volume_names = PairCollections.getVolumeNames(pairs, !direction_sequence);
			hwClient = getSecondaryHWClient();
			try { destSystemName = getPrimaryBoxName(); } catch(ControlException cex){ Log.exception(this, METHOD, cex);}
		}

		CommandResult cmdResult;
		// Hyperswap relations are deleted by volume name alone; only the mirror delete takes the
		// destination system.
		if(isInHyperswapMode()) {
			cmdResult = hwClient.deleteVolumeHyperswap(volume_names);
		} else {
			cmdResult = hwClient.deleteVolumeMirrors(volume_names, destSystemName);
		}
		Log.debug(this, METHOD, "Result from deleting volume mirrors: " + cmdResult);

		// Update the pairs with the result of this command.
		int i = 0;
		for(PairExtended pEx : pairs){
			// The combined result is matched to pairs by position. This relies on the per-volume
			// results coming back in the same order as the pairs iterate, and on there being one
			// result per pair.
			CommandResult perPairResult = cmdResult.getTheResults()[i];
			if(perPairResult.isSuccessful()){
				// A successfully removed relation returns the pair to Defined with no pending
				// state.
				pEx.setNewState("Defined");
				pEx.setNewPendingState("");
				pEx.setNewMsgID("IWNR2013I", cmdDate);
			}else{
				PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), cmdDate);
			}

			i++;
		}

		Log.exit(this, METHOD, pairs);
	}
	

	protected void unlockTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "unlockTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);

		// From supplied parameters, figure out which pairs need to be unlocked
		Collection<PairExtended> pairsToUnlock = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs) {
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())) {
				pairsToUnlock.add(pEx);
			}
		}
		
		// Call the method to do the unlocking if necessary
		if (!pairsToUnlock.isEmpty()) {
			unlockSecondaryVolumes(pairsToUnlock, timestamp);
		}
		else {
			Log.debug(this, METHOD, "No volumes to unlock");
			Log.exit(this, METHOD);
			return;
		}

		// From unlocked pairs, figure out which pairs need to have the mirror re-established
		Collection<PairExtended> pairsToReestablish = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairsToUnlock) {
			// Only pairs whose return code is still REMOTE_VOLUME_LOCKED after the unlock step are
			// re-established. A pair whose code was changed by that step is left alone.
			if("REMOTE_VOLUME_LOCKED".equals(pEx.getHWReturnCode())) {
				pairsToReestablish.add(pEx);
			}	
		}
		
		// Re-establish the mirror again.
		if (!pairsToReestablish.isEmpty()) {
			createVolumeMirrors(pairsToReestablish, timestamp);
		}

		Log.exit(this, METHOD);
	}
	
	/**
	 * This method formats the target volumes and again tries to re-establish mirrors.  
	 */
	protected void formatTargetVolumesAndRetryMirrorCreation(Collection<PairExtended> pairs, Date timestamp) throws ControlException {
		final String METHOD = "formatTargetVolumesAndRetryMirrorCreation";
		Log.entry(this, METHOD);

		// 1. Throw out all of the passed in pairs that did not have feature SLAVE_VOLUME_NOT_FORMATTED.  
		// 2. If the rest of the pairs has SLAVE_VOLUME_NOT_FORMATTED, format to target (only on secondary-side)
		Collection<PairExtended> pairsToFormat = new ArrayList<PairExtended>();
		for (PairExtended pEx : pairs) {
			if("SLAVE_VOLUME_NOT_FORMATTED".equals(pEx.getHWReturnCode())) {
				Log.debug(this, METHOD, "Pair "+pEx.getSourceNickname()+" -> "+pEx.getTargetNickname()+" needs to be formatted");
				pairsToFormat.add(pEx);
			}
		}	

		// No volumes to work on, return
		if(pairsToFormat.isEmpty()){
			Log.exit(this, METHOD);
			return;
		}

		// 1. Unlock the volumes at the target
		unlockSecondaryVolumes(pairsToFormat, timestamp);

		// 2. Format the volumes
		hwFormatTargetVolumes(pairsToFormat, timestamp);

		// 3. Examine the result of that call.  Any pair that succeeded
		//    should be immediately reestablished.  If the format failed
		//    because of VOLUME_HAS_SNAPSHOTS, then delete them all and
		//    retry the format and establish.
		
		// Reestablish the mirror again after formatting the volume
		Collection<PairExtended> reestablishPairs = new ArrayList<PairExtended>();

		Collection<PairExtended> removeSnapshotPairs = new ArrayList<PairExtended>();

		for(PairExtended pEx : pairsToFormat){
			if(pEx.isNewMsgIDSuccess()){
				reestablishPairs.add(pEx);
			}else if("VOLUME_HAS_SNAPSHOTS".equals(pEx.getHWReturnCode())){
				// The error is recorded first so the user sees it even if the later steps fail. A
				// successful snapshot delete then sets a new message ID on the pair.
				PairCollections.setHardwareErrorMessageOnPair(pEx, "VOLUME_HAS_SNAPSHOTS", timestamp); //notify the user
				removeSnapshotPairs.add(pEx);
			}
		}

		if(!removeSnapshotPairs.isEmpty()){
			Log.debug(this, METHOD, "Removing snapshots at target");
			// The boolean result is not used here. Each pair's message ID decides whether it is
			// formatted again.
			hwDeleteMirroringSnapshotsAtTarget(removeSnapshotPairs, timestamp);

			//Reformat, but only the pairs that successfully deleted their snapshots.
			Collection<PairExtended> pairs2 = new ArrayList<PairExtended>();
			for(PairExtended pEx : removeSnapshotPairs){
				if(pEx.isNewMsgIDSuccess()){
					pairs2.add(pEx);
				}
			}
			if(!pairs2.isEmpty()){
				Log.debug(this, METHOD, "Reformatting the targets now that snapshots have been removed");
				hwFormatTargetVolumes(pairs2, timestamp);

				// Pairs that fail the second format are dropped silently. Their error message is
				// already set on the pair.
				for(PairExtended pEx : pairs2){
					if(pEx.isNewMsgIDSuccess()){
						reestablishPairs.add(pEx);
					}
				}
			}
		}

		if(!reestablishPairs.isEmpty()){
			createVolumeMirrors(reestablishPairs, timestamp);
		}

		Log.exit(this, METHOD);
	}


	/**
	 * This method is responsible for deleting the mirroring snapshots that
	 * exist at all target volumes for each given pair.
	 * 
	 * 1. Look in the pool for the volumes.
	 * 2. Select the snapshots that have mirroring names (last-replicated, most-recent, last-consistent)
	 * 3. For each snapshot: determine parent volume
	 * 4. if parent volume passed into this method, add to a list.
	 * 5. Call delete using the snapshot list
	 */
	protected boolean hwDeleteMirroringSnapshotsAtTarget(Collection<PairExtended> pairs, Date timestamp){
		return hwDeleteMirroringSnapshots(pairs, timestamp, false);
	}

	/**
	 * This method is responsible for deleting the mirroring snapshots that
	 * exist at all source volumes for each given pair.
	 * 
	 * 1. Look in the pool for the volumes.
	 * 2. Select the snapshots that have mirroring names (last-replicated, most-recent, last-consistent)
	 * 3. For each snapshot: determine parent volume
	 * 4. if parent volume passed into this method, add to a list.
	 * 5. Call delete using the snapshot list
	 */
	protected boolean hwDeleteMirroringSnapshotsAtSource(Collection<PairExtended> pairs, Date timestamp){
		return hwDeleteMirroringSnapshots(pairs, timestamp, true);
	}

	private boolean hwDeleteMirroringSnapshots(Collection<PairExtended> pairs, Date timestamp, boolean atSource){
		final String METHOD = "hwDeleteMirroringSnapshots";
		Log.entry(this, METHOD, atSource, pairs);

		// atSource picks the box, the pool and the consistency group together, so all three always
		// refer to the same side.
		IXIVHardwareClient hwClient = atSource ? getPrimaryHWClient() : getSecondaryHWClient();
		String pool_name = atSource ? getPrimaryPool().getNickname() : getSecondaryPool().getNickname();

		boolean direction_sequence = getSequenceDirection();

		XIVConsistencyGroup cg = atSource ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		// With no consistency group, an empty system name is passed to the client lookup and to
		// the element builder.
		String systemName = "";
		if(cg!=null){
			systemName= cg.getSystemName();
		}

		// First, use the pool name to get a list of volumes that are active in that pool.
		XIVQueryVolumeResult qvr = hwClient.queryVolumesByPool(pool_name);
		// A failed pool query returns false without touching any pair.
		if(!qvr.isSuccessful()){
			Log.exit(this, METHOD, "Failed to query for volumes in pool "+pool_name+". Failed with: "+qvr);
			return false;
		}

		boolean returnValue = true;

		// Second, from the volumes in the pool, select the volumes that are snapshots (and have a specific name)
		// Also, for each volume, look up the parent volume to match up which of the target volumes is associated with that snapshot.
		Map<String, PairExtended> snapshotNamesToDelete = new LinkedHashMap<String, PairExtended>(pairs.size());
		String volumeID = "";

		// Seed the Hashmap with all the volume IDs in the pairs.  The value is the pair.
		Map<String, PairExtended> volumeIDPairs=new LinkedHashMap<String, PairExtended>(pairs.size());
		// The IDs used as keys follow the same rule as the names: with the sequence reversed, the
		// source side is the target ID.
		for(PairExtended pEx : pairs){
			if(direction_sequence){
				volumeID = atSource ? pEx.getSourceID() : pEx.getTargetID();
				volumeIDPairs.put(volumeID, pEx);
			}else{
				volumeID = atSource ? pEx.getTargetID() : pEx.getSourceID();
				volumeIDPairs.put(volumeID, pEx);
			}
		}

		for(XIVVolume volume : qvr.getVolumes()){
			if(isMirroringSnapshot(volume)){
				String product_id=null;
				// Get the product id of the system; it is needed to build the
				// element id of the master volume.
				try{
					// The product ID is looked up again for each snapshot. On failure it stays
					// null and is still passed to the element builder.
					XIVManager xmgr = CSM.getXivHwMgr();
					IXIVHardwareClient xhwclient = xmgr.findXIVHardwareClient(systemName);
					XIVClient xivClient = xhwclient.getXivClient();
					product_id = xivClient.getProductID();
				}catch(Exception ex){
					Log.exception(this,"XIVHardwareClient",ex);
				}
				
				// Use this snapshot to determine the master volume that snapshot was taken of.
				// If the volume's id is not in our volumeIDPairs collection, then this is not
				// the snapshot that we're supposed to delete.
				Element ele = XIVElementCreator.createXIVVolumeElementForMaster(volume, systemName, product_id);
				// The snapshot is kept only when its master volume's element ID is one of the
				// given pairs' volumes.
				PairExtended pEx = volumeIDPairs.get(ele.getElementID());
				if(pEx != null){
					snapshotNamesToDelete.put(volume.getName(), pEx);
				}
			}
		}

		// Third, call the hardware client to delete all these volumes!
		if(!snapshotNamesToDelete.isEmpty()){
			CommandResult cmdResult = hwClient.deleteSnapshot(snapshotNamesToDelete.keySet());
			Log.debug(this, METHOD, "Results from deleting snapshots: "+cmdResult);

			// One failed deletion makes the method return false, while the successful pairs still
			// get IWNR2516I.
			if(!cmdResult.isSuccessful()){
				returnValue = false;
			}

			// Update the pairs with the result of this command.
			int i = 0;
			for(Map.Entry<String, PairExtended> entry : snapshotNamesToDelete.entrySet()){
				CommandResult perPairResult = cmdResult.getTheResults()[i];
				PairExtended pEx = entry.getValue();
				if(perPairResult.isSuccessful()){
					pEx.setNewMsgID("IWNR2516I", timestamp);
				}else{
					PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), timestamp);
				}

				i++;
			}

		}

		Log.exit(this, METHOD, returnValue);
		return returnValue;
	}

	protected boolean isMirroringSnapshot(XIVVolume vol){
		if(vol==null){
			return false;
		}
		return isMirroringName(vol.getName());
	}

	protected boolean isMirroringName(String name){
		if(name==null){
			return false;
		}
		// The names of mirroring snapshots start with one of these three strings.
		return (name.startsWith(LAST_REPLICATED_SNAPSHOT_PREFIX) || 
				name.startsWith(MOST_RECENT_SNAPSHOT_PREFIX)     ||
				name.startsWith(LAST_CONSISTENT_SNAPSHOT_PREFIX));
	};

	protected CmdResult[] deleteMirroringSnapGroups(IXIVHardwareClient primaryXIVClient,
			XIVConsistencyGroup primaryCG) {

		final String METHOD = "deleteMirroringSnapGroups";
		Log.entry(this,METHOD);
		List<CmdResult> r = new ArrayList<CmdResult>();
		//Get snapgroups to delete
		XIVQuerySnapGroupResult xivQuerySnapGroupResult = primaryXIVClient.querySnapGroups(primaryCG);
		Collection<XIVSnapGroup> xivSnapGroupList = xivQuerySnapGroupResult.getSnapGroups();
		for (XIVSnapGroup snapGroup : xivSnapGroupList) {

			if(isMirroringName(snapGroup.getName())) {
				//delete snap group
				CommandResult cmdResult = primaryXIVClient.deleteSnapGroup(snapGroup);
				// SNAPSHOT_GROUP_BAD_NAME and SNAPSHOT_GROUP_IS_INTERNAL are not treated as
				// failures. Any other failure marks every pair in the consistency group with the
				// error.
				if(!cmdResult.isSuccessful() &&
						!"SNAPSHOT_GROUP_BAD_NAME".equals(cmdResult.getStringReturnCode()) &&
						!"SNAPSHOT_GROUP_IS_INTERNAL".equals(cmdResult.getStringReturnCode())){
					Log.debug(this, METHOD, "Deleting Snapgroup in Consistency Group failed");
					r.add(cmdResult);
					Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(getPairsInDriver());
					PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, cmdResult.getStringReturnCode(), new Date());
				}
			}
		}
		// Only the failures are returned, so an empty array means every matching snap group was
		// handled.
		return r.toArray(new CmdResult[r.size()]);
	}

	protected void hwFormatTargetVolumes(Collection<PairExtended> pairs, Date timestamp){
		final String METHOD = "hwFormatTargetVolumes";
		Log.entry(this, METHOD, pairs);

		// The policy check runs before the empty check, so a disabled policy leaves every pair's
		// message unchanged.
		if(!isFormatTargetVolumeAllowed()){
			Log.exit(this, METHOD, "Current policy indicates target volumes should not be formatted");
			return;
		}

		if(pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs to format");
			return;
		}

		IXIVHardwareClient hwClient = getSecondaryHWClient();
		boolean direction_sequence = getSequenceDirection();

		// Formatting always happens on the secondary box, so the names come from the side opposite
		// the sequence direction.
		Collection<String> volume_names = PairCollections.getVolumeNames(pairs, !direction_sequence);

		CommandResult cmdResult = hwClient.formatVolumes(volume_names);
		Log.debug(this, METHOD, "Result from formatting volumes: "+cmdResult);

		// Update the pairs with the result of this command.
		int i = 0;
		for(PairExtended pEx : pairs){
			CommandResult perPairResult = cmdResult.getTheResults()[i];
			if(perPairResult.isSuccessful()){
				pEx.setNewMsgID("IWNR2515I", timestamp);
			}else{
				PairCollections.setHardwareErrorMessageOnPair(pEx, perPairResult.getStringReturnCode(), timestamp);
			}

			i++;
		}

		Log.exit(this, METHOD);
	}

	protected boolean isFormatTargetVolumeAllowed(){
		// Formatting is on unless the configuration turns it off; true is passed as the default.
		return CSMConfiguration.forceGet(FORMAT_TARGETS_POLICY, true); 
	}

	/**
	 * This method is responsible for handling xiv-specific tasks for all
	 * suspend commands.
	 *
	 */
	protected void suspendPairs(Collection<PairExtended> pairs, Date timestamp){

		final String METHOD = "suspendPairs";
		Log.entry(this, METHOD);

		// This method works on pairs, so if none were passed in just bail.
		if(pairs.isEmpty()){
			Log.exit(this, METHOD, "No pairs to suspend.");
			return;
		}

		// Deactivating the volume mirrors will implicitly suspend the pairs
		deactivateVolumeMirrors(pairs, timestamp);

		// Persist the pair updates.
		updatePairsInDB(pairs);

		Log.exit(this, METHOD);
	};



	/**
	 * For the primary box, get the consistency group mirror status.
	 * @throws ControlException 
	 */
	public XIVMirror getPrimaryCGMirrorStatus() throws ControlException{
		return _getCGMirrorStatus(true);
	}

	/**
	 * For the secondary box, get the consistency group mirror status.
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryCGMirrorStatus() throws ControlException{
		return _getCGMirrorStatus(false);
	}

	/**
	 * The mirror kept is the one whose target is the other box. If several match, the last one
	 * wins.
	 */
	private XIVMirror _getCGMirrorStatus(boolean refreshPrimary) throws ControlException{
		String METHOD = "_getCGMirrorStatus";

		XIVConsistencyGroup cg = refreshPrimary ? getPrimaryConsistencyGroup() : getSecondaryConsistencyGroup();
		if(cg == null){
			Log.exit(this, METHOD, "group is null");
			return null;
		}

		IXIVHardwareClient hwClient = refreshPrimary ? getPrimaryHWClient() : getSecondaryHWClient();
		if(hwClient == null){
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			String boxName = refreshPrimary ? getPrimaryBoxName() : getSecondaryBoxName();
			throw new ControlException("IWNH1750E",new String[]{boxName});
		}

		String target_name = refreshPrimary ? getSecondaryBoxName() : getPrimaryBoxName();

		XIVMirror queriedMirror = null;

		XIVQueryMirrorResult result;

		if(isInHyperswapMode()) {
			result = hwClient.queryConsistencyGroupHyperswap(cg.getCGroupName());
		} else {
			result = hwClient.queryConsistencyGroupMirror(cg.getCGroupName());
		}
		if(result.isSuccessful()){
			XIVMirror[] mirrorList = result.getMirrorList();

			// A missing list, or one whose first entry is null, holds no usable mirror.
			if(mirrorList == null || (mirrorList != null && mirrorList[0] == null)){
				mirrorList = null;
			}

			if(mirrorList != null){
				for(XIVMirror m : mirrorList){
					if(m == null){
						continue;
					}
					if(target_name.equals(m.getTargetName())){
						queriedMirror = m;
					}
				}
			}

		}
		// If the query for the current mode gives no match, the other kind of query is tried. A
		// failed first query falls through to here silently, but a failed second query throws.
		if(queriedMirror == null){
			// No matching mirror was found; retry with the other kind of
			// consistency group query (mirror vs. hyperswap).

			if(!isInHyperswapMode()) {
				result = hwClient.queryConsistencyGroupHyperswap(cg.getCGroupName());
			} else {
				result = hwClient.queryConsistencyGroupMirror(cg.getCGroupName());
			}
			if(result.isSuccessful()){
				XIVMirror[] mirrorList = result.getMirrorList();

				// A successful fallback with no list yields null rather than an exception.
				if(mirrorList == null){
					Log.exit(this, METHOD, mirrorList);
					return null;
				}

				queriedMirror = null;
				for(XIVMirror m : mirrorList){
					if(m == null){
						continue;
					}
					if(target_name.equals(m.getTargetName())){
						queriedMirror = m;
					}
				}

				Log.exit(this, METHOD, queriedMirror);
				return queriedMirror;
			}else{
				Log.exit(this, METHOD, "query failed: "+result.toString());
				throw new ControlException(result.getMsgKey(), result.getInserts());
			}
		}

		Log.exit(this, METHOD, queriedMirror);
		return queriedMirror;
	}

	/**
	 * For the secondary box, get the mirror status of the given pair's volume.
	 * @throws ControlException 
	 */
	public XIVMirror getSecondaryMirrorStatus(PairExtended pEx) throws ControlException{
		final String METHOD = "getSecondaryMirrorStatus";

		IXIVHardwareClient hwClient = getSecondaryHWClient();
		if(hwClient == null){
			Log.exit(this, METHOD, "Client is null, may not be started yet");
			throw new ControlException("IWNH1750E",new String[]{getSecondaryBoxName()});
		}

		// Queried from the secondary box, so the volume is the target when the sequence is normal
		// and the source when it is reversed.
		String volume_name = getSequenceDirection() ? pEx.getTargetNickname() : pEx.getSourceNickname();

		XIVQueryMirrorResult result;
		if(isInHyperswapMode()) {
			result = hwClient.queryVolumeHyperswap(volume_name);
		} else {
			result = hwClient.queryVolumeMirror(volume_name);
		}
		if(!result.isSuccessful()){
			Log.exit(this, METHOD, "query failed: "+result);
			throw new ControlException(result.getMsgKey(), result.getInserts());
		}

		XIVMirror queriedMirror = null;
		// Seen from the secondary, the matching mirror points back at the primary box.
		String target_name = getPrimaryBoxName();
		XIVMirror[] mirrorList = result.getMirrorList();
		if(mirrorList != null && mirrorList[0] != null){
			for(XIVMirror m : mirrorList){
				if(m != null && target_name.equals(m.getTargetName())){
					queriedMirror = m;
				}
			}
		}else{
			queriedMirror = null;
		}

		Log.exit(this, METHOD, queriedMirror);
		return queriedMirror;
	}


    /**     
     * This method is primarily responsible for the following tasks:
     * 1. Make sure the consistency group is still as expected
     * 2. Look at pairs in the session to determine if they are out of sync
     *
     * Unlike other drivers, this method may have to handle more than one box, and issue commands
     * to multiple hardware clients.
     */ 
    @Override
    public void stateCheck(){
    	String METHOD = "stateCheck";
    	Log.entry(this, METHOD);

    	StateMgr sm = getStateMgr();
    	if(sm == null){
    		Log.exit(this, METHOD, "StateMgr not found, session may still be initializing");
    		return;
    	}

    	// Check whether mirroring has been created. If not, return.
    	boolean direction = getSequenceDirection();
    	// The primary side follows the sequence direction.
    	boolean isPrimary = direction; 
    	if(!isMirrorCreated(isPrimary)){
    		Log.exit(this, METHOD, "Mirroring is not active. Exiting statecheck");
    		return;
    	}

    	// For both primary and secondary, update the CG in the driver
    	try {
    		updatePrimaryConsistencyGroup();
		} catch (ControlException ce) {
			Log.exception(this, METHOD+" (primary)", ce);
		}
    	
    	try {
        	updateSecondaryConsistencyGroup();
		} catch (ControlException ce) {
			Log.exception(this, METHOD+" (secondary)", ce);
		}
    	
    	// Membership must be checked before reading the pairs, because it can change which pairs
    	// are in the consistency group.
    	checkConsistencyGroupMembership();

    	// Get list of pairs (again) in case membership was changed above
    	Collection<PairExtended> pairsInDriver = getPairsInDriver();

    	// Call method to validate the CG mirror status
    	checkConsistencyGroupMirrorStatus();

    	// Call method to validate volume mirrors.
    	checkVolumeMirrorStatus(PairCollections.getPairsNotInCG(pairsInDriver));

    	Log.exit(this, METHOD);
    }

	@Override
	public StateMgr getStateMgr() {
		return StateMgr.getStateMgr(getSessionName());
	}
	
	/**
	 * 
	 * @return true if the session is in defined state
	 */
	protected boolean isSessionDefined(StateMgr sm) {
		return ("Defined".equals(sm.getState()));
	}



    /**
     * Refreshes each driver pair's in-hardware consistency group flag from a volume query of the
     * primary consistency group, then writes the pairs.
     */
    protected void checkConsistencyGroupMembership() {

        final String METHOD = "checkConsistencyGroupMembership";

        Log.entry(this, METHOD);

        // Get the hardware client that connected to the XIV system
        //
        final IXIVHardwareClient hwClient = getPrimaryHWClient();
        // Each early exit leaves every pair's consistency group flag at its previous value.
        if (hwClient == null) {
            Log.exit(this, METHOD,
                    "Unable to find the hardware client. May still be starting up");
            return;
        }

        final XIVConsistencyGroup primaryCG = getPrimaryConsistencyGroup();
        if (primaryCG == null) {
            Log.exit(this, METHOD,
                    "It appears that the consistency group doesn't exist internally?");
            return;
        }

        // Get the query results for all the volumes in the consistency group
        //
        final XIVQueryVolumeResult queryResult = hwClient
                .queryVolumes(getPrimaryConsistencyGroup());
        if (!queryResult.isSuccessful()) {
            Log.exit(this, METHOD, "Failed the volume query result: "
                    + queryResult);
            return;
        }

        // Check each pair state in the driver to see if the pair is still in
        // the consistency group
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final boolean direction = getSequenceDirection();
        for (final PairExtended pEx : pairsInDriver) {

            final String pairTrace = pEx.getSourceID() + " ("
                    + pEx.getSourceNickname() + ")" + (direction ? " -> " : " <- ")
                    + pEx.getTargetID() + " (" + pEx.getTargetNickname() + ")";

            // The query ran against the primary consistency group. The volume checked is therefore
            // the one on the primary side: the source when direction is true, the target when it
            // is reversed.
            final String volumeID = direction ? pEx.getSourceID() : pEx
                    .getTargetID();

            // The query result only contains volume entries per the filtering
            // above
            // so only check if the queryResult is null for the volume id for
            // the pair
            //
            if (queryResult.getVolumeByElementID(volumeID) != null) {

                // The new flag is set only when membership changed. Unchanged pairs are still
                // passed to updatePairsInDB below.
                if (!pEx.getIsInHWConsistencyGroup()) {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is now in the consistency group");

                    pEx.setNewIsInHWConsistencyGroup(true);
                } else {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is already in the consistency group");
                }
            } else {

                if (pEx.getIsInHWConsistencyGroup()) {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is no longer in the consistency group");

                    pEx.setNewIsInHWConsistencyGroup(false);
                } else {

                    Log.debug(this, METHOD, "Pair " + pairTrace
                            + " is already not in the consistency group");
                }
            }
        }

        // Update any pair states that were changed
        //
        updatePairsInDB(pairsInDriver);

        // Done
        //
        Log.exit(this, METHOD);
    }

    /**
     * Only pairs currently flagged as in the hardware consistency group are checked.
     */
    protected void checkConsistencyGroupMirrorStatus() {

        // Run a mirror status based off the pairs in consistency group in
        // order
        // to check both the primary and secondary mirror status
        //
        new CGMirrorStateCheck(this, PairCollections
                .getPairsInCG(getPairsInDriver())).runCheck();
    }

    /**
     * 
     * @param pairs
     */
    protected void checkVolumeMirrorStatus(final Collection<PairExtended> pairs) {

        // Check if there are pairs
        //
        if ((pairs == null) || (pairs.isEmpty())) {
            // A null or empty collection sends no hardware query.
            return;
        }

        // Each pair is queried on its own, using the pair's direction rather than the sequence
        // direction. The relationship is looked up by the pair itself and handed as-is to the
        // check.
        for (final PairExtended pEx : pairs) {

            // Debug
            //
            Log.debug(this, "checkVolumeMirrorStatus", "Querying for pair "
                    + pEx.getSourceNickname() + (pEx.getDirection() ? "->" : "<-")
                    + pEx.getTargetNickname());

            // Now get the continuous relationship between the two volumes to
            // see if we are failed over or reversed for a pair
            //
            final XIVContinuousRelationship relationship = hwQueryPairsByDirection(
                    Collections.singleton(pEx), pEx.getDirection()).get(pEx);

            // Run the volume mirror status check
            //
            new VolumeMirrorStateCheck(this, relationship, pEx).runCheck();
        }
    }

    /**
     * 
     * @param result
     * @return true if the snapshot deletion succeeded or failed for an
     *         accepted reason
     */
    protected boolean isDeleteSnapshotResultSuccessful(final CommandResult result) {

        String returnCode = null;

        if (!result.isSuccessful()) {

            // On failure the return code is the second insert of the first result. On success
            // returnCode stays null, and the constant-first equalsIgnoreCase calls below simply
            // return false for it.
            returnCode = result.getTheResults()[0].getInserts()[1];
        }

        // Success, or one of these three return codes compared case-insensitively, counts as an
        // accepted deletion.
        return (result.isSuccessful()
                || "VOLUME_BAD_NAME".equalsIgnoreCase(returnCode)
                || "SNAPSHOT_IS_PART_OF_SNAPSHOT_GROUP"
                .equalsIgnoreCase(returnCode) || "SNAPSHOT_IS_INTERNAL"
                .equalsIgnoreCase(returnCode));
    }

    /**
     * 
     * @return true if the hyperswap option is configured for a sequence
     */
    protected boolean isHyperswapOptionEnabled(String sequenceName) {

        final StateMgr sm = getStateMgr();

        if (sm != null) {

            // Retrieve the hyperswap options defined within the copyRules
            //
            final CopyRules rules = sm.getCopyRules();
            // The entry under "XIVHYPERSWAP" is cast, so anything stored under that key must be an
            // XIVHyperSwapOptions.
            final XIVHyperSwapOptions hswapOption = (XIVHyperSwapOptions) rules.options
                    .get("XIVHYPERSWAP");

            // Check if hyperswap option is enabled for the current sequence
            //
            if (hswapOption != null) {
                // A named option matches the sequence case-insensitively, and a mismatch gives
                // false. An option with no sequence name, or a null sequenceName argument, applies
                // to any sequence and returns its managed flag.
                if (hswapOption.getSequenceName() != null
                        && sequenceName != null
                        && sequenceName.equalsIgnoreCase(hswapOption
                                .getSequenceName())) {
                    return hswapOption.isHyperSwapManaged();
                } else if (hswapOption.getSequenceName() != null
                        && sequenceName != null
                        && !sequenceName.equalsIgnoreCase(hswapOption
                                .getSequenceName())) {
                    return false;
                } else {
                    return hswapOption.isHyperSwapManaged();
                }
            }

        }

        // No state manager or no stored option means hyperswap is not enabled.
        return false;
    }

    /**
     * 
     * @return true if hyperswap mode is on
     */
    public boolean isInHyperswapMode() {

        // This is true only when the state manager reports the hyperswap config loaded for this
        // sequence. A missing state manager gives false.
        final StateMgr sm = getStateMgr();

        if (sm != null) {

            if (sm.hasHyperswapConfigBeenLoaded(sequenceName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * 
     * @return true if hyperswap mode is off
     */
    public boolean isHyperswapModeTurnedOff() {

        // This is true when the sequence state is off or not loaded. A missing state manager gives
        // false.
        final StateMgr sm = getStateMgr();

        if (sm != null) {

            if (sm.isIOSStateOffOrNotLoaded(sequenceName)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Makes the hyperswap command available if the sequence is currently
     * disabled or capable. Intended for use when the pairs are prepared.
     */
    protected void enableHyperswapCmd() {

        // This is a compare-and-set: HS_Cmd_Available is applied only while the state is
        // HS_Disabled or HS_Capable, and any other state, such as TurnedOff, is left alone.
        getStateMgr().compareAndSetIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Cmd_Available,
                SequenceInfo.IOSLoadState.HS_Disabled,
                SequenceInfo.IOSLoadState.HS_Capable);

    }

    /**
     * disables the Hyperswap monitoring if its currently enabled. This would be
     * to handle the case when the monitoring has not yet been disabled prior to
     * initiating a swap, which can occur when the swap is issued through the
     * hardware and not thru the gui. this is to reset the hyperswap monitoring
     * to a disable state from a enabled state
     * 
     */
    protected void disableHyperswapMode() {

        // This sets HS_Disabled from any current state, not only from an enabled one.
        getStateMgr().setIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Disabled);

    }

    /**
     * Marks the hyperswap state of the sequence as turned off.
     */
    protected void turnOffHyperswapMode() {

        getStateMgr().setIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.TurnedOff);

    }

    /**
     * Marks the sequence as hyperswap capable if it is currently disabled or
     * has the hyperswap command available.
     */
    protected void turnOnHyperswapCapable() {

        // This is the counterpart of enableHyperswapCmd. Both accept HS_Disabled, and each moves
        // the sequence away from the other's target state.
        getStateMgr().compareAndSetIOSStateForSequence(sequenceName,
                SequenceInfo.IOSLoadState.HS_Capable,
                SequenceInfo.IOSLoadState.HS_Disabled,
                SequenceInfo.IOSLoadState.HS_Cmd_Available);
    }

    /**
     * 
     * @param managed
     */
    public void updateHyperswapManagedOption(boolean managed) {

        Log.entry(this, "setHyperswapManagedOption", managed);

        XIVHyperSwapOptions newOption = null;

        // true resets the sequence to HS_Disabled rather than capable; capability is granted later
        // by the mirror events. false marks it TurnedOff.
        if (managed) {

            // reset the hyperswap state to disabled
            //
            disableHyperswapMode();

            // Push new hyperswap option into the session so stored for
            // restarts and hyperswap error is enable
            //
            newOption = new XIVHyperSwapOptions(sequenceName, true);

        } else {

            // mark the hyperswap state as turned off
            //
            turnOffHyperswapMode();

            // if we currently have the option as to be enabled then set it
            // false,
            // but if the option is not set in the copyRules then there is no
            // need to find and
            // place in the copyRules an option ot to be enabled.
            // this is to handle the case where a user removes the option
            //
            if (isHyperswapOptionEnabled(getSequenceName())) {

                // Push new hyperswap option into the session so stored for
                // restarts and hyperswap as turned off
                //
                newOption = new XIVHyperSwapOptions(sequenceName);
            }
        }

        // push the new option only if its been created
        //
        final StateMgr sm = getStateMgr();

        // On the false path, a managed-false option is stored only when an enabled option
        // currently applies to this sequence. If the user removed the option, copyRules stays
        // without it.
        if (sm != null && newOption != null) {

            final CopyRules rules = sm.getCopyRules();

            // The option sits under one fixed key, so storing it for this sequence replaces any
            // option stored for another sequence.
            rules.options.put("XIVHYPERSWAP", newOption);
        }

    }

    public CommandResult convertHyperSwapMode(boolean enable) {

        final String METHOD = "convertHyperSwapMode";
        Log.entry(this, METHOD, enable);

        // Obtain a reference to the primary hardware client and the current
        // consistency group
        //
        final IXIVHardwareClient primaryClient = getPrimaryHWClient();
        final XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        // When no command is sent, this default result is returned unchanged. That happens with no
        // consistency group, enabling while not turned off, or disabling while not in hyperswap
        // mode.
        CommandResult hwResult = new CommandResult();

        // Is there a primary consistency group defined
        //
        if (primaryGroup != null) {

            // Are we enabling the hyperswap failover to allow swaps or are we
            // going to convert to just a straight mirror
            //
            if (enable) {

                // Is the hyperswap mode turned off to allow enabling
                //
                if (isHyperswapModeTurnedOff()) {

                    // Set the return result to be the result of converting
                    //
                    hwResult = primaryClient
                            .convertConsistencyGroupMirrorToHyperswap(primaryGroup
                                    .getCGroupName());

                    // Only after a successful conversion are the consistency group pairs forced to
                    // Preparing with a cleared pending state. The mirror state checks move them on
                    // later.
                    if (hwResult.isSuccessful()) {

                        // Force all pairs to Preparing state until
                        // checkVolumeMirrorState kicks back in
                        //
                        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
                        final Collection<PairExtended> pairsInCG = PairCollections
                                .getPairsInCG(pairsInDriver);

                        for (final PairExtended pEx : pairsInCG) {

                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("");
                        }

                        // Force an update
                        //
                        updatePairsInDB(pairsInCG);
                    }
                }

            } else // otherwise, we are going to convert to just a straight
            // mirror and remove any failover logic
            {

                // Is the hyperswap mode enabled
                //
                if (isInHyperswapMode()) {

                    // Set the return result to be the result of converting from
                    // hyperswap
                    //
                    hwResult = primaryClient
                            .convertConsistencyGroupHyperswapToMirror(primaryGroup
                                    .getCGroupName());
                }
            }
        }

        // Done. Return the final result
        //
        Log.exit(this, METHOD);

        return hwResult;
    }

    /**
     * 
     * @param cmdDate
     * @return the result of the swap command
     */
    public CmdResult processSwapCmd(final Date cmdDate) {
        final String METHOD = "processSwap";
        Log.entry(this, METHOD, sessionName + ":" + sequenceName);

        // Do the pairs exist
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final Collection<PairExtended> pairsInCG = PairCollections
                .getPairsInCG(pairsInDriver);

        // Send the request to the primary hardware client
        //
        final IXIVHardwareClient primaryClient = getPrimaryHWClient();
        // The primary consistency group must exist; its name is read without a null check.
        final XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        // requires the CG name not just the alias
        final String primaryCGName = primaryGroup.getCGroupName();
        // The direction is captured before the swap. On success each pair gets the inverse, and
        // the switch event below is also chosen from this value.
        final boolean direction = getSequenceDirection();

        CommandResult swapResult;

        // If we have an MTC during failover do a GM master deactivation as we
        // will swap back after failover complete and the cg's will form a new
        // GM master/slave relationship.
        // otherwise if its a normal H/A setup, just issue a hyperswap switch
        if (isMTRules() && gmMasterRelationshipExists()) {
            deactivateGMMaster(cmdDate);
            swapResult = primaryClient
                    .switchConsistencyGroupMultisiteRoles(primaryCGName);

        } else {
            swapResult = primaryClient
                    .switchConsistencyGroupHyperswapRole(primaryCGName);
        }

        // Go through the pairs and set the status
        //
        for (final PairExtended pEx : pairsInCG) {
            // Success flips every pair's direction with an informational message. Failure records
            // the hardware return code on each pair.
            if (swapResult.isSuccessful()) {

                pEx.setNewMsgID("IWNR2038I", cmdDate);
                pEx.setNewDirection(!direction);
            } else {

                PairCollections.setHardwareErrorMessageOnPair(pEx, swapResult
                        .getStringReturnCode(), cmdDate);
            }
        }

        // On failure, inspect the mirrors to decide the pair states
        if (!swapResult.isSuccessful()) {
            // The swap failed, so the pair states are taken from the current roles of both
            // mirrors. Master/Slave means nothing moved. Master/Master means the primary is active
            // while the secondary is left swapped. Slave/Master means the roles reversed anyway.
            // If either mirror is null, the pairs keep only the error message.
            XIVMirror primaryMirror;
            XIVMirror secondaryMirror;

            try {
                // compare the state of the mirrors before forcing any states
                // update
                primaryMirror = this.getPrimaryCGMirrorStatus();
                secondaryMirror = this.getSecondaryCGMirrorStatus();

            } catch (final ControlException cex) {

                Log
                        .debug(this, METHOD,
                                "Either the primary or secondary mirror does not exist.");
                Log.exception(this, METHOD, cex);

                // A failed mirror query also returns before updatePairsInDB, so the pair messages
                // set above stay unwritten here as well.
                return swapResult;
            }

            // if one of the mirrors still does not yet exist then leave the
            // state not changed
            //
            if (primaryMirror == null || secondaryMirror == null) {
                // do nothing with the pairs as we do not have a mirror
            }

            // Check mirror states that resulted from a failed to swap operation
            // and set the pairs states accordingly
            //

            else if (XIVMirrorRole.Master == primaryMirror.getCurrentRole()
                    && XIVMirrorRole.Slave == secondaryMirror.getCurrentRole()) {

                // the mirror is still prepared, we don't want to change the
                // pairs to suspended
                if (isMirrorPrepared(primaryMirror)) {
                    Log.trace(this, METHOD,
                            "swap failed to do anything to the cg");
                    // This early return skips the updatePairsInDB call at the end, so the per-pair
                    // success or error messages set in the loop above are not written by this
                    // method when the primary mirror is still Master over Slave and prepared.
                    return swapResult;

                } else { // not prepared

                    // The mirror is no longer prepared but the roles did not move, so every pair
                    // is suspended and stops shadowing.
                    for (final PairExtended pEx : pairsInCG) {

                        // Mark any pairs that are not failed over as suspended
                        // so
                        // nothing will attempt to access the storage
                        //
                        pEx.setNewState("Suspended");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);

                    }

                }
            }

            // failed to reverse/failover
            // the secondary mirror rule has been left in swapped while the
            // primary has been changed back to active, its possible we are no
            // longer ready for failover.
            // process needs going from failed over to normal operation.
            // both mirror rules are now in master state. this would be the case
            // during failback.
            // we need to disable the hyperswap status, and put the pairs at
            // target available
            //
            else if (XIVMirrorRole.Master == primaryMirror.getCurrentRole()
                    && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {

                // the user may not have turned off the hyperswap details in
                // the process owner, we don't want it firing.
                disableHyperswapMode();

                // Pairs already target-available or defined are left as they are. The others
                // become Target Available and stop shadowing.
                for (final PairExtended pEx : pairsInCG) {

                    // Mark any pairs that are failed have to target avail.
                    // because we failed to swap or reverse and still have an
                    // active primary being C & H
                    //
                    if (!isPairTargetAvailableOrDefined(pEx)) {
                        pEx.setNewState("Target Available");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);
                    }
                }

            }

            // secondary has become the master mirror, meaning we were
            // H1H2(direction =1) and now we probably are H2H1(direction=0)
            // secondarymirror: master
            // primary mirror: slave
            else if (XIVMirrorRole.Master == secondaryMirror.getCurrentRole()
                    && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()) {

                // The roles reversed even though the command failed, so every pair's direction is
                // flipped below whatever its state. A prepared secondary leaves the pair states as
                // they were.
                if (isMirrorPrepared(secondaryMirror)) {
                    // still prepared, leave the pair states as they are

                } else {
                    // if the secondaries was either prep pending or in suspend
                    // state make sure the
                    // thapi states at the very least have the same state

                    // reset the hyperswap state as we are mirror degraded
                    disableHyperswapMode();

                    // either init or suspended, stay prepared off
                    if (isMirrorInitializing(secondaryMirror)) {
                        for (final PairExtended pEx : pairsInCG) {

                            // during a prep pending state, the primary has
                            // probly transitioned to a slave
                            pEx.setNewState("Preparing");
                            pEx.setNewPendingState("");
                            pEx.setNewIsShadowing(true);
                            pEx.setNewDirection(!direction);
                        }
                    } else {
                        for (final PairExtended pEx : pairsInCG) {

                            // during a suspended state, the secondary
                            // probably has transitioned to a master aswell
                            pEx.setNewState("Suspended");
                            pEx.setNewPendingState("");
                            pEx.setNewIsShadowing(false);
                            pEx.setNewDirection(!direction);
                        }
                    }
                }

                // handle the cmdResult generated events during a swap loop
                StateChangeEvent switchEvent = null;
                // The event name comes from the direction captured before the swap. true (H1 to
                // H2) produces "Switch to H2H1", false produces "Switch to H1H2".
                if (direction) {
                    switchEvent = new StateChangeEvent("Switch to H2H1", true);
                } else
                    switchEvent = new StateChangeEvent("Switch to H1H2", true);

                // Process the state change event from our command
                //
                getStateMgr().processEvent(switchEvent);

            }
        }
        updatePairsInDB(pairsInCG);

        // Done. Return the result
        //
        return swapResult;
    }

    /**
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConsistencyGroupSwapEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConsistencyGroupSwapEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // Retrieve the primaryMirror and find states that match up to what the
        // event is telling us
        //
        final Collection<PairExtended> pairsInDriver = getPairsInDriver();
        final Collection<PairExtended> pairsInCG = PairCollections
                .getPairsInCG(pairsInDriver);
        final Date timestamp = new Date();
        final boolean direction = getSequenceDirection();
        boolean swapOccurred = false;

        // Only a FAILOVER event counts as a swap and flips pair directions. A null event is
        // handled as a non-swap.
        if (xivEvent != null
                && xivEvent.getConsistencyGroupEventType() == XIVConsistencyGroupEvent.EventType.FAILOVER) {
            swapOccurred = true;
        }

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;
        XIVMirror secondaryMirror = null;

        // Retrieve the mirror states on both primary and secondary
        //
        try {

            // A failed primary query is tolerated and leaves primaryMirror null, which the role
            // checks below treat as "primary unknown". A failed secondary query returns null
            // before any pair is written.
            primaryMirror = this.getPrimaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log.debug(this, METHOD, "Failed to get the primary status");
            Log.exception(this, METHOD, cex);
        }

        try {

            secondaryMirror = this.getSecondaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log.debug(this, METHOD, "Failed to get the secondary status");
            Log.exception(this, METHOD, cex);

            return null;

        }

        // Both mirrors Master, or an unknown primary with a Master secondary, is treated as failed
        // over to the target. If neither this branch nor the Slave/Master one matches, sce stays
        // null and the pairs are still written unchanged.
        if ((primaryMirror != null && XIVMirrorRole.Master == primaryMirror
                .getCurrentRole() && XIVMirrorRole.Master == secondaryMirror
                .getCurrentRole())
                || (primaryMirror == null && XIVMirrorRole.Master == secondaryMirror
                        .getCurrentRole())) {

            // Check if the consistency group is fully failed over. if all pairs
            // within consistencygroup is failed over then we will
            // generate a state change event for the sequence.
            //

            for (final PairExtended pEx : pairsInCG) {
                // Null entries in the pair collection are skipped rather than failing the loop.
                if (pEx == null) {
                    continue;
                }

                if (!isPairTargetAvailableOrDefined(pEx)) {
                    pEx.setNewState("Target Available");
                    pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    // Only pairs that actually change to Target Available get the message and, on
                    // a swap, the flipped direction. Pairs already target-available or defined
                    // keep their direction.
                    pEx.setNewMsgID("IWNR2746E", timestamp);

                    if (swapOccurred) {
                        pEx.setNewDirection(!direction);
                    }
                }
            }

            // Without a FAILOVER event, the sequence-wide event is raised only when every driver
            // pair is in the consistency group. The name has no space before the state: a sequence
            // named "S1" gives "ALL S1Target Available".
            if (!swapOccurred)

            {

                // check if all pairs are in consistencygroup to force update
                // of the sequence.
                // not really necessary but make sure pairsIncg are the same as
                // pairsIndriver
                if (pairsInDriver.size() == pairsInCG.size()) {
                    String state = "Target Available";
                    sce = new StateChangeEvent("ALL " + this.getSequenceName()
                            + state);
                }

            } else // update the hyperswap management enabled
            {
                // Retrieve the new state change event
                //
                sce = new StateChangeEvent("hyperswap event", true);

                // turn off the reversed/failover cmd
                disableHyperswapMode();
            }

        }
        else if (primaryMirror != null
                && XIVMirrorRole.Slave == primaryMirror.getCurrentRole()
                && XIVMirrorRole.Master == secondaryMirror.getCurrentRole()) {

            // if the secondary is on a prepared state, treat the logic such as
            // in short order, this prepared pending state may be replaced with
            // a
            // prep state.
            // no need to go to a prepared pending, or disable hyperswapmode for
            // such a short
            // time, we can still monitor needed.

            String newState = "";
            boolean isShadowing = true;

            // A prepared secondary keeps the pairs Prepared and shadowing, and hyperswap mode is
            // not disabled for this short state.
            if (isMirrorPrepared(secondaryMirror)) {

                for (final PairExtended pEx : pairsInCG) {

                    pEx.setNewState("Prepared");
                    pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(true);
                    pEx.setNewDirection(!direction);
                    pEx.setNewMsgID("IWNR2746E", timestamp);

                }

            } else {
                // Hyperswap mode is disabled only if it was on, before the pairs drop to Preparing
                // or Suspended.
                if (isInHyperswapMode()) {
                    // we probably were in a hyperswap capable mode and now
                    // primary
                    // transitioned to suspended
                    // we aren't exactly sure it was officially in H just
                    // consistent
                    // but its safe to remove the need for cmd that we may have
                    // been
                    // implying.
                    disableHyperswapMode();
                }

                if (isMirrorInitializing(secondaryMirror)) {
                    for (final PairExtended pEx : pairsInCG) {

                        // during a prep pending state, the primary has probly
                        // transitioned
                        // to a slave can no longer send IO's from the host.
                        // well atleast from the source server.
                        pEx.setNewState("Preparing");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(true);
                        pEx.setNewDirection(!direction);
                        pEx.setNewMsgID("IWNR2746E", timestamp);

                    }
                } else {

                    for (final PairExtended pEx : pairsInCG) {

                        // during a suspended state, the secondary probably has
                        // transitioned to a master aswell
                        // we can no longer send IO's from host and what we see
                        // on a lpar now fronted by a dde is through the dde
                        // seviced
                        // from the target volume at the source server.
                        pEx.setNewState("Suspended");
                        pEx.setNewPendingState("");
                        pEx.setNewIsShadowing(false);
                        pEx.setNewDirection(!direction);
                        pEx.setNewMsgID("IWNR2746E", timestamp);

                    }
                }

            }

            StateChangeEvent switchEvent = null;
            // As in processSwapCmd, a true direction before the change yields "Switch to H2H1".
            if (direction) {
                switchEvent = new StateChangeEvent("Switch to H2H1", true);
            } else
                switchEvent = new StateChangeEvent("Switch to H1H2", true);

            sce = switchEvent;

        }

        // Update the database
        //
        updatePairsInDB(pairsInCG);

        Log.exit(this, METHOD, sce);

        // Return the state change event to process
        //
        return sce;
    }

    /**
     * 
     * @param mirror
     * @return true if the mirror is initializing, active and connected
     */
    protected boolean isMirrorInitializing(XIVMirror mirror) {

        // All three conditions must hold. An initializing mirror that is inactive or disconnected
        // falls into the callers' else branches and the pairs become Suspended.
        return (mirror.getSyncState() == XIVSyncState.Initializing)
                && mirror.isActive() && mirror.isConnected();
    }

    /**
     * verifies if in the state its capable of allowing swapping of primary and
     * secondary roles
     * 
     * @param secondaryMirror
     * @return true if a hyperswap failover is possible
     */
    public boolean isHAFailoverCapable(final XIVMirror secondaryMirror) {

        final String METHOD = "isHAFailoverCapable";

        Log.entry(this, METHOD);

        // The secondary must have hyperswap enabled, the sequence's hyperswap config must be
        // loaded, and the failover status must be Active. Any one failing gives false.
        if (secondaryMirror.isHyperswapEnabled() && isInHyperswapMode()
                && XIVFailoverStatus.Active == secondaryMirror
                        .getFailoverStatus()) {

            Log.exit(this, "isHAFailoverCapable", "true");
            return true;
        }

        Log.exit(this, "isHAFailoverCapable", "false");
        return false;
    }

    /**
     * 
     * @param timeInMS
     * @throws InterruptedException
     */
    protected void sleep(final long timeInMS) throws InterruptedException {
        // Zero and negative times return at once. Thread.sleep rejects negative values with
        // IllegalArgumentException.
        if (timeInMS > 0) {
            Thread.sleep(timeInMS);
        }
    }

    /**
     * This setups up a mirror only the CG for mirroring and uncheckes the
     * hyperswap ready capability
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConvertToMirrorEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConvertToMirrorEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // The option is turned off before the mirror query, so the sequence stays TurnedOff even
        // when the query fails and null is returned.
        this.updateHyperswapManagedOption(false);

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;

        // Retrieve the mirror state on the primary
        //
        try {

            primaryMirror = this.getPrimaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log
                    .debug(this, METHOD,
                            "Either the primary or secondary mirror does not exist.");
            Log.exception(this, METHOD, cex);

            return null;
        }

        // Only a prepared primary changes the pairs here. Any other sync state returns null and
        // leaves the pairs untouched.
        Log.debug(this, METHOD, "Current sync state is: "
                + primaryMirror.getSyncState());

        // Update all pairs to the correct state dependent on the primary sync
        // state
        //
        if (isMirrorPrepared(primaryMirror)) {

            sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I",
                    new String[0]), "", true, true);
        }

        // Return the state change event to process
        //
        Log.exit(this, METHOD, sce);

        return sce;
    }

    /**
     * Marks the hyperswap option as managed and updates the pair states from
     * the primary mirror sync state.
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleConvertToHAStartEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        final String METHOD = "handleConvertToHAStartEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // The option update runs first, so the sequence is HS_Disabled before the mirror query; a
        // failed query still leaves it that way and returns null. The failover command below then
        // moves it from HS_Disabled to HS_Cmd_Available.
        this.updateHyperswapManagedOption(true);

        // Get the mirror information and gather the status
        //
        XIVMirror primaryMirror = null;
        XIVMirror secondaryMirror = null;

        // Retrieve the mirror states on both primary and secondary
        //
        try {

            primaryMirror = this.getPrimaryCGMirrorStatus();

            secondaryMirror = this.getSecondaryCGMirrorStatus();

        } catch (final ControlException cex) {

            Log
                    .debug(this, METHOD,
                            "Either the primary or secondary mirror does not exist.");
            Log.exception(this, METHOD, cex);

            return null;
        }

        Log.debug(this, METHOD, "Current sync state is: "
                + primaryMirror.getSyncState());

        // Update all pairs to the correct state dependent on the primary sync
        // state
        //
        if (isMirrorPrepared(primaryMirror)) {

            sce = updateAllPairStatesInCG("Prepared", new CmdResult("IWNR2076I",
                    new String[0]), "", true, true);

            // The failover command is made available only when the pair update produced an event
            // and the secondary passes isHAFailoverCapable.
            if (sce != null) {
                // if prepared and hyperswap / site awareness enabled, lets
                // enable the reverse/Failover cmd for target side
                //
                if (isHAFailoverCapable(secondaryMirror)) {

                    this.enableHyperswapCmd();
                }
            }

        } else {

            sce = updateAllPairStatesInCG("Preparing", new CmdResult(
                    "IWNR2077I", new String[0]), "", false, true);
        }

        return sce;
    }

    /**
     * 
     * @param xivEvent
     * @return the state change event to process, or null
     */
    protected StateChangeEvent handleHyperswapEnabledEvent(
            final XIVConsistencyGroupEvent xivEvent) {
        // Nothing is queried or changed, and null is returned, unless the hyperswap configuration
        // is loaded for this sequence.
        final String METHOD = "handleHyperswapEnabledEvent";

        // Debug
        //
        Log.entry(this, METHOD, xivEvent);

        // Declare the returning state change event
        //
        StateChangeEvent sce = null;

        // If hyperswap mode is enabled and ready to be used then proceed with
        // state checks.
        //
        if (isInHyperswapMode()) {

            // Get the mirror information and gather the status
            //
            XIVMirror primaryMirror = null;
            XIVMirror secondaryMirror = null;

            // Retrieve the mirror states on both primary and secondary
            //
            try {

                primaryMirror = getPrimaryCGMirrorStatus();

                secondaryMirror = getSecondaryCGMirrorStatus();

            } catch (final ControlException cex) {

                Log
                        .debug(this, METHOD,
                                "Either the primary or secondary mirror does not exist.");
                Log.exception(this, METHOD, cex);

                return null;
            }

            Log.debug(this, METHOD, "Current sync state is: "
                    + primaryMirror.getSyncState());

            // Update all pairs to the correct state dependent on the primary
            // sync state
            //
            if (isMirrorPrepared(primaryMirror)) {

                sce = updateAllPairStatesInCG("Prepared", new CmdResult(
                        "IWNR2076I", new String[0]), "", true, true);

                // if prepared and hyperswap / site awareness enabled, lets
                // enable the reverse/Failover cmd for target side
                //
                if (isHAFailoverCapable(secondaryMirror)) {
                    // without a state change only mark the sequence as
                    // capable, otherwise make the failover command available
                    if (sce == null) {
                        turnOnHyperswapCapable();
                    } else {
                        enableHyperswapCmd();
                    }
                }
            }
        }

        return sce;
    }


	/**
     * Handler for the hyperswap disabled events
     * 
     * @param xivEvent the XIV consistency group event
     * @return StateChangeEvent null event
     */
	protected StateChangeEvent handleHyperswapDisabledEvent(XIVConsistencyGroupEvent xivEvent){
		String METHOD = "handleHyperswapEnabledEvent";
		Log.entry(this, "handleHyperswapEnabledEvent", xivEvent);
		
		// Outside hyperswap mode the event is ignored.
		if (isInHyperswapMode()){
			
			XIVMirror secondaryMirror=null;
			
			try{
				secondaryMirror= getSecondaryCGMirrorStatus();
				
				//if the mirror status can not be read, just return
			} catch (ControlException cex){
				Log.debug(this,"handleHyperswapEnabledEvent", "Either the primary or secondary mirror does not exist.");
				Log.exception(this, "handleHyperswapEnabledEvent", cex);
				// If the mirror status cannot be read, hyperswap mode is left unchanged.
				return null;
			}

			Log.debug(this,"handleHyperswapEnabledEvent", "Current sync state is: " + secondaryMirror.getFailoverStatus().toString());

			// Hyperswap is switched off only when the secondary mirror reports that it cannot fail
			// over.
			if (!isHAFailoverCapable(secondaryMirror)){
				//the mirror is not able to fail over, so hyperswap is turned off
				disableHyperswapMode();
				
			}
		}
		// This handler never produces a state change event.
		return null;
	}
	
	/**
	 * Remove pre-registered pairs that we do not want to keep in our new
	 * multisite configuration
	 * 
	 * @param flags command flags
	 * @param timestamp date in
	 * @return CmdResult the result of the command
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp)
			throws ControlException {
		String METHOD = "preterminate";
		Log.entry(this, METHOD);
		try {
			RMUtil.parseFormattedDate(timestamp);
			// Only multi-target rules carry multisite definitions to remove. Otherwise nothing is
			// done and an empty array, meaning success, is returned.
			if (getStateMgr().isMultiTargetRules()) {
				Collection<PairExtended> pairs = getPairsInDriver();
				XIVConsistencyGroup xivConsistencyGroup = getPrimaryConsistencyGroup();
				XIVConsistencyGroup xivSecondaryCG = getSecondaryConsistencyGroup();
	
				// We want to get rid of the multisite relationships on the
				// pairs
				// that have not been copied into a CG yet
				// Look for them
				checkCGNameChange(xivConsistencyGroup, xivSecondaryCG);
				// Multisite is removed from the volumes outside the group first, then from both
				// consistency groups.
				Collection<PairExtended> pairsNotInCG = PairCollections
						.getPairsNotInCG(pairs);
				if (!pairsNotInCG.isEmpty()) {
					deleteMultisiteVolumes(pairsNotInCG);
				} else {
					Log.debug(this, METHOD, "All pairs are in the consistency group");
				}
				deleteMultisiteConsistencyGroups(xivConsistencyGroup,
						xivSecondaryCG);
			}
		} catch (ControlException ce) {
			Log.exception(this, "preterminate", ce);
			// A ControlException from any step becomes a single CmdResult carrying its message ID
			// and inserts. Results of the individual delete commands are not passed back.
			CmdResult[] cmdResults = {new CmdResult(ce.getMessageID(),ce.getInserts())};
			return cmdResults;
		}
		return new CmdResult[0];
	}

	/**
	 * Set up multisite relationships for multitarget for start flash scenarios 
	 * and return pairs in a consistency group on the primary and secondary arrays
	 * 
	 * @param pairs - pairs defined in the driver
	 * @param timestamp - date
	 * @param standbyGMSeq - optional standby sequence
	 * @param primaryCG
	 * @param secondaryCG
	 * @return the results of the commands
	 * @throws ControlException 
	 */
	protected CmdResult[] setupMultisite(Collection<PairExtended> pairs,
			String timestamp, String standbyGMSeq, XIVConsistencyGroup primaryCG,
			XIVConsistencyGroup secondaryCG) throws ControlException {

		String METHOD = "setupMultisite";
		Log.entry(this, METHOD);

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		// Without a standby sequence nothing is defined, and an empty result array is returned.
		if (standbyGMSeq != null) {

			// The consistency group is defined as multisite before its loose volumes. A failure
			// here returns before any volume is touched.
			CmdResult cmdResult = defineMultisiteCG();
			if (!cmdResult.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to set up multisite");
				return new CmdResult[]{cmdResult};
			}
			//get the pairs that are not in a CG
			Collection<PairExtended> pairsNotInCG = PairCollections
					.getPairsNotInCG(pairs);
			//define multisite on the volumes not found in a CG
			CommandResult volResults = defineMultisiteVolumes(pairsNotInCG, cmdDate);
			if (!volResults.isSuccessful()) {
				Log.exit(this, METHOD, "Failed to set up multisite");
				return volResults.getTheResults();
			}
			//pass along to the STD the instance of this CG config
			Collection<DriverLocal> allDriversInBCSequence = Repository.driver
					.findDriversBySequence(standbyGMSeq, sessionName);
			// The loop returns on its first driver, so only the first driver found for the standby
			// sequence creates the standby mirror. With no drivers, control falls through to the
			// empty array.
			for (Iterator iterator = allDriversInBCSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driverBC = (DriverLocal) iterator.next();
				XIVGMDriver gmDriver = (XIVGMDriver) driverBC.getCgInfo();

				//set up the multisite standby mirror
				return gmDriver.createMultiSiteStandbyMirror(primaryCG,
						secondaryCG, timestamp);
			}
		}
		return new CmdResult[0];
	}

	/**
     * Issue a base command to define a consistency group as multisite
     * 
     * @return CommandResult with the results of the command
     */
    protected CommandResult defineMultisiteCG() {
    	String METHOD = "defineMultisiteCG";
        Log.entry(this,"defineMultisiteCG");
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
        CommandResult result = primaryClient.defineConsistencyGroupMultisite(primaryGroup.getCGroupName());
        
        // The return code is compared ignoring case here, while the per-volume check below uses an
        // exact match.
        if (!result.isSuccessful() && "MULTISITE_ALREADY_DEFINED".equalsIgnoreCase(result.getStringReturnCode())){
        	//if multisite is already defined this is not treated as an error,
        	//the result is turned into an information message
        	result.setMsgKey("IWNH1000I");
        }
        Log.exit(this,"defineMultisiteCG");
        return result;
    }

    /**
     * Instruct the base define multisite method to issue the define command
     * for defining the volumes of the pairs as multisite on the primary XIV
     * 
     * @param pairs the pairs to define
     * @param timestamp the command date
     * @return command results
     */
    protected CommandResult defineMultisiteVolumes(Collection<PairExtended> pairs, Date timestamp){
        String METHOD = "defineMultisite";
        Log.entry(this,"defineMultisite");
        
        // An empty collection returns a default CommandResult without contacting the hardware.
        if (pairs.isEmpty()) {
        	Log.exit(this, METHOD, "no pairs in CG");
        	return new CommandResult();
        }
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        // The direction flag selects which side of each pair is the source volume on the primary
        // system.
        boolean direction = getSequenceDirection();
        
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        
        //exec command
        CommandResult volResult = primaryClient.defineVolumesMultisite(sourceVolumes);

        boolean error = false;
        if (!volResult.isSuccessful()) {
        	//set error messages on any failed pairs
        	int i = 0;
        	for (PairExtended pEx : pairs) {

        		// The i-th per-volume result is read for the i-th pair, so getTheResults() must
        		// list volumes in the same order as the pairs are iterated here and in
        		// getVolumeNames.
        		CommandResult pairResult = volResult.getTheResults()[i];
        		if (!pairResult.isSuccessful()) {
        			if("MULTISITE_ALREADY_DEFINED".equals(pairResult.getStringReturnCode())){
        				pairResult.setMsgKey("IWNH1000I");
        			} else {
        				error = true;
        				Log.debug(this, "defineMultisite", "Pair w/ source " + (direction?pEx.getSourceNickname():pEx.getTargetNickname()) + " failed to register standby with: " + pairResult.getStringReturnCode());
        				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        			}
        		}

        		i++;
        	}
        	// When every failure was MULTISITE_ALREADY_DEFINED, the whole result gets the
        	// information key, so the caller does not report an error.
        	if (!error){
        		//all errors were those which are telling us that we tried to over configure, caller is not concerned
        		volResult.setMsgKey("IWNH1000I");
        	}
        }
        
        Log.exit(this,"defineMultisite");
        
        return volResult;
    }
    
    /**
     * Remove multisite definitions for consistency groups
     * 
     * @param primaryCG primary
     * @param secondaryCG secondary
     */
    protected void deleteMultisiteConsistencyGroups(
        XIVConsistencyGroup primaryCG, XIVConsistencyGroup secondaryCG) {        
        deleteMultisiteConsistencyGroup(primaryCG);
        deleteMultisiteConsistencyGroup(secondaryCG);
    }

    /**
     * Delete the multisite flag from the consistency group
     * 
     * @param xivConsistencyGroup CG
     * @return CommandResult the result of the command
     */
    protected CommandResult deleteMultisiteConsistencyGroup(XIVConsistencyGroup xivConsistencyGroup) {
        String METHOD = "deleteMultisiteConsistencyGroup";
        Log.entry(this,"deleteMultisiteConsistencyGroup");
        
        // A null group yields an IWNR2112E result rather than an exception, so
        // deleteMultisiteConsistencyGroups can pass a missing primary or secondary group.
        if (xivConsistencyGroup == null){
            CommandResult result = new CommandResult("IWNR2112E", new String[] {});
            Log.exit(this,"deleteMultisiteConsistencyGroup", result);
            return result;
        }
     
        IXIVHardwareClient client = getHWClient(xivConsistencyGroup);
        CommandResult result = client.deleteCGMultisite(xivConsistencyGroup.getCGroupName());
        if (!result.isSuccessful()) {
            // CONS_GROUP_IS_NOT_MULTISITE means the flag is already off, so the failed result is
            // returned as it is, without a retry.
            if ("CONS_GROUP_IS_NOT_MULTISITE".equals(result.getStringReturnCode())) {
                Log.debug(this, "deleteMultisiteConsistencyGroup", "multisite has already been removed from this CG");
            } else {
                Log.debug(this, "deleteMultisiteConsistencyGroup", "delete multite failed with return code " + result.getStringReturnCode());
                // Any failure other than CONS_GROUP_IS_NOT_MULTISITE is retried once with the
                // extra true argument, and that second result is the one returned.
                result = client.deleteCGMultisite(xivConsistencyGroup.getCGroupName(), true);
            }
        }
        
        Log.exit(this, "deleteMultisiteConsistencyGroup");        
        return result;
    }

    /**
     * Remove multisite from volumes
     * 
     * @param pairs Collection<PairExtended>
     * @return CommandResult the result of the delete on the secondary
     */
    protected CommandResult deleteMultisiteVolumes(Collection<PairExtended> pairs) {
        String METHOD = "deleteMultisiteVolumes";
        Log.entry(this,"deleteMultisiteVolumes");
        
        if (pairs == null || pairs.isEmpty()) {
        	Log.exit(this, METHOD);
        	return new CommandResult();
        }
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
       
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        // Target names use the opposite direction flag, which gives the volumes on the secondary
        // system.
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs,!direction);
        
        // issue the delete command on the storage server
        CommandResult result = primaryClient.deleteVolumesMultisite(sourceVolumes);

        Collection<String> volsToRetry = new ArrayList<String> ();
        if (!result.isSuccessful()) {
            
        	// go down a level and retry the failed volumes
        	CommandResult[] volResults = result.getTheResults();
        	int i = 0;
        	// Results are matched to volumes by position. VOLUME_IS_NOT_MULTISITE means the flag
        	// is already gone and is not retried. Every other failure is retried with the extra
        	// true argument.
        	for (String vol : sourceVolumes){

            	// we ignore success
                
                if (!volResults[i].isSuccessful()) {
                
                	// and we ignore failures for the "already done" scenario
                	if (!"VOLUME_IS_NOT_MULTISITE".equals(volResults[i].getStringReturnCode()))
                		volsToRetry.add(vol);
                }
                ++i;
        	}
          
        	if(!volsToRetry.isEmpty())
        		primaryClient.deleteVolumesMultisite(volsToRetry, true);
        }

        // The secondary side is handled after the primary. The value this method returns is this
        // first secondary result, not the outcome of either retry.
        result = secondaryClient.deleteVolumesMultisite(targetVolumes);
        
        if (!result.isSuccessful()) {
        	CommandResult[] volResults = result.getTheResults();
        	int i = 0;

        	// volsToRetry still holds the primary volumes from the pass above and must be emptied
        	// before the secondary volumes are collected.
        	volsToRetry.clear();
            
        	for (String vol : targetVolumes){
                // we ignore success
                
                if (!volResults[i].isSuccessful()) {
                
                	// and we ignore failures for the "already done" scenario
                	if (!"VOLUME_IS_NOT_MULTISITE".equals(volResults[i].getStringReturnCode()))
                		volsToRetry.add(vol);
                }
                ++i;
        	}
            
        	if(!volsToRetry.isEmpty())
        		secondaryClient.deleteVolumesMultisite(volsToRetry,true);
        }
        
        Log.exit(this, "deleteMultisiteVolumes");        

        return result;
	}
	
	public boolean isMirrorCreated(boolean isPrimary){
		String METHOD = "isMirrorCreated";
		Log.entry(this, METHOD, isPrimary);
		XIVMirror cgMirror = null;
		try{
			if(isPrimary)
			{
				cgMirror = getPrimaryCGMirrorStatus();
			}
			else
			{
				cgMirror = getSecondaryCGMirrorStatus();
			}
			if(cgMirror != null)
			{
				Log.exit(this, METHOD, true);
				return true;
			}
			Log.exit(this, METHOD, false);
			return false;
		}catch(ControlException e)
		{
			Log.exception(this, METHOD, e);
			//if we can not figure the status out, trace the error to the log and 
			//return false
			Log.exit(this, METHOD, "Unable to handle cg mirror status");
			// A ControlException while reading status counts as no mirror, so callers treat an
			// unreadable mirror as absent.
			return false;
		}
		
	}
	
	/**
	 * queries the driver for a related sequence name given a string that is a mode.
	 * 
	 * @param relatedJob
	 * @return the related sequence name
	 */
	protected String getRelatedSequence(String relatedJob){
		
		//get related sequence for this mode for the driver to get the pairs for that sequence
	    CopyRules rules = getStateMgr().getCopyRules();
	    // Callers check the returned sequence name for null before using it.
	    Sequence seq = rules.getSequence(sequenceName);
	    
	    return seq.getRelatedSequence(relatedJob); 
	  
	}

    /**
     * 
     * @return true if the MM relationship exists, false otherwise
     */
    protected boolean mmRelationshipExists(){
        return mmRelationshipExists(false);
    }

    /**
     * 
     * @param useRulesToValidate check the copy rules instead of the mirror
     * @return true if the MM relationship exists, false otherwise
     */
    protected boolean mmRelationshipExists(boolean useRulesToValidate) {
		// With useRulesToValidate set, the copy rules decide and no hardware query is made. The
		// relationship counts as existing unless the mode uses one leg only.
		if (useRulesToValidate) {
			return !getStateMgr().isModeOneLegOnly();
		}
		String mmSequence = getRelatedSequence("MM_RELATIONSHIP");    
		if (mmSequence != null) {

			Collection<DriverLocal> allDriversInABSequence = Repository.driver
					.findDriversBySequence(mmSequence, sessionName);
			for (Iterator iterator = allDriversInABSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driverAB = (DriverLocal) iterator.next();
				XIVMMDriver mmdriver = (XIVMMDriver) driverAB.getCgInfo();
				
				// a straight forward check to see if this mirror and the MM relationship exist
				if (mmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
    }

	/**
	 * perform a check to see if the GM master relationship exists
	 * @return true if yes - false is otherwise
	 */
    protected boolean gmMasterRelationshipExists() {
    	return gmMasterRelationshipExists(false);
    }

	/**
	 * perform a check to see if the GM master relationship exists
	 * @param useRulesToValidate check the copy rules instead of the mirror
	 * @return true if yes - false is otherwise
	 */
	protected boolean gmMasterRelationshipExists(boolean useRulesToValidate) {
		String gmSequence = null;
		if (useRulesToValidate) {
			return !getStateMgr().isModeOneLegOnly();
		}
		// Forward direction uses GM_MASTER_RELATIONSHIP and reverse uses
		// GM_MASTER_REVERSE_RELATIONSHIP. gmStandbyRelationshipExists uses the opposite pairing.
		if (getSequenceDirection()) {
			gmSequence = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		} else {
			gmSequence = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		}

		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// do we have a mirror defined
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * Check if the standby GM relationship exists. the standby relationship can 
	 * be either forward or reverse based on the direction.
	 * @return true if standby relationship exists. false otherwise. 
	 */
    protected boolean gmStandbyRelationshipExists() {
		String gmSequence = null;
		// Standby is the opposite of master, so forward direction looks up the reverse
		// relationship and reverse looks up the forward one.
		if (getSequenceDirection()) {
			gmSequence = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		} else {
			gmSequence = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		}

		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// do we have a mirror defined
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
	 * perform a check to see if the GM IR relationship exists
	 * 
	 * @return true if yes - false is otherwise
	 */
	protected boolean gmMasterIRRelationshipExists() {
		String gmSequence = getRelatedSequence("GM_MASTER_IR_RELATIONSHIP");
		if (gmSequence != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver
					.findDriversBySequence(gmSequence, sessionName);
			for (Iterator iterator = allDriversInSequence.iterator(); iterator
					.hasNext();) {
				DriverLocal driver = (DriverLocal) iterator.next();
				XIVGMDriver gmdriver = (XIVGMDriver) driver.getCgInfo();
				// a straight forward check to see if this mirror and the GM relationship exist
				if (gmdriver.isMirrorCreated(true)) {
					return true;
				} else {
					return false;
				}
			}
		}
		return false;
	}

	/**
     * get the pairs that exist in a related sequence
     * and if those pairs are in the Target Available state
     * 
     * @param relatedSeq the related sequence
     * @return true if any pair is TA, false otherwise
     */
	
    protected boolean areRelatedSeqPairsTA(String relatedSeq){
    	String METHOD = "areRelatedSeqPairsTA";
    	Log.entry(this, METHOD, relatedSeq);
    	if (relatedSeq != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver.findDriversBySequence(relatedSeq, sessionName);
			for (DriverLocal dl : allDriversInSequence) {
				XIVRemoteCopyDriver driver = (XIVRemoteCopyDriver) dl.getCgInfo();
				
				//get those pairs
				Collection<PairExtended> pairsInDriver = driver.getPairsInDriver();
				
				//get only the pairs in TA state
				Collection<PairExtended> targetAvailablePairs = 
					PairCollections.getPairsByState("Target Available", pairsInDriver);
				
				// One Target Available pair in any driver of the sequence is enough to return
				// true.
				if(!targetAvailablePairs.isEmpty())
					return true;
			}
		}
    	return false;
    }
	
	private CmdResult deactivateGMMaster(Date timestamp) {
	    String METHOD = "deactivateGMMaster";
	    Log.entry(this, "deactivateGMMaster");
		String gmSeq = null;
		CmdResult[] cmdResults = new CmdResult[0];
		if (getSequenceDirection()) {
			gmSeq = getRelatedSequence("GM_MASTER_RELATIONSHIP");
		} else {
			gmSeq = getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
		}
		if (gmSeq != null) {
			Collection<DriverLocal> allDriversInSequence = Repository.driver.findDriversBySequence(gmSeq, sessionName);
			for (DriverLocal driver : allDriversInSequence) {
				XIVGMDriver gmdriver = (XIVGMDriver)driver.getCgInfo();
				// Each driver in the GM sequence is frozen with default flags. Errors are only
				// logged as a message and do not stop the loop.
				cmdResults = gmdriver.freeze(new CmdFlags(), RMUtil.getFormattedDate(timestamp));
				for (CmdResult result : cmdResults) {
					if (result.isError()) {
						RMCmdResult rmresults = new RMCmdResult();
						rmresults.setSession(sessionName);
						rmresults.setResults(cmdResults);
						Log.message(this, "deactivateGMMaster", rmresults);
					}
				}
			}
		} 

		// The result is empty whatever the freeze outcome.
		return new CmdResult();
	}

	/**
	 * Prepare a consistency group to be used for multisite Register the
	 * consistency group with the storage system
	 * 
	 * @param pairs
	 *            the volume pairs in the session
	 * @param cmdDate
	 *            of the start flash
	 * @return the results of the associated commands
	 */
	protected CommandResult registerMultisiteStandbyCG(
			Collection<PairExtended> pairs, Date cmdDate) {
		String METHOD = "registerMultisiteStandbyCG()";
		Log.entry(this, METHOD);
		IXIVHardwareClient primaryClient = getPrimaryHWClient();
		XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
		IXIVHardwareClient secondaryClient = getSecondaryHWClient();
		XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
		String secondaryTarget = null;
		try {
			secondaryTarget = getPrimaryBoxName();
		} catch (ControlException e) {
			Log.exception(this, METHOD, e);
		}
		// first we make sure the multisite roles of the consistency groups are set
		CommandResult changeRole = primaryClient
				.changeConsistencyGroupMultisiteRole(primaryGroup.getCGroupName(),
						XIVMirrorRole.sMaster);
		changeRole = secondaryClient.changeConsistencyGroupMultisiteRole(
				secondaryGroup.getCGroupName(), XIVMirrorRole.Slave);
		// next we register the standby relationship on the consistency group
		CommandResult result = primaryClient.registerStandbyConsistencyGroupMultisite(primaryGroup.getCGroupName());
		boolean direction = getSequenceDirection();
		Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
		// A failure other than MULTISITE_STANDBY_RELATION_ALREADY_DEFINED puts the hardware error
		// on every pair in the group. Otherwise all pairs in the group are marked Suspended with
		// IWNR2511I.
		if (!result.isSuccessful()
				&& !"MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(result
						.getStringReturnCode())) {
			PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result
					.getStringReturnCode(), cmdDate);
		} else {
			// all pairs in the CG are marked as multisite standby relationships
			for (PairExtended pEx : pairsInCG) {
				
				pEx.setNewState("Suspended");				
				pEx.setNewMsgID("IWNR2511I", cmdDate);				
			}
		}
		// "Already defined" counts as success. Its result gets the information key, and no error
		// was written to the pairs above.
		if (!result.isSuccessful()
				&& "MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(result
						.getStringReturnCode())) {
			result.setMsgKey("IWNH1000I");
			// we dont write any errors to the db if this condition occurs ( it is not an error )
			Log.trace(this, "registerMultisiteStandbyCG()" , "multisite standby relations already defined");
		}

		return result;
	}
	
	
	protected CommandResult registerMultisiteStandbyVolumes(Collection<PairExtended> pairs, Date timestamp) {
		
		String METHOD = "registerMultisiteStandbyVolumes()";
		Log.entry(this, METHOD);
		
		// An empty collection returns a default result with no hardware call.
		if (pairs.isEmpty()) {
			Log.exit(this, METHOD, "all pairs are in CG");
			return new CommandResult();
		}
        
        IXIVHardwareClient primaryClient = getPrimaryHWClient();
        IXIVHardwareClient secondaryClient = getSecondaryHWClient();
        boolean direction = getSequenceDirection();
        
        // get the volume names from our pairs
        Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairs, direction);
        Collection<String> targetVolumes = PairCollections.getVolumeNames(pairs,!direction);
        
        // first we make sure the multisite roles of the volumes are set
        CommandResult changeRole = primaryClient.changeVolumeMultisiteRoles(sourceVolumes, XIVMirrorRole.sMaster);
        // Roles are set on both sides before registering. Source volumes become sMaster on the
        // primary, and target volumes become Slave on the secondary.
        changeRole = secondaryClient.changeVolumeMultisiteRoles(targetVolumes, XIVMirrorRole.Slave);
        
        // next we register the standby relationship on the volumes
        CommandResult result = primaryClient.registerStandyVolumesMultisite(sourceVolumes);

        boolean error = false;
        	
        	//set error messages on any failed pairs
        	int i = 0;
        	for (PairExtended pEx : pairs) {

        		// Results are matched to pairs by position, so the register command must return
        		// one result per source volume, in the order of getVolumeNames.
        		CommandResult pairResult = result.getTheResults()[i];
        		if (!pairResult.isSuccessful() && !"MULTISITE_STANDBY_RELATION_ALREADY_DEFINED".equals(pairResult.getStringReturnCode())) {

        			error = true;
    				Log.debug(this, "registerMultisiteStandbyVolumes()", "Pair w/ source " + (direction?pEx.getSourceNickname():pEx.getTargetNickname()) + " failed to register standby with: " + pairResult.getStringReturnCode());
    				
    				PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        		}
        		else{
        			
        			//set our state for the pair to suspend in the session
     				pEx.setNewState("Suspended");				
    				
     				// Every pair without a real failure, including those already registered, is
     				// marked Suspended with IWNR2511I.
     				pEx.setNewMsgID("IWNR2511I", timestamp);								

        		}

        		i++;
        	}
        	// This check also runs when the register command succeeded, so a clean run ends with
        	// the information key IWNH1000I as well.
        	if (!error){
        		//all errors were those which are telling us that we tried to over configure, caller is not concerned
        		result.setMsgKey("IWNH1000I");
        	}
        
        Log.exit(this, METHOD);
        return result;
	}

	/**
	 * check if the copy rules are multitarget rules
	 * 
	 * @return true if mode set to MT-mode. False otherwise
	 */
	public boolean isMTRules(){
		// The answer is read from the state manager each time and is not cached in this driver.
		return this.getStateMgr().isMultiTargetRules();
	}
	/**
	 * @return the partOfMultisite
	 */
	public boolean isPartOfMultisite() {
		return partOfMultisite;
	}

	/**
	 * @param partOfMultisite the partOfMultisite to set
	 */
	public void setPartOfMultisite(boolean partOfMultisite) {
		this.partOfMultisite = partOfMultisite;
	}

	/**
	 * @return the isMirrorStandby
	 */
	public boolean isMirrorStandby() {
		return isMirrorStandby;
	}

	/**
	 * @param standby the isMirrorStandby to set
	 */
	public void setIsMirrorStandby(boolean standby) {
		isMirrorStandby = standby;
	}

}
