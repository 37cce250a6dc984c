/*
 * Works out which confirmation prompts a client should show before a command runs on a session
 * with exactly three sites. For many commands it also builds a predicted SessionInfo image of the
 * session once the command is under way. checkCmd reads the live session through the session
 * manager's StateMgr, formats the location names of the three sites, then runs one long chain of
 * exact command-name matches. Each branch picks a prompt id and its arguments from the production
 * role, role-with-mode, state, recoverability or freeze policy, and predicting branches pass a
 * fixed SequenceInfo array with a target state, role and mode to buildSessionInfoImage. After the
 * chain the shared CmdChecker helpers may append more prompts, the prompt list and image are
 * stored in the caller's CheckCmdResult, and getInconsistentSequenceForFlashFailure supplies the
 * sequence named by one Flash prompt.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.server.session.statesmgr.StateMgr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no instance fields; its only state is the three static lists below, which checkCmd and its
 * helper only read. It relies on CmdChecker for buildLocationString, buildSessionInfoImage and the
 * static prompt helpers called at the end of checkCmd.
 */
public class MGMPracticeOneSiteCmdChecker extends CmdChecker
{
	/**
	 * Exact role-with-mode strings for which the Suspend branch ignores a set freeze policy, so a
	 * matching mode gets IWNR1815W or IWNR1816W instead of IWNR1838W or IWNR1839W. For example a
	 * recoverable H1 session in mode H1*B with freeze set gets IWNR1815W, while the same session
	 * in mode H1*P gets IWNR1838W. The lookup is List.contains, so H1*B[hscmdavail] is not exempt.
	 * The list is raw, static, mutable and protected, so an entry added by a subclass affects
	 * every checker of this class.
	 */
	protected static final ArrayList modesWithNoFreezeStopWarning=new ArrayList();
	static {
		// these are the roleAndModes for which, if freeze is set, we still only
		// get IWNR1815W -- not IWNR1838W when doing a suspend
		// H1->H2 modes
		modesWithNoFreezeStopWarning.add("H1*B");
		modesWithNoFreezeStopWarning.add("H1*H");
		// H2->H1 modes
		modesWithNoFreezeStopWarning.add("H2*F");
		// no mode for H2->H3
		modesWithNoFreezeStopWarning.add("H2");
	}
	
	/**
	 * Flash-failure modes whose Flash prompt names H1-J3 as the inconsistent sequence. Matching is
	 * exact, so H3*E-FLASH_FAILED maps to H1-J3, but the same text with anything appended does not
	 * match. Arrays.asList gives a fixed-size list, so add or remove would throw
	 * UnsupportedOperationException.
	 */
	private static final List<String> FLASH_FAILED_SEQUENCE_H1J3_MODES = Arrays.asList(new String [] { "H3*B-FLASH_FAILED","H3*B-POST-ENABLE-FLASH_FAILED","H3*E-FLASH_FAILED",
							"H3*E-POST-ENABLE-FLASH_FAILED","H3*H-FLASH_FAILED",
							"H3*H-POST-ENABLE-FLASH_FAILED"});
	/**
	 * Flash-failure modes mapped to H2-J3. The entries H3*-FLASH_FAILED and
	 * H3*-POST-ENABLE-FLASH_FAILED have no letter after the asterisk and match only that literal
	 * text. No string appears in both lists, so the order in which the helper checks them changes
	 * no result. If an entry were added to both, the H1-J3 list would win.
	 */
	private static final List<String> FLASH_FAILED_SEQUENCE_H2J3_MODES = Arrays.asList(new String [] { "H3*F-FLASH_FAILED","H3*F-POST-ENABLE-FLASH_FAILED","H3*G-FLASH_FAILED",
						"H3*-FLASH_FAILED","H3*-POST-ENABLE-FLASH_FAILED"});

