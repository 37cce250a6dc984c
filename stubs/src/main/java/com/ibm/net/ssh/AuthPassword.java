/*
 * Stand-in for the SSH library's com.ibm.net.ssh.AuthPassword: password login, done by Apache MINA
 * sshd (org.apache.sshd:sshd-core).
 */
package com.ibm.net.ssh;

import org.apache.sshd.client.session.ClientSession;

public class AuthPassword extends AuthMethod {

    private final char[] password;

    public AuthPassword(String userName, char[] password) {
        super(userName);
        this.password = password;
    }

    void addIdentity(ClientSession session) {
        session.addPasswordIdentity(new String(password));
    }
}
