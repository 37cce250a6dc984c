/*
 * Builds, for a session with exactly two sites, the confirmation prompts a user sees before a
 * replication command runs and, where the outcome can be modelled, a projected image of the
 * session after the command. checkCmd reads everything from the session's state manager: the live
 * SessionInfo, the two sites, the hardware types, the production role and the copy rules. It then
 * branches on the exact command string, adding prompts and sometimes building the projected
 * SessionInfo through the inherited buildSessionInfoImage. Shared CmdChecker helpers then append
 * their own prompts, and the prompt array and image are written into the caller's CheckCmdResult.
 * Any exception is logged and swallowed, so that call sets neither prompts nor image.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Map;

/**
 * Command checker for sessions with two sites and a single H1-H2 sequence. All of the logic is in
 * checkCmd, and isSVC is a protected hook used only by the Recover branch.
 */
public class MMCmdChecker extends CmdChecker
{
	/**
	 *  Replicate command checking for MM sessions
	 */
	@Override
	public void checkCmd(String sessionname, String cmd, CheckCmdResult result)
	{
		// Paired with the exit log at the end of the method, which still runs after a failure
		// because the catch below swallows every exception.
		RMLog.log.entry(this, "checkCmd", sessionname + "|" + cmd);
		try
		{
			// The prompts reach the result in the order they are added here, because toArray keeps
			// the list order. Branch prompts therefore always come before any prompts added by the
			// shared helpers.
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			// Left null for commands whose outcome is not modelled and for any unknown command, so
			// setSessionInfo then receives null.
			SessionInfo sessImage = null;
			// The branches read the production role from both sm and realSessInfo. Which of the
			// two a test uses decides the result, so keep each one as it is when editing.
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionname);
			SessionInfo realSessInfo = sm.getSessionInfo();

			SessionSite[] sites = sm.getSessionSites();
			// Every branch treats sites[0] as Site 1 and sites[1] as Site 2. Any other count
			// aborts here, before a prompt is built, and the result is left without prompts or
			// image.
			if (sites.length != 2)
			{
				RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 2 sites");
			}
			// These strings are the site arguments of the prompts. Their order in each argument
			// array follows the direction of the command; for example, Start H2->H1 passes
			// site2Names first.
			String site1Names = buildLocationString(sites[0].getLocationNames());
			String site2Names = buildLocationString(sites[1].getLocationNames());

			//////////////////////////////////////////////////////////////////////////////////////////
			if (cmd.equals("Start"))
			{
				// The scan stops at the first entry that matches one of the three names, ignoring
				// case. For example, {"SVC","ds8000"} sets ess to true at index 1, and the flag
				// picks the prompt id below.
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";

				CmdPrompt areYouSure = new CmdPrompt(msg, new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);
				prompts.add(areYouSure);

				SequenceInfo[] seqs = new SequenceInfo[1];
				// A single projected H1-H2 sequence whose copyset count is the live one and whose
				// pair-state counts are empty. The final boolean is true in the H1->H2-style
				// starts and false in the H2->H1 ones.
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true);

				// Plain Start keeps the current production role as the projected role, with state
				// Preparing and shadowing false.
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			}
			
