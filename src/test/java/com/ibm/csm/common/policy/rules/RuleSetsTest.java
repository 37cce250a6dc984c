/*
 * Runs consistency checks over every copy rule set the copy rules manager lists, then pins
 * particular commands and events of the Metro Mirror, Global Mirror, three-site practice and basic
 * HyperSwap rules. For each rule set it checks that the class is found from the short name and
 * that sequences point at the right roles. Each user command in each state must lead to an
 * operation whose command actions name driver commands and existing sequences, and whose
 * transitions lead to existing states. Commands listed in CHECKED must be valid. A second
 * parameterized test round-trips each rule set through Java serialization.
 */
package com.ibm.csm.common.policy.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.server.session.CopyRulesManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/**
 * The session types as the session manager lists them: each one found by its short name, its role
 * pairs on its copy set roles, and the commands its command checker and the state manager work
 * with reachable from its states.
 */
class RuleSetsTest {

    /** Commands the command checker of a session type prepares for, which its rules must offer. */
    private static final Map<String, List<String>> CHECKED = new HashMap<String, List<String>>();

    static {
        // Keys are short names; a rule set with no entry here skips the command list check. The
        // names must match the rules' command names exactly, arrows and spacing included.
        CHECKED.put("FC", Arrays.asList("Start", "Flash", "Initiate Background Copy", "Terminate", "Restore"));
        CHECKED.put("SGC", Arrays.asList("Backup", "Expire Backup", "Recover Backup", "Terminate", "TerminateH1R1"));
        CHECKED.put("ESESizer", Arrays.asList("Start Monitor", "Stop Monitor", "Reset Monitor"));
        CHECKED.put("MMBasic", Arrays.asList("Start", "StartGC", "Suspend", "Recover", "Terminate", "Release I/O"));
        CHECKED.put("MM", Arrays.asList("Start H1->H2", "StartGC H1->H2", "Start H2->H1", "StartGC H2->H1", "Stop", "Suspend",
                "Release I/O", "Terminate", "Recover", "HyperSwap", "Enable Copy to Site 1", "Re-enable Copy to Site 2"));
        CHECKED.put("MMPracticeOneSite", Arrays.asList("Start H1->H2", "Start H2->H1", "Flash", "Recover", "TerminateH2I2",
                "Allow Practice Flash"));
        CHECKED.put("GM", Arrays.asList("Start H1->H2", "Start H2->H1", "Suspend", "ResumeGM", "Terminate", "Recover",
                "Stop When Drained", "Set Production to Site 1", "Free Journal Space"));
        CHECKED.put("GMPracticeTwoSite", Arrays.asList("Start H1->H2", "Start H2->H1", "Flash", "TerminateH2I2", "TerminateH1I1"));
        CHECKED.put("MGM", Arrays.asList("Start H1->H2->H3", "Start H1->H3", "Start H2->H1->H3", "Start H3->H1->H2", "SuspendH1H3",
                "SuspendH2H3", "RecoverH3", "Suspend When Drained", "HyperSwap", "Re-enable Copy to Site 3"));
        CHECKED.put("MT_MM_MM", Arrays.asList("Start", "StartGC", "Stop", "Suspend", "Terminate", "Set Production to Site 2",
                "Confirm Production at Site 3", "Re-enable Original Direction"));
        CHECKED.put("MT_MM_GM", Arrays.asList("Start H1->H2 H1->H3", "StartGC H2->H1 H2->H3", "StartGM H3->H1->H2", "StartGM H3->H2",
                "Suspend When Drained", "RecoverH3", "Free Journal Space"));
        CHECKED.put("MT_MM_GM_4Site", Arrays.asList("Start H3->H4 H3->H1", "Start H4->H3 H4->H1", "Set Production to Site 4"));
        CHECKED.put("MT_MM_GMPractice", Arrays.asList("Flash", "TerminateH3I3", "Allow Practice Flash", "Initiate Background Copy"));
    }

    /** The commands the session drivers answer to: their methods taking flags and a time stamp. */
    private static final Set<String> DRIVER_COMMANDS = new HashSet<String>(Arrays.asList("start", "stop", "terminate",
            "preterminate", "freeze", "thaw", "freezeAndThaw", "recover", "failover", "flash", "prepFlash", "discover",
            "backup", "expire", "recoverBackup", "termRecoveryRelationship", "reset", "administerPath", "assimilatePairs",
            "checkConsistency"));

