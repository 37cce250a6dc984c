package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Driver that turns hardware relationship queries into pair state updates for one session, in
 * whichever copy direction the caller asks for.
 */
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	private boolean isHeartbeatOnForDriver = false;
	private boolean isShutdownMode   = false;

	/**
	 * Thrown when results from a hardware query can no longer be trusted. This happens when the
	 * state manager is running actions, or a pair's stored state or direction changed while the
	 * query ran.
	 */
	protected static class PairChangedDuringHWQueryException extends Exception {
		private static final long serialVersionUID = 1L;
	}

    /**
     * Maps each pair's hardware state to its new* fields, terminates pairs as needed after a
     * hyperswap, and writes every refreshed pair back to the database. It returns an UNEXPECTED
     * Suspend event only when a pair newly became consistent Suspended without that being its
     * pending state; otherwise it returns null. It throws as soon as any query turns out to be
     * stale, and then nothing is written.
     */
    private StateChangeEvent stateCheckByDirection(boolean direction, Collection <PairLocal> pairs, Date cmdTime, boolean hs_hwdir, boolean hyperswapDone) throws PairChangedDuringHWQueryException {
		final String METHOD = "stateCheckByDirection";
		entry(this, METHOD,"direction:"+ direction);
		String timestamp = RMUtil.getFormattedDate(cmdTime);

		// Query PPRC relationships in ESS
		Hashtable<PairLocal, Relationship> pairResults = hwQueryPairs(direction, pairs);

		// Every hardware query in this method is followed by this check, so decisions are never
		// made on results from before a concurrent change.
		if ( didPairChangeDuringQuery(pairs,direction) ) { throw new PairChangedDuringHWQueryException(); }
		
		Collection<PairExtended> updatedPairs = refreshPairInfo(pairs);
		
		Collection<PairExtended> hsIOSDisconnectedTargetQuery = null;
		Hashtable<PairExtended, Relationship> reverseQuery 		= null;        // gather target relationships if needed
		Hashtable<PairExtended, Relationship> targetQuery     = null;		 // gather target primary relationships if needed
    Hashtable<PairExtended, Relationship> listOfTgtRequeryPairs = null; // gather target and requery status if needed

		// this next block is where we return our pairs to the idle state.  we will populate with the proper
		// state information but then issue our term command outside of this loop
		Hashtable<String, PairExtended> termPairs = new Hashtable<String, PairExtended>();	

		boolean returnSuspendEvent = false;

    for (PairExtended pEx : updatedPairs) {

      Relationship relationship = pairResults.get(pEx);
      // No relationship normally means Unknown. Pairs already Target Available, and Suspended
      // pairs with Tgt_Defined pending, are left as they are.
      if (relationship == null) {
        trace(this, METHOD, "No Relationship returned for "+ pEx.getSourceID());
        if ("Target Available".equals(pEx.getState())) {
          trace(this, METHOD, pEx.getSourceID() + " Is Target Available, will NOT set to Unknown.");
        } else if ("Suspended".equals(pEx.getState()) && "Tgt_Defined".equals(pEx.getPendingState())) {
          trace(this, METHOD, pEx.getSourceID() + " Is Suspended but we already did a recover to the secondary site...do not mark as unknown");
        } else {
          pEx.setNewState("Unknown");
          // A null last result, or one with key IWNR5429E, leaves the message untouched.
          if ((pEx.getLastResult() != null) && !"IWNR5429E".equals(pEx.getLastResult().getMsgKey()) )
            pEx.setNewMsgID("IWNR2110E", cmdTime);
        }
      } else {
        String hwPairState = relationship.getPairState();

        Log.info(this,METHOD,"HWPair state " + pEx.getSourceID()+ " : " + pEx.getTargetID() +" = "+hwPairState);

        // The pair is skipped but still written at the end with whatever it had.
        if ( hwPairState == null )                         { 
          trace(this,METHOD,"hwState is null for source: " + pEx.getSourceID() + " target: " + pEx.getTargetID()); 
          continue;
        }

        // After a hyperswap, only SUSPENDED pairs in the swapped direction become Target
        // Available. Every other pair is queued for termination below.
        if (!hyperswapDone) { // If hyperswap, don't run the entire block below.
        						          // Block handles Hardware query to DB Update mapping.
          if (pEx.getState().equals("Unknown")) {
            if ((pEx.getLastResult() != null) && (!"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) )
              pEx.setNewMsgID("IWNR2071I", cmdTime);
            if (hwPairState.equals("DUPLEX")) {
              pEx.setNewState("Prepared");
              pEx.setNewIsConsistent(true);
              pEx.setNewIsNew(false); 
              pEx.setNewIsShadowing(true);
            } else if (hwPairState.equals("SYNCHRONIZING")) {
              pEx.setNewState("Preparing"); 
              pEx.setNewIsConsistent(false); 
              pEx.setNewIsNew(false); 
              pEx.setNewIsShadowing(true);
            } else if (hwPairState.equals("SUSPENDED")) {
              // Lazy and shared: the first SUSPENDED pair triggers one query that covers all
              // updatedPairs, and later pairs reuse its results.
              if (reverseQuery == null) {
                trace(this, METHOD, "Need to query the target relationships.");
                reverseQuery = hwQueryPairs(false, direction,updatedPairs);
                if ( didPairChangeDuringQuery(pairs,direction) ) { throw new PairChangedDuringHWQueryException(); }
              }
              if ( targetQuery == null ) {
                trace(this, METHOD, "Need to query at the target itself");
                targetQuery = hwQueryPairs(true, !direction,updatedPairs);
                if ( didPairChangeDuringQuery(pairs,direction) ) { throw new PairChangedDuringHWQueryException(); }
              }

              Relationship revRel = reverseQuery.get(pEx);
              Relationship tgtRel = targetQuery.get(pEx);
              // Branch order matters: a DUPLEX reverse relationship means consistent Suspended
              // before any failover test is tried.
              if ( null != revRel && "DUPLEX".equals(revRel.getPairState()) ) {
                trace(this, METHOD,pEx.getSourceID()+" is Suspended Consistent; Heartbeat was on and target is DUP.");
                pEx.setNewState("Suspended");	
                pEx.setNewPendingState("");
                pEx.setNewIsConsistent(true);
                pEx.setNewIsShadowing(false);						
                pEx.setNewMsgID("IWNR2052E", cmdTime);
                pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
              } else if ( tgtRel != null && !tgtRel.isPairState("Defined") &&
            		  !iszOSHyperSwap() && !getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName()) ) {	
                // obviously we are in a failover condition

                trace(this, METHOD,pEx.getSourceID()+" pair states unknown detected failover condition.");

                // Failover is assumed only when the target relationship exists, is not Defined,
                // and no hyperswap (z/OS or loaded config) is involved. With a hyperswap config
                // loaded, the next branch treats the same hardware state as consistent Suspended.
                pEx.setNewIsShadowing(false);
                pEx.setNewState("Target Available");
                pEx.setNewPendingState("");
                pEx.setNewPendingReasonCode(0);
                pEx.setNewIsNew(false); 
                if ("Suspended".equals(pEx.getState())) {
                  pEx.setNewMsgID("IWNR2746E", cmdTime);
                } else {
                  pEx.setNewMsgID("IWNR2745E",cmdTime);
                  pEx.setNewIsConsistent(false); 

                }
              } else if ( tgtRel != null && !tgtRel.isPairState("Defined") &&
            		  getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName()) ) {
            	  trace(this, METHOD, pEx.getSourceID() + " pair states unknown isSuspended consistent.");
            	  pEx.setNewState("Suspended");
            	  pEx.setNewPendingState("");
            	  pEx.setNewIsConsistent(true);
            	  pEx.setNewIsShadowing(false);
            	  pEx.setNewMsgID("IWNR2052E", cmdTime);
            	  pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
              } else {
                // counting on a future state transition
                trace(this, METHOD,pEx.getSourceID()+" pair states unknown isSuspended Inconsistent.");
                pEx.setNewState("Suspended");	
                pEx.setNewPendingState("");								
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(false);
                pEx.setNewMsgID("IWNR2051E", cmdTime); 
                pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
              }
            } else if (hwPairState.equals("Defined")  && !pEx.getNewPendingState().equals("Tgt_Defined")) {
              // If we are not expecting the relationship to be in Tgt_Defined state then allow it to be raised
              pEx.setNewState("Defined");
              pEx.setNewIsConsistent(false);
              pEx.setNewIsShadowing(false);
              pEx.setNewPendingState("");
              pEx.setNewTimestamp("");
              pEx.setNewIsNew(true);
              pEx.setNewIsInHWConsistencyGroup(false);
            }

          } else {
            if ( hwPairState.equals("SUSPENDED") ) {
              if (targetQuery == null) {
                targetQuery = hwQueryPairs(true, !direction,updatedPairs);
                if ( didPairChangeDuringQuery(pairs,direction) ) { throw new PairChangedDuringHWQueryException(); }
              }
              Relationship tgtRel = targetQuery.get(pEx);
              // Hardware SUSPENDED and database Target Available are treated as equivalent, so
              // nothing changes.
              if ( "Target Available".equals(pEx.getState()) ) {
                trace(this, METHOD,"Our DB says the pair is Target Available and the hardware says Suspended. Will treat these as the same state.");
              } else if ( tgtRel != null && !tgtRel.isPairState("Defined") && !iszOSHyperSwap()
            		  && !getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName()) ) {
                trace(this, METHOD,pEx.getSourceID()+" pair states suspended detected failover");
                pEx.setNewIsShadowing(false);
                pEx.setNewState("Target Available");

                pEx.setNewPendingState("");
                pEx.setNewPendingReasonCode(0);
                pEx.setNewIsNew(false); 
                if ("Suspended".equals(pEx.getState())) {
                  pEx.setNewMsgID("IWNR2746E", cmdTime);
                } else {
                  pEx.setNewMsgID("IWNR2745E", cmdTime);
                  pEx.setNewIsConsistent(false); 
                }
              } else if ( tgtRel != null && !tgtRel.isPairState("Defined") &&
            		  getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())) {
            	  trace(this, METHOD, pEx.getSourceID() + " pair states suspended isSuspended consistent.");
            	  pEx.setNewState("Suspended");
            	  pEx.setNewPendingState("");
            	  pEx.setNewIsConsistent(true);
            	  pEx.setNewIsShadowing(false);
            	  pEx.setNewMsgID("IWNR2052E", cmdTime);
            	  pEx.setNewSusReasonCode(String.valueOf(relationship.getStateChangeReasonCode()));
              } else {
            	  // A pair already Suspended in the database is never re-evaluated here, so its
            	  // consistency flag stays as stored.
            	  if (!pEx.getState().equals("Suspended")) {
            		  if (reverseQuery == null) {
            			  trace(this, METHOD, "Need to query the target relationships. (2)");
            			  reverseQuery = hwQueryPairs(false, direction,updatedPairs);
            			  if ( didPairChangeDuringQuery(pairs,direction) ) { throw new PairChangedDuringHWQueryException(); }
            		  }

            		  boolean isExpected     = ("SUSPENDED".equals(pEx.getPendingState()));
            		  // Reason code 10 is the only value this code treats as a freeze.
            		  boolean isDueToFreeze  = (relationship.getStateChangeReasonCode() == 10);
            		  boolean wasHeartbeatOn = isHeartbeatOnForDriver;
            		  boolean isRestart      = isShutdownMode;
            		  boolean isTargetDUP    = false;
            		  // A pair missing from the reverse query makes get return null, and the
            		  // resulting exception is caught here instead of being null-checked.
            		  try {
            			  Relationship rr = reverseQuery.get(pEx);
            			  isTargetDUP = ("DUPLEX".equals(rr.getPairState()));
            		  } catch (Exception e) {
            			  Log.exception(this,"exception",e);
            			  // Since 'isTargetDUP' is false the pair transitions to 'Suspended' and all is well.
            		  }
            		  boolean iszOSHyperSwap = iszOSHyperSwap();
            		  Log.info(this, METHOD, pEx.getSourceID()+ " : isExpected = " + isExpected + " isDueToFreeze = " + isDueToFreeze
            				  +  " wasHeartbeatOn = " + wasHeartbeatOn  + " isRestart = "    + isRestart + " isTargetDUP = " + isTargetDUP +
            				  		" iszOSHyperSwap = " + iszOSHyperSwap
            				  );

            		  // Consistent only when a freeze left the target DUPLEX and either the
            		  // suspend was expected, or heartbeat is on and the driver is not in shutdown
            		  // mode.
            		  if ((isExpected && isDueToFreeze && isTargetDUP)
            				  || (!isRestart && isHeartbeatOnForDriver && isDueToFreeze && isTargetDUP)) {

            			  pEx.setNewIsConsistent(true);
            			  pEx.setNewState("Suspended");	
            			  pEx.setNewPendingState("");								

            			  pEx.setNewIsShadowing(false);

            		  } else if ( !isRestart && isDueToFreeze && isTargetDUP && iszOSHyperSwap) {
            			  pEx.setNewIsConsistent(true);
            			  pEx.setNewState("Suspended");	
            			  pEx.setNewPendingState("");								

            			  pEx.setNewIsShadowing(false);
            			  // z/OS system is not shutting down and the state change reason code = 10, then the freeze is intentional and expected
            		  } else {
            			  // Any other combination is an inconsistent suspend, and the timestamp is
            			  // cleared.
            			  pEx.setNewIsConsistent(false);
            			  pEx.setNewState("Suspended");	
            			  pEx.setNewPendingState("");								
            			  pEx.setNewIsShadowing(false);
            			  // if it isn't and we're not expecting this state then its gotta be an unexpected freeze
            			  pEx.setNewTimestamp("");	
            		  }

            		  // Expected suspends never raise the event; only newly consistent, unexpected
            		  // ones do.
            		  if ( !isExpected && pEx.getNewIsConsistent() ) {
            			  returnSuspendEvent = true;                  
            		  }
            	  } else {
            		  trace(this, METHOD, pEx.getSourceID() + " Our DB says Suspended and the hardware says SUS. Not going to change anything.");
            	  }

              }
            } else if (hwPairState.equals("Defined")) {
              // The database's Target Available or Tgt_Defined view wins over hardware Defined.
              if (pEx.getState().equals("Target Available") || pEx.getNewPendingState().equals("Tgt_Defined")) {
                trace(this, METHOD,pEx.getSourceID()+":"+pEx.getTargetID()+" our db has the pair as target available or tgt-defined but hardware says defined");
              } else {
                pEx.setNewState("Defined");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(false);
                pEx.setNewPendingState("");
                pEx.setNewTimestamp("");
                pEx.setNewIsNew(true);
                pEx.setNewIsInHWConsistencyGroup(false);
                pEx.setNewMsgID("IWNR2072E",cmdTime);
              }
            } else if (hwPairState.equals("DUPLEX") || hwPairState.equals("SYNCHRONIZING")) {	
              // if Enabling preparing
              if (hwPairState.equals("SYNCHRONIZING") && pEx.getPendingState().equals("DUPLEX")) {
                pEx.setNewState("Preparing");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(true);
              }
              // This query runs afresh for each matching pair and is not cached like the ones
              // above. Because of the dangling else, taking this branch skips the remaining DUPLEX
              // cases even when no partial swap is found.
              if (hwPairState.equals("DUPLEX") && isIOSDisconnectedAndHyperswapManaged()) {
                trace(this,METHOD, "pair is prepared on the hw but IOS disconnected and HS managed, check if a partial swap occurred. ");
                listOfTgtRequeryPairs = 
                    hwQueryPairs(true, !direction,updatedPairs);
                Relationship revRel = listOfTgtRequeryPairs.get(pEx);
                if ( null != revRel && "SUSPENDED".equals(revRel.getPairState()) && getStateMgr().hasHyperswapConfigBeenLoaded(pEx.getSequenceName())  ) { 
                  // Partial swap clearly occurred
                  trace(this,METHOD, "Reverse query shows that the relationship is suspended. Updating pair properties.");
                  pEx.setNewIsConsistent(true);
                  pEx.setNewState("Suspended");	
                  pEx.setNewPendingState("");								
                  pEx.setNewIsShadowing(false);
                }
              } else
                
              if (hwPairState.equals("DUPLEX") && pEx.getPendingState().equals("DUPLEX")) {
                pEx.setNewState("Prepared");
                pEx.setNewPendingState("");
                pEx.setNewIsConsistent(true);
                pEx.setNewIsShadowing(true);
                pEx.setNewIsNew(false);
              } else if (hwPairState.equals("DUPLEX") && pEx.getState().equals("Prepared")) {
                // we already know what we're talking about
              } else if (hwPairState.equals("DUPLEX") && !"Prepared".equals(pEx.getPendingState()) && !"Target Available".equals(pEx.getState())) {
                pEx.setNewState("Prepared");
                pEx.setNewIsConsistent(true);
                pEx.setNewIsShadowing(true);
                pEx.setNewIsNew(false);

                
              } else if (hwPairState.equals("SYNCHRONIZING") && pEx.getState().equals("Suspended")) {
                trace(this,METHOD, "pair is preparing on the hw but our db thinks it should be suspended");
                pEx.setNewState("Preparing");
                pEx.setNewPendingState("DUPLEX");
                pEx.setNewIsConsistent(false);
                pEx.setNewIsShadowing(true);
                if ((pEx.getLastResult() != null) && (!"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) )
                  pEx.setNewMsgID("IWNR2071I", cmdTime);
              } else if (hwPairState.equals("DUPLEX") && pEx.getState().equals("Suspended") ) {
                // While the session itself is Suspended, a pair's DUPLEX report does not promote
                // it to Prepared.
                if (getStateMgr().getState().equals("Suspended") ){
                  trace(this,METHOD, "received duplex event but the DB says we are suspended.  Ignoring duplex event");          		
                } else {
                  trace(this,METHOD, "pair is prepared on the hw but our db thinks it should be suspended");
                  pEx.setNewState("Prepared");
                  pEx.setNewPendingState("");
                  pEx.setNewIsConsistent(true);
                  pEx.setNewIsShadowing(true);
                  pEx.setNewIsNew(false);
                  if ((pEx.getLastResult() != null) && (!"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) )
                    pEx.setNewMsgID("IWNR2071I", cmdTime);
                }
              }	
            }
          }
        } else {  // handle hyperswap
        	if (direction == hs_hwdir) {
        		if (hwPairState.equals("SUSPENDED")){
        			pEx.setNewState("Target Available");	
        			pEx.setNewDirection(direction);
        			pEx.setNewIsConsistent(true);
        			pEx.setNewIsShadowing(false);
        			pEx.setNewIsNew(true);     
        			pEx.setNewMsgID("IWNR5404I", cmdTime );
        		} else {
        			termPairs.put(pEx.getSourceID(),pEx);
        		}
        	} else {
        		termPairs.put(pEx.getSourceID(),pEx);
        	}
        }
      }
    }
		
		// this is the code from above that deals with pairs being returned to idle state
		if ( termPairs.size() > 0) {
			try{
				// Map values are keyed by source ID, so two queued pairs with the same source ID
				// leave only the later one.
				Collection<PairExtended> listOfTermPairs  = termPairs.values(); 
				CmdFlags flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
        CmdResult[] cr = terminate(listOfTermPairs, flags, "IWNR2028E", timestamp);

        // Only IWNR2028E results change pairs; any other result is ignored.
        for (int i=0; i<cr.length; i++) {
        	if ( cr[i] == null ) {
        		Log.error(this,"stateCheckByDirection()","command result is null");
        	} else if ( cr[i].getMsgKey() == null ||
        			cr[i].getInserts() == null ) {
        		Log.error(this,"stateCheckByDirection()","message key or inserts is null");
        	} else {
        		if ( cr[i].getMsgKey().equals("IWNR2028E")) {
        			// The pair is located by insert 2 first, then insert 1, each matched as a
        			// source ID.
        			PairExtended pair = termPairs.get(cr[i].getInserts()[2]);
        			if ( pair == null ) {
        				pair = termPairs.get(cr[i].getInserts()[1]);
        				if ( pair == null ) {
        					Log.error(this,"stateCheckByDirection()","the pair is null, inserts = ",cr[i].getInserts());
        					continue;
        				}
        			}

        			pair.setNewState("Target Available");	
        			pair.setNewIsConsistent(false);
        			pair.setNewIsShadowing(false);
        			pair.setNewDirection(direction);
        		}

        	}
        }                        
			} catch(ControlException ce) {
				// A failed terminate is only logged, and the database update below still runs.
				Log.exception(this,"stateCheckByDirection",ce);
			}               
		}
        
		// All refreshed pairs are written, including those whose state did not change.
		updatePairsInDB(updatedPairs);
		
		if ( returnSuspendEvent ) {
			StateChangeEvent sce = new StateChangeEvent("UNEXPECTED Suspend");
	        sce.setSequenceName(getSequenceName());
	        return sce;
		}

		return null;
	}

	// Here we check to see if some action occurred to the related pairs that
	// caused a change in the pairs status...	if thats the case then the return
	// data that we have received is no longer valid.
	protected boolean didPairChangeDuringQuery(Collection<? extends PairLocal>pairs, boolean originalDirection) {
		if ( getStateMgr().isRunningActions() )
			return true;
		
		for ( PairLocal pl : pairs ) {
			
			PairLocal pair = pl;
			
			if ( pl instanceof PairExtended ) {
				pair = Repository.pair.findPair(pl.getSourceID(), pl.getTargetID(),sessionName);
				
				if ( pair != null && !pl.getState().equals(pair.getState()) )  
					return true;	
			}
						
			//Also need to consider the direction
			if ( pair != null && pair.getDirection() != originalDirection ) 
				return true;
		}
		
		return false;
	}
    
  /**
   * Posts the same UNEXPECTED Suspend event that stateCheckByDirection returns, but here it is
   * processed directly by this session's state manager.
   */
  private void postUnexpectedSuspendEvent() {
  	final String METHOD = "postUnexpectedSuspendEvent";
    entry(this, METHOD);
  
  	String eventName = "UNEXPECTED Suspend";
  	
  	// Here just post the event.
    StateChangeEvent event = new StateChangeEvent(eventName);
    event.setSequenceName(getSequenceName());

    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
    stateMgr.processEvent(event);

    exit(this, METHOD);
  }

  /**
   * Single-pair form of createPairs. It returns null when the result map has no entry for the
   * pair.
   */
  @Override
  public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
    if (pair == null) {
      throw new IllegalArgumentException("pair cannot be null.");
    }

    Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(pair), flags, timestamp, null);
    return results.get(pair);
  }
    
}
