/*
 * Stand-in for the SSH library's com.ibm.net.ssh.AuthPublicKey: public key login, done by Apache
 * MINA sshd (org.apache.sshd:sshd-core).
 */
package com.ibm.net.ssh;

import java.security.KeyPair;

import org.apache.sshd.client.session.ClientSession;

public class AuthPublicKey extends AuthMethod {

    private final KeyPair keyPair;

    public AuthPublicKey(String userName, KeyPair keyPair) {
        super(userName);
        this.keyPair = keyPair;
    }

    void addIdentity(ClientSession session) {
        session.addPublicKeyIdentity(keyPair);
    }
}
