/*
 * Predicts which confirmation prompts a session command should raise and what the session will
 * look like after it runs. checkCmd reads the copy rules, sites and SessionInfo from the session's
 * StateMgr, stores site names in fields, then tests the command text against an if/else chain
 * whose order matters because later branches use startsWith. Each branch adds CmdPrompt objects
 * and usually predicted SequenceInfo rows for buildSessionInfoImage; both end up in the
 * CheckCmdResult. getCmdCheckerInfo and getCmdCheckerInfoSingleLeg map the starting production
 * role and command to site and role pair names, reading the site fields checkCmd sets first.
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

/**
 * The copy rules short name picks the session flavour: MT_MM_GM_4Site, MT_MM_GMPractice,
 * MT_MM_GM_XIV, or, for any other name, the plain three-site layout. Role names such as H1 or
 * H2-H3 then pick sequences by exact name from the current SessionInfo. checkCmd stores site names
 * in instance fields before calling its helpers, so an instance carries the names from its most
 * recent call. Apart from the overridden checkCmd, every method here is a helper: isSVC and
 * figureOutRoles are protected, the rest private.
 */
public class MT_MM_GM_CmdChecker extends CmdChecker {

    // number of sites the session is expected to have (3, or 4 for a four site session)
    private int siteLocations = 3;

    /**
     * Display names for sites 1 to 4, taken from sites[0] to sites[3] at the start of each
     * checkCmd call. They are read as prompt arguments and by getCmdCheckerInfo,
     * getCmdCheckerInfoSingleLeg and getSiteFromProductionName. site4Names is assigned only for
     * four-site sessions, so in a three-site session it keeps whatever an earlier call left there,
     * or null if no call has set it.
     */
    protected String site1Names;
    protected String site2Names;
    protected String site3Names;
    protected String site4Names;

