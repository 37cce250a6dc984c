/*
 * Issues copy, query and system commands for a pair of storage systems through the SvcManager
 * hardware proxy, and keeps the pair-state records in step when state checks fail. The constructor
 * parses the source and target system names out of the driver name, and startup waits for the
 * synchronizing system to be ready before any work is done. Each hw* method gets the proxy through
 * the lazily cached hwGetProxy, logs the request, and calls one proxy method. Most of them turn
 * any exception into an HWException through hwProxyException. Overloads taking pair collections
 * build volume-identification arrays, optionally reversing source and target, and then delegate to
 * the array-based versions.
 */
package com.ibm.csm.server.session.driver;

import com.ibm.csm.common.Element;
import com.ibm.csm.common.hw.base.CopyTypeFlags;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.svc.CGFlags;
import com.ibm.csm.common.hw.base.svc.FCCGFlags;
import com.ibm.csm.common.hw.base.svc.FCFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyCGFlags;
import com.ibm.csm.common.hw.base.svc.RemoteCopyFlags;
import com.ibm.csm.common.hw.base.svc.SVCContinuousRelationship;
import com.ibm.csm.common.hw.base.svc.SVCFCConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCPITRelationship;
import com.ibm.csm.common.hw.base.svc.SVCRemoteCopyConsistencyGroup;
import com.ibm.csm.common.hw.base.svc.SVCVolumeIdentification;
import com.ibm.csm.common.hw.results.CommandResult;
import com.ibm.csm.common.hw.results.QueryConsistencyGroupResult;
import com.ibm.csm.common.hw.results.RelationshipResult;
import com.ibm.csm.common.hw.results.svc.SVCClockResult;
import com.ibm.csm.common.hw.results.svc.SVCDetailsResult;
import com.ibm.csm.common.hw.results.svc.SVCEventLogResult;
import com.ibm.csm.common.hw.results.svc.SVCSingleVolumeQueryResult;
import com.ibm.csm.common.results.query.ElementCatalogResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.DriverLocal;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.svc.SvcManager;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.internal.HWException;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.driver.internal.ResultPackage;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Base for drivers of one session sequence; the system names and cached proxy are per-instance
 * state shared by every hw* call.
 */
public abstract class SVCBaseDriver extends DriverControl
{
  /** serialVersionUID */
  private static final long serialVersionUID = 1L;
  
  /* Amount of time to wait for SVC to start up in seconds */
  protected static final int WAIT_TIME_STARTUP_SECS = 60; // 1 minute

  /**
   * Transient, so it is not serialized; after deserialization it is null again and hwGetProxy
   * fetches it anew on first use.
   */
  private transient SvcManager hwProxy = null;

  protected String sourceSystemName;
  protected String targetSystemName;
  
  /**
   * Used to split the multi-line FlashCopy group command log in hwFCGroupCmd into one parameter
   * per line.
   */
  private static final String EOL = System.getProperty("line.separator");
  
  SVCBaseDriver(String driverName, String sessionName, String sequenceName)
  {   
    super(driverName, sessionName, sequenceName);
    Log.entry(this, "<init>", driverName);
    
    // parseName returns an Object array indexed by the SVCHelper constants; the casts assume those
    // slots hold Strings.
    Object[] result = SVCHelper.parseName(driverName);
    sourceSystemName = (String)result[SVCHelper.SOURCE_SYSTEM_NAME];
    targetSystemName = (String)result[SVCHelper.TARGET_SYSTEM_NAME];
    
    Log.exit(this, "<init>");
  }

  /**
   * Maps an empty stored name to null, so callers only need a null test for "no hardware
   * consistency group"; a null from the repository also comes back as null.
   */
  protected String getHwConsistencyGroupName() 
  {
    String cgName = Repository.driver.findDriverHWCGName(driverName, sessionName, sequenceName);
    // For example, a stored "" returns null, while a stored "cg1" is returned unchanged.
    return ("".equals(cgName))? null : cgName;
  }
  
