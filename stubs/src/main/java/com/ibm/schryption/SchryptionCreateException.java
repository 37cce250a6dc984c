// Stand-in for the SchryptionCreateException class of the outside encryption library
// com.ibm.schryption: no Schryption can be made with the given key.
package com.ibm.schryption;

public class SchryptionCreateException extends SchryptionException {

    private static final long serialVersionUID = 1L;

    public SchryptionCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
