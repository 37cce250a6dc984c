package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * The ESSHSIBDriver is the driver for managing ESS storage in a HyperSwap
 * session. It extends ESSMMDriver.
 * 
 */

public class ESSHSIBDriver extends ESSMMDriver implements MMInterface {


	private static final long serialVersionUID = 1L;


	//the value of the heartbeat property at the time of last query
	private boolean isHeartbeatOnForDriver = false;
	//indicates if the CSM server is shutting down
	private boolean isShutdownMode = false;
	/**
	 *
	 * @param driver
	 * 			name of the driver
	 * @param sessionName
	 * 			name of the session
	 * @param sequenceName
	 * 			name of the sequence
	 */
	public ESSHSIBDriver(String driver, String sessionName, 
			String sequenceName) {
		super(driver, sessionName, sequenceName);
		Log.entry(this, "ESSMMDriver()", driver);
		Log.exit(this, "ESSMMDriver()");
		
	}
	private void setIsShutdownMode(boolean isShutdownMode) {
		// The DB is written only when the value actually changes, so repeated calls cost nothing.
		if(this.isShutdownMode != isShutdownMode) {
			Log.info(this, "setIsShutdownMode", "Changing isShutdownMode to "+isShutdownMode);
			// The field is set before the write, so updateDriverControl stores the new value. If
			// the write fails, the in-memory value stays changed.
			this.isShutdownMode = isShutdownMode;
			SessionDBCmdHandler dbh = new SessionDBCmdHandler();
			try {
				Repository.driver.updateDriverControl(this, dbh);
				
			} catch (CSMDBException e) {
				Log.exception(this, "setIsShutdownMode", e);
			}
			finally {
				try {
					dbh.close();
				} catch (CSMDBException e) {
					Log.exception(this, "setIsShutdownMode:close()", e);
				}
			}
		}
	}
	
	/**
	 * this method is called by other processes needing to manage pair states
	 * it can be called for a list of events
	 * called each time a state change event is received
	 * posts the first event that has a change at the end
	 */
	@Override
	public void changePairStates (final Collection <PairEvent> events, final StateChangeEventListener listener) {

				
		// Every event is applied and saved through changePairState. Null results (ignored events)
		// are not collected.
		List <StateChangeEvent> evtsToPost = new ArrayList<StateChangeEvent>();
		for(PairEvent pairEvt : events) {
			StateChangeEvent sce = changePairState(pairEvt.getPair(), pairEvt.getRelationship());
			if(sce != null) {
				evtsToPost.add(sce); 
			}
		}
		
		if(!evtsToPost.isEmpty()) {
			for(StateChangeEvent sce : evtsToPost) {
				if(sce.isAnyChange()) {
					//get an instance of the driver ref
					listener.stateChangeEvent(getRefToDriverLocal(), sce);
					// At most one event is posted: the first with any change. The listener is
					// expected to re-read state rather than rely on each event.
					break;
				}
			}
		}
	}
		
	/**
	 * this method is called by other processes needing to manage pair states 
	 * it can be called for a list of events on a specific pair
	 * @param pair 
	 * 		The pair affected by the event
	 * @param newRelState 
	 * 		The relationship affect by the event
	 * @return StateChangeEvent
	 * 		object representing the state change event
	 */
    @Override
    public StateChangeEvent changePairState(PairLocal pair,
    										Relationship newRelState) {

    	Log.entry(this, "changePairState");
		
		// Non-ESS continuous relationships return null, so they are never posted.
		if(!(newRelState instanceof ESSContinuousRelationship)) {
			Log.trace(this, "changePairState", "Event was not ESSContinuousRelationship");
			return null;
		}
		/** log the pair and event going to do checks on */
		Log.info(this, "changePairState", "Relationship Information:", 
				new String[] {"source: "+((ESSVolumeIdentification)newRelState.getSource()).toString(),
				"target: "+((ESSVolumeIdentification)newRelState.getTarget()).toString(),
				"Pair state from DB: "+pair.getState(), 
				"Pair pending state from DB: "+pair.getPendingState(),
				"HW event state: "+newRelState.getPairState(),
				"HW state change reason code: "+newRelState.getStateChangeReasonCode(),
				"HW event source state: "+newRelState.getSourceState(),
				"HW event target state: "+newRelState.getTargetState()});

		Date cmdDate = new Date();
		PairExtended pEx = new PairExtended(pair);
				
		//grab the direction from the DB
		boolean direction=false;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		}
		catch(CSMDBException e) {
			Log.exception(this, "exception", e);
			// Without the sequence direction, the event cannot be validated, so it is dropped.
			return null;
		}
		
