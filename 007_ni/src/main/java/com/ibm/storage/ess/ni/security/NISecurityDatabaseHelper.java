/*
 * Declares, without implementing, the storage operations for local security data: user accounts,
 * user groups including custom roles, the security table entry, authentication policies and the
 * CIM agent account. Most operations that change data are protected, so only subclasses or this
 * package can reach them, while lookups and counts are public. modifyPolicy and the CIM agent
 * account methods are public exceptions. Single-record changes return an int, and bulk stores
 * return a boolean.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;

import java.util.List;
import java.util.Vector;

public abstract class NISecurityDatabaseHelper
 {

    /**
     * These take raw Vectors, so the element type is not checked at compile time; callers and
     * implementations must agree on what the elements are.
     */
    protected abstract boolean storeAccounts (Vector usrAccounts);
    protected abstract boolean storeGroups (Vector usrGroups);

    protected abstract int insertUserAccount (NIUserAccount usrAccount);
    protected abstract int deleteUserAccount (String userName);
    /**
     * Unlike updateUserGroup, this takes the stored name separately from the new account data, so
     * the two names may differ.
     */
    protected abstract int updateUserAccount (String oldUserName, NIUserAccount usrAccount);
    public abstract NIUserAccount getUserAccount (String userName);
    public abstract Vector getAllUserAccounts();
    public abstract Vector getAllUserAccountNames();
    public abstract int getNumUserAccounts();

    protected abstract int insertUserGroup (NIUserGroup usrGroup);
    protected abstract int deleteUserGroup (String grpName);
    protected abstract int updateUserGroup (NIUserGroup usrGroup);
    public abstract NIUserGroup getUserGroup (String grpName);
    public abstract Vector getAllUserGroups();
    public abstract Vector getAllUserGroupNames();
    public abstract int getNumUserGroups();

    protected abstract int insertSecurityEntry (NISecurityTableEntry secEntry);
    protected abstract int deleteSecurityEntry();
    protected abstract int updateSecurityEntry (NISecurityTableEntry secEntry);
    /**
     * Each of these three takes one boolean, not a whole NISecurityTableEntry as
     * updateSecurityEntry does.
     */
    protected abstract int updateOutOfSyncHMCsField(boolean outOfSync);
    protected abstract int udpatePasswordsHashedField(boolean isPasswordHashed);
    protected abstract int updateSingleLocalResetField(boolean isSingleReset);
    public abstract NISecurityTableEntry getSecurityEntry();

    public abstract int createCIMAgentUserAccount();
    public abstract void deleteCIMAgentUserAccountFile();
    public abstract boolean isCIMAgentUserAccount (String userName);
    
    /**
     * The overloads narrow the policy list by an isLocal flag, an array of IDs, or both; the first
     * form takes neither.
     */
    public abstract Vector getPolicys();
    public abstract Vector getPolicys(boolean isLocal);
    public abstract Vector getPolicys(NIAuthenticationPolicyID[] policyIDs);
    public abstract Vector getPolicys(NIAuthenticationPolicyID[] policyIDs, boolean isLocal);
    public abstract NIAuthenticationPolicy getPolicy(NIAuthenticationPolicyID policyID);
    public abstract NIAuthenticationPolicy getActivePolicy();
    public abstract NILocalAuthenticationPolicy getLocalPolicy();
    protected abstract int createPolicy(NIAuthenticationPolicy policy);
    protected abstract int deletePolicy(NIAuthenticationPolicyID policyID);
    /**
     * The two-argument form omits the storeHash choice that the three-argument form, like the
     * second storePolicys, makes explicit.
     */
    public abstract int modifyPolicy(NIAuthenticationPolicyID policyID, NIAuthenticationPolicy policy);
    public abstract int modifyPolicy(NIAuthenticationPolicyID policyID, NIAuthenticationPolicy policy, boolean storeHash);
    protected abstract int activatePolicy(NIAuthenticationPolicyID policyName);
    
    public abstract boolean isUserTheLastAdminAccount(String usrName);
    
    protected abstract boolean storePolicys(Vector policys);
    protected abstract boolean storePolicys(Vector policys, boolean storeHash);
    
    public abstract int getNumUserInGroup(String grpName);
    public abstract int countLocalUsersInGroup(String grpName);
    /**
     * Takes a password along with the group name and returns an array, unlike the other account
     * lookups, which return one account or a raw Vector.
     */
    public abstract NIUserAccount[] getUserAccounts(String grpName, String password);
    
    /***********Custom User Roles************/ 
    protected abstract int insertCustomUserGroup (NIUserGroup usrGroup);
    /**
     * Overload of getAllUserGroups with an isCustom flag; the custom role methods are separate
     * from insertUserGroup and getUserGroup.
     */
    public abstract Vector getAllUserGroups(boolean isCustom);
    public abstract NIUserGroup getCustomUserGroup(String name);
    public abstract int getNumRemoteInGroup(List groups, String userName);
    public abstract int getNumCustomRoles();

}
