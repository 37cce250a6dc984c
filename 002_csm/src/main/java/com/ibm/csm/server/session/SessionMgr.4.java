package com.ibm.csm.server.session;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.events.RunCmdDCEvent;
import com.ibm.csm.common.events.SnapGroupCmdDCEvent;
import com.ibm.csm.common.iface.SessionMgrInterface;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.IOperation;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.policy.status.StatusMessageFactory;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMComponent;
import com.ibm.csm.server.emperor.Emperor;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.driver.ESSBackupDriver;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * The SessionMgr manages the processing of state transitions and user commands for sessions.
 */
public class SessionMgr implements SessionMgrInterface, CSMComponent {
    /**
     * Simple map of the last command time stamp generated, in seconds, used to keep the
     * dates of consecutive commands apart.
     */
    private HashMap<String, Long> lastCommandTime = new HashMap<String, Long>(1);

    /**
     * Runs the specified user command against the specified session.
     * 
     * @param sessionName Name of the session.
     * @param cmd User command to run against the session.
     * @param logMessage Set true to get the message logged in the server log, or false to leave
     * logging up to the caller.
     * @return RMCmdResult which contains information about the status of the command that was
     * executed.
     */
    private RMCmdResult runCommand(String sessionName, String cmd, Options options, boolean logMessage) {
        CSMAccessController.checkPermission(new SessionPermission(sessionName, cmd));
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        // With dual control on, a request from outside the server is only queued as an event and
        // runs later, once it is approved. Internal callers always run straight away. The
        // permission check above comes first, so a user without permission can't queue a request.
        if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
            return runCommandWithDualControl(dcMgr, sessionName, cmd, options, logMessage);
        } else {
            return runCommandInternal(sessionName, cmd, options, logMessage);
        }
    }

    /**
     * Completes the processing of the specified RunCmdDCEvent.
     */
    public RMCmdResult runCommand(RunCmdDCEvent event) {

        // check the requesting user's permission for the command on the session
        checkPermission(new CSMPrincipal(event.getRequestingUser()),
                new SessionPermission(event.getSession(), event.getCommand()));

        // Clean up dual control status message
        StateMgr sm = getSessionStateMgr(event.getSession());
        // The pending-approval status message is removed before running, so the session no longer
        // shows the request as waiting. Permission is checked against the user who made the
        // request, not the user who approved it.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        return runCommandInternal(event.getSession(), event.getCommand(), event.getOptions(), event.isLogMessage());
    }

    /*
     * Adds a dual control event for the specified user command.
     */
    private RMCmdResult runCommandWithDualControl(DualControlManager dcMgr, String sessionName, String cmd,
            Options options, boolean logMessage) {
        String METHOD = "runCommandWithDualControl";
        Log.entry(this, METHOD);

        RunCmdDCEvent dcEvent = new RunCmdDCEvent(sessionName, dcMgr.getCurrentUser(), cmd, options, logMessage);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        if (!addResult.isError()) {
            // The event returned by addRequest replaces the one built locally, so the logged id is
            // the one the manager assigned.
            dcEvent = (RunCmdDCEvent)addResult.getEvents()[0];

            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user "
                    + dcEvent.getRequestingUser());
            // If the factory returns null, the event is still queued but the session gets no
            // status message.
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null) {
                // Add the dual control status message to the status messages list of the session
                Log.trace(this, "runCommand", "Adding status message '" + statusMessage + "' to "
                        + "status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        } else {
            Log.error(this, METHOD, "error adding run command dc event " + dcEvent.toString());
        }

        // The session name is set on the result in both the success and the error case.
        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        return addResult;

    }

    private RMCmdResult runCommandInternal(String sessionName, String cmd, Options options,
            boolean logMessage) {
        String METHOD = "runCommandInternal";
        Log.keyEntry(this, METHOD, "########################### " + sessionName + " " + cmd
                + " #######################", sessionName);

        StateMgr sm = null;

        Date cmdDate;
        // Only the key "lastCmdTime" is ever stored, so containsValue just compares with the
        // previous command's second. Holding the lock while sleeping makes concurrent callers
        // queue, so no two commands get the same second. For example, a command at 5,200 ms takes
        // second 5. A second command at 5,900 ms also maps to second 5, so it waits one second and
        // takes second 6.
        synchronized (lastCommandTime) {
            cmdDate = new Date();
            long timeInSeconds = cmdDate.getTime() / 1000;
            if (lastCommandTime.containsValue(timeInSeconds)) {
                try {
                    Log.trace(this, METHOD, "Command date is used by another command, wait 1 second and generate again");
                    // One second is enough to move past the clashing second, so the date is
                    // regenerated once and not checked again.
                    Thread.sleep(1000);
                } catch(Exception e) {
                    Log.exception(ESSBackupDriver.class.getName(), METHOD, e);
                }
                cmdDate = new Date();
                timeInSeconds = cmdDate.getTime() / 1000;
            }
            lastCommandTime.put("lastCmdTime", timeInSeconds);
        }
        // Trimming happens before the empty checks below, so a name made only of blanks is
        // reported as undefined (IWNR1162E). Null is allowed here and is caught by those same
        // checks.
        if (sessionName != null) {
            sessionName = sessionName.trim();
        }
        if (cmd != null) {
            cmd = cmd.trim();
        }

        // Placeholder result in case of early exit from one of the many guard code
        // blocks
        String[] resultsInserts = new String[] {cmd, sessionName};
        // IWNR1026I is the result returned when no later step changes the message key. An Emperor
        // command that returns 0 also ends with this key.
        RMCmdResult results = new RMCmdResult("IWNR1026I", resultsInserts, cmdDate);
        results.setSession(sessionName);

        // check if the sessionName is defined
        if (sessionName == null || sessionName.equals("")) {
            results.setMsgKey("IWNR1162E");
            results.setInserts(new String[]{});
            if (logMessage) {
                Log.message(this, METHOD, results);
            }
            return results;
        }

        // check if the user command is defined
        if (cmd == null || cmd.equals("")) {
            results.setMsgKey("IWNR1163E");
            results.setInserts(new String[] {sessionName});
            if (logMessage) {
                Log.message(this, METHOD, results);
            }
            return results;
        }

        try {
            sm = this.getSessionStateMgr(sessionName);
            if (sm == null) {
                results.setMsgKey("IWNR1029E");
                if (logMessage) {
                    Log.message(this, METHOD, results);
                }
                return results;
            }

            CopyRules rules = sm.getCopyRules();
            Log.trace(this, METHOD, "Copyrules: " + rules.getName());

            CmdPrompt[] prompts = checkCommand(sessionName, cmd).getCmdPrompts();
            for (int i = 0; i < prompts.length; i++) {
                // A prompt of type 2 stops the command with that prompt's message key. Prompts of
                // other types don't block it.
                if (prompts[i].getPromptType() == 2) {
                    results.setMsgKey(prompts[i].getMsgKey());
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }
            }

            // Check to see if the cmd is defined within the copyrules
            if (!rules.isCmdValid(cmd)) {
                // This starts at 1 so that an exception from Emperor is treated the same as "not
                // an Emperor command". A result of 0 keeps the placeholder key. Any other value is
                // reported with its number as an insert.
                int emperorCmdResult = 1;
                Log.trace(this, METHOD, "The command entered was not defined to the copyrules");
                try {
                    emperorCmdResult = new Emperor().execute(sessionName, cmd);
                } catch (Exception e1) {
                    // handle an exception as if the command was not an emperor command
                    Log.exception(this, "exception, not an emperor command", e1);
                }
                if (emperorCmdResult == 1) {
                    results.setMsgKey("IWNR1174E");
                    results.setInserts(new String[] {cmd, sessionName, rules.getName()});
                } else if (emperorCmdResult != 0) {
                    // if this is an emperor command but there was an emperor error
                    results.setMsgKey("IWNR1175E");
                    results.setInserts(new String[] {cmd, sessionName, String.valueOf(emperorCmdResult)});
                }
                if (logMessage) {
                    Log.message(this, METHOD, results);
                }
                return results;

            } // end !rules.isCmdValid

            // This message is always logged, whatever logMessage says, and it is logged before the
            // session lock is taken.
            RMCmdResult commandIssued = new RMCmdResult("IWNR1028I", new String[]{cmd, sessionName});
            commandIssued.setSession(sessionName);
            Log.message(this, METHOD, commandIssued);

            // lockheld makes sure unlockSession runs only when lockSession returned.
            // removeRunningCommand in the finally block runs either way.
            boolean lockheld = false;
            try {
                // lock to prevent commands to be executed concurrently
                sm.getSessionLock().lockSession();
                lockheld = true;
                sm.addRunningCommand(StateMgr.Command.RUN_COMMAND);

                String state = sm.getState();
                State ruleState = rules.getState(state, sm.getProductionRole());
                // Returning from inside the try still runs the finally block, so the lock is
                // released and the running command is removed on every early exit.
                if (ruleState == null) {
                    // State is not defined in the <state> elements of the copyrules,
                    // so the copyrules were defined wrong.
                    Log.trace(this, METHOD, "If we are here copyrules were defined wrong: state =  " + state
                            + " is not in the copyrules");
                    String[] stateNotFoundInserts = {cmd, sessionName, state};
                    results.setInserts(stateNotFoundInserts);
                    results.setMsgKey("IWNR1030E");
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }

                if (!sm.getAvailableCommands().containsCommand(cmd)) {
                    Log.trace(this, METHOD, "Command entered not available while in state " + state);
                    String[] cmdNotAllowedInserts = {cmd, sessionName, state};
                    results.setInserts(cmdNotAllowedInserts);
                    results.setMsgKey("IWNR1031E");
                    if (logMessage) {
                        Log.message(this, METHOD, results);
                    }
                    return results;
                }

                UserCommand usrCmd = sm.determineUserCommand(ruleState.getUserCommand(cmd));

                // reset last processed event whenever an user command is received on the
                // session prior to calling runOperation
                sm.resetLastProcessedEvent();

                // User command is valid for this state.
                // Lets run the command.
                OperationResult opResults = runOperation(sm, usrCmd, cmdDate, false, options);
                // The operation's results and session names replace the placeholder inserts. If
                // the result is neither an error nor a warning, the IWNR1026I key stays.
                results.setResults(opResults.getResultsAsArray());
                if (opResults.isError()) {
                    results.setMsgKey("IWNR1027E");
                } else if (opResults.isWarning()) {
                    results.setMsgKey("IWNR1045W");
                }
                results.setInserts(new String[] {cmd, opResults.getSessionNamesAsString()});
                Log.trace(this, METHOD, "Size of results after running operation is "
                        + opResults.getResults().size());
            } catch (RMOperationFatalException rmofe) {
                Log.exception(this, "runCommand: operation received fatal error", rmofe);
                results.setMsgKey("IWNR1027E");
                results.setInserts(new String[] {cmd, sessionName});
                // Any partial command results carried by the fatal exception are kept in the
                // result.
                if (rmofe.getCmdResults() != null) {
                    results.setResults((CmdResult[]) rmofe.getCmdResults().toArray(new CmdResult[0]));
                }
            } finally {
                if (lockheld) {
                    sm.getSessionLock().unlockSession();
                }
                sm.removeRunningCommand(StateMgr.Command.RUN_COMMAND);
            }
        } catch (Exception e) {
            // This catches failures from anywhere in the block above, including getting the lock.
            // Execution then goes on to the common exit below instead of returning.
            Log.exception(this, "runCommand: operation received unexpected exception", e);
            results.setMsgKey("IWNR1060E");
            results.setInserts(new String[] {cmd, sessionName});
        }

        // The base date records when processing finished. cmdDate, given to the constructor, stays
        // the command's start time.
        results.setBaseDate(new Date());
        if (logMessage) {
            Log.message(this, METHOD, results);
        }
        Log.keyExit("CmdProcessorBean", METHOD,
                "################################ cmd: "
                        + cmd + " for session " + sessionName + " ############################ ");
        return results;
    }

    /**
     * Runs the snap group command described by the specified context, through dual control
     * when it is enabled.
     */
    public RMCmdResult runSnapGroupCommand(SnapGroupCommandContext context) {
        String METHOD = "runSnapGroupCommand";
        String commandName = context.getCommand();
        String sessionName = context.getSessionName();
        // Permission is checked before the dual control branch, so a request without permission is
        // never queued.
        checkPermission(new SessionPermission(sessionName, commandName));
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if (dcMgr.isDualControlEnabled() && !isInternalCaller()) {
            return runSnapGroupCommandWithDualControl(dcMgr, sessionName, context);
        } else {
            return runSnapGroupCommandInternal(context);
        }
    }

    /** * Processes the snap group command after dual control approval. */
    public RMCmdResult runSnapGroupCommand(SnapGroupCmdDCEvent event) {

        // check the requesting user's permission for the command on the session
        checkPermission(new CSMPrincipal(event.getRequestingUser()),
                new SessionPermission(event.getSession(), event.getContext().getCommand()));

        StateMgr sm = getSessionStateMgr(event.getSession());
        // The pending-approval status message is removed before running. Permission above is
        // checked for the user who made the request.
        sm.removeStatusMessage(sm.getStatusMessage("DualControlEventMessage"));
        return runSnapGroupCommandInternal(event.getContext());
    }

    /*
     * Adds a dual control event for the specified snap group command.
     */
    private RMCmdResult runSnapGroupCommandWithDualControl(DualControlManager dcMgr, String sessionName,
            SnapGroupCommandContext context) {
        String METHOD = "runSnapGroupCommandWithDualControl";
        Log.entry(this, METHOD);

        SnapGroupCmdDCEvent dcEvent = new SnapGroupCmdDCEvent(sessionName, dcMgr.getCurrentUser(), context);
        DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);
        if (!addResult.isError()) {
            // The event returned by addRequest replaces the one built locally, so the logged id is
            // the one the manager assigned.
            dcEvent = (SnapGroupCmdDCEvent)addResult.getEvents()[0];

            Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + "added for user "
                    + dcEvent.getRequestingUser());
            StatusMessage statusMessage = StatusMessageFactory.getDualControlStatusMessge(dcEvent, sessionName);
            if (statusMessage != null) {
                // Add the dual control status message to the status messages list of the session
                Log.trace(this, METHOD, "Adding status message '" + statusMessage + "' to "
                        + "status messages for session " + sessionName + " ...");
                statusMessage.setSessionName(sessionName);
                StateMgr sm = getSessionStateMgr(sessionName);
                sm.addStatusMessage(statusMessage);
            }
        } else {
            Log.trace(this, METHOD, "error adding run command dc event " + dcEvent.toString());
        }

        addResult.setSession(sessionName);
        Log.message(this, METHOD, addResult);
        Log.exit(this, METHOD);
        return addResult;

    }

    /*
     * Runs the snap group command described by the specified context against its session.
     */
    private RMCmdResult runSnapGroupCommandInternal(SnapGroupCommandContext context) {
        final String METHOD = "runSnapGroupCommand";
        String commandName = context.getCommand();
        String sessionName = context.getSessionName();
        Log.keyEntry(this, "runSnapGroupCommand", "###################### snapGroupCommand: " + commandName
                + " #########################", sessionName);
        StateMgr session = null;
        Date cmdDate = new Date();
        String[] resultsInserts = new String[] {commandName, sessionName};
        RMCmdResult results = new RMCmdResult("IWNR1026I", resultsInserts, cmdDate);
        results.setSession(sessionName);
        try {
            session = getSessionStateMgr(sessionName);
            if (session == null) {
                results.setMsgKey("IWNR1029E");
                Log.message(this, "runSnapGroupCommand", results);
                return results;
            }
            CmdPrompt[] prompts = checkSnapGroupCommand(context).getCmdPrompts();
            for (CmdPrompt prompt : prompts) {
                // A prompt of type 2 ends the command with that prompt's message key, the same as
                // in runCommandInternal.
                if (prompt.getPromptType() == 2) {
                    results.setMsgKey(prompt.getMsgKey());
                    Log.message(this, "runSnapGroupCommand", results);
                    return results;
                }
            }
            // The session's result replaces the placeholder object, so the fields set on the
            // placeholder are dropped.
            results = session.runSnapGroupCommand(context);
        } catch (Throwable e) {
            Log.exception(this, "runSnapGroupCommand", e);
            results.setMsgKey("IWNR1060E");
            results.setInserts(new String[] {commandName, sessionName});
        }
        results.setBaseDate(new Date());
        Log.message(this, "runSnapGroupCommand", results);
        Log.keyExit("CmdProcessorBean", "runSnapGroupCommand",
                "################################ snapGroupCommand: "
                        + commandName + " ############################ ");
        return results;
    }

    /**
     * Runs the specified operation (state transition or user command) against the specified session,
     * logging its messages and without options.
     * 
     * @param sessLocal State manager of the session
     * @param operation The operation to perform
     * @param cmdDate Date of the command
     * @return Operation result
     */
    public OperationResult runOperation(StateMgr sessLocal, IOperation operation, Date cmdDate)
            throws RMOperationFatalException {
        // Calls the full overload with no options.
        return runOperation(sessLocal, operation, cmdDate, true, null);
    }

    /**
     * Determines if the local server is the active member of the HA cluster.
     * 
     * @return true if the local server is active.
     */
    protected boolean isLocalServerActive() {
        return CSM.getHaManager().isActive();
    }

    /*
     * Helper method to retrieve a Hashtable of state transitions. The transitions of the
     * UserCommand are used when the rules operation says the user command has them, otherwise
     * the ones from the copyrules operation.
     */
    private Hashtable<String, String> getStateTransitions(IOperation possibleUserCommand, Operation rulesOp) {

        String METHOD = "getStateTransitions";

        // The UserCommand's own transitions are used only when the rules operation allows it and
        // the operation really is a UserCommand. In every other case the copyrules transitions
        // apply.
        if (rulesOp.doesUserCommandHaveTransitions() && possibleUserCommand instanceof UserCommand) {
            Log.trace(this, "getStateTransitions", "Using state transitions from UserCommand");
            UserCommand cmd = (UserCommand)possibleUserCommand;
            return cmd.getStateTransitions();
        } else {
            return rulesOp.getStateTransition();
        }
    }

}
