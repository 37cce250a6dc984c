package com.ibm.storage.ess.ni.application.results;

/**
 * The device certificate of an encryption group, exported to a file.
 */
public interface NIDeviceCertificateResult extends NIResult {
    byte[] getCertificate();
}
