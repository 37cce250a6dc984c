package com.ibm.csm.server.session;
import com.ibm.csm.common.connections.ZOSConnectionDescriptor;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.rules.MGMRules;
import com.ibm.csm.common.policy.rules.MMHyperswapRules;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.PairInfo;
import com.ibm.csm.common.results.query.SessionList;
import com.ibm.csm.common.results.query.SessionOverview;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.communication.InternalEventListener;
import com.ibm.csm.server.db.objects.PairLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.driver.internal.PairExtended;
import com.ibm.csm.server.session.events.StateChangeEvent;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.csm.util.thread.SchedulerService;
import com.ibm.csm.util.thread.Work;
import com.ibm.ess.api.client.hyperswap.IZOSEventManager;
import com.ibm.ess.api.client.hyperswap.IZOSHyperswapManager;
import com.ibm.ess.api.client.hyperswap.ZOSHyperswapHandler;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;
import com.ibm.ess.api.client.zos.ip.ZOSID;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Reacts to z/OS IOS connect and disconnect events. It marks the affected pairs with a message and
 * signals each session's state manager.
 */
public class ZOSHyperswapManager implements IZOSHyperswapManager, InternalEventListener, CSMComponent, IZOSEventManager {

  /**
   * Shared instance, also used by the disconnect work to look up a session's hyperswap context.
   */
  private static final ZOSHyperswapManager instance = new ZOSHyperswapManager();
  
  /**
   * Hashtable is synchronized and rejects null keys, so a null ZOSID reaching get() throws
   * NullPointerException.
   */
  private Map<ZOSID, ZOSHyperswapHandler> hyperswapHandlers = new Hashtable<ZOSID, ZOSHyperswapHandler>();

  /**
   * A null stateMgr gives an empty list.
   */
  public static List<String> findHSSequences(StateMgr stateMgr) {
    List<String> sequences = new ArrayList<String>();
    if (stateMgr != null) {
      CopyRules cr = stateMgr.getCopyRules();
      // MM hyperswap and MGM rules always yield the single sequence H1-H2, with no participation
      // check. Other rules list only sequences that are both hyperswapable and participating.
      if ((Object) cr instanceof MMHyperswapRules || (Object) cr instanceof MGMRules) {
        sequences.add("H1-H2");
      } else {
        for (String key : cr.getSequences().keySet()) {
          Sequence seq = cr.getSequence(key);
          if (seq.isHyperswapable() && stateMgr.isSequenceParticipating(seq.getName()))
            sequences.add(seq.getName());
        } 
      } 
    } 
    return sequences;
  }
  
  /**
   * Counts sessions not in the Defined state that use MM hyperswap rules or have at least one set
   * HyperswapOptions. The session named sessionToIgnore is left out. A null sessionToIgnore
   * excludes none, and a missing SessionMgr gives 0.
   */
  public static int countRunningHSSessions(String sessionToIgnore) {
    int count = 0;
    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    if (sessionMgr != null) {
      CurrentSessionInfo[] allSessions = sessionMgr.getBaseInfoForAllSessions();
      sessions: for (CurrentSessionInfo overview : allSessions) {
        if (!overview.getState().equals("Defined")) {
          CopyRules rules = overview.getCopyRules();
          if ((Object) rules instanceof MMHyperswapRules) {
            if (sessionToIgnore == null || !sessionToIgnore.equals(overview.getSessionName()))
              count++; 
          } else {
            Collection<Options> optionsCollection = rules.getOptions().values();
            for (Options options : optionsCollection) {
              if (options instanceof HyperswapOptions) {
                HyperswapOptions hsOptions = (HyperswapOptions)options;
                if (hsOptions.isSet() && (sessionToIgnore == null || 
                  !sessionToIgnore.equals(overview.getSessionName()))) {
                  count++;
                  // Jump to the next session so that a session with several set HyperswapOptions
                  // is counted once.
                  continue sessions;
                } 
              } 
            } 
          } 
        } 
      } 
    } else {
      Log.warning("ZOSHyperSwapManager", "countRunningHSSessions", "SessionMgr is null");
    } 
    return count;
  }
  
