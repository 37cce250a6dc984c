/*
 * Checks a command against a session that must have exactly one site, and records on the result
 * the confirmation prompts and a projected image of the session. It fetches the session's state
 * manager, live SessionInfo and sites, then branches on the exact command name. Most commands
 * project a "Defined" session holding one H1-T1 sequence, Restore projects "Restored", and
 * Terminate projects none. Any exception is logged and leaves the result untouched.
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

/**
 * Needs a public no-argument constructor, the implicit one here, because retrieveCmdChecker
 * creates checkers reflectively through such a constructor.
 */
public class FCCmdChecker extends CmdChecker{

	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		RMLog.log.entry(this, "checkCmd", sessionName+"|"+cmd);
		
		try{		
			//Prompts
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			
			//SessionInfo to be addd to Results
			SessionInfo sessImage = null;
						
			StateMgr sm = StateMgr.getStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();
			SessionSite[] sites = sm.getSessionSites();
			
			// Any site count other than one throws. The throw is caught below, so the result then
			// gets neither prompts nor an image.
			if(sites.length != 1){
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				//BAD!!! FC sessions should have 1 site!
				throw new Exception("Session should have had 1 sites");
			}
			
				// Commands match only by exact, case-sensitive equality. An unrecognised name
				// leaves prompts empty and sessImage null, and both are still stored on the
				// result. A null cmd throws here and is only logged.
				if(cmd.equals("Start")){							
					CmdPrompt areYouSure = null;
					// Starting while already "Target Available" and shadowing gets its own
					// warning. Every other Start gets the general one.
					if(realSessInfo.getState().equals("Target Available") && realSessInfo.isShadowing()){
						areYouSure = new CmdPrompt("IWNR1812W",new String[] {sessionName},result.getBaseDate(), 0);
					}else{
						areYouSure = new CmdPrompt("IWNR1808W",new String[] {sessionName},result.getBaseDate(), 0);
					}
					prompts.add(areYouSure);
					
					//CREATE SESSION IMAGE SEQUENCES DATA
					SequenceInfo[] seqs = {
							new SequenceInfo("H1-T1", false, true, N_A, 0,
									0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true) 
					};
		
					
				// The projected image reuses the real copyset count and production role, but shows
				// no pair states and reports the session as not shadowing.
				sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			}else if(cmd.equals("Flash")){

					CmdPrompt areYouSure = new CmdPrompt("IWNR1807W",new String[] {sessionName},result.getBaseDate(), 0);
					prompts.add(areYouSure);
					
					//CREATE SESSION IMAGE SEQUENCES DATA
					SequenceInfo[] seqs = {
							new SequenceInfo("H1-T1", false, true, N_A, 0,
									0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true) 
					};
					
					sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
				}else if(cmd.equals("Initiate Background Copy")){	
					
					CmdPrompt areYouSure = new CmdPrompt("IWNR1809W",new String[] {sessionName, "H1-T1"},result.getBaseDate(), 0);
					prompts.add(areYouSure);

					SequenceInfo[] seqs = {
							new SequenceInfo("H1-T1", false, true, N_A, 0,
									0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true) 
					};
					
					sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
				}else if(cmd.equals("Discover")){
					
					CmdPrompt areYouSure = new CmdPrompt("IWNR1890W",new String[] {"H1-T1",sessionName},result.getBaseDate(), 0);
					prompts.add(areYouSure);
					//CREATE SESSION IMAGE SEQUENCES DATA
					SequenceInfo[] seqs = {
							new SequenceInfo("H1-T1", false, true, N_A, 0,
									0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", true) 
					};
					
					
					sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
				}else if(cmd.equals("Terminate")){
					// Terminate chooses its warning by whether the session is shadowing now. It
					// sets no image, so the result's SessionInfo becomes null.
					CmdPrompt areYouSure = null;
					if(realSessInfo.isShadowing()){
						areYouSure = new CmdPrompt("IWNR1811W",new String[] {sessionName},result.getBaseDate(), 0);		

					}else{
						areYouSure = new CmdPrompt("IWNR1810W",new String[] {sessionName},result.getBaseDate(), 0);					
					}
					prompts.add(areYouSure);
					
					//CREATE SESSION IMAGE SEQUENCES DATA
					sessImage = null;
		
				}else if(cmd.equals("Restore")){
					//There will be an "Are You Sure?" prompt
					CmdPrompt areYouSure = new CmdPrompt("IWNR1878W",new String[] {sessionName},result.getBaseDate(), 0);
					
					prompts.add(areYouSure);
					
					//CREATE SESSION IMAGE SEQUENCES DATA
					SequenceInfo[] seqs = {
							new SequenceInfo("H1-T1", false, true, N_A, 0,
									0, 0, realSessInfo.getNumCopysets(),
									new PairStateCount[0], "FC", false) 
					};
					
					
					// Unlike the other branches, Restore builds its H1-T1 sequence with false as
					// the final flag and projects the "Restored" state.
					sessImage = buildSessionInfoImage(realSessInfo, "Restored", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
				}			
			// These two setters run only after a branch finishes without error, so the prompts and
			// the image are always stored together.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			result.setSessionInfo(sessImage);			
		}catch(Exception e){
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}

}
