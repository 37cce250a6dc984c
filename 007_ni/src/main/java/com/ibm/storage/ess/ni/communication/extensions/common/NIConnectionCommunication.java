/*
 * Holds the per-connection state of one NI client: its connection token, authentication info,
 * client type and version, address, protocol version code and GUI protocol. Errors are recorded
 * with handleException and raised later by checkException as one of two checked NI exception
 * types. The version constants supply the numbering used by getVersionCode and setVersionCode, and
 * versionToString renders any code for logs.
 */
package com.ibm.storage.ess.ni.communication.extensions.common;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.resource.NIGuiProtocols;
import com.ibm.storage.ess.ni.communication.extensions.NILowLevelCommunication;
import com.ibm.storage.ess.ni.exception.NIAuthenticationFailureException;
import com.ibm.storage.ess.ni.exception.NIUnavailableServerException;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;
import com.ibm.storage.ess.ni.security.common.NIAuthenticationInfo;

import java.net.InetAddress;

/**
 * @(#) NIConnectionCommunication.java
 * 
 * An implementation of NILowLevelCommunication, which will store the
 * NIClientConnectionToken and the authentication information received from the
 * client.
 */
public class NIConnectionCommunication implements NILowLevelCommunication {

    private static final long	    serialVersionUID	= 2;
    private final static Logger     logger	= NILoggerFactory.getLogger(NIConnectionCommunication.class);

    /**
     * handleException stores only the two NI exception types here; any other type can get here
     * only through a subclass writing the field directly, and checkException turns it into a
     * generic NIUnavailableServerException.
     */
    protected Exception		    exception;
    protected NIClientConnectionToken	    connectionToken;
    private NIAuthenticationInfo    securityInfo;

    /**
     * Codes run consecutively from 0 to 11; from VERSION_ZIP_CLIENT onward they come in
     * client/server pairs, with the client code even and the server code odd.
     */
    public static final int VERSION_ORIGINAL = 0;
    public static final int VERSION_ACKS = 1;
    public static final int VERSION_ZIP_CLIENT = 2;
    public static final int VERSION_ZIP_SERVER = 3;
    public static final int VERSION_EVT_HB_CLIENT = 4;
    public static final int VERSION_EVT_HB_SERVER = 5;
    public static final int VERSION_RESP_ACK_CLIENT = 6;
    public static final int VERSION_RESP_ACK_SERVER = 7;
    public static final int VERSION_PLEX_ID_CLIENT = 8;
    public static final int VERSION_PLEX_ID_SERVER = 9;
    public static final int VERSION_ACK_ALL_CMD_CLIENT = 10;
    public static final int VERSION_ACK_ALL_CMD_SERVER = 11;

    /**
     * Every constructor sets versionCode to this value, overriding the field default of
     * VERSION_ORIGINAL; raising it also means extending versionToString, which checks 11 by a
     * fixed constant.
     */
    public static final int LATEST_CLIENT_VERSION = VERSION_ACK_ALL_CMD_CLIENT;

    /**
     * Used to hold the version info received from the client.
     */
    private int versionCode = VERSION_ORIGINAL;
    
    private String clientType;
    
    private String clientVersion;
    
    /**
     * Null when the object is built through either shorter constructor.
     */
    private InetAddress userAddress;
    
    /**
     * Null until setGuiProtocol is called; no constructor sets it.
     */
    private NIGuiProtocols guiProtocol;
    
    /**
     * All constructors end here, so every instance starts at LATEST_CLIENT_VERSION whatever the
     * client sent; any other negotiated value has to be recorded with setVersionCode.
     */
    public NIConnectionCommunication(NIClientConnectionToken connectionToken, NIAuthenticationInfo securityInfo, String clientType, String clientVersion, InetAddress userAddress) {
	this.connectionToken = connectionToken;
	this.securityInfo = securityInfo;
	this.versionCode = LATEST_CLIENT_VERSION;
	this.clientType = clientType;
	this.clientVersion = clientVersion;
	this.userAddress = userAddress;
    }
    
    public String getClientVersion(){
    	return this.clientVersion;
    }
    
    public String getClientType(){
    	return this.clientType;
    }
    
    public InetAddress getUserAddress(){
    	return this.userAddress;
    }
    
    public NIGuiProtocols getGuiProtocol(){
    	return this.guiProtocol;
    }
    
    public NIConnectionCommunication(NIClientConnectionToken connectionToken, NIAuthenticationInfo securityInfo, String clientType, String clientVersion) {
	this(connectionToken, securityInfo, clientType, clientVersion, null);
    }

    /**
     * Both client type and client version default to the literal string Unknown.
     */
    public NIConnectionCommunication(NIClientConnectionToken connectionToken, NIAuthenticationInfo securityInfo) {
	this(connectionToken, securityInfo, "Unknown", "Unknown");
    }

