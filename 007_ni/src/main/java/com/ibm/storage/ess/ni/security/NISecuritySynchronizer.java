/*
 * Applies security repository changes on this HMC. Callers hand a request to the single shared
 * instance, whose performRequest runs the requests one at a time and passes each to apply. apply
 * chooses a repository helper call by the request's data type and then by its operation, casting
 * the payload to the type that call expects, and returns the helper's return code, where 0 means
 * success. performRequest turns that code into a result and logs any nonzero one, while
 * disconnecting a client goes to the communication server instead of the repository.
 */
package com.ibm.storage.ess.ni.security;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIAuthenticationPolicy;
import com.ibm.storage.ess.ni.application.resource.NIUserAccount;
import com.ibm.storage.ess.ni.application.resource.NIUserGroup;
import com.ibm.storage.ess.ni.application.results.security.NISecurityResult;
import com.ibm.storage.ess.ni.communication.extensions.server.NICommunicationServer;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.results.NISecurityResultImpl;
import com.ibm.storage.ess.ni.security.common.NISecurityTableEntry;
import com.ibm.storage.ess.ni.security.common.NISynchronizationData;

import java.io.IOException;

/**
 * Makes the changes of the security repository: every change of an account, group, setting or
 * policy goes through {@link #performRequest}, which applies it to the repository of this HMC.
 */
public class NISecuritySynchronizer {
    private static final Logger logger = NILoggerFactory.getLogger(NISecuritySynchronizer.class);

    private static NISecuritySynchronizer instance;

    private final NISecurityDatabaseHelper helper;

    private NISecuritySynchronizer(NISecurityDatabaseHelper helper) {
        this.helper = helper;
    }

    /**
     * Lazily creates the one instance with the database manager's helper; the method lock keeps
     * two first callers from creating two instances.
     */
    public static synchronized NISecuritySynchronizer getSecuritySynchronizer() {
        if (instance == null) {
            instance = new NISecuritySynchronizer(NISecurityDatabaseManager.getDatabaseHelper());
        }
        return instance;
    }

    /** Applies the change and tells whether it was made, with the repository's return code. */
    public synchronized NISecurityResult performRequest(NISynchronizationData data) {
        // Because the method locks the single instance, changes made through this class run one at
        // a time.
        int rc = apply(data);
        if (rc != 0) {
            // The code is logged in hex; a code of -1, for example, appears as 0xffffffff.
            logger.warning("Security request " + data + " failed: 0x" + Integer.toHexString(rc));
        }
        // The success flag comes from the code alone and is true exactly when the code is 0.
        return new NISecurityResultImpl(rc == 0, rc);
    }

    private int apply(NISynchronizationData data) {
        int op = data.getOperation();
        switch (data.getDataType()) {
        case NISynchronizationData.USER_ACCOUNT:
            if (op == NISynchronizationData.CREATE) {
                return helper.insertUserAccount((NIUserAccount) data.getData());
            } else if (op == NISynchronizationData.UPDATE) {
                NIUserAccount account = (NIUserAccount) data.getData();
                // When the request carries a name, that name picks the stored account to update;
                // otherwise the account object's own name does, so a request can store the object
                // under a record whose name differs from the object's.
                return helper.updateUserAccount(data.getName() == null ? account.getName() : data.getName(), account);
            } else if (op == NISynchronizationData.DELETE) {
                return helper.deleteUserAccount((String) data.getData());
            } else if (op == NISynchronizationData.DISCONNECT) {
                try {
                    // The payload here is an array whose first element is the client's name. Only
                    // IOException is caught, so a payload of another type throws out of
                    // performRequest.
                    NICommunicationServer.getInstanceOf().disconnectClient((String) ((Object[]) data.getData())[0]);
                    return 0;
                } catch (IOException e) {
                    logger.throwable(e);
                    // A failed disconnect is logged and reported with this fixed nonzero code
                    // instead of throwing.
                    return -1099689594;
                }
            }
            // An operation that the type does not support breaks out to the shared fallback code
            // below, and so does an unknown type.
            break;
        case NISynchronizationData.USER_GROUP:
            if (op == NISynchronizationData.CREATE) {
                return helper.insertCustomUserGroup((NIUserGroup) data.getData());
            } else if (op == NISynchronizationData.UPDATE) {
                return helper.updateUserGroup((NIUserGroup) data.getData());
            } else if (op == NISynchronizationData.DELETE) {
                return helper.deleteUserGroup((String) data.getData());
            }
            break;
        case NISynchronizationData.SETTINGS:
            if (op == NISynchronizationData.UPDATE) {
                return helper.updateSecurityEntry((NISecurityTableEntry) data.getData());
            }
            break;
        case NISynchronizationData.POLICY:
            if (op == NISynchronizationData.CREATE) {
                return helper.createPolicy((NIAuthenticationPolicy) data.getData());
            } else if (op == NISynchronizationData.UPDATE) {
                return helper.modifyPolicy(data.getPolicyID(), (NIAuthenticationPolicy) data.getData());
            } else if (op == NISynchronizationData.DELETE) {
                return helper.deletePolicy(data.getPolicyID());
            } else if (op == NISynchronizationData.ACTIVATE) {
                return helper.activatePolicy(data.getPolicyID());
            }
            break;
        default:
            break;
        }
        // A test on the peer HMC, or any other request, needs a peer this HMC does not have.
        return -1099689577;
    }
}
