package com.ibm.storage.ess.ni.application.results.performance;

import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.identifiers.NIIOPortID;

/**
 * The link diagnostic parameter set result as the NI services hand it out; NILinkDiagnosticParameterSetResultImpl implements it.
 */
public interface NILinkDiagnosticParameterSetResult extends NIResult {
    NIPortDiagnosticParameter getPortParameters();

    NIPortDiagnosticParameter getAttachedPortParameters();

    NIIOPortID getIOPort();
}