			else if (cmd.equals("StartGC"))
			{
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";
				CmdPrompt areYouSure = null;
				// The alternate prompt is used only when the hardware matched, sm reports the role
				// exactly "H1", and the live state is Preparing or Prepared. For example, role
				// "H1*GC" with state Prepared falls to the else branch.
				if ((ess && sm.getProductionRole().equals("H1") && realSessInfo.getState().equals("Preparing"))
				||	  ess && sm.getProductionRole().equals("H1") && realSessInfo.getState().equals("Prepared"))
				{
					areYouSure = new CmdPrompt("IWNR1845W", new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt(msg, new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);

				SequenceInfo[] seqs = new SequenceInfo[1];
				// Same projected sequence as Start, but with type "GC" and marked by
				// setGCOnlyModeForCmdChecker. The value returned by that chained call is what gets
				// stored in the array.
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true).setGCOnlyModeForCmdChecker(true);
				
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, realSessInfo.getProductionRole(), realSessInfo.getProductionRole());
			}

			
			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Start H1->H2"))
			{
				CmdPrompt areYouSure = null;

				boolean useImage = true;
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";
				areYouSure = new CmdPrompt(msg, new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);

				prompts.add(areYouSure);

				SequenceInfo[] seqs = new SequenceInfo[1];
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true);
				if (useImage)
				{
					// Forces the projected production role to "H1" whatever the current role is.
					// The last argument still passes the current role.
					sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, "H1", realSessInfo.getProductionRole());
					RMLog.log.trace(this, "checkCmd", "self built sessinfo:" + sessImage.toString());
				}
			}
			
			else if (cmd.equals("StartGC H1->H2"))
			{
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";
				
				CmdPrompt areYouSure = null;
				if ((ess && sm.getProductionRole().equals("H1") && realSessInfo.getState().equals("Preparing"))
				||	  ess && sm.getProductionRole().equals("H1") && realSessInfo.getState().equals("Prepared"))
				{
					areYouSure = new CmdPrompt("IWNR1845W", new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt(msg, new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = new SequenceInfo[1];
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true).setGCOnlyModeForCmdChecker(true);

				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs, "H1", realSessInfo.getProductionRole());
				RMLog.log.trace(this, "checkCmd", "self built sessinfo:" + sessImage.toString());
			}

			
			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Start H2->H1"))
			{
				CmdPrompt areYouSure = null;

				boolean useImage = true;
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";
				// The direction is reversed, so site2Names comes before site1Names in the prompt
				// arguments.
				areYouSure = new CmdPrompt(msg, new String[]{site2Names, site1Names, sessionname}, result.getBaseDate(), 0);

				prompts.add(areYouSure);

				SequenceInfo[] seqs = new SequenceInfo[1];
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false);
				if (useImage)
				{
					// Unlike the H1->H2 starts, shadowing is copied from the live session instead
					// of being forced to false.
					sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(), seqs, "H2", realSessInfo.getProductionRole());
				}
			}
			
			else if (cmd.equals("StartGC H2->H1"))
			{
				String[] hw = sm.getHwTypes();
				boolean ess = false;
				for (int i = 0; i < hw.length; i++)
				{
					if (hw[i].equalsIgnoreCase("ESS") || hw[i].equalsIgnoreCase("DS6000") || hw[i].equalsIgnoreCase("DS8000"))
					{
						ess = true;
						break;
					}
				}
				String msg = ess ? "IWNR1800W" : "IWNR1840W";
				CmdPrompt areYouSure = null;
				// Mirrors the StartGC test, but here the alternate prompt needs sm's role to be
				// "H2".
				if ((ess && sm.getProductionRole().equals("H2") && realSessInfo.getState().equals("Preparing"))
				||	  ess && sm.getProductionRole().equals("H2") && realSessInfo.getState().equals("Prepared"))
				{
					areYouSure = new CmdPrompt("IWNR1845W", new String[]{site2Names, site1Names, sessionname}, result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt(msg, new String[]{site2Names, site1Names, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);

				SequenceInfo[] seqs = new SequenceInfo[1];
				seqs[0] = new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false).setGCOnlyModeForCmdChecker(true);

				sessImage = buildSessionInfoImage(realSessInfo, "Preparing", realSessInfo.isShadowing(), seqs, "H2", realSessInfo.getProductionRole());
			}
			
			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Stop"))
			{
				CmdPrompt areYouSure = null;
				// A live role of "H1" puts Site 1 first. Any other role, including a GC-suffixed
				// one, puts Site 2 first.
				if (realSessInfo.getProductionRole().equals("H1")) areYouSure = new CmdPrompt("IWNR1801W", new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);
				else areYouSure = new CmdPrompt("IWNR1801W", new String[]{site2Names, site1Names, sessionname}, result.getBaseDate(), 0);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Stop When Drained"))
			{
				CmdPrompt areYouSure = null;
				// Only the non-production site is named. With role "H1" that is site2Names, and
				// with any other role it is site1Names.
				if (realSessInfo.getProductionRole().equals("H1")) areYouSure = new CmdPrompt("IWNR1891W", new String[]{site2Names, sessionname}, result.getBaseDate(), 0);
				else areYouSure = new CmdPrompt("IWNR1891W", new String[]{site1Names, sessionname}, result.getBaseDate(), 0);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Suspend"))
			{
				CmdPrompt areYouSure = null;
				FreezePolicyOption fpo = null;
				try
				{
					// The freeze policy is read defensively. A failure is logged and leaves fpo
					// null, which the checks below treat the same as an unset policy.
					fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY");
				}
				catch (Exception e)
				{
					RMLog.log.exception(this, "exception", e);
				}
				// The GC roles are tested first, on sm's role, so "H1*GC" and "H2*GC" never reach
				// the recoverable and freeze-policy choices.
				if (sm.getProductionRole().equals("H1*GC"))
				{
					areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionname, site1Names, site2Names}, result.getBaseDate(), 3);
				}
				else if (sm.getProductionRole().equals("H2*GC"))
				{
					areYouSure = new CmdPrompt("IWNR1846W", new String[]{sessionname, site2Names, site1Names}, result.getBaseDate(), 3);
				}
				else if (realSessInfo.getProductionRole().equals("H1"))
				{
					if (realSessInfo.isRecoverable())
					{
						if (fpo != null && fpo.isSet())
						{
							areYouSure = new CmdPrompt("IWNR1837W", new String[]{site2Names, sessionname, site1Names}, result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1803W", new String[]{site2Names, sessionname}, result.getBaseDate(), 0);
						}
					}
					else
					{
						if (fpo != null && fpo.isSet())
						{
							areYouSure = new CmdPrompt("IWNR1836W", new String[]{site2Names, sessionname, site1Names}, result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1802W", new String[]{site2Names, sessionname}, result.getBaseDate(), 0);
						}
					}
				}
				else
				{
					if (realSessInfo.isRecoverable())
					{
						if (fpo != null && fpo.isSet())
						{
							areYouSure = new CmdPrompt("IWNR1837W", new String[]{site1Names, sessionname, site2Names}, result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1803W", new String[]{site1Names, sessionname}, result.getBaseDate(), 0);
						}
					}
					else
					{
						if (fpo != null && fpo.isSet())
						{
							areYouSure = new CmdPrompt("IWNR1836W", new String[]{site1Names, sessionname, site2Names}, result.getBaseDate(), 3);
						}
						else
						{
							areYouSure = new CmdPrompt("IWNR1802W", new String[]{site1Names, sessionname}, result.getBaseDate(), 0);
						}
					}
				}
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Release I/O"))
			{
				CmdPrompt areYouSure = null;
				// Site 1 is named when the role is "H1", or when the role is "H2" and the state is
				// Target Available; otherwise Site 2 is named. For example, role "H2" in state
				// Prepared gives site2Names.
				String sitenames = site1Names;
				if (realSessInfo.getProductionRole().equals("H1") || (realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available")))
				{
					sitenames = site1Names;
				}
				else
				{
					sitenames = site2Names;
				}

				// Unlike Suspend, these options are read without a local try, so a failure here
				// goes to the outer catch and no result is set.
				Map<String, Options> opts = sm.getCopyRules().getOptions();
				FreezePolicyOption fpo = (FreezePolicyOption)opts.get("FREEZE_POLICY");
				HyperswapOptions hsOpt = (HyperswapOptions)opts.get("HYPERSWAP");
				ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption)opts.get("Hardened Freeze");
				boolean isZOS = false;
				// The z/OS connection lookup for sequence H1-H2 is attempted only when the freeze
				// policy is set and either the HyperSwap or the Hardened Freeze option is set. In
				// every other case isZOS stays false and the other prompt id is used.
				if (fpo != null && fpo.isSet() && ((hsOpt != null && hsOpt.isSet()) || (hfOpt != null && hfOpt.isSet())))
				{
					IZOSConnectionMonitor zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionname, sm, "H1-H2");
					isZOS =ZOSUtility.isConnectedTozOS(zConn);
				}

				if (isZOS)
				{
					areYouSure = new CmdPrompt("IWNR1867W", new String[]{sitenames, sessionname}, result.getBaseDate(), 0);
				}
				else
				{
					areYouSure = new CmdPrompt("IWNR1828W", new String[]{sitenames, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Terminate"))
			{
				//message id depends on recoverable status
				CmdPrompt areYouSure = null;
				// The short prompt with only the session name is used only when the session is
				// recoverable and in state Suspended or Target Available. Every other case names
				// the non-production site.
				if (realSessInfo.isRecoverable() && (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available"))) areYouSure = new CmdPrompt("IWNR1804W", new String[]{sessionname}, result.getBaseDate(), 0);
				else
				{
					String terminateSiteNames = null;
					if (realSessInfo.getProductionRole().equals("H1")) terminateSiteNames = site2Names;
					else terminateSiteNames = site1Names;
					areYouSure = new CmdPrompt("IWNR1805W", new String[]{terminateSiteNames, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);

				sessImage = null; //don't know what the session image would look like, so clear it
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Recover"))
			{
				String recoverSiteNames = null;
				// The recover prompts name the non-production site: Site 2 when the live role is
				// "H1", otherwise Site 1.
				if (realSessInfo.getProductionRole().equals("H1")) recoverSiteNames = site2Names;
				else recoverSiteNames = site1Names;

				CmdPrompt areYouSure = null;
				// A non-recoverable session gets one of two prompt ids, picked by whether any
				// hardware type passes isSVC. The recoverable case uses a third id.
				if (!realSessInfo.isRecoverable())
				{
					String[] hw = sm.getHwTypes();
					RMLog.log.entry(this, "checkCmd", "hw len=" + hw.length);
					boolean svc = false;
					for (int i = 0; i < hw.length; i++)
					{
						RMLog.log.entry(this, "checkCmd", hw[i]);
						if (isSVC(hw[i]))
						{
							RMLog.log.entry(this, "checkCmd", "SVC is true");
							svc = true;
							break;
						}
					}
					String msg = svc ? "IWNR1833W" : "IWNR1820W";

					areYouSure = new CmdPrompt(msg, new String[]{recoverSiteNames, sessionname}, result.getBaseDate(), 3);
				}
				else
				{
					areYouSure = new CmdPrompt("IWNR1806W", new String[]{recoverSiteNames, sessionname}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);

				//create session image
				//change state to Target Available and set the production role expected after the recover
				SequenceInfo seqH1H2 = null;

				String prodRole = null;
				// The projection depends on whether the copy rule name contains "Basic", matched
				// case-sensitively. Without it the role moves to the other site and keeps any GC
				// suffix: H1 becomes H2, H1*GC becomes H2*GC, H2 becomes H1, and any other role
				// becomes H1*GC.
				if (!realSessInfo.getCopyRules().getName().contains("Basic"))
				{
					if (sm.getProductionRole().equals("H1"))
					{
						prodRole = "H2";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", false);
					}
					else if (sm.getProductionRole().equals("H1*GC"))
					{
						prodRole = "H2*GC";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false);
					}
					else if (sm.getProductionRole().equals("H2"))
					{
						prodRole = "H1";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);
					}
					else
					{
						prodRole = "H1*GC";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true);
					}
				}
				else
				{
					// For "Basic" rules the projected role is "H1" when the current role is "H1"
					// and "H1*GC" otherwise. Each sequence carries one Target Available count
					// covering all copysets.
					if (sm.getProductionRole().equals("H1")) {
						prodRole = "H1";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "MM", true);

					}
					else
					{
						prodRole = "H1*GC";
						seqH1H2 = new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true);
                    }
				}
				// seqH1H2 is assigned on every path above, so this array never holds null.
				SequenceInfo[] seqs = new SequenceInfo[]{seqH1H2};
				
				// The projected state is Target Available, shadowing is copied, and the projected
				// role is the one chosen above.
				sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs, prodRole, realSessInfo.getProductionRole());
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("AddCopySets"))
			{
				// A prompt is added only when the live role is not "H1" and the session holds SVC
				// copysets. No image is built in either case.
				if (!realSessInfo.getProductionRole().equals("H1"))
				{
					if (realSessInfo.containsSVCCopySets())
					{
						CmdPrompt areYouSure = new CmdPrompt("IWNR1832E", new String[]{sessionname}, result.getBaseDate(), 2);
						prompts.add(areYouSure);
					}
				}
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Enable Copy to Site 1"))
			{
				CmdPrompt areYouSure = null;
				// The Enable and Re-enable branches each name only the target site in the order
				// site, session, and none of them builds an image.
				areYouSure = new CmdPrompt("IWNR1834W", new String[]{site1Names, sessionname}, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Enable Copy to Site 2"))
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1834W", new String[]{site2Names, sessionname}, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Re-enable Copy to Site 1"))
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1835W", new String[]{site1Names, sessionname}, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("Re-enable Copy to Site 2"))
			{
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1835W", new String[]{site2Names, sessionname}, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null; //no rule to determine what result will be
			}

			/////////////////////////////////////////////////////////////////////////////////////////
			else if (cmd.equals("HyperSwap"))
			{
				CmdPrompt areYouSure = null;
				// With role "H1", the projection moves production to "H2" with an HSIB sequence in
				// state Target Available. Unlike the start branches, its pair-state count is 1,
				// not the copyset total.
				if (realSessInfo.getProductionRole().equals("H1"))
				{
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site1Names, site2Names, sessionname}, result.getBaseDate(), 0);

					String state = "Target Available";
					SequenceInfo[] seqs = new SequenceInfo[]{new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", 1)}, "HSIB", false)};
					// With copy rules whose short name is "MMXIV", the projection is replaced by a
					// Prepared MM sequence with both flags true and IOS load state
					// HS_Cmd_Available, and the session state becomes Prepared.
					if (sm.getCopyRules().getShortName().equals("MMXIV"))
					{
						seqs = new SequenceInfo[] { new SequenceInfo("H1-H2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
							new PairStateCount[]{new PairStateCount("Prepared", 1)}, "MM", false).setIOSLoadStateForCmdChecker(SequenceInfo.IOSLoadState.HS_Cmd_Available)};
						state = "Prepared";
					}
					sessImage = buildSessionInfoImage(realSessInfo, state, false, seqs, "H2", realSessInfo.getProductionRole());
				}

				else
				{
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names, site1Names, sessionname}, result.getBaseDate(), 0);
					String state = "Target Available";
					SequenceInfo[] seqs = new SequenceInfo[]{new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", 1)}, "HSIB", true)};
					if (sm.getCopyRules().getShortName().equals("MMXIV"))
					{
						seqs = new SequenceInfo[] { new SequenceInfo("H1-H2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
							new PairStateCount[]{new PairStateCount("Prepared", 1)}, "MM", true).setIOSLoadStateForCmdChecker(SequenceInfo.IOSLoadState.HS_Cmd_Available)};
						state = "Prepared";
					}
					// This is the mirror of the H1 case: production is projected back to "H1" and
					// the final sequence boolean is true.
					sessImage = buildSessionInfoImage(realSessInfo, state, false, seqs, "H1", realSessInfo.getProductionRole());
				}
				// The prompt is added only after the image is built, but the order makes no
				// difference because the image is held separately.
				prompts.add(areYouSure);
			}

			//////////////////////////////////////////////////////////////////////////////////////////
			CmdChecker.addPersistentReservePrompt(sessionname, cmd, result, prompts);
			CmdChecker.addNoCopyWarningPrompt(sessionname, cmd, result, prompts);

			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			// This is null unless the branch built an image.
			result.setSessionInfo(sessImage);
		}
		catch (Exception e)
		{
			// Every failure ends here: the two-site check, the option casts and the connection
			// lookup. Nothing is rethrown, so the caller only sees a result left untouched.
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}

	/**
	 * Delegates to SVCUtils.isSVCDeviceType and is protected so a subclass can change which
	 * hardware types the Recover branch treats as SVC.
	 */
	protected boolean isSVC(String hw)
	{
		if (SVCUtils.isSVCDeviceType(hw)) return true;
		return false;
	}

}
