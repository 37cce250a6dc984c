package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCPathIdentification;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.svc.SVCPathQueryResult;
import com.ibm.csm.common.iface.SVCMgrInterface;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

/**
 * driverStatus decides which side of each pair is sent as source. terminate sets it back to 0 once
 * it runs to completion.
 */
public class SVCMMDriver extends SVCBaseDriver implements MMInterface {
    /* 0: normal (master is the source of the driver);
     * 1: MASTER_TARGET state, source and target are reversed.
     */
    protected int driverStatus = 0;
    /* SVC message codes meaning that the relationship already exists.
     */
    private static final List<String> ALREADY_IN_RELATIONSHIP_CODES = Arrays.asList("CMMVC5957E", "CMMVC5958E", "CMMVC6216E", "CMMVC6425E");


    /**
     * Helper method for determining if partnership exists between
     * the local cluster and remote cluster. If the SVC shows
     * one, the method will return true.
     * @param systemName
     * @param tgtSystemName
     * @param sGroup
     * @return boolean
     */
    private boolean verifyPartnershipExists(String systemName,
                                            String tgtSystemName,
                                            SVCRemoteCopyConsistencyGroup sGroup){

        // Only paths from systemName to tgtSystemName in that direction count, and any state other
        // than 0 is taken as a partnership. Any exception, including a failure to get the proxy,
        // yields false. sGroup is used only in the log message.
        String METHOD = "verifyPartnershipExists";
        //check all existing paths between the systems for one that is in a partnership state
        boolean hasPartnership = false;
        try {
            SVCMgrInterface proxy = CSM.getSvcHwMgr();
            SVCPathQueryResult pathResult = proxy.queryPaths(new SVCPathIdentification[]{new SVCPathIdentification(systemName, tgtSystemName)});
            if(pathResult.getResultType() == 0){
                SVCPathIdentification[] paths = pathResult.getThePaths();
                for (SVCPathIdentification path : paths) {
                    Log.trace(this, METHOD, "check paths on start pathquery" +
                            "    sourceLocalCluster: " + path.getSourceLocalCluster() + "    targetRemoteCluster: " + path.getTargetRemoteCluster()+
                            "    partnership state: " + path.getState());
                    if (systemName.equals(path.getSourceLocalCluster()) && tgtSystemName.equals(path.getTargetRemoteCluster())){
                        if(path.getState() != 0){
                            hasPartnership = true;
                            Log.trace(this, METHOD, "check paths on start pathquery" +
                                    "    partnership exists ");
                        }
                    }
                }
            }
        } catch(Exception e) {
            Log.trace(this, METHOD, "couldn't retrieve hwproxy   cgName: "+sGroup);
        }
        return hasPartnership;

    }

    /**
     * Maps each pair by the ID of the volume that acts as the source.
     * @param pairs
     * @param sourceIDMapToPairLocal
     * @param pendingMasterTgt
     */
    private void addPairsToSourceIDMAP(Collection<PairLocal> pairs,
                                       HashMap <String, PairLocal> sourceIDMapToPairLocal, boolean pendingMasterTgt){
        // Keys must be the ID of the volume sent to the hardware as source so results can be
        // matched back to pairs. A duplicate key keeps only the last pair.
        for(PairLocal pair : pairs) {
            //in a MASTER_TARGET state, or with a pending master target, key by the target ID;
            //otherwise (normal case -- i.e., in MASTER/SOURCE state) use the source ID
            if(driverStatus == 1 || pendingMasterTgt) {
                sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
            } else {
                sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
            }
        }
    }

