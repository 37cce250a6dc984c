package com.ibm.storage.ess.ni.application.resource;

/**
 * A software product ID (PID) installed on a storage image, by its type.
 */
public interface NISoftwarePID extends java.io.Serializable {
    String getID();

    String getType();
}
