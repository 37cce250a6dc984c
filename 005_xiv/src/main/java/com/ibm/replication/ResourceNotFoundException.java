package com.ibm.replication;

/**
 * A resource (volume, storage system...) that a request names does not exist.
 */
public class ResourceNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException(String message) {
        super(message);
    }
}
