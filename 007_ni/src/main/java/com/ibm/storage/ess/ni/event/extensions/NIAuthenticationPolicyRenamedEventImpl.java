/*
 * Records a policy rename; the new name is kept as the base event's policy name and the old one in
 * this class.
 */
package com.ibm.storage.ess.ni.event.extensions;

import com.ibm.storage.ess.ni.application.event.extensions.NIAuthenticationPolicyRenamedEvent;

/**
 * An authentication policy was renamed; it is named by its new name.
 */
public class NIAuthenticationPolicyRenamedEventImpl extends NIAuthenticationPolicyEventImpl implements NIAuthenticationPolicyRenamedEvent {
    private static final long serialVersionUID = 1L;

    private String oldName;

    public NIAuthenticationPolicyRenamedEventImpl(String oldName, String newName) {
        super(newName);
        this.oldName = oldName;
    }

    /**
     * Read from the base field, so getNewName and getAuthPolicyName return the same value.
     */
    public String getNewName() {
        return getAuthPolicyName();
    }

    public String getOldName() {
        return oldName;
    }
}
