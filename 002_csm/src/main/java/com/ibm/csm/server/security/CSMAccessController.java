package com.ibm.csm.server.security;

import com.ibm.csm.auth.CertificateVerifier;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.CSMUserRole;
import com.ibm.csm.common.communication.AccessControlListEvent;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.RMPermission;
import com.ibm.csm.common.permission.SessionPermission;
import com.ibm.csm.common.permission.UserAdministratorPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.security.AccessControlListEntry;
import com.ibm.csm.common.security.AccessControlListResult;
import com.ibm.csm.common.security.CSMGroupPrincipal;
import com.ibm.csm.common.security.CSMPrincipal;
import com.ibm.csm.common.security.CSMSecurityException;
import com.ibm.csm.common.security.UserListResult;
import com.ibm.csm.common.security.roles.Administrator;
import com.ibm.csm.common.security.roles.SessionOperator;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.communication.EventService;
import com.ibm.csm.server.db.CSMUserDBCmdHandler;
import com.ibm.csm.server.db.exception.CSMDBException;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.statesmgr.StateMgr;
import com.ibm.csm.server.user.UserMgr;
import com.ibm.csm.util.SystemUtils;

import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * Single instance holding two caches. permissionsMap maps each principal to its explicitly granted
 * permissions and is reloaded from the database by refresh. groupMappings maps principals to their
 * groups and is filled only by mapGroupsToUser. A user's effective permissions are its own plus
 * those of each mapped group. All public operations are static and use that instance.
 */
public class CSMAccessController
{
    /*--------------------------------------------------------------------------------
     * Begin =-=-= Class Variables
     *--------------------------------------------------------------------------------*/
    private static final String CLASS = CSMAccessController.class.getName();

    /*--------------------------------------------------------------------------------
     * Begin =-=-= Private Variables
     *--------------------------------------------------------------------------------*/

    private static boolean disabled = false;

    /**
     * Instance of ourself.
     */
    private static final CSMAccessController instance = new CSMAccessController();

    /**
     * Cache of all the permissions currently defined in the database.  We cache this to reduce the amount of lookups required to the
     * database itself.
     * 
     * Map is of:
     *   CSMPrincipal principal --> List<RMPermission> permissions
     */
    private Map<CSMPrincipal, List<RMPermission>> permissionsMap = new CSMPrincipalMap<CSMPrincipal, List<RMPermission>>();
    
    /**
     * Unlike permissionsMap, this map is filled only by mapGroupsToUser and is never reloaded by
     * refresh. The same map object is handed to every AccessControlListResult.
     */
    private Map<CSMPrincipal, List<CSMGroupPrincipal>> groupMappings = new CSMPrincipalMap<CSMPrincipal, List<CSMGroupPrincipal>>();
    
    /**
     * This is true only while cleanResidualPermissions runs. It stops the grants and revokes made
     * by that cleanup from firing events or re-entering the cleanup.
     */
    private static boolean cleaningResidualPermissions = false;    

    /*--------------------------------------------------------------------------------
     * Begin =-=-= Constructors
     *--------------------------------------------------------------------------------*/

    protected CSMAccessController()
    {
        refresh();
        // The disabled flag is assigned while the static instance field is being initialised. This
        // works only because the disabled field and its "= false" initialiser sit above instance
        // in the class. Static initialisers run in text order, so moving instance above disabled
        // would let that initialiser reset the flag to false after this constructor has read the
        // configuration.
        disabled = CSMConfiguration.get("accesscontroller.disabled", false);
    }

    /*--------------------------------------------------------------------------------
     * Begin =-=-= Public Static Methods
     *--------------------------------------------------------------------------------*/

    /**
     * Get access control list for all of the permissions for all principals defined in CSM.  This method checks that the given principal
     * (or the current subject if no principal is given) has the UserAdministratorPermission permission.  If it does not, then it throws a
     * CSMSecurityException.
     * @return AccessControlListResult a result set of the permissions of all principals.
     * @throws CSMSecurityException
     */
    public static final AccessControlListResult getAccessControlList(CSMPrincipal principal) throws CSMSecurityException
    {
        Log.entry(instance, "getAccessControlList");

        if (principal != null)
        {
            checkPermission(principal, UserAdministratorPermission.permission);
        }
        else 
        {
            checkPermission(UserAdministratorPermission.permission);
        }
        
        return getAccessControlListInternal(principal);
        
    }

    private static final AccessControlListResult getAccessControlListInternal(CSMPrincipal principal) throws CSMSecurityException
    {
        List<AccessControlListEntry> accessControlList = new ArrayList<AccessControlListEntry>();

        // Every listing reloads permissionsMap from the database, including the legacy-type
        // migration, and replaces whatever the cache held.
        instance.refresh();
        CSMPrincipal[] principals = instance.permissionsMap.keySet().toArray(new CSMPrincipal[instance.permissionsMap.size()]);

        // Each entry combines explicit and group permissions for that principal. Principals that
        // appear only in groupMappings and have no permissions entry are not listed.
        for (CSMPrincipal p : principals)
        {
            List<RMPermission> permissions = getAllPermissions(p);
            accessControlList.add(new AccessControlListEntry(p, permissions));
        }
        
        boolean caseInsensitive = systemIsCaseInsensitive();
        
        return new AccessControlListResult("IWNR4007I", new String[0], accessControlList, instance.groupMappings, caseInsensitive);
    }
    
    /**
     * Gets the list of permissions for the current CSMPrincipal found in the subject associated with this account.
     *
     * @return
     * @throws CSMSecurityException
     */
    public static final AccessControlListResult getPermissionsForCurrentUser()
    {
        // getCurrentUser throws CSMSecurityException when no subject or no CSMPrincipal is
        // present. This method calls it without declaring that exception, so it must be unchecked
        // and reaches the caller as is.
        return getPermissionsForUser(getCurrentUser());
    }
    
    /**
     * Gets the list of permissions for the designated user.
     * 
     * @param user the designated user
     * @return AccessControlListResult containing only the results for the requested user
     */
    public static final AccessControlListResult getPermissionsForUser(CSMPrincipal user)
    {
        CSMPrincipal currentUser = getCurrentUser();
        // This uses plain equals, not principalsAreEqual. On a case-insensitive system, a user
        // asking for their own list under a different case still needs
        // UserAdministratorPermission.
        if (!currentUser.equals(user))
        {
            checkPermission(UserAdministratorPermission.permission);
        }
        
        // if the user is requesting their own permission list, don't require
        // the UserAdministratorPermission
        List<RMPermission> permissions = getAllPermissions(user);        
        AccessControlListEntry entry = new AccessControlListEntry(user, permissions);
        List<AccessControlListEntry> acl = new ArrayList<AccessControlListEntry>();
        acl.add(entry);
        boolean caseInsensitive = systemIsCaseInsensitive();        
        AccessControlListResult result = new AccessControlListResult("IWNR4007I", new String[0], acl, instance.groupMappings, caseInsensitive);
        
        return result;
    }
    
    /**
     * Gets the list of Permissions for the input user INCLUDING the permissions of the groups the user belongs to.
     * @param user the user to check permissions against
     * @return List of permissions for this user including any permissions gleaned from group membership
     */
    private static final List<RMPermission> getAllPermissions(CSMPrincipal user)
    {
        // This is a new list, but its elements are the cached permission objects. A permission
        // granted both directly and through a group appears twice, with no merging.
        List<RMPermission> permissions = new ArrayList<RMPermission>();

        List<RMPermission> explicitPermissions = getPermissionsForPrincipal(user);
        permissions.addAll(explicitPermissions);

        List<CSMGroupPrincipal> groupPrincipals = getPrincipalsGroups(user);
        Log.trace(instance, "getAllPermissions", "groupPrincipals.size() = " + groupPrincipals.size());
        
        for (CSMGroupPrincipal group : groupPrincipals)
        {
            List<RMPermission> groupsPermissions = getPermissionsForPrincipal(group);
            permissions.addAll(groupsPermissions);
        }

        return permissions;
    }
    
    public static final void mapGroupsToUser(CSMPrincipal principal, CSMGroupPrincipal[] groups) throws CSMSecurityException
    {
        // The array is copied, so later changes to the caller's array do not reach the mapping. A
        // null array throws here, while an empty array stores an empty list. There is no
        // permission check, and any previous list for the principal is replaced.
        ArrayList<CSMGroupPrincipal> groupList = new ArrayList<CSMGroupPrincipal>(groups.length);
        groupList.addAll(Arrays.asList(groups));
        
        instance.groupMappings.put(principal, groupList);
        
        // The mapping is stored before the event is fired. If the event fails, for example because
        // the current subject lacks UserAdministratorPermission, the mapping still stands.
        fireAccessControlListChangedEvent(principal);
    }

    /**
     * Grant a single permission to the user specified.  This method checks to see if the user calling this class has the
     * UserAdminPermission permission, and if so, it then grants the permissions.
     */
    public static final CmdResult grantPermission(CSMPrincipal principal, RMPermission permission) throws CSMSecurityException
    {
        Log.entry(instance, "grantPermission - principal = " + principal + ", permission = " + permission);
        
        CmdResult result = grantPermissions(principal, new RMPermission[] { permission });
        if (result.isSuccessful())
        {
            fireAccessControlListChangedEvent(principal);
        }

        Log.exit(instance, "grantPermission");
        
        return result;
    }

