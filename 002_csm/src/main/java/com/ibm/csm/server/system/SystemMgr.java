package com.ibm.csm.server.system;

import com.ibm.csm.client.CSMClient;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.permission.AdministratorPermission;
import com.ibm.csm.common.permission.HardwareMappingPermission;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;
import com.ibm.csm.server.CSMConfiguration;
import com.ibm.csm.server.ha.HaManager;
import com.ibm.csm.server.ha.host.HaHostAddCertificate;
import com.ibm.csm.server.ha.host.HaHostSyncAllCertificates;
import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.security.CSMAccessController;
import com.ibm.csm.server.util.KeyStoreUtility;
import com.ibm.csm.util.PropertyReader;
import com.ibm.csm.util.SystemUtils;
import com.ibm.csm.wlp.util.PropertiesUtility;
import com.ibm.replication.util.Validation;
import com.ibm.websphere.crypto.PasswordUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 *
 * SystemMgr contains methods for handling the CSM server. It implements the methods defined in SystemMgrInterface
 * so clients can make calls to this server on all of these functions.
 *
 */
public class SystemMgr implements SystemMgrInterface {

    // System directory where all the property files are located
    private static final String SYSTEM_PROPERTIES_DIRECTORY = PropertyReader.determinePropertiesLocation();

    // The ZOS Client zosclient property file
    private static final String ZOSCLIENT_PROPERTIES_FILENAME = "zosclient.properties";

    // The property for zos connection encryption
    private static final String ZOS_ENCRYPTION_PROPTERY = "com.ibm.ess.api.client.zos.ip.ZOSSocketConnectionMonitor.ENCRYPTION";

    // The property for the client command timeout value
    private static final String CLIENT_COMMAND_TIMEOUT_PROPERTY = "communications.commandTimeoutSecs";

    // CSM Server property file
    private static final String CSM_SERVER_PROPERTIES_FILENAME = "rmserver.properties";

    // Default number of seconds to wait for a client command to return
    private static final int CLIENT_COMMAND_TIMEOUT_SECONDS = 60;

    private static volatile SystemMgr theSystem = null;
    private static Object LOCK = new Object();

    //The location of the user directory
    private static String USR_DIR = System.getProperty("wlp.user.dir", ".." + File.separator + "..");

    //The current server's home directory
    private static String SERVER_HOME = System.getProperty("server.root", System.getProperty("user.dir", "."));

    /**
     * These keys are used both in the csmAuth bootstrap.properties and in the maps exchanged
     * between servers.
     */
    private final static String KEYSTORE_TYPE_PROPERTY = "keystore_type";
    private final static String KEYSTORE_PASSWORD_PROPERTY = "keystore_password";
    private final static String KEYSTORE_LOCATION_PROPERTY = "keystore_location";
    private final static String KEYSTORE_FILENAME_PROPERTY = "keystore_filename";
    private final static String DEFAULT_KEYSTORE_TYPE = "JKS";
    private final static String DEFAULT_KEYSTORE_PASSWORD = "<KEYSTORE_PASSWORD>";
    private final static String DEFAULT_KEYSTORE_FILE = "key.jks";
    /**
     * A null default means the zOS trust store is used without a password unless
     * zosclient.properties sets one.
     */
    private final static String DEFAULT_ZOS_TRUST_PASSWORD = null;
    private final static String DEFAULT_ZOS_TRUST_TYPE = "jks";

    public final static String BOOTSTRAP_FILE_NAME = "bootstrap.properties";
    public final static String JVM_OPTIONS_FILE_NAME = "jvm.options";
    public final static String ZOS_TRUST_FILE_NAME = "zosTrust.jks";

    private final static String CSM_AUTH_NAME = "csmAuth";

    // Locks all ZOS keystore updates
    private Object ZOS_TRUST_LOCK = new Object();

    // System directory where all the property files are located
    protected String PROPERTIES_DIRECTORY = SYSTEM_PROPERTIES_DIRECTORY;

    // System directory where all the required config files are located for CSM
    protected String CSM_SERVER_DIR = SERVER_HOME;

    // Location of the CSM server bootstrap properties file
    protected String CSM_SERVER_BOOTSTRAP_FILE_NAME = CSM_SERVER_DIR + File.separator + "bootstrap.properties";

    // Location of jvm options
    protected String CSM_SERVER_JVM_FILE_NAME = CSM_SERVER_DIR + File.separator + "jvm.options";

    // Location for zosTrust file in the CSM Server
    protected String CSM_SERVER_ZOS_TRUST_FILE_NAME = CSM_SERVER_DIR + File.separator + "etc" + File.separator + "zosTrust.jks";

    // Default password on zosTrust.jks
    protected String ZOS_TRUST_PASSWORD = DEFAULT_ZOS_TRUST_PASSWORD;

    // Default keystore type for zosTrust.jks
    protected String ZOS_TRUST_TYPE = DEFAULT_ZOS_TRUST_TYPE;

    // Directory where CSM Auth Server resides
    protected String CSM_AUTH_DIR = USR_DIR + File.separator + "servers" + File.separator + CSM_AUTH_NAME;

    // Location of the CSM Auth server bootstrap properties file
    protected String CSM_AUTH_BOOTSTRAP_FILE_NAME = CSM_AUTH_DIR + File.separator + "bootstrap.properties";

    // the directories searched, in order, for the csmAuth keystore
    protected String[] CSM_AUTH_KEYSTORE_DIRECTORIES = {CSM_AUTH_DIR + File.separator + "resources" + File.separator + "security" + File.separator,
            CSM_AUTH_DIR + File.separator + "resources" + File.separator,
            CSM_AUTH_DIR + File.separator + "." + File.separator};