  @Override
  public void startup()
  {
    // Two waits happen in order: first until the SvcManager exists, then until the chosen system
    // reports that it has started. If the sequence direction cannot be read, the CSMDBException is
    // logged and both waits are skipped.
    final String METHOD = "startup";
    
    try {
      
      // Get the direction of the sequence.
      boolean sequenceDirection = SessionDBCmdHandler.findSequenceDirection(sessionName, sequenceName);
      
      // Wait on the SvcManager to be non-null (only if it is currently null).
      SvcManager svc = CSM.getSvcHwMgr();
      // Polls at most 15 times, sleeping 3000 ms after each fetch, so at most about 45 seconds are
      // spent waiting for the manager. The sleep runs even on the pass where the fetch succeeds,
      // and an interrupt is only logged, so the loop goes on.
      for (int i = 0; i < 15 && svc == null; i++) {
        Log.warning(this, METHOD, "SVCManager is null; waiting for startup: count=" + i);
        svc = CSM.getSvcHwMgr();
        try {
          Thread.sleep(3000);
        } catch (InterruptedException ex) {
          Log.exception(this, METHOD, ex);
        }
      }
      
      // If the manager is still null after polling, no startup wait is attempted and the method
      // just returns.
      if (svc != null) {
        // Determine which SVC(source or target) is synchronizing.
        String clusterID = sequenceDirection ? getSourceSystemName() : getTargetSystemName();
        String svcName = getClusterNameFromID(clusterID);
        
        // Wait for the SVC to start up.
        Log.debug(this, METHOD, "Waiting for SVC to complete initialization: svc=" + svcName);
        // Waits up to WAIT_TIME_STARTUP_SECS (60 seconds). A timeout is only logged as an error;
        // startup neither throws nor retries.
        boolean isStarted = svc.waitForStartup(svcName, WAIT_TIME_STARTUP_SECS);
        if (isStarted) {
          Log.debug(this, METHOD, "SVC has completed initialization: svc=" + svcName);
        } else{
          Log.error(this, METHOD, "SVC has not started up yet: svc=" + svcName);
        }
      }
    
    } catch (CSMDBException e) {
      Log.exception(this, METHOD, e);
    }
    Log.exit(this, METHOD);
  }

  /**
   * Turns a cluster ID into its display nickname through the element catalog. It returns null when
   * the query fails or finds nothing, so callers such as startup may pass null on as the system
   * name.
   */
  protected String getClusterNameFromID(String clusterID)
  {
    final String METHOD = "getClusterNameFromID";
    Log.entry(this, METHOD, clusterID);

    // Query the element catalog for the cluster.
    Hashtable<String,String> ht = new Hashtable<String,String>();
    // The lookup key is the internalName field, formed as "%:CLUSTER:" followed by the ID; for ID
    // "X1" the value is "%:CLUSTER:X1".
    ht.put("internalName", "%:CLUSTER:" + clusterID);
    
    ElementCatalogResult result = CSM.getECMgr().getElement(ht);
    if (!result.isSuccessful()) {
      Log.error(this, METHOD, "Query was not successful: " + result);
      return null;
    }
    
    // The result should contain a single element.  If so, get the "nickname" field.
    if (result.getEntities() != null && result.getEntities().length > 0) {
      Element element = (Element) (Object) result.getEntities()[0];
      return element.getNickname();
    }
    
    Log.error(this, METHOD, "No results were found!");
    return null;
  }
  
  
  /**
   * A null or empty argument is ignored, so the name parsed in the constructor is kept rather than
   * blanked.
   */
  public void setSourceSystemName(String sourceSystemName) {
    if (sourceSystemName != null && !"".equals(sourceSystemName)) {
      this.sourceSystemName = sourceSystemName;
    }
  }
  
