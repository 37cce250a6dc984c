/*
 * Stand-in for the SSH library's com.ibm.net.ssh.AuthMethod: one way to log in as one user.
 * The login itself is done by Apache MINA sshd (org.apache.sshd:sshd-core).
 */
package com.ibm.net.ssh;

import org.apache.sshd.client.session.ClientSession;

public abstract class AuthMethod {

    private final String userName;

    protected AuthMethod(String userName) {
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /** Hands this method's credential to the sshd session before it authenticates. */
    abstract void addIdentity(ClientSession session);
}