    /**
     * Both changes share one try block, so if the cycle mode change throws, the cycle period
     * change is not attempted. Failures are only logged and never reach the caller. A null flag
     * means that setting is not sent.
     */
    private void updateCGCycleModeCyclePeriod(CopyRules rules, SVCRemoteCopyConsistencyGroup sGroup){

        String METHOD ="updateCGCycleModeCyclePeriod";
        //add support for cycleMode and cycle period
        RemoteCopyCGFlags cycleModeFlag = getCycleModeFlagCG(rules);
        RemoteCopyCGFlags cyclePeriodFlag = getCyclePeriodFlagCG(rules);

        try{
            if(cycleModeFlag != null)
                hwRemoteCopyGroupCmd(cycleModeFlag, sGroup, null, "Change Cycle Mode");
            if(cyclePeriodFlag != null)
                hwRemoteCopyGroupCmd(cyclePeriodFlag, sGroup, null, "Change Cycle Period");
        } catch(HWException hwe){
            //if exception thrown, don't exit out...just log it
            Log.error(this, METHOD, "Unable to set options for change volumes.");
            Log.exception(this, METHOD, hwe);
        }
    }

    /**
     * Retrieves the list of SVCVolumeIdentification associated with the PairLocal.  Will return an ArrayList of SVCVolumeIdentification[],
     * with the first location being the source list, and the second being the target list
     * @param pairLocalList
     * @param resultPack
     * @return the source and target arrays
     */
    private ArrayList<SVCVolumeIdentification[]> getSVCVolumeIdentificationFromPairLocalList(Collection<PairLocal> pairLocalList, ResultPackage resultPack){

        // Index 0 holds the source array and index 1 the target array. Empty input gives two empty
        // arrays.
        ArrayList<SVCVolumeIdentification[]> SVCVolumeIdentificationSourceTargetList = new ArrayList<SVCVolumeIdentification[]>();

        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

        // Both volumes are built before either is added. A pair that fails on either volume is
        // left out of both lists, so index i in the source array always pairs with index i in the
        // target array.
        for(PairLocal pair : pairLocalList) {
            SVCVolumeIdentification sourceSVC;
            SVCVolumeIdentification targetSVC;
            try{
                sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                sourceList.add(sourceSVC);
                targetList.add(targetSVC);
            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
        }
        // toArray fills the presized array, so its length equals the number of pairs that built
        // cleanly.
        SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
        sourceSVCs = sourceList.toArray(sourceSVCs);
        SVCVolumeIdentificationSourceTargetList.add(sourceSVCs);

        SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
        targetSVCs = targetList.toArray(targetSVCs);
        SVCVolumeIdentificationSourceTargetList.add(targetSVCs);

        return SVCVolumeIdentificationSourceTargetList;

    }

    /**
     * Updates the state of all pairs in the Failed list to Defined in the DB.
     * @param failedPairs
     */
    private void updatePairsDefined(Collection<PairLocal> failedPairs){

        // Each pair is written separately, with an empty timestamp and all flags false except
        // is_new.
        for(PairLocal pair : failedPairs) {
            Repository.pair.updatePairInformation(
                    pair,
                    "Defined",
                    true/*is_new*/,
                    "", /*Timestamp*/
                    false/*consistent*/,
                    false /*shadowing*/,
                    false/*bIsInHWConsistencyGrp*/);
        }
    }

    public boolean relationshipAlreadyExists(CommandResult result) {
        // Matching ignores case and surrounding whitespace. A null result or null message key
        // gives false.
        if(result != null && result.getMsgKey() != null) {
            return ALREADY_IN_RELATIONSHIP_CODES.contains(result.getMsgKey().toUpperCase().trim());
        }
        return false;
    }

    @Override
    public CmdResult[] stop(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "stop");
	//stop is the same as freeze without consistency marking
	return this.freezeStop(flags, false, timestamp);
    }

