package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	/**
	 * This is thrown while pairs are queried by direction. Both state checks catch it and retry.
	 */
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;};
	
	protected boolean eventShouldBeProcessedAsSource(PairEvent event) {
		String METHOD = "eventShouldBeProcessedAsSource";
		PairLocal pair = event.getPair();
		Relationship hwRelationship = event.getRelationship();
		
		String pairTracePrefix = getPairTracePrefix(pair);
		
		//First check the hw relationship type
		if (!(hwRelationship instanceof ESSContinuousRelationship)) {
			 Log.info(this, METHOD, pairTracePrefix + "unexpected relationship type: " +  hwRelationship.getClass());
			return false;
		}
		
		if (pair.getPendingState().equals("Tgt_Defined")) {
			Log.info(this, METHOD, pairTracePrefix + "received defined event and a terminate to just the target had been done...ignoring event");
			return false;
		}
		
		// HyperSwap check. DUPLEX event received but the db says that the
		// sequence is suspended
		if (hwRelationship.getPairState().equals("DUPLEX") && getStateMgr().getState().equals("Suspended")) {
			Log.info(this, METHOD, pairTracePrefix + "received duplex event but the DB says we are suspended.  Ignoring duplex event");
			return false;
		}
		
		boolean seqDir = getSequenceDirection();
		String hwPairSrcID = hwRelationship.getSource().toString();
		
		// The test is whether the hardware source matches the pair's recorded source, compared
		// with the sequence direction. For example, if the hardware source equals the pair source
		// (true) but the sequence direction is false, the event disagrees with the sequence. It is
		// then dropped if it also disagrees with the pair's own direction, and kept as a possible
		// external failback if it agrees.
		if(hwPairSrcID.equals(pair.getSourceID()) != seqDir) { 
			if (hwPairSrcID.equals(pair.getSourceID()) != pair.getDirection()) {
				Log.info(this, METHOD, pairTracePrefix + " The sequence direction was changed after this event was generated. Throwing it out.");			
				return false;
			} else  {
				Log.info(this, METHOD, pairTracePrefix + " possible external failback in the original direction");						
			}
		}
		else if (hwPairSrcID.equals(pair.getSourceID()) != pair.getDirection() && "Target Available".equals(pair.getState())) {
			Log.info(this, METHOD, pairTracePrefix + " detected possible failback in the opposite direction, throwing event out.");											
			return false;
		}
		
		// A defined event for a suspended pair with a pending defined state comes from
		// terminating just the target: clear the pending state and ignore the event.
		if (hwRelationship.getPairState().equals("Defined") && pair.getPendingState().equals("Defined") && pair.getState().equals("Suspended")) {
			Log.info(this, METHOD, pairTracePrefix + "an event occured for the pair going defined but the pair is suspended and has a pending defined state...so this must be an event for issuing a term to just the target...ignore the event.");
			PairExtended pEx = new PairExtended(pair);
			pEx.setNewPendingState("");
			updatePairInDB(pEx);
			return false;
		}

		if (hwRelationship.getPairState().equals("SUSPENDED"))	{

			try {
				// If the reason code cannot be read, the error is logged and the event is still
				// processed.
				int susReason = hwRelationship.getStateChangeReasonCode();
				// reason code 15: paused with consistency
				if (susReason == 15) {
					Log.info(this, METHOD, pairTracePrefix + " event was for a pause with consistency...ignore the event as it shoudl be handled by the CG event");
					return false;
				}		
			}
			catch (Exception e) {
				Log.exception(this, METHOD, e);
			}
		}

		return true;
	}

	/**
	 * Returns true only when the pair's direction differs from the sequence direction and the
	 * hardware source agrees with the pair direction. In every other combination, including the
	 * case where all three agree, it returns false.
	 */
	protected boolean isPossibleExternalFailbackInPairDirection(PairEvent event) {
		PairLocal pEx = event.getPair();
		String hwPairSrcID = event.getRelationship().getSource().toString();

		// Failback in the opposite direction can't be checked the normal way 
		// because of the HS pairs. If the sequence and HS pairs are now set to 
		// run in the opposite direction, then the direction would match the 
		// event and thus Occams Razor would lead us to believe the failback 
		// happened in the pair direction
		if (pEx.getDirection() != getSequenceDirection() &&
			hwPairSrcID.equals(pEx.getSourceID()) == pEx.getDirection()) {
			return true;
		}
		else {
			return false;
		}
	}	
	
	protected boolean doesSourceNeedToBeQueried(PairEvent event) {
		String newSt = event.getRelationship().getPairState();
		String currSt = event.getPair().getState();
		String pendSt = event.getPair().getPendingState();
		
		// The source is queried for a new suspension that is not already Suspended or Target
		// Available, or for a Defined state that was not pending. It is also queried for
		// synchronizing from Prepared, Suspended or Target Available. For duplex, it is queried
		// when duplex is not pending and the pair is not Prepared, or whenever the role pair is in
		// GC mode.
		if (  (newSt.equals("SUSPENDED") && !currSt.equals("Suspended") &&
								 !currSt.equals("Target Available")) ||
					(newSt.equals("Defined")  && !pendSt.equals("Defined")) ||
					(newSt.equals("SYNCHRONIZING") && currSt.equals("Prepared")) ||
					(newSt.equals("SYNCHRONIZING") && (currSt.equals("Suspended") || currSt.equals("Target Available"))) ||
					(newSt.equals("DUPLEX") && ! pendSt.equals("DUPLEX") && ! currSt.equals("Prepared")) ||
					(newSt.equals("DUPLEX") && getStateMgr().isRolePairInGCMode(getSequenceName()))
				)
		{
			return true;
		}
		else {
			return false;
		}
	}

	private boolean isSuspendedUnexpectedly(PairEvent event) {
		// The repository's current copy of the pair is checked, not the copy carried by the event.
		PairLocal p = Repository.pair.findPair(event.getPair().getSourceID(), event.getPair().getTargetID(), event.getPair().getSessionName());

		if ( "SUSPENDED".equals(event.getRelationship().getPairState())
				&& ("Prepared".equals(p.getState()) || "Preparing".equals(p.getState()) || "Unknown".equals(p.getState()))) {
			return true;
		}
		
		return false;	
	}

	private boolean isSessionDefined() {
		SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(sessionName);
		return sessionInfo.getState().equals("Defined");
	}

	/**
	 * This method is called for the MMCG.  MMCGs do not use the consistency group
	 * so we return the following result.
	 * 
	 * @param event
	 * @return a NoUpdateNeededEvent
	 */
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
 		return new NoUpdateNeededEvent();
	}

	@Override
	public CmdResult[] setOptions() {
		return null;
	}	
		
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * Queries the hardware and via a PairStateChangeEvent provides the overall
	 * state of the pairs that make up the mmcg sequence to the session manager
	 * 
	 * For PPRC sequence we will perform two hardware queries for the different
	 * directions and send off 2 different pair state change events 1 for
	 * each direction to find out the respective pairs that donot have their pair states equal to their sequence state.
	 */
	@Override
	public void stateCheck() {
		entry(this, "stateCheck", sessionName + " " + driverName + " sequence is " + sequenceName);

		/*
		 * The statemgr may be missing while it is still being initialized.
		 */
		
		for (int i = 0; i < 3; i++) { // we do 3 tries
			try {
				StateMgr statemgr = getStateMgr();
				if (statemgr == null) {
					trace(this, "stateCheck", "statemgr not found...not yet initialized?");
					break;
				}

				// -1: session is inactive
				if (statemgr.getStatus() == -1) {
					trace(this, "stateCheck", "This session is inactive, not going to perform hardware state check.");
					exit(this, "stateCheck", driverName);
					return;
				}

				boolean do_stateCheck = false;
				// A sequence that is not participating breaks out with no hardware query, but
				// shutdown mode is still reset below.
				ArrayList<String> partSeqs = statemgr.getSessionInfo().getParticipatingSequences();
				if (partSeqs.contains(sequenceName)) {
					do_stateCheck = true;
					trace(this, "statecheck", "this is a particpating sequence...perform statecheck");
				} else {
					trace(this, "statecheck", "this is NOT a particpating sequence...do not perform statecheck");
				}

				if (do_stateCheck == false) {
					break;
				}

				// One timestamp is taken before the pair lookup and shared by both direction
				// queries, so both report the same check time.
				Date cmdTime = new Date();

				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

				if (pairs == null || pairs.isEmpty()) {
					exit(this, "stateCheck", driverName);
					return;
				}

				// separate the pairs by direction, skipping those defined with no pending state
				ArrayList<PairLocal> abPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> baPairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
					// Pairs that are Defined with a null or empty pending state are left out of
					// both queries. A pending state is what sends such a pair to the hardware.
					if (p.getState().equals("Defined") && (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, "stateCheck", p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}
					boolean pairDirection = p.getDirection();
					// A direction of true goes to the A-to-B query and false goes to the B-to-A
					// query. Each query runs only if its list is non-empty.
					if (pairDirection) {
						abPairs.add(p);
					}
					else {
						baPairs.add(p);
					}
				}

				StateChangeEvent abPairsEvent = null;
				StateChangeEvent baPairsEvent = null;

				// do an hw query only for those pairs getting updated in the DB
				// now
				// this will minimize impact on the event processor as well as
				// minimizing state mgr overhead for events we do not care about
				if (!abPairs.isEmpty()) {
					abPairsEvent = stateCheckByDirection(true, abPairs, cmdTime);
				}
				if (!baPairs.isEmpty()) {
					baPairsEvent = stateCheckByDirection(false, baPairs, cmdTime);
				}
				// The suspend event is posted once, even when both directions returned an event.
				if (abPairsEvent != null || baPairsEvent != null) {
					/*
					 * Utilize the post suspend event method in this class since
					 * needs a track of the time of the state check.
					 */
					postUnexpectedSuspendEvent();
				}

				// if we made it here then we can get rid of the heartbeat if it
				// is running.
				try {
					// Exceptions here are logged and still reach the break below, so heartbeat
					// problems never cause a retry.
					boolean areAnyShadowing = false;
					for (PairLocal p : pairs) {
						if (p.getIsShadowing()) {
							areAnyShadowing = true;
							break;
						}
					}
					/*
					 * No pair shadowing will generally mean the pairs are suspended.
					 */
					if (!areAnyShadowing) {
						try {
							hwStopHeartbeat(SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName));
						} catch (Exception e) {
							Log.exception(this, "exception", e);
						}
					}
					/*
					 * issue heartbeat for everything else that has shadowing.
					 */
					else {
						// Only CSMDBException is caught here. Any other exception goes to the
						// outer catch, which also skips the CG name registration below.
						if (isHeartbeatPropOn() && isHeartbeatNecessary()) {
							try {
								trace(this, "statecheck", "Going to start the heartbeat function.");
								hwStartHeartbeat(SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName));
							} catch (CSMDBException e) {
								Log.exception(this, "exception", e);
							}

						}

						String cgName = getHWCGName();
						// A null or empty CG name means nothing is registered.
						if (null == cgName || cgName.equals("")) {
							// nothing to register
						} else {
							registerCGNameWithSessionMgr(cgName);
						}
					}
				} catch (Exception e) {
					Log.exception(this, "exception disabling heartbeat", e);
				}

				break;

			} catch (PairChangedDuringHWQueryException e) {
				// i is 0 or 1 while retries remain. At i == 2 the loop ends after this log.
				if (i < 2) {
					Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, "stateCheck", e);
				break;
			}
		} // we do 3 tries

		// This runs after any break out of the loop, including an unready state manager or a
		// non-participating sequence. It does not run after the early returns for an inactive
		// session or when no pairs are found.
		setIsShutdownMode(false);
		exit(this, "stateCheck", driverName);
	}

	/**
	 * Does the following checks to determine whether sequence is under
	 * HyperSwap management.
	 * 
	 * 1) Are the IOS devices disconnected? 2) Is Session HyperSwap manageable?
	 */
	public boolean isIOSDisconnectedAndHyperswapManaged() {
		String METHOD = "isIOSDisconnectedAndHyperswapManaged";
		debug(this, METHOD, "IOSConnected " + getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected() + " Is manageable " + CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName));
		
		if (!getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected() 
				&& CSM.getZoshm().isManageableByHyperswap(sessionName, sequenceName)) {
			return true;
		} else {
			return false;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * Queries the hardware and via a PairStateChangeEvent provides the overall
	 * state of the pairs that make up the mmcg sequence to the session manager
	 * 
	 * For FCE sequence we will perform up to 2 hardware queries for the different
	 * directions and send off a PairStateEvent for each direction to find out the respective pairs that donot have their pair states equal to their sequence state.
	 */
	public void hyperswapStateCheck() {
		entry(this, "hyperswapStateCheck", sessionName + " " + driverName);

		for (int i = 0; i < 3; i++) { // we do 3 tries
			try {
				SessionMgr sessionMgr = getSessionMgr();
				// A missing session manager ends the check without setIsShutdownMode(false),
				// unlike the break paths.
				if(sessionMgr == null) { // the driver is shutting down
					exit(this, "hyperswapStateCheck", "Shutting down " + driverName);
					return;
				}
				StateMgr statemgr = sessionMgr.getSessionStateMgr(sessionName);
				if (statemgr == null) {
					trace(this, "hyperswapStateCheck", "statemgr not found...not yet initialized?");
					break;
				}
				// -1: session is inactive
				if (statemgr.getStatus() == -1) {
					trace(this, "hyperswapStateCheck", "This session is inactive, not going to perform hardware state check.");
					exit(this, "hyperswapStateCheck", driverName);
					return;
				}
				Date cmdTime = new Date();
				
				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if (pairs == null || pairs.size() == 0) {
					exit(this, "hyperswapStateCheck", driverName);
					return;
				}

				StateChangeEvent hsibChangeEvent = null;
				StateChangeEvent nonHsibChangeEvent = null;

				// Get the session hw direction and seq direction
				boolean hwdir = ZOSHyperswapManager.getInstance().getHyperswapDirection(sessionName, sequenceName);
				boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				trace(this, "hyperswapStateCheck", "sequenceDirection:" + sequenceDirection);

				/*
				 * Determine whether the HS command was underway
				 */
				boolean hyperswapDone = false;
				// A hardware direction that differs from the sequence direction is taken to mean a
				// HyperSwap has already happened. This flag is passed to both queries.
				if (hwdir != sequenceDirection) {
					hyperswapDone = true;
				}
				/*
				 * - seperate primary and secondary pairs 
				 * - We dont need to check the HW on pairs whose "hardware states"
				 * are defined since the hw state will be one of the transitionary states
				 * and we'll only be checking the hw on the stable states
				 */
				ArrayList<PairLocal> hsibDirPairs = new ArrayList<PairLocal>(pairs.size());
				ArrayList<PairLocal> nonhsibDirpairs = new ArrayList<PairLocal>(pairs.size());
				for (PairLocal p : pairs) {
					if (p.getState().equals("Defined") && (p.getPendingState() == null || "".equals(p.getPendingState()))) {
						trace(this, "hyperswapStateCheck", p.getSourceID() + " is Defined with no pending state. Not checking the hardware for this pair.");
						continue;
					}
					
					/*
					 * Pairs in HWCG will have to take direction to that taken
					 * by the HW.
					 * 
					 *  Note: pair direction may be opposite to sequence direction,
					 *  but it will always be same as HS dir.
					 */
					boolean pairisInHWCG = p.getIsInHWConsistencyGroup();
					boolean pairDirection = p.getDirection();
					
					// A pair is queried in the hardware direction if its direction matches it, or
					// if it is in the hardware consistency group whatever its direction. Only the
					// remaining pairs are queried in the opposite direction.
					if (pairDirection == hwdir) {
						hsibDirPairs.add(p);
					}
					else if (pairisInHWCG) {
						/*
						 * If its in the CG its not paused for any reason, so should
						 * go into the HS query
						 */
						hsibDirPairs.add(p);
					}	
					else {
						nonhsibDirpairs.add(p);
					}
				}
				
				if (!hsibDirPairs.isEmpty()) {
					// Both queries pass hwdir as the hyperswap direction. Only the queried
					// direction differs.
					hsibChangeEvent = stateCheckByDirection(hwdir, hsibDirPairs, cmdTime, hwdir, hyperswapDone);
				}
				if (!nonhsibDirpairs.isEmpty()) {
					nonHsibChangeEvent = stateCheckByDirection(!hwdir, nonhsibDirpairs, cmdTime, hwdir, hyperswapDone);
				}
				
				if (hsibChangeEvent != null	|| nonHsibChangeEvent != null) {
					/*
					 * Utilize the post suspend event method in this class since
					 * needs a track of the time of the state check.
					 */
					postUnexpectedSuspendEvent();
				}

				break;		

			}  catch (PairChangedDuringHWQueryException e) {
				if (i < 2) {
					Log.info(this, "stateCheck", "Pair Direction changed during query - retrying statecheck.");
				} else {
					Log.info(this, "stateCheck", "Pair Direction changed during query - no more retries.");
				}
			} catch (Exception e) {
				Log.exception(this, "hyperswapStateCheck", e);
				break;
			}
		} // we do 3 tries

		setIsShutdownMode(false);
		exit(this, "hyperswapStateCheck", driverName);
	}

	/*
	 * State check for the given direction, with that direction also used as
	 * the hyperswap direction and no hyperswap done.
	 */
	private StateChangeEvent stateCheckByDirection(boolean direction, Collection<PairLocal> pairs, Date cmdTime) throws PairChangedDuringHWQueryException {
		// The queried direction doubles as the hyperswap direction, and no hyperswap is reported
		// as done.
		return stateCheckByDirection(direction, pairs, cmdTime, direction, false);
	}

}
