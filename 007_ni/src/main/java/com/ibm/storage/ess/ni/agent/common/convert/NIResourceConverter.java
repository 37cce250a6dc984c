package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.rmcjni.McAttribute;
import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

/**
 * Converts the resources of one RMC resource class: a resource's attributes into its NI object,
 * and an NI resource ID into the selection string that picks the resource.
 */
public interface NIResourceConverter {
    NIResource toResource(McAttribute[] attributes) throws NIServerException;

    String toSelectString(NIResourceID resourceID) throws NIServerException;
}
