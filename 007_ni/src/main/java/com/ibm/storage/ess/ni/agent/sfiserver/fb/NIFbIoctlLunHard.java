package com.ibm.storage.ess.ni.agent.sfiserver.fb;

import com.ibm.storage.ess.ni.application.results.NIFbHARDExtent;

/**
 * The data of the HARD (hardware assisted resilient data) ioctl of a fixed block volume: the
 * request's tag, the LSS and volume, and up to 32 extents with their format and lengths.
 */
public class NIFbIoctlLunHard {
    public int essniTagID;
    public byte lssNum;
    public byte volNum;
    public int extentFormat;
    public int extentSpecificationLen;
    public short numExtents;
    public int extentDataLen;
    public NIFbHARDExtent[] hardExtents = new NIFbHARDExtent[32];
}
