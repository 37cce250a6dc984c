package com.ibm.storage.ess.ni.application.resource.hardware;

import com.ibm.storage.ess.ni.identifiers.hardware.NIRackID;
import java.net.InetAddress;

/**
 * The HMC as the NI services hand it out; NIHMCImpl implements it.
 */
public interface NIHMC extends NIHardwareResource {
    NIRackID getLocation();

    InetAddress getAddress();

    String getLICBundle();

    String getLICRelease();

    int getModemAccess();

    int getWUIAccess();

    int getVPNConnection();

    int getCmdAccess();

    int getHMCNum();

    String getHostName();

    int getAOSAccess();

    int getRSCAccess();
}