    /**
     * Grant multiple permissions in one DB transaction to a principal.  Only user administrators can change permissions.
     * @param principal principal to change permission for
     * @param permissions List<RMPermission> permissions to grant
     * @return CmdResult indicating success or failure for operation
     * @throws CSMSecurityException
     */
    public static final CmdResult grantPermissions(CSMPrincipal principal, RMPermission[] permissions) throws CSMSecurityException
    {
        final String METHOD = "grantPermissions";
        Log.entry(instance, "grantPermissions", principal);

        CmdResult result;

        CSMUserDBCmdHandler db = null;
        try
        {
            db = new CSMUserDBCmdHandler();

            try
            {
                db.setAutoCommit(false);
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "grantPermissions", csmdbe);
                CmdResult result1 = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
                Log.message(instance, "grantPermissions", result1);
                return result1;
            }

            // The private overload only validates and writes inside the open transaction. This
            // method decides between rollback and commit, and the cache is updated only after a
            // successful commit.
            MutexResult mutexResult = grantPermissions(db, principal, permissions, true);

            if (mutexResult.getCmdResult() != null)
            {
                try
                {
                    db.rollback();
                }
                catch (CSMDBException csmdbe)
                {
                    Log.exception(instance, "grantPermissions", csmdbe);
                }

                Log.message(instance, "grantPermissions", mutexResult.getCmdResult());
                return mutexResult.getCmdResult();
            }
            else
            {
                // Everything looks good to go - try to commit the transaction to the database and update in-memory cache.
                try
                {
                    Log.trace(instance, "grantPermissions", "Committing transaction");
                    db.commit();
                    // The cache is keyed by the principal exactly as the caller passed it. The
                    // event fired next reloads permissionsMap from the database, so this entry is
                    // replaced by what was committed.
                    instance.permissionsMap.put(principal, mutexResult.getUpdatedPermissions());
                    
                    fireAccessControlListChangedEvent(principal);
                    
                    CmdResult result1 = new CmdResult("IWNR4012I", new String[] { principal.getName() });
                    Log.message(instance, "grantPermissions", result1);
                    result = result1;
                }
                catch (Exception e)
                {
                    Log.exception(instance, "grantPermissions", e);
                    CmdResult result1 = new CmdResult("IWNR4011E", new String[] { e.getClass().getName(), e.getMessage() });
                    Log.message(instance, "grantPermissions", result1);
                    return result1;
                }
            }
        }
        finally
        {
            // This runs on every path, including the early returns above, so the handler is always
            // closed once it was created.
            if (db != null)
            {
                try 
                {
                    db.close();
                }
                catch (CSMDBException e)
                {
                    Log.exception(instance, "grantPermissions", e);
                }
            }
        }

