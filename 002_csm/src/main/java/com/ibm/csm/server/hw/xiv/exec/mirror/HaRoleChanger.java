/*
 * Changes HA roles on a mirror scope through the remote mirroring service. It uses a role and a
 * target name that are fixed at construction.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.Role;

public class HaRoleChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final Role role;

    private final String target;

    public HaRoleChanger(XIVHardwareClient hardwareClient, RemoteMirroringService service, XIVMirrorRole role, String target) {
        super(hardwareClient, "IWNH1689E");

        this.service = service;
        // Only XIVMirrorRole.Master maps to Role.Master; every other value, null included, becomes
        // Role.Slave, so sMaster, for example, is sent as Slave.
        this.role = (role == XIVMirrorRole.Master) ? Role.Master : Role.Slave;
        this.target = target;
    }

    /**
     * Sends the scope, the translated role and the target to haChangeRoles and returns its string.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.haChangeRoles(mirror, role, target);
    }

}
