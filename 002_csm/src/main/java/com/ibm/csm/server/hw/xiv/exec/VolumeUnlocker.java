/*
 * Unlocks a volume on the box, named by the argument to execute. CommandExecutor turns the answer
 * or an XIVException into a CommandResult, with IWNH1658E on failure.
 */
package com.ibm.csm.server.hw.xiv.exec;

import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.volume.VolumeService;

public class VolumeUnlocker extends CommandExecutor<String> {

    private final VolumeService service;

    public VolumeUnlocker(XIVHardwareClient hardwareClient, VolumeService service) {
        super(hardwareClient, "IWNH1658E");
        this.service = service;
    }

    @Override
    protected String executeCommand(String name) throws XIVException {
        return service.unlockVolume(name);
    }
}
