package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import java.util.ArrayList;
import java.util.List;

public class ZOSHyperswapManager implements IZOSHyperswapManager,
		InternalEventListener, CSMComponent, IZOSEventManager {

	/**
	 * Set the results for all the pairs of all the sequences that belong to the session
	 *
	 * @param sessionName
	 * @param result  the command result whose first entry is recorded on the pairs
	 * @param hsrp  the HyperSwap response packet
	 * @param sequenceName
	 */
	private void setLastResults(String sessionName, RMCmdResult result, ZOSHyperswapResponsePacket hsrp, String sequenceName) {
		final String METHOD = "setLastResults";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq);

		// A null or empty result changes nothing. Only the first entry is ever recorded.
		if(result == null || result.getResults().length == 0) {
			Log.warning(this, METHOD, "No CmdResults.");
	        return;
	    }
	    CmdResult first = result.getResults()[0];
	    StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);

		SequenceInfo inputSeqInfo = sm.getSequenceInfo( sequenceName );

		ArrayList<SequenceInfo> sequencesToUpdate = findSequencesToLoad(sessionName, sequenceName);

		// In multi-target sessions, command-available and disabled sequences are added even if
		// findSequencesToLoad did not return them.
		if ( sm.isMultiTargetMMRules() )
		{
			// also update the sequences that are command-available or disabled
			for ( SequenceInfo si : sm.getSequences() )
			{
				if ( si.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Cmd_Available || si.getIOSLoadState() == SequenceInfo.IOSLoadState.HS_Disabled )
					sequencesToUpdate.add( si );
			}
		}

		for(SequenceInfo seq: sequencesToUpdate) {
			Log.trace(this, METHOD, "*****HYPERSWAP***** process last results for session " + seq.getSessionName() + " and sequence " + seq.getSequenceName());

			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			// Sequences other than the input one are updated only when their load type matches the
			// input sequence.
			if((!currSessSeq.equals(inputSessSeq)) && (!areAllSeqsSameLoadType(inputSeqInfo, seq)))
			{
				Log.info(this, METHOD, "will not update last results because input session " + sessionName + "|" + sequenceName + " does not have the same load type as " + seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			StateMgr stateMgr = getSessionMgr().getSessionStateMgr( seq.getSessionName() );
			// This is read before the helper calls below can mark the sequence disabled. As a
			// result, the IWNR5422E message is logged only on the transition into the disabled
			// state.
			boolean seqAlreadyMarkedDisabled = stateMgr.isIOSDisabled( seq.getSequenceName() );
			// When the operator disabled HyperSwap, the sequence is marked HS_Disabled only from
			// these four states. The keepReasonCodeOnPair flag leaves pairs that already carry the
			// operator reason code untouched.
			if ( isDisabledByOperatorMessage( first ) && stateMgr.isMultiTargetMMRules() )
			{
				for ( String sequence: findHSSequences( seq.getSessionName() ) )
				{
					if ( !sequence.equals( seq.getSequenceName() ) )
					{
						// done once for each other sequence in this multi-target configuration
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo( seq.getSequenceName() ).getIOSLoadState();
						if ( loadState == SequenceInfo.IOSLoadState.HS_Capable || loadState == SequenceInfo.IOSLoadState.HS_Cmd_Available
								|| loadState == SequenceInfo.IOSLoadState.HS_Load_Issued || loadState == SequenceInfo.IOSLoadState.HS_Disabled )
						{
							stateMgr.setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Disabled );
							setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), false, false, true );
						}
					}
				}
			}
			// the command succeeded, so overwrite the results that were disabled by the operator
			else if ( first.isSuccessful() && stateMgr.isMultiTargetMMRules() )
			{
				// After a success, only pairs still showing the operator-disable result are
				// overwritten, and the load state is recomputed.
				for ( String sequence : findHSSequences( seq.getSessionName() ) )
				{
					if ( !sequence.equals( seq.getSequenceName() ) )
					{
						SequenceInfo.IOSLoadState loadState = stateMgr.getSequenceInfo( seq.getSequenceName() ).getIOSLoadState();
						if ( loadState == SequenceInfo.IOSLoadState.HS_Disabled )
						{
							setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), true, true, false );
						}
					}
				}
			}
			// now do the update for this particular seq
			setLastResultsHelper( seq.getSessionName(), first, hsrp, seq.getSequenceName(), false/*only overwrite disabled by operator*/, true/*recompute ios load state*/, false );

			if ( !seqAlreadyMarkedDisabled && first.getMsgKey().equals( "IWNR5422E" ) )
			{
				// log the disable message only when the sequence was not already marked disabled
				Log.message( this, METHOD, first );
			}
		}
	}
	
	/**
	 * If the response packet does not indicate that HyperSwap is degraded, replace the degraded
	 * last result on the pairs of the sequences with a new result.
	 *
	 * @param sessionName
	 * @param sequenceName
	 * @param hsrp  the HyperSwap response packet
	 * @return true if any pair was updated false otherwise
	 */
	private boolean clearDegradedStateOnPair(String sessionName, String sequenceName, ZOSHyperswapResponsePacket hsrp) 
	{
		boolean pairUpdated = false;
		// Nothing is cleared while the packet still reports degradation. An exception skips the
		// remaining pairs of that sequence, but the other sequences are still processed.
		if (!hsrp.isHyperSwapDegraded()) {
			for( SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName) ) 
			{
				try {
					for( PairLocal pair : Repository.pair.findPairsBySequence(seq.getSequenceName(), seq.getSessionName()) ) 
					{
						String msgKey = pair.getLastResult().getMsgKey();
						if("IWNR5444W".equals(msgKey)) 
						{
							// The inserts are session, copyset, source and target, in that order.
							pair.setLastResult(new CmdResult("IWNR2071I", new String [] {pair.getSessionName(), pair.getCopysetID(), pair.getSourceID(), pair.getTargetID()}));
							Repository.pair.updatePairLastResult(pair);
							pairUpdated = true;
						}
					}
				} catch(Exception e) {
					Log.exception(this, "clearDegradedStateOnPair", e);
				}
			}
		}
		return pairUpdated;
	}
	
	/**
	 * Record the command result on the prepared pairs of the sequences.
	 *
	 * @param sessionName
	 * @param first  the command result to record on the pairs
	 * @param hsrp  the HyperSwap response packet
	 * @param sequenceName
	 * @param onlyOverwriteDisabledByOperator  If true, then only overwrite the command result
	 * if it previously was disabled by the operator.
	 * @param recomputeIOSLoadState  If true, recompute the IOSLoadState. If false, then 
	 * retain the existing load state.
	 * @param keepReasonCodeOnPair  If true, then don't overwrite a disabled by operator
	 * result on the pair.
	 */
	private void setLastResultsHelper(String sessionName, CmdResult first, ZOSHyperswapResponsePacket hsrp, String sequenceName, boolean onlyOverwriteDisabledByOperator, boolean recomputeIOSLoadState, boolean keepReasonCodeOnPair) {

		final String METHOD = "setLastResultsHelper";
		String inputSessSeq = sessionName + "|" + sequenceName;
		Log.entry(this, METHOD, inputSessSeq + " recomputeIOSState: " + recomputeIOSLoadState );

		SequenceInfo inputSeqInfo = getSessionMgr().getSessionStateMgr(sessionName).getSequenceInfo(sequenceName);
		for(SequenceInfo seq: findSequencesToLoad(sessionName, sequenceName)) {

			Log.trace(this, METHOD, "process last results for session " + seq.getSessionName() + " and sequence " + seq.getSequenceName());
			String currSessSeq = seq.getSessionName() + "|" + seq.getSequenceName();
			if((!currSessSeq.equals(inputSessSeq)) && (!areAllSeqsSameLoadType(inputSeqInfo, seq)))
			{
				Log.info(this, METHOD, "will not update last results because input session " + sessionName + "|" + sequenceName + " does not have the same load type as " + seq.getSessionName() + "|" + seq.getSequenceName());
				continue;
			}

			SessionMgr sessionMgr = getSessionMgr();
			if(sessionMgr == null) 
			{
				 Log.warning(this, METHOD, "No SessionMgr object.");
				 // This returns from the whole method, so later sequences in the list are not
				 // processed either.
				 return;
			}
			
			boolean setIsHWCG = setIsHWCG(seq.getSessionName(), seq.getSequenceName());
			PairInfo pairInfo = sessionMgr.getPairInfo(seq.getSessionName(), seq.getSequenceName());

			Pair[] pairs = pairInfo.getPairs();
			if(pairs == null) 
			{
				 Log.warning(this, METHOD, "No pairs object.");
				 // This also returns from the whole method, skipping any remaining sequences.
				 return;
			}
			int countUpdatedPairs = 0;
			int countErrorPairs = 0;

			for(int i = 0; i < pairs.length; ++i) 
			{
				// look up the cached pair
				PairLocal pair = Repository.pair.findPair(pairs[i].getSourceID(), pairs[i].getTargetID(), seq.getSessionName());

				// A pair is updated only if it is cached and Prepared. It must also be covered by
				// a load response, be a non-new pair without a hardware consistency group, or be a
				// member of that group.
				if((pair != null && pair.getState().equals("Prepared")) && (isLoadResponse(hsrp) || isBasicHSAndLoadedPair( setIsHWCG, pair) || isInTheCG(setIsHWCG, pair)))
				{
					if( (pair.getLastResult() != null) && (pair.getLastResult().getMsgKey().equals("IWNR5423E")) && ( first.getMsgKey().equals("IWNR5424E") || first.getMsgKey().equals("IWNR5422E") ) )
					{
						// leave an IWNR5423E result alone when the new result is IWNR5424E or IWNR5422E
						continue;
					}
					
					// If we only want to update sequences who have already been marked as disabled by the operator then check to make sure 
					// the pair has been marked as such. If not do not update the command result.
					if( onlyOverwriteDisabledByOperator && (pair.getLastResult() != null) && !isDisabledByOperatorMessage(pair.getLastResult()) )
					{
						countErrorPairs++;
						continue;
					}
					else if ((keepReasonCodeOnPair) && (pair.getLastResult() != null) && (isDisabledByOperatorMessage(pair.getLastResult())))
					{
						countErrorPairs++;
						continue;
					}
					
					countUpdatedPairs++;
					
					// record the command result on the pair
					pair.setLastResult(first);
					Repository.pair.updatePairLastResult(pair); 
				}
			}

			if ( recomputeIOSLoadState )
			{
				// all pairs updated: commands are available; otherwise, without error pairs: capable
				if ( countUpdatedPairs == pairs.length && first.isSuccessful() && pairs.length > 0 )
				{
					sessionMgr.getSessionStateMgr( seq.getSessionName() ).setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Cmd_Available );
				}
				else if ( first.isSuccessful() && countErrorPairs == 0 && pairs.length > 0 )
				{
					sessionMgr.getSessionStateMgr( seq.getSessionName() ).setIOSStateForSequence( seq.getSequenceName(), SequenceInfo.IOSLoadState.HS_Capable );
				}
 			}
			
			// refresh the session state and its information
			sessionMgr.getSessionStateMgr(seq.getSessionName()).changeSessionStateAndUpdateInfo( sessionMgr.getSessionStateMgr( seq.getSessionName() ).getState(), null );
		}
	}

	private boolean isLoadResponse(ZOSHyperswapResponsePacket hsrp) {
		// Only response code 1 counts. With it, every Prepared pair is updated regardless of group
		// membership.
		return( hsrp.getResponseCode() == 1 );
	}

	private boolean isBasicHSAndLoadedPair( final boolean setIsHWCG, PairLocal pair ) 
	{
		// Without a hardware consistency group, only pairs that are not new are updated.
		return((!setIsHWCG) && (!pair.getIsNew()) );
	}

	private boolean isInTheCG( final boolean setIsHWCG, PairLocal pair ) 
	{
		// With a hardware consistency group, only its member pairs are updated.
		return((setIsHWCG) && (pair.getIsInHWConsistencyGroup()) );
	}

	private boolean isDisabledByOperatorMessage( CmdResult result ) {
		// the first insert holds the reason code 0x8000 (32768) in hex
		return ( (result.getMsgKey().equals("IWNR5422E")) && (result.getInserts() != null) && (result.getInserts().length >= 1) && ( (Integer.toHexString(32768)).equals(result.getInserts()[0]) ) );
	}
	
	
	/**
	 * Same as processPingEvent with the sequence name before the handler.
	 */
	public void processPingEvent( String sessionName, ZOSHyperswapResponsePacket hsrp, ZOSHyperswapHandler hyperswapHandler, String sequenceName ) {
		// This overload only reorders the arguments.
		processPingEvent( sessionName, hsrp, sequenceName, hyperswapHandler );
	}

	/**
	 * Process the results of a ping operation.
	 *
	 * @param sessionName
	 * @param hsrp
	 * @param sequenceName
	 * @param hyperswapHandler
	 */
	public void processPingEvent( String sessionName, ZOSHyperswapResponsePacket hsrp, String sequenceName, ZOSHyperswapHandler hyperswapHandler ) {

		final String METHOD = "processPingEvent";
		Log.info(this, METHOD, "processing for session " + sessionName + " and sequence " + sequenceName + " entry for token: " + hsrp.getRequestToken());

		// On a standby server the event is still processed; this is only logged.
		if( !getHaMgr().isActive() ) {
			Log.info(this, METHOD, "Standby Server");
		}

		SessionMgr sessionMgr = getSessionMgr();
		if(sessionMgr == null) {
			Log.warning(this, METHOD, "SessionMgr is null");
			return;
		}

		// 2048: purge in progress
		if(hsrp.getSessionStatusFlags() == 2048) {
			Log.info(this, METHOD, "Purge in progress event --- ignore this event and process it only when the purge is complete.");
			return;
		}

		// The finally block unlocks the session whenever lockheld is true, so every exit after
		// this point unlocks, including the early exit when no configuration is loaded and any
		// exception.
		boolean lockheld = false;
		try {
 			Log.trace(this, METHOD, "Obtaining lock");
			lockheld = true;
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			stateMgr.getSessionLock().lockSession();

			// let's reping to get the latest information
			Log.trace(this, METHOD, "reping to get the lastest information after obtaining session lock");
			// Pinging again after taking the lock means the decisions below use the state as of
			// now, not when the event was queued. The passed-in packet is kept when the ping
			// returns null, a non-zero return code or no results.
			HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);
			if(res != null && res.getReturnCode() == 0 && res.getResults() != null) {
				Log.trace(this, METHOD, "retrieved latest information from reping");
				hsrp = res.getResults();
			}
			else {
				Log.trace(this, METHOD, "reping failed so use passed in hsrp");
			}

			boolean swapDone = false;
			boolean actionDone = false;
			boolean forceStateMgrUpdate = false;

			// Without any loaded configuration the event is ignored, but the lock is still
			// released.
			if(stateMgr.hasAnyConfigBeenLoaded(sequenceName)) 
			{
				// reset degraded pair results when the response packet no longer reports degradation
				if (!hsrp.isHyperSwapDegraded()) 
				{
					boolean pairsChanged = clearDegradedStateOnPair( sessionName, sequenceName, hsrp );
					if ( pairsChanged )
						forceStateMgrUpdate = true;
				}

				if( isNotLoaded(hsrp) ) 
				{
					Log.info(this, METHOD, "no config so determine if the swap has occurred");
					boolean setIsHWCG = setIsHWCG( sessionName, sequenceName );

					// The swap check runs only if anyOld returns true for the session and
					// sequence.
					if( anyOld( setIsHWCG, sessionName, sequenceName ) ) 
					{
						if ( stateMgr.isMultiTargetMMRules() )
						{
							// determine the action for all the sequences.
							List<Action> actions = new ArrayList<Action>( 2 );
							for ( String sequence : findHSSequences( stateMgr ))
							{
								// Each call pings HSIB again, once per HyperSwap sequence.
								Action action = determineIfSwapOccurred( sessionName, sequence, hyperswapHandler, lockheld, setIsHWCG );
								actions.add( action );
							}
							
							// If any sequence swapped, only the swap actions run and the reload or
							// no-op decisions for the other sequences are dropped. Otherwise every
							// action runs, and any action other than NoAction counts as an action
							// taken.
							if ( hasSwapAction( actions ) )
							{
								for ( Action action : actions )
								{
									if ( action instanceof PerformSwapAction )
									{
										action.performAction();
										swapDone = true;
										actionDone = true;
									}
								}
							}
							else
							{
								for ( Action action : actions )
								{
									action.performAction();
									if( action instanceof NoAction ) 
									{
										Log.info(this, METHOD, "no action needed to be taken based on this ping event ");
									}
									else
									{
										actionDone = true;
									}
								}
								
							}
						}
						else
						{
							Action action = determineIfSwapOccurred( sessionName, sequenceName, hyperswapHandler, lockheld, setIsHWCG );
							action.performAction();
							if ( action instanceof PerformSwapAction )
							{
								swapDone = true;
								actionDone = true;
							}
							else if( action instanceof NoAction ) 
							{
								Log.info(this, METHOD, "no action needed to be taken based on this ping event ");
							}
							else
							{
								actionDone = true;
							}
						}
					}
				}
				else
				{
					// it was loaded ...
					if(isDisabledByOperator(hsrp)) 
					{
						// the operator disabled the hyperswap so let's set the status accordingly
						Log.warning(this, METHOD, "the swap was not done but hyperswap was disabled by the operator");
						actionDone = true;
					}
					else if ( (!stateMgr.isIOSDisabled(sequenceName) && !stateMgr.getSessionIOSStatus().equals("hs disabled")) || !isEnabled(hsrp) ) 
					{
						if ( hsrp.isHyperSwapDegraded() ) {
							Log.warning(this, METHOD, "result packet indates that hyperswap is degraded...check on hyperswap enablement");
							actionDone = true;
						}
						else if ( isBasicHSAndCurrentlyMarkedNotEnabled( stateMgr ) && isEnabled( hsrp ) )
						{
							Log.warning(this, METHOD, "the swap was not done but hyperswap was previously disabled but is now enabled");
							actionDone = true;
						}
						else if(!isEnabled(hsrp)) 
						{
							Log.warning(this, METHOD, "the swap was not done and hyperswap was not previously disabled, but session status flags are non zero...so need to check enablement");
							actionDone = true;
						}
					}
					else
					{
						// marked disabled here but the response packet reports enabled
						Log.warning(this, METHOD, "the swap was not done but hyperswap was previously disabled but is now enabled");
						actionDone = true;
					}
				}

				// A swap handles its own state change, so enablement is rechecked only when
				// something else was detected.
				if(!swapDone && actionDone )
				{
					Log.trace(this, METHOD, "the swap was not done so check on hyperswap enablement" );
					determineHSIBEnablement(hsrp, lockheld, sequenceName, hyperswapHandler);
					boolean newEnabled = false;
					// Enablement is judged only by bit 0x8000 of the status flags. Other bits are
					// ignored.
					if((hsrp.getSessionStatusFlags() & 0x8000) != 0) {
						newEnabled = false;
					}else {
						newEnabled = true;
					}
					// No enablement event is sent while the session is in the Defined state.
					if(!sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined"))
					{
						processEnablementEvent(sessionName, newEnabled, lockheld, sequenceName);
					}
				}
				if ( forceStateMgrUpdate ) {
					for( SequenceInfo seq : findSequencesToLoad(sessionName, sequenceName) ) {
						getSessionMgr().getSessionStateMgr(seq.getSessionName()).updateStateMgrInformation(false, true);						
					}					
				}
			}
			else
			{
				Log.trace(this, METHOD, "The session is no longer marked as having a loaded configuration so ignore the event" );
			}
		}
		catch(Exception e) 
		{
			Log.exception(this, "processPingEvent: operation received fatal error", e);
		}
		finally
		{
			if(lockheld)
			{
				lockheld = false;
				getSessionMgr().getSessionStateMgr(sessionName).getSessionLock().unlockSession();
			}
		}
		Log.info(this, METHOD,"exit");
   	}

	boolean isBasicHSAndCurrentlyMarkedNotEnabled(StateMgr stateMgr) {
		String currHSStatus = stateMgr.getHyperSwapStatus();
		// Only Basic HyperSwap counts, and only in one of these three statuses.
		if( "Basic HyperSwap".equals(stateMgr.getCopyRules().getName())
			&& ("hs disabled".equals(currHSStatus) || "off".equals(currHSStatus) || "hs not loaded".equals(currHSStatus)) ) 
		{
			return true;
		}
		return false;
	} 

	private boolean hasSwapAction( List<Action> actions )
	{
		for ( Action action : actions )
		{
			if ( action instanceof PerformSwapAction )
				return true;
		}
		return false;
	}

	private Action determineIfSwapOccurred(String sessionName, String sequenceName, ZOSHyperswapHandler hyperswapHandler, boolean lockheld, boolean setIsHWCG) {

		final String METHOD = "determineIfSwapOccurred";

		Log.info(this, METHOD, "Issuing a ping to HSIB to check on session status for session " + sessionName + " and sequence " + sequenceName);
		HSIBCommandResult res = hyperswapHandler.pingHSIB(sessionName, hyperswapHandler.getDefaultTimeout(), sequenceName);

		if(res != null && res.getResults() != null) {
			// The configuration is gone when the packet reports not loaded or return code 8 with
			// reason code 0. Any other reply means the event is stale.
			if((res.getResults().getReturnCode() == 8 && res.getResults().getReasonCode() == 0) || isNotLoaded(res.getResults())) {
				// config was removed, so now we need to figure out if it was a swap or a reload?
				Log.info(this, METHOD, "event was correct...config did go away...continue to process it for session " + sessionName);

				boolean dbDirection = getHyperswapDirectionFromDB(sessionName, sequenceName);
				boolean plxDirection = getHyperswapDirectionFromPLX(sessionName, sequenceName, dbDirection);
				Log.info(this, METHOD, "No current config. Swap occurred = " + (dbDirection != plxDirection));
				// A direction in the packet that differs from the stored one means a swap
				// occurred. The same direction means a reload.
				if ( dbDirection != plxDirection )
				{
					// the direction changed, so a swap happened
					return new PerformSwapAction( sessionName, sequenceName, lockheld, setIsHWCG );
				}
				else 
				{
					Log.info( this, METHOD, "no config --- disabling HyperSwap" );
					return new PerformReloadAction( sessionName, sequenceName );
				}
			}
			else{
				Log.info(this, METHOD, "config found for session" + sessionName + " event must be an old event so ignore");
				return new NoAction( sessionName, sequenceName );
			}
		}
		else{
			// If the ping fails, no action is taken and the event is dropped.
			Log.error(this, METHOD, "failed to requery hyperswap info...going to ignore the event for now...customer may have to do a refesh states");
			return new NoAction( sessionName, sequenceName );
		}
	}

	/**
	 * An Action is a decision made now and carried out later by performAction.
	 */
	private abstract class Action {
		protected final String sessionName;
		protected final String sequenceName;

		private Action( String sessionName, String sequenceName ){
			this.sessionName = sessionName;
			this.sequenceName = sequenceName;
		}

		abstract void performAction();

	}

	private class NoAction extends Action {

		NoAction(String sessionName, String sequenceName)
		{
			super(sessionName, sequenceName);
		}

		@Override
		void performAction() {
			// do nothing
		}
	}

	private class PerformSwapAction extends Action {

		private final boolean lockheld;
		private final boolean setIsHWCG;

		PerformSwapAction( String sessionName, String sequenceName, boolean lockheld, boolean setIsHWCG  )
		{
			super(sessionName, sequenceName);
			this.lockheld = lockheld;
			this.setIsHWCG = setIsHWCG;
		}

		@Override
		void performAction() {
			StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
			// With a hardware consistency group, the state change event is sent after the swap
			// event.
			processSwapEvent( sessionName, lockheld, sequenceName, false );

			// with a hardware consistency group, also send the HyperSwap state change event
			if( setIsHWCG ) {
				stateMgr.processEvent( getHyperSwapStateChangeEvent( stateMgr, sequenceName ) );
			}
		}
	}

	private class PerformReloadAction extends Action {

		PerformReloadAction( String sessionName, String sequenceName )
		{
			super(sessionName, sequenceName);
		}

		@Override
		void performAction() {
			SessionMgr sessionMgr = getSessionMgr();
			// New HyperSwap rules move the sequence to NOT_LOADED. Otherwise HyperSwap is disabled
			// for it.
			boolean isNewHSRules  = sessionMgr.getSessionStateMgr(sessionName).isNewHyperSwapRules();
			if ( isNewHSRules )
			{
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent( "NOT_LOADED", sequenceName ));
			}
			else
			{
				sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent( "DISABLE_HYPERSWAP", sequenceName ));
			}
		}

	}

	/**
	 * Ping all the sessions.
	 */
	public void pingAllSessions() {

		pingAllSessions( false );
	}

}
