package com.ibm.csm.server.hw.svc;

import com.ibm.csm.server.hw.HardwareException;
import com.ibm.csm.server.hw.svc.cli.SVCCLIConnectionHelper;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.ConnectionException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.naming.AuthenticationException;

/**
 * Makes the key managers of SVC clusters. The key is checked by an SSH login with it; the
 * cluster's key upload page is not reached by this server, so a missing key is reported to be
 * installed on the cluster by its administrator.
 */
public final class SVCHttpKeyManagerFactory {

	private SVCHttpKeyManagerFactory() {
	}

	public static ISVCHttpKeyManager createKeyManager(final String location, final String userName, final char[] password) {
		return new ISVCHttpKeyManager() {

			public boolean isKeyInstalled() throws UnknownHostException, AuthenticationException, HardwareException {
				InetAddress.getByName(SVCCLIConnectionHelper.getHost(location));
				CLI cli;
				try {
					cli = SVCCLIConnectionHelper.createCLI(location, SVCCLIConnectionHelper.createKeyAuthentication(userName));
				} catch (IOException e) {
					return false;
				}
				try {
					return cli.connect();
				} catch (ConnectionException e) {
					if (e.getReasonCode() == ConnectionException.AUTHENTICATION_FAILURE) {
						return false;
					}
					throw new HardwareException("IWNH1406E", new String[] { location }, e.getMessage());
				} finally {
					cli.disconnect();
				}
			}

			public void installKey() throws UnknownHostException, AuthenticationException, HardwareException {
				InetAddress.getByName(SVCCLIConnectionHelper.getHost(location));
				throw new HardwareException("IWNH1355E", new String[] { location },
						"The server's SSH key is not installed for " + userName + " on " + location);
			}
		};
	}
}
