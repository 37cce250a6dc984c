package com.ibm.csm.common.hw.base.svc;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.svc.SVCECConstants;

/**
 * Identifies a virtual disk of an SVC family cluster by the device type, the cluster (system)
 * name and the vdisk id. Element id: {@code <device type>:VOL:<cluster>:<vdisk id>}, e.g.
 * {@code SVC:VOL:cluster1:12}.
 */
public class SVCVolumeIdentification extends VolumeIdentification {

    private static final long serialVersionUID = 1L;

    private final String deviceType;

    private final String systemName;

    private final int deviceID;

    /**
     * Parses an element id.
     *
     * @throws VolumeBuildException if the string is not the element id of an SVC volume
     */
    public SVCVolumeIdentification(String volumeId) throws VolumeBuildException {
        if (volumeId == null) {
            throw new VolumeBuildException("Null Volume Id", volumeId);
        }
        String[] parts = volumeId.split(SEPARATOR);
        if (parts.length != 4 || !SVCUtils.isSVCDeviceType(parts[0])
                || !SVCECConstants.volumeConstant().equals(parts[1])) {
            throw new VolumeBuildException("Not an SVC volume id: " + volumeId, volumeId);
        }
        try {
            deviceID = Integer.parseInt(parts[3]);
        } catch (NumberFormatException e) {
            throw new VolumeBuildException("Not an SVC volume id: " + volumeId, volumeId);
        }
        deviceType = parts[0];
        systemName = parts[2];
    }

    @Override
    public String getElementID() {
        return new StringBuilder(deviceType).append(SEPARATOR).append(SVCECConstants.volumeConstant())
                .append(SEPARATOR).append(systemName).append(SEPARATOR).append(deviceID).toString();
    }

    /** The box of a vdisk is its cluster. */
    @Override
    public String getBoxName() {
        return systemName;
    }

    public String getSystemName() {
        return systemName;
    }

    public int getDeviceID() {
        return deviceID;
    }
}
