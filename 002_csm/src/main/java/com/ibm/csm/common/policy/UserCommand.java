package com.ibm.csm.common.policy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * A command a user can run on a session in a state, e.g. "Start H1->H2". It runs an operation of
 * the copy rules and may move the session to another state. A command can stand for a list of
 * conditional commands: the first whose conditions all hold is run instead.
 */
public class UserCommand implements IOperation, Serializable {

    private static final long serialVersionUID = 1L;

    /** The subcategory of the commands that act on the copy. */
    public static final int ACTIONS = 5000;
    /** The subcategory of the commands that clean up, e.g. terminate. */
    public static final int CLEANUP = 5001;
    /** The subcategory of the commands that switch the production site. */
    public static final int PRODUCTION_SITE_SWITCH = 5002;

    /** The session command checks (see StateMgr.getAvailableCommands): when each must pass. */
    public static final int CHECK_SVC_ONLY = 1;
    public static final int CHECK_ESS_VOLUMES = 2;
    public static final int CHECK_FREEZE_AND_STOP = 3;
    public static final int CHECK_NOT_HYPERSWAP = 4;
    public static final int CHECK_OPENSWAP = 5;
    public static final int CHECK_RECOVERABLE = 6;
    public static final int CHECK_HS_CMD_AVAILABLE = 7;
    public static final int CHECK_HS_CMD_AVAILABLE_H1H2 = 8;
    public static final int CHECK_HS_CMD_AVAILABLE_H1H3 = 9;
    public static final int CHECK_HS_CMD_AVAILABLE_H2H3 = 10;
    public static final int CHECK_HS_CMD_AVAILABLE_H3H4 = 11;
    public static final int CHECK_XIV_HS_CMD_AVAILABLE_H1H2 = 12;
    public static final int CHECK_HS_CMD_AVAILABLE_H1H4 = 13;
    public static final int CHECK_ENABLED_BY_PROPERTY = 14;
    public static final int CHECK_MM_NOT_DISABLED = 15;

    /**
     * A condition on the session's sequences that a conditional command or event needs. Each
     * constant is one query of StateMgr on a role pair.
     */
    public enum CmdConditional {
        H1J3_GCONLYMODE_IS_DISABLED, H2J3_GCONLYMODE_IS_DISABLED, H3J1_GCONLYMODE_IS_DISABLED,
        H4J1_GCONLYMODE_IS_DISABLED, H1J3_GCONLYMODE_IS_ENABLED, H2J3_GCONLYMODE_IS_ENABLED,
        H3J1_GCONLYMODE_IS_ENABLED, H4J1_GCONLYMODE_IS_ENABLED, H2J1_GCONLYMODE_IS_DISABLED, H1H2GC,
        H1H2MM, H1H3GC, H1H3MM, H2H3MM, H2H3GC, H3H4GC, H3H4MM, H1H4GC, H1H4MM, H1H2GC_H1H3GC,
        H1H2MM_H1H3MM, H1H2GC_H2H3GC, H1H2MM_H2H3MM, H1H3GC_H2H3GC, H1H3MM_H2H3MM, H1H2GC_H1H3MM,
        H1H2MM_H1H3GC, H1H2GC_H2H3MM, H1H2MM_H2H3GC, H1H3GC_H2H3MM, H1H3MM_H2H3GC, H3H4MM_H1H3GC,
        H3H4GC_H1H3MM, H3H4GC_H1H3GC, H3H4MM_H1H3MM, H3H4MM_H1H4GC, H3H4GC_H1H4GC, H3H4MM_H1H4MM,
        H1H4GC_H3H4MM, H1H4MM_H3H4GC, H1H4GC_H3H4GC, H1H4MM_H3H4MM, H1H2_SHADOWING, H1H3_SHADOWING,
        H1I3_SHADOWING, H2H3_SHADOWING, H2I3_SHADOWING, H3J1_SHADOWING, H4J1_SHADOWING,
        H3H4_SHADOWING, H1H4_SHADOWING, H1H2_SHADOWING_GC, H1H3_SHADOWING_GC, H2H3_SHADOWING_GC,
        H1H2_SHADOWING_MM, H1H3_SHADOWING_MM, H2H3_SHADOWING_MM, H1H4_SHADOWING_MM,
        H1H2_NOT_SHADOWING, H1H3_NOT_SHADOWING, H1I3_NOT_SHADOWING, H2H3_NOT_SHADOWING,
        H2I3_NOT_SHADOWING, H3J1_NOT_SHADOWING, H4J1_NOT_SHADOWING, H4H1_NOT_SHADOWING,
        H1H4_NOT_SHADOWING, H3H4_NOT_SHADOWING, SESS_START_ROLE_H1, SESS_START_ROLE_H2,
        SESS_START_ROLE_H3, SESS_START_ROLE_H4, H1J3_GM_LEG_SUSPENDED, H2J3_GM_LEG_SUSPENDED,
        H3J1_GM_LEG_SUSPENDED, H4J1_GM_LEG_SUSPENDED, H1J3_GM_LEG_NOT_SUSPENDED,
        H2J3_GM_LEG_NOT_SUSPENDED, H3J1_GM_LEG_NOT_SUSPENDED, H4J1_GM_LEG_NOT_SUSPENDED,
        FIRSTPASSPOLLERNOTRUNNING, LAST_SESS_START_ROLE_H1, LAST_SESS_START_ROLE_H2,
        LAST_SESS_START_ROLE_H3, AUTO_RESTART_AFTER_SWAP_ENABLED, SUSPEND_TIME_H1H2_WITHIN_X_MINS,
        SUSPEND_TIME_H1H3_WITHIN_X_MINS, SUSPEND_TIME_H2H3_WITHIN_X_MINS, H3H4_DOES_NOT_EXIST,
        H3H4_EXISTS, H1I3GC, H1I3MM, H2I3MM, H2I3GC, H1H2GC_H1I3GC, H1H2MM_H1I3MM, H1H2GC_H2I3GC,
        H1H2MM_H2I3MM, H1H3GC_H2I3GC, H1I3GC_H2H3GC, H1I3GC_H2I3GC, H1H3MM_H2I3MM, H1I3MM_H2H3MM,
        H1I3MM_H2I3MM, H1H2GC_H1I3MM, H1H2MM_H1I3GC, H1H2GC_H2I3MM, H1H2MM_H2I3GC, H1I3GC_H2H3MM,
        H1H3GC_H2I3MM, H1I3GC_H2I3MM, H1I3MM_H2H3GC, H1I3MM_H2I3GC, H1H3MM_H2I3GC, H1J3_SHADOWING,
        H2J3_SHADOWING, H1I3_SHADOWING_GC, H2I3_SHADOWING_GC, H3H4_SHADOWING_GC, H1H4_SHADOWING_GC,
        H1I3_SHADOWING_MM, H2I3_SHADOWING_MM, H3H4_SHADOWING_MM, H1J3_NOT_SHADOWING,
        H2J3_NOT_SHADOWING, H1H2_ACTIVATED, H1H3_ACTIVATED, H1I3_ACTIVATED, H2H3_ACTIVATED,
        H2I3_ACTIVATED, H3H4_ACTIVATED, H4H1_ACTIVATED, H1H4_ACTIVATED, H3I3_EXISTS,
        H3I3_DOES_NOT_EXIST, H1J1_EXISTS, H2J2_EXISTS, LAST_SESS_START_ROLE_H4,
        LAST_START_ROLE_NOT_H4, LAST_START_ROLE_NOT_H2, H1H2_OR_H1H3_MM, H1H2_OR_H1I3_MM,
        H1H2_OR_H2H3_MM, H1H2_OR_H2I3_MM, H1H3_OR_H2H3_MM, H1H3_OR_H2I3_MM, H1I3_OR_H2H3_MM,
        H1I3_OR_H2I3_MM, H3H4_OR_H1H3_MM, H3H4_OR_H1H4_MM, H1H4_OR_H3H4_MM,
        H2J1_GCONLYMODE_IS_ENABLED, H1J3_PREPARED, H2J3_PREPARED, H1H2_NOT_PREPARING,
        H1H3_NOT_PREPARING, H2H3_NOT_PREPARING, H1H2_NOT_TA, H1H3_NOT_TA, H2H3_NOT_TA, H1T1_FRR,
        H1T1_FC_PERSISTENT, H2I2_PREVENT_FLASH_ON, H2I2_PREVENT_FLASH_OFF, H1I1_PREVENT_FLASH_ON,
        H1I1_PREVENT_FLASH_OFF, H3I3_PREVENT_FLASH_ON, H3I3_PREVENT_FLASH_OFF
    }

