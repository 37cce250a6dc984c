package com.ibm.csm.common.results.query;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapshot;
import com.ibm.csm.common.policy.CopyRules;
import com.ibm.csm.common.results.CmdResult;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The snapshots of a snapshot group of a session. Built with a Builder: failure(session) and
 * invalidSessionType(session, rules) for the results without snapshots.
 */
public class SnapshotInfo extends CmdResult {

    private static final long serialVersionUID = 1L;

    /** key of the message that a session of the type has no snapshots (session and type inserts) */
    public static final String INVALID_SESSION_TYPE_MSG = "IWNR1262E";

    private XIVSnapGroup snapshotGroup;

    private Collection<XIVSnapshot> snapshots = new ArrayList<XIVSnapshot>();

    private SnapshotInfo(String msgKey, String[] inserts) {
        super(msgKey, inserts);
    }

    public XIVSnapGroup getSnapshotGroup() {
        return snapshotGroup;
    }

    public Collection<XIVSnapshot> getSnapshots() {
        return snapshots;
    }

    /**
     * @return a builder of the result of a query of the session that failed
     */
    public static Builder failure(String sessionName) {
        return new Builder(sessionName);
    }

    /**
     * @return a builder of the result for a session whose type has no snapshots
     */
    public static Builder invalidSessionType(String sessionName, CopyRules rules) {
        Builder b = new Builder(sessionName);
        b.msgKey = INVALID_SESSION_TYPE_MSG;
        b.inserts = new String[] { sessionName, rules == null ? null : rules.getShortName() };
        return b;
    }

    /**
     * @return a builder of the snapshots of a group
     */
    public static Builder snapshots(String sessionName, XIVSnapGroup group, Collection<XIVSnapshot> snapshots) {
        Builder b = new Builder(sessionName);
        b.group = group;
        b.snapshots = snapshots;
        return b;
    }

    /**
     * Builds a SnapshotInfo.
     */
    public static class Builder {

        private String msgKey;

        private String[] inserts;

        private XIVSnapGroup group;

        private Collection<XIVSnapshot> snapshots;

        Builder(String sessionName) {
            this.inserts = new String[] { sessionName };
        }

        /**
         * The result takes the message of the cause.
         */
        public Builder causedBy(CmdResult cause) {
            this.msgKey = cause.getMsgKey();
            this.inserts = cause.getInserts();
            return this;
        }

        public SnapshotInfo build() {
            SnapshotInfo info = new SnapshotInfo(msgKey, inserts);
            info.snapshotGroup = group;
            if (snapshots != null) {
                info.snapshots = snapshots;
            }
            return info;
        }
    }
}
