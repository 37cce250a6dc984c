package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVException;

/**
 * Version, configuration, clock and credential checks of a device.
 */
public interface SystemManagementService {

    Version getVersion() throws XIVException;

    Configuration getConfiguration() throws XIVException;

    Time getTime() throws XIVException;

    /**
     * Throws when the device refuses the credentials.
     */
    String checkCredentials(PasswordCredentials credentials) throws XIVException;
}
