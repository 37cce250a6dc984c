package com.ibm.csm.server.license;

import com.ibm.csm.common.license.FeatureLicense;
import com.ibm.csm.common.license.InvalidLicenseKeyException;
import com.ibm.csm.common.license.LicenseCheckResult;
import com.ibm.csm.common.license.LicenseResult;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.common.version.CSMVersionFinder;
import com.ibm.csm.common.version.ComponentVersion;
import com.ibm.csm.license.LicenseVerify;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.diagnostics.DiagnosticsPackager;
import com.ibm.csm.server.license.lafiles.LAFilePrinter;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.session.SessionMgr;
import com.ibm.csm.util.NetworkHelper;
import com.ibm.csm.wlp.tools.ZipTools;
import com.ibm.csm.wlp.tools.version.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipException;

/**
 * This class checks the status of the licence file and available
 * features.
 */
public class LicenseChecker {
    
    public static final String LICENSE_PATH_PROPERTY = "license.dir",
            HMC_INSTALL_PROPERTY = "csm.install.hmc";
    private static final String BASE_FILE_NAME = "CSM-license",
                                ZIP_EXTENSION  = ".zip";
    private static final String DEFAULT_EXPORT_PATH = "exportdir";
    public static final String OPTION_OPEN_SWAP = "csm.server.enable.option.OPENSWAP";
    
    // This checker is a singleton. The following gaurds against
    // two threads from trying to construct it.
    private static LicenseChecker theChecker = null;
    
    // the default
    private static final String DEFAULT_LICENSE_PATH = "license";
    // Need a lock for synchronized use of theChecker
    private static Object LOCK = new Object();

    /**
     * The public static to be called by any code needing to perform a license check
     * @param level the FeatureLicense being checked.
     * @return boolean response that is true if license has the given feature licensed.
     */
    public static boolean licenseCheck(FeatureLicense level, int versionNumber) {
        init();
        return theChecker.check(level, versionNumber);
    }
    
    public static String licenseInfo() {
        if (null == theChecker)
            return "License info: Not Yet Initialized.";
        else
            return theChecker.licenseInfoTrace();
    }
    
    /** Updates the previously imported and exported license zip
     * 
     * @param licenseData
     * @return the result carrying the key of the update status message
     */
    public static LicenseResult updateLicenseFile(byte[] licenseData) {
        LicenseResult lr = null;
        final String method = "updateLicenseFile";
        ZipTools zip = new ZipTools(licenseData);
        init();
        // unzip the archive to the license path
        try {
            theChecker.cycleLicenseCache(true);
            // The cache is reread from disk just before this snapshot and again right after the
            // unzip, so the comparison below sees exactly the features the archive added.
            Set<FeatureLicense> before = new HashSet<FeatureLicense>(theChecker.installedLicenseCache);
            zip.unzipDirectory(theChecker.licensePath);
            theChecker.cycleLicenseCache(true);
            lr = checkTryAndBuyStatus();
            // If every feature now on disk was already installed before the unzip, the archive
            // added nothing. That case reports IWNR4913E, and the unzipped files are removed
            // below.
            if( before.containsAll(theChecker.installedLicenseCache)) {
                // no new license, will not result in any changes
                lr = new LicenseResult("IWNR4913E");
            } else {
                lr = new LicenseResult("IWNR4910I");
                theChecker.updateFileNames();
                SessionMgr.throwSessionOverviewForAllSessions();
            } 
        } catch(ZipException ze) {
           Log.trace(theChecker, method, "Could not update license key." );  // VERBOSE
           Log.exception(theChecker, method, ze);                         // DEBUG
           lr = new LicenseResult("IWNR4913E");
        } catch(Throwable t) {
            Log.trace(theChecker, method, "Could not update license key." );  // VERBOSE
            Log.exception(theChecker, method, t);                         // DEBUG
            lr = new LicenseResult("IWNR4912E", t.getLocalizedMessage());
        }
        // Only IWNR4910I counts as success. Every other key, including the no-change case, removes
        // what the unzip placed.
        if( !lr.getMsgKey().equals("IWNR4910I")) {
            try {
                zip.cleanUnzip();	
            } catch( Exception e ) {
                Log.exception(theChecker, method, e);
            }
        } else {
            // LA files are written only after a successful update. A write failure is logged and
            // does not change the result.
            try {
                // write the LA files on success
                LAFilePrinter.writeFiles();
            } catch(IOException ex) {
                Log.exception(theChecker, method, ex);
            }
        }
        // The status is filled in on every outcome, so a failed update still reports the current
        // try and buy state.
        fillInTryAndBuyStatus(lr);
        Log.message(theChecker, method, lr);
        return lr;
    }
    
