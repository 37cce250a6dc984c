// Stand-in for the AuthorityKeyIdentifierExtension class of the outside certificate library
// com.ibm.security.x509: the authority key identifier extension (2.5.29.35) of a certificate.
package com.ibm.security.x509;

import java.io.IOException;

public class AuthorityKeyIdentifierExtension {

    private KeyIdentifier keyId;

    /** From the extension's value, a DER SEQUENCE whose optional [0] part is the identifier. */
    AuthorityKeyIdentifierExtension(byte[] value) throws IOException {
        byte[] seq = X509CertImpl.content(value, 0, 0x30);
        if (seq.length > 0 && (seq[0] & 0xff) == 0x80) {
            keyId = new KeyIdentifier(X509CertImpl.content(seq, 0, 0x80));
        }
    }

    /** The attribute "key_id": the KeyIdentifier, or null when the extension has none. */
    public Object get(String name) throws IOException {
        if (!"key_id".equals(name)) {
            throw new IOException("No attribute " + name);
        }
        return keyId;
    }
}
