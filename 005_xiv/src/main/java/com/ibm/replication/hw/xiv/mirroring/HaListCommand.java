package com.ibm.replication.hw.xiv.mirroring;

import com.ibm.replication.hw.xiv.XIVBaseListCommand;
import com.ibm.replication.hw.xiv.XIVBaseListNodeIgnoredException;
import com.ibm.replication.hw.xiv.commands.NameValueArgument;
import com.ibm.replication.hw.xiv.commands.Option;
import com.ibm.replication.hw.xiv.commands.XMLCommand;

import java.util.ArrayList;
import java.util.Collection;

import org.w3c.dom.Node;

/**
 * List the high availability relations. <br>
 * Optionally, filter by a mirror scope and by the mirror level.
 */
public class HaListCommand extends XIVBaseListCommand<HaStatus> implements XMLCommand<Collection<HaStatus>> {
    
    private static final String NAME = "ha_list";
    
    private static final String TAG_SCOPE = "scope";
    
    private MirrorScope mirrorScope = null;
    private MirrorObject mirrorObject = null;
    
    /**
     * Construct a command with no parameters to list all high-availability relations.
     */
    public HaListCommand() {
        // With no scope and no mirror object set, no filters are sent and all relations are
        // listed.
        super(NAME);
    }
    
    /**
     * Construct a command to list high-availability relations matching a scope.
     * 
     * @param mirrorScope The scope to filter by. Must not be null.
     */
    public HaListCommand(MirrorScope mirrorScope) {
        // A null scope is rejected here. Use the no-argument constructor to list everything.
        super(NAME);
        if (mirrorScope == null) {
            throw new IllegalArgumentException("mirror scope object must not be null");
        }
        this.mirrorScope = mirrorScope;
    }
    
    /**
     * Set scope.<br>
     * If this parameter is provided, the output is filtered according to the specified mirror level.
     * 
     * @param mirrorObject The mirror level to filter by, sent in lower case.
     */
    public void setMirrorObject(MirrorObject mirrorObject) {
        // Null clears the level filter, and the scope argument is then left out.
        this.mirrorObject = mirrorObject;
    }
    
    public Collection<Option> getParameters() {
        Collection<Option> parameters = new ArrayList<Option>();
        if (mirrorScope != null) {
            parameters.add(new NameValueArgument(mirrorScope.getTag(), mirrorScope.getName()));
        }
        if (mirrorObject != null) {
            // The enum's toString value is lowered before sending, whatever its case in the enum.
            parameters.add(new NameValueArgument(TAG_SCOPE, mirrorObject.toString().toLowerCase()));
        }
        return parameters;
    }
    
    @Override
    protected HaStatus parseXMLNode(Node node) throws XIVBaseListNodeIgnoredException, Exception {
        // A node the parser rejects with IllegalArgumentException, such as one with an unexpected
        // name, is skipped. It does not fail the whole listing.
        try {
            return HaStatus.fromNode(node);
        } catch (IllegalArgumentException iae) {
            // Other exceptions from parsing still propagate and abort the list.
            throw new XIVBaseListNodeIgnoredException(iae);
        }
    }
    
}
