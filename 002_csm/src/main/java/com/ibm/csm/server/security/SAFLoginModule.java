/*
 * Authenticates a z/OS user by collecting a user name, facility and token through the callback
 * handler, confirming through SAFAuthenticator that the token decrypts to that user, and then
 * checking the user's permission on the facility. localInitialize has to run before
 * checkCredentials, because it sets the callBack fields and the iszOS flag that checkCredentials
 * reads. Only after the permission check passes does checkCredentials call the parent commit.
 * Group membership is looked up separately through WebSphereUserRegistry, with each name passed
 * through stripRealm. Off z/OS, checkCredentials returns false without calling SAF.
 */
package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.SAFAuthenticator;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.util.CollectionUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

/**
 * Validates the <i>userName</i> against the supplied token through SAF
 * and checks the user's permission on the supplied facility.
 *
 */
public class SAFLoginModule extends LoginModule {
    /* *******************************************************************************
     *  Initialize private Data
     * *******************************************************************************/
    private final NameCallback     userNameCallback = new NameCallback   ("Name: ");
    /**
     * The callbacks are final, so handle fills these same instances, and localInitialize and
     * getUsername later read the values back from them.
     */
    private final TextInputCallback facilityCallback = new TextInputCallback("Facility: ");
    private final TextInputCallback tokenCallback = new TextInputCallback("Token: ");


    /**
     * This is compared case-insensitively with the os.name property, which defaults to "none", so
     * a missing property counts as not z/OS.
     */
    private static final String OSNAME_ZOS = "z/OS";
    private static final String OSNAME_PROPERTY = "os.name";
    public static final String DEFAULT_FACILITY = "ANT.REPLICATIONMANAGER";
    
    private boolean debugEnabled  = true; 

    // request authentication ( log in ) 
    private boolean succeeded = false;
    
    /**
     * Each field stays null when its callback yields null or an empty string, so an empty facility
     * stops checkCredentials before any SAF call.
     */
    private String callBackUsername = null;
    private String callBackToken = null;
    private String callBackFacility = null;
    // If platform is not a mainframe, we don't need to go any further
    private boolean iszOS;
    /* *******************************************************************************
     *  Implement Protected Methods 
     * *******************************************************************************/

    /**
     * initialize gets the Name, facility and token Callbacks from the
     * callback handler.
     */
    @Override
    public void localInitialize() {
        final String METHOD = "localInitialize";
        Log.debug(this, METHOD, "Who is the server running under: "+SAFAuthenticator.getPlatformUser());
        // iszOS is set before the callbacks are handled, so it is already valid even if handle
        // throws and the method returns early.
        iszOS = iszOS();

        if (null == userNameCallback || null == facilityCallback || null == tokenCallback) {
            Log.exit(this, METHOD, "at least one callback was null.");
            return;
        }

        try {
            // A single handle call fills all three callbacks. If it throws, the callBack fields
            // stay null, and checkCredentials later takes its facility-missing branch and returns
            // false.
            getCallbackHandler().handle(new Callback[] {userNameCallback, facilityCallback, tokenCallback});
        } catch(IOException | UnsupportedCallbackException e) {
            Log.exception(this, METHOD, e);
            return;
        }

        if (null == userNameCallback.getName() || userNameCallback.getName().isEmpty() ) {
        	Log.debug(this, METHOD, "Username Callback was null or empty");
        } else {
        	callBackUsername = userNameCallback.getName();
        }

        if (null == facilityCallback.getText() || facilityCallback.getText().isEmpty()) {
            Log.debug(this, METHOD, "Facility Callback was null or empty");
        } else {
        	Log.debug(this, METHOD, "Setting facility to : "+facilityCallback.getText());
        	
        	callBackFacility = facilityCallback.getText();
        }
        
        if (null == tokenCallback.getText() || tokenCallback.getText().isEmpty()) {
            Log.debug(this, METHOD, "Token Callback was null or empty");
        } else {
        	callBackToken = tokenCallback.getText();
        }
    }

