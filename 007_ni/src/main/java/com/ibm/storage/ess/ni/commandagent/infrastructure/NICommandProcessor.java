package com.ibm.storage.ess.ni.commandagent.infrastructure;

import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The thread that carries out one command on the service object that implements the command's
 * interface, after checking that the user's groups may call the method (a command of another NI
 * server, which has no user, may call any). The service
 * agents ask it (as the current thread) who sent the command they are running.
 */
public class NICommandProcessor extends Thread {
    private final NICommand command;
    private final Object service;
    private final NIAuthorizationInfo authorizationInfo;

    public NICommandProcessor(NICommand command, Object service, NIAuthorizationInfo authorizationInfo) {
        super("NI command " + command);
        this.command = command;
        this.service = service;
        this.authorizationInfo = authorizationInfo;
    }

    public NICommand getCommand() {
        return command;
    }

    public NIAuthorizationInfo getAuthorizationInfo() {
        return authorizationInfo;
    }

    /** The token of the client that sent the command, in its text form. */
    public String getClientConnectionToken() {
        if (command.getID() == null || command.getID().getClientID() == null) {
            return null;
        }
        return command.getID().getClientID().toString();
    }

    public void run() {
        try {
            Method method = command.getMethod();
            if (service == null) {
                command.setException(new NIUnsupportedException(command.getInterfaceName()));
            } else if (authorizationInfo != null && !authorizationInfo.isMethodAllowed(method.toString())) {
                command.setException(new NIUnauthorizedServerException(2,
                        authorizationInfo.getUserName() + " may not call " + method.getName()));
            } else {
                command.setResponseData(method.invoke(service, command.getParameters()));
            }
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            command.setException(cause instanceof Exception ? (Exception) cause : new NIServerException(String.valueOf(cause)));
        } catch (Exception e) {
            command.setException(new NIUnsupportedException(e.toString()));
        }
    }
}
