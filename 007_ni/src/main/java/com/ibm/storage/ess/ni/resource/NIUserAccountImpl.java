package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A user account of the local repository. The password is kept in clear until hashPassword() replaces it by its
 * SHA-256 hash; checkPassword() compares against whichever is kept. A new password sets the date it was changed.
 */
public class NIUserAccountImpl extends NIResourceImpl implements NIUserAccount {
    private static final long serialVersionUID = 1L;

    /** The scope that covers every resource. */
    private static final String GLOBAL_SCOPE = "*";

    private String name;
    private String password;
    private String hashedPassword;
    private final List userGroups = new ArrayList();
    private String resourceScope;
    private Date passwordChangedDate = new Date();
    private Date lastAuthenticatedDate;
    private int numFailedLogins;
    private boolean accountLocked;
    private boolean passwordExpired;
    private int daysToExpire;
    private NIUserAccountAccessMode accessMode;

    public NIUserAccountImpl(String name, String password) {
        this(name, password, new String[0]);
    }

    public NIUserAccountImpl(String name, String password, String[] userGroups) {
        this(name, password, userGroups, null);
    }

    public NIUserAccountImpl(String name, String password, String[] userGroups, String resourceScope) {
        this.name = name;
        this.password = password;
        if (userGroups != null) {
            this.userGroups.addAll(Arrays.asList(userGroups));
        }
        this.resourceScope = resourceScope;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        addChangedMethod("setName");
    }

    /** The password in clear; null once it is hashed. */
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        this.hashedPassword = null;
        this.passwordChangedDate = new Date();
        addChangedMethod("setPassword");
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    /** Replaces the password in clear by its hash. */
    public void hashPassword() {
        if (password != null) {
            hashedPassword = hash(password);
            password = null;
        }
    }

    public boolean checkPassword(String candidate) {
        if (candidate == null) {
            return false;
        }
        return hashedPassword != null ? hashedPassword.equals(hash(candidate)) : candidate.equals(password);
    }

    /** Whether the candidate differs from the current password. */
    public boolean isPasswordNew(String candidate) {
        return !checkPassword(candidate);
    }

    public String[] getUserGroups() {
        return (String[]) userGroups.toArray(new String[userGroups.size()]);
    }

    /** Adds the group; false when the account is in it already. */
    public boolean addUserGroup(String group) {
        if (userGroups.contains(group)) {
            return false;
        }
        userGroups.add(group);
        addChangedMethod("addUserGroup");
        return true;
    }

    /** Removes the group; false when the account is not in it. */
    public boolean removeUserGroup(String group) {
        if (!userGroups.remove(group)) {
            return false;
        }
        addChangedMethod("removeUserGroup");
        return true;
    }

    public String getResourceScope() {
        return resourceScope;
    }

    public void setResourceScope(String resourceScope) {
        this.resourceScope = resourceScope;
        addChangedMethod("setResourceScope");
    }

    public boolean isAdministratorWithGlobalScope() {
        return userGroups.contains("Administrator") && GLOBAL_SCOPE.equals(resourceScope);
    }

    /** Whether the account is a product engineer's or a service representative's. */
    public boolean isPEorCE() {
        return userGroups.contains("esshmcpe") || userGroups.contains("esshmcserv");
    }

    public Date getPasswordChangedDate() {
        return passwordChangedDate;
    }

    public Date getLastAuthenticatedDate() {
        return lastAuthenticatedDate;
    }

    public void setLastAuthenticatedDate(Date lastAuthenticatedDate) {
        this.lastAuthenticatedDate = lastAuthenticatedDate;
    }

    public int getNumFailedLogins() {
        return numFailedLogins;
    }

    public void setNumFailedLogins(int numFailedLogins) {
        this.numFailedLogins = numFailedLogins;
    }

    public boolean isAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
        addChangedMethod("setAccountLocked");
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public NIUserAccountAccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(NIUserAccountAccessMode accessMode) {
        this.accessMode = accessMode;
        addChangedMethod("setAccessMode");
    }

    private static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuffer hex = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String toString() {
        return "NIUserAccount[" + name + ", groups " + userGroups + ", scope " + resourceScope + ", locked " + accountLocked + "]";
    }
}
