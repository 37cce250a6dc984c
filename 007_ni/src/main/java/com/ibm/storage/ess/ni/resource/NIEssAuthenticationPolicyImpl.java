/*
 * Holds a remote policy's settings and hands them to the objects that act on it: getAuthenticator
 * and getPolicyAgent each build a new authenticator or agent around this same instance, so they
 * see the policy's current fields. The constructor fixes the service URLs, the name, group and
 * scope mappings, the requested token type and the cache size. The local admin settings, trust
 * store location, JAAS and client config locations and login context fields stay null or false
 * until their setters run. serializeTrustStoreFileOnHMC turns the stored location into trust store
 * bytes and does nothing until that location is set.
 */
package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.agent.hmc.NIAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIEssAuthenticationPolicyAgent;
import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.authentication.NIEssClientAuthenticator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.util.List;
import java.util.Map;

/**
 * A remote authentication policy: users log in through the authentication services at its URLs, with the trust
 * store that the uploaded bytes or the file on the management console give, and their names and groups map to user
 * roles and scopes. Its state is the outcome of its last test.
 */
public class NIEssAuthenticationPolicyImpl extends NIAuthenticationPolicyImpl implements NIEssAuthenticationPolicy {
    private static final long serialVersionUID = 1L;

    /**
     * The outcome of the last test as setState gave it; a new policy reads 0 here.
     */
    private int state;
    private boolean newBorn = true;
    private List authenticationServiceURLs;
    private String localAdminUseName;
    private boolean localAdminEnabled;
    private Map userNameMappings;
    private Map userGroupMappings;
    private Map userNameScopeMappings;
    private Map userGroupScopeMappings;
    /**
     * Starts as the constructor's bytes; serializeTrustStoreFileOnHMC may replace them with the
     * file's content, or with null when the file is missing.
     */
    private byte[] trustStoreBytesArray;
    private String trustStoreLocationOnHMC;
    private String jaasConfigFileLocation;
    private String[] essClientConfigFileLocations;
    private String[] loginContextNames;
    private Map loginContextNameToURLMapping;
    private Object requestedTokenType;
    private long cacheSize;

    public NIEssAuthenticationPolicyImpl(NIAuthenticationPolicyID id, List authenticationServiceURLs, Map userNameMappings,
            Map userGroupMappings, Map userNameScopeMappings, Map userGroupScopeMappings, byte[] trustStoreBytesArray,
            Object requestedTokenType, long cacheSize) {
        super(id);
        this.authenticationServiceURLs = authenticationServiceURLs;
        this.userNameMappings = userNameMappings;
        this.userGroupMappings = userGroupMappings;
        this.userNameScopeMappings = userNameScopeMappings;
        this.userGroupScopeMappings = userGroupScopeMappings;
        this.trustStoreBytesArray = trustStoreBytesArray;
        this.requestedTokenType = requestedTokenType;
        this.cacheSize = cacheSize;
    }

    /**
     * Each call builds a new authenticator that is given this policy itself, not a copy of its
     * fields.
     */
    public NIClientAuthenticator getAuthenticator() {
        return new NIEssClientAuthenticator(this);
    }

    public NIAuthenticationPolicyAgent getPolicyAgent() {
        return new NIEssAuthenticationPolicyAgent(this);
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** A policy is newborn until it is stored. */
    public void setNewBorn(boolean newBorn) {
        this.newBorn = newBorn;
    }

    /**
     * Returns the list the policy holds, so changes a caller makes to it change the policy too.
     */
    public List getAuthenticationServiceURLs() {
        return authenticationServiceURLs;
    }

    public String getLocalAdminUseName() {
        return localAdminUseName;
    }

    /**
     * Passes its own name to addChangedMethod, as setLocalAdminEnable does; the trust store, JAAS,
     * client config and login context setters make no such call.
     */
    public void setLocalAdminUseName(String localAdminUseName) {
        this.localAdminUseName = localAdminUseName;
        addChangedMethod("setLocalAdminUseName");
    }

    public boolean isLocalAdminEnabled() {
        return localAdminEnabled;
    }

    public void setLocalAdminEnable(boolean localAdminEnabled) {
        this.localAdminEnabled = localAdminEnabled;
        addChangedMethod("setLocalAdminEnable");
    }

    public Map getUserNameMappings() {
        return userNameMappings;
    }

    public Map getUserGroupMappings() {
        return userGroupMappings;
    }

    public Map getUserNameScopeMappings() {
        return userNameScopeMappings;
    }

    public Map getUserGroupScopeMappings() {
        return userGroupScopeMappings;
    }

    public byte[] getTrustStoreBytesArray() {
        return trustStoreBytesArray;
    }

    public void setTrustStoreBytesArray(byte[] trustStoreBytesArray) {
        this.trustStoreBytesArray = trustStoreBytesArray;
    }

    public String getTrustStoreLocationOnHMC() {
        return trustStoreLocationOnHMC;
    }

    public void setTrustStoreLocationOnHMC(String trustStoreLocationOnHMC) {
        this.trustStoreLocationOnHMC = trustStoreLocationOnHMC;
    }

    /** Reads the trust store file kept on the management console into the bytes the policy carries. */
    public void serializeTrustStoreFileOnHMC() {
        // With no location there is nothing to read, and the bytes already held are left as they
        // are.
        if (trustStoreLocationOnHMC == null) {
            return;
        }
        try {
            // Reads the whole file into a new array that replaces the held bytes.
            trustStoreBytesArray = Files.readAllBytes(new File(trustStoreLocationOnHMC).toPath());
        } catch (NoSuchFileException e) {
            // a policy stored without trust store bytes has a path but no file
            trustStoreBytesArray = null;
        } catch (IOException e) {
            // NoSuchFileException is a subclass of IOException, so it has to be caught first; any
            // other read error is rethrown unchecked with the path in the message, and the held
            // bytes keep their old value.
            throw new IllegalStateException("Cannot read trust store file " + trustStoreLocationOnHMC, e);
        }
    }

    public String getJaasConfigFileLocation() {
        return jaasConfigFileLocation;
    }

    public void setJaasConfigFileLocation(String jaasConfigFileLocation) {
        this.jaasConfigFileLocation = jaasConfigFileLocation;
    }

    public String[] getEssClientConfigFileLocations() {
        return essClientConfigFileLocations;
    }

    public void setEssClientConfigFileLocations(String[] essClientConfigFileLocations) {
        this.essClientConfigFileLocations = essClientConfigFileLocations;
    }

    public String[] getLoginContextNames() {
        return loginContextNames;
    }

    public Map getLoginContextNameToURLMapping() {
        return loginContextNameToURLMapping;
    }

    public void setLoginContextNames(String[] loginContextNames) {
        this.loginContextNames = loginContextNames;
    }

    public void setLoginContextNameToURLMapping(Map loginContextNameToURLMapping) {
        this.loginContextNameToURLMapping = loginContextNameToURLMapping;
    }

    public Object getRequestedTokenType() {
        return requestedTokenType;
    }

    /**
     * Set by the constructor and never changed, as no setter exists for it.
     */
    public long getCacheSize() {
        return cacheSize;
    }
}
