package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.identifiers.NISyslogServerID;

/**
 * The syslog servers the storage system reports to.
 */
public interface NISyslogConfigurationService {
    /** Whether the syslog server of the index is reached over TLS. */
    boolean isTLSEnabled(int index) throws NIServerException;

    NIConfigQueryResult getSyslogServer() throws NIServerException;

    NIConfigQueryResult getSyslogServer(NISyslogServerID[] ids) throws NIServerException;
}
