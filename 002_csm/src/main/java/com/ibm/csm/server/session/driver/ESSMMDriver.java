package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class ESSMMDriver extends ESSBaseDriver implements MMInterface {

	/*
	 * Used to uniquely identify this class for serialization purposes. Changing this
	 * value will break backwards compatibility.
	 */
	private static final long serialVersionUID = 1L;
	
	//Metro Mirror related command return codes.
	private static final String HW_ERR_0F01_LACK_OF_RESOURCES = "00000f01";
	private static final String HW_ERR_0F11_CANNOT_RESYNC = "0f11";
	private static final String HW_ERR_0F12_PAIRS_NOT_SIMPLEX = "0f12";
	private static final String HW_ERR_0F13_SECONDAY_VOLUME_RESERVED = "0f13";
	private static final String HW_ERR_0F16_VOLUME_DOESNT_MATCH_HW = "0f16";
	private static final String HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX = "0f1b";	
	private static final String HW_ERR_0F53_INPUT_DOESNT_MATCH_HW = "0f53";
	private static final String HW_ERR_0F52_PATH_ERROR = "0f52";
	private static final String HW_ERR_0F60_SEC_VOL_ONLINE = "0F60";
	private static final String HW_ERR_0F71_PAIRS_NOT_IR_ENABLED = "0f71";

	//Error code values related to hardware consistency groups
	private static final String HW_ERR_0FC9_HWCG_OPENED_OR_MAXED = "0fc9";
	private static final String HW_ERR_0FCB_HWCG_NOT_OPENED = "0fcb";
	private static final String HW_ERR_0FCB_BYTE_9_00 = "00";
	private static final String HW_ERR_0FCB_BYTE_9_01 = "01";
	private static final String HW_ERR_0FCB_BYTE_9_02 = "02";
	private static final String HW_ERR_0FCB_BYTE_9_03 = "03";
	private static final String HW_ERR_0FCB_BYTE_9_04 = "04";
	private static final String HW_ERR_0FCB_BYTE_9_05 = "05";
	
	//Error code values related to failover
	private static final String HW_ERR_0FBF_PAIR_ALREADY_FAILED_OVER = "0fbf";
	private static final String HW_ERR_0FC1_FAILOVER_ISSUED_BUT_SECONDARY_NOT_DUP = "0fc1";
	private static final String HW_ERR_0FC0_FAILOVER_VOLUME_NOT_CORRECT = "0fc0";

	//Error code values related to failback
	private static final String HW_ERR_0FC2_NOT_IN_FAILBACK_MODE = "0fc2";
	private static final String HW_ERR_0FC3_FAILBACK_FAILED_PAIR_NOT_SUS = "0fc3";
	private static final String HW_ERR_0F58_FAILBACK_FAILED_PAIR_SUS = "0f58";

	//Error code values related to close
	private static final String HW_ERR_0FC5_CLOSE_FAILED_NOT_EMPTY = "0fc5";

	//Command return codes
	private static final String HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED = "100";
	private static final String HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED_AFTER_CMD_SENT = "101";
	private static final String HW_ERR_CMD_RETURN_CODE_TIMEOUT = "130";
	private static final String HW_ERR_CMD_RETURN_CODE_ESS_TIMEOUT = "131";	
	private static final String HW_ERR_0400_INVALID_PARM = "0400";
	private static final String DS8000 = "2107";
	
	/* True if the session member uses the MasterToSlave format. */
	private boolean sessionMemberUsesMTformat = false;
	
	
	/**
	 * Whether the heartbeat is on for this driver. Changes are persisted to the DB.
	 */
	private boolean isHeartbeatOnForDriver = false;
	private boolean isShutdownMode = false;

	/**
	 * frozenState takes only these three values and starts at NOT_FROZEN.
	 */
	private static final int NOT_FROZEN = 0;
	private static final int FROZEN_DIR_TRUE = 1;
	private static final int FROZEN_DIR_FALSE = 2;
	private int frozenState = NOT_FROZEN;
		
	protected static final int MAX_STATECHECK_TRIES = 3;		//number of tries to change a state
	
	protected ESSLogicalSubSystem sourceLSSInfo;
	protected ESSLogicalSubSystem targetLSSInfo;
	
	private static final String NEWLINE = System.getProperty("line.separator");
	
	/**
	 * volatile so a value set by one thread is seen by other threads without locking.
	 */
	private volatile boolean needsToResetSoftFence = false;
	
	public ESSMMDriver(String soapName, String sessionName, String sequenceName) {
		super(soapName, sessionName, sequenceName);
		entry(this,"ESSMMDriver()", soapName);
		
		// Built after super() so the box, LSS and SSID fields set by the base class are available.
		// populateWWNN needs both objects, so it runs last.
		sourceLSSInfo = new ESSLogicalSubSystem(sourceBox, sourceLSS, sourceSSID);
		targetLSSInfo = new ESSLogicalSubSystem(targetBox, targetLSS, targetSSID);
		
		populateWWNN();
		exit(this,"ESSMMDriver()");
	}
	
	protected void populateWWNN() {
		sourceLSSInfo.getWWNN();
		targetLSSInfo.getWWNN();
	}
		
	/**
	 * When this object is deserialized, rebuild the source and target LSS information fields if they are missing.
	 * 
	 * @param in -ObjectInputStream data from the serializing of this object, containing all the stored values.
	 * @throws IOException - Error setting up this object.
	 * @throws ClassNotFoundException - Error rebuilding this object.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Default fields are read first because the LSS objects are rebuilt from sourceBox,
		// sourceLSS, sourceSSID and their target counterparts. A null LSS field after reading is
		// rebuilt, and a non-null one is kept.
		in.defaultReadObject();
		if (sourceLSSInfo == null) {
			trace(this, "readObject", "The souceLSSInfo field was null, going to rebuild it.");
			sourceLSSInfo = new ESSLogicalSubSystem(sourceBox, sourceLSS, sourceSSID);
		}
		if (targetLSSInfo == null) {
			trace(this, "readObject", "The targetLSSInfo field was null, going to rebuild it.");
			targetLSSInfo = new ESSLogicalSubSystem(targetBox, targetLSS, targetSSID);
		}
	}

    private void setIsHeartbeatOnForDriver(boolean value) {        
        // The DB is written only on a real change. If the update fails, the exception is only
        // logged and the new in-memory value stays, so memory and DB can then differ. close always
        // runs and its failure is also only logged.
        if(isHeartbeatOnForDriver!=value) {
            Log.info(this, "setIsHeartbeatOnForDriver", "changing isHeatbeatOnForDriver to "+value);
        	isHeartbeatOnForDriver = value;
        	SessionDBCmdHandler db = new SessionDBCmdHandler();
        	try {
        		Repository.driver.updateDriverControl(this, db);
        	} catch (CSMDBException e) {
        		Log.exception(this, "setIsHeartbeatOnForDriver", e);
        	} finally {
        		try {
        			db.close();
        		} catch (CSMDBException e2) {
        			Log.exception(this, "setIsHeartbeatOnForDriver:close()", e2);
        		}
        	}
        }        
    }
    
    private void setIsShutdownMode(boolean value) {
    	// Same rules as the heartbeat setter: write only on change, keep the new value if the DB
    	// update fails, always close.
    	if (isShutdownMode != value) {
    		trace(this, "setIsShutdownMode", "Changing isShutdownMode to " + value);
    		isShutdownMode = value;
    		SessionDBCmdHandler db = new SessionDBCmdHandler();
    		try {
    			Repository.driver.updateDriverControl(this, db);
    		} catch (CSMDBException e) {
    			Log.exception(this, "setIsShutdownMode", e);
    		} finally {
    			try {
    				db.close();
    			} catch (CSMDBException e) {
    				Log.exception(this, "setIsShutdownMode:close()", e);
    			}
    		}
    	}
    }
	
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState) {
		final String METHOD = "changePairState";
		entry(this, "changePairState", sessionName);
		
		//has a check here to make sure we are getting only Continuous Relationships
		if (!(newRelState instanceof ESSContinuousRelationship)) {
			exit(this, "changePairState", "Event was not ESSContinuousRelationship");
			return null;
		}

		//log the relationship information
		Log.info(this, "changePairState", "Relationship Information:", new String[]{
				"source: " + ((ESSVolumeIdentification) newRelState.getSource()).toString(),
				"target: " + ((ESSVolumeIdentification) newRelState.getTarget()).toString(),
				"Pair state from DB: " + pair.getState(),
				"Pair pending state from DB: " + pair.getPendingState(),
				"HW event state: " + newRelState.getPairState(),
				"HW state change reason code: " + newRelState.getStateChangeReasonCode(),
				"HW event source state: " + newRelState.getSourceState(),
				"HW event target state: " + newRelState.getTargetState(),
				"Sequence for pair: " + sequenceName
		});

		// The time is taken before any hardware query, so result messages carry the time the event
		// arrived and not the time the re-queries finished.
		Date cmdDate = new Date();  //save off the date of the event right here...we will use this down lower
		PairExtended pEx = new PairExtended(pair);
		boolean direction = false;
		try {
			// If the direction cannot be read, the event is dropped, because the checks below
			// depend on it.
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			return null;
		}
	
		//ignore the defined event after a terminate to just the target
		if (newRelState.getPairState().equals("Defined") && pEx.getPendingState().equals("Tgt_Defined")) {
			Log.info(this,"changePairState","received defined event and a terminate to just the target had been done...ignoring event");
			return null;
		}
	
		//if the pair went to DUPLEX but we are in suspend mode, just ignore this.
		if (newRelState.getPairState().equals("DUPLEX") && getStateMgr().getState().equals("Suspended"))  {
			Log.info(this,"changePairState","received duplex event but the DB says we are suspended.  Ignoring duplex event");
			return null;
		}
	
		String hwPairSrcID = ((ESSVolumeIdentification) newRelState.getSource()).toString();
		// The hardware source matches the stored source only when the sequence runs in its stored
		// direction, so a match that disagrees with the direction read from the DB means the event
		// came from before the direction changed. Such events are dropped.
		if (hwPairSrcID.equals(pEx.getSourceID()) != direction) {
			Log.info(this,"changePairState","The sequence direction was changed after this event was generated. Throwing it out.");
			return null;
		}
	
		//ignore the defined events that come from a terminate issued to just the target
		if (newRelState.getPairState().equals("Defined") && pEx.getPendingState().equals("Defined") && pEx.getState().equals("Suspended") ) {
			Log.info(this, "changePairState", "an event occured for the pair going defined but the pair is suspended and has a pending defined state...so this must be an event for issuing a term to just the target...ignore the event.");
			//but update the DB just to get rid of the pending state...
			pEx.setNewPendingState("");
			updatePairInDB(pEx);
			return null;
		}
	
		String newSt = newRelState.getPairState();
		String currSt = pEx.getState();
		String pendSt = pEx.getPendingState();
	
		Log.info(this, "changePairState", "new state = "+ newSt + "  curr State = "+currSt+ "  pending state = "+pendSt);
	
		//a synchronizing or duplex event for a defined pair while the session is still defined is ignored
		if (((newSt.equals("SYNCHRONIZING")) || (newSt.equals("DUPLEX"))) && currSt.equalsIgnoreCase("Defined") &&
				(pendSt.equals("")) && (isSessionDefined())) {
				exit(this, "changePairState", "Received a Duplex-Pending or Duplex Event while session is defined");
				return null;
		}
	
		//for these state combinations the event may not reflect the real state, so re-query the hardware
		if ((newSt.equals("SUSPENDED") && !(currSt.equals("Suspended") || currSt.equals("Target Available"))) ||
				(newSt.equals("Defined") && !(pendSt.equals("Defined"))) ||
				((newSt.equals("SYNCHRONIZING") && currSt.equals("Prepared")))  || 
				((newSt.equals("SYNCHRONIZING") && currSt.equals("Suspended")))  ||
				(newSt.equals("DUPLEX") && !(pendSt.equals("DUPLEX")) && !(currSt.equals("Prepared"))) ||
				((currSt.equals("Defined")) && (newSt.equals("SYNCHRONIZING"))) ||
				((currSt.equals("Defined")) && !(newSt.equals("Defined")))) {
			trace(this, "changePairState", pEx.getSourceID() + " going to re-query.");
			ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
			pairs.add(pEx);
			Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairs);
			Relationship rel = table.get(pEx);
			if (rel != null) {
				//HS: if HyperSwap has been loaded, keep the reason code of the original event.
				boolean keepOldReasonCode = false;
				// The re-queried relationship carries its own reason code. With HyperSwap loaded,
				// the original event's code is copied onto it so it is not lost.
				if (getStateMgr().hasHyperswapConfigBeenLoaded(sequenceName)) {
					keepOldReasonCode = true;
				}
	
				if (keepOldReasonCode) {
					Log.info(this, "changePairState", "HS has been loaded...keep the old reason code of " + newRelState.getStateChangeReasonCode());
					rel.setStateChangeReasonCode(newRelState.getStateChangeReasonCode());
				}
	
				newRelState = rel;
	
				// A source-side Defined is confirmed at the target. The target answer replaces the
				// source answer only when the target query returns a relationship.
				if (newRelState.getPairState().equals("Defined")) {
					//if the pair is defined at the source, query it at the target as well
					ArrayList<PairExtended> pairsToTgt = new ArrayList<PairExtended>(1);
					pairsToTgt.add(pEx);
					Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToTgt);
					Relationship reverseRel = revTable.get(pEx);
					if (reverseRel != null) {
						newRelState = reverseRel;
					}
				}
			} else if (currSt.equals("Unknown")) {
				Log.info(this, "changePairState", "Failed to query the relationship again...was unknown...still treat as unknown");
				newRelState.setPairState("Unknown");
			}
		}
	
		String targetHWState = null;
	
		// A SUSPENDED event for a Prepared, Preparing or Unknown pair also needs the target side's
		// state. targetHWState stays null if that query fails, and the state logic then decides
		// without it.
		if ( "SUSPENDED".equals(newRelState.getPairState()) && (
			(("Prepared".equals(pEx.getState()))) || (("Preparing".equals(pEx.getState()))) || (("Unknown".equals(pEx.getState()))) ) ) {
			trace(this, "changePairState", pEx.getSourceID() + " going to query target.");
			ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
			pairs.add(pEx);
			Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairs);
			Relationship reverseRel = revTable.get(pEx);
			if (reverseRel != null) {
				targetHWState = reverseRel.getPairState();
			} else { 
				Log.info(this, "changePairState","we failed to query the target pair for " + pEx.getSourceID());
			}
			//		we have to re-get the pair since it might have been updated already and we must make sure we have 
			//      the latest from the DB first 
			PairLocal newPair = Repository.pair.findPair(pEx.getSourceID(),pEx.getTargetID(),pEx.getSessionName());
			pEx = new PairExtended(newPair);
		}
	
	
		// A pair still Unknown gets IWNR2071I as its last result, unless its last result is
		// already IWNR5429E, which is kept.
		if ("Unknown".equals(pEx.getState()) && (pEx.getLastResult() != null) && 
			!"IWNR5429E".equals(pEx.getLastResult().getMsgKey())) {
			//the pair is still unknown, so replace the last result with a message saying so.
			pEx.setNewMsgID("IWNR2071I", cmdDate);
		} 
	
		ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pEx, newRelState, targetHWState);
	
		Log.info(this, "changePairState", "Information:" + pairLogic);
	
		// A duplicate event returns before anything is written, so the DB and the last result stay
		// as they were.
		if (pairLogic.isDuplicateEvent()) {
			exit(this, "changePairState", "Duplicate Event, nothing to do.");
			return null;
		}
	
		String eventName = null;
		pEx.setNewIsShadowing(pairLogic.isShadowing());
		pEx.setNewState(pairLogic.getPairState());
		pEx.setNewPendingState(pairLogic.getPendingState());
		pEx.setNewIsConsistent(pairLogic.isConsistent());
		// Every processed event clears the pending reason code.
		pEx.setNewPendingReasonCode(0);
		pEx.setNewIsNew(pairLogic.isNew());
	
		// When getSusReason returns -3, the stored suspend reason code is left as it is. Any other
		// value is stored as its decimal string.
		if (pairLogic.getSusReason() != -3) {
			pEx.setNewSusReasonCode((String.valueOf(pairLogic.getSusReason())));
		}
		//the last result message is what actually caused this pair to go down this route.
		if (pairLogic.getLastResultMessage() != null) {
			pEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
			Log.info(this, "changePairState", pEx.getLastResult().toString());
			// Successful results are stored on the pair but only failures are also logged as
			// messages, tagged with this session.
			if (!pEx.getLastResult().isSuccessful()) {
				//we will only send out messages that are unsuccessful.
				RMCmdResult lastResult = new RMCmdResult(pEx.getLastResult().getMsgKey(), pEx.getLastResult().getInserts(), pEx.getLastResult().getBaseDate());
				lastResult.setSession(sessionName);
				Log.message(this, "changePairState", lastResult);
			}
		}
	
		// eventName stays null unless a freeze is needed. In that case the event is named
		// UNEXPECTED Suspend.
		if (pairLogic.getDoFreeze()) {
			Log.info(this,"changePairState","NOTICE: This pair had an error that is going to cause a freeze.");
			eventName = "UNEXPECTED Suspend";
		}
	
		// The pair is saved before the out of sync count is recorded, and the Prepared check reads
		// the new state, not the old one.
		updatePairInDB(pEx);
	
		//	if the state being changed into is Prepared, record an out of sync count of 0 from now
		if ("Prepared".equals(pEx.getNewState())) {
			PairLocal pairLocal = Repository.pair.findPair(pEx.getSourceID(),pEx.getTargetID(),sessionName);
			pairLocal.addOutOfSyncCount(0L, System.currentTimeMillis());
		}
	
		//a result type other than 0 is an error
		boolean oldIsError = (CmdResult.parseResultType(pEx.getOldMessageID()) != 0);
		boolean newIsError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != 0);
	
		StateChangeEvent event = new StateChangeEvent(eventName, pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), oldIsError,
				pEx.getTimestamp(), pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), newIsError, pEx.getNewTimestamp());
		event.setSequenceName(getSequenceName());
	
		exit(this, "changePairState",event);
	
		return event;
	}

	/**
	 * Builds a string that represents the value of the PairEvent collection passed in.
	 *  
	 * @param events - PairEvent container to process string data for.
	 * @return String containing relevant fields about the pairs in the collection passed in,
	 *         "[none]" if it is empty, or null if it is null.
	 * @see PairEvent
	 */
	private String buildTraceString(Collection<PairEvent> events) {
		// A null collection gives null and an empty one gives "[none]". Neither adds the sequence
		// header.
		if (null == events) {
		    return null;
		}
		if (events.isEmpty()) {
		    return "[none]";
		}
	
		String EOL = System.getProperty("line.separator");
		String DELIM = ", ";
		
		// Room for about 64 characters per event, so 10 events start at 640 characters. The
		// builder grows if more are needed.
		int initialCapacity = events.size()*64;
		StringBuilder text = new StringBuilder(initialCapacity);
		
		text.append("Relationship Information for Sequence: ").append(getSequenceName()).append(EOL);
	    text.append("Processing ").append(events.size()).append(" events").append(EOL);
	    
		for (PairEvent event : events) {
			 text.append("source: ").append(event.getRelationship().getSource()).append(DELIM)
			 .append("target: ").append(event.getRelationship().getTarget()).append(DELIM)
			 .append("db state: ").append(event.getPair().getState()).append(DELIM)
			 .append("db pend state: ").append(event.getPair().getPendingState()).append(DELIM)
			 .append("hw event state: ").append(event.getRelationship().getPairState()).append(DELIM)
			 .append("hw reason code: ").append(event.getRelationship().getStateChangeReasonCode()).append(DELIM)
			 .append("hw source state: ").append(event.getRelationship().getSourceState()).append(DELIM)
			 .append("hw target state: ").append(event.getRelationship().getTargetState()).append(EOL);
		}			 

	    return text.toString();
	}
	
	/**
	* Gets the "prefix" of a trace message for a pair.
	* 
	* @param pair The pair whose source and target ids make up the prefix
	* @return the String that represents the startup text for all trace related comments.
	*/
	protected String getPairTracePrefix(PairLocal pair) {
		// Direction decides the arrow. A true direction gives "[S->T] " and a false one gives
		// "[S<-T] ".
		return "[" + pair.getSourceID() + ((getSequenceDirection() ? "->" : "<-")) + pair.getTargetID() + "] ";
	}
	
	/**
	* Return the Pair found within the Repository that has the same source/target id and session name
	* 
	* @return the matching Pair from the Repository.
	*/
	protected PairLocal findPairFromRepository (String sourceID, String targetID, String sessionName) {
		return Repository.pair.findPair(sourceID,targetID,sessionName);
	}
	
	/**
	* Removes the PairEvent mapped to the given pair from the HashMap collection.
	* 
	* @param map HashMap of PairExtended to PairEvent objects.
	* @param pair PairExtended object whose entry is removed.
	*/
	protected void removePairFromMap (HashMap<PairExtended, PairEvent> map, PairExtended pair) {
		map.remove(pair);
	}
	
	
	/**
	 * Re-queries the hardware for the relationships of the given pairs and updates their events.
	 * 
	 * @param pairsToRequeryMap the pairs to re-query, mapped to their events
	 * @param pairsToQueryAtTarget pairs that must also be queried at the target; defined pairs are added to it
	 * @param direction sequence direction
	 * @return holder with the pairs whose query returned no relationship and the pairs to query at the target
	 */
	protected RequeryMapHolder reQueryRelationships(HashMap<PairExtended, PairEvent> pairsToRequeryMap, HashMap<PairExtended, PairEvent> pairsToQueryAtTarget,
			boolean direction) {
		final String METHOD = "reQueryRelationships";
		entry(this, "reQueryRelationships");
	
		// pairs whose query returned no relationship and must be queried again
		HashMap<PairExtended, PairEvent> pairsToReReQuery = new HashMap<PairExtended, PairEvent>();
		RequeryMapHolder mapsToReturn = new RequeryMapHolder(pairsToReReQuery, pairsToQueryAtTarget);
		
		// With nothing to re-query, the holder returns an empty null-relationship map and the
		// target map exactly as passed in.
		if (!pairsToRequeryMap.isEmpty()) {
			trace(this,"reQueryRelationships","going to re-query for pairs needing requery. Map size " + pairsToRequeryMap.size());
			
			//	if HyperSwap has been loaded, keep the reason code of the original event.
			boolean keepOldReasonCode = getStateMgr().hasHyperswapConfigBeenLoaded(getSequenceName());
			
			// One hardware query covers every pair in the map. Each pair's result is looked up by
			// key below.
			Hashtable<PairExtended, Relationship> table = hwQueryPairs(direction, pairsToRequeryMap.keySet());
			
			for (Map.Entry<PairExtended, PairEvent> entry : pairsToRequeryMap.entrySet()) {
				PairExtended pEx = entry.getKey();
				PairEvent pairEvent = entry.getValue();
				Relationship rel = table.get(pEx);
				if (rel != null) {
					if (keepOldReasonCode) {
						int stateChangeReasonCode = pairEvent.getRelationship().getStateChangeReasonCode(); 
						trace(this, "reQueryRelationships", getPairTracePrefix(pEx) + "HS has been loaded...keep the old reason code of " + stateChangeReasonCode);
						rel.setStateChangeReasonCode(stateChangeReasonCode);
					}
					//	replace the relationship for this event with the queried one
					pairEvent.updateRelationship(pEx, rel);
					//	if the pair is now defined, it must be confirmed by a query at the target
					if ("Defined".equals(rel.getPairState())) {						
						trace(this,"reQueryRelationships",getPairTracePrefix(pEx) + "Pair is defined, requerying at the target to confirm.");
						// The caller's target map is filled in place, and the same map object is
						// returned in the holder.
						pairsToQueryAtTarget.put(pEx, pairEvent);
					}
				//if the query failed and the pair was "Unknown", the event is still seen as "Unknown"
				} else if ("Unknown".equals(pEx.getState())) {
					Log.warning(this, "reQueryRelationships",getPairTracePrefix(pEx) + "Failed to query for this relationship again... was unknown... will still treat as unknown");
					pairEvent.getRelationship().setPairState("Unknown");
	
				//	otherwise the pair is put into the list to be queried again
				} else {
					Log.info(this, "reQueryRelationships", "Relationship was null, redrive the query for copyset" + pEx.getCopysetID());
					pairsToReReQuery.put(pEx, pairEvent);
				}
			}
		}
		//	set the lists that need to be set.
		mapsToReturn.setPairsWithNullRelationship(pairsToReReQuery);
		mapsToReturn.setpairsToQueryAtTarget(pairsToQueryAtTarget);
		
		return mapsToReturn;
	}
		
}
