// Stand-in for the InvalidPasswordEncodingException class of the application server's password
// encoding library (com.ibm.websphere.crypto): a password that cannot be encoded or decoded.
package com.ibm.websphere.crypto;

public class InvalidPasswordEncodingException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidPasswordEncodingException(String message) {
        super(message);
    }
}