  public void iosReconnect(ZOSID zosid) {
    // The work is queued on the CSMSEC scheduler, so the caller returns before any session is
    // updated.
    SchedulerService.getScheduler("CSMSEC").schedule(new IOSReconnect(zosid));
  }
  
  private class IOSReconnect implements Work {
    private final ZOSID zosid;
    
    public IOSReconnect(ZOSID zosid) {
      this.zosid = zosid;
    }
    
    public void work() {
      final String METHOD = "iosReconnect";
      Log.entry(this, "iosReconnect", "ZOS ID " + this.zosid);
      // Only the active HA server reacts. A standby returns without changes.
      if (!CSM.getHaManager().isActive()) {
        Log.info(this, "iosReconnect", "Not an active server");
        return;
      } 
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null) {
        Log.warning(this, "iosReconnect", "sessionMgr is null");
        return;
      } 
      SessionList allSessions = sessionMgr.getSessionOverviews();
      // A result type other than 0, or no sessions at all, stops the whole pass.
      if (allSessions.getResultType() != 0 || allSessions.isEmpty()) {
        Log.warning(this, "iosReconnect", "Non info result or null sessions list:" + 
            allSessions.getMsgKey());
        return;
      } 
      SessionOverview[] overviews = allSessions.getOverviews();
      for (SessionOverview overview : overviews) {
        boolean monitorFound;
        String sessionName = overview.getSessionName();
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        for (String sequenceName : ZOSHyperswapManager.findHSSequences(sessionName)) {
          HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
          ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
          // MM hyperswap rules are handled as hyperswap even when no HyperswapOptions is set.
          if ((hsOptions != null && hsOptions.isSet()) || 
            (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
            monitorFound = false;
            Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                .getSessionStateMgr(sessionName), sequenceName);
            for (IZOSConnectionMonitor monitor : monitors) {
              if (monitor.getID().equals(this.zosid)) {
                monitorFound = true;
                break;
              } 
            } 
            // Sequences whose sysplex connections do not include this ZOSID are left alone.
            if (!monitorFound)
              continue; 
            Log.message(this, "iosReconnect", new CmdResult("IWNR5430I", new String[] { sessionName }));
            sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_RECONNECTED", sequenceName));
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
            // One timestamp is shared by every pair updated in this pass.
            Date timestamp = new Date();
            for (PairLocal p : pairs) {
              // Only pairs still carrying the disconnect message IWNR5429E are switched to
              // IWNR5430I. Other last results are kept.
              if (p.getLastResult().getMsgKey().equals("IWNR5429E")) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5430I", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
            } 
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // For hardened freeze, an empty pair collection leaves allPrepared true, so LOAD_ASYNC
          // is still requested for the sequence.
          if (zHFOpt != null && zHFOpt.isSet()) {
            StateMgr sm = sessionMgr.getSessionStateMgr(sessionName);
            Date timestamp = new Date();
            monitorFound = false;
            Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                .getSessionStateMgr(sessionName), sequenceName);
            for (IZOSConnectionMonitor monitor : monitors) {
              if (monitor.getID().equals(this.zosid)) {
                monitorFound = true;
                break;
              } 
            } 
            if (!monitorFound)
              continue; 
            Log.message(this, "iosReconnect", new CmdResult("IWNR5443I", new String[] { sessionName }));
            Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(
                sequenceName, sessionName);
            boolean allPrepared = true;
            for (PairLocal p : pairs) {
              if (p.getLastResult().getMsgKey().equals("IWNR5442E")) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5443I", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
              if (!"Prepared".equals(p.getState()))
                allPrepared = false; 
            } 
            if (allPrepared) {
              HyperswapAction action = new HyperswapAction("LOAD_ASYNC");
              action.on(sequenceName);
              sm.runHyperswapAction(action, new Date());
            } 
            // Sessions on the newer hyperswap rules get an IOS_RECONNECTED event. Older ones only
            // get a refresh.
            if (stateMgr.isNewHyperSwapRules()) {
              StateChangeEvent sce = new StateChangeEvent(
                  "IOS_RECONNECTED");
              sce.setSequenceName(sequenceName);
              stateMgr.processEvent(sce);
              continue;
            } 
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // With neither option present, only the state manager information is refreshed.
          if (hsOptions == null && zHFOpt == null) {
            stateMgr.updateStateMgrInformation(false, true);
            continue;
          } 
          // This point is reached when an option exists but is not set. IOS_RECONNECTED is still
          // sent, with no check that this ZOSID serves the session.
          StateChangeEvent sce = new StateChangeEvent("IOS_RECONNECTED");
          sce.setSequenceName(sequenceName);
          stateMgr.processEvent(sce);
        } 
      } 
      Log.exit(this, "iosReconnect");
    }
  }
  