    //a map containing names and full paths to the special properties files managed by SystemMgr
    protected Map<String, String> SPECIAL_PROPERTY_FILES;

    //how long to wait for commands sent to a remote system mgr
    private int client_command_timeout_seconds = CSMConfiguration.get(CLIENT_COMMAND_TIMEOUT_PROPERTY, CLIENT_COMMAND_TIMEOUT_SECONDS);

    // Charset used for reading and writing property files
    private Charset charset = PropertiesUtility.DEFAULT_CHARSET;

    /**
     * Constructor
     */
    protected SystemMgr() {
        String METHOD = "SystemMgr";

        if (SystemUtils.isZOS()) {
            charset = PropertiesUtility.ZOS_CHARSET;
        } else {
            charset = PropertiesUtility.DEFAULT_CHARSET;
        }
        // Field initializers have already run, so CSM_SERVER_BOOTSTRAP_FILE_NAME is set by now. A
        // subclass override runs before the subclass's own field initializers.
        buildSpecialPropertiesMap();

        Properties props = new Properties();
        File zosprops = new File(PROPERTIES_DIRECTORY, ZOSCLIENT_PROPERTIES_FILENAME);
        try {
            // A missing or unreadable zosclient.properties is only logged. The trust file name,
            // password and type then keep their defaults.
            try (FileInputStream fis = new FileInputStream(zosprops)) {
                props.load(fis);
            }
            //reset the filename, password and type if set
            CSM_SERVER_ZOS_TRUST_FILE_NAME = props.getProperty("truststore", CSM_SERVER_ZOS_TRUST_FILE_NAME);
            ZOS_TRUST_PASSWORD = props.getProperty("password", ZOS_TRUST_PASSWORD);
            ZOS_TRUST_TYPE = props.getProperty("keystoretype", ZOS_TRUST_TYPE);

        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }
    }

    protected void buildSpecialPropertiesMap() {
        SPECIAL_PROPERTY_FILES = new HashMap<String, String>();

        SPECIAL_PROPERTY_FILES.put(BOOTSTRAP_FILE_NAME, CSM_SERVER_BOOTSTRAP_FILE_NAME);
        SPECIAL_PROPERTY_FILES.put(JVM_OPTIONS_FILE_NAME, CSM_SERVER_JVM_FILE_NAME);
    }

    /**
     * Get reference to system manager
     *
     * @return SystemMgr SystemMgr instance
     */
    public static SystemMgr getSystemMgr() {
        // The first call builds the instance under LOCK, and building it reads
        // zosclient.properties.
        if (theSystem == null) {
            synchronized (LOCK) {
                if (theSystem == null) {
                    theSystem = new SystemMgr();
                }
            }
        }
        return theSystem;
    }

    /**
     * Set whether or not the CSM TCP/IP connection to the Host is encrypted.
     *
     * @param enabled if true, the CSM TCP/IP connection to the Host is encrypted.
     * @return CmdResult containing return code and other information from the set command.
     */
    public CmdResult setEncryptZOSConnection(boolean enabled) throws CSMException {
        String METHOD = "setEncryptZOSConnection";

        /*
         * Turn the boolean into a string so that it can be stored as a property value
         */
        String value = Boolean.toString(enabled);
        // The success message carries the new value as its insert. On failure only the key changes
        // and the insert stays.
        CmdResult result = new CmdResult("IWNR4205I", new String[] { value });

        // setTheProperty performs the admin permission check for this method.
        CmdResult set = setTheProperty(ZOS_ENCRYPTION_PROPTERY, value, ZOSCLIENT_PROPERTIES_FILENAME);
        if (!set.isSuccessful()) {
            result.setMsgKey("IWNR4206E");
        }

        Log.message(this, METHOD, result);
        return result;
    }

    /**
     * Get the file data for the rmserver property file
     *
     * @return FileDataCmdResult containing information on the file
     */
    public FileDataCmdResult getRMPropertyFileData() {
        String METHOD = "getRMPropertyFileData";

        checkAdminPermissions();

        File file = new File(PROPERTIES_DIRECTORY, CSM_SERVER_PROPERTIES_FILENAME);
        FileDataCmdResult result = new FileDataCmdResult("IWNR4214I");

        try {

            if (file.exists()) {
                byte[] data = Files.readAllBytes(file.toPath());
                result.setData(data);
            } else {
                // A missing rmserver.properties is reported as success with empty data.
                result.setData("".getBytes());
            }

            result.setEncoding(SystemUtils.getPlatformCharset().name());
            result.setFilename(file.getName());

        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR4215E");
        }

        return result;
    }

    /**
     * Set the data of the rmserver property file.
     *
     * @return RMCmdResult containing the return code and message of the set operation.
     */
    public RMCmdResult setRMPropertyFile(String text) {
        String METHOD = "setRMPropertyFile";

        checkAdminPermissions();

        RMCmdResult result = setRMPropertyFileNoMessage(text);

        Log.message(this, METHOD, result);
        return result;
    }

