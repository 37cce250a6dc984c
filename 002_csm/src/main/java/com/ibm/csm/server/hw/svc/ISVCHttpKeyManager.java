package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.HardwareException;

import java.net.UnknownHostException;

import javax.naming.AuthenticationException;

/**
 * Checks and installs the server's SSH key for a user of an SVC cluster.
 */
public interface ISVCHttpKeyManager {

	/** @return whether the cluster takes the server's key for the user */
	public boolean isKeyInstalled() throws UnknownHostException, AuthenticationException, HardwareException;

	/** Installs the server's key for the user on the cluster. */
	public void installKey() throws UnknownHostException, AuthenticationException, HardwareException;
}
