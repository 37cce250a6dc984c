package com.ibm.csm.server.ha.host;

import java.util.Map;

/**
 * Certificate data to synchronize together with the keystore properties
 */
public class HaHostSyncAllCertificates extends HaHostCertificate
{

	/** Serializable UID */
	private static final long serialVersionUID = 1993250001L;
	
	/** Properties defining the keystore */
	private Map<String,String> keyStoreProperties=null;
	
	/**
	 * Constructs a HaHostSyncAllCertificates
	 * @param cert the encoded certificate data
	 * @param keystoreProperties properties defining the keystore
	 */
	public HaHostSyncAllCertificates(byte[] cert, Map<String,String> keystoreProperties)
	{
		// The superclass throws NullPointerException for a null cert before the properties are
		// set.
		super(cert);
		// The map is stored as passed and may be null. equals and hashCode are final in the base
		// class and ignore it, so messages that differ only in properties compare equal.
		setKeyStoreProperties(keystoreProperties);
	}

    private void setKeyStoreProperties(Map<String,String> props) {
        this.keyStoreProperties = props;
        
    }
    
    public Map<String,String> getKeyStoreProperties() {
        // Returns the stored reference, which may be null.
        return keyStoreProperties;
    }
}
