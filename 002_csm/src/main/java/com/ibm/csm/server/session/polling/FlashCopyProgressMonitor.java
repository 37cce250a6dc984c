package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSPITRelationship;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ESSManager;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class is used to monitor flashcopy relationship progress
 * 
 *
 */
public class FlashCopyProgressMonitor extends ProgressMonitor {
	
	/** This is the default scaling factor to use for ESS DS sessions to determine 
	 * total Rate Discovery Time */
	private static final int DEFAULT_ESS_DS_SCALING_FACTOR = 10;
	/**
	 * Set once in the constructor and always at least 1, so scaling can never shrink the discovery
	 * rate or factor to zero or a negative value.
	 */
	private final int essDsScalingFactor;
	
	/**
	 * When calculating the OOS counts for ESS, multiple rounds of requerying
	 * may be necessary.
	 */
	private final static int MAX_REQUERY_OOS = 5;
	
	/**
	 * Constructor for the FlashCopyProgressMonitor class.
	 * 
	 * @param sessionName The name of the session that this FlashCopyProgressMonitor 
	 * is registered for. 
	 * @param sequenceName The sequence name that this FlashCopyProgressMonitor is registered for.
	 */
	public FlashCopyProgressMonitor(String sessionName, String sequenceName) {
		super(sessionName, sequenceName);
		int scalingFactor = CSMConfiguration.get("com.ibm.csm.server.session.polling.ess_ds_scaling_factor", DEFAULT_ESS_DS_SCALING_FACTOR);
		
		// A configured factor of 0 or below falls back to the default of 10 rather than being
		// used.
		if (scalingFactor < 1) {
			scalingFactor = DEFAULT_ESS_DS_SCALING_FACTOR;
		}
		essDsScalingFactor = scalingFactor;
	}
	
