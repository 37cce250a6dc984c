/*
 * Declares the server calls for certificate exchange with an authentication server, for z/OS
 * connection encryption and certificates, for setting single server properties, and for the
 * property file, which is read as file data and written as XML text.
 */
package com.ibm.csm.common.iface;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.FileDataCmdResult;
import com.ibm.csm.common.results.RMCmdResult;

import java.util.Map;

/**
 * Manages the server's properties and certificates.
 */
public interface SystemMgrInterface {

    RMCmdResult syncCertToAuthServer(String hostname, int port, String username, String password) throws CSMException;

    /**
     * Takes the keystore bytes together with its properties as key-value pairs.
     */
    RMCmdResult syncCertFromAuthServer(Map<String, String> ksProperties, byte[] keystoreData) throws CSMException;

    CmdResult setEncryptZOSConnection(boolean value) throws CSMException;

    CmdResult setServerProperty(String key, String value, String typeToUpdate) throws CSMException;

    CmdResult addZOSCertificate(byte[] certificateData) throws CSMException;

    FileDataCmdResult getRMPropertyFileData() throws CSMException;

    RMCmdResult setRMPropertyFile(String xmlContent) throws CSMException;
}
