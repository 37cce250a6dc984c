/*
 * Declares how the PST copier is switched on and off, queried, and given boxes by name. A listener
 * can also be registered for status changes.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;

import java.util.Collection;

/**
 * Manages the PST copier, which copies data of storage systems to the server.
 */
public interface PSTCopierMgrInterface {

    PSTCopierCmdResult disablePSTCopier() throws CSMException;

    /**
     * The delay is a long and the mode a string; this signature gives neither a unit nor the
     * allowed values.
     */
    PSTCopierCmdResult enablePSTCopier(long delayTime, String mode) throws CSMException;

    PSTCopierStatusResult getPSTCopierStatus() throws CSMException;

    PSTCopierCmdResult addStorageSystems(Collection<String> boxNames) throws CSMException;

    PSTCopierCmdResult removeStorageSystems(Collection<String> boxNames) throws CSMException;

    /**
     * The only method here that declares CSMClientException rather than CSMException.
     */
    void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException;
}
