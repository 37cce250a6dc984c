package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * A way of authenticating the users of the storage system: the local policy, or a remote one.
 * Its ID is its name; one policy is active at a time.
 */
public interface NIAuthenticationPolicy extends NIResource {
    boolean isActive();

    void setID(NIAuthenticationPolicyID id);

    Object clone();
}