  public void iosDisconnect(ZOSID zosid) {
    SchedulerService.getScheduler("CSMSEC").schedule(new IOSDisconnect(zosid));
  }
  
  private class IOSDisconnect implements Work {
    private final ZOSID zosid;
    
    public IOSDisconnect(ZOSID zosid) {
      this.zosid = zosid;
    }
    
    public void work() {
      final String METHOD = "IOSDisconnect work()";
      Log.entry(this, "IOSDisconnect work()");
      if (!CSM.getHaManager().isActive()) {
        Log.info("ZOSHyperswapManager", "IOSDisconnect work()", "Not an active server");
        return;
      } 
      SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
      if (sessionMgr == null) {
        Log.warning("ZOSHyperswapManager", "IOSDisconnect work()", "sessionMgr is null");
        return;
      } 
      SessionList allSessions = sessionMgr.getSessionOverviews();
      if (allSessions.getResultType() != 0 || allSessions.isEmpty()) {
        Log.warning("ZOSHyperswapManager", "IOSDisconnect work()", "Non info result or null sessions list:" + 
            allSessions.getMsgKey());
        return;
      } 
      // Pending commands on the handler for this ZOSID are failed before any session is examined.
      // A missing handler is only logged, and sessions are still processed.
      ZOSHyperswapHandler handler = (ZOSHyperswapHandler)ZOSHyperswapManager.this.hyperswapHandlers.get(this.zosid);
      if (null != handler) {
        handler.failPendingCommands(100);
      } else {
        Log.warning(this, "IOSDisconnect work()", "handler was null, unable to fail pending commands.");
      } 
      SessionOverview[] overviews = allSessions.getOverviews();
      for (SessionOverview overview : overviews) {
        boolean monitorFound;
        // Sessions still in Defined are not touched on disconnect.
        if (!overview.getState().equals("Defined")) {
          String sessionName = overview.getSessionName();
          StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
          String startingProdRole = stateMgr.getCopyRules().getStartingProductionRole();
          sequences: for (String sequenceName : ZOSHyperswapManager.findHSSequences(sessionName)) {
            HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
            ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
            if ((hsOptions != null && hsOptions.isSet()) || 
              (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
              monitorFound = false;
              Collection<IZOSConnectionMonitor> monitors = ZOSConnectionFinder.findConnectionsForSessionBySysplex(sessionName, sessionMgr
                  .getSessionStateMgr(sessionName), sequenceName);
              for (IZOSConnectionMonitor monitor : monitors) {
                if (monitor.getID().equals(this.zosid))
                  monitorFound = true; 
              } 
              if (!monitorFound)
                continue; 
              // another connected monitor still serves this session: stop handling its sequences
              for (IZOSConnectionMonitor monitor : monitors) {
                if (!monitor.getID().equals(this.zosid) && monitor.isConnected())
                  break sequences; 
              } 
              // Sequences at the fourth site are skipped. Their pairs keep their last result and
              // get no IOS_DISCONNECTED event.
              if (!ZOSHyperswapManager.isSequenceAtFourthSite(startingProdRole, sequenceName)) {
                Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
                Date timestamp = new Date();
                // Unlike reconnect, this overwrites the last result of every pair in the sequence,
                // whatever message it held.
                for (PairLocal p : pairs) {
                  PairExtended pe = new PairExtended(p);
                  pe.setNewMsgID("IWNR5429E", timestamp);
                  Repository.pair.updatePairLastResult(pe);
                } 
                Log.message("ZOSHyperSwapManager", "IOSDisconnect work()", new CmdResult("IWNR5429E", new String[] { sessionName }));
                stateMgr.processEvent(new StateChangeEvent("IOS_DISCONNECTED", sequenceName));
              } 
              continue;
            } 
            if (zHFOpt != null && zHFOpt.isSet()) {
              // The hardened freeze path matches on the session's own hyperswap context ZOSID, not
              // on the sysplex monitor list used above.
              ZOSID sessionZOSID = ZOSHyperswapManager.instance.getZOSHSContext(sessionName, sequenceName).getZOSID();
              if (!sessionZOSID.equals(this.zosid) || ZOSHyperswapManager.isSequenceAtFourthSite(startingProdRole, sequenceName))
                continue; 
              Collection<PairLocal> pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
              Date timestamp = new Date();
              for (PairLocal p : pairs) {
                PairExtended pe = new PairExtended(p);
                pe.setNewMsgID("IWNR5442E", timestamp);
                Repository.pair.updatePairLastResult(pe);
              } 
              if (stateMgr.isNewHyperSwapRules()) {
                StateChangeEvent sce = new StateChangeEvent("IOS_DISCONNECTED");
                sce.setSequenceName(sequenceName);
                stateMgr.processEvent(sce);
              } else {
                stateMgr.updateStateMgrInformation(false, true);
              } 
              Log.message("ZOSHyperSwapManager", "IOSDisconnect work()", new CmdResult("IWNR5442E", new String[] { sessionName }));
            } 
          } 
        } 
      } 
      Log.exit(this, "IOSDisconnect work()");
    }
  }
  
