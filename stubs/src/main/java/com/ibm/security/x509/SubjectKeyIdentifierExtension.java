// Stand-in for the SubjectKeyIdentifierExtension class of the outside certificate library
// com.ibm.security.x509: the subject key identifier extension (2.5.29.14) of a certificate.
package com.ibm.security.x509;

import java.io.IOException;

public class SubjectKeyIdentifierExtension {

    private final KeyIdentifier keyId;

    /** From the extension's value, a DER OCTET STRING holding the identifier. */
    SubjectKeyIdentifierExtension(byte[] value) throws IOException {
        keyId = new KeyIdentifier(X509CertImpl.content(value, 0, 0x04));
    }

    /** The attribute "key_id": the KeyIdentifier. */
    public Object get(String name) throws IOException {
        if (!"key_id".equals(name)) {
            throw new IOException("No attribute " + name);
        }
        return keyId;
    }
}
