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

}
