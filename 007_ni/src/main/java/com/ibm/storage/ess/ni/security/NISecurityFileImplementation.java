/*
 * Keeps the security database (user accounts, user groups, one settings entry and the
 * authentication policies) in memory and saves each of the four with Java serialization to its own
 * file in the security directory. After each successful write, the file is copied to a ".bak"
 * file. The singleton constructor creates the directories and loads all four collections. It falls
 * back to the backup when a primary file is missing or unreadable. Most mutating methods change
 * the in-memory state, rewrite the whole file, and restore the previous state and return a
 * negative code if the write fails. Remote (Ess) policies also own JAAS, client-properties and
 * trust store files. Activating or modifying them updates the server authenticator and can
 * disconnect clients.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.agent.hmc.ekm.NIEKMPort;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIEssAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NILocalAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIMrpdData;
import com.ibm.storage.ess.ni.application.resource.NIMrpdHMCData;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.NIClientDescriptor;
import com.ibm.storage.ess.ni.communication.extensions.common.NIDisconnectionCommunication;
import com.ibm.storage.ess.ni.communication.extensions.server.NIClientConnection;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.event.extensions.NIUserDisconnectedEventImpl;
import com.ibm.storage.ess.ni.eventManager.server.NIEventServerImpl;
import com.ibm.storage.ess.ni.identifiers.NIAuthenticationPolicyID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.resource.NIAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NIEssAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NILocalAuthenticationPolicyImpl;
import com.ibm.storage.ess.ni.resource.NIMrpdDataManager;
import com.ibm.storage.ess.ni.resource.NIResourceImpl;
import com.ibm.storage.ess.ni.resource.NIUserAccountImpl;
import com.ibm.storage.ess.ni.resource.NIUserGroupImpl;
import com.ibm.storage.ess.ni.security.common.NIPasswordRules;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;
import com.ibm.storage.ess.ni.security.common.NISecurityUtil;
import com.ibm.storage.ess.ni.server.NIESSNIServer;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventAgent;
import com.ibm.storage.ess.ni.systemevent.agent.NISystemEventMonitor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

/**
 * Provides basic implementation for accounts/groups/settings/policys files operations.
 */
public class NISecurityFileImplementation extends NISecurityDatabaseHelper
{
    private static final Logger logger =
        NILoggerFactory.getLogger(NISecurityFileImplementation.class);

    /**
     * Holds a serialized Vector of user accounts. updateFile rewrites the whole Vector on every
     * change, and backupFile then copies it to the same path plus ".bak".
     */
    private static final String ACCOUNTS_FILE = NISecurityDatabaseManager.SECURITY_DATABASE_DIR
                                                + "userAccounts";
    /**
     * Holds a serialized Vector of user groups, with a ".bak" copy kept the same way as the
     * accounts file.
     */
    private static final String GROUPS_FILE = NISecurityDatabaseManager.SECURITY_DATABASE_DIR
                                              + "userGroups";
    /**
     * Holds one serialized NISecurityTableEntry. After deleteSecurityEntry it holds a serialized
     * null, which loads back as a null settingsEntry.
     */
    private static final String SETTINGS_FILE = NISecurityDatabaseManager.SECURITY_DATABASE_DIR
                                                + "securitySettings";
    /**
     * Holds the serialized policy Vector. If neither this file nor its ".bak" exists at load time,
     * populatePolicysList creates and saves a default local policy.
     */
    private static final String POLICYS_FILE = NISecurityDatabaseManager.SECURITY_DATABASE_DIR
                                               + "authenticationPolicys";

    /**
     * createCIMAgentUserAccount writes the generated account name on the first line of this file
     * and the generated password on the second.
     */
    private static final String PATH_CIM_AGENT_ACCOUNT = "/opt/essni/etc/cimAgentUser";

    // jaas config file surfix
    private static final String JAAS_CONFIG_FILE_SURFIX = "_niEssniAuth.config";

    // ess client config file surfix
    private static final String ESS_CLIENT_PROPERTY_SURFIX = "_ibmessclientauthncfg.properties";

    // trust store file surfix
    private static final String TRUST_STORE_FILE_SUFFIX = "_trustStore.jks";

    // login context name prefix
    private static final String LOGIN_CONTEXT_PREFIX = "myEssPolicy_URL";

    /**
     * Kept sorted by the elements' natural ordering, because addToList, find and getUserAccount
     * use binary search. Every load and store sorts it. storeAccounts and modifyLocalPolicy
     * replace the whole Vector.
     */
    @SuppressWarnings("rawtypes")
    private Vector accountsList;

    /**
     * Kept sorted like the other lists so addToList and removeFromList can binary search it.
     * getPolicy and getActivePolicy still scan it in order.
     */
    @SuppressWarnings("rawtypes")
    private Vector policysList;

    /**
     * Exists only in memory and is never added to accountsList. getUserAccount and
     * insertUserAccount check it separately, so a local account cannot take its name.
     */
    private NIUserAccountImpl cimUserAccount;

    /**
     * Only an initial capacity. The limit that insertUserAccount enforces is 256 accounts.
     */
    private static final int SIZE_OF_ACCT_LIST = 200;

    /**
     * Both the initial capacity and the limit in createPolicy. With 100 policies stored, the next
     * createPolicy is refused.
     */
    private static final int SIZE_OF_POLICY_LIST = 100;

    @SuppressWarnings("rawtypes")
    private Vector groupsList;

    /**
     * Only an initial capacity. Neither group insert method checks the number of groups.
     */
    private static final int SIZE_OF_GROUP_LIST = 70;

    /**
     * Null when no settings file could be loaded, or after deleteSecurityEntry. getUserAccount,
     * the update*Field methods, modifyLocalPolicy and createCIMAgentUserAccount dereference it
     * directly, so they expect it to be set.
     */
    private NISecurityTableEntry settingsEntry;

    /**
     * Created lazily inside the synchronized getSecurityFileImplementation, so concurrent first
     * callers share one instance.
     */
    private static NISecurityFileImplementation singletonInstance = null;

    // generate trace logs every 1000 iterations
    private int ITERATIONS_TO_TRACE_LOG = 1000;

    // max number of attempts to create cim account
    private int MAX_ATTEMPTS_TO_CREATE_CIM_ACCOUNT = 10000;

    /**
     * Private constructor to be called only by security entry point class.
     */
    private NISecurityFileImplementation()
    {
        // The directories must exist first, because the populate methods, useBackupFile and the
        // config-file writers read, rename and create files inside them. mkdir failures are only
        // logged and construction continues.
        createSecurityDirectory();

        // Each populate method replaces its field. Through useBackupFile, a method may re-invoke
        // itself once to load the restored backup.
        populateAccountsList();
        populateGroupsList();
        populateSettingsEntry();
        // Policies load last. When no policy file exists, createPolicy runs here and writes the
        // policy file through the same updateFile path used at run time.
        populatePolicysList();

        // A new process starts without a CIM agent account until createCIMAgentUserAccount runs.
        cimUserAccount = null;
    }

    /**
     * The file implementation of the security class is a singleton.
     * 
     * @return an instance of NISecurityFileImplementation
     */
    public static synchronized NISecurityFileImplementation getSecurityFileImplementation()
    {
        // Because the method is static synchronized, the whole constructor, including all file
        // loading, runs under the class lock on the first call.
        if(singletonInstance == null)
        {
            singletonInstance = new NISecurityFileImplementation();
        }

        return singletonInstance;
    }

    /**
     * Store accounts
     * 
     * @param accounts
     * @return true for success, false for failure
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected synchronized boolean storeAccounts(Vector accounts)
    {
        boolean rc = true;

        // Keeps the previous Vector so a failed write can put it back. The caller's Vector itself
        // becomes the live list and is sorted in place.
        Vector temp = accountsList;
        accountsList = accounts;
        // Only grows capacity to the usual size. It adds no elements.
        accountsList.ensureCapacity(SIZE_OF_ACCT_LIST);
        // Every element must be an NIResourceImpl, or the cast in clearSetMethods throws
        // ClassCastException before anything is written.
        clearSetMethods(accountsList);
        // Sorting restores the order that the binary searches in addToList, find and
        // getUserAccount depend on.
        Collections.sort(accountsList);

        // On a failed write, the old Vector becomes live again and false is returned. On success,
        // the new list is on disk and copied to ".bak".
        if(!updateFile(new File(ACCOUNTS_FILE), accountsList)){
           rc = false;
           accountsList = temp;
        }

        return rc;
    }

    /**
     * Store the groups to file. The vector passed in as a parameter will replace the existing
     * vector.
     * 
     * @param groups
     * @return true for success, false for failure
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected synchronized boolean storeGroups(Vector groups)
    {
        boolean rc = true;

        // Same swap-and-restore pattern as storeAccounts, applied to the groups list and file.
        Vector temp = groupsList;
        groupsList = groups;
        groupsList.ensureCapacity(SIZE_OF_GROUP_LIST);
        clearSetMethods(groupsList);
        Collections.sort(groupsList);

        // The Object cast only selects the updateFile(File, Object) overload. The behaviour
        // matches storeAccounts.
        if(!updateFile(new File(GROUPS_FILE), (Object)groupsList)){
           rc = false;
           groupsList = temp;
        }

        return rc;
    }

    /**
     * Clear the set methods of all the elements in the list
     * 
     * @param vector The list
     */
    @SuppressWarnings("rawtypes")
    private void clearSetMethods(Vector vector)
    {
        // Every element is cast to NIResourceImpl, so a Vector holding anything else fails with
        // ClassCastException partway through.
        Iterator iter = vector.iterator();

        while(iter.hasNext()){
            ((NIResourceImpl)iter.next()).clearSetMethods();
        }
    }

    /**
     * Create the security, JAAS and trust store directories if they do not already exist.
     */
    private void createSecurityDirectory()
    {
        // mkdirs also creates missing parent directories of the security directory.
        File dir = new File(NISecurityDatabaseManager.SECURITY_DATABASE_DIR);
        if(!dir.exists()){
            logger.debug_general("Security directory does not exist. Creating it.");
            if(!dir.mkdirs()){
                logger.error("Failed to create security dir: " + dir.getAbsolutePath());
            }
        }

        // mkdir creates only the last path element, so the parent of the JAAS directory must
        // already exist. The same holds for the trust store directory below.
        dir = new File(NISecurityDatabaseManager.JAAS_DIR);
        if(!dir.exists()){
            logger.debug_general("JAAS directory does not exist. Creating it.");
            if(!dir.mkdir()){
                logger.error("Failed to create JAAS dir: " + dir.getAbsolutePath());
            }
        }

        dir = new File(NISecurityDatabaseManager.TRUST_STORE_DIR);
        if(!dir.exists()){
            logger.debug_general("Trust store directory does not exist. Creating it.");
            if(!dir.mkdir()){
                logger.error("Failed to create trust store dir: " + dir.getAbsolutePath());
            }
        }
    }

