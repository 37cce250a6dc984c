package com.ibm.storage.ess.ni.security.common;

import java.io.Serializable;

/**
 * A serializable message. Request packets carry a request type and option bits; response packets
 * carry a request type and a result code.
 */
public class NIRecoveryToolPacket implements Serializable{

    public static final int INVALID									= -1;

    public static final int REQUEST_TYPE                            = 0;        // packet is a request
    public static final int RESPONSE_TYPE                           = 1;        // packet is a response, code is used for response

    // PACKET SETTINGS BELOW
    public static final int RESET_REQUEST 	                        = 2;    // this is a request to reset application
    public static final int RESYNC_REQUEST	                        = 3;    // this is a request to resync application
    public static final int TERMINATE_REQUEST	                    = 4;    // this is a request to terminate client connection
    public static final int TEST_PEER_CONNECTION_REQUEST            = 6;
    public static final int DEACTIVE_WARNING_AND_ERROR_SYSTEM_EVENTS = 7;    // this is a request to deactivate warning and error system events
    
    
    // sub options of reset below
    public static final int OPTION_RESET_FORCE 	                    = 1 << 0;   // 1   this is forced
    public static final int OPTION_RESET_ADMIN	                    = 1 << 1;   // 2   reset admin id during reset
    public static final int OPTION_RESET_SECADMIN 	                = 1 << 2;   // 4   reset secadmin id during reset
    public static final int OPTION_RESET_PE			                = 1 << 3;   // 8   reset pe_sysadmin id during reset
    public static final int OPTION_RESET_CE	                        = 1 << 4;   // 16  reset customer_engineer id during reset
    public static final int OPTION_RESET_HSCROOT                    = 1 << 5;   // 32  reset hscroot id for HMC
    // all the id resets above, without force
    public static final int OPTION_RESET_BOTH                       = OPTION_RESET_ADMIN 		| 
																	  OPTION_RESET_SECADMIN 	| 
																	  OPTION_RESET_PE 			| 
																	  OPTION_RESET_CE           |       
																	  OPTION_RESET_HSCROOT; 

    private int packetType = INVALID;
    private int requestType = INVALID;

    /**
     * Starts with no options set.
     */
    private int options = 0;

    private int code = INVALID;

    /**
     * The argument is the request type, and the packet type is always REQUEST_TYPE. Any value
     * outside the five listed requests, for example 5, is stored as INVALID.
     */
    public NIRecoveryToolPacket(int packetType) {
        this.packetType = REQUEST_TYPE;
        this.requestType = packetType;

        // filter out
        if (packetType != RESET_REQUEST && 
        	packetType != RESYNC_REQUEST && 
        	packetType != TERMINATE_REQUEST &&
        	packetType != TEST_PEER_CONNECTION_REQUEST &&
        	packetType != DEACTIVE_WARNING_AND_ERROR_SYSTEM_EVENTS) {
            this.requestType = INVALID;
        }
    }

    /**
     * Response packets keep the given request type without filtering, so any value passes through.
     */
    public NIRecoveryToolPacket(int packetType, int code) {
        this.packetType = RESPONSE_TYPE;
        this.requestType = packetType;
        this.code = code;
    }

    public int getPacketType() {
        return this.packetType;
    }

    public int getRequestType() {
        return this.requestType;
    }

    /**
     * Options combine by OR. Adding OPTION_RESET_FORCE and then OPTION_RESET_BOTH gives 1 | 62 =
     * 63.
     */
    public void addOption(int option) {
        this.options |= option;
    }
    
    public void removeOption(int option) {
        // Clears only the given bits; other options stay set.
        this.options &= ~(option);
    }

    public boolean contains(int option) {
        boolean answer = false;

        // Every bit of option must be set. With options 6, contains(2) is true but contains(3) is
        // false. An option of 0 always matches.
        if ((this.options & option) == option) {
            answer = true;
        }
        return answer;
    }

    /**
     * The same test as the instance method, applied to a caller-supplied bit set instead of this
     * packet's options.
     */
    public static boolean contains(int options, int option) {
        boolean answer = false;

        if ((options & option) == option) {
            answer = true;
        }
        return answer;
    }

    public int getOptions() {
        return this.options;
    }

    /*
     * If this is a request packet, this value is not useful.
     * If this is a response packet, this value contains the server response to the request.
     */
    public int getCode() {
        return this.code;
    }

    /**
    * Converts this object to its String representation
    * @return String - String representation of this object.
    */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("NIRecoveryToolPacket: [packetType=" + this.packetType + ", ");
        sb.append("requestType=" + this.requestType + ", ");
        sb.append("Options = " + this.options + ", ");
        sb.append("code=" + this.code + "]");

        return sb.toString();
    }
}