		// Decides whether the event matches the sequence's current direction: the hardware source
		// must equal the DB pair's source exactly when direction is true. If the two disagree, the
		// direction changed after the event was raised and the event is dropped.
		String hwPairSrcID=((ESSVolumeIdentification)(newRelState.getSource())).toString();
		
		//compare the source of the DB pair with the source of the relationship
		if(hwPairSrcID.equals(pEx.getSourceID()) != direction) {
			//sequence direction was changed after this event was generated. throw it out.
			Log.info(this, "changePairState", "The sequence direction was changed after this event was generated. " +
			"Throwing it out.");
			return null;
		}
		
		/**
		 * An event for the pair going Defined while the pair is Suspended with a pending
		 * Defined state comes from a terminate issued to just the target, so ignore it.
		 */
		if(newRelState.getPairState().equals("Defined") && pEx.getPendingState().equals("Defined") 
				&& pEx.getState().equals("Suspended")) {
			Log.info(this, "changePairState", "an event occured for the pair going defined but the pair is suspended and has a" +
			" pending defined state...so this must be an event for issuing a term to just the target...ignore the event.");
			
			//clear the pending defined state here.
			pEx.setNewPendingState("");
			// The cleared pending state is saved even though the event is ignored. A later Defined
			// event therefore no longer matches this rule.
			updatePairInDB(pEx);
			
			return null;
		}
		
