package com.ibm.csm.common.results.query;

import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.policy.State;
import com.ibm.csm.common.policy.status.StatusMessage;
import com.ibm.csm.common.progress.Progress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * The full state of a session: its overview with its sequences (role pairs), hardware attributes,
 * backups and status messages.
 */
public class SessionInfo extends SessionOverview {

    private static final long serialVersionUID = 1L;

    private final SequenceInfo[] sequences;

    private SessionAttributes attributes = new SessionAttributes();

    private List<BackupInfo> backupInfo = new ArrayList<BackupInfo>();

    private Collection<StatusMessage> statusMessages = new ArrayList<StatusMessage>();

    public SessionInfo(String msgKey, String[] inserts, Date baseDate) {
        super(msgKey, inserts, baseDate);
        this.sequences = new SequenceInfo[0];
    }

    /**
     * An image of a session without the previous values; like those of the full constructor, the
     * number after the sites is not kept.
     */
    public SessionInfo(String sessionName, CopyRules copyRules, String state, int status, String description,
            boolean isRecoverable, boolean isShadowing, boolean isExceptionFound, int numCopysets,
            SequenceInfo[] sequences, String[] hwTypes, String productionRole, int practice, String group,
            String[] disconnectedBoxes, SessionSite[] sites, int prevPractice, String productionRoleWithMode,
            boolean isTransitioning, AvailableCmds availableCmds, String hyperswapStatus, Progress[] progress) {
        this(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, isExceptionFound,
                numCopysets, sequences, hwTypes, productionRole, practice, group, null, 0, null, false, false, false, 0,
                null, prevPractice, null, disconnectedBoxes, sites, productionRoleWithMode, isTransitioning,
                availableCmds, hyperswapStatus, null, progress);
    }

    public SessionInfo(String sessionName, CopyRules copyRules, String state, int status, String description,
            boolean isRecoverable, boolean isShadowing, boolean isExceptionFound, int numCopysets,
            SequenceInfo[] sequences, String[] hwTypes, String productionRole, int practice, String group,
            String prevState, int prevStatus, String prevDescription, boolean prevIsRecoverable,
            boolean prevIsShadowing, boolean prevExceptionFound, int prevNumCopysets, String[] prevHwTypes,
            int prevPractice, String prevGroup, String[] disconnectedBoxes, SessionSite[] sites,
            String productionRoleWithMode, boolean isTransitioning, AvailableCmds availableCmds, String hyperswapStatus,
            String prevHyperswapStatus, Progress[] progress) {
        super(sessionName, copyRules, state, status, description, isRecoverable, isShadowing, isExceptionFound,
                numCopysets, hwTypes, productionRole, practice, group, prevState, prevStatus, prevDescription,
                prevIsRecoverable, prevIsShadowing, prevExceptionFound, prevNumCopysets, prevHwTypes, prevPractice,
                prevGroup, disconnectedBoxes, sites, productionRoleWithMode, isTransitioning, availableCmds,
                hyperswapStatus, prevHyperswapStatus, progress);
        this.sequences = sequences == null ? new SequenceInfo[0] : sequences;
    }

    public SequenceInfo[] getSequences() {
        return sequences;
    }

    public SessionAttributes getAttributes() {
        return attributes;
    }

    public void setAttributes(SessionAttributes attributes) {
        this.attributes = attributes == null ? new SessionAttributes() : attributes;
    }

    /**
     * @return the value of the attribute, or a value without text when the session has none
     */
    public SessionAttributes.Value getAttribute(SessionAttributes.Attribute attribute) {
        SessionAttributes.Value v = attributes.get(attribute);
        return v == null ? new SessionAttributes.Value((String) null) : v;
    }

    public List<BackupInfo> getBackupInfo() {
        return backupInfo;
    }

    public void setBackupInfo(Collection<BackupInfo> backupInfo) {
        this.backupInfo = backupInfo == null ? new ArrayList<BackupInfo>() : new ArrayList<BackupInfo>(backupInfo);
    }

    public Collection<StatusMessage> getStatusMessages() {
        return statusMessages;
    }

    public void setStatusMessages(Collection<StatusMessage> statusMessages) {
        this.statusMessages = statusMessages == null ? new ArrayList<StatusMessage>() : statusMessages;
    }

    /**
     * @return whether a status message about a crossed threshold (recovery point, copy progress) is
     *         set
     */
    public boolean isThresholdMessageSet() {
        for (StatusMessage m : statusMessages) {
            if (m != null && m.getClass().getSimpleName().contains("Threshold")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether a sequence runs in Global Copy only mode
     */
    public boolean isInGCOnlyMode() {
        for (SequenceInfo s : sequences) {
            if (s.isGcOnlyMode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return whether the session is of a multi-target type
     */
    public boolean isMultiTargetRules() {
        return getCopyRules() != null && getCopyRules().getShortName().startsWith("MT");
    }

    /**
     * @return the names of the sequences that take part in the session's state for its production
     *         role; empty when the state is not known
     */
    public ArrayList<String> getParticipatingSequences() {
        if (getCopyRules() != null) {
            State s = getCopyRules().getState(getState(), getProductionRole());
            if (s != null && s.getParticipatingSeqs() != null) {
                return s.getParticipatingSeqs();
            }
        }
        return new ArrayList<String>();
    }

    public boolean isSequenceParticipating(SequenceInfo sequence) {
        return sequence != null && getParticipatingSequences().contains(sequence.getSequenceName());
    }

    /**
     * @return the description of the session type for the session's sites, as the GUI draws it
     */
    public String getJSONDescription() {
        return getCopyRules() == null ? "" : getCopyRules().getJSONDescription(getSites());
    }

    /**
     * @param withState
     *          whether the session's state, status and production role are given too
     */
    public String getJSONDescription(boolean withState) {
        if (!withState) {
            return getJSONDescription();
        }
        return getJSONDescription() + "{\"name\":\"" + getSessionName() + "\",\"state\":\"" + getState()
                + "\",\"status\":\"" + getStatusStr(getStatus()) + "\",\"productionRole\":\"" + getProductionRole()
                + "\"}";
    }
}
