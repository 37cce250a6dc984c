package com.ibm.storage.ess.ni.application.results;

/**
 * The conditions that select volumes in a filtered query.
 */
public interface NIFilter extends java.io.Serializable {
}
