/*
 * Builds the mirror_list command and turns each returned row into a MirrorStatus. The no-argument
 * constructor sends no scope argument. A MirrorObject set before the parameters are built adds a
 * scope argument with its lower-cased text. A row that MirrorStatus.fromNode rejects with
 * IllegalArgumentException is reported as ignored rather than failing the list.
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
 * mirror_list, optionally for one scope and by mirror level. Rows are mirror elements.
 */
public class MirrorListCommand extends XIVBaseListCommand<MirrorStatus> {

    private static final String NAME = "mirror_list";

    private static final String TAG_SCOPE = "scope";

    private MirrorScope mirrorScope = null;

    private MirrorObject mirrorObject = null;

    public MirrorListCommand() {
        super(NAME);
    }

    public MirrorListCommand(MirrorScope mirrorScope) {
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }

    /**
     * This must be called before getParameters runs to take effect; passing null removes the
     * filter.
     */
    public void setMirrorObject(MirrorObject mirrorObject) {
        this.mirrorObject = mirrorObject;
    }

    @Override
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        if (mirrorScope != null) {
            parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        }
        if (mirrorObject != null) {
            // The value is the object's toString() lower-cased; for example, an object printing as
            // CG is sent as cg.
            parameters.add(new NameValueArgument(TAG_SCOPE, mirrorObject.toString().toLowerCase()));
        }
        return parameters;
    }

    @Override
    protected MirrorStatus parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException, Exception {
        try {
            return MirrorStatus.fromNode(node);
        } catch (IllegalArgumentException iae) {
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
}
