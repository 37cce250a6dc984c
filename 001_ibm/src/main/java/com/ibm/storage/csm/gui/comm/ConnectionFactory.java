package com.ibm.storage.csm.gui.comm;

import com.ibm.csm.client.InternalClient;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.replication.ConfigurationError;
import com.ibm.storage.csm.gui.exception.PropertyException;
import com.ibm.storage.csm.gui.log.Logger;
import com.ibm.storage.csm.gui.log.LoggerFactory;
import com.ibm.storage.csm.gui.util.ConfigurationManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Singleton; every static method works on the one instance built when the class loads.
 */
public final class ConnectionFactory {
	private static final Logger logs = LoggerFactory.getLogger("ServletLogger",
			ConnectionFactory.class);
	private static final String DEFAULT_PROPERTIES_DIR = "properties";
	private static final String DEFAULT_PROPERTIES_FILE = "csmConnections";
	private static final String RM_SERVER_PROPERTIES_FILE = "rmserver";
	private static final String FILE_SEPARATOR = System.getProperty(
			"file.separator");

	private static final String CSM_SERVER = "csm.server";
	private static final String ADDRESS_KEY = CSM_SERVER + ".address";
	/**
	 * Unlike the other keys this one has no csm.server prefix and is read from the rmserver
	 * preferences.
	 */
	private static final String PORT_KEY = "communications.port";
	private static final String AUTH_TYPE_KEY = CSM_SERVER + ".authtype";
	private static final String KEYSTORE_KEY = CSM_SERVER + ".keystore";
	private static final String CERTIFICATE_KEY = CSM_SERVER + ".certificate";
	private static final String STANDBY_SERVER_PORT = CSM_SERVER + ".standbyPort";
	
	private static final String AUTH_TYPE_CERTIFICATE = "certificate";
	private static final String DEFAULT_ADDRESS = "localhost";
	private static final int DEFAULT_PORT = 9560;
	private static final String DEFAULT_KEYSTORE = "etc" + FILE_SEPARATOR
			+ "csmTrust.jks";
	private static final String DEFAULT_CERTIFICATE = "csmserverdefault";
	private static final String DEFAULT_AUTH_TYPE = AUTH_TYPE_CERTIFICATE;
	private static final String DEFAULT_STANDBY_SERVER_PORT = "none";

	private volatile CSMConnectionAgent defaultConnection = null;
    /**
     * An agent may be stored twice, under the full username and under the name without its domain.
     * Hashtable rejects null keys.
     */
    private Hashtable<String, CSMConnectionAgent> agentMappings = new Hashtable<String, CSMConnectionAgent>();
	private String connectionFile = DEFAULT_PROPERTIES_FILE;
	private ConfigurationManager connectionPreferences = null;
	private ConfigurationManager rmserverPreferences = null;

	/**
	 * Singleton implementation.
	 */
	private static final ConnectionFactory instance = new ConnectionFactory();

