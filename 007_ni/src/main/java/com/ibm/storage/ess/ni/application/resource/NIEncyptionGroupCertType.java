package com.ibm.storage.ess.ni.application.resource;

/**
 * Kind of certificate of an encryption group.
 */
public enum NIEncyptionGroupCertType {
    IBM
}