	/**
	 * Fills result with the prompts for cmd on the named session and, where a branch predicts one,
	 * the expected session image. It returns nothing and throws nothing, since every exception is
	 * logged and dropped. cmd must equal a branch string exactly, including case and spacing, for
	 * example Start H1->H2->H3 or Release I/O. Any other name gets no branch prompt and a null
	 * image, so only what the shared helpers add reaches the result.
	 */
	@Override
	public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
		// Paired with the exit trace at the end of the method. That trace runs even after a caught
		// exception, because the catch block does not rethrow.
		RMLog.log.entry(this, "checkCmd", sessionName+"|"+cmd);
		// Everything from the state lookup to the final result setters sits in this try. A failure
		// anywhere, including the site-count check or a null cmd, skips setCmdPrompts and
		// setSessionInfo.
		try {
			// assemble a list of CmdPrompt objects for display to the ui client
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			
			// assemble a realistic session info image of what we think the session might look like if the cmd were issued after the first prompt
			SessionInfo sessImage = null;
			
			// The state manager for sessionName is the single source for everything read below:
			// session info, sites and copy rules.
			SessionMgr sessMgr = CSM.getSessionMgr();
			StateMgr sm = sessMgr.getSessionStateMgr(sessionName);
			RMLog.log.trace(this, "checkCmd", "retrieved the statemgr");
			// checkCmd itself only calls getters on realSessInfo. Each branch reads it to choose a
			// prompt and passes it as the base for any predicted image.
			SessionInfo realSessInfo = sm.getSessionInfo();
			RMLog.log.trace(this, "checkCmd", "retrieved session info");
			// The array is read as sites[0] for site 1, sites[1] for site 2 and sites[2] for site
			// 3, and the three name strings below depend on that order.
			SessionSite[] sites = sm.getSessionSites();
			RMLog.log.trace(this, "checkCmd", "gotsession sites");
			// Exactly three sites are required because indexes 0 to 2 are read next. Any other
			// count throws, the catch at the end logs it, and the result gets neither prompts nor
			// an image from this call.
			if ( sites.length != 3 ) {
				RMLog.log.trace(this, "checkCmd","SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had 3 sites");
			}
			// All three name strings are built before the command chain, so any branch can pass
			// any site's names as prompt arguments, in whatever order its prompt needs.
			String site1Names = buildLocationString(sites[0].getLocationNames());
			RMLog.log.trace(this, "checkCmd", "built site 1 location names");
			String site2Names = buildLocationString(sites[1].getLocationNames());
			RMLog.log.trace(this, "checkCmd", "built site 2 location names");
			String site3Names = buildLocationString(sites[2].getLocationNames());
			RMLog.log.trace(this, "checkCmd", "built site 3 location names");
			// Start of the command chain. Each test is String.equals, so matching is
			// case-sensitive and exact, and only the first equal branch runs. Branches that only
			// warn leave sessImage null, while predicting branches assign it from
			// buildSessionInfoImage.
			if ( cmd.equals("Start H1->H2->H3") ) {
				// H1 -> H2 -> H3 ACCEPT
				
				// if we're doing start-cutover (from H1-H2 to H2-H3) then confirm your understanding prompt is 1821W,
				// otherwise if we're not doing start_cutover then we get the start_h1h2h3 confirm your understanding prompt (1813W)
				CmdPrompt areYouSure=null;
				// if we think we're in H1 cuts-over to H2*Q or H1*G cuts over to H1*K(adaptive) we need to issue confirm your understanding prompt IWNR1821W
				if ( realSessInfo.getProductionRole().equals("H2") || realSessInfo.getProductionRoleWithMode().equals("H1*G-POST-ENABLE") || realSessInfo.getProductionRoleWithMode().equals("H1*K-POST-ENABLE") )
					areYouSure = new CmdPrompt("IWNR1821W", new String[]{site1Names, site2Names, site3Names, sessionName}, result.getBaseDate(), 3);
				else {
					// Any other starting position, for example production role H1 in mode H1*P,
					// gets IWNR1813W with final argument 0 instead of 3. Both prompts take the
					// three site names in order 1, 2, 3, followed by the session name.
					areYouSure = new CmdPrompt("IWNR1813W", new String[]{site1Names, site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
				}
				boolean useImage = true;
				
				// Exactly one prompt comes from this branch, and the image below is the same
				// whichever prompt was chosen.
				prompts.add(areYouSure);
				
				// both H1-H2 and H1-H3 processes will be participating in this command
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
										new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
				// The predicted image is Preparing, with production role and mode both H1. It
				// lists all eight sequences named in this checker, each sized to the live copyset
				// count and with no pair-state counts.
				if ( useImage )
					sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												false,
												seqs,
												"H1",
												 "H1"
											);
			} else if ( cmd.equals("Start H2->H1") ) {
				// H2 -> H1 ACCEPT
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
				// IWNR1800W is shared with Start H1->H2 and Start H2->H3. Here its site arguments
				// come in the order the command names them, site 2 then site 1.
				prompts.add(areYouSure);
				
				// both H1-H2 and H1-H3 processes will be participating in this command
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true), };

				// The H2->H1 image has role H2 and mode H2*Q and lists six sequences, leaving out
				// H1-I3 and H1-J3. Only H1-H2 has either of its first two flags set.
				sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												false,
												seqs,
												"H2",
												"H2*Q"
											);
			} else if ( cmd.equals("Start H1->H2") ) {
				// H1 -> H2 ACCEPT
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
				// Same prompt id as Start H2->H1, with the site arguments reversed to site 1 then
				// site 2.
				prompts.add(areYouSure);
				
				// both H1-H2 and H1-H3 processes will be participating in this command
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true), };

				// The H1->H2 image uses mode H1*P and six sequences, with H1-I3 and H3-I3 absent.
				// As in the H2->H1 case, only H1-H2 has its first two flags set.
				sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												false,
												seqs,
												"H1",
												"H1*P"
											);
			} else if ( cmd.equals("Start H1->H3") ) {
				// H1 -> H3 ACCEPT
				
				// issue confirm you understand prompt
				CmdPrompt areYouSure = new CmdPrompt("IWNR1814W", new String[]{site1Names, site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
				// The default IWNR1814W prompt built above is replaced by IWNR1842W when any live
				// sequence reports the base copy type HSIB.
				SequenceInfo[] sequences = realSessInfo.getSequences();
				for(int i=0;i<sequences.length;i++)
				{
					// Compared with equals on the returned string, so the type must be exactly
					// HSIB. The replacement keeps the argument order of sites 1, 2, 3 used by the
					// default prompt.
					if(sequences[i].getBaseCopyType().equals("HSIB"))
					{
						//if FlashCopy relationship exist between I3-J3 , confirm you understand prompt is IWNR1842W
						areYouSure = new CmdPrompt("IWNR1842W", new String[]{site1Names, site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
						// One HSIB sequence is enough, so the scan stops at the first match. With
						// no sequences or no match, the default prompt is kept.
						break;
					}
				}
	
				prompts.add(areYouSure);
				
				// Eight sequences with role H1 and mode H1*B. I3-J3, H1-I3 and H1-J3 have their
				// second flag true, and every other entry has both leading flags false.
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };

				// compose the session info image to represent what this process will look like after it's partner process has completed
				sessImage = buildSessionInfoImage(realSessInfo,
											 "Preparing",
											 false,
											 seqs,
											 "H1",
											 "H1*B"
											);
			} else if ( cmd.equals("Start H2->H1->H3") ) {
				// H2 -> H1 -> H3 ACCEPT
				
				CmdPrompt areYouSure=null;
				// For H2->H1->H3 the choice between IWNR1821W and IWNR1813W depends only on the
				// production role being H1; the H1->H2->H3 branch also tests two modes. Both
				// prompts take the sites in order 2, 1, 3.
				if (realSessInfo.getProductionRole().equals("H1")) {
					areYouSure = new CmdPrompt("IWNR1821W", new String[]{site2Names, site1Names, site3Names, sessionName}, result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt("IWNR1813W", new String[]{site2Names, site1Names, site3Names, sessionName}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				
				// Same eight sequences as Start H1->H3, except that H1-H2 also has its second flag
				// set and its last flag false. The image role is H2 with mode H2*D.
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };

				sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												false,
												seqs,
												"H2",
												"H2*D"
											);
			} else if ( cmd.equals("Start H2->H3") ) {
				// H2 -> H3 ACCEPT
				
				CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[]{site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
				// Same HSIB scan as Start H1->H3, this time applied to the default IWNR1800W
				// prompt that names sites 2 and 3.
				SequenceInfo[] sequences = realSessInfo.getSequences();
				for(int i=0;i<sequences.length;i++)
				{
					// On a match, the replacement IWNR1842W takes four arguments in the order site
					// 2, site 1, site 3, session name, instead of the three-argument default.
					if(sequences[i].getBaseCopyType().equals("HSIB"))
					{
						//if FlashCopy relationship exist between I3-J3 , confirm you understand prompt is IWNR1842W
						areYouSure = new CmdPrompt("IWNR1842W", new String[]{site2Names, site1Names, site3Names, sessionName}, result.getBaseDate(), 0);
						break;
					}
				}
				
				// The image below has role H2 and mode H2, with H2-I3, I3-J3 and H2-J3 marked in
				// their second flag.
				prompts.add(areYouSure);
				
				// H2-H3 and H1-H3 processes will be participating in this command
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
										new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true), };

				// compose the session info image to represent what this process will look like after it's partner process has completed
				sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												false,
												seqs,
												"H2",
												"H2"
											);
			} else if ( cmd.equals("Start H3->H1->H2"))
			{
				// H3->H1->H2 always gets IWNR1819W, with the sites in order 3, 1, 2 and final
				// argument 3. No role or mode is consulted.
				CmdPrompt areYouSure=new CmdPrompt("IWNR1819W", new String[]{site3Names, site1Names, site2Names, sessionName}, result.getBaseDate(), 3);

				// In the array below, H1-H2 and H1-H3 call setGCOnlyModeForCmdChecker(true)
				// inline, which compiles only because that setter returns a SequenceInfo. H3-I3 is
				// the only entry with its first flag true, and the image role and mode are both
				// H3.
				prompts.add(areYouSure);
				
				// both H1-H2 and H1-H3 processes will be participating in this command
				SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true).setGCOnlyModeForCmdChecker(true),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false).setGCOnlyModeForCmdChecker(true),
										new SequenceInfo("H3-I3", true, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false)
									};

				// I think the session image should look the same as it does for the process calling the start
				sessImage = buildSessionInfoImage(realSessInfo,
											"Preparing",
											false,
											seqs,
											"H3",
											"H3"
										);
			
			}
			else if ( cmd.equals("Suspend") ) {

				// Suspend chooses among IWNR1815W, 1816W, 1838W and 1839W from three inputs:
				// recoverability, production role, and whether a freeze policy is set outside the
				// exempt modes.
				CmdPrompt areYouSure=null;
				// Stays null when the copy rules return no FREEZE_POLICY option or the lookup
				// throws. Null is treated exactly like an unset policy below.
				FreezePolicyOption fpo=null;
				try {
					// The option map value is cast to FreezePolicyOption. A null anywhere along
					// this call chain, or a value of another type, throws and is caught just
					// below.
					fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY");
				} catch(Exception e) {
					// Logged and swallowed, so a failed copy-rules lookup only drops the freeze
					// warning and the Suspend prompt is still produced.
					RMLog.log.exception(this,"exception",e);
				}

				// Recoverable sessions name the production site in the prompt. The freeze test is
				// repeated in each role branch rather than computed once.
				if ( realSessInfo.isRecoverable() ) {
					
					if ( realSessInfo.getProductionRole().equals("H1") ) {					
						// The freeze warning needs all three conditions: a non-null option,
						// isSet() true, and a role-with-mode not in modesWithNoFreezeStopWarning.
						// For example role H1, mode H1*P with freeze set gives IWNR1838W naming
						// site 1, while mode H1*B with freeze set gives IWNR1815W.
						if ( fpo!=null && fpo.isSet() && !modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode()) ) {
							// h1 freeze only
	                    	areYouSure = new CmdPrompt("IWNR1838W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
						} else {
							areYouSure = new CmdPrompt("IWNR1815W", new String[]{site1Names, sessionName}, result.getBaseDate(), 0);
						}
	                } else if ( realSessInfo.getProductionRole().equals("H2") ) {
	                    // Same freeze test for an H2 production site, with site 2 in the prompt
	                    // instead of site 1.
	                    if ( fpo!=null && fpo.isSet()&& !modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode()) ) {
	                    	areYouSure = new CmdPrompt("IWNR1838W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
	                    } else {
	                    	areYouSure = new CmdPrompt("IWNR1815W", new String[]{site2Names, sessionName}, result.getBaseDate(), 0);
	                    }
					} else {
						// Any other role, such as H3, never gets the freeze warning here and
						// always names site 3.
						areYouSure = new CmdPrompt("IWNR1815W", new String[]{site3Names, sessionName}, result.getBaseDate(), 0);
					}
				} else {
					// For non-recoverable sessions, H3 still gets IWNR1815W with site 3. H1 and
					// every other role choose between IWNR1839W and IWNR1816W.
					if ( realSessInfo.getProductionRole().equals("H3") ) {
						areYouSure = new CmdPrompt("IWNR1815W", new String[]{site3Names, sessionName}, result.getBaseDate(), 0);
					} else if ( realSessInfo.getProductionRole().equals("H1") ) {
	                    if ( fpo!=null && fpo.isSet() && !modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode()) ) {
	                        // IWNR1839W takes the session name first and the site second, the
	                        // reverse of IWNR1838W.
	                        areYouSure = new CmdPrompt("IWNR1839W", new String[]{sessionName, site1Names}, result.getBaseDate(), 3);
	                    } else {
	                        // IWNR1816W takes only the session name.
	                        areYouSure = new CmdPrompt("IWNR1816W", new String[]{sessionName}, result.getBaseDate(), 0);
	                    }
					} else if ( fpo!=null&& fpo.isSet() && !modesWithNoFreezeStopWarning.contains(realSessInfo.getProductionRoleWithMode()) ) {
						// Reached for any role other than H3 and H1. It names site 2 whenever the
						// freeze warning applies.
						areYouSure = new CmdPrompt("IWNR1839W", new String[]{sessionName, site2Names}, result.getBaseDate(), 3);
					} else {
						areYouSure = new CmdPrompt("IWNR1816W", new String[]{sessionName}, result.getBaseDate(), 0);
					}
				}
				// A Suspend always adds exactly one prompt, because every path above assigns
				// areYouSure.
				prompts.add(areYouSure);
				
				// No predicted image is offered for Suspend.
				sessImage=null;
			} else if (cmd.equals("SuspendH2H3")) {
				// The prompts for SuspendH2H3 and SuspendH1H3 are fixed and do not depend on the
				// session's role, mode or state.
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1817W", new String[]{site2Names, site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("SuspendH1H3") ) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1817W", new String[]{site1Names, site1Names, site3Names, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Release I/O") ) {
				CmdPrompt areYouSure = null;
				// Release I/O names one site in IWNR1828W. Site 1 is named when the production
				// role is H1, or H2 in state Target Available. Any other combination, for example
				// H2 while Preparing or role H3, names site 2.
				String sitenames = site1Names;
				if ( realSessInfo.getProductionRole().equals("H1") ||
						(realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available"))) {
					sitenames = site1Names;
				} else {
					sitenames = site2Names;
				}
				areYouSure = new CmdPrompt("IWNR1828W", new String[]{sitenames, sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Flash") ) {
				CmdPrompt areYouSure=null;
				// Flash prompt selection tests the state first and the mode only after that, so a
				// Target Available session never reaches the H1*B, H1*H, H2 or H2*F mode checks.
				if ( realSessInfo.getState().equals("SuspendedH2H3") ) {
					// IWNR1848W takes the session, site 3, the literal H3 and one more site: site
					// 1 in this SuspendedH2H3 case, site 2 in the SuspendedH1H3 case.
					areYouSure = new CmdPrompt("IWNR1848W", new String[]{sessionName, site3Names,"H3",site1Names}, result.getBaseDate(), 0);
				} else if ( realSessInfo.getState().equals("SuspendedH1H3") ) {
					areYouSure = new CmdPrompt("IWNR1848W", new String[]{sessionName, site3Names,"H3",site2Names}, result.getBaseDate(), 0);
				} else if ( realSessInfo.getState().equals("Target Available") ) {
					// A Target Available mode ending in -FLASH_FAILED picks its prompt from the
					// helper's lookup. For example H3*H-FLASH_FAILED yields H1-J3 and IWNR1831W
					// naming that sequence. A failed mode found in neither list yields IWNR1866W
					// with no sequence argument.
					if ( realSessInfo.getProductionRoleWithMode().endsWith("-FLASH_FAILED")) {
						String inconsistentSequence = this.getInconsistentSequenceForFlashFailure(realSessInfo.getProductionRoleWithMode());
						if(inconsistentSequence == null){
							areYouSure = new CmdPrompt("IWNR1866W", new String[]{sessionName, site3Names,"H3"},
									result.getBaseDate(), 3);
						} else {
							areYouSure = new CmdPrompt("IWNR1831W", new String[]{sessionName, site3Names,"H3",inconsistentSequence}, result.getBaseDate(), 3);
						}						
					} else {
						// Target Available without a failed flash gets IWNR1827W with final
						// argument 0.
						areYouSure = new CmdPrompt("IWNR1827W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 0);
					}
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H1*B") ) {
					// The four modes H1*B, H1*H, H2 and H2*F, the same strings as the
					// freeze-exempt list, share IWNR1852W. Comparisons are exact, so a mode with a
					// suffix such as [hscmdavail] falls through to IWNR1847W.
					areYouSure = new CmdPrompt("IWNR1852W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 3);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H1*H") ) {
					areYouSure = new CmdPrompt("IWNR1852W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 3);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2") ) {
					areYouSure = new CmdPrompt("IWNR1852W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 3);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*F") ) {
					areYouSure = new CmdPrompt("IWNR1852W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 3);
				} else {
					// Any remaining state and mode gets IWNR1847W.
					areYouSure = new CmdPrompt("IWNR1847W", new String[]{sessionName, site3Names,"H3"}, result.getBaseDate(), 0);
				}
				boolean useImage = true;
				// The prompt is added before the image is chosen, and the image tests below follow
				// a different order from the prompt tests.
				prompts.add(areYouSure);
				// The image tests run in this order: H1*B, H1*H, state SuspendedH2H3, role H1,
				// state SuspendedH1H3, mode H2*D, mode H2*F. An H1 session in state SuspendedH1H3
				// therefore gets the plain H1 image, and a session matching none of these, such as
				// role H3, gets no image.
				if ( realSessInfo.getProductionRoleWithMode().equals("H1*B") ) {
					// H1*B keeps its mode in the image. H1-H2, H2-I3, I3-J3, H1-J3 and H1-I3 have
					// their second flag set, and H3-I3 does not.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
											new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
											new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													false,
													seqs,
													"H1",
													 "H1*B"
												);
					}
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H1*H") ) {
					// Same as the H1*B image, except that H3-I3 also has its second flag set and
					// the mode kept is H1*H.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
											new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
											new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													false,
													seqs,
													"H1",
													 "H1*H"
												);
					}
				} else if ( "SuspendedH2H3".equals(realSessInfo.getState()) ) {		// suspended h2h3 state
					// A session suspended between H2 and H3 is predicted back at role and mode H1.
					// H3-I3 is the only entry whose first flag is true, and H2-I3 and H1-I3 are
					// unmarked.
					SequenceInfo[] seqs = {
							new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
							new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
							new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
							new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
							new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
							new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true)
					};
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
								"Preparing",
								false,
								seqs,
								"H1",
								"H1"
						);
					}
				} else if ( realSessInfo.getProductionRole().equals("H1") ) {
					// Any other H1 mode lands here. The image matches the SuspendedH2H3 one except
					// that H2-I3 is also marked, with role and mode H1.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
											new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													false,
													seqs,
													"H1",
													 "H1"
												);
					}
				} else if ( "SuspendedH1H3".equals(realSessInfo.getState()) ) {
					// A session suspended between H1 and H3 that is not role H1 is predicted as
					// role H2 with mode H2*D. H1-H2 carries a false last flag here.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
							new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
							new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
							new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
							new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
							new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
							new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
								"Preparing",
								false,
								seqs,
								"H2",
								"H2*D"
						);
					}
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*D") ) {
					// H2*D keeps its mode. Compared with the SuspendedH1H3 image, only H1-I3 gains
					// its second flag.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
											new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
											new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													false,
													seqs,
													"H2",
													 "H2*D"
												);
					}
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*F") ) {
					// H2*F keeps its mode and is the only Flash image where H2-J3 has its first
					// flag set. H1-H2 and H1-J3 are unmarked.
					SequenceInfo[] seqs = { new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", false),
											new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					if ( useImage ) {
						sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													false,
													seqs,
													"H2",
													 "H2*F"
												);
					}
				}
			} else if ( cmd.equals("Terminate") ) {
				CmdPrompt areYouSure=null;
				// Terminate always warns with IWNR1818W and only the session name, and offers no
				// image.
				areYouSure = new CmdPrompt("IWNR1818W", new String[]{sessionName}, result.getBaseDate(), 0);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("RecoverH3") ) {
				// may want to assemble and return a image that reflects what we think the state should be after this process in relation to the corresponding partner process completes

				String recoverSiteNames = site3Names;
				CmdPrompt areYouSure=null;
				// RecoverH3 uses the same IWNR1850W and IWNR1851W pair as Recover, chosen by
				// isRecoverable. Site 3 is both the first and the last argument.
				if ( realSessInfo.isRecoverable() ) {
					areYouSure = new CmdPrompt("IWNR1850W", new String[]{recoverSiteNames, sessionName, recoverSiteNames}, result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt("IWNR1851W", new String[]{recoverSiteNames, sessionName, recoverSiteNames}, result.getBaseDate(), 3);
				}
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = null;
				String prodRole = "H3";
				// SESSION PREV H1 RECOVER TO H3	(and SESSION PREV H2 RECOVER TO H3)
				if ( realSessInfo.getProductionRole().equals("H2") ) {
					// prod role -> H3*E
					seqs = new SequenceInfo[]{
											new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", false),
											new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false),
											new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
											new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					// From an H2 production role the prediction is Target Available with role H3
					// and mode H3*E, with the shadowing flag forced false. Each PairStateCount
					// pairs a state with the live copyset count. With 12 copysets, H1-H2 shows a
					// single count of 12 Suspended, and H1-I3 and H1-J3 show 12 Target Available.
					sessImage = buildSessionInfoImage(realSessInfo,
												"Target Available",
												false,
												seqs,
												"H3",
												"H3*E"
											);
				} else {
					// prod role -> H3
					seqs = new SequenceInfo[]{
										new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", true),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
										new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					// Every other role predicts plain H3 and copies the live shadowing flag. H1-H2
					// counts every copyset Suspended, H2-I3 and H2-J3 count them Target Available,
					// and I3-J3 and H3-I3 have their first flag true.
					sessImage = buildSessionInfoImage(realSessInfo,
												"Target Available",
												realSessInfo.isShadowing(),
												seqs,
												"H3",
												"H3"
											);
				}
			} else if ( cmd.equals("RecoverH2") ) {
				// may want to assemble and return a image that reflects what we think the state should be after this process in relation to the corresponding partner process completes

				String recoverSiteNames = site2Names;
				CmdPrompt areYouSure=null;
				if ( realSessInfo.isRecoverable() ) {
					// RecoverH2 and RecoverH1 share IWNR1806W for recoverable sessions and
					// IWNR1820W otherwise. Both take the site names and session name with final
					// argument 0, unlike the 3 used by the H3 recoveries.
					areYouSure = new CmdPrompt("IWNR1806W", new String[]{recoverSiteNames, sessionName},result.getBaseDate(), 0);
				} else {
					areYouSure = new CmdPrompt("IWNR1820W", new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				
				SequenceInfo[] seqs = null;
				String prodRole = "H2";		// original role
				// The mode is traced but does not affect the outcome: RecoverH2 always predicts
				// role and mode H2 in Target Available.
				RMLog.log.trace(this, "checkCmd", "recoverh2: "+realSessInfo.getProductionRoleWithMode());
				// H1-H2 and H2-I3 each count all copysets as Suspended, and no entry has its first
				// flag set.
				seqs = new SequenceInfo[]{
										// these we recover to H2
										new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", true),
										new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "GC", true),
										new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										// these we recover to H1
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true) };
				sessImage = buildSessionInfoImage(realSessInfo,
											"Target Available",
											realSessInfo.isShadowing(),
											seqs,
											prodRole,
											prodRole
											);
			} else if ( cmd.equals("RecoverH1") ) {
				// may want to assemble and return a image that reflects what we think the state should be after this process in relation to the corresponding partner process completes

				String recoverSiteNames = site1Names;
				CmdPrompt areYouSure=null;
				if ( realSessInfo.isRecoverable() ) {
					areYouSure = new CmdPrompt("IWNR1806W", new String[]{recoverSiteNames, sessionName},result.getBaseDate(), 0);
				} else {
					areYouSure = new CmdPrompt("IWNR1820W", new String[]{recoverSiteNames, sessionName}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				SequenceInfo[] seqs = null;
				String prodRole = "H1";		// original role
				// Only mode H2*D is treated specially. It predicts mode H1*H, with I3-J3 and H3-I3
				// having their first flag set and H1-H2 and H1-I3 fully Suspended. Every other
				// mode predicts plain H1.
				if ( realSessInfo.getProductionRoleWithMode().equals("H2*D") ) {
					// prod role -> H1*H
					seqs = new SequenceInfo[]{	new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", false),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H3-I3", true, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true) };
					sessImage = buildSessionInfoImage(realSessInfo,
												"Target Available",
												realSessInfo.isShadowing(),
												seqs,
												prodRole,
												"H1*H"
											);
				} else {
					// prod role -> H1
					seqs = new SequenceInfo[]{
										new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", false),
										new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false) };
					// The default RecoverH1 image shows H1-H2 fully Suspended and H1-I3 and H1-H3
					// fully Target Available, and no entry has either leading flag set.
					sessImage = buildSessionInfoImage(realSessInfo,
												"Target Available",
												realSessInfo.isShadowing(),
												seqs,
												prodRole,
												prodRole
											);
				}
			} else if ( cmd.equals("Recover") ) {
				// may want to assemble and return a image that reflects what we think the state should be after this process in relation to the corresponding partner process completes
				
				String recoverSiteNames = site1Names;
				boolean recoverToSite3 = false;
				// Recover picks the site named in the prompt from the production role. H3 recovers
				// toward site 1, H1 and H2 toward site 3, and any other role keeps the site 1
				// default.
				if ( realSessInfo.getProductionRole().equals("H3") ) {
					recoverSiteNames = site1Names;
				} else if ( realSessInfo.getProductionRole().equals("H2") ) { // h2
					recoverSiteNames = site3Names;
					recoverToSite3 = true;
				} else if ( realSessInfo.getProductionRole().equals("H1") ) {
					recoverSiteNames = site3Names;
					recoverToSite3 = true;
				}
	
				CmdPrompt areYouSure=null;
				// Same recoverable and non-recoverable prompt pair as RecoverH3, with final
				// argument 3.
				if ( realSessInfo.isRecoverable() ) {
					areYouSure = new CmdPrompt("IWNR1850W", new String[]{recoverSiteNames, sessionName, recoverSiteNames}, result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt("IWNR1851W", new String[]{recoverSiteNames, sessionName, recoverSiteNames}, result.getBaseDate(), 3);
				}
				prompts.add(areYouSure);
				SequenceInfo[] seqs = null;
				// The image branches mirror the role test. Role H3 predicts H1 in Target
				// Available. Role H2 predicts role H3 with mode H2, still Preparing. Every other
				// role, including H1, predicts role H3 with mode H3*B in Target Available.
				if ( realSessInfo.getProductionRole().equals("H3") ) {
					String prodRole = "H1";
					// Only H1-H2 carries a pair-state count, with all copysets Suspended. I3-J3
					// and H3-I3 have their second flag set.
					seqs = new SequenceInfo[]{ // these we recover to H1
											new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Suspended", realSessInfo.getNumCopysets())}, "MM", true),
											new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
												"Target Available",
												realSessInfo.isShadowing(),
												seqs,
												prodRole,
												prodRole
											);
				} else if ( realSessInfo.getProductionRole().equals("H2") ) {
					String prodRole = "H3";		// original role
					// No pair-state counts are given in this image. I3-J3 and H3-I3 have their
					// second flag set.
					seqs = new SequenceInfo[]{ // these we recover to H3
											new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
											new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", false),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													realSessInfo.isShadowing(),
													seqs,
													"H3",
													 "H2"
											);
				} else {
					// this is from h1 to h3
					
					String prodRole = "H3";		// original role
					// H1-I3 counts all copysets Target Available, and H3-I3 is the only entry with
					// its first flag set. Compared with the H2 case, H1-J3 gains its second flag.
					seqs = new SequenceInfo[]{ // these we "recover"/revert to H3
											new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "MM", true),
											new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Target Available",
													realSessInfo.isShadowing(),
													seqs,
													"H3",
													 "H3*B"
											);
				}
			} else if ( cmd.equals("Enable Copy to Site 1") ) {
				CmdPrompt areYouSure=null;
				// Enabling copy to site 1 or site 2 uses IWNR1834W with that site and final
				// argument 3. No state is checked and no image is offered.
				areYouSure = new CmdPrompt("IWNR1834W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Enable Copy to Site 2") ) {
				CmdPrompt areYouSure=null;
				areYouSure = new CmdPrompt("IWNR1834W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Re-enable Copy to Site 1") ) {
				CmdPrompt areYouSure=null;
				// The re-enable commands use IWNR1835W and exist for sites 1, 2 and 3, while
				// enable exists only for sites 1 and 2 in this chain.
				areYouSure = new CmdPrompt("IWNR1835W", new String[]{site1Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Re-enable Copy to Site 2") ) {
				CmdPrompt areYouSure=null;
				areYouSure = new CmdPrompt("IWNR1835W", new String[]{site2Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Re-enable Copy to Site 3") ) {
				CmdPrompt areYouSure=null;
				areYouSure = new CmdPrompt("IWNR1835W", new String[]{site3Names, sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("Stop") ) {
	
				CmdPrompt areYouSure=null;
				// Stop always uses IWNR1801W with two site names and the session, and only which
				// sites appear varies. For role H1, sites 1 and 3 are named when H2-I3 is not
				// among the participating sequences, otherwise sites 2 and 3.
				if ( realSessInfo.getProductionRole().equals("H1") ) {
					if ( !realSessInfo.getParticipatingSequences().contains("H2-I3") ) {
						areYouSure = new CmdPrompt("IWNR1801W", new String[]{site1Names, site3Names, sessionName}, result.getBaseDate(), 0);
					} else {
						areYouSure = new CmdPrompt("IWNR1801W", new String[]{site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
					}
				} else if ( realSessInfo.getProductionRole().equals("H2") ) {
					// For role H2 the test is on H1-I3: if it is absent, sites 2 and 3 are named;
					// if present, sites 1 and 3.
					if ( !realSessInfo.getParticipatingSequences().contains("H1-I3") ) {
						areYouSure = new CmdPrompt("IWNR1801W", new String[]{site2Names, site3Names, sessionName}, result.getBaseDate(), 0);
					} else {
						areYouSure = new CmdPrompt("IWNR1801W", new String[]{site1Names, site3Names, sessionName}, result.getBaseDate(), 0);
					}
				} else {
					// Any other role, such as H3, names site 3 then site 1.
					areYouSure = new CmdPrompt("IWNR1801W", new String[]{site3Names, site1Names, sessionName}, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				sessImage=null;
			} else if ( cmd.equals("HyperSwap") ) {
				CmdPrompt areYouSure=null;
				// HyperSwap tests the exact [hscmdavail] modes before the broader H1 role test, so
				// H1*P[hscmdavail] and H1*R[hscmdavail] get their own images. Every image in this
				// branch lists seven sequences and omits H1-H2.
				if ( realSessInfo.getProductionRoleWithMode().equals("H1*P[hscmdavail]") ){
					// Swaps from an H1 production role name site 1 first. The H2 and fallback
					// cases below name site 2 first.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
						SequenceInfo[] seqs = {	new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
												new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
												new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
												new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
						// The predicted result is Target Available with role H2 and the mode
						// tagged [post hyperswap], here H2*Q. No sequence has either leading flag
						// set.
						sessImage = buildSessionInfoImage(realSessInfo,
							"Target Available",
							 false,
							 seqs,
							 "H2",
							 "H2*Q[post hyperswap]"
						);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H1*R[hscmdavail]") ){
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
						SequenceInfo[] seqs = {	new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
												new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
												new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
												new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
												new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
						// Same as the H1*P case, but mapping H1*R to H2*R[post hyperswap].
						sessImage = buildSessionInfoImage(realSessInfo,
							"Target Available",
							 false,
							 seqs,
							 "H2",
							 "H2*R[post hyperswap]"
						);
				} else if ( realSessInfo.getProductionRole().equals("H1") ) {
					// Any other H1 mode predicts role H2 while Preparing and passes the current
					// role, H1, as the mode string. H2-I3, I3-J3, H2-J3 and H1-J3 have their
					// second flag set.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site1Names, site2Names, sessionName}, result.getBaseDate(), 0);
	
					SequenceInfo[] seqs = { new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };

					sessImage = buildSessionInfoImage(realSessInfo,
												"Preparing",
												 false,
												 seqs,
												 "H2",
												 realSessInfo.getProductionRole()
											);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*Q[hscmdavail]") ) {
					// From H2*Q[hscmdavail] the prediction is role H1 with mode H1*P[post
					// hyperswap], the reverse of the H1*P to H2*Q case.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
	
					SequenceInfo[] seqs = {	new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Target Available",
													 false,
													 seqs,
													 "H1",
													 "H1*P[post hyperswap]"
												);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*R[hscmdavail]") ) {
					// H2*R[hscmdavail] maps to role H1 with mode H1*R[post hyperswap], again with
					// no leading flags set.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
	
					SequenceInfo[] seqs = {	new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("I3-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
										new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
										new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
										new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Target Available",
													 false,
													 seqs,
													 "H1",
													 "H1*R[post hyperswap]"
												);
				} else if ( realSessInfo.getProductionRoleWithMode().equals("H2*D[hscmdavail]") ) {
					// H2*D[hscmdavail] predicts H1*H-POST-ENABLE in Target Available. I3-J3 is the
					// only entry whose second flag is set.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
	
					SequenceInfo[] seqs = { new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Target Available",
													 false,
													 seqs,
													 "H1",
													 "H1*H-POST-ENABLE"
												);
				} else {
					// Any remaining role or mode lands here, not only H2. It predicts role H1
					// while Preparing, with the current production role as the mode string and
					// I3-J3, H1-I3 and H1-J3 marked.
					areYouSure = new CmdPrompt("IWNR1823W", new String[]{site2Names, site1Names, sessionName}, result.getBaseDate(), 0);
	
					SequenceInfo[] seqs = { new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", true),
											new SequenceInfo("H2-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GM", true),
											new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "GC", true),
											new SequenceInfo("H3-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[]{}, "FC", false) };
					sessImage = buildSessionInfoImage(realSessInfo,
													"Preparing",
													 false,
													 seqs,
													 "H1",
													 realSessInfo.getProductionRole()
												);
				}
				// Unlike most branches, HyperSwap adds its prompt after the image is built. Every
				// path above sets areYouSure, so exactly one prompt is added.
				prompts.add(areYouSure);
			} else if ( cmd.equals("RemoveCopySets") ) {
				// RemoveCopySets warns only when the mode string contains [hscmdavail] or
				// [hscapable] anywhere. Otherwise this branch adds nothing and leaves the image
				// null.
				CmdPrompt areYouSure = null;
				
				// if HyperSwap command is available or capable, then we want to get the prompt...else null it
				if(realSessInfo.getProductionRoleWithMode().contains("[hscmdavail]")
						|| realSessInfo.getProductionRoleWithMode().contains("[hscapable]"))
					areYouSure =  new CmdPrompt("IWNR1849W", new String[]{sessionName}, result.getBaseDate(), 0);
				
				// Keeps a null prompt out of the list when neither HyperSwap marker is present.
				if(areYouSure != null)
					prompts.add(areYouSure);
			} else if ( cmd.equals("Initiate Background Copy") ) {
				// The background copy prompt always names the H3-I3 sequence literally rather than
				// reading it from the session.
				prompts.add(new CmdPrompt("IWNR1809W", new String[]{sessionName,"H3-I3"}, result.getBaseDate(), 0));
				sessImage=null;
			} else if ( cmd.equals("Suspend When Drained") ) {
				// Suspend When Drained warns with IWNR1877W and only the session name.
				prompts.add(new CmdPrompt("IWNR1877W", new String[]{sessionName}, result.getBaseDate(), 0));
				sessImage=null;
			} else if ( cmd.equals("Free Journal Space")) {
				CmdPrompt areYouSure = null;
				// Free Journal Space picks IWNR1879W when the session is Target Available and
				// IWNR1880W in any other state. Both name site 3 and carry final argument 3.
				if(realSessInfo.getState().equals("Target Available"))
					areYouSure = new CmdPrompt("IWNR1879W", new String[]{site3Names,sessionName}, result.getBaseDate(), 3);
				else
					areYouSure = new CmdPrompt("IWNR1880W", new String[]{site3Names,sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if ( cmd.equals("TerminateH3I3")) {
				CmdPrompt areYouSure = null;
				// TerminateH3I3 and Allow Practice Flash each use a fixed prompt naming site 3,
				// with no state test and no image.
				areYouSure = new CmdPrompt("IWNR1885W", new String[]{site3Names,sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if ( cmd.equals("Allow Practice Flash")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1886W", new String[]{site3Names,sessionName}, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			}
			
			// if cmd will run on storage then check if a persistent reserve prompt should be added to the prompts
			CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
			// The no-copy warning helper runs second and gets the same list and result.
			CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
			// The list is copied into an array sized exactly to its contents, so an empty list
			// gives a zero-length array, not null.
			result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
			// sessImage is null for commands without a prediction, and for branches whose tests
			// matched no image case, such as Flash on an H3 role.
			result.setSessionInfo(sessImage);
		} catch(Exception e) {
			// Logged and not rethrown, so the caller's result simply lacks the prompts and image
			// this call would have set.
			RMLog.log.exception(this, "checkCmd", e);
		}
		RMLog.log.exit(this, "checkCmd");
	}
	
	/**
	 * Get the inconsistent sequence name (H1-J3 or H2-J3) on the basis of the production role and mode.
	 * @param prodRoleAndMode the simulated production role and mode. 
	 * @return inconsistent Sequence Name
	 */
	protected String getInconsistentSequenceForFlashFailure(String prodRoleAndMode){
			
		// The H1-J3 list is checked first. For example H3*F-POST-ENABLE-FLASH_FAILED is only in
		// the second list and returns H2-J3.
		if(FLASH_FAILED_SEQUENCE_H1J3_MODES.contains(prodRoleAndMode))
			return "H1-J3";
		if(FLASH_FAILED_SEQUENCE_H2J3_MODES.contains(prodRoleAndMode))
			return "H2-J3";

		// Returns null for any mode in neither list, including a null argument, since neither list
		// holds null. checkCmd then falls back to IWNR1866W, which carries no sequence argument.
		return null;
	}
}
