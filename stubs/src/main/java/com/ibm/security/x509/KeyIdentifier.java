// Stand-in for the KeyIdentifier class of the outside certificate library com.ibm.security.x509:
// the bytes that identify a certificate's key.
package com.ibm.security.x509;

public class KeyIdentifier {

    private final byte[] identifier;

    public KeyIdentifier(byte[] identifier) {
        this.identifier = identifier.clone();
    }

    public byte[] getIdentifier() {
        return identifier.clone();
    }
}
