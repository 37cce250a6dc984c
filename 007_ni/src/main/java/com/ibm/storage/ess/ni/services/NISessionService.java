package com.ibm.storage.ess.ni.services;

/**
 * Copy services sessions.
 */
public interface NISessionService {
}
