package com.ibm.csm.server.session;
import com.ibm.csm.common.CopySet;
import com.ibm.csm.common.communication.CommandStatusListener;
import com.ibm.csm.common.events.CopysetActionDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSSysplexOrSystemName;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.cache.IPairRepository;
import com.ibm.csm.server.cache.Repository;
import com.ibm.csm.server.checkcmd.CmdChecker;
import com.ibm.csm.server.db.SessionDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.db.objects.SessionLocal;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.security.CSMSecurityWrapper;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.util.PropertyReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class SessionMgr implements SessionMgrInterface, CSMComponent {

   /**
    * Static and shared by every SessionMgr instance, keyed by session name. It is concurrent
    * because commands for different sessions read and update it in parallel.
    */
   protected final static Map<String, StateMgr> sessionMap = new ConcurrentHashMap<String, StateMgr>();

   /**
    * Unchecked carrier for a ready-made command result. It lets argument checks deep in a call
    * abort the command, and the public entry points catch it and return the carried result instead
    * of propagating it.
    */
   static class BadArgumentException extends RuntimeException {
      private static final long serialVersionUID = 1L;

      private final CmdResult result;

      public BadArgumentException(CmdResult result) {
         this.result = result;
      }

      public CmdResult getCmdResult() {
         return result;
      }
   }

   private RMCmdResult destroySessionRelatedArtifacts(StateMgr stateMgr) {
      final String METHOD = "destroySessionRelatedArtifacts";
      String sessionName = stateMgr.getSessionName();
      SessionDBCmdHandler sessDBCmdHandler =  null;
      try {
         sessDBCmdHandler = buildSessionDBCmdHandler();
         // All deletes below belong to one transaction on this handler, so a failure in any step
         // rolls back the handler's deletes together.
         sessDBCmdHandler.setAutoCommit(false);
         Log.trace(this, METHOD, "Before remove of all copysets");
         sessDBCmdHandler.deleteAllCopysets(sessionName);

         Log.trace(this, METHOD, "Before remove of all pairs");
         getPairRepository().deleteAllPairs(sessionName);

         Log.trace(this, METHOD, "Before remove of all points");
         sessDBCmdHandler.deleteAllPoints(sessionName);

         Log.trace(this, METHOD, "Before remove of all drivers");
         Repository.driver.deleteAllDrivers(sessionName, sessDBCmdHandler);

         Log.trace(this, METHOD, "Before remove of all locations");
         for (SessionSite site : stateMgr.getSessionSites()) {
            sessDBCmdHandler.deleteAllLocationsForSite(sessionName, site.getName());
         }

         Log.trace(this, METHOD, "Before remove all sequences");
         for (Sequence seq : stateMgr.getCopyRules().getSequences().values()) {
            sessDBCmdHandler.deleteSequence(sessionName, seq.getName());
         }

         Log.trace(this, METHOD, "Before remove of the session");
         sessDBCmdHandler.deleteSession(sessionName);

         // Last step of the transaction
         sessDBCmdHandler.commit();
         // The in-memory state manager is dropped and destroyed only after the commit succeeds, so
         // a failed delete leaves the session still registered and usable.
         sessionMap.remove(sessionName);
         stateMgr.destroySession();
         Log.trace(this, METHOD, "Now revoking all access to the session.");
         // Access is revoked last, once the session no longer exists in the database or in the
         // session map.
         revokeAllAccessToSession(sessionName);
         String[] resultsInserts = {sessionName};
         RMCmdResult results = new RMCmdResult("IWNR1022I", resultsInserts, new Date());
         return results;
      }
      catch (CSMDBException rmdbe) {
         // Every failure maps to IWNR1025E. The rollback's own failure is only logged, so the
         // original error still decides the result.
         Log.exception(this, METHOD, rmdbe);
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.rollback();
            }
            catch (CSMDBException e) {
               Log.exception(this, METHOD, e);
            }
         }
         return new RMCmdResult("IWNR1025E", new String[] {sessionName});
      }
      catch (Exception rmdbe) {
         Log.exception(this, METHOD, rmdbe);
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.rollback();
            }
            catch (CSMDBException e) {
               Log.exception(this, METHOD, e);
            }
         }
         return new RMCmdResult("IWNR1025E", new String[] {sessionName});
      }
      finally {
         // The handler is closed on every path, including early success and failed rollback.
         if (sessDBCmdHandler != null) {
            try {
               sessDBCmdHandler.close();
            }
            catch (Exception e) {
               Log.exception(this, "destroySession: error closing connection", e);
            }
         }
      }
   }

   protected void revokeAllAccessToSession(final String sessionName) throws Exception {
      new CSMSecurityWrapper() {
         public Object doWork() {
            CSMAccessController.revokeAllAccessToSession(new SessionPermission(sessionName));
            return null;
         }
      }.run();
   }

   protected IPairRepository getPairRepository() {
      return Repository.pair;
   }

   protected SessionDBCmdHandler buildSessionDBCmdHandler() {
      return new SessionDBCmdHandler();
   }

   /**
    * Any failure reading the configuration is logged and treated as false. Boolean.valueOf yields
    * true only for "true" in any case, so typos or other values also mean false.
    */
   protected boolean isSkipSessionStateCheckSet() {
      final String METHOD = "isSkipSessionStateCheckSet";
      boolean skipSessionStateCheck = false;

      try {
         PropertyReader csmProps = CSMConfiguration.getUpdatedCSMProperties();
         // Get the property from the CSM configuration which lets us know what
         // CSM will do if we are trying to delete a session which is currently in an
         // active state...
         skipSessionStateCheck = Boolean.valueOf(
               csmProps.getPropertyValue("csm.server.support.allow_active_session_deletion", "false"));
         Log.trace(this, METHOD, "skipSessionStateCheck = " + skipSessionStateCheck);
      }
      catch (Exception e) {
         Log.exception(this, METHOD, e);
      }

      return skipSessionStateCheck;
   }

   protected StateMgr tryToGetStateMgr(String sessionName) {
      final String METHOD = "tryToGetStateMgr";
      StateMgr stateMgr = null;

      try {
         // Up to 59 attempts with a 2-second sleep after each miss, so a session that never yields
         // its state manager blocks the caller for about 118 seconds before null is returned.
         // Callers must handle that null.
         for (int z = 1; z < 60; z++) {
            Log.trace(this, METHOD, "Obtaining lock attempt number " + z);
            stateMgr = StateMgr.getStateMgrWithChecking(sessionName);
            if (stateMgr != null)
               return stateMgr;
            try {
               Thread.sleep(2000);
            }
            catch (InterruptedException ie) {
               // An interrupt does not end the wait; the loop simply goes on to the next attempt.
               Log.trace(this, METHOD, "Sleep interrupted... will just try again");
            }
         }
         return stateMgr;
      }
      catch (SessionNoLongerExistsException e) {
         // A session deleted while we wait becomes a BadArgumentException carrying IWNR1024E,
         // which the command entry points turn into their returned result.
         throw new BadArgumentException(new RMCmdResult("IWNR1024E", new String[] {sessionName}));
      }
   }

   public RMCmdResult createCopyset(String sessionName, CopySet[] copysets) {
      return createCopyset(sessionName, copysets, null);
   }

   /**
    * The permission check comes first, so a caller without addCopySet rights cannot even queue a
    * dual-control request.
    */
   public RMCmdResult createCopyset(String sessionName, CopySet[] copysets, CommandStatusListener commandStatusListener) {
      checkPermission(new SessionPermission(sessionName, "addCopySet"));
      DualControlManager dcMgr = DualControlManager.getDualControlManager();
	  // With dual control on, an outside request is only recorded for approval and no copysets are
	  // created now. Internal callers bypass this.
	  if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
		 return createCopySetsWithDualControl(dcMgr, sessionName, copysets, commandStatusListener);
	  }
	  else {
         RMCmdResult result;
         try {
            result = createCopySetInternal(sessionName, copysets, commandStatusListener);
         } catch (BadArgumentException bae) {
            result = (RMCmdResult) bae.getCmdResult();
         }
         result.setSession(sessionName);
         logMessage(this, "createCopyset", result);
         return result;
 	  }
   }

   /**
    * Runs an approved dual-control request. Permission is checked against the user who made the
    * request, not the approver, and the pending-request status message is cleared before the
    * copysets are added.
    */
   public RMCmdResult createCopyset(CopysetActionDCEvent event) {
	  checkPermission(new CSMPrincipal(event.getRequestingUser()),
	                  new SessionPermission(event.getSession(), "addCopySet"));
	  StateMgr sm = getSessionStateMgr(event.getSession());
	  sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
      RMCmdResult result;
	  try {
         result = createCopySetInternal(event.getSession(),
                                        event.getCopysets(),
                                        event.getCommandStatusListener());
      } catch (BadArgumentException bae) {
         result = (RMCmdResult) bae.getCmdResult();
      }
      result.setSession(event.getSession());
      logMessage(this, "createCopyset", result);
      return result;
	}

  private RMCmdResult createCopySetsWithDualControl(DualControlManager dcMgr, String session, CopySet[] copysets,
                                                    CommandStatusListener commandStatusListener) {
	  final String METHOD = "createCopySetsWithDualControl";
	  Log.entry(this, METHOD);
    CopysetActionDCEvent dcEvent = new CopysetActionDCEvent(session,
                                                            dcMgr.getCurrentUser(),
                                                            CopysetActionDCEvent.CopysetActionType.ADD,
                                                            copysets,
                                                            commandStatusListener);
    DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
	  if (!addResult.isError()) {
	     // The manager returns the stored event, which carries the assigned id, so the local event
	     // is replaced before it is logged and shown in the status message.
	     dcEvent = (CopysetActionDCEvent) addResult.getEvents()[0];
        Log.info(this, METHOD, "Dual Control event " + dcEvent.getId() + " added for user " + dcEvent.getRequestingUser());

		  StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, session);
        if (statusMessage != null) {
           Log.info(this, "setOptions", "Adding status message '" + statusMessage + "' to status messages for session " + session + " ...");
           statusMessage.setSessionName(session);
		     StateMgr sm = getSessionStateMgr(session);
		     sm.addStatusMessage(statusMessage);
		  }
	  }
     // The result is returned for both success and error; on error no status message is added.
     addResult.setSession(session);
     Log.message(this, METHOD, addResult);
	  Log.exit(this, METHOD);
	  return addResult;
	}

   private RMCmdResult createCopySetInternal(String sessionName, CopySet[] copysets,
           CommandStatusListener commandStatusListener) {
       RMCmdResult result;
       try {
           result = _createCopySet(sessionName, copysets, commandStatusListener);
       } catch (BadArgumentException bae) {
           result = (RMCmdResult) bae.getCmdResult();
       }
       result.setSession(sessionName);
       return result;
   }

	protected SessionLocal findSession(String session) {
      return SessionDBCmdHandler.findSession(session);
   }

	protected CmdChecker getCmdChecker(String sessionName) {
      return CmdChecker.retrieveCmdChecker(sessionName);
   }

	protected boolean isHSIB(StateMgr sm) {
      return sm.getCopyRules().getType().equals("HSIB");
   }
	
	protected Collection<AddResults> addCopySets(SessionLocal sessLocal, CopySet[] copySets, Date cmdDate,
	                                             CommandStatusListener commandStatusListener) {
      CopysetCreation copysetCreator = new CopysetCreation(sessLocal, cmdDate, commandStatusListener);
      return copysetCreator.addCopysets(copySets);
   }

   /**
    * This is a live view of the shared map's values, not a copy. It reflects sessions added or
    * removed while the caller iterates.
    */
   public Collection<StateMgr> getSessionStateMgrs() {
	   return sessionMap.values();
	}

   /**
    * @param sys1
    *           the z/OS association option of a session
    * @param zOSAssociationName
    *           the z/OS sysplex or system name to compare with
    * @return true if both name the same sysplex or system, or neither is set
    */
   private boolean isAssociationTheSame(ZOSSysplexOrSystemName sys1, String zOSAssociationName) {
      // An option that is neither sysplex nor system yields a null name, which matches only when
      // zOSAssociationName is also null.
      boolean associationIsTheSame = false;
      String currSMzOSAssocName = null;
      // take the sysplex name or the system name, whichever the option holds
      if (sys1.isSysplex()) {
         currSMzOSAssocName = sys1.getSysplexName();
      }
      else if (sys1.isSystem()) {
         currSMzOSAssocName = sys1.getSystemName();
      }

      if (zOSAssociationName == null && currSMzOSAssocName == null) {// neither association is set
         associationIsTheSame = true;
      }
      else if (zOSAssociationName != null && zOSAssociationName.equals(currSMzOSAssocName)) {//associations are set and same
         associationIsTheSame = true;
      }
      return associationIsTheSame;
   }

   /**
    * Collects GC or MM sequences in any session that share the user-defined CG name of the given
    * sequence, excluding that sequence itself. Any exception, including an unknown input session
    * or sequence, is logged and whatever was collected so far is returned.
    */
   public ArrayList<SequenceInfo> findAllSequenceWithSameUserDefinedCGName(String sessionName, String sequenceName,
                                                                           boolean checkZOSHSHFEnablement) {
      final String METHOD = "findAllSequenceWithSameUserDefinedCGName";
      Log.entry(this, METHOD, "sessionName: " + sessionName + " sequenceName: " + sequenceName +
                              " checkZOSHSHFEnablement: " + checkZOSHSHFEnablement);
      ArrayList<SequenceInfo> seqs = new ArrayList<SequenceInfo>();
      try {
         StateMgr inputStateMgr = getSessionStateMgr(sessionName);
         String userDefinedCGNameToCheck = inputStateMgr.getSequenceInfo(sequenceName).getUserDefinedCGName();
         String zOSAssociationName = null;
         // When the check is off, zOSAssociationName stays null and no association filtering is
         // done below.
         if (checkZOSHSHFEnablement) { // Determine the z/OS association of the incoming session
            // Get the ZOSSysplexOrSystemName from the session level first
            Hashtable<String, Options> options = inputStateMgr.getCopyRules().getOptions();
            Options zOSAssoc = options.get("ZOSSysplexOrSystemName");
            // A session-level option takes precedence. The per-sequence option is stored under the
            // option name followed by the sequence name.
            if (zOSAssoc == null) {//not set at session level, get from specific sequence
               zOSAssoc = inputStateMgr.getCopyRules().getOptions().get("ZOSSysplexOrSystemName" + sequenceName);
            }
            if (zOSAssoc != null && zOSAssoc instanceof ZOSSysplexOrSystemName) {
               ZOSSysplexOrSystemName zOSAssocOption = (ZOSSysplexOrSystemName) zOSAssoc;
               if (zOSAssocOption.isSysplex()) {
                  zOSAssociationName = zOSAssocOption.getSysplexName();
               }
               else if (zOSAssocOption.isSystem()) {
                  zOSAssociationName = zOSAssocOption.getSystemName();
               }
            }

            Log.trace(this, METHOD, "zOSAssociationName to check is " + zOSAssociationName);
         }
         for (StateMgr sm : sessionMap.values()) {
            Hashtable<String, Options> options = sm.getCopyRules().getOptions();
            for (SequenceInfo si : sm.getSequences()) {
               // Sequences whose role pair is running at site 4 are never candidates.
               if (sm.isRolePairRunningAtSite4(si.getSequenceName())) {
                  continue;
               }
               if (!sessionName.equals(si.getSessionName()) || !sequenceName.equals(si.getSequenceName())) {
                  if (checkZOSHSHFEnablement) {
                     // Compare the z/OS association of the current session or sequence
                     // with the association of the incoming session
                     boolean associationIsTheSame = false;
                     boolean associationAtSessLevel = true;
                     Options currSMzOSAssoc = options.get("ZOSSysplexOrSystemName");
                     if (currSMzOSAssoc == null) {//not set at session level, get from specific sequence
                        associationAtSessLevel = false;
                        currSMzOSAssoc = options.get("ZOSSysplexOrSystemName" + si.getSequenceName());
                     }

                     if (currSMzOSAssoc != null && currSMzOSAssoc instanceof ZOSSysplexOrSystemName) {//we have some level of association
                        ZOSSysplexOrSystemName currSMzOSAssocOption = (ZOSSysplexOrSystemName) currSMzOSAssoc;
                        if (isAssociationTheSame(currSMzOSAssocOption, zOSAssociationName)) {
                           associationIsTheSame = true;
                        }
                     }
                     if (!associationIsTheSame) {
                        // A session-level association covers every sequence of this session, so
                        // one mismatch skips the rest of the session. A per-sequence association
                        // only skips this sequence.
                        if (associationAtSessLevel)
                           break;
                        else
                           continue;
                     }
                  }
                  String currSeqUserDefinedCGName = si.getUserDefinedCGName();
                  if (userDefinedCGNameToCheck != null && userDefinedCGNameToCheck.equals(currSeqUserDefinedCGName) && isGCorMMSequence(si)) {
                     CopyRules currSMRules = sm.getCopyRules();
                     Options option = currSMRules.getOptions().get("HYPERSWAP");
                     if (option == null)
                        option = currSMRules.getOptions().get("HYPERSWAP" + si.getSequenceName());
                     if (sm.isZOSHyperSwap(option) || sm.isZOSHardenedFreezeSet(si.getSequenceName())) {
                        if (sm.isPurgingConfig()) { // Don't do anything if session is in the process of purging it's config now
                           Log.trace(this,METHOD, "session "+sm.getSessionName()+" is in the process of purging it's config.  Do not include in the sequences to load");
                        }
                        else if (si.getPairStateCount().length == 1 && "Defined".equals(si.getPairStateCount()[0].getStateName())) { // Don't do anything if sequence is currently defined
                           Log.trace(this, METHOD, "session " + si.getSessionName() + " and sequence " + si.getSequenceName() + " has the same user defined cg name but is currently defined.  Do not include in the sequences to load");
                        }
                        else {
                           Log.trace(this, METHOD, "session "+sm.getSessionName()+" and sequence "+si.getSequenceName()+" has the same user defined cg name and is enabled for HS or HF...adding to the list");
                           seqs.add(si);
                        }
                     }
                  }
               }
            }
         }
      }
      catch (Exception e) {
         Log.exception(this, METHOD, e);
      }
      return seqs;
   }

   private RMCmdResult _createCopySet(String session, CopySet[] copysets,
                                      CommandStatusListener commandStatusListener) {

      Log.keyEntry(this, "createCopyset", "sessionName = " + session, session);
      session = trimArgOrDefaultIfNull(session, null);
      // Null is tested before the empty-string check so equals is never called on null. An empty
      // copyset array gets its own message, IWNR1242E.
      checkArgIs(session != null, "IWNR1154E", new String[] {});
      checkArgIs(!session.equals(""), "IWNR1154E", new String[] {});
      checkArgIs(copysets != null, "IWNR1155E", new String[] {session});
      checkArgIs(copysets.length != 0, "IWNR1242E", new String[] {session});

      SessionLocal sessLocal = null;
      Date cmdDate = new Date();
      String[] resultsInserts = {session};
      RMCmdResult results = new RMCmdResult("IWNR1000I", resultsInserts, cmdDate);
      results.setSession(session);

      Vector<CmdResult> allResults = new Vector<CmdResult>();
      boolean isError = false;
      sessLocal = findSession(session);
      // The session must exist both in the database and as a state manager; either missing gives
      // IWNR1003E.
      if (sessLocal == null) {
         results.setMsgKey("IWNR1003E");
         return results;
      }

      StateMgr sm = getSessionStateMgr(session);
      if (sm == null) {
         results.setMsgKey("IWNR1003E");
         return results;
      }
      Log.trace(this, "createCopyset", "Production Role: " + sm.getProductionRole());

      boolean lockheld = false;

      try {
         // lockheld is set only after lockSession returns, so the finally block never unlocks a
         // lock that was not taken.
         sm.getSessionLock().lockSession();
         lockheld = true;
         sm.addRunningCommand(StateMgr.Command.CREATE_COPYSET);

         CopyRules cr = sm.getCopyRules();
         // The checks run in this order under the session lock: the state allows adds (IWNR1009E),
         // the command checker raises no prompt, and the session is not transitioning (IWNR1008E).
         boolean isAddAllowed = cr.isAddCopysetAllowed(sm.getState());
         if (!isAddAllowed) {
            Log.trace(this, "addCopysets", "Add is not allowed for this session when in the state " + sm.getState());
            results.setMsgKey("IWNR1009E");
            results.setInserts(new String[] {session, sm.getState()});
            return results;
         }

         CmdChecker checker = getCmdChecker(session);
         if (checker != null) {
            CheckCmdResult checkCommandResult = new CheckCmdResult("IWNR1104I", resultsInserts, cmdDate);
            checker.checkCmd(session, "AddCopySets", checkCommandResult);

            CmdPrompt[] prompts = checkCommandResult.getCmdPrompts();
            // Only the first prompt is reported. Its key and inserts replace the check result's
            // own, and that result is returned in place of the normal one.
            if (prompts.length != 0) {
               checkCommandResult.setMsgKey(prompts[0].getMsgKey());
               checkCommandResult.setInserts(prompts[0].getInserts());
               return (RMCmdResult) (CmdResult) checkCommandResult;
            }
         }

         if (sm.isTransitioning()) {
            Log.trace(this, "addCopysets", "Add is not allowed for this session when in the state " + sm.getState() +
                                           " session is transitioning");
            results.setMsgKey("IWNR1008E");
            results.setInserts(new String[] {session});
            return results;
         }

         int numCopysetsProcessed = 0;
         int copysetIndex = 0;
         Collection<AddResults> addResultsCollection = addCopySets(sessLocal, copysets, cmdDate, commandStatusListener);

         for (AddResults addResults : addResultsCollection) {
            CopySet currCopySet = copysets[copysetIndex];
            if ((currCopySet != null) && (currCopySet.getCopySetID() != null) && (!currCopySet.getCopySetID().equals(""))) {
               numCopysetsProcessed++;
               if (addResults != null) {
                  Log.trace(this, "createCopyset", "addResults not null from addCopysets");
                  allResults.addAll(addResults.getAllResults());
                  if (addResults.isError()) {
                     isError = true;
                  }
               }
            }
         }

         // When no copyset was counted as processed, the command reports IWNR1242E, the same
         // message as an empty array.
         if (numCopysetsProcessed == 0) {
            results.setMsgKey("IWNR1242E");
            results.setInserts(new String[] {session});
            return results;
         }

         if (isError) {
            // Failures downgrade the outcome to the warning IWNR1314W, and any single error result
            // escalates it to IWNR1001E.
            results.setMsgKey("IWNR1314W");

            // result type 2 marks an error result
            for (CmdResult result : allResults) {
               if (result.getResultType() == 2) {
                  results.setMsgKey("IWNR1001E");
                  break;
               }
            }
         }

         results.setResults(allResults.toArray(new CmdResult[] {}));

         sm.numCopysetsUpdated();

         // after adding the copysets, check for a failed over session
         if (sm.isMultiTargetRules() && sm.isShadowing() && !sm.isXIVRemoteSessionType()) {
            sm.failedOverCheck();
         }
      } catch (Exception e) {
         Log.exception(this, "createCopyset: unknown error creating copysets", e);
         results.setMsgKey("IWNR1032E");
         results.setInserts(new String[] {session});
         return results;
      } finally {
         if (lockheld)
            sm.getSessionLock().unlockSession();
         sm.removeRunningCommand(StateMgr.Command.CREATE_COPYSET);
      }

      Log.exit("CmdProcessorBean", "createCopyset");
      return results;
   }

   public RMCmdResult destroyCopyset(String sessionName, String[] copysets, boolean force) {
      return destroyCopyset(sessionName, copysets, force, null);
   }

}
