package com.ibm.csm.common.policy.rules;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.policy.Action;
import com.ibm.csm.common.policy.CommandAction;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.Event;
import com.ibm.csm.common.policy.ForceStateMgrUpdateAction;
import com.ibm.csm.common.policy.HyperswapAction;
import com.ibm.csm.common.policy.Operation;
import com.ibm.csm.common.policy.Sequence;
import com.ibm.csm.common.policy.SequenceAction;
import com.ibm.csm.common.policy.SessionProdRoleChangeAction;
import com.ibm.csm.common.policy.SessionSiteRoleMap;
import com.ibm.csm.common.policy.SessionStateChangeEvent;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.Step;
import com.ibm.csm.common.policy.UserCommand;
import com.ibm.csm.common.policy.actions.ThreadAction;
import com.ibm.csm.common.policy.flags.CmdFlagOption;
import com.ibm.csm.common.policy.flags.ContinuousCmdOption;
import com.ibm.csm.common.policy.flags.ESSFCTerminateCmdOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * What the rule sets have in common: their states, the commands that move a session between
 * them, the events the drivers report and the operations these run.
 * <p>
 * A session is Defined until started; Preparing while its pairs copy the first time; Prepared once
 * they are in sync; Suspended once stopped or frozen; Target Available once recovered, with the
 * target in production. Each state exists for each role that can be in production.
 */
abstract class BaseRules extends CopyRules {

    private static final long serialVersionUID = 1L;

    static final String DEFINED = "Defined";
    static final String PREPARING = "Preparing";
    static final String PREPARED = "Prepared";
    static final String SUSPENDED = "Suspended";
    static final String SUSPENDING = "Suspending";
    static final String TARGET_AVAILABLE = "Target Available";
    static final String RECOVERING = "Recovering";

    static final String ESS = "ESS";
    static final String DS6000 = "DS6000";
    static final String DS8000 = "DS8000";
    static final String SVC = "SVC";
    static final String XIV = "XIV";

    static final String CHECKCMD = "com.ibm.csm.server.checkcmd.";

    /** The poller that waits for the first pass of the initial copy of a Global Mirror. */
    static final String FIRST_PASS_POLLER = "com.ibm.csm.server.session.policy.actions.FirstPassCompletePolling";

    /** The poller that waits until the out-of-sync tracks of a Global Copy have drained. */
    static final String OOS_DRAINED_POLLER = "com.ibm.csm.server.session.policy.actions.OOSDrainedPolling";

    BaseRules(String name, String type, String category, FeatureLicense licence, String checker, String... roles) {
        super(name, type, category, licence);
        setCheckCmdClass(checker == null ? null : CHECKCMD + checker);
        setRoles(roles);
        setSessionSites(sites(roles));
        setStartingProductionRole("H1");
        setLastKnownStartRole("H1");
        setDescription(name);
    }

    /** One site per number in the role names: H1 and I1 are at site 1. */
    private static SessionSiteRoleMap[] sites(String[] roles) {
        Map<Character, List<String>> bySite = new LinkedHashMap<Character, List<String>>();
        for (String role : roles) {
            char site = role.charAt(role.length() - 1);
            if (!bySite.containsKey(site)) {
                bySite.put(site, new ArrayList<String>());
            }
            bySite.get(site).add(role);
        }
        List<SessionSiteRoleMap> maps = new ArrayList<SessionSiteRoleMap>();
        for (Map.Entry<Character, List<String>> e : bySite.entrySet()) {
            maps.add(new SessionSiteRoleMap("Site " + e.getKey(), e.getValue().toArray(new String[0])));
        }
        return maps.toArray(new SessionSiteRoleMap[0]);
    }

    /** A sequence named source-target; its roles must be roles of the session. */
    Sequence seq(String name, String type) {
        String[] ends = name.split("-");
        List<String> roles = Arrays.asList(getRoles());
        Sequence s = new Sequence(name, ends[0], roles.indexOf(ends[0]), ends[1], roles.indexOf(ends[1]), type);
        int order = getSequences().size();
        s.order(order, order);
        return addSequence(s);
    }

    /** An operation of one step; the session goes to the state given for success or error. */
    Operation op(String name, String success, String error, Action... actions) {
        Operation op = new Operation(name, new Step(name, actions));
        if (success != null) {
            op.transition("success", success);
        }
        if (error != null) {
            op.transition("error", error);
        }
        return addOperation(op);
    }

    /** An operation after which the session is in the state whatever the outcome. */
    Operation opComplete(String name, String state, Action... actions) {
        Operation op = new Operation(name, new Step(name, actions));
        op.transition("complete", state);
        return addOperation(op);
    }

