package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;

/**
 * A converter of a resource class whose resources are changed: the attributes to set.
 */
public interface NIResourceModificationConverter extends NIResourceConverter {
    McAttribute[] toMcAttributes_forModify(NIResource resource) throws NIServerException;
}
