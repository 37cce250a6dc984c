/*
 * A mutable holder, filled through setters, for what the authentication server reported about an
 * LDAP user. credResult records the outcome and alone decides isCredentialValid. The unique and
 * realm names have setters but are read back only by toString.
 */
package com.ibm.csm.common.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The credential of an LDAP user as the authentication server reports it: the names of the user and
 * its realm, its groups, and how getting the credential went.
 */
public class CSMLDAPCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    /** how getting the credential went */
    public enum Results {
        /**
         * Only CREDENTIAL_FOUND makes the credential valid; every other value, and an unset null,
         * does not.
         */
        CREDENTIAL_FOUND, NO_CREDENTIAL, CREDENTIAL_EXPIRED, CREDENTIAL_DESTROYED, CSMAUTH_CALL_FAILED, LOGIN_EXECEPTION
    }

    private Results credResult;

    private String securityName;

    private String uniqueSecurityName;

    private String realmName;

    private String realmSecurityName;

    private String realmUniqueSecurityName;

    private String primaryGroupId;

    /**
     * getGroupIds returns this list itself, not a copy, so callers can change the stored list.
     */
    private List<String> groupIds = new ArrayList<String>();

    /**
     * Independent of credResult: a found credential may still be marked unauthenticated.
     */
    private boolean unauthenticated;

    public Results getCredResult() {
        return credResult;
    }

    public void setCredResult(Results credResult) {
        this.credResult = credResult;
    }

    /**
     * @return whether the credential was found
     */
    public boolean isCredentialValid() {
        return credResult == Results.CREDENTIAL_FOUND;
    }

    public String getSecurityName() {
        return securityName;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }

    public void setUniqueSecurityName(String uniqueSecurityName) {
        this.uniqueSecurityName = uniqueSecurityName;
    }

    public void setRealmName(String realmName) {
        this.realmName = realmName;
    }

    public void setRealmSecurityName(String realmSecurityName) {
        this.realmSecurityName = realmSecurityName;
    }

    public void setRealmUniqueSecurityName(String realmUniqueSecurityName) {
        this.realmUniqueSecurityName = realmUniqueSecurityName;
    }

    public void setPrimaryGroupId(String primaryGroupId) {
        this.primaryGroupId = primaryGroupId;
    }

    public List<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds) {
        // Null becomes a new empty list, so getGroupIds never returns null; a non-null list is
        // stored without copying.
        this.groupIds = groupIds == null ? new ArrayList<String>() : groupIds;
    }

    /**
     * @return whether the credential is of an unauthenticated user
     */
    public boolean getUnauthenticated() {
        return unauthenticated;
    }

    public void setUnauthenticated(boolean unauthenticated) {
        this.unauthenticated = unauthenticated;
    }

    @Override
    public String toString() {
        // Leaves out the unauthenticated flag; each other field is shown, with unset ones printed
        // as "null".
        return "CSMLDAPCredential[" + credResult + ", securityName=" + securityName + ", uniqueSecurityName="
                + uniqueSecurityName + ", realm=" + realmName + ", realmSecurityName=" + realmSecurityName
                + ", realmUniqueSecurityName=" + realmUniqueSecurityName + ", primaryGroup=" + primaryGroupId
                + ", groups=" + groupIds + "]";
    }
}
