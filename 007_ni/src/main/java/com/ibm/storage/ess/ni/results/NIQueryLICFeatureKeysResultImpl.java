package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILICFeatureKeyDescriptor;
import com.ibm.storage.ess.ni.application.results.NIQueryLICFeatureKeysResult;

/**
 * The licensed feature keys of a storage image; noLICExisted marks an image that has no licensed features at all.
 */
public class NIQueryLICFeatureKeysResultImpl extends NIResultImpl implements NIQueryLICFeatureKeysResult {
    private static final long serialVersionUID = 1L;

    private final NILICFeatureKeyDescriptor[] LICFeatureKeyDescriptors;
    private boolean noLICExisted;

    public NIQueryLICFeatureKeysResultImpl(NILICFeatureKeyDescriptor[] LICFeatureKeyDescriptors, boolean successful, long code) {
        super(successful, code);
        this.LICFeatureKeyDescriptors = LICFeatureKeyDescriptors;
    }

    public NILICFeatureKeyDescriptor[] getLICFeatureKeyDescriptors() {
        return LICFeatureKeyDescriptors;
    }

    public void setNoLICExisted(boolean noLICExisted) {
        this.noLICExisted = noLICExisted;
    }
}