        return result;
    }

    /*
     * Private method used in validating the users rights to grant all the input permissions to the input principal.  This method does not
     * commit the changes to the database or cache, but is used by the methods above and below to do so.
     */
    private static final MutexResult grantPermissions(CSMUserDBCmdHandler db, CSMPrincipal principal, RMPermission[] permissions, boolean pmeDefault) throws CSMSecurityException
    {
        final String METHOD = "grantPermissions";
        Log.entry(instance, "grantPermissions", principal);

        // The permission check comes before the null checks. An unauthorised caller therefore gets
        // an exception even when the arguments are null. Validation failures below are reported
        // through MutexResult rather than thrown, and the caller owns commit and rollback.
        checkPermission(UserAdministratorPermission.permission);

        MutexResult mutexResult = new MutexResult();
        CmdResult result = null;

        // Do the basic null checks first
        if (permissions == null)
        {
            Log.error(instance, "grantPermissions", "Null permissions passed in as argument.");
            mutexResult.setCmdResult(new CmdResult("IWNR4008E", new String[0]));

            return mutexResult;
        }
        if (principal == null)
        {
            Log.error(instance, "grantPermissions", "Null principal passed in as argument.");
            mutexResult.setCmdResult(new CmdResult("IWNR4009E", new String[0]));

            return mutexResult;
        }

        Log.trace(instance, "grantPermissions", "principal type for " + principal + " is: " + principal.getType());

        StringBuilder debugText = new StringBuilder("Permissions: ");
        for (int i = 0; i < permissions.length; i++)
        {
            if (i != 0)
            {
                debugText.append(", ");
            }
            debugText.append(permissions[i]);
        }

        Log.debug(instance, "grantPermissions", debugText.toString());

        // Make sure the user or group is a valid "user" in the directory and that we can actually grant permissions to them
        boolean principalsMustExist = CSMConfiguration.get("accesscontroller.principals.mustexist", pmeDefault);

        if (principalsMustExist && (!doesPrincipalExist(principal)))
        {
            Log.error(instance, "grantPermissions", "The principal specified does not exist in the user registry: " + principal);
            mutexResult.setCmdResult(new CmdResult("IWNR4020E", new String[0]));

            return mutexResult;
        }
        
        // so now we are taking the principal that is passed in and determining if it is the correct type - specifically setting the isLDAP
        // for the principal object given the registry configuration
        if (principal.getType() == 0)
        {
        // So now we want to go the user manager and find out if this user is LDAP based - do this now that we understand all of the different
            // registries that could own groups
            try
            {
                boolean isldap = false;
                if (SystemUtils.isZOS())
                {
                    isldap = !UserMgr.getUserMgr().getBasicUserNames(principal.getName(), 1).hasName(principal.getName());
                }
                else
                {
                    isldap = !UserMgr.getUserMgr().isBasicRegistryUser(principal.getName());
                }
                
                if (isldap)
                {
                    Log.trace(instance, "grantPermissions", "principal " + principal.getName() + " is an LDAP user");
                    principal = new CSMPrincipal(principal.getName(), 1);
                }
            }
            catch (CSMException e)
            {
                Log.exception(instance, "grantPermissions", e);
            }
            
        }
        else if (principal.getType() == 1)
        {
            if (UserMgr.getUserMgr().isLDAPGroup(principal.getName())) 
            {
                Log.trace(instance, "grantPermissions", "principal " + principal.getName() + " is an LDAP group");
                principal = new CSMGroupPrincipal(principal.getName(), 1);
            }
        }

        // Get the current permissions for the user and ensure that the user has an entry in the ACL (even if it is null right now) 
        List<RMPermission> currentPermissions = copyList(getPermissionsForPrincipal(principal));
        // If the principal had no cache entry, a separate empty list is put into the cache here.
        // Additions made by the loop below reach permissionsMap only after the commit.
        ensureMappingExists(principal, copyList(currentPermissions));

        try
        {
            for (RMPermission permission : permissions)
            {
                if (permission instanceof SessionPermission)
                {
                    // A session permission whose session StateMgr does not know is skipped rather
                    // than failing the grant. It only raises the resource warning, which callers
                    // turn into IWNR4025W. The one for every session (*) names none and is kept.
                    // No other permission type is checked against anything.
                    if (!SessionPermission.ALL_SESSIONS.equals(permission.getName())
                            && StateMgr.getStateMgr(((SessionPermission)permission).getName()) == null)
                    {
                        mutexResult.setResourceWarning(true);
                        Log.error(instance, "grantPermissions", "Resource requested " + permission.getName() + " does not exist - continuing on.");
                        continue;
                    }
                }
                // else nothing to verify on any other type of permission
                
                int permIndex = currentPermissions.indexOf(permission);

                if (permIndex < 0)
                {
                    // The permission is not yet defined - make it so
                    db.grantPermission(principal.getName(), permission, principal.getType(), principal.isLDAP());
                    currentPermissions.add(permission);
                }
                else
                {
                    // Already defined - combine the new permission into the existing one and update it
                    RMPermission prevPerm = currentPermissions.get(permIndex);

                    prevPerm.combinePermissions(permission);

                    db.updatePermission(principal.getName(), permission, principal.getType(), principal.isLDAP());
                }
            }
        }
        catch (Exception e)
        {
            Log.exception(instance, "grantPermissions", e);
            result = new CmdResult("IWNR4011E", new String[] { e.getClass().getName(), e.getMessage() });
        }

        if (result == null)
        {
            mutexResult.setUpdatedPermissions(currentPermissions);
        }
        else
        {
            mutexResult.setCmdResult(result);
        }

        Log.exit(instance, "grantPermissions", mutexResult.getCmdResult());
        return mutexResult;
    }

    /*
     * Private utility method for copying the input list into a new ArrayList of the class type passed in.  A reason this is done is in
     * order to ensure that a separate instance of the permissions list is being worked with.
     */
    private static <T> List<T> copyList(List<T> list)
    {
        // This is a shallow copy: the list is new, but the elements are shared with the source. A
        // null list throws.
        ArrayList<T> copy = new ArrayList<T>(list.size());

        for (T item : list)
        {
            copy.add(item);
        }

        return copy;
    }

    /*
     * Private utility method for ensuring that the in-memory cache of permission mappings ensures that a principal is in said cache.  This
     * is needed in order to ensure that the global instance of the CSM Access Controller knows who to update first when we have to begin
     * mapping updates. 
     */
    private static void ensureMappingExists(CSMPrincipal principal, List<RMPermission> permissionList)
    {
        // getPermissionsForPrincipal never returns null, so this guard only matters for other
        // callers. A non-empty list or an existing entry leaves the cache untouched.
        if (permissionList == null) { return; } // Requires some special api work if this does occur - just return silently for now
        if (permissionList.isEmpty() && instance.permissionsMap.get(principal) == null)
        {
            instance.permissionsMap.put(principal, permissionList);
        }
    }

    /**
     * Same functionality as GrantPermissions, except this handles the granting of roles as well as multiple permissions instead of single
     * ones.
     * @param principal
     * @param role
     * @return
     * @throws CSMSecurityException
     */
    public static final CmdResult grantRole(CSMPrincipal principal, CSMUserRole role) throws CSMSecurityException
    {
        return grantRole(principal, role, true);
    }

    public static final CmdResult grantRole(CSMPrincipal principal, CSMUserRole role, boolean principalMustExist) throws CSMSecurityException
    {
        // A null role is rejected before the permission check, so even an unauthorised caller gets
        // IWNR4019E rather than an exception.
        if (role == null)
        {
            Log.error(instance, "grantRole", "Null role passed in as argument.");
            return new CmdResult("IWNR4019E", new String[0]);
        }
        
        Log.entry(instance, "grantRole - principal = " + principal + ", role = " + role.getClass().toString());

        checkPermission(UserAdministratorPermission.permission);

        if (principal == null)
        {
            Log.error(instance, "grantRole", "Null principal passed in as argument.");
            return new CmdResult("IWNR4009E", new String[0]);
        }

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();

        try
        {
            db.setAutoCommit(false);
        }
        catch (CSMDBException csmdbe)
        {
            Log.exception(instance, "grantRole", csmdbe);
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
            }

            CmdResult result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
            Log.message(instance, "grantRole", result);

            return result;
        }

        MutexResult mutexResult = grantPermissions(db, principal, role.getPermissions().toArray(new RMPermission[0]), principalMustExist);

        if (mutexResult.getCmdResult() != null)
        {
            try
            {
                db.rollback();
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "grantRole", csmdbe);
            }
            finally
            {
                try
                {
                    db.close();
                }
                catch (CSMDBException e)
                {
                }
            }
            Log.message(instance, "grantRole", mutexResult.getCmdResult());
            return mutexResult.getCmdResult();
        }

        try
        {
            Log.trace(instance, "grantRole", "Committing transaction");

            db.commit();
            instance.permissionsMap.put(principal, mutexResult.getUpdatedPermissions());
            
            fireAccessControlListChangedEvent(principal);

            String msgKey = role.getMessageKey();
            // When a requested session was unknown, IWNR4025W replaces the role's own message key.
            // The grant is still committed.
            if (mutexResult.getResourceWarning())
            {
                msgKey = "IWNR4025W";
            }
            
            CmdResult result = new CmdResult(msgKey, new String[] { principal.getName() });
            Log.message(instance, "grantRole", result);

            return result;
        }
        catch (Exception e)
        {
            Log.exception(instance, "grantRole", e);

            CmdResult result = new CmdResult("IWNR4011E", new String[] { e.getClass().getName(), e.getMessage() });
            Log.message(instance, "grantRole", result);

            return result;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
            }
        }
    }
    
    /**
     * Determines if the current user can effectively set the user roles.
     * Checks to ensure the correct user permission.
     * @param CSMPrincipal principal of the user to check
     * @param CSMUserRole role to update user to
     * @return the result of the validation
     */
    public static final CmdResult validateSetRole(CSMPrincipal principal, CSMUserRole role) throws CSMSecurityException
    {
        final String METHOD = "validateSetRole";
        Log.entry(instance, METHOD, "principal = " + principal);

        // verify that the current user has the correct role - user administrator
        checkPermission(UserAdministratorPermission.permission);
        
        if (role == null)
        {
            Log.error(instance, METHOD, "Null role passed in as argument.");
            CmdResult result = new CmdResult("IWNR4019E", new String[0]);
            
            Log.message(instance, METHOD, result);
            return result;
        }
        if (principal == null)
        {
            Log.error(instance, METHOD, "Null principal passed in as argument.");
            CmdResult result = new CmdResult("IWNR4009E", new String[0]);
            
            Log.message(instance, METHOD, result);
            return result;
        }

        // Verify that user who is trying to make the change is not trying to make a change to themselves
        CSMPrincipal currentUser = getCurrentUser();
        List<RMPermission> currentUsersPermissions = getPermissionsForPrincipal(currentUser);
        // Only the user's own explicit permissions count here. Administrator rights held through a
        // group do not trigger the self-change block below.
        boolean userHasExplicitAdminPermission = (currentUsersPermissions != null) &&
                                                  (currentUsersPermissions.contains(new AdministratorPermission()) ||
                                                   currentUsersPermissions.contains(new UserAdministratorPermission()));

        // Check to see if this user is trying to revoke an explicit administrator/user-administrator permission from themselves -
        // Explicit permissions for administrator may not be revoked in any way, but this also must impact other users if the
        // admin permissions are being revoked via group permission
        if (principalsAreEqual(currentUser, principal) && userHasExplicitAdminPermission)
        {
            Log.error(instance, METHOD, "Administrators and User Administrators cannot change own role.");
            if (currentUsersPermissions.contains(new AdministratorPermission())) 
            {
                CmdResult result = new CmdResult("IWNR4024E", new String[] { principal.getName() });
                Log.message(instance, METHOD, result);
                return result;
            }
            else
            {
                CmdResult result = new CmdResult("IWNR4050E", new String[] { principal.getName() });
                Log.message(instance, METHOD, result);
                return result;
            }   
        }

        // If the principal we are set to modification is a group principal and the current user has admin rights from exactly one source,
        // check to see if we are trying to revoke our admin rights from that group.
        if ( (principal instanceof CSMGroupPrincipal) && (getNumberOfSourcesForPermission(currentUser, new AdministratorPermission()) == 1))
        {
            List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

            for (CSMGroupPrincipal group : currentUsersGroups)
            {
                if (principalsAreEqual(group, principal))
                {
                    List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                    if (permissionsForGroup.contains(new AdministratorPermission()))
                    {
                        Log.error(instance, METHOD, "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                        CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                        Log.message(instance, METHOD, result);
                        return result;
                    }
                    break;
                }
            }
        }

        // If the principal we are set to modification is a group principal and the current user has user admin rights from any source,
        // check to see if we are trying to revoke our user admin rights from that group.
        if ( (principal instanceof CSMGroupPrincipal) && (getNumberOfSourcesForPermission(currentUser, new UserAdministratorPermission()) >= 1))
        {
            List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

            for (CSMGroupPrincipal group : currentUsersGroups)
            {
                if (principalsAreEqual(group, principal))
                {
                    List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                    if (permissionsForGroup.contains(new UserAdministratorPermission()))
                    {
                        Log.error(instance, METHOD, "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                        CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                        Log.message(instance, METHOD, result);
                        return result;
                    }
                    break;
                }
            }
        }
        
        Log.exit(instance, METHOD);
        // An empty CmdResult signals success. Callers only test isError.
        return new CmdResult();
    }


    /**
     * Set the user to have the specified role exclusively.
     * @param principal
     * @param role
     * @return
     * @throws CSMSecurityException
     */
    public static final CmdResult setRole(CSMPrincipal principal, CSMUserRole role) throws CSMSecurityException
    {
        final String METHOD = "setRole";
        Log.entry(instance, METHOD, "principal = " + principal);
        
        // Authorisation and self-protection rules live in validateSetRole. Only an error result
        // stops the role change.
        CmdResult authResult = validateSetRole(principal, role);
        if (authResult.isError())
        {
            return authResult;
        }

        RMCmdResult result;

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
        List<RMPermission> previousPermissions = null;

        try
        {
            try
            {
                db.setAutoCommit(false);
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "setRole", csmdbe);
                try
                {
                    db.close();
                }
                catch (Exception e)
                { // So we know we did the close
                }

                CmdResult result1 = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
                Log.message(instance, "setRole", result1);

                return result1;
            }

            try
            {
                db.revokeAllPermissions(principal);
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "setRole", csmdbe);
                try
                {
                    db.rollback();
                }
                catch (Exception e)
                { // So we know we did the rollback
                }

                CmdResult result1 = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
                Log.message(instance, "setRole", result1);

                return result1;
            }

            // The previous cache entry is kept so every failure path below can restore it. From
            // here until commit, the principal has no cached entry except the empty list that
            // grantPermissions may insert.
            previousPermissions = instance.permissionsMap.remove(principal);
            MutexResult mutexResult;

            try
            {
                mutexResult = grantPermissions(db, principal, role.getPermissions().toArray(new RMPermission[0]), true);
            }
            catch (CSMSecurityException cse)
            {
                try
                {
                    db.rollback();
                }
                catch (CSMDBException e)
                {
                    Log.exception(CLASS, "setRole", e);
                }

                if (previousPermissions != null)
                {
                    instance.permissionsMap.put(principal, previousPermissions);
                }

                // This rethrow is still inside the outer try, so it is caught by the Throwable
                // handler below. The transaction is rolled back a second time, and the caller
                // receives the exception wrapped in a RuntimeException.
                throw cse;
            }

            if (mutexResult.getCmdResult() != null)
            {
                try
                {
                    Log.trace(instance, "setRole", "Failed to set role properly - aborting transaction.");
                    db.rollback();
                }
                catch (CSMDBException csmdbe)
                {
                    Log.exception(instance, "setRole", csmdbe);
                }

                if (previousPermissions != null)
                {
                    instance.permissionsMap.put(principal, previousPermissions);
                }

                Log.message(instance, "setRole", mutexResult.getCmdResult());

                return mutexResult.getCmdResult();
            }

            // Everything looks good to go - try to commit the transaction to the database and update in-memory cache.
            try
            {
                Log.trace(instance, "setRole", "Committing transaction");

                db.commit();
                instance.permissionsMap.put(principal, mutexResult.getUpdatedPermissions());

                fireAccessControlListChangedEvent(principal);
                
                // checking to see if there is a resource warning here...
                
                String msgKey = role.getMessageKey();
                if (mutexResult.getResourceWarning())
                {
                    msgKey = "IWNR4025W";
                }
                
            
                Log.trace(instance, "setRole", "grant key permission is " + msgKey);
                
                // Worked case: previous {S1, S2} and new role {S2, S3}, all session permissions.
                // This produces IWNR4026I for S3 and IWNR4027I for S1, with nothing for S2.
                RMCmdResult result1 = new RMCmdResult(msgKey, new String[] { principal.getName() });

                // If the new role has a session permission that is not in the previous set, then we need to note that we are changing the
                // access for that resource
                if (mutexResult.getUpdatedPermissions() != null)
                {
                    for (RMPermission p : mutexResult.getUpdatedPermissions())
                    {
                        if ( (previousPermissions != null) && previousPermissions.contains(p) )
                        {
                            // This permission is in both the old set and the new set of permissions, no need to report it to the user
                            continue;
                        }

                        if (p instanceof SessionPermission)
                        {
                            SessionPermission sp = (SessionPermission) p;
                            result1.appendMsg("IWNR4026I", new String[] { sp.getName(), principal.getName() });
                        }
                    }
                }

                // Now note all of the session permissions that the previous role had that the new role does not -- unless we have
                // administrative rights.
                if (previousPermissions != null)
                {
                    for (RMPermission prevPerm : previousPermissions)
                    {
                        // When the new set contains UserAdministratorPermission, no IWNR4027I
                        // messages are produced at all.
                        if ( (mutexResult.getUpdatedPermissions() != null) &&
                             ( mutexResult.getUpdatedPermissions().contains(prevPerm) || 
                               mutexResult.getUpdatedPermissions().contains(UserAdministratorPermission.permission) ) )
                        {
                            // If we have either kept this role or have User Admin (which grants all permissions granted to all sessions)
                            // then we should not tell this user that he/she is no longer the admin for this session
                            continue;
                        }

                        if (prevPerm instanceof SessionPermission)
                        {
                            SessionPermission sp = (SessionPermission) prevPerm;
                            result1.appendMsg("IWNR4027I", new String[] { sp.getName(), principal.getName() });
                        }
                    }
                }

                Log.message(instance, "setRole", result1);

                result = result1;
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "setRole", csmdbe);

                CmdResult result1 = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
                Log.message(instance, "setRole", result1);

                return result1;
            }
        }
        catch (Throwable e)
        {
            Log.exception(CLASS, "setRole", e);

            try
            {
                if (db != null)
                {
                    db.rollback();
                }
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(CLASS, "setRole", csmdbe);
            }

            // Restore the cached permissions of the principal
            if (previousPermissions != null)
            {
                instance.permissionsMap.put(principal, previousPermissions);
            }

            throw new RuntimeException(e);
        }
        finally
        {
            if (db != null)
            {
                try
                {
                    db.close();
                }
                catch (CSMDBException e)
                {
                    Log.exception(CLASS, "setRole", e);
                }
            }
        }

        return result;
    }

    /**
     * Revokes a permission from the specified user.
     * @param principal
     * @param permission
     * @return
     * @throws CSMSecurityException
     */
    public static final CmdResult revokePermission(CSMPrincipal principal, RMPermission permission) throws CSMSecurityException
    {
        Log.entry(instance, "revokePermission - principal = " + principal + ", permission = " + permission);

        // Verify that current subject is a user administrator or higher - only these roles can change others accesses
        checkPermission(UserAdministratorPermission.permission);

        if (permission == null)
        {
            Log.error(instance, "revokePermission", "Null permission passed in as argument.");
            CmdResult result = new CmdResult("IWNR4008E", new String[0]);

            Log.message(instance, "revokePermission", result);
            return result;
        }
        if (principal == null)
        {
            Log.error(instance, "revokePermission", "Null principal passed in as argument.");
            CmdResult result = new CmdResult("IWNR4009E", new String[0]);

            Log.message(instance, "revokePermission", result);
            return result;
        }

        // Only explicit permissions count. A principal that holds permissions only through groups
        // is reported as having none and gets IWNR4021E, or IWNR4022E for a group.
        if (!doesPrincipalHaveAnyPermissions(principal))
        {
            Log.error(instance, "revokePermission", "Principal specified doesn't have any permissions.");
            String msgKey = (principal instanceof CSMGroupPrincipal) ? "IWNR4022E"
                                                                    : "IWNR4021E";
            CmdResult result = new CmdResult(msgKey, new String[] { principal.getName() });

            Log.message(instance, "revokePermission", result);
            return result;
        }

        // Verify that user who is trying to make the change is not trying to make a change to themselves
        if ( (permission instanceof AdministratorPermission) ||
             (permission instanceof UserAdministratorPermission) )
        {
            CSMPrincipal currentUser = getCurrentUser();

            // Revoking AdministratorPermission or UserAdministratorPermission from oneself is
            // refused whatever the number of sources.
            if (principalsAreEqual(currentUser, principal))
            {
                Log.error(instance, "revokePermission", "Current user is trying to revoke their own administrative access - denying.");
                CmdResult result = new CmdResult("IWNR4024E", new String[] { principal.getName() });
                Log.message(instance, "revokePermission", result);
                return result;
            }

            // If the principal we are set to modification is a group principal and the current user has this permission from exactly one
            // source, check to see if we are trying to revoke our admin rights from that group.
            if ( (principal instanceof CSMGroupPrincipal) && (getNumberOfSourcesForPermission(currentUser, permission) == 1))
            {
                List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

                for (CSMGroupPrincipal group : currentUsersGroups)
                {
                    if (principalsAreEqual(group, principal))
                    {
                        List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                        if ( (permissionsForGroup != null) && permissionsForGroup.contains(permission))
                        {
                            Log.error(instance, "revokePermission", "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                            CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                            Log.message(instance, "revokePermission", result);
                            return result;
                        }
                        break;
                    }
                }
            }
        }

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();

        try
        {
            // No autocommit change is made here, so this is a single database call with no
            // rollback step.
            db.revokePermission(principal.getName(), permission);

            // getPermissionsForPrincipal returns the cached list itself when one exists, so this
            // removal updates the cache in place. For an uncached principal it removes from a
            // throwaway empty list.
            List<RMPermission> permissions = getPermissionsForPrincipal(principal);

            if (permissions != null)
            {
                permissions.remove(permission);
            }
            
            fireAccessControlListChangedEvent(principal);

        }
        catch (CSMDBException csmdbe)
        {
            Log.exception(instance, "revokePermission", csmdbe);

            CmdResult result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
            Log.message(instance, "revokePermission", result);

            return result;
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
            }
        }

        Log.exit(instance, "revokePermission");
        CmdResult result = new CmdResult("IWNR4013I", new String[] { principal.getName() });
        Log.message(instance, "revokePermission", result);

        return result;
    }

    /**
     * Example on a case-insensitive system: two type 0 principals named Admin and admin are equal.
     * Names that match but differ in type never are. A null first argument throws.
     */
    private static boolean principalsAreEqual(CSMPrincipal first, CSMPrincipal second)
    {
        boolean theSame = false;
        
        // If these aren't the same principal, then execute the following case-insensitive check
        if (first.equals(second))
        {
            theSame = true;
        }
        else 
        {
            // ... On zOS or if it is globally set to do this...
            if (systemIsCaseInsensitive()) 
            {
                // ... then we know we have to worry about case mechanisms in order to know if we have a match
                theSame = (first.getType() == second.getType()) && first.getName().equalsIgnoreCase(second.getName());
            }
            else
            {
                // Otherwise, we can assume that from the .equals check, these principals are not the same.
                theSame = false;
            }
        }
        
        return theSame;
    }

    public static final CmdResult revokeRole(CSMPrincipal principal, CSMUserRole role) throws CSMSecurityException
    {
        if (role == null) // Validate parameters
        {
            Log.error(instance, "revokeRole", "Null role passed in as argument.");
            CmdResult result = new CmdResult("IWNR4019E", new String[0]);

            Log.message(instance, "revokeRole", result);
            return result;
        }

        Log.entry(instance, "revokeRole - principal = " + principal + ", role = " + role.getClass().getName());

        checkPermission(UserAdministratorPermission.permission);

        if (principal == null)
        {
            Log.error(instance, "revokeRole", "Null principal passed in as argument.");
            CmdResult result = new CmdResult("IWNR4009E", new String[0]);

            Log.message(instance, "revokeRole", result);
            return result;
        }

        if (!doesPrincipalHaveAnyPermissions(principal))
        {
            Log.error(instance, "revokeRole", "Principal specified doesn't have any permissions.");
            String msgKey = (principal instanceof CSMGroupPrincipal) ? "IWNR4022E"
                                                                    : "IWNR4021E";
            CmdResult result = new CmdResult(msgKey, new String[] { principal.getName() });

            Log.message(instance, "revokeRole", result);
            return result;
        }

        // Verify that user who is trying to make the change is not trying to make a change to themselves
        if (role instanceof Administrator)
        {
            CSMPrincipal currentUser = getCurrentUser();

            if (principalsAreEqual(currentUser, principal))
            {
                Log.error(instance, "revokeRole", "Current user is trying to revoke their own administrative access - denying.");
                CmdResult result = new CmdResult("IWNR4024E", new String[] { principal.getName() });
                Log.message(instance, "revokeRole", result);
                return result;
            }

            // If the principal we are set to modification is a group principal and the current user has admin rights from exactly one source,
            // check to see if we are trying to revoke our admin rights from that group.
            if ( (principal instanceof CSMGroupPrincipal) && (getNumberOfSourcesForPermission(currentUser, new AdministratorPermission()) == 1))
            {
                List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

                for (CSMGroupPrincipal group : currentUsersGroups)
                {
                    if (principalsAreEqual(group, principal))
                    {
                        List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                        if (permissionsForGroup.contains(new AdministratorPermission()))
                        {
                            Log.error(instance, "revokeRole", "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                            CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                            Log.message(instance, "revokeRole", result);
                            return result;
                        }
                        break;
                    }
                }
            }

            // If the principal we are set to modification is a group principal and the current user has user admin rights from any source,
            // check to see if we are trying to revoke our user admin rights from that group.
            if ( (principal instanceof CSMGroupPrincipal) && (getNumberOfSourcesForPermission(currentUser, new UserAdministratorPermission()) >= 1))
            {
                List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

                for (CSMGroupPrincipal group : currentUsersGroups)
                {
                    if (principalsAreEqual(group, principal))
                    {
                        List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                        if (permissionsForGroup.contains(new UserAdministratorPermission()))
                        {
                            Log.error(instance, "revokeRole", "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                            CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                            Log.message(instance, "revokeRole", result);
                            return result;
                        }
                        break;
                    }
                }
            }
        }

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();

        try
        {
            db.setAutoCommit(false);
        }
        catch (CSMDBException csmdbe)
        {
            Log.exception(instance, "revokeRole", csmdbe);
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
            }

            CmdResult result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
            Log.message(instance, "revokeRole", result);

            return result;
        }

        // Worst case scenario here is that the call to getPermissions below returns the actual ArrayList structure in memory rather than a
        // copy (like in the case of a new user).  If we try to modify this instance, it won't successfully roll back.  So make a copy of
        // the elements into another data structure to prevent this.
        List<RMPermission> permissions = copyList(getPermissionsForPrincipal(principal));
        CmdResult result = null;

        try
        {
            for (Iterator<RMPermission> iterator = permissions.iterator(); iterator.hasNext();)
            {
                RMPermission permission = iterator.next();
                // Every permission the principal holds explicitly is revoked, not only those
                // belonging to role. The role decides only whether the self-protection checks
                // above run.
                db.revokePermission(principal.getName(), permission);
                iterator.remove();
            }
        }
        catch (Exception csmdbe)
        {
            Log.exception(instance, "revokeRole", csmdbe);

            result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
        }

        if (result == null)
        {
            Log.trace(instance, "revokeRole", "Successfully revoked permissions - now committing the transaction.");
            try
            {
                db.commit();
                // After a full revoke the list is empty. The principal keeps an empty cache entry,
                // and doesPrincipalHaveAnyPermissions reports false from then on.
                instance.permissionsMap.put(principal, permissions);
                
                fireAccessControlListChangedEvent(principal);
                
                result = new CmdResult("IWNR4013I", new String[] { principal.getName() });
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "revokeRole", csmdbe);

                result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
            }
        }
        else
        {
            Log.trace(instance, "revokeRole", "Failed to revoke permissions - aborting transaction.");
            try
            {
                db.rollback();
            }
            catch (CSMDBException csmdbe)
            {
                Log.exception(instance, "revokeRole", csmdbe);
            }
        }

        try
        {
            db.close();
        }
        catch (CSMDBException e)
        {
            Log.exception(instance, "revokeRole", e);
        }

        Log.message(instance, "revokeRole", result);
        Log.exit(instance, "revokeRole");

        return result;
    }

    /**
     * Determines if the current user can effectively revoke access from a user/group.
     * Checks the correct user permission.
     * @param CSMPrincipal principal of the user to check
     * @return the result of the validation
     */
    public static final CmdResult validateRevokeAccess(CSMPrincipal principal) throws CSMSecurityException
    {
        final String METHOD = "validateRevokeAccess";
        Log.entry(instance, METHOD + " - principal = " + principal);

        // verify that the current user has the correct role - user administrator
        checkPermission(UserAdministratorPermission.permission);
                
        if (principal == null)
        {
            Log.error(instance, METHOD, "Null principal passed in as argument.");
            CmdResult result = new CmdResult("IWNR4009E", new String[0]);
            
            Log.message(instance, METHOD, result);
            return result;
        }

        // Verify that the principal being deleted has any permissions
        if (!doesPrincipalHaveAnyPermissions(principal))
        {
            Log.error(instance, METHOD, "Principal specified doesn't have any permissions.");
            String msgKey = (principal instanceof CSMGroupPrincipal) ? "IWNR4022E"
                                                                    : "IWNR4021E";
            CmdResult result = new CmdResult(msgKey, new String[] { principal.getName() });
            
            Log.message(instance, METHOD, result);
            return result;
        }

        // Verify that user who is trying to make the change is not trying to make a change to themselves
        CSMPrincipal currentUser = getCurrentUser();

        // Unlike validateSetRole, this refuses any self-revoke, not only one by an administrator.
        if (principalsAreEqual(currentUser, principal))
        {
            Log.error(instance, METHOD, "Current user is trying to revoke their own access - denying.");
            CmdResult result = new CmdResult("IWNR4024E", new String[] { principal.getName() });
            
            Log.message(instance, METHOD, result);
            return result;
        }

        // Prevent one to revoke Administrator permission from a group when that is the only source that gives this user administrator privs
        if ( (principal instanceof CSMGroupPrincipal) && 
             (getNumberOfSourcesForPermission(currentUser, new AdministratorPermission()) == 1))
        {
            List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

            for (CSMGroupPrincipal group : currentUsersGroups)
            {
                if (principalsAreEqual(group, principal))
                {
                    List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                    if (permissionsForGroup.contains(new AdministratorPermission()))
                    {
                        Log.error(instance, METHOD, "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                        CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                        
                        Log.message(instance, METHOD, result);
                        return result;
                    }
                    break;
                }
            }
        }

        // Prevent one to revoke User Administrator permission from a group that gives this user user administrator privs
        if ( (principal instanceof CSMGroupPrincipal) && 
             (getNumberOfSourcesForPermission(currentUser, new UserAdministratorPermission()) >= 1))
        {
            List<CSMGroupPrincipal> currentUsersGroups = getPrincipalsGroups(currentUser);

            for (CSMGroupPrincipal group : currentUsersGroups)
            {
                if (principalsAreEqual(group, principal))
                {
                    List<RMPermission> permissionsForGroup = getPermissionsForPrincipal(group);

                    if (permissionsForGroup.contains(new UserAdministratorPermission()))
                    {
                        Log.error(instance, METHOD, "Current user is trying to revoke the group access which gives them administrative rights - denying.");
                        CmdResult result = new CmdResult("IWNR4023E", new String[0]);
                        Log.message(instance, METHOD, result);
                        
                        return result;
                    }
                    break;
                }
            }
        }
        
        Log.exit(instance, METHOD);
        return new CmdResult();
    }
    
    /**
     * This method revokes all permissions from the database forever.  After revokeAccess(...) is called, only manual grants or calls to
     * setRole(...) will ever be able to modify the permissions for this principal.
     *
     * @throws CSMSecurityException - if the user calling does not have user administrator authority
     */
    public static final CmdResult revokeAccess(CSMPrincipal principal) throws CSMSecurityException
    {
        Log.entry(instance, "revokeAccess - principal = " + principal);

        CmdResult authResult = validateRevokeAccess(principal);
        if (authResult.isError())
        {
            // The validation result is returned as is, including its message, when it is an error.
            return authResult;
        }

        CmdResult result = null;

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();

        try
        {
            db.revokeAllPermissions(principal);
            db.close();

            instance.permissionsMap.remove(principal);
            if (principal instanceof CSMGroupPrincipal)
            {
                // For a group, its removal is also applied to every user's cached group list, so
                // group-derived permissions stop at once without a new mapGroupsToUser call.
                removeGroupPermissionFromAllUsers((CSMGroupPrincipal) principal);
            }
            
            fireAccessControlListChangedEvent(principal);
            
            result = new CmdResult("IWNR4013I", new String[] { principal.getName() });
        }
        catch (CSMDBException csmdbe)
        {
            Log.exception(instance, "revokeAccess", csmdbe);
            result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
        }
        finally
        {
            try
            {
                db.close();
            }
            catch (CSMDBException e)
            {
            }
        }

        Log.message(instance, "revokeAccess", result);
        return result;
    }

    private static final void removeGroupPermissionFromAllUsers(CSMGroupPrincipal groupToRemove)
    {
        for (CSMPrincipal p : instance.groupMappings.keySet())
        {
            // Only type 0 keys, which the code's own comments call users, are cleaned. Other keys
            // in groupMappings are left alone.
            if (p.getType() != 0) continue;
            
            List<CSMGroupPrincipal> groups = instance.groupMappings.get(p);
            // remove drops only the first equal entry, so a group listed twice for one user stays
            // once. Matching is by equals, not principalsAreEqual.
            if (groups.contains(groupToRemove)) groups.remove(groupToRemove);            
        }
    }

    /**
     * Checks if the User associated with the principal possesses the RMPermission specified.
     *
     * @param rmPrincipal
     * @param permission
     * @throws CSMSecurityException
     */
    public static final void checkPermission(CSMPrincipal rmPrincipal, RMPermission permission) throws CSMSecurityException
    {
        final String METHOD = "checkPermission(CSMPrincipal, RMPermission)";
        Log.entry(instance, METHOD, "checking permission for " + rmPrincipal.getName());

        // Unlike checkPermission(RMPermission), this overload does not honour
        // accesscontroller.disabled.
        if (checkCSMPrincipal(rmPrincipal, permission)) return;

        Log.error(instance, METHOD, "permission denied to resource.");
        throw new CSMSecurityException("Permission denied.");
    }
    
    /**
     * Checks if the User associated with the subject possesses the RMPermission specified.
     *
     * @param rmPermission
     * @throws CSMSecurityException
     */
    public static final void checkPermission(RMPermission permission) throws CSMSecurityException
    {
        final String METHOD = "checkPermission(RMPermission)";
        Log.entry(instance, METHOD, "checking permission for current user");

        // When disabled, every permission check against the current subject passes, including
        // those guarding grants and revokes.
        if (disabled)
        {
            Log.trace(instance, METHOD, "AccessController is disabled - returning silently.");
            return;
        }

        // Get the Subject associated with the current Thread
        AccessControlContext acc = AccessController.getContext();
        Subject currSubject = Subject.getSubject(acc);
        if (currSubject == null)
        {
            Log.trace(instance, METHOD, "Call came from system call | " + permission);
            throw new CSMSecurityException("no subjects");
        }

        // Check to see if the subject (user) - has permission to the specified permission
        Set<Principal> principalSet = currSubject.getPrincipals();
        // Any CSMPrincipal in the subject that passes is enough, and other Principal types are
        // ignored. A subject with no CSMPrincipal is denied.
        for (Principal principal : principalSet)
        {
            if (!(principal instanceof CSMPrincipal))
            {
                Log.debug(instance, METHOD, "principal class is " + principal.getClass());
                continue;
            }

            if (checkCSMPrincipal((CSMPrincipal)principal, permission)) return;
        }

        Log.trace(instance, METHOD, "permission denied to resource.");
        throw new CSMSecurityException("Permission denied.");
    }

    /**
     * This method checks to see if the principal implies the requested permission
     *
     * @param rmPrincipal
     * @param permission
     * @return boolean yes if the single rmPrincipal object passed in implies the requested permissions.
     */
    private static boolean checkCSMPrincipal(CSMPrincipal rmPrincipal, RMPermission permission)
    {
        final String METHOD = "checkCSMPrincipal";

        Log.trace(instance, METHOD, "checking authority for user " + rmPrincipal.getName());

        // Internal and trusted client principals are always allowed
        if (rmPrincipal.getType() == 3 || rmPrincipal.getType() == 2)
        {
            return true;

        }
        
        // Get all of the permissions for this specific user - we know this can not be null, it at minimum returns an empty list.
        List<RMPermission> permissions = getPermissionsForPrincipal(rmPrincipal);
        if (permissions == null)
        {
            Log.debug(instance, METHOD, "principal " + rmPrincipal + " has no permissions in the current environment.");
            permissions = new ArrayList<RMPermission>();
        }

        Log.debug(instance, METHOD, "principal " + rmPrincipal + " has " + permissions.size() + " permissions.");

        // The test uses implies, not equality, so a held permission can cover a different
        // requested one. Explicit permissions are tried before group permissions.
        if (impliesPermission(permissions, permission)) return true;

        Log.debug(instance, METHOD, "Now combining in Group mappings and their permissions to check for permission.");
        List<CSMGroupPrincipal> groupPrincipals = getPrincipalsGroups(rmPrincipal);
        List<RMPermission> allUsersGroupPermissions = new ArrayList<RMPermission>();
        for (CSMGroupPrincipal group : groupPrincipals)
        {
            Log.trace(instance, METHOD, "checking permissions for group " + group.getName());
            List<RMPermission> groupsPermissions = getPermissionsForPrincipal(group);
            allUsersGroupPermissions.addAll(groupsPermissions);
        }

        if (allUsersGroupPermissions.isEmpty())
        {
            Log.trace(instance, METHOD, "Did not find any groups with correct permissions which user " + rmPrincipal + " is a part of.");
            return false;
        }

        if (impliesPermission(allUsersGroupPermissions, permission)) return true;

        return false;
    }

    /**
     * A principal is a part of 0 to many groups - this method gives the caller all of the groups which this user is associated with
     * @param principal
     * @return List of GroupPrincipal objects, if no groups are found, the list is empty.
     */
    private static List<CSMGroupPrincipal> getPrincipalsGroups(CSMPrincipal principal)
    {
        List<CSMGroupPrincipal> groups = instance.groupMappings.get(principal);

        // On a case-insensitive system a missed exact lookup falls back to a scan of type 0 keys
        // ignoring case. The first match in the map's iteration order wins. When found, the cached
        // list itself is returned, so changes to it change the cache.
        if ( (groups == null) && (systemIsCaseInsensitive()) )
        {
            // If we did not find any groups and the system is case insensitive, then our search should have been case insensitive
            for (CSMPrincipal p : instance.groupMappings.keySet())
            {
                // If this is a group or name does not match - skip it
                if ( (p.getType() != 0)  || (!p.getName().equalsIgnoreCase(principal.getName())) )
                {
                    continue;
                }
                groups = instance.groupMappings.get(p);
                break;
            }
        }

        if (groups == null)
        {
            groups = new ArrayList<CSMGroupPrincipal>();
        }

        return groups;
    }

    /**
     * Pulls the specific permissions that the principal possess
     *
     * @param principal
     * @return
     */
    private static List<RMPermission> getPermissionsForPrincipal(CSMPrincipal principal)
    {
        // See if we can get the permissions by simply looking in the in-memory data structure
        List<RMPermission> permissions = instance.permissionsMap.get(principal);

        // Only type 0 principals get the case-insensitive fallback, so group lookups are always
        // exact. The result is never null, and when cached it is the live list.
        if ( (principal.getType() == 0)  &&       // If this is a user ...
             (permissions == null)               &&       // ... who did not have permissions...
             (systemIsCaseInsensitive())  )  // ... and we might need to do a case insensitive search...
        {
            // If we did not find any permissions and the system is case insensitive, then our search should have been case insensitive
            for (CSMPrincipal p : instance.permissionsMap.keySet())
            {
                // If this is a group or name does not match - skip it
                if ( (p.getType() != 0)  || (!p.getName().equalsIgnoreCase(principal.getName())) )
                {
                    continue;
                }
                permissions = instance.permissionsMap.get(p);
                break;
            }
        }

        if (permissions == null)
        {
            permissions = new ArrayList<RMPermission>();
        }

        return permissions;
    }
    
    /**
     * Determines if case sensitivity of CSM principals should be taken into account.  This is based mostly on the settings from the config
     * file.  If these settings are not specified, it will default to z/OS's case insensitive authentication.
     * @return boolean indicating whether or not to check for principals in a case insensitive fashion.
     */
    public static boolean systemIsCaseInsensitive() 
    {             
        String propertyKey =  "accesscontroller.casesensitive";
        
        // Example: accesscontroller.casesensitive=false gives true, and =true gives false. When
        // the key is unset, only z/OS is case insensitive.
        if (CSMConfiguration.isSet("accesscontroller.casesensitive"))
        {
            return !CSMConfiguration.get("accesscontroller.casesensitive", true);
        }
        else
        {
            if (SystemUtils.isZOS())
            {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Global utility method to determine if a list of permissions implies another permission.
     *
     * @param permissions
     * @param permission
     * @return
     */
    private static boolean impliesPermission(List<RMPermission> permissions, RMPermission permission)
    {
        final String METHOD = "impliesPermission";

        for (RMPermission userPermission : permissions)
        {
            if (userPermission.implies(permission)) return true;
        }

        Log.trace(instance, METHOD, "No Permission - userPermission is: { " + permissions + " }, looking for: " + permission);
        return false;
    }

    /*
     * Refresh the ACL cache from the database and migrate legacy principal types.
     */
    public void refresh()
    {
        Log.entry(instance, "refresh");
        
        CSMUserDBCmdHandler db = null;
        try
        {
            // If the database read throws, the assignment never happens and the previous map
            // stays. Every Throwable is logged, so neither construction nor callers ever see a
            // failure from here.
            db = new CSMUserDBCmdHandler();

            permissionsMap = db.getAccessControlList();
            migrateRegistryTypes();
        }
        catch(Throwable csmdbe)
        {
            Log.exception(instance, "refresh", csmdbe);
        }
        finally
        {
            try {
                if (db != null) db.close();
            }
            catch (CSMDBException e)
            {
                // Exception closing the DB - No worries
            }

            Log.exit(instance, "refresh");
        }
    }
    
    /*--------------------------------------------------------------------------------
     * Begin =-=-= Private methods to support update of Principal Type 
     *--------------------------------------------------------------------------------*/
    
    /*
     * Migrate the registry types from the original "undefined" types to the known types.
     */
    public void migrateRegistryTypes() {
    	final String METHOD = "migrateRegistryType";
    	Log.entry(this, METHOD);
    	// Only principals whose isLDAP is -1, which the logs call legacy, are examined. Changes
    	// are collected first and applied after the loop, so the key set is not modified while it
    	// is iterated.
    	Set<CSMPrincipal> principals = permissionsMap.keySet();
    	HashMap<CSMPrincipal, CSMPrincipal> principalsToConvert = new HashMap<CSMPrincipal,CSMPrincipal>();
    	for (CSMPrincipal principal : principals) {
    		
    		int type = principal.getType();
    		int isLDAP = principal.isLDAP();
    		
    		switch(type) {
    		
    			case 0:
    				
    				if (isLDAP == -1) {
    					
    					String userName = principal.getName();
    					Log.debug(this, METHOD, "Found a Legacy User...determine what type of user this is");
    					
    					try {
							if (UserMgr.getUserMgr().isLDAPUser(userName)) {
							    
								Log.debug(this, METHOD, "User "+userName+" was and LDAP user so convert to new LDAP principal");
    							CSMPrincipal newPrincipal = new CSMPrincipal(userName, 1);
    							principalsToConvert.put(principal, newPrincipal);
    							
							} else {
							    
							    // On z/OS any user not found as LDAP is converted without a
							    // basic-registry lookup. A user unknown to both registries stays
							    // legacy and is examined again on every refresh.
							    if (SystemUtils.isZOS() || UserMgr.getUserMgr().isBasicRegistryUser(userName)) 
							    {
							        Log.debug(this, METHOD, "User "+userName+" was a Basic User so convert to the new Basic User principal");
							        CSMPrincipal newPrincipal = new CSMPrincipal(userName, 0);
							        principalsToConvert.put(principal, newPrincipal);
							    } 
							    else 
							    {
							        // if it isn't known to either registry, then leave it as is
							        Log.debug(this, METHOD, "User "+userName+" wasn't found in the LDAP or Basic registries so leave as legacy");
							    }
							}
						} catch (CSMException e1) {
							Log.exception(this, METHOD, e1);
						}
    				}
					
    				break;
    				
    			// Legacy groups are tried as LDAP first, then as basic or RACF. Types other than 0
    			// and 1 are never migrated.
    			case 1:
    				
    				if (isLDAP== -1) {
    					
    					String groupName = principal.getName();
    					Log.debug(this, METHOD, "Found a Legacy Group...determine what type of group this is");
    					
    					if (UserMgr.getUserMgr().isLDAPGroup(groupName)) {
    						
    						Log.debug(this, METHOD, "Group "+groupName+" was and LDAP group so convert to new LDAP group principal");
    						CSMPrincipal newPrincipal = new CSMGroupPrincipal(groupName, 1);
    						principalsToConvert.put(principal, newPrincipal);
    						
    					} else if (UserMgr.getUserMgr().isBasicOrRACFGroup(groupName)) {
    						
    						Log.debug(this, METHOD, "Group "+groupName+" was Basic or RACF so convert to new Group principal");
    						CSMPrincipal newPrincipal = new CSMGroupPrincipal(groupName, 0);
    						principalsToConvert.put(principal, newPrincipal);
    						
    					} else {
    						
    						Log.debug(this, METHOD, "Group "+groupName+" wasn't an LDAP/Basic or RACF group...leave as legacy.  This means it was most likely an OS Group");
    						
    					}
    				}
    				
    				break;
    		}
    	}
    	
    	if (principalsToConvert.size() > 0) {
    		updatePrincipalTypes(principalsToConvert);
    	}
    }
    
    private void updatePrincipalTypes(HashMap<CSMPrincipal, CSMPrincipal> principalsToConvert) {
    	
    	final String METHOD = "updatePrincipalType";
    	
    	for (CSMPrincipal oldPrincipal: principalsToConvert.keySet()) {
    		
    		CSMUserDBCmdHandler db = null;
    		
        	try {
        		
        		// The cache entry is moved before the database update. If the update fails, the
        		// cache already uses the new principal while the database still holds the old
        		// flag. Each principal gets its own handler and a failure for one does not stop
        		// the others.
        		CSMPrincipal newPrincipal = principalsToConvert.get(oldPrincipal);
        		List<RMPermission> permissions = permissionsMap.get(oldPrincipal);
        		permissionsMap.remove(oldPrincipal);
        		permissionsMap.put(newPrincipal, permissions);

    			db = new CSMUserDBCmdHandler();

    			db.updateIsLDAP(newPrincipal.getName(), newPrincipal.isLDAP());
    			
    		} catch (Exception e) {
    			Log.exception(this, METHOD, e);
    			
    		} finally {
    			if (db!= null) {
    				try {
    					db.close();
    				} catch (CSMDBException e) {
    					Log.exception(instance, METHOD, e);
    				}
    			}
    		}    		
    	}    	
    }
    
    /*--------------------------------------------------------------------------------
     * Begin =-=-= Miscellaneous but useful methods
     *--------------------------------------------------------------------------------*/

    /**
     * Checks to see if the given principal explicitly holds the UserAdministratorPermission.
     *
     * @return boolean yes if the user is an administrator.
     * @throws CSMSecurityException
     */
    public static final boolean isAdministrator(CSMPrincipal principal) throws CSMSecurityException
    {
        Log.entry(instance, "isAdministrator");

        List<RMPermission> perms = getPermissionsForPrincipal(principal);
        if (perms == null)
        {
            Log.exit(instance, "isAdministrator - false");
            return false;
        }

        // Only an explicit UserAdministratorPermission counts. Group membership and
        // AdministratorPermission are not considered.
        boolean retVal = perms.contains(UserAdministratorPermission.permission);

        Log.exit(instance, "isAdministrator - " + retVal);

        return retVal;
    }

    /**
     * Get's the principal of the currently logged in user.
     *
     * @return CSMPrincipal the representation of the currently loggedin user.
     * @throws CSMSecurityException if there is no user currently logged in.
     */
    public static final CSMPrincipal getCurrentUser() throws CSMSecurityException
    {
        final String METHOD = "getCurrentUser";
        Subject currSubject = Subject.getSubject(AccessController.getContext());
        if (currSubject == null)
        {
            Log.exit(instance, "getCurrentUser- No Current Subject!");
            throw new CSMSecurityException("No current subject!");
        }

        Set<Principal> principalSet = currSubject.getPrincipals();
        // The first CSMPrincipal the subject's set yields is returned. Other principal types are
        // skipped.
        for (Principal p : principalSet)
        {
            Log.trace(instance, METHOD, "found user " + p.getName());
            if (p instanceof CSMPrincipal)
                return (CSMPrincipal) p;
        }

        throw new CSMSecurityException("No RMPrincipals found!");
    }

    /**
     * Get the CSMUserRole for the currently logged in CSMUserRole.
     *
     * @return CSMUserRole instance of the CSMUserRole for the current user logged in.
     * @throws CSMSecurityException
     */
    public static final CSMUserRole getCurrentUserRole() throws CSMSecurityException
    {
        final String METHOD = "getCurrentUserRole";
        Log.entry(instance, "getCurrentUserRole");

        CSMPrincipal principal = getCurrentUser();

        // No permission check is made here, and the call reloads the cache from the database.
        AccessControlListResult result = getAccessControlListInternal(principal);
        CSMUserRole userRole = result.getRole(principal);
        Log.exit(instance, "getCurrentUserRole", "user " + principal.getName() + " has a user role of " + userRole);

        return userRole;
    }

    /**
     * Revoke all access to the input session from the entire domain.
     * @param permission
     * @return CmdResult indicating success or failure of the operation
     * @throws CSMSecurityException
     */
    public static final CmdResult revokeAllAccessToSession(SessionPermission permission) throws CSMSecurityException
    {
        Log.entry(instance, "revokeAllAccessToSession");
        
        checkPermission(UserAdministratorPermission.permission);

        // A null permission, a null name or an empty name is rejected before any database work.
        if ( (permission == null) || (permission.getName() == null) || (permission.getName().equals("")) )
        {
            Log.exit(instance, "revokeAllAccessToSession - permission specified is null!");
            CmdResult result = new CmdResult("IWNR4014E", new String[0]);
            return result;
        }

        CSMUserDBCmdHandler db = new CSMUserDBCmdHandler();
        try
        {
            db.revokeFromAll(permission);
        }
        catch (CSMDBException csmdbe)
        {
            Log.exception(instance, "revokeAllAccessToSession", csmdbe);

            CmdResult result = new CmdResult("IWNR4011E", new String[] { csmdbe.getClass().getName(), csmdbe.getMessage() });
            return result;
        }
        finally
        {
            try {db.close();}
            catch (CSMDBException e) {/* Won't worry about this case */}
        }

        // Remove the session permission from the in-memory cache as well
        Collection<List<RMPermission>> permissionsLists = instance.permissionsMap.values();
        // Each cached list loses the first equal entry. No ACL change event is fired for this
        // revoke.
        for (List<RMPermission> permList : permissionsLists)
        {
            permList.remove(permission);
        }

        Log.exit(instance, "revokeAllAccessToSession");
        CmdResult result = new CmdResult("IWNR4015I", new String[] { permission.getName() });
        return result;
    }

    /*--------------------------------------------------------------------------------
     * Begin =-=-= Permission checking helper methods
     *--------------------------------------------------------------------------------*/

    /**
     * This is a routed method used by the CSM Access controller which routes the task of determining if a user is a member for a specifi
     * c registry.  We are getting this information in order to determine if the specified user is part of the user registry.
     * @param principal
     * @return
     */
    private static final boolean doesPrincipalExist(CSMPrincipal principal)
    {
        if (principal == null) return false;

        UserMgr userMgr = CSM.getUserManager();

        UserListResult userListResult = null;
        try
        {

              // Registry lookups ask for one name. A non-zero result type or an empty list means
              // not found, and the found name must match under principalsAreEqual, so the case
              // setting applies.
              switch (principal.getType())
            {
               case 0:
                    Log.debug(instance, "doesUserExist", "Principal specified is a user principal.");
                    userListResult = userMgr.getUserIDs(principal.getName(), 1);
                    if (userListResult.getResultType() != CmdResult.INFO)
                    {
                        return false;
                    }

                    if (userListResult.getNames().isEmpty()) return false;

                    // Compare the found name with the principal, honouring the case sensitivity setting
                    if (principalsAreEqual(principal, new CSMPrincipal(userListResult.getNames().get(0)))) return true;
                    return false;

               case 1:
                    Log.debug(instance, "doesUserExist", "Principal specified is a group principal.");
                    userListResult = userMgr.getGroupNames(principal.getName(), 1);
                    if (userListResult.getResultType() != CmdResult.INFO)
                    {
                        return false;
                    }

                    if (userListResult.getNames().isEmpty()) return false;

                    // Compare the found name with the principal, honouring the case sensitivity setting
                    if (principalsAreEqual(principal, new CSMGroupPrincipal(userListResult.getNames().get(0)))) return true;
                    return false;

               case 2:
                    Log.debug(instance, "doesUserExist", "Principal specified is a trusted client.");
                    return new CertificateVerifier().isValidAlias(principal.getName());

               // Type 3 is never found. With principal existence required, it cannot be granted
               // permissions. Unknown types and any exception also give false.
               case 3:
                    Log.debug(instance, "doesUserExist", "Principal is an internal principal - can't validate against user registry.");
                    return false;

                default:
                    Log.debug(instance, "doesUserExist", "Unknown principal type: " + principal.getType() + " denying that user exists.");
                    break;
            }
        }
        catch (Exception e)
        {
            Log.exception(instance, "doesUserExist", e);
        }

        return false;
    }

    /**
     * Greatly simplified utility method for determining if a principal returns any permissions - this is used for determining if a
     * user/group exists in the authorization db
     * @param principal
     * @return
     */
    private static final boolean doesPrincipalHaveAnyPermissions(CSMPrincipal principal)
    {
        if (principal == null) return false;

        List<RMPermission> permissions = getPermissionsForPrincipal(principal);

        return (!permissions.isEmpty());
    }

    /**
     * Calculates the number of sources of grants for the exact permission provided
     * @param principal
     * @return integer representing the number of sources this permission is granted to this user
     */
    private static final int getNumberOfSourcesForPermission(CSMPrincipal principal, RMPermission permission)
    {
        int count = 0;

        // Matching here is by equals, not implies. Example: held explicitly and through two groups
        // gives 3.
        List<RMPermission> permissionList = getPermissionsForPrincipal(principal);

        if ( (permissionList != null) && permissionList.contains(permission))
        {
            count++;
        }

        List<CSMGroupPrincipal> groups = getPrincipalsGroups(principal);

        for (CSMGroupPrincipal group : groups)
        {
            permissionList = getPermissionsForPrincipal(group);

            if ( (permissionList != null) && permissionList.contains(permission))
            {
                count++;
            }
        }

        return count;
    }

    /*--------------------------------------------------------------------------------
     * Begin =-=-= ACL change Event processing
     *--------------------------------------------------------------------------------*/
    /**
     * Fire the required ACL change event for the principal specified.  Residual permissions are cleaned up first, then the full ACL is
     * posted to all listening clients.
     */
    private static final synchronized void fireAccessControlListChangedEvent(CSMPrincipal principal)
    {
        // The flag is true only while cleanResidualPermissions runs, so the grants and revokes
        // made by that cleanup post no events of their own.
        if (cleaningResidualPermissions)
        {
            return;
        }

        // Every exception is logged and swallowed here, so a failed event never changes a caller's
        // result. getAccessControlList(null) requires the current subject to hold
        // UserAdministratorPermission. It also calls refresh, so permissionsMap is reloaded from
        // the database after every change event.
        try
        {
            // Clean up all of the user's permissions before we fire changes
            cleanResidualPermissions(principal);
            
            // Retrieve the current ACL list for everyone
            AccessControlListResult aclResult = getAccessControlList(null);

            // Post change to all listening clients...
            Log.debug(instance, "fireAccessControlListChangedEvent", "Firing ACL Changed event...");
            EventService.postEvent(new AccessControlListEvent(aclResult));
        }
        catch (Exception e)
        {
            Log.exception(instance, "fireAccessControlListChangedEvent", e);
        }
    }

    /**
     * Clean up residual administrative permissions for an individual.  The situation when this is needed is:
     *  1. User was not an administrator via "User" but an administrator via "Group" 
     *  2. Group Memberships or permissions are changed during run-time (when user is logged on) so the user loses his/her privs in an asyn
     *     chronous message
     *
     * NOTE: This method must only be called by fireAccessControlListChangedEvent(CSMPrincipal).
     *
     * @param principal
     */
    private static final void cleanResidualPermissions(CSMPrincipal principal)
    {
        // Only administrators can clean up anyone else's permissions...
        checkPermission(UserAdministratorPermission.permission);

        // Prevent infinite recursion by declaring that we are in this method and all updates are hereby to be done "silently".
        cleaningResidualPermissions = true;
        // The permission check above runs before the flag is set. A caller without
        // UserAdministratorPermission therefore gets an exception that
        // fireAccessControlListChangedEvent logs, and no cleanup happens. While the flag is set,
        // every revokeAccess and grantPermissions call made below skips its own event and cannot
        // re-enter this method. The finally block always clears the flag.
        try
        {
            // The keys are copied into an array because revokeAccess below removes entries from
            // permissionsMap while this loop is running. Iterating the live key set would be
            // disturbed by those removals.
            CSMPrincipal[] principals = instance.permissionsMap.keySet().toArray(new CSMPrincipal[instance.permissionsMap.size()]);

            // Look up all permissions
            AccessControlListResult aclResult = getAccessControlList(null);

            // First pass - get permissions for each principal and see if we need to perform any updates for the user
            for (int i = 0; (principals != null) && (i < principals.length); i++)
            {
                // Only want to clean up users
                if (principals[i].getType() != 0)
                {
                    continue;
                }

                // ... and only if ones that have groups associated with them...
                if (instance.groupMappings.get(principals[i]) == null)
                {
                    // A user with any group mapping, even an empty list, passes this filter. Users
                    // never passed to mapGroupsToUser are skipped.
                    continue;
                }

                CSMPrincipal applicablePrincipal = principals[i];

                List<RMPermission> masterCopyOfPermissions = getPermissionsForPrincipal(applicablePrincipal);
                ArrayList<RMPermission> permissions = new ArrayList<RMPermission>(masterCopyOfPermissions.size());
                for (RMPermission p : masterCopyOfPermissions)
                {
                    permissions.add(p);
                }

                ArrayList<RMPermission> permissionsToKeep = new ArrayList<RMPermission>();
                boolean hasSessionPermission = false;
                RMPermission perm = null;
                for (int permIndex = 0; permIndex < permissions.size(); permIndex++)
                {
                    perm = permissions.get(permIndex);

                    if (perm instanceof SessionPermission)
                    {
                        hasSessionPermission = true;
                    }
                    else
                    {
                        permissionsToKeep.add(perm);
                    }
                }

                // aclResult was built once before the loop, so the role seen here is the one from
                // before any revoke or grant made in earlier iterations.
                CSMUserRole role = aclResult.getRole(principals[i]);

                // Not a session operator or administrator...
                if ( (role == null) ||
                     (!(role instanceof SessionOperator)) &&
                     (!(role instanceof Administrator)) )
                {
                    if (hasSessionPermission)
                    {
                        // ... but has sessions assigned to the user - often times this permission is from the user rather than the group...

                        // Strip all permissions from the user
                        Log.debug(instance, "cleanResidualPermissions", "Revoking access for " + principals[i]);
                        // Worked case: explicit {S1, X} where S1 is a session permission, and a
                        // role that is neither operator nor administrator. revokeAccess drops
                        // both, then only {X} is granted back, so S1 is gone. If nothing but
                        // session permissions was held, the user is left with no cache entry. The
                        // regrant goes through the public grantPermissions, so the same registry
                        // existence check applies to it.
                        CmdResult revokeResult = revokeAccess(principals[i]);
                        Log.debug(instance, "cleanResidualPermissions", "Results from revoking access for " + principals[i] + " = " + revokeResult.toString());

                        // ... and granting lesser permissions (if they have any that are not session permissions)...
                        if (permissionsToKeep.size() > 0)
                        {
                            Log.debug(instance, "cleanResidualPermissions", "Granting additional permissions back to " + principals[i]);
                            CmdResult grantResult = grantPermissions(principals[i], permissionsToKeep.toArray(new RMPermission[0]));
                            Log.debug(instance, "cleanResidualPermsissions", "Grant attempt of permissions for " + principals[i] + " = " + grantResult.toString());
                        }
                    }
                    else
                    {
                        Log.debug(instance, "cleanResidualPermsissions", "No session permissions --- no need to cleanup");
                    }
                }

            }
        }
        catch (Exception e)
        {
            Log.exception(instance, "cleanResidualPermissions", e);
        }
        finally
        {
            cleaningResidualPermissions = false;
        }
    }
    /*--------------------------------------------------------------------------------
     * Begin =-=-= private helper classes
     *--------------------------------------------------------------------------------*/
    private static class MutexResult
    {
        private List<RMPermission> updatedPermissions;
        private CmdResult result;
        private boolean resourceWarning = false;

        /**
         * Setting permissions clears the result and setting a result clears the permissions, so at
         * most one is non-null. Callers test getCmdResult first. The resource warning is
         * independent of both.
         */
        public void setUpdatedPermissions(List<RMPermission> permissions)
        {
            updatedPermissions = permissions;
            result = null;
        }

        public List<RMPermission> getUpdatedPermissions()
        {
            return updatedPermissions;
        }

        public void setCmdResult(CmdResult result)
        {
            this.result = result;
            this.updatedPermissions = null;
        }

        public CmdResult getCmdResult()
        {
            return this.result;
        }
        
        public void setResourceWarning(boolean warning)
        {
            this.resourceWarning = warning;
        }
        
        public boolean getResourceWarning()
        {
            return this.resourceWarning;
        }
    }

}
