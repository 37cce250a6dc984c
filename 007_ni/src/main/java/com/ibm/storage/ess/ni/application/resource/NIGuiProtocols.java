package com.ibm.storage.ess.ni.application.resource;

/**
 * Protocol set a GUI client asks for when it connects.
 */
public enum NIGuiProtocols {
    DEFAULT_CONNECTION_INFO
}