    /**
     *
     * Call setRMPropertyFile without issuing a message. Checks the text for errors, then writes it out
     * while holding the lock for the rmserver property file
     *
     * @param text
     * @return CmdResult
     */
    private RMCmdResult setRMPropertyFileNoMessage(String text) {
        String METHOD = "setRMPropertyFileNoMessage";

        Log.entry(this, METHOD);

        RMCmdResult result = new RMCmdResult("IWNR4210I", new String[0]);

        /*
         * First step is to parse out the text; if reading it fails, we don't even bother to try writing it out
         */
        try {
            BufferedReader reader = new BufferedReader(new StringReader(text));
            String line = reader.readLine();
            int i = 0;
            while (line != null) {
                // Only text before the first '#' is checked, but the full text, comments included,
                // is what gets written. For example, "a=1 # note" is checked as "a=1". A line of
                // only '#' splits into an empty array, which is why length 0 is treated as a blank
                // line.
                String[] splits = line.split("#");
                if (splits.length < 1) {
                    line = "";
                } else {
                    line = splits[0]; // 0-based array - take string before #
                }

                line = line.trim();
                if (!line.isEmpty()) {
                    /*
                     * Lines should consist of name=value, perhaps with a continuation if there is an ending backslash
                     */
                    String key = PropertiesUtility.getKeyFromLine(line);
                    String value = PropertiesUtility.getValueFromLine(line);

                    /*
                     * These should be non-null so if they are not, then there is an issue reading the line in
                     */
                    if (key == null || value == null) {
                        // A line that will not parse only adds a warning, with the zero-based line
                        // index as the insert. The file is still written. Only an exception while
                        // reading the text stops the write.
                        result.setMsgKey("IWNR4211W");
                        result.appendMsg("IWNR4211W", new String[] { Integer.toString(i) });
                    }
                }

                line = reader.readLine();
                i++;
            }

            reader.close();
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Exception encountered checking for errors in input data");
            return new RMCmdResult("IWNR4212E", new String[0]);
        }

        // Holding LOCK keeps the file write and the configuration reload together, so two
        // concurrent writers cannot interleave a write with the other's reload.
        synchronized (LOCK) {
            File file = new File(PROPERTIES_DIRECTORY, CSM_SERVER_PROPERTIES_FILENAME);
            try {
                /*
                 * Write out the text based on the local system's charset
                 */
                Files.write(file.toPath(), text.getBytes(SystemUtils.getPlatformCharset()));
            } catch (Exception e) {
                Log.exception(this, METHOD, e);
                Log.trace(this, METHOD, "Failure writing out " + CSM_SERVER_PROPERTIES_FILENAME);

                return new RMCmdResult("IWNR4212E", new String[0]);
            }

            /*
             * Reload the configuration into memory
             */
            CSMConfiguration.forceUpdate();
            return result;
        }
    }

    /**
     *
     * Set a property in a CSM control file (i.e. bootstrap.properties, jvm.options)
     *
     * @param property
     * @param value
     * @param filename
     * @return CmdResult showing the results of the operation
     * @throws CSMException
     */
    public CmdResult setServerProperty(String property, String value, String filename) throws CSMException {
        String METHOD = "setServerProperty";

        CmdResult result = setTheProperty(property, value, filename);

        Log.message(this, METHOD, result);
        return result;
    }

    private CmdResult setTheProperty(String property, String value, String filename) throws CSMException {
        String METHOD = "setTheProperty";

        // The permission check runs before any path is resolved or validated, so an unauthorized
        // caller gets the security exception rather than a result.
        checkAdminPermissions();

        CmdResult result = new CmdResult("IWNR4200I", new String[] { property, value, filename });

        /*
         * Get the File
         */
        File file = new File(filename);
        // Only the last path element of filename is used, and any directory given by the caller is
        // dropped. Names in SPECIAL_PROPERTY_FILES map to their fixed path, and every other name
        // resolves inside PROPERTIES_DIRECTORY. For example, "x/bootstrap.properties" becomes
        // CSM_SERVER_BOOTSTRAP_FILE_NAME and "jvm.options" becomes CSM_SERVER_JVM_FILE_NAME, while
        // "zosclient.properties" becomes PROPERTIES_DIRECTORY/zosclient.properties.
        String base = file.getName();

        /*
         * Build the File based on whether is is a special file
         */
        if (SPECIAL_PROPERTY_FILES.containsKey(base)) {
            file = new File(SPECIAL_PROPERTY_FILES.get(base));
        } else {
            file = new File(PROPERTIES_DIRECTORY, base);
        }

        /*
         * Verify that the name is proper and the value consists of the proper characters
         */
        if (!Validation.isValidPropertyName(property)) {
            Log.trace(this, METHOD, "Property key is invalid");
            result = new CmdResult("IWNR4202E", new String[0]);
            Log.exit(this, METHOD, result);
            return result;
        }

        if (!Validation.isValidValueChars(value)) {
            Log.trace(this, METHOD, "Property value is invalid for property " + property);
            result = new CmdResult("IWNR4202E", new String[] { property });
            Log.exit(this, METHOD, result);
            return result;
        }

        // Existing files are updated but never created. A missing file fails with IWNR4201E before
        // anything is written.
        if (!file.exists()) {
            Log.trace(this, METHOD, "Unable to find file " + filename + " at " + file.getPath());
            result.setMsgKey("IWNR4201E");
            Log.exit(this, METHOD, result);
            return result;
        }

        Log.trace(this, METHOD, "Setting " + property + " to " + value + " in file " + file.toString());

        try {
            /*
             * Write out the property
             */
            PropertiesUtility.setProperty(property, value, file, charset);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR4204E");
        }

        Log.exit(this, METHOD, result);
        return result;
    }

    /**
     * Send the local csmAuth keystore and its properties to the CSM server at the given host.
     *
     * @param hostname
     * @param port
     * @param username
     * @param password
     * @return RMCmdResult containing the return code and description of the operation
     */
    public RMCmdResult syncCertToAuthServer(String hostname, int port, String username, String password) {
        String METHOD = "syncCertToAuthServer";

        RMCmdResult result = doSyncCertToAuthServer(hostname, port, username, password);

        Log.message(this, METHOD, result);
        return result;

    }

