/*
 * Holds a snapshot of one session's condition as a command result. The earlier state, status and
 * copy set count are kept beside the current ones so the did...Change methods can report what
 * moved. The long constructor fills every field, the shorter one forwards to it with no earlier
 * values, and the protected one builds a result that carries only a message. Constructors turn
 * null arrays into empty ones, which lets the hardware-type scans and the disconnected-box checks
 * loop without null tests. buildJSONMap exposes a subset of the fields, with the status turned
 * into its word form.
 */
package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.progress.Progress;
import com.ibm.csm.common.results.CmdResult;

import java.util.Arrays;
import java.util.Map;

/**
 * The short state of a session: its type (copy rules), state, status and health, copy set count,
 * hardware, production role, sites and available commands, with the values it had before (prev) so
 * that changes can be seen. The status is -1 inactive, 0 normal, 1 warning, 2 severe.
 */
public class SessionOverview extends CmdResult {

    private static final long serialVersionUID = 1L;

    /** key of the message that names the disconnected storage systems (their list is the insert) */
    public static final String DISCONNECTED_BOXES_MSG = "IWNR1259W";

    private final String sessionName;

    private final CopyRules copyRules;

    private final String state;

    /**
     * Not range-checked here; a value outside -1 to 2 reaches the JSON as Unknown through
     * getStatusStr.
     */
    private final int status;

    private final String description;

    private final boolean isRecoverable;

    private final boolean isShadowing;

    private final boolean isExceptionFound;

    private final int numCopysets;

    private final String[] hwTypes;

    private final String productionRole;

    private final int practice;

    /**
     * The only non-final field, changed later through setGroup; the message-only constructor
     * leaves it null.
     */
    private String group;

    /**
     * Set only by the constructors and compared against state, status and copy set count by the
     * did...Change methods.
     */
    private final String prevState;

    private final int prevStatus;

    private final int prevNumCopysets;

    private final String[] disconnectedBoxes;

    private final SessionSite[] sites;

    private final String productionRoleWithMode;

    private final boolean isTransitioning;

    private final AvailableCmds availableCmds;

    private final String hyperswapStatus;

    private final Progress[] progress;

    public SessionOverview(String sessionName, CopyRules copyRules, String state, int status, String description,
            boolean isRecoverable, boolean isShadowing, boolean isExceptionFound, int numCopysets, String[] hwTypes,
            String productionRole, int practice, String group, String[] disconnectedBoxes, SessionSite[] sites,
            String productionRoleWithMode, boolean isTransitioning, AvailableCmds availableCmds, String hyperswapStatus,
            Progress[] progress) {
        // Earlier values are passed as null and 0, so didStateChange reports a change whenever
        // state is non-null and didStatusChange whenever status is not 0; e.g. status 1 is
        // compared with prevStatus 0, which gives true.
        this(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, isExceptionFound,
                numCopysets, hwTypes, productionRole, practice, group, null, 0, null, false, false, false, 0, null, 0,
                null, disconnectedBoxes, sites, productionRoleWithMode, isTransitioning, availableCmds, hyperswapStatus,
                null, progress);
    }

    public SessionOverview(String sessionName, CopyRules copyRules, String state, int status, String description,
            boolean isRecoverable, boolean isShadowing, boolean isExceptionFound, int numCopysets, String[] hwTypes,
            String productionRole, int practice, String group, String prevState, int prevStatus,
            String prevDescription, boolean prevIsRecoverable, boolean prevIsShadowing, boolean prevExceptionFound,
            int prevNumCopysets, String[] prevHwTypes, int prevPractice, String prevGroup, String[] disconnectedBoxes,
            SessionSite[] sites, String productionRoleWithMode, boolean isTransitioning, AvailableCmds availableCmds,
            String hyperswapStatus, String prevHyperswapStatus, Progress[] progress) {
        super();
        this.sessionName = sessionName;
        this.copyRules = copyRules;
        this.state = state;
        this.status = status;
        this.description = description;
        this.isRecoverable = isRecoverable;
        this.isShadowing = isShadowing;
        this.isExceptionFound = isExceptionFound;
        this.numCopysets = numCopysets;
        // Null arrays become empty ones here and in the similar lines below, so the array getters
        // hand back an empty array rather than null.
        this.hwTypes = hwTypes == null ? new String[0] : hwTypes;
        this.productionRole = productionRole;
        this.practice = practice;
        this.group = group;
        this.prevState = prevState;
        this.prevStatus = prevStatus;
        this.prevNumCopysets = prevNumCopysets;
        this.disconnectedBoxes = disconnectedBoxes == null ? new String[0] : disconnectedBoxes;
        this.sites = sites == null ? new SessionSite[0] : sites;
        this.productionRoleWithMode = productionRoleWithMode;
        this.isTransitioning = isTransitioning;
        this.availableCmds = availableCmds;
        this.hyperswapStatus = hyperswapStatus;
        this.progress = progress == null ? new Progress[0] : progress;
    }

    /**
     * A result without a session, only a message.
     */
    protected SessionOverview(String msgKey, String[] inserts, java.util.Date baseDate) {
        // Status, prevStatus and practice are all -1, so getStatusStr gives Inactive and
        // didStatusChange gives false; copyRules stays null, so isAddCopysetAllowed gives false.
        super(msgKey, inserts, baseDate);
        this.sessionName = null;
        this.copyRules = null;
        this.state = null;
        this.status = -1;
        this.description = null;
        this.isRecoverable = false;
        this.isShadowing = false;
        this.isExceptionFound = false;
        this.numCopysets = 0;
        this.hwTypes = new String[0];
        this.productionRole = null;
        this.practice = -1;
        this.prevState = null;
        this.prevStatus = -1;
        this.prevNumCopysets = 0;
        this.disconnectedBoxes = new String[0];
        this.sites = new SessionSite[0];
        this.productionRoleWithMode = null;
        this.isTransitioning = false;
        this.availableCmds = null;
        this.hyperswapStatus = null;
        this.progress = new Progress[0];
    }

