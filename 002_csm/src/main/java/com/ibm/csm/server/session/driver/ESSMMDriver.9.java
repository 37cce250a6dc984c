package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ess.FreezeThawFlags;
import com.ibm.csm.common.hw.base.ess.PPRCFlags;
import com.ibm.csm.common.hw.base.ess.PPRCSetCharacteristicsFlags;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.iface.ESSMgrInterface;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.ProcessorHelper;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.PathException;
import com.ibm.csm.util.CapacityTools;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * MM processor.
 */
@SuppressWarnings("unchecked")
public class ESSMMDriver extends ESSBaseDriver implements MMInterface {
	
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
		if(hwResult != null && hwResult.getResultType() != 0)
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
            String masterSeq = (String) seq.relatedSequences.get(masterSequenceJob);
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
				} else if("0f11".equalsIgnoreCase(pTemp.getHWReturnCode())) {
					// then add to list for later processing
					f11Pairs.add(pTemp);
					if (pTemp.getDirection() != sequenceDirection){
						f11termPairs.add(pTemp);
					}
        		} else if("0f12".equalsIgnoreCase(pTemp.getHWReturnCode())) {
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
            else if(("0f12".equalsIgnoreCase(pTemp.getHWReturnCode()))&&(assimilatePairs)) // already in an existing relationship, resume it
            {
            	// add to a list so we can do the next step all at once
                pairsInExistingHWRel.add(pTemp);
            }
            else if("0f71".equalsIgnoreCase(pTemp.getHWReturnCode()))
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
}
