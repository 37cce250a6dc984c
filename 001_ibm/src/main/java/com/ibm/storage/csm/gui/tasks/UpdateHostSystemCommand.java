/*
 * Updates an existing host-system connection and, when certificate text is supplied, uploads a
 * certificate first. The certificate text is Base64-decoded and passed to the system manager. The
 * connection step fetches the stored descriptor by ID and copies it into a new descriptor of the
 * same concrete type. It then replaces the copy's socket address, sets password authentication
 * when both credentials are non-empty, and sends it to the connection service for update. Each
 * step's result is added and exceptions are recorded; a failed certificate step does not stop the
 * connection update.
 */
package com.ibm.storage.csm.gui.tasks;

import com.ibm.csm.common.CSMException;
import com.ibm.csm.common.connections.ConnectionDescriptor;
import com.ibm.csm.common.connections.GenericConnectionDescriptor;
import com.ibm.csm.common.connections.PasswordAuthentication;
import com.ibm.csm.common.connections.ZOSIPConnectionDescriptor;
import com.ibm.csm.common.connections.ZOSNativeConnectionDescriptor;
import com.ibm.csm.common.iface.SystemMgrInterface;
import com.ibm.csm.common.results.CmdResult;
import com.ibm.csm.common.results.ConnectionResult;

import java.net.InetSocketAddress;

import javax.xml.bind.DatatypeConverter;

public class UpdateHostSystemCommand extends Command {
    private final int id;
    private final String ipAddress;
    private final int port;
    private final String type;
    private final String username;
    private final String password;
    private String certFile = null;
    /**
     * Defaults to false, so the six-argument constructor always updates the connection; true skips
     * everything except the certificate upload.
     */
    private boolean onlyCertChange;

    
    
    public UpdateHostSystemCommand(String _type, String _id,String _ipAddress, String _port, String _username, String _password) {
        // new Integer throws NumberFormatException for a non-numeric id or port, so a bad string
        // fails at construction rather than in doWork.
        this.id = new Integer(_id);
        this.ipAddress = _ipAddress;
        this.port = new Integer(_port);
        this.type = _type;
        this.username = _username;
        this.password = _password;
    }
    
    public UpdateHostSystemCommand(String _type, String _id,String _ipAddress, String _port, String _username, String _password, String _certFile, boolean onlyCertChange) {
    	this(_type, _id,_ipAddress,_port,_username,_password) ; 
        this.certFile = _certFile;
        this.onlyCertChange = onlyCertChange;
    }

    @Override
    public void doWork() {
        logger.entry("doWork");
        // upload the certificate
        if(certFile != null) {
        	logger.info("doWork#" + taskId, "start to authenticate the certificate");
        	SystemMgrInterface sysMgr = getClient().getSystemMgr();
        	byte[] cert = makeCertificateFile(certFile);
            CmdResult addZosCertResult = null;
            try {
                addZosCertResult = sysMgr.addZOSCertificate(cert);
            } catch (CSMException csme) {
                logger.error("doWork#" + taskId, "Could not add Host System with ip: " + this.ipAddress + " port: " + String.valueOf(this.port));
                this.addException(csme);
            }
            if (addZosCertResult != null) {
                addResult(addZosCertResult);
            }
        }
        
        if (!this.onlyCertChange) {
	        ConnectionResult result = null;
	        // createUnresolved skips a DNS lookup; this descriptor serves only as the ID-keyed
	        // lookup key and as the source of the new address.
	        ConnectionDescriptor conn = new GenericConnectionDescriptor(InetSocketAddress.createUnresolved(ipAddress, port));
	        conn.setID(id);
	        try {
	            result = getClient().getConnectionService().get(conn);
	            // If the lookup is unsuccessful, the lookup's own result is added and no update is
	            // attempted.
	            if(result.isSuccessful()) {
	                ConnectionDescriptor connection = result.getConnection();
	                //Copy the connection into a new descriptor of its concrete type
	                if(connection instanceof ZOSIPConnectionDescriptor)
	                {
	                    connection = new ZOSIPConnectionDescriptor(connection);
	                }
	                else if(connection instanceof ZOSNativeConnectionDescriptor)
	                {
	                    connection = new ZOSNativeConnectionDescriptor(connection);
	                }
	                else if(connection instanceof GenericConnectionDescriptor)
	                {
	                    connection = new GenericConnectionDescriptor(connection);
	                }
	                // The address always comes from the request, while authentication is replaced
	                // only when both username and password are non-empty.
	                connection.setSocketAddress(conn.getSocketAddress());   
	                if(this.username != null && this.password != null && this.username.length() > 0 && this.password.length() > 0) {
	                    connection.setAuthentication(new PasswordAuthentication(this.username, this.password.toCharArray()));
	                }
	                result = getClient().getConnectionService().update(connection);
	            }
	        } catch (CSMException csme) {
	            logger.error("doWork#" + taskId, "Could not update Host System with ip: " + this.ipAddress + " port: " + String.valueOf(this.port));
	            this.addException(csme);
	        }
	        if(result != null) {
	            addResult(result);
	        }
        }
        logger.exit("doWork");
    }
    
    private byte[] makeCertificateFile(String cerFile) {
    	byte[] cert = null;
    	// Blank text or the literal "undefined" yields null, as does text that the Base64 parser
    	// rejects.
    	if(certFile != null && !"".equals(cerFile.trim()) && !"undefined".equals(cerFile.trim()))
    	{
    		try
    		{
    			// Example: the text "AQID" decodes to the three bytes 1, 2 and 3.
    			cert = DatatypeConverter.parseBase64Binary(cerFile);
    		}
    		catch(Exception e)
    		{
    			cert = null;
    		}
    	}
    	return cert;
    }

}
