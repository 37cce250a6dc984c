package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.ConsistencyGroup;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.events.ConsistencyGroupBulkEvent;
import com.ibm.csm.common.hw.events.ConsistencyGroupEvent;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCConsistencyGroupResult;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.util.thread.Work;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
* This class is the SVCMMDriver.
*/
public class SVCMMDriver extends SVCBaseDriver implements MMInterface {
//--------------------------------------------------------------------------

  //--------------------------------------------------------------------------
  // The private properties used by the driver.
  //--------------------------------------------------------------------------

  protected int driverStatus = 0; //used for determining what is the direction of the pair (1 = master/target)
  /**
   * Sequence names used to look up this session's master-side change-volume pairs by source
   * volume.
   */
  public String masterchangeSeq = null;
  /**
   * Sequence name used to look up this session's auxiliary-side change-volume pairs, keyed by the
   * pair's target volume.
   */
  public String auxchangeSeq = null;


//--------------------------------------------------------------------------


 //----------------------------------------------------------------------------

  /**
* This method initiates the Synchronous Mirroring between the local and remote
* volumes.  If the group does not yet exist, it creates a group first.<BR>
* <br>The following checks need to occur:<br>
* Status of the group:<br>
*  INVALID: not yet created<br>
* 0 - CONSISTENT_DISCONNECTED     -- can issue state change cmds, failover, and failback<br>
* 2 - CONSISTENT_SYNCHRONIZED     -- can issue state change cmds, failover, and failback<br>
* 5 - IDLING (only for GM)               -- can issue state change cmds, failover, and failback<br>
* 9 - CONSISTENCE_STOPPED         -- can issue state change cmds, failover, and failback<br>
* 7 - DISCONNECTED                -- ?<br>
* 4 - INITIALLY_SYNCHRONIZED      -- ?<br>
* 3 - INCONSISTENT_STOPPED        -- ?<br>
* 6 - DANGLING                    -- IBM Specific, ?<br>
* 8 - BUSY NEED TO RE-PROBE       -- IBM Specific, ?<br>
* <br>
* No pairs: Create pairs,then set synchronized<br>
* <br>
*/
  private CmdResult[] start(Collection<PairLocal> pairs, CmdFlags flags, String timestamp)
      throws ControlException {

    final String METHOD = "start";       // The name of this method.

    //------------------------------------------------------------------------

    Log.entry(this, METHOD);

    //------------------------------------------------------------------------
    // Declare the local variables.
    //------------------------------------------------------------------------

    String systemName;               // The system name.
    String tgtSystemName;              // The target system name.
    HashMap<String, PairLocal> sourceIDMapToPairLocal;
    SVCRemoteCopyConsistencyGroup sGroup; // svc cg name

    PairLocal pair;
    boolean emptyGroup;

    boolean pendingMasterTgt = false;
    int copyType;
    boolean sequenceDirection; //house the direction of the sequence
    CopyRules rules;

    //------------------------------------------------------------------------
    // Convert the incoming information.
    //------------------------------------------------------------------------
    boolean assimilatedPairs = false;
    // Every message set during this start carries this date.
    Date cmdDate = RMUtil.parseFormattedDate(timestamp);
    CommandResult hwResult = null;
    // The result package is built over every incoming pair. Pairs that are never touched end with
    // no specific message.
    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);
    ArrayList<PairLocal> pairsToResync = new ArrayList<PairLocal>();
    ArrayList<PairLocal> pairsToStart = new ArrayList<PairLocal>(pairs.size());

    //------------------------------------------------------------------------
    // Determine whether to create a new consistency group or whether to use
    // an existing one.  Also, determine whether to use a remote consistency
    // group.
    //------------------------------------------------------------------------
    systemName = sourceSystemName;
    tgtSystemName = targetSystemName;

    Log.trace(this, METHOD, "systemName: " + systemName
        + " tgtsystemName: " + tgtSystemName);

    // create a small repository to hold sourceID and pairlocal
    sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

    //start with empty group set to true
    emptyGroup = true;
    QueryConsistencyGroupResult qResult;

    sGroup = getConsistencyGroup();

    copyType = getCopyType(flags);
    rules = getStateMgr().getCopyRules();
    sequenceDirection = getSequenceDirection();

    Log.trace(this, METHOD,
        pairs.size() + " pairs  copytype: " + copyType
        + " sequenceDirection:" + sequenceDirection
        + " driverState = " + driverStatus);

    //----------------------------------------------------------------------------
    // Get the status of the consistency group
    //----------------------------------------------------------------------------
    if (sGroup != null) {
      qResult = null;

      try {
        qResult = hwQueryGroup(sGroup);
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }

      // The query key IWNH1400E is taken to mean the group no longer exists on the hardware.
      // sGroup is cleared so a new group is created. Any other nonzero result aborts the whole
      // start.
      if (qResult.getMsgKey().equals("IWNH1400E")) {
        sGroup = null;
      } else {
        if (qResult.getResultType() != 0) {
          return handleBadReturnCode(resultPack, new CommandResult(qResult
                                                                       .
                                                                       getMsgKey
                                                                           (), 
              qResult.getInserts()));
        }
        sGroup = (SVCRemoteCopyConsistencyGroup) qResult.getTheConsistencyGroup();
      }

      // check if any pairs are in the cg

      Log.trace(this, METHOD,
          " check if any pairs are in the cg");

      // Whether the group is empty comes from the repository count of this driver's pairs in the
      // group, not from the hardware.
      if (Repository.pair.findNumPairsInDriverInCG
          (sessionName, driverName, sequenceName) > 0) {
        Log.trace(this, METHOD,
            " There was a pair in the cg ");
        emptyGroup = false;
      } else {
        Log.trace(this, METHOD,
            " no pairs were in the cg");
      }
    }
    Log.trace(this, METHOD,
        " sGroup: " + sGroup
        + " , emptyGroup=" + emptyGroup);

    //------------------------------------------------------------------------
    // Delete the existing consistency group if the pairs will be swapped.
    //------------------------------------------------------------------------
    if (driverStatus == 1 && sGroup != null && sequenceDirection) {

      Log.trace(this, METHOD,
          " Master/Tgt & sGroup: " + sGroup
          + " Must delete CG and pairs first");
      // since we are attempting to reverse the relationship we must first detach pairs
      RemoteCopyCGFlags rcCGFlagsDetach = new RemoteCopyCGFlags(2);
      rcCGFlagsDetach.addOption(508);
      try {
        hwResult = hwRemoteCopyGroupCmd
            (rcCGFlagsDetach, sGroup, null, "Detach all Pairs");
        Log.trace(this, METHOD,
            "    hwResult: " + hwResult.toString());
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }

      if (hwResult.getResultType() != 0) {
        return handleBadReturnCode(resultPack, hwResult);
      }

      // have to delete the CG here because it will not be deleted later if group is not empty
      hwResult = hwDeleteConsistencyGroup();

      Log.trace(this, METHOD,
          "    hwResult: " + hwResult.toString());
      if (hwResult.getResultType() != 0) {
        return handleBadReturnCode(resultPack, hwResult);
      }

      sGroup = null;
      driverStatus = 0;
    }

    //----------------------------------------------------------------------------
    // Create and map the list of pairs to send out - and - add pairs to list if
    // they are currently suspended
    //----------------------------------------------------------------------------
    // this is used later on in awhile

    addPairsToSourceIDMAP(pairs, sourceIDMapToPairLocal, pendingMasterTgt);