    /**
     * Internal function to sync cert to authentication server
     *
     * @param hostname The hostname of the authentication server
     * @param port The ISCL port of the authentication server
     * @param username The CSM administrative user
     * @param password The password of the CSM administrative user
     * @return RMCmdResult The result from the sync operation
     */
    private RMCmdResult doSyncCertToAuthServer(String hostname, int port, String username, String password) {
        String METHOD = "doSyncCertToAuthServer";

        Log.entry(this, METHOD);
        checkAdminPermissions();

        RMCmdResult result = new RMCmdResult("IWNR4980I", new String[] { hostname });

        // The port range is checked before any file is read or connection opened.
        if (port < 1 || port > 65535) {
            result.setMsgKey("IWNR7026E");
            return result;
        }
        /*
         * Rather than building the data directly, it makes sense to build the components of it
         */
        KeyStore ks = null;
        byte[] keystoreData = null;

        /*
         * Try to build the keystore from file
         */

        Map<String, String> ksProperties;
        try {
            // The map holds the decoded keystore password, so the receiving server gets the plain
            // value and encodes it itself before writing its bootstrap.properties.
            ksProperties = getAuthKeyStoreProperties();
            ks = buildKeyStoreWithProperties(ksProperties);

            /*
             * At this point, we should have a valid keystore that we can then turn into data. We can also store that data later on if we want
             */
            String ksPassword = ksProperties.get(KEYSTORE_PASSWORD_PROPERTY);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ks.store(baos, ksPassword.toCharArray());
            keystoreData = baos.toByteArray();
        } catch (Exception e) {
            Log.trace(this, METHOD, "Unable to store keystore information");
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR4983E");
            // The numeric inserts mark the failing stage, and doSyncCertFromAuthServer uses the
            // same codes: "0" loading the current keystore or properties, "1" taking backups, "2"
            // writing, "3" restoring.
            result.setInserts(new String[] { "0", hostname });
            return result;
        }

        /*
         * At this point, we should have a keystore and the properties for that keystore. We need to connect to the remote CSM. If successful, we'll add the keystore that we just built
         */
        CSMClient csmClient = null;
        try {
            csmClient = getClientConnection(hostname, port, username, password);
        } catch (CSMClientException e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Caught CSMClientException: " + e.getMessage());
            int reason = e.getType();
            result.setMsgKey("IWNR4985E");
            result.setInserts(new String[] { hostname, "" + reason });
            return result;
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
        }

        if (csmClient == null) {
            result.setMsgKey("IWNR4984E");
            return result;
        }

        // The timeout is read from CSMConfiguration once, when this instance is created, with a
        // default of 60 seconds.
        csmClient.setTimeout(client_command_timeout_seconds);
        try {
            SystemMgrInterface mgr = csmClient.getSystemMgr();
            // The receiving server runs syncCertFromAuthServer under the supplied user. It does
            // its own admin permission check and holds its own LOCK while replacing its files.
            CmdResult from = mgr.syncCertFromAuthServer(ksProperties, keystoreData);

            if (!from.isSuccessful()) {
                result.setMsgKey("IWNR4982E");
                result.appendMsg(new CmdResult[] { from });
            }
        } catch (CSMClientException e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Caught CSMClientException: " + e.getMessage());
            int reason = e.getType();
            result.setMsgKey("IWNR4985E");
            result.setInserts(new String[] { hostname, "" + reason });
            return result;
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            result.setMsgKey("IWNR4984E");
            return result;
        } finally {
            // csmClient is non-null here because of the check above, so the connection is always
            // shut down, whether or not the call succeeded.
            csmClient.shutdown();
        }

        return result;
    }

    /**
     * Replace the local csmAuth keystore with the provided keystore data and update the keystore password and type
     * in the csmAuth bootstrap.properties. The existing files are backed up and restored if the update fails.
     *
     * @param ksProperties The properties of the keystore, including keystore type/password
     * @param keystoreData The KeyStore, represented as a byte array
     * @return CmdResult The command result
     */
    @Override
    public RMCmdResult syncCertFromAuthServer(Map<String, String> ksProperties, byte[] keystoreData) throws CSMClientException {
        String METHOD = "syncCertFromAuthServer";
        RMCmdResult result;
        // LOCK is the same static lock that guards the singleton and the rmserver.properties
        // write. Auth keystore replacement is therefore serialized with those.
        synchronized (LOCK) {
            result = doSyncCertFromAuthServer(ksProperties, keystoreData);
        }

        Log.message(this, METHOD, result);
        return result;
    }

