package com.ibm.storage.ess.ni.application.results;

/**
 * A licensed feature key of a storage image: its type, status, scope and capacity, and the encrypted key.
 */
public interface NILICFeatureKeyDescriptor extends java.io.Serializable {
    int getFeatureType();

    String getEncryptedFeatureKey();

    int getLICFeatureStatus();

    int getFeatureStorageType();

    double getFeatureCapacityTBasDouble();
}
