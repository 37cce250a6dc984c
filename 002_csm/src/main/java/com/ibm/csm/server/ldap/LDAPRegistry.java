/*
 * Manages an application server's LDAP user-registry settings, which live in three files under the
 * auth server directory: a registry XML file, a keystore-reference XML file for SSL, and a JKS
 * truststore. A single lazily built instance, created by init under a shared lock, fixes the file
 * paths, migrates older file layouts and password encodings, and registers outbound firewall
 * entries for the configured ports. Static entry points read the registry back into a
 * configuration object, write a new one, clear it, or test one by writing it, querying users and
 * then restoring byte backups of the files. Every write goes through writeConfiguration. It
 * renders the configuration as a DOM document, builds the truststore from any supplied
 * certificates, writes the files, and reconciles firewall entries between the old and new host
 * ports.
 */
package com.ibm.csm.server.ldap;

import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.ldap.RawLDAPConfiguration;
import com.ibm.csm.common.net.FirewallDirection;
import com.ibm.csm.common.net.FirewallEntry;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.net.FirewallMgr;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.tools.FileTools;
import com.ibm.csm.wlp.tools.WLPDocument;
import com.ibm.csm.wlp.util.PropertiesUtility;
import com.ibm.websphere.crypto.InvalidPasswordEncodingException;
import com.ibm.websphere.crypto.PasswordUtil;
import com.ibm.ws.crypto.util.UnsupportedCryptoAlgorithmException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class LDAPRegistry {

	/**
	 * Bootstrap property holding the AES key. encodePassword uses aes when the property is present
	 * and falls back to xor when it is absent.
	 */
	private static final String WLP_AES_PASSWORD_PROPERTY = "wlp.password.encryption.key";

	private static final String ENCODING_ALGORITHM_XOR = "xor";
	private static final String ENCODING_ALGORITHM_AES = "aes";

	private static final String KEYSTORE_TAG_NAME = "keyStore";
	private static final String SSL_TAG_NAME = "ssl";

	/**
	 * Written as the updateTrigger attribute of the truststore keyStore element that
	 * buildSslDocument creates.
	 */
	private static final String UPDATE_TRIGGER = "polled";
	private static final String UPDATE_TRIGGER_ATTRIBUTE = "updateTrigger";

	private static final String KEYSTORE_REF_DESCRIPTION = "IBM Copy Services Manager LDAP Keystore Reference";

	private static final String LDAP_REGISTRY_DESCRIPTION = "IBM Copy Services Manager LDAP Registry";

	private static final String DESCRIPTION_ATTRIBUTE = "description";

	private static final String LIBERY_SERVER_TAG = "server";

	/**
	 * Pause in milliseconds passed to Thread.sleep. testConfiguration waits this long after
	 * writing the test files and again after restoring them, so that the server can pick up each
	 * change.
	 */
	private static final int LDAP_SLEEP_DURATION = 3000;
	/**
	 * Upper bound on names returned by the test user query. A test only needs at least one match
	 * to be reported as valid.
	 */
	private static final int LDAP_TEST_QUERY_LIMIT = 10;

	private static final String LDAP_REGISTRY_FAILOVER_SERVERS = "failoverServers";

	private static final String PASSWORD_ATTRIBUTE = "password";

	private static final String KEYSTORE_TYPE_ATTRIBUTE = "type";

	private static final String KEYSTORE_LOCATION_ATTRIBUTE = "location";

	private static final String LDAP_REGISTRY_TRUST = "ldapRegistryTrust";

	private static final String LDAP_REGISTRY_TRUST_STORE_REF_ATTRIBUTE = "trustStoreRef";

	/**
	 * Fallback for the keystore_id bootstrap property, which supplies the keyStoreRef attribute of
	 * the SSL element.
	 */
	private static final String SERVER_KEYSTORE_DEFAULT = "defaultKeyStore";
	private static final String SERVER_KEYSTORE_KEY = "keystore_id";
	private static final String LDAP_REGISTRY_KEY_STORE_REF_ATTRIBUTE = "keyStoreRef";

	private static final String LDAP_REGISTRY_SSL_ID = "ldapsslref";
	private static final String LDAP_REGISTRY_SSL_REF_ATTRIBUTE = "sslRef";
	private static final String LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE = "sslEnabled";

	/**
	 * Name of the truststore file. It is also used as the location attribute of the keyStore
	 * element and as the last part of truststorePath.
	 */
	public static final String LDAP_REGISTRY_TRUST_JKS = "ldapRegistryTrust.jks";

	/**
	 * Long type names are what toXML writes and what migrateShortNames converts to.
	 * LDAP_TYPE_LDAP_SHORT and LDAP_TYPE_LDAP_CUSTOM_LONG hold the same text.
	 */
	private static final String LDAP_TYPE_LDAP_LONG = "IBM Tivoli Directory Server";
	private static final String LDAP_TYPE_LDAP_SHORT = "Custom";
	private static final String LDAP_TYPE_LDAP_CUSTOM_LONG = "Custom";

	private static final String LDAP_TYPE_ACTIVE_DIRECTORY_LONG = "Microsoft Active Directory";
	private static final String LDAP_TYPE_ACTIVE_DIRECTORY_SHORT = "actived";

	private static final String LDAP_REGISTRY_TAG_NAME = "ldapRegistry";
	private static final String LDAP_REGISTRY_ID_ATTRIBUTE = "id";
	private static final String LDAP_REGISTRY_REALM_ATTRIBUTE = "realm";
	private static final String LDAP_REGISTRY_HOST_ATTRIBUTE = "host";
	private static final String LDAP_REGISTRY_PORT_ATTRIBUTE = "port";
	private static final String LDAP_REGISTRY_IGNORE_CASE_ATTRIBUTE = "ignoreCase";
	private static final String LDAP_REGISTRY_BASEDN_ATTRIBUTE = "baseDN";
	private static final String LDAP_REGISTRY_BINDDN_ATTRIBUTE = "bindDN";
	private static final String LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE = "bindPassword";
	private static final String LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE = "ldapType";

	private static final String CSM_AUTH_NAME = "csmAuth";
	private static final String REGISTRIES = "registries";

	private static final String LDAP_REGISTRY_XML = "ldapregistry.xml";

	private static final String KEYSTORE_REF_XML = "ldapkeystoreref.xml";

	private static final String LDAP_REGISTRY_TEST_XML = "test_ldapregistry.xml";

	private static final String BOOTSTRAP_PROPERTIES = "bootstrap.properties";

	private static final String COMPONENT = "LDAPREGISTRY";

	/**
	 * Tag names allowed as direct element children of the server element in raw XML. toXML rejects
	 * a raw document if it has any other child tag.
	 */
	private static List<String> WHITELIST = new ArrayList<String>();

	/**
	 * Guards singleton creation and every sequence of reading and rewriting the registry files.
	 * Java monitors are reentrant, so the nested synchronized blocks in writeConfiguration, and
	 * its call from inside testConfiguration's block, do not deadlock.
	 */
	private static Object LOCK = new Object();

	/**
	 * User directory from the wlp.user.dir system property. When the property is absent it falls
	 * back to a path two levels up from the working directory.
	 */
	private static String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator
			+ ".." );

	/**
	 * Auth server directory. The first value set wins, whether it comes from setAuthDir or from
	 * the constructor's default.
	 */
	private static String CSM_AUTH_DIR = null;

	/**
	 * Bootstrap properties file in the auth directory. It is read for the AES key and for the
	 * keystore id.
	 */
	private static File CSM_AUTH_BOOTSTRAP_FILE = null;

	/**
	 * Full truststore file path. It is computed once in the constructor from truststoreDir.
	 */
	private static String truststorePath = null;

	/**
	 * Singleton set by init. Every static entry point calls init first, so this is never null when
	 * they use it.
	 */
	protected static LDAPRegistry theRegistry = null;

	private static String registryPath = null;

	private static String keystorerefPath = null;

	private static String registryTestCopyPath = null;

	private static String truststoreDir = null;

	/**
	 * Keystore id last read by buildSslDocument. It keeps its earlier value if a later read fails.
	 */
	private static String keyStoreRef = null;

	static {
		WHITELIST.add(LDAP_REGISTRY_TAG_NAME);
		WHITELIST.add("activedLdapFilterProperties");
		WHITELIST.add("customLdapFilterProperties");
		WHITELIST.add("domino50LdapFilterProperties");
		WHITELIST.add("edirectoryLdapFilterProperties");
		WHITELIST.add("idsLdapFilterProperties");
		WHITELIST.add("iplanetLdapFilterProperties");
		WHITELIST.add("netscapeLdapFilterProperties");
		WHITELIST.add("securewayLdapFilterProperties");
	}

	/**
	 * Charset used to read the bootstrap properties file. The constructor replaces it with the
	 * z/OS charset when running on z/OS.
	 */
	private Charset charset = PropertiesUtility.DEFAULT_CHARSET;

	/** Sets the registry file paths below the given directory, unless they are already set. */
	protected static void setRegistryDir(String path) {
		// All three paths are set together, keyed on registryPath alone, so only the first call
		// has any effect. Callers must set this before init, because the constructor otherwise
		// fills in the default registries directory.
		if (registryPath == null) {
			registryPath = path + File.separator + LDAP_REGISTRY_XML;
			registryTestCopyPath = path + File.separator + LDAP_REGISTRY_TEST_XML;

			keystorerefPath = path + File.separator + KEYSTORE_REF_XML;
		}
	}

	/** Sets the truststore directory, unless it is already set. */
	public static void setTruststoreDir(String path) {
		// truststorePath is derived from this value inside the constructor. A call made after init
		// therefore changes the field but not the truststore file that is actually used.
		if (truststoreDir == null) {
			truststoreDir = path;
		}
	}

	// Only updated if it hasn't been set yet
	protected static void setAuthDir(String path) {
		if (CSM_AUTH_DIR == null) {
			CSM_AUTH_DIR = path;
		}
	}

	/** Gets the LDAP configuration from the <code>ldapregistry.xml</code>. */
	public static LDAPConfigurationResult getConfiguration() {
		LDAPRegistry.init();

		LDAPConfigurationResult result = null;
		try {
			// buildFromDocument returns null when the registry file is missing or has no
			// ldapRegistry element, and that selects the second message key. Any parse or read
			// exception is mapped to IWNR4958E instead.
			RawLDAPConfiguration config = theRegistry.buildFromDocument();
			String message = "IWNR4961I";
			if (config == null) {
				message = "IWNR4962W";
			}
			result = new LDAPConfigurationResult(message, config);

		} catch (Exception e) {
			result = new LDAPConfigurationResult("IWNR4958E"); // unable to read current configuration
		}
		return result;
	}

	/**
	 * Builds a raw configuration from the XML string and tests it. The key bytes serve both as the
	 * SSL trigger and as the certificate to trust.
	 */
	public static RMCmdResult testConfiguration(String xml, byte[] key, boolean isSSL) {
		RawLDAPConfiguration config = makeRawLdapConfigFromString(xml, key, isSSL);
		RMCmdResult result = testConfiguration(config, key);
		return result;
	}

	/**
	 * Temporarily installs the given configuration, checks whether LDAP users can be listed, and
	 * then puts the previous registry, keystore-reference and truststore bytes back. The tested
	 * registry is kept aside in the test copy file. Firewall entries are re-synchronised with the
	 * restored configuration, and firewall failures are appended to whatever test result was
	 * reached.
	 */
	public static RMCmdResult testConfiguration(LDAPConfiguration config, byte[] key) {
		LDAPRegistry.init();
		String method = "testConfiguration";

		RMCmdResult result = null;

		RawLDAPConfiguration current = null;

		// Raw file contents captured before the test. They are written back unchanged afterwards,
		// so the restore does not depend on re-rendering the old configuration.
		byte[] registryBackup = null;
		byte[] keystorerefBackup = null;
		byte[] testRegistryBytes = null;
		byte[] truststoreBackup = null;

		File registryFile = new File(registryPath);
		File keystorerefFile = new File(keystorerefPath);
		File registryTestFile = new File(registryTestCopyPath);

		File truststoreFile = new File(truststorePath);

		// The lock is held for the whole write, query and restore sequence, so no other
		// configuration write can land between the test files and the restore.
		synchronized (LOCK) {
			Log.trace(theRegistry, method, "Making a backup of the existing LDAP configuration.");

			Path path = registryFile.toPath();
			try {
				registryBackup = theRegistry.readAllBytesWrap(path);
				keystorerefBackup = theRegistry.readAllBytesWrap(keystorerefFile.toPath());

				// The parsed current configuration is kept so that firewall ports opened by the
				// test can be compared against it later.
				current = theRegistry.buildFromDocument();
			} catch (Exception e) {
				Log.trace(theRegistry, method, "Encountered an error trying to back up existing LDAP registry.");
				Log.exception(theRegistry, method, e);
				return new RMCmdResult("IWNR4954E"); // an
				// error
				// occurred
				// trying
				// to
				// backup
				// the
				// current
				// configuration
			}

			// Without registry bytes there would be nothing to restore, so the test is refused
			// before anything is written.
			if (registryBackup == null) {
				Log.trace(theRegistry, method, "No LDAP registry backup was made.");
				return new RMCmdResult("IWNR4954E"); // an error
				// occurred
				// trying to
				// backup
				// the
				// current
				// configuration
			}

			// The truststore is optional. When it is absent the backup stays null, and the restore
			// step deletes any truststore that the test created.
			if (truststoreFile.exists()) {
				Log.trace(theRegistry, method, "Making a backup of the existing LDAP truststore.");
				try {
					truststoreBackup = theRegistry.readAllBytesWrap(truststoreFile.toPath());
				} catch (IOException e) {
					Log.trace(theRegistry, method, "Encountered an error trying to back up existing ldap truststore.");
					Log.exception(theRegistry, method, e);
					return new RMCmdResult("IWNR4954E"); // an
														// error
														// occurred
														// trying
														// to
														// backup
														// the
														// current
														// configuration
				}

			}

			Log.trace(theRegistry, method, "Writing LDAP configuration to test.");
			// Overwrite is forced to true so that the existing configuration does not block the
			// test write. The cert argument receives the key bytes.
			RMCmdResult setResult = theRegistry.writeConfiguration(config, key, true);

			if (!setResult.isError()) {
				Log.debug(theRegistry, method, "Sleeping to ensure new configuration is loaded.");
				try {
					Thread.sleep(LDAP_SLEEP_DURATION);
				} catch (InterruptedException e) {
					Log.exception(theRegistry, method, e);
				}

				int found = 0;
				Log.trace(theRegistry, method, "Testing LDAP configuration.");

				// Reads the server setting with a default of true. When it is false, no user query
				// is attempted and the result is the disabled warning.
				boolean ldapEnabled = CSMConfiguration.get("csm.server.ldap.enabled", true);

				if (ldapEnabled) {

					try {

						// Lists names matching "*", capped at LDAP_TEST_QUERY_LIMIT. If the call
						// fails or throws, found stays 0.
						UserListResult list = UserMgr.getUserMgr().getLDAPUserNames("*", LDAP_TEST_QUERY_LIMIT);
						if (list.isSuccessful()) {
							List<String> names = list.getNames();
							found = names.size();
						}
					} catch (Exception e) {
						Log.exception(theRegistry, method, e);
					}

					Log.trace(theRegistry, method, "Found " + found + " users");

					result = new RMCmdResult("IWNR4951I"); // found a
					// user, the
					// ldap
					// configration
					// is valid

					if (found <= 0) {
						result.setMsgKey("IWNR4952W");
					}

					// Sub-results from the write, such as failed firewall entries, are appended.
					// The message key is switched only while the result still counts as
					// successful, so an earlier warning key is not overwritten.
					CmdResult[] results = setResult.getResults();
					for (int i = 0; (results != null) && (i < results.length); i++) {
						if (!results[i].isSuccessful()) {
							result.appendMsg(results[i]);

							if (result.isSuccessful()) {
								result.setMsgKey("IWNR4966W");
							}
						}
					}
				} else {
					// user must provide
					// csm.server.ldap.enabled=true in
					// server.properties to be able to test connection
					result = new RMCmdResult("IWNR4964W"); // if
															// LDAP
															// was
															// disabled
															// i.e.
															// must
															// set
															// csm.server.ldap.enabled=true
															// in
															// server.properties
					// in order to test connection with ldap
					// parameters
				}
			} else {
				Log.error(theRegistry, method, "Failed to set the LDAP configuration to test.");
				result = new RMCmdResult("IWNR4953E"); // an
				// error
				// occurred
				// trying
				// to
				// set
				// the
				// test
				// configuration
			}

			Log.debug(theRegistry, method, "Backing up the test configuration.");
			try {
				// Copies the registry file as it stands after the test write into the test copy
				// file before the restore overwrites it. Failures here are only logged.
				testRegistryBytes = theRegistry.readAllBytesWrap(path);

				Files.write(registryTestFile.toPath(), testRegistryBytes);

				try {
					FileTools.secureFileAccess(registryTestFile);
				} catch (IOException i) {
					Log.trace(theRegistry, method,
							"Encountered an error setting permissions on ldap registry test file, resuming");
					Log.exception(theRegistry, method, i);
				}
			} catch (IOException e) {
				Log.debug(theRegistry, method, "Encountered an error trying to save the test LDAP registry.");
				Log.exception(theRegistry, method, e);
			}

			Log.debug(theRegistry, method, "Restoring LDAP configuration from backup.");
			try {
				// The registry bytes are written back first, then the keystore-reference bytes and
				// the truststore, so every file returns to its pre-test state.
				Files.write(path, registryBackup);

				try {
					FileTools.secureFileAccess(path);
				} catch (IOException i) {
					Log.debug(theRegistry, method,
							"Encountered an error setting permissions on ldap registry file, resuming");
					Log.exception(theRegistry, method, i);
				}
				Files.write(keystorerefFile.toPath(), keystorerefBackup);

				// Either restores the old truststore bytes or removes a truststore that only the
				// test created.
				if (truststoreBackup != null) {
					Files.write(truststoreFile.toPath(), truststoreBackup);
				} else if (truststoreFile.exists()) {
					truststoreFile.delete();
				}

				Log.debug(theRegistry, method, "Sleeping to ensure restored configuration is loaded.");
				try {
					// Gives the server time to reload the restored files before the firewall is
					// adjusted.
					Thread.sleep(LDAP_SLEEP_DURATION);
				} catch (InterruptedException e) {
					Log.exception(theRegistry, method, e);
				}

				// Re-adds entries for the restored configuration's ports, then drops ports used
				// only by the tested configuration. For example, if the current host uses 389 and
				// the test used 636, 389 is re-added and 636 is removed.
				List<CmdResult> results = theRegistry.createFirewallEntries();
				for (CmdResult c : results) {
					if (!c.isSuccessful()) {
						result.appendMsg(c);
					}
				}

				results = theRegistry.resolveFirewallChanges(config, current);// handles removing firewall entries
				// for
				// removed ports
				for (CmdResult c : results) {
					if (!c.isSuccessful()) {
						result.appendMsg(c);
					}
				}
			} catch (IOException e) {
				Log.debug(theRegistry, method, "Error encountered trying to restore the LDAP configuration.");
				Log.exception(theRegistry, method, e);
				// A restore failure replaces the test outcome entirely, because the live
				// configuration may now be left in its test state.
				result = new RMCmdResult("IWNR4955E"); // an error
				// occurred
				// trying to
				// restore
				// the
				// current
				// configuration.
			}

		}
		return result;
	}

	/**
	 * With overwrite false, the write is refused if a configuration already exists. The result is
	 * always logged before it is returned.
	 */
	public static RMCmdResult setConfiguration(LDAPConfiguration config, byte[] cert, boolean overwrite) {
		LDAPRegistry.init();

		String method = "setConfiguration";
		RMCmdResult result = theRegistry.writeConfiguration(config, cert, overwrite);

		Log.message(theRegistry, method, result);
		return result;
	}

	/**
	 * The XML string is wrapped as a raw configuration, so toXML validates it against the
	 * whitelist rather than building it field by field.
	 */
	public static RMCmdResult setConfiguration(String xml, byte[] cert, boolean overwrite, boolean isSSL) {
		LDAPRegistry.init();

		String method = "setConfiguration(String)";
		RawLDAPConfiguration config = makeRawLdapConfigFromString(xml, cert, isSSL);
		RMCmdResult result = theRegistry.writeConfiguration(config, cert, overwrite);

		Log.message(theRegistry, method, result);
		return result;
	}

	private static RawLDAPConfiguration makeRawLdapConfigFromString(String xml, byte[] cert, boolean isSSL) {
		String METHOD = "makeRawLdapConfigFromString";

		Log.debug(LDAPRegistry.class, "makeRawLdapConfigFromString", "isSSL: " + isSSL);
		RawLDAPConfiguration config = new RawLDAPConfiguration(xml);
		// SSL is enabled either explicitly or implicitly by supplying certificate bytes. A raw
		// configuration is always marked custom.
		if (isSSL || cert != null)
			config.setSsl(true);
		config.setCustom(true);
		return config;
	}

	/**
	 * Replaces the registry with an empty server document, rewrites the SSL reference document
	 * from a default configuration, and removes firewall entries for the ports that were
	 * previously configured.
	 */
	public static CmdResult removeConfiguration() {
		LDAPRegistry.init();

		String method = "removeConfiguration";

		Document empty = null;

		CmdResult result = null;

		synchronized (LOCK) {
			try {
				RawLDAPConfiguration current = theRegistry.buildFromDocument();

				// The empty document holds only the server element with its description, so no
				// ldapRegistry element remains for buildFromDocument to find.
				empty = theRegistry.createEmptyServerDocument(LDAP_REGISTRY_DESCRIPTION);

				theRegistry.writeDocumentToRegistry(empty);

				theRegistry.writeSslDocument(new LDAPConfiguration());

				// After the success key is set, resolveFirewallChanges is called with a null
				// target. Every previous port then has no match and is removed, and the removal
				// results are not merged into the returned result.
				result = new RMCmdResult("IWNR4963I"); // successfully
														// cleared the LDAP
														// configuration

				theRegistry.resolveFirewallChanges(current, null); // handles removing firewall entries for removed ports
			} catch (Exception e) {
				Log.debug(theRegistry, method, "Error generating empty XML document for removing LDAP configuration.");
				Log.exception(theRegistry, method, e);

				result = new CmdResult("IWNR4960E"); // error
				// removing
				// the
				// current
				// LDAP
				// configuration
			}
		}

		Log.message(theRegistry, method, result);
		return result;
	}

	/**
	 * Validates the request against the current file and then writes the truststore, the SSL
	 * reference document and the registry, in that order. Each check that fails returns its own
	 * message key and leaves the files untouched. On success, firewall entries are added for the
	 * new hosts and removed for ports that were dropped.
	 */
	private RMCmdResult writeConfiguration(LDAPConfiguration config, byte[] cert, boolean overwrite) {
		String method = "writeConfiguration";
		Log.entry(this, method);
		KeyStore truststore = null;
		RMCmdResult result = null;
		LDAPConfiguration current = null;

		File truststoreFile = new File(truststorePath);

		Log.trace(this, method, "Will attempt to write out configuration " + config.toString());

		synchronized (LOCK) {
		try {
			current = theRegistry.buildFromDocument();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			Log.debug(theRegistry, method, "Encountered an error trying to read the current LDAP configuration.");
			Log.exception(theRegistry, method, e);
			return new RMCmdResult("IWNR4958E"); // unable to read the
													// current LDAP
													// configuration
		}

		// A missing registry file or a missing registry element gives a null current
		// configuration, so overwrite false succeeds on a fresh install.
		if (!overwrite && current != null) {
			Log.debug(theRegistry, method, "An LDAP configuration exists and overwrite is false");
			return new RMCmdResult("IWNR4957E"); // a current
													// LDAP
													// configuration
													// already
													// exists
		}

		// SSL without new certificate bytes is accepted only if a truststore file already exists
		// to be reused.
		if (config.isSsl() && cert == null) {
			// check if current cert exists
			Log.debug(theRegistry, method, "SSL enabled but no certificate given, checking for existing truststore.");
			if (!truststoreFile.exists()) {
				Log.debug(theRegistry, method, "SSL enabled but no certificate given and no truststore exists.");
				return new RMCmdResult("IWNR4959E"); // missing
														// required
														// options
														// for
														// the
														// new
														// LDAP
														// configuration
			}
		}

		// A non-raw configuration with no password inherits the stored one. That value is already
		// encoded, so encodePassword later leaves it as is, or upgrades it from xor to aes.
		if (!(config instanceof RawLDAPConfiguration)
				&& ((config.getPassword() == null) || (config.getPassword().isEmpty()))) {
			if ((current == null) || (current.getPassword().isEmpty())) {
				Log.debug(theRegistry, method, "The configuration is missing a password!");
				return new RMCmdResult("IWNR4959E"); // missing
														// required
														// options
														// for
														// the
														// new
														// LDAP
														// configuration
			} else {
				Log.trace(theRegistry, method,
						"The configuration does not include a password, using password from existing configuration.");
				config.setPassword(current.getPassword());
			}
		}

		// Completeness is checked after password inheritance, so a request that omits only the
		// password can still pass.
		if (!config.isComplete()) {
			Log.debug(theRegistry, method, "The configuration is not complete");
			return new RMCmdResult("IWNR4959E"); // missing
													// required
													// options
													// for
													// the
													// new
													// LDAP
													// configuration
		}

		synchronized (LOCK) {
			Log.debug(theRegistry, method, "Turning the config into an XML");

			Document testDoc;
			try {
				// toXML returns null for rejected raw XML or for a custom or incomplete
				// configuration, which maps to missing options. Exceptions map to the write error
				// instead.
				testDoc = theRegistry.toXML(config);
			} catch (Exception e) {
				Log.debug(theRegistry, method, "Error generating XML document for LDAP configuration.");
				Log.exception(theRegistry, method, e);
				return new RMCmdResult("IWNR4956E"); // an error
														// occurred
														// trying
														// to
														// write
														// out
														// the
														// configuration
			}

			if (testDoc == null) {
				Log.debug(theRegistry, method, "XML document for LDAP configuration came back null.");
				return new RMCmdResult("IWNR4959E"); // missing
														// required
														// options
														// for
														// the
														// new
														// LDAP
														// configuration
			}

			if (cert != null) {
				Log.debug(theRegistry, method, "Writing certificate into a JKS format for truststore.");
				try {
					// Certificate text is normalised first, so PEM input with CRLF endings or
					// blank lines still parses.
					cert = handleCertNewLines(cert);
					InputStream certStream = new ByteArrayInputStream(cert);
					// An empty keystore of the platform default type. load(null, null) initialises
					// it without reading any file.
					truststore = KeyStore.getInstance(KeyStore.getDefaultType());
					truststore.load(null, null);
					CertificateFactory cf = CertificateFactory.getInstance("X.509");

					// One input may hold several certificates. Each is stored under an increasing
					// alias, so three PEM blocks give default.0, default.1 and default.2.
					Collection<? extends Certificate> certificates = cf.generateCertificates(certStream);
					int i = 0;
					for (Certificate certificate : certificates) {
						truststore.setCertificateEntry("default." + i, certificate);
						i++;
					}

					certStream.close();

				} catch (CertificateException | KeyStoreException | NoSuchAlgorithmException | IOException e) {
					Log.debug(theRegistry, method, "Error processing certificate!");
					Log.exception(theRegistry, method, e);
					return new RMCmdResult("IWNR4956E"); // an
															// error
															// occurred
															// trying
															// to
															// write
															// out
															// the
															// configuration

				}

			}

			Log.debug(theRegistry, method, "Writing LDAP configuration to file.");
			try {

				if (truststore != null) {
					// The truststore is stored with an empty password, which matches the empty
					// password attribute that buildSslDocument writes on the keyStore element.
					FileOutputStream fout = new FileOutputStream(truststorePath);
					truststore.store(fout, new char[0]);
					fout.close();
				}

				// The SSL reference file is written before the registry, so a registry that refers
				// to the SSL element already has it defined.
				writeSslDocument(config);
				writeDocumentToRegistry(testDoc);

				result = new RMCmdResult("IWNR4950I"); // The LDAP
														// configuration was
														// successfully
														// saved
				List<CmdResult> results = createFirewallEntries();
				for (CmdResult c : results) {
					if (!c.isSuccessful()) {
						result.appendMsg(c);
						result.setMsgKey("IWNR4965W");
					}
				}

				// Ports present in the old configuration but absent from the new one are closed.
				results = resolveFirewallChanges(current, config);// handles removing firewall entries for removed ports
				for (CmdResult c : results) {
					if (!c.isSuccessful()) {
						result.appendMsg(c);
						result.setMsgKey("IWNR4965W");
					}
				}
			} catch (Exception e) {
				Log.debug(theRegistry, method, "Error encountered writing LDAP configuration to file.");
				Log.exception(theRegistry, method, e);
				result = new RMCmdResult("IWNR4956E"); // an error
														// occurred
														// trying
														// to
														// write
														// out
														// the
														// configuration
			}
		}
		}

		return result;
	}

	/**
	 * Normalizes the line breaks of a PEM certificate so every non-empty line ends with a \n.
	 */
	private byte[] handleCertNewLines(byte[] cert) throws IOException {
		String test = new String(cert);

		// Input without a PEM header, such as DER bytes, is returned untouched.
		if (!test.contains("BEGIN CERTIFICATE")) {
			return cert;
		}

		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new StringReader(test));

		String line = reader.readLine();
		while (line != null) {
			// readLine strips both LF and CRLF endings, and whitespace-only lines are dropped. For
			// example, a header line ending in CRLF, a blank line and a body line become two
			// lines, each ending in a single LF.
			if (!line.trim().isEmpty()) {
				sb.append(line).append("\n");
			}

			line = reader.readLine();
		}

		return sb.toString().getBytes();
	}

	/**
	 * Creates the singleton at most once under LOCK. The first call also runs the constructor's
	 * migrations and firewall refresh.
	 */
	public static void init() {
		synchronized (LOCK) {
			if (theRegistry == null) {
				theRegistry = new LDAPRegistry();
			}
		}
	}

	/**
	 * Fills in any default paths that have not been set, then runs the three migrations against
	 * the registry file. It computes truststorePath last and finally refreshes the firewall
	 * entries from the configuration on disk.
	 */
	private LDAPRegistry() {
		String method = "LDAPRegistry";

		if (SystemUtils.isZOS()) {
			charset = PropertiesUtility.ZOS_CHARSET;
		} else {
			charset = PropertiesUtility.DEFAULT_CHARSET;
		}

		// Default auth directory is the csmAuth server folder under the user directory, with its
		// registry files in the registries subfolder.
		if (CSM_AUTH_DIR == null) {
			CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;
		}

		CSM_AUTH_BOOTSTRAP_FILE = new File(CSM_AUTH_DIR + File.separator + BOOTSTRAP_PROPERTIES);

		if (registryPath == null) {
			setRegistryDir(CSM_AUTH_DIR + File.separator + REGISTRIES);
			Log.debug(this, method, "No registry path set, using default");
		}

		if (truststoreDir == null) {
			truststoreDir = CSM_AUTH_DIR + File.separator + "resources" + File.separator + "security";
		}

		// The migrations need registryPath and keystorerefPath, so they must run after the
		// defaults above. Each one logs and returns on its own errors instead of throwing.
		migrateSslToDocument();
		migrateBindPasswordEncoding();
		migrateShortNames();

		truststorePath = truststoreDir + File.separator + LDAP_REGISTRY_TRUST_JKS;

		// On startup, refresh the Firewall Table
		createFirewallEntries();
	}

	private RawLDAPConfiguration buildFromDocument() throws ParserConfigurationException, SAXException, IOException {
		return buildFromDocument(registryPath);
	}

	/**
	 * Returns null when the file or the ldapRegistry element is missing. Otherwise it returns a
	 * configuration holding the raw file text, and marks it custom whenever the file cannot be
	 * fully represented by the structured fields. Several custom cases return early, leaving later
	 * fields such as the bind DN unset.
	 */
	private RawLDAPConfiguration buildFromDocument(String filename) throws ParserConfigurationException, SAXException,
			IOException {
		String method = "buildFromDocument";

		File file = new File(filename);
		if ((file == null) || (!file.exists()) || (!file.isFile())) {
			return null;
		}

		// The file is read twice: once as raw text kept in the result, and once parsed into a
		// document for the attribute lookups.
		String text = new String(readAllBytesWrap(file.toPath()));
		WLPDocument doc = new WLPDocument(filename);
		RawLDAPConfiguration config = new RawLDAPConfiguration(text);

		Node registrynode = null;
		NodeList nodes = doc.getNodeListByName(LDAP_REGISTRY_TAG_NAME);

		// More than one registry is flagged as custom. Only the first registry is inspected below.
		if (nodes.getLength() > 1) {
			config.setCustom(true);
		} else if (nodes.getLength() < 1) {
			return null;
		}

		registrynode = nodes.item(0);

		String ldapType = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE);
		if (ldapType == null) {
			config.setCustom(true);
			return config;
		}

		// Type names match without case. Because the short custom name and the long custom name
		// hold the same text, any casing of it reaches setLdap. An unknown type returns custom.
		if (ldapType.equalsIgnoreCase(LDAP_TYPE_ACTIVE_DIRECTORY_SHORT)
				|| ldapType.equalsIgnoreCase(LDAP_TYPE_ACTIVE_DIRECTORY_LONG)) {
			config.setActiveDirectory();
		} else if (ldapType.equalsIgnoreCase(LDAP_TYPE_LDAP_SHORT) || ldapType.equals(LDAP_TYPE_LDAP_CUSTOM_LONG)
				|| ldapType.equalsIgnoreCase(LDAP_TYPE_LDAP_LONG)) {
			config.setLdap();
		} else {
			config.setCustom(true);
			return config;
		}

		String hostname = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_HOST_ATTRIBUTE);
		if (hostname == null) {
			config.setCustom(true);
			return config;
		}

		String portStr = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_PORT_ATTRIBUTE);
		if (portStr == null) {
			config.setCustom(true);
			return config;
		}
		// A non-numeric port, for example ldaps, returns custom. Other exceptions from addHost are
		// logged and parsing continues.
		try {
			Integer port = Integer.valueOf(portStr);
			config.addHost(hostname, port);
		} catch (NumberFormatException e) {
			Log.debug(this, method, "Unable to parse \"" + portStr + "\", setting to custom");
			Log.exception(this, method, e);
			config.setCustom(true);
			return config;
		} catch (Exception e) {
			Log.debug(this, method, "Caught a general exception. Was the host information entered correct?");
			Log.exception(this, method, e);
		}
		String baseDN = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_BASEDN_ATTRIBUTE);
		config.setBaseDN(baseDN);

		String bindDN = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_BINDDN_ATTRIBUTE);
		// For an Active Directory registry, a bind DN such as cn=admin followed by further
		// components is reduced to admin, but only if regenerating a DN from admin reproduces
		// exactly the stored value. Otherwise the full DN is kept.
		if ((bindDN != null) && config.isActiveDirectory()) {
			String name = bindDN.split(",", 2)[0];
			name = name.replaceFirst("cn=", "");

			String test = config.generateBindDNForRegistry(name);

			if (test.equals(bindDN)) {
				bindDN = name;
			}
		}
		config.setBindDN(bindDN);

		String password = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE);
		config.setPassword(password);

		// The failover element is looked up anywhere in the document. Each server child adds one
		// more host after the primary.
		Node failoverServers = doc.getNodeByName(LDAP_REGISTRY_FAILOVER_SERVERS);
		if (failoverServers != null) {
			NodeList children = failoverServers.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				Node child = children.item(i);
				if (LIBERY_SERVER_TAG.equals(child.getNodeName())) {
					hostname = WLPDocument.getAttributeByName(child, LDAP_REGISTRY_HOST_ATTRIBUTE);
					portStr = WLPDocument.getAttributeByName(child, LDAP_REGISTRY_PORT_ATTRIBUTE);

					// A failover server missing its host or port marks the configuration custom
					// but keeps scanning. A bad port returns at once.
					if ((hostname == null) || (portStr == null)) {
						config.setCustom(true);
					} else {
						try {
							Integer port = Integer.valueOf(portStr);
							config.addHost(hostname, port);
						} catch (Exception e) {
							Log.trace(this, method, "Unable to parse \"" + portStr + "\", setting to custom");
							config.setCustom(true);
							return config;
						}
					}
				}
			}
		}

		String sslEnabled = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE);

		// Only the exact lowercase text true enables SSL.
		if ((sslEnabled != null) && (sslEnabled.equals("true"))) {
			config.setSsl(true);
		}

		if (!config.isComplete()) {
			Log.debug(this, method, "Config isn't complete after reading, setting to custom");
			config.setCustom(true);
		}

		// Presence of any of these names, either as an attribute of the registry element or as an
		// element anywhere in the document, means settings the structured form cannot hold.
		// Scanning stops at the first hit or when the configuration is already custom.
		String[] LDAP_CUSTOM_TAGS = { "activedFilters", "customFilters", "domino50Filters", "edirectoryFilters",
				"idsFilters", "iplanetFilters", "netscapeFilters", "contextPool", "certificateFilter",
				"certificateMapMode", "ldapCache", "searchResultsCache" };

		for (int i = 0; (i < LDAP_CUSTOM_TAGS.length) && !config.isCustom(); i++) {
			if (WLPDocument.getAttributeByName(registrynode, LDAP_CUSTOM_TAGS[i]) != null) {
				config.setCustom(true);
				break;
			}
			if (doc.getNodeByName(LDAP_CUSTOM_TAGS[i]) != null) {
				config.setCustom(true);
				break;
			}
		}

		return config;
	}

	/**
	 * Returns the registry document to write, or null when the configuration must be refused. Raw
	 * XML is parsed and vetted; a structured configuration is built element by element.
	 */
	private Document toXML(LDAPConfiguration config) throws ParserConfigurationException,
			InvalidPasswordEncodingException, UnsupportedCryptoAlgorithmException {
		String METHOD = "toXML";
		if (config instanceof RawLDAPConfiguration) {
			RawLDAPConfiguration raw = (RawLDAPConfiguration) config;
			try {
				Document doc = WLPDocument.getDocument(raw.getXml());

				NodeList list = doc.getElementsByTagName(LIBERY_SERVER_TAG);
				if (list.getLength() <= 0) {
					Log.error(this, METHOD, "Unable to find a server element in provided raw xml.");
					return null;
				}

				// Only the first server element is checked, and registries are searched below it
				// at any depth.
				Element serverelement = (Element) list.item(0);

				list = serverelement.getElementsByTagName(LDAP_REGISTRY_TAG_NAME);
				// After this check, the bind passwords of all registry elements found are encoded
				// in place, before the whitelist test.
				if (list.getLength() <= 0) {
					Log.error(this, METHOD,
							"Unable to find an ldap registry element in provided raw xml.");
					return null;
				}

				// fill in the password encoding
				checkEncodePasswordsInDoc(list);

				// log and reject any child elements that aren't whitelisted
				list = serverelement.getChildNodes();
				// Only direct element children of server are vetted. Text and comment nodes are
				// skipped, and one unknown tag rejects the whole document.
				for (int i = 0; i < list.getLength(); i++) {
					Node n = list.item(i);
					if (n instanceof Element) {
						Element e = (Element) n;
						String name = e.getTagName();
						if (!WHITELIST.contains(name)) {
							Log.error(this, METHOD, "Invalid configuration element found: " + name);
							return null;
						}
					}
				}

				if (raw.isSsl()) {
					insertSslPropertiesIntoDocument(doc);
				}

				return doc;
			} catch (Exception e) {
				Log.exception(this, METHOD, e);
				Log.debug(this, METHOD, "Unable to turn provided XML string into an XML Document object");
				return null;
			}
		} else {
			// Custom configurations cannot be rebuilt from fields and would lose settings, so they
			// are refused here.
			if (!config.isComplete() || config.isCustom()) {
				return null;
			}
			Document doc = createEmptyServerDocument(LDAP_REGISTRY_DESCRIPTION);

			NodeList nl = doc.getElementsByTagName(LIBERY_SERVER_TAG);
			Element serverElement = (Element) nl.item(0);

			Element ldapRegistryElement = doc.createElement(LDAP_REGISTRY_TAG_NAME);

			serverElement.appendChild(ldapRegistryElement);

			ArrayList<InetSocketAddress> hosts = config.getHosts();

			// Fixed id and realm values, with case-insensitive matching always enabled.
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_ID_ATTRIBUTE, "ldapregistry");
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_REALM_ATTRIBUTE, "ldapregistry");
			// The first host is the primary. hosts.get(0) relies on isComplete having guaranteed
			// at least one host.
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_HOST_ATTRIBUTE, hosts.get(0).getHostString());
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_PORT_ATTRIBUTE, hosts.get(0).getPort() + "");
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_IGNORE_CASE_ATTRIBUTE, "true");
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_BASEDN_ATTRIBUTE, config.getBaseDNForRegistry());
			ldapRegistryElement.setAttribute(LDAP_REGISTRY_BINDDN_ATTRIBUTE, config.getBindDNForRegistry());
			String password = config.getPassword();

			// The password in the configuration may be plain or already encoded. encodePassword
			// handles both.
			password = encodePassword(password);

			ldapRegistryElement.setAttribute(LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE, password);

			if (config.isActiveDirectory()) {
				ldapRegistryElement.setAttribute(LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE, LDAP_TYPE_ACTIVE_DIRECTORY_LONG);
			} else {
				ldapRegistryElement.setAttribute(LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE, LDAP_TYPE_LDAP_CUSTOM_LONG);
			}

			if (config.isSsl()) {
				insertSslPropertiesIntoDocument(doc);
			}

			// With three hosts, the first goes on the registry element and the other two become
			// server children of a single failoverServers element.
			if (hosts.size() > 1) {
				Element failoverElement = doc.createElement(LDAP_REGISTRY_FAILOVER_SERVERS);
				failoverElement.setAttribute("name", LDAP_REGISTRY_FAILOVER_SERVERS);
				ldapRegistryElement.appendChild(failoverElement);
				for (int i = 1; i < hosts.size(); i++) {
					Element server = doc.createElement(LIBERY_SERVER_TAG);
					server.setAttribute(LDAP_REGISTRY_HOST_ATTRIBUTE, hosts.get(i).getHostString());
					server.setAttribute(LDAP_REGISTRY_PORT_ATTRIBUTE, hosts.get(i).getPort() + "");
					failoverElement.appendChild(server);
				}
			}

			return doc;
		}
	}

	/**
	 * Marks the first registry element under the first server as SSL-enabled and points it at the
	 * ssl element id that buildSslDocument defines in the other file. It assumes both elements
	 * exist.
	 */
	private void insertSslPropertiesIntoDocument(Document doc) {
		NodeList list = doc.getElementsByTagName(LIBERY_SERVER_TAG);
		Element serverElement = (Element) list.item(0);

		list = serverElement.getElementsByTagName(LDAP_REGISTRY_TAG_NAME);
		Element ldapRegistryElement = (Element) list.item(0);

		ldapRegistryElement.setAttribute(LDAP_REGISTRY_SSL_ENABLED_ATTRIBUTE, "true");
		ldapRegistryElement.setAttribute(LDAP_REGISTRY_SSL_REF_ATTRIBUTE, LDAP_REGISTRY_SSL_ID);
	}

	/**
	 * Builds a new document whose only node is a server root carrying the given description.
	 */
	private Document createEmptyServerDocument(String description) throws ParserConfigurationException {

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.newDocument();

		Element serverElement = doc.createElement(LIBERY_SERVER_TAG);
		doc.appendChild(serverElement);
		serverElement.setAttribute(DESCRIPTION_ATTRIBUTE, description);

		return doc;
	}

	/**
	 * Saves the document over the registry file and then tightens the file's permissions. A
	 * permission failure is only logged.
	 */
	private void writeDocumentToRegistry(Document doc) throws IOException, TransformerException {
		String method = "writeDocumentToRegistryDocument";

		File registryFile = new File(registryPath);

		Log.trace(this, method, "Writing out Document to registry file " + registryPath);
		WLPDocument.saveDocumentToFile(doc, registryFile);

		try {
			FileTools.secureFileAccess(registryFile);
		} catch (IOException i) {
			Log.debug(theRegistry, method, "Encountered an error setting permissions on ldap registry file, resuming");
			Log.exception(theRegistry, method, i);
		}
	}

	/**
	 * Overwrites the keystore-reference file. No permission tightening is attempted here.
	 */
	private void writeSslDocument(LDAPConfiguration config) throws ParserConfigurationException, IOException,
			TransformerException {
		String method = "writeSslDocument";

		File keystorerefFile = new File(keystorerefPath);

		Log.debug(this, method, "Building and writing Document to keystoreref file " + keystorerefPath);

		Document doc = buildSslDocument(config);

		WLPDocument.saveDocumentToFile(doc, keystorerefFile);
	}

	/**
	 * Always returns a server document. Only when SSL is on does it add an ssl element and a JKS
	 * truststore element that refer to each other by the LDAP_REGISTRY_TRUST id.
	 */
	private Document buildSslDocument(LDAPConfiguration config) throws ParserConfigurationException {

		String METHOD = "buildSslDocument";
		Document doc = createEmptyServerDocument(KEYSTORE_REF_DESCRIPTION);

		NodeList nl = doc.getElementsByTagName(LIBERY_SERVER_TAG);
		Element serverElement = (Element) nl.item(0);

		try {
			// Re-reads the keystore id from the bootstrap file on each call, with a default when
			// the property is absent. On an IOException the value from an earlier call stays in
			// use.
			keyStoreRef = PropertiesUtility.getProperty(SERVER_KEYSTORE_KEY, CSM_AUTH_BOOTSTRAP_FILE, charset,
					SERVER_KEYSTORE_DEFAULT);

			Log.debug(this, "buildSslDocument", "read in keyStoreRef from bootstrap as " + keyStoreRef);

		} catch (IOException e) {
			Log.exception(this, METHOD, e);
		}

		// With SSL off, the file keeps only the empty server element, so any earlier SSL reference
		// is dropped.
		if (config.isSsl()) {
			Element sslRef = doc.createElement(SSL_TAG_NAME);
			serverElement.appendChild(sslRef);

			sslRef.setAttribute(LDAP_REGISTRY_ID_ATTRIBUTE, LDAP_REGISTRY_SSL_ID);
			sslRef.setAttribute(LDAP_REGISTRY_KEY_STORE_REF_ATTRIBUTE, keyStoreRef);
			sslRef.setAttribute(LDAP_REGISTRY_TRUST_STORE_REF_ATTRIBUTE, LDAP_REGISTRY_TRUST);

			Element truststore = doc.createElement(KEYSTORE_TAG_NAME);
			truststore.setAttribute(LDAP_REGISTRY_ID_ATTRIBUTE, LDAP_REGISTRY_TRUST);
			truststore.setAttribute(KEYSTORE_LOCATION_ATTRIBUTE, LDAP_REGISTRY_TRUST_JKS);
			truststore.setAttribute(KEYSTORE_TYPE_ATTRIBUTE, "JKS");
			truststore.setAttribute(PASSWORD_ATTRIBUTE, "");
			truststore.setAttribute(UPDATE_TRIGGER_ATTRIBUTE, UPDATE_TRIGGER);

			serverElement.appendChild(truststore);
		}

		return doc;
	}

	/**
	 * Moves ssl and keyStore elements found in the registry file into the separate
	 * keystore-reference file. If neither is present it only makes sure the reference file exists.
	 * If moving fails, the registry bytes are restored.
	 */
	private void migrateSslToDocument() {
		String METHOD = "migrateSslToDocument";

		WLPDocument doc = null;
		byte[] registryBackup = null;

		File keystorerefFile = new File(keystorerefPath);

		// Placeholder configuration that carries only the SSL flag, which is all that
		// buildSslDocument reads.
		LDAPConfiguration fake = new LDAPConfiguration();
		fake.setSsl(false);

		try {
			doc = new WLPDocument(registryPath);

		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Error reading current configuration");
			return;
		}

		Element sslRef = null;
		Element truststoreRef = null;
		Element server = null;

		NodeList nodes = doc.getNodeListByName(LIBERY_SERVER_TAG);
		if (nodes.getLength() > 0) {
			server = (Element) nodes.item(0);
		}

		nodes = doc.getNodeListByName(SSL_TAG_NAME);
		if (nodes.getLength() > 0) {
			sslRef = (Element) nodes.item(0);
		}

		nodes = doc.getNodeListByName(KEYSTORE_TAG_NAME);
		if (nodes.getLength() > 0) {
			truststoreRef = (Element) nodes.item(0);
		}

		if (server == null) {
			Log.warning(this, METHOD, "No server tag found");
			return;
		}
		if ((sslRef == null) && (truststoreRef == null)) {
			Log.warning(this, METHOD, "No SSL configuration found");

			// An existing reference file is left alone. Only a missing one is created, without
			// SSL.
			if (!keystorerefFile.exists()) {
				try {
					writeSslDocument(fake);
				} catch (Exception e) {
					Log.debug(theRegistry, METHOD,
							"Encountered an error trying to write empty keystore ref xml.");
					Log.exception(theRegistry, METHOD, e);
				}
			}

			return;
		}

		try {
			// Byte backup taken before the registry is edited, so that a failed save can be
			// undone.
			registryBackup = readAllBytesWrap(Paths.get(registryPath));
		} catch (Exception e) {
			Log.debug(theRegistry, METHOD, "Encountered an error trying to back up existing LDAP registry.");
			Log.exception(theRegistry, METHOD, e);
			return;
		}

		// The SSL reference document is rebuilt from current values, not copied from the old
		// elements.
		fake.setSsl(true);

		try {
			writeSslDocument(fake);

			server.removeChild(sslRef);
			server.removeChild(truststoreRef);

			doc.save();

		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Error migrating current configuration, restoring");

			try {
				// Only the registry is restored. The reference file written above is kept.
				Files.write(Paths.get(registryPath), registryBackup);
			} catch (IOException e1) {
				Log.exception(this, METHOD, e1);
				Log.debug(this, METHOD, "Error restoring!");
			}

		}

	}

	/**
	 * Encodes every bindPassword in the registry file at startup. Plain passwords get encoded, and
	 * xor ones are upgraded when an AES key is available. The file is saved even when nothing
	 * changed; a missing file has nothing to migrate and is not written.
	 */
	private void migrateBindPasswordEncoding() {
		String METHOD = "migrateBindPasswordEncoding";
		Log.entry(this, METHOD);
		WLPDocument doc = null;

		try {
			// A missing file is routed into the catch below, which logs and returns without
			// writing anything.
			if (!new File(registryPath).isFile()) {
				throw new FileNotFoundException(registryPath);
			}
			doc = new WLPDocument(registryPath);

		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Error reading current configuration");
			return;
		}

		try {
			// search for the ldapRegistry tag
			NodeList nodes = doc.getNodeListByName(LDAP_REGISTRY_TAG_NAME);

			checkEncodePasswordsInDoc(nodes);

			doc.save();
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Error parsing through registry for migration.");
		}
	}

	/**
	 * Rewrites short ldapType values to their long forms and saves only when a match was flagged.
	 * A failure on one registry node is logged and the loop continues with the next.
	 */
	private void migrateShortNames() {
		String METHOD = "migrateShortNames";
		Log.entry(this, METHOD);
		WLPDocument doc = null;
		boolean ldap_type_updated = false;
		
		try {
			doc = new WLPDocument(registryPath);

		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Error reading current configuration");
			return;
		}

		try {
			// search for the ldapRegistry tag
			NodeList nodes = doc.getNodeListByName(LDAP_REGISTRY_TAG_NAME);
			int numNodes = nodes.getLength();
			for (int i = 0; i < numNodes; i++) {
				try {
					Element registrynode = (Element) nodes.item(i);
					String ldapType = WLPDocument.getAttributeByName(registrynode, LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE);
					String newLdapType = ldapType;
					// For example, actived in any case becomes the long Active Directory name and
					// flags a save.
					if (ldapType.equalsIgnoreCase(LDAP_TYPE_ACTIVE_DIRECTORY_SHORT)) {
						ldap_type_updated = true;
						newLdapType = LDAP_TYPE_ACTIVE_DIRECTORY_LONG;
					} else if((ldapType.equalsIgnoreCase(LDAP_TYPE_LDAP_SHORT))) {
						ldap_type_updated = true;
						newLdapType =  LDAP_TYPE_LDAP_CUSTOM_LONG;
					} 
					registrynode.setAttribute(LDAP_REGISTRY_LDAP_TYPE_ATTRIBUTE, newLdapType);
				} catch (Exception e) {
					Log.exception(this, METHOD, e);
				}
			}
			if (ldap_type_updated) {
				Log.debug(this, METHOD, "Saving the ldap configuration.");
				doc.save();
			}
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
		}

	}

	/**
	 * Encodes the bind password of each given registry element in place. An element without a
	 * password is left alone, and a failure on one element does not stop the loop.
	 */
	private void checkEncodePasswordsInDoc(NodeList nodes) {
		String METHOD = "checkEncodePasswordsInDoc";

		// An empty list is only logged. Callers such as toXML continue afterwards.
		if (nodes.getLength() < 1) {
			Log.error(this, METHOD, "No registry defined.");
			return;
		} else {
			// loop through all ldap registries
			for (int i = 0; i < nodes.getLength(); i++) {
				try {
					Element registryelement = (Element) nodes.item(i);
					String password = WLPDocument.getAttributeByName(registryelement, LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE);
					// if there is a password set, make sure it is encoded properly
					if (password != null) {
						try {
							// If encoding throws, the original value is written back unchanged.
							password = encodePassword(password);
						} catch (Exception e) {
							Log.exception(this, METHOD, e);
							Log.debug(this, METHOD, "Unable to encode the password, using old password");
						}

						registryelement.setAttribute(LDAP_REGISTRY_BIND_PASSWORD_ATTRIBUTE, password);
					}
				} catch (Exception e) {
					Log.exception(this, METHOD, e);
					Log.debug(this, METHOD, "Error parsing through registry " + i);
				}
			}
		}
	}

	/**
	 * Chooses aes when the bootstrap file provides a key and xor otherwise. Plain text is encoded
	 * with that choice. A value already encoded with xor is decoded and re-encoded only when aes
	 * is available. Any other encoded value is returned unchanged.
	 */
	private String encodePassword(String password) throws InvalidPasswordEncodingException,
			UnsupportedCryptoAlgorithmException {
		String METHOD = "encodePassword";

		String alg = ENCODING_ALGORITHM_AES;
		String key = null;

		try {
			key = PropertiesUtility.getProperty(WLP_AES_PASSWORD_PROPERTY, CSM_AUTH_BOOTSTRAP_FILE, charset);
		} catch (Exception e) {
			Log.exception(this, METHOD, e);
			Log.debug(this, METHOD, "Unable to retrieve csmAuth key");
		}

		if (key == null) {
			Log.warning(this, METHOD, "No wlp encryption key, using legacy xor encoding.");
			alg = ENCODING_ALGORITHM_XOR;
		}

		// For example, a plain password with no key becomes xor-encoded. An aes-encoded value
		// passes through untouched.
		if (!PasswordUtil.isEncrypted(password)) {
			password = PasswordUtil.encode(password, alg, key);
		}
		// if it is xor encoded AND the new encoding is not xor
		else if (ENCODING_ALGORITHM_XOR.equalsIgnoreCase(PasswordUtil.getCryptoAlgorithm(password))
				&& !alg.equalsIgnoreCase(ENCODING_ALGORITHM_XOR)) {
			Log.trace(this, METHOD, "Re-encoding password.");

			password = PasswordUtil.passwordDecode(password);
			password = PasswordUtil.encode(password, alg, key);
		}
		return password;
	}

	/**
	 * Reads a whole file. On z/OS it uses a stream instead of java.nio.
	 */
	private byte[] readAllBytesWrap(Path path) throws IOException {
		String method = "readAllBytesWrap";
		if (!SystemUtils.isZOS()) {
			return Files.readAllBytes(path);
		}

		Log.debug(this, method, "Is zos, avoiding java.nio library");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream is = new FileInputStream(path.toFile());

		// Copies the file in chunks of up to 4096 bytes until read returns -1.
		byte[] buf = new byte[4096];
		int read = 0;
		while ((read = is.read(buf)) != -1) {
			baos.write(buf, 0, read);
		}

		baos.close();
		is.close();

		return baos.toByteArray();
	}

	/**
	 * Collects the ports of hosts in from that no host in to uses, and asks the firewall manager
	 * to remove an outbound entry for each. A null from yields no removals, and a null to removes
	 * every from port.
	 */
	private List<CmdResult> resolveFirewallChanges(LDAPConfiguration from, LDAPConfiguration to) {
		ArrayList<CmdResult> results = new ArrayList<CmdResult>();

		ArrayList<InetSocketAddress> fromHosts = null;
		if (from != null) {
			fromHosts = from.getHosts();
		}

		ArrayList<InetSocketAddress> toHosts = null;
		if (to != null) {
			toHosts = to.getHosts();
		}

		ArrayList<Integer> ports = new ArrayList<Integer>();

		if (fromHosts != null) {
			for (InetSocketAddress fromHost : fromHosts) {
				int fromPort = fromHost.getPort();
				InetSocketAddress match = null;
				if (toHosts != null) {
					for (InetSocketAddress toHost : toHosts) {
						int toPort = toHost.getPort();
						// Hosts are matched by port only, so 389 on one server still matches 389
						// on another. For example, from ports 389 and 636 with a to port of 636
						// removes only 389.
						if (toPort == fromPort) {
							match = toHost;
							break;
						}
					}
				}

				if (match == null) {
					ports.add(fromPort);
				}
			}
		}

		for (int port : ports) {
			FirewallEntry entry = new FirewallEntry(port, FirewallDirection.OUTPUT);
			CmdResult result = FirewallMgr.getFirewallMgr().removeEntry(entry, COMPONENT);
			results.add(result);
		}

		return results;
	}

	// Adds an outbound firewall entry for the port of every host in the current configuration
	private List<CmdResult> createFirewallEntries() {
		String METHOD = "createFirewallEntries";
		Log.entry(this, METHOD);
		ArrayList<CmdResult> results = new ArrayList<CmdResult>();

		RawLDAPConfiguration config = null;

		try {
			// Reads the registry file on disk, not the caller's configuration. A read failure
			// returns an empty list, and a missing configuration only logs a warning.
			config = buildFromDocument();

		} catch (Exception e) {
			Log.debug(this, METHOD, "Exception parsing configuration to build firewall entries.");
			Log.exception(this, METHOD, e);
			return results;
		}

		ArrayList<InetSocketAddress> hosts = null;
		if (config != null) {
			hosts = config.getHosts();
		}

		if ((hosts == null) || hosts.isEmpty()) {
			Log.warning(this, METHOD, "No hosts in ldap configuration.");
		} else {
			for (InetSocketAddress host : hosts) {
				int port = host.getPort();

				FirewallEntry entry = new FirewallEntry(port, FirewallDirection.OUTPUT);

				CmdResult result = FirewallMgr.getFirewallMgr().addEntry(entry, COMPONENT);

				results.add(result);
			}
		}

		return results;
	}

}
