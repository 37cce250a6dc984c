package com.ibm.csm.server.session.driver;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.results.CmdResult;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

/**
 * The implementation of MMInterface for the SAN Volume Controller.
 */
public class SVCMMDriver extends
    SVCBaseDriver implements MMInterface
{

  /**
   * Recovers the pairs of the session. The consistency group, unless it is already target available, gets a stop with
   * enable access. If the hardware reports that the group is not in a correct state for recovery, the pairs are detached
   * and the consistency group is deleted. Pairs outside the consistency group are recovered separately.
   * 
   * @see com.ibm.csm.server.session.driver.iface.MMInterface#recover(com.ibm.csm.common.policy.flags.CmdFlags, java.lang.String)
   */
  @Override
  public CmdResult[] recover(CmdFlags flags, String timestamp) throws ControlException
  {
    String METHOD = "recover";
    Log.entry(this, METHOD, flags, timestamp);

    Date cmdDate = RMUtil.parseFormattedDate(timestamp);

    Collection<PairLocal> pairs = getPairsInDriver();

    // The group state is taken from the stored pairs before any command runs. It decides whether
    // the stop is skipped because the group is already Target Available.
    String currentCGState = PairCollections.getStateOfPairsInCG(pairs);

    Collection<PairExtended> pExs = PairCollections.toPairExtendedCollection(pairs);
    // get pairs by CG and outside CG
    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pExs);
    Collection<PairExtended> pairsNotInCG = PairCollections.getPairsNotInCG(pExs);

    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

    CommandResult hwResult = null;
    SVCRemoteCopyConsistencyGroup sGroup = getConsistencyGroup();

    boolean direction = getSequenceDirection();

    Log.trace(this, METHOD, "sequenceDirection: " + direction);

    boolean issueToSecondary = issueToSecondary();

    // issue the stop w/ enable secondary access if there is a consistency group that is not yet target available
    if ((sGroup != null) && !"Target Available".equals(currentCGState))
    {
      Log.trace(this, METHOD, "Issuing stop w/ enable secondary access");

      RemoteCopyCGFlags stopFlags = new RemoteCopyCGFlags(3);
      stopFlags.addOption(505);
      if (issueToSecondary)
        stopFlags.addOption(507);

      try
      {
        hwResult = hwRemoteCopyGroupCmd(stopFlags, sGroup, null, "Fracture all Pairs with ACCESS_SECONDARY");

        Log.debug(this, METHOD, "hwResult: " + hwResult);
      }
      catch (HWException hwe)
      {
        Log.exception(this, METHOD, hwe);
        // An exception on the group stop returns at once. Pairs outside the group are then not
        // recovered in this call.
        return saveExceptionResults(resultPack, hwe);
      }
      if (hwResult.isSuccessful())
      {
        for (PairExtended pEx : pairsInCG)
        {
          // Pairs already Target Available keep their recorded state and message. Only the others
          // get the post-recover values.
          if ("Target Available".equals(pEx.getState()))
            continue;

          pEx.setNewState("Target Available");
          pEx.setNewPendingState("");
          pEx.setNewIsConsistent(true);
          pEx.setNewMsgID("IWNR2026I", cmdDate);
          pEx.setNewIsShadowing(false);
          // After recover the recorded direction is the opposite of the sequence direction.
          pEx.setNewDirection(!direction);
        }
      }
      else if (isNotInCorrectStateForRecover(hwResult))
      {
        Log.warning(this, METHOD, "Consistency group is not yet consistent, deleting.");
        deleteInconsistentCGForRecover(resultPack, pairsInCG);
      }
      else if ("CMMVC5753E".equals(hwResult.getMsgKey()))
      {
        for (PairExtended pEx : pairsInCG)
        {
          if ("Target Available".equals(pEx.getState()))
            continue;

          pEx.setNewState("Target Available");
          pEx.setNewPendingState("Tgt_Defined");
          pEx.setNewIsConsistent(false);
          pEx.setNewMsgID("IWNR2072E", cmdDate);
          pEx.setNewIsShadowing(false);
          pEx.setNewDirection(!direction);

          resultPack.setMessage(pEx, "IWNR2072E");

        }
      }
      else
      // some other failure, set the error message
      {
        resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwResult.getMsgKey());
      }

      // This persists whatever new values the branch above set. deleteInconsistentCGForRecover
      // relies on this call rather than saving the pairs itself.
      updatePairsInDB(pairsInCG);
    }

    // issue the command for pairs not in consistency group
    if (!pairsNotInCG.isEmpty())
    {
      // This runs whether or not the group stop succeeded, unless that stop threw an exception.
      recoverPairsOutsideCG(resultPack, pairsNotInCG);
    }

    Log.exit(this, METHOD);

    return resultPack.cmdExit(false);
  }

  /**
   * Helper method for delete of the consistency group for recover.
   * 
   * @param resultPack
   *          the current results for all pairs being recovered
   * @param pairsInCG
   *          the pairs that are in a consistency group being recovered
   */
  protected void deleteInconsistentCGForRecover(ResultPackage resultPack, Collection<PairExtended> pairsInCG)
  {
    String METHOD = "deleteInconsistentCGForRecover";
    CommandResult hwResult = null;

    boolean direction = getSequenceDirection();
    boolean issueToSecondary = issueToSecondary();

    SVCRemoteCopyConsistencyGroup cg = getConsistencyGroup();

    RemoteCopyCGFlags detachCGFlags = new RemoteCopyCGFlags(2);
    detachCGFlags.addOption(508);

    if (issueToSecondary)
    {
      Log.trace(this, METHOD, "issue the recover to the secondary site");
      detachCGFlags.addOption(507);
    }

    try
    {
      hwResult = hwRemoteCopyGroupCmd(detachCGFlags, cg, null, "Detach all Pairs");
      Log.trace(this, METHOD, "hwResult: " + hwResult);
    }
    catch (HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwe.msgID);
      // On an exception the pairs keep their old state and the group is not deleted.
      return;
    }
    if (!hwResult.isSuccessful())
    {
      Log.exit(this, METHOD, "Attempt to delete all pairs after inconsistent recover failed");

      resultPack.setHardwareErrorMessageOnPairs(pairsInCG, hwResult.getMsgKey());
      return;
    }
    // The pair states are set as soon as the detach succeeds. A later failure to delete the group
    // only adds an extra message and does not undo them.
    for (PairExtended pEx : pairsInCG)
    {
      pEx.setNewState("Target Available");
      pEx.setNewPendingState("Tgt_Defined");
      pEx.setNewMsgID("IWNR2035E", resultPack.getCmdDate());
      pEx.setNewIsConsistent(false);
      pEx.setNewIsShadowing(false);
      pEx.setNewDirection(!direction);
    }

    // Now delete the consistency group
    Log.debug(this, METHOD, "Deleting the consistency group after inconsistent recover");

    hwResult = hwDeleteConsistencyGroup();

    if (!hwResult.isSuccessful())
    {
      Log.debug(this, METHOD, "Failed to delete the consistency group");

      // The group delete is reported through the result package rather than on each pair, since
      // the pairs are already detached.
      resultPack.setAdditionalMsg(hwResult);
    }

    Log.exit(this, METHOD);
  }

  /**
   * Helper method to issue a recover commands to pairs outside a consistency group.
   * 
   * @param resultPack
   *          the current results for all pairs being recovered
   * @param pairs
   *          the pairs that are not in a consistency group
   */
  protected void recoverPairsOutsideCG(ResultPackage resultPack, Collection<PairExtended> pairs)
  {
    String METHOD = "recoverPairsOutsideCG";
    Log.entry(this, METHOD);

    boolean direction = getSequenceDirection();
    boolean issueToSecondary = issueToSecondary();

    // filter out pairs that don't need to recover
    ArrayList<PairExtended> pairsToRecover = new ArrayList<PairExtended>();

    for (PairExtended pEx : pairs)
    {
      // Pairs that are Defined or already Target Available have nothing to stop, so they are left
      // out.
      if (!("Defined".equals(pEx.getState())
          || "Target Available".equals(pEx.getState())))
      {
        pairsToRecover.add(pEx);
      }
    }
    // Issue a stop w/ enable access to all the pairs that need to recover
    if (!pairsToRecover.isEmpty())
    {
      // The flags and option used here and for the group stop are the same. Option 507 is added in
      // every command of this class when issuing to the secondary site.
      RemoteCopyFlags flags = new RemoteCopyFlags(3, getCopyType(),
          new int[] { 505 });

      if (issueToSecondary)
      {
        flags.addOption(507);
      }
      CommandResult result = null;
      try
      {
        result = hwRemoteCopyCmd(flags, pairsToRecover, "Fracture w/ Enable Access to Pairs outisde CG");
        Log.debug(this, METHOD, String.valueOf(result));
      }
      catch (HWException hwe)
      {
        Log.exception(this, METHOD, hwe);
        resultPack.setHardwareErrorMessageOnPairs(pairsToRecover, hwe.msgID);
        return;
      }
      catch (VolumeBuildException vbe)
      {
        Log.exception(this, METHOD, vbe);
        resultPack.setMessages(pairsToRecover, "IWNR2999E");
        return;
      }

      if (result.isSuccessful())
      {
        for (PairExtended pEx : pairsToRecover)
        {
          pEx.setNewState("Target Available");
          pEx.setNewPendingState("");
          // Unlike pairs in a group, pairs recovered alone are recorded as not consistent and not
          // in a hardware consistency group.
          pEx.setNewIsConsistent(false);
          pEx.setNewIsInHWConsistencyGroup(false);
          pEx.setNewDirection(!direction);
          pEx.setNewIsShadowing(false);
          pEx.setNewMsgID("IWNR2026I", resultPack.getCmdDate());
        }

        updatePairsInDB(pairsToRecover);
      }
      // per-pair results returned
      else if ((result.getTheResults() != null) && (result.getTheResults().length != 0))
      {
        Collection<PairExtended> pairsToDelete = new ArrayList<PairExtended>();

        HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

        for (int i = 0; i < result.getTheResults().length; i++)
        {
          CommandResult pairResult = result.getTheResults()[i];
          // The i-th per-pair result is taken to belong to the i-th entry of pairsToRecover, so
          // the hardware must return results in the order the pairs were sent. It must also return
          // no more results than there are pairs sent.
          PairExtended pair = pairsToRecover.get(i);

          if (isNotInCorrectStateForRecover(pairResult))
          {
            Log.debug(this, METHOD, "Pair " + pair.getSourceID() + (direction ? "->" : "<-") + pair.getTargetID()
                + " is not in correct state for recovery. Deleting.");
            pairsToDelete.add(pair);
            // Keyed by source ID so that resultPair can match detach results by their storage
            // identifier string. A pair is entered here only when it is also queued for deletion.
            sourceIDMapToPairLocal.put(pair.getSourceID(), pair);
          }
          else if (!pairResult.isSuccessful())
          {
            resultPack.setHardwareErrorMessageOnPair(pair, pairResult.getMsgKey());
          }
        }
        if (!pairsToDelete.isEmpty())
        {
          RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2);
          if (issueToSecondary)
          {
            rcFlagsDetach.addOption(507);
          }
          try
          {
            Log.debug(this, METHOD, "Deleting pairs");
            // This overload also takes isMasterAtTarget(), unlike the stop issued above.
            result = hwRemoteCopyCmd(rcFlagsDetach, pairsToDelete, isMasterAtTarget(), "Detach Pairs");

            Log.debug(this, METHOD, String.valueOf(result));
          }
          catch (HWException hwe)
          {
            Log.exception(this, METHOD, hwe);
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, hwe.msgID);
            return;
          }
          catch (VolumeBuildException vbe)
          {
            Log.exception(this, METHOD, vbe);
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, "IWNR2999E");
            return;
          }

          if (result.isSuccessful())
          {
            for (PairExtended pEx : pairsToDelete)
            {
              pEx.setNewState("Target Available");
              pEx.setNewPendingState("Tgt_Defined");
              pEx.setNewIsConsistent(false);
              pEx.setNewIsInHWConsistencyGroup(false);
              pEx.setNewDirection(!direction);
              pEx.setNewIsShadowing(false);
              pEx.setNewMsgID("IWNR2035E", resultPack.getCmdDate());
            }
            updatePairsInDB(pairsToDelete);
          }
          else if (result.getTheResults() != null)
          {
            // The type 2 passed here matches the detach command just issued. resultPair then
            // writes Defined and IWNR2013I straight to the repository, so these pairs do not go
            // through updatePairsInDB.
            resultPair(sourceIDMapToPairLocal, result, resultPack, 2);
          }
          else
          {
            resultPack.setHardwareErrorMessageOnPairs(pairsToDelete, result.getMsgKey());
          }
        }
        else
        {
          Log.debug(this, METHOD, "No pairs to delete");
        }
      }
      else
      // some other failure
      {
        resultPack.setHardwareErrorMessageOnPairs(pairsToRecover, result.getMsgKey());
      }
    }
    Log.exit(this, METHOD);
  }

  /**
   * Determines if the current error should be ignored during recover
   * 
   * @param result
   *          the current command result
   * @return if the result should be ignored since the pair state/cg state is not sufficient due to a recovery yet.
   */
  protected boolean isNotInCorrectStateForRecover(CommandResult result)
  {
    return "CMMVC5982E".equals(result.getMsgKey())
        || "CMMVC5977E".equals(result.getMsgKey());
  }

  /**
   * Determines if the recover should be issued to the 'secondary' site, either because of the sequence direction or
   * because the master is at the target site.
   * 
   * @return true if issuing the recover to the secondary site
   */
  protected boolean issueToSecondary()
  {
    // This is true if either condition holds. All three recover commands then carry option 507.
    return getSequenceDirection() || isMasterAtTarget();
  }

  ////////////////// HELPER METHODS /////////////////

  /**
   * Clears the pending states and sets the exception's message on all pairs.
   * 
   * @param resultPack
   * @param hwe
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] saveExceptionResults(ResultPackage resultPack, HWException hwe)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();
    resultPack.setAllMsgs(hwe.msgID);

    Log.exception(this, "saveExceptionResults", hwe);

    return resultPack.cmdExit(false);
  }

  /**
   * Clears the pending states and sets an error message with the hardware return code or message key on all pairs.
   * 
   * @param resultPack
   * @param hwResult
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] handleBadReturnCode(ResultPackage resultPack, CommandResult hwResult)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();

    // A positive return code is shown in hex, for example 255 becomes "ff". Otherwise the message
    // key is shown.
    if (hwResult.getCommandReturnCode() > 0)
    {
      resultPack.setAllMsgs("IWNR2108E", new String[] { Integer.toHexString(hwResult.getCommandReturnCode()),
          sequenceName });
    }
    else
    {
      resultPack.setAllMsgs("IWNR2108E", new String[] { hwResult.getMsgKey(), sequenceName });
    }

    Log.trace(this, "handleBadReturnCode", "hwResult: " + hwResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Clears the pending states and sets an error message with the query's message key on all pairs.
   * 
   * @param resultPack
   * @param qResult
   * 
   * @return an array of CmdResult objects
   */
  public CmdResult[] handleBadQueryCode(ResultPackage resultPack, QueryConsistencyGroupResult qResult)
  {
    // there was a failure so clear the pending states
    resultPack.clearAllPendingState();

    resultPack.setAllMsgs("IWNR2108E", new String[] { qResult.getMsgKey(), sequenceName });

    Log.trace(this, "handleBadQueryCode", "    hwResult: " + qResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Unlike the other handlers, this one leaves pending states untouched. It only attaches the
   * result as an additional message.
   */
  public CmdResult[] handleBadNonPairReturnCode(ResultPackage resultPack, CommandResult hwResult)
  {
    resultPack.setAdditionalMsg(hwResult);

    Log.trace(this, "handleBadNonPairReturnCode", "    hwResult: " + hwResult.toString());

    return resultPack.cmdExit(false);
  }

  /**
   * Fractures a single pair and records the per-pair results.
   */
  private ResultPackage fracturePair(PairLocal pair, String conGroupName, Date cmdDate, int copyType)
  {
    String METHOD = "fracturePair";
    Log.entry(this, METHOD);

    CommandResult hwResult = null;

    Vector<PairLocal> pairs = new Vector<PairLocal>();
    pairs.add(pair);

    ResultPackage resultPack = new ResultPackage(pairs, cmdDate);

    RemoteCopyFlags rcFlagsFracture = new RemoteCopyFlags(3, copyType);
    rcFlagsFracture.setConsistencyGroup(conGroupName);

    HashMap<String, PairLocal> sourceIDMapToPairLocal = new HashMap<String, PairLocal>();

    // Fracture this pair.
    try
    {
      SVCVolumeIdentification[] sourceSVC = { new SVCVolumeIdentification(pair.getSourceID()), };
      SVCVolumeIdentification[] targetSVC = { new SVCVolumeIdentification(pair.getTargetID()), };

      sourceIDMapToPairLocal.put(pair.getSourceID(), pair);

      hwResult = hwRemoteCopyCmd(rcFlagsFracture, sourceSVC, targetSVC, "Fracture");

      Log.trace(this, METHOD, "issued fracture hwResult: " + hwResult.toString());

      // When the hardware gives no per-pair results, the package is returned with no per-pair
      // messages set.
      if (hwResult.getTheResults() != null)
      {
        resultPack = resultPair(sourceIDMapToPairLocal, hwResult, resultPack, 3);
      }

    }
    catch (HWException hwe)
    {
      resultPack.setAllMsgs("IWNR2999E");
      return resultPack;
    }
    catch (VolumeBuildException e)
    {
      resultPack.setAllMsgs("IWNR2999E");

      Log.exception(this, METHOD, e);

      return resultPack;
    }

    Log.exit(this, METHOD);
    return resultPack;
  }

  /**
   * This matches each per-pair result to a pair by the result's storage identifier string, against
   * a map keyed by source ID. commandType selects the repository update. 101 allows ignorable
   * create errors, 3 records Suspended, 2 records Defined and 4 records Preparing. Any other value
   * updates nothing. Results with an unknown or null identifier are logged and skipped.
   */
  private ResultPackage resultPair(HashMap<String, PairLocal> hashPairs, CommandResult hwResult,
      ResultPackage resultPack, int commandType)
  {
    String METHOD = "resultPair";
    Log.entry(this, METHOD);

    int resultLength = hwResult.getTheResults().length;
    Log.trace(this, METHOD, "# of pairs " + resultLength);
    CommandResult theResults[] = hwResult.getTheResults();

    // we should know which pairs the results belongs to.
    for (int i = 0; i < resultLength; i++)
    {
      boolean ignoreError = false;

      if (theResults[i].getStorageIdentifier() != null)
        Log.trace(this, METHOD, "Results for pair: " + theResults[i].getStorageIdentifier().toString());
      if (theResults[i].getMsgKey() != null)
        Log.trace(this, METHOD, "Results for pair: " + theResults[i].getMsgKey());
      if (theResults[i].getInserts() != null)
        Log.trace(this, METHOD, "    inserts: ", theResults[i].getInserts());

      // e.g. this may be an ignorable error. but only for create.
      if (commandType == 101)
      {
        ignoreError = isCreatePairResultSuccessful(theResults[i]);
      }

      if (theResults[i].getStorageIdentifier() != null)
      {
        PairLocal pair = hashPairs.get(theResults[i].getStorageIdentifier().toString());
        if (pair != null)
        {
          // A result type of 0 is treated as success.
          if (ignoreError || theResults[i].getResultType() == 0)
          {
            if (commandType == 101)
            {
              Repository.pair.updatePairInformation(pair, "Defined", "", false, true);
            }
            else if (commandType == 3)
            {
              Repository.pair.updatePairInformation(pair, "Suspended", "", pair
                  .getIsConsistent(), false);
              resultPack.setMessage(pair, "IWNR2012I");
            }
            else if (commandType == 2)
            {
              Repository.pair.updatePairInformation(pair, "Defined", "", false, false);
              resultPack.setMessage(pair, "IWNR2013I");
            }
            else if ((commandType == 4))
            {
              resultPack.setMessage(pair, "IWNR2023I");

              Repository.pair.updatePairInformation(pair, "Preparing", "", pair.getIsNew(), "", false,
                  true, new CmdResult("IWNR2023I", new String[0]));

              PairLocal pl = Repository.pair.findPair(pair.getSourceID(), pair.getTargetID(), pair.getSessionName());
              // The out-of-sync count is set to the whole source size, stamped with the current
              // time.
              pl.addOutOfSyncCount(pl.getSourceSize().getValue(), System.currentTimeMillis());
            }
            else
            {
              Log.trace(this, METHOD, "UNKNOWN command type, didn't update anything!");
            }
          }
          else if (theResults[i].getMsgKey().equals("IWNH1350E"))
          {
            // This key's first insert is used as the reported code, so the result must carry at
            // least one insert.
            resultPack
                .setMessage(pair, "IWNR2108E", new String[] { theResults[i].getInserts()[0], sequenceName });
          }
          else if (theResults[i].getMsgKey().equals("IWNH1351E"))
          {
            resultPack.setMessage(pair, "IWNR2108E", new String[] { theResults[i].getMsgKey(), sequenceName });
          }
          else if (theResults[i].getCommandReturnCode() == 0)
          {
            resultPack.setMessage(pair, "IWNR2108E", new String[] { theResults[i].getMsgKey(), sequenceName });
          }
          else
          {
            // unknown return code, report it in hex
            resultPack.setMessage(pair, "IWNR2108E", new String[] {
                Integer.toHexString(theResults[i].getCommandReturnCode()), sequenceName });
          }
        }
        else
        {
          Log.trace(this, METHOD, "ERROR: HWLayer returned a result for an unknown pair.");
        }
      }
      // hw layer, let's dump the results, and keep going
      else
      {
        Log.trace(this, METHOD, "ERROR: HWLayer returned a null getStorageIdentifier() .");
      }
    }

    Log.exit(this, METHOD);
    return resultPack;
  }

}
