package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.hmc.NIAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;

/**
 * Base of the authentication policies: the policy's ID and whether it is the active one. Each kind of policy names
 * the authenticator that logs users in under it and the agent that applies it.
 */
public abstract class NIAuthenticationPolicyImpl extends NIResourceImpl implements NIAuthenticationPolicy, Cloneable {
    private static final long serialVersionUID = 1L;

    private NIAuthenticationPolicyID id;
    private boolean active;

    protected NIAuthenticationPolicyImpl(NIAuthenticationPolicyID id) {
        this.id = id;
    }

    public NIAuthenticationPolicyID getID() {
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

    public abstract NIClientAuthenticator getAuthenticator();

    public abstract NIAuthenticationPolicyAgent getPolicyAgent();

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
