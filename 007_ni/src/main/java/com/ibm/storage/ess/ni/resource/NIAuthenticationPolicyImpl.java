package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.hmc.NIAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;

/**
 * Base of the authentication policies: a policy is known by its ID (its name), ordered by it, and
 * is active or not; each kind of policy has its own authenticator.
 */
public abstract class NIAuthenticationPolicyImpl extends NIResourceImpl implements NIAuthenticationPolicy, Comparable,
        Cloneable {
    private static final long serialVersionUID = 1L;

    private NIAuthenticationPolicyID id;
    private boolean active;

    protected NIAuthenticationPolicyImpl(NIAuthenticationPolicyID id) {
        this.id = id;
    }

    public NIResourceID getID() {
        return id;
    }

    public void setID(NIAuthenticationPolicyID id) {
        this.id = id;
        addChangedMethod("setID");
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /** The authenticator that logs users in while this policy is active. */
    public abstract NIClientAuthenticator getAuthenticator();

    /** The agent that applies the policy. */
    public abstract NIAuthenticationPolicyAgent getPolicyAgent();

    public int compareTo(Object obj) {
        return id.getPolicyName().compareTo(((NIAuthenticationPolicyID) ((NIAuthenticationPolicy) obj).getID())
                .getPolicyName());
    }

    public boolean equals(Object obj) {
        return obj instanceof NIAuthenticationPolicyImpl && compareTo(obj) == 0;
    }

    public int hashCode() {
        return id.getPolicyName().hashCode();
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + id + (active ? ", active" : "") + "]";
    }
}