    /**
     * Initialize the file list
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void populateAccountsList()
    {
        // Starts empty, so a missing or unreadable file with no usable backup leaves an empty list
        // rather than null.
        accountsList = new Vector(SIZE_OF_ACCT_LIST);

        ObjectInputStream in = null;
        FileInputStream fis = null;
        try{
            // The FileInputStream is kept in its own variable so closeStream can close it even
            // when the ObjectInputStream was never created.
            fis = new FileInputStream(ACCOUNTS_FILE);
            in = new ObjectInputStream(Channels.newInputStream(fis.getChannel()));

            // The file's order is not relied on. Capacity is grown and the list is sorted again
            // after reading.
            accountsList = (Vector)in.readObject();
            accountsList.ensureCapacity(SIZE_OF_ACCT_LIST);
            Collections.sort(accountsList);
        }catch(FileNotFoundException e){
            logger.debug_general("User accounts file does not exist");
            // if accounts file does not exist, fall back to the backup file
            useBackupFile(new File(ACCOUNTS_FILE), new File(ACCOUNTS_FILE + ".bak"));
        }catch(IOException e){
            // Covers truncated or corrupt files, such as EOFException or StreamCorruptedException.
            // The streams are closed before useBackupFile, because that method deletes this path,
            // renames the backup onto it and re-enters this method to read it.
            logger.throwable(e);
            closeStream(in);
            closeStream(fis);
            useBackupFile(new File(ACCOUNTS_FILE), new File(ACCOUNTS_FILE + ".bak"));
        }catch(ClassNotFoundException e){
            // A class that cannot be resolved is only logged. The list stays empty and the backup
            // is not tried.
            logger.throwable(e);
        }finally{
            // Closing again after the catch blocks is harmless: closeStream ignores null and logs
            // any IOException instead of throwing it.
            closeStream(in);
            closeStream(fis);
        }
    }

    /**
     * Initialize the group list
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void populateGroupsList()
    {
        // Unlike populateAccountsList, only the ObjectInputStream is held. The FileInputStream is
        // closed through it via the channel stream.
        groupsList = new Vector(SIZE_OF_GROUP_LIST);

        ObjectInputStream in = null;
        try{
            in = new ObjectInputStream(Channels.newInputStream((new FileInputStream(GROUPS_FILE)).getChannel()));

            // Same read, capacity grow and re-sort as for accounts, using the groups sizing.
            groupsList = (Vector)in.readObject();
            groupsList.ensureCapacity(SIZE_OF_GROUP_LIST);
            Collections.sort(groupsList);
        }catch(FileNotFoundException e){
            logger.debug_general("User groups file does not exist");
            // if groups file does not exist, fall back to the backup file
            useBackupFile(new File(GROUPS_FILE), new File(GROUPS_FILE + ".bak"));
        }catch(IOException e){
            logger.throwable(e);
            closeStream(in);
            useBackupFile(new File(GROUPS_FILE), new File(GROUPS_FILE + ".bak"));
        }catch(ClassNotFoundException e){
            // A ClassNotFoundException leaves the empty groups list in place, without trying the
            // backup.
            logger.throwable(e);
        }finally{
            closeStream(in);
        }
    }

    /**
     * Initialize the settings Entry
     */
    private void populateSettingsEntry()
    {
        // There is no default here. If neither the primary nor the backup loads, settingsEntry
        // stays null.
        ObjectInputStream in = null;
        try{
            in = new ObjectInputStream(Channels.newInputStream((new FileInputStream(SETTINGS_FILE)).getChannel()));

            // The file holds a single object, not a Vector, so no sorting is needed. A saved null
            // loads as null.
            settingsEntry = (NISecurityTableEntry)in.readObject();
        }catch(FileNotFoundException e){
            logger.debug_general("Security settings file does not exist");
            // if settings file does not exist, fall back to the backup file
            useBackupFile(new File(SETTINGS_FILE), new File(SETTINGS_FILE + ".bak"));
        }catch(IOException e){
            logger.throwable(e);
            closeStream(in);
            useBackupFile(new File(SETTINGS_FILE), new File(SETTINGS_FILE + ".bak"));
        }catch(ClassNotFoundException e){
            logger.throwable(e);
        }finally{
            closeStream(in);
        }
    }

    /**
     * Close errors are logged rather than thrown, so cleanup inside catch and finally blocks
     * cannot replace the original outcome.
     */
    private void closeStream(FileInputStream in)
    {
        try{
            if (in != null) in.close();
        }catch(IOException e){
            logger.throwable(e);
        }
    }

    /**
     * Same behaviour as the FileInputStream overload. Closing the ObjectInputStream also closes
     * the channel stream beneath it.
     */
    private void closeStream(ObjectInputStream in)
    {
        try{
            if (in != null) in.close();
        }catch(IOException e){
            logger.throwable(e);
        }
    }

    /**
     * Use the file's backup file
     * @param file
     * @param backupFile
     */
    private void useBackupFile(File file, File backupFile)
    {
        // The primary is deleted before the backup is checked. When no backup exists, the
        // unreadable primary is gone and the next load starts empty.
        file.delete();
        if (backupFile.exists()) {
            logger.debug_general("Using backup file " + backupFile.getName());
            // After the rename the ".bak" file no longer exists. It is recreated by the next
            // successful updateFile.
            if (backupFile.renameTo(file)) {
                // reload by invoking the calling populate method again
                StackTraceElement[] ste = (new Throwable()).getStackTrace();
                StackTraceElement caller = ste[1];
                try {
                    // A null parameter-type array finds the no-argument overload. Private populate
                    // methods can be invoked because the reflective call comes from within this
                    // same class.
                    Method backup = NISecurityFileImplementation.class.getDeclaredMethod(
                        caller.getMethodName(), null);
                    // Exceptions thrown by the reloaded method arrive wrapped in
                    // InvocationTargetException and are only logged.
                    backup.invoke(this, null);
                }catch (SecurityException e){
                    logger.throwable(e);
                }catch (NoSuchMethodException e){
                    logger.throwable(e);
                }catch (IllegalArgumentException e){
                    logger.throwable(e);
                }catch (IllegalAccessException e){
                    logger.throwable(e);
                }catch (InvocationTargetException e){
                    logger.throwable(e);
                }
            }
            else {
                // If the rename fails, the primary has already been deleted and the backup is left
                // in place for a later load.
                logger.error("Couldn't rename file!");
            }
        }
        else {
          // Reached on first start, when neither file exists. The caller's empty default stays in
          // effect.
          logger.error("No backup file " + backupFile.getName());
        }
    }

    /**
     * Updates the given file with the given object and then copies it to a backup file
     * @param file DB file
     * @param object Object to be written
     * @return true if file updated successfully, else false
     */
    private boolean updateFile(File file, Object object)
    {
        // Returns false only when opening or writing the primary fails. A failed backup copy does
        // not change the result.
        boolean success = true;
        FileOutputStream fos = null;
        try{
            // FileOutputStream creates or truncates the file before any bytes are written.
            fos = new FileOutputStream(file.getAbsolutePath());
            // The object is written through a stream over the file's channel, like the loads that
            // read through a channel stream.
            ObjectOutputStream oos = new ObjectOutputStream(Channels.newOutputStream(fos.getChannel()));
            oos.writeObject(object);
            oos.flush();
            // Closing oos flushes and closes the channel before the copy, so backupFile copies the
            // complete file. The later fos.close is then a second, harmless close.
            oos.close();
            oos = null;
            // The backup is taken only after a successful write, so ".bak" mirrors the last good
            // primary.
            backupFile(file);
        }catch(FileNotFoundException e){
            logger.throwable(e);
            success = false;
        }catch(IOException e){
            logger.throwable(e);
            success = false;
        }finally{
            if(fos != null){
                try{
                    fos.close();
                }catch(IOException e){
                    logger.throwable(e);
                }
            }
        }
        return success;
    }

    /**
     * Backs up the given file
     * @param file DB file
     * @return true if backup successful, false if backup of file failed
     */
    private boolean backupFile(File file)
    {
        // Returns false when the primary does not exist or the copy throws. updateFile ignores
        // this result.
        boolean rc = false;
        if (file.exists()) {
            File backup = null;
            // The backup path is the absolute path of the primary plus ".bak", which is the same
            // name that the populate methods fall back to.
            String fname = file.getAbsolutePath() + ".bak";
            try {
                backup = new File(fname);
                // copyFile overwrites any existing backup.
                copyFile(file, backup);
                rc = true;
            } catch (IOException e) {
                logger.error("Failed to copy " + file.getName());
                logger.throwable(e);
            }
        }

        return rc;
    }

    /**
     * This adds the new element to the list in a sorted location. It is very similar to
     * Vector.add, but it checks whether the element being added is already in the list
     * 
     * @param list The list we are adding to
     * @param element The element we are adding to the list
     * @return True for success, false for failure
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean addToList(Vector list, Object element)
    {
        boolean rc = true;

        // Collections.binarySearch returns -(insertionPoint) - 1 for a missing element. For
        // example, with [b, d] and element c it returns -2.
        int index = Collections.binarySearch(list, element);
        if(index < 0){
            // Continuing the example, -2 + 1 = -1 and abs gives 1, so c is inserted between b and
            // d and the list stays sorted.
            index = Math.abs(index + 1);
            ((NIResourceImpl)element).clearSetMethods();
            list.add(index, element);
        }
        else{
            // An element that compares equal to an existing one is refused, and the list is left
            // unchanged. Callers turn this into their duplicate error codes.
            rc = false;
        }

        return rc;
    }

    /**
     * This updates an element in the list. It performs a binary search for the element
     * and replaces what was previously there. This assumes that list is already sorted.
     * 
     * @param list The list we are updating
     * @param element The element we use to perform the binary search. This is also the
     * element that is going to replace the element already in the list
     * @return True for success, false for failure
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private boolean updateList(Vector list, Object element)
    {
        // Equality is decided by the elements' ordering, so only fields that the ordering does not
        // compare can actually change. The element object itself, not a copy, is stored.
        boolean rc = true;

        // A negative result means no element compares equal, and the update is refused.
        int index = find(list, element);
        if(index >= 0){
            ((NIResourceImpl)element).clearSetMethods();
            // set keeps the same index, which is correct because the new element sorts the same as
            // the one it replaces.
            list.set(index, element);
        }
        else{
            rc = false;
        }

        return rc;
    }

    /**
     * This finds an element in a sorted list
     * 
     * @param list The list we are searching
     * @param element The element we use to perform the binary search.
     * @return >=0 for success, <0 for failure
     */
    @SuppressWarnings("rawtypes")
    private int find(Vector list, Object element)
    {
        // Relies on the list being sorted. All writers of the four lists keep it sorted.
        return Collections.binarySearch(list, element);
    }

    /**
     * This deletes an element in a sorted list
     * 
     * @param list The list we are deleting from
     * @param element The element we use to perform the binary search.
     * @return true for success, false for failure
     */
    @SuppressWarnings("rawtypes")
    private boolean removeFromList(Vector list, Object element)
    {
        // Locates the element by ordering, so a clone or probe object that compares equal removes
        // the stored object.
        boolean rc = true;

        int index = find(list, element);
        if(index >= 0){
            list.remove(index);
        }
        else{
            // Logged as an error even when this call is part of a rollback that finds nothing to
            // undo.
            logger.error("removeFromList failed");
            rc = false;
        }

        return rc;
    }

