package com.ibm.storage.ess.ni.services;

/**
 * The syslog servers the storage system reports to.
 */
public interface NISyslogConfigurationService {
}
