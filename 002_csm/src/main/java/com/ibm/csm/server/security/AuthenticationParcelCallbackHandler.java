/*
 * Feeds credentials from one AuthenticationParcel into JAAS callbacks. Each supported callback
 * type in the array is filled from the parcel, and any other type is skipped without an exception.
 * The second constructor reuses another handler's parcel and adds the option of lower-casing the
 * username.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.communication.AuthenticationParcel;

import java.io.IOException;
import java.util.Locale;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

public class AuthenticationParcelCallbackHandler implements CallbackHandler
{
    private AuthenticationParcel authParcel = null;
    private boolean isUsernameCaseInsensitive = false;

    public AuthenticationParcelCallbackHandler(AuthenticationParcel authParcel)
    {
        this.authParcel = authParcel;
    }
    
    /**
     * Shares the original handler's parcel reference and takes the case flag only from the
     * argument, not from the original handler.
     */
    public AuthenticationParcelCallbackHandler(AuthenticationParcelCallbackHandler originalHandler, boolean isUsernameCaseInsensitive)
    {
        this.authParcel = originalHandler.authParcel;
        this.isUsernameCaseInsensitive = isUsernameCaseInsensitive;
    }

    @Override
    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException
    {
        // A null array is treated as nothing to do.
        if (callbacks == null)
        {
            return;        
        }
        
        for(int i=0; i < callbacks.length; i++)
        {
            if (callbacks[i] instanceof NameCallback)
            {
                NameCallback nameCallback = (NameCallback)callbacks[i];
                String username = authParcel.getUsername();
                
                // Using the root locale keeps the result independent of the server's default
                // locale, so the same name always maps to the same lower-case form.
                if (isUsernameCaseInsensitive) 
                {
                    // Lower-cases with the root locale.
                    username = username.toLowerCase(Locale.ROOT);
                }
                
                nameCallback.setName(username);
            }
            else if (callbacks[i] instanceof PasswordCallback)
            {
                PasswordCallback passCallback = (PasswordCallback)callbacks[i];
                String password = authParcel.getPassword();

                // A missing password becomes an empty char array, so the password callback is
                // always set.
                if (password == null)
                {
                    password = "";
                }
                
                passCallback.setPassword(password.toCharArray());
            }
            else if (callbacks[i] instanceof CertificateCallback)
            {
                CertificateCallback certCallback = (CertificateCallback)callbacks[i];
                // With no certificate in the parcel, the callback is left untouched and keeps
                // whatever it already held.
                if(authParcel.hasCertificate())
                {
                    certCallback.setCertificate(authParcel.getCertificate());
                }
            }
            else if (callbacks[i] instanceof LtpaTokenCallback)
            {
                LtpaTokenCallback ltpaCallback  = (LtpaTokenCallback)callbacks[i];
                ltpaCallback.setLtpaToken(authParcel.getToken());
            }
            else if (callbacks[i] instanceof TextInputCallback)
            {
                // Prompts are matched whole, ignoring case and including the colon and trailing
                // space; a prompt matching neither leaves the text unset.
                if (((TextInputCallback)callbacks[i]).getPrompt().compareToIgnoreCase("Facility: ") == 0) 
                {
                    ((TextInputCallback)callbacks[i]).setText(authParcel.getFacility());
                }
                
                if (((TextInputCallback)callbacks[i]).getPrompt().compareToIgnoreCase("Token: ") == 0) 
                {
                    ((TextInputCallback)callbacks[i]).setText(authParcel.getSafToken());
                }
            }
        }
    }

}