	/**
	 * Major worker method for the monitor thread.
	 * 
	 * @return boolean True if the progress monitor successfully executed, False otherwise.
	 */
	@Override
	public boolean monitor() {
		final String METHOD_NAME = "monitor";
		RMLog.log.entry(this,
				METHOD_NAME,
				"session = " + getSessionName() + ", sequence = " + getSequenceName());
		
		RelationshipResult relationshipResult = null;
		Collection<PairLocal> copyingPairs = getPairsCopying();
		
		/*
		 * Only the pairs that are still copying are queried for progress.
		 */
		
		ProgressMonitor.MonitorPairs pairsToQueryOn = new ProgressMonitor.MonitorPairs();
	
		pairsToQueryOn.addAll(copyingPairs);
		
		boolean isSGCRecovery = false;
		
		// isSGCRecovery is true only when this sequence names a backup sequence and that sequence
		// supports backups; any missing link leaves it false.
		Sequence thisSeq = getStateMgr().getCopyRules().getSequence(getSequenceName());
		
		if (thisSeq != null) {
			String backupSequence = thisSeq.relatedSequences.get("BACKUP_RELATIONSHIP");
			
			if (backupSequence != null) {
				Sequence backupSeq = getStateMgr().getCopyRules().getSequence(backupSequence);
				
				if (backupSeq != null) {
					isSGCRecovery = backupSeq.isBackupSupported();
				}
			}
		}
		
		// If there are no pairs to query, then exit.
		if (pairsToQueryOn.isEmpty() == true) {
			// The background copy message is cleared only when no pairs are copying at all.
			if (copyingPairs.isEmpty() == true) {
				removeBackgroundCopyProgressMessage();
			}
			RMLog.log.exit(this, "monitor", "No pairs to query on");
			// An early exit still asks for an update while the sequence reports shadowing pairs,
			// so a state change is not missed once the last pair stops copying.
			return shouldCallUpdateOnEarlyExit();
		}
		
		SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
		SequenceInfo sequenceInfo = CSM.getCSM().getSessionManager().getSequenceInfo(getSessionName(), getSequenceName());
		
		RMLog.log.trace(this, "monitor", "session " + getSessionName() + " is in the state " + sessionInfo.getState());
		
		// Journal sequences return false here without any hardware query.
		if (sessionInfo.getCopyRules().getSequence(getSequenceName()).isIgnoreOOS()) {
			//This is a journal sequence so do not query the FlashCopies
			RMLog.log.exit(this, METHOD_NAME, 
					"sequence " + getSequenceName() + " is a journal sequence in a GM session...do not query");
			return false;
		}
		
		/*
		 * If the session is defined, simply return.
		 */
		if ("Defined".equals(sessionInfo.getState())) {
			// A session in the Defined state has no relationships to query, so nothing is queried.
			RMLog.log.exit(this, METHOD_NAME, "session " + getSessionName() + " is in the defined state");
			return false;
		}
		

		relationshipResult = queryRelationships(pairsToQueryOn, sessionInfo, sequenceInfo, isSGCRecovery);
		int copyingCount = 0;
		
		/*
		 * Count the relationships that are still copying.
		 */
		Relationship<?,?>[] relationships = relationshipResult.getTheRelationships();
		
		for (Relationship<?,?> rel : relationships) {
			// Example: total 1000, out of sync 250 gives 750 synced, so progress is 75.
			long syncedCount = rel.getTotalSyncCount() - rel.getNumberOutOfSync();
			// The float division is truncated, so 999 of 1000 synced gives 99, not 100.
			int progress = (int)((syncedCount / (rel.getTotalSyncCount() * 1.0f)) * 100);
			/*
			 * Progress at or above 100% while tracks are still out of sync is
			 * reported as 99%; negative progress is reported as 0%.
			 */
			if (progress >=100 && rel.getNumberOutOfSync() != 0) {
				progress = 99;
			}
			else if (progress < 0) {
				progress = 0;
			}
			
			// Defined relationships never count as copying, even below 100 percent.
			if (progress < 100 && "Defined".equals(rel.getPairState())==false) {
				copyingCount++;
			}
		}
		
		// The copying count above comes from the first query only; requeries below do not change
		// it.
		if (relationshipResult.isSuccessful()) {
			boolean OOSisValid = false;
			
			/*
			 * Try up to specified max requery attempts at collecting OOS information
			 * from the query results.
			 */
			for (int i = 0; i < MAX_REQUERY_OOS; i++) {
				// Each round rechecks only the pairs still lacking usable results and queries them
				// through the ESS path.
				Collection<PairLocal> pairsThatNeedRequery = findPairsThatNeedRequery(pairsToQueryOn, relationshipResult);
				
				/*
				 * If we have no more pairs to requery on, we can now attempt OOS counting where we
				 * normally do it
				 */
				if (pairsThatNeedRequery.size() == 0) {
					OOSisValid = true;
					break;
				}
				
				RelationshipResult requeryRelationshipResult = queryESSRelationships(pairsThatNeedRequery, sequenceInfo,isSGCRecovery);
				updateRelationships(relationshipResult, requeryRelationshipResult);
			}
			
			// Counts are written only when a check at the top of a round finds nothing left to
			// requery. A requery made in the fifth round is never rechecked, so it does not write
			// counts.
			if (OOSisValid) {
				updateOutOfSyncCountsForPairs(pairsToQueryOn, relationships);
			}
		}
		
		RMLog.log.trace(this, "monitor", "copyingCount = " + copyingCount);
		// Without this, a finished copy would leave the in-progress message showing.
		if (copyingCount==0) {
			// ensure that the progress message does not get stuck at in-progress.
			removeBackgroundCopyProgressMessage();
		}
		return true;
	}
	
	/**
	 * This method will determine whether the session uses SVC or not.
	 * 
	 * @param sessionInfo The session info to check for SVC copy sets.
	 * @param pairsToQueryOn The pairs to query on to sniff for SVC pairs.
	 * @return True if the session contains SVC copy sets or SVC pairs, False otherwise.
	 */
	private boolean isSVCSession(SessionInfo sessionInfo, Collection<PairLocal> pairsToQueryOn) {
		return sessionInfo.containsSVCCopySets() || containsSVCPairs(pairsToQueryOn);
	}
	
