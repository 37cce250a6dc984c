package com.ibm.storage.ess.ni.command.extensions;

import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.io.Serializable;
import java.lang.reflect.Method;

/**
 * A call of a service method sent to an NI server, and its reply: the method (by its interface,
 * name and parameter types), the arguments and, once carried out, the returned data or the
 * exception thrown.
 */
public class NICommand implements Serializable {
    private static final long serialVersionUID = 1L;

    private NICommandID id;
    private final NICommandAddress address = new NICommandAddress();
    private final String interfaceName;
    private final String methodName;
    private final Class[] parameterTypes;
    private final Object[] parameters;
    private Object responseData;
    private Exception exception;
    private NIAuthorizationInfo authorizationInfo;

    public NICommand(Method method, Object[] parameters) {
        this.interfaceName = method.getDeclaringClass().getName();
        this.methodName = method.getName();
        this.parameterTypes = method.getParameterTypes();
        this.parameters = parameters;
    }

    /** A copy of the command (method and arguments), to be sent on to another server. */
    public NICommand(NICommand command) {
        this.interfaceName = command.interfaceName;
        this.methodName = command.methodName;
        this.parameterTypes = command.parameterTypes;
        this.parameters = command.parameters;
        this.authorizationInfo = command.authorizationInfo;
    }

    /** The user a command sent on to another server runs for; none for the servers' own commands. */
    public NIAuthorizationInfo getAuthorizationInfo() {
        return authorizationInfo;
    }

    public void setAuthorizationInfo(NIAuthorizationInfo authorizationInfo) {
        this.authorizationInfo = authorizationInfo;
    }

    /** Takes the answer (returned data or exception) of a copy of this command. */
    public void takeReply(NICommand reply) {
        this.responseData = reply.responseData;
        this.exception = reply.exception;
    }

    public NICommandID getID() {
        return id;
    }

    public void setID(NICommandID id) {
        this.id = id;
    }

    /** Where the command goes on the message router and where its reply returns. */
    public NICommandAddress getAddress() {
        return address;
    }

    /** The method called, found again by name and parameter types. */
    public Method getMethod() throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(interfaceName).getMethod(methodName, parameterTypes);
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public Object[] getParameters() {
        return parameters;
    }

    /** Makes the command its own reply, carrying what the method returned. */
    public void setResponseData(Object responseData) {
        this.responseData = responseData;
    }

    public Object retrieveResponseData() {
        return responseData;
    }

    /** Makes the command its own reply, carrying what the method threw. */
    public void setException(Exception exception) {
        this.exception = exception;
    }

    /** Throws what the method threw: an NI exception as it is, any other wrapped. */
    public void checkException() throws NIServerException {
        if (exception instanceof NIServerException) {
            throw (NIServerException) exception;
        }
        if (exception != null) {
            throw new NIServerException(2, String.valueOf(exception));
        }
    }

    public String toString() {
        return "NICommand[" + id + ", " + interfaceName + "." + methodName + "]";
    }
}
