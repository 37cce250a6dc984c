package com.ibm.storage.ess.ni.application.resource;

/**
 * Protocol spoken with a key server.
 */
public enum NIKeyServerProtocol {
    IPP, KMIP
}
