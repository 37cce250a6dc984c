package com.ibm.storage.ess.ni.application.results;

/**
 * The licensed feature keys of a storage image.
 */
public interface NIQueryLICFeatureKeysResult extends NIResult {
    NILICFeatureKeyDescriptor[] getLICFeatureKeyDescriptors();
}
