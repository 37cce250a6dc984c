/*
 * Checks a snapshot session's commands before they run and fills the CheckCmdResult with prompts
 * and the session information from the session's StateMgr. checkCmd covers a command on the whole
 * session. checkSnapGroupCmd walks the named snapshot groups and asks offers whether each group
 * lists the command.
 */
package com.ibm.csm.server.checkcmd;

import java.util.ArrayList;

import com.ibm.csm.common.command.SnapGroupCommand;
import com.ibm.csm.common.command.SnapGroupCommandContext;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSnapGroupsInfo;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

/**
 * The checks of the commands of a snapshot session. A session command changes no volumes, so it
 * runs unprompted; a snapshot group command stops (a prompt of type 2) when one of the named
 * groups does not exist or does not offer the command.
 */
public class SnapshotCmdChecker extends CmdChecker {

    public SnapshotCmdChecker() {
        super();
    }

    @Override
    public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
        RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd);
        StateMgr sm = StateMgr.getStateMgr(sessionName);
        // With no state manager for the name, the result is left as it came: no prompt array and
        // no session information are set.
        if (sm != null) {
            result.setCmdPrompts(new CmdPrompt[0]);
            result.setSessionInfo(sm.getSessionInfo());
        }
        RMLog.log.exit(this, "checkCmd");
    }

    public void checkSnapGroupCmd(SnapGroupCommandContext context, CheckCmdResult result) {
        RMLog.log.entry(this, "checkSnapGroupCmd", context.getSessionName() + "|" + context.getCommand());
        ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
        StateMgr sm = StateMgr.getStateMgr(context.getSessionName());
        SessionInfo info = sm == null ? null : sm.getSessionInfo();
        // A null list of group names counts as empty, so no prompt is added and the result gets an
        // empty prompt array.
        String[] names = context.getSnapGroupNames() == null ? new String[0] : context.getSnapGroupNames();
        for (String name : names) {
            // For example, with groups A and B named and B lacking the command, A passes, B adds
            // the prompt, and the loop ends.
            if (!offers(info, name, context.getCommand())) {
                // The inserts are the command, the session name and the copy rules name, or N_A
                // without a state manager; no group name is included.
                prompts.add(new CmdPrompt("IWNR1318E", new String[] { context.getCommand(), context.getSessionName(),
                        sm == null ? CmdChecker.N_A : sm.getCopyRules().getName() }, result.getBaseDate(), 2));
                // Stopping at the first failing group keeps the result to at most one prompt.
                break;
            }
        }
        result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
        result.setSessionInfo(info);
        RMLog.log.exit(this, "checkSnapGroupCmd");
    }

    private static boolean offers(SessionInfo info, String groupName, String command) {
        // A null or other kind of session information counts as offering nothing, so any named
        // group fails the check.
        if (!(info instanceof SessionSnapGroupsInfo)) {
            return false;
        }
        for (XIVSnapGroup group : ((SessionSnapGroupsInfo) info).getSnapGroups()) {
            if (group.getName().equals(groupName)) {
                for (SnapGroupCommand offered : group.getAvailableCommands()) {
                    if (offered.getName().equals(command)) {
                        return true;
                    }
                }
                // Only the first group whose name matches is examined; a later group with the same
                // name is never reached.
                return false;
            }
        }
        return false;
    }
}
