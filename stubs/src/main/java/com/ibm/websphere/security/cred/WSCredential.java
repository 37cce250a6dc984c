// Stand-in for the WSCredential interface of the application server's security API
// (com.ibm.websphere.security.cred): the credential that the server's own login puts among the
// public credentials of the subject, naming the user, the realm and the user's groups.
package com.ibm.websphere.security.cred;

import com.ibm.websphere.security.auth.CredentialDestroyedException;

import java.util.List;

import javax.security.auth.login.CredentialExpiredException;

public interface WSCredential {

    String getSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

    String getUniqueSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

    String getRealmName() throws CredentialExpiredException, CredentialDestroyedException;

    String getRealmSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

    String getRealmUniqueSecurityName() throws CredentialExpiredException, CredentialDestroyedException;

    String getPrimaryGroupId() throws CredentialExpiredException, CredentialDestroyedException;

    List<String> getGroupIds() throws CredentialExpiredException, CredentialDestroyedException;
}
