package com.ibm.csm.common.policy;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.options.Options;
import com.ibm.csm.common.results.query.SessionSite;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The copy rules of a session type: its roles and sequences (role pairs), its states with the
 * commands and events each takes, the operations these run, and the options of the session. Each
 * session has its own instance, which also keeps the session's options and start roles.
 * Subclasses in com.ibm.csm.common.policy.rules are found by their short name.
 */
public abstract class CopyRules implements Serializable {

    private static final long serialVersionUID = 1L;

    /** The states in which every sequence of a session is copying. */
    public static final Set<String> FULLY_ACTIVE_STATES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList("Prepared")));

    /** The version of the licence the session types need. */
    protected static final int LICENSE_VERSION = 3;

    private static final int MAX_SESSION_NAME_LENGTH = 250;

    private final String name;
    private final String shortName;
    private final String type;
    private final String category;
    private String description;
    private String checkCmdClass;
    private final FeatureLicense requiredFeatureLicense;
    private String[] roles = new String[0];
    private String[] supportedHW = new String[0];
    private String[] unsupportedVolumeTypes = new String[0];
    public SessionSiteRoleMap[] sessionSites = new SessionSiteRoleMap[0];
    private final Hashtable<String, Sequence> sequences = new Hashtable<String, Sequence>();
    private final Hashtable<String, Hashtable<String, State>> states = new Hashtable<String, Hashtable<String, State>>();
    private final Hashtable<String, Operation> operations = new Hashtable<String, Operation>();
    private final Map<String, List<String>> orderedSequences = new HashMap<String, List<String>>();
    private final Map<String, String> proposedInactiveSequences = new HashMap<String, String>();
    private final List<String> propertyEnabledOptions = new ArrayList<String>();
    private final Set<String> noAddCopysetStates = new HashSet<String>();
    private String seqForOptions;
    private boolean allowFreeze;
    private boolean changeVolumes;
    private boolean backupSupported;
    private String startingProductionRole;
    private String lastKnownStartRole;

    /** The options of the session, by key (see Options.getKey()). */
    public Hashtable<String, Options> options = new Hashtable<String, Options>();

    /**
     * @param name
     *            the name shown to users, e.g. "Metro Mirror Failover/Failback"
     * @param type
     *            the copy type: FC, MM, GM, MT, HSIB...
     * @param category
     *            the group the GUI lists the type in
     */
    protected CopyRules(String name, String type, String category, FeatureLicense requiredFeatureLicense) {
        this.name = name;
        String cls = getClass().getSimpleName();
        this.shortName = cls.endsWith("Rules") ? cls.substring(0, cls.length() - "Rules".length()) : cls;
        this.type = type;
        this.category = category;
        this.requiredFeatureLicense = requiredFeatureLicense;
    }

    // ----- what the session type is

    public String getName() {
        return name;
    }

    /** @return the name the rules class is found by: its simple name less "Rules" */
    public String getShortName() {
        return shortName;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    protected void setDescription(String description) {
        this.description = description;
    }

    /** @return the full name of the command checker class of the type */
    public String getCheckCmdClass() {
        return checkCmdClass;
    }

    protected void setCheckCmdClass(String checkCmdClass) {
        this.checkCmdClass = checkCmdClass;
    }

    public FeatureLicense getRequiredFeatureLicense() {
        return requiredFeatureLicense;
    }

    public int getRequiredFeatureVersion() {
        return LICENSE_VERSION;
    }

    public int getMaximumSessionNameLength() {
        return MAX_SESSION_NAME_LENGTH;
    }

    // ----- roles, sites and hardware

    /** @return the roles of a copy set, in the order of its volumes */
    public String[] getRoles() {
        return roles;
    }

    protected void setRoles(String... roles) {
        this.roles = roles;
    }

    /** @return the position of the role in a copy set, -1 for a role the copy set has not */
    public int getRolePosition(String role) {
        return Arrays.asList(roles).indexOf(role);
    }

    /** @return the number of volumes in a copy set */
    public int getNumVolumes() {
        return roles.length;
    }

    public SessionSiteRoleMap[] getSessionSites() {
        return sessionSites;
    }

    protected void setSessionSites(SessionSiteRoleMap... sessionSites) {
        this.sessionSites = sessionSites;
    }

    /** @return the storage system types the volumes of every role can be on */
    public String[] getSupportedHW() {
        return supportedHW;
    }

    protected void setSupportedHW(String... supportedHW) {
        this.supportedHW = supportedHW;
    }

    /** @return for each role the storage system types its volumes can be on */
    public HashMap<String, HashSet<String>> getSupportedHWMaps() {
        HashMap<String, HashSet<String>> maps = new HashMap<String, HashSet<String>>();
        for (String role : roles) {
            maps.put(role, new HashSet<String>(Arrays.asList(supportedHW)));
        }
        return maps;
    }

    public String[] getUnsupportedVolumeTypes() {
        return unsupportedVolumeTypes;
    }

    protected void setUnsupportedVolumeTypes(String... unsupportedVolumeTypes) {
        this.unsupportedVolumeTypes = unsupportedVolumeTypes;
    }

    // ----- sequences

    public Hashtable<String, Sequence> getSequences() {
        return sequences;
    }

    public Sequence getSequence(String name) {
        return name == null ? null : sequences.get(name);
    }

    protected Sequence addSequence(Sequence sequence) {
        sequences.put(sequence.getName(), sequence);
        return sequence;
    }

    /** @return the name of the sequence with the job number, or null */
    public String getSequenceByJob(int job) {
        for (Sequence s : sequences.values()) {
            if (s.getJobNumber() == job) {
                return s.getName();
            }
        }
        return null;
    }

    /** @return the sequences whose target is the role */
    public ArrayList<Sequence> getSequenceWithRoleAsTarget(String role) {
        ArrayList<Sequence> result = new ArrayList<Sequence>();
        for (Sequence s : sequences.values()) {
            if (s.getTargetRole().equals(role)) {
                result.add(s);
            }
        }
        return result;
    }

    /** @return the sequences in the order to start them with the role in production, or null */
    public ArrayList<Sequence> getOrderedSequences(String role) {
        List<String> names = orderedSequences.get(role);
        if (names == null) {
            return null;
        }
        ArrayList<Sequence> result = new ArrayList<Sequence>();
        for (String n : names) {
            result.add(sequences.get(n));
        }
        return result;
    }

    protected void setOrderedSequences(String role, String... sequenceNames) {
        orderedSequences.put(role, Arrays.asList(sequenceNames));
    }

    /**
     * @return whether the roles of the sequence are shown the other way round, i.e. the sequence
     *         is named from its target
     */
    public boolean isSequenceRolesFlipped(String sequenceName) {
        Sequence s = getSequence(sequenceName);
        return s != null && !s.getName().equals(s.getSourceRole() + "-" + s.getTargetRole());
    }

    /**
     * @return the direction the sequence copies in with the role in production: away from the role
     *         when it begins or ends there, else as the rule set names it (the journal, practice and
     *         fourth-site legs); null for a sequence the rules do not have
     */
    public Boolean defaultSequenceDirection(String sequenceName, String productionRole) {
        Sequence s = getSequence(sequenceName);
        if (s == null || productionRole == null) {
            return null;
        }
        if (productionRole.equals(s.getSourceRole())) {
            return Boolean.TRUE;
        }
        if (productionRole.equals(s.getTargetRole())) {
            return Boolean.FALSE;
        }
        return s.getSequenceDirection();
    }

    /**
     * @return the sequence of a multi-target session that stays inactive with the role in
     *         production, or null
     */
    public String getProposedInactiveSequence(String productionRole) {
        return proposedInactiveSequences.get(productionRole);
    }

    protected void setProposedInactiveSequence(String productionRole, String sequenceName) {
        proposedInactiveSequences.put(productionRole, sequenceName);
    }

    /**
     * @return the sequence that shares with the inactive sequence the role it copies from in the
     *         direction, not counting the production role, or null
     */
    public String getAssociatedSequence(String inactiveSequence, boolean direction, String productionRole) {
        Sequence inactive = getSequence(inactiveSequence);
        if (inactive == null) {
            return null;
        }
        String role = direction ? inactive.getSourceRole() : inactive.getTargetRole();
        for (Sequence s : sequences.values()) {
            if (s != inactive && !s.getName().contains(String.valueOf(productionRole))
                    && (s.getSourceRole().equals(role) || s.getTargetRole().equals(role))) {
                return s.getName();
            }
        }
        return null;
    }

    /** @return the sequence the options of the session belong to when they name none, or null */
    public String getSeqForOptions() {
        return seqForOptions;
    }

    protected void setSeqForOptions(String seqForOptions) {
        this.seqForOptions = seqForOptions;
    }

    public boolean hasChangeVolumes() {
        return changeVolumes;
    }

    protected void setChangeVolumes(boolean changeVolumes) {
        this.changeVolumes = changeVolumes;
    }

    /** @return whether a consistency group name of the session may be shared by a freeze */
    public boolean isAllowfreeze() {
        return allowFreeze;
    }

    protected void setAllowFreeze(boolean allowFreeze) {
        this.allowFreeze = allowFreeze;
    }

    public boolean isBackupSupported() {
        return backupSupported;
    }

    protected void setBackupSupported(boolean backupSupported) {
        this.backupSupported = backupSupported;
    }

    // ----- states, commands and operations

    /** @return the states by name, each by production role */
    public Hashtable<String, Hashtable<String, State>> getStates() {
        return states;
    }

    /** @return the state with the role in production, or null if the rules have none */
    public State getState(String name, String productionRole) {
        Hashtable<String, State> byRole = name == null ? null : states.get(name);
        if (byRole == null || productionRole == null) {
            return null;
        }
        return byRole.get(productionRole);
    }

    protected State addState(State state) {
        Hashtable<String, State> byRole = states.get(state.getName());
        if (byRole == null) {
            byRole = new Hashtable<String, State>();
            states.put(state.getName(), byRole);
        }
        byRole.put(state.getProductionRole(), state);
        return state;
    }

    public Operation getOperation(String name) {
        return operations.get(name);
    }

    protected Operation addOperation(Operation operation) {
        operations.put(operation.getName(), operation);
        return operation;
    }

    /** @return the names of all commands the session type has, in any state */
    public Collection<String> getValidStates() {
        return new ArrayList<String>(states.keySet());
    }

    public Set<String> getValidCmds() {
        Set<String> cmds = new LinkedHashSet<String>();
        for (Hashtable<String, State> byRole : states.values()) {
            for (State state : byRole.values()) {
                cmds.addAll(state.getUserCommands().keySet());
            }
        }
        return cmds;
    }

    public boolean isCmdValid(String cmd) {
        return getValidCmds().contains(cmd);
    }

    public boolean isAddCopysetAllowed(String state) {
        return !noAddCopysetStates.contains(state);
    }

    protected void setNoAddCopysetStates(String... states) {
        noAddCopysetStates.addAll(Arrays.asList(states));
    }

    // ----- options and start roles of the session

    public Hashtable<String, Options> getOptions() {
        return options;
    }

    public void setOptions(Hashtable<String, Options> options) {
        this.options = options;
    }

    protected void addOption(Options option) {
        options.put(option.getKey(), option);
    }

    /** @return the names of the options a session gets only when a property enables them */
    public List<String> getListOfPropertyEnabledOptions() {
        return propertyEnabledOptions;
    }

    protected void addPropertyEnabledOption(String optionsName) {
        propertyEnabledOptions.add(optionsName);
    }

    /** @return the role the session was started from */
    public String getStartingProductionRole() {
        return startingProductionRole;
    }

    public void setStartingProductionRole(String startingProductionRole) {
        this.startingProductionRole = startingProductionRole;
    }

    public String getLastKnownStartRole() {
        return lastKnownStartRole;
    }

    public void setLastKnownStartRole(String lastKnownStartRole) {
        this.lastKnownStartRole = lastKnownStartRole;
    }

    /**
     * @return the session type for the GUI: its names, sites with their roles and locations, and
     *         sequences, as JSON
     */
    @SuppressWarnings("unchecked")
    public String getJSONDescription(SessionSite[] sites) {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("shortName", shortName);
        json.put("type", type);
        json.put("description", description);
        JSONArray siteArray = new JSONArray();
        for (int i = 0; i < sessionSites.length; i++) {
            JSONObject site = new JSONObject();
            site.put("name", sessionSites[i].getSiteName());
            JSONArray siteRoles = new JSONArray();
            siteRoles.addAll(Arrays.asList(sessionSites[i].getRoleNames()));
            site.put("roles", siteRoles);
            if (i < sites.length && sites[i] != null) {
                JSONArray locations = new JSONArray();
                locations.addAll(Arrays.asList(sites[i].getLocationNames()));
                site.put("locations", locations);
            }
            siteArray.add(site);
        }
        json.put("sites", siteArray);
        JSONArray seqArray = new JSONArray();
        for (Sequence s : sequences.values()) {
            if (s.getVisibility() == Sequence.VISIBLE) {
                JSONObject seq = new JSONObject();
                seq.put("name", s.getName());
                seq.put("source", s.getSourceRole());
                seq.put("target", s.getTargetRole());
                seq.put("type", s.getInternalSeqType());
                seqArray.add(seq);
            }
        }
        json.put("sequences", seqArray);
        return json.toString();
    }

    @Override
    public String toString() {
        return shortName;
    }
}
