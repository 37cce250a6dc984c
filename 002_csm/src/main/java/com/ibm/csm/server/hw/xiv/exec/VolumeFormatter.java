/*
 * Formats a volume on the box, named by the argument to execute. CommandExecutor turns the answer
 * or an XIVException into a CommandResult, with IWNH1657E on failure.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.volume.VolumeService;

public class VolumeFormatter extends CommandExecutor<String> {

    private final VolumeService service;

    public VolumeFormatter(XIVHardwareClient hardwareClient, VolumeService service) {
        super(hardwareClient, "IWNH1657E");
        this.service = service;
    }

    @Override
    protected String executeCommand(String name) throws XIVException {
        return service.formatVolume(name);
    }
}
