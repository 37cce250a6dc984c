package com.ibm.svc.cli.api;

import com.ibm.net.ssh.AuthMethod;
import com.ibm.net.ssh.AuthPublicKey;
import com.ibm.net.ssh.PrivateKeyFile;

import java.io.IOException;
import java.security.KeyPair;

/**
 * KeyAuthentication provides public key authentication for SSH CLI connections.
 */
public class KeyAuthentication extends Authentication
{
	/**
	 * The underlying authentication implementation.
	 */
	private final AuthPublicKey auth;

	/**
	 * Create a new KeyAuthentication instance.
	 * <p>
	 * An IOException may be thrown if the keyFile does not exist.
	 *
	 * @param userName the user name to authenticate as.
	 * @param keyFile  the file containing the key to authenticate with.
	 * @param keyFilePass the password to the file specified by keyFile.
	 *
	 * @throws IOException if there is a problem loading the key file.
	 */
	public KeyAuthentication(String userName, String keyFile, char[] keyFilePass) throws IOException
	{
		super(userName);
		// attempt to read in the provided key file
		PrivateKeyFile privateKeyFile = new PrivateKeyFile(keyFile, keyFilePass);
		// The key file is read during construction. A missing or unreadable file fails with an
		// IOException, so no instance exists without a key pair.
		KeyPair keyPair = privateKeyFile.getKeyPair();
		auth = new AuthPublicKey(userName, keyPair);
	}

	/**
	 * @see com.ibm.svc.cli.api.Authentication#getAuthMethod()
	 */
	public AuthMethod getAuthMethod()
	{
		// Returns the same AuthPublicKey on every call.
		return auth;
	}

}