    /**
     * Updates the previously imported license key
     * @param keystr
     * @return the result carrying the key of the update status message
     */
    public static LicenseResult updateLicenseKey(String keystr) {
        String method = "updateLicenseKey";
        
        LicenseCheckResult check = checkLicenseKey(keystr);
        
        // checkLicenseKey tries the full key format first, so a string accepted by both formats is
        // applied as a full key.
        if (check.isTryAndBuy()) {
            return updateTryAndBuyKey(keystr);
        } else if (check.isFull()) {
            return updateFullLicenseKey(keystr);
        } else {
            Log.trace(theChecker, method, "License is invalid"); // VERBOSE
            LicenseResult lr = new LicenseResult(check.getMsgKey());
            Log.message(theChecker, method, lr);
            return lr;
        }
    }
    

    private static LicenseResult updateFullLicenseKey(String keystr) {
        String method = "updateFullLicenseKey";
        
        init();
        FullLicenseKey key = null;
        try {
            // An unparsable key yields IWNR4911E before any file is touched.
            key = new FullLicenseKey(keystr);
        } catch(IllegalArgumentException | InvalidLicenseKeyException iae) {
            Log.trace(theChecker, method, "Could not update license key." );  // VERBOSE
            Log.exception(theChecker, method, iae);                         // DEBUG
            LicenseResult lr = new LicenseResult("IWNR4911E");
            Log.message(theChecker, method, lr);
            return lr;
        }
        
        try {
            theChecker.updateFullLicenseKey(key);
        } catch(Throwable t) {
            Log.exception(theChecker, method, t);
            LicenseResult lr = new LicenseResult("IWNR4912E", t.getLocalizedMessage());
            Log.message(theChecker, method, lr);
            return lr;
        }
        LicenseResult lr = new LicenseResult("IWNR4910I");
        fillInTryAndBuyStatus(lr);
        Log.message(theChecker, method, lr);
        // Sessions are refreshed only after the files exist and the cache has been reloaded.
        SessionMgr.throwSessionOverviewForAllSessions();
        return lr;
    }
    
    private void updateFullLicenseKey(FullLicenseKey key) throws IOException {
        final String method = "updateFullLicenseKey(FullLicenseKey)";
        Log.entry(this, method);
        
        Set<FeatureLicense> features = key.getFeatures();
        
        List<File> files = new ArrayList<File>();
        for( FeatureLicense f : features ) {
            // skip the free license, there is no file
            if( FeatureLicense.FEATURE_FREE.equals(f) ) continue;
            // Each feature is recorded as an empty file whose name carries its feature code and
            // the current version. The presence of that file is all fillLicenseCache reads. FREE
            // is skipped because check() grants it without a file.
            String name = LicenseVerify.licenseNameBuilder(f.featureCode, csmVersion);
            File file = new File(licensePath, name);
            files.add(file);
        }
        // createNewFile can throw IOException and FileMode.CREATE_NEW screams
        // if the file exists.  What is the proper treatment?
        for( File file : files ) {
            // An existing file already grants the feature, so it is left untouched.
            if (file.exists()) {
                Log.trace(this, method, "License file " +file.toString()+ " already exists, continuing.");
                continue;
            }
            // attempt to create the directories in the path first
            Files.createDirectories(file.getParentFile().toPath());
            file.createNewFile();
            // A false return from createNewFile is accepted as long as the file exists afterwards.
            // Only a file still absent aborts, and files created earlier in the loop remain.
            if( !file.exists() ) {
                // then will this attempt to create the file explode
                Log.error(this, method, "Licese file " +file.toString()+ " was not created!");
                throw new RuntimeException();
            }
        }
        // The forced reload makes the new files take effect at once instead of after the cache
        // TTL.
        cycleLicenseCache(true);
        Log.exit(this, method);
    }
    
    private static LicenseResult updateTryAndBuyKey(String newKey) {
        String method = "updateTryAndBuyKey";
        
        LicenseKey licKey = null;
        try {
            licKey = new LicenseKey(newKey);
        } catch(IllegalArgumentException | InvalidLicenseKeyException iae) {
            Log.trace(theChecker, method, "Could not update try and buy key." );  // VERBOSE
            Log.exception(theChecker, method, iae);                         // DEBUG
            LicenseResult lr = new LicenseResult("IWNR4911E");
            Log.message(theChecker, method, lr);
            return lr;
        }
        init();
        try {
            theChecker.updateTryAndBuyKeyFile(licKey);
        } catch(Throwable t) {
            Log.exception(theChecker, method, t);
            LicenseResult lr = new LicenseResult("IWNR4912E", t.getLocalizedMessage());
            Log.message(theChecker, method, lr);
            return lr;
        }
        LicenseResult lr = new LicenseResult("IWNR4910I");
        Log.message(theChecker, method, lr);
        SessionMgr.throwSessionOverviewForAllSessions();
        return lr;
    }

