/*
 * Carries a list of encryption groups given to the constructor, plus image-wide encryption facts
 * filled in afterwards through setters. Only the group list and the supported group count can be
 * read through getters here. Any fact whose setter has not been called keeps the Java default, 0
 * or false.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIQueryEncryptionGroupsResult;
import java.util.List;

/**
 * The encryption groups of a storage image and what the image says about encryption: how many groups it
 * supports, whether it has encrypting and non-encrypting drives, and how many pools and ranks are not encrypted.
 */
public class NIQueryEncryptionGroupsResultImpl extends NIResultImpl implements NIQueryEncryptionGroupsResult {
    private static final long serialVersionUID = 1L;

    /**
     * Final and set only by the constructor; the list is stored as passed, null included, and
     * getEncryptionGroups returns the same reference.
     */
    private final List encryptionGroups;
    /**
     * This field and those below are mutable and start at 0 or false, so reading one before its
     * setter runs gives that default.
     */
    private int numberOfEncryptionGroupsSupported;
    private boolean encryptionSupported;
    private int numberOfExtentPoolsConfiguredWithoutEncryption;
    private int numberOfRanksConfiguredWithoutEncryption;
    private boolean noRanksOrExtentPoolsConfigured;
    private boolean encryptingDDMsInstalled;
    private boolean nonEncryptingDDMsInstalled;
    private boolean heterogeneousDDMsSupported;
    private boolean encryptionIntermixAllowed;

    public NIQueryEncryptionGroupsResultImpl(List encryptionGroups, boolean successful, long code) {
        super(successful, code);
        this.encryptionGroups = encryptionGroups;
    }

    public List getEncryptionGroups() {
        return encryptionGroups;
    }

    public int getNumberOfEncryptionGroupsSupported() {
        return numberOfEncryptionGroupsSupported;
    }

    /**
     * Each setter overwrites its field with no check, so when a setter is called twice the last
     * value wins.
     */
    public void setNumberOfEncryptionGroupsSupported(int numberOfEncryptionGroupsSupported) {
        this.numberOfEncryptionGroupsSupported = numberOfEncryptionGroupsSupported;
    }

    public void setEncryptionSupported(boolean encryptionSupported) {
        this.encryptionSupported = encryptionSupported;
    }

    public void setNumberOfExtentPoolsConfiguredWithoutEncryption(int numberOfExtentPoolsConfiguredWithoutEncryption) {
        this.numberOfExtentPoolsConfiguredWithoutEncryption = numberOfExtentPoolsConfiguredWithoutEncryption;
    }

    public void setNumberOfRanksConfiguredWithoutEncryption(int numberOfRanksConfiguredWithoutEncryption) {
        this.numberOfRanksConfiguredWithoutEncryption = numberOfRanksConfiguredWithoutEncryption;
    }

    public void setNoRanksOrExtentPoolsConfigured(boolean noRanksOrExtentPoolsConfigured) {
        this.noRanksOrExtentPoolsConfigured = noRanksOrExtentPoolsConfigured;
    }

    public void setEncryptingDDMsInstalled(boolean encryptingDDMsInstalled) {
        this.encryptingDDMsInstalled = encryptingDDMsInstalled;
    }

    public void setNonEncryptingDDMsInstalled(boolean nonEncryptingDDMsInstalled) {
        this.nonEncryptingDDMsInstalled = nonEncryptingDDMsInstalled;
    }

    public void setHeterogeneousDDMsSupported(boolean heterogeneousDDMsSupported) {
        this.heterogeneousDDMsSupported = heterogeneousDDMsSupported;
    }

    public void setEncryptionIntermixAllowed(boolean encryptionIntermixAllowed) {
        this.encryptionIntermixAllowed = encryptionIntermixAllowed;
    }
}
