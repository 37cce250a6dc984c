/*
 * Pairs a fixed resource-group ID with a label that setLabel can replace after construction.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIResourceGroup;
import com.ibm.storage.ess.ni.identifiers.NIResourceGroupID;

/**
 * A resource group of a storage image and its label.
 */
public class NIResourceGroupImpl extends NIResourceImpl implements NIResourceGroup {
    private static final long serialVersionUID = 1L;

    private final NIResourceGroupID id;
    private String label;

    public NIResourceGroupImpl(NIResourceGroupID id, String label) {
        this.id = id;
        this.label = label;
    }

    public NIResourceGroupID getID() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Records "setLabel" even when the new label equals the old one; the label passed to the
     * constructor is not recorded.
     */
    public void setLabel(String label) {
        this.label = label;
        addChangedMethod("setLabel");
    }
}