    @Override
    protected synchronized int insertUserAccount(NIUserAccount account)
    {
        // The checks run in this order: an Auditor group when Auditor is not supported, a clash
        // with the CIM account name, the 256-account limit, and then a duplicate name. Returns 0
        // on success or a distinct negative code for each failure. A name clash with the CIM
        // account uses the same code as a duplicate local name.
        int rc = 0;
        // hasUserGroup reads the account's group array without a null check, so the account must
        // carry a non-null group array.
        if (!NISecurityUtil.isAuditorSupported() && hasUserGroup(account, "Auditor"))
        {
            rc = -1099688405;
        }
        else if(cimUserAccount != null && account.getName().equals(cimUserAccount.getName()))
        {
            rc = -1099689598;
        }
        else{
            // Hashing changes the caller's account object, which is then stored as is. When
            // settings require hashed passwords, the list never holds the plain form.
            hashPassword(account);
            // For example, with 256 accounts already stored, the insert returns the capacity code
            // even if the name would also be a duplicate.
            if(accountsList.size() < 256){
                if(addToList(accountsList, account)){
                    // If the write fails, the account is taken out of memory again so the list
                    // matches the file.
                    if(!updateFile(new File(ACCOUNTS_FILE), accountsList)){
                        removeFromList(accountsList, account);
                        rc = -1099689594;
                    }
                }else{
                    // addToList refused the account because an entry with an equal ordering
                    // already exists.
                    rc = -1099689598;
                }
            }
            else{
                rc = -1099689593;
            }
        }
        return rc;
    }

