package com.ibm.svc.cli.api.config;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a Cluster.<br><br>
 */
public class Cluster {
    
    /**
     * The location is not defined yet, hence the empty string.
     */
    public final static String LOCATION_UNDEFINED = "";
    
    /**
     * Location of the cluster is local.
     */
    public final static String LOCATION_LOCAL = "local";
    
    /**
     * Location of the cluster is remote.
     */
    public final static String LOCATION_REMOTE = "remote";

	
	/**
	 * Internal variable for identifying the 'id' property.
	 */
	private static final String ID = "id".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'name' property.
	 */
	private static final String NAME = "name".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'location' property.
	 */
	private static final String LOCATION = "location".toLowerCase();
	
	/**
	 * Internal variable for identifying the 'partnership' property.
	 */
	private static final String PARTNERSHIP = "partnership".toLowerCase();
	
	/**
	 * Internal variable for identifiying the 'bandwidth' property.
	 */
	private static final String BANDWIDTH = "bandwidth".toLowerCase();
	
	/**
	 * Internal variable for identifiying the 'cluster_IP_address' property.
	 */
	private static final String CLUSTER_IP_ADDRESS = "cluster_IP_address".toLowerCase();
	
	/**
	 * Internal variable for identifiying the 'cluster_service_IP_address' property.
	 */
	private static final String CLUSTER_SERVICE_IP_ADDRESS = "cluster_service_IP_address".toLowerCase();
		
	/**
     * Internal variable for identifiying the 'cluster_IP_address_6' property.
     */
    private static final String CLUSTER_IP_ADDRESS_6 = "cluster_IP_address_6".toLowerCase();
    
    /**
     * Internal variable for identifiying the 'cluster_service_IP_address_6' property.
     */
    private static final String CLUSTER_SERVICE_IP_ADDRESS_6 = "cluster_service_IP_address_6".toLowerCase();
    
    /**
     * Internal variable for identifiying the 'id_alias' property.
     */
    private static final String ID_ALIAS = "id_alias".toLowerCase(); 
    
    /**
     * String used for the partnership state being fully configured.
     */
    public static final String PARTNERSHIP_FULLY_CONFIGURED = "fully_configured".toLowerCase();
    
    /**
     * String used for the partnership state being partially configured.
     */
    public static final String PARTNERSHIP_PARTIALLY_CONFIGURED = "partially_configured".toLowerCase();

	/**
	 * Variable holding the cluster properties.
	 */
	private Map<String, String> valueMap;	
	
	/**
	 * Public constructor. No validation is performed on the values.
	 */
	public Cluster(Map<String, String> values) { 
		// The map is kept by reference, not copied, so later changes made by the caller are seen
		// by the getters. Keys must be lower case because every property constant is lowercased,
		// so "cluster_IP_address" is looked up as "cluster_ip_address".
		valueMap = values;
		
		// A null map becomes an empty one, so the String getters return null instead of throwing.
		if (valueMap == null) { 
			valueMap = new HashMap<String, String>();
		}
	}
	
	/**
	 * Returns id.
	 */
	public String getId() { 
		return valueMap.get(ID);
	}
	
	/**
	 * Returns bandwidth.
	 */
	public int getBandwidth() { 
        // A missing or non-numeric bandwidth yields 0, so it cannot be told apart from an explicit
        // "0". Integer.parseInt throws NumberFormatException for null as well, and that is caught
        // here.
        try {
    		return Integer.parseInt(valueMap.get(BANDWIDTH));
    	} catch (Throwable t) { 
    		return 0;
    	}
	}
	
	/**
	 * Returns partnership.
	 */
	public String getPartnership() { 
	    return valueMap.get(PARTNERSHIP);
	}
	
	/**
	 * Returns name.
	 */
	public String getName() { 
		return valueMap.get(NAME);
	}
	
	/**
     * Returns location.
     */
    public String getLocation() {
        return valueMap.get(LOCATION); 
    }
    
    /**
     * Returns IP Address.
     */
    public String getIpAddress() {
        return valueMap.get(CLUSTER_IP_ADDRESS);
    }
    
    /**
     * Returns Service IP Address.
     */
    public String getServiceAddress() {
        return valueMap.get(CLUSTER_SERVICE_IP_ADDRESS);
    }

    /**
     * Returns IPv6 Address.
     */
    public String getIPv6Address() {
        return valueMap.get(CLUSTER_IP_ADDRESS_6);
    }
    
    /**
     * Returns Service IPv6 Address.
     */
    public String getIPv6ServiceAddress() {
        return valueMap.get(CLUSTER_SERVICE_IP_ADDRESS_6);
    }
    
    /**
     * Returns alias.
     */
    public String getAlias() {
        return valueMap.get(ID_ALIAS);
    }
    
    /**
     * checkes partnership to see if it is fully configured.
     **/
    public boolean isFullyConfigured() {
        // The partnership property must be present: getPartnership returns null otherwise, and
        // startsWith then throws NullPointerException. The match is on a prefix, so any value
        // beginning with "fully_configured" counts.
        return getPartnership().startsWith(PARTNERSHIP_FULLY_CONFIGURED);
    }
    
    /**
     * checkes partnership to see if it is partially configured.
     **/
    public boolean isPartiallyConfigured() {
        // The same precondition and prefix rule apply as in isFullyConfigured, but against
        // "partially_configured".
        return getPartnership().startsWith(PARTNERSHIP_PARTIALLY_CONFIGURED);
    }
}
