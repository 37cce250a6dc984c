package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMPrincipal;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

/**
 * Runs work of the server itself, which no user asked for, with the server's own (internal)
 * identity, which every permission check allows.
 */
public abstract class CSMSecurityWrapper {

    /** The server's own identity. */
    private static final class InternalPrincipal extends CSMPrincipal {

        private static final long serialVersionUID = 1L;

        InternalPrincipal() {
            super("csmserver", INTERNAL, LDAP_UNKNOWN);
        }
    }

    private static final Subject SERVER = new Subject();

    static {
        SERVER.getPrincipals().add(new InternalPrincipal());
        SERVER.setReadOnly();
    }

    /** The work to run. */
    public abstract Object doWork() throws Exception;

    /**
     * Runs doWork as the server.
     *
     * @return what doWork returned
     */
    public Object run() throws Exception {
        try {
            return Subject.doAs(SERVER, new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws Exception {
                    return doWork();
                }
            });
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }
}
