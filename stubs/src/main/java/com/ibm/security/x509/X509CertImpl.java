// Stand-in for the X509CertImpl class of the outside certificate library com.ibm.security.x509:
// the key identifier extensions of a java.security.cert.X509Certificate, read from its DER
// extension values.
package com.ibm.security.x509;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class X509CertImpl {

    private final X509Certificate cert;

    private X509CertImpl(X509Certificate cert) {
        this.cert = cert;
    }

    public static X509CertImpl toImpl(X509Certificate cert) {
        return new X509CertImpl(cert);
    }

    /** Null when the certificate has no such extension. */
    public AuthorityKeyIdentifierExtension getAuthorityKeyIdentifierExtension() throws IOException {
        byte[] v = cert.getExtensionValue("2.5.29.35");
        return v == null ? null : new AuthorityKeyIdentifierExtension(content(v, 0, 0x04));
    }

    /** Null when the certificate has no such extension. */
    public SubjectKeyIdentifierExtension getSubjectKeyIdentifierExtension() throws IOException {
        byte[] v = cert.getExtensionValue("2.5.29.14");
        return v == null ? null : new SubjectKeyIdentifierExtension(content(v, 0, 0x04));
    }

    /** The content of the DER element with the given tag that starts at offset. */
    static byte[] content(byte[] der, int offset, int tag) throws IOException {
        if (der.length < offset + 2 || (der[offset] & 0xff) != tag) {
            throw new IOException("Not a DER element with tag " + tag);
        }
        int pos = offset + 1;
        int length = der[pos++] & 0xff;
        if (length > 0x80) {
            int n = length - 0x80;
            length = 0;
            for (int i = 0; i < n; i++) {
                if (pos >= der.length) {
                    throw new IOException("Truncated DER length");
                }
                length = (length << 8) | (der[pos++] & 0xff);
            }
        }
        if (length < 0 || pos + length > der.length) {
            throw new IOException("Truncated DER element");
        }
        return Arrays.copyOfRange(der, pos, pos + length);
    }
}
