/*
 * Runs a background loop that pulls raw and sublun heat data files from both Lpar nodes of each
 * ESS onto the HMC, converts each new file to CSV with an external tool, and stores the parsed
 * workload-category and data-movement rows in the performance database. run drives each round in
 * order. pullHeatDataFromLparToHMC and unzipFile stage a file. computeMD5 and the remembered
 * checksum list skip files already handled. convertHeatDataIntoCSV and copyCSVFile move the tool's
 * output into a per-node directory, the two process methods parse and store it, and mergeCSV
 * combines the per-node files into zipped exports. State that outlives a round lives in fields and
 * files: the checksum list is saved per ESS, preLastRecord holds each node's last data-movement
 * row so overlapping rows are skipped, and the static mode records whether a sublun conversion
 * reported single cluster mode.
 */
package com.ibm.storage.ess.ni.performance.agent;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.hmc.NIDomainServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIFileManagementServiceAgent;
import com.ibm.storage.ess.ni.agent.hmc.NIHMCPhysicalConfigurationServiceAgent;
import com.ibm.storage.ess.ni.application.resource.NIESS;
import com.ibm.storage.ess.ni.application.resource.NIHMCEnclosure;
import com.ibm.storage.ess.ni.application.results.NIConfigQueryResult;
import com.ibm.storage.ess.ni.application.results.NIExportFileResult;
import com.ibm.storage.ess.ni.application.results.performance.NIBeaconExtentDistSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolMigrationSampleData;
import com.ibm.storage.ess.ni.application.results.performance.NIPoolWorkloadCategorySampleData;
import com.ibm.storage.ess.ni.event.extensions.NIEasyTierDataUpdateEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventForwarder;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.exception.NIServerException;
import com.ibm.storage.ess.ni.exception.NIUnauthorizedServerException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.exception.NIUnsupportedException;
import com.ibm.storage.ess.ni.identifiers.NIESSID;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.performance.NIPerformanceDatabaseManager;
import com.ibm.storage.ess.ni.performance.NIStatToolProcessUtil;
import com.ibm.storage.ess.ni.results.NIBeaconExtentDistSampleDataImpl;
import com.ibm.storage.ess.ni.results.NIExportFileResultImpl;
import com.ibm.storage.ess.ni.results.NIPoolMigrationSampleDataImpl;
import com.ibm.storage.ess.ni.results.NIPoolWorkloadCategorySampleDataImpl;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * All work happens in run on this thread. Instance fields such as preLastRecord, isFirstRound and
 * essArrays carry state from one round to the next, while mode is static and so is shared by every
 * instance.
 */
public class NIEasyTierHeatDataProcessThread extends Thread {
    private static final Logger logger = NILoggerFactory.getLogger(NIEasyTierHeatDataProcessThread.class);
    
    /**
     * Root working directory on the HMC. Staged heat files, timestamped conversion output, both
     * per-node CSV directories, the merge directory and the per-ESS checksum files all live
     * beneath it. The trailing slash lets names be appended directly.
     */
    private static final String EASY_TIER_DATA_DIRECTORY_ON_HMC = "/extra/var/essni/easyTier/";
    
    /**
     * Indexed by node number 0 or 1. Each directory receives the CSV copies from that node's
     * latest conversion. removeFile clears it before every copy, so it only ever holds the most
     * recent output for that node.
     */
    private static final String[] EASY_TIER_DATA_CSV_DIRECTORYS = {
                                        new StringBuilder().append(EASY_TIER_DATA_DIRECTORY_ON_HMC).append("lpar0/").toString(), 
                                        new StringBuilder().append(EASY_TIER_DATA_DIRECTORY_ON_HMC).append("lpar1/").toString()
                                    };
    
    /**
     * Holds the zipped merged exports. run clears the marker-named files here before each merge,
     * and the zip names keep those markers.
     */
    public static final String CSV_MERGE_DIRECTORY = new StringBuilder().append(EASY_TIER_DATA_DIRECTORY_ON_HMC).append("CSV/").toString();
    
    /**
     * Prefix of the per-ESS checksum file. The full name is this prefix, "_" and the serial number
     * from getSerialNumber, and each line holds a checksum and an epoch time joined by
     * connectorTag.
     */
    public static final String EASY_TIER_HEAT_DATA_FILE_NAME_PREFIX = new StringBuilder().append(EASY_TIER_DATA_DIRECTORY_ON_HMC).append("nameFile").toString(); 
    
    /**
     * Subdirectory inside each conversion output directory where the tool writes its CSV files;
     * run appends it to the timestamped output directory before calling copyCSVFile.
     */
    private static final String CSV_RELATIVE_DIRECTORY = "Data_files";
    
    /**
     * mkdirs also creates missing parent directories. An existing path, even a plain file, is left
     * untouched.
     */
    private void mkdir(String name) throws Exception{
        File file = new File(name);
        if (!file.exists()) {
            logger.debug_general("Creating directory " + name);
            file.mkdirs();
        }
    }
    
    /**
     * Creates an empty file only when it is absent, so an existing checksum history is never
     * truncated; getLastMD5List then reads an empty file as an empty list.
     */
    private void touchFile(String name) throws IOException{
        File file = new File(name);
        if (!file.exists()) {
            file.createNewFile();
        }
    }
    
    /**
     * Singleton used to prepare tables, store workload, volume and migration samples, record
     * migration times and purge expired samples.
     */
    NIPerformanceDatabaseManager databaseMgr = NIPerformanceDatabaseManager.getInstance();
    /**
     * Singleton that fetches packaged files from an Lpar and builds the zip files for the merged
     * exports.
     */
    NIFileManagementServiceAgent fServiceAgent = NIFileManagementServiceAgent.getInstance();
    /**
     * Taken from the event server in the constructor; processDataMovementCSV forwards one update
     * event through it per file whose pools gained samples.
     */
    private NIEventForwarder forwarder;
    /**
     * Singleton that supplies the ESS list read by queryEssIDs.
     */
    NIDomainServiceAgent dsa = NIDomainServiceAgent.getInstance();
    /**
     * Singleton that reports the HMC enclosures, whose first LIC level is compared with each ESS's
     * bundle version.
     */
    NIHMCPhysicalConfigurationServiceAgent phyConfigAgent = NIHMCPhysicalConfigurationServiceAgent.getInstance();
    
    
    /**
     * Null until the first successful queryEssIDs and replaced only by a later successful query,
     * so a failed query leaves the previous list in use.
     */
    private NIESS [] essArrays;
    private final static String SUBLUN_HEAT_DATA_DIR = "/var/adm/ras/appfw/data/sublun/";
    
    private final static String RAW_HEAT_DATA_DIR = new StringBuilder().append(SUBLUN_HEAT_DATA_DIR).append("rawdata/").toString();
    
    /**
     * Paired by index with HEAT_DATA_FILE_NAME: index 0 is the raw directory with heat.tar, index
     * 1 is the sublun directory with heat.data. run branches on that index, and the order decides
     * that raw data is processed before sublun data.
     */
    private final static String[] HEAT_DATA_DIR = {RAW_HEAT_DATA_DIR, SUBLUN_HEAT_DATA_DIR};
    /**
     * unzipFile looks for this suffix first with ".gz" and then without it, and run parses the
     * timestamp in front of the first underscore of such a name.
     */
    private final static String RAW_HEAT_DATA_SUFFIX  = "_heat.data";
    
    /**
     * Directory where fetched packages land on the HMC; pullHeatDataFromLparToHMC prefixes the
     * fetched relative name with it before extracting.
     */
    private final static String HMC_LFT_DIRECTORY = "/var/adm/mm/";
    private final static String [] HEAT_DATA_FILE_NAME = {"heat.tar", "heat.data"};
    
    /**
     * Joins node name, base name and timestamp. run and mergeCSV later split names on this
     * character by position, so the joined parts must not contain underscores themselves.
     */
    private final static String appendSeparator = "_";
    
    private static final String STAT_TOOL_DIRECTORY = "/opt/IBM/easytier/";
    
    /**
     * Five minutes, 300,000 ms: the width of each migration bucket in processDataMovementCSV and
     * the interval stored with every migration sample.
     */
    private final int DATA_MOVEMENT_INTERVAL = 5 * 60 * 1000;
    private final int[] lparNodes = {0,1};
    /**
     * One slot per node holding the processRecord form of the last data-movement row stored. It
     * lives only in memory and is indexed by node alone, not by ESS.
     */
    private String[] preLastRecord = new String[lparNodes.length];
    
    /**
     * Seven days, 604,800,000 ms, which fits in an int. Checksum entries whose file timestamp is
     * at least this old are pruned.
     */
    private static final int MAXIMUM_FILE_AGE = 7 * 24 * 60 * 60 * 1000;
    
    /**
     * Default sleep between rounds, six hours or 21,600,000 ms, used unless the pull-interval
     * touch file gives a valid number of hours.
     */
    public static final int EASY_TIER_DATA_QUERYING_INTERVAL = 6 * 60 * 60 * 1000;
    /**
     * Ten minutes, passed to NIStatToolProcessUtil.executeCommand as the limit before a
     * TimeoutException is raised.
     */
    public static final int STAT_TOOL_TIMEOUT = 10 * 60 * 1000;
    
    /**
     * volatile so that the flag cleared by stopRunning on another thread is seen by the loop in
     * run.
     */
    private volatile boolean running = true;
    
    /**
     * True only during the first round, when run loads each ESS's checksum list from its file;
     * later rounds keep the list in memory.
     */
    private boolean isFirstRound = true;
    
    /**
     * Joins key parts in the parsing maps; the same keys are split on it again when the samples
     * are built.
     */
    private final String separatorTag = "@";
    /**
     * Separates the checksum from its time on each line of the checksum file.
     */
    private final String connectorTag = "====";
    // Put a file named heatDataProcessDisable under the directory /opt/esshmc/data/config if you don't 
    // want to perform the easy tier heat data processing.
    public static String etTouchFileName = "/opt/esshmc/data/config/heatDataProcessDisable";
    /**
     * Checks the file system on every call with no caching, returning false while the disable file
     * exists.
     */
    public static boolean isEasyTierHeatDataProcessEnabled() {
        return (!(new File(etTouchFileName).exists()));
    }
    
