package com.ibm.storage.ess.ni.results;

import com.ibm.storage.ess.logging.Logger;
import com.ibm.storage.ess.ni.application.results.NIExtentDescriptorsResult;
import com.ibm.storage.ess.ni.application.results.NIRealExtentDescriptor;
import com.ibm.storage.ess.ni.application.results.NIVirtualExtentDescriptor;
import com.ibm.storage.ess.ni.identifiers.NIExtentPoolID;
import com.ibm.storage.ess.ni.logging.NILoggerFactory;

import java.io.Serializable;

/**
 * This class is used to represent a extent descriptors result.
 */
public class NIExtentDescriptorsResultImpl extends NIResultImpl
	implements NIExtentDescriptorsResult, Serializable
{
	private static final Logger logger = NILoggerFactory
			.getLogger(NIExtentDescriptorsResultImpl.class);

	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = 1L;

	private NIExtentPoolID extentPool;
	private NIRealExtentDescriptor realExtentDescriptor;
	private NIVirtualExtentDescriptor virtualExtentDescriptor;

	/**
	 * opRatioValid stays false when the five-argument constructor is used, and opRatio and
	 * volumeCap then stay 0. Callers should check isPoolOpRatioValid before trusting either value.
	 */
	private boolean opRatioValid = false;
	private float opRatio = 0;
	private long volumeCap = 0;

	/**
		 * @param success
		 *            success flag
		 * @param code
		 *            error code
		 * @param extentPool
		 *            The extent pool in which this volume resides
		 * @param realDesc
		 *            The real extent descriptor
		 * @param virtDesc
		 *            The virtual extent descriptor
		 */
	public NIExtentDescriptorsResultImpl(boolean success, long code,
			NIExtentPoolID extentPool, NIRealExtentDescriptor realDesc,
			NIVirtualExtentDescriptor virtDesc)
	{
		super(success, code);
		this.extentPool = extentPool;
		this.realExtentDescriptor = realDesc;
		this.virtualExtentDescriptor = virtDesc;
	}

	/**
		 * @param success
		 *            success flag
		 * @param code
		 *            error code
		 * @param extentPool
		 *            The extent pool in which this volume resides
		 * @param realDesc
		 *            The real extent descriptor
		 * @param virtDesc
		 *            The virtual extent descriptor
		 * @param pOpRatio
		 *            The overprovisioning ratio
		 * @param pVolCap
		 *            The volume capacity
		 */
	public NIExtentDescriptorsResultImpl(boolean success, long code,
			NIExtentPoolID extentPool, NIRealExtentDescriptor realDesc,
			NIVirtualExtentDescriptor virtDesc, float pOpRatio, long pVolCap)
	{
		super(success, code);
		this.extentPool = extentPool;
		this.realExtentDescriptor = realDesc;
		this.virtualExtentDescriptor = virtDesc;
		// Only this constructor marks the ratio valid, and it does so even when pOpRatio is 0.
		this.opRatioValid = true;
		this.opRatio = pOpRatio;
		this.volumeCap = pVolCap;
	}
	/**
	 * Get the extent pool in which this volume resides.
	 * 
	 * @return The extent pool in which this volume resides
	 */
	public NIExtentPoolID getExtentPoolID()
	{
		return this.extentPool;
	}

	/**
	 * Get the real extent descriptor.
	 * 
	 * @return The real extent descriptor.
	 */
	public NIRealExtentDescriptor getRealExtentDescriptor()
	{
		return this.realExtentDescriptor;
	}

	/**
	 * Get the virtual extent descriptor.
	 * 
	 * @return The virtual extent descriptor.
	 */
	public NIVirtualExtentDescriptor getVirtualExtentDescriptor()
	{
		return this.virtualExtentDescriptor;
	}

	/**
	 * Return a String as representation of this result.
	 * 
	 * @return a String.
	 */
	public String toString()
	{

		StringBuffer sb = new StringBuffer(super.toString());

		// A failed result prints only the base class text; the pool, the descriptors and the ratio
		// fields are left out.
		if (super.isSuccessful())
		{
			// Only display information for NIExtentDescriptorsResultImpl class
			sb.append(" NIExtentDescriptorsResultImpl: [");
			sb.append("extentPool = ").append(this.extentPool).append(", ");
			sb.append("realExtentDescriptor = ").append(
					this.realExtentDescriptor).append(", ");
			sb.append("virtualExtentDescriptor = ").append(
					this.virtualExtentDescriptor).append(", ");
			sb.append("opRatioValid = ").append(
					this.opRatioValid).append(", ");
			sb.append("volumeCap = ").append(
					this.volumeCap).append(", ");
			sb.append("opRatio = ").append(
					this.opRatio).append(" ]");

		}
		return sb.toString();
	}

	/**
	 * Returns 0 when the five-argument constructor was used; see isPoolOpRatioValid.
	 */
	public float getPoolOpRatio() {
		return this.opRatio;
	}

	public boolean isPoolOpRatioValid() {
		return this.opRatioValid;
	}
	
	/**
	 * Returns pVolCap exactly as given, or 0 when the result was built without it.
	 */
	public long getVolumeCap() {
		return this.volumeCap;
	}
	
}
