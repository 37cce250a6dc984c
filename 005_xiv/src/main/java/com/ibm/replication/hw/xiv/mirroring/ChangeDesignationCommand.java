package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVCommand;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Builds mirror_change_designation. The scope argument is always sent, while new_designation and
 * target are sent only when non-null. Unlike the role and schedule changes, no confirmation option
 * is appended.
 */
public class ChangeDesignationCommand extends XIVCommand {

    private final static String NAME           = "mirror_change_designation";

    private final static String TAG_NEWDESIGNATION = "new_designation";
    private final static String TAG_TARGET     = "target";

    private MirrorScope         mirrorScope    = null;
    private Designation         designation    = null;
    private String              target         = null;

    /**
     * Constructor to build the change designation command for the given mirror scope.
     *
     * @param mirrorScope
     */
    public ChangeDesignationCommand(final MirrorScope mirrorScope, final String target) {
        // This constructor leaves the designation null, so the command carries no new_designation
        // argument.
        super(NAME);

        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }

        // set class fields
        this.mirrorScope = mirrorScope;
        this.target = target;
    }

    /**
     * Constructor to build the change designation command for the given mirror scope.
     *
     * @param mirrorScope
     */
    public ChangeDesignationCommand(final MirrorScope mirrorScope,
                                    final Designation designation,
                                    final String target) {
        super(NAME);

        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }

        // set class fields
        this.mirrorScope = mirrorScope;
        this.designation = designation;
        this.target = target;
    }

    @Override
    public Collection<Option> getParameters() {
        final Collection<Option> parameters = new ArrayList<Option>();

        // add the volume or consistency group parameter
        parameters.add(new NameValueArgument(this.mirrorScope.getTag(), this.mirrorScope.getName()));

        // add the new_designation parameter if specified
        if (designation != null) {
            // The value sent is whatever designation.toString() returns, so that text must match
            // what the command accepts.
            parameters.add(new NameValueArgument(TAG_NEWDESIGNATION, designation.toString()));
        }

        // add the target parameter if specified
        if (target != null) {
            // Null means no target argument. An empty string is still sent.
            parameters.add(new NameValueArgument(TAG_TARGET, target));
        }

        // return the parameters
        return parameters;
    }
}
