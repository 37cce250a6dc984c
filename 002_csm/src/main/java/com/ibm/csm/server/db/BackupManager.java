package com.ibm.csm.server.db;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.hw.base.Capacity;
import com.ibm.csm.common.hw.base.CapacityType;
import com.ibm.csm.common.permission.DatabaseBackupPermission;
import com.ibm.csm.common.results.FileListResult;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.hw.pst.PSTCopierMgr;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.session.polling.AutoBackupMonitor;
import com.ibm.csm.server.util.FileUtils;
import com.ibm.csm.server.util.ZipTools;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class BackupManager {

    /**
     * File name prefix of user-created backups.
     */
    private static final String BACKUP_HEADER = "csmBackup_";

    private static final String AUTO_BACKUP_HEADER = "csmAutoBackup_";

    /**
     * Default backup location: /${installdir}/database/backup
     */
    private static final String DEFAULT_BACKUP_LOCATION = "database/backup";

    /**
     * Default autobackup location: /${installdir}/database/autobackup
     */
    private static final String DEFAULT_AUTO_BACKUP_LOCATION = "database/autobackup";

    /**
     * Location holding licenses relative to the CSM Server install directory
     */
    private static final String LICENSE_FILES_LOCATION = "license";

    /**
     * Location holding properties relative to the CSM Server install directory
     */
    private static final String PROPERTIES_FILES_LOCATION = "properties";

    /**
     * Location of the single bootstrap.properties file relative to the CSM Server install directory
     */
    private static final String BOOTSTRAP_PROPERTIES_FILE_LOCATION = "bootstrap.properties";

    /**
     * Location holding etc files relative to the CSM Server install directory
     */
    private static final String ETC_FILES_LOCATION = "etc";

    /**
     * Location holding resources files relative to the CSM Server install directory
     */
    private static final String RESOURCES_SECURITY_LOCATION = "resources/security";

    /**
     * Location holding jvm.options file relative to the CSM Server install directory
     */
    private static final String JVM_OPTIONS_LOCATION = "jvm.options";

    /**
     * Location holding the CSMServer registries.xml files relative to the CSM Server install
     * directory
     */
    private static final String CSMSERVER_REGISTRIES_LOCATION = "registries";

    /**
     * Location holding the files relative to the csmAuth install directory
     */
    private static final String CSMAUTH_LOCATION = "../csmAuth/";

    /**
     * Location holding CSMAuth registries files relative to the csmAuth install directory
     */
    private static final String CSMAUTH_REGISTRIES_LOCATION = "../csmAuth/registries";

    /**
     * Location of the CSMAuth bootstrap.properties file relative to the csmAuth install directory
     */
    private static final String CSMAUTH_BOOTSTRAP_LOCATION = "../csmAuth/bootstrap.properties";

    /**
     * Location holding the repcli.properties file relative to the CSM Server install directory
     */
    private static final String REPCLI_FILES_LOCATION = "../../../../../CLI/repcli.properties";

    /**
     * Location holding the rmserver.properties file relative to the CSM Server install directory
     */
    private static final String CSMCLI_RMSERVERPROPERTIES_LOCATION = "../../../../../CLI/rmserver.properties";

    /**
     * Location holding the javaoptions.properties file relative to the CSM Server install directory
     */
    private static final String CSMCLI_JAVAOPTIONS_LOCATION = "../../../../../CLI/javaoptions.properties";

    /**
     * Location holding the csmcli-auth.properties file relative to the CSM Server install directory
     */
    private static final String CSMCLI_AUTHPROPS_LOCATION = "../../../../../CLI/csmcli-auth.properties";

    /**
     * Default maximumn of auto-created backup files.
     */
    private static final int DEFAULT_MAX_NUM_AUTOBACKUPS = 5;

    /**
     * Default maximumn of user-created backup files.
     */
    private static final int DEFAULT_MAX_NUM_BACKUPS = 20;

    /**
     * Singleton backup manager.
     */
    private static BackupManager bm = null;

    private static final Object BM_LOCK = new Object();

    /*
     * Flag indicating whether there is a need to back up the database. We don't want to
     * auto-backup if no changes have happened.
     */
    private AtomicBoolean isAutoBackupNeeded = new AtomicBoolean(false);

    /**
     * Backup path where user-created backups are saved.
     */
    private String backupPath;

    public static BackupManager getBackupManager() {
        synchronized (BM_LOCK) {
            if (bm == null) {
                bm = new BackupManager();
            }
        }

        return bm;
    }

    protected BackupManager() {
        // The manual backup path is read once here and can be replaced through setBackupPath. The
        // auto path is re-read from configuration on every call.
        backupPath = CSMConfiguration.get("db.backup.location", DEFAULT_BACKUP_LOCATION);
    }

    public void setBackupPath(String backupPath) {
        this.backupPath = backupPath;
    }

    /**
     * Returns the database backup path.
     * 
     * @param autoGenerated - whether this is returning the path for the auto backups or user
     *        generated backups.
     */
    private String getBackupPath(boolean autoGenerated) {

        if (!autoGenerated) {
            return this.backupPath;
        } else {
            return CSMConfiguration.get("db.autobackup.location", DEFAULT_AUTO_BACKUP_LOCATION);
        }
    }

    /**
     * Check the permission of the calling user.
     */
    protected void checkPermission() {
        CSMAccessController.checkPermission(new DatabaseBackupPermission());
    }

    public RMCmdResult autobackupDB() throws CSMException {

        // Trimming runs only after a successful backup, so a failed backup never removes older
        // ones.
        RMCmdResult result = backupDB(true);
        if (result.isSuccessful()) {
            trimBackupFiles(true);
        }
        return result;
    }

    /**
     * Initiates a backup of the currently running replication database
     * 
     * @throws CSMException
     */
    public RMCmdResult backupDB() throws CSMException {

        // Trimming runs only after a successful backup, so a failed backup never removes older
        // ones.
        RMCmdResult result = backupDB(false);
        if (result.isSuccessful()) {
            trimBackupFiles(false);
        }
        return result;
    }

    public RMCmdResult backupDB(boolean autoGenerated) throws CSMException {

        RMLog.log.entry(this, "backupDB");

        // The permission is checked before any work, for automatic backups as well as manual ones.
        checkPermission();

        // A failure to refresh the PST copier is only logged and does not stop the backup.
        refreshPSTCopierConfig(); // make sure we have data...
        try {
            /*
             * Build the backup file name.
             */
            String fileName = buildBackupName(autoGenerated);

            // Relative paths such as the defaults resolve against the process working directory.
            String fullFilePath = getBackupPath(autoGenerated) + File.separator + fileName;

            try {
                DBService.backupDB(fullFilePath);
            } catch (UnsupportedOperationException uoe) {
                // Only an unsupported backup operation maps to IWNR1906E; every other failure maps
                // to IWNR1907E below.
                return new RMCmdResult("IWNR1906E", new String[0]);
            }

            /*
             * The backup created by the above needs to be zipped. The backup is written into a
             * directory; its first sub-dir holds the database backup - that is what we zip up.
             */
            File backup = new File(fullFilePath);
            // listFiles() returns null when the path is not a directory and an empty array when
            // the directory is empty. Either way fs[0] throws, and the Throwable handler turns
            // that into IWNR1907E.
            File[] fs = backup.listFiles();

            String dbName = fs[0].getName(); //just take the first one. There should only be one.

            String zipRoot = fullFilePath + File.separator + dbName;

            // The zip is written beside the backup directory under the same name plus ".zip", for
            // example csmBackup_<timestamp>.zip.
            File zip = new File(fullFilePath + ".zip");
            String zipFile = zip.getCanonicalPath();

            RMLog.log.trace(this, "backupDB", "ZIP up " + zipRoot + " to " + zipFile);

            ZipTools zt = new ZipTools();
            zt.zipDirectory(zipFile, getAllDirsToZip(zipRoot, autoGenerated));

            /*
             * The backup directory that was created needs to be removed once it has been zipped.
             */
            RMLog.log.trace(this, "backupDB", "ZIP complete. Delete original. " + fullFilePath);
            // The source directory is removed only after zipping returns. If zipping throws, the
            // directory stays and the result is IWNR1907E.
            FileUtils.deleteFile(fullFilePath);
            RMLog.log.exit(this, "backupDB");

            return new RMCmdResult("IWNR1905I", new String[]{
                zipFile
            });
        } catch (Throwable t) {

            RMLog.log.exception(this, "backupDB", t);
            return new RMCmdResult("IWNR1907E", new String[0]);
        }
    }

    /**
     * The database directory is always the first entry. If a later step throws, the entries added
     * so far are returned.
     */
    private String[] getAllDirsToZip(String dbFile, boolean autobackup) {
        final String METHOD = "getAllDirsToZip";
        ArrayList<String> files = new ArrayList<String>();
        files.add(dbFile);

        try {
            boolean zipAdditionalServerFiles = true;
            // Auto and manual backups each have their own switch, and both default to including
            // the extra files.
            if (autobackup) {
                zipAdditionalServerFiles = CSMConfiguration.get("com.ibm.csm.server.autobackup.additionalfiles", true);
            } else {
                zipAdditionalServerFiles = CSMConfiguration.get("com.ibm.csm.server.backup.additionalfiles", true);
            }

            if (zipAdditionalServerFiles) {
                // These are directories relative to the current install directory...
                files.add(LICENSE_FILES_LOCATION);
                files.add(PROPERTIES_FILES_LOCATION);
                files.add(BOOTSTRAP_PROPERTIES_FILE_LOCATION);
                files.add(ETC_FILES_LOCATION);
                files.add(RESOURCES_SECURITY_LOCATION);
                // This resolves to "../csmAuth/resources/security".
                files.add(CSMAUTH_LOCATION + RESOURCES_SECURITY_LOCATION);
                files.add(JVM_OPTIONS_LOCATION);
                files.add(CSMSERVER_REGISTRIES_LOCATION);
                files.add(CSMAUTH_REGISTRIES_LOCATION);
                files.add(CSMAUTH_BOOTSTRAP_LOCATION);
                
                // Here substring(3) turns "../../../../../CLI/repcli.properties" into
                // "../../../../CLI/repcli.properties", four levels up instead of five.
                if(DBService.isZOS()) { 
                    /*
                     * On z/OS the CLI files are one directory level closer, so substring(3)
                     * drops the leading "../".
                     */
                    RMLog.log.trace(this, METHOD, "ZOS install detected, remove a dir " 
                            + REPCLI_FILES_LOCATION.substring(3));
                    files.add(REPCLI_FILES_LOCATION.substring(3));
                    files.add(CSMCLI_RMSERVERPROPERTIES_LOCATION.substring(3));
                    files.add(CSMCLI_JAVAOPTIONS_LOCATION.substring(3));
                    files.add(CSMCLI_AUTHPROPS_LOCATION.substring(3));                    
                } else {
                    files.add(REPCLI_FILES_LOCATION);
                    files.add(CSMCLI_RMSERVERPROPERTIES_LOCATION);
                    files.add(CSMCLI_JAVAOPTIONS_LOCATION);
                    files.add(CSMCLI_AUTHPROPS_LOCATION);
                }
            }
        } catch (Throwable e) {
            Log.exception(this, METHOD, e);
        }

        return files.toArray(new String[files.size()]);
    }

    public void restoreDB() {}

    public FileListResult getBackupList(boolean autoGenerated) {
        final String METHOD = "getBackupList";
        Log.entry(this, METHOD);

        FileListResult result = new FileListResult();

        try {
            ArrayList<File> files = new ArrayList<File>();
            HashMap<File, Capacity> capacities = new HashMap<File, Capacity>();

            File backupDir = new File(getBackupPath(autoGenerated));
            // A missing directory yields an empty list that still reports IWNR1911I. If listFiles
            // returns null, Arrays.asList throws and the result is IWNR1912E.
            if (backupDir.isDirectory()) {
                files.addAll(Arrays.asList(backupDir.listFiles(
                        new DatabaseBackupFilter(autoGenerated))));
            }

            for (File file : files) {
                // File.length() is 0 for a file that vanished after it was listed.
                capacities.put(file, new Capacity(CapacityType.BYTES, file.length()));
            }

            Log.trace(this, METHOD, "Found " + files.toString());

            result.setFiles(files);
            result.setCapacities(capacities);
            result.setMsgKey("IWNR1911I");
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR1912E");
        }

        return result;
    }

    private String buildBackupName(boolean autoGenerated) {
        String header = BACKUP_HEADER;
        if (autoGenerated) {
            header = AUTO_BACKUP_HEADER;
        }

        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // fixed-width pattern keeps names in time order when sorted as text. Two backups in the
        // same millisecond get the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmssSSS");
        String timeStamp = sdf.format(new Date());
        return header + timeStamp;
    }

    /**
     * Trim the backup directory down to contain a fixed number of backup files.
     * 
     * @param autoGenerated - whether to trim the auto backups or the user generated backups
     */
    private void trimBackupFiles(boolean autoGenerated) {
        String METHOD = "trimBackupFiles";
        Log.entry(this, "trimBackupFiles");
        try {
            int maxFiles = -1;
            File dir = null;
            FilenameFilter filter = null;

            if (autoGenerated) {
                maxFiles =
                        CSMConfiguration.get("server.autobackup.maxbackups",
                                DEFAULT_MAX_NUM_AUTOBACKUPS);
                dir = new File(getBackupPath(true));
                filter = new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        return name.startsWith(AUTO_BACKUP_HEADER);
                    }
                };
            } else {
                maxFiles =
                        CSMConfiguration.get("server.backup.maxbackups",
                                DEFAULT_MAX_NUM_BACKUPS);
                dir = new File(getBackupPath(false));
                filter = new FilenameFilter() {

                    public boolean accept(File dir, String name) {
                        return name.startsWith(BACKUP_HEADER);
                    }
                };

            }
            // This filter counts every entry whose name starts with the prefix, zipped or not.
            // That is broader than DatabaseBackupFilter, which requires ".zip".
            File[] files = dir.listFiles(filter);
            if (files != null) {

                // For example, a limit of 5 with 7 matching files gives deleteUpTo 2, so the two
                // oldest are deleted. A limit of 0 or below deletes every matching file.
                if (files.length > maxFiles) {
                    // over the max number of files...deleting extra backup files
                    Arrays.sort(files, new FileModifiedComparator());
                    Log.trace(this, "trimBackupFiles",
                            "over the max number of files...deleting extra backup files");
                    int i = 0;
                    int deleteUpTo = files.length - maxFiles;

                    for (File file : files) {
                        if (i >= deleteUpTo) {
                            break;
                        }
                        Log.trace(this, "trimBackupFiles", "deleting file " + file.getName());
                        try {
                            // A failed delete is only logged and still counts toward deleteUpTo,
                            // so fewer files than intended may be removed.
                            if (!file.delete()) {
                                Log.trace(this, "trimBackupFiles", "could not detele file " +
                                        file.getName());
                            }
                        }
                        catch (Exception e) {
                            Log.exception(this, "trimBackupFiles", "could not delete file " +
                                    file.getName(), e);
                        }
                        i++;
                    }
                }
                else { // all is fine (<= maxFiles)
                    Log.trace(this, "trimBackupFiles",
                            "only " + files.length + " backups exist...no need to delete any");
                }
            }
        }
        catch (Exception e) {
            Log.exception(this, "trimBackupFiles", e);
        }
        Log.exit(this, "trimBackupFiles");
    }

    /**
     * Class for comparing File objects by their last modified time.
     */
    public static class FileModifiedComparator implements Comparator<File> {

        /**
         * This orders files ascending by time. A missing file reports lastModified 0 and so sorts
         * first.
         */
        public int compare(File file1, File file2) {
            if (file1.lastModified() > file2.lastModified())
                return 1;
            if (file1.lastModified() < file2.lastModified())
                return -1;
            return 0;
        }
    }

    /**
     * Checks whether a backup is needed. If it is, it toggles the flag and returns true.
     */
    public boolean toggleIfAutoBackupisNeeded() {
        /*
         * Toggle the true to false if it is set. Use this result to see if there are differences.
         */
        return isAutoBackupNeeded.compareAndSet(true, false);
    }

    /**
     * Setting the flag is idempotent. It stays set until toggleIfAutoBackupisNeeded consumes it,
     * and only one concurrent caller of that method sees true.
     */
    public void autoBackupIsNeeded() {
        /*
         * It only needs to be turned on if it is off.
         */
        isAutoBackupNeeded.compareAndSet(false, true);
    }

    public void autoBackupIsNeeded(AutoBackupMonitor.BackupOrRefreshEvent event) {
        final String METHOD = "autoBackupIsNeeded";
        // The event is used only for logging, and a null event throws here.
        Log.entry(this, METHOD, "autobackupIsNeeded for event " + event.toString());
        autoBackupIsNeeded();
    }

    private void refreshPSTCopierConfig() {
        final String METHOD = "refreshPSTCopierConfig";
        try {
            PSTCopierMgr pstCopierMgr = CSM.getPSTCopierManager();
            // If no PST copier manager exists, the resulting exception is caught and logged below.
            PSTCopierCmdResult cmdResult = pstCopierMgr.refreshPSTCopier();
            Log.trace(this, METHOD, cmdResult.toString());
            Log.message(this, METHOD, cmdResult);
        } catch (Exception e) {
            Log.exception(this, "exception", e);
        }
    }

    /**
     * Filename filter class for db backup files.
     */
    private static class DatabaseBackupFilter implements FilenameFilter {

        private boolean auto;

        public DatabaseBackupFilter(boolean auto) {
            this.auto = auto;
        }

        public boolean accept(File dir, String name) {
            String header = BACKUP_HEADER;
            if (auto) {
                header = AUTO_BACKUP_HEADER;
            }

            // \p{Print} is printable ASCII only. A name needs the prefix, at least one such
            // character, and a trailing ".zip", and the whole name must match. A bare
            // "csmBackup_.zip" or a name with non-ASCII characters is never listed.
            String matchingExpression = header + "\\p{Print}+\\.zip";

            return name.matches(matchingExpression);
        }
    }
}
