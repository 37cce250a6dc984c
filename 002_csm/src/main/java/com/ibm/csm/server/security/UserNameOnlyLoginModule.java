package com.ibm.csm.server.security;

import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.server.log.Log;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.login.LoginException;

/**
 * 
 * <p>
 *   UserNameOnlyLoginModule implements a JAAS login module plugin
 *   allowing the use of username alone to create a subject.
 * 
 */
public class UserNameOnlyLoginModule extends LoginModule {

    /* ******************************************************************************
     * initialize private data
     * ******************************************************************************/
    private NameCallback nameCallback     = new NameCallback("Name: ");
    
    /* *******************************************************************************
     *  Implement Abstract Methods 
     * *******************************************************************************/

    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#checkCredentials()
     */
    @Override
    protected final boolean checkCredentials() throws LoginException {
        final String METHOD = "checkCredentials";
         Log.entry(this,METHOD,"UserNameOnlyLoginModule");

        try
        {
            getCallbackHandler().handle(new Callback[] { nameCallback });
        } catch (Exception e){Log.exception(this, METHOD, e);}
        
        return nameCallback.getName() != null;    // authentication passes when a name was supplied
    }

    /* (non-Javadoc)
     * @see com.ibm.csm.server.security.LoginModule#getGroupsForUser()
     */
    @Override
    protected CSMGroupPrincipal[] getGroupsForUser() throws LoginException {
        return null;
    }

    @Override
    protected String getUsername() {
        return nameCallback.getName();
    }

    @Override
    protected int getPrincipalTypeToCreate() {
        return 0;
    }
}