    /**
     * Checks if a license key is valid or not
     * @param keystr
     * @return A license check result containing a license type enum and an OK or error message
     */
    public static LicenseCheckResult checkLicenseKey(String keystr) {
        final String method = "checkLicenseKey";
        List<Exception> exceptions = new ArrayList<Exception>();
        
        try {
            FullLicenseKey key = new FullLicenseKey(keystr);
            // On an HMC install, a full key that includes the Spectrum Control feature is
            // rejected.
            if (theChecker.isHMC()) {
                for (FeatureLicense f : key.getFeatures()) {
                    if (FeatureLicense.FEATURE_SPECTRUM_CONTROL.equals(f)) {
                        return new LicenseCheckResult("IWNR4914E", LicenseCheckResult.LicenseType.INVALID);
                    }
                }
            }
            return new LicenseCheckResult("IWNR4900I", LicenseCheckResult.LicenseType.FULL);
        } catch(Exception e) {
            exceptions.add(e);
        }
        try {
            new LicenseKey(keystr);
            return new LicenseCheckResult("IWNR4900I", LicenseCheckResult.LicenseType.TRYANDBUY);
        } catch(Exception e) {
            exceptions.add(e);
        }
        Log.error(theChecker, method, "License is invalid, logging exceptions if any occured"); // VERBOSE
        for (Exception e : exceptions) {
            Log.exception(theChecker, method, e);                         // DEBUG
        }
        return new LicenseCheckResult("IWNR4911E", LicenseCheckResult.LicenseType.INVALID);
    }
    
    /**
     * Checks the validity of the current license
     * @return the license result filled in with the try and buy status
     */
    public static LicenseResult checkTryAndBuyStatus() {
        // fillInTryAndBuyStatus uses theChecker directly, so init() must run first.
        init();
        LicenseResult licResult = new LicenseResult("IWNR4900I");
        fillInTryAndBuyStatus(licResult);
        return licResult;
    } 
    private static void fillInTryAndBuyStatus(LicenseResult lr) {
        File[] files = theChecker.retrieveLicFiles();
        lr.setHMC(theChecker.isHMC());
        lr.setOpenSwap(theChecker.isOpenSwap());

        // No license files at all is reported as try and buy mode, and the key lookup is skipped.
        if(files == null || files.length == 0) {
            Log.trace(theChecker, "fillInTryAndBuyStatus",
                    "The list of Files is null. No License files found.");
            lr.setTryAndBuyMode(true);  // should this be false?
            return;
        } else if(files.length == 1){
            for (File file : files) {
                // Exactly one license file, with code AD, marks basic HyperSwap.
                String name = file.getName().substring(3,5);
                if(name != null && name.equals("AD")) {
                    lr.setBasicHyperSwap(true);
                }
            }
        }

        // This honors the TTL, so the status may lag disk changes by up to CACHE_UPDATE_RATE.
        theChecker.cycleLicenseCache(false);
        if(theChecker.getTryAndBuyMode()) {
            lr.setTryAndBuyMode(true);
        }

        // The expiry date and key are reported only in try and buy mode with a key file present.
        if(lr.isTryAndBuyMode() && theChecker.getTryAndBuyKeyPresent()) {
            LicenseKey key = theChecker.loadTryAndBuyKey( theChecker.getTryAndBuyKey());
            // the key file may be unreadable or hold a key that cannot be decoded
            if(key != null) {
                lr.setExpDate(key.getExpirationDate());
                lr.setTryAndBuyKey(key.getEncryptedKey());
            }
        }
    }
    
    // Thread safe singleton initialization of the LicenseChecker
    private static void init() {
        synchronized(LOCK) {
            // Creation and the first rename pass both happen under LOCK, so concurrent first
            // callers share one instance.
            if( theChecker == null ) {
                theChecker = new LicenseChecker();
                theChecker.updateFileNames();
            }
        }
    }
    
    private static String licensePathOverride = null;
    /**
     * Should only be used for testing.  Overrides the license.path
     * with the passed in string for this invocation of the checker.
     * @param licPath
     */
    public static void licensePathOverride(String licPath) {
        // This value is read only by refreshConfiguration. It takes effect at the first init() or
        // at the next refresh, not on an existing instance.
        licensePathOverride = licPath;
    }
    