  /**
   * This overload runs on the caller's thread. It matches sessions by their ZOSSysplexOrSystemName
   * option against the descriptor, not by ZOSID.
   */
  public void iosDisconnect(ZOSConnectionDescriptor connection) {
    final String METHOD = "iosDisconnect";
    if (connection == null) {
      Log.warning(this, "iosDisconnect", "Connection is NULL");
      return;
    } 
    if (!CSM.getHaManager().isActive()) {
      Log.info(this, "iosDisconnect", "Not an active server");
      return;
    } 
    SessionMgr sessionMgr = CSM.getCSM().getSessionManager();
    if (sessionMgr == null) {
      Log.warning(this, "iosDisconnect", "sessionMgr is null");
      return;
    } 
    SessionList allSessions = sessionMgr.getSessionOverviews();
    if (allSessions.getResultType() != 0 || allSessions.isEmpty()) {
      Log.warning(this, "iosDisconnect", "Non info result or null sessions list:" + 
          allSessions.getMsgKey());
      return;
    } 
    SessionOverview[] overviews = allSessions.getOverviews();
    for (SessionOverview overview : overviews) {
      Collection<PairLocal> pairs;
      if (!overview.getState().equals("Defined")) {
        String sessionName = overview.getSessionName();
        Hashtable<String, Options> options = overview.getCopyRules().getOptions();
        StateMgr stateMgr = sessionMgr.getSessionStateMgr(sessionName);
        String startingProdRole = stateMgr.getCopyRules().getStartingProductionRole();
        for (String sequenceName : findHSSequences(stateMgr)) {
          HyperswapOptions hsOptions = getHyperswapOptions(stateMgr, sequenceName);
          ZOSHardenedFreezeOption zHFOpt = getHardenedFreezeOptions(stateMgr, sequenceName);
          // A session without the association option, or with one that is neither sysplex nor
          // system, is skipped.
          ZOSSysplexOrSystemName zosAssoc = (ZOSSysplexOrSystemName)options.get("ZOSSysplexOrSystemName");
          if (zosAssoc != null && (zosAssoc.isSysplex() || zosAssoc.isSystem()) && 
            compareZOSAssocOptionToConnection(zosAssoc, connection) && 
            !isSequenceAtFourthSite(startingProdRole, sequenceName)) {
            Log.info(this, "iosDisconnect", "Setting IOS Disconnect for session " + sessionName);
            if ((hsOptions != null && hsOptions.isSet()) || 
              (Object) overview.getCopyRules() instanceof MMHyperswapRules) {
              pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
              updatePairsForIOSDisconnect(pairs, "IWNR5429E");
              sessionMgr.getSessionStateMgr(sessionName).processEvent(new StateChangeEvent("IOS_DISCONNECTED", sequenceName));
              Log.message(this, "iosDisconnect", new CmdResult("IWNR5429E", new String[] { sessionName }));
              continue;
            } 
            // The hardened freeze path only refreshes the state manager; it sends no event.
            if (zHFOpt == null || !zHFOpt.isSet())
              continue; 
            pairs = Repository.pair.findPairsBySequence(sequenceName, sessionName);
            updatePairsForIOSDisconnect(pairs, "IWNR5442E");
            sessionMgr.getSessionStateMgr(sessionName).updateStateMgrInformation(false, true);
            Log.message(this, "iosDisconnect", new CmdResult("IWNR5442E", new String[] { sessionName }));
          } 
        } 
      } 
    } 
  }
  
