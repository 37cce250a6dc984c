/*
 * Creates a snap group from a consistency group through SnapGroupService. The optional snap group
 * given at construction picks the service call: without it only the consistency group's name is
 * sent, and with it that group's name is sent as the second argument.
 */
package com.ibm.csm.server.hw.xiv.exec.snap;

import com.ibm.csm.common.hw.base.xiv.XIVConsistencyGroup;
import com.ibm.csm.common.hw.base.xiv.XIVSnapGroup;
import com.ibm.csm.server.hw.xiv.XIVHardwareClient;
import com.ibm.csm.server.hw.xiv.exec.CommandExecutor;
import com.ibm.replication.hw.xiv.XIVException;
import com.ibm.replication.hw.xiv.snapgroup.SnapGroupService;

public class SnapGroupCreator extends CommandExecutor<XIVConsistencyGroup> {

    private final SnapGroupService service;

    /** The snap group to create; null lets the box name it. */
    private final XIVSnapGroup snapGroup;

    public SnapGroupCreator(XIVHardwareClient hardwareClient, SnapGroupService service) {
        this(hardwareClient, service, null);
    }

    public SnapGroupCreator(XIVHardwareClient hardwareClient, SnapGroupService service, XIVSnapGroup snapGroup) {
        super(hardwareClient, "IWNH1660E");
        this.service = service;
        this.snapGroup = snapGroup;
    }

    @Override
    protected String executeCommand(XIVConsistencyGroup group) throws XIVException {
        // Null here comes from the two-argument constructor.
        if (snapGroup == null) {
            return service.createSnapGroup(group.getCGroupName());
        }
        return service.createSnapGroup(group.getCGroupName(), snapGroup.getName());
    }
}
