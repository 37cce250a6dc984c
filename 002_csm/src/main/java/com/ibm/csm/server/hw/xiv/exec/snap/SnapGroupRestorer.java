/*
 * Restores a snap group through SnapGroupService. The optional target chosen at construction picks
 * the call: with no target only the source snap group's name is sent, and with a target both the
 * source name and the target name are sent.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

public class SnapGroupRestorer extends CommandExecutor<XIVSnapGroup> {

    private final SnapGroupService service;

    /** The snap group restored onto; null restores onto the consistency group's volumes. */
    private final XIVSnapGroup target;

    /**
     * Leaves the target null, so executeCommand uses the one-name restore.
     */
    public SnapGroupRestorer(XIVHardwareClient hardwareClient, SnapGroupService service) {
        this(hardwareClient, service, null);
    }

    public SnapGroupRestorer(XIVHardwareClient hardwareClient, SnapGroupService service, XIVSnapGroup target) {
        super(hardwareClient, "IWNH1667E");
        this.service = service;
        this.target = target;
    }

    @Override
    protected String executeCommand(XIVSnapGroup snapGroup) throws XIVException {
        // The check is made on every call; the target never changes after construction.
        if (target == null) {
            return service.restoreSnapGroup(snapGroup.getName());
        }
        return service.restoreSnapGroup(snapGroup.getName(), target.getName());
    }
}