    /**
     * Supplies each available rule set as one parameterized case, named through name = "{0}" by
     * its toString.
     */
    static Stream<CopyRules> rules() {
        return CopyRulesManager.getAvailableCopyRules().stream();
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rules")
    void sessionTypeIsFoundByShortNameAndHangsTogether(CopyRules rules) throws Exception {
        // CopyRulesHelper builds a session's rules from the short name by reflection.
        assertEquals(rules.getClass(), Class.forName("com.ibm.csm.common.policy.rules." + rules.getShortName() + "Rules"));
        // The manager's full name for the short name must match the rule set's own name, so both
        // lookups agree.
        assertEquals(rules.getName(), CopyRulesManager.shortNameToFullName(rules.getShortName()));
        // Only the package prefix and the CmdChecker suffix are fixed; the part between them is
        // not checked.
        assertTrue(rules.getCheckCmdClass().startsWith("com.ibm.csm.server.checkcmd.") && rules.getCheckCmdClass().endsWith("CmdChecker"));
        // Every session type stays behind its licence: none asks for the free feature.
        assertNotNull(rules.getRequiredFeatureLicense());
        assertNotEquals(FeatureLicense.FEATURE_FREE, rules.getRequiredFeatureLicense());

        // Sequences refer to roles by index into this array.
        List<String> roles = Arrays.asList(rules.getRoles());
        for (Sequence seq : rules.getSequences().values()) {
            // The source index must give the sequence's own source role, and a failure names the
            // sequence.
            assertEquals(seq.getSourceRole(), roles.get(seq.getSource()), seq.getName());
            // a backup role pair (H1-B1) keeps its backups (B1) on its source's volume
            assertEquals(seq.isBackupSupported() ? seq.getSourceRole() : seq.getTargetRole(), roles.get(seq.getTarget()), seq.getName());
            // Each sequence must have a default sequence option that carries a type.
            assertNotNull(seq.getSequenceOption("default").getSequenceType());
            // The Global Copy sequence of a Global Mirror master finds it by the master's job, which
            // the GM drivers and the state manager use to reach the master from the Global Copy.
            if (seq.getSequenceJob().startsWith("GM_MASTER")) {
                // Goes from the master sequence to its Global Copy through the related job
                // GM_XD_RELATIONSHIP, then back through the master's job, which must name the
                // master again.
                Sequence globalCopy = rules.getSequence(seq.getRelatedSequence("GM_XD_RELATIONSHIP"));
                assertEquals(seq.getName(), globalCopy.getRelatedSequence(seq.getSequenceJob()), seq.getName());
            }
        }
        // Defined is looked up under the starting production role.
        State defined = rules.getState("Defined", rules.getStartingProductionRole());
        assertNotNull(defined);
        // Events of a sequence change the state only while the sequence takes part in it.
        assertEquals(rules.getSequences().keySet(), new HashSet<String>(defined.getParticipatingSeqs()));

        // Names of states across all roles; every transition below is checked against this set.
        Set<String> stateNames = rules.getStates().keySet();
        // States are kept by name, then by production role.
        for (Hashtable<String, State> byRole : rules.getStates().values()) {
            for (State state : byRole.values()) {
                for (UserCommand cmd : state.getUserCommands().values()) {
                    // Each user command names its operation, and a missing one fails with the
                    // state and the command in the message.
                    Operation op = rules.getOperation(cmd.getOperationName());
                    assertNotNull(op, state + " " + cmd);
                    // Steps are numbered from 0 up to getNumSteps minus 1.
                    for (int i = 0; i < op.getNumSteps(); i++) {
                        for (Action action : op.getStepByNumber(i).actions) {
                            if (action instanceof CommandAction) {
                                // The session manager calls the driver method of that name.
                                assertTrue(DRIVER_COMMANDS.contains(((CommandAction) action).getCmdName()), action.toString());
                                // A command action must also name an existing sequence.
                                assertNotNull(rules.getSequence(((CommandAction) action).getSequenceName()), action.toString());
                            }
                        }
                    }
                    // Each outcome of the operation maps to the name of a target state.
                    for (String next : op.getStateTransition().values()) {
                        assertTrue(stateNames.contains(next), cmd + " goes to " + next);
                    }
                }
                // Each sequence a state lists as participating must exist.
                for (String seq : state.getParticipatingSeqs()) {
                    assertNotNull(rules.getSequence(seq));
                }
            }
        }
        // Terminate sends each role pair back to its direction with the role in production.
        for (String role : rules.getStates().get("Defined").keySet()) {
            // Each sequence needs a default direction for each role under which Defined exists.
            for (String seq : rules.getSequences().keySet()) {
                assertNotNull(rules.defaultSequenceDirection(seq, role), role + " " + seq);
            }
        }
        // Only rule sets with a CHECKED entry get the command list check.
        List<String> checked = CHECKED.get(rules.getShortName());
        if (checked != null) {
            for (String cmd : checked) {
                assertTrue(rules.isCmdValid(cmd), rules.getShortName() + " lacks " + cmd);
            }
        }
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("rules")
    void sessionRulesSurviveTheDatabase(CopyRules rules) throws Exception {
        // A session's rules, with its options and start roles, are stored as a blob.
        rules.setLastKnownStartRole("H2");
        // Plain Java serialization in memory; H2 is set first, so the round trip must carry the
        // field rather than a default.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(rules);
        CopyRules back = (CopyRules) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Option keys and valid commands are compared, not the whole objects.
        assertEquals(rules.getOptions().keySet(), back.getOptions().keySet());
        assertEquals(rules.getValidCmds(), back.getValidCmds());
        assertEquals("H2", back.getLastKnownStartRole());
    }

    @Test
    void metroMirrorRecoverPutsTheTargetInProduction() {
        // A fresh instance in each test, so nothing depends on what other tests changed.
        MMRules rules = new MMRules();
        State suspended = rules.getState("Suspended", "H1");
        // Recover from Suspended under H1 goes to Target Available on complete, and its first step
        // moves production to H2.
        Operation recover = rules.getOperation(suspended.getUserCommand("Recover").getOperationName());
        assertEquals("Target Available", recover.getStateTransition().get("complete"));
        assertTrue(recover.getStepByNumber(0).actions.stream()
                .anyMatch(a -> a instanceof SessionProdRoleChangeAction && "H2".equals(((SessionProdRoleChangeAction) a).getNewRole())));
        // From there the session starts back the other way.
        assertNotNull(rules.getState("Target Available", "H2").getUserCommand("Start H2->H1"));
        // Under H2 only the reverse start is offered.
        assertNull(rules.getState("Target Available", "H2").getUserCommand("Start H1->H2"));
        // HyperSwap is offered only when z/OS says it can swap (check 7 of getAvailableCommands).
        assertArrayEquals(new int[] {UserCommand.CHECK_HS_CMD_AVAILABLE}, rules.getState("Prepared", "H1").getUserCommand("HyperSwap").getCmdChecks());
    }

    @Test
    void pairEventsMoveTheSessionAndAnUnexpectedSuspendFreezes() {
        MMRules rules = new MMRules();
        // Events are looked up by name within a state.
        State preparing = rules.getState("Preparing", "H1");
        Event prepared = preparing.getEvent("ALL H1-H2Prepared");
        // A SessionStateChangeEvent names the state it moves the session to directly.
        assertEquals("Prepared", ((SessionStateChangeEvent) prepared).getNewSessionState());
        Event unexpected = rules.getState("Prepared", "H1").getEvent("UNEXPECTED SuspendH1-H2");
        // The unexpected suspend is not a state change event; it runs an operation whose first
        // action is the freeze driver command.
        assertFalse(unexpected instanceof SessionStateChangeEvent);
        Operation freeze = rules.getOperation(unexpected.getOperationName());
        assertEquals("freeze", ((CommandAction) freeze.getStepByNumber(0).getActionByNumber(0)).getCmdName());
    }

    @Test
    void globalMirrorStartsItsMasterAfterTheFirstPass() {
        GMRules rules = new GMRules();
        // The first-pass event in Preparing runs an operation whose first action starts the master
        // sequence H1-J2.
        Event firstPass = rules.getState("Preparing", "H1").getEvent("H1-H2_FIRST_PASS_COMPLETE");
        Operation op = rules.getOperation(firstPass.getOperationName());
        CommandAction start = (CommandAction) op.getStepByNumber(0).getActionByNumber(0);
        assertEquals("H1-J2", start.getSequenceName());
        assertEquals("GM_MASTER_RELATIONSHIP", rules.getSequence(start.getSequenceName()).getSequenceJob());
        // Preparing under H1 lists exactly one thread action for server startup.
        assertEquals(1, rules.getState("Preparing", "H1").getThreadActionsForServerStartup().size());
        // only a start that runs the Global Mirror polls for its first pass: a StartGC runs none
        MT_MM_GM_Site3GMRules site3 = new MT_MM_GM_Site3GMRules();
        // StartGM has a thread action in its first step, while StartGC has none.
        assertTrue(site3.getOperation("StartGM H3->H1->H2 H3").getStepByNumber(0).actions.stream().anyMatch(a -> a instanceof ThreadAction));
        assertFalse(site3.getOperation("StartGC H3->H1->H2 H3").getStepByNumber(0).actions.stream().anyMatch(a -> a instanceof ThreadAction));
    }

    @Test
    void threeSitePracticeFlashLeavesTheSessionPreparingTillItsPairsSayOtherwise() {
        // Runs the same check on two practice rule sets; the short name in the message tells which
        // one failed.
        for (CopyRules rules : new CopyRules[] {new MT_MM_GMPracticeRules(), new MGMPracticeOneSiteRules()}) {
            // Flash from Prepared under H1 goes to Preparing on success.
            Operation flash = rules.getOperation(rules.getState("Prepared", "H1").getUserCommand("Flash").getOperationName());
            assertEquals("Preparing", flash.getStateTransition().get("success"), rules.getShortName());
        }
    }

    @Test
    void basicHyperSwapLoadsItsConfigurationWhenEnabledAndFollowsASwap() {
        MMHyperswapRules rules = new MMHyperswapRules();
        // The ENABLE_HYPERSWAP event in Prepared runs a HyperswapAction named LOAD for sequence
        // H1-H2.
        Operation load = rules.getOperation(rules.getState("Prepared", "H1").getEvent("ENABLE_HYPERSWAP").getOperationName());
        HyperswapAction action = (HyperswapAction) load.getStepByNumber(0).getActionByNumber(0);
        assertEquals("LOAD", action.getName());
        assertEquals("H1-H2", action.getSequenceName());
        // A hyperswap event moves production to H2 and, on complete, the session to Suspended.
        Operation swapped = rules.getOperation(rules.getState("Prepared", "H1").getEvent("hyperswap event").getOperationName());
        assertEquals("H2", ((SessionProdRoleChangeAction) swapped.getStepByNumber(0).getActionByNumber(0)).getNewRole());
        assertEquals("Suspended", swapped.getStateTransition().get("complete"));
    }

    @Test
    void optionsAreKeyedByNameAndRolePair() {
        // In the Metro Mirror rules the keys are bare option names; in MT_MM_MM the name is
        // followed by the role pair, as MMHYPER with H1-H2.
        Hashtable<String, Options> mm = new MMRules().getOptions();
        assertTrue(mm.containsKey("FREEZE_POLICY") && mm.containsKey("HYPERSWAP") && mm.containsKey("Hardened Freeze"));
        Hashtable<String, Options> mtmm = new MT_MM_MMRules().getOptions();
        assertTrue(mtmm.containsKey("MMHYPERH1-H2") && mtmm.containsKey("FREEZE_POLICYH2-H3"));
        // Hardware reserves stay hidden unless a property enables them.
        assertTrue(new MMRules().getListOfPropertyEnabledOptions().contains("Hardware Reserves"));
    }

    @Test
    void eachSessionKeepsItsOwnOptions() {
        // Removing an option from one instance must leave it in a new instance, so instances do
        // not share one options table.
        MMRules other = new MMRules();
        other.getOptions().remove("HYPERSWAP");
        assertTrue(new MMRules().getOptions().containsKey("HYPERSWAP"));
    }

    /**
     * A local int[] overload; the class imports no assertArrayEquals, so calls in this class
     * resolve here.
     */
    private static void assertArrayEquals(int[] expected, int[] actual) {
        org.junit.jupiter.api.Assertions.assertArrayEquals(expected, actual);
    }
}
