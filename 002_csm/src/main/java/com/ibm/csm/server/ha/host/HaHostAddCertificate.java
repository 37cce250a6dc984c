package com.ibm.csm.server.ha.host;

/**
 * A certificate to be added to the keychain
 */
public class HaHostAddCertificate extends HaHostCertificate
{
	
	/** Serializable UID */
	private static final long serialVersionUID = 1993250001L;
	
	/**
	 * Constructs a HaHostAddCertificate
	 * @param cert the encoded certificate data
	 */
	public HaHostAddCertificate(byte[] cert)
	{
		// The superclass rejects a null cert with NullPointerException.
		super(cert);
	}
}