    private final String name;
    private final String operationName;
    private final String step;
    private int category = 1;
    private int subCategory = ACTIONS;
    private int[] cmdChecks = new int[0];
    private boolean allowedIfNoCopysets;
    private final Hashtable<String, String> stateTransitions = new Hashtable<String, String>();
    private final List<UserCommand> conditionalCmds = new ArrayList<UserCommand>();
    private CmdConditional[] conditionalStatements = new CmdConditional[0];

    public UserCommand(String name, String operationName) {
        this(name, operationName, null);
    }

    public UserCommand(String name, String operationName, String step) {
        this.name = name;
        this.operationName = operationName;
        this.step = step;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getOperationName() {
        return operationName;
    }

    @Override
    public String getStep() {
        return step;
    }

    public int getCategory() {
        return category;
    }

    public int getSubCategory() {
        return subCategory;
    }

    public UserCommand subCategory(int subCategory) {
        this.subCategory = subCategory;
        return this;
    }

    /** @return the numbers of the checks that must pass for the command to be offered */
    public int[] getCmdChecks() {
        return cmdChecks;
    }

    public UserCommand checks(int... cmdChecks) {
        this.cmdChecks = cmdChecks;
        return this;
    }

    public boolean isAllowedIfNoCopysets() {
        return allowedIfNoCopysets;
    }

    public UserCommand allowedIfNoCopysets() {
        this.allowedIfNoCopysets = true;
        return this;
    }

    /** @return the states the command moves the session to, by outcome: success, error or complete */
    public Hashtable<String, String> getStateTransitions() {
        return stateTransitions;
    }

    public UserCommand transition(String outcome, String state) {
        stateTransitions.put(outcome, state);
        return this;
    }

    public boolean areConditionalCmdsUsed() {
        return !conditionalCmds.isEmpty();
    }

    /** @return the commands to choose from, in order of priority */
    public List<UserCommand> getConditionalCmds() {
        return conditionalCmds;
    }

    /** Adds a command that is run instead when all its conditions hold. */
    public UserCommand conditional(UserCommand command) {
        conditionalCmds.add(command);
        return this;
    }

    public CmdConditional[] getConditionalStatements() {
        return conditionalStatements;
    }

    public UserCommand when(CmdConditional... conditions) {
        this.conditionalStatements = conditions;
        return this;
    }

    @Override
    public String toString() {
        return name + " (" + operationName + (conditionalStatements.length > 0 ? " when " + Arrays.toString(conditionalStatements) : "") + ")";
    }
}
