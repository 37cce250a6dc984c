package com.ibm.storage.ess.ni.option;

/**
 * Updates the certificate of an encryption group.
 */
public class NIEncryptionGroupCertificateUpdate extends NIEncryptionGroupOption {
    private static final long serialVersionUID = 1L;

    /** Singleton value of this option. */
    public static final NIEncryptionGroupCertificateUpdate Option = new NIEncryptionGroupCertificateUpdate();

    private NIEncryptionGroupCertificateUpdate() {
        // Enforces the singleton property
    }

    @Override
    public String getValue() {
        return "CertificateUpdate";
    }
}
