/*
 * Works out, before a command runs on a session of three or four sites, which confirmation prompts
 * to show and what session image to predict for the operator. checkCmd looks up the session's
 * state manager, checks the site count and fills the four site-name fields. It then branches on
 * the command text. Each branch picks a message ID and its arguments, then builds SequenceInfo
 * entries that describe the expected pair states and passes them to buildSessionInfoImage. The
 * helpers getCmdCheckerInfo and getCmdCheckerInfoSingleLeg turn the starting production role, and
 * for single-leg commands the role pair in the command text, into site names and sequence names.
 * They read the site-name fields, so checkCmd must fill those first.
 */
package com.ibm.csm.server.checkcmd;

import com.ibm.csm.common.PairStateCount;
import com.ibm.csm.common.hw.base.svc.SVCUtils;
import com.ibm.csm.common.options.FreezePolicyOption;
import com.ibm.csm.common.options.HyperswapOptions;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.options.ZOSHardenedFreezeOption;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CheckCmdResult;
import com.ibm.csm.common.results.CmdPrompt;
import com.ibm.csm.common.results.query.SequenceInfo;
import com.ibm.csm.common.results.query.SessionInfo;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.session.zos.ZOSConnectionFinder;
import com.ibm.ess.api.client.zos.ZOSUtility;
import com.ibm.ess.api.client.zos.ip.IZOSConnectionMonitor;

import java.util.ArrayList;
import java.util.Map;

public class MT_MMCmdChecker extends CmdChecker {

	/**
	 * Number of sites the session must have. It starts at 3, and checkCmd sets it to 4 when the
	 * copy rules short name is MT_MM_MM_4Site. The site-count check and its error message both use
	 * this value.
	 */
	private int siteLocations = 3;

	/**
	 * Display strings for each site's location names, built by buildLocationString from the
	 * session sites in index order 0 to 3. They are instance state written by checkCmd and read by
	 * the helper methods, so they reflect the most recent call. site4Names is assigned only for a
	 * four-site session.
	 */
	protected String site1Names;
	protected String site2Names;
	protected String site3Names;
	protected String site4Names;

	/**
	 * Chooses a branch by exact match or prefix of cmd, collects prompts in a local list, and
	 * builds at most one predicted SessionInfo. It then appends the persistent-reserve and no-copy
	 * prompts and stores both on result. Exact matches are tested before prefix matches of the
	 * same word, so "Stop" takes the all-legs path and "Stop H1->H2" the single-leg one.
	 */
	@Override
	public void checkCmd(final String sessionName, final String cmd,
			final CheckCmdResult result) {
		String METHOD = "checkCmd";
		Log.entry(this, METHOD, sessionName + "|" + cmd);
		try {
			ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
			SessionInfo sessImage = null;

			// The StateMgr supplies both the live SessionInfo used as the template for the image
			// and the copy rules that every helper consults.
			StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(sessionName);
			SessionInfo realSessInfo = sm.getSessionInfo();

			CopyRules rules = realSessInfo.getCopyRules();
			boolean isFourSite = false;
			// A four-site session is recognised only by this exact short name. is4SiteSession
			// applies the same test for the helpers.
			if("MT_MM_MM_4Site".equals(rules.getShortName())) {
				isFourSite = true;
				siteLocations = 4;
			}

			SessionSite[] sites = sm.getSessionSites();
			// A wrong site count throws here. The outer catch logs it, so neither prompts nor a
			// session image are set on result for this call.
			if (sites.length != siteLocations) {
				Log.trace(this, METHOD, "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
				throw new Exception("Session should have had " + siteLocations + " sites");
			}

			// Site names must be filled before any getCmdCheckerInfo call, because those helpers
			// copy them into the info objects.
			site1Names = buildLocationString(sites[0].getLocationNames());
			site2Names = buildLocationString(sites[1].getLocationNames());
			site3Names = buildLocationString(sites[2].getLocationNames());
			if (isFourSite) {
				site4Names = buildLocationString(sites[3].getLocationNames());
			}

			// Starts both legs from the starting production role. Each listed role-pair spelling
			// is handled the same way, because the legs come from the copy rules and not from the
			// command text.
			if (cmd.equals("Start") || cmd.equals("Start H1->H2 H1->H3") || cmd.equals("Start H2->H1 H2->H3") || cmd.equals("Start H3->H4 H3->H1") || cmd.equals("Start H4->H1 H4->H3")) {
				String msg = "IWNR1813W";
				// Site names and the two sequence names and directions are derived from the
				// starting production role. For example, H1 gives sequences H1-H2 and H1-H3, both
				// with direction true.
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				// Arguments are the source site, both target sites and the session name; the last
				// constructor argument is 0 here.
				CmdPrompt areYouSure = new CmdPrompt(
						msg,
						new String[] { cci.sourceSiteName,
								cci.target1SiteName, cci.target2SiteName,
								sessionName }, result.getBaseDate(), 0);

				prompts.add(areYouSure);

				// Both legs are drawn as shadowing with copy type "MM", zero counts and an empty
				// pair-state array, using the directions chosen by getCmdCheckerInfo.
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "MM", cci.sequence1Dir));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "MM", cci.sequence2Dir));

