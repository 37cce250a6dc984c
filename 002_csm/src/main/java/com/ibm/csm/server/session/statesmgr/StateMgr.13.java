package com.ibm.csm.server.session.statesmgr;
import com.ibm.csm.common.hw.base.ess.ESSContinuousRelationship;
import com.ibm.csm.common.options.ESSFCOptions;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.FailOverQueryAction;
import com.ibm.csm.common.policy.QueryAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ESSFCFlashCmdOption;
import com.ibm.csm.common.policy.flags.NoUserDefinedCGName;
import com.ibm.csm.common.policy.flags.UserDefinedAlphaNumCGName;
import com.ibm.csm.common.policy.flags.UserDefinedCGNameValidator;
import com.ibm.csm.common.policy.flags.UserDefinedHexCGName;
import com.ibm.csm.common.policy.status.MultiTargetFailedOverStatusMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.driver.ESSFCDriver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class StateMgr implements SessionStateManager, StateChangeEventListener
{
  //  == Fields
  private String sessionName;

  private CopyRules copyRules;

  /**
   * Keyed by sequence name.
   */
  private ConcurrentHashMap<String, SequenceWrapper> sequences = new ConcurrentHashMap<String, SequenceWrapper>();

  private static class QueryFailedException extends Exception
  {
    private static final long serialVersionUID = 1L;
    private static final String defaultMessage = "Query Failed.  Check the previous query result for details.";

    private QueryFailedException()
    {
      super(defaultMessage);
    }

    private QueryFailedException(String message)
    {
      super(message);
    }
  }

  /* Maps a pair's source volume ID to the relationship queried for it.
   */
  private static class PairRelationshipBindingMap
  {
    /**
     * Keyed by source volume ID, so a second relationship for the same source ID replaces the
     * first.
     */
    private final Map<String, ESSContinuousRelationship> mapA;

    private PairRelationshipBindingMap()
    {
      this.mapA = new HashMap<String, ESSContinuousRelationship>();
    }

    public void put(PairLocal pair, ESSContinuousRelationship relationship)
    {
      this.mapA.put(pair.getSourceID(), relationship);
    }

    public boolean isFailedOver(String sourceId) throws QueryFailedException
    {
      ESSContinuousRelationship rel = this.mapA.get(sourceId);
      if (rel == null)
      {
        // A pair with no relationship from the query is not treated as failed over or not; the
        // caller marks that pair Unknown instead.
        throw new QueryFailedException();
      }
      // A pair counts as failed over only when its relationship's source state equals 2; any other
      // state value counts as not failed over.
      return rel.getSourceState() == 2;
    }
  }

  public boolean isRolePairShadowing(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return si.isShadowing();
    else
      return false;
  }

  public boolean isRolePairNotShadowing(String rolePair)
  {
    return !isRolePairShadowing(rolePair);
  }

  public boolean isRolePairInGCMode(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return (si.getBaseCopyType().equals(SequenceInfo.CopyType.GC.toString()));
    else
      return false;
  }

  /**
   * HSIB counts as MM here, so HyperSwap legs are included.
   */
  public boolean isRolePairInMMMode(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    // Include Hyperswap checking as well
    if (si != null)
      return (si.getBaseCopyType().equals(SequenceInfo.CopyType.MM.toString())
          || (si.getBaseCopyType().equals(SequenceInfo.CopyType.HSIB.toString())));
    else
      return false;
  }

  public boolean isAtLeastOneActiveLegMM(String rolePair1, String rolePair2)
  {
    return (isRolePairInMMMode(rolePair1) || isRolePairInMMMode(rolePair2));
  }

  public boolean isSequenceActivated(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
      return si.hasBeenActivated();
    else
      return false;
  }

  public boolean isSequenceShadowing(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);

    if (si != null)
      return si.isShadowing();
    else
      return false;
  }

  public boolean isRolePairAllPrepared(String rolePair)
  {
    SequenceInfo si = getSequenceInfo(rolePair);
    if (si != null)
    {
      return si.isPrepared();
    }
    else
      return false;
  }

  public boolean isModeOneLegOnly()
  {
    String mode = getSessionOverview().getProductionRoleWithMode();
    if (mode != null)
    {
      // A production role whose mode ends in _ONLY means only one leg is in use.
      if (mode.endsWith("_ONLY"))
        return true;
    }
    return false;
  }

  public boolean isSequencePersistent(String seq)
  {

    // Non-FC sessions are reported as persistent so callers go on.
    if (!isEssSessionType())
      return true; // not FC, return true to continue

    // A session-wide ESSFC option takes precedence; the key ESSFC plus the sequence name is read
    // only when it is absent.
    ESSFCOptions fcOptions = (ESSFCOptions) copyRules.options.get("ESSFC");
    if (fcOptions == null)
    {
      String key = "ESSFC" + seq;
      fcOptions = (ESSFCOptions) copyRules.getOptions().get(key);
    }

    CmdFlags flags = fcOptions.getFlags();
    // Either the persistent or the incremental flag is enough.
    if (flags.isOptionSet(ESSFCFlashCmdOption.PERSISTENT) || flags.isOptionSet(ESSFCFlashCmdOption.INCREMENTAL))
    {
      return true;
    }
    return false;

  }

  private boolean isFCSeqFastRestored(String sequenceName)
  {
    // If not an FC session, return false
    if (!isEssSessionType())
    {
      return false;
    }

    Collection<DriverLocal> drivers = Repository.driver.findDriversBySequence(sequenceName, sessionName);

    // A sequence with no drivers is not fast restored.
    if (drivers.size() == 0)
    {
      return false;
    }

    ESSFCDriver essFC;

    for (DriverLocal driver : drivers)
    {
      // Every driver of the sequence is cast to ESSFCDriver, and the first one whose last flash
      // was FRR decides.
      essFC = (ESSFCDriver) driver.getCgInfo();
      if (essFC.wasLastFlashFRR())
      {
        return true;
      }
    }

    // No relevant drivers had the FRR flag set, so return false.
    return false;
  }

  /* ***********************************************************************
   * FailedOver State.
   * **********************************************************************/

  public void queryAction(QueryAction queryAction)
  {
    final String METHOD = "queryAction";
    // Only FailOverQueryAction is acted on; any other action is logged and dropped.
    if ((Object) queryAction instanceof FailOverQueryAction)
    {
      failedOverCheck((FailOverQueryAction) (Object) queryAction);
    }
    else
      Log.error(this, METHOD, "Got an unhandled QueryAction: " + ((Object) queryAction).getClass().getName());
  }

  /**
   * Checks the pairs of the proposed inactive sequence for a failed-over state.
   */
  public void failedOverCheck()
  {
    final String METHOD = "failedOverCheck";
    entry(this, METHOD, sessionName);
    failedOverCheck(false);
    exit(this, METHOD);
  }

  public void failedOverCheck(boolean force)
  {
    String inactiveSeq = getProposedInactiveSequence();

    if (inactiveSeq != null)
    {
      // The proposed inactive sequence must have an entry in sequences.
      boolean inactiveDirection = sequences.get(inactiveSeq).getSequenceInfo().getSeqDirection();
      failedOverCheck(inactiveSeq, inactiveDirection, force, false /* skipCheck */);
    }
  }

  private void failedOverCheck(String inactiveSeq, boolean inactiveDirection, boolean force, boolean skipCheck)
  {
    final String METHOD = "failedOverCheck(String, String, boolean)";
    entry(this, METHOD, "inactiveSeq: " + inactiveSeq + " inactiveDirection: " + inactiveDirection + " force: " + force + " skipCheck: " + skipCheck);
    if (skipCheck || shouldPerformFailoverCheck(inactiveSeq, force))
    {
      Collection<PairLocal> pairs = getPairsToCheck(inactiveSeq, force);
      trace(this, METHOD, "found " + pairs.size() + " pairs for " + sessionName + " seq = " + inactiveSeq);
      // Relationships are gathered for both directions so each pair can be judged at Hx and at Hy.
      PairRelationshipBindingMap directionA = checkByDirection(pairs, inactiveSeq, inactiveDirection);
      PairRelationshipBindingMap directionB = checkByDirection(pairs, inactiveSeq, !inactiveDirection);
      handleFailedOverCheckResults(pairs, inactiveSeq, inactiveDirection, directionA, directionB, force, skipCheck);
      // Runs only after the results have been written to the pairs.
      updateStateMgrInformation(false, false);
    }
    exit(this, METHOD);
  }

  /* ***********************************************************************
   * FailedOver Checks
   * **********************************************************************/

  /**
   * 
   * @param propsedInactiveSeq the proposed inactive sequence
   * @param force check the proposed inactive sequence even when all its targets are available
   * @return true if the session is in one of the fully active states, at least two other
   *         participating, activated MM or GC sequences that are not cascaded 4 site legs exist,
   *         and the proposed inactive sequence is to be checked
   */
  private boolean shouldPerformFailoverCheck(String propsedInactiveSeq, boolean force)
  {
    final String METHOD = "shouldPerformFailoverCheck";
    entry(this, METHOD, propsedInactiveSeq);

    boolean shouldPerformFailoverCheck = false;

    if (sessionStateIsFullyActive())
    {
      Set<String> active = new HashSet<String>();
      Set<String> inactive = new HashSet<String>();

      Collection<SequenceWrapper> seqWrappers = sequences.values();

      for (SequenceWrapper seq : seqWrappers)
      {
        if (seq.getSequenceName().equals(propsedInactiveSeq))
        {
          // Without force, a proposed sequence whose targets are all available is left unchecked.
          if (force || !seq.getSequenceInfo().isAllTargetAvailable())
          {
            inactive.add(propsedInactiveSeq);
          }
        }
        else
        {
          if (isSequenceMMorGC(seq))
          {
            // Only participating, activated legs that are not the cascaded 4 site leg count toward
            // the two needed.
            if (isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && !isCascaded4SiteLeg(seq))
            {
              active.add(seq.getSequenceName());
            }
          }
        }
      }

      trace(this, METHOD, "active = " + active.size() + " inactive = " + inactive.size());

      // Only the proposed sequence can be added to inactive, so its size is 0 or 1. Example: three
      // other legs qualify and the proposed sequence has an unavailable target, giving active 3
      // and inactive 1, so the check runs.
      if ((active.size() >= 2) && (inactive.size() == 1))
      {
        shouldPerformFailoverCheck = true;
      }
    }
    exit(this, METHOD, shouldPerformFailoverCheck);
    return shouldPerformFailoverCheck;
  }

  /*
   * In a 4 site session, the leg between the two sites away from the production role
   * is a cascaded leg and is left out of the failed-over check.
   */
  private boolean isCascaded4SiteLeg(SequenceWrapper seq)
  {
    final String METHOD = "isCascaded4SiteLeg";
    entry(this, METHOD, seq.getSequenceName() + " prodRole" + getProductionRole());
    boolean isCascadedLeg = false;
    if (is4SiteSession(getCopyRules()))
    {
      String prodRole = getProductionRole();

      // With production at H1 or H2 the H3-H4 leg is cascaded; with production at H3 or H4 the
      // H1-H2 leg is. No other leg is ever treated as cascaded.
      if ((prodRole.startsWith("H1") || prodRole.startsWith("H2")) && ("H3-H4".equals(seq.getSequenceName())))
      {
        isCascadedLeg = true;
      }
      else if ((prodRole.startsWith("H3") || prodRole.startsWith("H4")) && ("H1-H2".equals(seq.getSequenceName())))
      {
        isCascadedLeg = true;
      }

    }
    exit(this, METHOD, isCascadedLeg);
    return isCascadedLeg;
  }

  /**
   * 
   * @return true if the session state is one of the fully active states
   */
  public boolean sessionStateIsFullyActive()
  {
    final String METHOD = "sessionStateIsActive";
    entry(this, METHOD);
    boolean sessionIsActive = false;
    if (CopyRules.FULLY_ACTIVE_STATES.contains(getState()))
    {
      sessionIsActive = true;
    }
    exit(this, METHOD, sessionIsActive);
    return sessionIsActive;
  }

  private boolean isSequenceMMorGC(SequenceWrapper seq)
  {
    String baseCopyType = seq.getBaseCopyType();
    // HSIB is accepted along with MM and GC.
    if (!"MM".equals(baseCopyType) && !"GC".equals(baseCopyType)
        && !"HSIB".equals(baseCopyType))
    {
      return false;
    }
    return true;
  }

  private void failedOverCheck(FailOverQueryAction query)
  {
    final String METHOD = "failedOverCheck";
    entry(this, METHOD, query);

    if (query.isSequenceToQueryUnknown())
    {
      failedOverCheck();
    }
    else
    {
      Set<String> active = new HashSet<String>();
      Collection<SequenceWrapper> seqWrappers = sequences.values();

      for (SequenceWrapper seq : seqWrappers)
      {
        // First check to see if the sequence is not participating.  If it is not participating
        // we don't need to care about it and should just skip checking it.
        if (isSequenceParticipating(seq.getSequenceName()) && seq.getSequenceInfo().hasBeenActivated() && isSequenceMMorGC(seq) && !isCascaded4SiteLeg(seq))
        {
          trace(this, METHOD, "sequence: " + seq.getSequenceName() + " has been activated");
          active.add(seq.getSequenceName());
        }
      }

      boolean doCheck = false;

      // Remove the sequence to query from the set.  Since the sequence is going to
      // be checked and it may have been in the active set.
      active.remove(query.getSequenceToQuery());

      trace(this, METHOD, "twoSeqsStarting: " + query.areTwoSequencesStarting() + " active.size: " + active.size());

      if (query.areTwoSequencesStarting())
      {
        doCheck = true;
      }
      else if (active.size() >= 2)
      {
        doCheck = true;
      }
      else if (active.size() == 1)
      {
        // Check only if the active sequence is NOT the first starting seq
        if (!active.contains(query.getFirstStartingSeq()))
        {
          doCheck = true;
        }
      }

      if (doCheck)
      {
        // skipCheck is true, so the full-activity and leg-count test is not repeated for this
        // query.
        failedOverCheck(query.getSequenceToQuery(), true, false, true);
      }
    }

    exit(this, METHOD);
  }

  public boolean setGroup(String group)
  {
    final String METHOD = "setGroup";
    RMLog.log.entry(this, METHOD, "groupName: " + group);
    boolean modified = getSessionData().setGroup(group);
    if (modified)
    {
      throwSessionInfoEvent();
      throwSessionOverviewEvent();
    }
    RMLog.log.exit(this, METHOD, "was modified: " + modified);
    return modified;
  }

  /* ***********************************************************************
   * For Failed Over purposes
   * **********************************************************************/

  public String getProposedInactiveSequence()
  {
    final String METHOD = "getProposedInactiveSequence";
    entry(this, METHOD);
    String currentProductionSite = getActiveHostLocation();
    String proposedInactiveSequence = getCopyRules().getProposedInactiveSequence(currentProductionSite);
    exit(this, METHOD, proposedInactiveSequence);

    return proposedInactiveSequence;
  }

  public UserDefinedCGNameValidator getCGNameValidator(String seqName)
  {
    final String METHOD = "getCGNameValidator";
    entry(this, METHOD, getSessionName() + " | " + seqName);

    Sequence seq = copyRules.getSequence(seqName);

    // GM master jobs always get the hex validator, whatever the session type or HyperSwap and
    // Hardened Freeze settings.
    if (seq.getSequenceJob() == "GM_MASTER_RELATIONSHIP" || seq.getSequenceJob() == "GM_MASTER_IR_RELATIONSHIP")
    {
      exit(this, METHOD, "UserDefinedHexCGName");
      // Sequence job is GM Master, set to Hex and not user defined
      return new UserDefinedHexCGName();
    }
    else if ("MM".equals(seq.getInternalSeqType()) && isCGNameSupportedForSessionTypeAndSeq(seqName) && !isHSorHFSet(seqName))
    {
      String[] hwTypes = getHwTypes();
      boolean ess = false;
      for (int i = 0; i < hwTypes.length; i++)
      {
        if (hwTypes[i].equalsIgnoreCase("ESS") || hwTypes[i].equalsIgnoreCase("DS6000") || hwTypes[i].equalsIgnoreCase("DS8000"))
        {
          ess = true;
          break;
        }
      }
      if (ess == true)
      {
        exit(this, METHOD, "UserDefinedAlphaNumCgName");
        return new UserDefinedAlphaNumCGName();
      }
    }

    exit(this, METHOD, "NoUserDefinedCGName");

    // Either sequence job is not GM Master, not MM, the sessiontype does not support it, or sequence had HS/HF set
    // so don't set
    return new NoUserDefinedCGName();
  }

  private boolean isCGNameSupportedForSessionTypeAndSeq(String seqName)
  {
    final String METHOD = "isCGNameSupportedForSessionTypeAndSeq";

    boolean isSupported = true;
    String sessType = getCopyRules().getShortName();
    // These session types never allow a user-defined CG name.
    if (sessType.equals("MT_MM_MM") || sessType.equals("MMHyperswap") || sessType.equals("MMBasic") || sessType.equals("MMPracticeOneSite") || sessType.equals("MT_MM_MM_4Site"))
    {
      isSupported = false;
    }

    exit(this, METHOD, isSupported);
    return isSupported;
  }

  private boolean isHSorHFSet(String seqName)
  {
    Hashtable<String, Options> options = getCopyRules().getOptions();
    Options hyperOptions = options.get("HYPERSWAP");

    // A session-wide HYPERSWAP option takes precedence; the per-sequence option is read only when
    // there is no session-wide one, even if the session-wide one is not set.
    if (null != hyperOptions)
    {
      HyperswapOptions hsoptions = (HyperswapOptions) hyperOptions;

      if (hsoptions.isSet())
      {
        return true;
      }
    }
    else
    {
      hyperOptions = options.get("HYPERSWAP" + seqName);

      if (null != hyperOptions)
      {
        // The per sequence HyperSwap option is ignored for role pairs running at site 4.
        if (!isRolePairRunningAtSite4(seqName))
        {
          HyperswapOptions hsoptions = (HyperswapOptions) hyperOptions;

          if (hsoptions.isSet())
          {
            return true;
          }
        }
      }
    }
    // Hardened Freeze is checked whenever HyperSwap did not already return true.
    Options hfOptions = options.get("Hardened Freeze");

    if (null != hfOptions)
    {
      ZOSHardenedFreezeOption hf = (ZOSHardenedFreezeOption) (Object) hfOptions;

      if (hf.isSet())
      {
        return true;
      }
    }

    // Neither HS nor HF is set
    return false;
  }

  public Collection<String> getRolePairsWithSettableCGName()
  {
    Collection<String> settable = new ArrayList<String>();
    for (Sequence seq : copyRules.getSequences().values())
    {
      // Any validator other than NoUserDefinedCGName marks the role pair as settable.
      if (!(getCGNameValidator(seq.name) instanceof NoUserDefinedCGName))
      {
        settable.add(seq.getName());
      }
    }
    return settable;
  }

  private boolean defaultSequenceDirection(String sequence, String productionRole)
  {
    // The copy rules answer first; the fixed three-site table below is used only when they return
    // null.
    Boolean defaultDirection = getCopyRules().defaultSequenceDirection(sequence, productionRole);
    if (defaultDirection != null)
    {
      return defaultDirection;
    }

    // true selects the first role in the sequence name, as getRole reads it. Example: production
    // H2 gives false for H1-H2, so H2 is the role taken.
    if ("H1".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return true;
      if ("H1-H3".equals(sequence))
        return true;
      if ("H2-H3".equals(sequence))
        return true;
    }
    if ("H2".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return false;
      if ("H1-H3".equals(sequence))
        return true;
      if ("H2-H3".equals(sequence))
        return true;
    }
    if ("H3".equals(productionRole))
    {
      if ("H1-H2".equals(sequence))
        return false;
      if ("H1-H3".equals(sequence))
        return false;
      if ("H2-H3".equals(sequence))
        return false;
    }
    // Any other role or sequence, such as production H4 or sequence H3-H4, is rejected here.
    throw new IllegalArgumentException("Don't know " + productionRole + " " + sequence);
  }

  private void handleFailedOverCheckResults(Collection<PairLocal> pairs, String inactiveSeq, boolean inactiveDirection, PairRelationshipBindingMap mapAtHx, PairRelationshipBindingMap mapAtHy,
      boolean force, boolean skipCheck)
  {
    final String METHOD = "handleResults";

    String associatedSeqHx = getAssociatedSequence(inactiveSeq, inactiveDirection, getProductionRole());
    String roleHx = getRole(inactiveSeq, inactiveDirection);

    String associatedSeqHy = getAssociatedSequence(inactiveSeq, !inactiveDirection, getProductionRole());
    String roleHy = getRole(inactiveSeq, !inactiveDirection);
    boolean areHxHyFailedOverErrors = false;

    boolean hasLoggedQueryFailedException = false;

    trace(this, METHOD, "associatedSeqHx = " + associatedSeqHx + " roleHx = " + roleHx + " associatedSeqHy = " + associatedSeqHy + " roleHy = " + roleHy);

    // The eligibility test runs again here, so results are applied only if the session still
    // qualifies; skipCheck bypasses it both here and in the caller.
    if (skipCheck || shouldPerformFailoverCheck(inactiveSeq, force))
    {
      for (PairLocal p : pairs)
      {
        String sourceId = p.getSourceID();

        try
        {
          boolean isHxFailedOver = mapAtHx.isFailedOver(sourceId);
          boolean isHyFailedOver = mapAtHy.isFailedOver(sourceId);

          // Every checked pair first gets IWNR2071I persisted, and the branches below then clear
          // or overwrite its messages and state.
          p.getLastResult().setMsgKey("IWNR2071I");
          Repository.pair.updatePairLastResult(p);

          if (isHxFailedOver && isHyFailedOver)
          {

            // Both Hx and Hy are failed over: clear out the messages and the multi target check,
            // and set the state and consistency as target available

            clearPairMsg(p);

            // Clear out message from the associated pairs
            PairLocal associatedPairHx = findAssociatedPair(p, associatedSeqHx);
            clearPairMsg(associatedPairHx);
            PairLocal associatedPairHy = findAssociatedPair(p, associatedSeqHy);
            clearPairMsg(associatedPairHy);
            Repository.pair.updatePairCheckForMultiTargetFailover(p, false);
            Repository.pair.updatePairStateAndConsistency(p, "Target Available", false, "");

          }
          else if (isHxFailedOver && !isHyFailedOver)
          {
            // Hx is failed over but Hy is not: set the associated pair on Hy as failed
            // and the inactive pair as part failed.
            areHxHyFailedOverErrors = true;
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);
            // Hy is the side that is not failed over, so the failed volume is on that side; with
            // inactiveDirection true this passes false and yields the target ID.
            String failedVol = getFailedVolumeId(p /* pair */, !inactiveDirection /* isAtSource */);
            setInactivePairAsPartFailed(p, inactiveSeq, failedVol);
            // Last clear out the message of the associated pair on Hx.
            PairLocal associatedPair = findAssociatedPair(p, associatedSeqHx);
            clearPairMsg(associatedPair);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");

          }
          else if (!isHxFailedOver && isHyFailedOver)
          {
            areHxHyFailedOverErrors = true;
            // Hy is failed over but Hx is not: set the associated pair on Hx as failed
            // and the inactive pair as part failed.
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
            // Hx is the side that is not failed over; with inactiveDirection true this yields the
            // source ID.
            String failedVol = getFailedVolumeId(p /* pair */, inactiveDirection /* isAtSource */);
            setInactivePairAsPartFailed(p, inactiveSeq, failedVol);

            // Last clear out the message of the associated pair on Hy.
            PairLocal associatedPair = findAssociatedPair(p, associatedSeqHy);
            clearPairMsg(associatedPair);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");

          }
          else
          {
            areHxHyFailedOverErrors = true;

            // Neither Hx nor Hy is failed over: set both associated pairs
            // and the inactive pair as failed
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHx, roleHx);
            setAssociatedPairAsFailed(p, inactiveSeq, associatedSeqHy, roleHy);

            setInactivePairAsFailed(p, inactiveSeq);
            Repository.pair.updatePairStateAndConsistency(p, "Defined", false, "");
          }
        }
        catch (QueryFailedException qfe)
        {
          // First time error happens, log exception
          if (!hasLoggedQueryFailedException)
          {
            Log.exception(this, METHOD, qfe);
            hasLoggedQueryFailedException = true;
          }

          p.setState("Unknown");
          p.setLastResult(new CmdResult("IWNR2110E", new String[] { getSessionName(), p.getCopysetID(), p.getSourceID(), p.getTargetID() }));
          Repository.pair.updatePairState(p, "Unknown");
          Repository.pair.updatePairLastResult(p);
        }
      }

      // Set if any pair had Hx or Hy not failed over; pairs whose query failed do not set it. With
      // no such pair the status message is removed.
      if (areHxHyFailedOverErrors)
      {
        addStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
      }
      else
      {
        removeStatusMessage(new MultiTargetFailedOverStatusMessage(inactiveSeq));
      }
    }
  }

  private String getFailedVolumeId(PairLocal pair, boolean isAtSource)
  {
    if (isAtSource)
    {
      return pair.getSourceID();
    }
    else
    {
      return pair.getTargetID();
    }
  }

  /*
   * Sequence is named Hx-Hy - this returns Hx when direction is true, Hy otherwise.
   */
  private String getRole(String inactiveSequence, boolean direction)
  {
    // The name must contain a dash; asking for Hy from a name without one has no second part.
    String[] parts = inactiveSequence.split("-");
    if (direction)
    {
      return parts[0];
    }
    return parts[1];
  }
}