  /**
   * A match needs the option and the connection to be of the same kind, sysplex or system, with
   * equal names by case-sensitive equals. A null name never matches.
   */
  private boolean compareZOSAssocOptionToConnection(ZOSSysplexOrSystemName zosAssoc, ZOSConnectionDescriptor connection) {
    String METHOD = "compareZOSAssocOptionToConnection";
    if (zosAssoc == null) {
      Log.error(this, "compareZOSAssocOptionToConnection", "ZOS Association option cannot be null");
      return false;
    } 
    if (connection == null) {
      Log.error(this, "compareZOSAssocOptionToConnection", "ZOS connection descriptor cannot be null");
      return false;
    } 
    if (zosAssoc.isSysplex() && connection.isZOSAssociationASysplex()) {
      String sysplex = zosAssoc.getSysplexName();
      if (sysplex != null && sysplex.equals(connection.getSysplexName()))
        return true; 
    } else if (zosAssoc.isSystem() && connection.isZOSAssociationASystem()) {
      String system = zosAssoc.getSystemName();
      if (system != null && system.equals(connection.getSystemName()))
        return true; 
    } 
    return false;
  }
  
  /**
   * All pairs get the same message and one shared timestamp. Any earlier last result is replaced.
   */
  private void updatePairsForIOSDisconnect(Collection<PairLocal> pairs, String message) {
    Date timestamp = new Date();
    for (PairLocal p : pairs) {
      PairExtended pe = new PairExtended(p);
      pe.setNewMsgID(message, timestamp);
      Repository.pair.updatePairLastResult(pe);
    } 
  }
  
  /**
   * Returns true when the session is past Defined and any pair is not new. With setIsHWCG, the
   * answer is instead whatever areAnyPairsInHWCGGroup reports. A failed getPairInfo is logged and
   * gives false.
   */
  private boolean anyOld(boolean setIsHWCG, String sessionName, String sequenceName) {
    SessionMgr sessionMgr = getSessionMgr();
    boolean anyOld = false;
    if (sessionMgr.getSessionStateMgr(sessionName).getState().equals("Defined"))
      return false; 
    if (setIsHWCG) {
      anyOld = areAnyPairsInHWCGGroup(sessionName, sequenceName);
    } else {
      PairInfo pairInfo = sessionMgr.getPairInfo(sessionName, sequenceName);
      if (pairInfo.getResultType() == 0) {
        for (int i = 0; i < (pairInfo.getPairs()).length; i++) {
          if (!pairInfo.getPairs()[i].isNew()) {
            anyOld = true;
            break;
          } 
        } 
      } else {
        Log.error(this, "anyOld", "getPairInfo failed with " + pairInfo.getMsgKey());
      } 
    } 
    Log.info(this, "anyOld", "TPC-R expects a config to exist = " + anyOld);
    return anyOld;
  }
  
  /**
   * For MM hyperswap rules, the loaded state is inferred from anyOld. A missing state manager or
   * any exception gives false.
   */
  private boolean hasConfigBeenLoaded(String sessionName, String sequenceName) {
    try {
      StateMgr sm = getSessionMgr().getSessionStateMgr(sessionName);
      if (sm == null)
        return false; 
      if ((Object) sm.getCopyRules() instanceof MMHyperswapRules)
        return anyOld(false, sessionName, sequenceName); 
      return sm.hasHyperswapConfigBeenLoaded(sequenceName);
    } catch (Exception e) {
      Log.exception(this, "hasConfigBeenLoaded", e);
      return false;
    } 
  }
}
