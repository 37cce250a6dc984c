package com.ibm.storage.ess.ni.services;

/**
 * The deadlock recovery key of encryption.
 */
public interface NIDeadlockRecoveryKeyService {
}