    @Override
    public CmdResult[] terminate(CmdFlags flags, String timestamp)
    throws ControlException
    {
        String METHOD = "terminate";
        Log.entry(this, "terminate");

        // Terminate runs in a fixed order: detach the consistency group, reset its pairs in the
        // DB, delete the group, then detach pairs outside the group. A failed detach returns early
        // and leaves the group in place. If the delete fails, the DB already shows those pairs as
        // Defined.
        Date cmdDate = RMUtil.parseFormattedDate(timestamp);

        //get all the pairs from the DB that are in this driver
        Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

        // The split into pairs in and not in the group comes from the DB snapshot taken before any
        // hardware command.
        Collection<PairExtended> pairsInCG = PairCollections.toPairExtendedCollection(PairCollections.getPairsInCG(pairs));
        Collection<PairExtended> pairsNotInCG = PairCollections.toPairExtendedCollection(PairCollections.getPairsNotInCG(pairs));

        //create the default resultPack message
        ResultPackage resultPack = new ResultPackage(pairs, cmdDate);
        CommandResult hwResult = null;
        int copyType = this.getCopyType(flags);
	SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();
	//pairs within the sGroup: detach those pairs, and delete the CG
        if (sGroup != null) {
            RemoteCopyCGFlags rcCGFlagsDetach = new RemoteCopyCGFlags(2);
            rcCGFlagsDetach.addOption(508);
            try {
                hwResult = this.hwRemoteCopyGroupCmd(rcCGFlagsDetach, sGroup, null, "Detach all Pairs");
                Log.trace(this, METHOD, "hwResult: "+hwResult);
            } catch(HWException hwe) {
                //there was a problem in communication with the hdw server
                //record it in the result package and exit
                return this.saveExceptionResults(resultPack, hwe);
            }
            boolean cgExists = true;
            // hwResult cannot be null here because a HWException has already returned.
            if (!hwResult.isSuccessful()) {
                Log.error(this, METHOD, "Terminate failed to DETACH_ALL pairs from the consistency group.");
                    resultPack.setAdditionalMsg(hwResult);
                Log.exit(this, METHOD, "Exiting after terminate failed to detach all pairs.");
		//we leave the CG as is since some pairs are still in it;
		//they're just not operational since DETACH_ALL failed.
                return handleBadReturnCode(resultPack, hwResult);
            } else {
                //detach all worked, update the pair info into the DB
                //detached pairs should be set to defined with new equals true
                for(PairExtended pEx : pairsInCG) {
                    pEx.setNewState("Defined");
                    pEx.setNewPendingState("");
                    pEx.setNewIsNew(true);
                    pEx.setNewTimestamp("");
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsInHWConsistencyGroup(false);
                    pEx.setNewMsgID("IWNR2013I", cmdDate);
                    resultPack.setMessage(pEx, "IWNR2013I"); // Detach Successful
                }
                this.updatePairsInDB(pairsInCG);
            }
            Log.trace(this, METHOD, "cgExists - "+cgExists);
            //delete consistency group
            if (cgExists) {
                hwResult = this.hwDeleteConsistencyGroup();
                Log.trace(this, METHOD, "hwResult: "+hwResult);
                if (!hwResult.isSuccessful()) {
                    return handleBadReturnCode(resultPack, hwResult);
                }
            }
        }

        Log.trace(this, METHOD, "number of pairs still active "+pairsNotInCG.size());
        // Only Prepared, Preparing and Suspended pairs go to the hardware detach. A pair whose
        // volumes fail to build is still counted in pairsToDetach but gets IWNR2999E.
        Collection<PairLocal> pairsToDetach = new Vector<PairLocal>();
        //maps the volume acting as source (source or target side) to its pair
        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();
        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();
        for(PairLocal pair: pairsNotInCG){
            if(!"Prepared".equals(pair.getState()) && !"Preparing".equals(pair.getState()) && !"Suspended".equals(pair.getState())) {
                //we only intend to have pairs in the "running" state of prepared/preparing/suspended added to the detach list
                Log.trace(this, METHOD, " pair "+pair.getSourceID()+"||"+pair.getTargetID()+" has a state of "+pair.getState()+" and thus doesn't need to be terminated");
                continue;
            }
            pairsToDetach.add(pair);
            Log.trace(this, METHOD, " have non-group pairs");
            try {
                SVCVolumeIdentification sourceSVC = null;
                SVCVolumeIdentification targetSVC = null;
                // With driverStatus 1 the roles swap. The volume sent as source and the map key
                // must both be the target ID so results can be matched back to the pair.
                if(driverStatus == 1) {
                    Log.trace(this, METHOD, "driver is in a MASTER_TARGET state...reverse the source and target");
                    //use the target now as the source
                    sourceSVC = new SVCVolumeIdentification(pair.getTargetID());
                    targetSVC = new SVCVolumeIdentification(pair.getSourceID());
                    //add to the PairLocal map for results handling
                    sourceIDMapToPairLocal.put(pair.getTargetID(), pair);
                } else {
                    //get from the PairLocal the SVCVolumeIdentification
                    sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                    targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                    //add to the PairLocal map for results handling
                    sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
                }

                sourceList.add(sourceSVC);
                targetList.add(targetSVC);

            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
        }

	RemoteCopyFlags rcFlagsDetach;
        //only need to issue the command if we have pairs to detach
        if (pairsToDetach.size() > 0) {
            rcFlagsDetach = new RemoteCopyFlags(2, copyType);
            rcFlagsDetach.addOption(503);
            try {
                SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
                sourceSVCs = sourceList.toArray(sourceSVCs);

                SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
                targetSVCs = targetList.toArray(targetSVCs);

                rcFlagsDetach.setCopyType(copyType);
                Log.trace(this, METHOD, " issuing volume level detach  ");

                hwResult = this.hwRemoteCopyCmd(rcFlagsDetach,sourceSVCs,targetSVCs, "Detach");

                Log.trace(this, METHOD, "issued volume level detach hwResult: "+hwResult);
            } catch(HWException hwe) {
                // Returning here skips the "Target Available" update and leaves driverStatus
                // unchanged.
                this.saveExceptionResults(resultPack, hwe);
                Log.exit(this, METHOD,"Failed the detach of the pair level");
                return resultPack.cmdExit(false);
            }
            if(hwResult.isSuccessful()){
                // On success this resets every pair not in the group, including those the state
                // filter above skipped.
                for(PairExtended pEx : pairsNotInCG) {
                    pEx.setNewState("Defined");
                    pEx.setNewPendingState("");
                    pEx.setNewIsNew(true);
                    pEx.setNewTimestamp("");
                    pEx.setNewIsConsistent(false);
                    pEx.setNewIsShadowing(false);
                    pEx.setNewIsInHWConsistencyGroup(false);
                    pEx.setNewMsgID("IWNR2013I", cmdDate);

                    resultPack.setMessage(pEx, "IWNR2013I"); // Detach Successful
                }
                this.updatePairsInDB(pairsNotInCG);
            }else if (hwResult.getTheResults() != null) {
                resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 2);
            }
        }

        //whether or not pairs needed to be detached,
        //set these relevant values
        Repository.pair.updatePairInState(
                this.sessionName,
                this.driverName,
                "Target Available",
                "Defined",
                false,
                "",
                false,
                false,
                false,
                new CmdResult("IWNR2024I", new String[0]),
                sequenceName);

        //make sure the driver state is set back to 0
        this.driverStatus = 0;

        Log.exit(this, METHOD);
        return resultPack.cmdExit(false);
    }

