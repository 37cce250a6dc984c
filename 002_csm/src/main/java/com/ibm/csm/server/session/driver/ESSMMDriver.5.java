package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Metro Mirror driver for ESS storage, which creates and deletes pairs for one sequence and
 * updates their state in the repository.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	/**
	 * Marked volatile so a change made on one thread is seen by the others. deletePairs reads it
	 * and clears it only when one pair is left in the driver.
	 */
	private volatile boolean needsToResetSoftFence = false;
	
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs,
			CmdFlags flags, String timestamp, CommandStatusListener statusListener)
			throws ControlException {
		String METHOD = "createPairs";

		entry(this, METHOD, new Object[]{pairs.size(), sequenceName, flags});

		Date date = RMUtil.parseFormattedDate(timestamp);

		ArrayList<CmdResult> additionalMsgs = new ArrayList<CmdResult>();

		Collection<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<PairExtended, T/*original*/> pairMapping = new HashMap<PairExtended, T>(pairs.size());

		for(T pair : pairs)
		{
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			pairMapping.put(pEx, pair);
		}

		if(flags==null) {
			flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
		} else {
			// The changes below, such as the GC option swap, are made on this copy or on fresh
			// defaults, not on the caller's flags object.
			flags = flags.clone();
		}
				
		boolean sequenceDirection = getSequenceDirection();
		if(getBaseCopyType()==SequenceInfo.CopyType.GC)
		{
			// For GC this removes SYNCHRONOUS, so addDetailedStatusMessage never posts the
			// waiting-for-prepared message for a GC sequence.
			flags.removeCmdOption(ContinuousCmdOption.SYNCHRONOUS);
			flags.addCmdOption(ContinuousCmdOption.EXTENDED_DISTANCE);
		}

		// if there are Non-Defined Pairs shadowing in underlying (nested) Sequence (other than myself, i.e. SEQ X in SLOT 2),
		// then we need to find out whether the SEQ X that is partially defined is active (in something other than Defined state)
		// and if so, we do NOT need to issue a FullCopy estab.
		boolean arePairsShadowing = Repository.pair.findPairsAreAnyInSequenceShadowing(this.sequenceName, this.sessionName);
		// Set to true only when pairs are shadowing, SEQUENCE_X_DETERMINES_FULLCOPY is set, and
		// none of these copysets is Defined in the named sequence.
		boolean fullCopyNeeded = false;

		if(arePairsShadowing && flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY)) {
			trace(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");

			String sequenceToQuery = flags.getOptionParameter
					(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);
			Log.info(this, METHOD, "Sequence "+sequenceToQuery+
					" will determine full copy/no copy");

			String[] copysetIDs = new String[pExs.size()];
			int index=0;
			for(PairExtended pEx : pExs)
			{
				copysetIDs[index] = pEx.getCopysetID();
				index++;
			}

			Set<String> otherSeqDefCpSetIDs = Repository.pair.
					findCopysetIDsForPairsBySequenceAndState(this.sessionName, sequenceToQuery, copysetIDs, "Defined");
			// if there are some pairs in this requested sequence in the Defined state (and others in a
			// more advanced state most likely), that means it's Ready To Copy, so no full copy needed here.
			if(otherSeqDefCpSetIDs.isEmpty()){
				Log.info(this, METHOD, "Sequence is not Defined....full copy necessary");
				fullCopyNeeded = true;
			}
		}

		// Optimization....now loop through and set messages here up front where we don't have to communicate with device
		Collection<PairExtended> pairsToEstablish = new ArrayList<PairExtended>(pExs.size());
		String hwCGName = getHWCGName();
		for(PairExtended pEx : pExs)
		{
			// Pairs that are not Defined, and Defined pairs when nothing is shadowing, get success
			// here without any device command. Only the rest go to the hardware.
			if( ! "Defined".equals(pEx.getState())){
				Log.info(this, METHOD, "Pair is not defined...already assimilated");
				pEx.setNewMsgID("IWNR2001I", date);
			} else {
				// at this stage all remaining pairs are in Defined state, so let's check if any other pairs in sequence shadowing
				if( ! arePairsShadowing ){
					// i.e. if no pairs in sequence are shadowing, then all pairs in this sequence are clean
					trace(this, METHOD, "No pairs shadowing in sequence.");
					pEx.setNewMsgID("IWNR2001I", date);
				} else {
					if(hwCGName!=null && !"".equals(hwCGName)){
						trace(this, METHOD, "there is a hwCGName defined");
						pairsToEstablish.add(pEx);
					} else {
						trace(this, METHOD, "There are pairs shadowing.");
						pairsToEstablish.add(pEx);
					}
				}
			}
		}

        
		boolean atLeastOnePairEstablished = false;
		Collection<PairExtended> pairsToAssimilate = new ArrayList<PairExtended>();

		if(!pairsToEstablish.isEmpty())
		{
			Log.info(this, METHOD, "Establishing "+pairsToEstablish.size()+" pairs.");

			PPRCFlags hwFlags = buildHWFlags(1, flags);

			if(fullCopyNeeded) {
				// For a full copy, option 7 is always on and option 6 always off, whatever
				// buildHWFlags returned.
				if(hwFlags.hasOption(6))
					hwFlags.removeOption(6);
				if(!hwFlags.hasOption(7))
					hwFlags.addOption(7);
			}

			// A path failure does not stop the establish. Its result is attached to every pair's
			// results through additionalMsgs, while any other exception is only logged.
			try {
				administerPath(sequenceDirection, flags, true);
			} catch (PathException pe) {
				// the intention here is to get this message saved to the Sequence
				// as an Action Result, BUT we won't throw an exception here and
				// keep the error from bubbling up higher, so we can continue processing the request.
				Log.info(this, METHOD, "adding PathException message to results.");
				additionalMsgs.add(pe.getCmdResult());
			} catch (Exception hwe) {
				Log.exception(this, METHOD, hwe);
			}

			// establish pairs with Duplex state
			copyCmd(sequenceDirection, pairsToEstablish, "DUPLEX", hwFlags, "IWNR2001I", timestamp);       

			for(PairExtended pEx : pairsToEstablish)
			{
				// IWNR2001I as the latest message means copyCmd succeeded for this pair. Pairs
				// that failed with hardware return code 0f12 are retried through assimilation
				// instead.
				if("IWNR2001I".equals(pEx.getMostRecentMsgID())) {
					pEx.setNewState("Preparing");
					// indicate with the correct pending state (DUPLEX) during Preparing phase
					pEx.setNewPendingState("DUPLEX");
					pEx.setNewIsShadowing(true);
					pEx.setNewIsConsistent(false);
					atLeastOnePairEstablished = true;
					
					PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
					// The whole source size, in tracks, is recorded as out of sync at the current
					// time.
					pl.addOutOfSyncCount(CapacityTools.getTracks(pl.getSourceSize()), System.currentTimeMillis());
					
				}
				else if("0f12".equalsIgnoreCase(pEx.getHWReturnCode())) {
					
					pairsToAssimilate.add(pEx);
				}
			}


		} 
		else 
		{
			Log.info(this, METHOD, "No pairs to establish");
		}


		//Now it's time to look at Assimilating pairs....
		if(!pairsToAssimilate.isEmpty()) {
			Log.info(this, METHOD, "Attempting to assimilate "+pairsToAssimilate.size()+" pairs");
			assimilatePairs(pairsToAssimilate, sequenceDirection, date, flags, "IWNR2001I");
			for(PairExtended pEx : pairsToAssimilate) {
				if(pEx.isNewMsgIDSuccess()) {
					// One successful assimilation is enough to post the sequence status message.
					atLeastOnePairEstablished = true;
					break;
				}
			}
		} else {
			Log.info(this, METHOD, "No pairs to assimilate");
		}


		//Group pairs together
		if(hwCGName!=null && !"".equals(hwCGName)){
			Collection<PairExtended> pairsToAddToCG = new ArrayList<PairExtended>(pairsToEstablish.size());
			// Only pairs that went to the hardware can join the consistency group. Pairs given
			// success up front are never added.
			for(PairExtended pEx : pairsToEstablish)
			{
				if(pEx.isNewMsgIDSuccess()) {
					
					// only add the pair once its peer in sequence X is Target Available
					if(flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
						trace(this, METHOD, "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
						String x_seq_name = flags.getOptionParameter
								(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
						
						String[] currentSeqIDs = new String[]{pEx.getCopysetID()};
						// This runs one repository query per pair.
						Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState
								(this.sessionName, x_seq_name, currentSeqIDs, "Target Available");
						Log.info(this, METHOD, "number of pairs found in tgt available state in sequence " +
								x_seq_name + " is " + peerIDs.size());
						if(peerIDs.contains(pEx.getCopysetID())) {
							pairsToAddToCG.add(pEx);
						}
					} else {
						pairsToAddToCG.add(pEx);
					}
				}
			}
			if(!pairsToAddToCG.isEmpty()) {
				Log.info(this, METHOD, "Attempting to add "+pairsToAddToCG.size()+" pairs to cg");
				try {					
					// A failure to add pairs to the group is only logged. It does not change any
					// pair's result.
					CmdResult cr = manageSessionMemberCmd(0, pairsToAddToCG, false, sequenceDirection);
					if(!cr.isSuccessful()) {

						Log.message(this, "createPair", cr);
					}
				} catch(HWException hwe) {
					Log.exception(this, "createPair", hwe);
				}
			}
		}
		// SEQUENCE pending state logic
		if(atLeastOnePairEstablished){
			addDetailedStatusMessage(flags);
		}

		// Pair state is written to the database before the results are built.
		updatePairsInDB(pExs);

		Map<T, CmdResult[]> results = new HashMap<T, CmdResult[]>(pairs.size());

		// Results are keyed by the caller's original objects, not by the PairExtended wrappers.
		for(Map.Entry<PairExtended, T> entry : pairMapping.entrySet())
		{
			PairExtended pEx = entry.getKey();
			T t = entry.getValue();

			CmdResult[] pairResults = ResultPackage.cmdExit(pEx, true, additionalMsgs, date,
					sequenceDirection);

			results.put(t, pairResults);
		}

		if(statusListener!=null) {
			// The listener gets a single event that reports every pair as done.
			statusListener.commandStatusEvent(new CommandStatusEvent(pairs.size(), pairs.size()));
		}

		exit(this, METHOD);

		return results;
	}


	//all pairs in the sequence that shadowing need to have a status msg so that when StateMgr looks at it
	// after commit, it will know to switch from Defined to Preparing state.
	private void addDetailedStatusMessage(CmdFlags flags) {
		entry(this, "addDetailedStatusMessage");
		StateMgr sm = getStateMgr();
		// With no StateMgr, the status message is skipped without raising an error.
		if(sm==null) {
			exit(this, "addDetailedStatusMessage", "StateMgr for "+sessionName+" is null.");
			return;
		}
		if(flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS))
		{
			 sm.addStatusMessage(new WaitingForPreparedMessage(this.sequenceName));
		}
		exit(this, "addDetailedStatusMessage");
	}

	
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp)
			throws ControlException {
		String METHOD = "deletePair";
		entry(this, METHOD, new Object[]{pair.getSourceID()+" "+pair.getTargetID(), flags});

		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();

		pairs.add(pair);

		// Single-pair form of deletePairs. The same flags object is passed on and may be changed
		// there.
		return deletePairs(pairs, flags, timestamp);
	}

	
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags,
			String timestamp) throws ControlException {
		String METHOD = "deletePairs";
		entry(this, METHOD, new Object[]{flags});

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		List<CmdResult> additionalMessages = new ArrayList<CmdResult>();


		boolean forceRemove = flags.isOptionSet(ContinuousCmdOption.FORCE_REMOVE_PAIR);

		ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());

		for(PairLocal pair : pairs)
		{
			pExList.add(new PairExtended(pair));
		}

		boolean sequenceDirection = getSequenceDirection();


		// The soft fence reset runs silently. Any exception is logged and deletion continues.
		if(needsToResetSoftFence) {
			/* the soft fence has to be cleaned up by adjusting the DoNotReset bit.
			 * no messages should propagate from here processing up to any point regarding this task, so resetting soft
			 * fence will happen silently.
			 */
			try {
				Log.info(this, METHOD, "try to reset soft fence on pairs ");
				
				issueResetSoftFenceIfNeeded(new CmdFlags(), pairs);
				
				if(Repository.pair.findNumPairsInDriver(this.sessionName, this.driverName, this.sequenceName)==1) {
					// now, that the LAST pair is about to be deleted, let's reset the
					// needsToResetSoftFence flag back to default
					clearNeedsToResetSoftFence();
				}
			} catch(Exception e) {
				//We don't care
				Log.exception(this, METHOD, e);
			}
		} else {
			Log.info(this, METHOD, "did not need to reset soft fence on pair ");
		}

		

		String hwCGName = getHWCGName();

		// Logic to remove this pair from the consistency group of the current driver
		if(hwCGName!=null && !hwCGName.equals("")) {

			removePairFromHWCGroup(pExList, cmdDate, additionalMessages);
            
			// Check for failure
			boolean failureRemovingFromCG = false;
			for(PairExtended pEx : pExList)
			{
				// Without FORCE_REMOVE_PAIR, any failure to leave the group stops the delete
				// before termination. With it, the failure is reported as an extra message and
				// deletion goes on.
				if(pEx.hasNewMsgID() && !pEx.isNewMsgIDSuccess())
				{
					if(!forceRemove)
					{
						failureRemovingFromCG = true;
						Repository.pair.updatePairLastResult(pEx);
					}
					else
					{
						additionalMessages.add(pEx.getLastResult());
					}

				}
			}
            
			if(failureRemovingFromCG && !forceRemove)
			{
				exit(this, METHOD, "failure removing pair from HWCGGroup");
				return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate, sequenceDirection);
			}

			try{
				// Try to close the HW CG if all the pairs are getting withdrawn
				int pairCount = Repository.pair.findNumPairsInDriver(this.sessionName,
						this.driverName,
						this.sequenceName);
				// The group is closed only when this request covers every pair in the driver. The
				// count is read before termination, so those pairs are still counted. For example,
				// 3 pairs in the driver and 3 deleted closes it; 2 deleted leaves it open.
				if(pairCount == pExList.size()) {


					CmdResult cr = closeHWCGroup();
					if(cr!=null)
					{
						additionalMessages.add(cr);
					}
				}
			} catch(Throwable e)  {
				Log.exception(this, METHOD, e);
			}


		}
        
		ArrayList<PairExtended> pairsToTerminate = new ArrayList<PairExtended>(pExList.size());
		for(PairExtended pEx : pExList)
		{
			trace(this, METHOD, "pair state = "+pEx.getState()+"    pending state = "+
					pEx.getPendingState());
			// Pairs still Defined without a pending DUPLEX, or every pair when the session state
			// is Defined, need no hardware terminate. A Defined pair pending DUPLEX is still
			// terminated.
			if(("Defined".equals(pEx.getState()) && !"DUPLEX".equals(pEx.getPendingState())) ||
					"Defined".equals(getStateMgr().getState()))
			{
				pEx.setNewMsgID("IWNR2002I", cmdDate);
			}
			else
			{
				pairsToTerminate.add(pEx);
			}
		}

		if(!pairsToTerminate.isEmpty())
		{
			// This adds SKIP_UNFENCE to the flags object that was passed in.
			flags.addCmdOption(ContinuousCmdOption.SKIP_UNFENCE);
			terminateBasic(sequenceDirection, pairsToTerminate, "IWNR2002I", timestamp, flags);
		}

		try{
			// Try to withdraw the heartbeat if all the pairs are getting withdrawn
			int pairCount = Repository.pair.findNumPairsInDriver(this.sessionName,
					this.driverName, this.sequenceName);
			// The heartbeat stops only when all pairs in the driver are being deleted and the
			// heartbeat property is on. Errors are logged and do not fail the delete.
			if(pairCount == pairs.size() && isHeartbeatPropOn()) {
				hwStopHeartbeat(sequenceDirection);
			}
		} catch(Throwable e1) {
			Log.exception(this, METHOD, e1);
		}


		for(PairExtended pEx : pExList)
		{
			Repository.pair.updatePairInformation(pEx, pEx.getNewState(), pEx.getNewPendingState(), pEx.getNewIsNew(),
					pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(), pEx.getLastResult(),
					0, pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());
		}

		exit(this, METHOD);
		return ResultPackage.cmdExit(pExList, true, additionalMessages, cmdDate, sequenceDirection);
	}

}
