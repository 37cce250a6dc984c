package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.ess.FCFlags;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.SGCFlags;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.options.BackupRecoveryOptions;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceOptions;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSBackupCmdFlagOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;
import com.ibm.csm.common.policy.flags.PointInTimeCmdOption;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.ess.FlashCopyFeatureCodes;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.FCInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.events.FRRCompleteEvent;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.CapacityTools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * FlashCopy driver for one sequence of a session. It runs flash, terminate, restore, commit,
 * revert, start/thaw and backup recovery on the pairs of this driver, and maps hardware
 * relationship events onto pair states in the Repository. The instance fields below carry what the
 * last command did and steer how the next flash or terminate is built.
 */
public class ESSFCDriver extends ESSBaseDriver implements FCInterface {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Used only to turn the stateCheck duration in terminate from milliseconds into seconds for
	 * the debug log.
	 */
	private static final long	SEC_IN_MS = 1000L;
	/**
	 * Return codes are matched against pair.getHWReturnCode(). The 0FB6 and 0FAE codes are matched
	 * ignoring case. The 0FBC code in restore is matched with equals. The reason strings are
	 * matched exactly against the pair's byte nine.
	 */
	private static final String	HW_ERR_0FB6_FC_ALREADY_EST = "0fb6";
	private static final String	HW_ERR_0FB6_REASON_15 = "15";
	private static final String	HW_ERR_0FB6_REASON_1C = "1c";
	private static final String	HW_ERR_0FAE_FC_ALREADY_A_TGT = "0fae";
	private static final String HW_ERR_0FBC_FRR_ALREADY_IN_PROGRESS = "0fbc";
	
	/* true if the last flash was incremental */
	private boolean wasLastFlashIncremental = false;
    /*True if the last flash was an FRR */
    private boolean lastFlashFRR = false;
    /*True if the last flash was a restore */
    private boolean lastFlashRestore = false;
    /*True if the last flash was an SGC recovery */
    private boolean lastFlashBackupRecovery = false;
    /* the last CmdFlags used for a flashcopy command (non-withdraw) */
    private volatile CmdFlags lastEstablishFlags = null;
	
	/* Whether a hardware query may be issued while handling an event */
	private enum QueryPolicy {
		/**
		 * AVOID means the caller already holds a relationship just read from the hardware, as in
		 * checkHardware. Only the pair is then re-read from the Repository.
		 */
		AVOID,
		/**
		 * ISSUE re-queries the hardware for the single pair. The event's relationship is kept if
		 * the query returns nothing for it.
		 */
		ISSUE
	}
	
