/*
 * Builds the mirror_cancel_snapshot command for one volume or consistency group. Its parameters
 * are the argument named by the scope's tag, carrying the scope's name, and the standard
 * confirmation option.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.StandardOptions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Cancels the snapshot mirrors of a mirror that have not yet been replicated.
 */
public class CancelSnapshotMirrorCommand extends XIVCommand {

    private static final String NAME = "mirror_cancel_snapshot";

    private final MirrorScope mirrorScope;

    public CancelSnapshotMirrorCommand(MirrorScope mirrorScope) {
        super(NAME);
        // The scope is checked here so that getParameters can rely on it.
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        // The confirmation option is appended after the scope argument on every call.
        parameters.add(StandardOptions.confirmationOption());
        return parameters;
    }
}