    @Override
    public CmdResult[] freeze(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "freeze");
        return this.freezeStop(flags, true, timestamp);
    }

    public CmdResult[] freezeStop(CmdFlags flags, boolean freezing, String timestamp)
    throws ControlException {
        String METHOD = "freezeStop";
        Log.entry(this, "freezeStop(CmdFlags,boolean,timestamp)", "freezing="+freezing);

        Date cmdDate = RMUtil.parseFormattedDate(timestamp);
        //Step 1. stops a consistency group, changing the status of all of the pairs it contains
        //Step 2. stops/fractures the pairs that are not in a group

        Collection<PairLocal> pairs = Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);

        ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

        CommandResult hwResult = null;

        int copyType = this.getCopyType(flags);

        String systemName = this.sourceSystemName;
        String cmdTimestamp = null;
        // A timestamp in the flags wins over the current time. It is only stored on pairs when the
        // group is found consistent.
        if(flags != null && flags.getTimestamp()!= null) {
            cmdTimestamp = flags.getTimestamp();
        } else {
            //get the current timestamp
            cmdTimestamp = RMUtil.getFormattedDate();
        }

        SVCRemoteCopyConsistencyGroup sGroup =  this.getConsistencyGroup();
        Log.trace(this, METHOD, " sGroup = "+sGroup);
        // Without a group, nothing is fractured, not even pairs outside a group, and a single
        // IWNR2112E result is returned.
        if (sGroup == null) {
        	Log.exit(this, METHOD, "The consistency group is not defined - aborting");
            return new CmdResult[] { new CmdResult("IWNR2112E", new String[0]) };
        }

        RemoteCopyCGFlags rcCGFlagsFracture = new RemoteCopyCGFlags(3);

        try {
            hwResult = this.hwRemoteCopyGroupCmd(rcCGFlagsFracture, sGroup, null, "Fracture");
        }
        catch(HWException hwe){
            return saveExceptionResults(resultPack, hwe);
        }

        // Any non-zero result type stops here, before any pair is written to the DB.
        if(hwResult.getResultType() != 0){
            return handleBadReturnCode(resultPack, hwResult);
        }

        //query the consistency group to determine its state after the fracture
        int nativeGroupState = -2;

        try{
            QueryConsistencyGroupResult qResult = null;
            RemoteCopyCGFlags queryFlags = new RemoteCopyCGFlags(-2, new int[]{507});

            qResult = this.hwQueryGroup(queryFlags, sGroup);

            if(qResult.getResultType()==0){
                SVCRemoteCopyConsistencyGroup queryGroup = (SVCRemoteCopyConsistencyGroup)qResult.getTheConsistencyGroup();
                nativeGroupState = queryGroup.getNativeState();
                Log.trace(this, METHOD, " queried cg state = "+nativeGroupState);
	    } else {
	        Log.trace(this, METHOD, " Failed to query the consistency group - will not mark pairs as consistent?");
	    }
        } catch (Exception e) {
            Log.trace(this, "freezeStop ", "error in new code to query current cg state");
        }

        boolean isCGConsistent = this.isNativeStateConsistent(nativeGroupState);

        Log.trace(this, METHOD, "state is "+(isCGConsistent? "consistent" :"inconsistent"));


        Log.trace(this, METHOD, " updating all pairs in cg");

        boolean pairConsistent = false;
        boolean pairIsNew = true;
        String pairTimestamp = "";
        CmdResult pairResult = null;
	// A consistent group marks pairs as not new and stamps them with the command timestamp.
	// Otherwise they stay new with an empty timestamp.
	if(isCGConsistent) {
            pairConsistent = true;
            pairIsNew = false;
            pairTimestamp = cmdTimestamp;
        }
        if (freezing == true) {
            pairResult = new CmdResult("IWNR2010I",new String[0],cmdDate);
        } else {
            pairResult = new CmdResult("IWNR2025I",new String[0],cmdDate);
        }
        // The DB is updated before the pairs outside the group are fractured. A later failure
        // there does not undo this update.
        Repository.pair.updatePairInfoByDriver(sessionName, driverName, "Suspended", pairIsNew, pairTimestamp, pairConsistent, false, true, pairResult, sequenceName);

        //because the cg fracture maybe haven't finished and we have updated all the current pairs, set pending state to empty string
        Repository.pair.updatePairPendStateByDriverPairNotDefined(sessionName, driverName,"", sequenceName);

        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();
        ArrayList<SVCVolumeIdentification> sourceList = new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetList = new ArrayList<SVCVolumeIdentification>();

        Collection<PairLocal> pairsToStop = new Vector<PairLocal>();
        // Pairs are re-read after the bulk update above, so only pairs outside the group are seen
        // here. Defined and Suspended are skipped whatever their case.
        for(PairLocal pair : Repository.pair.findPairsByDriverNotInCG(driverName, sessionName, sequenceName)) {

            if(pair.getState().equalsIgnoreCase("Defined") || pair.getState().equalsIgnoreCase("Suspended")) {
                //only those pairs which are "running" will be added

                continue;
            }

            try{
                sourceIDMapToPairLocal.put(pair.getSourceID(), pair);

                //get from the PairLocal the SVCVolumeIdentification
                SVCVolumeIdentification sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
                SVCVolumeIdentification targetSVC = new SVCVolumeIdentification(pair.getTargetID());
                sourceList.add(sourceSVC);
                targetList.add(targetSVC);

            } catch(VolumeBuildException vbe) {
                //need to set the pair to failed since we didn't add it to the sources/targets list for hwRemoteCopyCmd
                //to handle the result package
                resultPack.setMessage(pair, "IWNR2999E");
            }
            Log.trace(this, METHOD, " have pairs that are not in group  sourceID "+pair.getSourceID());
            pairsToStop.add(pair);
        }

        // No running pairs outside the group means no hardware command is sent.
        if(pairsToStop.isEmpty()){
            return resultPack.cmdExit(false);
        }

        RemoteCopyFlags rcFlagsFracture = new RemoteCopyFlags(3, copyType);

	try {
            SVCVolumeIdentification[] sourceSVCs = new SVCVolumeIdentification[sourceList.size()];
            sourceSVCs = sourceList.toArray(sourceSVCs);

            SVCVolumeIdentification[] targetSVCs = new SVCVolumeIdentification[targetList.size()];
            targetSVCs = targetList.toArray(targetSVCs);

            hwResult = this.hwRemoteCopyCmd(rcFlagsFracture,sourceSVCs,targetSVCs, "Fracture");

            Log.trace(this, METHOD, "issued fracture hwResult: " + hwResult.toString());
            // If no per-volume results come back, the default messages from the result package
            // stand even when the command failed.
            if (hwResult.getTheResults() != null) {
                resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 3);
            }
	} catch(HWException hwe){
            return saveExceptionResults(resultPack, hwe);
        }
        return resultPack.cmdExit(false);
    }

    /**
     * Any value not listed, including the -2 initial value in freezeStop, counts as not
     * consistent. State 3 is both consistent and disconnected.
     */
    protected boolean isNativeStateConsistent(int nativeState){
	// native states treated as consistent
	switch(nativeState) {
            case 2 :
            case 3 :
            case 4 :
            case 9 :
                return true;
            default :
                return false;
        }
    }

    protected boolean isNativeStateDisconnected(int nativeState) {
        // native states treated as disconnected
        switch(nativeState) {
            case 1 :
            case 3 :
            case 6 :
                return true;
            default :
                return false;
        }
    }

    @Override
    public CmdResult[] thaw(CmdFlags flags, String timestamp) throws ControlException {
        Log.entry(this, "thaw(CmdFlags,timestamp)");

        //nothing to do for Metro Mirror
        Log.exit(this, "thaw");
        // Returns an empty array and sends no hardware command.
        return new CmdResult[0];
    }

    public CmdResult[] failover(CmdFlags flags, String timestamp)
    throws ControlException {
        return this.recover(flags, timestamp);
    }

    protected Collection<PairLocal> getPairsInDriver() {
        return Repository.pair.findPairsByDriver(driverName, sessionName, sequenceName);
    }
}