    /** Used by test to force a clear of the thread cache so changes to
     * the license files can be immediately seen.  Normally cache is
     * cleared every minute (CACHE_UPDATE_RATE)
     */
    public static void clearLicCache() {
        init();
        theChecker.cycleLicenseCache(true);
    }
    
    protected static void setLicenseVersion(Version version) {
        init();
        // This changes only the version used for later naming. Files on disk keep their names
        // until updateFileNames runs.
        theChecker.csmVersion = version;
    }
    
    protected static void updateLicenseFileNames() {
        init();
        theChecker.updateFileNames();
    }
    
    private String licensePath = null;
    
    private final Set<FeatureLicense> licenseCache = Collections.synchronizedSet(new HashSet<FeatureLicense>(5));
    private final Set<FeatureLicense> installedLicenseCache = Collections.synchronizedSet(new HashSet<FeatureLicense>(5));
    private final Set<FeatureLicense> tryAndBuyLicenseCache = Collections.synchronizedSet(new HashSet<FeatureLicense>(5));
    private static final long CACHE_UPDATE_RATE = 60000L; //Every minute
    private long lastCacheExperation = 0;

    private static final long TRY_AND_BUY_KEY_POLL_RATE = 60000L; // Every minute
    private long lastTryAndBuyKeyPoll = 0;
    private DateFormat localDateFormater = DateFormat.getDateInstance();
    private long lastTryAndBuyLogRecord = 0;
    private LicenseKey lastTryAndBuyKey = null;
    private Version csmVersion;
    private boolean isHMC;
    private boolean isOpenSwap;
    /**
     * 60*60*24*1000 = 86,400,000, which is within int range, so the int product does not overflow
     * before widening to long.
     */
    private static final long MILLISECONDS_IN_A_DAY = (60*60*24*1000);
    
    /**
     * The private constructor
     */
    private LicenseChecker() {
        refreshConfiguration();
    }
    

    protected void refreshConfiguration() {
        // An override takes precedence over license.dir, which defaults to "license".
        if( null == licensePathOverride ) {
            licensePath = CSMConfiguration.get(LICENSE_PATH_PROPERTY, DEFAULT_LICENSE_PATH);
        } else {
            Log.debug(this, "LicenseChecker", "Overriding the license path with " + licensePathOverride);
            licensePath = licensePathOverride;
        }
        isHMC = CSMConfiguration.get(HMC_INSTALL_PROPERTY, false);
        isOpenSwap = CSMConfiguration.get(OPTION_OPEN_SWAP, false);
        
        ComponentVersion componentVersion = CSMVersionFinder.getComponentVersion("csmserver");
        // This version names new license files and drives the renames in updateFileNames.
        csmVersion = new Version(componentVersion.getVersion());
        // get properties and populate cache immediately
        cycleLicenseCache(true);
        Log.trace(this, "LicenseChecker", licenseInfoTrace());
    }
    
    protected static void refreshLicenseChecker() {
        theChecker.refreshConfiguration();
    }

    /**
     * The private interface for the actual check.  See public method for full
     * description.
     * @param level
     * @return
     */
    private boolean check(FeatureLicense level, int versionNumber) {
        // A null level is rejected, and FREE is granted even when no license file exists.
        if( null == level ) {
            throw new IllegalArgumentException("FeatureLicense cannot be null.");
        }
        if( null == licensePath ) {
            Log.debug(this, "check", "The licensePath was null for some unexplained reason. Resetting.");
            licensePath = CSMConfiguration.get(LICENSE_PATH_PROPERTY, DEFAULT_LICENSE_PATH);
        }
        // Is this the FREE license?
        if( FeatureLicense.FEATURE_FREE.equals(level) ) return true;
        
        return checkLicCache(level);
    }
    
    /**
     * Fills the license cache
     */
    private void fillLicenseCache() {
        final String METHOD = "fillLicenseCache";
        // get the listing of license files
        // for each filename in array
        File tryAndBuyFile = null;
        File[] files = retrieveLicFiles();
         
        if(files == null){               
            Log.trace(this, METHOD,
                    "The list of Files is null. No License files found.");                
            return; 
        }
            
        for (int i = 0; i < files.length; i++) {
            String filename = files[i].getName();
            // A name shorter than five characters throws StringIndexOutOfBoundsException here.
            String edCode = filename.substring(3,5);
            FeatureLicense f = FeatureLicense.getFeatureByCode(edCode);
            // The files themselves are the license: only the two-letter code in characters 3 and 4
            // of each name is read. The try and buy file's own code is not granted; the features
            // its key encodes are added by handleTryAndBuy.
            if (f != null && f != FeatureLicense.FEATURE_TRY_AND_BUY) {
                licenseCache.add(f);
                installedLicenseCache.add(f);
            }
            
            // Special Try and Buy Handling: Obtain a reference to the Try and Buy file.
            if("AX".equals(edCode)) {
                // If several files carry AX, the last one in the listing is used.
                tryAndBuyFile = files[i];
            }
        }
        if(tryAndBuyFile != null) handleTryAndBuy(tryAndBuyFile);
    }
    
