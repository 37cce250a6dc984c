package com.ibm.csm.server.user;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListListener;
import com.ibm.csm.common.communication.AuthenticationParcel;
import com.ibm.csm.common.events.SetDCEvent;
import com.ibm.csm.common.events.UserActionDCEvent;
import com.ibm.csm.common.iface.UserMgrInterface;
import com.ibm.csm.common.ldap.LDAPConfiguration;
import com.ibm.csm.common.ldap.LDAPConfigurationResult;
import com.ibm.csm.common.permission.LogonPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;
import com.ibm.csm.common.results.AuthenticationResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.results.TokenAuthenticateResult;
import com.ibm.csm.common.results.TokenRequestResult;
import com.ibm.csm.common.results.query.DualControlEventInfo;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMLDAPCredential;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ldap.LDAPRegistry;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.AuthenticationParcelCallbackHandler;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.security.CSMLDAPSecurityException;
import com.ibm.csm.server.security.CSMLoginException;
import com.ibm.csm.server.security.JAASConfiguration;
import com.ibm.csm.server.security.LDAPRESTCall;
import com.ibm.csm.server.security.UserRegistryFactory;
import com.ibm.csm.server.session.DualControlManager;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.tools.FileTools;
import com.ibm.csm.wlp.tools.WLPServerDocument;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.Principal;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * The User Manager Administration implementation.
 */
public class UserMgr implements UserMgrInterface
{
	private static UserMgr userMgr = new UserMgr();
	
    /**
     * The default profile name for CSMServer
     */
    public static final String DEFAULT_SECURITY_PROFILE_NAME = "CSMServer";
    
    /**
     * The profile name used for this server.
     */
    private static final String profileName = CSMConfiguration.get("security.profile", DEFAULT_SECURITY_PROFILE_NAME);

    // CSMAuth service URIs
    public static final String GETGROUPS_SERVICE = "/CSMAuth/web/auth/getGroups";
    public static final String GETUSERS_SERVICE = "/CSMAuth/web/auth/getUsers";
    
