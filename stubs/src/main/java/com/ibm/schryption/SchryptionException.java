// Stand-in for the SchryptionException class of the outside encryption library com.ibm.schryption:
// a string could not be encrypted or decrypted.
package com.ibm.schryption;

public class SchryptionException extends Exception {

    private static final long serialVersionUID = 1L;

    public SchryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
