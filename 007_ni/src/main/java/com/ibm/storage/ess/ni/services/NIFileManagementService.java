/*
 * Declares file transfers between a client and the storage system or its HMCs. It moves files in
 * and out, offloads and lists dumps and PE packages, and generates or applies PST and
 * configuration data. Most calls are keyed by an NIESSID. Several come in pairs: a short form and
 * a longer one that adds an HMC number and sometimes extra information. Every method declares the
 * unavailable, server, unsupported and unauthorized exceptions, so callers handle all four the
 * same way on each call.
 */
package com.ibm.storage.ess.ni.services;

import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.NIICSHMCResult;
import com.ibm.storage.ess.ni.application.results.NIICSResult;
import com.ibm.storage.ess.ni.application.results.NIImportFileResult;
import com.ibm.storage.ess.ni.application.results.NIOffloadFileResult;
import com.ibm.storage.ess.ni.application.results.NIOffloadFileStatusResult;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.util.NIDisclaimerInfo;

import java.io.File;
import java.util.List;

/**
 * Files of the storage system and its HMCs: offload, export and import of packages, dumps,
 * configuration data and reports.
 */
public interface NIFileManagementService {
    /**
     * The short form: it takes no HMC number or extra information. It still returns an array of
     * results for the descriptor's files, written under downloadDir and compressed when asked.
     */
    NIExportFileResult[] exportFile(NIESSID essId, String descriptor, File downloadDir, boolean compress) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Adds hmcNum and an Object array of extra information to the short form. The interface fixes
     * no type or length for that array.
     */
    NIExportFileResult[] exportFile(NIESSID essId, String descriptor, File downloadDir, boolean compress, int hmcNum, Object[] extraInformation) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Sends one file and returns a single result. The array overload below returns one result per
     * file and also takes an HMC number.
     */
    NIImportFileResult importFile(NIESSID essId, String descriptor, File f, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIImportFileResult[] importFile(NIESSID essId, String descriptor, File[] file, boolean overwrite, int hmcNum) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Lists the names that exportFile would deliver for the descriptor, without transferring them.
     */
    NIExportFileResult[] queryExportFileNames(NIESSID essId, String descriptor) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The longer form of the name query, taking the same hmcNum and extraInformation as the longer
     * exportFile.
     */
    NIExportFileResult[] queryExportFileNames(NIESSID essId, String descriptor, int hmcNum, Object[] extraInformation) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Shares mode and overwrite with applyPSTData, which takes the same arguments for the reverse
     * direction.
     */
    NIExportFileResult[] generatePSTData(NIESSID essId, int mode, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIImportFileResult[] applyPSTData(NIESSID essId, int mode, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Starts an offload for an area type on one HMC. queryPEPackageStatus takes the same three
     * arguments, so a status check names the same package.
     */
    NIOffloadFileResult offloadPEPackage(NIESSID essId, int areaType, int hmcNum) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIOffloadFileStatusResult queryPEPackageStatus(NIESSID essId, int areaType, int hmcNum) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes only the image ID, unlike the PE package status query, which also needs an area type
     * and HMC number.
     */
    NIOffloadFileStatusResult queryStatesaveStatus(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIOffloadFileStatusResult queryODDStatus(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes the dump files by name as a list of strings.
     */
    NIOffloadFileResult offloadDumpFiles(NIESSID essId, List<String> dumpFiles) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Narrows the listing by dump type and caps it at maxCount. The overload below takes only the
     * image ID.
     */
    NIOffloadFileResult listDumpFiles(NIESSID essId, int dumpType, int maxCount) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIOffloadFileResult listDumpFiles(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    String getStorageFacilityImageMTMS(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Works like exportFile but takes no descriptor, since the data exported is fixed by the call.
     */
    NIExportFileResult[] exportConfigurationData(NIESSID essId, File downloadDir, boolean compress) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Parameterless, and returns an HMC-side result type. icsOnServer returns a different result
     * type for the server side.
     */
    NIICSHMCResult ics() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIICSResult icsOnServer() throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    NIConfigQueryResult generateConfigurationData(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * Takes the disclaimer information as an argument and answers with a configuration result
     * rather than a file result.
     */
    NIConfigResult acceptDisclaimer(NIESSID essId, NIDisclaimerInfo disclaimerInfo) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;

    /**
     * The short exportFile form plus a csvFilter string that narrows the CSV output.
     */
    NIExportFileResult[] exportEasyTierCSVFile(NIESSID essId, String descriptor, File downloadDir, boolean compress, String csvFilter) throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException;
}