    /**
     * Overwrites any earlier recorded exception, so only the latest is kept. The two NI types pass
     * through unchanged; anything else is logged and replaced by a new
     * NIUnavailableServerException, so its original type is not visible to checkException.
     */
    public void handleException(Exception exception) {

	// already prepared for us to throw
	if (exception instanceof NIUnavailableServerException) {
	    this.exception = exception;
	} else if (exception instanceof NIAuthenticationFailureException) {
	    this.exception = exception;
	} else {
	    logger.throwable(exception);
	    this.exception = new NIUnavailableServerException();
	}
    }

    /**
     * Does nothing when nothing was recorded; otherwise it throws on every call, because the field
     * is never cleared. Authentication failures are tested first.
     */
    public void checkException() throws NIUnavailableServerException, NIAuthenticationFailureException {
	if (this.exception != null) {
	    if (this.exception instanceof NIAuthenticationFailureException)
		throw (NIAuthenticationFailureException) this.exception;
	    else if (this.exception instanceof NIUnavailableServerException)
		throw (NIUnavailableServerException) this.exception;
	    else
		throw new NIUnavailableServerException("unexpected exception");
	}

    }

    public NIClientConnectionToken getClientConnectionToken() {
	return this.connectionToken;
    }
    
    public void setClientConnectionToken(NIClientConnectionToken connectionToken) {
	this.connectionToken = connectionToken;
    }

    public NIAuthenticationInfo getAuthenticationInfo() {
	return this.securityInfo;
    }

    public int getVersionCode() {
	return this.versionCode;
    }

    public void setVersionCode(int versionCode) {
	this.versionCode = versionCode;
    }
    
    public void setGuiProtocol(NIGuiProtocols guiProtocol) {
	this.guiProtocol = guiProtocol;
    }
    /**
     * Maps a code to its constant name for logs; 11 gives
     * NIConnectionCommunication.VERSION_ACK_ALL_CMD_SERVER (LATEST_CLIENT_VERSION), and 12 gives
     * UNKNOWN SERVER VERSION (12).
     */
    public static String versionToString(int ver) {
        String result;
        switch(ver){
            case NIConnectionCommunication.VERSION_ORIGINAL: 
                result = "NIConnectionCommunication.VERSION_ORIGINAL";
                break;
            case NIConnectionCommunication.VERSION_ACKS: 
                result = "NIConnectionCommunication.VERSION_ACKS";
                break;
	    case NIConnectionCommunication.VERSION_ZIP_CLIENT: 
                result = "NIConnectionCommunication.VERSION_ZIP_CLIENT";
                break;
	    case NIConnectionCommunication.VERSION_ZIP_SERVER: 
                result = "NIConnectionCommunication.VERSION_ZIP_SERVER";
                break;
	    case NIConnectionCommunication.VERSION_EVT_HB_CLIENT: 
                result = "NIConnectionCommunication.VERSION_EVT_HB_CLIENT";
                break;
	    case NIConnectionCommunication.VERSION_EVT_HB_SERVER: 
                result = "NIConnectionCommunication.VERSION_EVT_HB_SERVER";
                break;
	    case NIConnectionCommunication.VERSION_RESP_ACK_CLIENT:
                result = "NIConnectionCommunication.VERSION_RESP_ACK_CLIENT";
                break;
	    case NIConnectionCommunication.VERSION_RESP_ACK_SERVER:
                result = "NIConnectionCommunication.VERSION_RESP_ACK_SERVER";
                break;
	    case NIConnectionCommunication.VERSION_PLEX_ID_CLIENT:
                result = "NIConnectionCommunication.VERSION_PLEX_ID_CLIENT";
                break;
	    case NIConnectionCommunication.VERSION_PLEX_ID_SERVER:
                result = "NIConnectionCommunication.VERSION_PLEX_ID_SERVER";
                break;
	    case NIConnectionCommunication.VERSION_ACK_ALL_CMD_CLIENT:
	        result = "NIConnectionCommunication.VERSION_ACK_ALL_CMD_CLIENT";
	        break;
	    case NIConnectionCommunication.VERSION_ACK_ALL_CMD_SERVER:
	        result = "NIConnectionCommunication.VERSION_ACK_ALL_CMD_SERVER";
	        break;
            default:
                result = "UNKNOWN SERVER VERSION (" + ver + ")";
                break;
        }
        // Codes 10 and 11 both get the suffix; the second test uses a fixed constant, so it stays
        // on 11 even if LATEST_CLIENT_VERSION changes.
        if(ver == NIConnectionCommunication.LATEST_CLIENT_VERSION 
           || ver == NIConnectionCommunication.VERSION_ACK_ALL_CMD_SERVER){
            result += " (LATEST_CLIENT_VERSION)";
        }
        return result;
    }
}