	/**
	 * Queries FlashCopy relationship information from the hardware
	 * @param pairsToQueryOn The currently monitored pairs to query
	 * @param sessionInfo The gathered session information
	 * @param sequenceInfo The gathered sequence information
	 * @param isSGC True if the backup sequence supports backups,
	 * false otherwise.
	 * @return The relationship result responsible for propagating the results
	 */
	protected RelationshipResult queryRelationships(Collection<PairLocal> pairsToQueryOn,
			SessionInfo sessionInfo, SequenceInfo sequenceInfo, boolean isSGC) {
		RelationshipResult relationshipResult = null;
		
		// Any SVC copy set or SVC pair sends the whole query through the SVC path; otherwise the
		// ESS path is used.
		if (isSVCSession(sessionInfo, pairsToQueryOn)) {
			relationshipResult = querySVCRelationships(pairsToQueryOn, sequenceInfo);
		}
		else {
			relationshipResult = queryESSRelationships(pairsToQueryOn, sequenceInfo, isSGC);
		}
		return relationshipResult;
	}
	
	/**
	 * @param pairs The pairs to sniff through.
	 * @return True if there are any pairs using SVC volumes.
	 */
	private boolean containsSVCPairs(Collection<PairLocal> pairs) {
		for (PairLocal pair : pairs) {
			if (pair.isSVC()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Determines if the session or the Pairs in the session are using ESS DS volumes
	 * 
	 * @param sessionInfo The session information of interest
	 * @param pairs The Pairs to query on.
	 * 
	 * @return True if the session is ESSDS or contains pairs with ESSDS Volumes
	 */
	private boolean isESSDSSession(SessionInfo sessionInfo, Collection<PairLocal> pairs) {
		return (sessionInfo.containsESSDSCopySets() || containsESSDSPairs(pairs));
	}
	
	/**
	 * Determines if the Pairs contain ESS DS Volumes
	 * @param pairs The pairs to iterate over
	 * @return True if the pairs contains ESS DS Volumes, False otherwise
	 */
	private boolean containsESSDSPairs(Collection<PairLocal> pairs){
		
		for (PairLocal pair : pairs) {
			if (pair.isESSDS()) {
				return true;
			}
		}
		
		return false;
		
	}
	
	/**
	 * Returns the pairs of the sequence to query for progress. Once the first poll
	 * has finished, only the pairs that are shadowing are returned; before that,
	 * all pairs of the sequence are returned.
	 *
	 * @return The pairs to query for progress
	 */
	private Collection<PairLocal> getPairsCopying() {
		// Before the first poll every pair in the sequence is queried, so pairs not yet marked
		// shadowing still get their progress read.
		if(hasFinishedOnePoll()){
			Collection<PairLocal> pairsInSequence = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
			Collection<PairLocal> pairsCopying = _getPairsCopyingHelper(pairsInSequence);
			return pairsCopying;
		}
		else{
			return Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		}	
	}
	
	/**
	 * Filters the given pairs down to those that are shadowing.
	 *
	 * @return The shadowing pairs
	 */
	private Collection<PairLocal> _getPairsCopyingHelper(Collection<PairLocal> pairs) {
		Collection<PairLocal> pairsCopying = new ArrayList<PairLocal>();
		
		for (PairLocal pair : pairs) {
			if (pair.getIsShadowing()) {
				pairsCopying.add(pair);
			}
		}
		
		return pairsCopying;
	}

	/**
	 * Determines whether the state's update() should be called even though
	 * there are no pairs left to query.
	 * 
	 * @return
	 * 		True  if the sequence still reports shadowing pairs.
	 * 		False if it does not or there is no state manager.
	 * 
	 */
	private boolean shouldCallUpdateOnEarlyExit() {
		StateMgr sm = getStateMgr();
		
		if (sm != null) {
			SequenceInfo si = sm.getSequenceInfo(getSequenceName());
			
			if (si.getNumShadowing() != 0) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Remove a BackgroundCopyProgressMessage if one is set.
	 */
	private void removeBackgroundCopyProgressMessage() {
		RMLog.log.entry(this, "removeBackgroundCopyProgressMessage()");
		StateMgr sm = getStateMgr();
		if (sm != null) {
			StatusMessage msg = sm.getStatusMessage(getSequenceName());
			// Only the background copy message is removed; any other status message stays.
			if (msg != null && msg instanceof BackgroundCopyIsRunningMessage) {
				sm.removeStatusMessage(msg);
			}
		}
		RMLog.log.exit(this, "removeBackgroundCopyProgressMessage()");
	}
	
	/**
	 * This method will update all of the out of sync counts for the pairs that 
	 * are represented by the collection.
	 * 
	 * @param pairs The <tt>PairLocal</tt> objects to update the out of sync count for
	 * @param relationships The relationships corresponding to the pairs that contain
	 * the out of sync counts.
	 */
	private void updateOutOfSyncCountsForPairs(Collection<PairLocal> pairs, Relationship<?,?>[] relationships) {
		// Pairs and relationships are matched by position, so the iteration order of pairs must
		// match the relationship array order.
		if (pairs.size() != relationships.length) {
			RMLog.log.error(this, "updateOutOfSyncCountsForPairs", "Pairs and relationships were not parallel arrays as expected.  No update of OutOfSync Pairs can be performed.");
			return;
		}

		HashMap<PairLocal,Relationship<?,?>> pairToRelationshipMapping = new HashMap<PairLocal,Relationship<?,?>>(pairs.size());
		int i = 0;
		for (PairLocal pair : pairs) {
			pairToRelationshipMapping.put(pair, relationships[i]);
			// relationships in the Defined state have nothing out of sync
			if (relationships[i].getPairState().equals("Defined")) {
				relationships[i].setNumberOutOfSync(0L);
			}
			if (relationships[i] instanceof ESSPITRelationship) {
				// a fully synced pair stops shadowing; a terminating one returns to Defined
				ESSPITRelationship essRel = (ESSPITRelationship)relationships[i];
				// A fully synced ESS pair is marked not shadowing. If it was Terminating, it also
				// returns to Defined, marked new and not consistent, with its timestamp cleared.
				if (essRel.getNumberOutOfSync() == 0L) {
					PairExtended pEx = new PairExtended(pair);
					pEx.setNewIsShadowing(false);
					if ("Terminating".equals(pair.getState())) {
						pEx.setNewState("Defined");
						pEx.setNewTimestamp("");
						pEx.setNewIsNew(true);
						pEx.setNewIsConsistent(false);
					}
					// The pair record is written here, before the batched out of sync update at
					// the end.
					Repository.pair.updatePairInformation(pEx, pEx.getNewState(), pEx.getNewPendingState(), pEx.getNewIsNew(), pEx.getNewTimestamp(), pEx.getNewIsShadowing(), pEx.getNewIsConsistent(), pEx.getLastResult(), pEx.getNewPendingReasonCode(), pEx.getNewIsInHWConsistencyGroup(), pEx.getNewDirection());				
				}
			}
			i++;
		}
		
		// Called even when no pair was rewritten above.
		Repository.pair.updateOutOfSyncCountsForPairs(pairToRelationshipMapping);
	}
	
	/**
	 * Performs a SVC query fc relationships. The pairs collection is expected to yield
	 * the appropriate arrays of source and target volumes for the query.
	 * 
	 * @param pairs The collection of <tt>PairLocal</tt> objects to query on.
	 * @param sequenceInfo The <tt>SequenceInfo</tt> for the sequence that contains
	 * the pairs being queried.
	 * 
	 * @return The relationship result for the corresponding query.
	 */
	private RelationshipResult querySVCRelationships(Collection<PairLocal> pairs, SequenceInfo sequenceInfo) {		 
		final String METHOD_NAME = "querySVCRelationships(Collection<PairLocal>,SequenceInfo)";
		RMLog.log.entry(this, METHOD_NAME);
		
		RelationshipResult result = null;

		SVCVolumeIdentification[] sourceVolumes = new SVCVolumeIdentification[pairs.size()];
		SVCVolumeIdentification[] targetVolumes = new SVCVolumeIdentification[pairs.size()];
		int i = 0;

		// Index i advances even when a volume fails to build, so both arrays stay aligned with the
		// pairs. The failed slot is left null.
		for (PairLocal pair : pairs) {
			try {
				// When direction is false, source and target are swapped so the query follows the
				// current copy direction.
				if (pair.getDirection()) {
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new SVCVolumeIdentification(pair.getTargetID());
				}
				else {
					targetVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getTargetID());
				}
				
			} catch (VolumeBuildException vbe) {
				RMLog.log.exception(this, METHOD_NAME, vbe);
			}
			i++;
		}
		result = getSVCHWManager().queryFCRelationships(sourceVolumes, targetVolumes);		
		RMLog.log.exit(this, METHOD_NAME, "Result = " + result);
		return result;
	}
	
	/**
	 * Performs a ESS Batched query fc relationships, grouped by source box. The pairs
	 * collection is expected to yield the appropriate arrays of source and target
	 * volumes for the query.
	 * 
	 * @param pairs The collection of <tt>PairLocal</tt> objects to query on.
	 * @param sequenceInfo The <tt>SequenceInfo</tt> for the sequence that contains
	 * the pairs being queried.
	 * @param isSGC Passed on to the hardware query
	 * 
	 * @return The relationship result for the corresponding query.
	 */
	private RelationshipResult queryESSRelationships(Collection<PairLocal> pairs, SequenceInfo sequenceInfo, boolean isSGC) {		
		
		final String METHOD_NAME = "queryESSRelationships(Collection<PairLocal>,SequenceInfo)";
		RMLog.log.entry(this, METHOD_NAME, "pairs size = " + pairs.size());
		
		ESSVolumeIdentification[] sourceVolumes = new ESSVolumeIdentification[pairs.size()];
		ESSVolumeIdentification[] targetVolumes = new ESSVolumeIdentification[pairs.size()];
		Hashtable<String,ESSQueryMapping> byESS = new Hashtable<String,ESSQueryMapping>();
		int i = 0;
		
		for (PairLocal pair : pairs) {
			try {
				if (pair.getDirection()) {
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());
				}
				else {
					targetVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());
				}
				// Pairs are grouped by source box name, with one hardware query per box. A pair
				// whose volumes fail to build joins no group.
				ESSQueryMapping mapping = byESS.get(sourceVolumes[i].getBoxName());
				if (mapping == null) {
					mapping = new ESSQueryMapping(sourceVolumes[i].getBoxName());
					byESS.put(mapping.getBoxName(), mapping);
				}
				mapping.addPair(sourceVolumes[i], targetVolumes[i]);
			} catch (VolumeBuildException vbe) {
				RMLog.log.exception(this, METHOD_NAME, vbe);
			}
			i++;
		}
		
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		
		// By Sourcebox we'll now query the backend
		for (ESSQueryMapping mapping : byESS.values()) {
			RelationshipResult subresult = getESSHWManager().queryFCRelationships(
				mapping.getBoxName(),
				mapping.getSourceVolumes(),
				mapping.getTargetVolumes(),
				isSGC
			);
			results.add(subresult);
		}
		
		RelationshipResult result = combineResults(results, pairs);
		
		RMLog.log.trace(this, 
				METHOD_NAME, 
				"result.getTheRelationship = " + result.getTheRelationships().length);
		
		RMLog.log.exit(this, METHOD_NAME, "Result = " + result);
		
		
		return result;
	}


	/**
	 * @return An instance of the SVC Hardware Manager
	 */
	protected SvcManager getSVCHWManager() {
		return CSM.getSvcHwMgr();
	}	
	
	/*
	 * @return An instance of the ESS Hardware Manager
	 */
	protected ESSManager getESSHWManager() {
		return CSM.getEssHwMgr();
	}
	
	@Override
	public int hashCode() {
		// Hash and equality use toString, so monitors of the same class for the same session and
		// sequence are equal. A subclass instance passes instanceof but differs by class name.
		return toString().hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof FlashCopyProgressMonitor == false) {
			return false;
		}
		return toString().equals(obj.toString());
	}
	
	@Override
	public String toString() {
		return this.getClass().getCanonicalName() + " [" + getSessionName() + ", " + getSequenceName() + "]";
	}

	@Override
	protected long getDiscoveryRate() {
		SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		if (isESSDSSession(sessionInfo, pairs)) {
			// With the default factor, an ESS DS rate is 10 times the base rate.
			return essDsScalingFactor * super.getDiscoveryRate();
		} else {
			return super.getDiscoveryRate();
		}
		
	}

	@Override
	protected int calculateFactor() {
		SessionInfo sessionInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
		Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(getSequenceName(), getSessionName());
		if (isESSDSSession(sessionInfo, pairs)) {
		
		  return essDsScalingFactor * super.calculateFactor();
		} else {
			return super.calculateFactor();
		}
	}
}
