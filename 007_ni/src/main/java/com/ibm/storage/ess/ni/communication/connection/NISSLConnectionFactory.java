/*
 * Builds the SSL socket and server-socket factories used to reach the NI server, and hands out
 * sockets whose enabled cipher suites are filtered against a fixed list of weak patterns. The
 * private constructor runs once, when the static singleton field is set, and picks protocols by
 * security mode. In legacy mode it first edits the JVM-wide disabled-algorithm security
 * properties, then loads the older keystore with a chain of fallback protocols. In both modes it
 * loads the newer keystore into a second pair of factories. Each create method sends port 1751 to
 * the second pair and every other port to the first, then filters the cipher suites.
 */
package com.ibm.storage.ess.ni.communication.connection;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * @(#) NISSLConnectionFactory.java
 * NISSLConnectionFactory extends NIConnectionFactory to
 * communicate to the NI Server.  The implementation is meant to be a
 * singleton object.  Calling getSSLConnectionFactory() will return the
 * underlying implementation.
 */

public final class NISSLConnectionFactory extends NIConnectionFactory {

    private final static Logger logger = NILoggerFactory.getLogger(NISSLConnectionFactory.class);

    private static final String KEYSTORE_FILE = "essnikeys.jks";
    private static final char[] KEYSTORE_PASS = KEYSTORE_FILE.toCharArray();
 
    private static final String KEYSTORE_FILE_NEW = "essnikeys_nist.jks";
    // Legacy mode protocols
    public static final String LEGACY_SECURITY_MODE_PROTOCOL = (!isOracleJVM()) ? "SSL_TLSv2" : "TLSv1.2";
    public static final String COMPLIANT_SECURITY_MODE_PROTOCOL = "TLSv1.2";
    public static final String DEGRADED_LEGACY_SECURITY_MODE_PROTOCOL = (!isOracleJVM()) ? "SSL_TLS" : "TLSv1.2";
    public static final String BASIC_SSL_PROTOCOL = (!isOracleJVM()) ? "SSL" : "TLSv1.2";

    /**
     * True when the system property is absent; otherwise its parsed value, so any value other than
     * a case-insensitive "true" counts as false and lets enableAlgorithmsFor1750 take SSLv3 off
     * the disabled list.
     */
    static private boolean sslv3disabled = (System.getProperty("com.ibm.jsse2.disableSSLv3") == null) ? true
	    : Boolean.parseBoolean(System.getProperty("com.ibm.jsse2.disableSSLv3"));

    /**
     * Static fields initialize in source order, so the logger, protocol strings and sslv3disabled
     * that the constructor reads are already set when this runs; moving this line above them would
     * make the constructor see nulls.
     */
    private static NISSLConnectionFactory connectionFactory = new NISSLConnectionFactory();
    
    /**
     * First pair, from the older keystore; it is assigned only in legacy mode and stays null
     * otherwise or if every load attempt fails.
     */
    private SSLSocketFactory socketFactory = null;
    /**
     * Second pair, from the newer keystore, used only for port 1751; it stays null if that load
     * fails.
     */
    private SSLSocketFactory socketFactoryNew = null;
    private SSLServerSocketFactory serverSocketFactory = null;
    private SSLServerSocketFactory serverSocketFactoryNew = null;

    /**
     * Each flag is set only right after its factory pair was assigned, and is read through
     * getSocketFactoryStatus.
     */
    private boolean legacyFactoryOk = false;
    private boolean newFactoryOK = false;

    /**
     * Substrings matched against upper-cased suite names, and any hit marks a suite weak; the
     * trailing underscore in DH_ catches TLS_DH_ and TLS_ECDH_ suites but not DHE or ECDHE ones.
     */
    private static String[] cipherPattern = { "EMPTY", "NULL", "ANON", "RC4", "MD5", "EXPORT", "KRB5", "_FIPS", "DES",
	    "DH_" };

    /**
     * Keeps input order and returns a new array, so an empty input gives an empty array; from
     * TLS_RSA_WITH_RC4_128_MD5 and TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 only the second survives,
     * because the first contains RC4 and MD5.
     */
    private static String[] removeWeakCiphers( String[] cipherSuites)
    {
        final List list = new ArrayList();
        for (final String suite : cipherSuites)
        {
            if (!isWeakCipher(suite))
            {
        	list.add(suite);
            }
        }
        return (String[]) list.toArray(new String[0]);

    }
    private static boolean isWeakCipher(String cipherSuite)
    {
        String str = cipherSuite.toUpperCase();

        for ( String pattern : cipherPattern )
        {
            if (str.contains(pattern))
                return true;
        }
        return false;

    }

    /**
     * Passing true reports the older-keystore pair, and false reports the newer pair.
     */
    public boolean getSocketFactoryStatus(boolean legacyStatus) {
	return (legacyStatus ? legacyFactoryOk : newFactoryOK);
    }

    /**
     * Re-read from NISecurityUtil on each call; the constructor calls it twice.
     */
    private boolean isLegacyMode() {
    	return !NISecurityUtil.isStrictSecurityMode();
    }

    private static boolean isOracleJVM()
    {
	return (System.getProperty("java.vendor").startsWith("Oracle") ||
		System.getProperty("java.vendor").startsWith("Sun"));
    }
    /**
     * Rewrites a JVM-wide security property, keeping the text caught by the pattern's two groups
     * and dropping what lies between them; a property that is not set is left alone.
     */
    private static void removefromSecurityProperties(String name, String pattern)
    {
	final String alg = Security.getProperty(name);
	logger.debug_general("Security Property "+ name + " " + alg);
	if (alg != null)
	{
	    // The first group is greedy, so only the last matching entry goes, and only if a comma
	    // follows it; "SSLv3, MD5withRSA, RC4" becomes "SSLv3,  RC4".
	    Security.setProperty(name, alg.replaceAll(pattern, "$1$2"));
	    logger.debug_general("Security Property "+ name + " " + Security.getProperty(name));
	}
    }
    /**
     * The constructor calls this before loading any keystore in legacy mode; the edits apply to
     * the whole JVM, not only to this factory.
     */
    private static void enableAlgorithmsFor1750()
    {
	// Remove MD5 from disabled algorithms
	removefromSecurityProperties("jdk.tls.disabledAlgorithms", "(.*)MD5[^,]*,(.*)");
	removefromSecurityProperties("jdk.certpath.disabledAlgorithms", "(.*)MD5[^,]*,(.*)");
	// SSLv3 is taken off the list only when com.ibm.jsse2.disableSSLv3 was set explicitly to
	// something other than true.
	if (!sslv3disabled)
	{
	    // Remove SSLv3 from disabled algorithms
	    removefromSecurityProperties("jdk.tls.disabledAlgorithms", "(.*)SSLv3 ?,(.*)");
	}
    }
    /**
     * Constructor for the NISSLConnectionFactory.
     * <p>
     * Handle errors as best we can and attempt to continue on.
     * </p>
     */
    private NISSLConnectionFactory() {
	// The older keystore is tried with the legacy protocol, then the degraded one, then the basic
	// one; the basic one is tried only if taking factories from the degraded context throws.
	if (isLegacyMode())
	{
	    enableAlgorithmsFor1750();
	    SSLContext sc = loadKeyStore(KEYSTORE_FILE, LEGACY_SECURITY_MODE_PROTOCOL);
	    if (sc != null)
	    {
		socketFactory = sc.getSocketFactory();
		serverSocketFactory = sc.getServerSocketFactory();
		legacyFactoryOk = true;
	    }
	    else
	    {
	    	sc = loadKeyStore(KEYSTORE_FILE, DEGRADED_LEGACY_SECURITY_MODE_PROTOCOL);
		if (sc != null)
		{
		    // Only this step is guarded, and an exception here triggers one more load with
		    // BASIC_SSL_PROTOCOL.
		    try {
			socketFactory = sc.getSocketFactory();
			serverSocketFactory = sc.getServerSocketFactory();
			legacyFactoryOk = true;
		    } catch (Exception e) {
			sc = loadKeyStore(KEYSTORE_FILE, BASIC_SSL_PROTOCOL);
			if (sc != null)
			{
			    socketFactory = sc.getSocketFactory();
			    serverSocketFactory = sc.getServerSocketFactory();
			    legacyFactoryOk = true;
			}
		    }
		}
	    }
	}
	// The newer keystore is loaded in every mode: legacy mode tries the legacy and then the
	// degraded protocol, while strict mode tries only TLSv1.2 with no fallback.
	SSLContext sc = null;
	if (isLegacyMode())
	{
	    sc = loadKeyStore(KEYSTORE_FILE_NEW, LEGACY_SECURITY_MODE_PROTOCOL);
	    if (sc != null)
	    {
    	        socketFactoryNew = sc.getSocketFactory();
    	        serverSocketFactoryNew = sc.getServerSocketFactory();
                newFactoryOK = true;
	    }
	    else
	    {
            	 sc = loadKeyStore(KEYSTORE_FILE_NEW, DEGRADED_LEGACY_SECURITY_MODE_PROTOCOL);
        	 if (sc != null)
        	 {
        	     socketFactoryNew = sc.getSocketFactory();
        	     serverSocketFactoryNew = sc.getServerSocketFactory();
            	     newFactoryOK = true;
        	 }
	    }
	}
	else
	{
	    sc = loadKeyStore(KEYSTORE_FILE_NEW, COMPLIANT_SECURITY_MODE_PROTOCOL);
	    if (sc != null)
	    {
    	        socketFactoryNew = sc.getSocketFactory();
    	        serverSocketFactoryNew = sc.getServerSocketFactory();
                newFactoryOK = true;
	    }
	}
    }

    /**
     * This method will load the key store file provided.
     * This method throws no errors. If the keystore could not be loaded properly,
     * it returns null.
     * 
     * @return an SSLContext if loaded properly, null if not.
     */
    private SSLContext loadKeyStore(String fileName, String protocol) {
	InputStream keyFile = null;
	SecureRandom sr = null;
	try
	{
	    // If SHA2DRBG is unavailable, sr stays null and SSLContext.init uses the default
	    // SecureRandom, so this only logs a warning.
	    sr = SecureRandom.getInstance("SHA2DRBG");
	}
	catch (NoSuchAlgorithmException e)
	{
	    logger.warning("No SHA2DRBG");
	}
	try {
	    // Any failure from here on is logged and becomes a null return, which the constructor
	    // takes as its cue to try the next protocol.
	    final SSLContext sc = SSLContext.getInstance(protocol);
	    final KeyManagerFactory keyManagerFactory = KeyManagerFactory
		    .getInstance(KeyManagerFactory.getDefaultAlgorithm());
	    final KeyStore keyStore = KeyStore.getInstance("JKS");
	    // A relative resource name resolves against this class's package, so the keystore files
	    // must be on the classpath beside it.
	    keyFile = this.getClass().getResourceAsStream(fileName);
	    keyStore.load(keyFile, KEYSTORE_PASS);
	    keyManagerFactory.init(keyStore, KEYSTORE_PASS);
	    final TrustManagerFactory trustManagerFactory = TrustManagerFactory
		    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
	    // The same keystore supplies both the local key and the trusted certificates, so peers are
	    // checked against entries in this one file.
	    trustManagerFactory.init(keyStore);
	    sc.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), sr);
	    return sc;
	} catch (Exception e) {
	    logger.error(
		    "Could not load keystore " + fileName + " properly.  Cannot continue.",
		    "NISSLConnectionFactory", "<init>", null);
	    logger.throwable(e);
	} finally {
	    // The stream is closed on success and on failure; a close error is only logged and does
	    // not change the result.
	    if (keyFile != null) {
		try {
		    keyFile.close();
		} catch (IOException e2) {
		    logger.throwable(e2);
		}
	    }
	}
	return null;
    }

    /**
     * Will return the implementation of the NIConnectionFactory.  This method
     * will always return the same instance.
     * @return the implementation of the NIConnectionFactory.
     */
    static NISSLConnectionFactory getSSLConnectionFactory() {
	return connectionFactory;
    }

    /**
     * Port 1751 uses the newer-keystore factory and any other port the older one; the chosen pair
     * must have loaded, which getSocketFactoryStatus reports.
     */
    public Socket createNewSocket(InetAddress address, int port, boolean legacy)
	    throws IOException {
	if (port == 1751)
	{
	    return getSecureSocket(socketFactoryNew.createSocket(address, port), legacy);
	}
	return getSecureSocket(socketFactory.createSocket(address, port), legacy);
    }

    /**
     * Same port routing as the two-argument form, with the local end also bound to localAddr and
     * localPort.
     */
    public Socket createNewSocket(InetAddress address, int port, InetAddress localAddr, int localPort, boolean legacy)
	    throws IOException {
	if (port == 1751)
	{
	    return getSecureSocket(socketFactoryNew.createSocket(address, port, localAddr, localPort), legacy);
	}
	return getSecureSocket(socketFactory.createSocket(address, port, localAddr, localPort), legacy);
    }

    /**
     * Returns null for a null or non-SSL socket; otherwise it returns the same socket with only
     * the non-weak supported suites enabled.
     */
    private ServerSocket getSecureServerSocket(ServerSocket socket, boolean legacy)
    {
	if ((socket == null) || !(socket instanceof SSLServerSocket))
	{
	    return null;
	}
	final SSLServerSocket serverSocket = (SSLServerSocket) socket;
	// The filter starts from the supported suites rather than the default enabled ones, so any
	// supported suite that passes ends up enabled.
	serverSocket.setEnabledCipherSuites(removeWeakCiphers(serverSocket.getSupportedCipherSuites()));
	return serverSocket;
    }
    /**
     * Needs no factory state, so it works on any socket; a null or non-SSL socket gives null
     * rather than an exception.
     */
    public static Socket getSecureSocket(Socket socket, boolean legacy)
    {
	if ((socket == null) || !(socket instanceof SSLSocket))
	{
	    return null;
	}
	SSLSocket sslSocket = (SSLSocket)socket;
	sslSocket.setEnabledCipherSuites(removeWeakCiphers(sslSocket.getSupportedCipherSuites()));
	return sslSocket;
	
    }
    public ServerSocket createNewServerSocket(int port, boolean legacy) throws IOException {
	if (port == 1751)
	{
	    return getSecureServerSocket(serverSocketFactoryNew.createServerSocket(port), legacy);
	}
	return getSecureServerSocket(serverSocketFactory.createServerSocket(port), legacy);
    }

    /**
     * A backlog of 0 requests the implementation default, and address picks the local interface to
     * listen on.
     */
    public ServerSocket createNewServerSocket(int port, InetAddress address, boolean legacy)
	    throws IOException {
	if (port == 1751)
	{
	    return getSecureServerSocket(serverSocketFactoryNew.createServerSocket(port, 0, address), legacy);
	}
	return getSecureServerSocket(serverSocketFactory.createServerSocket(port, 0, address), legacy);
    }

    /**
     * The four inherited overrides all pass legacy as false and otherwise delegate unchanged.
     */
    @Override
    public Socket createNewSocket(InetAddress address, int port)
	    throws IOException {
	return createNewSocket(address,port,false);
    }

    @Override
    public Socket createNewSocket(InetAddress address, int port,
	    InetAddress localAddr, int localPort) throws IOException {
	return createNewSocket(address,port, localAddr, localPort,false);
    }

    @Override
    public ServerSocket createNewServerSocket(int port)
	    throws IOException {
	return createNewServerSocket(port, false);
    }

    @Override
    public ServerSocket createNewServerSocket(int port,
	    InetAddress address) throws IOException {
	return createNewServerSocket(port, address,false);
    }

}
