/*
 * Key server record, mostly getters and setters: address and port, condition and status codes, a
 * certificate with its name, the key protocol, and the encryption groups it serves.
 */
package com.ibm.storage.ess.ni.application.resource;

import java.io.IOException;
import java.util.Calendar;

/**
 * The EKM server as the NI services hand it out; NIEKMServerImpl implements it.
 */
public interface NIEKMServer extends NIResource {
    NIEGCertDetails getCertDetails();

    void setCertDetails(NIEGCertDetails certDetails);

    String getIP();

    int getPort();

    int getCondition();

    int getPathSummaryStatus();

    int getDecoratedPathSummaryStatus();

    Calendar getLastSuccessfulAccessDate();

    void setLastSuccessfulAccessDate(Calendar lastAccess);

    void setLastFailedAccessDate(Calendar lastFailedAccess);

    int getPortStatus();

    void setIP(String ip);

    void setPortStatus(int portStatus);

    void setPort(int port);

    void setCondition(int condition);

    void setPathSummaryStatus(int pathSummaryStatus);

    /**
     * Success and failure times are read per HMC (HMC1 and HMC2), while the setters for the plain
     * dates each take a single Calendar.
     */
    Calendar getLastSuccessfulAccessDateOnHMC1();

    Calendar getLastSuccessfulAccessDateOnHMC2();

    Calendar getLastFailedAccessDateOnHMC1();

    Calendar getLastFailedAccessDateOnHMC2();

    byte[] getCertificate();

    /**
     * Takes a file name rather than bytes and may throw IOException; getCertificate returns the
     * certificate as bytes.
     */
    void setCertificate(String filename) throws IOException;

    String getCertificateName();

    void setCertificateName(String filename);

    void setKeyProtocol(NIKeyServerProtocol keyProtocol);

    NIKeyServerProtocol getKeyProtocol();

    void setEncryptionGroupTypes(NIEncryptionGroupType[] encryptionGroupTypes);

    NIEncryptionGroupType[] getEncryptionGroupTypes();

    void setEncryptionGroupIDs(int[] encryptionGroupIDs);

    int[] getEncryptionGroupIDs();
}
