package com.ibm.storage.ess.ni.commandagent.infrastructure;

import com.ibm.storage.ess.ni.application.resource.NIResource;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;
import com.ibm.storage.ess.ni.messageRouter.NIInternalMessageRouterSender;
import com.ibm.storage.ess.ni.messageRouter.common.NIESSNIConstants;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The thread that carries out one command on the service object that implements the command's
 * interface (or, when this server has none, on the LPARs of the storage image the command is for), after checking that the user's groups may call the method (a command of another NI
 * server, which has no user, may call any). The service
 * agents ask it (as the current thread) who sent the command they are running.
 */
public class NICommandProcessor extends Thread {
    /** How long an LPAR may take to answer a forwarded command, in milliseconds. */
    private static final long FORWARD_TIMEOUT = 5 * 60 * 1000L;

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

    /** The storage image a command is for: the first argument that is, or names, one. */
    private NIESSID getESS() {
        Object[] parameters = command.getParameters();
        for (int i = 0; parameters != null && i < parameters.length; i++) {
            Object parameter = parameters[i];
            if (parameter instanceof Object[] && ((Object[]) parameter).length > 0) {
                parameter = ((Object[]) parameter)[0];
            }
            if (parameter instanceof NIESSID) {
                return (NIESSID) parameter;
            }
            if (parameter instanceof NIResourceID && ((NIResourceID) parameter).getESS() != null) {
                return ((NIResourceID) parameter).getESS();
            }
            if (parameter instanceof NIResource && ((NIResource) parameter).getID() != null) {
                return ((NIResource) parameter).getID().getESS();
            }
        }
        return null;
    }

    /**
     * A command for a service this server does not carry goes to the command agent of the storage
     * image's LPARs (channel 1 of the LPAR named by the image and the LPAR number, 0 first, then 1),
     * and the first answer is the command's.
     */
    private void forwardToLpar() {
        NIESSID ess = getESS();
        if (ess == null) {
            command.setException(new NIUnsupportedException(command.getInterfaceName()));
            return;
        }
        for (int lpar = 0; lpar < 2; lpar++) {
            NICommand forwarded = new NICommand(command);
            forwarded.setAuthorizationInfo(authorizationInfo);
            forwarded.setID(new NICommandID());
            forwarded.getAddress().setDestinationAddress(
                    new NIMessageRouterAddress(NIESSNIConstants.CHANNEL_LPAR, ess.toString() + lpar));
            NICommand reply = NIInternalMessageRouterSender.getInstance().send(new NICommand[] { forwarded },
                    FORWARD_TIMEOUT)[0];
            if (reply != null) {
                command.takeReply(reply);
                return;
            }
        }
        command.setException(new NIUnavailableServerException("no LPAR of " + ess + " answers"));
    }

    public void run() {
        try {
            Method method = command.getMethod();
            if (authorizationInfo != null && !authorizationInfo.isMethodAllowed(method.toString())) {
                command.setException(new NIUnauthorizedServerException(2,
                        authorizationInfo.getUserName() + " may not call " + method.getName()));
            } else if (service == null) {
                forwardToLpar();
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
