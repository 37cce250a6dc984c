/*
 * Keeps a local account's password either as plain text, after construction or setPassword, or as
 * a salt and hash, after hashPassword, never both at once. checkPassword tests a candidate against
 * whichever form is present; isPasswordNew also tests the history of earlier passwords, kept as
 * "salt$hash" entries newest first and capped at NISecurityDefault.MAX_VALUE_PASSWORD_HISTORY.
 * Setters of persisted fields record their names in the changed-method list inherited from
 * NIResourceImpl. Ordering, equality and hash code use the name alone, so the name must not be
 * null.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserAccountAccessMode;
import com.ibm.storage.ess.ni.security.common.NISecurityDefault;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * A user account of the local repository. Accounts are ordered and compared by name. The password
 * is kept as given until the repository hashes it (salted PBKDF2 with SHA-256; a hash made with one
 * salted SHA-256 round before still verifies); the hashes of the previous passwords are kept for the
 * password history rule.
 */
public class NIUserAccountImpl extends NIResourceImpl implements NIUserAccount, Comparable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * One generator shared by every account; hashPassword draws 16 bytes from it for each new
     * salt.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /** The start of a salt whose hash is PBKDF2; a hash of any other salt is one SHA-256 round. */
    private static final String PBKDF2 = "pbkdf2:";

    private String name;
    private String password;
    private String hashedPassword;
    private String salt;
    /**
     * Entries are "salt$hash", newest at index 0; a password that was still plain goes in with an
     * empty salt, so its entry starts with "$".
     */
    private List<String> previousPasswords = new ArrayList<String>();
    private List<String> userGroups = new ArrayList<String>();
    private String resourceScope;
    private NIUserAccountAccessMode accessMode;
    private Date lastAuthenticatedDate;
    private Date passwordChangedDate;
    private int numFailedLogins;
    private boolean accountLocked;
    private boolean passwordExpired;
    private int daysToExpire;

    public NIUserAccountImpl(String name, String password) {
        this(name, password, new String[0]);
    }

    public NIUserAccountImpl(String name, String password, String[] userGroups) {
        this(name, password, userGroups, "*");
    }

    /** A new account: its password is expired, so the user sets an own one at the first login. */
    public NIUserAccountImpl(String name, String password, String[] userGroups, String resourceScope) {
        this.name = name;
        this.password = password;
        // A null array leaves the account in no groups; duplicates in the array are kept as given.
        if (userGroups != null) {
            this.userGroups.addAll(Arrays.asList(userGroups));
        }
        this.resourceScope = resourceScope;
        this.passwordChangedDate = new Date();
        this.passwordExpired = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
        addChangedMethod("setName");
    }

    public String getPassword() {
        return password;
    }

    /** A new password: the old one goes into the history and the change date is now. */
    public void setPassword(String newPassword) {
        // Turns the current password into a history entry: a hashed one keeps its salt and hash, a
        // plain one is hashed now with an empty salt, meaning one SHA-256 round. With no password
        // at all nothing is added.
        String old = hashedPassword != null ? salt + "$" + hashedPassword
                : password == null ? null : "$" + hash(password, "");
        if (old != null) {
            previousPasswords.add(0, old);
            // Trims from the end: with a maximum of 3 and entries [b, c, d], adding a gives [a, b,
            // c, d] and d is removed.
            while (previousPasswords.size() > NISecurityDefault.MAX_VALUE_PASSWORD_HISTORY) {
                previousPasswords.remove(previousPasswords.size() - 1);
            }
        }
        this.password = newPassword;
        // Cleared so checkPassword compares plain text until hashPassword runs again; the old salt
        // stays but is unused while the hash is null.
        this.hashedPassword = null;
        this.passwordChangedDate = new Date();
        addChangedMethod("setPassword");
    }

    public String getHashedPassword() {
        return hashedPassword;
    }

    /** Replaces the password kept by its salted hash. */
    public void hashPassword() {
        if (password != null) {
            // 16 random bytes give 24 Base64 characters, and the prefix makes hash() choose
            // PBKDF2; with no plain password the current salt and hash stay.
            salt = PBKDF2 + Base64.getEncoder().encodeToString(RANDOM.generateSeed(16));
            hashedPassword = hash(password, salt);
            password = null;
        }
    }

    private static String hash(String text, String salt) {
        try {
            if (salt.startsWith(PBKDF2)) {
                // Uses the UTF-8 bytes of the whole salt string, prefix included, with 100000
                // iterations and a 256-bit key, so the result is 32 bytes, or 44 Base64
                // characters.
                PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 100000, 256);
                return Base64.getEncoder().encodeToString(
                        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // One SHA-256 round over the salt bytes followed by the text bytes; with an empty salt
            // it is the plain SHA-256 of the text.
            digest.update(salt.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean checkPassword(String candidate) {
        if (candidate == null) {
            return false;
        }
        if (hashedPassword != null) {
            // Hashes the candidate again with the stored salt, so a PBKDF2 salt and a one-round
            // salt each verify with their own algorithm.
            return hashedPassword.equals(hash(candidate, salt));
        }
        return candidate.equals(password);
    }

    /** Whether the password is neither the current one nor one of the previous ones. */
    public boolean isPasswordNew(String candidate) {
        if (checkPassword(candidate)) {
            return false;
        }
        for (String previous : previousPasswords) {
            // The first '$' ends the salt, since neither Base64 nor "pbkdf2:" contains one; an
            // entry "$x" gives dollar 0 and an empty salt.
            int dollar = previous.indexOf('$');
            if (previous.substring(dollar + 1).equals(hash(candidate, previous.substring(0, dollar)))) {
                return false;
            }
        }
        return true;
    }

    public String[] getUserGroups() {
        return userGroups.toArray(new String[userGroups.size()]);
    }

    /** Adds the group; false when the account is in it already. */
    public boolean addUserGroup(String group) {
        if (userGroups.contains(group)) {
            return false;
        }
        userGroups.add(group);
        // Both adding and removing record the change under the name "setUserGroups".
        addChangedMethod("setUserGroups");
        return true;
    }

    /** Removes the group; false when the account is not in it. */
    public boolean removeUserGroup(String group) {
        if (!userGroups.remove(group)) {
            return false;
        }
        addChangedMethod("setUserGroups");
        return true;
    }

    public boolean isAdministratorWithGlobalScope() {
        // Needs the exact group name "Administrator" and the scope exactly "*"; both comparisons
        // are case-sensitive.
        return userGroups.contains("Administrator") && "*".equals(resourceScope);
    }

    /** Whether the account is one of the service engineers' (PE or CE). */
    public boolean isPEorCE() {
        return userGroups.contains("esshmcpe") || userGroups.contains("esshmcserv");
    }

    public String getResourceScope() {
        return resourceScope;
    }

    public void setResourceScope(String resourceScope) {
        this.resourceScope = resourceScope;
        addChangedMethod("setResourceScope");
    }

    public NIUserAccountAccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(NIUserAccountAccessMode accessMode) {
        this.accessMode = accessMode;
        addChangedMethod("setAccessMode");
    }

    public Date getLastAuthenticatedDate() {
        return lastAuthenticatedDate;
    }

    /**
     * This setter and those for failed logins, expiry and days to expire change the field without
     * recording anything in the changed-method list.
     */
    public void setLastAuthenticatedDate(Date date) {
        this.lastAuthenticatedDate = date;
    }

    public Date getPasswordChangedDate() {
        return passwordChangedDate;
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

    public boolean isPasswordExpired() {
        return passwordExpired;
    }

    public void setPasswordExpired(boolean passwordExpired) {
        this.passwordExpired = passwordExpired;
    }

    public int getDaysToExpire() {
        return daysToExpire;
    }

    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    public int compareTo(Object obj) {
        // Case-sensitive order of names; throws ClassCastException when obj is not an
        // NIUserAccount.
        return name.compareTo(((NIUserAccount) obj).getName());
    }

    public boolean equals(Object obj) {
        // Unlike compareTo, only another NIUserAccountImpl can be equal, matched by name as
        // hashCode is.
        return obj instanceof NIUserAccountImpl && name.equals(((NIUserAccountImpl) obj).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public Object clone() {
        try {
            NIUserAccountImpl copy = (NIUserAccountImpl) super.clone();
            // super.clone shares field objects, so the two lists are copied to let the copy change
            // groups and history without touching the original.
            copy.userGroups = new ArrayList<String>(userGroups);
            copy.previousPasswords = new ArrayList<String>(previousPasswords);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    public String toString() {
        // Leaves out the password, salt, hash and history.
        return "NIUserAccount: [name = " + name + ", userGroups = " + userGroups + ", scope = " + resourceScope
                + ", locked = " + accountLocked + "]";
    }
}