    /**
     * Populates the tryAndBuyLicenceCache with the feature mapped to
     * the License Key stored in the file.
     * @param tryAndBuyFile
     */
    private void handleTryAndBuy(File tryAndBuyFile) {
        // If the poll interval has not expired, then the lastTryAndBuyKey will already hold the key
        // just read and decrypted.  So there is no need to reload/decrypt the key if it is already
        // in memory.
        if((System.currentTimeMillis() - lastTryAndBuyKeyPoll) > TRY_AND_BUY_KEY_POLL_RATE) {
            LicenseKey licKey = this.loadTryAndBuyKey(tryAndBuyFile);
            // The caches were cleared before this fill, so an unreadable or undecodable key file
            // leaves no trial features for this cycle.
            if(licKey == null) return;

            // reset the timestamp and the license key from the file.
            synchronized (this) {
                if (!licKey.equals(lastTryAndBuyKey)) {
                    this.lastTryAndBuyKey = licKey;
                }

                this.lastTryAndBuyKeyPoll = System.currentTimeMillis();
            }
        }
        // At this point lastTryAndBuy should not be null.
        if(lastTryAndBuyKey == null) {
            Log.error(this, "handleTryAndBuy",
                    "Unexpected...At this point the lastTryAndBuyKey should not be null.");
            return;
        }


        // If the current date is past the key expiration date return immediately
        Date expDate = lastTryAndBuyKey.getExpirationDate();
        Date currentDate = new Date();
        // The key counts as expired from the exact expiration instant onward, and an expired key
        // grants no features.
        if(!currentDate.before(expDate) ) {
            Log.error(this, "handleTryAndBuy", "The expiration date has passed."+expDate);                
            return;
        }


        // at this point the in memory license key is cool.  If the key was read from the  file, then
        // this is a new key that needs to be populated into the caches.
        Set<Feature> encodedFeatures = lastTryAndBuyKey.getFeatures();
        Log.trace(this, "handleTryAndBuy", "Features encoded as: "+encodedFeatures);                
        // Only codes FeatureLicense recognizes are granted. They go into the trial set and the set
        // check() reads, but not into installedLicenseCache, which getTryAndBuyMode compares
        // against.
        for(Feature f : encodedFeatures) {
            FeatureLicense feature = FeatureLicense.getFeatureByCode(f.getFileCode());
            if (feature != null) {
                tryAndBuyLicenseCache.add(feature);
                licenseCache.add(feature);
            }
        }
        logTryAndBuyInfo();
    }


    private void updateTryAndBuyKeyFile(LicenseKey newLicKey) throws IOException {
        Log.entry(this, "updateTryAndBuyKeyFile");

        File f = LicenseVerify.getTryAndBuyKey(licensePath);
        // An existing try and buy file is overwritten in place. Otherwise a new file is named for
        // the current version.
        if(f == null) {
            f = new File(licensePath, LicenseVerify.tryAndBuyNameBuilder(csmVersion));
        }
        Properties props = new Properties();
        // The key is stored under "key", the property loadTryAndBuyKey reads back.
        props.put("key",newLicKey.getEncryptedKey());
        FileOutputStream fos = null;
        try {
            // This mark the cache to be refreshed on next try and buy call.
            this.lastTryAndBuyKeyPoll = 0;
            // Synch to potentially avoid upsetting a read of this file from the cache.  See handleTryAndBuy();
            synchronized(this) {
                fos = new FileOutputStream(f);
                props.store(fos, "");
            }
        } finally {
            if(fos != null) fos.close();
        }
        cycleLicenseCache(true);
        Log.exit(this, "updateTryAndBuyKeyFile");
    }

