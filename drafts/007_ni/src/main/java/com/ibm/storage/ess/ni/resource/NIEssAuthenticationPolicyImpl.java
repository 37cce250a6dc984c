package com.ibm.storage.ess.ni.resource;

import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.security.NIClientAuthenticator;
import com.ibm.storage.ess.ni.security.authentication.NIEssClientAuthenticator;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A remote authentication policy with what the HMC keeps for it: the JAAS configuration written for
 * its service URLs (one login context each), the trust store of the service's certificates, the
 * token type asked for, the size of the token cache and the state found by the last test (0
 * working, 1 failing, -1 unknown).
 */
public class NIEssAuthenticationPolicyImpl extends NIAuthenticationPolicyImpl implements NIEssAuthenticationPolicy {
    private static final long serialVersionUID = 1L;

    private List authenticationServiceURLs = new ArrayList();
    private Map userGroupMappings = new HashMap();
    private Map userNameMappings = new HashMap();
    private Map userGroupScopeMappings = new HashMap();
    private Map userNameScopeMappings = new HashMap();
    private String localAdminUseName;
    private boolean localAdminEnabled;
    private URI requestedTokenType;
    private long cacheSize;
    private int state = -1;
    private boolean newBorn = true;
    private String jaasConfigFileLocation;
    private String[] essClientConfigFileLocations = new String[0];
    private String[] loginContextNames = new String[0];
    private Map loginContextNameToURLMapping = new HashMap();
    private String trustStoreLocationOnHMC;
    private byte[] trustStoreBytesArray;

    public NIEssAuthenticationPolicyImpl(NIAuthenticationPolicyID id, List authenticationServiceURLs) {
        super(id);
        this.authenticationServiceURLs = new ArrayList(authenticationServiceURLs);
    }

    public NIClientAuthenticator getAuthenticator() {
        return new NIEssClientAuthenticator(this);
    }

    public List getAuthenticationServiceURLs() {
        return authenticationServiceURLs;
    }

    public Map getUserGroupMappings() {
        return userGroupMappings;
    }

    public Map getUserNameMappings() {
        return userNameMappings;
    }

    public Map getUserGroupScopeMappings() {
        return userGroupScopeMappings;
    }

    public Map getUserNameScopeMappings() {
        return userNameScopeMappings;
    }

    public String getLocalAdminUseName() {
        return localAdminUseName;
    }

    public void setLocalAdminUseName(String name) {
        this.localAdminUseName = name;
        addChangedMethod("setLocalAdminUseName");
    }

    public boolean isLocalAdminEnabled() {
        return localAdminEnabled;
    }

    public void setLocalAdminEnable(boolean enabled) {
        this.localAdminEnabled = enabled;
        addChangedMethod("setLocalAdminEnable");
    }

    public URI getRequestedTokenType() {
        return requestedTokenType;
    }

    public void setRequestedTokenType(URI requestedTokenType) {
        this.requestedTokenType = requestedTokenType;
    }

    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    /** A policy not yet stored on the HMC. */
    public boolean isNewBorn() {
        return newBorn;
    }

    public void setNewBorn(boolean newBorn) {
        this.newBorn = newBorn;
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

    public void setEssClientConfigFileLocations(String[] locations) {
        this.essClientConfigFileLocations = locations;
    }

    public String[] getLoginContextNames() {
        return loginContextNames;
    }

    public void setLoginContextNames(String[] loginContextNames) {
        this.loginContextNames = loginContextNames;
    }

    public Map getLoginContextNameToURLMapping() {
        return loginContextNameToURLMapping;
    }

    public void setLoginContextNameToURLMapping(Map mapping) {
        this.loginContextNameToURLMapping = mapping;
    }

    public String getTrustStoreLocationOnHMC() {
        return trustStoreLocationOnHMC;
    }

    public void setTrustStoreLocationOnHMC(String location) {
        this.trustStoreLocationOnHMC = location;
    }

    /** The trust store as sent by the client, before the HMC writes it to its file. */
    public byte[] getTrustStoreBytesArray() {
        return trustStoreBytesArray;
    }

    public void setTrustStoreBytesArray(byte[] bytes) {
        this.trustStoreBytesArray = bytes;
    }

    /** Reads the trust store file of the HMC into the policy, so that a copy of it carries it. */
    public void serializeTrustStoreFileOnHMC() {
        if (trustStoreLocationOnHMC != null && new File(trustStoreLocationOnHMC).isFile()) {
            try {
                trustStoreBytesArray = Files.readAllBytes(new File(trustStoreLocationOnHMC).toPath());
            } catch (IOException e) {
                trustStoreBytesArray = null;
            }
        }
    }

    public Object clone() {
        NIEssAuthenticationPolicyImpl copy = (NIEssAuthenticationPolicyImpl) super.clone();
        copy.authenticationServiceURLs = new ArrayList(authenticationServiceURLs);
        copy.userGroupMappings = new HashMap(userGroupMappings);
        copy.userNameMappings = new HashMap(userNameMappings);
        copy.userGroupScopeMappings = new HashMap(userGroupScopeMappings);
        copy.userNameScopeMappings = new HashMap(userNameScopeMappings);
        copy.loginContextNameToURLMapping = new HashMap(loginContextNameToURLMapping);
        return copy;
    }
}
