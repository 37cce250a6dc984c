package com.ibm.csm.common.hw.base.xiv;

import com.ibm.csm.common.hw.base.VolumeBuildException;
import com.ibm.csm.common.hw.base.VolumeIdentification;
import com.ibm.csm.common.hw.ec.xiv.XIVECConstants;

/**
 * Identifies a volume of an XIV family box, with the volume name where it is known. Element id:
 * {@code <product id>:VOL:<box serial>:<volume id>}, e.g. {@code XIV:VOL:7800123:1043}.
 */
public class XIVVolumeIdentification extends VolumeIdentification {

    private static final long serialVersionUID = 1L;

    private final String elementID;

    private final String boxName;

    private final String name;

    public XIVVolumeIdentification(String volumeId) throws VolumeBuildException {
        this(volumeId, null);
    }

    /**
     * @throws VolumeBuildException if the id is not the element id of an XIV volume
     * @throws NullPointerException if the id is null
     */
    public XIVVolumeIdentification(String volumeId, String name) throws VolumeBuildException {
        String[] parts = volumeId.split(SEPARATOR);
        if (parts.length != 4 || !XIVUtils.isXIVStorageSystemType(parts[0])
                || !XIVECConstants.volumeConstant().equals(parts[1])) {
            throw new VolumeBuildException("Not an XIV volume id: " + volumeId, volumeId);
        }
        this.elementID = volumeId;
        this.boxName = parts[2];
        this.name = name;
    }

    @Override
    public String getElementID() {
        return elementID;
    }

    /** The serial number of the box. */
    @Override
    public String getBoxName() {
        return boxName;
    }

    public String getName() {
        return name;
    }
}