    static CommandAction run(String command, String sequence, CmdFlagOption... options) {
        return new CommandAction(command, sequence, options);
    }

    static SequenceAction direction(String sequence, boolean forward) {
        return new SequenceAction(sequence, forward ? SequenceAction.DIRECTION_FORWARD : SequenceAction.DIRECTION_REVERSED);
    }

    static SessionProdRoleChangeAction production(String role) {
        return new SessionProdRoleChangeAction(role);
    }

    static ForceStateMgrUpdateAction update() {
        return new ForceStateMgrUpdateAction();
    }

    /**
     * The state for the role in production, made on first use; every sequence of the session takes
     * part in it, so the session follows the events of all its pairs. Suspending and Recovering are
     * states the session passes through.
     */
    State state(String name, String role) {
        State s = getState(name, role);
        if (s == null) {
            s = addState(new State(name, role, name));
            s.participating(getSequences().keySet().toArray(new String[0]));
            if (SUSPENDING.equals(name) || RECOVERING.equals(name)) {
                // Copy sets are not added while the session passes through these.
                s.transitioning();
            }
        }
        return s;
    }

    static UserCommand cmd(String name, String operation) {
        return new UserCommand(name, operation);
    }

    /** Adds the command to the states, each with the role in production. */
    void offer(UserCommand command, String role, String... states) {
        for (String s : states) {
            state(s, role).add(command);
        }
    }

    /**
     * Adds to the states the events that follow the pairs of the sequences: the session goes to
     * Preparing, Prepared, Suspended or Target Available when all pairs of a sequence have, and an
     * unexpected suspend of a mirror freezes the session. A session of several sequences stays
     * Suspended while some of them still copy: the suspend of one leg suspends it.
     */
    void followPairs(String role, String[] sequences, String... states) {
        for (String s : states) {
            State state = state(s, role);
            boolean copying = !SUSPENDED.equals(s) || sequences.length == 1;
            for (String seq : sequences) {
                if (copying) {
                    state.add(new SessionStateChangeEvent("ALL " + seq + PREPARING, PREPARING));
                    state.add(new SessionStateChangeEvent("ALL " + seq + PREPARED, PREPARED));
                    state.add(new SessionStateChangeEvent("ALL " + seq + " COPYING BUT NOT RECOVERABLE", PREPARING));
                }
                state.add(new SessionStateChangeEvent("ALL " + seq + SUSPENDED, SUSPENDED));
                state.add(new SessionStateChangeEvent("ALL " + seq + TARGET_AVAILABLE, TARGET_AVAILABLE));
                state.add(new SessionStateChangeEvent("ALL " + seq + " TGT AVAIL OR DEFINED", TARGET_AVAILABLE));
                if (getOperation("Unexpected Suspend " + seq) == null) {
                    op("Unexpected Suspend " + seq, SUSPENDED, SUSPENDED, run("freeze", seq), run("thaw", seq).ignoreErrors());
                }
                state.add(new Event("UNEXPECTED Suspend" + seq, "Unexpected Suspend " + seq).allowRetry());
            }
        }
    }
    /**
     * A command that starts copying with the role in production: each sequence is set to copy
     * away from the role, along the cascade the sequences make (Start H1->H2->H3 copies H2-H3 from
     * H2), and started with the options; a Global Copy leg (of a Global Mirror) in extended distance
     * whatever the mode of the others. The session goes to Preparing, or to Suspended when the
     * start fails. A Metro Mirror leg the cascade reaches from another site may still copy the
     * other way (H1-H2 runs H1->H2 after RecoverH3 from H1, StartGM H3->H2->H1 copies it H2->H1):
     * before the other legs start, its pairs fail over to the site it is to copy from, also where a
     * recover failed them over to the other site (where they have none, the start establishes
     * them), and its start fails back from there.
     */
    void start(String command, String role, String[] sequences, CmdFlagOption... options) {
        List<Action> actions = new ArrayList<Action>();
        actions.add(production(role));
        for (String seq : sequences) {
            if ("MM".equals(getSequence(seq).getInternalSeqType()) && sequencesOf(role, new String[] {seq}).length == 0) {
                actions.add(1, direction(seq, !copiesForward(seq, role, sequences)));
                actions.add(2, run("failover", seq, ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS).ignoreErrors());
            }
            actions.add(direction(seq, copiesForward(seq, role, sequences)));
            boolean gc = "GC".equals(getSequence(seq).getInternalSeqType());
            actions.add(run("start", seq, gc ? new CmdFlagOption[] {ContinuousCmdOption.EXTENDED_DISTANCE} : options));
        }
        op(command + " " + role, PREPARING, SUSPENDED, actions.toArray(new Action[0]));
        offer(cmd(command, command + " " + role), role, DEFINED, SUSPENDED, TARGET_AVAILABLE);
    }

