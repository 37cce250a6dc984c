/*
 * Carries an encryption group's certificate bytes, fixed at construction, plus a target path and
 * overwrite flag that are filled in later through setters. The group ID is passed up as the
 * resource ID, so getResourceID returns it.
 */
package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.ni.application.results.NIDeviceCertificateResult;
import com.ibm.storage.ess.ni.identifiers.NIEncryptionGroupID;

/**
 * The device certificate of an encryption group and where it is to be written.
 */
public class NIDeviceCertificateResultImpl extends NIConfigResultImpl implements NIDeviceCertificateResult {
    private static final long serialVersionUID = 1L;

    private final byte[] certificate;
    /**
     * Stays null until setTargetFilePath is called, since no constructor sets it.
     */
    private String targetFilePath;
    /**
     * Defaults to false until setForceOverwrite(true) is called.
     */
    private boolean forceOverwrite;

    public NIDeviceCertificateResultImpl(NIEncryptionGroupID groupID, boolean successful, long code, byte[] certificate) {
        super(groupID, successful, code);
        this.certificate = certificate;
    }

    public byte[] getCertificate() {
        // Returns the stored array itself, not a copy, so writes by a caller show up in later
        // calls.
        return certificate;
    }

    public String getTargetFilePath() {
        return targetFilePath;
    }

    public void setTargetFilePath(String targetFilePath) {
        this.targetFilePath = targetFilePath;
    }

    public boolean isForceOverwrite() {
        return forceOverwrite;
    }

    public void setForceOverwrite(boolean forceOverwrite) {
        this.forceOverwrite = forceOverwrite;
    }
}
