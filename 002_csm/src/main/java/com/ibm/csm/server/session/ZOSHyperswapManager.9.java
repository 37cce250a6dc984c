package com.ibm.csm.server.session;

import com.ibm.csm.common.Pair;
import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.ess.ESSVolumeIdentification;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.MMHyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.policy.status.HyperswapMessage;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.HSIBCmdResult;
import com.ibm.csm.common.results.query.OptionsInfo;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.hw.ess.ZOSFICONConnection;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.ess.api.client.hyperswap.HSIBCommandResult;
import com.ibm.ess.api.client.hyperswap.HSRPGenericElement;
import com.ibm.ess.api.client.hyperswap.HSRPPathElement;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapResponsePacket;
import com.ibm.ess.api.client.zos.ZOSConnectionManager;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import com.ibm.ess.api.tools.ByteArrayConverter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ZOSHyperswapManager handles z/OS events and commands related
 * to hyperswap.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, 
     InternalEventListener, CSMComponent, IZOSEventManager {
  /** The map that stores the short name to session relationship in a
   * shared hyperswap environment */
  private final ZOSShortNameMap shortNameMap = new ZOSShortNameMap();
  /** The map that stores the ZOS connections to LSS status */
  private Map<ZOSID, ZOSFICONConnection> zosConnections = new Hashtable<ZOSID, ZOSFICONConnection>();
  /**
   * Process a configSuccessfulEvent. Updates the consistency settings of the
   * pairs and sends a HS enable/disable command based on the hyperswap
   * options of the session.
   *
   * @param sessionName
   * The session name
   * @param pairs
   * The pairs that zos has sent us
   * @param hsrp
   * The ZOSHyperswapResponsePacket that contains information
   * @param sequenceName
   * The sequence name
   */
  public void configSucessfulEvent(String sessionName, 
                                      List pairs, 
                                      ZOSHyperswapResponsePacket hsrp, 
                                      String sequenceName) {
    final String METHOD = "configSucessfulEvent";
    Log.entry(this, METHOD);
    // Unlike processLinkChangedEvent, a standby server still processes this event; only an info
    // line is logged.
    if(!getHaMgr().isActive()){
      Log.info(this, METHOD,"Standby Server");
    }
    
    ZOSHyperswapContext context = getZOSHSContext(sessionName, sequenceName);
    // Captured once and passed to every enable, disable and global options command sent below.
    boolean lockHeld = context.hasLockDuringLoad();
    
    ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
    if(hyperswapHandler == null) {
      Log.error(this, METHOD, "hyperswapHandler is null");
      return;
    } else {
      // The swap-started flag is cleared before the config result is processed.
      hyperswapHandler.getSwapStartedProcessing().set(false);
    }
    
    // Decides whether pairs are marked as in a hardware consistency group or only marked as no
    // longer new.
    boolean setIsHWCG = setIsHWCG(sessionName, sequenceName);
      
    /* Get the options to find out if the HS options are set */
    OptionsInfo optionInfo = getSessionMgr().getOptions(sessionName);
    Options[] options = optionInfo.getOptions();
    
    /* Get the sequences to update for our incoming message. */
    ArrayList<SequenceInfo> seqsLoaded = findSequencesToLoad(sessionName, sequenceName);
    
    if(setIsHWCG) {
      //Since we're in a HW CG, need to ensure that all pairs are in a CG
      Iterator<Pair> itr = pairs.iterator();
      while (itr.hasNext()) {
        try {
          // next() runs inside the try, so the iterator has already advanced when a
          // VolumeBuildException is caught. The loop then continues with the next pair.
          Pair pair =itr.next();
          ESSVolumeIdentification 
            source = new ESSVolumeIdentification(pair.getSourceID());
          ESSVolumeIdentification 
            target = new ESSVolumeIdentification(pair.getTargetID());
          
          PairLocal pairLocal = Repository.pair.
            findPair(source.getElementID(),
                        target.getElementID(),
                        pair.getSessionName());
          // Keeps isNew and the consistency flag and sets the in-HW-CG flag to true.
          Repository.pair.updatePairConsistency(pairLocal, 
                                                   pairLocal.getIsNew(), 
                                                   pairLocal.getIsConsistent(), 
                                                   true); 
        }
        catch (VolumeBuildException vbe) {
          Log.exception(this, METHOD, vbe);
        } 
      }//End of Pairs for each loop
    }
    else {
      /* This config is not in an HW CG - mark the pairs as no longer new */
      Iterator<Pair> itr = pairs.iterator();
      while (itr.hasNext()) {
        try {
          Pair pair =itr.next();
          ESSVolumeIdentification 
            source = new ESSVolumeIdentification(pair.getSourceID());
          ESSVolumeIdentification 
            target = new ESSVolumeIdentification(pair.getTargetID());
          
          PairLocal pairLocal = Repository.pair.
            findPair(source.getElementID(),
                        target.getElementID(),
                        pair.getSessionName());
          
          // Clears isNew and keeps the consistency and HW CG flags.
          Repository.pair.updatePairConsistency(pairLocal, 
                                                   false, 
                                                   pairLocal.
                                                   getIsConsistent(), 
                                                   pairLocal.
                                                   getIsInHWConsistencyGroup());       
        }
        catch (VolumeBuildException vbe) {
          Log.exception(this, METHOD, vbe);
        }
      }
    }//End of else (not a hw cg)
    
    
    // Only the first MMHyperswapOptions entry is acted on, because of the break at the end of the
    // loop body. In a multi-target session, entries for other sequences are skipped first. With no
    // such entry, no command is sent and no sequence state changes.
    for(int i = 0; i < options.length; i++) {
      if(options[i] instanceof MMHyperswapOptions) {
        StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
        if (stateMgr.isMultiTargetMMRules() &&
         !(options[i].getSequenceName().equals(sequenceName))){
          //In a multi target environment only the options of the
          //sequence passed to us are of interest
          continue;
        }
        MMHyperswapOptions hyperswapOptions = (MMHyperswapOptions)options[i]; 
        if(hyperswapOptions.isHyperswapEnabled()) {
          //Enable HS, if this is a HS type load
          if (isHSLoadType(sessionName, options, sequenceName)){
            Log.trace(this, METHOD, "Send enable HS command to IOS");
            HSIBCommandResult res = hyperswapHandler.sendEnableHSIBSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);
            
            // Any nonzero return code leaves every loaded sequence at HS_Cmd_Available instead of
            // sending ENABLE_HYPERSWAP.
            if(res.getReturnCode() == 0) {
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                
                Log.message(this, METHOD, new HSIBCmdResult("IWNR5410I",
                    new String[] {seq.getSessionName(),seq.getSequenceName()}));
                // Sequences may belong to other sessions, so each event goes to its own session's
                // state manager. The multi-target check below still uses the incoming session's
                // manager.
                getSessionMgr().getSessionStateMgr(seq.getSessionName()).
                  processEvent(new StateChangeEvent("ENABLE_HYPERSWAP", 
                                                     seq.getSequenceName()));
                if (stateMgr.isMultiTargetMMRules()||
                    updateHardwareReservesSupportOption()){
                  //Now we have loaded the config for this sequence, send a
                  //change global options command if needed.
                  CmdResult globalRes = ZOSChangeGlobalOptionsCommand.
                    issueChangeGlobalOptionsCommand(
                       seq.getSessionName(), 
                       lockHeld,
                       stateMgr.isMultiTargetMMRules());
                  // A failed global options command is only logged; the remaining sequences are
                  // still processed.
                  if (!globalRes.isSuccessful()){
                    Log.error(this, METHOD, globalRes.toString());
                    Log.message(this, METHOD, globalRes);
                  }
                }  
              }
            } else {
              //The enable hyperswap command failed - this state indicates
              //that the config is active but hyperswap commands have failed.
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                StateMgr.getStateMgr(seq.getSessionName()).
                  setIOSStateForSequence(seq.getSequenceName(),
                                         SequenceInfo.IOSLoadState.HS_Cmd_Available);
              }
            }
          } 
          else {
            //Not a HS type load, the sequences are HyperSwap managed
            Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
            while (seqItr.hasNext()) {
              SequenceInfo seq = seqItr.next();
              StateMgr.getStateMgr(seq.getSessionName()).
                setIOSStateForSequence(seq.getSequenceName(),
                                       SequenceInfo.IOSLoadState.HF_Managed);
            }
            
          }
        } else {
          //Disable HS, if this is a HS type load
          if (isHSLoadType(sessionName, options, sequenceName)){
            Log.trace(this, METHOD, "Send disable HS command to IOS");
            HSIBCommandResult res = hyperswapHandler.sendDisableHSIBSync(sessionName,
                hyperswapHandler.getDefaultTimeout(), lockHeld, sequenceName);
            
            // Only a return code of 0 moves the sequences to HS_Disabled.
            if(res.getReturnCode() == 0) {
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                Log.message(this, "configSuccessfulEvent",
                    new HSIBCmdResult("IWNR5433E",
                        new String[] { seq.getSessionName(), 
                                       seq.getSequenceName() }));
                StateMgr.getStateMgr(seq.getSessionName()).
                     setIOSStateForSequence(seq.getSequenceName(),
                                            SequenceInfo.IOSLoadState.HS_Disabled);
              }
            } else {
              //The disable hyperswap command failed - this state indicates
              //that the config is active but hyperswap commands have failed.
              Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
              while (seqItr.hasNext()) {
                SequenceInfo seq = seqItr.next();
                StateMgr.getStateMgr(seq.getSessionName()).
                  setIOSStateForSequence(seq.getSequenceName(),
                                         SequenceInfo.IOSLoadState.HS_Cmd_Available);
              }
            }
          }
          else {
            //Not a HS type load, the sequences are HyperSwap managed
            Iterator<SequenceInfo> seqItr = seqsLoaded.iterator(); 
            while (seqItr.hasNext()) {
              SequenceInfo seq = seqItr.next();
              StateMgr.getStateMgr(seq.getSessionName()).
                setIOSStateForSequence(seq.getSequenceName(),
                                       SequenceInfo.IOSLoadState.HF_Managed);
            }
          }
        }
        break; /* this break will only pull us out of the options for loop */
      }
    }    
    
    
    Log.exit(this, METHOD);
  }//End configSucessfulEvent
  
  /**
   * Process an event where the FICON links connected to LSS have changed state.
   *    
   * @param hsrp
   *        The HyperswapResponsePacket containing the details of the connections
   */
  public void processLinkChangedEvent(ZOSHyperswapResponsePacket hsrp){
    final String METHOD = "processLinkChangedEvent";
    Log.entry(this, METHOD);
    
    // Returns only when an HA manager exists and is inactive. With a null manager the event is
    // still processed.
    if(getHaMgr() != null && !getHaMgr().isActive()) {
      Log.info(this, METHOD,"Standby Server or null ha manager.");
      return;
    }
    
    // A null packet leaves all stored connection entries unchanged.
    if(null == hsrp) {
      Log.debug(this, METHOD, "hsrp was null, connections assumed disconnected");
      return;
    }
    
    List<HSRPGenericElement> ssidPairs = hsrp.getSsidPairs();
    if(null != ssidPairs) {
      // There is one connection object per ZOSID. It is created on the first event and updated by
      // later ones.
      ZOSFICONConnection zosficonConnection = zosConnections.get(hsrp.getZOSID());
      if(null == zosficonConnection) {
        zosficonConnection = new ZOSFICONConnection(hsrp.getZOSID());
        zosConnections.put(hsrp.getZOSID(), zosficonConnection);
      }
      Iterator<HSRPGenericElement> iter = ssidPairs.iterator();
      HSRPGenericElement genElem = null;
      HSRPPathElement pathElem = null;
      while(iter.hasNext()) {
        genElem = iter.next();
        // Every element must be an HSRPPathElement. Any other type throws ClassCastException and
        // the remaining elements are not applied.
        pathElem = (HSRPPathElement)genElem;
        zosficonConnection.setLSSStatus(pathElem);
      }
      Log.debug(this, METHOD, "size of connected systems = " +
          zosficonConnection.getStorageSystemsConnected().size());
    } else {
      Log.debug(this, METHOD, "ssid pairs was null.");
    }
    
    Log.exit(this, METHOD, "Attached zos connection count = " + zosConnections.size());
  }
  
  /**
   * @return the zosConnections
   */
  public Map<ZOSID, ZOSFICONConnection> getZosLSSConnections() {
    // Returns the live map, not a copy, so changes made by callers affect later link events.
    return zosConnections;
  }

  /**
   * @param zosLSSConnections the zosConnections to set
   */
  public void setZosLSSConnections(Map<ZOSID, ZOSFICONConnection> zosLSSConnections) {
    // Must not be null, because processLinkChangedEvent calls get on this map.
    this.zosConnections = zosLSSConnections;
  }
  
  /**
   * Simple check to see if this session is a HS load type.
   * @param sessionName the session we're checking against
   * @param options
   *   the options of the session
   * @param sequenceName the sequence we're checking against
   * @return true if the session has MM hyperswap rules or the hyperswap
   *   options of the sequence are set
   */
  private boolean isHSLoadType(String sessionName, Options[] options,
                                       String sequenceName){
    // MM hyperswap copy rules always count as an HS load. Otherwise the sequence's hyperswap
    // options decide, and missing options mean false.
    if (getSessionMgr().getSessionStateMgr(sessionName).getCopyRules() 
                                                               instanceof
                                                             MMHyperswapRules){  
      return true;
    }
    //Otherwise check the hyperswap options of the sequence
    StateMgr stateMgr = getSessionMgr().getSessionStateMgr(sessionName);
    HyperswapOptions hOpt = getHyperswapOptions(stateMgr, sequenceName);
    if (hOpt!=null){
      return hOpt.isSet();
    }
    return false;
  }  
  
  /**
   * Helper method to parse an NED returned from an LSS
   * @param NED
   *   the byte representation of the NED
   * @return
   *   A ESSVolumeIdentification which represents the box name in the flat ECKD dot
   *   format used in CSM and the LSS id
   * @throws IllegalArgumentException if the NED is not 32 bytes long
   * @throws UnsupportedEncodingException if the Cp1047 encoding is not available
   */
  public ESSVolumeIdentification parseNED(byte[] NED) 
    throws IllegalArgumentException, UnsupportedEncodingException {
    final String METHOD = "parseNED";
    /*
     * Fields read from the NED:
                              Offset Size
     Device type                 4    6
     Sequence Number             18   12 
     LSS Id                      30   1
     CCA                         31   1
     */
    
    if(NED.length != 32) {
      throw new IllegalArgumentException("NED parameter is incorrect length");
    }
    
    String boxName = "";
    int lss = 0;
    int cca = 0;
    
    byte[] deviceTypeBytes = new byte[6];
    System.arraycopy(NED, 4, deviceTypeBytes, 0, deviceTypeBytes.length);
    String deviceType = removeLeadingZeroes(new String(deviceTypeBytes, "Cp1047"));
    
    byte[] sequenceNumberBytes = new byte[12];
    System.arraycopy(NED, 18, sequenceNumberBytes, 0, sequenceNumberBytes.length);
    // Leading zeroes are stripped and the number is padded back to at least 5 characters. For
    // example, device text "002107" and sequence text "000000000012" give "2107" and "00012", so
    // the box name is "2107.00012". Longer numbers are kept whole. An all-zero number becomes
    // "00000".
    String sequenceNumber = removeLeadingZeroes(new String(sequenceNumberBytes, "Cp1047"));
    
    while(sequenceNumber.length() < 5) {
      sequenceNumber = "0" + sequenceNumber;
    }
    
    boxName = deviceType + "." + sequenceNumber;
    
    // LSS and CCA are single bytes, at offsets 30 and 31.
    lss = (int)ByteArrayConverter.convertByteToInt(NED[30]);
    cca = (int)ByteArrayConverter.convertByteToInt(NED[31]);
    
    return new ESSVolumeIdentification(boxName, lss, cca);
  }
  
  /**
   * Helper method to remove all leading zeroes from a string
   */
  private String removeLeadingZeroes(String string) {
    // An all-zero string becomes empty.
    while(string.startsWith("0") && string.length() >= 1) {
      string = string.substring(1);
    }
    return string;
  }
  
  /**
   * Sends a purge configuration for a specific session with a specified
   * sequence name.  This method does not return a result.
   * <p>
   * The purge configuration that is sent is a HS or a MM purge type based on 
   * what the method isHSLoadType returns for the sequence.
   * 
   * @param sessionName
   *        Name of the session
   * @param sequenceName
   *          the sequence name
   */
  public void sendPurgeConfiguration(String sessionName, String sequenceName){
    final String METHOD = "sendPurgeConfiguration";
    Log.entry(this, METHOD);
    
    ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
    if(hyperswapHandler == null) {
      Log.error(this, METHOD, "hyperswapHandler is null");
      return;
    }
    
    PurgeType pt = PurgeType.MM;
    // The purge is HS when the sequence is an HS load type, otherwise MM.
    if (isHSLoadType(sessionName, sequenceName)){
      pt = PurgeType.HS;
    }
    HSIBCommandResult res = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
        hyperswapHandler.getDefaultTimeout(), pt, sequenceName, false);
    
    // Inner return codes 0 and 12 both count as purged. For any other inner code, state is left
    // unchanged.
    if(res.getReturnCode() == 0 && res.getResults() != null) {
      int retCode = res.getResults().getReturnCode();
      if( (retCode ==  0)||
                        (retCode ==  12)) {
        removeAnyDegradedWarningMessages(sessionName, sequenceName);
        // The state is set to HS_Not_Loaded whatever the purge type. purgeConfiguration uses
        // HF_Not_Loaded for an MM purge.
        updateSequenceIOSState(sessionName, sequenceName, pt,
                               SequenceInfo.IOSLoadState.HS_Not_Loaded);
        removeLoadFailedStatusMessageFromAllSessions(findSequencesToLoad(sessionName, sequenceName));
        clearCachedHSDirection(sessionName,sequenceName);
        if(getSessionMgr() != null) {
          PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
          Pair[] pairs = pairInfo.getPairs();
          setIsNew(pairs, sessionName, sequenceName);
        }
      }
    }
    else {
      Log.error(this, METHOD, "res failed: " + res.getReturnCode());
    }
    
  }

  /**
   * Sends a purge configuration for a specific session with a specified
   * sequence name.
   * <p>
   * The purge configuration that is sent is a HS or a MM purge type based on 
   * what the method isHSLoadType returns for the sequence.
   * 
   * @param sessionName
   *        Name of the session
   * @param sequenceName
   *          the sequence name
   * @param useOldHSConfigName
   *        the flag to set in the purge to make it use the old config name
   *        for this sessionName instead of looking it up.
   * @return
   *  The CmdResult of the purge command
   */
  public CmdResult purgeConfiguration(String sessionName, 
                                      String sequenceName, 
                                      boolean useOldHSConfigName){
    PurgeType pt = PurgeType.MM;
    if (isHSLoadType(sessionName, sequenceName)){
      pt = PurgeType.HS;
    }
    return purgeConfiguration(sessionName, sequenceName, pt, 
                                                      useOldHSConfigName);
  }  
  
 /**
  * Helper method to update the IOS state of a sequence after a purge.
  * @param sessionName
   *          name of the session
 * @param sequenceName
 *          name of the sequence 
 * @param pt
 *          the type of purge
 * @param state
 *          the state of the sequence
 */
 private void updateSequenceIOSState(String sessionName, 
                                      String sequenceName, 
                                      PurgeType pt, 
                                      SequenceInfo.IOSLoadState state){
    // The lookup is retried with the trimmed session name.
    StateMgr stateMgr = StateMgr.getStateMgr(sessionName);
    if(null == stateMgr) {
      Log.error(this,"updateSequenceIOSState", "stateMgr was null - try trim..");
      stateMgr = StateMgr.getStateMgr(sessionName.trim());
    }
    // With a null sequence name or purge type the state is not changed; only an error is logged.
    if(null != sequenceName && null != pt) {
      stateMgr.setIOSStateForSequence(sequenceName, pt, state);
    } else {
      Log.error(this, "updateSequenceIOSState", 
          "sequenceName or pt were null, not updating IOS State for sequence.");
    }
    
  }
 
 /**
  * Helper method that checks whether other sessions still have the
  * configuration loaded. If so, the configuration is reloaded for one of
  * them instead of being purged.
  *
  * @param sessionName
   *          name of the session
   * @param sequenceName
   *          name of the sequence
 * @return
  * the result of the loadOnStart call if a reload was done, an error
  * message if a sequence is already purging, otherwise null.
 */