    /**
     * The commands of a session that copies over the sequences, for each role that can be in
     * production: suspend, stop, release I/O and terminate, and a recover that puts the target of
     * the role's sequences in production. The states follow the pairs of the sequences. Terminate
     * also ends the session's visible FlashCopy sequences (its practice legs and Global Mirror
     * journals), where they were flashed and not ended yet.
     */
    void mirror(String[] productionRoles, String[] sequences, boolean recover) {
        op("Suspend", SUSPENDED, SUSPENDED, runAll("freeze", sequences, runAll("thaw", sequences)));
        op("Stop", SUSPENDED, SUSPENDED, runAll("stop", sequences));
        op("Release I/O", null, null, runAll("thaw", sequences));
        List<Action> practice = new ArrayList<Action>();
        for (String name : new TreeSet<String>(getSequences().keySet())) {
            Sequence s = getSequence(name);
            if ("FC".equals(s.getInternalSeqType()) && s.getVisibility() == Sequence.VISIBLE) {
                practice.add(run("terminate", name, ESSFCTerminateCmdOption.BYPASS_IF_DEFINED));
            }
        }
        op("Terminate", DEFINED, null, runAll("terminate", sequences, practice.toArray(new Action[0])));
        for (String role : productionRoles) {
            state(DEFINED, role);
            offer(cmd("Suspend", "Suspend"), role, PREPARING, PREPARED);
            offer(cmd("Stop", "Stop"), role, PREPARING, PREPARED);
            offer(cmd("Release I/O", "Release I/O").checks(UserCommand.CHECK_FREEZE_AND_STOP), role, SUSPENDED);
            offer(cmd("Terminate", "Terminate").subCategory(UserCommand.CLEANUP), role, PREPARING, PREPARED, SUSPENDED, TARGET_AVAILABLE);
            String target = targetOf(role, sequences);
            if (recover && target != null) {
                String name = "Recover " + role + "->" + target;
                List<String> seqs = new ArrayList<String>(Arrays.asList(sequencesOf(role, sequences)));
                // with the Global Mirror of the role pair to the target where a start of the role runs it (GM's H1-J2 from H2)
                String master = getSequence(role.compareTo(target) < 0 ? role + "-" + target : target + "-" + role).getRelatedSequence("GM_MASTER_RELATIONSHIP");
                for (UserCommand start : state(DEFINED, role).getUserCommands().values()) {
                    if (master != null && !seqs.contains(master) && sequencesRunBy(start.getOperationName()).contains(master)) {
                        seqs.add(master);
                    }
                }
                Action[] actions = runAll("recover", seqs.toArray(new String[0]), new Action[] {production(target), update()});
                opComplete(name, TARGET_AVAILABLE, actions);
                offer(cmd("Recover", name).subCategory(UserCommand.PRODUCTION_SITE_SWITCH), role, SUSPENDED);
            }
            followPairs(role, sequences, PREPARING, PREPARED, SUSPENDED);
        }
    }

    /** Adds the command, running the actions, to the states with the role in production. */
    void command(String command, String role, String nextState, Action[] actions, String... states) {
        String opName = command + " " + role;
        if (getOperation(opName) == null) {
            op(opName, nextState, null, actions);
        }
        offer(cmd(command, opName), role, states);
    }

    /**
     * The suspend of a leg of the cascade away from the role in production and of its Global Mirror,
     * the other legs copying on (SuspendH2H3 from H1): the session goes to Suspended and the leg's
     * sites, which offers the start that resumes, the recover of the leg and its Global Mirror to the
     * leg's target (production stays) and Terminate.
     */
    void suspendLeg(String role, String leg, String master, String start) {
        String state = "Suspended" + leg.replace("-", "");
        String[] sequences = {leg, master};
        command("Suspend" + leg.replace("-", ""), role, state, runAll("freeze", sequences, runAll("thaw", sequences)), PREPARING, PREPARED);
        offer(cmd(start, start + " " + role), role, state);
        command("Recover" + leg.substring(3), role, TARGET_AVAILABLE, runAll("recover", sequences, update()), state);
        offer(cmd("Terminate", "Terminate").subCategory(UserCommand.CLEANUP), role, state);
    }