	/**
	 * Create a new instance of this DriverInterface object.
	 */
	public ESSFCDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
	}	
	
	/**
	 * Use this to change pair state whenever an event occurs.
	 * @param pair
	 * @param relEvent
	 * @return
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship relEvent) {
		// The public entry always allows a hardware query and never assimilates relationships
		// found on the hardware.
		return changePairState(pair, relEvent, QueryPolicy.ISSUE);
	}
	
	/**
	 * Checks if the last FC establish command specified the persistent copy mode bit.
	 * @return true if last option was persistent.
	 */
	protected boolean areLastEstablishFlagsPersistent(){
		// Null means no flash has succeeded since the last full terminate or restore, so a
		// relationship that went Defined is not treated as unexpected. Incremental counts as
		// persistent here.
		if(lastEstablishFlags == null){
			return false;
		}else{
		return 	lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) || 
				lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL);
		}
	}

	/**
	 * @return the lastFlashFRR
	 */
	public boolean wasLastFlashFRR() {
		return lastFlashFRR;
	}	

	/**
	 * Use this to change pair state whenever an event occurs.
	 * @param pair
	 * @param relEvent
	 * @param policy
	 * @return
	 */
	private StateChangeEvent changePairState(PairLocal pair,
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relEvent, QueryPolicy policy) {
		return changePairState(pair, relEvent, policy, false);
	}
	
	/**
	 * Private changePairState method allows for the option of a query policy to be used with
	 * this driver. Used to avoid redundant queries.
	 * @param pair
	 * @param relEvent
	 * @param policy
	 * @param discover true if this event should be assimilated into csm, if unknown by csm
	 * @return
	 */
	private StateChangeEvent changePairState(PairLocal pair,
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relEvent, QueryPolicy policy, boolean discover) {
		// Dispatches on the stored state and the state in the event. Restoring->Defined completes
		// an FRR and returns an FRRCompleteEvent. Terminating->Defined completes a delayed
		// withdraw. Target Available with Defined or zero OOS may clear shadowing. With discover,
		// Defined->PIT_ESTABLISHED assimilates the relationship. Any other combination, a null
		// input or a non-PIT relationship returns null.
		String METHOD = "changePairState";
		Log.entry(this, METHOD, sessionName);

		if ((relEvent == null) || (pair == null)) {
			Log.trace(this, METHOD, "pair or relationship was null");
			return null;
		}
		if (!(relEvent instanceof ESSPITRelationship)) {
			Log.trace(this, METHOD, "Event was not ESSPITRelationship");
			return null;
		}
		
		/* Double checking that we are referencing the most updated pair */
		PairLocal freshPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
		if (null != freshPair) {
			pair = freshPair;
		}
		
		String currState = pair.getState();
		String newState = relEvent.getPairState();
		
		Log.trace(	this,
					METHOD,
					"",
					new String[] { "pair.source = " + pair.getSourceID(),
									"pair.target = " + pair.getTargetID(),
									"newRel source = " + relEvent.getSource().getElementKey(),
									"newRel target = " + relEvent.getTarget().getElementKey(),
									"pair state = " + currState,
									"new state = " + newState,
									"pair direction = " + pair.getDirection(),
									"rel number out of sync = " + relEvent.getNumberOutOfSync() });
		
		StateChangeEvent sce = null;
		
		// Read once here and used only to decide whether the Target Available branch reports an
		// event.
		boolean ignoreOOS = getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS();
	
		if ((currState.equals("Restoring")) && (newState.equals("Defined"))) {
            PairExtended pEx = new PairExtended(pair);
			// the restore finished, so the change is propagated up to the GM pair
			if(relEvent.wasStateChangeGeneratedByPoller()){
				Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = requeryPair(pEx, relEvent, QueryPolicy.ISSUE);
				relEvent = queryResults.get(pEx);
			}
			
			pEx.setNewState("Target Available");
			pEx.setNewIsShadowing(false);
			// After the restore the pair is set to direction true, whatever the sequence direction
			// is.
			pEx.setNewDirection(true);
			
			Hashtable sequences = ((Hashtable) getStateMgr().getCopyRules().getSequences());
			Enumeration seqEnum = sequences.elements();

			// Every GM master sequence is checked. Only a master pair on the same target that is
			// Recovering or Unknown is moved to Target Available as inconsistent. Pairs in any
			// other state belong to another GM driver and are left alone.
			while (seqEnum.hasMoreElements()) {
				String masterSeqName = null;
				Sequence seq = (Sequence) seqEnum.nextElement();
				String seqJob = seq.getSequenceJob();
				if ("GM_MASTER_RELATIONSHIP".equals(seqJob) || "GM_MASTER_IR_RELATIONSHIP".equals(seqJob)) {
					Log.info(this, METHOD, "have a master sequence and it is " + seq.getName());
					masterSeqName = seq.getName();
					
					PairLocal acpair = Repository.pair.findPairByTargetAndSequence(pEx.getTargetID(), sessionName, masterSeqName);
					if (acpair != null) {
						if (acpair.getState().equals("Recovering") || acpair.getState().equals("Unknown")) {
							Log.info(this, METHOD, "BC pair consistency: " + pEx.getIsConsistent() + " update AC pair in db");							
							Repository.pair.updatePairStateAndConsistency(acpair, "Target Available", false);
	
							// A failure while updating the related GM_XD pair is logged and does
							// not stop the FRR completion event.
							try{
							String gcSequence = getStateMgr().getCopyRules().getSequence(masterSeqName)
									.getRelatedSequence("GM_XD_RELATIONSHIP");
							PairLocal gcPair = Repository.pair.findPairByAssociatedPairAndSequence(pEx, gcSequence);
							if (gcPair != null) {
								PairExtended gcPairEx = new PairExtended(gcPair);
						        Repository.pair.updatePairConsistency(gcPair, acpair.getTimestamp(), pEx.getIsConsistent());
							}
							}
							catch(Exception e){
								Log.exception(this,  METHOD,  e);

							}
						}
						else { 
							Log.info(this, METHOD, "Received FRR complete event but pair for seq " + acpair.getSequenceName() + " is not in a recovering state so it must be for another GM driver...ignore");
						}
					}
					else {
						Log.info(this, METHOD, "did not find a Master pair");
					}
				}
			}
			
			
			// A message ID whose parsed result type is nonzero counts as an error in the event.
			boolean old_isError 
				= (CmdResult.parseResultType(pEx.getOldMessageID()) != CmdResult.INFO);
			boolean new_isError 
		     	= (CmdResult.parseResultType(pEx.getMostRecentMsgID()) != CmdResult.INFO);
		
			// The event is built before updatePairInDB, so its old-state fields come from the pair
			// as it was stored.
			sce = 	new FRRCompleteEvent(	pEx.getSourceID(), 
					pEx.getTargetID(), 
					"frr issued", 
					pEx.getState(),
					pEx.getIsConsistent(), 
					pEx.getIsShadowing(), 
					old_isError,
					pEx.getTimestamp(),
					pEx.getNewState(),
					pEx.getNewIsConsistent(),
					pEx.getNewIsShadowing(),
					new_isError,
					pEx.getNewTimestamp());
			
			// the master state change is going to be reported by the master driver...
			
			Log.info(this, METHOD, "Update BC pair in db");
			updatePairInDB(pEx);

		} else if ((currState.equals("Terminating")) && ("Defined".equals(newState))) {

			Log.info(this, METHOD, "Changing state from Terminating to Defined");
	        // Completes a withdraw that earlier left the pair Terminating. Consistency is left as
	        // stored.
	        PairExtended pEx = new PairExtended(pair);	
	        pEx.setNewState("Defined");
	        pEx.setNewIsShadowing(false);
	        
	        updatePairInDB(pEx);
			if (null == sce) {
				sce = new StateChangeEvent(	null, 
							pEx.getState(),
							pEx.getIsConsistent(),
							pEx.getIsShadowing(),
							false,
							pEx.getTimestamp(),
							pEx.getNewState(),
							pEx.getNewIsConsistent(),
							pEx.getNewIsShadowing(),
							false,
							pEx.getNewTimestamp());
			}
		} else if (("Defined".equals(newState) || relEvent.getNumberOutOfSync() == 0)
				&& currState.equals("Target Available")){
			boolean changeShadowing = true;
			/* The consistency of the pair isn't changed in this method */

			Log.trace(this, METHOD, "Querying hw for pair state and OOS if necessary");
			
			
			// requeryPair returns the refreshed pair mapped to the relationship to use. The first
			// entry replaces both pe and relEvent.
			PairExtended pe = new PairExtended(pair);
			Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults = requeryPair(pe, relEvent, policy);
			
			Iterator iterator = queryResults.keySet().iterator();
			if(iterator.hasNext()){
				PairExtended pairEx = (PairExtended) iterator.next();
				pe = pairEx;
				relEvent = queryResults.get(pairEx);
			}
			
			/* Now we check to see if the relationship is Established and has an OOS > 0... */
			Log.info(this, METHOD, "hwrelstate = " + relEvent.getPairState() + " rel OOS = " + relEvent.getNumberOutOfSync()
					+ " pair.getState() = " + pe.getState());
			// An established relationship that still has out-of-sync tracks means background copy
			// is running, so the pair keeps shadowing and no event is sent.
			if ((relEvent.getPairState().equals("PIT_ESTABLISHED")) && (relEvent.getNumberOutOfSync() > 0)) {
				/* Do nothing, go to TS */
				changeShadowing = false;
			}else if (relEvent.getPairState().equals("Defined")
						&& this.areLastEstablishFlagsPersistent()
						&& !pe.getState().equals("Defined")
						&& !pe.getPendingState().equals("Restored")
							){
				Log.trace(	this, METHOD,
						"the pair went defined on the hw but should " +
						"have been persistent and wasn't terminated by tpcr");
				changeShadowing = false;
				
				RMCmdResult cmdresult = new RMCmdResult(
						"IWNR2072E", 
	    					new String[]{sessionName, pe.getCopysetID(), pe.getSourceID(), pe.getTargetID()});
			     cmdresult.setSession(sessionName);
				
		     	Log.message(this, METHOD, cmdresult);
		     	
		     	Repository.pair.updatePairInformation(pe, 
			     		"Defined", 
			     		"", 
			     		true,
			     		"", 
			     		false, 
			     		false, 
			     		cmdresult);
			
			} else 	if (getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {
				changeShadowing = false;
			}
			// Only shadowing changes here. The event keeps state and consistency and flips
			// shadowing from its stored value to false.
			if (changeShadowing) {
							
				Repository.pair.updatePairIsShadowing(	sessionName,
						pair.getSourceID(),
						pair.getTargetID(),
						false);

				if (!ignoreOOS) {
					boolean isError = (pair.getLastResult().getResultType() != CmdResult.INFO);
					sce = new StateChangeEvent(null, 
							currState,
							pair.getIsConsistent(),
							pair.getIsShadowing(), 
							isError,
							pair.getTimestamp(), 
							currState,
							pair.getIsConsistent(),
							false,
							isError,
							pair.getTimestamp());
				}
			}
		} else if (discover && currState.equals("Defined")
				&& "PIT_ESTABLISHED".equals(newState)) {
			
			// Reached only from a discover stateCheck, so an existing relationship on the hardware
			// becomes Target Available, consistent and shadowing without issuing a flash.
			Log.info(this, METHOD, "assimilate existing defined relationship found on the hw");
			
            PairExtended pEx = new PairExtended(pair);	
			
			pEx.setNewState("Target Available");
			pEx.setNewIsConsistent(true);
			pEx.setNewIsShadowing(true);
			
			if (relEvent != null){
				if (relEvent.getAllCopyModes() != null ) {
					// If any copy mode parses to 11, wasLastFlashIncremental is set, so the next
					// incremental flash takes the incremental path instead of a full terminate and
					// reflash. A mode that does not parse is logged and skipped.
					for (String mode: relEvent.getAllCopyModes()) {
						try {
							if (Integer.valueOf(mode)== 11) {
								Log.info(this, METHOD, "discovered pair was established with incremental bit");
								wasLastFlashIncremental = true;
							}
						} catch (Throwable e) {
							Log.exception(this, METHOD, e);
						}
					}
				}
			}

			updatePairInDB(pEx);

			if (null == sce) {
				sce = new StateChangeEvent(null, 
							pEx.getState(),
							pEx.getIsConsistent(),
							pEx.getIsShadowing(),
							false,
							pEx.getTimestamp(),
							pEx.getNewState(),
							pEx.getNewIsConsistent(),
							pEx.getNewIsShadowing(),
							false,
							pEx.getNewTimestamp());
			}
		} else {
			Log.trace(this, METHOD, "Nothing to do with this event.");
			sce = null;
		}
		Log.exit(this, METHOD, sce);

		return sce;
	}
	
	
	/**
	 * Single-pair query used by changePairState. With ISSUE it queries in the pair's own
	 * direction. Either way the pair is re-read from the Repository, and the refreshed pair is
	 * mapped to the relationship chosen.
	 */
	Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> requeryPair(PairExtended pair, Relationship<ESSVolumeIdentification, ESSVolumeIdentification> hwRel, QueryPolicy policy){
		String METHOD = "requeryPair";
		Log.entry(this, METHOD, policy);
		
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults 
			= new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		
		switch(policy){
		case AVOID:
			break;
		case ISSUE:
		default:
			Collection<PairExtended> pairCol = new ArrayList<PairExtended>();
			pairCol.add(new PairExtended(pair));
			queryResults =  hwQueryPairs(true, pair.getDirection(), pairCol);
		
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> newHwRel = queryResults.get(pair);
			if(newHwRel != null){
				hwRel = newHwRel;
			}
			break;
		}
			
		PairLocal freshPair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), sessionName);
		if (null != freshPair) {
			pair = new PairExtended(freshPair);
		}

		queryResults.put(pair, hwRel);
		Log.exit(this, METHOD);

		return queryResults;
	}
	
	
	/**
	 * This will take a collection of pair events, determine if they need to issue a query to the hw and then issue 
	 * the queries, updating the pairs in the db.
	 * @param pairEvents
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener){
		// Events needing a hardware query are batched into one query per direction, while the rest
		// are handled one at a time. Events without a query are reported to the listener first,
		// then those from the bulk query. A null collection is ignored.
		String METHOD = "changePairStates";
		Log.entry(this,METHOD);

		if(pairEvents == null){
			Log.exit(this, METHOD, "pairEvents was null.");
			return;
		}
		Log.info(this,METHOD, "Processing " + pairEvents.size() + " events.");
		
		Collection<PairEvent> pairEventsThatNeedQuery = new ArrayList<PairEvent>();
		Collection<PairEvent> pairEventsWithoutQuery = new ArrayList<PairEvent>();
		
		for(PairEvent event : pairEvents){
			PairLocal eventPair = event.getPair();

			/* Get the latest version of the pair */
		    PairLocal pLatest = Repository.pair.findPair(eventPair.getSourceID(), eventPair.getTargetID(), eventPair.getSessionName());
		    // The stored pair replaces the event's copy, so needsToIssueHwQuery decides on the
		    // current state.
		    if(pLatest != null){
		    	event = new PairEvent(pLatest, event.getRelationship(), event.getEvent());
		    }
			
			if(needsToIssueHwQuery(event.getPair(),event.getRelationship())){
				pairEventsThatNeedQuery.add(event);
				
			}else{
				pairEventsWithoutQuery.add(event);
			}
		}
		
		/* Call the single changePairState method for each pair becuase we will not need to issue a query */
		for(PairEvent event : pairEventsWithoutQuery){
			StateChangeEvent localEvent = changePairState(event.getPair(), event.getRelationship());
			if (localEvent == null) {
				// do nothing
			} else {
				listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
			}
		}
		
		if(pairEventsThatNeedQuery.size() > 0){
			/* query the hw and update the pairs in the database */
			Collection<StateChangeEvent> events = changePairStateBulk(pairEventsThatNeedQuery);
			/* reporting the state change events to the event listener. */
			for(StateChangeEvent localEvent : events){
				listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
			}
		}

		Log.exit(this,METHOD);
	}


	/**
	 * This will query the hardware and update the pairs of the given events.
	 * @param pairEventsThatNeedQuery
	 * @return the collection of state change events that were generated as a result of the queries
	 */
	private Collection<StateChangeEvent> changePairStateBulk(Collection<PairEvent> pairEventsThatNeedQuery) {
		// Applies the Target Available checks of changePairState to every pair returned by the
		// bulk query, whatever its stored state. Pairs whose query failed are absent from the
		// results and get no event.
		String METHOD = "changePairStateBulk";

		Collection<StateChangeEvent> sces = new ArrayList<StateChangeEvent>();

		Log.trace(this, "changePairStateBulk",
				"Querying hw for pair state and OOS");

		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> allQueryResults = issueQueries(pairEventsThatNeedQuery);

		List<CmdResult> msgResults = new ArrayList<CmdResult>();
		CmdResult cmdresult = null;

		for (Map.Entry<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> entry : allQueryResults.entrySet()) {
			boolean changeShadowing = true;
			
			PairExtended pe = entry.getKey();
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> rel = entry.getValue();
			PairLocal pair = pe;
			
			// The state is taken from the queried copy before it is refreshed, so events report
			// the state seen when the query was built.
			String currState = pair.getState();

			/*Update with latest version of the pair in the db*/
			PairLocal freshPair = Repository.pair.findPair(pe.getSourceID(), pe.getTargetID(), sessionName);
			if (null != freshPair) {
				pair = freshPair;
			}
			
			if (rel != null) {
				Log.info(this, "changePairStateBulk", "hwrelstate = " + rel.getPairState() + " rel OOS = "
						+ rel.getNumberOutOfSync() + " pair.getState() = " + pair.getState());
			} else {
				Log.info(this, "changePairStateBulk", "rel == null, pair.getState() = " + pair.getState());
			}
			/* Now we check to see if the relationship is Established and has an OOS > 0... */
			if ((rel != null) && (rel.getPairState().equals("PIT_ESTABLISHED")) && (rel.getNumberOutOfSync() > 0)) {
				/* Do nothing, go to TS */
				changeShadowing = false;
			} else if ((rel != null) 
					&& (rel.getPairState().equals("Defined"))
					&& this.areLastEstablishFlagsPersistent()
					&& !pair.getState().equals("Defined")
					&& !pe.getPendingState().equals("Restored")){
				Log.warning(this, "changePairStateBulk", 
						"the pair went defined on the hw but should " +
						"have been persistent and wasn't terminated by tpcr");
				changeShadowing = false;
				
				// Each unexpected Defined pair is recorded individually. The messages are logged
				// once, collected under IWNR2099E after the loop.
				cmdresult = new CmdResult(
						"IWNR2072E", 
	    					new String[]{sessionName, pe.getCopysetID(), pe.getSourceID(), pe.getTargetID()});

				Repository.pair.updatePairInformation(pe, 
			     		"Defined", 
			     		"", 
			     		true,
			     		"", 
			     		false, 
			     		false, 
			     		cmdresult);
				
				 msgResults.add(cmdresult);
				 
		     } else if (getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {
				changeShadowing = false;
			}

			if (changeShadowing) {
				Repository.pair.updatePairIsShadowing(sessionName, pair.getSourceID(), pair.getTargetID(), false);
				boolean isError = (pair.getLastResult().getResultType() != CmdResult.INFO);
				
				StateChangeEvent sce = new StateChangeEvent(null, 
						currState, 
						pair.getIsConsistent(), 
						pair.getIsShadowing(),
						isError, 
						pair.getTimestamp(), 
						currState,
						pair.getIsConsistent(),
						false,
						isError,
						pair.getTimestamp());
				
				sces.add(sce);
			}
		}
		
		/*If we have any pairs that failed, then we log them as a collection instead of each one*/
		if(!msgResults.isEmpty()){
			RMCmdResult result = new RMCmdResult("IWNR2099E", new String[]{sessionName},
					 msgResults.toArray(new CmdResult[msgResults.size()]));
			result.setSession(sessionName);
			Log.message(this, "changePairStateBulk", result);
		}
		return sces;
	}


	/**
	 * Take a collection of pairs to be queried and issue the query, splitting the pairs into those with a direction of forward and reverse.
	 * This way we query the hw once to get the FC relationships of all of the pairs in the same direction.
	 * @param pairEventsThatNeedQuery
	 * @return
	 */
	private Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> issueQueries(Collection<PairEvent> pairEventsThatNeedQuery) {
		// Pairs are grouped by their own direction, so the hardware is queried at most twice.
		// Reverse results are added last and replace forward entries with equal keys.
		Collection<PairExtended> pairColForward = new ArrayList<PairExtended>();
		Collection<PairExtended> pairColReverse = new ArrayList<PairExtended>();
		for(PairEvent pairEvent : pairEventsThatNeedQuery){
			PairLocal pair = pairEvent.getPair();
			PairExtended pe = new PairExtended(pair);
			
			/*Check to see what direction we should be querying each source.*/
			if(pair.getDirection()){
				pairColForward.add(pe);
			}else{
				pairColReverse.add(pe);
			}
		}
		
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResultsForward = new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResultsReverse	= new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
		
		if(pairColForward.size() > 0){
			queryResultsForward = hwQueryPairs(true, true, pairColForward);
		}
	    if(pairColReverse.size() > 0){
	    	queryResultsReverse = hwQueryPairs(true, false, pairColReverse);
	    }
	    
	    Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> allQueryResults = new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>();
	    allQueryResults.putAll(queryResultsForward);
	    allQueryResults.putAll(queryResultsReverse);
	    
		return allQueryResults;
	}


	/**
	 * The order of the checks matters. A poller-generated PIT event always needs a query, even for
	 * Restoring or Terminating going Defined. Otherwise only a Target Available pair whose
	 * relationship went Defined or reached zero OOS is queried, and only when OOS is not ignored.
	 * Invalid OOS tracks always force a query.
	 */
	public boolean needsToIssueHwQuery(PairLocal pair, Relationship relEvent) {
		String METHOD_NAME = "needsToIssueHwQuery";

		if ((relEvent == null) || (pair == null)) {
			Log.trace(this, "needsToIssueHwQuery", "pair or relationship was null");
			return false;
		}

		String currState = pair.getState();
		String newState = relEvent.getPairState();

		if (!(relEvent instanceof ESSPITRelationship)) {
			Log.trace(this, "needsToIssueHwQuery", "Event was not ESSPITRelationship");
			return false;
		}
		
		if(relEvent.wasStateChangeGeneratedByPoller()){
			return true;
		}

		/*Turn the Relationship to an ESSPITRelationship*/
		ESSPITRelationship ESSPITRelEvent = ((ESSPITRelationship) relEvent);

		if (	(currState.equals("Restoring") && (newState.equals("Defined"))) || 
				(currState.equals("Terminating") && ("Defined".equals(newState)))) {
			return false;
		}
		
		/* Tracks is invalid for the source...this happens randomly. */
		if (ESSPITRelEvent.isOOSTracksInvalid() ) {		
			return true;
		}
		
		/* Only a target available pair whose relationship went defined or has no out of sync tracks is queried, unless OOS is ignored. */
		else if ((!"Defined".equals(newState) && relEvent.getNumberOutOfSync() != 0)
				|| !currState.equals("Target Available")
				|| getStateMgr().getCopyRules().getSequence(sequenceName).isIgnoreOOS()) {

			return false;
			
		} else {
			return true;
		}
		
	}

	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		/* Does not make sense for this driver. */
		return null;
	}

	/**
	 * Discover runs a stateCheck that also checks Defined pairs and assimilates established
	 * relationships. Failures are logged inside stateCheck, and the result is always empty.
	 */
	public CmdResult[] discover(CmdFlags flags, String timestamp) throws ControlException {
		String METHOD= "discover";
		Log.entry(this, "discover");
		
		stateCheck(true);
		
		Log.exit(this, "discover");
		return new CmdResult[0];
	}

	
	@Override
	public void stateCheck(){
		// The periodic check skips Defined pairs and does not run while the session status is -1.
		stateCheck(false);
	}
	

	/**
	 * This will go to the hardware to check source and target pair/relationship
	 * relations and their state.
	 */
	public void stateCheck(boolean discover) {
		// Restoring pairs are queried in the reverse of the sequence direction, because the
		// restore runs from target to source. Only Terminating pairs whose relationship is gone
		// are collected for the final write here. Every other change is written inside
		// changePairState. Exceptions are logged, never thrown.
		Log.entry(this, "stateCheck", sessionName + " " + driverName + " sequence is " + sequenceName + " discover=" + discover);
		
		try {
			StateMgr statemgr = this.getStateMgr();
			if (statemgr != null) {
				if(!discover){
					if(statemgr.getStatus() == -1){
						Log.trace(this,	"stateCheck", "This session is inactive, not going to perform hardware state check.");
						Log.exit(this, "stateCheck", driverName);
						return;
					}
				}

				Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				if ( (pairs == null) || (pairs.size() == 0) ) {
					Log.exit(this, "stateCheck", driverName);
					return;
				}
				
				// Despite its name, this list holds every pair that is not Restoring. Defined
				// pairs are included only when discovering.
				ArrayList<PairExtended> allTgtAvailORDefinedPairEx = new ArrayList<PairExtended>(pairs.size());
				ArrayList<PairExtended> allRestoringPairsEx = new ArrayList<PairExtended>(pairs.size());
				List<PairExtended> pairsToUpdate = new ArrayList<PairExtended>(pairs.size());
				
				boolean seqdir = getSequenceDirection();
				
				for (PairLocal p : pairs) {
					PairExtended pEx = new PairExtended(p);
					
					/* Won't be checking Defined pairs if it is not a discover command.*/
					if (pEx.getState().equals("Defined")) {
						if (discover) {
							allTgtAvailORDefinedPairEx.add(pEx);
						}else{
							Log.trace(
									this,
									"stateCheck",
									pEx.getSourceID()
											+ " is Defined. Not checking the hardware for this pair.");
						}
					} else if (pEx.getState().equals("Restoring")) {
						allRestoringPairsEx.add(pEx);
					} else {
						allTgtAvailORDefinedPairEx.add(pEx);						
					}
				
				}
				
				if(!allTgtAvailORDefinedPairEx.isEmpty()){
					pairsToUpdate.addAll(checkHardware(allTgtAvailORDefinedPairEx, seqdir, discover));
				}
			
				// you are in the middle of doing an FRR							
				if(!allRestoringPairsEx.isEmpty()){
					// Discover is always false for Restoring pairs, so they are never assimilated.
					pairsToUpdate.addAll(checkHardware(allRestoringPairsEx, !seqdir, false));
				}
				
				if(!pairsToUpdate.isEmpty()){
					updatePairsInDB(pairsToUpdate);				
				}
			
			} else {
				Log.trace(this, "stateCheck",
						"statemgr not found...not yet initialized?");
			}
		} catch (Exception e) {
			Log.exception(this, "stateCheck", e);
		}

		Log.exit(this, "stateCheck", driverName);
	}
	
	/* The actual work for the stateCheck method in question*/
	private List<PairExtended> checkHardware(ArrayList<PairExtended> pairs, boolean direction, boolean discover){
		String METHOD = "checkHardware";
		Log.entry(this, METHOD, sessionName + " " + direction);
		
		List<PairExtended> pairsToUpdate = new ArrayList<PairExtended>();

		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pairResults;
		try {
			pairResults = hwQueryPairs(true, direction, pairs, true, false);
		} catch (FCQueryException e) {
			RMLog.log.exception(this, METHOD, e);
			return pairsToUpdate;
		}
		
		for (PairExtended pEx : pairs) {
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relationship = pairResults.get(pEx);
			// get the latest version of the pair from the db
			pEx = new PairExtended(Repository.pair.findPair(pEx
					.getSourceID(), pEx.getTargetID(), pEx
					.getSessionName()));

			// A Terminating pair with no relationship on the hardware has finished withdrawing, so
			// it goes to Defined without shadowing.
			if ("Terminating".equals(pEx.getState())
					&& null == relationship) {
				Log.trace(this, METHOD, "No Relationship returned for "
						+ pEx.getSourceID());

				pEx.setNewState("Defined");
				pEx.setNewIsShadowing(false);

				pairsToUpdate.add(pEx);
			} else {
				// AVOID because the relationship was just read. changePairState writes its changes
				// to the Repository; the event it returns is not passed on from here.
				changePairState(pEx, relationship, QueryPolicy.AVOID, discover);
			}
		}

		return pairsToUpdate;
	}


	@Override
	public CmdResult[] setOptions() {
		/* Does not apply to this driver. */
		return null;
	}

	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		/* Does not use this. */
		return null;
	}

	/**
	 * Wraps the single pair in a list. Its results are looked up by the same instance.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		if (pair == null){
			throw new IllegalArgumentException("pair cannot be null.");
		}
		Map<PairLocal, CmdResult[]> results = createPairs(Arrays.asList(new PairLocal[]{pair}), flags, timestamp, null);
		return results.get(pair);
		
	}
	
	@Override
	public <T extends PairLocal> Map<T, CmdResult[]> createPairs(Collection<T> pairs,
			CmdFlags flags, String timestamp, CommandStatusListener statusListener) throws ControlException {
		
		// Four cases. New pairs are flashed at once when the sequence option asks for it and some
		// pair of the sequence is already Target Available. In a Prepared FC session they become
		// Prepared without touching the hardware. In a Target Available session after a backup
		// recovery they are marked with IWNR2037W and that backup time. Otherwise only IWNR2001I
		// is recorded. All pairs are written once at the end. Null flags become empty flags.
		String METHOD = "createPairs";
		Log.entry(this, METHOD, pairs.size(), flags);
		if(flags == null){
			flags = new CmdFlags();
		}
		
		Date date = RMUtil.parseFormattedDate(timestamp);
		ArrayList<PairExtended> pExs = new ArrayList<PairExtended>(pairs.size());
		Map<T, PairExtended> tToPExMap = new HashMap<T, PairExtended>(pairs.size());
		
		for(T pair : pairs){
			PairExtended pEx = new PairExtended(pair);
			pExs.add(pEx);
			tToPExMap.put(pair, pEx);
		}
		SessionLocal sesLocal = SessionDBCmdHandler.findSession(sessionName);
		boolean sequenceDirection = getSequenceDirection();
		Log.trace(	this, 
					METHOD,
					"sequenceDirection:" + sequenceDirection);

		// establishIfShadowing is checked first. arePairsInTgtAvail counts the whole sequence, not
		// only this driver.
		if (establishIfShadowing() && arePairsInTgtAvail()) {
			Log.trace(this, METHOD, "This pair needs to be flashed on the HW.");

			FCFlags hwFlags = buildHWFlags(1, flags);
			copyCmd(sequenceDirection, pExs, "", hwFlags, "IWNR2001I", timestamp);
			
			/*Parse the results of the establish*/
			for(PairExtended pEx : pExs){
				if(pEx.isNewMsgIDSuccess()){

					pEx.setNewState("Target Available");
					pEx.setNewIsShadowing(true);
					pEx.setNewIsNew(false);
					
					// FLASH_ALWAYS_SET_ISCONSISTENT_FALSE takes precedence.
					// FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT leaves the stored value. Otherwise a
					// successful flash makes the pair consistent. flash applies the same rule.
					if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
						pEx.setNewIsConsistent(false);
					} else if (!flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
						pEx.setNewIsConsistent(true);
					}
				} else {
					pEx.setNewState("Defined");
					pEx.setNewIsConsistent(false);
					pEx.setNewIsShadowing(false);
					pEx.setNewIsNew(true);
				}
			}
		} else if ("Prepared".equals(sesLocal.getState()) // If the session is prepared, we cannot make any
													// changes to the hardware
				&& isPointInTimeCopyRules()) {
			
			for(PairExtended pEx : pExs){
				pEx.setNewState("Prepared");	// pairs added to a prepared pit session should move their 
				// state to prepared
				pEx.setNewIsShadowing(true);
				pEx.setNewIsConsistent(false);
				pEx.setNewTimestamp("");
				pEx.setNewIsNew(false);
				
				pEx.setNewMsgID("IWNR2001I", date);
				
			}
			
		} else if ("Target Available".equals(sesLocal.getState())) {
			// If the session is in target available state, the new pairs can
			// not
			// be incorporated into the
			// current recovery pair flashes.
			String recoveredBackupTime = recoveredToBackup();
			// With no recovered backup time, the pairs are written back unchanged and get no new
			// message.
			if (recoveredBackupTime != null) {

				for(PairExtended pEx : pExs){
					pEx.setNewIsConsistent(false);
					pEx.setNewIsNew(true);
					pEx.setNewDirection(sequenceDirection);
					pEx.setNewPendingState("");
					pEx.setNewMsgID("IWNR2037W", date);
					pEx.setNewBackupTime(recoveredBackupTime);
				}
			}
		} else {
			Log.trace(this, METHOD, "Do not need to establish this pair on HW.");
			for(PairExtended pEx : pExs){
				// ExtentedPair method to set the newMsgId, but keeps the
				// current state
				pEx.setNewMsgID("IWNR2001I", date);
			}
		}
		
		updatePairsInDB(pExs);

		Map<T, CmdResult[]> allResults = new HashMap<T, CmdResult[]>(pairs.size());
		for(T pair : pairs){
			PairExtended pEx = tToPExMap.get(pair);
			// Each pair is packaged with its own results, keyed by the caller's instance.
			CmdResult[] pairResults = ResultPackage.cmdExit(	pEx,
													    true,
														null,
														date,
														true);
			allResults.put(pair, pairResults);
		}
		
		Log.exit(this, METHOD);
		return allResults;
	}

	
	/**
	 * True only when the copy rules type is exactly "FC".
	 */
	private boolean isPointInTimeCopyRules() {
		
		StateMgr statemgr = this.getStateMgr();
		/* if the session type is flash?*/
		return "FC".equals(statemgr.getCopyRules().getType());
	}

	/*
	 * If a pair exists in the target available state in CSM, a new pair added
	 * to the session will need to be flashed. This should only be used when the
	 * sequence options is set for it.
	 */
	private boolean arePairsInTgtAvail() {

		Collection<PairLocal> pairs = Repository.pair.findPairsBySequenceAndState(sessionName, sequenceName, "Target Available");
		Log.exit(this, "arePairsInTgtAvail", "num target available pairs:" + pairs.size());

		return (!pairs.isEmpty());
	}

	/*
	 * Returns true if any pairs of this driver are marked shadowing in CSM.
	 */
	private boolean arePairsShadowing() {

		int numShadowing = Repository.pair.findNumPairsInDriverByShadowing(sessionName, driverName, sequenceName, true);
		Log.exit(this, "arePairsShadowing", "num shadowing pairs:" + numShadowing);

		return (numShadowing != 0);
	}

	public boolean establishIfShadowing() {

		StateMgr sm = this.getStateMgr();
		
		Sequence seq = sm.getCopyRules().getSequence(sequenceName);
		// The options for the current production role win. Otherwise the "default" options are
		// used.
		SequenceOptions so = seq.getSequenceOption(sm.getProductionRole());
		if (so == null) {
			// if the non-default was not found get the default
			so = seq.getSequenceOption("default");
		} else {
			Log.trace(this, "establishIfShadowing",
					"found non-default sequence options");
		}

		boolean establishIfShadowing = so.getEstablishIfActive();
		Log.exit(this, "establishIfShadowing",	"establishIfShadowing boolean:" + establishIfShadowing);

		return establishIfShadowing;
	}

	/**
	 * Null when this sequence has no related backup driver. Otherwise this is whatever the backup
	 * info reports as the last recovered backup.
	 */
	public String recoveredToBackup() {

		ESSBackupDriver backupDriver = getBackupDriver();
		if (backupDriver != null) {
			String recoveredBackupTime = backupDriver.getBackupInfo().getLastRecoveredBackup();
			return recoveredBackupTime;
		}
		return null;
	}

	
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		Log.entry(this, "deletePair", pair.getSourceID() + "|" + pair.getTargetID());
		
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		
		return deletePairs(pairs, flags, timestamp);
	}

	/**
	 * A pair that is already Defined, or every pair when the state manager is Defined, is only
	 * marked Defined in the Repository. The rest are withdrawn on the hardware. If a recovery
	 * relationship is found they are withdrawn by consistency group through the SGC command;
	 * otherwise a plain FC withdraw is used. Sequence direction comes from the database, and a
	 * database error becomes IWNR2999E.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		Log.entry(this, "deletePairs", pairs.size());
		
		Date date = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection;
		try {
			sequenceDirection = SessionDBCmdHandler.findSequenceDirection(
					sessionName, sequenceName);
		} catch (CSMDBException e2) {
			Log.exception(this, "exception", e2);
			throw new ControlException("IWNR2999E", new String[] {});
		}

		Log.trace(this, "deletePair", "sequenceDirection:" + sequenceDirection);

		/*
		 * If there is a backup relationship, then we are going to need to
		 * remove the possible cg relationships first.
		 */
		boolean backupSupported = this.isBackupSupported();
		
		ArrayList<PairExtended> pairsToTerminate = new ArrayList<PairExtended>(pairs.size());
		ArrayList<PairExtended> allUpdatedPairs	= new ArrayList<PairExtended>(pairs.size());
		
		for(PairLocal pair : pairs ){
			PairExtended pe = new PairExtended(pair);
			
			/*
			 * Only ones that are not in a defined state need to be
			 * removed from the hardware.
			 */
			if ("Defined".equals(pair.getState()) || "Defined".equals(this.getStateMgr().getState())) {	

				allUpdatedPairs.add(markPairDefined(pe, date));
				
			} else {
				pairsToTerminate.add(pe);
			}
		}

		if (pairsToTerminate.size() > 0) {

			Log.trace(this, "deletePair", "This pair needs to be removed from the hardware.");
			boolean terminateException = false;

			/** Lists of cg's, targets and sources, needing to be terminated */
			HashMap<Integer, Collection<PairExtended>> cgsToTerminate = null;

			if (backupSupported) {
				ESSBackupDriver backupDriver = getBackupDriver();
				if (backupDriver != null) {

					int recoveredBackup = backupDriver.getBackupInfo().getLastRecoveredBackupID();

					// get the cgs involved in the recovery which need to be terminated.
					cgsToTerminate = getSGCRelationships(recoveredBackup,
							pairsToTerminate, "IWNR2002I", timestamp, lastFlashBackupRecovery);
				}
			} // end if recovery tracking

			// if we have found a recovery relationship, terminate it
			if (cgsToTerminate != null && !cgsToTerminate.isEmpty()) {
				SGCFlags sgcFlags = new SGCFlags(2, null);
				sgcFlags.addOption(60);

				/* Iterate over each cg and its pairs and terminate */
				for (Map.Entry<Integer, Collection<PairExtended>> cgPairsEntry : cgsToTerminate.entrySet()) {
					if (cgPairsEntry.getValue() != null && !cgPairsEntry.getValue().isEmpty()) {
						try {
							// flags must be non-null whenever a pair needs a hardware withdraw,
							// because getSoftDelete is read from it. The map key is passed as the
							// consistency group number.
							copyCmd(sequenceDirection, cgPairsEntry.getValue(), "", sgcFlags,
									"IWNR2002I", timestamp, flags.getSoftDelete(), cgPairsEntry.getKey());
						} catch (ControlException ce) {
							Log.exception(this, "deletePair", ce);
							terminateException = true;
							// On an exception every pair to terminate gets the exception's message
							// and keeps its state. Groups after the failing one are not attempted.
							for(PairExtended errorPair : pairsToTerminate){
								errorPair.setNewMsgID(ce.getMessageID(), date);
								allUpdatedPairs.add(errorPair);
							}
							break;
						}
					}
				}
				
			} else {

				/* There was no recovery relationship. Normal processing. */
				FCFlags fcFlags = new FCFlags(2, null);

				// Call a copyCommand with all of the pairs in the session.
				try {
					copyCmd(sequenceDirection, pairsToTerminate, "", fcFlags, "IWNR2002I", timestamp,
							flags.getSoftDelete());
				} catch (ControlException ce) {

					Log.exception(this, "deletePair", ce);
					terminateException = true;
					for(PairExtended errorPair : pairsToTerminate){
						errorPair.setNewMsgID(ce.getMessageID(), date);
						allUpdatedPairs.add(errorPair);
					}
				}
				
			}

			if (!terminateException) {
				for(PairExtended pe : pairsToTerminate){
					// A pair the hardware failed to withdraw keeps its state and is not marked
					// Defined.
					if (pe.getLastResult().getResultType() != CmdResult.INFO) {
						Log.warning(this,
								"deletePair",
								"There was an error trying to remove this pair from the hardware.");
						pe.setNewMsgID("IWNR2002I", date);
						allUpdatedPairs.add(pe);
					} else {
						allUpdatedPairs.add(markPairDefined(pe, date));
					}// end else hw success
				}
				
			} // end if terminate successful
		} // end if pairs to terminate exist
		
		try {
			// Clearing the incremental history only when this call covers every pair of the driver
			// makes the next flash a full one. For example, 4 of 4 pairs deleted clears it, while
			// 3 of 4 keeps it.
			int pairCount = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
			if (pairCount == pairs.size()) {
				if (wasLastFlashIncremental) {
					wasLastFlashIncremental = false;
				}
			}
		} catch (Throwable t) {
			Log.exception(this, "deletePair", t);
		}

		Log.exit(this, "deletePairs");
		return ResultPackage.cmdExit(allUpdatedPairs,
									true,
									null,
									date,
									true);
	}

	
	/**
	 * Writes the pair to the Repository at once and returns the same object so the caller can
	 * package its result.
	 */
	private PairExtended markPairDefined(
			PairExtended pe, Date date) {
		pe.setNewState("Defined");
		pe.setNewIsConsistent(false);
		pe.setNewIsShadowing(false);
		pe.setNewIsNew(true);
		pe.setNewTimestamp("");
		pe.setNewPendingState("");
		pe.setNewMsgID("IWNR2002I", date);

		Repository.pair.updatePairInformation(pe,
				pe.getNewState(),
				pe.getNewIsNew(),
				pe.getNewTimestamp(),
				pe.getNewIsConsistent(),
				pe.getNewIsShadowing(),
				pe.getLastResult());
		
		return pe;
	}

	
	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.FCInterface#prepFlash(com.ibm.csm.common.policy.flags.CmdFlags)
	 */
	public CmdResult[] prepFlash(CmdFlags flags, String timestamp) throws ControlException {
		// Modifies the caller's flags, so flash builds the commands and returns them without
		// executing. flags must not be null.
		flags.addCmdOption(ESSFCFlashCmdOption.DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS);		

		return flash(flags, timestamp);
	}
	
	/**
	 * Flash command.
	 */
	@Override
	public CmdResult[] flash(CmdFlags flags, String timestamp) throws ControlException {
		// Building the flags: empty flags are replaced by the sequence option flags. Flags
		// containing ApplyFCOptionsCmdFlag get the option flags added. PERSISTENT is added only if
		// the source box has the feature, unless BYPASS_PERSISTENT_CHECK_FOR_PRACTICE is set, in
		// which case it is added unchecked. Null flags become empty flags and skip the consistency
		// property.
		String METHOD="flash";
		Log.entry(this, "flash");
		
		boolean disableConsistentFlash = false;
		
		if(flags != null){
			ESSFCOptions p = getESSFCOptions();
			
			if(p != null) {
				
				if(flags.getCmdOptions().length == 0){
					/* The flags passed in were empty, so use the ones from the options. */
					flags = p.getFlags();
				}
				else if(allowsUserOptions(flags.getCmdOptions())){
					/* This user passed in options and has the option set to overwrite the picked flags */
					Log.debug(this, METHOD, "hasApplyFCOptions is True");
					CmdFlags newFlags = p.getFlags();
					for(CmdFlagOption option : newFlags.getCmdOptions()){
						if (option == ESSFCFlashCmdOption.PERSISTENT
								&& !flags.isOptionSet(ESSFCFlashCmdOption.BYPASS_PERSISTENT_CHECK_FOR_PRACTICE)) {
							// add persistent only if hardware has it
							if (hardwareHasFCFeature()) {
								flags.addCmdOption(option);
							} else {
								Log.warning(this, METHOD,
										"Persistent option selected, but hardware does not support it.");
							}
						} else {
							flags.addCmdOption(option);
						}
					}
				}
			}
			
			// The same property makes thaw return without running, so freeze and thaw are dropped
			// together.
			disableConsistentFlash = CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false);
			if (disableConsistentFlash) {
				Log.debug(this, METHOD, "Disabling the flash consistency for " + sessionName + " driver = " + driverName);
				flags.removeCmdOption(ESSFCFlashCmdOption.FREEZE);
			}
		}
		else{
			flags = new CmdFlags();
		}
		
		// With DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED, the flash runs only when no z/OS association
		// is set or it is "NoAssociation". Otherwise an empty result is returned with no hardware
		// work. The session-wide option key is checked before the one suffixed with the sequence
		// name.
		if (!disableConsistentFlash
				&& flags.isOptionSet(ESSFCFlashCmdOption.DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED)) {			
			StateMgr sm = this.getStateMgr();
			
		     /* check if the sysplex/system name is NoAssociation and then we can actually run the command */
		     String zOSAssociationName = null;
		     Hashtable<String, Options> sessOptions	= sm.getCopyRules().getOptions();
		     Options zOSAssoc	= sessOptions.get("ZOSSysplexOrSystemName");
			
		     if(zOSAssoc == null){
		    	 zOSAssoc = sm.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + this.getSequenceName());	    	 
		     }	     
			
			if((zOSAssoc != null) && ((Object) zOSAssoc instanceof ZOSSysplexOrSystemName)){
				ZOSSysplexOrSystemName zOSAssocOption = ((ZOSSysplexOrSystemName) (Object) zOSAssoc);
				if(zOSAssocOption.isSysplex()){			// if sysplex, check that sysplex
					zOSAssociationName = zOSAssocOption.getSysplexName();
				}else if(zOSAssocOption.isSystem()){	// if system, check that system
					zOSAssociationName = zOSAssocOption.getSystemName();
				}
			}			
			
			Log.trace(this, "flash", "zOSAssociationName to check is " + zOSAssociationName);
			
			if ((zOSAssociationName == null) || ("NoAssociation".equals(zOSAssociationName))) {
			     Log.trace(this, "flash", "zOSAssociationName is not set so we can issue the command");
			} else {
			     Log.trace(this, "flash", "zOSAssociationName is set to " + zOSAssociationName + " so do NOT run the command");
			     return new CmdResult[0];
			}
		}

		// Always flashes every pair of this driver.
		return flash(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), flags, timestamp);
	}
	
	private boolean hardwareHasFCFeature(){
		FeatureCodeService service = FeatureCodeServiceLocator.getInstance().getFeatureCodeService(sourceBox);
		return service.isFeatureCodeInstalled(FlashCopyFeatureCodes.PERSISTENT);
	}
	
	private boolean hardwareHasMultiIncrementalFeature() {
		String METHOD = "hardwareHasMultiIncrementalFeature";
		
		// A per-session property turns the feature off even when the hardware has it.
		// incrementalIsValid and the choice of incremental options both follow this.
		boolean disable = CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableMultiIncremental." + sessionName, false);
		if (disable) {
			Log.warning(this, METHOD, "Customer has disabled Multiple Incremental FlashCopy (i.e. Change"
					+ " Recording Type 2) for session " + sessionName + ".");
			return false;
		}
		
		FeatureCodeService service = FeatureCodeServiceLocator.getInstance()
				.getFeatureCodeService(sourceBox);
		return service.isFeatureCodeInstalled(FlashCopyFeatureCodes.MULTI_INCREMENTAL);
	}
	
	/**
	 * Matches on the option name, not on the option instance.
	 */
	private boolean allowsUserOptions(CmdFlagOption[] cmdFlagOptionArray) {
		for(CmdFlagOption option: cmdFlagOptionArray){
			if(option.getOptionName().equals("ApplyFCOptionsCmdFlag")){
				return true;
			}
		}
		return false;
	}

	/**
	 * The session-wide key "ESSFC" wins over "ESSFC" plus the sequence name. Null when neither is
	 * set.
	 */
	private ESSFCOptions getESSFCOptions(){
		String METHOD = "getESSFCOptions";
		CopyRules rules = getStateMgr().getCopyRules();
		
		ESSFCOptions p = (ESSFCOptions) rules.options.get("ESSFC");

		if(p == null) {
			String key = "ESSFC" + this.getSequenceName();
			p = (ESSFCOptions) (rules.getOptions().get(key));			
		}
		
		if(p != null){
			Log.debug(this, METHOD, "Found options: " + Arrays.toString(p.getFlags().getHWCmdOptions()));
		}
		
		return p;
	}
	
	private BackupRecoveryOptions getRecoveryOptions(){
		String METHOD = "getRecoveryOptions";
		CopyRules rules = getStateMgr().getCopyRules();
		
		// The same lookup as getESSFCOptions, with the key "Backup Recovery".
		BackupRecoveryOptions p = (BackupRecoveryOptions) rules.options.get("Backup Recovery");
		
		if(p == null) {
			String key = "Backup Recovery" + this.getSequenceName();
			p = (BackupRecoveryOptions) (rules.getOptions().get(key)); 
		}
		
		if(p != null){
			Log.debug(this, METHOD, "Found options: " + Arrays.toString(p.getFlags().getHWCmdOptions()));
		}
		
		return p;
	}
	
	
	/**
	 * Flashes the collection of pairs, with the given flags.
	 * @param pairs
	 * @param flags
	 * @param timestamp
	 * @return
	 * @throws ControlException 
	 */
	private CmdResult[] flash(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		// Order of steps: early exits with no hardware work, then the pairs are sorted, then
		// either the incremental/restore path or a full terminate and reflash, then the results
		// are marked. Pairs that failed because a relationship already existed get one more
		// terminate and reflash. The Repository is then updated in bulk or per pair, and
		// stateCheck runs if any pair was left Terminating.
		String METHOD = "flash";
		Log.entry(this, "flash(DriverLocal,Collection,CmdFlags)");
		
		boolean allFlashesSuccessfulAndConsistent = true;
		boolean useHWCG = false;
		Date date = RMUtil.parseFormattedDate(timestamp);
		
		boolean doNotExecuteReturnCCWs = false;
		if (flags.isOptionSet(ESSFCFlashCmdOption.DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS)) {
			doNotExecuteReturnCCWs = true;
		}

		boolean onlyFlashNewPairs = false;
		// The _IF_LAST_FLASH_INCREMENTAL variant applies only while this instance remembers an
		// incremental flash.
		if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_NEW_PAIRS_ONLY) ||
				(flags.isOptionSet(ESSFCFlashCmdOption.FLASH_NEW_PAIRS_ONLY_IF_LAST_FLASH_INCREMENTAL) && wasLastFlashIncremental)) 
		{
			onlyFlashNewPairs = true;
		}
		
		boolean onlyFlashConsistentPairs = false;
		if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_CONSISTENT_PAIRS_ONLY)) {
			onlyFlashConsistentPairs = true;
		}
		Log.trace(this, "flash", "onlyFlashNewPairs: " + onlyFlashNewPairs);
		
		boolean checkSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
		String checkSeqXConsistency_seqName = null;
		// If any pair of the named sequence is inconsistent, every pair gets IWNR2033E and the
		// flash is skipped. The messages are written to the Repository.
		if(checkSeqXConsistency){
			checkSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
			
			// find how many pairs are OOS in seqX
			int numInconsistent = Repository.pair.findNumPairsInSequenceByConsistency(sessionName, checkSeqXConsistency_seqName, false);
			
			if(numInconsistent > 0){
				Log.trace(this, "flash", "there are inconsistent pairs so do not do the automatic flash");
				
				// there are pairs out of sync in seqX
				ArrayList<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
				ArrayList<CmdResult> allResults = new ArrayList<CmdResult>(pairs.size());
				
				for(PairLocal p : pairs){
					// mark each pair with the error message
					PairExtended tempPair = new PairExtended(p);
					CmdResult tempPairResult 
						= new CmdResult("IWNR2033E", new String[]{tempPair.getSourceID(), tempPair.getTargetID(), sequenceName, sessionName, checkSeqXConsistency_seqName});
					tempPair.setLastResult(tempPairResult);
					
					allPairs.add(tempPair);
					allResults.add(tempPairResult);
				}
				updatePairsInDB(allPairs);
				
				return allResults.toArray(new CmdResult[0]);
			}
			
		}
		
		// These are the copy sets consistent in the named sequence. A successful flash below marks
		// a pair consistent only if its copy set is in this set.
		boolean useSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
		String useSeqXConsistency_seqName = null;
		Set<String> copysetsConsistentInSeqX = new HashSet<String>();
		if(useSeqXConsistency){
			useSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
			String[] currentCSIDs = getCopySetIDsFromPairs(pairs);
			copysetsConsistentInSeqX =  Repository.pair.findCopysetIDsForPairsBySequenceAndConsistency(sessionName, useSeqXConsistency_seqName, currentCSIDs, true);
		}

		// No hardware work and no Repository write. Every pair gets IWNR2747W.
		if (flags.isOptionSet(PointInTimeCmdOption.NO_FLASH_EXTERNAL_FAILOVER)) {
			ResultPackage resultPack = new ResultPackage(pairs, date);
			resultPack.setAllMsgs("IWNR2747W");
			Log.exit(this, "flash", "No flash external failover bit is set");
			
			return resultPack.cmdExit(false);
		}
		
		boolean restoreCmd = flags.isOptionSet(ESSFCFlashCmdOption.REVERSE_RESTORE);
		if(restoreCmd){
			Log.trace(this, "flash", "Processing a Restore user command");
		}
		String successMsg = (restoreCmd) ? "IWNR2018I" : "IWNR2016I";
		 
		boolean sequenceDirection = this.getSequenceDirection();
		
		Log.trace(this, "flash", "sequenceDirection:" + sequenceDirection);
		
		// Modifies the caller's flags so every command in this flash uses one timestamp.
		if(flags.getTimestamp() == null){
			flags.setTimestamp(RMUtil.getFormattedDate());
        }
		
		if (CSMConfiguration.get("csm.server.fail_if_tgt_online." + sessionName + "." + sequenceName, false)) {
			flags.addCmdOption(ESSFCFlashCmdOption.NO_ONLINE_TARGET);
			Log.trace(this, "flash", "Fail if target is online");
        }
		
		// pairsNotInTgtAvail and pairsInTgtAvail are both subsets of pairsAllToFlash. Pairs in
		// error are tracked separately and may be added to the lists after the loop.
		ArrayList<PairExtended> pairsNotInTgtAvail = new ArrayList<PairExtended>(pairs.size()); //pairs not in tgt avail that should be flashed
		ArrayList<PairExtended> pairsInTgtAvail = new ArrayList<PairExtended>(pairs.size()); 	//pairs in target available we should flash.
		ArrayList<PairExtended> pairsAllToFlash = new ArrayList<PairExtended>(pairs.size());	//all the pairs we want to flash.
		ArrayList<PairExtended> pairsInError	= new ArrayList<PairExtended>(pairs.size());	//pairs with errors
		
		for(PairLocal p : pairs){
			PairExtended tempPair = new PairExtended(p);
			

			Log.info(	this,
						"flash",
						"Pair with source: " + tempPair.getSourceID()
								+ " and target: " + tempPair.getTargetID()
								+ " state: " + tempPair.getState() 
								+ " recoverable: " + tempPair.getIsConsistent()
								+ " isNew: " + tempPair.getIsNew()
						);

			/* Check whether the last result of this pair is an error */
			boolean pairHasError = false;
			if ((tempPair.getLastResult() != null) && (tempPair.getLastResult().getResultType() != CmdResult.INFO)) {
				pairHasError = true;
			}
			
			// Only marks the pair. With this option the hardware step at the end is skipped.
			if (flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT)) {
				tempPair.setNewIsConsistent(false);
			}
			
			// Skipped before error tracking, so inconsistent pairs are never re-queried.
			if(onlyFlashConsistentPairs && !tempPair.getIsConsistent()){
				continue; //move to the next pair.
			}

			// A Target Available pair with an error is remembered for a later query. In a GM FC
			// journal sequence it is not reflashed while GM was paused with consistency. In other
			// sequences onlyFlashNewPairs keeps it as it is.
			if ("Target Available".equals(tempPair.getState())) {
				// If any of the pairs are in error, we will need to query the HW
				// and find which pair's are and are not
				// actually established on the HW.
				
				if(pairHasError){
					pairsInError.add(tempPair);
				}
				if (isGMFCJournalSequence()) {
					if (doCheckForPauseWithConsistency() && wasGMPausedWithConsistency()) {
						// The master FC JNLG in GM was paused with consistency,
						// so don't reflash this pair
						continue;//move to the next pair
					}
				} else {
					// Only marking the pairs that were in error and try to
					// reflash them. Otherwise, keeping them in tgt avail.
					if (onlyFlashNewPairs) {
						continue;
					}
				}
			}
				
			// If the same volumes are Target Available in another session's GM FC journal
			// sequence, and a participating GM or GMTurbo sequence there is shadowing, the pair is
			// marked Target Available with IWNR2016I and not flashed. An exception here is logged,
			// and the pair continues through normal processing.
			if (flags.isOptionSet(ESSFCFlashCmdOption.ASSIMILATE_IF_IN_ANOTHER_GM_FC_SEQUENCE)) {
				 boolean assimilate = CSMConfiguration.get("csm.server.assimilate_gm_fc_pairs", true);
				 if (assimilate) {
					try {
						boolean foundPairInAnotherSess = false;
							
						Log.info(this, "flash", "checking if pair " +  tempPair.getSourceID() + ":" + tempPair.getTargetID() +
								" was flashed in a different session");
						for (PairLocal pairInOtherSess : Repository.pair.findPairs(tempPair.getSourceID(), tempPair.getTargetID())) {
							if (!pairInOtherSess.getSessionName().equals(sessionName)) {
								if ("Target Available".equals(pairInOtherSess.getState())) {
									if (isGMFCJournalSequence(pairInOtherSess.getSessionName(),pairInOtherSess.getSequenceName())) {
										StateMgr smOtherPair = StateMgr.getStateMgr(pairInOtherSess.getSessionName());
										SessionInfo siOtherPair = smOtherPair.getSessionInfo();
										for(SequenceInfo seqInfo : siOtherPair.getSequences()) {
	
											if (siOtherPair.isSequenceParticipating(seqInfo)) {
												if (("GM".equals(seqInfo.getBaseCopyType())) // GM
														|| ("GMTurbo".equals(seqInfo.getBaseCopyType()))  // Turbo Journal
														) { 
													if (seqInfo.isShadowing()) {
														Log.debug(this, "flash", "assimilate pair and skip flash as pair " + 
																tempPair.getSourceID() + ":" + tempPair.getTargetID() +
																" was also flashed in session " + pairInOtherSess.getSessionName() + " and role pair " +
																pairInOtherSess.getSequenceName()
																		+ " and role pair " + seqInfo.getSequenceName());
														foundPairInAnotherSess = true;
														tempPair.setNewState("Target Available");
														tempPair.setNewIsShadowing(true);
														tempPair.setNewIsNew(false);
														tempPair.setNewMsgID("IWNR2016I", date);
														tempPair.setNewDirection(sequenceDirection);
														updatePairInDB(tempPair);
														break;
													}
												}
											}
										}
									}
								}
							}
						}
						if (foundPairInAnotherSess) {
							continue; 	//move to the next pair.
						}
					} catch (Exception e) {
						Log.exception(this, "flash", e);
					}
				}
			}
	
			if (!"Target Available".equals(tempPair.getState())) {
				pairsNotInTgtAvail.add(tempPair);
			} else if (!onlyFlashNewPairs) {
				pairsInTgtAvail.add(tempPair);
			}

			pairsAllToFlash.add(tempPair);
		}//end build pair loop

		//If we have pairs in err and need to check if they are in a TA state or not.
		if((onlyFlashNewPairs) && !(pairsInError.isEmpty())){
			Log.info(this, "flash", "onlyFlashNewPairs set and some pairs marked in error so query them");

			/*
			 * We will have to use the direction of the sequence because we
			 * know the direction of the pair will be the same.
			 */
			Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults 
				= hwQueryPairs(true, sequenceDirection, pairsInError);
			
			for(PairExtended pEx : pairsInError){
				Relationship<?, ?> rel = queryResults.get(pEx); 
				
				if (rel == null) {
					Log.warning(this, "flash", "Error was found on pair but query had no results for this pair " + pEx.getSourceID());
					pairsAllToFlash.add(pEx);
				} else {
					String hwPairState = rel.getPairState();
					if (hwPairState.equals("Defined")
							|| hwPairState.equals("PIT_FAILED")) {
						Log.warning(this, "flash", "pair was not on hw or was in a failed state " + pEx.getSourceID());
						pairsAllToFlash.add(pEx);
						pairsNotInTgtAvail.add(pEx);
					} else {
						Log.trace(this, "flash",
								"pair was on hardware but no errors with the relationship queried...clear the message");
						pEx.setNewMsgID("IWNR2016I", date);
						updatePairInDB(pEx);
					}
				}
			}
		}
		
		// With nothing to flash, or with NO_FLASH_MARK_INCONSISTENT, no hardware command is
		// issued. The pairs are only written as marked.
		if((pairsAllToFlash.size() > 0) && !(flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT))){

				Log.debug(this, "flash", "wasLastFlashIncremental = " + wasLastFlashIncremental);
				Log.debug(this, "flash", "lastFlashFRR = " + lastFlashFRR);
				
				// Incremental is invalid for a GM FC practice sequence without the
				// multi-incremental feature. It is dropped for this flash and IWNR2763W is logged.
				if(flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) && !incrementalIsValid() ){
					
					flags.removeCmdOption(ESSFCFlashCmdOption.INCREMENTAL);
					
					RMCmdResult cmdResult = new RMCmdResult("IWNR2763W", new String[]{sequenceName, sessionName, sourceBox});
					cmdResult.setSession(sessionName);
					Log.message(this, "flash", cmdResult);
				}
				
				// If old inc, new inc -> the incremental method
				// Old:Old -> Do full flash outside.
				// if restore flag is set in the cmdFlags then it is a normal Restore.
				if(	(wasLastFlashIncremental && flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) ||
					flags.isOptionSet(ESSFCFlashCmdOption.RESTORE) ||
					restoreCmd
					){

					if(!flags.isOptionSet(ESSFCFlashCmdOption.RESTORE) && !restoreCmd){
						Log.info(this,"flash","First flashing all the pairs that were not flashed with incremental yet.");
						
						//Terminate and then reflash the pairsNotInTgtAvail.
						termAndReflash(pairsNotInTgtAvail, sequenceDirection, timestamp, flags, "IWNR2016I", date, false);
						
					}else{
						Log.debug(this, "flash", "Issuing a restore to the active flashcopies");
					}
					
					FCFlags hwFCFlags = buildHWFlags(1, flags);
					
					if(flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)){
						hwFCFlags.addOption(25);
						
						/*If a FRR is requested, then use a different flag*/
                		if( restoreCmd && arePairsShadowing() && !lastFlashRestore){
                			hwFCFlags = buildFrrHWFlags(flags);
                			lastFlashFRR = true;
                			Log.info(this, "flash", "Issuing a Fast Reverse Restore");
                		}else{
                			if(lastFlashFRR){
                				lastFlashFRR = false;
                			}
    
							// Option 203 replaces 23 only outside GM FC journal sequences and when
							// the multi-incremental feature is installed and enabled.
							// termAndReflash makes the same choice with 202.
							if (!isGMFCJournalSequence() && hardwareHasMultiIncrementalFeature() ) {
								hwFCFlags.removeOption(23);
								hwFCFlags.addOption(203);
							} else {
								hwFCFlags.addOption(23);
							}
							
                			hwFCFlags.addOption(28);
                		}  
                		
					} else if (restoreCmd){
							hwFCFlags = buildFrrHWFlags(flags);
		                	lastFlashFRR = true;
		                	Log.info(this, "flash", "Issuing a Fast Reverse Restore");
		            }
					else{
                		hwFCFlags.addOption(28);
					}
					
					// Records whether this command was a restore, for the FRR check on the next
					// flash.
					if(restoreCmd){
						lastFlashRestore = true;
					} else{
						lastFlashRestore = false;
					}					
					
					Collection<CmdResult> results = copyCmd(doNotExecuteReturnCCWs, sequenceDirection, pairsInTgtAvail, "", hwFCFlags, successMsg, timestamp);
                	
                	// After an FRR the incremental history is dropped, so the next incremental
                	// flash starts with a full terminate and reflash.
                	if(lastFlashFRR){
                		wasLastFlashIncremental = false;
                	}
					
					// In CCW mode the built commands are returned, and no pair state or Repository
					// update follows.
					if ((doNotExecuteReturnCCWs) && (results != null)) {
						return results.toArray(new CmdResult[results.size()]);
					}
				}else{
					/* Just issue a full flash */
					/*Clear the last thing executed on the hw. */
					lastFlashRestore = false;
					
					//Terminate and then reflash all the pairs to flash.
					if(pairsAllToFlash.size()>0){
						Collection<CmdResult> results = termAndReflash(pairsAllToFlash, sequenceDirection, timestamp, flags, "IWNR2016I", date, doNotExecuteReturnCCWs);
						
						//If we have results and are returning the CCWs then return them. This should stop at this point.
						if ((doNotExecuteReturnCCWs) && (results != null)) {
							return results.toArray(new CmdResult[results.size()]);
						}
						
						if(flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)){
							wasLastFlashIncremental = true;
						}else{
							wasLastFlashIncremental = false;
						}
					}
				}
				
				
				Collection<PairExtended> reflashCandidates = new ArrayList<PairExtended>(pairsAllToFlash.size());
				
				boolean wasThereAnySuccessfulFlashes = false;
				String pendingState = "";
				CmdResult result = null;
				// A restore records pending state Restored and IWNR2029I for a bulk update. Other
				// flashes use IWNR2022I and clear lastFlashFRR, so FRR memory survives only a
				// restore.
				if(restoreCmd){		
					pendingState = "Restored";
					result		= new CmdResult("IWNR2029I", new String[] {});
				}else{	
					result		= new CmdResult("IWNR2022I", new String[] {});
					lastFlashFRR = false;
				}
				
				for(PairExtended pair : pairsAllToFlash){
					// Success is judged by the most recent message ID: IWNR2018I for a restore,
					// IWNR2016I otherwise.
					if(successMsg.equals(pair.getMostRecentMsgID())){
						wasThereAnySuccessfulFlashes = true;
						pair.setNewState("Target Available");
						pair.setNewIsShadowing(true);
						pair.setNewIsNew(false);
						pair.setNewDirection(sequenceDirection);
						pair.setNewPendingState(pendingState);
						
						
						if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
							pair.setNewIsConsistent(false);
							pair.setNewTimestamp("");
							allFlashesSuccessfulAndConsistent = false;
						} else if (!flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
							// The timestamp is set whether or not the copy set was consistent in
							// the named sequence.
							if(useSeqXConsistency){
								if (!copysetsConsistentInSeqX.contains(pair.getCopysetID())){
									pair.setNewIsConsistent(false);
									allFlashesSuccessfulAndConsistent = false;
								}else{
									pair.setNewIsConsistent(true);	
								}
								pair.setNewTimestamp(timestamp);
							}else{
								pair.setNewIsConsistent(true);
								pair.setNewTimestamp(timestamp);
							}								
						} else {
							allFlashesSuccessfulAndConsistent = false;
						}
						
											
					} else if (!restoreCmd && (HW_ERR_0FB6_FC_ALREADY_EST.equalsIgnoreCase(pair.getHWReturnCode())
							|| HW_ERR_0FAE_FC_ALREADY_A_TGT.equalsIgnoreCase(pair.getHWReturnCode()))) {
						/* Build up the list of ones to try reflash again...*/
						reflashCandidates.add(pair);
						allFlashesSuccessfulAndConsistent = false;
					} else if (("Target Available".equals(pair.getState()))){
						Log.debug(this, "flash", pair.getCopysetID() + " was Target_Available and the " + 
								"command failed, leaving in Target_Available but marking inconsistent.");
						allFlashesSuccessfulAndConsistent = false;
						pair.setNewIsConsistent(false);
					} else{
						allFlashesSuccessfulAndConsistent = false;
						
						/*If the pair or cg went terminating during the execution of the flash, keep its 
						 * state terminating.*/
						if(!"Terminating".equals(pair.getState())){
							pair.setNewState("Defined");	
						}
                            			
                        pair.setNewIsConsistent(false);
						pair.setNewIsShadowing(false);
						pair.setNewIsNew(true);
						pair.setNewTimestamp("");
					}
				}//end flashedPairResults loop to mark successful flashes as TA
				
				if((!reflashCandidates.isEmpty())){
					Log.info(this, "flash", "There are pairs that are candidates for a new flash.");
					/* If there are pairs that may need to be reflashed, then we will do that, and
					 * get the results, marking any successful flashes with new messages. */
					termAndReflash(reflashCandidates, sequenceDirection, timestamp, flags, "IWNR2016I", date, false);
					// A reflashed pair that succeeds only changes state, shadowing and the new
					// flag. Its consistency and timestamp are not set here, and the bulk update is
					// ruled out because allFlashesSuccessfulAndConsistent is already false.
					for(PairExtended reflashCandidate : reflashCandidates){
						if("IWNR2016I".equals(reflashCandidate.getMostRecentMsgID())){
							wasThereAnySuccessfulFlashes = true;
							reflashCandidate.setNewState("Target Available");
							reflashCandidate.setNewIsShadowing(true);
							reflashCandidate.setNewIsNew(false);
						}
					}
				}
				
				// Set only when something succeeded, so a flash that fails entirely keeps the
				// earlier flags for the persistence check in changePairState.
				if(wasThereAnySuccessfulFlashes){
					/* Now we can set the flag for last establish flags -- used to make
					 * decisions for if a terminate goes bad */
					lastEstablishFlags = flags;
				}

                boolean pairsUpdated = false;
					/*
					 * If all of the pairs in the session were flashed as a whole,
					 * then we can update the database by driver.
					 */
					try {
						// A bulk update is used only when every pair of the driver was flashed and
						// all ended consistent. For example, 9 pairs flashed out of 10 are written
						// one by one.
						if (allFlashesSuccessfulAndConsistent
								&& Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName) == pairsAllToFlash.size()) {
								Log.trace(this, "flash", "A Bulk update of the pairs is possible...perform bulk update");
								pairsUpdated = true;
								Repository.pair.updatePairInfoByDriver(sessionName,
												driverName,
												"Target Available",
												pendingState,
												false,
												timestamp,
												true,
												true,
												useHWCG,
												result,
												useHWCG,
												sequenceName,
												sequenceDirection);
								updateAllCopyModes(flags);
							}
					} catch (Exception e) {
						Log.exception(this, "exception updating pairs in bulk", e);
					}
					if(!pairsUpdated){
						Log.trace(this, "flash", "Could not do a bulk update...update pairs individually");
						updatePairsInDB(pairsAllToFlash);
						updateCopyModesSelectivley(flags, pairsAllToFlash);
					}
		} else {
			updatePairsInDB(pairsAllToFlash);
			updateCopyModesSelectivley(flags, pairsAllToFlash);
		}
			
		
		// if we had to do a termAndReflash for some of the pairs, then poll
		// immediately after to get these pairs out of a terminating state
		if(areAnyPairsTerminating(pairsAllToFlash)){
			stateCheck();
		}

		Log.exit(this, "flash(*)");
		return ResultPackage.cmdExit(pairsAllToFlash, false, null, date);
	}
	
	/**
	 * For each flashed pair: if it ended Defined or Terminating, its OOS counts are cleared.
	 * Otherwise copy mode 10 is removed with NO_COPY and added otherwise, and a non-incremental
	 * flash resets OOS to one entry equal to the source size in tracks. The background copy
	 * message changes only if some pair succeeded.
	 */
	public void updateCopyModesSelectivley(CmdFlags flags, Collection<PairExtended> pairsFlashed) {
		if (flags.isOptionSet(ESSFCFlashCmdOption.NO_FLASH_MARK_INCONSISTENT)) {
			return; // don't need to update anything
		}
		boolean aFlashSucceeded = false;
		boolean noCopy = flags.isOptionSet(ESSFCFlashCmdOption.NO_COPY);
		boolean incremental = flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL);
		long currenttime = System.currentTimeMillis();

		for (PairExtended pair : pairsFlashed) {
			PairLocal cachedPair = findPair(pair);
			
			if ("Defined".equals(pair.getNewState()) || "Terminating".equals(pair.getNewState())) {
				cachedPair.clearOutOfSyncCounts();
			} else {
				// pair is in target available state
				aFlashSucceeded = true;
				
				//Looking to clear the BcIbSet when there is no copy mode
				if (noCopy) {
					cachedPair.removeCopyMode(10);
				} else {
					cachedPair.addCopyMode(10);
				}
				if (!incremental) {
					cachedPair.clearOutOfSyncCounts();
					// add one out-of-sync mark with count = entire volume
					long srcSize = CapacityTools.getTracks(cachedPair.getSourceSize());
					cachedPair.addOutOfSyncCount(srcSize, currenttime);
				}
			}
		}
		if (aFlashSucceeded) {
			StateMgr sm = this.getStateMgr();
			if (sm != null) {
				if (noCopy) {
					sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				} else {
					sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				}
			}
		}
	}

	/**
	 * Looks up a pair and returns the local copy of that pair. Useful if the
	 * <b>pair</b> that you have is not the most up to date version, and you
	 * need to edit the most up to date version.
	 * 
	 * @param pair
	 * @return latest version of the pair.
	 */
	private PairLocal findPair(PairLocal pair){
		return Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair
				.getSessionName());
	}

	/**
	 * The bulk counterpart of updateCopyModesSelectivley. It updates every pair of the driver and
	 * always updates the background copy message.
	 */
	private void updateAllCopyModes(CmdFlags flags) {
		/*
		 * Get all the pairs for the driver and set their BCIB flags
		 */
		Collection<PairLocal> updateMePlease = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		boolean noCopy = flags.isOptionSet(ESSFCFlashCmdOption.NO_COPY);
		boolean incremental = flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL);
		long now = System.currentTimeMillis();

		Log.trace(	this,
					"flash",
					"Setting the copy mode for all the pairs in the driver to indicate its a no copy");

		for (PairLocal thePair : updateMePlease) {			
			//Looking to clear the BcIbSet when there is no copy mode
			if (noCopy) {
				thePair.removeCopyMode(10);
			} else {
				thePair.addCopyMode(10);
			}
			if (!incremental) {
				thePair.clearOutOfSyncCounts();
				// add one out-of-sync mark with count = entire volume
				long srcSize = CapacityTools.getTracks(thePair.getSourceSize());
				thePair.addOutOfSyncCount(srcSize, now);
			}
		}

		StateMgr sm = this.getStateMgr();
		if (sm != null) {
			if (noCopy) {
				sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
			} else {
				sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
			}
		}
	}

	/**
	 * Pairs Defined on the hardware are reflashed. A PIT_ESTABLISHED pair is taken over only when
	 * copy modes 4 and 11 are each present exactly when INCREMENTAL is requested; for example,
	 * INCREMENTAL with mode 4 but not 11 is rejected. Taken-over pairs are still reflashed unless
	 * ASSIMILATE_EXISTING_PAIRS is set. Pairs without a result are left alone. Returns true if any
	 * pair had matching modes.
	 */
	@Deprecated
	private boolean assimilatePairs(Collection<PairExtended> pairsInExistingHWRel, boolean sequenceDirection, String timestamp, CmdFlags flags, String successMsg, Date cmdDate){

		Log.entry(this, "assumePairs");
		
		boolean didOnePairEstablish = false;
		
		
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> queryResults 
		= hwQueryPairs(true, sequenceDirection, pairsInExistingHWRel);
		
		List<PairExtended> pairsToReFlash = new ArrayList<PairExtended>(pairsInExistingHWRel.size());
		
		for(PairExtended pEx : pairsInExistingHWRel){
			Relationship<?, ?> rel = queryResults.get(pEx); 
			
			if (rel == null) {
				Log.trace(this, "assumePairs", "No results for this pair " + pEx.getSourceID());
			} else {
				String hwPairState = rel.getPairState();
				
				// if the relationship is not on the hw, it needs to be reflashed
				if (hwPairState.equals("Defined")) {
					Log.trace(	this, "assumePairs", "Query returned nothing for relationship with source " + 
							pEx.getSourceID() + ".  Add to list of pairs to reflash.");
					pairsToReFlash.add(pEx);
				} else if (!hwPairState.equals("PIT_ESTABLISHED")) {
					Log.trace(this, "assumePairs", "Cannot assume this pair because its not ESTABLISHED. " + pEx.getSourceID());
				} else { //Potential exists for this pair to be assimilated..if the modes are set correctly.
					
					//Are the modes set correctly?
					//This is only set correctly if both are true.
					boolean ck_persistent		= (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) == (rel.hasCopyMode(4)); 
					boolean ck_changeRecording	= (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) == (rel.hasCopyMode(11));
					
					if(!(ck_persistent && ck_changeRecording)){
						Log.trace(this, "assumePairs", "Cannot assume this pair because the options are incorrect. " + pEx.getSourceID());
						StringBuffer sb = new StringBuffer(pEx.getSourceID());
						sb.append(" -- type: ").append(rel.getCopyType());
						sb.append(" modes: ").append(rel.getAllCopyModes().toString());
						sb.append("; CmdFlags for command: ").append(flags.toString());
						Log.trace(this, "assumePairs", sb.toString());
					}else{
						didOnePairEstablish = true;
						
						if (hwPairState.equals("PIT_ESTABLISHED")) {
							Log.trace(	this, "assumePairs", "This pair is being assumed as Established. " + 
									pEx.getSourceID());
							
							pEx.setNewState("Target Available");
							pEx.setNewIsShadowing(true);
							pEx.setNewIsNew(false);
			
							// Report to the user.
							pEx.setNewMsgID(successMsg, cmdDate);

							if (flags.isOptionSet(ESSFCFlashCmdOption.FLASH_ALWAYS_SET_ISCONSISTENT_FALSE)) {
								pEx.setNewIsConsistent(false);
								pEx.setNewTimestamp("");
							} else if (!flags.isOptionSet(ESSFCFlashCmdOption.FLASH_SUCCESS_NO_CHANGE_ISCONSISTENT)) {
								pEx.setNewIsConsistent(true);
								pEx.setNewTimestamp(timestamp);
							}
							
							/*
							 * If ASSIMILATE_EXISTING_PAIRS is set, then we will assimilate the pairs. Otherwise we will still terminate and re-flash them.
							 * */
							if(!flags.isOptionSet(ESSFCFlashCmdOption.ASSIMILATE_EXISTING_PAIRS)){
								pairsToReFlash.add(pEx);
							}
						}
					}
				}
			}
		
		}

		if (!pairsToReFlash.isEmpty()) {
			
			FCFlags hwFCFlags = buildHWFlags(1, flags);
			
			if (flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
				hwFCFlags.addOption(25);
				hwFCFlags.addOption(23);
			}
		
			try {
				copyCmd(sequenceDirection, pairsToReFlash, "", hwFCFlags,
						"IWNR2016I", timestamp);
				
				for (PairExtended reflashedPair : pairsToReFlash) {
					if ("IWNR2016I".equals(reflashedPair.getMostRecentMsgID())) {
						reflashedPair.setNewState("Target Available");
						reflashedPair.setNewIsShadowing(true);
						reflashedPair.setNewIsNew(false);
					}
				}
			} catch (ControlException ce) {
				Log.exception(this, "assumePairs", ce);
			}
		}
		
		Log.exit(this, "assumePairs", didOnePairEstablish);
		
		return didOnePairEstablish;
	}
	
	/**
	 * This will terminate a list of pairs and then re-flash them with the provided flags.
	 * @param pairs
	 * @param sequenceDirection
	 * @param timestamp
	 * @param flags
	 * @param successMsg
	 * @param cmdDate
	 * @param doNotExecuteReturnCCWs
	 * @return 
	 */
	private Collection<CmdResult> termAndReflash(Collection<PairExtended> pairs, boolean sequenceDirection, 
			String timestamp, CmdFlags flags, String successMsg, Date cmdDate, boolean doNotExecuteReturnCCWs){
		// The withdraw comes first unless FLASH_IS_PREPARED says an earlier prepare already did
		// it. A withdraw failure is logged, and the establish is still tried. The inner terminate
		// clears lastFlashRestore, and when every pair succeeds it also clears lastEstablishFlags.
		// Returns null when there are no pairs or the establish throws. In CCW mode it returns the
		// built commands.
		String METHOD = "termAndReflash";
		Log.entry(this, "termAndReflash");

		Collection<CmdResult> results = null;
		
		if(!pairs.isEmpty()) {
			if(!flags.isOptionSet(ESSFCFlashCmdOption.FLASH_IS_PREPARED)){
				try {
					terminate(pairs, null, timestamp, false);
					/* update the pe's in the collection */
					for(PairExtended pEx : pairs){
						PairLocal updatedPair = findPair(pEx);
						// Copies the Repository state back so callers, such as the Terminating
						// check in flash, see the state the withdraw left.
						pEx.setState(updatedPair.getState());
					}
				} catch (ControlException e) {
					Log.exception(this, "termAndReflash", e);
				}	
			}else{
				Log.trace(this, "termAndReflash", "FLASH_IS_PREPARED option is set so pair should have already been withdrawn");
			}
			try {
				FCFlags hwFCFlags = buildHWFlags(1, flags);
			
				if(flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)){
					/*If the pairs were flashed incremental, then they should be reflashed 
					 * with Incremental too.*/
					hwFCFlags.addOption(25);
					
					if (!isGMFCJournalSequence() && hardwareHasMultiIncrementalFeature() ) {
						hwFCFlags.removeOption(23);
						hwFCFlags.addOption(202);
					} else {
						hwFCFlags.addOption(23);
					}

				}
			
				results = copyCmd(doNotExecuteReturnCCWs, sequenceDirection, pairs, "", hwFCFlags, "IWNR2016I", timestamp);				
			} catch (ControlException ce) {
				Log.exception(this, "termAndReflash", ce);
			}
		}else{
			Log.trace(this, "termAndReflash", "No pairs to termAndReflash");
		}

		Log.exit(this, "termAndReflash");
		return results;
	}

	/**
	 * A GM FC journal sequence is recognised only by the job name GM_FC_RELATIONSHIP.
	 */
	private boolean isGMFCJournalSequence() {
		StateMgr statemgr = this.getStateMgr();

		CopyRules rules 	= statemgr.getCopyRules();
		Sequence thisSeq		= rules.getSequence(this.sequenceName);
		if (thisSeq.getSequenceJob().equals("GM_FC_RELATIONSHIP")) {
			return true;
		}

		return false;
	}
	
	
	/**
	 * Checks a sequence of another session. Any failure, such as a missing state manager, gives
	 * false.
	 */
	private boolean isGMFCJournalSequence(String sessionName, String seqName) {
		String METHOD = "isGMFCJournalSequence";
		try {

		        CopyRules rules 	= StateMgr.getStateMgr(sessionName).getCopyRules();
                Sequence thisSeq        = rules.getSequence(seqName);
               if (!thisSeq.getSequenceJob().equals("GM_FC_RELATIONSHIP")) {
                   return false;
                }

                return true;
		} catch (Exception e) {
			Log.exception(this,  "isGMFCJournalSequence", e);
			return false;
		}
	}
	
	private boolean isGMFCPracticeSequence() {
		StateMgr statemgr = this.getStateMgr();

		CopyRules rules 	= statemgr.getCopyRules();
		Sequence thisSeq		= rules.getSequence(this.sequenceName);
		if (thisSeq.getSequenceJob().equals("GM_FC_PRACTICE")) {
			return true;
		}

		return false;
	}
	
	/**
	 * Returns the GM sequence which has this sequence configured as a related sequence.
	 * @return
	 */
	private Sequence getGMSequence(){
		// Returns the first participating sequence whose related-sequence map has this sequence's
		// job as a key, or null if there is none. getGMDriver repeats this search.
		StateMgr statemgr = this.getStateMgr();
		
		CopyRules rules 	= statemgr.getCopyRules();
		
		Sequence thisSeq		= rules.getSequence(this.sequenceName);
		Collection<Sequence> allSeqs	= rules.getSequences().values();
		Sequence GMseq			= null;
		
		for(Sequence seq : allSeqs){
			if (statemgr.isSequenceParticipating(seq.getName())
				&& seq.relatedSequences.get(thisSeq.getSequenceJob()) != null)
			{
				GMseq = seq;
				break;
			}
		}
		return GMseq;
	}	
	

	/*
	 * Returns False if this is a GM FC practice sequence and the hardware does not
	 * support Multiple Incremental (Change Recording Type 2). Otherwise returns
	 * True.
	 */
	private boolean incrementalIsValid() {
		if (isGMFCPracticeSequence()) {
			if (!hardwareHasMultiIncrementalFeature()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An exception is not expected with noResultsOnError false. Failed entries are simply missing
	 * from the table.
	 */
	public Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> hwQueryPairs(boolean issueToSource, boolean direction, Collection<PairExtended> pairs){
		try {
			return hwQueryPairs(issueToSource, direction, pairs, false, false);
		} catch (FCQueryException e) {
			return new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>(pairs.size());
		}
	}
	
	
	/**
	 * The result table will not contain a pair if the query to the hw returned an error.  Therefore, keep that in mind when processing the table.
	 * @param issueToSource
	 * @param direction
	 * @param pairs
	 * @return
	 */
	public Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> hwQueryPairs(boolean issueToSource, boolean direction, Collection<PairExtended> pairs, boolean noResultsOnError, boolean isFRR)
	throws FCQueryException {
		
		/*this is the collection of relationships that is returned and will be added to throughout execution*/
		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> resultTable = new Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>>(pairs.size());
		// Pairs are keyed by the source and target element IDs joined together, in query
		// direction, so relationships can be matched back to them. Volumes whose IDs cannot be
		// built are logged and left out of the query.
		Hashtable<String, PairExtended> pairTable = new Hashtable<String, PairExtended>();
		
		int increment = 0;

		int[] srcCCAs = new int[pairs.size()];
		int[] tgtCCAs = new int[pairs.size()];

		/* Create table so we can link the Relationship back to the pair they came from.*/
		for(PairExtended pEx : pairs){
			String sID;
			String tID;

			if (direction) {
				sID = pEx.getSourceID();
				tID = pEx.getTargetID();
			} else {
				sID = pEx.getTargetID();
				tID = pEx.getSourceID();
			}
			try {
				srcCCAs[increment] = new ESSVolumeIdentification(sID).getVolumeID();
				tgtCCAs[increment] = new ESSVolumeIdentification(tID).getVolumeID();
				
				String mdmIDsource = ESSVolumeIdentification.buildElementIDFromKey(sID);
				String mdmIDtarget = ESSVolumeIdentification.buildElementIDFromKey(tID);

				pairTable.put(mdmIDsource+mdmIDtarget, pEx);
				
				increment++;
			} catch (VolumeBuildException vbe) {
				Log.exception(this, "hwQueryPairs", vbe);
			}
			
		}	

		ESSMgrInterface essHardwareProxy = hwGetProxy();

		String sBox;
		int sLSS;
		int tLSS;

		// direction refers to the source to target relationship
		if (direction) {
			sBox = sourceBox;
			sLSS = sourceLSS;
			tLSS = targetLSS;
		} else {
			sBox = targetBox;
			sLSS = targetLSS;
			tLSS = sourceLSS;
		}
		
		boolean isSGCRecovery = isBackupSupported();
		
		RelationshipResult relationshipResult;
		try {
			relationshipResult = essHardwareProxy
					.queryFCRelationships(sBox, sLSS, srcCCAs, tLSS, tgtCCAs, isFRR, isSGCRecovery);
		} catch (CSMException e) {
			Log.exception(this, "hwQueryPairs", e);
			if(noResultsOnError){
				Log.trace(this, "hwQueryPairs", "caller does not want results since the query failed...throwing exception");
				throw new FCQueryException(sBox + " " + sLSS, sBox + " " + tLSS);
			}
			return resultTable;
		}

		if ((relationshipResult == null)
				|| (relationshipResult.getTheRelationships() == null)
				|| (relationshipResult.getTheRelationships().length == 0)) {
			Log.warning(this, "hwQueryPairs", "Results from HW query was null or contained nothing.");
			return resultTable;
		} 
		
		Relationship<ESSVolumeIdentification, ESSVolumeIdentification>[] relationships 
			= relationshipResult.getTheRelationships();
		RelationshipResult[] relResults 
			= relationshipResult.getTheResults();
		
		if(relationships.length != pairTable.size()){
			Log.warning(this, "hwQueryPairs", "size of relationship and pairTable is not equal.");
		}

		for (int i = 0; i < relationships.length; i++) {
			if (relationships[i] == null) {
				Log.trace(this, "hwQueryPairs", "null at Relationship[] index "
						+ i);
			} else {
				String sourceID = relationships[i].getSource().toString();
				String targetID = relationships[i].getTarget().toString();
			
				// Relationships and results are matched by index. A relationship whose result type
				// is nonzero is dropped, or ends the query with FCQueryException when
				// noResultsOnError is set. A relationship matching no key is dropped.
				if((relResults == null) || (relResults[i] == null) || (relResults[i].getResultType() == CmdResult.INFO)){
					PairExtended pEx =  pairTable.get(sourceID+targetID);
					if(pEx != null){
						resultTable.put(pEx, relationships[i]);
					}
				}else {
					Log.trace(this, "hwQueryPairs", sourceID + " got a "+ relResults[i].toString()
							+ " when querying the hardware. Not going to use the information.");
					if(noResultsOnError){
						Log.trace(this, "hwQueryPairs", "caller does not want results since some queries failed...throwing exception");
						throw new FCQueryException(sourceID, targetID);
					}
				}
			}
		}
		
		return resultTable;
	}
	
	/**
	 * True when the GM driver reports state 7 or 9, or state 0 after recovery from a pause with
	 * consistency. False when there is no GM driver.
	 */
	private boolean wasGMPausedWithConsistency() {
		String METHOD = "wasGMPausedWithConsistency";
		// need to look up and see if master session has it
		ESSGMDriver essGM = getGMDriver();
		if (essGM != null) {
			int gmState = essGM.getState();
			if ((gmState == 7)
					|| (gmState == 9)
					|| (gmState == 0 
							&& essGM.isRecoveredAfterPauseWithConsistency() )) {
		
				Log.exit(this, "wasGMPausedWithConsistency", true);
				return true;
			} 
		}
		Log.exit(this, "wasGMPausedWithConsistency", false);
		return false;
	}
	
	/* if GM paused (with consistency) or pausing (with consistency), it is OK to skip the pairs that are flashed */
	private boolean doCheckForPauseWithConsistency() {
		// Accepts the same states as wasGMPausedWithConsistency plus state 3.
		String METHOD = "doCheckForPauseWithConsistency";
		// need to look up and see if master session has it
		ESSGMDriver essGM = getGMDriver();
		if (essGM != null) {
			int gmState = essGM.getState();
			if ((gmState == 7)
					|| (gmState == 9)
					|| (gmState == 3)
					|| (gmState == 0 
							&& essGM.isRecoveredAfterPauseWithConsistency() )) {
				Log.exit(this, "doCheckForPauseWithConsistency", true);
				return true;
			}
		}
		Log.exit(this, "doCheckForPauseWithConsistency", false);
		return false;
	}

	/**
	 * Uses the first driver of the GM sequence and casts its getCgInfo to ESSGMDriver. Null when
	 * there is no participating GM sequence or it has no drivers.
	 */
	private ESSGMDriver getGMDriver() {
		String METHOD = "getGMDriver";
		// need to look up sequence list and see if master session has it
		StateMgr statemgr = this.getStateMgr();

		CopyRules rules 	= statemgr.getCopyRules();
		Sequence thisSeq		= rules.getSequence(this.sequenceName);
		Collection<Sequence> allSeqs	= rules.getSequences().values();
		Sequence GMseq			= null;

		for(Sequence seq : allSeqs){
			if (statemgr.isSequenceParticipating(seq.getName())
				&& seq.relatedSequences.get(thisSeq.getSequenceJob()) != null)
			{
				GMseq = seq;
				break;
			}
		}
		if (null != GMseq) {
			// once you have a GM seq, find its drivers and pairs
			Collection<DriverLocal> allDriversInGMSequence = Repository.driver.findDriversBySequence(GMseq.getName(), sessionName);
			if (allDriversInGMSequence.size() == 0) {
				return null;
			}
			Iterator iterator = allDriversInGMSequence.iterator();
			if (iterator.hasNext()) {
				// need to check the GM driver

				DriverLocal driver = (DriverLocal) iterator.next();
				ESSGMDriver essGM = ((ESSGMDriver) driver.getCgInfo());
				return essGM;
			}
		}
		Log.exit(this, "getGMDriver", false);
		return null;
	}
	
	
	@Override
	public CmdResult[] terminate(CmdFlags flags, String timestamp) throws ControlException {
		String METHOD = "terminate";
		Log.entry(this, METHOD + "(DriverLocal, CmdFlags)");
	
		// Captured before termRecoveryRelationship runs, because it clears the flag on full
		// success. After a backup recovery, the recovery termination is the whole terminate even
		// when it succeeds.
		boolean prevLastFlashRecovery =  lastFlashBackupRecovery;
		
		if(isBackupSupported()){
			// do sgc recovery relationship termination stuff here first.
			Log.trace(this, METHOD, "this sequence has a related backup sequence so sgc recovery relationships need to be terminated if they exist.");
			 
			CmdResult [] termResults = termRecoveryRelationship(flags, timestamp);
			
			if ((termResults.length != 0) || prevLastFlashRecovery) {
				return (termResults);
			}
			
		}

		// With BYPASS_IF_FREESPACE_DISABLED and the freespace property set, nothing is withdrawn
		// and the result is empty.
		if (        (flags != null)
                && (flags.isOptionSet(ESSFCTerminateCmdOption.BYPASS_IF_FREESPACE_DISABLED))
                && (CSMConfiguration.get("csm.server.gm.disable.freespace", false))
              ) {
			Log.trace(this, METHOD, "This terminate will be bypassed as requested by the user via the rmserver.properties value: csm.server.gm.bypass.freespace. ");
			Log.exit(this, METHOD);
			return new CmdResult[0];
		}
		
		// Incremental history survives only an initiate background copy. The GM FC practice bypass
		// returns before the history is cleared.
		if (!wasLastFlashIncremental || flags == null) {
			// can go ahead and set this value
			wasLastFlashIncremental = false;
		} else { // last flash was incremental and some flags were passed
			if(flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY)){
				Log.trace(this, METHOD, "this is an initiate background copy to incrementally flashed pairs which should have persistence on...do not unset the wasLastFlashIncremental value");
			}
			else{
				// The bypass requires both INCREMENTAL in the session options and a GM pause with
				// consistency. Otherwise IWNR2762W is logged and the withdraw goes ahead.
				if ((flags.isOptionSet(ESSFCTerminateCmdOption.BYPASS_IF_INCREMENTAL)) && this.isGMFCPracticeSequence()) {
					// this is a request by the GM FC practice session to not do a terminate
					// only bypass the terminate if the rmflasher actually requested an incremental flashcopy
					ESSFCOptions sessionOptions = this.getESSFCOptions();
					CmdFlags f = sessionOptions.getFlags();
					if (f.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL) && wasGMPausedWithConsistency()) {
						Log.trace(this, METHOD, "This terminate will be bypassed because incremental is set " +
								"and the bypass flag was passed by the copy rules.");
						Log.exit(this, METHOD);
						return new CmdResult[0];
					} else {
						Log.trace(this, METHOD, "Incremental was requested however a pause with consistency was " +
								"not done, therefore an incremental flashcopy cannot be done.");
						RMCmdResult cmdResult = new RMCmdResult("IWNR2762W", new String[]{sequenceName, sessionName});
						cmdResult.setSession(sessionName);
						Log.message(this, METHOD, cmdResult);
					}
				} // end if bypass if incremental
				
				// do not bypass, so unset the bit.
				wasLastFlashIncremental = false;
			}//end else not initiating a bg copy
		}
		
		// Find all the pairs in the driver
		Collection<PairLocal> pairs = Repository.pair
				.findPairsByDriver(driverName, sessionName, sequenceName);		
			
		
		List<PairExtended> pairsEx = buildPairExtended(pairs);
		/* If they are all in the defined state, then bypass the terminate.*/
		if(flags != null && flags.isOptionSet(ESSFCTerminateCmdOption.BYPASS_IF_DEFINED)){
			// With no pairs the loop finds nothing that is not Defined, so the terminate is
			// bypassed.
			boolean bypassTerminate = true;
			
			for(PairExtended pair : pairsEx){
				if(!pair.getState().equals("Defined")){
					bypassTerminate = false;
					break;
				}
			}
			
			if(bypassTerminate){
				Log.trace(this, METHOD, "This terminate will be bypassed because " +
						"a terminate was previously done and the pairs are already in the defined state.");
				Log.exit(this, METHOD);
				return new CmdResult[0];
			}
		}
		
		// Only the session-wide "ESSFC" options supply terminate flags here. The key suffixed with
		// the sequence name is not consulted.
		if (flags != null && flags.getCmdOptions().length == 0 ) {
			Log.trace(this, "terminate", "flags passed in have 0 length");
			// flags are empty, so go make a new set
			SessionLocal session = SessionDBCmdHandler.findSession(sessionName);
			if (session != null) {
				CopyRules cr = session.getCopyRules();
				if (cr != null ) {
					ESSFCOptions p = (ESSFCOptions) cr.options.get("ESSFC");
					if (p != null){
						CmdFlags newFlags = p.getTerminateflags();
						flags = newFlags;
					}
				}
			}
		}
		
		// for rest of work just send to the terminate method taking the pairs
		return terminate(pairsEx, flags, timestamp, true);
	}
	
	
	/**
	 * lastEstablishFlags and lastFlashRestore are cleared up front. The finally block restores
	 * only lastEstablishFlags, and only when some pair was not withdrawn. Preferred Mirror flags
	 * from the last establish make withdrawn pairs with OOS go Terminating, and stateCheck runs at
	 * the end.
	 */
	private CmdResult [] terminate(Collection<PairExtended> pairs, CmdFlags flags, String timestamp, boolean updateBackgroundMessage) throws ControlException{
			
		String METHOD = "terminate";
		Log.entry(this, "terminate");
		if (flags == null) {
			Log.trace(this, "terminate", "no flags passed in");
		} 
		
		boolean pairsUpdated			= false;
		boolean useTerminatingState 	= false;		
		
		if (lastEstablishFlags != null)	{
			if(	(lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_PREFERRED)) 
				|| (lastEstablishFlags.isOptionSet(ESSFCFlashCmdOption.PMIR_REQUIRED)) ){
			
				Log.trace(this, "terminate", "the last establish used Preferred Mirror...will use the terminating state and call statecheck");
				
				useTerminatingState = true;
			}			
		}
		Date date = RMUtil.parseFormattedDate(timestamp);
		
		ArrayList<PairExtended> updatedPairs = new ArrayList<PairExtended>(pairs);		
		
		/* A flag set at the end of the try clause to let us know if all pairs were successfully
		 * terminated.  If not, and we altered the lastEstablishFlags, 
		 * then we will revert back to the previous established flags.*/
		boolean allPairsSuccessfullyTerminated = false;
		CmdFlags prevLastEstablishFlags = lastEstablishFlags;
		
		try{
			
			/*Assume the FC command was successful when updating the pair states.*/
			lastEstablishFlags = null;
			lastFlashRestore = false;
						
			boolean sequenceDirection = this.getSequenceDirection();
			// If any pair is pending Restored and reversed, the withdraw is issued in the reverse
			// direction for all pairs.
			for (PairExtended p : pairs) {

				if (	(p.getNewPendingState().equals("Restored")) &&
					!(p.getDirection())	) { // current state is restored & reversed
					sequenceDirection = false;
					break;
				}
			}
			Log.trace(this, "terminate", "sequenceDirection:" + sequenceDirection);
			
			boolean noCopy = true;

			// Initiating background copy and stopping change recording send their commands but
			// leave pair states as they are. Only the plain withdraw below changes states. noCopy
			// stays true except for background copy.
			if ((flags != null) && (flags.isOptionSet(ESSFCTerminateCmdOption.INITIATE_BACKGROUND_COPY))) {
			
				Log.trace(this, "terminate", "This is an initiate background copy.");
				
				FCFlags fcFlags = new FCFlags(2);
				fcFlags.addOption(5);
				// Only get the change recording bit set if the user opts for it.
				if (flags.isOptionSet(ESSFCTerminateCmdOption.STOP_CHANGE_RECORDING)) {
					fcFlags.addOption(4);
					fcFlags.addOption(7);
				}
				copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I",
						timestamp);

				noCopy = false;
				
			} else if ( (flags != null) && (flags.isOptionSet(ESSFCTerminateCmdOption.STOP_CHANGE_RECORDING)) ) {
				Log.trace(this, "terminate", "This is an stop change recording command");

				FCFlags fcFlags = new FCFlags(2);
				fcFlags.addOption(4);
				fcFlags.addOption(7);
				copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I",
						timestamp);
			} else { 					
				
				// Call a copyCommand with all of the pairs in the session.
				FCFlags fcFlags = new FCFlags(2, null);				
				
				if ((flags != null) && (flags.isOptionSet(ESSFCTerminateCmdOption.DO_NOT_FREE_SE_SPACE))) {
					fcFlags.setReleaseSpace(false);
				}
				copyCmd(sequenceDirection, updatedPairs, "", fcFlags, "IWNR2013I",
						timestamp);
				
				boolean allPairsTerminatedAndDefined = true;

				for (PairExtended pair : updatedPairs) {
					
					boolean newShadowingValue = false;
					
				    
					// IWNR2114E with byte nine equal to HW_ERR_0FB6_REASON_15 counts as success.
					// It also switches on the Terminating state for this pair and for the pairs
					// after it in this loop.
					if ("IWNR2114E".equals(pair.getMostRecentMsgID())){
						String byteNine = pair.getByteNine();

						if(byteNine != null){						
							if(HW_ERR_0FB6_REASON_15.equals(byteNine)){
								Log.info(this, "terminate", "pair with source " +
										pair.getSourceID() + " and target " + pair.getTargetID() + 
										" is the front end of a cascaded relationship and the background copy is " +
										"not complete. Move it to a terminating state.");
								
								useTerminatingState = true;
								
								/*Saying we were successful b/c we will move it to a terminating state, and call statecheck later*/
								pair.setNewMsgID("IWNR2013I", pair.getCmdResultTimestamp());
							}
						}
					}
					// we were successful under all circumstances (i.e. don't change state?)
					if ("IWNR2013I".equals(pair.getMostRecentMsgID())) {
						
						Log.info(this, "terminate", "flags=" + flags);
						// This is true when flags are null, when TERM_LEAVE_TGT_AVAIL is not set,
						// or when it is set and the pair is shadowing. Otherwise the pair keeps
						// its state while its timestamp, shadowing and pending state are still
						// reset.
						if(((flags != null) && (!(flags.isOptionSet(ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)))) || 
							((flags != null) && (flags.isOptionSet(ESSFCTerminateCmdOption.TERM_LEAVE_TGT_AVAIL)) &&
								(pair.getIsShadowing()) ||
							((flags == null)))) {

							// Only the first OOS entry is checked. Zero goes straight to Defined.
							// Outstanding tracks go Terminating only when the Terminating state is
							// in use.
							Log.trace(this, "terminate", "Checking pair OOS:" + pair.getOutOfSyncCounts()[0]);							
							
							//Check for a success but the relationship stays in existence...
							if("Defined".equals(pair.getState())){
								allPairsTerminatedAndDefined = false;
							}else if(pair.getOutOfSyncCounts()[0] == 0){
								pair.setNewState("Defined");
								pair.setNewIsConsistent(false);
								
								// all pairs are not terminating...don't allow the bulk update to occur
								allPairsTerminatedAndDefined = false;
							} else {
								if(useTerminatingState){
									pair.setNewState("Terminating");
									pair.setNewIsConsistent(false);	
									newShadowingValue = true;
								} else{
									pair.setNewState("Defined");
									pair.setNewIsConsistent(false);
								}
							}
						} else {

							allPairsTerminatedAndDefined = false;
						}
						
						pair.setNewTimestamp("");
						pair.setNewIsShadowing(newShadowingValue);

						pair.setNewIsNew(true);
						pair.setNewPendingState("");						
					}
					else{
						// if any of the messages were not terminated successfully...update individually
						allPairsTerminatedAndDefined = false;
					}
				}
				
				try {
					
					// A bulk update requires every pair of the driver to have been withdrawn with
					// outstanding OOS. One already Defined pair, or one with zero OOS, makes every
					// pair be written individually.
					if ( allPairsTerminatedAndDefined && (Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName) == updatedPairs.size()) ) {
						Log.trace(this, "terminate", "A Bulk update of the pairs is possible...perform bulk update.");
						if(useTerminatingState){
							Repository.pair.updatePairInfoByDriver(sessionName,
									driverName,
									"Terminating",
									"",
									true,
									"",
									false,
									true,
									false,
									new CmdResult("IWNR2024I", new String[]{}),
									false,
									sequenceName);
						}else{
							
							Repository.pair.updatePairInfoByDriver(sessionName,
									driverName,
									"Defined",
									"",
									true,
									"",
									false,
									false,
									false,
									new CmdResult("IWNR2024I", new String[]{}),
									false,
									sequenceName);
						}
						pairsUpdated = true;
					}
				} catch (Exception e) {
					Log.exception(this, "terminate exception updating pairs in bulk", e);
				}
			}

			int terminatedPairCount = 0;
			boolean atLeastOneBgCopyActive = false;
			// A successful pair loses copy mode 10, except with background copy, where the mode is
			// added to pairs that are not Defined.
			for(PairExtended pEx : updatedPairs){
				if(pEx.isNewMsgIDSuccess()){
					
					terminatedPairCount++;
					PairLocal pair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), sessionName);
					
					if(pair  == null){
						Log.warning(this, "terminate", "Pair with " + pEx.getSourceID() + " could not be found");
						continue;
					}
					if (noCopy) {
						pair.removeCopyMode(10);
					} else {
						if (!pEx.getState().equals("Defined")) {
							atLeastOneBgCopyActive = true;
							pair.addCopyMode(10);
						}
					}
				}
			}//end for

			/*If all the pairs were terminated successfully, then we can update the background copy 
			 * status message.*/
			allPairsSuccessfullyTerminated = (terminatedPairCount == updatedPairs.size());
			
			// The background copy message changes only for the public terminate, and only when at
			// least one pair was withdrawn.
			if (updateBackgroundMessage && terminatedPairCount > 0) {
				StateMgr sm = this.getStateMgr();
				if (sm != null) {
					if (noCopy) {
						sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
					} else if (atLeastOneBgCopyActive) {
						sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
					}
				}
				
			}
							
			if(!pairsUpdated){
				Log.trace(this, "terminate", "Bulk update not possible...update pairs individuatlly");
				updatePairsInDB(updatedPairs);
			}
			
			// stateCheck moves Terminating pairs whose relationship is gone to Defined. Its
			// duration is logged in seconds.
			if(useTerminatingState){
				Date start = new Date();
				
				stateCheck();
				
				Date end = new Date();
				double checkTimeSecs = ((end.getTime() - start.getTime())/(double)SEC_IN_MS);
				Log.debug(this, "terminate", "stateCheck call took " + checkTimeSecs + " seconds");			
			}
			
		} finally {
			/* If a successful terminate, then lastEstablishFlags will eq null. So there is no need to do anything here.*/
			
			if(!allPairsSuccessfullyTerminated){
				if(prevLastEstablishFlags != null){
					Log.warning(this, "terminate", "Not all pairs were successfully terminated, restoring last establish flags");
					lastEstablishFlags = prevLastEstablishFlags;
				}
			}
		}
		
		Log.exit(this, "terminate");
		return ResultPackage.cmdExit(updatedPairs, false, null, date);		
	}
	
	
	public CmdResult [] commit (CmdFlags flags, String timestamp) throws ControlException{
		return this.commit(null, flags, timestamp);
	}

	private List<PairExtended> buildPairExtended(Collection<PairLocal> pairs){
		List<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
		for(PairLocal p : pairs){
			allPairs.add(new PairExtended(p));
		}
		return allPairs;
	}
	
	/**
	 * Null or empty pairs mean every pair of the driver, and null flags mean the terminate
	 * defaults. Successful pairs become consistent and shadowing. Their state is left for the
	 * poller.
	 */
	public CmdResult [] commit (Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException{
		Log.entry(this, "commit");
		if(pairs==null || pairs.size()==0){
			Log.trace(this, "commit", "no pairs passed in...issuing on whole driver");
			pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		}
		
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		List<PairExtended> allPairs = buildPairExtended(pairs);
		
		if(flags==null){
			flags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions();
		}
		FCFlags fcFlags = buildHWFlags(2, flags);
		fcFlags.addOption(27);
		fcFlags.addOption(25);
		copyCmd(direction, allPairs, "", fcFlags, "IWNR2019I",
				timestamp);
		
		/*Parse the pairs for the right messages and set the right info*/
		for(PairExtended pair : allPairs){
			/* the pairs will be marked defined based on the poller */
			if((("IWNR2019I").equals(pair.getMostRecentMsgID()))){
				pair.setNewIsConsistent(true);
				pair.setNewIsShadowing(true);
				pair.setNewIsNew(false);
			}
		}
		
		updatePairsInDB(allPairs);

		Log.exit(this, "commit");
		return ResultPackage.cmdExit(allPairs, false, null, cmdTime);	
	}
	
	public CmdResult[] revert (CmdFlags flags, String timestamp) throws ControlException{
		return this.revert(null, flags, timestamp);
	}
	
	/**
	 * Mirrors commit, with option 26 instead of 27 and IWNR2020I as the success message.
	 */
	public CmdResult[] revert(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException{
		Log.entry(this, "revert");
		
		if(flags==null){
			flags = ESSFCTerminateCmdOption.getCmdFlagsWithDefaultOptions();
		}
		if(pairs==null || pairs.size()==0){
			pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		}
		
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		Collection<PairExtended> allPairs = buildPairExtended(pairs);
		
		FCFlags fcFlags = buildHWFlags(2, flags);
		fcFlags.addOption(26);
		fcFlags.addOption(25);
		copyCmd(direction, allPairs, "", fcFlags, "IWNR2020I",
				timestamp);
		
		/*Parse the pairs for the right messages and set the right info*/
		for(PairExtended pair : allPairs){
			/* the pairs will be marked defined based on the poller */
			if((("IWNR2020I").equals(pair.getMostRecentMsgID()))){
				pair.setNewIsConsistent(true);
				pair.setNewIsShadowing(true);
				pair.setNewIsNew(false);
			}
		}
		
		updatePairsInDB(allPairs);
		Log.exit(this, "revert");
		return ResultPackage.cmdExit(allPairs, false, null, cmdTime);
	}
	
	/**
	 * Defined pairs are left out. The restore is issued in the reverse of the sequence direction
	 * with pending state Restored. HW_ERR_0FBC_FRR_ALREADY_IN_PROGRESS counts as success.
	 * Incremental history and lastEstablishFlags are cleared whatever the outcome. A bulk update
	 * needs every pair restored with none left out.
	 */
	public CmdResult [] restore (CmdFlags flags, String timestamp) throws ControlException{
		Log.entry(this, "restore");
		
		boolean pairsUpdated = false;	//determines if we can do a bulk update or if we need to update the pairs individually
		if(flags==null){
			flags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptions();
		}
		Collection<PairLocal> pairsInDriver = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		
		boolean direction;
		try {
			direction = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
		} catch (CSMDBException e) {
			Log.exception(this, "exception", e);
			throw new ControlException("IWNR2999E", new String[]{});
		}
		Date cmdTime = RMUtil.parseFormattedDate(timestamp);
		/*
		 * Only send down the pairs that are not in the defined state.
		 */		
		Collection<PairExtended> pairsToRestore = new ArrayList<PairExtended>(pairsInDriver.size());
		for (PairLocal pair : pairsInDriver) {
			if (!pair.getState().equals("Defined")) {
				pairsToRestore.add(new PairExtended(pair));
			} else {
				Log.trace(this, "restore", "pair with source "+pair.getSourceID()+" and target " +
						pair.getTargetID() + " is in a defined state and we won't issue an FRR for it");	
			}
		}
		
		FCFlags fcFlags = buildHWFlags(1, flags);
		fcFlags.addOption(197);
		fcFlags.addOption(24);
		copyCmd(!direction, pairsToRestore, "Restored", fcFlags, "IWNR2018I", timestamp);
		
		wasLastFlashIncremental = false;
		lastEstablishFlags = null;
		
		boolean allRestoredSuccessfully = true;
		ArrayList<PairExtended> successfulPairs = new ArrayList<PairExtended>();
		for (PairExtended pair : pairsToRestore) {
			
			if ("IWNR2018I".equals(pair.getMostRecentMsgID())) {
				pair.setNewState("Restoring");
				pair.setNewIsShadowing(true);
				pair.setNewIsNew(false);
				pair.setNewDirection(!direction);
				successfulPairs.add(pair);
			
			} else if (HW_ERR_0FBC_FRR_ALREADY_IN_PROGRESS.equals(pair.getHWReturnCode())) {
				pair.setNewMsgID("IWNR2018I", cmdTime);
				pair.setNewState("Restoring");
				pair.setNewIsShadowing(true);
				pair.setNewIsNew(false);
				pair.setNewDirection(!direction);
				successfulPairs.add(pair);
				
			} else {
				allRestoredSuccessfully = false;
			}
		}
		
		
		try {
			if (allRestoredSuccessfully && pairsInDriver.size() == pairsToRestore.size() ) {
				Log.trace(this, "terminate", "A Bulk update of the pairs is possible...perform bulk update");
				Repository.pair.updatePairInfoByDriver(sessionName,
						driverName,
						"Restoring",
						"Restored",
						false,
						true,
						new CmdResult("IWNR2029I", new String[] {}),
						!direction,
						sequenceName);
				updateAllCopyModes(flags);
				pairsUpdated = true;
			}
		} catch (Exception e) {
			Log.exception(this, "exception updating pairs in bulk", e);
		}
		
		if(!pairsUpdated){
			Log.trace(this, "restore", "bulk update not possible...update individually");
			updatePairsInDB(pairsToRestore);
			updateCopyModesSelectivley(flags, successfulPairs);
		}
		Log.exit(this, "restore");
		return ResultPackage.cmdExit(pairsToRestore, false, null, cmdTime);
	}
	
	/**
	 * hwCommand is passed through unchanged. Callers in this class pass 1 for flash and restore
	 * and 2 for terminate, commit and revert. A sequence number parameter is parsed as a decimal
	 * integer, so "42" gives 42. A missing or non-numeric value is logged and no sequence number
	 * is set.
	 */
	private FCFlags buildHWFlags(int hwCommand, CmdFlags rmFlags){
		String METHOD = "buildHWFlags";
		FCFlags fcFlags;
		
		if (rmFlags == null)
			fcFlags = new FCFlags(hwCommand, null);
		else
			fcFlags = new FCFlags(hwCommand, rmFlags.getHWCmdOptions());

		if (rmFlags.isOptionSet(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER)) {
			
			try{
				int sequenceNum = 0;
				String seqNumStr = rmFlags.getOptionParameter(ESSFCFlashCmdOption.FLASH_CONSISTENT_SEND_SEQUENCE_NUMBER);
				sequenceNum = Integer.valueOf(seqNumStr);
	
				fcFlags.setSequenceNumber(sequenceNum);
				Log.debug(this, METHOD, "sequenceNumber set to " + sequenceNum);
			}
			catch(NumberFormatException e){
				Log.exception(this, METHOD, e);
			}
		}
		
		return fcFlags;
	}
	
    /**
     * Starts from the SEFC defaults, not from the caller's options. Only ALLOW_PPRC_PRIMARY is
     * carried over, NO_ONLINE_TARGET is added when the property asks for it, and 197 is always
     * added.
     */
    private FCFlags buildFrrHWFlags(CmdFlags rmFlags){
        
        CmdFlags frrFlags = ESSFCFlashCmdOption.getCmdFlagsWithDefaultOptionsSEFC();
        
        /*Allow the primary of an PPRC relationship to be restored*/
        if(rmFlags.isOptionSet(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY)){
            frrFlags.addCmdOption(ESSFCFlashCmdOption.ALLOW_PPRC_PRIMARY);
        }

		if (CSMConfiguration.get("csm.server.fail_if_tgt_online." + sessionName + "." + sequenceName, false)) {
			frrFlags.addCmdOption(ESSFCFlashCmdOption.NO_ONLINE_TARGET);
        }
        
        /*Build up a CmdFlag so it can be turned into a HW flag*/        
        FCFlags f = new FCFlags(1, frrFlags.getHWCmdOptions()); 
        
        f.addOption(197);      
        
        return f;
    }
	
	/**
	 * Starts to establish a FC relationship.
	 */
	@Override
	public CmdResult[] start(CmdFlags flags, String timestamp ) throws ControlException {
		//Find all the pairs in the driver
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		return start(pairs, flags, timestamp);
	}
	
	/**
	 * Starts to establish an FC relationship.
	 * 
	 * @param pairs
	 * @param flags
	 * @return
	 */
	private CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) {
		// The sequence option flags are added to the caller's flags, so both must be non-null.
		// With PREPARE_FOR_FLASH after an incremental flash, nothing is withdrawn and every pair
		// gets IWNR2765I, so the incremental relationships are kept.
		String METHOD = "start";
		Log.entry(this, "start");
		
		Date date = RMUtil.parseFormattedDate(timestamp);
		
		List<PairExtended> pairsEx = buildPairExtended(pairs);
		ESSFCOptions p = getESSFCOptions();

		// sequence options are added to whatever is passed in
		CmdFlags optionFlags = p.getFlags();
		for(CmdFlagOption option : optionFlags.getCmdOptions()){
			flags.addCmdOption(option);
		}
		
		if (flags.isOptionSet(ESSFCFlashCmdOption.PREPARE_FOR_FLASH) &&
				wasLastFlashIncremental && flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL)) {
			ResultPackage resultPack = new ResultPackage(pairs, date);
			resultPack.setAllMsgs("IWNR2765I");
			Log.exit(this, "start", "incremental flash so nothing to do");
			
			return resultPack.cmdExit(false);
		}
		
		Collection<CmdResult> additionalHardwareMsgs = new ArrayList<CmdResult>(); 
		// On a ControlException only a result carrying the exception's message key is returned. No
		// pair is updated.
		try{
			FCFlags fcFlags = new FCFlags(2, null);
			additionalHardwareMsgs = copyCmd(pairsEx, "", fcFlags, "IWNR2013I", timestamp);			
		}catch(ControlException e){			
			Log.exception(this, "start", e);
			CmdResult cr = new CmdResult();
			cr.setMsgKey(e.getMessageID());
			additionalHardwareMsgs.add(cr);
			return additionalHardwareMsgs.toArray(new CmdResult[additionalHardwareMsgs.size()]);
		}

			for(PairExtended pEx : pairsEx){
				// Pairs whose withdraw succeeded become Prepared, inconsistent and new, with
				// IWNR2011I.
				if (pEx.isNewMsgIDSuccess()) {					
					pEx.setNewState("Prepared");
					pEx.setNewIsShadowing(true);
					pEx.setNewIsConsistent(false);	
					pEx.setNewMsgID("IWNR2011I", date);
					pEx.setNewTimestamp("");
					pEx.setNewIsNew(true);
					
				}
			}
			
		updatePairsInDB(pairsEx);
		
		return ResultPackage.cmdExit(pairsEx, false, additionalHardwareMsgs, date);
	}
	
	
	/* (non-Javadoc)
	 * @see com.ibm.csm.server.session.driver.iface.FCInterface#prepThaw(com.ibm.csm.common.policy.flags.CmdFlags)
	 */
	public CmdResult[] prepThaw (CmdFlags flags, String timestamp) throws ControlException{
		
		// Modifies the caller's flags, as prepFlash does. flags must not be null.
		flags.addCmdOption(ESSFCFlashCmdOption.DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS);		
		return thaw(flags, timestamp);
	}

	@Override
	public CmdResult[] thaw(CmdFlags flags, String timestamp ) throws ControlException {
		String METHOD="thaw";
		Log.entry(this, "thaw");
		FreezeThawFlags ftFlags;

		//if disableFCConsistecy is set, then bypass the thaw 
		if (CSMConfiguration.get("csm.server.session.options.ESSFCDriver.disableFCConsistecy", false)) {
			Log.exit(this, "thaw", "Bypassing thaw for " + sessionName + " driver = " + driverName);
			return new CmdResult[0];
		}
		
		// The same z/OS association check as flash. Any association other than "NoAssociation"
		// skips the thaw with an empty result.
		if (flags.isOptionSet(ESSFCFlashCmdOption.DO_NOT_EXECUTE_IF_SYSPLEX_ASSOCIATED)) {
			StateMgr sm = this.getStateMgr();
			
		    /* check if the sysplex/system name is NoAssociation and then we can actually run the command */
		    String zOSAssociationName = null;
		    Hashtable<String, Options> sessOptions	= sm.getCopyRules().getOptions();
		    Options zOSAssoc	= sessOptions.get("ZOSSysplexOrSystemName");
			
		    if(zOSAssoc == null){
		    	zOSAssoc = sm.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + this.getSequenceName());	    	 
		    }
			
			if((zOSAssoc != null) && ((Object) zOSAssoc instanceof ZOSSysplexOrSystemName)){
				ZOSSysplexOrSystemName zOSAssocOption = ((ZOSSysplexOrSystemName) (Object) zOSAssoc);
				if(zOSAssocOption.isSysplex()){			// if sysplex, check that sysplex
					zOSAssociationName = zOSAssocOption.getSysplexName();
				}else if(zOSAssocOption.isSystem()){	// if system, check that system
					zOSAssociationName = zOSAssocOption.getSystemName();
				}
			}			
			
			Log.trace(this, "thaw", "zOSAssociationName to check is " + zOSAssociationName);
			
			if ((zOSAssociationName == null) || ("NoAssociation".equals(zOSAssociationName))) {
			     Log.trace(this, "thaw", "zOSAssociationName is not set so we can issue the command");
			} else {
			     Log.trace(this, "thaw", "zOSAssociationName is set to " + zOSAssociationName + " so do NOT run the command");
			     return new CmdResult[0];
			}
		}
		
		boolean doNotExecuteReturnCCWs = false;
		if (flags.isOptionSet(ESSFCFlashCmdOption.DO_NOT_EXECUTE_BUILD_AND_RETURN_CCWS)) {
			doNotExecuteReturnCCWs = true;
		}
		
		boolean direction = this.getSequenceDirection();
		ftFlags = new FreezeThawFlags(2);
		ftFlags.addOption(67);
		CommandResult result = null;
		try {
			result = hwFreezeThawCmd(direction, ftFlags, doNotExecuteReturnCCWs);
		} catch (HWException hew) {
			Log.exception(this, "thaw", hew);
		}

		// On success the result is empty, or holds the built command in CCW mode.
		if (result != null && result.isSuccessful()) {
			if (doNotExecuteReturnCCWs) {
				Log.exit(this, "thaw", "Thaw ccws were built successfully for " + sessionName + " driver = " + driverName);
				return new CmdResult[] { result };
			}
			Log.exit(this, "thaw", "Thaw was successful for " + sessionName + " driver = " + driverName);
			return new CmdResult[] {};
		}
		
		// The failure message shows the source LSS in hex; for example, LSS 17 gives "0x11". The
		// hardware result follows when there is one.
		String lssInHex = "0x" + Integer.toHexString(sourceLSS);
		CmdResult failureResult = new CmdResult("IWNR2753E", new String[] {
				sessionName, sourceBox, lssInHex });
		Log.exit(this, "thaw", "Thaw failed for " + sessionName + " driver = " + driverName);
		if (result == null) {
			return new CmdResult[] {failureResult};
		}
		return new CmdResult[] {failureResult, result};
	}
	
	
	/**
	 * This driver never reports itself as already started.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		
		return false;
	}

	
	/**
	 * Determines if this pair failed on the hardware, and changes its state.
	 */	
	public void checkForFailed() {
		// A relationship in PIT_FAILED moves the pair to Failed, inconsistent and not shadowing,
		// with IWNR2056E timestamped now. Pairs missing from the query are unchanged. A database
		// error reading the direction is logged, and no pair is changed.
		Log.entry(this, "checkForFailed", "driver: "+driverName);
		
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		
		try {
			boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
			Log.trace(this, "checkForFailed", "sequenceDirection:"+sequenceDirection);
			Date faileddate = new Date();
			Collection<PairExtended> allPairs = buildPairExtended(pairs);
			Collection<PairExtended> updatePairs = new ArrayList<PairExtended>(pairs.size());
			Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pq = hwQueryPairs(true, sequenceDirection, allPairs);
			for(PairExtended pEx : allPairs){
				Relationship<?, ?> rel = pq.get(pEx);
				
				if (rel == null) {
					Log.trace(this, "assumePairs", "No results for this pair " + pEx.getSourceID());
				} else if(rel.isPairState("PIT_FAILED")) {
					Log.trace(this, "checkForFailed", "A Space Efficient relationship is in a failed state");
	
					pEx.setNewState("Failed");
					pEx.setNewIsConsistent(false);
					pEx.setNewMsgID("IWNR2056E", faileddate);
					pEx.setNewIsShadowing(false);
					
					updatePairs.add(pEx);
				}
			}
			
			if (updatePairs.size() > 0) {
				updatePairsInDB(updatePairs);
			}
		
		} catch (CSMDBException e) {
			Log.exception(this, "exception getting sequence direction", e);
		}
		Log.exit(this, "checkForFailed");
	}

	/**
	 * This method takes a collection of Pair objects and converts them to an array of copy set ID's.
	 * 
	 * @param pairs collection of Pair objects
	 * @return array containing the copy set ID's of the given pairs
	 */
	private String[] getCopySetIDsFromPairs(Collection<PairLocal> pairs){
		// IDs follow the collection's iteration order.
		String[] copysetIDs = new String[pairs.size()];
		// convert the pairs to an array
		PairLocal[] pArray = new PairLocal[pairs.size()];
		pArray = pairs.toArray(pArray);
		// loop through and get the copy set ID, add them to copysetIDs
		for(int i = 0; i < pArray.length; i++){
			copysetIDs[i] = (pArray[i]).getCopysetID();
		}
		return copysetIDs;
	}
	
	/**
	 * Returns true if all, or at least one, of the pairs in the collection are in the terminating state.
	 * @param pairs
	 * @return
	 */
	public boolean areAnyPairsTerminating(Collection<PairExtended> pairs){
		// Uses the current state, not the new state. An empty collection gives false.
		Log.entry(this, "areAnyPairsTerminating");
		
		for(PairExtended pEx : pairs){
			if("Terminating".equals(pEx.getState())){
				return true;
			}
		}

		Log.exit(this, "areAnyPairsTerminating", false);
		return false;
	}

	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) {
		// Not used by this driver.
		return null;
	}
	
	private boolean isInitiateBackgroundCopy(CmdFlags cmdFlags) {
		if (cmdFlags.isOptionSet(ESSBackupCmdFlagOption.SGC_BACKGROUND_COPY)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * This method does an actual restore of the pairs to a backup.
	 */
	
	public CmdResult[] recoverBackup(int backupID, CmdFlags cmdFlags, ESSBackupMgr backupMgr, String timestamp) throws ControlException {
		// Pairs not in the backup keep their state but become inconsistent and new, with IWNR2037W
		// and the backup time. Recovered pairs are flashed through SGC with the backup ID as the
		// group. On success they become Target Available and consistent, timestamped with the
		// backup time. getBackup(backupID) must exist.
		String METHOD = "recoverBackup";
		Log.entry(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName + ", backupID = " + backupID);
		
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		Collection<PairExtended> pairsToRecover = new ArrayList<PairExtended>(pairs.size());
		Collection<PairExtended> pairsResults = new ArrayList<PairExtended>(pairs.size());
		Date date = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection = getSequenceDirection();
		String backupTime = backupMgr.getBackup(backupID).getBackupTime();

		for(PairLocal p : pairs){
			if (backupMgr.isPairInBackup(p, backupID)) {
				pairsToRecover.add(new PairExtended(p));
			} else {
				// keep the pair the same, but spit out a msg
				PairExtended pResult = new PairExtended(p);
				pResult.setNewIsConsistent(false);
				pResult.setNewIsNew(true);
				pResult.setNewDirection(sequenceDirection);
				pResult.setNewPendingState("");
				pResult.setNewMsgID("IWNR2037W", date);
				pResult.setNewBackupTime(backupTime);
				pairsResults.add(pResult);
				continue;
			}
		}
		
		SGCFlags sgcFlags = buildSGCFlagsWithOptions(2, cmdFlags);
		sgcFlags.addOption(57);
		// Without option 18 in the built flags, the recovery is treated as no copy for copy modes
		// and the background copy message.
		boolean noCopy = !sgcFlags.hasOption(18); 
		copyCmd(sequenceDirection, pairsToRecover, "", sgcFlags, "IWNR2036I", timestamp, false, backupID);

		
		/* Parse the pairs for the right messages and set the right info */
		String successMsg = "IWNR2036I";
		// After flashing the pairs, we need to mark them as a success (TA)			
		boolean atLeastOneSuccess = false;
		for(PairExtended pair : pairsToRecover ){
			if(successMsg.equals(pair.getMostRecentMsgID())){
				atLeastOneSuccess = true;
				pair.setNewState("Target Available");
				pair.setNewIsShadowing(true);
				pair.setNewIsNew(false);
				pair.setNewDirection(sequenceDirection);
				pair.setNewPendingState("");
				pair.setNewIsConsistent(true);
				pair.setNewTimestamp(backupTime);
				pair.setNewBackupTime(backupTime);
		
			} else if (("Target Available".equals(pair.getState()))){
				Log.debug(this, "recoverBackup", pair.getCopysetID() + " was Target_Available and the " + 
						"command failed, leaving in Target_Available but marking inconsistent.");
				pair.setNewIsConsistent(false);
			}
			else {
				pair.setNewState("Defined");
                pair.setNewIsConsistent(false);
				pair.setNewIsShadowing(false);
				pair.setNewIsNew(true);
				pair.setNewTimestamp("");
			}
		}
						
		pairsResults.addAll(pairsToRecover);
		
		if (atLeastOneSuccess) {
			long now = System.currentTimeMillis();
			Log.info(this, METHOD, "Setting the copy mode for all the pairs in the driver to indicate its a no copy");
			//Looking to clear the BcIbSet when there is no copy mode
			for (PairExtended thePair : pairsToRecover) {
				if (thePair.isNewMsgIDSuccess()) {
					if (noCopy) {
						thePair.removeCopyMode(10);
					} else {
						thePair.addCopyMode(10);						
					}
					// add one out-of-sync mark with count = entire volume
					thePair.clearOutOfSyncCounts();
					long srcSize = CapacityTools.getTracks(thePair.getSourceSize());
					thePair.addOutOfSyncCount(srcSize, now);
				}
			}

			StateMgr sm = this.getStateMgr();
			if (sm != null) {
				if (noCopy) {
					sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				} else {
					sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				}
			}
		
			// Makes the next public terminate run termRecoveryRelationship and return its results.
			lastFlashBackupRecovery = true;
			Log.trace(this, METHOD, "lastFlashBackupRecovery = true");
		}

		Log.trace(this, METHOD, "update pairs individually");
		updatePairsInDB(pairsResults);

		Log.exit(this, METHOD);
		return ResultPackage.cmdExit(pairsResults, true, date);

	}
	
	/**
	 * This method terminates all SGC recovery relationships associated with this SequenceLocal.  It is also used 
	 * for terminating backup relationships when done by the user, or automatically by csm.
	 * 
	 * @param cmdFlags
	 * @param timestamp
	 * @return
	 * @throws ControlException
	 */
	public CmdResult[] termRecoveryRelationship(CmdFlags cmdFlags, String timestamp) throws ControlException {
		String METHOD = "termRecoveryRelationship";

		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		Collection<PairExtended> pairResults = new ArrayList<PairExtended>(pairs.size());
		int terminatedPairCount = 0;
		Date date = RMUtil.parseFormattedDate(timestamp);
		boolean sequenceDirection = this.getSequenceDirection();

		ESSBackupDriver backupDriver = getBackupDriver(); // find the backup driver in the backup sequence corresponding to the 
		// recovery sequence with which this terminate is associated
		// get the backup ID of the last recovery.
		int backupID = 0;
		// With no backup driver the ID stays 0.
		if(backupDriver != null){
			backupID = backupDriver.getBackupInfo().getLastRecoveredBackupID();
		}
		
		Log.entry(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName + ", backupID = " + backupID);
		//determine all relationships participating
		for(PairLocal p : pairs){
			pairResults.add(new PairExtended(p));
		}
		
		HashMap<Integer, Collection<PairExtended>> cgsToTerminate = getSGCRelationships 
		(backupID, pairResults, "IWNR2024I", timestamp, lastFlashBackupRecovery);
		
		if (backupID == 0 || !lastFlashBackupRecovery) {
			Log.info(this, METHOD, "CSM thinks there is no recovery relationship to remove.");
		}
		SGCFlags sgcFlags = new SGCFlags(2);				
		sgcFlags.addOption(60);						
		// If the hardware shows no recovery relationship and none is remembered, the recorded
		// recovery is cleared and nothing is withdrawn. If one is remembered, all pairs are
		// withdrawn under the recovered backup ID.
		if (cgsToTerminate.isEmpty()) {
			//Use the backupID only if the hw reports no recovery relationship
			//while CSM still thinks it is in a recovery relationship.
			if (!lastFlashBackupRecovery) {
				backupDriver.clearLastRecoveredBackup();
				Log.exit(this, METHOD, "HW says there is no recovery relationship to remove. " +
						"lastFlashBackupRecovery = false");
				return new CmdResult[]{};
			} 
			cgsToTerminate.put(backupID, pairResults);
		}
		//Iterate over each cg and terminate its pairs
		Collection<CmdResult> additionalMsgs = new ArrayList<CmdResult>();
		for (Map.Entry<Integer,Collection<PairExtended>> cgPairsEntry : cgsToTerminate.entrySet()) {
			boolean bypassHW = false;
			if (cgPairsEntry.getValue() != null && !cgPairsEntry.getValue().isEmpty() ) { 
				// Group 0 means no SGC relationship is known, so the command is passed with
				// bypassHW set.
				if (cgPairsEntry.getKey() == 0 ) { //no sgc relationship...i.e. it was already potentially deleted by CSM.
					bypassHW = true;
				} 
				additionalMsgs.addAll(copyCmd(sequenceDirection, cgPairsEntry.getValue(), "", sgcFlags, 
						"IWNR2024I", timestamp, bypassHW, cgPairsEntry.getKey()));
			}
		}
		
		/*Tell if all the pairs were terminated or not successful*/
		Boolean allSuccess = true;

		/*Parse the pairs for the right messages and set the right info*/
		String successMsg = "IWNR2024I";
		// Withdrawn pairs become Defined. IWNR2114E with HW_ERR_0FB6_FC_ALREADY_EST and reason 1C
		// is logged as an error. Any pair not withdrawn keeps lastFlashBackupRecovery set.
		for(PairExtended pair : pairResults){
			if(successMsg.equals(pair.getMostRecentMsgID())){
				pair.setNewState("Defined");
				pair.setNewIsShadowing(false);
				pair.setNewIsNew(true);
				pair.setNewPendingState("");
				pair.setNewIsConsistent(false);
				pair.setNewTimestamp("");
				terminatedPairCount++;
				continue;
			} else if (("IWNR2114E".equals(pair.getMostRecentMsgID()))) {
				String byteNine = pair.getByteNine();
				if(byteNine != null){
				    if(HW_ERR_0FB6_FC_ALREADY_EST.equalsIgnoreCase(pair.getHWReturnCode()) && HW_ERR_0FB6_REASON_1C.equals(byteNine)){
                        Log.error(this, METHOD, "volume is in a recovery relationship with a different CG. THIS SHOULD NOT HAPPEN!!!");
				    } 
				}
			}
			allSuccess = false;
		}

		if (allSuccess) {
			lastFlashBackupRecovery = false;
			Log.trace(this, METHOD, "lastFlashBackupRecovery = false");
		}
		
		// The recorded recovery is cleared whatever the outcome.
		backupDriver.clearLastRecoveredBackup(); // clear the record of the latest recovered backup 
			
		if (terminatedPairCount > 0) {
			StateMgr sm = this.getStateMgr();
			if (sm != null) {
				sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
			}
		}

		Log.trace(this, METHOD, "update pairs individually");
		updatePairsInDB(pairResults);	
		
		Log.exit(this, METHOD);
		// Only the messages from the commands are returned. Pair results go to the Repository.
		return ResultPackage.cmdExit(null, false, additionalMsgs, date);	
	}
	
	/*
	 * Takes a list of pairs and calls a query and returns the latest sgc relationship and, 
	 * cross-references the pairs with the pairs passed into the method, so each sgc
	 * relationship has a collection of pairs belonging to it.
	 */
	public HashMap<Integer, Collection<PairExtended>> getSGCRelationships(int backupID, Collection<PairExtended> pairsEx, String successMsgID, String timestamp, boolean forceIfNoRelationship) {
		// Groups pairs by the SGC sequence number the hardware reports. A pair counts only when
		// its SGC data is valid, copy mode 21 is present and the number is nonzero. A mismatch
		// with backupID is logged, but the pair is still grouped under the hardware number. For
		// example, with backupID 5, pair A on 5, B on 7 and C with no relationship, the map is
		// {5:[A,C], 7:[B]} when forced and {5:[A], 7:[B]} otherwise.
		String METHOD = "getSGCRelationships";
		HashMap<Integer, Collection<PairExtended>> cgToPairsExMap = new HashMap<Integer, Collection<PairExtended>>();		
		boolean direction = this.getSequenceDirection();
		Date date = RMUtil.parseFormattedDate(timestamp);

		Log.entry(this, METHOD, "session = " + sessionName + ", sequence = " + sequenceName + ", backupID = " + backupID);

		Hashtable<PairExtended, Relationship<ESSVolumeIdentification, ESSVolumeIdentification>> pairResults 
			= this.hwQueryPairs(true, direction, pairsEx);
		
		Collection<PairExtended> pairsForBackupIDPassedIn = new ArrayList<PairExtended>();
		cgToPairsExMap.put(backupID, pairsForBackupIDPassedIn);
		
		for(PairExtended pEx : pairsEx){
			boolean pairAdded = false;
			Relationship<ESSVolumeIdentification, ESSVolumeIdentification> relationship = pairResults.get(pEx);			
			
			if(null == relationship){
				Log.trace(this, METHOD, "No Relationship returned for "+pEx.getSourceID());
			}else{
				ESSPITRelationship rel = (ESSPITRelationship) (Object) relationship;

				// get sgc information...if this copy contains any CG mode, then sgc recovery
				if (rel.isSgcDataValid()) {
					// and if the copyset is in a cg relationship - then an sequence number valid bit will also be on - 
					if (rel.hasCopyMode(21)) {							
						Integer sgcSeqNum = rel.getSgcSequenceNumber();

						if (sgcSeqNum.intValue() != backupID) {
							Log.info(this, METHOD, "recovered cg mismatch for vol " + pEx.getSourceID() + 
									", csm recovered backupID = " + String.valueOf(backupID) +
									"hw cg = " + String.valueOf(sgcSeqNum));												
						}
					
						if (sgcSeqNum.intValue() != 0) {
						    
						    Collection<PairExtended> pairsForCg = cgToPairsExMap.get(sgcSeqNum);
						    if (null == pairsForCg) {
						        pairsForCg = new ArrayList<PairExtended>();
						        cgToPairsExMap.put(sgcSeqNum, pairsForCg);
						    }
						    
							pairsForCg.add(pEx);
							pairAdded = true;
						} else {
							Log.error(this, METHOD, "vol " + pEx.getSourceID() + 
									" is in an SGC recovery relationship with a sequence number = 0. "
									+ "THIS SHOULD NOT HAPPEN!!!");
						}
					} else {
						Log.info(this, METHOD, "vol " + pEx.getSourceID() + 
								" is not in an SGC recovery relationship.");
					}
				}
				
			} // end relationship found
			
            if (forceIfNoRelationship && !pairAdded) {
                // pairs without a known sgc relationship are grouped under the backupID passed in
                pairsForBackupIDPassedIn.add(pEx);
            }
		}// end for all pairs
		
		// cleanup empty list
		if (cgToPairsExMap.get(backupID).isEmpty()) {
			cgToPairsExMap.remove(Integer.valueOf(backupID));
		}
		Log.exit(this, METHOD);
	
		return cgToPairsExMap;
	}
	
	/**
	 * Merges flags like flash but without the persistent feature check. Null flags become empty
	 * flags.
	 */
	private SGCFlags buildSGCFlagsWithOptions(int command, CmdFlags flags){
		String METHOD = "buildSGCFlagsWithOptions";
		
		
		if(flags != null){
			BackupRecoveryOptions p = getRecoveryOptions();
			
			if(p != null) {
				
				if(flags.getCmdOptions().length == 0){
					/* The flags passed in were empty, so use the ones from the options. */
					flags = p.getFlags();
				}
				else if(allowsUserOptions(flags.getCmdOptions())){
					/* This user passed in options and has the option set to overwrite the picked flags */
					Log.debug(this, "buildSGCFlagsWithOptions", "hasApplyFCOptions is True");
					CmdFlags newFlags = p.getFlags();
					for(CmdFlagOption option : newFlags.getCmdOptions()){
						flags.addCmdOption(option);
					}
				}
			}
		}
		else{
			flags = new CmdFlags();
		}
		return new SGCFlags(command, flags.getHWCmdOptions());		
	}
	
	/**
	 * Uses the first driver of the related BACKUP_RELATIONSHIP sequence. Null when there is no
	 * related sequence.
	 */
	private ESSBackupDriver getBackupDriver() {
		Sequence thisSeq		= this.getStateMgr().getCopyRules().getSequence(sequenceName);
		String backupSequence	= thisSeq.relatedSequences.get("BACKUP_RELATIONSHIP");
		if (backupSequence != null) {
			Collection<DriverLocal> backupDriverList = Repository.driver
					.findDriversBySequence(backupSequence, sessionName);
			return (ESSBackupDriver) backupDriverList.iterator().next().getCgInfo();
		}
		return null;

	}	

	private Sequence getBackupSequence() {
		Sequence backupSeq = null;
		Sequence thisSeq = this.getStateMgr().getCopyRules().getSequence(sequenceName);
		String backupSequence = thisSeq.relatedSequences.get("BACKUP_RELATIONSHIP");
		if (backupSequence != null) {
			backupSeq = this.getStateMgr().getCopyRules().getSequence(backupSequence);
		}
		return backupSeq;
	}
	
	/**
	 * False when there is no related backup sequence.
	 */
	private boolean isBackupSupported() {
		Sequence backupSeq = getBackupSequence();
		if (backupSeq != null) {
			return backupSeq.isBackupSupported();
		}
		return false;
	}
}