  /**
   * Same guard as setSourceSystemName: null or empty leaves the current target name in place.
   */
  public void setTargetSystemName(String targetSystemName) {
    if (targetSystemName != null && !"".equals(targetSystemName)) {
      this.targetSystemName = targetSystemName;
    }
  }
  
  /**
   * Caches the manager only once it is non-null; while CSM returns null, each call asks again, and
   * the callers' proxy calls then fail with a NullPointerException that hwProxyException maps to
   * IWNR2310E.
   */
  SvcManager hwGetProxy() 
  {
    if (hwProxy == null) {
      hwProxy = CSM.getSvcHwMgr();
    }
    return hwProxy;
  } 
  
  /**
   * Treats the session as gone either when no state manager is registered for the session name or
   * when its status is -1.
   */
  protected boolean isSessionInactive() 
  {
    final String METHOD = "isSessionInactive";
    StateMgr stateMgr = StateMgr.getStateMgr(getSessionName());
    // Cases where session is no longer active.
    if (stateMgr == null) {
      Log.exit(this, METHOD, "No state manager for session " + getSessionName());
      return true;
    } 
    // -1 is NO_STATUS
    if (stateMgr.getStatus() == -1) {
      Log.exit(this, METHOD, "Session " + getSessionName() + " has NO_STATUS");
      return true;
    }
    
    return false;
  }
  
  /**
   * Marks every pair of this driver as Unknown, except pairs whose state is "Target Available",
   * which are left as they are.
   */
  protected void updatePairsInCGForFailedStateCheck()
  {
    final String METHOD = "updatePairInformationAfterFailedStateCheck";
    Log.entry(this, METHOD);
    
    // Find all the pairs that are in this driver.
    Collection<PairLocal> pairsInDriver = Repository.pair.findPairsByDriver(
        getDriverName(), getSessionName(), getSequenceName());
    Collection<PairExtended> updatedPairs = new ArrayList<PairExtended>(pairsInDriver.size());
    // For example, with three pairs where one is "Target Available", two PairExtended wrappers are
    // collected and set to Unknown.
    for (PairLocal pair : pairsInDriver) {
      // Don't update the Target Available pairs
      if ("Target Available".equals(pair.getState())) 
      {
          continue;
      }
      
      PairExtended pEx = new PairExtended(pair);
      updatedPairs.add(pEx);
    }
    
    // Set the pairs to Unknown
    if (!updatedPairs.isEmpty()) {
      setPairsAsUnknown(updatedPairs);
    }
    Log.exit(this, METHOD);
  }
  
  /**
   * Sets each given pair to "Unknown" with message IWNR2110E and writes them all in one batch. An
   * empty collection leads to no database call at all.
   */
  protected void setPairsAsUnknown(Collection<PairExtended> pairs)
  {
    final String METHOD = "setPairsAsUnknown";
    Log.entry(this, METHOD);
    
    if (!pairs.isEmpty()) {
      // Now set all the pair's state and timestamp
      Date timestamp = new Date();
      for (PairExtended pEx : pairs) {
        pEx.setNewState("Unknown");
        pEx.setNewMsgID("IWNR2110E", timestamp);
      }
      
      // Now update the pairs in the database
      updatePairsInDB(pairs);
    }
    Log.exit(this, METHOD);
  }