    //----------------------------------------------------------------------------
    // If the group exists and it is not empty ...
    //----------------------------------------------------------------------------
    if (sGroup != null && (sGroup == null || emptyGroup == false)) {
      Log.trace(this, METHOD,

          " existing group ");
      boolean instantDuplex = false;

      qResult = null;
      // still have the group so it already exists - make sure to get the group first
      if (sGroup == null) {
        sGroup = getConsistencyGroup();
        try {
          qResult = hwQueryGroup(sGroup);
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }

        if (qResult.getResultType() != 0) {
          Log.trace(this, METHOD,
              "Failed the query for the consistency group status");
          return handleBadReturnCode(resultPack, new CommandResult
              (qResult.getMsgKey(), qResult.getInserts()));
        }
        sGroup = (SVCRemoteCopyConsistencyGroup)
            qResult.getTheConsistencyGroup();
      }

      // check the groups status to see
      // if it is already duplex or was suspended and can be spun
      int nativeGroupState = sGroup.getNativeState();

      //----------------------------------------------------------------------------
      // Resync the CG if it is not already synchronized, stopped or idling.
      //----------------------------------------------------------------------------
      if (!(nativeGroupState == 2
          || nativeGroupState == 9
          || nativeGroupState == 5)) {

        // Cycle mode and period are pushed to the group before the resync, so the restart uses the
        // current copy rules.
        if (isChangeVolume()) {
          updateCGCycleModeCyclePeriod(rules, sGroup);
        }

        // group needs to be re-synced so attempt a RESYNC_ALL
        // the preexisting pairs will be added in do /rcrelationship along with a new pair

        RemoteCopyCGFlags rcCGFlagsResync =
            new RemoteCopyCGFlags(4);
        // always force the command down
        rcCGFlagsResync.addOption(508);

        // make sure all target volumes are primary if issuing resync in the 
        // non restricted direction OR if the restricted direction is 
        // TARGET_MASTER and a reverse is being issued ...
        if ((driverStatus == 0) && (sequenceDirection == 
                false)) {
          rcCGFlagsResync.addOption(502);
        }

        try {
          hwResult = hwRemoteCopyGroupCmd
              (rcCGFlagsResync, sGroup, null, "Resync_All");
          Log.trace(this, METHOD,
              "existing group RESYNC_ALL hwResult: " + hwResult.toString());

          // once it returns get the status to determine if it went in suspended
          if (hwResult.getResultType() == 0) {
            qResult = hwQueryGroup(sGroup);
            sGroup = (SVCRemoteCopyConsistencyGroup)
                qResult.getTheConsistencyGroup();
          }

          if (hwResult.getResultType() != 0) {
            return handleBadReturnCode(resultPack, hwResult);
          }

          nativeGroupState = sGroup.getNativeState();
          Log.trace(this, METHOD,
              "existing group RESYNC_ALL nativeGroupState: " + nativeGroupState);

          // attempt to instant duplex the pairs in disconnected
          if (nativeGroupState == 2
              || nativeGroupState == 9) {
            // the pairs are now duplex
            instantDuplex = true;
          }

        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }
        // perform the appropriate updates if in instant duplex
        if (instantDuplex) {
          // throw event
          new CGEventThrower(sGroup);

          // need to set all of the pairs in the DB to duplex

          Collection<PairExtended> pairsInCG =
              PairCollections.toPairExtendedCollection
                  (PairCollections.getPairsInCG(pairs));
          PairExtended pEx;

          for (Iterator<PairExtended> i = pairsInCG.iterator();
               i.hasNext();) {
            pEx = i.next();
            pEx.setNewState("Prepared");
            pEx.setNewPendingState("");
            pEx.setNewIsNew(false);
            pEx.setNewTimestamp("");
            pEx.setNewIsConsistent(true);
            pEx.setNewIsShadowing(true);
            pEx.setNewMsgID("IWNR2023I", cmdDate);
          }

          updatePairsInDB(pairsInCG);

          // Record the out-of-sync count for the pairs in the CG.
          Collection<PairLocal> oosPairs =
              Repository.pair.findPairsByDriverByInCG
                  (driverName, sessionName, sequenceName, true);
          long now = System.currentTimeMillis();
          for (PairLocal pl : oosPairs) {
            // Pairs that are duplex at once record an out-of-sync count of 0.
            pl.addOutOfSyncCount(0L, now);
          }
        } else {  // all other group states...
          // Only pairs already in the hardware group get IWNR2108E. A positive return code is
          // shown in hex, so 31 appears as "1f". Otherwise the message key is used.
          if (!hwResult.isSuccessful()) {
            for (Iterator<PairLocal> i = pairs.iterator();
                 i.hasNext();) {
              pair = i.next();

              if (pair.getIsInHWConsistencyGroup()) {
                // use the command return code when there is one,
                // otherwise the message key

                if (hwResult.getCommandReturnCode() > 0) {
                  resultPack.setMessage(pair, "IWNR2108E",
                      new String[] {Integer.toHexString(hwResult.
                          getCommandReturnCode()),
                                    sequenceName});
                } else {
                  resultPack.setMessage(pair, "IWNR2108E",
                      new String[] {hwResult.getMsgKey(), sequenceName});
                }
              }
            }
            return handleBadReturnCode(resultPack, hwResult);
          } else {

            Collection<PairExtended> pairsInCG =
                PairCollections.toPairExtendedCollection
                    (PairCollections.getPairsInCG(pairs));

            PairExtended pEx;

            for (Iterator<PairExtended> i = pairsInCG.iterator();
                 i.hasNext();) {
              pEx = i.next();
              // After a resync that is not yet duplex, the pairs go to Preparing with Prepared
              // pending. The whole source size is recorded as out of sync.
              pEx.setNewState("Preparing");
              pEx.setNewPendingState("Prepared");
              pEx.setNewIsNew(true);
              pEx.setNewTimestamp("");
              pEx.setNewIsConsistent(false);
              pEx.setNewIsShadowing(true);
              pEx.setNewMsgID("IWNR2023I", cmdDate);
            }

            updatePairsInDB(pairsInCG);

            // Record the out-of-sync count for the pairs in the CG.
            Collection<PairLocal> oosPairs =
                Repository.pair.findPairsByDriverByInCG
                    (driverName, sessionName, sequenceName, true);
            long now = System.currentTimeMillis();
            for (PairLocal pl : oosPairs) {
              pl.addOutOfSyncCount(pl.getSourceSize().getValue(), now);
            }

          }
        }

      }

      // check the groups status to see if it is already duplex or was suspended and
      // could not spun

      if (nativeGroupState == 2
          || nativeGroupState == 9
          || instantDuplex
          || nativeGroupState == 5) {
        // now get pairs that are defined and add to cg

        Log.trace(this, METHOD, " group is duplex, looking for defined/suspended pairs ");
        HashMap<String, PairLocal> createdSourceList =
            new HashMap<String, PairLocal>();
        HashMap<String, PairLocal> startedSourceList =
            new HashMap<String, PairLocal>();

        String sourceID;
        String targetID;
        ArrayList<SVCVolumeIdentification> sourceListCreate =
            new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetListCreate =
            new ArrayList<SVCVolumeIdentification>();

        ArrayList<SVCVolumeIdentification> sourceListResync =
            new ArrayList<SVCVolumeIdentification>();
        ArrayList<SVCVolumeIdentification> targetListResync =
            new ArrayList<SVCVolumeIdentification>();

        SVCVolumeIdentification sourceSVCCreate;
        SVCVolumeIdentification targetSVCCreate;
        SVCVolumeIdentification sourceSVCResync;
        SVCVolumeIdentification targetSVCResync;

        for (Iterator<PairLocal> i = pairs.iterator();
             i.hasNext();) {
          pair = i.next();

          // A pair outside the hardware group in state Defined or Target Available goes onto both
          // the create list and the resync list. A Suspended pair goes only onto the resync list.
          if (!pair.getIsInHWConsistencyGroup()) {

            // ok we found a pair and it is not in group - is it defined or suspended
            Log.trace(this, METHOD,
                " found a pair and it's state is =" + pair.getState());
            if (pair.getState().equalsIgnoreCase("Defined")
                || (pair.getState().equalsIgnoreCase("Target Available"))) {
              // this pair still needs to be created

              try {
                sourceID = pair.getSourceID();
                targetID = pair.getTargetID();
                sourceSVCCreate = new SVCVolumeIdentification(sourceID);
                targetSVCCreate = new SVCVolumeIdentification(targetID);
                // When reversed, the target volume is sent in the source position. The map is
                // keyed by that volume, so a result reporting it can be traced back to the pair.
                if (driverStatus == 1) {
                  Log.trace(this, METHOD,
                      " added pair to create list in reverse (Master/Tgt)");
                  sourceListCreate.add(targetSVCCreate);
                  targetListCreate.add(sourceSVCCreate);

                  // no need for the islands of information so store pointer to sourceID

                  createdSourceList.put(pair.getTargetID(), pair);
                } else {
                  Log.trace(this, METHOD, " added pair to create list");
                  sourceListCreate.add(sourceSVCCreate);
                  targetListCreate.add(targetSVCCreate);

                  // no need for the islands of information so store pointer to sourceID

                  createdSourceList.put(pair.getSourceID(), pair);
                }
              } catch (VolumeBuildException vbe) {
                resultPack.setMessage(pair, "IWNR2999E");
              }
            }
            // if the pairs wasn't suspended at master or it is getting duplex issue a create first
            if ("Defined".equals(pair.getState())
                || "Suspended".equals(pair.getState())
                || "Target Available".equals(pair.getState())) {
              // this pair still needs to be resynced
              try {
                sourceID = pair.getSourceID();
                targetID = pair.getTargetID();
                sourceSVCResync = new SVCVolumeIdentification(sourceID);
                targetSVCResync = new SVCVolumeIdentification(targetID);

                if (driverStatus == 1) {
                  Log.trace(this, METHOD,
                      " added pair to resync list in reverse (Master/Tgt)");
                  sourceListResync.add(targetSVCResync);
                  targetListResync.add(sourceSVCResync);

                  // no need for the islands of information so store pointer to sourceID

                  startedSourceList.put(pair.getTargetID(), pair);
                } else {
                  Log.trace(this, METHOD, " added pair to resync list");
                  sourceListResync.add(sourceSVCResync);
                  targetListResync.add(targetSVCResync);

                  // no need for the islands of information so store pointer to sourceID

                  startedSourceList.put(pair.getSourceID(), pair);
                }
              } catch (VolumeBuildException vbe) {
                resultPack.setMessage(pair, "IWNR2999E");
              }
            }
          } else {
            // this was a pair in the cg so check if it was suspended so we can
            // mark dirty and then make it Prepared

            if ("Suspended".equals(pair.getState())) {
              String state = "Preparing";
              String pendState = "Prepared";
              boolean pairIsConsistent = false;

              if (nativeGroupState == 2
                  || nativeGroupState == 9
                  || instantDuplex) {
                state = "Prepared";
                pendState = "";
                pairIsConsistent = true;
              }

              Repository.pair.updatePairInformation
                  (pair, state, false, "", pairIsConsistent, true, true);
              pair.setPendingState(pendState);
              Repository.pair.updatePairPendingState(pair);

              resultPack.setMessage(pair, "IWNR2011I");
            }
          }
        }

        // now go through each list depending on what is inside.
        //  the first one in has to be the master for the list
        // this will create the rcrelationship
        SVCVolumeIdentification[] sourceSVCs;
        SVCVolumeIdentification[] targetSVCs;

        RemoteCopyFlags rcFlagsCreate;

        if (sourceListCreate.size() > 0) {
          Log.trace(this, METHOD, " create list was not empty");

          // With the driver forward and the sequence running backwards, new relationships are
          // refused. The method returns at once with IWNR2734E, before any resync of the other
          // pairs.
          if ((driverStatus == 0) && (sequenceDirection == false)) {
            Log.trace(this, METHOD, "Can not create pair(s) since sequence is running h2->h1");
            setPairErrorMessages(createdSourceList, "IWNR2734E", resultPack, 101);
            return resultPack.cmdExit();
          }

          // only create the relationship
          rcFlagsCreate = new RemoteCopyFlags(101, copyType);

          try {
            sourceSVCs = new SVCVolumeIdentification[sourceListCreate.size()];
            sourceSVCs = sourceListCreate.toArray(sourceSVCs);
            targetSVCs = new SVCVolumeIdentification[targetListCreate.size()];
            targetSVCs = targetListCreate.toArray(targetSVCs);

            Log.trace(this, METHOD,
                "issuing create in start for pairs not in cg: "
                    + sGroup);
            hwResult = hwRemoteCopyCmd
                (rcFlagsCreate, sourceSVCs, targetSVCs, "Create");
            Log.trace(this, METHOD,
                "added pairs hwResult: " + hwResult.toString());
          } catch (HWException hwe) {
            return saveExceptionResults(resultPack, hwe);
          }

          // With no per-pair results, a nonzero result fails the command as a whole. With per-pair
          // results, each pair is resulted and then sorted into failed, detach, already-existing
          // or change-volume lists.
          if (hwResult.getTheResults() == null
              && hwResult.getResultType() != 0) {
            return handleBadNonPairReturnCode(resultPack, hwResult);
          } else if (hwResult.getTheResults() != null) {

            //----------------------------------------------------------------------------
            // Result the pairs.
            //----------------------------------------------------------------------------
            resultPack = resultPair
                (createdSourceList, hwResult, resultPack, 101);

            CommandResult theResults[] = hwResult.getTheResults();
            ArrayList<PairLocal> failedPairs =
                new ArrayList<PairLocal>(theResults.length);
            ArrayList<PairLocal> pairsToDetach =
                new ArrayList<PairLocal>(theResults.length);
            ArrayList<PairLocal> alreadyExistingPairs =
                new ArrayList<PairLocal>(theResults.length);

            ArrayList<PairLocal> pairsToCreateCV =
                new ArrayList<PairLocal>(theResults.length);

            for (int i = 0; i < hwResult.getTheResults().length; i++) {
              Log.trace(this, METHOD,
                  "Create pairs Results for pair: "
                      + theResults[i].getStorageIdentifier().toString()
                      + " "
                      + theResults[i].getMsgKey());
              Log.trace(this, METHOD,
                  "create pairs inserts: ", theResults[i].getInserts());

              pair = createdSourceList.get(theResults[i]
                                               .getStorageIdentifier().
                                                   toString());

              // A result that names the other volume of the pair is matched by scanning the
              // original pairs on both IDs, ignoring case. A result that matches no pair is
              // skipped.
              if (pair == null) {
                //there may be a target volume here instead of a source volume.
                Log.debug(this, METHOD,
                    "Looking at target volume for the pair - " + theResults[i]
                    .getStorageIdentifier());
                for (PairLocal pairFromOriginalList : pairs) {
                  if (pairFromOriginalList.getSourceID().
                      equalsIgnoreCase
                          (theResults[i].
                              getStorageIdentifier().toString())
                      || pairFromOriginalList.
                      getTargetID().equalsIgnoreCase
                      (theResults[i]
                           .getStorageIdentifier().
                               toString())) {
                    Log.debug(this, METHOD,
                        "Found pair in original list - using original pair");
                    pair = pairFromOriginalList;
                    break;
                  }
                }
                if (pair == null) {
                  // the hardware layer gave us an unexpected pair; drop through as something may 
                  // be broken.
                  Log.error(this, METHOD,
                      "HWLAYER returned an unexpected PAIR!!!");
                  continue;
                }
              }

              // if success update success list and continue
              if (!isCreatePairResultSuccessful(theResults[i])) {
                /* check if there is error msgs from storage controller and 
                 * also, check if it already exists */
                if (theResults[i].getInserts() != null 
                    && theResults[i].getInserts().length != 0) {
                  String hwReturnCode = theResults[i].getMsgKey();
                  Log.debug(this, METHOD,
                      "hwReturnCode = " + hwReturnCode);

                  // CMMVC5989E means the relationship must be detached as well as reported as
                  // failed.
                  if (hwReturnCode.equalsIgnoreCase("CMMVC5989E")) {
                    pairsToDetach.add(pair);
                    failedPairs.add(pair);
                  } else if (relationshipAlreadyExists(theResults[i])) {
                    // pair failed, but the relationship already exists;
                    // it is checked below
                    Log.debug(this, METHOD,
                        "Pair problem, but relationship already exists for "
                            + pair.getSourceID() + "->" + pair.getTargetID());
                    alreadyExistingPairs.add(pair);
                  } else {
                    failedPairs.add(pair);
                  }
                } else {
                  Log.info
                      (this,
                          METHOD,
                          "ERROR - No Inserts for the command result "
                          + "- no hwReturnCode can be detected! pair = "
                          + theResults[i].getStorageIdentifier());
                  failedPairs.add(pair);
                }
              } else {
                pairsToCreateCV.add(pair);
              }
            }

            if (!pairsToDetach.isEmpty()) {
              // Detach problems are only logged. The start carries on with the resync of the
              // remaining pairs.
              RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, copyType);
              rcFlagsDetach.addOption(503);
              Log.debug(this, METHOD,
                  "Detaching pairs that failed but need to be detached...");
              try {
                hwRemoteCopyCmd(rcFlagsDetach, pairsToDetach, pendingMasterTgt, "Detach");
              } catch (VolumeBuildException vbe) {
                Log.error(this, METHOD, 
                    "Unable to build one or more volumes while attempting to detach pairs from hardware - pairs " +
                    "will not be detached.");
                Log.exception(this, METHOD, vbe);
                
              } catch (HWException hwe) {
                Log.error(this, METHOD, 
                    "A hardware exception occurred while attempting to detach pairs from the hardware");
                Log.exception(this, METHOD, hwe);
              }
              
            }


            if (!alreadyExistingPairs.isEmpty()) {
              try {
                // Relationships are matched to alreadyExistingPairs by position. The query must
                // therefore return them in the order the pairs were passed, and never more of them
                // than there are pairs.
                RelationshipResult relResult = hwQueryRemoteCopyPairs
                    (alreadyExistingPairs, driverStatus == 1, getCopyType());
                if (relResult.getResultType() == 0) {
                  Relationship[] relationships = relResult.getTheRelationships();
                  for (int i = 0; i < relationships.length; i++) {
                    pair = alreadyExistingPairs.get(i);
                    String pairState = "Defined";
                    String pendState = "";
                    boolean isNew = true;
                    boolean isConsistent = false;
                    boolean isShadowing = false;

                    //SVC specific query - so only do this for SC
                    if (relationships[i] instanceof SVCContinuousRelationship) {
                      SVCContinuousRelationship theRelationship = 
                          (SVCContinuousRelationship) 
                          relationships[i];

                      String pairString = "";
                      if (driverStatus == 1) {
                        //The relationship direction was setup for the start in this driver - so flip it for the log...
                        pairString = pair.getSourceID() + "->" + pair.getTargetID();
                      } else {
                        pairString = pair.getTargetID() + "->" + pair.getSourceID() + " (reversed)";
                      }

                      Log.
                          debug(
                              this,
                              METHOD,
                              "Pair " + pairString + " is in state " + theRelationship.getPairState() + " (" + theRelationship.getNativeState() + "), and cg = "
                              + theRelationship.getConsistencyGroup());

                      //if any pair is in a consistency group already
                      if (theRelationship.getConsistencyGroup() != null) {
                        //not going to handle this right now ...
                        Log.
                            debug(
                                this,
                                METHOD,
                                "Pair " + pairString + " is in a consistency group - not assimilating");
                        pairState = "Defined";
                        failedPairs.add(pair);
                        resultPack.setMessage(pair, "IWNR2108E",
                                              new String[] {"CMMVC6216E", sequenceName
                                              });
                      }
                      //if any pair is the wrong copy type, we can't handle that right now ...
                      else if (theRelationship.getCopyType() != getCopyType()) {
                        pairState = "Defined";
                        failedPairs.add(pair);

                        if (theRelationship.getCopyType() != 0) {
                          Log.debug(this, METHOD,
                              "Pair " + pairString + " has Copy Type of " 
                              + theRelationship.getCopyType() 
                              + " but needs to be " + getCopyType());
                          resultPack.setMessage(pair, "IWNR2108E",
                                                new String[] {"CMMVC6238E",
                                                              sequenceName
                                                });
                        } else {
                          resultPack.setMessage(pair, "IWNR2108E",
                                                new String[] {"CMMVC6216E",
                                                              sequenceName
                                                });
                        }

                      } else { //else not in a consistency group and the copy types are the same.

                        boolean correctCV = true;
                        boolean cvExists = true;

                        // The hardware change-volume names are compared with the target nicknames
                        // of this session's change-volume pairs in masterchangeSeq and
                        // auxchangeSeq. A null or blank name on either side means no change
                        // volumes exist yet, so they are created later instead of being treated as
                        // a mismatch.
                        if (isChangeVolume()) {

                          Collection<PairLocal> changeVolToQuery = new ArrayList
                          <PairLocal>();
                          changeVolToQuery.add(pair);

                          RelationshipResult cvRelationships =
                              hwQueryRemoteCopyPairs
                              (changeVolToQuery, pendingMasterTgt,
                                  getCopyType());
                          Relationship[] cvRelationshipsArray =
                              cvRelationships
                              .getTheRelationships();
                          SVCContinuousRelationship theCVRelationship =
                              (SVCContinuousRelationship)
                              cvRelationshipsArray
                              [0];

                          PairLocal changeVolMaster =
                              Repository.pair.findPairBySourceAndSequence
                              (pair.getSourceID(), sessionName,
                                  masterchangeSeq);
                          PairLocal changeVolTarget =
                              Repository.pair.findPairBySourceAndSequence
                              (pair.getTargetID(), sessionName,
                                  auxchangeSeq);

                          Log.trace(this, METHOD,
                              "Hardware Master Change Volume: "
                                  + theCVRelationship
                                  .getMaster_change_vdisk_name()
                                  + " Session Master Change Volume: "
                                  + changeVolMaster.getTargetNickname());
                          Log.trace(this, METHOD,
                              "Hardware Target Change Volume: "
                                  + theCVRelationship
                                  .getAux_change_vdisk_name()
                                  + " Session Target Change Volume: "
                                  + changeVolTarget.getTargetNickname());

                          if ((theCVRelationship.getMaster_change_vdisk_name() != null && theCVRelationship.getAux_change_vdisk_name() != null) 
                              && !(theCVRelationship.getMaster_change_vdisk_name().equals(" ") || theCVRelationship.getAux_change_vdisk_name().equals(" "))) {
                            // Only the first mismatch is reported. The auxiliary check is skipped
                            // once the master check has failed.
                            if (!theCVRelationship.getMaster_change_vdisk_name
                                ().equals(changeVolMaster.getTargetNickname())) {
                              resultPack.setMessage(pair, "IWNR2749E", new
                                  String[] {changeVolMaster.getSourceID(),
                                            changeVolMaster.getTargetID()});
                              failedPairs.add(pair);
                              correctCV = false;
                            }
                            if (!theCVRelationship.getAux_change_vdisk_name
                                ().equals(changeVolTarget.getTargetNickname()) && correctCV) {
                              resultPack.setMessage(pair, "IWNR2749E", new
                                  String[] {changeVolTarget.getSourceID(),
                                            changeVolTarget.getTargetID()});
                              failedPairs.add(pair);
                              correctCV = false;
                            }
                          } else {
                            cvExists = false;
                          }
                        }

                        if (correctCV) {
                          // pair appears to have the right direction, and cg, so figure out what to do with it...
                          switch (theRelationship.getNativeState()) {
                          // if suspended or infinite degredation, we can handle it with a resync
                            case 0:
                            case 4:
                            case 7:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is suspended.  Adding to resync list.");
                              pairState = "Suspended";
                              if (isChangeVolume() && !cvExists) {
                                pairsToCreateCV.add(pair);
                              }

                              try {
                                sourceID = pair.getSourceID();
                                targetID = pair.getTargetID();

                                sourceSVCResync =
                                    new SVCVolumeIdentification(sourceID);
                                targetSVCResync =
                                    new SVCVolumeIdentification(targetID);

                                if (driverStatus == 1) {
                                  Log.trace(this, METHOD,
                                      " added pair to resync list in reverse (Master/Tgt)");

                                  // A Defined or Target Available pair was already queued for
                                  // resync in the loop above. That is why this branch checks the
                                  // list before adding the volumes.
                                  if (!sourceListResync.contains(targetSVCResync)) {
                                    sourceListResync.add(targetSVCResync);
                                    targetListResync.add(sourceSVCResync);
                                  }

                                  // no need for the islands of information so store pointer to sourceID

                                  startedSourceList.put(pair.getTargetID(),
                                                        pair);
                                } else {
                                  Log.trace(this, METHOD,
                                      " added pair to resync list");

                                  if (!sourceListResync.contains(sourceSVCResync)) {
                                    sourceListResync.add(sourceSVCResync);
                                    targetListResync.add(targetSVCResync);
                                  }

                                  startedSourceList.put(pair.getSourceID(),
                                                        pair);
                                }
                              } catch (VolumeBuildException vbe) {
                                resultPack.setMessage(pair, "IWNR2999E");
                              }
                              break;
                            case 2:
                            case 5:
                            case 9:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is copying.");
                              //TODO:  Add pairs to CG and update status
                              if (isChangeVolume()) {
                                // The copying pair is fractured and then queued for resync with no
                                // duplicate check. If the fracture fails, it is only logged.
                                Collection<PairLocal> pairList = new ArrayList<PairLocal>();
                                pairList.add(pair);
                                ArrayList<SVCVolumeIdentification []> sourceTargetList = getSVCVolumeIdentificationFromPairLocalList(pairList, resultPack);
                                try {
                                  RemoteCopyFlags rcFlagsStop =
                                      new RemoteCopyFlags(3);
                                  hwResult = hwRemoteCopyCmd
                                      (rcFlagsStop, 
                                          sourceTargetList.get(0), 
                                          sourceTargetList.get(1), "Fracture");
                                  Log.trace(this, METHOD,
                                      "issued fracture hwResult: " + hwResult.
                                      toString());
                                } catch (HWException hwe) {
                                  Log.exception(this, 
                                  "start: exception trying " 
                                  + "to fracture pairs to add to CG", hwe);
                                }
                                sourceListResync.add(sourceTargetList.get(0)[0]);
                                targetListResync.add(sourceTargetList.get(1)[0]);
                                if (!cvExists) {
                                  pairsToCreateCV.add(pair);
                                }
                              }
                              pairState = "Preparing";
                              pendState = "Prepared";
                              isShadowing = true;
                              break;
                            default:
                              Log.
                                  debug(
                                      this,
                                      METHOD,
                                      "Pair " + pairString + " is not in a state to be resynced - " + theRelationship.getPairState() + "(" 
                                      + theRelationship.getNativeState() + ")");
                              failedPairs.add(pair);
                              pairState = "Defined";
                              isShadowing = false;
                              resultPack.setMessage(pair, "IWNR2108E",
                                                    new String[] {"CMMVC6216E", sequenceName});
                          }
                        }
                      }
                    } else {
                      pairState = "Defined";
                      failedPairs.add(pair);
                      resultPack.setMessage(pair, "IWNR2116E",
                                            new String[] {sequenceName});
                    }
                    // Every queried pair is written back, including failed ones, and each gets
                    // IWNR2023I. Only pairs left Preparing get their whole source size recorded as
                    // out of sync.
                    Repository.pair.updatePairInformation
                        (
                            pair,
                            pairState,
                            pendState,
                            isNew,
                            "",
                            isConsistent,
                            isShadowing,
                            new CmdResult("IWNR2023I",
                                new String[0]));
                    Repository.pair.updatePairPendingState(pair);
                    if ("Preparing".equals(pairState)) {
                      PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                      pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
                    }            }

                } else {
                  //could not query.  Not much we can do here except bail on all of the 
                  //pairs because they probably weren't marked properly (like a proxy connection dropped)
                  Log.
                      debug(this, METHOD,
                          "Query for the relationships failed due to " + relResult.getMsgKey());
                  // If the query fails, none of the existing relationships can be judged. All of
                  // them fail with IWNR2116E.
                  failedPairs.addAll(alreadyExistingPairs);
                  for (PairLocal failedPair : alreadyExistingPairs) {
                    resultPack.setMessage(failedPair, "IWNR2116E",
                                          new String[] {sequenceName});
                  }
                }
              } catch (VolumeBuildException vbe) {
                Log.error(this, METHOD, 
                    "Unable to build one or more volumes while attempting to query relationships.");
                Log.exception(this, METHOD, vbe);
                failedPairs.addAll(alreadyExistingPairs);
              } catch (HWException hwe) {
                Log.error(this, METHOD, 
                    "A hardware exception occurred while attempting to query relationships");
                Log.exception(this, METHOD, hwe);
                failedPairs.addAll(alreadyExistingPairs);
              }
            }
            
            // Master change volumes are added first and auxiliary ones second. A failure at either
            // step sends the pair to failedPairs, which removes it from the resync lists below.
            if (!pairsToCreateCV.isEmpty()) {
              Collection<PairLocal> successfulMasterCVPairs = new ArrayList<PairLocal>(pairsToCreateCV.size());
              Collection<PairLocal> failedCVPairs = new ArrayList<PairLocal>(pairsToCreateCV.size());
              if (isChangeVolume()) {
                Log.trace(this, METHOD,
                    "Attempting to create Change Volumes on CG that already exists.");
                try {
                  CommandResult masterChangeVolResult = 
                      addChangeVolumes
                      (7,
                          pairsToCreateCV, pendingMasterTgt);
                  if (masterChangeVolResult.getResultType() != 
                      0) {
                    Log.trace(this, METHOD,
                        "Getting Master Pairs that failed to create Change Volumes");
                    CommandResult[] theCVResults = masterChangeVolResult.
                        getTheResults();
                    for (CommandResult cvResults : theCVResults) {
                      // CV results are matched back to pairs through the map built from the
                      // incoming pairs, keyed by storage identifier.
                      pair = sourceIDMapToPairLocal.get(cvResults.getStorageIdentifier().toString());
                      if (cvResults.getResultType() == 0) {
                        successfulMasterCVPairs.add(pair);
                      } else {
                        String result = cvResults.getMsgKey().toUpperCase().trim();
                        resultPack.setMessage(pair, "IWNR2748E", 
                            new String[] {
                          pair.getSourceID(), pair.getTargetID(), result});
                        failedCVPairs.add(pair);
                      }
                    }
                  } else {
                    Log.trace(this, METHOD,
                        "Master Change Volumes successfully created");
                    successfulMasterCVPairs = pairsToCreateCV;
                  }

                  // Auxiliary change volumes are added only for pairs whose master change volume
                  // succeeded. A pair therefore never gets an auxiliary change volume without a
                  // master one.
                  if (!successfulMasterCVPairs.isEmpty()) {
                    CommandResult auxChangeVolResult = 
                        addChangeVolumes
                        (8, 
                            successfulMasterCVPairs, pendingMasterTgt);
                    if (auxChangeVolResult.getResultType() != 
                        0) {
                      Log.trace(this, METHOD,
                          "Getting Auxilliary Pairs that failed to create Change Volumes");
                      CommandResult[] theCVResults = auxChangeVolResult.getTheResults();
                      for (CommandResult cvResults : theCVResults) {
                        pair = sourceIDMapToPairLocal.get(cvResults.getStorageIdentifier().toString());
                        if (cvResults.getResultType() != 0) {
                          String result = cvResults.getMsgKey().toUpperCase().trim();
                          resultPack.setMessage(pair, "IWNR2756E", 
                              new String[] {
                            pair.getSourceID(), pair.getTargetID(), result});
                          failedCVPairs.add(pair);
                        }
                      }
                    } else {
                      Log.trace(this, METHOD,
                          "Auxilliary Change Volumes successfully created");
                    }
                  }                

                if (!failedCVPairs.isEmpty()) {
                    pairsToDetach.addAll(failedCVPairs);
                    failedPairs.addAll(failedCVPairs);
                }
                } catch (Exception e) {
                  Log.exception(this, METHOD, e);
                }
              }
            }
            
            // Failed pairs are removed from the resync lists in the same orientation they were
            // added in, so a reversed driver removes the target-first entries.
            if (!failedPairs.isEmpty()) {
              for (PairLocal failedPair : failedPairs) {
                try {
                  sourceID = failedPair.getSourceID();
                  targetID = failedPair.getTargetID();

                  sourceSVCResync = new SVCVolumeIdentification(sourceID);
                  targetSVCResync = new SVCVolumeIdentification(targetID);

                  //The relationship must have come from the restricted direction to begin with - so flip the pair...
                  if (driverStatus == 1) {
                    Log.trace(this, METHOD,
                        " removing failed pair " + failedPair.getTargetID()
                            + " from resync list in reverse (Master/Tgt)");
                    sourceListResync.remove(targetSVCResync);
                    targetListResync.remove(sourceSVCResync);

                    startedSourceList.remove(failedPair.getTargetID());
                  } else {
                    Log.trace(this, METHOD,
                        " remove pair " + failedPair.getSourceID()
                            + " from resync list");
                    sourceListResync.remove(sourceSVCResync);
                    targetListResync.remove(targetSVCResync);

                    startedSourceList.remove(failedPair.getSourceID());
                  }
                } catch (Exception e) {
                  Log.exception(this, "exception removing failed pair from resync lists", e);
                }
              }
              
            }
            

          }
        }

        if (sourceListResync.size() > 0) {
          Log.trace(this, METHOD, " resync list was not empty");

          sourceSVCs = new SVCVolumeIdentification[sourceListResync.size()];
          sourceSVCs = sourceListResync.toArray(sourceSVCs);
          targetSVCs = new SVCVolumeIdentification[targetListResync.size()];
          targetSVCs = targetListResync.toArray(targetSVCs);

          // The cycling mode and period are set on the relationships before they are resynced. A
          // failure here is only logged and does not stop the resync.
          if (isChangeVolume()) {
            RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag(rules);
            RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag(rules);
            try {
              hwResult = hwRemoteCopyCmd(cyclingModeFlag, 
                  sourceSVCs, targetSVCs, "Change Cycling Mode");
              hwResult = hwRemoteCopyCmd(cyclingPeriodFlag, 
                  sourceSVCs, targetSVCs, "Change Cycling Period");
            } catch (HWException hwe) {
              Log.error(this, METHOD, "Unable to set Cycling Options for change volumes.");
              Log.exception(this, METHOD, hwe);
            }
          }  

          // The same direction rule applies to the resync of pairs outside the group. It returns
          // before the resync command is sent.
          if ((driverStatus == 0) && (sequenceDirection == false)) {
            Log.trace(this, METHOD, "Can not start pair(s) since sequence is running h2->h1");
            setPairErrorMessages(createdSourceList, "IWNR2734E", resultPack, 4);
            return resultPack.cmdExit();
          }
          
          rcFlagsCreate = new RemoteCopyFlags(4, copyType);
          rcFlagsCreate.addOption(503);

          try {
            Log.trace(this, METHOD, "issuing Resync in start sGroup: "
                + sGroup);
            hwResult = hwRemoteCopyCmd
                (rcFlagsCreate, sourceSVCs, targetSVCs, "Resync");
            Log.trace(this, METHOD,
                "Resync non-group pairs hwResult: " + hwResult.toString());
          } catch (HWException hwe) {
            return saveExceptionResults(resultPack, hwe);
          }

          // Per-pair results are matched through startedSourceList, which is keyed the same way as
          // the resync lists were filled.
          if (hwResult.getTheResults() != null) {
            resultPack = resultPair
                (startedSourceList, hwResult, resultPack, 4);
          } else if (hwResult.getResultType() != 0) {
            return handleBadNonPairReturnCode(resultPack, hwResult);
          }
        }
      } else {
        if (nativeGroupState != 5) {
          // The group was resynced but did not reach a state that can take pairs. Every pair gets
          // IWNR2011I and no pairs are added.
          resultPack.setAllMsgs("IWNR2011I");
        }
      }
    } else { // proceed the rest of the pairs here have to Create Group
      //------------------------------------------------------------------------
      // If a consistency group does not exist, create one.
      //------------------------------------------------------------------------
      if (sGroup == null) {
        Log.trace(this, METHOD, " no group name so create a group ");

        // When the sequence runs backwards, the group and its relationships are built from the
        // target system to the source system. pendingMasterTgt marks this so the volume lists and
        // queries below are flipped to match.
        if (sequenceDirection == false) {

          Log.trace(this, METHOD, 
              "conGroupName=null: Creating CG (switching system & target system names) "
              + "h2->h1 and marking MASTER_TARGET");

          tgtSystemName = sourceSystemName;
          systemName = targetSystemName;
          pendingMasterTgt = true;
        }

        SVCRemoteCopyConsistencyGroup newGroup = null;
        // If both sides are on the same system, a local group is built with the copy type.
        // Otherwise a remote group is built, and it needs a partnership between the two systems.
        if (systemName.equals(tgtSystemName)) {
          newGroup = new SVCRemoteCopyConsistencyGroup
              (systemName, null, copyType);
        } else {
          newGroup = new SVCRemoteCopyConsistencyGroup
              (systemName, null, tgtSystemName);
          newGroup.setCopyType(copyType);
          
          boolean hasPartnership = verifyPartnershipExists(systemName, tgtSystemName, sGroup);

          // Without a partnership, IWNR2111E is stored on every pair of this driver and returned
          // alone. No group is created in that case.
          if (!hasPartnership) {
            Repository.pair.updatePairLastResultsByDriver
            (driverName,
                sessionName,
                new CmdResult("IWNR2111E",
                    new String[] {systemName, tgtSystemName}),
                    sequenceName);
            return new CmdResult[] {new CmdResult("IWNR2111E", new String[] {
              systemName, tgtSystemName},
              cmdDate)};
          }
        }

        String newcgName = null;

        // SVC names are limited to 15 characters
        if (sessionName.length() <= 15) {
          newcgName = sessionName;
        }

        // When the name is null, the group is created without a session-based name.
        newGroup.setCgNameForCreate(newcgName);

        RemoteCopyCGFlags rcCGFlagsCreate =
            new RemoteCopyCGFlags(100);

        Log.trace(this, METHOD, "about to create copy group in start "
            + "cgName: " + newGroup
            + ", cgName.getSystemName() = " + newGroup.getSystemName()
            + ", cgName.getRemoteSystemName() = "
            + newGroup.getRemoteClusterName());

        SVCConsistencyGroupResult syncSetResult = null;
        try {
          syncSetResult =
              (SVCConsistencyGroupResult) hwRemoteCopyGroupCmd
                  (rcCGFlagsCreate, newGroup, null, "Create_CG");
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }

        if (syncSetResult.getResultType() != 0) {
          return handleBadReturnCode(resultPack, syncSetResult);
        }
        // The created group is stored at driver level so that later starts find it through
        // getConsistencyGroup.
        sGroup = (SVCRemoteCopyConsistencyGroup)
            syncSetResult.getConsistencyGroup();
        Log.trace(this, METHOD, "con group created   cgName: "
            + newGroup.getCGroupName()
            + ", sGroup = " + sGroup);

        // update repository group to embed the consistency group
        updateConsistencyGroup(sGroup);

      }

      ArrayList<SVCVolumeIdentification> sourceList =
          new ArrayList<SVCVolumeIdentification>();
      ArrayList<SVCVolumeIdentification> targetList =
          new ArrayList<SVCVolumeIdentification>();
      SVCVolumeIdentification sourceSVC;
      SVCVolumeIdentification targetSVC;

      Log.trace(this, METHOD,
          "driverStatus = " + driverStatus + " (MASTER_TARGET = "
          + 1 + "), pendingMasterTgt = "
          + pendingMasterTgt);
      // add them to the group list to start later

      for (Iterator<PairLocal> i = pairs.iterator();
           i.hasNext();) {
        pair = i.next();

        try {
          sourceSVC = new SVCVolumeIdentification(pair.getSourceID());
          targetSVC = new SVCVolumeIdentification(pair.getTargetID());
          if (pendingMasterTgt != false) {
            sourceList.add(targetSVC);
            targetList.add(sourceSVC);
          } else {
            sourceList.add(sourceSVC);
            targetList.add(targetSVC);
          }
        } catch (VolumeBuildException vbe) {
          resultPack.setMessage(pair, "IWNR2999E");
        }
        pairsToStart.add(pair);
      }

      // Return if no pairs are eligible to start.
      if (pairsToStart.isEmpty()) {
        return resultPack.cmdExit(false);
      }

      //------------------------------------------------------------------------
      // Create the relationships.
      // do the create first and then if the cg is not empty then kick off a
      // resync to get all of them
      //------------------------------------------------------------------------
      RemoteCopyFlags rcFlagsCreate;

      // this can be used for all op calls for the first time if no pairs were in
      rcFlagsCreate = new RemoteCopyFlags(101, copyType);
      // On this path the relationships are created directly inside the group. On the
      // existing-group path above, they are created on their own and then resynced individually.
      rcFlagsCreate.setConsistencyGroup(sGroup.getCGroupName());

      try {
        SVCVolumeIdentification[] sourceSVCs =
            new SVCVolumeIdentification[sourceList.size()];
        sourceSVCs = sourceList.toArray(sourceSVCs);
        SVCVolumeIdentification[] targetSVCs =
            new SVCVolumeIdentification[targetList.size()];
        targetSVCs = targetList.toArray(targetSVCs);

        Log.trace(this, METHOD,
            "issuing create in start sGroup: "
                + sGroup + " rcFlagsCreate.getCopyType() = "
                + rcFlagsCreate.getCopyType());
        hwResult = hwRemoteCopyCmd
            (rcFlagsCreate, sourceSVCs, targetSVCs, "Create");
        Log.trace(this, METHOD,
            "added pairs hwResult: " + hwResult.toString());
      } catch (HWException hwe) {
        return saveExceptionResults(resultPack, hwe);
      }
      
      //This is for storing success pairs into the changeVolume list
      ArrayList<PairLocal> successfulPairs;
      ArrayList<PairLocal> pairsToAddChangeVolumes;
      ArrayList<PairLocal> pairsToDetach;

      // These pairs already existed without change volumes. They are given change volumes along
      // with the newly created pairs.
      Collection<PairLocal> existingPairsNoCV = new ArrayList<PairLocal>();
      if (hwResult.getTheResults() == null
          && hwResult.getResultType() != 0) {
        return handleBadNonPairReturnCode(resultPack, hwResult);
      } else if (hwResult.getTheResults() != null) {
        int resultLength = hwResult.getTheResults().length;
        Log.trace(this, METHOD, "# of pairs " + resultLength);

        //----------------------------------------------------------------------------
        // If the result type was success, then all pairs were created successfully.
        // Then, update the pairs in the database.
        //----------------------------------------------------------------------------
        CommandResult[] theResults = hwResult.getTheResults();
        successfulPairs = new ArrayList<PairLocal>(theResults.length);
        pairsToAddChangeVolumes = new ArrayList<PairLocal>(theResults.length);
        pairsToDetach = new ArrayList<PairLocal>(theResults.length);
        // If the whole create succeeded, all of the driver's pairs are marked Defined and in the
        // group in a single repository update. The per-pair result loop is then skipped.
        if (hwResult.getResultType() == 0) {
          emptyGroup = false;
          boolean isNew = true;
          boolean isShadowing = false;
          boolean isConsistent = false;
          boolean isInCG = true;
          boolean updateOnlyIfInCG = false;
          Repository.pair.updatePairInfoByDriver
              (
                  sessionName,
                  driverName,
                  "Defined",
                  isNew,
                  "",
                  isConsistent,
                  isShadowing,
                  isInCG,
                  null,
                  updateOnlyIfInCG,
                  sequenceName);
          successfulPairs.addAll(pairsToStart);
        } 
        
        //----------------------------------------------------------------------------
        // Result the pairs.
        //----------------------------------------------------------------------------
        else {
          ArrayList<PairLocal> failedPairs =
              new ArrayList<PairLocal>(theResults.length);
          ArrayList<PairLocal> alreadyExistingPairs =
              new ArrayList<PairLocal>(theResults.length);

          for (int i = 0; i < theResults.length; i++) {
            Log.trace(this, METHOD, "Create pairs Results for pair: "
                + theResults[i].getStorageIdentifier() + " " + theResults[i].
                    getMsgKey()
                + " create pairs inserts: ", theResults[i].getInserts());

            pair = sourceIDMapToPairLocal
                .get(theResults[i].getStorageIdentifier().toString());

            if (pair == null) {

              // the hardware layer gave us an unexpected pair;
              // drop through as something may be broken.

              Log.error(this, METHOD,
                  "ERROR - HardwareLayer returned an unexpected pair!!! - "
                      + theResults[i].getStorageIdentifier());

              //Dropping down here and trying to salvage whatever there was.

              for (PairLocal pairFromOriginalList : pairs) {
                if (pairFromOriginalList
                    .getSourceID().equalsIgnoreCase(theResults[i].
                        getStorageIdentifier().toString()) || pairFromOriginalList
                    .getTargetID()
                    .equalsIgnoreCase(theResults[i].getStorageIdentifier()
                        .toString())) {
                  Log.debug(this, METHOD,
                      "Found pair in original list - using original pair");
                  pair = pairFromOriginalList;
                  break;
                }
              }
              if (pair == null) {
                continue;
              }
            }

            if (!isCreatePairResultSuccessful(theResults[i])) {
              // report the failure and continue.
              String hwReturnCode = theResults[i].getMsgKey();
              String[] inserts = new String[] {hwReturnCode, getSequenceName()};

              Log.debug(this, METHOD, "hwReturnCode = " + hwReturnCode);
              if (relationshipAlreadyExists(theResults[i])) {
                // pair failed, but the relationship already exists;
                // it is checked below
                Log.debug(this, METHOD,
                    "Relationship already exists for " + pair.getSourceID()
                        + "->" + pair.getTargetID());
                alreadyExistingPairs.add(pair);
              } else {
                // CMMVC5989E is the one failure whose relationship is detached again. Every other
                // failure is only reported.
                if ("CMMVC5989E".equals(hwReturnCode)) {
                  pairsToDetach.add(pair);
                }
                resultPack.setMessage(pair, "IWNR2108E", inserts);
                failedPairs.add(pair);
              }
            } else {
              // we know we successfully created this pair so mark it's state

              emptyGroup = false;

              successfulPairs.add(pair);

              Repository.pair.updatePairInformation(
                  pair,
                  "Defined",
                  "",
                  true,
                  "",
                  false,
                  false,
                  theResults[i],
                  0,
                  true,
                  pair.getDirection()); // this is being used on a per pair basis
            }
          }

          // Query the relationships that already exist on the hardware.
          if (!alreadyExistingPairs.isEmpty()) {
            try {
              // As above, relationships[i] belongs to alreadyExistingPairs.get(i), so the order of
              // the query result must follow the order of the list.
              RelationshipResult relResult = hwQueryRemoteCopyPairs
                  (alreadyExistingPairs, pendingMasterTgt, getCopyType());
              if (relResult.getResultType() == 0) {
                Relationship[] relationships = relResult.getTheRelationships();
                for (int i = 0; i < relationships.length; i++) {
                  pair = alreadyExistingPairs.get(i);
                  String pairState = "Defined";
                  String pendState = "";
                  boolean isNew = true;
                  boolean isConsistent = false;
                  boolean isShadowing = false;

                  if (relationships[i] instanceof SVCContinuousRelationship) {
                    SVCContinuousRelationship theRelationship = 
                        (SVCContinuousRelationship) 
                        relationships[i];

                    String pairString = "";
                    if (pendingMasterTgt) {
                      pairString = pair.getSourceID() + "->" + pair.getTargetID();
                    } else {
                      pairString = pair.getTargetID() + "->" + pair.getSourceID() + " (reversed)";
                    }

                    Log.
                        debug(
                            this,
                            METHOD,
                            "Pair " + pairString + " is in state " + theRelationship.getPairState() + " (" 
                            + theRelationship.getNativeState() + "), and cg = " + theRelationship.getConsistencyGroup());

                    //if any pair is in a consistency group already
                    if (theRelationship.getConsistencyGroup() != null) {
                      //not going to handle this right now ...
                      Log.
                          debug(
                              this,
                              METHOD,
                              "Pair " + pairString + " is in a consistency group - not assimilating");
                      pairState = "Defined";
                      failedPairs.add(pair);
                      resultPack.setMessage(pair, "IWNR2108E", new String[] {
                        "CMMVC6216E",
                          sequenceName});
                    }
                    //if any pair is the wrong copy type, we can't handle that right now ...
                    else if (theRelationship.getCopyType() != getCopyType()) {
                      pairState = "Defined";
                      failedPairs.add(pair);

                      if (theRelationship.getCopyType() != 0) {
                        Log.
                            debug(
                                this,
                                METHOD,
                                "Pair " + pairString + " has Copy Type of "
                                    + theRelationship.getCopyType() 
                                    + " but needs to be " + getCopyType());
                        resultPack.setMessage(pair, "IWNR2108E", new String[] {
                          "CMMVC6238E",
                            sequenceName});
                      } else {
                        resultPack.setMessage(pair, "IWNR2108E", new String[] {
                          "CMMVC6216E",
                            sequenceName});
                      }

                    } else { //else not in a consistency group and the copy types are the same.

                      boolean correctCV = true;
                      boolean cvExists = true;

                      if (isChangeVolume()) {

                        Collection<PairLocal> changeVolToQuery = new ArrayList
                        <PairLocal>();
                        changeVolToQuery.add(pair);

                        RelationshipResult cvRelationships =
                            hwQueryRemoteCopyPairs
                            (changeVolToQuery, pendingMasterTgt,
                                getCopyType());
                        if (cvRelationships.getResultType() != 
                            0) {
                          Log.trace(this, METHOD,
                              "Unable to get the change volume relationship");
                          // This returns the create result held in hwResult, which stops the whole
                          // start.
                          return handleBadReturnCode(resultPack, hwResult);
                        }

                        Relationship[] cvRelationshipsArray =
                            cvRelationships.getTheRelationships();

                        SVCContinuousRelationship theCVRelationship =
                            (SVCContinuousRelationship) cvRelationshipsArray
                            [0];

                        PairLocal changeVolMaster =
                            Repository.pair.findPairBySourceAndSequence
                            (pair.getSourceID(), sessionName,
                                masterchangeSeq);
                        PairLocal changeVolTarget =
                            Repository.pair.findPairBySourceAndSequence
                            (pair.getTargetID(), sessionName,
                                auxchangeSeq);

                        Log.trace(this, METHOD,
                            "Hardware Master Change Volume: "
                                + theCVRelationship
                                .getMaster_change_vdisk_name()
                                + " Session Master Change Volume: "
                                + changeVolMaster.getTargetNickname()
                                + " Hardware Target Change Volume: "
                                + theCVRelationship
                                .getAux_change_vdisk_name()
                                + " Session Target Change Volume: "
                                + changeVolTarget.getTargetNickname());

                        // A null or single-blank name on either side counts as having no change
                        // volumes. A match on both names is required to keep the pair.
                        if ((theCVRelationship
                            .getMaster_change_vdisk_name() != null && 
                            theCVRelationship
                            .getAux_change_vdisk_name() != null)
                            && !(theCVRelationship
                            .getMaster_change_vdisk_name()
                            .equals(" ") || 
                            theCVRelationship
                            .getAux_change_vdisk_name()
                            .equals(" "))) {
                          if (!theCVRelationship
                              .getMaster_change_vdisk_name
                              ().equals(changeVolMaster.getTargetNickname())) {
                            resultPack.setMessage(pair, "IWNR2749E", new
                                String[] {changeVolMaster.getSourceID(),
                                        changeVolMaster.getTargetID()
                            });
                            failedPairs.add(pair);
                            correctCV = false;
                          }
                          if (!theCVRelationship
                              .getAux_change_vdisk_name
                              ().equals(changeVolTarget.getTargetNickname()) &&
                              correctCV) {
                            resultPack.setMessage(pair, "IWNR2749E",
                                new String[] { changeVolTarget.getSourceID(),
                                               changeVolTarget
                                               .getTargetID()});
                            failedPairs.add(pair);
                            correctCV = false;
                          }
                        } else {
                          cvExists = false;
                        }
                      }

                      if (correctCV) {
                        // pair appears to have the right direction, and cg,
                        // so figure out what to do with it...
                        switch (theRelationship.getNativeState()) {
                            // if suspended or infinite degredation,
                            // we can handle it with a resync

                          case 0:
                          case 4:
                          case 7:
                            Log.
                                debug(
                                    this,
                                    METHOD,
                                    "Pair " + pairString + " is suspended.  Adding to resync list.");
                            // Suspended pairs that already exist are resynced one by one later,
                            // outside the group command.
                            pairState = "Suspended";
                            if (isChangeVolume() && !cvExists) {
                              existingPairsNoCV.add(pair);
                            }
                            pairsToResync.add(pair);
                            break;
                          case 2:
                          case 5:
                          case 9:
                            // A copying pair with change volumes but none defined yet is fractured
                            // first, so that change volumes can be added. It is then resynced. If
                            // the fracture fails, the whole start is aborted.
                            if (isChangeVolume() && !cvExists) {
                              Collection<PairLocal> pairList = new ArrayList<PairLocal>();
                              pairList.add(pair);
                              ArrayList<SVCVolumeIdentification []> sourceTargetList = getSVCVolumeIdentificationFromPairLocalList(pairList, resultPack);
                              try {
                                RemoteCopyFlags rcFlagsStop =
                                    new RemoteCopyFlags(3);
                                hwResult = hwRemoteCopyCmd
                                    (rcFlagsStop, 
                                        sourceTargetList.get(0), 
                                        sourceTargetList.get(1), "Fracture");
                                Log.trace(this, METHOD,
                                    "issued fracture hwResult: " + hwResult.
                                    toString());
                              } catch (HWException hwe) {
                                Log.exception(this, 
                                "start: exception trying to fracture pairs to add to CG", hwe);
                              }

                              // The fracture result decides whether the start goes on. After a
                              // hardware exception, hwResult still holds the earlier result.
                              if (hwResult.getResultType() != 
                                  0) {
                                return handleBadReturnCode(resultPack, hwResult);
                              }

                              resultPack.setMessage(pair, "IWNR2081I");

                              // resync the fractured pairs as well
                              pairsToResync.add(pair);
                              existingPairsNoCV.add(pair);
                            }
                            pairState = "Preparing";
                            pendState = "Prepared";
                            isShadowing = true;
                            // A copying pair that is taken over keeps the group from being deleted
                            // at the end, even when nothing is resynced.
                            assimilatedPairs = true;
                            break;
                          default:
                            Log.
                                debug(
                                    this,
                                    METHOD,
                                    "Pair " + pairString + " is not in a state to be resynced - " + 
                                    theRelationship.getPairState() + "(" + theRelationship.getNativeState() + ")");
                            failedPairs.add(pair);
                            pairState = "Defined";
                            isShadowing = false;

                        }
                      }
                    }

                  } else {
                    pairState = "Defined";
                    failedPairs.add(pair);
                    resultPack.setMessage(pair, "IWNR2116E",
                                          new String[] {sequenceName});
                  }

                  Repository.pair.updatePairInformation(
                      pair,
                      pairState,
                      pendState,
                      isNew,
                      "",
                      isConsistent,
                      isShadowing,
                      new CmdResult("IWNR2023I", new String[0]));
                  if ("Preparing".equals(pairState)) {
                    PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
                    pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
                  }            
                }

              } else {
                //could not query.  Not much we can do here except bail on all of the 
                //pairs because they probably weren't marked properly (like a proxy connection dropped)
                Log.
                    debug(this, METHOD,
                        "Query for the relationships failed due to " + relResult.getMsgKey());
                // Pairs that already existed are added to the failures here, and each one gets
                // IWNR2116E.
                failedPairs.addAll(alreadyExistingPairs);
                for (PairLocal failedPair : failedPairs) {
                  resultPack.setMessage(failedPair, "IWNR2116E", new String[] {
                    sequenceName});
                }
              }
            } catch (VolumeBuildException vbe) {
              Log.error(this, METHOD, 
                  "Unable to build one or more volumes while attempting to query relationships.");
              Log.exception(this, METHOD, vbe);
              failedPairs.addAll(alreadyExistingPairs);
            } catch (HWException hwe) {
              Log.error(this, METHOD, 
                  "A hardware exception occurred while attempting to query relationships");
              Log.exception(this, METHOD, hwe);
              failedPairs.addAll(alreadyExistingPairs);
            }
          }

          // Failed pairs are reset to Defined in the repository.
          if (!failedPairs.isEmpty()) {
            updatePairsDefined(failedPairs);
          }

        }
        
        //Add in the successful pairs and the existing pairs for Change Volume
        pairsToAddChangeVolumes.addAll(successfulPairs);
        pairsToAddChangeVolumes.addAll(existingPairsNoCV);
        
        Collection<PairLocal> successfulMasterCVPairs = new ArrayList<PairLocal>(pairsToAddChangeVolumes.size());
        Collection<PairLocal> failedCVPairs = new ArrayList<PairLocal>(pairsToAddChangeVolumes.size());
        if (!pairsToAddChangeVolumes.isEmpty()) {
          if (isChangeVolume()) {
            Log.trace(this, METHOD,
                "Attempting to initially create Change Volumes.");
            try {
              CommandResult masterChangeVolResult = 
                  addChangeVolumes(7, 
                      pairsToAddChangeVolumes, pendingMasterTgt);
              if (masterChangeVolResult.getResultType() != 
                   0) {
                Log.trace(this, METHOD,
                    "Getting Master Pairs that failed to create Change Volumes");
                CommandResult[] theCVResults = masterChangeVolResult 
                    .getTheResults();
                for (CommandResult cvResults : theCVResults) {
                  pair = sourceIDMapToPairLocal.get(cvResults.
                      getStorageIdentifier().toString());
                  if (cvResults.getResultType() == 0) {
                    successfulMasterCVPairs.add(pair);
                  } else {
                    String result = cvResults.getMsgKey().toUpperCase().trim();
                    resultPack.setMessage(pair,
                        "IWNR2748E",
                        new String[] {
                      pair.getSourceID(),
                        pair.getTargetID(), result});
                    failedCVPairs.add(pair);
                  }
                }
              } else {
                Log.trace(this, METHOD,
                    "Master Change Volumes successfully created");
                successfulMasterCVPairs = pairsToAddChangeVolumes;
              }

              // As above, auxiliary change volumes follow only the pairs whose master change
              // volume succeeded.
              if (!successfulMasterCVPairs.isEmpty()) {
                CommandResult auxChangeVolResult = 
                    addChangeVolumes
                    (8, 
                        successfulMasterCVPairs, pendingMasterTgt);
                if (auxChangeVolResult.getResultType() != 
                     0) {
                  Log.trace(this, METHOD,
                      "Getting Auxilliary Pairs that failed to create Change Volumes");
                  CommandResult[] theCVResults = auxChangeVolResult
                      .getTheResults();
                  for (CommandResult cvResults : theCVResults) {
                    pair = sourceIDMapToPairLocal.get(
                        cvResults.getStorageIdentifier().toString());
                    if (cvResults.getResultType() != 0) {
                      String result = cvResults.getMsgKey().toUpperCase().trim();
                      resultPack.setMessage(pair,
                                            "IWNR2756E",
                                            new String[] {
                                              pair.getSourceID(),
                                              pair.getTargetID(), result});
                      failedCVPairs.add(pair);
                    }
                  }
                } else {
                  Log.trace(this, METHOD,
                      "Auxilliary Change Volumes successfully created");
                }
              }
            } catch (Exception e) {
              Log.exception(this, METHOD, e);
            }
                        // Change-volume failures put the pairs back to Defined. Pairs that already
                        // existed are taken off the resync list and are not detached. Only newly
                        // created relationships are detached.
                        if (!failedCVPairs.isEmpty()) {
              updatePairsDefined(failedCVPairs);
              failedCVPairs.removeAll(existingPairsNoCV);
              pairsToResync.removeAll(existingPairsNoCV);
              pairsToDetach.addAll(failedCVPairs);
            }
          }
        }
        
        // if every pair is to be detached, the group is treated as empty
        if (pairsToDetach.size() == pairsToAddChangeVolumes.size()) {
          emptyGroup = true;
        }
        


        if (!pairsToDetach.isEmpty()) {
          RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, copyType);
          rcFlagsDetach.addOption(503);
          Log.debug(this, METHOD,
              "Detaching pairs that failed but need to be detached...");
          try {
            hwResult = hwRemoteCopyCmd(rcFlagsDetach, pairsToDetach, pendingMasterTgt, "Detach");
          } catch (VolumeBuildException vbe) {
            Log.error(this, METHOD, 
                "Unable to build one or more volumes while attempting to detach pairs from hardware - pairs " +
                "will not be detached.");
            Log.exception(this, METHOD, vbe);
            
          } catch (HWException hwe) {
            Log.error(this, METHOD, 
                "A hardware exception occurred while attempting to detach pairs from the hardware");
            Log.exception(this, METHOD, hwe);
          }
          
          // A detach failure ends the start before the group resync.
          if (hwResult.getResultType() != 0) {
            return handleBadReturnCode(resultPack, hwResult);
          }
        }
      }


      //------------------------------------------------------------------------
      // If the consistency group is not empty, resync all of its pairs.
      //------------------------------------------------------------------------
      if (!emptyGroup) {
        Log.debug(this, METHOD, "Group is not empty");

        if (isChangeVolume()) {
          updateCGCycleModeCyclePeriod(rules, sGroup);
        }
        
        // re-get the cg and send the information

        sGroup = getConsistencyGroup();

        RemoteCopyCGFlags rcCGFlagsSync =
            new RemoteCopyCGFlags(4);

        // always force the command down
        rcCGFlagsSync.addOption(508);

        // make sure all target volumes are primary if issuing resync in the 
        // non restricted direction OR if the restricted direction is
        // TARGET_MASTER and a reverse is being issued ...

        if ((!sequenceDirection) && (pendingMasterTgt == false)) {
          rcCGFlagsSync.addOption(502);
        }

        try {
          hwResult = hwRemoteCopyGroupCmd
              (rcCGFlagsSync, sGroup, null, "RESYNC ALL");
          Log.trace(this, METHOD,
              "RESYNC_ALL hwResult: " + hwResult.toString());
        } catch (HWException hwe) {
          return saveExceptionResults(resultPack, hwe);
        }
        if (hwResult.getResultType() != 0) {
          return handleBadReturnCode(resultPack, hwResult);
        }
        // driverStatus is switched to 1 only after the group resync succeeds. A failed resync
        // leaves the driver in its previous direction even though the group was created reversed.
        if (pendingMasterTgt) {
          driverStatus = 1;
        }

        Collection<PairExtended> pairsInCG =
            PairCollections.toPairExtendedCollection
                (PairCollections.getPairsInCG(pairs));
        PairExtended pEx;

        for (Iterator<PairExtended> i = pairsInCG.iterator();
             i.hasNext();) {
          pEx = i.next();
          // Pairs in the group go to Preparing with Prepared pending. The whole source size is
          // recorded as out of sync.
          pEx.setNewState("Preparing");
          pEx.setNewPendingState("Prepared");
          pEx.setNewIsNew(true);
          pEx.setNewTimestamp("");
          pEx.setNewIsConsistent(false);
          pEx.setNewIsShadowing(true);
          pEx.setNewMsgID("IWNR2023I", cmdDate);
        }

        updatePairsInDB(pairsInCG);

        // Record the out-of-sync count for the pairs in the CG.
        Collection<PairLocal> oosPairs =
            Repository.pair.findPairsByDriverByInCG(
                driverName,
                sessionName,
                sequenceName,
                true);

        long now = System.currentTimeMillis();

        for (PairLocal pl : oosPairs) {
          pl.addOutOfSyncCount(pl.getSourceSize().getValue(), now);
        }
      }

      //------------------------------------------------------------------------
      // If there are pairs to resync, issue the resync hard start command.
      //------------------------------------------------------------------------
      if (!pairsToResync.isEmpty()) {
        
        //Set cycle mode and period for the restart of pairs that are suspended
        if (isChangeVolume()) {
          RemoteCopyFlags cyclingModeFlag = getCyclingModeFlag(rules);
          RemoteCopyFlags cyclingPeriodFlag = getCyclePeriodFlag(rules);
          try {
            // A null flag means that option is not changed. A nonzero result aborts the start
            // before any pair is resynced.
            if (cyclingModeFlag != null) {
              hwResult = hwRemoteCopyCmd(cyclingModeFlag, pairsToResync, "Change Cycling Mode");
              if (hwResult.getResultType() != 0) {
                return handleBadReturnCode(resultPack, hwResult);
              }
            }
            if (cyclingPeriodFlag != null) {
              hwResult = hwRemoteCopyCmd(cyclingPeriodFlag, pairsToResync, "Change Cycling Period");
              if (hwResult.getResultType() != 0) {
                return handleBadReturnCode(resultPack, hwResult);
              }
            }
          } catch (HWException hwe) {
            Log.exception(this, METHOD, hwe);
            Log.error(this, METHOD,
                "Unable to set options for change volumes.");
          } catch (VolumeBuildException e) {
            Log.exception(this, METHOD, e);
            Log.error(this, METHOD,
                "Unable to set options for change volumes.");
          }
        }
        
        Log.trace(this, METHOD, "Resyncing pairs...");

        RemoteCopyFlags rcStartFlags = new RemoteCopyFlags(4, copyType);
        rcStartFlags.addOption(503);

        try {
          hwResult = hwRemoteCopyCmd
              (rcStartFlags, pairsToResync, pendingMasterTgt, "Resync Pairs");
        } catch (HWException hwe) {
          // A volume that cannot be built fails the whole resync with IWNH1215E.
          return saveExceptionResults(resultPack, hwe);
        } catch (VolumeBuildException vbe) {
          Log.error(this, METHOD, "Error building volumes from pairs");
          Log.exception(this, METHOD, vbe);
          return saveExceptionResults(resultPack, new
              HWException("IWNH1215E"));
        }

        if (hwResult.getResultType() != 0) {
          return handleBadReturnCode(resultPack, hwResult);
        }

        CommandResult commandResults[] = hwResult.getTheResults();

        ArrayList<PairExtended> pairsToUpdateInDB =
            new ArrayList<PairExtended>(commandResults.length);

        // Results are matched to pairsToResync by position. Successful pairs go to Preparing
        // outside the hardware group. Failed pairs go back to Defined and keep the hardware
        // result.
        for (int i = 0; i < commandResults.length; i++) {
          pair = pairsToResync.get(i);
          // create pair extended to simplify methods
          PairExtended pEx = new PairExtended(pair);
          if (commandResults[i].getResultType() == 0) {
            pEx.setLastResult(new CmdResult("IWNR2023I", new String[0],
                cmdDate));
            pEx.setNewIsConsistent(false);
            pEx.setNewIsShadowing(true);
            pEx.setNewIsInHWConsistencyGroup(false);
            pEx.setNewState("Preparing");
            pEx.setNewPendingState("Prepared");
            // A successful pair resync also counts as a takeover, so the group is not deleted at
            // the end.
            assimilatedPairs = true;

            PairLocal pl = Repository.pair.findPair(pEx.getSourceID(), pEx.getTargetID(), pEx.getSessionName());
            pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
          } else { // it's in not OK stuff...
            pEx.setLastResult(commandResults[i]);
            pEx.setNewIsShadowing(false);
            pEx.setNewIsInHWConsistencyGroup(false);

            pEx.setNewState("Defined");
            pEx.setNewPendingState("");
          }

          pairsToUpdateInDB.add(pEx);
        }

        updatePairsInDB(pairsToUpdateInDB);
      }


      // The group is deleted only when nothing was queued for resync, the group is empty, and no
      // pair on the hardware was taken over. If any pair was assimilated, the group is kept even
      // though it is empty.
      if (pairsToResync.isEmpty() && emptyGroup && !assimilatedPairs) {
        //The last pair in the CG failed to get started.  We need to delete the
        //CG on the hardware before calling it a day.
        Log.trace(this, METHOD,
            "No pairs to resync and the consistency group is empty - deleting cg");
        RemoteCopyCGFlags deleteCGFlags = new RemoteCopyCGFlags(101);
        CommandResult result = null;
        try {
          result = hwRemoteCopyGroupCmd
              (deleteCGFlags, sGroup, null, "Delete CG for Empty Group");
        } catch (HWException hwe) {
          Log.exception(this, METHOD, hwe);
        }
        Log.trace(this, METHOD,
            "Results from deleting CG for Empty group = " + result);
        // A result type of 2 keeps the driver's reference to the group. So does a hardware
        // exception, because result then stays null. Every other result clears the reference.
        if (result != null && result.getResultType() != 2) {
          //Remove consistency group at driver level
          updateConsistencyGroup(null);
        }        
      }
    }

    Log.exit(this, METHOD);

    return resultPack.cmdExit(false);
  }

