/*
 * Builds sync_job_list, for every mirror or for one mirror scope, and parses each reply node into
 * a SyncJob. The optional scope is set at construction and, when present, becomes a single
 * argument named by the scope's tag.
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
 * sync_job_list, for all mirrors or one scope.
 */
public class SyncJobListCommand extends XIVBaseListCommand<SyncJob> {

    /**
     * Null means jobs of all mirrors are listed.
     */
    private MirrorScope mirrorScope = null;

    public SyncJobListCommand() {
        super("sync_job_list");
    }

    public SyncJobListCommand(MirrorScope mirrorScope) {
        // Chains to the no-argument constructor so the command name is set before the null check;
        // a null scope is refused because null already stands for the unfiltered listing.
        this();
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        if (mirrorScope != null) {
            parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        }
        return parameters;
    }

    @Override
    protected SyncJob parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException {
        try {
            return SyncJob.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
