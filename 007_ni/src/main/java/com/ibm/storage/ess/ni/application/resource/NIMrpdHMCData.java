package com.ibm.storage.ess.ni.application.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * The usage data of a management console: users and policies defined, IPSec use, the users per group and the
 * generation of the NI certificate.
 */
public class NIMrpdHMCData implements NIMrpdData {
    private static final long serialVersionUID = 1L;

    private int userIdDefined;
    private int remotePolicyDefined;
    private int IPSecEnabled;
    private int IPSecConnDefined;
    private int NICertGeneration;
    private int policyType;
    private Map userCounts = new HashMap();

    public void setUserIdDefined(int userIdDefined) {
        this.userIdDefined = userIdDefined;
    }

    public void setRemotePolicyDefined(int remotePolicyDefined) {
        this.remotePolicyDefined = remotePolicyDefined;
    }

    public void setIPSecEnabled(int IPSecEnabled) {
        this.IPSecEnabled = IPSecEnabled;
    }

    public void setIPSecConnDefined(int IPSecConnDefined) {
        this.IPSecConnDefined = IPSecConnDefined;
    }

    public void setNICertGeneration(int NICertGeneration) {
        this.NICertGeneration = NICertGeneration;
    }

    public void updatePolicyType(int policyType) {
        this.policyType = policyType;
    }

    /** Counts one more user in the group. */
    public void increaseUserCount(String group) {
        Integer count = (Integer) userCounts.get(group);
        userCounts.put(group, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    }
}