//--------------------------------------------------------------------------

  private static class CGEventThrower
  implements Work {

    final String METHOD = "CGEventThrower";

    //--------------------------------------------------------------------------
    // The private properties.
    //--------------------------------------------------------------------------

    ConsistencyGroup cg;

    //--------------------------------------------------------------------------
    // The constructor.
    //--------------------------------------------------------------------------

    CGEventThrower(ConsistencyGroup cg) {
      // The constructor queues the instance on the shared event pool. work() then runs later on a
      // pool thread.
      super();

      Log.entry(METHOD, "CGEventThrower(contructor");

      this.cg = cg;

      SVCMMDriver.eventThreadPool.addWork(this);

      Log.exit(METHOD, "CGEventThrower(contructor)");
    }

    //--------------------------------------------------------------------------
    // The public methods.
    //--------------------------------------------------------------------------

    public void work() {
      Log.entry(METHOD, "run");

      ConsistencyGroupEvent cge = new ConsistencyGroupEvent(cg);

      // The single group is wrapped in a one-element bulk event.
      ConsistencyGroupBulkEvent cgbe =
          new ConsistencyGroupBulkEvent(new ConsistencyGroupEvent[] {cge});

      EventService.postEvent(cgbe);

      Log.exit(METHOD, "run");
    }
  }
}
