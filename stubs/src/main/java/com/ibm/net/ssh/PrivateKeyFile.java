/*
 * Stand-in for the SSH library's com.ibm.net.ssh.PrivateKeyFile: reads a private key file (PEM or
 * OpenSSH format, optionally protected by a pass phrase) with the key parsers of Apache MINA sshd
 * (org.apache.sshd:sshd-common).
 */
package com.ibm.net.ssh;

import java.io.IOException;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Collection;

import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;

public class PrivateKeyFile {

    private final String fileName;
    private final char[] passPhrase;

    public PrivateKeyFile(String fileName, char[] passPhrase) {
        this.fileName = fileName;
        this.passPhrase = passPhrase;
    }

    /**
     * @return the first key pair in the file
     * @throws IOException if the file cannot be read, holds no key or the pass phrase is wrong
     */
    public KeyPair getKeyPair() throws IOException {
        FilePasswordProvider pass = FilePasswordProvider.of(passPhrase == null ? null : new String(passPhrase));
        try {
            Collection<KeyPair> keys = SecurityUtils.getKeyPairResourceParser().loadKeyPairs(null, Paths.get(fileName), pass);
            if (keys == null || keys.isEmpty()) {
                throw new IOException("No private key in " + fileName);
            }
            return keys.iterator().next();
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot read private key " + fileName, e);
        }
    }
}