    /**
     * Nothing is returned; the outcome is written into result through setCmdPrompts and
     * setSessionInfo at the end, and only if no exception was thrown before then. cmd is compared
     * case-sensitively with equals and startsWith. A command that matches no branch still gets the
     * two base class prompt checks and a null image.
     */
    @Override
    public void checkCmd(String sessionName, String cmd, CheckCmdResult result) {
        final String METHOD = "checkCmd";

        Log.entry(this, METHOD, sessionName+"|"+cmd);

        try {
            // Prompts keep the order they are added in: the branch's own prompt first, then
            // whatever the two base class checks append after the chain.
            ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
            SessionInfo sessImage = null;

            // Every other input comes from this StateMgr: copy rules, current SessionInfo, site
            // list, active host location, production role, participating sequences, base copy
            // types, and per role pair mode queries such as isRolePairInMMMode and
            // isSequenceGCModeOnly.
            StateMgr sm = CSM.getCSM().getSessionManager().getSessionStateMgr(
                    sessionName);
            // The copy rules supply the short name that picks the session flavour, the starting
            // production role that the helper methods key on, the role pairs returned by
            // getSequenceByJob, and the option map read for freeze policy, HyperSwap and hardened
            // freeze settings.
            CopyRules rules = sm.getCopyRules();
            // realSessInfo is the session as it is now. Branches call only getters on it and on
            // the SequenceInfo objects findSequence returns from it, and build new SequenceInfo
            // rows for the prediction. Its copy set count is the total each predicted row reports;
            // with 10 copy sets, a row built by buildSI holds one pair count of 10.
            SessionInfo realSessInfo = sm.getSessionInfo();
            // Same test as is4SiteSession, done once here; it sets the expected site count and
            // decides whether the fourth-site pair is added to the Suspend, Terminate, Recover and
            // HyperSwap images.
            boolean isFourSite = false;
            if( "MT_MM_GM_4Site".equals(rules.getShortName()) )
                isFourSite = true;

            // Under MT_MM_GM_XIV rules the Start, single-leg Start and HyperSwap branches model
            // legs differently: the first leg is marked with the IOS load state HS_Cmd_Available,
            // the second leg of a full Start is GM with no FC row, and HyperSwap shows legs
            // Prepared instead of Target Available.
            boolean isXIVSess = isXIVSession(rules);

            SessionSite[] sites = sm.getSessionSites();
            // The expected count is 4 for MT_MM_GM_4Site rules and 3 for every other short name,
            // practice and MT_MM_GM_XIV included. The thrown Exception is caught by the handler at
            // the end of this method and logged, so a session with the wrong number of sites gets
            // neither prompts nor an image in result.
            siteLocations = isFourSite ? 4 : 3;
            if (sites.length != siteLocations){
                Log.trace(this, METHOD, "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
                throw new Exception("Session should have had "+siteLocations+" sites");
            }

            // These fields must be set before any branch runs, because prompt arguments and the
            // CmdCheckerInfo helpers read the fields rather than the local sites array. The length
            // check above makes these indexed reads stay inside the array, including sites[3],
            // which is read only for four-site sessions.
            site1Names = buildLocationString( sites[0].getLocationNames() );
            site2Names = buildLocationString( sites[1].getLocationNames() );
            site3Names = buildLocationString( sites[2].getLocationNames() );
            if (isFourSite){
                site4Names = buildLocationString( sites[3].getLocationNames() );
            }

            // The H1 start and the four-site H3 start share one branch because getCmdCheckerInfo
            // derives the source site, both target sites and both legs from the rules' starting
            // production role, not from the command text. Example: starting role H1, non-practice,
            // gives H1-H2 and H1-H3, both with direction true; starting role H3 in a four-site
            // session gives H3-H4 (true) and H1-H3 (false).
            if (cmd.equals("Start H1->H2 H1->H3")
                    || cmd.equals("Start H3->H4 H3->H1")) {
                String msg = "IWNR1813W";
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                // Arguments are the source site, first target site, second target site and session
                // name, in that order; the StartGC and full Stop branches use the same
                // four-argument shape with their own message ids.
                CmdPrompt areYouSure = new CmdPrompt(msg, new String[] {
                        cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName,
                        sessionName},
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                // Without MT_MM_GM_XIV rules the image has three shadowing rows: the first leg as
                // MM, the second as GC, and the sequence returned by rules.getSequenceByJob(9) as
                // FC with direction true. Each row has zero exception, recoverable and shadowing
                // counts, an empty pair count array and the session's full copy set count.
                if( !isXIVSess ){
                    seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "MM", cci.sequence1Dir));
                    seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", cci.sequence2Dir));
                    seqList.add(new SequenceInfo(rules.getSequenceByJob(9), false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "FC", true));
                } else {
                    // Under MT_MM_GM_XIV rules there is no FC row: the first leg is MM marked
                    // HS_Cmd_Available through setIOSLoadStateForCmdChecker, whose return value is
                    // the row itself so it can be added in one expression, and the second leg is
                    // GM.
                    seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "MM", cci.sequence1Dir)
                            .setIOSLoadStateForCmdChecker(SequenceInfo.IOSLoadState.HS_Cmd_Available));
                    seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GM", cci.sequence2Dir));
                }
                // Practice sessions, short name MT_MM_GMPractice, add one more FC row, the
                // sequence rules.getSequenceByJob(4) returns, predicted not shadowing with
                // direction false.
                if (isPracticeSession(rules)) {
                    seqList.add(new SequenceInfo(rules.getSequenceByJob(4), false, false, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "FC", false));
                }
                // In four-site sessions the far pair (H3-H4 when the starting role is H1 or H2,
                // otherwise H1-H2, per getCmdCheckerInfo) is shown with its present shadowing flag
                // and pair counts, but as GC with GC-only mode and zero exception, recoverable and
                // shadowing counters.
                if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    SequenceInfo fourthSiteSeq = findSequence( cci.fourthSiteSeqName, realSessInfo);
                    SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                // toArray with a presized array fills that array in list order, so the image lists
                // rows in exactly the order they were added above.
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                // Both role arguments are the starting production role, so a full start predicts
                // the plain role, for example H1, with no mode suffix, state Preparing and session
                // shadowing false.
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        cci.sourceRole, cci.sourceRole);
            }
            else if (cmd.equals("Start H2->H1 H2->H3")
                    || cmd.equals("Start H4->H3 H4->H1")) {
                String msg = "IWNR1813W";
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                CmdPrompt areYouSure = new CmdPrompt(msg, new String[] {
                        cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName,
                        sessionName},
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                if( !isXIVSess ){
                    seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "MM", cci.sequence1Dir));
                    seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", cci.sequence2Dir));
                    seqList.add(new SequenceInfo(rules.getSequenceByJob(9), false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "FC", true));
                } else {
                    seqList.add(new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "MM", cci.sequence1Dir)
                            .setIOSLoadStateForCmdChecker(SequenceInfo.IOSLoadState.HS_Cmd_Available));
                    seqList.add(new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GM", cci.sequence2Dir));
                }
                if (isPracticeSession(rules)) {
                    seqList.add(new SequenceInfo(rules.getSequenceByJob(4), false, false, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(), new PairStateCount[] {}, "FC", false));
                }
                if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    SequenceInfo fourthSiteSeq = findSequence( cci.fourthSiteSeqName, realSessInfo);
                    SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        cci.sourceRole, cci.sourceRole);
            }
            else if (cmd.equals("StartGC H1->H2 H1->H3")
                    || cmd.equals("StartGC H3->H4 H3->H1")) {
                String msg = "IWNR1813W";
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                CmdPrompt areYouSure;
                // The prompt becomes IWNR1870W with last argument 3 when either leg is now both in
                // MM mode and shadowing according to the state manager. Java binds && tighter than
                // ||, so this reads (leg 1 MM and shadowing) or (leg 2 MM and shadowing); a leg
                // that is in MM mode but not shadowing does not switch the prompt.
                if ( sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name) ||
                     sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name) ){
                    areYouSure = new CmdPrompt("IWNR1870W",
                            new String[] {
                                cci.sourceSiteName,
                                cci.target1SiteName,
                                cci.target2SiteName,
                                sessionName }, result.getBaseDate(),
                            3);
                } else {
                    areYouSure = new CmdPrompt(msg,
                            new String[] {
                                cci.sourceSiteName,
                                cci.target1SiteName,
                                cci.target2SiteName,
                                sessionName }, result.getBaseDate(),
                            0);
                }
                prompts.add(areYouSure);

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                // Unlike the Start branches, both legs are predicted GC with GC-only mode set, and
                // no FC or practice row is added, whatever the rules short name.
                seqList.add( new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[] { }, "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true) );
                seqList.add( new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[] { }, "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true) );
                if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    SequenceInfo fourthSiteSeq = findSequence( cci.fourthSiteSeqName, realSessInfo );
                    SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        cci.sourceRole, cci.sourceRole);
            }
            else if (cmd.equals("StartGC H2->H1 H2->H3")
                    || cmd.equals("StartGC H4->H3 H4->H1")) {
                String msg = "IWNR1813W";
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                CmdPrompt areYouSure;
                if ( sm.isRolePairInMMMode(cci.sequence1Name) && sm.isRolePairShadowing(cci.sequence1Name) ||
                     sm.isRolePairInMMMode(cci.sequence2Name) && sm.isRolePairShadowing(cci.sequence2Name) ){
                    areYouSure = new CmdPrompt("IWNR1870W",
                            new String[] {
                                cci.sourceSiteName,
                                cci.target1SiteName,
                                cci.target2SiteName,
                                sessionName }, result.getBaseDate(),
                            3);
                } else {
                    areYouSure = new CmdPrompt(msg,
                            new String[] {
                                cci.sourceSiteName,
                                cci.target1SiteName,
                                cci.target2SiteName,
                                sessionName }, result.getBaseDate(),
                            0);
                }
                prompts.add(areYouSure);

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                seqList.add( new SequenceInfo(cci.sequence1Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[] { }, "GC", cci.sequence1Dir).setGCOnlyModeForCmdChecker(true) );
                seqList.add( new SequenceInfo(cci.sequence2Name, false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(), new PairStateCount[] { }, "GC", cci.sequence2Dir).setGCOnlyModeForCmdChecker(true) );
                if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    SequenceInfo fourthSiteSeq = findSequence( cci.fourthSiteSeqName, realSessInfo );
                    SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        cci.sourceRole, cci.sourceRole);
            }
            else if (cmd.equals("StartGC H3->H2->H1")
                    || cmd.equals("StartGC H3->H1->H2")) {
                String seq1 = "H1-H3";
                String seq2 = "H2-H3";
                String seq3 = "H1-H2";
                String site1 = site1Names;
                String site2 = site2Names;
                String site3 = site3Names;
                String prodWithMode = "H3*[Cascaded to H1]";
                boolean seq1Dir = true;
                boolean seq2Dir = true;
                String msg = "IWNR1813W";
                // H3->H1->H2 gives rows H1-H3 (direction false) and H1-H2 (true), prompt sites 3,
                // 1 and 2, and mode H3*[Cascaded to H1]. Direction follows the pattern in
                // getCmdCheckerInfo, true when data flows from the first role of the pair name to
                // the second, so H3 to H1 on H1-H3 is false.
                if (cmd.equals("StartGC H3->H1->H2")) {
                    seq1 = "H1-H3";
                    seq2 = "H1-H2";
                    seq3 = "H2-H3";
                    site1 = site3Names;
                    site2 = site1Names;
                    site3 = site2Names;
                    seq1Dir = false;
                    seq2Dir = true;
                    prodWithMode = "H3*[Cascaded to H1]";
                } else {
                    // H3->H2->H1 gives rows H2-H3 (false) and H1-H2 (false, data flowing from H2
                    // to H1), prompt sites 3, 2 and 1, and mode H3*[Cascaded to H2].
                    seq1 = "H2-H3";
                    seq2 = "H1-H2";
                    seq3 = "H1-H3";
                    site1 = site3Names;
                    site2 = site2Names;
                    site3 = site1Names;
                    seq1Dir = false;
                    seq2Dir = false;
                    prodWithMode = "H3*[Cascaded to H2]";
                }

                // Prompt arguments follow the cascade: the production site 3, then the middle
                // site, then the end site, then the session name.
                CmdPrompt areYouSure = new CmdPrompt(msg, new String[] {
                        site1, site2, site3, sessionName },
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                // Both cascaded legs are predicted shadowing and GC-only; no FC row and no
                // four-site row is added. The image keeps H3 as production role and sets the
                // cascade mode string that the Stop, Suspend, Suspend When Drained and Free
                // Journal Space branches later compare against.
                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", seq1Dir)
                                .setGCOnlyModeForCmdChecker(true),
                        new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", seq2Dir)
                                .setGCOnlyModeForCmdChecker(true) };
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        "H3", prodWithMode);
            }
            else if (cmd.equals("StartGM H3->H2->H1")
                    || cmd.equals("StartGM H3->H1->H2")) {
                String seq1 = "H1-H3";
                String seq2 = "H2-H3";
                String seq3 = "H1-H2";
                String fcSeq = "H1-J1";
                String site1 = site1Names;
                String site2 = site2Names;
                String site3 = site3Names;
                String prodWithMode = "H3*[Cascaded to H1]";
                boolean seq1Dir = true;
                boolean seq2Dir = true;
                String msg = "IWNR1813W";
                if (cmd.equals("StartGM H3->H1->H2")) {
                    seq1 = "H1-H3";
                    seq2 = "H1-H2";
                    seq3 = "H2-H3";
                    fcSeq = "H1-J1";
                    site1 = site3Names;
                    site2 = site1Names;
                    site3 = site2Names;
                    seq1Dir = false;
                    seq2Dir = true;
                    prodWithMode = "H3*[Cascaded to H1]";
                } else {
                    seq1 = "H2-H3";
                    seq2 = "H1-H2";
                    seq3 = "H1-H3";
                    fcSeq = "H2-J2";
                    site1 = site3Names;
                    site2 = site2Names;
                    site3 = site1Names;
                    seq1Dir = false;
                    seq2Dir = false;
                    prodWithMode = "H3*[Cascaded to H2]";
                }

                CmdPrompt areYouSure = new CmdPrompt(msg, new String[] {
                        site1, site2, site3, sessionName },
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", seq1Dir),
                        new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(), new PairStateCount[] {}, "GC", seq2Dir)
                                .setGCOnlyModeForCmdChecker(true),
                        new SequenceInfo(fcSeq, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                "FC", true) };
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        "H3", prodWithMode);
            }
            else if (cmd.equals("StartGM H3->H1")) {
                CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[] {
                        site3Names, site1Names, sessionName },
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                SequenceInfo actionSequence = findSequence("H1-H3", realSessInfo);
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                seqList.add(new SequenceInfo("H1-H3", true, true, "n/a", 0,
                        realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                        realSessInfo.getNumCopysets(), new PairStateCount[] {},
                        actionSequence.getBaseCopyType(), false, true));
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", true, seqs,
                        "H3", "H3*H1-H3_ONLY");
            }
            else if (cmd.equals("StartGM H3->H2")) {
                CmdPrompt areYouSure = new CmdPrompt("IWNR1800W", new String[] {
                        site3Names, site2Names, sessionName },
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                SequenceInfo actionSequence = findSequence("H2-H3", realSessInfo);
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                seqList.add(new SequenceInfo("H2-H3", true, true, "n/a", 0,
                        realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                        realSessInfo.getNumCopysets(), new PairStateCount[] {},
                        actionSequence.getBaseCopyType(), false, true));
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", true, seqs,
                        "H3", "H3*H2-H3_ONLY");
            }
            else if (cmd.startsWith("Start")) {
                // StartGM counts as a StartGC command, so baseCommand is StartGC for both; the two
                // prefixes are both seven characters long, so stripping StartGC's length from a
                // StartGM command still leaves the role pair. Examples: StartGM H1->H3 gives copy
                // mode GC with gcOnlyMode false, StartGC H1->H3 gives GC with gcOnlyMode true, and
                // Start H1->H2 gives MM with gcOnlyMode false.
                boolean isStartGMCommand = cmd.indexOf("StartGM")>-1;
                boolean isStartGCCommand = cmd.indexOf("StartGC")>-1 || cmd.indexOf("StartGM")>-1;
                String baseCommand = (isStartGCCommand)?"StartGC":"Start";
                String copyMode = (isStartGCCommand)?"GC":"MM";
                boolean gcOnlyMode = false;

                if( !isStartGMCommand && isStartGCCommand ){
                    gcOnlyMode = true;
                }

                // ccsli names the action leg (the leg for the command's source and target), the
                // no-action leg (the other leg from the production site) and, in four-site
                // sessions, whether the command addresses the far pair; getCmdCheckerInfoSingleLeg
                // holds the name table.
                CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, baseCommand);
                CmdPrompt areYouSure;
                // Prompt order: a far-pair command gets IWNR1845W naming the third and fourth
                // sites; a GC or GM start on a leg that is now in MM mode and shadowing gets
                // IWNR1845W naming source and target with last argument 3; every other start gets
                // IWNR1800W with last argument 0.
                if( ccsli.isSite4Cmd ){
                    areYouSure = new CmdPrompt("IWNR1845W",
                            new String[] {
                                ccsli.thirdSiteName,
                                ccsli.fourthSiteName,
                                sessionName}, result.getBaseDate(),
                            0);
                } else if( isStartGCCommand &&
                            sm.isRolePairInMMMode(ccsli.actionSequenceName) &&
                            sm.isRolePairShadowing(ccsli.actionSequenceName) ){
                    areYouSure = new CmdPrompt("IWNR1845W",
                            new String[] {
                                ccsli.sourceSiteName,
                                ccsli.targetSiteName,
                                sessionName}, result.getBaseDate(),
                            3);
                } else {
                    areYouSure = new CmdPrompt("IWNR1800W",
                            new String[] {
                                ccsli.sourceSiteName,
                                ccsli.targetSiteName,
                                sessionName}, result.getBaseDate(),
                            0);
                }
                prompts.add(areYouSure);

                // The predicted mode marks production as running one leg only: source H1 with
                // action host sequence H1-H3 gives H1*H1-H3_ONLY. If the no-action leg is already
                // shadowing, or any of its pair counts is in a state other than Defined, both legs
                // are in use and the plain source role, H1, is used instead.
                String productionRoleWithMode = ccsli.sourceRole + "*" +
                        ccsli.actionHostSequenceName + "_ONLY";
                // Both legs are read from the current session; the no-action leg feeds both the
                // mode test above and its own carried-over row below.
                SequenceInfo noActionSequence =
                        findSequence( ccsli.noActionSequenceName, realSessInfo);
                SequenceInfo actionSequence =
                        findSequence( ccsli.actionSequenceName, realSessInfo);
                if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence)) {
                    productionRoleWithMode = ccsli.sourceRole;
                }

                Log.trace(this, METHOD, noActionSequence.getSequenceName()+" isGCOnlyMode: "+noActionSequence.isGcOnlyMode()+ " baseCopyType: "+noActionSequence.getBaseCopyType());
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                // For a far-pair command the action leg ccsli names is still a production-site
                // leg, so it is copied unchanged (counters, pair counts, copy type, direction,
                // GC-only mode) and the predicted change appears on fourthSiteSeqName further
                // down. Otherwise the action leg is a fresh shadowing row in copyMode with the
                // leg's direction and gcOnlyMode.
                if( ccsli.isSite4Cmd ){
                    seqList.add(
                            new SequenceInfo(ccsli.actionSequenceName,
                                actionSequence.isRecoverable(), actionSequence.isShadowing(), "n/a",
                                actionSequence.getExceptionNum(),
                                actionSequence.getRecoverableNum(),
                                actionSequence.getNumShadowing(),
                                realSessInfo.getNumCopysets(),
                                actionSequence.getPairStateCount(),
                                actionSequence.getBaseCopyType(),
                                actionSequence.getSeqDirection(), true)
                                .setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
                } else {
                    SequenceInfo actionSeq =
                            new SequenceInfo(ccsli.actionSequenceName,
                                false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                new PairStateCount[] {},
                                copyMode, ccsli.actionSequenceDir, false)
                                .setGCOnlyModeForCmdChecker(gcOnlyMode);
                    // Under MT_MM_GM_XIV rules, single-leg Start and StartGC mark the action row
                    // HS_Cmd_Available; StartGM does not.
                    if( isXIVSess && !isStartGMCommand ){
                        actionSeq.setIOSLoadStateForCmdChecker( SequenceInfo.IOSLoadState.HS_Cmd_Available );
                    }
                    seqList.add( actionSeq );
                }
                // The no-action leg is carried over with its current counters, pair counts, copy
                // type, direction and GC-only mode, so the image changes only the action leg.
                seqList.add(
                        new SequenceInfo(ccsli.noActionSequenceName,
                        noActionSequence.isRecoverable(), noActionSequence.isShadowing(), "n/a",
                        noActionSequence.getExceptionNum(),
                        noActionSequence.getRecoverableNum(),
                        noActionSequence.getNumShadowing(),
                        realSessInfo.getNumCopysets(),
                        noActionSequence.getPairStateCount(),
                        noActionSequence.getBaseCopyType(),
                        noActionSequence.getSeqDirection(), true)
                        .setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
                // StartGM without MT_MM_GM_XIV rules adds the FC row from
                // rules.getSequenceByJob(9) and, in practice sessions, the non-shadowing FC row
                // from job 4, the same extra rows the full Start branches predict.
                if( isStartGMCommand && !isXIVSess ) {
                    seqList.add(new SequenceInfo(rules.getSequenceByJob(9),
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {},
                            "FC", true) );
                    if (isPracticeSession(rules)) {
                        seqList.add(new SequenceInfo(rules.getSequenceByJob(4),
                                false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                new PairStateCount[] {},
                                "FC", false));
                    }
                }
                // A far-pair command predicts fourthSiteSeqName shadowing and GC-only with every
                // copy set Preparing. Any other four-site start keeps that pair's present
                // shadowing and pair counts, shown GC-only, as in the full Start branches.
                if (ccsli.isSite4Cmd){
                    seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Preparing", realSessInfo.getNumCopysets())},
                            "GC", true)
                            .setGCOnlyModeForCmdChecker(true));
                } else if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    // get the sequence for four site and add it
                    SequenceInfo fourthSiteSeq = findSequence( ccsli.fourthSiteSeqName, realSessInfo);
                    SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

                sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                        ccsli.sourceRole, productionRoleWithMode);
            }
            else if (cmd.equals("Stop")) {

                CmdPrompt areYouSure = null;
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                areYouSure = new CmdPrompt("IWNR1869W", new String[] {
                        cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName,
                        sessionName},
                        result.getBaseDate(), 0);
                prompts.add(areYouSure);

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                seqList.add(new SequenceInfo(cci.sequence1Name,
                        false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {new PairStateCount("Suspended", 0)},
                        "MM", cci.sequence1Dir));
                seqList.add(new SequenceInfo(cci.sequence2Name,
                        false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {new PairStateCount("Suspended", 0)},
                        "MM", cci.sequence2Dir));
                String prodMode = cci.sourceRole;
                // A cascaded session replaces both rows: Cascaded to H1 gives H1-H3 (false) and
                // H1-H2 (true), Cascaded to H2 gives H2-H3 (false) and H1-H2 (false). The cascade
                // mode string is kept as the predicted mode, so the image stays cascaded while its
                // role is still the starting production role.
                if( realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H1]") ) {
                    seqList = new ArrayList<SequenceInfo>();
                    seqList.add(new SequenceInfo("H1-H3",
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", 0)},
                            "MM", false));
                    seqList.add(new SequenceInfo("H1-H2",
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", 0)},
                            "MM", true));
                    prodMode = "H3*[Cascaded to H1]";
                } else if( realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H2]") ) {
                    seqList = new ArrayList<SequenceInfo>();
                    seqList.add(new SequenceInfo("H2-H3",
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", 0)},
                            "MM", false));
                    seqList.add(new SequenceInfo("H1-H2",
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", 0)},
                            "MM", false));
                    prodMode = "H3*[Cascaded to H2]";
                }
                // In four-site sessions the far pair is chosen from the current mode rather than
                // the starting role: H3-H4 when the mode starts with H1 or H2, otherwise H1-H2.
                // The SequenceInfo from realSessInfo itself is added, unchanged, and only when a
                // sequence of that name exists.
                if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    SequenceInfo site4 = null;
                    if( realSessInfo.getProductionRoleWithMode().startsWith("H1") ||
                        realSessInfo.getProductionRoleWithMode().startsWith("H2") ){
                      site4 = findSequence( "H3-H4", realSessInfo );
                    } else {
                      site4 = findSequence( "H1-H2", realSessInfo );
                    }
                  if( site4 != null ){
                      seqList.add(site4);
                  }
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        cci.sourceRole, prodMode);
            }
            else if (cmd.startsWith("Stop")) {
                CmdPrompt areYouSure = null;
                CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Stop");
                if( ccsli.isSite4Cmd ){
                    areYouSure = new CmdPrompt("IWNR1801W",
                            new String[] {
                                ccsli.thirdSiteName,
                                ccsli.fourthSiteName,
                                sessionName}, result.getBaseDate(),
                            0);
                } else {
                    areYouSure = new CmdPrompt("IWNR1801W",
                            new String[] {
                                ccsli.sourceSiteName,
                                ccsli.targetSiteName,
                                sessionName}, result.getBaseDate(),
                            0);
                }
                prompts.add(areYouSure);

                // Same one-leg mode rule as the single-leg Start branch: for example
                // H2*H2-H3_ONLY, or the plain source role when the no-action leg is shadowing or
                // holds pairs outside Defined.
                String productionRoleWithMode = ccsli.sourceRole + "*" +
                        ccsli.actionHostSequenceName + "_ONLY";
                SequenceInfo actionSequence =
                        findSequence(ccsli.actionSequenceName, realSessInfo );
                SequenceInfo noActionSequence =
                        findSequence(ccsli.noActionSequenceName, realSessInfo );
                if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence)) {
                    productionRoleWithMode = ccsli.sourceRole;
                }

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                // A far-pair stop copies the production-site action leg unchanged and predicts
                // fourthSiteSeqName Suspended for every copy set; a normal stop predicts the
                // action leg as MM with a Suspended count of zero. In other four-site stops the
                // far pair keeps its present shadowing and pair counts, shown GC-only.
                if( ccsli.isSite4Cmd ){
                    seqList.add(
                            new SequenceInfo(ccsli.actionSequenceName,
                                        actionSequence.isRecoverable(), actionSequence.isShadowing(),
                                        "n/a", actionSequence.getExceptionNum(),
                                        actionSequence.getRecoverableNum(),
                                        actionSequence.getNumShadowing(),
                                        realSessInfo.getNumCopysets(),
                                        actionSequence.getPairStateCount(),
                                        actionSequence.getBaseCopyType(),
                                        actionSequence.getSeqDirection(), true)
                                        .setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
                } else {
                    seqList.add(
                            new SequenceInfo(ccsli.actionSequenceName,
                                    false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                    new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                    "MM", ccsli.actionSequenceDir));
                }
                seqList.add(
                        new SequenceInfo(ccsli.noActionSequenceName,
                                noActionSequence.isRecoverable(), noActionSequence.isShadowing(),
                                "n/a", noActionSequence.getExceptionNum(),
                                noActionSequence.getRecoverableNum(),
                                noActionSequence.getNumShadowing(),
                                realSessInfo.getNumCopysets(),
                                noActionSequence.getPairStateCount(),
                                noActionSequence.getBaseCopyType(),
                                noActionSequence.getSeqDirection(), true)
                                .setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
                if( ccsli.isSite4Cmd ){
                    seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", realSessInfo.getNumCopysets())},
                            "GC", true)
                            .setGCOnlyModeForCmdChecker(true));
                } else if( "MT_MM_GM_4Site".equals(rules.getShortName()) ){
                    // get the sequence for four site and add it
                    SequenceInfo fourthSiteSeq = findSequence( ccsli.fourthSiteSeqName, realSessInfo);
                    SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);

                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        ccsli.sourceRole, productionRoleWithMode);
            }
            else if (cmd.equals("Suspend") &&
                     ( realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H1]") ||
                       realSessInfo.getProductionRoleWithMode().equals("H3*[Cascaded to H2]") ) ) {

                CmdPrompt areYouSure = null;

                String site1 = site3Names;
                String site2 = site1Names;
                String seq1 = "H1-H3";
                boolean seq1Dir = false;

                String seq2 = "H1-H2";
                boolean seq2Dir = true;
                String prodMode = realSessInfo.getProductionRoleWithMode();
                // Example: mode H3*[Cascaded to H2] gives rows H2-H3 (false) and H1-H2 (false) and
                // names site 2 in the prompt; H3*[Cascaded to H1] keeps H1-H3 (false), H1-H2
                // (true) and site 1.
                if( prodMode.equals("H3*[Cascaded to H2]") ) {
                    site2 = site2Names;
                    seq1 = "H2-H3";
                    seq2Dir = false;
                }

                // The session state picks the prompt: Prepared gets IWNR1815W with the H3 site and
                // session name; any other state gets IWNR1846W with session name, H3 site and the
                // cascade's host site, and last argument 3.
                if( "Prepared".equals(realSessInfo.getState()) ){
                    areYouSure = new CmdPrompt("IWNR1815W",
                            new String[] {
                                site1,
                                sessionName}, result.getBaseDate(),
                                0);
                } else {
                    areYouSure = new CmdPrompt("IWNR1846W",
                            new String[] {
                                sessionName,
                                site1,
                                site2}, result.getBaseDate(),
                            3);
                }

                prompts.add(areYouSure);

                // Both cascaded legs are predicted MM with a Suspended count of zero; the image
                // keeps H3 as role and the current cascade mode.
                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq1Dir),
                        new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq2Dir) };
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        "H3", prodMode);
            }
            else if (cmd.equals("Suspend When Drained") ) {

                String seq1 = "H1-H3";
                boolean seq1Dir = false;

                String seq2 = "H1-H2";
                boolean seq2Dir = true;
                String prodMode = realSessInfo.getProductionRoleWithMode();
                if( prodMode.equals("H3*[Cascaded to H2]") ) {
                    seq1 = "H2-H3";
                    seq2Dir = false;
                }

                // A single prompt, IWNR1877W with only the session name and last argument 3,
                // whatever the mode.
                prompts.add( new CmdPrompt("IWNR1877W", new String[]{ sessionName }, result.getBaseDate(), 3) );

                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq1Dir),
                        new SequenceInfo(seq2, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq2Dir) };
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        "H3", prodMode);
            }
            else if (cmd.equals("Suspend")) {

                CmdPrompt areYouSure = null;
                CmdCheckerInfo cci = getCmdCheckerInfo(sm);
                FreezePolicyOption fpo1 = null, fpo2 = null;
                try{
                    // The option map is keyed by FREEZE_POLICY followed by the sequence name. Any
                    // exception here, such as a failed cast, is logged and leaves that option
                    // null, which isFreezePolicyOptionSet treats as not set.
                    fpo1 = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY"+cci.sequence1Name);
                    fpo2 = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY"+cci.sequence2Name);
                }catch(Exception e){
                    Log.exception(this, METHOD, e);
                }

                // First match wins: IWNR1871W (last argument 3) when leg 1 is in GC mode or leg 2
                // is GC-only. Otherwise a recoverable session gets IWNR1815W when neither leg has
                // a set freeze policy and IWNR1838W when either has; a non-recoverable one gets
                // IWNR1816W or IWNR1839W by the same freeze test.
                if ( sm.isRolePairInGCMode(cci.sequence1Name) || sm.isSequenceGCModeOnly(cci.sequence2Name) ) {
                    areYouSure = new CmdPrompt("IWNR1871W", new String[] {
                            sessionName,
                            cci.sourceSiteName, cci.target1SiteName, cci.target2SiteName },
                            result.getBaseDate(), 3 );
                } else if( realSessInfo.isRecoverable() ) {
                    if( !isFreezePolicyOptionSet(fpo1) && !isFreezePolicyOptionSet(fpo2)){
                        areYouSure = new CmdPrompt("IWNR1815W",
                                new String[] {
                                cci.sourceSiteName,
                                sessionName}, result.getBaseDate(),
                                0);
                    } else {
                        areYouSure = new CmdPrompt("IWNR1838W",
                                new String[] {
                                        cci.sourceSiteName,
                                        sessionName,
                                        cci.sourceSiteName }, result.getBaseDate(),
                                3 );
                    }
                } else {
                    if( !isFreezePolicyOptionSet(fpo1) && !isFreezePolicyOptionSet(fpo2)){
                        areYouSure = new CmdPrompt("IWNR1816W",
                            new String[] {
                                cci.sourceSiteName,
                                sessionName}, result.getBaseDate(),
                                0 );
                    } else {
                        areYouSure = new CmdPrompt("IWNR1839W",
                                new String[] {
                                cci.sourceSiteName,
                                sessionName,
                                cci.sourceSiteName}, result.getBaseDate(),
                                3 );
                    }
                }
                prompts.add(areYouSure);

                // Both legs are predicted MM with a Suspended count of zero; the image uses state
                // Suspended and keeps the starting role as both role and mode.
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                seqList.add(new SequenceInfo(cci.sequence1Name,
                        false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {new PairStateCount("Suspended", 0)},
                        "MM", cci.sequence1Dir));
                seqList.add(new SequenceInfo(cci.sequence2Name,
                        false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {new PairStateCount("Suspended", 0)},
                        "MM", cci.sequence2Dir));
                // Four-site suspends add the far pair at its present shadowing and pair counts,
                // shown GC-only, beside the two legs predicted Suspended.
                if( isFourSite ){
                    SequenceInfo fourthSiteSeq = findSequence( cci.fourthSiteSeqName, realSessInfo);
                    SequenceInfo site4 = new SequenceInfo(cci.fourthSiteSeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);

                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        cci.sourceRole, cci.sourceRole);
            }
            else if (cmd.equals("SuspendH3H1")) {
                String seq1 = "H1-H3";
                boolean seq1Dir = false;
                String prodMode = realSessInfo.getProductionRoleWithMode();
                prompts.add( new CmdPrompt("IWNR1803W", new String[]{ sessionName }, result.getBaseDate(), 3) );
                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq1Dir) };
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        "H3", prodMode);
            }
            else if (cmd.equals("SuspendH3H2")) {
                String seq1 = "H2-H3";
                boolean seq1Dir = false;
                String prodMode = realSessInfo.getProductionRoleWithMode();
                prompts.add( new CmdPrompt("IWNR1803W", new String[]{ sessionName }, result.getBaseDate(), 3) );
                SequenceInfo[] seqs = new SequenceInfo[] {
                        new SequenceInfo(seq1, false, true, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Suspended", 0)},
                                "MM", seq1Dir) };
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        "H3", prodMode);
            }
            else if (cmd.startsWith("Suspend")) {

                CmdPrompt areYouSure = null;
                CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Suspend");

                boolean isGMleg = false; // if this leg is part of a GM sequence.
                if( !is4SiteSession( rules ) ){
                    if( ccsli.targetRole.equals("H3") || ccsli.targetRole.equals("I3") ) isGMleg = true;
                } else {
                    if( (ccsli.sourceRole.equals("H3") || ccsli.sourceRole.equals("H4")) && ccsli.targetRole.equals("H1") ){
                        isGMleg = true;
                    } else if( (ccsli.sourceRole.equals("H1") || ccsli.sourceRole.equals("H2")) && ccsli.targetRole.equals("H3") ){
                        isGMleg = true;
                    }
                }

                // The lower role number goes first whatever the command direction, so source H3
                // and target H1 look up FREEZE_POLICYH1-H3 and the base copy type of H1-H3.
                String sequenceName = buildSequenceName( ccsli.sourceRole, ccsli.targetRole );
                FreezePolicyOption fpo = null;
                try{
                    fpo = (FreezePolicyOption)sm.getCopyRules().getOptions().get("FREEZE_POLICY"+sequenceName);
                }catch(Exception e){
                    Log.exception(this, METHOD, e);
                }

                String baseCopyType = sm.getSequenceBaseCopyType( sequenceName );
                // First match wins: a far-pair command gets IWNR1887W. A GC leg gets IWNR1846W
                // with last argument 3, a non-GM leg counting as GC when its base copy type equals
                // CopyType.GC and a GM leg when ccsli.gmSequence is GC-only. Then a recoverable
                // session gets IWNR1837W with a set freeze policy or IWNR1803W without; a
                // non-recoverable one IWNR1836W or IWNR1802W.
                if( ccsli.isSite4Cmd ){
                    areYouSure = new CmdPrompt("IWNR1887W",
                            new String[] {
                                ccsli.fourthSiteName,
                                sessionName}, result.getBaseDate(),
                            0);
                } else if ( ( !isGMleg && SequenceInfo.CopyType.GC.toString().equals(baseCopyType) ) ||
                     ( isGMleg && sm.isSequenceGCModeOnly( ccsli.gmSequence ) ) ) {
                    areYouSure = new CmdPrompt("IWNR1846W",
                            new String[] {
                            sessionName,
                            ccsli.sourceSiteName,
                            ccsli.targetSiteName }, result.getBaseDate(),
                            3);
                } else if( realSessInfo.isRecoverable() ){
                    if( fpo != null && fpo.isSet() ){
                        areYouSure = new CmdPrompt("IWNR1837W",
                                new String[] {
                                ccsli.targetSiteName,
                                sessionName,
                                ccsli.sourceSiteName}, result.getBaseDate(),
                                3);
                    } else{
                        areYouSure = new CmdPrompt("IWNR1803W",
                                new String[] {
                                ccsli.targetSiteName,
                                sessionName}, result.getBaseDate(),
                                0);
                    }
                } else {
                    if( fpo != null && fpo.isSet() ){
                        areYouSure = new CmdPrompt("IWNR1836W",
                                new String[] {
                                ccsli.targetSiteName,
                                sessionName,
                                ccsli.targetSiteName }, result.getBaseDate(),
                                3);
                    } else {
                        areYouSure = new CmdPrompt("IWNR1802W",
                                new String[] {
                                ccsli.targetSiteName,
                                sessionName}, result.getBaseDate(),
                                0);
                    }
                }
                prompts.add(areYouSure);

                // One-leg mode as in the other single-leg branches, for example H1*H1-H2_ONLY,
                // falling back to the plain source role when the other leg is shadowing or holds
                // pairs outside Defined.
                String productionRoleWithMode = ccsli.sourceRole + "*" +
                        ccsli.actionHostSequenceName + "_ONLY";
                SequenceInfo noActionSequence =  findSequence(ccsli.noActionSequenceName, realSessInfo);

                if (noActionSequence.isShadowing() || hasNonDefinedPairs(noActionSequence)) {
                    productionRoleWithMode = ccsli.sourceRole;
                }

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                // A normal suspend predicts the action leg as MM with a Suspended count of zero; a
                // far-pair suspend copies the production-site action leg unchanged.
                if( !ccsli.isSite4Cmd ){
                    seqList.add(
                        new SequenceInfo(ccsli.actionSequenceName,
                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Suspended", 0)},
                            "MM", ccsli.actionSequenceDir));
                } else {
                    SequenceInfo actionSequence =  findSequence(ccsli.actionSequenceName, realSessInfo);
                    seqList.add(
                            new SequenceInfo(ccsli.actionSequenceName,
                                    actionSequence.isRecoverable(), actionSequence.isShadowing(),
                                    "n/a", actionSequence.getExceptionNum(),
                                    actionSequence.getRecoverableNum(),
                                    actionSequence.getNumShadowing(),
                                    realSessInfo.getNumCopysets(),
                                    actionSequence.getPairStateCount(),
                                    actionSequence.getBaseCopyType(),
                                    actionSequence.getSeqDirection(), true)
                                    .setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
                }
                seqList.add(
                        new SequenceInfo(ccsli.noActionSequenceName,
                        noActionSequence.isRecoverable(), noActionSequence.isShadowing(),
                        "n/a", noActionSequence.getExceptionNum(),
                        noActionSequence.getRecoverableNum(),
                        noActionSequence.getNumShadowing(),
                        realSessInfo.getNumCopysets(),
                        noActionSequence.getPairStateCount(),
                        noActionSequence.getBaseCopyType(),
                        noActionSequence.getSeqDirection(), true)
                        .setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
                // Four-site only: a far-pair suspend predicts fourthSiteSeqName with every copy
                // set Suspended; otherwise the far pair keeps its present shadowing and pair
                // counts, shown GC-only.
                if( isFourSite ){
                     if( ccsli.isSite4Cmd ){
                         seqList.add(
                                    new SequenceInfo(ccsli.fourthSiteSeqName,
                                            false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                            new PairStateCount[] {new PairStateCount("Suspended", realSessInfo.getNumCopysets())},
                                            "GC", true)
                                            .setGCOnlyModeForCmdChecker(true));
                     } else {
                         // get the sequence for four site and add it
                         SequenceInfo fourthSiteSeq = findSequence( ccsli.fourthSiteSeqName, realSessInfo);
                         SequenceInfo site4 = new SequenceInfo(ccsli.fourthSiteSeqName,
                                 false, fourthSiteSeq.isShadowing(), "n/a", 0,
                                 0, 0, realSessInfo.getNumCopysets(),
                                 fourthSiteSeq.getPairStateCount(),
                                 "GC", true).setGCOnlyModeForCmdChecker(true);
                         seqList.add(site4);
                     }
                }

                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Suspended", false, seqs,
                        ccsli.sourceRole, productionRoleWithMode);
            }
            else if (cmd.equals("Release I/O")) {

                CmdPrompt areYouSure = null;
                // The prompt names site 1 when the production role is H1, or H2 with session state
                // Target Available, and site 2 in every other case, production roles H3 and H4
                // included.
                String sitenames = site1Names;
                if( realSessInfo.getProductionRole().equals("H1") ||
                   (realSessInfo.getProductionRole().equals("H2") &&
                    realSessInfo.getState().equals("Target Available")) )
                    sitenames = site1Names;
                else
                    sitenames = site2Names;

                // These options are keyed FREEZE_POLICY, HYPERSWAP and Hardened Freeze with no
                // sequence suffix, unlike the per-sequence freeze policy keys the Suspend branches
                // read; a missing key gives null, which each test below allows for.
                Map<String,Options> opts = sm.getCopyRules().getOptions();
                FreezePolicyOption fpo = (FreezePolicyOption)opts.get("FREEZE_POLICY");
                HyperswapOptions hsOpt = (HyperswapOptions)opts.get("HYPERSWAP");
                ZOSHardenedFreezeOption hfOpt = (ZOSHardenedFreezeOption)opts.get("Hardened Freeze");
                IZOSConnectionMonitor zConn=null;
                boolean isZOS = false;
                String zHSSeq = "H1-H2";
                rules.getStartingProductionRole();
                if (is4SiteSession( sm.getCopyRules()) &&
                    sm.getCopyRules().getStartingProductionRole().equals("H3") ||
                    sm.getCopyRules().getStartingProductionRole().equals("H4")){
                    zHSSeq = "H3-H4";
                }

                // The connection lookup runs only when the freeze policy is set and either the
                // HyperSwap or the hardened freeze option is set; otherwise isZOS stays false. The
                // lookup searches by sysplex for the role pair zHSSeq, and
                // ZOSUtility.isConnectedTozOS on its result selects IWNR1867W over IWNR1828W.
                if( fpo != null && fpo.isSet() &&
                    ( (hsOpt != null && hsOpt.isSet()) || (hfOpt != null && hfOpt.isSet()) ) ){
                    zConn = ZOSConnectionFinder.findZOSConnectionForSessionBySysplex(sessionName, sm, zHSSeq);
                    isZOS = ZOSUtility.isConnectedTozOS(zConn);
                }

                if( isZOS ){
                    areYouSure = new CmdPrompt("IWNR1867W",
                            new String[] {
                                sitenames,
                                sessionName}, result.getBaseDate(),
                                0);
                } else {
                    areYouSure = new CmdPrompt("IWNR1828W",
                        new String[] {
                            sitenames,
                            sessionName}, result.getBaseDate(),
                        0);
                }
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Flash")) {

                CmdPrompt areYouSure = null;
                String site = site1Names;
                String sourceRole = "H1";
                String flashedHost = "H3";
                String activeGMSequence = "H1-J3";

                if( realSessInfo.getState().equals("Target Available") ){
                    areYouSure = new CmdPrompt("IWNR1827W", new String[] {
                            sessionName, site3Names, flashedHost },
                            result.getBaseDate(), 0);
                    prompts.add(areYouSure);
                } else {
                    SequenceInfo[] seqs = null;
                    // seqH1H2 supplies the current shadowing flag and pair counts for the H1-H2
                    // row in both layouts; that row's direction is true with H1 in production and
                    // false otherwise.
                    SequenceInfo seqH1H2 = sm.getSequenceInfo("H1-H2");
                    if( realSessInfo.getProductionRole().equals("H1") ){
                        site = site1Names;
                        activeGMSequence = "H1-J3";
                        sourceRole = "H1";

                        // With H1 in production the GM row H1-J3 is predicted recoverable and
                        // shadowing with every copy set Prepared, and H1-I3 shadowing with every
                        // copy set Preparing. The H2 rows show zero counts, H1-H3 is not
                        // shadowing, and H3-I3 is recoverable FC with direction false.
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, seqH1H2.isShadowing(), "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        seqH1H2.getPairStateCount(), "MM", true),
                                new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GC", true),
                                new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "FC", true),
                                new SequenceInfo("H2-J3", false, true, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GC", true),
                                new SequenceInfo("H1-J3", true, true, "n/a", 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Prepared", realSessInfo.getNumCopysets())},
                                        "GM", true),
                                new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "FC", false),
                                new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Preparing", realSessInfo.getNumCopysets())},
                                        "GC", true)
                            };

                    } else {
                        site = site2Names;
                        activeGMSequence = "H2-J3";
                        sourceRole = "H2";

                        // With any other production role the Prepared GM row moves to H2-J3 and
                        // the Preparing GC row to H2-I3, while H1-J3 and H1-I3 drop to zero
                        // counts; I3-J3, H1-H3 and H3-I3 match the H1 layout.
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, seqH1H2.isShadowing(), "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        seqH1H2.getPairStateCount(), "MM", false),
                                new SequenceInfo("H2-I3", false, true, "n/a", 0, 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Preparing", realSessInfo.getNumCopysets())},
                                        "GC", true),
                                new SequenceInfo("I3-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "FC", true),
                                new SequenceInfo("H2-J3", true, true, "n/a", 0, realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(), realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Prepared", realSessInfo.getNumCopysets())},
                                        "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GC", true),
                                new SequenceInfo("H1-J3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H3-I3", true, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "FC", false),
                                new SequenceInfo("H1-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GC", true)
                            };
                    }

                    areYouSure = new CmdPrompt("IWNR1826W", new String[] {
                            sessionName, site, flashedHost },
                            result.getBaseDate(), 0);
                    prompts.add(areYouSure);
                    // Both role arguments are the production role chosen above, H1 or H2, with
                    // state Preparing and session shadowing false.
                    sessImage = buildSessionInfoImage(realSessInfo, "Preparing", false, seqs,
                            sourceRole, sourceRole);
                }
            }
            else if (cmd.equals("TerminateH3I3")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1885W", new String[] {
                        site3Names,
                        sessionName },
                        result.getBaseDate(), 3);
                prompts.add(areYouSure);

                CmdCheckerInfo info = getCmdCheckerInfo(sm);
                Log.trace(this, METHOD, "check terminate command");
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                SequenceInfo seq1Info = findSequence(info.sequence1Name, realSessInfo);
                seqList.add(new SequenceInfo(info.sequence1Name,
                        seq1Info.isRecoverable(), seq1Info.isShadowing(), "n/a", 0,
                        seq1Info.getRecoverableNum(), seq1Info.getNumShadowing(),
                        realSessInfo.getNumCopysets(),
                        new PairStateCount[] {},
                        "MM", info.sequence1Dir)
                        .setGCOnlyModeForCmdChecker(false));
                SequenceInfo seq2Info = findSequence(info.sequence2Name, realSessInfo);
                seqList.add(new SequenceInfo(info.sequence2Name,
                        seq2Info.isRecoverable(), seq2Info.isShadowing(), "n/a", 0,
                        seq2Info.getRecoverableNum(), seq2Info.getNumShadowing(),
                        realSessInfo.getNumCopysets(), new PairStateCount[] {},
                        "MM", info.sequence2Dir)
                        .setGCOnlyModeForCmdChecker(false));
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, realSessInfo.getState(),
                        realSessInfo.isShadowing(), seqs, info.sourceRole, info.sourceRole);
            }
            else if (cmd.equals("Terminate")) {

                CmdPrompt areYouSure = null;
                // Full terminate. The legs come from getCmdCheckerInfo, so they are the two legs
                // of the starting production role.
                CmdCheckerInfo info = getCmdCheckerInfo(sm);

                Log.trace(this, METHOD, "check terminate command");

                // IWNR1804W, naming only the session, when the session is recoverable and in
                // Suspended or Target Available; otherwise IWNR1872W naming both target sites.
                if( realSessInfo.isRecoverable() &&
                        ( realSessInfo.getState().equals("Suspended") || realSessInfo.getState().equals("Target Available") ) ) {
                    areYouSure = new CmdPrompt("IWNR1804W", new String[] { sessionName },
                            result.getBaseDate(), 0);
                } else{
                    areYouSure = new CmdPrompt("IWNR1872W", new String[] {
                            info.target1SiteName,
                            info.target2SiteName,
                            sessionName }, result.getBaseDate(),
                            0);
                }
                prompts.add(areYouSure);


                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                findSequence(info.sequence1Name, realSessInfo);
                // Both legs are predicted MM, not shadowing, not GC-only and without pair counts,
                // under session state Defined.
                seqList.add(new SequenceInfo(info.sequence1Name,
                        false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {}, "MM", info.sequence1Dir)
                        .setGCOnlyModeForCmdChecker(false));
                findSequence(info.sequence2Name, realSessInfo);
                seqList.add(new SequenceInfo(info.sequence2Name,
                        false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {}, "MM", info.sequence2Dir)
                        .setGCOnlyModeForCmdChecker(false));
                // Four-site sessions also predict the far pair with every copy set Defined,
                // GC-only.
                if( isFourSite ){
                    seqList.add(new SequenceInfo(info.fourthSiteSeqName,
                        false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                        new PairStateCount[] {new PairStateCount("Defined", realSessInfo.getNumCopysets())},
                        "GC", true, true)
                        .setGCOnlyModeForCmdChecker(true));
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs,
                        info.sourceRole, info.sourceRole);
                Log.trace(this, METHOD, "productionRoleWithMode: "+realSessInfo.getProductionRoleWithMode());
                // A practice session whose current mode starts with H3 gets a different image
                // instead, replacing the one just built: H1-H3 (false) and H1-H2 (true) as GC-only
                // rows, not shadowing, with role and mode H3.
                if( realSessInfo.getProductionRoleWithMode().startsWith("H3") && isPracticeSession(rules) ) {
                    ArrayList<SequenceInfo> seqArrayList = new ArrayList<SequenceInfo>();
                    seqArrayList.add(new SequenceInfo("H1-H3",
                            false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {}, "GC", false).setGCOnlyModeForCmdChecker(true));
                    seqArrayList.add(new SequenceInfo("H1-H2",
                            false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {}, "GC", true).setGCOnlyModeForCmdChecker(true));
                    seqs = seqArrayList.toArray(new SequenceInfo[seqArrayList.size()]);
                    sessImage = buildSessionInfoImage(realSessInfo, "Defined", false, seqs,
                            "H3", "H3");
                }
            }
            else if (cmd.startsWith("Terminate")) {

                CmdPrompt areYouSure = null;
                CmdCheckerSingleLegInfo ccsli = getCmdCheckerInfoSingleLeg(sm, cmd, "Terminate");
                SequenceInfo actionSequence = findSequence(ccsli.actionSequenceName, realSessInfo);
                // IWNR1875W naming the third and fourth sites for a far-pair command; IWNR1876W
                // when the action leg is recoverable and isSequenceInState reports Suspended or
                // Target Available; IWNR1875W naming source and target sites otherwise.
                if( ccsli.isSite4Cmd ){
                    areYouSure = new CmdPrompt("IWNR1875W", new String[] {
                            ccsli.thirdSiteName,
                            ccsli.fourthSiteName,
                            sessionName },
                            result.getBaseDate(), 0);
                } else if( actionSequence.isRecoverable() &&
                        ( isSequenceInState(actionSequence,"Suspended") || isSequenceInState(actionSequence,"Target Available") ) ){
                    areYouSure = new CmdPrompt("IWNR1876W",
                            new String[] {
                            ccsli.sourceSiteName,
                            ccsli.targetSiteName,
                            sessionName }, result.getBaseDate(),
                            0);
                } else{
                    areYouSure = new CmdPrompt("IWNR1875W", new String[] {
                                ccsli.sourceSiteName,
                                ccsli.targetSiteName,
                                sessionName }, result.getBaseDate(),
                                0);
                }
                prompts.add(areYouSure);

                String productionRoleWithMode = realSessInfo.getProductionRoleWithMode();
                if( !ccsli.isSite4Cmd ){
                    String rolepairForState = ccsli.noActionSequenceName.replace( 'I', 'H');
                    productionRoleWithMode = ccsli.sourceRole + "*" + rolepairForState + "_ONLY";
                }

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                SequenceInfo noActionSequence = findSequence(ccsli.noActionSequenceName, realSessInfo);
                // The surviving leg is listed first, carried over unchanged with its counters,
                // pair counts, copy type, direction and GC-only mode.
                seqList.add(new SequenceInfo(ccsli.noActionSequenceName,
                        noActionSequence.isRecoverable(), noActionSequence.isShadowing(), "n/a",
                        noActionSequence.getExceptionNum(),
                        noActionSequence.getRecoverableNum(), noActionSequence.getNumShadowing(),
                        realSessInfo.getNumCopysets(),
                        noActionSequence.getPairStateCount(),
                        noActionSequence.getBaseCopyType(),
                        noActionSequence.getSeqDirection(), true)
                        .setGCOnlyModeForCmdChecker(noActionSequence.isGcOnlyMode()));
                // A far-pair terminate copies the production-site action leg unchanged and
                // predicts the far pair Defined for every copy set. In other four-site terminates
                // the far pair is copied with its present values, keeping its own copy type and
                // direction, without setting GC-only mode.
                if( ccsli.isSite4Cmd ) {
                    seqList.add(new SequenceInfo(ccsli.actionSequenceName,
                            actionSequence.isRecoverable(), actionSequence.isShadowing(), "n/a",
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
                            false, false, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Defined", realSessInfo.getNumCopysets())},
                            actionSequence.getBaseCopyType(), actionSequence.getSeqDirection(), true)
                            .setGCOnlyModeForCmdChecker(actionSequence.isGcOnlyMode()));
                }
                if( isFourSite ){
                     if( ccsli.isSite4Cmd ) {
                        seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
                            false, false, "n/a", 0, 0, 0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Defined", realSessInfo.getNumCopysets())},
                            "GC", true, true) );
                     } else {
                         SequenceInfo site4Sequence = findSequence(ccsli.fourthSiteSeqName, realSessInfo );
                         seqList.add(new SequenceInfo(ccsli.fourthSiteSeqName,
                                   site4Sequence.isRecoverable(), site4Sequence.isShadowing(), "n/a",
                                   site4Sequence.getExceptionNum(), site4Sequence.getRecoverableNum(),
                                   site4Sequence.getNumShadowing(),
                                   realSessInfo.getNumCopysets(),
                                   site4Sequence.getPairStateCount(),
                                   site4Sequence.getBaseCopyType(), site4Sequence.getSeqDirection(), true));

                     }
                }
                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Prepared", false, seqs,
                        ccsli.sourceRole, productionRoleWithMode);
            }
            else if (cmd.equals("RecoverH3") && isPracticeSession(rules)) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1806W", new String[] {
                        site3Names,
                        sessionName }, result.getBaseDate(),
                        0);
                prompts.add(areYouSure);

                rules.getShortName();
                boolean isPractice = false;
                if( isPracticeSession(rules) ){
                    isPractice = true;
                }

                SequenceInfo[] seqs = null;
                // With H2 in production, H1-H2 has direction false and the session is predicted
                // not shadowing; with any other role, H1-H2 and the H1 to third-site row have
                // direction true and the session keeps its shadowing flag. In every layout the
                // rows that have pair counts show all copy sets Target Available, and the image
                // sets role and mode H3.
                if( realSessInfo.getProductionRole().equals("H2") ){

                    if( isPractice ){
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "MM", false),
                                new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("I3-J3", true, true, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
                                new SequenceInfo("H2-J3", false, false, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GC", true),
                                new SequenceInfo("H3-I3", false, true, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false)};
                    } else {
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "MM", false),
                                new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("H3-J3", true, true, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
                                new SequenceInfo("H2-J3", false, false, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true)};
                    }
                    sessImage = buildSessionInfoImage(realSessInfo, "Target Available", false, seqs,
                            "H3", "H3");
                } else{
                    if( isPractice ){
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "MM", true),
                                new SequenceInfo("H2-I3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("I3-J3", true, true, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
                                new SequenceInfo("H2-J3", false, false, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-I3", false, false, "n/a", 0, 0,0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
                                new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H3-I3", true, true, "n/a", 0, 0,0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", false)};
                    } else {
                        seqs = new SequenceInfo[] {
                                new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "MM", true),
                                new SequenceInfo("H2-H3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", false),
                                new SequenceInfo("H3-J3", true, true, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "FC", true),
                                new SequenceInfo("H2-J3", false, false, "n/a",0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true),
                                new SequenceInfo("H1-H3", false, false, "n/a", 0, 0,0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())}, "GC", true),
                                new SequenceInfo("H1-J3", false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {}, "GM", true)};
                    }
                    sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs,
                            "H3", "H3");
                }
            }
            else if (cmd.startsWith("Recover")) {

                CmdPrompt areYouSure = null;
                String currentlyAtSite = rules.getStartingProductionRole();
                boolean oneLegOnly = sm.getProductionRole().endsWith("ONLY");
                String recoverAtSite = cmd.substring("Recover".length());
                String sourceSiteName = site1Names;
                String targetSiteNames = null;
                SequenceInfo site1MMseqInfo = null;
                String site1MMseqStr = null;
                SequenceInfo site1GCseqInfo = null;
                String site1GCseqStr = null;
                SequenceInfo site2GCseqInfo = null;
                String site2GCseqStr = null;
                SequenceInfo site3MMseqInfo = null;
                String site3MMseqStr = "H3-H4";
                SequenceInfo site4GCseqInfo = null;
                String site4GCseqStr = "H1-H4";

                // Practice sessions name the third-site legs with I3 instead of H3; the four-site
                // names H3-H4 and H1-H4 are the same for both.
                if (!isPracticeSession(rules)) {
                    site1MMseqStr = "H1-H2";
                    site1GCseqStr = "H1-H3";
                    site2GCseqStr = "H2-H3";
                } else {
                    site1MMseqStr = "H1-H2";
                    site1GCseqStr = "H1-I3";
                    site2GCseqStr = "H2-I3";
                }

                // The capacity 3 is only an initial size; the list grows when the far pair or
                // extra legs are added.
                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
                int cps = realSessInfo.getNumCopysets();

                // Any starting role other than H1, H2 or H3 is treated as H4 when picking the
                // source site name.
                if( currentlyAtSite.equals("H1") ){
                    sourceSiteName = site1Names;
                } else if (currentlyAtSite.equals("H2")) {
                    sourceSiteName = site2Names;
                } else if (currentlyAtSite.equals("H3")) {
                    sourceSiteName = site3Names;
                } else { // "H4"
                    sourceSiteName = site4Names;
                }

                // Rows come from buildSI, so each is MM and not shadowing, with every copy set
                // Target Available. Example: starting role H1, RecoverH2, both legs: H1-H2 with
                // direction true, then H2-H3 with direction true.
                if( recoverAtSite.equals("H2") ) {
                    targetSiteNames = site2Names;
                    if( currentlyAtSite.equals("H1") ) {
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", true, cps);
                        seqList.add(site1MMseqInfo);
                        if (!oneLegOnly) {
                            site2GCseqInfo = buildSI(site2GCseqStr, "Target Available", true, cps);
                            seqList.add(site2GCseqInfo);
                        }
                    } else {
                        site2GCseqInfo = buildSI(site2GCseqStr, "Target Available", true, cps);
                        seqList.add(site2GCseqInfo);
                        if (!oneLegOnly) {
                            site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", false, cps);
                            seqList.add(site1MMseqInfo);
                        }
                    }
                }  else if( recoverAtSite.equals("H3") ) {
                    targetSiteNames = site3Names;
                    if (currentlyAtSite.equals("H1")) {
                        site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", false, cps);
                        seqList.add(site1GCseqInfo);
                        if( !oneLegOnly ){
                            site2GCseqInfo = buildSI(site2GCseqStr, "Target Available", false, cps);
                            seqList.add(site2GCseqInfo);
                        }
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", false, cps);
                        seqList.add(site1MMseqInfo);
                    } else if (currentlyAtSite.equals("H2")) {
                        site2GCseqInfo = new SequenceInfo(site2GCseqStr,
                                false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                "MM", true);
                        site2GCseqInfo = buildSI(site2GCseqStr, "Target Available", false, cps);
                        seqList.add(site2GCseqInfo);
                        if( !oneLegOnly ){
                            site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", false, cps);
                            seqList.add(site1GCseqInfo);
                        }
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", false, cps);
                        seqList.add(site1MMseqInfo);
                    } else {
                        site3MMseqInfo = new SequenceInfo(site3MMseqStr,
                                false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                "MM", true);
                        site3MMseqInfo = buildSI(site3MMseqStr, "Target Available", false, cps);
                        seqList.add(site3MMseqInfo);
                        if( !oneLegOnly ){
                            site4GCseqInfo = buildSI(site4GCseqStr, "Target Available", false, cps);
                            seqList.add(site4GCseqInfo);
                        }
                        site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", false, cps);
                        seqList.add(site1GCseqInfo);
                    }
                } else if( recoverAtSite.equals("H1") ) {
                    targetSiteNames = site1Names;
                    // Recover at H1 from H2 gives H1-H2 and the H1 to third-site leg, both true.
                    // From H3 it gives the H1 to third-site leg, then H3-H4 in four-site sessions
                    // or H1-H2 otherwise. From H4 it gives H1-H4, then the H1 to third-site leg
                    // (Target Available, or its present values when one-leg-only), then H3-H4 with
                    // direction false.
                    if( currentlyAtSite.equals("H2") ) {
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", true, cps);
                        seqList.add(site1MMseqInfo);
                        if( !oneLegOnly ){
                            site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", true, cps);
                            seqList.add(site1GCseqInfo);
                        }
                    } else if (currentlyAtSite.equals("H3")) {
                        site3MMseqInfo = buildSI(site1GCseqStr, "Target Available", true, cps);
                        seqList.add(site3MMseqInfo);
                        if( !oneLegOnly ){
                            if( isFourSite ){
                                site1GCseqInfo = buildSI(site3MMseqStr, "Target Available", true, cps);
                                seqList.add(site1GCseqInfo);
                            } else {
                                site1GCseqInfo = buildSI(site1MMseqStr, "Target Available", true, cps);
                                seqList.add(site1GCseqInfo);
                            }
                        }
                    } else if (currentlyAtSite.equals("H4")) {
                        site4GCseqInfo = buildSI(site4GCseqStr, "Target Available", true, cps);
                        seqList.add(site4GCseqInfo);
                        if( !oneLegOnly ){
                            site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", true, cps);
                            seqList.add(site1GCseqInfo);
                        } else {
                            site1GCseqInfo = findSequence( site1GCseqStr , realSessInfo );
                            seqList.add( new SequenceInfo(
                                    site1GCseqInfo.getSequenceName(),
                                    site1GCseqInfo.isRecoverable(),
                                    site1GCseqInfo.isShadowing(),
                                    "n/a",
                                    site1GCseqInfo.getExceptionNum(),
                                    site1GCseqInfo.getRecoverableNum(),
                                    site1GCseqInfo.getNumShadowing(),
                                    realSessInfo.getNumCopysets(),
                                    site1GCseqInfo.getPairStateCount(),
                                    site1GCseqInfo.getBaseCopyType(),
                                    site1GCseqInfo.getSeqDirection(),
                                    true) );
                        }
                        site3MMseqInfo = buildSI(site3MMseqStr, "Target Available", false, cps);
                        seqList.add(site3MMseqInfo);
                    }
                } else if (recoverAtSite.equals("H4")) {
                    // Recover at H4 adds rows only when the current site is H3: H3-H4 and, unless
                    // one-leg-only, H1-H4, both with direction true.
                    targetSiteNames = site4Names;
                    if ( currentlyAtSite.equals("H3") ){
                        site3MMseqInfo = buildSI(site3MMseqStr, "Target Available", true, cps);
                        seqList.add(site3MMseqInfo);
                        if( !oneLegOnly ){
                            site4GCseqInfo = buildSI(site4GCseqStr, "Target Available", true, cps);
                            seqList.add(site4GCseqInfo);
                        }
                    }
                }
                // trim needs one of the branches above to have set targetSiteNames; a suffix other
                // than H1 to H4 leaves it null, and the resulting exception is caught by the outer
                // handler, leaving result without prompts or image.
                targetSiteNames = targetSiteNames.trim();

                // Four-site recovers add the far pair with its present shadowing and pair counts,
                // GC-only: H1-H2 when the current site is H3 or H4, H3-H4 otherwise. Unlike
                // HyperSwap, this row is added even when oneLegOnly is true.
                if( isFourSite ){
                    String site4SeqName = "H3-H4";
                    if( currentlyAtSite.equals("H3") || currentlyAtSite.equals("H4") ){
                        site4SeqName = "H1-H2";
                    }
                    // get the sequence for four site and add it
                    SequenceInfo fourthSiteSeq = findSequence( site4SeqName, realSessInfo );
                    SequenceInfo site4 = new SequenceInfo(site4SeqName,
                            false, fourthSiteSeq.isShadowing(), "n/a", 0,
                            0, 0, realSessInfo.getNumCopysets(),
                            fourthSiteSeq.getPairStateCount(),
                            "GC", true).setGCOnlyModeForCmdChecker(true);
                    seqList.add(site4);
                }

                // IWNR1873W names the current site, the trimmed recovery site names and the
                // session. The image predicts Target Available with the recovery site as both role
                // and mode and keeps the session's shadowing flag.
                areYouSure = new CmdPrompt("IWNR1873W", new String[] {
                        sourceSiteName,
                        targetSiteNames,
                        sessionName }, result.getBaseDate(),
                        0);
                prompts.add(areYouSure);

                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs,
                        recoverAtSite, recoverAtSite);
            }
            else if (cmd.startsWith("Failover")) {

                CmdPrompt areYouSure = null;
                String prodRole = sm.getActiveHostLocation();
                String targetRole = cmd.substring("Failover".length());
                String sourceSiteName = site1Names;
                String targetSiteNames = null;
                String rolePair = null;
                SequenceInfo seqInfo1 = null;
                SequenceInfo seqInfo2 = null;
                SequenceInfo seqInfo3 = null;

                rules.getShortName();
                boolean is4SiteSession = is4SiteSession(realSessInfo.getCopyRules());
                boolean isPractice = false;
                if( isPracticeSession(rules) ){
                    isPractice = true;
                }

                SequenceInfo[] seqs = null;
                // A production role other than H1, H2 or H3 is treated as H4 when picking the
                // source site name.
                if (prodRole.equals("H1")) {
                    sourceSiteName = site1Names;
                } else if (prodRole.equals("H2")) {
                    sourceSiteName = site2Names;
                } else if (prodRole.equals("H3")) {
                    sourceSiteName = site3Names;
                } else {
                    sourceSiteName = site4Names;
                }
                findSequence("H1-H2", realSessInfo );


                // Failover to H4: participating legs are copied with their present values (H1-H2
                // and H1-H3 from H1 or H3, H1-H2 and H2-H3 from H2), then H3-H4 is added as GC
                // with every copy set Target Available. From H4 only the H3-H4 row is listed.
                if( targetRole.equals("H4") ){
                    targetSiteNames = site4Names;
                    ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                    if( prodRole.equals("H1") ) {
                        // getParticipatingSequences decides whether a leg appears at all; a leg
                        // the session does not run is left out rather than shown with zero counts.
                        if( sm.getParticipatingSequences().contains("H1-H2") ){
                            SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                            seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                         mmSeq.isRecoverable(),
                                         mmSeq.isShadowing(),
                                         "n/a",
                                         mmSeq.getExceptionNum(),
                                         mmSeq.getRecoverableNum(),
                                         mmSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         mmSeq.getPairStateCount(),
                                         mmSeq.getBaseCopyType(),
                                         mmSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                        }
                        if( sm.getParticipatingSequences().contains("H1-H3") ){
                            SequenceInfo gcSeq = findSequence("H1-H3", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                         gcSeq.isRecoverable(),
                                         gcSeq.isShadowing(),
                                         "n/a",
                                         gcSeq.getExceptionNum(),
                                         gcSeq.getRecoverableNum(),
                                         gcSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         gcSeq.getPairStateCount(),
                                         gcSeq.getBaseCopyType(),
                                         gcSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        }
                    } else if( prodRole.equals("H2") ) {
                        if( sm.getParticipatingSequences().contains("H1-H2") ){
                            SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                            seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                         mmSeq.isRecoverable(),
                                         mmSeq.isShadowing(),
                                         "n/a",
                                         mmSeq.getExceptionNum(),
                                         mmSeq.getRecoverableNum(),
                                         mmSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         mmSeq.getPairStateCount(),
                                         mmSeq.getBaseCopyType(),
                                         mmSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                        }
                        if( sm.getParticipatingSequences().contains("H2-H3") ){
                            SequenceInfo gcSeq = findSequence("H2-H3", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                         gcSeq.isRecoverable(),
                                         gcSeq.isShadowing(),
                                         "n/a",
                                         gcSeq.getExceptionNum(),
                                         gcSeq.getRecoverableNum(),
                                         gcSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         gcSeq.getPairStateCount(),
                                         gcSeq.getBaseCopyType(),
                                         gcSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        }
                    } else if( prodRole.equals("H3") ) {
                        if( sm.getParticipatingSequences().contains("H1-H2") ){
                            SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                            seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                         mmSeq.isRecoverable(),
                                         mmSeq.isShadowing(),
                                         "n/a",
                                         mmSeq.getExceptionNum(),
                                         mmSeq.getRecoverableNum(),
                                         mmSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         mmSeq.getPairStateCount(),
                                         mmSeq.getBaseCopyType(),
                                         mmSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                        }
                        if( sm.getParticipatingSequences().contains("H1-H3") ){
                            SequenceInfo gcSeq = findSequence("H1-H3", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                         gcSeq.isRecoverable(),
                                         gcSeq.isShadowing(),
                                         "n/a",
                                         gcSeq.getExceptionNum(),
                                         gcSeq.getRecoverableNum(),
                                         gcSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         gcSeq.getPairStateCount(),
                                         gcSeq.getBaseCopyType(),
                                         gcSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        }
                    }
                    seqList.add( new SequenceInfo("H3-H4", false, false, "n/a", 0, 0, 0,
                                         realSessInfo.getNumCopysets(),
                                         new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets()) },
                                           "GC", true) );
                    seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                } else if (targetRole.equals("H3")) {

                    targetSiteNames = site3Names;
                    ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>();
                    if (prodRole.equals("H1")) {
                        if( isPractice ){
                            if( sm.getParticipatingSequences().contains("H1-H2") ){
                                SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                                seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                     mmSeq.isRecoverable(),
                                     mmSeq.isShadowing(),
                                     "n/a",
                                     mmSeq.getExceptionNum(),
                                     mmSeq.getRecoverableNum(),
                                     mmSeq.getNumShadowing(),
                                     realSessInfo.getNumCopysets(),
                                     mmSeq.getPairStateCount(),
                                     mmSeq.getBaseCopyType(),
                                     mmSeq.getSeqDirection(),
                                     true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                            }
                            SequenceInfo gcSeq = findSequence("H1-I3", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                     gcSeq.isRecoverable(),
                                     gcSeq.isShadowing(),
                                     "n/a",
                                     gcSeq.getExceptionNum(),
                                     gcSeq.getRecoverableNum(),
                                     gcSeq.getNumShadowing(),
                                     realSessInfo.getNumCopysets(),
                                     new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                     gcSeq.getBaseCopyType(),
                                     gcSeq.getSeqDirection(),
                                     true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        } else {
                            if( sm.getParticipatingSequences().contains("H1-H2") ){
                                SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                                seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                         mmSeq.isRecoverable(),
                                         mmSeq.isShadowing(),
                                         "n/a",
                                         mmSeq.getExceptionNum(),
                                         mmSeq.getRecoverableNum(),
                                         mmSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         mmSeq.getPairStateCount(),
                                         mmSeq.getBaseCopyType(),
                                         mmSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                            }
                            SequenceInfo gcSeq = findSequence("H1-H3", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                     gcSeq.isRecoverable(),
                                     gcSeq.isShadowing(),
                                     "n/a",
                                     gcSeq.getExceptionNum(),
                                     gcSeq.getRecoverableNum(),
                                     gcSeq.getNumShadowing(),
                                     realSessInfo.getNumCopysets(),
                                     new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                     gcSeq.getBaseCopyType(),
                                     gcSeq.getSeqDirection(),
                                     true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        }
                    } else if (prodRole.equals("H2")) {
                            if( isPractice ){
                                if( sm.getParticipatingSequences().contains("H1-H2") ){
                                    SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                                    seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                         mmSeq.isRecoverable(),
                                         mmSeq.isShadowing(),
                                         "n/a",
                                         mmSeq.getExceptionNum(),
                                         mmSeq.getRecoverableNum(),
                                         mmSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         mmSeq.getPairStateCount(),
                                         mmSeq.getBaseCopyType(),
                                         mmSeq.getSeqDirection(),
                                         true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                                }
                                SequenceInfo gcSeq = findSequence("H2-I3", realSessInfo );
                                seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                        gcSeq.isRecoverable(),
                                        gcSeq.isShadowing(),
                                        "n/a",
                                        gcSeq.getExceptionNum(),
                                        gcSeq.getRecoverableNum(),
                                        gcSeq.getNumShadowing(),
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                        gcSeq.getBaseCopyType(),
                                        gcSeq.getSeqDirection(),
                                        true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                            } else {
                                if( sm.getParticipatingSequences().contains("H1-H2") ){
                                    SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                                    seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                             mmSeq.isRecoverable(),
                                             mmSeq.isShadowing(),
                                             "n/a",
                                             mmSeq.getExceptionNum(),
                                             mmSeq.getRecoverableNum(),
                                             mmSeq.getNumShadowing(),
                                             realSessInfo.getNumCopysets(),
                                             mmSeq.getPairStateCount(),
                                             mmSeq.getBaseCopyType(),
                                             mmSeq.getSeqDirection(),
                                             true).setGCOnlyModeForCmdChecker(mmSeq.isGcOnlyMode()) );
                                }
                                SequenceInfo gcSeq = findSequence("H2-H3", realSessInfo );
                                seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                            gcSeq.isRecoverable(),
                                            gcSeq.isShadowing(),
                                            "n/a",
                                            gcSeq.getExceptionNum(),
                                            gcSeq.getRecoverableNum(),
                                            gcSeq.getNumShadowing(),
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                            gcSeq.getBaseCopyType(),
                                            gcSeq.getSeqDirection(),
                                            true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                            }
                    } else { // prodRole.equals("H4")
                        SequenceInfo mmSeq = findSequence("H3-H4", realSessInfo );
                        seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                false, false, "n/a", 0, 0, 0,
                                realSessInfo.getNumCopysets(),
                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets()) },
                                "MM", true) );
                        if( sm.getParticipatingSequences().contains("H1-H4") ){
                            SequenceInfo gcSeq = findSequence("H1-H4", realSessInfo );
                            seqList.add( new SequenceInfo(gcSeq.getSequenceName(),
                                 gcSeq.isRecoverable(),
                                 gcSeq.isShadowing(),
                                 "n/a",
                                 gcSeq.getExceptionNum(),
                                 gcSeq.getRecoverableNum(),
                                 gcSeq.getNumShadowing(),
                                 realSessInfo.getNumCopysets(),
                                 gcSeq.getPairStateCount(),
                                 gcSeq.getBaseCopyType(),
                                 gcSeq.getSeqDirection(),
                                 true).setGCOnlyModeForCmdChecker(gcSeq.isGcOnlyMode()) );
                        }
                    }
                    // Four-site sessions copy one more participating pair, without its GC-only
                    // flag: H1-H2 when production is neither H1 nor H2, otherwise H3-H4.
                    if (is4SiteSession) {
                        if( !prodRole.equals("H1") && !prodRole.equals("H2") ){
                            if( sm.getParticipatingSequences().contains("H1-H2") ){
                                SequenceInfo mmSeq = findSequence("H1-H2", realSessInfo );
                                seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                     mmSeq.isRecoverable(),
                                     mmSeq.isShadowing(),
                                     "n/a",
                                     mmSeq.getExceptionNum(),
                                     mmSeq.getRecoverableNum(),
                                     mmSeq.getNumShadowing(),
                                     realSessInfo.getNumCopysets(),
                                     mmSeq.getPairStateCount(),
                                     mmSeq.getBaseCopyType(),
                                     mmSeq.getSeqDirection(),
                                     true) );
                            }
                        } else{
                            if( sm.getParticipatingSequences().contains("H3-H4") ){
                                SequenceInfo mmSeq = findSequence("H3-H4", realSessInfo );
                                seqList.add( new SequenceInfo(mmSeq.getSequenceName(),
                                     mmSeq.isRecoverable(),
                                     mmSeq.isShadowing(),
                                     "n/a",
                                     mmSeq.getExceptionNum(),
                                     mmSeq.getRecoverableNum(),
                                     mmSeq.getNumShadowing(),
                                     realSessInfo.getNumCopysets(),
                                     mmSeq.getPairStateCount(),
                                     mmSeq.getBaseCopyType(),
                                     mmSeq.getSeqDirection(),
                                     true) );
                            }
                        }
                    }
                    seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                } else {
                    ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
                    if( targetRole.equals("H2") ){
                            targetSiteNames = site2Names;
                                if (prodRole.equals("H1")) {
                                    seqList.add(new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets()) },
                                        "MM", true));
                                    if( sm.getParticipatingSequences().contains("H1-H3") ){
                                        SequenceInfo otherSeq = findSequence("H1-H3", realSessInfo );
                                        seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                     otherSeq.isRecoverable(),
                                                     otherSeq.isShadowing(),
                                                     "n/a",
                                                     otherSeq.getExceptionNum(),
                                                     otherSeq.getRecoverableNum(),
                                                     otherSeq.getNumShadowing(),
                                                     realSessInfo.getNumCopysets(),
                                                     otherSeq.getPairStateCount(),
                                                     otherSeq.getBaseCopyType(),
                                                     otherSeq.getSeqDirection(),
                                                     true) );
                                    }
                                    if( sm.getParticipatingSequences().contains("H3-H4") ){
                                        SequenceInfo otherSeq = findSequence("H3-H4", realSessInfo );
                                        seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                     otherSeq.isRecoverable(),
                                                     otherSeq.isShadowing(),
                                                     "n/a",
                                                     otherSeq.getExceptionNum(),
                                                     otherSeq.getRecoverableNum(),
                                                     otherSeq.getNumShadowing(),
                                                     realSessInfo.getNumCopysets(),
                                                     otherSeq.getPairStateCount(),
                                                     otherSeq.getBaseCopyType(),
                                                     otherSeq.getSeqDirection(),
                                                     true) );
                                    }
                                } else if( prodRole.equals("H3") ){
                                    if( !is4SiteSession ){
                                        rolePair = rules.getSequenceByJob(8);
                                        seqList.add(new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
                                                realSessInfo.getNumCopysets(),
                                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                                "MM", true));
                                    } else {
                                        rolePair = rules.getSequenceByJob(1);
                                        seqList.add(new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
                                                realSessInfo.getNumCopysets(),
                                                new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                                "MM", true));
                                        if( sm.getParticipatingSequences().contains("H1-H3") ){
                                            SequenceInfo otherSeq = findSequence("H1-H3", realSessInfo );
                                            seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                     otherSeq.isRecoverable(),
                                                     otherSeq.isShadowing(),
                                                     "n/a",
                                                     otherSeq.getExceptionNum(),
                                                     otherSeq.getRecoverableNum(),
                                                     otherSeq.getNumShadowing(),
                                                     realSessInfo.getNumCopysets(),
                                                     otherSeq.getPairStateCount(),
                                                     otherSeq.getBaseCopyType(),
                                                     otherSeq.getSeqDirection(),
                                                     true) );
                                        }
                                        if( sm.getParticipatingSequences().contains("H3-H4") ){
                                            SequenceInfo otherSeq = findSequence("H3-H4", realSessInfo );
                                            seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                     otherSeq.isRecoverable(),
                                                     otherSeq.isShadowing(),
                                                     "n/a",
                                                     otherSeq.getExceptionNum(),
                                                     otherSeq.getRecoverableNum(),
                                                     otherSeq.getNumShadowing(),
                                                     realSessInfo.getNumCopysets(),
                                                     otherSeq.getPairStateCount(),
                                                     otherSeq.getBaseCopyType(),
                                                     otherSeq.getSeqDirection(),
                                                     true).setGCOnlyModeForCmdChecker(otherSeq.isGcOnlyMode()) );
                                        }
                                    }
                                } else { // prodRole.equals("H4")
                                    rolePair = rules.getSequenceByJob(1);
                                    seqList.add(new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets()) },
                                            "MM", true));
                                    if( sm.getParticipatingSequences().contains("H1-H4") ){
                                        SequenceInfo otherSeq = findSequence("H1-H4", realSessInfo );
                                        seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                         otherSeq.isRecoverable(),
                                         otherSeq.isShadowing(),
                                         "n/a",
                                         otherSeq.getExceptionNum(),
                                         otherSeq.getRecoverableNum(),
                                         otherSeq.getNumShadowing(),
                                         realSessInfo.getNumCopysets(),
                                         otherSeq.getPairStateCount(),
                                         otherSeq.getBaseCopyType(),
                                         otherSeq.getSeqDirection(),
                                         true) );
                                    }
                                    if( sm.getParticipatingSequences().contains("H3-H4") ){
                                        SequenceInfo otherSeq = findSequence("H3-H4", realSessInfo );
                                        seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                     otherSeq.isRecoverable(),
                                                     otherSeq.isShadowing(),
                                                     "n/a",
                                                     otherSeq.getExceptionNum(),
                                                     otherSeq.getRecoverableNum(),
                                                     otherSeq.getNumShadowing(),
                                                     realSessInfo.getNumCopysets(),
                                                     otherSeq.getPairStateCount(),
                                                     otherSeq.getBaseCopyType(),
                                                     otherSeq.getSeqDirection(),
                                                     true) );
                                    }
                                }
                    } else if( targetRole.equals("H1") ){
                            targetSiteNames = site1Names;
                            if (prodRole.equals("H2")) {
                                seqList.add(new SequenceInfo("H1-H2", false, false, "n/a", 0, 0, 0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                        "MM", true));
                                if( sm.getParticipatingSequences().contains("H2-H3") ){
                                    SequenceInfo otherSeq = findSequence("H2-H3", realSessInfo );
                                    seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                 otherSeq.isRecoverable(),
                                                 otherSeq.isShadowing(),
                                                 "n/a",
                                                 otherSeq.getExceptionNum(),
                                                 otherSeq.getRecoverableNum(),
                                                 otherSeq.getNumShadowing(),
                                                 realSessInfo.getNumCopysets(),
                                                 otherSeq.getPairStateCount(),
                                                 otherSeq.getBaseCopyType(),
                                                 otherSeq.getSeqDirection(),
                                                 true) );
                                }
                            } else if( prodRole.equals("H3") ){
                                rolePair = rules.getSequenceByJob(7);
                                seqList.add(new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                        "MM", true));
                                if( sm.getParticipatingSequences().contains("H1-H2") ){
                                    SequenceInfo otherSeq = findSequence("H1-H2", realSessInfo );
                                    seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                 otherSeq.isRecoverable(),
                                                 otherSeq.isShadowing(),
                                                 "n/a",
                                                 otherSeq.getExceptionNum(),
                                                 otherSeq.getRecoverableNum(),
                                                 otherSeq.getNumShadowing(),
                                                 realSessInfo.getNumCopysets(),
                                                 otherSeq.getPairStateCount(),
                                                 otherSeq.getBaseCopyType(),
                                                 otherSeq.getSeqDirection(),
                                                 true) );
                                }
                                if( sm.getParticipatingSequences().contains("H3-H4") ){
                                    SequenceInfo otherSeq = findSequence("H3-H4", realSessInfo );
                                    seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                 otherSeq.isRecoverable(),
                                                 otherSeq.isShadowing(),
                                                 "n/a",
                                                 otherSeq.getExceptionNum(),
                                                 otherSeq.getRecoverableNum(),
                                                 otherSeq.getNumShadowing(),
                                                 realSessInfo.getNumCopysets(),
                                                 otherSeq.getPairStateCount(),
                                                 otherSeq.getBaseCopyType(),
                                                 otherSeq.getSeqDirection(),
                                                 true) );
                                }
                            } else { // prodRole.equals("H4")
                                rolePair = rules.getSequenceByJob(15);
                                seqList.add(new SequenceInfo(rolePair, false, false, "n/a", 0, 0, 0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                                        "MM", true));
                                if( sm.getParticipatingSequences().contains("H1-H2") ){
                                    SequenceInfo otherSeq = findSequence("H1-H2", realSessInfo );
                                    seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                 otherSeq.isRecoverable(),
                                                 otherSeq.isShadowing(),
                                                 "n/a",
                                                 otherSeq.getExceptionNum(),
                                                 otherSeq.getRecoverableNum(),
                                                 otherSeq.getNumShadowing(),
                                                 realSessInfo.getNumCopysets(),
                                                 otherSeq.getPairStateCount(),
                                                 otherSeq.getBaseCopyType(),
                                                 otherSeq.getSeqDirection(),
                                                 true) );
                                }
                                if( sm.getParticipatingSequences().contains("H3-H4") ){
                                    SequenceInfo otherSeq = findSequence("H3-H4", realSessInfo );
                                    seqList.add( new SequenceInfo(otherSeq.getSequenceName(),
                                                 otherSeq.isRecoverable(),
                                                 otherSeq.isShadowing(),
                                                 "n/a",
                                                 otherSeq.getExceptionNum(),
                                                 otherSeq.getRecoverableNum(),
                                                 otherSeq.getNumShadowing(),
                                                 realSessInfo.getNumCopysets(),
                                                 otherSeq.getPairStateCount(),
                                                 otherSeq.getBaseCopyType(),
                                                 otherSeq.getSeqDirection(),
                                                 true) );
                                }
                            }
                    }
                    seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                }

                // trim needs targetSiteNames set by one of the target arms; a target other than H1
                // to H4 leaves it null and ends in the outer handler with result left unset.
                targetSiteNames = targetSiteNames.trim();
                areYouSure = new CmdPrompt("IWNR1873W",
                        new String[] {
                            sourceSiteName,
                            targetSiteNames,
                            sessionName }, result.getBaseDate(),
                        0);
                prompts.add(areYouSure);

                // Failover predicts no state change: the image keeps the session's state and
                // shadowing flag, takes the active host location as role and the current
                // production role as mode.
                sessImage = buildSessionInfoImage(realSessInfo, realSessInfo.getState(), realSessInfo.isShadowing(), seqs,
                        prodRole, realSessInfo.getProductionRole() );
            }
            else if (cmd.equals("AddCopySets")) {
                if (!realSessInfo.getProductionRole().equals("H1")
                        && realSessInfo.containsSVCCopySets()) {
                    CmdPrompt areYouSure = new CmdPrompt("IWNR1832E",
                            new String[] { sessionName },
                            result.getBaseDate(), 2);
                    prompts.add(areYouSure);
                }
            }
            else if (cmd.equals("Confirm Production at Site 1")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site1Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Confirm Production at Site 2")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site2Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Confirm Production at Site 3")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site3Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Confirm Production at Site 4")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site4Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
             else if (cmd.equals("Re-enable Original Direction")) {

                CmdPrompt areYouSure = null;
                String prodRole = sm.getActiveHostLocation( );
                String prevProdRole = sm.getCopyRules().getLastKnownStartRole();

                String siteNameA = getSiteFromProductionName( prodRole );
                String siteNameB = getSiteFromProductionName( prevProdRole );

                areYouSure = new CmdPrompt("IWNR1874W",
                        new String[] { siteNameA,
                            siteNameB, sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Set Production to Site 1")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site1Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Set Production to Site 2")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site2Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Set Production to Site 3")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site3Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Set Production to Site 4")) {

                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1868W",
                        new String[] {
                            site4Names,
                            sessionName }, result.getBaseDate(),
                        3);
                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.startsWith("HyperSwap")) {

                String currentlyAtSite = sm.getActiveHostLocation( );
                boolean oneLegOnly = sm.getProductionRole().endsWith("ONLY");
                String recoverAtSite = cmd.substring("HyperSwap".length()+1);
                String sourceSiteName = site1Names;
                String targetSiteNames = null;
                SequenceInfo site1MMseqInfo = null;
                String site1MMseqStr = null;
                SequenceInfo site1GCseqInfo = null;
                String site1GCseqStr = null;
                SequenceInfo site2GCseqInfo = null;
                String site2GCseqStr = null;
                SequenceInfo site3MMseqInfo = null;
                String site3MMseqStr = "H3-H4";
                SequenceInfo site4GCseqInfo = null;
                String site4GCseqStr = "H1-H4";

                if (!isPracticeSession(rules)) {
                    site1MMseqStr = "H1-H2";
                    site1GCseqStr = "H1-H3";
                    site2GCseqStr = "H2-H3";
                } else {
                    site1MMseqStr = "H1-H2";
                    site1GCseqStr = "H1-I3";
                    site2GCseqStr = "H2-I3";
                }

                ArrayList<SequenceInfo> seqList = new ArrayList<SequenceInfo>(3);
                int cps = realSessInfo.getNumCopysets();

                if( currentlyAtSite.equals("H1") ){
                    sourceSiteName = site1Names;
                } else if( currentlyAtSite.equals("H2") ){
                    sourceSiteName = site2Names;
                } else if( currentlyAtSite.equals("H3") ){
                    sourceSiteName = site3Names;
                } else { // "H4"
                    sourceSiteName = site4Names;
                }

                // Swap to H2: without MT_MM_GM_XIV rules H1-H2 is Target Available with direction
                // true; with them it is Prepared (so shadowing, per buildSI), direction false and
                // marked HS_Cmd_Available. The second leg, H2-H3 or H2-I3, is Target Available or
                // Prepared by the same rule, direction true, and left out when one-leg-only.
                if( recoverAtSite.equals("H2") ) {
                    targetSiteNames = site2Names;

                    if( !isXIVSess ){
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", true, cps);
                    } else {
                        site1MMseqInfo = buildSI(site1MMseqStr, "Prepared", false, cps);
                        site1MMseqInfo.setIOSLoadStateForCmdChecker( SequenceInfo.IOSLoadState.HS_Cmd_Available );
                    }
                    seqList.add(site1MMseqInfo);
                    if( !oneLegOnly ){
                        if( !isXIVSess ){
                            site2GCseqInfo = buildSI(site2GCseqStr, "Target Available", true, cps);
                            seqList.add(site2GCseqInfo);
                        } else {
                            site2GCseqInfo = buildSI(site2GCseqStr, "Prepared", true, cps);
                            seqList.add(site2GCseqInfo);
                        }
                    }
                }
                else if( recoverAtSite.equals("H3") ) {
                    // Swap to H3 lists H3-H4, then H1-H4 unless one-leg-only, then the H1 to
                    // third-site leg, all Target Available with direction false, whatever the
                    // current site.
                    targetSiteNames = site3Names;

                    site3MMseqInfo = new SequenceInfo(site3MMseqStr,
                            false, false, "n/a", 0, 0, 0, realSessInfo.getNumCopysets(),
                            new PairStateCount[] {new PairStateCount("Target Available", realSessInfo.getNumCopysets())},
                            "MM", true);
                    site3MMseqInfo = buildSI(site3MMseqStr, "Target Available", false, cps);
                    seqList.add(site3MMseqInfo);
                    if( !oneLegOnly ){
                        site4GCseqInfo = buildSI(site4GCseqStr, "Target Available", false, cps);
                        seqList.add(site4GCseqInfo);
                    }
                    site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", false, cps);
                    seqList.add(site1GCseqInfo);
                }

                else if( recoverAtSite.equals("H1") ) {
                    // Swap to H1 lists H1-H2 and, unless one-leg-only, the H1 to third-site leg,
                    // direction true throughout; under MT_MM_GM_XIV rules both are Prepared and
                    // H1-H2 is also marked HS_Cmd_Available.
                    targetSiteNames = site1Names;

                    if( !isXIVSess ){
                        site1MMseqInfo = buildSI(site1MMseqStr, "Target Available", true, cps);
                    } else  {
                        site1MMseqInfo = buildSI(site1MMseqStr, "Prepared", true, cps);
                        site1MMseqInfo.setIOSLoadStateForCmdChecker(SequenceInfo.IOSLoadState.HS_Cmd_Available);
                    }
                    seqList.add(site1MMseqInfo);
                    if( !oneLegOnly ){
                        if( !isXIVSess ){
                            site1GCseqInfo = buildSI(site1GCseqStr, "Target Available", true, cps);
                            seqList.add(site1GCseqInfo);
                        } else {
                            site1GCseqInfo = buildSI(site1GCseqStr, "Prepared", true, cps);
                            seqList.add(site1GCseqInfo);
                        }
                    }
                }

                else if (recoverAtSite.equals("H4")) {
                    // Swap to H4 predicts H3-H4 and, unless one-leg-only, H1-H4, both Target
                    // Available with direction true, from any current site.
                    targetSiteNames = site4Names;
                    site3MMseqInfo = buildSI(site3MMseqStr, "Target Available", true, cps);
                    seqList.add(site3MMseqInfo);
                    if( !oneLegOnly ){
                        site4GCseqInfo = buildSI(site4GCseqStr, "Target Available", true, cps);
                        seqList.add(site4GCseqInfo);
                    }
                }
                targetSiteNames = targetSiteNames.trim();

                // The far pair is H1-H2 when the current site is H3 or H4 and H3-H4 otherwise,
                // shown with its present shadowing and pair counts as GC-only.
                if( isFourSite ){
                    String site4SeqName = "H3-H4";
                    if( currentlyAtSite.equals("H3") || currentlyAtSite.equals("H4") ){
                        site4SeqName = "H1-H2";
                    }
                    if( !oneLegOnly ){
                        SequenceInfo fourthSiteSeq = findSequence( site4SeqName, realSessInfo );
                        SequenceInfo site4 = new SequenceInfo(site4SeqName,
                                false, fourthSiteSeq.isShadowing(), "n/a", 0,
                                0, 0, realSessInfo.getNumCopysets(),
                                fourthSiteSeq.getPairStateCount(),
                                "GC", true).setGCOnlyModeForCmdChecker(true);
                        seqList.add(site4);
                    }
                }

                // Same prompt as Recover: IWNR1873W with current site, trimmed target site names
                // and session; the image predicts Target Available at the target site and keeps
                // the session's shadowing flag.
                CmdPrompt areYouSure = new CmdPrompt("IWNR1873W", new String[] {
                         sourceSiteName,
                         targetSiteNames,
                         sessionName }, result.getBaseDate(),
                         0);

                prompts.add(areYouSure);

                SequenceInfo[] seqs = seqList.toArray(new SequenceInfo[seqList.size()]);
                sessImage = buildSessionInfoImage(realSessInfo, "Target Available", realSessInfo.isShadowing(), seqs,
                            recoverAtSite, recoverAtSite);
            }

            else if (cmd.equals("Free Journal Space")) {
                CmdPrompt areYouSure = null;
                String journalSiteNames = null;

                String sessState = realSessInfo.getState();
                if( realSessInfo.getProductionRole().equals("H1") ){
                    journalSiteNames = site1Names;
                } else if( realSessInfo.getProductionRole().equals("H2") ) {
                    journalSiteNames = site2Names;
                } else if( realSessInfo.getProductionRole().equals("H3") ){
                    journalSiteNames = site3Names;
                }

                if( sessState.equals("Target Available") ){
                     areYouSure = new CmdPrompt("IWNR1879W",
                        new String[] {
                            journalSiteNames,
                            sessionName }, result.getBaseDate(),
                            3);
                } else {
                    if( realSessInfo.getProductionRoleWithMode().contains("H3*[Cascaded to H1]") ) {
                        journalSiteNames = site1Names;
                    } else if( realSessInfo.getProductionRoleWithMode().contains("H3*[Cascaded to H2]") ) {
                        journalSiteNames = site2Names;
                    } else {
                        journalSiteNames = site3Names;
                    }

                    areYouSure = new CmdPrompt("IWNR1880W",
                               new String[] {
                                   journalSiteNames,
                                   sessionName,
                                   journalSiteNames   }, result.getBaseDate(),
                                    3);
                }

                prompts.add(areYouSure);
                sessImage = null;
            }
            else if (cmd.equals("Allow Practice Flash")) {
                CmdPrompt areYouSure = null;
                areYouSure = new CmdPrompt("IWNR1886W", new String[] { site3Names, sessionName },
                        result.getBaseDate(), 3);
                prompts.add(areYouSure);
                sessImage = null;
            }

            else if (cmd.equals("Initiate Background Copy") ) {
                    prompts.add(new CmdPrompt("IWNR1809W", new String[] { sessionName, "H3-I3" },
                            result.getBaseDate(), 0));
                    sessImage = null;
            }

            // These two base class checks run for every command that reaches this point, including
            // commands no branch matched, and append to the same list, so they must run before the
            // list becomes the array handed to result.
            CmdChecker.addPersistentReservePrompt(sessionName, cmd, result, prompts);
            CmdChecker.addNoCopyWarningPrompt(sessionName, cmd, result, prompts);

            result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
            // sessImage is null for commands that predict no image, including any command no
            // branch matched, so result then receives null.
            result.setSessionInfo(sessImage);
        }
        catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }

    /**
     * @param prodRole
     * @return the site names for the given production role
     */
    private String getSiteFromProductionName(String prodRole) {
        // Unknown roles fall back to site 1, so I3 gives site1Names; a null role throws because
        // equals is called on it. The answer depends on the site name fields set by the latest
        // checkCmd.
        String siteNameA = site1Names;
        if( prodRole.equals("H1") ){
            siteNameA = site1Names;
        } else if( prodRole.equals("H2") ){
            siteNameA = site2Names;
        } else if( prodRole.equals("H3") ){
            siteNameA = site3Names;
        } else if( prodRole.equals("H4") ) {
            siteNameA = site4Names;
        }
        return siteNameA;
    }

    /**
     * Takes the last two characters of the command as the target role, so RecoverH2 gives H2; a
     * command shorter than two characters throws StringIndexOutOfBoundsException.
     */
    private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm, String cmd) {
        CmdCheckerInfo info = getCmdCheckerInfo(sm);
        info.targetRole = cmd.substring(cmd.length() - 2);
        return info;
    }

    /**
     * Defaults the copy type to MM; every buildSI call in this class goes through this overload.
     */
    private SequenceInfo buildSI(String seqName, String state, boolean direction, int cpSetCount) {
        return buildSI(seqName, state, direction, cpSetCount, "MM" );
    }

    /**
     * Builds a row with one pair count holding all cpSetCount copy sets in state, shadowing only
     * for Prepared or Preparing. Example: buildSI(H1-H2, Target Available, true, 10) gives a
     * non-shadowing MM row with Target Available 10, direction true and zero exception,
     * recoverable and shadowing counts.
     */
    private SequenceInfo buildSI(String seqName, String state, boolean direction, int cpSetCount, String copyType) {
        boolean isShadowing = false;
        if(  "Prepared".equals(state) || "Preparing".equals(state) ){
            isShadowing = true;
        }
        return new SequenceInfo(seqName, false, isShadowing, "n/a", 0, 0, 0, cpSetCount,
                new PairStateCount[] {new PairStateCount(state, cpSetCount)},
                copyType, direction);
    }

    /**
     * Orders the pair by comparing the character after the role letter, so (H3, H1) gives H1-H3
     * and (H1, I3) stays H1-I3. Each role needs at least two characters, and only a single-digit
     * number orders correctly; a shorter role throws StringIndexOutOfBoundsException.
     */
    private String buildSequenceName(String sourceRole, String targetRole) {
        String sequenceName = sourceRole + "-" + targetRole;
        if( sourceRole.charAt(1) > targetRole.charAt(1) ){
            sequenceName = targetRole + "-" + sourceRole;
        }
        return sequenceName;
    }

    /**
     * This will return true if the device type is SVC
     * @param hw
     * @return
     */
    protected boolean isSVC(String hw) {
        // Returns whatever SVCUtils.isSVCDeviceType reports for hw.
        if(SVCUtils.isSVCDeviceType(hw)){
            return true;
        }
        return false;
    }

    /**
     * Linear search of the current sequences, returning the first whose name equals sequenceName,
     * or null when none does. Names must match exactly, so H1-H3 does not find a practice
     * session's H1-I3; a null sequenceName throws.
     */
    private SequenceInfo findSequence(String sequenceName, SessionInfo sessInfo) {
        for (SequenceInfo seq : sessInfo.getSequences()) {
            if (sequenceName.equals(seq.getSequenceName())) {
                return seq;
            }
        }
        return null;
    }

    /**
     * If any pairs in this sequence are not in 'Defined' state, then return true.
     *
     * Used to decide whether the production 'Xx*XX_ONLY' role-state applies.
     *
     * @param si
     * @return
     */
    private boolean hasNonDefinedPairs(SequenceInfo si) {
        // An empty pair count array returns false, the same answer as all pairs Defined.
        for (PairStateCount count : si.getPairStateCount()) {
            if (!count.getStateName().equals("Defined")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param si
     * @param defaultState
     * @return the state to show for the arrows of the sequence
     */
    private String getRealSequenceStateForArrows(SequenceInfo si, String defaultState) {
        // A single pair count gives its state directly. With several, Prepared or Preparing wins
        // and is reported as Preparing, then Target Available, then Suspended; otherwise,
        // including an empty array, defaultState is returned. Example: counts for Suspended and
        // Target Available give Target Available.
        final String METHOD = "getRealSequenceStateForArrows";
        Log.entry(this, METHOD);
        String arrowState = defaultState;
        PairStateCount[] psc = si.getPairStateCount();
        if( psc.length == 1 ){
            arrowState = psc[0].getStateName();
        } else {
            boolean areAnyActive = false;
            boolean areAnySuspended = false;
            boolean areAnyTargetAvailable = false;
            for( PairStateCount pairState : psc ){
                String stateName = pairState.getStateName();
                if( "Prepared".equals(stateName) || "Preparing".equals(stateName) ){
                    areAnyActive = true;
                } else if( "Suspended".equals(stateName)) {
                    areAnySuspended = true;
                } else if( "Target Available".equals(stateName) ) {
                    areAnyTargetAvailable = true;
                }
            }
            if( areAnyActive ){
                arrowState = "Preparing";
            } else if( areAnyTargetAvailable ) {
                arrowState = "Target Available";
            } else if( areAnySuspended ){
                arrowState = "Suspended";
            }
        }
        Log.exit(this, METHOD, arrowState );
        return arrowState;
    }

    /**
     * Fills the full-session layout from the rules' starting production role alone, using the site
     * name fields, so checkCmd must set them first; targetRole and gmSequence stay null. Example:
     * starting role H2 in a practice session gives source site 2, targets site 1 and site 3,
     * sequence1 H1-H2 (false) and sequence2 H2-I3 (true).
     */
    private CmdCheckerInfo getCmdCheckerInfo(StateMgr sm) {

        CmdCheckerInfo cci = new CmdCheckerInfo();

        CopyRules rules = sm.getCopyRules();

        rules.getShortName();
        boolean is4Site = is4SiteSession(rules);
        boolean isPractice = isPracticeSession(rules);
        isXIVSession(rules);
        cci.sourceRole = rules.getStartingProductionRole();

        // For H1 and H2 practice sessions use the I3 name for the second leg; the three-site H3
        // case below uses H1-H3 and H1-H2 for every flavour.
        if( cci.sourceRole.equals("H1") ) {
            cci.sourceSiteName = site1Names;
            cci.target1SiteName = site2Names;
            cci.target2SiteName = site3Names;
            cci.sequence1Name = "H1-H2";
            cci.sequence1Dir = true;
            cci.sequence2Name = (!isPractice)? "H1-H3" : "H1-I3";
            cci.sequence2Dir = true;
        } else if( cci.sourceRole.equals("H2") ) {
            cci.sourceSiteName = site2Names;
            cci.target1SiteName = site1Names;
            cci.target2SiteName = site3Names;
            cci.sequence1Name = "H1-H2";
            cci.sequence1Dir = false;
            cci.sequence2Name = (!isPractice)? "H2-H3" : "H2-I3";
            cci.sequence2Dir = true;
        }
        else {
            // Any starting role other than H1 or H2 lands here. In three-site sessions it is
            // treated as H3 with legs H1-H3 (false) and H1-H2 (true); in four-site sessions H3
            // gives H3-H4 (true) and H1-H3 (false), and any other role is handled as H4 with H3-H4
            // and H1-H4, both false.
            if( !is4Site ){
                cci.sourceSiteName = site3Names;
                cci.target1SiteName = site1Names;
                cci.target2SiteName = site2Names;
                cci.sequence1Name = "H1-H3";
                cci.sequence1Dir = false;
                cci.sequence2Name = "H1-H2";
                cci.sequence2Dir = true;
            } else {
                if( cci.sourceRole.equals("H3") ){
                    cci.sourceSiteName = site3Names;
                    cci.target1SiteName = site4Names;
                    cci.target2SiteName = site1Names;
                    cci.sequence1Name = "H3-H4";
                    cci.sequence1Dir = true;
                    cci.sequence2Name = "H1-H3";
                    cci.sequence2Dir = false;
                } else { // must be H4
                    cci.sourceSiteName = site4Names;
                    cci.target1SiteName = site3Names;
                    cci.target2SiteName = site1Names;
                    cci.sequence1Name = "H3-H4";
                    cci.sequence1Dir = false;
                    cci.sequence2Name = "H1-H4";
                    cci.sequence2Dir = false;
                }
            }
        }
        // The far site and pair apply to four-site sessions only: with starting role H1 or H2 they
        // are site 4 and H3-H4, otherwise site 2 and H1-H2; in other sessions both stay null.
        if( is4Site ){
            if( cci.sourceRole.equals("H1") || cci.sourceRole.equals("H2")  ){
                cci.fourthSiteName = site4Names;
                cci.fourthSiteSeqName = "H3-H4";
            } else {
                cci.fourthSiteName = site2Names;
                cci.fourthSiteSeqName = "H1-H2";
            }
        }

        return cci;
    }

    /**
     * @param ccsli
     * @param startingProductionRole
     * @param cmd
     * @param cmdType
     * @return
     */
    protected static CmdCheckerSingleLegInfo figureOutRoles( CmdCheckerSingleLegInfo ccsli, String startingProductionRole, String cmd, String cmdType ) {

        // Strips the command word, surrounding spaces and arrows, then splits the rest into two
        // 2-character roles: Start H1->H3 with cmdType Start gives H1H3, so roleX H1 and roleY H3.
        // The source is the starting production role; the target is roleY, except for Terminate
        // commands whose first role differs from the starting role, so Terminate H3->H4 with
        // starting role H1 targets H3.
        String rolePair = cmd.substring(cmdType.length());
        rolePair = rolePair.trim();
        rolePair = rolePair.replaceAll("->", "");
        String roleX = rolePair.substring(0,2);
        String roleY = rolePair.substring(2);
        ccsli.sourceRole = startingProductionRole;

        if( cmd.startsWith("Terminate") && !roleX.equals(startingProductionRole) ){
            ccsli.targetRole = roleX;
        } else {
            ccsli.targetRole = roleY;
        }

        return ccsli;
    }

    /**
     * Returns the first role of the command's pair by the same stripping as figureOutRoles;
     * getCmdCheckerInfoSingleLeg compares it with the starting role to detect far-pair commands.
     */
    private static String getRoleX( String cmd, String cmdType ) {
        String rolePair = cmd.substring(cmdType.length());
        rolePair = rolePair.trim();
        rolePair = rolePair.replaceAll("->", "");
        String roleX = rolePair.substring(0,2);
        return roleX;
    }

    /**
     * Resolves a single-leg command into site and sequence names, keyed by the starting production
     * role and the parsed target. Example: three-site, non-practice, starting role H1, Start
     * H1->H3 gives target site 3, action leg H1-H3, no-action leg H1-H2, host sequence H1-H3 and
     * direction true.
     */
    private CmdCheckerSingleLegInfo getCmdCheckerInfoSingleLeg(StateMgr sm, String cmd, String cmdType) {
        final String METHOD = "getCmdCheckerInfoSingleLeg";
        CmdCheckerSingleLegInfo ccsli = new CmdCheckerSingleLegInfo();
        CopyRules rules = sm.getCopyRules();

        rules.getShortName();
        boolean isPractice = isPracticeSession(rules);
        boolean is4Site = is4SiteSession(rules);
        boolean isXIVRules = isXIVSession(rules);

        ccsli = figureOutRoles( ccsli, rules.getStartingProductionRole(), cmd, cmdType );

        // In four-site sessions a command whose first role is not the starting role is a far-pair
        // command. Example: starting role H1 with Start H3->H4 gives cmdSource H3, so isSite4Cmd
        // is true; targetRole is still H4, so the table below resolves the action leg as H1-H3 and
        // the far pair carries the change.
        if( is4Site ) {
            String cmdSource = getRoleX( cmd, cmdType );
            Log.trace(this, "getCmdCheckerSingleLeg", "cmd: cmdSource: "+cmdSource+" startingProductionRole: "+sm.getCopyRules().getStartingProductionRole() );
            if( !( sm.getCopyRules().getStartingProductionRole().equals( cmdSource ) )  ){
                ccsli.isSite4Cmd = true;
            }
        }

        // startsWith is used for the source role. For H1 any target other than H2 is handled as
        // the third-site target; gmSequence is H1-H3 under MT_MM_GM_XIV rules and H1-J3 otherwise.
        if( ccsli.sourceRole.startsWith("H1") ){
            ccsli.sourceSiteName = site1Names;

            if( ccsli.targetRole.equals("H2") ){
                ccsli.targetSiteName = site2Names;
                ccsli.actionSequenceName = "H1-H2";
                ccsli.noActionSequenceName = (!isPractice)? "H1-H3" : "H1-I3";
                ccsli.actionHostSequenceName = "H1-H2";
                if (isXIVRules) {
                    ccsli.gmSequence = "H1-H3";
                } else {
                    ccsli.gmSequence = "H1-J3";
                }
            } else {
                ccsli.targetSiteName = site3Names;
                ccsli.actionSequenceName = (!isPractice)? "H1-H3" : "H1-I3";
                ccsli.noActionSequenceName = "H1-H2";
                ccsli.actionHostSequenceName = "H1-H3";
                if (isXIVRules) {
                    ccsli.gmSequence = "H1-H3";
                } else {
                    ccsli.gmSequence = "H1-J3";
                }
            }
            ccsli.actionSequenceDir = true;
        } else if( ccsli.sourceRole.startsWith("H2") ){
            ccsli.sourceSiteName = site2Names;

            if( ccsli.targetRole.equals("H1") ){
                ccsli.targetSiteName = site1Names;
                ccsli.actionSequenceName = "H1-H2";
                ccsli.noActionSequenceName = (!isPractice)? "H2-H3" : "H2-I3";
                ccsli.actionHostSequenceName = "H1-H2";
                if (isXIVRules) {
                    ccsli.gmSequence = "H2-H3";
                } else {
                    ccsli.gmSequence = "H2-J3";
                }
                ccsli.actionSequenceDir = false;
            } else {
                ccsli.targetSiteName = site3Names;
                ccsli.actionSequenceName = (!isPractice)? "H2-H3" : "H2-I3";
                ccsli.noActionSequenceName = "H1-H2";
                ccsli.actionHostSequenceName = "H2-H3";
                if (isXIVRules) {
                    ccsli.gmSequence = "H2-H3";
                } else {
                    ccsli.gmSequence = "H2-J3";
                }
                ccsli.actionSequenceDir = true;
            }
        } else {
            // Any other source is handled as the third site. In three-site sessions the target is
            // H1 or else H2, both with direction false; in four-site sessions an H3 source targets
            // H1 or else H4, and any other source is handled as H4, resetting the source site to
            // site 4 and using gmSequence H4-J1.
            ccsli.sourceSiteName = site3Names;

            if( !is4Site ){
                if( ccsli.targetRole.equals("H1") ){
                    ccsli.targetSiteName = site1Names;
                    ccsli.actionSequenceName = "H1-H3";
                    ccsli.noActionSequenceName = "H2-H3";
                    ccsli.actionHostSequenceName = "H1-H3";
                    if (isXIVRules) {
                        ccsli.gmSequence = "H1-H3";
                    } else {
                        ccsli.gmSequence = "H1-J3";
                    }
                } else { // targetRole.equals("H2")
                    ccsli.targetSiteName = site2Names;
                    ccsli.actionSequenceName = "H2-H3";
                    ccsli.noActionSequenceName = "H1-H3";
                    ccsli.actionHostSequenceName = "H2-H3";
                    if (isXIVRules) {
                        ccsli.gmSequence = "H2-H3";
                    } else {
                        ccsli.gmSequence = "H2-J3";
                    }
                }
                ccsli.actionSequenceDir = false;
            } else { // it is 4 Site
                if( ccsli.sourceRole.startsWith("H3") ){
                    if( ccsli.targetRole.equals("H1") ){
                        ccsli.targetSiteName = site1Names;
                        ccsli.actionSequenceName = "H1-H3";
                        ccsli.actionSequenceDir = false;
                        ccsli.noActionSequenceName = "H3-H4";
                        ccsli.actionHostSequenceName = "H1-H3";
                        ccsli.gmSequence = "H3-J1";
                    } else { // targetRole.equals("H4")
                        ccsli.targetSiteName = site4Names;
                        ccsli.actionSequenceName = "H3-H4";
                        ccsli.actionSequenceDir = true;
                        ccsli.noActionSequenceName = "H1-H3";
                        ccsli.actionHostSequenceName = "H3-H4";
                        ccsli.gmSequence = "H3-J1";
                    }
                } else { // it is H4
                    ccsli.sourceSiteName = site4Names;
                    if( ccsli.targetRole.equals("H1") ){
                        ccsli.targetSiteName = site1Names;
                        ccsli.actionSequenceName = "H1-H4";
                        ccsli.actionSequenceDir = false;
                        ccsli.noActionSequenceName = "H3-H4";
                        ccsli.actionHostSequenceName = "H1-H4";
                        ccsli.gmSequence = "H4-J1";
                    } else { // targetRole.equals("H3")
                        ccsli.targetSiteName = site3Names;
                        ccsli.actionSequenceName = "H3-H4";
                        ccsli.actionSequenceDir = false;
                        ccsli.noActionSequenceName = "H1-H4";
                        ccsli.actionHostSequenceName = "H3-H4";
                        ccsli.gmSequence = "H4-J1";
                    }
                }
            }

        }

         // Four-site names for far-pair prompts and rows: with source H1 or H2 the third and
         // fourth sites are site 3 and site 4 with far pair H3-H4, otherwise site 1 and site 2
         // with H1-H2.
         if( is4Site ){
            if( ccsli.sourceRole.equals("H1") || ccsli.sourceRole.equals("H2")  ){
                ccsli.thirdSiteName = site3Names;
                ccsli.fourthSiteName = site4Names;
                ccsli.fourthSiteSeqName = "H3-H4";
            } else {
                ccsli.thirdSiteName = site1Names;
                ccsli.fourthSiteName = site2Names;
                ccsli.fourthSiteSeqName = "H1-H2";
            }
         }

        Log.exit(this, METHOD, ccsli.toString());
        return ccsli;
    }

    /**
     * Result of getCmdCheckerInfoSingleLeg, read through package-private fields. The action leg is
     * the one named by the command's source and target, the no-action leg is the other
     * production-site leg, actionHostSequenceName is the pair used in _ONLY modes, and gmSequence
     * is the pair whose GC-only mode the single-leg Suspend tests.
     */
    public static class CmdCheckerSingleLegInfo {

        String sourceRole;
        String targetRole;
        String sourceSiteName;
        String targetSiteName;
        String actionSequenceName;
        String noActionSequenceName;
        String actionHostSequenceName;
        boolean actionSequenceDir = true;
        String gmSequence;
        String thirdSiteName;
        String fourthSiteName;
        String fourthSiteSeqName;
        /**
         * isSite4Cmd stays false outside four-site sessions, where thirdSiteName, fourthSiteName
         * and fourthSiteSeqName also stay null.
         */
        boolean isSite4Cmd = false;

        @Override
        public String toString(){
            // Joins each label and value with no separator between fields, for example sourceRole:
            // H1targetRole: H3, for the exit trace of getCmdCheckerInfoSingleLeg.
            return  "sourceRole: "+sourceRole+
                    "targetRole: "+targetRole+
                    "sourceSiteName: "+sourceSiteName+
                    "targetSiteName: "+targetSiteName+
                    "actionSequenceName: "+actionSequenceName+
                    "noActionSequenceName: "+noActionSequenceName+
                    "actionHostSequenceName: "+actionHostSequenceName+
                    "actionSequenceDir: "+actionSequenceDir+
                    "gmSequence: "+gmSequence+
                    "thirdSiteName: "+thirdSiteName+
                    "fourthSiteName: "+fourthSiteName+
                    "fourthSiteSeqName: "+fourthSiteSeqName+
                    "isSite4Cmd: "+isSite4Cmd;
        }

    }

    /**
     * Full-session layout from getCmdCheckerInfo: source site, two target sites and two legs with
     * direction flags, plus the far site and pair for four-site sessions. As an inner class, each
     * instance is tied to the enclosing checker.
     */
    class CmdCheckerInfo {

        String sourceRole = null;
        /**
         * targetRole is set only by getCmdCheckerInfo(StateMgr, String), and getPrimarySequence
         * needs it.
         */
        String targetRole = null;
        String sourceSiteName = null;
        String target1SiteName = null;
        String target2SiteName = null;
        String sequence1Name = null;
        String sequence2Name = null;
        boolean sequence1Dir = true;
        boolean sequence2Dir = true;
        String gmSequence;
        String fourthSiteName = null;
        String fourthSiteSeqName = null;

        /**
         * Orders the pair by the number after the role letter, parsed as an int, so source H2 and
         * target H1 give H1-H2. Both roles must be set and end in digits; a null role throws
         * NullPointerException and a non-numeric suffix NumberFormatException.
         */
        private String getPrimarySequence() {

            int sourceRoleNum = Integer.valueOf(sourceRole.substring(1));
            int targetRoleNum = Integer.valueOf(targetRole.substring(1));

            if (targetRoleNum > sourceRoleNum) {
                return sourceRole + "-" + targetRole;
            }

            return targetRole + "-" + sourceRole;
        }

        /**
         * Returns the two three-site pairs other than the primary: H1-H2 gives H1-H3 and H2-H3,
         * H1-H3 gives H1-H2 and H2-H3, and any other primary, such as H2-H3, gives H1-H2 and
         * H1-H3.
         */
        private String[] getOtherSequences() {

            if (getPrimarySequence().equals("H1-H2")) {
                return new String[] {"H1-H3", "H2-H3"};
            }
            if (getPrimarySequence().equals("H1-H3")) {
                return new String[] {"H1-H2", "H2-H3"};
            }
            return new String[] {"H1-H2", "H1-H3"};
        }
    }
    /**
     * A null option counts as not set, so the Suspend branch can pass the result of a failed
     * lookup straight in.
     */
    private boolean isFreezePolicyOptionSet( FreezePolicyOption fpo ){
        boolean isFreezePolicySet = false;
        if( fpo != null && fpo.isSet() ){
            isFreezePolicySet = true;
        }
        return isFreezePolicySet;
    }
    /**
     * The flavour tests compare the short name exactly with equals on the constant, so a null
     * short name returns false.
     */
    private boolean isPracticeSession( CopyRules rules  ){
        String shortName = rules.getShortName();
        if( "MT_MM_GMPractice".equals( shortName ) ){
            return true;
        }
        return false;
    }
    private boolean is4SiteSession( CopyRules rules  ){
        String shortName = rules.getShortName();
        if( "MT_MM_GM_4Site".equals( shortName ) ){
            return true;
        }
        return false;
    }

    /**
     * Used by checkCmd and both layout helpers to pick the HS_Cmd_Available marking, the GM row
     * and the gmSequence names.
     */
    private boolean isXIVSession( CopyRules rules ){
        String shortName = rules.getShortName();
        if ("MT_MM_GM_XIV".equals(shortName)) {
            return true;
        }
        return false;
    }
}
