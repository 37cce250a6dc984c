package com.ibm.storage.ess.ni.application.resource;

/**
 * How the array sites of a managed array are used; only the number of spares is asked for.
 */
public interface NIArraySiteConfiguration extends java.io.Serializable {
    int getNumSpares();
}
