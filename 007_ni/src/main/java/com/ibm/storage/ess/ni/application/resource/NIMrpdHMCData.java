package com.ibm.storage.ess.ni.application.resource;

import java.util.Map;

/**
 * The machine reported product data of an HMC: user accounts and their groups, remote policies,
 * the active policy type (0 local, 1 remote), IPSec and the NI server certificate in use.
 */
public interface NIMrpdHMCData extends NIMrpdData {
    void setUserIdDefined(int count);

    int getUserIdDefined();

    void setRemotePolicyDefined(int count);

    int getRemotePolicyDefined();

    void setIPSecEnabled(int enabled);

    int getIPSecEnabled();

    void setIPSecConnDefined(int count);

    int getIPSecConnDefined();

    /** 1 when the NI server uses its internally generated certificate only. */
    void setNICertGeneration(int internal);

    int getNICertGeneration();

    /** Counts one more user in the user group. */
    void increaseUserCount(String userGroup);

    /** User group to the number of users in it. */
    Map<String, Integer> getUserCounts();

    /** Counts a switch of the active policy to the type (0 local, 1 remote). */
    void updatePolicyType(int policyType);

    int getPolicyType();

    int getPolicyTypeChanges();
}