  /** 
   * Creates the appropriate HWException for an exception raised while calling the
   * hardware proxy.
   */
  HWException hwProxyException(Exception e)
  {
    Log.entry(this, "hwProxyException");
    
    Log.exception(this, "hwProxyException", e);
    
    String msgID;
    // A NullPointerException is taken to mean a missing proxy, but any NPE inside a caller's try
    // block lands here too. For example, a null group passed to hwFCGroupCmd fails on
    // getCGroupName and also yields IWNR2310E.
    if (e instanceof NullPointerException) {
      // The hardware proxy was null or not found.
      msgID = "IWNR2310E";
    } else {
      // A generic error occurred.
      msgID = "IWNR2311E";
    }

    // The returned exception carries only the message ID; the original exception is logged above
    // but not attached.
    HWException hwEx = new HWException(msgID);
    
    Log.exit(this, "hwProxyException");
    
    return hwEx;
  }
  ResultPackage copyCmd(ResultPackage resultPackage,
                        Collection             pairs,
                        String                 pendState,
                        CopyTypeFlags          flags,
                        DriverLocal            driver,
                        String                 successMsgID, 
                        String                 cmdTimestamp)
  {
      return null;
  }
  /**
   * Issues a FlashCopy consistency group command to the SVC manager and logs the
   * command and its result.
   *
   * @throws HWException if the command could not be issued
   */
  protected CommandResult hwFCGroupCmd(FCCGFlags 
                                       fcFlags,
                                       SVCFCConsistencyGroup cGroup,
                                       SVCPITRelationship relationship,
                                       String commandType) throws HWException
  {
    // The proxy is fetched before the try block; if it is null, the NPE is raised at the proxy
    // call inside the try and becomes an HWException.
    SvcManager proxy = hwGetProxy();
    CommandResult hwResult = null;
    
    try
    {
      // cGroup is dereferenced while building this log text, so a null group fails here before any
      // command is sent.
      Log.info(this, "fcGroupCommand", "Issuing command with the following parameters: " + EOL +
               "\tcommand: " + commandType + EOL +
               "\tflags: " + fcFlags + EOL +
               "\tConsistency Group Name: " + cGroup.getCGroupName() + EOL +
               "\tSVCPITRelationship: " + relationship);
      hwResult = proxy.fcCGroupCommand(fcFlags, cGroup, relationship);
      Log.info(this, "fcGroupCommand", "Command result: " + hwResult.getMsgKey());
      
      return hwResult;
    }
    catch (Exception e)
    {
      throw hwProxyException(e);
    }
  }
  
  /**
   * Converts each pair's source and target IDs into volume identifications in matching order, so
   * that index i of both lists describes one pair.
   */
  protected CommandResult hwFCCmd(FCFlags           fcFlags,
                                  Collection<PairLocal> pairs,
                                  String             commandType) throws HWException
  {
      ArrayList<SVCVolumeIdentification> sources = new ArrayList<SVCVolumeIdentification>(pairs.size());
      ArrayList<SVCVolumeIdentification> targets = new ArrayList<SVCVolumeIdentification>(pairs.size());
                                           
      try
      {
          for (PairLocal pair : pairs)
          {
              sources.add(new SVCVolumeIdentification(pair.getSourceID()));
              targets.add(new SVCVolumeIdentification(pair.getTargetID()));
          }
      }
      catch (VolumeBuildException vbe)
      {
          // A pair whose ID cannot be built into a volume identification stops the whole command;
          // no partial command is sent.
          throw new HWException("IWNH1215E", vbe);
      }
      return hwFCCmd(fcFlags, sources, targets, commandType);
  }
  
  /**
   * Copies the collections into arrays sized to match and passes them to the array overload; the
   * order of the collection iterators sets the pairing.
   */
  protected CommandResult hwFCCmd(FCFlags           fcFlags,
                                  Collection<SVCVolumeIdentification> sourceVolumes,
                                  Collection<SVCVolumeIdentification> targetVolumes,
                                  String             commandType) throws HWException
  {
      SVCVolumeIdentification[] sources = new SVCVolumeIdentification[sourceVolumes.size()];
      sources = sourceVolumes.toArray(sources);
      
      SVCVolumeIdentification[] targets = new SVCVolumeIdentification[targetVolumes.size()];
      targets = targetVolumes.toArray(targets);
      
      return hwFCCmd(fcFlags, sources, targets, commandType);
  }
  
  
                                              
  /**
   * Sends a FlashCopy command for parallel arrays, where sourceVolume[i] is paired with
   * targetVolume[i].
   */
  protected CommandResult hwFCCmd(FCFlags           fcFlags,
                                  SVCVolumeIdentification[] sourceVolume,
                                  SVCVolumeIdentification[] targetVolume,
                                  String             commandType) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    CommandResult hwResult = null;
    
