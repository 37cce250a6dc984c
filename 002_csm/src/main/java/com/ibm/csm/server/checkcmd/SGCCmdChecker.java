/*
 * Pre-checks the backup-related commands of a single-site session. It takes the current session
 * info from the session's StateMgr and picks a confirmation prompt by exact command name. For
 * Recover Backup and Initiate Background Copy it also predicts the resulting session image through
 * the inherited buildSessionInfoImage. Prompts and image are stored in the caller's CheckCmdResult
 * only after a branch completes without error.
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

public class SGCCmdChecker extends CmdChecker {

	public SGCCmdChecker() {super();}

	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		RMLog.log.entry(this, "checkCmd", sessionName+"|"+cmd);
		try {
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			SessionInfo sessImage = null;
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();
			SessionSite[] sites = sm.getSessionSites();
			// Exactly one site is required; any other count throws into the catch below, which
			// logs and returns with the result unchanged.
			if (sites.length != 1) {
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 1 sites");
			}

			// Backup and Expire Backup only add a prompt, so sessImage stays null and the result
			// carries no predicted image.
			if (cmd.equals("Backup")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1881W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
			} else if (cmd.equals("Expire Backup")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1882W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
			} else if (cmd.equals("Terminate")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1810W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				// Terminate explicitly reports no predicted image, the same as an unmatched
				// command.
				sessImage = null;
			} else if (cmd.equals("Recover Backup")) {
				CmdPrompt areYouSure = new CmdPrompt("IWNR1883W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				// Predicts state "Target Available" with the flag argument true, from a single
				// H1-R1 sequence typed "Backup" whose count is the live number of copy sets.
				SequenceInfo[] seqs = { new SequenceInfo("H1-R1", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "Backup", true) };
				sessImage = this.buildSessionInfoImage(realSessInfo, "Target Available", true, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			} else if (cmd.equals("Initiate Background Copy")) {
				// This is the only prompt with two arguments: the session name and the sequence
				// label H1-R1.
				CmdPrompt areYouSure = new CmdPrompt("IWNR1809W", new String[] {sessionName, "H1-R1"}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs = { new SequenceInfo("H1-R1", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[0], "FC", true) };
				sessImage = this.buildSessionInfoImage(realSessInfo, "Defined", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			} else if (cmd.equals("TerminateH1R1")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1884W", new String[] {sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage = null;
			}
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			result.setSessionInfo(sessImage);
		} catch (Exception e) {
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}


}
