package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NILICFeatureKeyDescriptor;

/**
 * One licensed feature key installed on a storage image: its feature type, the key as given,
 * its status, the storage type it licenses and the licensed capacity in TB.
 */
public class NILICFeatureKeyDescriptorImpl implements NILICFeatureKeyDescriptor {
    private static final long serialVersionUID = 1L;

    private final int featureType;
    private final String encryptedFeatureKey;
    private final int LICFeatureStatus;
    private final int featureStorageType;
    private final double featureCapacityTB;

    public NILICFeatureKeyDescriptorImpl(int featureType, String encryptedFeatureKey, int LICFeatureStatus,
            int featureStorageType, double featureCapacityTB) {
        this.featureType = featureType;
        this.encryptedFeatureKey = encryptedFeatureKey;
        this.LICFeatureStatus = LICFeatureStatus;
        this.featureStorageType = featureStorageType;
        this.featureCapacityTB = featureCapacityTB;
    }

    public int getFeatureType() {
        return featureType;
    }

    public String getEncryptedFeatureKey() {
        return encryptedFeatureKey;
    }

    public int getLICFeatureStatus() {
        return LICFeatureStatus;
    }

    public int getFeatureStorageType() {
        return featureStorageType;
    }

    public double getFeatureCapacityTBasDouble() {
        return featureCapacityTB;
    }
}