    /**
     * Logs the try and buy expiration information at most once a day.
     */
    private void logTryAndBuyInfo() {
        if(!getTryAndBuyMode()) return;
        // Have crossed the logging period.  Time to log key info.
        if(lastTryAndBuyLogRecord < (System.currentTimeMillis() - MILLISECONDS_IN_A_DAY)) {
            // Generate the message.
            Log.debug(this, "logTryAndBuyInfo", "Overdue for logging try and buy information.");
            // lastTryAndBuyLogRecord starts at 0, so the first call always logs; after that it
            // logs at most once per 24 hours.
            Date expDate = lastTryAndBuyKey.getExpirationDate();
            Date currDate = new Date();
            long millsDiff = expDate.getTime() - currDate.getTime();
            // Integer division truncates toward zero. With 36 hours left this gives 1 (IWNR4902W);
            // with 12 hours left it gives 0 (IWNR4903E). The only caller runs after the expiry
            // check, so the difference is positive there.
            long days = millsDiff/MILLISECONDS_IN_A_DAY;
            String[] inserts = new String[]{localDateFormater.format(expDate), Long.toString(days)};
            String msgID;
            if(days > 1) {
                msgID = "IWNR4901I";
            } else if (days == 1) {
                msgID = "IWNR4902W";
            } else if (days == 0) {
                msgID = "IWNR4903E";
            } else {
                msgID = "IWNR4904E";
            }
            lastTryAndBuyLogRecord = System.currentTimeMillis();
            CmdResult cr = new CmdResult(msgID, inserts);
            Log.message(this, "logTryAndBuyInfo", cr);
        }
    }


