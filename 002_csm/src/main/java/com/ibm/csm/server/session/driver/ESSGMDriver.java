package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.ManageAsyncPPRCFlags;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryAsyncMasterStatusResultDetailed;
import com.ibm.csm.common.hw.results.ess.QueryAsyncPPRCStatusResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.MaxCGDrainTimeOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.XDCCoordinationIntervalOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.GMESSSequenceSpecifics;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.GMPauseWithConsistencyFeatureCode;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.gm.Master;
import com.ibm.csm.server.session.driver.gm.PausePoller;
import com.ibm.csm.server.session.driver.gm.SharedMasterConfig;
import com.ibm.csm.server.session.driver.internal.ESSGMCheckForJoinedTask;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * The ESS/DS Global Mirror driver: one driver per Global Mirror sequence of a session (named
 * session:sequence, see ESSGMHelper), whose pairs are the Global Copy sources and their journals.
 * The Global Copy pairs themselves belong to the Metro Mirror drivers of the session's Global Copy
 * sequence (xdRelationshipSeq); this driver joins their sources to a hardware session (the ESS
 * session id) on every source LSS, chooses the master box (ESSGMMasterSelector) and starts,
 * pauses, resumes and terminates the Global Mirror on it.
 * <p>
 * The state is the one of the master: STATE_NO_SESSION (0), STATE_RUNNING (2), STATE_PAUSED (3),
 * STATE_PAUSED_CONSISTENT (7, paused with consistency) and STATE_PAUSED_NOT_CONSISTENT (9).
 */
public class ESSGMDriver extends ESSBaseDriver {

	private static final long serialVersionUID = 1L;

	public static final int STATE_NO_SESSION = 0;
	public static final int STATE_RUNNING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_PAUSED_CONSISTENT = 7;
	public static final int STATE_PAUSED_NOT_CONSISTENT = 9;

	/** Master command codes of manageAsyncPPRC. */
	static final int CMD_START = 1;
	static final int CMD_TERMINATE = 22;
	static final int CMD_PAUSE = 23;
	static final int CMD_PAUSE_WITH_CONSISTENCY = 24;

	/** Hardware session numbers a session may take. */
	static final int MIN_SESSION_ID = 1;
	static final int MAX_SESSION_ID = 255;

	/** Default maximum consistency group drain time (s) and coordination interval (ms). */
	static final int DEFAULT_MAX_CG_DRAIN = 30;
	static final int DEFAULT_XDC_COORDINATION = 50;

	/** The Global Copy sequence whose pairs feed the Global Mirror. */
	public String xdRelationshipSeq;

	/** The chosen master, null before the first start. */
	public ESSGMMasterSelector masterSelection;

	private int state = STATE_NO_SESSION;

	private int essSessionID;

	private SharedMasterConfig sharedMasterConfig;

	private boolean sharedMasterPausePending;

	private boolean sharedMasterTerminatePending;

	private boolean sharedMasterRemoveSessionFromMaster;

	private boolean masterPausePending;

	private boolean enableGMPauseWithConsistency;

	private boolean recoveredAfterPauseWithConsistency;

