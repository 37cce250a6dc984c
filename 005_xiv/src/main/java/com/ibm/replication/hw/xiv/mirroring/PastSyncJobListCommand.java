/*
 * Builds the mirror_list_past_sync_jobs command for one mirror scope, with the scope argument as
 * its only parameter, and converts each returned row into a PastSyncJob.
 */
package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * mirror_list_past_sync_jobs of one mirror.
 */
public class PastSyncJobListCommand extends XIVBaseListCommand<PastSyncJob> {

    private final MirrorScope mirrorScope;

    public PastSyncJobListCommand(MirrorScope mirrorScope) {
        super("mirror_list_past_sync_jobs");
        // A scope is mandatory here, unlike the no-argument form of mirror_list.
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        return parameters;
    }

    @Override
    protected PastSyncJob parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        try {
            return PastSyncJob.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