				// In a four-site session, the fourth-site sequence keeps its current shadowing
				// flag and pair-state counts but is shown as "GC" in gc-only mode, so the image
				// leaves that leg as it stands.
				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(cci.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);
					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList
						.size()]);

				// The image state is "Preparing", and the production role and role-with-mode are
				// both the plain source role because both legs run.
				sessImage = buildSessionInfoImage(realSessInfo, "Preparing",
						false, seqs, cci.sourceRole, cci.sourceRole);

			} else if (cmd.equals("StartGC") || cmd.equals("StartGC H1->H2 H1->H3") || cmd.equals("StartGC H2->H1 H2->H3") || cmd.equals("StartGC H3->H4 H3->H1") || cmd.equals("StartGC H4->H1 H4->H3")) {
				String msg = "IWNR1813W";
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				CmdPrompt areYouSure;
				// Java evaluates && before ||, so the warning changes when either leg on its own
				// is in MM mode and shadowing. The prompt then uses IWNR1870W with last argument 3
				// instead of IWNR1813W with 0.
				if (sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name)
				|| (sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name))) {
					msg = "IWNR1870W";
					areYouSure = new CmdPrompt(
							msg,
							new String[] { cci.sourceSiteName,
									cci.target1SiteName, cci.target2SiteName,
									sessionName }, result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt(
							msg,
							new String[] { cci.sourceSiteName,
									cci.target1SiteName, cci.target2SiteName,
									sessionName }, result.getBaseDate(), 0);
				}

				prompts.add(areYouSure);

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true));

				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(cci.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);
					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList
						.size()]);

				sessImage = buildSessionInfoImage(realSessInfo, "Preparing",
						false, seqs, cci.sourceRole, cci.sourceRole);

			} else if (cmd.startsWith("Start")) {
				// The base command length decides how much text figureOutRoles strips. For
				// "StartGC H1->H3", cutting 7 characters leaves " H1->H3", which parses to roles
				// H1 and H3.
				boolean isStartGCCommand = cmd.indexOf("StartGC") > -1;
				String baseCommand = isStartGCCommand ? "StartGC" : "Start";
				String copyMode = isStartGCCommand ? "GC" : "MM";
				boolean gcOnlyMode = false;
				if (isStartGCCommand) {
					gcOnlyMode = true;
				}

				// Resolves source, target, action and no-action sequences, and flags a site-4
				// command when a four-site session's command names a pair that does not start at
				// the starting production role.
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, baseCommand);
				CmdPrompt areYouSure;
				// A site-4 command prompt names the third and fourth sites instead of the source
				// and target sites.
				if (ccsli.isSite4Cmd) {
					areYouSure = new CmdPrompt("IWNR1845W",
							new String[] { ccsli.thirdSiteName,
								ccsli.fourthSiteName, sessionName },
							result.getBaseDate(), 0);
				} else if (isStartGCCommand && sm.isRolePairInMMMode(ccsli.actionSequenceName)
						&& sm.isRolePairShadowing(ccsli.actionSequenceName)) {
					areYouSure = new CmdPrompt("IWNR1845W",
							new String[] { ccsli.sourceSiteName,
								ccsli.targetSiteName, sessionName },
							result.getBaseDate(), 3);
				} else {
					areYouSure = new CmdPrompt("IWNR1800W",
						new String[] { ccsli.sourceSiteName,
								ccsli.targetSiteName, sessionName },
							result.getBaseDate(), 0);
				}

				prompts.add(areYouSure);

				// Keep the plain production role if the non-action sequence is
				// still shadowing or has pairs beyond the defined state
				String productionRoleWithMode = ccsli.sourceRole + "*"
						+ ccsli.actionSequenceName + "_ONLY";
				// findSequence returns null when the name is absent, and this result is used
				// directly, so the no-action sequence must exist in the live session.
				SequenceInfo noActionSequence = findSequence(
						ccsli.noActionSequenceName, realSessInfo);
				if (noActionSequence.isShadowing()
						|| hasNonDefinedPairs(noActionSequence)) {
					productionRoleWithMode = ccsli.sourceRole;
				}

				// verify the copy type for the non-action sequence
				String noActionCopyMode = noActionSequence.getBaseCopyType();
				boolean noActionGCOnlyMode = false;
				if(noActionCopyMode.equals("GC")) {
					noActionGCOnlyMode = true;
				}

				SequenceInfo actionSequence = findSequence(
						ccsli.actionSequenceName, realSessInfo);

				Log.debug(this, METHOD, noActionSequence.getSequenceName() +
						" isGCOnlyMode: " + noActionSequence.isGcOnlyMode() +
						" baseCopyType: " + noActionSequence.getBaseCopyType());

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// For a site-4 command, the action leg is copied from its live state. Otherwise it
				// is drawn as a fresh shadowing leg with the copy type and gc-only flag derived
				// from the command name.
				if (ccsli.isSite4Cmd) {
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						actionSequence.isRecoverable(),
						actionSequence.isShadowing(),
						"n/a",
						actionSequence.getExceptionNum(),
						actionSequence.getRecoverableNum(),
						actionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						actionSequence.getPairStateCount(),
						actionSequence.getBaseCopyType(),
						actionSequence.getSeqDirection(), true)
							.setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
				} else {
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						false, true, "n/a", 0, 0, 0,
						realSessInfo.getNumCopysets(),
						new PairStateCount[0], copyMode, ccsli.actionSequenceDir, false)
							.setGCOnlyModeForCmdChecker(gcOnlyMode));
				}

				// The no-action leg is always copied from its live counts and states so the image
				// shows it unchanged.
				seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
						noActionSequence.isRecoverable(),
						noActionSequence.isShadowing(),
						"n/a",
						noActionSequence.getExceptionNum(),
						noActionSequence.getRecoverableNum(),
						noActionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						noActionSequence.getPairStateCount(),
						noActionSequence.getBaseCopyType(),
						noActionSequence.getSeqDirection(), true)
							.setGCOnlyModeForCmdChecker(noActionGCOnlyMode));
				// For a site-4 command, the fourth-site sequence is the one being started, so all
				// copysets are shown as "Preparing" in gc-only "GC" mode.
				if (ccsli.isSite4Cmd) {
					seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
						false,
						true,
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Preparing", realSessInfo.getNumCopysets()) },
						"GC",
						true).setGCOnlyModeForCmdChecker(true));
				} else if("MT_MM_MM_4Site".equals(rules.getShortName())) {
					SequenceInfo fourthSiteSeq = findSequence(ccsli.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);

					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

				sessImage = buildSessionInfoImage(realSessInfo, "Preparing",
						false, seqs, ccsli.sourceRole, productionRoleWithMode);

			} else if (cmd.equals("Stop")) {
				String msg = "IWNR1869W";
				CmdPrompt areYouSure = null;
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				areYouSure = new CmdPrompt(msg,
						new String[] { cci.sourceSiteName,
								cci.target1SiteName, cci.target2SiteName,
								sessionName }, result.getBaseDate(), 0);

				prompts.add(areYouSure);

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", cci.sequence1Dir));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", cci.sequence2Dir));

				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(cci.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);
					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList
						.size()]);

				// Both legs stop, so the production role keeps its plain form in the image.
				sessImage = buildSessionInfoImage(realSessInfo, "Suspended",
						false, seqs, cci.sourceRole, cci.sourceRole);

			} else if (cmd.startsWith("Stop")) {
				CmdPrompt areYouSure = null;

				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Stop");
				if (ccsli.isSite4Cmd) {
					areYouSure = new CmdPrompt("IWNR1801W",
							new String[] { ccsli.thirdSiteName,
								ccsli.fourthSiteName, sessionName },
							result.getBaseDate(), 0);
				} else {
					areYouSure = new CmdPrompt("IWNR1801W",
						new String[] { ccsli.sourceSiteName,
								ccsli.targetSiteName, sessionName },
							result.getBaseDate(), 0);
				}

				prompts.add(areYouSure);

				// Keep the plain production role if the non-action sequence is
				// still shadowing or has pairs beyond the defined state
				String productionRoleWithMode = ccsli.sourceRole + "*"
						+ ccsli.actionSequenceName + "_ONLY";
				SequenceInfo noActionSequence = findSequence(
						ccsli.noActionSequenceName, realSessInfo);
				if (noActionSequence.isShadowing()
						|| hasNonDefinedPairs(noActionSequence)) {
					productionRoleWithMode = ccsli.sourceRole;
				}

				SequenceInfo actionSequence = findSequence(
						ccsli.actionSequenceName, realSessInfo);

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// make sure we show the cards highlighted for source and target
				// roles that we are Stopping
				if (ccsli.isSite4Cmd) {
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						actionSequence.isRecoverable(),
						actionSequence.isShadowing(),
						"n/a",
						actionSequence.getExceptionNum(),
						actionSequence.getRecoverableNum(),
						actionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						actionSequence.getPairStateCount(),
						actionSequence.getBaseCopyType(),
						actionSequence.getSeqDirection(), true)
							.setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
				} else {
					// For a normal single-leg stop, the action leg is shown suspended in "MM" with
					// the direction from getCmdCheckerInfoSingleLeg.
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						false, true, "n/a", 0, 0, 0,
						realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", ccsli.actionSequenceDir));
				}

				seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
						noActionSequence.isRecoverable(),
						noActionSequence.isShadowing(),
						"n/a",
						noActionSequence.getExceptionNum(),
						noActionSequence.getRecoverableNum(),
						noActionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						noActionSequence.getPairStateCount(),
						noActionSequence.getBaseCopyType(),
						noActionSequence.getSeqDirection(), true)
							.setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));

				// The fourth-site sequence is copied as it is, unless the command targets it. In
				// that case it is forced to not shadowing with a single "Suspended" entry of count
				// 0.
				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(ccsli.fourthSiteSeqName, realSessInfo);
					boolean fourthSiteShadowing = fourthSiteSeq.isShadowing();
					PairStateCount[] pairCount = fourthSiteSeq.getPairStateCount();
					if (ccsli.isSite4Cmd) {
						fourthSiteShadowing = false;
						pairCount = new PairStateCount[] { new PairStateCount("Suspended", 0) };
					}
					SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName, false,
						fourthSiteShadowing,
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						pairCount,
						"GC",
						true).setGCOnlyModeForCmdChecker(true);

					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

				sessImage = buildSessionInfoImage(realSessInfo, "Suspended",
						false, seqs, ccsli.sourceRole, productionRoleWithMode);
			} else if (cmd.equals("Suspend")) {
				CmdPrompt areYouSure = null;
				CmdCheckerInfo cci = getCmdCheckerInfo(sm);
				FreezePolicyOption fpo1 = null;
				FreezePolicyOption fpo2 = null;
				// Freeze policy options are keyed by "FREEZE_POLICY" followed by the sequence
				// name, for example "FREEZE_POLICYH1-H2". A failed lookup or cast is logged and
				// leaves the option null, which counts as not set.
				try {
					fpo1 = (FreezePolicyOption) sm.getCopyRules().getOptions()
							.get("FREEZE_POLICY" + cci.sequence1Name);
					fpo2 = (FreezePolicyOption) sm.getCopyRules().getOptions()
							.get("FREEZE_POLICY" + cci.sequence2Name);
				} catch (Exception e) {
					Log.exception(this, "checkCmd", e);
				}
				// If either leg is in GC mode, IWNR1871W is used whatever the freeze policy. Its
				// arguments put the session name first.
				if (sm.isRolePairInGCMode(cci.sequence1Name)
						|| sm.isRolePairInGCMode(cci.sequence2Name)) {
					areYouSure = new CmdPrompt("IWNR1871W",
							new String[] { sessionName, cci.sourceSiteName,
									cci.target1SiteName, cci.target2SiteName },
							result.getBaseDate(), 3);
				} else {
					// This covers four cases. Recoverable gives IWNR1838W with a freeze policy set
					// or IWNR1815W without one; not recoverable gives IWNR1839W or IWNR1816W. Only
					// the freeze-policy cases pass 3 as the last argument.
					if (realSessInfo.isRecoverable()) {
						if (isFreezePolicyOptionSet(fpo1)
								|| isFreezePolicyOptionSet(fpo2)) {
							areYouSure = new CmdPrompt("IWNR1838W",
									new String[] { cci.sourceSiteName,
											sessionName, cci.sourceSiteName },
									result.getBaseDate(), 3);
						} else {
							areYouSure = new CmdPrompt("IWNR1815W",
									new String[] { cci.sourceSiteName,
											sessionName }, result.getBaseDate(),
									0);
						}
					} else {
						if (isFreezePolicyOptionSet(fpo1)
								|| isFreezePolicyOptionSet(fpo2)) {
							areYouSure = new CmdPrompt("IWNR1839W",
									new String[] { cci.sourceSiteName,
											sessionName, cci.sourceSiteName },
									result.getBaseDate(), 3);
						} else {
							areYouSure = new CmdPrompt("IWNR1816W",
									new String[] { cci.sourceSiteName,
											sessionName }, result.getBaseDate(),
									0);
						}
					}
				}

				prompts.add(areYouSure);

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				seqList.add(new SequenceInfo(cci.sequence1Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", cci.sequence1Dir));
				seqList.add(new SequenceInfo(cci.sequence2Name, false, true,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", cci.sequence2Dir));

				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(cci.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);
					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList
						.size()]);

				sessImage = buildSessionInfoImage(realSessInfo, "Suspended",
						false, seqs, cci.sourceRole, cci.sourceRole);
			} else if (cmd.startsWith("Suspend")) {
				CmdPrompt areYouSure = null;

				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Suspend");

				// The pair is normalised with the lower-numbered role first, so source H3 and
				// target H1 look up "FREEZE_POLICYH1-H3".
				String sequenceName = buildSequenceName(ccsli.sourceRole, ccsli.targetRole);
				FreezePolicyOption fpo = null;
				try {
					fpo = (FreezePolicyOption) sm.getCopyRules().getOptions()
							.get("FREEZE_POLICY" + sequenceName); //$NON-NLS-1$
				} catch (Exception e) {
					Log.exception(this, "checkCmd", e);
				}

				// A site-4 command uses IWNR1887W naming only the fourth site and the session; the
				// copy type and freeze policy are not consulted.
				if (ccsli.isSite4Cmd) {
					areYouSure = new CmdPrompt("IWNR1887W",
							new String[] { ccsli.fourthSiteName,
									sessionName }, result.getBaseDate(), 0);
				} else {
					// If the sequence's base copy type is GC, IWNR1846W with last argument 3 is
					// used. Otherwise recoverability and freeze policy choose among four messages,
					// as in the all-legs suspend.
					String baseCopyType = sm.getSequenceBaseCopyType(sequenceName);
					if(baseCopyType.equals(SequenceInfo.CopyType.GC.toString())) {
						areYouSure = new CmdPrompt(
								"IWNR1846W",
								new String[] { sessionName, ccsli.sourceSiteName,
										ccsli.targetSiteName }, result.getBaseDate(), 3);
					} else {
						if (realSessInfo.isRecoverable()) {
							if (fpo != null && fpo.isSet())
								areYouSure = new CmdPrompt(
										"IWNR1837W",
										new String[] { ccsli.targetSiteName,
												sessionName, ccsli.sourceSiteName },
										result.getBaseDate(), 3);
							else
								areYouSure = new CmdPrompt(
										"IWNR1803W",
										new String[] { ccsli.targetSiteName,
												sessionName }, result.getBaseDate(),
										0);
						} else {
							// In the non-recoverable freeze case, the third argument is the target
							// site again. In the recoverable case it is the source site.
							if (fpo != null && fpo.isSet())
								areYouSure = new CmdPrompt(
										"IWNR1836W",
										new String[] { ccsli.targetSiteName,
												sessionName, ccsli.targetSiteName },
										result.getBaseDate(), 3);
							else
								areYouSure = new CmdPrompt(
										"IWNR1802W",
										new String[] { ccsli.targetSiteName,
												sessionName }, result.getBaseDate(),
										0);
						}
					}
				}
				prompts.add(areYouSure);

				// Keep the plain production role if the non-action sequence is
				// still shadowing or has pairs beyond the defined state
				String productionRoleWithMode = ccsli.sourceRole + "*"
						+ ccsli.actionSequenceName + "_ONLY";
				SequenceInfo noActionSequence = findSequence(
						ccsli.noActionSequenceName, realSessInfo);
				if (noActionSequence.isShadowing()
						|| hasNonDefinedPairs(noActionSequence)) {
					productionRoleWithMode = ccsli.sourceRole;
				}

				SequenceInfo actionSequence = findSequence(
						ccsli.actionSequenceName, realSessInfo);

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// The role-with-mode and no-action handling match the single-leg stop, and the
				// image state is "Suspended".
				if (ccsli.isSite4Cmd) {
					// make sure we show the cards highlighted for source and target
					// roles that we are Suspending
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						actionSequence.isRecoverable(),
						actionSequence.isShadowing(),
						"n/a",
						actionSequence.getExceptionNum(),
						actionSequence.getRecoverableNum(),
						actionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						actionSequence.getPairStateCount(),
						actionSequence.getBaseCopyType(),
						actionSequence.getSeqDirection(), true)
							.setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
				} else {
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
						false, true, "n/a", 0, 0, 0,
						realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount("Suspended",
								0) }, "MM", ccsli.actionSequenceDir));
				}
				seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
						noActionSequence.isRecoverable(),
						noActionSequence.isShadowing(),
						"n/a",
						noActionSequence.getExceptionNum(),
						noActionSequence.getRecoverableNum(),
						noActionSequence.getNumShadowing(),
						realSessInfo.getNumCopysets(),
						noActionSequence.getPairStateCount(),
						noActionSequence.getBaseCopyType(),
						noActionSequence.getSeqDirection(), true).setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));

				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(ccsli.fourthSiteSeqName, realSessInfo);
					boolean fourthSiteShadowing = fourthSiteSeq.isShadowing();
					PairStateCount[] pairCount = fourthSiteSeq.getPairStateCount();
					if (ccsli.isSite4Cmd) {
						fourthSiteShadowing = false;
						pairCount = new PairStateCount[] { new PairStateCount("Suspended", 0) };
					}
					SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName, false,
						fourthSiteShadowing,
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						pairCount,
						"GC",
						true).setGCOnlyModeForCmdChecker(true);

					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

				sessImage = buildSessionInfoImage(realSessInfo, "Suspended",
						false, seqs, ccsli.sourceRole, productionRoleWithMode);
			} else if (cmd.equals("Release I/O")) {
				CmdPrompt areYouSure = null;
				String sitenames = site1Names;
				if (realSessInfo.getProductionRole().equals("H1")
						|| (realSessInfo.getProductionRole().equals("H2") && realSessInfo.getState().equals("Target Available"))) {
					sitenames = site1Names;
				} else {
					sitenames = site2Names;
				}
				// Unlike the per-leg lookups, these options use the plain keys "FREEZE_POLICY",
				// "HYPERSWAP" and "Hardened Freeze".
				Map<String, Options> opts = sm.getCopyRules().getOptions();
				FreezePolicyOption fpo = (FreezePolicyOption) opts.get("FREEZE_POLICY");
				HyperswapOptions hsOpt = (HyperswapOptions) opts.get("HYPERSWAP");
				ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption) opts.get("Hardened Freeze");
				boolean isZOS = false;
				// The connection check runs only when a freeze policy is set and either the
				// HyperSwap or the hardened-freeze option is set. A connection found for role pair
				// H1-H2 then selects IWNR1867W over IWNR1828W.
				if (fpo != null && fpo.isSet()) {
					if ((hsOpt != null && hsOpt.isSet())
							|| (hfOpt != null && hfOpt.isSet())) {
						IZOSConnectionMonitor zConn = ZOSConnectionFinder
								.findZOSConnectionForSessionBySysplex(
										sessionName, sm, "H1-H2");
						isZOS = ZOSUtility.isConnectedTozOS(zConn);
					}

				}
				if (isZOS) {
					areYouSure = new CmdPrompt("IWNR1867W", new String[] {
							sitenames, sessionName }, result.getBaseDate(), 0);
				} else {
					areYouSure = new CmdPrompt("IWNR1828W", new String[] {
							sitenames, sessionName }, result.getBaseDate(), 0);
				}
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Terminate")) {
				CmdPrompt areYouSure = null;
				CmdCheckerInfo info = getCmdCheckerInfo(sm);

				if (realSessInfo.isRecoverable()
						&& (realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available"))) {
					areYouSure = new CmdPrompt("IWNR1804W",
							new String[] { sessionName }, result.getBaseDate(),
							0);
				} else {
					areYouSure = new CmdPrompt(
							"IWNR1872W",
							new String[] { info.target1SiteName,
									info.target2SiteName, sessionName },
							result.getBaseDate(), 0);
				}

				prompts.add(areYouSure);

				// The image has only the two legs, neither shadowing, with empty pair-state
				// arrays. It has no fourth-site entry even in a four-site session, and its state
				// is "Defined".
				SequenceInfo[] seqs = new SequenceInfo[2];
				seqs[0] = new SequenceInfo(info.sequence1Name, false, false,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "MM", info.sequence1Dir);
				seqs[1] = new SequenceInfo(info.sequence2Name, false, false,
						"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[0], "MM", info.sequence2Dir);

				String productionRole = info.sourceRole;
				String productionRoleWithMode = productionRole;
				String actState = "Defined";

				sessImage = buildSessionInfoImage(realSessInfo, actState, false,
						seqs, productionRole, productionRoleWithMode);
			} else if (cmd.startsWith("Terminate")) {
				CmdPrompt areYouSure = null;
				CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Terminate");
				boolean addCascadedTerminatePrompt = false;
				// These source and target pairs mark a cascaded terminate in a four-site session.
				// For example, production H1 with "Terminate H1->H3" chooses IWNR1889W or
				// IWNR1888W, which add the fourth site as a fourth argument.
				if (isFourSite) {
					if (("H1".equals(ccsli.sourceRole) && "H3".equals(ccsli.targetRole)) ||
						("H2".equals(ccsli.sourceRole) && "H3".equals(ccsli.targetRole)) ||
						("H3".equals(ccsli.sourceRole) && "H1".equals(ccsli.targetRole)) ||
						("H4".equals(ccsli.sourceRole) && "H1".equals(ccsli.targetRole))) {

						addCascadedTerminatePrompt = true;
					}
				}
				SequenceInfo actionSequence = findSequence(ccsli.actionSequenceName, realSessInfo);
				if (ccsli.isSite4Cmd) {
					areYouSure = new CmdPrompt("IWNR1875W",
							new String[] { ccsli.thirdSiteName,
									ccsli.fourthSiteName, sessionName },
							result.getBaseDate(), 0);
				} else {
					// A recoverable action leg in "Suspended" or "Target Available" uses IWNR1876W
					// or IWNR1889W. Any other state uses IWNR1875W or IWNR1888W.
					if (actionSequence.isRecoverable()
							&& (isSequenceInState(actionSequence, "Suspended") ||
								isSequenceInState(actionSequence, "Target Available"))) {
						if (!addCascadedTerminatePrompt) {
							areYouSure = new CmdPrompt(
									"IWNR1876W",
									new String[] { ccsli.sourceSiteName,
											ccsli.targetSiteName, sessionName },
									result.getBaseDate(), 0);
						} else {
							areYouSure = new CmdPrompt(
									"IWNR1889W",
									new String[] { ccsli.sourceSiteName,
											ccsli.targetSiteName, sessionName,
											ccsli.fourthSiteName },
									result.getBaseDate(), 0);
						}
					} else {
						if (!addCascadedTerminatePrompt) {
							areYouSure = new CmdPrompt(
									"IWNR1875W",
									new String[] { ccsli.sourceSiteName,
											ccsli.targetSiteName, sessionName },
									result.getBaseDate(), 0);
						} else {
							areYouSure = new CmdPrompt(
									"IWNR1888W",
									new String[] { ccsli.sourceSiteName,
											ccsli.targetSiteName, sessionName,
											ccsli.fourthSiteName },
									result.getBaseDate(), 0);
						}
					}
				}

				prompts.add(areYouSure);

				SequenceInfo noActionSequence = findSequence(
						ccsli.noActionSequenceName, realSessInfo);

				// default to the session's current production role with mode
				String productionRoleWithMode = realSessInfo
						.getProductionRoleWithMode();

				if (!ccsli.isSite4Cmd) {
					productionRoleWithMode = ccsli.sourceRole + "*"
							+ ccsli.noActionSequenceName + "_ONLY";
				}

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
				// A site-4 terminate shows the fourth-site sequence fully "Defined", via a
				// constructor with one more trailing flag, followed by both legs copied from their
				// live state.
				if (ccsli.isSite4Cmd) {
					seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
							false,
							false,
							"n/a",
							0, 0, 0, realSessInfo.getNumCopysets(),
							new PairStateCount[] { new PairStateCount("Defined", realSessInfo.getNumCopysets()) },
							"GC",
							true, true));
					seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
							noActionSequence.isRecoverable(),
							noActionSequence.isShadowing(),
							"n/a",
							noActionSequence.getExceptionNum(),
							noActionSequence.getRecoverableNum(),
							noActionSequence.getNumShadowing(),
							realSessInfo.getNumCopysets(),
							noActionSequence.getPairStateCount(),
							noActionSequence.getBaseCopyType(),
							noActionSequence.getSeqDirection(),
							true).setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
					seqList.add(new SequenceInfo(ccsli.actionSequenceName,
							actionSequence.isRecoverable(),
							actionSequence.isShadowing(),
							"n/a",
							actionSequence.getExceptionNum(),
							actionSequence.getRecoverableNum(),
							actionSequence.getNumShadowing(),
							realSessInfo.getNumCopysets(),
							actionSequence.getPairStateCount(),
							actionSequence.getBaseCopyType(),
							actionSequence.getSeqDirection(),
							true).setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
				} else {
					// For a normal single-leg terminate, the terminated leg is left out of the
					// image and only the surviving leg is copied.
					seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
							noActionSequence.isRecoverable(),
							noActionSequence.isShadowing(),
							"n/a",
							noActionSequence.getExceptionNum(),
							noActionSequence.getRecoverableNum(),
							noActionSequence.getNumShadowing(),
							realSessInfo.getNumCopysets(),
							noActionSequence.getPairStateCount(),
							noActionSequence.getBaseCopyType(),
							noActionSequence.getSeqDirection(),
							true).setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
				}

				if (isFourSite && !ccsli.isSite4Cmd) {
					SequenceInfo fourthSiteSeq = findSequence(ccsli.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);

					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

				// The image state is "Prepared" for every single-leg terminate.
				sessImage = buildSessionInfoImage(realSessInfo, "Prepared",
						false, seqs, ccsli.sourceRole, productionRoleWithMode);
			} else if (cmd.startsWith("Recover")) {
				CmdPrompt areYouSure = null;
				String currentlyAtSite = sm.getActiveHostLocation();
				boolean oneLegOnly = sm.getProductionRole().endsWith("ONLY");
				String recoverAtSite = cmd.substring("Recover".length());

				String sourceSiteName = site1Names;
				String targetSiteNames = null;
				String rolePair = null;
				// These start as live sequence states, and the branches below replace the ones
				// involved with buildSI entries. Only entries added to seqList appear in the
				// image.
				SequenceInfo seqh1h2Info = sm.getSequenceInfo("H1-H2");
				SequenceInfo seqh1h3Info = sm.getSequenceInfo("H1-H3");
				SequenceInfo seqh2h3Info = sm.getSequenceInfo("H2-H3");
				SequenceInfo seqh3h4Info = sm.getSequenceInfo("H3-H4");
				SequenceInfo seqh1h4Info = sm.getSequenceInfo("H1-H4");

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
				int cps = realSessInfo.getNumCopysets();
				// Any active host other than H1, H2 or H3 is treated as site 4 for the source
				// name.
				if (currentlyAtSite.equals("H1")) {
					sourceSiteName = site1Names;
				} else if (currentlyAtSite.equals("H2")) {
					sourceSiteName = site2Names;
				} else if (currentlyAtSite.equals("H3")) {
					sourceSiteName = site3Names;
				} else {
					sourceSiteName = site4Names;
				}

				// For each pair of current and recover sites, the sequence between them is shown
				// "Target Available". The other leg from the recover site is shown "Defined" when
				// only one leg was running, and "Target Available" otherwise.
				if (recoverAtSite.equals("H2")) {
					targetSiteNames = site2Names;
					if (currentlyAtSite.equals("H1")) {
						seqh1h2Info = buildSI("H1-H2", "Target Available", true,
								cps);
						if (oneLegOnly) {
							seqh2h3Info = buildSI("H2-H3", "Defined", true, cps);
						} else {
							seqh2h3Info = buildSI("H2-H3", "Target Available",
								true, cps);
						}
					} else {
						seqh2h3Info = buildSI("H2-H3", "Target Available",
								true, cps);
						if (oneLegOnly) {
							seqh1h2Info = buildSI("H1-H2", "Defined", false,
								cps);
						} else {
							seqh1h2Info = buildSI("H1-H2", "Target Available",
								false, cps);
						}
					}

					seqList.add(seqh1h2Info);
					seqList.add(seqh2h3Info);
				} else if (recoverAtSite.equals("H3")) {
					targetSiteNames = site3Names;
					if (currentlyAtSite.equals("H1")) {
						seqh1h3Info = buildSI("H1-H3", "Target Available",
								false, cps);
						seqList.add(seqh1h3Info);
						if (!isFourSite) {
							if (oneLegOnly) {
								seqh2h3Info = buildSI("H2-H3", "Defined", false,
									cps);
							} else {
								seqh2h3Info = buildSI("H2-H3",
										"Target Available", false, cps);
							}
							seqList.add(seqh2h3Info);
						} else {
							// In a four-site session, recovering from H1 to H3 shows H3-H4 instead
							// of H2-H3. When both legs ran, H3-H4 is copied with its live
							// shadowing and pair counts as gc-only "GC".
							if (oneLegOnly) {
								seqh3h4Info = buildSI("H3-H4", "Defined", false,
									cps);
							} else {
								rolePair = "H3-H4";
								SequenceInfo h3h4Seq = findSequence(rolePair, realSessInfo);
								seqh3h4Info = new SequenceInfo(rolePair,
									h3h4Seq.isRecoverable(),
									h3h4Seq.isShadowing(),
									"n/a", 0, 0, 0,
									realSessInfo.getNumCopysets(),
									h3h4Seq.getPairStateCount(),
									"GC",
									true).setGCOnlyModeForCmdChecker(true);
							}
							seqList.add(seqh3h4Info);
						}
					} else if (currentlyAtSite.equals("H2")) {
						rolePair = "H2-H3";
						seqh2h3Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);

						seqh2h3Info = buildSI("H2-H3", "Target Available",
								false, cps);
						if (oneLegOnly) {
							seqh1h3Info = buildSI("H1-H3", "Defined", false, cps);
						} else {
							seqh1h3Info = buildSI("H1-H3", "Target Available",
								false, cps);
						}

						seqList.add(seqh1h3Info);
						seqList.add(seqh2h3Info);
					} else {
						rolePair = "H3-H4";
						seqh3h4Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
						if (oneLegOnly) {
							seqh1h3Info = buildSI("H1-H3", "Defined", false, cps);
						} else {
							seqh1h3Info = buildSI("H1-H3", "Target Available",
								false, cps);
						}

						seqList.add(seqh3h4Info);
						seqList.add(seqh1h3Info);
					}
				} else if (recoverAtSite.equals("H1")) {
					targetSiteNames = site1Names;
					if (currentlyAtSite.equals("H2")) {
						seqh1h2Info = buildSI("H1-H2", "Target Available", true,
								cps);
						if (oneLegOnly) {
							seqh1h3Info = buildSI("H1-H3", "Defined", true, cps);
						} else {
							seqh1h3Info = buildSI("H1-H3", "Target Available",
								true, cps);
						}

						seqList.add(seqh1h2Info);
						seqList.add(seqh1h3Info);
					} else if (currentlyAtSite.equals("H3")) {
						seqh1h3Info = buildSI("H1-H3", "Target Available", true,
								cps);
						seqList.add(seqh1h3Info);
						// From H3 to H1 the second entry depends on the layout: H1-H2 "Defined"
						// for one leg, H1-H2 "Target Available" with three sites, or H3-H4 "Target
						// Available" with four sites.
						if (oneLegOnly) {
							seqh1h2Info = buildSI("H1-H2", "Defined", true, cps);
							seqList.add(seqh1h2Info);
						} else if (!isFourSite) {
							seqh1h2Info = buildSI("H1-H2", "Target Available",
								true, cps);
							seqList.add(seqh1h2Info);
						} else {
							seqh3h4Info = buildSI("H3-H4", "Target Available",
								true, cps);
							seqList.add(seqh3h4Info);
						}
					} else {
						seqh1h4Info = buildSI("H1-H4", "Target Available",
								true, cps);
						if (oneLegOnly) {
							seqh1h3Info = buildSI("H1-H3", "Defined", true, cps);
						} else {
							seqh1h3Info = buildSI("H1-H3", "Target Available",
								true, cps);
						}

						seqList.add(seqh1h4Info);
						seqList.add(seqh1h3Info);
					}
				} else if (recoverAtSite.equals("H4")) {
					targetSiteNames = site4Names;
					if (currentlyAtSite.equals("H3")) {
						seqh3h4Info = buildSI("H3-H4", "Target Available",
								true, cps);
						if (oneLegOnly) {
							seqh1h4Info = buildSI("H1-H4", "Defined", true, cps);
						} else {
							seqh1h4Info = buildSI("H1-H4", "Target Available",
								true, cps);
						}

						seqList.add(seqh3h4Info);
						seqList.add(seqh1h4Info);
					} else if (currentlyAtSite.equals("H1")) {
						seqh1h4Info = buildSI("H1-H4", "Target Available",
								true, cps);
						if (oneLegOnly) {
							seqh3h4Info = buildSI("H3-H4", "Defined", true, cps);
						} else {
							seqh3h4Info = buildSI("H3-H4", "Target Available",
								true, cps);
						}

						seqList.add(seqh1h4Info);
						seqList.add(seqh3h4Info);
					}
				}

				// The target site string is trimmed because it is passed as a prompt argument.
				targetSiteNames = targetSiteNames.trim();

				// In a four-site session, the sequence of the other site pair is added as it
				// stands, as gc-only "GC". It is H1-H2 when currently at H3 or H4, and H3-H4
				// otherwise.
				if (isFourSite) {
					String site4SeqName = "H3-H4";
					if (currentlyAtSite.equals("H3") || currentlyAtSite.equals("H4")) {
						site4SeqName = "H1-H2";
					}
					SequenceInfo fourthSiteSeq = findSequence(site4SeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(site4SeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);
					seqList.add(site4);

					// add the other 2 site sequence to the list for the CmdChecker
					String other4SiteSeqName = null;
					// Recovering at H1 or H3 also adds the other pair as "Target Available" with
					// direction true. For example, a recover at H1 adds H3-H4.
					if (recoverAtSite.equals("H1")) {
						other4SiteSeqName = "H3-H4";
					} else if (recoverAtSite.equals("H3")) {
						other4SiteSeqName = "H1-H2";
					}

					if (other4SiteSeqName != null) {
						SequenceInfo other4Site = buildSI(other4SiteSeqName, "Target Available", true, cps);
						seqList.add(other4Site);
					}

				}

				areYouSure = new CmdPrompt("IWNR1873W", new String[] {
						sourceSiteName, targetSiteNames, sessionName },
						result.getBaseDate(), 0);
				prompts.add(areYouSure);

				SequenceInfo[] seqs = seqList
						.toArray(new SequenceInfo[seqList.size()]);

				// The image takes the recover site as both production role and role-with-mode, and
				// keeps the session's current shadowing flag.
				sessImage = buildSessionInfoImage(realSessInfo,
						"Target Available", realSessInfo.isShadowing(), seqs,
						recoverAtSite, recoverAtSite);
			} else if (cmd.startsWith("Failover")) {
				CmdPrompt areYouSure = null;
				String prodRole = sm.getActiveHostLocation();
				String targetRole = cmd.substring("Failover".length());
				String sourceSiteName = site1Names;
				String targetSiteNames = null;
				String rolePair = null;
				SequenceInfo seqh1h2Info = sm.getSequenceInfo("H1-H2");
				SequenceInfo seqh1h3Info = sm.getSequenceInfo("H1-H3");
				SequenceInfo seqh2h3Info = sm.getSequenceInfo("H2-H3");
				SequenceInfo seqh3h4Info = sm.getSequenceInfo("H3-H4");
				SequenceInfo seqh1h4Info = sm.getSequenceInfo("H1-H4");

				if (prodRole.equals("H1")) {
					sourceSiteName = site1Names;
				} else if (prodRole.equals("H2")) {
					sourceSiteName = site2Names;
				} else if (prodRole.equals("H3")) {
					sourceSiteName = site3Names;
				} else {
					sourceSiteName = site4Names;
				}

				// Each matching case replaces one sequence with a non-shadowing "MM" entry whose
				// copysets are all "Target Available" and whose direction is true. The rest keep
				// their live state from the state manager.
				if (targetRole.equals("H2")) {
					targetSiteNames = site2Names;
					if (prodRole.equals("H3")) {
						if (!isFourSite) {
							rolePair = "H2-H3";
							seqh2h3Info = new SequenceInfo(rolePair, false,
									false, "n/a", 0, 0, 0,
									realSessInfo.getNumCopysets(),
									new PairStateCount[] { new PairStateCount(
											"Target Available",
											realSessInfo.getNumCopysets()) },
									"MM", true);
						} else {
							rolePair = "H1-H2";
							seqh1h2Info = new SequenceInfo(rolePair, false,
									false, "n/a", 0, 0, 0,
									realSessInfo.getNumCopysets(),
									new PairStateCount[] { new PairStateCount(
											"Target Available",
											realSessInfo.getNumCopysets()) },
									"MM", true);
						}
					} else {
						rolePair = "H1-H2";
						seqh1h2Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					}
				}
				if (targetRole.equals("H3")) {
					targetSiteNames = site3Names;
					if (prodRole.equals("H1")) {
						rolePair = "H1-H3";
						seqh1h3Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);

					} else if (prodRole.equals("H2")) {
						rolePair = "H2-H3";
						seqh2h3Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					} else if (prodRole.equals("H4")) {
						rolePair = "H3-H4";
						seqh2h3Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					}
				}
				if (targetRole.equals("H4")) {
					targetSiteNames = site4Names;
					if (prodRole.equals("H1")) {
						if (!isFourSite) {
							rolePair = "H1-H3";
							seqh1h3Info = new SequenceInfo(rolePair, false,
									false, "n/a", 0, 0, 0,
									realSessInfo.getNumCopysets(),
									new PairStateCount[] { new PairStateCount(
											"Target Available",
											realSessInfo.getNumCopysets()) },
									"MM", true);
						} else {
							rolePair = "H3-H4";
							seqh3h4Info = new SequenceInfo(rolePair, false,
									false, "n/a", 0, 0, 0,
									realSessInfo.getNumCopysets(),
									new PairStateCount[] { new PairStateCount(
											"Target Available",
											realSessInfo.getNumCopysets()) },
									"MM", true);
						}
					} else {
						rolePair = "H3-H4";
						seqh3h4Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					}
				}
				if (targetRole.equals("H1")) {
					targetSiteNames = site1Names;
					if (prodRole.equals("H2")) {
						rolePair = "H1-H2";
						seqh1h2Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					} else if (prodRole.equals("H3")) {
						rolePair = "H1-H3";
						seqh1h3Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					} else if (prodRole.equals("H4")) {
						rolePair = "H1-H4";
						seqh1h4Info = new SequenceInfo(rolePair, false, false,
								"n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										"Target Available", realSessInfo
												.getNumCopysets()) }, "MM", true);
					}
				}
				targetSiteNames = targetSiteNames.trim();
				areYouSure = new CmdPrompt("IWNR1873W", new String[] {
						sourceSiteName, targetSiteNames, sessionName },
						result.getBaseDate(), 0);
				prompts.add(areYouSure);
				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(
						3);
				// Entries are added in the order of the participating sequences, each matched by
				// name to at most one entry because of the continue statements. H3-H4 and H1-H4
				// entries are considered only in a four-site session.
				for (String seq : sm.getParticipatingSequences()) {
					if (seqh1h2Info.getSequenceName().equals(seq)) {
						seqList.add(seqh1h2Info);
						continue;
					}
					if (seqh1h3Info.getSequenceName().equals(seq)) {
						seqList.add(seqh1h3Info);
						continue;
					}
					if (seqh2h3Info.getSequenceName().equals(seq)) {
						seqList.add(seqh2h3Info);
						continue;
					}
					if (isFourSite && seqh3h4Info.getSequenceName().equals(seq)) {
						seqList.add(seqh3h4Info);
						continue;
					}
					if (isFourSite && seqh1h4Info.getSequenceName().equals(seq)) {
						seqList.add(seqh1h4Info);
					}
				}
				SequenceInfo[] seqsForCmdChecker = seqList
						.toArray(new SequenceInfo[seqList.size()]);

				// The image is "Suspended" with the active host as production role, but it keeps
				// the session's current production role as role-with-mode.
				sessImage = buildSessionInfoImage(
						realSessInfo,
						"Suspended",
						realSessInfo.isShadowing(),
						seqsForCmdChecker,
						prodRole,
						realSessInfo.getProductionRole()
				);
			} else if (cmd.equals("AddCopySets")) {
				if ((!realSessInfo.getProductionRole().equals("H1"))
						&& realSessInfo.containsSVCCopySets()) {
					CmdPrompt areYouSure = new CmdPrompt("IWNR1832E",
							new String[] { sessionName }, result.getBaseDate(),
							2);
					prompts.add(areYouSure);
				}
			} else if (cmd.equals("Confirm Production at Site 1")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site1Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Confirm Production at Site 2")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site2Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Confirm Production at Site 3")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site3Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Confirm Production at Site 4")) {
				CmdPrompt areYouSure = null;
				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site4Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Re-enable Original Direction")) {
				CmdPrompt areYouSure = null;
				String prodRole = sm.getActiveHostLocation();
				String prevProdRole = sm.getCopyRules().getLastKnownStartRole();
				String siteNameA = null;
				String siteNameB = null;
				if (prodRole.equals("H1")) {
					siteNameA = site1Names;
					if(prevProdRole.equals("H2")) {
						siteNameB = site3Names;
					} else {
						siteNameB = site2Names;
					}
				} else if (prodRole.equals("H2")) {
					siteNameA = site2Names;
					if(prevProdRole.equals("H3")) {
						siteNameB = site1Names;
					} else {
						siteNameB = site3Names;
					}
				} else if (prodRole.equals("H3")) {
					siteNameA = site3Names;
					if(prevProdRole.equals("H1")) {
						siteNameB = site2Names;
					} else if(prevProdRole.equals("H2")) {
						siteNameB = site1Names;
					} else if(prevProdRole.equals("H4")) {
						siteNameB = site1Names;
					}
				} else if (prodRole.equals("H4")) {
					siteNameA = site4Names;
					if(prevProdRole.equals("H3")) {
						siteNameB = site1Names;
					} else {
						siteNameB = site3Names;
					}
				}
				areYouSure = new CmdPrompt("IWNR1874W", new String[] {
						siteNameA, siteNameB, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);
				sessImage = null;
			} else if (cmd.equals("Set Production to Site 1")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site1Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null;
			} else if (cmd.equals("Set Production to Site 2")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site2Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null;
			} else if (cmd.equals("Set Production to Site 3")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site3Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null;
			} else if (cmd.equals("Set Production to Site 4")) {
				CmdPrompt areYouSure = null;

				areYouSure = new CmdPrompt("IWNR1868W", new String[] {
						site4Names, sessionName }, result.getBaseDate(), 3);
				prompts.add(areYouSure);

				sessImage = null;
			} else if (cmd.startsWith("HyperSwap")) {
				CmdPrompt areYouSure = null;
				String targetRole = cmd.substring(cmd.length() - 2);
				CmdCheckerInfo info = getCmdCheckerInfo(sm, cmd);
				areYouSure = new CmdPrompt("IWNR1823W", new String[] {
						realSessInfo.getProductionRole(), targetRole,
						sessionName }, result.getBaseDate(), 0);

				// For source H1 and target H2, the primary sequence is H1-H2 and the others are
				// H1-H3 and H2-H3.
				String sequenceName1 = info.getPrimarySequence();
				String sequenceName2 = info.getOtherSequences()[0];
				String sequenceName3 = info.getOtherSequences()[1];
				boolean isSequence2Activated = sm
						.isSequenceActivated(sequenceName2);
				boolean isSequence3Activated = sm
						.isSequenceActivated(sequenceName3);

				String sequence2State = isSequence2Activated ? "Target Available"
						: "Defined";
				String sequence3State = isSequence3Activated ? "Target Available"
						: "Defined";

				// Each other sequence takes the reverse of its current direction. If it contains
				// the target role, its direction is instead whether it starts with that role; for
				// target H2, H2-H3 gives true.
				boolean sequence2Direction = !sm.getSequenceInfo(sequenceName2)
						.getSeqDirection();
				if (sequenceName2.contains(targetRole)) {
					sequence2Direction = sequenceName2.startsWith(targetRole);
				}
				boolean sequence3Direction = !sm.getSequenceInfo(sequenceName3)
						.getSeqDirection();
				if (sequenceName3.contains(targetRole)) {
					sequence3Direction = sequenceName3.startsWith(targetRole);
				}

				ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(
						3);
				// The primary sequence is shown recoverable and not shadowing, with all copysets
				// "Target Available" and its current direction reversed.
				seqList.add(new SequenceInfo(sequenceName1, true, false, "n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						new PairStateCount[] { new PairStateCount(
								"Target Available", realSessInfo
										.getNumCopysets()) }, "MM", !sm
								.getSequenceInfo(sequenceName1)
								.getSeqDirection()));
				// An activated other sequence is shown recoverable and "Target Available", and a
				// non-activated one is shown "Defined".
				seqList.add(new SequenceInfo(sequenceName2,
						isSequence2Activated, false, "n/a", 0, 0, 0, realSessInfo
								.getNumCopysets(),
						new PairStateCount[] { new PairStateCount(
								sequence2State, realSessInfo.getNumCopysets()) },
						"MM", sequence2Direction));
				seqList
						.add(new SequenceInfo(info.getOtherSequences()[1],
								isSequence3Activated, false, "n/a", 0, 0, 0,
								realSessInfo.getNumCopysets(),
								new PairStateCount[] { new PairStateCount(
										sequence3State, realSessInfo
												.getNumCopysets()) }, "MM",
								sequence3Direction));

				if (isFourSite) {
					SequenceInfo fourthSiteSeq = findSequence(info.fourthSiteSeqName, realSessInfo);
					SequenceInfo site4 = new SequenceInfo(info.fourthSiteSeqName, false,
						fourthSiteSeq.isShadowing(),
						"n/a",
						0, 0, 0, realSessInfo.getNumCopysets(),
						fourthSiteSeq.getPairStateCount(),
						"GC",
						true).setGCOnlyModeForCmdChecker(true);

					seqList.add(site4);
				}

				SequenceInfo[] seqs = seqList
						.toArray(new SequenceInfo[seqList.size()]);

				// The role-with-mode gets the suffix "*[postHS]", for example "H2*[postHS]". The
				// prompt is added after the image is built, but it is still the branch's only
				// prompt before the common ones.
				sessImage = buildSessionInfoImage(realSessInfo,
						"Target Available", false, seqs, targetRole,
						targetRole + "*" + "[postHS]");
				prompts.add(areYouSure);
			}
			// These common prompts are appended for every command, after any prompt from the
			// branch.
			addPersistentReservePrompt(sessionName, cmd, result, prompts);
			addNoCopyWarningPrompt(sessionName, cmd, result, prompts);
			// Commands without an image branch, and the prompt-only commands, leave sessImage
			// null, which is stored as is.
			result.setCmdPrompts(prompts
					.toArray(new CmdPrompt[prompts.size()]));
			result.setSessionInfo(sessImage);
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}
		Log.exit(this, METHOD);
	}

	/**
	 * Adds the target role, taken as the command's last two characters, to the info built from the
	 * starting production role. getPrimarySequence needs that target role.
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm, String cmd) {
		CmdCheckerInfo info = getCmdCheckerInfo(sm);
		info.targetRole = cmd.substring(cmd.length() - 2);

		return info;
	}
	/**
	 * Builds a non-recoverable, non-shadowing "MM" sequence with every copyset in one state. For
	 * example, cpSetCount 5 and "Defined" gives one pair-state entry ("Defined", 5).
	 */
	private SequenceInfo buildSI(String seqName, String state,
			boolean direction, int cpSetCount) {
		return new SequenceInfo(seqName, false, false, "n/a", 0, 0, 0,
				cpSetCount, new PairStateCount[] { new PairStateCount(state,
						cpSetCount) }, "MM", direction);
	}

	/**
	 * Compares only the second character of each role, which works for single-digit roles such as
	 * H1 to H4.
	 */
	private String buildSequenceName(String sourceRole, String targetRole) {
		// e.g. source H2, target H3 gives H2-H3
		String sequenceName = sourceRole + "-" + targetRole;
		// keep the lower-numbered role first
		if (sourceRole.charAt(1) > targetRole.charAt(1)) {
			sequenceName = targetRole + "-" + sourceRole;
		}
		return sequenceName;
	}

	/**
	 * Delegates to SVCUtils to test the hardware type string.
	 */
	protected boolean isSVC(String hw) {
		if (SVCUtils.isSVCDeviceType(hw)) {
			return true;
		}
		return false;

	}

	/**
	 * Linear scan of the session's sequences, returning the first exact name match or null.
	 * Callers here use the result without a null check, so the name must be one of the session's
	 * sequences.
	 */
	private SequenceInfo findSequence(String sequenceName, SessionInfo sessInfo) {
		for (SequenceInfo seq : sessInfo.getSequences()) {
			if (sequenceName.equals(seq.getSequenceName())) {
				return seq;
			}
		}

		// we did not find it
		return null;
	}

	/**
	 * Only state names are checked, not counts, so an entry ("Suspended", 0) still counts as
	 * non-defined. An empty array returns false.
	 */
	private boolean hasNonDefinedPairs(SequenceInfo si) {
		for (PairStateCount count : si.getPairStateCount()) {
			if (!count.getStateName().equals("Defined"))
				return true;
		}
		return false;
	}

	/**
	 * Maps the starting production role to a source site, two target sites and two sequences with
	 * directions. Any role other than H1, H2 or H3 takes the H4 mapping; for example, H4 gives
	 * H3-H4 and H1-H4, both with direction false.
	 */
	private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm) {
		CmdCheckerInfo cci = new CmdCheckerInfo();
		cci.sourceRole = sm.getCopyRules().getStartingProductionRole();
		boolean is4Site = is4SiteSession(sm.getCopyRules());
		if (cci.sourceRole.equals("H1")) {
			cci.sourceSiteName = site1Names;
			cci.target1SiteName = site2Names;
			cci.target2SiteName = site3Names;
			cci.sequence1Name = "H1-H2";
			cci.sequence1Dir = true;
			cci.sequence2Name = "H1-H3";
			cci.sequence2Dir = true;
		} else if (cci.sourceRole.equals("H2")) {
			cci.sourceSiteName = site2Names;
			cci.target1SiteName = site1Names;
			cci.target2SiteName = site3Names;
			cci.sequence1Name = "H1-H2";
			cci.sequence1Dir = false;
			cci.sequence2Name = "H2-H3";
			cci.sequence2Dir = true;
		} else if (cci.sourceRole.equals("H3")) {
			// With three sites, H3 feeds H1 and H2 through the reversed sequences H1-H3 and H2-H3.
			// With four sites, it feeds H1 through H1-H3 and H4 through H3-H4.
			if (!is4Site) {
				cci.sourceSiteName = site3Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site2Names;
				cci.sequence1Name = "H1-H3";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H2-H3";
				cci.sequence2Dir = false;
			} else {
				cci.sourceSiteName = site3Names;
				cci.target1SiteName = site1Names;
				cci.target2SiteName = site4Names;
				cci.sequence1Name = "H1-H3";
				cci.sequence1Dir = false;
				cci.sequence2Name = "H3-H4";
				cci.sequence2Dir = true;
			}
		} else {
			cci.sourceSiteName = site4Names;
			cci.target1SiteName = site3Names;
			cci.target2SiteName = site1Names;
			cci.sequence1Name = "H3-H4";
			cci.sequence1Dir = false;
			cci.sequence2Name = "H1-H4";
			cci.sequence2Dir = false;
		}
		// In a four-site session, the other site pair is H3-H4 when the source is H1 or H2, and
		// H1-H2 when the source is H3 or H4.
		if (is4Site) {
			if (cci.sourceRole.equals("H1") || cci.sourceRole.equals("H2")) {
				cci.fourthSiteName = site4Names;
				cci.fourthSiteSeqName = "H3-H4";
			} else { // assume that this is either H3 or H4 as source
				cci.fourthSiteName = site2Names;
				cci.fourthSiteSeqName = "H1-H2";
			}
		}
		return cci;
	}

	/**
	 * Same short-name test checkCmd uses, applied to any copy rules passed in.
	 */
	private boolean is4SiteSession(CopyRules rules) {
		String shortName = rules.getShortName();
		if("MT_MM_MM_4Site".equals(shortName)) {
			return true;
		}
		return false;
	}

	/**
	 * Strips the command prefix, trims the rest and removes "->". The first two characters become
	 * roleX and the rest roleY: "Stop H1->H2" with type "Stop" gives "H1H2", so roleX is H1 and
	 * roleY is H2. The source is always the starting production role, whatever the text says.
	 */
	protected static CmdCheckerSingleLegInfo figureOutRoles(CmdCheckerSingleLegInfo ccsli, String startingProductionRole, String cmd, String cmdType) {
		String rolePair = cmd.substring(cmdType.length()); // e.g. "Stop H1->H2"
		rolePair = rolePair.trim();
		rolePair = rolePair.replaceAll("->", "");
		String roleX = rolePair.substring(0, 2);
		String roleY = rolePair.substring(2);

		ccsli.sourceRole = startingProductionRole;
		// a cascaded Terminate may name a pair that does not start at the production role
		if (cmd.startsWith("Terminate") && !(roleX.equals(startingProductionRole))) {
			ccsli.targetRole = roleX;
		} else {
			ccsli.targetRole = roleY;
		}
		return ccsli;
	}

	/**
	 * Same parse as figureOutRoles, returning only the first role of the pair.
	 */
	private static String getRoleX(String cmd, String cmdType) {
		String rolePair = cmd.substring(cmdType.length());
		rolePair = rolePair.trim();
		rolePair = rolePair.replaceAll("->", "");
		String roleX = rolePair.substring(0, 2);
		return roleX;
	}

	/**
	 * A site-4 command means a four-site session where the first role in the text differs from the
	 * starting production role. Production H1 with "Stop H3->H4" is one; since the target H4 is
	 * not H2, it resolves to action H1-H3 and no-action H1-H2.
	 */
	private CmdCheckerSingleLegInfo getCmdCheckerInfoSingleLeg(StateMgr sm, String cmd, String cmdType) {
		CmdCheckerSingleLegInfo ccsli = new CmdCheckerSingleLegInfo();

		ccsli = figureOutRoles(ccsli, sm.getCopyRules().getStartingProductionRole(), cmd, cmdType);

		boolean is4Site = is4SiteSession(sm.getCopyRules());
		if(is4Site) {
			String cmdSource = getRoleX(cmd, cmdType);
			Log.trace(this, "getCmdCheckerSingleLeg", "cmd: cmdSource: " + cmdSource + " startingProductionRole: " + sm.getCopyRules().getStartingProductionRole());
			if (!sm.getCopyRules().getStartingProductionRole().equals(cmdSource)) {
				ccsli.isSite4Cmd = true;
			}
		}

		// Within each source role, the target chooses which sequence is the action and which is
		// left alone. The direction is false whenever the source is the higher-numbered end of the
		// action sequence.
		if (ccsli.sourceRole.startsWith("H1")) {
			ccsli.sourceSiteName = site1Names;
			if (ccsli.targetRole.equals("H2")) {
				ccsli.targetSiteName = site2Names;
				ccsli.actionSequenceName = "H1-H2";
				ccsli.noActionSequenceName = "H1-H3";
			} else {
				ccsli.targetSiteName = site3Names;
				ccsli.actionSequenceName = "H1-H3";
				ccsli.noActionSequenceName = "H1-H2";
			}
			ccsli.actionSequenceDir = true;
		} else if (ccsli.sourceRole.startsWith("H2")) {
			ccsli.sourceSiteName = site2Names;
			if (ccsli.targetRole.equals("H1")) {
				ccsli.targetSiteName = site1Names;
				ccsli.actionSequenceName = "H1-H2";
				ccsli.noActionSequenceName = "H2-H3";
				ccsli.actionSequenceDir = false;
			} else {
				ccsli.targetSiteName = site3Names;
				ccsli.actionSequenceName = "H2-H3";
				ccsli.noActionSequenceName = "H1-H2";
				ccsli.actionSequenceDir = true;
			}
		} else if (ccsli.sourceRole.startsWith("H3")) {
			ccsli.sourceSiteName = site3Names;
			if (!is4Site) {
				if (ccsli.targetRole.equals("H1")) {
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H3";
					ccsli.noActionSequenceName = "H2-H3";
				} else {
					ccsli.targetSiteName = site2Names;
					ccsli.actionSequenceName = "H2-H3";
					ccsli.noActionSequenceName = "H1-H3";
				}
				ccsli.actionSequenceDir = false;
			} else {
				if (ccsli.targetRole.equals("H1")) {
					ccsli.targetSiteName = site1Names;
					ccsli.actionSequenceName = "H1-H3";
					ccsli.noActionSequenceName = "H3-H4";
					ccsli.actionSequenceDir = false;
				} else {
					ccsli.targetSiteName = site4Names;
					ccsli.actionSequenceName = "H3-H4";
					ccsli.noActionSequenceName = "H1-H3";
					ccsli.actionSequenceDir = true;
				}
			}
		} else {
			ccsli.sourceSiteName = site4Names;
			if (ccsli.targetRole.equals("H1")) {
				ccsli.targetSiteName = site1Names;
				ccsli.actionSequenceName = "H1-H4";
				ccsli.noActionSequenceName = "H3-H4";
				ccsli.actionSequenceDir = false;
			} else {
				ccsli.targetSiteName = site3Names;
				ccsli.actionSequenceName = "H3-H4";
				ccsli.noActionSequenceName = "H1-H4";
				ccsli.actionSequenceDir = false;
			}
		}

		// The third and fourth site names and the fourth-site sequence follow the same H1/H2
		// versus H3/H4 split as getCmdCheckerInfo.
		if (is4Site) {
			if (ccsli.sourceRole.equals("H1") || ccsli.sourceRole.equals("H2")) {
				ccsli.thirdSiteName = site3Names;
				ccsli.fourthSiteName = site4Names;
				ccsli.fourthSiteSeqName = "H3-H4";
			} else { // assume that this is either H3 or H4 as source
				ccsli.thirdSiteName = site1Names;
				ccsli.fourthSiteName = site2Names;
				ccsli.fourthSiteSeqName = "H1-H2";
			}
		}
		return ccsli;
	}

	/**
	 * Per-command result of getCmdCheckerInfoSingleLeg; the single-leg branches in checkCmd read
	 * its fields directly.
	 */
	public static class CmdCheckerSingleLegInfo {
		String sourceRole;
		String targetRole;

		String sourceSiteName;
		String targetSiteName;

		String actionSequenceName;
		String noActionSequenceName;
		/**
		 * Defaults to true; some branches of getCmdCheckerInfoSingleLeg leave it unassigned.
		 */
		boolean actionSequenceDir = true;

		String thirdSiteName;
		String fourthSiteName;
		String fourthSiteSeqName; // sequence of the other site pair in a 4-site session
		/**
		 * True only in a four-site session when the command's first role differs from the starting
		 * production role.
		 */
		boolean isSite4Cmd = false;
	}

	/**
	 * Result of getCmdCheckerInfo, holding the site names and sequence directions for commands
	 * that act on both legs. targetRole is set only by the two-argument overload.
	 */
	class CmdCheckerInfo {
		String sourceRole = null;
		String targetRole = null;

		String sourceSiteName = null;
		String target1SiteName = null;
		String target2SiteName = null;
		String sequence1Name = null;
		String sequence2Name = null;
		boolean sequence1Dir = true;
		boolean sequence2Dir = true;

		String fourthSiteName = null;
		boolean fourthSiteSeqDir = true;
		String fourthSiteSeqName = null;

		/**
		 * Reads the digits after the first character of each role and puts the lower number first.
		 * Source H3 and target H1 give "H1-H3". It needs targetRole to be set.
		 */
		private String getPrimarySequence() {
			int sourceRoleNum = Integer.valueOf(sourceRole.substring(1));
			int targetRoleNum = Integer.valueOf(targetRole.substring(1));
			if (targetRoleNum > sourceRoleNum) {
				return sourceRole + "-" + targetRole;
			} else {
				return targetRole + "-" + sourceRole;
			}
		}

		/**
		 * Returns the two sequences other than the primary in a three-site layout. Any primary
		 * other than H1-H2, H1-H3 or H2-H3 gets H1-H3 and H1-H4.
		 */
		private String[] getOtherSequences() {
			if (getPrimarySequence().equals("H1-H2")) {
				return new String[] { "H1-H3", "H2-H3" };
			} else if (getPrimarySequence().equals("H1-H3")) {
				return new String[] { "H1-H2", "H2-H3" };
			} else if (getPrimarySequence().equals("H2-H3")) {
				return new String[] { "H1-H2", "H1-H3" };
			} else {
				return new String[] { "H1-H3", "H1-H4" };
			}
		}
	}
	/**
	 * A null option, which failed lookups leave behind, counts as not set.
	 */
	private boolean isFreezePolicyOptionSet(FreezePolicyOption fpo) {
		return (fpo != null && fpo.isSet());
	}

}
