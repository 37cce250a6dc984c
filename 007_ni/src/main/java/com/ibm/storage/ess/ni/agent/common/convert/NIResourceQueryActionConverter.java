package com.ibm.storage.ess.ni.agent.common.convert;

import com.ibm.rsct.rmcjni.McActionRsp;
import com.ibm.storage.ess.ni.application.results.NIResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;

/**
 * A converter of a resource class with query actions: reads the action's output as its result.
 */
public interface NIResourceQueryActionConverter extends NIResourceConverter {
    NIResult convertQueryAction(String actionName, McActionRsp[] responses, NIESSID essID) throws NIServerException;
}
