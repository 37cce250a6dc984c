/*
 * Changes roles in a multisite mirror scope through the remote mirroring service. The Role is
 * translated once in the constructor and reused on every call.
 */
package com.ibm.csm.server.hw.xiv.exec.mirror;

import com.ibm.csm.common.hw.base.xiv.XIVMirrorRole;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.mirroring.MirrorScope;
import com.ibm.replication.hw.xiv.mirroring.RemoteMirroringService;
import com.ibm.replication.hw.xiv.mirroring.Role;

public class MultisiteRoleChanger extends CommandExecutor<MirrorScope> {

    private final RemoteMirroringService service;

    private final Role role;

    public MultisiteRoleChanger(XIVHardwareClient hardwareClient, RemoteMirroringService service, XIVMirrorRole role) {
        super(hardwareClient, "IWNH1647E");

        this.service = service;

        // Master, Slave and sMaster map to the Role of the same name, and any other value leaves
        // role null, which executeCommand then passes on. A null argument makes the switch throw
        // NullPointerException, so construction fails.
        switch (role) {
        case Master:
            this.role = Role.Master;
            break;
        case Slave:
            this.role = Role.Slave;
            break;
        case sMaster:
            this.role = Role.sMaster;
            break;
        default:
            this.role = null;
            break;
        }
    }

    /**
     * Hands the scope and the translated role to multisiteChangeRoles and returns its string.
     */
    @Override
    protected String executeCommand(MirrorScope mirror) throws XIVException {
        return service.multisiteChangeRoles(mirror, role);
    }

}
