package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

/**
 * This class is the implementation of hardware instructions to support the MM mirror type.
 * 
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {
	
	/**
	 * Establish recently added target avail pairs
	 * 
	 * @param seqDirection
	 * @param pairsInTgtAvailable
	 * @param strTime
	 * @param flags
	 * @return true if at least one pair was established
	 * @throws ControlException
	 */
	private boolean startTargetAvailablePairs(final boolean seqDirection,
			final Collection<PairExtended> pairsInTgtAvailable, final String strTime, final CmdFlags flags)
			throws ControlException 
	{
		final String METHOD = "startTargetAvailablePairs";
		
		entry(this, METHOD);
		
		PPRCFlags pprcFlags = buildHWFlags(1, flags);
		pprcFlags.addOption(42);
		pprcFlags.removeOption(7);
		
		// Success is shown afterwards by each pair's new message being IWNR2011I. An empty pending
		// state is passed for this establish.
		copyCmd(seqDirection, pairsInTgtAvailable, "", pprcFlags, "IWNR2011I", strTime);
		
		ArrayList<PairExtended> problemPairs = new ArrayList<PairExtended>(pairsInTgtAvailable.size());
		ArrayList<PairExtended> stopPairs = new ArrayList<PairExtended>(pairsInTgtAvailable.size());
		ArrayList<PairExtended> goodPairs = new ArrayList<PairExtended>(pairsInTgtAvailable.size());
		
		Iterator<PairExtended> pairsInTgtAvailIterator = pairsInTgtAvailable.iterator();

		String associatedInactiveSequence = associatedInactiveSequence(seqDirection);
		
		while  (pairsInTgtAvailIterator.hasNext())
		{
			PairExtended pEx = pairsInTgtAvailIterator.next();
			// Failed pairs are sorted by hardware return code, compared case-insensitively. Pairs
			// with the codes that only get a trace are left alone. They are neither terminated nor
			// counted as problems.
			if (pEx.isNewMsgIDSuccess() == false)
			{	
				//Issue terminate to messages with corresponding hw return code
				//First look at hw code fc3 - pprc path has been removed
				if ("0fc3".equalsIgnoreCase(pEx.getHWReturnCode()) 
						|| "0f58".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					stopPairs.add(pEx);
					// Removing through the iterator also removes the pair from the caller's
					// collection. The 0fc3 and 0f58 pairs therefore drop out of the success count
					// below and out of any later use of that collection. The 0fc2 pairs stay in it
					// while also being terminated.
					pairsInTgtAvailIterator.remove();
				}
				//fc2 - volume pairs are in an invalid pair status
				else if ("0fc2".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to fc2. Need to terminate and full copy");
					stopPairs.add(pEx);
				}
				else if ("0f52".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a f52 error...do not try to establish regularly");
				}
				else if ("0f13".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f13 error...do not try to establish regularly");
				}				
				else if ("0F60".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f60 error...do not try to establish regularly");
				}
				//100 - Disconnected
				else if ("100".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Disconnected...do not try to establish regularly");
				}
				//101 - disconnected after command was sent
				else if ("101".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Disconnected after command sent...do not try to establish regularly");
				}
				//130 - Timeout
				else if ("130".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Timeout...do not try to establish regularly");
				}
				//131 - ESS/DS timeout
				else if ("131".equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of ESS/DS Timeout...do not try to establish regularly");
				}
				//Check for hex code 00000f01
				else if ("00000f01".equalsIgnoreCase(pEx.getHWReturnCode())) 
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to lack of resources... do not try to terminate.");
				}
				else 
				{
					problemPairs.add(pEx);
				}
			}
			else 
			{				
				turnOnCheckForMultiTargetFailoverForAssociatedPair(pEx, associatedInactiveSequence);
				goodPairs.add(new PairExtended(pEx));
			}
		}
		
		// Now terminate the problem pairs and ensure resync
		if (stopPairs.isEmpty() == false)
		{
			// This changes the caller's flags object, so the option stays set for any later use of
			// the same flags, not only for this assimilation.
			flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
			// This covers the 0fc2 pairs as well as the removed 0fc3 and 0f58 pairs. All of them
			// are assimilated with the time of this command.
			assimilatePairs(stopPairs, seqDirection, RMUtil.parseFormattedDate(strTime), flags, "IWNR2011I");
		}
		
		// Find out if one or more pairs successfully established
		boolean isAtLeastOnePairEstablished = false;
		// This only looks at pairs still in the collection, so pairs removed above are never
		// marked as established.
		for (PairExtended pTemp : pairsInTgtAvailable)
		{
			if (pTemp.isNewMsgIDSuccess())
			{
				isAtLeastOnePairEstablished = true;
				// Prep for updatePairs
				pTemp.setNewIsShadowing(true);
				pTemp.setNewIsConsistent(false);
				pTemp.setNewIsNew(false);
				pTemp.setNewState("Preparing");
				pTemp.setNewPendingState("DUPLEX");
				pTemp.setNewDirection(seqDirection);
				pTemp.setNewTimestamp("");
			}
		}
		
		exit(this, METHOD, isAtLeastOnePairEstablished);
		return isAtLeastOnePairEstablished;
	}

	/**
	 * Suspends the pairs of this driver that are not already suspended, defined or target available.
	 */
	@Override
	public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "stop";
		entry(this, METHOD);
		
		// The pre-purge runs unless NO_PRE_PURGE is set.
		if(!flags.isOptionSet(ContinuousCmdOption.NO_PRE_PURGE))
		{
			getStateMgr().handlePrePurgeOnStartGC(sequenceName);
		}
		
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		
		boolean allPairsForDriver = true;

		//Check if this cmd should be run against suspended pairs
		if (flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS)) {
			trace(this, METHOD, "INCLUDE_SUSPENDED_PAIRS option is set...will issue to suspended pairs as well");
		}
		
		ArrayList<PairExtended> pairsToStop = new ArrayList<PairExtended>(allPairs.size());		
		for (PairLocal pair : allPairs) 
		{
			debug(this, METHOD, "pair src:" + pair.getSourceID() + " pair tgt:" + pair.getTargetID() +
					" state=" + pair.getState() + " pendingstate=" + pair.getPendingState());
			//If a pair is in target available and the flag is set, then move it to suspended
			if ("Target Available".equals(pair.getState()) && flags.isOptionSet(ContinuousCmdOption.SET_TA_PAIRS_TO_SUSPENDED))
			{
				trace(this, METHOD, "pair is TA and option set to change to TA: " + pair.getSourceID());
				Repository.pair.updatePairState(pair, "Suspended");
			}
			else if (!pair.getPendingState().equals("SUSPENDED") &&
					!((pair.getState().equals("Defined")) && 
							(pair.getPendingState() == null || pair.getPendingState().equals(""))) &&
					(!"Suspended".equals(pair.getState()) || flags.isOptionSet(ContinuousCmdOption.INCLUDE_SUSPENDED_PAIRS))
					&& !"Target Available".equals(pair.getState()))
			{
				pairsToStop.add(new PairExtended(pair));
			}
			else
			{
				// Any pair skipped here means the command no longer covers every pair of the
				// driver.
				allPairsForDriver = false;
			}
		}	
		
		
		return stop(pairsToStop, flags, timestamp, allPairsForDriver);
	}

	protected CmdResult[] stop(final Collection<PairExtended> pairs, final CmdFlags flags, 
				final String timestamp) throws ControlException
	{
		// Callers of this overload never stop every pair of the driver, so false is passed.
		return stop(pairs,flags,timestamp,false);
	}

	
	/**
	 * Suspends the given pairs.
	 */
	protected CmdResult[] stop(final Collection<PairExtended> pairs, final CmdFlags flags, 
			final String timestamp, final boolean allPairsForDriver) 
			throws ControlException {
		final String METHOD = "stop";
		entry(this, METHOD);

		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		RMUtil.getFormattedDate(cmdTime);

		boolean sequenceDirection = getSequenceDirection();
		
		ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>(pairs.size());
		
		// An empty collection returns before any hardware command is sent.
		if (pairs.size() <= 0) {
			exit("stop", "There are no pairs to suspend");
			return new CmdResult[0];
		}

		
		PPRCFlags pprcFlags = new PPRCFlags(4, null);	
		
		copyCmd(sequenceDirection, pairs, "SUSPENDED", pprcFlags, "IWNR2012I", timestamp);

		for (PairExtended pEx : pairs)
		{
			// If this pair was suspended just now it should be added
			if ("IWNR2012I".equals(pEx.getMostRecentMsgID())) 
			{
				if (flags.isOptionSet(ContinuousCmdOption.MM_CONSISTENT_AFTER_STOP))
				{
					pEx.setNewIsConsistent(true);
				}
				else 
				{
					pEx.setNewIsConsistent(false);
				}
				pEx.setNewState("Suspended");
				pEx.setNewIsShadowing(false);
				suspendedPairs.add(pEx);
			}
			// On 0f52 treat the pair as suspended, keeping target available pairs in their state
			else if ("0f52".equals(pEx.getHWReturnCode()))
			{
				if ("Target Available".equals(pEx.getState()))
				{
					trace(this, METHOD, "Pair is target available, not moving to suspended.");
				}
				else {
					pEx.setNewState("Suspended");
				}
				pEx.setNewIsShadowing(false);
				pEx.setNewIsConsistent(false);
				trace(this, METHOD, "ignore 0f52 error on a stop as the source should be suspended");
				// The pair is given the success message even though the hardware returned 0f52, so
				// the result built below reports it as suspended.
				pEx.setNewMsgID("IWNR2012I", RMUtil.parseFormattedDate(timestamp));
			}
		}
		
		
		// Every pair is written back, including pairs that failed with a code other than 0f52.
		updatePairsInDB(pairs);
		
		exit(this, METHOD);
		return ResultPackage.cmdExit(pairs, false, null, cmdTime);
	}
	
	/**
	 * This is the terminate that is called from the issueCommand methodology. It checks the 
	 * command flags to decide which pairs are terminated and which only get their message cleared.
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException 
	{
		entry(this, "terminate");
		
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		
		// don't issue terminate, only set the pending state of the pairs that are not defined to "Tgt_Defined"
		if (flags.isOptionSet(ContinuousCmdOption.NO_TERMINATE_MARK_TGT_DEFINED))
		{
			Repository.pair.updatePairPendStateByDriverPairNotDefined(sessionName, driverName,
					"Tgt_Defined", sequenceName);
			
			exit(this, "terminate", "the option to not issue terminate was specified...only update pending state on pairs to tgt defined");
			return new CmdResult[0];
		}
		
		Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		Set<PairExtended> pairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		Set<PairExtended> partlyFailedOverPairsToTerminate = new HashSet<PairExtended>(allPairs.size());
		Collection<PairExtended> allPairEx = new ArrayList<PairExtended>(allPairs.size());
		Collection<PairExtended> pairsToClearMsg = new ArrayList<PairExtended>(allPairs.size());
		
		boolean terminateOnlyDefinedPairs = false;
		if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
		{
			terminateOnlyDefinedPairs = true;
			trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so only issue terminate to pairs that are defined");
		}
		
		boolean terminateIf6k800InCopySet = false;
		if (flags.isOptionSet(ContinuousCmdOption.TERM_IF_6K_800_IN_COPYSET))
		{
			trace(this, "terminate", "TERM_IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
			terminateIf6k800InCopySet = true;
		}
		
		boolean terminateOnlyNonFailedOverMTPairs = false;
		if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
		{
			trace(this, "terminate", "TERM_ONLY_NON_FAILED_OVER_MT_PAIRS is set...only terminate MT pairs that are not fully failed over");
			terminateOnlyNonFailedOverMTPairs = true;
		}

		//Check to see if we need to query the pairs state in another sequence
		if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED))	{

			String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.TERM_ONLY_IF_SEQ_X_DEFINED);
			trace(this, "terminate", "TERM_ONLY_IF_SEQ_X_DEFINED flag is set. Sequence "+sequenceToQuery + " will be checked.");

			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				allPairEx.add(pair);
			}
			
			String[] copysetIDs = getCopySetIDsFromPairs(allPairEx);

			Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(
					sessionName, sequenceToQuery, copysetIDs, "Defined");

			for (PairExtended pair : allPairEx)	{
				if(otherSeqDefCpSetIDs.contains(pair.getCopysetID())) {
					pairsToTerminate.add(pair);
				}
			}
		}
		else {
			for (PairLocal pairLocal : allPairs) {
				PairExtended pair = new PairExtended(pairLocal);
				allPairEx.add(pair);
				trace(this, "terminate", "pair state: "+pair.getState() + " pair pending state: "+pair.getPendingState());
				
				boolean pairIsPartlyFailedOver = isMTPairPartlyFailedOver(pair);
				
				//only add the pair if we are not checking for the DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING option,
				//or the options is set and the pending state isn't Tgt_Defined
				if ((!flags.isOptionSet(ContinuousCmdOption.DONT_TERM_IF_PAIRS_TGT_DEFINED_PENDING) || 
						!"Tgt_Defined".equals(pair.getPendingState())) && 
						(!terminateIf6k800InCopySet || doesPairHave6k800InTheCopyset(pair)))
				{
					// TERM_ONLY_DEFINED_PAIRS takes precedence over
					// TERM_ONLY_NON_FAILED_OVER_MT_PAIRS. Both replace the default rules below.
					if (terminateOnlyDefinedPairs)
					{
						//add the pair only if the pair is defined
						if (pair.getState().equals("Defined"))
						{
							pairsToTerminate.add(pair);
						}
					}
					else if (terminateOnlyNonFailedOverMTPairs)
					{
						if (pairIsPartlyFailedOver)
						{
							pairsToTerminate.add(pair);
						}
					}
					else 
					{
						//defined pairs are only terminated if requested or in a hardware consistency group,
						//otherwise their message is cleared
						if (((pair.getState().equals("Defined")) && 
								((pair.getPendingState().equals("")) )) || 
								(pair.getPendingState().equals("Defined")))
						{
							if (flags.isOptionSet(ContinuousCmdOption.TERM_DEFINED_PAIRS) || pair.getIsInHWConsistencyGroup())
							{
								pairsToTerminate.add(pair);
							}
							else if (pairIsPartlyFailedOver)
							{
								partlyFailedOverPairsToTerminate.add(pair);
							}
							else 
							{
								// These pairs get the success message without any hardware command
								// being sent. Only their stored message changes.
								pair.setNewMsgID("IWNR2013I", cmdDate);
								pair.setNewTimestamp("");
								pairsToClearMsg.add(pair);
							}
						}
						else 
						{
							pairsToTerminate.add(pair);
						}
					}
				}
			}
		}
				
		ArrayList<CmdResult> allResults = new ArrayList<CmdResult>();
		
		if (pairsToTerminate.size() > 0)
		{		
			CmdResult[] termresults = terminate(pairsToTerminate, flags, "IWNR2013I", timestamp);
			ProcessorHelper.mergeResults(termresults, allResults);
		}

		if (partlyFailedOverPairsToTerminate.size() > 0)
		{
			// The flags object is shared and is changed in place. The option must be added only
			// after the first batch is terminated, so that the ordinary pairs are terminated
			// without it. It stays set on the caller's flags afterwards.
			flags.addCmdOption(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS);
			CmdResult[] partlyfailedoveresults = terminate(partlyFailedOverPairsToTerminate, flags, "IWNR2013I", timestamp);
			ProcessorHelper.mergeResults(partlyfailedoveresults, allResults);
		}
		
		// When anything was selected, every pair of the driver is written back, including pairs
		// that were not selected.
		if (pairsToTerminate.size() <= 0 && partlyFailedOverPairsToTerminate.size() <= 0 && pairsToClearMsg.size() <= 0)
		{
			trace(this, "terminate", "there were no pairs that needed terminating or clearing");
		}
		else 
		{
			updatePairsInDB(allPairEx);
		}
						
		exit(this, "terminate");
		return allResults.toArray(new CmdResult[allResults.size()]);
	}
	
	/**
	 * Termination method used for driver calls.
	 */
	protected CmdResult[] terminate(final Collection<PairExtended> pairs, final CmdFlags flags, 
			final String successfulMessage, final String timestamp) throws ControlException 
	{
		entry(this, "terminate");
							
		Vector<CmdResult> additionalMessages = new Vector<CmdResult>();

		boolean issueTerminate = true;
		
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);

		boolean sequenceDirection;
		try {
			// A database failure here is logged and reported as IWNR2999E before any hardware
			// command is sent.
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[0]);
		}
		
		entry(this, "terminate", "direction is:" + sequenceDirection);
		
		//Don't terminate if only 6k ess pairs are to be terminated and the hardware supports force failover
		if (flags.isOptionSet(ContinuousCmdOption.TERM_6K_ESS_PAIRS_ONLY) && 
				hardwareSupportsForceFailover()) {
			trace(this, "terminate", "terminate only 6k ess is set...don't issue terminate");
			issueTerminate = false;
		}
		
		if (issueTerminate) {
				
			String hwCGName = getHWCGName();
		
			Log.info(this, "terminate", "Consistency Group name = " + hwCGName);

			// With no pairs there is nothing to terminate, but a named hardware consistency group
			// is still closed. Its result, if any, is the only one returned.
			if(pairs.size() == 0)
			{
				trace(this, "terminate", "0 pairs");

				if (hwCGName != null && !hwCGName.equals(""))
				{
					CmdResult cr = closeHWCGroup();
		
					if(cr != null)
					{
						return new CmdResult[] { cr };
					}
				}
				
				return new CmdResult[0];
			}
			
			if (hwCGName != null && !hwCGName.equals(""))
			{
				// only manage the session members if the hw group exists
				try {
					// A failure to change the session members is only logged, so the terminate and
					// the group close still run.
					manageSessionMemberCmd(1, pairs, false, sequenceDirection);
				} catch (HWException hwe) {
					Log.exception(this, "terminate", hwe);
				}
				
				terminateBasic(sequenceDirection, pairs, successfulMessage, timestamp, flags);
			
				// The group is closed only after its pairs have been terminated.
				CmdResult cr = closeHWCGroup();
				
				if (cr != null)
				{
					additionalMessages.add(cr);
				}
			}
			else
			{
				// stop the heartbeat before terminating
				if (isHeartbeatPropOn())
				{
					hwStopHeartbeat(sequenceDirection);
				}
				
				terminateBasic(sequenceDirection, pairs, successfulMessage, timestamp, flags);
			}
			
			//if the flag is set to terminate defined pairs, then we are requesting that the pairs
			//in the opposite direction be terminated as well.
			if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_DEFINED_PAIRS))
			{
				trace(this, "terminate", "TERM_ONLY_DEFINED_PAIRS is set so terminate in the opposite direction");
				terminateBasic(!sequenceDirection, pairs, successfulMessage, timestamp, flags);
			}
		}
		
		exit(this, "terminate");
		return ResultPackage.cmdExit(pairs, false, additionalMessages, cmdTime);
	}	
	
	/**
	 * Wrapper that freezes and then thaws the pairs if any of them are not suspended.
	 */
	public CmdResult[] freezeAndThaw(CmdFlags flags, String timestamp) throws ControlException {

		final String METHOD = "freezeAndThaw";
		
		//Check to see if any pairs are not suspended otherwise cannot call freeze and thaw
	   	Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
	   	
	   	boolean unSuspendedPairs = false;
	   	
	   	for(PairLocal pair : allPairs)
	   	{
	   		// Only Prepared and Preparing pairs count as not suspended. Any other state, including
	   		// Target Available, does not.
	   		if ("Prepared".equals(pair.getState()) || "Preparing".equals(pair.getState()))
	   		{
	   			unSuspendedPairs = true;
	   			break;
	   		}
	   	}
	   	
	   	//only call freeze/thaw if there are pairs that are not suspended
	   	if(unSuspendedPairs)
	   	{
	   		// Freeze runs before thaw. Their results are not returned, so callers always get an
	   		// empty array.
	   		freeze(flags, timestamp);
	   		thaw(flags, timestamp);
	   	}
	   	else
	   	{
			trace(this, METHOD, "no pairs to suspend");
	   	}
	   	
		return new CmdResult[0];
	}

}
