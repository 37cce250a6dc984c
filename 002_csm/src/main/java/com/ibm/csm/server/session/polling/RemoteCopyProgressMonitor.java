/*
 * Polls the storage hardware for the remote-copy relationships of one session sequence and turns
 * the answers into out-of-sync counts, consistency-group path warnings and new pair states in the
 * repository. monitor picks the pairs to watch, chooses an SVC, ESS/DS or XIV query from the
 * session's copy sets, and for ESS re-queries pairs whose out-of-sync counts are not yet valid.
 * ESS queries are grouped by source box and run on a thread pool, with a serial fallback. The
 * relationship arrays are matched to pairs purely by position, so every helper must walk the pair
 * collection in the order it was queried. Instance state is the last poll time, which spaces out
 * Global Mirror polls, and the two driver warning lists, which keep across polls so each warning
 * is raised once.
 */
package com.ibm.csm.server.session.polling;

import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.base.xiv.XIVVolumeIdentification;
import com.ibm.csm.common.hw.ec.ECConstants;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.GMBasicRules;
import com.ibm.csm.common.policy.rules.GMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.GMPracticeTwoSiteRules;
import com.ibm.csm.common.policy.rules.GMRules;
import com.ibm.csm.common.policy.rules.MGMPracticeOneSiteRules;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.status.CGModePathStatusMessage;
import com.ibm.csm.common.policy.status.CGModePathStatusMessage.CGModePathMsgType;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverIdentifier;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.RMOperationFatalException;
import com.ibm.csm.server.session.driver.DriverControl;
import com.ibm.csm.server.session.driver.ESSMMDriver;
import com.ibm.csm.server.session.driver.internal.ESSContinuousPairStateLogic;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.paths.ESSLogicalSubSystem;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RemoteCopyProgressMonitor extends ProgressMonitor {
    /**
     * Class name used as the logging source by the static query methods, which have no instance to
     * pass.
     */
    private static String CLAZZ = RemoteCopyProgressMonitor.class.getName();
    /**
     * Bounds the out-of-sync re-query loop in monitor; if pairs still need a re-query at the fifth
     * check, the poll ends without updating anything.
     */
    private static final int MAX_REQUERY_OOS = 5;  

    /**
     * Epoch milliseconds when the last real poll started; it stays at -1 until the first poll, and
     * getExtraWaitTime treats any value at or below zero as "never polled".
     */
    private long lastPollTime = -1;
    /**
     * Read once when the class loads; it only gates extra debug logging in getExtraWaitTime.
     */
    private static final boolean debug = CSMConfiguration.get("com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor.debug", false);
	/**
	 * Drivers that were already warned about a mismatch between the pair's
	 * copy mode and the CG mode on the LSS pairing, so the warning is not
	 * repeated.
	 */
	private ArrayList<DriverIdentifier>	gcWarningDrivers = new ArrayList<DriverIdentifier>();
	/**
	 * Counterpart of gcWarningDrivers for CG_MODE_OFF messages; handleCGModeWarning adds a driver
	 * and clearCGModeWarning removes it, so each warning is raised once per change.
	 */
	private ArrayList<DriverIdentifier>	mmWarningDrivers = new ArrayList<DriverIdentifier>();
	
    /**
     * Floor for the configured pool size: a configured 4 becomes 10, while 30 stays 30.
     */
    private static final int MINIMUM_MAX_THREADPOOL_SIZE = 10;
    private static final int DEFAULT_MAX_THREADPOOL_SIZE = 20;
    
    // Sanity check...
    private static final int MAX_THREADPOOL_SIZE = Math.max(MINIMUM_MAX_THREADPOOL_SIZE, CSMConfiguration.get("csm.remotecopyprogressquery.bybox.max_threadpool_size", DEFAULT_MAX_THREADPOOL_SIZE));
    /**
     * The configured keep-alive is clamped to at least 5000 ms, so a configured 2000 still gives
     * 5000; it is how long idle pool threads wait before ending.
     */
    private static final long DEFAULT_THREADPOOL_TIMEOUT = 5000; // in milliseconds
    private static final long MINIMUM_THREADPOOL_TIMEOUT = 5000; // in milliseconds    
    // Sanity check...
    private static final long SPLITTER_THREADPOOL_TIMEOUT = Math.max( MINIMUM_THREADPOOL_TIMEOUT, CSMConfiguration.get("csm.remotecopyprogressquery.bybox.threadpool_timeout", DEFAULT_THREADPOOL_TIMEOUT)); 

    
    /**
     * The session and sequence names given here also drive toString, and through it equals and
     * hashCode.
     */
    public RemoteCopyProgressMonitor(String sesName, String seqName) {
        super(sesName, seqName);
    }
    
    /**
     * The main method of monitoring.
     */
    public boolean monitor() {
    	// Returns false when the poll is skipped, the sequence is not participating or the session
    	// is Defined; with no pairs it returns whether an ESS800 pair was ignored; every other
    	// path, including a caught Throwable, returns true.
    	RMLog.log.entry(this, "monitor", "session = " + getSessionName() + ", sequence = " + getSequenceName());

       	// In rate-discovery mode the Global Mirror spacing is ignored; otherwise a positive
       	// remaining wait skips the poll, and lastPollTime is left untouched so the wait keeps
       	// counting from the last real poll.
       	if (!isRateDiscoveryMode() && getExtraWaitTime() > 0) {
    		RMLog.log.info(this, "monitor", "skipping poll");
    		return false;
    	}
       	
    	// Stamped before any query so the next wait is measured from the start of this poll.
    	lastPollTime = System.currentTimeMillis(); 
        
        try {
            SessionInfo sesInfo = CSM.getCSM().getSessionManager().getSessionInfo(getSessionName());
            SequenceInfo seqInfo = CSM.getCSM().getSessionManager().getSequenceInfo(getSessionName(), getSequenceName());
            
            // Copy rules with change volumes make findPairsToMonitor also include Prepared pairs
            // after the first poll.
            boolean supportsConsistentResync = sesInfo.getCopyRules().hasChangeVolumes();
            MonitorPairs pairsToQueryOn = findPairsToMonitor(supportsConsistentResync);
            
            if (pairsToQueryOn.isEmpty()) {
            	RMLog.log.exit(this, "monitor",  "No pairs to query on: " + pairsToQueryOn.wasESS800PairIgnored());
            	return pairsToQueryOn.wasESS800PairIgnored();
            }
            
            // Check to see if the sequence is participating in
            // the session.
            if (!sesInfo.isSequenceParticipating(seqInfo)) {
            	RMLog.log.exit(this, "monitor", "sequence " + getSequenceName() + " in session " + getSessionName() + " is not participating");
            	
            	return false;
            }
            
         
            // A session still in the Defined state has no relationships worth querying, so the
            // poll ends here.
            if ("Defined".equals(sesInfo.getState())) {
            	RMLog.log.exit(this, "monitor", "session " + getSessionName() + " is in the defined state");
            	
            	return false;
            }
            
            RelationshipResult resultRels = null;
            boolean containsESSRelationships = sesInfo.containsESSDSCopySets();
            
            // SVC copy sets are checked first, then ESS/DS, and anything else is queried as XIV; a
            // session holding both SVC and ESS copy sets takes the SVC path.
            if (sesInfo.containsSVCCopySets()) {
            	resultRels = querySVCRelationships(pairsToQueryOn, seqInfo);
            } else if (containsESSRelationships) {
                resultRels = queryESSRelationships(pairsToQueryOn, seqInfo);
                
                // Re-query the pairs whose out-of-sync track counts are not
                // valid yet, up to a limited number of times.
                boolean OOSisValid = false;
                // Each round asks which pairs need a re-query, stops when none do, and otherwise
                // queries just those pairs and merges the answers into resultRels. At most five
                // checks run, so a set that still needs a re-query at the fifth check ends the
                // poll.
                for (int i = 0; i < MAX_REQUERY_OOS; i++) {
                	Collection<PairLocal> pairsThatNeedRequery = findPairsThatNeedRequery(pairsToQueryOn, resultRels);
                	
                	// Are there any needing to re-queried?
                	if (pairsThatNeedRequery.size() == 0) {
                		OOSisValid = true;
                		break;
                	}
                	
                	RelationshipResult requeryRelationshipResult = queryESSRelationships(pairsThatNeedRequery, seqInfo);
                	updateRelationships(resultRels, requeryRelationshipResult);
                }
                
                // Counts that never became valid hold back both the out-of-sync update and the
                // state update for this poll.
                if (!OOSisValid) {
                    RMLog.log.exit(this, "monitor", "1 or more of the pair's OOS is invalid");
                	return true;
                }
            } else {
                resultRels = queryXIVRelationships(pairsToQueryOn, seqInfo);
            }
                
            // The array is positional: entry n belongs to the n-th pair in pairsToQueryOn, which
            // is what the three helpers below rely on.
            Relationship<?, ?>[] pairedRelationships = resultRels.getTheRelationships();
            
            if (pairedRelationships == null) {
            	RMLog.log.exit(this, "monitor", "session " + getSessionName() + ": null returned instead of relationships");
            } else if (0 == pairedRelationships.length) {
            	RMLog.log.exit(this, "monitor", "session " + getSessionName() + ": empty returned instead of relationships");
            } else {
            	// Out-of-sync counts are written only from a result of type INFO.
            	if (resultRels.getResultType() == CmdResult.INFO) {
                	updateOutOfSyncCountsForPairs(pairsToQueryOn, pairedRelationships);
            	}
            	
            	// States are written only when every pair matches its expected state; a single
            	// mismatch holds back the updates for all pairs in this poll.
            	if (allArePrepared(pairsToQueryOn, pairedRelationships)) {
                	updatePairs(pairsToQueryOn, pairedRelationships);
            	}
            }
        } catch(Throwable t) {
            // Any failure is logged and monitor still returns true.
            RMLog.log.exception(this, "monitor",  t);
        }
        
        return true;
    }

	/**
	 * Builds parallel source and target arrays in pair order and asks one XIV hardware client for
	 * all of them. With the sequence direction true the pair's source is the query source; with
	 * false the roles swap.
	 */
	private RelationshipResult queryXIVRelationships(MonitorPairs pairsToQueryOn, SequenceInfo seqInfo) {
		// The arrays are sized before the empty check below, so an empty collection gives
		// zero-length arrays and then an empty result.
		XIVVolumeIdentification[] sourceVolumes = new XIVVolumeIdentification[pairsToQueryOn.size()];
		XIVVolumeIdentification[] targetVolumes = new XIVVolumeIdentification[pairsToQueryOn.size()];
		
		// Paranoia 
		if (pairsToQueryOn.isEmpty()) {
			return new RelationshipResult();
		}
		
		int i = 0;
		for (PairLocal pair : pairsToQueryOn) {
			try {
				if (seqInfo.getSeqDirection()) {
					sourceVolumes[i] = new XIVVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new XIVVolumeIdentification(pair.getTargetID());
				} else {
					sourceVolumes[i] = new XIVVolumeIdentification(pair.getTargetID());
					targetVolumes[i] = new XIVVolumeIdentification(pair.getSourceID());
				}
			} catch (VolumeBuildException vbe) {
				// A pair whose ID cannot be built leaves null in both slots; the index still
				// advances so later pairs keep their positions.
				RMLog.log.exception(this, "queryXIVRelationships(Collection<PairLocal>,SequenceInfo)", vbe);
			}
			
			i++;
		}

		// The hardware client is chosen only by the box name of the first source volume.
		String serial = sourceVolumes[0].getBoxName();
		IXIVHardwareClient client = CSM.getXivHwMgr().findXIVHardwareClient(serial);
		
		// What kind of query do we perform?
		RelationshipResult relationshipResult = null;
		// When HyperSwap is loaded for the sequence, the HyperSwap relationship query is used in
		// place of the remote-copy query.
		if (seqInfo.getIOSLoadState().isHyperSwapLoaded()) {
		    relationshipResult = client.queryHyperswapRelationships(sourceVolumes, targetVolumes);
		} else {
		    relationshipResult = client.queryRemoteCopyRelationships(sourceVolumes, targetVolumes);
		}
		
		return relationshipResult;
	}

	/**
	 * Pairs relationships to pairs by position, records copy-mode facts for ESS/DS relationships
	 * per driver, drives the CG path messages, and finally hands the whole pair-to-relationship
	 * map to the repository to update the counts.
	 */
	private void updateOutOfSyncCountsForPairs(Collection<PairLocal> pairs, Relationship<?, ?>[] relationships) {
		final String	METHOD = "updateOutOfSyncCountsForPairs";
		Log.entry( this, METHOD);
		
		HashMap<PairLocal,Relationship<?,?>> pairToRelationshipMapping = new HashMap<PairLocal, Relationship<?,?>>(pairs.size());
		
		// Both maps are keyed by driver, so when a driver has several pairs the last pair seen
		// decides its value; e.g. a driver whose first pair has copy mode 24 and whose second does
		// not ends with false in cgOnDriverList.
		HashMap<DriverIdentifier,Boolean>	cgOnDriverList = new HashMap<DriverIdentifier, Boolean>();
		HashMap<DriverIdentifier,Boolean>	cgOffDriverList = new HashMap<DriverIdentifier, Boolean>();
		
		/*
		 * we're potentially much faster to find a hashmap by key rather than scan
		 * two lists 
		 */
		int	i = 0;
		for (PairLocal pair : pairs)
		{
		    // Map the relationship to the pair that will be used to update it.
		    pairToRelationshipMapping.put(pair, relationships[i]);
			
			// Only relationships whose element ID starts with an ESS or DS prefix take part in the
			// CG checks; every pair, whatever its type, still goes into the count map.
			if ( isESSOrDSEntityID(relationships[i].getSource().getElementID()) )
			{
				boolean	isCGModeOn = isCGModeOnPair(relationships[i]);
				DriverIdentifier driverIdent = new DriverIdentifier(pair.getSessionName(), pair.getSequenceName(), pair.getDriverID());
				if (relationships[i].hasCopyMode(11)) {
					// A relationship with copy mode 11 also records that mode on the local pair;
					// its driver's value is true when copy mode 24 is present as well.
					pair.addCopyMode(11);
					if ( isCGModeOn ) {
						cgOnDriverList.put( driverIdent, new Boolean(true) );
					} else {
						cgOnDriverList.put( driverIdent, new Boolean(false) );						
					}
				} else {
					// Without copy mode 11 the driver's value is true when copy mode 24 is absent,
					// so true always means "warn" and false means "clear".
					cgOffDriverList.put( driverIdent, new Boolean(!isCGModeOn) );
				}
			}
			
			i = i + 1;
		}
		
		// CG_MODE_ON drivers are handled before CG_MODE_OFF drivers; a driver can appear in both
		// maps when its pairs differ.
		manageCgPathMsg(cgOnDriverList, CGModePathMsgType.CG_MODE_ON);
		manageCgPathMsg(cgOffDriverList, CGModePathMsgType.CG_MODE_OFF);
		
	    // Updates the oos counts for each pair using a mapping of the pair to the relationships.
        Repository.pair.updateOutOfSyncCountsForPairs(pairToRelationshipMapping);
	}
	
	/**
	 * Manage Cg Path Msg
	 * 
	 * @param cgDriverList
	 * @param type
	 */
	private void manageCgPathMsg(HashMap<DriverIdentifier, Boolean> cgDriverList,
			CGModePathMsgType type) {
		// For each listed driver it looks up the DriverLocal and builds a status message, skipping
		// drivers that are missing or yield no message; a true value warns and a false value
		// clears. An exception is logged and ends the loop for the remaining drivers.
		final String METHOD = "manageCgPathMsg";
		try {
			// Only do something if there are drivers on the list
			if ( !cgDriverList.isEmpty() )
			{
				for ( DriverIdentifier driverIdent : cgDriverList.keySet() )
				{
					DriverLocal driver = Repository.driver.findDriver(driverIdent);
					if (driver == null)
						continue;
					CGModePathStatusMessage cgstatusmsg = getStatusMessageForDriver(driver, type);
					if (cgstatusmsg == null)
						continue;
					// The Boolean comes from updateOutOfSyncCountsForPairs, where true means the
					// warning condition holds for that driver.
					if ( cgDriverList.get(driverIdent).booleanValue() )
					{
						handleCGModeWarning(driver, driverIdent, cgstatusmsg);
					} else {
						clearCGModeWarning(driver, driverIdent, cgstatusmsg);
					}
				}
			}
		} catch (Exception e) {
			Log.exception( this, METHOD, e);
		}
	}

    /**
     * 
     * @param driverLocal
     * @param driver
     * @param cgstatusmsg 
     */
    private void handleCGModeWarning(DriverLocal driverLocal, DriverIdentifier driver, CGModePathStatusMessage cgstatusmsg)
    {
        // The message type picks which warning list is checked, and a driver already on the list
        // is not warned again until clearCGModeWarning removes it. Only the CG_MODE_ON branch also
        // writes the message to the log.
        final String METHOD = "handleCGModeWarning";
        // Read on every call with a default of true, so tracing can be switched without a restart.
        boolean traceWarnings = CSMConfiguration.get("csm.server.enable.cg.path.trace", true);
        if ( cgstatusmsg.getType() == CGModePathMsgType.CG_MODE_ON) {
            // the pair is in GC so let's check if the LSS pairing is CG mode on
            if (!gcWarningDrivers.contains(driver)) {
                if (traceWarnings) {
                    Log.trace(this, METHOD, "DANGER WILL ROBINSON...role pair is in GC mode but CG mode is enabled on the LSS pairing for driver "
                        + driver.getDriverName() + " in session " + driver.getSessionName());
                }
                // The driver is listed before the status message is added, so repeat suppression
                // works even when status messages are disabled.
                gcWarningDrivers.add(driver);
                addCGWarningStatusMessage(cgstatusmsg, driverLocal);
                Log.message(this, METHOD, cgstatusmsg);
            }
        } else {
            if (!mmWarningDrivers.contains(driver)) {
                if (traceWarnings) {
                    Log.trace(this, METHOD, "DANGER WILL ROBINSON...role pair is in MM mode but CG mode is disabled on the LSS pairing for driver "
                        + driver.getDriverName() + " in session " + driver.getSessionName());
                }
                mmWarningDrivers.add(driver);
                addCGWarningStatusMessage(cgstatusmsg, driverLocal);
            }
        }
    }

    /**
     * 
     * @param cgstatusmsg
     * @param driver
     */
    private void addCGWarningStatusMessage(CGModePathStatusMessage cgstatusmsg, DriverLocal driver)
    {
        // Status messages are off by default; the warning lists are still kept when this setting
        // is false.
        if (CSMConfiguration.get("csm.server.enable.cg.path.msgs", false)) {
            CSM.getSessionMgr().getSessionStateMgr(driver.getSessionName()).addStatusMessage(cgstatusmsg);
        }
    }

    /**
     * 
     * @param cgstatusmsg
     * @param driver
     */
    private void removeCGWarningStatusMessage(CGModePathStatusMessage cgstatusmsg, DriverLocal driver)
    {
        // Gated by the same setting as adding; the message passed in is freshly built by
        // getStatusMessageForDriver rather than the one that was added.
        if (CSMConfiguration.get("csm.server.enable.cg.path.msgs", false)) {
            CSM.getSessionMgr().getSessionStateMgr(driver.getSessionName()).removeStatusMessage(cgstatusmsg);
        }
    }

    /**
     * 
     * @param driverLocal
     * @param driver
     * @param cgstatusmsg 
     */
    private void clearCGModeWarning(DriverLocal driverLocal, DriverIdentifier driver, CGModePathStatusMessage cgstatusmsg)
    {
        // Mirror of handleCGModeWarning: it clears only drivers that were warned before, removing
        // them from the list and withdrawing the status message.
        final String METHOD = "clearCGModeWarning";
        boolean traceWarnings = CSMConfiguration.get("csm.server.enable.cg.path.trace", true);
        // The message type picks the list, just as it does when the warning is raised.
        if (cgstatusmsg.getType() == CGModePathMsgType.CG_MODE_ON) {
            // check if the driver was previously GC and LSS pairing CG mode
            if (gcWarningDrivers.contains(driver)) {
                if (traceWarnings) {
                    Log.trace(this, METHOD, "Driver " + driver.getDriverName() + " in session "
                        + driver.getSessionName() + " is no longer running in GC mode with the CG mode endabled on the LSS pairing");
                }
                // NO...so clear the gc warning
                gcWarningDrivers.remove(driver);
                removeCGWarningStatusMessage(cgstatusmsg, driverLocal);
            }
        } else {
            // check if the driver was previously MM and now LSS pairing CG mode OFF
            if (mmWarningDrivers.contains(driver)) {
                if (traceWarnings) {
                    Log.trace(this, METHOD, "Driver " + driver.getDriverName() + " in session "
                        + driver.getSessionName() + " is no longer running in MM mode with the CG mode disabled on the LSS pairing");
                }
                mmWarningDrivers.remove(driver);
                removeCGWarningStatusMessage(cgstatusmsg, driverLocal);
            }
        }
    }

	/**
	 * get Status Message For Driver
	 * 
	 * @param driver
	 * @param type
	 * @return
	 */
	public static CGModePathStatusMessage getStatusMessageForDriver(DriverLocal driver, CGModePathMsgType type) {
		// Returns null unless the driver's CG info is an ESSMMDriver; otherwise it builds the
		// message from the driver name and the source and target LSS strings, each made from box
		// and LSS with 0 as the third argument. Any exception is logged and also gives null.
		final String METHOD = "getStatusMessageForDriver";
		
		try {
			
			DriverControl dc = driver.getCgInfo();
			if (dc == null || !(dc instanceof ESSMMDriver))
				return null;
			
			ESSMMDriver mmdriver = (ESSMMDriver) dc;
			String sourceLSS = new ESSLogicalSubSystem(mmdriver.getSourceBox(),
					mmdriver.getSourceLSS(), 0).toString();
			String targetLSS = new ESSLogicalSubSystem(mmdriver.getTargetBox(),
					mmdriver.getTargetLSS(), 0).toString();
			return new CGModePathStatusMessage( driver.getDriverName(), sourceLSS, targetLSS, type);

		} catch (Exception e) {
			Log.exception(RemoteCopyProgressMonitor.class, METHOD, e);
		}
	
		return null;
	}
	
	/**
	 * True only when the relationship reports copy mode 24.
	 */
	private boolean isCGModeOnPair(Relationship<?, ?> relationship) {
		if (relationship.hasCopyMode(24)) {
			return true;
		}

		return false;
	}

	/**
	 * Takes the element ID text before the first ECConstants separator and accepts the prefixes
	 * ESS, DS6000 and DS8000. An ID without the separator makes indexOf return -1, and substring
	 * then throws, which reaches monitor's catch.
	 */
	private boolean isESSOrDSEntityID(String elementID) {
		String devType = elementID.substring(0, elementID.indexOf(ECConstants
				.stringSeparator()));
		if (!devType.startsWith("ESS") && !devType.startsWith("DS6000")
				&& !devType.startsWith("DS8000")) {
			return false;
		}

		return true;
	}

	/**
	 * Walks pairs and relationships in step; a null array gives false and an empty pair collection
	 * gives true. The array must have at least as many entries as there are pairs.
	 */
	private boolean allArePrepared(Collection<PairLocal> pairs, Relationship<?, ?>[] rels) {
		int index = 0;
		
		if (rels == null) {
			return false;
		}
		
		// Iterate through all of our pairs and rels
		for (PairLocal pair : pairs) {
			Relationship<?, ?> rel = rels[index++];
			
			if (!isPairInDuplexAndExpected(pair, rel)) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Is the pair in duplex?
	 * 
	 * @param pair
	 * @param rel
	 * @return
	 */
	private boolean isPairInDuplexAndExpected(PairLocal pair, Relationship<?, ?> rel) {
		// A pair passes when its pending state equals the hardware state, or when it is Prepared
		// and the hardware also says Prepared. E.g. pending "Suspended", state "Prepared",
		// hardware "Preparing" fails.
		RMLog.log.trace(this, "isPairInDuplexAndExpected", "pair.getPendingState() = " + pair.getPendingState() + ", rel.getPairState() = " + rel.getPairState() + ", pair.getState() = " + pair.getState());
		return pair.getPendingState().equals(rel.getPairState()) || 
				(pair.getState().equals("Prepared") && rel.getPairState().equals(pair.getState()));
	}


	
	/**
	 * Builds state updates only for pairs that are neither SVC nor XIV, runs each through the ESS
	 * continuous state logic, drops duplicate events and writes the rest.
	 */
	private void updatePairs(Collection<PairLocal> pairs, Relationship<?, ?>[] rels) {
    	Collection<PairExtended> pairsEx = 
    		new ArrayList<PairExtended>(pairs.size());
    	int index = 0;
    	
		for (PairLocal pair : pairs) {
			// The index advances before the filters so a skipped pair does not shift the
			// relationships of later pairs.
			Relationship<?, ?> rel = rels[index++];
			
			// Filter out all SVC pairs
			if (pairContainsSVC(pair))
				continue;
			
			// Filter out all XIV pairs			
			if (pairContainsXIV(pair)) {
				continue;
			}
			
			PairExtended pEx = createPairExtended(pair, rel);
			
			if (pEx == null)
				continue;
			
			pairsEx.add(pEx);
		}
		
		updatePairsInDB(pairsEx);
	}

	private boolean pairContainsXIV(PairLocal pair) {
		return XIVUtils.isXIVEntity(pair.getSourceID());
	}

	/**
	 * Returns null for a duplicate event so an unchanged pair is not rewritten. Otherwise it
	 * copies the computed state fields onto the extended pair, resets the pending reason code to
	 * 0, and stamps the message ID with the current time only when the logic produced a message.
	 */
	private PairExtended createPairExtended(PairLocal pair, Relationship<?, ?> rel) {
		PairExtended pEx = new PairExtended(pair);
		// The state logic is built with null as its third argument.
		ESSContinuousPairStateLogic pairLogic = new ESSContinuousPairStateLogic(pEx, rel, null);

		if (pairLogic.isDuplicateEvent()) {
			return null;
		}
		
		RMLog.log.trace(this, "createPairExtended", "newState = " + pairLogic.getPairState());
		
		pEx.setNewIsShadowing(pairLogic.isShadowing());
		pEx.setNewState(pairLogic.getPairState());
		pEx.setNewPendingState(pairLogic.getPendingState());
		pEx.setNewIsConsistent(pairLogic.isConsistent());
		pEx.setNewPendingReasonCode(0);
		pEx.setNewIsNew(pairLogic.isNew());
		
		if (pairLogic.getLastResultMessage() != null) {
			pEx.setNewMsgID(pairLogic.getLastResultMessage(), new Date());
		}
		
		return pEx;
	}

	private boolean pairContainsSVC(PairLocal pair) {
		return SVCUtils.isSVCEntity(pair.getSourceID());
	}

	/**
	 * Each pair's state is written first and its out-of-sync count afterwards, so updateOOSCounts
	 * sees the pair's newly stored state.
	 */
	private void updatePairsInDB(Collection<PairExtended> pairs) {
		for (PairExtended pEx : pairs) {
			Repository.pair.updatePairInformation(
					pEx, 
					pEx.getNewState(), 
					pEx.getNewPendingState(), 
					pEx.getNewIsNew(), 
					pEx.getNewTimestamp(), 
					pEx.getNewIsShadowing(), 
					pEx.getNewIsConsistent(), 
					pEx.getLastResult(), 
					pEx.getNewPendingReasonCode(), 
					pEx.getNewIsInHWConsistencyGroup(),
					pEx.getNewDirection());
			
			// To ensure the OOS count logic isn't broken,
			// update the OOS counts for each pair.
			updateOOSCounts(pEx);
		}
	}

	/**
	 * Update OOS Counts for the pair ID
	 * 
	 * @param pEx
	 */
	private void updateOOSCounts(PairExtended pEx) {
		// A zero out-of-sync count is recorded when a pair enters or leaves Prepared, i.e. its new
		// or its current state is Prepared. E.g. Preparing to Prepared records 0, while Suspended
		// to Preparing records nothing.
		boolean updateOOS = false;
		
		if ("Prepared".equals(pEx.getNewState())) {
			updateOOS = true;
		} else if ("Prepared".equals(pEx.getState())) {
			updateOOS = true;
		}
		
		if (updateOOS) {
		    // The pair is looked up again by source, target and session; if it is not found, no
		    // count is recorded.
		    PairLocal pair = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
		    if ( pair != null) {
		        pair.addOutOfSyncCount(0, System.currentTimeMillis());
		    }
		}
	}



	/**
	 * Until one poll has finished, every pair of the sequence is monitored so the operation's
	 * start and completion times can be worked out. After that, only pairs in the listed states
	 * are monitored, with Prepared added when consistent resync is supported.
	 */
	private MonitorPairs findPairsToMonitor(boolean supportsConsistentResync) {
		MonitorPairs mp = new MonitorPairs();
		
		if (hasFinishedOnePoll()) {
			if (supportsConsistentResync) {
				mp.addAll(findPairsInStates("Prepared", "Preparing", "Suspended"));
			} else {
				mp.addAll(findPairsInStates("Preparing", "Suspended"));
			}
		} else {
            // have to get the pair to calculate the start and complete
            // time for the operation's progress.
            mp.addAll(Repository.pair.findPairsBySequence(getSequenceName(), getSessionName()));
		}
		

		return mp;
	}

	/**
	 * Runs one repository query per state and appends the results in argument order.
	 */
	private Collection<PairLocal> findPairsInStates(String... states) {
		Collection<PairLocal> pairsMatching = new ArrayList<PairLocal>();
		
		for (String state : states) {
			pairsMatching.addAll(Repository.pair.findPairsBySequenceAndState(getSessionName(), getSequenceName(), state));
		}
		
		return pairsMatching;
	}

	/**
	 * Fires a session info event through the state manager, and does nothing when there is none.
	 */
	@Override
	protected void throwEvents() {
		StateMgr sm = getStateMgr();
		
		if (sm != null) {
			sm.throwSessionInfoEvent();
		}
	}
	
	/**
	 * Query the SVC Relationships
	 * 
	 * @param pairs
	 * @param sequenceInfo
	 * @return
	 */
	private RelationshipResult querySVCRelationships(Collection<PairLocal> pairs,
			SequenceInfo sequenceInfo) {
		// Same direction handling as the XIV query, after which one call to the SVC hardware
		// manager covers every pair.
		RMLog.log.entry(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)");
		SVCVolumeIdentification[] sourceVolumes = new SVCVolumeIdentification[pairs.size()];
		SVCVolumeIdentification[] targetVolumes = new SVCVolumeIdentification[pairs.size()];

		int i = 0;
		for (PairLocal pair : pairs) {
			try {
				if (sequenceInfo.getSeqDirection()) {
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new SVCVolumeIdentification(pair.getTargetID());
				} else {
					sourceVolumes[i] = new SVCVolumeIdentification(pair.getTargetID());
					targetVolumes[i] = new SVCVolumeIdentification(pair.getSourceID());
				}
			} catch (VolumeBuildException vbe) {
				RMLog.log.exception(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)", vbe);
			}
			
			i++;
		}
		
		// A base copy type of "MM" in any letter case selects copy type 3, and any other value
		// selects 2; the initial 3 is always overwritten.
		int copyType = 3;
		if ("MM".equalsIgnoreCase(sequenceInfo.getBaseCopyType())) {
			copyType = 3;
		} else {
			copyType = 2;
		}
		
		RelationshipResult result = CSM.getSvcHwMgr().queryRemoteCopyRelationships(sourceVolumes, targetVolumes, copyType);
		
		RMLog.log.exit(this, "querySVCRelationships(Collection<PairLocal>,SequenceInfo)", "Result = " + result);
		
		return result;
	}

	
	/**
	 * Convenience overload taking the direction from the sequence, with retry on.
	 */
	public static RelationshipResult queryESSRelationships(Collection<PairLocal> pairs, SequenceInfo sequenceInfo) {
		return queryESSRelationships(pairs, sequenceInfo.getSeqDirection(), true);
	}

	/**
	 * Builds source and target volumes in pair order and groups them by source box. Each box is
	 * then queried either on the thread pool or one after another, and combineResults merges the
	 * per-box results together with the original pair collection.
	 */
	public static RelationshipResult queryESSRelationships(Collection<PairLocal> pairs, boolean direction, boolean doRetry) {
	    final String METHOD = "queryESSRelationships";
		Log.entry(CLAZZ, METHOD, "" + direction);

		ESSVolumeIdentification[] sourceVolumes = new ESSVolumeIdentification[pairs.size()] ;
		ESSVolumeIdentification[] targetVolumes = new ESSVolumeIdentification[pairs.size()];
		// Hashtable iteration order is unspecified, so per-box results come back in no set order.
		Hashtable<String, ESSQueryMapping> byESS = new Hashtable<String,ESSQueryMapping>();
		
		int i = 0;
		for (PairLocal pair : pairs) {
			try {
				if (direction) {
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					targetVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());
				} else {
					targetVolumes[i] = new ESSVolumeIdentification(pair.getSourceID());
					sourceVolumes[i] = new ESSVolumeIdentification(pair.getTargetID());
				}
				
				// Boxes are keyed after the direction swap, so with direction false pairs are
				// grouped by the box of their target ID.
				ESSQueryMapping mapping  = byESS.get( sourceVolumes[i].getBoxName());
				if (mapping == null) {
					mapping = new ESSQueryMapping( sourceVolumes[i].getBoxName() );
					byESS.put( mapping.getBoxName() , mapping);
				}
				mapping.addPair(sourceVolumes[i], targetVolumes[i]);
			} catch (VolumeBuildException vbe) {
				// A pair whose ID fails to build is left out of every box mapping.
				Log.exception(CLAZZ, METHOD, vbe);
			}
			
			i++;
		}

		// Querying by box on threads is on by default and can be turned off in configuration.
		boolean	threadByBox = CSMConfiguration.get("csm.remotecopyprogressquery.threadbybox", true);
		ArrayList<RelationshipResult> results = new ArrayList<RelationshipResult>();
		
		if (threadByBox) {
			try {
				ArrayList<QueryHardware> mappings = new ArrayList<QueryHardware>();
				for (ESSQueryMapping mapping : byESS.values() ) {
					mappings.add( new QueryHardware(mapping, doRetry));
				}
				// Per-box results are collected only when every task succeeded; a false return or
				// any exception, including RMOperationFatalException, sends the method down the
				// serial path below.
				threadByBox = executeAllAndWait(mappings);
				if (threadByBox) {
					for (QueryHardware mapping : mappings) {
						RelationshipResult subresult = mapping.getResult();
						results.add(subresult);
						Relationship<?, ?>[] relationships = subresult.getTheRelationships();
						Log.trace(CLAZZ, METHOD, "relationships length = " + relationships.length );
					}
				}
			} catch (Exception e) {
				threadByBox = false;
			}
		}
		
		// Serial path: one PPRC query per box, in turn.
		if (!threadByBox) {
			for (ESSQueryMapping mapping : byESS.values() ) {
				
				RelationshipResult subresult = CSM.getEssHwMgr().queryPPRCRelationships(
						mapping.getBoxName(), mapping.getSourceVolumes(), mapping.getTargetVolumes(), doRetry );

				results.add(subresult);
				Relationship<?, ?>[] relationships = subresult.getTheRelationships();
				Log.trace(CLAZZ, METHOD, "relationships length = " + relationships.length );
			}
		}
		
		// combine results back to the RelationshipResult which is expected to be returned
		RelationshipResult result = combineResults( results, pairs );

		Log.exit(CLAZZ, METHOD, "Result = " + result);

		return result;
	}
	
	/**
	 * Callable that queries one box; the result is kept in a field and read by the caller once
	 * invokeAll has returned.
	 */
	public static class QueryHardware implements
			Callable<Void> {
	    
		ESSQueryMapping mapping = null;
		RelationshipResult result = null;
		
		boolean doRetry = false;
		/**
		 * Set only after issueQuery returns normally, so a query that throws leaves it false.
		 */
		private volatile boolean isFinished;

		QueryHardware(ESSQueryMapping mapping, boolean doRetry) {
			this.mapping = mapping;
			this.isFinished = false;
			this.doRetry = doRetry;
		}
		
		
        /**
         * An exception from the query escapes call and reaches the caller as an ExecutionException
         * from the Future.
         */
        public Void call() throws Exception {
        	issueQuery();
        	finished();
        	return null;
        }

        public void issueQuery()
        {
        	final String	METHOD = "issueQuery";
        	// With no mapping no query is made and the result stays null.
        	if ( mapping != null) {
    			Log.entry(this,METHOD, "Issue query for box " + mapping.getBoxName() );
       	            	
    			// save result here, to be consolidated by caller

				result = CSM.getEssHwMgr().queryPPRCRelationships(
						mapping.getBoxName(), mapping.getSourceVolumes(), mapping
								.getTargetVolumes(), doRetry );

    			Log.exit( this,METHOD, "query complete for box " + mapping.getBoxName() );
        	}
        }

        /**
         * Indicates we've at least run once.
         */
        private synchronized void finished()
        {
        	this.isFinished = true;
        }
        
        /**
         * Have we finished processesing?
         * 
         * @return
         */
        public synchronized boolean isFinished()
        {
        	return isFinished;
        }

		/**
		 * Null until issueQuery has stored an answer.
		 */
		public RelationshipResult getResult() {
			return result;
		}
	};
	
	
	/**
	 * Run all of the query instances using an ExecutorService and blocks 
	 * until they are complete
	 * @throws RMOperationFatalException 
	 */
	private static boolean executeAllAndWait( Collection<QueryHardware> qds) throws RMOperationFatalException
	{
		// Runs every query on a fresh pool and blocks until all have ended. It returns true only
		// when no task threw; other failures return false, and an IllegalStateException becomes
		// RMOperationFatalException.
		final String METHOD = "executeAllAndWait";
		boolean	threadingWorked = true;
		List<Future<Void>>					splitterFutures = new ArrayList<Future<Void>>();
		ThreadPoolExecutor	queryHardwareExecutorService = null;
		try {
			/*
			 *  Allows sizing of thread pool, note will only dispatch block size
			 *  allowed and should never be 0
			 */
			queryHardwareExecutorService = new ThreadPoolExecutor(	
					MAX_THREADPOOL_SIZE, 
					MAX_THREADPOOL_SIZE,
					SPLITTER_THREADPOOL_TIMEOUT, 
					TimeUnit.MILLISECONDS,
					new LinkedBlockingQueue<Runnable>());
			// The pool has a fixed size, so tasks beyond MAX_THREADPOOL_SIZE wait in the unbounded
			// queue; the timeout lets even core threads end once idle.
			queryHardwareExecutorService.allowCoreThreadTimeOut(true);	

			// This method calls blocks until all threads are complete.
			splitterFutures = queryHardwareExecutorService.invokeAll(qds);

			// Wait for each query and log any failure
			for (Future<Void> future : splitterFutures) {
				try {
					// A failed task is logged and makes the caller query every box serially.
					future.get();
				} catch (InterruptedException ie) {
					Log.exception(RemoteCopyProgressMonitor.class, "runOperation", ie);
					Thread.currentThread().interrupt();
				} catch (ExecutionException e) {
					Log.exception(RemoteCopyProgressMonitor.class, "runOperation", e);
					threadingWorked = false;
				} 
			}
			// The pool is shut down on this path only.
			if ( queryHardwareExecutorService != null ) {
				queryHardwareExecutorService.shutdown();
			}
			return threadingWorked;
		} catch (InterruptedException ie) {
			// An interrupt while invokeAll waits restores the interrupt flag, and the method
			// returns false.
			Log.exception(RemoteCopyProgressMonitor.class, "runOperation", ie);
			Thread.currentThread().interrupt();	
		} catch (IllegalStateException ise) {
			// Escalates, so queryESSRelationships's catch switches to serial querying.
			Log.exception(RemoteCopyProgressMonitor.class, METHOD, ise);
			throw new RMOperationFatalException();
		} catch (Exception e) {
			// Any other failure is logged and gives false.
			Log.exception(RemoteCopyProgressMonitor.class, METHOD, e);	
		}
		return false;
	}
	
	/**
	 * Hashes the toString text, so monitors for the same session and sequence share a hash.
	 */
	@Override
	public int hashCode() {
		return this.toString().hashCode();
	}

	/**
	 * Equality compares toString text, which includes the canonical class name; a subclass passes
	 * the instanceof test but compares unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RemoteCopyProgressMonitor)) {
			return false;
		}
		
		return this.toString().equals(obj.toString());
	}

	@Override
	public String toString() {
		// Format: canonical class name followed by "[session, sequence]".
		return this.getClass().getCanonicalName() + " [" + getSessionName() + ", " + getSequenceName() + "]";
	}

	/**
	 * Does this poll need to wait?
	 * 
	 * @return
	 */
	private long getExtraWaitTime() {
		// Returns the milliseconds left before the next poll is due, and 0 or less means poll now.
		// It is non-zero only for Global Mirror rules with a matching GM sequence, a previous
		// poll, and equal shadowing counts. E.g. with IN_CG_POLL_TIME 900, lastPollTime 1,000,000
		// and now 1,300,000 gives 1,000,000 + 900,000 - 1,300,000 = 600,000, so monitor skips.
		final String METHOD = "getExtraWaitTime";
		
    	// Only ESS Global Mirror pollers wait longer between polls.
    	if (!isESSGM()) {
    		return 0;
    	}
    	
    	String essGMSequence = findESSGMSequence();
		if (essGMSequence == null) {
			RMLog.log.error(this, METHOD, "No ESS GM Sequence Found");
			
			return 0;
		}
		
		if (lastPollTime <= 0) {
			if (debug) {
				RMLog.log.debug(this, METHOD, "No previous poll time");
			}
			
			// We haven't polled yet.
			return 0;
		}

		// The in-CG shadowing count comes from the GM sequence and the shadowing count from this
		// sequence; any difference means polling at the normal rate.
		int pairsInCG = Repository.pair.findNumPairsByShadowingInCg(getSessionName(), essGMSequence, true, true);
		int numShadowing = Repository.pair.findNumPairsInSequenceByShadowing(getSessionName(), getSequenceName(), true);
		if (pairsInCG != numShadowing) {
			if (debug) {
				RMLog.log.debug(this, METHOD, "Num in CG:" + pairsInCG + ", shadowing:" + numShadowing);
			}
			
			return 0;
		}
		
		// This is how long is spent once we're in the consistency loop.  We'll only
		// poll at this interval.
		long extraWaitTime = 1000L * CSMConfiguration.get("com.ibm.csm.server.session.polling.RemoteCopyProgressMonitor.IN_CG_POLL_TIME", 900);
		// A configured value of zero or less falls back to 900 seconds.
		if (extraWaitTime <= 0) {
			extraWaitTime = 900 * 1000;
		}

		// Time left until the next poll is due
		long delta = ( lastPollTime + extraWaitTime ) - System.currentTimeMillis();
		
		if (debug) {
			RMLog.log.debug(this, METHOD, "Delta:" + delta);
		}
		
		return delta;
	}


	/**
	 * Find the associated ESS GM Sequence
	 * 
	 * @return
	 */
	private String findESSGMSequence() {
		// Compares this sequence's first role, the text before the first '-', with each GM or
		// GMTurbo sequence of the copy rules, and returns the first whose first role matches and
		// whose second role starts with "J". E.g. "H1-H2" matches "H1-J2".
		CopyRules rules = getStateMgr().getCopyRules();
		
		String firstRole = getSequenceName().split("-")[0];
		for (Entry<String, Sequence> entry : rules.getSequences().entrySet()) {
			if (!entry.getValue().getInternalSeqType().equals("GM") &&
					!entry.getValue().getInternalSeqType().equals("GMTurbo")) {
				continue;
			}
			
			String sequence = entry.getKey();
			String firstSeqRole = sequence.split("-")[0];
			String secondSeqRole = sequence.split("-")[1];
			
			if (firstRole.equals(firstSeqRole) && secondSeqRole.startsWith("J")) {
				return sequence;
			}
		}
		
		return null;
	}


	/**
	 * Is this an ESS Global Mirror session?	
	 * 
	 * @return
	 */
	private boolean isESSGM() {
		// True for the six Global Mirror rule types listed, and by instanceof for their subclasses
		// too.
		CopyRules rules = getStateMgr().getCopyRules();
		
		if ((rules instanceof GMPracticeOneSiteRules) ||
			(rules instanceof GMPracticeTwoSiteRules) ||
			(rules instanceof GMBasicRules) ||
			(rules instanceof GMRules) ||
			(rules instanceof MGMRules) ||
			(rules instanceof MGMPracticeOneSiteRules)) {
			return true;
		}
		
		return false;
	}
}