    /**
     * Hashes only when the settings say passwords are hashed and the account has no hashed
     * password yet, so an account that is already hashed is not hashed twice.
     */
    private void hashPassword(NIUserAccount account)
    {
        if(settingsEntry != null){
            // The flag can change only through udpatePasswordsHashedField, because
            // updateSecurityEntry copies it from the current entry.
            if(settingsEntry.arePasswordsHashed()){
                if(((NIUserAccountImpl)account).getHashedPassword() == null){
                    ((NIUserAccountImpl)account).hashPassword();
                }
            }
        }
        else{
            // Without settings, the account is stored without hashing and the error is only
            // logged.
            logger.error("Unable to check if we need to hash account: " + account.getName() + ", due to settings entry being null");
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#deleteUserAccount(java.lang.String)
     */
    @Override
    protected synchronized int deleteUserAccount(String userName)
    {
        int rc = 0;

        // getUserAccount returns a clone, or the CIM account's clone. Removal finds the stored
        // entry by ordering, and the CIM account is not in the list, so it cannot be deleted here.
        final NIUserAccount account = getUserAccount(userName);
        // If removal succeeds but the write fails, the clone is added back. It sorts to the same
        // slot.
        if(removeFromList(accountsList, account))
        {
            if(!updateFile(new File(ACCOUNTS_FILE), accountsList))
            {
                addToList(accountsList, account);
                rc = -1099689594;
            }
        }
        else
        {
            // No matching entry in the accounts list.
            rc = -1099689600;
        }

        // The user is disconnected only after the deletion has been saved. A failed disconnect is
        // logged, and the method still returns 0.
        if (rc == 0)
        {
            try
            {
                // Ends the deleted user's connection, so the session does not outlive the account.
                NICommunicationServer.getInstanceOf().disconnectClient(userName);
            }
            catch(IOException e)
            {
                // log the exception and continue
                logger.warning("Failed to disconnect user: " + userName
                        + " after the userAccount deleted.");
                logger.throwable(e);
            }
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#isUserTheLastAdminAccount(java.lang.String)
     */
    @Override
    public boolean isUserTheLastAdminAccount(String userName)
    {
        // Not synchronized itself. It reads through getUserAccounts.
        boolean rc = false;

        // A null scope matches accounts of every scope. The result is true only when exactly one
        // Administrator account exists and its name is userName. The CIM account is not counted.
        final NIUserAccount[] adminAccounts = getUserAccounts("Administrator", null);
        if((adminAccounts != null) && (adminAccounts.length == 1)
                && (adminAccounts[0].getName().equals(userName)))
        {
            rc = true;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#updateUserAccount(java.lang.String, com.ibm.storage.ess.ni.application.resource.NIUserAccount)
     */
    @Override
    protected synchronized int updateUserAccount(String userName, NIUserAccount account)
    {
        // There are two paths. When the name is unchanged, the entry is replaced in place. When
        // the name changes, the new name must be unused and the old one must exist, and the entry
        // is removed and re-added at its new sorted position.
        int rc = 0;
        // A clone taken before any change, so a failed write can restore the earlier account.
        final NIUserAccount oldAccount = getUserAccount(userName);
        // Hashing happens before either path, so a renamed account is stored hashed as well.
        hashPassword(account);
        // Compares the name being updated with the name carried by the new account object.
        if(userName.equals(account.getName()))
        {
            if (!NISecurityUtil.isAuditorSupported() && hasUserGroup(account, "Auditor"))
            {
                rc = -1099688405;
            }
            else if(updateList(accountsList, account))
            {
                if(!updateFile(new File(ACCOUNTS_FILE), accountsList))
                {
                    // Rollback puts the pre-update clone back into the same slot.
                    updateList(accountsList, oldAccount);
                    rc = -1099689594;
                }
            }
            else
            {
                rc = -1099689600;
            }
        }
        else if (!NISecurityUtil.isAuditorSupported() && hasUserGroup(account, "Auditor"))
        {
            rc = -1099688405;
        }
        else if(find(accountsList, account) >= 0)
        {
            // Renaming onto a name that another account already uses is refused.
            rc = -1099689598;
        }
        else if(find(accountsList, oldAccount) >= 0)
        {
            ((NIResourceImpl)account).clearSetMethods();
            // The account moves in the list because its sort position depends on the name. For
            // example, renaming "bob" to "alice" moves the entry ahead of "bob"'s neighbours.
            removeFromList(accountsList, oldAccount);
            addToList(accountsList, account);
            if(!updateFile(new File(ACCOUNTS_FILE), accountsList))
            {
                // Rollback reverses both steps, so the old account is back at its original
                // position.
                removeFromList(accountsList, account);
                addToList(accountsList, oldAccount);
                rc = -1099689594;
            }
        }
        else
        {
            // Neither the new name nor the old name is present, so there is nothing to rename.
            rc = -1099689600;
        }

        return rc;
    }

    @Override
    public synchronized NIUserAccount getUserAccount(String userName)
    {
        // Callers receive a clone with daysToExpire filled in. Changes to it do not reach the
        // stored list.
        NIUserAccount ret = null;

        // The CIM account is checked first. It is never in accountsList, so the binary search
        // would not find it.
        if(cimUserAccount != null && userName.equals(cimUserAccount.getName()))
        {
            ret = (NIUserAccount)cimUserAccount.clone();
        }
        else
        {
            // The probe carries only the name and an empty password. It matches when the list's
            // ordering treats it as equal to the stored account.
            final int index = Collections.binarySearch(accountsList,
                    new NIUserAccountImpl(userName, ""));
            if(index >= 0)
            {
                ret = (NIUserAccount)((NIUserAccountImpl)accountsList.get(index)).clone();
            }
        }

        // Sets days to expiry on the returned clone only. The stored account is not changed.
        if(ret != null){
            int daysToExpire = 0;
            // settingsEntry must be non-null here. The account named hscroot and a setting of 0
            // both skip the calculation.
            if (settingsEntry.getDaysToExpire() != 0 && !"hscroot".equals(userName)) {
                Date exp = ret.getPasswordChangedDate();
                int days = 0;
                long diffMS = (new Date()).getTime() - exp.getTime();
                // 1000*60*60*24 = 86400000 ms per day, and integer division drops partial days.
                // For example, with 90 days allowed and a change 100.5 days ago, days = 100 and 90
                // - 100 = -10, which is clamped to 0. A change 10 days ago gives 80.
                days = (int)(diffMS/(1000*60*60*24));
                daysToExpire = (int) (settingsEntry.getDaysToExpire() - days);
                if (daysToExpire < 0) {
                    daysToExpire = 0;
                }
            } else {
                // Value used when expiry is not computed, because the setting is 0 or the user is
                // hscroot.
                daysToExpire = 9999;
            }
            ((NIUserAccountImpl)ret).setDaysToExpire(daysToExpire);
        }

        return ret;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized Vector getAllUserAccounts()
    {
        // Returns clones in sorted order. The CIM account is not included.
        Vector ret = new Vector(accountsList.size());

        Iterator iter = accountsList.iterator();
        while(iter.hasNext()){
            ret.add(((NIUserAccountImpl)iter.next()).clone());
        }

        return ret;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized Vector getAllUserAccountNames()
    {
        // Returns names only, in sorted order, without the CIM account.
        Vector ret = new Vector(accountsList.size());

        for(int i = 0; i < accountsList.size(); i++){
            ret.add(((NIUserAccount)accountsList.get(i)).getName());
        }

        return ret;
    }

    @Override
    public synchronized int getNumUserAccounts()
    {
        return accountsList.size();
    }

    @Override
    protected synchronized int insertUserGroup(NIUserGroup userGroup)
    {
        // Same add, save and roll-back pattern as accounts, with no group-count limit.
        int rc = 0;

        if(addToList(groupsList, userGroup)){
            if(!updateFile(new File(GROUPS_FILE), groupsList)){
                removeFromList(groupsList, userGroup);
                rc = -1099689594;
            }
        }
        else{
            // A group that compares equal to an existing one is refused.
            rc = -1099689591;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#deleteUserGroup(java.lang.String)
     */
    @Override
    protected synchronized int deleteUserGroup(String groupName)
    {
        int rc = 0;

        // The clone from getUserGroup is used both to find the stored group and to put it back if
        // the write fails.
        final NIUserGroup oldGroup = getUserGroup(groupName);
        if(removeFromList(groupsList, oldGroup)){
            if(!updateFile(new File(GROUPS_FILE), groupsList)){
                addToList(groupsList, oldGroup);
                rc = -1099689594;
            }
        }
        else{
            rc = -1099689599;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#updateUserGroup(com.ibm.storage.ess.ni.application.resource.NIUserGroup)
     */
    @Override
    protected synchronized int updateUserGroup(NIUserGroup userGroup)
    {
        int rc = 0;

        // A pre-update clone kept for rollback. Lookup is by name, so this method cannot rename a
        // group.
        final NIUserGroup oldGroup = getUserGroup(userGroup.getName());

        // Refused when no group with this name exists.
        if(updateList(groupsList, userGroup)){
            if(!updateFile(new File(GROUPS_FILE), groupsList)){
                updateList(groupsList, oldGroup);
                rc = -1099689594;
            }
        }
        else{
            rc = -1099689599;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#getUserGroup(java.lang.String)
     */
    @Override
    public synchronized NIUserGroup getUserGroup(String groupName)
    {
        NIUserGroup ret = null;

        // The probe group has only the name set and empty other fields, and is used solely for the
        // binary search.
        int index = Collections.binarySearch(groupsList, new NIUserGroupImpl(groupName, "",
                new String[0], false));
        if(index >= 0){
            ret = (NIUserGroup)((NIUserGroupImpl)groupsList.get(index)).clone();
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#getCustomUserGroup(java.lang.String)
     */
    @Override
    public synchronized NIUserGroup getCustomUserGroup(String groupName)
    {
        NIUserGroup ret = null;

        // Same lookup as getUserGroup.
        int index = Collections.binarySearch(groupsList, new NIUserGroupImpl(groupName, "", new String[0], false));
        if(index >= 0)
        {
            // Returns null for a group that exists but is not custom, so callers cannot tell that
            // case from an absent group.
            if(((NIUserGroupImpl)groupsList.get(index)).isCustomGroup())
            {
                ret = (NIUserGroup)((NIUserGroupImpl)groupsList.get(index)).clone();
            }
        }

        return ret;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized Vector getAllUserGroups()
    {
        // Each result is a clone with its local-user and remote-mapping counts filled in.
        Vector ret = new Vector(groupsList.size());

        Iterator iter = groupsList.iterator();
        // Policies are fetched and cloned once and shared by every group's remote-mapping count,
        // instead of once per group.
        List remotePolicys = getPolicys();
        while(iter.hasNext())
        {
            NIUserGroupImpl ug = (NIUserGroupImpl)iter.next();
            ret.add(cloneFillUserGroup(ug, remotePolicys));
        }

        return ret;
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized Vector getAllUserGroupNames()
    {
        Vector ret = new Vector(groupsList.size());

        for(int i = 0; i < groupsList.size(); i++){
            ret.add(((NIUserGroup)groupsList.get(i)).getName());
        }

        return ret;
    }

    @Override
    public synchronized int getNumUserGroups()
    {
        return groupsList.size();
    }

    @Override
    protected synchronized int insertSecurityEntry(NISecurityTableEntry entry)
    {
        // Replaces the whole entry, including the out-of-sync, hashed-password and
        // single-local-reset flags that updateSecurityEntry preserves.
        int rc = 0;

        final NISecurityTableEntry oldEntry = settingsEntry;
        // The caller's object becomes the live entry without being copied.
        settingsEntry = entry;
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#deleteSecurityEntry()
     */
    @Override
    protected synchronized int deleteSecurityEntry()
    {
        int rc = 0;

        final NISecurityTableEntry oldEntry = settingsEntry;
        // Saves a serialized null, so after a restart settingsEntry loads as null and the checks
        // that need settings fall back or fail.
        settingsEntry = null;
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }

        return rc;
    }

    @Override
    protected synchronized int updateSecurityEntry(NISecurityTableEntry entry)
    {
        int rc = 0;

        final NISecurityTableEntry oldEntry = settingsEntry;
        // The three flags are copied from the current entry into the caller's object. A general
        // settings update therefore cannot change them, and only the dedicated update*Field
        // methods do.
        if(settingsEntry != null){
        	entry.setOutOfSyncHMCs(settingsEntry.getOutOfSyncHMCs());
        	entry.setPasswordsHashed(settingsEntry.arePasswordsHashed());
            entry.setSingleLocalReset(settingsEntry.getSingleLocalReset());
        }
        // The caller's object becomes the live entry. On a failed write the previous reference is
        // put back.
        settingsEntry = entry;
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }

        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#updateOutOfSyncHMCsField(boolean)
     */
    @Override
    protected synchronized int updateOutOfSyncHMCsField(boolean valueToUpdate)
    {
        int rc = 0;
        // The live entry is changed in place, so a clone is taken first for rollback.
        // settingsEntry must be non-null.
        final NISecurityTableEntry oldEntry = (NISecurityTableEntry)settingsEntry.clone();
        // Changes only the out-of-sync flag. All other settings are saved unchanged.
        settingsEntry.setOutOfSyncHMCs(valueToUpdate);
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }
        return rc;
    }

    @Override
    protected synchronized int udpatePasswordsHashedField(boolean valueToUpdate)
    {
        int rc = 0;
        // Same clone, change and save pattern, for the flag that hashPassword checks.
        final NISecurityTableEntry oldEntry = (NISecurityTableEntry)settingsEntry.clone();
        settingsEntry.setPasswordsHashed(valueToUpdate);
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }
        return rc;
    }

    /**
     * Persists the single local reset flag, changing only that field of the settings.
     * 
     * @param valueToUpdate Boolean value of the update to the single local reset flag.
     * @return Success if configuration saved, fail if it could not be saved.
     */
    @Override
    protected synchronized int updateSingleLocalResetField(boolean valueToUpdate)
    {
        int rc = 0;

        // Same clone, change and save pattern as the other single-field updates.
        final NISecurityTableEntry oldEntry = (NISecurityTableEntry)settingsEntry.clone();
        settingsEntry.setSingleLocalReset(valueToUpdate);
        if(!updateFile(new File(SETTINGS_FILE), settingsEntry)){
            settingsEntry = oldEntry;
            rc = -1099689594;
        }
        return rc;
    }

    /* (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#getSecurityEntry()
     */
    @Override
    public synchronized NISecurityTableEntry getSecurityEntry()
    {
        NISecurityTableEntry ret = null;

        // Returns a clone, or null when no settings are loaded.
        if(settingsEntry != null){
            ret = (NISecurityTableEntry)settingsEntry.clone();
        }

        return ret;
    }

    /**
     * Throws IOException to the caller. backupFile catches it and logs the failure.
     */
    private static void copyFile(File source, File destination) throws IOException
    {
        FileChannel src = null;
        FileChannel dst = null;
        try{
            src = (new FileInputStream(source)).getChannel();
            // FileOutputStream truncates an existing destination, so an old backup is fully
            // replaced.
            dst = (new FileOutputStream(destination)).getChannel();
            // Requests transfer of src.size() bytes starting at position 0 of the destination.
            dst.transferFrom(src, 0, src.size());
        }finally{
            if(src != null){
                src.close();
            }
            if(dst != null){
                dst.close();
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.ibm.storage.ess.ni.security.NISecurityDatabaseHelper#createCIMAgentUserAccount()
     */
    @Override
    public int createCIMAgentUserAccount()
    {
        // Returns 0 on success, or one negative code when no valid name and password were found
        // and another when the account file could not be written. On the file-write error,
        // cimUserAccount has already been set in memory.
        int rc = 0;

        // Password characters are drawn from the password rules' allowed set, and names are drawn
        // from the same set.
        StringBuffer allowableAlphaNumericChars = new StringBuffer(
            NIPasswordRules.getAllowableAlphaNumerics());
        StringBuffer allowableAlphaChars = new StringBuffer();
        final int numOfAlphaAndNumericChars = allowableAlphaNumericChars.length();
        int minNumOfAlphaChars = 0;
        // Builds the letter-only subset by dropping digits. For example, an allowed set "ab12"
        // gives "ab", which is used for the first and last password characters.
        for(int index = 0; index < numOfAlphaAndNumericChars; index++)
        {
            char c = allowableAlphaNumericChars.charAt(index);
            if(!Character.isDigit(c))
            {
                allowableAlphaChars.append(c);
            }
        }

        // SecureRandom supplies every random length and character in this method.
        Random rand = new SecureRandom();
        String cimAgentAcctName = "";
        String cimAgentAcctPassword = "";
        // initial password, replaced by the generated one below
        String initialPasswordForCimAgentAcct = "hist0ryPassword1";
        // Both counters advance only in passes where the generated name is free. Passes that hit
        // an existing name do not count toward the limits.
        int iterationsForTraceLogCounter = 0;
        int retryCounter = 0;
        do
        {
            // Every 1000 counted passes, the last name and the current settings are logged before
            // counting restarts.
            if(iterationsForTraceLogCounter == ITERATIONS_TO_TRACE_LOG)
            {
                logger.error("Cannot generate CIM account " + cimAgentAcctName);
                logger.error("Current settings: " + settingsEntry.toString());
                iterationsForTraceLogCounter = 0;
            }
            // After 10000 counted passes the method gives up, without creating an account or a
            // file.
            if(retryCounter == MAX_ATTEMPTS_TO_CREATE_CIM_ACCOUNT)
            {
                rc = -1099689579;
                logger.error("Failed to generate CIM user account, Error code:"
                        + Integer.toHexString(rc));
                return rc;
            }
            // nextInt(11) returns 0 to 10, so names and passwords are 6 to 16 characters long. For
            // example, a draw of 4 gives length 10.
            int lengthOfName = 6 + rand.nextInt(11);
            // the password starts and ends with an alpha char
            int lengthOfPassword = 6 + rand.nextInt(11);
            cimAgentAcctName = getRandomString(rand, allowableAlphaNumericChars, lengthOfName);
            // A name held by a local account or by the current CIM account is skipped, and a new
            // name is drawn.
            if(getUserAccount(cimAgentAcctName) == null)
            {
                // One letter, then length - 2 mixed characters, then one letter. For a length of
                // 10 that gives 1 + 8 + 1 characters.
                cimAgentAcctPassword = getRandomString(rand, allowableAlphaChars, 1)
                        + getRandomString(rand, allowableAlphaNumericChars, lengthOfPassword - 2)
                        + getRandomString(rand, allowableAlphaChars, 1);
                // Counted only after a password has been generated for a free name.
                iterationsForTraceLogCounter++;
                retryCounter++;
            }
        }while(!NIPasswordRules.isPasswordFormatValid(cimAgentAcctPassword, cimAgentAcctName,
                settingsEntry.getPasswordMinLength())
                || !NIPasswordRules.isPasswordFormatValid(initialPasswordForCimAgentAcct,
                        cimAgentAcctName, settingsEntry.getPasswordMinLength()));
        // The loop ends only when both the generated password and the fixed initial password pass
        // the format rules for this name and the minimum length.
        logger.debug_general("The random CIM user account generated is " + cimAgentAcctName);

        // Created in the Administrator group with the initial password, then given the generated
        // password. The account lives only in this field and the file below, not in the accounts
        // list or file.
        cimUserAccount = new NIUserAccountImpl(cimAgentAcctName, initialPasswordForCimAgentAcct,
                new String[] {"Administrator"});
        // The generated password replaces the initial one, which had to pass the same format check
        // in the loop condition.
        cimUserAccount.setPassword(cimAgentAcctPassword);
        cimUserAccount.setPasswordExpired(false);

        try
        {
            // createNewFile's result is not checked, so an existing file is reused and overwritten
            // by FileWriter.
            File cimFile = new File(PATH_CIM_AGENT_ACCOUNT);
            cimFile.createNewFile();
            // Removes read and write permission for everyone first, then grants them back to the
            // owner only, before any content is written.
            cimFile.setReadable(false, false);
            cimFile.setWritable(false, false);
            // The owner-only flags keep the name and password readable by the owning user only
            // while the file is written.
            cimFile.setReadable(true, true);
            cimFile.setWritable(true, true);
            // FileWriter truncates the file. The name and the password are separated by a newline,
            // with no newline at the end.
            FileWriter fw = new FileWriter(PATH_CIM_AGENT_ACCOUNT);
            fw.write(cimAgentAcctName + "\n");
            fw.write(cimAgentAcctPassword);
            fw.close();
            // Starts chmod to make the file owner-read-only. The process is not waited for and its
            // exit status is not checked.
            Runtime.getRuntime().exec("chmod 400 " + PATH_CIM_AGENT_ACCOUNT);
        }
        catch(IOException ioe)
        {
            // Reached when creating or writing the file fails. The account is still held in
            // cimUserAccount.
            rc = -1099689582;
            logger.error("Failed to store the new generated CIM user account, Error code:"
                    + Integer.toHexString(rc));
            logger.throwable(ioe);
        }

        return rc;
    }

    @Override
    public void deleteCIMAgentUserAccountFile()
    {
        // Removes only the file. cimUserAccount stays set, so the account still works for the rest
        // of the process.
        File fd = new File(PATH_CIM_AGENT_ACCOUNT);
        if(fd.exists())
        {
            fd.delete();
        }
    }

    @Override
    public boolean isCIMAgentUserAccount(String userName)
    {
        // False when no CIM account has been generated or when userName is null.
        boolean cimAgentUserAcct = false;

        if(cimUserAccount != null)
        {
            if(userName != null)
            {
                cimAgentUserAcct = userName.equals(cimUserAccount.getName());
            }
        }
        return cimAgentUserAcct;
    }

    /**
     * With stringLength 0 it returns "". An empty allowableChars makes Random.nextInt(0) throw
     * IllegalArgumentException.
     */
    private String getRandomString(Random rand, StringBuffer allowableChars, int stringLength)
    {
        StringBuffer randomString = new StringBuffer();
        final int sizeOfAllowableCharArray = allowableChars.length();
        for(int index = 0; index < stringLength; index++)
        {
            // Each character is drawn uniformly from allowableChars, so repeated characters are
            // possible.
            randomString
                    .append(allowableChars.charAt(rand.nextInt(sizeOfAllowableCharArray)));
        }

        return randomString.toString();
    }

    @Override
    @SuppressWarnings("rawtypes")
    public synchronized Vector getPolicys()
    {
        // Keeps trust store data in the returned clones.
        return getPolicys(false);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Vector getPolicys(boolean excludeTrustStore)
    {
        // Every entry is a clone from repopulatePayloadOfPolicy, in the list's sorted order. Local
        // policies carry the current accounts and settings.
        Vector ret = new Vector(policysList.size());

        for (int i = 0; i < policysList.size(); i++) {
            ret.add(repopulatePayloadOfPolicy((NIAuthenticationPolicy)policysList.get(i), excludeTrustStore));
        }

        return ret;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public synchronized Vector getPolicys(NIAuthenticationPolicyID[] webServers)
    {
        return getPolicys(webServers, false);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public Vector getPolicys(NIAuthenticationPolicyID[] webServers, boolean excludeTrustStore)
    {
        // One result per requested ID, in the same order. An ID with no policy yields a null
        // entry.
        Vector ret = new Vector(webServers.length);
        for (int i = 0; i < webServers.length; i++)
        {
            ret.add(getPolicy(webServers[i], excludeTrustStore));
        }

        return ret;
    }

    /**
     * Get the policy with the given ID
     *
     * @return The policy with the given ID
     */
    @Override
    public synchronized NIAuthenticationPolicy getPolicy(final NIAuthenticationPolicyID webServer)
    {
        // Public lookup that keeps trust store data.
        return getPolicy(webServer, false);
    }

    private synchronized NIAuthenticationPolicy getPolicy(final NIAuthenticationPolicyID webServer, boolean excludeTrustStore)
    {
        NIAuthenticationPolicy ret = null;

        // A null ID, or an ID that no policy's getID() equals, leaves ret null.
        // repopulatePayloadOfPolicy returns null for it.
        if(webServer != null){
            for(int i = 0; i < policysList.size(); i++){
                NIAuthenticationPolicy temp = ((NIAuthenticationPolicy)policysList.get(i));
                if(temp.getID().equals(webServer)){
                    ret = temp;
                    break;
                }
            }
        }

        return repopulatePayloadOfPolicy(ret, excludeTrustStore);
    }

    @Override
    public synchronized NIAuthenticationPolicy getActivePolicy()
    {
        // Returns a clone of the first active policy in sorted order, or null when none is active.
        NIAuthenticationPolicy ret = null;
        for (int i = 0; i < policysList.size(); i++) {
            NIAuthenticationPolicy temp = (NIAuthenticationPolicy)policysList.get(i);
            if (temp.isActive()) {
                ret = temp;
                break;
            }
        }
        return repopulatePayloadOfPolicy(ret, false);
    }

    /**
     * Create config files for the policy
     * @param policy
     * @throws IOException
     */
    private void createConfigFiles(NIAuthenticationPolicy policy) throws IOException {
        // Local and other policy types need no files on disk, so this does nothing for them.
        if (policy instanceof NIEssAuthenticationPolicy) {
            createJaasConfigFiles((NIEssAuthenticationPolicyImpl)policy);
            createTrustStoreFile((NIEssAuthenticationPolicyImpl)policy);
        }
    }

    @Override
    protected synchronized int createPolicy(final NIAuthenticationPolicy policy)
    {
        // Steps in order: check the limit, add (duplicates are refused), write config files, store
        // the updated policy, then save the policy file. Each failure removes the policy from
        // memory again.
        int rc = 0;
        // Enforces the 100-policy limit before anything is added.
        if(policysList.size() < SIZE_OF_POLICY_LIST){
            // addToList stores the caller's policy object itself, so setters called by
            // createConfigFiles change the stored entry.
            boolean success = addToList(policysList, policy);
            if(success){
                try {
                    // For an Ess policy this writes the JAAS, client-properties and trust store
                    // files and records their paths on the policy.
                    createConfigFiles(policy);
                    // Re-storing the same object clears the set-method state left by the path
                    // setters in createConfigFiles.
                    updateList(policysList, policy);
                } catch (IOException e) {
                    logger.throwable(e);
                    // A config-file failure removes the policy and returns the write-failure code
                    // without saving the list.
                    removeFromList(policysList, policy);
                    return -1099689594;
                }
                // The policy file is saved only after the config files exist, so a saved Ess
                // policy already has its file paths.
                if(!updateFile(new File(POLICYS_FILE), policysList)){
                    removeFromList(policysList, policy);
                    rc = -1099689594;
                }
            }
            else{
                rc = -1099689579;
            }
        }
        else{
            // Refused because 100 policies are already stored.
            rc = -1099689578;
        }
        return rc;
    }

    @Override
    protected synchronized int deletePolicy(final NIAuthenticationPolicyID webServer)
    {
        // Shallow clone of the list, restored if the save fails.
        int rc = 0;

        // Make a clean copy of the list in case the delete fails
        @SuppressWarnings("unchecked")
        Vector oldPolicysList = (Vector)policysList.clone();
        // getPolicy returns a clone. removeFromList finds the stored policy by ordering.
        NIAuthenticationPolicy remote = getPolicy(webServer);
        // A null result short-circuits, so an unknown ID goes straight to the not-found code.
        if(remote != null && removeFromList(policysList, remote)){
            // On a failed save, the old list is restored and no files are touched.
            if(!updateFile(new File(POLICYS_FILE), policysList)){
                policysList = oldPolicysList;
                rc = -1099689594;
            } else if (remote instanceof NIEssAuthenticationPolicy) {
                // Remove associated files on updating file successfully
                removeJaasConfigFiles((NIEssAuthenticationPolicyImpl)remote);
                removeTrustStoreFile((NIEssAuthenticationPolicyImpl)remote);
                // Files and ports are cleaned up only after the list without the policy has been
                // saved. Local policies have no files or ports.
                closePorts((NIEssAuthenticationPolicy)remote);
            }
        }
        else{
            // No policy with this ID exists.
            rc = -1099689577;
        }

        return rc;
    }

    private void closePorts(NIEssAuthenticationPolicy policy)
    {
        // A null policy does nothing. Otherwise every authentication service URL's port is
        // disabled.
        if (policy != null) {
            List serviceURLs = policy.getAuthenticationServiceURLs();
            for (int i = 0; i < serviceURLs.size(); i++) {
                // java.net.URL.getPort returns -1 when the URL names no explicit port, and that
                // value is passed on unchanged.
                int port = ((URL)serviceURLs.get(i)).getPort();
                logger.debug_general("Disabling port: " + port);
                NIEKMPort.disable(port);
            }

        }
    }

    /**
     * Modify the policy.
     * @param oldPolicy
     * @param newPolicy
     * @return return code
     */
    @Override
    public synchronized int modifyPolicy(NIAuthenticationPolicyID oldPolicy,
        NIAuthenticationPolicy newPolicy)
    {
        return modifyPolicy(oldPolicy, newPolicy, false);
    }

    /**
     * Modify the policy.
     * 
     * @param oldPolicy
     * @param newPolicy
     * @param skipLocalAdminCheck when true, a modified or disabled local administrator is not disconnected
     * @return return code
     */
    @Override
    public synchronized int modifyPolicy(NIAuthenticationPolicyID oldPolicy,
            NIAuthenticationPolicy newPolicy, boolean skipLocalAdminCheck)
    {
        // The type of newPolicy decides the path. Local and Ess policies have their own methods,
        // and any other type is replaced by remove and add.
        int rc = 0;

        // A local policy carries accounts and settings, which modifyLocalPolicy also replaces.
        if (newPolicy instanceof NILocalAuthenticationPolicy) {
            rc = modifyLocalPolicy(oldPolicy, (NILocalAuthenticationPolicy)newPolicy);
        } else if (newPolicy instanceof NIEssAuthenticationPolicy) {
            rc = modifyEssPolicy(oldPolicy, (NIEssAuthenticationPolicy)newPolicy, skipLocalAdminCheck);
        } else {
            // Shallow snapshot used to undo the remove and add below.
            @SuppressWarnings("unchecked")
            Vector oldPolicysList = (Vector)policysList.clone();
            NIAuthenticationPolicy remote = getPolicy(oldPolicy);
            if(remote != null && removeFromList(policysList, remote)){
                // The add fails when newPolicy compares equal to a policy still in the list. The
                // snapshot is then restored.
                if(addToList(policysList, newPolicy)){
                    if(!updateFile(new File(POLICYS_FILE), policysList)){
                        policysList = oldPolicysList;
                        rc = -1099689594;
                    }
                }
                else{
                    policysList = oldPolicysList;
                    rc = -1099689579;
                }
            }
            else{
                // The old ID was not found, so nothing was removed.
                rc = -1099689577;
            }
        }

        return rc;
    }

    private synchronized int modifyEssPolicy(NIAuthenticationPolicyID oldPolicy,
        NIEssAuthenticationPolicy newPolicy, boolean skipLocalAdminCheck)
    {
        // Steps in order: remove the old policy, close its ports, add the new one, rewrite the
        // files, keep the active flag, store and save. If the saved policy is active, the
        // authenticator is refreshed and a changed local administrator is disconnected.
        int rc = 0;
        NIEssAuthenticationPolicyImpl newImpl = (NIEssAuthenticationPolicyImpl)newPolicy;

        @SuppressWarnings("unchecked")
        Vector oldPolicysList = (Vector)policysList.clone();
        // getPolicy returns a clone. Its file paths and active flag are read below.
        NIEssAuthenticationPolicyImpl oldPolicyImpl = (NIEssAuthenticationPolicyImpl)getPolicy(oldPolicy);
        if(oldPolicyImpl != null && removeFromList(policysList, oldPolicyImpl)){
            // The old URLs' ports are disabled before the new policy is added. The new policy's
            // ports are not enabled here.
            closePorts(oldPolicyImpl);
            if(addToList(policysList, newImpl)){
                // The old JAAS and properties files are deleted because the new ones are generated
                // under the new policy's name.
                removeJaasConfigFiles(oldPolicyImpl);
                try {
                    // Passing the old trust store path lets modifyTrustStoreFile rename the
                    // existing file when the new policy brings no trust store bytes.
                    modifyTrustStoreFile(newImpl, oldPolicyImpl.getTrustStoreLocationOnHMC());
                	createJaasConfigFiles(newImpl);
                } catch (IOException e) {
                    // An I/O failure restores the list and returns without saving.
                    policysList = oldPolicysList;
                    return -1099689594;
                }

                // Make sure the new policy remains active if it was before
                newImpl.setActive(oldPolicyImpl.isActive());
                // Re-stores newImpl after the setters above changed it, clearing its set-method
                // state before the save.
                updateList(policysList, newImpl);
                if(!updateFile(new File(POLICYS_FILE), policysList)){
                    policysList = oldPolicysList;
                    rc = -1099689594;
                } else if (newImpl.isActive()) {
                    // Only an active policy changes how clients are authenticated, so only then is
                    // the server's authenticator replaced.
                    updateClientAuthenticator(newImpl.getAuthenticator());

                    //discover if an active local admin has been modified or disabled
                    if (!skipLocalAdminCheck) {
                        // Callers can skip this check through the three-argument modifyPolicy.
                        checkActiveLocalAdmin(oldPolicyImpl, newImpl);
                    }
                }
            }
            else{
                policysList = oldPolicysList;
                rc = -1099689579;
            }
        }
        else{
            rc = -1099689577;
        }

        return rc;
    }


    private synchronized int modifyLocalPolicy(NIAuthenticationPolicyID oldId,
        NILocalAuthenticationPolicy newPolicy)
    {
        // A local policy carries the user accounts and security settings, so modifying it replaces
        // those too.
        int rc = 0;
        NILocalAuthenticationPolicyImpl policyImpl = (NILocalAuthenticationPolicyImpl)newPolicy;

        // Shallow snapshots of all three fields are taken before any change, so one restore point
        // covers every failure below.
        @SuppressWarnings("unchecked")
        Vector oldAccountsList = (Vector)accountsList.clone();
        @SuppressWarnings("unchecked")
        Vector oldPolicysList = (Vector)policysList.clone();
        NISecurityTableEntry oldSettings = (NISecurityTableEntry)settingsEntry.clone();

        // getPolicy returns a clone, so the old policy's active flag can be read after removal.
        NIAuthenticationPolicy oldPolicy = getPolicy(oldId);
        if(oldPolicy != null && removeFromList(policysList, oldPolicy)){
            // keep the active flag of the old policy
            policyImpl.setActive(oldPolicy.isActive());
            if(addToList(policysList, policyImpl)){
                // The accounts and settings held by the new policy become the live accounts list
                // and settings entry.
                accountsList = policyImpl.getUserAccountsVector();
                settingsEntry = policyImpl.getSecuritySettings();
                // Files are saved in the order accounts, settings, policies. The || stops at the
                // first failed save.
                if(!updateFile(new File(ACCOUNTS_FILE), accountsList) ||
                   !updateFile(new File(SETTINGS_FILE), settingsEntry) ||
                   !updateFile(new File(POLICYS_FILE), policysList)){
                    rc = -1099689594;
                }
            }
            else{
                rc = -1099689579;
            }
        }
        else{
            rc = -1099689577;
        }

        // Any failure code restores all three in-memory fields together.
        if(rc != 0){
            accountsList = oldAccountsList;
            settingsEntry = oldSettings;
            policysList = oldPolicysList;
        }

        return rc;
    }


    /**
     * Sets the given policy to the active policy
     * @param policyID
     * @return return code
     */
    @Override
    protected synchronized int activatePolicy(NIAuthenticationPolicyID policyID)
    {
        // Returns 0 on success, including when the policy is already active. An unknown ID returns
        // the not-found code before anything changes.
        int rc = 0;
        // A clone. It is changed here and then written back through updateList.
        NIAuthenticationPolicyImpl newActivePolicy = (NIAuthenticationPolicyImpl)getPolicy(policyID);
        if (newActivePolicy == null) {
            return -1099689577;
        }
        // activate only if policy is not already active
        if (!newActivePolicy.isActive()) {
            // Also a clone, or null when no policy is currently active.
            NIAuthenticationPolicyImpl activePolicy = (NIAuthenticationPolicyImpl)getActivePolicy();
            @SuppressWarnings("unchecked")
            Vector oldPolicys =(Vector)policysList.clone();
            newActivePolicy.setActive(true);
            if (activePolicy != null) {
                activePolicy.setActive(false);
            }
            // The deactivated policy, if any, and the activated policy are written back before the
            // file is saved.
            if((activePolicy == null || updateList(policysList, activePolicy)) && updateList(policysList, newActivePolicy)){
                if(!updateFile(new File(POLICYS_FILE), policysList)){
                    rc = -1099689594;
                    policysList = oldPolicys;
                }
            }
            else{
                policysList = oldPolicys;
                rc = -1099689577;
            }

            // The side effects below run only after the new active flags have been saved.
            if (rc == 0) {
                updateClientAuthenticator(newActivePolicy.getAuthenticator());

                // For HMC MRPD data, an Ess policy sets policy type 1 and a local policy sets
                // policy type 0.
                NIMrpdData mrpdData = NIMrpdDataManager.getInstance().getMrpdData();
                if(mrpdData != null && mrpdData instanceof NIMrpdHMCData)
                {
                    if(newActivePolicy instanceof NIEssAuthenticationPolicyImpl)
                    {
                        logger.debug_general("Policy switched to remote for MRPD data.");
                        ((NIMrpdHMCData)mrpdData).updatePolicyType(1);
                    }
                    else if(newActivePolicy instanceof NILocalAuthenticationPolicyImpl)
                    {
                        logger.debug_general("Policy switched to local for MRPD data.");
                        ((NIMrpdHMCData)mrpdData).updatePolicyType(0);
                    }
                }

                // reconnect clients so they pick up the newly activated policy
                new Thread(new Runnable()
                {
                    // Runs on a new thread, so activatePolicy returns before any client is
                    // disconnected.
                    @Override
                    public void run()
                    {
                        try
                        {
                            try
                            {
                                // Waits 200 ms before reconnecting. An interrupt only shortens the
                                // wait.
                                Thread.currentThread().sleep(200);
                            }
                            catch (InterruptedException ie )
                            {
                                // ignored
                            }
                            
                            NICommunicationServer comServer = 
                                    NICommunicationServer.getInstanceOf();
                            // Holding the server's monitor keeps the stop, disconnect and start
                            // steps together with respect to other code locking the same object.
                            // The CIM client keeps its connection.
                            synchronized (comServer)
                            {
                                comServer.stopAcceptIncomingConnection();
                                comServer.disconnectAllExceptCIMClient();
                                comServer.startAcceptIncomingConnection();                        
                            }                        
                        }
                        catch (IOException ioe)
                        {   
                            // ignored
                        }
                    }
                }).start();
            }
        }
        return rc;
    }

    /**
     * Failures to reach the server are logged and not passed to the caller.
     */
    private void updateClientAuthenticator(NIClientAuthenticator authenticator)
    {
        try
        {
            NIESSNIServer.getInstanceOf().setClientAuthenticator(authenticator);
        }
        catch (Exception e)
        {
            logger.error("failed to get instance of NIESSNIServer.");
            logger.throwable(e);
        }
    }

    /**
     * Initialize the remote policy list
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private void populatePolicysList()
    {
        // Starts empty, so a failed load without a backup leaves an empty policy list.
        policysList = new Vector(SIZE_OF_POLICY_LIST);

        ObjectInputStream in = null;
        // Checks both files up front, because the default policy should be created only when
        // neither has ever been written.
        boolean exists = new File(POLICYS_FILE).exists();
        boolean bakExists = new File(POLICYS_FILE + ".bak").exists();

        // On first start, a local policy with ID "initialPolicy" is marked active and saved
        // through createPolicy, which also writes the first policy file and its backup.
        if (!exists && !bakExists) {
            // create default initial local policy
            NILocalAuthenticationPolicyImpl initialPolicy = new NILocalAuthenticationPolicyImpl(
                new NIAuthenticationPolicyID("initialPolicy"));
            initialPolicy.setActive(true);
            // The return code is not checked. If the save fails, the list stays empty in memory.
            createPolicy(initialPolicy);
        }
        else
        {
            // When only the ".bak" exists, the FileNotFoundException below restores it through
            // useBackupFile.
            try{
                in = new ObjectInputStream(Channels.newInputStream((new FileInputStream(POLICYS_FILE)).getChannel()));
                policysList = (Vector)in.readObject();
                policysList.ensureCapacity(SIZE_OF_POLICY_LIST);
                Collections.sort(policysList);
            }catch(FileNotFoundException e){
                logger.debug_general("authentication policy file does not exist");
                // if policys file does not exist, fall back to the backup file
                useBackupFile(new File(POLICYS_FILE), new File(POLICYS_FILE + ".bak"));
            }catch(IOException e){
                logger.throwable(e);
                closeStream(in);
                useBackupFile(new File(POLICYS_FILE), new File(POLICYS_FILE + ".bak"));
            }catch(ClassNotFoundException e){
                logger.throwable(e);
            }finally{
                closeStream(in);
            }
        }
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected boolean storePolicys(Vector policys)
    {
        // Does not create config files for the stored policies.
        return storePolicys(policys, false);
    }

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    protected boolean storePolicys(Vector policys, boolean createConfigFiles)
    {
        // Returns true only when every requested config file was created and the list was saved.
        boolean rc = true;

        // The previous vector is kept so a failed config file creation or file write can restore it.
        Vector temp = policysList;
        policysList = policys;
        policysList.ensureCapacity(SIZE_OF_POLICY_LIST);
        clearSetMethods(policysList);
        Collections.sort(policysList);

        // Every policy is tried even after a failure, and any failure turns rc false.
        if (createConfigFiles) {
            Iterator iter = policys.iterator();
            while (iter.hasNext()) {
                try {
                    createConfigFiles((NIAuthenticationPolicy)iter.next());
                } catch (IOException e) {
                    logger.throwable(e);
                    rc = false;
                }
            }
        }
        // The policy file is written only when every config file succeeded. Otherwise the previous
        // Vector is restored and nothing is saved.
        if (rc) {
            if(!updateFile(new File(POLICYS_FILE), policysList)){
                rc = false;
                policysList = temp;
            }
        }
        else {
            // Restores the previous Vector after a config-file failure.
            policysList = temp;
        }

        return rc;
    }

    @Override
    public NILocalAuthenticationPolicy getLocalPolicy() {
        // Returns the stored object itself, not a clone, and without injected accounts or
        // settings, unlike getPolicy.
        NILocalAuthenticationPolicy lPolicy = null;

        for (int i = 0; i < policysList.size(); i++) {
            NIAuthenticationPolicy temp = ((NIAuthenticationPolicy)policysList.get(i));
            if (temp instanceof NILocalAuthenticationPolicy) {
                lPolicy = (NILocalAuthenticationPolicy)temp;
                break;
            }
        }

        return lPolicy;
    }

    /**
     * Repopulate payload of a policy.
     * A cloned local policy gets the user accounts and security settings of this store injected.
     * 
     * @param policy
     * @param excludeTrustStore when true, serializeTrustStoreFileOnHMC is called on the cloned remote policy
     * @return the cloned policy, or null if policy is null
     */
    private NIAuthenticationPolicy repopulatePayloadOfPolicy(NIAuthenticationPolicy policy, boolean excludeTrustStore) {
        // Returns null for a null policy. Every other policy comes back as a clone.
        NIAuthenticationPolicy newPolicy = policy;

        if (policy instanceof NILocalAuthenticationPolicy) {
            // Local policies are cloned and then given the live accounts list and settings entry,
            // so callers see the current payload.
            NILocalAuthenticationPolicyImpl localPolicy = (NILocalAuthenticationPolicyImpl)((NILocalAuthenticationPolicyImpl)policy).clone();
            // Receives the accountsList reference itself.
            localPolicy.setUserAccounts(accountsList);
            localPolicy.setSecuritySettings(settingsEntry);
            localPolicy.clearSetMethods();
            newPolicy = localPolicy;
        } else if (policy instanceof NIEssAuthenticationPolicy) {
            // Ess policies are cloned and marked not newborn before being returned.
            NIEssAuthenticationPolicyImpl remotePolicy = (NIEssAuthenticationPolicyImpl)((NIEssAuthenticationPolicyImpl)policy).clone();
            remotePolicy.setNewBorn(false);
            if (excludeTrustStore)
            {
                // Called when the caller asked to exclude trust store data from the returned
                // clone.
                remotePolicy.serializeTrustStoreFileOnHMC();
            }
            newPolicy = remotePolicy;
        } else if (policy != null) {
            // Other policy types are plainly cloned.
            newPolicy = (NIAuthenticationPolicy)policy.clone();
        }

        return newPolicy;
    }

    /**
     * Create the JAAS configuration file and ESS client configuration file(s) for the NIEssAuthenticationPolicy
     * @param remotePolicy
     * @throws IOException
     */
    private synchronized void createJaasConfigFiles(NIEssAuthenticationPolicyImpl remotePolicy) throws IOException
    {
        // Example naming: policy "corp" with two URLs gets JAAS_DIR/corp_niEssniAuth.config,
        // holding contexts myEssPolicy_URL0 and myEssPolicy_URL1, which point to
        // corp_0_ibmessclientauthncfg.properties and corp_1_ibmessclientauthncfg.properties.
        String policyName = ((NIAuthenticationPolicyID)remotePolicy.getID()).getPolicyName();
        //Create JAAS configuration file for the NIEssAuthenticationPolicy
        String jaasConfigFileLocation = NISecurityDatabaseManager.JAAS_DIR + policyName + JAAS_CONFIG_FILE_SURFIX;
        // A policy name that resolves outside the JAAS directory, for example one containing
        // "../", is rejected with IOException before any file is deleted or written.
        checkInsideDirectory(NISecurityDatabaseManager.JAAS_DIR, jaasConfigFileLocation);
        remotePolicy.setJaasConfigFileLocation(jaasConfigFileLocation);

        //create one JAAS configuration file for the NIEssAuthenticationPolicy
        Iterator it = remotePolicy.getAuthenticationServiceURLs().iterator();
        int count = 0;

        // The previous file is deleted and rewritten from scratch, so contexts from earlier URLs
        // do not remain.
        File jaasConfigFile = new File(jaasConfigFileLocation);
        // The delete result is ignored. The FileOutputStream below truncates in any case.
        jaasConfigFile.delete();
        PrintWriter pw = null;
        try
        {
            pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(jaasConfigFile)));

            Vector essConfigFileLocationVec = new Vector();
            Vector loginContextVec = new Vector();
            Map loginContextNameToURLMap = new HashMap();

            while (it.hasNext())
            {
                // The index increases once per URL, so context names follow the URL order.
                final String loginContextName = LOGIN_CONTEXT_PREFIX + count;
                pw.println(loginContextName + " {");
                URL url = (URL)it.next();

                //create one ESS client configuration file for each authentication service URL in remotePolicy
                String essClientConfigFileLocation = NISecurityDatabaseManager.JAAS_DIR
                    + policyName + "_" + count + ESS_CLIENT_PROPERTY_SURFIX;
                // Each properties path is checked against the JAAS directory before it is deleted
                // or written.
                checkInsideDirectory(NISecurityDatabaseManager.JAAS_DIR, essClientConfigFileLocation);
                // Any old properties file at this path is removed before it is recreated.
                new File(essClientConfigFileLocation).delete();
                createEssClientConfigFile(essClientConfigFileLocation, url, remotePolicy);
                essConfigFileLocationVec.add(essClientConfigFileLocation);

                // Each context uses one login module, configured through the properties file for
                // its URL.
                pw.println("com.ibm.security.ess.client.authn.WSTrustLoginModule required ESSConfigFile=\"" + essClientConfigFileLocation
                    + "\";");
                pw.println("};");
                ++count;

                loginContextVec.add(loginContextName);
                loginContextNameToURLMap.put(loginContextName, url);
            }
            // The three arrays and the map are built in the same URL order, so index i in each
            // refers to the same service.
            String[] essClientConfigFileLocations = new String[essConfigFileLocationVec.size()];
            essConfigFileLocationVec.toArray(essClientConfigFileLocations);

            String[] loginContextNames = new String[loginContextVec.size()];
            loginContextVec.toArray(loginContextNames);

            //update related jaas/ESS configurations files
            remotePolicy.setEssClientConfigFileLocations(essClientConfigFileLocations);
            // Sets the same JAAS path that was set before the loop.
            remotePolicy.setJaasConfigFileLocation(jaasConfigFileLocation);
            remotePolicy.setLoginContextNames(loginContextNames);
            remotePolicy.setLoginContextNameToURLMapping(loginContextNameToURLMap);        
        }
        finally
        {
            if(pw != null)
                pw.close();
            pw = null;
        }
    }

    private synchronized void createEssClientConfigFile(String fileLocation, URL url,
        NIEssAuthenticationPolicyImpl remotePolicy) throws IOException
    {
        // Written as a Java properties file, which the JAAS login module reads through its
        // ESSConfigFile option.
        Properties props = new Properties();
        
        final String TOKEN_TYPE = "http://www.ibm.com/websphere/appserver/tokentype#LTPAv2";
        //set properties
        if(remotePolicy.getRequestedTokenType() != null)
        {
            // The requested token type fills all three token-type properties.
            String tokenType = remotePolicy.getRequestedTokenType().toString();
            props.put("username.requestedTokenType", tokenType);
            props.put("token.requestedTokenType", tokenType);
            props.put("token.inputTokenType", tokenType);
        }
        else // this could be null...we should set the default to LTPA
        {
            // When no token type is requested, the built-in TOKEN_TYPE value fills all three
            // properties.
            props.put("username.requestedTokenType", TOKEN_TYPE);
            props.put("token.requestedTokenType", TOKEN_TYPE);
            props.put("token.inputTokenType", TOKEN_TYPE);
        }

        // The service URL is written only when it is non-null.
        if(url != null)
            props.put("authnServiceURL", url.toString());
        // The policy's cache size is written as a decimal string.
        props.put("cache.size", (new Long(remotePolicy.getCacheSize())).toString());

        // Fixed issuer names for username tokens and for tokens.
        props.put("username.issuer", "ESSUSERNAMETOKEN");
        props.put("token.issuer", "ESSLTPATOKEN");

        OutputStream out = null;
        try
        {
            out = new FileOutputStream(fileLocation);
            // A null comment writes no user comment line. Close failures are only logged.
            props.store(out, null);
        }
        finally
        {
            if(out != null)
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    logger.throwable(e);
                }
            out = null;
        }
    }

    /**
     * Generate the absolute path of trust store file for the NIEssAuthenticationPolicy
     * @param remotePolicy
     * @return the trust store file path
     */
    private String getTrustStoreFileAbsolutePath(NIEssAuthenticationPolicyImpl remotePolicy)
    {
        // For example, policy "corp" gives TRUST_STORE_DIR + "corp_trustStore.jks".
        return NISecurityDatabaseManager.TRUST_STORE_DIR + ((NIAuthenticationPolicyID)remotePolicy.getID()).getPolicyName() + TRUST_STORE_FILE_SUFFIX;
    }

    /**
     * Ensures that the given file path resolves to a location inside the given directory.
     * @param baseDir the directory
     * @param path the file path
     * @throws IOException if the path resolves outside of the directory
     */
    private static void checkInsideDirectory(String baseDir, String path) throws IOException
    {
        // getCanonicalPath resolves ".." segments and symbolic links, so the comparison uses the
        // real locations.
        String base = new File(baseDir).getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        // Appending the separator stops a sibling such as "/x/jaasOther/f" from matching base
        // "/x/jaas". It also rejects a path equal to the directory itself.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // A plain string prefix test on the canonical forms decides containment.
        if (!target.startsWith(prefix))
        {
            throw new IOException("File path is outside of directory " + baseDir + ": " + path);
        }
    }

    private synchronized void createTrustStoreFile(NIEssAuthenticationPolicyImpl remotePolicy)
    throws IOException
    {        
        // Writes the bytes only when present. The path is recorded either way and the bytes are
        // cleared afterwards.
        byte[] stream = remotePolicy.getTrustStoreBytesArray();
        String trustStoreFilePath = getTrustStoreFileAbsolutePath(remotePolicy);
        checkInsideDirectory(NISecurityDatabaseManager.TRUST_STORE_DIR, trustStoreFilePath);
        
        // Without bytes, no file is written, but the policy still records the trust store path.
        if (stream != null)
        {
            logger.debug_general("creating trust store file for policy :" + remotePolicy);
            write(trustStoreFilePath, stream);
        }

        //set trust store file absolute path and set trust stream byte array to null
        remotePolicy.setTrustStoreLocationOnHMC(trustStoreFilePath);
        // Clearing the bytes keeps the trust store contents off the policy object that is saved
        // with the policy list.
        remotePolicy.setTrustStoreBytesArray(null);
    }

    private synchronized void modifyTrustStoreFile(NIEssAuthenticationPolicyImpl remotePolicy, String oldTrustStorePath)
    throws IOException
    {
        //Create trust store file for the NIEssAuthenticationPolicy
        byte[] stream = remotePolicy.getTrustStoreBytesArray();
        // The path is built from the new policy's name, so renaming a policy moves its trust
        // store.
        String trustStoreFilePath = getTrustStoreFileAbsolutePath(remotePolicy);
        checkInsideDirectory(NISecurityDatabaseManager.TRUST_STORE_DIR, trustStoreFilePath);
        
        // New bytes overwrite the file at the new path.
        if (stream != null)
        {
            logger.debug_general("updating trust store file for policy :" + remotePolicy);
            write(trustStoreFilePath, stream);
        }
        else if (oldTrustStorePath != null)
        {
            logger.debug_general("change trust store file to a new name for policy :" + remotePolicy);
            File oldTrustStoreFile = new File(oldTrustStorePath);
            // Without new bytes, the old file is renamed to the new path. The rename result is not
            // checked, and an unchanged name renames the file onto itself.
            oldTrustStoreFile.renameTo(new File(trustStoreFilePath));
        }

        //set trust store file absolute path and set trust stream byte array to null
        remotePolicy.setTrustStoreLocationOnHMC(trustStoreFilePath);
        // Cleared like in createTrustStoreFile, so only the path stays on the policy.
        remotePolicy.setTrustStoreBytesArray(null);
    }

    private synchronized void write(String filePath, byte[] stream)
    throws IOException
    {
        FileOutputStream out = null;
        // A null array writes nothing and creates no file.
        if(stream != null)
        {
            try
            {
                out = new FileOutputStream(new File(filePath));
                out.write(stream);
            }
            catch(IOException e)
            {
                // The stream is closed before the exception is rethrown to the caller. The finally
                // block then closes it again.
                if(out != null)
                    out.close();
                throw e;
            }
            finally
            {
                if(out != null)
                    out.close();
            }
        }
    }

    private synchronized void removeJaasConfigFiles(NIEssAuthenticationPolicyImpl remotePolicy)
    {
        // Deletes the files whose paths were recorded on the policy. Delete failures are ignored.
        String escModule = remotePolicy.getJaasConfigFileLocation();
        if(escModule != null)
        {
            new File(escModule).delete();
        }
        // Entries that are null are skipped.
        String[] essConfigFiles = remotePolicy.getEssClientConfigFileLocations();
        if(essConfigFiles != null)
        {
            for(int i = 0; i < essConfigFiles.length; i++)
            {
                if(essConfigFiles[i] != null)
                    new File(essConfigFiles[i]).delete();
            }
        }
    }

    private synchronized void removeTrustStoreFile(NIEssAuthenticationPolicyImpl remotePolicy)
    {
        // Deletes the file only when a path was recorded. The result of delete is ignored.
        String trustStoreFileLocation = remotePolicy.getTrustStoreLocationOnHMC();
        if(trustStoreFileLocation != null)
        {
            new File(trustStoreFileLocation).delete();
        }
    }

    @Override
    public synchronized int getNumUserInGroup(String groupName)
    {
        // Counts accounts, not group entries. The break keeps an account counted once even if it
        // lists a group twice. The CIM account is not included.
        int ret = 0;
        Iterator iter = accountsList.iterator();
        while(iter.hasNext()){
            boolean inGroup = false;
            NIUserAccount account = (NIUserAccount)iter.next();
            String[] groups = account.getUserGroups();
            // An account with a null group array counts as a member of no group.
            for(int i = 0; groups != null && i < groups.length; i++){
                if(groups[i].equals(groupName)){
                    inGroup = true;
                    break;
                }
            }
            if(inGroup){
                ret++;
            }
        }

        return ret;
    }

    @Override
    public synchronized int countLocalUsersInGroup(String groupName)
    {
        // Same count as getNumUserInGroup, except that hscroot is left out of the count when
        // groupName is "Administrator".
        int ret = 0;
        Iterator iter = accountsList.iterator();
        while(iter.hasNext()){
            boolean inGroup = false;
            NIUserAccount account = (NIUserAccount)iter.next();
            String[] groups = account.getUserGroups();
            for(int i = 0; groups != null && i < groups.length; i++){
                if(groups[i].equals(groupName)){
                    inGroup = true;
                    break;
                }
            }
            // For any other group, hscroot is counted like every other account.
            if(inGroup){
                // hscroot is not counted as an administrator
                if (!"Administrator".equals(groupName) || !"hscroot".equals(account.getName())) {
                    ret++;
                }
            }
        }

        return ret;
    }

    @Override
    public NIUserAccount[] getUserAccounts(String groupName, String scope)
    {
        // Returns clones of matching accounts, in sorted order.
        List accounts = new ArrayList();

        Iterator iter = accountsList.iterator();
        while (iter.hasNext()) {
            boolean inGroup = false;
            NIUserAccountImpl account = (NIUserAccountImpl)iter.next();
            // A null scope accepts all accounts. Otherwise the account's resource scope must equal
            // scope.
            if (scope != null && !scope.equals(account.getResourceScope())) {
                continue;
            }
            String[] groups = account.getUserGroups();
            // The group name must match exactly and case-sensitively.
            for(int i = 0; groups != null && i < groups.length; i++){
                if(groups[i].equals(groupName)){
                    inGroup = true;
                    break;
                }
            }
            if(inGroup){
                accounts.add(account.clone());
            }
        }

        // An empty match gives an empty array, not null.
        return (NIUserAccount[])accounts.toArray(new NIUserAccount[accounts.size()]);
    }

    private boolean hasUserGroup(NIUserAccount account, String groupName)
    {
        // The account must have a non-null group array, and groupName must be non-null. The match
        // is exact.
        for (int i = 0; i < account.getUserGroups().length; i++)
        {
            if(groupName.equals(account.getUserGroups()[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only when the old policy had its local administrator enabled and the new one disables
     * it or names a different user. Every connection of that user then receives a disconnection
     * communication and a user-disconnected event.
     */
    private void checkActiveLocalAdmin(NIEssAuthenticationPolicyImpl oldPolicy, NIEssAuthenticationPolicyImpl newPolicy) {
        //check if there is an active local admin in the policy that has been modified or disabled
        boolean updated = false;
        String localAdmin = "";

        // An old name of null becomes "", so the equals checks below do not need a null check.
        if (oldPolicy.isLocalAdminEnabled()) {
            localAdmin = ((oldPolicy.getLocalAdminUseName() == null) ? "" : oldPolicy.getLocalAdminUseName());

            if (!newPolicy.isLocalAdminEnabled()) {
                logger.debug_general("Local administrator " + localAdmin + " is disabled.");
                updated = true;
            } else {
                // A new name of null counts as a change from any old name.
                if (!localAdmin.equals(newPolicy.getLocalAdminUseName())) {
                    logger.debug_general("Local administrator " + localAdmin + " is modified to " + newPolicy.getLocalAdminUseName() + ".");
                    updated = true;
                }
            }
        }

        // When nothing changed, no connection is touched.
        if (updated) {
            //disconnect this admin
            try
            {
                // Takes a snapshot of the connected clients. Clients that connect later are not
                // covered.
                NICommunicationServer comServer = NICommunicationServer.getInstanceOf();
                NIClientDescriptor[] clientDescriptors =
                        comServer.getConnectedClients();
                NISystemEventMonitor eventMonitor = NISystemEventAgent.getSystemEventAgent().getEventMonitor();

                for(int i = 0; clientDescriptors != null && i < clientDescriptors.length; i++)
                {
                    logger.debug_general("clientDscriptors[" + i + "].getUserName(): "
                            + clientDescriptors[i].getUserName());

                    String curUserName = clientDescriptors[i].getUserName();
                    // Compares each client's user name with the old local administrator name
                    // exactly.
                    if(curUserName.equals(localAdmin))
                    {
                        NIClientDescriptor clientToRemove = clientDescriptors[i];
                        NIDisconnectionCommunication commToSend = new NIDisconnectionCommunication();
                        NIClientConnection clientConn = comServer.getClient(clientToRemove.getToken());
                        // A client that has already gone away returns null and is skipped.
                        if(clientConn != null)
                        {
                            // Sends the disconnection communication over the low-level channel for
                            // this client.
                            clientConn.handleLowLevelCommunication(commToSend, null);
                            NIUserDisconnectedEventImpl userDisconnectEvent =
                                new NIUserDisconnectedEventImpl(curUserName, clientToRemove, "", "SYSTEM");
                            // The same event goes both to the event forwarder and to the system
                            // event monitor.
                            NIEventServerImpl.getForwarder().forwardEvent(userDisconnectEvent);
                            eventMonitor.processEvent(userDisconnectEvent);
                        }
                    }
                }
            }
            catch(IOException ioe)
            {
                logger.debug_general("Failed to disconnect local admin");
                logger.throwable(ioe);
            }
        }
    }
    
    @Override
    protected synchronized int insertCustomUserGroup(NIUserGroup userGroup)
    {
        // Same logic and codes as insertUserGroup. Whether a group is custom is decided by the
        // group object itself.
        int rc = 0;

        if(addToList(groupsList, userGroup)){
            if(!updateFile(new File(GROUPS_FILE), groupsList)){
                removeFromList(groupsList, userGroup);
                rc = -1099689594;
            }
        }
        else{
            rc = -1099689591;
        }

        return rc;
    }
    
    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public synchronized Vector getAllUserGroups(boolean isCustom)
    {
        // Each result is a filled clone, as in getAllUserGroups().
        Vector ret = new Vector(groupsList.size());

        List policies = getPolicys();
        Iterator iter = groupsList.iterator();
        while(iter.hasNext())
        {
            NIUserGroupImpl ugi = (NIUserGroupImpl)iter.next();
            // Keeps groups whose custom flag equals isCustom. Passing false returns the built-in
            // groups.
            if(ugi.isCustomGroup() == isCustom)
            {
                ret.add(cloneFillUserGroup(ugi, policies));
            }
        }

        return ret;
    }

    @Override
    public synchronized int getNumCustomRoles()
    {
        // Counts stored groups whose custom flag is set.
        int ret = 0;
        Iterator iter = groupsList.iterator();
        while(iter.hasNext()){
            NIUserGroupImpl ugi = (NIUserGroupImpl)iter.next();
            if(ugi.isCustomGroup())
            {
                ret++;
            }
        }

        return ret;
    }

    /**
     * Do a deeper clone and fill in some fields specific To File implementation.
     * 
     * @param ugi
     * @param policies
     * @return the filled clone
     */
    private NIUserGroupImpl cloneFillUserGroup(NIUserGroupImpl ugi, List policies) {
        // Result counts: local members via countLocalUsersInGroup (so hscroot is excluded for
        // Administrator) and remote mappings summed over the given policies.
        final String name = ugi.getName();

        List permissions = ugi.getPermissions();
        NIUserGroupImpl clonedUgi = (NIUserGroupImpl)ugi.clone();
        // The clone receives the original's permission list through setPermissions.
        clonedUgi.setPermissions(permissions);

        //Fill in total local users and total remote mappings
        clonedUgi.setTotalLocalUsers(countLocalUsersInGroup(name));
        // Uses the caller's policy list, so one getPolicys call serves every group.
        clonedUgi.setTotalRemoteMappings(getNumRemoteInGroup(policies, name));

        return clonedUgi;
    }

    @Override
    public synchronized int getNumRemoteInGroup(List policies, String groupName)
    {
        // Sums the name-mapping array lengths for groupName across Ess policies. For example, two
        // Ess policies mapping 3 and 2 names give 5. Other policy types add 0.
        int ret = 0;
        Iterator iter = policies.iterator();
        while(iter.hasNext()){
            NIAuthenticationPolicy rp = (NIAuthenticationPolicy)iter.next();
            if(rp instanceof NIEssAuthenticationPolicyImpl){
                // A group missing from a policy's mappings returns null and adds nothing.
                String[] map = (String[])((NIEssAuthenticationPolicyImpl)rp).getUserNameMappings().get(groupName);
                ret += (map == null ? 0 : map.length);
            }
        }

        return ret;
    }
}