    /**
     * RecoverH1, RecoverH2...: with another of the roles in production, the role pair between it
     * and the role (with its Global Mirror, forward or reverse, where that runs from the role in
     * production) fails over to the role, which is then in production. Where a Start of the role in
     * production reaches the role over a Metro Mirror leg of another site (StartGM H3->H2->H1
     * reaches H1 over H1-H2), which of the two legs reaches it depends on the Start that ran: that
     * leg fails over to the role too (where it already copies from the role, as after StartGM
     * H3->H1->H2, this changes nothing), and the role pair fails over rather than recovers, so that
     * where the Start ended its pairs they are left to the next Start to establish; errors ignored.
     */
    void recoverAt(String role, String... productionRoles) {
        for (String from : productionRoles) {
            String leg = from.compareTo(role) < 0 ? from + "-" + role : role + "-" + from;
            String[] legs = new String[] {leg};
            for (String job : new String[] {"GM_MASTER_RELATIONSHIP", "GM_MASTER_REVERSE_RELATIONSHIP"}) {
                String master = getSequence(leg).getRelatedSequence(job);
                if (master != null && master.startsWith(from + "-")) {
                    legs = new String[] {leg, master};
                }
            }
            TreeSet<String> cascaded = new TreeSet<String>();
            for (UserCommand start : state(DEFINED, from).getUserCommands().values()) {
                for (Action action : getOperation(start.getOperationName()).getStepByNumber(0).actions) {
                    if (action instanceof CommandAction && "failover".equals(((CommandAction) action).getCmdName())) {
                        cascaded.addAll(Arrays.asList(sequencesOf(role, new String[] {((CommandAction) action).getSequenceName()})));
                    }
                }
            }
            List<Action> actions = new ArrayList<Action>(Arrays.asList(runAll("recover", legs, production(role), update())));
            if (!cascaded.isEmpty()) {
                actions.set(0, run("failover", leg, ContinuousCmdOption.FAILOVER_TGTAVAIL_PAIRS).ignoreErrors());
            }
            for (String seq : cascaded) {
                actions.add(0, direction(seq, seq.endsWith("-" + role)));
                actions.add(1, run("failover", seq).ignoreErrors());
            }
            command("Recover" + role, from, TARGET_AVAILABLE, actions.toArray(new Action[0]), SUSPENDED, TARGET_AVAILABLE);
        }
    }

    /**
     * Lets each start first end the pairs of the sequences it does not copy over: a volume it copies
     * to may still be the secondary of a pair from a site production has left (a volume is the
     * secondary of one pair only), and the pairs left suspended would keep the session Suspended.
     */
    void endOtherSequencesAtStart(String[] sequences) {
        for (State defined : getStates().get(DEFINED).values()) {
            for (UserCommand command : defined.getUserCommands().values()) {
                if (!command.getName().startsWith("Start")) {
                    continue;
                }
                List<String> started = sequencesRunBy(command.getOperationName());
                // after the change of the role in production, before the first start
                List<Action> actions = getOperation(command.getOperationName()).getStepByNumber(0).actions;
                for (int i = sequences.length - 1; i >= 0; i--) {
                    if (!started.contains(sequences[i])) {
                        actions.add(1, run("terminate", sequences[i]));
                    }
                }
            }
        }
    }

    /** The sequences the first step of the operation runs a command on, other than terminate. */
    List<String> sequencesRunBy(String operation) {
        List<String> sequences = new ArrayList<String>();
        for (Action action : getOperation(operation).getStepByNumber(0).actions) {
            if (action instanceof CommandAction && !"terminate".equals(((CommandAction) action).getCmdName())) {
                sequences.add(((CommandAction) action).getSequenceName());
            }
        }
        return sequences;
    }

    /** The command on each sequence, then the further actions. */
    static Action[] runAll(String command, String[] sequences, Action... then) {
        List<Action> actions = new ArrayList<Action>();
        for (String seq : sequences) {
            actions.add(run(command, seq));
        }
        actions.addAll(Arrays.asList(then));
        return actions.toArray(new Action[0]);
    }

    /**
     * @return whether the sequence copies from its first role to its second: the sites (the digit a
     *         role ends with) in the order the sequences reach them from the role's site, the
     *         nearer one copies to the farther; within one site, from the role
     */
    static boolean copiesForward(String seq, String role, String[] sequences) {
        List<Character> sites = new ArrayList<Character>();
        sites.add(site(role));
        for (int i = 0; i < sites.size(); i++) {
            for (String other : sequences) {
                String[] ends = other.split("-");
                for (int end = 0; end < 2; end++) {
                    if (site(ends[end]) == sites.get(i) && !sites.contains(site(ends[1 - end]))) {
                        sites.add(site(ends[1 - end]));
                    }
                }
            }
        }
        String[] ends = seq.split("-");
        int from = sites.indexOf(site(ends[0]));
        int to = sites.indexOf(site(ends[1]));
        return from == to ? seq.startsWith(role + "-") : from < to;
    }