private CmdResult attemptReloadOrPurge(String sessionName,
                                        String sequenceName){
  final String METHOD = "attemptReloadOrPurge";
  Log.entry(this, METHOD, sessionName+"|"+sequenceName);
  CmdResult returnResult = null;
  // Paired with the call at the end of the method. The already-purging return below exits before
  // reaching that second call.
  getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(false, true);
  ArrayList<SequenceInfo> seqsToLoad = 
      findAllLoadedSequences(sessionName, sequenceName);
  // If any sequence sharing the config is already purging, IWNR5450E is returned and neither a
  // reload nor the load-failed cleanup happens.
  if (areAnySequencesAlreadyPurging(seqsToLoad)){
    return new HyperswapMessage(sequenceName, 
        "IWNR5450E",
        new String[] {sequenceName,sessionName}, sessionName);
  }
  removeLoadFailedStatusMessageFromAllSessions(sessionName, sequenceName);
  // A reload happens only when other loaded sequences exist and at least one is already loaded.
  // The first entry with both a session and a sequence name is the one reloaded.
  if (!seqsToLoad.isEmpty()){
    if (areAnySequencesAlreadyLoaded(seqsToLoad)){
      String sessionToLoad = null;
      String sequenceToLoad = null;
      boolean sessionFound = false;
      for(SequenceInfo seqInfo : seqsToLoad){
        sessionToLoad = seqInfo.getSessionName();
        sequenceToLoad = seqInfo.getSequenceName();
        if (sessionToLoad!=null && sequenceToLoad!=null){ 
          sessionFound = true;
          break;
        }
      }
      if (sessionFound){
        Log.keyEvent(this, METHOD, 
       "*****HYPERSWAP************ There are other sessions still in the config, reload instead of purge",
          sessionName);
        // The purging session leaves the short name map before the remaining session reloads the
        // config.
        shortNameMap.removeSessionName(sessionName);
        returnResult = loadOnStart(sessionToLoad, true, sequenceToLoad); 
      }
    }
  }
  getSessionMgr().getSessionStateMgr(sessionName).setPurgingConfig(true, false);
  return returnResult;
}
  
  /**
   * Sends a purge configuration for a specific session and specified sequence.
   * If other sessions still have the configuration loaded, it is reloaded
   * instead of purged.
   * @param sessionName
   *                     name of the session
   * @param sequenceName
   *                     name of the sequence
   * @param pt
   *                     the type of purge desired
   * @param useOldHSConfigName
   *                     use the old config name for this session instead
   *                     of looking it up
   * @return
   *                     the result of the command
   */
  public CmdResult purgeConfiguration(String sessionName, 
                                      String sequenceName, 
                                      PurgeType pt,
                                      boolean useOldHSConfigName){
    
    final String METHOD = "purgeConfiguration";
    Log.keyEntry(this, METHOD, "*****HYPERSWAP***** purging config for session " + 
        sessionName  + " and sequence " +sequenceName+", type is: " + pt.toString(), sessionName);

    Log.trace(this, METHOD, "synchronize on session shortname map to avoid multiple shared hyperswap "
          +"sessions attempting to purge at the same time ");
    // Every purge holds this lock, including the reload attempt, so shared hyperswap sessions
    // purge one at a time.
    synchronized (shortNameMap){
      HSIBCommandResult result = null;
      ZOSHyperswapHandler hyperswapHandler = getHyperswapHandler(sessionName, sequenceName);
      if(hyperswapHandler == null) {
        Log.error(this, METHOD, "Hyperswap Handler is null");
        return new CmdResult("IWNH1512E", new String[]{METHOD});
      }
      
      IZOSConnectionMonitor monitor = ZOSConnectionManager.findConnectionByID(hyperswapHandler.getZOSID());
      if(!monitor.isConnected()) {
        Log.error(this, METHOD, "Monitor is not connected");
        return new CmdResult("IWNH1512E", new String[]{METHOD});
      }
      //Before sending a purge, check whether the config can be reloaded
      //for another session instead.
      CmdResult reloadPurgeResult = attemptReloadOrPurge(sessionName,
                                         sequenceName);
      // A successful reload stands in for the purge: a return code 0 result is synthesized and the
      // normal success path follows. Any unsuccessful result, including the already-purging
      // message, is returned as is, so the IOS state and the short name map are not touched here.
      if (reloadPurgeResult!=null){
        if (reloadPurgeResult.isSuccessful()){
          //Assign a successful HSIBResult and continue.
          result = new HSIBCommandResult(0);
        }
        else if(reloadPurgeResult!=null){
          Log.keyExit(this, METHOD, "*****HYPERSWAP***** reloaded completed during purge ");
          return (reloadPurgeResult);
        }
      } 
      if (result==null){
        //No reload was done, so we purge as usual..
        Log.trace(this, METHOD, "did not need to reload so we will purge the config");
        result = hyperswapHandler.sendPurgeConfigurationSync(sessionName,
          hyperswapHandler.getDefaultTimeout(), pt, sequenceName, useOldHSConfigName);
      }
      
      // The outer return code counts only while it is nonzero or no results block exists.
      // Otherwise the inner return and reason codes replace it. The reason code is never taken
      // from the outer result.
      int retCode = result.getReturnCode();
      int reasonCode = 0;
      if(retCode == 0 && result.getResults() != null) {
        retCode =  result.getResults().getReturnCode();
        reasonCode = result.getResults().getReasonCode();
      }
      // Only these combinations reset cached direction and isNew: inner 0; 12 with reason 0 for an
      // HS or DEFAULT purge; 12 with reason 30 for an MM purge. The IOS-state update and the
      // success response below accept any 12. So an MM purge answered with 12 and reason 0 reports
      // IWNH1000I and HF_Not_Loaded, but leaves isNew and the cached direction as they were.
      if ((retCode ==  0) || 
           (retCode ==  12 && reasonCode == 0 && 
              (pt == PurgeType.HS || pt == PurgeType.DEFAULT)) || 
                (retCode ==  12 && reasonCode == 30 && 
                   pt == PurgeType.MM)){
        clearCachedHSDirection(sessionName,sequenceName);
        if (getSessionMgr() != null) {
          PairInfo pairInfo = getSessionMgr().getPairInfo(sessionName, sequenceName);
          Pair[] pairs = pairInfo.getPairs();
          setIsNew(pairs, sessionName, sequenceName);              
        }
      }
            
      //update the IOS state of the sequence in the session state manager
      if((retCode ==  0) || (retCode ==  12)) 
      {
         // DEFAULT is handled like HS; any other type leaves the sequence HF_Not_Loaded.
         if(pt == PurgeType.HS || pt == PurgeType.DEFAULT) 
         {
           removeAnyDegradedWarningMessages(sessionName, sequenceName);
           //set hyperswap to not loaded state 
           updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HS_Not_Loaded);
           removeLoadFailedStatusMessageFromAllSessions(findSequencesToLoad(sessionName, sequenceName));
         }
         else
         {
           updateSequenceIOSState(sessionName, sequenceName, pt, SequenceInfo.IOSLoadState.HF_Not_Loaded);
         }
      }
      
      if((retCode ==  0) || (retCode ==  12)){
        Log.trace(this, METHOD, "remove session "+sessionName+" from the shortNameMap");
        // The session leaves the short name map only when the purge succeeded with a return code
        // of 0 or 12.
        shortNameMap.removeSessionName(sessionName);
        Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge completed ");
        return new CmdResult("IWNH1000I", new String[] {});
      } else {
        Log.keyExit(this, METHOD, "*****HYPERSWAP***** purge failed ");
        return buildHSIBCmdFailedResult(sessionName, result);
      }
    }
  }//End Purge Configuration
  /**
   * Helper method of removing HS Degraded messages from session/sequence
   * @param sessionName
   * Source Session
   * @param sequenceName
   * Source Sequence
   */
  private void removeAnyDegradedWarningMessages(String sessionName, String sequenceName){
    // Degraded messages are keyed by the sequence name plus "HS_DEGRADED". IWNR5445W is removed
    // for the cross sequence and IWNR5446W for this sequence.
    String xdSequence = getXdSequence(sessionName, sequenceName);
    StateMgr mgr = getSessionMgr().getSessionStateMgr(sessionName);
    mgr.removeStatusMessage(new HyperswapMessage(xdSequence+"HS_DEGRADED", "IWNR5445W")); //degraded on cross sequence
    mgr.removeStatusMessage(new HyperswapMessage(sequenceName+"HS_DEGRADED", "IWNR5446W"));//degraded on direct sequence
    
  }

}
