/*
 * Authenticates a login by client certificate. checkCredentials asks the callback handler to fill
 * a CertificateCallback, validates the certificate with a CertificateVerifier and keeps the
 * returned alias as the username. localInitialize must run first, because it builds that verifier
 * from the configured keystore settings, which JAAS options can override. The module supplies no
 * groups.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.auth.CertificateVerifier;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.log.Log;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;

import javax.security.auth.callback.Callback;
import javax.security.auth.login.LoginException;

public class CertificateLoginModule extends LoginModule
{

    /**
     * Each instance holds its own verifier, set by localInitialize.
     */
    private CertificateVerifier certVerifier = null;
    /**
     * Keys looked up in the JAAS options map; the password key also serves as the fallback
     * password value when configuration has none.
     */
    private static final String KEYSTORE = "keystore";
    private static final String KEYSTORE_PASSWORD = "password"; 

    /**
     * One callback object per instance, reused on every check, so the entry trace shows the
     * certificate from the previous attempt or null.
     */
    private CertificateCallback certificateCallback;
    private String certificateAlias = null;

    public CertificateLoginModule()
    {
        certificateCallback = new CertificateCallback();
    }

    protected boolean checkCredentials() throws LoginException
    {
        final String METHOD = "checkCredentials";
        Log.entry(this, METHOD, (certificateCallback.getCertificate() == null ? "null" : certificateCallback.getCertificate().toString() ) );
        
        //get the certificate from the callback handler
        try 
        {
            getCallbackHandler().handle(new Callback[] { certificateCallback });
        }
        catch (Exception ex)
        {
            Log.exception(this, METHOD, ex);
            // Any failure in the handler, including an unsupported callback, becomes a
            // LoginException, and the original cause is only logged.
            throw new LoginException("Unable to get certificate from callback.");
        }
        
        Certificate certificate = certificateCallback.getCertificate();
        // No certificate is a plain failed check rather than an exception.
        if (certificate == null)
        {
            return false;
        }

        Log.trace(this, METHOD, "Checking cert " + certificate.toString() + " call back " + certificateCallback.toString() );
        //check if this certificate is a valid one
        
        try
        {
            // The alias returned by validate becomes the username, while an invalid certificate
            // throws instead of returning false.
            certificateAlias = certVerifier.validate(certificate);
            return true;
        }
        catch(GeneralSecurityException gse)
        {
            throw new LoginException("Invalid certificate provided");
        }
        
    }
    
    protected String getUsername() 
    {
        return certificateAlias;
    }
    

    protected final void localInitialize()
    {
        Log.entry(this, "localInitialize");
        //what keyStore do we want to use
        //  default place is etc/csmTrust.jks
        String keyStoreFile = CSMConfiguration.get("communications.authStore", "etc/csmTrust.jks");
        String keyStorePassword = CSMConfiguration.get("communications.authStorePwd", KEYSTORE_PASSWORD);
        // JAAS options take precedence over configuration for the keystore file and its password,
        // and each is checked separately.
        String jaasSpecifiedKeyStoreFile = (String) options.get(KEYSTORE);
        
        if (jaasSpecifiedKeyStoreFile != null)
        {
            Log.debug(this, "localInitialize", KEYSTORE + " was specified as" + jaasSpecifiedKeyStoreFile);
            keyStoreFile = jaasSpecifiedKeyStoreFile;
        }
        
        String jaasSpecifiedKeyStorePass = (String) options.get(KEYSTORE_PASSWORD);
        if (jaasSpecifiedKeyStorePass != null)
        {
            keyStorePassword = jaasSpecifiedKeyStorePass;
        }

        //Load up the certificate verifier
        certVerifier = new CertificateVerifier(keyStoreFile, keyStorePassword);
        Log.exit(this, "localInitialize");
    }

    /**
     * Null signals that this module supplies no groups of its own.
     */
    protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException
    {
        //this does not have access to groups
        return null;
    }

    protected int getPrincipalTypeToCreate()
    {
        return 2;
    }
}
