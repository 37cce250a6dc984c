package com.ibm.storage.ess.ni.application.event.extensions;

/**
 * The authentication policy renamed event.
 */
public interface NIAuthenticationPolicyRenamedEvent extends NIAuthenticationPolicyEvent {
    String getOldName();

    String getNewName();
}
