package com.ibm.storage.ess.ni.application.resource;

/**
 * Kind of encryption an encryption group or key server serves: data at rest (DAR), data in flight (EDIF) or transparent cloud tiering (TCT).
 */
public enum NIEncryptionGroupType {
    DAR, EDIF, TCT
}
