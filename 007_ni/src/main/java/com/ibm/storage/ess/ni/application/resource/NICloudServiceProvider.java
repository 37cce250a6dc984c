/*
 * Cloud service provider settings: account and endpoint strings, an encryption ID, a node number,
 * IP address pairs, and three certificates (own, root, intermediate), each held as bytes with a
 * name.
 */
package com.ibm.storage.ess.ni.application.resource;

import com.ibm.storage.ess.ni.application.resource.attribute.NIIPAddressPair;
import java.io.IOException;

/**
 * The cloud service provider as the NI services hand it out; NICloudServiceProviderImpl implements it.
 */
public interface NICloudServiceProvider extends NIResource {
    String getCloudName();

    String getCloudType();

    String getUserName();

    String getTenantName();

    String getEndpoint();

    int getEncryptionID();

    String getPasswd();

    int getNodeNumber();

    byte[] getCertificate();

    byte[] getRootCertificate();

    byte[] getIntermCertificate();

    String getCertificateName();

    String getRootCertName();

    String getIntermediateCertName();

    NIIPAddressPair[] getIPAddressPairs();

    String getLocation();

    String getAction();

    void setAction(String action);

    /**
     * Each load method takes a file name and may throw IOException, so a caller must handle a
     * failed file read.
     */
    void loadCertificate(final String filename) throws IOException;

    void loadRootCert(final String filename) throws IOException;

    void loadIntermediateCert(final String filename) throws IOException;

    boolean getNoSSLFlag();

    int getNoTestFlag();
}
