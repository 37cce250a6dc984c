/*
 * Implements one scheduled-task action that checks whether a named role pair of a named session is
 * recoverable, using the session's state manager and the sequence info it keeps for that pair.
 */
package com.ibm.csm.server.session.schedule;

import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.schedule.ScheduledActionOption;
import com.ibm.csm.common.schedule.ValidateRolePairConsistencyActionOption;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

public class ValidateRolePairConsistencyActionRunner implements ScheduledActionRunner {
    private ValidateRolePairConsistencyActionOption option;

    public ValidateRolePairConsistencyActionRunner(ValidateRolePairConsistencyActionOption option) {
        this.option = option;
    }

    @Override
    public ScheduledActionOption getOption() {
        return option;
    }

    /**
     * Returns IWNR2227I when the pair is recoverable, IWNR2228E when its sequence info says it is
     * not, and IWNR2229E when the session or the pair's sequence info is missing; every result
     * carries the task name, step, session and role pair as inserts.
     */
    @Override
    public CmdResult action(ScheduledTask task, int step) {
        final String METHOD = "action";
        Log.entry(this, METHOD);

        String rolePair = option.getRolePair();
        String sessionName = option.getSessionName();

        Log.trace(this, METHOD, "Checking consistency for role pair "  + rolePair + " on session " + sessionName);

        CmdResult result = new CmdResult("IWNR2227I", new String[] {task.getName(), String.valueOf(step), sessionName, rolePair});

        SessionMgr mgr = CSM.getCSM().getSessionManager();

        // A null state manager, like a null sequence info below, leads to the not-found result.
        StateMgr session = mgr.getSessionStateMgr(sessionName);
        if (session != null) {
            SequenceInfo seqInfo = session.getSequenceInfo(rolePair);
            if (seqInfo != null) {
            	if (!seqInfo.isRecoverable()) {
                	return new CmdResult("IWNR2228E", new String[] {task.getName(), String.valueOf(step), sessionName, rolePair});
            	}
                //success
                return result;
            }
        }

        //the session or its role pair was not found
        result = new CmdResult("IWNR2229E", new String[] {task.getName(), String.valueOf(step), sessionName, rolePair});
        Log.exit(this, METHOD, result);

        return result;
    }
}
