package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.rmcjni.McClassActionRsp;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.results.NIConfigBatchResultImpl;

/**
 * A converter of a resource class whose resources are created or deleted in batches by a class
 * action: reads the result of each resource of the batch.
 */
public interface NIBatchResourceConverter extends NIResourceConverter {
    NIConfigBatchResultImpl[] convertBatchResponseAction(NIESSID essID, McClassActionRsp[] responses)
            throws NIServerException;
}
