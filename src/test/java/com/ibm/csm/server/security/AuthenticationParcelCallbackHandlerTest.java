/*
 * Checks that the login callback handler fills the standard name and password callbacks and the
 * server's certificate and token callbacks from an authentication parcel. It covers a user parcel
 * passed through two nested handlers and a parcel that carries only a token.
 */
package com.ibm.csm.server.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.csm.common.communication.AuthenticationParcel;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.junit.jupiter.api.Test;

class AuthenticationParcelCallbackHandlerTest {

    @Test
    void fillsTheCallbacksThatALoginModuleAsksFor() throws Exception {
        // The outer handler wraps an inner one and is built with the flag set. The test expects
        // the name "Admin" to come back as "admin", and the null password to arrive as an empty
        // array rather than null.
        AuthenticationParcelCallbackHandler handler = new AuthenticationParcelCallbackHandler(
                new AuthenticationParcelCallbackHandler(new AuthenticationParcel("Admin", null)), true);
        NameCallback name = new NameCallback("Name: ");
        PasswordCallback password = new PasswordCallback("Password: ", false);
        CertificateCallback certificate = new CertificateCallback();
        LtpaTokenCallback token = new LtpaTokenCallback();

        handler.handle(new Callback[] { name, password, certificate, token });

        assertEquals("admin", name.getName());
        assertArrayEquals(new char[0], password.getPassword());
        assertNull(certificate.getCertificate());
        assertNull(token.getLtpaToken());
    }

    @Test
    void handsOnTheTokenOfATokenLogin() throws Exception {
        LtpaTokenCallback token = new LtpaTokenCallback();
        // A parcel built from a single string fills the token callback with that string unchanged.
        new AuthenticationParcelCallbackHandler(new AuthenticationParcel("t0k3n")).handle(new Callback[] { token });
        assertEquals("t0k3n", token.getLtpaToken());
    }
}
