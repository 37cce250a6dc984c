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
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.session.ZOSHyperswapManager;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.mm.FreezeEventPriorityComparator;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import java.util.Collections;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.events.NoUpdateNeededEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import java.util.Arrays;
import com.ibm.csm.common.communication.CommandStatusEvent;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.util.CapacityTools;
import java.util.List;
import java.util.Set;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.ess.QueryXDCSessionsAndDevicesResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.server.db.objects.DriverLocal;
import java.util.HashSet;
import java.util.Iterator;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.SessionFlags;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.server.hw.StateMonitor;
import com.ibm.csm.server.hw.ess.ccw.sense.SenseHelper;
import com.ibm.csm.server.session.options.ZOSHardenedFreezeOptionsChangeHandler;
import com.ibm.ess.api.sense.ControlUnitSense;
import com.ibm.ess.api.sense.UnknownSenseFormatException;
import com.ibm.ess.api.tools.ByteArrayConverter;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.server.session.ProcessorHelper;
import java.util.StringTokenizer;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.session.driver.internal.ESSSuspendedPairAssimilationResult;
import java.util.Vector;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.server.db.objects.PointLocal;
import com.ibm.csm.common.hw.base.ess.ManageSessionFlags;
import com.ibm.csm.common.options.ResetSecondaryReserveOption;
import com.ibm.csm.common.policy.status.CGModePathStatusMessage;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.SoftFenceFeatureCode;
import com.ibm.csm.server.session.driver.paths.ESSPathController;
import com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor;
import com.ibm.csm.common.hw.base.ess.ManageSessionMemberFlags;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.server.hw.lic.ess.MultiTargetFeatureCode;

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
		if (pairLogic.getSusReason() != ESSContinuousPairStateLogic.NO_REASON) {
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
		boolean oldIsError = (CmdResult.parseResultType(pEx.getOldMessageID()) != CmdResult.INFO);
		boolean newIsError = (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != CmdResult.INFO);
	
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
		
	/**
	 * Changes the pair states for the provided set of pairs.
	 * <p>
	 * The method will determine the final state of the pair(s) and then
	 * send the event back to the state manager to decide. If the event is
	 * not valid, then deal with the problems.
	 * <p>
	 *
	 * @param events
	 *          Event data to make the state process decide.
	 * @param listener
	 *          Listener to respond to
	 */
	@Override
	public void changePairStates(final Collection<PairEvent> events, final StateChangeEventListener listener)
	{
		final String METHOD = "changePairStates";
		Object thisObj = this;
		entry(thisObj, METHOD, sessionName);

		// The direction is read once, so every hardware query in this call uses the same
		// orientation even if the sequence direction changes meanwhile.
		final boolean direction = getSequenceDirection();
		final HashMap<PairExtended, PairEvent> allPairsToProcessPairSourceEventMap = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> pairsToRequeryMap = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> possibleFailoverEvents = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> externalFailbackPairs = new HashMap<PairExtended, PairEvent>();
		final HashMap<PairExtended, PairEvent> externalHSSuspendedPairs = new HashMap<PairExtended, PairEvent>();
		final Collection<PairExtended> pairsForMsg = new ArrayList<PairExtended>();
		boolean pairError = false;
		Log.info(this, METHOD, buildTraceString(events));

		// A sequence that is not participating gets nothing: no pair is updated and the listener
		// is never called.
		if (!getStateMgr().isSequenceParticipating(sequenceName))
		{
			exit(thisObj, METHOD, "role pair is not a participating sequence so will not process the event for the pairs");
			return;
		}

		// Step 1: See if we have two events for the same actual pair, if we do
		// use the most recent event and drop the rest!
		final HashMap<String, PairEvent> uniquePairHash = new HashMap<String, PairEvent>();
		// Events are keyed by the pair's string form. Only a strictly newer timestamp replaces an
		// entry, so with equal timestamps the first event seen wins. An event that throws here is
		// logged and dropped.
		for (final PairEvent pairEvent : events)
		{
			try
			{
				final String key = pairEvent.getPair().toString();
				final PairEvent event = uniquePairHash.get(key);
				if (event != null)
				{
					if (pairEvent.getEvent().getTimestamp() > event.getEvent().getTimestamp())
					{
						uniquePairHash.put(key, pairEvent);
					}
				}
				else
				{
					uniquePairHash.put(key, pairEvent);
				}
			}
			catch (final Exception e)
			{
				Log.exception(this, METHOD, e);
			}
		}

		// One date is shared by every message set in this call, so all pair and parent messages
		// carry the same time.
		final Date cmdDate = new Date();
		// Step 2: Process one event at a time
		for (PairEvent pairEvent : uniquePairHash.values())
		{
			// The event's pair copy may be stale. The stored pair is used instead, keeping the
			// event's relationship and event data.
			PairLocal pLatest = pairEvent.getPair();
			pLatest = findPairFromRepository(pLatest.getSourceID(), pLatest.getTargetID(), pLatest.getSessionName());
			pairEvent = new PairEvent(pLatest, pairEvent.getRelationship(), pairEvent.getEvent());

			PairExtended pEx = new PairExtended(pLatest);
			final String pairTracePrefix = getPairTracePrefix(pEx);

			// Source and target handling are exclusive, but the hyperswap suspend check below
			// applies to every event, whichever branch ran.
			if (eventShouldBeProcessedAsSource(pairEvent))
			{
				allPairsToProcessPairSourceEventMap.put(pEx, pairEvent);

				if (doesSourceNeedToBeQueried(pairEvent))
				{ // we cannot tell what state this pair is in. Requery for the correct state.
					trace(thisObj, METHOD, pairTracePrefix + " adding to requery list.");
					pairsToRequeryMap.put(pEx, pairEvent);
				}

				if (isPossibleExternalFailbackInPairDirection(pairEvent))
				{
					Log.info(thisObj, METHOD, pairTracePrefix + " possible external failback in pair direction");
					externalFailbackPairs.put(pEx, pairEvent);
				}
			}
			else if (eventShouldBeProcessedAsTarget(pairEvent))
			{
				// driver is the target at this point
				possibleFailoverEvents.put(pEx, pairEvent);
			}
			// suspend events while hyperswap is enabled but disconnected from IOS
			// are collected so they can be checked at the target
			if (suspendEventAfterIOSDisconnectedAndHSEnabled(pairEvent))
			{
				Log.info(thisObj, METHOD, "adding pairs to externalHSSuspendedPairs" + pairEvent.getPair());
				externalHSSuspendedPairs.put(pEx, pairEvent);
			}
		}

		// Step 3: Requery for relationships if needed
		// If a source query fails such that the relationship is null, then the map
		// will be returned so we can log the pair and re-query it.
		final HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
		HashMap<PairExtended, PairEvent> pairsToReRequeryMap = new HashMap<PairExtended, PairEvent>();
		RequeryMapHolder reQueryMaps = reQueryRelationships(pairsToRequeryMap, pairsToQueryAtTarget, direction);
		pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
		pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());

		// Pairs still lacking a relationship get exactly one more query. After that they are
		// removed from the failover, failback and source maps, so no state is written for them.
		if (!pairsToReRequeryMap.isEmpty())
		{
			Log.info(this, METHOD, "last ditch effort to re-query for pairs with a null relationship. Map size " + pairsToReRequeryMap.size());
			// we will re-try one more time to query this pair
			reQueryMaps = reQueryRelationships(pairsToReRequeryMap, pairsToQueryAtTarget, direction);
			pairsToReRequeryMap = reQueryMaps.getPairsWithNullRelationship();
			pairsToQueryAtTarget.putAll(reQueryMaps.getpairsToQueryAtTarget());

			for (final PairExtended pEx : pairsToReRequeryMap.keySet())
			{
				Log.info(this, METHOD,
						"Relationship was null, the pair queried for this session may be invalid.. Removing pair " + pEx.getCopysetID() + " result from all maps!");

				// -- removing this pair from all events/maps so we don't update the pair state for it. --
				removePairFromMap(possibleFailoverEvents, pEx);
				removePairFromMap(externalFailbackPairs, pEx);
				removePairFromMap(allPairsToProcessPairSourceEventMap, pEx);
			}

			// This early return can only happen after the second query. In that case the listener
			// gets no events and no pair message is built.
			if (allPairsToProcessPairSourceEventMap.isEmpty() && possibleFailoverEvents.isEmpty())
			{
				exit(thisObj, METHOD, "All pairs to process or possible failover events was empty. ");
				return;
			}
		}

		// Step 4: Now query to see if HW is in direction of pair
		// Now re-query the pairs and get the correct relationship for those we
		// think might be an external failback
		if (!externalFailbackPairs.isEmpty())
		{
			Log.info(thisObj, METHOD, "going to requery in the direction of the pair to see if an external failback occurred.");
			// This query uses the opposite of the sequence direction. A pair keeps the
			// relationship it arrived with when this query returns nothing for it.
			final Map<PairExtended, Relationship> table = hwQueryPairs(!direction, externalFailbackPairs.keySet());

			for (final Map.Entry<PairExtended, PairEvent> entry : externalFailbackPairs.entrySet())
			{
				final PairExtended pEx = entry.getKey();
				final PairEvent pairEvent = entry.getValue();
				final Relationship rel = table.get(pEx);
				if (rel != null)
				{
					pairEvent.updateRelationship(pEx, rel);
				}
			}
		}

		// Step 5: See if we have been failed over...
		// Now we need to decide what to do with all of the possible external failovers
		// Failover is declared if the HW in the reverse direction is not DEFINED.
		boolean firstUnexpectedSuspendEvent = true;
		final ArrayList<StateChangeEvent> stateChangeEvents = new ArrayList<StateChangeEvent>();

		// no failover checking if we are in zOS hyperswap
		if (!possibleFailoverEvents.isEmpty() && !iszOSHyperSwap())
		{
			Log.info(thisObj, METHOD, "There are events that could indicate external failover");
			final Hashtable<PairExtended, Relationship> failoverPairsQuery = hwQueryPairs(true, !direction, possibleFailoverEvents.keySet());

			for (final Map.Entry<PairExtended, PairEvent> entry : possibleFailoverEvents.entrySet())
			{
				PairExtended pEx = entry.getKey();
				final Relationship reverseRel = failoverPairsQuery.get(pEx);

				// we only care if the target actually exists!
				if (reverseRel != null)
				{
					// Get the pair from DB and refresh it as it may have been updated by other events
					final PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
					pEx = new PairExtended(newPair);
					// Any reverse state other than "Defined" counts as failover. The pair moves to
					// "Target Available". It gets IWNR2746E if it was already Suspended; otherwise
					// it gets IWNR2745E and is also marked inconsistent.
					if (!reverseRel.isPairState("Defined"))
					{
						// the role pair is flowing in failover direction and target exists.
						pEx.setNewIsShadowing(false);
						pEx.setNewState("Target Available");
						pEx.setNewPendingState("");
						pEx.setNewPendingReasonCode(0);
						pEx.setNewIsNew(false);

						if ("Suspended".equals(pEx.getState()))
						{
							pEx.setNewMsgID("IWNR2746E", cmdDate);
						}
						else
						{
							pEx.setNewMsgID("IWNR2745E", cmdDate);
							pEx.setNewIsConsistent(false);
						}
						pairsForMsg.add(pEx);

						// treat it as error in order to prevent the check command success message.
						pairError = true;
						updatePairInDB(pEx);

						final StateChangeEvent event = new StateChangeEvent(null, // no event name.
								pEx.getState(), pEx.getIsConsistent(), pEx.getIsShadowing(), // pair state
								false, pEx.getTimestamp(), // information about the command that will drive this event.
								pEx.getNewState(), pEx.getNewIsConsistent(), pEx.getNewIsShadowing(), // new state information
								true, pEx.getNewTimestamp()); // new command information.
						// These failover events are unnamed. They are queued with the others and
						// delivered after sorting.
						event.setEventName(null);
						stateChangeEvents.add(event);
					}
				}
			}
		}

		// combine the pairs to requery at the target from the different sources
		if (!externalHSSuspendedPairs.isEmpty())
		{
			pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(externalHSSuspendedPairs));
		}
		pairsToQueryAtTarget.putAll(getMaptoRequeryAtTgtIfUnexpectedSuspend(allPairsToProcessPairSourceEventMap));

		// see if any of these events indicate that we must verify the target HW to determine
		// if the Suspend is expected
		for (final Map.Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			if (isSuspendedUnexpectedly(pairEvent))
			{
				// we will need to look at target HW to see if potential for UNEXPECTED_SUSPEND
				pairsToQueryAtTarget.put(pEx, pairEvent);
			}
		}

		// pairsToQueryAtTarget should have an entry for all pairs to query at target
		final HashMap<PairExtended, String> targetHWStateMap = new HashMap<>(pairsToQueryAtTarget.size());
		if (!pairsToQueryAtTarget.isEmpty())
		{
			Log.info(thisObj, METHOD, "requerying for pairs at target to determine target hardware state");
			final Hashtable<PairExtended, Relationship> revTable = hwQueryPairs(false, direction, pairsToQueryAtTarget.keySet());

			// Now check all the pairs that need to be queried at target
			for (final Map.Entry<PairExtended, PairEvent> entry : pairsToQueryAtTarget.entrySet())
			{
				final PairExtended pEx = entry.getKey();
				final PairEvent pairEvent = entry.getValue();

				final Relationship reverseRel = revTable.get(pEx);
				if (reverseRel != null)
				{
					targetHWStateMap.put(pEx, reverseRel.getPairState());
				}
				else
				{
					trace(thisObj, METHOD, getPairTracePrefix(pEx) + "failed to query for the pair at the target");
				}
			}
		}

		// now go through all of the pairs and process the event as necessary.
		int throwOutCount = 0;
		for (final Map.Entry<PairExtended, PairEvent> entry : allPairsToProcessPairSourceEventMap.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			final String targetHWState = targetHWStateMap.get(pEx);

			// The pair is skipped when its stored state differs from the state seen when the event
			// was read, because another event has already moved it. Skipped pairs are only counted
			// and logged.
			final PairLocal newPair = findPairFromRepository(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
			if (!pEx.getState().equals(newPair.getState()))
			{
				// immediately throw out the pair if it already changed in the db
				// wait until session manager processes this event and handles it
				throwOutCount++;
				continue;
			}
			// Create a pairExtended version of the newPair for clarity...
			final PairExtended pairEx = new PairExtended(newPair);

			// We need to display the command success message if the initial state was Unknown,
			// except when the last result was IWNR5429E or IWNR5442E.
			if ("Unknown".equals(pairEx.getState()) && (pairEx.getLastResult() != null && !"IWNR5429E".equals(pairEx.getLastResult().getMsgKey())
					&& !"IWNR5442E".equals(pairEx.getLastResult().getMsgKey())))
			{
				pairEx.setNewMsgID("IWNR2071I", cmdDate);
			}
			final ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pairEx, pairEvent.getRelationship(), targetHWState);
			Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + "Information: " + pairLogic);
			String eventName = null;

			if (pairLogic.isDuplicateEvent())
			{
				trace(thisObj, METHOD, getPairTracePrefix(pairEx) + "Duplicate Event, nothing to do.");
				continue;
			}

			pairEx.setNewIsShadowing(pairLogic.isShadowing());
			pairEx.setNewState(pairLogic.getPairState());
			pairEx.setNewPendingState(pairLogic.getPendingState());
			pairEx.setNewIsConsistent(pairLogic.isConsistent());
			pairEx.setNewPendingReasonCode(0);
			pairEx.setNewIsNew(pairLogic.isNew());

			// Group membership is cleared only when the pair falls back to "Defined" unexpectedly.
			if (pairEx.getNewState().equals("Defined") && !pairLogic.isExpected())
			{
				// reset the group membership after the pair transitioned back to Defined
				pairEx.setNewIsInHWConsistencyGroup(false);
			}

			// Saved so a suspend message handled below can undo any change this pair makes to
			// pairError.
			final boolean prevPairError = pairError;

			// Note: be careful here, only overwrite the pairError if the
			// message was a failure.
			if (pairLogic.getLastResultMessage() != null)
			{
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + pairLogic.getLastResultMessage());

				pairEx.setNewMsgID(pairLogic.getLastResultMessage(), cmdDate);
				if (!pairEx.getLastResult().isSuccessful())
				{
					pairsForMsg.add(pairEx);
					pairError = pairEx.getLastResult().isError();
				}
			}
			// Update the suspend reason if there is one to update.
			if (pairLogic.getSusReason() != ESSContinuousPairStateLogic.NO_REASON)
			{
				// only set if we have a valid value...
				pairEx.setNewSusReasonCode(String.valueOf(pairLogic.getSusReason()));

				// Show the command message for suspend events...
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + pairEx.getLastResult());

				// For every reason except 15, the message is logged for this pair alone. The pair
				// is also taken out of the parent message and pairError is restored, so only
				// reason 15 stays in the combined message.
				if (pairLogic.getSusReason() != 15)
				{// exclude 0F
					RMCmdResult lastResult = new RMCmdResult(pairEx.getLastResult().getMsgKey(), pairEx.getLastResult().getInserts(), pairEx.getLastResult().getBaseDate());
					lastResult.setSession(sessionName);
					Log.message(thisObj, METHOD, lastResult);

					// reset the state of the individual pair so as no longer to build a master
					// message containing this pair's "error" message - unless it's reason code 0F
					pairsForMsg.remove(pairEx);
					pairError = prevPairError;
				}
			}
			if (pairLogic.getDoFreeze())
			{
				Log.info(thisObj, METHOD, getPairTracePrefix(pairEx) + "NOTICE: This pair had an error that is going to cause a freeze.");
				// This name marks the event that may trigger a freeze. Only the first such event
				// in a call keeps it.
				eventName = "UNEXPECTED Suspend";
			}

			// Update the pair state!
			updatePairInDB(pairEx);

			// Entering "Prepared" records an out-of-sync count of 0 at the current time.
			if ("Prepared".equals(pairEx.getNewState()))
			{
				final PairLocal pairLocal = findPairFromRepository(pairEx.getSourceID(), pairEx.getTargetID(), sessionName);
				pairLocal.addOutOfSyncCount(0L, System.currentTimeMillis());
			}

			// send the state change event
			final boolean oldIsError = CmdResult.parseResultType(pairEx.getOldMessageID()) != CmdResult.INFO;
			final boolean newIsError = CmdResult.parseResultType(pairEx.getMostRecentMsgID()) != CmdResult.INFO;

			final StateChangeEvent event = new StateChangeEvent(eventName, pairEx.getState(), pairEx.getIsConsistent(), // current state information
					pairEx.getIsShadowing(), // current state information
					oldIsError, pairEx.getTimestamp(), // information about the command that will drive this event.
					pairEx.getNewState(), pairEx.getNewIsConsistent(), // new state information
					pairEx.getNewIsShadowing(), // new state information
					newIsError, pairEx.getNewTimestamp()); // new command information.
			event.setSequenceName(this.getSequenceName());

			if ("UNEXPECTED Suspend".equals(eventName))
			{
				// The first unexpected suspend is sent at once, before sorting and before every
				// other event. Any later ones lose their name and go into the sorted queue, so the
				// listener sees only one named freeze trigger per call.
				if (firstUnexpectedSuspendEvent)
				{
					firstUnexpectedSuspendEvent = false;
					listener.stateChangeEvent(getRefToDriverLocal(), event);
				}
				else
				{
					debug(thisObj, METHOD, "Additional UNEXPECTED_SUSPEND event will not be sent, sending on without event name");
					event.setEventName(null);
					stateChangeEvents.add(event);
				}
			}
			else
			{
				stateChangeEvents.add(event);
			}
		} // end of for loop

		if (throwOutCount > 0)
		{
			Log.info(this, METHOD, "throwOutCount = " + throwOutCount);
		}

		// Events are ordered by freeze priority before delivery. This includes the failover events
		// built earlier.
		Collections.sort(stateChangeEvents, new FreezeEventPriorityComparator());

		// and now go back to the session manager state logic engine with the events
		for (final StateChangeEvent sce : stateChangeEvents)
		{
			if (sce == null)
			{
				continue;
			}
			listener.stateChangeEvent(getRefToDriverLocal(), sce);
		}

		// Now check to see if we have to show a pair message..
		if (!pairsForMsg.isEmpty())
		{
			final CmdResult[] pairResults = ResultPackage.cmdExit(pairsForMsg, false, null, cmdDate);
			// A parent message is logged only if some pair result was produced. It is IWNR2099E
			// when pairError is set and IWNR2098W otherwise.
			if (pairResults.length != 0)
			{
				String parentMsg = "IWNR2098W";
				if (pairError)
				{
					parentMsg = "IWNR2099E";
				}

				final RMCmdResult result = new RMCmdResult(parentMsg, new String[]
				{ sessionName }, pairResults);

				// Always set the session so the correct routing is done...
				result.setSession(sessionName);
				Log.message(this, METHOD, result);
			}
		}

		// The count leaves out the unexpected suspend event that was sent immediately.
		exit(this, METHOD, "Processed: " + stateChangeEvents.size());
	}

	/**
	 * Checks whether the event is a suspend event for a sequence that is manageable by
	 * hyperswap while disconnected from IOS.
	 *
	 * @param pairEvent
	 *          the event to check
	 * @return true if the event is such a suspend event; false otherwise.
	 */
	private boolean suspendEventAfterIOSDisconnectedAndHSEnabled(final PairEvent pairEvent)
	{
		final String METHOD = "suspendEventAfterIOSDisconnectedAndHSEnabled";

		// check if session is a hyperswap session, IOS in not connected and this is a suspend event!
		final ZOSHyperswapManager zosHSManager = getZOSHSM();
		// Requires session and sequence names, a hyperswap manager, a sequence it can manage, IOS
		// disconnected, and a suspend event. If any of these is missing, the answer is false.
		if (null != sessionName && null != sequenceName
				&& null != zosHSManager
				&& zosHSManager.isManageableByHyperswap(sessionName, sequenceName)
				&& !getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected()
				&& pairEvent.isSuspendEvent())
		{
			exit(this, METHOD, "Process as target since HS enabled but disconnected from IOS. Return true.");
			return true;
		}
		return false;
	}

	/**
	 * Overridable source of the hyperswap manager. A null result makes the IOS-disconnected check
	 * answer false.
	 */
	protected ZOSHyperswapManager getZOSHSM()
	{
		return CSM.getZoshm();
	}

	/**
	 * Get the map of pairs to requery at target if the state of the pair is suspended unexpected
	 *
	 * @param pairsToProcess
	 *          the pairs and their events to check
	 * @return the pairs whose events indicate an unexpected suspend
	 */
	HashMap<PairExtended, PairEvent> getMaptoRequeryAtTgtIfUnexpectedSuspend(final HashMap<PairExtended, PairEvent> pairsToProcess)
	{
		// Builds a new map and leaves the input unchanged. An empty input gives an empty map.
		final String METHOD = "getMaptoRequeryAtTgtIfUnexpectedSuspend";
		entry(this, METHOD);
		final HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<PairExtended, PairEvent>();
		for (final Map.Entry<PairExtended, PairEvent> entry : pairsToProcess.entrySet())
		{
			final PairExtended pEx = entry.getKey();
			final PairEvent pairEvent = entry.getValue();

			if (isSuspendedUnexpectedly(pairEvent))
			{
				// we will need to look at target HW to see if potential for UNEXPECTED_SUSPEND
				pairsToQueryAtTarget.put(pEx, pairEvent);
			}
		}
		exit(this, METHOD, "Num pairs to requery: " + pairsToQueryAtTarget.size());
		return pairsToQueryAtTarget;
	}

	/**
	 * True only for set HyperswapOptions with IOS connected, and then only if the sequence is
	 * hyperswapable.
	 */
	private boolean iszOSHyperSwap()
	{
		Options opt = CSM.getZoshm().getHyperswapOptions(getStateMgr(), getSequenceName());
		if ((opt != null)
				&& (opt instanceof HyperswapOptions)
				&& ((HyperswapOptions)opt).isSet()
				&& getStateMgr().getSequenceInfo(getSequenceName()).isIOSConnected())
		{
			return getStateMgr().getCopyRules().getSequence(sequenceName).isHyperswapable();
		}
		return false;
	}

	private boolean iszOSHF()
	{
		return (getStateMgr().isZOSHardenedFreezeSet(getSequenceName())
				&& getStateMgr().getCopyRules().getSequence(getSequenceName()).isHyperswapable());
	}

	/**
	 * Check if the event should be processed as target.
	 *
	 * @return true if the event should be processed as target; false otherwise.
	 */
	protected boolean eventShouldBeProcessedAsTarget(final PairEvent event)
	{
		// The event must carry a relationship, because its source is read without a null check.
		final String METHOD = "eventShouldBeProcessedAsTarget";

		final PairLocal pair = event.getPair();
		final Relationship hwRelationship = event.getRelationship();
		final String hwPairSrcID = hwRelationship.getSource().toString();

		final String pairTracePrefix = getPairTracePrefix(pair);

		// A pair already in "Target Available" is never treated as a failover candidate again.
		if ("Target Available".equals(pair.getState()))
		{
			return false;
		}

		// if this pair is reported at the target and the SUSPEND event
		// considering the pair direction the event could indicates the
		// potential a external TARGET/failover situation...Check it out.
		if (hwPairSrcID.equals(pair.getSourceID()) != getSequenceDirection()
				&& hwRelationship.getPairState().equals("SUSPENDED"))
		{
			// This is reached when the hardware source equals the pair source while direction is
			// false, or differs while it is true, and the hardware reports SUSPENDED.
			Log.info(this, METHOD, pairTracePrefix + " Detected potential external failover condition");
			return true;
		}
		return false;
	}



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

		for (int i = 0; i < MAX_STATECHECK_TRIES; i++) { // we do 3 tries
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
				else if(HW_ERR_0F12_PAIRS_NOT_SIMPLEX.equalsIgnoreCase(pEx.getHWReturnCode())) {
					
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



    /*
     * 1. If path bad then try for split when 0f1B try the target.
     * 2. Try only to target.
     */
    private void terminateBasic(boolean direction, Collection<PairExtended> pairs, String successfulMessage,
            String timestamp, CmdFlags flags) throws ControlException {

        // Terminates in up to four rounds. Failed-over pairs go first toward the other side. A
        // split terminate goes to the secondary if path setup failed. Then the main terminate runs
        // in the sequence direction. Last come retries for pairs that answered 0f1b or 0f52. Pair
        // state is only staged through the setNew calls on the PairExtended objects.
        final String METHOD = "terminateBasic";

        // Parsed once so every pair updated by this call gets the same message time.
        Date cmdTime = RMUtil.parseFormattedDate(timestamp);

        // Null flags mean no options, so every later isOptionSet call can use flags directly.
        if (flags == null) {
            flags = ContinuousCmdOption.getCmdFlagsWithNoOptions();
        }

        // When this is true, every pair goes into the failed-over list whatever its state.
        boolean termMTnonfailedOver = shouldTerminateMTNonFailedOverPairs(flags);

        // Collect any pairs that are in FailedOver
        ArrayList<PairExtended> pairsInFailedOver = new ArrayList<>();
        for (PairExtended tempPair : pairs) {
            // A pair counts as failed over if its state is Target Available or its pending state
            // is Tgt_Defined. Both getters must return non-null here, or equals throws.
            if (tempPair.getState().equals("Target Available") || termMTnonfailedOver
                    || tempPair.getPendingState().equals("Tgt_Defined")) {
                pairsInFailedOver.add(tempPair);
            }
        }

        boolean splitCommand = false;
        // Path setup runs only for a hard terminate sent to the primary. An HWException from it
        // turns on split mode. Any other exception is only logged and leaves the command unsplit.
        try {
            // Determine if we should split the command for pairs in
            // FAILEDOVER.
            if (!flags.getSoftDelete() && !flags.getIssueToSecondary()
                    && !flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                administerPath(direction, flags, false);
            }
        } catch (HWException ce) {
            // For now assume we are always going to split.
            splitCommand = true;

        }

        catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        // Records that failed-over pairs existed, which later lets a 0f52 reply count as
        // terminated.
        boolean tgtAvailPairs = false;
        // If we have pairs that are in FAILEDOVER then let's do a simple
        // issue to secondary
        if (!pairsInFailedOver.isEmpty()) {
            Log.info(this, METHOD, "There are pairs in FAILEDOVER state.");
            tgtAvailPairs = true;
            if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)) {
                Log.info(this, METHOD, "term_failed_over_secondary_only set...do not issue term to primary");
            } else if (flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                Log.info(this, METHOD, "term_failed_over_primary_only set...do not issue term to secondary");
            } else {
                // The failed-over pairs are terminated in the opposite direction before the main
                // command. A ControlException here propagates and ends the method.
                PPRCFlags fl = new PPRCFlags(3, null);

                copyCmd(!direction, pairsInFailedOver, "Defined", fl, successfulMessage, timestamp,
                        flags.getSoftDelete());
            }
        }

        PPRCFlags pprcFlags = null;

        // If it was decided to split the command then do it here.
        // If it only wants to make the swap then we are in good shape. No
        // need to split.
        if (splitCommand && !flags.isOptionSet(ContinuousCmdOption.ISSUE_TO_SEC)
                && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

            Log.info(this, METHOD, "Going to issue terminate to secondary.");

            // In split mode the pairs first get a terminate with the flag array {1}, the same
            // flags terminateBasicTargetRetry sends to the secondary.
            pprcFlags = new PPRCFlags(3, new int[] { 1 });

            try {
                copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp,
                        flags.getSoftDelete());
            } catch (ControlException ce) {
                Log.exception(this, METHOD + "terminate", ce);
                exit(this, METHOD);
                // A failed split terminate ends the method before the main terminate is sent.
                return;
            }
        }

        // Build the parameters for the terminate command.
        pprcFlags = buildHWFlags(3, flags);

        // The main terminate always runs in the sequence direction with flags built from the
        // caller's options. The per-pair return codes it leaves behind drive everything below.
        copyCmd(direction, pairs, "Defined", pprcFlags, successfulMessage, timestamp,
                flags.getSoftDelete());

        // Follow-up pairs are split three ways. The first list holds 0f1b pairs whose own
        // direction is opposite the sequence. The second holds 0f1b pairs already in the sequence
        // direction. The third holds 0f52 pairs that only count as done after a target retry. The
        // first two lists hold copies.
        Collection<PairExtended> issueToTgtRetry = new ArrayList<>(pairs.size());
        Collection<PairExtended> issueInPairDir = new ArrayList<>(pairs.size());
        Collection<PairExtended> issueToTgtRetryUpdateStateOnSuccess = new ArrayList<>(pairs.size());
        // Update the state of the pairs based on the command result...
        for (PairExtended pair : pairs) {
            String hwCode = pair.getHWReturnCode();

            // If we got a 0F1B depending on what user wanted then try terminate
            // in target or primary

            if (HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX.equals(hwCode)) {
                // With either failed-over-only option set, 0f1b pairs get no retry but are still
                // marked done below.
                if (!flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_SECONDARY_ONLY)
                        && !flags.isOptionSet(ContinuousCmdOption.TERM_FAILED_OVER_PRIMARY_ONLY)) {
                    if (pair.getDirection() != direction) {
                        issueInPairDir.add(new PairExtended(pair));
                    } else {
                        issueToTgtRetry.add(new PairExtended(pair));

                    }
                } else {
                    trace(this, METHOD, "term failover primary or secondary only is set" + " so do NOT issue to tgt retry");
                }
            }
            // If the message is not an error, or is a 0f1b, then
            // update it
            if (CmdResult.parseResultType(pair.getMostRecentMsgID()) == CmdResult.INFO
                    || HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX.equals(hwCode)
                    // If something went wrong and the pair is
                    // terminated then update this
                    || HW_ERR_0F53_INPUT_DOESNT_MATCH_HW.equals(hwCode)
                    || HW_ERR_0F16_VOLUME_DOESNT_MATCH_HW.equals(hwCode) ||
                    // If the path is bad then the secondary
                    // was made defined. Only do this if we can't
                    // connect to the other control path.
                    (splitCommand || tgtAvailPairs) && HW_ERR_0F52_PATH_ERROR.equals(hwCode)) {

                // Reached on success or on 0f1b, 0f53 or 0f16. A 0f52 counts here only in split
                // mode or when failed-over pairs were seen; otherwise it falls to the else branch
                // and is retried against the target.
                pair.setNewMsgID(successfulMessage, cmdTime);
                // If we are issuing to sec and do not want to make defined then
                // only set the state to what we know it to be. If of course it
                // is not already defined. And even though we are not really
                // sure
                // if it is defined or suspended, we are going to set to
                // suspended
                // but then we will guarantee success if something is not
                // already
                // defined.
                if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)) {
                    // Here the pair is not moved to Defined. A pair not yet Defined becomes
                    // Suspended with pending Tgt_Defined, so a later terminate puts it in the
                    // failed-over list again.
                    Log.info(this, METHOD, "issue to sec and do_not_make_defined both set" + " so pair state will not be updated in db");
                    // this is geared towards no change
                    if (!pair.getState().equals("Defined")) {
                        pair.setNewPendingState("Tgt_Defined");
                        pair.setNewState("Suspended");
                    } else {
                        pair.setNewPendingState("");
                    }
                } else {

                    // Otherwise the pair is reset to a fresh Defined pair: no timestamp, not
                    // consistent, not shadowing, flagged new and outside the hardware consistency
                    // group.
                    pair.setNewState("Defined");

                    pair.setNewPendingState("");
                    pair.setNewTimestamp("");

                    pair.setNewIsConsistent(false);
                    pair.setNewIsShadowing(false);
                    pair.setNewIsNew(true);
                    pair.setNewIsInHWConsistencyGroup(false);
                }

            } else if (HW_ERR_0F52_PATH_ERROR.equals(hwCode)) {
                // Not a split command: terminate to the target first and
                // calculate the pair state afterwards.
                debug(this, METHOD,
                        "This wasn't a split command and we got an F52, going to issue to target before calculating pair state.");
                // The pair itself is added, not a copy, so the state set after the target retry
                // lands on the caller's object.
                issueToTgtRetryUpdateStateOnSuccess.add(pair);
            }
        }

        if (!issueInPairDir.isEmpty()) {
            Log.info(this, METHOD, issueInPairDir.size()
                    + " pairs got 0F1B and the pair direction is opposite the sequence direction.");

            // These pairs are sent in their own direction, the inverse of the sequence direction.
            boolean pairDirection = !direction;

            pprcFlags = buildHWFlags(3, flags);

            // try again with these pairs
            copyCmd(pairDirection, issueInPairDir, "Defined", pprcFlags, successfulMessage,
                    timestamp, flags.getSoftDelete());
            // Update the state of these pairs based on the command result...
            for (PairExtended pair : pairs) {
                String hwCode = pair.getHWReturnCode();

                // If the message is not an error, or is a 0f1b, then
                // update it
                if (CmdResult.parseResultType(pair.getMostRecentMsgID()) == CmdResult.INFO
                        || HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX.equals(hwCode)
                        // If something went wrong and the pair is
                        // terminated then update this
                        || HW_ERR_0F53_INPUT_DOESNT_MATCH_HW.equals(hwCode)
                        || HW_ERR_0F16_VOLUME_DOESNT_MATCH_HW.equals(hwCode)
                        || (splitCommand || tgtAvailPairs) && HW_ERR_0F52_PATH_ERROR.equals(hwCode)) {

                    pair.setNewMsgID(successfulMessage, cmdTime);

                    // Unlike the first pass, an already Defined pair keeps its pending state here.
                    if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_MAKE_DEFINED)) {
                        Log.info(this, METHOD, "issue to sec and do_not_make_defined" + " both set" + " so pair will not be updated in db");
                        // this is geared towards no change
                        if (!pair.getState().equals("Defined")) {
                            pair.setNewPendingState("Tgt_Defined");
                            pair.setNewState("Suspended");
                        }
                    } else {
                        pair.setNewState("Defined");

                        pair.setNewPendingState("");
                        pair.setNewTimestamp("");

                        pair.setNewIsConsistent(false);
                        pair.setNewIsShadowing(false);
                        pair.setNewIsNew(true);
                        pair.setNewIsInHWConsistencyGroup(false);
                    }
                }
            }
            // DO_NOT_TERM_TO_SEC_AS_SEC suppresses every terminateBasicTargetRetry call, here and
            // in both blocks below.
            if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {
                // Terminate to these in the target too.
                terminateBasicTargetRetry(issueInPairDir, pairDirection, successfulMessage, timestamp);
            }
        }

        if (!issueToTgtRetry.isEmpty() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

            terminateBasicTargetRetry(issueToTgtRetry, direction, successfulMessage, timestamp);
        }
        // These pairs get their state only after the target retry, and then 0f52 itself counts as
        // done. With DO_NOT_TERM_TO_SEC_AS_SEC set they keep their state unchanged.
        if (!issueToTgtRetryUpdateStateOnSuccess.isEmpty()) {
            Log.info(this, METHOD, "Going to issue a terminate to the targets then"
                    + " figure out what state they should be in.");
            if (!flags.isOptionSet(ContinuousCmdOption.DO_NOT_TERM_TO_SEC_AS_SEC)) {

                terminateBasicTargetRetry(issueToTgtRetryUpdateStateOnSuccess, direction, successfulMessage, timestamp);

                // Update the state of these pairs based on the command
                // result...
                for (PairExtended p : issueToTgtRetryUpdateStateOnSuccess) {
                    String hwCode = p.getHWReturnCode();

                    // If the message is not an error, or is a 0f1b, then
                    // update it
                    if (CmdResult.parseResultType(p.getMostRecentMsgID()) == CmdResult.INFO
                            || HW_ERR_0F1B_PAIRS_ALREADY_SIMPLEX.equals(hwCode)
                            // If something went wrong and the pair is
                            // terminated then update this
                            || HW_ERR_0F53_INPUT_DOESNT_MATCH_HW.equals(hwCode)
                            || HW_ERR_0F16_VOLUME_DOESNT_MATCH_HW.equals(hwCode) ||
                            // If the path is bad then the source is defined.
                            HW_ERR_0F52_PATH_ERROR.equals(hwCode)) {

                        p.setNewMsgID(successfulMessage, cmdTime);
                        p.setNewState("Defined");

                        p.setNewPendingState("");
                        p.setNewTimestamp("");

                        p.setNewIsConsistent(false);
                        p.setNewIsShadowing(false);
                        p.setNewIsNew(true);
                        p.setNewIsInHWConsistencyGroup(false);
                    }
                }
            }
        }
    }

    /**
     * Sends a terminate to the secondary only for pairs whose target still reports a relationship
     * that is not Defined. Pairs with no query result are skipped. A ControlException is logged
     * and not rethrown, so callers never see a failure from here.
     */
    private void terminateBasicTargetRetry(Collection<PairExtended> pairs, boolean direction, String successfulMessage,
            String timestamp) {
        final String METHOD = "terminateBasicTargetRetry";
        Log.info(this, METHOD, pairs.size() + " pairs. Going to issue terminate to secondary.");

        Log.info(this, METHOD, "issue query pairs to target in current direction");
        Hashtable<PairExtended, Relationship> qResults = hwQueryPairs(false, direction, pairs, true);
        ArrayList<PairExtended> pairsToIssueTo = new ArrayList<>(pairs.size());
        for (Iterator<PairExtended> iter = pairs.iterator(); iter.hasNext();) {
            PairExtended p = iter.next();
            Relationship rel = qResults.get(p);
            if (rel != null
                    && !"Defined".equals(rel.getPairState())) {
                Log.info(this, METHOD, p.getCopysetID() + ": adding this pair to the list because" + " there is a relationship");
                pairsToIssueTo.add(p);
            }
        }
        if (!pairsToIssueTo.isEmpty()) {

            // Build the parameters for the terminate command to the target.
            PPRCFlags pprcFlags = new PPRCFlags(3, new int[] { 1 });

            try {
                copyCmd(direction, pairsToIssueTo, "Defined", pprcFlags, successfulMessage, timestamp);
            } catch (ControlException ce) {
                Log.exception(this, METHOD, ce);
            }
        } else {
            Log.info(this, METHOD, "Not issuing command because the list is empty");
        }
    }

    /**
     * Closes the group without asking for volume removal.
     */
    protected CmdResult closeHWCGroup() {
        return closeHWCGroup(false);
    }

    /**
     * True only when the sequence has a GM_MASTER_RELATIONSHIP related sequence and that driver
     * reports its master config as shared. Any exception, including no driver found for that
     * sequence, gives false.
     */
    public boolean isMasterConfigShared() {
        final String METHOD = "isMasterConfigShared";
        try {
            // Get the associated mm relationship
            CopyRules rules = CSM.getSessionMgr().getSessionStateMgr(sessionName).getCopyRules();

            Sequence seq = rules.getSequence(sequenceName);
            // This is the name of the gm relationship.
            String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");

            // If this is not a simple two hop xdc then no problem
            if (gmMasterSequence == null) {
                // no problem
                return false;
            }

            Collection<DriverLocal> gmDriverCollection = Repository.driver.findDriversBySequence(gmMasterSequence, sessionName);

            // There should only be one.
            ESSGMDriver essGMDriver = (ESSGMDriver) gmDriverCollection.iterator().next().getCgInfo();

            if (!essGMDriver.isMasterConfigShared()) {
                // no problem
                return false;
            }

            // If we get here then it means that this master is shared and so
            // lets not try to remove the vols from the session. However
            // if it is intermingled in with volumes from our driver then we
            // are going to have to figure out if some should be removed.
            return true;
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            // no problem
            return false;
        }
    }

    /**
     * Close the masterCGName on the hardware
     *
     * @param removeVols
     *            will group wide action remove the volumes in this cg
     */
    public CmdResult closeHWCGroup(boolean removeVols) {
        final String METHOD = "closeHWCGroup";
        // If the master is shared then do we actually want to remove the
        // volumes?
        boolean masterIsShared = false;
        if (isMasterConfigShared()) {
            masterIsShared = true;
        }
        CmdResult cr = closeHWGroupSingleTry(removeVols, masterIsShared);

        // IWNH1510E is logged as hardware not connected, so no retry is attempted.
        if (cr != null && ("IWNH1510E".equals(cr.getMsgKey()))) {
            Log.info(this, METHOD, "hw not connected...stopping cleanup");
        } else {
            // We need to try this again...
            // since we will hit
            // IWNR2034E: A Remove Pending state is preventing the command.
            // Wait for several seconds and then try again.
            int retryCount = 10;
            // Retries only while the result is IWNR2034E, at most 10 more times with 15725 ms
            // between tries. That adds up to 10 × 15725 = 157250 ms, about 157 seconds of sleep on
            // top of the calls.
            while (cr != null && cr.getMsgKey().equals("IWNR2034E") && retryCount > 0) {
                retryCloseCGDelay();
                cr = closeHWGroupSingleTry(removeVols, masterIsShared);
                retryCount--;
            }
        }

        // Null means the group is closed. A failure is returned only if it is still IWNR2034E or
        // the caller asked to remove volumes; otherwise other errors are dropped and null is
        // returned.
        if (cr != null && (cr.getMsgKey().equals("IWNR2034E") || removeVols)) {
            return cr;
        }
        return null;

    }

    protected void retryCloseCGDelay() {
        String METHOD = "retryCloseCGDelay";
        // An interrupt only ends this wait early and is logged; the caller retries at once.
        try {
            // Wait for this long before trying again.
            Thread.sleep(15725);
        } catch (InterruptedException e) {
            Log.exception(this, METHOD, e);
        }

    }

    public CmdResult closeHWCGroupAndUpdateDB() {
        String hwCGName = getHWCGName();
        CmdResult cr = null;
        // Its a valid name its hex string
        if (hwCGName != null && !hwCGName.equals("")) {
            // Close the CG and let the pairs remain in the hardware. If we get
            // an error
            // it could be IWNR2034E: A Remove Pending state is preventing the
            // command.
            // or it could be due to other scenarios.
            cr = closeHWCGroup(true);

            // If we were able to close the CG then lets update all the pairs in
            // the
            // CG to a non cg status
            if (cr == null) {
                // Database pairs are marked out of the group only after the close fully succeeded.
                Repository.pair.updateAllPairsInCGByDriver(sessionName, driverName, sequenceName, false);
            }
        }
        return cr;
    }

    /**
     * Close the masterCGName on the hardware
     *
     * @param removeVolsNoMatterWhat
     *            will group wide action remove the volumes in this cg. The
     *            methods will act differently. If set by routine in this class
     *            then pairs should not exist for this driver. If the master is
     *            shared then we are not sure what volumes exist in the CG and
     *            so we should not remove them unless they are controlled by the
     *            driver.
     * @param masterIsShared
     *            is the master shared
     */
    private CmdResult closeHWGroupSingleTry(boolean removeVolsNoMatterWhat, boolean masterIsShared) {
        // One close attempt. It closes the session; on failure it queries the members, removes the
        // chosen ones and closes again. It returns null when the group is gone and IWNR2034E when
        // a volume of this driver is remove pending. It returns the hardware result as is for
        // IWNH1510E, and IWNR2030E otherwise.
        final String METHOD = "closeHWGroupSingleTry";

        String hwCGName = getHWCGName();

        // Try to close hw and reset the session state error field.

        CommandResult hwCR = null;

        try {
            // Get rid of the master and all the subordinates in the master.
            hwCR = hwManageSessionCmd(1, hwCGName);
        } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
            return new CmdResult("IWNR2030E",
                    new String[] { getHWCGNameAsHexString(hwCGName), hwe.msgID });
        }

        if (hwCR != null) {
            if (hwCR.isSuccessful()) {
                // The stored name is cleared and unregistered together, so later calls see no
                // group.
                setHWCGName("");
                unregisterCGNameFromSessionMgr(hwCGName);
                return null;
            } else {
                if (hwCR.getInserts().length > 0 && HW_ERR_0400_INVALID_PARM.equals(hwCR.getInserts()[0])) {
                    // What this means is that the CG exists but the
                    // volumes are not in an active state and so therefore we
                    // can
                    // go ahead and delete them. because this is what happens
                    // if the
                    // volumes are in a defined or inactive state when the
                    // delete
                    // is issued.
                    setHWCGName("");
                    unregisterCGNameFromSessionMgr(hwCGName);
                    return null;
                } else if ("IWNH1510E".equals(hwCR.getMsgKey())) {
                    exit(this, METHOD, "hw got a 1510 and couldn't connect to hardware");
                    return hwCR;
                }
                // If group says it cannot be closed then we have
                // to figure out what volumes in the group need
                // a remove command.
            }
        }

        /*
         * If we get here then it means that we could not close the group.
         *
         * We need to determine if any of the volumes in the group should be in
         * remove pending. When determining which volumes should be put in
         * remove pending we need to make a recommendation.
         *
         * That recommendation needs to let the caller determine if they should
         * try to close the cg again after putting the recommended volumes in
         * remove pending.
         */

        // First find the volumes in the hardware.
       QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi= hwQueryAsyncSessionsAndDevices(hwCGName);

        // Determine the volumes in this driver that are in the session
        boolean hasVolumesFromThisDriver = false;
        boolean oneVolFromThisDriverIsRemovePending = false;
        Set<Integer> ccasToRemove = new HashSet<>();
        Set<Integer> tgtCCAsToRemove = new HashSet<>();
        // A null or empty query leaves both remove sets empty, so no member removal runs and
        // closeAgain depends only on masterIsShared.
        if (vmi == null) {
            Log.error(this, METHOD, "The hwQueryAsyncSessionsAndDevices " + "returned null. Not good!");
        } else if (vmi.length <= 0) {
            Log.warning(this, METHOD, "The hwQueryAsyncSessionsAndDevices returned ZERO results.");
        } else {

            boolean hasRemovePendingVol = false;
            StringBuilder output = new StringBuilder();
            output.append("XDC Session and Device Query Results:\n");
            output.append("lss\t cca\t pri\t sec\t isRemovePend\n");
            trace(this, METHOD, "number of volumes still in session:" + vmi.length);
            Set<Integer> ccasInThisDriver = getCCAsInThisDriver();

            // A member belongs to this driver only if it sits in the LSS the sequence currently
            // runs from and its CCA is one returned by getCCAsInThisDriver.
            int srcLSS = getSequenceDirection() ? sourceLSS : targetLSS;
            for (int i = 0; i < vmi.length; i++) {
                int lss = vmi[i].getDeviceNumberLSS();
                int cca = vmi[i].getDeviceNumberDevice();
                // -1 marks no known target CCA. It never reaches tgtCCAsToRemove, since adding
                // requires tgtCCAfound.
                int tgtcca = -1;
                boolean tgtCCAfound = false;

                // When this was a 1 hop xdc then did we pass the tgt cca
                if (vmi[i].isMultiTargetFormat()) {
                    QueryXDCSessionsAndDevicesResult.SecondaryVolumeInformation[] svi = vmi[i].getSecondaryVolumes();
                    if (svi.length > 0) {
                        tgtCCAfound = true;
                        tgtcca = svi[0].getDeviceNumberDevice();
                    }

                }

                // The fallback searches the stored pairs. It matches the source CCA when the
                // sequence runs forward and the target CCA when reversed; if several pairs match,
                // the last one wins.
                if (!tgtCCAfound && shouldSessionMemberUseMTformat()) {
                    Log.info(this, METHOD, "the hw didn't return the tgt...however the add should have used a target"
                            + " so find the tgt from the pairs");
                    Collection<PairLocal> allPairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
                    for (PairLocal pair : allPairs) {
                        if (getSequenceDirection()) {
                            if (pair.getSrcCCA() == cca) {
                                tgtCCAfound = true;
                                tgtcca = pair.getTgtCCA();
                            }
                        } else {
                            if (pair.getTgtCCA() == cca) {
                                tgtCCAfound = true;
                                tgtcca = pair.getSrcCCA();
                            }

                        }
                    }
                }

                int primaryState = vmi[i].getPrimaryVolumeState();
                int secondaryState = vmi[i].getSecondaryVolumeState();
                boolean isRemovePending = vmi[i].isVolumeInRemovePendingState();

                if (isRemovePending) {
                    hasRemovePendingVol = true;
                }
                output.append("0x" + Integer.toHexString(lss) + "\t ");
                output.append("0x" + Integer.toHexString(cca) + "\t ");
                if (tgtcca != -1) {
                    output.append("sec 0x" + Integer.toHexString(tgtcca) + "\t ");
                }

                output.append(primaryState + "\t " + secondaryState + "\t " + isRemovePending);
                if (lss == srcLSS && ccasInThisDriver.contains(cca)) {
                    hasVolumesFromThisDriver = true;
                    ccasToRemove.add(cca);
                    if (tgtCCAfound) {
                        tgtCCAsToRemove.add(tgtcca);
                    }

                    if (isRemovePending) {
                        oneVolFromThisDriverIsRemovePending = true;
                    }
                } else {
                    // Comes here because the cca is not controlled by this
                    // driver.

                    // If the master is shared then don't try removing the vol.
                    if (masterIsShared) {

                        // Do not delete this
                        output.append("\t NOTE: ccal not controlled by this driver but" + " the master is shared so ignore");
                        output.append("\n");
                        continue;
                    }

                    if (removeVolsNoMatterWhat) {
                        output.append("\t NOTE: cca not controlled by this driver." + " But adding to remove list.");
                        ccasToRemove.add(cca);
                        if (tgtCCAfound) {
                            tgtCCAsToRemove.add(tgtcca);
                        }

                    } else {
                        output.append("\t NOTE: cca not controlled by this driver.");
                    }
                }
                output.append("\n");
            }
            Log.info(this, METHOD, output.toString());
            trace(this, METHOD, "Does HW Session contain vols in remove pending? " + hasRemovePendingVol);
        }

        // closeAgain stays true unless the member removal failed, or nothing was to be removed and
        // the master is shared. An HWException from the removal is only logged, and the close is
        // still retried.
        boolean closeAgain = true;
        if (!ccasToRemove.isEmpty()) {
            CommandResult cR;
            try {
                cR = hwManageSessionMemberCmd(1, ccasToRemove, tgtCCAsToRemove);
                if (!cR.isSuccessful()) {
                    closeAgain = false;

                    CommandResult[] resultArray = cR.getTheResults();
                    if (resultArray != null) {
                        for (int i = 0; i < resultArray.length; i++) {
                            if (!resultArray[i].isSuccessful()) {
                                trace(this, METHOD, resultArray[i].toString());
                            }

                        }
                    }

                }
            } catch (HWException hwe) {
                Log.exception(this, METHOD, hwe);
            }
        } else {
            if (masterIsShared) {
                closeAgain = false;
            }
        }

        if (closeAgain) {
            CommandResult closeSessionAgainResult = null;
            try {
                // Get rid of the master and all the subordinates in the master.
                closeSessionAgainResult = hwManageSessionCmd(1, hwCGName);

                if (closeSessionAgainResult.isSuccessful()) {
                    setHWCGName("");
                    unregisterCGNameFromSessionMgr(hwCGName);
                    return null;
                }
                // 0fc5 on the second close is treated as remove pending for this driver's volumes.
                // The result is then IWNR2034E, which closeHWCGroup retries.
                if (hasVolumesFromThisDriver && closeSessionAgainResult.getInserts().length > 0
                        && HW_ERR_0FC5_CLOSE_FAILED_NOT_EMPTY.equals(closeSessionAgainResult.getInserts()[0])) {
                    oneVolFromThisDriverIsRemovePending = true;
                }

            } catch (HWException hwe) {
                Log.exception(this, METHOD, hwe);
                return new CmdResult("IWNR2030E",
                        new String[] { getHWCGNameAsHexString(hwCGName), hwe.msgID });
            }
        }

        // With no volumes from this driver in the group, the stored name is cleared and success
        // returned even though the close failed. The name is not unregistered here.
        if (!hasVolumesFromThisDriver) {
            setHWCGName("");
            return null;
        }

        if (oneVolFromThisDriverIsRemovePending) {
            return new CmdResult("IWNR2034E",
                    new String[] { sessionName, getHWCGNameAsHexString(hwCGName), sourceBox, Integer.toHexString(sourceLSS) });
        }

        // hwCR is the first close result, so the second insert is null when that call returned
        // null.
        return new CmdResult("IWNR2030E",
                new String[] { getHWCGNameAsHexString(hwCGName), hwCR == null ? null : hwCR.getMsgKey() });

    }

    /**
     * Get the source ccas of the pairs that are configured in this driver.
     *
     * @return the set of ccas in this driver
     */
    protected Set<Integer> getCCAsInThisDriver() {
        // Only source CCAs are collected, whatever the sequence direction.
        Set<Integer> ccas = new HashSet<>();
        Collection<PairLocal> pairs = getPairs();
        for (PairLocal p : pairs) {
            ccas.add(p.getSrcCCA());
        }

        return ccas;
    }

 
    /*==========================================================================================*/	
	public static String getHWCGNameAsHexString(String hwCGName) {
		// A null or empty name is returned unchanged, so callers get back exactly what they
		// passed.
		if (hwCGName == null || hwCGName.equals("")) return hwCGName;
		
		try {
			// Decimal names become hex, for example "12" gives "0xc". Any name that is not a
			// decimal int is returned as it was.
			int ahwCGName = Integer.parseInt(hwCGName);
			return "0x"+Integer.toHexString(ahwCGName);
		} catch (NumberFormatException nfe) {
			return hwCGName;			
		}
	}
    
    /*==========================================================================================*/
    /**
     * This is an attempt to wait for the removal of the session member so that we can retry the start immediately.
     * It uses queryXDCSessionsAndDevices to verify that all of the session members are gone.
     * The first query is done without waiting.
     *     
     * Pairs that are still in the cg after the last query are tagged with an error.
     * 
     * @param pairs the collection of pairs we will be removing from the cg
     * @param cmdTime the command time that we will use for updating the entries if there is a problem.
     * @param additionalMessages will contain the hw message if there was a problem with the remove.
     */    
    private void removePairFromHWCGroup(
    		ArrayList<PairExtended> pairs,
    		Date cmdTime,
    		List<CmdResult> additionalMessages ) {    	
    	String METHOD="removePairFromHWCGroup";
	    CommandResult hwCR = null;

		boolean sequenceDirection = getSequenceDirection();    	

		// The remove session member and now I wait
		try { 
		    hwCR = manageSessionMemberCmd(1, pairs, false, sequenceDirection );
		} catch ( HWException hwe ) {	
			Log.exception(this,METHOD, hwe);
		    for (PairExtended pe : pairs) { 
		    	// All pairs get the hardware return code, but nothing is added to
		    	// additionalMessages in this case.
		    	pe.setNewMsgIDWithHWReturnCode("IWNR2031E",cmdTime,hwe.msgID);
		    }
		    return;
		}
		if ( !hwCR.isSuccessful() ) {
		    for (PairExtended pe : pairs) { 
		    	pe.setNewMsgIDWithHWReturnCode("IWNR2031E",cmdTime,hwCR.getMsgKey());
		    }
		    additionalMessages.add(hwCR);
		    return;
		} 
	
		// Now I am going to wait for the command to go through by doing a queryXDCSessionsAndDevices.		
		SessionFlags sessionFlags = new SessionFlags();
		// Unlike getHWCGNameAsHexString, nothing catches a non-decimal CG name here, and the
		// remove has already been sent.
		int sessionNumber         = Integer.parseInt(getHWCGName());
		String essName            = sourceBox;
		int lssNumber             = sourceLSS;
		int ssid                  = sourceSSID;
		// A false direction makes the query look at the target box, LSS and SSID instead of the
		// source.
		if (!sequenceDirection) {
			essName    = targetBox;
			lssNumber  = targetLSS;	
			ssid       = targetSSID;							
		}
		
		HashMap<Integer,PairExtended> ccaMap = new HashMap<Integer,PairExtended>();
		for ( PairExtended pe : pairs ) { 
			try {
				int cca = ESSHelper.parseCCA(pe.getSourceID());
				// Pairs are keyed by CCA, so if two pairs share a CCA, only the last one is
				// checked.
				ccaMap.put(new Integer(cca), pe);				
			} catch (VolumeBuildException vbe) {
				Log.exception(this,METHOD,vbe);
				// A bad volume ID ends the wait before any query, and no pair is tagged.
				return;
			}
		}

		// get our wait retries counters
        int count      = 0;
        int maxCount   = CSMConfiguration.get("gm.sessionmember.remove.maxPoll", 10);
        // A zero or negative setting falls back to 10.
        if (maxCount <= 0) {maxCount = 10;};  
		int sleepSecs  = CSMConfiguration.get("gm.sessionmember.remove.waitSecs",10); // sleep time in secs
        if (sleepSecs<=0) {sleepSecs = 10;};  
		        
        boolean oneQueryDone = false;
        ArrayList<PairExtended> pairsStillInCG = new ArrayList<PairExtended>();
		// The count only grows before a re-query, so up to maxCount+1 queries run. With the
		// defaults, that is 11 queries and about 100 seconds of sleep.
		while ( count < maxCount ) {

			// wait before every query but the first one
			if (oneQueryDone){
				trace(this,METHOD,"there are still pairs in the cg, going to wait for "+sleepSecs+" seconds and re-query.");
				count++;			
				try {
					Thread.sleep(sleepSecs*1000);
				} catch (InterruptedException e) {
					// After an interrupt, polling goes on with the next query.
					Log.exception(this,METHOD,e);
				}
			}
			Log.info(this,METHOD," XDCQuery - try: " + count + "/" + maxCount);

	        QueryXDCSessionsAndDevicesResult qxdcresult = null;
            try {
            	// look for this CG on the LSS that matches the sequence direction.
            	qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags,sessionNumber,essName,lssNumber,ssid);
            } catch (CSMException csme) {
            	Log.exception(this,METHOD,csme);
            } 
            oneQueryDone = true;
		
            // these errors do not stop this loop (we try again if there was a problem with the hardware)
			if ( qxdcresult == null || !qxdcresult.isSuccessful() ) { 	
				Log.warning(this,METHOD,"There was a problem with queryXDCSessionsAndDevices");
				// A failed query still uses up a retry, because the next pass counts and sleeps.
				continue;
			} 

			if (qxdcresult.isDataNotAccessible()) { 
				Log.warning(this,METHOD,"Data was not accessible in the query xdc sessions and devices");
				continue;
			}

			// look in there for our session.
			QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);		
			if (si == null) {
				// If the session is gone from the query, this is taken as every member being
				// removed, and nothing is tagged.
				exit(this,METHOD,"No information for this session in the query.");
				return;
			}
			
			// Take out the pairs where the cca is no longer there.
			pairsStillInCG  = new ArrayList<PairExtended>();
			for (Integer cca: ccaMap.keySet()){
				QueryXDCSessionsAndDevicesResult.VolumeMemberInformation vmi = si.getVolumeMember(lssNumber,cca.intValue());
				if ( vmi == null ) {
					trace(this,METHOD,"No information for this volume in the query. Probably removed from the session.");
				} else {
					trace(this,METHOD,"Volume "+cca.intValue()+" on LSS "+lssNumber+" is still in the cg");
					pairsStillInCG.add(ccaMap.get(cca));					
				}
			}
			
			// we are finished.
			if (pairsStillInCG.isEmpty()) return;
		}
		
        // Now tag all pairs that where detected to still be there.
		for ( PairExtended pe : pairsStillInCG ) { 
			Log.warning(this,METHOD,"Timed out on the removal of the session member: "+pe.getSourceID());
			pe.setNewMsgID("IWNR2331E",cmdTime);
		}
    }
	
    /*==========================================================================================*/
    // Remove the flag that relates to the suspended gm sequence
    // this will only work if our sequence is a GMMaster or a GMMaster-Reverse sequence.
 	private void unmarkGMSequenceAsSuspended( ) {
 		String METHOD="unmarkGMSequenceAsSuspended";
 		try {
 			StateMgr sm = StateMgr.getStateMgr(getSessionName());
 			CopyRules rules = sm.getCopyRules();
 	    	Sequence seq = rules.getSequence(sequenceName); 		

 	    	String gmMasterSequence = seq.getRelatedSequence("GM_MASTER_RELATIONSHIP");
 	    	// The two related sequences are cleared one after the other. Any failure is logged and
 	    	// otherwise ignored.
 	    	if (gmMasterSequence != null) sm.setGMLegSuspended(gmMasterSequence, false);  

 	    	String gmMasterReverseSequence = seq.getRelatedSequence("GM_MASTER_REVERSE_RELATIONSHIP");
 	    	if (gmMasterReverseSequence != null) sm.setGMLegSuspended(gmMasterReverseSequence, false);

 		} catch (Exception e) {
 			Log.exception(this,METHOD,e);
 		}
 	}
 	
    /*==========================================================================================*/
    /**
     * Implement the MM specific start from the {@link MMInterface}.
     * Starts all pairs of this driver in the session and sequence.
     */
	@Override
    public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
    	// This starts every pair that this driver owns in its session and sequence.
    	Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		return start(pairs, flags, timestamp);
    }


    /**
     * Starts the pairs of this driver on an ESS system.
     * <p/>
     * The pairs are sorted by state into pairs to start, pairs to resync, pairs in target available
     * and pairs that are already started. If a hardware consistency group is used, it is created when
     * needed and the successfully started pairs are added to it; otherwise the freeze heartbeat is
     * started when at least one pair was established.
     * ALL pairs will have their DB records updated, primarily to write their message ids
     *
     * @param pairs     the list of pairs to start
     * @param flags     the options passed to the command
     * @param timestamp a timestamp to use
     * @throws ControlException
     */
    protected CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
        final String method = "start";
        entry(this, "start(Collection,CmdFlags,String)");
        Date cmdTime = RMUtil.parseFormattedDate(timestamp);

        // A null flags argument falls back to the default options, so flags is never null below.
        if (flags == null) {
            flags = ContinuousCmdOption.getCmdFlagsWithDefaultOptions();
        }

        Collection<PairLocal> unknownPairs = getPairsWithSpecifiedState("Unknown");
        boolean sequenceDirection = getSequenceDirection();
        Log.info(this, method, "sequenceDirection:" + sequenceDirection);
        // When any pair is Unknown, the caller's collection is replaced by every pair of this
        // driver in the sequence, reloaded after stateCheck. So the command then covers pairs that
        // were not passed in.
        if (!unknownPairs.isEmpty()) {
            trace(this, method, "There are pairs in an UNKNOWN state");
            stateCheck();
            pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
        }

        String cgName = getHWCGName();
        Log.info(this, method, "driver cgname is set to " + cgName);

        unmarkGMSequenceAsSuspended();

        Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
        Collection<PairExtended> pairsToStart = new ArrayList<PairExtended>();
        Collection<PairExtended> pairsToResync = new ArrayList<PairExtended>();
        Collection<PairExtended> additionalPairsToAddToHWCG = new ArrayList<PairExtended>();
        Collection<PairExtended> pairsInTgtAvailable = new ArrayList<PairExtended>();
        Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
        boolean checkCopysetVolumes = false;
        //if the IF_6K_800_IN_COPYSET option is set, we'll only send the "start" request IF there is a 6k800 in the copyset
        boolean onlyIf6k800InCopySet = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_6K_800_IN_COPYSET)) {
            Log.info(this, method, "IF_6K_800_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
            onlyIf6k800InCopySet = true;
            checkCopysetVolumes = true;
        }
        //if the IF_8000_ONLY_IN_COPYSET option is set, pairs with a 6k800 in the copyset are not started
        boolean onlyIf8000InCopySet = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_8000_ONLY_IN_COPYSET)) {
            Log.info(this, method, "IF_8000_ONLY_IN_COPYSET is set...so will need to check each volume in each copyset of the pairs for device type");
            onlyIf8000InCopySet = true;
            checkCopysetVolumes = true;
        }
        //Allow the user to skip PAIRS that are defined in some cases
        boolean skipDefinedPairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_NO_INIT)) {
            Log.info(this, method, "INCREMENTAL_RESYNC_NO_INIT is set...so do not issue the command to any defined pairs");
            skipDefinedPairs = true;
        }
        boolean onlyESETgtpairs = false;
        if (flags.isOptionSet(ContinuousCmdOption.IF_TGT_ESE)) {
            Log.info(this, method, "IF_TGT_ESE is set...so only issue to pairs that have the tgt as an ESE volume");
            onlyESETgtpairs = true;
        }

        String state = null;
        String pendState = null;
        // Only pairs added to allPairs get their DB record written and appear in the results.
        // Pairs skipped for a non-ESE target, and Defined pairs skipped by
        // INCREMENTAL_RESYNC_NO_INIT, are left untouched.
        for (PairLocal pLocal : pairs) {
            PairExtended pair = new PairExtended(pLocal);
            state = pair.getState();
            pendState = pair.getPendingState();
            //determine if we should skip this pair
            // a. only ESE target pairs and this pair doesn't have an ese target?
            if (onlyESETgtpairs && !this.doesPairHaveESETarget(pair)) {
                Log.warning(this, method, "flag passed in to only start pairs with ESE targets and pair with source " + pair.getSourceID() + " does not have an ESE target");
                continue;
            }
            boolean pairHas6k800InTheCopyset = false;
            if (checkCopysetVolumes) {
                pairHas6k800InTheCopyset = this.doesPairHave6k800InTheCopyset(pair);
            }
            // b. only 800s in copyset, but pair does not?
            if (onlyIf6k800InCopySet && !pairHas6k800InTheCopyset) {
                //no need to process this pair...
                allPairs.add(pair);
                continue;
            }
            // c. no 800s in copyset, but pair does?
            if (onlyIf8000InCopySet && pairHas6k800InTheCopyset) {
                //no need to process this pair...
                allPairs.add(pair);
                continue;
            }
            // Target Available is tested before any other state, so these pairs are never treated
            // as already started.
            if (state.equals("Target Available")) {
                //if we have any pairs in target available, we need to make sure we try to get them into the HWCG...
                pairsInTgtAvailable.add(pair);
                allPairs.add(pair);
            } else if (skipDefinedPairs && state.equals("Defined")) {
                Log.warning(this, method, "pair is Defined but INCREMENTAL_RESYNC_NO_INIT set so skip this pair");
            } else if (state.equals("Defined") && (pendState == null || pendState.equals(""))) {
                pairsToStart.add(pair);
                allPairs.add(pair);
            } else if (state.equals("Suspended") && !pendState.equals("Preparing") && !pendState.equals("Prepared")) {
                pairsToResync.add(pair);
                allPairs.add(pair);
                // Resynced pairs lose their consistency timestamp before the command is sent.
                pair.setNewTimestamp("");
                pair.setNewIsConsistent(false);
            } else if (state.equals("Unknown")) {
                Log.info(this, method, "Pair in UNKNOWN state");
                // Pairs still Unknown after stateCheck get a warning message and are not sent any
                // command.
                pair.setNewMsgID("IWNR2053W", cmdTime);
                allPairs.add(pair);
            } else if ((pair.getIsInHWConsistencyGroup() && cgName != null) || //either the pair is in the HWCG or we're not using the HWCG
                    (flags.getConsistencyGroupName() == null || flags.getConsistencyGroupName().length() == 0)
                    || !(state.equals("Preparing") || (state.equals("Defined") && pendState.equals("DUPLEX")))) {
                if (flags.isOptionSet(ContinuousCmdOption.REESTABLISH_PAIRS)) {
                    Log.info(this, method, "pair " + pair.getSourceID() + " Reestablishing pair with new flags (XD->Synch.)");
                    pairsToStart.add(pair);
                    allPairs.add(pair);
                } else {
                    Log.info(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID() + " Already started.  State = " + pair.getState() +
                            "  Pending State = " + pair.getPendingState());
                    if ((pair.getLastResult() != null) && !pair.getLastResult().isSuccessful() &&
                            !ZOSHardenedFreezeOptionsChangeHandler.isHSorHFMessage(pair.getLastResult().getMsgKey())) {
                        //pair was not 'successfully' started, so set its message id to already started
                        pair.setNewMsgID("IWNR2011I", cmdTime);
                        allPairs.add(pair);
                    }
                }
            } else {
                Log.info(this, "start(DriverLocal,Collection)", "pair " + pair.getSourceID() + " Already started, but not in HWCG.  State = " + pair.getState() +
                        "  Pending State = " + pair.getPendingState());
                pair.setNewMsgID("IWNR2011I", cmdTime);
                additionalPairsToAddToHWCG.add(pair);
                allPairs.add(pair);
            }
        }

        if (flags.isUseConsistencyGroup()) {
            debug(this, method, "doing start with HW consistency group.");
            if ((cgName == null || cgName.length() == 0)) {
                CommandResult result = null;
                String hwCGErrorMsg = null;
                try {
                    //need to go create the HWCG...
                    result = hwManageSessionCmd(0, flags.getConsistencyGroupName());
                    Log.info(this, method, result.toString());
                } catch (HWException hwe) {
                    Log.exception(this, method, hwe);
                    hwCGErrorMsg = "IWNR2103E";
                }
                //it is possible to get back a 0FC9 stating that the subordinate session already exists or the maximum sessions have been created
                //in this case we'll want to figure out which volumes belong to that session
                String hexStrCode = null, byteNine = null;
                if ((result != null) && (result.getResultType() != CmdResult.INFO)) {
                    byte[] sense = result.getByteArrayReturnInfo();
                    if (sense != null) {
                        String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
                        debug(this, method, "Sense data was returned for this pair." + completeSenseStr);
                        try {
                            ControlUnitSense sd = new ControlUnitSense(sense);
                            int code = sd.getReasonCode();
                            hexStrCode = Integer.toHexString(code);
                            byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
                            // Integer.toHexString gives lowercase digits without leading zeros, so
                            // padding to four digits is what lets the comparison below match:
                            // reason code 0xFC9 becomes "fc9" and then "0fc9".
                            hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
                        } catch (UnknownSenseFormatException e) {
                            Log.exception(this, method, "UnknownSenseFormatException occurred.", e);
                            // With an unreadable sense format the whole sense string stands in for
                            // the code. It can never equal "0fc9", and byteNine stays null, so
                            // such a failure ends up reported as IWNR2108E.
                            hexStrCode = completeSenseStr;
                        } catch (IllegalArgumentException iae) {
                            hexStrCode = SenseHelper.getReturnCode(completeSenseStr);
                        }
                    }
                    // A 0fc9 is not treated as an error by itself. If every volume the query
                    // reports belongs to this session, or the master config is shared,
                    // hwCGErrorMsg stays null and the group name is stored as if the create had
                    // succeeded.
                    if ((hexStrCode != null) && (hexStrCode.equals(HW_ERR_0FC9_HWCG_OPENED_OR_MAXED))) {
                        if (!this.isMasterConfigShared()) {
                            Log.info(this, method, "The hardware subordinate session already exists or we've reached the max sessions. Doing queryasyncsessionsanddevices.");
                            //this will tell us the volumes that are in this session, but take a while...
                            QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = this.hwQueryAsyncSessionsAndDevices(flags.getConsistencyGroupName());
                            if (vmi != null) {
                                for (int i = 0; i < vmi.length; i++) {
                                    int lss = vmi[i].getDeviceNumberLSS();
                                    int cca = vmi[i].getDeviceNumberDevice();
                                    // The volume ID is always built from sourceBox, whatever the
                                    // sequence direction.
                                    String srcID = new ESSVolumeIdentification(sourceBox, lss, cca).getElementID();
                                    PairLocal p = Repository.pair.findPairBySourceAndSequence(srcID, sessionName, sequenceName);
                                    //do sanity check to make sure that the pairs are actually in our session...
                                    if (p == null) {
                                        //something is wrong...one of the pairs returned in the query is NOT in our session
                                        Log.info(this, method, "One of the pairs returned in the Query is NOT in our session: CCA = " + cca);
                                        hwCGErrorMsg = "IWNR2327E";
                                        additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                                        // The first volume that is not in this session is enough
                                        // to fail the start, so the rest of the query result is
                                        // not checked.
                                        break;
                                    }
                                }
                            } else {
                                Log.info(this, method, "The Ofc9 return code must be due to meeting the max number of hardware sessions on the LSS because query to the hardware returned no information about the hardware session.");
                                hwCGErrorMsg = "IWNR2326E";
                                additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                            }
                        } else {
                            Log.info(this, method, "LSS session was already open but Master Config is shared so skip query checks");
                        }
                    } else {
                        if (hexStrCode == null) {
                            hwCGErrorMsg = result.getMsgKey();
                        } else {
                            if (byteNine != null) {
                                hwCGErrorMsg = "IWNR2114E";
                            } else {
                                hwCGErrorMsg = "IWNR2108E";
                            }
                        }
                        additionalMsgs.add(new CmdResult(result.getMsgKey(), result.getInserts()));
                    }
                }
                // Any group error aborts the whole command before processStart runs. No pair is
                // started or resynced, but every screened pair gets the error message and is
                // written to the DB.
                if (hwCGErrorMsg != null) {
                    //need to update all pairs with an error message
                    Log.info(this, method, "Could not continue the start command because there was an error with the CGGroup: " + hwCGErrorMsg);
                    for (PairExtended pEx : allPairs) {
                        // hexStrCode is still null when hwManageSessionCmd threw, because result
                        // stayed null. In that case the message carries no hardware return code.
                        if (hexStrCode == null) {
                            pEx.setNewMsgID(hwCGErrorMsg, cmdTime);
                        } else if (byteNine != null) {
                            pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode, byteNine);
                        } else {
                            pEx.setNewMsgIDWithHWReturnCode(hwCGErrorMsg, cmdTime, hexStrCode);
                        }
                    }
                    updatePairsInDB(allPairs);
                    CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
                    exit(this, method + " - error with HW CG create");
                    return results;
                }
                //no error, so store the hardware consistency group name against the driver
                this.setHWCGName(flags.getConsistencyGroupName());
            }
            // The loops below rely on the new message IDs set on these pairs to pick the ones that
            // succeeded.
            processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
            //we need to see if any additional pairs in our local knowledge need to be added into this HWCG...
            //now go through all of those pairs that were successfully started / resynched (and not already in HWCG) and add them to our session
            ArrayList<PairExtended> allPairsToAddToHWCG = new ArrayList<PairExtended>();
            for (PairExtended thePair : pairsToStart) {
                Log.info(this, method, "pair " + thePair.getCopysetID() + " getIsInHWConsistencyGroup: " + thePair.getIsInHWConsistencyGroup() + " isNewMsgIDSuccess: " + thePair.isNewMsgIDSuccess() + " msgID: " + thePair.getNewMsgID());
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess()) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            //we also want to go through the list of pairs that are in TGT AVAILABLE
            for (PairExtended thePair : pairsInTgtAvailable) {
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP)) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            for (PairExtended thePair : pairsToResync) {
                if (!thePair.getIsInHWConsistencyGroup() && thePair.isNewMsgIDSuccess() && !flags.isOptionSet(ContinuousCmdOption.DO_NOT_ADD_TO_GROUP)) {
                    allPairsToAddToHWCG.add(thePair);
                }
            }
            // Pairs found already started outside the group are added without a success check,
            // since no command was sent to them here.
            allPairsToAddToHWCG.addAll(additionalPairsToAddToHWCG);
            if (allPairsToAddToHWCG.size() > 0) {
                // Only pairs whose copyset is in Target Available in the named sequence stay in
                // the list. That can leave it empty, in which case no add is sent.
                if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST)) {
                    //get the sequence name and try to determine if it is in the target available state
                    Log.info(this, method, "SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST flag is set.");
                    String seqToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_MUST_BE_TGT_AVAIL_FIRST);
                    Log.info(this, method, "seqToQuery = " + seqToQuery);
                    //NOTE: we need to do a query against the Seq X pairs with all the current pairs in this sequence
                    //to be added to the HW CG in order to find the subset that actually needs the Add
                    String[] currentCSIDs = getCopySetIDsFromPairs(allPairsToAddToHWCG);
                    Set<String> peerIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, seqToQuery, currentCSIDs, "Target Available");
                    Log.info(this, method, "There were " + allPairsToAddToHWCG.size() + " possible pairs to add to Hardware CG;  There are " + peerIDs.size() + " that appear to be in Target Available.");
                    //go through the list of peerIDs to reduce the list of pairs to those that are actually in Target Available in Seq X
                    for (Iterator<PairExtended> iter = allPairsToAddToHWCG.iterator(); iter.hasNext(); ) {
                        PairExtended p = iter.next();
                        if (!peerIDs.contains(p.getCopysetID())) {
                            //remove CopySetID that is not actually in same session on the peer
                            iter.remove();
                        }
                    }//after this loop, allPairsToAddToHWCG will have removed all the pairs with a peer that is not in Target Available
                }
                if (allPairsToAddToHWCG.isEmpty() == false) {
                    CmdResult cr;
                    try {
                        // A failed add is only logged. It changes neither the pair messages nor
                        // the returned results.
                        cr = manageSessionMemberCmd(0, allPairsToAddToHWCG, false, sequenceDirection);
                        if (!cr.isSuccessful()) {
                            Log.message(this, method, cr);
                        }
                    } catch (HWException hwe) {
                        Log.exception(this, method, hwe);
                    }
                }

            } //eof allPairsToAddToHWCG.size() > 0
        } else {
            //now that there is no CG...the start command doesn't have control over the HWCG
            boolean oneEstPair = processStart(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
            // The heartbeat is started only without a hardware group, after at least one pair was
            // established, and never with EXTENDED_DISTANCE or DISABLE_HEARTBEAT.
            if (oneEstPair &&
                    !flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE) &&
                    isHeartbeatPropOn() && !flags.isOptionSet(ContinuousCmdOption.DISABLE_HEARTBEAT)) {
                // at least one pair was established, so start the heartbeat
                CmdResult r = hwStartHeartbeat(sequenceDirection);
                if (r != null) {
                    // hwStartHeartbeat returns null on success, so only failures reach this block.
                    if (r.getResultType() != CmdResult.INFO) {
                        additionalMsgs.add(new CmdResult("IWNR1207E", new String[0]));
                    }

                    if (r instanceof CommandResult) {
                        CommandResult hwResult = (CommandResult) r;
                        // add the individual results of the hardware command, if there are any
                        if (hwResult.getTheResults() != null &&
                                hwResult.getTheResults().length > 0) {
                            for (int i = 0; i < hwResult.getTheResults().length; i++) {
                                additionalMsgs.add(hwResult.getTheResults()[i]);
                            }
                        } else {
                            additionalMsgs.add(r);
                        }
                    } else {
                        additionalMsgs.add(r);
                    }
                }
            }
        }

        //with extended distance the heartbeat is stopped if it is on for this driver
        if (heartbeatShouldBeDisabled(flags)) {
            CmdResult r = hwStopHeartbeat(sequenceDirection);
            additionalMsgs = addResultsToCollection(r, additionalMsgs);
        }

        //all pairs we screened earlier are ready to be written to the DB
        updatePairsInDB(allPairs);
        CmdResult[] results = ResultPackage.cmdExit(allPairs, false, additionalMsgs, cmdTime);
        exit(this, method + "(*)");
        return results;
    }

    protected Collection<PairLocal> getPairsWithSpecifiedState(String state) {
        return Repository.pair.findPairsByDriverAndState(sessionName, driverName, state, sequenceName);
    }

    private boolean heartbeatShouldBeDisabled(CmdFlags flags) {
        return ((flags.isOptionSet(ContinuousCmdOption.EXTENDED_DISTANCE)) && isHeartbeatOnForDriver);
    }

    /**
     * Adds the result and then each non-null per-pair result to messages and returns the same
     * collection. A null result leaves it unchanged.
     */
    private java.util.Collection<CmdResult> addResultsToCollection(CmdResult result, java.util.Collection<CmdResult> messages) {
        if (result == null) {
            return messages;
        }
        //we have a result!
        messages.add(result);
        //if it is a command result also add results of each pair doing this operation
        if (result instanceof CommandResult) {
            CommandResult hwResult = (CommandResult) result;
            //there may be individual pair results
            if (hwResult.getTheResults() != null) {
                //add each pair result
                CommandResult[] theResults = hwResult.getTheResults();
                for (CommandResult subResult : theResults) {
                    //cant put nulls in the collection!
                    if (subResult != null) {
                        messages.add(subResult);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * IDs come out in the collection's iteration order; an empty collection gives an empty array.
     */
    private String[] getCopySetIDsFromPairs(Collection<PairExtended> pairs) {
        String[] copysetIDs = new String[pairs.size()];
        PairLocal[] pArray = new PairLocal[pairs.size()];
        pArray = pairs.toArray(pArray);
        for (int i = 0; i < pArray.length; i++) {
            copysetIDs[i] = pArray[i].getCopysetID();
        }
        return copysetIDs;
    }

    /**
     * This function gets a new DB handler and updates the hardware consistency group name of the driver
     *
     * @param cgName the hw session name
     */
    protected void setHWCGName(String cgName) {
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            Repository.driver.updateDriverHWCGName(driverName, sessionName, cgName, sequenceName, db);
        } catch (CSMDBException e) {
            Log.exception(this, "setHWCG", e);
        } finally {
            try {
                db.close();
            } catch (CSMDBException e) {
                Log.exception(this, "setHWCG", e);
            }
        }
    }

    protected String getHWCGName() {
        return Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
    }

    /**
     * direction true sends from the source box to the target box; false swaps every box, SSID and
     * LSS. Returns null on success and marks the heartbeat as on for this driver. A failing
     * hardware result is returned as is, and an exception becomes IWNR2103E.
     */
    private CmdResult hwStartHeartbeat(boolean direction) {
        final String method = "hwStartHeartbeat";
        String sBox, tBox;
        int sSSID, tSSID, sLSS, tLSS;
        if (direction) {
            sBox = sourceBox;
            sSSID = sourceSSID;
            sLSS = sourceLSS;
            tBox = targetBox;
            tSSID = targetSSID;
            tLSS = targetLSS;
        } else {
            sBox = targetBox;
            sSSID = targetSSID;
            sLSS = targetLSS;
            tBox = sourceBox;
            tSSID = sourceSSID;
            tLSS = sourceLSS;
        }

        ESSMgrInterface proxy = hwGetProxy();
        FreezeThawFlags ftFlags = new FreezeThawFlags(1);
        CommandResult hwResult = null;
        try {
            Log.info(this, method, "Sending Heartbeat command with the following parameters:",
                    new String[] {"Source box:        " + sBox,
                            "Source LSS:\t\t0x" + Integer.toHexString(sLSS),
                            "Target box:        " + tBox,
                            "Target LSS:\t\t0x" + Integer.toHexString(tLSS),
                            "Flags:             " + ftFlags});
            hwResult = proxy.startFreezeHeartbeat(ftFlags, sessionName, sBox, sLSS, sSSID, tBox, tLSS, tSSID);
            // A null result from the proxy is treated as success below.
            if (hwResult == null) {
                trace(this, method, "Command result: was null");
            } else {
                trace(this, method, "Command result: " + hwResult.getMsgKey());
            }
        } catch (Exception e) {
            Log.exception(this, method, e);
            return new CmdResult("IWNR2103E", (String[]) null);
        }
        if ((hwResult != null) && (hwResult.getResultType() != CmdResult.INFO)) {
            return hwResult;
        }
        setIsHeartbeatOnForDriver(true);
        return null;
    }


	
	/**
	 * Returns null on success, including a null hardware result, and clears the heartbeat flag.
	 * Returns the hardware result when its type is nonzero. Returns IWNR2103E when the call
	 * throws, and then leaves the heartbeat flag as it was.
	 */
	private CmdResult hwStopHeartbeat(boolean direction) {
		// which way are we processing this?
		String sBox, tBox;
		int sLSS, tLSS;
		// true issues the stop from the source box and LSS toward the target. false swaps both the
		// box and the LSS.
		if (direction)
		{
			sBox = sourceBox;
			sLSS = sourceLSS;
			
			tBox = targetBox;
			tLSS = targetLSS;
		}
		else
		{
			sBox = targetBox;
			sLSS = targetLSS;
			
			tBox = sourceBox;
			tLSS = sourceLSS;
		}
		
		ESSMgrInterface proxy = hwGetProxy();
		FreezeThawFlags ftFlags = new FreezeThawFlags(1);
		CommandResult hwResult = null;
		
		try
		{
			Log.info(this, "hwStopHeartbeat", 
					"Sending Heartbeat command with the following parameters:",
					new String[] {
					"Source box:        " + sBox,
					"Source LSS:\t\t0x" + Integer.toHexString(sLSS),
					"Target box:        " + tBox,
					"Target LSS:\t\t0x" + Integer.toHexString(tLSS),
					"Flags:             " + ftFlags});
			
			hwResult = proxy.stopFreezeHeartbeat(sessionName, sBox, sLSS, tBox, tLSS);
			
			if(hwResult == null)
				trace(this, "hwStopHeartbeat", "Command result: was null");
			else
				trace(this, "hwStopHeartbeat", "Command result: " + hwResult.getMsgKey());
		}
		catch(Exception e)
		{
			Log.exception(this, "hwStopHeartbeat", e);
			return new CmdResult("IWNR2103E", (String[]) null);
		}
		
		// only return the hardware result when it is not a success
		if(hwResult != null && hwResult.getResultType() != CmdResult.INFO)
			return hwResult;
		
		setIsHeartbeatOnForDriver(false);
		return null;
	}
	
	private boolean processStart(boolean sequenceDirection, 
            Collection<PairExtended> pairsToStart, 
            Collection<PairExtended> pairsToResync, 
            Collection<PairExtended> pairsInTgtAvailable, 
            CmdFlags flags,
            Date cmdTime, 
            Collection<CmdResult> additionalMsgs) 
                throws ControlException 
    {
        final String METHOD = "processStart";
        entry(this, METHOD);

        // see if this is an XD session with GM relationships, if so we need to cleanup any previous GM relationship failures
        Sequence seq = getStateMgr().getCopyRules().getSequence(sequenceName);
        String seqJob = seq.getSequenceJob();
        String masterSequenceJob = "GM_MASTER_RELATIONSHIP";
        // The master job key follows the driver's own direction, not the sequenceDirection
        // argument.
        if (!getSequenceDirection()) { // non-master
            masterSequenceJob = "GM_MASTER_REVERSE_RELATIONSHIP";
        }
        // GM failure cleanup runs only for XD and XD_IR jobs, and only on related master drivers
        // whose control info is an ESSGMDriver. It runs before the empty check, so it happens even
        // when nothing is started.
        if ("GM_XD_RELATIONSHIP".equals(seqJob) || "GM_XD_IR_RELATIONSHIP".equals(seqJob)) {
            String masterSeq = seq.relatedSequences.get(masterSequenceJob);
            if (masterSeq != null) {
                Collection<DriverLocal> masterDrivers = Repository.driver.findDriversBySequence(masterSeq, sessionName);
                for (DriverLocal masterDriver : masterDrivers) {
                    DriverControl dc = masterDriver.getCgInfo();
                    if (dc instanceof ESSGMDriver) {
                        ESSGMDriver essgmdriver = (ESSGMDriver) dc;
                        ProcessorHelper.mergeResults(essgmdriver.cleanupGMFailures(RMUtil.getFormattedDate(cmdTime)), additionalMsgs);
                        // save the inner GM drivers since we may have modified the cluster details
                        SessionMgr.saveDriver(masterDriver, dc);
                    }
                }
            }
        }        
        // check to see if there are any pairs to start
        if (pairsToStart.isEmpty() && pairsToResync.isEmpty() && pairsInTgtAvailable.isEmpty()) {
            // optionally reissue the paths even though there is nothing to start
            if(CSMConfiguration.get("csm.server.force.paths.on.start", true))
                additionalMsgs.addAll(callAdminPaths(sequenceDirection, flags, true));
            // Returning false here means nothing was thawed and no pair command was sent.
            exit(this, METHOD, "No pairs to start or restart.");
            return false;
        }
        String strTime = RMUtil.getFormattedDate(cmdTime);
        // The steps run in a fixed order: thaw, then path administration, then pair start. A path
        // failure only adds a result to additionalMsgs and does not stop the pairs being started.
        boolean didOnePairEstablish = false;
        // do the thaw
        thaw(ContinuousCmdOption.getCmdFlagsForInternalThawOnStart(), strTime);
        
        // call the admin paths
        additionalMsgs.addAll(callAdminPaths(sequenceDirection, flags, true));

        // start the pairs
        didOnePairEstablish = processStartNoPaths(sequenceDirection, pairsToStart, pairsToResync, pairsInTgtAvailable, flags, cmdTime, additionalMsgs);
        exit(this, METHOD, didOnePairEstablish);
        return didOnePairEstablish;
    }
	
	// administers the paths and collects any path errors as results
	private Collection<CmdResult> callAdminPaths(boolean sequenceDirection, CmdFlags flags, boolean reestablish) {
        final String METHOD = "callAdminPaths";
        ArrayList<CmdResult> results = new ArrayList();
        try {
            administerPath(sequenceDirection, flags, true);
        } catch(PathException pe) {
            Log.exception(this, METHOD, "adding PathException message to results.", pe);
            results.add(pe.getCmdResult());
        } catch(Exception hwe) {
            Log.exception(this, METHOD, hwe);
        }
        return results;
	}
	
	/**
	 * Resync pairs that return 0f12 are appended to pairsInTgtAvailable, so that collection must
	 * be modifiable. Target-available pairs are handled last so they include those moved pairs.
	 */
	private boolean processStartNoPaths(boolean sequenceDirection, 
            Collection<PairExtended> pairsToStart, 
            Collection<PairExtended> pairsToResync, 
            Collection<PairExtended> pairsInTgtAvailable, 
            CmdFlags flags,
            Date cmdTime, 
            Collection<CmdResult> additionalMsgs) 
                throws ControlException 
    {
		final String METHOD = "processStartNoPaths";
		entry(this, METHOD);
		
		boolean didOnePairEstablish = false;
		
		String strTime = RMUtil.getFormattedDate(cmdTime);
		
		/* keep track of established pairs for setting RPFC bit */
		ArrayList<PairExtended> establishedPairs = new ArrayList<PairExtended>(pairsToStart.size() + pairsToResync.size() + pairsInTgtAvailable.size());
		
		// start these pairs as appropriate - don't call copyCmd with empty collections
		if(!pairsToStart.isEmpty())
		{
			didOnePairEstablish = startNormalPairs(sequenceDirection, pairsToStart, strTime, flags);
			for (PairExtended pTemp : pairsToStart)
                if(pTemp.isNewMsgIDSuccess())
                    establishedPairs.add(pTemp);
		}
		
		if(!pairsToResync.isEmpty())
		{
            // Resync builds its hardware flags with 2. The new starts and the 0f11 full copy retry
            // use 1.
            PPRCFlags hwFlags = buildHWFlags(2, flags);
                
			copyCmd(sequenceDirection, pairsToResync, "DUPLEX", hwFlags, "IWNR2011I", RMUtil.getFormattedDate(cmdTime));
			// f11Pairs holds every 0f11 pair. f11termPairs is only the subset whose recorded
			// direction differs from sequenceDirection.
			ArrayList<PairExtended> f11Pairs = new ArrayList<PairExtended>(pairsToResync.size());//contains the pairs with 0f11 from the wrong direction AND same direction
			ArrayList<PairExtended> f11termPairs = new ArrayList<PairExtended>(pairsToResync.size());//contains ONLY the wrong direction pairs with 0f11
			for (PairExtended pTemp : pairsToResync) {
                if(pTemp.isNewMsgIDSuccess()) {
                	
					establishedPairs.add(pTemp);
					didOnePairEstablish = true;
					// do the inactive update
					pTemp.setNewIsShadowing(true);
					pTemp.setNewIsNew(false);
					pTemp.setNewState("Preparing");
					pTemp.setNewDirection(sequenceDirection);
				} else if(HW_ERR_0F11_CANNOT_RESYNC.equalsIgnoreCase(pTemp.getHWReturnCode())) {
					// then add to list for later processing
					f11Pairs.add(pTemp);
					if (pTemp.getDirection() != sequenceDirection){
						f11termPairs.add(pTemp);
					}
        		} else if(HW_ERR_0F12_PAIRS_NOT_SIMPLEX.equalsIgnoreCase(pTemp.getHWReturnCode())) {
					// then add to list for later processing
					pairsInTgtAvailable.add(pTemp);
				} // process the pairsToResync
			}   // for (PairExtended pTemp : pairsToResync)
			if (!f11Pairs.isEmpty()){//there are pairs that got 0x0f11
				Log.info(this, "processStartNoPaths", "There are pairs that got 0x0f11, going to issue full copy establish.");
				if (!f11termPairs.isEmpty()){
					Log.info(this, "processStartNoPaths", "First...there were pairs that have a different direction than the sequence direction...terminate them");
					// Every pair in f11termPairs has direction equal to !sequenceDirection, so
					// each one is terminated in its own current direction before the full copy.
					terminateBasic(!sequenceDirection, f11termPairs, "IWNR2013I", RMUtil.getFormattedDate(cmdTime), null);
				}
    			// The result is kept as "ignored". When it is true, pairs whose latest message is
    			// IWNR2011I are dropped from f11Pairs, and only the rest get the full copy
    			// establish. When it is false, every 0f11 pair goes on to the full copy.
    			boolean ignored = assimilatePairs(f11Pairs, sequenceDirection, cmdTime, flags, "IWNR2011I");
				//now in assimilatePairs we find out if the f11 pairs failed to assimilate, let's see if they did. reuse the list
				//but remove all pairs with message IWNR2011I as the most recent for that would mean the pair got resumed (again,manually)
				if (ignored)
				{
	           		Log.info(this, "processStartNoPaths", "Checking to see if the 0f11 pairs were resumed manually ...");
	           		// The list is copied, cleared and refilled, so f11Pairs is filtered in place
	           		// for the establish below.
	           		ArrayList<PairExtended> attemptedAssimilationPairs = new ArrayList<PairExtended>(f11Pairs.size());
	           		attemptedAssimilationPairs.addAll(f11Pairs); 
	           		f11Pairs.clear();
	           		for (PairExtended pair : attemptedAssimilationPairs){
	           			if ("IWNR2011I".equals(pair.getMostRecentMsgID()))
	           			{
	           				//this pair is running, do nothing
	           			}
	           			else
	           			{
	           				f11Pairs.add(pair);
	           			}
	           		}
	           		Log.info(this, "processStartNoPaths", "Now have "+f11Pairs.size()+" 0x0f11 pairs to handle.");
	           	}
				if (!f11Pairs.isEmpty()){
					Log.info(this, "processStart", "Issuing the establish with full copy...");
		            PPRCFlags hwFlagsFullCPY = buildHWFlags(1, flags);
					copyCmd(sequenceDirection, f11Pairs, "DUPLEX", hwFlagsFullCPY, "IWNR2011I", RMUtil.getFormattedDate(cmdTime));
					for (PairExtended pTemp : f11Pairs) {
						if(pTemp.isNewMsgIDSuccess()) {
							establishedPairs.add(pTemp);
							didOnePairEstablish = true;
							// do the inactive update
							pTemp.setNewIsShadowing(true);
							pTemp.setNewIsNew(false);
							pTemp.setNewState("Preparing");
							pTemp.setNewDirection(sequenceDirection);
						} 
					}   // for (PairExtended pTemp : f11Pairs)
				} // if (!f11Pairs.isEmpty())
			} // if (!f11Pairs.isEmpty())
		} // if(!pairsToResync.isEmpty())
		
		if(!pairsInTgtAvailable.isEmpty())
		{
			// didOnePairEstablish follows the method's return value, but establishedPairs is
			// filled from each pair's own success, including pairs moved here from resync.
			if(startTargetAvailablePairs(sequenceDirection, pairsInTgtAvailable, strTime, flags))
				didOnePairEstablish = true;
        for (PairExtended pTemp : pairsInTgtAvailable)
            if(pTemp.isNewMsgIDSuccess())
                establishedPairs.add(pTemp);
        }
        
      	// set RPFC bit for all the established pairs 
		PPRCSetCharacteristicsFlags rpfc = new PPRCSetCharacteristicsFlags();
		rpfc.addOption(10);
		// This is called even when establishedPairs is empty.
		setRPFCCharacteristicCmd(sequenceDirection, establishedPairs, strTime, rpfc);
		
		exit(this, METHOD, didOnePairEstablish);
		return didOnePairEstablish;
	}
	
	/**
	 * Uses the target box when the direction is false and the source box when it is true. Returns
	 * the first dot-separated token, so "X.Y" gives "X". A null name, or one with no token, is
	 * logged and gives "".
	 */
	private String getBoxTypeCommandWillBeIssuedTo(boolean sequenceDirection)
	{
		entry(this, "getBoxTypeCommandWillBeIssuedTo", "seqDir: " + sequenceDirection);
		String boxType = "";
		String boxName = null;
		if( !sequenceDirection )
		{
			boxName = targetBox;
		}
		else
		{
			boxName = sourceBox;
		}
		
		try
		{
			StringTokenizer st = new StringTokenizer(boxName, ".");
			boxType = st.nextToken();
		}
		catch(Exception e)
		{
			Log.exception(this, "exception", e);
		}
		exit(this, "getBoxTypeCommandWillBeIssuedTo", "boxType: " + boxType);
		
		return boxType;
	}
	
	private boolean startNormalPairs(boolean sequenceDirection, Collection<PairExtended> pairsToStart, String strTime, CmdFlags flags) 
            throws ControlException 
    {
        final String METHOD = "startNormalPairs";
        entry(this, METHOD);
        boolean didOnePairEstablish = false;
        boolean assimilatePairs = true;
        // With assimilation off, 0f12 pairs fall through to the logging branch and are neither
        // assimilated nor counted as established.
        if (flags.isOptionSet(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS)){
            assimilatePairs = false;
        }
        Log.info(this, METHOD, "assimilatePairs: " + assimilatePairs);
        // Pairs are split by copyset. If the copyset's pair in the named sequence is in the
        // Defined state, the pair gets the no copy flags. Otherwise it gets the full copy flags.
        if (flags.isOptionSet(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY)){
	        Log.info(this, METHOD, "SEQUENCE_X_DETERMINES_FULLCOPY flag is set.");
        	String sequenceToQuery = flags.getOptionParameter(ContinuousCmdOption.SEQUENCE_X_DETERMINES_FULLCOPY);
	        Log.info(this, METHOD, "Sequence "+ sequenceToQuery +" will determine full copy/no copy");
	        /* 
	         * first, get the Copysets for the pairs we're trying to start
	         */
	        String[] copysetIDs = getCopySetIDsFromPairs(pairsToStart);
	        PairExtended[] pExToStartArray = new PairExtended[pairsToStart.size()];
	        pExToStartArray = pairsToStart.toArray(pExToStartArray);
	        // now find the copysets whose pairs in the other sequence are in the defined state
	        Set<String> otherSeqDefCpSetIDs = Repository.pair.findCopysetIDsForPairsBySequenceAndState(sessionName, sequenceToQuery, copysetIDs, "Defined");
	        // at this point we have PairExtended[] pairs to start so we need to go through this collection and determine which pairs to issue no copy and full copy
        	Collection<PairExtended> no_copy_pairs = new ArrayList<PairExtended>(otherSeqDefCpSetIDs.size());
        	Collection<PairExtended> full_copy_pairs = new ArrayList<PairExtended>(pairsToStart.size());
        
	        for (int i=0; i < pExToStartArray.length ; i++) {
	            if (otherSeqDefCpSetIDs.contains(pExToStartArray[i].getCopysetID())) {
	                no_copy_pairs.add(pExToStartArray[i]);
	            } else {
	                full_copy_pairs.add(pExToStartArray[i]);
	            }
	        }
	       
	        if ( ! no_copy_pairs.isEmpty()){
		        Log.info(this, METHOD, "calling copyCmd for no_copy pairs");
            PPRCFlags hwFlags = buildHWFlags(1, flags);
	            if(hwFlags.hasOption(7)) {
	                hwFlags.removeOption(7);
	                hwFlags.addOption(6);
	            }
	            copyCmd(sequenceDirection, no_copy_pairs, "DUPLEX", hwFlags, "IWNR2011I", strTime);
	        }
	        if ( ! full_copy_pairs.isEmpty()){
		        Log.info(this, METHOD, "calling copyCmd for full_copy pairs");
            PPRCFlags hwFlags = buildHWFlags(1, flags);
            if (hwFlags.hasOption(47)) {
	                hwFlags.removeOption(47);
	            }
	            // Full copy pairs always end up with option 7 and without options 6 and 47,
	            // whatever the built flags held.
	            hwFlags.removeOption(6);
	            hwFlags.addOption(7);
	            copyCmd(sequenceDirection, full_copy_pairs, "DUPLEX", hwFlags, "IWNR2011I", strTime);
	        }
        } else{
            PPRCFlags hwFlags = buildHWFlags(1, flags);
        	// hardware without forced failover support cannot take these options, so fall back to a full copy
        	if(!hardwareSupportsForceFailover() && (hwFlags.hasOption(47) || 
        		hwFlags.hasOption(46) ||
				hwFlags.hasOption(45) ||
        		hwFlags.hasOption(44)))
        		{
        		    Log.info(this, METHOD, "box is 2105 and forced failback or IR option is set...remove and issue full copy instead");
        		        
        			if(hwFlags.hasOption(47))
                        hwFlags.removeOption(47);
        			if(hwFlags.hasOption(8))
    					hwFlags.removeOption(8);
        			if(hwFlags.hasOption(46))
    					hwFlags.removeOption(46);
            		hwFlags.addOption(7);
                // This changes the caller's flags object, not a copy. The later clones for the
                // 0f71 and not-failed-over retries inherit FORCE_TERM_F12_PAIRS, and so does the
                // caller.
                flags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
        		} // if hwFlags
    			else if(hwFlags.hasOption(47))
    			{
    			    // remove and add to avoid case where multiple options are allowed
    			    hwFlags.removeOption(47);
    			    hwFlags.removeOption(46);
   					hwFlags.removeOption(8);
    			    hwFlags.addOption(7);
    			}
        			    
	        // otherwise issue the default command as before
	        Log.info(this, METHOD, "calling default copyCmd");
	        copyCmd(sequenceDirection, pairsToStart, "DUPLEX", hwFlags, "IWNR2011I", strTime);
        }
        
        String associatedInactiveSequence = associatedInactiveSequence(sequenceDirection);
        
        // need to figure out if any of these pairs failed because they are already in an existing HW relationship
        ArrayList<PairExtended> pairsInExistingHWRel = new ArrayList<PairExtended>(pairsToStart.size());
        // keep track of the pairs that can not enable IR because the relationship isn't full duplex
        ArrayList<PairExtended> pairsWithoutIREnabled = new ArrayList<PairExtended>(pairsToStart.size());
        // all of the non-failing pairs get their inactive bit set (this will add them to active one)
        for (PairExtended pTemp : pairsToStart) {
            if(pTemp.isNewMsgIDSuccess()) {
                didOnePairEstablish = true;
                // do the inactive update
                pTemp.setNewIsShadowing(true);
                // A pair that is already Prepared keeps its state. Every other successful pair
                // becomes Preparing.
                if(!"Prepared".equals(pTemp.getState()))
                    pTemp.setNewState("Preparing");
                pTemp.setNewDirection(sequenceDirection);
                
                // mark the whole LUN as out of sync unless the pair was already preparing or prepared
                if ((!"Preparing".equals(pTemp.getState()))&&(!"Prepared".equals(pTemp.getState())) )
                {
                	PairLocal pl = Repository.pair.findPair(pTemp.getSourceID(), pTemp.getTargetID(), pTemp.getSessionName());
                	pl.addOutOfSyncCount(CapacityTools.getTracks(pl.getSourceSize()), System.currentTimeMillis());
                }
                                
                //check here for Multi-Target failover in non-failed overpairs
                turnOnCheckForMultiTargetFailoverForAssociatedPair(pTemp, associatedInactiveSequence);
                
            }//if
            else if((HW_ERR_0F12_PAIRS_NOT_SIMPLEX.equalsIgnoreCase(pTemp.getHWReturnCode()))&&(assimilatePairs)) // already in an existing relationship, resume it
            {
            	// add to a list so we can do the next step all at once
                pairsInExistingHWRel.add(pTemp);
            }
            else if(HW_ERR_0F71_PAIRS_NOT_IR_ENABLED.equalsIgnoreCase(pTemp.getHWReturnCode()))
            {
                // add to list so we can retry with no IR and full copy
                pairsWithoutIREnabled.add(pTemp);
            }
            else {
                Log.info(this, METHOD, "newMsgIDSuccess?: " + pTemp.isNewMsgIDSuccess() + " hwReturnCode: " + pTemp.getHWReturnCode());
            }
        }   // for (PairExtended pTemp : pairsToStart)
        
        if(!pairsWithoutIREnabled.isEmpty()) {
            Log.info(this, METHOD, "Some pairs received 0f71 so reestablish with full copy and no IR bit");
            // clone the flags
            CmdFlags noIRFlags = flags.clone();
            noIRFlags.removeCmdOption(ContinuousCmdOption.INCREMENTAL_RESYNC);
            noIRFlags.removeCmdOption(ContinuousCmdOption.RESYNC);
            noIRFlags.addCmdOption(ContinuousCmdOption.FULL_COPY);
            
            if(terminateAndRestartNormalPair(sequenceDirection, pairsWithoutIREnabled, noIRFlags, strTime))
                didOnePairEstablish = true;
        }
        
        // handle the pairs that are already in an existing hardware relationship
        if(!pairsInExistingHWRel.isEmpty())
        {
            debug(this, METHOD, "Some pairs are in existing relationships.");
            // we should issue a TERM for the pairs having IWNR2091E or IWNR2092W and then reestablish them.
            // the other pairs are assimilated.
            Collection<PairExtended> notFailedOverPairs = new ArrayList();
            
            for (PairExtended p : pairsInExistingHWRel) {
            	PairLocal pl = Repository.pair.findPair(p.getSourceID(), p.getTargetID(), p.getSessionName());
                CmdResult result = pl.getLastResult();
                String msgId = (result == null) ? "" : result.getMsgKey();
                // A missing last result gives an empty key and counts as neither message, so that
                // pair is assimilated.
                if ("IWNR2091E".equals(msgId) || "IWNR2092W".equals(msgId)) {
                    notFailedOverPairs.add(p);
                }
            }
            // terminate and restart the pairs marked with 'not failed over'
            if(!notFailedOverPairs.isEmpty()) {
                Log.info(this, METHOD, "Have " + notFailedOverPairs.size() + " pairs have the not failed over message");
                // modify the flags and call terminateAndRestartNormalPair
                CmdFlags forceFlags = flags.clone();
                forceFlags.addCmdOption(ContinuousCmdOption.FORCE_TERM_F12_PAIRS);
                // These pairs are removed from the assimilate list, so no pair is both restarted
                // and assimilated.
                pairsInExistingHWRel.removeAll(notFailedOverPairs);
                if(terminateAndRestartNormalPair(sequenceDirection, notFailedOverPairs, forceFlags, strTime))
                    didOnePairEstablish = true;
            }
            // now call assimilate for the remaining pairs
            if (!pairsInExistingHWRel.isEmpty() && assimilatePairs(pairsInExistingHWRel, sequenceDirection, RMUtil.parseFormattedDate(strTime), flags, "IWNR2011I")) {
                didOnePairEstablish = true;
            }
        }   // if(!pairsInExistingHWRel.isEmpty())
        
        return didOnePairEstablish;
    }
	private String associatedInactiveSequence(boolean direction) {
		final String METHOD = "associatedInactiveSequence";
        entry(this, METHOD);
        String associatedSequence = getStateMgr().getProposedInactiveSequence();
        
        exit(this, METHOD, associatedSequence);
		return associatedSequence;
	}
	
	/**
	 * Any exception while reading the rules counts as not multi-target.
	 */
	private boolean isMultiTargetSession()
    {
    	try
        {
    		return getStateMgr().isMultiTargetRules();
        }
        catch(Exception e)
        {
        	return false;
        }
    	
    }
	
	/**
	 * True only for IWNR2091E, IWNR2092W or IWNR2090E. A pair with no last result gives false.
	 */
	private boolean isMTPairPartlyFailedOver(PairExtended pair){
		CmdResult result = pair.getLastResult();
    	String msgId = (result == null) ? "" : result.getMsgKey();
    	if ("IWNR2091E".equals(msgId)||"IWNR2092W".equals(msgId)||"IWNR2090E".equals(msgId) )
    	{
    		return true;
    	}
		return false;
	}
	
	/**
	 * Returns true when the TERM_ONLY_NON_FAILED_OVER_MT_PAIRS option is set.
	 * @param flags
	 * @return
	 */
	private boolean shouldTerminateMTNonFailedOverPairs(CmdFlags flags)
    {
    	if (flags.isOptionSet(ContinuousCmdOption.TERM_ONLY_NON_FAILED_OVER_MT_PAIRS))
    	{
    		return true;
    	}
    	
    	return false;
    	
    }
	
    /**
     * This method will look at the associated pair to see if we need to figure out if a multi-target failover has happened
     * @param pair
     * @param associatedInactiveSequence
     */
    private void turnOnCheckForMultiTargetFailoverForAssociatedPair(PairLocal pair, String associatedInactiveSequence)
    {
    	final String METHOD = "turnOnCheckForMultiTargetFailoverAssociatedPair";
    	boolean debug = false;
        if(!isMultiTargetSession())
        {
        	return;
        }
        
        PairLocal associatedPair = findAssociatedPair(pair, associatedInactiveSequence);
        if(associatedPair != null)
        {
        	associatedPair.setCheckForMultiTargetFailover(true);
        }
    }

	/**
	 * Assimilates all pairs of this driver with their current hardware state.
	 */
	public CmdResult[] assimilatePairs(CmdFlags flags, String timestamp)
			throws ControlException
	{
		entry(this, "assimilatePairs(CmdFlags, timestamp)");

		// Common data shared by this method and called methods
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);

		boolean sequenceDirection = getSequenceDirection();

		// Get all pairs
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(
				driverName, sessionName, sequenceName);
		Collection<PairExtended> allPairs = new ArrayList<PairExtended>(pairs
				.size());

		for (PairLocal pLocal : pairs)
		{
			PairExtended pair = new PairExtended(pLocal);

			// If executing start with NSU, don't include suspended or
			// TAs
			if (flags.isOptionSet(ContinuousCmdOption.NOT_SUSPENDED_PAIRS))
			{
				// This compares the repository state, not the hardware state. Pairs skipped here
				// get no path setup, query or write-back.
				if ("Suspended".equals(pair.getState())
						|| "Target Available".equals(pair.getState()))
				{
					Log.info(this, "assimilatePairs", "pair with source "
							+ pair.getSourceID() + " and target "
							+ pair.getTargetID()
							+ " is Suspended or TA so will not assimilate it");

					continue;
				}
			}

			allPairs.add(pair);
		}

		// With no pairs left, nothing is sent to hardware or written back.
		if (allPairs.size() > 0)
		{
			// Set PPRC paths
			administerPath(flags, timestamp);

			// The outcome of the assimilation is not used; this command always returns an empty
			// result array.
			assimilatePairs(allPairs, sequenceDirection, cmdTime, flags,
					"IWNR2011I");

			// Update all the pairs with its context back to repository
			updatePairsInDB(allPairs);
		}

		exit(this, "assimilatePairs(CmdFlags, timestamp)");

		// no results are returned
		return new CmdResult[0];
	}

	/**
	 * Creates or updates pairs with HW State
	 * 
	 * @param pairsInExistingHWRel
	 *            pairs to assimilate
	 * @param sequenceDirection
	 *            direction of the pairs
	 * @param cmdTime
	 *            time of the command
	 * @param flags
	 *            command flags
	 * @param successMsg
	 *            message ID set on pairs that are assumed
	 * @return true if at least one pair is established
	 */
	private boolean assimilatePairs(
			Collection<PairExtended> pairsInExistingHWRel,
			boolean sequenceDirection, Date cmdTime, CmdFlags flags,
			String successMsg)
	{
		final String METHOD = "assimilatePairs";
		entry(this, METHOD);

		// did we get one established?
		boolean didOnePairEstablish = false;

		// construct TimeStamp for calling proper commands
		String strTime = RMUtil.getFormattedDate(cmdTime);

		// OK, we have a List of Pair objects representing persistent state.
		// Now we need to hardware query each pair (or the whole thing) to
		// get the status.
		Hashtable<PairExtended, Relationship> queryResults = hwQueryPairs(true,
				sequenceDirection, pairsInExistingHWRel, true);

		// The second query goes to the source side in reverse direction, which reads the target
		// volume as a primary. It also serves as the secondary state for the suspended handling
		// below.
		Hashtable<PairExtended, Relationship> queryTargetResults = hwQueryPairs(
				true, !sequenceDirection, pairsInExistingHWRel, true);

		// identify pairs by state..
		boolean forceTerminatePairs = false;

		if (flags.isOptionSet(ContinuousCmdOption.FORCE_TERM_F12_PAIRS))
		{
			Log.info(this, METHOD,
					"Force terminate pairs flag was passed in...terminate the pairs if we can not assimilate them");
			forceTerminatePairs = true;
		}
		ArrayList<PairExtended> pairstoForceTerm = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		ArrayList<PairExtended> pairstoTurnOnIR = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		/*
		 * Pairs that are in sync on the source but suspended at the target
		 * (failed over there) while still active at the source need to be
		 * stopped at the source
		 */
		ArrayList<PairExtended> pairstoStop = new ArrayList<PairExtended>(
				pairsInExistingHWRel.size());

		ArrayList<PairExtended> suspendedPairs = new ArrayList<PairExtended>();

		for (PairExtended pEx : pairsInExistingHWRel)
		{
			Relationship rel = queryResults.get(pEx);
			Relationship tgtrel = queryTargetResults.get(pEx);

			// A pair missing from either query is skipped outright, even when force terminate is
			// set.
			if ((rel == null) || (tgtrel == null))
			{
				Log.warning(this, "assimilatePairs",
						"Srcrel or tgtrel is null.  No results for this pair "
								+ pEx.getSourceID());
				continue;
			}

			String hwPairState = rel.getPairState();

			// A pair that is Defined at the source cannot be assumed. It is terminated and
			// restarted only when force terminate is set.
			if (hwPairState.equals("Defined"))
			{
				if (forceTerminatePairs == true)
				{
					pairstoForceTerm.add(pEx);
					continue;
				}
				else
				{
					Log
							.info(
									this,
									"assimilatePairs",
									"Cannot assume this pair because it must be in a different relationship. "
											+ pEx.getSourceID());

					// keep going with the remaining pairs
					continue;
				}
			}
			/*
			 * For pairs that report a state of "SUSPENDED" in hardware, they
			 * could either be in a failed over state, they could be in a state
			 * that can be resumed, or they could require out of sync tracks to
			 * be recovered. For now, move them into a common collection and
			 * delegate common, complex suspended handling between this and the
			 * SU assume
			 */
			else if (hwPairState.equals("SUSPENDED"))
			{
				Log
						.info(this, "assimilatePairs",
								"Pair is suspended, will attempt to assimilate suspended pair. "
										+ pEx.getSourceID());

				suspendedPairs.add(pEx);

				// Update the count of out-of-sync tracks for use in update
				PairLocal pl = Repository.pair.findPair(pEx.getSourceID(),
						pEx.getTargetID(), pEx.getSessionName());
				// The count is stamped with the current clock time, not with cmdTime.
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System
						.currentTimeMillis());
				continue;
			}

			/*
			 * This indicates that the pair is in a preparing/prepared state at
			 * the source, but is suspended at the target. Need to stop the
			 * pairs at the source
			 */
			else if ((hwPairState.equals("DUPLEX") || hwPairState
					.equals("SYNCHRONIZING"))
					&& "SUSPENDED".equals(tgtrel.getPairState()))
			{

				Log
						.info(this, "assimilatePairs",
								"Pair is preparing/prepared at the source but suspended at the target as as source...must be failed over at the target");
				// This check must stay ahead of the plain DUPLEX/SYNCHRONIZING branch. Otherwise a
				// pair failed over at the target would be assumed as Prepared or Preparing.
				pairstoStop.add(pEx);
				continue;
			}

			else if (hwPairState.equals("DUPLEX")
					|| hwPairState.equals("SYNCHRONIZING"))
			{
				didOnePairEstablish = true;

				// Update the count of out-of-sync tracks for use in update
				PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx
						.getTargetID(), pEx.getSessionName());
				pl.addOutOfSyncCount(rel.getNumberOutOfSync(), System
						.currentTimeMillis());

				if (flags
						.isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT))
				{

					// These pairs are collected now, but the reestablish with incremental resync
					// runs only after the suspended handling.
					pairstoTurnOnIR.add(pEx);
				}

				if (hwPairState.equals("DUPLEX"))
				{
					Log.info(this, "assimilatePairs",
							"This pair is being assumed as Prepared. "
									+ pEx.getSourceID());

					// DUPLEX is assumed as Prepared, which means consistent with no pending state.
					pEx.setNewState("Prepared");
					pEx.setNewPendingState("");
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsConsistent(true);
                    pEx.setNewIsShadowing(true);
                    pEx.setNewIsNew(false);
                    pEx.setNewMsgID(successMsg, cmdTime);
				}
				else
				{
					Log.info(this, "assimilatePairs",
							"This pair is being assumed as Preparing. "
									+ pEx.getSourceID());

					// SYNCHRONIZING is assumed as Preparing, which means not yet consistent, with
					// DUPLEX as the pending state.
					pEx.setNewState("Preparing");
					pEx.setNewPendingState("DUPLEX");
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(true);
                    pEx.setNewIsNew(false);
                    pEx.setNewMsgID(successMsg, cmdTime);
				}
			}

			else if (forceTerminatePairs == true)
			{
				// Any state other than Defined, SUSPENDED, DUPLEX or SYNCHRONIZING is terminated
				// and restarted only under force terminate.
				pairstoForceTerm.add(pEx);

			}

			else
			{
				Log.info(this, "assumePairs",
						"Cannot assume this pair because its not SYNC or DUP. "
								+ pEx.getSourceID());
			}
		}

		if (!pairstoStop.isEmpty())
		{
			Log
					.info(this, METHOD,
							"stop pairs that may be failed over at tgt but still active at source");
			try
			{
				// The stop uses no command options instead of the caller's flags. Only pairs the
				// stop reports as successful move on to the suspended handling; on an exception
				// none of them do.
				stop(pairstoStop, ContinuousCmdOption
						.getCmdFlagsWithNoOptions(), strTime);
				for (PairExtended pEx : pairstoStop)
				{
					if (pEx.isNewMsgIDSuccess())
					{
						suspendedPairs.add(pEx);
					}
				}
			}
			catch (ControlException e)
			{
				// There was an error attempting to stop the pair
				Log.exception(this, METHOD, e);
			}

		}

		// This must run after the stop so that the stopped pairs are included. queryTargetResults
		// is passed as the secondary state, so the four-argument overload's own target query is
		// not issued.
		ESSSuspendedPairAssimilationResult eSSSuspendedPairAssimilationResult = assumeSuspendedPairs(
				suspendedPairs, sequenceDirection, flags, cmdTime,
				queryTargetResults);
		didOnePairEstablish |= eSSSuspendedPairAssimilationResult
				.didOnePairEstablish();
		pairstoTurnOnIR.addAll(eSSSuspendedPairAssimilationResult
				.getPairsForIncrementalResync());
		// Pairs the suspended handling marks for termination are taken only when force terminate
		// is set.
		if (forceTerminatePairs)
		{
			pairstoForceTerm.addAll(eSSSuspendedPairAssimilationResult
					.getPairsToForceTerminate());
		}
		if (!pairstoTurnOnIR.isEmpty())
		{
			Log
					.info(this, "assimilatePairs",
							"some pairs are getting assimilated but the IR bit is set...so we'll reestablish with IR to be safe");

			try
			{
				// build the hardware flags for the reestablish and drop
				// option 7 from them
				PPRCFlags hwFlags = buildHWFlags(1,
						flags);

				// Option 7 is dropped from the reestablish flags. A failure of the reestablish is
				// logged and does not prevent the force terminate step.
				if (hwFlags.hasOption(7))
				{
					hwFlags.removeOption(7);
				}

				copyCmd(sequenceDirection, pairstoTurnOnIR, "DUPLEX", hwFlags,
						"IWNR2011I", strTime);
			}
			catch (ControlException e)
			{
				Log.exception(this, "exception", e);
			}
		}
		// Force terminate runs last, after the reestablish, and its result does not change the
		// return value.
		if (!pairstoForceTerm.isEmpty())
		{
			Log
					.info(this, METHOD,
							"there are pairs to force terminate because assimilation failed and force terminate option was set");
			terminateAndRestartNormalPair(sequenceDirection,
					pairstoForceTerm, flags, strTime);

		}
		exit(this, METHOD, Boolean.valueOf(didOnePairEstablish));

		// This is true if a DUPLEX or SYNCHRONIZING pair was assumed or the suspended handling
		// established one. Stopped pairs and force-terminated restarts do not count.
		return didOnePairEstablish;
	}

	/**
	 * 
	 * Attempts to terminate the selected pairs and then restarts copy. Sets the
	 * flags to avoid assimilate and calls terminateBasic
	 * 
	 * 
	 * @param sequenceDirection
	 *            direction of the pairs
	 * @param pairs
	 * @param flags
	 * @param timestamp
	 * @return true if at least one pair is established
	 */
	private boolean terminateAndRestartNormalPair(boolean sequenceDirection,
			Collection<PairExtended> pairs, CmdFlags flags, String timestamp)
	{

		final String METHOD = "terminateAndRestartNormalPair";
		entry(this, METHOD);
		boolean didAtLeastOnEstablish=false;
		// Try to terminate and then restart the pair
		try
		{
			// Both directions are terminated, reverse first. An exception in either terminate
			// skips the rest, and false is returned.
			terminateBasic(!sequenceDirection, pairs, "IWNR2013I", timestamp,
					new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));

			terminateBasic(sequenceDirection, pairs, "IWNR2013I", timestamp,
					new CmdFlags(new CmdFlagOption[]{ContinuousCmdOption.TERM_DEFINED_PAIRS}));

			trace(this, METHOD, "now try to restart the pairs again");

			// need to prevent assimilate step during start
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);

			didAtLeastOnEstablish = startNormalPairs(sequenceDirection,
					pairs, timestamp, flags);

		}
		catch (ControlException e)
		{
			Log.exception(this, METHOD, e);

		}
		exit(this, METHOD, Boolean.valueOf(didAtLeastOnEstablish));
		return didAtLeastOnEstablish;
	}

	protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(
			Collection<PairExtended> suspendedPairs, boolean sequenceDirection,
			CmdFlags flags, Date cmdTime)
	{
		final String METHOD = "assumeSuspendedPairs(doTgtquery)";
		entry(this, METHOD);
		// Empty input returns an empty result without a hardware query.
		if (suspendedPairs.isEmpty())
		{

			exit(this, METHOD, "No suspended pairs");
			return new ESSSuspendedPairAssimilationResult();

		}
		// This queries the target LSS in sequence direction without expecting the pairs to be
		// defined.
		Map<PairExtended, Relationship> secondaryState = hwQueryPairs(
				false, sequenceDirection, suspendedPairs);
		return assumeSuspendedPairs(suspendedPairs, sequenceDirection, flags,
				cmdTime, secondaryState);
	}

	/**
	 * Assumes pairs that report Suspended from hardware query.
	 * 
	 * @param suspendedPairs
	 *            Pairs that are reporting Suspended out of hardware query.
	 * @param sequenceDirection
	 *            TRUE if pairs are in the same direction of the incoming role,
	 *            or local is primary when role is PROCESSING or FALSE if the
	 *            pairs are in reverse direction
	 * @param flags
	 *            command flags
	 * @param cmdTime
	 *            time of the command
	 * @param secondaryState
	 *            query results of the pairs at the secondary
	 * @return the result of the assimilation
	 */
	protected ESSSuspendedPairAssimilationResult assumeSuspendedPairs(
			Collection<PairExtended> suspendedPairs, boolean sequenceDirection,
			CmdFlags flags, Date cmdTime, Map<PairExtended, Relationship> secondaryState)
	{
		final String METHOD = "assumeSuspendedPairs";
		entry(this, METHOD);
		
		ESSSuspendedPairAssimilationResult result = new ESSSuspendedPairAssimilationResult();
		
		
		if (suspendedPairs.isEmpty())
		{

			exit(this, METHOD, "No suspended pairs");
			return result;

		}

        /*
		 * Separate the pairs that need to be checked for a failover (no
		 * secondary Relationship or a suspended secondary) from the ones that
		 * are in a normal Suspended state.
		 */
		ArrayList<PairExtended> checkFailedoverPairs = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToResume = new ArrayList<PairExtended>();
		ArrayList<PairExtended> pairsToFailback = new ArrayList<PairExtended>();


		for (PairExtended pEx : suspendedPairs)
		{
			// Every value in secondaryState must be an ESSContinuousRelationship, or the cast
			// fails.
			ESSContinuousRelationship rel = (ESSContinuousRelationship) secondaryState
					.get(pEx);

			/*
			 * For pairs that are not in expected states, they get put into
			 * another collection for further interrogation
			 */

			if (rel == null)
			{
				trace(this, METHOD, "Adding " + pEx.getSourceID()
						+ " to check failed over pairs list.");
				checkFailedoverPairs.add(pEx);
			}
			else
			{
				String secondaryHwState = rel.getPairState();
				// A missing secondary result or a suspended secondary points to a failover at the
				// target, so these pairs go to a second query.
				if ("SUSPENDED".equals(secondaryHwState))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " has a secondary state of suspended. Adding to failed over list");
					checkFailedoverPairs.add(pEx);
				}
				else
				{

					trace(this, METHOD,
							"Will attempt to assume this pair as SUSPENDED. "
									+ pEx.getSourceID());

					// Any other secondary state is assumed Suspended and queued for
					// resynchronisation.
					pEx.setNewState("Suspended");
					pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsNew(false);
                    pairsToResume.add(pEx);
					
				}
			}
		}

		// Query the secondaries as primaries in reverse direction; those not
		// in Defined state are assumed as failed over
		if (!checkFailedoverPairs.isEmpty())
		{
			// The secondaries are queried as primaries in reverse direction.
			Map<PairExtended, Relationship> secondariesPrimaryState = hwQueryPairs(
					true, !sequenceDirection, checkFailedoverPairs);
			for (PairExtended pEx : checkFailedoverPairs)
			{
				ESSContinuousRelationship rel = (ESSContinuousRelationship) secondariesPrimaryState
						.get(pEx);
				// Only a non-null result that is not Defined leads to Target Available. No result
				// at all falls to the warning branch, and the pair is left unchanged.
				if ((rel != null)
						&& ((rel == null) || !"Defined".equals(rel
								.getPairState())))
				{

					trace(this, METHOD,
							"Will attempt to assume this pair as TARGET_AVAILABLE. "
									+ pEx.getSourceID());

					pEx.setNewState("Target Available");
					pEx.setNewPendingState("");
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsConsistent(false);
                    pEx.setNewDirection(sequenceDirection);
                    pEx.setNewIsNew(false);
                    pairsToFailback.add(pEx);             
					
				}
				else
				{
					Log
							.warning(
									this,
									METHOD,
									"Cannot assume this pair because the source is SUSPENDED but the secondary is DEFINED. "
											+ pEx.getSourceID());
				}

			}
		}
		Log.info(this, METHOD, "Going to attempt to resynchronize " + pairsToResume.size()
				+ " pairs and failback " + pairsToFailback.size() + " pairs");			

		try
		{	
			// we already queried so do not do again
			flags.addCmdOption(ContinuousCmdOption.DO_NOT_ASSIMILATE_PAIRS);
			// The first and last lists are empty, so only the resume and failback lists carry
			// pairs.
			boolean didOnePairEstablish = processStartNoPaths(sequenceDirection, Collections.<PairExtended>emptyList(),pairsToResume,pairsToFailback,flags,cmdTime,new ArrayList<CmdResult>());
			result.setOnePairEstablished(didOnePairEstablish);
			// Pairs are marked for incremental resync only when at least one pair established and
			// the option is set. Even then, only pairs whose new message ID reports success are
			// marked.
			if (didOnePairEstablish && flags
                    .isOptionSet(ContinuousCmdOption.INCREMENTAL_RESYNC_INIT))
            {
				ArrayList<PairExtended> allSuspendedModifiedPairs = new ArrayList<PairExtended>();
				allSuspendedModifiedPairs.addAll(pairsToResume);
				allSuspendedModifiedPairs.addAll(pairsToFailback);
						
				for (PairExtended pEx : allSuspendedModifiedPairs)
				{
					if (pEx.isNewMsgIDSuccess())
					{
						result.markForIncrementalResync(pEx);
					}
				}		
			

            }
		}
		catch (ControlException controlEx)
		{
			// A failure of the start is only logged. The result is returned with whatever was set
			// before the failure.
			Log.exception(this, METHOD, controlEx);


		}			
		
		
		exit(this, METHOD);
		return result;

	}

	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			boolean direction, Collection<P> pairs)
	{
		// The query is issued to the source LSS.
		return hwQueryPairs(true, direction, pairs);
	}

	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			final boolean issueToSource, final boolean direction,
			final Collection<P> pairs)
	{
		// The pairs are treated as not expected to be defined.
		return hwQueryPairs(issueToSource, direction, pairs, false);
	}

	/**
	 * Does a query to get relationship information on all the given pairs.
	 * 
	 * @param issueToSource
	 *            TRUE if issuing to source LSS or FALSE to target LSS
	 * @param direction
	 *            TRUE if pairs are in the same direction of the incoming role,
	 *            or local is primary when role is PROCESSING or FALSE if the
	 *            pairs are in reverse direction
	 * @param pairs
	 *            collection that should contain pairs that are expected to be
	 *            in a continuous relationship
	 * @param expectedToBeDefined
	 *            TRUE if the pairs are expected to be defined in hardware
	 * @return the relationships found, keyed by pair
	 */
	public <P extends PairLocal> Hashtable<P, Relationship> hwQueryPairs(
			final boolean issueToSource, final boolean direction,
			final Collection<P> pairs, boolean expectedToBeDefined)
	{
		final String METHOD = "hwQueryPairs";

		// Callers look pairs up in this table and treat a missing entry as no hardware result.
		final Hashtable<P, Relationship> resultTable = new Hashtable<P, Relationship>(
				pairs.size());

		/*
		 * Hash Key is MDM element IDs from the two pre-calculated enterprise
		 * element IDs.
		 * 
		 * Hash Value is the pair
		 */

		final Hashtable<String, P> pairTable = new Hashtable<String, P>();

		String sBox;
		int sLSS;
		int sSSID;
		String tBox;
		int tLSS;
		int tSSID;

		// With direction false the roles swap. The target box, LSS and SSID are treated as the
		// primary side, so the pairs are queried in reverse.
		if (direction)
		{
			// information for source
			sBox = sourceBox;
			sLSS = sourceLSS;
			sSSID = sourceSSID;

			// information for target
			tBox = targetBox;
			tLSS = targetLSS;
			tSSID = targetSSID;
		}
		else
		{
			// information for source
			sBox = targetBox;
			sLSS = targetLSS;
			sSSID = targetSSID;

			// information for target
			tBox = sourceBox;
			tLSS = sourceLSS;
			tSSID = sourceSSID;
		}

		int increment = 0;

		int[] srcCCAs = new int[pairs.size()];
		int[] tgtCCAs = new int[pairs.size()];

		ESSVolumeIdentification srcVolIdents[] = new ESSVolumeIdentification[pairs
				.size()];
		ESSVolumeIdentification tgtVolIdents[] = new ESSVolumeIdentification[pairs
				.size()];

		for (P p : pairs)
		{
			String sID;
			String tID;

			if (direction)
			{
				sID = p.getSourceID();
				tID = p.getTargetID();
			}
			else
			{
				sID = p.getTargetID();
				tID = p.getSourceID();
			}

			try
			{
				int srcCCA = new ESSVolumeIdentification(sID).getVolumeID();
				int tgtCCA = new ESSVolumeIdentification(tID).getVolumeID();

				srcCCAs[increment] = srcCCA;
				tgtCCAs[increment] = tgtCCA;

				srcVolIdents[increment] = new ESSVolumeIdentification(sBox,
						sLSS, srcCCA);

				tgtVolIdents[increment] = new ESSVolumeIdentification(tBox,
						tLSS, tgtCCA);

				String mdmIDsource = ESSVolumeIdentification
						.buildElementIDFromKey(sID);
				String mdmIDtarget = ESSVolumeIdentification
						.buildElementIDFromKey(tID);

				// The key is the source element ID followed by the target element ID in query
				// orientation, so with direction false it starts with the pair's target. A
				// duplicate key keeps the last pair.
				pairTable.put(mdmIDsource + mdmIDtarget, p);

				increment++;
			}
			catch (VolumeBuildException vbe)
			{
				// A pair whose IDs cannot be parsed gets no key, and its array slot is reused by
				// the next pair, so it never appears in the returned table.
				Log.exception(this, METHOD, vbe.getMessage(), vbe);
			}
		}

		ESSManager essHardwareProxy = (ESSManager) hwGetProxy();

		RelationshipResult relationshipResult = null;

		// The target-side query takes plain CCA arrays with SSIDs, and the source-side query takes
		// full volume identifications. Both pass the inverse of expectedToBeDefined.
		if (!issueToSource)
		{
			relationshipResult = essHardwareProxy.queryPPRCRelationships(
					issueToSource, sBox, sLSS, sSSID, srcCCAs, tBox, tLSS,
					tSSID, tgtCCAs, !expectedToBeDefined);
		}
		else
		{
			trace(this, METHOD, "Query using ESSVolumeIdent arrays");
			relationshipResult = essHardwareProxy.queryPPRCRelationships(sBox,
					srcVolIdents, tgtVolIdents, !expectedToBeDefined);
		}

		if ((relationshipResult == null)
				|| (relationshipResult.getTheRelationships() == null)
				|| (relationshipResult.getTheRelationships().length == 0))
		{
			trace(this, METHOD, "Results from HW query was null or contained nothing.");
		}
		else
		{
			// Match the returned relationships to the pairs by their source
			// and target element IDs.

			Relationship[] relationships = relationshipResult
					.getTheRelationships();
			RelationshipResult[] relResults = relationshipResult
					.getTheResults();

			// just check that the relationships and pairTable are equal
			// also check that the passed in result type for the particular
			// relationship is indeed successful

			if (relationships.length != pairTable.size())
			{
				trace(this, METHOD,
						"size of relationship and pairTable is not equal.");
			}

			StringBuilder queryTrace = new StringBuilder();
			queryTrace.append("Results of query:" + NEWLINE);

			for (int i = 0; i < relationships.length; i++)
			{
				// Null entries are only logged. Hashtable rejects null values, so they could not
				// be stored anyway.
				if (relationships[i] == null)
				{
					queryTrace.append(i + ": null at relationships[i]"
							+ NEWLINE);
				}
				else
				{
					String sourceID = relationships[i].getSource().toString();
					String targetID = relationships[i].getTarget().toString();

					queryTrace.append(i + ": " + relationships[i].toString() + NEWLINE);

					// skip relationships whose query result was not successful
					if ((relResults != null)
							&& (relResults[i] != null)
							&& (relResults[i].getResultType() != CmdResult.INFO))
					{
						queryTrace.append("\t"
								+ sourceID
								+ "got a "
								+ relResults[i].toString()
								+ " when querying the hardware. Not going to use the information.");
					}
					else
					{
						// A relationship is matched only when its source and target strings,
						// joined, equal the element-ID key built for a pair; a relationship whose
						// strings differ leaves its pair out of the result.
						P pEx = pairTable.get(sourceID + targetID);
						if (pEx != null)
						{
							resultTable.put(pEx, relationships[i]);
						}
					}
				}
			}
			trace(this, "hwQueryPairs", queryTrace.toString());
		}


		return resultTable;
	}


	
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
				if (HW_ERR_0FC3_FAILBACK_FAILED_PAIR_NOT_SUS.equalsIgnoreCase(pEx.getHWReturnCode()) 
						|| HW_ERR_0F58_FAILBACK_FAILED_PAIR_SUS.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					stopPairs.add(pEx);
					// Removing through the iterator also removes the pair from the caller's
					// collection. The 0fc3 and 0f58 pairs therefore drop out of the success count
					// below and out of any later use of that collection. The 0fc2 pairs stay in it
					// while also being terminated.
					pairsInTgtAvailIterator.remove();
				}
				//fc2 - volume pairs are in an invalid pair status
				else if (HW_ERR_0FC2_NOT_IN_FAILBACK_MODE.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " failed due to fc2. Need to terminate and full copy");
					stopPairs.add(pEx);
				}
				else if (HW_ERR_0F52_PATH_ERROR.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a f52 error...do not try to establish regularly");
				}
				else if (HW_ERR_0F13_SECONDAY_VOLUME_RESERVED.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f13 error...do not try to establish regularly");
				}				
				else if (HW_ERR_0F60_SEC_VOL_ONLINE.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID() + " pair failed failback with a 0f60 error...do not try to establish regularly");
				}
				//100 - Disconnected
				else if (HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Disconnected...do not try to establish regularly");
				}
				//101 - disconnected after command was sent
				else if (HW_ERR_CMD_RETURN_CODE_NOT_CONNECTED_AFTER_CMD_SENT.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Disconnected after command sent...do not try to establish regularly");
				}
				//130 - Timeout
				else if (HW_ERR_CMD_RETURN_CODE_TIMEOUT.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of Timeout...do not try to establish regularly");
				}
				//131 - ESS/DS timeout
				else if (HW_ERR_CMD_RETURN_CODE_ESS_TIMEOUT.equalsIgnoreCase(pEx.getHWReturnCode()))
				{
					trace(this, METHOD, pEx.getSourceID()
							+ " pair failed failback with Command Return Code of ESS/DS Timeout...do not try to establish regularly");
				}
				//Check for hex code 00000f01
				else if (HW_ERR_0F01_LACK_OF_RESOURCES.equalsIgnoreCase(pEx.getHWReturnCode())) 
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
			else if (HW_ERR_0F52_PATH_ERROR.equals(pEx.getHWReturnCode()))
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
		if (hwResult.getResultType() != CmdResult.INFO) {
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
				frozenState = FROZEN_DIR_TRUE;
			} else {
				frozenState = FROZEN_DIR_FALSE;
			}
			// a pair the box has none of (Defined: not started, or ended by a start) stays Defined
			Collection<PairLocal> defined = new ArrayList<PairLocal>();
			for (PairLocal pair : Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName)) {
				if ("Defined".equals(pair.getState())) {
					defined.add(pair);
				}
			}
			Repository.pair.updateAllPairsInDriverAfterCmd(sessionName, driverName,
					"Suspended", "", "IWNR2014I", new String[] {}, cmdTime, sequenceName);
			for (PairLocal pair : defined) {
				Repository.pair.updatePairState(pair, "Defined");
			}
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
		if ( frozenState > NOT_FROZEN ) {
			Log.info(this, method, "The session is in a frozen state so issue the thaw");
			if (frozenState == FROZEN_DIR_TRUE ) {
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
		if (hwResult.getResultType() != CmdResult.INFO) {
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
			frozenState=NOT_FROZEN;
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
		boolean supported = oneBoxType.equals(DS8000) && twoBoxType.equals(DS8000);
		trace(this, "hardwareSupports", "does hw support force failover: " + supported);
		return supported;
	}

	private boolean doesPairHave6k800InTheCopyset(PairExtended pair) {
		Collection<PointLocal> pointCollection = SessionDBCmdHandler.findPointsByCopyset(pair.getCopysetID(),
				sessionName);
		for (PointLocal point : pointCollection) {
			if (point.getPointID().indexOf(DS8000) == -1) {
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
				if (HW_ERR_0FC1_FAILOVER_ISSUED_BUT_SECONDARY_NOT_DUP.equalsIgnoreCase(pair.getHWReturnCode())) {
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
			if (HW_ERR_0FC1_FAILOVER_ISSUED_BUT_SECONDARY_NOT_DUP.equalsIgnoreCase(pEx.getHWReturnCode()) ||
				HW_ERR_0FBF_PAIR_ALREADY_FAILED_OVER.equalsIgnoreCase(pEx.getHWReturnCode()) ||
			    HW_ERR_0FC0_FAILOVER_VOLUME_NOT_CORRECT.equalsIgnoreCase(pEx.getHWReturnCode())) {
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
			Relationship rel = relationships.get(pEx);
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


    /**
     * Establishes the paths for this driver.
     *
     * The paths are established in the sequence direction, or in the reverse
     * direction when ESTABLISH_REVERSE_PATHS is set. When PATHS_WITH_CG is not
     * set, PATHS_NO_CG is added to the flags. Path establishment is skipped
     * when ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH is set and the configuration
     * allows the bypass. Errors are logged, not returned.
     *
     * @param flags the command options
     * @param timestamp not used
     * @return an empty array
     */
    public CmdResult[] administerPath(CmdFlags flags, String timestamp) {
        String METHOD = "administerPath";
        entry(this, METHOD, "entering externalized path creation code");
        try {
            boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
            /*
             * The bypass needs both the ContinuousCmdOption.ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH
             * option and the "csm.server.bypass_remote_path_establish" configuration setting.
             */
            boolean skipPathEstablish = false;
            if ((flags.isOptionSet(ContinuousCmdOption.ALLOW_BYPASS_OF_REMOTE_PATH_ESTABLISH)) && (CSMConfiguration.get("csm.server.bypass_remote_path_establish", false))) {
                trace(this, METHOD, "bypass or remote path establish is set...not going to do the path establish");
                skipPathEstablish = true;
            }
            if (!skipPathEstablish) {
                // Reverse paths flip whichever direction the sequence holds, so a reverse sequence
                // with this option builds forward paths.
                if (flags.isOptionSet(ContinuousCmdOption.ESTABLISH_REVERSE_PATHS)) {
                    if (sequenceDirection) {
                        sequenceDirection = false;
                    } else {
                        sequenceDirection = true;
                    }
                }
                // This adds PATHS_NO_CG to the caller's flags object, so the option stays set if
                // those flags are reused.
                if (!flags.isOptionSet(ContinuousCmdOption.PATHS_WITH_CG)) {
                    trace(this, METHOD, "this is path establish outside of the pair establish...set cg no to on to force check whether it's needed");
                    flags.addCmdOption(ContinuousCmdOption.PATHS_NO_CG);
                }
                administerPath(sequenceDirection, flags, true);
            }
        } catch (Exception e) {
            Log.exception(this, "exception", e);
        }
        exit(this, METHOD, "exiting externalized path creation code");
        return new CmdResult[0];
    }

    /**
     * Removes both the CG-on and CG-off path messages for this driver so that a new path establish
     * starts without stale ones. The "csm.server.enable.cg.path.msgs" setting (default true) turns
     * this off, and failures are only logged.
     */
    private void clearCGModeForGCStatusMsg() {
        String METHOD = "clearCGModeForGCStatusMsg";
        try {
            if (CSMConfiguration.get("csm.server.enable.cg.path.msgs", true)) {
                DriverLocal driver = Repository.driver.findDriver(new DriverIdentifier(getSessionName(), getSequenceName(), getDriverName()));
                CGModePathStatusMessage cgOnstatusmsg = RemoteCopyProgressMonitor.getStatusMessageForDriver(driver, CGModePathStatusMessage.CGModePathMsgType.CG_MODE_ON);
                CSM.getSessionMgr().getSessionStateMgr(getSessionName()).removeStatusMessage(cgOnstatusmsg);
                CGModePathStatusMessage cgOffstatusmsg = RemoteCopyProgressMonitor.getStatusMessageForDriver(driver, CGModePathStatusMessage.CGModePathMsgType.CG_MODE_OFF);
                CSM.getSessionMgr().getSessionStateMgr(getSessionName()).removeStatusMessage(cgOffstatusmsg);
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
    }

    private boolean administerPath(boolean direction, CmdFlags flags, boolean reestablish)
            throws HWException, CSMException {
        entry(this, "administerPath");
        //cleanup any old CG related status messages
        clearCGModeForGCStatusMsg();

        //Reset the soft fence before doing any commands needing it
        if (needsToResetSoftFence && !flags.isOptionSet(ContinuousCmdOption.SKIP_UNFENCE)) {

            // With SKIP_UNFENCE set the flag is left alone, so a later path establish without that
            // option still performs the reset.
            Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

            issueResetSoftFenceIfNeeded(flags, pairs);
            // The flag is cleared once the reset has been attempted, whatever the results.
            clearNeedsToResetSoftFence();
        }
        ESSPathController controller = getPathController();
        // The controller's answer is returned, but the public administerPath drops it.
        boolean answer = controller.administerPath(direction, flags, reestablish, sessionName, sequenceName);
        exit(this, "administerPath", Boolean.toString(answer));
        return answer;
    }

    private void issueResetSoftFenceIfNeeded(CmdFlags flags, Collection<PairLocal> pairs) {
        String METHOD = "issueResetSoftFenceIfNeeded";
        // Each side is reset only when its box has the soft fence feature code installed. The two
        // sides are handled independently, and their results are only logged.
        boolean sourceNeedsUnfence = isSoftFenceSupported(getSourceBox());
        boolean targetNeedsUnfence = isSoftFenceSupported(getTargetBox());
        if (sourceNeedsUnfence) {
            Log.info(this, METHOD, "" + issueResetSoftFence(true, pairs));
        }
        if (targetNeedsUnfence) {
            Log.info(this, METHOD, "" + issueResetSoftFence(false, pairs));
        }
    }

    private CmdResult issueResetSoftFence(boolean isSource, Collection<PairLocal> pairs) {
        String METHOD = "issueResetSoftFence";
        ESSMgrInterface proxy = hwGetProxy();
        // One CCA per pair, in the collection's iteration order. An empty collection sends an
        // empty array.
        int[] ccas = new int[pairs.size()];
        int i = 0;
        for (PairLocal pair : pairs) {
            if (isSource) {
                ccas[i++] = pair.getSrcCCA();
            } else {
                ccas[i++] = pair.getTgtCCA();
            }
        }
        try {
            if (isSource) {
                return proxy.resetSoftFence(getSourceBox(), getSourceLSS(), ccas);
            } else {
                return proxy.resetSoftFence(getTargetBox(), getTargetLSS(), ccas);
            }
        } catch (CSMException e) {
            Log.exception(this, METHOD, e);
        }
        // Reached only when the proxy throws, so a failed call comes back as an IWNH1215E result
        // instead of an exception.
        return new CmdResult("IWNH1215E", new String[]{});
    }

    private boolean isSoftFenceSupported(String essName) {
        return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(essName).isFeatureCodeInstalled(new SoftFenceFeatureCode());
    }

    private transient ESSPathController pathController = null;

    /**
     * Built on first use from the LSS info at that moment, then reused. Since the field is
     * transient, it is rebuilt after deserialization.
     */
    private ESSPathController getPathController() {
        if (pathController == null) {
            pathController = new ESSPathController(sourceLSSInfo, targetLSSInfo, sessionName, getSequenceName());
        }
        return pathController;
    }

    private PPRCFlags buildHWFlags(int hwCommand, CmdFlags rmFlags) {
        // Build the flags for the HW command based on the RM flags
        PPRCFlags hwPPRCFlags;
        // Null RM flags give a command with no HW options, and the cascading check below then
        // treats NO_CASCADING as unset.
        if (rmFlags == null)
        {
            hwPPRCFlags = new PPRCFlags(hwCommand, null);
        } else {
            //get the HW Options
            hwPPRCFlags = new PPRCFlags(hwCommand, rmFlags.getHWCmdOptions());
        }

        // Add cascading unless the configuration or NO_CASCADING turns it off
        if ((hwCommand == 1 || hwCommand == 2)) {
            // Cascading (option 43) is on by default for commands 1 and 2. It is left off when
            // "ess.mm.alwayssetcascading" is false or NO_CASCADING is set.
            if (CSMConfiguration.get("ess.mm.alwayssetcascading", true) && (rmFlags == null || !rmFlags.isOptionSet(ContinuousCmdOption.NO_CASCADING))) {
                hwPPRCFlags.addOption(43);
            }
        }

        // check if we need to set up reset secondary reserve
        if (hwCommand == 1) {
            // With no state manager, an error is logged and the flags are returned without the
            // reset option.
            StateMgr sm = getStateMgr();
            if (sm != null) {
                Hashtable<String, Options> options = sm.getCopyRules().getOptions();
                if (options != null) {

                    // multi target rules keep the option per sequence
                    ResetSecondaryReserveOption resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE");
                    // With multi target rules only the per-sequence key counts, for example
                    // "RESET_SECONDARY_RESERVEH2" for sequence H2. The plain key is ignored even
                    // when the per-sequence one is absent.
                    if (sm.isMultiTargetMMRules()) {
                        resetSecondary = (ResetSecondaryReserveOption) options.get("RESET_SECONDARY_RESERVE" + sequenceName);
                    }
                    if ((resetSecondary != null) && resetSecondary.isSet()) {
                        // Option 41 takes precedence over the reset request. Option 2 is added
                        // only when absent, so it is never added twice.
                        if (hwPPRCFlags.hasOption(41)) {
                            debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is set, but not compatible with PPRC_MODE_FAILOVER");
                        }
                        else if (!hwPPRCFlags.hasOption(2)) {
                            debug(this, "buildHWFlags(int, CmdFlags)", "Adding RESET_SECONDARY_RESERVE option.");
                            hwPPRCFlags.addOption(2);
                        }
                    } else {
                        debug(this, "buildHWFlags(int, CmdFlags)", "RESET_SECONDARY_RESERVE is NOT set.");
                    }
                }
            } else {
                Log.error(this, "buildHWFlags(int, CmdFlags)", "ERROR - StateMgr for session " + sessionName + " is NULL!");
            }
        }

        return hwPPRCFlags;
    }

    private CommandResult hwManageSessionCmd(int memberSessionCmd, String cgName) throws HWException {

        ManageSessionFlags msmf = new ManageSessionFlags(memberSessionCmd);
        // cgName must be a decimal number. It is parsed outside the try, so a
        // NumberFormatException reaches the caller unwrapped.
        int sessionNum = Integer.parseInt(cgName);
        ESSMgrInterface proxy = hwGetProxy();
        CommandResult hwResult = null;

        try {
            // Forward direction addresses the source box, LSS and SSID, and reverse addresses the
            // target side. The log labels read "Source" in both cases.
            if (getSequenceDirection()) {
                // forward copy
                Log.info(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[]{"Source box:        " + sourceBox,
                    "Source LSS:\t\t0x" + Integer.toHexString(sourceLSS), "HW Session Number:\t" + sessionNum, "Flags:             " + msmf.toString()});
                hwResult = proxy.manageSession(msmf, sessionNum, sourceBox, sourceLSS, sourceSSID);
            } else {
                // reverse copy
                Log.info(this, "hwManageSessionCmd", "Sending manageSession command with the following parameters:",
                        new String[]{"Source box:        " + targetBox,
                    "Source LSS:\t\t0x" + Integer.toHexString(targetLSS), "HW Session Number:\t" + sessionNum, "Flags:             " + msmf.toString()});
                hwResult = proxy.manageSession(msmf, sessionNum, targetBox, targetLSS, targetSSID);
            }
            Log.info(this, "hwManageSessionCmd", "Command result: " + hwResult);
            // A non-zero result type is logged but still returned. Only proxy exceptions become
            // HWException.
            if (hwResult.getResultType() != CmdResult.INFO) {
                // Hardware command was not successful
                Log.info(this, "hwManageSessionCmd", "hw return code is : " + hwResult.getStringReturnCode());
            }
            return hwResult;
        } catch (Exception e) {
            throw hwProxyException(e);
        }
    }

    /**
     * Queries the hardware session and returns its volume members.
     *
     * @param hwSessionName the hardware session number as a string
     * @return the volume members, an empty array when the session has none,
     *         or null when the query fails or finds another session
     */
    public QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] hwQueryAsyncSessionsAndDevices(String hwSessionName) {

        ESSMgrInterface proxy = hwGetProxy();
        QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[] vmi = null;
        int hwSessionNumber = Integer.parseInt(hwSessionName);
        QueryXDCSessionsAndDevicesResult hwResult = null;

        try {
            SessionFlags msmf = new SessionFlags();
            if (getSequenceDirection()) {
                Log.info(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[]{"HW Session Number: " + hwSessionNumber, "Source ESS:        " + sourceBox,
                    "Source LSS:\t    0x" + Integer.toHexString(sourceLSS), "Flags:             " + msmf.toString()});
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, sourceBox, sourceLSS, sourceSSID);
            } else {
                // reverse copy
                Log.info(this, "hwQueryAsyncSessionsAndDevices", "Sending queryXDCSessionsAndDevices command with the following parameters:",
                        new String[]{"HW Session Number: " + hwSessionNumber, "Source ESS:        " + targetBox,
                    "Source LSS:\t    0x" + Integer.toHexString(targetLSS), "Flags:             " + msmf.toString()});
                hwResult = proxy.queryXDCSessionsAndDevices(msmf, hwSessionNumber, targetBox, targetLSS, targetSSID);
            }
            Log.info(this, "hwQueryAsyncSessionsAndDevices", "Command result: " + hwResult);
        } catch (Exception e) {
            Log.exception(this, "hwQueryAsyncSessionsAndDevices", e);
            return null;
        }

        if (hwResult == null) {
            return null;
        }

        // Every failure path returns null: a non-zero result type, inaccessible data, or no
        // sessions.
        if (hwResult.getResultType() != CmdResult.INFO) {
            return null;
        }

        // Need to ensure data is accessible
        if (hwResult.isDataNotAccessible()) {
            return null;
        }

        QueryXDCSessionsAndDevicesResult.SessionInformation[] si = hwResult.getTheSessions();

        if (si == null) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions was null");
            return null;

        }

        if (si.length == 0) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "getTheSessions had no sessions");
            return null;
        }

        Log.info(this, "hwQueryAsyncSessionsAndDevices", "sessionid is " + si[0].getSessionID());

        // Only the first returned session is examined, and its ID must equal the requested number.
        if (si[0].getSessionID() != hwSessionNumber) {
            exit(this, "hwQueryAsyncSessionsAndDevices", "sessionid is not the one being managed by this session");
            return null;
        }

        vmi = si[0].getVolumeMembers();
        // A session with no member list gives an empty array, so callers can tell "no members"
        // apart from a failed query, which gives null.
        if (vmi == null) {
            return new QueryXDCSessionsAndDevicesResult.VolumeMemberInformation[0];
        }

        exit(this, "hwQueryAsyncSessionsAndDevices", "Returning empty VMI");
        return vmi;
    }

    /**
     * Sends a session member command for the volumes of the given pairs and
     * updates the pairs' consistency group setting from the result.
     *
     * @param memberSessionCmd the session member command
     * @param pairs the pairs whose volumes are sent
     * @param queryStatus whether to wait for a normal session state first (command 1 only)
     * @param sequenceDirection true to use the source side, false for the target side
     * @return the command result, or null when there are no pairs
     * @throws HWException if the hardware command fails
     */
    protected CommandResult manageSessionMemberCmd(int memberSessionCmd, Collection<PairExtended> pairs, boolean queryStatus, boolean sequenceDirection)
            throws HWException {

        entry(this, "hwManageSessionMemberCmd", "Command = " + memberSessionCmd);

        // An empty pair list sends nothing and returns null rather than a result.
        if (pairs.isEmpty()) {
            entry(this, "hwManageSessionMemberCmd", "There are no pairs.");
            return null;
        }

        if (queryStatus && (memberSessionCmd == 1)) {
            try {
                int retryCount = 10;
                boolean retry = true;
                // Waits for session state 0 for at most 10 passes. A pass that gets a readable
                // answer sleeps 6290 ms, so the wait tops out near 63 seconds. A null or
                // inaccessible answer uses up a pass without sleeping. When the passes run out,
                // the member command is sent anyway.
                while (retry && retryCount > 0) {
                    // query the session status, check that still normal = 0
                    trace(this, "hwManageSessionMemberCmd", " XDCQuery - query the session status -- loop until status is normal -- " + retryCount);
                    SessionFlags sessionFlags = new SessionFlags();
                    int sessionNumber = Integer.parseInt(getHWCGName());

                    Log.info(this, "hwManageSessionMemberCmd", "sequence " + sequenceName + " direction is " + sequenceDirection);
                    String essName = sourceBox;
                    int lssNumber = sourceLSS;
                    int ssid = sourceSSID;

                    if (!sequenceDirection) {
                        essName = targetBox;
                        lssNumber = targetLSS;
                        ssid = targetSSID;
                    }
                    QueryXDCSessionsAndDevicesResult qxdcresult = null;
                    try {
                        qxdcresult = hwGetProxy().queryXDCSessionsAndDevices(sessionFlags, sessionNumber, essName, lssNumber, ssid);

                        if (qxdcresult == null) {
                            Log.info(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices");
                            retryCount--;
                            continue;
                        }

                        // A non-zero result type is only logged here. The session state in the
                        // answer is still checked.
                        if (qxdcresult.getResultType() != CmdResult.INFO) {
                            Log.info(this, "hwManageSessionMemberCmd", "There was a problem with queryXDCSessionsAndDevices" + qxdcresult.getResultType());
                        }

                        // need to ensure data is accessible
                        if (qxdcresult.isDataNotAccessible()) {
                            Log.info(this, "hwManageSessionMemberCmd", "Data not accessible");
                            retryCount--;
                            continue;
                        }
                        QueryXDCSessionsAndDevicesResult.SessionInformation si = qxdcresult.getSessionInformation(sessionNumber);

                        if (si == null) {
                            Log.info(this, "hwManageSessionMemberCmd", "No information for this session in the query.");
                        } else {
                            Log.info(this, "hwManageSessionMemberCmd", "session state = " + si.getSessionState());
                            if (si.getSessionState() == 0) {
                                // session state is normal
                                retry = false;
                            }
                        }

                    } catch (CSMException e) {
                        Log.exception(this, "hwManageSessionMemberCmd", e);
                    }
                    try {
                        Thread.sleep(6290L);
                    } catch (InterruptedException ie) {
                        Log.exception(ie, "closeHWCGroup()", ie);
                    }
                    retryCount--;
                }
            } catch (Exception e1) {
                Log.exception(this, "exception", e1);
            }
            // The loop above waits for a normal session state before continuing.

        }

        // Command 0 sets each affected pair's in-consistency-group value to true, and any other
        // command sets it to false.
        boolean inHWCGSetting = (memberSessionCmd == 0);

        // Keyed by the element ID of the volume the command addresses: the source going forward,
        // the target in reverse. This lets per-volume results be traced back to their pair by
        // storage identifier.
        Hashtable<String, PairExtended> sourceIDMapToPairLocal = new Hashtable<String, PairExtended>();
        int[] ccaArray = new int[pairs.size()];
        int[] tgtCCAarray = new int[pairs.size()];

        Iterator<PairExtended> iter = pairs.iterator();
        int i = 0;
        while (iter.hasNext()) {
            PairExtended pair = iter.next();
            // A volume ID that fails to parse is logged and left out of the map. The index still
            // advances, so both arrays stay in step with the pair order.
            try {
                String mdmID;
                if (sequenceDirection) {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getSourceID());
                    tgtCCAarray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    mdmID = ESSVolumeIdentification.buildElementIDFromKey(pair.getSourceID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                } else {
                    ccaArray[i] = ESSHelper.parseCCA(pair.getTargetID());
                    tgtCCAarray[i] = ESSHelper.parseCCA(pair.getSourceID());
                    mdmID = ESSVolumeIdentification.buildElementIDFromKey(pair.getTargetID());
                    sourceIDMapToPairLocal.put(mdmID, pair);
                }

            } catch (VolumeBuildException vbe) {
                Log.exception(this, "hwManageSessionMemberCmd", vbe);
            }
            i++;
        }
        CommandResult cR = hwManageSessionMemberCmd(memberSessionCmd, ccaArray, tgtCCAarray);

        if (cR.getResultType() == CmdResult.INFO) {
            // the whole command succeeded, so all the pairs get the same setting
            for (PairExtended p : pairs) {
                p.setNewIsInHWConsistencyGroup(inHWCGSetting);
            }
        } else {
            String hexStrCode = null;
            // On a failed command 0 with return code 0fcb, manage the session and retry once
            if (memberSessionCmd == 0) {
                // Get the return codes for the pairs.
                byte[] sense = cR.getByteArrayReturnInfo();
                hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                // The session retry runs only for command 0 with return code 0fcb, and only when a
                // hardware session name is set. If the session command fails, the original result
                // and return code are kept.
                if (hexStrCode != null && hexStrCode.equals(HW_ERR_0FCB_HWCG_NOT_OPENED) && getHWCGName() != null) {
                    CommandResult result = null;
                    try {
                        result = hwManageSessionCmd(0, getHWCGName());
                        Log.info(this, "start", result.toString());
                    } catch (HWException hwe) {
                        Log.exception(this, "start", hwe);
                    }
                    if (result != null && result.getResultType() == CmdResult.INFO) {
                        // now try the member command again
                        cR = hwManageSessionMemberCmd(memberSessionCmd, ccaArray, tgtCCAarray);
                        // A successful retry returns early and skips the per-volume parsing. A
                        // failed retry replaces the return code with the one from the second
                        // attempt.
                        if (cR.getResultType() == CmdResult.INFO) {
                            // the whole command succeeded, so all the pairs get the same setting

                            for (PairExtended p : pairs) {
                                p.setNewIsInHWConsistencyGroup(inHWCGSetting);
                            }
                            return cR;
                        } else {
                            sense = cR.getByteArrayReturnInfo();
                            hexStrCode = ESSBaseDriver.parseSenseForHWReturnCode(sense);
                        }
                    }

                }
            }
            //If we have made it here, then parse the results.

            CommandResult[] resultArray = cR.getTheResults();
            // Per-volume results are matched to pairs by storage identifier text, which must match
            // the element ID format used as the map key. The return code is only set on the
            // command 0 path, so for other commands failed volumes get no message here.
            if (resultArray != null) {
                for (int i1 = 0; i1 < resultArray.length; i1++) {
                    if (resultArray[i1].getResultType() == CmdResult.INFO) {
                        String key = resultArray[i1].getStorageIdentifier().toString();

                        PairExtended pair = sourceIDMapToPairLocal.get(key);

                        pair.setNewIsInHWConsistencyGroup(inHWCGSetting);
                    } else {
                        // this volume failed, record the hardware return code on its pair
                        if (hexStrCode != null) {
                            String key = resultArray[i1].getStorageIdentifier().toString();
                            PairExtended pair = sourceIDMapToPairLocal.get(key);
                            pair.setNewMsgIDWithHWReturnCode("IWNR2074E", new Date(), hexStrCode);
                        }

                    }

                }

            }
            //Return the result so it can be dealt with, with the upper layers.

        }

        // Returned whether or not it succeeded, so callers must check the result type.
        return cR;

    }

    /**
     * Copies both collections into int arrays in iteration order and delegates to the array form.
     * The two sizes are not checked against each other.
     */
    private CommandResult hwManageSessionMemberCmd(int memberSessionCmd, Collection<Integer> vols, Collection<Integer> tgtVols) throws HWException {

        //convert the collection of volumes to an int array
        Integer[] temp = vols.toArray(new Integer[vols.size()]);
        int[] ccas = new int[vols.size()];
        for (int i = 0; i < vols.size(); i++) {
            ccas[i] = (temp[i]).intValue();
        }

        //convert the collection of target volumes to an int array
        Integer[] tgtTemp = tgtVols.toArray(new Integer[tgtVols.size()]);
        int[] tgtccas = new int[tgtVols.size()];
        for (int i = 0; i < tgtVols.size(); i++) {
            tgtccas[i] = (tgtTemp[i]).intValue();
        }


        return hwManageSessionMemberCmd(memberSessionCmd, ccas, tgtccas);
    }

	
	
	/**
	 * Issues the manageSessionMember command to add volumes to or remove them
	 * from the hardware session.
	 * @param memberSessionCmd 0 to add the volumes, otherwise remove them
	 * @param vols - source volumes to be added or removed from session
	 * @param tgtVols - target volumes
	 * @return the command result, or null if there are no volumes
	 */
	protected CommandResult hwManageSessionMemberCmd(int memberSessionCmd, int[] vols, int[] tgtVols) throws HWException
	{
		final String METHOD="hwManageSessionMemberCmd";
		entry(this, METHOD, "Command = "+memberSessionCmd);
		// An empty source list returns null without contacting the hardware or logging the exit,
		// so callers must handle a null result.
		if(vols.length==0)
			return null;
		String cmdName = (memberSessionCmd==0)?"ADD":"REMOVE";
		
		String hwCGName=getHWCGName();
		ManageSessionMemberFlags msmf = new ManageSessionMemberFlags(memberSessionCmd);
		// The hardware session number is the HW CG name parsed as a decimal integer. A non-numeric
		// name throws NumberFormatException here, outside the try, so it is not wrapped as an
		// HWException.
		int sessionNum=Integer.parseInt(hwCGName);
		
		boolean useMTformat = shouldSessionMemberUseMTformat();
		// option 4 selects the multi-target format
		if(useMTformat)	msmf.addOption(4);
		
		String srcBox = sourceBox, tgtBox=targetBox;
		int srcLSS = sourceLSS, srcSSID = sourceSSID;
		int tgtLSS = targetLSS, tgtSSID = targetSSID;
		// When the sequence runs in reverse, the roles of the boxes, LSSs and SSIDs are swapped,
		// so the command is always sent from the current source side.
		if(!this.getSequenceDirection()){
			srcBox = targetBox; tgtBox = sourceBox;
			srcLSS = targetLSS; tgtLSS = sourceLSS;
			srcSSID = targetSSID; tgtSSID = sourceSSID;
		}
		
		ESSMgrInterface proxy=hwGetProxy();
		CommandResult hwResult=null;
		try {

			Log.info(this, METHOD, 
					"Sending manageSessionMember command with the following parameters:",
					new String[] {"Command:           "+cmdName,
								  "Source box:        "+srcBox,
								  "Source LSS:\t\t"+"0x"+Integer.toHexString(srcLSS),
								  "Target box:        "+tgtBox,
								  "Target LSS:        "+"0x"+Integer.toHexString(tgtLSS),
								  "HW Session number:\t"+sessionNum,
								  "Source CCAs:       "+intArrayToString(vols),
								  "Target CCAs:       "+intArrayToString(tgtVols),
								  "Flags:             "+msmf.toString(),
								  "useMTformat:       "+useMTformat
							});
			hwResult=proxy.manageSessionMember(msmf, sessionNum, srcBox, srcLSS, srcSSID, vols, tgtBox, tgtLSS, tgtVols);
			
			// Both values stay null when the command succeeded or returned no sense data. A null
			// value blocks both the no-open-session override and the compatibility retry below.
			String hexStrCode = null, byteNine = null;
			byte[] sense = hwResult.getByteArrayReturnInfo();
			boolean noOpenSession = false;
			/****
			 * If the command failed with sense data, decode the reason code and
			 * byte nine to see whether the failure was because no session is open.
			 */
	        if(hwResult.isSuccessful()==false && sense!=null){
	        	
	        	String completeSenseStr = ByteArrayConverter.buildSenseDataString(sense);
	        	Log.info(this, METHOD, "Sense data was returned for this pair." + completeSenseStr);
	        	
	        	try {
					ControlUnitSense sd = new ControlUnitSense(sense);
					
					int code = sd.getReasonCode();
					
					hexStrCode = Integer.toHexString(code);
					hexStrCode = StateMonitor.zeroFillString(hexStrCode, 4);
					// Get the byte nine info
					byteNine = SenseHelper.getHexStrByteNineOrNull(sd);
					if(byteNine!=null) byteNine = StateMonitor.zeroFillString(byteNine, 2);
					Log.info(this, METHOD, "sessionmembercmd returned "+hexStrCode+
									" with sense 9 byte set to "+byteNine);
					// The reason code is zero-filled to four hex digits so a code of 0xfcb
					// compares equal to "0fcb". Only a byte nine of exactly "00" means no session
					// is open.
					if(hexStrCode!=null && hexStrCode.equals(HW_ERR_0FCB_HWCG_NOT_OPENED) && byteNine!=null && byteNine.equals(HW_ERR_0FCB_BYTE_9_00))
						noOpenSession = true;
				}catch(Exception e){
					Log.exception(this, METHOD, "UnknownSenseFormatException occurred.", e);
				}
	        }
			// The branches are exclusive and their order matters. A successful multi-target
			// command is remembered, so later calls skip the feature code check. A failed REMOVE
			// (1) caused by no open session is replaced by an empty CommandResult, so callers see
			// success. A multi-target failure with reason code 0fcb and a nonzero byte nine is
			// retried once without option 4. The result of that retry is returned as it is, and
			// the remembered format is not changed.
			if(hwResult.isSuccessful() && useMTformat){
				setSessionMemberUsesMTformat(true);
			}	
			else if(!hwResult.isSuccessful() && noOpenSession && memberSessionCmd==1){
					// a remove failed because no session is open, so there is
					// nothing to remove; treat it as successful
					hwResult = new CommandResult(); //assume success
			}
			else if(useMTformat && hexStrCode!=null && hexStrCode.equals(HW_ERR_0FCB_HWCG_NOT_OPENED) && 
					byteNine!=null && !byteNine.equals(HW_ERR_0FCB_BYTE_9_00)){
					Log.info(this, METHOD, "Retrying sessionmember command in compatibility mode ");
					msmf.removeOption(4);
			        hwResult=proxy.manageSessionMember(msmf, sessionNum, srcBox, srcLSS, srcSSID, vols, tgtBox, tgtLSS, tgtVols);
			}
			
			Log.info(this, METHOD, "Command result: "+hwResult);
		} catch (Exception e) {
			// Any exception from the proxy call, the sense decoding or the logging reaches the
			// caller wrapped by hwProxyException.
			throw hwProxyException(e);
		}
        
		exit(this, METHOD);
		return hwResult;
	}


	/**
	 * Starts the driver and, if the heartbeat property is on and a heartbeat
	 * is necessary for this sequence, starts the heartbeat.
	 */
	@Override
	public void startup() {
		final String METHOD = "startup";
		entry(this, METHOD);
		super.startup();
		// A heartbeat is started only when the property is "on", this server is active, hyperswap
		// is not set and a heartbeat is necessary. If the sequence direction cannot be read, the
		// failure is logged and startup goes on without a heartbeat.
		if(isHeartbeatPropOn() && isHeartbeatNecessary()){
			try {
				boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
				Log.info(this, METHOD, "Going to start the heartbeat function.");
				hwStartHeartbeat(sequenceDirection);
			} catch (CSMDBException e) {
				Log.exception(this, "exception", e);
			}
		}
		exit(this, METHOD);
	}
	
	
	/**
	 * Shuts the driver down. If the heartbeat property is on and there is no
	 * hardware session name, the heartbeat is stopped.
	 */
	@Override
	public void shutdown() {
		final String METHOD="shutdown";
		entry(this, METHOD);
		// The HA active check is skipped here, so a standby server can still stop heartbeats. Only
		// the hyperswap setting and the property are checked. Heartbeats are stopped only when
		// there is no HW CG name.
		if(isHeartbeatPropOn(false,true)){
			
			String hwCGName = this.getHWCGName();
			if(hwCGName==null || hwCGName.length()==0){
				try {
					boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
					Log.info(this, METHOD, "Going to stop the heartbeat function.");
					hwStopHeartbeat(sequenceDirection);
				} catch (CSMDBException e) {
					Log.exception(this, "exception", e);
				}
			}
		}
		// put the driver into shutdown mode
		setIsShutdownMode(true);
		exit(this, METHOD);
	}
	
	
	/**
	 * Starts or stops the heartbeat. It is started only if requested, the local
	 * server is active and a heartbeat is necessary; otherwise it is stopped.
	 * 
	 * @param value true to start the heartbeat, false to stop it
	 * 
	 * @return CmdResult the command result, or null if no command was issued
	 */
	@Override
	public CmdResult setHeartbeat(boolean value) {
		final String METHOD = "setHeartbeat";
		entry(this, METHOD);
		CmdResult result = null;
		try {
			boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
			Log.info(this, METHOD, "Going to stop the heartbeat function.");
			// A start is issued only if it is requested and this server is active. A request to
			// start on a standby server stops the heartbeat instead. When a start is allowed but
			// not necessary, nothing is issued and null is returned.
			if(value && CSM.getHaManager().isActive()){
				// if heartbeats are necessary, start them 
				if(isHeartbeatNecessary())
					result = hwStartHeartbeat(sequenceDirection);
			}
			// else stop whether or not heartbeats are necessary
			else
				result = hwStopHeartbeat(sequenceDirection);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
		}
		exit(this, METHOD);
		return result;
	}

	
	/**
	 * check if heartbeat property is on for this server.  Likely if HS is active 
	 * then this will be false.
	 * @return true if heartbeat should be started, false otherwise
	 */
	protected boolean isHeartbeatPropOn() {
		return isHeartbeatPropOn(true, true);
	}
	
	
	/**
	 * check if heartbeat property is on for this server.  
	 * Likely if HS is active then this will be false. Depending on method args, it
	 * will or will not consider whether local server is active and whether hyperswap
	 * is enabled on this sequence when determining whether to start heartbeats
	 * @param checkForHaMode - if true, only true if property is set on and this server 
	 *                         is considered active
	 * @param checkForHSMode - if true, only true if property is set on and hyperswap is 
	 *                         not enabled on this sequence  
	 * @return true if heartbeat should be started, false otherwise
	 */
	private boolean isHeartbeatPropOn(boolean checkForHaMode, boolean checkForHSMode) {
		
		boolean allowHeartbeat = true;
		if (checkForHSMode) {
			StateMgr sm = this.getStateMgr();
			if(sm!=null)
			{
				Options option = CSM.getZoshm().getHyperswapOptions(sm, sequenceName);
				if(option!=null)
				{
					HyperswapOptions hyperoption =  (HyperswapOptions) option;
					if(hyperoption.isSet())
						allowHeartbeat=false;
				}
			}
		}
		
		// Either an enabled hyperswap or, when checked, an inactive server disables the heartbeat
		// before the property is read.
		if (!allowHeartbeat || (checkForHaMode && !CSM.getHaManager().isActive())) {
			Log.warning(this, "isHeartbeatPropOn", "Unable to query for the heartbeat value since "
							+ "local server is a standby: checkForHaMode=" + checkForHaMode);
			allowHeartbeat = false;
		}
			
		if(allowHeartbeat){
		
			String hbStr = SessionDBCmdHandler.findPropertySetting("heartbeat");
			Log.info(this, "isHeartbeatPropOn", "Heartbeat value = "+hbStr);
			// Only the exact string "on" enables the heartbeat. A null or any other value gives
			// false.
			return "on".equals(hbStr);
		} else {
			return false;
		}
	}
	
	
	/**
	 * This driver is never considered already started.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		// always needs to return false
		return false;
	}

	
	/**
	 * Checks the consistency of the pairs of this driver against the hardware
	 * state of their targets, optionally against the out-of-sync count of the
	 * sources and the consistency of the associated pairs of another sequence,
	 * and updates the pairs in the DB if anything changed.
	 * 
	 * @param flags
	 * @param timestamp
	 * @return an empty array, or null if the sequence direction cannot be read
	 */
	public CmdResult[] checkConsistency(CmdFlags flags, String timestamp) {
		entry(this, "checkConsistency", "Going to check target consistency for "+this.sessionName + " " + this.driverName);
		Collection<PairLocal> pairs=Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e1) {
			Log.exception(this, "exception", e1);
			return null;
		}
		
		ArrayList<PairExtended> pExList = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal pair: pairs){
			PairExtended pEx = new PairExtended(pair);
			pExList.add(pEx);
		}
		
		// query the sources if the out-of-sync count has to be checked
		Hashtable<PairExtended, Relationship> srcQueryTable = new Hashtable<PairExtended, Relationship>();
		boolean checkOOS=false;
		if(flags.isOptionSet(ContinuousCmdOption.CHECK_OOS_DRAINED_FOR_CONSISTENCY)){
			checkOOS=true;
			debug(this, "checkConsistency", "Going to query srcs");
			srcQueryTable=hwQueryPairs(direction, pExList);
		}
		// query tgts
		debug(this, "checkConsistency", "Going to query targets");
		Hashtable<PairExtended, Relationship> revTable=hwQueryPairs(false, direction, pExList);	
		
		boolean useSeqXConsistency = false;
		String seqForConsistency  = null;
		if(flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY)){ 
			useSeqXConsistency = true;
			seqForConsistency  = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
		}
		
		boolean error=false;
		boolean changeConsistency=false;
		for(PairExtended pEx: pExList){
			// Pairs whose target could not be queried are left unchanged.
			Relationship reverseRel = revTable.get(pEx);
			String targetHWState=null;
			if(reverseRel!=null){
				targetHWState = reverseRel.getPairState();
				// A pair recorded as Suspended and consistent whose target is not DUPLEX is marked
				// not consistent and given the IWNR2120E result. The out-of-sync and
				// other-sequence checks are skipped for it.
				if( "Suspended".equals(pEx.getState()) && pEx.getIsConsistent()
						&& ("DUPLEX".equals(targetHWState)==false)){
					debug(this, "checkConsistency", "Error: We thought this pair was consistent but the target is not duplex for Copyset "+pEx.getCopysetID());
					error=true;
					
					// mark the pair not consistent and record the error on it
					pEx.setNewIsConsistent(false);
					RMCmdResult notConsistentMsg = new RMCmdResult("IWNR2120E", new String[]{sessionName, pEx.getCopysetID(), pEx.getSourceID(), pEx.getTargetID(), pEx.getSequenceName()});
					notConsistentMsg.setSession(sessionName);
					pEx.setLastResult(notConsistentMsg);
					continue;
				}
				if(checkOOS){
					// a pair whose source still has out-of-sync tracks is not consistent
					Relationship srcRel = srcQueryTable.get(pEx);
					if(srcRel==null){
						debug(this, "checkConsistency", "Unable to get source state for copysetID "+pEx.getCopysetID());
						continue;
					}
					// A nonzero out-of-sync count on the source clears consistency. A pair already
					// marked not consistent is left unchanged and does not count as a change.
					if(srcRel.getNumberOutOfSync()!=0){
						debug(this, "checkConsistency", "the OOS is not zero so " +
								"for pair with source " + pEx.getSourceID() + " and target " + pEx.getTargetID()
								+ " and is not consistent, OOS: " + srcRel.getNumberOutOfSync() );
						if(pEx.getIsConsistent()){
							pEx.setNewIsConsistent(false);
							changeConsistency = true;
						}
						continue; // pair is not yet consistent so no need to check this 
								  // sequences pair
					}
				}
				// if everything else is OK then update pair based on seqX consistency
				PairLocal associatedPair = null;
				// This is reached only when the target state is known and the out-of-sync check
				// passed or was not requested. The pair takes the consistency of the associated
				// pair in the named sequence, and takes its timestamp only when it becomes
				// consistent.
				if(useSeqXConsistency)
				{	associatedPair =findAssociatedPair(pEx, seqForConsistency);
					if(pEx.getIsConsistent() == associatedPair.getIsConsistent())
						continue; // that states are the same so no need to change anything
					else{
						pEx.setNewIsConsistent(associatedPair.getIsConsistent());
						if(associatedPair.getIsConsistent())
							pEx.setNewTimestamp(associatedPair.getTimestamp());
						changeConsistency = true;
					}
				}
					
			}
			else
				debug(this, "checkConsistency", "Unable to get target state for copysetID "+pEx.getCopysetID());

		}
		// The DB is written only when at least one pair was marked in error or changed
		// consistency. The method returns an empty array either way, and null only when the
		// direction cannot be read.
		if(!error && !changeConsistency)
			trace(this, "checkConsistency", "Consistency for pairs on this driver does not need to be updated.");
		else{
			trace(this, "checkConsistency", "There was a mismatch while doing the consistency check. Updating the DB.");
			// now update pair extended objects
			updatePairsInDB(pExList);
		}
		
		exit(this, "checkConsistency");
		return new CmdResult[0];
	}

	/**
	 * Handles a hyperswap event. The soft fence reset is recorded before the pairs of this driver
	 * are moved to the state the copy rules dictate: "Suspended" under MGM rules, "Target
	 * Available" otherwise.
	 */
	public void processHyperswapEvent(boolean direction,Date cmdTime, String timestamp)
	{	
		Log.info(this, "processHyperswapEvent", "entry:"+this.getSequenceName() + ":" + this.getDriverName());
		
		// remember that the soft fence needs to be reset
		setNeedsToResetSoftFence();
		
		// now set the state of the pairs to what is dictated by the copy rules
		CopyRules cr = getStateMgr().getCopyRules();
		if(cr instanceof MGMRules || cr instanceof MGMPracticeOneSiteRules)
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Suspended", 
				"IWNR5404I", new String[] { sessionName }, cmdTime, sequenceName, false, direction, true, false );
		else
			Repository.pair.updateAllPairStatesInCG(sessionName, driverName, true, "Target Available", 
				"IWNR5404I", new String[] { sessionName }, cmdTime, sequenceName, false, direction, true, false );

		Log.info(this, "processHyperswapEvent", "exit");
		
	}	

	/**
	 * A heartbeat is necessary if hyperswap is not enabled, at least one pair of
	 * this sequence is shadowing and the sequence is MM, or HSIB without
	 * Metro Mirror hyperswap rules.
	 */
	private boolean isHeartbeatNecessary() {
		boolean heartbeatNecessary = false;
		StateMgr sm = getStateMgr();
		try {
			// With no state manager, no heartbeat is needed.
			if (sm != null) {
				Options option = CSM.getZoshm().getHyperswapOptions(sm, getSequenceName());
				if (option != null) {
					HyperswapOptions hyperoption = (HyperswapOptions) option;
					if (hyperoption.isSet()) {
						exit(this, "isHeartbeatNecessary",
								"Hyperswap mode is on - heartbeat necessary?: " + heartbeatNecessary);
						return false;
					}
				}
				int numshadowing = Repository.pair.findNumPairsInSequenceByShadowing(sessionName, sequenceName, true);
				if (numshadowing == 0) {
					exit(this, "isHeartbeatNecessary",
							"no pairs are shadowing in this sequence - heartbeat necessary?: " + heartbeatNecessary);
					return false;
				}
				CopyRules cr = sm.getCopyRules();
				Sequence seq = cr.getSequence(sequenceName);
				SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
				// If there is no option for the production role, the "default" sequence option is
				// used.
				if (so == null) {
					so = seq.getSequenceOption("default");
				}
				String seqType = so.getSequenceType();
				trace(this, "isHeartbeatNecessary", "copy type of sequence " + sequenceName + " is " + seqType);
				// && binds tighter than ||, so an MM sequence always needs a heartbeat. An HSIB
				// sequence needs one only when the copy rules are not MMHyperswapRules.
				if (seqType.equals("MM") || seqType.equals("HSIB") && !(cr instanceof MMHyperswapRules)) {
					heartbeatNecessary = true;
				}
			}
		} catch (Exception e) {
			// Any failure while reading the copy rules, sequence or options is logged and treated
			// as no heartbeat needed.
			Log.exception(this, "exception trying to determine role pair copy type", e);
		}
		exit(this, "isHeartbeatNecessary", "heartbeat necessary?: " + heartbeatNecessary);
		return heartbeatNecessary;
	}

	protected void unregisterCGNameFromSessionMgr(String hwCGName) {
		entry(this, "unregisterCGNameFromSessionMgr", hwCGName);
		if (hwCGName != null) {
			// The GM session ID is kept against the box acting as source for the current
			// direction. Register and unregister must choose the box the same way. A non-numeric
			// name throws NumberFormatException.
			String boxName = sourceBox;
			if (!getSequenceDirection()) {
				boxName = targetBox;
			}
			getSessionMgr().unregisterGMSessionID(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}

	public void registerCGNameWithSessionMgr(String hwCGName) {
		entry(this, "registerCGNameWithSessionMgr", hwCGName);
		if (hwCGName != null) {
			// This must choose the box in the same way as unregisterCGNameFromSessionMgr so that
			// the same ID is released later.
			String boxName = sourceBox;
			if (!getSequenceDirection()) {
				boxName = targetBox;
			}
			getSessionMgr().registerGMSessionIDInUse(sessionName, boxName, Integer.valueOf(hwCGName));
		}
	}

	private static class RequeryMapHolder {
		HashMap<PairExtended, PairEvent> pairsWithNullRelationship = new HashMap<>();
		HashMap<PairExtended, PairEvent> pairsToQueryAtTarget = new HashMap<>();

		public RequeryMapHolder(HashMap<PairExtended, PairEvent> pairsWithNullRelationship,
				HashMap<PairExtended, PairEvent> pairsToQueryAtTarget) {
			this.pairsWithNullRelationship = pairsWithNullRelationship;
			this.pairsToQueryAtTarget = pairsToQueryAtTarget;
		}

		private HashMap<PairExtended, PairEvent> getPairsWithNullRelationship() {
			return pairsWithNullRelationship;
		}

		private HashMap<PairExtended, PairEvent> getpairsToQueryAtTarget() {
			return pairsToQueryAtTarget;
		}

		private void setPairsWithNullRelationship(HashMap<PairExtended, PairEvent> mapOfPairsWithNullRelationship) {
			pairsWithNullRelationship = mapOfPairsWithNullRelationship;
		}

		private void setpairsToQueryAtTarget(HashMap<PairExtended, PairEvent> mapOfPairsToQueryAtTarget) {
			pairsToQueryAtTarget = mapOfPairsToQueryAtTarget;
		}
	}
	
	/**
	 * Nothing needs to be done before terminating this driver.
	 * @param flags
	 * @param timestamp
	 * @return an empty array
	 * @throws ControlException 
	 */
	@Override
	public CmdResult[] preterminate(CmdFlags flags, String timestamp) throws ControlException {
		return new CmdResult[0]; 
	}
	
	/**
	 * Records that the soft fence needs to be reset.
	 */
	public void setNeedsToResetSoftFence() {
		// This is set by processHyperswapEvent. The field is volatile so a reset done on another
		// thread sees it.
		this.needsToResetSoftFence = true;
	}
	
	
	/**
	 * Clears the need to reset the soft fence.
	 */
	protected void clearNeedsToResetSoftFence() {
		this.needsToResetSoftFence = false;
	}
	
	/**
	 * @return true if the soft fence needs to be reset
	 */
	protected boolean getNeedsToResetSoftFence() {
		return this.needsToResetSoftFence;
	}
	
	
	private void debug(Object obj, String method, String text)
	{
		Log.debug(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void debug(Object obj, String method, String text, String[] inserts)
	{
		Log.debug(obj, method, "== " + this.getSessionName() + " == " + text, inserts);
	}

	private void trace(Object obj, String method, String text)
	{
		Log.trace(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void trace(Object obj, String method, String text, String[] inserts)
	{
		Log.trace(obj, method, "== " + this.getSessionName() + " == " + text, inserts);
	}
	
	private void entry(Object obj, String method)
	{
		Log.entry(obj, method, "== " + this.getSessionName() + " == ");
	}
	
	
	private void entry(Object obj, String method, String text)
	{
		Log.entry(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	
	private void entry(Object obj, String method, Object[] inserts) {
		Log.entry(obj, method, "== " + this.getSessionName() + " == " +  inserts);
    }


	private void exit(Object obj, String method)
	{
		Log.exit(obj, method, "== " + this.getSessionName() + " == ");
	}
	
	private void exit(Object obj, String method, Object text)
	{
		Log.exit(obj, method, "== " + this.getSessionName() + " == " + text);
	}
	

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName)
			throws ControlException {
		return null;
	}

	/**
	 * if sessionmember cmd should use multi-target format
	 * 
	 * If property set, use that setting Else if mt feature code determined to be
	 * installed on source ESS, use mt format
	 * 
	 * @return true if sessionmember cmd should use multi-target format
	 */

	protected boolean shouldSessionMemberUseMTformat() {
		final String METHOD = "shouldSessionMemberUseMTformat";
		// Lookup order: the configuration property overrides everything, including a recorded
		// multi-target success. Next comes the recorded success, and last the feature code on the
		// box acting as source.
		if (CSMConfiguration.isSet(CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT)) {
			Log
					.info(
							this,
							METHOD,
							"gm.sessionmember.multitarget.format was set so override with property setting");
			return CSMConfiguration.get(
					CSMConfiguration.GM_SESSIONMEMBER_MT_FORMAT, true);
		} else if (sessionMemberUsesMTformat)
			return sessionMemberUsesMTformat;
		else if (!this.isMultiTargetFeatureCodeInstalledOnSource())
			return false;
		else
			return true;
	}

	/**
	 * set if we should use multi-target format
	 * 
	 * @param sessionMemberUsesMTformat
	 */
	private void setSessionMemberUsesMTformat(boolean sessionMemberUsesMTformat) {
		this.sessionMemberUsesMTformat = sessionMemberUsesMTformat;
	}

	/**
	 * determine if multi-target feature code is installed on the source box of
	 * the current sequence direction.
	 * 
	 * @return true if multi-target feature code is installed on source box
	 */
	private boolean isMultiTargetFeatureCodeInstalledOnSource() {

		System.out.println("state mgr " + this.getStateMgr().getSessionName());
		System.out.println(" seq name " + this.sequenceName
				+ " getSequenceInfo(sequenceName) "
				+ this.getStateMgr().getSequenceInfo(this.sequenceName));
		boolean direction = this.getStateMgr().getSequenceInfo(
				this.sequenceName).getSeqDirection();
		// This picks sourceBox when the state manager's sequence direction is true and targetBox
		// otherwise.
		if (direction)
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(
					this.getSourceBox()).isFeatureCodeInstalled(
					new MultiTargetFeatureCode());
		else
			return FeatureCodeServiceLocator.getInstance().getFeatureCodeService(
					this.getTargetBox()).isFeatureCodeInstalled(
					new MultiTargetFeatureCode());
	}

}
