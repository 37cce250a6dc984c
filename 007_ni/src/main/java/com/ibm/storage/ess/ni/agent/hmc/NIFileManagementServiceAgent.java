/*
 * Serves client requests that move files between the two storage partitions, this console and the
 * client, all through one lazily built singleton. Export requests pass a role check keyed by
 * descriptor and are then dispatched either through a descriptor-to-source map or by descriptor
 * name. The chosen helper copies or tars files from a partition, or gathers them on this console,
 * gzips them into the offload directory and registers a key with the shared file export server,
 * whose port goes back in the result. Import requests only reserve a key and port for a later
 * upload. Separate paths run offload and query scripts for PE packages and dump files, collect
 * configuration data from both partitions through a static response collector that processCommand
 * fills, and build and merge install-history reports from this console and its peer.
 */
package com.ibm.storage.ess.ni.agent.hmc;

import com.ibm.gem.logic.service.ServiceManager;
import com.ibm.json.java.JSONObject;
import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.common.rmcutil.NIMcApiAdapter;
import com.ibm.storage.ess.ni.agent.hmc.sdo.NISDOSRCGenerator;
import com.ibm.storage.ess.ni.application.resource.NIICS;
import com.ibm.storage.ess.ni.application.resource.NIStorageFacility;
import com.ibm.storage.ess.ni.application.resource.NIStorageServer;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIConfigResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.NIICSHMCResult;
import com.ibm.storage.ess.ni.application.results.NIICSResult;
import com.ibm.storage.ess.ni.application.results.NIImportFileResult;
import com.ibm.storage.ess.ni.application.results.NIOffloadFileResult;
import com.ibm.storage.ess.ni.application.results.NIOffloadFileStatusResult;
import com.ibm.storage.ess.ni.application.results.performance.NIExportSamplesResult;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogExportServer;
import com.ibm.storage.ess.ni.auditLog.NIAuditLogFileHandler;
import com.ibm.storage.ess.ni.command.extensions.NICommand;
import com.ibm.storage.ess.ni.command.extensions.NICommandID;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NICommandProcessor;
import com.ibm.storage.ess.ni.commandagent.infrastructure.NIMRCommandCommunicator;
import com.ibm.storage.ess.ni.communication.extensions.reliable.NIGroupCTB;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIStorageFacilityID;
import com.ibm.storage.ess.ni.identifiers.NIStorageServerID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterException;
import com.ibm.storage.ess.ni.messageRouter.NIMessageRouterMetaData;
import com.ibm.storage.ess.ni.messageRouter.common.NIMessageRouterAddress;
import com.ibm.storage.ess.ni.performance.NIPerformanceExportFormatter;
import com.ibm.storage.ess.ni.resource.NIHMCEnclosureImpl;
import com.ibm.storage.ess.ni.resource.NIICSImpl;
import com.ibm.storage.ess.ni.results.NIConfigQueryResultImpl;
import com.ibm.storage.ess.ni.results.NIExportFileResultImpl;
import com.ibm.storage.ess.ni.results.NIICSHMCResultImpl;
import com.ibm.storage.ess.ni.results.NIICSResultImpl;
import com.ibm.storage.ess.ni.results.NIImportFileResultImpl;
import com.ibm.storage.ess.ni.results.NIOffloadFileResultImpl;
import com.ibm.storage.ess.ni.results.NIOffloadFileStatusResultImpl;
import com.ibm.storage.ess.ni.security.common.NIAuthorizationInfo;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.services.NIFileManagementService;
import com.ibm.storage.ess.ni.util.NIDisclaimerInfo;
import com.ibm.storage.ess.ni.util.NIMtmsParser;
import com.ibm.storage.ess.ni.util.NIProcessUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * HMC implementation of NIFileManagementService
 */
public class NIFileManagementServiceAgent implements NIFileManagementService {

    /**
     * Staging directory for every export: helpers write or gzip files here and then register their
     * bare names as download keys. The constructor creates it.
     */
    public static final String FILE_OFFLOAD_DIR = "/extra/var/essni/offload/";
    /**
     * Upload target for imports. importFile builds keys as paths relative to this directory and
     * checks here whether the target already exists.
     */
    public static final String FILE_IMPORT_DIR = "/extra/var/essni/import/";
    /**
     * Sub-directory name under both the offload and import directories. It is split further by
     * client connection token, so each client only lists its own PST files.
     */
    public static final String PST_DIR_NAME = "pst";

    /**
     * Directory on this console where files pulled from a partition land. offloadLparFile gzips
     * from here, offloadHeatData untars from here and exportConfigurationData names its transfer
     * target here.
     */
    public static final String HMC_LFT_DIRECTORY = "/var/adm/mm/";
    /**
     * Directory on a partition that files are copied or tarred into before getFileFromLPAR pulls
     * them by bare name.
     */
    public static final String LPAR_LFT_DIRECTORY = "/var/adm/ras/mm/";
    /**
     * Created by the constructor next to the offload directory.
     */
    public static final String SYSTEM_SUMMARY_FOLDER = "/extra/var/essni/systemSummary";

    /**
     * Report file written by the ICS script. parseICSFile reads it, and exportConfigurationData
     * reports its name and last-modified time.
     */
    public static final String ICS_File_Path = "/var/esshmc/log/ICSInstall.history";
    /**
     * Type tag on exportConfigurationData results for the per-partition configuration files, as
     * opposed to ICS_TYPE for the install report in the last slot.
     */
    public static final String POKABLE_TYPE = "pokable";
    public static final String ICS_TYPE = "ics";
    /**
     * Log name passed with every command run on a partition.
     */
    private static final String ESSNI_LFT_LOG = "essni.log";

    // The directory to contain SDO certificate file(s).
    private static final String SDO_CERT_DIR = "/var/esshmc/log/";
    /**
     * When readable, appended to the exported audit log after RAS_AUDIT_FILE_SEPARATOR.
     */
    private static final String RAS_AUDIT_FILE = "/var/esshmc/log/ras-audit.log";

    /**
     * Uses the platform default charset. It is written only between the audit handler output and
     * the RAS audit file contents.
     */
    private static final byte[] RAS_AUDIT_FILE_SEPARATOR = "\n-----BEGIN SERVICE AUDIT LOG-----\n\n".getBytes();
     // File to contain raw atual ipsec status collected by DCM scripts.
    private static final String IPSEC_RAW_FILE = "/var/essni/logs/ipsec.out";

    /**
     * Hard-coded forward slash used to build key names and paths, independent of File.separator.
     */
    public static final String fileSeparator = "/";
    /**
     * Evaluates to "/tmp/", the upload directory for the software application import.
     */
    public static final String SWAPP_FILE_IMPORT_DIR = fileSeparator + "tmp" + fileSeparator;
    public static final String SWPID_FILE_IMPORT_DIR = "/extra/SWPID/";
    /**
     * Joins the parts of generated names, e.g. timestamp, partition name, console name and
     * facility ID.
     */
    private static final String appendSeparator = "_";
    /**
     * Together with PST_SRC_TAR_PREFIX, this selects which files in the client's PST offload
     * directory offloadPSTSourceTar exports: names like "pst_x.jar".
     */
    private static final String PST_SRC_TAR_SUFFIX = ".jar";
    private static final String PST_SRC_TAR_PREFIX = "pst_";
    /**
     * Matched as a substring anywhere in the file name by offloadPSTApplyResult, not as an exact
     * name.
     */
    public static final String PST_TARGET_APPLY_DATA_RESULT_FILE_NAME = "RESULT_TARGET_APPLY_DATA";

    /**
     * Directory on a partition that holds HEAT_DATA_FILE_NAME. fetchPackagedLparFiles tars from
     * here with -C, so the archive holds the bare file name.
     */
    private static final String HEAT_DATA_DIR = "/var/adm/ras/appfw/data/sublun/";
    private static final String HEAT_DATA_FILE_NAME = "heat.data";
    /**
     * Appended to the tar names built in fetchPackagedLparFiles.
     */
    private static final String HEAT_DATA_TEMP_TAR_SUFFIX = ".tar";

    /**
     * Serializes offloadHeatData. Every call extracts into the same fixed path FILE_OFFLOAD_DIR +
     * "heat.data", so two concurrent calls would rename or delete each other's extracted file.
     */
    private static final Object offloadHeatDataLock = new Object();