    /**
     * @return true if the server is running on z/OS
     */
    public boolean iszOS() {
        if (System.getProperty(OSNAME_PROPERTY, "none").equalsIgnoreCase(OSNAME_ZOS)) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#checkCredentials()
     */
    @Override
    protected boolean checkCredentials() throws LoginException {
        final String METHOD = "checkCredentials";
        Log.entry(this,METHOD,"SAFLoginModule");
        succeeded = false;
        
        if(iszOS){
            try{
                // Login needs a facility and a handler here, but the token and user name may still
                // be null and are passed on unchanged.
                if (null != callBackFacility && null != getCallbackHandler()) {
                    if (debugEnabled) {
                        Log.debug(this, METHOD, "Using Custom logic to obtain ZOS_USERID");
                    }
                    // The token must match the user before the permission check, so
                    // checkPermission only ever sees a name the token vouched for.
                    if(validateTokenAndUser()) {
                        //If the user has permission on the supplied facility, allow login.
                        if(SAFAuthenticator.checkPermission(callBackUsername,callBackFacility)){
                            // succeeded is set before super.commit, so it stays true even if
                            // commit throws into the catch below.
                            succeeded = true;
                            super.commit();
                        } else {
                            succeeded = false;
                        }
                        Log.debug(this, METHOD, "Permissions check on "+callBackUsername+" With facility  "+callBackFacility+" succeded ? "+succeeded);
                    } else {
                        Log.debug(this, METHOD, "Token did not match");
                    }
                } else {
                    Log.debug(this, METHOD, "CallbackHandler was null");
                }
            } catch(Exception ex) {
                Log.exception(this, METHOD, ex);
            }
        } else {
            Log.debug(this, METHOD, "platform wasnt zOS unable to use SAF to login");
        }
        if (debugEnabled) {
            Log.debug(this,METHOD,"login() exit");
        }
        return succeeded;
    }

    /**
     * Decrypts the supplied token and checks that it belongs to the supplied user.
     * @return true if token and user match.
     */
    private boolean validateTokenAndUser(){
        final String METHOD = "validateTokenAndUser";
        // The result of the SAFAuthenticator check is returned unchanged; a null token or user is
        // passed through as is.
        if(SAFAuthenticator.decryptAndCheckUserFromToken(callBackToken, callBackUsername)) {
            return true;
        } else {
            return false;
        }
    }
    
    
    
    /* *******************************************************************************
     * overriding Abstract methods from LoginModule
     * *******************************************************************************/
    @Override
    protected String getUsername() {
        // This reads the callback directly rather than callBackUsername, so an empty name comes
        // back as an empty string, not null.
        return userNameCallback.getName();
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#getGroupsForUser()
     */
    @Override
    protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException {
        final String METHOD = "getGroupsForUser";
        Log.entry(this, METHOD);
        try {
            // Groups come from the WebSphere user registry even though the credentials were
            // checked through SAF.
            List<String> groups = new WebSphereUserRegistry().getGroupsForUser(getUsername());
            
            // A null group list returns null, while an empty list falls through to the empty-array
            // return below, so callers see two different no-group results.
            if ( groups == null ) {
                Log.exit(this, METHOD,"null grps.");
    
                return null;
            }
            
            ArrayList<CSMGroupPrincipal> groupPrincipals = new ArrayList<CSMGroupPrincipal>(groups.size());
            
            // all groups are added as principals. A CSMGroupPrincipal is 
            // added for every group.
            for ( String g : groups ) {
                groupPrincipals.add(new CSMGroupPrincipal(WebSphereUserRegistry.stripRealm(g)));
            }
            
            if ( groupPrincipals.isEmpty() ) {
                Log.exit(this, METHOD,"empty principles.");
                
                return new CSMGroupPrincipal[0];
            }
         
            Log.exit(this, METHOD," principles size: "+groupPrincipals.size());

            return CollectionUtils.toArray(groupPrincipals);
        } catch(Exception ex) {
            Log.exception(this, "getGroupsForUser", ex);
            // Any failure, including one from the registry, is rethrown as a LoginException that
            // carries only the original message.
            throw new LoginException(ex.getMessage());
        }
    }

    @Override
    protected int getPrincipalTypeToCreate() {
        // Returns 0, the same value UserNameOnlyLoginModule returns from this method.
        return 0; 
    }
}
