package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;

import java.io.File;

/**
 * Files of the storage system and its HMCs: offload, export and import.
 */
public interface NIFileManagementService {
    /**
     * Exports the configuration data of a storage image into the download directory, one result
     * per file.
     */
    NIExportFileResult[] exportConfigurationData(NIESSID essID, File downloadDir, boolean compress) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