    /**
     * Internal function to sync cert from authentication server
     *
     * @param ksProperties The properties of the keystore
     * @param keystoreData The keystore data in byte[] format
     * @return RMCmdResult The result from the sync operation
     */
    private RMCmdResult doSyncCertFromAuthServer(Map<String, String> ksProperties, byte[] keystoreData) {
        String METHOD = "doSyncCertFromAuthServer";

        Log.entry(this, METHOD);
        checkAdminPermissions();

        /*
         * Build the bootstrap.properties object
         */
        File bootstrapFile = new File(CSM_AUTH_BOOTSTRAP_FILE_NAME);

        RMCmdResult result = new RMCmdResult("IWNR4981I", new String[] {});

        Map<String, String> currentProps = new HashMap<String, String>();
        try {
            currentProps = getAuthKeyStoreProperties();
        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Unable to load current keystore information!");
            result.setMsgKey("IWNR4987E");
            result.setInserts(new String[] { "0" });
            return result;
        }

        /*
         * All validation goes in the below if statement, if current properties are
         * found after looking for the keystore in default location relative to the CSM server root
         */
        String ksPassword = ksProperties.get(KEYSTORE_PASSWORD_PROPERTY);
        String keystoreType = ksProperties.get(KEYSTORE_TYPE_PROPERTY);
        String keystoreLocation = currentProps.get(KEYSTORE_LOCATION_PROPERTY);
        // The target keystore location always comes from this server's own csmAuth bootstrap. Any
        // location key in the sender's map is ignored. Only the sender's password and type are
        // used.
        if (keystoreLocation == null || !Files.exists(Paths.get(keystoreLocation))) {
            Log.trace(this, METHOD, "Keystore location not found!");
            result.setMsgKey("IWNR4987E");
            result.setInserts(new String[] { "0" });
        } else if (ksPassword == null || keystoreType == null) {
            Log.trace(this, METHOD, "Missing required properties!");
            result.setMsgKey("IWNR4986E");
            result.setInserts(new String[] { "0" });
        } else {

            /*
             * We have the keystore and properties, we need to build. We also have
             * existing settings in CSM. We will build the keystore and if it works,
             * we will write it to where it needs to be written
             */

            InputStream bais = new ByteArrayInputStream(keystoreData);
            KeyStore ks = null;
            try {
                ks = buildKeyStoreWithProperties(ksProperties, bais, false);
            } catch (Exception e) {
                Log.exception(this, METHOD, e);
                Log.trace(this, METHOD, "Unable to build keystore from provided keystore data!");
            }

            if (ks == null) {
                result.setMsgKey("IWNR4986E");
            } else {

                /*
                 * Encode the password
                 */
                String encodedKsPassword = ksPassword;
                try {
                    // The password is encoded before any file is touched. If encoding fails, the
                    // keystore and bootstrap.properties are left unchanged.
                    encodedKsPassword = PasswordUtil.encode(ksPassword);
                } catch (Exception e) {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Unable to encode the password!");
                    result.setMsgKey("IWNR4986E");
                    return result;
                }

                /*
                 * Back up here
                 */
                byte[] keystoreBackup = null;
                byte[] boostrapBackup = null;
                try {
                    // Both backups are taken before anything is written. If either read fails,
                    // nothing is modified and the insert "1" marks the backup stage.
                    keystoreBackup = Files.readAllBytes(Paths.get(keystoreLocation));
                    boostrapBackup = Files.readAllBytes(bootstrapFile.toPath());
                } catch (IOException e) {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Unable to backup existing certificates!");
                    result.setMsgKey("IWNR4987E");
                    result.setInserts(new String[] { "1" });
                    return result;
                }

                /*
                 * Write out keystore here
                 */
                FileOutputStream fos;
                try {
                    // Opening the stream truncates the existing keystore file, which is why the
                    // backup must be taken first.
                    fos = new FileOutputStream(Paths.get(keystoreLocation).toFile());
                } catch (FileNotFoundException e) {
                    Log.exception(this, METHOD, e);
                    Log.trace(this, METHOD, "Unable to open keystore location " + keystoreLocation);
                    result.setMsgKey("IWNR4987E");
                    result.setInserts(new String[] { "2" });
                    return result;
                }

                if (fos != null) {
                    try {
                        // The keystore file is stored with the plain password, while
                        // bootstrap.properties receives the encoded form. A failure in any of the
                        // store, the two property writes or the close sends control to the restore
                        // below.
                        ks.store(fos, ksPassword.toCharArray());
                        /*
                         * Update the properties
                         */
                        PropertiesUtility.setProperty(KEYSTORE_PASSWORD_PROPERTY, encodedKsPassword, bootstrapFile, charset);
                        PropertiesUtility.setProperty(KEYSTORE_TYPE_PROPERTY, keystoreType, bootstrapFile, charset);

                        /*
                         * Try to close the file. If any exceptions occur, we will overwrite the generated
                         * file with the backup
                         */
                        fos.close();
                    } catch (Exception e) {
                        Log.exception(this, METHOD, e);
                        Log.trace(this, METHOD, "Error saving keystore to " + keystoreLocation);
                        try {
                            fos.close();
                        } catch (IOException e2) {
                            Log.exception(this, METHOD, e2);
                        }
                        result.setMsgKey("IWNR4987E");
                        result.setInserts(new String[] { "2" });

                        /*
                         * Restore the backup. If this fails, the result carries an additional error message
                         */
                        try {
                            // Both files are restored from backup whatever step failed, including
                            // when the keystore had already been written. A restore failure
                            // appends a second IWNR4987E with insert "3".
                            Files.write(Paths.get(keystoreLocation), keystoreBackup);
                            Files.write(bootstrapFile.toPath(), boostrapBackup);
                        } catch (Exception e1) {
                            Log.exception(this, METHOD, e1);
                            Log.trace(this, METHOD, "Unable to restore backup information!");
                            result.appendMsg("IWNR4987E", new String[] { "3" });
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Read the csmAuth bootstrap.properties files and generate the properties for the keystore of where the CSM Server will go looking for the keystore
     *
     * @return
     * @throws IOException
     */
    private Map<String, String> getAuthKeyStoreProperties() throws IOException {
        String METHOD = "getAuthKeyStoreProperties";

        Log.trace(this, METHOD, "Loading csmAuth properties");
        Map<String, String> properties = new HashMap<String, String>();
        File bootstrapFile = new File(CSM_AUTH_BOOTSTRAP_FILE_NAME);
        FileInputStream bootstrapfis = new FileInputStream(bootstrapFile);
        Properties bootstrap = new Properties();
        bootstrap.load(bootstrapfis);
        bootstrapfis.close();

        Log.trace(this, METHOD, "Loading keystore");

        /*
         * We need to load based on knowledge of where the CSM Server would read the keystore from. We start with the default filename,
         * relative to the full directory, then start sequentially looking for a keystore. Once we've got one, we start working with it
         */
        String keystoreFileName = bootstrap.getProperty(KEYSTORE_LOCATION_PROPERTY, DEFAULT_KEYSTORE_FILE);

        /*
         * Loop through each directory and try to find the keystore by concatenating the directory with the filename property of the keystore
         */
        for (int i = 0; i < CSM_AUTH_KEYSTORE_DIRECTORIES.length; i++) {
            Path path = Paths.get(CSM_AUTH_KEYSTORE_DIRECTORIES[i], keystoreFileName);
            if (Files.exists(path)) {
                keystoreFileName = path.toString();
                break;
            }
        }

        String keystoreLocation = keystoreFileName;

        Log.trace(this, METHOD, "Using keystore " + keystoreLocation);

        String keystorePassword = bootstrap.getProperty(KEYSTORE_PASSWORD_PROPERTY, DEFAULT_KEYSTORE_PASSWORD);

        try {
            // The password may be stored encoded or as plain text. If decoding fails, the stored
            // value is used unchanged.
            keystorePassword = PasswordUtil.decode(keystorePassword);
        } catch (Exception e) {
            Log.trace(this, METHOD, "Keystore password appears to be unencrypted");
        }

        String keystoreType = bootstrap.getProperty(KEYSTORE_TYPE_PROPERTY, DEFAULT_KEYSTORE_TYPE);

        properties.put(KEYSTORE_PASSWORD_PROPERTY, keystorePassword);
        properties.put(KEYSTORE_TYPE_PROPERTY, keystoreType);
        properties.put(KEYSTORE_LOCATION_PROPERTY, keystoreLocation);

        return properties;
    }

    /**
     * Create a KeyStore with the specified properties and using the keystore at the keystore location
     *
     * @param ksProperties The properties of the KeyStore file, including keystore type/password
     * @return A KeyStore object on success,
     *         or null if no keystore location is defined in ksProperties
     * @throws Exception if the exception occurs while creating the keystore
     */
    private KeyStore buildKeyStoreWithProperties(Map<String, String> ksProperties) throws Exception {
        String METHOD = "buildKeyStoreDataFromAuth(Map<String, String>)";
        Log.entry(this, METHOD);

        KeyStore ks = null;

        String keystoreLocation = ksProperties.get(KEYSTORE_LOCATION_PROPERTY);
        if (keystoreLocation == null) {
            Log.trace(this, METHOD, "Keystore location is null!");
            return null;
        }

        FileInputStream ksfis = new FileInputStream(keystoreLocation);
        try {
            ks = buildKeyStoreWithProperties(ksProperties, ksfis, false);
        } finally {
            ksfis.close();
        }
        return ks;
    }

    /**
     * Create a KeyStore with the specified properties and using the provided KeyStore input stream
     *
     * @param ksProperties The properties of the KeyStore file, including keystore type/password
     * @param ksis The InputStream of the KeyStore
     * @param allowNull allow a null keystore password
     * @return A KeyStore object representing the KeyStore, or null if required properties are missing
     * @throws Exception if the KeyStore cannot be constructed with the provided input stream
     */
    private KeyStore buildKeyStoreWithProperties(Map<String, String> ksProperties, InputStream ksis, boolean allowNull) throws Exception {
        String METHOD = "buildKeyStoreFromProperties(Map<String, String>, InputStream)";

        KeyStore ks = null;
        String keystoreType = ksProperties.get(KEYSTORE_TYPE_PROPERTY);
        String keystorePassword = ksProperties.get(KEYSTORE_PASSWORD_PROPERTY);
        // Type is always required. Password may be null only when allowNull is true, and then the
        // store is loaded without a password.
        if ((keystoreType == null) || (!allowNull && (keystorePassword == null))) {
            Log.trace(this, METHOD, "Null properties provided, properties are " + ksProperties.toString());
            return null;
        }

        try {
            ks = KeyStore.getInstance(keystoreType);
            char[] password = keystorePassword == null ? null : keystorePassword.toCharArray();
            ks.load(ksis, password);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Error loading keystore from input stream!");
            throw e;
        }

        return ks;
    }

    /**
     * Add a certificate to the local zOS trust store; on the active server it is also replicated to the standby
     *
     * @param cert The certificate byte array data
     * @return CmdResult The result of the command
     */
    public CmdResult addZOSCertificate(byte[] cert) throws CSMException {
        String METHOD = "addZOSCertificate";

        CmdResult result;
        // ZOS_TRUST_LOCK serializes the load, modify and save of the trust file. Without it, two
        // concurrent adds could each load the old store and the later save would drop the other
        // certificate.
        synchronized (ZOS_TRUST_LOCK) {
            result = doAddZOSCertificate(cert);
        }
        Log.message(this, METHOD, result);

        return result;
    }

    /**
     * Internal function to add a cerificate to the zOS trust store
     *
     * @param cert The certificate byte array data
     * @return CmdResult The result of the operation
     */
    private CmdResult doAddZOSCertificate(byte[] cert) throws CSMException {
        String METHOD = "doAddZOSCertificate";

        checkHardwarePermissions();

        CmdResult result = new CmdResult("IWNR4207I", new String[] {});

        KeyStore ks = null;
        try {
            // A failure at load or save returns IWNR4208E, and a failure adding the certificate
            // returns IWNR4209E. In each case the file on disk stays as it was before the call.
            ks = KeyStoreUtility.getKeyStoreFromFile(CSM_SERVER_ZOS_TRUST_FILE_NAME, ZOS_TRUST_PASSWORD, ZOS_TRUST_TYPE);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            return new CmdResult("IWNR4208E", new String[] {});
        }

        try {
            KeyStoreUtility.addPublicCertificateToTrustStore(ks, cert);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            return new CmdResult("IWNR4209E", new String[] {});
        }

        try {
            KeyStoreUtility.saveKeyStoreToFile(ks, CSM_SERVER_ZOS_TRUST_FILE_NAME, ZOS_TRUST_PASSWORD);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            return new CmdResult("IWNR4208E", new String[] {});
        }

        /*
         * At this point, we should have the certificate added to this host, so we can replicate to the standby as well
         */
        HaManager ha = CSM.getHaManager();

        /*
         * If ha is not set or we are not running on the active we should return,
         * the steps above have already happened.
         */
        if (ha != null && ha.isActive()) {
            // Only the active server forwards the certificate, as raw certificate bytes rather
            // than the whole store. A standby, or a server without HA, keeps just the local
            // change.
            ha.sendHostCertificateCmd(new HaHostAddCertificate(cert));
        }

        return result;
    }

    /**
     * Send all keystore data to the standby
     *
     * @return boolean True on success, false on failure
     */
    public boolean sendZOSKeyStoreToHA() throws CSMException {

        HaManager ha = CSM.getHaManager();
        // Only the active server sends. On a standby, or without HA, this returns false without
        // reading the trust store.
        if (ha != null && ha.isActive()) {
            synchronized (ZOS_TRUST_LOCK) {
                return doSendZOSKeyStoreToHA(ha);
            }
        }
        return false;
    }

    /**
     * send host certificate file to ha
     *
     * @param ha the HaManager
     * @return boolean
     */
    private boolean doSendZOSKeyStoreToHA(HaManager ha) {
        String METHOD = "dosendZOSKeyStoreToHA()";
        Log.entry(this, METHOD);

        Map<String, String> properties = new HashMap<String, String>();

        properties.put(KEYSTORE_PASSWORD_PROPERTY, ZOS_TRUST_PASSWORD);
        properties.put(KEYSTORE_TYPE_PROPERTY, ZOS_TRUST_TYPE);
        // Only the file name is sent, not the full path. The standby joins it with its own trust
        // store directory.
        properties.put(KEYSTORE_FILENAME_PROPERTY, Paths.get(CSM_SERVER_ZOS_TRUST_FILE_NAME).getFileName().toString());

        KeyStore ks = null;
        try {
            ks = KeyStoreUtility.getKeyStoreFromFile(CSM_SERVER_ZOS_TRUST_FILE_NAME, ZOS_TRUST_PASSWORD, ZOS_TRUST_TYPE);
            if (ks == null) {
                Log.exit(this, METHOD, "error obtaining keystore for HA");
                return false;
            }
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.exit(this, METHOD, "error obtaining keystore for HA.");
            return false;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A null trust password is passed to store as an empty array rather than null.
            char[] password = ZOS_TRUST_PASSWORD == null ? new char[0] : ZOS_TRUST_PASSWORD.toCharArray();
            ks.store(baos, password);
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | IOException e) {
            Log.exception(this, METHOD, e);
            Log.exit(this, METHOD, "error obtaining keystore for HA");
            return false;
        }

        try {
            ha.sendHostCertificateCmd(new HaHostSyncAllCertificates(baos.toByteArray(), properties));
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.exit(this, METHOD, "error obtaining keystore for HA");
            return false;
        }

        Log.exit(this, METHOD);
        return true;
    }

    /**
     * update the standby zOS keystore with the given keystore data and properties
     *
     * @param keystoreData
     * @param keystoreProperties
     * @return CmdResult
     */
    public CmdResult syncZOSKeyStore(byte[] keystoreData, Map<String, String> keystoreProperties) {

        CmdResult result = new CmdResult();
        HaManager ha = CSM.getHaManager();
        // Only a standby applies the sync. On the active server, or without HA, the default
        // CmdResult is returned and no file changes.
        if (ha != null && !ha.isActive()) {
            synchronized (ZOS_TRUST_LOCK) {
                result = doSyncZOSKeyStore(ha, keystoreData, keystoreProperties);
            }
        }
        return result;
    }

    /**
     * Update the standby keystore with the given data
     *
     * @param ha The HaManager
     * @param keystoreData The data that will make up the trust store
     * @param ksProperties The properties of the trust store, including the password
     * @return CmdResult The result of the operation
     */
    private CmdResult doSyncZOSKeyStore(HaManager ha, byte[] keystoreData, Map<String, String> ksProperties) {
        String METHOD = "doSyncZOSKeyStore()";

        Log.entry(this, METHOD);

        checkAdminPermissions();

        RMCmdResult result = new RMCmdResult("IWNR4207I", new String[] {});

        /*
         * Build the zosclient.properties object
         */
        File zosPropFile = new File(PROPERTIES_DIRECTORY, ZOSCLIENT_PROPERTIES_FILENAME);
        File zosKeyStore = new File(CSM_SERVER_ZOS_TRUST_FILE_NAME);

        /*
         * get default properties
         */
        String default_filename = CSM_SERVER_DIR + File.separator + "etc" + File.separator + "zosTrust.jks";

        // get the new keystore properties
        String ksActivePassword = ksProperties.get(KEYSTORE_PASSWORD_PROPERTY);
        String ksActiveType = ksProperties.get(KEYSTORE_TYPE_PROPERTY);
        String ksActiveFileName = ksProperties.get(KEYSTORE_FILENAME_PROPERTY);

        // calculate new active ksfilename
        String ksThisDir = zosKeyStore.getAbsoluteFile().getParent();
        // The standby keeps its own trust store directory but takes the active server's file name.
        // For example, a local store at <dir>/etc/zosTrust.jks and an active name of "other.jks"
        // give <dir>/etc/other.jks.
        String ksNewPath = ksThisDir + File.separator + ksActiveFileName;

        /*
         * Try to build the keystore from bytes and properties passed in.
         */

        InputStream bais = new ByteArrayInputStream(keystoreData);

        KeyStore ks = null;

        try {
            // allowNull is true because the zOS trust password defaults to null. A store sent
            // without a password must still load here.
            ks = buildKeyStoreWithProperties(ksProperties, bais, true);
        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Unable to build keystore from provided keystore data!");
        }

        if (ks == null) {
            result.setMsgKey("IWNR4209E");
            Log.exit(this, METHOD);
            return result;
        }

        /*
         * If , for some reason, things fail, we want to restore everything back to where it was. make backups now.
         */
        byte[] keystoreBackup = null;
        byte[] zosPropBackup = null;
        try {
            // The backup is read from the current trust path, which may differ from ksNewPath once
            // the sync writes.
            keystoreBackup = Files.readAllBytes(Paths.get(CSM_SERVER_ZOS_TRUST_FILE_NAME));
            zosPropBackup = Files.readAllBytes(Paths.get(PROPERTIES_DIRECTORY, ZOSCLIENT_PROPERTIES_FILENAME));
        } catch (IOException e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Unable to backup existing certificates!");
            Log.exit(this, METHOD);
            result.setMsgKey("IWNR4987E");
            result.setInserts(new String[] { "1" });
            return result;
        }

        /*
         * Write out keystore here
         */
        try {

            /*
             * try do the actual sync 1. save the keystore 2. update zosclientproperties
             */

            /*
             * Write out the keystore to disk
             */
            KeyStoreUtility.saveKeyStoreToFile(ks, ksNewPath, ksActivePassword);

            // Clean zosclient.properties
            PropertiesUtility.removeProperty("password", zosPropFile, charset);
            PropertiesUtility.removeProperty("keystoretype", zosPropFile, charset);
            PropertiesUtility.removeProperty("truststore", zosPropFile, charset);

            // Update properties
            if (ksActivePassword != DEFAULT_ZOS_TRUST_PASSWORD) {
                PropertiesUtility.setProperty("password", ksActivePassword, zosPropFile, charset);
            }

            // ksActiveType is non-null here, because buildKeyStoreWithProperties returns null when
            // the type is missing. A type of "jks" in any case is treated as the default and not
            // written.
            if (!ksActiveType.equalsIgnoreCase("jks")) {
                PropertiesUtility.setProperty("keystoretype", ksActiveType, zosPropFile, charset);
            }

            if (!ksNewPath.equals(default_filename)) {
                PropertiesUtility.setProperty("truststore", ksNewPath, zosPropFile, charset);
            }

            // Update in memory variable
            ZOS_TRUST_PASSWORD = ksActivePassword;
            ZOS_TRUST_TYPE = ksActiveType;
            CSM_SERVER_ZOS_TRUST_FILE_NAME = ksNewPath;

        } catch (Exception e) {
            Log.exception(this, METHOD, e);
            Log.trace(this, METHOD, "Error saving keystore to " + CSM_SERVER_ZOS_TRUST_FILE_NAME);
            result.setMsgKey("IWNR4987E");
            result.setInserts(new String[] { "2" });

            /*
             * Restore the backup. If this fails, the result carries an additional error message
             */
            try {
                Files.write(zosPropFile.toPath(), zosPropBackup);
                // The properties file is restored first and the three in-memory fields are re-read
                // from it. The keystore backup is then written to the restored truststore path, so
                // it goes back where it was read from, not to ksNewPath.
                CSM_SERVER_ZOS_TRUST_FILE_NAME = PropertiesUtility.getProperty("truststore", zosPropFile, charset, default_filename);
                ZOS_TRUST_PASSWORD = PropertiesUtility.getProperty("password", zosPropFile, charset, DEFAULT_ZOS_TRUST_PASSWORD);
                ZOS_TRUST_TYPE = PropertiesUtility.getProperty("keystoretype", zosPropFile, charset, DEFAULT_ZOS_TRUST_TYPE);
                Files.write(Paths.get(CSM_SERVER_ZOS_TRUST_FILE_NAME), keystoreBackup);
            } catch (Exception e1) {
                Log.exception(this, METHOD, e1);
                Log.trace(this, METHOD, "Unable to restore backup information!");
                result.appendMsg("IWNR4987E", new String[] { "3" });
            }
            Log.exit(this, METHOD);
            return result;
        }

        Log.exit(this, METHOD, "Successfully synced zos keystore");
        return result;
    }

    /**
     * checks if the caller has admin permissions and throws a security exception if they don't.
     */
    protected void checkAdminPermissions() {
        // The security exception propagates to the caller before the calling method does any work.
        CSMAccessController.checkPermission(AdministratorPermission.permission);
    }

    /**
     * checks if the caller has hardware mapping permissions and throws a security exception if they don't.
     */
    protected void checkHardwarePermissions() {
        CSMAccessController.checkPermission(new HardwareMappingPermission());
    }

    /**
     * get a client connection to another CSM server
     *
     * @param hostname
     * @param port
     * @param username
     * @param password
     * @return CSMClient
     * @throws CSMClientException
     */
    protected CSMClient getClientConnection(String hostname, int port, String username, String password) throws CSMClientException {

        String METHOD = "getClientConnection";
        Log.trace(this, METHOD, "Connecting to " + hostname + ":" + port + " using user " + username);

        CSMClient csmClient = null;

        csmClient = new CSMClient(hostname, port, username, password);

        return csmClient;
    }
}
