/*
 * Base for SSH credentials: holds the login user name, and each subclass supplies the matching SSH
 * authentication method.
 */
package com.ibm.svc.cli.api;

import com.ibm.net.ssh.AuthMethod;

public abstract class Authentication
{
    private String userName;

    public Authentication(String userName) {
        super();
        this.userName = userName;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * CLI.connect passes this result to SecureSession.connect on each connection attempt.
     */
    public abstract AuthMethod getAuthMethod();

}
