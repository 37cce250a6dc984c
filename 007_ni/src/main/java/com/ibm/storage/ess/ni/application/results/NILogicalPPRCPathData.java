package com.ibm.storage.ess.ni.application.results;

import com.ibm.storage.ess.ni.identifiers.NIHostPortID;
import com.ibm.storage.ess.ni.identifiers.NIResourceID;

import java.io.Serializable;

/**
 * One PPRC path: the primary port, the secondary port (a port of the target or of a switch) and
 * the path's status.
 */
public interface NILogicalPPRCPathData extends Serializable {
    NIHostPortID getPrimaryPortID();

    NIResourceID getSecondaryPortID();

    NILogicalPPRCPathStatus getPPRCPathStatus();
}
