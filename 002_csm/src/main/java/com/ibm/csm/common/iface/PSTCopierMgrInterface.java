package com.ibm.csm.common.iface;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;

import java.util.Collection;

/**
 * Manages the PST copier, which copies data of storage systems to the server.
 */
public interface PSTCopierMgrInterface {

    PSTCopierCmdResult disablePSTCopier() throws CSMClientException;

    PSTCopierCmdResult enablePSTCopier(long delayTime, String mode) throws CSMClientException;

    PSTCopierStatusResult getPSTCopierStatus() throws CSMClientException;

    PSTCopierCmdResult addStorageSystems(Collection<String> boxNames) throws CSMClientException;

    PSTCopierCmdResult removeStorageSystems(Collection<String> boxNames) throws CSMClientException;

    void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException;
}
