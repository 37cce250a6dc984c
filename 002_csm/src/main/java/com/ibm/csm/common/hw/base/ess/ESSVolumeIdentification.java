package com.ibm.csm.common.hw.base.ess;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.ess.ESSECConstants;

/**
 * Identifies a volume of an ESS family box by the box name ("machine type.sequence", e.g.
 * "2107.12345"), the LSS number and the volume number within the LSS, plus the SSID of the LSS
 * where it is known (-1 otherwise).
 * <p>
 * Element id: {@code <device type>:<box>:VOL:<LL><VV>}, the LSS and volume number as two upper
 * case hex digits each, e.g. {@code DS8000:2107.12345:VOL:0A1F}. Element key (internal name),
 * the same prefix for the whole family: {@code ESS:VOL:<box>:<ssid>:<lss>:<volume>} in decimal,
 * e.g. {@code ESS:VOL:2107.12345:4660:10:31}. Both forms are accepted where a volume id is parsed.
 */
public class ESSVolumeIdentification extends VolumeIdentification {

    private static final long serialVersionUID = 1L;

    /** The device type prefix of the names of ESS drivers. */
    public static final String VOLUMETYPE = "ESS";

    private final String boxName;

    private int ssid = -1;

    private final int lss;

    private final int volumeID;

    private long capacity = -1L;

    private String capacityUnit;

    private int volumeType;

    private boolean alias;

    private String volumeSerial;

    public ESSVolumeIdentification(String boxName, int lss, int volumeID) {
        this(boxName, -1, lss, volumeID);
    }

    public ESSVolumeIdentification(String boxName, int ssid, int lss, int volumeID) {
        this.boxName = boxName;
        this.ssid = ssid;
        this.lss = lss;
        this.volumeID = volumeID;
    }

    public ESSVolumeIdentification(ESSVolumeIdentification other) {
        this(other.boxName, other.ssid, other.lss, other.volumeID);
        this.capacity = other.capacity;
        this.capacityUnit = other.capacityUnit;
        this.volumeType = other.volumeType;
        this.alias = other.alias;
        this.volumeSerial = other.volumeSerial;
    }

    /**
     * Parses an element id or an element key.
     *
     * @throws VolumeBuildException if the string is neither
     */
    public ESSVolumeIdentification(String volumeId) throws VolumeBuildException {
        if (volumeId == null) {
            throw new VolumeBuildException("Null Volume Id", volumeId);
        }
        String[] parts = volumeId.split(SEPARATOR);
        try {
            if (parts.length == 6 && ESSECConstants.volumeConstant().equals(parts[1])) {
                boxName = parts[2];
                ssid = Integer.parseInt(parts[3]);
                lss = Integer.parseInt(parts[4]);
                volumeID = Integer.parseInt(parts[5]);
            } else if (parts.length == 4 && ESSECConstants.volumeConstant().equals(parts[2])
                    && parts[3].length() == 4) {
                boxName = parts[1];
                lss = Integer.parseInt(parts[3].substring(0, 2), 16);
                volumeID = Integer.parseInt(parts[3].substring(2), 16);
            } else {
                throw new VolumeBuildException("Not an ESS volume id: " + volumeId, volumeId);
            }
        } catch (NumberFormatException e) {
            throw new VolumeBuildException("Not an ESS volume id: " + volumeId, volumeId);
        }
    }

    public static String buildElementID(String boxName, int lss, int volumeID) {
        return new StringBuilder(ESSECConstants.deviceTypeConstant(getESSMachineType(boxName)))
                .append(SEPARATOR).append(boxName)
                .append(SEPARATOR).append(ESSECConstants.volumeConstant())
                .append(SEPARATOR).append(toHex(lss)).append(toHex(volumeID)).toString();
    }

    public static String buildElementIDFromKey(String elementKey) throws VolumeBuildException {
        return new ESSVolumeIdentification(elementKey).getElementID();
    }

    /** The key of a volume given by its element id; the id holds no SSID, so the key has -1. */
    public static String buildElementKeyFromID(String elementID) throws VolumeBuildException {
        return new ESSVolumeIdentification(elementID).getElementKey();
    }

    /** The machine type part of a box name: "2107" of "2107.12345". */
    public static String getESSMachineType(String boxName) {
        int dot = boxName.indexOf('.');
        return dot < 0 ? boxName : boxName.substring(0, dot);
    }

    private static String toHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        return hex.length() < 2 ? "0" + hex : hex;
    }

    @Override
    public String getElementID() {
        return buildElementID(boxName, lss, volumeID);
    }

    public String getElementKey() {
        return new StringBuilder(ESSECConstants.deviceTypeConstant())
                .append(SEPARATOR).append(ESSECConstants.volumeConstant())
                .append(SEPARATOR).append(boxName)
                .append(SEPARATOR).append(ssid)
                .append(SEPARATOR).append(lss)
                .append(SEPARATOR).append(volumeID).toString();
    }

    /** The element id of the LSS of the volume. */
    public String getLSSId() {
        return new StringBuilder(ESSECConstants.deviceTypeConstant(getESSMachineType(boxName)))
                .append(SEPARATOR).append(boxName)
                .append(SEPARATOR).append(ESSECConstants.lssConstant())
                .append(SEPARATOR).append(toHex(lss)).toString();
    }

    @Override
    public String getBoxName() {
        return boxName;
    }

    /** The sequence part of the box name: "12345" of "2107.12345". */
    public String getSequence() {
        int dot = boxName.indexOf('.');
        return dot < 0 ? boxName : boxName.substring(dot + 1);
    }

    public int getSsid() {
        return ssid;
    }

    public void setSsid(int ssid) {
        this.ssid = ssid;
    }

    public int getLss() {
        return lss;
    }

    public int getVolumeID() {
        return volumeID;
    }

    public long getCapacity() {
        return capacity;
    }

    public void setCapacity(long capacity) {
        this.capacity = capacity;
    }

    public String getCapacityUnit() {
        return capacityUnit;
    }

    public void setCapacityUnit(String capacityUnit) {
        this.capacityUnit = capacityUnit;
    }

    public int getVolumeType() {
        return volumeType;
    }

    public void setVolumeType(int volumeType) {
        this.volumeType = volumeType;
    }

    public boolean isAlias() {
        return alias;
    }

    public String getVolumeSerial() {
        return volumeSerial;
    }

    public void setAlias(boolean alias) {
        this.alias = alias;
    }

    public void setVolumeSerial(String volumeSerial) {
        this.volumeSerial = volumeSerial;
    }
}