    try
    {
      Log.info(this, "hwFCCmd", "Issuing command with the following parameters: ", 
              new String[]{
                           " command     " + commandType,
                           " flags:        " + fcFlags});
      
      // The per-pair log is written only when both arrays are non-null and of equal length;
      // otherwise the command is still sent, just without that log.
      if((sourceVolume!=null) && (targetVolume!=null)
          && (sourceVolume.length==targetVolume.length)){
          
          ArrayList<String> rcpairs = new ArrayList<String>();
          
          
          for(int i=0;i<sourceVolume.length;i++){
              // Each log line is a tab, the source element ID, a tab and the target element ID;
              // for two pairs this gives two such lines.
              rcpairs.add("\t"+
                      sourceVolume[i].getElementID()+
                      "\t"+
                      targetVolume[i].getElementID());
          }
          
          Log.info(this, "hwFCCmd", "Command issued to pairs: ",
                  rcpairs.toArray(new String[rcpairs.size()]));
      }
      hwResult = proxy.fcCommand(fcFlags,
                                    sourceVolume,
                                    targetVolume);
      Log.info(this, "hwFCCmd", "Command result: " + hwResult.getMsgKey());
      
      return hwResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Sends a remote-copy consistency group command with the given flags, group and relationship,
   * logging each one; any failure becomes an HWException.
   */
  protected CommandResult hwRemoteCopyGroupCmd(
          RemoteCopyCGFlags rcFlags,
          SVCRemoteCopyConsistencyGroup sGroup,
                                               SVCContinuousRelationship relationship,
    String commandType) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    CommandResult hwResult = null;
    
    try
    {
      Log.info(this, "hwRemoteCopyGroupCmd", "Issuing command with the following parameters: ", 
                new String[]{
          " command     " + commandType,
          " flags:        " + rcFlags,
          " Consistency Group:       " + sGroup,
          " SVCContinuousRelationship:             " + relationship
        });
      
      hwResult = proxy.remoteCopyConsistencyGroupCommand(rcFlags, sGroup, relationship);
      Log.info(this, "hwRemoteCopyGroupCmd", "Command result: " + hwResult.getMsgKey());
      
      return hwResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Same as the four-argument overload with reversePair false, so pairs are sent in their stored
   * source-to-target direction.
   */
  protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags rcFlags,
                                          Collection<? extends PairLocal> pairs,
                                          String          commandType) throws HWException, VolumeBuildException
  {
      return hwRemoteCopyCmd(rcFlags, pairs, false, commandType);
  }

  /**
   * When reversePair is true, each pair's target becomes the command source and vice versa; a pair
   * stored as A to B is sent as sources [B], targets [A]. A VolumeBuildException is not caught
   * here and reaches the caller unchanged.
   */
  protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags rcFlags,
                                          Collection<? extends PairLocal> pairs,
                                          boolean         reversePair,
                                          String          commandType) throws HWException, VolumeBuildException
  {
      Log.info(this, 
              "hwRemoteCopyCmd(RemoteCopyFlags,Collection,boolean,String)", 
              "flags = " + rcFlags + 
              ", pairs = " + pairs + 
              ", reversePair = " + reversePair +
              ", commandType = " + commandType);
      SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
      SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
                                           
      int i = 0;
      // The index is advanced in the for header, so slot i of both arrays always comes from the
      // same pair.
      for (Iterator pairIterator=pairs.iterator();(pairIterator.hasNext());i++)
      {
          PairLocal pair = (PairLocal)pairIterator.next();
          if (!reversePair) 
          {
              sources[i] = new SVCVolumeIdentification(pair.getSourceID());
              targets[i] = new SVCVolumeIdentification(pair.getTargetID());
          } 
          else 
          {
              sources[i] = new SVCVolumeIdentification(pair.getTargetID());
              targets[i] = new SVCVolumeIdentification(pair.getSourceID());
          }
      }
      
      return hwRemoteCopyCmd(rcFlags, sources, targets, commandType);
  }