    /**
     * Position in the NIOffloadEntry constructor decides the source: the first array is console
     * files, the second partition 0 and the third partition 1. The first element of each array
     * also works as the type tag tested by the NIOffloadEntry predicates. So
     * HotSpot_Summary_Report is pulled from both partitions, and the other entries only from this
     * console.
     */
    private void buildOffloadEntryMap() throws IllegalArgumentException, IllegalAccessException {
        OFFLOAD_ENTRY_MAP.put("HotSpot_Summary_Report", new NIOffloadEntry(null,
                new String[] {"HotSpot_Summary_Report"}, new String[] {"HotSpot_Summary_Report"}));
        // No NIOffloadEntry predicate matches "auditLogs", so exportFile would pass this array to
        // offloadHMCFile as a literal path. The second exportFile overload handles the descriptor
        // by name instead.
        OFFLOAD_ENTRY_MAP.put("auditLogs", new NIOffloadEntry(new String[] {"auditLogs"}, null, null));
        OFFLOAD_ENTRY_MAP.put("SDO_Certificate", new NIOffloadEntry(new String[] {"SDO_Certificate"}, null, null));
        OFFLOAD_ENTRY_MAP.put("PST_Source_Tar_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"PST_Source_Tar_Export_HMC_To_Client"}, null, null));
        OFFLOAD_ENTRY_MAP.put("PST_Apply_Result_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"PST_Apply_Result_Export_HMC_To_Client"}, null, null));
        OFFLOAD_ENTRY_MAP.put("Performance_Data_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"Performance_Data_Export_HMC_To_Client"}, null, null));
        OFFLOAD_ENTRY_MAP.put("Performance_GUI_Formatted_Data_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"Performance_GUI_Formatted_Data_Export_HMC_To_Client"}, null, null));
        OFFLOAD_ENTRY_MAP.put("Easy_Tier_Data_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"Easy_Tier_Data_Export_HMC_To_Client"}, null, null));
        OFFLOAD_ENTRY_MAP.put("SYSTEM_SUMMARY_Data_Export_HMC_To_Client", new NIOffloadEntry(new String[] {"SYSTEM_SUMMARY_Data_Export_HMC_To_Client"}, null, null));
    }

    /**
     * Maps descriptors to the roles allowed to use them. authorizeByDescriptor lets any descriptor
     * missing from this map through, so only the keys put here are restricted.
     */
    private void buildAuthorizeMap() {
        String admin = "Administrator";
        String secadmin = "SecurityAdministrator";
        String auditor = "Auditor";

        // The heat-data report is the only descriptor open to operator and monitor roles, not just
        // administrators.
        String[] hotspotRoles = new String[] {"Administrator", "OperatorPhysicalConf",
                "OperatorLogicalConf", "OperatorServiceFunctions",
                "Monitor"};
        
        AUTHORIZE_MAP.put("HotSpot_Summary_Report", hotspotRoles);
        // Audit logs get a further check in offloadAuditLog when the auditor group is not
        // supported.
        AUTHORIZE_MAP.put("auditLogs", new String[] {admin, secadmin, auditor});
        AUTHORIZE_MAP.put("SDO_Certificate", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Certificate_File_Import", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Connection_File_Export", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Connection_File_Export_All", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Connection_File_Export_Raw", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Connection_File_Export_Stat", new String[] {admin});
        AUTHORIZE_MAP.put("IPSec_Connection_File_Import", new String[] {admin});
        AUTHORIZE_MAP.put("Easy_Tier_Data_Export_HMC_To_Client", new String[] {admin});
        AUTHORIZE_MAP.put("SYSTEM_SUMMARY_Data_Export_HMC_To_Client", new String[] {admin});
    }

    /**
     * Lazy creation under the class lock, so at most one instance exists. The constructor only
     * logs its exceptions, so the instance is still cached even if directory creation, map
     * building or the domain agent lookup failed partway.
     */
    public static synchronized NIFileManagementServiceAgent getInstance() {
        if (fServiceAgent == null) {
            fServiceAgent = new NIFileManagementServiceAgent();
        }
        return fServiceAgent;
    }

    /**
     * Order matters: directories first, then the two static maps, then dsAgent. An exception at
     * any step skips the later ones, e.g. a failure in mkdir leaves both maps empty and dsAgent
     * null.
     */
    private NIFileManagementServiceAgent() {
        logger.debug_general("Constructor file management service agent");
        try {
            mkdir(SYSTEM_SUMMARY_FOLDER);
            mkdir(FILE_OFFLOAD_DIR);
            logger.debug_general("Dirs created.");
            buildOffloadEntryMap();
            buildAuthorizeMap();
            logger.debug_general("Maps built.");
            dsAgent = NIDomainServiceAgent.getInstance();
        } catch (Exception e) {
            logger.throwable(e);
        }
    }

    /**
     * Copies a file on the partition into LPAR_LFT_DIRECTORY under targetFile and returns the
     * command's exit code. Callers treat 0 as success and then pull the copy with getFileFromLPAR.
     */
    private int copyRemoteFile(String targetLparId, String sourceFile, String targetFile) throws Exception {
        return NIMcApiAdapter.runCommandOnLpar(targetLparId,
                "cp -f " + sourceFile + " " + LPAR_LFT_DIRECTORY + fileSeparator + targetFile, ESSNI_LFT_LOG);

    }

    /**
     * Get storage facility resources from the DS8000 Engine via Domain Service Agent
     */
    private NIConfigQueryResult getStorageFacilities() throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // All facility lookups in this class go through here: SDO certificate, audit and IPSec
        // name building, and the model lookup in getStorageFacilityImageMTMS.
        return dsAgent.getStorageFacilities();
    }

    /**
     * Get storage server resources from the DS8000 Engine via Physical Config Service Agent
     */
    private NIConfigQueryResult getStorageServers() throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Partition lookups (offloadLparFile, fetchPackagedLparFiles, exportConfigurationData) use
        // the physical configuration agent rather than dsAgent.
        NIHMCPhysicalConfigurationServiceAgent hmcAgent = NIHMCPhysicalConfigurationServiceAgent.getInstance();
        return hmcAgent.getStorageServers();
    }

    /**
     * Get HMC NIStorageServer resource based on lpar ID
     * 
     * @param resourceList
     *            NIStorageServer resource list got from DsAgent
     * @param essId
     *            NIESSID the HMC should connect with
     * @param lparId
     *            lpar 0 or 1 to process file copy.
     * @return the target lpar NIStorageServer resource
     */
    private NIStorageServer getServer(List resourceList, NIESSID essId, int lparId) {
        // Builds the ID expected for partition lparId of essId and returns the first list entry
        // whose ID equals it. Returns null when the list is null or nothing matches, and callers
        // turn that into a failure result.
        NIStorageServerID serverId = new NIStorageServerID(essId, lparId);

        if (resourceList != null) {
            for (Iterator iter = resourceList.iterator(); iter.hasNext();) {
                NIStorageServer server = (NIStorageServer) iter.next();
                if (server.getID().equals(serverId)) {
                    return server;
                }
            }
        }
        return null;
    }

    /**
     * Zip source file, and optionally delete source file
     */
    private void zipFile(String srcFilePath, String zipFilePath, boolean deleteSrcFile) throws IOException {
        // Writes a gzip stream, not a zip archive, holding just the one source file, copied in 1
        // KB chunks. Close errors are ignored. The delete sits in finally, so with deleteSrcFile
        // set the source is removed even when reading or writing failed.
        final int BUF_SIZE = 1024;
        File srcFile = null;
        File zipFile = null;
        FileInputStream fin = null;
        GZIPOutputStream zout = null;
        try {
            srcFile = new File(srcFilePath);
            zipFile = new File(zipFilePath);
            fin = new FileInputStream(srcFile);
            zout = new GZIPOutputStream(new FileOutputStream(zipFile));
            byte data[] = new byte[BUF_SIZE];
            int count = 0;
            // read returns -1 at end of stream, and a zero-byte read also ends the loop.
            while ((count = fin.read(data)) > 0) {
                zout.write(data, 0, count);
            }
            zout.flush();
        } finally {
            try {
                if (fin != null)
                    fin.close();
            } catch (IOException e) {
            }
            try {
                if (zout != null)
                    zout.close();
            } catch (IOException e) {
            }
            // srcFile is assigned before anything can throw in the try block, so it is never null
            // here.
            if (deleteSrcFile)
                srcFile.delete();
        }
    }

    /**
     * Get file name from complete path
     * 
     */
    private String getFileName(String filePath) {
        // Base name only, e.g. "/a/b/c.log" gives "c.log". Callers use it both on local paths and
        // on partition paths.
        File f = new File(filePath);
        return f.getName();
    }

    /**
     * Append time stamp to file name
     */
    private String appendTimeStamp(String fname) {
        // Prefixes the current epoch milliseconds, so "a.log" becomes "<millis>_a.log". Two calls
        // for the same name within the same millisecond return the same result.
        String timeStamp = new Long(Calendar.getInstance().getTimeInMillis()).toString();
        return timeStamp + NIFileManagementServiceAgent.appendSeparator + fname;
    }

    /**
     * Append Lpar system name to file name
     */
    private String appendLparName(String fname, String sysname) {
        // With sysname "srv", "x.log" becomes "srv_x.log".
        return sysname + NIFileManagementServiceAgent.appendSeparator + fname;
    }

    /**
     * Append HMC system name to file name
     */
    private String appendHMCName(String fname) {
        // Adds the server name only when it starts with "HMC". With "HMC1", "" gives "HMC1" and
        // "stat.txt" gives "HMC1_stat.txt". For any other server name, fname comes back unchanged.
        String result;
        if (NIMessageRouterMetaData.getEssServerName().startsWith("HMC")) {
            if (fname == null || fname.length() <= 0) {
                result = NIMessageRouterMetaData.getEssServerName();
            } else {
                result = NIMessageRouterMetaData.getEssServerName() + NIFileManagementServiceAgent.appendSeparator + fname;
            }
        } else {
            result = fname;
        }
        return result;
    }

    /**
     * Append storage facility mtms to file name
     */
    private String appendSfMtms(String fname, NIStorageFacility sf) {
        // The dotted facility ID becomes a dashed prefix: for an ID string "A.B", "f.log" gives
        // "A-B_f.log".
        String result = ((NIStorageFacilityID) sf.getID()).toString();
        result = result.replaceAll("\\.", "-"); // replace . with -. '.' is a reserved word for split() function.
        result = result + NIFileManagementServiceAgent.appendSeparator + fname;
        return result;
    }

    /**
     * Find this HMC based on essId
     * 
     * @return 0 for HMC1, 1 for HMC2
     */
    private int getHMC() {
        // Zero-based index: 0 only for a name equal to "HMC1", 1 for any other name. The
        // exportFile and importFile overloads and checkHMC use a one-based 1/2 numbering instead.
        int hmc = 0;
        if (NIMessageRouterMetaData.getEssServerName().equals("HMC1")) {
            hmc = 0;
        } else {
            hmc = 1;
        }
        return hmc;
    }

    /**
     * Find out whether local HMC is primary HMC by checking the existence of file '/opt/esshmc/data/hmcprimary'.
     *  
     */
    private boolean isPrimaryHMC() {
        // Primary status is only the presence of that regular file. A directory with that name
        // does not count.
        File f = new File("/opt/esshmc/data/hmcprimary");
        return f.isFile();
    }

    /**
     * Copy the file for offloading to the FileServer
     * 
     * @param fileName
     * @return zero-based port number for this file
     */
    public static int addKeyToFileServer(String fileName, Boolean deleteAfterSend) {
        // Registers fileName as a download or upload key on the singleton export server and
        // returns that server's port. Callers put the port in their result. The deleteAfterSend
        // flag is passed through as given.
        NIAuditLogExportServer logServer = NIAuditLogExportServer.getInstance();
        logServer.addKey(fileName, deleteAfterSend);
        int port = logServer.getPort();
        return port;
    }

    /**
     * Offload file from lpar to HMC
     * 
     */
    private NIExportFileResult[] offloadLparFile(NIESSID essId, String[] filePath, int lparId, File downloadDir, boolean listOnly)
            throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Looks up the partition once and handles each path in turn. In list-only mode it only
        // builds names. Otherwise it copies the file on the partition into its LFT directory,
        // pulls it to this console under a second timestamped name, gzips that into the offload
        // directory (deleting the pulled copy) and registers the name as a key.
        NIExportFileResult[] results = new NIExportFileResult[filePath.length];
        NIExportFileResult tempResult = null;
        // If the server query fails, a single failure result is returned, whatever the number of
        // requested paths.
        NIConfigQueryResult configResult = getStorageServers();
        if (!configResult.isSuccessful()) {
            tempResult = new NIExportFileResultImpl(false, configResult.getCode());
            NIExportFileResult[] tempResults = new NIExportFileResult[1];
            tempResults[0] = tempResult;
            return tempResults;
        }
        List resourceList = configResult.getResourceList();
        for (int i = 0; i < filePath.length; i++) {
            try {
                // The lookup does not depend on i, yet it repeats per path. When the server is
                // missing, the method returns a single failure and drops any results already
                // built.
                NIStorageServer server = getServer(resourceList, essId, lparId);
                if (server == null) {
                    tempResult = new NIExportFileResultImpl(false, -1099694070);
                    NIExportFileResult[] tempResults = new NIExportFileResult[1];
                    tempResults[0] = tempResult;
                    return tempResults;
                }
                String targetLparId = server.getLocationCode();
                String sysname = server.getLparName();

                String fileName = getFileName(filePath[i]);
                if (listOnly) {
                    results[i] = new NIExportFileResultImpl(true, 0, null, appendLparName(fileName, sysname), getHMC(), 0, null, null);
                } else {
                    // Name used for the copy on the partition. The two appendTimeStamp calls can
                    // read different milliseconds, so the timestamps of the two names may differ.
                    String fileNameOnHMC = appendTimeStamp(fileName);
                    // Name on this console and the download key, e.g. "<millis>_srv_x.log" for
                    // file "x.log" on partition "srv".
                    String unique_fileName = appendTimeStamp(appendLparName(fileName, sysname));
                    int rc = copyRemoteFile(targetLparId, filePath[i], fileNameOnHMC);
                    NIExportFileResultImpl tempResult2 = null;
                    if (rc == 0) {
                        // Pulls the partition copy into HMC_LFT_DIRECTORY under unique_fileName,
                        // which is the path the next line gzips from.
                        NIMcApiAdapter.getFileFromLPAR(targetLparId, fileNameOnHMC, unique_fileName);
                        // The gzip output keeps the same name in the offload directory, and the
                        // pulled copy is deleted.
                        zipFile(HMC_LFT_DIRECTORY + unique_fileName, FILE_OFFLOAD_DIR + unique_fileName, true);
                        int port = addKeyToFileServer(unique_fileName, Boolean.TRUE);
                        // Any lparId other than 0 is labelled "Lpar1".
                        String lpar = lparId == 0 ? "Lpar0" : "Lpar1";
                        tempResult2 = new NIExportFileResultImpl(true, 0, unique_fileName, appendLparName(fileName, sysname), getHMC(), port, lpar, downloadDir);
                    } else {
                        tempResult2 = new NIExportFileResultImpl(false, -1099688445);
                    }
                    results[i] = tempResult2;
                }
            } catch (Exception e) {
                logger.throwable(e);
                // The failure is recorded for this path only and the loop goes on with the next
                // one.
                results[i] = new NIExportFileResultImpl(false, -1099694070);
            }
        }
        return results;
    }

    /**
     * Tars the listed files from remoteDirectory on partition lparId into that partition's LFT
     * directory, then pulls the tar to this console. With fileNames {"heat.data"} and partition
     * "srv", the partition tar is "heat.data.tar" and the console copy is
     * "<millis>_srv_heat.data.tar". On success, both name fields hold the console name and the
     * source node is the partition name.
     */
    public NIExportFileResult fetchPackagedLparFiles(NIESSID essId, String remoteDirectory, String[] fileNames, int lparId) {
        // An empty list fails with code 2 before any server query.
        if (fileNames.length == 0) {
            return new NIExportFileResultImpl(false, 2);
        }
        try {
            NIConfigQueryResult configResult = getStorageServers();
            if (!configResult.isSuccessful()) {
                return new NIExportFileResultImpl(false, configResult.getCode());
            }
            NIStorageServer server = getServer(configResult.getResourceList(), essId, lparId);
            if (server == null) {
                return new NIExportFileResultImpl(false, -1099694070);
            }
            String targetLparId = server.getLocationCode();
            String sysname = server.getLparName();

            // Only the first file name is used to name the archive.
            String fileName = getFileName(fileNames[0]);
            String fileNamesAsString = "";
            // Builds " a b c": a leading space before each name, so it can be appended straight
            // after the -C directory.
            for (int i = 0; i < fileNames.length; i++) {
                fileNamesAsString = fileNamesAsString + " " + fileNames[i];
            }
            String fakeHMCpath = fileName + HEAT_DATA_TEMP_TAR_SUFFIX;
            String filePathOnHMC = appendTimeStamp(appendLparName(fileName, sysname)) + HEAT_DATA_TEMP_TAR_SUFFIX;

            // With -C, names are stored relative to remoteDirectory, so extraction yields the bare
            // file name. offloadHeatData depends on this when it looks for FILE_OFFLOAD_DIR +
            // "heat.data".
            String command = "tar -cvf " + LPAR_LFT_DIRECTORY + fakeHMCpath + " -C " + remoteDirectory + fileNamesAsString;
            int rc = NIMcApiAdapter.runCommandOnLpar(targetLparId, command, ESSNI_LFT_LOG);

            // Exit code 203 is treated as a missing source file and gets its own failure code. Any
            // other non-zero code is logged with the command.
            if (rc == 0) {
                NIMcApiAdapter.getFileFromLPAR(targetLparId, fakeHMCpath, filePathOnHMC);
                int port = 0; // not needed for this api
                String lpar = sysname;
                NIExportFileResultImpl tempResult = new NIExportFileResultImpl(true, 0, filePathOnHMC, filePathOnHMC, 0, port, lpar, null);
                return tempResult;
            } else if (rc == 203) {
                // check for file not found
                return new NIExportFileResultImpl(false, -1099694074);
            } else {
                logger.error("Code " + rc + " is returned for " + command);
                return new NIExportFileResultImpl(false, -1099688445);
            }
        } catch (Exception e) {
            logger.throwable(e);
        }
        // Reached only after an exception has been logged.
        return new NIExportFileResultImpl(false, -1099694070);
    }

    /**
     * Offload file from HMC to client
     * 
     * @param filePath
     *            absolute path of source file
     * @param downloadDir
     * @throws NIServerException
     */
    private NIExportFileResult[] offloadHMCFile(String[] filePath, File downloadDir, String fileSet) throws NIServerException {
        // Keeps the source files, unlike the four-argument form with remove set.
        return offloadHMCFile(filePath, downloadDir, fileSet, false);
    }

    /**
     * Gzips each source into the offload directory as "<millis>_<name>" and registers that name as
     * a key deleted after sending. The result's relative name is the original base name. A missing
     * source gives a failure entry and the loop continues. Any other IOException aborts the whole
     * call, because FileNotFoundException, a subclass, is caught first.
     */
    private NIExportFileResult[] offloadHMCFile(String[] filePath, File downloadDir, String fileSet, boolean remove) throws NIServerException {
        NIExportFileResult[] results = new NIExportFileResult[filePath.length];

        for (int i = 0; i < filePath.length; i++) {
            String sourceFile = filePath[i];
            String fileName = getFileName(sourceFile);
            String fileNameOnHMC = appendTimeStamp(fileName);
            try {
                zipFile(sourceFile, FILE_OFFLOAD_DIR + fileNameOnHMC, remove);
                int port = addKeyToFileServer(fileNameOnHMC, Boolean.TRUE);
                // The server label follows getHMC: "HMC1" for index 0, otherwise "HMC2".
                results[i] = new NIExportFileResultImpl(true, 0, fileNameOnHMC, fileName, getHMC(), port, getHMC() == 0 ? "HMC1" : "HMC2", downloadDir);
            } catch (FileNotFoundException e) {
                logger.throwable(e);
                results[i] = new NIExportFileResultImpl(false, -1099688445);
            } catch (IOException e) {
                logger.throwable(e);
                throw new NIServerException(2, "failed to zip files");
            }
        }
        return results;
    }

    /**
     * Offload SDO certificate according to existing SDO certificate file.
     */
    private NIExportFileResult[] offloadSDOCertificate(File downloadDir, boolean listOnly) throws NIServerException {
        // Only the console holding the primary marker file exports certificates. Any other console
        // returns a single failure without querying facilities.
        if (!isPrimaryHMC()) {
            logger.debug_detailed("Local hmc is not primary");
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688440)};
        }

        NIConfigQueryResult result = getStorageFacilities();
        if (!result.isSuccessful()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
        }

        String mtms = null;
        // One result slot per storage facility, in list order.
        NIExportFileResult[] tempResults = new NIExportFileResult[result.getResourceList().size()];
        for (int i = 0; i < result.getResourceList().size(); i++) {
            NIStorageFacility sf = (NIStorageFacility) result.getResourceList().get(i);
            NIStorageFacilityID sfid = (NIStorageFacilityID) sf.getID();

            NIMtmsParser parser = new NIMtmsParser(sfid.toString(), sf.getModel());
            String rasString = parser.getRASString();
            // Any '*' in the RAS string becomes '-'. The result names both the certificate prefix
            // searched below and the offload marker file.
            mtms = rasString.replace('*', '-');
            String certPrefix = "SDOCertificate_" + mtms;

            // findLatest picks the lexically greatest matching name, so the newest certificate is
            // found only while the suffixes sort in time order.
            File latestCert = findLatest(SDO_CERT_DIR, certPrefix);
            if (latestCert == null) {
            	logger.debug_general("No SDO certificate file found for storage facility : " + mtms );
                tempResults[i] = new NIExportFileResultImpl(false, -1099688445);
            	
            } else if (listOnly) {
                // List-only mode reports the certificate name without creating a marker or logging
                // an SRC.
                tempResults[i] = new NIExportFileResultImpl(true, 0, null, latestCert.getName(), getHMC(), 0, getHMC() == 0 ? "HMC1" : "HMC2", null);
            } else {
                final String offloadedCertPrefix = "SDO_OFFLOADED_" + mtms;

                // One lock per instance. Deleting old markers, creating the new one and offloading
                // happen as one step, so concurrent requests cannot leave two markers for one
                // facility.
                synchronized (sdoOffloadLock) {
                    // Remove old markers
                    File[] markers = (new File(SDO_CERT_DIR)).listFiles(new FileFilter() {
                        @Override
                        public boolean accept(File pathname) {
                            return (pathname.isFile() && pathname.getName().startsWith(offloadedCertPrefix));
                        }
                    });

                    if (markers != null) {
                        for (int j = 0; j < markers.length; j++) {
                            markers[j].delete();
                        }
                    }

                    // Create a new marker file
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
                    // Marker name, e.g. "SDO_OFFLOADED_<mtms>_yyyy-MM-dd_HH-mm-ss" with the
                    // current local time filled in.
                    File offloaded = new File(SDO_CERT_DIR + offloadedCertPrefix + appendSeparator + timeStamp);

                    try {
                        // The boolean result is not checked, so an existing file with the same
                        // name is accepted.
                        offloaded.createNewFile();
                        logger.debug_general("Touch file created at " + offloaded.getAbsolutePath());
                        // Offloaded with remove false, so the certificate itself stays in
                        // SDO_CERT_DIR.
                        tempResults[i] = offloadHMCFile(new String[] {latestCert.getAbsolutePath()}, downloadDir, "SDO_Certificate")[0];
                        if (tempResults[i].isSuccessful()) {
                            // The SRC is logged only when the offload result reports success.
                            new NISDOSRCGenerator(-1100939168, rasString).logSRC();
                        }
                    } catch (IOException e) {
                        logger.throwable(e);
                        tempResults[i] = new NIExportFileResultImpl(false, -1099688439);
                    }
                }
            }
        }

        return tempResults;
    }

    /**
     * Offload audit log
     * Note: if the auditor group is not supported, only administrator/security administrator is allowed to export audit log.
     */
    private NIExportFileResult[] offloadAuditLog(File downloadDir, boolean listOnly) throws NIServerException {
        // The cast requires the caller to run on a NICommandProcessor thread. Any other thread
        // type throws ClassCastException.
        NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
        // When the auditor group is supported, anyone who passed authorizeByDescriptor may
        // continue. Otherwise only administrator or security administrator roles may.
        if (NISecurityUtil.isAuditorSupported() || authInfo.authorizedAs("Administrator")
                || authInfo.authorizedAs("SecurityAdministrator")) {
            NIConfigQueryResult result = getStorageFacilities();
            if (!result.isSuccessful()) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
            }

            // With server "HMC1", this gives "auditlog_HMC1.log", and the facility prefix below
            // may turn it into "A-B_auditlog_HMC1.log". For a server name not starting with "HMC",
            // the name is "auditlog_.log".
            String fnameOnHMC = "auditlog_" + appendHMCName("");
            fnameOnHMC += ".log";
            // Only the first facility in the list names the file.
            if (!result.getResourceList().isEmpty()) {
                fnameOnHMC = appendSfMtms(fnameOnHMC, (NIStorageFacility) result.getResourceList().get(0));
            }
            if (listOnly) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(true, 0, null, fnameOnHMC, getHMC(), 0, getHMC() == 0 ? "HMC1" : "HMC2", null)};
            }
            // Fixed name in the offload directory: FileOutputStream truncates it, so each export
            // rewrites the whole file.
            File file = new File(FILE_OFFLOAD_DIR, fnameOnHMC);
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }
                FileOutputStream os = new FileOutputStream(file);
                try {
                    // The audit handler's content comes first, then the separator and the RAS
                    // audit file only if that file can be read.
                    NIAuditLogFileHandler.getInstance().copyTo(os);

                    File rasAudit = new File(RAS_AUDIT_FILE);
                    if (rasAudit.canRead()) {
                        os.write(RAS_AUDIT_FILE_SEPARATOR, 0, RAS_AUDIT_FILE_SEPARATOR.length);
                        FileInputStream in = new FileInputStream(rasAudit);
                        try {
                            copyStream(in, os);
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                logger.throwable(e);
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688445)};
            }

            // Offloaded without removal, so the assembled log stays in the offload directory until
            // the next export overwrites it.
            return offloadHMCFile(new String[] {file.getAbsolutePath()}, downloadDir, "auditLogs");
        } else {
            // Code 2 with a message naming both conditions that were checked.
            throw new NIUnauthorizedServerException(2, 
                    "Auditor group is not supported, and client is not authorized as admin/secadmin");
        }
    }

    /**
     * Collects connection files, builds names for them and, unless listing, copies each into the
     * offload directory and exports the copy. Any fileSet other than the two handled values leaves
     * the list empty, which gives the "not found" failure.
     */
    private NIExportFileResult[] offloadIpsecConnFiles(File downloadDir, String fileSet, Object[] extraInfo, boolean listOnly) throws NIServerException {
        List fileList = new ArrayList();
        // "All" takes every regular file ending in ".conn" in the connection directory, in
        // listFiles order.
        if (fileSet.equals("IPSec_Connection_File_Export_All")) {
            File dir = new File("/etc/ipsec.d/hmc_conns");
            File[] connFiles = dir.listFiles();

            if (connFiles != null) {
                for (int i = 0; i < connFiles.length; ++i) {
                    File connFile = connFiles[i];
                    if (connFile.isFile() && connFile.getName().endsWith(".conn")) {
                        fileList.add(connFile);
                    }
                }
            }
        } else if (fileSet.equals("IPSec_Connection_File_Export")) {
            // Each non-null extraInfo entry is a connection name without extension. One missing
            // file fails the whole request, not just that entry.
            for (int i = 0; extraInfo != null && i < extraInfo.length; ++i) {
                if (extraInfo[i] == null) {
                    continue;
                }
                // For entry "a", this resolves "/etc/ipsec.d/hmc_conns/a.conn".
                File connFile = new File("/etc/ipsec.d/hmc_conns/" + extraInfo[i] + ".conn");
                // A name that normalizes outside the directory, e.g. "../x" which gives
                // "/etc/ipsec.d/x.conn", fails this test and takes the not-found path.
                if (isWithinDirectory("/etc/ipsec.d/hmc_conns", connFile) && connFile.isFile()) {
                    fileList.add(connFile);
                } else {
                    logger.debug_detailed("Connection file for " + extraInfo[i] + " is not found");
                    return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688445)};
                }
            }
        }

        if (fileList.isEmpty()) {
            logger.debug_general("Not any connection file is found.");
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688445)};
        }

        // The facility query happens only after files were found, so its failure code is returned
        // only in that case.
        NIExportFileResult[] tempResults = new NIExportFileResult[fileList.size()];
        String fnameOnHMC;
        NIConfigQueryResult result = getStorageFacilities();
        if (!result.isSuccessful()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
        }
        for (int i = 0; i < fileList.size(); i++) {
            // For "a.conn" on HMC1 this gives "conn_HMC1_a.conn", then the first facility's prefix
            // is added, e.g. "A-B_conn_HMC1_a.conn".
            fnameOnHMC = "conn_" + appendHMCName(((File) fileList.get(i)).getName());
            if (!result.getResourceList().isEmpty()) {
                fnameOnHMC = appendSfMtms(fnameOnHMC, (NIStorageFacility) result.getResourceList().get(0));
            }
            if (listOnly) {
                tempResults[i] = new NIExportFileResultImpl(true, 0, null, fnameOnHMC, getHMC(), 0, getHMC() == 0 ? "HMC1" : "HMC2", null);
            } else {
                try {
                    File dst = new File(NIFileManagementServiceAgent.FILE_OFFLOAD_DIR, fnameOnHMC);
                    // The original stays in place. The copy in the offload directory is gzipped
                    // with remove set, so the copy is deleted afterwards.
                    NISecurityUtil.CopyFile((File) fileList.get(i), dst);
                    tempResults[i] = offloadHMCFile(new String[] {dst.getAbsolutePath()}, downloadDir, fileSet, true)[0];
                } catch (IOException e) {
                    logger.error("exception was caught while copying the file");
                    logger.throwable(e);
                    tempResults[i] = new NIExportFileResultImpl(false, 2);
                }
            }
        }

        return tempResults;
    }

    /**
     * Both paths are made absolute and normalized before the test. Path.startsWith compares whole
     * name elements, so "/etc/ipsec.d/hmc_conns2/x" is not inside "/etc/ipsec.d/hmc_conns". The
     * base directory itself is excluded, and an invalid path returns false.
     */
    private static boolean isWithinDirectory(String baseDir, File file) {
        try {
            Path base = Paths.get(baseDir).toAbsolutePath().normalize();
            Path target = file.toPath().toAbsolutePath().normalize();
            return target.startsWith(base) && !target.equals(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Offload result of the command 'ipsec statusall' on HMC to client
     */
    private NIExportFileResult[] offloadIpsecStatusAll(File downloadDir, String fileSet, boolean listOnly) throws NIServerException {
        // Without the IPSec daemon, this returns a dedicated failure code before any command runs.
        if (!NIIPSecServiceAgent.isIPSecDaemonRunning()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688370)};
        }

        Process process = null;
        BufferedReader in = null;
        File fnew = null;
        FileWriter fw = null;

        try {
            // The command starts before the facility query and the list-only check, so those early
            // returns still pass through the finally cleanup.
            process = Runtime.getRuntime().exec("ipsec statusall");
            in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // For HMC1 this gives "conn_HMC1_stat.txt", then the facility prefix is added.
            String fnameOnHMC = "conn_" + appendHMCName("stat.txt");
            NIConfigQueryResult result = getStorageFacilities();
            if (!result.isSuccessful()) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
            }
            if (!result.getResourceList().isEmpty()) {
                fnameOnHMC = appendSfMtms(fnameOnHMC, (NIStorageFacility) result.getResourceList().get(0));
            }
            if (listOnly) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(true, 0, null, fnameOnHMC, getHMC(), 0, getHMC() == 0 ? "HMC1" : "HMC2", null)};
            }
            fnew = new File(NIFileManagementServiceAgent.FILE_OFFLOAD_DIR, fnameOnHMC);
            if (!fnew.exists()) {
                fnew.createNewFile();
            }
            // Overwrites any earlier file and copies the command output line by line, ending each
            // line with the platform line separator.
            fw = new FileWriter(fnew, false);
            String line = null;
            while ((line = in.readLine()) != null) {
                fw.write(line);
                fw.write(System.getProperty("line.separator"));
            }
            fw.flush();
            // The exit status is read only after all output has been consumed. A non-zero status
            // gives the failure code below instead of an export.
            if (process.waitFor() == 0) {
                return offloadHMCFile(new String[] {fnew.getAbsolutePath()}, downloadDir, fileSet);
            }
            // Reached when the command exited non-zero.
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688373)};
        } catch (Exception e) {
            logger.throwable(e);
        } finally {
            // Cleanup runs on every path, including the early returns above.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.throwable(e);
                }
            }

            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    logger.throwable(e);
                }
            }

            if (process != null) {
                try {
                    process.getInputStream().close();
                } catch (IOException e) {
                    logger.throwable(e);
                }

                try {
                    process.getOutputStream().close();
                } catch (IOException e) {
                    logger.throwable(e);
                }

                try {
                    process.getErrorStream().close();
                } catch (IOException e) {
                    logger.throwable(e);
                }
            }
            // The text file is deleted even after a successful export, because by then
            // offloadHMCFile has already written the gzipped copy.
            if (fnew != null && fnew.exists()) {
                fnew.delete();
            }
        }
        // Reached only when an exception was caught above.
        return new NIExportFileResult[] {new NIExportFileResultImpl(false, 2)};
    }

    /**
     * Offload file /var/essni/logs/ipsec.out that contain data collected by DCM scripts
     */
    private NIExportFileResult[] offloadIpsecResultRaw(File downloadDir, String fileSet, boolean listOnly) throws NIServerException {
        // Copies the raw IPSec data file into the offload directory under a console and facility
        // name, then exports the copy with removal, leaving the source in place. A missing source
        // fails before any facility query.
        File src = new File(IPSEC_RAW_FILE);
        if (!src.isFile()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688445)};
        }
        NIExportFileResult[] tempResults;
        // For HMC1 this gives "conn_HMC1_raw.txt", then the first facility's prefix may be added.
        String fnameOnHMC = "conn_" + appendHMCName("raw.txt");
        NIConfigQueryResult result = getStorageFacilities();
        if (!result.isSuccessful()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
        }

        if (!result.getResourceList().isEmpty()) {
            fnameOnHMC = appendSfMtms(fnameOnHMC, (NIStorageFacility) result.getResourceList().get(0));
        }
        if (listOnly) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(true, 0, null, fnameOnHMC, getHMC(), 0, getHMC() == 0 ? "HMC1" : "HMC2", null)};
        }

        try {
            File dst = new File(NIFileManagementServiceAgent.FILE_OFFLOAD_DIR, fnameOnHMC);
            NISecurityUtil.CopyFile(src, dst);
            tempResults = offloadHMCFile(new String[] {dst.getAbsolutePath()}, downloadDir, fileSet, true);
        } catch (IOException e) {
            logger.error("exception was caught while copying the file");
            logger.throwable(e);
            tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, 2)};
        }

        return tempResults;
    }

    /**
     * Fetches the heat-data tar from one partition, unpacks it into the offload directory, renames
     * the file using the partition name and its modification time, and then either only reports
     * that name or gzips it and registers a download key. The whole sequence holds
     * offloadHeatDataLock because every call extracts to the same path. A failed fetch result is
     * returned unchanged.
     */
    private NIExportFileResult[] offloadHeatData(NIESSID essId, int lparId, File downloadDir, boolean listOnly) throws NIServerException {

        NIExportFileResult[] tempResults = new NIExportFileResult[1];

        synchronized (offloadHeatDataLock) {

            // the resources archive
            NIExportFileResult result = fetchPackagedLparFiles(essId, HEAT_DATA_DIR, new String[] {HEAT_DATA_FILE_NAME}, lparId);

            if (result.isSuccessful()) {
                // The relative name from fetchPackagedLparFiles is the tar's file name in
                // HMC_LFT_DIRECTORY.
                String lparFileName = result.getRelativeFileName();
                String command = "tar -xvf " + HMC_LFT_DIRECTORY + lparFileName + " -C " + FILE_OFFLOAD_DIR;
                try {
                    Process process = Runtime.getRuntime().exec(command);
                    process.waitFor(); // It is waited to make sure 'exec' returns and so rm command can be executed later.
                    if (process.exitValue() == 0) {
                        // no need to keep the temp tar in lft
                        Runtime.getRuntime().exec("rm -rf " + HMC_LFT_DIRECTORY + lparFileName);
                        // File from import dir, get the important info
                        File temp = new File(FILE_OFFLOAD_DIR + HEAT_DATA_FILE_NAME);
                        if (temp.isFile()) {
                            // get create date from the file
                            Date dt = new Date(temp.lastModified());
                            // For partition "srv", "srv_heat.data" becomes
                            // "srv_heat_<yyyyMMddHHmmss>.data". The 5 characters cut and
                            // re-appended are ".data".
                            DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
                            String tempPrep = appendLparName(HEAT_DATA_FILE_NAME, result.getFileSourceNode());
                            // renaming the heat.data to heat_DATE.data
                            String fname = tempPrep.substring(0, tempPrep.length() - 5) + appendSeparator + formatter.format(dt)
                                    + tempPrep.substring(tempPrep.length() - 5);
                            // List-only mode still fetches and unpacks the archive. It then
                            // deletes the extracted file and returns only the computed name.
                            if (listOnly) {
                                temp.delete();
                                NIExportFileResultImpl tempResult = new NIExportFileResultImpl(true, 0, null, fname, getHMC(), 0, null, null);
                                tempResults[0] = tempResult;
                            } else {
                                // The rename return value is not checked. zipFile then reads the
                                // renamed path and deletes it after compressing.
                                temp.renameTo(new File(FILE_OFFLOAD_DIR + fname));

                                String fileNameOnHMC = appendTimeStamp(fname);

                                zipFile(FILE_OFFLOAD_DIR + fname, FILE_OFFLOAD_DIR + fileNameOnHMC, true);
                                int port = addKeyToFileServer(fileNameOnHMC, Boolean.TRUE);
                                String lpar = lparId == 0 ? "Lpar0" : "Lpar1";
                                // getting ready to export heat.data
                                NIExportFileResultImpl tempResult2 = new NIExportFileResultImpl(true, 0, fileNameOnHMC, fname, getHMC(), port, lpar, downloadDir);
                                tempResults[0] = tempResult2;
                            }
                        } else {
                            // The archive unpacked but did not yield FILE_OFFLOAD_DIR +
                            // "heat.data".
                            NIExportFileResultImpl tempResult2 = new NIExportFileResultImpl(false, 2);
                            tempResults[0] = tempResult2;
                        }
                    } else {
                        // tar exited non-zero.
                        NIExportFileResultImpl tempResult2 = new NIExportFileResultImpl(false, 2);
                        tempResults[0] = tempResult2;
                    }
                } catch (Exception e) {
                    logger.throwable(e);
                    NIExportFileResultImpl tempResult2 = new NIExportFileResultImpl(false, 2);
                    tempResults[0] = tempResult2;
                }
                return tempResults;
            }
            tempResults = new NIExportFileResult[] {result};
            return tempResults;

        }
    }

    /**
     * The role check runs first and throws for an unauthorized caller. Sources then run as
     * partition 0, partition 1, then console, but the returned list puts console results first,
     * then partition 0, then partition 1. Each array is copied only up to its first null.
     */
    @Override
    public NIExportFileResult[] exportFile(NIESSID essId, String descriptor, File downloadDir, boolean compress) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot export file set " + descriptor + " due to authorization failure.");
        }

        NIExportFileResult[] hmcTempResults = null;
        NIExportFileResult[] lpar0TempResults = null;
        NIExportFileResult[] lpar1TempResults = null;

        // Unknown descriptors, including null, get the not-supported code without touching any
        // source.
        NIOffloadEntry entry = (NIOffloadEntry) OFFLOAD_ENTRY_MAP.get(descriptor);
        if (entry == null) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        }

        if (entry.isOffloadableFromLpar0()) {
            // isHeatData tests only the partition-0 array. The partition-1 branch also checks it,
            // so both partitions take the heat-data path for the HotSpot entry.
            if (entry.isHeatData()) {
                lpar0TempResults = offloadHeatData(essId, 0, downloadDir, false);
            }else {
                lpar0TempResults = offloadLparFile(essId, entry.lpar0Files, 0, downloadDir, false);
            }
        }

        if (entry.isOffloadableFromLpar1()) {
            if (entry.isHeatData()) {
                lpar1TempResults = offloadHeatData(essId, 1, downloadDir, false);
            }else{
                lpar1TempResults = offloadLparFile(essId, entry.lpar1Files, 1, downloadDir, false);
            }
        }

        // The predicates are tested in this order, and each checks only the first element of
        // hmcFiles. An entry matching none of them is treated as literal console paths.
        if (entry.isOffloadableFromHMC()) {
            if (entry.isSDOCertificate()) {
                hmcTempResults = offloadSDOCertificate(downloadDir, false);
            } else if (entry.isPSTSourceTar()) {
                hmcTempResults = offloadPSTSourceTar(downloadDir);
            } else if (entry.isPSTApplyResult()) {
                hmcTempResults = offloadPSTApplyResult(downloadDir);
            } else if (entry.isPerformanceData()) {
                hmcTempResults = offloadPerformanceData(essId, descriptor, downloadDir);
            }  else if (entry.isEasyTierData()) {
            	// The first exportFile form always exports every Easy Tier category.
            	hmcTempResults = offloadEasyTierHeatDataCSV(essId, downloadDir, "all");
            } else {
                hmcTempResults = offloadHMCFile(entry.hmcFiles, downloadDir, descriptor);
            }
        }

        // A result with a null entry stops copying of that array at that point, because break is
        // used rather than continue.
        List returnList = new ArrayList();
        if (hmcTempResults != null) {
            for (int i = 0; i < hmcTempResults.length; i++) {
                if (hmcTempResults[i] == null)
                    break;
                returnList.add(hmcTempResults[i]);
            }
        }

        if (lpar0TempResults != null) {
            for (int i = 0; i < lpar0TempResults.length; i++) {
                if (lpar0TempResults[i] == null)
                    break;
                returnList.add(lpar0TempResults[i]);
            }
        }

        if (lpar1TempResults != null) {
            for (int i = 0; i < lpar1TempResults.length; i++) {
                if (lpar1TempResults[i] == null)
                    break;
                returnList.add(lpar1TempResults[i]);
            }
        }

        return (NIExportFileResult[]) returnList.toArray(new NIExportFileResult[0]);
    }

    /**
     * Exports performance samples, converts them to the GUI format for that descriptor, gzips the
     * file with removal and registers a key. When the request came in through HMC2, the zip is
     * also delivered to the peer console and the local copy deleted. Declared synchronized, so it
     * shares the instance lock with the other synchronized exports.
     */
    private synchronized NIExportFileResult[] offloadPerformanceData(NIESSID essId, String fileSet, File downloadDir) throws NIServerException {

        NIPerformanceServiceAgent perfAgent = NIPerformanceServiceAgent.getInstance();
        NIExportSamplesResult result = perfAgent.exportPerformanceSamples(essId);

        if (!result.isSuccessful()) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
        }

        if ("Performance_GUI_Formatted_Data_Export_HMC_To_Client".equals(fileSet)) {
            // The unformatted sample file is deleted only after formatting succeeds.
            File old = new File(result.getFileName());
            NIPerformanceExportFormatter formatter = new NIPerformanceExportFormatter();
            result = formatter.format(essId, result.getFileName());
            if (!result.isSuccessful()) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, result.getCode())};
            }
            if(old.exists()){
            	old.delete();
            }
        }

        // With remove set, the sample file is deleted after gzip, leaving only the timestamped zip
        // in the offload directory.
        NIExportFileResult[] results = offloadHMCFile(new String[] {result.getFileName()}, downloadDir, fileSet, true);

        // The console name comes from the incoming command's return address, not from this
        // process's server name, and it decides both the peer delivery and the labels in the
        // result.
        String localHMC = ((NICommandProcessor) Thread.currentThread()).getCommand().getAddress().getReturnAddress().getEssServerName();
        NIExportFileResult tempResult;
        if (results != null && results.length > 0) {
            tempResult = results[0];
            NIExportFileResultImpl tempResult2 = (NIExportFileResultImpl) tempResult;

            // For dual HMC config, this logic will make UI get the files on peer HMC.
            if (localHMC.equals("HMC2")) {
                // Delivery runs through the domain agent with the peer import descriptor. A failed
                // delivery replaces the whole result with code 2.
                NIImportFileResult exportToPeerHMCResult = NIDomainServiceAgent.getInstance().deliveryFileToPeerHMC(essId, "Performance_Data_Import_To_Peer_HMC");
                if (!exportToPeerHMCResult.isSuccessful()) {
                    logger.error("Failed to send performance csv to peer HMC with error: " + Integer.toHexString(exportToPeerHMCResult.getCode()));
                    NIExportFileResult[] tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, 2)};
                    return tempResults;
                }

                // Once delivery is complete, we can remove the zip
                new File(FILE_OFFLOAD_DIR + tempResult2.getUniqueFileName()).delete();
            }

            // Index 1 and label "HMC2" only for "HMC2"; any other name gives 0 and "HMC1". This
            // replaces the getHMC-based values from offloadHMCFile.
            int hmc = ("HMC2".equals(localHMC)) ? 1 : 0;
            String server = ("HMC2".equals(localHMC)) ? "HMC2" : "HMC1";
            NIExportFileResult tempResult2Final = new NIExportFileResultImpl(tempResult2.isSuccessful(), tempResult2.getCode(), tempResult2.getUniqueFileName(), tempResult2
                    .getRelativeFileName(), hmc, tempResult2.getPort(), server, downloadDir);

            NIExportFileResult[] tempResults = new NIExportFileResult[] {tempResult2Final};
            return tempResults;
        }

        return results;
    }

    /**
     * Generate a Zip File
     */
    public boolean generateZipFile(String directory, String zipFileName, String... fileToZip) {
        // Creates directory if needed and writes one zip entry per input file, named by its base
        // name. Returns true only if every file was copied without exception. Otherwise it logs
        // and returns false. Two inputs with the same base name make putNextEntry throw, which
        // also gives false.
        boolean result = false;
        FileInputStream in = null;
        byte data[] = new byte[1024];
        String zipFilePath;
        int count;
        ZipOutputStream out = null;
        try {
            mkdir(directory);
            zipFilePath = directory + File.separator + zipFileName;
            // A File.separator is inserted between directory and name even when directory already
            // ends with a slash, as EASY_TIER_DATA_ON_HMC does.
            out = new ZipOutputStream(new FileOutputStream(zipFilePath));
            // Compress the files
            for (String zipfName : fileToZip) {
                in = new FileInputStream(zipfName);
                ZipEntry entry = new ZipEntry(new File(zipfName).getName());
                out.putNextEntry(entry);

                // Transfer bytes from the file to the zip file
                while ((count = in.read(data)) > 0) {
                    out.write(data, 0, count);
                }
                in.close();
            }
            result = true;
        } catch (Exception e) {
            logger.throwable(e);
        } finally {
            if (out != null) {
                try {
                    // Closes the last open entry before the archive itself is closed.
                    out.closeEntry();
                    out.close();
                } catch (IOException e) {
                    logger.throwable(e);
                    out = null;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.throwable(e);
                    in = null;
                }
            }
        }
        return result;
    }

    /**
     * Export the Easy Tier heat data CSV file to the GUI Client
     */
    private synchronized NIExportFileResult[] offloadEasyTierHeatDataCSV(NIESSID essId, File downloadDir, String csvFilter) throws NIServerException {
        // Gathers Easy Tier zip files from CSV_DIRECTORY, wraps them in one new timestamped zip
        // and registers a download key for it. When the request came in through HMC2, it also
        // delivers the zip to the peer console and then reports the peer's details. Shares the
        // instance lock with the other synchronized exports.
        NIExportFileResultImpl tempResult = null;
        NIExportFileResult[] tempResults = null;
        List fileList = new ArrayList();
        // filter out the CSV files and filtering according to the category
        File dir = new File(CSV_DIRECTORY);
        // A missing directory gives null, and the loop condition treats that like an empty
        // listing.
        File[] csvFiles = dir.listFiles();
        for (int i = 0; csvFiles != null && i < csvFiles.length; i++) {
            if (csvFiles[i].isFile()) {
                String fileName = csvFiles[i].getName();
                // "all" keeps zip files whose names contain any of the three category names. Any
                // other filter keeps zip files whose names contain that filter, e.g.
                // "x_skew_curve.zip" passes both "all" and "skew_curve".
                if (csvFilter.equals("all")) {
                    if (!fileName.endsWith(".zip")) {
                        continue;
                    }
                    if (fileName.indexOf("workload_ctg") == -1 && fileName.indexOf("data_movement") == -1 && fileName.indexOf("skew_curve") == -1) {
                        continue;
                    }
                    fileList.add(csvFiles[i].getAbsolutePath());
                } else {
                    if (!fileName.endsWith(".zip")) {
                        continue;
                    }
                    if (fileName.indexOf(csvFilter) == -1) {
                        continue;
                    }
                    fileList.add(csvFiles[i].getAbsolutePath());
                }
            }
        }
        // Fails with its own code before any zip is built when nothing matched.
        if (fileList.size() == 0) {
            logger.error("No easy tier CSV file exists.");
            NIExportFileResultImpl tempResult2 = new NIExportFileResultImpl(false, -1099632560);
            tempResults = new NIExportFileResult[] {tempResult2};
            return tempResults;
        }
        
        // Add the Easy Tier Excel to the zip file
        if (csvFilter.equals("all")){
            // The charting tool is bundled only with the complete export.
            fileList.add(EASY_TIER_EXCEL_TOOL);
        }

        // Generate the file name
        Date dt = new Date();
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        // Produces "et_data_<yyyyMMddHHmmss>.zip". The key below embeds this name, and importFile
        // rebuilds the same key on the peer.
        String zipFileName = EASY_TIER_DATA_PREFIX + "_" + formatter.format(dt) + ".zip";

        String result[] = new String[fileList.size()];
        boolean returnValue = generateZipFile(EASY_TIER_DATA_ON_HMC, zipFileName, (String[]) fileList.toArray(result));
        if (returnValue) {
            // add a key to the file server so that the client can download this file from HMC
            int port = addKeyToFileServer("Easy_Tier_Data_Export_HMC_To_Client@thisisetfilekey@" + zipFileName, Boolean.TRUE);
            tempResult = new NIExportFileResultImpl(true, 0, "Easy_Tier_Data_Export_HMC_To_Client@thisisetfilekey@" + zipFileName, zipFileName, getHMC(), port, getHMC() == 0 ? "HMC1" : "HMC2", downloadDir);

        } else {
            tempResult = new NIExportFileResultImpl(false, 2);
            tempResults = new NIExportFileResult[] {tempResult};
            return tempResults;
        }

        // Same return-address rule as offloadPerformanceData decides whether the peer gets a copy.
        String localHMC = ((NICommandProcessor) Thread.currentThread()).getCommand().getAddress().getReturnAddress().getEssServerName();

        // For duallHMC config, this logic will make UI get the files on peer HMC.
        NIExportFileResult tempResult2 = tempResult;
        if (localHMC.equals("HMC2")) {
            // Delivery is done by the domain agent using the Easy Tier peer import descriptor.
            // Failure replaces the result with code 2.
            NIImportFileResult exportToPeerHMCResult = NIDomainServiceAgent.getInstance().deliveryFileToPeerHMC(essId, "Easy_Tier_Data_Import_To_Peer_HMC");
            if (!exportToPeerHMCResult.isSuccessful()) {
                logger.error("Failed to send easy tier tar file to peer HMC with error: " + Integer.toHexString(exportToPeerHMCResult.getCode()));
                tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, 2)};
                return tempResults;
            }

            // Once send to peer HMC, we can remove the original file
            new File(EASY_TIER_DATA_ON_HMC + tempResult.getRelativeFileName()).delete();

            // Inside this branch localHMC is always "HMC2", so these evaluate to 1 and "HMC2".
            int hmc = ("HMC2".equals(localHMC)) ? 1 : 0;
            String server = ("HMC2".equals(localHMC)) ? "HMC2" : "HMC1";
            NIExportFileResultImpl tempResult3 = new NIExportFileResultImpl(tempResult.isSuccessful(), tempResult.getCode(), tempResult.getUniqueFileName(), tempResult.getRelativeFileName(), hmc, tempResult.getPort(), server, downloadDir);

            tempResults = new NIExportFileResult[] {tempResult3};
            return tempResults;
        }

        tempResults = new NIExportFileResult[] {tempResult2};

        return tempResults;
    }

    /**
     * Reads credentials from a local file, asks the system summary generator for a CSV through
     * ServiceManager, and returns a download key for the file it reports. The caller's locale and
     * raw time zone offset are passed so the summary uses the client's settings. Shares the
     * instance lock with the other synchronized exports.
     */
    private synchronized NIExportFileResult[] offloadSystemSummaryData(NIESSID essId, String fileSet, File downloadDir, String servletUrl, Object[] extraInfo) {
    	File userInfo = new File("/opt/essni/etc/cimAgentUser");
        BufferedReader br = null;
    	String user = "";
    	String password = "";
    	try{
    		br = new BufferedReader(new FileReader(userInfo));
    		String line = null;
    		int count = 0;
    		while((line = br.readLine()) != null){
    			if(count == 0) user = line;
    			else if(count == 1) password = line;
    			count++;
    		}
    	}catch (Exception e) {
    		logger.error("Failed to get the cim username and  password.");
            logger.throwable(e);
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, 2)};
        }finally{
    		if(br != null){
    			try{
    				br.close();
    			}catch (IOException e) {
    				logger.error("Failed to close reader.");
    	            logger.throwable(e);
    	            br = null;
    	        }
    		}
    	}
    	
    	String cli_locale = "";
    	int cli_rawOffset = 0;
    	// extraInfo must be exactly {String locale, Integer rawOffset}. Anything else falls back
    	// to this JVM's default locale and time zone offset.
    	if (extraInfo != null && extraInfo.length == 2 && extraInfo[0] instanceof String && extraInfo[1] instanceof Integer){
    		cli_locale = (String) extraInfo[0];
    		cli_rawOffset = (Integer)extraInfo[1];
    	}else{
    		logger.warning("Parameter additionalInfo is not right, use the default value of HMC.");
    		cli_locale = Locale.getDefault().toString();
    		cli_rawOffset = TimeZone.getDefault().getRawOffset();
    	}
    	
    	// The query string carries the values read above under the names username, password,
    	// cli_locale and cli_rawoffset.
    	String requestUrl = servletUrl + "?" + "username" + "=" + user + "&" + "password" + "=" + password + "&" + "cli_locale" + "=" + cli_locale + 
    			"&" + "cli_rawoffset" + "=" + cli_rawOffset;
    	
        Long errorCode = 0L;
        int exportErrorCode = 0;
    	// A null reply gives code 2.
    	JSONObject sysSummaryJson = ServiceManager.getStgSysSummaryForCLI(requestUrl);
    	logger.debug_general("SysSummaryJson = " + sysSummaryJson);
    	
    	if (sysSummaryJson == null){
    		exportErrorCode = 2;
    	    return new NIExportFileResult[] {new NIExportFileResultImpl(false, exportErrorCode)};
    	}
    	
    	// Only HTTP status 200 is accepted. The generator's own ErrorCode is then checked
    	// separately below.
    	Integer httpCode = (Integer) sysSummaryJson.get("HttpCode");
    	if (httpCode == 200)
    	    errorCode = (Long)sysSummaryJson.get("ErrorCode");
    	else {
    	    exportErrorCode = 2;
    	    return new NIExportFileResult[] {new NIExportFileResultImpl(false, exportErrorCode)};
    	}
    	
    	/* Return the error code obtained from the system summary generator program. */
    	if (errorCode.intValue() != 0)
    	{
    	      exportErrorCode = errorCode.intValue();
    	      return new NIExportFileResult[] {new NIExportFileResultImpl(false, exportErrorCode)};
    	}
    	
    	// The generator's file name becomes the key after the system summary marker prefix. The
    	// relative name shown to the client is built independently as
    	// "<essId>_StgSysSummary_<yyyyMMddHHmmss>.csv".
    	String fileName = (String)sysSummaryJson.get("FileName");
    	fileName = "SYSTEM_SUMMARY_Data_Export_HMC_To_Client@thisisystemsummaryfilekey@" + fileName;
    	Date dt = new Date();
        SimpleDateFormat sdf =  new SimpleDateFormat("yyyyMMddHHmmss");
        String timeStamp = sdf.format(dt);
        String relativeFileName;
        relativeFileName = essId + "_" + SYSTEM_SUMMARY_FILE_PREFIX + "_" + timeStamp + ".csv";
        
    	int port = addKeyToFileServer(fileName, Boolean.TRUE);
        NIExportFileResultImpl tempResult = new NIExportFileResultImpl(true, 0, fileName, relativeFileName,
                 getHMC(), port, getHMC() == 0 ? "HMC1" : "HMC2", downloadDir);
        NIExportFileResult[] tempResults = new NIExportFileResult[] {tempResult};
        return tempResults;
    }
    
    /**
     * Offload PST apply result for download
     */
    private NIExportFileResult[] offloadPSTApplyResult(File downloadDir) throws NIServerException {
        // Exports every result file in the calling client's PST offload directory, with removal,
        // so each file is offered once. A missing directory gives an empty array instead of a
        // failure.
        File dir = new File(FILE_OFFLOAD_DIR + PST_DIR_NAME + fileSeparator + getClientToken());
        // Listing the result files with specific name
        File[] listResultFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.isFile() && pathname.getName().indexOf(NIFileManagementServiceAgent.PST_TARGET_APPLY_DATA_RESULT_FILE_NAME) != -1);
            }
        });

        if (listResultFiles == null) {
            listResultFiles = new File[0];
        }
        NIExportFileResult[] tempResults = new NIExportFileResult[listResultFiles.length];
        try {
            for (int i = 0; i < listResultFiles.length; i++) {
                // One offloadHMCFile call per file, keeping its single result.
                tempResults[i] = offloadHMCFile(new String[] {listResultFiles[i].getAbsolutePath()}, downloadDir, "PST_Apply_Result_Export_HMC_To_Client", true)[0];
            }
            return tempResults;
        } catch (NIServerException e) {
            logger.error("the zip file process failed");
            // A zip failure is logged and rethrown, dropping any results already built.
            throw e;
        }
    }
    
    /**
     * Offload PST resource archives of the current client.
     */
    private NIExportFileResult[] offloadPSTSourceTar(File downloadDir) throws NIServerException {
        // Same flow as offloadPSTApplyResult but selects "pst_*.jar" files.
        File dir = new File(FILE_OFFLOAD_DIR + PST_DIR_NAME + fileSeparator + getClientToken());
        // Listing the result files with specific name
        File[] listTarFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return (pathname.isFile() && pathname.getName().startsWith(NIFileManagementServiceAgent.PST_SRC_TAR_PREFIX) 
                        && pathname.getName().endsWith(NIFileManagementServiceAgent.PST_SRC_TAR_SUFFIX));
            }
        });

        if (listTarFiles == null) {
            listTarFiles = new File[0];
        }
        NIExportFileResult[] tempResults = new NIExportFileResult[listTarFiles.length];
        try {
            for (int i = 0; i < listTarFiles.length; i++) {
                tempResults[i] = offloadHMCFile(new String[] {listTarFiles[i].getAbsolutePath()}, downloadDir, "PST_Source_Tar_Export_HMC_To_Client", true)[0];
            }
            return tempResults;
        } catch (NIServerException e) {
            logger.error("the zip file process failed");
            throw e;
        }
    }

    /**
     * Get the identify of current client
     */
    private String getClientToken() {
        // The connection token names the per-client PST and IPSec directories. Like the other
        // casts, it requires a NICommandProcessor thread.
        return ((NICommandProcessor) Thread.currentThread()).getClientConnectionToken();
    }

    /**
     * The second API for file management, addressed to a specific HMC
     * 
     */
    @Override
    public NIExportFileResult[] exportFile(NIESSID essId, String descriptor, File downloadDir, boolean compress, int hmcNum, Object[] extraInformation)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

        // One-based numbering: 1 for a server named "HMC1", 2 for anything else. hmcNum 0 accepts
        // either console.
        int currentHmc = 0;
        if (NIMessageRouterMetaData.getEssServerName().equals("HMC1")) {
            currentHmc = 1;
        } else {
            currentHmc = 2;
        }
        // A request for the other console fails with a code when two consoles are configured. With
        // a single console it returns an empty array.
        if (hmcNum != 0 && hmcNum != currentHmc) {
            if (NISecurityUtil.dualHMCsConfigured()) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688680)};
            } else {
                return new NIExportFileResult[0];
            }
        }

        // A null descriptor is not in AUTHORIZE_MAP, so it passes this check and is rejected just
        // below with the not-supported code.
        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot export file set " + descriptor + " due to authorization failure.");
        }

        if (descriptor == null) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        } else if (descriptor.equals("auditLogs")) {
            return offloadAuditLog(downloadDir, false);
        } else if (descriptor.equals("IPSec_Connection_File_Export") || descriptor.equals("IPSec_Connection_File_Export_All")) {
            return offloadIpsecConnFiles(downloadDir, descriptor, extraInformation, false);
        } else if (descriptor.equals("IPSec_Connection_File_Export_Stat")) {
            return offloadIpsecStatusAll(downloadDir, descriptor, false);
        } else if (descriptor.equals("IPSec_Connection_File_Export_Raw")) {
            return offloadIpsecResultRaw(downloadDir, descriptor, false);
        } else if (descriptor.equals("SYSTEM_SUMMARY_Data_Export_HMC_To_Client")){
    		// The summary generator is reached over HTTPS on this console itself.
    		String servletUrl = "https://localhost:8452/DS8000/StgSysSummaryGeneratorForCLI";
    		return offloadSystemSummaryData(essId, descriptor, downloadDir, servletUrl, extraInformation);
    	}
        return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
    }

    /*
     * This method implements 'mkdir -p'
     */
    private static void mkdir(String dirName) throws Exception {
        // Also creates missing parents. The mkdirs result is not checked, so a failure only shows
        // up when the directory is used.
        File dir = new File(dirName);

        if (!dir.exists()) {
            // An existing non-directory with this name is left as it is.
            dir.mkdirs();
        }
    }

    /**
     * Prepare the upload of a file from the client to the HMC.
     * 
     * @throws NIServerException
     */
    @Override
    public NIImportFileResult importFile(NIESSID essId, String descriptor, File f, boolean overwrite) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
        // Each descriptor chooses a target directory and a key format, creates the directory if
        // needed and registers an upload key. The request is refused with the "already exists"
        // code when the target exists and overwrite is false. f.getName() keeps only the base name
        // of the client's file. Unknown descriptors get the not-supported code.
        if ("PST_Data_Import_Client_To_HMC".equals(descriptor)) {
            String token = getClientToken();
            // For token "t", uploads go to FILE_IMPORT_DIR + "pst/t", and the key is
            // "pst/t/<name>", relative to FILE_IMPORT_DIR.
            File uploadDir = new File(FILE_IMPORT_DIR + PST_DIR_NAME, token);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            String filename = PST_DIR_NAME + fileSeparator + token + fileSeparator + f.getName();
            File file = new File(FILE_IMPORT_DIR, filename);
            if (!file.exists() || overwrite) {
                int port = addKeyToFileServer(filename, Boolean.FALSE);
                return new NIImportFileResultImpl(true, 0, filename, port, getHMC());
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }
        } else if ("Client_Log_Import".equals(descriptor)) {
            // Client logs are grouped by the client's IP address, or under "Unknown" when it
            // cannot be found.
            String token = getClientAddress();
            File uploadDir = new File(FILE_IMPORT_DIR, token);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            String filename = token + fileSeparator + f.getName();
            File file = new File(FILE_IMPORT_DIR, filename);
            if (!file.exists() || overwrite) {
                int port = addKeyToFileServer(filename, Boolean.FALSE);
                return new NIImportFileResultImpl(true, 0, filename, port, getHMC());
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }
        } else if ("Software_PID_Data_Import_Client_To_HMC".equals(descriptor)) {
            // Creates the SWPID directory under /extra
            File uploadDir = new File(SWPID_FILE_IMPORT_DIR);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            // SWPID file name string processing before it goes to the export
            String filename = f.getName();
            // Keys for this upload have the form "<descriptor>:<name>" rather than a relative
            // path.
            String filepathname = "Software_PID_Data_Import_Client_To_HMC" + ":" + filename;
            File file = new File(SWPID_FILE_IMPORT_DIR, filename);
            if (!file.exists() || overwrite) {
                int port = addKeyToFileServer(filepathname, Boolean.FALSE);
                return new NIImportFileResultImpl(true, 0, filepathname, port, getHMC());
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }

        } else if ("Software_APP_Data_Import_Client_To_HMC".equals(descriptor)) {
            // Creates the Swapp directory under /tmp
            File uploadDir = new File(SWAPP_FILE_IMPORT_DIR);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            // Swapp file name string processing before it goes to the export
            String filename = f.getName();
            String filepathname = "Software_APP_Data_Import_Client_To_HMC" + ":" + filename;
            File file = new File(SWAPP_FILE_IMPORT_DIR, filename);
            if (!file.exists() || overwrite) {
                int port = addKeyToFileServer(filepathname, Boolean.FALSE);
                // This result form also carries the target file.
                return new NIImportFileResultImpl(true, 0, filepathname, port, getHMC(), file);
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }

        } else if ("Performance_Data_Import_To_Peer_HMC".equals(descriptor)) {
            // Creating the directory on the new HMC
            File uploadDir = new File(FILE_OFFLOAD_DIR);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            // Performance csv name
            String filename = f.getName();

            // The upload key uses the descriptor prefix. The file lands in the offload directory,
            // where later downloads find it.
            String filepathname = "Performance_Data_Import_To_Peer_HMC" + ":" + filename;
            File file = new File(FILE_OFFLOAD_DIR, filename);

            if (!file.exists() || overwrite) {
                // The bare name is registered as a delete-after-send download key, so a client can
                // fetch the delivered file from this console. The returned port is not used.
                int dummyport = addKeyToFileServer(filename, Boolean.TRUE);
                int port = addKeyToFileServer(filepathname, Boolean.FALSE);
                return new NIImportFileResultImpl(true, 0, filepathname, port, getHMC(), file);
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }

        } else if ("Easy_Tier_Data_Import_To_Peer_HMC".equals(descriptor)) {
            // Creating the directory on the new HMC
            File uploadDir = new File(EASY_TIER_DATA_ON_HMC);
            if (!uploadDir.exists()) {
                uploadDir.mkdirs();
            }
            String filename = f.getName();

            String filepathname = "Easy_Tier_Data_Import_To_Peer_HMC" + ":" + filename;
            File file = new File(EASY_TIER_DATA_ON_HMC, filename);

            // overwrite means user does not object overwriting, it has nothing to do with duplcated files in TCT.
            // Because every time when user exports easy tier file, there is always a new file name, so setting
            // the key here will not cause issue

            // Setting the key on this HMC for the easy tier export
            String tarname = "Easy_Tier_Data_Export_HMC_To_Client@thisisetfilekey@" + filename;
            // The download key is registered before the existence check, so it is set even when
            // the upload itself is refused.
            int dummyport = addKeyToFileServer(tarname, Boolean.TRUE);
            if (!file.exists() || overwrite) {
                int port = addKeyToFileServer(filepathname, Boolean.FALSE);
                return new NIImportFileResultImpl(true, 0, filepathname, port, getHMC(), file);
            } else {
                return new NIImportFileResultImpl(false, -1099688441L);
            }

        } else {
            // Unknown descriptor.
            return new NIImportFileResultImpl(false, -1099688444L);
        }
    }

    /**
     * Prepare the upload of IPSec files from the client to the HMC.
     * 
     * @throws NIServerException
     */
    @Override
    public NIImportFileResult[] importFile(NIESSID essId, String descriptor, File[] file, boolean overwrite, int hmcNum) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {

        // Same console selection as the second exportFile form. Only the two IPSec import
        // descriptors are accepted, and each file gets its own key under the client's token
        // directory.
        int currentHmc = 0;
        if (NIMessageRouterMetaData.getEssServerName().equals("HMC1")) {
            currentHmc = 1;
        } else {
            currentHmc = 2;
        }
        if (hmcNum != 0 && hmcNum != currentHmc) {
            if (NISecurityUtil.dualHMCsConfigured()) {
                return new NIImportFileResult[] {new NIImportFileResultImpl(false, -1099688680L)};
            } else {
                return new NIImportFileResult[0];
            }
        }

        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot import file set " + descriptor + " due to authorization failure.");
        }

        // The role check above lets a null descriptor through, and this check then rejects it.
        if (descriptor == null || (!descriptor.equals("IPSec_Connection_File_Import") && !descriptor.equals("IPSec_Certificate_File_Import"))) {
            return new NIImportFileResult[] {new NIImportFileResultImpl(false, -1099688444L)};
        }
        String tokenDir = ((NICommandProcessor) Thread.currentThread()).getClientConnectionToken();
        File dir = new File(FILE_IMPORT_DIR, tokenDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        NIImportFileResult[] importFileResult = new NIImportFileResult[file.length];
        for (int i = 0; i < file.length; ++i) {
            // Key for file "a.crt" and token "t" is "t/a.crt", relative to FILE_IMPORT_DIR.
            String filename = tokenDir + fileSeparator + file[i].getName();
            File f = new File(FILE_IMPORT_DIR, filename);
            // Refusal happens per file, so one existing file does not stop the others.
            if (!f.exists() || overwrite) {
                int port = addKeyToFileServer(filename, Boolean.FALSE);
                importFileResult[i] = new NIImportFileResultImpl(true, 0, filename, port, getHMC(), file[i]);
            } else {
                importFileResult[i] = new NIImportFileResultImpl(false, -1099688441L);
            }
        }

        return importFileResult;
    }

    /**
     * Get client callback address
     */
    private String getClientAddress() {
        // Looks up the calling client's descriptor by connection token and returns its host
        // address. Returns "Unknown" if the descriptor is missing or the communication server
        // cannot be obtained.
        String clientAddress = "Unknown";
        try {
            NICommunicationServer cs = NICommunicationServer.getInstanceOf();

            String clientToken = ((NICommandProcessor) Thread.currentThread()).getClientConnectionToken();
            NIClientDescriptor cd = cs.getClientDescriptor(clientToken);
            if (cd != null) {
                clientAddress = cd.getAddress().getHostAddress();
            }
        } catch (IOException e) {
            logger.debug_general("Unable to get NICommunicationServer");
        }
        return clientAddress;
    }

    /**
     * Find the latest file with the specified prefix in the given dir. The date should be appended as the suffix of the file name.
     * 
     * @param dir
     *            Directory used to find the file
     * @param prefix
     *            The prefix of the target file
     * @return Target file if found, otherwise null.
     */
    private File findLatest(String dir, final String prefix) {
        // Starts from a File with an empty name, so any matching name compares greater. Picks the
        // lexically greatest name with the prefix, e.g. "p_b" over "p_a". Returns null when
        // nothing matched or the directory could not be listed.
        File latest = new File("");
        File[] certFiles = (new File(dir)).listFiles();

        if (certFiles != null) {
            for (int i = 0; i < certFiles.length; ++i) {
                File file = certFiles[i];
                if (file.isFile() && file.getName().startsWith(prefix) && file.getName().compareTo(latest.getName()) > 0) {
                    latest = file;
                }
            }
        }
        return (latest.getName().equals("") ? null : latest);
    }

    /**
     * Copies until end of stream in 1 KB chunks. Neither stream is closed here, so the caller owns
     * both.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        final int BUF_SIZE = 1024;
        byte data[] = new byte[BUF_SIZE];
        int count = 0;
        while ((count = in.read(data)) > 0) {
            out.write(data, 0, count);
        }
    }

    /**
     * executeOffloadScript returns only this value or SCRIPT_SUCCESS.
     */
    private static int SCRIPT_FAILED = -1;

    /**
     * Returns only the names an export would produce, without keys, ports or lasting files. A null
     * descriptor is rejected before the role check. Heat-data names come from both partitions,
     * partition 0 first.
     */
    @Override
    public NIExportFileResult[] queryExportFileNames(NIESSID essId, String descriptor) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        NIExportFileResult[] tempResults;
        boolean listOnly = true;
        if (descriptor == null) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        }

        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot export file set " + descriptor + " due to authorization failure.");
        }

        if (descriptor.equals("HotSpot_Summary_Report")) {
            // List mode still fetches and unpacks each partition's archive to read the file time,
            // then deletes the extracted file.
            NIExportFileResult[] lparFileResults = offloadHeatData(essId, 0, null, true);
            NIExportFileResult[] lparFileResults2 = offloadHeatData(essId, 1, null, true);

            List returnList = new ArrayList();
            if (lparFileResults != null) {
                for (int i = 0; i < lparFileResults.length; i++) {
                    if (lparFileResults[i] == null)
                        break;
                    returnList.add(lparFileResults[i]);
                }
            }
            if (lparFileResults2 != null) {
                for (int i = 0; i < lparFileResults2.length; i++) {
                    if (lparFileResults2[i] == null)
                        break;
                    returnList.add(lparFileResults2[i]);
                }
            }
            return (NIExportFileResult[]) returnList.toArray(new NIExportFileResult[0]);

        } else if (descriptor.equals("SDO_Certificate")) {
            tempResults = offloadSDOCertificate(null, listOnly);
        } else {
            tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        }
        return tempResults;
    }

    /**
     * List-only version of the second exportFile form, with the same console selection. It covers
     * the audit log and the three IPSec exports, but not the system summary.
     */
    @Override
    public NIExportFileResult[] queryExportFileNames(NIESSID essId, String descriptor, int hmcNum, Object[] extraInformation) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        int currentHmc = 0;
        if (NIMessageRouterMetaData.getEssServerName().equals("HMC1")) {
            currentHmc = 1;
        } else {
            currentHmc = 2;
        }
        if (hmcNum != 0 && hmcNum != currentHmc) {
            if (NISecurityUtil.dualHMCsConfigured()) {
                return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688680)};
            } else {
                return new NIExportFileResult[0];
            }
        }

        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot export file set " + descriptor + " due to authorization failure.");
        }

        NIExportFileResult[] tempResults;
        boolean listOnly = true;
        if (descriptor == null) {
            tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        } else if (descriptor.equals("auditLogs")) {
            tempResults = offloadAuditLog(null, listOnly);
        } else if (descriptor.equals("IPSec_Connection_File_Export") || descriptor.equals("IPSec_Connection_File_Export_All")) {
            tempResults = offloadIpsecConnFiles(null, descriptor, extraInformation, listOnly);
        } else if (descriptor.equals("IPSec_Connection_File_Export_Stat")) {
            tempResults = offloadIpsecStatusAll(null, descriptor, listOnly);
        } else if (descriptor.equals("IPSec_Connection_File_Export_Raw")) {
            tempResults = offloadIpsecResultRaw(null, descriptor, listOnly);
        } else {
            tempResults = new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        }
        return tempResults;
    }

    /**
     * Passes when the caller holds any listed role. Also passes when the thread carries no
     * authorization info, or when the descriptor, including null, has no entry. For example, an
     * Auditor passes "auditLogs", and "Performance_Data_Export_HMC_To_Client" always passes
     * because it is not in the map.
     */
    private boolean authorizeByDescriptor(String descriptor) {
        NIAuthorizationInfo authInfo = ((NICommandProcessor) Thread.currentThread()).getAuthorizationInfo();
        String[] authorizedList = (String[]) AUTHORIZE_MAP.get(descriptor);
        if (authInfo != null && authorizedList != null) {
            boolean authorized = false;
            for (int i = 0; i < authorizedList.length; i++) {
                if (authInfo.authorizedAs(authorizedList[i])) {
                    authorized = true;
                    break;
                }
            }
            return authorized;
        }
        // No authorization info or no role restriction for this descriptor: allow.
        return true;
    }

    @Override
    public NIExportFileResult[] generatePSTData(NIESSID essId, int mode, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // Generating PST data is not done on this console and always throws.
        throw new NIUnsupportedException("Unsupported for running on HMC.");
    }

    @Override
    public NIImportFileResult[] applyPSTData(NIESSID essId, int mode, boolean overwrite) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        throw new NIUnsupportedException("Unsupported for running on HMC.");
    }

    /**
     * Indexed by areaType. Index 0 is the general package: its null entry means the scripts get no
     * area argument. AREA_TYPE_DESCRIPTION is parallel, and its entry is the single name in
     * offload results.
     */
    public static final String[] AREA_TYPES = new String[] {null, "essni", "easyTierTraces", "easyTierLogs", "panics", "longIO"};
    public static final String[] AREA_TYPE_DESCRIPTION = new String[] { "General PE Package",
                                                                        "PE Package By Area - ESSNI/DSGUI/CIM/API",
                                                                        "PE Package By Area - Easy Tier Debug Traces",
                                                                        "PE Package By Area - Easy Tier Automode Performance Log",  
                                                                        "PE Package By Area - Panics", 
                                                                        "PE Package By Area - Long I/O Traces"};
                                                                        
    /**
     * Set once by the constructor. If the constructor failed earlier, it remains null.
     */
    private NIDomainServiceAgent dsAgent;

    /**
     * Valid query-script statuses lie from STATUS_CODE_MIN_* up to this value. 999 means nothing
     * readable was returned.
     */
    private static final int STATUS_CODE_MAX = 0;
    /**
     * PE package status may go down to -3.
     */
    private static final int STATUS_CODE_MIN_PE = -3;
    /**
     * Statesave and ODD status may go down to -2.
     */
    private static final int STATUS_CODE_MIN_SS = -2;

    /**
     * The PE package scripts take the facility image MTMS and, for areas other than 0, the area
     * name.
     */
    private static String OFFLOAD_PEPKG_SCRIPT = "/opt/esshmc/bin/GenOffloadPEPackage.sh";
    private static String QUERY_PEPKG_SCRIPT = "/opt/esshmc/bin/QueryPEPackage.sh";
    private static String LIST_DUMP_SCRIPT = "/opt/esshmc/bin/ListStatesaveOdd.sh";
    private static String OFFLOAD_DUMP_SCRIPT = "/opt/esshmc/bin/OffloadStatesaveOdd.sh";
    private static String QUERY_DUMP_SCRIPT = "/opt/esshmc/bin/QueryStatesaveOdd.sh";

    private static String PARAM_SFIMTMS = "-s";
    private static String PARAM_DUMP_FILE = "-f";

    /**
     * Passed to QUERY_DUMP_SCRIPT to choose which dump kind to report on.
     */
    private static String[] PARAM_DUMP_FILE_STATESAVE = {"cpss"};
    private static String[] PARAM_DUMP_FILE_ODD = {"odd"};
    private static int SCRIPT_SUCCESS = 0;

    private static String PE_PACKAGE_FILE_NAME = "PE Package";

    private static String PE_PACKAGE_BY_AREA_FILE_NAME = "PE Package By Area";

    /**
     * Dump names containing this substring count as ODD dumps, and all others count as statesaves.
     */
    private static String KEYWORD_ODD = "ODDdump";
    private static final Logger logger = NILoggerFactory.getLogger(NIFileManagementServiceAgent.class);

    /**
     * Only getInstance sets this.
     */
    private static NIFileManagementServiceAgent fServiceAgent;
    /**
     * Filled once by the constructor and read by exportFile and exportEasyTierCSVFile.
     */
    private static Map OFFLOAD_ENTRY_MAP = new HashMap();
    private static Map AUTHORIZE_MAP = new HashMap();

    /**
     * Shared between exportConfigurationData, which creates it, and the static processCommand,
     * which feeds responses into it. A second collection replaces the collector of the previous
     * one.
     */
    static NIGroupCTB groupCTB;
    /**
     * Maps each command ID sent by getCommands to its slot, 0 or 1, in groupCTB. processCommand
     * uses it to place replies, and unknown IDs are dropped.
     */
    static Map commandIndexMap = new HashMap();
    
    /**
     * Target for generated Easy Tier zips and for copies delivered from the peer console.
     */
    public static final String EASY_TIER_DATA_ON_HMC = "/extra/var/essni/easyTier/";
    private static final String CSV_DIRECTORY = "/extra/var/essni/easyTier/CSV/";
    private static final String EASY_TIER_EXCEL_TOOL = "/opt/IBM/easytier/STAT_Charting_Utility.xlsb";
    
    public static final String EASY_TIER_DATA_PREFIX = "et_data";
    public static final String SYSTEM_SUMMARY_FILE_PREFIX = "StgSysSummary";

    /**
     * Per-instance lock around SDO marker replacement.
     */
    private Object sdoOffloadLock = new Object();

    /**
     * Unlike exports, hmcNum must name this console exactly: 0 is refused with its own code rather
     * than meaning any console.
     */
    @Override
    public NIOffloadFileResult offloadPEPackage(NIESSID essId, int areaType, int hmcNum) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        int hmcCheck = checkHMC(hmcNum);
        if (hmcCheck != 0) {
            return new NIOffloadFileResultImpl(false, hmcCheck, new ArrayList());
        }
        return offloadPEPackageImpl(essId, areaType);
    }

    /**
     * Checks areaType against AREA_TYPES, checks the package status, and starts the offload
     * script. Success means only that the script process started, because executeOffloadScript
     * does not wait for it. Out-of-range areas and a null essId share one failure code, and the
     * result always names the area description.
     */
    private NIOffloadFileResult offloadPEPackageImpl(NIESSID essId, int areaType) throws NIUnavailableServerException,
            NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        List fileNames = new ArrayList();
        if (areaType >= 0 && areaType <= AREA_TYPES.length - 1) {
            fileNames.add(AREA_TYPE_DESCRIPTION[areaType]);
            if (essId == null) {
                return new NIOffloadFileResultImpl(false, -1099694077L, fileNames);
            }
            // The status query runs before the script, so a failed query stops the offload.
            NIOffloadFileStatusResult statusResult = queryPEPackageStatusImpl(areaType);
            if (!statusResult.isSuccessful()) {
                return new NIOffloadFileResultImpl(false, statusResult.getCode(), fileNames);
            }
            // A status of -1 rejects the request with its own code.
            if (statusResult.getStatus() == -1) {
                return new NIOffloadFileResultImpl(false, -1099687680L, fileNames);
            }
            String sfiMtms = getStorageFacilityImageMTMS(essId);
            int rc = SCRIPT_FAILED;
            // For area 0 the script gets only the MTMS. For area 3 it gets the MTMS and
            // "easyTierLogs".
            if (areaType == 0) {
                rc = executeOffloadScript(OFFLOAD_PEPKG_SCRIPT, new String[] {sfiMtms});
            } else {
                rc = executeOffloadScript(OFFLOAD_PEPKG_SCRIPT, new String[] {sfiMtms, AREA_TYPES[areaType]});
            }
            if (rc == SCRIPT_FAILED) {
                return new NIOffloadFileResultImpl(false, -1099687678L, fileNames);
            }
            return new NIOffloadFileResultImpl(true, 0L, fileNames);
        }
        return new NIOffloadFileResultImpl(false, -1099694077L, fileNames);
    }

    /**
     * Same strict console check as offloadPEPackage. A rejected call reports status 999.
     */
    @Override
    public NIOffloadFileStatusResult queryPEPackageStatus(NIESSID essId, int areaType, int hmcNum)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        int hmcCheck = checkHMC(hmcNum);
        if (hmcCheck != 0) {
            return new NIOffloadFileStatusResultImpl(false, hmcCheck, 999);
        }
        return queryPEPackageStatusImpl(areaType);
    }

    private NIOffloadFileStatusResult queryPEPackageStatusImpl(int areaType) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        // Parses the script's first integer line. Anything outside -3..0, including 999, becomes a
        // script failure with status 999.
        if (areaType >= 0 && areaType <= AREA_TYPES.length - 1) {
            NIOffloadFileStatusResult statusResult;
            if (areaType == 0) {
                statusResult = queryOffloadStatus(QUERY_PEPKG_SCRIPT, null);
            } else {
                statusResult = queryOffloadStatus(QUERY_PEPKG_SCRIPT, new String[] {AREA_TYPES[areaType]});
            }
            if (statusResult.getStatus() >= STATUS_CODE_MIN_PE && statusResult.getStatus() <= STATUS_CODE_MAX) {
                return statusResult;
            }
            return new NIOffloadFileStatusResultImpl(false, -1099687678L, 999);
        }
        return new NIOffloadFileStatusResultImpl(false, -1099694077L, 999);
    }

    /**
     * Accepts statuses from -2 to 0. Any other value, including 999 from an unreadable script,
     * becomes a script failure.
     */
    @Override
    public NIOffloadFileStatusResult queryStatesaveStatus(NIESSID essId) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        NIOffloadFileStatusResult statusResult = queryOffloadStatus(QUERY_DUMP_SCRIPT, PARAM_DUMP_FILE_STATESAVE);
        if (statusResult.getStatus() >= STATUS_CODE_MIN_SS && statusResult.getStatus() <= STATUS_CODE_MAX) {
            return statusResult;
        }
        return new NIOffloadFileStatusResultImpl(false, -1099687678L, 999);
    }

    /**
     * Same range rule as queryStatesaveStatus, but asks the script about ODD dumps.
     */
    @Override
    public NIOffloadFileStatusResult queryODDStatus(NIESSID essId) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        NIOffloadFileStatusResult statusResult = queryOffloadStatus(QUERY_DUMP_SCRIPT, PARAM_DUMP_FILE_ODD);
        if (statusResult.getStatus() >= STATUS_CODE_MIN_SS && statusResult.getStatus() <= STATUS_CODE_MAX) {
            return statusResult;
        }
        return new NIOffloadFileStatusResultImpl(false, -1099687678L, 999);
    }

    /**
     * Accepts the request only if every name is in the current dump list and all names are the
     * same kind as the first one. Statesave and ODD dumps cannot be mixed. Missing names are
     * returned as the result's file list. The script gets the MTMS followed by the names, and
     * success means only that it started.
     */
    @Override
    public NIOffloadFileResult offloadDumpFiles(NIESSID essId, List<String> dumpFiles) throws NIUnavailableServerException,
            NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        if (essId != null && dumpFiles != null && dumpFiles.size() != 0) {
            // The full list is fetched again on each request, so names must match the listing
            // exactly.
            NIOffloadFileResult listResult = listDumpFiles(essId);
            if (!listResult.isSuccessful()) {
                return new NIOffloadFileResultImpl(false, listResult.getCode(), dumpFiles);
            }
            List availableFiles = listResult.getFileNames();
            List missingFiles = new ArrayList();
            // All requested dump files must be of the same type
            int dumpType = getDumpType(dumpFiles.get(0));
            for (String dumpFile : dumpFiles) {
                if (getDumpType(dumpFile) != dumpType) {
                    return new NIOffloadFileResultImpl(false, -1099687677L, dumpFiles);
                }
                if (!availableFiles.contains(dumpFile)) {
                    missingFiles.add(dumpFile);
                }
            }
            // Kind mismatches are checked inside the loop first, so a request with both problems
            // reports the mismatch.
            if (missingFiles.size() > 0) {
                return new NIOffloadFileResultImpl(false, -1099687679L, missingFiles);
            }
            String sfiMtms = getStorageFacilityImageMTMS(essId);
            List scriptArgs = new ArrayList();
            scriptArgs.add(sfiMtms);
            scriptArgs.addAll(dumpFiles);
            String[] args = (String[]) scriptArgs.toArray(new String[scriptArgs.size()]);
            if (executeOffloadScript(OFFLOAD_DUMP_SCRIPT, args) == SCRIPT_FAILED) {
                return new NIOffloadFileResultImpl(false, -1099687678L, dumpFiles);
            }
            return new NIOffloadFileResultImpl(true, 0L, dumpFiles);
        }
        return new NIOffloadFileResultImpl(false, -1099694077L, dumpFiles);
    }

    /**
     * @return 2 for ODD dump files, 1 for statesave files
     */
    private int getDumpType(String dumpFile) {
        // "xODDdumpy" gives 2. Any name without "ODDdump" gives 1.
        if (dumpFile.indexOf(KEYWORD_ODD) != -1) {
            return 2;
        }
        return 1;
    }

    /**
     * Filters the full sorted list by kind: 1 keeps statesaves, 2 keeps ODD dumps, and any other
     * value keeps all. maxCount then keeps the first maxCount entries, so with 5 matches and
     * maxCount 3 the first 3 are returned. A negative maxCount means no limit.
     */
    @Override
    public NIOffloadFileResult listDumpFiles(NIESSID essId, int dumpType, int maxCount) throws NIUnavailableServerException,
            NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        NIOffloadFileResult listResult = listDumpFiles(essId);
        if (!listResult.isSuccessful()) {
            return listResult;
        }
        List allFiles = listResult.getFileNames();
        List filteredFiles;
        if (dumpType == 1) {
            filteredFiles = new ArrayList();
            for (String fileName : (List<String>) allFiles) {
                if (fileName.indexOf(KEYWORD_ODD) == -1) {
                    filteredFiles.add(fileName);
                }
            }
        } else if (dumpType == 2) {
            filteredFiles = new ArrayList();
            for (String fileName : (List<String>) allFiles) {
                if (fileName.indexOf(KEYWORD_ODD) != -1) {
                    filteredFiles.add(fileName);
                }
            }
        } else {
            filteredFiles = allFiles;
        }
        if (maxCount < filteredFiles.size() && maxCount >= 0) {
            List limitedFiles = new ArrayList();
            for (int i = 0; i < maxCount; i++) {
                limitedFiles.add(filteredFiles.get(i));
            }
            return new NIOffloadFileResultImpl(true, 0L, limitedFiles);
        }
        return new NIOffloadFileResultImpl(true, 0L, filteredFiles);
    }

    /**
     * Runs the list script for this facility and collects its non-blank output lines until a line
     * containing "END". From the first line containing "Exception" onward, no more names are added
     * and the result fails with that code. Names gathered before that line stay in the list. The
     * list is sorted before returning.
     */
    @Override
    public NIOffloadFileResult listDumpFiles(NIESSID essId) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
        if (essId == null) {
            return new NIOffloadFileResultImpl(false, -1099694077L, null);
        }
        int code = 0;
        String sfiMtms = getStorageFacilityImageMTMS(essId);
        String[] args = {sfiMtms};
        // A null process means the script could not be started.
        Process process = NIProcessUtil.startProcess(LIST_DUMP_SCRIPT, args, null, null);
        if (process == null) {
            return new NIOffloadFileResultImpl(false, -1099687678L, null);
        }
        List fileNames = new ArrayList();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = reader.readLine();
            while (line != null) {
                if (line.trim().length() == 0) {
                    line = reader.readLine();
                    continue;
                }
                // "END" anywhere in a line ends the listing, and that line is not added.
                if (line.indexOf("END") != -1) {
                    break;
                }
                if (line.indexOf("Exception") != -1) {
                    code = -1099687678;
                }
                logger.debug_general("command " + LIST_DUMP_SCRIPT + " writes " + line);
                if (code == 0) {
                    fileNames.add(line.trim());
                }
                line = reader.readLine();
            }
        } catch (IOException e) {
            logger.throwable(e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.throwable(e);
                }
            }
        }
        Collections.sort(fileNames, new DumpfileComparator());
        // Success is derived from code alone, so an empty but clean listing succeeds.
        return new NIOffloadFileResultImpl(0 == code, code, fileNames);
    }

    private NIOffloadFileStatusResult queryOffloadStatus(String script, String[] args) throws NIUnavailableServerException,
            NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // 999 is the sentinel for "nothing parsable was read".
        int status = executeQueryScript(script, args);
        if (status == 999) {
            return new NIOffloadFileStatusResultImpl(false, -1099687678L, 999);
        }
        return new NIOffloadFileStatusResultImpl(true, 0L, status);
    }

    /**
     * Run a query script and parse the first numeric line of its output.
     * 
     * @return the status written by the script, or 999 if none could be read
     */
    private int executeQueryScript(String script, String[] args) {
        // Skips blank lines and non-numeric lines until one parses as an integer. Output
        // "Running", "-2" gives -2. parseInt does not trim, so " -2" counts as non-numeric. With
        // no parsable line, or if the script did not start, the result stays 999.
        int status = 999;
        Process process = NIProcessUtil.startProcess(script, args, null, null);
        if (process != null) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line = reader.readLine();
                while (line != null) {
                    if (line.trim().length() == 0) {
                        line = reader.readLine();
                        continue;
                    }
                    logger.debug_general("command " + script + " writes " + line);
                    try {
                        status = Integer.parseInt(line);
                        break;
                    } catch (NumberFormatException e) {
                        logger.throwable(e);
                        status = 999;
                        line = reader.readLine();
                    }
                }
            } catch (IOException e) {
                logger.throwable(e);
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        logger.throwable(e);
                    }
                }
            }
        } else {
            logger.debug_general("command " + script + " failed to start.");
        }
        return status;
    }

    private int executeOffloadScript(String script, String[] args) {
        // Success means only that the process started. The script's exit status is never read.
        if (NIProcessUtil.startProcess(script, args, null, null) == null) {
            return SCRIPT_FAILED;
        }
        return SCRIPT_SUCCESS;
    }

    public String getStorageFacilityImageMTMS(NIESSID essId) throws NIUnavailableServerException,
            NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Builds "type-model*plantsequence", e.g. type "T", model "M", plant "P" and sequence "S"
        // give "T-M*PS". When essId has no model, it is taken from the facility with a matching
        // ID. If that lookup finds none, "%%%" stands in.
        String model = essId.getModel();
        String type = essId.getType();
        String manufacturePlant = essId.getManufacturePlant();
        String sequence = essId.getSequence();
        if (model == null) {
            // look up the model from the matching storage facility
            NIStorageFacilityID sfId = essId.getStorageFacility();
            NIConfigQueryResult result = getStorageFacilities();
            if (result != null && result.getResourceList() != null) {
                for (Iterator iter = result.getResourceList().iterator(); iter.hasNext();) {
                    NIStorageFacility sf = (NIStorageFacility) iter.next();
                    if (sf.getID().equals(sfId)) {
                        model = sf.getModel();
                        break;
                    }
                }
            }
        }
        return type + "-" + (model != null ? model : "%%%") + "*" + manufacturePlant + sequence;
    }

    private int checkHMC(int hmcNum) {
        // Returns 0 only for an exact match under one-based numbering: 1 for "HMC1", 2 otherwise.
        // hmcNum 0 and a mismatch each get their own code.
        int currentHmc = NIMessageRouterMetaData.getEssServerName().equals("HMC1") ? 1 : 2;
        if (hmcNum == 0) {
            return -1099687676;
        }
        if (hmcNum != currentHmc) {
            return -1099688680;
        }
        return 0;
    }

    /**
     * Reduces both arguments to base names, because getFileFromLPAR works on names in the two LFT
     * directories. Returns false only when the transfer throws.
     */
    private boolean transferFileFromLparToHmc(String targetLparId, String fileNameOnLpar, String filePathOnHmc) {
        logger.debug_general("Transfer file from " + fileNameOnLpar + " to " + filePathOnHmc);
        boolean isOK = true;
        String fileOnLpar = getFileName(fileNameOnLpar);
        String fileOnHmc = getFileName(filePathOnHmc);
        try {
            NIMcApiAdapter.getFileFromLPAR(targetLparId, fileOnLpar, fileOnHmc);
        } catch (Exception e) {
            logger.throwable(e);
            isOK = false;
        }
        return isOK;
    }

    private String convertEpochTimeStampToDate(String epochTime) {
        // Parses the hexadecimal seconds since the epoch, e.g. "3c" is 60 seconds. It is formatted
        // in the MST zone, not the local one.
        long epochNumber = Long.parseLong(epochTime, 16);
        Date date = new Date(epochNumber * 1000);
        SimpleDateFormat headerTimeStampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        headerTimeStampFormat.setTimeZone(TimeZone.getTimeZone("MST"));
        String convertedDate = headerTimeStampFormat.format(date);
        return convertedDate;
    }
    
    /**
     * Uses the JVM's default time zone, unlike convertEpochTimeStampToDate.
     */
    private String getFileLastModifiedTime(File peFile) {
        long lastModified = peFile.lastModified();
        Date date = new Date(lastModified);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String timeStamp = sdf.format(date);

        return timeStamp;
    }

    /**
     * Generate and offload Configuration data for problem determination
     */
    @Override
    public synchronized NIExportFileResult[] exportConfigurationData(NIESSID essId, File downloadDir, boolean compress) throws NIUnavailableServerException, NIServerException,
            NIUnsupportedException, NIUnauthorizedServerException {
        // Sends generateConfigurationData to both partitions, waits for their replies and pulls
        // each generated file to this console. It then registers one shared key for all pulled
        // files and finally runs the ICS report script. Slots 0 and 1 hold the partition results
        // and slot 2 the report. Synchronized on the instance, because the static groupCTB must
        // not be replaced while a collection is in progress.
        NIExportFileResult[] results = null;
        NIGenerateConfigurationDataResultReceiver receiver = null;
        NICommand[] commands;
        NIMessageRouterAddress returnAddress = new NIMessageRouterAddress(26,
                NIMessageRouterMetaData.getEssServerName());
        NIMRCommandCommunicator communicator = new NIMRCommandCommunicator(returnAddress);
        // The array holds three slots. The partition loops below stop at length - 1, leaving the
        // last slot to the ICS step.
        results = new NIExportFileResult[3]; // the last one is for ICS

        try {
            // If the connection fails, the partition slots stay null and only the ICS step fills
            // its slot.
            if (communicator.connect()) {
                receiver = new NIGenerateConfigurationDataResultReceiver(communicator);
                receiver.start();

                //Get the NICommand array
                commands = getCommands(new Object[] {essId});
                // Must be assigned before any command is sent, because processCommand places
                // incoming replies into this collector.
                groupCTB = new NIGroupCTB(commands);
                for (NICommand command : commands) {
                    if (!communicator.send(command)) {
                        // Something has gone wrong !!
                        NICommandID id = command.getID();
                        logger.error("Failed to send command " + command + " to " + command.getAddress() + ", use a null response instead.");
                        // A send failure records a null response in that command's slot, so the
                        // collector does not wait for it.
                        int idx = ((Integer) commandIndexMap.get(id)).intValue();
                        groupCTB.processResponse(null, idx);
                    } else {
                        logger.debug_general("Successfully send command " + command + " to " + command.getAddress());
                    }
                }
                // Returns the collected responses after success or after the five-minute timeout.
                // Missing replies show up as null entries.
                commands = waitForResponse(groupCTB);
                String fileNameOnLpars[] = new String[commands.length];
                String fileNameOnHmc = null;
                for (int i = 0; i < commands.length; i++) {
                    NICommand response = commands[i];
                    if (response == null) {
                        logger.error("The response received was null");
                        continue;
                    }

                    String returnHmcId = response.getAddress().getReturnAddress().getEssServerName();
                    // The partition number is the last character of the responding server name,
                    // e.g. a name ending in "1" gives slot 1.
                    int lparId = Integer.parseInt(returnHmcId.substring(returnHmcId.length() - 1));
                    NIConfigQueryResult result = (NIConfigQueryResultImpl)response.retrieveResponseData();
                    List<String> fileList = result.getResourceList();

                    if (result.isSuccessful() && fileList != null && fileList.size() > 0) {
                        logger.debug_general("Generate configuration data file on Lpar" + lparId + " successfully: " + result);
                        String fileNameOnLpar = fileList.get(0);
                        // The slot index is that partition number, so a reply from partition 1
                        // lands in slot 1 regardless of its position in the response array.
                        fileNameOnLpars[lparId] = getFileName(fileNameOnLpar);
                        fileNameOnHmc = HMC_LFT_DIRECTORY + fileNameOnLpars[lparId];
                        logger.debug_general("The file on Lpar" + lparId + " was " + fileNameOnLpar);
                        // The server list is queried again for each reply.
                        NIConfigQueryResult configResult = getStorageServers();
                        if (!configResult.isSuccessful()) {
                            logger.error("Failed to query servers with errorcode = " + configResult.getCode());
                            results[lparId] = new NIExportFileResultImpl(false, configResult.getCode(), POKABLE_TYPE);
                            continue;
                        }
                        NIStorageServer nis = getServer(configResult.getResourceList(), essId, lparId);
                        if (nis == null) {
                            logger.error("Failed to get server_" + lparId);
                            results[lparId] = new NIExportFileResultImpl(false, -1099694070, POKABLE_TYPE);
                            continue;
                        }

                        String targetLparId = nis.getLocationCode();

                        boolean isOK = transferFileFromLparToHmc(targetLparId, fileNameOnLpar, fileNameOnHmc);

                        if (!isOK) {
                            logger.error("Failed to transfer file " + fileNameOnLpar + " from Lpar" + lparId + " to HMC directory " + HMC_LFT_DIRECTORY);
                            results[lparId] = new NIExportFileResultImpl(false, 2, POKABLE_TYPE);
                        } else {
                            // The file name's second dot-separated part is the hex epoch time,
                            // e.g. "cfg.3c.tar" yields "3c".
                            String hexEpochTime = fileNameOnLpars[lparId].split("\\.")[1];// the second part holds the epoch time in hex
                            String timeStamp = convertEpochTimeStampToDate(hexEpochTime);
                            // Port -1 and no unique name for now. Both are filled in below once
                            // the shared key is known.
                            results[lparId] = new NIExportFileResultImpl(true, 0, null, fileNameOnLpars[lparId], getHMC(), -1, getHMC() == 0 ? "HMC1" : "HMC2", downloadDir,
                                    POKABLE_TYPE, timeStamp);
                        }

                    } else {
                        logger.error("Failed to generate configuration data files");
                        results[lparId] = new NIExportFileResultImpl(false, result.getCode(), POKABLE_TYPE);
                    }
                }

                NIAuditLogExportServer logServer = NIAuditLogExportServer.getInstance();
                int port = logServer.getPort();
                String pokableTokens = "";
                int lastIndex = results.length - 1;
                for (int i = 0; i < lastIndex; i++) {
                    if (results[i] != null && results[i].isSuccessful()) {
                        // Both partitions successful gives
                        // "f0@thisisconfigfilekey@f1@thisisconfigfilekey@". This one string is the
                        // single key for every configuration file.
                        pokableTokens = pokableTokens + fileNameOnLpars[i] + "@thisisconfigfilekey@";
                    }
                }
                if(pokableTokens != null) logServer.addKey(pokableTokens, Boolean.TRUE);
                
                /* Note: There will be only one unique token for all pokable files */
                for (int i = 0; i < lastIndex; i++) {
                	// Partitions that never replied get a failure result here.
                	if (results[i] == null){
                		results[i] = new NIExportFileResultImpl(false, 2, POKABLE_TYPE);
                        continue;
                	}
                	
                	// Every successful slot gets the same port and the same combined key.
                	if(results[i].isSuccessful()){
                		((NIExportFileResultImpl)results[i]).setPort(port);
                		((NIExportFileResultImpl)results[i]).setUniqueFileName(pokableTokens);
                	}else{
                		continue;
                	}
                }              
            }
        } catch (NIMessageRouterException ex) {
            // A router failure fills the empty partition slots with failures. The ICS step below
            // still runs.
            logger.throwable(ex);
            int lastIndex = results.length - 1;
            for (int i = 0; i < lastIndex; i++) {
                if (results[i] == null) {
                    results[i] = new NIExportFileResultImpl(false, 2, POKABLE_TYPE);
                }
            }
        } finally {
            // The receiver stops before the communicator disconnects.
            if (receiver != null)
                receiver.shutdown();

            if (communicator != null)
                communicator.disconnect();
        }

        // Export ICS report
        Process p = null;
        // The report step runs whatever the partition outcome was.
        final String ICS_CMD = "/opt/esshmc/bin/rsGenICSReport.sh";
        try {
            p = Runtime.getRuntime().exec(ICS_CMD);
            // Wait for the report script to finish.
            p.waitFor();
            // The script is waited for first, so the exit value reflects its full run.
            int exitValue = p.exitValue();
            
             if (exitValue == 0) {
                 logger.debug_general("Successfully generate ICS report file.");
                 // Add the token to obtain the file
                 NIAuditLogExportServer logServer = NIAuditLogExportServer.getInstance();
                 int port = logServer.getPort();
                 File canFile = new File(ICS_File_Path);
                 String fileName = canFile.getName();
                 // Fixed key for the report, registered with delete after send.
                 String uniqueFileName = "@thisisicsfilekey@";
                 logServer.addKey(uniqueFileName, Boolean.TRUE);
                 String timeStamp = null;
                 // The time stays null if the report file does not exist even though the script
                 // succeeded.
                 if(canFile.exists()){
                	 timeStamp = getFileLastModifiedTime(canFile);
                 }
                 results[results.length - 1] = new NIExportFileResultImpl(true, 0, uniqueFileName, fileName, getHMC(), port, getHMC() == 0 ? "HMC1" : "HMC2", downloadDir, ICS_TYPE, timeStamp);
             } else if (exitValue == 101) {
                 logger.debug_general("Unable to read the CdaInstall.history");
                 // Exit 101 and 102 each map to their own failure codes. Any other non-zero exit
                 // gives code 2.
                 results[results.length - 1] = new NIExportFileResultImpl(false, -1099632584, ICS_TYPE);
             } else if (exitValue == 102) {
                 logger.debug_general("Unable to write to the ICS report file");
                 results[results.length - 1] = new NIExportFileResultImpl(false, -1099632583, ICS_TYPE);
             } else {
                 logger.debug_general("Failed to generate ICS report file.");
                 results[results.length - 1] = new NIExportFileResultImpl(false, 2, ICS_TYPE);
             }
        } catch (Exception e) {
            logger.error("Failed to run the script to generate ICS report file.");
            logger.throwable(e);
            results[results.length - 1] = new NIExportFileResultImpl(false, 2, ICS_TYPE);
        } finally {
            if (p != null) {
                try {
                    if (p.getInputStream() != null) {
                        p.getInputStream().close();
                    }
                    if (p.getOutputStream() != null) {
                        p.getOutputStream().close();
                    }
                    if (p.getErrorStream() != null) {
                        p.getErrorStream().close();
                    }
                    // The process is destroyed after its streams are closed, whether or not it
                    // succeeded.
                    p.destroy();
                } catch (IOException e) {
                    logger.error("Close Process failed.");
                    logger.throwable(e);
                }
            }
        }

        return results;
    }

    /**
     * Generate and parse the ICS report of this HMC
     */
    @Override
    public NIICSHMCResult ics() throws NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Runs the ICS report script and parses the report only when the script exits 0. Exit 101,
        // 102 and other codes map to the same failure codes as in exportConfigurationData. A
        // missing report file gives the not-found code, and any other read error gives code 2.
        NIICSHMCResultImpl tempResult = null;
        // Export ICS report
        Process p = null;
        final String ICS_CMD = "/opt/esshmc/bin/rsGenICSReport.sh";
        try {
            p = Runtime.getRuntime().exec(ICS_CMD);

            // Wait for the report script to finish.
            p.waitFor();
            int exitValue = p.exitValue();

            if (exitValue == 0) {
                logger.debug_general("Successfully generated ICS report file.");
            } else if (exitValue == 101) {
                logger.debug_general("Unable to read the CdaInstall.history");
                tempResult = new NIICSHMCResultImpl(false, -1099632584L, null);
            } else if (exitValue == 102) {
                logger.debug_general("Unable to write to the ICS report file");
                tempResult = new NIICSHMCResultImpl(false, -1099632583L, null);
            } else {
                logger.debug_general("Failed to generate ICS report file.");
                tempResult = new NIICSHMCResultImpl(false, 2L, null);
            }
        } catch (Exception e) {
            logger.error("Failed to run the script to generate ICS report file.");
            logger.throwable(e);
            tempResult = new NIICSHMCResultImpl(false, 2L, null);
        } finally {
            if (p != null) {
                try {
                    if (p.getInputStream() != null) {
                        p.getInputStream().close();
                    }
                    if (p.getOutputStream() != null) {
                        p.getOutputStream().close();
                    }
                    if (p.getErrorStream() != null) {
                        p.getErrorStream().close();
                    }
                    p.destroy();
                } catch (IOException e) {
                    logger.error("Close Process failed.");
                    logger.throwable(e);
                }
            }
        }

        // tempResult is still null only after a clean exit 0.
        if (tempResult != null) {
            return tempResult;
        } else {
            NIICS[] icsArr;
            try {
                logger.debug_general("Parsing ICS file: " + ICS_File_Path);
                icsArr = parseICSFile();
                logger.debug_general("Parsing ICS file done.");
                tempResult = new NIICSHMCResultImpl(true, 0L, icsArr);
            } catch (FileNotFoundException e) {
                tempResult = new NIICSHMCResultImpl(false, -1099688445L, null);
            } catch (IOException e) {
                tempResult = new NIICSHMCResultImpl(false, 2L, null);
            }
        }

        return tempResult;
    }

    /**
     * Reads the report line by line and keeps only non-empty lines that split on commas into
     * exactly three fields: date, state, name. "a,b,c" is kept, while "a,b" and "a,b,c,d" are
     * dropped. The kept lines become NIICSImpl objects in file order.
     */
    private NIICS[] parseICSFile() throws FileNotFoundException, IOException {
        BufferedReader reader = null;
        NIICSImpl[] icsArr = null;
        File icsFile = new File(ICS_File_Path);
        // Report dates are expected as "yyyy/MM/dd-HH:mm" and are turned into the GUI pattern
        // below.
        SimpleDateFormat hmcDateFormatter = new SimpleDateFormat("yyyy/MM/dd-HH:mm");
        SimpleDateFormat guiDateFormatter = new SimpleDateFormat("EEE, MMM dd, yyyy, HH:mm aa");
        List tempList = null;
        try {
            tempList = new ArrayList();
            reader = new BufferedReader(new FileReader(icsFile));
            String line = null;
            int lineNo = 0;
            while ((line = reader.readLine()) != null) {
                String[] lineArr = line.isEmpty() ? null : line.split(",");
                if (lineArr != null && lineArr.length == 3) {
                    tempList.add(lineArr);
                }
                lineNo++;
            }

            icsArr = new NIICSImpl[tempList.size()];
            int i = 0;
            for (Iterator iter = tempList.iterator(); iter.hasNext();) {
                String[] icsLine = (String[]) iter.next();
                String date = formatICSDate(icsLine[0], hmcDateFormatter, guiDateFormatter);
                String state = icsLine[1];
                String pid = icsLine[2];
                // The constructor takes date, name, state, while the fields were read as date,
                // state, name.
                NIICSImpl obj = new NIICSImpl(date, pid, state);
                icsArr[i++] = obj;
            }

        } catch (FileNotFoundException e) {
            logger.warning("ICS report not found: " + ICS_File_Path);
            logger.throwable(e);
            throw e;
        } catch (IOException e) {
            logger.error("exception was caught while reading ICS report file: " + ICS_File_Path);
            logger.throwable(e);
            throw e;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("Failed to close reader.");
                    logger.throwable(e);
                    reader = null;
                }
            }
        }
        return icsArr;
    }

    /**
     * Parses with the report pattern and re-formats with the GUI pattern. An unparsable date is
     * logged and gives null.
     */
    private String formatICSDate(String dateStr, SimpleDateFormat hmcDateFormatter, SimpleDateFormat guiDateFormatter) {
        String date = null;
        try {
            date = guiDateFormatter.format(hmcDateFormatter.parse(dateStr));
        } catch (ParseException e) {
            logger.error("Failed to parse ICS date: " + dateStr);
        }
        return date;
    }

    /**
     * Retrieve the ICS report from both HMCs for CLI and GUI
     */
    @Override
    public NIICSResult icsOnServer() throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Gets the report from the peer, if two consoles are configured, and from this console,
        // then combines them. When both succeed, their lists are merged. When only one succeeds,
        // that list alone is returned, labelled with its console name. When neither succeeds, a
        // failure is returned with codes that depend on which results exist.
        NIICSResultImpl finalResult = null;
        NIICSHMCResult peerHmcResult = null;
        // get the ICS from the peer HMC
        if (NISecurityUtil.dualHMCsConfigured()) {
            // The peer call runs this class's ics() on the other console. An exception or an
            // unexpected return type leaves peerHmcResult null.
            NIHMCPeerCommandHandler handler = NIHMCPeerCommandHandler.getInstanceOf();
            Object peerObj = null;
            try {
                peerObj = handler.execCommandInPeerHMC(NIFileManagementService.class, "ics", new Class[0], new Object[0]);
            } catch (Exception e) {
                logger.throwable(e);
            }

            if (peerObj != null && peerObj instanceof NIICSHMCResult) {
                peerHmcResult = (NIICSHMCResult) peerObj;
            }

        }
        // get the ICS from the current HMC
        NIICSHMCResult localHmcResult = ics();

        // get the HMC names
        Map<Integer, String> hmcMap = getHMCNames();
        // The primary console is console 1 and the other console 2. A missing enclosure entry
        // gives a null name.
        String localHmcName = isPrimaryHMC() ? hmcMap.get(1) : hmcMap.get(2);
        String peerHmcName = null;
        if (isPrimaryHMC()) {
            peerHmcName = hmcMap.get(2);
        } else {
            peerHmcName = hmcMap.get(1);
        }

        // merge 2 ICS list if both have data
        NIICSResultImpl tempResult = null;
        // Entered unless both results exist and both succeeded.
        if (localHmcResult == null || !localHmcResult.isSuccessful() || peerHmcResult == null || !peerHmcResult.isSuccessful()) {
            if ((localHmcResult == null || !localHmcResult.isSuccessful())) {
                if (peerHmcResult == null || !peerHmcResult.isSuccessful()) {
                    // Neither result exists: unavailable code. Local failed and no peer: local
                    // code. No local but a failed peer: unavailable code plus the peer's details.
                    // Both present and both failed: code 1.
                    if (localHmcResult == null && peerHmcResult == null) {
                        tempResult = new NIICSResultImpl(false, -1099694075L, null);
                    } else if (localHmcResult != null && peerHmcResult == null) {
                        tempResult = new NIICSResultImpl(false, localHmcResult.getCode(), null);
                    } else if (localHmcResult == null && peerHmcResult != null) {
                        tempResult = new NIICSResultImpl(false, -1099694075L, null, false, peerHmcResult.getCode(), peerHmcResult.getHMC());
                    } else {
                        tempResult = new NIICSResultImpl(false, 1L, null);
                    }
                } else {
                    // only one HMC has data
                    List<NIICS> icsList = mergeICSResults(peerHmcResult, null, peerHmcName, null);
                    NIICS[] mergedICS = icsList.toArray(new NIICS[icsList.size()]);
                    // Peer data alone. The success flag is true, while the code carries either the
                    // unavailable code or the local failure code.
                    if (localHmcResult == null)
                        tempResult = new NIICSResultImpl(true, -1099694075L, mergedICS, true, peerHmcResult.getCode(), peerHmcResult
                                .getHMC());
                    else
                        tempResult = new NIICSResultImpl(true, localHmcResult.getCode(), mergedICS, true, peerHmcResult.getCode(), peerHmcResult.getHMC());
                }
            } else {
                // only one HMC has data
                List<NIICS> icsList = mergeICSResults(localHmcResult, null, localHmcName, null);
                NIICS[] mergedICS = icsList.toArray(new NIICS[icsList.size()]);

                // Local data alone. The peer's code and console are attached only when a peer
                // result exists.
                if (peerHmcResult == null) {
                    tempResult = new NIICSResultImpl(true, localHmcResult.getCode(), mergedICS);
                } else {
                    tempResult = new NIICSResultImpl(true, localHmcResult.getCode(), mergedICS, false, peerHmcResult.getCode(), peerHmcResult.getHMC());
                }
            }

        } else {
            // Both succeeded: the names are merged, and the local code and peer details are
            // reported.
            List<NIICS> icsList = mergeICSResults(localHmcResult, peerHmcResult, localHmcName, peerHmcName);
            NIICS[] mergedICS = icsList.toArray(new NIICS[icsList.size()]);
            tempResult = new NIICSResultImpl(true, localHmcResult.getCode(), mergedICS, true, peerHmcResult.getCode(), peerHmcResult.getHMC());
        }

        finalResult = tempResult;
        return finalResult;
    }

    /**
     * Get the HMC name associated
     */
    private Map<Integer, String> getHMCNames() throws NIUnavailableServerException, NIUnsupportedException, NIUnauthorizedServerException, NIServerException {
        // Maps console number to host name from the enclosure list. A failed query gives an empty
        // map, so later lookups return null.
        NIHMCPhysicalConfigurationServiceAgent phycalAgent = NIHMCPhysicalConfigurationServiceAgent.getInstance();
        NIConfigQueryResult result = phycalAgent.getHMCEnclosures();
        Map<Integer, String> hmcMap = new HashMap<Integer, String>();
        if (result != null && result.isSuccessful()) {
            for (Iterator iter = result.getResourceList().iterator(); iter.hasNext();) {
                NIHMCEnclosureImpl obj = (NIHMCEnclosureImpl) iter.next();
                hmcMap.put(obj.getHardwareManagementConsoleNumber(), obj.getHostName());
            }
        }

        return hmcMap;
    }

    /**
     * Merge 2 lists of ICS from 2 HMCs
     */
    private List<NIICS> mergeICSResults(NIICSHMCResult local, NIICSHMCResult peer, String localHMCName, String peerHMCName) {
        // Both lists present: each local entry is paired with the first peer entry of the same
        // name, which is removed from the peer list. The pair gets a combined state label and the
        // later of the two dates. Peer entries left unmatched are appended afterwards. With only
        // one list present, its entries are copied with a one-console label. The first argument
        // must not be null.
        List<NIICS> resultList = new ArrayList<NIICS>();

        // Callers with a single result pass it as local and null as peer, so the last branch
        // handles that case.
        if (peer != null && peer.getICS() != null && peer.getICS().length > 0) {
            List<NIICS> peerArrList = new ArrayList(Arrays.asList(peer.getICS()));
            if (local.getICS() != null && local.getICS().length > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM dd, yyyy, HH:mm aa");
                Date localDate = null, peerDate = null;
                for (NIICS nis : local.getICS()) {
                    NIICS peerICS = null;
                    for (Iterator<NIICS> iter = peerArrList.iterator(); iter.hasNext();) {
                        NIICS peerObj = iter.next();
                        if (nis.getName().equals(peerObj.getName())) {
                            peerICS = peerObj;
                            iter.remove();
                            break;
                        }
                    }

                    String installDate = "";
                    String state = "";
                    if (peerICS != null) {
                        // Combined labels, e.g. "Installed (h1, h2)" or "Missing (h2) and
                        // Installed (h1)". Any other pair of states leaves the label empty.
                        if (nis.getState().equals("Installed") && peerICS.getState().equals("Installed")) {
                            state = "Installed (" + localHMCName + ", " + peerHMCName + ")";
                        } else if (nis.getState().equals("Installed") && peerICS.getState().equals("Missing")) {
                            state = "Missing (" + peerHMCName + ") and " + "Installed" + " (" + localHMCName + ")";
                        } else if (peerICS.getState().equals("Installed") && nis.getState().equals("Missing")) {
                            state = "Missing (" + localHMCName + ") and " + "Installed" + " (" + peerHMCName + ")";
                        } else if (nis.getState().equals("Missing") && peerICS.getState().equals("Missing")) {
                            state = "Missing (" + localHMCName + ", " + peerHMCName + ")";
                        }

                        // A date that fails to parse leaves installDate empty, and the local date
                        // is then used below.
                        try {
                            localDate = sdf.parse(nis.getDate());
                            peerDate = sdf.parse(peerICS.getDate());
                            // Equal dates keep the peer's date.
                            if (localDate.after(peerDate)) {
                                installDate = nis.getDate();
                            } else {
                                installDate = peerICS.getDate();
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else {
                        if (nis.getState().equals("Installed")) {
                            state = "Installed (" + localHMCName + ")";
                        } else if (nis.getState().equals("Missing")) {
                            state = "Missing (" + localHMCName + ")";
                        }
                    }
                    // The merged entry keeps the local name and the chosen date.
                    NIICSImpl obj = new NIICSImpl(installDate.isEmpty() ? nis.getDate() : installDate, nis.getName(), state);
                    resultList.add(obj);
                }
                //repeat PTFs from peer which are not all ready added on the list
                for (NIICS peerObj : peerArrList) {
                    // Unmatched peer entries use getICSState, whose labels have no space before
                    // the parenthesis, e.g. "Installed(h2)".
                    String state = getICSState(peerObj, peerHMCName);
                    NIICSImpl newPTF = new NIICSImpl(peerObj.getDate(), peerObj.getName(), state);
                    resultList.add(newPTF);
                }
            } else {
                for (NIICS nis : peer.getICS()) {
                    String state = getICSState(nis, peerHMCName);
                    NIICSImpl newPTF = new NIICSImpl(nis.getDate(), nis.getName(), state);
                    resultList.add(newPTF);
                }
            }
        } else if (local.getICS() != null && local.getICS().length > 0) {
            for (NIICS nis : local.getICS()) {
                String state = getICSState(nis, localHMCName);
                NIICSImpl newPTF = new NIICSImpl(nis.getDate(), nis.getName(), state);
                resultList.add(newPTF);
            }
        }

        return resultList;
    }

    /**
     * Get state of the ICS
     */
    private String getICSState(NIICS nis, String hmcName) {
        // "Installed" gives "Installed(h)" and "Missing" gives "Missing(h)". Any other state gives
        // an empty string.
        String state = "";
        if (nis.getState().equals("Installed")) {
            state = "Installed(" + hmcName + ")";
        } else if (nis.getState().equals("Missing")) {
            state = "Missing(" + hmcName + ")";
        }
        return state;
    }

    /**
     * Not supported on HMC; the lpars generate the configuration data, see exportConfigurationData
     */
    @Override
    public NIConfigQueryResult generateConfigurationData(NIESSID essId) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        // Generating configuration data is not done on this console, which always throws. The
        // partitions run it when they receive the commands from getCommands.
        throw new NIUnsupportedException("Unsupported for running on HMC.");
    }

    /**
     * Builds two commands that call generateConfigurationData(essId), one per partition, each with
     * a fresh ID recorded in commandIndexMap at its slot. If the method lookup fails, it returns
     * an empty array.
     */
    private NICommand[] getCommands(Object[] args) {
        // One command per lpar is expected
        NICommand[] commands = new NICommand[2];

        Method m;
        try {
            m = NIFileManagementService.class.getMethod("generateConfigurationData", new Class[] {NIESSID.class});
        } catch (Exception exc) {
            logger.throwable(exc);
            return new NICommand[0];
        }

        // Replies are addressed back to this console's name under address type 26, the same type
        // the communicator in exportConfigurationData listens on.
        NIMessageRouterAddress ra = new NIMessageRouterAddress(26,
                NIMessageRouterMetaData.getEssServerName());
        String essId = args[0].toString();
        for (int i = 0; i < commands.length; i++) {
            commands[i] = new NICommand(m, args);
            // The destination name is essId's string with the slot number appended, e.g. "X" gives
            // "X0" and "X1".
            commands[i].getAddress().setDestinationAddress(new NIMessageRouterAddress(1, essId+i)); //append the lpar number along with essId to form the destination address
            commands[i].getAddress().setReturnAddress(ra); //The HMC name where the Command originated.
            NICommandID cid = new NICommandID();
            commands[i].setID(cid);
            // The slot stored here is how processCommand places the reply.
            commandIndexMap.put(cid, new Integer(i));
        }

        return commands;
    }

    /**
     * Process an incoming command
     */
    public static void processCommand(NICommand command) {
        //Get the index on the ctb the Response should be placed
        NICommandID cmdId = command.getID();
        // Static entry point for replies. It relies on groupCTB having been created by
        // exportConfigurationData before any reply arrives.
        Object o = commandIndexMap.get(cmdId);
        if (o != null) {
            int idx = ((Integer) o).intValue();
            groupCTB.processResponse(command, idx);
        } else {
            // Replies with unknown IDs are logged and dropped.
            logger.debug_general("Receiving response for command id " + command.getID() + ", but is not the one expected!");
        }
    }

    /**
     * Block waiting for responses from the lpars
     */
    private NICommand[] waitForResponse(NIGroupCTB ctb) {
        // Waits on the collector's monitor unless it already reports success. The wait ends at the
        // first notify on ctb or after 300000 ms (five minutes).
        synchronized (ctb) {
            try {
                if (!ctb.getSuccess()) {
                    logger.debug_general("waiting For Responses from Lpars");
                    ctb.wait(300000L);
                }
            } catch (InterruptedException exc) {
                logger.warning("events validating thread waiting for response interrupted.");
            }
        }

        // Called even after a timeout or interrupt, so it may return null entries for missing
        // replies.
        return ctb.getResponses();
    }

    /**
     * Accepting a disclaimer is not done on this console and always throws.
     */
    @Override
    public NIConfigResult acceptDisclaimer(NIESSID essId, NIDisclaimerInfo disclaimerInfo) throws NIUnavailableServerException, NIServerException, NIUnsupportedException,
            NIUnauthorizedServerException {
        throw new NIUnsupportedException("Unsupported for running on HMC.");
    }

    /*
     * Export EasyTier Heat data generated for specific category
     * 
     */
    @Override
    public NIExportFileResult[] exportEasyTierCSVFile(NIESSID essId, String descriptor, File downloadDir, boolean compress, String csvFilter)
            throws NIUnavailableServerException, NIServerException, NIUnsupportedException, NIUnauthorizedServerException {
        // Same role check and offload-map lookup as exportFile. The filter must be one of the
        // three category names or "all", and anything else gets its own failure code before any
        // files are read.
        if (!authorizeByDescriptor(descriptor)) {
            throw new NIUnauthorizedServerException(2, "Cannot export file set " + descriptor + " due to authorization failure.");
        }

        NIOffloadEntry entry = (NIOffloadEntry) OFFLOAD_ENTRY_MAP.get(descriptor);
        if (entry == null) {
            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099688444)};
        }

        // filter is invalid
        if (!csvFilter.equals("workload_ctg") && !csvFilter.equals("data_movement")
                && !csvFilter.equals("skew_curve") && !csvFilter.equals("all")) {

            return new NIExportFileResult[] {new NIExportFileResultImpl(false, -1099632561)};
        }

        return offloadEasyTierHeatDataCSV(essId, downloadDir, csvFilter);
    }

    /**
     * Each entry describes the files to be exported.
     */
    static class NIOffloadEntry {
        /**
         * Console-side entries. When the predicates below find no type tag, these are paths to
         * gzip as they are.
         */
        String[] hmcFiles = null;
        /**
         * A non-null array makes exportFile pull from partition 0.
         */
        String[] lpar0Files = null;
        String[] lpar1Files = null;

        /**
         * A null array means the file set has no files at that source.
         */
        NIOffloadEntry(String[] hmcFiles, String[] lpar0Files, String[] lpar1Files) {
            this.hmcFiles = hmcFiles;
            this.lpar0Files = lpar0Files;
            this.lpar1Files = lpar1Files;
        }

        boolean isOffloadableFromHMC() {
            return this.hmcFiles != null;
        }

        boolean isOffloadableFromLpar0() {
            return this.lpar0Files != null;
        }

        boolean isOffloadableFromLpar1() {
            return this.lpar1Files != null;
        }

        boolean isSDOCertificate() {
            // The type predicates test only the first element of the matching array, so an entry
            // is typed by its first name alone.
            return this.hmcFiles != null && this.hmcFiles.length > 0 && "SDO_Certificate".equals(this.hmcFiles[0]);
        }
        
        boolean isPSTSourceTar() {
            return this.hmcFiles != null && this.hmcFiles.length > 0 && "PST_Source_Tar_Export_HMC_To_Client".equals(this.hmcFiles[0]);
        }
        
        boolean isPSTApplyResult() {
            return this.hmcFiles != null && this.hmcFiles.length > 0 && "PST_Apply_Result_Export_HMC_To_Client".equals(this.hmcFiles[0]);
        }
        
        /**
         * Only the partition-0 array is checked. exportFile uses the same answer for partition 1.
         */
        boolean isHeatData() {
            return this.lpar0Files != null && this.lpar0Files.length > 0 && "HotSpot_Summary_Report".equals(this.lpar0Files[0]);
        }

        /**
         * Both performance descriptors match. offloadPerformanceData then uses the descriptor to
         * decide whether to re-format the data.
         */
        boolean isPerformanceData() {
            if (this.hmcFiles != null && this.hmcFiles.length > 0 && ("Performance_Data_Export_HMC_To_Client".equals(this.hmcFiles[0]) || "Performance_GUI_Formatted_Data_Export_HMC_To_Client".equals(this.hmcFiles[0]))) {
                return true;
            }
            return false;
        }
        
        boolean isEasyTierData() {
            return this.hmcFiles != null && this.hmcFiles.length > 0 && "Easy_Tier_Data_Export_HMC_To_Client".equals(this.hmcFiles[0]);
        }
    }
}
