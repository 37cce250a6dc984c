package com.ibm.storage.ess.ni.security.common;

import java.io.Serializable;

/**
 * A change made to a policy's user mappings: the name of the policy method called and its
 * parameters, as the security service reports it back and raises its events from it.
 */
public class NIUserSecurityAction implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String methodNameCalled;
    private final Object[] parameters;

    public NIUserSecurityAction(String methodNameCalled, Object[] parameters) {
        this.methodNameCalled = methodNameCalled;
        this.parameters = parameters;
    }

    public String getMethodNameCalled() {
        return methodNameCalled;
    }

    public Object[] getParameters() {
        return parameters;
    }
}
