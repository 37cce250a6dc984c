/*
 * Implements the PST copier manager interface by wrapping each operation in an anonymous SMAction
 * and handing that action to the FakeClient held in rmconn. Each action calls the matching method
 * on the copier manager from CSM.getPSTCopierManager(). Each method returns whatever rmconn.cmd
 * returns for its action, typed as PSTCopierCmdResult or PSTCopierStatusResult. Status-change
 * listeners skip the command path and are added to or removed from rmconn's listener registry
 * under PSTCopierStatusChangeEvent.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.client.CSMClientException;
import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.communication.PSTCopierStatusChangeEvent;
import com.ibm.csm.common.communication.PSTCopierStatusChangeListener;
import com.ibm.csm.common.iface.PSTCopierMgrInterface;
import com.ibm.csm.common.results.PSTCopierCmdResult;
import com.ibm.csm.common.results.PSTCopierStatusResult;
import com.ibm.csm.server.CSM;

import java.util.Collection;

/**
 * This class is used as a fake client for connecting to Resource Manager.
 */
public class PSTCopierMgrClientImpl implements PSTCopierMgrInterface
{
    /**
     * Connection that every command and listener call goes through; final and set once by the
     * constructor.
     */
    private final FakeClient rmconn;

    /**
     * Looked up inside every call() rather than stored, so each command uses the copier manager
     * CSM returns when it runs; protected so a subclass can supply another manager.
     */
    protected PSTCopierMgrInterface getService()
    {
        return CSM.getPSTCopierManager();
    }

    public PSTCopierMgrClientImpl(FakeClient rmconn)
    {
        super();
        this.rmconn = rmconn;
    }
    /**
     *
     *  @see com.ibm.csm.common.iface.PSTCopierMgrInterface#disablePSTCopier()
     */
    @Override
    public PSTCopierCmdResult disablePSTCopier() throws CSMClientException
    {
        return rmconn.cmd(new SMAction<PSTCopierCmdResult> () {
            @Override
            public PSTCopierCmdResult call() throws CSMException
            {
                return getService().disablePSTCopier();
        }});
    }

    /**
    *
    *  @see com.ibm.csm.common.iface.PSTCopierMgrInterface#enablePSTCopier(long, String)
    */
    @Override
    public PSTCopierCmdResult enablePSTCopier(final long delayTime, final String mode) throws CSMClientException
    {
        return rmconn.cmd(new SMAction<PSTCopierCmdResult> () {
            @Override
            public PSTCopierCmdResult call() throws CSMException
            {
                // delayTime and mode reach the manager unchanged; no range or null check is made
                // here, so any validation rests with the manager.
                return getService().enablePSTCopier(delayTime, mode);
        }});
    }

    /**
    *
    *  @see com.ibm.csm.common.iface.PSTCopierMgrInterface#getPSTCopierStatus()
    */
    @Override
    public PSTCopierStatusResult getPSTCopierStatus() throws CSMClientException
    {
        return rmconn.cmd(new SMAction<PSTCopierStatusResult> () {
            @Override
            public PSTCopierStatusResult call() throws CSMException
            {
                return getService().getPSTCopierStatus();
        }});
    }

    /**
    *
    *  @see com.ibm.csm.common.iface.PSTCopierMgrInterface#addStorageSystems(Collection)
    */
    @Override
    public PSTCopierCmdResult addStorageSystems(final Collection<String> boxNames) throws CSMClientException
    {
        return rmconn.cmd(new SMAction<PSTCopierCmdResult> () {
            @Override
            public PSTCopierCmdResult call() throws CSMException
            {
                // The captured collection is the caller's own reference, not a copy made here, and
                // it is passed on without checks.
                return getService().addStorageSystems(boxNames);
        }});
    }

    @Override
    public PSTCopierCmdResult removeStorageSystems(final Collection<String> boxNames) throws CSMClientException {
        return rmconn.cmd(new SMAction<PSTCopierCmdResult> () {
            @Override
            public PSTCopierCmdResult call() throws CSMException
            {
                // Mirrors addStorageSystems: the caller's collection is captured the same way and
                // the result returns through rmconn.cmd.
                return getService().removeStorageSystems(boxNames);
        }});
    }

    /**
    *
    *  @see com.ibm.csm.common.iface.PSTCopierMgrInterface#addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener)
    */
    @Override
    public void addPSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {
        // The event class and null middle argument are repeated by
        // removePSTCopierStatusChangeListener, which pairs with this registration.
        rmconn.addListener(PSTCopierStatusChangeEvent.class, null, listener);
    }

    public void removePSTCopierStatusChangeListener(PSTCopierStatusChangeListener listener) throws CSMClientException {
        rmconn.removeListener(PSTCopierStatusChangeEvent.class, null, listener);
    }

}
