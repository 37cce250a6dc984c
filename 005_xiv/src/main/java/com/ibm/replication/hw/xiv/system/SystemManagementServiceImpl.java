/*
 * Answers system queries of a device by handing one command per call to executeCommand, which
 * comes from BaseServicesImpl along with the pool given to the constructor. Version and time come
 * back as row collections, and first takes the single row from each. Configuration and the
 * credential check return the command's result as it is.
 */
package com.ibm.replication.hw.xiv.system;

import com.ibm.replication.hw.xiv.BaseServicesImpl;
import com.ibm.replication.hw.xiv.ConnectionPool;
import com.ibm.replication.hw.xiv.PasswordCredentials;
import com.ibm.replication.hw.xiv.XIVCommandException;
import com.ibm.replication.hw.xiv.XIVException;

import java.util.Collection;

public class SystemManagementServiceImpl extends BaseServicesImpl implements SystemManagementService {

    public SystemManagementServiceImpl(ConnectionPool pool) {
        super(pool);
    }

    @Override
    public Version getVersion() throws XIVException {
        return first(executeCommand(new VersionGetCommand()), "version_get");
    }

    @Override
    public Configuration getConfiguration() throws XIVException {
        return executeCommand(new ConfigGetCommand());
    }

    @Override
    public Time getTime() throws XIVException {
        return first(executeCommand(new TimeListCommand()), "time_list");
    }

    @Override
    public String checkCredentials(PasswordCredentials credentials) throws XIVException {
        return executeCommand(new ValidateCredentials(credentials));
    }

    /**
     * Takes the first row in iteration order. An empty reply throws EMPTY_REPLY instead of
     * returning null, e.g. "time_list returned no row".
     */
    private static <T> T first(Collection<T> rows, String command) throws XIVCommandException {
        if (rows.isEmpty()) {
            throw new XIVCommandException("EMPTY_REPLY", command + " returned no row");
        }
        return rows.iterator().next();
    }
}
