/*
 * Previews a command on a session that must have exactly three sites. For a given command string
 * it chooses the confirmation prompts and, for some commands, a projected SessionInfo showing the
 * session as it would look once the command starts. checkCmd reads the live session through the
 * named session's StateMgr and formats each site's location names. It then walks one if-else chain
 * keyed on the exact command text, where each branch picks a message ID and its inserts from the
 * current role, mode, state or options. Two inherited helpers may then append prompts, and
 * everything is written into the caller's CheckCmdResult.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Map;

/**
 * checkCmd takes buildLocationString, buildSessionInfoImage and the two prompt-appending helpers
 * called at its end from CmdChecker, since none is defined or imported here.
 */
public class MGMCmdChecker extends CmdChecker
{
    // Production modes for which a suspend under a set freeze policy does not get the critical freeze warning
	protected static final ArrayList<String> modesWithNoFreezeStopWarning=new ArrayList<String>();
	/**
	 * Filled once when the class loads. The suspend branches test the current production role with
	 * mode against this list using exact, case-sensitive equality, so a mode that carries any
	 * extra suffix does not match an entry.
	 */
	static
	{
		modesWithNoFreezeStopWarning.add("H1*B");
		modesWithNoFreezeStopWarning.add("H1*H");
		modesWithNoFreezeStopWarning.add("H2*F");
		// A bare role entry matches only when the role-with-mode string has no mode part at all.
		modesWithNoFreezeStopWarning.add("H2");


	}
	/**
	 * Create an image of sessInfo that takes cmd into account and then return that
	 */
	@Override
	public void checkCmd(String sessionName,String cmd,CheckCmdResult result)
	{
		// Entry and exit tracing bracket the whole method. The exit call sits after the catch, so
		// it is logged whether or not a branch threw.
		RMLog.log.entry(this,"checkCmd",sessionName+"|"+cmd);
		try
		{
			// Every branch appends to this one list. The list is copied into the result only at
			// the end, so prompts gathered before an exception never reach the caller.
			ArrayList<CmdPrompt> prompts=new ArrayList<CmdPrompt>();
			// Stays null for commands that only ask for confirmation and for unmatched commands. A
			// null image is still written into the result.
			SessionInfo sessImage=null;
			// realSessInfo is the live state that every branch inspects to choose its prompt and
			// projected image.
			StateMgr sm=StateMgr.getStateMgr(sessionName);
			RMLog.log.trace(this,"checkCmd","retrieved the statemgr");
			SessionInfo realSessInfo=sm.getSessionInfo();
			RMLog.log.trace(this,"checkCmd","retrieved session info");
			SessionSite[] sites=sm.getSessionSites();
			RMLog.log.trace(this,"checkCmd","gotsession sites");
			// The branches index sites 0, 1 and 2 directly as sites one to three. Any other count
			// becomes an exception, so the outer catch logs it and the result receives neither
			// prompts nor an image.
			if(sites.length!=3)
			{
				RMLog.log.trace(this,"checkCmd","SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 3 sites");
			}

			// Each site's names are formatted once up front, because most prompts insert them,
			// often in a different order per command.
			String site1Names=buildLocationString(sites[0].getLocationNames());
			RMLog.log.trace(this,"checkCmd","built site 1 location names");
			String site2Names=buildLocationString(sites[1].getLocationNames());
			RMLog.log.trace(this,"checkCmd","built site 2 location names");
			String site3Names=buildLocationString(sites[2].getLocationNames());
			RMLog.log.trace(this,"checkCmd","built site 3 location names");

			// Commands are matched with exact String.equals. A command that matches no branch
			// still reaches the trailing helper prompts, with an empty list and a null image.
			if(cmd.equals("Start H1->H2->H3"))
			{
				CmdPrompt areYouSure=null;
				// Starting from production on H2, or from either of the two POST-ENABLE H1 modes,
				// gives the prompt whose final argument is 3. Every other current state gives
				// IWNR1813W with 0. Example: role H1 with mode H1*G-POST-ENABLE takes the first
				// path even though its role is not H2.
				if(realSessInfo.getProductionRole().equals("H2")||realSessInfo.getProductionRoleWithMode().equals("H1*G-POST-ENABLE")||realSessInfo.getProductionRoleWithMode().equals("H1*K-POST-ENABLE"))
				{
					areYouSure=new CmdPrompt("IWNR1821W",new String[]{site1Names,site2Names,site3Names,sessionName},result.getBaseDate(),3);

				}
				else


				{
					areYouSure=new CmdPrompt("IWNR1813W",new String[]{site1Names,site2Names,site3Names,sessionName},result.getBaseDate(),0);

				}

				boolean useImage=true;
				prompts.add(areYouSure);
				// Full images here list six entries in the fixed order H1-H2, H2-H3, H3-J3, H2-J3,
				// H1-H3, H1-J3. Each uses "n/a", three zero counters and the session's copyset
				// count. Other branches change only the flags and, in a few cases, the type code
				// or the pair-state counts. In this projection every entry except H1-H3 has its
				// second flag set, and all final flags are set.
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
													   new SequenceInfo("H2-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
													   new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
													   new SequenceInfo("H2-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
													   new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
													   new SequenceInfo("H1-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				if(useImage)
				{
					// Projects the session as "Preparing" with H1 as both production role and
					// mode. The third argument is false here, as in every start branch.
					sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H1","H1");
				}
			}
			else if(cmd.equals("Start H2->H1"))
			{
				// Two-site start: the inserts are the source site, then the target site, then the
				// session name.
				CmdPrompt areYouSure=new CmdPrompt("IWNR1800W",new String[]{site2Names,site1Names,sessionName},result.getBaseDate(),0);
				prompts.add(areYouSure);
				// H1-H2 gets both leading flags set and its final flag cleared, and H3-J3 also
				// gets both leading flags. The projected mode is H2*Q with production on H2.
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",false),
													   new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false),
													   new SequenceInfo("H3-J3",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
													   new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
													   new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
													   new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H2","H2*Q");

			}
			else if(cmd.equals("Start H1->H2"))
			{
				// Mirrors the H2->H1 start with the site order reversed. The image differs in that
				// H1-H2 keeps its final flag set, and it projects H1 with mode H1*P.
				CmdPrompt areYouSure=new CmdPrompt("IWNR1800W",new String[]{site1Names,site2Names,sessionName},result.getBaseDate(),0);
				prompts.add(areYouSure);
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
													   new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false),
													   new SequenceInfo("H3-J3",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
													   new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
													   new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
													   new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H1","H1*P");

			}
			else if(cmd.equals("Start H1->H3"))
			{
				// The default prompt is replaced if any current sequence has base copy type
				// "HSIB". The loop stops at the first such sequence; with no sequences or no
				// match, IWNR1814W is kept.
				CmdPrompt areYouSure=new CmdPrompt("IWNR1814W",new String[]{site1Names,site2Names,site3Names,sessionName},result.getBaseDate(),0);
				SequenceInfo[] sequences=realSessInfo.getSequences();
				for(int i=0;i<sequences.length;i++)
				{
					if(sequences[i].getBaseCopyType().equals("HSIB"))
					{
						areYouSure=new CmdPrompt("IWNR1842W",new String[]{site1Names,site2Names,site3Names,sessionName},result.getBaseDate(),0);
						break;
					}
				}
				prompts.add(areYouSure);
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
						new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
						new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
						new SequenceInfo("H1-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H1-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				// Production stays on H1 with projected mode H1*B, which is one of the modes
				// exempt from the freeze warning in the suspend branch.
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H1","H1*B");

			}

			else if(cmd.equals("Start H2->H1->H3"))
			{
				CmdPrompt areYouSure=null;
				// Reverse of the H1->H2->H3 start. A session already producing on H1 gets the
				// prompt with final argument 3, and every other role gets IWNR1813W; site 2 names
				// come first in both.
				if(realSessInfo.getProductionRole().equals("H1"))
				{
					areYouSure =new CmdPrompt("IWNR1821W",new String[]{site2Names,site1Names,site3Names,sessionName},result.getBaseDate(),3);

				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1813W",new String[]{site2Names,site1Names,site3Names,sessionName},result.getBaseDate(),0);
				}
				prompts.add(areYouSure);
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",false),
						new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
						new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
						new SequenceInfo("H1-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H1-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				// The image projects production on H2 with mode H2*D, and H1-H2 has its final flag
				// cleared, unlike the forward cascade.
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H2","H2*D");

			}


			else if(cmd.equals("Start H2->H3"))
			{
				CmdPrompt areYouSure=new CmdPrompt("IWNR1800W",new String[]{site2Names,site3Names,sessionName},result.getBaseDate(),0);
				// Same HSIB scan as the H1->H3 start. The prompt it swaps in lists site 2, site 1
				// and site 3 names, while the default lists only sites 2 and 3.
				SequenceInfo[] sequences=realSessInfo.getSequences();
				for(int i=0;i<sequences.length;i++)
				{
					if(sequences[i].getBaseCopyType().equals("HSIB"))
					{
						areYouSure=new CmdPrompt("IWNR1842W",new String[]{site2Names,site1Names,site3Names,sessionName},result.getBaseDate(),0);
						break;
					}
				}
				prompts.add(areYouSure);
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
						new SequenceInfo("H2-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
						new SequenceInfo("H2-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
						new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
						new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				// Projects H2 as both role and mode, with the second flag set on H2-H3, H3-J3 and
				// H2-J3.
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H2","H2");

			}
			else if(cmd.equals("Start H3->H1->H2"))
			{
				// Always uses the prompt with final argument 3, whatever the current role.
				CmdPrompt areYouSure=new CmdPrompt("IWNR1819W",new String[]{site3Names,site1Names,site2Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				// setGCOnlyModeForCmdChecker is chained onto the H1-H2, H2-H3 and H1-H3 entries,
				// and its return value is what goes into the array. This is the only branch here
				// that calls it, and H1-H2 takes type GC instead of MM.
				SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
						new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
						new SequenceInfo("H1-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false).setGCOnlyModeForCmdChecker(true),
						new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
				sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H3","H3");
			}
			else if(cmd.equals("Suspend"))
			{
				CmdPrompt areYouSure=null;

				// The freeze policy read is guarded on its own. A failure reading copy rules, or a
				// cast failure, only logs and leaves fpo null, which leads to the non-freeze
				// prompts instead of aborting the whole check.
				FreezePolicyOption fpo=null;
				try
				{
					// The option is read under the key "FREEZE_POLICY". A missing key gives null,
					// which is treated the same as no freeze policy.
					fpo=(FreezePolicyOption) sm.getCopyRules().getOptions().get("FREEZE_POLICY");
				}
				catch(Exception e)
				{
					RMLog.log.exception(this,"exception",e);

				}

				// The prompt depends first on recoverability, then on production role. The freeze
				// variants (final argument 3) need fpo present, fpo set, and the current mode
				// absent from modesWithNoFreezeStopWarning. Example: role H1, mode H1*P and a set
				// policy give IWNR1838W; the same with mode H1*B gives IWNR1815W.
				if(realSessInfo.isRecoverable())
				{
					if(realSessInfo.getProductionRole().equals("H1"))
					{
						if(fpo!=null&&fpo.isSet()&&(!modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode())))
						{
							areYouSure=new CmdPrompt("IWNR1838W",new String[]{site1Names,sessionName},result.getBaseDate(),3);
						}
						else
						{
							areYouSure=new CmdPrompt("IWNR1815W",new String[]{site1Names,sessionName},result.getBaseDate(),0);
						}
					}
					else if(realSessInfo.getProductionRole().equals("H2"))
					{
						if(fpo!=null&&fpo.isSet()&&(!modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode())))
						{
							areYouSure=new CmdPrompt("IWNR1838W",new String[]{site2Names,sessionName},result.getBaseDate(),3);
						}
						else
						{
							areYouSure=new CmdPrompt("IWNR1815W",new String[]{site2Names,sessionName},result.getBaseDate(),0);
						}
					}
					else
					{
						// Recoverable with production on neither H1 nor H2: site 3 names are
						// inserted and no freeze check is made.
						areYouSure=new CmdPrompt("IWNR1815W",new String[]{site3Names,sessionName},result.getBaseDate(),0);
					}
				}
				else
				{
					// Non-recoverable case: H3 keeps the plain suspend prompt. H1 and every other
					// role use the non-recoverable pair, and the freeze variant inserts the
					// production site's names after the session name.
					if(realSessInfo.getProductionRole().equals("H3"))
					{
						areYouSure=new CmdPrompt("IWNR1815W",new String[]{site3Names,sessionName},result.getBaseDate(),0);
					}
					else if(realSessInfo.getProductionRole().equals("H1"))
					{
						if(fpo!=null&&fpo.isSet()&&(!modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode())))
						{
							areYouSure=new CmdPrompt("IWNR1839W",new String[]{sessionName,site1Names},result.getBaseDate(),3);
						}
						else
						{
							areYouSure=new CmdPrompt("IWNR1816W",new String[]{sessionName},result.getBaseDate(),0);
						}
					}
					else
					{
						// Any role other than H3 or H1 lands here and inserts site 2 names in the
						// freeze variant.
						if(fpo!=null&&fpo.isSet()&&(!modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode())))
						{
							areYouSure=new CmdPrompt("IWNR1839W",new String[]{sessionName,site2Names},result.getBaseDate(),3);
						}
						else
						{
							areYouSure=new CmdPrompt("IWNR1816W",new String[]{sessionName},result.getBaseDate(),0);
						}
					}
				}

				prompts.add(areYouSure);
				// Suspend never projects an image.
				sessImage=null;

			}
			else if(cmd.equals("SuspendH2H3"))
			{
				CmdPrompt areYouSure=null;
				// SuspendH2H3 and SuspendH1H3 share message IWNR1817W and differ only in which
				// site's names lead the inserts.
				areYouSure=new CmdPrompt("IWNR1817W",new String[]{site2Names,site2Names,site3Names,sessionName},result.getBaseDate(),0);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("SuspendH1H3"))
			{
				CmdPrompt areYouSure=null;
				areYouSure=new CmdPrompt("IWNR1817W",new String[]{site1Names,site1Names,site3Names,sessionName},result.getBaseDate(),0);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("Release I/O"))
			{
				CmdPrompt areYouSure=null;
				// Site 1 is named when production is on H1, or on H2 while the state is "Target
				// Available"; every other case names site 2. Example: role H2 in state "Prepared"
				// gives site 2.
				String sitenames=site1Names;
				if(realSessInfo.getProductionRole().equals("H1")||(realSessInfo.getProductionRole().equals("H2")&&realSessInfo.getState().equals("Target Available")))
				{
					sitenames=site1Names;
				}
				else
				{
					sitenames=site2Names;
				}

				// Unlike in the suspend branch, these option reads and casts are not separately
				// guarded. Any exception here goes to the outer catch, and no prompts or image are
				// set.
				Map<String,Options> opts =sm.getCopyRules().getOptions();
				FreezePolicyOption fpo=(FreezePolicyOption) opts.get("FREEZE_POLICY");
				HyperswapOptions hsOpt=(HyperswapOptions) opts.get("HYPERSWAP");
				ZOSHardenedFreezeOption hfOpt=(ZOSHardenedFreezeOption) opts.get("Hardened Freeze");

				boolean isZOS=false;
				// The z/OS connection is looked up only when the freeze policy is set and either
				// HyperSwap or hardened freeze is set. In every other case isZOS stays false and
				// the plain release prompt is used. The lookup is by sysplex for the H1-H2
				// sequence.
				if(fpo!=null&&fpo.isSet()&&((hsOpt!=null&&hsOpt.isSet())||(hfOpt!=null&&hfOpt.isSet())))
				{
					IZOSConnectionMonitor monitor=ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName,sm,"H1-H2");

					isZOS=ZOSUtility.isConnectedTozOS(monitor);
				}


				// Both release prompts take the same inserts; only the message ID depends on a
				// live z/OS connection.
				if(isZOS)
				{

					areYouSure=new CmdPrompt("IWNR1867W",new String[]{sitenames,sessionName},result.getBaseDate(),0);

				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1828W",new String[]{sitenames,sessionName},result.getBaseDate(),0);
				}

				prompts.add(areYouSure);
				sessImage=null;

			}

			else if(cmd.equals("Terminate"))
			{
				CmdPrompt areYouSure=null;
				// A single unconditional prompt that names only the session.
				areYouSure=new CmdPrompt("IWNR1818W",new String[]{sessionName},result.getBaseDate(),0);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("RecoverH3"))
			{
				// The prompt always names site 3, inserts its names twice and carries final
				// argument 3. Recoverability only picks between IWNR1850W and IWNR1851W.
				String recoverSiteNames=site3Names;
				CmdPrompt areYouSure=null;

				if(realSessInfo.isRecoverable())
				{
					areYouSure=new CmdPrompt("IWNR1850W",new String[]{recoverSiteNames,sessionName,recoverSiteNames},result.getBaseDate(),3);
				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1851W",new String[]{recoverSiteNames,sessionName,recoverSiteNames},result.getBaseDate(),3);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs=null;
				// The image depends on state and role. From SuspendedH2H3 only production on H1
				// gets an image, and from SuspendedH1H3 only production on H2. Other roles in
				// those two states leave sessImage null. Any other state projects production
				// moving to H3.
				if(realSessInfo.getState().equals("SuspendedH2H3"))
				{
					if(realSessInfo.getProductionRole().equals("H1"))
					{
						String prodRole="H1";
						seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
											new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false),
											new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
											new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
											new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
										   };
						// The state becomes "Target Available", the current shadowing value is
						// carried over, and the mode becomes H1*P.
						sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,prodRole,"H1*P");
					}
				}
				else if(realSessInfo.getState().equals("SuspendedH1H3"))
				{
					if(realSessInfo.getProductionRole().equals("H2"))
					{
						String prodRole="H2";
						seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",false),
                                new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false),
                                new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
                                new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
                                new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
                                new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
											 };
						// Same shape as the H1 case, except H1-H2's final flag is cleared and the
						// mode is H2*R.
						sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,prodRole,"H2*R");
					}
				}
				else
				{
					// In the general case the previous production site decides the mode: from H2
					// the image uses H3*E, otherwise plain H3. Each pair-state count covers all
					// copysets of its sequence. Example: with 40 copysets, H1-H2 gets one
					// ("Suspended", 40) entry.
					if(realSessInfo.getProductionRole().equals("H2"))
					{
						seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",false),
												new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",false),
												new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
												new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
												new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false),
												new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GM",true)
											   };
						sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H3","H3*E");
					}
					else
					{
						seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",true),
												new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",false),
												new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
												new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GM",true),
												new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
												new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
											   };
						sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H3","H3");
					}

				}

			}
			else if(cmd.equals("RecoverH2"))
			{
				// Two-site recover prompt: recoverability picks IWNR1806W or IWNR1820W, both with
				// final argument 0. RecoverH1 below uses the same pair.
				String recoverSiteNames=site2Names;
				CmdPrompt areYouSure=null;

				if(realSessInfo.isRecoverable())
				{
					areYouSure=new CmdPrompt("IWNR1806W",new String[]{recoverSiteNames,sessionName},result.getBaseDate(),0);
				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1820W",new String[]{recoverSiteNames,sessionName},result.getBaseDate(),0);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs=null;
				RMLog.log.trace(this,"checkCmd","recoverh2: "+realSessInfo.getProductionRoleWithMode());
				// Mode H1*P projects H2*Q and mode H1*R projects H2*R, both with H1-H2's first
				// flag set. Any other mode projects plain H2 with H1-H2 and H2-H3 marked fully
				// "Suspended". Matching is exact, so a mode with a bracketed suffix falls to the
				// last case.
				if(realSessInfo.getProductionRoleWithMode().equals("H1*P"))
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",false),
											new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
											new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
											new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                   };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H2","H2*Q");
				}
				else if(realSessInfo.getProductionRoleWithMode().equals("H1*R"))
	            {
	                seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",false),
	                                        new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
	                                        new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
	                                        new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
	                                        new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
	                                        new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)};
	                sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H2","H2*R");
	            }
				else
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",true),
							new SequenceInfo("H2-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"GC",true),
							new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						   };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H2","H2");

				}

			}
			else if(cmd.equals("RecoverH1"))
			{
				String recoverSiteNames=site1Names;
				CmdPrompt areYouSure=null;

				if(realSessInfo.isRecoverable())
				{
					areYouSure=new CmdPrompt("IWNR1806W",new String[]{recoverSiteNames,sessionName},result.getBaseDate(),0);
				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1820W",new String[]{recoverSiteNames,sessionName},result.getBaseDate(),0);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs=null;
				// Mirror of RecoverH2: H2*Q projects H1*P and H2*R projects H1*R. Any other mode
				// projects plain H1, with H1-H2 fully suspended and H1-H3 "Target Available" for
				// all copysets.
				if(realSessInfo.getProductionRoleWithMode().equals("H2*Q"))
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
											new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
											new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
											new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
											};
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H1","H1*P");
				}
				else if(realSessInfo.getProductionRoleWithMode().equals("H2*R"))
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",true,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
                                			new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
                                			new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
                                			new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
                                			new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
                                			new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
                                			};
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H1","H1*R");
				}
				else
				{

					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",false),
											new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
											new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
											new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",true),
											new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                   };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H1","H1");

				}

			}
			else if(cmd.equals("Recover"))
			{
				// The recovery target follows the current production role: H3 recovers to site 1,
				// while H1 or H2 recover to site 3. A role outside those three keeps site 1 names.
				String recoverSiteNames=site1Names;
				boolean recoverToSite3=false;
				if(realSessInfo.getProductionRole().equals("H3"))
				{
					recoverSiteNames=site1Names;
				}
				else if(realSessInfo.getProductionRole().equals("H2"))
				{
					recoverSiteNames=site3Names;
					recoverToSite3=true;
				}
				else if(realSessInfo.getProductionRole().equals("H1"))
				{
					recoverSiteNames=site3Names;
					recoverToSite3=true;
				}

				CmdPrompt areYouSure=null;

				// Same prompt pair and final argument 3 as RecoverH3, with the chosen target's
				// names inserted twice.
				if(realSessInfo.isRecoverable())
				{
					areYouSure=new CmdPrompt("IWNR1850W",new String[]{recoverSiteNames,sessionName,recoverSiteNames},result.getBaseDate(),3);
				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1851W",new String[]{recoverSiteNames,sessionName,recoverSiteNames},result.getBaseDate(),3);
				}

				prompts.add(areYouSure);

				SequenceInfo[] seqs=null;
				// The image is keyed on production role. H3 projects H1 in "Target Available". H2
				// projects production role H3 with mode H2 in "Preparing". Any other role projects
				// H3 with mode H3*B and H1-H3 "Target Available" for every copyset.
				if(realSessInfo.getProductionRole().equals("H3"))
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Suspended",realSessInfo.getNumCopysets())},"MM",true),
											new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
											new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
											new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
											new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
								           };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H1","H1");
				}
				else if(realSessInfo.getProductionRole().equals("H2"))
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
				            new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
				            new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
				            new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
				            new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
				            new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
		                   };
					sessImage=buildSessionInfoImage(realSessInfo,"Preparing",realSessInfo.isShadowing(),seqs,"H3","H2");
				}
				else
				{
					seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
							new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[]{new PairStateCount("Target Available",realSessInfo.getNumCopysets())},"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						   };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",realSessInfo.isShadowing(),seqs,"H3","H3*B");

				}

			}
			else if(cmd.equals("Enable Copy to Site 1"))
			{
				CmdPrompt areYouSure=null;
				// Enable commands use IWNR1834W and re-enable commands use IWNR1835W, all with
				// final argument 3. Only the named site varies, and none of them projects an
				// image.
				areYouSure=new CmdPrompt("IWNR1834W",new String[]{site1Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("Enable Copy to Site 2"))
			{
				CmdPrompt areYouSure=null;
				areYouSure=new CmdPrompt("IWNR1834W",new String[]{site2Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage=null;

			}

			else if(cmd.equals("Re-enable Copy to Site 1"))
			{
				CmdPrompt areYouSure=null;
				areYouSure=new CmdPrompt("IWNR1835W",new String[]{site1Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("Re-enable Copy to Site 2"))
			{
				CmdPrompt areYouSure=null;
				areYouSure=new CmdPrompt("IWNR1835W",new String[]{site2Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("Re-enable Copy to Site 3"))
			{
				CmdPrompt areYouSure=null;
				areYouSure=new CmdPrompt("IWNR1835W",new String[]{site3Names,sessionName},result.getBaseDate(),3);
				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("Stop"))
			{
				CmdPrompt areYouSure=null;
				// Stop names two sites plus the session. With production on H1, site 1 is named
				// unless H2-H3 participates, in which case site 2 is named. With production on H2,
				// site 2 is named unless H1-H2 participates, in which case site 1 is named. Any
				// other role names site 3 then site 1.
				if(realSessInfo.getProductionRole().equals("H1"))
				{
					if(!realSessInfo.getParticipatingSequences().contains("H2-H3"))
					{
						areYouSure=new CmdPrompt("IWNR1801W",new String[]{site1Names,site3Names,sessionName},result.getBaseDate(),0);
					}
					else
					{
						areYouSure=new CmdPrompt("IWNR1801W",new String[]{site2Names,site3Names,sessionName},result.getBaseDate(),0);
					}
				}
				else if(realSessInfo.getProductionRole().equals("H2"))
				{
					if(!realSessInfo.getParticipatingSequences().contains("H1-H2"))
					{
						areYouSure=new CmdPrompt("IWNR1801W",new String[]{site2Names,site3Names,sessionName},result.getBaseDate(),0);
					}
					else
					{
						areYouSure=new CmdPrompt("IWNR1801W",new String[]{site1Names,site3Names,sessionName},result.getBaseDate(),0);
					}
				}
				else
				{
					areYouSure=new CmdPrompt("IWNR1801W",new String[]{site3Names,site1Names,sessionName},result.getBaseDate(),0);
				}

				prompts.add(areYouSure);
				sessImage=null;

			}
			else if(cmd.equals("HyperSwap"))
			{
				CmdPrompt areYouSure=null;
				// The exact-mode tests for the H1 [hscmdavail] forms must come before the plain H1
				// role test, which would otherwise catch them. Every [hscmdavail] branch projects
				// "Target Available": four name a "[post hyperswap]" mode and the H2*D one names
				// H1*H-POST-ENABLE.
				if(realSessInfo.getProductionRoleWithMode().equals("H1*P[hscmdavail]"))
				{
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site1Names,site2Names,sessionName},result.getBaseDate(),0);

					// This image lists five sequences and no H1-H2 entry, and every entry has both
					// leading flags cleared. The H1*R form below keeps H1-H2 with its final flag
					// cleared.
					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",false,seqs,"H2","H2*Q[post hyperswap]");
				}
				else if(realSessInfo.getProductionRoleWithMode().equals("H1*R[hscmdavail]"))
				{
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site1Names,site2Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",false),
							new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",false,seqs,"H2","H2*R[post hyperswap]");
				}
				else if(realSessInfo.getProductionRole().equals("H1"))
				{
					// A swap away from H1 in any mode not matched above projects "Preparing" with
					// production on H2. The mode argument is the current role string, for example
					// "H1".
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site1Names,site2Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H2-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H2",realSessInfo.getProductionRole());
				}

				else if(realSessInfo.getProductionRoleWithMode().equals("H2*Q[hscmdavail]"))
				{
					// Swaps away from H2 reverse the inserts, so site 2 names come first.
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site2Names,site1Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",false,seqs,"H1","H1*P[post hyperswap]");
				}
				else if(realSessInfo.getProductionRoleWithMode().equals("H2*R[hscmdavail]"))
				{
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site2Names,site1Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H1-H2",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"MM",true),
							new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",false,seqs,"H1","H1*R[post hyperswap]");
				}

				else if(realSessInfo.getProductionRoleWithMode().equals("H2*D[hscmdavail]"))
				{
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site2Names,site1Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Target Available",false,seqs,"H1","H1*H-POST-ENABLE");
				}
				else
				{
					// Any role that is neither H1 nor one of the three H2 [hscmdavail] modes is
					// projected as a swap to H1. The image is "Preparing", with the current role
					// passed as the mode.
					areYouSure=new CmdPrompt("IWNR1823W",new String[]{site2Names,site1Names,sessionName},result.getBaseDate(),0);

					SequenceInfo[] seqs=new SequenceInfo[]{new SequenceInfo("H2-H3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H3-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"FC",true),
							new SequenceInfo("H2-J3",false,false,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true),
							new SequenceInfo("H1-H3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GC",true),
							new SequenceInfo("H1-J3",false,true,"n/a",0,0,0,realSessInfo.getNumCopysets(),new PairStateCount[0],"GM",true)
						                                        };
					sessImage=buildSessionInfoImage(realSessInfo,"Preparing",false,seqs,"H1",realSessInfo.getProductionRole());
				}

				// A single append after the inner chain covers every HyperSwap branch, and each of
				// those branches sets areYouSure.
				prompts.add(areYouSure);
			}
			else if(cmd.equals("RemoveCopySets"))
			{
				CmdPrompt areYouSure=null;
				// Only modes that contain "[hscmdavail]" or "[hscapable]" get a prompt; otherwise
				// nothing is added. contains is a substring test, so the tag may appear anywhere
				// in the mode string. No image is built either way.
				if(realSessInfo.getProductionRoleWithMode().contains("[hscmdavail]")||realSessInfo.getProductionRoleWithMode().contains("[hscapable]"))
				{
					areYouSure=new CmdPrompt("IWNR1849W",new String[]{sessionName},result.getBaseDate(),0);
					prompts.add(areYouSure);
				}
			}
            else if(cmd.equals("Suspend When Drained"))
			{
				// An unconditional prompt that names only the session.
				prompts.add(new CmdPrompt("IWNR1877W",new String[]{sessionName},result.getBaseDate(),0));
				sessImage=null;

			}

            else if(cmd.equals("Free Journal Space"))
            {
                CmdPrompt areYouSure=null;
                // "Target Available" or "Prepared" get IWNR1879W and any other state gets
                // IWNR1880W. Both name site 3 and carry final argument 3.
                if(realSessInfo.getState().equals("Target Available")||realSessInfo.getState().equals("Prepared"))
                {
                    areYouSure=new CmdPrompt("IWNR1879W",new String[]{site3Names,sessionName},result.getBaseDate(),3);
                }
                else
                {
                    areYouSure=new CmdPrompt("IWNR1880W",new String[]{site3Names,sessionName},result.getBaseDate(),3);
                }
                prompts.add(areYouSure);
                sessImage=null;
            }
			// Runs for every command that got this far, matched or not. Both helpers receive the
			// same list and may append after the branch's own prompt.
			addPersistentReservePrompt(sessionName,cmd, result,prompts);
			addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
			// Prompts keep insertion order: the branch prompt first, then any prompts from the two
			// helpers.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			// sessImage may be null; the result then carries no projected session.
			result.setSessionInfo(sessImage);
		}
		catch(Exception e)
		{
			// Any exception from the lookups, casts or the three-site check ends up here. It is
			// logged and the method returns normally, and this call sets neither prompts nor an
			// image on the result.
			RMLog.log.exception(this,"checkCmd",e);
		}
		RMLog.log.exit(this,"checkCmd");
	}
	/**
	 * Returns true only when the description starts with the exact prefix "PRACTICE: ", matching
	 * case and the trailing space. A null sessInfo or null description throws inside the try and
	 * is reported as false. Example: "PRACTICE: site test" gives true, while "practice: x" gives
	 * false.
	 */
	public static boolean isPracticeMode(SessionInfo sessInfo)
	{
	    try
	    {
	    	if ( !sessInfo.getDescription().startsWith("PRACTICE: "))
			return false;
	    	else
	    		return true;
	    }
	    catch ( Exception e)
	    {
	    	// no Description Value
	    	return false;
	    }
	}

}
