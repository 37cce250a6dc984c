/*
 * Counts product data on an HMC from the moment the object is built, which becomes its start date.
 * The plain counters are overwritten by their setters, while users per group and policy type
 * changes accumulate through increaseUserCount and updatePolicyType. Those two, getUserCounts and
 * toString run under the object's lock; the plain setters and getters do not.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIMrpdHMCData;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * The machine reported product data counted on an HMC since its start date.
 */
public class NIMrpdHMCDataImpl implements NIMrpdHMCData {
    private static final long serialVersionUID = 1L;

    /**
     * Taken when the object is built and never changed.
     */
    private final Date startDate = new Date();
    private int userIdDefined;
    private int remotePolicyDefined;
    private int ipSecEnabled;
    private int ipSecConnDefined;
    private int niCertGeneration;
    private final Map<String, Integer> userCounts = new TreeMap<String, Integer>();
    private int policyType;
    private int policyTypeChanges;

    public Date getStartDate() {
        return startDate;
    }

    public void setUserIdDefined(int count) {
        userIdDefined = count;
    }

    public int getUserIdDefined() {
        return userIdDefined;
    }

    public void setRemotePolicyDefined(int count) {
        remotePolicyDefined = count;
    }

    public int getRemotePolicyDefined() {
        return remotePolicyDefined;
    }

    public void setIPSecEnabled(int enabled) {
        ipSecEnabled = enabled;
    }

    public int getIPSecEnabled() {
        return ipSecEnabled;
    }

    public void setIPSecConnDefined(int count) {
        ipSecConnDefined = count;
    }

    public int getIPSecConnDefined() {
        return ipSecConnDefined;
    }

    public void setNICertGeneration(int internal) {
        niCertGeneration = internal;
    }

    public int getNICertGeneration() {
        return niCertGeneration;
    }

    public synchronized void increaseUserCount(String userGroup) {
        Integer count = userCounts.get(userGroup);
        // The first count for a group stores 1 and later ones add 1, so two calls with the same
        // group give 2; TreeMap's natural ordering makes a null group throw NullPointerException.
        userCounts.put(userGroup, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
    }

    public synchronized Map<String, Integer> getUserCounts() {
        // Returns a copy taken under the lock, so the caller can read it while counting goes on.
        return new TreeMap<String, Integer>(userCounts);
    }

    public synchronized void updatePolicyType(int type) {
        // Counts only real changes; policyType starts at 0, so the calls 2, 2, 1 give two changes.
        if (type != policyType) {
            policyTypeChanges++;
        }
        policyType = type;
    }

    public int getPolicyType() {
        return policyType;
    }

    public int getPolicyTypeChanges() {
        return policyTypeChanges;
    }

    public synchronized String toString() {
        return "NIMrpdHMCData[since " + startDate + ", users " + userIdDefined + " " + userCounts + ", remote policies "
                + remotePolicyDefined + ", policy type " + policyType + "]";
    }
}
