package com.ibm.storage.ess.ni.identifiers;

import com.ibm.storage.ess.ni.application.resource.NIVolumeBackupType;

/**
 * Identifies a volume by its LSS and its number within the LSS; the text form of a volume number is
 * four hex digits, LSS first ("1A05"). An alias volume also names its base volume number. Regular
 * and backup volumes with the same number are different volumes.
 */
public class NIVolumeID extends NIResourceID {
    private static final long serialVersionUID = 1L;

    private final NILSSID lss;
    private final int volNumber;
    private int baseVolumeNum = -1;
    private NIVolumeBackupType volumeBackupType = NIVolumeBackupType.REGULAR;

    public NIVolumeID(NILSSID lss, int volNumber) {
        this.lss = lss;
        this.volNumber = volNumber;
    }

    public NIVolumeID(NILSSID lss, int volNumber, int baseVolumeNum) {
        this(lss, volNumber);
        this.baseVolumeNum = baseVolumeNum;
    }

    public NIVolumeID(NILSSID lss, int volNumber, int baseVolumeNum, NIVolumeBackupType volumeBackupType) {
        this(lss, volNumber, baseVolumeNum);
        setVolumeBackupType(volumeBackupType);
    }

    /** @param volume the four hex digits of the volume, e.g. "1a05" */
    public NIVolumeID(NIESSID ess, String volume) {
        this(new NILSSID(ess, Integer.parseInt(volume, 16) >> 8), Integer.parseInt(volume, 16) & 0xFF);
    }

    public NIVolumeID(NIESSID ess, String volume, NIVolumeBackupType volumeBackupType) {
        this(ess, volume);
        setVolumeBackupType(volumeBackupType);
    }

    public NIESSID getESS() {
        return lss.getESS();
    }

    public NILSSID getLSS() {
        return lss;
    }

    public int getVolNumber() {
        return volNumber;
    }

    /** The base volume number of an alias, -1 for a base volume. */
    public int getBaseVolumeNum() {
        return baseVolumeNum;
    }

    public NIVolumeBackupType getVolumeBackupType() {
        return volumeBackupType;
    }

    /** 1 for a backup volume, 0 for a regular one. */
    public int getIntegerVolumeBackupType() {
        return volumeBackupType == NIVolumeBackupType.BACKUP ? 1 : 0;
    }

    public void setVolumeBackupType(NIVolumeBackupType volumeBackupType) {
        this.volumeBackupType = volumeBackupType == null ? NIVolumeBackupType.REGULAR : volumeBackupType;
    }

    public String toString() {
        return getESS() + "/" + String.format("%02X%02X", lss.getLSSNumber(), volNumber)
                + (volumeBackupType == NIVolumeBackupType.BACKUP ? "B" : "");
    }
}