    /**
     * SINGLE_MODE[n] equals n, so a single-mode value also indexes EASY_TIER_DATA_CSV_DIRECTORYS.
     * DUAL_MODE, 2, lies outside that range and means both directories are merged.
     */
    private static final int[] SINGLE_MODE = {0,1};
    private static final int DUAL_MODE = 2;
    /**
     * Static: run resets it to DUAL_MODE before each ESS and convertHeatDataIntoCSV may lower it
     * to one node. processDataMovementCSV and the merge step in run read it.
     */
    private static int mode; 
    
    /**
     * Touch file whose first line gives the pause between rounds in hours, read by
     * getEasyTierDataQueryInterval.
     */
    private static final String STAT_TOOL_PULL_INTERVAL_TOUCH_FILE = new StringBuilder().append(EASY_TIER_DATA_DIRECTORY_ON_HMC).append("StatToolPullInterval").toString();

    /**
     * Creates the working, per-node and merge directories up front so later writes need no checks.
     * A thrown error is only logged, and the thread is still constructed.
     */
    public NIEasyTierHeatDataProcessThread() {
        super();
        forwarder = NIEventServerImpl.getForwarder();
        try {
            mkdir(EASY_TIER_DATA_DIRECTORY_ON_HMC);
            for(String name : EASY_TIER_DATA_CSV_DIRECTORYS) {
                mkdir(name);
            }
            
            mkdir(CSV_MERGE_DIRECTORY);
        } catch (Exception e) {
            logger.error("Failed to make directory.");
        }
        
    }
    
    /**
     * Copies the result's resource list into a fresh array. It returns false on an unsuccessful
     * result or a NIServerException, and in that case essArrays keeps its previous value.
     */
    private boolean queryEssIDs(){
        try {
            NIConfigQueryResult ress = dsa.getESSs();
            if (ress.isSuccessful()) {
                List list = ress.getResourceList();
                essArrays = new NIESS[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    NIESS ess = (NIESS)list.get(i);
                    essArrays[i] = ess;
                }
                return true;
            } else {
                logger.error("Failed to query ESSs, result = " + ress.toString());
            }
        } catch (NIServerException e) {
            logger.throwable(e);
        }
        return false;    
    }
    
    
    /**
     * Prefixes the node name, for example node "N" with "heat.data" gives "N_heat.data".
     */
    private String appendLparName(String name, String lparNode) {
        return (lparNode + appendSeparator + name); 
    }
    
    
    /**
     * Fetches only name[0] from the given Lpar directory as a package, extracts it on the HMC,
     * deletes the package and renames the extracted file with its source node and modification
     * time. Failures come back as an unsuccessful result with code 2.
     */
    public NIExportFileResult pullHeatDataFromLparToHMC(NIESSID essID, String directory, String[] name, int lparNode) {
        NIExportFileResult result = fServiceAgent.fetchPackagedLparFiles(essID, directory, new String[] {name[0]}, lparNode);
        if (!result.isSuccessful()) {
            return result;
        }
        
        String fileFullName = result.getRelativeFileName();
        // Runtime.exec(String) splits the command on whitespace, so neither path may contain
        // spaces. The extracted entry is expected directly under EASY_TIER_DATA_DIRECTORY_ON_HMC
        // with the name name[0].
        String unzip = new StringBuilder().append("tar -xvf ").append(HMC_LFT_DIRECTORY + fileFullName + " -C ").append(EASY_TIER_DATA_DIRECTORY_ON_HMC).toString();
        Process unzipProcess = null;
        try {
            unzipProcess = Runtime.getRuntime().exec(unzip);
            // Blocks until tar exits. A nonzero exit returns failure and leaves the package in
            // HMC_LFT_DIRECTORY.
            unzipProcess.waitFor();
            if (unzipProcess.exitValue() != 0) {
                return new NIExportFileResultImpl(false, 2);
            } else {
                //remove the tar file.
                new File(HMC_LFT_DIRECTORY + fileFullName).delete();
                //Get the file
                File file = new File(EASY_TIER_DATA_DIRECTORY_ON_HMC + name[0]);
                // If no regular file named name[0] exists after extraction, the call fails even
                // though tar succeeded.
                if (file.isFile()) {
                    //change the name of file by adding lpar node name and the modification time
                    String currentName = appendLparName(name[0], result.getFileSourceNode());
                    Date date = new Date(file.lastModified());
                    // The stamp comes from the extracted file's last-modified time, not from the
                    // current time.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                    // Inserts "_" and the 14-digit stamp before the last five characters. For node
                    // N and heat.data, "N_heat.data" becomes "N_heat_" plus the stamp plus
                    // ".data". run later strips those five characters and reads the third
                    // underscore part as the stamp.
                    String newName = currentName.substring(0,currentName.length()-5) + appendSeparator + sdf.format(date) + currentName.substring(currentName.length()-5);
                    file.renameTo(new File(EASY_TIER_DATA_DIRECTORY_ON_HMC + newName));
            
                    // Success carries only the new file name; the caller combines it with a
                    // directory to reach the staged file.
                    return new NIExportFileResultImpl(true, 0, null, newName, -1, -1, EASY_TIER_DATA_DIRECTORY_ON_HMC, null);
                } else {
                    return new NIExportFileResultImpl(false, 2);               
                }
            }        
        } catch (Exception e) {
            logger.throwable(e);
        } finally {
            // Runs on every path; after a normal exit destroy has nothing left to stop.
            if (unzipProcess != null) {
                unzipProcess.destroy();
            }
        }
        return new NIExportFileResultImpl(false, 2);
    }
    
    
    /**
     * Deletes only regular files whose names contain one of the three CSV markers; other files and
     * subdirectories stay. Called before each copy into a node directory and before merging.
     */
    private void removeFile(String directory) {
        File fileDir = new File(directory);
        File[] files = fileDir.listFiles();
        for(int i=0; i < files.length; i++) {
            if(files[i].isFile() && ((files[i].getName().indexOf("workload_ctg") != -1) || (files[i].getName().indexOf("data_movement") != -1) || (files[i].getName().indexOf("skew_curve") != -1))) {
                files[i].delete();
                logger.debug_general("Removed previous easy tier file " + files[i].getName());
            }
        }
    }
    

