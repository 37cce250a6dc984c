/*
 * Checks a certificate against a keystore that is loaded once, when the object is built: init
 * opens the file, loads it with the given password and can trace its aliases. validate finds the
 * alias that holds that exact certificate and takes the entry's chain, or the lone trusted
 * certificate. It then runs PKIX path validation with the keystore's trusted entries as anchors
 * and revocation checking off. The loaded keyStore is the only state that init, validate and
 * isValidAlias share, and each constructor runs init before either query can be called.
 */
package com.ibm.csm.auth;

import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.util.Arrays;
import java.util.Enumeration;

/**
 * <p>
 * CertificateVerifier handles validation of X.509 certificates against those found in a defined source of trusted certificates 
 * contained in a keystore. 
 * </p>
 */
public final class CertificateVerifier {

	private static final String		DEFAULT_KEY_STORE_FILE = "";

	private static final String		DEFAULT_KEY_STORE_PASSWORD = "";
	/**
	 * init reads this type, and the shown code has no way to change it, so the keystore is always
	 * loaded as JKS.
	 */
	private static final String		DEFAULT_KEY_STORE_TYPE = "JKS";

    private String                  keyStoreFile = DEFAULT_KEY_STORE_FILE;
    private String                  keyStorePasswd = DEFAULT_KEY_STORE_PASSWORD;
	private String					keyStoreType = DEFAULT_KEY_STORE_TYPE;
	private KeyStore				keyStore = null;
	
	
 	/**
 	 * Default constructor.
 	 */
    public CertificateVerifier() {
    	init( DEFAULT_KEY_STORE_FILE, DEFAULT_KEY_STORE_PASSWORD );
    }

 	/**
 	 * Secondary constructor.
 	 * @param keyStoreFile - name of the keystore file
 	 * @param keyStorePasswd - keystore password
 	 */
    public CertificateVerifier( String keyStoreFile, String keyStorePasswd ) {
    	init( keyStoreFile, keyStorePasswd );
    }

	private void init( String keyStoreFile, String keyStorePasswd ) {
		final String		METHOD = "init(String,String)";
		Log.entry( this, METHOD );
		FileInputStream		keyStoreIn = null;

		try {
			StringBuffer		traceText = new StringBuffer( "keyStoreFile=" );
			// Alias listing is only emitted when this configuration flag is set; it defaults to
			// false.
			boolean				debugTrace = CSMConfiguration.get( "com.ibm.csm.auth.debug", false );

			traceText.append( keyStoreFile ).append( ", keyStoreType=" ).append( keyStoreType );
			Log.trace(  this, METHOD, traceText.toString() );

			keyStore = KeyStore.getInstance( keyStoreType );
			keyStoreIn = new FileInputStream( keyStoreFile );
			// A null password is passed through to KeyStore.load, which then loads without
			// checking the keystore's integrity.
			char[]				passwd = (keyStorePasswd == null ? null : keyStorePasswd.toCharArray() );

			keyStore.load( keyStoreIn, passwd );

			if ( debugTrace ) {
				traceText = new StringBuffer( "Listing all aliases found in keystore:\n" );
				
				Enumeration<String>	aliases = keyStore.aliases();
				
				while ( aliases.hasMoreElements() ) {
					traceText.append( aliases.nextElement() + "\n" );
				}

				Log.trace(  this, METHOD, traceText.toString() );
			}
		}
		catch ( Exception e ) {
			// Any load failure is logged and not rethrown, so construction still completes.
			Log.exception(  this, METHOD, e );
		}
		finally {
			// The stream is closed whether or not the load succeeded; a close failure is only
			// logged.
			if ( keyStoreIn != null ) {
				try {
					keyStoreIn.close();
				}
				catch ( IOException ioe ) {
					Log.exception(  this, METHOD, ioe );
				}
			}
			Log.exit( this, "init(String, String)" );
		}
	}	

	/**
	 * This method validates the certificate chain stored in the keystore under the alias of the given certificate.
	 * @param cert - certificate to be matched against certificates in keystore.
	 * @return alias found in keystore
	 * 
	 * @throws GeneralSecurityException The certificate is not trusted or its certificate path cannot be validated.
	 */
	public String validate( Certificate cert ) throws GeneralSecurityException {
		final String		METHOD = "validate(Certificate)";
		Log.entry( this, METHOD + cert.getType() + " " + cert.toString() );

		try {
			String			alias = keyStore.getCertificateAlias( cert );
			
			Log.trace(  this, METHOD, "certificate alias is: " + alias );
			
			if ( alias == null ) {
				Log.trace(  this, METHOD, "alias '" + alias + "' not found in keystore.");
				throw new GeneralSecurityException( "Certificate is not a trusted certificate." );
			}
			
			// getCertificateChain returns a chain only for key entries and returns null for
			// trusted-certificate entries, hence the fallback below.
			Certificate[]		certificates = keyStore.getCertificateChain( alias );

			// Fall back to a single trusted certificate entry when there is no chain.
			if ( certificates == null && keyStore.isCertificateEntry( alias ) ) {
				certificates = new Certificate[] { keyStore.getCertificate( alias ) };
			}

			if ( certificates == null ) {
				Log.trace(  this, METHOD, "no certificates found in keystore.");
				throw new GeneralSecurityException( "Certificate is not a trusted certificate." );
			}

			CertificateFactory certFact = CertificateFactory.getInstance( cert.getType() );
			// The chain is turned into a CertPath in stored order, which for a key entry runs from
			// the entry's own certificate toward the root.
			CertPath certpath = certFact.generateCertPath( Arrays.asList( certificates ) );
 
			// Every trusted-certificate entry in the keystore becomes a trust anchor. If there are
			// none, this throws a GeneralSecurityException, which reaches the last catch.
			PKIXParameters pkixparms = new PKIXParameters( keyStore );
			// No CRL or OCSP lookups are made, so a revoked certificate still passes.
			pkixparms.setRevocationEnabled( false );

			CertPathValidator validator = CertPathValidator.getInstance( CertPathValidator.getDefaultType() );
			validator.validate( certpath, pkixparms );
			
			return alias;
		}		
		catch ( KeyStoreException kse ) {
			Log.exception( this, METHOD, kse );
			throw new CertPathValidatorException( "Unable to validate due to keystore problem", kse );
		}		
		catch ( CertificateException ce ) {
			Log.exception( this, METHOD, ce );
			throw ce;
		}		
		catch ( CertPathValidatorException cpve ) {
			Log.exception( this, METHOD, cpve );
			throw cpve;
		}		
		catch ( GeneralSecurityException gse ) {
			Log.exception( this, METHOD, gse );
			throw gse;
		}
		finally {
			Log.exit( this, METHOD );
		}
	}

	/**
	 * Returns false instead of throwing on any failure, including a keystore that never loaded.
	 */
	public final boolean isValidAlias( String alias ){
		try {
			return keyStore.containsAlias( alias ); 
		}
		catch ( Exception e ) {
			Log.exception( this, "isValidAlias", e );
			return false;
		}
	}
	
}
