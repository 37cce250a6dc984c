package com.ibm.storage.ess.ni.application.results;

/**
 * A HARD extent of a fixed block volume.
 */
public interface NIFbHARDExtent extends java.io.Serializable {
}
