// Stand-in for the UnsupportedCryptoAlgorithmException class of the application server's password
// encoding library (com.ibm.ws.crypto.util): the named encoding cannot be used.
package com.ibm.ws.crypto.util;

public class UnsupportedCryptoAlgorithmException extends Exception {

    private static final long serialVersionUID = 1L;

    public UnsupportedCryptoAlgorithmException(String message) {
        super(message);
    }
}
