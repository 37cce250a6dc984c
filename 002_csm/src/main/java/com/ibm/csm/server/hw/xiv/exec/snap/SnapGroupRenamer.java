/*
 * Renames snap groups. The new name is fixed at construction, and executeCommand sends
 * SnapGroupService.renameSnapGroup the current name of the XIVSnapGroup it is given, plus that new
 * name.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

public class SnapGroupRenamer extends CommandExecutor<XIVSnapGroup> {

    private final SnapGroupService service;
    /**
     * One instance gives this same new name to every group it is run on.
     */
    private final String newName;

    public SnapGroupRenamer(XIVHardwareClient hardwareClient, SnapGroupService service, String newName) {
        super(hardwareClient, "IWNH1666E");
        this.service = service;
        this.newName = newName;
    }

    @Override
    protected String executeCommand(XIVSnapGroup snapGroup) throws XIVException {
        return service.renameSnapGroup(snapGroup.getName(), newName);
    }
}
