package com.ibm.csm.server.ha.host;

import com.ibm.csm.server.ha.HaObject;

import java.util.Arrays;

/**
 * A base class for host certificate HA messages
 */
public abstract class HaHostCertificate implements HaObject
{

	/** Serializable UID */
	private static final long serialVersionUID = 19253568501L;
	
	/** The encoded certificate data */
	private final byte[] certificateData;
	
	/**
	 * Constructs a HaHostCertificate
	 * @param cert the encoded certificate data
	 */
	public HaHostCertificate(byte[] cert)
	{
		// Rejecting null here means equals and hashCode never see null data.
		if(cert==null)
		    throw new NullPointerException("Certificate is null");
		// The array is kept as passed, and the getter returns that same array. Changing its
		// contents changes equals and hashCode.
		this.certificateData = cert;
	}
	
	/**
	 * Get the certificate data
	 * @return the certificateData as a byte[]
	 */
	public byte[] getCertificateData() {
		return certificateData;
	}

	/** Equal when of the same class with the same certificate data */
	public final boolean equals(Object o)
	{
		if (! (o instanceof HaHostCertificate))
			return false;
		
		HaHostCertificate obj = (HaHostCertificate)o;
		// Contents are compared, not references. Because the classes must also match, an add
		// message and a sync-all message with the same bytes are not equal.
		return Arrays.equals(this.certificateData, obj.certificateData) && this.getClass().equals(obj.getClass());
	}
	
	/** Hash code based on the certificate data and class name */
	public final int hashCode()
	{
		// Uses the same inputs as equals, so equal objects get equal hashes.
		return Arrays.hashCode(this.certificateData) + this.getClass().getName().hashCode();
	}
}
