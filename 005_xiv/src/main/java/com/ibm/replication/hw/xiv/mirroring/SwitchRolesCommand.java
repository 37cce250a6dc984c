/*
 * Builds mirror_switch_roles for one mirror scope. The scope supplies both the argument name,
 * through getTag, and the mirror name, and the command always carries the standard confirmation
 * option too.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Switches the roles of master and slave of a mirror.
 */
public class SwitchRolesCommand extends XIVCommand {

    private static final String NAME = "mirror_switch_roles";

    private final MirrorScope mirrorScope;

    public SwitchRolesCommand(MirrorScope mirrorScope) {
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        // For a VolumeScope of v1 this gives vol=v1; the tag comes from the scope's subclass.
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
