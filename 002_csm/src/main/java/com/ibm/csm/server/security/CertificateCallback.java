package com.ibm.csm.server.security;

import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler for the certificate that the client logged in with.
 */
public class CertificateCallback implements Callback {

    private Certificate certificate;

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(Certificate certificate) {
        this.certificate = certificate;
    }
}