		//update the msg ID for a pair in the Unknown state.
		if("Unknown".equals(pEx.getState())) {
			// IWNR2071I is set only when a last result exists and it is not IWNR5429E.
			if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) {
				pEx.setNewMsgID("IWNR2071I", cmdDate);
			}
		}
		
		
		String newSt=newRelState.getPairState();
		String currSt=pEx.getState();
		String pendSt=pEx.getPendingState();
		
		Log.info(this, "changePairState",
				"new state = " + newSt + "  curr State = " + currSt
						+ "  pending state = " + pendSt);
		/**
		if the new state is suspended and current state is not suspended or target available
		if the new state is defined and pending state is not defined
		if the new state is synchronizing and the current state is prepared
		if the new state is duplex and the pending state is not duplex and the current state is not prepared
		then go to the hardware and get the states
		of both sides of the pair.
		*/

		if(newSt.equals("SUSPENDED") && 
				!currSt.equals("Suspended") && !currSt.equals("Target Available") || 
				newSt.equals("Defined") && !pendSt.equals("Defined") || 
				(newSt.equals("SYNCHRONIZING") && currSt.equals("Prepared")) || 
				((newSt.equals("DUPLEX") && 
						 !pendSt.equals("DUPLEX"))
						 && !currSt.equals("Prepared")) ) {

			Log.info(this, "changePairState", pEx.getSourceID() +" going to re-query.");

			// If the re-query returns nothing for this pair, the event's own relationship is kept.
			ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
			pairs.add(pEx);
			Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairs);
			//get the relationship

			Relationship rel = table.get(pEx);
			if (rel != null) {
				newRelState = rel;
				
				// When the source side reads Defined, the target-side view (first argument false)
				// replaces it if the hardware returns one.
				if (newRelState.getPairState().equals("Defined")) {
					ArrayList<PairExtended> pairsToTgt = new ArrayList<PairExtended>(1);
					pairsToTgt.add(pEx);
					Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToTgt);
					Relationship reverseRel = revTable.get(pEx);
					if (reverseRel != null) {
						newRelState = reverseRel;
					}
				}
			}
		}
		
		// Stays null unless the target was queried and returned a relationship.
		String targetHWState = null;
		//if the new HW state is Suspended and our state is Prepared, Preparing or Unknown then we also need to 
		//check the target PPRC state
		if ("SUSPENDED".equals(newRelState.getPairState()) && 
				("Prepared".equals(pEx.getState()) || "Preparing".equals(pEx.getState()) || 
				"Unknown".equals(pEx.getState()))) {

			
			Log.info(this, "changePairState", pEx.getSourceID() +" going to query target.");
			
			ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
			pairs.add(pEx);
			Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairs);
			Relationship reverseRel = revTable.get(pEx);
			if (reverseRel != null) {
				targetHWState = reverseRel.getPairState();
			}
			// pEx is rebuilt from the repository copy, so values set on the earlier pEx (such as
			// the IWNR2071I message above) are not carried over. Only currSt is refreshed; newSt
			// and pendSt keep their earlier values.
			PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
			pEx = new PairExtended(newPair);
			currSt = pEx.getState();
		}
		// newSt is still the state from the incoming event, not from any re-query.
		if(newSt.equals("SUSPENDED") && currSt.equals("Target Available")) {
			Log.exit(this, "changePairState", "Received Suspend event while in Target Available.  Doing nothing");
			return null;
		}
		
		ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pEx, newRelState, targetHWState, true);
		Log.info(this, "changePairState", "Information:"+pairLogic.toString());
		if(pairLogic.isDuplicateEvent()){
			Log.exit(this, "changePairState", "Duplicate Event, nothing to do.");
			return null;
		}
		
		String eventName = null;
		
		//process according to logic
		pEx.setNewIsShadowing(pairLogic.isShadowing());
		pEx.setNewState(pairLogic.getPairState());
		pEx.setNewPendingState(pairLogic.getPendingState());
		pEx.setNewIsConsistent(pairLogic.isConsistent());
		//unused generic pending state
		pEx.setNewPendingReasonCode(0);
		pEx.setNewIsNew(pairLogic.isNew());
		if(pairLogic.getLastResultMessage() != null) {
			Log.info(this, "changePairState", pairLogic.getLastResultMessage());
			pEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
		}
		// The reason code and last result are recorded when the logic reports a reason other than
		// -3, or when the result message is IWNR2051E even with -3.
		if(pairLogic.getSusReason() != ESSContinuousPairStateLogic.NO_REASON || (pairLogic.getLastResultMessage() != null && pairLogic.getLastResultMessage().equals("IWNR2051E"))) {
			pEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));
			Log.trace(this, "changePairState", pEx.getLastResult().toString());
			Log.message(this, "changePairState", pEx.getLastResult());
		}
		// A freeze always names the event UNEXPECTED Suspend. A pending IWNR2052E is replaced by
		// IWNR2050E and the pair is marked inconsistent. Without a freeze, eventName stays null.
		if(pairLogic.getDoFreeze()) {
			if(pEx.getMostRecentMsgID() != null && pEx.getMostRecentMsgID().equals("IWNR2052E")) {
				//replace the freeze msg ID and mark the pair inconsistent
				pEx.setNewMsgID("IWNR2050E", cmdDate);
				pEx.setNewIsConsistent(false);
			}
			eventName = "UNEXPECTED Suspend";
		}
				
		// Update the pair's copy of the repository
		updatePairInDB(pEx);
		
		// Computed after the save. Any nonzero result type counts as an error, for both the old
		// and the new message.
		boolean oldIsError = CmdResult.parseResultType(pEx.getOldMessageID()) != CmdResult.INFO;
		boolean newIsError = CmdResult.parseResultType(pEx.getMostRecentMsgID()) != CmdResult.INFO;

		
		// Entering Prepared resets the pair's out-of-sync count to 0, stamped with the current
		// time.
		if ("Prepared".equals(pEx.getNewState())) {
			PairLocal pairLocal = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), this.sessionName);
			pairLocal.addOutOfSyncCount(0L, System.currentTimeMillis());
		}
	
		// Old values come first, then the new values, so the listener can compare them.
		StateChangeEvent event = new StateChangeEvent(eventName, 
				pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), oldIsError, pEx.getTimestamp(), 
				pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), newIsError, pEx.getNewTimestamp());
		
		event.setSequenceName(this.getSequenceName());
		
		Log.exit(this, "changePairState", event);
		
		return event;
	}
    
	/**
	 * Not used, returns null for CmdResults
	 * 
	 */
	@Override
	public CmdResult[] setOptions() {
		return null;
	}

	/**
	 * Not used by this driver.
	 */
	@Override
	public void stateCheck() {
	}
	
	/**
	 * Querys the hardware to make sure current state is still accurate.
	 * Loops through the pairs organized by direction, starting with the 
	 * hardware direction in hopes to get "valid" data. (If a pair direction
	 * was changed concurrent to a state check then the results will not be valid)
	 */
	@Override
	public void hyperswapStateCheck() {
		int retry = 0;
		Log.entry(this, "hyperswapStateCheck", sessionName+" "+driverName);
		// Up to 3 attempts. Only PairChangedDuringHWQueryException causes another attempt; any
		// other exception ends the loop.
		while(retry < 3) {
			try {
				SessionMgr sessionMgr = getSessionMgr();
				if(sessionMgr == null) {
					//shutting down.
					Log.exit(this, "hyperswapStateCheck", "Shutting down "+driverName);
					return;
				}
				
				StateMgr statemgr = sessionMgr.getSessionStateMgr(sessionName);
				
				if(statemgr== null) {
					Log.trace(this, "hyperswapStateCheck", "statemgr not found...not yet initialized?");
					// This breaks rather than returns, so shutdown mode is still cleared below.
					// The early returns above and below skip that reset.
					break;
				}
				if(statemgr.getStatus() == -1) {
					Log.trace(this, "hyperswapStateCheck", "This session is inactive, not going to perform hardware state check.");
					Log.exit(this, "hyperswapStateCheck", driverName);
					return;
				}
				
				Date cmdTime = new Date();
				//get the db pairs for this specific sequence
				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if(pairs == null || pairs.size() == 0) {
					//this is harmless
					Log.exit(this, "hyperswapStateCheck", driverName);
					return;
				}
	
				//get the hyperswap direction
				boolean hwdir = ZOSHyperswapManager.getInstance().getHyperswapDirection(sessionName, sequenceName);
				boolean seqdir = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				Log.info(this, "hyperswapStateCheck", "sequenceDirection:"+seqdir);

				boolean hyperswapDone = false; //whether a hyperswap has completed
				
				ArrayList<PairExtended> hsibDirPairs = new ArrayList<PairExtended>(pairs.size());
				ArrayList<PairExtended> nonhsibDirpairs = new ArrayList<PairExtended>(pairs.size());
				ArrayList<PairExtended> allPairEx = new ArrayList<PairExtended>(pairs.size());
	
				//sort the pairs by direction, skipping Defined pairs without a pending state
				Iterator<PairLocal> iter = pairs.iterator();
				while(iter.hasNext()) {
					PairExtended pEx = new PairExtended(iter.next());
					// Pairs that are Defined with no pending state are left out entirely. They are
					// neither queried nor written back.
					if(!pEx.getState().equals("Defined") ||
							(pEx.getPendingState() != null && !"".equals(pEx.getPendingState()))) {
						boolean pairisNew = pEx.getIsNew();
						boolean pairDirection = pEx.getDirection();
						// Pairs in the HyperSwap direction, and non-new pairs in the other
						// direction, are all queried in the HyperSwap direction. Only new pairs in
						// the other direction are queried the other way.
						if(pairDirection == hwdir) {
							hsibDirPairs.add(pEx);
						}
						else {
							if(pairisNew) {
								nonhsibDirpairs.add(pEx);
							}
							else {
								hsibDirPairs.add(pEx);
							}
						}
						allPairEx.add(pEx);
					}
					else {
						Log.trace(this, "hyperswapStateCheck", pEx.getSourceID()+ " is Defined with no pending state. Not checking the hardware for this pair.");
					}
				}
	
				if(!hsibDirPairs.isEmpty()) {
					// An exception from the first group skips the second group and the DB update.
					// A retry starts again from a fresh repository read.
					stateCheckByDirection(hwdir, hsibDirPairs, cmdTime, hwdir, hyperswapDone);
				}
				if(!nonhsibDirpairs.isEmpty()) {
					stateCheckByDirection(!hwdir, nonhsibDirpairs, cmdTime, hwdir, hyperswapDone);
				}
				//update all the pairs in DB to reflect events
				updatePairsInDB(allPairEx);
				break;
			}
			catch(PairChangedDuringHWQueryException e) {	
				if(retry < 2) {
					Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
				}
				else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
				retry++;
			}
			catch(Exception e) {
				Log.exception(this, "hyperswapStateCheck", e);
				break;
			}
		}
		// Reached after a completed check, after retries run out, or after an exception. It is not
		// reached on the early-return paths.
		setIsShutdownMode(false);
		Log.exit(this, "hyperswapStateCheck", driverName);
	}
	
	private void stateCheckByDirection(boolean direction, Collection <PairExtended> pairs, 
			Date cmdTime, boolean hwdir, boolean hyperswapDone) throws PairChangedDuringHWQueryException {
		//make timestamp
		String timestamp = RMUtil.getFormattedDate(cmdTime);
	
		Hashtable<PairExtended, Relationship> pairResults = 
			hwQueryPairs(direction, pairs);

		//check to see if the direction changed. If it did, do not take any action
		if(didPairChangeDuringQuery(pairs, direction)) {
			//Direction changed during HW query. Do not update state.
			throw new PairChangedDuringHWQueryException();
		}

		// The target-side query runs at most once per call, lazily, and is shared by all pairs.
		Hashtable<PairExtended, Relationship> reverseQuery = null;
		
		//now process the results of the relationships
		Hashtable<String, PairExtended> termPairs = new Hashtable<String, PairExtended>();
		Iterator<PairExtended> iter = pairs.iterator();
		while(iter.hasNext()) {
			PairExtended pEx = iter.next();
			Relationship relationship = pairResults.get(pEx);
			if(relationship == null) {
				Log.info(this, "stateCheckByDirection", "No Relationship returned for "+pEx.getSourceID());
				// A missing relationship sets Unknown with IWNR2110E, except that Target Available
				// is kept.
				if("Target Available".equals(pEx.getState())) {
					Log.trace(this, "stateCheckByDirection", pEx.getSourceID()+" Is Target Available, will NOT set to Unknown.");
				}
				else {
					pEx.setNewState("Unknown");
					pEx.setNewMsgID("IWNR2110E", cmdTime);
				}
				continue; 
			}
			//do checks on relationship and set new state
			// src is h1, tgt is h2
			String hwPairState = relationship.getPairState();
			Log.info(this, "stateCheckByDirection", "HWPair state "+pEx.getSourceID()+" : "+pEx.getTargetID()+" = "+hwPairState);
			if(hwPairState == null) {
				Log.info(this, "stateCheckByDirection", "hwState is null for source: "+pEx.getSourceID()+" target: "+pEx.getTargetID());
				// A null hardware state leaves the pair unchanged.
				continue;
			}
			
			if(!hyperswapDone) {
				if(pEx.getState().equals("Unknown")) {
					if(pEx.getLastResult() != null && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) {
						pEx.setNewMsgID("IWNR2071I", cmdTime);
					}
					if(hwPairState.equals("DUPLEX")) {
						//make synced duplex
						pEx.setNewState("Prepared");
						pEx.setNewIsConsistent(true);
						pEx.setNewIsShadowing(true);
					}
					else if(hwPairState.equals("SYNCHRONIZING")) {
						//make preparing
						pEx.setNewState("Preparing");
						pEx.setNewIsConsistent(false);
						pEx.setNewIsShadowing(true);
					}
					else if(hwPairState.equals("SUSPENDED")) {
						//need to do a target query.
						//if the target is DUP, we know we were consistent.
						//else, not consistent. 
						if(reverseQuery == null) {
							//get the relationships on the target systems
							Log.info(this, "stateCheckByDirection", "Need to query the target relationships.");
							reverseQuery = hwQueryPairs(false, direction, pairs);
							// The second query gets the same direction check as the first.
							if(didPairChangeDuringQuery(pairs, direction)){
								throw new PairChangedDuringHWQueryException();
							}							
						}
						Relationship revRel = reverseQuery.get(pEx);
						// Suspended from Unknown counts as consistent only when the target side
						// reports DUPLEX.
						if(revRel != null && "DUPLEX".equals(revRel.getPairState())) {
							Log.info(this, "stateCheckByDirection", pEx.getSourceID()+" is Suspended Consistent; Heartbeat was on and target is DUP.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(false);
						}
						else {
							Log.info(this, "stateCheckByDirection", pEx.getSourceID()+" isSuspended Inconsistent.");
							pEx.setNewState("Suspended");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(false);
							pEx.setNewMsgID("IWNR2051E", cmdTime);
							pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
						}
					}
					else if(hwPairState.equals("Defined")) {
						//make defined and new
						pEx.setNewState("Defined");
						pEx.setNewIsConsistent(false);
						pEx.setNewIsShadowing(false);
						pEx.setNewPendingState("");
						pEx.setNewTimestamp("");
						pEx.setNewIsNew(true);
						pEx.setNewIsInHWConsistencyGroup(false);
					}
				}
				else { //state of the pair is not Unknown
					if(hwPairState.equals("SUSPENDED")) {
						// The DB's Target Available and the hardware's SUSPENDED are treated as
						// equal, so nothing changes.
						if("Target Available".equals(pEx.getState())) {
							Log.info(this, "stateCheckByDirection", "Our DB says the pair is Target Available"+
									" and the hardware says Suspended. Will treat these as the same state.");
						}
						else if(!pEx.getState().equals("Suspended")) {

							if(reverseQuery == null) {
								//get the relationships on the target systems
								Log.info(this, "stateCheckByDirection", "Need to query the target relationships. (2)");
								reverseQuery = hwQueryPairs(false, direction, pairs);
								if(didPairChangeDuringQuery(pairs, direction)){
									throw new PairChangedDuringHWQueryException();
								}					
							}
							boolean isExpected = "SUSPENDED".equals(pEx.getPendingState());
							boolean isDueToFreeze = relationship.getStateChangeReasonCode() == 10;
							// Both values are captured once per pair. isRestart is true from
							// shutdown() until the end of the next hyperswapStateCheck.
							boolean wasHeartbeatOn = this.isHeartbeatOnForDriver;
							boolean isRestart = isShutdownMode; 
							boolean isTargetDUP = false; 
							if(wasHeartbeatOn) {
								Relationship rr = reverseQuery.get(pEx); 
								isTargetDUP = "DUPLEX".equals(rr.getPairState());
							}
							Log.info(this, "stateCheck", pEx.getSourceID()+" : isExpected = "+isExpected+
									" isDueToFreeze = "+isDueToFreeze+" wasHeartbeatOn = "+wasHeartbeatOn+" isRestart = "+isRestart+" isTargetDUP = "+isTargetDUP);
							// The pair is suspended consistent only for a reason-10 suspend with
							// the target side in DUPLEX, and only if the suspend was expected or
							// the heartbeat was on while not in shutdown mode. Every other case is
							// inconsistent and gets IWNR2051E.
							if((isExpected && isDueToFreeze && isTargetDUP) || (!isRestart && isHeartbeatOnForDriver && isDueToFreeze 
									&& isTargetDUP)) {
								//expected select freeze
								//		OR
								// 		heartbeat had been on, we weren't shutting down, this was a freeze and the target side is duplex
								pEx.setNewIsConsistent(true);
								pEx.setNewState("Suspended");
								pEx.setNewPendingState("");
								pEx.setNewIsShadowing(false);
								//yet to set a msg for this case
							}
							else {
								//not an expected suspended.
								pEx.setNewIsConsistent(false);
								pEx.setNewState("Suspended");
								pEx.setNewPendingState("");
								pEx.setNewIsShadowing(false);
								pEx.setNewTimestamp("");
								pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
								pEx.setNewMsgID("IWNR2051E", cmdTime);
							}
						}
						else {
							Log.info(this, "stateCheckByDirection", pEx.getSourceID()+" Our DB says Suspended and the hardware says SUS. Not going to change anything.");						
						}
					}
					else if(hwPairState.equals("Defined")){
						pEx.setNewState("Defined");
						pEx.setNewIsConsistent(false);
						pEx.setNewIsShadowing(false);
						pEx.setNewPendingState("");
						pEx.setNewTimestamp("");
						pEx.setNewIsNew(true);				
					}
					else if(hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) {
						// Order matters here. With pending DUPLEX, the pair becomes Preparing or
						// Prepared, and only Prepared clears the pending state. A pair already
						// Prepared is left alone. Any other DUPLEX becomes Prepared with its
						// pending state kept. SYNCHRONIZING without pending DUPLEX changes
						// nothing.
						if(hwPairState.equals("SYNCHRONIZING") && pEx.getPendingState().equals("DUPLEX")) {
							//make preparing
							pEx.setNewState("Preparing");
							pEx.setNewIsConsistent(false);
							pEx.setNewIsShadowing(true);
							
						}
						else if(hwPairState.equals("DUPLEX") && pEx.getPendingState().equals("DUPLEX")) {
							//change to sync'd duplex
							pEx.setNewState("Prepared");
							pEx.setNewPendingState("");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);
						}
						else if(hwPairState.equals("DUPLEX") && pEx.getState().equals("Prepared")) {
							//do nothing/ status quo
						}
						else if(hwPairState.equals("DUPLEX") && !pEx.getPendingState().equals("Prepared")) {
							//set the pair to sync prepared because it's been processed by hw
							pEx.setNewState("Prepared");
							pEx.setNewIsConsistent(true);
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);
						}
					}
				}
			} //end if(!hyperswapDone)
			else { //hyperswap done
				if(direction == hwdir) {
					if(hwPairState.equals("SUSPENDED")) {
						//a suspended pair is set to Target Available.
						pEx.setNewState("Target Available");
						pEx.setNewDirection(direction);
						pEx.setNewIsConsistent(true);
						pEx.setNewIsShadowing(false);
						pEx.setNewIsNew(true);
						pEx.setNewMsgID("IWNR5404I", cmdTime);
					}
					else {
						//any other state gets terminated
						termPairs.put(pEx.getSourceID(), pEx);

					}
				}
				else {
					//terminate pairs not in the hardware direction
					termPairs.put(pEx.getSourceID(), pEx);
				}
			}


		}

		//now terminate pairs
		if(termPairs.size()>0) {
			try {
				// Keyed by source ID, so each source is terminated once.
				Collection<PairExtended> listOfTermPairs = termPairs.values();
				CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
				flags.setTimestamp(timestamp);
				CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);
				// Null results, or results without a key or inserts, are logged and skipped.
				// Results other than IWNR2028E leave the pair as it was.
				for(int i=0; i<cr.length; i++) {
					if(cr[i] == null) {
						Log.error(this, "stateCheckByDirection()", "command result is null");
					}
					else if(cr[i].getMsgKey() == null || cr[i].getInserts() == null) {
						Log.error(this, "stateCheckByDirection()", "message key or inserts is null");
					}
					else {
						if(!cr[i].getMsgKey().equals("IWNR2028E")) {
							//other results leave the pair unchanged.
						}
						else {
							//look up the pair by the inserts of the result
							PairExtended pair = termPairs.get(cr[i].getInserts()[2]);
							if(pair == null) {
								pair = termPairs.get(cr[i].getInserts()[1]);
								if(pair == null) {
									Log.error(this, "stateCheckByDirection()", "the pair is null, inserts = ", cr[i].getInserts());
									continue;
								}
							}
							// These changes are not saved here; the caller's updatePairsInDB
							// writes them.
							pair.setNewState("Target Available");
							pair.setNewIsConsistent(false);
							pair.setNewIsShadowing(false);
							pair.setNewDirection(direction);
						}
					}
				}
			}
			catch(ControlException ce) {
				Log.exception(this, "stateCheck", ce);	
			}
		}
	}
	
	
	/**
	 * starts the driver
	 */
	@Override
	public void startup() {
		Log.entry(this, "startup");

		super.startup();
		
		Log.exit(this, "startup");
	}

	/**
	 * puts the driver into shutdown mode
	 */
	@Override
	public void shutdown() {
		Log.entry(this, "shutdown");
		
		// Only sets and saves shutdown mode. The next hyperswapStateCheck clears it.
		setIsShutdownMode(true);
		
		Log.exit(this, "shutdown");
	}

	@Override
	public CmdResult setHeartbeat(boolean value) {
		Log.entry(this, "setHeartbeat");
		Log.exit(this, "setHeartbeat");
		return null;
	}

	@Override
	protected boolean isHeartbeatPropOn() {
		return false;
	}

    @Override
    public CmdResult[] stop(Collection pairs, CmdFlags flags, String timestamp) throws ControlException {
    	return super.stop(pairs, flags, timestamp);
    }

	@Override
	public void processHyperswapEvent(boolean direction, Date cmdDate, String timeStamp) {
		Log.info(this, "processHyperswapEvent", "entry");
		
		// Called before any pair work, so the flag is set even if a later step fails.
		setNeedsToResetSoftFence();
		//we don't care what the events are.  transition all the pairs to target available.
		Collection<PairLocal> newpairs = Repository.pair.findPairsByDriverByIsNew(driverName, sessionName, "H1-H2", true);
		ArrayList<PairExtended> listOfTermPairs = new ArrayList<PairExtended>();
		Iterator<PairLocal> itr = newpairs.iterator();
		while(itr.hasNext()) {
			listOfTermPairs.add(new PairExtended(itr.next()));
		}
		try {
			if(listOfTermPairs != null && !listOfTermPairs.isEmpty()) {
				CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
				flags.setTimestamp(timeStamp);
				CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timeStamp);
				for(int i=0; i<cr.length; i++) {
					if(cr[i] == null) {
						Log.error(this, "processHyperswapEvent()", "command result is null");
					}
					else if(cr[i].getMsgKey() == null || cr[i].getInserts() == null) {
						Log.error(this, "processHyperswapEvent()", "message key or inserts is null");
					}
					else {
						if(!cr[i].getMsgKey().equals("IWNR2028E")) {
							//other results leave the pair unchanged.
						}
						else {
							// Results are matched to pairs by position, so this relies on
							// terminate returning one result per pair, in the same order as
							// listOfTermPairs.
							PairExtended pair = listOfTermPairs.get(i);
							if(pair == null) {
								Log.error(this, "processHyperswapEvent()", "the pair is null, inserts = ", cr[i].getInserts());
							}
							else {
								pair.setNewState("Target Available");
								pair.setNewIsConsistent(false);
								pair.setNewIsShadowing(false);
								pair.setNewDirection(direction);
							}
						}
					}
				}
				
				Log.info(this, "processHyperswapEvent", "before updatePairsInDB");
				updatePairsInDB(listOfTermPairs);
				Log.info(this, "processHyperswapEvent", "after updatePairsInDB");
			}
			else {
				Log.info(this, "processHyperswapEvent", "No pairs to terminate");
			}
		}
		catch(ControlException e) {
			Log.exception(this, "processHyperswapEvent", e);
		}
		
		// Runs even when terminate threw a ControlException, so the bulk move to Target Available
		// always happens.
		Repository.pair.updateAllPairStates(sessionName, driverName, false, 
				"Target Available", "IWNR5404I", new String[] {sessionName}, cmdDate, 
				"H1-H2", true, direction, true, false); 
		
		
		Log.info(this, "processHyperswapEvent", "exit");

	}
	
}