    private static char site(String role) {
        return role.charAt(role.length() - 1);
    }

    /** @return the sequences that copy from or to the role */
    static String[] sequencesOf(String role, String[] sequences) {
        List<String> result = new ArrayList<String>();
        for (String seq : sequences) {
            if (seq.startsWith(role + "-") || seq.endsWith("-" + role)) {
                result.add(seq);
            }
        }
        return result.toArray(new String[0]);
    }

    /** @return the role a recover from the role puts in production: the other end of its first H sequence */
    static String targetOf(String role, String[] sequences) {
        for (String seq : sequences) {
            String[] ends = seq.split("-");
            if (ends[0].equals(role) && ends[1].startsWith("H")) {
                return ends[1];
            }
            if (ends[1].equals(role) && ends[0].startsWith("H")) {
                return ends[0];
            }
        }
        return null;
    }

    /**
     * Lets the Global Mirror of the session start once the first pass of its Global Copy is done:
     * the start commands of the role that run the Global Mirror begin polling for the first pass
     * (a StartGC, which runs only the Global Copy, does not), and its end starts the Global Mirror.
     */
    void addFirstPassPoll(String gc, String gm, String role) {
        ThreadAction poll = new ThreadAction(FIRST_PASS_POLLER, gc);
        for (UserCommand command : state(DEFINED, role).getUserCommands().values()) {
            Operation op = getOperation(command.getOperationName());
            if (op != null && command.getName().startsWith("Start") && sequencesRunBy(command.getOperationName()).contains(gm)) {
                op.getStepByNumber(0).actions.add(poll);
            }
        }
        state(PREPARING, role).onServerStartup(poll);
        op("First Pass " + gm, PREPARING, SUSPENDED, run("start", gm));
        state(PREPARING, role).add(new Event(gc + "_FIRST_PASS_COMPLETE", "First Pass " + gm));
    }

    /**
     * The practice Flash offered in the states with the role in production where the Global Copy leg
     * of the role's Global Mirror may be suspended: it flashes the practice leg and starts that leg
     * and its Global Mirror as the role's Start does, polling for the first pass (pairs that still
     * copy and a running master are left running); the session goes to Preparing, then as its pairs say.
     */
    void flashAndRestart(String role, String practice, String gc, String... states) {
        String gm = getSequence(gc).getRelatedSequence("GM_MASTER_RELATIONSHIP");
        op("Flash " + role + " " + gc, PREPARING, null, run("flash", practice), direction(gc, true), run("start", gc, ContinuousCmdOption.EXTENDED_DISTANCE),
                direction(gm, true), run("start", gm), new ThreadAction(FIRST_PASS_POLLER, gc));
        offer(cmd("Flash", "Flash " + role + " " + gc), role, states);
    }

    /**
     * The z/OS HyperSwap events of rules that run them through their states: enabling HyperSwap
     * loads the configuration of the pair, disabling it purges it, a lost load is loaded again, and
     * a swap reported by the HyperSwap manager puts the other site in production, suspended.
     */
    void hyperswapEvents(String seq) {
        String[] ends = seq.split("-");
        op("Load HyperSwap " + seq, null, null, new HyperswapAction("LOAD", seq));
        op("Purge HyperSwap " + seq, null, null, new HyperswapAction("Purge Action", seq));
        op("Reload HyperSwap " + seq, null, null, new HyperswapAction("RELOAD", seq));
        op("Refresh " + seq, null, null, update());
        for (int i = 0; i < 2; i++) {
            String role = ends[i];
            String other = ends[1 - i];
            opComplete("Swapped to " + other, SUSPENDED, production(other), new SequenceAction(seq, SequenceAction.FLIP_DIRECTION), update());
            for (String name : new String[] {PREPARING, PREPARED, SUSPENDED}) {
                State state = state(name, role);
                state.add(new Event("ENABLE_HYPERSWAP", "Load HyperSwap " + seq));
                state.add(new Event("DISABLE_HYPERSWAP", "Purge HyperSwap " + seq));
                state.add(new Event("NOT_LOADED", "Reload HyperSwap " + seq));
                state.add(new Event("IOS_RECONNECTED", "Reload HyperSwap " + seq));
                state.add(new Event("IOS_DISCONNECTED", "Refresh " + seq));
                state.add(new Event("MODE_ACTIVATED", "Refresh " + seq));
                state.add(new Event("hyperswap event", "Swapped to " + other));
            }
        }
    }
}
