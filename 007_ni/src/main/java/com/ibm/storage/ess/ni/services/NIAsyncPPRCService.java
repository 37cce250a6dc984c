package com.ibm.storage.ess.ni.services;

/**
 * Asynchronous PPRC (Global Mirror) sessions.
 */
public interface NIAsyncPPRCService {
}
