package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * A converter of a resource class whose resources are created: the attributes of a new resource,
 * and the ID of the created one from the attributes RMC returns.
 */
public interface NIResourceCreationConverter extends NIResourceConverter {
    McAttribute[] toMcAttributes_forCreate(NIResource resource) throws NIServerException;

    NIResourceID toResourceID(McAttribute[] returnedAttributes) throws NIServerException;
}