	public ESSGMDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
		xdRelationshipSeq = findXdSequence();
	}

	// ---- static helpers -------------------------------------------------------------------------

	/** @return the result with the message and its inserts */
	public static CmdResult messageCreate(String msgID, String[] inserts) {
		return new CmdResult(msgID, inserts);
	}

	/** @return the role copying from in the sequence ("H1" of "H1-J2") */
	public static String getMasterRole(String sequenceName) {
		int dash = sequenceName.indexOf('-');
		return dash < 0 ? sequenceName : sequenceName.substring(0, dash);
	}

	/** @return a line with what the master reported, for the trace */
	public static String printMasterInfo(QueryAsyncPPRCStatusResult.AsyncMasterInformation info) {
		if (info == null) {
			return "no master information";
		}
		return new StringBuilder("session 0x").append(Integer.toHexString(info.getSessionID())).append(" state ")
				.append(info.getAsyncPeerToPeerRemoteCopyState()).append(" data accessible ").append(!info.isDataNotAccessible())
				.append(" CG interval ").append(info.getConsistencyGroupIntervalTime()).append(" coordination ")
				.append(info.getTheXDConsistencyMaximumCoordinationInterval()).append(" drain ")
				.append(info.getTheMaximumConsistencyGroupDrainTime()).append(" successful CGs ")
				.append(info.getTotalNumberOfSuccessfulConsistencyGroups()).append(" failed CGs ")
				.append(info.getTotalNumberOfUnsuccessfulConsistencyGroups()).append(" last CG ")
				.append(info.getTimeOfLastSuccessfulConsistencyGroup()).append(" fatal reason ")
				.append(info.getFatalReasonCode()).toString();
	}

	/** Queries the Global Mirror state of the master LSS for the hardware session. */
	public static QueryAsyncPPRCStatusResult queryAsync(String masterBox, int masterLSS, int masterSSID, int sessionID)
			throws HWException {
		try {
			ESSMgrInterface proxy = CSM.getEssHwMgr();
			return proxy.queryAsyncPPRCStatus(new SessionFlags(), sessionID, masterBox, masterLSS, masterSSID);
		} catch (Exception e) {
			throw hwProxyException(e);
		}
	}

	// ---- state --------------------------------------------------------------------------------

	public int getState() {
		return state;
	}

	public void setState(int state) {
		Log.trace(this, "setState", sessionName + ":" + sequenceName + " " + this.state + " -> " + state);
		this.state = state;
	}

	/** @return the hardware session number of the session's Global Mirror, 0 before the first start */
	public int getESSSessionID() {
		return essSessionID;
	}

	public ESSGMMasterSelector getMasterSelector() {
		return masterSelection;
	}

	public void setMasterSelection(ESSGMMasterSelector masterSelection) {
		this.masterSelection = masterSelection;
	}

	/** Forgets the master; the next start chooses one again. */
	public void clearMasterInfo() {
		if (masterSelection != null) {
			masterSelection.clearMasterCandidate();
		}
		setState(STATE_NO_SESSION);
	}

	public SharedMasterConfig getSharedMasterConfig() {
		return sharedMasterConfig;
	}

	public void setSharedMasterConfig(SharedMasterConfig sharedMasterConfig) {
		this.sharedMasterConfig = sharedMasterConfig;
	}

	public boolean isSharedMasterPausePending() {
		return sharedMasterPausePending;
	}

	public void setSharedMasterPausePending(boolean pending) {
		this.sharedMasterPausePending = pending;
	}

	public boolean isSharedMasterTerminatePending() {
		return sharedMasterTerminatePending;
	}

	public void setSharedMasterTerminatePending(boolean pending) {
		this.sharedMasterTerminatePending = pending;
	}

	public boolean isSharedMasterRemoveSessionFromMaster() {
		return sharedMasterRemoveSessionFromMaster;
	}

	public void setSharedMasterRemoveSessionFromMaster(boolean remove) {
		this.sharedMasterRemoveSessionFromMaster = remove;
	}

	/** @return true while a pause of the master is being polled for */
	public boolean isMasterPausePending() {
		return masterPausePending;
	}

	/** @return true if the master of this session pauses with consistency (the box supports it) */
	public boolean isEnableGMPauseWithConsistency() {
		return enableGMPauseWithConsistency;
	}

	/** @return true if a recover followed a pause with consistency, so the journals already hold the consistent copy */
	public boolean isRecoveredAfterPauseWithConsistency() {
		return recoveredAfterPauseWithConsistency;
	}

	/** @return true if pause with consistency is enabled and every source box of the session has the function */
	public boolean canDriverPauseWithConsistency() {
		if (!enableGMPauseWithConsistency) {
			return false;
		}
		for (String box : getSourceBoxes().keySet()) {
			if (!hasPauseWithConsistency(box)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasPauseWithConsistency(String box) {
		try {
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(box)
					.isFeatureCodeInstalled(new GMPauseWithConsistencyFeatureCode());
		} catch (Exception e) {
			Log.exception("ESSGMDriver", "hasPauseWithConsistency", e);
			return false;
		}
	}

	/**
	 * @return true if the hardware session number is also used by Global Mirror drivers of other
	 *         sessions on the same boxes
	 */
	public boolean isMasterConfigShared() {
		if (essSessionID <= 0 || masterSelection == null) {
			return false;
		}
		if (sharedMasterConfig == null || sharedMasterConfig.getSessionID() != essSessionID) {
			sharedMasterConfig = new SharedMasterConfig(this, essSessionID);
		}
		return sharedMasterConfig.isMasterConfigShared();
	}

	/** @return true if a source of the Global Copy pairs is on the box */
	public boolean isSourceGMBox(String box) {
		return getSourceBoxes().containsKey(box);
	}

	/** @return true if a target of the Global Copy pairs is on the box */
	public boolean isTargetGMBox(String box) {
		boolean direction = getXdDirection();
		for (ESSBaseDriver driver : getXdDrivers()) {
			if (box.equals(direction ? driver.targetBox : driver.sourceBox)) {
				return true;
			}
		}
		return false;
	}

	/** @return the maximum consistency group drain time of the session's options, in seconds */
	public int getmaxCGDrain() {
		Options option = getOption(MaxCGDrainTimeOption.NAME);
		return option instanceof MaxCGDrainTimeOption ? ((MaxCGDrainTimeOption) option).getCroosin_timer() : DEFAULT_MAX_CG_DRAIN;
	}

	private int getXDCCoordinationInterval() {
		Options option = getOption(XDCCoordinationIntervalOption.NAME);
		return option instanceof XDCCoordinationIntervalOption ? ((XDCCoordinationIntervalOption) option).getChillin_timer()
				: DEFAULT_XDC_COORDINATION;
	}

	/** The option of this sequence, or the session-wide one. */
	private Options getOption(String name) {
		StateMgr sm = getStateMgr();
		if (sm == null || sm.getCopyRules() == null || sm.getCopyRules().getOptions() == null) {
			return null;
		}
		Map<String, Options> options = sm.getCopyRules().getOptions();
		Options option = options.get(name + sequenceName);
		return option != null ? option : options.get(name);
	}

	/** @return the Global Copy sequence of this Global Mirror */
	public String getXdSequence() {
		if (xdRelationshipSeq == null) {
			xdRelationshipSeq = findXdSequence();
		}
		return xdRelationshipSeq;
	}

	/**
	 * The sequence the rules relate as GM_XD_RELATIONSHIP, else the Global Copy sequence ("GC")
	 * that copies from the same role as this sequence.
	 */
	private String findXdSequence() {
		try {
			StateMgr sm = getStateMgr();
			CopyRules rules = sm == null ? null : sm.getCopyRules();
			if (rules == null) {
				return null;
			}
			Sequence own = rules.getSequence(sequenceName);
			String related = own == null ? null : own.getRelatedSequence("GM_XD_RELATIONSHIP");
			if (related != null) {
				return related;
			}
			String role = getMasterRole(sequenceName);
			for (Sequence seq : rules.getSequences().values()) {
				if ("GC".equals(seq.getInternalSeqType()) && role.equals(seq.getSourceRole())) {
					return seq.getName();
				}
			}
		} catch (Exception e) {
			Log.exception(this, "findXdSequence", e);
		}
		return null;
	}

	/** The Metro Mirror drivers of the Global Copy sequence. */
	private Collection<ESSMMDriver> getXdDrivers() {
		Collection<ESSMMDriver> drivers = new ArrayList<ESSMMDriver>();
		String xd = getXdSequence();
		if (xd != null) {
			for (DriverLocal dl : Repository.driver.findDriversBySequence(xd, sessionName)) {
				if (dl.getCgInfo() instanceof ESSMMDriver) {
					drivers.add((ESSMMDriver) dl.getCgInfo());
				}
			}
		}
		return drivers;
	}

	/** @return true if the Global Copy sequence copies from its first role (its drivers' current direction) */
	private boolean getXdDirection() {
		for (ESSMMDriver driver : getXdDrivers()) {
			return driver.getSequenceDirection();
		}
		return getSequenceDirection();
	}

	/**
	 * The FlashCopy drivers of the journals: the sequence the rules relate as GM_FC_RELATIONSHIP,
	 * with currentDirection only when its source is the target of the Global Copy in its current
	 * direction (none when the Global Copy runs back to a site without a journal).
	 */
	private Collection<DriverLocal> getJournalDrivers(boolean currentDirection) {
		Collection<DriverLocal> drivers = new ArrayList<DriverLocal>();
		StateMgr sm = getStateMgr();
		CopyRules rules = sm == null ? null : sm.getCopyRules();
		Sequence own = rules == null ? null : rules.getSequence(sequenceName);
		String journal = own == null ? null : own.getRelatedSequence("GM_FC_RELATIONSHIP");
		Sequence xd = journal == null || getXdSequence() == null ? null : rules.getSequence(getXdSequence());
		if (journal == null || xd == null || rules.getSequence(journal) == null) {
			return drivers;
		}
		String gcTarget = getXdDirection() ? xd.getTargetRole() : xd.getSourceRole();
		if (currentDirection && !gcTarget.equals(rules.getSequence(journal).getSourceRole())) {
			return drivers;
		}
		for (DriverLocal dl : Repository.driver.findDriversBySequence(journal, sessionName)) {
			if (dl.getCgInfo() instanceof ESSFCDriver) {
				drivers.add(dl);
			}
		}
		return drivers;
	}

	/** Source box to (LSS to SSID), decimal, of the Global Copy drivers in the current direction. */
	private Hashtable<String, Hashtable<String, String>> getSourceBoxes() {
		Hashtable<String, Hashtable<String, String>> boxes = new Hashtable<String, Hashtable<String, String>>();
		boolean direction = getXdDirection();
		for (ESSBaseDriver driver : getXdDrivers()) {
			String box = direction ? driver.sourceBox : driver.targetBox;
			int lss = direction ? driver.sourceLSS : driver.targetLSS;
			int ssid = direction ? driver.sourceSSID : driver.targetSSID;
			if (box == null) {
				continue;
			}
			Hashtable<String, String> lsss = boxes.get(box);
			if (lsss == null) {
				lsss = new Hashtable<String, String>();
				boxes.put(box, lsss);
			}
			lsss.put(Integer.toString(lss), Integer.toString(ssid));
		}
		return boxes;
	}

	/** Stores the hardware session number as the driver's consistency group name. */
	public void updateCGNameInDB(String cgName) {
		SessionDBCmdHandler db = null;
		try {
			db = new SessionDBCmdHandler();
			Repository.driver.updateDriverHWCGName(driverName, sessionName, cgName, sequenceName, db);
		} catch (CSMDBException e) {
			Log.exception(this, "updateCGNameInDB", e);
		} finally {
			close(db);
		}
	}

	private void close(SessionDBCmdHandler db) {
		if (db != null) {
			try {
				db.close();
			} catch (CSMDBException e) {
				Log.exception(this, "close", e);
			}
		}
	}

	/** Writes the driver, with its master and state, to the repository. */
	private void save() {
		DriverLocal dl = Repository.driver.findDriver(new com.ibm.csm.server.db.objects.DriverIdentifier(this));
		if (dl != null) {
			SessionMgr.saveDriver(dl, this);
		}
	}

	// ---- hardware session number ----------------------------------------------------------------

	/**
	 * The user-defined name of the sequence (a session number, decimal or 0x hex) if there is one,
	 * else the session number kept from an earlier start, else the lowest number no other session
	 * uses on the source boxes.
	 */
	private int chooseSessionID() throws ControlException {
		String userDefined = getUserDefinedCGName();
		if (userDefined != null && userDefined.length() > 0) {
			try {
				return Integer.decode(userDefined);
			} catch (NumberFormatException e) {
				throw new ControlException("IWNR2711E", new String[] {sessionName, userDefined});
			}
		}
		if (essSessionID > 0) {
			return essSessionID;
		}
		Set<String> boxes = getSourceBoxes().keySet();
		HashMap<String, HashMap<String, Set<Integer>>> inUse = getSessionMgr().getGMSessionIDsInUse();
		for (int id = MIN_SESSION_ID; id <= MAX_SESSION_ID; id++) {
			if (!isUsed(id, boxes, inUse)) {
				return id;
			}
		}
		throw new ControlException("IWNR2711E", new String[] {sessionName, ""});
	}

	private boolean isUsed(int id, Set<String> boxes, HashMap<String, HashMap<String, Set<Integer>>> inUse) {
		synchronized (inUse) {
			for (Map.Entry<String, HashMap<String, Set<Integer>>> session : inUse.entrySet()) {
				if (session.getKey().equals(sessionName)) {
					continue;
				}
				for (String box : boxes) {
					Set<Integer> ids = session.getValue().get(box);
					if (ids != null && ids.contains(id)) {
						return true;
					}
				}
			}
		}
		for (DriverLocal dl : Repository.driver.findDriversByCG(Integer.toString(id))) {
			if (dl.getCgInfo() instanceof ESSGMDriver && !dl.getCgInfo().getSessionName().equals(sessionName)) {
				return true;
			}
		}
		return false;
	}

	private String getUserDefinedCGName() {
		StateMgr sm = getStateMgr();
		if (sm == null || sm.getSequenceInfo(sequenceName) == null) {
			return null;
		}
		return sm.getSequenceInfo(sequenceName).getUserDefinedCGName();
	}

	// ---- commands -----------------------------------------------------------------------------

	/**
	 * Starts (or resumes) the Global Mirror: the sources of the Global Copy pairs join the hardware
	 * session on their LSSs, a master is chosen with control paths to the other source boxes, and
	 * the master is started. The pairs go to Preparing until their sources have joined.
	 */
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "start";
		Log.entry(this, METHOD, flags, timestamp);
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		Collection<PairExtended> pairs = getPairs();
		Collection<CmdResult> additional = new ArrayList<CmdResult>();
		if (pairs.isEmpty()) {
			Log.exit(this, METHOD, "no pairs");
			return new CmdResult[0];
		}
		if (getXdSequence() == null) {
			throw new ControlException("IWNR2710E", new String[] {sessionName, sequenceName});
		}
		int id = chooseSessionID();
		if (id != essSessionID) {
			essSessionID = id;
			updateCGNameInDB(Integer.toString(id));
		}
		// the Global Copy pairs join the hardware session, their targets flashed to the journals
		joinGlobalCopyPairs(id, timestamp, additional);
		establishJournals(timestamp, additional);

		if (masterSelection == null) {
			masterSelection = new ESSGMMasterSelector(this, null);
		}
		// collects the warnings and errors of the master selection (control paths)
		ResultPackage resultPack = new ResultPackage(cmdTime);
		boolean found = masterSelection.setupMasterConnection(getSourceBoxes(), sessionName, null, resultPack, this,
				essSessionID, isMasterConfigShared() ? sharedMasterConfig : null);
		for (CmdResult result : resultPack.cmdExit()) {
			additional.add(result);
		}
		if (!found) {
			setMessages(pairs, "IWNR2710E", cmdTime);
			updatePairsInDB(pairs);
			additional.add(new CmdResult("IWNR2710E", new String[] {sessionName, sequenceName}));
			save();
			return ResultPackage.cmdExit(pairs, false, additional, cmdTime);
		}
		enableGMPauseWithConsistency = hasPauseWithConsistency(masterSelection.getMaster());
		CommandResult hwResult = restartMaster();
		if (hwResult.getResultType() != CmdResult.INFO) {
			for (PairExtended pEx : pairs) {
				pEx.setNewMsgIDWithHWReturnCode("IWNR2701E", cmdTime, hwResult.getStringReturnCode());
			}
			additional.add(new CmdResult(hwResult.getMsgKey(), hwResult.getInserts()));
		} else {
			recoveredAfterPauseWithConsistency = false;
			for (PairExtended pEx : pairs) {
				// joined pairs too (a resume after a pause): the check for joined below makes them Prepared
				pEx.setNewState("Preparing");
				pEx.setNewPendingState("Prepared");
				pEx.setNewIsConsistent(false);
				pEx.setNewIsShadowing(true);
				pEx.setNewDirection(getSequenceDirection());
				pEx.setNewMsgID("IWNR2700I", cmdTime);
			}
			StateMgr sm = getStateMgr();
			if (sm != null) {
				sm.setGMLegSuspended(sequenceName, false);
			}
		}
		updatePairsInDB(pairs);
		save();
		if (state == STATE_RUNNING) {
			checkForJoined(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), true);
			StateMgr sm = getStateMgr();
			if (sm != null && !Repository.pair.findPairsByDriverAndState(sessionName, driverName, "Preparing", sequenceName).isEmpty()) {
				sm.createGmJoinedPoller(sequenceName, driverName);
			}
		}
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairs, false, additional, cmdTime);
	}

	/**
	 * Starts the Metro Mirror drivers of the Global Copy sequence again with the hardware session
	 * number: they open the session on their LSSs and add the started pairs to it.
	 */
	private void joinGlobalCopyPairs(int id, String timestamp, Collection<CmdResult> additional) throws ControlException {
		for (DriverLocal dl : Repository.driver.findDriversBySequence(getXdSequence(), sessionName)) {
			if (!(dl.getCgInfo() instanceof ESSMMDriver)) {
				continue;
			}
			ESSMMDriver mm = (ESSMMDriver) dl.getCgInfo();
			CmdFlags gcFlags = new CmdFlags(new CmdFlagOption[] {ContinuousCmdOption.EXTENDED_DISTANCE});
			gcFlags.setConsistencyGroupName(Integer.toString(id));
			CmdResult[] results = mm.start(gcFlags, timestamp);
			for (CmdResult result : results) {
				if (!result.isSuccessful()) {
					additional.add(result);
				}
			}
			mm.registerCGNameWithSessionMgr(Integer.toString(id));
			SessionMgr.saveDriver(dl, mm);
		}
	}

	/**
	 * The journal drivers flash the Global Copy targets to the journals with no background copy,
	 * recording the changes (persistent), which the master's consistency groups take; journals
	 * already flashed are kept.
	 */
	private void establishJournals(String timestamp, Collection<CmdResult> additional) throws ControlException {
		for (DriverLocal dl : getJournalDrivers(true)) {
			ESSFCDriver fc = (ESSFCDriver) dl.getCgInfo();
			CmdFlags flags = new CmdFlags(new CmdFlagOption[] {ESSFCFlashCmdOption.NO_COPY, ESSFCFlashCmdOption.INCREMENTAL,
					ESSFCFlashCmdOption.FLASH_NEW_PAIRS_ONLY});
			for (CmdResult result : fc.flash(flags, timestamp)) {
				if (!result.isSuccessful()) {
					additional.add(result);
				}
			}
			SessionMgr.saveDriver(dl, fc);
		}
	}

	/** Restarts the master with the chosen master and control paths. */
	public CommandResult restartMaster() {
		final String METHOD = "restartMaster";
		if (masterSelection == null || masterSelection.getMaster() == null) {
			return new CommandResult("IWNR2710E", new String[] {sessionName, sequenceName});
		}
		CommandResult hwResult;
		try {
			hwResult = hwGetProxy().manageAsyncPPRC(new ManageAsyncPPRCFlags(CMD_START), essSessionID,
					masterSelection.getMaster(), masterSelection.getMasterLSS(), masterSelection.getMasterSSID(),
					masterSelection.getControlPaths(), 0, getXDCCoordinationInterval(), getmaxCGDrain());
		} catch (Exception e) {
			HWException hwe = hwProxyException(e);
			return new CommandResult(hwe.msgID, new String[0]);
		}
		Log.trace(this, METHOD, "start master " + masterSelection.getMaster() + ": " + hwResult);
		if (hwResult.getResultType() == CmdResult.INFO) {
			setState(STATE_RUNNING);
			masterPausePending = false;
		}
		return hwResult;
	}

	/**
	 * Pauses the Global Mirror (with consistency where every box can), and waits for the master to
	 * report it paused; the pairs are then suspended.
	 */
	public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "freeze";
		Log.entry(this, METHOD, flags, timestamp);
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		Collection<PairExtended> pairs = getPairs();
		if (state != STATE_RUNNING || masterSelection == null || masterSelection.getMaster() == null) {
			Log.exit(this, METHOD, "master is not running: " + state);
			suspendPairs(pairs, cmdTime);
			updatePairsInDB(pairs);
			return ResultPackage.cmdExit(pairs, false, new ArrayList<CmdResult>(), cmdTime);
		}
		boolean withConsistency = canDriverPauseWithConsistency()
				&& (!isMasterConfigShared() || sharedMasterConfig.areAllSharedBoxesCapableOfPauseWithConsistency());
		if (isMasterConfigShared()) {
			sharedMasterConfig.prepareAllSharedDriversForPause();
		}
		CommandResult hwResult = manageMaster(withConsistency ? CMD_PAUSE_WITH_CONSISTENCY : CMD_PAUSE, essSessionID);
		if (hwResult.getResultType() != CmdResult.INFO) {
			for (PairExtended pEx : pairs) {
				pEx.setNewMsgIDWithHWReturnCode("IWNR2703E", cmdTime, hwResult.getStringReturnCode());
			}
			updatePairsInDB(pairs);
			return ResultPackage.cmdExit(pairs, false, new ArrayList<CmdResult>(), cmdTime);
		}
		masterPausePending = true;
		save();
		PausePoller poller = new PausePoller(this, timestamp, flags, true, true, withConsistency);
		poller.start();
		poller.waitForComplete();
		Collection<PairExtended> after = getPairs();
		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(after, false, new ArrayList<CmdResult>(), cmdTime);
	}

	/** The stop of the Global Mirror is its pause. */
	public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		return freeze(flags, timestamp);
	}

	/** Nothing is held by a paused Global Mirror, so there is nothing to release. */
	public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0];
	}

	/**
	 * Called by the PausePoller when the master reported paused or the wait ended: the pairs are
	 * suspended, consistent when the master paused.
	 */
	public void pausePollerExited(String cmdTimestamp, CmdFlags flags, boolean callerIsWaiting) {
		masterPausePending = false;
		sharedMasterPausePending = false;
		Date cmdTime = RMUtil.parseFormattedDate(cmdTimestamp);
		Collection<PairExtended> pairs = getPairs();
		suspendPairs(pairs, cmdTime);
		for (PairExtended pEx : pairs) {
			pEx.setNewMsgID(state == STATE_NO_SESSION ? "IWNR2708I" : "IWNR2702I", cmdTime);
		}
		updatePairsInDB(pairs);
		save();
		if (!callerIsWaiting) {
			StateMgr sm = getStateMgr();
			if (sm != null) {
				sm.updateStateMgrInformation(false, false);
			}
		}
	}

	private void suspendPairs(Collection<PairExtended> pairs, Date cmdTime) {
		for (PairExtended pEx : pairs) {
			if ("Defined".equals(pEx.getState()) || "Target Available".equals(pEx.getState())) {
				continue;
			}
			pEx.setNewIsConsistent("Prepared".equals(pEx.getState()) || "Suspended".equals(pEx.getState()) && pEx.getIsConsistent());
			pEx.setNewState("Suspended");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewTimestamp(RMUtil.getFormattedDate(cmdTime));
		}
	}

	/**
	 * The journals hold the last consistent copy: the master is terminated, the Global Copy
	 * drivers whose pairs were recovered close the hardware session on the LSSs they copied from (a
	 * start in either direction opens it again on its sources), and the pairs become Target
	 * Available.
	 */
	public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		recoveredAfterPauseWithConsistency = state == STATE_PAUSED_CONSISTENT;
		Collection<CmdResult> additional = new ArrayList<CmdResult>();
		if (state != STATE_NO_SESSION) {
			for (CmdResult r : terminateMaster(timestamp)) {
				additional.add(r);
			}
		}
		if (!isMasterConfigShared()) {
			for (ESSMMDriver mm : getXdDrivers()) {
				if (Repository.pair.findPairsByDriverAndState(sessionName, mm.getDriverName(), "Target Available", mm.getSequenceName())
						.isEmpty()) {
					continue;
				}
				CmdResult closed = mm.closeHWCGroupAndUpdateDB();
				if (closed != null) {
					additional.add(closed);
				}
			}
		}
		Collection<PairExtended> pairs = getPairs();
		for (PairExtended pEx : pairs) {
			if ("Defined".equals(pEx.getState())) {
				continue;
			}
			pEx.setNewState("Target Available");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewMsgID("IWNR2712I", cmdTime);
		}
		updatePairsInDB(pairs);
		save();
		return ResultPackage.cmdExit(pairs, false, additional, cmdTime);
	}

	/**
	 * Terminates the master and returns the pairs to Defined. A master shared with other sessions
	 * is stopped for all of them, this session's volumes leave the hardware session, and the
	 * GMRemovedPolling restarts the master for the others once they have left.
	 */
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		Collection<CmdResult> additional = new ArrayList<CmdResult>();
		boolean leftSharedMaster = false;
		if (state != STATE_NO_SESSION && masterSelection != null && masterSelection.getMaster() != null) {
			if (isMasterConfigShared()) {
				sharedMasterRemoveSessionFromMaster = true;
				sharedMasterConfig.terminateMasters();
				removeSessionVolumesFromMaster();
				leftSharedMaster = true;
			} else {
				for (CmdResult r : terminateMaster(timestamp)) {
					additional.add(r);
				}
			}
		}
		// the journals are withdrawn with the Global Mirror that took them
		Collection<CmdResult> journals = new ArrayList<CmdResult>();
		for (DriverLocal dl : getJournalDrivers(false)) {
			ESSFCDriver fc = (ESSFCDriver) dl.getCgInfo();
			for (CmdResult r : fc.terminate(new CmdFlags(new CmdFlagOption[] {ESSFCTerminateCmdOption.BYPASS_IF_DEFINED}), timestamp)) {
				if (!r.isSuccessful()) {
					journals.add(r);
				}
			}
			SessionMgr.saveDriver(dl, fc);
		}
		Collection<PairExtended> pairs = getPairs();
		for (PairExtended pEx : pairs) {
			pEx.setNewState("Defined");
			pEx.setNewPendingState("");
			pEx.setNewIsShadowing(false);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(true);
			pEx.setNewMsgID("IWNR2708I", cmdTime);
		}
		if (!additional.isEmpty()) {
			for (PairExtended pEx : pairs) {
				pEx.setNewMsgID("IWNR2709E", cmdTime);
			}
		}
		updatePairsInDB(pairs);
		setState(STATE_NO_SESSION);
		save();
		StateMgr sm = getStateMgr();
		if (leftSharedMaster && sm != null) {
			sm.createGmRemovedPoller(this, essSessionID);
		}
		additional.addAll(journals);
		return ResultPackage.cmdExit(pairs, false, additional, cmdTime);
	}

	/** Nothing to do before the sequence is terminated. */
	public CmdResult[] preterminate(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0];
	}

	/** Terminates the master of the session's hardware session. */
	public CmdResult[] terminateMaster(String timestamp) throws ControlException {
		return terminateMaster(timestamp, essSessionID);
	}

	/**
	 * Terminates the master of the hardware session (a previous one when a new number was chosen;
	 * -1 is the current one).
	 *
	 * @return no results if the master was terminated (or there is none), else the failure
	 */
	public CmdResult[] terminateMaster(String timestamp, int sessionID) throws ControlException {
		int id = sessionID < 0 ? essSessionID : sessionID;
		if (masterSelection == null || masterSelection.getMaster() == null || id <= 0) {
			return new CmdResult[0];
		}
		CommandResult hwResult = manageMaster(CMD_TERMINATE, id);
		if (hwResult.getResultType() != CmdResult.INFO) {
			return new CmdResult[] {new CmdResult("IWNR2709E",
					new String[] {sessionName, "0x" + Integer.toHexString(id), hwResult.getStringReturnCode()},
					RMUtil.parseFormattedDate(timestamp))};
		}
		if (id == essSessionID) {
			setState(STATE_NO_SESSION);
			masterPausePending = false;
		}
		return new CmdResult[0];
	}

	/**
	 * Terminates the master for another session that shares it; the master selection is kept when
	 * the flags say KEEP_MASTER_SELECTION.
	 *
	 * @param updatePairs true to suspend the pairs of this driver
	 */
	public CmdResult[] terminateMaster(boolean updatePairs, CmdFlags flags, String timestamp) throws ControlException {
		CmdResult[] results = terminateMaster(timestamp);
		sharedMasterTerminatePending = false;
		if (results.length == 0 && !flags.isOptionSet(ContinuousCmdOption.KEEP_MASTER_SELECTION)) {
			clearMasterInfo();
		}
		if (updatePairs) {
			Collection<PairExtended> pairs = getPairs();
			suspendPairs(pairs, RMUtil.parseFormattedDate(timestamp));
			updatePairsInDB(pairs);
		}
		save();
		return results;
	}

	private CommandResult manageMaster(int command, int sessionID) {
		try {
			return hwGetProxy().manageAsyncPPRC(new ManageAsyncPPRCFlags(command), sessionID, masterSelection.getMaster(),
					masterSelection.getMasterLSS(), masterSelection.getMasterSSID(), masterSelection.getControlPaths(), 0,
					getXDCCoordinationInterval(), getmaxCGDrain());
		} catch (Exception e) {
			HWException hwe = hwProxyException(e);
			return new CommandResult(hwe.msgID, new String[0]);
		}
	}

	/** Takes the volumes of this session out of the hardware session that it shares with others. */
	public void removeSessionVolumesFromMaster() {
		final String METHOD = "removeSessionVolumesFromMaster";
		boolean direction = getXdDirection();
		for (ESSMMDriver mm : getXdDrivers()) {
			Collection<PairExtended> gcPairs = new ArrayList<PairExtended>();
			for (PairLocal p : Repository.pair.findPairsByDriver(mm.getDriverName(), sessionName, mm.getSequenceName())) {
				gcPairs.add(new PairExtended(p));
			}
			if (gcPairs.isEmpty()) {
				continue;
			}
			try {
				CommandResult result = mm.manageSessionMemberCmd(1, gcPairs, false, direction);
				Log.trace(this, METHOD, mm.getDriverName() + ": " + result);
			} catch (HWException e) {
				Log.exception(this, METHOD, e);
			}
		}
	}

	/**
	 * Cleans up after a Global Mirror that failed on the hardware (the master reports a fatal
	 * reason): the master is terminated so the Global Copy pairs can be started again.
	 */
	public CmdResult[] cleanupGMFailures(String timestamp) {
		if (masterSelection == null || masterSelection.getMaster() == null || essSessionID <= 0) {
			return new CmdResult[0];
		}
		try {
			QueryAsyncPPRCStatusResult status = queryMasterStatus(new Master(masterSelection, essSessionID));
			QueryAsyncPPRCStatusResult.AsyncMasterInformation info = status.getMasterInformation(essSessionID);
			if (info != null && (info.getFatalReasonCode() != 0 || info.getAsyncPeerToPeerRemoteCopyState() == STATE_PAUSED_NOT_CONSISTENT)) {
				Log.info(this, "cleanupGMFailures", printMasterInfo(info));
				return terminateMaster(timestamp);
			}
		} catch (Exception e) {
			Log.exception(this, "cleanupGMFailures", e);
		}
		return new CmdResult[0];
	}

	/** Queries the master for the status of its Global Mirror. */
	public QueryAsyncPPRCStatusResult queryMasterStatus(Master master) throws HWException, MasterQueryException {
		if (master.getBoxName() == null) {
			throw new MasterQueryException("No master for session " + sessionName);
		}
		QueryAsyncPPRCStatusResult result;
		try {
			result = hwGetProxy().queryAsyncPPRCStatus(new SessionFlags(), master.getSessionID(), master.getBoxName(),
					master.getLSS(), master.getSSID());
		} catch (Exception e) {
			throw hwProxyException(e);
		}
		if (result == null) {
			throw new MasterQueryException("No result from master " + master);
		}
		return result;
	}

	// ---- joining and leaving the hardware session ------------------------------------------------

	/**
	 * Marks the Preparing pairs whose sources are members of the hardware session as Prepared
	 * (consistent, in the hardware consistency group).
	 *
	 * @param fullQuery true to query all the pairs' LSSs, false to skip pairs already marked in the
	 *            hardware consistency group
	 */
	public void checkForJoined(Collection<PairLocal> pairs, boolean fullQuery) {
		final String METHOD = "checkForJoined";
		if (essSessionID <= 0 || pairs == null || pairs.isEmpty()) {
			return;
		}
		Date now = new Date();
		Collection<PairExtended> changed = new ArrayList<PairExtended>();
		Map<String, QueryXDCSessionsAndDevicesResult.SessionInformation> byLss = new HashMap<String, QueryXDCSessionsAndDevicesResult.SessionInformation>();
		for (PairLocal pair : pairs) {
			if (!fullQuery && pair.getIsInHWConsistencyGroup()) {
				continue;
			}
			ESSVolumeIdentification source = sourceOf(pair);
			if (source == null) {
				continue;
			}
			QueryXDCSessionsAndDevicesResult.VolumeMemberInformation member = findMember(source, essSessionID, byLss);
			if (member != null && !member.isVolumeInRemovePendingState() && "Preparing".equals(pair.getState())) {
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewState("Prepared");
				pEx.setNewPendingState("");
				pEx.setNewIsConsistent(true);
				pEx.setNewIsShadowing(true);
				pEx.setNewIsInHWConsistencyGroup(true);
				pEx.setNewMsgID("IWNR2071I", now);
				changed.add(pEx);
			}
		}
		Log.trace(this, METHOD, changed.size() + " of " + pairs.size() + " pairs joined");
		updatePairsInDB(changed);
	}

	/**
	 * @return true if no source of the pairs is still a member of the hardware session, so the
	 *         pairs have left it
	 */
	public boolean checkForRemoved(Collection<PairLocal> pairs, int sessionID) {
		Map<String, QueryXDCSessionsAndDevicesResult.SessionInformation> byLss = new HashMap<String, QueryXDCSessionsAndDevicesResult.SessionInformation>();
		for (PairLocal pair : pairs) {
			ESSVolumeIdentification source = sourceOf(pair);
			if (source != null && findMember(source, sessionID, byLss) != null) {
				return false;
			}
		}
		return true;
	}

	/** The member of the pair's copy set: the source of its Global Copy pair in the pair's current direction. */
	private ESSVolumeIdentification sourceOf(PairLocal pair) {
		PairLocal gc = getXdSequence() == null ? null : Repository.pair.findPairByAssociatedPairAndSequence(pair, getXdSequence());
		if (gc != null) {
			pair = gc;
		}
		try {
			return new ESSVolumeIdentification(pair.getDirection() ? pair.getSourceID() : pair.getTargetID());
		} catch (VolumeBuildException e) {
			Log.exception(this, "sourceOf", e);
			return null;
		}
	}

	/** The volume's entry in the hardware session, null if it is no member (or the query failed). */
	private QueryXDCSessionsAndDevicesResult.VolumeMemberInformation findMember(ESSVolumeIdentification volume, int sessionID,
			Map<String, QueryXDCSessionsAndDevicesResult.SessionInformation> byLss) {
		String key = volume.getBoxName() + ":" + volume.getLss();
		if (!byLss.containsKey(key)) {
			QueryXDCSessionsAndDevicesResult.SessionInformation info = null;
			try {
				// the SSID of the LSS as the Global Copy driver names it, when the volume's id has none
				int ssid = volume.getSsid();
				Hashtable<String, String> lsss = getSourceBoxes().get(volume.getBoxName());
				if (ssid == 0 && lsss != null && lsss.get(Integer.toString(volume.getLss())) != null) {
					ssid = Integer.parseInt(lsss.get(Integer.toString(volume.getLss())));
				}
				QueryXDCSessionsAndDevicesResult result = hwGetProxy().queryXDCSessionsAndDevices(new SessionFlags(), sessionID,
						volume.getBoxName(), volume.getLss(), ssid);
				if (result != null && result.getResultType() == CmdResult.INFO) {
					info = result.getSessionInformation(sessionID);
				}
			} catch (Exception e) {
				Log.exception(this, "findMember", e);
			}
			byLss.put(key, info);
		}
		QueryXDCSessionsAndDevicesResult.SessionInformation info = byLss.get(key);
		return info == null ? null : info.getVolumeMember(volume.getLss(), volume.getVolumeID());
	}

	// ---- driver lifecycle -----------------------------------------------------------------------

	/** A driver taken out of its session terminates the master it runs. */
	@Override
	public Collection<CmdResult> destroy() {
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		if (state != STATE_NO_SESSION) {
			try {
				for (CmdResult result : terminateMaster(RMUtil.getFormattedDate(new Date()))) {
					results.add(result);
				}
			} catch (ControlException e) {
				Log.exception(this, "destroy", e);
				results.add(new CmdResult(e.getMessageID(), e.getInserts()));
			}
		}
		return results;
	}

	/** The Global Mirror driver has no box of its own to wait for. */
	@Override
	public void startup() {
	}

	/**
	 * Brings the state in line with the master: the state it reports, and the pairs that have
	 * joined since.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		if (masterSelection == null) {
			return;
		}
		masterSelection.migrateMasterCandidate();
		if (masterSelection.getMaster() == null || essSessionID <= 0) {
			return;
		}
		try {
			QueryAsyncPPRCStatusResult status = queryMasterStatus(new Master(masterSelection, essSessionID));
			QueryAsyncPPRCStatusResult.AsyncMasterInformation info = status.getMasterInformation(essSessionID);
			if (status.getResultType() == CmdResult.INFO && info != null && !info.isDataNotAccessible()) {
				Log.trace(this, METHOD, printMasterInfo(info));
				setState(toDriverState(info.getAsyncPeerToPeerRemoteCopyState(), state));
			} else if (status.getResultType() == CmdResult.INFO && info == null) {
				setState(STATE_NO_SESSION);
			}
			save();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		if (state == STATE_RUNNING) {
			checkForJoined(Repository.pair.findPairsByDriverAndState(sessionName, driverName, "Preparing", sequenceName), true);
		}
	}

	/** The driver state for a master state; a master still pausing keeps the current one. */
	static int toDriverState(int masterState, int current) {
		switch (masterState) {
			case 0:
				return STATE_NO_SESSION;
			case 1:
				return STATE_RUNNING;
			case 2:
				return STATE_PAUSED;
			case 7:
				return STATE_PAUSED_CONSISTENT;
			case 9:
				return STATE_PAUSED_NOT_CONSISTENT;
			default:
				return current;
		}
	}

	@Override
	public boolean checkIfAlreadyStarted() {
		return state == STATE_RUNNING;
	}

	/**
	 * The pairs follow the master, not the events of single relationships: an event while the
	 * Global Mirror runs only makes the driver look again for joined pairs (on a pooled thread
	 * that merges events coming close together, unless csm.server.gm.thread_check_if_joined is
	 * false).
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener) {
		requestCheckForJoined();
	}

	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship<?, ?> newRelState) {
		requestCheckForJoined();
		return null;
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		requestCheckForJoined();
		return null;
	}

	private void requestCheckForJoined() {
		if (state != STATE_RUNNING) {
			return;
		}
		if (CSMConfiguration.get(CSMConfiguration.THREAD_CHECK_FOR_JOINED, true)) {
			ESSGMCheckForJoinedTask.addCheckForJoined(this);
		} else {
			checkForJoined(Repository.pair.findPairsByDriverAndState(sessionName, driverName, "Preparing", sequenceName), false);
		}
	}

	/** A new pair is Defined; with the Global Mirror running it joins at the next start of its Global Copy pair. */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		if (state == STATE_RUNNING) {
			StateMgr sm = getStateMgr();
			if (sm != null) {
				sm.createGmJoinedPoller(sequenceName, driverName);
			}
		}
		return new CmdResult[0];
	}

	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>(1);
		pairs.add(pair);
		return deletePairs(pairs, flags, timestamp);
	}

	/**
	 * With the master stopped (GMRemovedPolling polls only then), the removed pairs are followed
	 * until they have left the hardware session, and a master shared with other sessions is then
	 * restarted.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		if (state == STATE_NO_SESSION && essSessionID > 0 && masterSelection != null) {
			StateMgr sm = getStateMgr();
			if (sm != null) {
				sm.createGmRemovedPoller(this, essSessionID);
			}
		}
		return new CmdResult[0];
	}

	/** The options (coordination interval, drain time) are given to a running master. */
	@Override
	public CmdResult[] setOptions() throws ControlException {
		if (state != STATE_RUNNING) {
			return new CmdResult[0];
		}
		CommandResult hwResult = restartMaster();
		if (hwResult.getResultType() != CmdResult.INFO) {
			return new CmdResult[] {new CmdResult(hwResult.getMsgKey(), hwResult.getInserts())};
		}
		return new CmdResult[0];
	}

	/** The name is the hardware session number to use from the next start on. */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		Collection<CmdResult> results = new ArrayList<CmdResult>();
		if (cgName != null && cgName.length() > 0) {
			try {
				int id = Integer.decode(cgName);
				if (id < MIN_SESSION_ID || id > MAX_SESSION_ID) {
					results.add(new CmdResult("IWNR2711E", new String[] {sessionName, cgName}));
				}
			} catch (NumberFormatException e) {
				results.add(new CmdResult("IWNR2711E", new String[] {sessionName, cgName}));
			}
		}
		return results;
	}

	/** The status of the master: while it is polled, its monitor's (with the query before and the interval), else queried now. */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		if (masterSelection == null || masterSelection.getMaster() == null) {
			return new GMESSSequenceSpecifics(null);
		}
		QueryAsyncMasterStatusResultDetailed status = new QueryAsyncMasterStatusResultDetailed(essSessionID,
				masterSelection.getMaster(), masterSelection.getMasterLSS(), masterSelection.getMasterSSID());
		try {
			status = hwGetProxy().queryAsyncMasterStatus(new SessionFlags(), essSessionID, masterSelection.getMaster(),
					masterSelection.getMasterLSS(), masterSelection.getMasterSSID());
		} catch (Exception e) {
			Log.exception(this, "getSequenceSpecifics", e);
		}
		return new GMESSSequenceSpecifics(status);
	}

	private Collection<PairExtended> getPairs() {
		Collection<PairExtended> pairs = new ArrayList<PairExtended>();
		for (PairLocal pair : Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName)) {
			pairs.add(new PairExtended(pair));
		}
		return pairs;
	}

	private static void setMessages(Collection<PairExtended> pairs, String msgID, Date cmdTime) {
		for (PairExtended pEx : pairs) {
			pEx.setNewMsgID(msgID, cmdTime);
		}
	}
}
