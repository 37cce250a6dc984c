/*
 * Creates an HA relationship for a mirror through the remote mirroring service. A volume HA mirror
 * whose source and target do not match is rejected first.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.XIVHaMismatchException;
import com.ibm.replication.hw.xiv.mirroring.Mirror;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.VolumeHaMirror;

public class HaCreator extends CommandExecutor<Mirror> {

    private final RemoteMirroringService service;

    public HaCreator(XIVHardwareClient hardwareClient, RemoteMirroringService service) {
        super(hardwareClient, "IWNH1687E");

        this.service = service;
    }

    @Override
    protected String executeCommand(Mirror mirror) throws XIVException {
        // Only VolumeHaMirror instances get the match check; any other Mirror goes straight to
        // createHa.
        if (mirror instanceof VolumeHaMirror) {
            VolumeHaMirror haMirror = (VolumeHaMirror) mirror;
            
            // On a mismatch the thrown exception carries both volume names, and createHa is never
            // reached.
            if (!haMirror.doSrcAndTgtMatch())
                throw new XIVHaMismatchException(haMirror.getSrcVolumeName(), haMirror.getTgtVolumeName());
        }

        return service.createHa(mirror);
    }

}
