package com.ibm.storage.ess.ni.eventManager.snmp;

import java.io.Serializable;

/**
 * SNMP trap 221: space in an extent pool runs short. It names the storage unit, what ran out of
 * space (see NIRepositoryFullEventImpl.OUT_OF_SPACE_*), the pool, how full it is, whether it is
 * exhausted and the volume concerned.
 */
public class NISnmpTrap221 implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String essID;
    private final int outOfSpaceType;
    private final int extentPoolNumber;
    private final int watermark;
    private final int exhausted;
    private final int volumeNumber;

    public NISnmpTrap221(String essID, int outOfSpaceType, int extentPoolNumber, int watermark, int exhausted, int volumeNumber) {
        this.essID = essID;
        this.outOfSpaceType = outOfSpaceType;
        this.extentPoolNumber = extentPoolNumber;
        this.watermark = watermark;
        this.exhausted = exhausted;
        this.volumeNumber = volumeNumber;
    }

    public String toString() {
        return "Trap 221: storage unit " + essID + "\n out of space type " + outOfSpaceType + "\n extent pool "
                + extentPoolNumber + "\n percent full " + watermark + "\n exhausted " + exhausted + "\n volume "
                + Integer.toHexString(volumeNumber);
    }
}