	/**
	 * Singleton implementation.
	 */
	private ConnectionFactory() {
		// Defaults are set before the files are loaded, so the file values are read on top of
		// them.
		try {
			connectionPreferences = new ConfigurationManager();
			rmserverPreferences = new ConfigurationManager();
			defineDefaultPreferences();
			connectionPreferences.load(connectionFile);
			rmserverPreferences.load(RM_SERVER_PROPERTIES_FILE);
			Enumeration<?> keys = connectionPreferences.getPropertyKeys();
			StringBuffer props = new StringBuffer();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = connectionPreferences.getPropertyValue(key);
				props.append(key + ": " + value + "\n");
			}
			logs.debug("defineDefaultPreferences",
					"ConnectionFactory defineDefaultPreferences:" + "\n"
							+ props.toString());
			keys = rmserverPreferences.getPropertyKeys();
			props = new StringBuffer();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = rmserverPreferences.getPropertyValue(key);
				props.append(key + ": " + value + "\n");
			}
			logs.debug("defineDefaultPreferences",
					"ConnectionFactory rmserver Preferences:" + "\n"
							+ props.toString());
		} catch (PropertyException pe) {
			// Only logged; the factory is still built, and the getters then fall back to the
			// defaults passed to getPropertyValue.
			logs.error("<init>()", pe.getMessage(), pe);
		}
	}

	/**
	 * Define the default preferences for the GUI to connect to.
	 */
	private void defineDefaultPreferences() {
		logs.entry("defineDefaultPreferences");
		Enumeration<?> keys = connectionPreferences.getPropertyKeys();
		StringBuffer props = new StringBuffer();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = connectionPreferences.getPropertyValue(key);
			props.append(key + ":" + value + "\t");
		}
		logs.debug("defineDefaultPreferences", "Entry preferences:\t"
				+ props.toString());
		// These four are always overwritten. The port and standby port below are set only when
		// missing.
		connectionPreferences.setPropertyValue(ADDRESS_KEY, DEFAULT_ADDRESS);
		connectionPreferences.setPropertyValue(AUTH_TYPE_KEY, DEFAULT_AUTH_TYPE);
		connectionPreferences.setPropertyValue(KEYSTORE_KEY, DEFAULT_KEYSTORE);
		connectionPreferences.setPropertyValue(CERTIFICATE_KEY,
				DEFAULT_CERTIFICATE);

		//reset port to default port if not already set
		if(rmserverPreferences.getPropertyValue(PORT_KEY) == null) {
			logs.debug("defineDefaultPreferences", "PORT_KEY VALUE == null");
			rmserverPreferences.setPropertyValue(PORT_KEY, "" + DEFAULT_PORT);
		}
		logs.debug("defineDefaultPreferences", "PORT_KEY == "
				+ rmserverPreferences.getPropertyValue(PORT_KEY));

		//reset standby server port value to default; 'no' standby server
		if (connectionPreferences.getPropertyValue(STANDBY_SERVER_PORT) == null) {
			logs.debug("defineDefaultPreferences",
					"STANDBY_SERVER_PORT == null");
			connectionPreferences.setPropertyValue(
					STANDBY_SERVER_PORT, DEFAULT_STANDBY_SERVER_PORT);
		}
		logs.debug(
				"defineDefaultPreferences",
				"STANDBY_SERVER_PORT == "
						+ connectionPreferences
								.getPropertyValue(STANDBY_SERVER_PORT));

		keys = connectionPreferences.getPropertyKeys();
		props = new StringBuffer();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String value = connectionPreferences.getPropertyValue(key);
			props.append(key + ":" + value + "\t");
		}
		logs.debug("defineDefaultPreferences", "Exit preferences:\t"
				+ props.toString());
		logs.exit("defineDefaultPreferences");
	}

	/**
	 * @return the configured server address.
	 */
	public static InetSocketAddress getServerAddress() {
		// Building an InetSocketAddress from a host name also resolves it, so each call may do a
		// name lookup.
		String hostname = instance.connectionPreferences.getPropertyValue(ADDRESS_KEY, DEFAULT_ADDRESS);
		int port = instance.rmserverPreferences.getPortValue(PORT_KEY,
				DEFAULT_PORT);
		InetSocketAddress addr;
		// The constructor rejects ports outside 0 to 65535; a configured port of 70000, for
		// example, ends up as 9560.
		try {
			addr = new InetSocketAddress(hostname, port);
		} catch (IllegalArgumentException iae) {
			// Probably a bad port value; fall back to the default port.
			logs.error("getServerAddress", "Error creating InetSocketAddress", iae);
			addr = new InetSocketAddress(hostname, DEFAULT_PORT);
		}
		return addr;
	}

	/**
	 * Convenience method to get the set port of the GUI.
	 * 
	 * @return the configured port.
	 */
	public static int getPort() {
		return getServerAddress().getPort();
	}

	/**
	 * Get the default connection.
	 * 
	 * @return the default connection agent.
	 */
	public static ConnectionAgent getDefaultConnection() {
		// Serializes creation so at most one default agent is built; the lock is the class's
		// string constant.
		synchronized (DEFAULT_PROPERTIES_DIR) {
			if (instance.defaultConnection != null)
				return instance.defaultConnection;
			InetSocketAddress serverAddress = getServerAddress();
			logs.debug("getDefaultConnection", "Setting up connection to "
					+ serverAddress);
			
            AuthenticationParcel authParcel = getCertificateAuthenticationParcel();
            // Nothing is stored when this throws, so a later call tries again.
            if (authParcel == null) {
                throw new ConfigurationError("Unable to create a certificate authentication parcel.");
            }
			instance.defaultConnection = new CSMConnectionAgent(
					serverAddress, authParcel);
			
			// A failed connect is only logged; the agent is still stored, started and returned.
			try {
				instance.defaultConnection.performConnect();
			} catch (Exception ce) {
				logs.error("getDefaultConnection", ce.getMessage(), ce);
			} finally {
			    try { 
			        instance.defaultConnection.start(); 
			    } catch (IllegalThreadStateException itse) {
                    // Failing to start probably means this thread has already been started,
                    // so go ahead & try to start the ConnectionAgent in its own thread
                    logs.error("getDefaultConnection", "IllegalThreadStateException starting defaultConnection monitoring thread - trying backup option");
                    new Thread(instance.defaultConnection).start();
                }
			}
			return instance.defaultConnection;
		}
	}
	
	/**
	 * Returns null when the keystore can't be read or holds no certificate under the alias. The
	 * caller treats null as a configuration error.
	 */
	private static AuthenticationParcel getCertificateAuthenticationParcel() {
	    final String METHOD = "getCertificateAuthenticationParcel";
	    logs.entry(METHOD, "Looking up certificate information.");
	    FileInputStream fin = null;
	    try
	    {
	    	KeyStore keyStore = KeyStore.getInstance("JKS");
	    	String keyStoreFile = instance.connectionPreferences.getPropertyValue(KEYSTORE_KEY, DEFAULT_KEYSTORE);
	    	fin = new FileInputStream(keyStoreFile);
	    	// Only a certificate is read, so the store is opened without a password.
	    	keyStore.load(fin, null);
	    	String certAlias = instance.connectionPreferences.getPropertyValue(CERTIFICATE_KEY, DEFAULT_CERTIFICATE);
	    	Certificate certificate = keyStore.getCertificate(certAlias);
	    	
	    	if (null == certificate) {
	    	    logs.error(METHOD, "Unable to find certificate: " + certAlias);
	    	    return null;
	    	}
	    	return new AuthenticationParcel(certificate);
	    } catch (Exception ex) {
	        logs.error(METHOD, "An error occurred attempting to load the certificate.", ex);
	    } finally {
	        // Runs on every path, including the early return when the certificate is missing.
	        if (fin != null) {
	            try {
                    fin.close();
                } catch (IOException e) {
                    logs.error(METHOD, "IOException closing the FileInputStream", e);
                }
	        }
	    }
	    return null;
	}

	/**
	 * Create a client connection to a CSMServer.
	 * 
	 * @param username
	 *            The username to associate with the csm server connection.
	 * @param password
	 * @param token
	 *            The token to authenticate the connection with.
	 * @return the client of the connection.
	 * @throws CSMException
	 */
	public static final InternalClient createConnection(String username, String password, String token)
            throws CSMException {
	    // The username becomes the key for the agent mapping.
	    AuthenticationParcel authParcel = new AuthenticationParcel(token);
        logs.info("createConnection(username,password,token)", "Creating a connection for user " + username + " with a token");
        return createConnection(authParcel, username);

	}
	
	public static final InternalClient createConnection(String username, String password)
            throws CSMException {
	    AuthenticationParcel authParcel = new AuthenticationParcel(username, password);
        logs.info("createConnection(username,password)", "Creating a connection for user " + username);
        return createConnection(authParcel, username);

	}

	/**
	 * With no authResult the Subject comes only from the caller's access context.
	 */
	public static final InternalClient createConnection(
	        AuthenticationParcel authParcel, String username) throws CSMException {
	    return createConnection(authParcel, username, null);
	}
	
	/**
	 * Create a client connection to the CSMServer.
	 * 
	 * @param authParcel
	 *            The parcel to authenticate the connection with.
	 * @param username
	 *            The username to associate with the csm connection agent.
	 * @param authResult
	 *            A previous authentication result used to build the subject, or null.
	 * @return the client of the connection.
	 * @throws CSMException
	 */
	public static final InternalClient createConnection(
            AuthenticationParcel authParcel, String username, AuthenticationResult authResult)
            throws CSMException {
		try {
		    CSMConnectionAgent agent = instance.agentMappings.get(username);
            logs.info("createConnection(authParcel,username)", "Creating a connection for user " + username);
		    if (agent != null) {
		        // A connected agent is reused, and started again if its thread is not running.
		        if (agent.isConnected()) {
		            if (agent.isAlive() == false) {
		                try {
		                    agent.start();
		                } catch (IllegalThreadStateException itse) {
		                    // The agent's own thread has already run, so start the agent in a new thread.
		                    logs.error("createConnection", "IllegalThreadStateException starting agent monitoring thread - trying backup option");
		                    new Thread(agent).start();
		                }
		            }
		            return agent.getCSMClient();
		        } else {
		            logs.info("createConnection", "Connection for user " + username + " appears to be dead.  Disconnect and create a new one");
		            // The dead agent stays mapped until the put below replaces it.
		            agent.disconnect();
		            
		        }
		    }
			agent = new CSMConnectionAgent(getServerAddress(),
					authParcel);		    
			// The boolean result is not checked; the agent is mapped and started even if the
			// connection did not come up.
			agent.performConnect(authResult);
			agent.start();
			logs.info("createConnection", "Connection created successfully for user " + username);
			instance.agentMappings.put(username, agent);
			//Also add a mapping made up of the username but with the domain portion chopped.
			//This will allow to key users on just the short username if desired.
			if (username.contains("\\") || username.contains("/")) {
			    String shortName = AuthenticationUtils.removeDomain(username);
			    instance.agentMappings.put(shortName, agent);
			}
			return agent.getCSMClient();
		} catch (CSMException csme) {
			// CSMException passes through unchanged; runtime exceptions are logged before being
			// rethrown.
			throw csme;
		} catch (RuntimeException re) {
			logs.error("createConnection", re.getMessage(), re);
			throw re;
		}
	}
	
	
	/**
     * <p>This method returns the CSMClient associated with the 
	 * username provided. NULL can also be used in place of a username to obtain a 
	 * reference to the default connection.</p>
	 * 
	 * <p><b>This is used for internal communications only.</b></p>
	 * 
	 * @param username The username associated with the client.
	 * @return The client, or null if there is no agent for the username.
	 */
	public static final InternalClient getClient(String username) {
	    CSMConnectionAgent agent = null;
        // A null username yields the default connection, which is built on first use.
        if (username == null) {
            agent = (CSMConnectionAgent) getDefaultConnection();
        } else {
            agent = instance.agentMappings.get(username);
        }
	    if (agent != null) {
	        return agent.getCSMClient();
	    }
	    return null;
	}
	
    public static final ConnectionAgent getAgent(String username) {
        // No default fallback here; a null username throws NullPointerException from the
        // Hashtable.
        return instance.agentMappings.get(username);
    }
	
	public static String getStandbyServerPort() {
		// The default placed before loading is "none", meaning no standby server.
		return instance.connectionPreferences.getPropertyValue(STANDBY_SERVER_PORT);
	}

}
