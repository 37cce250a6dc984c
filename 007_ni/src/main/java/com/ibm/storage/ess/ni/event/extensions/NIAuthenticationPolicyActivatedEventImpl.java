/*
 * Records which authentication policy replaced which; the event is named by the new policy's name,
 * read from that policy's ID.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyActivatedEvent;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;

/**
 * An authentication policy was activated in place of the one active before; it is named by the new one.
 */
public class NIAuthenticationPolicyActivatedEventImpl extends NIAuthenticationPolicyEventImpl implements NIAuthenticationPolicyActivatedEvent {
    private static final long serialVersionUID = 1L;

    private NIAuthenticationPolicy newPolicy;
    private NIAuthenticationPolicy oldPolicy;

    public NIAuthenticationPolicyActivatedEventImpl(NIAuthenticationPolicy newPolicy, NIAuthenticationPolicy oldPolicy) {
        // newPolicy must be non-null and its ID an NIAuthenticationPolicyID, or this line throws
        // before any field is set; oldPolicy is stored as given, even when null.
        super(((NIAuthenticationPolicyID) newPolicy.getID()).getPolicyName());
        this.newPolicy = newPolicy;
        this.oldPolicy = oldPolicy;
    }

    public NIAuthenticationPolicy getNewPolicy() {
        return newPolicy;
    }

    public NIAuthenticationPolicy getOldPolicy() {
        return oldPolicy;
    }
}
