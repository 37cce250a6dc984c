/*
 * Implements the system manager interface by routing each call through the FakeClient. Every
 * method wraps the matching call on CSM.getSystemManager() in an anonymous SMAction and returns
 * what client.cmd yields. Certificate syncing, connection settings, server properties and the RM
 * property file all follow this one pattern, differing only in arguments and result type. Unlike
 * the HA and copier classes, its methods declare CSMException and its constructor is protected.
 */
package com.ibm.storage.csm.gui.comm.fakeclient;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.RMCmdResult;
import com.ibm.csm.server.CSM;

import java.util.Map;

public class SystemMgrImpl implements SystemMgrInterface {
    /**
     * Single connection that all commands are routed through, fixed at construction.
     */
    private final FakeClient client;

    /**
     * Private and evaluated inside each call(), so a subclass cannot swap the manager and every
     * command sees the one CSM currently returns.
     */
    private SystemMgrInterface getService() {
        return CSM.getSystemManager();
    }

    protected SystemMgrImpl(FakeClient conn) {
        client = conn;
    }

    @Override
    public RMCmdResult syncCertToAuthServer(final String hostname, final int port, final String username,
            final String password) throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                // The password travels as a plain String argument into the captured action and on
                // to the manager.
                return getService().syncCertToAuthServer(hostname, port, username, password);
            }
        });
    }

    @Override
    public RMCmdResult syncCertFromAuthServer(final Map<String, String> ksProperties, final byte[] keystoreData)
            throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                // Both the property map and the keystore byte array are captured by reference;
                // nothing here copies or checks them before the manager receives them.
                return getService().syncCertFromAuthServer(ksProperties, keystoreData);
            }
        });
    }

    @Override
    public CmdResult setEncryptZOSConnection(final boolean value) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                return getService().setEncryptZOSConnection(value);
            }
        });
    }

    @Override
    public CmdResult setServerProperty(final String key, final String value, final String typeToUpdate) throws CSMException {
        return client.cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                // typeToUpdate is forwarded unchanged alongside key and value, so how it is
                // interpreted is left to the manager.
                return getService().setServerProperty(key, value, typeToUpdate);
            }
        });
    }

    @Override
    public CmdResult addZOSCertificate(final byte[] certificateData) throws CSMException{
        return client.cmd(new SMAction<CmdResult>() {
            @Override
            public CmdResult call() throws CSMException {
                return getService().addZOSCertificate(certificateData);
            }
        });
    }

    @Override
    public FileDataCmdResult getRMPropertyFileData() throws CSMException {
        return client.cmd(new SMAction<FileDataCmdResult>() {
            @Override
            public FileDataCmdResult call() throws CSMException {
                // Takes no input; the file data comes back wrapped in a FileDataCmdResult from the
                // manager through client.cmd.
                return getService().getRMPropertyFileData();
            }
        });
    }

    @Override
    public RMCmdResult setRMPropertyFile(final String xmlContent) throws CSMException {
        return client.cmd(new SMAction<RMCmdResult>() {
            @Override
            public RMCmdResult call() throws CSMException {
                return getService().setRMPropertyFile(xmlContent);
            }
        });
    }
}
