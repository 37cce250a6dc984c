package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.RMUtil;
import com.ibm.csm.common.hw.base.Relationship;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.options.CyclePeriodOption;
import com.ibm.csm.common.options.EnableChangeVolumeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.flags.CmdFlags;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.status.WaitingForPreparedMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.ec.ECMgr;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.ControlException;
import com.ibm.csm.server.session.driver.iface.MMInterface;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SVCMMDriver extends SVCBaseDriver implements MMInterface
{ 

  /**
   * 0 means no consistency group; deletePairs resets both fields to 0 when it removes the group.
   */
  protected int type = 0;
  /**
   * 1 means the master volume sits at the target; isMasterAtTarget tests for that value.
   */
  protected int driverStatus = 0;
  public String masterchangeSeq = null;
	
  private boolean gotErrorButHasResults(CommandResult hwResult)
  { // a failed command whose first result still carries inserts
	return( (!hwResult.isSuccessful())&&
			(hwResult.getTheResults()!=null)&&
			(hwResult.getTheResults().length>0)&&
			(hwResult.getTheResults()[0]).getInserts()!=null&&
			(hwResult.getTheResults()[0]).getInserts().length>0
	      );
  }
	
	
  private SVCContinuousRelationship getTheRelationships(RelationshipResult relResult)
  {
  	// Only the first relationship of the result is examined; a null or empty array fails here.
  	Relationship<SVCVolumeIdentification, SVCVolumeIdentification> relationship = 
  		 ((RelationshipResult)relResult).getTheRelationships()[0];
  	 if(relationship instanceof SVCContinuousRelationship )
  	 {
       return (SVCContinuousRelationship)relationship;
  	 }
  	 else
  	 {
  	   // Null means the first relationship is not a continuous one.
  	   return null;
  	 }
  }
  

  /**
   * True once a change-volume sequence name has been set.
   */
  private boolean isChangeVolume() {
	    return masterchangeSeq != null;
	  }	  
	  
  private RemoteCopyFlags getCyclingModeFlag(CopyRules rules)
  {
    final String METHOD = "getCyclingModeFlag";
    RemoteCopyFlags rcFlagsMode = new RemoteCopyFlags(5);
    EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption) rules.getOptions().get("Enable Change Volumes");
    // An absent option gives null, not a NONE flag, so a session that never set cycling is told
    // apart from one that turned it off.
    if(changeVolumeOption != null)
    {
      if(changeVolumeOption.isSet())
      {
        rcFlagsMode.setCycle_mode(RemoteCopyFlags.CYCLE_MODE_MULTI);
      }
      //explicitly set
      else
      {
        rcFlagsMode.setCycle_mode(RemoteCopyFlags.CYCLE_MODE_NONE);
      }
      Log.trace(this, METHOD, "Cycling Mode: "+rcFlagsMode.getCycle_mode());
      return rcFlagsMode;
    }
    //case where the cycling mode is not set for the session
    Log.exit(this, METHOD, "No cycling mode for the session");
    return null;
  }
  
  private RemoteCopyCGFlags getCycleModeFlagCG(CopyRules rules)
  {
    final String METHOD = "getCycleModeFlagCG";
    RemoteCopyCGFlags rcCGFlagsMode = new RemoteCopyCGFlags(5);
    EnableChangeVolumeOption changeVolumeOption = (EnableChangeVolumeOption) rules.getOptions().get("Enable Change Volumes");
    // Same rule as getCyclingModeFlag, for consistency group commands.
    if(changeVolumeOption != null)
    {
      if(changeVolumeOption.isSet())
      {
        rcCGFlagsMode.setCycle_mode(RemoteCopyCGFlags.CYCLE_MODE_MULTI);
      }
      //explicitly set
      else
      {
        rcCGFlagsMode.setCycle_mode(RemoteCopyCGFlags.CYCLE_MODE_NONE);
      }
      Log.trace(this, METHOD, "Cycling Mode: "+rcCGFlagsMode.getCycle_mode());
      return rcCGFlagsMode;
    }
    //case where the cycling mode is not set for the session
    Log.exit(this, METHOD, "No cycling mode for the session");
    return null;
  }
  
  private RemoteCopyFlags getCyclePeriodFlag(CopyRules rules)
  {
    final String METHOD = "getCyclePeriodFlag";
    RemoteCopyFlags rcFlagsPeriod = new RemoteCopyFlags(6);
    CyclePeriodOption cyclePeriodOption = (CyclePeriodOption) rules.getOptions().get("Cycle Period");
    // Null when the session has no cycle period, so the caller can tell no period apart from a
    // period of any value.
    if(cyclePeriodOption != null)
    {
      rcFlagsPeriod.setCycle_period(cyclePeriodOption.getCyclePeriod());
      Log.trace(this, METHOD, "Cycle Period: "+rcFlagsPeriod.getCycle_period());
      return rcFlagsPeriod;
    }
    //case where the cycling period is not set for the session
    Log.exit(this, METHOD, "No cycling period for the session");
    return null;
  }
  
  private RemoteCopyCGFlags getCyclePeriodFlagCG(CopyRules rules)
  {
    final String METHOD = "getCyclePeriodCG";
    RemoteCopyCGFlags rcCGFlagsPeriod = new RemoteCopyCGFlags(6);
    CyclePeriodOption cyclePeriodOption = (CyclePeriodOption) rules.getOptions().get("Cycle Period");
    // Same rule as getCyclePeriodFlag, for consistency group commands.
    if(cyclePeriodOption != null)
    {
      rcCGFlagsPeriod.setCycle_period(cyclePeriodOption.getCyclePeriod());
      Log.trace(this, METHOD, "Cycle Period: "+rcCGFlagsPeriod.getCycle_period());
      return rcCGFlagsPeriod;
    }
    Log.exit(this, METHOD, "No cycle period for this session");
    return null;
  }
	
    /**
   * Returns the IOGroup ID taken from the parent ID of the pair's source element in the ECMgr.
   */
  private String getIOGroup(PairLocal pair)
  {
    final String METHOD = "getIOGroup";
    Log.entry(this, METHOD);
    
    String ioGroup = null;
    ECMgr ecMgr = CSM.getECMgr();
    // Only the first entity of the source element is used, so the lookup must return at least one.
    Element e = (Element)ecMgr.getElement(pair.getSourceID()).getEntities()[0];
    String parentID = e.getParentID();
    
    // StringTokenizer skips empty fields, so "a::b:c:7" yields the tokens a, b, c, 7 and the IO
    // group is "7".
    StringTokenizer st = new StringTokenizer(parentID, ":");
    try{
      st.nextToken();
      st.nextToken();
      st.nextToken();
      // The IO group is the fourth colon-separated field; with fewer than four fields the
      // exception is logged and null is returned.
      ioGroup = st.nextToken();
    }
    catch(NoSuchElementException nse)
    {
      Log.exception(this, METHOD, nse);
    }
    Log.trace(this, METHOD, "ioGroup= "+ioGroup);
    Log.exit(this, METHOD);
    return ioGroup;    
  }
  
  //Same as getIOGroup(PairLocal), looked up by the element ID only.
  private String getIOGroup(String pairID)
  {
    final String METHOD = "getIOGroupByStr";
    Log.entry(this, METHOD);
    
    String ioGroup = null;
    ECMgr ecMgr = CSM.getECMgr();
    Element e = (Element)ecMgr.getElement(pairID).getEntities()[0];
    String parentID = e.getParentID();
    
    StringTokenizer st = new StringTokenizer(parentID, ":");
    try{
      st.nextToken();
      st.nextToken();
      st.nextToken();
      ioGroup = st.nextToken();
    }
    catch(NoSuchElementException nse)
    {
      Log.exception(this, METHOD, nse);
    }
    Log.trace(this, METHOD, "ioGroup= "+ioGroup);
    Log.exit(this, METHOD);
    return ioGroup;    
  }
  
  protected void addDetailedStatusMessage(CmdFlags flags)
  {
    final String METHOD = "addDetailedStatusMessage";
    Log.entry(this, METHOD);
    
    StateMgr sm = getStateMgr();
    // A missing StateMgr only logs a warning; the command itself goes ahead.
    if(sm == null)
    {
      Log.warning(this, METHOD, "StateMgr for "+sessionName+" is null.");
    }
    else if(flags.isOptionSet(ContinuousCmdOption.SYNCHRONOUS))
    {
      sm.addStatusMessage(new WaitingForPreparedMessage(sequenceName));
    }
    
    Log.exit(this, METHOD);
  }
  
  
  /**
   * Deletes a single pair by handing it to deletePairs.
   */
  @Override
  public CmdResult[] deletePair(PairLocal pair, CmdFlags flags, String timestamp) throws ControlException
  {
    final String METHOD = "deletePair";
    Log.entry(this, METHOD, sessionName, driverName, sequenceName, pair.getSourceID(), pair.getTargetID(), flags);
    ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
    pairs.add(pair);
    // A single pair goes through the same path as a list, including the last-pair check that may
    // delete the consistency group.
    return deletePairs(pairs, flags, timestamp);
  }
  
  /**
   * Deletes the given pairs. Pairs removed from the hardware are placed in the
   * "Defined" state; when the last pairs of the driver go, the consistency group
   * is deleted as well.
   */
  @Override
  public CmdResult[] deletePairs(ArrayList<PairLocal> pairs, CmdFlags flags, String timestamp) throws ControlException
  {
    final String METHOD = "deletePairs";
    Log.entry(this, METHOD, sessionName, driverName, sequenceName, flags);
    ResultPackage resultPack = new ResultPackage(pairs, RMUtil.parseFormattedDate(timestamp));
    CommandResult hwResult;
    SVCRemoteCopyConsistencyGroup consistGroup = getConsistencyGroup();
    Log.trace(this, METHOD, "cgName: "+consistGroup+", driverStatus = "+driverStatus);
    
    // Every pair leaves the consistency group before any detach is issued; the first failure
    // returns at once, so pairs already removed stay out of the group.
    for (PairLocal pair: pairs)
    {
      if(consistGroup!=null && pair.getIsInHWConsistencyGroup())
      {
        //pairs need to be removed from consistency group, if one exists
        hwResult = hwRemoveFromConsistencyGroup(pair);
        if(!hwResult.isSuccessful())
        {
          Log.exit(this, METHOD, "Unable to remove pair from consistency group.");
          return handleBadReturnCode(resultPack, hwResult);
        }  
      }
    }
    
    ArrayList<PairLocal> pairsToDelete = new ArrayList<PairLocal>();
    for (PairLocal pair: pairs)
    {
      Log.trace(this, METHOD, "pairState: "+pair.getState()+", soft delete = "+flags.getSoftDelete());
      // Only pairs in these states are detached on the hardware, and never on a soft delete; all
      // others get an informational message and keep their relationship.
      if((pair.getState().equals("Prepared") || pair.getState().equals("Preparing") ||
          pair.getState().equals("Suspended") || 
          (pair.getState().equals("Target Available") && pair.getIsInHWConsistencyGroup() && pair.getIsConsistent()))
          && !flags.getSoftDelete())
      {
        pairsToDelete.add(pair);
      }
      else
      {
        //there's no detach for this pair, so don't bother putting it in the list
        resultPack.setMessage(pair, "IWNR2002I", new String[]{"", pair.getSequenceName()});
      }
    }
    
    
    
    if(!pairsToDelete.isEmpty())
    {
      hwResult = hwDeletePairs(pairsToDelete);
      if(!hwResult.isSuccessful())
      {
        Log.exit(this, METHOD, "Unable to remove relationship from hardware.");
        return handleBadReturnCode(resultPack, hwResult);
      }
      else
      {
        for (PairLocal pair : pairsToDelete)
        {
          // The stored state becomes "Defined" only after the whole detach succeeded; a failed
          // detach leaves every stored state unchanged.
          Repository.pair.updatePairInformation(pair, "Defined", true, "",
              false, false, false);
        }
      }
    }

    
    
    int numPairsInDriver = Repository.pair.findNumPairsInDriver(sessionName, driverName, sequenceName);
    Log.trace(this, METHOD, "NumpairsInDriver: "+numPairsInDriver+" pairs.size(): "+pairs.size());
    // The consistency group is dropped only when this call covers every pair the driver holds;
    // deleting a subset leaves it in place.
    boolean isLastPair = (numPairsInDriver == pairs.size());
    if(isLastPair)
    {
      Log.trace(this, METHOD,"delete will remove the last pair...delete the consistency group");
      // The result of the group delete is not checked here, but the driver is reset to its
      // no-group values either way.
      hwDeleteConsistencyGroup();    
      driverStatus = 0;   // no consistency group
      type = 0;   // no consistency group
    }
    Log.exit(this, METHOD);
    return resultPack.cmdExit();
  }
  
 
  
  /**
   * Removes the pair's relationship from the hardware consistency group.
   * 
   * @param pair
   * @return hwResult
   */
  protected <P extends PairLocal>CommandResult hwRemoveFromConsistencyGroup(P pair)
  {
    final String METHOD = "hwRemoveFromConsistencyGroup";
    Log.entry(this, METHOD);
    CommandResult hwResult = null;
    
    RemoteCopyCGFlags rcCGFlagsResync = new RemoteCopyCGFlags(1);
    try{
      SVCContinuousRelationship relationship = buildRelationship(pair);
      hwResult = hwRemoteCopyGroupCmd(rcCGFlagsResync, getConsistencyGroup(), relationship, "Remove_Pair");
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      // Exceptions become failed results so the caller's isSuccessful check handles every failure
      // the same way.
      hwResult = new CommandResult(hwe.msgID, new String[]{});
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
      // A volume that cannot be built is reported under a single generic message.
      hwResult = new CommandResult("IWNR2999E", new String[]{});
    }
    
    Log.exit(this, METHOD, hwResult);
    return hwResult;
  }
  
  /**
   * Deletes a single pair from the hardware.
   */
  protected CommandResult hwDeletePair(PairLocal pair)
  {
    final String METHOD = "hwDeletePair";
    Log.entry(this, METHOD);
    ArrayList<PairLocal> pairs = new ArrayList<PairLocal>();
    pairs.add(pair);
    return hwDeletePairs(pairs);
  }
  
  /**
   * 
   * Will remove a group of relationships from the hardware.
   * 
   * @param pairs
   * @return hwResult
   */
  protected CommandResult hwDeletePairs(ArrayList<PairLocal> pairs)
  {
    final String METHOD = "hwDeletePairs";
    Log.entry(this, METHOD);
    
    CommandResult result = null;
    
    // one detach command with a single flags object for all the pairs
    RemoteCopyFlags rcFlagsDetach = new RemoteCopyFlags(2, getCopyType());
    // The same flags object and option apply to every pair in the single detach command.
    rcFlagsDetach.addOption(503);

    try{
      // Volumes are passed in hardware order, reversed when the master is at the target.
      result = hwRemoteCopyCmd(rcFlagsDetach, pairs, isMasterAtTarget(), "Detach");
      Log.trace(this, METHOD, "hwResult: "+result.toString());
      Log.trace(this, METHOD, "Results for deleting pairs: "+result.getTheResults()[0].toString());
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      result = new CommandResult(hwe.msgID, new String[]{});
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
      result = new CommandResult("IWNR2999E", new String[]{});
    }
    
    Log.exit(this, METHOD, result);
    return result;
  }
  
  protected CommandResult hwDeleteConsistencyGroup()
  {
    final String METHOD = "hwDeleteConsistencyGroup";
    Log.entry(this, METHOD);
    SVCRemoteCopyConsistencyGroup consistencyGroup = getConsistencyGroup();
    
    // With no group stored there is nothing to delete, and the call reports success.
    if(consistencyGroup == null)
    {
      Log.exit(this, METHOD, "Consistency group does not exist.");
      return new CommandResult("IWNH1000I", new String[]{});
    }
    
    CommandResult result = null;
    RemoteCopyCGFlags deleteFlags = new RemoteCopyCGFlags(101);
    try{
      result = hwRemoteCopyGroupCmd(deleteFlags, consistencyGroup, null, "Delete_CG");
      Log.trace(this, METHOD, "deleting cg hwResult: "+result.toString());
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
      result = new CommandResult(hwe.msgID, new String[]{});
    }

    //this is for the case where the consistency group does not exist (it's already been deleted)
    if( "IWNH1403E".equals(result.getMsgKey()) && Arrays.asList(result.getInserts()).contains("CMMVC5753E"))
    {
      Log.trace(this, METHOD, "It appears the consistency group does not exist, treating as success.");
      result.setMsgKey("IWNH1000I");                    
    }
    
    if (result.isSuccessful())
    {
      // clear out the name on the driver
      updateConsistencyGroup(null);
    }
    
    Log.exit(this, METHOD, result);
    return result;
  }
  
  /**
   * 
   * This method updates the hardware consistency group name stored for the driver.
   * If the consistency group is null, the name is cleared.
   * 
   * @param consistencyGroup
   * @return updated - success or not
   */
  protected boolean updateConsistencyGroup(SVCRemoteCopyConsistencyGroup consistencyGroup)
  {
    final String METHOD = "updateConsistencyGroup";
    Log.entry(this, METHOD, consistencyGroup);
    boolean updated = false;
    SessionDBCmdHandler dbh = null;
    try{
      dbh = new SessionDBCmdHandler();
      // A null group stores a null name, which clears it for this driver.
      String groupName = consistencyGroup == null ? null : consistencyGroup.getCGroupName();
      
      Repository.driver.updateDriverHWCGName(driverName, sessionName, groupName, sequenceName, dbh);
      updated = true;
    }
    catch(CSMDBException csmdbe)
    {
      Log.exception(this, METHOD, csmdbe);
    }
    finally{
      try
      {
        // The handler is closed whether or not the update worked; a failed close is only logged
        // and does not change the returned value.
        if (dbh != null)
        {
          dbh.close();

        }
      }
      catch (CSMDBException e){Log.exception(this, METHOD, e);}
    }
    
    Log.exit(this, METHOD, updated);
    return updated;
  }
  
  /**
   * Create a SVCContinuousRelationship.  The SVCContinuousRelationship will be
   * used within the remote copy commands.
   * 
   * @param pair - the pair for the relationship
   * @return relationship
   */
  protected SVCContinuousRelationship buildRelationship(PairLocal pair) throws VolumeBuildException
  {
    final String METHOD = "buildRelationship";
    SVCContinuousRelationship relationship = null;
    
    SVCVolumeIdentification sourceVolume = new SVCVolumeIdentification(pair.getSourceID());
    SVCVolumeIdentification targetVolume = new SVCVolumeIdentification(pair.getTargetID());
   
    // With the master at the target, the target volume is passed first so the relationship matches
    // the hardware's master and auxiliary order.
    if(isMasterAtTarget())
    {
      Log.trace(this, METHOD, "Master target is set...reverse source and target");
      relationship = new SVCContinuousRelationship(targetVolume, sourceVolume, 
      		null, getCopyType());
    }
    else{ 
    relationship = new SVCContinuousRelationship(sourceVolume,targetVolume, 
    		null, getCopyType());
    }
    return relationship;
  }
  
  protected boolean isMasterAtTarget()
  {
    return driverStatus == 1;
  }
  
  /**
   * Queries the hardware for the relationships of the given pairs.
   * 
   * @param pairs - the pairs to query
   * @param reversePair - whether source and target are swapped on the hardware
   * @return resultTable - the relationships found, keyed by pair; empty if the query
   *         returned nothing or failed
   */
  protected Hashtable<PairExtended, Relationship> hwQueryPairs(Collection<PairExtended> pairs,  boolean reversePair)
  {
    final String METHOD = "hwQueryPairs";
    Log.entry(this, METHOD, pairs, reversePair);
    Hashtable<PairExtended, Relationship> resultTable = new Hashtable<PairExtended, Relationship>(pairs.size());
    Hashtable<String, PairExtended> pairTable = new Hashtable<String, PairExtended>(pairs.size());
    
    String sourceID, targetID;
    for(PairExtended pEx : pairs)
    {
      sourceID = (!reversePair) ? pEx.getSourceID() : pEx.getTargetID();
      targetID = (!reversePair) ? pEx.getTargetID() : pEx.getSourceID();
      
      // The key is source ID followed by target ID, swapped when reversePair is set so it matches
      // the order the hardware reports; the lookup below must build the key the same way or no
      // relationship will match.
      pairTable.put(sourceID + targetID, pEx);
    }
    
    try{
      RelationshipResult relResult = 
    	hwQueryRemoteCopyPairs(pairs, reversePair, getCopyType());
      if( relResult!=null && 
      	    relResult.getTheRelationships()!=null &&
      	    relResult.getTheRelationships().length>0
          )
      {
        Relationship[] relationships = relResult.getTheRelationships();
        RelationshipResult[] relResults = relResult.getTheResults();
        
        if(relationships.length != pairTable.size())
        {
          Log.warning(this, METHOD, "size of relationship and pairTable is not equal.");
        }
        
        for(int i = 0; i < relationships.length; i++)
        {
          if(relationships[i] == null)
          {
            Log.trace(this, METHOD, "null at Relationship[] index "+i);
          }
          else{
            //get the source and target (remember if they are reversed, you have to reverse the source and target
            sourceID = relationships[i].getSource().toString();
            targetID = relationships[i].getTarget().toString();
            
            //check to see if something strange has happened (where relResults is tied to relationships array)
            if(relResults != null && relResults[i] != null && !relResults[i].isSuccessful())
            {
              Log.trace(this, METHOD, sourceID+" got a "+relResults[i].toString()+" when querying the hardware. Not going to use the information.");
            }
            else
            {
              // Relationships whose source and target match no requested pair are dropped, so the
              // returned table may hold fewer entries than pairs.
              PairExtended pEx = pairTable.get(sourceID + targetID);
              if(pEx != null)
              {
                resultTable.put(pEx, relationships[i]);
              }
            }
            
          }
        }
      }
      else{
        Log.trace(this, METHOD, "Results from HW query was null or contained nothing.");
        return resultTable;
      }
    }
    catch(HWException hwe)
    {
      Log.exception(this, METHOD, hwe);
    }
    catch(VolumeBuildException vbe)
    {
      Log.exception(this, METHOD, vbe);
    }

    Log.exit(this, METHOD);
    return resultTable;
  }
  
}
