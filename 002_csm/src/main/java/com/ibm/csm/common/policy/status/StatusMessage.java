package com.ibm.csm.common.policy.status;

import com.ibm.csm.common.progress.TimeEstimate;
import com.ibm.csm.common.results.CmdResult;

/**
 * A message that shows the state of a session until it is removed. A session keeps one message per
 * status message ID; for a message about a role pair the ID is the role pair name.
 */
public class StatusMessage extends CmdResult {

    private static final long serialVersionUID = 1L;

    private final String statusMsgID;
    private final String rolePairName;
    private String sessionName;
    private TimeEstimate timeEstimate;

    public StatusMessage(String statusMsgID, String rolePairName, String msgKey, String... inserts) {
        super(msgKey, inserts);
        this.statusMsgID = statusMsgID;
        this.rolePairName = rolePairName;
    }

    /** A message about a role pair, kept under the role pair name. */
    public StatusMessage(String rolePairName, String msgKey, String[] inserts) {
        this(rolePairName, rolePairName, msgKey, inserts);
    }

    public String getStatusMsgID() {
        return statusMsgID;
    }

    public String getRolePairName() {
        return rolePairName;
    }

    public String getSessionName() {
        return sessionName;
    }

    public void setSessionName(String sessionName) {
        this.sessionName = sessionName;
    }

    public TimeEstimate getTimeEstimate() {
        return timeEstimate;
    }

    public void setTimeEstimate(TimeEstimate timeEstimate) {
        this.timeEstimate = timeEstimate;
    }

    /** @return whether the message reports a severe condition */
    public boolean isSevere() {
        return isError();
    }

    /** @return the threshold the message reports crossing, 0 for none */
    public int getThresholdLevel() {
        return 0;
    }

    @Override
    public String toString() {
        return statusMsgID + ": " + super.toString();
    }
}
