package com.ibm.storage.ess.ni.services;

/**
 * Commands of the command line sent as text.
 */
public interface NICLService {
}
