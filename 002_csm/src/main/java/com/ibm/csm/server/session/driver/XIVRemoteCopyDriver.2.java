package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVMirror;
import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.common.hw.base.xiv.XIVUtils;
import com.ibm.csm.common.hw.ec.xiv.XIVElementHelper;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.hw.xiv.IXIVHardwareClient;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.PairCollections;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.replication.hw.xiv.XIVClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public abstract class XIVRemoteCopyDriver extends XIVBaseDriver implements MMInterface {

  protected static final int HA_RETRY_ATTEMPTS;
  
  static {
    // Read once when the class loads, with a default of 10. Each extra attempt adds a 2000 ms
    // sleep.
    HA_RETRY_ATTEMPTS = CSMConfiguration.get("csm.server.xiv.ha.retry.attempts", 10);
  }
  
  
  /**
   * Determine the Box ID from the hardwareClient if possible, or from the
   * pool element ID otherwise.
   * 
   * @return The Box Element ID
   */
  protected String getRole2BoxID() {
    final String METHOD = "getRole2BoxID";
    // The serial always comes from the role 2 settings. Only the product ID needs a fallback.
    String serial = XIVMMHelper.getRole2Serial(getDriverName());
    String productID = null;
    try {

      IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
      XIVClient xivClient = xhwclient.getXivClient();
      productID = xivClient.getProductID();
    } catch (Exception e) {
      // Any failure here, including a missing hardware client, is only logged so that the pool
      // element ID can be tried.
      Log.exception(this, "XIVHardwareClient", e);
    }
    try {
      if (productID == null) {
        productID = XIVUtils.getProductIDFromElementID(XIVMMHelper.getRole2PoolElementID(getDriverName()));
      }
    } catch (Exception e) {
      Log.exception(this, METHOD, e);
    }

    // If both lookups fail, the product ID passed here is null.
    return XIVElementHelper.createBoxElementID(serial, productID);
  }

  /**
   * Gets the box element for the provided serial number. This will automatically provide the product ID if not cached.
   * 
   * @param serial - Serial number of the box
   * @return Element - The box element
   * @throws ControlException 
   */
  private Element getBoxElement(String serial) throws ControlException {
    final String METHOD = "getBoxElement";
    XIVElementHelper helper =
        new XIVElementHelper(ECMgr.getInstance(), serial);
    try {
      String productID = null;
      try {
        IXIVHardwareClient xhwclient = CSM.getXivHwMgr().findXIVHardwareClient(serial);
        XIVClient xivClient = xhwclient.getXivClient();
        // A failed client lookup leaves the product ID null, and the helper is asked for the box
        // element with it.
        productID = xivClient.getProductID();
      } catch (Exception e) {
        Log.exception(this, "XIVHardwareClient", e);
      }
      return helper.getBoxElement(productID);
    } catch (CSMException csmex) {
      Log.exception(this, METHOD, csmex);
      // Only a CSMException from the helper is turned into IWNR2999E, carrying that exception's
      // message.
      throw new ControlException("IWNR2999E", new String[] {csmex.getMessage()});
    }
  }
  
  /**
   * Switches the target mirror role to slave. Main purpose is to set up for synchronize.
   * 
   * @param pairs    - Collection of pairs
   * @param cmdDate  - The date of the command
   * @return the last return code
   */
  protected CommandResult changeTargetCGRoleToSlave(Collection<PairExtended> pairs, Date cmdDate) {
    final String METHOD = "changeTargetCGRoleToSlave()";
    Log.entry(this, METHOD);
    IXIVHardwareClient secondaryClient = getSecondaryHWClient();
    XIVConsistencyGroup secondaryGroup = getSecondaryConsistencyGroup();
    String secondaryTarget = null;
    try {
      // If the box name cannot be read, the target stays null and the role change is sent without
      // one.
      secondaryTarget = getPrimaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult changeRoleResult = null;
    // In multisite hyperswap mode the target becomes sMaster rather than Slave. A group that is
    // not multisite falls back to the two-site hyperswap or mirror role change.
    if (isPartOfMultisite()) {
      if (isInHyperswapMode()) {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.sMaster);
      } else {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.Slave);
      }
      if (!changeRoleResult.isSuccessful() && 
        "CONS_GROUP_IS_NOT_MULTISITE".equals(changeRoleResult.getStringReturnCode())) {
        if (isInHyperswapMode()) {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.Slave, secondaryTarget);
        } else {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(), 
              XIVMirrorRole.Slave, secondaryTarget);
        }
      }
    } else {
      if (isInHyperswapMode()) {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
            XIVMirrorRole.Slave, secondaryTarget);
      } else {
        changeRoleResult = 
          secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(), 
            XIVMirrorRole.Slave, secondaryTarget);
      }
    }
    Log.debug(this, METHOD, "Result from changing role: " + changeRoleResult);
    if (!changeRoleResult.isSuccessful()) {
      // An active HA or mirror relation blocks the role change. It is deactivated and the same
      // role change is tried once more. If deactivation fails, its result becomes the method's
      // result.
      if ("HA_IS_ACTIVE".equals(changeRoleResult.getStringReturnCode()) ||
          "MIRROR_IS_ACTIVE".equals(changeRoleResult.getStringReturnCode())) {
        // Need to deactivate the active relation first
        CommandResult deactResult;
        if (isInHyperswapMode()) {
          deactResult = secondaryClient.deactivateConsistencyGroupHyperswap(secondaryGroup.getCGroupName());
        } else {
          deactResult = 
            secondaryClient.deactivateConsistencyGroupMirror(secondaryGroup.getCGroupName(), secondaryTarget);
        }
        if (isDeactivationResultSuccessful(deactResult)) {
          if (isPartOfMultisite()) {
            if (isInHyperswapMode()) {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.sMaster);
            } else {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave);
            }
          } else {
            if (isInHyperswapMode()) {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupHyperswapRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave, secondaryTarget);
            } else {
              changeRoleResult = 
                secondaryClient.changeConsistencyGroupMirrorRole(secondaryGroup.getCGroupName(),
                  XIVMirrorRole.Slave, secondaryTarget);
            }
          }
        } else {
          changeRoleResult = deactResult;
        }
      }
      // A group with several relations is switched through the multisite call even when the
      // session is not marked multisite.
      if (!changeRoleResult.isSuccessful() && 
        "CONS_GROUP_HAS_MULTIPLE_RELATIONS".equals(changeRoleResult.getStringReturnCode())) {
        if (isInHyperswapMode()) {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.sMaster);
        } else {
          changeRoleResult = 
            secondaryClient.changeConsistencyGroupMultisiteRole(secondaryGroup.getCGroupName(),
              XIVMirrorRole.Slave);
        }
      }
      if (!changeRoleResult.isSuccessful()) {
        // In multisite, these codes mean the role is already where it needs to be. The result is
        // marked IWNH1000I and the pairs are left untouched.
        if (isPartOfMultisite() && 
          ("MULTISITE_SLAVE_CAN_ONLY_BE_CHANGED_TO_MASTER".equals(changeRoleResult.getStringReturnCode()) 
            || "MULTISITE_SMASTER_CAN_ONLY_BE_CHANGED_TO_MASTER".equals(changeRoleResult.getStringReturnCode())
            || "MIRROR_IS_STANDBY".equals(changeRoleResult.getStringReturnCode()))) {        
          changeRoleResult.setMsgKey("IWNH1000I");
          Log.debug(this, METHOD, "multisite role is already set correctly");

        } else {
          // Set the result
          for (PairExtended p : pairs) {
            p.setLastResult(changeRoleResult);
          }
          Log.exit(this, METHOD, "Failed to change role");
          return changeRoleResult;
        }
      }
    }
    Log.exit(this, METHOD, changeRoleResult);
    return changeRoleResult;
  }

  /**
   * Start the mirror for a Consistency Group. For each pair in the Consistency
   * Group, the new state is set to Preparing (unless already preparing or
   * prepared) and the new shadowing flag is set to true.
   * @param pairs    the pairs to start sync from
   * @param cmdDate  the date of the command
   * @return the result of starting the mirror operation
   */
  protected CommandResult startConsistencyGroupMirror(Collection<PairExtended> pairs, Date cmdDate) {
    final String METHOD = "startConsistencyGroupMirror()";
    Log.entry(this, METHOD);
    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    XIVConsistencyGroup primaryGroup = getPrimaryConsistencyGroup();
    String primaryTarget = null;
    try {
      primaryTarget = getSecondaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult result = null;
    for(int retryAttempt=0;retryAttempt<HA_RETRY_ATTEMPTS;retryAttempt++){
      if (isInHyperswapMode()) {
        result = primaryClient.activateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
      } else if (isPartOfMultisite()) {
        result = primaryClient.activateConsistencyGroupMultisite(primaryGroup.getCGroupName());
        // A group that is not multisite falls back to a two-site activation. If the named target
        // is rejected, it is retried with a null target.
        if ("CONS_GROUP_IS_NOT_MULTISITE".equals(result.getStringReturnCode())) {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
          if (!result.isSuccessful() && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
            result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), null);
          }
        }
      } else {
        result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        if (!result.isSuccessful() && "CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), null);
        }
      }
      Log.debug(this, METHOD, "Result from activating consistency group mirror: " + result);
      // Stops on any code other than HA_RETRY_OPERATION, or after the last attempt. The last
      // attempt skips the sleep, so the default of 10 attempts waits at most 9 × 2000 ms, about 18
      // seconds.
      if(!("HA_RETRY_OPERATION".equalsIgnoreCase(result.getStringReturnCode())) || retryAttempt>=(HA_RETRY_ATTEMPTS-1)){
        break;
      }
      Log.debug(this, METHOD, "Retrying activate consistency group");
      try {
        sleep(2000);
      } catch (InterruptedException e) {
        Log.exception(this, METHOD, e);
      }
    }
    // For SYNC_ALREADY_ACTIVE, the primary is deactivated and activated once more only if the
    // secondary mirror is inactive or its status cannot be read. Otherwise the code is accepted as
    // success through IWNH1000I.
    if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
      boolean deactivatePrimary = false;
      try {
        XIVMirror secondaryMirror = getSecondaryCGMirrorStatus();
        if (secondaryMirror.isActive()) {
          Log.debug(this, METHOD, "Secondary mirror is currently active, not going to deactivate");
        } else {
          Log.debug(this, METHOD, "Secondary mirror is inactive, deactivating the primary");
          deactivatePrimary = true;
        }
      } catch (ControlException controlEx) {
        Log.exception(this, METHOD, controlEx);
        deactivatePrimary = true;
      }
      if (deactivatePrimary) {
        CommandResult deactivatePrimaryResult;
        if (isInHyperswapMode()) {
          deactivatePrimaryResult = primaryClient.deactivateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
        } else {
          deactivatePrimaryResult =
              primaryClient.deactivateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        }
        // The deactivation result is only logged. Reactivation is attempted whatever it returned.
        Log.debug(this, METHOD, "Result from deactivating the primary: " + deactivatePrimaryResult);
        if (isInHyperswapMode()) {
          result = primaryClient.activateConsistencyGroupHyperswap(primaryGroup.getCGroupName());
        } else if (isPartOfMultisite()) {
          result = primaryClient.activateConsistencyGroupMultisite(primaryGroup.getCGroupName());
        } else {
          result = primaryClient.activateConsistencyGroupMirror(primaryGroup.getCGroupName(), primaryTarget);
        }
        if ("SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
          Log.debug(this, METHOD, "Still reporting already active, going to go ahead and treat it as success.");
          result.setMsgKey("IWNH1000I");
        }
      } else {
        result.setMsgKey("IWNH1000I");
      }
    }
    boolean direction = getSequenceDirection();
    Collection<PairExtended> pairsInCG = PairCollections.getPairsInCG(pairs);
    // SYNC_ALREADY_ACTIVE still counts as started here because setting the message key does not
    // change the return code. Only pairs that belong to the consistency group are updated.
    if (result.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(result.getStringReturnCode())) {
      for (PairExtended p : pairsInCG) {
        if (!"Preparing".equals(p.getState()) 
            && !"Prepared".equals(p.getState())) {
          p.setNewState("Preparing");
          p.setNewIsConsistent(false);
        }
        p.setNewMsgID("IWNR2011I", cmdDate);
        p.setNewIsShadowing(true);
        p.setNewDirection(direction);
        p.setNewTimestamp("");
      }
    } else {
      PairCollections.setHardwareErrorMessageOnPairs(pairsInCG, result.getStringReturnCode(), cmdDate);
    }
    Log.exit(this, METHOD, result);
    return result;
  }


  /**
   * This will activate a list of volume mirrors.
   * @return The result of the last activation, or an empty result if there are no pairs.
   */
  protected CmdResult activateVolumeMirrors(Collection<PairExtended> pairs, Date timestamp) {
    final String METHOD = "activateVolumeMirrors";
    Log.entry(this, METHOD, pairs.size());
    // An empty collection returns an empty result. No hardware call is made and nothing is written
    // to the database.
    if(pairs.isEmpty()){
      Log.exit(this, METHOD, "no pairs to activate");
      return new CommandResult();
    }
    // Get the target box name
    String primaryTarget = null;
    try {
      primaryTarget = getSecondaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    IXIVHardwareClient primaryClient = getPrimaryHWClient();
    boolean direction = getSequenceDirection();
    CommandResult result = null;
    Collection<PairExtended> pairsToRetry = new ArrayList<>();
    Collection<PairExtended> pairsToActivate = new ArrayList<>();
    pairsToActivate.addAll(pairs);
    for(int retryAttempt=0;retryAttempt<HA_RETRY_ATTEMPTS;retryAttempt++){
      Collection<String> sourceVolumes = PairCollections.getVolumeNames(pairsToActivate, direction);
      if (isInHyperswapMode()) {
        result = primaryClient.activateVolumeHyperswap(sourceVolumes);
      } else if (isPartOfMultisite()) {
        result = primaryClient.activateVolumesMultisite(sourceVolumes);
        // Only the first per-volume result decides whether the whole batch falls back to a plain
        // mirror activation.
        if (!result.isSuccessful() && "VOLUME_IS_NOT_MULTISITE"
            .equals(result.getTheResults()[0].getStringReturnCode())) {
          result = primaryClient.activateVolumeMirrors(sourceVolumes, primaryTarget);
          if (!result.isSuccessful() && "VOLUME_TARGET_MISMATCH"
              .equals(result.getTheResults()[0].getStringReturnCode())) {
            result = primaryClient.activateVolumeMirrors(sourceVolumes, null);
          }
        }
      } else {
        result = primaryClient.activateVolumeMirrors(sourceVolumes, primaryTarget);
        if (!result.isSuccessful() && "VOLUME_TARGET_MISMATCH"
            .equals(result.getTheResults()[0].getStringReturnCode())) {
          result = primaryClient.activateVolumeMirrors(sourceVolumes, null);
        }
      }
      int i=0;
      pairsToRetry.clear();
      for (PairExtended pEx : pairsToActivate) {
        // Per-volume results are read by position, so they must come back in the same order as
        // pairsToActivate. That list is an ArrayList, so its order is fixed.
        CommandResult pairResult = result.getTheResults()[i];
        if (pairResult.isSuccessful() || "SYNC_ALREADY_ACTIVE".equals(pairResult.getStringReturnCode())) {
          // This checks the new state, so a Preparing or Prepared state already set in this run is
          // kept. The message ID changes only when the state changes.
          if (!"Prepared".equals(pEx.getNewState()) && !"Preparing".equals(pEx.getNewState())) {
            pEx.setNewState("Preparing");
            pEx.setNewIsConsistent(false);
            pEx.setNewMsgID("IWNR2011I", timestamp);
          }
          pEx.setNewIsShadowing(true);
          pEx.setDirection(direction);
          pEx.setNewTimestamp("");
        } else if("HA_RETRY_OPERATION".equals(pairResult.getStringReturnCode()) && retryAttempt < HA_RETRY_ATTEMPTS-1){
          Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) +
              " failed to activate with: " + pairResult.getStringReturnCode() + ". Retrying the operation for this pair.");
          pairsToRetry.add(pEx);
        }else {
          Log.debug(this, METHOD, "Pair w/ source " + (direction ? pEx.getSourceNickname() : pEx.getTargetNickname()) +
              " failed to activate with: " + pairResult.getStringReturnCode());
          PairCollections.setHardwareErrorMessageOnPair(pEx, pairResult.getStringReturnCode(), timestamp);
        }
        ++i;
      }
      if(pairsToRetry.isEmpty()){
        // We've succeeded or run out of options
        break;
      }
      // Later attempts send only the pairs being retried. The returned result therefore covers
      // just the last batch, not every pair.
      pairsToActivate.clear();
      pairsToActivate.addAll(pairsToRetry);
      try {
        sleep(2000);
      } catch (InterruptedException e) {
        Log.exception(this, METHOD, e);
      }
    }
    // save pairs in Database
    updatePairsInDB(pairs);

    
    Log.exit(this, METHOD, result);
    return result;
  }


  /**
   * Stops mirroring on all volumes in a consistency group.
   * 
   * @param pairs the pairs involved
   * @param xivConsistencyGroup the XIV consistency group to deactivate
   * @param timestamp datestamp of the deactivation
   * @param isPrimary is primary active and secondary passive (distinct from source/target as it can be flipped)
   * @return the result of deactivation.
   */
  protected CommandResult deactivateConsistencyGroupMirror(Collection<PairExtended> pairs,
      XIVConsistencyGroup xivConsistencyGroup, Date timestamp, boolean isPrimary) {
    final String METHOD = "deactivateConsistencyGroupMirror";
    Log.entry(this, METHOD);
    // A missing group returns IWNR2112E without a hardware call, without touching the pairs and
    // without changing hyperswap mode.
    if (xivConsistencyGroup == null) {
      CommandResult result = new CommandResult("IWNR2112E", new String[] {});
      Log.exit(this, METHOD, result);
      return result;
    }  
    IXIVHardwareClient client = getHWClient(xivConsistencyGroup);
    String target = null;
    try {
      // The target is the box on the other side of the relation from the group being deactivated.
      target = isPrimary ? getSecondaryBoxName() : getPrimaryBoxName();
    } catch (ControlException e) {
      Log.exception(this, METHOD, e);
    }
    CommandResult result;
    if(isInHyperswapMode()) {
      result = client.deactivateConsistencyGroupHyperswap(xivConsistencyGroup.getCGroupName());
    } else {
      result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup.getCGroupName(), target);
    }
    Log.debug(this, METHOD, "deactivate Consistency Group returned with: " + result.getStringReturnCode());
    // A rejected target is retried with a null target. In hyperswap mode the retry repeats the
    // same call, since that call takes no target.
    if ("CONS_GROUP_BAD_TARGET".equals(result.getStringReturnCode())) {
      if(isInHyperswapMode()) {
        result = client.deactivateConsistencyGroupHyperswap(xivConsistencyGroup.getCGroupName());
      } else {
        result = client.deactivateConsistencyGroupMirror(xivConsistencyGroup.getCGroupName(), null);
      }
    }
    if(isDeactivationResultSuccessful(result)) {
      result.setMsgKey("IWNH1000I");
    }
    // Pairs in Target Available or Defined keep their state. All others become Suspended and stop
    // shadowing.
    if(isDeactivationResultSuccessful(result)) {
      for (PairExtended pEx : pairs) {
        if(isPairTargetAvailableOrDefined(pEx)) {
          continue;
        }
        pEx.setNewState("Suspended");
        pEx.setNewPendingState("");
        pEx.setNewIsShadowing(false);
        pEx.setNewMsgID("IWNR2027I", timestamp);
      }
    } else {
      PairCollections.setHardwareErrorMessageOnPairs(pairs, result.getStringReturnCode(), timestamp);
    }
    // Hyperswap mode is turned off after any deactivation attempt, successful or not. It is left
    // alone only when the group is null.
    if(isHyperswapOptionEnabled(getSequenceName())) {
      disableHyperswapMode();
    }
    Log.exit(this, METHOD, result);
    return result;
  }

  /**
   * Pairs in these states are skipped when a deactivation marks pairs as suspended.
   */
  protected boolean isPairTargetAvailableOrDefined(PairExtended pEx) {
    return "Target Available".equals(pEx.getState()) || "Defined".equals(pEx.getState());
  }

  /**
   * These codes mean the relation is already inactive, absent or in standby. Callers treat them as
   * a completed deactivation. The comparison ignores case.
   */
  protected boolean isDeactivationResultSuccessful(CommandResult result) {
    return result.isSuccessful() || "SYNC_ALREADY_INACTIVE".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode()) 
        || "VOLUME_NO_MIRROR".equalsIgnoreCase(result.getStringReturnCode())
        || "CONS_GROUP_IS_NOT_HA".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_IS_NOT_HA".equalsIgnoreCase(result.getStringReturnCode())
        || "MIRROR_IS_STANDBY".equalsIgnoreCase(result.getStringReturnCode())
        || "VOLUME_BELONGS_TO_MIRRORED_CONS_GROUP".equalsIgnoreCase(result.getStringReturnCode());
  }
}
