/*
 * Answers a pre-check for the three monitor commands on a single-site session. It reads the live
 * session info from the session's StateMgr and picks a confirmation prompt by exact command name.
 * It then fills the caller's CheckCmdResult with that prompt and a predicted session image built
 * by the inherited buildSessionInfoImage. The result is written only at the end, so any failure
 * leaves it as the caller passed it.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;

public class MonitorCmdChecker extends CmdChecker {

	public MonitorCmdChecker() {super();}

	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		RMLog.log.entry(this, "checkCmd", sessionName+"|"+cmd);
		try {
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			SessionInfo sessImage = null;
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();
			SessionSite[] sites = sm.getSessionSites();
			// Sessions with zero or several sites are rejected; the exception is caught below, so
			// the caller gets no prompts or image rather than an error.
			if (sites.length != 1) {
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 1 sites");
			}

			// All three branches build the same one-sequence image with state "Running", and pass
			// the production role as both role arguments; only the prompt message id differs. A
			// command matching none of them yields an empty prompt array and a null session image.
			if (cmd.equals("Start Monitor")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1893W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = { new SequenceInfo("H1-H1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "Monitor", true) };
				sessImage = this.buildSessionInfoImage(realSessInfo, "Running", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			} else if (cmd.equals("Stop Monitor")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1894W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = { new SequenceInfo("H1-H1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "Monitor", true) };
				sessImage = this.buildSessionInfoImage(realSessInfo, "Running", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			} else if (cmd.equals("Reset Monitor")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1895W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = { new SequenceInfo("H1-H1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "Monitor", true) };
				sessImage = this.buildSessionInfoImage(realSessInfo, "Running", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			}

			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			result.setSessionInfo(sessImage);
		} catch (Exception e) {
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}
}