    /**
     * Reads and decodes the key stored in the Try and Buy license file.
     * @param tryAndBuyFile
     * @return the key, or null if it could not be read
     */
    private LicenseKey loadTryAndBuyKey(File tryAndBuyFile) {

        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(tryAndBuyFile);
            props.load(fis);
        } catch (IOException ioe) {
            // If unable to read the file do not go any farther
            Log.trace(this,"loadTryAndBuyKey", "Unable to load the Try and Buy license file.");
            return null;
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException ie) { /*Nothing to do*/ }

            }
        }

        // A readable file without a "key" property yields null.
        String key = props.getProperty("key");
        // If the key is missing trace and exit
        if (key == null) {
            Log.trace(this, "handleTryAndBuy",
                    "Could not find the key in the Try and Buy license file.");
            return null;
        }

        Log.trace(this, "handleTryAndBuy", "Obtained the key from the file.");                
        LicenseKey licKey = null;
        try {
            licKey = new LicenseKey(key);
        } catch (Throwable t) {
            Log.trace(this, "loadTryAndBuyKey",
            "Could not crack the key.");	
            return null;
        }
        return licKey;
    }

    /**
     * check the license cache for a specific key existence.
     * @param level
     * @return true if level exists in the license cache
     */
    private boolean checkLicCache(FeatureLicense level) {
        cycleLicenseCache(false);
        return licenseCache.contains(level);
    }
    
    /**
     * Goes the file on disk if the TTL boolean is 
     * true or if the TTL duration has passed.
     * This method is synchronized to prevent
     * concurrent cache refreshes and to prevent
     * against reading the cache in the middle
     * of an update
     * @param ignoreTTL if true, go to disk
     */
    private void cycleLicenseCache(boolean ignoreTTL) {
        synchronized( LOCK ) {
            // The disk is reread at most once per CACHE_UPDATE_RATE unless ignoreTTL is set.
            // init() also holds LOCK while the constructor calls this; Java monitors are
            // reentrant, so that nesting does not deadlock.
            if( ignoreTTL || ((System.currentTimeMillis() - this.lastCacheExperation) > CACHE_UPDATE_RATE)) {
                clearCache();
                fillLicenseCache();
            }
        }
    }
    
    /**
     * Clears the various license caches and resets the TTL
     * timestamp
     */
    private void clearCache() {
        licenseCache.clear();
        installedLicenseCache.clear();
        tryAndBuyLicenseCache.clear();
        lastCacheExperation = System.currentTimeMillis();
        // Zeroing the poll time makes the next fill reread and decode the try and buy key file
        // instead of reusing lastTryAndBuyKey.
        lastTryAndBuyKeyPoll = 0;
    }
    
    /**
     * Retrieves the license files found in the license path.
     * @return the array
     */
    private File[] retrieveLicFiles() {
        File[] files = LicenseVerify.retrieveLicFiles(licensePath);
        return files;
    }

    /**
     * Retrieves the exportable license files found in the license path.
     * @return the array of exportable files.
     */
    private File[] retrieveExportLicFiles() {
        File[] files = LicenseVerify.retrieveExportLicFiles(licensePath);
        return files;
    }
    
    private boolean getTryAndBuyMode() {
        // With no installed license file the server is in try and buy mode. Otherwise it stays in
        // that mode while the trial key grants a feature no file installs. For example, installed
        // {AA} with trial {AA, AB} gives true. With no valid trial key the trial set is empty,
        // containsAll is true, and this returns false.
        if (installedLicenseCache.isEmpty()) {
            return true;
        }
        return !installedLicenseCache.containsAll(tryAndBuyLicenseCache);
    }
    
    private boolean getTryAndBuyKeyPresent() {
        return LicenseVerify.getTryAndBuyKeyPresent(licensePath);
    }
    
    private File getTryAndBuyKey() {
        return LicenseVerify.getTryAndBuyKey(licensePath);
    }
    
    private String licenseInfoTrace() {
        String newline = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        sb.append("License info:").append(newline);
        sb.append("\t license dir: ").append(licensePath).append(newline);
        sb.append("\t current license configuration: ");
        File tryAndBuyFile = null;
        File[] files = retrieveLicFiles();
        if(files == null) {
            sb.append("[Problem reading license directory]");
        } else if(files.length == 0)  {
            sb.append("[no license files detected]");
        } else {
            for (int i = 0; i < files.length; i++) {
                String name = files[i].getName().substring(3,5);
                sb.append(getLicenseStringName(name));
                sb.append(" ");
                if("AX".equals(name)) {
                    tryAndBuyFile = files[i];
                }
            }
        }
        sb.append(newline);
        if(tryAndBuyFile != null) {
            LicenseKey licKey = this.loadTryAndBuyKey(tryAndBuyFile);
            sb.append("\t try and buy key: ");
            if(licKey == null) sb.append(" [unable to read key information]");
            else sb.append(licKey.getOwnerName()+" "+licKey.getExpirationDate()+
                    " "+licKey.getFeatures()+" "+licKey.getEncryptedKey());
            sb.append(newline);
        }
        return sb.toString();
    }
    
    private String getLicenseStringName(String licenseName) {
        if("00".equals(licenseName)) {
            return "FREE_LICENSE (00)";
        } else if ("AA".equals(licenseName)) {
            return "BASIC_LICENSE(AA)";
        } else if ("AB".equals(licenseName)) {
            return "ADVANCED_LICENSE(AB)";
        } else if ("AC".equals(licenseName)){
            return "THREE_SITE_LICENSE(AC)";
        } else if ("AD".equals(licenseName)){
            return "HYPERSWAP_LICENSE(AD)";
        }else if ("AX".equals(licenseName)){
            return "TRY_AND_BUY_LICENSE(AX)";
        }else if ("AY".equals(licenseName)){
            return "SPECTRUM_CONTROL_LICENSE(AY)";
        }else if ("AZ".equals(licenseName)){
            return "PROTOTYPE_LICENSE(AZ)";
        }else if ("AW".equals(licenseName)){
            return "CSM_PPA(AW)";
        }else if ("AV".equals(licenseName)){
            return "CSM_HMC(AV)";
        }
        // Unknown codes are returned as given.
        return licenseName;
    }
    
    /**
     * Checks that there are license files and that they not all trial and buy,
     * then zips the exportable license files into the export directory.
     * @return RMCmdResult holding the path of the exported zip or an error.
     */

    public static RMCmdResult exportLicenseFiles() {
        final String METHOD = "exportLicenseFiles";

        File[] files = theChecker.retrieveExportLicFiles();

        // Export needs at least one exportable file and no active try and buy mode.
        if( null == files || files.length == 0 || theChecker.getTryAndBuyMode()) {
            Log.trace(theChecker, METHOD, "No valid license files to export.");
            return new RMCmdResult("IWNR4922E");
        }

        File targetPath = new File(CSMConfiguration.get("db.export.path",DEFAULT_EXPORT_PATH));

        String userPath = targetPath.getPath();
        // The result starts as success, carrying the configured path. Its inserts are replaced
        // with the zip's path at the end, whether the zip succeeded or not.
        RMCmdResult result = new RMCmdResult("IWNR4920I", userPath);
        try {
            // If canonicalization fails, the configured path is used as given.
            userPath = targetPath.getCanonicalPath();
        } catch (IOException e1) {
            Log.exception(theChecker, METHOD, e1);
        }
        if(!targetPath.exists()) {
            if(!targetPath.mkdirs()) {
                Log.trace(theChecker, METHOD, "Error creating target directory " 
                            + targetPath.getPath());
                result.setMsgKey("IWNR4921E");
                result.setInserts();
            }
        }

        String timeStamp = DiagnosticsPackager.getTimestamp();
        String hostName  = DiagnosticsPackager.getHostname();
        String name = new StringBuilder().append(BASE_FILE_NAME)
                                     .append("-")
                                     .append(hostName)
                                     .append("_")
                                     .append(timeStamp).append(ZIP_EXTENSION).toString();
        // This yields CSM-license-<host>_<timestamp>.zip inside the export directory.
        File targetFile = new File(userPath + File.separator+name);
        try {
            ZipTools.zipFiles(files, targetFile.getPath(), theChecker.getLicensePath());		
        } catch (IOException e) {
            Log.exception(theChecker, METHOD, e);
            result.setMsgKey("IWNR4921E");
            result.setInserts();
        }
        try {
            result.setInserts(targetFile.getCanonicalPath());
        } catch (IOException e) {
            result.setInserts(targetFile.getPath());
            Log.exception(theChecker, METHOD, e);
        }
        return result;
    }
    
    /**
     * Export any license kys that may exist
     * @return
     */
    public static CmdResult exportLicenseKey() {
        init();
        return theChecker.buildLicenseKey();
    }
    
    private CmdResult buildLicenseKey() {
        final String method = "buildLicenseKey";

        cycleLicenseCache(true);

        Set<FeatureLicense> licenses = new HashSet<FeatureLicense>();
        for( FeatureLicense f : installedLicenseCache ) {
            if( LicenseVerify.isExportableFeature(f.featureCode)) {
                licenses.add(f);
            }
        }

        // There is nothing to export when no exportable feature is installed or FREE is the only
        // one.
        if( licenses.isEmpty() || (licenses.size() == 1 && licenses.contains(FeatureLicense.FEATURE_FREE))) {
            return new CmdResult("IWNR4922E");
        }

        // if there is a currently installed try and buy, then not a valid license export result
        if (getTryAndBuyMode()) {
            return new CmdResult("IWNR4922E");
        }
        // This is the 'salt' value for the hash.  This allows the create of different keys for the
        // same set of features.
        int salt = 0;
        try {
            InetAddress serverAddr = NetworkHelper.getLocalHost();
            // The address hash is the fallback salt. If the MAC lookup fails after this line, it
            // stays as the salt; if getLocalHost fails, the salt stays 0.
            salt = serverAddr.hashCode();

            NetworkInterface net = NetworkInterface.getByInetAddress(serverAddr);
            byte[] mac = net.getHardwareAddress();
            String macstring = Arrays.toString(mac);
            // salt the hash with the mac addresses
            salt = macstring.hashCode();

        } catch(Exception e) {
            Log.exception(this, method, e);
            Log.warning(this, method, "Problem getting mac address for salt, continuing....");
        }
        try {
            FullLicenseKey key = new FullLicenseKey("CSM",licenses,salt);
            String keystr = key.getEncryptedKey();
            return new CmdResult("IWNR4923I", keystr);
        } catch(Exception e) {
            Log.exception(this, method, e);
            return new CmdResult("IWNR4921E");
        }
    }

    private String getLicensePath() {
        return licensePath;
    }


    private void updateFileNames() {
        final String METHOD = "updateFileNames";
        File[] files = retrieveLicFiles();
        if (null != files) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                String name = file.getName();
                // Each file is renamed to the naming format for csmVersion. Names that are already
                // current are left alone.
                String newname = LicenseVerify.licenseNameUpdateFormat(name, this.csmVersion);
                if (!name.equals(newname)) {//If the names are equal the file name is current, no need to rename
                    Path newPath = file.toPath().resolveSibling(newname);
                    if( Files.exists(newPath) ) {
                        Log.trace(this, METHOD, "Existing license file " + newPath.toString() + " found while trying to rename " + file.toString());
                        long newNameModified = newPath.toFile().lastModified();
                        long fileModified    = file.lastModified();
                        // When both names exist, the more recently modified file wins. An older
                        // source is deleted; a newer source, or one with an equal timestamp,
                        // replaces the target.
                        if(fileModified < newNameModified) {
                            //Preferring the file based on more recent modification date
                            try {
                                Log.trace(this, METHOD, "Removing older file " + file.toString() + " in favor of newer existing file " + newPath.toString());
                                Files.delete(file.toPath());
                            } catch (IOException e) {
                                Log.exception(this, METHOD, e);
                                Log.trace(this, METHOD, "Unable to remove older file " + file.toString());
                            }
                            // A failed delete still skips the rename, so both files remain.
                            continue;
                        }
                        else {
                            Log.trace(this, METHOD, "Replacing older file " + newPath.toString() + " with newer file " + file.toString());
                        }
                    }
                    try {
                        Files.move(file.toPath(), newPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        Log.exception(this, METHOD, e);
                        Log.trace(this, METHOD, "Unable to update name of "+file.toString()+" to "+newPath.toString()+" for version "+ this.csmVersion.toString());
                    }
                }
            }
        }
    }

    /**
     * Returns whether or not the software is in a HMC.
    */
    public static boolean isHMCLicense() {
        return theChecker.isHMC();
    }

    public boolean isHMC() {
        return isHMC;
    }
    
    public boolean isOpenSwap() {
        return isOpenSwap;
    }
}