    private static final String DIRECTORY_SEPARATOR = System.getProperty("file.separator", "/");
    private static final String SERVER_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));
    
    // The BasicRegistry file is in the registries directory under the server home
    private static final String SERVER_REGISTRIES = SERVER_HOME + DIRECTORY_SEPARATOR + "registries";
    private static final String SERVER_XML_FILENAME = "basicregistry.xml";
    private static final File BASICREGISTRY_FILE = new File(SERVER_REGISTRIES + DIRECTORY_SEPARATOR + SERVER_XML_FILENAME);

    private static final String PASSWORD_ENCODING = CSMConfiguration.get("csm.server.basic.password.encoding", "hash");

    // A server with no basic registry yet gets one with its administrator (the user the database
    // gives the administrator role, db.init.user) and its first password (db.init.password, by
    // default the default password).
    static {
        if (!SystemUtils.isZOS() && !BASICREGISTRY_FILE.exists()) {
            userMgr.addUserToRegistry(CSMConfiguration.get("db.init.user", userMgr.DEFAULT_USERNAME), CSMConfiguration.get("db.init.password", userMgr.DEFAULT_PASSWORD), false);
        }
    }

    private static final int MAX_LENGTH = 104;
    
    private final String DEFAULT_PASSWORD = "passw0rd";
    private final String DEFAULT_USERNAME = "csmadmin";

    private static final String[] INVALID_CHARACTERS = { "\"", "/", "\\", "[", "]", ":", ";", "|", "=", ",", "+", "*", "?", "<", ">", "'", "{", "}", "$", "^", "(", ")", "&", "%", " ", "\t", "#" };
    
    public static final String EMPTY_STR = "";
    
    //The token map used for token authentication in CSMRest API
    private Hashtable<String, TokenRequestResult> tokenMap = new Hashtable<String, TokenRequestResult>();
    //the max expired time for token, default is two hours
    public static final int MAX_TOKEN_EXPIRED_TIME_MILLISECS = 2*3600*1000;

    public static synchronized UserMgr getUserMgr() {
        return userMgr;
    }

    /**
     * The <code>addUser</code> method adds a new user to the server.
     * 
     * @param username The name of the user to add.
     * @param password The password for the new user.
     * @param role The <code>UserRole</code> determines the permissions for the
     * user.
     */
    public RMCmdResult addUser(String username, String password, CSMUserRole role) throws CSMException {
        final String METHOD = "addUser";
        Log.entry(this, "addUser");

        // can't add users on zOS platforms
        if (SystemUtils.isZOS()) {
            Log.error(this, "addUser", "Running on z/OS System: command invalid");
            Log.exit(this, "addUser");
            return new RMCmdResult("IWNR4048E", new String[] { });
        }
        
        if (role == null) {
            Log.error(this, "addUser", "Null role passed in as argument.");
            Log.exit(this, "addUser");
            return new RMCmdResult("IWNR4019E", new String[] { });
        }
        
        if (username == null || username.equals(EMPTY_STR)) {
            Log.error(this, "addUser", "Null username passed in as argument.");
            Log.exit(this, "addUser");
            return new RMCmdResult("IWNR4009E", new String[] { });
        }

        if (password == null || password.equals(EMPTY_STR)) {
            Log.error(this, "addUser", "Null password passed in as argument.");
            Log.exit(this, "addUser");
            return new RMCmdResult("IWNR4045E", new String[] { username });
        }
        
        try {
            // make sure the user has the permissions needed to add a user
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, "addUser", "Only an Administrator can add a user.");
            Log.exit(this, "addUser");
            return new RMCmdResult("IWNR4000E", new String[] { });
        }
        
        if (!validUsername(username)) {
            Log.error(this, METHOD, "username " + username + " is invalid");
            RMCmdResult nameInvalidResult = new RMCmdResult("IWNR4043E", new String[] { username });
            Log.message(this, METHOD, nameInvalidResult);
            Log.exit(this, METHOD);
            return nameInvalidResult;
        }
        
        if (password.length() > MAX_LENGTH) {
            Log.error(this, METHOD, "password for user " + username + " is too long.");
            RMCmdResult pwInvalidResult = new RMCmdResult("IWNR4044E", new String[] { username });
            Log.message(this, METHOD, pwInvalidResult);
            Log.exit(this, METHOD);
            return pwInvalidResult;
        }
        
        String srchUserName = username.replaceAll("\\.","\\."); // replace any "." with "\."
        UserListResult userListResult = getUserIDs(srchUserName,1);
        if (userListResult.getResultType() == CmdResult.INFO) {
            if (!userListResult.getNames().isEmpty()) {
                Log.error(this, METHOD, "User " + username + " is already defined");
                RMCmdResult userExistsResult = new RMCmdResult("IWNR4042E", new String[] { username });
                Log.message(this, METHOD, userExistsResult);
                Log.exit(this, METHOD);
                return userExistsResult;
            } 
        }
        // the user doesn't exist, so add them
        
        // see if this needs to go through dual control verification
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if ( dcMgr.isDualControlEnabled() && !isInternalCaller() ) {
        	return addUserWithDualControl(dcMgr, username, password, role);
        }
        
        return addUserInternal(username, password, role);
    }
    
    public RMCmdResult addUser(UserActionDCEvent event) throws CSMException {
    	final String METHOD = "addUser";
    	
        try {
            // make sure the user has the permissions needed to add a user
            CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()), 
            		UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can add a user.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] { });
        }
        
        return addUserInternal(event.getUsername(), event.getPassword(), event.getUserRole());
    }
    
    private RMCmdResult addUserWithDualControl(DualControlManager dcMgr, String username, 
    		String password, CSMUserRole role) {
    	final String METHOD = "addUserWithDualControl";
    	Log.entry(this, METHOD);
    		
    	UserActionDCEvent dcEvent = new UserActionDCEvent(dcMgr.getCurrentUser(), 
    			UserActionDCEvent.UserActionType.ADD_USER,
    			username, password, role);
    	DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);

        if (!addResult.isError() ) {
        	dcEvent = (UserActionDCEvent)addResult.getEvents()[0];
        	Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + 
        			"added for user " + dcEvent.getRequestingUser());
    	} else {
	    	Log.trace(this, METHOD, "error adding user dc event " + dcEvent.toString());
        }
    	
    	Log.message(this, METHOD, addResult);
    	Log.exit(this, METHOD);
        // return the message from the dc manager
    	return addResult;
    }
    
    /**
     * Internal method to perform add user operation
     * 
     * @param username
     * @param password
     * @param role
     * @return
     * @throws CSMException
     */
    private RMCmdResult addUserInternal(String username, String password, CSMUserRole role) throws CSMException {
    	final String METHOD = "addUserInternal";
    	
        Log.trace(this, METHOD, "Attempting to add user " + username + " to the Basic User Registry.");
        RMCmdResult userNotCreatedResult = new RMCmdResult("IWNR4039E", new String[] { username });
        
        boolean success = addUserToRegistry(username, password, false);
        if (!success) {
            Log.message(this, METHOD, userNotCreatedResult);
            Log.exit(this, METHOD);
            return userNotCreatedResult;
        }

        CmdResult userCreatedResult = new CmdResult("IWNR4036I", new String[] { username });
        
        // The user has been added to the Basic registry, so now add the user to the policy database
        try {
            CmdResult result = CSMAccessController.grantRole(new CSMPrincipal(username), role, false);
            if (result.isError()) {
                deleteUserFromRegistry(username);
                Log.message(this, METHOD, userNotCreatedResult);
                Log.exit(this, METHOD);
                return new RMCmdResult(userNotCreatedResult.getMsgKey(), userNotCreatedResult.getInserts(), new CmdResult[] { result });
            }
            
            Log.message(this, METHOD, userCreatedResult);
            Log.exit(this, METHOD);
            return new RMCmdResult(userCreatedResult.getMsgKey(), userCreatedResult.getInserts(), new CmdResult[] { result });
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Failure to add user " + username + "to database.");
            
            // remove the user from the registry
            deleteUserFromRegistry(username);

            Log.message(this, METHOD, userNotCreatedResult);
            Log.exit(this, METHOD);
            return userNotCreatedResult;
        }
    }
        
    /**
     * The <code>deleteUser</code> method removes the given user from the
     * server.
     * 
     * @param username The name of the user to delete.
     */
    public RMCmdResult deleteUser(String username) throws CSMException {
        final String METHOD = "deleteUser";
        Log.entry(this, METHOD, " username = " + username);

        if (username == null) {
            Log.error(this, METHOD, "Null username passed in as argument.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4009E", new String[] { });
        }

        try {
            // Make sure the logged on user has permission to delete a user
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can delete a user.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] { });
        }

        RMCmdResult userNotRemovedResult = new RMCmdResult("IWNR4040E", new String[] { username });
        RMCmdResult unknownUserResult = new RMCmdResult("IWNR4021E", new String[] { username });
        RMCmdResult deleteSelfResult = new RMCmdResult("IWNR4024E", new String[] { username });
        RMCmdResult userRemovedResult = new RMCmdResult("IWNR4037I", new String[] { username });
        
        String srchUserName = username.replaceAll("\\.","\\."); // replace any "." with "\."

        // There are three cases:
        // 1.  user only exists in the Basic Registry
        // 2.  user only exists in the LDAP Registry
        // 3.  user is defined to both the LDAP and Basic Registry
        
        // First BasicRegistry...maybe we don't need to bother with LDAP
        if (SystemUtils.isZOS() || !isBasicRegistryUser(username)) {
            // There is an LDAP or RACF server for this user.  See if the user is currently
            // defined to the LDAP server
            try {
                UserListResult userListResult = getUserIDs(srchUserName,1);
                if (userListResult.getResultType() == CmdResult.INFO) {
                    if (userListResult.getNames() == null || userListResult.getNames().isEmpty()) {
                        Log.error(this, "deletUser", "User "+username+" does not exist");
                        Log.message(this, "deletUser", unknownUserResult);
                        Log.exit(this, METHOD);
                        return unknownUserResult;
                    }
                } else {
                    Log.error(this, "deletUser", "Error searching for user "+username);
                    Log.message(this, METHOD, userNotRemovedResult);
                    Log.exit(this, METHOD);
                    return userNotRemovedResult;
                }
            } catch (CSMSecurityException ex) {
                Log.error(this, METHOD, "Failure to remove user authority for user " + username);
                Log.message(this, METHOD, userNotRemovedResult);
                Log.exit(this, METHOD);
                return userNotRemovedResult;
            }
        } 
        else { // isBasicRegistryUser
            // The user is defined to the BasicRegistry.xml
            Log.trace(this, METHOD, "Basic User: attempting to delete user " + username + " from the Basic User Registry");
            
            // Make sure the user is currently defined to the file
            UserListResult userListResult = UserRegistryFactory.getUserRegistry().getUserNames( srchUserName, 1); 
            if (userListResult.getResultType() == CmdResult.INFO) {
                if (userListResult.getNames().isEmpty()) {
                    Log.error(this, "deleteUser", "User "+username+" does not exist in the registry but exists in the BasicRegistry.xml file");
                    deleteUserFromRegistry(username); // get rid of the bogus id from the BasicRegistry.xml file
                    CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
                    // Even if an error occurs deleting the user from the database, still tell the user that the
                    // user has successfully been removed since this operation is only to remove users incorrectly 
                    // defined to just the BasicRegistry.xml file
                    Log.message(this, METHOD, userRemovedResult);
                    Log.exit(this, METHOD);
                    return new RMCmdResult(userRemovedResult.getMsgKey(), userRemovedResult.getInserts(), new CmdResult[] { authResult });
                }
            }
            else { // the search for the user failed
                Log.error(this, "deleteUser", "Error searching for user " + username);
                Log.message(this, METHOD, userNotRemovedResult);
                Log.exit(this, METHOD);
                return userNotRemovedResult;
            }
            CSMPrincipal currentUser = CSMAccessController.getCurrentUser();
            if (currentUser.getName().equals(username)) {
                Log.message(this, METHOD, deleteSelfResult);
                Log.exit(this, METHOD);
                return deleteSelfResult;
            }
        }
        
        // determine if dual control needs to be used to to verify this operation
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if ( dcMgr.isDualControlEnabled() && !isInternalCaller() ) {
        	return deleteUserWithDualControl(dcMgr, username);
        }
        
        return deleteUserInternal(username);
    }

    public RMCmdResult deleteUser(UserActionDCEvent event) throws CSMException {
    	final String METHOD = "deleteUser";
    	
        try {
            // make sure the user has the permissions needed to delete a user
            CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()), 
            		UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can add a user.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] { });
        }
        
        return deleteUserInternal(event.getUsername());
    }
    
    private RMCmdResult deleteUserWithDualControl(DualControlManager dcMgr, String username) {
    	final String METHOD = "deleteUserWithDualControl";
    	Log.entry(this, METHOD);
    		
    	UserActionDCEvent dcEvent = new UserActionDCEvent(dcMgr.getCurrentUser(), 
    			UserActionDCEvent.UserActionType.DELETE_USER,
    			username);
    	DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);

        if (!addResult.isError() ) {
        	dcEvent = (UserActionDCEvent)addResult.getEvents()[0];
        	Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + 
        			"added for user " + dcEvent.getRequestingUser());
    	} else {
	    	Log.trace(this, METHOD, "error adding user dc event " + dcEvent.toString());
        }
    	Log.message(this, METHOD, addResult);
    	Log.exit(this, METHOD);
    	
        return addResult;
    }

    /**
     * Internal method to perform the delete user operation
     * 
     * @param username
     * @return
     * @throws CSMException
     */
    private RMCmdResult deleteUserInternal(String username) throws CSMException {
    	final String METHOD = "deleteUserInternal";
    	
        RMCmdResult userNotRemovedResult = new RMCmdResult("IWNR4040E", new String[] { username });
        RMCmdResult userRemovedResult = new RMCmdResult("IWNR4037I", new String[] { username });
        
        if (!SystemUtils.isZOS() && isBasicRegistryUser(username)) {
            Log.trace(this, METHOD, "Basic User: attempting to delete user " + username + " from the Basic User Registry");
            // Keep the stored password so the user can be put back into the
            // BasicRegistry.xml file if removing access fails
            String encryptedPW = getUserPassword(username);
            
            boolean success = deleteUserFromRegistry(username);
            if (!success) {
                Log.message(this, METHOD, userNotRemovedResult);
                Log.exit(this, METHOD);
                return userNotRemovedResult;
            }
        
            // Remove access from the policy database
            try {
            	CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
                if (authResult.isError()) {
                     // The user may not have been in the database.  Indicate that the error can be ignored.
                    if (authResult.isMessage("IWNR4021E")) {
                        Log.message(this, METHOD, userRemovedResult);
                        Log.exit(this, METHOD);
                        return userRemovedResult;
                    }
                    if (encryptedPW != null) {
                        // Put the user back into the BasicRegistry.xml file in order to maintain
                        // a consistent view of the registry.  
                        addUserToRegistry(username, encryptedPW, true);
                    }
                    Log.message(this, METHOD, userNotRemovedResult);
                    Log.exit(this, METHOD);
                    return new RMCmdResult(userNotRemovedResult.getMsgKey(), userNotRemovedResult.getInserts(), new CmdResult[] { authResult });
                }

                Log.message(this, METHOD, userRemovedResult);
                Log.exit(this, METHOD);
                return  new RMCmdResult(userRemovedResult.getMsgKey(), userRemovedResult.getInserts(), new CmdResult[] { authResult });
            } catch (CSMSecurityException ex) {
                Log.error(this, METHOD, "Failure to remove user authority for user " + username);
                
                // Put the user back into the BasicRegistry.xml file in order to maintain
                // a consistent view of the registry.
                if (encryptedPW != null) {
                    addUserToRegistry(username, encryptedPW, true);
                }
                Log.message(this, METHOD, userNotRemovedResult);
                Log.exit(this, METHOD);
                return userNotRemovedResult;
            }
        }
        
        try {
            Log.trace(this, METHOD, "LDAP or RACF User: attempting to revoke access for user " + username + ".");
            CmdResult authResult = CSMAccessController.revokeAccess(new CSMPrincipal(username));
            Log.exit(this, METHOD);
            return new RMCmdResult(authResult.getMsgKey(), authResult.getInserts());
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Failure to remove user authority for user " + username);
            Log.message(this, METHOD, userNotRemovedResult);
            Log.exit(this, METHOD);
            return userNotRemovedResult;
        }
    }
    
    /**
     * The <code>changePassword</code> method updates use the old password to
     * change it to a new one.
     * 
     * @param username The user id.
     * @param oldPassword The old password.
     * @param newPassword The new password.
     */
    @Override
    public CmdResult changePassword(String username, String oldPassword, String newPassword) throws CSMException {
        return _changePassword(username, oldPassword, newPassword, true);
    }
    
    @Override
    public CmdResult changePassword(String username, String newPassword) throws CSMException {
        return _changePassword(username, null, newPassword, false);
    }

    /**
    * The <code>changePassword</code> method updates use the old password to
    * change it to a new one.
    * 
    * @param username The user id.
    * @param oldPassword The old password.
    * @param newPassword The new password.
    * @param authenticate Whether the old password must be authenticated first.
    */
    public CmdResult _changePassword(String username, String oldPassword, String newPassword, boolean authenticate) throws CSMException {
        
        final String METHOD = "changePassword";
        Log.entry(this, "changePassword");

        // can't change passwords on zOS platforms
        if (SystemUtils.isZOS()) {
            Log.error(this, "changePassword", "Running on z/OS System: command invalid");
            Log.exit(this, "changePassword");
            return new RMCmdResult("IWNR4048E", new String[] { });
        }
        
        if (username == null) {
            Log.error(this, "changePassword", "Null username passed in as argument.");
            Log.exit(this, "changePassword");
            return new CmdResult("IWNR4009E", new String[] {} );
        }

        if (newPassword == null) {
            Log.error(this, "changePassword", "Null new password passed in as argument.");
            Log.exit(this, "changePassword");
            return new CmdResult("IWNR4045E", new String[] { } );
        }
        
        if (newPassword.length() > MAX_LENGTH) {
            Log.error(this, "changePassword", "password is too long");
            Log.exit(this, "changePassword");
            return new CmdResult("IWNR4044E", new String[] { username });
        }
        
        if (authenticate && oldPassword == null) {
        	Log.error(this, METHOD, "Null old password passed in as argument.");
        	Log.exit(this, METHOD);
        	return new CmdResult("IWNR4045E", new String[] { });
        }
        
        CSMPrincipal currentP = CSMAccessController.getCurrentUser();
        if ( !currentP.getName().equals(username) && !(authenticate && DEFAULT_PASSWORD.equals(oldPassword) && username.equals(DEFAULT_USERNAME))) {
            Log.error(this, METHOD, "Failure. Changing a password for another user is not allowed.");
            CmdResult notAuthorizedResult = new CmdResult("IWNR4000E", new String[] { });
            Log.message(this, METHOD, notAuthorizedResult);
            Log.exit(this, METHOD);
            return notAuthorizedResult;
        }

        if (!isBasicRegistryUser(username)) {
            Log.error(this, METHOD, "Failure. Cannot change passwords for LDAP users.");
            CmdResult invalidUserResult = new CmdResult("IWNR4047E", new String[] {username});
            Log.message(this, METHOD, invalidUserResult);
            Log.exit(this, METHOD);
            return invalidUserResult;
        }
        
        if(authenticate) {
        	CmdResult result = authenticate(new AuthenticationParcel(username, oldPassword));
        	
        	if (!result.isSuccessful()) {
        		Log.error(this, METHOD, "Failure authenticating current user " + username);
        		Log.message(this, METHOD, result);
        		Log.exit(this, METHOD);
        		return new CmdResult(result.getMsgKey(), result.getInserts());
        	}
        }
        
        boolean success = addUserToRegistry(username, newPassword, false);
        if (!success) {
            Log.error(this, METHOD, "Failure updating password for user " + username);
            CmdResult userNotUpdatedResult = new CmdResult("IWNR4041E", new String[] { username });
            Log.message(this, METHOD, userNotUpdatedResult);
            Log.exit(this, METHOD);
            return userNotUpdatedResult;
        }
        
        CmdResult passwordChangedResult = new CmdResult("IWNR4038I", new String[] {username});
        Log.message(this, METHOD, passwordChangedResult);
        Log.exit(this, METHOD);
        return passwordChangedResult;
    }
    
    private boolean validUsername(String username){
        if (username.length() > MAX_LENGTH)        // maximum size for a username
            return false;
        for (String cs : INVALID_CHARACTERS){  // All characters except the restricted character set
            if (username.contains(cs)){
                return false;
            }
        }
        return true;
    }
    
    /**
     * Updates the user registry.
     * 
     * @param username The user name.
     * @param password The password for the new user.
     */
    private boolean addUserToRegistry(String username, String password, boolean encrypted) {
        final String METHOD = "addUserToRegistry";
        Log.entry(this, METHOD);

        try {
            WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
            server.addRegistryUser(username, password, PASSWORD_ENCODING, encrypted); 
            server.save();
            try {
                FileTools.secureFileAccess(BASICREGISTRY_FILE);
            } catch (IOException i) {
               Log.trace(this, METHOD, "Encountered an error setting permissions on basic registry file, resuming");
               Log.exception(this, METHOD, i);
            }
        } catch (Exception e) { // catch any type of exception
            Log.error(this, METHOD, "Failure to update user registry in " + BASICREGISTRY_FILE + ".");
            Log.exit(this, METHOD);
            return false;
        }
        
        Log.exit(this, METHOD);
        return true;
    }
    

    /**
     * Deletes user info from the user registry.
     * 
     * @param username The user name.
     */
    private boolean deleteUserFromRegistry(String username) {
        final String METHOD = "deleteUserFromRegistry";
        Log.entry(this, METHOD);

        try {
            WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
            server.removeUser(username);
            server.save();
            try {
                FileTools.secureFileAccess(BASICREGISTRY_FILE);
            } catch (IOException i) {
               Log.trace(this, METHOD, "Encountered an error setting permissions on basic registry file, resuming");
               Log.exception(this, METHOD, i);
            }
        } catch (Exception e) { // catch any type of exception
            Log.error(this, METHOD, "Failure to update user registry in " + BASICREGISTRY_FILE + ".");
            Log.exit(this, METHOD);
            return false;
        }
        
        Log.exit(this, METHOD);
        return true;
    }
    
    /**
     * Find the user's password in the user registry.
     * 
     * @param username The user name.
     */
    private String getUserPassword(String username) {
       Log.entry(this, "getUserPassword");

        String encPassword = null;
        try {
            WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
            Map<String, String> users = server.getRegistryUsers();
            if (users.containsKey(username)) {
                encPassword = users.get(username);
            }
        } catch (Exception e) { // catch any type of exception
            Log.error(this, "getUserPassword", "Failure to obtain user password in " + BASICREGISTRY_FILE + ".");
        }

        Log.exit(this, "getUserPassword");
        return encPassword;
    }

    /**
     * The <code>isBasicRegistryUser</code> method determines if the user is
     * valid for Basic Registry.
     * 
     * @param username The user id to test for.
     * @return true if the user exists in the Basic Registry.
     */
    
    public Boolean isBasicRegistryUser( String username ) throws CSMException {
        try {
            // there can't be a Basic Registry on zOS platforms, so the
            // user can't exist in the file
            if (SystemUtils.isZOS()) {
                return false;
            }
            WLPServerDocument server = new WLPServerDocument(BASICREGISTRY_FILE);
            Map<String, String> users = server.getRegistryUsers();
            return( users.containsKey(username));
        } catch (Exception e) {  // catch any type of exception
            Log.error(this, "isBasicRegistryUser", "Failure obtaining Basic Registry user IDs.");
            return false;
        }
    }

    public AuthenticationResult requestToken(String username, String password) {
        final String METHOD = "requestToken";
        
        Log.entry(this, METHOD, username);
        
        AuthenticationResult authResult = authenticate(new AuthenticationParcel(username, password));
        if (authResult.isSuccessful()) {
            //get the expired time in milliseconds
            int expireTimeMillisecs =  CSMConfiguration.get("com.ibm.csm.restapi.token.maxexpiretime", MAX_TOKEN_EXPIRED_TIME_MILLISECS);
            
            String token = UUID.randomUUID().toString().replaceAll("-","");
            Calendar workTime = Calendar.getInstance(java.util.Locale.getDefault());
            Date creationTime = workTime.getTime();
            workTime.setTimeInMillis(workTime.getTimeInMillis() + expireTimeMillisecs);
            Date expireTime = workTime.getTime();
            
            TokenRequestResult trr = new TokenRequestResult(token, creationTime, expireTime, authResult.getPrincipal(), 
                    authResult.getMsgKey(), authResult.getInserts());
            tokenMap.put(token, trr);
            Log.exit(this, METHOD, trr);
            return trr;
        }
        Log.exit(this, METHOD, authResult);
        return authResult;
    }
    
    public TokenAuthenticateResult authenticateToken(String token) {
        final String METHOD = "authenticationToken";
        Log.entry(this, METHOD);
        TokenRequestResult trr = tokenMap.get(token);
        if (trr != null) {
            //check expired time
            Calendar workTime = Calendar.getInstance(java.util.Locale.getDefault());
            Date currentTime = workTime.getTime();
            if (currentTime.getTime() >= trr.getExpired_time().getTime()) {
                //means expired, remove it from the map and provide message to user
                removeTokensFromMap(token);
                return new TokenAuthenticateResult("IWNR4051E", new String[] {token});
            }
            return new TokenAuthenticateResult(trr.getPrincipal(), trr.getMsgKey(), trr.getInserts());
        }
        //not available token in the map
        return new TokenAuthenticateResult("IWNR4051E", new String[] {token});
    }

    public void findAndClearExpiredTokens() {
        final String METHOD = "findAndClearExpiredTokens";
        Log.entry(this, METHOD);
        
        try {
            Calendar workTime = Calendar.getInstance(java.util.Locale.getDefault());
            Date currentTime = workTime.getTime();
            ArrayList<String> expiredTokens = new ArrayList<String>();
            for (TokenRequestResult trr : tokenMap.values()) {
                if (trr != null && currentTime.getTime() >= trr.getExpired_time().getTime()) {
                    //find expired token
                    expiredTokens.add(trr.getToken());
                }
            }
            if(!expiredTokens.isEmpty()) {
                removeTokensFromMap(expiredTokens.toArray( new String[expiredTokens.size()]));
            }
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }

    private void removeTokensFromMap(String... tokens) {
        final String METHOD = "removeTokensFromMap";
        
        Log.entry(this, METHOD);
        try {
            for (String token : tokens) {
                Log.debug(this, METHOD, "removing a token from the map");
                tokenMap.remove(token);
            }
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }
        Log.exit(this, METHOD);
    }

    public AuthenticationResult authenticate(AuthenticationParcel authParcel) {
        
        boolean isAuthenticated = false;
        CSMPrincipal principal = null;
        CSMLDAPCredential.Results ldapFailureReason = null;
                
        // Validate the user
        try {
            // user has successfully logged in with the given credentials
            principal = authenticateUser(authParcel);
            isAuthenticated = true;
        } catch (CSMLDAPSecurityException cdse) {
            isAuthenticated = false;  
            ldapFailureReason = cdse.getFailureReason();
        } catch (SecurityException se) {
            isAuthenticated = false;  
        }
        
        Log.trace(this, "authenticate", "Is user cleared? " + Boolean.toString(isAuthenticated));
        if (isAuthenticated) {
            return new AuthenticationResult("IWNR4005I", new String[] { principal.getName() }, principal);
        } 
        // The user could not be authenticated for any reason.
        // Send back an error state and the client can take appropriate action
        if (ldapFailureReason != null) {
            switch ( ldapFailureReason) {
            case CSMAUTH_CALL_FAILED:
                return new AuthenticationResult("IWNR4031E", null);
            case CREDENTIAL_DESTROYED:
                return new AuthenticationResult("IWNR4033E", null);
             case CREDENTIAL_EXPIRED:
                 return new AuthenticationResult("IWNR4032E", null);
             case LOGIN_EXECEPTION:
                 return new AuthenticationResult("IWNR4034E", null);
             default:
                 break;
            }
        } 
        return new AuthenticationResult("IWNR4006E", null);
    }
    
    /**
     * Verifies the given userID String and password String against the server
     * policy.
     * 
     * @return CSMPrincipal
     * @throws SecurityException if the authentication step fails.
     */	
    protected CSMPrincipal authenticateUser(AuthenticationParcel authParcel) throws SecurityException{
    	final String METHOD = "authenticateUser";
    	
        Log.trace(this, "authenticateUser", "Authenticating with username and password form. User: " + authParcel.getUsername()); 
          
    	// Now define the CallbackHandler to use in our LoginContext
    	// to collect a username and password for authentication
      	AuthenticationParcelCallbackHandler callbackHandler = new AuthenticationParcelCallbackHandler(authParcel);
    	LoginContext context = null;
    	JAASConfiguration loginConfiguration = new JAASConfiguration();
        try {
        	// Try to perform the authentication step.
        	// First, check to determine if the user wants to authenticate off of SAF.
        	if (authParcel.getIsUsingSAF()) {
        			Log.debug(this, "authenticateUser", "Using SAF to login"); 
        			loginConfiguration.setUseSAF(true);
        	} else {
        			loginConfiguration.setUseSAF(false);
        			Log.debug(this, "authenticateUser", "Using default to login");            		
        	}
    		
            context = new LoginContext(profileName, null, 
            		callbackHandler, 
            		loginConfiguration);
            
            // Now perform the login request
            Log.trace(this, "authenticateUser", "Login");
            context.login();
            Log.trace(this, "authenticateUser", "Login complete.  Get Subject");
        	
            // Find the correct principal to return -- *not* the groups
        	Subject currSubject = context.getSubject();     	
        	Set<Principal> principals = currSubject.getPrincipals();
        	CSMPrincipal returnPrincipal = null;
        	for (Principal principal : principals) {
        		if ((principal instanceof CSMPrincipal) && !(principal instanceof CSMGroupPrincipal)) {
        			returnPrincipal = (CSMPrincipal)principal;
        			break;
        		}
        	}

            // Now that the user's credentials have been authenticated, determine if
        	// the user has permission to logon to the system
            Log.trace(this, "authenticateUser", "Check permissions to login");
            Boolean valid = Subject.doAs(currSubject, new CheckLogonPermissionAction());
            if (valid.booleanValue() == false) {
                throw new SecurityException(
                        "User does not have the appropriate permission in the database.");
            }
            
            return returnPrincipal;
        }  catch (CSMLoginException cle) {
        	Log.exception(this, METHOD, "FailureReason: "+ cle.getFailureReason(), cle);
            throw new CSMLDAPSecurityException("Invalid credentials supplied.", cle.getFailureReason());

        } catch (LoginException le) {
    		Log.trace(this, "authenticateUser", "There was an exception authenticating the user.");
    		Log.exception(this, METHOD, le);
    		throw new SecurityException("Invalid credentials supplied.");
    	}
    }
    
    private static class CheckLogonPermissionAction implements
        PrivilegedAction<Boolean> {

        @Override
        public Boolean run() {
            try {
                // check to see if the user has the logon permission
                CSMAccessController.checkPermission(LogonPermission.permission);
            } catch (CSMSecurityException csmse) {
                return Boolean.FALSE;
            }

            return Boolean.TRUE;
        }
    }

    public AccessControlListResult getAccessControlList() throws CSMException {
        Log.entry(this, "getAccessControlList");
        try { 
            return CSMAccessController.getAccessControlList(null);
        } catch (CSMSecurityException csme) {
            Log.error(this, "getAccessControlList", "Current user does not have the authority to get acl");
            return new AccessControlListResult("IWNR4000E", new String[] { });
        } finally
        {	
        	Log.exit(this, "getAccessControlList");
        }
    }

    public CSMUserRole getCurrentUserRole() throws CSMException {
        final String METHOD = "getCurrentUserRole";
        return CSMAccessController.getCurrentUserRole();
    }

    public boolean isLDAPUser(String userName) {
        final String METHOD = "isLDAPUser";
        try {
            UserListResult result = getLDAPUserNames(userName, 1);
            if ( result.isLdapQueryFailure() || !result.isSuccessful()) {
            	return false;
            }
            List<String> names = result.getNames();
            
            // if the number of names in the list is > 0; then the given userName is likely the common name of an ldap user.
            if (names.size() <= 0) {
            	return false;
            } else {
            	return true;
            }
        } catch (Exception e) {
        	Log.exception(this, METHOD, e);
        	return false;
        }
    }
    
    public UserListResult getLDAPUserNames(String filter, int max) throws CSMException {
    	final String METHOD = "getLDAPUserNames";
        Log.trace(this, METHOD, "Retrieve user names from  CSMAuth server");

        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult result = new UserListResult();
        // check if LDAP authentication is enabled
        if (CSMConfiguration.get("csm.server.ldap.enabled", true)) {
	        try{
	        	// build the URL and open a connection to the CSMAuth service
	            URL url = new URL("https", 
	                    CSMConfiguration.get("communications.auth.host", "localhost"), 
	                    CSMConfiguration.get("communications.auth.port", 9562), GETUSERS_SERVICE);
	            LDAPRESTCall service = new LDAPRESTCall(url);
	            service.setMethod(LDAPRESTCall.Method.GET);
	            // retrieve the user from the CSMAuth server
	            Log.debug(this, METHOD, "querying with filter "+filter+" and maxresults "+max);
	    		service.setParameter("filter", filter);
	    		service.setParameter("maxresults", String.valueOf(max));
	            result = service.call(UserListResult.class);
	        }
	        catch(Exception ex){
	        	Log.exception(this, METHOD, ex);
	        	result.setLdapQueryFailure(true);
	        }
        }
        else {
        	Log.trace(this, METHOD, "Remote LDAP authentication is not enabled");
        }
        
        return result;
    }


    // check if the group is defined to the basic or RACF registry
    public boolean isBasicOrRACFGroup(String groupName) {
        final String METHOD = "isBasicOrRACFGroup";
    	try {
            // check to see if the value return is from the basic or RACF database
            UserListResult result = getBasicGroupNames(groupName, 1);
            if ( !result.isSuccessful() ) {
            	return false;
            }
            
            List<String> names = result.getNames();
            // if the number of names in the list is > 0; then the given groupName is a basic or RACF group.
            if (names.size() <= 0) {
            	return false;
            } else {
            	return true;
            }
    	} catch (Exception e) {
    		Log.exception(this, METHOD, e);
    		return false;
    	}
    }
    
    public boolean isLDAPGroup(String groupName) {
        final String METHOD = "isLDAPGroup";
        try {
            // check the LDAP registry
            UserListResult result = getLDAPGroupNames(groupName, 1);
            if ( !result.isSuccessful() ) {
            	return false;
            }
            List<String> names = result.getNames();
            
            // if the number of names in the list is > 0; then the given groupName is likely the common name of an ldap group.
            if (null == names || names.size() <= 0) {
            	return false;
            } else {
            	return true;
            }
        } catch (Exception e) {
        	Log.exception(this, METHOD, e);
        	return false;
        }
    }
    
    public UserListResult getLDAPGroupNames(String filter, int max) throws CSMException {
        final String METHOD = "getLDAPGroupNames";
        Log.trace(this, METHOD, "Retrieve group names from  CSMAuth server");

        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult result = new UserListResult();
        // check if LDAP authentication is enabled
        if (CSMConfiguration.get("csm.server.ldap.enabled", true)) {
	        try{
	        	// build the URL and open a connection to the CSMAuth service
	            URL url = new URL("https", 
	                    CSMConfiguration.get("communications.auth.host", "localhost"), 
	                    CSMConfiguration.get("communications.auth.port", 9562), GETGROUPS_SERVICE);
	            LDAPRESTCall service = new LDAPRESTCall(url);
	            service.setMethod(LDAPRESTCall.Method.GET);
	            // retrieve the groups from the CSMAuth server
	            Log.debug(this, METHOD, "querying with filter "+filter+" and maxresults "+max);
	    		service.setParameter("filter", filter);
	    		service.setParameter("maxresults", String.valueOf(max));
	            result = service.call(UserListResult.class);
	        }
	        catch(Exception ex){
	        	Log.exception(this, METHOD, ex);
	        	result.setLdapQueryFailure(true);
	        }
        }
        else {
        	Log.trace(this, METHOD, "Remote LDAP authentication is not enabled");
        }
        
        return result;
    }
    
    /**
     * The <code>getGroupNames</code> method retrieves a list of the
     * group names from both the basic registry and the CSMAuth server.
     * 
     * @return UserList The list of group names.
     * 
     */
    public UserListResult getGroupNames(String filter, int max) throws CSMException {
        Log.entry(this, "getGroupNames");
        final String METHOD = "getGroupNames";

        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult ldapgrouplist = null;
        // If ldap is enabled on this system
        ldapgrouplist = getLDAPGroupNames(filter, max);
        UserListResult groupResult = getBasicGroupNames(filter,max);
        return combineLists(ldapgrouplist, groupResult,ldapgrouplist.isLdapQueryFailure());
    }
    
    public UserListResult getBasicGroupNames(String filter, int max) throws CSMException{
    	Log.entry(this, "getBasicGroupNames");
        
        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult groupResult = UserRegistryFactory.getUserRegistry().getGroupNames( filter, max); 
        return groupResult;
    }

    /**
     * The <code>getUserIDs</code> method retrieves a list of the
     * registered user names from both the basic registry and the CSMAuth server.
     * This effectively performs a combined getBasicUserNames and 
     * a getLDAPUserNames.
     * 
     * @return UserList The list of user names.
     * 
     */
    public UserListResult getUserIDs(String filter, int max) throws CSMException {
        Log.entry(this, "getUserIDs");
        final String METHOD = "getUserIDs";

        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult ldapuserlist = null;
        // If ldap is enabled on this system
        ldapuserlist = getLDAPUserNames(filter, max);
        UserListResult userResult = getBasicUserNames(filter,max);
        return combineLists(ldapuserlist, userResult,ldapuserlist.isLdapQueryFailure());
    }

    public UserListResult getBasicUserNames(String filter, int max) throws CSMException{
    	Log.entry(this, "getBasicUserNames");
        
        // ensure the current caller has admin permission
        CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        UserListResult userResult = UserRegistryFactory.getUserRegistry().getUserNames( filter, max); 
        return userResult;
    }
    
    private UserListResult combineLists(UserListResult ldapList, UserListResult localList, boolean ldapQueryFailure){
    	// If ldap is enabled on this system, then ldapList != null
    	if (ldapList != null && ldapList.getNames() != null) {
    		// Now we need to merge this list with the LDAP list
    		List<String> combinedList = ldapList.getNames();
    		combinedList.addAll(localList.getNames());
    		localList.setNames(combinedList);
    	}
    	localList.setLdapQueryFailure(ldapQueryFailure);
    	return localList;
    }

    /**
     * The <code>grantPermission</code> method grants the given permission to
     * the principal.
     * 
     * @param id The principal whose authorities are being changed.
     * @param permission The permission to grant.
     */
    public CmdResult grantPermission(CSMPrincipal id, RMPermission permission) throws CSMException {
        return CSMAccessController.grantPermission(id, permission);
    }
    
    public CmdResult grantPermission(CSMPrincipal id, RMPermission[] permissions) throws CSMException {
        return CSMAccessController.grantPermissions(id, permissions);
    }

    /**
     * The <code>grantRole</code> method grants the given role to the
     * specified principal.
     * 
     * @param id The target of this operation.
     * @param role The <code>UserRole</code> will give the principal authority
     * over the Resource Group.
     */
    public CmdResult grantRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
    	Log.entry(this, "grantRole"); 
    	
        // determine if dual control needs to be used to to verify this operation
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if ( dcMgr.isDualControlEnabled() && !isInternalCaller() ) {
        	return grantRoleWithDualControl(dcMgr, id, role);
        }
        
        return CSMAccessController.grantRole(id, role);
    }

    /**
     * Internal method to grant a role
     * 
     * @param event
     * @return
     * @throws CSMException
     */
    public CmdResult grantRole(UserActionDCEvent event) throws CSMException {    	
        try {
            // make sure the user has the permissions needed to grant a role
            CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()),
            		UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, "grantRole", "Only an Administrator can grant a role to a user.");
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
        
        return CSMAccessController.grantRole(event.getPrincipal(), event.getUserRole());
    }

    private CmdResult grantRoleWithDualControl(DualControlManager dcMgr, CSMPrincipal id, CSMUserRole role) {
    	final String METHOD = "grantRoleWithDualControl";
    	Log.entry(this, METHOD);
    
        // make sure the user has the permissions needed to grant a role
        try {
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can grant access for a user.");
        	Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
        
		UserActionDCEvent dcEvent = new UserActionDCEvent(dcMgr.getCurrentUser(), 
				UserActionDCEvent.UserActionType.GRANT_ROLE, id, role);
		DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);

        if (!addResult.isError() ) {
        	dcEvent = (UserActionDCEvent)addResult.getEvents()[0];
        	Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + 
        			"added for user " + dcEvent.getRequestingUser());
    	} else {
	    	Log.trace(this, METHOD, "error adding user dc event " + dcEvent.toString());
        }
		Log.message(this, METHOD, addResult);
		Log.exit(this, METHOD);
        
        // return the message from the dc manager
		return addResult;
	}

    /**
     * The <code>revokePermission</code> method removes a permission from a given user.
     * 
     * @param id The user who will be revoking the permission.
     * @param permission The permission that will be revoked.
     */
    public CmdResult revokePermission(CSMPrincipal id, RMPermission permission) throws CSMException {
        return CSMAccessController.revokePermission(id, permission);
    }

    /**
     * The <code>revokeRole</code> method removes an authority from a given user.
     * 
     * @param id The user who will be revoking the authority.
     * @param role The role that will be revoked.
     */
    public CmdResult revokeRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
        return CSMAccessController.revokeRole(id, role);
    }

    /**
     * Set the user to have one role. This will remove all existing roles and
     * set the user to the required role
     * 
     */
    public CmdResult setRole(CSMPrincipal id, CSMUserRole role) throws CSMException {
    	Log.entry(this, "setRole"); 
    	
        // determine if dual control needs to be used to to verify this operation
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if ( dcMgr.isDualControlEnabled() && !isInternalCaller() ) {
        	return setRoleWithDualControl(dcMgr, id, role);
        }
    	
        return CSMAccessController.setRole(id, role);
    }
    
    /**
     * Internal method to set a role
     * 
     * @param event
     * @return
     * @throws CSMException
     */
    public CmdResult setRole(UserActionDCEvent event) throws CSMException {    	
        try {
            // make sure the user has the permissions needed to set a role
            CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()),
            		UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, "revokeAccess", "Only an Administrator can grant a role to a user.");
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
        
        return CSMAccessController.setRole(event.getPrincipal(), event.getUserRole());
    }
    
    /**
     * Set the user to have one role. This will remove all existing roles and
     * set the user to the required role
     * 
     */
    private CmdResult setRoleWithDualControl(DualControlManager dcMgr, CSMPrincipal principalId, CSMUserRole role) {
    	final String METHOD = "setRoleWithDualControl";
    	Log.entry(this, METHOD);
    	
        try {
            // run through the process of validating the role setting request
            CmdResult authResult = CSMAccessController.validateSetRole(principalId, role);
            
            if (authResult.isError()) {
            	Log.exit(this, METHOD);
                return authResult;
            }
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can set a new role for a user.");
        	Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
        
		UserActionDCEvent dcEvent = new UserActionDCEvent(dcMgr.getCurrentUser(), 
				UserActionDCEvent.UserActionType.SET_ROLE, 
				principalId, role);
		DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);

        if (!addResult.isError() ) {
        	dcEvent = (UserActionDCEvent)addResult.getEvents()[0];
        	Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + 
        			"added for user " + dcEvent.getRequestingUser());
    	} else {
	    	Log.trace(this, METHOD, "error adding user dc event " + dcEvent.toString());
        }
    		
		Log.message(this, METHOD, addResult);
		Log.exit(this, METHOD);
        
        // return the message from the dc manager
		return addResult;
    }
       
    /**
     * Revoke access from the given principal.
     * 
     * @param id The user who will be revoking the authority.
     */
    public CmdResult revokeAccess(CSMPrincipal id) throws CSMException {    	
    	Log.entry(this, "revokeAccess"); 
    	
        // determine if dual control needs to be used to to verify this operation
        DualControlManager dcMgr = DualControlManager.getDualControlManager();
        if ( dcMgr.isDualControlEnabled() && !isInternalCaller() ) {
        	return revokeAccessWithDualControl(dcMgr, id);
        }
       
        return CSMAccessController.revokeAccess(id);
    }
    
    /**
     * Internal method to revoke access
     * 
     * @param event
     * @return
     * @throws CSMException
     */
    public CmdResult revokeAccess(UserActionDCEvent event) throws CSMException {    	
        try {
            // make sure the user has the permissions needed to revoke access
            CSMAccessController.checkPermission(new CSMPrincipal(event.getRequestingUser()),
            		UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, "revokeAccess", "Only an Administrator can grant a role to a user.");
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
        
        return CSMAccessController.revokeAccess(event.getPrincipal());
    }

    private CmdResult revokeAccessWithDualControl(DualControlManager dcMgr, CSMPrincipal principalId) throws CSMException {
    	final String METHOD = "revokeAccessWithDualControl";
    	Log.entry(this, METHOD);
    	
        try {
            // run through the process of validating the revoke access request
            CmdResult authResult = CSMAccessController.validateRevokeAccess(principalId);
            
            if (authResult.isError()) {
            	Log.exit(this, METHOD);
                return authResult;
            }
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can revoke access for a user.");
        	Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }
			
		UserActionDCEvent dcEvent = new UserActionDCEvent(dcMgr.getCurrentUser(), 
				UserActionDCEvent.UserActionType.REVOKE_ACCESS, principalId);
		DualControlEventInfo addResult = dcMgr.addRequest(dcEvent);

        if (!addResult.isError() ) {
        	dcEvent = (UserActionDCEvent)addResult.getEvents()[0];
        	Log.trace(this, METHOD, "Dual Control event " + dcEvent.getId() + 
        			"added for user " + dcEvent.getRequestingUser());
    	} else {
	    	Log.trace(this, METHOD, "error adding user dc event " + dcEvent.toString());
        }
		
		Log.message(this, METHOD, addResult);
		Log.exit(this, METHOD);
        
        // return the message from the dc manager
		return addResult;
    }

	@Override
	public AccessControlListResult getCurrentUsersPermissions() throws CSMException {
		return CSMAccessController.getPermissionsForCurrentUser();
	}
	
	/**
     * Listening to changes in the access control list is not supported; this does nothing.
     * 
     * @throws CSMException error encountered when trying to add the listener.
     */
    public void addAccessControlListListener(AccessControlListListener listener) throws CSMException {
    }

    /**
     * Listening to changes in the access control list is not supported; this does nothing.
     * 
     * @throws CSMException error encountered when trying to remove the listener.
     */
    public void removeAccessControlListListener(AccessControlListListener listener) throws CSMException {
    }
    
    public LDAPConfigurationResult getLDAPConfiguration() throws CSMException{
    	final String METHOD = "getLDAPConfiguration";
    	LDAPConfigurationResult result = null;
    	
    	try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can read the LDAPConfiguration.");
            Log.exit(this, METHOD);
            return new LDAPConfigurationResult("IWNR4000E", new String[] {});
        }

        result = LDAPRegistry.getConfiguration();
        
        return result;
    }
    
    public RMCmdResult testLDAPConfiguration(LDAPConfiguration config, byte[] cert) throws CSMException{
    	final String METHOD = "testLDAPConfiguration";
    	
    	try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can test the LDAP Configuration.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }

        return LDAPRegistry.testConfiguration(config,cert);
    }
    public RMCmdResult testLDAPConfiguration(String xml, byte[] cert, boolean isSSL) throws CSMException{
    	final String METHOD = "testLDAPConfiguration(String)";
    	
    	try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator can test the LDAP Configuration.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }

        return LDAPRegistry.testConfiguration(xml,cert,isSSL);
    }
    
    public RMCmdResult setLDAPConfiguration(LDAPConfiguration config, byte[] cert, boolean overwrite) throws CSMException{
    	final String METHOD = "setLDAPConfiguration";
    	
        try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }

        return LDAPRegistry.setConfiguration(config, cert, overwrite);
    }
    
    public RMCmdResult setLDAPConfiguration(String xml, byte[] cert, boolean overwrite, boolean isSSL) throws CSMException{
    	final String METHOD = "setLDAPConfiguration";
        try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
            Log.exit(this, METHOD);
            return new RMCmdResult("IWNR4000E", new String[] {});
        }

        return LDAPRegistry.setConfiguration(xml, cert, overwrite, isSSL);
    }
    
    public CmdResult removeLDAPConfiguration() throws CSMException{
    	final String METHOD = "removeLDAPConfiguration";
    	
        try {
            // determine if the current user has permission to configure LDAP
            CSMAccessController.checkPermission(UserAdministratorPermission.permission);
        } catch (CSMSecurityException ex) {
            Log.error(this, METHOD, "Only an Administrator modify the LDAP Configuration.");
            Log.exit(this, METHOD);
            return new CmdResult("IWNR4000E", new String[] {});
        }

        return LDAPRegistry.removeConfiguration();
    }
    
    /**
     * internal method to check if the caller is the internal 'Server' principal
     * @return
     */
    private boolean isInternalCaller() {
    	// Check if the caller was the 'Server' (principal type 3)
    	final String server = "Server";
    	CSMPrincipal user = CSMAccessController.getCurrentUser();
    	if (3 == user.getType() &&
    			server.equals(user.getName())) {
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean isDualControlEnabled() {
    	return DualControlManager.getDualControlManager().isDualControlEnabled();
    }
    
	@Override
	public RMCmdResult setDualControl(boolean enable) throws CSMException {
		final String METHOD = "setDualControl";
		
		try {
			// ensure the current caller has admin permission
			CSMAccessController.checkPermission(UserAdministratorPermission.permission);
		} catch (CSMSecurityException ex) {
			Log.error(this, "setDualControl", "Only an Administrator modify the LDAP Configuration.");
			Log.exit(this, "setDualControl");
			return new RMCmdResult("IWNR2600I".equals("") ? "" : "IWNR4000E", new String[] {});
		}
		
		// check if dual control is actually being enabled or disabled
		DualControlManager dcMgr = DualControlManager.getDualControlManager();
		if (enable) {
			if (dcMgr.isDualControlEnabled()) {
				// dual control is already enabled
				return new RMCmdResult("IWNR2600I", new String[] {});
			}
		} else if (!dcMgr.isDualControlEnabled()) {
			// dual control is already disabled
			return new RMCmdResult("IWNR2601I", new String[] {});
		}

		SetDCEvent dcEvent = new SetDCEvent(dcMgr.getCurrentUser(), enable);
		DualControlEventInfo infoResult = dcMgr.addRequest(dcEvent);
		Log.message(this, METHOD, infoResult);
		Log.exit(this, METHOD);

		return infoResult;
	}

	@Override
	public DualControlEventInfo getDCRequests() throws CSMException {
		// get a list of all requests
		return DualControlManager.getDualControlManager().getAllRequestsForUser();
	}

	@Override
	public CmdResult approveDCRequest(int id) throws CSMException {
		return DualControlManager.getDualControlManager().approveRequest(id);
	}

	@Override
	public CmdResult rejectDCRequest(int id, String comment) throws CSMException {
		return DualControlManager.getDualControlManager().rejectRequest(id, comment);
	}


}
