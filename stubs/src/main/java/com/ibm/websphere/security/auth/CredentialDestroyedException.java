// Stand-in for the CredentialDestroyedException class of the application server's security API
// (com.ibm.websphere.security.auth): the credential read has been destroyed.
package com.ibm.websphere.security.auth;

public class CredentialDestroyedException extends Exception {

    private static final long serialVersionUID = 1L;

    public CredentialDestroyedException(String message) {
        super(message);
    }
}
