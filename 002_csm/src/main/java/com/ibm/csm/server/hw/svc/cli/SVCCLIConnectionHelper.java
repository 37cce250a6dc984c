package com.ibm.csm.server.hw.svc.cli;

import com.ibm.csm.common.hw.base.svc.SVCCluster;
import com.ibm.csm.common.hw.results.ServerMappingResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.svc.SVCDeviceParameters;
import com.ibm.csm.server.log.HWLog;
import com.ibm.svc.cli.api.AuthType;
import com.ibm.svc.cli.api.Authentication;
import com.ibm.svc.cli.api.CLI;
import com.ibm.svc.cli.api.CLIEnvironment;
import com.ibm.svc.cli.api.CliResult;
import com.ibm.svc.cli.api.ConnectionException;
import com.ibm.svc.cli.api.KeyAuthentication;
import com.ibm.svc.cli.api.PasswordAuthentication;
import com.ibm.svc.cli.api.config.Cluster;
import com.ibm.svc.cli.api.query.ClusterQuery;
import com.ibm.svc.cli.api.query.ProductIDQuery;
import com.ibm.svc.cli.api.query.ProductNameQuery;
import com.ibm.svc.cli.api.query.result.ClusterQueryResult;
import com.ibm.svc.cli.api.query.result.ProductIDQueryResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Makes the SSH connections of the SVC hardware clients: picks the authentication of a cluster
 * (the server's key for the key user, else the user and password) and tests a new cluster's
 * settings, reading its name, cluster and platform.
 */
public class SVCCLIConnectionHelper {

	/** The private key file of the server, used for clusters reached by key. */
	private static final String KEY_FILE_KEY = "com.ibm.csm.server.hw.svc.cli.SVCCLIConnectionHelper.keyFile";

	private final SVCDeviceParameters connectionInfo;

	private AuthType authType = AuthType.UNKNOWN;

	private String cliUserName;

	private String boxName;

	private SVCCluster svcCluster;

	private CLIEnvironment env = new CLIEnvironment();

	public SVCCLIConnectionHelper(SVCDeviceParameters connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	/**
	 * The authentication for the parameters: the server's key for a cluster reached by key, the
	 * user name and password otherwise.
	 */
	public static Authentication getAuthenticationType(SVCDeviceParameters info) {
		if (info.getAuthType() == AuthType.KEY) {
			try {
				return createKeyAuthentication(info.getCLIUserName() != null ? info.getCLIUserName() : SVCCLIHardwareClient.CLI_USERNAME);
			} catch (IOException e) {
				HWLog.log.exception(SVCCLIConnectionHelper.class.getName(), "getAuthenticationType", e);
			}
		}
		return new PasswordAuthentication(info.getUserName(), info.getPassword());
	}

	/** The login of the user with the server's key; fails when the key file cannot be read. */
	public static KeyAuthentication createKeyAuthentication(String userName) throws IOException {
		String root = System.getProperty("server.root", System.getProperty("user.dir", "."));
		String keyFile = CSMConfiguration.get(KEY_FILE_KEY, root + "/etc/svcKey.pem");
		return new KeyAuthentication(userName, keyFile, null);
	}

	/**
	 * A CLI for a server location, "[address]:[port]" read as the manager reads it: two parts
	 * around a colon give the address and the port, anything else is the address on port 22.
	 */
	public static CLI createCLI(String location, Authentication auth) {
		String[] parts = location.split(":");
		if (parts.length == 2) {
			try {
				return new CLI(parts[0], auth, Integer.parseInt(parts[1]));
			} catch (NumberFormatException e) {
				HWLog.log.exception(SVCCLIConnectionHelper.class.getName(), "createCLI", e);
			}
		}
		return new CLI(location, auth);
	}

	/** The address of a server location "[address]:[port]". */
	public static String getHost(String location) {
		String[] parts = location.split(":");
		return parts.length == 2 ? parts[0] : location;
	}

	/** Connects the client's CLI again with the new settings. */
	public static void reconnect(CLI cli, SVCDeviceParameters info) {
		cli.setAuthentication(getAuthenticationType(info));
		cli.disconnect();
		try {
			cli.connect();
		} catch (ConnectionException e) {
			HWLog.log.exception(SVCCLIConnectionHelper.class.getName(), "reconnect", e);
			cli.startConnectionMonitor();
		}
	}

	/**
	 * Connects with the user name and password, or else with the server's key, and reads the
	 * cluster.
	 *
	 * @return IWNH1612I when connected, else the error of the connection
	 */
	public ServerMappingResult test() throws UnknownHostException {
		String address = connectionInfo.getServerAddress();
		InetAddress.getByName(getHost(address));
		ConnectionException failure = null;
		CLI cli = createCLI(address, new PasswordAuthentication(connectionInfo.getUserName(), connectionInfo.getPassword()));
		try {
			cli.connect();
			authType = AuthType.PASSWORD;
			cliUserName = connectionInfo.getUserName();
		} catch (ConnectionException e) {
			failure = e;
			cli.disconnect();
			cli = null;
		}
		if (cli == null && failure.getReasonCode() == ConnectionException.AUTHENTICATION_FAILURE) {
			try {
				cli = createCLI(address, createKeyAuthentication(SVCCLIHardwareClient.CLI_USERNAME));
				cli.connect();
				authType = AuthType.KEY;
				cliUserName = SVCCLIHardwareClient.CLI_USERNAME;
			} catch (IOException e) {
				HWLog.log.exception(this, "test", e);
				cli = null;
			} catch (ConnectionException e) {
				cli.disconnect();
				cli = null;
			}
		}
		if (cli == null) {
			if (failure.getReasonCode() == ConnectionException.AUTHENTICATION_FAILURE) {
				return new ServerMappingResult("IWNH1355E", new String[] { address });
			}
			return new ServerMappingResult("IWNH1406E", new String[] { address });
		}
		try {
			ClusterQueryResult clusters = (ClusterQueryResult) cli.execute(new ClusterQuery());
			if (!clusters.isSuccess() || clusters.getLocalCluster() == null) {
				return new ServerMappingResult("IWNH1002E", new String[] { clusters.getMessage(), address });
			}
			Cluster local = clusters.getLocalCluster();
			CliResult query = cli.execute(new ProductNameQuery());
			ProductIDQueryResult product = query instanceof ProductIDQueryResult ? (ProductIDQueryResult) query : new ProductIDQueryResult();
			if (!product.isSuccess() || product.getPlatform() == CLIEnvironment.Platform.Unknown) {
				query = cli.execute(new ProductIDQuery());
				product = query instanceof ProductIDQueryResult ? (ProductIDQueryResult) query : new ProductIDQueryResult();
			}
			boxName = local.getName();
			svcCluster = new SVCCluster(product.getProductID(), local.getName(), local.getId(), local.getAlias());
			env = cli.getEnv();
			return new ServerMappingResult("IWNH1612I", new String[] { address });
		} catch (ConnectionException e) {
			HWLog.log.exception(this, "test", e);
			return new ServerMappingResult("IWNH1406E", new String[] { address });
		} finally {
			cli.disconnect();
		}
	}

	public AuthType getAuthType() {
		return authType;
	}

	public String getCLIUserName() {
		return cliUserName;
	}

	/** @return the name of the cluster, after a successful test */
	public String getBoxName() {
		return boxName;
	}

	public SVCCluster getSVCCluster() {
		return svcCluster;
	}

	public CLIEnvironment getEnv() {
		return env;
	}
}
