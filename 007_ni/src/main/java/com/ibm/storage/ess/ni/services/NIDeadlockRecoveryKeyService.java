/*
 * Two parameterless calls authorize or cancel a deadlock recovery key action, each answering with
 * an NIResult.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * The deadlock recovery key of encryption.
 */
public interface NIDeadlockRecoveryKeyService {
    /**
     * Both signatures here match the empty DRK_ACTION_PARAMS array of NISecurityUtil.
     */
    NIResult authorizeDRKAction() throws NIServerException;

    NIResult cancelDRKAction() throws NIServerException;
}