    private void writeMD5ToFile(List<MD5Identifier> md5List, String file) {
        BufferedWriter out = null;
        try {
            // FileWriter without append overwrites the whole file, so the list written here
            // replaces the previous history. An IOException part way leaves only the lines already
            // written.
            out = new BufferedWriter(new FileWriter(file));
            for(int i=0; i < md5List.size(); i++) {
                MD5Identifier md5 = md5List.get(i);
                // Each line is the checksum, connectorTag and the epoch time, the format
                // getLastMD5List splits again.
                String content = md5.getMD5() + connectorTag + md5.getTime();
                out.write(content);
                out.newLine();
                out.flush();
            }
        } catch (IOException e) {
            logger.throwable(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    //Ignore for this exception.
                }
            }
        }
    }
    
    /**
     * Rebuilds the checksum list from the file written by writeMD5ToFile. A missing or unreadable
     * file is logged and yields whatever was read so far, an empty list if nothing.
     */
    private List getLastMD5List(String file) {
        List<MD5Identifier> list = new ArrayList<MD5Identifier>();
        BufferedReader br = null;
        try {
            String sCurrentLine;
            br = new BufferedReader(new FileReader(file));
            while ((sCurrentLine = br.readLine()) != null) {
                // split treats connectorTag as a regular expression, which for "====" matches the
                // literal text.
                String md5 = sCurrentLine.split(connectorTag)[0];
                long time = Long.parseLong(sCurrentLine.split(connectorTag)[1]);
                list.add(new MD5Identifier(md5, time));
            }
        } catch (IOException e) {
            logger.throwable(e);
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    logger.error("Failed to close reader.");
                    logger.throwable(e);
                }
            }
        }
        return list;
        
        
    }
    

    /**
     * Runs the conversion tool to write CSV files under outputDir. It returns true only when the
     * output contains the success message and the exit code is 0. The heat file is deleted in the
     * finally block on every path, so a retry needs a fresh fetch.
     */
    private boolean convertHeatDataIntoCSV(String outputDir, String heatDataFullPath, int lparNode, boolean blFlag) {
        logger.debug_general("Call STAT Tool to convert " + heatDataFullPath + " into CSV format.");
        boolean result = false;
        int exitValue = 0;
        
        // The same heat file path is given as both input arguments of the tool.
        String command = "/opt/IBM/easytier/STAT -o " + outputDir + " " + heatDataFullPath + " " + heatDataFullPath + " ";
        String successMessage = "The STAT.exe command has completed.";
        String singleClusterModeMessage = "The storage image is operating in single cluster mode";
        
        StringBuffer outBuf = new StringBuffer();
        try {
            outBuf.append("The output of calling STAT Tool was: \n");
            // outBuf starts with a caption line and collects the tool's output, which is logged on
            // success and on failure. A run longer than STAT_TOOL_TIMEOUT raises TimeoutException,
            // handled separately below.
            exitValue = NIStatToolProcessUtil.executeCommand(command, STAT_TOOL_TIMEOUT, outBuf);
            if ((outBuf.indexOf(successMessage) != -1) && (exitValue == 0)) {
                result = true;
                logger.debug_general(outBuf.toString());
                // run passes blFlag true only for the sublun pass (i != 0). For example, if node
                // 1's sublun output reports single cluster mode, mode becomes 1 and only the lpar1
                // directory is merged later.
                if(blFlag && (outBuf.indexOf(singleClusterModeMessage) != -1)) {
                    mode = SINGLE_MODE[lparNode];
                    logger.warning("The heat data was generated in single cluster mode.");
                }
            } else {
                result = false;
                logger.error(outBuf.toString());
                logger.error("Failed to execute command " + command + "with exitCode = " + exitValue);
            }
        } catch(TimeoutException te) {
            logger.error(outBuf.toString());
            logger.error("Executing the command " + command + " happened timeout issue");
            logger.throwable(te);
            
            return false;
        } catch (Exception e) {
            logger.throwable(e);
            return false;
        }finally {
        	// The heat data file is no longer needed after the conversion attempt.
            File file = new File(heatDataFullPath);
            if(file.exists())
                file.delete();
        }
        
        return result;
    }
    
    /**
     * Removes a file or a whole directory tree. A missing path is a no-op, and errors are logged
     * instead of thrown.
     */
    private void delDirectory(String dir)
    {
        try
        {
            File file = new File(dir);
            if(!file.exists())
                return;

            if(file.isDirectory())
            {
                // If the directory is empty
                if(file.listFiles().length == 0)
                {
                    // Directly delete
                    file.delete();
                }
                else
                {
                    // If the directory is non empty
                    File[] files = file.listFiles();
                    // Each child directory is emptied by the recursive call before its own delete,
                    // because File.delete fails on a directory that still has entries.
                    int len = file.listFiles().length;
                    for(int i = 0;i < len; i++)
                    {
                        // If the directory then recursively call this function
                        if(files[i].isDirectory())
                        	delDirectory(files[i].getAbsolutePath());
                        files[i].delete();
                    }
                    // Deleting current directory actually
                    file.delete();
                }
            }
            // If file directly delete this
            else if(file.isFile())
                file.delete();
        }
        catch(Exception e)
        {
        	logger.throwable(e);
        	logger.error("Failed to delete directory " + dir);
        }
    }
    
    
    /**
     * Copies the marker-named CSV files from sourceDir into targetDir and returns the copies. It
     * then deletes the parent of sourceDir, which is the whole timestamped output directory, so
     * the returned copies are all that survive of the conversion.
     */
    private List<File> copyCSVFile(String sourceDir, String targetDir) {
        List<File> list = new ArrayList<File>();
        
        StringBuffer outBuf = new StringBuffer();
        outBuf.append("The name of the CSV files was: \n");
        
        List<File> csvFiles = new ArrayList<File>();
        File csvDir = new File(sourceDir);
        File[] files = csvDir.listFiles();
        for(int i=0; i < files.length; i++) {
            if (files[i].isFile()) {
                String name = files[i].getName();
                // Only ".csv" files whose names contain one of the three markers are copied;
                // anything else the tool produced is discarded with the directory.
                if (name.endsWith(".csv") && ((name.indexOf("data_movement") != -1) || (name.indexOf("skew_curve") != -1) || (name.indexOf("workload_ctg") != -1))) {
                    csvFiles.add(files[i]);
                }
            }
        }
        
        for (File csvFile : csvFiles) {
            InputStream in = null;
            OutputStream ou = null;
            try { 
                in = new FileInputStream(csvFile);
                // targetDir must end with a separator because the name is appended directly; both
                // entries of EASY_TIER_DATA_CSV_DIRECTORYS do.
                ou = new FileOutputStream(new File(targetDir + csvFile.getName()));
                byte[] buffer = new byte[1024];
                int bytes = 0;
                while ((bytes = in.read(buffer)) != -1) {
                    ou.write(buffer, 0, bytes);
                    ou.flush();    
                }
                // Added only after the whole copy succeeds. A failing file is logged and left out
                // of the list, possibly leaving a partial copy in targetDir.
                list.add(new File(targetDir + csvFile.getName()));
                
                outBuf.append(csvFile.getName() + " \n");
            }catch(Exception e) {
                logger.error(e.getMessage());
            } finally {
                if(in != null) {
                    try {
                        in.close();                         
                    } catch(Exception e){
                        logger.error(e.getMessage());
                        logger.throwable(e);
                    }
                }
        
                if(ou != null) {  
                    try {
                        ou.close();
                    } catch(Exception e) {
                        logger.error(e.getMessage());
                        logger.throwable(e);
                    }
                }
            }
        }
        
        logger.debug_general(outBuf.toString());
        
        // sourceDir is outputDir plus CSV_RELATIVE_DIRECTORY, so its parent is outputDir, which
        // delDirectory removes.
        String parentPath = new File(sourceDir).getParent();
        delDirectory(parentPath);
        
        return list;
    }
    
    /**
     * Converts a timestamp with a colon in its zone offset to epoch ms. Any failure returns -1,
     * which callers treat as "skip this entry".
     */
    private long parseTime(String time) {
        try {
        	String time2 ="";
            int index = time.lastIndexOf(":");
            // Removing the last colon turns an offset such as "+08:00" into "+0800", the form the
            // Z pattern accepts. A string with no colon makes substring(0, -1) throw, so it also
            // yields -1.
            time2 = time.substring(0,index).concat(time.substring(index+1));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            return format.parse(time2).getTime();
        } catch(Exception e) {
        	logger.throwable(e);
        	logger.error("Failed to convert the time");
            return -1;
        }
    }
    
    /**
     * Builds the identity string used to spot an already-stored data-movement row. Spaces are
     * removed, the row is split on commas and every field except the first is concatenated, so "1,
     * P0, 2, 100" gives "P02100". A single-field row gives an empty string.
     */
    private String processRecord(String record) {
        String[] items = record.replace(" ", "").split(",");
        String conRecord = "";

        if(items.length > 1) {
            for(int i=1; i < items.length; i++) {  
                conRecord += items[i].trim();
            } 
        } 
        return conRecord;
    }
    
    
    /**
     * Reads a workload-category CSV and sums capacities per pool, tier, sample time and physical
     * tier, and separately per volume. Each map is then turned into one batch of samples for the
     * database. A malformed row aborts the file before anything is stored, because storage happens
     * only after the parsing loop.
     */
    public boolean processWorkloadCategoryCSV(NIESSID essID, String filePath, int lparNode) {
        File file = new File(filePath);
        BufferedReader br = null;
        
        // Order matters: the first status prefix that matches selects block index times four in
        // the value arrays, and the same index becomes a volume's ownership value.
        String[] tierName = {"Managed by Easy Tier", "Assigned_to", "Assigning_to", "Excluded_from_Nearline", "Excluding_from_Nearline", "Excluded_from_HDD", "Excluding_from_HDD"};
        
        // Keyed by pool, tier, datetime and physical tier joined with separatorTag; each value
        // holds 29 running sums.
        Map<String, long[]> poolList = new HashMap<String, long[]>();
        Map<String, long[]> volumeList = new HashMap<String, long[]>();
        try {
            br = new BufferedReader(new FileReader(file));
            
            // Column positions are taken from the header, trimmed and case-insensitive, so column
            // order may vary. A column that is never found stays -1.
            int datetime_ = -1;
            int pool_id_ = -1;
            int lun_id_ = -1;
            int tier_ = -1;
            int active_cap_ = -1;
            int active_large_cap_ = -1;
            int low_activity_cap_ = -1;
            int inactive_cap_ = -1;
            int unallocated_cap_ = -1;
            int volume_status_ = -1;
            int physical_tier_ = -1;
            
            String sCurrentLine = null;
            String[] items = null;
            sCurrentLine = br.readLine();
            // An empty file counts as success and stores nothing.
            if(sCurrentLine == null) {
                logger.debug_general("The file " + filePath + " is empty.");
                return true;
            }
            
            items = sCurrentLine.split(",");
            if ((items != null) && (items.length > 0)) {
                for(int c=0; c < items.length; c++) {
                    String item = items[c].trim();  
                    if(item.equalsIgnoreCase("datetime")) {
                        datetime_ = c;
                    } else if (item.equalsIgnoreCase("pool_id")) {
                        pool_id_ = c;
                    } else if(item.equalsIgnoreCase("lun_id")) {
                        lun_id_ = c;
                    } else if(item.equalsIgnoreCase("tier")) {
                        tier_ = c;
                    } else if(item.equalsIgnoreCase("active_cap")) {
                        active_cap_ = c;
                     } else if(item.equalsIgnoreCase("active_large_cap")) {
                        active_large_cap_ = c;
                     } else if(item.equalsIgnoreCase("low_activity_cap")) {
                        low_activity_cap_ = c;
                     } else if(item.equalsIgnoreCase("inactive_cap")) {
                        inactive_cap_ = c;
                     } else if(item.equalsIgnoreCase("unallocated_cap")) {
                        unallocated_cap_ = c;
                     } else if(item.equalsIgnoreCase("volume_status")) {
                        volume_status_ = c;
                    } else if(item.equalsIgnoreCase("physical_tier")) {
                        physical_tier_ = c;
                    }
                }
            }
            
            // All eleven columns are required; a missing one returns false without reading any
            // rows.
            if((datetime_ == -1) || (pool_id_ == -1) || (lun_id_ == -1) || (tier_ == -1) 
                    || (active_cap_ == -1) || (active_large_cap_ == -1) || (low_activity_cap_ == -1)  
                    || (inactive_cap_ == -1) ||(unallocated_cap_ == -1) || (volume_status_ == -1) || (physical_tier_ == -1)) {
                logger.error("The file did not contain all items");
                return false;
            }

            // Each row feeds the pool sums and, unless its lun is "Unallocated", the volume map. A
            // short row or a non-numeric capacity throws and is caught below, returning false.
            while ((sCurrentLine = br.readLine()) != null) {  
                items = sCurrentLine.split(",");
                if((items != null) && (items.length > 0)) {
                    //Process pool
                    String key = items[pool_id_].trim() + separatorTag + items[tier_].trim() + separatorTag + items[datetime_].trim() + separatorTag + items[physical_tier_].trim();
                    if(poolList.get(key) == null) {
                        // Slots 0 to 27 hold four capacities (active, active large, low activity,
                        // inactive) for each of the seven statuses in tierName order; slot 28
                        // holds unallocated capacity. For example, a status starting with
                        // "Assigned_to" fills slots 4 to 7.
                        long[] values = new long[29];
                        if (items[volume_status_].trim().startsWith(tierName[0])) {
                            values[0] = Long.parseLong(items[active_cap_].trim());
                            values[1] = Long.parseLong(items[active_large_cap_].trim());
                            values[2] = Long.parseLong(items[low_activity_cap_].trim());
                            values[3] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[1])) {
                            values[4] = Long.parseLong(items[active_cap_].trim());
                            values[5] = Long.parseLong(items[active_large_cap_].trim());
                            values[6] = Long.parseLong(items[low_activity_cap_].trim());
                            values[7] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[2])) {
                            values[8] = Long.parseLong(items[active_cap_].trim());
                            values[9] = Long.parseLong(items[active_large_cap_].trim());
                            values[10] = Long.parseLong(items[low_activity_cap_].trim());
                            values[11] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[3])) {
                            values[12] = Long.parseLong(items[active_cap_].trim());
                            values[13] = Long.parseLong(items[active_large_cap_].trim());
                            values[14] = Long.parseLong(items[low_activity_cap_].trim());
                            values[15] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[4])) {
                            values[16] = Long.parseLong(items[active_cap_].trim());
                            values[17] = Long.parseLong(items[active_large_cap_].trim());
                            values[18] = Long.parseLong(items[low_activity_cap_].trim());
                            values[19] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[5])) {
                            values[20] = Long.parseLong(items[active_cap_].trim());
                            values[21] = Long.parseLong(items[active_large_cap_].trim());
                            values[22] = Long.parseLong(items[low_activity_cap_].trim());
                            values[23] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[6])) {
                            values[24] = Long.parseLong(items[active_cap_].trim());
                            values[25] = Long.parseLong(items[active_large_cap_].trim());
                            values[26] = Long.parseLong(items[low_activity_cap_].trim());
                            values[27] = Long.parseLong(items[inactive_cap_].trim());
                        }
                        
                        // Unallocated capacity is added for every row whatever its status; a row
                        // matching no status contributes only here.
                        values[28] = Long.parseLong(items[unallocated_cap_].trim());
                        poolList.put(key, values);
                    } else {
                        // The stored array is updated in place, so no second put is needed.
                        long[] previousValue = poolList.get(key);
                        if (items[volume_status_].trim().startsWith(tierName[0])) {
                            previousValue[0] += Long.parseLong(items[active_cap_].trim());
                            previousValue[1] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[2] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[3] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[1])) {
                            previousValue[4] += Long.parseLong(items[active_cap_].trim());
                            previousValue[5] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[6] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[7] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[2])) {
                            previousValue[8] += Long.parseLong(items[active_cap_].trim());
                            previousValue[9] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[10] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[11] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[3])) {
                            previousValue[12] += Long.parseLong(items[active_cap_].trim());
                            previousValue[13] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[14] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[15] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[4])) {
                            previousValue[16] += Long.parseLong(items[active_cap_].trim());
                            previousValue[17] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[18] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[19] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[5])) {
                            previousValue[20] += Long.parseLong(items[active_cap_].trim());
                            previousValue[21] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[22] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[23] += Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[6])) {
                            previousValue[24] += Long.parseLong(items[active_cap_].trim());
                            previousValue[25] += Long.parseLong(items[active_large_cap_].trim());
                            previousValue[26] += Long.parseLong(items[low_activity_cap_].trim());
                            previousValue[27] += Long.parseLong(items[inactive_cap_].trim());
                        }
                        previousValue[28] += Long.parseLong(items[unallocated_cap_].trim());
                    }
                    
    
                    //Process volume
                    if(!items[lun_id_].trim().equalsIgnoreCase("Unallocated")) {
                        // The volume key also carries volume_status so the ownership can be
                        // recovered below. A later row with an identical key replaces the earlier
                        // array instead of adding to it.
                        key = items[lun_id_].trim() + separatorTag + items[tier_].trim() + separatorTag + items[datetime_].trim() + separatorTag + items[volume_status_].trim() + separatorTag + items[physical_tier_].trim(); 
                        // Same layout as the pool array but with 28 slots, since unallocated
                        // capacity is only tracked per pool.
                        long[] values = new long[28];
                        if (items[volume_status_].trim().startsWith(tierName[0])) {
                            values[0] = Long.parseLong(items[active_cap_].trim());
                            values[1] = Long.parseLong(items[active_large_cap_].trim());
                            values[2] = Long.parseLong(items[low_activity_cap_].trim());
                            values[3] = Long.parseLong(items[inactive_cap_].trim());
                        } else if(items[volume_status_].trim().startsWith(tierName[1])) {
                            values[4] = Long.parseLong(items[active_cap_].trim());
                            values[5] = Long.parseLong(items[active_large_cap_].trim());
                            values[6] = Long.parseLong(items[low_activity_cap_].trim());
                            values[7] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[2])) {
                            values[8] = Long.parseLong(items[active_cap_].trim());
                            values[9] = Long.parseLong(items[active_large_cap_].trim());
                            values[10] = Long.parseLong(items[low_activity_cap_].trim());
                            values[11] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[3])) {
                            values[12] = Long.parseLong(items[active_cap_].trim());
                            values[13] = Long.parseLong(items[active_large_cap_].trim());
                            values[14] = Long.parseLong(items[low_activity_cap_].trim());
                            values[15] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[4])) {
                            values[16] = Long.parseLong(items[active_cap_].trim());
                            values[17] = Long.parseLong(items[active_large_cap_].trim());
                            values[18] = Long.parseLong(items[low_activity_cap_].trim());
                            values[19] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[5])) {
                            values[20] = Long.parseLong(items[active_cap_].trim());
                            values[21] = Long.parseLong(items[active_large_cap_].trim());
                            values[22] = Long.parseLong(items[low_activity_cap_].trim());
                            values[23] = Long.parseLong(items[inactive_cap_].trim());
                        } else if (items[volume_status_].trim().startsWith(tierName[6])) {
                            values[24] = Long.parseLong(items[active_cap_].trim());
                            values[25] = Long.parseLong(items[active_large_cap_].trim());
                            values[26] = Long.parseLong(items[low_activity_cap_].trim());
                            values[27] = Long.parseLong(items[inactive_cap_].trim());
                        }
                        volumeList.put(key, values);
                    } 
                }
            }
            
            //Store pool data
            List<NIPoolWorkloadCategorySampleData> poolData = new ArrayList<NIPoolWorkloadCategorySampleData>();
            Iterator keys = poolList.keySet().iterator();
            while(keys.hasNext()) {
                String key = keys.next().toString();
                long[] value = poolList.get(key);
                
                String[] keyItems = key.split(separatorTag);
                // substring(1) drops the first character of the pool id, so "P3" becomes 3. Pools
                // whose sample time fails to parse are skipped.
                int poolID = Integer.parseInt(keyItems[0].substring(1));
                int tierValue = Integer.parseInt(keyItems[1]);
                long time = parseTime(keyItems[2]);
                int physicalTier = Integer.parseInt(keyItems[3]);
                if (time == -1) {
                    continue;
                }
                
                // Every pool sample from this file is stored with data type 0.
                int dataType = 0;
                NIExtentPoolID id = new NIExtentPoolID(essID, poolID);
                poolData.add(new NIPoolWorkloadCategorySampleDataImpl(id, time, dataType, tierValue, physicalTier, value[0], value[1], value[2], value[3], 
                        value[4], value[5], value[6], value[7], value[8], value[9], value[10], value[11], value[12], value[13], value[14], value[15],
                        value[16], value[17], value[18], value[19], value[20], value[21], value[22], value[23], value[24], value[25], value[26], value[27], value[28]));
            }
            
            if (poolData.size() > 0) { 
                // All pool samples from one file go to the database in a single batch.
                databaseMgr.addPoolWorkloadCategorySamples(essID, poolData.toArray(new NIPoolWorkloadCategorySampleData[poolData.size()]));
            }
            
            //Store volume data
            List<NIBeaconExtentDistSampleData> volumeData = new ArrayList<NIBeaconExtentDistSampleData>();
            keys = volumeList.keySet().iterator();
            while(keys.hasNext()) {
                String key = keys.next().toString();
                long[] value = volumeList.get(key);
                
                String[] keyItems = key.split(separatorTag);
                // Drops the first two characters of the lun id and parses the rest as hexadecimal;
                // a remainder of "0100" gives 256. Physical tier sits at index 4 because the
                // status occupies index 3.
                int volumeID = Integer.parseInt(keyItems[0].substring(2), 16);
                int tierValue = Integer.parseInt(keyItems[1]);
                long time = parseTime(keyItems[2]);
                int physicalTier = Integer.parseInt(keyItems[4]);
                
                // Index in tierName of the status prefix, or -1 when the status matches none of
                // them.
                int ownership = -1;
                for(int i=0; i < tierName.length; i++) {
                    if(keyItems[3].startsWith(tierName[i])) {
                        ownership = i; 
                        break;
                    }
                }
                
                // Volumes whose sample time does not parse are dropped.
                if(time != -1)
                    volumeData.add(new NIBeaconExtentDistSampleDataImpl(volumeID, time, 0, tierValue, physicalTier, value[0], value[1], value[2], value[3],
                            value[4], value[5], value[6], value[7], value[8], value[9], value[10], value[11], value[12], value[13], value[14], value[15],
                            value[16], value[17], value[18], value[19], value[20], value[21], value[22], value[23], value[24], value[25], value[26], value[27], ownership));
            }
            
            if(volumeData.size() > 0) {
                // Volume samples are stored after the pool samples, so a failure while building
                // them leaves the pool batch already stored.
                databaseMgr.addVolumeCapAllocationSamples(essID, volumeData.toArray(new NIBeaconExtentDistSampleData[volumeData.size()]));
            }
        } catch(Exception e) {
            logger.throwable(e);
            return false;
        } finally{
            if (br != null) {
                try {
                    br.close();
                } catch(IOException e){
                    logger.error("Failed to close reader.");
                    logger.throwable(e);
                }
            }
        }
        
            
        return true;
    }
    
    /**
     * Reads a data-movement CSV, groups migrated capacity by pool and type into five-minute
     * buckets and stores the buckets per pool. It then forwards one update event for the changed
     * pools and records the file's origin time for the node. Rows up to the last one stored from
     * the previous file of the same node are skipped.
     */
    public boolean processDataMovementCSV(NIESSID essID, String filePath, int lparNode) {
        File file = new File(filePath);
        BufferedReader br = null;
        
        // Maps pool id and type, joined with separatorTag, to a list of [time, capacity] pairs in
        // file order.
        Map<String, List> poolList = new HashMap<String, List>();
        
        try {
            br = new BufferedReader(new FileReader(file));
            int time_ = -1;
            int pool_id_ = -1;
            int extent_capacity_ = -1;
            int type_ = -1;
            
            String sCurrentLine = null;
            String[] items = null;
            // Holds the last row read so the next file from this node can skip up to it.
            String lastLine = null;
            sCurrentLine = br.readLine();
            if(sCurrentLine == null) {
                logger.debug_general("The file " + filePath + " is empty.");
                return true;
            }
            
            items = sCurrentLine.split(",");
            if ((items != null) && (items.length > 0)) {
                for(int c=0; c < items.length; c++) {
                    String item = items[c].trim();  
                    if(item.equalsIgnoreCase("time")) {
                        time_ = c;
                    } else if (item.equalsIgnoreCase("pool_id")) {
                        pool_id_ = c;
                    } else if(item.equalsIgnoreCase("extent_capacity")) {
                        extent_capacity_ = c;
                    } else if(item.equalsIgnoreCase("type")) {
                        type_ = c;
                    }
                }
            }
                
            // All four columns are required; otherwise nothing is read and false is returned.
            if((time_ == -1) || (pool_id_ == -1) || (extent_capacity_ == -1) || (type_ == -1)) {
                logger.error("The file did not contain all items");
                return false;
            }
                
            
            boolean isRedundant = false;
            
            // Skip the records up to the last one processed before, if it is found in this file
            if(preLastRecord[lparNode] != null) {
                // When the previous last row is found, reading simply continues after it, so the
                // overlapping rows are not stored again. The comparison ignores the first column,
                // as processRecord drops it.
                while ((sCurrentLine = br.readLine()) != null) {
                    if(processRecord(sCurrentLine).equals(preLastRecord[lparNode])) {
                        isRedundant = true;
                        logger.warning("Redundance was found in the data migration CSV file " + filePath);
                        break;
                    }
                }
                
                // If the previous last row is absent, the file is reopened and the header skipped,
                // so every row is processed.
                if(!isRedundant) {
                    try {
                        br.close();
                    } catch (IOException e1) {
                        logger.error("Failed to close current reader.");
                        logger.throwable(e1);
                        br = null;
                    }
                    br = new BufferedReader(new FileReader(file));
                    // Discards the header line of the reopened file.
                    br.readLine();
                }
            } 
            
                
            // Reading starts either right after the matched row or right after the header,
            // depending on the branch above.
            while ((sCurrentLine = br.readLine()) != null) {  
                items = sCurrentLine.split(",");
                if(items == null || items.length == 0) {
                    continue;
                }
                
                // The type column becomes the tier value of the samples, so it must parse as an
                // int later.
                String key = items[pool_id_].trim() + separatorTag + items[type_].trim();
                if(poolList.get(key) == null) {
                    List value = new ArrayList();
                    String[] entrance = {items[time_].trim(),items[extent_capacity_].trim()};
                    value.add(entrance);
                    poolList.put(key, value);
                } else {
                    List value = poolList.get(key);
                    String[] previousEntrance = (String[])value.get(value.size() - 1);
                    // Only the group's newest entry is compared, so adjacent rows with the same
                    // time add up, for example "40" and "60" become "100". A time that reappears
                    // after a different one starts a new entry.
                    if (items[time_].trim().equals(previousEntrance[0])) {
                        previousEntrance[1] = String.valueOf(Integer.parseInt(previousEntrance[1]) + Integer.parseInt(items[extent_capacity_].trim()));
                    } else {
                        String[] entrance = {items[time_].trim(),items[extent_capacity_].trim()};
                        value.add(entrance);
                    }
                }
                
                // Updated for every row read, including rows added to existing groups.
                lastLine = sCurrentLine; 
            }
    
            
            // Collects the pools that received samples, for the single update event sent after all
            // groups are stored.
            Set<NIExtentPoolID> updatedPoolSet = new HashSet<NIExtentPoolID>();
            boolean isPoolUpdated = false;
            Iterator keys = poolList.keySet().iterator();
            while(keys.hasNext()) {
                List<NIPoolMigrationSampleData> currentPoolList = new ArrayList<NIPoolMigrationSampleData>();
                String key = keys.next().toString();
                List value = poolList.get(key);
                
                String[] keyItems = key.split(separatorTag);
                // The first character of the pool id is dropped ("P3" becomes 3). A type that is
                // not an int throws here, and pools already stored by earlier iterations stay
                // stored.
                int poolID = Integer.parseInt(keyItems[0].substring(1));
                int tierValue = Integer.parseInt(keyItems[1]);
                NIExtentPoolID id = new NIExtentPoolID(essID, poolID);
                
                // timeStamp is the start of the current bucket, accumulatedCap its sum, and
                // startTimeStamp the boundary that begins the next bucket.
                long startTimeStamp = -1;
                long accumulatedCap = 0;
                long timeStamp = -1;
                long tempCap = -1;
                if(value.size() == 0) {
                    continue;
                }
                
                //Init the start time
                String[] first = (String[])value.get(0);
                // A group whose first time cannot be parsed is skipped entirely.
                startTimeStamp = parseTime(first[0]);
                if(startTimeStamp == -1)
                    continue;
                
                accumulatedCap = Long.parseLong(first[1]);
                timeStamp = startTimeStamp;
                tempCap = accumulatedCap;
                // The first bucket ends one interval after the first entry's time.
                startTimeStamp = startTimeStamp + DATA_MOVEMENT_INTERVAL;
                // A group with one entry yields exactly one sample at that entry's time with its
                // capacity.
                if(value.size() == 1){
                    currentPoolList.add(new NIPoolMigrationSampleDataImpl(id, tierValue, tempCap, timeStamp, DATA_MOVEMENT_INTERVAL));
                }
                
                // Accumulate the capacity per interval
                for(int i=1; i < value.size(); i++) {
                    // Example with times in minutes: entries (0, 10), (2, 5), (6, 7). Entry 2 is
                    // before the boundary at 5, so the sum becomes 15. Entry 6 is last and past
                    // the boundary, so (0, 15) is stored and then (5, 7).
                    String[] current = (String[])value.get(i);
                    long currentTime = parseTime(current[0]);
                    if(currentTime == -1)
                        continue;
                    
                    long currentCap = Long.parseLong(current[1]);
                    
                    // The last entry must flush the open bucket, and possibly a new one, because
                    // no later entry will.
                    if(i == (value.size() - 1)) {
                        if(currentTime >= startTimeStamp) {
                            currentPoolList.add(new NIPoolMigrationSampleDataImpl(id, tierValue, accumulatedCap, timeStamp, DATA_MOVEMENT_INTERVAL));
                            timeStamp = startTimeStamp;
                            accumulatedCap = currentCap;
                            currentPoolList.add(new NIPoolMigrationSampleDataImpl(id, tierValue, accumulatedCap, timeStamp, DATA_MOVEMENT_INTERVAL));
                        } else {
                            accumulatedCap = accumulatedCap + currentCap;
                            currentPoolList.add(new NIPoolMigrationSampleDataImpl(id, tierValue, accumulatedCap, timeStamp, DATA_MOVEMENT_INTERVAL));
                        }
                    } else {
                        // A new bucket always starts exactly one interval after the previous
                        // start, however far past the boundary the entry lies.
                        if(currentTime >= startTimeStamp) {
                            currentPoolList.add(new NIPoolMigrationSampleDataImpl(id, tierValue, accumulatedCap, timeStamp, DATA_MOVEMENT_INTERVAL));
                            timeStamp = startTimeStamp;
                            accumulatedCap = currentCap;
                            startTimeStamp = timeStamp + DATA_MOVEMENT_INTERVAL;
                        } else {
                            accumulatedCap = accumulatedCap + currentCap;
                        }
                    }
                    
                }
                
                // Migration tables are prepared per pool name, "P" followed by the id, before its
                // samples are added.
                String poolName = "P" + poolID;
                if(currentPoolList.size() > 0) {
                    databaseMgr.prepareEasyTierDataMigrationTables(essID, poolName);
                    databaseMgr.addPoolMigrationSamples(essID, poolName, currentPoolList.toArray(new NIPoolMigrationSampleData[currentPoolList.size()]));
                    if(!isPoolUpdated)
                        isPoolUpdated = true; 
                    
                    updatedPoolSet.add(id);
                }
            }
            
            if(isPoolUpdated) {
                // One event names every pool that gained samples from this file.
                NIEasyTierDataUpdateEventImpl event = new NIEasyTierDataUpdateEventImpl(updatedPoolSet.toArray(new NIExtentPoolID[updatedPoolSet.size()]), "pool_migration");
                forwarder.forwardEvent(event);
            }
            
            if(lastLine != null) {
                // Set only after the whole file was parsed and stored; an exception leaves the
                // previous record in place.
                preLastRecord[lparNode] = processRecord(lastLine);
            }
        } catch (Exception e) {
            logger.throwable(e);
            return false;
        } finally{
            if (br != null) {
                try {
                    br.close();
                } catch(IOException e){
                    logger.error("Failed to close reader.");
                    logger.throwable(e);
                }
            }
        }
        
        // Runs only after a successful parse; the early returns and the catch skip it.
        long originTime = 0;
        String[] fileNames = file.getName().split("_");
        // The origin time is the fourth underscore part of the file name without ".csv", parsed as
        // yyyyMMddHHmm. Names with fewer parts record nothing.
        if(fileNames.length >= 4) {
            String time = fileNames[3].replace(".csv", "");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
            try {
                originTime = sdf.parse(time).getTime();
                // In single mode the same time is also recorded for the other node (0 maps to 1
                // and 1 to 0), so both nodes show it. A parse failure is only logged, and the
                // method still returns true.
                if(mode == DUAL_MODE) {
                    databaseMgr.addPoolMigrationTime(essID, originTime, lparNode);
                } else {
                    databaseMgr.addPoolMigrationTime(essID, originTime, lparNode);
                    int mirror = (lparNode == 0) ? (lparNode+1) : (lparNode-1);
                    databaseMgr.addPoolMigrationTime(essID, originTime, mirror);
                }
            } catch (ParseException e) {
                logger.throwable(e);
                logger.error("Failed to parse time.");
            }
        }
        
        return true;
    }
    
    /**
     * Clears the loop flag first, then interrupts so that a sleep between rounds ends at once; the
     * loop sees the flag when it next checks.
     */
    public void stopRunning() {
        running = false;
        interrupt();
    }
    
    /**
     * @return hmc vrmf
     */
    private String getHmcBundleVrmf() {
        // Empty when no enclosure is returned or a query error is caught. Otherwise it is the LIC
        // level of the first enclosure.
        String hmcBundleVrmf = "";
        try {
            NIConfigQueryResult result = phyConfigAgent.getHMCEnclosures();
            
            List hmcEnclosures = result.getResourceList();
            if (hmcEnclosures.size() > 0) {
                hmcBundleVrmf = ((NIHMCEnclosure)hmcEnclosures.get(0)).getLICLEVEL();
            }
        } catch (NIUnavailableServerException e) {
            logger.throwable(e);
        } catch (NIUnsupportedException e) {
            logger.throwable(e);
        } catch (NIUnauthorizedServerException e) {
            logger.throwable(e);
        } catch (NIServerException e) {
            logger.throwable(e);
        }
        
        return hmcBundleVrmf;
    }
    
    /**
     * @param the ess to get lpar bundle vrmf
     * @return lpar vrmf
     */
    private String getLparBundleVrmf(NIESS ess) {           
        return ess.getBundleVersion();
    }
    
    /**
     * 
     * @param the ess to check its bundle vrmf
     * @return whether HMC bundle vrmf is the same as Lpar
     */
    private boolean isBundleVrmfIdentical(NIESS ess) {
        String hmcBundleVrmf = getHmcBundleVrmf();
        String lparBundleVrmf = getLparBundleVrmf(ess);
        
        logger.debug_general("HMC bundle vrmf was " + hmcBundleVrmf + ", Lpar bundle vrmf was " + lparBundleVrmf);
        
        // Compares the HMC value up to its last dot with the same-length prefix of the Lpar value:
        // "x.y.z" gives index 3, so "x.y" must equal the first three characters. An HMC value
        // without a dot, including the empty fallback, or a null Lpar value gives false.
        int index = hmcBundleVrmf.lastIndexOf(".");
        // The length check keeps substring from throwing on a shorter Lpar value.
        if (index >= 0 && lparBundleVrmf != null && lparBundleVrmf.length() >= index
                && hmcBundleVrmf.substring(0, index).equals(lparBundleVrmf.substring(0, index))) {
            return true;
        }
        
        logger.error("The main bundle vrmf of HMC was not the same as Lpar.");
        return false;
    }
    
    /**
     * @param the ess to get serial number
     * @return the serial number
     */
    public static String getSerialNumber(NIESSID essID) {
        // Plain concatenation with no separator; the result names the ESS's checksum file.
        return (essID.getManufacturePlant() + essID.getSequence());
    }
    
    /**
     * @param fileFullPath the full path of the tar file containing the heat data
     * @param directory the directory to extract into
     * @return the name of the extracted heat data file, or null if it could not be extracted
     */
    private String unzipFile(String fileFullPath, String directory) {
        // Extracts the staged package into directory, finds the first "_heat.data.gz" file,
        // gunzips it and returns the name of the resulting "_heat.data" file. It returns null if
        // any step fails. The package is deleted in every case.
        String heatDataFileName = null;
        
        // Runtime.exec(String) splits on whitespace, so the paths must not contain spaces.
        String unzip = new StringBuilder().append("tar -xvf ").append(fileFullPath).append(" -C ").append(directory).toString();
        Process unzipProcess = null;
        Process unzipProcess2 = null;
        try {
            unzipProcess = Runtime.getRuntime().exec(unzip);
            unzipProcess.waitFor();
            if (unzipProcess.exitValue() != 0) {
                logger.error("Failed to run command " + unzip);
            } else {
                File dir = new File(directory);
                File[] fs = dir.listFiles();
                File gzfile = null;
                for (File f : fs) {
                    String n = f.getName();
                    // File.listFiles has no defined order, so if several candidates exist,
                    // whichever is listed first is used.
                    if (n.endsWith(new StringBuilder().append(RAW_HEAT_DATA_SUFFIX).append(".gz").toString())) {
                        gzfile = f;
                        break;
                    }
                }
                
                if (gzfile != null) {
                    // gunzip replaces the .gz file with the unpacked file of the same name minus
                    // ".gz"; the directory is listed again to find it.
                    String gunzip = "gunzip " + gzfile;
                    unzipProcess2 = Runtime.getRuntime().exec(gunzip);
                    unzipProcess2.waitFor();
                    if (unzipProcess2.exitValue() != 0) {
                        logger.error("Failed to run command " + gunzip);
                    } else {
                        fs = dir.listFiles();
                        File gunzipfile = null;
                        for (File f : fs) {
                            String n = f.getName();
                            if (n.endsWith(RAW_HEAT_DATA_SUFFIX)) {
                                gunzipfile = f;
                                heatDataFileName = gunzipfile.getName();
                                break;
                            }
                        }
                    }
                } else {
                    logger.error("No gz file exists.");
                }
            }
        } catch (Exception e) {
            logger.throwable(e);
            return null;
        } finally {
            // Runs on every path, so the package never outlives this call; the extracted heat file
            // is left for the caller.
            File file = new File(fileFullPath);
            if(file.exists())
                file.delete();
            
            if (unzipProcess != null) {
                unzipProcess.destroy();
            }
            if (unzipProcess2 != null) {
                unzipProcess2.destroy();
            }
        }
        
        return heatDataFileName;
    }
    
    
    /**
     * Reads the file in 1 KB chunks and returns its MD5 digest as lowercase hex, or null if
     * reading or hashing fails.
     */
    private String computeMD5(String file) {
        String value = null;
        File f = new File(file);
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int numRead = 0;
            while((numRead = is.read(buffer)) != -1){
                if (numRead > 0) {
                    digest.update(buffer, 0, numRead);
                }
            }
            
            StringBuffer md5 = new StringBuffer();
            byte[] temp = digest.digest();
            for (int i = 0; i < temp.length; i++) {  
                // Pads bytes below 0x10 with a leading zero, for example 0x0a gives "0a", so 16
                // digest bytes always give 32 characters.
                if ((0xFF & temp[i])<0x10) {  
                    md5.append("0" + Integer.toHexString((0xFF & temp[i])));  
                } else {  
                    md5.append(Integer.toHexString(0xFF & temp[i]));  
                }  
            } 
            value = md5.toString();
        } catch(Exception e) {
            logger.throwable(e);
        } finally {
            if(is != null) {
                try{
                    is.close();
                }catch(IOException e) {
                    logger.throwable(e);
                } 
            }
        }
        
        return value;
    }    
    
    
    /**
     * Linear search over the remembered checksums; true on the first exact match.
     */
    private boolean isFileHasProcessed(String code, List<MD5Identifier> md5List) {
        for(int i=0; i < md5List.size(); i++) {
            MD5Identifier current = md5List.get(i);
            if(current.getMD5().equals(code)) {
                return true;
            } 
        }
        return false;
    }
    
    
    /**
     * Prunes entries whose stored time is at least MAXIMUM_FILE_AGE old. That time comes from the
     * heat file's name, not from when it was processed.
     */
    private void removeExpiredMD5(List<MD5Identifier> md5List) {
        long currentTime = System.currentTimeMillis();
        int removedMD5Number = 0;
        
        for(Iterator it = md5List.iterator(); it.hasNext();) {
            MD5Identifier mi = (MD5Identifier)it.next();
            if(currentTime - mi.getTime() >= MAXIMUM_FILE_AGE) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                it.remove();
                removedMD5Number++;
            }
        }
        
        logger.debug_general("Removed " + removedMD5Number + " expired MD5 checksum.");
    }
    

    /**
     * Replaces one comma-separated field and rebuilds the row, for example "7,x,y" with index 0
     * and "3" gives "3,x,y". split drops trailing empty fields, so "a,b," comes back as "a,b". An
     * index past the last field leaves the row unchanged.
     */
    private String changeCSVItem(String record, int indexPos, String newCont) {
        String result = "";
        String[] infs = record.split(",");
        for(int i=0 ;i<infs.length; i++) {
            String temp = infs[i];
            if(i == indexPos) {
                temp = newCont;
            }
            
            if(i == infs.length - 1) {
                result = result + temp;
            } else {
                result = result + temp + ",";
            }
        }
        return result;
    }

    /**
     * Merge CSV files into one file in the merge directory and zip it. If combineDupRows
     * is true and there are two files, the rows of both files are written in time order
     * and the index column is renumbered. Otherwise the files are concatenated under a
     * single header.
	 * @param fileList
	 * @param csvMergeDirectory
	 * @param combineDupRows
	 */
	private void mergeCSV(List fileList, String csvMergeDirectory, boolean combineDupRows) {
		
		// An empty list does nothing; more than two files are logged and not merged.
		if (fileList.size() == 0){
			return;
		}

		// Name the merged file after the most recent of the files
		String mergedFileName = "";
		if( fileList.size() == 1){
			mergedFileName = new File((String) fileList.get(0)).getName();
		} else if ( fileList.size() == 2) {
			// The fourth underscore part of each full path, minus ".csv", is compared as a number,
			// and the larger one names the merged file. On a tie the second file's name is used.
			// The directories involved contain no underscores, so the parts come from the file
			// names.
			long tl0 = Long.parseLong(((String) fileList.get(0)).split("_")[3].replace(".csv", ""));
			long tl1 = Long.parseLong(((String) fileList.get(1)).split("_")[3].replace(".csv", ""));
			if( tl0 > tl1 ){
				mergedFileName = new File((String) fileList.get(0)).getName();
			} else {
				mergedFileName = new File((String) fileList.get(1)).getName();
			}
		} else {
			logger.error("Failed to merge CSV file due to the wrong size of files.");
			return;
		}
		
		// The merged CSV goes into the merge directory under the chosen name, is zipped at the
		// end, and is then deleted.
		String mergedFilePath = new StringBuilder(csvMergeDirectory).append(File.separator).append(mergedFileName).toString();
		
		BufferedWriter out = null;
		try {
			out = new BufferedWriter(new FileWriter(mergedFilePath));
			// Rows are interleaved by time only for exactly two files with combineDupRows; every
			// other case concatenates.
			if( combineDupRows && fileList.size() == 2) {
				long index = 0;
				BufferedReader r0 = null;
				BufferedReader r1 = null;
	            String cline0 = null;
	            String cline1 = null;
	            String cline = null;
	            String[] items = null;
					
		 		int datetime_ = -1;
				int index_ = -1;
				
				try{
					 r0 = new BufferedReader(new FileReader((String) fileList.get(0)));
				     r1 = new BufferedReader(new FileReader((String) fileList.get(1)));
				     cline0 = r0.readLine();
				     cline1 = r1.readLine();
					
					// The header comes from file0, or from file1 when file0 is empty. Both empty
					// returns before any zip is made.
					if( cline0 != null )
						cline = cline0;
					else
						cline = cline1;
							
					if( cline == null ) {
						logger.error("Failed to merge CSV file due to empty files.");
						return;
					}

					items = cline.split(",");
					for(int c=0; c < items.length; c++) {
				         String item = items[c].trim();  
				         // Matching here is exact and case-sensitive, unlike the process methods;
				         // "time" covers the data-movement files.
				         if(item.equals("datetime") || item.equals("time")) {
				        	 datetime_ = c;
				         } else if (item.equals("index")) {
				        	 index_ = c;
				         }
					}
					// Without both a time and an index column nothing is merged, and the method
					// returns before zipping.
					if( datetime_ == -1 || index_ == -1){
						logger.error("Failed to merge CSV file due to lack of item.");
						return;
					}

					// The header is written only once, before any rows.
					out.write(cline); // write the header when start
					out.newLine();
					out.flush();
					
					cline0 = r0.readLine();
					cline1 = r1.readLine();
					// Data rows are renumbered from 1 in output order.
					index++;
					
					// Two-way merge by time, taking file0's row on a tie. With file0 times 1 and 3
					// and file1 time 2, the output is 1, 2, 3 with indexes 1, 2, 3. When one side
					// runs out, the other's pending row is written and the loop ends.
					while( cline0 != null || cline1 != null ) {
						if(( cline0 == null ) && ( cline1 != null )){ // current pointer goes to file1
							out.write(changeCSVItem(cline1, index_, String.valueOf(index)));
							out.newLine();
							out.flush();
							index++;
							break;
						}
						if(( cline1 == null ) && ( cline0 != null )) { // current pointer goes to file0
							out.write(changeCSVItem(cline0, index_, String.valueOf(index)));
							out.newLine();
							out.flush();
							index++;
							break;
						}

						// parseTime returns -1 for a value it cannot read, so such a row sorts as
						// earliest.
						String[] cli0 = cline0.split(","); 
						String[] cli1 = cline1.split(",");

						// Write the earlier row first and renumber the index
						if(parseTime(cli0[datetime_]) > parseTime(cli1[datetime_])) { // file0 is greater than file1
							out.write(changeCSVItem(cline1, index_, String.valueOf(index)));
				            index++;
				            cline1 = r1.readLine();
						} else {
							out.write(changeCSVItem(cline0, index_, String.valueOf(index)));
				            index++;
				            cline0 = r0.readLine();
				        }
						out.newLine();
						out.flush();
					} // while( cline0 != null || cline1 != null ) 

					// Copies the rest of file0 if file1 ran out first; an exhausted reader yields
					// nothing here.
					while((cline0 = r0.readLine()) != null) {
						out.write(changeCSVItem(cline0, index_, String.valueOf(index)));
						out.newLine();
						out.flush();
				        index++;
					}
						
					while((cline1 = r1.readLine()) != null) {
						out.write(changeCSVItem(cline1, index_, String.valueOf(index)));
						out.newLine();
						out.flush();
				        index++;
					}
				
				}catch(Exception e) {
					// An error while combining is logged, and the partly written file is still
					// closed and zipped below.
					logger.throwable(e);
				}finally{
			    	if(r0 != null){
			    		try{
			    			r0.close();
			    		} catch(IOException e){
			    			logger.throwable(e);
			    		}
			    	}
			    	
			    	if(r1 != null){
			    		try{
			    			r1.close();
			    		} catch(IOException e){
			    			logger.throwable(e);
			    		}
			    	}
			    }
			} else {
				String cline = null;
	            // Concatenation keeps the first non-empty file's header and treats the first line
	            // of each later file as a header to skip.
	            int i = 0;
	            boolean head = true;
				while( i < fileList.size() ) { 
					String cfile = (String) fileList.get(i);
					BufferedReader r0 = null;
					try{
						r0 = new BufferedReader(new FileReader(cfile));
						cline = r0.readLine();
						// The continue still passes through the finally block, where i is
						// advanced, so an empty file does not stall the loop.
						if(cline == null) {
							logger.warning("The file " + cfile + " was empty.");
							continue;
						}
							
						if( head ) {
							out.write(cline);
							head = false;
							out.newLine();
							out.flush();
						}
							
						while (( cline = r0.readLine()) != null) {
							out.write(cline);
							out.newLine();
							out.flush();
						}

					}catch(Exception e) {
						logger.throwable(e);
					}finally{
						// The counter moves here so that every path, including continue and
						// exceptions, advances to the next file.
						i++;
				    	if(r0 != null){
				    		try{
				    			r0.close();
				    		} catch(IOException e){
				    			logger.throwable(e);
				    		}
				    	}
				    }
				} 
			}
		}catch(IOException e){
			// Failure to create the merged file returns before zipping.
			logger.throwable(e);
			return;
		}finally{
			if(out != null){
				try{
					out.close();
				}catch(IOException e){
					logger.throwable(e);
				}
			}
		}
		
		// Zip the merged file
		String mergedFileNameZip = mergedFileName.replace(".csv", ".zip");
		// The zip keeps the marker in its name, so the next round's removeFile on the merge
		// directory clears it.
		fServiceAgent.generateZipFile(csvMergeDirectory, mergedFileNameZip, mergedFilePath);	
		// After we zip it, we can delete this csv file
		new File(mergedFilePath).delete();
		
 	}
	
	/**
	 * Read StatToolPullInterval from the touch file.
	 * @return the interval string read from the touch file, or null
	 */
	private String getEasyTierDataQueryInterval() {
	    // Returns the first line of the touch file, or null when the file is missing, empty or
	    // unreadable.
	    String interval = null;
	    File file = new File(NIEasyTierHeatDataProcessThread.STAT_TOOL_PULL_INTERVAL_TOUCH_FILE);
	    BufferedReader br = null;
        if (file.exists()) {
            try {
                br = new BufferedReader(new FileReader(file));
                interval = br.readLine();
                if (interval == null)
                	logger.warning("The String value of easy tier query interval read from the touch file is empty, use the default value.");
                else
                	logger.debug_general("The String value of easy tier query interval read from the touch file is " + interval);
            } catch (Exception e) {
                logger.error("Fail to read easy tier data query interval from touch file, use the default value.");
                logger.throwable(e);
            } finally{
                if(br != null) {
                    try {
                        br.close();
                    } catch(IOException e) {
                        logger.error("Failed to close reader.");
                        logger.throwable(e);
                    }
                }
            }
        }
        return interval;
	}
	
    /**
     * Sets up the checksum files and tables once per ESS, then repeats rounds until stopped. Each
     * round refreshes the ESS list and, per ESS with matching bundle levels, pulls raw and then
     * sublun data from node 0 and node 1. It converts and stores new files, merges the node CSV
     * files, prunes and saves the checksum list, purges expired samples, and sleeps.
     */
    public void run() {
                
        // Retries back to back with no pause until a query succeeds.
        while(essArrays == null) {
            queryEssIDs();
        }
        
        // Runs once per ESS known at startup; an ESS that appears later is only picked up by the
        // loop below.
        for(NIESS ess : essArrays) {
           
            NIESSID essID = (NIESSID)ess.getID();
            String serialNumber = getSerialNumber(essID);
            //Create MD5 checksum file 
            try {
                touchFile(EASY_TIER_HEAT_DATA_FILE_NAME_PREFIX + appendSeparator + serialNumber);
            } catch(IOException e) {
                logger.throwable(e);
            }
            
            //Create the easy tier data tables
            databaseMgr.prepareEasyTierDataTables(essID);
        }
        
        // Replaced by the file contents for each ESS during the first round; afterwards the same
        // in-memory list carries over.
        List<MD5Identifier> md5List = new ArrayList<MD5Identifier>();
        
        while(running) {
            try{
                // A failed refresh leaves essArrays unchanged, so the previous list is processed.
                queryEssIDs();

                for(NIESS ess : essArrays) {
                    
                    NIESSID essID = (NIESSID)ess.getID();
                    //Check whether the bundle vrmf of HMC and Lpar is identical.
                    if(!isBundleVrmfIdentical(ess)) {
                        // An ESS whose bundle level differs from the HMC's is skipped for the
                        // whole round, including checksum saving and sample purging.
                        continue;
                    } 
                    
                    if(isFirstRound) {
                        md5List = getLastMD5List(EASY_TIER_HEAT_DATA_FILE_NAME_PREFIX + appendSeparator + getSerialNumber(essID));
		    }
                   
                    List<String> workloadCategoryCSVFileList = new ArrayList<String>();
                    List<String> dataMigrationCSVFileList = new ArrayList<String>();
                    List<String> skewCurveCSVFileList = new ArrayList<String>();
                    
                    // Reset before each ESS; a sublun conversion reporting single cluster mode
                    // lowers it.
                    mode = DUAL_MODE;
                    
                    for(int lparNode : lparNodes) {
                        logger.debug_general("Start to process heat data from Lpar" + lparNode);
                      
                        // i indexes both HEAT_DATA_DIR and HEAT_DATA_FILE_NAME, so index 0 is the
                        // raw package and index 1 the sublun file.
                        for (int i = 0; i < HEAT_DATA_DIR.length; i++) {
                            String heatDataFullPath = null;
                            
                            NIExportFileResult exportFileResult = pullHeatDataFromLparToHMC(essID, HEAT_DATA_DIR[i], new String[] {HEAT_DATA_FILE_NAME[i]}, lparNode);
                            if (!exportFileResult.isSuccessful()) {
                                logger.error("Failed to pull heat data from LPAR " + HEAT_DATA_DIR[i] + " to HMC");
                            } else {
                                if(i == 0) { // first check the raw heat file
                                    // Path of the renamed package on the HMC; unzipFile deletes it
                                    // whether or not extraction works.
                                    String heatDataFileNameTar = exportFileResult.getFileSourceNode() + exportFileResult.getRelativeFileName();
                                    String heatFileName = unzipFile(heatDataFileNameTar, EASY_TIER_DATA_DIRECTORY_ON_HMC);
                                    if(heatFileName == null) {
                                        continue;
                                    }
                                    heatDataFullPath = exportFileResult.getFileSourceNode() + heatFileName;
                                    String md5 = computeMD5(heatDataFullPath);
                                    // A file already seen is deleted and not converted again.
                                    if(isFileHasProcessed(md5, md5List)) {
                                        logger.warning("Ingnore the raw heat file " + heatFileName + " as it was processed before.");
                                        File f = new File(heatDataFullPath);
                                        if(f.exists()) {
                                            f.delete();
                                        }
                                        continue;
                                    }
                                    //split the heat file name by "_" and get the timestamp 
                                    String[] s = heatFileName.split("_"); 
                                    // The raw file name must start with a 14-digit stamp before
                                    // its first underscore. A ParseException escapes to the outer
                                    // catch and ends this round.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    Date date = sdf.parse(s[0]);
                                    // The checksum is recorded before conversion, so a file whose
                                    // conversion fails is not retried in later rounds.
                                    md5List.add(new MD5Identifier(md5, date.getTime()));
                                
                                } else if (i == 1) { // second check the sublun heat file
                                    String fileName = exportFileResult.getRelativeFileName();
                                    heatDataFullPath = exportFileResult.getFileSourceNode() + exportFileResult.getRelativeFileName();
                                    String md5 = computeMD5(heatDataFullPath);
                                    if(isFileHasProcessed(md5, md5List)) {
                                        logger.warning("Ingnore the sublun heat file " + fileName + " as it was processed before.");
                                        File f = new File(heatDataFullPath);
                                        if(f.exists()) {
                                            f.delete();
                                        }
                                        continue;
                                    }
                                    //remove the suffix and split the heat file name by "_" and get the timestamp 
                                    String[] s = fileName.substring(0,fileName.length()-5).split("_");
                                    // After the five-character ".data" suffix is removed, the
                                    // third underscore part is the stamp that
                                    // pullHeatDataFromLparToHMC inserted.
                                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                    Date date = sdf.parse(s[2]);
                                    md5List.add(new MD5Identifier(md5, date.getTime()));
                                }
                            
                                logger.debug_general("The full path of heat data is " + heatDataFullPath);
                                Date date = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                                String currentTime = sdf.format(date);
                                // Each conversion gets its own output directory named after the
                                // current second. It is removed by delDirectory on failure, or by
                                // copyCSVFile after the copy.
                                String outputDir = EASY_TIER_DATA_DIRECTORY_ON_HMC + currentTime;
                                if (!convertHeatDataIntoCSV(outputDir, heatDataFullPath, lparNode, (i != 0))) {
                                    delDirectory(outputDir);
                                } else {
                                    //Move CSV files to the lpar CSV directory
                                    String sourceCSVDir = outputDir + File.separator + CSV_RELATIVE_DIRECTORY;
                                    String targetDir = EASY_TIER_DATA_CSV_DIRECTORYS[lparNode];
                                    
                                    // The node directory is cleared before each copy, so when both
                                    // raw and sublun files convert in one round, the sublun files
                                    // replace the raw ones there. Both have already been stored in
                                    // the database.
                                    removeFile(targetDir);
                                    List<File> fileList = copyCSVFile(sourceCSVDir, targetDir);
                                    for(File f : fileList) {
                                        String fileName = f.getName();
                                        String filePath = f.getAbsolutePath();
                                        
                                        // Workload-category and data-movement files are parsed
                                        // immediately, and their return values are ignored.
                                        // Skew-curve files are only listed for merging.
                                        if(fileName.indexOf("workload_ctg") != -1){
                                            workloadCategoryCSVFileList.add(filePath);
                                            logger.debug_general("Processing workload category CSV file " + fileName);
                                            processWorkloadCategoryCSV(essID, filePath, lparNode);
                                        } else if(fileName.indexOf("data_movement") != -1) {
                                            dataMigrationCSVFileList.add(filePath);
                                            logger.debug_general("Processing data movement CSV file " + fileName);
                                            processDataMovementCSV(essID, filePath, lparNode);
                                        } else if(fileName.indexOf("skew_curve") != -1) {
                                            skewCurveCSVFileList.add(filePath);
                                        }
                                    }
                                }
                            }
                        }//end check raw heat or sublun loop
                    } //end for lparn loop
                    
                    // When there is no new added heat file, the workloadCategoryCSVFileList contains no added new files, so no new files
                    // need to be merged and combined. 
		    	
                    // Done with original lpar CSV files, merge and export them
                    if(workloadCategoryCSVFileList.size() > 0) {
                        // The lists are refilled from the node directories, so the merge includes
                        // the latest files of both nodes even when only one produced new output.
                        workloadCategoryCSVFileList.clear();
			dataMigrationCSVFileList.clear();
			skewCurveCSVFileList.clear();
                        
                        String [] lparCSVFiles; 
                        // start to merge CSV files which are same type 
                        if( mode == DUAL_MODE) {
                            // Dual mode merges both node directories; single mode, below, uses
                            // only the directory at index mode.
                            lparCSVFiles = EASY_TIER_DATA_CSV_DIRECTORYS;
                        } else {
                            lparCSVFiles = new String[1];
                            lparCSVFiles[0]= EASY_TIER_DATA_CSV_DIRECTORYS[mode];
                        }
                        
                        for( String cSVMergeDirectory: lparCSVFiles ){ 
                            File fileDir = new File(cSVMergeDirectory);
                            File[] files = fileDir.listFiles();
                            for(int i=0; i < files.length; i++) {
                                String fileName = files[i].getName();
                                
                                if(fileName.indexOf("workload_ctg") != -1) {
                                    workloadCategoryCSVFileList.add(files[i].getAbsolutePath()); 
                                } else if(fileName.indexOf("data_movement") != -1) {
                                    dataMigrationCSVFileList.add(files[i].getAbsolutePath()); 
                                } else if(fileName.indexOf("skew_curve") != -1) {
                                    skewCurveCSVFileList.add(files[i].getAbsolutePath());
                                } 
                            }
                        }
			
			// Clears old exports, including earlier zips, whose names carry the same markers.
			removeFile(CSV_MERGE_DIRECTORY);
                        
                        // Merging workloadCategoryCSVFileList into one CSV file
                        // no combine rows requested
                        mergeCSV(workloadCategoryCSVFileList, CSV_MERGE_DIRECTORY, false );
                        // Merging dataMigrationCSVFileList into one CSV file
                        // with combine rows requested
                        mergeCSV(dataMigrationCSVFileList, CSV_MERGE_DIRECTORY , true);
                        // Merging skewCurveCSVFileList into one CSV file
                        // with no requested combine rows
                        mergeCSV(skewCurveCSVFileList, CSV_MERGE_DIRECTORY, false);
                    }
                    
                    
                    removeExpiredMD5(md5List);
                    // The list is pruned and saved for each processed ESS every round, even when
                    // nothing new arrived.
                    writeMD5ToFile(md5List, EASY_TIER_HEAT_DATA_FILE_NAME_PREFIX + appendSeparator + getSerialNumber(essID));
                    //Clean expired metrics data
                    databaseMgr.removeEasyTierExpiredSamples(essID);
                }

                // Cleared after every ESS has been handled, so later rounds stop reading checksum
                // files.
                isFirstRound = false;
                try {
                    // Falls back to this default whenever the touch file is missing, empty,
                    // unreadable or not a number.
                    int intervalMs = EASY_TIER_DATA_QUERYING_INTERVAL;
                    File file = new File(NIEasyTierHeatDataProcessThread.STAT_TOOL_PULL_INTERVAL_TOUCH_FILE);
                    if (file.exists()) {
                    	// Try to read user's input (in hours) to configure the query time from file
                        // if it is available and it is valid.

                        String intervalString = getEasyTierDataQueryInterval();
                        if (intervalString != null) {
                            try {
                            	// Hours to ms: "0.5" gives 1,800,000. The float-to-int cast
                            	// saturates, so values above about 596.5 hours become
                            	// Integer.MAX_VALUE ms.
                            	intervalMs = (int)(Float.parseFloat(intervalString.trim()) * 60 * 60 * 1000);
                            } catch (NumberFormatException e) {
                                logger.error("Invalid setting: " + intervalString + ", use the default value");
                            }
                        }
                    }
                    logger.debug_general("Easy tier data query interval is set to " + intervalMs + "ms.");
                    // stopRunning interrupts this sleep, and the handler below tells a requested
                    // stop apart from an unexpected interrupt.
                    sleep(intervalMs);
                } catch(InterruptedException e) {
                    if (!running) {
                        logger.debug_general("NIEasyTierHeatDataProcessThread is stopped.");
                    } else {
                        logger.throwable(e);
                    }
                }     
       
            } catch (Exception e) {
                // Any other exception from the round is logged and the loop starts the next round
                // immediately, without the sleep.
                logger.error("Exceptions thrown when process and store the easy tier heat data.");
                logger.throwable(e);
            }                       
        }// while running     
    }
    
    /**
     * Pairs a heat file's MD5 checksum with the epoch time taken from its name. The time decides
     * when removeExpiredMD5 forgets the entry, and both values are saved on one line by
     * writeMD5ToFile.
     */
    public class MD5Identifier{
        private String md5;
        private long time;
        
        public MD5Identifier(String md5, long time) {
            this.md5 = md5;
            this.time = time;
        }
        
        public long getTime() {
            return this.time;
        }
        
        public String getMD5() {
            return this.md5;
        }
        
    }
    
    
}