    public String getSessionName() {
        return sessionName;
    }

    public CopyRules getCopyRules() {
        return copyRules;
    }

    public String getState() {
        return state;
    }

    /**
     * @return -1 inactive, 0 normal, 1 warning, 2 severe
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return Inactive, Normal, Warning or Severe for a status
     */
    public String getStatusStr(int status) {
        // Maps the value it is given, not this object's field, and buildJSONMap passes the field;
        // anything outside -1 to 2, such as 3, falls to Unknown.
        switch (status) {
            case -1:
                return "Inactive";
            case 0:
                return "Normal";
            case 1:
                return "Warning";
            case 2:
                return "Severe";
            default:
                return "Unknown";
        }
    }

    public String getDescription() {
        return description;
    }

    public boolean isRecoverable() {
        return isRecoverable;
    }

    public boolean isShadowing() {
        return isShadowing;
    }

    public boolean isExceptionFound() {
        return isExceptionFound;
    }

    public int getNumCopysets() {
        return numCopysets;
    }

    public String[] getHwTypes() {
        return hwTypes;
    }

    public String getProductionRole() {
        return productionRole;
    }

    public String getProductionRoleWithMode() {
        return productionRoleWithMode;
    }

    public int getPractice() {
        return practice;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String get_prev_state() {
        return prevState;
    }

    public int get_prev_status() {
        return prevStatus;
    }

    public int get_prev_numCopysets() {
        return prevNumCopysets;
    }

    public boolean didStateChange() {
        // Null-safe comparison: both null gives false, exactly one null gives true, and otherwise
        // String.equals decides; e.g. state "A" with prevState "B" gives true.
        return state == null ? prevState != null : !state.equals(prevState);
    }

    public boolean didStatusChange() {
        return status != prevStatus;
    }

    public boolean didNumCopysetsChange() {
        return numCopysets != prevNumCopysets;
    }

    public String[] getDisconnectedBoxes() {
        return disconnectedBoxes;
    }

    public boolean isAnyDisconnectedBoxes() {
        return disconnectedBoxes.length > 0;
    }

    /**
     * @return the message naming the disconnected storage systems
     */
    public CmdResult getDisconnectedBoxesMessage() {
        // Joins the box names with a comma and a space, e.g. {"A","B"} gives "A, B"; with no boxes
        // the list insert is empty.
        StringBuilder sb = new StringBuilder();
        for (String box : disconnectedBoxes) {
            // A separator is added only once something has been appended, so none comes before the
            // first name.
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(box);
        }
        // The inserts are the session name followed by the joined list.
        return new CmdResult(DISCONNECTED_BOXES_MSG, sessionName, sb.toString());
    }

    public SessionSite[] getSites() {
        return sites;
    }

    public boolean isTransitioning() {
        return isTransitioning;
    }

    public AvailableCmds getAvailableCmds() {
        return availableCmds;
    }

    public String getHyperswapStatus() {
        return hyperswapStatus;
    }

    public Progress[] getProgress() {
        return progress;
    }

    /**
     * @return whether copy sets may be added to the session in its state
     */
    public boolean isAddCopysetAllowed() {
        // Delegates the state check to the copy rules; a result without copy rules, such as the
        // message-only one, allows nothing.
        return copyRules != null && copyRules.isAddCopysetAllowed(state);
    }

    /**
     * @return whether the session has volumes of SVC-type storage systems
     */
    public boolean containsSVCCopySets() {
        // Stops at the first type the SVC utility accepts; an empty type array gives false.
        for (String t : hwTypes) {
            if (com.ibm.csm.common.hw.base.svc.SVCUtils.isSVCDeviceType(t)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the session has volumes of ESS, DS8000 or DS6000 storage systems
     */
    public boolean containsESSDSCopySets() {
        for (String t : hwTypes) {
            // Exact, case-sensitive matches on three type names; the literal comes first, so a
            // null entry is compared without error.
            if ("ESS".equals(t) || "DS8000".equals(t) || "DS6000".equals(t)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Map<String, Object> buildJSONMap() {
        // Starts from the parent's map so its message fields stay, then adds the session fields;
        // sites, progress, available commands, practice and the earlier values are left out.
        Map<String, Object> map = super.buildJSONMap();
        map.put("name", sessionName);
        // Only the short name of the copy rules is sent, or null when there are none.
        map.put("type", copyRules == null ? null : copyRules.getShortName());
        map.put("state", state);
        // The status goes out as its word, e.g. 2 becomes Severe.
        map.put("status", getStatusStr(status));
        map.put("description", description);
        map.put("recoverable", isRecoverable);
        map.put("shadowing", isShadowing);
        map.put("exceptionFound", isExceptionFound);
        map.put("copysets", numCopysets);
        // Arrays are wrapped as lists by Arrays.asList, which gives a view rather than a copy; the
        // constructors make sure neither array is null.
        map.put("hwTypes", Arrays.asList(hwTypes));
        map.put("productionRole", productionRole);
        map.put("group", group);
        map.put("disconnectedBoxes", Arrays.asList(disconnectedBoxes));
        map.put("transitioning", isTransitioning);
        map.put("hyperswapStatus", hyperswapStatus);
        return map;
    }
}
