/*
 * Checks an operator command against a two-site session before it runs and produces the
 * confirmation prompts to show, plus, for some commands, a predicted image of the session
 * afterward. The single checkCmd override reads the live session through StateMgr, requires
 * exactly two sites, and builds a display string for each site from its location names for use as
 * prompt parameters. A chain of exact string matches on the command then picks a message ID and
 * parameter order from the current production role, mode and state, and for Start, Flash and
 * Recover also builds a full set of copy sequences with the flags expected afterward. Two
 * inherited helpers get the prompt list next, and then both outputs are written into the caller's
 * CheckCmdResult. Any exception is logged and swallowed, and this call then writes neither output.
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
 * Command checker for a two-site session whose predicted topology uses a fixed set of named
 * sequences: GC from H1 to I2 and from H2 to I1, FC from I2 to J2, I1 to J1, H2 to I2 and H1 to
 * I1, and GM from H1 to J2 and from H2 to J1. Only checkCmd is defined here; the location-string,
 * image-building and extra-prompt helpers come from CmdChecker.
 */
public class GMPracticeTwoSiteCmdChecker extends CmdChecker {
    /**
     * Check the command entered by the user to see if it can be run. This includes building up
     * confirmation pop-ups for dangerous conditions, and estimating the resulting state of the session
     * should the command be run.
     */
    @Override
    public void checkCmd(final String sessionName, final String cmd, final CheckCmdResult result) {
        // Entry is logged with the session name and command joined by a pipe, for example
        // "S1|Flash". The matching exit log sits after the try/catch, so it is written both after
        // normal completion and after a swallowed exception.
        RMLog.log.entry(this, "checkCmd", sessionName + "|" + cmd);

        // All lookups and prompt building sit inside this try. The two result setters are its last
        // statements, so a failure anywhere earlier leaves result without prompts or session info
        // from this call.
        try {
            // Collects prompts in the order they will be shown: the command-specific prompt first,
            // then whatever the two shared helpers contribute at the end of the try block.
            ArrayList<CmdPrompt> prompts = new ArrayList<CmdPrompt>();
            // Predicted session state. It stays null for each command that builds no sequences and
            // for any command string no branch matches, and that null is what result receives
            // through setSessionInfo.
            SessionInfo sessImage = null;

            // Determine and set a confirmation pop-up if it is needed
            StateMgr sm = StateMgr.getStateMgr(sessionName);
            // Live session info. Each role, mode, state, recoverability and copyset-count decision
            // below reads from this object; the copyset count is copied into every predicted
            // sequence.
            SessionInfo realSessInfo = sm.getSessionInfo();
            // Site order matters: index 0 is used as site 1, paired with "H1" in prompts such as
            // Flash, and index 1 as site 2, paired with "H2".
            SessionSite[] sites = sm.getSessionSites();

            // The location strings below read sites[0] and sites[1] unconditionally, so a session
            // with any other site count is rejected before a prompt is built. The exception thrown
            // here is caught at the bottom of this method, not by the caller.
            if (sites.length != 2) {
                // The trace records the reason in the log ahead of the generic exception entry
                // that the catch block writes.
                RMLog.log.trace(this, "checkCmd", "SESSION DID NOT HAVE THE CORRECT NUMBER OF SITES!!!");
                // Throwing jumps straight to the catch, skipping the helper prompts and both
                // result setters, so result gets no prompts and no image from this call.
                throw new Exception("Session should have had 2 sites");
            }

            // Display string for site 1, produced by the inherited buildLocationString from that
            // site's location names. It is computed once and reused as a message parameter by most
            // branches.
            String site1Names = buildLocationString(sites[0].getLocationNames());
            // Site 2 counterpart. Many branches below swap the two strings according to which site
            // currently holds production, so the same prompt ID can receive them in either order.
            String site2Names = buildLocationString(sites[1].getLocationNames());

            // Commands are matched with case-sensitive equals in one if/else chain, so only the
            // first matching literal runs. A string that matches none falls through with an empty
            // prompt list and a null image but still reaches the shared helpers. A null cmd throws
            // NullPointerException here, which the catch logs.
            if (cmd.equals("Start H1->H2")) {
                CmdPrompt areYouSure = null;

                // The mode-qualified role is compared with the literal "H1*E". Only that exact
                // value selects IWNR1830W, which adds the sequence name H2-J1 as a fourth
                // parameter; any other value, including "H1" with a different suffix, gets
                // IWNR1800W.
                if (realSessInfo.getProductionRoleWithMode().equals("H1*E")) {
                    // Parameters run site 1, site 2, session name, then the sequence name. The
                    // last constructor argument is 3 here and 0 in the else branch; throughout
                    // this method IWNR1830W is paired with 3 and IWNR1800W with 0.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1830W",
                                    new String[] {site1Names, site2Names, sessionName, "H2-J1"},
                                    result.getBaseDate(),
                                    3);
                } else {
                    // Same site order and session name as the IWNR1830W case, without the sequence
                    // parameter.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1800W",
                                    new String[] {site1Names, site2Names, sessionName},
                                    result.getBaseDate(),
                                    0);
                }

                // Each matched branch adds exactly one command prompt, so after this branch the
                // list holds one entry before the helpers run.
                prompts.add(areYouSure);

                // Predicted sequences after starting H1 toward H2. Every entry has the first flag
                // false, "n/a", three zero counts, the live copyset count and an empty pair-state
                // array. The second flag is true only on H1-I2, I2-J2 and H1-J2, the chain that
                // begins at H1, and false on the other five; the third boolean is false only on
                // the two own-site FC sequences H2-I2 and H1-I1.
                SequenceInfo[] seqs = {
                    // H1 -> I2
                    new SequenceInfo(
                            "H1-I2",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GC",
                            true,
                            4),
                    // I2 -> J2
                    new SequenceInfo(
                            "I2-J2",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            true),
                    // H1 -> J2
                    new SequenceInfo(
                            "H1-J2",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GM",
                            true),
                    // H2 -> I2
                    new SequenceInfo(
                            "H2-I2",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            false,
                            2),
                    // H2 -> I1
                    new SequenceInfo(
                            "H2-I1",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GC",
                            true,
                            5),
                    // I1 -> J1
                    new SequenceInfo(
                            "I1-J1",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            true),
                    // H2 -> J1
                    new SequenceInfo(
                            "H2-J1",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GM",
                            true),
                    // H1 -> I1
                    new SequenceInfo(
                            "H1-I1",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            false,
                            2)
                };

                // Predicted state "Defined", with false as the third argument and "H1" passed for
                // both role parameters. The live info is passed alongside these values to
                // buildSessionInfoImage.
                sessImage =
                        buildSessionInfoImage(realSessInfo, "Defined", false, seqs, "H1", "H1");
            } else if (cmd.equals("Start H2->H1")) {
                // Mirror of the Start H1->H2 branch with the two sites swapped in every prompt
                // parameter list.
                CmdPrompt areYouSure = null;

                // Checks the exact literal "H2*E" and, when it matches, names H1-J2, the GM
                // sequence starting at H1, in the warning; any other value gets the plain
                // IWNR1800W.
                if (realSessInfo.getProductionRoleWithMode().equals("H2*E")) {
                    // Site 2 is passed first and site 1 second, the reverse of the Start H1->H2
                    // prompts, followed by the session name and the sequence name; last argument 3
                    // as with the other IWNR1830W prompt.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1830W",
                                    new String[] {site2Names, site1Names, sessionName, "H1-J2"},
                                    result.getBaseDate(),
                                    3);
                } else {
                    // Same reversed site order without the sequence name, last argument 0.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1800W",
                                    new String[] {site2Names, site1Names, sessionName},
                                    result.getBaseDate(),
                                    0);
                }

                // One prompt is added regardless of which of the two messages was chosen.
                prompts.add(areYouSure);

                // Here the second flag is true on H2-I1, I1-J1 and H2-J1, the chain beginning at
                // H2, and false on the rest. H1-I2 has false as its third boolean, whereas the
                // Start H1->H2 list sets it true; H2-I1 keeps true in both lists.
                SequenceInfo[] seqs = {
                    // H1 -> I2
                    new SequenceInfo(
                            "H1-I2",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GC",
                            false,
                            4),
                    // I2 -> J2
                    new SequenceInfo(
                            "I2-J2",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            true),
                    // H1 -> J2
                    new SequenceInfo(
                            "H1-J2",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GM",
                            true),
                    // H2 -> I2
                    new SequenceInfo(
                            "H2-I2",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            false,
                            2),
                    // H2 -> I1
                    new SequenceInfo(
                            "H2-I1",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GC",
                            true,
                            5),
                    // I1 -> J1
                    new SequenceInfo(
                            "I1-J1",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            true),
                    // H2 -> J1
                    new SequenceInfo(
                            "H2-J1",
                            false,
                            true,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "GM",
                            true),
                    // H1 -> I1
                    new SequenceInfo(
                            "H1-I1",
                            false,
                            false,
                            "n/a",
                            0,
                            0,
                            0,
                            realSessInfo.getNumCopysets(),
                            new PairStateCount[0],
                            "FC",
                            false,
                            2)
                };

                // Predicted state is "Preparing", not the "Defined" used by Start H1->H2, with
                // "H2" for both role parameters and false as the third argument.
                sessImage =
                        buildSessionInfoImage(
                                realSessInfo, "Preparing", false, seqs, "H2", "H2");
            } else if (cmd.equals("Suspend")) {
                CmdPrompt areYouSure = null;

                // Defaults apply whenever production is not on H1: site 1 is the site named as
                // suspended and site 2 the production site.
                String susSiteNames = site1Names;
                String prodSiteNames = site2Names;

                // When the production role is exactly "H1" the two names swap, so the suspended
                // site is the one opposite production. Example: role "H1" gives susSiteNames as
                // site 2 and prodSiteNames as site 1; role "H2", or any other value, keeps site 1
                // suspended and site 2 production.
                if (realSessInfo.getProductionRole().equals("H1")) {
                    susSiteNames = site2Names;
                    prodSiteNames = site1Names;
                }

                // Prompts follow a precedence: a recoverable session gets IWNR1803W whatever its
                // GC-only mode, GC-only mode is tested only when the session is not recoverable,
                // and every remaining case gets IWNR1802W.
                if (realSessInfo.isRecoverable()) {
                    // Takes the suspended site and the session name, with last argument 0.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1803W",
                                    new String[] {susSiteNames, sessionName},
                                    result.getBaseDate(),
                                    0);
                } else if (realSessInfo.isInGCOnlyMode()) {
                    // The only Suspend prompt that names both sites: session name first,
                    // production site second, suspended site third. It is also the only Suspend
                    // prompt with 3 as its last argument.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1846W",
                                    new String[] {sessionName, prodSiteNames, susSiteNames},
                                    result.getBaseDate(),
                                    3);
                } else {
                    // Same two parameters as the recoverable case; only the message ID differs.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1802W",
                                    new String[] {susSiteNames, sessionName},
                                    result.getBaseDate(),
                                    0);
                }
                // The prompt is added but no image is built, so setSessionInfo later receives null
                // for Suspend.
                prompts.add(areYouSure);

                sessImage = null; // No change to sequence or
                // session info anticipated.
            } else if (cmd.equals("Terminate")) {
                CmdPrompt areYouSure = null;

                // Both conditions must hold: the session is recoverable and its state is exactly
                // "Target Available". The recoverability test asks StateMgr for the session info
                // again, while the state test uses realSessInfo.
                if (sm.getSessionInfo().isRecoverable()
                        && realSessInfo.getState().equals("Target Available")) {
                    // This prompt takes only the session name; no site is named.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1804W",
                                    new String[] {sessionName},
                                    result.getBaseDate(),
                                    0);
                } else {
                    // In every other case the prompt names the site opposite production.
                    String terminateSiteNames = null;
                    // Role exactly "H1" names site 2; any other role, "H2" or otherwise, names
                    // site 1.
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        terminateSiteNames = site2Names;
                    } else {
                        terminateSiteNames = site1Names;
                    }

                    // Takes the chosen site names and the session name, with last argument 0 as in
                    // the IWNR1804W case.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1805W",
                                    new String[] {terminateSiteNames, sessionName},
                                    result.getBaseDate(),
                                    0);
                }
                prompts.add(areYouSure);

                // Terminate predicts no new image, so the caller receives null session info.
                sessImage = null;
            } else if (cmd.equals("Flash")) {

                CmdPrompt areYouSure = null;

                // Flash prompt choice depends first on whether the state is exactly "Target
                // Available", then on production role and mode.
                if (realSessInfo.getState().equals("Target Available")) {
                    // Mode-qualified tests run before the plain role tests, so in this if/else
                    // chain the "*C" variants take priority whenever both the mode test and the
                    // role test would match. Those variants use IWNR1831W with an extra GM
                    // sequence name (H2-J1 for H1, H1-J2 for H2) and last argument 3.
                    if (realSessInfo.getProductionRoleWithMode().equals("H1*C")) {
                        // Parameters are session name, site 1 names, the role literal "H1", then
                        // the GM sequence starting at H2.
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1831W",
                                        new String[] {sessionName, site1Names, "H1", "H2-J1"},
                                        result.getBaseDate(),
                                        3);
                    } else if (realSessInfo.getProductionRole().equals("H1")) {
                        // Plain H1 production in Target Available: same first three parameters
                        // with no sequence name, last argument 0.
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1827W",
                                        new String[] {sessionName, site1Names, "H1"},
                                        result.getBaseDate(),
                                        0);
                    } else if (realSessInfo.getProductionRoleWithMode().equals("H2*C")) {
                        // H2 counterpart of the "H1*C" case: site 2 names, role "H2" and the GM
                        // sequence starting at H1.
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1831W",
                                        new String[] {sessionName, site2Names, "H2", "H1-J2"},
                                        result.getBaseDate(),
                                        3);
                    } else if (realSessInfo.getProductionRole().equals("H2")) {
                        // Plain H2 production in Target Available, again without a sequence name.
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1827W",
                                        new String[] {sessionName, site2Names, "H2"},
                                        result.getBaseDate(),
                                        0);
                    }
                } else {
                    // Outside Target Available, IWNR1826W names the site and H role opposite
                    // production. Example: role "H1" yields site 2 with "H2"; any other role
                    // yields site 1 with "H1".
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1826W",
                                        new String[] {sessionName, site2Names, "H2"},
                                        result.getBaseDate(),
                                        0);
                    } else {
                        areYouSure =
                                new CmdPrompt(
                                        "IWNR1826W",
                                        new String[] {sessionName, site1Names, "H1"},
                                        result.getBaseDate(),
                                        0);
                    }
                }

                // Whichever branch ran, one entry is added, before any sequence list is chosen.
                prompts.add(areYouSure);

                // Assigned in exactly one of four branches below: Target Available or not, crossed
                // with the production role.
                SequenceInfo[] seqs = null;
                // Read once and reused both to choose the sequence list and as both role arguments
                // of the image, so Flash predicts no change of production role.
                String prodRole = realSessInfo.getProductionRole();

                // The state decides which own-site FC sequence gets both leading flags set. In
                // Target Available it is the production H's own copy: H2-I2 for role "H2", H1-I1
                // for any other role. Outside it, it is the opposite H's: H2-I2 for role "H1",
                // H1-I1 for any other role.
                if (realSessInfo.getState().equals("Target Available")) {
                    // Only "H2" selects this list; any other role, including an unexpected value,
                    // takes the else list built around H1-I1.
                    if (prodRole.equals("H2")) {
                        // Target Available with H2 production: H2-I2 is the only entry with both
                        // leading flags true, and the second flag is false everywhere else. H1-I2
                        // and H1-J2 have false as their third boolean, unlike the GC and GM
                        // sequences starting at H2.
                        seqs =
                                new SequenceInfo[] {
                                    // H1 -> I2
                                    new SequenceInfo(
                                            "H1-I2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            false,
                                            4),
                                    // I2 -> J2
                                    new SequenceInfo(
                                            "I2-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H1 -> J2
                                    new SequenceInfo(
                                            "H1-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            false),
                                    // H2 -> I2
                                    new SequenceInfo(
                                            "H2-I2",
                                            true,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2),
                                    // H2 -> I1
                                    new SequenceInfo(
                                            "H2-I1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            5),
                                    // I1 -> J1
                                    new SequenceInfo(
                                            "I1-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H2 -> J1
                                    new SequenceInfo(
                                            "H2-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H1 -> I1
                                    new SequenceInfo(
                                            "H1-I1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2)
                                };
                    } else {
                        // Target Available with any role other than "H2": identical to the H2 list
                        // except that H1-I1, not H2-I2, has both leading flags set.
                        seqs =
                                new SequenceInfo[] {
                                    // H1 -> I2
                                    new SequenceInfo(
                                            "H1-I2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            false,
                                            4),
                                    // I2 -> J2
                                    new SequenceInfo(
                                            "I2-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H1 -> J2
                                    new SequenceInfo(
                                            "H1-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            false),
                                    // H2 -> I2
                                    new SequenceInfo(
                                            "H2-I2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2),
                                    // H2 -> I1
                                    new SequenceInfo(
                                            "H2-I1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            5),
                                    // I1 -> J1
                                    new SequenceInfo(
                                            "I1-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H2 -> J1
                                    new SequenceInfo(
                                            "H2-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H1 -> I1
                                    new SequenceInfo(
                                            "H1-I1",
                                            true,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2)
                                };
                    }

                    // Predicted state stays "Target Available"; the third argument copies the live
                    // shadowing flag and the current role fills both role parameters.
                    sessImage =
                            buildSessionInfoImage(
                                    realSessInfo,
                                    "Target Available",
                                    realSessInfo.isShadowing(),
                                    seqs,
                                    prodRole,
                                    prodRole);
                } else {
                    // Outside Target Available with H1 production, the chain starting at H1
                    // (H1-I2, I2-J2, H1-J2) has the second flag set, and H2-I2 has both leading
                    // flags.
                    if (prodRole.equals("H1")) {
                        // Apart from H2-I2's two leading flags, this list matches the Start H1->H2
                        // list entry for entry, including every third boolean and trailing number.
                        seqs =
                                new SequenceInfo[] {
                                    // H1 -> I2
                                    new SequenceInfo(
                                            "H1-I2",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            4),
                                    // I2 -> J2
                                    new SequenceInfo(
                                            "I2-J2",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H1 -> J2
                                    new SequenceInfo(
                                            "H1-J2",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H2 -> I2
                                    new SequenceInfo(
                                            "H2-I2",
                                            true,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2),
                                    // H2 -> I1
                                    new SequenceInfo(
                                            "H2-I1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            5),
                                    // I1 -> J1
                                    new SequenceInfo(
                                            "I1-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H2 -> J1
                                    new SequenceInfo(
                                            "H2-J1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H1 -> I1
                                    new SequenceInfo(
                                            "H1-I1",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2)
                                };
                    } else {
                        // Any role other than "H1": the chain starting at H2 (H2-I1, I1-J1, H2-J1)
                        // has the second flag and H1-I1 has both leading flags. Unlike the Start
                        // H2->H1 list, H1-I2 keeps true as its third boolean here.
                        seqs =
                                new SequenceInfo[] {
                                    // H1 -> I2
                                    new SequenceInfo(
                                            "H1-I2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            4),
                                    // I2 -> J2
                                    new SequenceInfo(
                                            "I2-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H1 -> J2
                                    new SequenceInfo(
                                            "H1-J2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H2 -> I2
                                    new SequenceInfo(
                                            "H2-I2",
                                            false,
                                            false,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2),
                                    // H2 -> I1
                                    new SequenceInfo(
                                            "H2-I1",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GC",
                                            true,
                                            5),
                                    // I1 -> J1
                                    new SequenceInfo(
                                            "I1-J1",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            true),
                                    // H2 -> J1
                                    new SequenceInfo(
                                            "H2-J1",
                                            false,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "GM",
                                            true),
                                    // H1 -> I1
                                    new SequenceInfo(
                                            "H1-I1",
                                            true,
                                            true,
                                            "n/a",
                                            0,
                                            0,
                                            0,
                                            realSessInfo.getNumCopysets(),
                                            new PairStateCount[0],
                                            "FC",
                                            false,
                                            2)
                                };
                    }

                    // Predicted state becomes "Prepared"; shadowing and both roles again come from
                    // the live session.
                    sessImage =
                            buildSessionInfoImage(
                                    realSessInfo,
                                    "Prepared",
                                    realSessInfo.isShadowing(),
                                    seqs,
                                    prodRole,
                                    prodRole);
                }
            } else if (cmd.equals("Recover")) {
                // Recover names the site opposite current production: role "H1" gives site 2, any
                // other role site 1.
                String recoverSiteNames = null;

                if (realSessInfo.getProductionRole().equals("H1")) {
                    recoverSiteNames = site2Names;
                } else {
                    recoverSiteNames = site1Names;
                }

                CmdPrompt areYouSure = null;

                // Recoverable sessions get IWNR1806W with last argument 0; all others get
                // IWNR1820W with last argument 3, with the same two parameters.
                if (realSessInfo.isRecoverable()) {
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1806W",
                                    new String[] {recoverSiteNames, sessionName},
                                    result.getBaseDate(),
                                    0);
                } else {
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1820W",
                                    new String[] {recoverSiteNames, sessionName},
                                    result.getBaseDate(),
                                    3);
                }

                // One prompt is added before the sequences are chosen; both messages take the same
                // parameters.
                prompts.add(areYouSure);

                // Recover lists have seven entries, one fewer than the Start and Flash lists.
                SequenceInfo[] seqs = null;

                // Both branches below overwrite this initial value. The result is "H2" when the
                // current role is exactly "H1", and "H1" for every other role, so the image
                // predicts a swap of production.
                String prodRole = "H1";

                // With H1 in production the image moves production to H2, and the list leaves out
                // H1-I2, the GC sequence starting at the current production H.
                if (realSessInfo.getProductionRole().equals("H1")) {
                    prodRole = "H2";
                    // Seven sequences with H1-I2 omitted. H2-I2 has both leading flags set, every
                    // other second flag is false, and H1-J2 has false as its third boolean.
                    seqs =
                            new SequenceInfo[] {
                                // I2 -> J2
                                new SequenceInfo(
                                        "I2-J2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        true),
                                // H1 -> J2
                                new SequenceInfo(
                                        "H1-J2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GM",
                                        false),
                                // H2 -> I2
                                new SequenceInfo(
                                        "H2-I2",
                                        true,
                                        true,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        false,
                                        2),
                                // H2 -> I1
                                new SequenceInfo(
                                        "H2-I1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GC",
                                        true,
                                        5),
                                // I1 -> J1
                                new SequenceInfo(
                                        "I1-J1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        true),
                                // H2 -> J1
                                new SequenceInfo(
                                        "H2-J1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GM",
                                        true),
                                // H1 -> I1
                                new SequenceInfo(
                                        "H1-I1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        false,
                                        2)
                            };
                } else {
                    // For any role other than "H1" the image moves production to H1.
                    prodRole = "H1";
                    // Seven sequences with H2-I1 omitted, so again the GC sequence starting at the
                    // current production H is left out. H1-I1 has both leading flags set; H1-I2
                    // stays with true as its third boolean and H1-J2 with false.
                    seqs =
                            new SequenceInfo[] {
                                // H1 -> I2
                                new SequenceInfo(
                                        "H1-I2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GC",
                                        true,
                                        4),
                                // I2 -> J2
                                new SequenceInfo(
                                        "I2-J2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        true),
                                // H1 -> J2
                                new SequenceInfo(
                                        "H1-J2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GM",
                                        false),
                                // H2 -> I2
                                new SequenceInfo(
                                        "H2-I2",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        false,
                                        2),
                                // I1 -> J1
                                new SequenceInfo(
                                        "I1-J1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        true),
                                // H2 -> J1
                                new SequenceInfo(
                                        "H2-J1",
                                        false,
                                        false,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "GM",
                                        true),
                                // H1 -> I1
                                new SequenceInfo(
                                        "H1-I1",
                                        true,
                                        true,
                                        "n/a",
                                        0,
                                        0,
                                        0,
                                        realSessInfo.getNumCopysets(),
                                        new PairStateCount[0],
                                        "FC",
                                        false,
                                        2)
                            };
                }

                // Predicted state is "Target Available" with the live shadowing flag and the new
                // role in both role parameters. Example: role "H2" in gives "H1" out for both.
                sessImage =
                        buildSessionInfoImage(
                                realSessInfo,
                                "Target Available",
                                realSessInfo.isShadowing(),
                                seqs,
                                prodRole,
                                prodRole);

            } else if (cmd.equals("Stop")) {
                CmdPrompt areYouSure = null;

                // IWNR1801W lists the production site first, then the other site, then the
                // session: role "H1" gives site 1 then site 2, any other role site 2 then site 1.
                if (realSessInfo.getProductionRole().equals("H1")) {
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1801W",
                                    new String[] {site1Names, site2Names, sessionName},
                                    result.getBaseDate(),
                                    0);
                } else {
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1801W",
                                    new String[] {site2Names, site1Names, sessionName},
                                    result.getBaseDate(),
                                    0);
                }

                // Stop adds this single prompt; both branches use last argument 0.
                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Enable Copy to Site 1")) {
                CmdPrompt areYouSure = null;

                // Each enable command fixes its site by the command name and reads no role or
                // state; site 1 and site 2 share IWNR1834W with last argument 3.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1834W",
                                new String[] {site1Names, sessionName},
                                result.getBaseDate(),
                                3);

                // The list now holds only the enable prompt; no image is built.
                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Enable Copy to Site 2")) {
                CmdPrompt areYouSure = null;

                // Same message as the site 1 variant with site 2 names.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1834W",
                                new String[] {site2Names, sessionName},
                                result.getBaseDate(),
                                3);

                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Re-enable Copy to Site 1")) {
                CmdPrompt areYouSure = null;

                // The re-enable commands pair in the same way on IWNR1835W, again with last
                // argument 3 and no state lookups.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1835W",
                                new String[] {site1Names, sessionName},
                                result.getBaseDate(),
                                3);

                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Re-enable Copy to Site 2")) {
                CmdPrompt areYouSure = null;

                // Site 2 variant of the re-enable prompt.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1835W",
                                new String[] {site2Names, sessionName},
                                result.getBaseDate(),
                                3);

                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Free Journal Space")) {
                CmdPrompt areYouSure = null;
                // Chosen below from state and production role before the prompt is built.
                String journalSiteNames = null;
                // In Target Available the journal site is the production site; in any other state
                // it is the opposite site. Example: with H1 production that is site 1 and site 2
                // respectively.
                if (realSessInfo.getState().equals("Target Available")) {
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        journalSiteNames = site1Names;
                    } else {
                        journalSiteNames = site2Names;
                    }

                    // IWNR1879W takes the production site and the session name.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1879W",
                                    new String[] {journalSiteNames, sessionName},
                                    result.getBaseDate(),
                                    3);
                } else {
                    // Outside Target Available the choice inverts: role "H1" names site 2, any
                    // other role site 1.
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        journalSiteNames = site2Names;
                    } else {
                        journalSiteNames = site1Names;
                    }

                    // IWNR1880W takes the site names twice, before and after the session name;
                    // last argument 3 as in the Target Available case.
                    areYouSure =
                            new CmdPrompt(
                                    "IWNR1880W",
                                    new String[] {
                                        journalSiteNames, sessionName, journalSiteNames
                                    },
                                    result.getBaseDate(),
                                    3);
                }

                // Either message is added as the single command prompt; no image follows.
                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("TerminateH2I2")) {
                CmdPrompt areYouSure = null;

                // TerminateH2I2 always names site 2 and reads no role or state.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1885W",
                                new String[] {site2Names, sessionName},
                                result.getBaseDate(),
                                3);

                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("TerminateH1I1")) {
                CmdPrompt areYouSure = null;

                // TerminateH1I1 uses the same IWNR1885W with site 1 names.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1885W",
                                new String[] {site1Names, sessionName},
                                result.getBaseDate(),
                                3);

                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            } else if (cmd.equals("Allow Practice Flash")) {
                CmdPrompt areYouSure = null;
                String practiceSiteNames = null;
                // Site choice matches Free Journal Space: Target Available picks the production
                // site, any other state picks the opposite site.
                if (realSessInfo.getState().equals("Target Available")) {
                    // Role exactly "H1" means site 1 is production here.
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        practiceSiteNames = site1Names;
                    } else {
                        practiceSiteNames = site2Names;
                    }
                } else {
                    // Outside Target Available, role "H1" points at site 2, and any other role at
                    // site 1.
                    if (realSessInfo.getProductionRole().equals("H1")) {
                        practiceSiteNames = site2Names;
                    } else {
                        practiceSiteNames = site1Names;
                    }
                }
                // A single message, IWNR1886W, covers both states; only the site names passed to
                // it change.
                areYouSure =
                        new CmdPrompt(
                                "IWNR1886W",
                                new String[] {practiceSiteNames, sessionName},
                                result.getBaseDate(),
                                3);

                // No image is built for this command, so result receives null session info.
                prompts.add(areYouSure);
                sessImage = null; // No change to sequence or session info anticipated.
            }

            // Runs for every command, matched or not, and receives the same list, so any prompt it
            // adds follows the command-specific one.
            addPersistentReservePrompt(sessionName, cmd, result, prompts);
            // Called after the persistent-reserve helper on the same list, so their contributions
            // keep this order.
            addNoCopyWarningPrompt(sessionName, cmd, result, prompts);

            // The array is built only after both helpers run, so it includes their additions; an
            // unmatched command with nothing from the helpers yields an empty array rather than
            // null.
            result.setCmdPrompts(prompts.toArray(new CmdPrompt[prompts.size()]));
            // Receives null for Suspend, Terminate, Stop, the enable and re-enable commands, Free
            // Journal Space, the two pair-terminate commands, Allow Practice Flash and any
            // unmatched command; Start, Flash and Recover pass their built image.
            result.setSessionInfo(sessImage);
        } catch (Exception e) {
            // Any exception, including the site-count check and a null command, is logged and
            // swallowed. The method then returns normally, and result holds only what it held
            // before this call.
            RMLog.log.exception(this, "checkCmd", e);
        }

        // Reached after both the normal path and the catch, pairing with the entry log.
        RMLog.log.exit(this, "checkCmd");
    }
}