  /**
   * Array form of the remote-copy command. Unlike the FlashCopy version, it also logs the driver
   * name so that output from several drivers can be told apart.
   */
  protected CommandResult hwRemoteCopyCmd(RemoteCopyFlags    rcFlags,
                                          SVCVolumeIdentification[] sourceVolume,
                                          SVCVolumeIdentification[] targetVolume,
                                          String             commandType) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    CommandResult hwResult = null;
    
    try
    {
      Log.info(this, "hwRemoteCopyCmd", "Issuing command with the following parameters: ", 
              new String[]{
                           " command     " + commandType,
                           " flags:        " + rcFlags,
                           " driver: \t\t" + driverName}
                           );
      
      if((sourceVolume!=null) && (targetVolume!=null)
          && (sourceVolume.length==targetVolume.length)){
          
          ArrayList<String> rcpairs = new ArrayList<String>();
          
          for(int i=0;i<sourceVolume.length;i++){
              rcpairs.add("\t"+
                      sourceVolume[i].getElementID()+
                      "\t"+
                      targetVolume[i].getElementID());
          }
          
          Log.info(this, "hwRemoteCopyCmd", "Command issued to pairs: ",
                  rcpairs.toArray(new String[rcpairs.size()]));
      }
      
      hwResult = proxy.remoteCopyCommand(rcFlags,
                                            sourceVolume,
                                            targetVolume);
      Log.info(this, "hwRemoteCopyCmd", "Command result: " + hwResult.getMsgKey());
      
      return hwResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Queries a remote-copy consistency group. A null group is allowed in the logging, since
   * getCopyType is called only behind a null check, and is then passed to the proxy as is.
   */
  protected QueryConsistencyGroupResult hwQueryGroup(SVCRemoteCopyConsistencyGroup sGroup) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    QueryConsistencyGroupResult qResult = null;
    
    try
    {
      Log.info(this, "hwQueryGroup", "Issuing command with the following parameters: "+
                                               "Consistency Group:       " + sGroup
                                               );
      if(null!=sGroup)
          Log.info(this, "hwQueryGroup", "copyType="+sGroup.getCopyType());
      
      qResult = proxy.queryConsistencyGroup(sGroup);
      Log.info(this, "hwQueryGroup", "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Unlike the single-argument overload, this one dereferences sGroup and flags while logging, so
   * a null in either fails before the query and is reported as IWNR2310E.
   */
  protected QueryConsistencyGroupResult hwQueryGroup(CGFlags flags, SVCRemoteCopyConsistencyGroup sGroup) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    QueryConsistencyGroupResult qResult = null;
    
    try
    {
      Log.info(this, "queryConsistencyGroup with flags", "Issuing command with the following parameters: "+
                                               " Consistency Group:       " + sGroup
                                               + "|copyType="+sGroup.getCopyType()+" flags: "+flags.toString());
      qResult = proxy.queryConsistencyGroup(flags,sGroup);
      Log.info(this, "queryConsistencyGroup with flags", "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Never throws. Any failure, including a missing proxy, is logged and turned into a result with
   * message IWNR2999E and no arguments, so callers must check the result rather than catch an
   * exception.
   */
  protected QueryConsistencyGroupResult hwQueryGroup(SVCFCConsistencyGroup sGroup)
  {
    final String METHOD = "queryConsistencyGroup";
    
    SvcManager proxy = hwGetProxy();
    QueryConsistencyGroupResult qResult = null;
    
    try
    {
      Log.info(this, METHOD, "Issuing command with the following parameters: "+
                                               " Consistency Group:       " + sGroup
                                               );
      qResult = proxy.queryConsistencyGroup(sGroup);
      Log.info(this, METHOD, "Command result: " + qResult.getMsgKey());
    }
    catch (Exception e)
    {
        Log.exception(this, METHOD, e);
        qResult = new QueryConsistencyGroupResult("IWNR2999E",new String[0]);
    }
    
    return qResult;
  }
  
  /**
   * Builds parallel arrays from the pairs, swapping source and target when reversePair is true,
   * and delegates to the array overload. A VolumeBuildException is logged and rethrown as
   * HWException IWNH1215E.
   */
  protected RelationshipResult hwQueryFCPairs(Collection<PairLocal> pairs,boolean reversePair) throws HWException
  {
      SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
      SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
      
      Iterator<PairLocal> pairIterator = pairs.iterator();
      
      try
      {
          int i=0;
          while(pairIterator.hasNext())
          {
              PairLocal pair = pairIterator.next();
              if (!reversePair) 
              {
                  sources[i] = new SVCVolumeIdentification(pair.getSourceID());
                  targets[i] = new SVCVolumeIdentification(pair.getTargetID());
              } 
              else 
              {
                  sources[i] = new SVCVolumeIdentification(pair.getTargetID());
                  targets[i] = new SVCVolumeIdentification(pair.getSourceID());
              }
              i++;
          }
      }
      catch (VolumeBuildException vbe)
      {
          Log.exception(this, "hwQueryFCPairs", vbe);
          throw new HWException("IWNH1215E", vbe);
      }
      
      return hwQueryFCPairs(sources, targets);
  }
 
  /**
   * The full contents of both arrays are written into the log through Arrays.toString before the
   * proxy query runs.
   */
  protected RelationshipResult hwQueryFCPairs(SVCVolumeIdentification[] sourceVolume,
                                              SVCVolumeIdentification[] targetVolume) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    RelationshipResult qResult = null;
    
    try
    {
      Log.info(this, "hwQueryFCPairs", "Issuing command with the following parameters: " +
                " sourceVolume:       " + java.util.Arrays.toString(sourceVolume)+
                " targetVolume:       " + java.util.Arrays.toString(targetVolume)
                );
                                                                                                                                       
      qResult = proxy.queryFCRelationships(sourceVolume,
                                              targetVolume);
      Log.info(this, "hwQueryFCPairs", "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Same conversion as hwQueryFCPairs, but a VolumeBuildException is not wrapped; it goes to the
   * caller as declared. copyType is passed through unchanged to the proxy.
   */
  protected RelationshipResult hwQueryRemoteCopyPairs(Collection pairs, 
                                                      boolean    reversePair,
                                                      int        copyType) throws HWException, VolumeBuildException
  {
      SVCVolumeIdentification[] sources = new SVCVolumeIdentification[pairs.size()];
      SVCVolumeIdentification[] targets = new SVCVolumeIdentification[pairs.size()];
      
      Iterator pairIterator = pairs.iterator();
      
      int i=0;
      while(pairIterator.hasNext())
      {
          PairLocal pair = (PairLocal) pairIterator.next();
          if (!reversePair) 
          {
              sources[i] = new SVCVolumeIdentification(pair.getSourceID());
              targets[i] = new SVCVolumeIdentification(pair.getTargetID());
          } 
          else 
          {
              sources[i] = new SVCVolumeIdentification(pair.getTargetID());
              targets[i] = new SVCVolumeIdentification(pair.getSourceID());
          }
          i++;
      }
      
      return hwQueryRemoteCopyPairs(sources, targets, copyType);
  }
  
  protected RelationshipResult hwQueryRemoteCopyPairs(SVCVolumeIdentification[] sourceVolume,
                                                      SVCVolumeIdentification[] targetVolume,
                                                      int copyType) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    RelationshipResult qResult = null;
    
    try
    {
        Log.info(this, "hwQueryRemoteCopyPairs", "Issuing command with the following parameters: " +
                " sourceVolume:       " + java.util.Arrays.toString(sourceVolume)+
                " targetVolume:       " + java.util.Arrays.toString(targetVolume)+
                " copyType:       " + copyType
                );

        qResult = proxy.queryRemoteCopyRelationships(sourceVolume, 
                                                     targetVolume, 
                                                     copyType);
        Log.info(this, "hwQueryRemoteCopyPairs", "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * Passes the filter map and cluster name straight to the proxy; only the cluster name is logged,
   * not the filters.
   */
  protected SVCEventLogResult hwQueryEventLog(HashMap<String,String[]> filters, String clusterName) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    SVCEventLogResult qResult = null;
    
    try
    {
      Log.info(this, "queryEventLog with filters", "Issuing command to cluster: " + clusterName);
      
      qResult = proxy.queryEventLog(filters, clusterName);
      Log.info(this, "queryEventLog with filters:", "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
  
  /**
   * volumeID.toString() runs inside the try, so a null volume ID becomes an HWException with
   * IWNR2310E instead of escaping as an NPE.
   */
  protected SVCSingleVolumeQueryResult hwQueryVDisk(String name,SVCVolumeIdentification volumeID) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    SVCSingleVolumeQueryResult qResult;
    
    try
    {
      
      Log.info(this, "hwqueryVDisk for volume "+name, "Issuing command to volume ID: "+volumeID.toString());
      
      qResult = proxy.queryVDisk(name,volumeID);
      Log.info(this, "hwqueryVDisk for volume "+name, "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }

  /**
   * Fetches details for one named system; any failure, including a missing proxy, becomes an
   * HWException.
   */
  protected SVCDetailsResult hwQuerySystem(String systemName) throws HWException
  {
    SvcManager proxy = hwGetProxy();
    SVCDetailsResult qResult = null;
    
    try
    {
      Log.info(this, "hwquerySystem", "System:"+systemName);
      
      qResult = proxy.querySystemDetails(systemName);
      Log.info(this, "hwquerySystem for system "+systemName, "Command result: " + qResult.getMsgKey());
      
      return qResult;
    }
    catch (Exception e)
    {
      HWException hwEx =  hwProxyException(e);
      throw hwEx;
    }
  }
 
  /**
   * Does not throw. If the query raises an exception, it is logged and null is returned, so
   * callers must handle both a null result and an unsuccessful one.
   */
  protected SVCClockResult hwQuerySystemClock(String systemName)
  {
    final String METHOD = "hwQuerySystemClock";
        
    SvcManager proxy = hwGetProxy();
    SVCClockResult clockResult = null;
    
    try
    {
      Log.info(this, METHOD, "System:" + systemName);
      
      clockResult = proxy.querySystemClock(systemName);
      String traceClock;
      // The clock is only logged here, never changed; "unknown" stands in when the query failed or
      // gave no clock text.
      if (clockResult.isSuccessful() && clockResult.getSystemClock() != null)
      {
        traceClock = clockResult.getSystemClock();
      }
      else
      {
        traceClock = "unknown";
      }
      Log.info(this, METHOD, "System:" + systemName + "Result: " + traceClock);
    }
    catch (Exception e)
    {
        Log.exception(this, METHOD, e);
    }
    
    return clockResult;
  }
  
  /**
   * Wraps one pair in a one-element list so that single updates go through the same batch
   * updatePairsInDB path as multi-pair updates.
   */
  protected void updatePairInDB(PairExtended pair)
  {
    ArrayList<PairExtended> pairs = new ArrayList<PairExtended>(1);
    pairs.add(pair);
    updatePairsInDB(pairs);
  }

  /**
   * Returns the name parsed in the constructor unless setSourceSystemName later replaced it with a
   * non-empty value; startup resolves it as a cluster ID.
   */
  public String getSourceSystemName()
  {
	return sourceSystemName;
  }

  /**
   * Same as getSourceSystemName for the target side; startup uses it when the sequence direction
   * is false.
   */
  public String getTargetSystemName()
  {
	return targetSystemName;
  }
  
}
