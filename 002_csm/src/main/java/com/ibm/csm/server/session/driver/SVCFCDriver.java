/*
 * Manages the point-in-time copy maps (fcmaps) for one driver's pairs within a session sequence.
 * start and flash create a hardware consistency group, create maps for pairs not yet in it, and
 * then prepare or flash that group; terminate and deletePairs stop, detach and delete the maps,
 * and all of them write pair state back through Repository.pair. A restore flash builds a second
 * group, named in cGroupNameForRestore, whose maps run from target to source; areFCPairsReversed
 * and the sequence direction held by StateMgr mark that mode until a later flash, a terminate or a
 * last-pair delete removes the group. Hardware events reach changePairState(s) and
 * changeConsistencyGroupState, which compare them with the stored pair states and query the
 * hardware again when the two disagree. Stop steps poll the hardware with 15-second sleeps up to a
 * configured timeout, and each command collects per-pair messages in a ResultPackage and returns
 * them as a CmdResult array instead of throwing.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCFlashCopyGroupResult;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.SVCFCOptions;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.PointInTimeCmdOption;
import com.ibm.csm.common.policy.flags.SVCFCStartCmdOptions;
import com.ibm.csm.common.policy.flags.SVCFCTerminateCmdOptions;
import com.ibm.csm.common.policy.status.BackgroundCopyIsRunningMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceSpecifics;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.lic.FeatureCodeService;
import com.ibm.csm.server.hw.lic.FeatureCodeServiceLocator;
import com.ibm.csm.server.hw.lic.svc.SVCFeatureCodeService;
import com.ibm.csm.server.hw.svc.ClusterNotFoundException;
import com.ibm.csm.server.hw.svc.SVCMemoryMap;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.FCInterface;
import com.ibm.csm.server.session.driver.internal.CommandFailedException;
import com.ibm.csm.server.session.driver.internal.ConsistencyGroupNotFoundException;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.driver.internal.Timeout;
import com.ibm.csm.server.session.driver.internal.TimeoutException;
import com.ibm.csm.server.session.events.PairEvent;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateChangeEventListener;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class SVCFCDriver extends SVCBaseDriver implements FCInterface {

	private static final long serialVersionUID = 1L;
	/**
     * Configuration key for the time, in minutes, to wait for the consistency group or the pairs to stop.
     * 
     * If no value is specified the default value is used ({@value #DEFAULT_STOP_CG_TIMEOUT_IN_MIN}).  
     * Specifying an integer that is less than the minimum value will cause the minimum 
     * value to be used ({@value #MIN_STOP_CG_TIMEOUT_IN_MIN}).
     */
    private static final String STOP_CG_TIMEOUT_IN_MIN_KEY = "hw.svc.fc.stop.TimeoutInMin";
    
    /**
     * The default value to wait for the consistency group to stop during a terminate.  The value is in minutes.
     */
    private static final int DEFAULT_STOP_CG_TIMEOUT_IN_MIN = 10;
    
    /**
     * The minimum value that can be specified for {@value #STOP_CG_TIMEOUT_IN_MIN_KEY}. The value is in minutes.
     * 
     * It cannot be modified.  Specifying an integer that is less than this value for the property will result
     * in this value being used.
     */
    private static final int MIN_STOP_CG_TIMEOUT_IN_MIN = 5;
    

	/**
	 * A hardware error code when a flash failed because the consistency group is idle
	 */
	private static final String HW_ERR_97A9_FLASH_FAILED_CG_IDLE = "97a9";
	/**
	 * A message ID when some FC target pairs are already in the copying state
	 */
	private static final String HW_ERR_FLASH_FAILED_ALREADY_COPYING = "CMMVC5907E";
	/**
	 * A message ID when the FC pairs were already all idle
	 */
	private static final String HW_ERR_FLASH_FAILED_ALREADY_IDLE = "CMMVC5905E";
    /**
     * A collection of FC flash errors that should be treated as a successful flash.
     * 
     * The collection contains all of the {@link String}s for these error IDs.
     */
    private static final Collection<String> IGNORED_FLASH_ERRORS = 
        Arrays.asList(new String[] {HW_ERR_FLASH_FAILED_ALREADY_COPYING,
                                    HW_ERR_FLASH_FAILED_ALREADY_IDLE});
	/**
	 * A message ID when the object to delete does not exist
	 */
	private static final String OBJECT_DOES_NOT_EXIT = "CMMVC5753E";
	
	/**
	 * A message ID when a consistency group is empty and can't be stopped
	 */
	private static final String CONSISTENCY_GROUP_EMPTY_CANT_STOP = "CMMVC5990E";
	
	/**
	 * A message ID when a consistency group is already being prepared 
	 * and another prepare command is sent to the cg
	 */
	private static final String CONSISTENCY_GROUP_ALREADY_PREPARING = "CMMVC5901E";
	/**
	 * A message ID when a consistency group is already prepared
	 * and another prepare command is sent to the cg
	 */
	private static final String CONSISTENCY_GROUP_ALREADY_PREPARED = "CMMVC5902E";
	/**
	 * A message ID when the size of a value exceeds the maximum value allowed for hardware command
	 */
	private static final String MAX_VALUE_EXCEEDED = "CMMVC5703E";
		
	/**
	 * Set from the session options each time createFCPairsOnHardware creates new forward maps, and
	 * reset to false by terminate. start and flash call determineStartFlashOperation only when
	 * both the options and this flag say incremental, so a change of the incremental setting
	 * forces the group to be terminated and rebuilt. It lives only in this driver instance.
	 */
	private boolean areFCPairsIncremental = false;
	/**
	 * Set true only after a restore flash succeeds. While it is true, flash adds options 28 and
	 * 503 to the group flash and then stops and deletes the restore group. flash, terminate and
	 * the last-pair delete clear it again.
	 */
	private boolean areFCPairsReversed = false;

	/**
	 * Created lazily by restore and reset to null once the restore group has been deleted. A
	 * non-null value also makes queryConsistencyGroup() pick this group while the sequence
	 * direction is reversed.
	 */
	private String cGroupNameForRestore = null; //This is the name of the consistency group used for the reverse (restore) flash
	
	/**
	 * Only stores the names through the superclass. No hardware work happens until a command
	 * method runs.
	 */
	public SVCFCDriver(String driverName, String sessionName, String sequenceName) {
		super(driverName, sessionName, sequenceName);
		RMLog.log.entry(this, "<init>", driverName);
		RMLog.log.exit(this, "<init>");
	}
	
	/**
	 * No map is created here; the pair only gets message IWNR2001I in a one-pair ResultPackage.
	 * Its hardware map is created later, when start or flash passes it to createFCPairsOnHardware,
	 * because it is not yet flagged as in the hardware group.
	 */
	@Override
	public CmdResult[] createPair(PairLocal pair,
			CmdFlags flags, 
			String timestamp) throws ControlException {
		RMLog.log.entry(this, "createPair", new Object[] {pair.getSourceID()+" "+pair.getTargetID(), flags});
        
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        
        Vector<PairLocal> pairs = new Vector<PairLocal>();
        
        pairs.add(pair);
        
        
        ResultPackage resultPack = new ResultPackage(pairs, cmdDate);           
        
        resultPack.setMessage(pair, "IWNR2001I");
        
        RMLog.log.exit(this, "createPair");    
        
        return resultPack.cmdExit();
	}
	
	/**
	 * Common exit for a hardware exception. Every pair in the package loses its pending state and
	 * gets the exception's message ID, so one failure is reported against the whole command.
	 */
	public CmdResult[] saveExceptionResults(ResultPackage resultPack, HWException hwe) {
		resultPack.clearAllPendingState();
		resultPack.setAllMsgs(hwe.msgID);
		RMLog.log.exception(this, "saveExceptionResults ", hwe);
		return resultPack.cmdExit();
	}

	/**
	 * Reports one failed hardware result against every pair, with message IWNR2108E and the
	 * sequence name as the second insert. The first insert is the return code in hexadecimal when
	 * that code is positive, for example 255 becomes "ff"; otherwise it is the hardware message
	 * key.
	 */
	public CmdResult[] handleBadReturnCode(ResultPackage resultPack, CommandResult hwResult) {
		resultPack.clearAllPendingState();
		//if the return code > 0 then it is an svc code, otherwise
		//use the message key
		if (hwResult.getCommandReturnCode() > 0) {
			resultPack.setAllMsgs("IWNR2108E", new String[] {Integer.toHexString(hwResult.getCommandReturnCode()), sequenceName});
		} else {
			resultPack.setAllMsgs("IWNR2108E", new String[] {hwResult.getMsgKey() , sequenceName});
		}

		RMLog.log.trace(this, "handleBadReturnCode ", "    hwResult: " + hwResult.toString());

		return resultPack.cmdExit();

	}
	
	/**
	 * Wraps the single pair in a list so that the whole delete path, including the last-pair group
	 * cleanup, runs in deletePairs.
	 */
	@Override
	public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "deletePairs";
		RMLog.log.entry(this, "deletePairs", new Object[] {pair.getSourceID()+" "+pair.getTargetID(), flags});
		ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
		pairs.add(pair);
		return deletePairs(pairs, flags, timestamp);
	}
	
	/**
	 * Removes pairs in up to four phases. First, each non-Defined pair that sits in the hardware
	 * group has its map removed from that group, and reversed pairs also from the restore group.
	 * Next, unless soft delete is set, the forward maps are stopped and detached in one command,
	 * and the reversed maps the same way. Then each handled pair is stored as Defined. Finally,
	 * when the pairs passed in are all of the driver's pairs, the consistency group (and any
	 * restore group) is deleted.
	 */
	@Override
	public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException {
		final String METHOD = "deletePairs";
		RMLog.log.entry(this, "deletePairs", new Object[] {flags});
		
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);
		
		// A null flags argument becomes default flags so that getSoftDelete can be read further
		// down without a null check.
		if (flags == null) {
			flags = new CmdFlags();
		}
		
		ResultPackage resultPack = new ResultPackage(pairs, cmdDate);           


		CommandResult hwResult = null;
		String conGroupName = getHwConsistencyGroupName();
		RMLog.log.trace(this, "deletePair", "    driverhwCGName = " + conGroupName);


		// pairsToDetach ends up holding every non-Defined pair, whether or not it was in the
		// hardware group. restoredPairsToDetach holds only reversed pairs whose forward removal
		// succeeded.
		ArrayList<PairLocal> pairsToDetach = new ArrayList<PairLocal>(pairs.size());
		ArrayList<PairLocal> restoredPairsToDetach = new ArrayList<PairLocal>();
		SVCFCConsistencyGroup cGroup = getConsistencyGroup();
		SVCFCConsistencyGroup restoreCGroup = null;
		// The restore group object is only built while a restore is active; otherwise it stays
		// null.
		if (cGroupNameForRestore != null) {
			restoreCGroup = getConsistencyGroup(cGroupNameForRestore);
		}
	
	    
		for (PairLocal pair : pairs) {
			//check to see if pair is in defined state - if so do nothing
			if (pair.getState().equals("Defined")) {
				continue;
			} else {

				// A hard delete of a copying pair that is in the group adds an extra IWNR2003E
				// result naming the session, copyset, source and target. The delete itself still
				// goes ahead.
				if (pair.getIsInHWConsistencyGroup() && pair.getIsShadowing() && !flags.getSoftDelete()) {

					String srcID = null;
					String tgtID = null;

					// A nickname is shown in parentheses only when it is present and differs from
					// the ID. For example, source "A" with nickname "vol1" gives "A (vol1)", while
					// nickname "A" gives just "A".
					if ( pair.getSourceNickname() != null && !pair.getSourceNickname().isEmpty() &&
							!pair.getSourceID().equals(pair.getSourceNickname()) ) {
						srcID = pair.getSourceID()+" (" + pair.getSourceNickname() + ")";
					} else {
						srcID = pair.getSourceID();
					}

					if ( pair.getTargetNickname() != null && !pair.getTargetNickname().isEmpty() && 
							!pair.getTargetID().equals(pair.getTargetNickname()) ) {
						tgtID = pair.getTargetID()+" (" + pair.getTargetNickname() + ")";
					} else {
						tgtID = pair.getTargetID();
					}
				
					resultPack.setAdditionalMsg(new CmdResult("IWNR2003E", 
							new String[] {sessionName, pair.getCopysetID(), srcID, tgtID} ) );
				}

				if (pair.getIsInHWConsistencyGroup()) {
					// Group command 1 with the relationship removes this one map from the group.
					// Option 503 is added only when a shadowing pair is soft-deleted.
					FCCGFlags cgFlagsRemove = new FCCGFlags(1);
					if (pair.getIsShadowing() && flags.getSoftDelete()) {
						RMLog.log.trace(this, "deletePair", "Soft Delete of copying pair, add FORCE option");
						cgFlagsRemove.addOption(503);
					}
					try {
						SVCVolumeIdentification sourceSVCvol = new SVCVolumeIdentification(pair.getSourceID());
						SVCVolumeIdentification targetSVCvol = new SVCVolumeIdentification(pair.getTargetID());
						SVCPITRelationship relationship = new SVCPITRelationship(sourceSVCvol,
							targetSVCvol,
							null);
						hwResult = hwFCGroupCmd(cgFlagsRemove,
											cGroup,
											relationship,
											"Remove_Pair");

						// The reverse map is removed from the restore group only when the forward
						// removal returned INFO and the pair runs reversed (direction false).
						// Because hwResult is overwritten, the check below sees only this second
						// result.
						if (hwResult.getResultType() == CmdResult.INFO && !pair.getDirection()) {
							// The pair is recorded for the reverse detach before the second
							// removal runs, so it stays in the list even if that removal fails.
							restoredPairsToDetach.add(pair);
							sourceSVCvol = new SVCVolumeIdentification(pair.getTargetID());
							targetSVCvol = new SVCVolumeIdentification(pair.getSourceID());
							relationship = new SVCPITRelationship(sourceSVCvol,
								targetSVCvol,
								null);
							hwResult = hwFCGroupCmd(cgFlagsRemove,
												restoreCGroup,
												relationship,
												"Remove_Restored Pair");
						}

					} catch (HWException hwe) {
						// The first exception ends the loop, so later pairs are not processed and
						// no repository update is made for any pair.
						return saveExceptionResults(resultPack, hwe);
					} catch (VolumeBuildException e) {
						resultPack.setAllMsgs("IWNR2999E");
						RMLog.log.exception(this, "deletePair", e);
						return resultPack.cmdExit();
					}

					// Any non-INFO removal result stops the whole batch, reporting against every
					// pair through handleBadReturnCode.
					if (hwResult.getResultType()!= CmdResult.INFO) {
						return handleBadReturnCode(resultPack, hwResult);
						
					} 
				} // if pair.getIsInHWConsistencyGroup()
					
				// Reached for every non-Defined pair, whether or not it was in the group, so each
				// such pair takes part in the stop and detach below.
				pairsToDetach.add(pair);
			} // else pair state was not defined
		} // for all pairs
			
		//Stop any remaining pairs before detaching them from the consistency group
		if (!pairsToDetach.isEmpty() && !flags.getSoftDelete()) {
			// Maps must be stopped before they are detached. stopPairs queries the hardware, stops
			// the maps that are not stopped, and waits until all of them are stopped or the
			// timeout passes.
			try {
				stopPairs(pairsToDetach);
			} catch (HWException hwe) {
				RMLog.log.exception(this, "deletePair", hwe);
				return saveExceptionResults(resultPack, hwe);
			} catch (CommandFailedException cfe) {
				RMLog.log.exception(this, "deletePair", cfe);
				return handleCommandFailedException(resultPack, cfe, cGroup, "delete pair");
			}

			RMLog.log.trace(this, "deletePair", "Detaching pair from hw. Constistency Group: " 
				+ conGroupName + ", soft delete = " + flags.getSoftDelete());
			
			// Command 2 with option 503 is sent once for all collected pairs, rather than once per
			// pair.
			FCFlags fcFlags = new FCFlags(2);
			fcFlags.addOption(503);
	
			
			try {
				// The source and target arrays are parallel: index i in both always describes the
				// same pair, in the list's iteration order.
				SVCVolumeIdentification[] sourceSVC = new SVCVolumeIdentification[pairsToDetach
						.size()];
				SVCVolumeIdentification[] targetSVC = new SVCVolumeIdentification[pairsToDetach
						.size()];
				int i = 0;
				for (PairLocal pair : pairsToDetach) {
					sourceSVC[i] = new SVCVolumeIdentification(pair.getSourceID());
					targetSVC[i] = new SVCVolumeIdentification(pair.getTargetID());
					i++;
				}
	
				hwResult = hwFCCmd(fcFlags, sourceSVC, targetSVC, "Detach");
	
				RMLog.log.trace(this, "deletePair", "    hwResult: " + hwResult.getMsgKey());
			} catch (HWException hwe) {
				return saveExceptionResults(resultPack, hwe);			
			} catch (VolumeBuildException e) {
				resultPack.setAllMsgs("IWNR2999E");
				RMLog.log.exception(this, "deletePair", e);
				return resultPack.cmdExit();
			}

			if (hwResult.getResultType() != CmdResult.INFO) {
				return handleBadReturnCode(resultPack, hwResult);
			}
		} else {
			// Under soft delete the maps are neither stopped nor detached on the hardware; only
			// the repository is updated below.
			RMLog.log.trace(this, "deletePair", "Skipping detach pair from HW. Constistency Group: " 
					+ conGroupName + ", soft delete = " + flags.getSoftDelete());
		}
		// Stop any remaining pairs before detaching them from the consistency group for restore direction
		if (!restoredPairsToDetach.isEmpty() && !flags.getSoftDelete()) {
			try {
				// The reversed hardware maps run from target to source, so stopPairs is given
				// swapped copies built by getRestoredPairs, not the stored pairs.
				stopPairs(getRestoredPairs(restoredPairsToDetach));
			} catch (HWException hwe) {
				RMLog.log.exception(this, "deletePair", hwe);
				return saveExceptionResults(resultPack, hwe);
			} catch (CommandFailedException cfe) {
				RMLog.log.exception(this, "deletePair", cfe);
				return handleCommandFailedException(resultPack, cfe, cGroup, "delete pair");
			}

			RMLog.log.trace(this, "deletePair", "Detaching restored pair from hw. Constistency Group: " 
				+ conGroupName + ", soft delete = " + flags.getSoftDelete());			
			
			FCFlags fcFlags = new FCFlags(2);
			fcFlags.addOption(503);					
	
			
			try {
				SVCVolumeIdentification[] restoredSourceSVC = new SVCVolumeIdentification[restoredPairsToDetach.size()];
				SVCVolumeIdentification[] restoredTargetSVC = new SVCVolumeIdentification[restoredPairsToDetach.size()];
				int i = 0;
				for (PairLocal pair : restoredPairsToDetach) {
					// Source and target are swapped here so that they address the target-to-source
					// map held in the restore group.
					restoredSourceSVC[i] = new SVCVolumeIdentification(pair.getTargetID());
					restoredTargetSVC[i] = new SVCVolumeIdentification(pair.getSourceID());
					i++;
				}
	
				hwResult = hwFCCmd(fcFlags, restoredSourceSVC, restoredTargetSVC, "Detach");
	
				RMLog.log.trace(this, "deletePair", "    hwResult: " + hwResult.getMsgKey());
			} catch (HWException hwe) {
				return saveExceptionResults(resultPack, hwe);			
			} catch (VolumeBuildException e) {
				resultPack.setAllMsgs("IWNR2999E");
				RMLog.log.exception(this, "deletePair", e);
				return resultPack.cmdExit();
			}

			if (hwResult.getResultType() != CmdResult.INFO) {
				return handleBadReturnCode(resultPack, hwResult);
			}
		}
		

		// After a successful detach, or under soft delete, each handled pair is stored as Defined,
		// not shadowing, not consistent and out of the hardware group, with IWNR2002I carrying its
		// sequence name.
		for (PairLocal pair : pairsToDetach) {
			resultPack.setMessage(pair, "IWNR2002I", new String[] {"", pair.getSequenceName()});

			Repository.pair.updatePairInformation(pair,
				"Defined",
				true,
				"",
				false, // isShadowing
				false, // isConsistent
				false); // isInHWConsistencyGroup
		}

		// Compares the number of pairs the repository holds for this driver with the number passed
		// in. For example, a driver with 3 pairs where all 3 are deleted makes this the last
		// delete, and the groups are removed.
		boolean isLastPair = Repository.pair.findNumPairsInDriver(sessionName, driverName,
			sequenceName) == pairs.size();

		if (isLastPair) {
			RMLog.log.trace(this, "deletePair", "last pair in cg will be deleted --  conGroupName = " + conGroupName );
			if (conGroupName != null) {
				cGroup = getConsistencyGroup();
				// Group command 101 deletes the group. Unlike deleteConsistencyGroup, this call
				// adds no option 502.
				FCCGFlags cgFlagsDelGroup = new FCCGFlags(101);
			
				try {
					hwResult = hwFCGroupCmd(cgFlagsDelGroup, cGroup, null, "Delete_CG");
					RMLog.log.trace(this, "terminate", "    hwResult: " + hwResult.getMsgKey());
					// The restore group goes with the main group, and the reversed mode is
					// cleared, so a later start begins in the forward direction.
					if (cGroupNameForRestore != null) {
						deleteConsistencyGroup(cGroupNameForRestore);
						cGroupNameForRestore = null;
						areFCPairsReversed = false;
					}
				} catch (HWException hwe) {
					// A failure to delete a group is only logged. The pair results already
					// collected are still returned as the outcome of the delete.
					RMLog.log.exception(this, "deletegroup exception after last pair deleted ", hwe);
				} catch (CommandFailedException e) {
					RMLog.log.exception(this, "delete restore group exception after last pair deleted ", e);
				}
				if (hwResult.getResultType() != CmdResult.INFO) {
					RMLog.log.trace(this, "deletePair", "deletegroup failed after last pair deleted ");
				}

			}

		} 
		
		RMLog.log.exit(this, "deletePair");
		

		return resultPack.cmdExit();

	}
	
	/**
	 * Acts only when the event reports Defined for a pair stored as Target Available. It then
	 * queries that one pair on the hardware, and if the hardware source state is 0, or the freshly
	 * read stored state is Defined, it stores the pair as Defined and returns a StateChangeEvent
	 * describing the change. In every other case it returns null and changes nothing.
	 */
	@Override
	public StateChangeEvent changePairState(PairLocal pair, Relationship newRelState) {
		RMLog.log.entry(this, "changePairState", new Object[] {pair.getSourceID()+" "+pair.getTargetID(), newRelState.getPairState()});
		
		RMLog.log.trace(this, "changePairState", 
			"Relationship Information:",
			new String[] {"source: " + ((SVCVolumeIdentification)newRelState.getSource()).toString(),
				"target: " + ((SVCVolumeIdentification)newRelState.getTarget()).toString(),
				"new state: " + newRelState.getPairState(),
				"new source state: " + newRelState.getSourceState(),
				"new target state: " + newRelState.getTargetState()});
		
		StateChangeEvent sce = null;
		String pairState = pair.getState();  
		
		if(newRelState.getPairState().equals("Defined") &&
			pairState.equals("Target Available")) {
			
			String source = null;
			String target = null;
			RelationshipResult qPairResult = null;
			
			// query the pair so that we can determine the correct state
			try {
				// The event's volume identifiers are turned into strings and parsed again, so the
				// query uses fresh one-element arrays.
				source = ((SVCVolumeIdentification)newRelState.getSource()).toString();
				target = ((SVCVolumeIdentification)newRelState.getTarget()).toString();
				
				SVCVolumeIdentification sourceSVCs[] = new SVCVolumeIdentification[1];
				SVCVolumeIdentification targetSVCs[] = new SVCVolumeIdentification[1];
				sourceSVCs[0] = new SVCVolumeIdentification(source);
				targetSVCs[0] = new SVCVolumeIdentification(target); 
				
				RMLog.log.trace(this, "issuing query pair in changePairState", "    source: " + 
					source + " target: " + target);
				
				qPairResult = hwQueryFCPairs(sourceSVCs, targetSVCs);	
				// The pair is read again so that the state and the old values in the event come
				// from the latest stored record, not from the event's copy.
				pair = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
				pairState = pair.getState();
				RMLog.log.trace(this, "issued query pair in changePairState", "    hwResult: " + qPairResult.toString());
			} catch (Exception hwe) {
				// Any exception is swallowed. If it came before the query returned, qPairResult
				// stays null, the pair keeps Target Available, and null is returned.
				if (qPairResult != null) {
					RMLog.log.trace(this, "error querying pair in changePairState",
						"    hwResult: " + qPairResult.toString());
				}
			}
			
			
			if (qPairResult != null) {
				Relationship[] relationships = qPairResult.getTheRelationships();
				
				if (qPairResult.getTheResults() != null) {
					int resultLength = qPairResult.getTheResults().length;
					RelationshipResult theResults[] = qPairResult.getTheResults();
					// Results and relationships are taken to share an index, so relationships[i]
					// is read only when theResults[i] is INFO.
					for (int i = 0; i < resultLength; i++) {
						if (theResults[i].getResultType() == CmdResult.INFO) {
							int nativePairState = ((SVCPITRelationship)relationships[i]).getSourceState();
							Log.trace(this, "changePairState: nativepairstate result from query:","nativePairState:"+nativePairState);
							// A native source state of 0 is what the code takes to mean the map is
							// Defined on the hardware; any other value leaves the stored state as
							// it is.
							if (nativePairState == 0) {
								//reset the pairstate to reflect the hw pairstate
								Log.trace(this, "changePairState: Query shows pair is DEFINED","nativePairState:"+nativePairState);
								pairState = "Defined";
							}
						} else {
							Log.trace(this, "changePairState ", 
									" error on query for source:" + source + " target:" + target +
									" hardware error msgKey = " + theResults[i].getMsgKey());
						}
					}	
				}
			}
		
		
		
			// The update clears the pending state, the shadowing, consistency and in-group flags,
			// with the boolean argument passed as true.
			if (pairState.equals("Defined")) {
				Repository.pair.updatePairInformation(pair,
					"Defined",
					true,
					"",
					false,
					false,
					false);
			
				boolean old_isError = false;
				
				// The old error flag is true when the pair's last result type ranks above INFO.
				if (pair.getLastResult().getResultType() > CmdResult.INFO ) {
					old_isError = true;
				}
				
				// The event carries no driver reference. Its old values are read from the pair
				// after the update call, and its new values are Defined with every flag false and
				// an empty timestamp.
				sce = new StateChangeEvent(
					null,
					pair.getState(),
					pair.getIsConsistent(),
					pair.getIsShadowing(),
					old_isError,
					pair.getTimestamp(),
					"Defined",
					false,
					false,
					false,
					"");
			}
		}
		
		RMLog.log.entry(this, "changePairState");
		
		return sce;

	}
	
	/**
	 * Listener events are only raised for state changes that this driver itself can detect; a null
	 * collection is ignored after logging.
	 */
	@Override
	public void changePairStates(Collection<PairEvent> pairEvents, StateChangeEventListener listener) {
		final String METHOD = "changePairStates";
		Log.entry(this, METHOD);

		if (pairEvents == null) {
			Log.exit(this, METHOD, "pairEvents was null.");
			return;
		}
		Log.trace(this, METHOD, "Processing " + pairEvents.size() + " events ...");

        //events that need a hw query are queried together in bulk;
        //the ones that don't need a hw query are processed first
        Collection<PairEvent> pairEventsThatNeedQuery = new ArrayList<PairEvent>();
        // Events are split by needsToIssueHwQuery, so that every event needing a hardware query
        // can be answered by one bulk query instead of one query per pair.
        Collection<PairEvent> pairEventsWithoutQuery = new ArrayList<PairEvent>();
        
        for (PairEvent event : pairEvents) {
            if (needsToIssueHwQuery(event.getPair(), event.getRelationship())) {
                pairEventsThatNeedQuery.add(event);
            }
            else {
                pairEventsWithoutQuery.add(event);
            }
        }
        
        if (!pairEventsThatNeedQuery.isEmpty() && !pairEventsWithoutQuery.isEmpty()) {
            Log.trace(this, METHOD, "needQuerySize: " + pairEventsThatNeedQuery.size() + 
                    ", withoutQuerySize:" + pairEventsWithoutQuery.size());
        }

        for (PairEvent event : pairEventsWithoutQuery) {
            // Handled one at a time through changePairState; a null result means no state change
            // and nothing is sent to the listener.
            StateChangeEvent localEvent = changePairState(event.getPair(), event.getRelationship());
            if (localEvent == null) {
                continue;
            }
            // Each event is delivered together with this driver's own reference from
            // getRefToDriverLocal.
            listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
        }
        
        //then do any of the bulk queries if needed
        if (!pairEventsThatNeedQuery.isEmpty()) {
            // A single hardware query covers all the pending events, and only Defined transitions
            // come back.
            Collection<StateChangeEvent> events = changePairStateBulk(pairEventsThatNeedQuery);
            for (StateChangeEvent localEvent : events) {
                listener.stateChangeEvent(getRefToDriverLocal(), localEvent);
            }
        }
	    
		Log.exit(this, METHOD);

	}
	
	/**
	 * Query the H/W and determine state changes on pairs
	 * The difference between this and the other method is that this bulk query should be used rather than 
	 * issuing one query per pair
	 */
	private Collection<StateChangeEvent> changePairStateBulk(Collection<PairEvent> pairEventsThatNeedQuery) {
		final String METHOD = "changePairStateBulk";  
		
		// Builds parallel source and target lists in event order and issues one query. Any
		// exception during building or querying is swallowed, and the method then returns an empty
		// collection.
		Collection<StateChangeEvent> sces = new ArrayList<StateChangeEvent>();
		StateChangeEvent sce = null;
		RelationshipResult qPairResult = null;
		List<SVCVolumeIdentification> sourceVolIds = new ArrayList<SVCVolumeIdentification>();
		List<SVCVolumeIdentification> targetVolIds = new ArrayList<SVCVolumeIdentification>();
		try {
            for (PairEvent event : pairEventsThatNeedQuery) {
                Relationship<?, ?> newRelState = event.getRelationship();
                SVCVolumeIdentification source = (SVCVolumeIdentification) newRelState.getSource();
                SVCVolumeIdentification target = (SVCVolumeIdentification) newRelState.getTarget();
                sourceVolIds.add(source);
                targetVolIds.add(target);

                RMLog.log.trace(this, "issuing query pair in changePairStateBulk", "    source: "
                        + source + " target: " + target);
            }
            SVCVolumeIdentification sourceSVCs[] = sourceVolIds.toArray(new SVCVolumeIdentification[sourceVolIds.size()]);
            SVCVolumeIdentification targetSVCs[] = targetVolIds.toArray(new SVCVolumeIdentification[targetVolIds.size()]);
            
            qPairResult = hwQueryFCPairs(sourceSVCs, targetSVCs);
            RMLog.log.trace(this, "issued query pair in changePairStateBulk", "    hwResult: " + qPairResult.toString());
		} catch (Exception hwe) {
			if (qPairResult != null) {
				RMLog.log.trace(this, "error querying pair in changePairStateBulk",
					"    hwResult: " + qPairResult.toString());
			}
		}
		

		if (qPairResult != null) {
			Relationship<?, ?>[] relationships = qPairResult.getTheRelationships();

			if (qPairResult.getTheResults() != null) {
				int resultLength = qPairResult.getTheResults().length;
				RelationshipResult theResults[] = qPairResult.getTheResults();
				
                // The i-th result is matched to the i-th source and target taken from the events,
                // so the hardware must answer in the order the volumes were sent.
                for (int i = 0; i < resultLength; i++) {
                    String source = sourceVolIds.get(i).toString();
                    String target = targetVolIds.get(i).toString();
                    if (theResults[i].getResultType() == CmdResult.INFO) {
                        // The pair is looked up by the source and target strings in this driver's
                        // session, so the pair sent in the event object is not used.
                        PairLocal pair = Repository.pair.findPair(source, target, getSessionName());
                        String pairState = pair.getState();
                        int nativePairState = ((SVCPITRelationship) relationships[i]).getSourceState();
                        Log.trace(this, "changePairStateBulk: nativepairstate result from query:",
                                "nativePairState:" + nativePairState);
                        // Same rule as changePairState: a source state of 0 makes the pair
                        // Defined, and so does a stored state that is already Defined.
                        if (nativePairState == 0) {
                            // reset the pairstate to reflect the hw pairstate
                            Log.trace(this, "changePairStateBulk: Query shows pair is DEFINED", "nativePairState:"
                                    + nativePairState);
                            pairState = "Defined";
                        }

                        if (pairState.equals("Defined")) {
                            // Same update and event shape as the single-pair path; one event is
                            // added for each pair that ends up Defined.
                            Repository.pair.updatePairInformation(pair, "Defined", true, "", false, false, false);

                            boolean old_isError = false;

                            if (pair.getLastResult().getResultType() > CmdResult.INFO) {
                                old_isError = true;
                            }

                            sce = new StateChangeEvent(null, pair.getState(), pair.getIsConsistent(), pair
                                    .getIsShadowing(), old_isError, pair.getTimestamp(), "Defined", false, false,
                                    false, "");
                            sces.add(sce);
                        }
                    } 
                    else {
                        Log.trace(this, "changePairStateBulk",
                                " error on query for source:" + source + " target:" + target
                                        + " hardware error msgKey = " + theResults[i].getMsgKey());
                    }
                }
			}
		}


		return sces;
	}
	
	/**
     * Determines whether the pair state has to be confirmed with a hardware query.
     * 
     * @param pair
     * @param newRelState
     * @return true if and only if we need to query HW to obtain correct state.
     */
    private boolean needsToIssueHwQuery(PairLocal pair, Relationship<?, ?> newRelState) {
    	String pairState = pair.getState();
        if (newRelState.getPairState().equals("Defined") &&
            pairState.equals("Target Available")) {
            return true;
        }
        return false;
    }
	
	/**
	 * Entry point for a consistency group event from the hardware. It allows one extra hardware
	 * query when the event and the stored pair states disagree.
	 */
	@Override
	public StateChangeEvent changeConsistencyGroupState(ConsistencyGroupEvent event) {
		ConsistencyGroup cg = event.getConsistencyGroup();
		return changeConsistencyGroupState(cg, true);
	}

	/**
	 * Used by stateCheck, which has just queried the group; it trusts the supplied state without
	 * querying again.
	 */
	protected StateChangeEvent changeConsistencyGroupState_NoRequery(ConsistencyGroup cg) {
		return changeConsistencyGroupState(cg, false);
	}
	
    /**
     * Returns the driver's pairs that are flagged as in the hardware group; it is protected so
     * that a subclass can change the selection.
     */
    protected Collection<PairLocal> findPairsByDriverByInCG() {
        return Repository.pair.findPairsByDriverByInCG(driverName, sessionName, sequenceName, true);
    }

	/**
	 * Reconciles stored pair states with a group state. The first in-group pair stands in for the
	 * group, and its state and pending state serve as the current group state. Depending on the
	 * hardware state, pairs move to Target Available, Preparing or Prepared and are written with
	 * updatePairsInDB. The method always returns null, so no event is passed on; all changes go
	 * straight to the database.
	 */
	protected StateChangeEvent changeConsistencyGroupState(ConsistencyGroup cg, boolean allowRequery) {
		final String METHOD = "changeConsistencyGroupState";
		Log.entry(this, METHOD, "cgState: " + cg.getGroupState() + " allowRequery: " + allowRequery);

		// Only SVC FlashCopy groups are handled; any other type is logged as an error and ignored.
		if (!(cg instanceof SVCFCConsistencyGroup)) {
			Log.error(this, METHOD, "The consistency group is not of type SVCFCConsistencyGroup - instead it is: " + cg.getClass());
			return null;
		}
		
		SVCFCConsistencyGroup consistencyGroup = (SVCFCConsistencyGroup) cg;
		
		// Get all pairs in the cg locally
		Collection<PairLocal> inCGPairsCollection = findPairsByDriverByInCG();
				
		ArrayList<PairExtended> pairsToUpdate = new ArrayList<>();
		
		PairLocal firstPairInCG = getFirstPairInConsistencyGroup(inCGPairsCollection);
		String currCGState = null;
		String pendingCGState = null;
		if (firstPairInCG != null) {
			//pick an incg pair to store the cg state so it can be reused
			currCGState = firstPairInCG.getState();
			pendingCGState = firstPairInCG.getPendingState();
			// if the current cgState is defined and there is no pending state, drop the event
			try {
				// Defined with a pending state of exactly "" means nothing is under way, so the
				// event is dropped. A null pending state does not count as undefined, so
				// processing continues in that case.
				Log.trace(this, METHOD, "currCGState = " + currCGState + ", pendingCGState = " + pendingCGState);
				if (isDefined(currCGState) && isUndefined(pendingCGState)) {
					Log.exit(this, METHOD, "Dropping event due to current consistency group state being defined.");
					return null;
				}
				
				boolean requeryCG = false;


				// Each rule flags a mismatch between the event and the stored state. For example,
				// a Prepared event while the stored state is Preparing is the expected next step
				// and does not trigger a query, while an Idle or Copying event while stored
				// Prepared does.
				if (consistencyGroup.isPreparing() && !isPreparing(currCGState)) {
					Log.trace(this, METHOD, "event says Preparing...db isn't preparing");
					requeryCG = true;
				}

				if (consistencyGroup.isPrepared() && !isPreparing(currCGState) && !isPrepared(currCGState)) {
					Log.trace(this, METHOD, "event says Prepared...db isn't preparing or prepared");
					requeryCG = true;
				}

				if (consistencyGroup.isIdle() && !isTargetAvailable(currCGState)) {
					Log.trace(this, METHOD, "event says Idle...db isn't tgt available");
					requeryCG = true;
				}

				if (consistencyGroup.isCopying() && !isTargetAvailable(currCGState)) {
					Log.trace(this, METHOD, "event says copy in progress ... db isn't tgt available");
					requeryCG = true;
				}

				// An Unknown stored state always asks for a fresh query, whatever the event says.
				if (isUnknown(currCGState)) {
					Log.trace(this, METHOD, "Current pair states are unknown - query to make sure of the state");
					requeryCG = true;
				}
				
				// When a query is not allowed, or no mismatch was found, the event's group object
				// is used as received.
				if (requeryCG && allowRequery) {
					Log.trace(this, METHOD, "need to requery cg state");
					//renew any data we need from the consistency group
					try {
						consistencyGroup = queryConsistencyGroup();
						Log.trace(this, METHOD, "the new cg state is " + consistencyGroup.getGroupState());
					} catch (ConsistencyGroupNotFoundException cgnfe) {
						// If the group is not found on the hardware, the event's group object is
						// kept.
						Log.trace(this, "ChangeConsistencyGroupState", "the query didn't find a cg");
					}
				}
			} catch (Exception e) {
				// Any exception from the checks is only logged; processing continues with
				// whichever group object is held at that point.
				Log.exception(this, METHOD, e);
			}

			if (consistencyGroup.isIdle() || consistencyGroup.isCopying()) {
				// An idle group while the pairs are stored as Preparing means the Prepared event
				// may have been missed. This event is dropped so that the later Prepared event can
				// settle the states.
				if ( isPreparing(currCGState) && consistencyGroup.isIdle()) {
					//We got an idle_or_copied when the current group state was preparing, in this case
					//we could have missed the CG being prepared and so some pairs would be in the Prepared state.
					//Drop this event and when the prepared event arrives then we will know
					Log.exit(this, METHOD, "Expecting a PREPARED event but got an idle_or_copied event - ignoring event.");
					return null;
				}

				// The hardware query refreshes the shadowing flags of the in-group pairs; its
				// boolean result is not checked.
				updatePairShadowingStatus(inCGPairsCollection);

				// Pairs already stored as Target Available are left untouched, so repeated Idle or
				// Copying events write nothing.
				if (!isTargetAvailable(currCGState)) {
					for (PairLocal pair : inCGPairsCollection) {
						PairExtended pEx = new PairExtended(pair);
						pEx.setNewState("Target Available");
						pEx.setNewPendingState("");
						pairsToUpdate.add(pEx);
					}
				}
				
			} else if (consistencyGroup.isPreparing() && isUnknown(currCGState) && isPrepared(pendingCGState)){
				// Reached only for a Preparing group whose pairs are stored as Unknown with
				// pending Prepared. The state is restored to Preparing and the pending value is
				// left as it was.
				for (PairLocal pair : inCGPairsCollection) {
					PairExtended pEx = new PairExtended(pair);
					pEx.setNewState("Preparing");
					// new pending state is "Prepared" which is same as the current pending state
					pairsToUpdate.add(pEx);
				}
			} else if (consistencyGroup.isPrepared() && !isPrepared(currCGState) && isPrepared(pendingCGState)){
				// Reached for a Prepared group when the pairs are stored as pending Prepared but
				// not yet Prepared; they move to Prepared with pending Target Available.
				for (PairLocal pair : inCGPairsCollection) {
					PairExtended pEx = new PairExtended(pair);
					pEx.setNewState("Prepared");
					pEx.setNewPendingState("Target Available");
					pairsToUpdate.add(pEx);
				}
			}
			
			Date now = new Date();
			for (PairExtended pEx : pairsToUpdate) {
				// A pair getting a new state whose old message was IWNR2110E (the trace calls that
				// pair Unknown) has the message replaced by IWNR2071I with the current time.
				if (pEx.hasNewState() && "IWNR2110E".equals(pEx.getOldMessageID())) {
					//need to reset the message back to the default
					Log.trace(this, METHOD, "Pair was UNKNOW, now it isn't, and we are clearing the old message");
					pEx.setNewMsgID("IWNR2071I", now);
				}
			}
			
			if (!pairsToUpdate.isEmpty()) {
				updatePairsInDB(pairsToUpdate);
			}
			Log.exit(this, METHOD);
			// The changes above are already stored, so no event is returned to the caller.
			return null;
		} else {
			Log.exit(this, METHOD, "Dropping event due to no pairs in the consistency group");
			return null;
		}
	}

	/**
	 * These checks compare a constant with the argument, so a null state simply gives false.
	 * isUndefined matches only the empty string.
	 */
	protected boolean isDefined(String pairState) {
		return "Defined".equals(pairState);
	}
	protected boolean isPreparing(String pairState) {
		return "Preparing".equals(pairState);
	}
	protected boolean isPrepared(String pairState) {
		return "Prepared".equals(pairState);
	}
	protected boolean isTargetAvailable(String pairState) {
		return "Target Available".equals(pairState);
	}
	protected boolean isUnknown(String pairState) {
		return "Unknown".equals(pairState);
	}
	protected boolean isUndefined(String pairState) {
		return "".equals(pairState);
	}
	
	/**
	 * Reads the first pair in iteration order without checking its in-group flag, and returns null
	 * for an empty collection.
	 */
	protected String getCurrentTPCRConsistencyGroupState(Collection<PairLocal> inCGPairsCollection) {
		String currCGState = null;
		if(!inCGPairsCollection.isEmpty()){
			PairLocal pair = inCGPairsCollection.iterator().next();
			currCGState = pair.getState();
		}
		return currCGState;
	}

	/**
	 * Returns the first pair flagged as in the hardware group, or null if no pair is.
	 */
	protected PairLocal getFirstPairInConsistencyGroup(Collection<PairLocal> pairs) {
		for (PairLocal pair : pairs) {
			if (pair.getIsInHWConsistencyGroup()) {
				return pair;
			}
		}
		return null;
	}

	/**
	 * Queries every given pair and stores its shadowing flag, where a native source state of 5
	 * counts as shadowing. It returns false when the query throws or does not return INFO, and
	 * true after the updates.
	 */
	private boolean updatePairShadowingStatus(Collection<PairLocal> pairs) {
		RMLog.log.entry(this, "updatePairShadowingStatus()");
		
		RelationshipResult result = null;
		try {
			result = hwQueryFCPairs(pairs, false);
		} catch (HWException hwe) {
			RMLog.log.exception(this, "updatePairShadowingStatus", hwe);
			return false;
		}
		
		if (result.getResultType() != CmdResult.INFO) {
			RMLog.log.exit(this, "updatePAirShadowingStatus()", 
				"Result returned was not successful: " + result.getResultType());
			return false;
		}
		
		Relationship[] rels = result.getTheRelationships();
		// When all results agree, one driver-wide update writes the value from rels[0]. For
		// example, source states 5,5,5 give a single update to true, while 5,0,5 fall through to
		// per-pair updates.
		if (areAllPairsShadowingTheSame(rels)) {
			boolean shadowing = isPairShadowing(rels[0]);
			Repository.pair.updatePairIsShadowingByDriver(sessionName, driverName, shadowing, sequenceName);
		} else {
			// The relationships are read in the same order as the pairs are iterated, and only
			// pairs whose stored flag differs are written.
			Iterator<PairLocal> pairIterator = pairs.iterator();
			int i = 0;
			while (pairIterator.hasNext()) {
				PairLocal pair = pairIterator.next();
				boolean relShadowing = isPairShadowing(rels[i]);
				if (pair.getIsShadowing() != relShadowing) {
					Repository.pair.updatePairIsShadowing(sessionName, pair.getSourceID(), pair.getTargetID(), relShadowing);
				}
				i++;
			}
		}
		
		RMLog.log.exit(this, "updatePairShadowingStatus()");
		
		return true;
	}
	
	/**
	 * True when no relationship, or every relationship, is shadowing. For example, 4 relationships
	 * with 2 shadowing give false.
	 */
	private boolean areAllPairsShadowingTheSame(Relationship[] relationships) {
		int shadowingCount = 0;
		for (Relationship rel : relationships) {
			if (isPairShadowing(rel)) {
				shadowingCount++;
			}
		}
		return (shadowingCount == 0 || shadowingCount == relationships.length);	
	}
	
	/**
	 * A null relationship counts as not shadowing, and only source state 5 counts as shadowing.
	 */
	private boolean isPairShadowing(Relationship relationship) {
		if (relationship == null) {
			return false;
		}
		return ( relationship.getSourceState() == 5 );
	}
	
	/**
	 * Changes the background copy rate of existing maps when the session options change. It does
	 * nothing and returns null without a stored group name or group object. Otherwise every
	 * non-Defined pair of the driver gets one modify command. On failure it returns per-pair
	 * errors; on success it updates copy mode 10 and the session status message, and returns null.
	 */
	@Override
	public CmdResult[] setOptions() {
		String conGroupName = getHwConsistencyGroupName();
		SVCFCConsistencyGroup sGroup = null;
		
		if (conGroupName != null) {
			sGroup = getConsistencyGroup();
		} else {
			RMLog.log.trace(this, "setOptions", "there is no cg defined so no options need"
					+ " changing on the hw");
			return null;
		}

		if (sGroup != null) {
			RMLog.log.trace(this, "setOptions ", "sGroup is not null...update all the pairs in the cg");
			// All pairs of the driver are read from the repository; only non-Defined ones are
			// included, since Defined pairs have no map to modify.
			Collection<PairLocal> pairsInDriver = Repository.pair.findPairsByDriver(driverName,
					sessionName, sequenceName);

			ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
			ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();
			Hashtable<String, PairLocal> sourceIDMapToPairLocal = new Hashtable<String, PairLocal>();

			for (PairLocal pair : pairsInDriver) {
				if (!"Defined".equals(pair.getState())) {
					// Hardware results name the source volume, so this map finds the pair for each
					// failed result. Two pairs with the same source ID would keep only the later
					// one.
					sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
					try {
						SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification(pair
								.getSourceID());
						SVCVolumeIdentification targetSVC = new SVCVolumeIdentification(pair
								.getTargetID());
						sourceList.add(sourceSVC);
						targetList.add(targetSVC);
					} catch (VolumeBuildException vbe) {
						// A pair whose volume identifier cannot be built is logged and left out of
						// the command.
						RMLog.log.exception(this, "setoptions", vbe);
					}
				} 
				// we don't have to modify CG to change copy rate
			}
			
			
			// FCFlags(-1) carries only the copy rate. Without session options the rate stays at
			// the flags' default.
			FCFlags modifyCopyRateFlags = new FCFlags(-1);
			SVCFCOptions option = getSVCFCOptions(sessionName);
			if (option != null) {			
				modifyCopyRateFlags.setBackgroundCopyRate(option.getBackgroundCopyRate());			
			}
			
			CommandResult hwResult = null;

			try {
				SVCVolumeIdentification sourceSVCs[] = new SVCVolumeIdentification[sourceList.size()];
				sourceSVCs = sourceList.toArray(sourceSVCs);
				SVCVolumeIdentification targetSVCs[] = new SVCVolumeIdentification[targetList.size()];
				targetSVCs = targetList.toArray(targetSVCs);

				RMLog.log.trace(this, "issuing modify copyrate for " + sourceList.size() +
						" pairs in flash command", "    cGroup: " + conGroupName);
				hwResult = hwFCCmd(modifyCopyRateFlags, sourceSVCs, targetSVCs, "Modify Properties");
				RMLog.log.trace(this, "modified pairs in setOptions",
						"    hwResult: " + ((hwResult != null) ? hwResult.toString() : null));

				//validation that there weren't any failures
				if (hwResult != null &&
					hwResult.getResultType() != CmdResult.INFO) {
					//now that we know there was a error changing
					//the copy rate
					//lets go find out what it was and communicate back
					//all the rest of the information to the user
					RMLog.log.trace(this, "setOptions", "there were errors changing the background copy rate");
					CommandResult theResults[] = hwResult.getTheResults();
					CmdResult badPairResult = null;
					ArrayList<CmdResult> badResults = new ArrayList<CmdResult>();
					PairLocal pair;
					boolean maxValueExceeded = false;
					// Only non-INFO per-pair results are examined. A return code of 0 with key
					// CMMVC5703E, or a return code of 36868, marks the value as too large; other
					// failures become IWNR2073E naming the pair, with the first insert or the
					// return code as the detail.
					for (int i = 0; i < theResults.length; i++) {
						if (theResults[i].getResultType() != CmdResult.INFO) {
							badPairResult = null;
							pair = sourceIDMapToPairLocal.get(theResults[i].
									getStorageIdentifier().toString());
							RMLog.log.trace(this, "setOptions", "Error for pair with source " + pair.getSourceID() +
									" and target " + pair.getTargetID() + ": " + theResults[i].toString());
							if (theResults[i].getCommandReturnCode() == 0) {
								if (MAX_VALUE_EXCEEDED.equalsIgnoreCase(theResults[i].getMsgKey())) {
									maxValueExceeded = true;
								} else {
									badPairResult = new CmdResult("IWNR2073E",
											new String[] { sessionName, pair.getCopysetID(),
											pair.getSourceID(), pair.getTargetID(), sequenceName,
											theResults[i].getInserts()[0] });
								}
							} else if (theResults[i].getCommandReturnCode() == 36868) {
								maxValueExceeded = true;
							} else {
								badPairResult = new CmdResult("IWNR2073E",
										new String[] { sessionName, pair.getCopysetID(),
										pair.getSourceID(), pair.getTargetID(), sequenceName,
										Integer.toString(theResults[i].getCommandReturnCode()) });
							}
							if (badPairResult != null) {
								RMLog.log.trace(this, "setOptions", badPairResult.toString());
								badResults.add(badPairResult);
							}
						}
					}
					// A single IWNR1285E with the requested rate is added, however many pairs hit
					// the limit.
					if (maxValueExceeded) {
						//a catch-all message that can be used if we don't already
						//have a specific message 
						CmdResult retryResult = new CmdResult("IWNR1285E",
								new String [] { Integer.toString(modifyCopyRateFlags.getBackgroundCopyRate()), 
													sessionName} );
						badResults.add(retryResult);
					}
					// Returned on failure without touching the repository or the status message.
					return badResults.toArray( new CmdResult[ badResults.size() ] );
				}
				//else result was good and we will persist the changes back into the db
				Collection<PairLocal> pairsToUpdate = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				// A rate of 0 means no background copy. Every pair of the driver, including
				// Defined ones, loses copy mode 10; any other rate adds it.
				boolean noCopy = modifyCopyRateFlags.getBackgroundCopyRate()==0;
				for (PairLocal pair : pairsToUpdate) {
					if(noCopy){
						pair.removeCopyMode(10);
					}else{
						pair.addCopyMode(10);
					}
				}
				// The session status message follows the same rule, added for a non-zero rate and
				// removed for 0.
				StateMgr sm = StateMgr.getStateMgr(sessionName);
				if (noCopy) {
					sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				} else {
					sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				}
			} catch (HWException hwe) {
				// A hardware exception becomes a single result carrying its message ID. Any other
				// exception is only logged, and the method returns null as if it had succeeded.
				RMLog.log.exception(this, "setoptions", hwe);
				return new CmdResult[] { new CmdResult(hwe.msgID, new String[] {}) };
			} catch (Exception e) {
				RMLog.log.exception(this, "setoptions", e);
			}
			return null;
		} else {
			RMLog.log.trace(this, "setOptions ", "sGroup parsing returned null...no need to"
					+ " change options on driver");
			return null;
		}

	}

	/**
	 * This driver keeps no sequence details to report, so it always returns null.
	 */
	@Override
	public SequenceSpecifics getSequenceSpecifics() throws ControlException {
		return null;
	}

	/**
	 * Periodic check: it skips an inactive session or a driver without a group, queries the group
	 * once, then reconciles stored states without querying again. A failed query is handled by the
	 * superclass method for failed state checks.
	 */
	@Override
	public void stateCheck() {
		final String METHOD = "stateCheck";
		RMLog.log.entry(this, "stateCheck");
		
		if (isSessionInactive()) {
			Log.exit(this, METHOD, "Session is inactive.");
			return;
		}
		
		SVCFCConsistencyGroup sGroup = getConsistencyGroup();
		QueryConsistencyGroupResult qResult;
		if (sGroup == null) {
			Log.exit(this, METHOD, "No consistency group to query for");
			return;
		} else {
			qResult = hwQueryGroup(sGroup);
		}

		if (qResult.isSuccessful()) {

			changeConsistencyGroupState_NoRequery((SVCFCConsistencyGroup) qResult.getTheConsistencyGroup());
			
		} else {
			updatePairsInCGForFailedStateCheck();
		}

		Log.exit(this, METHOD);
	}

	/**
	 * Starts every pair the repository holds for this driver and sequence.
	 */
	@Override
	public CmdResult[] start(CmdFlags flags, String timestamp) throws ControlException {
		RMLog.log.entry(this, "start(CmdFlags, String)");

		return start(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName), 
				flags, timestamp);
	}

	/**
	 * Prepares the group but does not flash it. An existing group is terminated and rebuilt unless
	 * the incremental checks choose to reuse it. A missing group is created, maps are created for
	 * pairs not yet in it, and once maps are ready, group command 6 (Prepare_All) is sent and
	 * every given pair is stored as Preparing, or as Prepared when the hardware reports the group
	 * already prepared.
	 */
	public CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) 
			throws ControlException {
		final String METHOD = "start";
		
		Log.entry(this, METHOD);
		
		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		if (flags == null) {
			flags = new CmdFlags();
		}
		
		//prepare for flash is not supported here
		if (flags.isOptionSet(ESSFCFlashCmdOption.PREPARE_FOR_FLASH)) {
			// Returns an empty array, with no per-pair results, when the prepare-for-flash option
			// is set.
			return new CmdResult[]{};
		}

		CommandResult hwResult = null;

		ResultPackage resultPack = new ResultPackage(pairs, cmdDate);		
		String conGroupName = getHwConsistencyGroupName();
		
		SVCFCConsistencyGroup cGroup = null;
		SVCFCOptions option = getSVCFCOptions(sessionName);
		// A new control object defaults to terminateCG true, stopCG false and pairsToFlash false,
		// so an existing group is terminated unless the incremental branch replaces this object.
		SVCFCDriverInternalControl ic = new SVCFCDriverInternalControl();
		
		boolean checkSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
		if (checkSeqXConsistency) {
            ArrayList<CmdResult> allResults = new ArrayList<CmdResult>(pairs.size());
            // When another sequence has inconsistent pairs, the per-pair IWNR2033E results become
            // the whole answer and no hardware work is done here.
            if (!checkSeqForConsistency(flags, pairs, allResults)) {
                return allResults.toArray(new CmdResult[0]);
            }
		}
		
		// With the no-flash-on-external-failover option, every pair gets IWNR2747W and nothing is
		// sent to the hardware.
		if (flags.isOptionSet(PointInTimeCmdOption.NO_FLASH_EXTERNAL_FAILOVER)) {
			Log.exit(this, METHOD, "No flash external failover bit is set");
			resultPack.setAllMsgs("IWNR2747W"); 
			return resultPack.cmdExit(false); 
		}
			
		// An empty stored name is treated the same as no group at all.
		if (conGroupName != null && !conGroupName.equalsIgnoreCase("")) {

			RMLog.log.debug(this, METHOD,
				"Consistency group has already been started/created - now check if FC is incremental");

			// The existing group can be reused only when both the options and the last map
			// creation were incremental; otherwise the default control terminates it.
			if (option != null && option.isIncremental() && areFCPairsIncremental) {
				RMLog.log.debug(this, METHOD, "Incremental FC is specified and last flash was incremental");

				try {
					// fails if new pairs exist while the CG is copying
					ic = determineStartFlashOperation(flags);
				} catch (SVCStartFlashException exc) {
					// Returns the prepared error, for example IWNR2115E when new pairs are waiting
					// while the group is copying.
					return exc.getResult();
				}
			}

			// A copying group is stopped and waited for before more maps are added and the group
			// is prepared.
			if (ic.stopCG) {
				try {
					RMLog.log.debug(this, METHOD, "Stop CG");
					stopConsistencyGroup();
				} catch (TimeoutException timeout) {
					RMLog.log.exception(this, "terminate", timeout);
					return handleTimeoutException(resultPack, timeout);		
				} catch (HWException hwe) {
					RMLog.log.exception(this, "terminate", hwe);
					return saveExceptionResults(resultPack, hwe);
				} catch (CommandFailedException cfe) {
					RMLog.log.exception(this, "terminate", cfe);
					cGroup = getConsistencyGroup();
					return handleCommandFailedException(resultPack, cfe, cGroup, "start");
				}
			}

			if (ic.terminateCG) {
				RMLog.log.debug(this, METHOD, "Terminate CG");
				// terminate runs with null flags, so its pairs end as Defined. The first non-INFO
				// result among the non-null entries aborts start and returns terminate's results
				// unchanged.
				CmdResult [] terminateResults = terminate(null, timestamp);
				for (int i = 0; i < terminateResults.length; i++) {
					if (terminateResults[i] != null) {
						if (terminateResults[i].getResultType() != CmdResult.INFO) {
							RMLog.log.error(this, METHOD, 
								"One or more errors occurred while issuing the terminate before the start");
							return terminateResults;
						}
					}
				}
				// Clearing the name forces the group to be created below. The pairs are read again
				// because terminate stored them as out of the group, so all of them get new maps.
				conGroupName = null;
				// pairs need to be reread
				pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
				
			}
		}

		if (conGroupName == null) {
			try {
				RMLog.log.debug(this, METHOD, "Create CG");    				    				
				
 				// The new group name is stored for the driver, and getConsistencyGroup reads it
 				// back from there.
 				conGroupName = createSVCFCConsistencyGroup();
				cGroup = getConsistencyGroup();
				RMLog.log.trace(this, "start", "    created cgName: " + conGroupName);
			} catch (HWException hwe) {
				RMLog.log.exception(this, "start", hwe);	
				return saveExceptionResults(resultPack, hwe);
			} catch (SVCFlashCopyGroupResultException exc) {
				return handleBadReturnCode(resultPack, exc.getResult());
			}		
		} 

		try {
			 RMLog.log.debug(this, METHOD, "Create fcmaps");
			 // Creates maps only for pairs not yet in the group. On full success it sets
			 // ic.pairsToFlash; any failed pair clears it. With no new pairs the earlier decision
			 // stands.
			 createFCPairsOnHardware(pairs, conGroupName, option, ic, resultPack, "start");
		} catch (HWException hwe) {
			RMLog.log.exception(this, "start", hwe);		
			return saveExceptionResults(resultPack, hwe);
		}
		
                // Puts the current time into flags when no timestamp was given.
                if (flags.getTimestamp() == null) {
                   String cmdTimestamp = RMUtil.getFormattedDate();
                   flags.setTimestamp(cmdTimestamp);
                }
                else {
                   flags.getTimestamp();
                }   

                // Skipped when no map is ready to flash; start then returns only the messages
                // gathered during map creation.
                if (ic.pairsToFlash) {    			
			// Prepare the CG
			FCCGFlags cgFlagsResync = new FCCGFlags(6);
			
			cGroup = getConsistencyGroup();
			cGroup.setSystemName( getSourceSystemName() );
			RMLog.log.trace(this, "issuing prepare", "    cGroup: " + cGroup);
			try {
				hwResult = hwFCGroupCmd(cgFlagsResync , cGroup, null, "Prepare_All");
			} catch (HWException hwe) {		
				return saveExceptionResults(resultPack,hwe);
			}
			
			// isPrepareFailure treats an already-preparing or already-prepared group as success,
			// so those answers carry on to the state update.
			if (isPrepareFailure(hwResult)) { 
				RMLog.log.trace(this, "========= prepare failed", " INFO_RESULT 0");
				RMLog.log.trace(this, "prepare", "hwResult: " + hwResult.getMsgKey());					
				
					// Only pairs flagged as in the group get IWNR2108E, with the return code in
					// hexadecimal when it is positive and the message key otherwise.
					for (PairLocal pair : pairs) {
						if (pair.getIsInHWConsistencyGroup()) {
							if (hwResult.getCommandReturnCode() > 0) {
								resultPack.setMessage(pair, "IWNR2108E", new String[] {Integer.toHexString(hwResult.getCommandReturnCode()), sequenceName});		                                    
							} else {
								resultPack.setMessage(pair, "IWNR2108E", new String[] {hwResult.getMsgKey(), sequenceName});
							}
						}
					}
				
				
				return resultPack.cmdExit(false);
			}
			
			String newState = "Preparing";
			String newPendingState = "Prepared";
			// An already-prepared answer stores Prepared with pending Target Available. Every
			// other success, including already preparing, stores Preparing with pending Prepared.
			if (CONSISTENCY_GROUP_ALREADY_PREPARED.equalsIgnoreCase(hwResult.getMsgKey())) {
				newState = "Prepared";
				newPendingState = "Target Available";
			}
			ArrayList<PairExtended> updatedPairs = new ArrayList<PairExtended>();
			// Every pair passed in is stored as new and in the group, not consistent, not
			// shadowing, with an empty timestamp and IWNR2023I dated at the command time.
			for (PairLocal pair : pairs) {
				PairExtended pEx = new PairExtended(pair);
				updatedPairs.add(pEx);
				pEx.setNewMsgID("IWNR2023I", cmdDate);
				pEx.setNewState(newState);
				pEx.setNewPendingState(newPendingState);
				pEx.setNewIsNew(true);
				pEx.setNewTimestamp("");
				pEx.setNewIsConsistent(false);
				pEx.setNewIsShadowing(false);
				pEx.setNewIsInHWConsistencyGroup(true);				
			}			
			updatePairsInDB(updatedPairs);
		}

		RMLog.log.exit(this, "start(*)");
		return resultPack.cmdExit(false);
	}
	
	/**
	 * Determines if the result of issuing a prepare cg to the hardware is a failure.
	 * 
	 * A failure is defined as a command that didn't return successfully and the error is not
	 * that the CG was already preparing or prepared.
	 * 
	 * @param prepareCGResult - the result of the prepare of the consistency group to the H/W
	 * @return true if the prepare command fails, otherwise false.
	 */
	protected boolean isPrepareFailure(CommandResult prepareCGResult) {
        // For example, a failure with key CMMVC5902E or CMMVC5901E is not a prepare failure, while
        // any other key on a failed result is.
        return !prepareCGResult.isSuccessful() &&
               !CONSISTENCY_GROUP_ALREADY_PREPARED.equalsIgnoreCase(prepareCGResult.getMsgKey()) &&
               !CONSISTENCY_GROUP_ALREADY_PREPARING.equalsIgnoreCase(prepareCGResult.getMsgKey());
	}


	/**
	 * Flashes every pair the repository holds for this driver and sequence.
	 */
	@Override
	public CmdResult[] flash(CmdFlags flags, String timestamp) throws ControlException {
		RMLog.log.entry(this, "flash(DriverLocal, CmdFlags)");

		// Get the local pairs
		return flash(Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName),
				flags, timestamp);
	}

	/**
	 * Flashes the group: with REVERSE_RESTORE it hands over to restore. If every given pair is
	 * Prepared with a matching incremental setting, it flashes at once. Otherwise, like start, it
	 * may stop or terminate, creates the group and the missing maps, then sends group command 4.
	 * On success it stores pairs as Target Available, shadowing and consistent, or takes
	 * consistency from another sequence, updates copy mode 10 and the status message, and removes
	 * any restore group.
	 */
	public CmdResult[] flash(Collection<PairLocal> pairs, CmdFlags flags, String timestamp) 
			throws ControlException {
		RMLog.log.entry(this, "flash(DriverLocal, Collection, CmdFlags)");

		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		if (flags == null) {
			flags = new CmdFlags();
		}

		CommandResult hwResult = null;

		ResultPackage resultPack = new ResultPackage(pairs, cmdDate);
		boolean prepareComplete = false;

		boolean restoreCommand = flags.isOptionSet(ESSFCFlashCmdOption.REVERSE_RESTORE);
		if (restoreCommand) {
			// A restore is handled entirely by restore, before any consistency check of other
			// sequences.
			return restore(pairs, flags, timestamp);
		}


		String conGroupName = getHwConsistencyGroupName();
		
		SVCFCConsistencyGroup cGroup = null;
		SVCFCDriverInternalControl ic = new SVCFCDriverInternalControl();
		
		boolean checkSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
		if (checkSeqXConsistency) {
            ArrayList<CmdResult> allResults = new ArrayList<CmdResult>(pairs.size());
            if (!checkSeqForConsistency(flags, pairs, allResults)) {
                return allResults.toArray(new CmdResult[0]);
            }
		}
		
		//This option is for using the consistency of another sequence to determine each copyset in the current sequence
		boolean useSeqXConsistency = flags.isOptionSet(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
		String useSeqXConsistency_seqName = null;
		// Stays empty unless USE_SEQ_X_CONSISTENCY is set, and is only read in that case.
		Set<String> copysetsConsistentInSeqX = new HashSet<String>();
		if (useSeqXConsistency) {
			// The option parameter names the sequence whose consistency decides each copyset of
			// this flash.
			useSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.USE_SEQ_X_CONSISTENCY);
			
			// Holds the copyset IDs of the given pairs, used to narrow the query to the copysets
			// being flashed.
			String [] currentCSIDs = getCopySetIDsFromPairs(pairs);
			
			//send these pairs as well, find intersection of pairs in Seq X and sent pairs and store in set
			copysetsConsistentInSeqX = Repository.pair.findCopysetIDsForPairsBySequenceAndConsistency(
					sessionName, useSeqXConsistency_seqName, currentCSIDs, true);
		}
		
		SVCFCOptions option = getSVCFCOptions(sessionName);

		if (conGroupName != null && !conGroupName.equalsIgnoreCase("")) {

			//only support incremental flash if all the pairs are 
			//prepared else just terminate and issue the flash cmd if allPairsPrepared is false
			boolean allpairsprepared = true;
			// An empty collection counts as all prepared. For example, two pairs where one is
			// still Preparing make this false.
			for (PairLocal pair : pairs) {
				if (!"Prepared".equals(pair.getState())) {
					allpairsprepared = false;
				}
			}
			// No options at all counts as a match. For example, an incremental option with
			// non-incremental existing maps does not match, so the prepared shortcut is not taken.
			if (allpairsprepared && (option == null ||
				(option != null && option.isIncremental() == areFCPairsIncremental))) {
				
				// Skips map creation below; the group is flashed as it was prepared.
				prepareComplete = true;
				//dont have to do the whole create map and prep steps if it is already prepared
				ic.pairsToFlash = true;
				
				// Pairs added after the prepare are not in the group. IWNR2325E warns of this, but
				// the flash goes on without creating their maps.
				if (Repository.pair.findNumPairsInDriverNotInCG(sessionName, driverName, sequenceName) > 0) {
					RMLog.log.trace(this, "flash", "flash cmd issued, session PREPARED but not all pairs in cg");
					resultPack.setAdditionalMsg("IWNR2325E", new String[] {sessionName});
				}
			} else {
				if (option != null && option.isIncremental() && areFCPairsIncremental) {

					try {
						// fails if new pairs exist while the CG is copying
						ic = determineStartFlashOperation(flags);
					} catch (SVCStartFlashException exc) {
						return exc.getResult();
					}
				}

				
				if (ic.stopCG) {
					RMLog.log.trace(this, "flash", "Stop the CG");
					try {
						stopConsistencyGroup();
					} catch (TimeoutException timeout) {
						RMLog.log.exception(this, "terminate", timeout);
						return handleTimeoutException(resultPack, timeout);		
					} catch (HWException hwe) {
						RMLog.log.exception(this, "terminate", hwe);
						return saveExceptionResults(resultPack, hwe);
					} catch (CommandFailedException cfe) {
						RMLog.log.exception(this, "terminate", cfe);
						cGroup = getConsistencyGroup();
						return handleCommandFailedException(resultPack, cfe, cGroup, "flash");
					}
				}
				if (ic.terminateCG) { 
					RMLog.log.trace(this, "flash", "Terminate the CG");
					// Unlike start, the terminate results are merged into a fresh ResultPackage
					// built over the re-read pairs. Any result ranked above INFO is added and ends
					// the flash.
					CmdResult [] termresults = terminate(null, timestamp);
					conGroupName = null;
					
					// pairs need to be reread
					pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);			
					
					//reset the result package for the reread pairs
					resultPack = new ResultPackage(pairs, cmdDate);
					
					boolean termError = false;
					for (int i = 0; i < termresults.length; i++) {
						if (termresults[i].getResultType() > CmdResult.INFO) {
							termError = true;
							resultPack.setAdditionalMsg(termresults[i]);
						}
						
					}
					if (termError) {
						RMLog.log.exit(this, "flash(*)");
						return resultPack.cmdExit(false);
					} else {
						RMLog.log.trace(this, "flash(*)", "terminate of existing relationships was successful");
					}
				}
			}
			
		} 
				
		// Reached with a null name when the driver had no group or terminate just removed it; the
		// new name is stored for the driver.
		if (conGroupName == null) {
			try {
				// Create cg
				RMLog.log.trace(this, "flash", "Create the CG");    				    				
 				conGroupName = createSVCFCConsistencyGroup();
				cGroup = getConsistencyGroup();
				RMLog.log.trace(this, "start", "    created cgName: " + conGroupName);
			} catch (HWException hwe) {
				RMLog.log.exception(this, "start", hwe);	
				return saveExceptionResults(resultPack, hwe);
			} catch (SVCFlashCopyGroupResultException exc) {
				return handleBadReturnCode(resultPack, exc.getResult());
			}		
		} 
		
		// If the CG is already prepared then we are all set
		if (!prepareComplete) {
			try {
				RMLog.log.trace(this, "flash", "Creating the fcmaps");
				
				createFCPairsOnHardware(pairs, conGroupName, option, ic, resultPack, "flash");
			} catch (HWException hwe) {
				RMLog.log.exception(this, "flash", hwe);	
				
				return saveExceptionResults(resultPack, hwe);
			}
		}

		if (ic.pairsToFlash) {
			// Group command 4 flashes the whole group. Option 503 is added only when the group was
			// not prepared beforehand.
			FCCGFlags cgFlagsResync = new FCCGFlags(4);
			cGroup = getConsistencyGroup();
			RMLog.log.trace(this, "flash", " about to issue flash (resync_all) to cg " + cGroup);
	        if (!prepareComplete) {
	        	//only add the cg force in the case that the cg wasn't prepared before
	        	cgFlagsResync.addOption(503);
	        }
	        
	        // Flashing forward after a restore also needs options 28 and 503.
	        if(areFCPairsReversed){
	        	cgFlagsResync.addOption(28);
	        	cgFlagsResync.addOption(503);
	        }
			try {
				hwResult = hwFCGroupCmd(cgFlagsResync, cGroup, null, "Resync_All");
			} catch (HWException hwe) {		
				return saveExceptionResults(resultPack,hwe);
			}
			
			// Read again after the flash command so that in-group flags set during map creation
			// are current.
			Collection<PairLocal> updatedPairs = Repository.pair.findPairsByDriver(driverName, 
					sessionName, sequenceName);

			// isFlashFailedResult treats the CMMVC5907E and CMMVC5905E answers as success; any
			// other failure marks each in-group pair with IWNR2108E and the hardware key.
			if (isFlashFailedResult(hwResult)) { 
				RMLog.log.trace(this, "flash", "========= flash the cg ==== hwResult: " + hwResult.getMsgKey());
				
				for (PairLocal pair : updatedPairs) {
					if (pair.getIsInHWConsistencyGroup()) {
						resultPack.setMessage(pair, "IWNR2108E", new String[] {hwResult.getMsgKey(), sequenceName});
					}
				}
				
				return resultPack.cmdExit(false);
			}
			
			CmdResult flashResult = new CmdResult("IWNR2022I", new String[] {}, cmdDate);
			
			// Per-pair path: only in-group pairs are written. A copyset missing from the other
			// sequence's consistent set is stored as not consistent; for example copyset CS1
			// absent there gives isConsistent false while its pair is still marked shadowing.
			if (useSeqXConsistency) {
			    //flash was successful and now consistency can be determined by sequence x
			    //get current consistency for all the pairs flashed and then update database
			    RMLog.log.debug(this, "flash", "Using sequence X consistency for each pair");
			    
                ArrayList<PairExtended> allUpdatedPairs = new ArrayList<PairExtended>(pairs.size());
                for (PairLocal pl : updatedPairs) {
                    if (pl.getIsInHWConsistencyGroup()) {
                        boolean consistency = true;
                        // Check to see if we need to use the consistency of sequence X
                        if (useSeqXConsistency && !copysetsConsistentInSeqX.contains(pl.getCopysetID())) {
                            RMLog.log.trace(this, "flash", "copyset " + pl.getCopysetID() +
                                " with source " + pl.getSourceID() + " and target " + pl.getTargetID() +
                                " is not consistent in sequence " + useSeqXConsistency_seqName);
                            consistency = false;
                        } 

                        PairExtended pe = new PairExtended(pl);
                        //add to list of updated pairs and then persist to db
                        {
                            pe.setNewState("Target Available");
                            pe.setNewPendingState("");
                            pe.setNewIsNew(false);
                            pe.setNewTimestamp(timestamp);
                            pe.setNewIsConsistent(consistency);
                            pe.setNewIsShadowing(true);
                            pe.setLastResult(flashResult);
                            allUpdatedPairs.add(pe);
                        }
                    }
                }

                updatePairsInDB(allUpdatedPairs);
			} else {
			    // Without the per-sequence rule, one repository call sets every in-group pair of
			    // the driver to the same values, with direction forward.
			    RMLog.log.trace(this, "flash", "Flash was successful and no special cases. Going " +
			        "to update all pairs at once.");
                String state = "Target Available";
                boolean isNew = false;
                boolean isConsistent = true;
                boolean isShadowing = true;
                boolean direction = true;
                updateAllPairsToSameValuesAfterCommand(
                    state,
                    flashResult, timestamp, isNew, isConsistent, isShadowing, direction);
			}
				

			// Every pair of the driver has its copy mode 10 set from the options' rate and its
			// out-of-sync counts cleared. Without options the rate counts as non-zero, so the mode
			// is added.
			Collection<PairLocal> pairsToUpdate = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
			boolean noCopy = false;
			if (option != null) {
				noCopy = option.getBackgroundCopyRate()==0;
			}
			for (PairLocal pair : pairsToUpdate) {
				if (noCopy) {
					pair.removeCopyMode(10);
				} else {
					pair.addCopyMode(10);
				}
				pair.clearOutOfSyncCounts();
			}
			RMLog.log.debug(this, "start", "Adding or clearing background copy status message from session: " + noCopy);
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			// The status message is only changed when the session has a StateMgr.
			if(sm!=null){
				if (noCopy) {
					sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				} else {
					sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
				}
			}
			
		}

		// Runs even when nothing was flashed. The restore group is stopped first, then its maps
		// are detached, then the group itself is deleted, because the maps are stopped before they
		// are removed.
		if(areFCPairsReversed){
			try {
				stopConsistencyGroup(cGroupNameForRestore);
				deleteAllRestorePairs();
				deleteConsistencyGroup(cGroupNameForRestore);
				cGroupNameForRestore = null;
			} catch (HWException hwe) {
				RMLog.log.exception(this, "flash", hwe);	
				
				return saveExceptionResults(resultPack, hwe);
			} catch (CommandFailedException cfe) {
				RMLog.log.exception(this, "flash", cfe);
				// cGroupNameForRestore still holds the name here, because it is cleared only after
				// all three steps succeed.
				return handleCommandFailedException(resultPack, cfe, getConsistencyGroup(cGroupNameForRestore), "flash");
			} catch (Throwable t) {
				RMLog.log.exception(this, "flash - Unexpected error encountered attempting to remove the restore cgroup " + 
						cGroupNameForRestore, t);
				return saveExceptionResults(resultPack, (HWException) t);
			}
			
			// The reversed mode ends only when the restore group was fully removed.
			areFCPairsReversed = false;
		}
		
		RMLog.log.exit(this, "flash(*)");
		return resultPack.cmdExit(false);
	}

	/**
	 * Runs only when a forward group exists; otherwise it returns an empty result without touching
	 * the hardware. On the first restore it creates a second group and target-to-source maps for
	 * the in-group pairs; later restores reuse that group and the pairs already reversed. It then
	 * flashes the restore group with options 503 and 28 and, on success, stores all in-group pairs
	 * as reversed.
	 */
	private CmdResult[] restore(Collection<PairLocal> pairs, CmdFlags flags, String timestamp)
		throws ControlException {
		final String METHOD = "Restore";
		RMLog.log.entry(this, METHOD);


		Date cmdDate = RMUtil.parseFormattedDate(timestamp);

		CommandResult hwResult = null;

		ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

		String conGroupName = getHwConsistencyGroupName();
		SVCFCDriverInternalControl ic = new SVCFCDriverInternalControl();
		SVCFCOptions option = getSVCFCOptions(sessionName);

		if (conGroupName != null && !conGroupName.equalsIgnoreCase("")) {

			Collection<PairLocal> pairsToRestore = new ArrayList<>();
			// Assumes there is something to flash until map creation shows otherwise.
			ic.pairsToFlash = true;

			SVCFCConsistencyGroup restoreCGroup = null;

			if (cGroupNameForRestore == null){
				RMLog.log.trace(this, "Restore", "Create the CG");
				try{
					// Create cg
					cGroupNameForRestore = createSVCFCConsistencyGroupForRestore();    				    				
					// Parses the returned name into a group object for the source system.
					restoreCGroup = getConsistencyGroup(cGroupNameForRestore);

					// A group parsed with the name UNKNOWN cannot be addressed, so it is deleted,
					// the field is cleared, and no messages are added.
					if ("UNKNOWN".equalsIgnoreCase(restoreCGroup.getConsistencyGroupName())) {
						RMLog.log.info(this, "Restore", "Error obtaining consistency group for restore" );
						deleteConsistencyGroup(cGroupNameForRestore);
						cGroupNameForRestore = null;
						return resultPack.cmdExit(false);
					}

					RMLog.log.trace(this, "Restore", "Restore cgName: " + cGroupNameForRestore);
			
					
					RMLog.log.trace(this, "Restore", "Creating the restore fcmaps");
					// the restore copies from target to source until Terminate sets the direction back to forward
					getStateMgr().getSequenceInfo(sequenceName).setSeqDirection(false);
					pairsToRestore = createFCPairsOnHWforRestore(pairs, cGroupNameForRestore, option, ic, resultPack, "restore");

					// No pairs in the group, or a failed creation, leaves an empty list, so the
					// restore flash is skipped.
					if(pairsToRestore.size() == 0){
						ic.pairsToFlash = false;
					}
				} catch (SVCFlashCopyGroupResultException exc) {
					RMLog.log.exception(this, METHOD, exc);	
					return handleBadReturnCode(resultPack, exc.getResult());
				} catch (HWException hwe) {		
					RMLog.log.exception(this, METHOD, hwe);
					return saveExceptionResults(resultPack,hwe);
				} catch (CommandFailedException e) {
					RMLog.log.exception(this, METHOD, e);
					// restoreCGroup may still be null here, and then the failure message without a
					// group name is used.
					return handleCommandFailedException(resultPack, e, restoreCGroup, METHOD);
				} 
			} else {
				// With a restore group already present, the pairs whose stored direction is
				// reversed are the ones its maps cover; pairsToFlash stays true, so the group is
				// flashed again.
				restoreCGroup = getConsistencyGroup(cGroupNameForRestore);
				for (PairLocal pair : pairs) {
					if (! pair.getDirection()) {
						pairsToRestore.add(pair);
					}
				}
			}

			if(ic.pairsToFlash){
				FCCGFlags cgFlagsRestore = new FCCGFlags(4);
				RMLog.log.trace(this, METHOD, " about to issue flash (restore) to cg " + 
					cGroupNameForRestore);
				// Both options are always sent for a restore flash, whether the group is new or
				// reused.
				cgFlagsRestore.addOption(503);
				cgFlagsRestore.addOption(28);
					
				try {
					hwResult = hwFCGroupCmd(cgFlagsRestore, restoreCGroup, null, "Restore");
				} catch (HWException hwe) {
					RMLog.log.exception(this, METHOD, hwe);
					return saveExceptionResults(resultPack, hwe);
				}
					
				if (isFlashFailedResult(hwResult)) { 
					RMLog.log.trace(this, METHOD, "========= flash the cg ==== hwResult: " + hwResult.getMsgKey());
						
					// On failure only the pairs being restored get IWNR2108E; the reversed mode is
					// not set.
					for (PairLocal pair : pairsToRestore) {
						resultPack.setMessage(pair, "IWNR2108E", new String[] {hwResult.getMsgKey(), sequenceName});
					}
					
					return resultPack.cmdExit(false);
				}

				// From here on, flash and terminate know that the restore group must be removed.
				areFCPairsReversed = true;

				CmdResult flashResult = new CmdResult("IWNR2022I", new String[] {}, cmdDate);
			
		    	RMLog.log.trace(this, METHOD, "Flash was successful and no special cases. Going " +
				"to update all pairs at once.");
				String state = "Target Available";
				boolean isNew = false;
				boolean isConsistent = true;
				boolean isShadowing = true;
				// Direction false is written for every in-group pair of the driver, not only for
				// the pairs listed for restore.
				boolean direction = false;
				updateAllPairsToSameValuesAfterCommand(
					state,
					flashResult, timestamp, isNew, isConsistent, isShadowing, direction);

				boolean noCopy = false;
				if (option != null) {
					noCopy = option.getBackgroundCopyRate()==0;
				}
				// Copy mode 10 and the out-of-sync counts are updated only for the pairs being
				// restored, using the same rate rule as flash.
				for (PairLocal pair : pairsToRestore) {
					if (noCopy) {
						pair.removeCopyMode(10);
					} else {
						pair.addCopyMode(10);
					}
					pair.clearOutOfSyncCounts();
				}
				RMLog.log.debug(this, METHOD, "Adding or clearing background copy status message from session: " + noCopy);
				StateMgr sm = StateMgr.getStateMgr(sessionName);
				if(sm!=null){
					if (noCopy) {
						sm.removeStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
					} else {
						sm.addStatusMessage(new BackgroundCopyIsRunningMessage(sequenceName));
					}
				}
			}
		}

		RMLog.log.exit(this, METHOD);
		return resultPack.cmdExit(false);
	
	}

	/**
	 * INFO means success, and so does a failure whose key is in IGNORED_FLASH_ERRORS; for example
	 * "CMMVC5905E" gives false, and any other key gives true.
	 */
	protected boolean isFlashFailedResult(CommandResult result) {
	    if (result.getResultType() == CmdResult.INFO) {
	        //flash was successful
	        return false;
	    }
	    else if (SVCFCDriver.IGNORED_FLASH_ERRORS.contains(result.getMsgKey())) {
	        //flash had an error, but it is one that we want to be ignored
	        RMLog.log.info(this, "isFlashFailedResult", "Received a response that should be treated as a success: " + result.getMsgKey());
	        return false;
	    }
	    else {
	        return true;
	    }
	}

	private void updateAllPairsToSameValuesAfterCommand(String _state, CmdResult _lastResult, String _timestamp, boolean _isNew, boolean _isConsistent, boolean _isShadowing, boolean _direction) {
		// The update covers every in-group pair of the driver and clears the pending state.
		final boolean isInCG = true;
		final boolean forAllInCG = true;
		final String pendingState = "";
					
			Repository.pair.updatePairInfoByDriver(sessionName, driverName, _state, pendingState,
				_isNew, _timestamp, _isConsistent, _isShadowing, isInCG, _lastResult, forAllInCG, sequenceName, _direction);
	}
	
	/**
	 * Removes everything on the hardware in a fixed order: the restore group (stop, detach maps,
	 * delete) if present, then the sequence direction is set forward, the main group is stopped
	 * and waited for, its maps are deleted, the incremental flag is cleared, the pairs are stored,
	 * and the group is deleted. On success every pair gets IWNR2013I.
	 */
	@Override
	public CmdResult[] terminate(CmdFlags flags, String timeStamp) throws ControlException {
		
		RMLog.log.entry(this, "terminate(DriverLocal, CmdFlags)");

		Date cmdDate = RMUtil.parseFormattedDate(timeStamp);

		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

		ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

		if (flags == null) {
			flags = new CmdFlags();
		}
		
		// Taken before the steps run, so a failure message can still name the group after it was
		// removed.
		SVCFCConsistencyGroup cGroup = getConsistencyGroup();			
		try {
			// The restore group has to go first; queryConsistencyGroup() picks it instead of the
			// main group while the direction is reversed and its name is set.
			if(cGroupNameForRestore != null){
				//stop the restore cg, delete its pairs and then delete the restore cg
				stopConsistencyGroup(cGroupNameForRestore);
				deleteAllRestorePairs();
				deleteConsistencyGroup(cGroupNameForRestore);
				cGroupNameForRestore = null;
				areFCPairsReversed = false;
			}
			
			//set the sequence direction back to forward
			getStateMgr().getSequenceInfo(sequenceName).setSeqDirection(true);
			
			// After the direction reset, this stops the main group and waits until it is stopped
			// or the timeout passes.
			stopConsistencyGroup();
			deleteAllPairs();
			areFCPairsIncremental = false;
			// Pairs are stored as Defined (or Target Available with TERM_LEAVE_TGT_AVAIL) before
			// the group delete, so a failing delete leaves them already stored in that state.
			updatePairStatesAfterTerminate(flags, cmdDate);
			deleteConsistencyGroup();

		} catch (TimeoutException timeout) {
			// A timeout is caught first so that it gets its own IWNR2328E result.
			RMLog.log.exception(this, "terminate", timeout);
			return handleTimeoutException(resultPack, timeout);
		} catch (HWException hwe) {
			RMLog.log.exception(this, "terminate", hwe);
			return saveExceptionResults(resultPack, hwe);
		} catch (CommandFailedException cfe) {
			RMLog.log.exception(this, "terminate", cfe);
			return handleCommandFailedException(resultPack, cfe, cGroup, "terminate");
		}

		RMLog.log.exit(this, "terminate");
		
		resultPack.setAllMsgs("IWNR2013I");
		return resultPack.cmdExit(false);
	}

	/**
	 * Adds IWNR2328E naming the group, the session and the timeout in minutes. Pending states are
	 * not cleared here.
	 */
	private CmdResult[] handleTimeoutException(ResultPackage resultPack, TimeoutException timeout) {
		resultPack.setAdditionalMsg("IWNR2328E", new String[]{getHwConsistencyGroupName(), sessionName, timeout.getTimeoutInMinutes()});
		return resultPack.cmdExit(false);
	}

	/**
	 * Pending states are cleared. When the group is known, IWNH1404E (the result has no inserts)
	 * or IWNH1418E (it has inserts) names the command, the group and the hardware key, and the
	 * hardware result itself is then appended.
	 */
	private CmdResult[] handleCommandFailedException(ResultPackage resultPack, CommandFailedException ex,
			SVCFCConsistencyGroup cGroup, String command) {
		resultPack.clearAllPendingState();
		
		if (cGroup != null) {
			String cGroupName = cGroup.getConsistencyGroupName();
			if (ex.getCommandResult().getInserts().length == 0) {
				resultPack.setAdditionalMsg("IWNH1404E", new String[] {command, cGroupName, ex.getCommandResult().getMsgKey()});
			} else {
				resultPack.setAdditionalMsg("IWNH1418E", new String[] {command, cGroupName, ex.getCommandResult().getMsgKey()});
			}
		}

		resultPack.setAdditionalMsg(ex.getCommandResult());
		
		return resultPack.cmdExit();
	}
	
	/**
	 * Passing null lets queryConsistencyGroup() pick the group, which is the restore group while
	 * the sequence runs reversed.
	 */
	private void stopConsistencyGroup() throws HWException, CommandFailedException {
		// Stop CG
		stopConsistencyGroup(null);
	}
	
	/**
	 * Stops the named group, or the current one when the name is null, and waits until the
	 * hardware reports it stopped. A stopped group is left alone. A stopping group gets no second
	 * stop command but is still waited on. A group missing on the hardware is only logged.
	 */
	private void stopConsistencyGroup(String cGroupName) throws HWException, CommandFailedException {
		final String METHOD = "stopConsistencyGroup(String)";
		RMLog.log.entry(this, METHOD);
		
		SVCFCConsistencyGroup group;
		try {
			if (cGroupName == null) {
				group = queryConsistencyGroup();
			} else {
				group = queryConsistencyGroup(getConsistencyGroup(cGroupName));
			}
			
			if (group == null) {
				RMLog.log.exit(this, METHOD, "No group found.");
				return;
			}
			
			RMLog.log.trace(this, METHOD, group.getCGroupName() + " is in state " +  group.getGroupState());
					
			if (group.isStopped()) {
				RMLog.log.exit(this, METHOD, "Group is already stopped");
				return;
			}
	
			if (!group.isStopping()) {
				RMLog.log.trace(this, METHOD, group.getCGroupName() + " is in state: " +  group.getGroupState());
				// Group command 32769 asks the group to stop. The CMMVC5990E answer for an empty
				// group is accepted; any other failure throws.
				FCCGFlags stopFlags = new FCCGFlags(32769);
				CommandResult result = hwFCGroupCmd(stopFlags, group, null, "Stop CG");
				if (!result.isSuccessful()) {
					if (!CONSISTENCY_GROUP_EMPTY_CANT_STOP.equalsIgnoreCase(result.getMsgKey())) {
						throw new CommandFailedException("Failed to stop the consistency group", result);
					} else {
						//this is an empty consistency group so it doesn't need to be stopped
						RMLog.log.trace(this, METHOD, group.getCGroupName() + " is empty - doesn't need to stop.");
					}
				}
			}
				 
			//wait for the consistency group to actually be stopped
			waitForConsistencyGroupToStop(cGroupName);
		} catch (ConsistencyGroupNotFoundException cgnfe) {
			RMLog.log.error(this, METHOD, "ConsistencyGroupNotFound: " + cgnfe.getMessage());
		}

		RMLog.log.exit(this, METHOD);

	}
	
	/**
	 * Waits until the consistency group is stopped or a timeout occurs.
	 * 
	 * @param cGroupName the name of the consistency group to be stopped. If name is null, the group is gotten
	 * from the internal data of the class.
	 * @throws CommandFailedException if the query of the consistency group fails
	 * @throws TimeoutException if the consistency group doesn't stop in time
	 */
	private void waitForConsistencyGroupToStop(String cGroupName) throws CommandFailedException, TimeoutException{
		// Queries the group again after each 15-second sleep until it is stopped. The timeout is
		// checked before each sleep, so the default 10 minutes allows about 40 polls. A group that
		// disappears during the wait ends the wait without error.
		final String METHOD = "waitForConsistencyGroupToStop(String)";
		Log.entry(this, METHOD);
		SVCFCConsistencyGroup group;
		try {
			if (cGroupName == null) {
				group = queryConsistencyGroup();
			} else {
				group = queryConsistencyGroup(getConsistencyGroup(cGroupName));
			}
	
			// The timeout clock starts after the first query, so the time of that query is not
			// counted.
			Timeout timeout = new Timeout(getWaitTimeoutInMilliseconds());
			
			if (!group.isStopped()) {
				RMLog.log.trace(this, METHOD, 
					"Waiting at most " + timeout.getDuration() + " ms for the cg to reach the stopped state");
				while (!group.isStopped() ) {
					RMLog.log.trace(this, METHOD, group.getCGroupName() + " is in state: " +  group.getGroupState());
					if (timeout.hasTimedOut()){
						throw new TimeoutException("Timed out after waiting "+ timeout.getDuration() + " ms for "
							+ group.getCGroupName() + " to reach the stopped state", timeout.getDuration());
					}
					sleepWhileWaiting();
					if (cGroupName == null) {
						group = queryConsistencyGroup();
					} else {
						group = queryConsistencyGroup(getConsistencyGroup(cGroupName));
					}
				}
			}
		} catch (ConsistencyGroupNotFoundException cgnfe) {
				Log.error(this, METHOD, "ConsistencyGroupNotFound: " + cgnfe.getMessage());
		}
		
		Log.exit(this, METHOD);	
	}
	
	/**
	 * The null name selects the main group, and its stored name is cleared after the delete.
	 */
	private void deleteConsistencyGroup() throws HWException, CommandFailedException {
		deleteConsistencyGroup(null);
	}
	
	/**
	 * Deletes the group with command 101 and option 502. A CMMVC5753E answer means the group is
	 * already gone and is accepted; any other failure throws. Only the main group's stored name is
	 * cleared here; callers clear cGroupNameForRestore themselves.
	 */
	private void deleteConsistencyGroup(String cGroupName) throws HWException, CommandFailedException {
		final String METHOD = "deleteConsistencyGroup(String)";
		RMLog.log.entry(this, METHOD);
		
		SVCFCConsistencyGroup group;
		if (cGroupName == null) {
			group = getConsistencyGroup();
		} else {
			group = getConsistencyGroup(cGroupName);
		}
		
		//if cgname doesn't have an associated group, then group will be null
		if (group == null) {			
			// With no stored name there is no group object, so there is nothing to delete.
			RMLog.log.exit(this, METHOD, "No group to delete");  
			return;
		}

		FCCGFlags destroyFlags = new FCCGFlags(101, new int[]{502});
		CommandResult result = hwFCGroupCmd(destroyFlags, group, null, "Force Delete Consistency Group");	
		if (!result.isSuccessful()) {
			if (!OBJECT_DOES_NOT_EXIT.equalsIgnoreCase(result.getMsgKey())) {
				throw new CommandFailedException("Failed to delete the consistency group", result);
			} else {
				RMLog.log.trace(this, METHOD, "Consistency Group is already deleted");
			}
		} 
		if (cGroupName == null) {
			clearConsistencyGroup();
		}
		
		RMLog.log.exit(this, METHOD); 
	}
	
	
	/**
	 * Stores a null hardware group name for the driver. A database error is logged, and the
	 * handler is always closed, with any close error swallowed.
	 */
	private void clearConsistencyGroup() {
		RMLog.log.entry(this, "clearConsistencyGroup");
		
        SessionDBCmdHandler db = new SessionDBCmdHandler();
        try {
            Repository.driver.updateDriverHWCGName(driverName, sessionName, null, sequenceName, db);
        } catch (CSMDBException dbe) {
            RMLog.log.exception(this, "clearConsistencyGroup", dbe);
        } finally {
            try {
                db.close();
            } catch (Throwable t) {
            }
        }
        
		RMLog.log.exit(this, "clearConsistencyGroup");
	}

	/**
	 * When the group query succeeds, the maps are detached group-wide in one command. When the
	 * group is missing on the hardware, each of the driver's pairs is stopped and deleted by map
	 * instead.
	 */
	private void deleteAllPairs() throws HWException, CommandFailedException{
		RMLog.log.entry(this, "deleteAllPairs");

		try {
			queryConsistencyGroup();
			//if the hard query succeeds then delete all the pairs in the cg
			deleteAllPairsInGroup();
		} catch (ConsistencyGroupNotFoundException cgnfe) {
			deleteAllPairsIndividually();
		}
		
		RMLog.log.exit(this, "deleteAllPairs");
	}

	/**
	 * Same choice for the restore group: detach all its maps at once, or, when the group is
	 * missing, stop and delete the reversed maps one by one.
	 */
	private void deleteAllRestorePairs() throws HWException, CommandFailedException{
		RMLog.log.entry(this, "deleteAllRestorePairs");
		try{
			queryConsistencyGroup(getConsistencyGroup(cGroupNameForRestore));
			deleteAllPairsInGroup(cGroupNameForRestore);
		}catch (ConsistencyGroupNotFoundException cgnfe){
			deleteAllRestorePairsIndividually();
			RMLog.log.error(this, "deleteAllRestorePairs", "CG not found!");
		}
		RMLog.log.exit(this, "deleteAllRestorePairs");
	}
	
	/**
	 * Every pair of the driver is stopped, waited for, and then deleted with the force option 503.
	 */
	private void deleteAllPairsIndividually() throws HWException, CommandFailedException{
		RMLog.log.entry(this, "deleteAllPairsIndividually");

		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, 
			sessionName, sequenceName);
		stopPairs(pairs);
		forceDeletePairs(pairs);
		
		RMLog.log.exit(this, "deleteAllPairsIndividually");
	}

	/**
	 * Only reversed pairs are handled, through swapped copies, so the commands address the
	 * target-to-source maps.
	 */
	private void deleteAllRestorePairsIndividually() throws HWException, CommandFailedException{
		RMLog.log.entry(this, "deleteAllRestorePairsIndividually");

		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, 
			sessionName, sequenceName);

		Collection<PairLocal> restoredPairs = getRestoredPairs(pairs);
		if(restoredPairs.size() != 0){
			stopPairs(restoredPairs);
			forceDeletePairs(restoredPairs);
		}
		
		RMLog.log.exit(this, "deleteAllRestorePairsIndividually");
	}

	/**
	 * Builds copies of the reversed pairs with source and target swapped.
	 */
	private Collection<PairLocal> getRestoredPairs(Collection<PairLocal> pairs){
		Collection<PairLocal> restoredPairs = new ArrayList<PairLocal>();

		for(PairLocal pair : pairs){
			// Pairs with forward direction are left out. For example, of three pairs with one
			// reversed, the result holds one copy whose source is the original target.
			if(!pair.getDirection()){
				PairLocal newPair = new PairLocal(
					pair.getCopysetID(),
					pair.getTargetID(),
					pair.getSourceID(),
					pair.getState(),
					pair.getDriverID(),
					pair.getPendingState(),
					pair.getSessionName(),
					pair.getSequenceName(),
					pair.getIsNew(),
					pair.getTimestamp(),
					pair.getIsShadowing(),
					pair.getIsConsistent(),
					pair.getLastResult(),
					pair.getPendingReasonCode(),
					pair.getIsInHWConsistencyGroup(),
					pair.getDirection(),
					pair.getTargetNickname(),
					pair.getSourceNickname()
				);
				restoredPairs.add(newPair);
			}
		}
		
		return restoredPairs;
	}

	private void deleteAllPairsInGroup() throws HWException, CommandFailedException{
		deleteAllPairsInGroup(null);
	}

	
	/**
	 * Command 2 with option 503 detaches every map in the group at once; any failure throws
	 * CommandFailedException.
	 */
	private void deleteAllPairsInGroup(String cGroupName) throws HWException, CommandFailedException{
		RMLog.log.exit(this, "deleteAllPairsInGroup(String)");
		SVCFCConsistencyGroup group;
		if (cGroupName == null) {
			group = getConsistencyGroup();
		} else {
			group = getConsistencyGroup(cGroupName);
		}
		FCCGFlags detachPairsFlags = new FCCGFlags(2, 
			new int[]{503});
		CommandResult result = hwFCGroupCmd(detachPairsFlags, group, null, "Detach All Pairs");
		if (!result.isSuccessful()) {
			throw new CommandFailedException("Failed to detach all pairs", result);
		} 
		
		RMLog.log.exit(this, "deleteAllPairsInGroup(String)");
	}
	
	private void stopPairs(Collection<PairLocal> pairs) throws HWException, CommandFailedException {
		RMLog.log.entry(this, "stopPairs");
		//Check systems are ok to stop before issuing
		RelationshipResult result = hwQueryFCPairs(pairs, false);
		// The first query only checks that the pairs can be queried; areAllPairsStopped and
		// getPairsNotStopped each query again.
		if (!result.isSuccessful()) {
			throw new CommandFailedException("Failed query for pairs", result);
		}
		
		if (!areAllPairsStopped(pairs)) {
			// Stops only the maps still running, then waits even if none needed stopping.
			stopPairsNotStopped(pairs);
		}
		
		waitForAllPairsToStop(pairs);
		
		RMLog.log.exit(this, "stopPairs");
	}
	
	/**
	 * Issues a command to the hardware to stop all pairs that aren't already in the
	 * stopped state according to the current state in the hardware.  Use this to avoid
	 * trying to stop pairs that are already stopped.
	 */
	private void stopPairsNotStopped(Collection<PairLocal> pairs) throws HWException, CommandFailedException {
		RMLog.log.entry(this, "stopPairsNotStopped");
		
		// Command 32769 with option 503 goes only to maps the hardware reports as not stopped, and
		// any failure throws.
		Collection<PairLocal> pairsNotStopped = getPairsNotStopped(pairs);
		if (! pairsNotStopped.isEmpty()) {
			FCFlags stopFlags = new FCFlags(32769, new int[] {503});
			CommandResult result = hwFCCmd(stopFlags, pairsNotStopped, "Stop Pairs");
			if (!result.isSuccessful()) {
				throw new CommandFailedException("Failed to stop pairs", result);
			}
		}
		
		RMLog.log.exit(this, "stopPairsNotStopped");
	}	
	
	/**
	 * Query the hardware to get pair states and return pairs that are not stopped.
	 * 
	 * @param pairs - all pairs to check current state
	 * @return a Collection of the pairs that are not stopped in the hardware, may be empty.
	 * @throws HWException
	 * @throws CommandFailedException
	 */
	private Collection<PairLocal> getPairsNotStopped(Collection<PairLocal> pairs)
			throws HWException, CommandFailedException {
		RMLog.log.entry(this, "getPairsNotStopped");
		
		RelationshipResult result = hwQueryFCPairs(pairs, false);
		if (!result.isSuccessful()) {
			throw new CommandFailedException("Failed to query pairs", result);
		}
		
		ArrayList<PairLocal> pairsNotStopped = new ArrayList<PairLocal>(pairs.size());
		Iterator<PairLocal> pairsIterator = pairs.iterator();
		// Relationships are paired with pairs by iteration order. A non-PIT relationship still
		// moves the pair iterator on, keeping later positions aligned.
		for (Relationship rel : result.getTheRelationships()) {
			PairLocal pair = pairsIterator.next();
			if (rel instanceof SVCPITRelationship) {
				SVCPITRelationship pitRel = (SVCPITRelationship) rel;
				if (!pitRel.isStopped()) {
					pairsNotStopped.add(pair);
				}
			}
		}
		
		RMLog.log.exit(this, "getPairsNotStopped", "Found " + pairsNotStopped.size() + " pairs not stopped");
		return pairsNotStopped;
	}

	
	/**
	 * Waits until all pairs have reached the stopped state or a timeout occurs.
	 * 
	 * @param pairs
	 * @throws HWException
	 * @throws CommandFailedException
	 */
	private void waitForAllPairsToStop(Collection<PairLocal> pairs) 
			throws HWException, CommandFailedException {
		RMLog.log.entry(this, "waitForAllPairsToStop");
		
		// Checks first and times out only after a failed check, so pairs already stopped return
		// without any sleep.
		Timeout timeout = new Timeout(getWaitTimeoutInMilliseconds());
		RMLog.log.trace(this, "waitForAllPairsToStop", 
			"Waiting at most " + timeout.getDuration() + " ms for all pairs to reach the stopped state");
		while (! areAllPairsStopped(pairs)) {
			if (timeout.hasTimedOut()) {
					throw new TimeoutException("Timed out after waiting "+ timeout.getDuration() + " ms for all pairs to reach the stopped state", timeout.getDuration());
			}
			sleepWhileWaiting();
		}
		
		RMLog.log.exit(this, "waitForAllPairsToStop");
	}
	
	private void forceDeletePairs(Collection<PairLocal> pairs) 
			throws HWException, CommandFailedException {
		RMLog.log.entry(this, "forceDeletePairs");
		
		// Command 2 with option 503 deletes the given maps in one call; any failure throws.
		FCFlags deleteFlags = new FCFlags(2, new int[] {503});
		CommandResult result = hwFCCmd(deleteFlags, pairs, "Force Delete Pairs");
		if (!result.isSuccessful()) {
			throw new CommandFailedException("Failed to force delete pairs", result);
		}
		
		RMLog.log.exit(this, "forceDeletePairs");
	}
	
	private void sleepWhileWaiting() {
		// Sleeps 15 seconds. An interruption ends the sleep early and the thread's interrupt
		// status is set again.
		long sleeptime = 1000*15; //let's sleep for 15 seconds
		
		try {
			Thread.sleep(sleeptime);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
		}
	}
	
	private boolean areAllPairsStopped(Collection<PairLocal> pairs) throws HWException, CommandFailedException {
		RMLog.log.entry(this, "areAllPAirsStopped");
		
		// Only PIT relationships are counted; an empty answer gives true.
		RelationshipResult result = hwQueryFCPairs(pairs, false);
		if (!result.isSuccessful()) {
			throw new CommandFailedException("Failed to query pairs", result);
		}
		boolean allAreStopped = true;
		for (Relationship rel : result.getTheRelationships()) {
			if (rel instanceof SVCPITRelationship) {
				SVCPITRelationship pitRel = (SVCPITRelationship) rel;
				allAreStopped &= pitRel.isStopped();
			}
		}
		
		RMLog.log.exit(this, "areAllPairsStopped", "? = " + allAreStopped);
		
		return allAreStopped;
	}
	
	/**
	 * Writes every pair of the driver as new, out of the group, not shadowing and not consistent,
	 * with an empty timestamp and IWNR2024I. The state is Defined, or Target Available when
	 * TERM_LEAVE_TGT_AVAIL is set.
	 */
	private void updatePairStatesAfterTerminate(CmdFlags flags, Date cmdDate) {
		RMLog.log.entry(this, "updatePairStatesAfterTerminate");
		
		String state = "Defined";
		if (flags != null) {
			if (flags.isOptionSet(SVCFCTerminateCmdOptions.TERM_LEAVE_TGT_AVAIL)) {
				state = "Target Available";
			}
		}
		
		Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
		ArrayList<PairExtended> pairsExtended = new ArrayList<PairExtended>();
		
		for (PairLocal pair : pairs) {
			PairExtended pEx = new PairExtended(pair);
			pEx.setNewState(state);
			pEx.setNewTimestamp("");
			pEx.setNewIsShadowing(false);
			pEx.setNewMsgID("IWNR2024I", cmdDate);
			pEx.setNewIsConsistent(false);
			pEx.setNewIsInHWConsistencyGroup(false);
			pEx.setNewIsNew(true);
			pairsExtended.add(pEx);
		}
		
		updatePairsInDB(pairsExtended);
				
		RMLog.log.exit(this, "updatePairStatesAfterTerminate");
    }
	
	/**
     * Obtains the value of the {@link #STOP_CG_TIMEOUT_IN_MIN_KEY} property and converts it to milliseconds.
     * 
     * @return The number of milliseconds to wait for all pairs in a session to stop reflecting the stopped state.
     */
    private long getWaitTimeoutInMilliseconds() {
        // Values below the minimum are raised to it. For example, a configured 3 becomes 5
        // minutes, or 300000 ms, and the default 10 gives 600000 ms.
        int timeoutInMinutes = CSMConfiguration.forceGet(STOP_CG_TIMEOUT_IN_MIN_KEY, DEFAULT_STOP_CG_TIMEOUT_IN_MIN);
        if (timeoutInMinutes < MIN_STOP_CG_TIMEOUT_IN_MIN) {
        	RMLog.log.warning(this, "terminate", "The specified value ("+timeoutInMinutes+
				") to wait for the cg to stop is below the minimum defined level of "+MIN_STOP_CG_TIMEOUT_IN_MIN+
				".  Using minimum value.");
            timeoutInMinutes = MIN_STOP_CG_TIMEOUT_IN_MIN;
        }
        // The long literal makes the multiplication run in long arithmetic.
        long timeout = timeoutInMinutes * 60000L;
        return timeout;
    }
	
	
	/**
	 * No additional logic is required to determine if the driver has already been started.
	 * The FC code needs to handle that already.
	 */
	@Override
	public boolean checkIfAlreadyStarted() {
		return false;
	}
	
    /**
     * Returns true when the sequence named by the option parameter has no inconsistent pairs.
     * Otherwise it terminates this driver if any of its pairs are Prepared or Preparing (errors
     * only logged), stores IWNR2033E on every given pair, copies those results into allResults,
     * and returns false.
     */
    protected boolean checkSeqForConsistency(CmdFlags flags, Collection<PairLocal> pairs,
            ArrayList<CmdResult> allResults) {
        String checkSeqXConsistency_seqName = flags.getOptionParameter(ContinuousCmdOption.CHECK_SEQ_X_CONSISTENCY_FIRST);
        
        int numInconsistent = Repository.pair.findNumPairsInSequenceByConsistency(sessionName, 
                checkSeqXConsistency_seqName, false);
        if (numInconsistent > 0) {
            
            RMLog.log.trace(this, "checkSeqForConsistency", "there are inconsistent pairs so do not do the automatic flash");
            
            if ( (Repository.pair.findNumPairsInDriverByState(sessionName, driverName, sequenceName, "Prepared", true) > 0) 
            		|| (Repository.pair.findNumPairsInDriverByState(sessionName, driverName, sequenceName, "Preparing", true) > 0) ) {
        		RMLog.log.trace(this, "checkSeqForConsistency", "seq is not consistent and there are prepared pairs...issue terminate");
            	try {
            		// The terminate uses the caller's flags and the current time, so
            		// TERM_LEAVE_TGT_AVAIL in those flags would also apply here.
            		terminate(flags, RMUtil.getFormattedDate(new Date()));
            	} catch (Exception e) {
            		RMLog.log.exception(this, "exception terminating fc pairs", e); 
            	}
            }
            ArrayList<PairExtended> allPairs = new ArrayList<PairExtended>(pairs.size());
            for (PairLocal pair : pairs) {
                PairExtended tempPair = new PairExtended(pair);
                CmdResult tempPairResult = new CmdResult("IWNR2033E",
                		new String[] {tempPair.getSourceID(), tempPair.getTargetID(), sequenceName, sessionName, checkSeqXConsistency_seqName});
                tempPair.setLastResult(tempPairResult);
                allPairs.add(tempPair);
                allResults.add(tempPairResult);
            }
            updatePairsInDB(allPairs);
            return false;
        }
        
        return true;
    }

	/**
	 * IDs come out in the collection's iteration order, one for each pair, duplicates included.
	 */
	private String[] getCopySetIDsFromPairs(Collection<PairLocal> pairs) {
		
		String [] copysetIDs = new String [pairs.size()];
		
		PairLocal [] pArray = new PairLocal[pairs.size()];
		pArray = pairs.toArray(pArray);
		for (int i = 0; i < pArray.length; i++) {
			copysetIDs[i] = pArray[i].getCopysetID();
		}
		
		return copysetIDs;
	}

	/**
	 * Queries the restore group when the sequence runs reversed and a restore group exists, and
	 * the main group otherwise. A missing name or the IWNH1400E answer throws
	 * ConsistencyGroupNotFoundException; any other failed query throws CommandFailedException.
	 */
	public SVCFCConsistencyGroup queryConsistencyGroup() throws ConsistencyGroupNotFoundException, CommandFailedException {
		final SVCFCConsistencyGroup cg;
		boolean sequenceDirection = getStateMgr().getSequenceInfo(sequenceName).getSeqDirection();
		if (!sequenceDirection && cGroupNameForRestore != null){
			cg = getConsistencyGroup(cGroupNameForRestore);
		}else{
			cg = getConsistencyGroup();		
		}
		if (cg == null) {
			throw new ConsistencyGroupNotFoundException("No consistency group name was found to query for");
		} else {
			RMLog.log.trace(this, "queryConsistencyGroup", "querying CG " + cg.getCGroupName());
			QueryConsistencyGroupResult qcgResult = hwQueryGroup(cg);
			if (qcgResult.isSuccessful()) {
				return (SVCFCConsistencyGroup) qcgResult.getTheConsistencyGroup();
			} else if ("IWNH1400E".equals(qcgResult.getMsgKey())) {
				throw new ConsistencyGroupNotFoundException("FC consistency group " + cg.getCGroupName() + 
					" was not found on the hardware");
			} else {
				throw new CommandFailedException("Consistency group query failed.", qcgResult);
			}
		}
	}
	
	/**
	 * Same query rules as above, but for a group the caller has already chosen.
	 */
	private SVCFCConsistencyGroup queryConsistencyGroup(SVCFCConsistencyGroup cg) throws ConsistencyGroupNotFoundException, CommandFailedException {
		if (cg == null) {
			throw new ConsistencyGroupNotFoundException("No consistency group name was found to query for");
		} else {
			QueryConsistencyGroupResult qcgResult = hwQueryGroup(cg);
			if (qcgResult.isSuccessful()) {
				return (SVCFCConsistencyGroup) qcgResult.getTheConsistencyGroup();
			} else if ("IWNH1400E".equals(qcgResult.getMsgKey())) {
				throw new ConsistencyGroupNotFoundException("FC consistency group " + cg.getCGroupName() + 
					" was not found on the hardware");
			} else {
				throw new CommandFailedException("Consistency group query failed.", qcgResult);
			}
		}
	}

	/**
	 * Builds the group object from a name and assigns the source system; a null name gives null.
	 */
	private SVCFCConsistencyGroup getConsistencyGroup(String cGroupName) {     
		SVCFCConsistencyGroup cGroup;
		if (cGroupName != null) {
			cGroup = SVCFCConsistencyGroup.parseConsistencyGroup(cGroupName);
			cGroup.setSystemName( getSourceSystemName() );
		} else {
			return null;
		}
		return cGroup;
	}

	
	/**
	 * Parses the stored group name. A missing name or a parse error gives null. A group whose name
	 * parses as UNKNOWN is queried on the hardware, and a successful query replaces it and stores
	 * the group name returned; a failed query leaves the UNKNOWN group as the result.
	 */
	public SVCFCConsistencyGroup getConsistencyGroup() {
		String consistencyGroupString = getHwConsistencyGroupName();
		if (consistencyGroupString == null) {
			return null;
		}
        SVCFCConsistencyGroup theGroup = null;
        try {
        	theGroup = SVCFCConsistencyGroup.parseConsistencyGroup(consistencyGroupString);
        	theGroup.setSystemName(getSourceSystemName());
        } catch (Throwable t) {
        	RMLog.log.exception(this, "getConsistencyGroup() - Unexpected error encountered attempting to parse SVCFCCG from " +
            		consistencyGroupString, t);
        	return null;
        }

        if ("UNKNOWN".equalsIgnoreCase(theGroup.getConsistencyGroupName())) {
			RMLog.log.info(this, "getConsistencyGroup()", "Consistency group information needs to be updated...");
			try {
				//try and update the cg before returning it, in this case that would be to update
				//with information from an hw query
				QueryConsistencyGroupResult queryResult = hwQueryGroup(theGroup);
				if (queryResult.getResultType() == CmdResult.INFO) {
					theGroup = (SVCFCConsistencyGroup) queryResult.getTheConsistencyGroup();
					
					//persist the values updated by the query into the database
					SessionDBCmdHandler dbh = new SessionDBCmdHandler();
					try {
						Repository.driver.updateDriverHWCGName(driverName, sessionName, 
								theGroup.getCGroupName(), sequenceName, dbh);

					} catch (CSMDBException e1) {
						RMLog.log.exception(this, "getConsistencyGroup(): exception modifying driver cgname", e1);
					} finally {
						try {
							dbh.close();
						} catch (CSMDBException e) {
							RMLog.log.exception(this, "getConsistencyGroup(): exception closing connection", e);
						}
					}
				} else {
					RMLog.log.error(this, "getConsistencyGroup()", "Query for consistency group information failed - will not be updated");
				}
			} catch (Throwable t) {
				RMLog.log.exception(this, "getConsistencyGroup() - Unexpected error querying for updated cg info", t);
			}
		} else {
			RMLog.log.info(this, "getConsistencyGroup()", "Consistency group information is up to date");
		}
		
		return theGroup;
	}
	
	/**
	 * FC Driver Internal Control class
	 * 
	 * Used to maintain a state for the driver to control
	 * the things to be done to terminate, stop and flash
	 * the consistency groups 
	 */
	private class SVCFCDriverInternalControl {
		/**
		 * pairsToFlash says the group has maps ready for prepare or flash. terminateCG and stopCG
		 * ask start and flash to terminate or stop the existing group first.
		 */
		boolean pairsToFlash;
		boolean terminateCG;
		boolean stopCG;
		
		SVCFCDriverInternalControl() {
			pairsToFlash = false;
			// Terminating by default means an existing group is rebuilt unless
			// determineStartFlashOperation decides otherwise.
			terminateCG = true;
			stopCG = false;
		}	
	}
	
	/**
	 * Driver specific exception - used internally by the Driver to hand the results
	 * of a failed start or flash determination back to the caller
	 */
	 private class SVCStartFlashException extends Exception {
	
		private static final long serialVersionUID = 4444L;
		
		/**
		 * Holds the ready-made results that start or flash return unchanged.
		 */
		CmdResult result[] = null;

		SVCStartFlashException(CmdResult r[]) {
			result = r;
		}		
		public CmdResult [] getResult() {
			return result;
		}
	}
	
	/**
	 * Carries an unsuccessful flash copy group result
	 * returned by the hardware layer
	 */
	class SVCFlashCopyGroupResultException extends Exception {
		
		private static final long serialVersionUID = 13244321L;
		
		/**
		 * Holds the failed create result so the caller can report it through handleBadReturnCode.
		 */
		private SVCFlashCopyGroupResult result = null;
		
		SVCFlashCopyGroupResultException(SVCFlashCopyGroupResult res) {
			result = res;
		}
		SVCFlashCopyGroupResult getResult() {
			return result;
		}
	}
	
	/**
	 * Decides how an incremental start or flash reuses the existing group. A failed query throws
	 * with the hardware result. A group not found keeps the default, terminate. New pairs while
	 * copying are refused with IWNR2115E unless START_FORCE_FLASH is set. Otherwise the existing
	 * group is flashed, and first stopped when it is copying.
	 */
	private SVCFCDriverInternalControl determineStartFlashOperation(CmdFlags flags) 
		throws SVCStartFlashException {
		final String METHOD = "determineStartFlashOperation";
		
		SVCFCDriverInternalControl ic = new SVCFCDriverInternalControl();
		
		
		SVCFCConsistencyGroup cGroup = null;
		try {
			cGroup = queryConsistencyGroup();
		} catch (CommandFailedException cfe) {
			Log.exception(this, METHOD, cfe);
			throw new SVCStartFlashException(new CmdResult[] { cfe.getCommandResult() });
		} catch (ConsistencyGroupNotFoundException cgnfe) {
			Log.exception(this, METHOD, cgnfe);
			//Ignore -- there is no consistency group - need to create a new one
		}

		// New pairs are those of the driver not yet flagged as in the group.
		int numNewPairs = Repository.pair.findNumPairsInDriverNotInCG(sessionName, driverName, sequenceName);
		if (numNewPairs > 0 && cGroup != null && cGroup.isCopying() && !flags.isOptionSet(SVCFCStartCmdOptions.START_FORCE_FLASH)) {
			/*
			 * Inform the user that the sesssion is currently copying.
			 */
			RMLog.log.error(this, "start", "do not allow another incremental flash if CG is currently copying");
			throw new SVCStartFlashException(new CmdResult[] {new CmdResult("IWNR2115E", new String[] {sessionName})});	
		}
		
		// New pairs in a group whose state code is 11 are flashed without terminate or stop. For
		// example, with no new pairs and a copying group, the next branch stops and then flashes
		// it.
		if (numNewPairs > 0 && cGroup != null && cGroup.getGroupState() == 11) {
			ic.pairsToFlash = true;
			ic.terminateCG = false;
		} else if (cGroup != null && cGroup.isCopying()) {
			// stop the copying cg before flashing
			ic.pairsToFlash = true;
			ic.terminateCG = false;
			ic.stopCG = true;
		} else if (cGroup != null && !cGroup.isCopying()) {
			// flash the existing cg if nothing is copying
			ic.pairsToFlash = true;
			ic.terminateCG = false;
		}

		return (ic);
	}

	private String createSVCFCConsistencyGroup()
		throws HWException, SVCFlashCopyGroupResultException {
		
		// Create the cg on the source system

		SVCFCConsistencyGroup cGroup = new SVCFCConsistencyGroup(sourceSystemName, null, null);

		String newcgName = null;
		// A session name of up to 15 characters becomes the group name; a longer one leaves the
		// name null.
		if (sessionName.length() <= 15) {
			newcgName = sessionName;
		}

		cGroup.setCgNameForCreate(newcgName);

		FCCGFlags cgFlags = new FCCGFlags(100);
		SVCFlashCopyGroupResult createSetResult = null;
		// Group command 100 creates the group; a non-INFO result is thrown to the caller as
		// SVCFlashCopyGroupResultException.
		createSetResult = (SVCFlashCopyGroupResult) hwFCGroupCmd(cgFlags, cGroup, null,
				"Create_CG");

		if (createSetResult.getResultType() != CmdResult.INFO) {
			throw new SVCFlashCopyGroupResultException(createSetResult);			
		}

		String conGroupName = createSetResult.getConsistencyGroup()
			.getCGroupName();

		// persist the new conGroupName so that the system knows the
		// default cg has been created
		SessionDBCmdHandler dbh = null;
		// The new name is stored for the driver. A database error is only logged, and the name is
		// still returned.
		try {
			dbh = new SessionDBCmdHandler();

			Repository.driver.updateDriverHWCGName(driverName, sessionName, conGroupName,
					sequenceName, dbh);
		} catch (CSMDBException e1) {
			RMLog.log.exception(this, "start: exception updating cgName", e1);
		} finally {
			if (dbh != null) {
				try {
					dbh.close();
				} catch (CSMDBException e) {
					RMLog.log.exception(this, "start: exception closing connection", e);
				}
			}
		}
		return conGroupName;
	}
	
	private String createSVCFCConsistencyGroupForRestore()
		throws HWException, SVCFlashCopyGroupResultException {
		// Create the restore cg on the source system

		SVCFCConsistencyGroup cGroup = new SVCFCConsistencyGroup(sourceSystemName, null, null);
		
		// The restore group is always created with a null name, and its returned name is kept only
		// in cGroupNameForRestore, not stored in the database.
		String newcgName = null;

		cGroup.setCgNameForCreate(newcgName);

		FCCGFlags cgFlags = new FCCGFlags(100);
		SVCFlashCopyGroupResult createSetResult = null;
		createSetResult = (SVCFlashCopyGroupResult) hwFCGroupCmd(cgFlags, cGroup, null,
				"Create_CG");

		if (createSetResult.getResultType() != CmdResult.INFO) {
			throw new SVCFlashCopyGroupResultException(createSetResult);			
		}

		String conGroupName = createSetResult.getConsistencyGroup().getCGroupName();

		return conGroupName;
	}
		
	/**
     * Look for the user defined grain size and apply it before issuing a create pair
     */
    private void setUserDefinedGrainSize(FCFlags fcFlags, String methodName) {
        String userDefinedGrainSize = "com.server.svc.fc.grain_size." + sessionName; 
        // A session-specific property overrides the grain size; its default is the flags' own
        // value. When that gives 0, the grain size for all sessions, default 0, is used instead.
        int sessionGrainSize = CSMConfiguration.get(userDefinedGrainSize, fcFlags.getGrainSize());
        if (sessionGrainSize != 0) {
            fcFlags.setGrainSize(sessionGrainSize);
            Log.trace(this, methodName, "User defined grain size found in properties file: " + fcFlags.getGrainSize());
        } else {
        	fcFlags.setGrainSize(CSMConfiguration.get("com.server.svc.fc.grain_size", 0));
        	Log.trace(this, methodName, "User defined grain size for all sessions found in properties file: " + fcFlags.getGrainSize());
        }
    }
    
    /**
     * Look for the user defined clean rate and apply it before issuing a create pair
     */
    
    private void setUserDefinedCleanRate(FCFlags fcFlags, String methodName, ResultPackage resultPack) {
        String userDefinedCleanRate= "com.server.svc.fc.cleanrate." + sessionName; 
        // -1 stands for an unset property, both per session and for all sessions.
        int sessionCleanRate = CSMConfiguration.get(userDefinedCleanRate, -1);
        int allSessionsCleanRate = CSMConfiguration.get("com.server.svc.fc.cleanrate", -1);
        
        /*
         * Perform a validation check here - valid clean rates can vary with code level; if the clean rate
         * is greater than 150, provide the same message as we provide for the BG Copy Rate.
         */
        if (sessionCleanRate > 150) {
            // A value above 150 adds IWNR1285E but is still applied below. For example, a session
            // value of 200 is reported and then sent to the hardware.
            resultPack.setAdditionalMsg("IWNR1285E", 
                    new String[] {Integer.toString(sessionCleanRate), sessionName});
            Log.trace(this, methodName, "User defined clean rate of " + 
                    fcFlags.getCleanRate() + "is invalid. Depending on the " 
                    + "hardware level, valid ranges are 0-100 or 0-150.");
        }
        
        if (allSessionsCleanRate > 150) {
            resultPack.setAdditionalMsg("IWNR1285E", 
                    new String[] {Integer.toString(allSessionsCleanRate), sessionName});
            Log.trace(this, methodName, "User defined clean rate of " + 
                    fcFlags.getCleanRate() + "is invalid. Depending on the " 
                    + "hardware level, valid ranges are 0-100 or 0-150.");
        }
        
        // A session value wins. Otherwise the all-sessions value is set, even when it is -1.
        if (sessionCleanRate != -1) {
            fcFlags.setCleanRate(sessionCleanRate);
            Log.trace(this, methodName, "User defined clean rate found in properties file: " + fcFlags.getCleanRate());
        } else {
            fcFlags.setCleanRate(allSessionsCleanRate);
            if (allSessionsCleanRate != -1) {
            	Log.trace(this, methodName, "User defined clean rate for all sessions found in properties file: " + fcFlags.getCleanRate());
            }
        }
    }    
    
    /**
     * Sends one create command for all the listed maps. Full success sets pairsToFlash and, for
     * forward maps, flags every pair of the driver as in the group and updates copy mode 10. On
     * partial failure each failed pair gets a message, each successful forward pair is flagged as
     * in the group, and pairsToFlash is cleared. When no per-pair results come back, pairsToFlash
     * keeps its earlier value.
     */
    private void issueCreatePairsHwCommand(ArrayList<SVCVolumeIdentification> sourceList, 
    									   ArrayList<SVCVolumeIdentification> targetList,
    									   Hashtable<String, PairLocal> sourceIDMapToPairLocal,
    									   boolean isRestoreCmd,
    									   FCFlags fcFlagsCreate,
    									   SVCFCDriverInternalControl ic,
    									   ResultPackage resultPack, 
    									   String methodName)
    throws HWException {

        CommandResult hwResult = null;
        SVCVolumeIdentification sourceSVCs[] = new SVCVolumeIdentification[sourceList.size()];
        sourceSVCs = sourceList.toArray(sourceSVCs);
        SVCVolumeIdentification targetSVCs[] = new SVCVolumeIdentification[targetList.size()];
        targetSVCs = targetList.toArray(targetSVCs);

        RMLog.log.trace(this, methodName, "issuing create for pairs: " + sourceList.size() + " pairs");
        // Source and target arrays are parallel, so entry i of each forms one map.
        hwResult = hwFCCmd(fcFlagsCreate, sourceSVCs, targetSVCs, "CreatePairs");
        RMLog.log.trace(this, methodName, "    added pairs hwResult: " + hwResult.toString());

        if (hwResult.getResultType() == CmdResult.INFO) {
            RMLog.log.trace(this, methodName,
                    " all pairs were successfully created and added to the cg");
            ic.pairsToFlash = true;
            // Restore maps leave the stored in-group flags alone, since the pairs already belong
            // to the forward group.
            if (!isRestoreCmd) {
            	Repository.pair.setAllPairsIsInCG(sessionName, driverName, sequenceName);
	            Collection<PairLocal> pairsToUpdate = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
	            boolean noCopy = fcFlagsCreate.getBackgroundCopyRate()==0;
	            for (PairLocal pair : pairsToUpdate) {
	                if (noCopy) {
	                    pair.removeCopyMode(10);
	                } else {
	                    pair.addCopyMode(10);
	                }
	            }
            }
        } else {
            if (hwResult.getTheResults() != null) {
                boolean anyPairsFailedCreation = false;
                boolean maxValueExceeded = false;

                int resultLength = hwResult.getTheResults().length;
                RMLog.log.trace(this, methodName, 
                		" # of results for pairs = " + resultLength);

                CommandResult theResults[] = hwResult.getTheResults();
                for (int i = 0; i < resultLength; i++) {
                	
                    RMLog.log.trace(this, methodName, "Results for create pairs: " +
                    		theResults[i].getStorageIdentifier().toString() + theResults[i].getMsgKey());
                    RMLog.log.trace(this, methodName, 
                    		"    create pairs inserts: ", theResults[i].getInserts());                    

                    // Results are matched through the source identifier string. For forward maps
                    // that is the pair's source, and for restore maps it is the pair's target.
                    PairLocal pair = sourceIDMapToPairLocal.get(theResults[i].getStorageIdentifier()
                        .toString());
                    if (pair != null) {
                        if (theResults[i].getResultType() != CmdResult.INFO) {
                            anyPairsFailedCreation = true;
                            
                            // for IWNH1350E/IWNH1351E report the first insert
                            if (theResults[i].getMsgKey().equals("IWNH1350E") ||
                                theResults[i].getMsgKey().equals("IWNH1351E") ) {
                            	// For IWNH1350E and IWNH1351E the first insert is reported with
                            	// IWNR2108E.
                            	resultPack.setMessage(pair, "IWNR2108E", new String[] {theResults[i].getInserts()[0], sequenceName});
                            } else {
                            	if (theResults[i].getCommandReturnCode() > 0) {
                            		// Return code 36868, or key CMMVC5703E when the code is not
                            		// positive, marks a value as too large; no per-pair message is
                            		// added for it.
                            		if (theResults[i].getCommandReturnCode() == 36868) {
                            			maxValueExceeded = true;
                            		} else {
                            			resultPack.setMessage(pair, "IWNR2108E", new String[] {Integer.toHexString(theResults[i].getCommandReturnCode()), sequenceName});
                            		}
                            	} else {
                            		
                            		if (MAX_VALUE_EXCEEDED.equalsIgnoreCase(theResults[i].getMsgKey())) {
                            			maxValueExceeded = true;
                            		} else {
                            			resultPack.setMessage(pair, "IWNR2108E", new String[] {theResults[i].getMsgKey(), sequenceName});
                            		}
                            		
                            	}
                            }
                        }
                        else {
                        	if (!isRestoreCmd){
	                    		Repository.pair.updatePairIsInCG(pair, true);
	                    	}        
                        }
                    }
                    else {
                        RMLog.log.trace(this, methodName, "add pairs - ERROR: HWLayer returned "+
                                "a result for an unknown pair.");
                    }
                }
                
                // IWNR1285E is added for a background copy rate above 100 and for a clean rate
                // above 100. For example, rate 120 with clean rate 50 gives one message, naming
                // 120.
                if (maxValueExceeded) {
                	//a catch all message that we can display to the user if none of the bad
                	//ones pertain to the copy rate directly
                	if (fcFlagsCreate.getBackgroundCopyRate() > 100) {
                		resultPack.setAdditionalMsg("IWNR1285E",
	                			new String[] {Integer.toString(fcFlagsCreate.getBackgroundCopyRate()),
	                				sessionName});
                	}
                	if (fcFlagsCreate.getCleanRate() > 100) {
                		resultPack.setAdditionalMsg("IWNR1285E",
	                			new String[] {Integer.toString(fcFlagsCreate.getCleanRate()),
	                				sessionName});
                	}
                }

                if (anyPairsFailedCreation) {
                    ic.pairsToFlash = false;
                }
            }
        }
    }
	
	/**
	 * Create the FC pairs on the hardware for the flash
	 * 
	 * @param Collection
	 *            pairs - pairs to create on the hw
	 * @param String
	 *            conGroupName - consistency group name to add the hw pairs
	 * @param SVCFCOptions
	 *            options options settings for the command
	 * @param SVCFCDriverInternalControl
	 *            ic instance of the internal control class - used to determine if
	 *            the pairs that were created should be used in the flash copy
	 *            operation for the consistency group
	 * 
	 * @throws HWException
	 */
	private void createFCPairsOnHardware(Collection<PairLocal> pairs,
										String conGroupName,
										SVCFCOptions option,
										SVCFCDriverInternalControl ic, 
										ResultPackage resultPack, 
										String methodName)
	throws HWException {

		// Only pairs not flagged as in the group get maps. The incremental flag is reset and then
		// set from the options only when at least one map is created.
		CommandResult hwResult = null;

		ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
		ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

		// This will be used to find out the pair local from the
		// hardware result returned from the add pair to a cg
		Hashtable<String, PairLocal> sourceIDMapToPairLocal = new Hashtable<String, PairLocal>();

		for (PairLocal pair : pairs) {
			RMLog.log.trace(this, methodName, "is pair new? src: " + pair.getSourceID()
				+ " tgt: " + pair.getTargetID()
				+ " isincg: "
				+ pair.getIsInHWConsistencyGroup());
			// if the pair is not in the hwcg then it is a new pair so
			// we want to add it in
			if (!pair.getIsInHWConsistencyGroup()) {
				// The map is keyed by source ID, the identifier the hardware result names.
				sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
				try {
					SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification(pair
							.getSourceID());
					SVCVolumeIdentification targetSVC = new SVCVolumeIdentification(pair
							.getTargetID());

					sourceList.add(sourceSVC);
					targetList.add(targetSVC);
				} catch (VolumeBuildException vbe) {
					// A pair whose volume identifier cannot be built gets IWNR2999E and is left
					// out of the command.
					resultPack.setMessage(pair, "IWNR2999E");
				}
			}
		}

		if (sourceList.size() > 0) {
			// Command 101 creates the maps directly in the named group.
			FCFlags fcFlagsCreate = new FCFlags(101);
			fcFlagsCreate.setConsistencyGroup(conGroupName);
			areFCPairsIncremental = false;
			if (option != null) {
				fcFlagsCreate.setBackgroundCopyRate(option.getBackgroundCopyRate());
				fcFlagsCreate.setIncremental(option.isIncremental());
				areFCPairsIncremental = option.isIncremental();
				RMLog.log.trace(this, methodName, "specifying Incremental flag? " + option.isIncremental());
			}
			
			setUserDefinedGrainSize(fcFlagsCreate, methodName);
			setUserDefinedCleanRate(fcFlagsCreate, methodName, resultPack);
			
			issueCreatePairsHwCommand(sourceList, targetList, sourceIDMapToPairLocal, false,
					fcFlagsCreate, ic, resultPack, methodName);
		}
	}

	/**
	 * Creates target-to-source maps in the restore group for in-group pairs, but only while the
	 * sequence direction is reversed. It returns those pairs; if creation is not a full success,
	 * it detaches every map already made in that group and returns an empty list.
	 */
	private Collection<PairLocal> createFCPairsOnHWforRestore(Collection<PairLocal> pairs,
		String conGroupName,
		SVCFCOptions option,
		SVCFCDriverInternalControl ic, 
		ResultPackage resultPack, 
		String methodName) throws HWException {

		CommandResult hwResult = null;

		ArrayList<PairLocal> pairsToRestore = new ArrayList<PairLocal>();

		ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
		ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

		// This will be used to find out the pair local from the
		// hardware result returned from the add pair to a cg
		Hashtable<String, PairLocal> sourceIDMapToPairLocal = new Hashtable<String, PairLocal>();

		// Read once before the loop; restore sets the direction to reversed before calling, so
		// every in-group pair qualifies.
		boolean sequenceDirection = getStateMgr().getSequenceInfo(sequenceName).getSeqDirection();
		for (PairLocal pair : pairs) {
			if (!sequenceDirection && pair.getIsInHWConsistencyGroup()) {
				// we need to add it to the list of restored pairs
				pairsToRestore.add(pair);
				// the hardware result is keyed by the reversed source, which is the pair's target
				sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
				try {
					// reverse source and target, but don't reverse the pairLocal
					SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification(pair
							.getTargetID());
					SVCVolumeIdentification targetSVC = new SVCVolumeIdentification(pair
							.getSourceID());

					sourceList.add(sourceSVC);
					targetList.add(targetSVC);
				} catch (VolumeBuildException vbe) {
					resultPack.setMessage(pair, "IWNR2999E");
				}
			}
		}

		// The incremental setting is passed on but areFCPairsIncremental is not changed for
		// restore maps.
		if (sourceList.size() > 0) {
			FCFlags fcFlagsCreate = new FCFlags(101);
			fcFlagsCreate.setConsistencyGroup(conGroupName);
			if (option != null) {
				fcFlagsCreate.setBackgroundCopyRate(option.getBackgroundCopyRate());
				fcFlagsCreate.setIncremental(option.isIncremental());
				RMLog.log.trace(this, methodName, "specifying Incremental flag? " + option.isIncremental());
			}
			setUserDefinedGrainSize(fcFlagsCreate, methodName);
			setUserDefinedCleanRate(fcFlagsCreate, methodName, resultPack);

			issueCreatePairsHwCommand(sourceList, targetList, sourceIDMapToPairLocal, true,
				fcFlagsCreate, ic, resultPack, methodName);
			
			// Detach errors are only logged; the empty list makes restore skip the flash.
			if (!ic.pairsToFlash) {
				try {
					deleteAllPairsInGroup(conGroupName);
				} catch (CommandFailedException cfe) {
					RMLog.log.exception(this, "deletePair", cfe);
				}
			return new ArrayList<PairLocal>();
			}
		}
		return pairsToRestore;
	}
	
	/**
	 * Looks up the options under "SVCFC" plus the sequence name, falling back to "SVCFC"; the
	 * result may be null, and callers check for that.
	 */
	private SVCFCOptions getSVCFCOptions(String sessionName) {
		StateMgr sm = StateMgr.getStateMgr(sessionName);
		CopyRules rules = sm.getCopyRules();
		Hashtable<String, Options> options = rules.getOptions();
		SVCFCOptions option = (SVCFCOptions) options.get("SVCFC" + sequenceName);
		// fall back to the options without a sequence name
		if(option == null){
			option = (SVCFCOptions) options.get("SVCFC");
		}
		return option;
	}
	
	/**
	 * Verify that the SVC code level supports FlashCopy Consistency Groups
	 * 
	 */
	public boolean isSupported(String lowestSupportedCodeLevel){ 
		SVCFeatureCodeService service;
		FeatureCodeService fcs;

		String svcName = null;
		
		try {
			// An unknown cluster counts as supported, since its code level cannot be read.
			svcName = SVCMemoryMap.getClusterNameByIDAlias(sourceSystemName);
		} catch (ClusterNotFoundException cnfe) {
			Log.exception(this, "isSupported", cnfe);		
			//the code level is unknown, so assume it is supported
			return true;
		}
		fcs = FeatureCodeServiceLocator.getInstance()
				.getFeatureCodeService(svcName, 1);

		// Only an SVC feature service can rule the level out; any other service, or a level not
		// below the minimum, gives true.
		if (fcs instanceof SVCFeatureCodeService) {
			service = (SVCFeatureCodeService) fcs;		
			if (service.isCodeLevelLessThan(lowestSupportedCodeLevel)) {
				return false;
			}
		}
		
		return true;
	} 
	/**
	 * No work is needed for this driver; it returns an empty result array.
	 */
	@Override
	public CmdResult[] thaw(CmdFlags flags, String timeStamp) throws ControlException {
	    final String METHOD = "thaw";
	    Log.entry(this, METHOD);
	    
	    Log.exit(this, METHOD);
	    return new CmdResult[] {};
	}

	/**
	 * Custom group names are not applied here; it always returns null.
	 */
	@Override
	public Collection<CmdResult> setUserDefinedCGName(String cgName) throws ControlException {
		return null;
	}
}
