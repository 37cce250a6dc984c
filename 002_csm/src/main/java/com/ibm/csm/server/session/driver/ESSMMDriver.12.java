package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Driver for freeze, thaw, recover and failover on the pairs of this driver, session and sequence.
 * A freeze remembers its direction in frozenState so the next thaw can use it.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	// 0 = not frozen, 1 = frozen in the sequence direction, 2 = frozen in the opposite direction
	private int frozenState = 0;

	@Override
	public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
		if (timestamp == null) {
			throw new IllegalArgumentException("The timestamp parameter cannot be null.");
		}
		// Setup the return object.
		final String method = "freeze";
		entry(this, method);
		CmdResult[] cResults = new CmdResult[] {};
		CommandResult hwResult = null;
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection;
		try {
			// A database failure here is reported as IWNR2999E before any hardware command.
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		}
		catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[0]);
		}
		// continuous freeze....
		if ( flags.isOptionSet(ContinuousCmdOption.DO_NOT_FREEZE_IF_CONFIG_LOADED) ) {
			if ( ( getStateMgr().hasAnyConfigBeenLoaded(getSequenceName()) ) && (getStateMgr().isIOSConnected(sequenceName))) {
				exit(this,"config is loaded...freeze not issued to hw");
				return cResults;
			}
		}

		try {
			FreezeThawFlags ftFlags = new FreezeThawFlags(1);
			hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);
			
		} catch (HWException hwe) {
			// A freeze that throws leaves pair states and frozenState as they were. It only clears
			// pending state and records the message.
			Log.exception(this, "freeze", hwe);
			Collection<PairLocal> pairs = Repository.pair
					.findPairsByDriver(driverName, sessionName, sequenceName);
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for (PairLocal pair : pairs) {
				final PairExtended pEx = new PairExtended(pair);
				pEx.setNewPendingState("");
				pEx.setNewMsgID(hwe.msgID, cmdTime);
				pExList.add(pEx);
			}
			updatePairsInDB(pExList);
			exit(this, method);
			return ResultPackage.cmdExit(pExList, true, null, cmdTime);

		}

		// check the result code
		if (hwResult.getResultType() != 0) {
			Collection<PairLocal> pairs = Repository.pair
					.findPairsByDriver(driverName, sessionName, sequenceName);

			ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>(pairs.size());
			additionalMsgs.add(new CmdResult(hwResult.getMsgKey(), hwResult.getInserts()));

			// If there hardware results, add them in.
			final CommandResult[] hwCR = hwResult.getTheResults();
			if (hwCR != null) {
				trace(this, method, "There are individual hardware messages.");
				for (int i = 0; i < hwCR.length; i++) {
					additionalMsgs.add(hwCR[i]);
				}
			}

			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for (PairLocal pair : pairs) {
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewTimestamp("");
				pEx.setNewPendingState("");
				pEx.setNewState("Unknown");
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
				pExList.add(pEx);
			}
			updatePairsInDB(pExList);
			exit(this, method);
			return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
		} else {
			// Remember the direction of the freeze so that the thaw can use it
			if (sequenceDirection) {
				frozenState = 1;
			} else {
				frozenState = 2;
			}
			Repository.pair.updateAllPairsInDriverAfterCmd(sessionName, driverName,
					"Suspended", "", "IWNR2014I", new String[] {}, cmdTime, sequenceName);
		}
		// Return
		exit(this, method);
		return cResults;
	}

	@Override
	public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
		final String method = "thaw";
		entry(this, method);
		final Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		CommandResult hwResult = null;
		// Set the return object.
		CmdResult[] cResults = new CmdResult[] {};
		boolean sequenceDirection;
		try {
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		}
		catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[0]);
		}
		Log.info(this, method, "frozenstate="+frozenState);

		StateMgr sm = getStateMgr();
		boolean freeze_stop_option_set = false;
		if (sm != null) {
			Hashtable<String, Options> options = sm.getCopyRules().getOptions();
			if (options != null) {
				FreezePolicyOption freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY");
				// For multi-target rules the policy key gets the sequence name appended, e.g.
				// sequence "S2" reads "FREEZE_POLICYS2". This replaces the plain lookup even when
				// the appended key is absent.
				if (getStateMgr().isMultiTargetMMRules()) {
					freezepolicy = (FreezePolicyOption) options.get("FREEZE_POLICY" + sequenceName);
				}
				if ((freezepolicy != null) && freezepolicy.isSet()) {
					Log.info(this, method, "session " + sessionName + " has freeze and stop policy set");
					freeze_stop_option_set = true;
				}
			}
		}

		// When this flag is set and no freeze and stop policy is set, nothing is sent and no pair
		// is updated.
		if ( flags.isOptionSet(ContinuousCmdOption.THAW_ONLY_IF_FREEZE_STOP_SET)) {
			if ( !freeze_stop_option_set ) {
				Log.info(this, method, "freeze stop policy is not set " +
						"and the flag is set to only do thaw if freeze stop is set...so no thaw will be issued");
				return cResults;
			}
		}

		// A remembered freeze overrides the direction read from the database, so the thaw goes the
		// way the freeze went even if the sequence direction changed since. With frozenState 0,
		// the database direction is used.
		if ( frozenState > 0 ) {
			Log.info(this, method, "The session is in a frozen state so issue the thaw");
			if (frozenState == 1 ) {
				sequenceDirection = true;
			} else {
				sequenceDirection = false;
			}
		}
		try {
			FreezeThawFlags ftFlags = new FreezeThawFlags(2);
			// Sends the thaw command
			hwResult = hwFreezeThawCmd(sequenceDirection, ftFlags);

			// a thaw always goes both ways for a freeze & stop session
			if (freeze_stop_option_set) {
				Log.info(this, method, "freeze stop policy is set so issue in the opposite direction");
				hwFreezeThawCmd(!sequenceDirection, ftFlags);
			}
			
		} catch (HWException hwe) {
			Log.exception(this, method, hwe);
			Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName,
					sequenceName);
			Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>(1);
			additionalMsgs.add(new CmdResult(hwe.msgID, (String[]) null));
			
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for (PairLocal pair : pairs) {
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwe.msgID);
				pExList.add(pEx);
			}

			updatePairsInDB(pExList);
			exit(this, method);
			return ResultPackage.cmdExit(pExList, true, additionalMsgs, cmdTime);
		}
		// check the result code
		if (hwResult.getResultType() != 0) {
			Collection<PairLocal> pairs = Repository.pair
					.findPairsByDriver(driverName, sessionName, sequenceName);
			Collection<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
			for (PairLocal pair : pairs) {
				PairExtended pEx = new PairExtended(pair);
				pEx.setNewMsgIDWithHWReturnCode("IWNR2109E", cmdTime, hwResult.getMsgKey());
				pExList.add(pEx);
			}
			updatePairsInDB(pExList);
			exit(this, method);
			return ResultPackage.cmdExit(pExList, true, null, cmdTime);
		} else {
			// The frozen state is cleared only after a thaw with result type 0. After an error it
			// is kept, so a later thaw again uses the freeze direction.
			frozenState=0;
		}
		// Return
		exit(this, method);
		return cResults;
	}

	@Override
	public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException {

		
		final String method = "recover";
		entry(this, method);

		PPRCFlags pprcFlags = new PPRCFlags(1,
				new int[] { 41 });
		
		// The cascading option defaults to on when the property is absent.
		boolean cascading = CSMConfiguration.get("ess.mm.alwayssetcascading", true);
		
		// The cascading bit is only set when the config parm allows it
		if (cascading) {
			pprcFlags.addOption(43);
		}

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
 
		boolean currentSequenceDirection;
		boolean cmdDirection;
		try {
			currentSequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
			// Recover runs opposite the current sequence direction. The heartbeat is stopped in
			// the current direction first.
			cmdDirection = !currentSequenceDirection;
		}
		catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[0]);
		}
		
		//stop the heartbeat first before recovering
		if (isHeartbeatPropOn()) {
			hwStopHeartbeat(currentSequenceDirection);
		}

		Collection<PairLocal> pairs = Repository.pair
				.findPairsByDriver(driverName, sessionName, sequenceName);

		ArrayList<PairExtended> pairsToRecover = new ArrayList<PairExtended>(pairs.size());
		for (PairLocal pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pairsToRecover.add(pEx);
		}

		copyCmd(cmdDirection, pairsToRecover, "", pprcFlags, "IWNR2026I", timestamp);

		// Direction and shadowing change only for pairs whose command succeeded, but every pair is
		// set to Target Available.
		for (PairExtended pEx : pairsToRecover) {
			if (pEx.isNewMsgIDSuccess()) {
				pEx.setNewDirection(cmdDirection);
				pEx.setNewIsShadowing(false);
			}
			pEx.setNewState("Target Available");
			// Consistency group membership is cleared only for z/OS HyperSwap or HF sessions.
			if ((iszOSHyperSwap()) || (iszOSHF())) {
				pEx.setNewIsInHWConsistencyGroup(false);
			}
		}
		updatePairsInDB(pairsToRecover);
		CmdResult[] results = ResultPackage.cmdExit(pairsToRecover, false, null, cmdDate);
		exit(this, method);
		return results;
	}

	protected Collection<PairLocal> getPairs() {
		return Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
	}

	private boolean isForceFailover(PPRCFlags flags) {
		return flags.hasOption(47);
	}

	private boolean hardwareSupportsForceFailover() {
		// Both the true and the false box lookups must report 2107.
		String oneBoxType = getBoxTypeCommandWillBeIssuedTo(true);
		String twoBoxType = getBoxTypeCommandWillBeIssuedTo(false);
		// both storage systems must be of type 2107
		boolean supported = oneBoxType.equals("2107") && twoBoxType.equals("2107");
		trace(this, "hardwareSupports", "does hw support force failover: " + supported);
		return supported;
	}

	private boolean doesPairHave6k800InTheCopyset(PairExtended pair) {
		Collection<PointLocal> pointCollection = SessionDBCmdHandler.findPointsByCopyset(pair.getCopysetID(),
				sessionName);
		for (PointLocal point : pointCollection) {
			if (point.getPointID().indexOf("2107") == -1) {
				return true;
			}
		}
		return false;
	}

	private boolean doesPairHaveESETarget(PairExtended pair) {
		if (!pair.getTargetSEtype().equals(Element.SpaceEfficientType.ESE)
				&& !pair.getTargetSEtype().equals(Element.SpaceEfficientType.UNK)) {
			return false;
		}
		return true;
	}

	/**
	 * The checks run in order. Defined pairs pass only with the force option. Target Available
	 * pairs pass only with FAILOVER_TGTAVAIL_PAIRS, and then skip the consistency group and
	 * prepared filters below.
	 */
	private boolean shouldPairBeFailedOver(PairLocal pair, CmdFlags flags) {
		if ("Defined".equals(pair.getState())
				&& !flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_FAILBACK_FORCE)) {
			return false;
		}
		if ("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS)) {
			return true;
		}
		if ("Target Available".equals(pair.getState())) {
			return false;
		}
		if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_NOT_IN_CG) && pair.getIsInHWConsistencyGroup()) {
			return false;
		}
		if (!"Prepared".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.ONLY_PREPARED_PAIRS)) {
			return false;
		}
		if (flags.isOptionSet(ContinuousCmdOption.ONLY_PAIRS_IN_CG) && !pair.getIsInHWConsistencyGroup()) {
			return false;
		}
		return true;
	}

	private PairLocal findAssociatedPair(PairLocal pair, String assocatedSequence) {
		return Repository.pair.findPairByAssociatedPairAndSequence(pair, assocatedSequence);
	}

	public CmdResult[] failover(CmdFlags flags, String timestamp) throws ControlException {
		final String method = "failover";
		entry(this, method);

		Date cmdTime = RMUtil.parseFormattedDate(timestamp);

		Vector<CmdResult> additionalMessages = new Vector<CmdResult>();

		if ( flags == null ) {
			flags = new CmdFlags();
		}
		
		Boolean checkSeqXIsFrozen = flags.isOptionSet(ContinuousCmdOption.IF_SEQ_X_FROZEN);

		// This changes the caller's flags object, not a copy.
		if (getBaseCopyType() == SequenceInfo.CopyType.GC) {
			flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
			flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
		}

		PPRCFlags pprcFlags = buildHWFlags(1, flags);
		pprcFlags.addOption(41);
		pprcFlags.removeOption(2);
		boolean sequenceDirection = getSequenceDirection();
		
		Collection<PairLocal> pairs = getPairs();
		HashSet<String> seqXFrozenCopySetIDs = new HashSet<String>();
		Collection<PairExtended> pairsToFailover = new ArrayList<PairExtended>(pairs.size());
		// This mode sends no hardware command. It copies the timestamp and consistency of the
		// associated sequence's pair onto each Target Available pair and returns.
		if (flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY)) {
			String associatedSeq = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);						
			for ( PairLocal p : pairs ) {
				if ( "Target Available".equals(p.getState())  ) {
					PairLocal associatedPair = findAssociatedPair(p,associatedSeq);
					String consistentTime = "";
					if (associatedPair.getIsConsistent()) {
						consistentTime = associatedPair.getTimestamp();
					}
					Repository.pair.updatePairConsistency(p, consistentTime, associatedPair.getIsConsistent());

				}
			}
			return new CmdResult[] {};
		}


		//
		// Pre-check: if forceFailover is set, this option must be supported on hw
		if (isForceFailover(pprcFlags) && !hardwareSupportsForceFailover()) {
			exit(this, method, "Forced fail over is not supported on either the source or target storage system.");
			return new CmdResult[] {};
		}
				
		
		// With IF_SEQ_X_FROZEN, a pair is failed over only if some pair in the named sequence with
		// the same copyset is Suspended.
		if ( checkSeqXIsFrozen ) {
			String seq= flags.getOptionParameter(ContinuousCmdOption.IF_SEQ_X_FROZEN);
			Collection<PairLocal> seqXPairs = Repository.pair.findPairsBySequence(seq, sessionName);
			for ( PairLocal pair : seqXPairs ) {
				if ( "Suspended".equals(pair.getState()) ) {
					seqXFrozenCopySetIDs.add( pair.getCopysetID() );
				}
			}
		}

		for ( PairLocal p : pairs ) {
			if ( shouldPairBeFailedOver(p, flags) ) {
				if ( checkSeqXIsFrozen && seqXFrozenCopySetIDs.contains( p.getCopysetID() ) ) {
					pairsToFailover.add(new PairExtended(p));	
				} else if (!checkSeqXIsFrozen) {
					pairsToFailover.add(new PairExtended(p));	
				}
			}	
		}

		// The heartbeat is stopped only when at least one pair will be failed over.
		if (pairsToFailover.isEmpty()) {
			exit(this, method, "no pairs needed to be failed over");
			return new CmdResult[] {};
		}
		
		if (isHeartbeatPropOn()) {
			hwStopHeartbeat(sequenceDirection);
		}

		// At this point we have a list of all pairs that need to be failed over
		copyCmd(!sequenceDirection, pairsToFailover, "", pprcFlags,
				"IWNR2021I", timestamp);


		String cgName = getHWCGName();
		boolean thereIsAHWCG = ((cgName == null) || (cgName.length() == 0)) ? false : true ;
		
		Collection<PairExtended> pairsToRemoveFromHWCG = new ArrayList<PairExtended>(pairsToFailover.size());
		boolean allSuccess = true;
		

		// This must run before the loop below. It may reset the message of pairs that are already
		// failed over, and the loop decides success from that message.
		checkFailoverErrors(pairsToFailover, timestamp);
		Collection<PairExtended> fc1Pairs= new ArrayList<PairExtended>(pairsToFailover.size());
		
		for (PairExtended pair : pairsToFailover) {
	
			if (pair.isNewMsgIDSuccess()) {
				pair.setNewDirection(!sequenceDirection);
				pair.setNewState("Target Available");
				pair.setNewIsShadowing(false);
				pair.setNewPendingState("");
				if (thereIsAHWCG) {
					pairsToRemoveFromHWCG.add(pair);
				}
			} else {
				allSuccess = false;
				if ("0fc1".equalsIgnoreCase(pair.getHWReturnCode())) {
					fc1Pairs.add(pair);
				}
				
			}
		}
		
		// Pairs that failed with 0fc1 are terminated in the sequence direction. On success they
		// count as failed over but not consistent, with IWNR2035E. allSuccess stays false, so the
		// group is not closed.
		if ( !fc1Pairs.isEmpty() ) {
			// Pairs that failed with 0fc1 are terminated in the sequence direction
			PPRCFlags termTgtFlags = buildHWFlags(3, flags);
			termTgtFlags.addOption(1);

			copyCmd(sequenceDirection, fc1Pairs, "", termTgtFlags,"IWNR2013I", timestamp);
			
			for (PairExtended pair : fc1Pairs) {
				if (pair.isNewMsgIDSuccess()) {
					pair.setNewDirection(!sequenceDirection);
					pair.setNewState("Target Available");
					pair.setNewIsShadowing(false);
					pair.setNewPendingState("");
					pair.setNewIsConsistent(false);
					pair.setNewMsgID("IWNR2035E", RMUtil.parseFormattedDate(timestamp));
					if (thereIsAHWCG) {
						pairsToRemoveFromHWCG.add(pair);
					}
				}
			}
		}
	
			
		if ( ! pairsToRemoveFromHWCG.isEmpty() ) {
			debug(this, method, "Going to remove the successful pairs from the HW CG.");
			// A failure to remove pairs from the group is only logged. The pair updates are still
			// saved.
			try {
			manageSessionMemberCmd(1,
					pairsToRemoveFromHWCG, false, sequenceDirection);
			} catch (HWException e) {
				Log.exception(this, method, e);
			}
		}

		// The group is closed only if every pair succeeded on the first failover command.
		if (allSuccess && thereIsAHWCG) {
			// Everything was successful. The HW CG should have nothing in it anymore.
			debug(this, method, "failover was successful on all pairs, going to close the HW Consistency Group.");
			CmdResult cr = closeHWCGroup();
			if (cr != null) {
				additionalMessages.add(cr);
			}
		}
		// fc1Pairs holds the same objects as pairsToFailover, so their updates are saved here too.
		updatePairsInDB(pairsToFailover);		
		exit(this, method);
		return ResultPackage.cmdExit(pairsToFailover, false, additionalMessages, cmdTime, !sequenceDirection);
	}

	/**
	 * Performs a query on any pair that returned a certain error.
	 * 
	 * @param pairs to query (with certain error msgs)
	 * @param timestamp to apply to the pair
	 */
	protected void checkFailoverErrors(Collection<PairExtended> pairs, String timestamp) {
		final String method = "checkFailoverErrors";
		entry(this, method);
		Collection<PairExtended> requeryPairs = new ArrayList<PairExtended>(pairs.size());
		for (PairExtended pEx : pairs) {
			if ("0fc1".equalsIgnoreCase(pEx.getHWReturnCode()) ||
				"0fbf".equalsIgnoreCase(pEx.getHWReturnCode()) ||
			    "0fc0".equalsIgnoreCase(pEx.getHWReturnCode())) {
				requeryPairs.add(pEx);
			}
		}
		if (requeryPairs.isEmpty()) {
			exit(this, method);
			return;
		}
		boolean loggedMessage = false;
		Hashtable<PairExtended, Relationship> relationships = hwQueryPairs(false,
				getSequenceDirection(), requeryPairs);
		for (PairExtended pEx : requeryPairs) {
			Relationship rel = (Relationship) relationships.get(pEx);
			if (rel != null ) {
			    if ( "Defined".equalsIgnoreCase(rel.getPairState()) ||  ("SUSPENDED".equalsIgnoreCase(rel.getPairState())) ) {
				if (!loggedMessage) {
					trace(this, method,
							"Going to ignore 0fbf, 0fc0 or 0fc1 error for one or more pairs on a failover as the pair is already failed over...reset last result");
					loggedMessage = true;
				}
				pEx.setNewMsgID("IWNR2021I", RMUtil.parseFormattedDate(timestamp));
			    }
			}
		}
		exit(this, method);
	}

}
